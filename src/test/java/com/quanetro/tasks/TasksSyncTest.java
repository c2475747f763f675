/*
 * Two-way sync tests. Each test starts the server, stores finished-first-use settings, and sets up
 * an account with the server's port; the server is stopped after each test. The first test changes
 * tasks through the list screen and the provider, syncs, and compares what a fresh sync brings
 * back as one string. The second checks that inserting a task sets the local-changes flag of
 * folder type 7.
 */
package com.quanetro.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.quanetro.stargate.Folders;
import com.quanetro.stargate.R;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stargate.SyncSessionTest;
import com.quanetro.stubs.eas.EasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tasks sync both ways: the app's sync engine against the stand-in server (stubs/eas) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TasksSyncTest {
	private EasServer server;
	private ContentResolver cr;
	private StargateApp app;

	@Before
	public void setUp() throws Exception {
		// Started before the account is set up, because setUpAlice is given its port.
		server = new EasServer().start();
		TaskListActivityTest.finishedFirstUse(RuntimeEnvironment.getApplication());
		app = SyncSessionTest.setUpAlice(server.port());
		cr = app.getContentResolver();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void sync() throws Exception {
		// Any nonzero result from runSync fails the calling test.
		assertEquals(0, SyncSessionTest.runSync(app));
	}

	/** What a fresh sync of the tasks folder brings down: each task as "subject open/done priority". */
	private String serverTasks() throws Exception {
		app.ResetTasks(null, 1);
		sync();
		StringBuilder s = new StringBuilder();
		// Ordered by subject so the string is stable; a task counts as done when completed is
		// nonzero, and each entry ends with "; ".
		Cursor c = cr.query(Tasks.CONTENT_URI, new String[] {"subject", "completed", "priority"}, null, null, "subject");
		while (c.moveToNext())
			s.append(c.getString(0)).append(c.getLong(1) != 0 ? " done " : " open ").append(c.getInt(2)).append("; ");
		c.close();
		return s.toString();
	}

	@Test
	public void tasksComeDownAndChangesGoUp() throws Exception {
		sync();
		Activity list = Robolectric.buildActivity(TaskListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The first sync must bring down exactly these two tasks, in this order.
		assertEquals(Arrays.asList("Book demo device for Alan", "Send seating proposal"), TaskListActivityTest.shown(list));

		ListView rows = list.findViewById(R.id.TaskListView);
		// Row 1, Send seating proposal, is completed through its checkbox and then given priority
		// 0; row 0 is deleted next.
		TaskListActivityTest.row(list, 1).findViewById(R.id.task_complete_checkbox).performClick();
		((TaskListActivity) list).updatePriority((int) rows.getAdapter().getItemId(1), 0);
		((TaskListActivity) list).deleteTask(rows.getAdapter().getItemId(0));
		// Inserted with dirty 1 and no priority; after the round trip it reads back open with
		// priority 1.
		ContentValues added = new ContentValues();
		added.put("subject", "Order name badges");
		added.put("dirty", 1);
		cr.insert(Tasks.CONTENT_URI, added);
		sync();
		// The deleted task is gone, the completion and priority 0 reached the server, and the new
		// task came back.
		assertEquals("Order name badges open 1; Send seating proposal done 0; ", serverTasks());
	}

	@Test
	public void aChangeOnTheDeviceMarksTheTasksFolderForSync() throws Exception {
		sync();
		// Lets 61 seconds of delayed main-thread work run, so anything the first sync scheduled
		// has fired before the flag is cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// Clears the flag first, so only the insert below can set it again.
		Folders.setFolderHasLocalChangesFlagByType(cr, 7, false);
		TaskListActivityTest.addTask(cr, "Order name badges", 0, 1, 0, null);
		// Gives any delayed reaction to the insert the same 61 seconds before the flag is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(Folders.getFolderHasLocalChangesFlagByType(cr, 7));
	}
}
