package th.co.zaltefen.mpay.ui;

import android.view.Menu;
import android.view.View;

public class MainDemoActivity extends MainActivity {

  @Override
  protected void selectMenuItem(View view, int position) {
    // The demo does not navigate; choosing a menu item only closes both drawers.
    drawerLayout.closeDrawer(leftDrawerLayout);
    drawerLayout.closeDrawer(rightDrawer);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means the demo shows no options menu.
    return false;
  }
}
