/*
 * Robolectric tests of the mail screens on data that a real sync wrote. setUp starts an EasServer,
 * points the account at its loopback address, and stores the credentials and first-use preferences
 * in StargatePrefs. It then runs one full sync that must end with code 0. Tests drive the list,
 * composer, reader and attachment screens, wait with waitFor while the main looper runs, and check
 * the server's mailboxes or the files on disk.
 */
package com.quanetro.stargate;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.quanetro.stubs.eas.EasServer;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mail screens on data the app's own sync wrote from the stand-in server (stubs/eas), and
 * what they change reaching that server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSyncedTest {
	private EasServer server;
	private StargateApp app;
	private MessageDbAdapter db;

	@Before
	public void setUp() throws Exception {
		server = new EasServer().start();
		SyncSessionTest.setUpAccount("127.0.0.1:" + server.port());
		app = (StargateApp) RuntimeEnvironment.getApplication();
		// These preferences must be in place before runSync, so they are written synchronously
		// with commit().
		app.getSharedPreferences("StargatePrefs", 0).edit()
				.putString("user_name_preference", "alice").putString("password_preference", "alice-pass")
				.putString("domain_preference", "EXAMPLE").putInt("ShowWhatsNewDialog", 0)
				.putBoolean("common_updated_regi_complete", true).commit();
		assertEquals(0, SyncSessionTest.runSync(app));
		// The database handle is taken after the first sync, which has already filled it with the
		// server's mail.
		db = app.getMessageDb();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns -1 when no message has the subject; otherwise the first matching row wins.
	 */
	private long id(String subject) {
		Cursor c = db.fetchAllMessages();
		try {
			while (c.moveToNext())
				if (subject.equals(c.getString(c.getColumnIndex("subject"))))
					return c.getLong(c.getColumnIndex("_id"));
			return -1;
		} finally {
			c.close();
		}
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// The loop stops quietly at the 30 s deadline and the final assertTrue reports any
		// failure; the condition is checked once more after the last idle.
		for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** Lays the list out on a 480x800 screen, so that its rows exist as a user sees them. */
	private static void laidOut(ListView lv) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
	}

	@Test
	public void manualSyncFromTheListBringsNewMail() throws Exception {
		StargateMessageList list = Robolectric.buildActivity(StargateMessageList.class).setup().get();
		// The row count before the sync; the manual sync must add exactly one row for the
		// delivered message.
		final int before = list.getListView().getAdapter().getCount();
		server.deliver("From: Carol Chen <carol@example.com>\r\nTo: alice@example.com\r\nSubject: Lunch moved\r\n\r\nLunch is at one.\r\n");
		shadowOf(list).clickMenuItem(1); // SYNC_NOW_MENU_ID
		waitFor(() -> list.getListView().getAdapter().getCount() == before + 1);
	}

	@Test
	public void sendNowReachesTheRecipient() throws Exception {
		StargateMessageList list = Robolectric.buildActivity(StargateMessageList.class).setup().get();
		list.findViewById(R.id.new_msg_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MessageEditView v = Robolectric.buildActivity(MessageEditView.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((TextView) v.findViewById(R.id.to)).setText("Bob Baker <bob@example.com>");
		((TextView) v.findViewById(R.id.subject)).setText("Agenda");
		((TextView) v.findViewById(R.id.message_body)).setText("Monday at ten.");
		shadowOf(v).clickMenuItem(8); // SEND_MENU_ID
		// The positive button sends at once, unlike the save-for-later button used in
		// MessageEditViewTest.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // now
		waitFor(() -> MailSyncTest.find(server.mail("bob", "inbox"), "Agenda") != null);
		String body = MailSyncTest.find(server.mail("bob", "inbox"), "Agenda").get("Body");
		assertTrue(body, body.contains("Monday at ten."));
	}

	@Test
	public void readingATruncatedMessageDownloadsTheRest() throws Exception {
		final long minutes = id("Planning meeting minutes");
		final MessageTextView v = Robolectric.buildActivity(MessageTextView.class, new Intent().putExtra("_id", minutes)).setup().get();
		waitFor(() -> ((TextView) v.findViewById(R.id.message_body)).getText().toString().endsWith("Carol\n"));
	}

	@Test
	public void listShowsTheSenderAndTheReaderOffersTheRestOfATruncatedMessage() throws Exception {
		// With automatic download off, the body stays truncated, so the reader must offer the
		// download button instead of fetching the rest itself.
		app.getSharedPreferences("StargatePrefs", 0).edit().putBoolean("auto_download_remainder", false).commit();
		StargateMessageList list = Robolectric.buildActivity(StargateMessageList.class).setup().get();
		ListView lv = list.getListView();
		laidOut(lv);
		int i = 0;
		// Throws if no laid-out row has the subject, because getChildAt returns null past the last
		// row.
		while (!((TextView) lv.getChildAt(i).findViewById(R.id.subject)).getText().toString().equals("Planning meeting minutes"))
			i++;
		// A width above zero shows the sender field was laid out in the row.
		assertTrue(lv.getChildAt(i).findViewById(R.id.from).getWidth() > 0);
		lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
		shadowOf(Looper.getMainLooper()).idle();
		// The reader is built from the intent the list click started, so it opens on the same
		// message id.
		final MessageTextView v = Robolectric.buildActivity(MessageTextView.class, shadowOf(list).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View more = v.findViewById(R.id.download_remainder);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitFor(() -> ((TextView) v.findViewById(R.id.message_body)).getText().toString().endsWith("Carol\n"));
	}

	@Test
	public void downloadAndOpenAnAttachment() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AttachmentView v = Robolectric.buildActivity(AttachmentView.class, new Intent().putExtra("_id", id("Quarterly report"))).setup().get();
		ListView lv = v.getListView();
		laidOut(lv);
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		// The attachment is opened only when its download ends, so a started activity marks
		// completion.
		waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);	// opened when the download ends
		Cursor a = db.fetchAttachment(lv.getItemIdAtPosition(0));
		assertTrue(new File(a.getString(a.getColumnIndex("device_path"))).length() > 0);
		a.close();
	}

	@Test
	public void clickingADownloadingAttachmentCancelsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Setting the server's attachmentPause to 2000 slows the attachment transfer enough for
		// the test to click again before it ends.
		server.attachmentPause = 2000;
		final long msg = id("Quarterly report");
		AttachmentView v = Robolectric.buildActivity(AttachmentView.class, new Intent().putExtra("_id", msg)).setup().get();
		ListView lv = v.getListView();
		laidOut(lv);
		View row = lv.getChildAt(0);
		final long att = lv.getItemIdAtPosition(0);
		lv.performItemClick(row, 0, att);
		// One-element array so the lambda can hand back the partial file it found.
		final File[] partial = new File[1];
		waitFor(() -> {	// a third of the data is in
			Cursor a = db.fetchAttachment(att);
			String path = a.getString(a.getColumnIndex("device_path"));
			a.close();
			return path != null && (partial[0] = new File(path)).length() > 0;
		});
		lv.performItemClick(row, 0, att);	// clicked again: cancel
		// The second click must stop the download at once: the engine no longer reports it as
		// active, and the row's progress view is hidden.
		assertFalse(app.GetSyncOutOfBandService().IsDownloadAttachmentActive(1, (int) msg, (int) att));
		assertEquals(View.GONE, row.findViewById(R.id.progress).getVisibility());
		// Removal of the partial file may lag behind the cancel, so the test waits for it.
		waitFor(() -> !partial[0].exists());	// the partial file is not kept
		// No viewer is started for a cancelled download.
		assertNull(shadowOf(v).peekNextStartedActivity());
	}
	@Test
	public void deleteAndMarkReadFromTheListReachTheServer() throws Exception {
		StargateMessageList list = Robolectric.buildActivity(StargateMessageList.class).setup().get();
		ListView lv = list.getListView();
		laidOut(lv);
		// Rows are found by subject among the laid-out children; a subject not found leaves its
		// view null.
		View minutes = null, welcome = null;
		for (int i = 0; i < lv.getChildCount(); i++) {
			String subject = ((TextView) lv.getChildAt(i).findViewById(R.id.subject)).getText().toString();
			if (subject.equals("Planning meeting minutes"))
				minutes = lv.getChildAt(i);
			if (subject.equals("Welcome to the team"))
				welcome = lv.getChildAt(i);
		}
		welcome.findViewById(R.id.check_message).performClick();
		shadowOf(list).clickMenuItem(3); // MARK_READ_MENU_ID
		minutes.findViewById(R.id.check_message).performClick();
		list.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the next full sync carries the read flag and the delete to the server.
		assertEquals(0, SyncSessionTest.runSync(app));
		assertEquals("1", MailSyncTest.find(server.mail("alice", "inbox"), "Welcome to the team").get("Read"));
		assertNull(MailSyncTest.find(server.mail("alice", "inbox"), "Planning meeting minutes"));
		assertNotNull(MailSyncTest.find(server.mail("alice", "deleted"), "Planning meeting minutes"));
	}
}
