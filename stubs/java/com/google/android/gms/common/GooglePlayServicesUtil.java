// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not
// available here). The stand-in device has Play services, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	/** A dialog telling the user to install, update or enable Google Play services. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// Its button only closes the dialog and requestCode goes unused; the library's button
		// opens Play Store or settings.
		return new AlertDialog.Builder(activity).setTitle("Google Play services")
				.setMessage("Google Play services is missing, out of date or disabled (" + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
