/*
 * Runs the app's background parts against the server that Utils' URLs and port point to.
 * GCMIntentService receives pushes that are either built by hand (push) or fetched from the server
 * for this phone (deliverPushes). A DatagramSocket plays a remote caller, and the server's
 * whosonlinev2 view is polled to see what it has recorded. setUp starts the phone through
 * TestPhone.start, keeps its number in me, and creates the single GCMIntentService that every
 * helper feeds. Most tests first link two numbers through register or upload, then trigger a path
 * and poll the server, DbHelper, or the AlarmManager and NotificationManager shadows; tearDown
 * clears the static handler and the caller socket.
 */
package com.pelvara.awaaz;

import static com.pelvara.awaaz.TestPhone.idle;
import static com.pelvara.awaaz.TestPhone.network;
import static com.pelvara.awaaz.TestPhone.newNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import services.ContactsUpdateService;

/** The pushes, ServerUpdate, the contacts upload and the network receivers, each from its start. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {

	private Application app;
	private String me;
	private GCMIntentService gcm;
	/**
	 * Created lazily by fromCaller and reused, so callerHears reads on the port sent as
	 * internalPort.
	 */
	private DatagramSocket caller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		me = TestPhone.start(app);
		gcm = Robolectric.buildService(GCMIntentService.class).create().get();
	}

	@After
	public void tearDown() {
		ContactsUpdateService.handler = null;
		if (caller != null)
			caller.close();
	}

	/** Waits until whosonlinev2 lists the number as online or offline for the viewer. */
	static void awaitListed(String viewer, String state, String number) throws Exception {
		// Up to 50 reads 100 ms apart; when the state key is absent the check simply fails and the
		// loop retries.
		for (int i = 0; i < 50; i++) {
			String json = Utils.readURL(Utils.WHOS_ONLINE_URL + "myphonenumber=" + viewer, 5);
			// Matching the quoted number keeps 123 from matching inside 41234.
			if (new ObjectMapper().readTree(json).path(state).toString().contains("\"" + number + "\""))
				return;
			Thread.sleep(100);
		}
		fail(number + " not " + state + " for " + viewer);
	}

	private static void upload(String from, String... numbers) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("firstrun", "1");
		params.put("myphonenumber", from);
		StringBuilder hashes = new StringBuilder();
		for (String number : numbers)
			hashes.append(hashes.length() > 0 ? "|" : "").append(Utils.getHash(number));
		params.put("phonenumbers", hashes.toString());
		GCM.post(Utils.SERVER_PHONENOS_SUBMISSION_URL, params);
	}

	private ScheduledAlarm serverUpdateAlarm() {
		// Only the next scheduled alarm is checked; it must start ServerUpdate and repeat every
		// half hour.
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(ServerUpdate.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
		return alarm;
	}

	private void push(String... keyValues) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Arguments are read as key, value pairs in turn.
		for (int i = 0; i < keyValues.length; i += 2)
			intent.putExtra(keyValues[i], keyValues[i + 1]);
		// onMessage is called directly, then idle runs what it posted, before the test asserts.
		gcm.onMessage(app, intent);
		idle();
	}

	/** The server's pushes for this phone, handed to GCMIntentService as GCMBroadcastReceiver does. */
	private void deliverPushes() throws Exception {
		for (int i = 0; i < 50; i++) {
			// Each pass asks for queued pushes and hands every RECEIVE intent started since to
			// onMessage; other started services are consumed and dropped. Up to 50 passes 100 ms
			// apart.
			GCMRegistrar.fetchPushes(app);
			idle();
			boolean any = false;
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
				if ("com.google.android.c2dm.intent.RECEIVE".equals(started.getAction())) {
					gcm.onMessage(app, started);
					any = true;
				}
			}
			if (any)
				return;
			Thread.sleep(100);
		}
		fail("no push");
	}

	/** Registers this phone as the GCM stand-in and GCMIntentService do. */
	private void register() {
		GCMRegistrar.register(app, Utils.SENDER_ID);
		idle();
		Intent registration;
		do
			registration = shadowOf(app).getNextStartedService();
		while (!registration.hasExtra("registration_id"));
		// The following isRegisteredOnServer checks depend on passing the id here.
		gcm.onRegistered(app, registration.getStringExtra("registration_id"));
	}

	/** A caller's operation for this phone, sent to the server as Utils.sendMessageToServer does. */
	private void fromCaller(String operation) throws Exception {
		if (caller == null) {
			caller = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			// A 5 s timeout makes a missing reply fail callerHears instead of hanging.
			caller.setSoTimeout(5000);
		}
		// The JSON carries a fixed caller number, this phone as phonecallto, and the socket's own
		// loopback port.
		byte[] data = ("{\"operation\":\"" + operation + "\",\"phoneNumber\":\"15550000001\",\"phonecallto\":\"" + me
				+ "\",\"internalIP\":\"127.0.0.1\",\"internalPort\":\"" + caller.getLocalPort() + "\"}").getBytes();
		caller.send(new DatagramPacket(data, data.length, InetAddress.getByName("voip.example"), Utils.SERVER_PORT));
		// The operation must lead to a push for this phone; deliverPushes fails after about 5 s
		// otherwise.
		deliverPushes();
	}

	private String callerHears() throws Exception {
		DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
		caller.receive(answer);
		return new String(answer.getData(), 0, answer.getLength());
	}

	@Test
	public void registrationReachesServerAndStartsUpdates() throws Exception {
		register();
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		String friend = newNumber();
		upload(friend, me);
		// Uploading from friend with me listed makes me show under friend's offline numbers; idle
		// then lets the ServerUpdate alarm be scheduled.
		awaitListed(friend, "offline", me);
		idle();
		serverUpdateAlarm();
	}

	@Test
	public void incomingCallIsRejectedWhenBusyOrWithoutData() throws Exception {
		register();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// An off-hook cellular call state must draw the busy reply.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		fromCaller("call");
		assertEquals("Error: client is busy", callerHears());

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		network(app, false);
		// With no network and pref_3gincoming off, the reply becomes no data.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_3gincoming", false).commit();
		fromCaller("call");
		assertEquals("Error: client has no data", callerHears());
	}

	@Test
	public void incomingCallStartsCallSetupUntilCancelled() throws Exception {
		register();
		fromCaller("call");
		// The server hands the caller this phone's address once the call setup asked for the caller's.
		assertTrue(new ObjectMapper().readTree(callerHears()).path("clientExternalPort").asInt() > 0);
		// stopSending stays false while the setup runs, and call_cancelled sets it.
		assertFalse(CallHelper.stopSending);
		fromCaller("call_cancelled");
		assertTrue(CallHelper.stopSending);
	}

	@Test
	public void callSetupWithoutCallerPortEnds() throws Exception {
		register();
		caller = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// This time the call carries no internalIP or internalPort and the push gives port 0; the
		// setup must give up and set stopSending within about 5 s.
		byte[] call = ("{\"operation\":\"call\",\"phoneNumber\":\"15550000001\",\"phonecallto\":\"" + me + "\"}").getBytes();
		caller.send(new DatagramPacket(call, call.length, InetAddress.getByName("voip.example"), Utils.SERVER_PORT));
		push("notification", "incoming_call", "phone_number", "15550000001", "external_ip", "127.0.0.1",
				"external_port", "0", "internal_ip", "127.0.0.1", "internal_port", "0");
		for (int i = 0; i < 50 && !CallHelper.stopSending; i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(CallHelper.stopSending);
	}

	private long statusUpdates() {
		// Counts every status broadcast sent during the test, so the expected values are running
		// totals.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.pelvara.awaaz.UPDATE_ONLINE_CONTACTS".equals(i.getAction())).count();
	}

	@Test
	public void contactPushesUpdateStoreAndNotify() {
		String friend = newNumber();
		TestProviders.addContact("Ann", "+" + friend);
		DbHelper db = new DbHelper(app);
		// The online and offline pushes flip the stored status, each adding one broadcast.
		push("notification", "contact_online", "phone_number", friend);
		assertTrue(db.checkNumber(friend, Utils.ContactsStatus.ONLINE));
		assertEquals(1, statusUpdates());
		push("notification", "contact_offline", "phone_number", friend);
		assertFalse(db.checkNumber(friend, Utils.ContactsStatus.ONLINE));
		assertEquals(2, statusUpdates());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push("notification", "contact_joined_awaaz", "phone_number", friend);
		assertEquals("Ann signed up", shadowOf(shadowOf(notifications).getNotification(null,
				Utils.AwaazNotifications.USER_SIGNED_UP_NOTIFICATION.ordinal())).getContentTitle());
		push("notification", "server_notification", "text", "Maintenance tonight");
		assertEquals("Maintenance tonight", shadowOf(shadowOf(notifications).getNotification(null,
				Utils.AwaazNotifications.SERVER_NOTIFICATION.ordinal())).getContentText());
		// The deleted-messages notice uses id 0 without a tag.
		gcm.onDeletedMessages(app, 3);
		assertEquals("Received a deleted message.", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());

		// A push with no notification field changes nothing: still 2 notifications and 2
		// broadcasts.
		push("phone_number", friend);
		// The deleted-messages notice (id 0) took the place of the server notification (ordinal 0).
		assertEquals(2, shadowOf(notifications).size());
		assertEquals(2, statusUpdates());
	}

	@Test
	public void serverUpdateChecksInSoContactsSeeNumberOnline() throws Exception {
		String friend = newNumber();
		// onRegistered is never called, so the poll below waits for the ServerUpdate command to
		// make me online.
		GCMRegistrar.register(app, Utils.SENDER_ID);
		upload(friend, me);
		Robolectric.buildService(ServerUpdate.class, new Intent(app, ServerUpdate.class)).create().startCommand(0, 1);
		awaitListed(friend, "online", me);
	}

	/** Runs the contacts sync; waits for its report, which reaches the handler on the handler's looper. */
	private ContactsUpdateService sync() throws Exception {
		final CountDownLatch completed = new CountDownLatch(1);
		// dispatchMessage is overridden so the looper check runs on the thread that dispatches; a
		// report dispatched on another looper never counts down.
		ContactsUpdateService.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void dispatchMessage(Message msg) {
				if (msg.what == ContactsUpdateService.SYNC_COMPLETED && Looper.myLooper() == Looper.getMainLooper())
					completed.countDown();
			}
		};
		ContactsUpdateService service = Robolectric.buildService(ContactsUpdateService.class).create().startCommand(0, 1).get();
		// Polls up to 10 s, idling the main looper so the message gets dispatched.
		for (int i = 0; i < 100 && completed.getCount() > 0; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(0, completed.getCount());
		return service;
	}

	@Test
	public void failedContactsUploadIsNotMarkedDone() throws Exception {
		Utils.setPreference(app, "countrycode", "49");
		// Without the phone's own number the server turns the upload down.
		Utils.removePreference(app, "phonenumber");
		TestProviders.addContact("Ann", "+" + newNumber());
		sync();
		// Neither marker is written when the server turns the upload down.
		assertNull(Utils.getPreference(app, "contactsuploaded"));
		assertNull(Utils.getPreference(app, "contactshash"));

		// A batch of 500 turned down ends the sync: its notification goes and the service stops.
		String[] numbers = new String[499];
		for (int i = 0; i < numbers.length; i++)
			numbers[i] = "+" + newNumber();
		TestProviders.addContact("Bob", numbers);
		// sync returns the service so its stopSelf state can be read.
		assertTrue(shadowOf(sync()).isStoppedBySelf());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertNull(Utils.getPreference(app, "contactsuploaded"));
	}

	@Test
	public void contactsUpdateUploadsEveryNumberHash() throws Exception {
		Utils.setPreference(app, "countrycode", "49");
		String a = newNumber(), b = newNumber(), c = "49" + newNumber();
		// Three spellings: +, the 00 prefix, and 0 followed by the number without the country code
		// 49 from the preference; all must reach the server.
		TestProviders.addContact("Ann", "+" + a, "00" + b);
		TestProviders.addContact("Cid", "0" + c.substring(2));
		for (String number : new String[] { a, b, c })
			GCM.register(app, "", "", number, "reg-" + number);
		TestPhone.plainHttp(false); // the hashes go over HTTPS
		// plainHttp is restored in finally so a failing sync can't leave later tests on HTTPS.
		try {
			sync();
		} finally {
			TestPhone.plainHttp(true);
		}
		for (String number : new String[] { a, b, c })
			awaitListed(me, "offline", number);
		// The expected hash is over the contacts' numbers as written, concatenated in order, not
		// over normalized forms.
		String hash = Utils.getHash("+" + a + "00" + b + "0" + c.substring(2));
		assertEquals(hash, Utils.getPreference(app, "contactshash"));
		assertEquals(hash, Utils.getPreference(app, "draftcontactshash"));
		assertEquals("1", Utils.getPreference(app, "contactsuploaded"));
	}

	@Test
	public void bootSetsServerUpdateAlarm() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Firing the alarm must start ServerUpdate; serverUpdateAlarm also checks its half-hour
		// interval.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(serverUpdateAlarm());
		assertEquals(ServerUpdate.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void wifiFetchesContactsAfterDelay() throws Exception {
		String friend = newNumber();
		GCM.register(app, "", "", friend, "reg-" + friend);
		upload(me, friend);
		DbHelper db = new DbHelper(app);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// No alarm at 9 s and one at 10 s pins the receiver's delay between 9 and 10 s of looper
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		serverUpdateAlarm();
		// Polls up to 5 s for the friend to be stored as offline.
		for (int i = 0; i < 50 && !db.checkNumber(friend, Utils.ContactsStatus.OFFLINE); i++)
			Thread.sleep(100);
		assertTrue(db.checkNumber(friend, Utils.ContactsStatus.OFFLINE));
	}

	@Test
	public void cellularDataWithoutCellularCallsSendsOffline() throws Exception {
		String friend = newNumber();
		GCM.register(app, "", "", me, "reg-" + me);
		// A checkin from a fresh socket puts me online first, so the later switch to offline can
		// be seen.
		Utils.sendMessageToServer(new DatagramSocket(), app, null, "checkin");
		upload(friend, me);
		awaitListed(friend, "online", me);

		network(app, false);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_3gincoming", false).commit();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// 10 s of looper time covers the receiver's delay, as in the Wi-Fi test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		awaitListed(friend, "offline", me);
	}
}
