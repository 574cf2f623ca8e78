/*
 * Turns push messages into system notifications and in-app events. onHandleIntent runs on the
 * IntentService worker thread and passes each GCM data message to handlePayload. handlePayload
 * parses the JSON "payload" extra into a NotificationPayload. It then calls showNotification and
 * also announces the message inside the app through EventBus and a broadcast. showNotification
 * asks NotificationPayload.buildIntent for the screen to open when the notification is tapped.
 * That choice depends on the notify type, the stored session and the page name.
 */
package com.brirotec.mpay;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.github.sahasbhop.flog.FLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.j.ServiceHolder;
import th.co.zaltefen.mpay.ui.MainActivity;
import th.co.zaltefen.mpay.ui.NotificationLoginActivity;
import th.co.zaltefen.mpay.ui.PushNotificationActivity;

public class GcmIntentService extends IntentService {
    /**
     * onBind hands out this LocalBinder, which declares no members, so a bound client gets no
     * methods to call on the service.
     */
    private IBinder binder = new LocalBinder();

    public GcmIntentService() {
        // The name given to IntentService is used to name its worker thread.
        super("GcmIntentService");
    }

    /**
     * Posts one notification on channel "push". The id comes from the type/id pair, so every
     * payload with the same pair replaces the one already shown.
     */
    private void showNotification(Context context, NotificationPayload notification) {
        String appName = context.getString(R.string.app_name);

        /**
         * Create notification.
         */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "push")
                .setContentTitle(appName)
                .setContentText(notification.text)
                .setCategory("recommendation")
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        // Before Lollipop a separate icon is used. From Lollipop on, the small icon is tinted with
        // the action-bar colour through setColor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.icon_notification_external);
        }
        else {
            mBuilder.setSmallIcon(R.drawable.icon_mpay);
            mBuilder.setColor(getResources().getColor(R.color.bg_actionbar));
        }

        // Sound is opt-in per payload. The pattern {0, 500} means no delay, then 500 ms of
        // vibration.
        if (notification.sound) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setVibrate(new long[]{0, 500});
        }

        // addNextIntentWithParentStack also pushes the target activity's declared parent
        // activities, so Back from the opened screen moves up through the app.
        Intent resultIntent = notification.buildIntent(context);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        // Adds the Intent that starts the Activity to the stack
        if (resultIntent != null)
            stackBuilder.addNextIntentWithParentStack(resultIntent);
        // The same type/id string gives both the request code and the notification id, e.g.
        // "com.brirotec.mpay.type.1.id.7". A repeat of that pair replaces the shown notification,
        // and FLAG_UPDATE_CURRENT refreshes the pending intent's extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(String.format("com.brirotec.mpay.type.%d.id.%d", notification.notifyType, notification.notifyId).hashCode(),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(resultPendingIntent);


        /**
         * Show notification
         */
        int notificationId = String.format("com.brirotec.mpay.type.%d.id.%d", notification.notifyType, notification.notifyId).hashCode();

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        FLog.b("Notify");
        // On Android 8 and later a notification on a channel that does not exist is not shown, so
        // the channel is created before notify. Calling this again with the same id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyMgr.createNotificationChannel(new NotificationChannel("push", appName, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Reuses the id computed above, e.g. type 1 and id 7 always map to the same slot.
        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    /**
     * Holds one parsed push message, filled field by field in handlePayload. badgeNumber feeds
     * only the in-app broadcast, not the system notification.
     */
    public class NotificationPayload {
        public String text;
        public int badgeNumber;
        public int notifyType;
        public int notifyId;
        public String session;
        public String serviceId;
        public String externalUrl;
        public String packageName;
        public String thirdPartyUrl;
        public boolean sound;
        public String pageName;

        /**
         * Returns null only on the type-3 path when the decoded URL is empty. Types 3 and 4 return
         * before the extras are added, so external targets carry none of them.
         */
        public Intent buildIntent(Context context) {
            Intent intent = null;

            // Type 3 opens an external URL, type 4 launches another app
            if ( (notifyType == 3) && (externalUrl != null) && (externalUrl.trim().length() > 0) ) {
                FLog.b("External URL: %s", externalUrl);
                String decodedUrl = externalUrl;
                try {
                    if (!decodedUrl.startsWith("http") && !decodedUrl.startsWith("https")) {
                        decodedUrl = "http://" + decodedUrl;
                    }
                    // Decoding turns %xx escapes and '+' into characters. UTF-8 is always
                    // supported by the platform, so the empty catch is not reached for that
                    // reason.
                    decodedUrl = URLDecoder.decode(decodedUrl, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                FLog.b("Decoded URL: %s", decodedUrl);
                if (!TextUtils.isEmpty(decodedUrl)) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl));
                }

                return intent;
            } else if ( (notifyType == 4) && (packageName != null) && (packageName.trim().length() > 0) ) {
                // Uses the installed app's launch intent when there is one. Otherwise the store
                // listing for that package is opened through a market: URI.
                intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                } else {
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                }

                // The target belongs to another app and is started from a notification, so it
                // needs its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return intent;
            }
            // A session lacking a customer id or mobile number goes to NotificationLoginActivity.
            // Otherwise the listed page names open MainActivity, and anything else opens
            // PushNotificationActivity.
            String mobileNumber = SessionManager.getInstance().getSessionMobileNumber();
            String customerId = SessionManager.getInstance().getSessionCustomerId();
            if ( TextUtils.isEmpty(mobileNumber)
                 ||TextUtils.isEmpty(customerId) ) {
                intent = new Intent(context, NotificationLoginActivity.class);
            } else {
                if(TextUtils.isEmpty(pageName)) {
                    intent = new Intent(context, PushNotificationActivity.class);
                } else {
                    if(pageName.equals("main_menu") || pageName.equals("my_service") ||
                            pageName.equals("list_service") || pageName.equals("ais_service") ||
                            pageName.equals("setting") || pageName.equals("mcash") ) {
                        intent = new Intent(context, MainActivity.class);
                    } else {
                        intent = new Intent(context, PushNotificationActivity.class);
                    }
                }
            }

            // Type, id and session are always attached. The optional extras are added only when
            // non-empty. optString yields "" for missing keys, so an absent JSON field leaves the
            // extra key absent.
            intent.putExtra("th.co.zaltefen.mpay.extra_notify_type", notifyType);
            intent.putExtra("th.co.zaltefen.mpay.extra_notify_id", notifyId);
            intent.putExtra("th.co.zaltefen.mpay.extra_session", session);
            if (!TextUtils.isEmpty(serviceId)) {
                intent.putExtra("th.co.zaltefen.mpay.extra_service_id", serviceId);
            }
            if (!TextUtils.isEmpty(thirdPartyUrl)) {
                intent.putExtra("th.co.zaltefen.mpay.extra_third_party_url", thirdPartyUrl);
            }
            if (!TextUtils.isEmpty(pageName)) {
                intent.putExtra("th.co.zaltefen.mpay.extra_page_name", pageName);
            }
            return intent;
        }
    }

    /**
     * A missing or empty "payload" extra returns early. Malformed JSON leaves jsonObject null, so
     * nothing is shown or sent. Missing keys default to "" for text fields, 0 for numbers and
     * false for sound.
     */
    private void handlePayload(Context context, Intent intent) {
        FLog.b("ENTER");
        String payload = intent.getExtras().getString("payload");
        FLog.b("payload: %s", payload);
        if (TextUtils.isEmpty(payload)) {
            return;
        }
        NotificationPayload notification = new NotificationPayload();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(payload);
        } catch (JSONException e) {
        }
        if (jsonObject != null) {
            notification.text = jsonObject.optString("text");
            notification.notifyId = jsonObject.optInt("notify_id");
            notification.notifyType = jsonObject.optInt("notify_type");
            notification.session = jsonObject.optString("session");
            notification.badgeNumber = jsonObject.optInt("badge_number");
            notification.sound = jsonObject.optBoolean("sound");
            notification.serviceId = jsonObject.optString("service_id");
            notification.externalUrl = jsonObject.optString("external_url");
            notification.packageName = jsonObject.optString("package_name");
            notification.thirdPartyUrl = jsonObject.optString("third_party_url");
            notification.pageName = jsonObject.optString("page_name");

            FLog.b("Generate notification");
            // The system notification is posted before the in-app announcements, so it appears
            // even when no screen is listening.
            showNotification(context, notification);

            FLog.b("Show Notification in App");
            // Subscribers on the default EventBus receive the whole payload. The broadcast carries
            // only the type and badge count for receivers of that action.
            EventBus.getDefault().post(new ServiceHolder(notification));
            Intent pushIntent = new Intent("th.co.zaltefen.mpay.action_push_message_receive");
            pushIntent.putExtra("th.co.zaltefen.mpay.extra_notify_type", notification.notifyType);
            pushIntent.putExtra("th.co.zaltefen.mpay.extra_badge", notification.badgeNumber);
            sendBroadcast(pushIntent);
        }
        FLog.b("EXIT");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty() && "gcm".equals(messageType)) {
            try {
                handlePayload(this.getApplicationContext(), intent);
            } catch (Exception e) {
                FLog.c("Error", e);
            }
        }
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    public class LocalBinder extends Binder {
    }
}
