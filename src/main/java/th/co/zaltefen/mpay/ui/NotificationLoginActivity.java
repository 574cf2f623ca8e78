/*
 * Overrides getHomeIntent from LoginActivity to choose the landing screen from extras carried in
 * with a notification, and forwards all six of those extras to the chosen screen.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Intent;
import android.text.TextUtils;

import com.github.sahasbhop.flog.FLog;

public class NotificationLoginActivity extends LoginActivity implements MessageCallback {

    @Override
    protected Intent getHomeIntent()
    {
        Intent intent = getIntent();
        // Both ids default to -1 when missing and are forwarded as -1.
        int notifyId = intent.getIntExtra("th.co.zaltefen.mpay.extra_notify_id", -1);
        int notifyType = intent.getIntExtra("th.co.zaltefen.mpay.extra_notify_type", -1);
        String pageName = intent.getStringExtra("th.co.zaltefen.mpay.extra_page_name");
        String token = intent.getStringExtra("th.co.zaltefen.mpay.extra_session");

        String serviceId = intent.getStringExtra("th.co.zaltefen.mpay.extra_service_id");
        String thirdPartyUrl = intent.getStringExtra("th.co.zaltefen.mpay.extra_third_party_url");

        FLog.l(">> Extras:-");
        FLog.l(">> notifyId: %d", notifyId);
        FLog.l(">> notifyType: %d", notifyType);
        FLog.l(">> pageName: %s", pageName);
        FLog.l(">> serviceId: %s", serviceId);
        FLog.l(">> thirdPartyUrl: %s", thirdPartyUrl);

        // Five page names, such as "setting", open MainActivity. Any other name, such as "promo",
        // and a null or empty name open PushNotificationActivity.
        if (!TextUtils.isEmpty(pageName)) {
            if (pageName.equals("main_menu") || pageName.equals("my_service") ||
                    pageName.equals("list_service") || pageName.equals("ais_service") ||
                    pageName.equals("setting")) {

                // The incoming intent variable is replaced here, which is why every extra was read
                // into locals first.
                intent = new Intent(this, MainActivity.class);

            } else {
                intent = new Intent(this, PushNotificationActivity.class);
            }
        } else {
            intent = new Intent(this, PushNotificationActivity.class);
        }

        // The same six extras go to either destination, including the session token, which is read
        // but never logged.
        intent.putExtra("th.co.zaltefen.mpay.extra_notify_id", notifyId);
        intent.putExtra("th.co.zaltefen.mpay.extra_notify_type", notifyType);
        intent.putExtra("th.co.zaltefen.mpay.extra_page_name", pageName);
        intent.putExtra("th.co.zaltefen.mpay.extra_session", token);

        intent.putExtra("th.co.zaltefen.mpay.extra_service_id", serviceId);
        intent.putExtra("th.co.zaltefen.mpay.extra_third_party_url", thirdPartyUrl);

        return intent;
    }

}
