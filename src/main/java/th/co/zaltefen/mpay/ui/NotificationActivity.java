/*
 * A WebViewActivity variant whose deliver callback only logs the URL and closes the screen. Its Up
 * button first lets the web view fragment treat the press as Back, and only then navigates to the
 * parent activity.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.github.sahasbhop.flog.FLog;

public class NotificationActivity extends WebViewActivity {

    @Override
    public void deliver(String url) {
        FLog.b("url: %s", url);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        FLog.b("ID: %d", itemId);

        switch (itemId)
        {
            case android.R.id.home:
                // Up first goes to the fragment as a Back key press. If the fragment reports it
                // handled the key, the activity stays; otherwise, or when there is no fragment, it
                // moves to the parent.
                boolean moveToParent = true;
                if (webViewFragment != null) {
                    moveToParent = !webViewFragment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }

                if (moveToParent == true) {
                    Intent upIntent = NavUtils.getParentActivityIntent(this);
                    FLog.b("upIntent: %s", upIntent);
                    // When this screen runs outside the parent's task, a fresh back stack ending
                    // at the parent is built. Otherwise the existing parent is brought forward
                    // with CLEAR_TOP and this activity finishes.
                    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        FLog.b("Should up recreate task");
                        TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                    } else {
                        FLog.b("Navigate up to");
                        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(upIntent);
                        finish();
                    }
                }
                // Up is reported as handled even when the fragment consumed it, so the base class
                // never sees it.
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
