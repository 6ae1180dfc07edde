/*
 * Opens several screens under Robolectric with the intents and extras their callers use, and
 * checks what they show, send or store. Most checks read Robolectric shadows: the latest dialog,
 * the next started activity, the last SMS recorded by the SmsManager shadow. Tests that reach the
 * server call StubServer.ensureStarted and use fresh numbers from newNumber, so state left by
 * other tests does not collide. The contacts tests seed TestProviders before the screen loads.
 * Waits poll in 100 ms steps because those results arrive asynchronously.
 */
package com.pelvara.awaaz;

import static com.pelvara.awaaz.TestPhone.idle;
import static com.pelvara.awaaz.TestPhone.newNumber;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.pelvara.awaaz.activities.InvitationsActivity;
import com.pelvara.awaaz.activities.OutgoingOn3G;
import com.pelvara.awaaz.customclasses.CustomContactsAdapter;
import com.pelvara.awaaz.customclasses.ListViewContact;
import com.pelvara.awaaz.customclasses.ListViewContact.ContactDisplayType;
import com.pelvara.awaaz.customclasses.MapUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Settings, OutgoingOn3G, InvitationsActivity, the contacts list, MapUtil and GCM, opened from the intents their callers build. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestProviders.install();
	}

	/** Taps the row of the preference with the given key on the settings list. */
	private static void tapPreference(SettingsActivity settings, String key) {
		// Pending work runs first so the adapter is filled before it is scanned, and again after
		// the tap so its effect, such as a toggled value or an opened dialog, is in place.
		idle();
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches the row by identity with the Preference object; a key without a row taps
			// nothing, and the caller's assertion then fails.
			if (list.getAdapter().getItem(i) == settings.findPreference(key))
				list.performItemClick(null, i, i);
		}
		idle();
	}

	@Test
	public void settingsChangePreferencesAndBitrate() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		tapPreference(settings, "pref_debug");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_debug", false));

		tapPreference(settings, "pref_bitrate");
		BitrateSelector dialog = (BitrateSelector) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seekBarBitrate)).setProgress(13);
		dialog.findViewById(R.id.buttonBitrateOk).performClick();
		assertEquals("16000", Utils.getPreference(app, "pref_bitrate"));
		// OK both writes the string preference and updates the cached static Utils.prefBitrate.
		assertEquals(16000, Utils.prefBitrate);
	}

	/**
	 * Builds OutgoingOn3G as a caller would, taps the given dialog button and returns what it
	 * launched; either choice must finish the activity.
	 */
	private Intent choose(int button) {
		Intent intent = new Intent(app, OutgoingOn3G.class).putExtra("phonenumber", "15551234567");
		OutgoingOn3G activity = Robolectric.buildActivity(OutgoingOn3G.class, intent).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void outgoingOn3GCallsWithAppOrCellular() {
		// This local hides the app field; it holds the intent for the in-app call.
		Intent app = choose(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
		assertEquals("call", app.getStringExtra("notification"));
		assertEquals("15551234567", app.getStringExtra("phonenumber"));

		Intent cellular = choose(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Intent.ACTION_CALL, cellular.getAction());
		// The cellular call dials the number with a plus added.
		assertEquals("tel:+15551234567", cellular.getDataString());
	}

	private InvitationsActivity openInvitations(String... numbers) {
		ArrayList<ListViewContact> contacts = new ArrayList<ListViewContact>();
		for (String number : numbers) {
			ListViewContact contact = new ListViewContact("Friend " + number, "+" + number, null,
					ContactDisplayType.SUGGESTED);
			// Every contact starts selected; a test excludes a contact by unchecking its row
			// through the UI.
			contact.setSelected(true);
			contacts.add(contact);
		}
		Intent intent = new Intent(app, InvitationsActivity.class).putExtra("contacts", contacts);
		InvitationsActivity activity = Robolectric.buildActivity(InvitationsActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	@Test
	public void invitationsGoToCheckedContactsOnly() throws Exception {
		StubServer.ensureStarted();
		Utils.setPreference(app, "phonenumber", newNumber());
		String checked = newNumber(), unchecked = newNumber();
		InvitationsActivity activity = openInvitations(checked, unchecked);
		ListView list = (ListView) activity.findViewById(R.id.invitations_listview);
		assertEquals(2, list.getChildCount());
		// Row 1 holds the second number, so only the first stays checked.
		list.getChildAt(1).findViewById(R.id.setup_share_sms_listview_checkbox).performClick();

		shadowOf(activity).clickMenuItem(R.id.action_share);
		assertTrue(activity.isFinishing());
		// One SMS at a time, in list order: the checked one, and nothing after it.
		awaitSms("+" + checked);
		// Gives a wrongly sent second SMS time to replace the last recorded one before the final
		// check.
		Thread.sleep(1000);
		assertEquals("+" + checked, lastSms());
	}

	static String lastSms() {
		TextSmsParams params = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Null until an SMS is sent; only the latest message is recorded, so callers compare just
		// its destination.
		return params == null ? null : params.getDestinationAddress();
	}

	/** Waits up to 10 s for the app to send an SMS to the number. */
	static void awaitSms(String number) throws InterruptedException {
		// Up to 100 polls of 100 ms; a null result just keeps the loop going.
		for (int i = 0; i < 100 && !number.equals(lastSms()); i++)
			Thread.sleep(100);
		assertEquals(number, lastSms());
	}

	@Test
	public void invitationsCanBeTurnedOff() {
		InvitationsActivity activity = openInvitations(newNumber());
		activity.findViewById(R.id.invitations_disable).performClick();
		assertTrue(activity.isFinishing());
		// Reloaded so the static flag reflects what the button stored.
		Utils.loadPreferences(app);
		assertTrue(Utils.prefDisableInvites);
	}

	@Test
	public void contactsListShowsSectionsAndTapOptions() throws Exception {
		StubServer.ensureStarted();
		String online = newNumber(), other = newNumber();
		TestProviders.addContact("Alice", "+" + online);
		TestProviders.addContact("Bob", "+" + other);
		Utils.setPreference(app, "phonenumber", newNumber());
		Utils.setPreference(app, "contactsuploaded", "1");
		DbHelper db = new DbHelper(app);
		db.insertNumber(online, Utils.ContactsStatus.ONLINE);
		db.close();

		StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		ListView list = status.getListView();
		// Polls up to 10 s until the adapter exists and has all eight rows: three headers and five
		// contacts.
		for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 8); i++) {
			idle();
			Thread.sleep(100);
		}
		ListAdapter adapter = list.getAdapter();
		// Zip Phone contacts, suggested (both non-users) and all contacts, each under its header.
		ContactDisplayType[] types = new ContactDisplayType[adapter.getCount()];
		for (int i = 0; i < types.length; i++)
			types[i] = ((ListViewContact) adapter.getItem(i)).type;
		assertArrayEquals(new ContactDisplayType[] { ContactDisplayType.HEADER, ContactDisplayType.ONLINE,
				ContactDisplayType.HEADER, ContactDisplayType.SUGGESTED, ContactDisplayType.SUGGESTED,
				ContactDisplayType.HEADER, ContactDisplayType.ALL, ContactDisplayType.ALL }, types);
		// Row 0 is a header, built fresh to read its label.
		View header = adapter.getView(0, null, list);
		assertEquals("Zip Phone contacts", ((TextView) header.findViewById(R.id.textSeparator)).getText().toString());

		// Row 1 is the online contact and gets the full menu; rows 3 and 7 are non-users and only
		// get an invite.
		assertArrayEquals(new CharSequence[] { "Zip Phone Call", "Cellular Call", "View Contact",
				"Disable Automatic Outgoing" }, tapRow(list, 1));
		assertArrayEquals(new CharSequence[] { "Invite to Zip Phone" }, tapRow(list, 3));
		assertArrayEquals(new CharSequence[] { "Invite to Zip Phone" }, tapRow(list, 7));
	}

	private static CharSequence[] tapRow(ListView list, int position) {
		// Builds a fresh row view rather than using the ListView's children, and checks that its
		// ViewHolder shows the item's number before clicking.
		View row = list.getAdapter().getView(position, null, list);
		CustomContactsAdapter.ViewHolder holder = (CustomContactsAdapter.ViewHolder) row.getTag();
		assertEquals(((ListViewContact) list.getAdapter().getItem(position)).phoneNumber, holder.phoneTextView.getText().toString());
		list.performItemClick(row, position, position);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	@Test
	public void mapUtilOrdersByValueLargestFirst() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("short", 5);
		map.put("long", 300);
		map.put("middle", 40);
		// Values 300, 40 and 5 come back as long, middle, short, whatever order the HashMap holds
		// them in.
		assertArrayEquals(new Object[] { "long", "middle", "short" }, MapUtil.sortByValue(map).keySet().toArray());
	}

	@Test
	public void gcmRegistersOnServerAndPostFailsOnError() throws Exception {
		StubServer.ensureStarted();
		// Cleared first, so the assertion after register shows that GCM.register set it.
		GCMRegistrar.setRegisteredOnServer(app, false);
		String number = newNumber();
		GCM.register(app, "Ann", "ann@example.com", number, "reg-" + number);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		// A user now, so not among the numbers to invite.
		assertEquals("", Utils.readURL(Utils.CHECK_CURRENT_USERS_URL + "phonenumbers=" + number, 5));

		// post must turn an error reply into an IOException; reaching fail means it returned
		// normally.
		try {
			GCM.post("http://voip.example/missing.php", new HashMap<String, String>());
			fail("a 404 must throw");
		} catch (IOException expected) {
		}
	}
}
