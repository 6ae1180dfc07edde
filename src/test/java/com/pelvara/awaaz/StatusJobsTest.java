/*
 * Exercises StatusActivity, the contacts screen, against the stub server, with contacts from
 * TestProviders and online numbers from the app's DbHelper store. setUp calls TestPhone.start,
 * which sets up this phone and returns its number as me. Each test seeds contacts, server state or
 * stored numbers, builds the activity and reads the list through online(). That helper polls the
 * adapter until it holds an exact row count and returns the numbers of the ONLINE rows. The
 * expected counts are the rows the screen shows for the seeded contacts, not just the contact
 * count.
 */
package com.pelvara.awaaz;

import static com.pelvara.awaaz.TestPhone.idle;
import static com.pelvara.awaaz.TestPhone.newNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvara.awaaz.customclasses.ListViewContact;
import com.pelvara.awaaz.customclasses.ListViewContact.ContactDisplayType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.ContactsUpdateService;

/** The contacts screen: the first-run upload, the lists and the tap options. */
@RunWith(RobolectricTestRunner.class)
public class StatusJobsTest {

	private Application app;
	private String me;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		me = TestPhone.start(app);
	}

	/** Another phone's UDP message to the server, e.g. its "checkin". */
	static void signal(String operation, String number) throws IOException {
		// The JSON is built by concatenation, so operation and number must not contain quotes or
		// backslashes.
		byte[] data = ("{\"operation\":\"" + operation + "\",\"phoneNumber\":\"" + number + "\"}").getBytes();
		// A one-shot unbound socket: the datagram is sent to the loopback server port, no reply is
		// awaited, and the socket is closed by try-with-resources.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), Utils.SERVER_PORT));
		}
	}

	/** Waits for the list to hold the given number of rows; returns the numbers of its online rows. */
	private static List<String> online(StatusActivity status, int rows) throws InterruptedException {
		// Up to 100 rounds with 100 ms sleeps, about 10 s; each round idles the main looper so
		// that adapter updates posted from background threads are applied.
		for (int i = 0; i < 100; i++) {
			idle();
			ListAdapter adapter = status.getListView().getAdapter();
			// Only an exact count returns, so a list passing through another size on its way keeps
			// the loop waiting.
			if (adapter != null && adapter.getCount() == rows) {
				List<String> online = new ArrayList<String>();
				for (int r = 0; r < rows; r++) {
					ListViewContact contact = (ListViewContact) adapter.getItem(r);
					if (contact.type == ContactDisplayType.ONLINE)
						online.add(contact.phoneNumber);
				}
				return online;
			}
			Thread.sleep(100);
		}
		// fail throws, so the return below is never reached; it is only there because the method
		// must return a value.
		fail("the list did not reach " + rows + " rows");
		return null;
	}

	@Test
	public void firstRunUploadsContactsThenLists() throws Exception {
		TestProviders.addContact("Ann", "+" + newNumber());
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		assertEquals("Synchronizing contacts.. Please wait. ", ShadowToast.getTextOfLatestToast());
		// With contactsuploaded unset, the first run starts ContactsUpdateService; the test runs
		// that service itself on the next line.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(ContactsUpdateService.class.getName(), sync.getComponent().getClassName());
		// Once uploaded, the service's report fills the list: Ann suggested, and under all contacts.
		Robolectric.buildService(ContactsUpdateService.class, sync).create().startCommand(0, 1);
		assertEquals(List.of(), online(status, 4));
		// The service records the upload, so the next launch skips it.
		assertEquals("1", Utils.getPreference(app, "contactsuploaded"));
	}

	@Test
	public void listsContactsOnlineOnServerAndRefreshes() throws Exception {
		String friend = newNumber(), other = newNumber(), later = newNumber();
		// Sets up the server side: Ann's number is registered and checked in, then this phone's
		// first-run upload lists Ann's and Bob's hashed numbers separated by "|".
		GCM.register(app, "Ann", "", friend, "reg-" + friend);
		signal("checkin", friend);
		Map<String, String> upload = new HashMap<String, String>();
		upload.put("firstrun", "1");
		upload.put("myphonenumber", me);
		upload.put("phonenumbers", Utils.getHash(friend) + "|" + Utils.getHash(other));
		GCM.post(Utils.SERVER_PHONENOS_SUBMISSION_URL, upload);
		TestProviders.addContact("Ann", "+" + friend);
		TestProviders.addContact("Bob", "+" + other);
		// Marks the upload as done so the activity builds its lists without starting
		// ContactsUpdateService.
		Utils.setPreference(app, "contactsuploaded", "1");

		TestPhone.plainHttp(false); // the numbers to suggest are checked over HTTPS
		StatusActivity status;
		try {
			status = Robolectric.buildActivity(StatusActivity.class).setup().get();
			// Nothing stored yet: Bob suggested (Ann uses the app), then both under all contacts.
			assertEquals(List.of(), online(status, 5));
		} finally {
			TestPhone.plainHttp(true);
		}
		// Refreshing asks the server again; now Ann's number comes back online and the list grows
		// from 5 to 7 rows.
		shadowOf(status).clickMenuItem(R.id.action_refresh);
		assertEquals(List.of("+" + friend), online(status, 7));

		TestProviders.addContact("Carl", "+" + later);
		// Stores Carl's number as online straight in the database; the UPDATE_ONLINE_CONTACTS
		// broadcast makes the screen reread it, giving two online rows among 8.
		DbHelper db = new DbHelper(app);
		db.insertNumber(later, Utils.ContactsStatus.ONLINE);
		db.close();
		app.sendBroadcast(new Intent("com.pelvara.awaaz.UPDATE_ONLINE_CONTACTS"));
		assertEquals(2, online(status, 8).size());

		// The feedback item wraps a mail intent in a chooser; the mail is taken from the chooser's
		// EXTRA_INTENT and its first recipient is checked.
		shadowOf(status).clickMenuItem(R.id.action_send_feedback);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("feedback@voiceapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** Taps the online contact's row (the second) and picks the option. */
	private static void choose(ListView list, int option) {
		// Row index 1 is the online contact in the 6-row list that onlineContactOptions builds;
		// the options are 0 app call, 1 cellular call, 2 view contact and 3 ignore toggle.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		idle();
	}

	@Test
	public void onlineContactOptions() throws Exception {
		String friend = newNumber();
		long id = TestProviders.addContact("Ann", "+" + friend);
		DbHelper db = new DbHelper(app);
		db.insertNumber(friend, Utils.ContactsStatus.ONLINE);
		db.close();
		Utils.setPreference(app, "contactsuploaded", "1");
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		// Only the wait matters here: the list must reach its 6 rows before a row can be clicked.
		online(status, 6);
		ListView list = status.getListView();

		choose(list, 0);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("call", call.getStringExtra("notification"));
		assertEquals(friend, call.getStringExtra("phonenumber"));

		choose(list, 1);
		Intent cellular = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, cellular.getAction());
		assertEquals("tel:+" + friend, cellular.getDataString());
		// The dialer's broadcast for that call goes through, though Ann is online.
		assertEquals("+" + friend, ReceiverJobsTest.dial(app, "+" + friend));
		// The dial broadcast must not start any activity of its own.
		assertNull(shadowOf(app).getNextStartedActivity());

		choose(list, 2);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The contact URI carries the id that addContact returned.
		assertEquals("content://com.android.contacts/contacts/" + id, view.getDataString());

		// Ignoring writes the key DialerReceiver reads; tapping again removes it.
		choose(list, 3);
		// Adding to the ignore list asks for confirmation first; removing it does not, and only
		// shows the toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1", Utils.getPreference(app, "ignore_+" + friend));
		choose(list, 3);
		assertEquals("Removed from ignore list.", ShadowToast.getTextOfLatestToast());
		assertNull(Utils.getPreference(app, "ignore_+" + friend));
	}
}
