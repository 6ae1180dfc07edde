/*
 * Wraps the Mixpanel client so that every event sends one JSON property named "value". The typed
 * track overloads all box their argument and pass it to one shared path. setAlias links this
 * install's events to an id, and flush pushes queued events.
 */
package com.pelvara.awaaz.analytics;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics events: each event carries its value under the "value" property.
 */
public class MixPanel {
	static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

	private MixpanelAPI mixpanel;

	public MixPanel(Context context) {
		// The API keeps one instance per context and token.
		mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
	}

	public void track(String event, boolean value) {
		trackValue(event, value);
	}

	public void track(String event, String value) {
		trackValue(event, value);
	}

	public void track(String event, int value) {
		trackValue(event, value);
	}

	public void track(String event, float value) {
		trackValue(event, value);
	}

	/**
	 * The primitive arguments arrive here boxed as Boolean, Integer or Float and are stored as
	 * they are. If the JSON object rejects a value, the event is logged and dropped instead of
	 * thrown.
	 */
	private void trackValue(String event, Object value) {
		try {
			JSONObject props = new JSONObject();
			props.put("value", value);
			mixpanel.track(event, props);
		} catch (JSONException e) {
			Log.e("Zip Phone", "Unable to track " + event + ": " + e.toString());
		}
	}

	/**
	 * Links the events of this install to the given id (the phone number).
	 */
	public void setAlias(String alias) {
		mixpanel.alias(alias, null);
	}

	public void flush() {
		// Sends the events queued so far without waiting for the client's own schedule.
		mixpanel.flush();
	}
}
