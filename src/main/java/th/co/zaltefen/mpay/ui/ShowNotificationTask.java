/*
 * Builds and shows the in-app banner for one notification: a 5000 ms AppMsg with a white color
 * style and a custom layout that slides in and out at the top. Tapping it cancels the banner and
 * may open the payload's target through NotificationClickListener.
 */
package th.co.zaltefen.mpay.ui;

import com.brirotec.mpay.GcmIntentService;
import com.brirotec.mpay.R;
import com.devspark.appmsg.AppMsg;

class ShowNotificationTask implements Runnable {

    final GlobalNotificationActivity activity;
    final String message;
    final GcmIntentService.NotificationPayload service;

    ShowNotificationTask(GlobalNotificationActivity activity, String message,
        GcmIntentService.NotificationPayload service) {
        this.activity = activity;
        this.message = message;
        this.service = service;
    }

    @Override
    public void run() {
        final AppMsg crouton = AppMsg
            .makeText(activity, message, new AppMsg.Style(
                5000, android.R.color.white),
                R.layout.layout_notification_global);

        crouton.setAnimation(R.anim.slide_in_top, R.anim.slide_out_top);
        crouton.getView().setOnClickListener(new NotificationClickListener(this, crouton));
        crouton.show();
    }
}
