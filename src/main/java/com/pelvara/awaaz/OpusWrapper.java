/*
 * Both codecs must be created with getEncoder and getDecoder before queue and decode, which
 * otherwise throw IllegalStateException. A failed creation is logged and leaves that codec null.
 * The encoder side keeps a byte buffer of pending PCM between queue calls, and each side keeps its
 * own channel count for the byte/sample arithmetic. setBitrate and setGain do nothing until their
 * codec exists.
 */
package com.pelvara.awaaz;

import android.util.Log;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

/**
 * Opus through Concentus (pure Java). PCM is 16-bit little-endian. queue() collects recorded PCM
 * until a whole frame is there and then encodes one frame; decode() gives PCM back.
 */
public class OpusWrapper {

	private OpusEncoder encoder;
	private OpusDecoder decoder;
	private int encoderChannels = 1;
	private int decoderChannels = 1;

	// PCM queued for the encoder but not yet encoded.
	private byte[] queued = new byte[0];
	/**
	 * Bytes of queued in use; queued.length is only the capacity, and it never shrinks.
	 */
	private int queuedLength = 0;

	public void getEncoder(int sampleRate, int channels, int bitrate) {
		try {
			encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
			encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
			encoder.setBitrate(bitrate);
			encoderChannels = channels;
			// Discards PCM queued for a previous encoder, whose rate or channel count may differ.
			queuedLength = 0;
		} catch (OpusException e) {
			Log.e("Zip Phone", "Opus encoder: " + e.toString());
			encoder = null;
		}
	}

	public void getDecoder(int sampleRate, int channels) {
		try {
			decoder = new OpusDecoder(sampleRate, channels);
			decoderChannels = channels;
		} catch (OpusException e) {
			Log.e("Zip Phone", "Opus decoder: " + e.toString());
			decoder = null;
		}
	}

	public void setBitrate(int bitrate) {
		if (encoder != null)
			encoder.setBitrate(bitrate);
	}

	/**
	 * Gain of the decoded output in 1/256 dB.
	 */
	public void setGain(int gain) {
		if (decoder != null)
			decoder.setGain(gain);
	}

	/**
	 * Queues the PCM. Once frameSize samples (per channel) are queued, one frame is encoded into
	 * out and its length returned; 0 while a frame is not complete. Any PCM beyond that frame
	 * stays queued for the next call.
	 */
	public int queue(byte[] pcm, int frameSize, byte[] out, int outMax) throws OpusException {
		if (encoder == null)
			throw new IllegalStateException("getEncoder was not called");

		// Grows to exactly the size needed: 600 bytes queued plus 640 new in a 640-byte array
		// gives a new array of 1240.
		if (queuedLength + pcm.length > queued.length) {
			byte[] bigger = new byte[queuedLength + pcm.length];
			System.arraycopy(queued, 0, bigger, 0, queuedLength);
			queued = bigger;
		}
		System.arraycopy(pcm, 0, queued, queuedLength, pcm.length);
		queuedLength += pcm.length;

		// Two bytes per 16-bit sample per channel: 320 mono samples (20 ms at 16000 Hz) need 640
		// bytes.
		int frameBytes = frameSize * 2 * encoderChannels;
		if (queuedLength < frameBytes)
			return 0;

		int len = encoder.encode(queued, 0, frameSize, out, 0, outMax);

		// Moves the leftover bytes to the front; arraycopy handles overlapping ranges in one array
		// correctly. With 700 queued and a 640-byte frame, 60 bytes move to index 0 and
		// queuedLength becomes 60.
		System.arraycopy(queued, frameBytes, queued, 0, queuedLength - frameBytes);
		queuedLength -= frameBytes;
		return len;
	}

	/**
	 * Decodes one packet of length bytes into out and returns the number of PCM bytes written.
	 */
	public int decode(byte[] data, int length, byte[] out) throws OpusException {
		if (decoder == null)
			throw new IllegalStateException("getDecoder was not called");
		// The output capacity caps the decode in samples per channel: a 3840-byte mono buffer
		// allows 1920 samples, and the returned count is turned back into bytes.
		int maxSamples = out.length / (2 * decoderChannels);
		// The final false asks for a plain decode, without forward-error-correction recovery.
		int samples = decoder.decode(data, 0, length, out, 0, maxSamples, false);
		return samples * 2 * decoderChannels;
	}
}
