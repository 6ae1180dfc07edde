// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (not available
// here). Registered in the manifest for the c2dm RECEIVE and REGISTRATION broadcasts (which the
// GCMRegistrar stand-in sends); it starts <package>.GCMIntentService with the broadcast intent.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.v(GCMRegistrar.TAG, "onReceive: " + intent.getAction());
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// Starts the service without first taking the wake lock that the library's receiver holds
		// while the service runs.
		context.startService(intent);
	}
}
