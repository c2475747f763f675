/*
 * Stand-in for an Exchange ActiveSync server: the WBXML side. Requests are read into a tree of
 * Nodes and answers are written from one, both through kxml2. A tag is (code page << 8) | token,
 * as the client numbers them; kxml2 knows each tag by that number in lowercase hex ("70e"), the
 * client's own naming. Readable names of the pages that the data folder uses map onto the same
 * numbers.
 */
package com.quanetro.stubs.eas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

final class Wbxml {
	private Wbxml() {
	}

	/** One element: a tag, its text (null when it has children or is empty), its children. */
	static final class Node {
		final int tag;
		String text;
		final List<Node> kids = new ArrayList<Node>();

		Node(int tag) {
			this.tag = tag;
		}

		Node(int tag, String text) {
			this.tag = tag;
			this.text = text;
		}

		/** Adds and returns a new child. */
		Node add(int tag) {
			Node n = new Node(tag);
			kids.add(n);
			return n;
		}

		/** Adds a child with text and returns this node, for chaining. */
		Node put(int tag, String text) {
			kids.add(new Node(tag, text));
			return this;
		}

		Node child(int tag) {
			for (Node n : kids)
				if (n.tag == tag)
					return n;
			return null;
		}

		String text(int tag) {
			Node n = child(tag);
			return n == null ? null : n.text;
		}

		List<Node> all(int tag) {
			List<Node> r = new ArrayList<Node>();
			for (Node n : kids)
				if (n.tag == tag)
					r.add(n);
			return r;
		}

		/** Replaces the children with this tag by n (or appends n). */
		void set(Node n) {
			kids.removeAll(all(n.tag));
			kids.add(n);
		}

		Node copy() {
			Node c = new Node(tag, text);
			for (Node k : kids)
				c.kids.add(k.copy());
			return c;
		}
	}

	private static final int PAGES = 0x19;
	private static final String[][] TABLES = new String[PAGES][];
	static {
		for (int p = 0; p < PAGES; p++) {
			TABLES[p] = new String[0x3b];
			for (int t = 5; t < 0x40; t++)
				TABLES[p][t - 5] = Integer.toHexString((p << 8) | t);
		}
	}

	/** Readable names (tokens from 05 on) of the pages the data folder and the policy use. */
	private static final Map<String, Integer> NAMES = new HashMap<String, Integer>();
	private static void names(int page, String list) {
		String[] n = list.split(" ");
		for (int i = 0; i < n.length; i++)
			if (!n[i].equals("-"))
				NAMES.putIfAbsent(page + ":" + n[i], (page << 8) | (i + 5));
	}
	static {
		names(0x01, "Anniversary AssistantName AssistantPhoneNumber Birthday Body BodySize BodyTruncated"
				+ " Business2PhoneNumber BusinessCity BusinessCountry BusinessPostalCode BusinessState BusinessStreet"
				+ " BusinessFaxNumber BusinessPhoneNumber CarPhoneNumber Categories Category Children Child CompanyName"
				+ " Department Email1Address Email2Address Email3Address FileAs FirstName Home2PhoneNumber HomeCity"
				+ " HomeCountry HomePostalCode HomeState HomeStreet HomeFaxNumber HomePhoneNumber JobTitle LastName"
				+ " MiddleName MobilePhoneNumber OfficeLocation OtherCity OtherCountry OtherPostalCode OtherState"
				+ " OtherStreet PagerNumber RadioPhoneNumber Spouse Suffix Title WebPage YomiCompanyName"
				+ " YomiFirstName YomiLastName CompressedRTF Picture");
		names(0x04, "TimeZone AllDayEvent Attendees Attendee Email Name Body BodyTruncated BusyStatus Categories"
				+ " Category CompressedRTF DtStamp EndTime Exception Exceptions Deleted ExceptionStartTime Location"
				+ " MeetingStatus OrganizerEmail OrganizerName Recurrence Type Until Occurrences Interval DayOfWeek"
				+ " DayOfMonth WeekOfMonth MonthOfYear Reminder Sensitivity Subject StartTime UID AttendeeStatus"
				+ " AttendeeType");
		names(0x09, "Body BodySize BodyTruncated Categories Category Complete DateCompleted DueDate UtcDueDate"
				+ " Importance Recurrence Type Start Until Occurrences Interval DayOfMonth DayOfWeek WeekOfMonth"
				+ " MonthOfYear Regenerate DeadOccur ReminderSet ReminderTime Sensitivity StartDate UtcStartDate"
				+ " Subject");
		names(0x0e, "Provision Policies Policy PolicyType PolicyKey Data Status RemoteWipe EASProvisionDoc"
				+ " DevicePasswordEnabled AlphanumericDevicePasswordRequired DeviceEncryptionEnabled"
				+ " PasswordRecoveryEnabled DocumentBrowseEnabled AttachmentsEnabled MinDevicePasswordLength"
				+ " MaxInactivityTimeDeviceLock MaxDevicePasswordFailedAttempts MaxAttachmentSize"
				+ " AllowSimpleDevicePassword DevicePasswordExpiration DevicePasswordHistory");
		names(0x11, "BodyPreference Type TruncationSize AllOrNone - Body Data EstimatedDataSize Truncated");
	}

	/** The tag named name on page, else on AirSyncBase; -1 if neither has it. */
	static int tag(int page, String name) {
		Integer t = NAMES.get(page + ":" + name);
		if (t == null)
			t = NAMES.get(0x11 + ":" + name);
		return t == null ? -1 : t;
	}

	static Node read(byte[] body) throws IOException {
		WbxmlParser p = new WbxmlParser();
		for (int i = 0; i < PAGES; i++)
			p.setTagTable(i, TABLES[i]);
		List<Node> stack = new ArrayList<Node>();
		Node root = null;
		try {
			p.setInput(new ByteArrayInputStream(body), null);
			for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG) {
					Node n = new Node(Integer.parseInt(p.getName(), 16));
					if (stack.isEmpty())
						root = n;
					else
						stack.get(stack.size() - 1).kids.add(n);
					stack.add(n);
				} else if (e == XmlPullParser.TEXT && !stack.isEmpty()) {
					Node n = stack.get(stack.size() - 1);
					n.text = n.text == null ? p.getText() : n.text + p.getText();
				} else if (e == XmlPullParser.END_TAG) {
					stack.remove(stack.size() - 1);
				}
			}
		} catch (XmlPullParserException | RuntimeException e) {
			throw new IOException("bad WBXML: " + e.getMessage(), e);
		}
		if (root == null)
			throw new IOException("empty WBXML");
		return root;
	}

	static byte[] write(Node root) throws IOException {
		Out s = new Out();
		for (int i = 0; i < PAGES; i++)
			s.setTagTable(i, TABLES[i]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		s.setOutput(bytes, "UTF-8");
		s.startDocument("UTF-8", null);
		write(s, root);
		s.endDocument();
		return bytes.toByteArray();
	}

	private static void write(XmlSerializer s, Node n) throws IOException {
		String name = Integer.toHexString(n.tag);
		s.startTag(null, name);
		if (n.text != null && n.text.length() > 0)
			s.text(n.text);
		for (Node k : n.kids)
			write(s, k);
		s.endTag(null, name);
	}

	/**
	 * kxml2's text() moves runs of 11 or more letters into a string table (STR_T), which the
	 * client's parser cannot read; this writes every text as an inline string (STR_I) instead.
	 */
	private static final class Out extends WbxmlSerializer {
		private static final Field BUF;
		static {
			try {
				BUF = WbxmlSerializer.class.getDeclaredField("buf");
				BUF.setAccessible(true);
			} catch (NoSuchFieldException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public XmlSerializer text(String text) throws IOException {
			checkPending(false);
			try {
				ByteArrayOutputStream buf = (ByteArrayOutputStream) BUF.get(this);
				buf.write(org.kxml2.wap.Wbxml.STR_I);
				buf.write(text.getBytes(StandardCharsets.UTF_8));
				buf.write(0);
			} catch (IllegalAccessException e) {
				throw new IOException(e);
			}
			return this;
		}
	}
}
