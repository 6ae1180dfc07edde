/*
 * Stands in for the app's server, which can't be had: the HTTP API (register.php, phonenumbers.php,
 * whosonlinev2.php, checkCurrentUsers.php, sms/sendsms.php, callUser.php, mail/welcome.php,
 * mail/invite.php, insert.php), the UDP call signalling (port 29229), the UDP relay (port 29230)
 * and the push channel that GCM is for the app (/gcm/register, /gcm/fetch, /gcm/send; the GCM
 * client stand-in in stubs/java/com/google/android/gcm fetches from it). Binds 127.0.0.1 only,
 * keeps its state in memory, logs to stdout. HTTPS on 443 uses a self-signed certificate for the
 * host names the app reaches over HTTPS that keytool makes at the first start into the keystore
 * file given (password changeit), which the app's JVM then takes as its trust store.
 *
 * java -cp <app classes>:<protobuf-java 2.5.0> stubserver.AppServer [keystore, default target/stubserver.jks]
 */
package stubserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvara.awaaz.AwaazDataPacket;
import com.pelvara.awaaz.DataPacketProtos.DataPacket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {

	static final String HOST = "127.0.0.1";
	static final int HTTP_PORT = 80;
	static final int HTTPS_PORT = 443;
	static final int SIGNAL_PORT = 29229;
	static final int RELAY_PORT = 29230;
	static final String PASSWORD = "changeit";
	// The app checks in every half hour (ServerUpdate's alarm); a phone silent for longer is offline.
	static final long ONLINE_MS = 40 * 60 * 1000L;

	static class Phone {
		final String number;
		boolean registered;
		String regId, name, email;
		final Set<String> contactHashes = new HashSet<String>();
		long lastCheckin;
		boolean saidOffline;

		Phone(String number) {
			this.number = number;
		}

		boolean online() {
			return !saidOffline && System.currentTimeMillis() - lastCheckin < ONLINE_MS;
		}
	}

	/** A call waiting for the callee's answer, kept by the callee's number. */
	static class PendingCall {
		final String caller;
		final InetSocketAddress callerAddress;

		PendingCall(String caller, InetSocketAddress callerAddress) {
			this.caller = caller;
			this.callerAddress = callerAddress;
		}
	}

	static final Map<String, Phone> phones = new HashMap<String, Phone>();
	static final Map<String, List<Map<String, String>>> queues = new HashMap<String, List<Map<String, String>>>();
	static final Map<String, PendingCall> calls = new HashMap<String, PendingCall>();
	static final Map<String, String> shortLinks = new HashMap<String, String>();
	static final Map<String, SocketAddress> relayInits = new HashMap<String, SocketAddress>();
	static final Map<SocketAddress, SocketAddress> relayPeers = new HashMap<SocketAddress, SocketAddress>();
	static final SecureRandom random = new SecureRandom();
	static final ObjectMapper JSON = new ObjectMapper();
	static DatagramSocket signalSocket;

	public static void main(String[] args) throws Exception {
		File keystore = new File(args.length > 0 ? args[0] : "target/stubserver.jks");
		SSLContext ssl = sslContext(keystore);
		InetAddress host = InetAddress.getByName(HOST);
		signalSocket = new DatagramSocket(new InetSocketAddress(host, SIGNAL_PORT));
		final DatagramSocket relaySocket = new DatagramSocket(new InetSocketAddress(host, RELAY_PORT));
		final ServerSocket https = ssl.getServerSocketFactory().createServerSocket(HTTPS_PORT, 50, host);
		// Bound last: once port 80 answers, everything answers.
		final ServerSocket http = new ServerSocket(HTTP_PORT, 50, host);
		new Thread(AppServer::signalling, "signalling").start();
		new Thread(() -> relay(relaySocket), "relay").start();
		new Thread(() -> accept(https), "https").start();
		log("Listening on " + HOST + ": HTTP " + HTTP_PORT + ", HTTPS " + HTTPS_PORT + " (" + keystore
				+ "), UDP " + SIGNAL_PORT + " signalling, UDP " + RELAY_PORT + " relay");
		accept(http);
	}

	static synchronized void log(String line) {
		System.out.println(LocalTime.now() + " " + line);
	}

	/** The host names that the app reaches over HTTPS, which the certificate names. */
	static final List<String> HTTPS_HOSTS = List.of("invites.example", "backend.example", "api.voiceapp.example",
			"app-server.example");

	/**
	 * Loads the keystore; keytool first makes the key pair if the file does not hold it yet, or
	 * makes it anew if its certificate lacks one of HTTPS_HOSTS.
	 */
	static SSLContext sslContext(File file) throws Exception {
		X509Certificate made = file.exists()
				? (X509Certificate) KeyStore.getInstance(file, PASSWORD.toCharArray()).getCertificate("stubserver") : null;
		List<String> names = new ArrayList<String>();
		if (made != null)
			for (List<?> name : made.getSubjectAlternativeNames())
				names.add(String.valueOf(name.get(1)));
		if (!names.containsAll(HTTPS_HOSTS)) {
			file.delete();
			file.getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD,
					"-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=invites.example", "-ext", "SAN=dns:" + String.join(",dns:", HTTPS_HOSTS) + ",ip:" + HOST)
					.inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed for " + file);
		}
		KeyStore keyStore = KeyStore.getInstance(file, PASSWORD.toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	// ---- HTTP (a minimal server: the app sends '|' unescaped in query strings) ----

	static class Response {
		final int code;
		final String body;
		String location;

		Response(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}

	static void accept(ServerSocket server) {
		ExecutorService pool = Executors.newCachedThreadPool();
		while (true) {
			try {
				final Socket socket = server.accept();
				pool.execute(() -> serve(socket));
			} catch (IOException e) {
				log("accept: " + e);
			}
		}
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String request = readLine(in);
			if (request == null || request.split(" ").length < 2)
				return;
			int length = 0;
			for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
				if (header.toLowerCase(Locale.ROOT).startsWith("content-length:"))
					length = Integer.parseInt(header.substring(15).trim());
			}
			String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
			String target = request.split(" ")[1];
			int query = target.indexOf('?');
			String path = query < 0 ? target : target.substring(0, query);
			Response response;
			try {
				Map<String, String> params = new LinkedHashMap<String, String>();
				if (query >= 0)
					parseForm(target.substring(query + 1), params);
				parseForm(body, params);
				response = http(path, params);
			} catch (IllegalArgumentException e) {
				response = new Response(400, "-1");
			}
			// The GCM stand-in polls every second: only fetches that carry pushes are logged.
			if (!(path.equals("/gcm/fetch") && response.body.equals("[]")))
				log(request.split(" ")[0] + " " + (s.getLocalPort() == HTTPS_PORT ? "https " : "") + target
						+ (body.isEmpty() ? "" : " [" + (body.length() > 200 ? body.substring(0, 200) + "..." : body) + "]")
						+ " -> " + response.code + " " + response.body);
			byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
			String head = "HTTP/1.1 " + response.code + (response.code == 200 ? " OK" : " Error")
					+ "\r\nContent-Type: " + (response.body.startsWith("{") || response.body.startsWith("[")
							? "application/json" : "text/plain") + "; charset=utf-8"
					+ (response.location != null ? "\r\nLocation: " + response.location : "")
					+ "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
			OutputStream out = s.getOutputStream();
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			log("HTTP: " + e);
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		if (c == -1 && line.size() == 0)
			return null;
		return line.toString(StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
	}

	static void parseForm(String form, Map<String, String> params) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	static synchronized Response http(String path, Map<String, String> p) {
		switch (path) {
		case "/register.php":
			return register(number(p.get("phonenumber")), p.get("regId"), p.get("name"), p.get("email"));
		case "/phonenumbers.php":
			return contacts(number(p.get("myphonenumber")), p.get("phonenumbers"), "1".equals(p.get("firstrun")));
		case "/whosonlinev2.php":
			return new Response(200, whosOnline(number(p.get("myphonenumber"))));
		case "/checkCurrentUsers.php":
			return new Response(200, nonUsers(p.get("phonenumbers")));
		case "/sms/sendsms.php":
			return new Response(200, confirmationCode(number(p.get("phonenumber")), "SMS"));
		case "/callUser.php":
			return new Response(200, confirmationCode(number(p.get("phonenumber")), "automated call"));
		case "/mail/welcome.php":
			return new Response(200, mail(p.get("email"), "welcome mail to " + p.get("name")));
		case "/mail/invite.php":
			return new Response(200, mail(p.get("email"), "invitation mail to " + p.get("name") + " from "
					+ p.get("from_name") + " (+" + number(p.get("from_phone")) + ")"));
		case "/insert.php":
			return new Response(200, shortLink(p.get("from_name"), number(p.get("from_number")),
					number(p.get("to_number"))));
		case "/gcm/register":
			return new Response(200, newRegistrationId());
		case "/gcm/fetch":
			return new Response(200, fetch(p.get("regid")));
		case "/gcm/send":
			return send(p);
		default:
			if (shortLinks.containsKey(path.substring(1))) {
				Response redirect = new Response(302, "");
				redirect.location = "http://www.site.example/";
				return redirect;
			}
			return new Response(404, "-1");
		}
	}

	/** register.php: the phone's registration id, name and e-mail; a new user is announced. */
	static Response register(String number, String regId, String name, String email) {
		if (number.isEmpty() || regId == null || regId.isEmpty())
			return new Response(400, "-1");
		Phone phone = phone(number);
		boolean firstTime = !phone.registered;
		phone.registered = true;
		phone.regId = regId;
		phone.name = name;
		phone.email = email;
		if (firstTime)
			notifyContacts(phone, "contact_joined_awaaz");
		return new Response(200, "1");
	}

	/** phonenumbers.php: md5 hashes of the user's contact numbers; firstrun replaces the list. */
	static Response contacts(String number, String hashes, boolean firstRun) {
		if (number.isEmpty() || hashes == null)
			return new Response(400, "-1");
		Phone phone = phone(number);
		if (firstRun)
			phone.contactHashes.clear();
		for (String hash : hashes.split("\\|")) {
			if (!hash.isEmpty())
				phone.contactHashes.add(hash.toLowerCase(Locale.ROOT));
		}
		return new Response(200, Integer.toString(phone.contactHashes.size()));
	}

	/** whosonlinev2.php: the users among this user's contacts, online or offline. */
	static String whosOnline(String number) {
		if (number.isEmpty())
			return "-1";
		Phone me = phones.get(number);
		List<String> online = new ArrayList<String>();
		List<String> offline = new ArrayList<String>();
		for (Phone other : phones.values()) {
			if (me != null && other != me && other.registered && me.contactHashes.contains(md5(other.number)))
				(other.online() ? online : offline).add(other.number);
		}
		return JSON.createObjectNode().<ObjectNode>set("online", JSON.valueToTree(online))
				.set("offline", JSON.valueToTree(offline)).toString();
	}

	/** checkCurrentUsers.php: indices of the given numbers that are not users, '|'-separated. */
	static String nonUsers(String numbers) {
		if (numbers == null || numbers.isEmpty())
			return "-1";
		String[] list = numbers.split("\\|", -1);
		StringJoiner indices = new StringJoiner("|");
		for (int i = 0; i < list.length; i++) {
			Phone phone = phones.get(number(list[i]));
			if (phone == null || !phone.registered)
				indices.add(Integer.toString(i));
		}
		return indices.toString();
	}

	/** sms/sendsms.php and callUser.php: a new confirmation code for the number. */
	static String confirmationCode(String number, String how) {
		if (number.isEmpty())
			return "-1";
		String code = Integer.toString(10000 + random.nextInt(90000));
		sent(how + " to +" + number + ": your Zip Phone code is " + code);
		return code;
	}

	static String mail(String email, String what) {
		if (email == null || email.isEmpty())
			return "-1";
		sent(what + " <" + email + ">");
		return "1";
	}

	/** insert.php: a short link for an SMS invitation and the invitation text. */
	static String shortLink(String fromName, String fromNumber, String toNumber) {
		if (fromNumber.isEmpty() || toNumber.isEmpty())
			return "-1";
		String link = new BigInteger(40, random).toString(36);
		shortLinks.put(link, toNumber);
		String sender = fromName == null || fromName.isEmpty() ? "+" + fromNumber : fromName;
		return JSON.createObjectNode().put("link", link).put("text", sender
				+ " invites you to Zip Phone: free calls over Wi-Fi and mobile data.").toString();
	}

	/** Records what a real server would send (SMS, automated call, mail); this one only logs it. */
	static void sent(String what) {
		log("Not sent (stand-in): " + what);
	}

	// ---- push channel ----

	static String newRegistrationId() {
		String regId = new BigInteger(130, random).toString(32);
		queues.put(regId, new ArrayList<Map<String, String>>());
		return regId;
	}

	/** The pushes queued for a registration id, as a JSON array of objects; the queue empties. */
	static String fetch(String regId) {
		List<Map<String, String>> queue = queues.get(regId);
		String array = JSON.valueToTree(queue == null ? new ArrayList<Object>() : queue).toString();
		if (queue != null)
			queue.clear();
		return array;
	}

	/** /gcm/send?to=<registration id or phone number>&key=value...: queues one push. */
	static Response send(Map<String, String> params) {
		Map<String, String> data = new LinkedHashMap<String, String>(params);
		String to = data.remove("to");
		if (to == null || data.isEmpty())
			return new Response(400, "-1");
		String regId = queues.containsKey(to) ? to : null;
		Phone phone = phones.get(number(to));
		if (regId == null && phone != null)
			regId = phone.regId;
		if (regId == null)
			return new Response(200, "-1");
		push(regId, data);
		return new Response(200, "1");
	}

	static void push(String regId, Map<String, String> data) {
		List<Map<String, String>> queue = queues.get(regId);
		if (queue == null) {
			queue = new ArrayList<Map<String, String>>();
			queues.put(regId, queue);
		}
		queue.add(data);
		log("Push queued for " + regId + ": " + data);
	}

	static void push(Phone phone, String... keyValues) {
		Map<String, String> data = new LinkedHashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2)
			data.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
		if (phone.regId == null)
			log("Push dropped, +" + phone.number + " has no registration id: " + data);
		else
			push(phone.regId, data);
	}

	/** Pushes the notification about this phone to every user who has it in their contacts. */
	static void notifyContacts(Phone phone, String notification) {
		String hash = md5(phone.number);
		for (Phone other : phones.values()) {
			if (other != phone && other.contactHashes.contains(hash))
				push(other, "notification", notification, "phone_number", phone.number);
		}
	}

	// ---- UDP signalling ----

	static void signalling() {
		byte[] buffer = new byte[10240];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				signalSocket.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				signal(JSON.readValue(text, new TypeReference<Map<String, String>>() {}), (InetSocketAddress) packet.getSocketAddress());
			} catch (IOException | RuntimeException e) {
				log("signalling: " + e);
			}
		}
	}

	static synchronized void signal(Map<String, String> m, InetSocketAddress from) throws IOException {
		String operation = m.get("operation");
		String me = number(m.get("phoneNumber"));
		String other = number(m.get("phonecallto"));
		log("UDP " + operation + " from +" + me + " at " + address(from) + (other.isEmpty() ? "" : " to +" + other));
		if (me.isEmpty() || operation == null)
			return;
		Phone phone = phone(me);
		boolean wasOnline = phone.online();
		PendingCall call;
		switch (operation) {
		case "checkin":
			phone.lastCheckin = System.currentTimeMillis();
			phone.saidOffline = false;
			if (!wasOnline)
				notifyContacts(phone, "contact_online");
			break;
		case "offline":
			phone.saidOffline = true;
			if (wasOnline)
				notifyContacts(phone, "contact_offline");
			break;
		case "call":
			Phone callee = phones.get(other);
			if (callee == null || callee.regId == null) {
				reply(from, "Error: +" + other + " does not use Zip Phone");
				break;
			}
			calls.put(other, new PendingCall(me, from));
			push(callee, "notification", "incoming_call", "phone_number", me,
					"external_ip", from.getAddress().getHostAddress(), "external_port", Integer.toString(from.getPort()),
					"internal_ip", m.get("internalIP"), "internal_port", m.get("internalPort"));
			break;
		case "callreturn":
			call = calls.remove(me);
			if (call == null) {
				reply(from, "Error: no call is waiting");
				break;
			}
			reply(from, JSON.createObjectNode().put("yourExternalIP", from.getAddress().getHostAddress())
					.put("yourExternalPort", from.getPort()).toString());
			reply(call.callerAddress, JSON.createObjectNode().put("clientExternalIP", from.getAddress().getHostAddress())
					.put("clientExternalPort", from.getPort())
					.put("clientInternalIP", Objects.toString(m.get("internalIP"), ""))
					.put("clientInternalPort", port(m.get("internalPort")))
					.put("yourExternalIP", call.callerAddress.getAddress().getHostAddress())
					.put("yourExternalPort", call.callerAddress.getPort()).toString());
			break;
		case "iambusy":
		case "nodata":
			call = calls.remove(me);
			if (call != null)
				reply(call.callerAddress, operation.equals("iambusy") ? "Error: client is busy" : "Error: client has no data");
			break;
		case "call_cancelled":
			call = calls.get(other);
			if (call != null && call.caller.equals(me))
				calls.remove(other);
			Phone called = phones.get(other);
			if (called != null)
				push(called, "notification", "call_cancelled", "phone_number", me);
			break;
		default:
			log("Unknown operation " + operation);
		}
	}

	static void reply(InetSocketAddress to, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		signalSocket.send(new DatagramPacket(data, data.length, to));
		log("UDP to " + address(to) + ": " + text);
	}

	// ---- UDP relay ----

	static void relay(DatagramSocket socket) {
		byte[] buffer = new byte[65535];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				SocketAddress from = packet.getSocketAddress();
				DataPacket init = relayInit(packet);
				if (init != null) {
					String[] numbers = init.getData().toStringUtf8().split("\\|", -1);
					pair(number(numbers[0]), numbers.length > 1 ? number(numbers[1]) : "", from);
					byte[] answer = DataPacket.newBuilder().setPacketType(init.getPacketType()).setEncrypted(false)
							.setDestinationIP(socket.getLocalAddress().getHostAddress())
							.setDestinationPort(socket.getLocalPort()).build().toByteArray();
					socket.send(new DatagramPacket(answer, answer.length, from));
					continue;
				}
				SocketAddress to;
				synchronized (AppServer.class) {
					to = relayPeers.get(from);
				}
				if (to != null)
					socket.send(new DatagramPacket(packet.getData(), packet.getLength(), to));
			} catch (IOException e) {
				log("relay: " + e);
			}
		}
	}

	/** The packet as a RELAY_INIT DataPacket, or null when it is something else. */
	static DataPacket relayInit(DatagramPacket packet) {
		try {
			DataPacket dp = DataPacket.PARSER.parseFrom(packet.getData(), 0, packet.getLength());
			return dp.getPacketType() == AwaazDataPacket.PacketType.RELAY_INIT.getValue() ? dp : null;
		} catch (InvalidProtocolBufferException e) {
			return null;
		}
	}

	/** Records one side of a pair; once both sides are known, each one's datagrams go to the other. */
	static synchronized void pair(String me, String other, SocketAddress from) {
		SocketAddress old = relayInits.put(me + "|" + other, from);
		if (old != null)
			relayPeers.remove(old);
		SocketAddress peer = relayInits.get(other + "|" + me);
		if (peer == null) {
			log("Relay: +" + me + " at " + from + " waits for +" + other);
			return;
		}
		relayPeers.put(from, peer);
		relayPeers.put(peer, from);
		log("Relay: +" + me + " at " + from + " <-> +" + other + " at " + peer);
	}

	// ---- helpers ----

	static Phone phone(String number) {
		Phone phone = phones.get(number);
		if (phone == null) {
			phone = new Phone(number);
			phones.put(number, phone);
		}
		return phone;
	}

	/** A phone number as the app sends its own: digits only, no '+' or leading zeros. */
	static String number(String raw) {
		return raw == null ? "" : raw.replaceAll("[^0-9]", "").replaceAll("^0+", "");
	}

	/** Utils.getHash: md5 as lowercase hex. */
	static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static int port(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String address(InetSocketAddress a) {
		return a.getAddress().getHostAddress() + ":" + a.getPort();
	}
}
