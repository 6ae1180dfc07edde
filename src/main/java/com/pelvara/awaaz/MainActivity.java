/*
 * Runs the in-call screen and keeps the call state in static fields that other code and worker
 * threads read and write, with a null callHelper meaning no call. A Handler built on the UI thread
 * takes message bundles that may carry toast text and a "command" string, and turns them into UI
 * changes and call-log entries. onCreate sets up the layout, preferences, buttons and the
 * proximity sensor. onResume reattaches that handler to callHelper, silences the ringer, posts a
 * notification and checks the intent, where a "call" extra places a call and starts a contact
 * lookup. Ending a call runs on a worker thread, posts "add_call_to_call_log", and
 * terminateActivity either finishes or, after calls over 60 seconds, shows a rating prompt first.
 */
package com.pelvara.awaaz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvara.awaaz.analytics.MixPanel;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

public class MainActivity extends Activity {

	/**
	 * Static, so it outlives any single instance of the activity. It is set to null in
	 * terminate_app, terminateActivity, onDestroy, externalCall, and in onStop when no call is
	 * live.
	 */
	public static CallHelper callHelper;
	public static String name, email, phone;
	public static String callerIDName, callerIDPhone;
	public static Drawable callerIDPhoto;
	/**
	 * True marks an incoming call. initApp resets it and checkForIntent clears it when this side
	 * dials. It picks INCOMING_TYPE or OUTGOING_TYPE for the call-log entry.
	 */
	public static boolean callReceiver = true ;
	/**
	 * A reading equal to this value counts as "far"; any other reading counts as "near".
	 */
	private float proximitySensorMaximumRange;
	private PowerManager.WakeLock proximityWakeLock;
	private SensorManager mySensorManager;
	private Dialog rankDialog;
	/**
	 * Holds the ringer mode from just before onResume silences it, so onPause can put it back.
	 */
	private static int audioManagerRingerMode;
	private NotificationManager notificationManager;
	/**
	 * Kept so that each new message cancels the toast still on screen instead of queuing behind
	 * it.
	 */
	private Toast toast;
	private MixPanel mixPanel = null;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			// Check if we received a toast message
			CharSequence message = bundle.getCharSequence(Utils.EXTRA_MESSAGE);
			if (message != null) {
				// Newlines are stripped so the toast text stays on one line.
				message = message.toString().replace("\n", "");
				if (toast != null)
					toast.cancel();

				toast = Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_LONG);
				toast.show();
			}

			String command = bundle.getString("command");
			if (command != null) {
				if (command.equals("screen_off"))
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (command.equals("terminate_app")) {
					Log.d("Zip Phone", "Terminating app.");
					// callHelper is cleared first, so the sensor listener and the button handlers
					// stop acting on the finished call.
					callHelper = null;
					turnScreenOn();
					terminateActivity();
				}
				// This is shown only when the debug preference is on. It reads the latest bitrates
				// straight from the streamer.
				if (command.equals("bitrate_update") && Utils.prefDebug) {
					TextView tv = (TextView) findViewById(R.id.activity_main_textview_debug);
					tv.setText("Remote: " + callHelper.streamer.remoteBitrate + " bps\n" + "Local: " + callHelper.streamer.localBitrate + " bps");
					tv.setVisibility(View.VISIBLE);
				}
				if (command.equals("add_call_to_call_log")) {
					Chronometer chrono = (Chronometer) findViewById(R.id.callChrono);
					// The whole seconds since the chronometer base, truncated. For example, a base
					// of 100000 ms and a current time of 163500 ms give 63.
					int elapsedSeconds = (int) ((SystemClock.elapsedRealtime() - chrono.getBase()) / 1000);
					
					// The stored number has no "+", so one is added. CallHelper.timeOfCall
					// supplies the start time.
					if (callReceiver) Utils.insertPlaceholderCall(getContentResolver(), "+" + callHelper.remoteUser.getPhoneNumber(), CallLog.Calls.INCOMING_TYPE, CallHelper.timeOfCall, elapsedSeconds);
					else Utils.insertPlaceholderCall(getContentResolver(), "+" + callHelper.remoteUser.getPhoneNumber(), CallLog.Calls.OUTGOING_TYPE, CallHelper.timeOfCall, elapsedSeconds);
					
					mixPanel.track("call_duration", elapsedSeconds);
				}
				if (command.equals("start_chrono")) {
					Chronometer chrono = (Chronometer) findViewById(R.id.callChrono);
					if (chrono != null) {
						// Setting the base to the current time makes the display start at 00:00.
						chrono.setBase(SystemClock.elapsedRealtime());
						chrono.setVisibility(View.VISIBLE);
						chrono.start();
					}
				}
				if (command.equals("stop_chrono")) {
					Chronometer chrono = (Chronometer) findViewById(R.id.callChrono);
					if (chrono != null)	chrono.stop();
				}
					
				if (command.equals("crypto_on") || command.equals("crypto_off")) {
					final boolean encryptionState = command.equals("crypto_on");
					runOnUiThread(new Runnable() { public void run() {
						ImageButton buttonEncryption = (ImageButton) findViewById(R.id.button_encrypt);

						if (! encryptionState) {
							buttonEncryption.setImageResource(R.drawable.zipphone_callscreen_button_encryption_off);
						}
						else {
							buttonEncryption.setImageResource(R.drawable.zipphone_callscreen_button_encryption_on);
						}
						// The key line in setCallerIDDisplay depends on the encryption stage, so
						// it is refreshed along with the icon.
						setCallerIDDisplay();
					}});
						
				}
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On newer versions of Android, hide the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    // The window feature has to be requested before setContentView, which follows.
		    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		    getActionBar().hide();
		}
		setContentView(R.layout.activity_main);
		mixPanel = new MixPanel(getApplicationContext());
		initApp();
		initProximitySensor();
		// The chronometer starts only on a fresh creation while a call exists. A recreation with
		// saved state does not reset it.
		if (callHelper != null && savedInstanceState == null) Utils.sendHandlerCommand(handler, "start_chrono");
	}

	
    @SuppressLint("InlinedApi")
	@Override
    protected void onResume() {
        super.onResume();
        
        if (callHelper != null && callHelper.streamer != null) {
        	// This points CallHelper's messages at this instance's handler. Resending the current
        	// encryption state then brings the lock icon in line with it.
        	callHelper.handler = handler;
        	if (callHelper.streamer.getEncryptionState()) Utils.sendHandlerCommand(handler, "crypto_on");
        	else Utils.sendHandlerCommand(handler, "crypto_off");
        }
        
        AudioManager audioManager = (AudioManager) (this.getSystemService(Context.AUDIO_SERVICE));
        // MODE_IN_COMMUNICATION is only set on API level 11 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        // The mode has to be read before it is set to silent, or onPause would restore silence.
        audioManagerRingerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        
        showNotification();
        
        /* Check for intent if Zip Phone is already running. */
        checkForIntent();
    }
    
    
    private void showNotification() {
    	// Show a notification indicating that running in background and allow activity to be revealed
    	Intent myIntent = new Intent(this, MainActivity.class);
    	// With CLEAR_TOP and SINGLE_TOP, a tap brings back the running instance through
    	// onNewIntent when it is on top, rather than stacking a new copy.
    	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, myIntent, 0);
    	Notification myNotification = new NotificationCompat.Builder(this).setContentTitle("Zip Phone in-call").setSmallIcon(R.drawable.ic_launcher).setContentIntent(pendingIntent).setAutoCancel(true).build();
        notificationManager = (NotificationManager) (MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE));
        // The id is the enum ordinal, and onDestroy cancels with that same id.
        notificationManager.notify(null, Utils.AwaazNotifications.ACTIVE_CALL_NOTIFICATION.ordinal(), myNotification);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

    	AudioManager audioManager = (AudioManager) (this.getSystemService(Context.AUDIO_SERVICE));
        // This undoes the audio changes from onResume.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setRingerMode(audioManagerRingerMode);
        
    	if (rankDialog != null) {
    		if (rankDialog.isShowing()) {
    			rankDialog.dismiss();
    		}
    	}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	Log.d("Zip Phone", "Received new intent");
    	// Without setIntent, getIntent would still return the launch intent, and checkForIntent
    	// would miss the new extras.
    	setIntent(intent);
    	checkForIntent();
    	
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// The proximity lock is released, since it keeps the display off while held.
    	if (proximityWakeLock != null && proximityWakeLock.isHeld()) proximityWakeLock.release(); // Release wake lock if held
    	
    	// With no live call, the app wake lock and callHelper are dropped. During a call both are
    	// kept, so the call goes on after the screen is left.
    	if (callHelper == null || callHelper.streamer == null || ! Streamer.inCall) {
    		WakeLocker.release();
    		callHelper = null;
    	}
    	
    	// The caller-ID fields are cleared. callerIDThread fills them again for the next outgoing
    	// call.
    	callerIDPhoto = null;
    	callerIDName = null;
    	callerIDPhone = null;
    }
    
    @Override
    public void onBackPressed() {
    	// Back ends the call instead of only leaving the screen.
    	endCall();
    }
    
	/* Initialization that is called only once. */
    
    private void initApp() {
		callReceiver = true;
		
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    	Utils.loadPreferences(getApplicationContext());
    	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
		// Thread-policy violations on the UI thread are only logged; they do not crash the app.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		
		turnScreenOn();
    	setButtonListeners();
    	String carrier = Utils.getCellularCarrierName(this);
    	// The label gets the carrier's name only when that name is non-empty, and otherwise keeps
    	// its layout text.
    	if (carrier != null && ! carrier.isEmpty()) {
    		TextView tv = (TextView) findViewById(R.id.textView_cellular_call);
    		tv.setText("Use " + carrier);
    	}
    }
	
	
	/* Called when this activity is destroyed */

	@Override
	protected void onDestroy() {
		GCMRegistrar.onDestroy(this.getApplicationContext()); 
		
		callHelper = null;
		mixPanel.flush();

    	if (rankDialog != null) {
    		if (rankDialog.isShowing()) {
    			rankDialog.dismiss();
    		}
    	}

    	// mySensorManager is assigned in onCreate through initProximitySensor, so it is set by
    	// this point.
    	mySensorManager.unregisterListener(proximitySensorEventListener); // Unregister for sensor events
    	
    	if (notificationManager != null) notificationManager.cancel(Utils.AwaazNotifications.ACTIVE_CALL_NOTIFICATION.ordinal());
    	
		super.onDestroy();
	}
	
	
	/* Called to check for intent. */
	
	private void checkForIntent() {
		/* Check for intent if Zip Phone is already running. */
		int flags = getIntent().getFlags();
		// Intents relaunched from the recents list are skipped, so an old "call" extra does not
		// dial again.
		if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			Intent intent = getIntent();
			if (intent != null) {
				Log.d("Zip Phone", "found intent..");
				String notification = intent.getStringExtra("notification");
				if (notification != null) {
					Log.i("Zip Phone", "Intent extras: " + intent.getExtras().toString());
					Log.i("Zip Phone", "Intent notification: " + notification);
					// The extra is removed because this method runs on every onResume and
					// onNewIntent. Leaving it would place the same call twice.
					intent.removeExtra("notification");
					if (notification.equals("call")) {
						try {
							// This side places the call, so the log entry becomes OUTGOING_TYPE.
							callReceiver = false;
							callHelper = new CallHelper(this, handler, MainActivity.this);
							User user = new User();
							user.setPhoneNumber(intent.getStringExtra("phonenumber"));
							callHelper.callPhone(user);
							// The number is stored for display before the contact lookup thread
							// reads it.
							callerIDPhone = user.getPhoneNumber();
							callerIDThread();
						}
						catch(Exception e) {
							e.printStackTrace();							
							// Releases what callPhone took and closes the call screen.
							callHelper.endCall("Call failed: " + e.toString(), false, true);
						}
					}
					if (notification.equals("call_cancelled"))
						Log.d("Zip Phone", "Call cancelled before data connection could be established.");
				}
			}
		}

	}

	/**
	 * The work runs off the UI thread. The call-log insert goes back through the handler, so the
	 * chronometer is read on the UI thread.
	 */
	public void endCall() {
		Thread terminateCall = new Thread(new Runnable() {
			public void run() {
				if (callHelper != null) {
					callHelper.endCall("We ended the call", false, true);
					Utils.sendHandlerCommand(handler, "add_call_to_call_log"); // Add to call log
				}
				else terminateActivity();
			}
		});
		terminateCall.start();
	}
	
	public void terminateActivity() {
		callHelper = null;
		
    	Chronometer chrono = (Chronometer) findViewById(R.id.callChrono);
    	// If elapsed time is over 60 seconds and "rated" is missing or "0", the app-rating prompt
    	// shows. If "rated" is "1", the voice-quality dialog shows instead. A call of exactly 60
    	// seconds finishes at once.
    	int elapsedSeconds = (int) ((SystemClock.elapsedRealtime() - chrono.getBase()) / 1000);
    	if (elapsedSeconds > 60) {
    		String rated = Utils.getPreference(getApplicationContext(), "rated");
    		if (rated == null || rated.equals("0")) askUserToRateApp();
    		else askUserToRateVoiceQuality();
    	}
    	else finish();
	}

	
	/* Initializes proximity sensor */
	
	public void initProximitySensor() {
    	mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    	
    	Sensor proximitySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    	
    	if (proximitySensor == null) Log.d("Zip Phone", "No proximity sensor found.");
    	else {
    		proximitySensorMaximumRange = proximitySensor.getMaximumRange();

    		if (Utils.prefDisableProximity) Log.d("Zip Phone", "Proximity sensor disabled in preferences.");
    		else {
    	    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	    	// A non-reference-counted lock needs just one release, however many times it was
    	    	// acquired.
    	    	proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityLock");
    	    	proximityWakeLock.setReferenceCounted(false);
    	    	mySensorManager.registerListener(proximitySensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    		}
    	}
	}
	
	
	SensorEventListener proximitySensorEventListener = new SensorEventListener() {
		@SuppressLint("Wakelock")
		public void onSensorChanged(SensorEvent event) {

			// Readings are ignored unless the call screen has focus and a call exists.
			if (! hasWindowFocus() || callHelper == null) return;
			
			// For example, with a maximum of 5.0, a reading of 0.0 acquires the lock and turns the
			// screen off. A reading of 5.0 releases it.
			if (event.values[0] != proximitySensorMaximumRange) {
				Log.d("Zip Phone", "Proximity near");
				if (! proximityWakeLock.isHeld()) {
					Log.d("Zip Phone", "Acquiring proximity WL");
					proximityWakeLock.acquire();
				}
			}
			
			else if (proximityWakeLock.isHeld()) {
				Log.d("Zip Phone", "Proximity far");
				Log.d("Zip Phone", "Releasing proximity WL");
				proximityWakeLock.release();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
	
	
	private void turnScreenOn() {
		// The call screen shows over the lock screen and switches the display on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
	
	/* Mute */
	
	public void toggleMute() {
		if (callHelper == null || callHelper.streamer == null) return;
    	
		ImageButton buttonMute = (ImageButton) findViewById(R.id.button_mute);
		
		// The streamer's flag and the button icon are flipped together, so the icon always shows
		// the new state.
		if (! callHelper.streamer.mute) {
			callHelper.streamer.mute = true;
			buttonMute.setImageResource(R.drawable.zipphone_callscreen_button_mute_on);
		}
		else {
			callHelper.streamer.mute = false;
			buttonMute.setImageResource(R.drawable.zipphone_callscreen_button_mute_off);
		}		
	}
	
	
	/* Speakerphone */
	
	public void toggleSpeaker() {
		if (callHelper == null || callHelper.streamer == null) return;

		ImageButton buttonSpeaker = (ImageButton) findViewById(R.id.button_speaker);
		
		if (! callHelper.streamer.speakerOn) {
			callHelper.streamer.setSpeakerphone(true);
			buttonSpeaker.setImageResource(R.drawable.zipphone_callscreen_button_speaker_on);
		}
		else {
			callHelper.streamer.setSpeakerphone(false);
			buttonSpeaker.setImageResource(R.drawable.zipphone_callscreen_button_speaker_off);
		}		
	}
	
	
	public void toggleEncryption() {
		if (callHelper == null || callHelper.streamer == null) return;
		
		// This inverts the streamer's current encryption state off the UI thread. The icon is not
		// changed here.
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				callHelper.streamer.toggleEncryption(! callHelper.streamer.getEncryptionState());
				return null;
				
			}
		};
		asyncTask.execute(null, null, null);
	}
	
	public void externalCall() {
		Thread myThread = new Thread(new Runnable() {
			public void run() {
				if (callHelper != null) {
					// The call is ended before the cellular dial. remoteUser is read through the
					// class, so it can still be read after callHelper is cleared.
					mixPanel.track("switch_to_cellular", true);
					callHelper.endCall("Redialing from cellular network", false, true);
					callHelper = null;					
				}
				Utils.dialCellular(getApplicationContext(), CallHelper.remoteUser.getPhoneNumber());
			}
		});
		myThread.start();
	}
	
	
	private void callerIDThread() {
		Thread myThread = new Thread(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				callerIDPhoto = null;
	    
				// First we need to lookup the contact ID
				Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(callerIDPhone));
				ContentResolver contentResolver = getContentResolver();
				Cursor contactLookup = contentResolver.query(uri, new String[] {ContactsContract.PhoneLookup._ID,ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);    
				String contactId = null;
				if (contactLookup != null && contactLookup.getCount() > 0) {
					contactLookup.moveToNext();
					// Contacts._ID and PhoneLookup._ID name the same column, so the id projected
					// above is found. Only the first matching row is used.
					contactId = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts._ID));
				}
 
				if (contactId != null)
				{
					// Now we can get the caller ID name and picture.   
					callerIDName = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
					InputStream is;
					
					// Below API level 14 only the two-argument form exists. From then on, true
					// asks for the high-resolution photo when there is one.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) is = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
					else is = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri, true);
						 
					if (is != null) {
						callerIDPhoto = Drawable.createFromStream(is, null);
						// A failure to close the stream is ignored, since the photo is already
						// decoded.
						try { is.close(); } catch (IOException e) { }
					}
				}
				// With no match, callerIDName keeps its value and the photo stays null, so the
				// placeholder image shows.
				if (contactLookup != null) contactLookup.close();
				
				// The views may only be touched on the UI thread.
				runOnUiThread(new Runnable() { public void run() {
					setCallerIDDisplay();
				}});

			}
		});
		
		myThread.start();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus refreshes the caller details, which a background lookup may have changed
		// meanwhile.
		if (hasFocus) setCallerIDDisplay();
	}
	
	private void setCallerIDDisplay() { 
		if (callerIDName != null) {
			TextView tv = (TextView) findViewById(R.id.activity_main_caller_name);
			tv.setText(callerIDName);
		}
		
		if (callerIDPhone != null) {
			TextView tv = (TextView) findViewById(R.id.activity_main_caller_phone);
			tv.setText("+" + callerIDPhone);
		}
		
		// The key hash shows only once encryption is at STAGE_READY, and is blank otherwise.
		// English-locale uppercasing keeps the letters the same on every device locale.
		if (callHelper != null && callHelper.streamer != null && Streamer.encryptionStage == Encryptor.EncryptionStage.STAGE_READY) {
			TextView tv = (TextView) findViewById(R.id.activity_main_encryption_hash);
			tv.setText("Key: " + Utils.getHash(Arrays.toString(callHelper.streamer.encryptor.getPublicKey())).toUpperCase(Locale.ENGLISH));
		}
		else {
			TextView tv = (TextView) findViewById(R.id.activity_main_encryption_hash);
			tv.setText("");
		}

		// The photo is set on the UI thread, which this method's callers already use.
		runOnUiThread(new Runnable() { public void run() {	
			ImageView imageView = (ImageView) findViewById(R.id.contactPhotoImageView);
			if (callerIDPhoto != null) {
				imageView.setImageDrawable(callerIDPhoto);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else imageView.setImageResource(R.drawable.zipphone_callscreen_picture);
		}});
		
 	}
	
	
	/* Buttons */
	
    @Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;
		
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// Volume keys are always consumed, so the system volume never changes on this screen.
			// During a call they step the streamer gain by -1000 or +1000.
			retval = true;
			if (callHelper == null || callHelper.streamer == null) return retval;

			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) callHelper.streamer.setGain(-1000);
			else callHelper.streamer.setGain(1000);
		}
		else  retval = super.onKeyDown(keyCode, event); // Not a volume key, so do normal processing;
		return retval;
    }
    
    private void askUserToRateVoiceQuality() {
    	// Nothing is shown if the activity is already closing.
    	if (! this.isFinishing()) {
			runOnUiThread(new Runnable() { public void run() {  
				rankDialog = new Dialog(MainActivity.this, R.style.FullHeightDialog);
				rankDialog.setContentView(R.layout.dialog_rate_quality);
				rankDialog.setCancelable(true);
				
				rankDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				rankDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog with back or an outside tap closes the screen
						// without recording a rating.
						finish();
					}
				});

				Button updateButton = (Button) rankDialog.findViewById(R.id.rank_dialog_button);

				updateButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						RatingBar ratingBar = (RatingBar) rankDialog.findViewById(R.id.dialog_ratingbar);
						float ratingValue = ratingBar.getRating();

						// A rating of zero stars is refused and the dialog stays open.
						if (ratingValue == 0)
							Toast.makeText(getApplicationContext(), "Please select star rating.", Toast.LENGTH_LONG).show();

						else {
							mixPanel.track("call_quality", ratingValue);
							rankDialog.dismiss();
							finish();
						}
					}
				});

				rankDialog.show();
			}});
		}
    }

    private void askUserToRateApp() {
    	if (! this.isFinishing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(MainActivity.this);

					myAlertDialog.setTitle("Do you like Zip Phone?");
					myAlertDialog.setMessage("If you like Zip Phone, please consider giving it a 5-star rating on the Play Store. Would you like to do so now?");

					myAlertDialog.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
							Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

							// The store page opens only if some app handles the market URI.
							// "rated" becomes "1" either way, so later long calls show the quality
							// dialog.
							if (getPackageManager().queryIntentActivities(rateAppIntent, 0).size() > 0) startActivity(rateAppIntent);
							Utils.setPreference(getApplicationContext(), "rated", "1");
							finish();
					    }
					});

					myAlertDialog.setNegativeButton("Never", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
							Utils.setPreference(getApplicationContext(), "rated", "1");
							finish();
					    }
					});

					myAlertDialog.setNeutralButton("Maybe Later", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
							// "Maybe Later" leaves "rated" unchanged, so the prompt returns after
							// the next call over a minute.
							finish();
					    }
					});
					myAlertDialog.show();
				}
			});
		}
    }
    
    private void setButtonListeners() {
        // Each button just forwards to the matching method, which checks callHelper itself.
        final ImageButton buttonX = (ImageButton) findViewById(R.id.button_x);
        buttonX.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { externalCall(); }});

        final ImageButton buttonMute = (ImageButton) findViewById(R.id.button_mute);
        buttonMute.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleMute(); }});
        
        final ImageButton buttonSpeaker = (ImageButton) findViewById(R.id.button_speaker);
        buttonSpeaker.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleSpeaker(); }});
        
        final ImageButton buttonLock = (ImageButton) findViewById(R.id.button_encrypt);
        buttonLock.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleEncryption(); }});

        final ImageButton buttonEndCall = (ImageButton) findViewById(R.id.button_end_call);
        buttonEndCall.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { endCall(); }});
    }
    
}
