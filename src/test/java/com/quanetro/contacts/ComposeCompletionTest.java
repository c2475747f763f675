/*
 * Checks address completion in compose. A contact with a name and an email goes into a contacts
 * provider registered for both the ContactsContract authority and "contacts", and a draft is
 * opened in MessageEditView. Typing after a comma in the To field must make the first suggestion
 * read "Name <address>".
 */
package com.quanetro.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.ViewGroup;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.quanetro.stargate.Folders;
import com.quanetro.stargate.MessageEditView;
import com.quanetro.stargate.Preferences;
import com.quanetro.stargate.R;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stubs.contacts.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Compose offers device contacts' addresses as the user types (MessageEditView.ContactListAdapter). */
@RunWith(RobolectricTestRunner.class)
public class ComposeCompletionTest {

	@Test
	public void typingAPrefixOffersTheContactsAddress() throws Exception {
		// The host answers the contacts API and the legacy one ("contacts") from the same rows.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY + ";contacts");
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		StargateApp app = (StargateApp) RuntimeEnvironment.getApplication();
		// Marks first use finished and stores the account settings in StargatePrefs; commit()
		// writes them before the activity is built and reads them.
		app.getSharedPreferences("StargatePrefs", 0).edit()
				.putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
				.putString("server_preference", "127.0.0.1:1")
				.putString("user_name_preference", "alice")
				.putString("password_preference", "alice-pass")
				.commit();
		ContentResolver cr = app.getContentResolver();
		// A local Drafts folder holds the new draft, whose row id goes into the intent's _id
		// extra.
		int drafts = (int) Folders.addFolder(cr, "Drafts", "local", "0", 1001, "0");
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Back reference 0 gives both data rows the raw contact id returned by the first operation
		// in the batch.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, "Erin Fox").build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, "erin@example.com").build());
		cr.applyBatch(ContactsContract.AUTHORITY, ops);

		long id = app.getMessageDb().createNewMessage(drafts);
		MessageEditView compose = Robolectric.buildActivity(MessageEditView.class, new Intent().putExtra("_id", id)).setup().get();
		MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) compose.findViewById(R.id.to);
		// append leaves the cursor at the end, so the token being completed is the "fo" typed
		// after the comma, not the finished bob address.
		to.append("bob@example.com, fo"); // typed: the cursor follows
		String offered = null;
		// Filtering runs off the main thread and posts its results back, so the loop sleeps and
		// idles the main looper up to 100 times, about 2 s, until the first offered row matches.
		for (int i = 0; i < 100 && !"Erin Fox <erin@example.com>".equals(offered); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			offered = ((TextView) to.getAdapter().getView(0, null, (ViewGroup) to.getParent())).getText().toString();
		}
		assertEquals("Erin Fox <erin@example.com>", offered);
	}
}
