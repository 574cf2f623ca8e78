/*
 * Base activity that shows an in-app banner for notification events posted to the default
 * EventBus. It registers in onCreate and unregisters in onDestroy. onEvent forwards a
 * ServiceHolder's payload only while the activity is resumed and not finishing, as tracked by
 * paused. showNotification drops payloads that are null or have no text, and posts a
 * ShowNotificationTask for the rest.
 */
package th.co.zaltefen.mpay.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.GcmIntentService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import th.co.zaltefen.mpay.j.ServiceHolder;

public class GlobalNotificationActivity extends AppCompatActivity {

    private boolean paused;

    private void showNotification(GcmIntentService.NotificationPayload service) {
        if (service == null) {
            return;
        }
        final String message = service.text;
        if (TextUtils.isEmpty(message)) {
            return;
        }
        FLog.j("Show Notification in App: " + message);
        // Posted to the UI thread because onEvent runs on whichever thread posted the event.
        runOnUiThread(new ShowNotificationTask(this, message, service));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarded because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    // Bind event to Activity
    @Subscribe
    public void onEvent(ServiceHolder event) {
        if (!paused && !isFinishing()) {
            showNotification(event.service);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, the window is marked secure, which keeps its content out of screenshots
        // and the recent-apps preview; onResume clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        paused = false;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }
}
