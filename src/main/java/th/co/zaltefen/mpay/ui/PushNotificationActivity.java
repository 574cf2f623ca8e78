package th.co.zaltefen.mpay.ui;

import android.os.Bundle;

import com.github.sahasbhop.flog.FLog;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.ReadNotificationRequest;

/**
 * Landing screen of a push notification: the notification web screen, whose web view gets the
 * notify extras (so a session timeout there is handled as the notification's), and which marks the
 * notification as read on the server.
 */
public class PushNotificationActivity extends NotificationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (savedInstanceState == null && extras != null) {
            webViewFragment.getArguments().putAll(extras);
        }

        final int notifyId = getIntent().getIntExtra("th.co.zaltefen.mpay.extra_notify_id", -1);
        final String mobileNo = SessionManager.getInstance().getSessionMobileNumber();
        if (savedInstanceState == null && notifyId > 0 && mobileNo != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FLog.l("read: %s", ReadNotificationRequest.readNotification(getApplicationContext(), notifyId, mobileNo).success);
                    } catch (Exception e) {
                        FLog.n("Error: %s", e.toString());
                    }
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }
}
