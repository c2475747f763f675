/*
 * Drives MessageTextView through Robolectric against messages written into the app's mail database
 * by MessageTestData, which setUp rebuilds before each test so every test starts from the same
 * preferences and folders. Each test inserts a message and opens the screen with its row id
 * through open. It then acts as a user would, through menu items, buttons or dialogs, and checks
 * either the views or the stored row read back through column. Only the meeting test starts a
 * local EAS server, which tearDown stops; the other tests leave server null, so tearDown skips it.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ZoomControls;
import com.quanetro.stubs.eas.EasServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Reading a message (MessageTextView) as a user does, on the app's own mail database. */
@RunWith(RobolectricTestRunner.class)
public class MessageTextViewTest {
	/**
	 * Rebuilt in setUp for each test; its folder row ids are what the delete, move and meeting
	 * assertions compare against.
	 */
	private MessageTestData d;
	/**
	 * Set only by acceptAMeetingRequest, and null in every other test.
	 */
	private EasServer server;

	@Before
	public void setUp() {
		d = new MessageTestData();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * Opens the reader for a row id passed in the _id extra. The loop gives it 20 rounds of 50 ms,
	 * about one second, each followed by draining the main looper, and returns whatever state was
	 * reached without checking that the body arrived.
	 */
	private MessageTextView open(long id) throws InterruptedException {
		MessageTextView v = Robolectric.buildActivity(MessageTextView.class, new Intent().putExtra("_id", id)).setup().get();
		for (int i = 0; i < 20; i++) {	// the body is rendered on a thread, then shown on the UI thread
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return v;
	}

	/** Answers the dialog on screen with its OK button. */
	private static void ok() {
		// Takes the latest alert dialog, so it must run right after the action that shows the
		// confirmation; the idle afterwards lets the click's handler run before the caller
		// asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads one integer column at the cursor's current position without moving it; the finally
	 * closes the cursor even if the column lookup throws.
	 */
	private int column(long id, String name) {
		Cursor c = d.db.fetchMessageById(id);
		try {
			return c.getInt(c.getColumnIndex(name));
		} finally {
			c.close();
		}
	}

	@Test
	public void showsHeaderAndBodyAndMarksItRead() throws Exception {
		long id = d.message(d.inbox, "1:1", "Carol Chen <carol@example.com>", "Lunch moved", "Lunch is at one.", 0);
		MessageTextView v = open(id);
		assertTrue(text(v, R.id.from).contains("Carol Chen"));
		assertEquals("Lunch moved", text(v, R.id.subject));
		assertEquals("Lunch is at one.", text(v, R.id.message_body));
		// The message was inserted with flags 0, so this masked check passes only if opening it
		// set bit 0x40 in the stored row.
		assertEquals(0x40, column(id, "flags") & 0x40);
	}

	@Test
	public void htmlBodyIsShownInTheWebView() throws Exception {
		// Unlike the plain-text case, flags is 0x200 here, and the body is expected to reach the
		// WebView through loadDataWithBaseURL unchanged.
		long id = d.message(d.inbox, "1:1", "carol@example.com", "News", "<p>Big <b>news</b></p>", 0x200);
		MessageTextView v = open(id);
		WebView web = (WebView) v.findViewById(R.id.message_body_html);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("<p>Big <b>news</b></p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void detailsDialog() throws Exception {
		MessageTextView v = open(d.message(d.inbox, "1:1", "carol@example.com", "Lunch moved", "Lunch.", 0));
		// Menu ids are passed as bare numbers, so each must match the activity constant named in
		// its trailing comment.
		shadowOf(v).clickMenuItem(1); // MESSAGE_DETAILS_MENU
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Subject: Lunch moved", ((TextView) details.findViewById(R.id.msg_details_subject_field_id)).getText().toString());
	}

	@Test
	public void zoomInEnlargesTheText() throws Exception {
		MessageTextView v = open(d.message(d.inbox, "1:1", "carol@example.com", "Lunch moved", "Lunch.", 0));
		TextView body = (TextView) v.findViewById(R.id.message_body);
		float before = body.getTextSize();
		ZoomControls zoom = (ZoomControls) v.findViewById(R.id.zoom);
		((android.view.ViewGroup) zoom).getChildAt(1).performClick(); // zoom in
		assertTrue(body.getTextSize() > before);
	}

	@Test
	public void forwardOpensTheComposerWithTheOriginal() throws Exception {
		MessageTextView v = open(d.message(d.inbox, "1:1", "carol@example.com", "Lunch moved", "Lunch is at one.", 0));
		shadowOf(v).clickMenuItem(11); // FORWARD_MENU_ID
		shadowOf(Looper.getMainLooper()).idle();
		// The composer's intent carries the row id of a stored message, so the forward subject is
		// read from the database rather than from the intent.
		Intent i = shadowOf(v).getNextStartedActivity();
		assertEquals(MessageEditView.class.getName(), i.getComponent().getClassName());
		Cursor c = d.db.fetchMessageById(i.getLongExtra("_id", 0));
		assertEquals("FW: Lunch moved", c.getString(c.getColumnIndex("subject")));
		c.close();
	}

	@Test
	public void deleteAfterConfirmation() throws Exception {
		long id = d.message(d.inbox, "1:1", "carol@example.com", "Lunch moved", "Lunch.", 0);
		MessageTextView v = open(id);
		shadowOf(v).clickMenuItem(7); // DELETE_MENU_ID
		ok();
		// The move to trash is checked through new_folder_id, which must hold the trash folder's
		// row id, while the reader itself finishes.
		assertEquals(d.trash, column(id, "new_folder_id"));
		assertTrue(v.isFinishing());
	}

	@Test
	public void moveToAPickedFolder() throws Exception {
		long id = d.message(d.inbox, "1:1", "carol@example.com", "Lunch moved", "Lunch.", 0);
		MessageTextView v = open(id);
		shadowOf(v).clickMenuItem(12); // MOVE_MENU_ID
		Intent pick = shadowOf(v).getNextStartedActivity();
		assertEquals(FolderList.ACTION_MOVE_MESSAGE, pick.getAction());
		// The folder picker never really runs; its result is delivered directly, carrying the
		// Projects folder's row id under SELECTED_FOLDER.
		shadowOf(v).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SELECTED_FOLDER", d.projects));
		assertEquals(d.projects, column(id, "new_folder_id"));
	}

	@Test
	public void flagForFollowUp() throws Exception {
		long id = d.message(d.inbox, "1:1", "carol@example.com", "Lunch moved", "Lunch.", 0);
		MessageTextView v = open(id);
		shadowOf(v).clickMenuItem(4); // FOLLOW_UP_FLAG_MENU_ID
		// Picks the first entry of the follow-up list. The mask 0xc000 keeps two bits of flags,
		// and exactly 0x4000 must remain.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0x4000, column(id, "flags") & 0xc000);
	}

	@Test
	public void acceptAMeetingRequest() throws Exception {
		// a stand-in with alice and bob and no policy, as for the already provisioned account MessageTestData stands for
		File data = RuntimeEnvironment.getTempDirectory().create("eas").toFile();
		// The server reads its accounts, directory and domain from these three files in its data
		// folder, and the second user gives the organizer a mailbox for the reply to land in.
		Files.write(new File(data, "users.txt").toPath(), "alice;alice-pass;alice@example.com;Alice\nbob;bob-pass;bob@example.com;Bob\n".getBytes());
		Files.write(new File(data, "directory.txt").toPath(), new byte[0]);
		Files.write(new File(data, "server.properties").toPath(), "domain=EXAMPLE\n".getBytes());
		server = new EasServer(data).start();
		// setUpAlice points the app at this server's port, but the meeting message below is
		// written straight into the database through d.db, not synced.
		StargateApp app = SyncSessionTest.setUpAlice(server.port());
		long now = System.currentTimeMillis();
		// The two times are now plus one hour and now plus two hours, in milliseconds.
		long id = d.db.createMessage("1:7", "Design review", "bob@example.com", "bob", "alice@example.com", "", now,
				"Design review", "Review the design.", 1, 0, "", null, 1, now + 3600000, now + 7200000, "Room 4", 0, "uid-7", d.inbox);
		MessageTextView v = open(id);
		// The button bar is checked before the accept click, so a hidden bar fails here rather
		// than at the click.
		assertEquals(View.VISIBLE, v.findViewById(R.id.button_bar).getVisibility());
		v.findViewById(R.id.accept_button).performClick();
		ok();
		assertEquals(d.trash, column(id, "new_folder_id"));
		// Scans every stored message for the reply subject in the outbox; this compares folder_id,
		// unlike the new_folder_id checks above.
		Cursor out = d.db.fetchAllMessages();
		boolean reply = false;
		while (out.moveToNext())
			reply |= out.getString(out.getColumnIndex("subject")).equals("Accepted: Design review")
					&& out.getInt(out.getColumnIndex("folder_id")) == d.outbox;
		out.close();
		assertTrue(reply);

		// a sync sends the outbox in a send session of the engine (SyncEngine.SendAllMessages): the reply reaches the organizer
		app.StartSyncEngine();
		shadowOf(Looper.getMainLooper()).idle();
		app.GetSyncOutOfBandService().SendMessage(1, -1, null);
		// Sending runs off the test thread, so waitFor polls the organizer's server inbox; the
		// lookup after it is repeated, so the test still fails if waitFor returned without the
		// reply.
		MessageSyncedTest.waitFor(() -> MailSyncTest.find(server.mail("bob", "inbox"), "Accepted: Design review") != null);
		assertNotNull(MailSyncTest.find(server.mail("bob", "inbox"), "Accepted: Design review"));
	}
}
