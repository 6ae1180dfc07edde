// Stand-in for the Facebook SDK's com.facebook.UiLifecycleHelper (not available here). It keeps
// only the share dialog call that the app tracks and hands its result to the given callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private FacebookDialog.PendingCall pendingCall;

	// The SDK takes a Session.StatusCallback; the app passes null.
	public UiLifecycleHelper(Activity activity, Object callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * Saves nothing here, unlike the SDK, which stores the tracked call in the bundle so it
	 * survives a recreated activity.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	/**
	 * A result for the tracked call ends it: RESULT_OK completes it, anything else is an error.
	 * Other results are not the dialog's and are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data,
			FacebookDialog.Callback callback) {
		if (pendingCall == null || pendingCall.getRequestCode() != requestCode)
			return;
		FacebookDialog.PendingCall call = pendingCall;
		pendingCall = null;
		Bundle extras = (data != null && data.getExtras() != null) ? data.getExtras() : new Bundle();
		if (resultCode == Activity.RESULT_OK)
			callback.onComplete(call, extras);
		else
			callback.onError(call, new Exception("Share dialog ended with result " + resultCode), extras);
	}
}
