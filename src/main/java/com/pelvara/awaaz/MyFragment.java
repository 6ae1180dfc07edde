/*
 * Drives a step-by-step setup flow in a pager: intro, phone number entry, SMS confirmation, code
 * entry, inviting contacts and sharing. Each page is its own MyFragment instance built by
 * newInstance, and onCreateView inflates and wires the page named by its fragmentDescription.
 * Pages share state through static fields, chiefly unconfirmedPhoneNumber and confirmationCode,
 * and move between each other by passing an enum ordinal to SetupActivity.pager. Confirmation
 * codes are fetched on background threads that write confirmationCode, which the code-entry page
 * later compares against what the user typed.
 */
package com.pelvara.awaaz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvara.awaaz.customclasses.AdapterContact;
import com.pelvara.awaaz.customclasses.ListViewContact;
import com.facebook.widget.FacebookDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MyFragment extends Fragment {
	public static final String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";
	/**
	 * Read by initShareSMS to show or hide the success banner; it starts true and is set true
	 * again when the typed code matches.
	 */
	static boolean displayConfirmationSuccessful = true;
	private ArrayList<ListViewContact> filteredContacts = null;
	/**
	 * Static and shared by every page for toasts, assets, system services and dialogs; it must be
	 * non-null before any page is created, because initGetPhoneNumberFromUser uses it inside
	 * onCreateView.
	 */
	public static Context context;
	/**
	 * Set around programmatic spinner changes so the spinner listener returns early instead of
	 * rewriting the country-code field.
	 */
	private boolean disableSpinnerOnChange=false;
	/**
	 * Set around programmatic edits of the country-code field so its TextWatcher returns early
	 * instead of moving the spinner back.
	 */
	private boolean disableCountryCodeOnChange = false;  
	static AlertDialog alertDialog;
	static PopupWindow popupWindow;
	/**
	 * Static so that the number typed on one page is visible to the confirmation and code-entry
	 * pages, which are separate fragment instances.
	 */
	public static  String unconfirmedPhoneNumber;
	/**
	 * Written by the worker threads in initiateExternalSMS and initiateCall and read on the UI
	 * thread; it is null until a response is accepted.
	 */
	private static String confirmationCode;
	public static  String randomSMSString;
	static CountDownTimer countdownTimer;
	/**
	 * Holds the last text of the country-code field, assigned before either early return in the
	 * watcher.
	 */
	static String newCountry;
	/**
	 * Stores the description in the arguments Bundle rather than a field, so onCreateView can read
	 * it back when the framework recreates the fragment.
	 */
	public static final MyFragment newInstance(fragmentDescription description) {
		MyFragment f = new MyFragment();

		// Supply the description as an argument.
		Bundle bundle = new Bundle(1);
		bundle.putSerializable(EXTRA_DESCRIPTION, description);
		f.setArguments(bundle);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		fragmentDescription description = (fragmentDescription) getArguments()
				.getSerializable(EXTRA_DESCRIPTION);
		Log.d("Zip Phone", "Creating fragment: " + description);

		View v = null;

		// A description with no case here leaves v null.
		switch (description) {
		case SETUP_INTRO:
			v = inflater.inflate(R.layout.setup_intro, container, false);
			initIntro(v);
			break;
		case SETUP_ASK_PHONE_NUMBER:
			v = inflater.inflate(R.layout.layout_phonenumber, container, false);
			initGetPhoneNumberFromUser(v);
			break;
		case SETUP_ENTER_CODE_MANUALLY:
			v = inflater.inflate(R.layout.setup_call_to_confirm, container, false);
			initCallToConfirm(v);	
			break;		
		case SETUP_CONFIRM_PHONE_NUMBER:
			v = inflater.inflate(R.layout.setup_phone_confirmation, container, false);
			initPhoneConfirmationSMS(v);
			break;
		case SETUP_SHARE_SMS:
			v = inflater.inflate(R.layout.setup_share_sms, container, false);
			initShareSMS(v);
			break;
		case SETUP_SHARE_FACEBOOK:
			v = inflater.inflate(R.layout.setup_share_facebook, container,
					false);
			initShareFacebook(v);
			break;		

		}

		// The tag is what SetupActivity.pager.findViewWithTag matches in the countdown timer to
		// find the code-entry page.
		v.setTag(description);

		return v;
	}

	/**
	 * Ordinals are passed straight to setCurrentItem as page indexes, so reordering these
	 * constants changes which page every navigation call shows.
	 */
	public enum fragmentDescription {
		SETUP_INTRO, SETUP_ASK_PHONE_NUMBER,SETUP_ENTER_CODE_MANUALLY,SETUP_CONFIRM_PHONE_NUMBER, SETUP_SHARE_SMS, SETUP_SHARE_FACEBOOK
	}

	private void initIntro(View v) {
		TextView tv = (TextView) v.findViewById(R.id.setup_intro_tandc);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.legal-site.example/legal.php");
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(launchBrowser);

			}
		});
		ImageButton buttonProceed = (ImageButton) v
				.findViewById(R.id.setup_intro_button_proceed);
		buttonProceed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both branches move to the phone-number page, so the stored number never changes
				// the destination.
				String phone = Utils.getPhoneNumber(context);
				if (phone != null && !phone.isEmpty()) {
					SetupActivity.pager
					.setCurrentItem(
							fragmentDescription.SETUP_ASK_PHONE_NUMBER
									.ordinal(), true);
				} else {
					SetupActivity.pager
				.setCurrentItem(
						fragmentDescription.SETUP_ASK_PHONE_NUMBER
								.ordinal(), true);
				}
			}

		});
	}

	
	 private void initCallToConfirm(View v) {
		 
			// Normalises the shared number to start with "+"; the empty-string check comes first
			// so substring(0, 1) always has a character to read. For example "4412345" becomes
			// "+4412345".
			if (unconfirmedPhoneNumber != null
					&& !unconfirmedPhoneNumber.equals("")
					&& !unconfirmedPhoneNumber.substring(0, 1).equals("+")) {
				unconfirmedPhoneNumber = "+" + unconfirmedPhoneNumber;
			}

			
			ImageButton buttonYes = (ImageButton) v.findViewById(R.id.setup_call_to_confirm_button_yes);
			buttonYes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText textCode = (EditText) getActivity().findViewById(
							R.id.setup_call_to_confirm_text_code);
					String code = textCode.getText().toString();

					// Until a worker thread has stored a response, confirmationCode is null and
					// equals returns false, so every code is rejected with a toast.
					if (code != null && code.equals(confirmationCode)) {
						SetupActivity.mixpanel.track(
								"confirmation_code_success", true);
						displayConfirmationSuccessful = true;
						// Success path: track, mark the banner to show, notify SetupActivity, then
						// leave setup for StatusActivity.
						SetupActivity.phoneConfirmed();
						launchContactsActivity();
					} else {
						Toast.makeText(context, "Code error.",
								Toast.LENGTH_LONG).show();
					}
				}
			});
			TextView tv = (TextView) v.findViewById(R.id.setup_call_to_confirm_text_cancel);
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SetupActivity.pager
					.setCurrentItem(
							fragmentDescription.SETUP_INTRO
									.ordinal(), true);
				}
			});
			final TextView tvCall = (TextView) v.findViewById(R.id.setup_call_to_confirm_textview_smsdelay);
			tvCall.setEnabled(false); //Disabled until the SMS countdown finishes
			tvCall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showSMSDelayPopup(v);
				}
			});
	 }
	 
	/**
	 * Builds the page asking permission to send the code; tapping yes starts the SMS request,
	 * switches to the code-entry page and starts a 60-second countdown that later enables the
	 * call-me option.
	 */
	private void initPhoneConfirmationSMS(View v) {
		if (unconfirmedPhoneNumber != null
				&& !unconfirmedPhoneNumber.equals("")
				&& !unconfirmedPhoneNumber.substring(0, 1).equals("+")) {
			unconfirmedPhoneNumber = "+" + unconfirmedPhoneNumber;
		}

		
		TextView tv = (TextView) v
				.findViewById(R.id.setup_phone_confirmation_textview_phonetext);
		tv.setText("We need to confirm that "+ unconfirmedPhoneNumber
				+ " is your phone number.\nWe will send you a code by SMS. Can we do so now?");

		final ImageButton buttonYes = (ImageButton) v
				.findViewById(R.id.setup_phone_confirmation_btn_send_code);
		// Re-enabled each time the view is inflated, since the click handler disables it to stop a
		// second request.
		buttonYes.setEnabled(true);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (unconfirmedPhoneNumber == null || unconfirmedPhoneNumber.isEmpty())
				{
					Toast.makeText(context,"A valid phone number is required.", Toast.LENGTH_SHORT).show();
					SetupActivity.pager
					.setCurrentItem(
							fragmentDescription.SETUP_ASK_PHONE_NUMBER
									.ordinal(), true);
				}
				else {
					SetupActivity.mixpanel.track(
							"confirmation_sms_allowed", unconfirmedPhoneNumber);
					buttonYes.setEnabled(false);
					// The request runs on its own thread, so the page switch below happens before
					// any code arrives.
					initiateExternalSMS();
					SetupActivity.pager
					.setCurrentItem(
							fragmentDescription.SETUP_ENTER_CODE_MANUALLY
									.ordinal(), true);
					
					// Ticks once per second for 60 s; the label shows whole seconds by integer
					// division, so 42500 ms remaining reads as 42 seconds.
					countdownTimer = new CountDownTimer(60000, 1000) {
					     public void onTick(long millisUntilFinished) {
					    	// The view is looked up by tag on every tick, so the timer keeps
					    	// working if the page view is recreated, and does nothing while it is
					    	// absent.
					    	View v = SetupActivity.pager.findViewWithTag(fragmentDescription.SETUP_ENTER_CODE_MANUALLY);
					    	if (v != null) {
					    		TextView tv= (TextView) v.findViewById(R.id.setup_call_to_confirm_textview_smsdelay);
					    		tv.setText("Tap here if you do not receive the code within\n" + millisUntilFinished/1000 + " seconds.");
					    		tv.setEnabled(false);
					    	}
					     }

					     // Only after the full minute does the label become tappable, leading to
					     // showSMSDelayPopup.
					     public void onFinish() {
					    	 View v = SetupActivity.pager.findViewWithTag(fragmentDescription.SETUP_ENTER_CODE_MANUALLY);
						    	if (v != null) {
						    		TextView tv= (TextView) v.findViewById(R.id.setup_call_to_confirm_textview_smsdelay);
						    		tv.setText("Tap here to receive the code by an automated\nphone call.");
						    		tv.setEnabled(true);
						    	}					    	 
					     }
					  };
					  countdownTimer.start();						  
				}
			}
		});
		
		TextView tv1 = (TextView) v
				.findViewById(R.id.setup_phone_confirmation_text_cancel);
		tv1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Declining is tracked with the same event name as accepting, with false as its
				// value.
				SetupActivity.mixpanel.track(
						"confirmation_sms_allowed", false);
				SetupActivity.pager
						.setCurrentItem(
								fragmentDescription.SETUP_INTRO
										.ordinal(), true);
			}
		});
	}	
	
	/**
	 * Seeds the invite list with the contact passed in the activity intent's "number" and "name"
	 * extras, preselected, and lets the user add e-mail contacts through the picker.
	 */
	private void initShareSMS(View v) {
		TextView tvConfirmation = (TextView) v
				.findViewById(R.id.setup_share_sms_textview_confirmation_successful);
		tvConfirmation.setVisibility(displayConfirmationSuccessful ? View.VISIBLE : View.GONE);

		// The contact to invite comes from the intent (the after-call notification).
		filteredContacts = new ArrayList<ListViewContact>();
		Intent intent = getActivity().getIntent();
		// With no "number" extra the list starts empty.
		if (intent.getStringExtra("number") != null) {
			ListViewContact contact = new ListViewContact(intent.getStringExtra("name"),
					intent.getStringExtra("number"), null, null);
			contact.setSelected(true);
			filteredContacts.add(contact);
		}
		ListView lv = (ListView) v.findViewById(R.id.setup_share_sms_listview);
		lv.setAdapter(new AdapterContact(getActivity(), 0, filteredContacts));

		TextView tvAdd = (TextView) v.findViewById(R.id.setup_share_sms_textview_addrecipients);
		tvAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picked e-mail contact lands in onActivityResult.
				Intent pickIntent = new Intent(Intent.ACTION_PICK,
						CommonDataKinds.Email.CONTENT_URI);
				startActivityForResult(pickIntent, 1);
			}
		});

		ImageButton buttonSend = (ImageButton) v.findViewById(R.id.setup_share_sms_button_send_sms);
		buttonSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<ListViewContact> smsContacts = new ArrayList<ListViewContact>();
				ArrayList<ListViewContact> emailContacts = new ArrayList<ListViewContact>();
				// Only selected contacts are sent; a contact with both a phone number and an
				// e-mail lands in both lists and is invited twice.
				for (ListViewContact contact : filteredContacts) {
					if (!contact.isSelected())
						continue;
					if (contact.phoneNumber != null)
						smsContacts.add(contact);
					if (contact.email != null)
						emailContacts.add(contact);
				}
				// Both senders are called even when their list is empty, and the pager then moves
				// on whether or not anyone was invited.
				Utils.sendInvitationSMS(context, null, smsContacts);
				Utils.sendInvitationEmail(context, emailContacts);
				SetupActivity.pager.setCurrentItem(
						fragmentDescription.SETUP_SHARE_FACEBOOK.ordinal(), true);
			}
		});

		TextView tvCancel = (TextView) v.findViewById(R.id.setup_share_sms_textview_cancelsms);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetupActivity.pager.setCurrentItem(
						fragmentDescription.SETUP_SHARE_FACEBOOK.ordinal(), true);
			}
		});
	}

	/**
	 * Either path ends in StatusActivity, either directly or after the share dialog's result comes
	 * back.
	 */
	private void initShareFacebook(View v) {
		final CheckBox checkBoxFacebook = (CheckBox) v
				.findViewById(R.id.setup_share_facebook_checkbox_facebook);
		ImageButton buttonYes = (ImageButton) v.findViewById(R.id.setup_share_facebook_button_yes);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog's result reaches SetupActivity.onActivityResult, which opens the
				// contacts screen.
				if (checkBoxFacebook.isChecked()
						&& FacebookDialog.canPresentShareDialog(context)) {
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
							getActivity()).setLink(Utils.APP_WEBSITE).build();
					SetupActivity.uiHelper.trackPendingDialogCall(shareDialog.present());
				} else
					launchContactsActivity();
			}
		});

		TextView tvDontShare = (TextView) v
				.findViewById(R.id.setup_share_facebook_textview_dont_share);
		tvDontShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchContactsActivity();
			}
		});
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap, so the user must pick calling the
	 * shown number or going back to edit it.
	 */
	private void showSMSDelayPopup(final View v) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Unexpected SMS delay");
		// set alertDialogBuilder
		alertDialogBuilder
				.setMessage(
						"We can call you at "
								+ unconfirmedPhoneNumber
								+ " to give you your code. Are you sure this number is correct? ")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// v is the tapped label itself; findViewById on a view returns
								// that view when the id matches.
								TextView tvCall = (TextView) v.findViewById(R.id.setup_call_to_confirm_textview_smsdelay);
								tvCall.setText("Please wait for the call..");
								tvCall.setEnabled(false);
								// The call is requested before the page switch, and initiateCall
								// may itself redirect to the phone-number page when no number is
								// stored.
								initiateCall();
								SetupActivity.pager
								.setCurrentItem(
										fragmentDescription.SETUP_ENTER_CODE_MANUALLY
										.ordinal(), true);
								
							}
						})
				.setNegativeButton("Edit Number",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								SetupActivity.pager
								.setCurrentItem(
										fragmentDescription.SETUP_ASK_PHONE_NUMBER
										.ordinal(), true);
							}
						});

		// Show
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	
	
	/**
	 * Finishing the host activity after starting StatusActivity removes setup from the back stack.
	 */
	private void launchContactsActivity() {
		SetupActivity.mixpanel.track(
				"contacts_activity_first_launch", true);
		Intent intent = new Intent(context, StatusActivity.class);
		startActivity(intent);
		getActivity().finish();
	}

	
	/**
	 * Handles the e-mail picker started with request code 1; reqCode is not checked, so any OK
	 * result from this fragment is treated as a picked e-mail row.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

			// A cursor with no rows adds nothing; the cursor is closed either way.
			if (cursor.moveToFirst()) {
				int nameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				String name = cursor.getString(nameColumnIndex);
				int emailColumnIndex = cursor.getColumnIndex(CommonDataKinds.Email.DATA);
				String email = cursor.getString(emailColumnIndex);
				ListViewContact newContact = new ListViewContact(name, null, email, null);
				newContact.setSelected(true);
				// Guards the case where this runs before initShareSMS has created the list.
				if (filteredContacts == null)
					filteredContacts = new ArrayList<ListViewContact>();
				// The picked contact goes to the top of the list already selected, and a new
				// adapter is set so the list view shows it.
				filteredContacts.add(0, newContact);
				AdapterContact adbContact = new AdapterContact(getActivity(), 0, filteredContacts);
				ListView lv = (ListView) getActivity().findViewById(R.id.setup_share_sms_listview);
				lv.setAdapter(adbContact);

			}
			cursor.close();
		}
	}

	/**
	 * Loads the country list from the countries.xml asset, preselects the SIM's country, and keeps
	 * the country spinner and the typed country-code field in step with each other through two
	 * listeners guarded by the disable flags.
	 */
	@SuppressLint("DefaultLocale")
	private void initGetPhoneNumberFromUser(final View v) {
		class Country {
			String name;
			String code;
			int phoneCode;
		}
		ArrayList<Country> countries = null;
		// try-with-resources closes the asset stream whether parsing ends normally or by
		// exception.
		try (InputStream is = context.getAssets().open("countries.xml")) {

			XmlPullParserFactory pullParserFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(is, null);
			int eventType = parser.getEventType();
			Country currentCountry = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is only created on START_DOCUMENT; on a parse or IO failure it can
					// stay null.
					countries = new ArrayList<Country>();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					// Each country element needs name, code and a numeric phoneCode attribute; any
					// other tag is skipped.
					if (name.equals("country")) {
						currentCountry = new Country();
						currentCountry.name = parser
								.getAttributeValue(null, "name");
						currentCountry.code = parser
								.getAttributeValue(null, "code");
						currentCountry.phoneCode = Integer.parseInt(parser
								.getAttributeValue(null, "phoneCode"));
						countries.add(currentCountry);
					}
					break;
				}
				eventType = parser.next();
			}

		} catch (XmlPullParserException e1) {
			Log.d("Zip Phone", "XmlPullParserException: " + e1.toString());
		} catch (IOException e1) {
			Log.d("Zip Phone", "IOException: " + e1.toString());
		}

		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// ISO code of the SIM's country, compared case-insensitively with each country's code
		// attribute below.
		String countryCode = tm.getSimCountryIso();
		Log.d("Zip Phone", "Code: " + countryCode);

		int index = 0;
		int i = 0;
		final Spinner spinner = (Spinner) v.findViewById(R.id.spinnerCountry);
		List<String> list = new ArrayList<String>();

		for (Country country : countries) 
		{
			list.add(country.name + " (+" + country.phoneCode + ")");
			// The last matching country wins; with no match the spinner stays on the first entry.
			if (country.code.toLowerCase(Locale.getDefault()).equals(countryCode.toLowerCase())) index=i;
			i++;	
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		
		spinner.setSelection(index);				
		
		// The same list reference, held in a final variable so the anonymous listeners can use it.
		final ArrayList<Country> countriesCopy = countries; //Creating a copy to access in inner functions
		
		EditText phoneCountry = (EditText) v.findViewById(R.id.edittextPhoneCountry);
		phoneCountry.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s){}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            	newCountry = s.toString();
        		if (disableCountryCodeOnChange) return;
        		if (newCountry.isEmpty()) return; 

        		// Text that is not a whole number falls back to 1, so typing "abc" selects the
        		// first country whose phoneCode is 1.
        		int newCountryCode = 1;
        		try {
        			newCountryCode = Integer.parseInt(newCountry);
        		}
        		catch (NumberFormatException e)
        		{				
        		}
        		int i=0;
        		// Selects the first country with that calling code; several countries sharing a
        		// code all resolve to the earliest in the asset order.
        		for (Country country : countriesCopy)
        		{			
        			if (country.phoneCode == newCountryCode)
        			{
        				disableSpinnerOnChange = true;
        				spinner.setSelection(i);
        				disableSpinnerOnChange = false;
        				break;
        			}
        			i++;
        		}
            }

        });
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (disableSpinnerOnChange) return; 
				EditText phoneCountry = (EditText) getActivity().findViewById(R.id.edittextPhoneCountry);
				if (phoneCountry == null) {
					Log.e("Zip Phone","Could not find view");
					return;
				}
				final Spinner spinner = (Spinner) getActivity().findViewById(R.id.spinnerCountry);
				// Captures the digits between "(+" and ")", so an item "Name (+44)" puts "44" in
				// the field without the plus sign.
				Pattern pattern = Pattern.compile("\\(\\+(.*?)\\)");
				Matcher matcher = pattern.matcher(spinner.getSelectedItem()
						.toString());
				matcher.find();
				String countryCode = matcher.group(1);
				disableCountryCodeOnChange = true;
				phoneCountry.setText(countryCode);
				disableCountryCodeOnChange = false;
				EditText et = (EditText)getActivity().findViewById(R.id.edittextPhoneNumber);
				// Moves focus to the local-number field so the user can type next.
				et.requestFocus();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		ImageButton buttonSave = (ImageButton) v.findViewById(R.id.btn_save);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView textView = (TextView) getActivity().findViewById(
						R.id.edittextPhoneNumber);
				String phoneNumber = textView.getText().toString();
				
				
				if (phoneNumber.isEmpty())
				{
					Toast.makeText(context,
							"A valid phone number is required.",
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Leading zeroes are stripped before the country code is prefixed: "0123" with
					// the item "Name (+44)" becomes "+44123".
					phoneNumber = phoneNumber.replaceAll("^0+", ""); //Remove leading zeroes
					final Spinner spinner = (Spinner) getActivity().findViewById(R.id.spinnerCountry);
					// This pattern keeps the "+", unlike the spinner listener's, so the saved
					// preference and the prefix include it.
					Pattern pattern = Pattern.compile("\\((.*?)\\)");
					Matcher matcher = pattern.matcher(spinner.getSelectedItem()
							.toString());
					matcher.find();
					String countryCode = matcher.group(1);
					// The country code is saved before validation, so it is stored even when the
					// number is then rejected.
					Utils.setPreference(context, "country_code", countryCode);
					phoneNumber = countryCode + phoneNumber;
					
					// Validation runs on the complete number with its "+" prefix; only a passing
					// number becomes unconfirmedPhoneNumber.
					if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber) == false)
					{
						Toast.makeText(context,
								"A valid phone number is required.",
								Toast.LENGTH_SHORT).show();
					}
					else {
						unconfirmedPhoneNumber = phoneNumber;
						TextView tv = (TextView) v
								.findViewById(R.id.setup_phone_confirmation_textview_phonetext);
						if (tv != null)
							tv.setText("We need to confirm that " + phoneNumber
									+ " is your phone number..\nYour phone will be used to send itself a message.");
						SetupActivity.pager
						.setCurrentItem(
								fragmentDescription.SETUP_CONFIRM_PHONE_NUMBER
								.ordinal(), true);
					}
				}
				
			}
		});

		TextView tv = (TextView) v
				.findViewById(R.id.setup_get_phone_text_cancel);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetupActivity.pager
						.setCurrentItem(
								fragmentDescription.SETUP_INTRO
										.ordinal(), true);
			}
		});
	}

	

	
	/**
	 * Sends the SMS request on a new thread and stores the server's reply as the confirmation
	 * code; the caller does not wait for it.
	 */
	private void initiateExternalSMS(){
		Log.d("Zip Phone", "Initiating external SMS");
		SetupActivity.mixpanel.track(
				"confirmation_sms_required", unconfirmedPhoneNumber);
		
		Thread thread = new Thread(new Runnable() {

			public void run() {
				try {
					// Clearing first means a code from an earlier request cannot be accepted while
					// this one is pending or after it fails.
					confirmationCode = null;
					String code = Utils.readURL(
							"https://backend.example/sms/sendsms.php?phonenumber="
									+ URLEncoder
											.encode(unconfirmedPhoneNumber,
													"UTF-8"), 10);
					// A non-numeric reply, or a numeric one of zero or more, is taken as the code;
					// a negative number leaves confirmationCode null, so no typed code will match.
					if (!Utils.isNumeric(code)
							|| Integer.parseInt(code) >= 0) {
						confirmationCode = code;
						// Only this SMS path also stores the reply in randomSMSString.
						randomSMSString = code;
					}
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}
		});

		thread.start();
	}
	
	
	/**
	 * Requests an automated call that gives the code, using the same reply rules as
	 * initiateExternalSMS, on a background thread.
	 */
	private void initiateCall() {
		// Without a stored number no request is made and the user is sent back to enter one.
		if (unconfirmedPhoneNumber == null || unconfirmedPhoneNumber.isEmpty())
		{
			SetupActivity.pager
			.setCurrentItem(
					fragmentDescription.SETUP_ASK_PHONE_NUMBER
							.ordinal(), true);
			return;
		}
		SetupActivity.mixpanel.track(
				"confirmation_call_required", unconfirmedPhoneNumber);		

		Thread thread = new Thread(new Runnable() {

			public void run() {
				try {
					// A code from the earlier SMS request stops being valid as soon as the call is
					// requested.
					confirmationCode = null;
					String url = "https://backend.example/callUser.php?phonenumber="
							+ URLEncoder
									.encode(unconfirmedPhoneNumber, "UTF-8");
					String code = Utils.readURL(url, 10);
					
					Log.d("Zip Phone","url: "+url);
					// Same acceptance rule as the SMS request: a negative numeric reply leaves
					// confirmationCode null.
					if (!Utils.isNumeric(code)
							|| Integer.parseInt(code) >= 0)
						confirmationCode = code;
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}
		});

		thread.start();
	}
}
