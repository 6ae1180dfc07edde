/*
 * Runs without a layout and only shows a dialog for a number passed in the "phonenumber" extra.
 * The positive button places the call through the app with Utils.callFromZP. The negative button
 * places an ordinary cellular call with Utils.dialCellular. Every way out, including cancelling
 * with back, finishes the activity so that no empty screen stays open.
 */
package com.pelvara.awaaz.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelvara.awaaz.Utils;

/**
 * Opened by DialerReceiver when a call to an app user is placed off Wi-Fi: the user picks a call
 * over cellular data with the app or a normal cellular call. Shows only a dialog.
 */
public class OutgoingOn3G extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleaned number, without the "+"
		final String phoneNumber = getIntent().getStringExtra("phonenumber");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The message puts a "+" in front of the extra, because the number arrives without one.
		builder.setTitle("No WiFi connection")
				.setMessage("Call +" + phoneNumber + " with Zip Phone over cellular data, or make a normal call?")
				.setPositiveButton("Zip Phone", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Utils.callFromZP(OutgoingOn3G.this, phoneNumber);
						finish();
					}
				})
				.setNegativeButton("Cellular Call", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Utils.dialCellular(OutgoingOn3G.this, phoneNumber);
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling by back or by touching outside the dialog places no call and only
					// closes the activity.
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
