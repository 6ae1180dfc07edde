/*
 * Runs the called side of an end-to-end call in its own JVM and supplies the helpers both phones
 * use. phone() readies a Robolectric phone with a synthetic tone as microphone and a listener on
 * audio output, then registers it on the server. pump() advances the paused main looper in 100 ms
 * slices, runs the GCM intents the app starts and collects started activity intents into the
 * shared list that started() claims from. waitFor() polls a condition while pumping. Progress is
 * told to the other JVM through empty marker files in the directory named by e2e.dir, and this
 * side waits for a "dialed" file there.
 */
package com.pelvara.awaaz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/** The callee, a second JVM that CallEndToEndTest starts (not in the default run); the phones' shared harness. */
@RunWith(RobolectricTestRunner.class)
public class CalleePhone {

	/**
	 * Directory for the marker files; it must be set before the first mark(), which resolves file
	 * names against it.
	 */
	static File dir;
	/**
	 * Written by LISTENER and read in waitFor's polling; volatile so the test thread sees the
	 * latest write.
	 */
	static volatile boolean heard; // the AudioTrack played a loud frame
	static boolean hold; // the phone is busy: pump() leaves the main looper's work waiting
	/**
	 * Intents of activities the app started: pump() fills it and started() removes from it.
	 * Copy-on-write iteration works on a snapshot, so started() can remove while it loops.
	 */
	static final List<Intent> started = new CopyOnWriteArrayList<Intent>();
	/**
	 * Reads each byte pair as a little-endian signed 16-bit sample; one sample louder than 1000
	 * sets heard, which stays set until phone() clears it. The tone fed to the microphone peaks at
	 * 8000, so a passed-through voice easily crosses this.
	 */
	static final ShadowAudioTrack.OnAudioDataWrittenListener LISTENER = (track, data, format) -> {
		for (int i = 0; i + 1 < data.length; i += 2)
			heard |= Math.abs((short) ((data[i] & 255) | (data[i + 1] << 8))) > 1000;
	};

	/**
	 * Registers as e2e.me, waits for the caller's dial, builds the ringer from the intent the push
	 * led to, answers, then expects the caller's tone on the speaker and at last the call screen
	 * finishing with an INCOMING entry for e2e.caller. Each mark() tells the other JVM which stage
	 * has been reached.
	 */
	@Test
	public void answersTalksAndIsHungUpOn() throws Exception {
		// The app's log goes to this JVM's standard output.
		ShadowLog.stream = System.out;
		dir = new File(System.getProperty("e2e.dir"));
		phone(System.getProperty("e2e.me"));
		mark("registered");
		// On the relay path this phone answers the push only once the caller's phone is busy.
		hold = Boolean.getBoolean("e2e.relay");
		// While hold is set pump() only sleeps, so any push that arrives waits on the looper until
		// the dialed marker exists.
		waitFor("the call", 60, () -> new File(dir, "dialed").exists());
		hold = false;
		// incoming_call push -> GCMIntentService -> callreturn, syn/synack/ack -> RingerActivity
		ActivityController<RingerActivity> ringer = Robolectric.buildActivity(RingerActivity.class,
				started(RingerActivity.class)).setup();
		// The ringer sends RINGING once it has looked up the caller.
		waitFor("RINGING", 10, () -> MainActivity.callerIDPhone != null);
		mark("ringing");
		// About 800 ms of looper time and 400 ms of sleep pass while ringing before the call is
		// answered.
		for (int i = 0; i < 8; i++)
			pump();
		mark("answered");
		// The answer handler is called directly with no view; it starts MainActivity, whose intent
		// started() then claims.
		ringer.get().answerCall(null);
		Intent screen = started(MainActivity.class);
		ringer.pause().stop().destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, screen).setup().get();
		waitFor("the caller's voice", 20, () -> heard);
		mark("voice");
		// The caller hangs up, so both must hold: the screen is finishing and the call log has the
		// INCOMING row for the caller's number.
		waitFor("the end and the INCOMING entry", 30, () -> main.isFinishing()
				&& logged(System.getProperty("e2e.caller"), CallLog.Calls.INCOMING_TYPE));
	}

	/** Wi-Fi at 127.0.0.1, a confirmed number, a tone as microphone; ServerUpdate registers and checks in. */
	static Application phone(String number) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestPhone.network(app, true);
		TestProviders.install();
		Utils.setPreference(app, "phonenumber", number);
		Utils.setPreference(app, "phoneconfirmed", "1");
		// Any media source reports a 1000 ms length and no preparation delay, so the app's players
		// can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			int at = 0;

			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				// at carries across reads, so the 440 Hz tone at 48 kHz continues without a phase
				// jump from one buffer to the next.
				for (int i = 0; i + 1 < size; i += 2, at++) {
					short s = (short) (8000 * Math.sin(at * 2 * Math.PI * 440 / 48000));
					// Low byte first, the same little-endian layout LISTENER decodes.
					b[offset + i] = (byte) s;
					b[offset + i + 1] = (byte) (s >> 8);
				}
				// Two bytes per sample at 48000 samples/s is 96000 bytes/s, about 10417 ns per
				// byte; a 1920-byte read (20 ms) parks about 20 ms.
				LockSupport.parkNanos(size * 10_417L); // real time at 48 kHz
				return size;
			}
		});
		// Clears state left by an earlier phone() in this JVM.
		heard = hold = false;
		started.clear();
		ShadowAudioTrack.addAudioDataListener(LISTENER);
		// REGISTRATION broadcast -> GCMIntentService.onRegistered -> GCM.register
		Intent update = new Intent(app, ServerUpdate.class);
		// Started services don't run under Robolectric, so ServerUpdate is built and its
		// onStartCommand called by hand.
		Robolectric.buildService(ServerUpdate.class, update).create().get().onStartCommand(update, 0, 1);
		waitFor("registration on the server", 20, () -> GCMRegistrar.isRegisteredOnServer(app));
		return app;
	}

	/** 100 ms of main looper; the GCM intents it delivered run in GCMIntentService (started services don't run). */
	static void pump() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Wall-clock sleep gives the app's network and audio threads time between looper slices.
		Thread.sleep(50);
		if (hold)
			return;
		// Runs the tasks that fall due in the next 100 ms of the looper's own clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Drains every service start since the last pump; only GCMIntentService intents are run,
		// each in a fresh instance, and the rest are dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (GCMIntentService.class.getName().equals(i.getComponent().getClassName()))
				Robolectric.buildService(GCMIntentService.class, i).create().get().onStartCommand(i, 0, 1);
		}
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			started.add(i);
	}

	/**
	 * Checks done before each pump, so a condition already true returns without pumping; after the
	 * deadline it throws an AssertionError naming what. seconds is widened to long before
	 * multiplying, so 60 gives 60_000_000_000 ns without int overflow.
	 */
	static void waitFor(String what, int seconds, Callable<Boolean> done) throws Exception {
		for (long end = System.nanoTime() + seconds * 1_000_000_000L; !done.call(); pump()) {
			if (System.nanoTime() > end)
				throw new AssertionError("Waited " + seconds + " s for " + what);
		}
	}

	/** Waits for the activity to be started and takes its intent. */
	static Intent started(Class<?> activity) throws Exception {
		// One-element array lets the lambda hand the match out.
		Intent[] found = new Intent[1];
		waitFor(activity.getSimpleName(), 60, () -> {
			for (Intent i : started) {
				// A successful remove() claims the intent, so each started intent is returned
				// once; the assignment yields true because i is not null.
				if (i.getComponent().getClassName().equals(activity.getName()) && started.remove(i))
					return (found[0] = i) != null;
			}
			return false;
		});
		return found[0];
	}

	/**
	 * True if the call log has a row of this type whose number is "+" followed by the given
	 * digits; pass the number without its plus.
	 */
	static boolean logged(String number, int type) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI,
				null, "number = ? AND type = ?", new String[] { "+" + number, "" + type }, null)) {
			return c.getCount() > 0;
		}
	}

	/**
	 * An empty file named after the step; an existing one is left as it is.
	 */
	static void mark(String step) throws Exception {
		new File(dir, step).createNewFile();
	}
}
