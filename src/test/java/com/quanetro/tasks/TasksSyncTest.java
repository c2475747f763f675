package com.quanetro.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.quanetro.stargate.ISyncCallback;
import com.quanetro.stargate.ISyncEngine;
import com.quanetro.stargate.R;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stargate.SyncEngine;
import com.quanetro.stubs.eas.EasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Tasks sync both ways: the app's sync engine against the stand-in server (stubs/eas) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TasksSyncTest {
	private EasServer server;
	private ContentResolver cr;
	private ISyncEngine engine;

	@Before
	public void setUp() throws Exception {
		server = new EasServer().start();
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		TaskListActivityTest.finishedFirstUse(RuntimeEnvironment.getApplication());
		RuntimeEnvironment.getApplication().getSharedPreferences("StargatePrefs", 0).edit()
			.putString("server_preference", "127.0.0.1:" + server.port())
			.putString("user_name_preference", "alice").putString("password_preference", "alice-pass")
			.putBoolean("push_enabled", false).putBoolean("need_options_command", false).putString("eas_protocol_version", "12.0").commit();
		SyncEngine service = Robolectric.buildService(SyncEngine.class).create().get();
		engine = ISyncEngine.Stub.asInterface(service.onBind(new Intent(ISyncEngine.class.getName())));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void sync() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final Object[] result = new Object[2];
		engine.StartSync(1, new ISyncCallback.Stub() {
			public void SyncFinished(int session, int err, String desc) { result[0] = err; result[1] = desc; done.countDown(); }
			public void ChangesRecievedFromServer(String folder) {}
			public void MessageSendFinished(int message) {}
			public void ReportSyncState(int state) {}
			public void InfiniteSyncLoop() {}
		});
		// The engine reports back through the main thread, so that thread keeps running while it waits.
		for (long end = System.currentTimeMillis() + 60000; !done.await(50, TimeUnit.MILLISECONDS); )
			if (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle(); else fail("engine did not finish");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((String) result[1], 0, result[0]);
	}

	/** What a fresh sync of the tasks folder brings down: each task as "subject open/done priority". */
	private String serverTasks() throws Exception {
		((StargateApp) RuntimeEnvironment.getApplication()).ResetTasks(null, 1);
		sync();
		StringBuilder s = new StringBuilder();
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
		assertEquals(Arrays.asList("Book demo device for Alan", "Send seating proposal"), TaskListActivityTest.shown(list));

		ListView rows = list.findViewById(R.id.TaskListView);
		TaskListActivityTest.row(list, 1).findViewById(R.id.task_complete_checkbox).performClick();
		((TaskListActivity) list).updatePriority((int) rows.getAdapter().getItemId(1), 0);
		((TaskListActivity) list).deleteTask(rows.getAdapter().getItemId(0));
		ContentValues added = new ContentValues();
		added.put("subject", "Order name badges");
		added.put("dirty", 1);
		cr.insert(Tasks.CONTENT_URI, added);
		sync();
		assertEquals("Order name badges open 1; Send seating proposal done 0; ", serverTasks());
	}
}
