/*
 * Runs a real call between this JVM, the caller, and a second JVM that runs the CalleePhone test
 * class as the callee, through the stub server. Both sides use the same build classpath and the
 * same selected system properties. The two processes coordinate through marker files in a shared
 * directory: step files show what the callee has reached, and CalleePhone.mark writes this side's
 * markers. On failure, the tails of both sides' logs are attached to the error.
 */
package com.pelvara.awaaz;

import static com.pelvara.awaaz.CalleePhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.CallLog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/** This JVM's app calls a second app process (CalleePhone) through the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CallEndToEndTest {

	private Process callee;

	@After
	public void tearDown() {
		// Kills the callee if a test fails partway, and removes the audio shadows' source and
		// listener so that they do not leak into later tests.
		if (callee != null)
			callee.destroyForcibly();
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(CalleePhone.LISTENER);
	}

	@Test
	public void callIsAnsweredTalkedAndEndedOnBothPhones() throws Exception {
		run(false);
	}

	/**
	 * The caller's phone is busy (its main thread holds the server's answer) while the callee answers:
	 * the callee's direct attempt finds no one, the caller's later one a closed port: both use the relay.
	 */
	@Test
	public void callGoesThroughRelayWhenDirectAttemptsFail() throws Exception {
		run(true);
	}

	private void run(boolean relay) throws Exception {
		StubServer.ensureStarted();
		// Both numbers share the same seven random digits and differ only in the prefix. For
		// example, 15551234567 calls 15561234567. The random part keeps runs apart on the shared
		// stub and in the marker directory name.
		String me = "1555" + (1000000 + new Random().nextInt(9000000)), other = "1556" + me.substring(4);
		// The marker directory is placed next to the trust store file, inside the build output.
		File build = new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile();
		File dir = CalleePhone.dir = new File(build, "e2e-" + other), log = new File(dir, "callee.log");
		dir.mkdirs();
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "--add-opens", "java.base/java.io=ALL-UNNAMED",
				"-De2e.relay=" + relay, "-De2e.me=" + other, "-De2e.caller=" + me, "-De2e.dir=" + dir));
		// Only properties set in this JVM are passed on. The callee then resolves hosts, trusts
		// the stub's certificate and loads native libraries the same way.
		for (String p : new String[] { "java.library.path", "jdk.net.hosts.file", "javax.net.ssl.trustStore",
				"javax.net.ssl.trustStorePassword", "robolectric.usePreinstrumentedJars" }) {
			if (System.getProperty(p) != null)
				command.add("-D" + p + "=" + System.getProperty(p));
		}
		command.addAll(Arrays.asList(JUnitCore.class.getName(), CalleePhone.class.getName()));
		// Standard error is merged into the same log file that the failure message shows.
		callee = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		try {
			call(me, other, relay);
		} catch (Throwable t) {
			String mine = ShadowLog.getLogs().stream().map(l -> l.tag + ": " + l.msg + "\n").collect(Collectors.joining());
			// Lines about audio xruns are removed so that the tail shows real errors.
			String text = new String(Files.readAllBytes(log.toPath())).replaceAll("warning: .*xruns.*\n", "");
			throw new AssertionError(t.getMessage() + "\n--- caller log ---\n" + tail(mine) + "--- callee log " + log
					+ " ---\n" + tail(text), t);
		}
	}

	private void call(String me, String other, boolean relay) throws Exception {
		// Sets up this JVM's application under the caller's number.
		Application app = CalleePhone.phone(me);
		MainActivity.callHelper = null; // left by another test
		// Allows up to 120 s, because the callee has to start a JVM and register before it can be
		// called.
		waitFor("the callee's registration", 120, step("registered"));
		Utils.callFromZP(app, other);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, CalleePhone.started(MainActivity.class))
				.setup().get();
		View chrono = main.findViewById(R.id.callChrono);
		// When holding is on, the server's answer is not handled while the callee answers. This
		// forces the direct attempts to fail and makes both sides use the relay.
		CalleePhone.hold = relay; // a busy phone: the server's answer waits
		CalleePhone.mark("dialed");
		waitFor("the callee's ringer", 40, step("ringing"));
		CalleePhone.hold = false;
		assertEquals("chronometer while ringing", View.INVISIBLE, chrono.getVisibility());
		// The chronometer must stay hidden while ringing and appear only after the answer. The
		// next line checks that the callee had recorded answering by then.
		waitFor("start_chrono after the answer", 20, () -> chrono.getVisibility() == View.VISIBLE);
		assertTrue("start_chrono before the answer", step("answered").call());
		waitFor("voice both ways", 20, () -> CalleePhone.heard && step("voice").call());
		// Any log line ending in "(relay)" means the voice stream used the relay, and this must
		// match the mode being tested.
		assertEquals("streaming through the relay", relay, ShadowLog.getLogsForTag("Zip Phone").stream()
				.anyMatch(line -> line.msg.endsWith("(relay)")));
		main.findViewById(R.id.button_end_call).performClick();
		// The caller has to finish its screen and write an OUTGOING call log entry for the
		// callee's number.
		waitFor("the end and the OUTGOING entry", 20,
				() -> main.isFinishing() && CalleePhone.logged(other, CallLog.Calls.OUTGOING_TYPE));
		waitFor("the callee's end", 30, () -> !callee.isAlive());
		// An exit code of 0 means the callee's own JUnit run passed.
		assertEquals("callee's exit code", 0, callee.exitValue());
	}

	private static String tail(String text) {
		// Keeps at most the last 5000 characters.
		return text.substring(Math.max(0, text.length() - 5000));
	}

	/** Whether the callee reached the step; fails at once when it has exited. */
	private Callable<Boolean> step(String name) {
		// If the callee has already exited, the wait fails at once with the step's name instead of
		// waiting out its timeout.
		return () -> {
			boolean done = new File(CalleePhone.dir, name).exists();
			if (!done && !callee.isAlive())
				throw new AssertionError("The callee exited before " + name);
			return done;
		};
	}
}
