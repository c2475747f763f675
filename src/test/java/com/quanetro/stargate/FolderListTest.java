/*
 * Exercises FolderList over a MessageTestData database with "build_folder_structure" turned on and
 * one unread inbox message. It covers unread counts per folder, returning a picked folder,
 * refusing the current folder as a move target, and turning a folder's sync off. The list builds
 * its tree off the main thread, so open sleeps and idles the looper before laying the list out.
 * The last test calls Folders helpers directly.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The folder list (FolderList): the tree with counts, open or pick a folder, sync on and off. */
@RunWith(RobolectricTestRunner.class)
public class FolderListTest {
	private MessageTestData d;

	@Before
	public void setUp() {
		d = new MessageTestData();
		// Written before any FolderList is built, alongside the unread inbox message that the
		// counts below depend on.
		d.app.getSharedPreferences("StargatePrefs", 0).edit().putBoolean("build_folder_structure", true).commit();
		d.message(d.inbox, "1:1", "carol@example.com", "Lunch moved", "Lunch.", 0);
	}

	/** Opens the list and waits for its background folder-tree build. */
	private FolderList open(Intent intent) throws InterruptedException {
		FolderList f = Robolectric.buildActivity(FolderList.class, intent).setup().get();
		// Forty rounds of a 50 ms sleep and a looper idle give the background build about two
		// seconds to post its result.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView lv = f.getListView();
		// A 2000-pixel height lets every folder row get a child view.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		return f;
	}

	/**
	 * Returns the first laid-out row whose name matches; if none does, the test fails.
	 */
	private View row(FolderList f, String name) {
		ListView lv = f.getListView();
		for (int i = 0; i < lv.getChildCount(); i++)
			if (name.equals(((TextView) lv.getChildAt(i).findViewById(R.id.folder_name)).getText().toString()))
				return lv.getChildAt(i);
		fail("no folder " + name);
		return null;
	}

	private void click(FolderList f, View row) {
		ListView lv = f.getListView();
		// The row's child index serves as its position, which holds because the list is not
		// scrolled; the id comes from the adapter at that position.
		lv.performItemClick(row, lv.indexOfChild(row), lv.getItemIdAtPosition(lv.indexOfChild(row)));
	}

	@Test
	public void showsTheFolderTreeWithUnreadCounts() throws Exception {
		FolderList f = open(new Intent());
		// The single unread message from setUp shows as "(1)".
		assertEquals("(1)", ((TextView) row(f, "Inbox").findViewById(R.id.folder_message_count)).getText().toString());
		assertNotNull(row(f, "Projects"));
	}

	@Test
	public void anAttachmentLeavesTheUnreadCount() throws Exception {
		long agenda = d.message(d.inbox, "1:2", "bob@example.com", "Agenda", "Attached.", 0);
		// A second unread message, this one with an attachment, makes the count "(2)"; the
		// attachment adds nothing of its own.
		d.db.CreateNewAttachment(agenda, 7, "agenda.txt", "text/plain");
		FolderList f = open(new Intent());
		assertEquals("(2)", ((TextView) row(f, "Inbox").findViewById(R.id.folder_message_count)).getText().toString());
	}

	@Test
	public void openingAFolderReturnsIt() throws Exception {
		FolderList f = open(new Intent());
		click(f, row(f, "Projects"));
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		// The picked folder's id comes back under SELECTED_FOLDER; 0 is the default if the extra
		// is absent.
		assertEquals(d.projects, shadowOf(f).getResultIntent().getIntExtra(FolderList.SELECTED_FOLDER, 0));
	}

	@Test
	public void theCurrentFolderIsNoMoveTarget() throws Exception {
		// In move mode the message's folder is passed as CURR_PAR; clicking that folder must not
		// finish the list, while clicking another returns it.
		FolderList f = open(new Intent(FolderList.ACTION_MOVE_MESSAGE).putExtra(FolderList.ACTION_MOVE_MESSAGE_CURR_PAR, d.inbox));
		click(f, row(f, "Inbox"));
		assertFalse(f.isFinishing());
		click(f, row(f, "Projects"));
		assertEquals(d.projects, shadowOf(f).getResultIntent().getIntExtra(FolderList.SELECTED_FOLDER, 0));
	}

	@Test
	public void turnAFoldersSyncOff() throws Exception {
		FolderList f = open(new Intent());
		row(f, "Projects").findViewById(R.id.folder_sync_status).performClick();
		// The same two-second wait as in open, for the sync change made in the background.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, Folders.getFolderIsSyncing(d.cr, d.projects));
	}

	@Test
	public void aFolderWithoutAKnownParent() {
		// a parent id that matches no row ends the walk up the tree
		Folders.expandParentFolders(d.cr, "77");
		// a folder stored without a parent takes one from a later folder update
		Folders.addFolder(d.cr, "Archive", "8", "1", 12, null, 1);
		// The update returns true and fills in the parent exchange id "1".
		assertTrue(Folders.updateFolder(d.cr, "8", "Archive", 12, "1"));
		assertEquals("1", Folders.getParentExchangeId(d.cr, "8"));
	}
}
