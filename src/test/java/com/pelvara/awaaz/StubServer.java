/*
 * Gives the tests one reachable stub server per JVM. ensureStarted probes the loopback HTTP port.
 * If a server already answers, it adds that server's certificate to the trust store file; if not,
 * it launches the server on the test classpath and polls until it listens. The static ready flag
 * is set only on success and makes later calls return at once, and the method is synchronized so
 * concurrent callers cannot start two processes. push builds a query string for the send endpoint
 * and returns the server's answer.
 */
package com.pelvara.awaaz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The stub app server (stubs/java/stubserver) for tests and the start command: ensureStarted()
 * runs it as a separate process, or reuses one already listening (trusting its certificate), and
 * stops the one it started at JVM exit. Its log goes to stubserver.log beside the trust store.
 * push() queues a push through the server's send endpoint; GCMRegistrar.fetchPushes(context)
 * hands the queued pushes to the app at once (its poll thread does so every second).
 */
public class StubServer {

	/**
	 * The same path is passed to a started server as its argument and is the file that
	 * trustRunningServer adds certificates to.
	 */
	private static final String KEYSTORE = System.getProperty("javax.net.ssl.trustStore", "target/stubserver.jks");

	private static boolean ready;

	public static synchronized void ensureStarted() throws Exception {
		if (ready)
			return;
		if (listening()) {
			trustRunningServer();
			ready = true;
			return;
		}
		File log = new File(new File(KEYSTORE).getAbsoluteFile().getParentFile(), "stubserver.log");
		log.getParentFile().mkdirs();
		// Uses the tests' own java binary and classpath, so the server classes come from the test
		// build; errors are merged into the log file.
		final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "stubserver.AppServer", KEYSTORE)
				.redirectErrorStream(true).redirectOutput(log).start();
		// The hook destroys only a process started here; a reused server is left running.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Gives up after about 300 polls of 100 ms, roughly 30 s, or at once if the process has
		// exited.
		for (int i = 0; !listening(); i++) {
			if (!server.isAlive() || i > 300)
				throw new IllegalStateException("The stub server did not start, see " + log);
			Thread.sleep(100);
		}
		ready = true;
	}

	/** The server binds its HTTP port last, so an answer there means every port answers. */
	private static boolean listening() {
		try (Socket socket = new Socket()) {
			// A refused or timed-out connect, with a 500 ms limit, counts as not listening.
			socket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** A server started by another build has its own certificate: adds it to the trust store. */
	private static void trustRunningServer() throws Exception {
		SSLContext any = SSLContext.getInstance("TLS");
		// Accepts any chain, so the handshake completes and the running server's certificate can
		// be read.
		any.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		Certificate certificate;
		try (SSLSocket socket = (SSLSocket) any.getSocketFactory().createSocket(InetAddress.getByName("127.0.0.1"), 443)) {
			// The first entry of the peer chain is the server's own certificate.
			certificate = socket.getSession().getPeerCertificates()[0];
		}
		File file = new File(KEYSTORE);
		// An existing store is opened with its password; otherwise a new PKCS12 store is created,
		// and load(null, null) initializes it as empty.
		KeyStore trusted = file.exists() ? KeyStore.getInstance(file, "changeit".toCharArray()) : KeyStore.getInstance("PKCS12");
		if (!file.exists())
			trusted.load(null, null);
		// Writes only when the certificate is absent, so repeated runs against the same server
		// leave the file unchanged.
		if (trusted.getCertificateAlias(certificate) == null) {
			trusted.setCertificateEntry("running-" + certificate.hashCode(), certificate);
			try (OutputStream out = new FileOutputStream(file)) {
				trusted.store(out, "changeit".toCharArray());
			}
		}
	}

	/** Queues a push (key, value, key, value...) for a registration id or a phone number; "1" when queued. */
	public static String push(String to, String... keyValues) throws IOException {
		StringBuilder url = new StringBuilder("http://push.example/gcm/send?to=").append(URLEncoder.encode(to, "UTF-8"));
		// keyValues is read in pairs, so it must have an even length; an odd one throws
		// ArrayIndexOutOfBoundsException at the last key.
		for (int i = 0; i < keyValues.length; i += 2)
			url.append('&').append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		return Utils.readURL(url.toString(), 5);
	}
}
