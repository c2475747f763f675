package com.quanetro.contacts;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.quanetro.stargate.ContactsChangeDetectHandler;
import com.quanetro.stargate.ContactsDbAdapter;
import com.quanetro.stargate.R;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stargate.SyncHandlerHelperEclair;
import com.quanetro.stubs.contacts.ContactsProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {
	private StargateApp app;
	private ContentResolver cr;
	private long rawId;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		app = (StargateApp) RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		// the editor as a finished first use leaves it: enabled by the wizard
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, EditContactActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		// A contact as sync leaves it: raw contact with the server id, name and mobile rows, and a
		// shadow record holding its checksums.
		SyncHandlerHelperEclair helper = new SyncHandlerHelperEclair();
		// These calls queue operations in the helper's batch, passing -1 as the raw contact id;
		// the real id is read back from the batch result afterwards.
		helper.addNewContactOp(app, "srv-1");
		helper.addOrUpdateName(cr, -1, "Ann Lee", "Ann", null, "Lee");
		ContentValues phone = new ContentValues();
		phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
		phone.put(Phone.NUMBER, "555-0100");
		helper.addInsertToOps(phone, -1);
		// The first operation queued is the new raw contact, so the first result's URI ends in its
		// id; edit() and rows() both key on this id.
		rawId = ContentUris.parseId(helper.applyBatchOps(cr)[0].uri);
		// Checksums are taken after the rows exist, so they match the saved contact. A later edit
		// then gives different checksums, which the change detector can notice.
		ContactsChangeDetectHandler.CheckSumCollection cs = ContactsChangeDetectHandler.calculateContactChecksum(cr, null, rawId);
		// The record carries the same server id "srv-1" given to the raw contact.
		app.getContactsDb().createContactRecord(rawId, "srv-1", 0, cs.checksumPeople, cs.checksumPicture, cs.checksumNote,
				cs.checksumPhones, cs.checksumOrg, cs.checksumContMeth);
	}

	/**
	 * setup() runs create, start and resume, so the views already hold the contact's values when
	 * the test gets the activity.
	 */
	private EditContactActivity edit() {
		Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
		return Robolectric.buildActivity(EditContactActivity.class, new Intent(Intent.ACTION_EDIT, uri)).setup().get();
	}

	/**
	 * Selects one raw contact's Data rows of a single MIME type, with the caller's projection; the
	 * caller must close the cursor.
	 */
	private Cursor rows(String mimetype, String... columns) {
		return cr.query(Data.CONTENT_URI, columns, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { String.valueOf(rawId), mimetype }, null);
	}

	/**
	 * Reads the flags of the first record in the contacts database, and closes the cursor even if
	 * the column lookup fails.
	 */
	private long shadowFlags() {
		Cursor c = app.getContactsDb().getContactRecords();
		try {
			c.moveToFirst();
			return c.getLong(c.getColumnIndex(ContactsDbAdapter.KEY_FLAGS));
		} finally {
			c.close();
		}
	}

	@Test
	public void savesEditedPhoneAndMarksContactForSync() throws Exception {
		EditContactActivity activity = edit();
		assertEquals("Ann Lee", activity.mNameView.getText().toString());
		EditContactActivity.EditEntry mobile = activity.mPhoneEntries.get(0);
		TextView number = (TextView) mobile.view.findViewById(R.id.data);
		assertEquals("555-0100", number.getText().toString());

		// Changing the view's text is enough; save reads the entries from the views.
		number.setText("555-0199");
		activity.findViewById(R.id.saveButton).performClick();

		Cursor c = rows(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER);
		c.moveToFirst();
		// A count of 1 shows that save replaced the number rather than adding a second phone row.
		assertEquals(1, c.getCount());
		assertEquals("555-0199", c.getString(0));
		c.close();
		// A minute after the contacts change, the app's change detector marks the record modified
		// for the next sync.
		assertEquals(0, shadowFlags());
		// Advancing the main looper by 61 seconds passes the one-minute delay. The check may
		// finish off the main thread, so the loop polls up to 100 times at 50 ms, about 5 seconds,
		// until the flags turn nonzero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		for (int i = 0; i < 100 && shadowFlags() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(ContactsDbAdapter.FLAG_CONTACT_MODIFIED, shadowFlags());
	}

	@Test
	public void renamingUpdatesTheNameRow() {
		EditContactActivity activity = edit();
		// Clicking the name view opens the name dialog; only the last name changes there.
		activity.mNameView.performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edit_contact_last_name_id)).setText("Long");
		dialog.findViewById(R.id.edit_contact_name_ok_button_id).performClick();
		activity.findViewById(R.id.saveButton).performClick();

		Cursor c = rows(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, StructuredName.FAMILY_NAME);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The display name is rebuilt from the kept first name "Ann" and the new last name "Long".
		assertEquals("Ann Long", c.getString(0));
		assertEquals("Long", c.getString(1));
		c.close();
	}

	@Test
	public void createsContactForTheNextSync() {
		// ACTION_INSERT on the raw contacts URI opens an empty editor for a new contact.
		EditContactActivity activity = Robolectric.buildActivity(EditContactActivity.class,
				new Intent(Intent.ACTION_INSERT, RawContacts.CONTENT_URI)).setup().get();
		activity.mNameView.performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edit_contact_first_name_id)).setText("Bo");
		((TextView) dialog.findViewById(R.id.edit_contact_last_name_id)).setText("Ek");
		dialog.findViewById(R.id.edit_contact_name_ok_button_id).performClick();
		((TextView) activity.mEmailEntries.get(0).view.findViewById(R.id.data)).setText("bo@example.com");
		activity.findViewById(R.id.saveButton).performClick();

		// Takes the Data rows of the app's account type that do not belong to setUp's contact,
		// ordered by _id. DATA1 holds the display name for a name row and the address for an email
		// row.
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data.DATA1 }, RawContacts.ACCOUNT_TYPE + "=? AND "
				+ Data.RAW_CONTACT_ID + "<>?", new String[] { "com.quanetro.roadsync", String.valueOf(rawId) }, Data._ID);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append(';');
		}
		c.close();
		// Only two rows appear, name then email, so the editor's empty entries wrote no rows.
		assertEquals("Bo Ek;bo@example.com;", rows.toString());
		c = app.getContactsDb().getContactRecords();
		// The new contact's record is taken as the last one, after the record made in setUp.
		c.moveToLast();
		assertEquals(ContactsDbAdapter.FLAG_CONTACT_NEW, c.getLong(c.getColumnIndex(ContactsDbAdapter.KEY_FLAGS)));
		c.close();
	}
}
