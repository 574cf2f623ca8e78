package th.co.zaltefen.mpay.ui;

import android.content.Intent;
import android.view.View;

import com.devspark.appmsg.AppMsg;

/**
 * Handles a tap on the in-app notification banner.
 */
class NotificationClickListener implements View.OnClickListener {

    final ShowNotificationTask task;
    final AppMsg bar;

    NotificationClickListener(ShowNotificationTask task, AppMsg bar) {
        this.task = task;
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        // Hide the notification, then open its target screen if there is one
        bar.cancel();
        // buildIntent may return null, and then the banner is only hidden.
        final Intent nextActivity = task.service.buildIntent(task.activity);
        if (nextActivity != null) {
            task.activity.startActivity(nextActivity);
        }
    }
}
