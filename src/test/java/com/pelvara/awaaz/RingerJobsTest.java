/*
 * Drives RingerActivity under Robolectric against a real Streamer on loopback. Each ring builds a
 * CallHelper and a Streamer aimed at a DatagramSocket the test owns, then opens the ringer. await
 * then plays the far side: it reads serialized AwaazDataPackets, acks those that ask for it and
 * sends heartbeats until the expected type arrives. The static CallHelper fields that the ringer
 * and MainActivity share are set in ring and cleared in tearDown, and every ringer is destroyed so
 * its threads and timers stop. The last test drives BitrateSelector from SettingsActivity.
 */
package com.pelvara.awaaz;

import static com.pelvara.awaaz.TestPhone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Vibrator;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** RingerActivity with a call whose Streamer talks to a peer socket of the test; BitrateSelector. */
@RunWith(RobolectricTestRunner.class)
public class RingerJobsTest {

	private Application app;
	private DatagramSocket peer;
	private CallHelper callHelper;
	/**
	 * Every ringer opened, including the first of a test that rings twice, so tearDown can destroy
	 * each one.
	 */
	private final List<ActivityController<RingerActivity>> ringers = new ArrayList<ActivityController<RingerActivity>>();
	/**
	 * Address of the Streamer's socket, learned from its first datagram; while it is null, await
	 * sends no heartbeats.
	 */
	private SocketAddress streamer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestProviders.install();
		TestPhone.network(app, true);
		Utils.loadPreferences(app);
		// The phone's ringtone and the app's sounds play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The 100 ms timeout lets await loop, idling the main looper and sending heartbeats
		// between receives.
		peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		peer.setSoTimeout(100);
	}

	@After
	public void tearDown() {
		// Stops the ringers' no-answer threads and dot timers, so none reaches a later test.
		for (ActivityController<RingerActivity> ringer : ringers)
			ringer.pause().stop().destroy();
		RingerActivity.callHelper = null;
		MainActivity.callHelper = null;
		if (CallHelper.streamer != null)
			CallHelper.streamer.stopStreaming();
		peer.close();
	}

	/** Opens the ringer for a call from the number; returns once the peer hears RINGING. */
	private RingerActivity ring(String caller) throws Exception {
		// Cleared so a second call in the same test does not send to the previous Streamer's
		// address.
		streamer = null;
		callHelper = new CallHelper(app, null, null);
		CallHelper.streamer = new Streamer("127.0.0.1", peer.getLocalPort(), 0, callHelper, true, false);
		// The static fields are set before the activity is built, so its setup sees this call's
		// helper.
		RingerActivity.callHelper = callHelper;
		ringers.add(Robolectric.buildActivity(RingerActivity.class,
				new Intent(app, RingerActivity.class).putExtra("phone_number", caller)).setup());
		// Besides proving the ringer reached the peer, this records the streamer's address that
		// send needs.
		await(PacketType.RINGING, 5);
		return ringers.get(ringers.size() - 1).get();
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
		// The deadline is in nanoseconds: 35 s becomes 35,000,000,000, which the long literal
		// keeps from overflowing int.
		for (long end = System.nanoTime() + seconds * 1_000_000_000L; System.nanoTime() < end;) {
			idle();
			if (streamer != null)
				send(new AwaazDataPacket(PacketType.HEARTBEAT));
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			try {
				// A timeout only starts the next pass; only the deadline ends the wait.
				peer.receive(datagram);
			} catch (SocketTimeoutException e) {
				continue;
			}
			// Taken from each datagram, so replies go wherever the streamer sends from.
			streamer = datagram.getSocketAddress();
			AwaazDataPacket packet = (AwaazDataPacket) Serializer.deserialize(
					Arrays.copyOf(datagram.getData(), datagram.getLength()));
			// The ack echoes the packet number. Packets of other types are acked and skipped, not
			// failed on.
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
		RingerActivity activity = ring("4915112345678");
		// A leading plus is added to the number the intent carried.
		assertEquals("+4915112345678", ((TextView) activity.findViewById(R.id.textViewringercalleridNumber)).getText().toString());
		activity.findViewById(R.id.ringer_green_arrow).performClick();
		await(PacketType.ACCEPT, 5);
		// Answering must start MainActivity with the same CallHelper the ringer had.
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
		RingerActivity activity = ring("4915112345678");
		// Waits in real time, up to 35 s, for the ringer to give up and report no answer.
		await(PacketType.NO_ANSWER, 35);
		Cursor calls = null;
		// The call log row may appear after the packet, so the query is retried every 100 ms for
		// up to 5 s; moveToFirst also positions the cursor for the reads below.
		for (int i = 0; i < 50 && (calls == null || !calls.moveToFirst()); i++) {
			Thread.sleep(100);
			calls = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		}
		assertEquals("+4915112345678", calls.getString(calls.getColumnIndex(CallLog.Calls.NUMBER)));
		assertEquals(CallLog.Calls.MISSED_TYPE, calls.getInt(calls.getColumnIndex(CallLog.Calls.TYPE)));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is tagged with the package-like prefix plus the bare number, id 0.
		assertEquals("+4915112345678 - missed call", shadowOf(shadowOf(notifications)
				.getNotification("com.pelvara.awaaz4915112345678", 0)).getContentText());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void killIntentAndBroadcastEndRinger() throws Exception {
		RingerActivity activity = ring("4915112345678");
		ringers.get(0).newIntent(new Intent(app, RingerActivity.class).putExtra("kill", true));
		assertTrue(activity.isFinishing());

		// The first call's streamer is stopped before ring replaces it for the broadcast half.
		CallHelper.streamer.stopStreaming();
		activity = ring("4915112345678");
		app.sendBroadcast(new Intent("com.pelvara.awaaz.killringer"));
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ringerClosedBeforeItsLookupEndsStaysSilent() throws Exception {
		List<Runnable> lookups = new ArrayList<Runnable>();
		// Collects the AsyncTasks the ringer starts instead of running them, so the lookup can run
		// only after the activity is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		ActivityController<RingerActivity> ringer = Robolectric.buildActivity(RingerActivity.class,
				new Intent(app, RingerActivity.class).putExtra("phone_number", "4915112345678")).setup();
		ShadowPausedAsyncTask.reset();
		ringer.pause().stop().destroy();
		for (Runnable lookup : lookups)
			lookup.run();
		idle();
		// A late lookup result must neither vibrate nor create the timer on a destroyed ringer;
		// the field is read by reflection because it is not public.
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		Field timer = RingerActivity.class.getDeclaredField("timer");
		timer.setAccessible(true);
		assertNull(timer.get(ringer.get()));
	}

	@Test
	public void bitrateDefaultMovesBarTo32AndOkSavesIt() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		BitrateSelector dialog = new BitrateSelector(settings);
		dialog.show();
		((SeekBar) dialog.findViewById(R.id.seekBarBitrate)).setProgress(5);
		dialog.findViewById(R.id.buttonBitrateDefault).performClick();
		assertEquals("32 Kbits/s", ((TextView) dialog.findViewById(R.id.textview_bitrate)).getText().toString());
		dialog.findViewById(R.id.buttonBitrateOk).performClick();
		// Stored as bits per second in a string: 32 Kbits/s becomes 32000.
		assertEquals("32000", Utils.getPreference(app, "pref_bitrate"));
		assertFalse(dialog.isShowing());
	}
}
