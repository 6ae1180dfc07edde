// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (not available here).
// Registration ids and pushes come from the push channel of the stub app server
// (stubs/java/stubserver, host push.example): register() asks it for an id, stores it and delivers
// it as the REGISTRATION broadcast; the pushes queued for the id are fetched by a poll thread, or
// at once by fetchPushes(), and delivered as RECEIVE broadcasts with the push's key/values as
// string extras. GCMBroadcastReceiver hands both to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public final class GCMRegistrar {

	static final String TAG = "GCMRegistrar";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String PUSH_SERVER = "http://push.example/gcm/";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";
	private static final long POLL_INTERVAL_MS = 1000;

	private static volatile Context pollContext;
	private static Thread poller;

	private GCMRegistrar() {
	}

	/** The stand-in device always has GCM. */
	public static void checkDevice(Context context) {
	}

	/** Throws IllegalStateException when the manifest declares no receiver for the pushes. */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
			throw new IllegalStateException("No receiver for " + ACTION_RECEIVE + " in the manifest");
	}

	/** The stored registration id, "" when there is none. */
	public static String getRegistrationId(Context context) {
		String regId = preferences(context).getString(PROPERTY_REG_ID, "");
		if (!regId.isEmpty())
			startPolling(context);
		return regId;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/** Gets a new registration id from the push server, stores it and broadcasts it. */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		try {
			String regId = read(PUSH_SERVER + "register?sender="
					+ URLEncoder.encode(senderIds.length > 0 ? senderIds[0] : "", "UTF-8"));
			preferences(context).edit().putString(PROPERTY_REG_ID, regId)
					.putBoolean(PROPERTY_ON_SERVER, false).commit();
			Log.d(TAG, "Registered: " + regId);
			intent.putExtra("registration_id", regId);
			startPolling(context);
		} catch (IOException e) {
			Log.e(TAG, "Registration failed: " + e);
			intent.putExtra("error", "SERVICE_NOT_AVAILABLE");
		}
		deliver(context, intent);
	}

	/** Forgets the registration id; the broadcast carries the old id as "unregistered". */
	public static void unregister(Context context) {
		String regId = preferences(context).getString(PROPERTY_REG_ID, "");
		preferences(context).edit().remove(PROPERTY_REG_ID).putBoolean(PROPERTY_ON_SERVER, false).commit();
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", regId));
	}

	/** The library releases its internal receiver here; the stand-in holds none. */
	public static void onDestroy(Context context) {
	}

	/**
	 * Fetches the pushes queued on the server for the stored registration id and broadcasts each;
	 * returns how many. The poll thread calls it every second; tests and the start harness call it
	 * to get pushes now (one fetch at a time, so a push is delivered exactly once).
	 */
	public static synchronized int fetchPushes(Context context) {
		String regId = preferences(context).getString(PROPERTY_REG_ID, "");
		if (regId.isEmpty())
			return 0;
		try {
			JSONArray pushes = new JSONArray(read(PUSH_SERVER + "fetch?regid=" + URLEncoder.encode(regId, "UTF-8")));
			for (int i = 0; i < pushes.length(); i++) {
				JSONObject push = pushes.getJSONObject(i);
				Intent intent = new Intent(ACTION_RECEIVE);
				for (Iterator<String> keys = push.keys(); keys.hasNext();) {
					String key = keys.next();
					intent.putExtra(key, push.getString(key));
				}
				Log.d(TAG, "Push: " + push);
				deliver(context, intent);
			}
			return pushes.length();
		} catch (IOException e) {
			Log.v(TAG, "Push server not reached: " + e);
		} catch (JSONException e) {
			Log.e(TAG, "Bad answer from push server: " + e);
		}
		return 0;
	}

	private static void startPolling(Context context) {
		pollContext = context.getApplicationContext();
		synchronized (GCMRegistrar.class) {
			if (poller != null)
				return;
			poller = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							Thread.sleep(POLL_INTERVAL_MS);
						} catch (InterruptedException e) {
							return;
						}
						fetchPushes(pollContext);
					}
				}
			}, "GCM poll");
			poller.setDaemon(true);
			poller.start();
		}
	}

	/**
	 * Broadcasts to the manifest's GCMBroadcastReceiver by name: the push service holds the
	 * c2dm SEND permission that the receiver requires, the app sending in its place does not.
	 */
	private static void deliver(Context context, Intent intent) {
		intent.setClassName(context, GCMBroadcastReceiver.class.getName());
		context.sendBroadcast(intent);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String read(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
