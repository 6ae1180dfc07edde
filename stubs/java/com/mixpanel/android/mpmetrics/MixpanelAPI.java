// Stand-in for the Mixpanel SDK's com.mixpanel.android.mpmetrics.MixpanelAPI (not available here):
// nothing is sent anywhere, each event and alias is logged.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MixpanelAPI {

	private static final String TAG = "MixpanelAPI";
	private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

	private final String token;

	private MixpanelAPI(String token) {
		this.token = token;
	}

	/** One instance per token in the app's process. */
	public static synchronized MixpanelAPI getInstance(Context context, String token) {
		MixpanelAPI instance = instances.get(token);
		if (instance == null) {
			instance = new MixpanelAPI(token);
			instances.put(token, instance);
		}
		return instance;
	}

	public void track(String eventName, JSONObject properties) {
		Log.d(TAG, "track " + eventName + " " + properties);
	}

	/** Links alias to original, or to this install's id when original is null. */
	public void alias(String alias, String original) {
		Log.d(TAG, "alias " + alias + " -> " + (original != null ? original : "this install"));
	}

	public void flush() {
		Log.d(TAG, "flush (" + token + ")");
	}
}
