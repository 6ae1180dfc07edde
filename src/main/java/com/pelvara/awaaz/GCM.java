/*
 * Sends form-encoded POSTs to the app server. register builds the field map and posts it to the
 * registration URL. Only when post returns normally, meaning a 200 answer, does it mark the device
 * registered on server; any IOException is logged and leaves that flag as it was. post builds the
 * whole body first, streams it with a fixed length, checks the status and always disconnects.
 */
package com.pelvara.awaaz;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the app server: the GCM registration and form-encoded POSTs.
 */
public class GCM {

	/**
	 * Stores the GCM registration id with the user's name, e-mail and phone number on the server,
	 * then marks the device as registered on server.
	 */
	public static void register(Context context, String name, String email,
			String phone, String regId) {
		// These keys are the field names the server receives.
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("email", email);
		params.put("phonenumber", phone);
		params.put("regId", regId);

		try {
			post(Utils.SERVER_REGISTRATION_URL, params);
			GCMRegistrar.setRegisteredOnServer(context, true);
			Log.d("Zip Phone", "Registered on server.");
		} catch (IOException e) {
			Log.e("Zip Phone", "Server registration failed: " + e.toString());
		}
	}

	/**
	 * Posts the parameters form-encoded to the given URL. Throws IOException when the request
	 * fails or the server answers with anything but 200.
	 */
	public static void post(String endpoint, Map<String, String> params)
			throws IOException {
		StringBuilder body = new StringBuilder();
		// HashMap iteration order is unspecified, so the order of fields in the body can vary;
		// form decoding does not depend on it.
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			// Keys go out unencoded and only values pass through URLEncoder; for example, the name
			// "a b" becomes name=a+b.
			body.append(param.getKey()).append('=');
			// A missing value is sent empty.
			if (param.getValue() != null)
				body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		// The body is built before connecting so its exact byte length is known, which
		// fixed-length streaming mode requires.
		byte[] bytes = body.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint)
				.openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			// getResponseCode waits for the server's reply; every status other than 200, including
			// other 2xx codes, counts as failure.
			int status = conn.getResponseCode();
			if (status != 200)
				throw new IOException("Post failed with error code " + status);
		} finally {
			// Runs on success and on a thrown IOException alike.
			conn.disconnect();
		}
	}
}
