/*
 * Tests the call engine's building blocks one at a time under Robolectric: packet serialization,
 * Opus framing and decoding, the key-agreeing encryptor, Speex echo cancelling and the Experiment
 * file encoder. tone() and rms() are the shared helpers: tone() writes a 440 Hz sine of amplitude
 * 8000 as little-endian 16-bit PCM starting at a given sample index, so consecutive calls join
 * without a phase jump, and rms() measures how loud such a buffer is.
 */
package com.pelvara.awaaz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Random;

/** The call engine's parts one by one: packets, Opus, encryption, echo cancelling, Experiment. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

	/** 16-bit little-endian mono PCM of a tone. */
	static byte[] tone(int samples, int rate, int from) {
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			// from offsets the phase, so tone(480, 48000, 0) followed by tone(960, 48000, 480) is
			// one unbroken wave.
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (from + i) / rate));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	/**
	 * Root mean square of the 16-bit samples in pcm[from, to); an odd trailing byte is skipped and
	 * the divisor is (to - from) / 2. A full sine of amplitude 8000 gives about 8000 / √2 ≈ 5657;
	 * from == to gives 0 / 0, which is NaN.
	 */
	static double rms(byte[] pcm, int from, int to) {
		double sum = 0;
		for (int i = from; i + 1 < to; i += 2) {
			short v = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			sum += v * (double) v;
		}
		return Math.sqrt(sum / ((to - from) / 2));
	}

	/**
	 * Fills every field of a VOICE packet and checks that each one survives Serializer's round
	 * trip.
	 */
	@Test
	public void serializerRoundTrip() throws Exception {
		AwaazDataPacket packet = new AwaazDataPacket(AwaazDataPacket.PacketType.VOICE);
		packet.write(new byte[] { 1, 2, 3 });
		packet.destinationIP = "127.0.0.1";
		packet.destinationPort = 29230;
		packet.setEncrypted(true);
		packet.setPacketNumber(7);
		packet.setRequiresAck(true);
		packet.setTimestamp(1234567890123L);
		packet.setVoicePacketNumber(42);

		AwaazDataPacket back = (AwaazDataPacket) Serializer.deserialize(Serializer.serialize(packet));

		assertEquals(AwaazDataPacket.PacketType.VOICE, back.getType());
		assertArrayEquals(new byte[] { 1, 2, 3 }, back.getData());
		assertEquals("127.0.0.1", back.getDestinationIP());
		assertEquals(29230, back.getDestinationPort());
		assertTrue(back.isEncrypted());
		assertEquals(7, back.getPacketNumber());
		assertTrue(back.isRequiresAck());
		assertEquals(1234567890123L, back.getTimestamp());
		assertEquals(42, back.getVoicePacketNumber());
	}

	@Test
	public void opusEncodesWholeFramesAndDecodesThem() throws Exception {
		OpusWrapper opus = new OpusWrapper();
		opus.getEncoder(48000, 1, 32000);
		opus.getDecoder(48000, 1);
		// 1275 bytes is the largest Opus frame; 5760 bytes holds 2880 samples, a 60 ms frame at 48
		// kHz.
		byte[] out = new byte[1275];
		byte[] pcm = new byte[5760];

		// Half a 20 ms frame is only queued.
		assertEquals(0, opus.queue(tone(480, 48000, 0), 960, out, out.length));
		double decodedRms = 0;
		for (int f = 0; f < 10; f++) {
			// With 480 samples already waiting, each further 960 completes one 960-sample frame
			// and leaves 480 waiting, so every call must yield a packet.
			int len = opus.queue(tone(960, 48000, 480 + f * 960), 960, out, out.length);
			// Under 200 bytes: a compressed frame, far below the 1920 bytes of raw PCM.
			assertTrue(len > 0 && len < 200);
			int bytes = opus.decode(out, len, pcm);
			// 960 decoded samples × 2 bytes.
			assertEquals(1920, bytes);
			// Only the last frame's loudness is kept, after the decoder has settled.
			decodedRms = rms(pcm, 0, bytes);
		}
		// The tone (rms about 5660) comes back.
		assertTrue("rms " + decodedRms, decodedRms > 3000 && decodedRms < 8000);
	}

	@Test
	public void encryptorsAgreeOnOneKey() throws Exception {
		// Each side takes the other's public key; after that both encrypt and decrypt under one
		// agreed key, as the two-way checks below show.
		Encryptor a = new Encryptor();
		Encryptor b = new Encryptor();
		a.setRemotePublicKey(b.getPublicKey());
		b.setRemotePublicKey(a.getPublicKey());

		byte[] voice = "one opus frame".getBytes();
		byte[] sealed = a.encrypt(voice);
		// ISO-8859-1 maps every byte to one char, so searching the string checks the raw
		// ciphertext bytes for the plaintext word.
		assertFalse(new String(sealed, "ISO-8859-1").contains("opus"));
		assertArrayEquals(voice, b.decrypt(sealed));
		assertArrayEquals(voice, a.decrypt(b.encrypt(voice)));

		// A pair built from two unrelated keys must fail on the sealed bytes with a
		// GeneralSecurityException; any returned result fails the test.
		Encryptor other = new Encryptor();
		other.setRemotePublicKey(new Encryptor().getPublicKey());
		try {
			other.decrypt(sealed);
			fail("decrypted with another key");
		} catch (GeneralSecurityException expected) {
		}
	}

	@Test
	public void speexTakesTheEchoOut() {
		SpeexWrapper speex = new SpeexWrapper();
		// 160 matches the 160-sample frames fed below.
		speex.initialize(160, 1600);
		// Fixed seed keeps the noise, and so the result, the same on every run.
		Random random = new Random(1);
		short[] noise = new short[500 * 160];
		for (int i = 0; i < noise.length; i++)
			noise[i] = (short) (random.nextGaussian() * 3000);
		byte[] played = new byte[320];
		byte[] recorded = new byte[320];
		byte[] cleaned = new byte[320];
		double in = 0, out = 0;
		for (int f = 0; f < 500; f++) {
			for (int i = 0; i < 160; i++) {
				int t = f * 160 + i;
				played[2 * i] = (byte) noise[t];
				played[2 * i + 1] = (byte) (noise[t] >> 8);
				// The microphone hears the loudspeaker 50 ms later at half strength.
				short echo = (short) (t >= 400 ? noise[t - 400] / 2 : 0);
				recorded[2 * i] = (byte) echo;
				recorded[2 * i + 1] = (byte) (echo >> 8);
			}
			// The playback frame goes in before the capture frame of the same time, so the
			// canceller sees the far end before its echo.
			speex.echoPlayback(played);
			speex.echoCapture(recorded, cleaned);
			// Only the last 100 frames are measured, after 400 frames in which the filter can
			// adapt.
			if (f >= 400) {
				in += rms(recorded, 0, 320);
				out += rms(cleaned, 0, 320);
			}
		}
		speex.destroy();
		// Summed over those frames, the cleaned rms must be under a quarter of the echo's.
		assertTrue("in " + in + " out " + out, out < in / 4);
	}

	@Test
	public void experimentWritesOneOpusRecordPerChunk() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// Four whole 7680-byte chunks and a tail, so the loop encodes offsets 0..23040.
		byte[] audio = tone(4 * 3840 + 50, 48000, 0);
		// 15410 samples are 30820 bytes: four 7680-byte chunks and 100 bytes left over. Experiment
		// reads this file and writes awaaz.opus beside it.
		FileOutputStream fos = new FileOutputStream(new File(dir, "awaaz.dat"));
		fos.write(audio);
		fos.close();

		new Experiment(RuntimeEnvironment.getApplication()).run();

		ByteBuffer records = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "awaaz.opus").toPath()));
		OpusWrapper opus = new OpusWrapper();
		opus.getDecoder(48000, 1);
		byte[] pcm = new byte[5760];
		int count = 0;
		while (records.hasRemaining()) {
			// Each record is a 4-byte big-endian length (ByteBuffer's default order), a 4-byte
			// zero, then the packet.
			int length = records.getInt();
			assertEquals(0, records.getInt());
			byte[] packet = new byte[length];
			records.get(packet);
			// Each record is one 60 ms frame (2880 samples).
			assertEquals(5760, opus.decode(packet, length, pcm));
			count++;
		}
		// One record per whole chunk; the 100-byte tail makes none.
		assertEquals(4, count);
	}
}
