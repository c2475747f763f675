/*
 * EditTask is opened on a task row and edited through its dialogs: subject and notes through a
 * text dialog, priority and start date through item menus and a date picker, privacy through a
 * single click, with everything written when back is pressed. Before the tasks folder exists, or
 * with protocol 2.0 stored, it shows a refusal dialog and finishes.
 */
package com.quanetro.tasks;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quanetro.stargate.Folders;
import com.quanetro.stargate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditTaskTest {
	private Context app;
	private ContentResolver cr;

	/** The tasks folder (type 7) as a first tasks sync over protocol 12.0 leaves it. */
	static void tasksSynced(ContentResolver cr) {
		// Until a folder row of type 7 exists, EditTask refuses with
		// ACTION_REQUIRES_SUCCESSFUL_SYNC, as the second test shows.
		ContentValues folder = new ContentValues();
		folder.put("exchange_id", "7");
		folder.put("name", "Tasks");
		folder.put("type", 7);
		folder.put("sync_key", "3");
		cr.insert(Folders.CONTENT_URI, folder);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		TaskListActivityTest.finishedFirstUse(app);
		// 12.0 passes the editor's version check; the second test stores 2.0 to get the refusal.
		app.getSharedPreferences("StargatePrefs", 0).edit().putString("eas_protocol_version", "12.0").commit();
	}

	/**
	 * The subject and notes dialogs both use the field edit_task_subject_edit_field, so one helper
	 * serves both.
	 */
	static void enter(AlertDialog dialog, String text) {
		((TextView) dialog.findViewById(R.id.edit_task_subject_edit_field)).setText(text);
		ok(dialog);
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work the button posts to the main thread run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editsAndSavesOnLeaving() {
		tasksSynced(cr);
		long id = TaskListActivityTest.addTask(cr, "call", 0, 1, 0, "srv-1");
		EditTask e = Robolectric.buildActivity(EditTask.class,
			new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(Tasks.CONTENT_ITEM_URI, id))).setup().get();
		e.findViewById(R.id.edit_task_subject_value).performClick();
		enter(ShadowAlertDialog.getLatestAlertDialog(), "call back");
		e.findViewById(R.id.edit_task_notes).performClick();
		enter(ShadowAlertDialog.getLatestAlertDialog(), "about the invoice");
		e.findViewById(R.id.edit_task_priority).performClick();
		// Item 2 of the priority menu is stored as priority 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// A single click with no dialog, after which private reads 2.
		e.findViewById(R.id.edit_task_privacy).performClick();
		e.findViewById(R.id.edit_task_startdate).performClick();
		// The first item of the start-date menu opens the date picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January, so the date is 2030-01-15.
		picker.updateDate(2030, 0, 15);
		ok(picker);
		// Leaving with back both saves the row and finishes the activity.
		e.onBackPressed();

		assertTrue(e.isFinishing());
		assertEquals("call back", TaskListActivityTest.column(cr, id, "subject"));
		assertEquals("about the invoice", TaskListActivityTest.column(cr, id, "body"));
		assertEquals("2", TaskListActivityTest.column(cr, id, "priority"));
		assertEquals("2", TaskListActivityTest.column(cr, id, "private"));
		// The deprecated Date constructor counts years from 1900, so 130 is 2030, at local
		// midnight; the column holds those milliseconds as text.
		String day = String.valueOf(new Date(130, 0, 15).getTime());
		assertEquals(day, TaskListActivityTest.column(cr, id, "start_date"));
		// Setting a start date also set the due date to the same day.
		assertEquals(day, TaskListActivityTest.column(cr, id, "due_date"));
		// The edited row is marked dirty.
		assertEquals("1", TaskListActivityTest.column(cr, id, "dirty"));
	}

	@Test
	public void refusesBeforeTasksSyncOrBelowProtocol25() {
		// The intent carries no task URI; the refusal comes before any task is read.
		EditTask e = Robolectric.buildActivity(EditTask.class, new Intent(Intent.ACTION_EDIT)).setup().get();
		assertEquals(app.getString(R.string.ACTION_REQUIRES_SUCCESSFUL_SYNC), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(e.isFinishing());

		tasksSynced(cr);
		app.getSharedPreferences("StargatePrefs", 0).edit().putString("eas_protocol_version", "2.0").commit();
		e = Robolectric.buildActivity(EditTask.class, new Intent(Intent.ACTION_EDIT)).setup().get();
		assertEquals(app.getString(R.string.ACTION_REQUIRES_EXCHANGE_2003_SP2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(e.isFinishing());
	}
}
