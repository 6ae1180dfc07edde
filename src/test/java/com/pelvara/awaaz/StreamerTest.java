/*
 * Runs a real Streamer on loopback UDP against a peer DatagramSocket that the test drives by hand,
 * with packets serialized through Serializer. setUp fixes the audio preferences, replaces the
 * microphone with a real-time tone, records every AudioTrack write in played and every MediaPlayer
 * source in sounds, and collects the "command" strings that CallHelper posts to the main-looper
 * handler. The peer learns the streamer's address only from a datagram received in next(), so
 * send() and ack() need an earlier expect or next that got a packet. tearDown stops the streamer
 * and removes the shadow hooks so they do not carry into later tests.
 */
package com.pelvara.awaaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvara.awaaz.AwaazDataPacket.PacketType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A Streamer against a peer socket of the test, which speaks the protocol by hand. */
@RunWith(RobolectricTestRunner.class)
public class StreamerTest {

	private Application app;
	/**
	 * Concurrent lists, because the handler, the audio shadows and the streamer's threads add to
	 * them while the test thread reads them.
	 */
	private final List<String> commands = new CopyOnWriteArrayList<String>();
	private final List<DataSource> sounds = new CopyOnWriteArrayList<DataSource>();
	private final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
	/**
	 * Kept in a field so tearDown can remove this same listener instance.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener = (track, data, format) -> played.add(data);
	private CallHelper callHelper;
	private Streamer streamer;
	private DatagramSocket peer;
	private SocketAddress streamerAddress;
	/**
	 * Incremented before each send, so the first packet is 101; tests read it back to match the
	 * streamer's ACK.
	 */
	private int peerNumber = 100;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestPhone.network(app, true);

		// Fixed at 48 kHz and 32000 bit/s with AEC and encryption off, so the frame sizes and the
		// 32000 bitrate asserted below hold.
		Utils.prefSampleRateRecording = 48000;
		Utils.prefSampleRatePlayback = 48000;
		Utils.prefBitrate = 32000;
		Utils.prefAEC = false;
		Utils.prefEncryption = false;

		// Sounds are told apart by their offset in the resources file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		// The microphone: a tone, in real time.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			// Sample position carried across reads, so the tone stays continuous from one buffer
			// to the next.
			int at = 0;

			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				System.arraycopy(CodecTest.tone(size / 2, 48000, at), 0, buffer, offset, size);
				at += size / 2;
				// 16-bit mono at 48 kHz is 96 bytes per ms, so a 1920-byte read sleeps 20 ms,
				// pacing the tone like a live microphone.
				sleep(size / 96);
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(trackListener);

		// Runs on the main looper, so posted commands reach the list only when the test idles that
		// looper; the waits below call idle() for this reason.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				String command = msg.getData().getString("command");
				if (command != null)
					commands.add(command);
			}
		};
		callHelper = new CallHelper(app, handler, null);
		// Bound to an ephemeral loopback port; the 100 ms timeout makes receive return often, so
		// next() can check its deadline.
		peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		peer.setSoTimeout(100);
	}

	@After
	public void tearDown() {
		if (streamer != null)
			streamer.stopStreaming();
		peer.close();
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(trackListener);
	}

	private void startStreamer(boolean receiver) throws Exception {
		// With receiver true the streamer opens with RINGING, and with false with HEARTBEAT, as
		// the tests expect; the static CallHelper.streamer is set as well, and the caller test
		// checks that the call's end clears it.
		streamer = new Streamer("127.0.0.1", peer.getLocalPort(), 0, callHelper, receiver, false);
		CallHelper.streamer = streamer;
		streamer.start();
	}

	private void send(PacketType type, byte[] data, int voiceNumber) throws Exception {
		AwaazDataPacket packet = new AwaazDataPacket(type);
		packet.setPacketNumber(++peerNumber);
		// Voice and ACK packets do not ask for acknowledgement; every other type does.
		packet.setRequiresAck(type != PacketType.VOICE && type != PacketType.ACK);
		// The loss test leaves gaps in these voice numbers to simulate lost packets.
		packet.setVoicePacketNumber(voiceNumber);
		if (data != null)
			packet.write(data);
		byte[] bytes = Serializer.serialize(packet);
		peer.send(new DatagramPacket(bytes, bytes.length, streamerAddress));
	}

	/**
	 * An ACK carries the acknowledged packet's number as its own; the ringing test shows this
	 * stops the streamer's resends.
	 */
	private void ack(int number) throws Exception {
		AwaazDataPacket packet = new AwaazDataPacket(PacketType.ACK);
		packet.setPacketNumber(number);
		byte[] bytes = Serializer.serialize(packet);
		peer.send(new DatagramPacket(bytes, bytes.length, streamerAddress));
	}

	/**
	 * Next packet of the type from the streamer within ms, or null; acknowledges what asks for it
	 * when ack is set.
	 */
	private AwaazDataPacket next(PacketType type, boolean ack, long ms) throws Exception {
		byte[] buffer = new byte[4096];
		// Receive timeouts only retry until the deadline, which is measured with nanoTime.
		for (long end = System.nanoTime() + ms * 1_000_000L; System.nanoTime() < end;) {
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			try {
				peer.receive(datagram);
			} catch (SocketTimeoutException e) {
				continue;
			}
			// Records the sender each time, which gives send() and ack() their destination.
			streamerAddress = datagram.getSocketAddress();
			// The buffer is reused, so only the received length is copied before it is
			// deserialized.
			AwaazDataPacket packet = (AwaazDataPacket) Serializer.deserialize(
					Arrays.copyOf(datagram.getData(), datagram.getLength()));
			// Acknowledges packets of any type, including those skipped, so the streamer does not
			// keep resending them.
			if (ack && packet.isRequiresAck())
				ack(packet.getPacketNumber());
			// A null type never matches, so next(null, ...) simply drains and acknowledges
			// everything for the whole period.
			if (packet.getType() == type)
				return packet;
		}
		return null;
	}

	private AwaazDataPacket expect(PacketType type, boolean ack) throws Exception {
		AwaazDataPacket packet = next(type, ack, 5000);
		if (packet == null)
			fail("no " + type);
		return packet;
	}

	private static void waitFor(String what, long ms, BooleanSupplier condition) {
		// The condition is checked before the deadline, so it gets one last look after the final
		// 20 ms sleep.
		for (long end = System.nanoTime() + ms * 1_000_000L; !condition.getAsBoolean();) {
			if (System.nanoTime() > end)
				fail("waited for " + what);
			sleep(20);
		}
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DataSource sound(int id) {
		return DataSource.toDataSource("raw@" + app.getResources().openRawResourceFd(id).getStartOffset());
	}

	/** The caller: ringing, accept, voice both ways, and the other side ends the call. */
	@Test
	public void linkReceiverEndsWhenItsSocketCloses() throws Exception {
		DatagramSocket socket = new DatagramSocket();
		Thread receiver = new Thread(new ReceiverThread(socket, null, app));
		receiver.start();
		socket.close();
		receiver.join(2000);
		assertFalse(receiver.isAlive());
	}

	@Test
	public void callerRingsTalksAndIsHungUpOn() throws Exception {
		startStreamer(false);
		expect(PacketType.HEARTBEAT, true);
		send(PacketType.RINGING, null, 0);
		// The streamer's ACK echoes the number of the RINGING just sent, and ringing alone does
		// not put the call in progress.
		assertEquals(peerNumber, expect(PacketType.ACK, true).getPacketNumber());
		assertFalse(Streamer.inCall);

		send(PacketType.ACCEPT, null, 0);
		// The caller's recorded tone arrives as Opus.
		AwaazDataPacket voice = expect(PacketType.VOICE, true);
		assertTrue(Streamer.inCall);
		OpusWrapper opus = new OpusWrapper();
		opus.getDecoder(48000, 1);
		// The decoded length, 1920, is two bytes for each of 960 samples, the frame size the test
		// itself encodes below.
		assertEquals(1920, opus.decode(voice.getData(), voice.getData().length, new byte[5760]));

		// The peer's tone comes out of the caller's AudioTrack.
		opus.getEncoder(48000, 1, 32000);
		byte[] frame = new byte[1275];
		// Five frames of 960 samples, 20 ms each at 48 kHz, continuing the tone's position and
		// numbered 1 to 5.
		for (int n = 1; n <= 5; n++) {
			int len = opus.queue(CodecTest.tone(960, 48000, n * 960), 960, frame, frame.length);
			send(PacketType.VOICE, Arrays.copyOf(frame, len), n);
		}
		waitFor("playback", 2000, () -> played.size() >= 5);
		byte[] last = played.get(played.size() - 1);
		// An RMS above 1000 in the last buffer written shows that the tone itself was played, not
		// silence.
		assertTrue(CodecTest.rms(last, 0, last.length) > 1000);

		// Encryption: each side's public key goes over the call, then the voice is sealed.
		Encryptor peerKeys = new Encryptor();
		// Turning encryption on makes the streamer send its key first; the peer answers with its
		// own, and the streamer then announces ENCRYPTION_ON.
		streamer.toggleEncryption(true);
		peerKeys.setRemotePublicKey(expect(PacketType.KEY_EXCHANGE, true).getData());
		send(PacketType.KEY_EXCHANGE, peerKeys.getPublicKey(), 0);
		expect(PacketType.ENCRYPTION_ON, true);
		assertEquals(Encryptor.EncryptionStage.STAGE_READY, Streamer.encryptionStage);
		// Voice sent before the switch may still be plain, so unencrypted packets are skipped
		// until a sealed one arrives.
		do {
			voice = expect(PacketType.VOICE, true);
		} while (!voice.isEncrypted());
		byte[] opened = peerKeys.decrypt(voice.getData());
		assertEquals(1920, opus.decode(opened, opened.length, new byte[5760]));
		assertTrue(streamer.getEncryptionState());

		// Mute stops the voice.
		streamer.mute = true;
		// The sleep and the 200 ms drain clear voice already in flight, so the 300 ms that follow
		// must bring no new voice packet.
		sleep(100);
		next(null, true, 200);
		assertNull(next(PacketType.VOICE, true, 300));

		// END must be acknowledged; the streamer then posts terminate_app, which the loop waits
		// for while idling the main looper.
		send(PacketType.END, null, 0);
		expect(PacketType.ACK, true);
		waitFor("end", 3000, () -> {
			idle();
			return commands.contains("terminate_app");
		});
		assertFalse(Streamer.inCall);
		assertTrue(commands.toString(), commands.containsAll(Arrays.asList("start_chrono",
				"crypto_on", "add_call_to_call_log", "stop_chrono")));
		assertEquals(null, CallHelper.streamer);
	}

	@Test
	public void silenceEndsTheCallAsLost() throws Exception {
		startStreamer(false);
		expect(PacketType.HEARTBEAT, true);
		send(PacketType.ACCEPT, null, 0);
		expect(PacketType.VOICE, true);
		// The peer says nothing more: after HEARTBEAT_TIMEOUT (7 s) the call is lost.
		waitFor("lost call", Utils.HEARTBEAT_TIMEOUT + 3000, () -> {
			idle();
			return commands.contains("terminate_app");
		});
		assertFalse(Streamer.inCall);
		assertTrue(sounds.toString(), sounds.contains(sound(R.raw.connection_lost)));
	}

	@Test
	public void ringingIsResentUntilAcknowledged() throws Exception {
		startStreamer(true);
		// No ACK is sent here, so the same RINGING, with the same packet number, must come again.
		AwaazDataPacket ringing = expect(PacketType.RINGING, false);
		assertTrue(ringing.isRequiresAck());
		AwaazDataPacket again = expect(PacketType.RINGING, false);
		assertEquals(ringing.getPacketNumber(), again.getPacketNumber());

		ack(ringing.getPacketNumber());
		// After the ACK, in-flight packets are drained for 100 ms, and then no RINGING may arrive
		// for 700 ms.
		sleep(100);
		next(null, false, 100);
		assertNull(next(PacketType.RINGING, false, 700));

		// Declining is acknowledged before the socket closes, and nothing plays here.
		streamer.declineCall();
		expect(PacketType.DECLINE, true);
		streamer.stopStreaming();
		assertTrue(sounds.isEmpty());
	}

	@Test
	public void lossAsksForHalfTheBitrateAndRequestsAreClamped() throws Exception {
		startStreamer(false);
		expect(PacketType.HEARTBEAT, true);
		send(PacketType.ACCEPT, null, 0);
		// On ACCEPT the streamer announces its bitrate, the 32000 set in setUp.
		AwaazDataPacket update = expect(PacketType.BITRATE_UPDATE, true);
		assertEquals(32000, ByteBuffer.wrap(update.getData()).getInt());

		// One voice packet in ten is lost: more than PACKETLOSS_THRESHOLD over a window.
		for (int n = 1; n <= Utils.PACKET_WINDOW_SIZE + 2; n++) {
			if (n % 10 != 0)
				send(PacketType.VOICE, new byte[] { 0x08 }, n);
		}
		AwaazDataPacket request = expect(PacketType.BITRATE_REQUEST, true);
		assertEquals(16000, ByteBuffer.wrap(request.getData()).getInt());

		// The update carries two ints; the wait checks that the streamer takes the first, 16000,
		// as the remote bitrate.
		send(PacketType.BITRATE_UPDATE, ByteBuffer.allocate(8).putInt(16000).putInt(32000).array(), 0);
		waitFor("remote bitrate", 2000, () -> streamer.remoteBitrate == 16000);

		// The peer asks for less than the minimum.
		send(PacketType.BITRATE_REQUEST, ByteBuffer.allocate(4).putInt(1000).array(), 0);
		// A request for 1000 is raised to MINIMUM_BITRATE both in the reply and in the streamer's
		// own localBitrate; idle() then delivers the bitrate_update command.
		update = expect(PacketType.BITRATE_UPDATE, true);
		assertEquals(Utils.MINIMUM_BITRATE, ByteBuffer.wrap(update.getData()).getInt());
		assertEquals(Utils.MINIMUM_BITRATE, streamer.localBitrate);
		idle();
		assertTrue(commands.contains("bitrate_update"));
	}
}
