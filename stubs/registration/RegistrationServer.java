/*
 * Stand-in for the product's licence (registration) server: answers the app's <Webcomm> XML
 * requests over HTTPS on 127.0.0.1 at the paths of its fixed registration address
 * (https://registration.vendor.example/rc1.html, rc8.html, rc15.html, rc10.html, with or without
 * the ";deviceside=..." suffix the app appends). It never registers anything: request code 1
 * (authentication) opens a session and returns its code in <WCDSC>; request code 8 (register)
 * checks the session and the user's fields and then always refuses with an RC in 5250-5299 and
 * the reason in <RCMsg>; request codes 10 (status) and 15 (update) are refused too. No
 * registration number, activation key or registration date is ever given out.
 *
 * The app's host name is pointed at this machine with -Djdk.net.hosts.file=stubs/registration/hosts.
 * TLS uses a self-signed key for registration.vendor.example made with the JDK's keytool in the
 * folder given to the constructor; trustStore() is a PKCS12 trust store holding its certificate
 * (password "changeit") for the client JVM's javax.net.ssl.trustStore.
 *
 * Tests: RegistrationServer s = new RegistrationServer(dir).start(); ... s.stop();
 * Command line: RegistrationServer [port [dir]]   (port 443 by default: the app's address has none)
 */
package com.quanetro.stubs.registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RegistrationServer {
	public static final String HOST = "registration.vendor.example";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final File mDir;
	private final int mPort;
	private final Set<String> mSessions = Collections.synchronizedSet(new HashSet<String>());
	private final SecureRandom mRandom = new SecureRandom();
	private HttpsServer mServer;
	/** Number of registration requests refused so far. */
	public volatile int refusals;

	public RegistrationServer(File dir) {
		this(443, dir);
	}

	public RegistrationServer(int port, File dir) {
		mPort = port;
		mDir = dir;
	}

	public File keyStore() {
		return new File(mDir, "registration-stand-in-key.p12");
	}

	public File trustStore() {
		return new File(mDir, "registration-stand-in-trust.p12");
	}

	public RegistrationServer start() throws Exception {
		makeKeys();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore())) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// The port is fixed by the app's address: wait for another run holding it to finish.
		for (int tries = 0; mServer == null; tries++) {
			try {
				mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
			} catch (BindException e) {
				if (tries == 120) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", this::handle);
		mServer.start();
		return this;
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	private void makeKeys() throws IOException, InterruptedException {
		mDir.mkdirs();
		if (keyStore().exists() && trustStore().exists()) {
			return;
		}
		keyStore().delete();
		trustStore().delete();
		File cert = new File(mDir, "registration-stand-in.cer");
		keytool("-genkeypair", "-alias", "registration", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST,
				"-storetype", "PKCS12", "-keystore", keyStore().getPath(), "-storepass", new String(PASSWORD));
		keytool("-exportcert", "-alias", "registration", "-keystore", keyStore().getPath(),
				"-storepass", new String(PASSWORD), "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "registration", "-file", cert.getPath(),
				"-storetype", "PKCS12", "-keystore", trustStore().getPath(), "-storepass", new String(PASSWORD));
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		int semi = path.indexOf(';');
		if (semi >= 0) {
			path = path.substring(0, semi);
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String code = tag(body, "RequestCode");
		String answer = null;
		if (!"POST".equals(ex.getRequestMethod()) || !body.contains("<Webcomm>") || code == null) {
			answer = null;
		} else if (path.equals("/rc1.html") && code.equals("1")) {
			answer = authenticate(body);
		} else if (path.equals("/rc8.html") && code.equals("8")) {
			answer = register(body);
		} else if (path.equals("/rc15.html") && code.equals("15")) {
			answer = reply(15250, "Update refused: no registration is on file for this device.");
		} else if (path.equals("/rc10.html")) {
			answer = reply(5260, "No registration is on file for this device.");
		}
		byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(answer == null ? 400 : 200, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String authenticate(String body) {
		if (!"RGADD".equals(tag(body, "ServiceType"))) {
			return reply(5253, "Unknown service type.");
		}
		byte[] b = new byte[12];
		mRandom.nextBytes(b);
		StringBuilder session = new StringBuilder();
		for (byte x : b) {
			session.append(String.format("%02X", x));
		}
		mSessions.add(session.toString());
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Webcomm><WCDSC>" + session + "</WCDSC></Webcomm>";
	}

	private String register(String body) {
		refusals++;
		String session = tag(body, "WCDSC");
		if (session == null || !mSessions.remove(session)) {
			return reply(5251, "Unknown or expired session.");
		}
		String email = tag(body, "UsrEmail");
		if (email == null || email.isEmpty() || isBlank(tag(body, "UsrFirstName")) || isBlank(tag(body, "UsrLastName"))) {
			return reply(5252, "Name and email address are required.");
		}
		return reply(5250, "Registration refused for " + email + ": this server issues no licences.");
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String reply(int rc, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Webcomm><RC>" + rc + "</RC><RCMsg>" + escape(message)
				+ "</RCMsg></Webcomm>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String tag(String xml, String name) {
		int a = xml.indexOf("<" + name + ">");
		int b = xml.indexOf("</" + name + ">");
		return a < 0 || b < a ? null : xml.substring(a + name.length() + 2, b);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		File dir = new File(args.length > 1 ? args[1] : "target/registration-stand-in");
		RegistrationServer s = new RegistrationServer(port, dir).start();
		System.out.println("Registration stand-in on https://127.0.0.1:" + port + " (trust store " + s.trustStore() + ")");
	}
}
