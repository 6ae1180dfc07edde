/*
 * Tests the app's server operations against a local stub server, calling the app's own classes
 * instead of building raw requests. Each test takes fresh numbers from newNumber, so registrations
 * left on the shared stub from other tests do not interfere. actAs sets which number the app
 * believes it is before each request. Results that arrive asynchronously are polled for about five
 * seconds: 50 tries 100 ms apart. Datagram operations go through sendToServer, and receive reads
 * the server's answer on the same socket.
 */
package com.pelvara.awaaz;

import static com.pelvara.awaaz.TestPhone.newNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app's server jobs against the stub server, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// The stub server is started once and shared by all tests; the network is reported as
		// connected before every test.
		StubServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		TestPhone.network(app, true);
	}

	private void actAs(String number) {
		// The preference "phonenumber" is where the app reads this phone's own number from when it
		// builds its requests.
		Utils.setPreference(app, "phonenumber", number);
	}

	/** Sends the operation through Utils.sendMessageToServer; returns its socket once it is sent. */
	private DatagramSocket sendToServer(String operation, String to) throws Exception {
		// Counts down when the socket actually sends. The test therefore waits for the datagram to
		// leave even if sendMessageToServer returns before sending, and the answer can be read
		// from that same socket afterwards.
		final CountDownLatch sent = new CountDownLatch(1);
		DatagramSocket socket = new DatagramSocket() {
			@Override
			public void send(DatagramPacket packet) throws IOException {
				super.send(packet);
				sent.countDown();
			}
		};
		Utils.sendMessageToServer(socket, app, to, operation);
		assertTrue(sent.await(5, TimeUnit.SECONDS));
		return socket;
	}

	private static String receive(DatagramSocket socket) throws IOException {
		// A missing answer fails after 5 s with a timeout instead of hanging. Answers longer than
		// 1024 bytes would be cut off.
		socket.setSoTimeout(5000);
		DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
		socket.receive(answer);
		return new String(answer.getData(), 0, answer.getLength());
	}

	@Test
	public void checkedInContactIsOnline() throws Exception {
		String me = newNumber(), friend = newNumber();
		// The friend registers and checks in under its own number, so the server has it as online
		// before the other number asks.
		actAs(friend);
		GCM.register(app, "Friend", "", friend, "reg-" + friend);
		sendToServer("checkin", null);
		actAs(me);
		Map<String, String> upload = new HashMap<String, String>();
		upload.put("firstrun", "1");
		upload.put("myphonenumber", me);
		// The upload sends hashes, not the plain numbers, separated by "|". It mixes the friend
		// with a number that was never registered.
		upload.put("phonenumbers", Utils.getHash(friend) + "|" + Utils.getHash(newNumber()));
		GCM.post(Utils.SERVER_PHONENOS_SUBMISSION_URL, upload);

		DbHelper db = new DbHelper(app);
		// Polls until the contacts refresh has stored the friend as ONLINE in the local database,
		// for at most 50 × 100 ms.
		for (int i = 0; i < 50 && !db.checkNumber(friend, Utils.ContactsStatus.ONLINE); i++) {
			Utils.getContactsFromServer(app);
			Thread.sleep(100);
		}
		assertTrue(db.checkNumber(friend, Utils.ContactsStatus.ONLINE));
	}

	@Test
	public void relayInitGetsRelayAddressAndForwards() throws Exception {
		String me = newNumber(), other = newNumber();
		// Relay reads the caller's number from this static field, not from preferences.
		Utils.phoneNumber = me;
		Relay.init(other);
		// Relay.init learns the relay address in the background; a port of 0 means no answer has
		// arrived yet.
		for (int i = 0; i < 50 && Relay.remotePort == 0; i++)
			Thread.sleep(100);
		assertEquals("127.0.0.1", Relay.remoteIP);
		assertEquals(Utils.SERVER_RELAY_PORT, Relay.remotePort);

		// The other phone joins; then a datagram from this phone's relay port reaches it.
		InetAddress relay = InetAddress.getByName(Relay.remoteIP);
		DatagramSocket otherSide = new DatagramSocket();
		otherSide.setSoTimeout(5000);
		AwaazDataPacket init = new AwaazDataPacket(AwaazDataPacket.PacketType.RELAY_INIT);
		// The joining side writes its own number first and then the peer's, the reverse of this
		// phone's view.
		init.write((other + "|" + me).getBytes());
		byte[] bytes = Serializer.serialize(init);
		otherSide.send(new DatagramPacket(bytes, bytes.length, relay, Relay.remotePort));
		// Waits for the relay to answer the join before any forwarding is tested.
		otherSide.receive(new DatagramPacket(new byte[1024], 1024));
		DatagramSocket mySide = null;
		// Retries every 50 ms, about 2.5 s in all, until Relay releases the port. The test then
		// sends from the same local port the relay knows for this phone.
		for (int i = 0; mySide == null; i++) {
			try {
				mySide = new DatagramSocket(Relay.localPort, relay); // once Relay has closed it
			} catch (SocketException e) {
				if (i > 50)
					throw e;
				Thread.sleep(50);
			}
		}
		mySide.send(new DatagramPacket("voice".getBytes(), 5, relay, Relay.remotePort));
		DatagramPacket got = new DatagramPacket(new byte[1024], 1024);
		// The payload arrives unchanged at the other side, which shows that the relay matched the
		// two ports up.
		otherSide.receive(got);
		assertEquals("voice", new String(got.getData(), 0, got.getLength()));
		mySide.close();
		otherSide.close();
	}

	@Test
	public void checkCurrentUsersListsNonUsers() throws Exception {
		String user = newNumber(), nonUser = newNumber();
		GCM.register(app, "", "", user, "reg-" + user);
		// A list that contains a registered number gives "1"; the next line shows that a list of
		// only an unregistered number gives "0".
		assertEquals("1", Utils.readURL(Utils.CHECK_CURRENT_USERS_URL + "phonenumbers=" + user + "|" + nonUser, 5));
		// CallReceiver's https URL, with the server's self-signed certificate
		assertEquals("0", Utils.readURL("https://invites.example/checkCurrentUsers.php?phonenumbers=" + nonUser, 5));
	}

	@Test
	public void callToUnknownNumberGetsServerError() throws Exception {
		actAs(newNumber());
		// The callee was never registered, so the server answers the call datagram with a text
		// error instead of addresses.
		assertTrue(receive(sendToServer("call", newNumber())).startsWith("Error: "));
	}

	@Test
	public void callReturnGivesBothSidesTheirAddresses() throws Exception {
		String caller = newNumber(), callee = newNumber();
		GCM.register(app, "", "", callee, "reg-" + callee);
		actAs(caller);
		// The caller's and callee's requests use different sockets, so the server sees two
		// different source ports.
		DatagramSocket callerSocket = sendToServer("call", callee);
		actAs(callee);
		DatagramSocket calleeSocket = sendToServer("callreturn", caller);
		ObjectMapper json = new ObjectMapper();
		// The two answers wait on separate sockets, so reading the callee's first loses nothing.
		JsonNode toCallee = json.readTree(receive(calleeSocket));
		JsonNode toCaller = json.readTree(receive(callerSocket));
		// On loopback nothing rewrites ports, so the external port the server reports is each
		// socket's own local port.
		assertEquals(calleeSocket.getLocalPort(), toCallee.path("yourExternalPort").asInt());
		assertEquals(callerSocket.getLocalPort(), toCaller.path("yourExternalPort").asInt());
		assertEquals(calleeSocket.getLocalPort(), toCaller.path("clientExternalPort").asInt());
		assertEquals("127.0.0.1", toCaller.path("clientInternalIP").asText());
	}

	@Test
	public void pushReachesGcmIntentService() throws Exception {
		String friend = newNumber();
		actAs(newNumber());
		GCMRegistrar.register(app, Utils.SENDER_ID);
		String regId = GCMRegistrar.getRegistrationId(app);
		// The stub's push call returns "1" when it has queued the message for that registration
		// id.
		assertEquals("1", StubServer.push(regId, "notification", "contact_online", "phone_number", friend));
		GCMRegistrar.fetchPushes(app);
		// Running the main looper delivers the fetched pushes as service starts.
		shadowOf(Looper.getMainLooper()).idle();

		Intent push = null;
		// Empties the list of started services and keeps the last one with the push receive
		// action.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if ("com.google.android.c2dm.intent.RECEIVE".equals(i.getAction()))
				push = i;
		}
		assertNotNull(push);
		// The service is started by hand with the captured intent, so the push runs through the
		// app's real handler.
		Robolectric.buildService(GCMIntentService.class, push).create().get().onStartCommand(push, 0, 1);
		DbHelper db = new DbHelper(app);
		for (int i = 0; i < 50 && !db.checkNumber(friend, Utils.ContactsStatus.ONLINE); i++)
			Thread.sleep(100);
		assertTrue(db.checkNumber(friend, Utils.ContactsStatus.ONLINE));
	}
}
