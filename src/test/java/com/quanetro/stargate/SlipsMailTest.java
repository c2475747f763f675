/*
 * Each test builds a fresh MessageTestData fixture (database, mail manager, folder rows, app) and
 * pushes one job through it: finishing a move the server confirmed, inserting mail while the
 * database is closed, storing an attachment from a stream, filling the composer from share and
 * mailto intents, and showing a download's progress. Only the fixture is shared, and setUp
 * replaces it before every test.
 */
package com.quanetro.stargate;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The mail slips of the first commit (notes/slips.md), each through the job it broke. */
@RunWith(RobolectricTestRunner.class)
public class SlipsMailTest {
	/**
	 * Replaced before each test, so no row ids or folders carry over from one test to the next.
	 */
	private MessageTestData d;

	@Before
	public void setUp() {
		d = new MessageTestData();
	}

	/**
	 * Reads one long column of a message row by its id; the cursor is read straight away with no
	 * moveToFirst, and the finally block closes it even when the column lookup throws.
	 */
	private long column(long id, String name) {
		Cursor c = d.db.fetchMessageById(id);
		try {
			return c.getLong(c.getColumnIndex(name));
		} finally {
			c.close();
		}
	}

	@Test
	public void aFinishedMoveKeepsTheReceivedDate() {
		EASEmail e = new EASEmail();
		e.setExchangeId("1:0");
		e.setSubject("New year");
		e.setDate(new java.util.Date(1577836800000L));	// received 2020-01-01, synced today
		e.setParentFolderRow(d.inbox);
		// The move is only recorded here; messageMoveComplete then swaps the server id from 1:0 to
		// 9:0, which is why the row is looked up again by the new id.
		d.db.moveMessageToFolder(d.mail.insertEmail(e), d.projects, false);
		d.mail.messageMoveComplete(true, "1:0", "9:0");
		// The row must still hold the original received time, not the time at which the move
		// finished.
		assertEquals(1577836800000L, column(d.db.getMessageRowId("9:0"), "date_recieved"));
	}

	@Test
	public void aFinishedMoveIsNotSentAgain() {
		// A move the user made, finished by the engine after the server answered MoveItems.
		d.db.moveMessageToFolder(d.message(d.inbox, "1:1", "carol@example.com", "Lunch moved", "Lunch.", 0), d.projects, false);
		d.mail.messageMoveComplete(true, "1:1", "9:1");
		long id = d.db.getMessageRowId("9:1");
		// After completion the message sits in projects and new_folder_id is back to 0, so no move
		// is left pending for that row.
		assertEquals(d.projects, column(id, "folder_id"));
		assertEquals(0, column(id, "new_folder_id"));
	}

	@Test
	public void mailArrivingWhileTheDatabaseIsClosedIsNotCounted() {
		// The manager is taken before the close, so insertEmail meets a closed database and must
		// answer -1 instead of a row id.
		EASEmailManager mail = d.mail();
		d.db.close();
		EASEmail e = new EASEmail();
		e.setExchangeId("1:2");
		e.setSubject("Lost");
		e.setDate(new java.util.Date());
		e.setParentFolderRow(d.inbox);
		assertEquals(-1, mail.insertEmail(e));
	}

	@Test
	public void attachmentFromAStreamIsStoredWhole() throws Exception {
		long msg = d.db.createNewMessage(d.localDrafts);
		long att = d.db.CreateNewAttachment(msg, 100000, "big.bin", "application/octet-stream");
		byte[] data = new byte[100000];
		// A pipe or socket reports nothing available between its chunks.
		d.db.saveAttachmentData(att, new FilterInputStream(new ByteArrayInputStream(data)) {
			public int available() {
				return 0;
			}
		});
		Cursor a = d.db.fetchAttachment(att);
		String path = a.getString(a.getColumnIndex("device_path"));
		a.close();
		assertEquals(100000, new File(path).length());
	}

	/** No signature set (as after a preferences wipe). */
	private void noSignature() {
		// Removing the key leaves no signature to append, so the body asserts below can match the
		// shared text exactly.
		d.app.getSharedPreferences("StargatePrefs", 0).edit().remove("email_signature").commit();
	}

	@Test
	public void sharedAddressesAndTextReachTheComposer() {
		noSignature();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "bob@example.com", "dan@example.com" })
				.putExtra(Intent.EXTRA_CC, new String[] { "carol@example.com" })
				.putExtra(Intent.EXTRA_TEXT, "See you.");
		MessageEditView v = Robolectric.buildActivity(MessageEditView.class, share).setup().get();
		// The two EXTRA_EMAIL addresses are joined with ", " in the To field.
		assertEquals("bob@example.com, dan@example.com", ((TextView) v.findViewById(R.id.to)).getText().toString());
		assertEquals("carol@example.com", ((TextView) v.findViewById(R.id.cc)).getText().toString());
		assertEquals("See you.", ((TextView) v.findViewById(R.id.message_body)).getText().toString());
	}

	@Test
	public void mailtoWithExtrasAndBody() {
		noSignature();
		// The %20 in the query decodes to a space, and the BCC extra is read even though the
		// recipient comes from the mailto URI.
		Intent mailto = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:bob@example.com?body=See%20you."))
				.putExtra(Intent.EXTRA_BCC, new String[] { "erin@example.com" });
		MessageEditView v = Robolectric.buildActivity(MessageEditView.class, mailto).setup().get();
		assertEquals("erin@example.com", ((TextView) v.findViewById(R.id.bcc)).getText().toString());
		assertEquals("See you.", ((TextView) v.findViewById(R.id.message_body)).getText().toString());
	}

	@Test
	public void progressOfALargeDownload() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long msg = d.message(d.inbox, "1:3", "bob@example.com", "Video", "Attached.", 0);
		d.db.CreateNewAttachment(msg, 30000000, "talk.mp4", "video/mp4");
		// The engine accepts the download and reports its progress through the callback.
		final AtomicReference<IFileDownloadCallback> callback = new AtomicReference<IFileDownloadCallback>();
		// A dynamic proxy replaces the app's out-of-band engine: DownloadAttachment keeps its
		// fourth argument as the progress callback and returns 5 as the download id.
		ReflectionHelpers.setField(d.app, "mSyncEnginOutOfBand", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISyncEngineOutOfBand.class }, (proxy, method, args) -> {
					if (method.getName().equals("DownloadAttachment")) {
						callback.set((IFileDownloadCallback) args[3]);
						return 5;
					}
					// Other calls get 0, false or null according to their return type, so no int
					// or boolean result is unboxed from null.
					return method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == boolean.class ? (Object) false : null;
				}));
		AttachmentView v = Robolectric.buildActivity(AttachmentView.class, new Intent().putExtra("_id", msg)).setup().get();
		ListView lv = v.getListView();
		// Measuring and laying out the list at 480x800 makes it build its first row; without this
		// getChildAt(0) is null.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		View row = lv.getChildAt(0);
		// Clicking the row starts the download through the proxy, which is what fills the
		// callback.
		lv.performItemClick(row, 0, lv.getItemIdAtPosition(0));
		// Id 5 matches the proxy's answer; 25000000 of the 30000000 bytes is 83.3 percent, shown
		// as 83.
		callback.get().DataRecieved(5, (int) msg, 0, 0, 25000000);
		// Runs the progress update posted to the main thread before the bar is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(83, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());
	}
}
