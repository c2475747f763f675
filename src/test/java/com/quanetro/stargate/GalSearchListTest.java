/*
 * Tests GalSearchList in its server address-list mode and its device-contacts mode. The server
 * test points the preferences at a local EasServer, binds a SyncEngine for the out-of-band
 * interface and searches. It waits for the search button to be enabled again, checks the rows, and
 * adds the first match to contacts from the long-press dialog. It then reads back the contact data
 * written and the app's contact record. Without a bound engine a search shows an error toast and
 * leaves the button enabled. A blank query is refused, and a local search filters the device
 * contacts and returns the one picked.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetro.stubs.contacts.ContactsProviderStandIn;
import com.quanetro.stubs.eas.EasServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalSearchListTest {
	private StargateApp app;
	private ContentResolver cr;

	@Before
	public void setUp() {
		// Registers ContactsProviderStandIn under the contacts authority, so the ContactsContract
		// URIs used here resolve in every test.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		app = (StargateApp) RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
	}

	/** Opens the picker as the composer does (MessageEditView.showGal). */
	static GalSearchList open(int searchType) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GalSearchList.class).putExtra("gal_search_group", searchType);
		return Robolectric.buildActivity(GalSearchList.class, i).setup().get();
	}

	static void search(Activity list, String text) {
		((EditText) list.findViewById(R.id.gal_search_field)).setText(text);
		list.findViewById(R.id.gal_search_button).performClick();
	}

	/** The rows the list shows: name and email of each. */
	static String shown(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.gal_full_name)).getText()).append(" <")
					.append(((TextView) row.findViewById(R.id.gal_email)).getText()).append(">;");
		}
		return sb.toString();
	}

	/**
	 * Inserts a raw contact of account type com.google, then a name row and an email row tied to
	 * it.
	 */
	private void contact(String name, String email) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
		long id = android.content.ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, v));
		v.clear();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		v.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, v);
		// The reused ContentValues keeps RAW_CONTACT_ID for this insert; Email.DATA and
		// StructuredName.DISPLAY_NAME are both the data1 column, so the email replaces the name
		// there.
		v.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		v.put(Email.DATA, email);
		cr.insert(Data.CONTENT_URI, v);
	}

	@Test
	public void addressListSearchShowsMatchesAndAddsOneToContacts() throws Exception {
		EasServer server = new EasServer().start();
		try {
			app.getSharedPreferences("StargatePrefs", 0).edit()
					.putString("server_preference", "127.0.0.1:" + server.port())
					.putBoolean("ssl_preference", false)
					.putString("user_name_preference", "alice")
					.putString("password_preference", "alice-pass")
					.putString("domain_preference", "EXAMPLE")
					.putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
					.commit();
			// The device has free space (the sync refuses to run on a full one).
			ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
			// Registers the engine's binder for the intent named after ISyncEngineOutOfBand, so
			// StartSyncEngineOutOfBand binds to it; the idle then delivers the connection.
			Intent bind = new Intent(ISyncEngineOutOfBand.class.getName());
			SyncEngine engine = Robolectric.buildService(SyncEngine.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName(app, SyncEngine.class), engine.onBind(bind));
			app.StartSyncEngineOutOfBand();
			shadowOf(Looper.getMainLooper()).idle();

			GalSearchList list = open(GalSearchList.SEARCH_GAL_TYPE);
			search(list, "al");
			// The button stays disabled while a search runs; the loop waits up to 600 rounds of 50
			// ms, about 30 seconds.
			for (int i = 0; i < 600 && !list.findViewById(R.id.gal_search_button).isEnabled(); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("Alice Archer <alice@example.com>;Alan Abbott <alan@example.com>;", shown(list.getListView()));

			// Calls the long-click listener directly for position 0, with a null view and id 0.
			list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, 0, 0);
			ShadowDialog.getLatestDialog().findViewById(R.id.gal_details_add_button_id).performClick();

			// Lets the add run to completion before the contact data is queried.
			shadowOf(Looper.getMainLooper()).idle();

			// One raw contact: data1..data5 of each row (name: display, given, family, -, middle).
			Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3,
					Data.DATA4, Data.DATA5 }, null, null, Data._ID);
			StringBuilder rows = new StringBuilder();
			while (c.moveToNext()) {
				// Keeps only the part of the MIME type after its last slash, e.g.
				// "vnd.android.cursor.item/name" becomes "name", then appends the five data
				// columns separated by commas.
				rows.append(c.getString(0).replaceAll(".*/", ""));
				for (int i = 1; i <= 5; i++) {
					rows.append(i == 1 ? " " : ",").append(c.getString(i));
				}
				rows.append(";\n");
			}
			c.close();
			assertEquals("name Alice Archer,Alice,Archer,null,;\n"
					+ "phone_v2 +1 555 0191,2,null,null,null;\n"
					+ "phone_v2 +1 555 0101,3,null,null,null;\n"
					+ "email_v2 alice@example.com,3,null,null,null;\n"
					+ "organization Example Corp,1,null,Product Manager,null;\n", rows.toString());
			// Recorded as new on the device, to go to the server with the next sync.
			c = app.getContactsDb().getContactRecords();
			c.moveToFirst();
			// Reads the first contact record only and expects its flags to equal FLAG_CONTACT_NEW.
			assertEquals(ContactsDbAdapter.FLAG_CONTACT_NEW, c.getLong(c.getColumnIndex(ContactsDbAdapter.KEY_FLAGS)));
			c.close();
		} finally {
			server.stop();
		}
	}

	@Test
	public void emptyQueryIsRefused() {
		GalSearchList list = open(GalSearchList.SEARCH_GAL_TYPE);
		// A query of spaces alone counts as empty.
		search(list, "   ");
		assertEquals(app.getString(R.string.gal_empty_search_string_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSearchTheEngineCannotTakeCanBeTriedAgain() {
		GalSearchList list = open(GalSearchList.SEARCH_GAL_TYPE);
		// No engine is bound in this test, so the search cannot be carried out.
		search(list, "al");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.engine_unavailable), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(list.findViewById(R.id.gal_search_button).isEnabled());
	}

	@Test
	public void localSearchFindsDeviceContactAndPicksIt() {
		contact("Carol Chen", "carol@example.com");
		contact("Dave Dalton", "dave@example.com");
		GalSearchList list = open(GalSearchList.SEARCH_LOCAL_CONTACTS_TYPE);
		// Local mode lists every device contact on open, before any search.
		assertEquals("Carol Chen <carol@example.com>;Dave Dalton <dave@example.com>;", shown(list.getListView()));

		// The lowercase "che" matches "Chen", so the local filter ignores case; Dave Dalton drops
		// out.
		search(list, "che");
		assertEquals("Carol Chen <carol@example.com>;", shown(list.getListView()));
		// Clicking sets RESULT_OK and returns a list of GALContactInfo under GAL_RESULT.
		shadowOf(list.getListView()).performItemClick(0);

		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		ArrayList<GalSearchList.GALContactInfo> picked =
				shadowOf(list).getResultIntent().getParcelableArrayListExtra(GalSearchList.GAL_RESULT);
		assertEquals("carol@example.com", picked.get(0).mEmail);
		assertEquals("Carol Chen", picked.get(0).mName);
	}
}
