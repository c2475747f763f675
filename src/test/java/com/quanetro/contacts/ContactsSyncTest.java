package com.quanetro.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.quanetro.stargate.ContactsChangeDetectHandler;
import com.quanetro.stargate.ContactsDbAdapter;
import com.quanetro.stargate.ISyncCallback;
import com.quanetro.stargate.ISyncEngine;
import com.quanetro.stargate.Preferences;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stargate.SyncEngine;
import com.quanetro.stubs.contacts.ContactsProviderStandIn;
import com.quanetro.stubs.contacts.ShadowSyncStatusContentResolver;
import com.quanetro.stubs.eas.EasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncStatusContentResolver.class)
public class ContactsSyncTest {
	private EasServer server;
	private StargateApp app;
	private ContentResolver cr;
	private ISyncEngine engine;

	@Before
	public void setUp() throws Exception {
		server = new EasServer().start();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		app = (StargateApp) RuntimeEnvironment.getApplication();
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
		// The device has free space (the sync refuses to run on a full one).
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		SyncEngine service = Robolectric.buildService(SyncEngine.class).create().get();
		engine = ISyncEngine.Stub.asInterface(service.onBind(new Intent(ISyncEngine.class.getName())));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void sync() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final int[] err = new int[1];
		final String[] why = new String[1];
		engine.StartSync(1, new ISyncCallback.Stub() {
			public void SyncFinished(int session, int e, String desc) {
				err[0] = e;
				why[0] = desc;
				done.countDown();
			}
			public void ChangesRecievedFromServer(String id) {}
			public void MessageSendFinished(int id) {}
			public void ReportSyncState(int state) {}
			public void InfiniteSyncLoop() {}
		});
		assertTrue("sync did not finish", done.await(60, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(why[0], 0, err[0]);
	}

	/** Each RoadSync raw contact as "sourceid: mimetype data1,data2,data4,...;" rows. */
	private String deviceContacts() {
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { RawContacts.SOURCE_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2,
				Data.DATA3, Data.DATA4, Data.DATA7 }, RawContacts.ACCOUNT_TYPE + "=?", new String[] { "com.quanetro.roadsync" },
				Data.RAW_CONTACT_ID + "," + Data._ID);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(": ").append(c.getString(1).replaceAll(".*/", ""));
			for (int i = 2; i <= 6; i++) {
				sb.append(i == 2 ? " " : ",").append(c.getString(i));
			}
			sb.append("\n");
		}
		c.close();
		return sb.toString();
	}

	private String shadowFlags() {
		ContactsChangeDetectHandler detector = new ContactsChangeDetectHandler(Looper.getMainLooper(), app);
		detector.handleMessage(detector.obtainMessage(ContactsChangeDetectHandler.MSG_START_DETECT));
		Cursor c = app.getContactsDb().getContactRecords();
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getLong(c.getColumnIndex(ContactsDbAdapter.KEY_FLAGS))).append(' ');
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void serverContactsArriveAndAreNotSentBack() throws Exception {
		sync();
		System.out.println(deviceContacts());
		// Unchanged on the device: the change detector leaves them unmarked.
		assertEquals("0 0 ", shadowFlags());
	}

	private long rawContactOf(String displayName) {
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID }, Data.DATA1 + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { displayName, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void deviceEditReachesServer() throws Exception {
		sync();
		Intent edit = new Intent(Intent.ACTION_EDIT, android.content.ContentUris.withAppendedId(RawContacts.CONTENT_URI,
				rawContactOf("Carol Chen")));
		EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class, edit).setup().get();
		((android.widget.TextView) editor.mPhoneEntries.get(0).view.findViewById(com.quanetro.stargate.R.id.data)).setText("+1 555 0000");
		editor.findViewById(com.quanetro.stargate.R.id.saveButton).performClick();
		assertEquals("2 0 ", shadowFlags());
		sync();

		// Start the device's contacts afresh from the server: the edit comes back from there.
		app.ResetContacts(null, 1);
		for (int i = 0; i < 200 && app.getContactsDb().getContactRecords().getCount() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("", deviceContacts());
		sync();
		assertTrue(deviceContacts(), deviceContacts().contains("+1 555 0000"));
	}
}
