/*
 * Stand-in for an Exchange ActiveSync server: serves /Microsoft-Server-ActiveSync (protocol 2.5
 * and 12.0, WBXML bodies) and /autodiscover/autodiscover.xml over plain HTTP on 127.0.0.1, for
 * the mail client's sync engine. It keeps a mailbox per user, loaded from its data folder
 * (stubs/eas/data: server.properties, users.txt, directory.txt and a folder per user), checks
 * Basic authentication, asks for provisioning (449) until a device has acknowledged a policy key
 * (after requestWipe: until a device has acknowledged the remote wipe), and answers OPTIONS,
 * FolderSync, Settings, Provision, Sync, Ping, ItemOperations, GetAttachment,
 * MoveItems, MeetingResponse, Search (GAL) and SendMail / SmartReply / SmartForward, delivering
 * sent mail to the recipients that have a mailbox here and to the sender's Sent Items.
 *
 * Optionally it also listens over HTTPS (startHttps) on another loopback address at port 443,
 * as the server a domain's autodiscover host names, with a self-signed key for that host name made
 * by the JDK's keytool; the autodiscover answer given over HTTPS names https://<that host>. The
 * host names are pointed at that address by -Djdk.net.hosts.file=stubs/registration/hosts.
 *
 * Tests: EasServer s = new EasServer().start(); ... s.port() ...; s.stop();
 *        s.requestWipe("alice"): the next Provision answer asks for a remote wipe; s.wipeAcknowledged("alice")
 *        tells whether a device acknowledged it
 *        s.attachmentPause = ms: GetAttachment sends the data in thirds, that long apart
 *        s.startHttps("127.0.0.2", "mail.example.com", keyFolder) for https://mail.example.com
 * Command line: EasServer [port [dataFolder]]
 */
package com.quanetro.stubs.eas;

import com.quanetro.stubs.eas.Mailbox.Att;
import com.quanetro.stubs.eas.Mailbox.Device;
import com.quanetro.stubs.eas.Mailbox.Folder;
import com.quanetro.stubs.eas.Mailbox.Item;
import com.quanetro.stubs.eas.Mailbox.State;
import com.quanetro.stubs.eas.Wbxml.Node;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class EasServer {
	private static final String WBXML = "application/vnd.ms-sync.wbxml";
	/** -Deas.log=true prints each request and answer. */
	private static final boolean LOG = Boolean.getBoolean("eas.log");
	private final Map<String, Mailbox> users = new LinkedHashMap<String, Mailbox>();
	private final List<String[]> directory = new ArrayList<String[]>();
	private final Properties props = new Properties();
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private HttpsServer https;
	private String httpsHost;
	private ExecutorService pool;
	private volatile boolean stopped;
	/** Tests: GetAttachment sends the data in thirds, this many ms apart (0: at once). */
	public volatile long attachmentPause;

	/** Loads the data folder named by -Deas.data, by default stubs/eas/data. */
	public EasServer() throws IOException {
		this(new File(System.getProperty("eas.data", "stubs/eas/data")));
	}

	public EasServer(File data) throws IOException {
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(data, "server.properties")), StandardCharsets.UTF_8)) {
			props.load(in);
		}
		for (String line : lines(new File(data, "users.txt"))) {
			String[] u = line.split(";");
			Mailbox mb = new Mailbox(u[0], u[1], u[2], u[3]);
			mb.load(new File(data, u[0]));
			users.put(u[0].toLowerCase(Locale.ROOT), mb);
		}
		for (String line : lines(new File(data, "directory.txt")))
			directory.add(line.split(";", -1));
	}

	private static List<String> lines(File f) throws IOException {
		List<String> r = new ArrayList<String>();
		for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (!l.trim().isEmpty() && !l.startsWith("#"))
				r.add(l.trim());
		return r;
	}

	public EasServer start() throws IOException {
		return start(0);
	}

	public EasServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "eas-stand-in");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Also serves over HTTPS on address:443 as host, with a self-signed key kept in dir (after start()). */
	public EasServer startHttps(String address, String host, File dir) throws Exception {
		char[] pw = "changeit".toCharArray();
		File key = new File(dir, "eas-" + host + ".p12");
		if (!key.exists()) {
			dir.mkdirs();
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-alias", "eas", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + host,
					"-ext", "san=dns:" + host, "-storetype", "PKCS12", "-keystore", key.getPath(), "-storepass", new String(pw))
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0)
				throw new IOException("keytool failed: " + out);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(key)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 443 is fixed by the app's https addresses: wait for another run holding it to finish.
		for (int tries = 0; https == null; tries++) {
			try {
				https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
			} catch (BindException e) {
				if (tries == 120)
					throw e;
				Thread.sleep(1000);
			}
		}
		httpsHost = host;
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.setExecutor(pool);
		https.createContext("/", this::handle);
		https.start();
		return this;
	}

	/** Stops serving and ends waiting Pings. */
	public void stop() {
		stopped = true;
		for (Mailbox mb : users.values())
			synchronized (mb) {
				mb.notifyAll();
			}
		http.stop(0);
		if (https != null)
			https.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		EasServer s = args.length > 1 ? new EasServer(new File(args[1])) : new EasServer();
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("ActiveSync stand-in on 127.0.0.1:" + s.port() + ", domain " + s.props.getProperty("domain", ""));
		for (Mailbox mb : s.users.values())
			System.out.println("  user " + mb.user + " / " + mb.password + " <" + mb.email + ">");
	}

	// ---- what tests look at and do

	/**
	 * The mail in a user's folder ("inbox", "drafts", "deleted", "sent", "outbox" or a display
	 * name), each as Id, Subject, From, To, Cc, Read, Flag (flag status), MessageClass, Body and
	 * Attachments (names, comma separated).
	 */
	public List<Map<String, String>> mail(String user, String folder) {
		Mailbox mb = users.get(user.toLowerCase(Locale.ROOT));
		List<Map<String, String>> r = new ArrayList<Map<String, String>>();
		synchronized (mb) {
			for (Item it : mb.byName(folder).items.values()) {
				Map<String, String> m = new LinkedHashMap<String, String>();
				m.put("Id", it.id);
				String[] names = { "Subject", "From", "To", "Cc", "Read", "MessageClass" };
				int[] tags = { 0x214, 0x218, 0x216, 0x217, 0x215, 0x213 };
				for (int i = 0; i < tags.length; i++)
					m.put(names[i], it.get(tags[i]));
				Node flag = it.props.child(0x23a);
				m.put("Flag", flag == null ? null : flag.text(0x23b));
				m.put("Body", it.body);
				StringBuilder atts = new StringBuilder();
				for (Att a : it.atts)
					atts.append(atts.length() > 0 ? "," : "").append(a.name);
				m.put("Attachments", atts.toString());
				r.add(m);
			}
		}
		return r;
	}

	/** Delivers a message from outside to its recipients here; returns how many mailboxes got it. */
	public int deliver(String rfc822) {
		return deliver(Mailbox.mail(rfc822.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis()),
				Mailbox.parse(rfc822.getBytes(StandardCharsets.UTF_8)));
	}

	/** The policy key a device of user has acknowledged, or null. */
	public String policyKey(String user) {
		Mailbox mb = users.get(user.toLowerCase(Locale.ROOT));
		synchronized (mb) {
			for (Device d : mb.devices.values())
				if (d.policyKey != null)
					return d.policyKey;
		}
		return null;
	}

	/** Asks user's devices for a remote wipe: commands get 449, and the Provision answer carries RemoteWipe. */
	public void requestWipe(String user) {
		Mailbox mb = users.get(user.toLowerCase(Locale.ROOT));
		synchronized (mb) {
			mb.wipe = true;
			mb.wipeAcked = false;
		}
	}

	/** Whether a device of user has acknowledged the remote wipe asked for by requestWipe. */
	public boolean wipeAcknowledged(String user) {
		Mailbox mb = users.get(user.toLowerCase(Locale.ROOT));
		synchronized (mb) {
			return mb.wipeAcked;
		}
	}

	// ---- HTTP

	private void handle(HttpExchange x) throws IOException {
		try {
			byte[] body = x.getRequestBody().readAllBytes();
			String path = x.getRequestURI().getPath().toLowerCase(Locale.ROOT);
			Mailbox mb = auth(x.getRequestHeaders().getFirst("Authorization"));
			if (mb == null) {
				x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ActiveSync\"");
				send(x, 401, null, null);
			} else if (path.equals("/autodiscover/autodiscover.xml")) {
				autodiscover(x, mb, new String(body, StandardCharsets.UTF_8));
			} else if (!path.equals("/microsoft-server-activesync")) {
				send(x, 404, null, null);
			} else if (x.getRequestMethod().equals("OPTIONS")) {
				x.getResponseHeaders().set("MS-Server-ActiveSync", "8.1");
				x.getResponseHeaders().set("MS-ASProtocolVersions", "2.0,2.1,2.5,12.0");
				x.getResponseHeaders().set("MS-ASProtocolCommands", "Sync,SendMail,SmartForward,SmartReply,"
						+ "GetAttachment,FolderSync,MoveItems,MeetingResponse,Search,Settings,Ping,ItemOperations,Provision");
				x.getResponseHeaders().set("Allow", "OPTIONS,POST");
				send(x, 200, null, null);
			} else {
				command(x, mb, body);
			}
		} catch (IOException e) {
			// the client went away (a cancelled Ping) or sent a body that is not WBXML
			try {
				send(x, 400, null, null);
			} catch (IOException | RuntimeException ignored) {
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, null, null);
		} finally {
			x.close();
		}
	}

	/** Non-2xx answers carry no body: the client's HttpURLConnection throws on an error body. */
	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		if (LOG)
			System.err.println("eas: " + x.getRequestMethod() + " " + x.getRequestURI().getQuery() + " -> " + code
					+ (type != null && type.equals(WBXML) ? " " + dump(Wbxml.read(body), "") : ""));
		if (type != null)
			x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0)
			x.getResponseBody().write(body);
	}

	private static String dump(Node n, String indent) {
		StringBuilder s = new StringBuilder(indent).append(Integer.toHexString(n.tag));
		if (n.text != null)
			s.append('=').append(n.text.length() > 60 ? n.text.substring(0, 60) + "..." : n.text);
		for (Node k : n.kids)
			s.append("\n").append(dump(k, indent + "  "));
		return s.toString();
	}

	/** Basic credentials "[domain\]user:password"; the user may also be named by e-mail address. */
	private Mailbox auth(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String s;
		try {
			s = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int c = s.indexOf(':');
		if (c < 0)
			return null;
		String user = s.substring(0, c), domain = props.getProperty("domain", "");
		int b = user.indexOf('\\');
		if (b >= 0) {
			if (!user.substring(0, b).equalsIgnoreCase(domain))
				return null;
			user = user.substring(b + 1);
		}
		Mailbox mb = byAddress(user);
		if (mb == null)
			mb = users.get(user.toLowerCase(Locale.ROOT));
		return mb != null && mb.password.equals(s.substring(c + 1)) ? mb : null;
	}

	private Mailbox byAddress(String address) {
		for (Mailbox mb : users.values())
			if (mb.email.equalsIgnoreCase(address))
				return mb;
		return null;
	}

	private void command(HttpExchange x, Mailbox mb, byte[] body) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		String query = x.getRequestURI().getRawQuery();
		for (String kv : (query == null ? "" : query).split("&")) {
			int e = kv.indexOf('=');
			if (e > 0)
				q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
		}
		String cmd = q.getOrDefault("Cmd", "");
		String v = x.getRequestHeaders().getFirst("MS-ASProtocolVersion");
		double version = v == null ? 2.5 : Double.parseDouble(v);
		String key = x.getRequestHeaders().getFirst("X-MS-PolicyKey");
		Device d;
		synchronized (mb) {
			d = mb.device(q.getOrDefault("DeviceId", ""));
			// A request without a policy key (Ping, ItemOperations) passes once the device holds one.
			if (!cmd.equals("Provision") && (mb.wipe || props.stringPropertyNames().stream().anyMatch(n -> n.startsWith("policy."))
					&& (d.policyKey == null || (key != null && !key.equals(d.policyKey))))) {
				send(x, 449, null, null);
				return;
			}
		}
		if (cmd.equals("SendMail") || cmd.equals("SmartReply") || cmd.equals("SmartForward")) {
			sendMail(mb, cmd, q, body);
			send(x, 200, null, null);
			return;
		}
		if (cmd.equals("GetAttachment")) {
			Att a;
			synchronized (mb) {
				a = mb.attachment(q.getOrDefault("AttachmentName", ""));
			}
			if (a == null)
				send(x, 500, null, null);
			else if (attachmentPause > 0) {
				x.getResponseHeaders().set("Content-Type", a.type);
				x.sendResponseHeaders(200, a.data.length);
				for (int at = 0, n = Math.max(1, a.data.length / 3); at < a.data.length; at += n) {
					try {
						if (at > 0)
							Thread.sleep(attachmentPause);
					} catch (InterruptedException e) {
						return;	// stopped
					}
					x.getResponseBody().write(a.data, at, Math.min(n, a.data.length - at));
					x.getResponseBody().flush();
				}
			} else
				send(x, 200, a.type, a.data);
			return;
		}
		Node req = Wbxml.read(body), rsp;
		if (LOG)
			System.err.println("eas: " + cmd + " request\n" + dump(req, "  "));
		if (cmd.equals("Ping")) {
			rsp = ping(mb, d, req);
		} else {
			synchronized (mb) {
				switch (cmd) {
				case "FolderSync": rsp = folderSync(mb, d, req); break;
				case "Settings": rsp = settings(mb, req); break;
				case "Provision": rsp = mb.wipe ? wipe(mb, req) : provision(d, req); break;
				case "Sync": rsp = sync(mb, d, req, version); break;
				case "ItemOperations": rsp = itemOperations(mb, req, version); break;
				case "MoveItems": rsp = moveItems(mb, d, req); break;
				case "MeetingResponse": rsp = meetingResponse(mb, req); break;
				case "Search": rsp = search(req); break;
				default: send(x, 501, null, null); return;
				}
			}
		}
		send(x, 200, WBXML, Wbxml.write(rsp));
	}

	// ---- commands

	private Node folderSync(Mailbox mb, Device d, Node req) {
		String key = req.text(0x712);
		Node r = new Node(0x716);
		if ("0".equals(key))
			d.states.clear();
		State st = d.states.computeIfAbsent("", k -> new State());
		Map<String, Integer> old = "0".equals(key) ? new HashMap<String, Integer>() : st.snaps.get(key);
		if (old == null)
			return r.put(0x70c, "9");
		Map<String, Integer> cur = new LinkedHashMap<String, Integer>();
		Node changes = new Node(0x70e);
		for (String id : old.keySet())
			if (mb.folder(id) == null)
				changes.add(0x710).put(0x708, id);
		for (Folder f : mb.folders) {
			cur.put(f.id, f.version);
			if (!Integer.valueOf(f.version).equals(old.get(f.id)))
				changes.add(old.containsKey(f.id) ? 0x711 : 0x70f).put(0x708, f.id).put(0x709, "0")
						.put(0x707, f.name).put(0x70a, Integer.toString(f.type));
		}
		int n = changes.kids.size();
		changes.kids.add(0, new Node(0x717, Integer.toString(n)));
		r.put(0x70c, "1").put(0x712, n > 0 || "0".equals(key) ? st.store(cur) : key).kids.add(changes);
		return r;
	}

	private Node settings(Mailbox mb, Node req) {
		// Each requested setting is answered with status 1 and carries no data, except that a
		// request for the user's information gets the mailbox's e-mail address. An ActiveSync
		// server returns the actual data for the settings it is asked for, such as out-of-office
		// settings.
		Node r = new Node(0x1205).put(0x1206, "1");
		for (Node k : req.kids) {
			Node o = r.add(k.tag).put(0x1206, "1");
			if (k.tag == 0x121d && k.child(0x1207) != null)
				o.add(0x1207).add(0x121e).put(0x121f, mb.email);
		}
		return r;
	}

	private String newKey() {
		return Integer.toString(1000000000 + random.nextInt(1000000000));
	}

	/** First request: a temporary key and the policy; acknowledgement of that key: the final key. */
	private Node provision(Device d, Node req) {
		Node p = req.child(0xe06) == null ? null : req.child(0xe06).child(0xe07);
		String type = p == null || p.text(0xe08) == null ? "MS-EAS-Provisioning-WBXML" : p.text(0xe08);
		Node r = new Node(0xe05).put(0xe0b, "1");
		Node rp = r.add(0xe06).add(0xe07).put(0xe08, type);
		String acked = p == null ? null : p.text(0xe09);
		if (acked == null) {
			d.tempKey = newKey();
			rp.put(0xe0b, "1").put(0xe09, d.tempKey);
			policy(rp.add(0xe0a), type);
		} else if (acked.equals(d.tempKey) || acked.equals(d.policyKey)) {
			if (acked.equals(d.tempKey))
				d.policyKey = newKey();
			d.tempKey = null;
			rp.put(0xe0b, "1").put(0xe09, d.policyKey);
		} else {
			rp.put(0xe0b, "5");
		}
		return r;
	}

	/** A pending remote wipe: the Provision answer asks for it; a RemoteWipe status 1 in the request acknowledges it. */
	private Node wipe(Mailbox mb, Node req) {
		Node ack = req.child(0xe0c);
		Node r = new Node(0xe05).put(0xe0b, "1");
		if (ack != null && "1".equals(ack.text(0xe0b))) {
			mb.wipe = false;
			mb.wipeAcked = true;
			mb.devices.clear();
		} else {
			r.add(0xe0c);
		}
		return r;
	}

	private void policy(Node data, String type) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String name : props.stringPropertyNames())
			if (name.startsWith("policy."))
				p.put(name.substring(7), props.getProperty(name));
		if (type.equals("MS-EAS-Provisioning-WBXML")) {
			Node doc = data.add(0xe0d);
			for (int t = 0xe0e; t <= 0xe1a; t++)
				for (Map.Entry<String, String> e : p.entrySet())
					if (Wbxml.tag(0x0e, e.getKey()) == t)
						doc.put(t, e.getValue());
		} else {
			String[][] parms = { { "4131", "1".equals(p.get("DevicePasswordEnabled")) ? "0" : "1" }, { "4133", "1" },
					{ "MinimumPasswordLength", p.getOrDefault("MinDevicePasswordLength", "0") },
					{ "DeviceWipeThreshold", p.getOrDefault("MaxDevicePasswordFailedAttempts", "0") },
					{ "AEFrequencyValue", Integer.toString(Integer.parseInt(p.getOrDefault("MaxInactivityTimeDeviceLock", "0")) / 60) },
					{ "PasswordComplexity", "1".equals(p.get("AlphanumericDevicePasswordRequired")) ? "0" : "2" } };
			StringBuilder x = new StringBuilder("<wap-provisioningdoc><characteristic type=\"SecurityPolicy\">");
			for (String[] parm : parms)
				x.append("<parm name=\"").append(parm[0]).append("\" value=\"").append(parm[1]).append("\"/>");
			data.text = x.append("</characteristic></wap-provisioningdoc>").toString();
		}
	}

	private Node sync(Mailbox mb, Device d, Node req, double version) {
		Node r = new Node(0x05), cols = r.add(0x1c);
		Node in = req.child(0x1c);
		for (Node col : in == null ? new ArrayList<Node>() : in.all(0x0f))
			syncCollection(mb, d, col, cols.add(0x0f), version);
		return r;
	}

	private void syncCollection(Mailbox mb, Device d, Node col, Node rc, double version) {
		String key = col.text(0x0b), fid = col.text(0x12);
		Folder f = fid == null ? null : mb.folder(fid);
		if (col.text(0x10) != null)
			rc.put(0x10, col.text(0x10));
		if (f == null || key == null) {
			rc.put(0x0b, Mailbox.nz(key)).put(0x12, Mailbox.nz(fid)).put(0x0e, "8");
			return;
		}
		State st = d.states.computeIfAbsent(fid, k -> new State());
		if (key.equals("0")) {
			st.snaps.clear();
			st.key = 0;
			rc.put(0x0b, st.store(new LinkedHashMap<String, Integer>())).put(0x12, fid).put(0x0e, "1");
			return;
		}
		Map<String, Integer> snap = st.snaps.get(key);
		if (snap == null) {
			rc.put(0x0b, "0").put(0x12, fid).put(0x0e, "3");
			return;
		}
		Map<String, Integer> work = new LinkedHashMap<String, Integer>(snap);
		Node options = col.child(0x17);
		if (options != null)
			st.filter = options.text(0x18);
		boolean deletesAsMoves = col.child(0x1e) == null || !"0".equals(col.text(0x1e));
		Node responses = new Node(0x06), commands = new Node(0x16);
		Node cmds = col.child(0x16);
		for (Node c : cmds == null ? new ArrayList<Node>() : cmds.kids)
			clientCommand(mb, f, c, work, responses, deletesAsMoves, options, version);
		int window = col.text(0x15) == null ? 100 : Integer.parseInt(col.text(0x15));
		Map<String, Integer> cur = Mailbox.visible(f, st.filter);
		boolean more = false;
		List<String> gone = new ArrayList<String>();
		for (String id : work.keySet())
			if (!cur.containsKey(id))
				gone.add(id);
		for (String id : gone) {
			if (more = commands.kids.size() == window)
				break;
			// SoftDelete: still in the folder, but outside the device's filter.
			commands.add(f.items.containsKey(id) ? 0x21 : 0x09).put(0x0d, id);
			work.remove(id);
		}
		for (Map.Entry<String, Integer> e : cur.entrySet()) {
			Integer had = work.get(e.getKey());
			if (had != null && had.equals(e.getValue()))
				continue;
			if (more || (more = commands.kids.size() == window))
				break;
			Node c = commands.add(had == null ? 0x07 : 0x08).put(0x0d, e.getKey());
			c.kids.add(appData(f.items.get(e.getKey()), f, options, version, false));
			work.put(e.getKey(), e.getValue());
		}
		boolean changed = cmds != null || !commands.kids.isEmpty();
		rc.put(0x0b, changed ? st.store(work) : key).put(0x12, fid).put(0x0e, "1");
		if (more)
			rc.add(0x14);
		if (!commands.kids.isEmpty())
			rc.kids.add(commands);
		if (!responses.kids.isEmpty())
			rc.kids.add(responses);
	}

	/** Applies one Add, Change, Delete or Fetch from the client to folder f. */
	private void clientCommand(Mailbox mb, Folder f, Node c, Map<String, Integer> work, Node responses,
			boolean deletesAsMoves, Node options, double version) {
		String id = c.text(0x0d);
		Node data = c.child(0x1d);
		Item it = id == null ? null : f.items.get(id);
		if (c.tag == 0x07 && data != null) {
			it = new Item();
			update(it, data, f);
			mb.put(f, it);
			work.put(it.id, it.version);
			responses.add(0x07).put(0x0c, Mailbox.nz(c.text(0x0c))).put(0x0d, it.id).put(0x0e, "1");
		} else if (c.tag == 0x08 && it != null && data != null) {
			update(it, data, f);
			mb.changed(it);
			work.put(id, it.version);
		} else if (c.tag == 0x09 && it != null) {
			mb.remove(f, id);
			work.remove(id);
			if (deletesAsMoves && f.cls.equals("Email") && f.type != 4)
				mb.put(mb.byType(4), it);
		} else if (c.tag == 0x0a) {
			Node r = responses.add(0x0a).put(0x0d, Mailbox.nz(id)).put(0x0e, it == null ? "8" : "1");
			if (it != null)
				r.kids.add(appData(it, f, options, version, true));
		}
	}

	/** Mail keeps its other properties on a change (read, flag); other items take what is sent. */
	private static void update(Item it, Node data, Folder f) {
		if (!f.cls.equals("Email")) {
			String uid = it.get(0x428);
			it.props = data.copy();
			if (f.type == 8 && it.get(0x428) == null)
				it.props.put(0x428, uid != null ? uid : Mailbox.newUid());
			return;
		}
		for (Node n : data.kids) {
			if (n.tag == 0x110a) {
				it.body = Mailbox.nz(n.text(0x110b));
				it.bodyType = "2".equals(n.text(0x1106)) ? 2 : 1;
			} else if (n.tag == 0x20c) {
				it.body = Mailbox.nz(n.text);
			} else {
				it.props.set(n.copy());
			}
		}
	}

	/** An item's ApplicationData; mail gets its body (by the client's body preferences) and attachments. */
	private static Node appData(Item it, Folder f, Node options, double version, boolean whole) {
		Node a = it.props.copy();
		if (!f.cls.equals("Email"))
			return a;
		String text = it.body;
		int limit = -1;
		if (version >= 12.0) {
			int type = it.bodyType;
			List<Node> prefs = options == null ? new ArrayList<Node>() : options.all(0x1105);
			Node pick = prefs.isEmpty() ? null : prefs.get(0);
			for (Node p : prefs)
				if (Integer.toString(it.bodyType).equals(p.text(0x1106)))
					pick = p;
			if (pick != null && ("1".equals(pick.text(0x1106)) || "2".equals(pick.text(0x1106)))) {
				type = Integer.parseInt(pick.text(0x1106));
				if (!whole && pick.text(0x1107) != null)
					limit = Integer.parseInt(pick.text(0x1107));
			}
			if (type == 1 && it.bodyType == 2)
				text = Mailbox.plain(text);
			if (type == 2 && it.bodyType == 1)
				text = "<html><body><pre>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>";
			Node b = a.add(0x110a).put(0x1106, Integer.toString(type)).put(0x110c, Integer.toString(text.length()));
			if (limit >= 0 && text.length() > limit) {
				text = text.substring(0, limit);
				b.put(0x110d, "1");
			}
			b.put(0x110b, text);
			Node atts = it.atts.isEmpty() ? null : a.add(0x110e);
			for (Att att : it.atts) {
				Node n = atts.add(0x110f).put(0x1110, att.name).put(0x1111, att.ref).put(0x1112, "1")
						.put(0x110c, Integer.toString(att.data.length));
				if (att.cid != null)
					n.put(0x1113, att.cid.replaceAll("^<|>$", ""));
				if (att.inline)
					n.put(0x1115, "1");
			}
		} else {
			int[] sizes = { 0, 4096, 5120, 7168, 10240, 20480, 51200, 102400 };
			String code = options == null ? null : options.text(0x19);
			if (it.bodyType == 2)
				text = Mailbox.plain(text);
			if (!whole && code != null && Integer.parseInt(code) < sizes.length)
				limit = sizes[Integer.parseInt(code)];
			a.put(0x20d, Integer.toString(text.length()));
			if (limit >= 0 && text.length() > limit) {
				text = text.substring(0, limit);
				a.put(0x20e, "1");
			}
			a.put(0x20c, text);
			Node atts = it.atts.isEmpty() ? null : a.add(0x206);
			for (Att att : it.atts)
				atts.add(0x205).put(0x207, att.ref).put(0x208, Integer.toString(att.data.length)).put(0x20a, "1")
						.put(0x210, att.name);
		}
		return a;
	}

	/** Answers at once if a listed folder changed since the device's last sync of it, else waits. */
	private Node ping(Mailbox mb, Device d, Node req) throws InterruptedException {
		// Without a HeartbeatInterval in the request, this stub waits 300 seconds. It keeps no
		// interval from earlier Pings, whereas an ActiveSync server reuses the interval the
		// device's previous Ping gave.
		int interval = req.text(0xd08) == null ? 300 : Integer.parseInt(req.text(0xd08));
		List<String> ids = new ArrayList<String>();
		Node folders = req.child(0xd09);
		for (Node f : folders == null ? new ArrayList<Node>() : folders.all(0xd0a))
			ids.add(Mailbox.nz(f.text(0xd0b)));
		long deadline = System.currentTimeMillis() + interval * 1000L;
		synchronized (mb) {
			while (true) {
				Node r = new Node(0xd05), changed = new Node(0xd09);
				for (String id : ids) {
					Folder f = mb.folder(id);
					if (f == null)
						return r.put(0xd07, "7");
					State st = d.states.get(id);
					Map<String, Integer> seen = st == null ? null : st.latest();
					Map<String, Integer> now = Mailbox.visible(f, st == null ? null : st.filter);
					if (seen == null ? !now.isEmpty() : !seen.equals(now))
						changed.put(0xd0a, id);
				}
				// A Ping that lists no folders always gets status 3 here, because this stub
				// remembers nothing from earlier Pings. An ActiveSync server instead answers such
				// a Ping with the folders and interval of the device's previous Ping, and gives
				// status 3 only when it has none stored.
				if (ids.isEmpty())
					return r.put(0xd07, "3");
				if (!changed.kids.isEmpty()) {
					r.put(0xd07, "2").kids.add(changed);
					return r;
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0 || stopped)
					return r.put(0xd07, "1");
				mb.wait(left);
			}
		}
	}

	private Node itemOperations(Mailbox mb, Node req, double version) {
		Node r = new Node(0x1405).put(0x140d, "1"), rsp = r.add(0x140e);
		for (Node fetch : req.all(0x1406)) {
			String sid = fetch.text(0x0d);
			Folder f = fetch.text(0x12) == null ? null : mb.folder(fetch.text(0x12));
			for (Folder g : mb.folders)
				if (f == null && sid != null && g.items.containsKey(sid))
					f = g;
			Item it = f == null || sid == null ? null : f.items.get(sid);
			Node out = rsp.add(0x1406);
			if (it == null) {
				out.put(0x140d, "6").put(0x0d, Mailbox.nz(sid));
				continue;
			}
			out.put(0x140d, "1").put(0x12, f.id).put(0x0d, it.id).put(0x10, f.cls);
			Node p = out.add(0x140b);
			p.kids.addAll(appData(it, f, fetch.child(0x1408), version, true).kids);
		}
		return r;
	}

	private Node moveItems(Mailbox mb, Device d, Node req) {
		Node r = new Node(0x505);
		for (Node m : req.all(0x506)) {
			String sid = m.text(0x507);
			Folder src = mb.folder(Mailbox.nz(m.text(0x508))), dst = mb.folder(Mailbox.nz(m.text(0x509)));
			Node out = r.add(0x50a).put(0x507, Mailbox.nz(sid));
			Item it = src == null || sid == null ? null : src.items.get(sid);
			if (it == null || dst == null || dst == src) {
				out.put(0x50b, it == null ? "1" : dst == null ? "2" : "4");
				continue;
			}
			mb.remove(src, sid);
			mb.put(dst, it);
			out.put(0x50b, "3").put(0x50c, it.id);
			// The moving device already holds the item in its new place.
			State s = d.states.get(src.id), t = d.states.get(dst.id);
			for (Map<String, Integer> snap : s == null ? new ArrayList<Map<String, Integer>>() : s.snaps.values())
				snap.remove(sid);
			for (Map<String, Integer> snap : t == null ? new ArrayList<Map<String, Integer>>() : t.snaps.values())
				snap.put(it.id, it.version);
		}
		return r;
	}

	/** Accept / tentative puts the meeting in the calendar, decline takes it out; the request goes to Deleted Items. */
	private Node meetingResponse(Mailbox mb, Node req) {
		Node r = new Node(0x807);
		for (Node q : req.all(0x809)) {
			String reqId = q.text(0x808);
			Folder f = mb.folder(Mailbox.nz(q.text(0x806)));
			Node out = r.add(0x80a).put(0x808, Mailbox.nz(reqId));
			Item it = f == null || reqId == null ? null : f.items.get(reqId);
			Node m = it == null ? null : it.props.child(0x222);
			if (m == null) {
				out.put(0x80b, "2");
				continue;
			}
			String uid = Mailbox.hex(Base64.getDecoder().decode(Mailbox.nz(m.text(0x234))));
			Folder cal = mb.byType(8);
			Item ev = null;
			for (Item e : cal.items.values())
				if (uid.equals(e.get(0x428)))
					ev = e;
			out.put(0x80b, "1");
			if ("3".equals(q.text(0x80c))) {
				if (ev != null)
					mb.remove(cal, ev.id);
			} else {
				Item e = ev != null ? ev : new Item();
				String mailDate = Mailbox.MAIL_DATE, calDate = Mailbox.CAL_DATE;
				e.props = new Node(0x1d).put(0x406, "0")
						.put(0x40d, "1".equals(q.text(0x80c)) ? "2" : "1")
						.put(0x412, Mailbox.format(Mailbox.parseDate(m.text(0x21e), mailDate, 0), calDate))
						.put(0x417, Mailbox.nz(m.text(0x221))).put(0x418, "3").put(0x419, Mailbox.nz(m.text(0x223)))
						.put(0x426, Mailbox.nz(it.get(0x214)))
						.put(0x427, Mailbox.format(Mailbox.parseDate(m.text(0x231), mailDate, 0), calDate)).put(0x428, uid);
				if (ev == null)
					mb.put(cal, e);
				else
					mb.changed(e);
				out.put(0x805, e.id);
			}
			mb.remove(f, reqId);
			mb.put(mb.byType(4), it);
		}
		return r;
	}

	/** GAL search: entries whose name, alias or address starts with the query, in the asked range. */
	private Node search(Node req) {
		Node store = req.child(0xf07);
		Node r = new Node(0xf05).put(0xf0c, "1"), st = r.add(0xf0d).add(0xf07);
		// Only the GAL store is searched. Any other store gets status 2, including the Mailbox
		// store that ActiveSync also defines for Search.
		if (store == null || !"GAL".equalsIgnoreCase(store.text(0xf08)) || store.text(0xf09) == null) {
			st.put(0xf0c, "2");
			return r;
		}
		String q = store.text(0xf09).toLowerCase(Locale.ROOT);
		List<String[]> hits = new ArrayList<String[]>();
		for (String[] e : directory)
			for (int i : new int[] { 0, 5, 6, 7, 10 })
				if (e[i].toLowerCase(Locale.ROOT).startsWith(q) && !hits.contains(e))
					hits.add(e);
		Node opts = store.child(0xf0a);
		String range = opts == null || opts.text(0xf0b) == null ? "0-99" : opts.text(0xf0b);
		int from = Integer.parseInt(range.substring(0, range.indexOf('-')).trim());
		int to = Integer.parseInt(range.substring(range.indexOf('-') + 1).trim());
		st.put(0xf0c, "1");
		int last = Math.min(to, hits.size() - 1);
		for (int i = from; i <= last; i++) {
			Node p = st.add(0xf0e).add(0xf0f);
			for (int k = 0; k < 11; k++)
				if (!hits.get(i)[k].isEmpty())
					p.put(0x1005 + k, hits.get(i)[k]);
		}
		if (last >= from)
			st.put(0xf0b, from + "-" + last);
		st.put(0xf10, Integer.toString(hits.size()));
		return r;
	}

	/** Delivers the message to its recipients here and files it in the sender's Sent Items. */
	private void sendMail(Mailbox mb, String cmd, Map<String, String> q, byte[] body) {
		Item msg = Mailbox.mail(body, System.currentTimeMillis());
		msg.date = System.currentTimeMillis();
		msg.props.set(new Node(0x20f, Mailbox.format(msg.date, Mailbox.MAIL_DATE)));
		if (!cmd.equals("SendMail")) {
			synchronized (mb) {
				Folder f = mb.folder(q.getOrDefault("CollectionId", ""));
				Item orig = f == null ? null : f.items.get(q.getOrDefault("ItemId", ""));
				if (orig != null)
					quote(msg, orig, cmd.equals("SmartForward"));
			}
		}
		deliver(msg, Mailbox.parse(body));
		if (!"F".equalsIgnoreCase(q.get("SaveInSent"))) {
			Item copy = copy(msg);
			copy.props.set(new Node(0x215, "1"));
			synchronized (mb) {
				mb.put(mb.byType(5), copy);
			}
		}
	}

	/** Appends the original message below a reply or forward; a forward also carries its attachments. */
	private static void quote(Item msg, Item orig, boolean forward) {
		String[] head = { "From: " + Mailbox.nz(orig.get(0x218)), "Sent: " + Mailbox.nz(orig.get(0x20f)),
				"To: " + Mailbox.nz(orig.get(0x216)), "Subject: " + Mailbox.nz(orig.get(0x214)) };
		if (msg.bodyType == 2) {
			msg.body += "<hr><b>" + String.join("<br>", head) + "</b><br>"
					+ (orig.bodyType == 2 ? orig.body : orig.body.replace("\n", "<br>"));
		} else {
			msg.body += "\r\n\r\n-----Original Message-----\r\n" + String.join("\r\n", head) + "\r\n\r\n"
					+ (orig.bodyType == 2 ? Mailbox.plain(orig.body) : orig.body);
		}
		if (forward)
			for (Att a : orig.atts)
				msg.atts.add(a);
	}

	private static Item copy(Item msg) {
		Item c = new Item();
		c.props = msg.props.copy();
		c.body = msg.body;
		c.bodyType = msg.bodyType;
		c.date = msg.date;
		for (Att a : msg.atts) {
			Att b = new Att();
			b.name = a.name;
			b.type = a.type;
			b.data = a.data;
			b.cid = a.cid;
			b.inline = a.inline;
			b.ref = Mailbox.newRef();
			c.atts.add(b);
		}
		return c;
	}

	private int deliver(Item msg, Mailbox.Part headers) {
		List<String> to = new ArrayList<String>();
		for (String h : new String[] { "To", "Cc", "Bcc" })
			for (String a : Mailbox.addresses(headers.header(h)))
				if (!to.contains(a))
					to.add(a);
		int n = 0;
		for (String a : to) {
			Mailbox r = byAddress(a);
			if (r != null) {
				Item c = copy(msg);
				c.props.set(new Node(0x215, "0"));
				synchronized (r) {
					r.put(r.byType(2), c);
				}
				n++;
			}
		}
		return n;
	}

	/** Autodiscover (mobilesync schema): points the user's address at this server. */
	private void autodiscover(HttpExchange x, Mailbox mb, String request) throws IOException {
		Matcher m = Pattern.compile("<EMailAddress>\\s*([^<\\s]+)\\s*</EMailAddress>").matcher(request);
		Mailbox who = m.find() ? byAddress(m.group(1)) : null;
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\">")
				.append("<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006\">");
		if (who != mb) {
			s.append("<Error><ErrorCode>600</ErrorCode><Message>Invalid Request</Message></Error>");
		} else {
			String url = (x instanceof HttpsExchange ? "https://" + httpsHost : "http://127.0.0.1:" + port()) + "/Microsoft-Server-ActiveSync";
			s.append("<Culture>en:us</Culture><User><DisplayName>").append(mb.displayName).append("</DisplayName><EMailAddress>")
					.append(mb.email).append("</EMailAddress></User><Action><Settings><Server><Type>MobileSync</Type><Url>")
					.append(url).append("</Url><Name>").append(url).append("</Name></Server></Settings></Action>");
		}
		send(x, 200, "text/xml; charset=utf-8", s.append("</Response></Autodiscover>").toString().getBytes(StandardCharsets.UTF_8));
	}
}
