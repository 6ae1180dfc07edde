/*
 * Prepares the Robolectric phone the app tests run on. start() installs empty in-memory contact
 * and call log providers, calls StubServer.ensureStarted, connects Wi-Fi and saves a new random
 * number as the phonenumber preference. During a test, network() switches the connection through
 * the connectivity shadows, plainHttp() switches it through JVM proxy properties, and idle()
 * drains the main looper.
 */
package com.pelvara.awaaz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Random;

/** The test phone's network and main looper. */
public class TestPhone {

	static void idle() {
		// Runs the tasks queued on the main looper so far, so work the app posted there is done
		// before a test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A fresh phone on the stub server: empty address book and call log, Wi-Fi at 127.0.0.1 and a
	 * new number of its own, which it returns.
	 */
	static String start(Application app) throws Exception {
		TestProviders.install();
		StubServer.ensureStarted();
		network(app, true);
		String number = newNumber();
		Utils.setPreference(app, "phonenumber", number);
		return number;
	}

	/** A number no earlier run used (the server may outlive a test run). */
	static String newNumber() {
		// nextInt(9000000) gives 0 to 8999999, so the suffix is always seven digits, 1000000 to
		// 9999999, and numbers run from 15551000000 to 15559999999.
		return "1555" + (1000000 + new Random().nextInt(9000000));
	}

	/** Plain HTTP cut off (sent to a proxy on a closed port) or let through again; HTTPS still reaches the server. */
	static void plainHttp(boolean through) {
		if (through) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		} else {
			// These properties steer only http: URLs; https: URLs read https.proxyHost, which
			// stays unset, so HTTPS keeps going direct.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "9");
		}
	}

	/** Wi-Fi connected at 127.0.0.1, so the app's own address is loopback; or only cellular data. */
	static void network(Application app, boolean wifi) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With wifi false the Wi-Fi entry is DISCONNECTED and not connected, and the active
		// network becomes a connected TYPE_MOBILE entry instead.
		NetworkInfo info = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setActiveNetworkInfo(wifi ? info : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, true));
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
	}
}
