package th.co.zaltefen.mpay.ui;

import android.content.Intent;
import android.view.View;

/**
 * Handles a tap on the in-app notification banner.
 */
class NotificationClickListener implements View.OnClickListener {

    final ShowNotificationTask task;
    final c.b.a.a_2 bar;

    NotificationClickListener(ShowNotificationTask task, c.b.a.a_2 bar) {
        this.task = task;
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        // Hide the notification, then open its target screen if there is one
        bar.a();
        // createIntent may return null, and then the banner is only hidden.
        final Intent nextActivity = task.service.createIntent(task.activity);
        if (nextActivity != null) {
            task.activity.startActivity(nextActivity);
        }
    }
}
