/*
 * Reacts to connectivity broadcasts by scheduling one server update 10 seconds later. On Wi-Fi it
 * turns server updates on and fetches contacts from the server in the background; on another
 * connected network it sends an "offline" message unless cellular data calls are allowed. The
 * handler is static, and each broadcast cancels whatever is pending, so rapid changes fire only
 * the last one.
 */
package com.pelvara.awaaz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.net.DatagramSocket;
import java.net.SocketException;

public class WifiReceiver extends BroadcastReceiver {

	/**
	 * Set on every broadcast and read by the runnables when they run later.
	 */
	private Context c = null;
	/**
	 * Static so that a later receiver instance can cancel callbacks posted by an earlier one.
	 */
	private static Handler mPeriodicEventHandler = null;

	private Runnable serverUpdateOnline = new Runnable() {

		public void run() {
			Utils.toggleServerUpdates(c, true);

			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {
					Utils.getContactsFromServer(c);
					
					return null;
				}
			};

			asyncTask.execute(null, null, null);
		}
	};

	private Runnable serverUpdateOffline = new Runnable() {

		public void run() {
			Utils.loadPreferences(c);

			// The offline message is sent only when cellular data calls are not allowed.
			if (!Utils.canMakeCellularDataCall(c, true)) {

				try {
					DatagramSocket socket = new DatagramSocket();
					Utils.sendMessageToServer(socket, c, null, "offline");
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		c = context;
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();

		if (mPeriodicEventHandler == null)
			mPeriodicEventHandler = new Handler();

		if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI
				&& netInfo.isConnected()) {
			Log.d("WifiReceiver", "Have Wifi Connection");

			mPeriodicEventHandler.removeCallbacksAndMessages(null);
			mPeriodicEventHandler.postDelayed(serverUpdateOnline, 10 * 1000);
		} else if (netInfo != null && netInfo.isConnected()) {
			Log.d("WifiReceiver", "WiFi off but have data.");

			mPeriodicEventHandler.removeCallbacksAndMessages(null);
			// When no network is connected, neither branch runs, so a callback posted earlier
			// still fires.
			mPeriodicEventHandler.postDelayed(serverUpdateOffline, 10 * 1000);
		}
	}
}
