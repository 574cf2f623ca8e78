/*
 * Started service that, on each start, runs the GCMRegistrar calls and either requests a new
 * registration id or re-stores an existing one; it cannot be bound, since onBind returns null.
 */
package com.brirotec.mpay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gcm.GCMRegistrar;
import com.github.sahasbhop.flog.FLog;

public class GcmService extends Service {	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		FLog.b("ENTER");
		
		try {
			GCMRegistrar.checkDevice(getBaseContext());
			GCMRegistrar.checkManifest(getBaseContext());
			String regId = GCMRegistrar.getRegistrationId(getBaseContext());
			FLog.b("regId: %s", regId);
			// An empty id triggers a fresh register call; a non-empty one goes to
			// GcmRegistrationStore only when it is not yet registered on the server.
			if ("".equals(regId)) {
				GCMRegistrar.register(getBaseContext(), new String[] {"YOUR_GCM_SENDER_ID"});
			} else {
				if (!GCMRegistrar.isRegisteredOnServer(getBaseContext())) {
					GcmRegistrationStore.register(getBaseContext(), regId);
				}
			}
		} catch (Exception e) {
			FLog.b("Error: %s", e.toString());
		}
		
		FLog.b("EXIT");
	}

	@Override
	public void onDestroy() {
		FLog.b("ENTER");
		
		try {
			GCMRegistrar.onDestroy(getBaseContext());
			super.onDestroy();
		} catch (Exception e) {
			FLog.b("Error: %s", e.toString());
		}
		
		FLog.b("EXIT");
	}
}
