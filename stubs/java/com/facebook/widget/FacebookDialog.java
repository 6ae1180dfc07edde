// Stand-in for the Facebook SDK's com.facebook.widget.FacebookDialog (not available here). The
// share dialog is an ACTION_SEND of the link started for result on the activity, so its answer
// comes back through the activity's onActivityResult to UiLifecycleHelper.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {
	// The SDK's request code for its dialogs.
	static final int DIALOG_REQUEST_CODE = 0xfacf;

	private final Activity activity;
	private final String link;

	private FacebookDialog(Activity activity, String link) {
		this.activity = activity;
		this.link = link;
	}

	/** The stand-in can always present. */
	public static boolean canPresentShareDialog(Context context) {
		return true;
	}

	public PendingCall present() {
		PendingCall call = new PendingCall(DIALOG_REQUEST_CODE);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, link);
		activity.startActivityForResult(share, call.getRequestCode());
		return call;
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private String link;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, link);
		}
	}
}
