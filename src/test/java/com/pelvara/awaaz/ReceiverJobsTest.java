/*
 * Tests the app's broadcast receivers and the invitation suggestor by sending the broadcasts that
 * trigger them and checking what follows: preferences, notifications, started activities and
 * services, and log lines. TestPhone.start prepares the phone and returns its own number, and
 * newNumber gives fresh numbers so tests don't see each other's data. Receivers that hand work to
 * background threads are awaited by polling, sleeping briefly between main-looper idles, and
 * logged() scans the app's log tag for the expected messages.
 */
package com.pelvara.awaaz;

import static com.pelvara.awaaz.TestPhone.idle;
import static com.pelvara.awaaz.TestPhone.network;
import static com.pelvara.awaaz.TestPhone.newNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.pelvara.awaaz.activities.InvitationsActivity;
import com.pelvara.awaaz.activities.OutgoingOn3G;
import com.pelvara.awaaz.customclasses.ListViewContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import services.ContactsUpdateService;

/** The receivers and the invitation suggestor, each from the broadcast that starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {

	private Application app;
	private String me;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		me = TestPhone.start(app);
		DialerReceiver.bypass = false; // left set by an earlier test's cellular call, which had no broadcast
	}

	/** The dialer's ordered NEW_OUTGOING_CALL broadcast; returns the number the cellular call is left with. */
	static String dial(Application app, String number) {
		// The extra final receiver runs last in the ordered chain, so it reads the result data the
		// app's receiver left; the app leaves null when it takes the call over, as the first test
		// asserts.
		final String[] result = new String[1];
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		idle();
		return result[0];
	}

	/**
	 * Stores the number as an online app user in the app's database, which makes the dialer take
	 * calls to it over.
	 */
	private void online(String number) {
		DbHelper db = new DbHelper(app);
		db.insertNumber(number, Utils.ContactsStatus.ONLINE);
		db.close();
	}

	/**
	 * A dial to an online contact is cancelled and reopened in the app's call screen with the
	 * number passed without its plus; with Wi-Fi off, OutgoingOn3G is offered instead.
	 */
	@Test
	public void dialerTakesOverCallsToOnlineContacts() throws Exception {
		String friend = newNumber();
		online(friend);
		assertNull(dial(app, "+" + friend));
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("call", call.getStringExtra("notification"));
		assertEquals(friend, call.getStringExtra("phonenumber"));

		// Wi-Fi off sends the same dial to the choice screen.
		network(app, false);
		assertNull(dial(app, "+" + friend));
		Intent choice = shadowOf(app).getNextStartedActivity();
		assertEquals(OutgoingOn3G.class.getName(), choice.getComponent().getClassName());
		assertEquals(friend, choice.getStringExtra("phonenumber"));
	}

	/**
	 * Four numbers must pass through unchanged with no activity started: an emergency number, two
	 * service codes, and an online contact marked ignored.
	 */
	@Test
	public void dialerLetsCodesShortNumbersAndIgnoredContactsThrough() {
		String friend = newNumber();
		online(friend);
		// The ignore key holds the number with its plus.
		Utils.setPreference(app, "ignore_+" + friend, "1");
		// Online too: what "112", "*100#" and "#100#" would be cleaned to.
		Utils.setPreference(app, "countrycode", "49");
		online("49112");
		online("49100");
		for (String number : new String[] { "112", "*100#", "#100#", "+" + friend })
			assertEquals(number, dial(app, number));
		// Had any dial been taken over, an activity start would be queued here.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * A ringing cellular call must end an app call in progress; the test starts an outgoing app
	 * call to a registered number and waits for its teardown.
	 */
	@Test
	public void ringingCellularCallEndsAppCall() throws Exception {
		String callee = newNumber();
		// Registering the callee gives the call screen a number it can call.
		GCM.register(app, "", "", callee, "reg-" + callee);
		Intent intent = new Intent(app, MainActivity.class).putExtra("notification", "call").putExtra("phonenumber", callee);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertTrue(Utils.inCall());
		// A broadcast without a state changes nothing.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		assertTrue(Utils.inCall());
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		idle();
		// The end waits on the AsyncTask queue behind the call setup, freed once the callee says busy.
		for (int i = 0; i < 100 && !CallHelper.stopSending; i++) {
			// The busy signal is resent every 100 ms for up to 10 s, until stopSending is set.
			StatusJobsTest.signal("iambusy", callee);
			Thread.sleep(100);
		}
		// Up to 5 more seconds for callHelper to be cleared.
		for (int i = 0; i < 50 && MainActivity.callHelper != null; i++) {
			Thread.sleep(100);
			idle(); // the end's "terminate_app", posted last
		}
		assertNull(MainActivity.callHelper);
		assertTrue(main.isFinishing());
	}

	/**
	 * The untagged invite notification, or null when none is posted or it was cancelled.
	 */
	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(null, Utils.AwaazNotifications.INVITE_USER_NOTIFICATION.ordinal());
	}

	/** Waits for one of the messages in the app's log. */
	private void logged(String... messages) throws InterruptedException {
		// Rescans the whole log every 100 ms for up to 10 s; any exact match returns, so entries
		// logged earlier in the test count too.
		for (int i = 0; i < 100; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Zip Phone"))
				if (Arrays.asList(messages).contains(item.msg))
					return;
			Thread.sleep(100);
		}
		throw new AssertionError("not logged: " + Arrays.toString(messages));
	}

	/**
	 * Inserts an outgoing call-log row, timed now, lasting the given number of seconds.
	 */
	private void addCall(String number, String name, int seconds) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		call.put(CallLog.Calls.DURATION, seconds);
		call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		call.put(CallLog.Calls.CACHED_NAME, name);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
	}

	/**
	 * The follow-up's first action turns off invites to this one number, after which an idle phone
	 * state only logs the refusal and posts nothing; its second action disables invites for
	 * everyone.
	 */
	@Test
	public void neverForOneOrForEveryone() throws Exception {
		String number = "+" + newNumber();
		app.sendBroadcast(new Intent(CallReceiver.INVITATION_RECEIVER_NEVER).putExtra("number", number).putExtra("name", "Carol"));
		idle();
		Notification never = notification();
		assertEquals("Carol", never.actions[0].title);
		never.actions[0].actionIntent.send();
		idle();
		// The per-number key is invite_ plus the number with its plus; 0 turns it off.
		assertEquals("0", Utils.getPreference(app, "invite_" + number));
		assertNull(notification());

		addCall(number, "Carol", 120);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		idle();
		// The after-call check runs on a background thread, so the log is polled rather than
		// checked at once.
		logged("Invitations not allowed for user");
		assertNull(notification());

		// The saved second action still fires after its notification was cancelled.
		never.actions[1].actionIntent.send();
		idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_disable_invites", false));
	}

	/**
	 * Each Not Now adds one to invites_declined, which starts absent.
	 */
	@Test
	public void notNowIsCountedForTheNextInvite() throws Exception {
		String number = "+" + newNumber();
		Intent notNow = new Intent(CallReceiver.INVITATION_RECEIVER_NO).putExtra("number", number).putExtra("name", "Dave");
		assertNull(Utils.getPreference(app, "invites_declined"));
		app.sendBroadcast(notNow);
		idle();
		assertEquals("1", Utils.getPreference(app, "invites_declined"));
		app.sendBroadcast(notNow);
		idle();
		assertEquals("2", Utils.getPreference(app, "invites_declined"));

		// Invites to this number are off, so the invite thread ends here whichever way the count's
		// draw goes, and leaves no notification to a later test.
		Utils.setPreference(app, "invite_" + number, "0");
		addCall(number, "Dave", 120);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		idle();
		// The invite thread logs the count it read before deciding.
		logged("invites_declined: 2");
		// Either message ends the thread without posting.
		logged("Skipping invite.", "Invitations not allowed for user");
	}

	/**
	 * The referrer extra is logged as received.
	 */
	@Test
	public void installReferrerIsLogged() throws Exception {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
		idle();
		logged("Referrer is: utm_source=friend");
	}

	/**
	 * A power-connected broadcast runs the charger jobs: the suggestor and the contacts sync.
	 */
	private void chargerConnected() {
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		idle();
	}

	/**
	 * The first charge only stamps and counts; two days later the suggestor totals outgoing call
	 * time per number not on the app and posts an invite listing them, longest total first.
	 */
	@Test
	public void suggestorTotalsCallsOfNonUsers() throws Exception {
		chargerConnected();
		// ISCount counts suggestor runs; the first run sets it to 1.
		assertEquals("1", Utils.getPreference(app, "ISCount"));
		long stamp = Long.parseLong(Utils.getPreference(app, "ISLastTime"));
		assertTrue(System.currentTimeMillis() - stamp < 60000);
		assertNull(notification());

		// Two days later (the stamp moved back, as the app reads the real clock).
		Utils.setPreference(app, "ISLastTime", String.valueOf(stamp - Duration.ofDays(2).plusMinutes(1).toMillis()));
		// The third number is registered below, so calls to it are left out.
		String ann = "+" + newNumber(), bob = "+" + newNumber(), user = newNumber();
		GCM.register(app, "", "", user, "reg-" + user);
		addCall(ann, "Ann", 60);
		addCall(bob, "Bob", 100);
		// The first number's two calls add to 60 + 90 = 150 s, ahead of the second's 100 s, which
		// fixes the order asserted below; the 500 s call to the registered number is excluded.
		addCall(ann, "Ann", 90);
		addCall("+" + user, "Carl", 500);
		TestPhone.plainHttp(false); // the call log's numbers are checked over HTTPS
		try {
			chargerConnected();
			for (int i = 0; i < 100 && notification() == null; i++) {
				Thread.sleep(100);
				idle();
			}
		} finally {
			TestPhone.plainHttp(true);
		}
		Notification talk = notification();
		assertEquals("Talk for free!", shadowOf(talk).getContentTitle());
		// The content intent opens InvitationsActivity with the ranked contacts as a serializable
		// extra.
		Intent open = shadowOf(talk.contentIntent).getSavedIntent();
		assertEquals(InvitationsActivity.class.getName(), open.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ArrayList<ListViewContact> contacts = (ArrayList<ListViewContact>) open.getSerializableExtra("contacts");
		assertEquals(2, contacts.size());
		assertEquals(ann, contacts.get(0).phoneNumber);
		assertEquals(150, contacts.get(0).callDuration);
		assertEquals(bob, contacts.get(1).phoneNumber);
		assertEquals("2", Utils.getPreference(app, "ISCount"));
	}

	/**
	 * The charger starts a contacts sync without upload at most once a day; when the service finds
	 * the address book changed, its report starts a full sync.
	 */
	@Test
	public void chargerSyncsAtMostOnceADay() throws Exception {
		TestProviders.addContact("Ann", "+" + newNumber());
		Utils.setPreference(app, "contactsuploaded", "1");
		// The stored hash is made from other text, so the service sees a change.
		Utils.setPreference(app, "contactshash", Utils.getHash("an older address book"));
		chargerConnected();
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(ContactsUpdateService.class.getName(), sync.getComponent().getClassName());
		// The default of true makes a missing extra fail here.
		assertFalse(sync.getBooleanExtra("upload", true));
		chargerConnected();
		// A second charge the same day starts nothing.
		assertNull(shadowOf(app).getNextStartedService());

		// The address book changed since the upload: the service's report queues a full sync.
		Robolectric.buildService(ContactsUpdateService.class, sync).create().startCommand(0, 1);
		// The report reaches the receiver's handler on the main looper, which resets the flag and starts the service.
		Intent full = null;
		// Polls up to 10 s; the handler runs on the main looper, so each round idles it.
		for (int i = 0; i < 100 && (full = shadowOf(app).getNextStartedService()) == null; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals("0", Utils.getPreference(app, "contactsuploaded"));
		assertEquals(ContactsUpdateService.class.getName(), full.getComponent().getClassName());
		// The full sync's intent carries no upload extra at all.
		assertFalse(full.hasExtra("upload"));
	}
}
