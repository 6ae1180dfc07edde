/*
 * Runs a call's networking and audio on threads that the public methods start and stop in a fixed
 * order. The constructor binds the socket, start launches the receiver and control threads,
 * startVoice adds audio and the voice thread, and stopStreaming tears everything down once. The
 * receiver thread parses each datagram and dispatches it in handle, the control thread drives
 * heartbeats, timeouts and resends, and the voice thread records, encodes and sends. Reliable
 * sends from any thread meet the ACK bookkeeping in concurrent maps; the lifecycle flags are
 * guarded by the instance lock and the encryption fields by cryptoLock.
 */
package com.pelvara.awaaz;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.pelvara.awaaz.AwaazDataPacket.PacketType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries one call over UDP once CallHelper has found a path: to ip:port, or through the relay
 * (Relay.remoteIP:Relay.remotePort) when relay is true. Every datagram is an AwaazDataPacket
 * through Serializer; datagrams from any other address are ignored.
 *
 * Protocol. Both sides send HEARTBEAT every Utils.HEARTBEAT_INTERVAL from start(); nothing heard
 * for Utils.HEARTBEAT_TIMEOUT ends the call as lost. The callee's start() sends RINGING; its
 * startVoice() (the user answered) sends ACCEPT, on which the caller starts its voice. DECLINE,
 * NO_ANSWER and CELLULAR_CALL end the call on the other side with their sound, END ends it
 * plainly; the caller ends it itself (END) when no ACCEPT came within Utils.CALL_ANSWER_TIMEOUT.
 * Packets that must arrive (all but HEARTBEAT, VOICE and ACK) carry requiresAck; the other side
 * answers ACK with the same packetNumber and handles a repeated number only once, and the sender
 * resends until acknowledged. stopStreaming sends END (unless the end came from the other side)
 * and waits up to FLUSH_TIME for the outstanding acknowledgements before closing.
 * VOICE: one Opus frame of FRAME_MS, numbered by voicePacketNumber, AES-GCM sealed when flag
 * encrypted is set. KEY_EXCHANGE carries a public key (each side sends its own once, answering
 * the other's); ENCRYPTION_ON/OFF switch encryption for both sides. Bitrate: the receiving side
 * counts lost voice numbers over Utils.PACKET_WINDOW_SIZE; past Utils.PACKETLOSS_THRESHOLD percent
 * it sends BITRATE_REQUEST for half the other's bitrate, and after a window without loss a quarter
 * more; the sender keeps within Utils.MINIMUM_BITRATE and its Utils.prefBitrate and answers
 * BITRATE_UPDATE (its bitrate and that maximum), which it also sends when its voice starts.
 *
 * Timing counts the control loop's own ticks of TICK ms (real sleeps) rather than reading a
 * clock, so heartbeats, timeouts and resends run the same on a phone and on a test host whose
 * clock stands still.
 */
public class Streamer {

	/**
	 * Static, so the current call's state is visible to other classes; every new Streamer resets
	 * it. inCall turns true only in startVoice and false at the end of stopStreaming.
	 */
	static boolean inCall = false;
	static Encryptor.EncryptionStage encryptionStage = Encryptor.EncryptionStage.STAGE_NONE;

	/**
	 * Base unit of all timing here: every wait and timeout is counted in 50 ms ticks.
	 */
	private static final int TICK = 50; // ms
	private static final int RESEND_TICKS = 4; // unacknowledged packets go again every 200 ms
	private static final int FLUSH_TIME = 1000; // ms
	/**
	 * At 16000 Hz one 20 ms frame is 320 samples; at 48000 Hz it is 960.
	 */
	private static final int FRAME_MS = 20;

	public Encryptor encryptor;
	public volatile boolean mute = false;
	public volatile boolean speakerOn = false;
	/**
	 * localBitrate is what this side's encoder uses. The receiver thread changes it on
	 * BITRATE_REQUEST, and the voice thread applies it before its next frame. remoteBitrate is the
	 * other side's last reported value and the base for loss-driven requests.
	 */
	public volatile int localBitrate;
	public volatile int remoteBitrate;

	private final CallHelper callHelper;
	private final boolean receiver;
	private final InetAddress remoteAddress;
	private final int remotePort;
	private final DatagramSocket socket;

	private boolean started = false, stopped = false, voiceStarted = false;
	private volatile boolean running = false;
	/**
	 * Once true, stopStreaming neither sends END nor waits for acknowledgements, since nothing
	 * would answer.
	 */
	private volatile boolean peerGone = false; // the other side ended or is lost
	private volatile boolean finalSent = false; // decline, no answer or cellular call was sent

	/**
	 * Shared by reliable and voice packets, so reliable numbers have gaps; ACK matching and
	 * duplicate detection both key on it.
	 */
	private final AtomicInteger packetNumber = new AtomicInteger();
	/**
	 * The control thread counts this up; handle resets it to zero on every packet from the other
	 * side.
	 */
	private final AtomicInteger silentTicks = new AtomicInteger();
	/**
	 * Both maps are keyed by packet number and cleared together on ACK. unacked holds the
	 * serialized bytes, which are resent verbatim; unackedTicks counts ticks since the last send.
	 */
	private final Map<Integer, byte[]> unacked = new ConcurrentHashMap<Integer, byte[]>();
	private final Map<Integer, Integer> unackedTicks = new ConcurrentHashMap<Integer, Integer>();
	/**
	 * A plain set, touched only by the receiver thread in handle; it keeps every reliable number
	 * for the whole call.
	 */
	private final Set<Integer> handled = new HashSet<Integer>();
	private Thread receiverThread, controlThread, voiceThread;

	// Voice
	private volatile OpusWrapper opus;
	private volatile AudioTrack track;
	private SpeexWrapper speex;
	private final Object speexLock = new Object();
	/**
	 * Samples per Opus frame at the recording rate, also used as the Speex frame; set in
	 * startVoice.
	 */
	private int frameSamples;
	private int voiceNumber = 0;
	private int gain = 0; // 1/256 dB
	/**
	 * Upper limit for the increases that countLoss asks for.
	 */
	private int remoteMaximum;

	// Loss window over received voice numbers
	private int lastVoiceNumber = 0;
	/**
	 * -1 means no window is open; the next voice packet opens one.
	 */
	private int windowStart = -1;
	private int windowReceived = 0;

	// Encryption
	private final Object cryptoLock = new Object();
	private volatile boolean encryptionOn = false;
	/**
	 * Holds the wish for encryption while the key exchange is pending, so the KEY_EXCHANGE handler
	 * can switch encryption on when the other key arrives.
	 */
	private boolean encryptionWanted = false;
	/**
	 * Own key goes out at most once per Streamer, whether toggleEncryption or the answer to the
	 * other side's key sends it.
	 */
	private boolean keySent = false;

	public Streamer(String ip, int port, int localPort, CallHelper callHelper,
			boolean receiver, boolean relay) throws SocketException {
		this.callHelper = callHelper;
		this.receiver = receiver;
		// In relay mode the given address is ignored, and receiveLoop's address filter then
		// accepts only datagrams from the relay.
		if (relay) {
			ip = Relay.remoteIP;
			port = Relay.remotePort;
		}
		try {
			remoteAddress = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			// Rethrown so the constructor declares a single checked exception type.
			throw new SocketException("Unknown host " + ip);
		}
		remotePort = port;

		// Created unbound because SO_REUSEADDR must be set before bind to take effect.
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(localPort));
		// A 100 ms receive timeout lets receiveLoop wake up and re-check running, so stopStreaming
		// can join it.
		socket.setSoTimeout(100);

		encryptor = new Encryptor();
		// The static stage and inCall are reset so nothing carries over from a previous call.
		encryptionStage = Encryptor.EncryptionStage.STAGE_NONE;
		inCall = false;
		// Both directions start at the preferred bitrate until a BITRATE_UPDATE reports otherwise.
		localBitrate = Utils.prefBitrate;
		remoteBitrate = Utils.prefBitrate;
		remoteMaximum = Utils.prefBitrate;
		Log.d("Zip Phone", "Streamer " + localPort + " -> " + ip + ":" + port
				+ (relay ? " (relay)" : ""));
	}

	/**
	 * Starts heartbeats and receiving. Called again on answer, when it does nothing.
	 */
	public void start() {
		// Check-and-set under the lock, so racing calls launch the threads only once and a stopped
		// Streamer never starts.
		synchronized (this) {
			if (started || stopped)
				return;
			started = true;
		}
		// Set before the threads start because receiveLoop exits at once while running is false.
		running = true;
		receiverThread = new Thread(new Runnable() {
			public void run() {
				receiveLoop();
			}
		}, "Streamer receiver");
		controlThread = new Thread(new Runnable() {
			public void run() {
				controlLoop();
			}
		}, "Streamer control");
		receiverThread.start();
		controlThread.start();

		// Only the callee announces that it is ringing.
		if (receiver)
			sendReliable(PacketType.RINGING, null);
	}

	/**
	 * Starts recording and playing. The callee tells the caller it answered.
	 */
	public void startVoice() {
		// On the caller side this runs on the receiver thread, called from handle on ACCEPT.
		synchronized (this) {
			if (voiceStarted || stopped)
				return;
			voiceStarted = true;
		}
		if (receiver)
			sendReliable(PacketType.ACCEPT, null);

		int recordRate = Utils.prefSampleRateRecording;
		int playRate = Utils.prefSampleRatePlayback;
		// At a recording rate of 16000 Hz this gives 16000 * 20 / 1000 = 320 samples.
		frameSamples = recordRate * FRAME_MS / 1000;

		opus = new OpusWrapper();
		opus.getEncoder(recordRate, 1, localBitrate);
		opus.getDecoder(playRate, 1);
		// Applies any gain the user set before voice started.
		opus.setGain(gain);

		// The track buffer holds at least four playback frames, for example 16000 * 2 * 20 * 4 /
		// 1000 = 2560 bytes, or the device minimum if that is larger.
		int trackBuffer = Math.max(AudioTrack.getMinBufferSize(playRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
				playRate * 2 * FRAME_MS * 4 / 1000);
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, playRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, trackBuffer,
				AudioTrack.MODE_STREAM);
		track.play();

		// The canceller compares played and recorded frames, so both must be of one rate.
		if (Utils.prefAEC) {
			if (recordRate == playRate) {
				synchronized (speexLock) {
					speex = new SpeexWrapper();
					// Speex gets one frame of frameSamples and an echo tail ten frames (200 ms)
					// long.
					speex.initialize(frameSamples, frameSamples * 10);
				}
			} else {
				Log.d("Zip Phone", "No echo cancellation: recording and playback rates differ.");
			}
		}

		// Set here rather than in start, so endCall adds a call to the log only after voice began.
		inCall = true;
		// Tells the other side this side's starting bitrate and its ceiling, which bounds that
		// side's increase requests.
		sendReliable(PacketType.BITRATE_UPDATE, bitrateData(localBitrate, Utils.prefBitrate));

		// Started only after opus exists, because voiceLoop uses it without a null check.
		voiceThread = new Thread(new Runnable() {
			public void run() {
				voiceLoop();
			}
		}, "Streamer voice");
		voiceThread.start();

		// sendVoice encrypts only once the exchange is complete and encryptionOn is set, so frames
		// sent before that go out unencrypted.
		if (Utils.prefEncryption)
			toggleEncryption(true);
	}

	public void declineCall() {
		// Set before sending, so stopStreaming does not follow this final packet with an END.
		finalSent = true;
		sendReliable(PacketType.DECLINE, null);
	}

	public void missedCall() {
		finalSent = true;
		sendReliable(PacketType.NO_ANSWER, null);
	}

	public void incomingCellularCall() {
		finalSent = true;
		sendReliable(PacketType.CELLULAR_CALL, null);
	}

	/**
	 * Ends the call here: tells the other side (unless it ended the call or is lost), waits for
	 * the last acknowledgements, then stops the threads, the audio and the socket.
	 */
	public void stopStreaming() {
		synchronized (this) {
			if (stopped)
				return;
			stopped = true;
		}
		// The control thread returns once stopped is set, so this loop does the resends itself: at
		// most FLUSH_TIME / TICK = 20 rounds of 50 ms, ending early when every packet is
		// acknowledged or the other side's end arrives.
		if (!peerGone) {
			if (!finalSent)
				sendReliable(PacketType.END, null);
			for (int waited = 0; waited < FLUSH_TIME && !unacked.isEmpty() && !peerGone; waited += TICK) {
				sleep(TICK);
				resendUnacked();
			}
		}
		// Makes receiveLoop end within its 100 ms timeout; the voice and control loops end on
		// stopped.
		running = false;
		// join skips the current thread, so a stopStreaming reached through endCall on the
		// receiver or control thread does not wait on itself.
		join(voiceThread);
		join(receiverThread);
		join(controlThread);

		if (track != null) {
			track.stop();
			track.release();
		}
		synchronized (speexLock) {
			if (speex != null)
				speex.destroy();
			speex = null;
		}
		// Closing makes a receive that is still blocked throw, and receiveLoop then returns
		// because isClosed is true.
		socket.close();
		inCall = false;
		Utils.stopMediaPlayer();
		Utils.sendHandlerCommand(callHelper.handler, "stop_chrono");
		Log.d("Zip Phone", "Streaming stopped.");
	}

	public boolean getEncryptionState() {
		return encryptionOn;
	}

	/**
	 * Switches encryption for both sides, exchanging keys first when needed.
	 */
	public void toggleEncryption(boolean on) {
		// Holding cryptoLock serialises this with the KEY_EXCHANGE and ENCRYPTION_ON/OFF handling
		// on the receiver thread. Off takes effect at once; on with a ready key switches and tells
		// the other side; otherwise only the key goes out, and handle switches encryption on when
		// the other key arrives.
		synchronized (cryptoLock) {
			encryptionWanted = on;
			if (!on)
				setEncryption(false, true);
			else if (encryptionStage == Encryptor.EncryptionStage.STAGE_READY)
				setEncryption(true, true);
			else
				sendKey();
		}
	}

	public void setSpeakerphone(boolean on) {
		AudioManager audioManager = (AudioManager) callHelper.context
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(on);
		// Only records the last request; it is never read back from AudioManager.
		speakerOn = on;
	}

	/**
	 * Moves the playback gain by delta (1/256 dB).
	 */
	public void setGain(int delta) {
		// Kept within the 16-bit range, at most about ±128 dB: 32700 + 256 is clamped to 32767.
		gain = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, gain + delta));
		// Before startVoice only the value is stored; startVoice applies it to the new decoder.
		if (opus != null)
			opus.setGain(gain);
	}

	/* Sending */

	private void send(AwaazDataPacket packet) {
		try {
			// Used for traffic that is never acknowledged (HEARTBEAT, ACK, VOICE); a failure is
			// logged and the packet is simply lost.
			packet.setTimestamp(System.currentTimeMillis());
			sendBytes(Serializer.serialize(packet));
		} catch (IOException e) {
			Log.d("Zip Phone", "Streamer send: " + e.toString());
		}
	}

	private void sendBytes(byte[] bytes) {
		try {
			socket.send(new DatagramPacket(bytes, bytes.length, remoteAddress, remotePort));
		} catch (IOException e) {
			Log.d("Zip Phone", "Streamer send: " + e.toString());
		}
	}

	private void sendReliable(PacketType type, byte[] data) {
		AwaazDataPacket packet = new AwaazDataPacket(type);
		packet.setPacketNumber(packetNumber.incrementAndGet());
		packet.setRequiresAck(true);
		packet.setTimestamp(System.currentTimeMillis());
		if (data != null)
			packet.write(data);
		try {
			byte[] bytes = Serializer.serialize(packet);
			// Registered before the first send, so an ACK that comes back at once finds an entry
			// to remove; if serialization throws, nothing is registered.
			unackedTicks.put(packet.getPacketNumber(), 0);
			unacked.put(packet.getPacketNumber(), bytes);
			sendBytes(bytes);
		} catch (IOException e) {
			Log.d("Zip Phone", "Streamer send: " + e.toString());
		}
	}

	private void resendUnacked() {
		for (Map.Entry<Integer, byte[]> entry : unacked.entrySet()) {
			Integer ticks = unackedTicks.get(entry.getKey());
			// Per-packet tick counter: ticks 1 to 3 wait, tick 4 resends and resets to 0, so a
			// packet repeats every 200 ms until acknowledged or stopped.
			int next = (ticks == null ? 0 : ticks) + 1;
			if (next >= RESEND_TICKS) {
				sendBytes(entry.getValue());
				next = 0;
			}
			unackedTicks.put(entry.getKey(), next);
		}
	}

	private void sendKey() {
		// Answering the other side's key also calls sendKey, and this guard stops the two phones
		// from bouncing keys back and forth.
		if (keySent)
			return;
		keySent = true;
		// A side that already holds the other key stays READY; otherwise it now waits for that
		// key.
		if (encryptionStage != Encryptor.EncryptionStage.STAGE_READY)
			encryptionStage = Encryptor.EncryptionStage.STAGE_KEY_SENT;
		sendReliable(PacketType.KEY_EXCHANGE, encryptor.getPublicKey());
	}

	private void setEncryption(boolean on, boolean tellPeer) {
		// Volatile, so the voice thread sees the change without taking cryptoLock.
		encryptionOn = on;
		if (tellPeer)
			sendReliable(on ? PacketType.ENCRYPTION_ON : PacketType.ENCRYPTION_OFF, null);
		Utils.sendHandlerCommand(callHelper.handler, on ? "crypto_on" : "crypto_off");
	}

	private static byte[] bitrateData(int bitrate, int maximum) {
		// Two big-endian ints, bitrate then maximum; the BITRATE_UPDATE handler reads them in the
		// same order.
		return ByteBuffer.allocate(8).putInt(bitrate).putInt(maximum).array();
	}

	/* Threads */

	private void controlLoop() {
		// Counted from start, so the answer timeout measures time since the threads began.
		int ticks = 0;
		while (running && !isStopped()) {
			sleep(TICK);
			if (!running || isStopped())
				return;
			ticks++;
			// Heartbeats go out every HEARTBEAT_INTERVAL / TICK ticks; an interval of 1000 ms
			// would give one every 20 ticks.
			if (ticks % (Utils.HEARTBEAT_INTERVAL / TICK) == 0)
				send(new AwaazDataPacket(PacketType.HEARTBEAT));

			// handle resets silentTicks on every packet, so this fires only after
			// HEARTBEAT_TIMEOUT ms of unbroken silence; a 10000 ms timeout would be 200 ticks.
			if (silentTicks.incrementAndGet() * TICK >= Utils.HEARTBEAT_TIMEOUT) {
				Log.d("Zip Phone", "Connection lost.");
				// Set before endCall, so the stopStreaming it reaches neither sends END nor waits
				// for acknowledgements.
				peerGone = true;
				Utils.playAudio(callHelper.context.getApplicationContext(), R.raw.connection_lost, false);
				endCall("Connection lost");
				return;
			}
			// Only the caller side waits for an answer here.
			if (!receiver && !isVoiceStarted() && ticks * TICK >= Utils.CALL_ANSWER_TIMEOUT) {
				Log.d("Zip Phone", "No answer.");
				Utils.playAudio(callHelper.context.getApplicationContext(), R.raw.noresponse, false);
				endCall("No answer");
				return;
			}
			// Until stopped, all resends happen on this thread once per tick.
			resendUnacked();
		}
	}

	private void receiveLoop() {
		// One 4096-byte buffer is reused for every receive; a longer datagram is truncated, and
		// copyOf keeps just the received length so stale bytes are not parsed.
		byte[] buffer = new byte[4096];
		while (running) {
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(datagram);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				// A closed socket means stopStreaming is done with it; any other error only skips
				// that receive.
				if (socket.isClosed())
					return;
				continue;
			}
			// Datagrams from any other address or port are dropped before parsing.
			if (!remoteAddress.equals(datagram.getAddress()) || datagram.getPort() != remotePort)
				continue;
			try {
				AwaazDataPacket packet = (AwaazDataPacket) Serializer.deserialize(Arrays.copyOf(
						datagram.getData(), datagram.getLength()));
				handle(packet);
			} catch (Exception e) {
				Log.d("Zip Phone", "Streamer receive: " + e.toString());
			}
		}
	}

	private void voiceLoop() {
		int rate = Utils.prefSampleRateRecording;
		// Mono 16-bit audio, so 320 samples make 640 bytes.
		int frameBytes = frameSamples * 2;
		// The recorder buffer holds at least four frames, or the device minimum if that is larger.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), frameBytes * 4);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
				rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.e("Zip Phone", "AudioRecord could not be initialized.");
			recorder.release();
			return;
		}
		recorder.startRecording();

		byte[] frame = new byte[frameBytes];
		byte[] cleaned = new byte[frameBytes];
		byte[] encoded = new byte[4000];
		int encoderBitrate = localBitrate;

		while (!isStopped()) {
			int read = 0;
			// read may return fewer bytes than asked, so this fills a whole frame; a negative
			// result is an error code and ends the loop.
			while (read < frameBytes && !isStopped()) {
				int n = recorder.read(frame, read, frameBytes - read);
				if (n < 0)
					break;
				read += n;
			}
			if (read < frameBytes)
				break;

			byte[] pcm = frame;
			// Every captured frame reaches the canceller, even while muted, so it keeps tracking
			// the audio; without Speex the raw frame is encoded.
			synchronized (speexLock) {
				if (speex != null) {
					speex.echoCapture(frame, cleaned);
					pcm = cleaned;
				}
			}
			// Nothing is sent and voiceNumber does not advance, so muting does not look like loss
			// to the other side.
			if (mute)
				continue;

			try {
				// The new bitrate is applied here between frames, so only this thread ever touches
				// the encoder.
				if (encoderBitrate != localBitrate) {
					encoderBitrate = localBitrate;
					opus.setBitrate(encoderBitrate);
				}
				// Each read is exactly one frame, so queue normally returns a packet on every
				// call.
				int len = opus.queue(pcm, frameSamples, encoded, encoded.length);
				// Copied to its exact length because encoded is reused for the next frame.
				if (len > 0)
					sendVoice(Arrays.copyOf(encoded, len));
			} catch (Exception e) {
				Log.d("Zip Phone", "Voice encode: " + e.toString());
			}
		}
		recorder.stop();
		recorder.release();
	}

	private void sendVoice(byte[] data) throws GeneralSecurityException {
		AwaazDataPacket packet = new AwaazDataPacket(PacketType.VOICE);
		packet.setPacketNumber(packetNumber.incrementAndGet());
		// Sealed only when encryption is on and the key is ready; the flag tells the receiver to
		// decrypt.
		if (encryptionOn && encryptionStage == Encryptor.EncryptionStage.STAGE_READY) {
			data = encryptor.encrypt(data);
			packet.setEncrypted(true);
		}
		packet.write(data);
		// Separate from packetNumber and with no gaps between sent voice packets, which is what
		// countLoss relies on.
		packet.setVoicePacketNumber(++voiceNumber);
		send(packet);
	}

	/* Receiving */

	private void handle(AwaazDataPacket packet) {
		// Any parsed packet from the other side, even one of unknown type, counts as a sign of
		// life.
		silentTicks.set(0);
		PacketType type = packet.getType();
		if (type == null)
			return;
		if (type == PacketType.ACK) {
			// Removing both entries stops the resends; an ACK for an unknown number changes
			// nothing.
			unacked.remove(packet.getPacketNumber());
			unackedTicks.remove(packet.getPacketNumber());
			return;
		}
		// Every copy is acknowledged, since an earlier ACK may have been lost, but a number
		// already in handled is not processed again.
		if (packet.isRequiresAck()) {
			AwaazDataPacket ack = new AwaazDataPacket(PacketType.ACK);
			ack.setPacketNumber(packet.getPacketNumber());
			send(ack);
			if (!handled.add(packet.getPacketNumber()))
				return;
		}
		// While stopStreaming waits for its last acknowledgements only an end from the other
		// side matters: it has nothing left to acknowledge.
		if (isStopped()) {
			// Setting peerGone here cuts short the flush wait in stopStreaming.
			if (type == PacketType.END || type == PacketType.DECLINE
					|| type == PacketType.NO_ANSWER || type == PacketType.CELLULAR_CALL)
				peerGone = true;
			return;
		}

		Context context = callHelper.context.getApplicationContext();
		switch (type) {
		case RINGING:
			Log.d("Zip Phone", "Remote phone is ringing.");
			break;
		case ACCEPT:
			// Only the caller acts, and only once; this also stops the media player before voice
			// starts.
			if (!receiver && !isVoiceStarted()) {
				Utils.stopMediaPlayer();
				startVoice();
				Utils.sendHandlerCommand(callHelper.handler, "start_chrono");
			}
			break;
		case DECLINE:
			// Set before endCall so stopStreaming skips the END and the flush.
			peerGone = true;
			Utils.playAudio(context, R.raw.decline, false);
			endCall("Call declined");
			break;
		case NO_ANSWER:
			peerGone = true;
			Utils.playAudio(context, R.raw.noresponse, false);
			endCall("No answer");
			break;
		case CELLULAR_CALL:
			peerGone = true;
			Utils.playAudio(context, R.raw.cellular_call, false);
			endCall("Remote phone has a cellular call");
			break;
		case END:
			peerGone = true;
			endCall("Remote ended the call");
			break;
		case VOICE:
			playVoice(packet);
			break;
		case KEY_EXCHANGE:
			synchronized (cryptoLock) {
				try {
					// A key that cannot be used leaves the stage as it was; the break leaves the
					// switch.
					encryptor.setRemotePublicKey(packet.getData());
				} catch (GeneralSecurityException e) {
					Log.d("Zip Phone", "Key exchange: " + e.toString());
					break;
				}
				// sendKey replies with this side's key only if it has not gone out yet; on the
				// side that began the exchange keySent is already true, so nothing more is sent.
				encryptionStage = Encryptor.EncryptionStage.STAGE_READY;
				sendKey();
				// Switches on and tells the other side only where encryption was asked for and is
				// not yet on.
				if (encryptionWanted && !encryptionOn)
					setEncryption(true, true);
			}
			break;
		case ENCRYPTION_ON:
			synchronized (cryptoLock) {
				encryptionWanted = true;
				// If the key is not ready yet, only the wish is stored and the KEY_EXCHANGE
				// handler switches encryption on later; tellPeer is false so nothing is echoed
				// back.
				if (encryptionStage == Encryptor.EncryptionStage.STAGE_READY && !encryptionOn)
					setEncryption(true, false);
			}
			break;
		case ENCRYPTION_OFF:
			synchronized (cryptoLock) {
				encryptionWanted = false;
				if (encryptionOn)
					setEncryption(false, false);
			}
			break;
		case BITRATE_REQUEST: {
			int requested = ByteBuffer.wrap(packet.getData()).getInt();
			// Clamped between MINIMUM_BITRATE and this side's preference; with a preference of
			// 24000, a request for 30000 gives 24000.
			localBitrate = Math.max(Utils.MINIMUM_BITRATE, Math.min(Utils.prefBitrate, requested));
			// The reply reports the value actually applied, which the other side stores as
			// remoteBitrate.
			sendReliable(PacketType.BITRATE_UPDATE, bitrateData(localBitrate, Utils.prefBitrate));
			Utils.sendHandlerCommand(callHelper.handler, "bitrate_update");
			break;
		}
		case BITRATE_UPDATE: {
			ByteBuffer data = ByteBuffer.wrap(packet.getData());
			remoteBitrate = data.getInt();
			remoteMaximum = data.getInt();
			Utils.sendHandlerCommand(callHelper.handler, "bitrate_update");
			break;
		}
		default:
			break;
		}
	}

	private void playVoice(AwaazDataPacket packet) {
		// Voice that arrives before this side's startVoice is dropped.
		if (!isVoiceStarted())
			return;
		int number = packet.getVoicePacketNumber();
		// Numbers must strictly increase, so a packet overtaken by a newer one is discarded rather
		// than played.
		if (number <= lastVoiceNumber)
			return; // late or repeated
		lastVoiceNumber = number;
		// Counted before decrypting and decoding, so a packet that fails later still counts as
		// received.
		countLoss(number);

		byte[] data = packet.getData();
		try {
			if (packet.isEncrypted()) {
				// An encrypted packet that arrives before the key is ready is dropped without
				// being played.
				if (encryptionStage != Encryptor.EncryptionStage.STAGE_READY)
					return;
				data = encryptor.decrypt(data);
			}
			// Room for 120 ms, the longest Opus frame: 16000 Hz gives 16000 * 2 * 120 / 1000 =
			// 3840 bytes.
			byte[] pcm = new byte[Utils.prefSampleRatePlayback * 2 * 120 / 1000];
			int length = opus.decode(data, data.length, pcm);
			track.write(pcm, 0, length);

			synchronized (speexLock) {
				if (speex != null) {
					int frameBytes = frameSamples * 2;
					// Played PCM is fed to the canceller in whole frames; a tail shorter than a
					// frame is skipped.
					for (int i = 0; i + frameBytes <= length; i += frameBytes)
						speex.echoPlayback(Arrays.copyOfRange(pcm, i, i + frameBytes));
				}
			}
		} catch (Exception e) {
			Log.d("Zip Phone", "Voice decode: " + e.toString());
		}
	}

	private void countLoss(int number) {
		if (windowStart < 0) {
			windowStart = number;
			windowReceived = 0;
		}
		windowReceived++;
		// Span of numbers since the window opened. Starting at 101, packet 150 with 45 received
		// gives expected 50 and loss (50 - 45) * 100 / 50 = 10 percent.
		int expected = number - windowStart + 1;
		// The window closes on the first packet whose span reaches PACKET_WINDOW_SIZE.
		if (expected < Utils.PACKET_WINDOW_SIZE)
			return;
		int lossPercent = (expected - windowReceived) * 100 / expected;
		windowStart = -1;

		int requested = remoteBitrate;
		// With remoteBitrate 16000, heavy loss asks for 8000 (not below the minimum) and zero loss
		// asks for 20000 (capped at remoteMaximum); loss between 1 percent and the threshold keeps
		// the rate.
		if (lossPercent > Utils.PACKETLOSS_THRESHOLD)
			requested = Math.max(Utils.MINIMUM_BITRATE, remoteBitrate / 2);
		else if (lossPercent == 0)
			requested = Math.min(remoteMaximum, remoteBitrate + remoteBitrate / 4);
		// No request when nothing would change, for example when already at the maximum with no
		// loss.
		if (requested != remoteBitrate) {
			Log.d("Zip Phone", "Loss " + lossPercent + "%, asking for " + requested + " bps");
			// remoteBitrate is not changed here; it waits for the BITRATE_UPDATE answer.
			sendReliable(PacketType.BITRATE_REQUEST, ByteBuffer.allocate(4).putInt(requested).array());
		}
	}

	/* Ending */

	private void endCall(String message) {
		// inCall is true only after startVoice, so only calls that carried voice are added to the
		// log.
		if (inCall)
			Utils.sendHandlerCommand(callHelper.handler, "add_call_to_call_log");
		callHelper.endCall(message, false, true);
		// CallHelper stops its own streamer; this one may no longer be it.
		stopStreaming();
	}

	private synchronized boolean isStopped() {
		return stopped;
	}

	private synchronized boolean isVoiceStarted() {
		return voiceStarted;
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the sleep just ends early.
			Thread.currentThread().interrupt();
		}
	}

	private static void join(Thread thread) {
		if (thread == null || thread == Thread.currentThread())
			return;
		try {
			// The wait is bounded, so a thread still running after a second is left behind and
			// teardown goes on.
			thread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
