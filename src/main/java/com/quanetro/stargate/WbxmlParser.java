/*
 * Reads and writes WBXML token streams: the output side writes a fixed header, then tag and
 * inline-string tokens, switching code pages as needed, while the input side is a pull parser
 * driven by nextEvent. nextEvent moves mParseState through header, tag, value and end-of-tag
 * states by calling parseStart, parseTag and parseValue, which all read through readByte with a
 * one-byte pushback. Open element names are kept on the mNames stack. setInput must be called
 * before nextEvent, and setOutput before any send, start or end call.
 */
package com.quanetro.stargate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

class WbxmlParser {
	static final int END_OF_DOCUMENT = 4;

	static final int START_OF_DOCUMENT = 0;

	static final int START_OF_TAG = 1;

	static final int START_OF_VALUE = 2;

	static final int END_OF_TAG = 3;

	static final int INVALID_DOCUMENT = 9;

	/**
	 * WBXML token values; several share numbers with the event codes nextEvent returns (START_TAG,
	 * END_TAG, TEXT, END_DOCUMENT), so a value means a token when read from input and an event
	 * when returned.
	 */
	public static final int END = 1;

	public static final int END_DOCUMENT = 4;

	public static final int END_TAG = 2;

	public static final int ENTITY = 2;

	public static final int EXT_0 = 192;

	public static final int EXT_1 = 193;

	public static final int EXT_2 = 194;

	public static final int EXT_I_0 = 64;

	public static final int EXT_I_1 = 65;

	public static final int EXT_I_2 = 66;

	public static final int EXT_T_0 = 128;

	public static final int EXT_T_1 = 129;

	public static final int EXT_T_2 = 130;

	public static final int LITERAL = 4;

	public static final int LITERAL_A = 132;

	public static final int LITERAL_AC = 196;

	public static final int LITERAL_C = 68;

	public static final int OPAQUE = 195;

	public static final int PI = 67;

	public static final int START_TAG = 1;

	public static final int STR_I = 3;

	public static final int STR_T = 131;

	public static final int SWITCH_PAGE = 0;

	public static final int TEXT = 3;

	private int mAttrPage;

	private int mDepth;

	private StringBuffer mCharBuf;

	private int mEvent;

	private InputStream mInputStream;
	private OutputStream mOutputStream;

	private Stack<String> mNames;

	private int mParseState;

	/**
	 * Header string table with an extra trailing zero appended, so lookupString always stops
	 * inside the array.
	 */
	private byte[] mStringTable;

	private String mTagName;

	private int mPage;
	/**
	 * Count of input bytes consumed, shown in error messages; unreadByte steps it back so a
	 * re-read byte is counted once.
	 */
	private int mPosition;

	private int mPublicIdentifier;

	private int mPublicIdentifierIndex;

	private int mState;

	/**
	 * One-byte pushback slot; null means empty.
	 */
	private Integer mUnreadByte;

	private String mValue;

	private int mVersion;
	private ByteArrayOutputStream mParseValueByteArrayStream;
	private int mEncoding;

	WbxmlParser() {
		mVersion = 0;
		mEncoding = 0;
		mPosition = 0;
		mNames = null;
		mDepth = 0;
		mState = 0;
		mAttrPage = 0;
		mParseValueByteArrayStream = new ByteArrayOutputStream(1024);
		mInputStream = null;
		mOutputStream = null;
		mPage = 0;

		mAttrPage = 0;
		mPublicIdentifier = 0;
		mPublicIdentifierIndex = 0;
	}

	protected void setInput(InputStream is) {
		mInputStream = is;
		mPosition = 0;
		mParseState = START_OF_DOCUMENT;
		mNames = new Stack<String>();
		mCharBuf = new StringBuffer();
	}

	/**
	 * Page tracking restarts at 0 for each output, so the first tag on another page is preceded by
	 * a SWITCH_PAGE token.
	 */
	protected void setOutput(OutputStream os) throws IOException {
		mOutputStream = os;
		mPage = 0;
		sendStart();
	}

	private void switchPage(int toPage) throws IOException {
		if (toPage != mPage) {
			mPage = toPage;
			mOutputStream.write(SWITCH_PAGE);
			mOutputStream.write(mPage);
		}
	}

	/**
	 * Tags are page<<8|token, e.g. 0x0105 switches to page 1 and writes 0x05 with the content flag
	 * clear, so the element is empty and needs no END.
	 */
	protected void send(int tag) throws IOException {
		switchPage((tag >> 8) & 0x0ff);
		mOutputStream.write(tag & 0x0ff);
	}

	/**
	 * Adding 0x40 sets the content flag, so 0x0105 writes 0x45, then the inline string and END,
	 * which closes the element.
	 */
	protected void send(int tag, String value) throws IOException {
		switchPage((tag >> 8) & 0x0ff);
		mOutputStream.write((tag & 0x0ff) + 0x40);
		writeString(value);
		end();
	}

	protected void send(int tag, byte value[]) throws IOException {
		switchPage((tag >> 8) & 0x0ff);
		mOutputStream.write((tag & 0x0ff) + 0x40);
		mOutputStream.write(STR_I);
		mOutputStream.write(value);
		mOutputStream.write(0);
		end();
	}

	/**
	 * Opens an element with content and leaves it open; the caller writes its children and then
	 * calls end.
	 */
	protected void start(int tag) throws IOException {
		switchPage((tag >> 8) & 0x0ff);
		mOutputStream.write((tag & 0x0ff) + 0x40);
	}

	/**
	 * Writes the four bytes parseStart reads back as version, public identifier, encoding and
	 * string-table length; the last is zero, so no table follows.
	 */
	protected void sendStart() throws IOException {
		mOutputStream.write(STR_I);
		mOutputStream.write('\1');
		mOutputStream.write('j');
		mOutputStream.write('\0');
	}

	protected void end() throws IOException {
		mOutputStream.write(0x1);
	}

	protected String getTagName() {
		return mTagName;
	}

	/**
	 * Turns the hex name from lookupTag back into page<<8|token, e.g. "105" gives 261.
	 */
	protected int getIntTagName() {
		return Integer.parseInt(mTagName, 16);
	}

	protected int getPosition() {
		return mPosition;
	}

	protected String getValue() {
		return mValue;
	}

	/**
	 * Header order is version byte, public id, a string-table index only when the id is 0,
	 * encoding, then the table length and bytes.
	 */
	private void parseStart() throws IOException {
		mVersion = readByte();
		mPublicIdentifier = readInt();
		if (mPublicIdentifier == 0) {
			mPublicIdentifierIndex = readInt();
		}
		mEncoding = readInt();
		int length = readInt();
		if (length < 0) {
			throw new RuntimeException("Invalid string table length at "
					+ Integer.toString(mPosition) + " in WBXML");
		}
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		int i = 0;
		for (; i < length; i++) {
			table.write(readByte());
		}
		table.write(0);
		mStringTable = table.toByteArray();
	}

	private void writeString(String s) throws IOException {
		mOutputStream.write(STR_I);
		mOutputStream.write(s.getBytes());
		mOutputStream.write(0);
	}

	private void unreadByte(int c) {
		mUnreadByte = new Integer(c);
		mPosition--;
	}

	private int readByte() throws IOException {
		int c;
		if (mUnreadByte != null) {
			c = mUnreadByte.intValue();
			mUnreadByte = null;
		} else {
			if ((c = mInputStream.read()) == -1) {
				throw new RuntimeException("Unexpected EOF at "
						+ Integer.toString(mPosition) + " in WBXML");
			}
		}
		mPosition++;
		return c;
	}

	/**
	 * Seven bits per byte, most significant first, with 0x80 meaning more bytes follow; e.g. 0x81
	 * 0x06 gives (1<<7)|6 = 134.
	 */
	private int readInt() throws IOException {
		int result = 0;
		int c;
		do {
			c = readByte();
			result = result << 7 | c & 0x7f;
		} while ((c & 0x80) != 0);
		return result;
	}

	private void readStrI(ByteArrayOutputStream bs) throws IOException {
		int c;

		do {
			c = readByte();
			if (c != 0) {
				bs.write(c);
			}
		} while (c != 0);
	}

	/**
	 * Copies bytes from index up to a zero; an index outside the table gives an empty string.
	 */
	private String lookupString(int index) {
		int c;
		int strTableLen = mStringTable.length;
		mCharBuf.delete(0, strTableLen);
		while (index >= 0 && index < strTableLen && mStringTable[index] != 0) {
			c = mStringTable[index++];
			mCharBuf.append((char) c);
		}
		return mCharBuf.toString();
	}

	private String lookupTag(int tag) {
		return Integer.toHexString((mPage << 8) + tag);
	}

	private void skipStrI() throws IOException {
		while (readByte() != 0) {
		}
	}

	private void skipN(int n) throws IOException {
		while (n > 0) {
			readByte();
			n--;
		}
	}

	/**
	 * Consumes attribute tokens up to END, skipping each payload by token type: inline strings up
	 * to their zero, table references and entities by one multi-byte integer, opaque data by its
	 * length, and a page switch by one byte.
	 */
	private void skipAttr() throws IOException {
		int firstByte;
		boolean inAttr = true;
		while (inAttr) {
			switch (firstByte = readByte()) {
			default:
				break;
			case SWITCH_PAGE:
				readByte();
				break;
			case EXT_I_0:
			case EXT_I_1:
			case EXT_I_2:
			case STR_I:
				skipStrI();
				break;
			case ENTITY:
			case LITERAL:
			case EXT_T_0:
			case EXT_T_1:
			case EXT_T_2:
			case STR_T:
				readInt();
				break;
			case END:
				inAttr = false;
				break;
			case OPAQUE:
				skipN(readInt());
				break;
			}
		}
	}

	/**
	 * Loops through states that produce no event, such as the header or an empty value; after
	 * END_DOCUMENT, a further call throws.
	 */
	protected int nextEvent() throws IOException {
		// 0 means no event produced yet
		mEvent = 0;
		while (mEvent == 0) {
			switch (mParseState) {
			case START_OF_DOCUMENT:
				parseStart();
				mParseState = START_OF_TAG;
				break;
			case START_OF_TAG:
				parseTag();
				// After an END byte, parseTag pushes nothing, so this holds the name of the
				// element about to be closed.
				mTagName = mNames.peek();
				break;
			case START_OF_VALUE:
				mValue = parseValue();
				// Empty content, such as an element holding only children, produces no event, and
				// the loop goes on to the state that parseValue left.
				if (mValue.length() > 0) {
					mEvent = TEXT;
				}
				break;
			case END_OF_TAG:
				mEvent = END_TAG;
				mTagName = mNames.pop();
				if (mNames.size() == 0) {
					mParseState = END_OF_DOCUMENT;
				} else {
					mParseState = START_OF_TAG;
				}
				break;
			case END_OF_DOCUMENT:
				mEvent = END_DOCUMENT;
				mParseState = INVALID_DOCUMENT;
				break;
			case INVALID_DOCUMENT:
				throw new RuntimeException("Unexpected EOF");
			}
		}
		return mEvent;
	}

	/**
	 * Loops until the state changes; page switches, opaque data and processing instructions are
	 * consumed on the way.
	 */
	private void parseTag() throws IOException {
		while (mParseState == START_OF_TAG) {
			int c = readByte();
			switch (c) {
			case END:
				mParseState = END_OF_TAG;
				break;
			case SWITCH_PAGE:
				mPage = readByte();
				break;
			case LITERAL:
			case LITERAL_C:
			case LITERAL_A:
			case LITERAL_AC:
				mNames.push(lookupString(readInt()));
				parseTagFlags(c);
				mEvent = START_TAG;
				break;
			case ENTITY:
			case STR_I:
			case EXT_I_0:
			case EXT_I_1:
			case EXT_I_2:
			case EXT_T_0:
			case EXT_T_1:
			case EXT_T_2:
			case STR_T:
			case EXT_0:
			case EXT_1:
			case EXT_2:
				throw new RuntimeException("Unexpected token");
			case OPAQUE:
				skipN(readInt());
				break;
			case PI:
				skipAttr();
				break;
			default:
				// The low six bits are the token, while 0x80 and 0x40 are flags; e.g. byte 0x45 on
				// page 1 names "105" and has content.
				mNames.push(lookupTag(c & 0x3f));
				parseTagFlags(c);
				mEvent = START_TAG;
				break;
			}
		}
	}

	/**
	 * Without the 0x40 flag, the element ends with no END byte, so the next call to nextEvent
	 * returns END_TAG directly.
	 */
	private void parseTagFlags(int c) throws IOException {
		if ((c & 0x80) != 0) {
			skipAttr();
		}
		if ((c & 0x40) != 0) {
			mParseState = START_OF_VALUE;
		} else {
			mParseState = END_OF_TAG;
		}
	}

	/**
	 * Table strings become '!' and entities or extension tokens become '?'; the gathered bytes are
	 * decoded as UTF-8.
	 */
	private String parseValue() throws IOException {
		mParseValueByteArrayStream.reset();
		while (mParseState == START_OF_VALUE) {
			int c = readByte();
			switch (c) {
			case END:
				mParseState = END_OF_TAG;
				break;
			case SWITCH_PAGE:
				mPage = readByte();
				break;
			case STR_T:
			case EXT_T_0:
			case EXT_T_1:
			case EXT_T_2:
				readInt();
				mParseValueByteArrayStream.write('!');
				break;
			case ENTITY:
				readInt();
				mParseValueByteArrayStream.write('?');
				break;
			case STR_I:
			case EXT_I_0:
			case EXT_I_1:
			case EXT_I_2:
				readStrI(mParseValueByteArrayStream);
				break;
			case PI:
				skipAttr();
				break;
			case EXT_0:
			case EXT_1:
			case EXT_2:
				mParseValueByteArrayStream.write('?');
				break;
			case OPAQUE:
				skipN(readInt());
				break;
			default:
				// A tag token starts a nested element, so it is pushed back for parseTag to read
				// again.
				unreadByte(c);
				mParseState = START_OF_TAG;
				break;
			}
		}
		return mParseValueByteArrayStream.toString("UTF-8");
	}
}
