/*
 * Background service that, each time it is started, makes sure the device is registered for Google
 * Cloud Messaging. Then, if Wi-Fi or cellular data is usable, it sends a "checkin" message to the
 * server. Registration has two stages: first getting an id from GCM, then, once an id exists,
 * reporting it to the app's own server on an AsyncTask along with the owner's name, email and
 * phone number.
 */
package com.pelvara.awaaz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.net.DatagramSocket;

public class ServerUpdate extends IntentService
{

	public ServerUpdate()
	{
		super("ServerUpdate");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		
		// Register GCM
		registerGCM(false);

		// Ping server
		Utils.loadPreferences(this);
		if (Utils.isWifiConnected(this)
			|| Utils.canMakeCellularDataCall(this, true))
		{
			try
			{
				DatagramSocket socket = new DatagramSocket();
				Utils.sendMessageToServer(socket, this, null, "checkin");
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onDestroy()
	{
		// The registration task may still be running when the service finishes its work.
		// cancel(true) asks it to stop and interrupts its thread.
		if (mRegisterTask != null)
		{
			mRegisterTask.cancel(true);
		}

		super.onDestroy();
	}

	AsyncTask<Void, Void, Void> mRegisterTask;

	private void registerGCM(boolean resync)
	{
		try
		{
			GCMRegistrar.checkDevice(this.getApplicationContext());
		} catch (UnsupportedOperationException e)
		{
			Toast.makeText(this, "Google Play Services error.",
				Toast.LENGTH_LONG).show();
            return;
		}

		GCMRegistrar.checkManifest(this.getApplicationContext());
		final String regId = GCMRegistrar.getRegistrationId(this
			.getApplicationContext());

		// An empty id means the device has no GCM registration yet. resync forces a new
		// registration even when an id exists.
		if (regId.equals("") || resync)
		{
			// Registers the device with GCM.

			Log.d("Zip Phone", "Registering GCM");
			try
			{
				GCMRegistrar.register(this.getApplicationContext(),
					Utils.SENDER_ID);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		} else
		{
			// Device is already registered on GCM, check server.
			if (!GCMRegistrar.isRegisteredOnServer(this
				.getApplicationContext()))
			{
				Log.d("Zip Phone", "Registering GCM on server");

				final Context context = this;

				mRegisterTask = new AsyncTask<Void, Void, Void>()
				{

					@Override
					protected Void doInBackground(Void... params)
					{

						String myPhoneNumber = Utils.getPhoneNumber(context);

						// If no phone number is known, the server registration is skipped for this
						// run.
						if (myPhoneNumber != null && !myPhoneNumber.isEmpty())
						{
							// Register on our server
							GCM.register(context,
								Utils.getOwnerName(context),
								Utils.getOwnerEmail(context), myPhoneNumber,
								regId);
						}
						return null;
					}

					protected void onPostExecute(Void result)
					{
						mRegisterTask = null;
						Log.d("Zip Phone", "GCM registrations over.");
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}

}
