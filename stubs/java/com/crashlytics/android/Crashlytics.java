// Stand-in for the Crashlytics SDK's com.crashlytics.android.Crashlytics (not available here):
// crash reporting is not set up, start() only logs.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

	private Crashlytics() {
	}

	public static void start(Context context) {
		Log.d("Crashlytics", "start (stand-in, no crash reporting) for " + context.getPackageName());
	}
}
