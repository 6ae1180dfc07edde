// Stand-in for the GCM client library's com.google.android.gcm.GCMBaseIntentService (not available
// here). Turns the REGISTRATION and RECEIVE intents that GCMBroadcastReceiver forwards into the
// subclass's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** Returning true asks for a retry; registration is tried again at the next server update. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			// onRecoverableError's answer goes unused and no retry is scheduled here, while the
			// library sets a backoff alarm to retry when it returns true.
			if (regId != null)
				onRegistered(context, regId);
			else if (intent.hasExtra("unregistered"))
				onUnregistered(context, intent.getStringExtra("unregistered"));
			else if ("SERVICE_NOT_AVAILABLE".equals(error))
				onRecoverableError(context, error);
			else
				onError(context, error);
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			String messageType = intent.getStringExtra("message_type");
			if (messageType == null) {
				onMessage(context, intent);
			} else if (messageType.equals("deleted_messages")) {
				try {
					onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
				} catch (NumberFormatException e) {
					Log.e(GCMRegistrar.TAG, "Bad total_deleted: " + intent.getStringExtra("total_deleted"));
				}
			} else {
				Log.e(GCMRegistrar.TAG, "Unknown message type: " + messageType);
			}
		}
	}
}
