/*
 * Incoming-call screen for the number in the "phone_number" extra. On first creation a background
 * task starts the ringtone and vibration, looks up the contact's name and photo, then starts a
 * thread that reports a missed call after CALL_ANSWER_TIMEOUT. The task's UI-thread follow-up
 * shows the caller, copies the details into MainActivity's static fields, reports
 * RESPONSE_RINGER_RINGING and starts the dot animation. Answering or declining, by fling or by
 * dragging the Z onto an arrow, sends a response through the static callHelper on a background
 * task and finishes. The stopped flag and the activity's lock keep onStop from racing that task,
 * and a "kill" extra or the killringer broadcast closes the screen.
 */
package com.pelvara.awaaz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class RingerActivity extends Activity {

	/**
	 * True from onResume until pause, stop or finish; the no-answer thread reports a missed call
	 * only while it is true, so an answered or declined call is not also reported as missed.
	 */
	static boolean active = false;
	/**
	 * Static, so the value checkVibrator sets in onCreate is what the background task reads; it is
	 * false only when the ringer mode is silent.
	 */
	private static boolean vibratorEnabled = true;
	private BroadcastReceiver receiver;
	public static CallHelper callHelper = null;
	private Vibrator vibrator;
	private Ringtone ringtone;
	/**
	 * Set only as a side effect of getContactDisplayNameByNumber when a contact matches; the photo
	 * lookup runs only when it is non-null.
	 */
	private String contactID = null;
	private String callerPhone;
	private String callerName;
	/**
	 * Becomes R.id.ringer_middle_z once the Z view is touched, and onFling acts only after that.
	 */
	private int selectedButton = 0;
	private GestureDetector gestureDetector;
	private final int numberOfDots = 3;
	private int redDotsIds[] = new int[numberOfDots];
	private int greenDotsIds[] = new int[numberOfDots];
	/**
	 * Seven alpha levels cycled by changeTransparency; each dot reads the level offset by its own
	 * index, so the bright part moves along the row.
	 */
	private final float transparencyArray[] = {0.45f, 0.75f, 1f, 1f, 1f, 1f, 1f};
	private int currentTransparencyIndex = 0;
	private Timer timer;
	// Set once the screen stops, so a background task that gets here later starts no ringing.
	private volatile boolean stopped = false;
	

	
	/**
	 * Executed only when there is no saved state; an AsyncTask instance can run only once, so this
	 * task belongs to one activity instance.
	 */
	AsyncTask<Void, Void, Void> loadContactInfo = new AsyncTask<Void, Void, Void>() {
	InputStream photoStream = null;
	Drawable photo = null;
	@SuppressLint("NewApi")
	@Override
	    protected Void doInBackground(Void... params) {
	    Uri ringtoneUri = RingtoneManager
	    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	    
	    // Uses the same lock as stopVibratorAndRinger, so ringing either starts completely before
	    // onStop silences it, or is skipped because stopped is already set.
	    synchronized (RingerActivity.this) {
	    if (!stopped) {
	    if (ringtone == null) {
	    	ringtone = RingtoneManager
	    .getRingtone(RingerActivity.this, ringtoneUri);
	    }
	    ringtone.setStreamType(AudioManager.STREAM_RING);
	    ringtone.play();
	    
	    if (vibrator==null)
	    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    
	    if ((vibrator!=null) && (vibratorEnabled)) {
	    // Durations in milliseconds, alternating off and on and starting with no delay; repeat
	    // index 0 loops the whole pattern until vibrator.cancel.
	    long [] pattern = {0,100,1000,300,200,100,500,200,100 };
	    vibrator.vibrate(pattern, 0);
	    }
	    }
	    }
	    
	    // Show either the name or number of the caller based on matching contact database
	    
	    
	    Intent i = getIntent();
	    callerPhone = i.getExtras().getString("phone_number");
		
		callerName = getContactDisplayNameByNumber(callerPhone);
	    
	    if (contactID != null) {
	    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactID)); 

	    // The three-argument overload, whose true asks for the high-resolution photo, exists only
	    // from Ice Cream Sandwich on.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        photoStream = ContactsContract.Contacts.openContactPhotoInputStream(RingerActivity.this.getContentResolver(), uri);
	    else
	        photoStream = ContactsContract.Contacts.openContactPhotoInputStream(RingerActivity.this.getContentResolver(), uri, true);
	    
	    if (photoStream != null) {
	          photo = Drawable.createFromStream(photoStream, null);
	          try { photoStream.close(); } catch (IOException e) { }
	    }

	    }
	    synchronized (RingerActivity.this) {
	    // Once stopped, the no-answer thread is never started, so no missed-call result is sent
	    // for a screen that has already gone.
	    if (!stopped)
	    	waitForResponse.start();
	    }
	    return null;
	}
	@Override
	    protected void onPostExecute(Void result) {
	    super.onPostExecute(result);
	    // Runs on the UI thread, so views can be changed here; with no contact match the name view
	    // is left alone and only the number set in onCreate shows.
	    if (callerName != null) {
	    	TextView callerIDTextview = (TextView) findViewById(R.id.textViewringercalleridName);
	    	callerIDTextview.setText(callerName);
	    	// The caller's details reach MainActivity through static fields, with "Unknown" when
	    	// no contact matched.
	    	MainActivity.callerIDName = callerName;
	    } else {
	    	MainActivity.callerIDName = "Unknown";
	    }
	    MainActivity.callerIDPhone = callerPhone;
	    MainActivity.callerIDPhoto = photo;
	    ImageView iv = (ImageView) findViewById(R.id.contactPhotoImageView);
	    if (photo!=null)
	    iv.setImageDrawable(photo);
	    else
	    iv.setImageResource(R.drawable.awaaz500);
	    // Inform calling device that a device is ringing.
	    sendResult(Utils.CallResponse.RESPONSE_RINGER_RINGING);
	    
	    // Animate the dots.
	    timer = new Timer();
	    // First run at once, then every 200 ms; the timer thread only calls changeTransparency,
	    // which posts the view changes to the UI thread.
	    timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				changeTransparency();
			}
		}, 0, 200);
	    
	}
	};
	/**
	 * Sleeps CALL_ANSWER_TIMEOUT ms, then reports no answer and finishes if the screen is still
	 * active; onStop interrupts the sleep, which ends the thread without a result.
	 */
	Thread waitForResponse = new Thread( new Runnable() {

		@Override
		public void run() {
			try {
				Thread.sleep(Utils.CALL_ANSWER_TIMEOUT);
				if (active) {
					sendResult(Utils.CallResponse.RESPONSE_NO_ANSWER);
					terminateActivity();
				}
			} catch (InterruptedException ie) {
				// Interrupted when the activity is stopped.
			}

		}
	});

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Hide the actionbar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// requestFeature must come before setContentView, which is why this runs first.
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		      getActionBar().hide();
		}
		
		setContentView(R.layout.activity_ringer);
		// Lock the ringer screen to portrait mode.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		turnScreenOn();
		setGestureControl();
		setInitialTransparency();
		Intent i = getIntent();
		if (i != null) {
			if (i.getExtras() != null) {
				String callerPhone = i.getExtras().getString("phone_number");
				TextView textView = (TextView)findViewById(R.id.textViewringercalleridNumber);
				// The stored number has no plus sign; e.g. 15550001 is shown as +15550001.
				textView.setText("+" + callerPhone);
				// Only on first creation, so a recreated activity does not ring or report
				// RESPONSE_RINGER_RINGING again.
				if (savedInstanceState == null) {
				checkVibrator();
				loadContactInfo.execute(null, null, null) ; }
			}
		}
		// On Honeycomb and later this replaces the touch listener that setGestureControl put on
		// the Z view, so the fling gesture applies only on older versions.
		setImageDrag();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume and unregistered on each pause, so every registration has one
		// matching removal; each call creates a new receiver object.
		registerBroadcastReceiver();
		createNotification();
		active = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		active = false;
		stopped = true;
		// Synchronized, so it waits for a background task that is starting the ringing or the
		// no-answer thread; the interrupt below then reaches that thread.
		stopVibratorAndRinger();
		waitForResponse.interrupt();
	}

	@Override
	protected void onDestroy() {
		// A contact lookup still running then skips onPostExecute, which starts the timer.
		loadContactInfo.cancel(false);
		if (timer!=null)
			timer.cancel();
		super.onDestroy();
		stopVibratorAndRinger();
		active = false;
		try {
		// onPause has normally unregistered the receiver already; the exception for that case is
		// caught below.
		unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.d("RingerActivity", "Receiver not registered.");
		}
		dismissNotification();
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
		unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() {
		// Back leaves the call ringing: the task moves behind others instead of the activity
		// finishing.
		moveTaskToBack(true);
	}
	
	public void answerCall(View view) {
		sendResult(Utils.CallResponse.RESPONSE_ACCEPT);
		terminateActivity();
	}

	public void rejectCall(View view) {
		sendResult(Utils.CallResponse.RESPONSE_DECLINE);
		terminateActivity();
	}
	
	private void turnScreenOn() {
		// Allow the activity to show on the lockscreen and keep the screen on.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/**
	 * Each response is handled on a background task: RESPONSE_RINGER_RINGING starts streaming with
	 * false, RESPONSE_ACCEPT opens MainActivity in a new task and then streams with true,
	 * RESPONSE_DECLINE declines, and RESPONSE_NO_ANSWER records a missed call both in the call log
	 * and as a notification.
	 */
	private void sendResult(final Utils.CallResponse response) {
		if (callHelper != null) {
			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void> () {
				@Override
				protected Void doInBackground(Void... params) {
					if (response == Utils.CallResponse.RESPONSE_RINGER_RINGING)	{
						callHelper.startStreaming(false);
					}
					if (response == Utils.CallResponse.RESPONSE_ACCEPT) {
						Intent intent = new Intent();
						intent.setClassName(getApplicationContext(), "com.pelvara.awaaz.MainActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MainActivity.callHelper = callHelper;
						startActivity(intent);
						callHelper.startStreaming(true);
					}
					if (response == Utils.CallResponse.RESPONSE_DECLINE) { 
						callHelper.declineCall();
					}
					if (response == Utils.CallResponse.RESPONSE_NO_ANSWER) { 
						callHelper.missedCall();
						// Logged with a plus prefix like the on-screen number, at the current
						// time, with duration 0.
						Utils.insertPlaceholderCall(getContentResolver(), "+" + callerPhone, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis(), 0);
						Utils.missedCallNotification(getApplicationContext(), callerName, callerPhone);
					}
					return null;
				}
			
			};
			asyncTask.execute(null,null, null);
		}
	}
	
	private void terminateActivity() {
		// Cleared before finish so a no-answer thread that is still sleeping sends no second
		// result.
		active = false;
		finish();
	}

	/**
	 * Synchronized on the activity, matching the background task's blocks; the vibrator is dropped
	 * after cancel, while the ringtone is kept and only stopped if it is playing.
	 */
	private synchronized void stopVibratorAndRinger() {
		if (vibrator != null) {
			vibrator.cancel();
		    vibrator = null;
		}
		if (ringtone != null && ringtone.isPlaying())
				ringtone.stop();
	}
	
	/**
	 * Returns the display name of the first contact whose number matches, and as a side effect
	 * stores its _ID in contactID; with no match or a null cursor it returns null and leaves
	 * contactID unchanged.
	 */
	private String getContactDisplayNameByNumber(String number) {
	    Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	    String name = null;

	    ContentResolver contentResolver = getContentResolver();
	    Cursor contactLookup = contentResolver.query(uri, new String[] {BaseColumns._ID,
	            PhoneLookup.DISPLAY_NAME }, null, null, null);

	    try {
	        if (contactLookup != null && contactLookup.getCount() > 0) {
	            // A fresh cursor sits before the first row, so one moveToNext reaches that row,
	            // and the count check guarantees it exists.
	            contactLookup.moveToNext();
	            name = contactLookup.getString(contactLookup.getColumnIndex(PhoneLookup.DISPLAY_NAME));
	            contactID = contactLookup.getString(contactLookup.getColumnIndex(BaseColumns._ID));
	        }
	    } finally {
	        if (contactLookup != null) {
	            contactLookup.close();
	        }
	    }
	    return name;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only a "kill" extra that is true closes the screen; the notification's relaunch intent
		// carries no extras, so tapping the notification just brings the screen back.
		if (intent != null)
			if (intent.getExtras() != null)
				if (intent.getExtras().containsKey("kill")) {
					boolean killMe = intent.getExtras().getBoolean("kill");
					if (killMe) {
						Log.d("RingerActivity", "Killing ringer.");
						terminateActivity();
					}
				}
		
	}
	
	private void checkVibrator() {
		AudioManager audioManager =  (AudioManager) getSystemService (Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if ( ringerMode == AudioManager.RINGER_MODE_SILENT)
			vibratorEnabled = false;
		else 
			vibratorEnabled = true;
	}
	
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelvara.awaaz.killringer");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				terminateActivity();
			}
		};
		registerReceiver(receiver, intentFilter);
	}
	
	private void createNotification() {
		Intent myIntent = new Intent(this, RingerActivity.class);
		// With these flags a tap on the notification reuses the running ringer and delivers the
		// intent to onNewIntent, instead of stacking a new one.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);

		Notification myNotification = new NotificationCompat.Builder(this)
		        .setContentTitle("Incoming call on Zip Phone")
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentIntent(pendingIntent)
		        .setAutoCancel(true)
		        .build();
		NotificationManager notificationManager = (NotificationManager) getSystemService(
		        Context.NOTIFICATION_SERVICE);

		// The ID is the enum's ordinal, the same one dismissNotification cancels; notifying again
		// on each resume replaces the notification rather than adding another.
		notificationManager.notify(null, Utils.AwaazNotifications.RINGER_NOTIFICATION.ordinal(), myNotification);

	}
	
	private void dismissNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(
		        Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Utils.AwaazNotifications.RINGER_NOTIFICATION.ordinal());
		
	}
	// Stop the vibrator and ringer if volume buttons are hit. 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys only silence ringing and vibration and leave the call screen up, and
		// returning true marks them handled; all other keys go to the default handling.
		boolean returnVal = true;
	    switch (keyCode)
	    {
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        	stopVibratorAndRinger();
	            break;
	    default: 
	    	returnVal = super.onKeyDown(keyCode, event);
	    }
	    return returnVal;

	}

	private void setGestureControl() {
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Any positive horizontal velocity (rightward) answers; leftward or zero velocity
				// declines.
				if (selectedButton == R.id.ringer_middle_z) {
					if (velocityX > 0 )
						answerCall(null);
					else 
						rejectCall(null);
				}
			return true;}
		});
		
		findViewById(R.id.ringer_middle_z).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("Zip Phone", "Touched Z");
				selectedButton = R.id.ringer_middle_z;
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void setInitialTransparency() {
		// setAlpha(float) on views needs Honeycomb, so older devices keep the layout's alphas and
		// get no animation.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Slot 0 holds dot 2, so slots run opposite to the id numbers; the loop below gives
			// slots 0, 1 and 2 the alphas 0.45, 0.75 and 1.
			redDotsIds[0] = R.id.ringer_red_dot_2;
			redDotsIds[1] = R.id.ringer_red_dot_1;
			redDotsIds[2] = R.id.ringer_red_dot_0;
			greenDotsIds[0] = R.id.ringer_green_dot_2;
			greenDotsIds[1] = R.id.ringer_green_dot_1;
			greenDotsIds[2] = R.id.ringer_green_dot_0;
			
			for (int i = 0; i < numberOfDots; i++) {
				ImageView imageRed = (ImageView) findViewById(redDotsIds[i]);
				ImageView imageGreen = (ImageView) findViewById(greenDotsIds[i]);
				imageRed.setAlpha(transparencyArray[i]);
				imageGreen.setAlpha(transparencyArray[i]);
			}
		} 
	}

	@SuppressLint("NewApi")
	private void changeTransparency() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The index only grows, and the modulo keeps it within the seven levels; e.g. at
				// index 5 the slots get levels 5, 6 and 0, that is 1, 1 and 0.45.
				currentTransparencyIndex++;
				for (int i = 0; i < numberOfDots; i++) {
					ImageView imageRed = (ImageView) findViewById(redDotsIds[i]);
					ImageView imageGreen = (ImageView) findViewById(greenDotsIds[i]);
					int newTransparency = (currentTransparencyIndex  + i) % transparencyArray.length;
					imageRed.setAlpha(transparencyArray[newTransparency]);
					imageGreen.setAlpha(transparencyArray[newTransparency]);
				}
			}
		});
	} 
	}
	
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	private void setImageDrag() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			findViewById(R.id.ringer_middle_z).setOnTouchListener(new MyTouchListener());
			ImageView iv = (ImageView)findViewById(R.id.ringer_red_arrow);
			// MyDragListener compares this tag to decide between declining and answering.
			iv.setTag("red");
			iv.setOnDragListener(new MyDragListener());
			iv = (ImageView)findViewById(R.id.ringer_green_arrow);
			iv.setTag("green");
			iv.setOnDragListener(new MyDragListener());
		}
	}
	
	@SuppressLint("NewApi")
	class MyDragListener implements View.OnDragListener {
	    @Override
	    public boolean onDrag(View v, DragEvent event) {
	        switch (event.getAction()) {
	        case DragEvent.ACTION_DRAG_STARTED:
	            // no action necessary
	            break;
	        case DragEvent.ACTION_DRAG_ENTERED:
	        				// The action fires as soon as the dragged Z enters an arrow, without a
	        				// drop: red declines and green answers.
	        				if (v.getTag().equals("red")) {
						rejectCall(null);}
						else  {
							if (v.getTag().equals("green")) 
								answerCall(null);}							
	            break;
	        case DragEvent.ACTION_DRAG_EXITED:        
	            // no action necessary
	            break;
	        case DragEvent.ACTION_DROP:
	            // no action necessary
	            break;
	        case DragEvent.ACTION_DRAG_ENDED:
	            // Show the dragged view again if the drop was not handled.
	            if (!event.getResult()) {
	                final View droppedView = (View) event.getLocalState();
	                droppedView.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        droppedView.setVisibility(View.VISIBLE);
	                    }
	                });
	            }
	            break;
	        default:
	            break;
	        }
	        // Returning true, also for ACTION_DRAG_STARTED, keeps this view receiving the rest of
	        // the drag's events.
	        return true;
	    }
	}

	private final class MyTouchListener implements View.OnTouchListener {
		@SuppressLint("NewApi")
		public boolean onTouch(View view, MotionEvent motionEvent) {
		    // A drag starts on the first touch down; other touch actions are not consumed.
		    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
		    	
		      ClipData.Item item = new ClipData.Item(""); 
		      ClipData data = new ClipData("", new String[] { 
		          ClipDescription.MIMETYPE_TEXT_PLAIN }, item); 
		      View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
		      view.startDrag(data, shadowBuilder, view, 0);
		      // The Z is hidden so only its shadow moves; ACTION_DRAG_ENDED shows it again when
		      // the drag was not handled.
		      view.setVisibility(View.INVISIBLE);
		      return true;
		    } else {
		      return false;
		    }
		  }
	
	}
}
