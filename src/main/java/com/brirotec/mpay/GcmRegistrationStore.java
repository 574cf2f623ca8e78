/*
 * Keeps a push registration id: stores it (with the app version it was issued under, which
 * PushRegistrar.getPushToken checks) and registers it with the platform server off the calling
 * thread. Once the server has it, GCMRegistrar is told, so GcmService does not send it again.
 */
package com.brirotec.mpay;

import android.content.Context;
import android.preference.PreferenceManager;

import com.github.sahasbhop.flog.FLog;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.HttpClientHelper;
import th.co.zaltefen.mpay.protocol.ProtocolException;
import th.co.zaltefen.mpay.protocol.ProtocolResponse;

public class GcmRegistrationStore {

    public static void register(Context context, final String regId) {
        final Context appContext = context.getApplicationContext();
        int versionCode = new PushRegistrar(appContext).getAppVersionCode();
        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                .putString("th.co.zaltefen.mpay.pref_push_token", regId)
                .putInt("th.co.zaltefen.mpay.pref_app_version", versionCode)
                .apply();

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("push_token", regId);
                    String url = String.format("%s/%s&%s=%s", SessionManager.getInstance().getPlatform(),
                            "rest/?method=register.push.token&version=1.0", "locale",
                            SessionManager.getInstance().getLanguage());
                    ProtocolResponse response = new ProtocolResponse();
                    response.parse(HttpClientHelper.postJson(url, json));
                    FLog.l("register.push.token: %s (%s)", response.success, response.desc);
                    GCMRegistrar.setRegisteredOnServer(appContext, response.success);
                } catch (JSONException | ProtocolException e) {
                    FLog.n("Error: %s", e.toString());
                }
            }
        });
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }
}
