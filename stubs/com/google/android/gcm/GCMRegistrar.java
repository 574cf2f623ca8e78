/*
 * Stand-in for the legacy GCM client library's GCMRegistrar (gcm.jar, which no registry serves):
 * the members the app calls. The registration id comes from the push host stand-in
 * (pushhost.PushHost) and is kept, with the "registered on the server" flag, in the app's
 * preferences file "gcm_registrar".
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;

import pushhost.PushHost;

public final class GCMRegistrar {
    private static final String PREFS = "gcm_registrar";
    private static final String REG_ID = "regId";
    private static final String ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The push host stand-in is always there, so every device qualifies. */
    public static void checkDevice(Context context) {
    }

    /** Throws when the app declares no receiver for the push host's message broadcast. */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(PushHost.ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            throw new IllegalStateException("No receiver for " + PushHost.ACTION_RECEIVE);
        }
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REG_ID, "");
    }

    /** Registers with the push host for the senders' messages and keeps the id it issues. */
    public static void register(Context context, String... senderIds) {
        String regId = PushHost.register(context, String.join(",", senderIds));
        prefs(context).edit().putString(REG_ID, regId).putBoolean(ON_SERVER, false).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(ON_SERVER, flag).apply();
    }

    /** Nothing of the stand-in outlives the caller. */
    public static void onDestroy(Context context) {
    }
}
