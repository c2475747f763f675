/*
 * Stand-in for an Exchange ActiveSync server: one user's mailbox. It holds the user's folders and
 * their items, and per device the provisioning state and the sync state of each folder: a sync
 * key names a snapshot (server id -> item version) of what the device was last sent. Items come
 * from the data folder: mail as RFC 822 files (data/<user>/<folder>/*.eml), events, contacts and
 * tasks as XML (data/<user>/calendar.xml, contacts.xml, tasks.xml) whose element names are the
 * protocol's. Every change bumps the item's version and wakes waiting Pings (notifyAll on this).
 */
package com.quanetro.stubs.eas;

import com.quanetro.stubs.eas.Wbxml.Node;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

final class Mailbox {
	/** Standard folders: data name, display name, type, class. */
	static final String[][] STANDARD = { { "inbox", "Inbox", "2", "Email" }, { "drafts", "Drafts", "3", "Email" },
			{ "deleted", "Deleted Items", "4", "Email" }, { "sent", "Sent Items", "5", "Email" },
			{ "outbox", "Outbox", "6", "Email" }, { "calendar", "Calendar", "8", "Calendar" },
			{ "contacts", "Contacts", "9", "Contacts" }, { "tasks", "Tasks", "7", "Tasks" } };

	final String user, password, email, displayName;
	final List<Folder> folders = new ArrayList<Folder>();
	final Map<String, Device> devices = new HashMap<String, Device>();
	/** A remote wipe asked for the user's devices, and whether a device has acknowledged it. */
	boolean wipe, wipeAcked;
	private int nextFolder = 1;
	private static int nextRef = 1;

	/** A new attachment file reference (what GetAttachment is asked for). */
	static synchronized String newRef() {
		return "att" + nextRef++;
	}

	/** The class id every global object id starts with. */
	private static final byte[] GOID_CLASS = HexFormat.of().parseHex("040000008200e00074c5b7101a82e008");

	/**
	 * A global object id as Exchange forms one: class id, instance date 0 (the whole series),
	 * creation time (0: none), 8 zero bytes, then the data's length and the data.
	 */
	static byte[] globalObjId(long created, byte[] data) {
		return ByteBuffer.allocate(40 + data.length).order(ByteOrder.LITTLE_ENDIAN).put(GOID_CLASS).putInt(0)
				.putLong(created == 0 ? 0 : (created + 11644473600000L) * 10000).putLong(0).putInt(data.length).put(data).array();
	}

	/** A new event UID as Exchange hands one out: a global object id with 16 random bytes, in hex. */
	static String newUid() {
		byte[] random = new byte[16];
		java.util.concurrent.ThreadLocalRandom.current().nextBytes(random);
		return hex(globalObjId(System.currentTimeMillis(), random));
	}

	static String hex(byte[] b) {
		return HexFormat.of().withUpperCase().formatHex(b);
	}

	static final class Folder {
		final String id, name, cls;
		final int type;
		int version = 1, nextItem = 1;
		final Map<String, Item> items = new LinkedHashMap<String, Item>();

		Folder(String id, String name, int type, String cls) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.cls = cls;
		}
	}

	/** props holds the ApplicationData children; mail keeps its body and attachments apart. */
	static final class Item {
		String id;
		int version = 1;
		Node props = new Node(0x1d);
		String body = "";
		int bodyType = 1;
		long date = System.currentTimeMillis();
		final List<Att> atts = new ArrayList<Att>();

		String get(int tag) {
			return props.text(tag);
		}
	}

	static final class Att {
		String name, type, ref, cid;
		byte[] data;
		boolean inline;
	}

	static final class Device {
		String tempKey, policyKey;
		final Map<String, State> states = new HashMap<String, State>();
	}

	/** key: last key handed out; snaps: snapshots by key; filter: the device's FilterType. */
	static final class State {
		int key;
		String filter;
		final Map<String, Map<String, Integer>> snaps = new HashMap<String, Map<String, Integer>>();

		Map<String, Integer> latest() {
			return snaps.get(Integer.toString(key));
		}

		String store(Map<String, Integer> snap) {
			snaps.remove(Integer.toString(key - 1));
			key++;
			snaps.put(Integer.toString(key), snap);
			return Integer.toString(key);
		}
	}

	Mailbox(String user, String password, String email, String displayName) {
		this.user = user;
		this.password = password;
		this.email = email;
		this.displayName = displayName;
		for (String[] f : STANDARD)
			addFolder(f[1], Integer.parseInt(f[2]), f[3]);
	}

	Folder addFolder(String name, int type, String cls) {
		Folder f = new Folder(Integer.toString(nextFolder++), name, type, cls);
		folders.add(f);
		return f;
	}

	Folder folder(String id) {
		for (Folder f : folders)
			if (f.id.equals(id))
				return f;
		return null;
	}

	Folder byType(int type) {
		for (Folder f : folders)
			if (f.type == type)
				return f;
		return null;
	}

	/** A folder by data name ("inbox") or display name. */
	Folder byName(String name) {
		for (int i = 0; i < STANDARD.length; i++)
			if (STANDARD[i][0].equalsIgnoreCase(name))
				return byType(Integer.parseInt(STANDARD[i][2]));
		for (Folder f : folders)
			if (f.name.equalsIgnoreCase(name))
				return f;
		return null;
	}

	Device device(String id) {
		Device d = devices.get(id);
		if (d == null)
			devices.put(id, d = new Device());
		return d;
	}

	/** Files item into f under a new server id, as a change, and wakes Pings. */
	synchronized Item put(Folder f, Item it) {
		it.id = f.id + ":" + f.nextItem++;
		it.version++;
		f.items.put(it.id, it);
		notifyAll();
		return it;
	}

	synchronized Item remove(Folder f, String id) {
		Item it = f.items.remove(id);
		notifyAll();
		return it;
	}

	synchronized void changed(Item it) {
		it.version++;
		notifyAll();
	}

	Att attachment(String ref) {
		for (Folder f : folders)
			for (Item it : f.items.values())
				for (Att a : it.atts)
					if (a.ref.equals(ref))
						return a;
		return null;
	}

	/** The items of f a device sees under FilterType filter (mail only): id -> version. */
	static Map<String, Integer> visible(Folder f, String filter) {
		long[] days = { 0, 1, 3, 7, 14, 31, 93, 186 };
		int n = filter == null ? 0 : Integer.parseInt(filter);
		// FilterType only trims Email folders in this stub: codes 1 to 7 pick a cutoff from days
		// (filter "3" keeps items dated within the last 7 days), and any other code, 8 included,
		// keeps every item. Exchange ActiveSync also applies FilterType to Calendar folders (codes
		// 4 to 7) and uses 8 on Tasks folders to send only incomplete tasks.
		long since = f.cls.equals("Email") && n > 0 && n < days.length
				? System.currentTimeMillis() - days[n] * 86400000L : Long.MIN_VALUE;
		Map<String, Integer> r = new LinkedHashMap<String, Integer>();
		for (Item it : f.items.values())
			if (it.date >= since)
				r.put(it.id, it.version);
		return r;
	}

	// ---- loading the data folder

	void load(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			String n = file.getName();
			if (file.isDirectory()) {
				Folder f = byName(n);
				if (f == null)
					f = addFolder(n, 12, "Email");
				File[] mails = file.listFiles((d, name) -> name.endsWith(".eml"));
				Arrays.sort(mails);
				for (int i = 0; i < mails.length; i++) {
					Item it = mail(Files.readAllBytes(mails[i].toPath()), System.currentTimeMillis() - (mails.length - i) * 3600000L);
					it.props.set(new Node(0x215, f.type == 5 || f.type == 3 ? "1" : "0"));
					put(f, it);
				}
			} else if (n.endsWith(".xml") && byName(n.substring(0, n.length() - 4)) != null) {
				Folder f = byName(n.substring(0, n.length() - 4));
				for (Node props : xmlItems(file, f.type == 8 ? 4 : f.type == 9 ? 1 : 9)) {
					Item it = new Item();
					it.props = props;
					if (f.type == 8 && it.get(0x428) == null)
						props.put(0x428, newUid());
					put(f, it);
				}
			}
		}
	}

	/** <items><item><Subject>..</Subject><Attendees><Attendee>..</Attendee></Attendees></item></items> */
	private static List<Node> xmlItems(File file, int page) throws IOException {
		List<Node> items = new ArrayList<Node>();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			KXmlParser p = new KXmlParser();
			p.setInput(in);
			List<Node> stack = new ArrayList<Node>();
			for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG && p.getDepth() == 2) {
					stack.add(new Node(0x1d));
					items.add(stack.get(0));
				} else if (e == XmlPullParser.START_TAG && p.getDepth() > 2) {
					int tag = Wbxml.tag(page, p.getName());
					if (tag < 0)
						throw new IOException(file + ": unknown element " + p.getName());
					stack.add(stack.get(stack.size() - 1).add(tag));
				} else if (e == XmlPullParser.TEXT && stack.size() > 1 && !p.isWhitespace()) {
					stack.get(stack.size() - 1).text = p.getText().trim();
				} else if (e == XmlPullParser.END_TAG && p.getDepth() >= 2) {
					stack.remove(stack.size() - 1);
				}
			}
		} catch (org.xmlpull.v1.XmlPullParserException e) {
			throw new IOException(file + ": " + e.getMessage());
		}
		return items;
	}

	// ---- RFC 822 (headers, multipart, base64 and quoted-printable; javax.mail is not at hand)

	static final class Part {
		final Map<String, String> headers = new HashMap<String, String>();
		byte[] body;
		final List<Part> parts = new ArrayList<Part>();

		String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		String type() {
			String t = header("Content-Type");
			return t == null ? "text/plain" : t.split(";")[0].trim().toLowerCase(Locale.ROOT);
		}

		String text() {
			String cs = param(header("Content-Type"), "charset");
			try {
				return new String(body, cs == null ? "UTF-8" : cs);
			} catch (IOException e) {
				return new String(body, StandardCharsets.UTF_8);
			}
		}

		String fileName() {
			String n = param(header("Content-Disposition"), "filename");
			return n != null ? n : param(header("Content-Type"), "name");
		}
	}

	static String param(String header, String name) {
		if (header == null)
			return null;
		Matcher m = Pattern.compile("(?i);\\s*" + name + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)").matcher(header);
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
	}

	static Part parse(byte[] raw) {
		String s = new String(raw, StandardCharsets.ISO_8859_1);
		int end = s.indexOf("\r\n\r\n"), skip = 4;
		int lf = s.indexOf("\n\n");
		if (end < 0 || (lf >= 0 && lf < end)) {
			end = lf;
			skip = 2;
		}
		String head = end < 0 ? s : s.substring(0, end);
		String rest = end < 0 ? "" : s.substring(end + skip);
		Part p = new Part();
		String utf8Head = new String(head.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		for (String line : utf8Head.replaceAll("\r?\n[ \t]+", " ").split("\r?\n")) {
			int c = line.indexOf(':');
			if (c > 0)
				p.headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
		}
		String boundary = param(p.header("Content-Type"), "boundary");
		if (p.type().startsWith("multipart/") && boundary != null) {
			String[] chunks = rest.split("(?:\r?\n|^)--" + Pattern.quote(boundary));
			for (int i = 1; i < chunks.length; i++) {
				if (chunks[i].startsWith("--"))
					break;
				p.parts.add(parse(chunks[i].replaceFirst("^[ \t]*\r?\n", "").getBytes(StandardCharsets.ISO_8859_1)));
			}
			p.body = new byte[0];
		} else {
			String enc = p.header("Content-Transfer-Encoding");
			enc = enc == null ? "" : enc.toLowerCase(Locale.ROOT);
			if (enc.equals("base64"))
				p.body = Base64.getMimeDecoder().decode(rest.replaceAll("[^A-Za-z0-9+/=]", ""));
			else if (enc.equals("quoted-printable"))
				p.body = unquote(rest);
			else
				p.body = rest.getBytes(StandardCharsets.ISO_8859_1);
		}
		return p;
	}

	private static byte[] unquote(String s) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		s = s.replaceAll("=\r?\n", "");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				out.write(c);
		}
		return out.toByteArray();
	}

	private static void leaves(Part p, List<Part> out) {
		if (p.parts.isEmpty())
			out.add(p);
		for (Part k : p.parts)
			leaves(k, out);
	}

	static final String MAIL_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", CAL_DATE = "yyyyMMdd'T'HHmmss'Z'";

	static String format(long time, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	static long parseDate(String s, String pattern, long dflt) {
		if (s == null)
			return dflt;
		try {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(s.trim()).getTime();
		} catch (java.text.ParseException e) {
			return dflt;
		}
	}

	/** A mail item from an RFC 822 message: headers, the first text part as body, other parts attached. */
	static Item mail(byte[] raw, long dfltDate) {
		Part msg = parse(raw);
		Item it = new Item();
		String d = msg.header("Date");
		it.date = d == null ? dfltDate : parseDate(d.replaceFirst("^[A-Za-z]{3},\\s*", ""), "d MMM yyyy HH:mm:ss Z", dfltDate);
		String imp = msg.header("Importance");
		it.props.put(0x20f, format(it.date, MAIL_DATE)).put(0x214, nz(msg.header("Subject")))
				.put(0x218, nz(msg.header("From")));
		if (msg.header("To") != null)
			it.props.put(0x216, msg.header("To"));
		if (msg.header("Cc") != null)
			it.props.put(0x217, msg.header("Cc"));
		it.props.put(0x212, "high".equalsIgnoreCase(imp) ? "2" : "low".equalsIgnoreCase(imp) ? "0" : "1");
		it.props.put(0x215, "0");
		List<Part> leaves = new ArrayList<Part>();
		leaves(msg, leaves);
		boolean haveBody = false;
		for (Part p : leaves) {
			String disp = p.header("Content-Disposition");
			boolean attached = disp != null && disp.toLowerCase(Locale.ROOT).startsWith("attachment");
			if (p.type().equals("text/calendar") && !attached) {
				meetingRequest(it, p.text());
			} else if (!haveBody && !attached && p.type().startsWith("text/") && p.fileName() == null) {
				it.body = p.text();
				it.bodyType = p.type().equals("text/html") ? 2 : 1;
				haveBody = true;
			} else {
				Att a = new Att();
				a.name = p.fileName() != null ? p.fileName() : "attachment" + (it.atts.size() + 1);
				a.type = p.type();
				a.data = p.body;
				a.cid = p.header("Content-ID");
				a.inline = disp != null && disp.toLowerCase(Locale.ROOT).startsWith("inline");
				a.ref = newRef();
				it.atts.add(a);
			}
		}
		if (it.get(0x213) == null)
			it.props.put(0x213, "IPM.Note");
		return it;
	}

	/** Reads a METHOD:REQUEST calendar part into the mail's MeetingRequest element. */
	private static void meetingRequest(Item it, String ics) {
		Map<String, String> v = new HashMap<String, String>();
		for (String line : ics.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
			int c = line.indexOf(':');
			if (c > 0)
				v.putIfAbsent(line.substring(0, c).split(";")[0].toUpperCase(Locale.ROOT), line.substring(c + 1));
		}
		if (!"REQUEST".equalsIgnoreCase(v.get("METHOD")))
			return;
		long start = parseDate(v.get("DTSTART"), CAL_DATE, it.date), end = parseDate(v.get("DTEND"), CAL_DATE, start + 3600000L);
		it.props.set(new Node(0x213, "IPM.Schedule.Meeting.Request"));
		Node mr = it.props.add(0x222);
		mr.put(0x21a, "0").put(0x21d, format(it.date, MAIL_DATE)).put(0x21e, format(end, MAIL_DATE))
				.put(0x21f, "0").put(0x221, nz(v.get("LOCATION")))
				.put(0x223, nz(v.get("ORGANIZER")).replaceFirst("(?i)^mailto:", "")).put(0x226, "1")
				.put(0x231, format(start, MAIL_DATE)).put(0x232, "0").put(0x220, "1")
				.put(0x234, Base64.getEncoder().encodeToString(globalObjId(0, ("vCal-Uid\1\0\0\0" + nz(v.get("UID")) + "\0")
						.getBytes(StandardCharsets.UTF_8))));
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	/** The addresses in an address list: "A B" <a@b.c>, d@e.f; ... */
	static List<String> addresses(String list) {
		List<String> r = new ArrayList<String>();
		if (list != null) {
			Matcher m = Pattern.compile("[^\\s<>\",;]+@[^\\s<>\",;]+").matcher(list);
			while (m.find())
				r.add(m.group().toLowerCase(Locale.ROOT));
		}
		return r;
	}

	static String plain(String html) {
		return html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}
}
