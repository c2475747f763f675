/*
 * Robolectric tests of the task list screen against the tasks provider. Each test inserts rows
 * through the application's content resolver with addTask and builds the activity through an
 * ActivityController. It then acts through option menu items, alert dialogs, row views or a
 * proxied context menu item, and checks either the subjects the list shows or column values read
 * back with column. setUp runs before each test and writes the first-use preferences and
 * free-space stats before any activity is built. shown and row drain the main looper before
 * touching the adapter, and the static helpers are shared with the widget and sync tests.
 */
package com.quanetro.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetro.stargate.Preferences;
import com.quanetro.stargate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {
	/**
	 * Resolver of the Robolectric application, set again in setUp before each test; tasks inserted
	 * through it reach the same provider the activity queries.
	 */
	private ContentResolver cr;

	/** Settings as a finished first use and account set-up leave them, on a device with free space. */
	static void finishedFirstUse(Context c) {
		// Registers the data directory with 100000 blocks, 50000 free and 50000 available, so any
		// free-space check on it sees half the volume free.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		// commit() writes synchronously, so every value is in place before an activity built
		// afterwards reads the preferences.
		c.getSharedPreferences("StargatePrefs", 0).edit()
			.putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
			.putString("user_name_preference", "user").putString("password_preference", "secret")
			.putString("server_preference", "localhost:1").putBoolean("ssl_preference", false)
			.putLong("last_demo_days_reminder_time", System.currentTimeMillis()).putInt("ShowWhatsNewDialog", 0).commit();
	}

	/**
	 * Inserts one task and returns its row id, parsed from the URI the provider hands back. Tests
	 * pass completed 0 for an open task and a nonzero time for a done one; exchangeId may be null.
	 */
	static long addTask(ContentResolver cr, String subject, long due, int priority, long completed, String exchangeId) {
		ContentValues v = new ContentValues();
		v.put("subject", subject);
		v.put("due_date", due);
		v.put("priority", priority);
		v.put("completed", completed);
		v.put("exchange_id", exchangeId);
		return ContentUris.parseId(cr.insert(Tasks.CONTENT_URI, v));
	}

	/**
	 * Reads one column of one task through its item URI as a string, so numbers come back as text
	 * such as "1" or "0". Gives null when no row matches, and closes the cursor before returning.
	 */
	static String column(ContentResolver cr, long id, String col) {
		Cursor c = cr.query(ContentUris.withAppendedId(Tasks.CONTENT_ITEM_URI, id), new String[] {col}, null, null, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	@Before
	public void setUp() {
		finishedFirstUse(RuntimeEnvironment.getApplication());
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private Activity start() {
		return shownList().get();
	}

	private static ActivityController<TaskListActivity> shownList() {
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its views exist and its resume work has run. The ACTION_MAIN intent sets it apart from
		// the shortcut test, which passes ACTION_CREATE_SHORTCUT.
		return Robolectric.buildActivity(TaskListActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	/** The user leaves the list for another screen and comes back to it. */
	private static void leaveAndReturn(ActivityController<TaskListActivity> c) {
		// Runs the full pause-to-resume round trip, so whatever the activity redoes on restart,
		// start or resume runs again with any state changed in between, such as the default time
		// zone.
		c.pause().stop().restart().start().resume();
	}

	static List<String> shown(Activity a) {
		// Runs every message queued on the main looper first, so a list refresh posted by the
		// activity or its observers is applied before the adapter is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = a.findViewById(R.id.TaskListView);
		List<String> subjects = new ArrayList<String>();
		// The visibility test sits in the loop condition, so a list that is not visible yields an
		// empty result even if its adapter has rows. Column 1 of each row's cursor is read as the
		// subject.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++)
			subjects.add(((Cursor) list.getAdapter().getItem(i)).getString(1));
		return subjects;
	}

	static View row(Activity a, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = a.findViewById(R.id.TaskListView);
		// Builds a fresh view for the position with no view to recycle, bound to the adapter's
		// current cursor. It is not attached to the list, but clicks on its children still reach
		// any listeners set on them while binding.
		return list.getAdapter().getView(position, null, list);
	}

	/** A context menu item chosen on a list row, as the list hands it to the activity. */
	private static MenuItem contextItem(int itemId, View row, int position) {
		// The row id is given as 0; only the view and the position carry meaning here.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, 0);
		// The proxy answers getItemId with itemId and getMenuInfo with info. Every other MenuItem
		// call returns null, so a call with a primitive return type would throw when the null is
		// unboxed.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
			(p, m, args) -> m.getName().equals("getItemId") ? (Object) itemId : m.getName().equals("getMenuInfo") ? info : null);
	}

	@Test
	public void sortsByDueDateSubjectOrPriority() {
		// Due dates 3000, 1000, 2000 and priorities 2, 0, 1 are chosen so that each of the three
		// sorts gives a different order.
		addTask(cr, "b", 3000, 2, 0, null);
		addTask(cr, "c", 1000, 0, 0, null);
		addTask(cr, "a", 2000, 1, 0, null);
		Activity a = start();
		// The default order is by due date: c (1000), a (2000), b (3000).
		assertEquals(Arrays.asList("c", "a", "b"), shown(a));
		// Menu item 3 opens the sort dialog, and choice 1 sorts by subject.
		shadowOf(a).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Arrays.asList("a", "b", "c"), shown(a));
		shadowOf(a).clickMenuItem(3);
		// Choice 2 sorts by priority, highest first: b (2), a (1), c (0).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(Arrays.asList("b", "a", "c"), shown(a));
	}

	@Test
	public void watchesTheTasksOnlyWhileShown() {
		// Counted before the activity exists, so the assertions see only the one observer the list
		// adds on resume and removes again on pause.
		int others = shadowOf(cr).getContentObservers(Tasks.CONTENT_URI).size();
		ActivityController<TaskListActivity> c = shownList();
		assertEquals(others + 1, shadowOf(cr).getContentObservers(Tasks.CONTENT_URI).size());
		c.pause();
		assertEquals(others, shadowOf(cr).getContentObservers(Tasks.CONTENT_URI).size());
	}

	@Test
	public void dueTodayFollowsTheTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			// Today's UTC midnight, found by flooring the millisecond clock to a multiple of
			// 86400000; with the default zone set to UTC this is also local midnight.
			long midnight = System.currentTimeMillis() / 86400000 * 86400000;
			addTask(cr, "first second", midnight, 1, 0, null);
			// Adding 86399000 ms gives 23:59:59, the last whole second of the same day.
			addTask(cr, "last second", midnight + 86399000, 1, 0, null);
			// Filter 2 is stored before the activity is built, so the list starts with it; the
			// test expects it to keep only today's tasks.
			RuntimeEnvironment.getApplication().getSharedPreferences("StargatePrefs", 0).edit().putInt("prefs_tasks_current_filter", 2).commit();
			ActivityController<TaskListActivity> c = shownList();
			assertEquals(Arrays.asList("first second", "last second"), shown(c.get()));
			// Fourteen hours ahead, today starts ten hours before or after the UTC one: one task stays.
			TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
			// The activity is not rebuilt, so dropping one task shows that the day bounds are
			// recomputed on the way back with the new default zone.
			leaveAndReturn(c);
			assertEquals(1, shown(c.get()).size());
		} finally {
			// TimeZone.setDefault is JVM-wide, so the old zone is put back even when an assertion
			// fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void keepsTheTasksOfAnOlderDatabase() {
		long id = addTask(cr, "kept", 1000, 1, 0, null);
		// Opens the file the provider has just written and stamps it with schema version 1; a
		// helper that later opens it with a higher version runs its upgrade path from 1.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(Tasks.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.setVersion(1);
		db.close();
		// A new provider instance opens the database afresh, so it sees the stored version 1; the
		// task must survive that open with its subject intact.
		TasksProvider upgraded = Robolectric.buildContentProvider(TasksProvider.class).create().get();
		Cursor c = upgraded.query(ContentUris.withAppendedId(Tasks.CONTENT_ITEM_URI, id), new String[] {"subject"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("kept", c.getString(0));
		c.close();
	}

	@Test
	public void filtersByCategory() {
		long home = addTask(cr, "home task", 1000, 1, 0, null);
		addTask(cr, "work task", 2000, 2, 0, null);
		ContentValues link = new ContentValues();
		link.put("name", "Home");
		link.put("task_id", home);
		// Links the home task to a category named Home; the work task gets no link.
		cr.insert(Tasks.CATEGORY_TASK_URI, link);
		Activity a = start();
		a.findViewById(R.id.task_list_category_button).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Indices 0 to 5 hold fixed choices, so the first category name lands at 6.
		assertEquals("Home", dialog.getItems()[6].toString());
		dialog.clickOnItem(6);
		assertEquals(Arrays.asList("home task"), shown(a));
		// After a category is chosen, the button shows that category's name.
		assertEquals("Home", ((TextView) a.findViewById(R.id.task_list_category_button)).getText().toString());
		a.findViewById(R.id.task_list_category_button).performClick();
		// Choice 2 is expected to leave only the task without a category link.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(Arrays.asList("work task"), shown(a));

		// a category added since the list was first offered is offered too
		link.put("name", "Work");
		// Same task_id, so the home task now carries two categories. Work is offered at index 7,
		// after Home, so the dialog's choices are read again from the provider on each click.
		cr.insert(Tasks.CATEGORY_TASK_URI, link);
		a.findViewById(R.id.task_list_category_button).performClick();
		assertEquals("Work", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[7].toString());
	}

	@Test
	public void showsAndHidesCompleted() {
		addTask(cr, "open", 1000, 1, 0, null);
		// A nonzero completed time (5000) marks this task done.
		addTask(cr, "done", 2000, 1, 5000, null);
		Activity a = start();
		assertEquals(Arrays.asList("open", "done"), shown(a));
		// Menu item 4 hides completed tasks, and a second click shows them again.
		shadowOf(a).clickMenuItem(4);
		assertEquals(Arrays.asList("open"), shown(a));
		shadowOf(a).clickMenuItem(4);
		assertEquals(Arrays.asList("open", "done"), shown(a));
	}

	@Test
	public void completesFromMenuAndUncompletesFromCheckBox() {
		long id = addTask(cr, "call", 1000, 1, 0, "srv-1");
		TaskListActivity a = (TaskListActivity) start();
		// Context item 1 completes the task at row 0: completed becomes a time above 0 and dirty
		// becomes 1.
		a.onContextItemSelected(contextItem(1, row(a, 0), 0));
		assertTrue(Long.parseLong(column(cr, id, "completed")) > 0);
		assertEquals("1", column(cr, id, "dirty"));
		// The row is rebuilt after the update, so its checkbox reflects the completed state, and
		// clicking it sets completed back to 0.
		row(a, 0).findViewById(R.id.task_complete_checkbox).performClick();
		assertEquals("0", column(cr, id, "completed"));
	}

	@Test
	public void setsPriority() {
		long id = addTask(cr, "call", 1000, 1, 0, "srv-1");
		TaskListActivity a = (TaskListActivity) start();
		// Context item 3 moves the priority from 1 to 2 and marks the row dirty.
		a.onContextItemSelected(contextItem(3, row(a, 0), 0));
		assertEquals("2", column(cr, id, "priority"));
		assertEquals("1", column(cr, id, "dirty"));
	}

	@Test
	public void deletesAfterConfirmationLeavingTombstone() {
		addTask(cr, "call", 1000, 1, 0, "srv-1");
		TaskListActivity a = (TaskListActivity) start();
		// Context item 6 only asks first; the row goes once the dialog's confirming choice is
		// pressed.
		a.onContextItemSelected(contextItem(6, row(a, 0), 0));
		EditTaskTest.ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList(), shown(a));
		// The row has left the list, yet a record with its exchange_id srv-1 can still be read at
		// the deleted-tasks URI.
		Cursor deleted = cr.query(Tasks.DELETED_CONTENT_URI, new String[] {"exchange_id"}, null, null, null);
		assertTrue(deleted.moveToFirst());
		assertEquals("srv-1", deleted.getString(0));
		deleted.close();
	}

	@Test
	public void addsANewTask() {
		EditTaskTest.tasksSynced(cr);
		Activity a = start();
		// The button starts another activity rather than editing in place; its intent is replayed
		// into a real EditTask.
		a.findViewById(R.id.task_new_task_button).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		EditTask e = Robolectric.buildActivity(EditTask.class, edit).setup().get();
		EditTaskTest.enter(ShadowAlertDialog.getLatestAlertDialog(), "buy milk");
		// Back is the only step after the subject is typed, and the list activity was never
		// paused, so its observer can pick up the new row.
		e.onBackPressed();
		assertEquals(Arrays.asList("buy milk"), shown(a));
	}

	@Test
	public void opensTaskForEditing() {
		long id = addTask(cr, "call", 1000, 1, 0, null);
		Activity a = start();
		ListView list = a.findViewById(R.id.TaskListView);
		// Passes the row id as the click id; the started intent must carry that id in the item URI
		// under the tasks authority.
		list.performItemClick(row(a, 0), 0, id);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(EditTask.class.getName(), edit.getComponent().getClassName());
		assertEquals("content://com.quanetro.roadsync.tasks/task/" + id, edit.getDataString());
	}

	@Test
	public void makesHomeScreenShortcut() {
		// Only create() runs: for ACTION_CREATE_SHORTCUT the result is already set during
		// creation, with the list's launch intent in EXTRA_SHORTCUT_INTENT under the name Tasks.
		Activity a = Robolectric.buildActivity(TaskListActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("Tasks", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(TaskListActivity.class.getName(), shortcut.getComponent().getClassName());
	}
}
