/*
 * Drives AttachmentAdd against a MessageTestData database that holds one new draft message. It
 * checks three paths: a file picked through BrowseAttachmentActivity's "Other files" entry is
 * stored as an attachment, a share intent without a message id stores nothing, and the remove
 * action in a row's dialog deletes the attachment. Each activity is built with Robolectric.
 * Results pass between activities by hand: the next started intent is read from one shadow and its
 * result is fed to the caller's shadow with receiveResult.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Attachments of an outgoing message: add one (AttachmentAdd, BrowseAttachmentActivity), remove one. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentAddTest {
	/**
	 * Rebuilt before each test; msg is the row id of the empty draft created in localDrafts and is
	 * passed as the "_id" extra.
	 */
	private MessageTestData d;
	private long msg;

	@Before
	public void setUp() {
		d = new MessageTestData();
		msg = d.db.createNewMessage(d.localDrafts);
	}

	/**
	 * Forces a measure and layout pass at 480 by 800 pixels so the ListView creates its row views;
	 * without it getChildCount is zero and no row can be clicked.
	 */
	private static ListView laidOut(ListView lv) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	/**
	 * Counts msg's attachment rows with the same query the list uses, and closes the cursor even
	 * if getCount throws.
	 */
	private int attachments() {
		Cursor c = d.db.fetchAttachmentListView(msg, false);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void addAFileFromTheOtherFilesSource() throws Exception {
		File file = File.createTempFile("report", ".txt");
		Files.write(file.toPath(), "Figures".getBytes("UTF-8"));
		AttachmentAdd add = Robolectric.buildActivity(AttachmentAdd.class, new Intent().putExtra("_id", msg)).setup().get();
		laidOut(add.getListView());
		Intent pick = shadowOf(add).getNextStartedActivity();	// an empty list asks for a file at once
		BrowseAttachmentActivity sources = Robolectric.buildActivity(BrowseAttachmentActivity.class, pick).setup().get();
		ListView lv = laidOut(sources.getListView());
		// Scans the visible rows for the one labelled "Other files" and clicks it, passing its
		// index as both position and id.
		for (int i = 0; i < lv.getChildCount(); i++)
			if ("Other files".equals(((TextView) lv.getChildAt(i).findViewById(R.id.browse_attachment_text_view)).getText().toString()))
				lv.performItemClick(lv.getChildAt(i), i, i);
		Intent chooser = shadowOf(sources).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Answers the chooser as a picker would, with the temp file's file URI; the browse
		// activity must then be finishing, holding that result.
		shadowOf(sources).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertTrue(sources.isFinishing());
		// Relays the browse activity's result code and intent to AttachmentAdd as the answer to
		// its own request, and that answer stores the file.
		shadowOf(add).receiveResult(pick, shadowOf(sources).getResultCode(), shadowOf(sources).getResultIntent());
		Cursor c = d.db.fetchAttachmentListView(msg, false);
		assertTrue(c.moveToFirst());
		// The stored display name equals the generated temp file name, which starts with "report"
		// and ends in ".txt".
		assertEquals(file.getName(), c.getString(c.getColumnIndex("display_name")));
		c.close();
	}

	@Test
	public void aFileSharedWithoutAMessageIsNotStored() throws Exception {
		File file = File.createTempFile("report", ".txt");
		Files.write(file.toPath(), "Figures".getBytes("UTF-8"));
		AttachmentAdd add = Robolectric.buildActivity(AttachmentAdd.class,
			new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).create().get();
		// With ACTION_SEND and no "_id" extra the activity finishes during create, and a query for
		// message id 0 must then find no attachment.
		assertTrue(add.isFinishing());
		Cursor c = d.db.fetchAttachmentListView(0, false);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void removeAnAttachment() throws Exception {
		// Seeds a seven-byte attachment; "Figures" is seven UTF-8 bytes, matching the size passed.
		long att = d.db.CreateNewAttachment(msg, 7, "report.txt", "text/plain");
		d.db.saveAttachmentData(att, new ByteArrayInputStream("Figures".getBytes("UTF-8")));
		AttachmentAdd add = Robolectric.buildActivity(AttachmentAdd.class, new Intent().putExtra("_id", msg)).setup().get();
		ListView lv = laidOut(add.getListView());
		// Clicks the first row, using the attachment id as the item id, which opens the item
		// dialog read below.
		lv.performItemClick(lv.getChildAt(0), 0, att);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// Remove
		// Confirms in the follow-up alert; idling the main looper runs any posted work before the
		// count is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, attachments());
	}
}
