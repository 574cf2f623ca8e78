/*
 * Stand-in for Play services' GCM receiver (play-services-gcm, which no registry serves): takes
 * the push host's message broadcast and starts, holding a wake lock, the app's service that
 * declares the same action; the service ends with WakefulBroadcastReceiver.completeWakefulIntent.
 */
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.List;

public class GcmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent query = new Intent(intent.getAction()).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            Log.w("GcmReceiver", "No service for " + intent.getAction());
            return;
        }
        ServiceInfo service = services.get(0).serviceInfo;
        intent.setComponent(new ComponentName(service.packageName, service.name));
        startWakefulService(context, intent);
    }
}
