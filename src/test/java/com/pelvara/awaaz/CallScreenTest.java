/*
 * Runs the in-call screen against a peer thread that answers over loopback instead of a second
 * phone. setUp builds a CallHelper and a Streamer aimed at the peer, opens MainActivity, starts
 * streaming as answered, and waits until the call is live and the peer knows the app's address.
 * The tests then press the screen's controls and check the Streamer flags, the audio routing, the
 * playback level and the activities that get started. Audio is faked by Robolectric's record and
 * track shadows: a tone goes in, and the played frames are collected.
 */
package com.pelvara.awaaz;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static com.pelvara.awaaz.AwaazDataPacket.PacketType.ACK;
import static com.pelvara.awaaz.AwaazDataPacket.PacketType.HEARTBEAT;
import static com.pelvara.awaaz.AwaazDataPacket.PacketType.KEY_EXCHANGE;
import static com.pelvara.awaaz.AwaazDataPacket.PacketType.VOICE;
import static com.pelvara.awaaz.TestPhone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The call screen's controls during a call with a test peer. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

	private Application app = RuntimeEnvironment.getApplication();
	private DatagramSocket peer;
	private volatile SocketAddress to;
	/**
	 * Collects every buffer the app writes to its audio track; level() clears it before each
	 * measurement.
	 */
	private final List<byte[]> played = new CopyOnWriteArrayList<>();
	private final OpusWrapper opus = new OpusWrapper();
	/**
	 * Counts the voice frames sent so far. It sets the next packet number and the tone's phase, so
	 * the audio stays continuous from one measurement to the next.
	 */
	private int voice;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestPhone.network(app, true);
		Utils.loadPreferences(app);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				System.arraycopy(CodecTest.tone(size / 2, 48000, 0), 0, buffer, offset, size);
				// The delay is 10417 ns per byte, about 1/96000 s, which matches 16-bit mono at 48
				// kHz. For example, 960 samples (1920 bytes) take about 20 ms, as a real
				// microphone would.
				LockSupport.parkNanos(size * 10417L); // in real time
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((t, data, f) -> played.add(data));
		// The peer: an ACK, its key to a key, else a heartbeat.
		peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Encryptor keys = new Encryptor();
		new Thread(() -> {
			try {
				for (DatagramPacket d = new DatagramPacket(new byte[4096], 4096);; d.setLength(4096)) {
					peer.receive(d);
					// Answers go to the source of the latest datagram, which is the app's
					// streaming socket.
					to = d.getSocketAddress();
					AwaazDataPacket p = (AwaazDataPacket) Serializer.deserialize(Arrays.copyOf(d.getData(), d.getLength()));
					// Every packet gets an answer with the same number: an ACK if it asked for
					// one, otherwise a heartbeat.
					send(p.isRequiresAck() ? ACK : HEARTBEAT, p.getPacketNumber(), new byte[0]);
					if (p.getType() == KEY_EXCHANGE)
						send(KEY_EXCHANGE, 99, keys.getPublicKey());
				}
			} catch (Exception closed) {
			}
		}).start();

		CallHelper callHelper = new CallHelper(app, null, null);
		(CallHelper.remoteUser = new User()).setPhoneNumber("4915112345678");
		CallHelper.streamer = new Streamer("127.0.0.1", peer.getLocalPort(), 0, callHelper, true, false);
		MainActivity.callHelper = callHelper;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Set after the activity is built and before streaming starts, so the stream runs without
		// echo cancellation or encryption until the encrypt button is tapped.
		Utils.prefAEC = Utils.prefEncryption = false;
		callHelper.startStreaming(true); // answered
		// 48 kHz, mono, 32000 bps: this encoder makes the voice frames that level() sends.
		opus.getEncoder(48000, 1, 32000);
		waitFor(() -> Streamer.inCall && to != null);
	}

	@After
	public void tearDown() {
		if (CallHelper.streamer != null)
			CallHelper.streamer.stopStreaming();
		peer.close();
		ShadowAudioRecord.clearSource();
	}

	private void send(AwaazDataPacket.PacketType type, int n, byte[] data) throws Exception {
		AwaazDataPacket p = new AwaazDataPacket(type);
		p.setPacketNumber(n);
		// The voice number is kept 1000 below the packet number, so the first voice packet, 1001,
		// carries voice number 1.
		p.setVoicePacketNumber(n - 1000);
		p.write(data);
		byte[] b = Serializer.serialize(p);
		peer.send(new DatagramPacket(b, b.length, to));
	}

	private double level() throws Exception {
		played.clear();
		byte[] frame = new byte[1275];
		// Each frame holds 960 samples (20 ms at 48 kHz), encoded into at most 1275 bytes and
		// trimmed to the encoder's actual length.
		for (int i = 0; i < 10; i++, voice++)
			send(VOICE, 1001 + voice, Arrays.copyOf(frame, opus.queue(CodecTest.tone(960, 48000, voice * 960), 960, frame, 1275)));
		waitFor(() -> played.size() >= 10);
		// Only the tenth frame played is measured.
		return CodecTest.rms(played.get(9), 0, played.get(9).length);
	}

	private static void waitFor(BooleanSupplier done) {
		// Waits up to 200 × 50 ms, about 10 s, running the main looper each round so that posted
		// UI work is done.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++, idle())
			LockSupport.parkNanos(50_000_000L);
		assertTrue(done.getAsBoolean());
	}

	private int tap(int id) {
		main.findViewById(id).performClick();
		return image(id);
	}

	private int image(int id) {
		// Gives the resource id the button's current drawable was created from, so the test can
		// tell which state image is shown.
		return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean key(int code) {
		return main.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
	}

	@Test
	public void controlsWorkDuringCall() throws Exception {
		Streamer streamer = CallHelper.streamer;
		assertEquals(R.drawable.zipphone_callscreen_button_mute_on, tap(R.id.button_mute));
		assertTrue(streamer.mute);
		tap(R.id.button_mute);
		assertFalse(streamer.mute);

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		tap(R.id.button_speaker);
		assertTrue(audio.isSpeakerphoneOn() && streamer.speakerOn);
		tap(R.id.button_speaker);
		assertFalse(audio.isSpeakerphoneOn() || streamer.speakerOn);

		// Each volume key moves the playback gain by 1000/256 dB (x1.57).
		double before = level();
		// One step up multiplies the gain by about 1.57, which passes the 1.3 check. Two steps
		// down from there leave about 1/1.57 ≈ 0.64 of the start level, which is below 0.8.
		assertTrue(key(KEYCODE_VOLUME_UP) && level() > before * 1.3);
		assertTrue(key(KEYCODE_VOLUME_DOWN) && key(KEYCODE_VOLUME_DOWN) && level() < before * 0.8);

		tap(R.id.button_encrypt);
		TextView key = main.findViewById(R.id.activity_main_encryption_hash);
		// The key text is 32 uppercase hex characters, shown once the peer's key has come back.
		waitFor(() -> key.getText().toString().matches("Key: [0-9A-F]{32}"));
		assertEquals(R.drawable.zipphone_callscreen_button_encryption_on, image(R.id.button_encrypt));

		// This button ends the call and places a cellular call to the remote number, with "+"
		// added in front, after which no call and no streamer remain.
		tap(R.id.button_x);
		waitFor(() -> main.isFinishing() && shadowOf(app).peekNextStartedActivity() != null);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:+4915112345678", call.getAction() + " " + call.getData());
		assertFalse(Streamer.inCall || CallHelper.streamer != null);
	}

	@Test
	public void longCallAsksToRateAppAndNeverIsStored() {
		// Sets the chronometer's base to 61 s in the past, so that ending the call asks for a
		// rating.
		main.<Chronometer>findViewById(R.id.callChrono).setBase(SystemClock.elapsedRealtime() - 61000);
		tap(R.id.button_end_call);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you like Zip Phone?", shadowOf(rate).getTitle());
		// The negative button stores "1" under "rated" and then finishes the screen.
		rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("1", Utils.getPreference(app, "rated"));
		assertTrue(main.isFinishing());
	}
}
