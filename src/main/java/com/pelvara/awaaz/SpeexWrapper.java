/*
 * Thin Java front for native Speex acoustic echo cancellation, loaded from the "speex" library
 * when the class initialises. The echo state handle is static, so all instances share one
 * canceller, and initialize on any instance replaces it. A zero handle makes playback and capture
 * do nothing.
 */
package com.pelvara.awaaz;

public class SpeexWrapper
{
	static
	{
		System.loadLibrary("speex");
	}

	private static long echo_state = 0;

	public void initialize(int frame_size, int filter_length)
	{
		destroy();
		echo_state = speex_echo_state_init(frame_size, filter_length);
	}

	public void destroy()
	{
		// Any non-zero handle is live; it is reset to 0 either way.
		if (echo_state != 0)
			speex_echo_state_destroy(echo_state);
		echo_state = 0;
	}

	/**
	 * Playback frames supply the far-end signal, so that capture can subtract its echo from the
	 * microphone frame.
	 */
	public void echoPlayback(byte[] echoFrame)
	{
		if (echo_state != 0)
			speex_echo_playback(echo_state, echoFrame);
	}

	public void echoCapture(byte[] inputFrame, byte[] outputFrame)
	{
		if (echo_state != 0)
			speex_echo_capture(echo_state, inputFrame, outputFrame);
	}

	private native long speex_echo_state_init(int frame_size, int filter_length);

	private native int speex_echo_state_destroy(long id);

	private native int speex_echo_playback(long id, byte[] echoFrame);

	private native int speex_echo_capture(long id, byte[] inputFrame,
		byte[] outputFrame);

	private native int speex_echo_cancellation(long id, byte[] inputFrame,
		byte[] echoFrame, byte[] outputFrame);
}
