/*
 * Robolectric tests of the compose screen over a MessageTestData fixture. Each test creates a
 * draft row in the local drafts folder, opens MessageEditView on it by row id, and types into
 * fields and uses menu items, dialogs and returned activity results as a user would. It then reads
 * the result back from the message table or from the screen. Background saves and sends are waited
 * out with settle, which pumps the main looper.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Composing (MessageEditView) as a user does, on the app's own mail database. */
@RunWith(RobolectricTestRunner.class)
public class MessageEditViewTest {
	/**
	 * Fresh fixture per test; its db, app and folder ids are used throughout.
	 */
	private MessageTestData d;

	@Before
	public void setUp() {
		d = new MessageTestData();
	}

	private ActivityController<MessageEditView> compose(long id) {
		// setup() drives create, start and resume, so the fields are loaded from the draft row
		// before the test types into them.
		return Robolectric.buildActivity(MessageEditView.class, new Intent().putExtra("_id", id)).setup();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String column(long id, String name) {
		Cursor c = d.db.fetchMessageById(id);
		try {
			// Returns null when the row is gone, which the discard test relies on; otherwise it
			// returns the named column as a string.
			return c.getCount() == 0 ? null : c.getString(c.getColumnIndex(name));
		} finally {
			c.close();
		}
	}

	/** Waits for the composer's background save or send to finish. */
	private static void settle() throws InterruptedException {
		// Twenty rounds of a 50 ms sleep plus a looper idle, about one second in all; it waits on
		// time alone, not on any signal.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private long newMessage() {
		return d.db.createNewMessage(d.localDrafts);
	}

	@Test
	public void leavingSavesTheDraft() {
		long id = newMessage();
		ActivityController<MessageEditView> c = compose(id);
		type(c.get(), R.id.to, "bob@example.com");
		type(c.get(), R.id.subject, "Agenda");
		type(c.get(), R.id.message_body, "Monday at ten.");
		// pause() alone must write the typed fields to the row; no save menu item is used.
		c.pause();
		assertEquals("bob@example.com", column(id, "to_addr"));
		assertEquals("Agenda", column(id, "subject"));
		assertEquals("Monday at ten.", column(id, "message_body"));
	}

	@Test
	public void sendGoesToTheOutboxWhenNoSyncCanRun() throws Exception {
		// With push off, the test presses the dialog's negative button, the save-for-later path.
		d.app.getSharedPreferences("StargatePrefs", 0).edit().putBoolean("push_enabled", false).commit();
		long id = newMessage();
		MessageEditView v = compose(id).get();
		type(v, R.id.to, "bob@example.com");
		type(v, R.id.subject, "Agenda");
		shadowOf(v).clickMenuItem(8); // SEND_MENU_ID
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // save for later
		settle();
		// column() returns text, so the outbox id is compared as a string.
		assertEquals(String.valueOf(d.outbox), column(id, "folder_id"));
		assertTrue(v.isFinishing());
	}

	@Test
	public void discardAfterConfirmation() throws Exception {
		long id = newMessage();
		MessageEditView v = compose(id).get();
		type(v, R.id.subject, "Never mind");
		shadowOf(v).clickMenuItem(5); // DISCARD_MENU_ID
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Once discarded, the row no longer exists and column() returns null.
		assertNull(column(id, "subject"));
	}

	@Test
	public void highImportance() {
		long id = newMessage();
		ActivityController<MessageEditView> c = compose(id);
		shadowOf(c.get()).clickMenuItem(6); // IMPORTANCE_MENU_ID
		// Item 2 of the importance list; the icon must show at once, and after the pause save the
		// importance column must read 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.priority_icon_view).getVisibility());
		type(c.get(), R.id.subject, "Urgent");
		c.pause();
		assertEquals("2", column(id, "importance"));
	}

	@Test
	public void showCcAndBcc() {
		MessageEditView v = compose(newMessage()).get();
		// The Cc row starts hidden, and one menu item must show both the Cc and Bcc rows.
		assertEquals(View.GONE, v.findViewById(R.id.cc_row).getVisibility());
		shadowOf(v).clickMenuItem(1); // SHOW_CC_MENU_ID
		assertEquals(View.VISIBLE, v.findViewById(R.id.cc_row).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.bcc_row).getVisibility());
	}

	@Test
	public void attachmentsOpenTheAttachmentList() {
		long id = newMessage();
		MessageEditView v = compose(id).get();
		shadowOf(v).clickMenuItem(7); // ATTACHMENTS_MENU_ID
		Intent i = shadowOf(v).getNextStartedActivity();
		assertEquals(AttachmentAdd.class.getName(), i.getComponent().getClassName());
		// The attachment screen receives the draft's row id under _id, the same key the composer
		// is opened with.
		assertEquals(id, i.getLongExtra("_id", 0));
	}

	@Test
	public void pickAnAddressFromTheAddressList() {
		MessageEditView v = compose(newMessage()).get();
		v.findViewById(R.id.gal_button_for_to).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // company address list
		Intent search = shadowOf(v).getNextStartedActivity();
		assertEquals(GalSearchList.class.getName(), search.getComponent().getClassName());
		GalSearchList.GALContactInfo bob = new GalSearchList.GALContactInfo();
		bob.mName = "Bob Baker";
		bob.mEmail = "bob@example.com";
		ArrayList<GalSearchList.GALContactInfo> picked = new ArrayList<GalSearchList.GALContactInfo>();
		picked.add(bob);
		// The search screen returns a list of GALContactInfo under gal_result, and the picked
		// contact's address must land in the To field.
		shadowOf(v).receiveResult(search, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("gal_result", picked));
		assertEquals("bob@example.com", text(v, R.id.to));
	}

	@Test
	public void replyQuotesTheOriginal() throws Exception {
		long original = d.message(d.inbox, "1:1", "Carol Chen <carol@example.com>", "Lunch moved", "Lunch is at one.", 0);
		// createReplyToMessage builds a new draft whose subject, recipient and quoted body come
		// from the original message.
		MessageEditView v = compose(d.db.createReplyToMessage(original, false)).get();
		assertEquals("RE: Lunch moved", text(v, R.id.subject));
		assertTrue(text(v, R.id.to).contains("carol@example.com"));
		assertTrue(text(v, R.id.message_body).contains("Lunch is at one."));
	}

	@Test
	public void startFromAMailtoLink() {
		// The mailto URI fills To from its path, and Cc and Subject from its query.
		MessageEditView v = Robolectric.buildActivity(MessageEditView.class, new Intent(Intent.ACTION_SENDTO,
				Uri.parse("mailto:bob@example.com?subject=Hello&cc=carol@example.com"))).setup().get();
		assertEquals("bob@example.com", text(v, R.id.to));
		assertEquals("carol@example.com", text(v, R.id.cc));
		assertEquals("Hello", text(v, R.id.subject));
	}
}
