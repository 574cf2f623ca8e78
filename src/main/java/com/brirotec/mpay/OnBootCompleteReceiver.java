/*
 * Starts GcmService for every broadcast it receives, so that service's registration check runs
 * again.
 */
package com.brirotec.mpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.github.sahasbhop.flog.FLog;

public class OnBootCompleteReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		FLog.b("ENTER");
		
		context.startService(new Intent(context, GcmService.class));
	}
}
