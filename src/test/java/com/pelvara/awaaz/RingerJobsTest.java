package com.pelvara.awaaz;

import static com.pelvara.awaaz.ServicesJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvara.awaaz.AwaazDataPacket.PacketType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** RingerActivity with a call whose Streamer talks to a peer socket of the test; BitrateSelector. */
@RunWith(RobolectricTestRunner.class)
public class RingerJobsTest {

	private Application app;
	private DatagramSocket peer;
	private CallHelper callHelper;
	private ActivityController<RingerActivity> ringer;
	private SocketAddress streamer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestProviders.install();
		ServicesJobsTest.network(app, true);
		Utils.loadPreferences(app);
		peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		peer.setSoTimeout(100);
	}

	@After
	public void tearDown() {
		RingerActivity.callHelper = null;
		if (CallHelper.streamer != null)
			CallHelper.streamer.stopStreaming();
		peer.close();
	}

	/** Opens the ringer for a call from the number; returns once the peer hears RINGING. */
	private RingerActivity ring(String caller) throws Exception {
		streamer = null;
		callHelper = new CallHelper(app, null, null);
		CallHelper.streamer = new Streamer("127.0.0.1", peer.getLocalPort(), 0, callHelper, true, false);
		RingerActivity.callHelper = callHelper;
		ringer = Robolectric.buildActivity(RingerActivity.class,
				new Intent(app, RingerActivity.class).putExtra("phone_number", caller)).setup();
		await(PacketType.RINGING, 5);
		return ringer.get();
	}

	private void send(AwaazDataPacket packet) throws Exception {
		byte[] bytes = Serializer.serialize(packet);
		peer.send(new DatagramPacket(bytes, bytes.length, streamer));
	}

	/**
	 * Waits up to the given seconds for a packet of the type from the streamer, acknowledging what
	 * asks for it and sending heartbeats as a caller does.
	 */
	private void await(PacketType type, int seconds) throws Exception {
		byte[] buffer = new byte[4096];
		for (long end = System.nanoTime() + seconds * 1_000_000_000L; System.nanoTime() < end;) {
			idle();
			if (streamer != null)
				send(new AwaazDataPacket(PacketType.HEARTBEAT));
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			try {
				peer.receive(datagram);
			} catch (SocketTimeoutException e) {
				continue;
			}
			streamer = datagram.getSocketAddress();
			AwaazDataPacket packet = (AwaazDataPacket) Serializer.deserialize(
					Arrays.copyOf(datagram.getData(), datagram.getLength()));
			if (packet.isRequiresAck()) {
				AwaazDataPacket ack = new AwaazDataPacket(PacketType.ACK);
				ack.setPacketNumber(packet.getPacketNumber());
				send(ack);
			}
			if (packet.getType() == type)
				return;
		}
		fail("no " + type);
	}

	@Test
	public void answerStartsCallScreenAndVoice() throws Exception {
		TestProviders.addContact("Ann", "+4915112345678");
		RingerActivity activity = ring("4915112345678");
		assertEquals("Ann", ((TextView) activity.findViewById(R.id.textViewringercalleridName)).getText().toString());
		activity.findViewById(R.id.ringer_green_arrow).performClick();
		await(PacketType.ACCEPT, 5);
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertSame(callHelper, MainActivity.callHelper);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rejectDeclinesCall() throws Exception {
		RingerActivity activity = ring("4915112345678");
		activity.findViewById(R.id.ringer_red_arrow).performClick();
		await(PacketType.DECLINE, 5);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unansweredCallIsLoggedAsMissed() throws Exception {
		TestProviders.addContact("Ann", "+4915112345678");
		RingerActivity activity = ring("4915112345678");
		await(PacketType.NO_ANSWER, 35);
		Cursor calls = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		assertTrue(calls.moveToFirst());
		assertEquals("+4915112345678", calls.getString(calls.getColumnIndex(CallLog.Calls.NUMBER)));
		assertEquals(CallLog.Calls.MISSED_TYPE, calls.getInt(calls.getColumnIndex(CallLog.Calls.TYPE)));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification("com.pelvara.awaaz4915112345678", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void killIntentAndBroadcastEndRinger() throws Exception {
		RingerActivity activity = ring("4915112345678");
		ringer.newIntent(new Intent(app, RingerActivity.class).putExtra("kill", true));
		assertTrue(activity.isFinishing());

		CallHelper.streamer.stopStreaming();
		activity = ring("4915112345678");
		app.sendBroadcast(new Intent("com.pelvara.awaaz.killringer"));
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bitrateDefaultMovesBarTo32AndOkSavesIt() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		BitrateSelector dialog = new BitrateSelector(settings);
		dialog.show();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekBarBitrate);
		bar.setProgress(5);
		dialog.findViewById(R.id.buttonBitrateDefault).performClick();
		assertEquals("32 Kbits/s", ((TextView) dialog.findViewById(R.id.textview_bitrate)).getText().toString());
		dialog.findViewById(R.id.buttonBitrateOk).performClick();
		assertEquals("32000", Utils.getPreference(app, "pref_bitrate"));
		assertTrue(!dialog.isShowing());
	}
}
