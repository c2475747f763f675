package com.quanetro.stargate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

/**
 * The WBXML every command body is written with and every reply is read with: the builders call
 * start/send/end with (page << 8) | token, the parsers switch on nextEvent() (1 start, 2 end,
 * 3 text) and on the lowercase hex tag name.
 */
public class WbxmlParserTest {

	@Test
	public void writesCommandBodyAsBuildersDo() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WbxmlParser wbxml = new WbxmlParser();
		wbxml.setOutput(out);
		// BuildFolderSyncCommand, then a Ping's empty-content tag on another page
		wbxml.start(1814);
		wbxml.send(1810, "0");
		wbxml.end();
		wbxml.send(3333);
		assertArrayEquals(new byte[] { 3, 1, 0x6a, 0, 0, 7, 0x56, 0x52, 3, '0', 0, 1, 1, 0, 13, 5 },
				out.toByteArray());
	}

	@Test
	public void readsReplyAsParsersDo() throws Exception {
		// FolderSync{Status "1", Changes{Add{DisplayName "Entwürfe"}}, Ping Status (empty)}
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.write(new byte[] { 3, 1, 0x6a, 0, 0, 7, 0x56, 0x4c, 3, '1', 0, 1, 0x4e, 0x4f, 0x47, 3 });
		in.write("Entwürfe".getBytes("UTF-8"));
		in.write(new byte[] { 0, 1, 1, 1, 0, 13, 7, 1 });
		WbxmlParser wbxml = new WbxmlParser();
		wbxml.setInput(new ByteArrayInputStream(in.toByteArray()));
		StringBuilder events = new StringBuilder();
		for (int e; (e = wbxml.nextEvent()) != WbxmlParser.END_DOCUMENT; )
			events.append(e).append(':').append(wbxml.getTagName())
				.append(e == WbxmlParser.TEXT ? "=" + wbxml.getValue() : "").append(' ');
		assertEquals("1:716 1:70c 3:70c=1 2:70c 1:70e 1:70f 1:707 3:707=Entwürfe 2:707 2:70f 2:70e 1:d07 2:d07 2:716 ",
				events.toString());
	}

	@Test
	public void skipsAttributesOfATag() throws Exception {
		// FolderSync with attributes (attribute start, a one-byte value and EXT_0), then Status "1"
		WbxmlParser wbxml = new WbxmlParser();
		wbxml.setInput(new ByteArrayInputStream(new byte[] { 3, 1, 0x6a, 0, 0, 7, (byte) 0xD6, 0x05,
				(byte) 0x85, (byte) 0xC0, 1, 0x4c, 3, '1', 0, 1, 1 }));
		StringBuilder events = new StringBuilder();
		for (int e; (e = wbxml.nextEvent()) != WbxmlParser.END_DOCUMENT; )
			events.append(e).append(':').append(wbxml.getTagName())
				.append(e == WbxmlParser.TEXT ? "=" + wbxml.getValue() : "").append(' ');
		assertEquals("1:716 1:70c 3:70c=1 2:70c 2:716 ", events.toString());
	}
}
