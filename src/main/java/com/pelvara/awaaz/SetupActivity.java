/*
 * Runs the first-launch setup flow: a swipeable pager of setup screens that collects and confirms
 * the user's phone number, then moves on to StatusActivity. Confirmation comes either from an
 * incoming SMS that contains a random token generated here, or through the public static
 * phoneConfirmed. Both paths record the number, enable server updates and start contacts sync.
 * State is shared with MyFragment through static fields such as the context, token, popups and
 * timers. The static c, mixpanel and pager set in onCreate must be in place before phoneConfirmed
 * or a page change runs.
 */
package com.pelvara.awaaz;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.pelvara.awaaz.MyFragment.fragmentDescription;
import com.pelvara.awaaz.analytics.MixPanel;
import com.crashlytics.android.Crashlytics;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.PendingCall;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import services.ContactsUpdateService;

public class SetupActivity extends FragmentActivity
{

	MyPageAdapter pageAdapter;
	public static ViewPager pager;
	private static Context c;
	private final static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 9000;
	public static UiLifecycleHelper uiHelper;
	public static MixPanel mixpanel;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		Crashlytics.start(this);
		
		Intent intent = getIntent();
		// -1 means no screen was requested. Any other value is a fragmentDescription ordinal,
		// which is the same as a pager position.
		int screenIdToLaunch = intent.getIntExtra("launchscreen", -1);

		String intentAction = intent.getStringExtra("action");
		if (intentAction != null)
		{
			// An invite request opens the SMS sharing screen and overrides any launchscreen extra.
			if (intentAction.equals("inviteuser"))
			{
				screenIdToLaunch = fragmentDescription.SETUP_SHARE_SMS
					.ordinal();
			}
		}
		
		// Check if the phone is already confirmed
		String phoneConfirmed = Utils.getPreference(this, "phoneconfirmed");
		// If the phone is already confirmed and no screen was asked for, setup is left at once. A
		// requested screen keeps the user in setup even after confirmation.
		if (phoneConfirmed != null && phoneConfirmed.equals("1")
			&& screenIdToLaunch < 0)
		{
			launchContactsActivity();

		} else
		{

			setContentView(R.layout.activity_setup);

			c = this;
			MyFragment.context = this;

			// The confirmation SMS must contain this token. A new token is made each time setup is
			// created, so an SMS carrying an earlier token no longer matches.
			MyFragment.randomSMSString = "ZP SMS + "
				+ UUID.randomUUID().toString();

			uiHelper = new UiLifecycleHelper(this, null);
			uiHelper.onCreate(savedInstanceState);

			mixpanel = new MixPanel(getApplicationContext());
			

			List<Fragment> fragments = getFragments();
			pageAdapter = new MyPageAdapter(getSupportFragmentManager(),
				fragments);
			pager = (ViewPager) findViewById(R.id.viewpager);
			pager.setAdapter(pageAdapter);
			setActionBar();

			// Hide action bar
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{

				android.app.ActionBar actionBar = getActionBar();
				actionBar.hide();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					actionBar.setIcon(R.drawable.zipphone_actionbar_logo);
				}
			}

			// Register SMS received broadcast receiver to receive phone
			// confirmation SMS
			IntentFilter filter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
			// SMS_RECEIVED is an ordered broadcast. The high priority lets this receiver see the
			// message early and abort it before lower-priority receivers get it.
			filter.setPriority(999);
			registerReceiver(smsReceiver, filter);

			// The pager starts at position 0 (the intro), so only later screens need a jump.
			if (screenIdToLaunch > 0)
			{
				MyFragment.displayConfirmationSuccessful = false;
				pager.setCurrentItem(screenIdToLaunch, true);
			}

		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Unregister SMS received broadcast receiver
		try
		{
			// The receiver is registered only on the setup path. If onCreate went straight to
			// StatusActivity it was never registered, so unregisterReceiver throws
			// IllegalArgumentException, which is ignored here.
			unregisterReceiver(smsReceiver);
		}

		catch (IllegalArgumentException e)
		{
			// Ignore
		}

		if (uiHelper != null)
		{
			uiHelper.onDestroy();
		}
		
		// Sends queued analytics events before the activity goes away.
		if(mixpanel != null)
			mixpanel.flush();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		uiHelper.onResume();
		checkPlayServices();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		uiHelper.onPause();

		// Dismiss any popup
		if (MyFragment.popupWindow != null && MyFragment.popupWindow.isShowing())
		{
			MyFragment.popupWindow.dismiss();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Dismiss any popup
		if (MyFragment.popupWindow != null && MyFragment.popupWindow.isShowing())
		{
			MyFragment.popupWindow.dismiss();
		} else
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		switch (requestCode)
		{
		// This is the result of the Play Services recovery dialog opened by showErrorDialog.
		// Cancelling that dialog ends setup.
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			if (resultCode == RESULT_CANCELED)
			{
				Toast.makeText(this,
					"Google Play Services must be installed.",
					Toast.LENGTH_SHORT).show();
				finish();
			}
			return;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			// Other results go to the Facebook helper, which handles the share dialog. Success and
			// error both continue to StatusActivity; they differ only in the result that is
			// tracked.
			uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback()
				{
					@Override
					public void onError(PendingCall pendingCall,
						Exception error, Bundle data)
					{

						// Ignore. Go to next activity.
						mixpanel.track("facebook_share_result", false);
						Log.e("Zip Phone",
							String.format("Error: %s", error.toString()));
						mixpanel.track("contacts_activity_first_launch", true);
						launchContactsActivity();
					}

					@Override
					public void onComplete(PendingCall pendingCall, Bundle data)
					{
						mixpanel.track("facebook_share_result", true);
						mixpanel.track("contacts_activity_first_launch", true);
						launchContactsActivity();
					}
				});
		}

	}

	// Returns fragments to be displayed in viewpager
	private List<Fragment> getFragments()
	{
		// Stores the number found on the device, if any, as the phonenumber preference.
		Utils.getPhoneNumber(this);

		// List order sets each screen's pager position. setCurrentItem and onPageSelected compare
		// positions with fragmentDescription ordinals, so this order must follow the enum.
		List<Fragment> fList = new ArrayList<Fragment>();

		fList.add(MyFragment.newInstance(fragmentDescription.SETUP_INTRO));
		fList.add(MyFragment.newInstance(fragmentDescription.SETUP_ASK_PHONE_NUMBER));
		fList.add(MyFragment.newInstance(fragmentDescription.SETUP_ENTER_CODE_MANUALLY));
		fList.add(MyFragment.newInstance(fragmentDescription.SETUP_CONFIRM_PHONE_NUMBER));
		fList.add(MyFragment.newInstance(fragmentDescription.SETUP_SHARE_SMS));
		fList.add(MyFragment.newInstance(fragmentDescription.SETUP_SHARE_FACEBOOK));

		return fList;
	}

	/**
	 * Scans each PDU of an incoming SMS for the random token. On a match it swallows the
	 * broadcast, marks the phone confirmed and leaves setup.
	 */
	private final BroadcastReceiver smsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(
				"android.provider.Telephony.SMS_RECEIVED"))
			{
				Bundle bundle = intent.getExtras();
				SmsMessage[] msgs = null;
				if (bundle != null)
				{
					// A multipart message arrives as several PDUs, and each is decoded and checked
					// on its own, so the token must lie within a single part to be found.
					Object[] pdus = (Object[]) bundle.get("pdus");
					msgs = new SmsMessage[pdus.length];

					for (int i = 0; i < msgs.length; i++)
					{
						msgs[i] = SmsMessage
							.createFromPdu((byte[]) pdus[i]);
						if (msgs[i].getMessageBody().toString()
							.contains(MyFragment.randomSMSString))
						{
							if (MyFragment.randomSMSString != null
								&& !MyFragment.randomSMSString.isEmpty())
							{
								Log.d("Zip Phone",
									"SMS phone confirmation success.");
								Toast.makeText(context, "Phone confirmed.",
									Toast.LENGTH_SHORT).show();
								abortBroadcast();
								phoneConfirmed();
								launchContactsActivity();
							}
						}
					}
				}
			}
		}
	};

	// Save phone number, enable server updates, sync contacts
	public static void phoneConfirmed()
	{
		// Relies on the static c and mixpanel set in onCreate's setup path. The number and country
		// saved here are the ones MyFragment collected before confirmation.
		Utils.setPreference(c, "phoneconfirmed", "1");
		Utils.setPreference(c, "countrycode", MyFragment.newCountry);
		Utils.setPreference(c, "phonenumber", MyFragment.unconfirmedPhoneNumber);
		Utils.toggleServerUpdates(c, true);
		
		mixpanel.track("phone_number_confirmed", true);
		mixpanel.setAlias(MyFragment.unconfirmedPhoneNumber);

		MyFragment.displayConfirmationSuccessful = true;

		if (MyFragment.alertDialog != null)
			MyFragment.alertDialog.dismiss();

		// Unregister GCM and ping server
		GCMRegistrar.unregister(c);
		Utils.pingServer(c);

		// Enable server updates
		Utils.toggleServerUpdates(c, true);

		// Request the welcome mail
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					// Runs off the main thread because it reads a URL. A null owner name or email
					// makes URLEncoder.encode throw NullPointerException; that is caught, and no
					// mail is requested.
					Utils.readURL("http://www.service.example/mail/welcome.php?name="
						+ URLEncoder.encode(Utils.getOwnerName(c), "UTF-8")
						+ "&email="
						+ URLEncoder.encode(Utils.getOwnerEmail(c), "UTF-8"),
						20);
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				} catch (NullPointerException e)
				{
					e.printStackTrace();
				}

			}
		}).start();

		Log.d("Zip Phone", "Launching sync service");
		// Starts the contacts sync once the number has been recorded.
		Intent i = new Intent(c, ContactsUpdateService.class);
		c.startService(i);
	}

	// Launches contacts activity
	private void launchContactsActivity()
	{
		Intent intent = new Intent(SetupActivity.this, StatusActivity.class);
		startActivity(intent);
		// finish takes setup off the back stack, so pressing Back from StatusActivity does not
		// return here.
		finish();

	}

	/**
	 * Returns false when Play Services is unavailable. A recoverable problem shows the system
	 * dialog, whose result comes back to onActivityResult; any other problem closes the activity.
	 */
	private boolean checkPlayServices()
	{
		int status = GooglePlayServicesUtil
			.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(status))
			{
				showErrorDialog(status);
			} else
			{
				Toast.makeText(this,
					"This device is not supported. Please install Google Play Services.",
					Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}

	void showErrorDialog(int code)
	{
		GooglePlayServicesUtil.getErrorDialog(code, this,
			REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}
	
	private void setActionBar()
	{
		pager.setOnPageChangeListener(new OnPageChangeListener()
		{

			@SuppressLint("NewApi")
			@Override
			public void onPageSelected(int position)
			{
				// The action bar stays hidden on the intro page and is shown for every later page.
				if (position == fragmentDescription.SETUP_INTRO.ordinal())
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						android.app.ActionBar actionBar = getActionBar();
						actionBar.hide();
					}
				}

				if (position >= fragmentDescription.SETUP_ASK_PHONE_NUMBER
					.ordinal())
				{

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						android.app.ActionBar actionBar = getActionBar();
						actionBar.show();

					}

				}

				// Any running MyFragment countdown is cancelled on every page change, whichever
				// page is selected.
				if (MyFragment.countdownTimer != null)
					MyFragment.countdownTimer.cancel();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
		});
	}

}
