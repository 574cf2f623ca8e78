package th.co.zaltefen.mpay.ui;

import com.brirotec.mpay.GcmIntentService;
import com.brirotec.mpay.R;

/**
 * Builds and shows the notification banner; it must run on the UI thread, as showNotification
 * posts it.
 */
class ShowNotificationTask implements Runnable {

    final GlobalNotificationActivity activity;
    final String message;
    final GcmIntentService.PushNotification service;

    ShowNotificationTask(GlobalNotificationActivity activity, String message,
        GcmIntentService.PushNotification service) {
        this.activity = activity;
        this.message = message;
        this.service = service;
    }

    @Override
    public void run() {
        // The banner stays for 5000 ms and uses the global notification layout.
        final c.b.a.a_2 crouton = c.b.a.a_2
            .i(activity, message, new c.b.a.a_2.a_3(
                5000, android.R.color.white),
                R.layout.layout_notification_global);

        crouton.l(R.anim.slide_in_top, R.anim.slide_out_top);
        // A tap on the banner view hides it and may open the notification's target screen.
        crouton.f().setOnClickListener(new NotificationClickListener(this, crouton));
        crouton.n();
    }
}
