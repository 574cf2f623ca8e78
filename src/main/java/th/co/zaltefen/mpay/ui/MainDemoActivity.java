package th.co.zaltefen.mpay.ui;

import android.view.Menu;
import android.view.View;

import com.brirotec.mpay.R;

public class MainDemoActivity extends MainActivity {

  @Override
  protected void selectMenuItem(View view, int position) {
    // The home is placed once, while the content frame is still empty.
    if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
      super.selectMenuItem(view, position);
      return;
    }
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
