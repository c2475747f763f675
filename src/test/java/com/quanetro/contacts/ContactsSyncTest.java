/*
 * Syncs contacts between the app and an EasServer on a local port, with a contacts provider
 * registered for the ContactsContract authority. deviceContacts() renders the account's data rows.
 * shadowFlags() runs the change detector and reads the flag it keeps for each contact in the app's
 * own database. afreshFromServer() wipes the device contacts and syncs again, so a device change
 * is proven on the server when it comes back from there.
 */
package com.quanetro.contacts;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.quanetro.stargate.ContactsChangeDetectHandler;
import com.quanetro.stargate.ContactsDbAdapter;
import com.quanetro.stargate.RSAccountAuthenticatorService;
import com.quanetro.stargate.R;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stargate.SyncSessionTest;
import com.quanetro.stubs.contacts.ContactsProviderStandIn;
import com.quanetro.stubs.eas.EasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
	private EasServer server;
	private StargateApp app;
	private ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		server = new EasServer().start();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		app = SyncSessionTest.setUpAlice(server.port());
		cr = app.getContentResolver();
		// the editor as the wizard leaves it when first use ends
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, EditContactActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void sync() throws Exception {
		assertEquals(0, SyncSessionTest.runSync(app));
	}

	/** The data rows of this account's raw contacts: "sourceid: mimetype data1,...,data5". */
	private String deviceContacts() {
		// Limited to the app's account type and ordered by raw contact, then data row, so the text
		// is stable; each mimetype loses everything up to its last slash, so StructuredName rows
		// read as "name".
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { RawContacts.SOURCE_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2,
				Data.DATA3, Data.DATA4, Data.DATA5 }, RawContacts.ACCOUNT_TYPE + "=?", new String[] { "com.quanetro.roadsync" },
				Data.RAW_CONTACT_ID + "," + Data._ID);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(": ").append(c.getString(1).replaceAll(".*/", ""));
			// data1 follows a space and data2 to data5 follow commas; a null column prints as
			// "null".
			for (int i = 2; i <= 6; i++) {
				sb.append(i == 2 ? " " : ",").append(c.getString(i));
			}
			sb.append("\n");
		}
		c.close();
		return sb.toString();
	}

	private String shadowFlags() {
		// Calls handleMessage directly with MSG_START_DETECT so detection runs to completion on
		// the test thread; each contact record's flags are then printed, each followed by a space.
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
		// Server ids are "7:1" and "7:2"; a name row lists display, given and family name, then
		// the prefix and middle-name columns, here both null.
		assertEquals("7:1: name Chen, Carol,Carol,Chen,null,null\n"
				+ "7:1: phone_v2 +1 555 0193,2,null,null,null\n"
				+ "7:1: phone_v2 +1 555 0103,3,null,null,null\n"
				+ "7:1: email_v2 carol@example.com,3,null,null,null\n"
				+ "7:1: postal-address_v2 null,2,null,1 Harbour Road,null\n"
				+ "7:1: organization Example Corp,1,null,Engineering Lead,null\n"
				+ "7:2: name Dalton, Dave,Dave,Dalton,null,null\n"
				+ "7:2: phone_v2 +1 555 0154,1,null,null,null\n"
				+ "7:2: phone_v2 +1 555 0104,3,null,null,null\n"
				+ "7:2: email_v2 dave@example.com,3,null,null,null\n"
				+ "7:2: organization Example Corp,1,null,Facilities,null\n", deviceContacts());
		// Unchanged on the device: the change detector leaves them unmarked.
		assertEquals("0 0 ", shadowFlags());
	}

	private long rawContactOf(String displayName) {
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID }, Data.DATA1 + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { displayName, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
		// Expects a name row to exist; with none, getLong on the unpositioned cursor throws.
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** Drops the device's contacts and syncs them again from the server; returns deviceContacts(). */
	private String afreshFromServer() throws Exception {
		// ResetContacts returns before the reset ends, so the loop reads the private
		// mDoingResetOfData flag by reflection and waits up to 400 × 50 ms, 20 s, for it to clear,
		// then syncs either way.
		app.ResetContacts(null, 1);
		// the reset runs on the app's reset thread; the app refuses to start a sync until it is over
		Field resetting = StargateApp.class.getDeclaredField("mDoingResetOfData");
		resetting.setAccessible(true);
		for (int i = 0; i < 400 && resetting.getBoolean(app); i++) {
			Thread.sleep(50);
		}
		sync();
		return deviceContacts();
	}

	@Test
	public void deviceEditReachesServer() throws Exception {
		sync();
		Intent edit = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactOf("Chen, Carol")));
		EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class, edit).setup().get();
		((TextView) editor.mPhoneEntries.get(0).view.findViewById(R.id.data)).setText("+1 555 0000");
		editor.mNameView.performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		((TextView) name.findViewById(R.id.edit_contact_middle_name_id)).setText("Jo");
		name.findViewById(R.id.edit_contact_name_ok_button_id).performClick();
		editor.findViewById(R.id.saveButton).performClick();
		// After the save the detector flags one record with 2 and leaves the other at 0. After the
		// sync and a rebuild from the server, both are 0 again and Carol's rows carry the new
		// middle name and phone.
		assertEquals("2 0 ", shadowFlags());
		sync();

		// The device's contacts afresh from the server: the edit comes back from there.
		String carol = afreshFromServer();
		assertTrue(carol, carol.contains(": name Carol Jo Chen,Carol,Chen,null,Jo\n"));
		assertTrue(carol, carol.contains(": phone_v2 +1 555 0000,2,"));
		assertEquals("0 0 ", shadowFlags());
	}

	/** The server ids in the user's contacts folder on the server. */
	private String serverContacts() {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> item : server.mail("alice", "contacts")) {
			sb.append(item.get("Id")).append(' ');
		}
		return sb.toString();
	}

	@Test
	public void deviceAddAndDeleteReachServer() throws Exception {
		sync();
		// On the device, in the host's contacts app: Erin added to this account, Dave deleted.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The raw contact goes under the app's own account type and name, so it belongs to the
		// synced account like the contacts the server sent.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, "com.quanetro.roadsync")
				.withValue(RawContacts.ACCOUNT_NAME, RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_NAME).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, "Erin Fox")
				.withValue(StructuredName.GIVEN_NAME, "Erin").withValue(StructuredName.FAMILY_NAME, "Fox").build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, "erin@example.com").build());
		cr.applyBatch(ContactsContract.AUTHORITY, ops);
		cr.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactOf("Dalton, Dave")), null, null);
		// Called for its effect: the detector records the add and the delete before the sync runs,
		// and the returned string is ignored.
		shadowFlags();
		sync();
		// Dave's 7:2 is gone from the server, and Erin received the next id, 7:3.
		assertEquals("7:1 7:3 ", serverContacts());

		// The device's contacts afresh from the server: Carol and Erin, no Dave.
		String names = afreshFromServer().replaceAll("(?m)^(?!.*: name ).*\n", "");
		assertEquals("7:1: name Chen, Carol,Carol,Chen,null,null\n7:3: name Erin Fox,Erin,Fox,null,null\n", names);
	}
}
