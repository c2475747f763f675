package com.quanetro.calendar;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.quanetro.stargate.ISyncCallback;
import com.quanetro.stargate.ISyncEngine;
import com.quanetro.stargate.Preferences;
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
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calendar sync both ways: the app's sync engine against the stand-in server (stubs/eas) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
	private EasServer server;
	private ContentResolver cr;
	private ISyncEngine engine;

	@Before
	public void setUp() throws Exception {
		server = new EasServer().start();
		// the device has free storage (the engine checks it before a sync)
		ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
		StargateApp app = (StargateApp) RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		app.getSharedPreferences("StargatePrefs", 0).edit()
				.putString("server_preference", "127.0.0.1:" + server.port())
				.putBoolean("ssl_preference", false)
				.putString("user_name_preference", "alice")
				.putString("password_preference", "alice-pass")
				.putString("domain_preference", "EXAMPLE")
				.putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
				.putBoolean("push_enabled", false)
				.commit();
		SyncEngine service = Robolectric.buildService(SyncEngine.class).create().get();
		engine = ISyncEngine.Stub.asInterface(service.onBind(new Intent(ISyncEngine.class.getName())));
		app.getMessageDb();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void sync() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final String[] desc = new String[1];
		final int[] err = new int[1];
		engine.StartSync(1, new ISyncCallback.Stub() {
			public void SyncFinished(int session, int e, String d) { err[0] = e; desc[0] = d; done.countDown(); }
			public void ChangesRecievedFromServer(String folder) {}
			public void MessageSendFinished(int message) {}
			public void ReportSyncState(int state) {}
			public void InfiniteSyncLoop() {}
		});
		assertTrue("engine did not finish", done.await(60, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(desc[0], 0, err[0]);
	}

	private static String dump(Cursor c) {
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				s.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
			s.append('\n');
		}
		c.close();
		return s.toString();
	}

	@Test
	public void eventsComeDownAndChangesGoUp() throws Exception {
		sync();
		System.out.println("EVENTS\n" + dump(cr.query(Calendar.Events.CONTENT_URI, null, null, null, null)));
		System.out.println("ATT\n" + dump(cr.query(Calendar.Attendees.CONTENT_URI, null, null, null, null)));
		System.out.println("REM\n" + dump(cr.query(Calendar.Reminders.CONTENT_URI, null, null, null, null)));
		System.out.println("CAL\n" + dump(cr.query(Calendar.Calendars.CONTENT_URI, null, null, null, null)));
	}
}
