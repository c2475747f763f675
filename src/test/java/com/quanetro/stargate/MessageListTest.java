/*
 * Robolectric tests of the message list over a MessageTestData fixture that holds one inbox
 * message. Each test opens the list, lays out the ListView to reach its rows, and clicks row
 * controls, menu items, buttons, dialogs or swipe gestures. It then checks the started Intent or
 * the message's columns. Deletes and moves are checked through new_folder_id, while drafts and
 * outbox placement are checked through folder_id.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The message list (StargateMessageList) driven as a user drives it, on the app's own mail database. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
	private MessageTestData d;
	private long lunch;
	private StargateMessageList list;

	@Before
	public void setUp() {
		d = new MessageTestData();
		// The single message the tests act on; its row id is kept to check columns and intent
		// extras.
		lunch = d.message(d.inbox, "1:1", "Carol Chen <carol@example.com>", "Lunch moved", "Lunch is at one.", 0);
		list = Robolectric.buildActivity(StargateMessageList.class).setup().get();
	}

	private View row(int i) {
		ListView lv = list.getListView();
		// The ListView has no child views until it is measured and laid out, so this forces a
		// 480x800 layout before getChildAt is used.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv.getChildAt(i);
	}

	private void selectFirst() {
		row(0).findViewById(R.id.check_message).performClick();
	}

	private int column(long id, String name) {
		Cursor c = d.db.fetchMessageById(id);
		try {
			return c.getInt(c.getColumnIndex(name));
		} finally {
			c.close();
		}
	}

	private Intent next() {
		// Idling first lets clicks that post their work to the main looper start their activity
		// before the intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void showsTheInboxWithItsMessages() {
		// The title shows the folder name with a count in brackets; with the one fixture message
		// it reads Inbox (1).
		assertEquals("Inbox (1)", ((TextView) list.findViewById(R.id.title_folder_name)).getText().toString());
		assertEquals("Lunch moved", ((TextView) row(0).findViewById(R.id.subject)).getText().toString());
	}

	@Test
	public void opensAUnifiedView() {
		// A folder of the all-syncable-email type gathers messages from the other folders, so one
		// inbox message plus one in projects gives 2 rows.
		int all = (int) Folders.addFolder(d.cr, "All", "all", "0", Folders.FOLDER_TYPE_ALL_SYNCABLE_EMAIL_FOLDERS, "0", 1);
		d.message(d.projects, "9:1", "bob@example.com", "Plan", "Plan.", 0);
		list = Robolectric.buildActivity(StargateMessageList.class, new Intent().putExtra("folder_id", all)).setup().get();
		assertEquals(2, list.getListView().getAdapter().getCount());
	}

	@Test
	public void tappingAMessageOpensIt() {
		list.getListView().performItemClick(row(0), 0, lunch);
		Intent i = next();
		assertEquals(MessageTextView.class.getName(), i.getComponent().getClassName());
		assertEquals(lunch, i.getLongExtra("_id", 0));
	}

	@Test
	public void markSelectedAsReadAndUnread() {
		selectFirst();
		shadowOf(list).clickMenuItem(3); // MARK_READ_MENU_ID
		// Only bit 0x40 is compared, so other bits in the flags column do not affect the result.
		assertEquals(0x40, column(lunch, "flags") & 0x40);
		selectFirst();
		shadowOf(list).clickMenuItem(2); // MARK_UNREAD_MENU_ID
		assertEquals(0, column(lunch, "flags") & 0x40);
	}

	@Test
	public void flagForFollowUp() {
		selectFirst();
		shadowOf(list).clickMenuItem(11); // FOLLOW_UP_FLAG_MENU_ID
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		// Mask 0xc000 isolates two flag bits; picking the first item must leave exactly 0x4000 in
		// them.
		assertEquals(0x4000, column(lunch, "flags") & 0xc000);
	}

	@Test
	public void deleteAfterConfirmationMovesToDeletedItems() {
		selectFirst();
		list.findViewById(R.id.delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this message?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting sets new_folder_id to the trash folder, and the message leaves the list at
		// once.
		assertEquals(d.trash, column(lunch, "new_folder_id"));
		assertEquals(0, list.getListView().getAdapter().getCount());
	}

	@Test
	public void moveToAFolderPickedInTheFolderList() {
		selectFirst();
		list.findViewById(R.id.move_message).performClick();
		Intent pick = next();
		assertEquals(FolderList.ACTION_MOVE_MESSAGE, pick.getAction());
		// The folder picker returns the chosen folder's id under SELECTED_FOLDER, and the selected
		// message's new_folder_id must be set to it.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SELECTED_FOLDER", d.projects));
		assertEquals(d.projects, column(lunch, "new_folder_id"));
	}

	@Test
	public void replyAllCreatesADraftAndOpensIt() {
		selectFirst();
		shadowOf(list).clickMenuItem(15); // REPLY_ALL_MENU_ID
		Intent i = next();
		assertEquals(MessageEditView.class.getName(), i.getComponent().getClassName());
		Cursor c = d.db.fetchMessageById(i.getLongExtra("_id", 0));
		assertEquals("RE: Lunch moved", c.getString(c.getColumnIndex("subject")));
		// The reply-all draft is created in the local drafts folder before the composer opens.
		assertEquals(d.localDrafts, c.getInt(c.getColumnIndex("folder_id")));
		c.close();
	}

	@Test
	public void newMessageStartsTheComposer() {
		list.findViewById(R.id.new_msg_button).performClick();
		Intent i = next();
		assertEquals(MessageEditView.class.getName(), i.getComponent().getClassName());
		assertEquals(d.localDrafts, column(i.getLongExtra("_id", 0), "folder_id"));
	}

	@Test
	public void changeFolderFromTheTitle() {
		list.findViewById(R.id.title_folder_name).performClick();
		Intent pick = next();
		assertEquals(FolderList.class.getName(), pick.getComponent().getClassName());
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SELECTED_FOLDER", d.projects));
		assertEquals("Projects (0)", ((TextView) list.findViewById(R.id.title_folder_name)).getText().toString());
	}

	@Test
	public void homeScreenShortcut() {
		Activity a = Robolectric.buildActivity(StargateMessageList.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// A shortcut request finishes at once with a result whose EXTRA_SHORTCUT_INTENT opens the
		// list again.
		Intent shortcut = shadowOf(a).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(StargateMessageList.class.getName(), shortcut.getComponent().getClassName());
	}
	@Test
	public void swipeShowsDeleteOnTheRow() {
		View row = row(0);
		long t = android.os.SystemClock.uptimeMillis();
		// A drag from x 200 to x 320 (120 px right, 2 px down) over 200 ms, which the row must
		// treat as a swipe that reveals its delete control.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 320, 22, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 320, 22, 0));
		assertEquals(View.VISIBLE, row.findViewById(R.id.delete_item).getVisibility());
		row.findViewById(R.id.delete_item).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(d.trash, column(lunch, "new_folder_id"));
	}

	@Test
	public void anOutboxMessageGoesBackToDraftsToBeEdited() {
		// The message is placed in the outbox first, so opening it asks whether to take it back
		// for editing.
		d.db.MoveToFolder(lunch, d.outbox);
		list = Robolectric.buildActivity(StargateMessageList.class, new Intent().putExtra("folder_id", d.outbox)).setup().get();
		list.getListView().performItemClick(row(0), 0, lunch);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent edit = next();
		assertEquals(MessageEditView.class.getName(), edit.getComponent().getClassName());
		// Confirming moves folder_id back to local drafts and opens the composer on the message.
		assertEquals(d.localDrafts, column(lunch, "folder_id"));
	}
}
