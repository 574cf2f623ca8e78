/*
 * Keeps the push registration token in default SharedPreferences and treats it as valid only for
 * the app version it was stored with. initPushSender registers with Google Cloud Messaging on a
 * background thread and hands the token on to GcmRegistrationStore. getPushToken returns ""
 * whenever registration must be repeated.
 */
package com.brirotec.mpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.github.sahasbhop.flog.FLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class PushRegistrar {
    private Context context;
    private SharedPreferences preferences;

    public PushRegistrar(Context context) {
        // Keeping the application context stops the registrar, and its background thread, from
        // holding on to an Activity.
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    int getAppVersionCode() {
        int appVersionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FLog.n("Error: %s", e.toString());
        }
        return appVersionCode;
    }

    /**
     * Two checks make the token count as missing. The first is no stored token. The second is a
     * stored version that differs from the current one, e.g. stored 12 and installed 13 gives "".
     * Integer.MIN_VALUE as the default makes a missing stored version count as a change.
     */
    public String getPushToken() {
        String pushToken = preferences.getString("th.co.zaltefen.mpay.pref_push_token", null);
        if (TextUtils.isEmpty(pushToken)) {
            FLog.j("Registration not found.");
            return "";
        }

        int oldVersionCode = preferences.getInt("th.co.zaltefen.mpay.pref_app_version", Integer.MIN_VALUE);
        int currentVersionCode = getAppVersionCode();
        if (oldVersionCode != currentVersionCode) {
            FLog.j("App version changed.");
            return "";
        }
        return pushToken;
    }

    /**
     * register performs a blocking network call, so it runs on a new minimum-priority thread. This
     * method returns at once and reports no result to its caller.
     */
    public void initPushSender() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String senderId = "YOUR_PUSH_SENDER_ID";
                FLog.j("Push sender ID: %s", senderId);

                if(TextUtils.isEmpty(senderId)) {
                    FLog.b("EXIT (no Push sender ID)");
                    return;
                }

                // The push service's token is stored and sent to the server by GcmRegistrationStore.
                try {
                    // On IOException the failure is only logged and nothing is stored, so
                    // getPushToken keeps returning "".
                    GcmRegistrationStore.register(context, GoogleCloudMessaging.getInstance(context).register(senderId));
                } catch (IOException e) {
                    FLog.n("Error: %s", e.toString());
                }
            }
        };
        Thread th = new Thread(runnable);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();

    }
}
