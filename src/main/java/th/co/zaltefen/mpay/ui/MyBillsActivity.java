/*
 * Web page screen for bills, titled with the styled my-bills string. Any URL change the web
 * fragment delivers closes the screen. The action bar home button first tries to go back inside the web
 * view, and only falls back to standard up navigation to the parent activity when that is not
 * handled.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;
import com.github.sahasbhop.flog.FLog;

public class MyBillsActivity extends WebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SpannableString title = ActivityUtil.styleText(this, FontStyle.NORMAL, getString(R.string.my_bills));
		getSupportActionBar().setTitle(title);
	}

	@Override
	public void deliver(String url) {
		// Every reported URL ends the screen, whatever its value; the URL is only logged.
		FLog.debug("url: %s", url);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		int itemId = item.getItemId();
		FLog.debug("ID: %d", itemId);
		switch (itemId) {
			case android.R.id.home:
				boolean notUp = true; 
				// A synthetic back key press is offered to the web view, and a true result from
				// the web fragment counts as handled, so no up navigation happens. With no fragment,
				// notUp stays true.
				if (webViewFragment != null) {
					notUp = !webViewFragment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
				if (notUp) {
		            Intent upIntent = NavUtils.getParentActivityIntent(this);
		            FLog.debug("upIntent: %s", upIntent);
		            // When the parent is not in this task, a new back stack is built from the
		            // parent's own parent chain. Otherwise CLEAR_TOP brings an existing parent
		            // instance to the front and this screen finishes.
		            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
		            	FLog.debug("Should up recreate task");
		                TaskStackBuilder.create(this)
		                        .addNextIntentWithParentStack(upIntent)
		                        .startActivities();
		            }
		            else {
		            	FLog.debug("Navigate up to");
		                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                startActivity(upIntent);
		                finish();
		            }
				}
				// The home item always counts as handled, even when only the web view went back.
				selected = true;
				break;
			default:
				selected = super.onOptionsItemSelected(item);
				break;
		}
		return selected;
	}
}
