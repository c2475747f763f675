/*
 * Tests AttachmentView on an inbox message with one downloaded text attachment. It covers the row
 * label, opening the attachment with a view intent on the provider URI, and closing when the
 * intent names no message. It also covers saving a copy, either straight into the last browsed
 * folder or after choosing a subfolder in FileBrowserActivity. setUp stores a temp directory as
 * "email_last_browsed_dir", so the save dialog starts there, and makes Environment report mounted
 * external storage. The save tests reach the dialog by calling onContextItemSelected directly with
 * a menu item that points at the first row.
 */
package com.quanetro.stargate;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A message's attachments (AttachmentView): list, open, save as (SaveAsDialog, FileBrowserActivity). */
@RunWith(RobolectricTestRunner.class)
public class AttachmentViewTest {
	private MessageTestData d;
	/**
	 * Row ids of the message and its attachment, set in setUp; att is also the item id passed when
	 * a row is clicked.
	 */
	private long msg, att;
	private File folder;
	private AttachmentView view;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		d = new MessageTestData();
		msg = d.message(d.inbox, "1:1", "bob@example.com", "Agenda", "Attached.", 0);
		byte[] agenda = "1. Office move\n".getBytes("UTF-8");
		// The size passed is the byte length of the UTF-8 text, here 15 bytes.
		att = d.db.CreateNewAttachment(msg, agenda.length, "agenda.txt", "text/plain");
		d.db.saveAttachmentData(att, new ByteArrayInputStream(agenda));	// downloaded
		folder = Files.createTempDirectory("documents").toFile();
		d.app.getSharedPreferences("StargatePrefs", 0).edit().putString("email_last_browsed_dir", folder.getPath()).commit();
		view = Robolectric.buildActivity(AttachmentView.class, new Intent().putExtra("_id", msg)).setup().get();
	}

	/**
	 * Lays the list out at 480 by 800 so that its first child, the only attachment row, exists.
	 */
	private View row() {
		ListView lv = view.getListView();
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv.getChildAt(0);
	}

	/** Long-press on the attachment, then Save in its context menu. */
	private Dialog saveAs() {
		final View row = row();
		// Item id 1 selects Save; getMenuInfo is overridden to supply what a real long-press
		// attaches: the row, position 0 and id att.
		view.onContextItemSelected(new RoboMenuItem(1) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, att);
			}
		});
		// Whatever dialog was shown last is taken as the save-as dialog the menu action opened.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsAndOpensADownloadedAttachment() {
		View row = row();
		assertEquals("agenda.txt", ((TextView) row.findViewById(R.id.display_name)).getText().toString());
		view.getListView().performItemClick(row, 0, att);
		Intent open = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		// The view intent carries the stored MIME type and points at the attachment's row under
		// the provider URI, as CONTENT_URI + "/attachments/" + att.
		assertEquals(MessageDbAdapter.CONTENT_URI + "/attachments/" + att, open.getData().toString());
	}

	@Test
	public void withoutAMessageItCloses() {
		// An intent with no extras, and one carrying only a "folder" extra, both make the activity
		// finish during create.
		assertTrue(Robolectric.buildActivity(AttachmentView.class, new Intent()).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(AttachmentView.class, new Intent().putExtra("folder", 1)).create().get().isFinishing());
	}

	@Test
	public void saveAsCopiesIntoTheFolder() throws Exception {
		Dialog dialog = saveAs();
		// The name field starts with the stored display name; the test renames the file before
		// saving.
		assertEquals("agenda.txt", ((EditText) dialog.findViewById(R.id.save_as_name_edit_id)).getText().toString());
		((EditText) dialog.findViewById(R.id.save_as_name_edit_id)).setText("minutes.txt");
		dialog.findViewById(R.id.save_as_save_button_id).performClick();
		// The copy lands in the folder taken from the preference, under the new name, with the
		// attachment's bytes unchanged.
		assertEquals("1. Office move\n", new String(Files.readAllBytes(new File(folder, "minutes.txt").toPath()), "UTF-8"));
	}

	@Test
	public void saveAsBrowsesForAFolder() throws Exception {
		File other = new File(folder, "other");
		// Gives the browser a subfolder to list.
		other.mkdir();
		saveAs().findViewById(R.id.save_as_browse_link_id).performClick();
		Intent browse = shadowOf(view).getNextStartedActivity();
		assertEquals(FileBrowserActivity.ACTION_BROWSE, browse.getAction());
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
		ListView files = browser.getListView();
		files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		files.layout(0, 0, 480, 800);
		// Clicks the "other" row and then selects the current folder; the expected path shows that
		// the click moved the browser into "other".
		for (int i = 0; i < files.getChildCount(); i++)
			if ("other".equals(((TextView) files.getChildAt(i).findViewById(R.id.browser_list_item_file_name_id)).getText().toString()))
				files.performItemClick(files.getChildAt(i), i, i);
		browser.findViewById(R.id.browser_folder_select_id).performClick();
		// Passing the browser's result to AttachmentView shows the save dialog again, with the
		// chosen folder plus a trailing slash as its path.
		shadowOf(view).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals(other.getPath() + "/", ((TextView) again.findViewById(R.id.save_as_browse_path_id)).getText().toString());
	}
}
