/*
 * Shows the user's contacts in one sectioned list: first the contacts the local database marks
 * ONLINE, then a suggested-invite section, then every phone contact. On resume it either rebuilds
 * the list from the database or, if the "contactsuploaded" preference is missing or "0", starts
 * ContactsUpdateService and waits for that service to post SYNC_COMPLETED to the handler it reads
 * from a static field. A rebuild runs getAndDisplayOnlineContacts, whose task creates a fresh
 * adapter and then starts getContactsToInvite, which ends by appending showAllContacts. Every row
 * goes through addToListViewAdapter on the UI thread. A broadcast receiver registered in onResume
 * and removed in onPause also triggers rebuilds, and the static retrievingContacts flag keeps
 * rebuilds from overlapping.
 */
package com.pelvara.awaaz;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvara.awaaz.Utils.ContactsStatus;
import com.pelvara.awaaz.analytics.MixPanel;
import com.pelvara.awaaz.customclasses.CustomContactsAdapter;
import com.pelvara.awaaz.customclasses.ListViewContact;
import com.pelvara.awaaz.customclasses.ListViewContact.ContactDisplayType;

import java.util.ArrayList;
import java.util.Collections;

import services.ContactsUpdateService;

public class StatusActivity extends ListActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Replaced by a new instance at the start of every rebuild, so rows appended later by the
	 * suggestion and all-contacts steps go into whichever adapter is current when their UI-thread
	 * posts run.
	 */
	private CustomContactsAdapter adapter = null;
	private Context c;
	public static MixPanel mixpanel;
	private BroadcastReceiver myReceiver;
	/**
	 * Static, so it is shared by all instances. It is set in onPreExecute and cleared in
	 * onPostExecute; while it is true, new rebuild requests are dropped rather than queued.
	 */
	private static boolean retrievingContacts = false;

	/**
	 * Filled only on the first pass; later rebuilds replay these lists instead of querying the
	 * contacts provider and the server again. They are instance fields, so a new activity instance
	 * starts empty.
	 */
	private ArrayList<ListViewContact> suggestedContactsCache = new ArrayList<ListViewContact>();
	private ArrayList<ListViewContact> allContactsCache = new ArrayList<ListViewContact>();

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// SYNC_COMPLETED triggers a rebuild that first pulls contacts from the server; every other
		// message code is ignored.
		public void handleMessage(Message msg) {
			if(msg.what == ContactsUpdateService.SYNC_COMPLETED) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						getAndDisplayOnlineContacts(true);
					}
				});
			}
		}
	};

	private ListView myListView;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);

		Utils.loadPreferences(this);

		// setup the on click listener
		c = this;
		myListView = getListView();
		myListView.setOnItemClickListener(this);
		
		// Publishes this instance's handler through a static field on the service. onDestroy
		// clears it only while it still points here, so a newer instance's handler is not wiped.
		ContactsUpdateService.handler = handler;

		ActionBar actionBar = getActionBar();

		actionBar.setTitle("Contacts");

		mixpanel = new MixPanel(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();

		setBroadcastReceiver();
		
		Utils.toggleServerUpdates(getApplicationContext(), true);		
		
		String contactsUploaded = Utils.getPreference(this,
				"contactsuploaded");

		// Only a missing value or the string "0" takes the sync branch; any other value rebuilds
		// straight from the database.
		if (contactsUploaded != null && !contactsUploaded.equals("0")) {
			getAndDisplayOnlineContacts(false);
		} else {
			// The bar stays visible until a rebuild's onPostExecute hides it, which happens once
			// the service reports SYNC_COMPLETED.
			ProgressBar pbLoading = (ProgressBar) findViewById(R.id.progressBar_loading_contacts);
			pbLoading.setVisibility(View.VISIBLE);

			// contacts not uploaded to server or in DB
			Toast.makeText(getApplicationContext(),
					"Synchronizing contacts.. Please wait. ", Toast.LENGTH_LONG).show();
			
			Log.d("Zip Phone", "Launching contacts sync from StatusActivity");
			Intent i = new Intent(getApplicationContext(), ContactsUpdateService.class);
			startService(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.status, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			break;
		case R.id.action_refresh:

			// Refresh forces a server fetch before the database is read.
			getAndDisplayOnlineContacts(true);
			break;
		case R.id.action_send_feedback:
			sendFeedbackEmail();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with setBroadcastReceiver in onResume, which creates a new receiver each time, so
		// every registration gets exactly one unregistration.
		unregisterReceiver(myReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ContactsUpdateService.handler == handler)
			ContactsUpdateService.handler = null;
	}

	/**
	 * 
	 * Display all online contacts by refreshing through the database, first
	 * fetching them from the server if useServer is set to true
	 * 
	 **/
	private void getAndDisplayOnlineContacts(final boolean useServer) {
		// Checked again here because the handler, the receiver and the menu can all call this
		// method, not only onResume.
		String contactsUploaded = Utils.getPreference(this, "contactsuploaded");

		if (contactsUploaded != null && !contactsUploaded.equals("0")) {
			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					Log.d("Zip Phone",
							"Refreshing contacts. Using server: " + useServer);
					// The adapter is built on the background thread, but rows are only added
					// through addToListViewAdapter, which posts them to the UI thread.
					adapter = new CustomContactsAdapter(c);

					DbHelper db = new DbHelper(c);
					if (useServer)
						Utils.getContactsFromServer(getApplicationContext());

					// Only ONLINE is listed, so every contact found in this loop is marked ONLINE.
					ContactsStatus[] statuses = { ContactsStatus.ONLINE };

					for (ContactsStatus status : statuses) {
						ArrayList<String> phones = db.getAll(status);

						for (String phone : phones) {
							// Numbers with no matching phone contact are logged and skipped, so
							// the online section can be shorter than the database list.
							ListViewContact contact = Utils.getContactByNumber(
									getApplicationContext(), phone);
							if (contact != null) {
								if (status == ContactsStatus.ONLINE)
									contact.type = ContactDisplayType.ONLINE;
								else
									contact.type = ContactDisplayType.OFFLINE;

								// The first ONLINE row that goes into an empty adapter also gets
								// the "Zip Phone contacts" header inserted before it.
								addToListViewAdapter(contact);
							} else
								Log.d("Zip Phone",
										"Unable to find user with phone number: "
												+ phone);
						}
					}

					db.close();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					ProgressBar pbLoading = (ProgressBar) findViewById(R.id.progressBar_loading_contacts);
					pbLoading.setVisibility(View.GONE);

					if (adapter != null) {
						// The sort runs only here, before the suggestion and all-contacts rows are
						// appended.
						adapter.sort();
						myListView = getListView();
						myListView.setAdapter(adapter);
						myListView.setItemsCanFocus(false);
						myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

					}

					// The suggestion step queries the contacts provider, so it runs on its own
					// thread after the online list is attached.
					new Thread(new Runnable() {

						@Override
						public void run() {
							getContactsToInvite(getApplicationContext());
						}
					}).start();

					// The flag is cleared before the suggestion and all-contacts rows finish
					// arriving, so a new rebuild can start while those appends are still pending.
					retrievingContacts = false;
				}

				@Override
				protected void onPreExecute() {
					// onPreExecute runs synchronously inside execute() on the calling thread, so
					// the flag is already set by the time execute returns.
					retrievingContacts = true;
					super.onPreExecute();
					ProgressBar pbLoading = (ProgressBar) findViewById(R.id.progressBar_loading_contacts);
					pbLoading.setVisibility(View.VISIBLE);
				}
			};

			// When a rebuild is already running, this task is discarded and never executed.
			if (!retrievingContacts)
				asyncTask.execute(null, null, null);
		} else
			Toast.makeText(getApplicationContext(),
					"Contact synchronization pending.. ", Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * On click on a contact there are different options based on what type
	 * of contact is displayed
	 */
	@Override
	public void onItemClick(final AdapterView<?> arg0, final View view,
			int arg2, long arg3) {
		CharSequence[] callOptions;
		// The adapter stores the ViewHolder as the row's tag. Only ONLINE, SUGGESTED and ALL rows
		// open a dialog; clicks on any other row type, such as headers, do nothing.
		final CustomContactsAdapter.ViewHolder holder = (CustomContactsAdapter.ViewHolder) view
				.getTag();

		if (holder.type == ContactDisplayType.ONLINE
				|| holder.type == ContactDisplayType.SUGGESTED
				|| holder.type == ContactDisplayType.ALL) {
			final String phone = holder.phoneTextView.getText().toString();
			final String contactName = holder.nameTextView.getText().toString();
			// The contact id stored on the icon view's tag is later used by View Contact to build
			// the contact URI.
			final String id = (String) holder.iconView.getTag();

			callOptions = null;
			// The per-number flag is stored as preference "ignore_<phone>", where "1" means
			// ignored; it decides whether the fourth option adds or removes the contact.
			String ignoreContact = Utils.getPreference(getApplicationContext(), "ignore_" + phone);
			if (holder.type == ContactDisplayType.ONLINE) {
				if(ignoreContact != null && ignoreContact.equals("1")) {
					callOptions = new CharSequence[] {"Zip Phone Call", "Cellular Call", "View Contact", "Remove from Ignore"};	
				}
				else {
					callOptions = new CharSequence[] {"Zip Phone Call", "Cellular Call", "View Contact", "Disable Automatic Outgoing"};										
				}
			}
			
			else if (holder.type == ContactDisplayType.SUGGESTED
					|| holder.type == ContactDisplayType.ALL) {
				callOptions = new CharSequence[] { "Invite to Zip Phone" };
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(contactName);
			// The listener receives the index of the tapped item, so the option order here must
			// match its cases: 0 in-app call or invite, 1 cellular call, 2 view contact, 3 ignore
			// toggle.
			builder.setItems(callOptions, new DynamicOnClickListener(phone, id,
					holder.type));
			builder.show();
		}
	}

	/**
	 * Captures the phone number, id and type when the dialog is built, so onClick acts on that
	 * contact whatever happens to the row view afterwards.
	 */
	class DynamicOnClickListener implements
			DialogInterface.OnClickListener {
		String phoneNumber, id;
		ContactDisplayType type;

		public DynamicOnClickListener(String phoneNumber, String id, ContactDisplayType type) {
			this.phoneNumber = phoneNumber;
			this.id = id;
			this.type = type;
		}

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// In invite-only dialogs, index 0 is the only item.
			case 0: // Zip-Phone Call
				// for suggested and all contacts send a text invite instead
				if (type == ContactDisplayType.SUGGESTED
						|| type == ContactDisplayType.ALL) {
					mixpanel.track("share_click", true);

					String shareBody = "Do me a favor and install Zip Phone. It is like Whatsapp and lets us talk for free. http://www.voiceapp.example";

					Utils.sendSMSIntent(StatusActivity.this, phoneNumber, shareBody);
				} else {
	
					// This toast is only a warning: the in-app call intent below is sent either
					// way.
					if (!Utils.isWifiConnected(getApplicationContext())
							&& !Utils.canMakeCellularDataCall(
									getApplicationContext(), false)) {
						Toast.makeText(
								getApplicationContext(),
								"Not connected to WiFi and cellular data disabled in preferences. Regular call initiated.",
								Toast.LENGTH_LONG).show();
					}

					// MainActivity is started by class name with notification "call" and a cleaned
					// number. REORDER_TO_FRONT brings an existing instance forward instead of
					// stacking a new one.
					Intent intentMainActivity = new Intent();
					intentMainActivity.setClassName(getApplicationContext(),
							"com.pelvara.awaaz.MainActivity");
					intentMainActivity.putExtra("notification", "call");
					intentMainActivity
							.putExtra(
									"phonenumber",
									Utils.getCleanPhoneNumber(
											getApplicationContext(), phoneNumber));

					intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentMainActivity
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					startActivity(intentMainActivity);
				}

				break;
			case 1:
				// cellular call
				Utils.callFromCellular(StatusActivity.this, phoneNumber);
				break;
			case 2:
				// view contact

				Intent intent = new Intent(Intent.ACTION_VIEW);

				// The contact URI is built by appending the stored id to Contacts.CONTENT_URI.
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, this.id);

				intent.setData(uri);
				startActivity(intent);

				break;
			case 3:

				// The preference is read again at click time. A value of "1" is removed at once;
				// otherwise "1" is written only after the user confirms.
				String ignoreContact = Utils.getPreference(StatusActivity.this, "ignore_"+phoneNumber);

				if (ignoreContact != null && ignoreContact.equals("1")) {
					Utils.removePreference(StatusActivity.this, "ignore_"+phoneNumber);
					
					Toast.makeText(getApplicationContext(), "Removed from ignore list.", Toast.LENGTH_SHORT).show();
				}
				else {
					// ask before disabling automatic outgoing calls for this contact
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							StatusActivity.this);
		 
					// set title
					alertDialogBuilder.setTitle("Add to ignore list?");
		 
					// set dialog message
					alertDialogBuilder
						.setMessage("Calls to this contact will no longer be made automatically through Zip Phone.")
						.setCancelable(false)
						.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								Utils.setPreference(StatusActivity.this, "ignore_"+phoneNumber, "1");
								dialog.cancel();
							}
						  })
						.setNegativeButton("No",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						}); 

					AlertDialog alertDialog = alertDialogBuilder.create();
		 
					// show it
					alertDialog.show();
				}		
					
				
				break;
			case 4:
				break;
			}

		}
	}

	/**
	 * Each call creates a new receiver. On UPDATE_ONLINE_CONTACTS it rebuilds from the database
	 * without a server fetch, and skips the rebuild while one is already running.
	 */
	private void setBroadcastReceiver() {
		myReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (!retrievingContacts)
					getAndDisplayOnlineContacts(false);
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelvara.awaaz.UPDATE_ONLINE_CONTACTS");
		registerReceiver(myReceiver, intentFilter);
	}

	/**
	 * Opens a chooser limited to message/rfc822 handlers; if no app can take it, a toast is shown
	 * instead of crashing.
	 */
	private void sendFeedbackEmail() {
		String to = "feedback@voiceapp.example";

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");

		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Zip Phone Feedback (Android)");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.");

		try {
			startActivity(Intent.createChooser(emailIntent, "Send email via"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(StatusActivity.this,
					"There are no email clients installed.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/*
	 * getting suggested contacts for which "sms" will be sent from users phone
	 */

	private void getContactsToInvite(final Context context) {
		// Cached suggestions are replayed under their header, followed by the all-contacts
		// section.
		if (!suggestedContactsCache.isEmpty()) {
			ListViewContact contactHeader = new ListViewContact(
					"Invite and call for free (suggested)", null, null,
					ContactDisplayType.HEADER);
			addToListViewAdapter(contactHeader);

			for (final ListViewContact contact : suggestedContactsCache) {
				addToListViewAdapter(contact);
			}

			showAllContacts(context);

		} else {

			final ArrayList<ListViewContact> selectedContacts = new ArrayList<ListViewContact>();
			ArrayList<ListViewContact> domesticContacts = new ArrayList<ListViewContact>();

			if (context != null) {
				String userCountryCode = Utils.getPreference(context, "country_code");

				if (userCountryCode == null)
					userCountryCode = "";
				
				Cursor pCur;

				int cntInternational = 0, cntDomestic = 0;
				// Sorted by TIMES_CONTACTED descending, so the most-contacted numbers are
				// considered first.
				pCur = context.getContentResolver().query(Phone.CONTENT_URI,
						new String[] { Phone.DISPLAY_NAME, Phone.NUMBER,
								Phone.CONTACT_ID }, null, null,
						Phone.TIMES_CONTACTED + " DESC");

				while (pCur.moveToNext() && (cntInternational < 20 || cntDomestic < 20)) {
					final ListViewContact contact = new ListViewContact(null, null, null, ContactDisplayType.SUGGESTED);
					contact.name = pCur.getString(pCur
							.getColumnIndex(Phone.DISPLAY_NAME));

					contact.phoneNumber = pCur.getString(pCur
							.getColumnIndex(Phone.NUMBER));

					contact.id = pCur.getString(pCur
							.getColumnIndex(Phone.CONTACT_ID));

					boolean internationalNumber = false;

					// A number is international when it starts with "+" but not with "+" plus the
					// stored code, with any "+" in the code dropped. With code "1", "+447700..."
					// is international, while "+1415..." and "07700..." are domestic.
					if (contact.phoneNumber != null
							&& contact.phoneNumber.startsWith("+")
							&& !contact.phoneNumber.startsWith("+"
									+ userCountryCode.replace("+", "")))
						internationalNumber = true;

					// At most 10 international and 20 domestic candidates are kept.
					if (internationalNumber && cntInternational < 10) {
						selectedContacts.add(contact);
						cntInternational++;
					} else if (!internationalNumber && cntDomestic < 20) {
						domesticContacts.add(contact);
						cntDomestic++;
					}
				}

				pCur.close();

				// add domestic contacts if not enough international
				// as cntInternational <= 10 at the very max
				for (int i = 0; selectedContacts.size() < 20 && i < domesticContacts.size(); i++)
					selectedContacts.add(domesticContacts.get(i));

				// The server answers with positions into this shuffled list, so selectedContacts
				// must not be reordered after the query string is built.
				Collections.shuffle(selectedContacts);

				// make call to the server passing the list of phone numbers
				String phoneNumbersPsv = "";

				// Builds a pipe-separated list of cleaned numbers; the trailing pipe is then
				// stripped, giving for example "a|b|c".
				for (final ListViewContact contact : selectedContacts) {
					phoneNumbersPsv = phoneNumbersPsv
							+ Utils.getCleanPhoneNumber(context, contact.phoneNumber) + "|";
				}

				if (phoneNumbersPsv.length() > 0
						&& phoneNumbersPsv.charAt(phoneNumbersPsv.length() - 1) == '|')
					phoneNumbersPsv = phoneNumbersPsv.substring(0,
							phoneNumbersPsv.length() - 1);

				final String queryParameter = phoneNumbersPsv;

				AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
					String phoneNumbersToInvite;

					@Override
					protected Void doInBackground(Void... arg0) {
						// The response is read as pipe-separated indices into selectedContacts.
						phoneNumbersToInvite = Utils
								.readURL(
										"https://api.voiceapp.example/checkCurrentUsers.php?phonenumbers="
												+ queryParameter, 10);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);

						// A purely numeric response is accepted only when it is zero or more, so a
						// negative value skips the suggested section. Other responses, such as
						// "0|3|7", are split and parsed below.
						if (!Utils.isNumeric(phoneNumbersToInvite)
								|| Integer.parseInt(phoneNumbersToInvite) >= 0) {

							ListViewContact contactHeader = new ListViewContact(
									"Invite and call for free (suggested)", null,
									null, ContactDisplayType.HEADER);
							addToListViewAdapter(contactHeader);

							int i = 0;
							for (String index : phoneNumbersToInvite.split("\\|")) {

								// Only the first 10 tokens are considered, and empty, non-numeric
								// or out-of-range tokens are skipped. For example, "2|x|25" with
								// 20 candidates adds only position 2.
								if (i < 10 && selectedContacts.size() > 0
										&& !index.isEmpty()
										&& Utils.isNumeric(index)) {
									int position = Integer.parseInt(index);
									if (position >= 0 && position < selectedContacts.size()) {
										ListViewContact contact = selectedContacts
												.get(position);
										contact.setSelected(true);
										contact.type = ContactDisplayType.SUGGESTED;
										// Only contacts the server picked are cached, so later
										// rebuilds replay exactly this section.
										suggestedContactsCache.add(contact);
										addToListViewAdapter(contact);
									}
								}
								i++;
							}
						}

						// The all-contacts section is appended whether or not any suggestions were
						// shown.
						showAllContacts(context);
					}
				};

				asyncTask.execute(null, null, null);
			}
		}
	}

	private void showAllContacts(final Context context) {
		// A filled cache is replayed under its own header and the provider is not queried again.
		if (!allContactsCache.isEmpty()) {

			ListViewContact contactHeader = new ListViewContact("All Contacts", null,
					null, ContactDisplayType.HEADER);
			addToListViewAdapter(contactHeader);

			for (ListViewContact contact : allContactsCache)
				addToListViewAdapter(contact);

			return;
		}

		Cursor pCur;

		if (context != null) {
			// Sorted by display name. Each phone row becomes an entry, so a contact with two
			// numbers appears twice.
			pCur = context.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.DISPLAY_NAME, Phone.NUMBER,
							Phone.CONTACT_ID }, null, null,
					Phone.DISPLAY_NAME + " ASC");

			ListViewContact contactHeader = new ListViewContact("All contacts", null,
					null, ContactDisplayType.HEADER);
			addToListViewAdapter(contactHeader);

			while (pCur.moveToNext()) {
				ListViewContact contact = new ListViewContact(null, null,
						null, ContactDisplayType.ALL);

				contact.name = pCur.getString(pCur
						.getColumnIndex(Phone.DISPLAY_NAME));

				contact.phoneNumber = pCur.getString(pCur
						.getColumnIndex(Phone.NUMBER));

				contact.id = pCur.getString(pCur
						.getColumnIndex(Phone.CONTACT_ID));

				// Every row is cached as it is read, so replays match this pass.
				allContactsCache.add(contact);
				addToListViewAdapter(contact);
			}

			pCur.close();
		}
	}

	/**
	 * All adapter changes are funnelled onto the UI thread. Posts run in the order they were made,
	 * so sections keep their insertion order, and the adapter field is read when the post runs,
	 * not when it is queued.
	 */
	private void addToListViewAdapter(final ListViewContact contact) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// ONLINE Section Header
				if (contact.type == ContactDisplayType.ONLINE
						&& adapter.isEmpty()) {
					ListViewContact contactHeader = new ListViewContact(
							"Zip Phone contacts", null, null,
							ContactDisplayType.HEADER);
					adapter.addItem(contactHeader);
				}

				adapter.addItem(contact);
				adapter.notifyDataSetChanged();
			}
		});
	}
}
