/*
 * Connects the app's Exchange contact sync with the Android contacts provider. An instance
 * collects ContentProviderOperations in mOps through the addNew* and add*ToOps methods and commits
 * them with applyBatchOps. When a raw-contact insert is queued first, later data rows can point
 * back to it by result index 0. Static helpers read a raw contact's name, phone, email, postal,
 * organization, photo and note rows. They either fold those rows into checksums through
 * ContactsChangeDetectHandler or write them as WBXML properties through SyncHandler. Two
 * listeners, registered by registerAccountsListener, share mContext and the StargatePrefs
 * preferences to keep the app's flags in step with the device account and its automatic
 * contact-sync setting.
 */
package com.quanetro.stargate;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.QuickContact;
import android.provider.ContactsContract.RawContacts;
import android.view.View;

import com.quanetro.contacts.EditContactActivity;

import java.io.IOException;
import java.util.ArrayList;

public class SyncHandlerHelperEclair {

	/**
	 * Passed as the mask to ContentResolver.addStatusChangeListener in registerAccountsListener,
	 * so mSyncStatusObserver is told about changes in that category.
	 */
	public final static int SYNC_OBSERVER_TYPE_SETTINGS = 1;
	/**
	 * Pending provider operations, kept in the order they will run. Position 0 matters:
	 * addInsertToOps uses back reference 0 for rows of a raw contact that is not yet inserted, so
	 * addNewContactOp must be queued first in that case.
	 */
	private ArrayList<ContentProviderOperation> mOps = new ArrayList<ContentProviderOperation>();
	/**
	 * Built with no looper argument, so it is bound to the looper of the thread that creates this
	 * object, and account-change callbacks are delivered on that thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Set by registerAccountsListener and read by both listeners; it is null until that call.
	 */
	private Context mContext = null;

	/**
	 * Reads the current automatic-sync flag for the contacts authority on the app's account and
	 * writes it only when it differs from syncContacts. If no account is found, nothing changes.
	 */
	protected static void updateAutoSyncContacts(Context context, boolean syncContacts) {
		Account account = RSAccountAuthenticatorService.findRoadSyncAccount(context, null);
		if(account != null) {
			boolean autoSyncEnabled = ContentResolver.getSyncAutomatically(account, android.provider.ContactsContract.AUTHORITY);
			if (autoSyncEnabled != syncContacts) {
				ContentResolver.setSyncAutomatically(account, android.provider.ContactsContract.AUTHORITY, syncContacts);
			}
		}
	}

	protected void registerAccountsListener(final Context context) {
		// This must be stored before the listener is added. The third argument, true, asks
		// AccountManager to call the listener at once with the current accounts, and that call
		// reads mContext.
		mContext = context;
		AccountManager.get(context).addOnAccountsUpdatedListener(mAccountsUpdatedListener, mHandler, true);  
		ContentResolver.addStatusChangeListener(SYNC_OBSERVER_TYPE_SETTINGS, mSyncStatusObserver);
	}

	// Gets called by AccountManager every time accounts are added/removed. 
	private OnAccountsUpdateListener mAccountsUpdatedListener = new OnAccountsUpdateListener() {
		// The accounts are examined only when device_account_created is true. Each account is
		// compared case-insensitively on both name and type. If none matches, the flag is cleared
		// first, then EditContactActivity is disabled and StargateApp.deleteRoadSyncAccount runs.
		public void onAccountsUpdated(final Account[] accounts) {
			SharedPreferences shPrefs = mContext.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);

			boolean deviceAccountCreated = shPrefs.getBoolean("device_account_created", false);

			if (deviceAccountCreated) {
				// Make sure our bookkeeping is up to date.
				String accountName = RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_NAME;
				String accountType = RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_TYPE;
				boolean accountFound = false;

				for (Account acct : accounts) {

					if (acct.name.equalsIgnoreCase(accountName) &&
							acct.type.equalsIgnoreCase(accountType)) {

						accountFound = true;
						break;
					}
				}

				// The RoadSync account no longer exists
				if (accountFound == false) {
					SharedPreferences.Editor prefsEditor;
					prefsEditor = shPrefs.edit();
					prefsEditor.putBoolean("device_account_created", false);
					// commit writes synchronously, so the flag is already false when the cleanup
					// below starts.
					prefsEditor.commit();

					//
					// Disable Edit Contact
					//
					disableEditContact(mContext);

					//
					// Remove Account
					//
					StargateApp.deleteRoadSyncAccount(mContext);
				}
			}
		}
	};

	/**
	 * Keeps the sync_contacts_enabled preference and Android's automatic contact-sync setting for
	 * the app account in step whenever sync settings change.
	 */
	private SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {

		public void onStatusChanged(int which) {

			// Find out what our Add-On Sync Contacts checkbox is set to.
			Account account = RSAccountAuthenticatorService.findRoadSyncAccount(mContext, null);

			if (account != null) {
				SharedPreferences shPrefs = mContext.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
				// Defaults to true when the preference has never been written.
				boolean rsSyncContactsEnabled = shPrefs.getBoolean("sync_contacts_enabled", true);
				boolean androidSyncContactsEnabled = ContentResolver.getSyncAutomatically(account, android.provider.ContactsContract.AUTHORITY);

				// Do our checkbox and Android's Sync setting disagree with each other?
				if (androidSyncContactsEnabled != rsSyncContactsEnabled) {

					SharedPreferences.Editor prefsEditor;
					prefsEditor = shPrefs.edit();

					// A mismatch seen while this flag is set only removes the flag and leaves the
					// preference alone. The next mismatch without the flag is adopted. Example:
					// preference true, Android false, flag set gives only the flag removal; a
					// later call with the same values then writes false to the preference.
					boolean dirty = shPrefs.getBoolean("sync_contacts_updated_from_rs_settings", false);

					// If Android's Sync Contacts setting was updated from within RS Settings
					if (dirty) {

						prefsEditor.remove("sync_contacts_updated_from_rs_settings");
						prefsEditor.commit();

					} else {

						// Update RS's sync contacts checkbox setting to match Android's sync setting
						prefsEditor.putBoolean("sync_contacts_enabled", androidSyncContactsEnabled);
						prefsEditor.commit();

						// After adopting Android's value, a SYNC_STOP broadcast goes out and the
						// scheduler alarm is recomputed starting from the current time.
						mContext.sendBroadcast(new Intent("com.quanetro.stargate.SYNC_STOP"));
						SyncSchedulerReceiver.updateSyncSchedulerAlarm(mContext, System.currentTimeMillis());
					}
				}

			}
		}
	};

	/**
	 * Makes ungrouped contacts of the app account visible, using its ContactsContract.Settings
	 * row. A row with UNGROUPED_VISIBLE 0 is updated to true. A missing row, or a null cursor,
	 * leads to an insert with the flag set. A row whose value is already non-zero is left
	 * untouched.
	 */
	protected static void enableContactDisplayOption(ContentResolver cr) {
		// Ensure RoadSync accounts appear in the Contacts list
		ContentValues v = new ContentValues();
		// The account name and type are put in double quotes inside the selection text rather than
		// bound as arguments; the same text is built again for the update below.
		Cursor cur = cr.query(ContactsContract.Settings.CONTENT_URI, new String[]{ContactsContract.Settings.UNGROUPED_VISIBLE}, 
				ContactsContract.Settings.ACCOUNT_NAME + "= \"" + RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_NAME + "\" AND " + 
						ContactsContract.Settings.ACCOUNT_TYPE + "= \"" + RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_TYPE + "\"", null, null);

		if ((cur != null) && (cur.getCount() > 0) && cur.moveToFirst()) {
			int groupListSetting = cur.getInt(0);
			if(groupListSetting == 0) { // No contacts are appearing in the list
				v.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);

				cr.update(ContactsContract.Settings.CONTENT_URI, v, ContactsContract.Settings.ACCOUNT_NAME + "= \"" + RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_NAME + "\" AND " + 
						ContactsContract.Settings.ACCOUNT_TYPE + "= \"" + RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_TYPE + "\"", null);
			}
		}
		else {
			// No settings record for this account type/name - try to insert it.
			v.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
			v.put(ContactsContract.Settings.ACCOUNT_NAME,RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_NAME);
			v.put(ContactsContract.Settings.ACCOUNT_TYPE,RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_TYPE);
			cr.insert(ContactsContract.Settings.CONTENT_URI, v);
		}
		// Closed after either branch; in the insert branch the cursor may be null.
		if (cur != null) {
			cur.close();
		}
	}

	// Disables the Edit Contact activity if it is not already disabled.
	protected static void disableEditContact(Context context) {
		ComponentName cn = new ComponentName(context, EditContactActivity.class);
		int cs = context.getPackageManager().getComponentEnabledSetting(cn);
		// The current state is checked first so an already-disabled component is not set again.
		// DONT_KILL_APP keeps the running process alive when the state changes.
		if(cs != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
			context.getPackageManager().setComponentEnabledSetting(cn,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}   

	/**
	 * Queues the insert of a new raw contact under the app account, marked SYNC1 "true" so
	 * findNewRSContactsCreatedOutsideOfRS does not pick it up. A non-null id is also stored as
	 * SOURCE_ID. Queue this before any addInsertToOps call with a negative id, because those rows
	 * refer to result 0.
	 */
	public void addNewContactOp(Context context, String id) {
		Account account = RSAccountAuthenticatorService.getRoadSyncAccount(context);
		if (id == null) {
			mOps.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, account.type)
					.withValue(RawContacts.ACCOUNT_NAME, account.name)
					.withValue(RawContacts.SYNC1, "true")
					.build());
		} else {
			// Include the Exchange id as the source id of the new row.
			mOps.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, account.type)
					.withValue(RawContacts.ACCOUNT_NAME, account.name)
					.withValue(RawContacts.SYNC1, "true")
					.withValue(RawContacts.SOURCE_ID, id)
					.build());
		}

	}

	/**
	 * Deletes the raw contact whose id is passed as text. CALLER_IS_SYNCADAPTER=true makes the
	 * provider remove the row outright rather than only flag it deleted. Returns the provider's
	 * count of deleted rows, which is 0 for an unknown id.
	 */
	protected static int RemoveContactFromDb(ContentResolver contactsDb, String aContact) {
		Uri uri = Uri.withAppendedPath(RawContacts.CONTENT_URI, aContact);
		uri = uri.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build();
		int ret = contactsDb.delete(uri,null,null);
		return ret;
	}

	/**
	 * Returns an open cursor of _ID values for raw contacts of the app's account type that are
	 * marked SYNC1 "true". The provider may return null, and the caller must close the cursor.
	 */
	protected static Cursor RemoveContactsFromDbCursor(ContentResolver cr) {
		// Find the ID of all contacts with our Sync Column value set

		Cursor cur = null;
		cur = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID},
				RawContacts.SYNC1 + "='true' AND " + RawContacts.ACCOUNT_TYPE + "='" + RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_TYPE + "'", null, null);

		return cur;
	}

	/**
	 * Returns -1 when the cursor has no _ID column.
	 */
	protected static int getRawContactsIdColumnIndex(Cursor cur) {
		return cur.getColumnIndex(RawContacts._ID);
	}

	/**
	 * Sends all of mOps to the contacts authority as one batch. Any exception is printed and
	 * swallowed, so a null return is the only sign of failure, and callers must check for it.
	 */
	public ContentProviderResult[] applyBatchOps(ContentResolver contactsDb) {
		ContentProviderResult[] res = null;
		try {
			res = contactsDb.applyBatch(ContactsContract.AUTHORITY, mOps);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	protected long applyBatchOpsAndReturnId(ContentResolver contactsDb) {   
		ContentProviderResult[] res = applyBatchOps(contactsDb);
		long id = -1L;        
		if (res != null) {
			// The id is taken from the first result, so the first queued operation must be the
			// raw-contact insert from addNewContactOp. Example: a result uri ending in
			// /raw_contacts/57 gives 57, while a failed batch leaves -1.
			id = ContentUris.parseId(res[0].uri);
		}
		return id;
	}

	/**
	 * Resets val and fills it for one data row. The MIME type is always set. The type column is
	 * set only when typeColumn is given and typeVal is not -1. Up to two value columns follow,
	 * each written even when its data is null.
	 */
	private ContentValues addContactInfoToValues(ContentValues val, String type, String typeColumn, int typeVal, String valColumn, String valData, String valColumn2, String valData2) {
		val.clear();
		val.put(Data.MIMETYPE, type);
		if (typeColumn != null && typeVal != -1) {
			val.put(typeColumn, typeVal);
		}
		if (valColumn != null) {
			val.put(valColumn, valData);
		}
		if (valColumn2 != null) {
			val.put(valColumn2, valData2);
		}
		return val;
	}    

	/**
	 * A negative id means the raw contact is being inserted in the same batch, so RAW_CONTACT_ID
	 * comes from result 0 by back reference; StructuredName.RAW_CONTACT_ID names the same column
	 * as Data.RAW_CONTACT_ID. Otherwise the known id is written directly. Example: after
	 * addNewContactOp, an id of -1 links the row to the newly inserted raw contact.
	 */
	public void addInsertToOps(ContentValues val, long id){
		if (id < 0L) {
			mOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
							.withValues(val)
							.build());
		} else {             
			mOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
					.withValues(val)
					.build());
		}
	}

	/**
	 * Queued only; nothing reaches the provider until applyBatchOps runs.
	 */
	public void addUpdateToOps(Uri uri,  ContentValues val){
		mOps.add(ContentProviderOperation.newUpdate(uri)
				.withValues(val)
				.build());
	}

	/**
	 * Queued like the other operations and applied in order with them by applyBatchOps.
	 */
	public void addDeleteToOps(Uri uri){
		mOps.add(ContentProviderOperation.newDelete(uri)
				.build());
	}

	/**
	 * Queues, but does not apply, a change to the raw contact's structured name. It reads the last
	 * name row, compares all four fields with checkForChangedNameValues, and queues an update of
	 * that row only if a field differs. With no name row it queues an insert. Identical values
	 * queue nothing.
	 */
	public void addOrUpdateName(ContentResolver cr, long rawContactId, String displayName, String firstName, String middleName, String lastName) {
		boolean needToSave = false;
		long dataID = -1;
		Cursor cur = cr.query(
				Data.CONTENT_URI,
				new String[]{ 
						Data._ID,
						StructuredName.DISPLAY_NAME, 
						StructuredName.GIVEN_NAME, 
						StructuredName.MIDDLE_NAME, 
						StructuredName.FAMILY_NAME 
				}, 
				Data.RAW_CONTACT_ID + "=? AND " + 
						Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'", 
						new String[]{String.valueOf(rawContactId)},
						null);            

		try {
			// moveToLast means that, when several name rows exist, only the last one is compared
			// and updated; BuildSyncContactNameData reads the same row.
			if (cur != null && cur.moveToLast()) {
				dataID = cur.getLong(cur.getColumnIndex(Data._ID));
				String oldDisplayName = cur.getString(cur.getColumnIndex(StructuredName.DISPLAY_NAME));
				String oldFirstName = cur.getString(cur.getColumnIndex(StructuredName.GIVEN_NAME));
				String oldMiddleName = cur.getString(cur.getColumnIndex(StructuredName.MIDDLE_NAME));
				String oldLastName = cur.getString(cur.getColumnIndex(StructuredName.FAMILY_NAME));
				needToSave = checkForChangedNameValues(oldDisplayName, oldFirstName, oldMiddleName, oldLastName, 
													   displayName, firstName, middleName, lastName);   
			}           
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		// dataID stays -1 only when no name row was read.
		if(dataID != -1) {
			if (needToSave) {
				Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, dataID);
				ContentValues data = new ContentValues();
				addNewUpdateOpName(data, rawContactId, uri, displayName, firstName, middleName, lastName);
			}
		}
		else {
			ContentValues v = new ContentValues();
			addNewInsertOpName(v, rawContactId, displayName, firstName, middleName, lastName);
		}
	}

	/**
	 * Returns true at the first field that differs, checked in the order display, given, middle,
	 * family. Returns false only when all four match under compareStrings.
	 */
	public boolean checkForChangedNameValues(String oldDisplayName, String oldFirstName, String oldMiddleName, 
			 String oldLastName, String newDisplayName, String newFirstName, 
			 String newMiddleName, String newLastName) {
		if(compareStrings(oldDisplayName, newDisplayName) == false)
			return true;
		if(compareStrings(oldFirstName, newFirstName) == false)
			return true;
		if(compareStrings(oldMiddleName, newMiddleName) == false)
			return true;
		return compareStrings(oldLastName, newLastName) == false;
	}

	/**
	 * Null-aware equality: two nulls are equal, while null and any string, even "", are not.
	 * Otherwise String.equals decides, so case matters; "Ann" and "ann" give false.
	 */
	public boolean compareStrings(String s1, String s2) {
		// If one is null and the other isn't...
		if((s1 == null) && (s2 != null)) {
			return false;
		}
		else if((s1 != null) && (s2 == null)) {
			return false;
		}
		//if both are null... 
		else if((s1 == null) && (s2 == null)) {
			return true;
		}
		else {
			if(s1.equals(s2))
				return true;
			return false;
		}

	}

	/**
	 * Marks the new name row primary and queues it through addInsertToOps, so a negative contactId
	 * links it to the raw contact inserted in the same batch.
	 */
	public void addNewInsertOpName(ContentValues v, long contactId, String displayName, String firstName, String middleName, String lastName) {
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		addNameFieldsToValues(v, displayName, firstName, middleName, lastName);
		v.put(Data.IS_PRIMARY, 1);
		addInsertToOps(v, contactId);
	}

	/**
	 * Writes all four name fields into v, nulls included, so a null argument clears that column in
	 * the row instead of leaving the old value.
	 */
	public void addNewUpdateOpName(ContentValues v, long contactId, Uri uri, String displayName, String firstName, String middleName, String lastName) {
		// updates the name row at uri
		addNameFieldsToValues(v, displayName, firstName, middleName, lastName);
		addUpdateToOps(uri, v);
	}

	/**
	 * Every column is always set, either to the string or explicitly to null; the explicit nulls
	 * are what let an update clear a field.
	 */
	public static void addNameFieldsToValues(ContentValues val, String displayName, String firstName, String middleName, String lastName) {
		if (displayName != null) {
			val.put(StructuredName.DISPLAY_NAME, displayName);
		} else {
			val.putNull(StructuredName.DISPLAY_NAME); 
		}
		if (firstName != null) {
			val.put(StructuredName.GIVEN_NAME, firstName);
		} else {
			val.putNull(StructuredName.GIVEN_NAME);
		}
		if (middleName != null) {
			val.put(StructuredName.MIDDLE_NAME, middleName); 
		} else {
			val.putNull(StructuredName.MIDDLE_NAME);
		}
		if (lastName != null) {
			val.put(StructuredName.FAMILY_NAME, lastName); 
		} else {
			val.putNull(StructuredName.FAMILY_NAME); 
		}
	}    

	/**
	 * Resets v and queues a primary photo row holding the image bytes when they are given. With no
	 * bytes and isNew true, nothing is queued.
	 */
	public void addNewInsertOpPhoto(ContentValues v, long contactId, byte[] imageData, boolean isNew) {
		v.clear();
		if (imageData != null) {
			v.put(Data.RAW_CONTACT_ID, contactId);
			v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			v.put(Photo.PHOTO, imageData);
			v.put(Data.IS_PRIMARY, 1);
			addInsertToOps(v, contactId);
		} else if (isNew == false) { // Existing contact without image data: clear its photo
			v.put(Data.RAW_CONTACT_ID, contactId);
			v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			v.putNull(Photo.PHOTO);
			v.put(Data.IS_PRIMARY, 1);
			addInsertToOps(v, contactId);
		}
	}

	/**
	 * Always queues an update of the row at uri; with null bytes, the photo column is set to null.
	 */
	public void addNewUpdateOpPhoto(ContentValues val, long contactId, Uri uri, byte[] imageData) {
		val.clear();
		if (imageData != null) {
			val.put(Data.RAW_CONTACT_ID, contactId);
			val.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			val.put(Photo.PHOTO, imageData);
			val.put(Data.IS_PRIMARY, 1);
			addUpdateToOps(uri, val);
		} else {
			val.put(Data.RAW_CONTACT_ID, contactId);
			val.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			val.putNull(Photo.PHOTO);
			val.put(Data.IS_PRIMARY, 1);
			addUpdateToOps(uri, val);
		}
	}

	/**
	 * These four wrappers differ only in the Phone type constant they pass to addNewInsertOpPhone.
	 */
	protected void addNewInsertOpPhoneHome(ContentValues val, long contactId, String phoneNumber, String mainPhone){
		addNewInsertOpPhone(val, contactId, phoneNumber, Phone.TYPE_HOME, mainPhone); 
	}

	protected void addNewInsertOpPhoneMobile(ContentValues val, long contactId, String phoneNumber, String mainPhone){
		addNewInsertOpPhone(val, contactId, phoneNumber, Phone.TYPE_MOBILE, mainPhone); 
	}    

	protected void addNewInsertOpPhoneWork(ContentValues val, long contactId, String phoneNumber, String mainPhone){
		addNewInsertOpPhone(val, contactId, phoneNumber, Phone.TYPE_WORK, mainPhone); 
	}

	protected void addNewInsertOpPhoneFaxWork(ContentValues val, long contactId, String phoneNumber, String mainPhone){
		addNewInsertOpPhone(val, contactId, phoneNumber, Phone.TYPE_FAX_WORK, mainPhone); 
	}

	/**
	 * Null numbers are skipped. The row is primary (1) only when mainPhone equals phoneNumber
	 * exactly as strings, otherwise 0. Formatting differences, such as an added space, make the
	 * two unequal.
	 */
	protected void addNewInsertOpPhone(ContentValues val, long contactId, String phoneNumber, int type, String mainPhone){
		if (phoneNumber != null) {
			addContactInfoToValues(val, Phone.CONTENT_ITEM_TYPE, Phone.TYPE, type, Phone.NUMBER, phoneNumber, null, null);
			if ((mainPhone != null) && (mainPhone.equals(phoneNumber)==true)) {
				val.put(Data.IS_PRIMARY, 1);
			} else {
				val.put(Data.IS_PRIMARY, 0);
			}
			addInsertToOps(val, contactId);
		}
	}    

	/**
	 * Queued whatever the note holds, so a null note still adds a Note row with a null value. No
	 * type column is set because -1 is passed.
	 */
	protected void addNewInsertOpNote(ContentValues val, long contactId, String note) {
		addContactInfoToValues(val, Note.CONTENT_ITEM_TYPE, null, -1, Note.NOTE, note, null, null);
		addInsertToOps(val, contactId);
	}

	/**
	 * Wrapper fixing the type to Email.TYPE_OTHER.
	 */
	protected void addNewInsertOpEmailOther(ContentValues val, long contactId, String emailAddress){
		addNewInsertOpEmail(val, contactId, emailAddress, Email.TYPE_OTHER);
	}

	/**
	 * Null addresses are skipped; the address goes into Email.DATA with the given type.
	 */
	protected void addNewInsertOpEmail(ContentValues val, long contactId, String emailAddress, int type){
		if (emailAddress != null) {
			addContactInfoToValues(val, Email.CONTENT_ITEM_TYPE, Email.TYPE, type, Email.DATA, emailAddress, null, null);
			addInsertToOps(val, contactId);
		}
	}    

	/**
	 * This wrapper and the two below pass TYPE_HOME, TYPE_WORK and TYPE_OTHER to
	 * addNewInsertOpPostal.
	 */
	protected void addNewInsertOpPostalHome(ContentValues val, long contactId, String street, String city, String state, String zip, String country){
		addNewInsertOpPostal(val, contactId, street, city, state, zip, country, StructuredPostal.TYPE_HOME);
	}    

	protected void addNewInsertOpPostalWork(ContentValues val, long contactId, String street, String city, String state, String zip, String country){
		addNewInsertOpPostal(val, contactId, street, city, state, zip, country, StructuredPostal.TYPE_WORK);
	}

	protected void addNewInsertOpPostalOther(ContentValues val, long contactId, String street, String city, String state, String zip, String country){
		addNewInsertOpPostal(val, contactId, street, city, state, zip, country, StructuredPostal.TYPE_OTHER);
	}

	/**
	 * The row is queued only when at least one of the five parts is non-null; with all parts
	 * absent, nothing is queued. A type of -1 leaves the type column unset.
	 */
	protected void addNewInsertOpPostal(ContentValues val, long contactId, String street, String city, String state, String zip, String country, int type){
		val.clear();
		val.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		if (type != -1) {
			val.put(StructuredPostal.TYPE, type);
		}
		if (street != null || city != null || state != null || zip != null || country != null) {
			addPostalFieldsToValues(val, street, city, state, zip, country);
			addInsertToOps(val, contactId);
		}
	}

	/**
	 * As with addNameFieldsToValues, every column is set, with explicit nulls for missing parts.
	 * state is stored in REGION and zip in POSTCODE.
	 */
	public static void addPostalFieldsToValues(ContentValues val, String street, String city, String state, String zip, String country) {
		if (street != null) {
			val.put(StructuredPostal.STREET, street);
		} else {
			val.putNull(StructuredPostal.STREET); 
		}
		if (city != null) {
			val.put(StructuredPostal.CITY, city);
		} else {
			val.putNull(StructuredPostal.CITY);
		}
		if (state != null) {
			val.put(StructuredPostal.REGION, state);
		} else {
			val.putNull(StructuredPostal.REGION); 
		}
		if (zip != null) {
			val.put(StructuredPostal.POSTCODE, zip); 
		} else {
			val.putNull(StructuredPostal.POSTCODE); 
		}
		if (country != null) {
			val.put(StructuredPostal.COUNTRY, country); 
		} else {
			val.putNull(StructuredPostal.COUNTRY); 
		}
	}    

	/**
	 * Queued when either company or title is present. The row is always typed TYPE_WORK, the only
	 * organization type that getOrgChecksum and BuildSyncContactOrganizationData read back.
	 */
	protected void addNewInsertOpOrganization(ContentValues val, long contactId, String company, String title){
		if (company != null || title != null) {
			addContactInfoToValues(val, Organization.CONTENT_ITEM_TYPE, Organization.TYPE, Organization.TYPE_WORK, Organization.COMPANY, company, Organization.TITLE, title);
			addInsertToOps(val, contactId);
		}
	}

	/**
	 * Despite the name, this queues an update, setting SOURCE_ID on an existing raw contact in its
	 * own batch applied at once, outside mOps. It does nothing for a null id or a contactId of 0
	 * or less. Any exception is printed and swallowed.
	 */
	protected static void addAndApplyNewInsertOpSourceId(ContentResolver ctntResolver, long contactId, String exchange_id) {
		if ((exchange_id == null) || (contactId <= 0)) {
			return;
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder cb = ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI);
		cb.withValue(RawContacts.SOURCE_ID, exchange_id);
		cb.withSelection(RawContacts._ID+"="+contactId, null);
		ops.add(cb.build());
		try {
			ctntResolver.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the data kinds this class writes for one raw contact, each through
	 * SyncHandler.RemoveContactData. That covers phone rows of type below 5 (custom 0, home,
	 * mobile, work, work fax), email and postal rows of type below 4 (custom 0, home, work,
	 * other), work organization rows, photo rows and note rows. Name rows are not in the list.
	 */
	protected static void removeContactData(SyncHandler syncHandler, ContentResolver cr, long rawContactId) {
		String[] aRawId = new String[] { String.valueOf(rawContactId) };
		syncHandler.RemoveContactData(cr,Data.CONTENT_URI,Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Phone.CONTENT_ITEM_TYPE+"' AND (" + Phone.TYPE + " < 5 )", aRawId);
		syncHandler.RemoveContactData(cr,Data.CONTENT_URI,Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Email.CONTENT_ITEM_TYPE+"' AND (" + Email.TYPE + " < 4 )", aRawId);
		syncHandler.RemoveContactData(cr,Data.CONTENT_URI,Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+StructuredPostal.CONTENT_ITEM_TYPE+"' AND (" + StructuredPostal.TYPE + " < 4 )", aRawId);
		syncHandler.RemoveContactData(cr,Data.CONTENT_URI,Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Organization.CONTENT_ITEM_TYPE+"' AND (" + Organization.TYPE + " = " + Organization.TYPE_WORK + " )", aRawId);

		// Remove the photo data
		removeContactPhotoData(syncHandler, cr, rawContactId);

		syncHandler.RemoveContactData(cr,Data.CONTENT_URI,Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Note.CONTENT_ITEM_TYPE+"'",aRawId);
	}

	/**
	 * Removes only the photo rows of the raw contact.
	 */
	protected static void removeContactPhotoData(SyncHandler syncHandler, ContentResolver cr, long rawContactId) {
		String[] aRawId = new String[] { String.valueOf(rawContactId) };
		syncHandler.RemoveContactData(cr,Data.CONTENT_URI,Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Photo.CONTENT_ITEM_TYPE+"'",aRawId);                                
	}           

	/**
	 * Writes up to three email addresses as the consecutive tokens 283, 284 and 285, in the
	 * provider's row order. Column 1 is requested as StructuredName.DISPLAY_NAME, which names the
	 * same data1 column that holds an email row's address. Example: four email rows send only the
	 * first three.
	 */
	protected static void BuildSyncContactEmailData(ContentResolver cr, long contactId, WbxmlParser wbxml) throws IOException {
		Cursor contactEmails = cr.query(Data.CONTENT_URI, new String[]{ Data._ID, StructuredName.DISPLAY_NAME, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME }, 
				Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Email.CONTENT_ITEM_TYPE+"'", new String[]{String.valueOf(contactId)}, null);

		int i = 0;

		if (contactEmails != null) {
			try {
				// At most three addresses, sent as Email1Address onwards
				while(contactEmails.moveToNext() && (i < 3)) {
					SyncHandler.BuildSyncContactStringProperty(wbxml,contactEmails.getString(1),283 + i);
					i++;
				}
			} finally {
				contactEmails.close();
			}
		}
	}

	/**
	 * Sends at most one address per type, the first row of that type. Home goes to tokens 289–293,
	 * work to 269–273 and other to 301–305, each block in the order city, country, postcode,
	 * region, street. Rows of any other type, such as custom, are ignored.
	 */
	protected static void BuildSyncContactPostalData(ContentResolver cr, long contactId, WbxmlParser wbxml) throws IOException {
		Cursor contactAddress = cr.query(Data.CONTENT_URI, new String[]{ Data._ID, StructuredPostal.TYPE, StructuredPostal.LABEL, 
				StructuredPostal.STREET, StructuredPostal.CITY, 
				StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY }, 
				Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+StructuredPostal.CONTENT_ITEM_TYPE+"'", new String[]{String.valueOf(contactId)}, null);

		boolean hasHomeAddress = false;
		boolean hasWorkAddress = false;
		boolean hasOtherAddress = false;

		if(contactAddress != null) {
			try {
				while (contactAddress.moveToNext()) {
					// Index 1 is StructuredPostal.TYPE, the second column of the projection.
					int addrType = contactAddress.getInt(1); 
					if ((addrType == StructuredPostal.TYPE_HOME) && (hasHomeAddress == false)) {
						hasHomeAddress = true;
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.CITY)), 289);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.COUNTRY)), 290);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.POSTCODE)), 291);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.REGION)), 292);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.STREET)), 293);
					}
					else if ((addrType == StructuredPostal.TYPE_WORK) && (hasWorkAddress == false)){
						hasWorkAddress = true;
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.CITY)), 269);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.COUNTRY)), 270);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.POSTCODE)), 271);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.REGION)), 272);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.STREET)), 273);
					}
					else if ((addrType == StructuredPostal.TYPE_OTHER) && (hasOtherAddress == false)) {
						hasOtherAddress = true;
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.CITY)), 301);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.COUNTRY)), 302);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.POSTCODE)), 303);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.REGION)), 304);
						SyncHandler.BuildSyncContactStringProperty(wbxml, contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.STREET)), 305);
					}
				}
			} finally {
				contactAddress.close();
			}
		}
	}

	/**
	 * Uses the last name row, as addOrUpdateName does. It sends the display, given, family and
	 * middle names as tokens 286, 287, 297 and 298. Nothing is sent when the contact has no name
	 * row.
	 */
	protected static void BuildSyncContactNameData(ContentResolver cr, long contactId, WbxmlParser wbxml) throws IOException {
		Cursor contactName = cr.query(Data.CONTENT_URI, new String[]{Data._ID, StructuredName.DISPLAY_NAME, 
				StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME }, 
				Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+StructuredName.CONTENT_ITEM_TYPE+"'", new String[]{String.valueOf(contactId)}, null);

		if(contactName != null) {
			try {
				if(contactName.moveToLast()) {
					SyncHandler.BuildSyncContactStringProperty(wbxml, contactName.getString(contactName.getColumnIndex(StructuredName.DISPLAY_NAME)), 286);
					SyncHandler.BuildSyncContactStringProperty(wbxml, contactName.getString(contactName.getColumnIndex(StructuredName.GIVEN_NAME)), 287);
					SyncHandler.BuildSyncContactStringProperty(wbxml, contactName.getString(contactName.getColumnIndex(StructuredName.FAMILY_NAME)), 297);
					SyncHandler.BuildSyncContactStringProperty(wbxml, contactName.getString(contactName.getColumnIndex(StructuredName.MIDDLE_NAME)), 298);
				}
			} finally {
				contactName.close();
			}
		}   
	}

	/**
	 * Folds at most three email addresses into the running checksum, in the provider's row order.
	 * This is the same cap BuildSyncContactEmailData uses, so a fourth address cannot change the
	 * value. With no rows, the input checksum comes back unchanged.
	 */
	protected static int getEmailChecksum(ContentResolver cr, long contactId, int contMethChecksum) {
		Cursor contactEmails = cr.query(
				Data.CONTENT_URI,
				new String[]{ 
						Data._ID, 
						Email.DATA, 
						Email.TYPE,
						Email.LABEL
				}, 
				Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Email.CONTENT_ITEM_TYPE+"'", 
				new String[]{String.valueOf(contactId)}, 
				null);

		int i = 0;
		int runningChecksum = contMethChecksum;

		if (contactEmails != null) {
			try {
				while(contactEmails.moveToNext() && (i < 3)) {
					String email = contactEmails.getString(1);
					i++;
					runningChecksum = ContactsChangeDetectHandler.checksumFromString(email, runningChecksum);
				}    			
			} finally {
				contactEmails.close();
			}
		}
		return runningChecksum;
	}

	/**
	 * Folds in the first home, work and other address, in the order the rows arrive. For each one,
	 * it folds street, city, region, postcode and country, then the type number itself, so the
	 * same address moved from home to work changes the result. Other types are skipped.
	 */
	protected static int getPostalChecksum(ContentResolver cr, long contactId, int contMethChecksum) {
		Cursor contactAddress = cr.query(
				Data.CONTENT_URI,
				new String[]{
						Data._ID,
						StructuredPostal.TYPE, 
						StructuredPostal.LABEL,
						StructuredPostal.STREET,
						StructuredPostal.CITY,
						StructuredPostal.REGION,
						StructuredPostal.POSTCODE,
						StructuredPostal.COUNTRY
				}, 
				Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+StructuredPostal.CONTENT_ITEM_TYPE+"'",
				new String[]{String.valueOf(contactId)}, 
				null);

		int runningChecksum = contMethChecksum;

		if(contactAddress != null) {
			try {
				// On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop never
				// runs and the input checksum is returned.
				contactAddress.moveToFirst();
				boolean hasHomeAddress = false;
				boolean hasWorkAddress = false;
				boolean hasOtherAddress = false;    			
				
				while (contactAddress.isAfterLast() == false) {
					int type = contactAddress.getInt(contactAddress.getColumnIndex(StructuredPostal.TYPE));
					
					if ((type == StructuredPostal.TYPE_HOME) && (hasHomeAddress == false)) {
						hasHomeAddress = true;
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.STREET)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.CITY)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.REGION)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.POSTCODE)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.COUNTRY)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromInt(type, runningChecksum);
					}
					else if ((type == StructuredPostal.TYPE_WORK) && (hasWorkAddress == false)) {
						hasWorkAddress = true;
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.STREET)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.CITY)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.REGION)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.POSTCODE)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.COUNTRY)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromInt(type, runningChecksum);
					}
					else if ((type == StructuredPostal.TYPE_OTHER) && (hasOtherAddress == false)) {
						hasOtherAddress = true;
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.STREET)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.CITY)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.REGION)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.POSTCODE)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromString(contactAddress.getString(contactAddress.getColumnIndex(StructuredPostal.COUNTRY)), runningChecksum);
						runningChecksum = ContactsChangeDetectHandler.checksumFromInt(type, runningChecksum); 
					}

					contactAddress.moveToNext();
				}
			} finally {
				contactAddress.close();
			}
		}

		return runningChecksum;
	}

	/**
	 * Email rows are folded in before postal rows, as the writer does; swapping the order changes every stored value.
	 */
	public static int getContMethChecksum(ContentResolver cr, long contactId) {
		// With neither email nor postal rows, both helpers return their input unchanged, so such a
		// contact yields 0.
		int contMethChecksum = 0;

		// emails before postal rows, the order SyncHandler folds them in when it writes the contact
		contMethChecksum = getEmailChecksum(cr, contactId, contMethChecksum);
		contMethChecksum = getPostalChecksum(cr, contactId, contMethChecksum);

		return contMethChecksum;
	}

	/**
	 * Unlike BuildSyncContactNameData, which reads only the last name row, this folds every name
	 * row, each as display, given, middle, family. A contact with no name row returns oldChecksum
	 * unchanged.
	 */
	protected static int getNameChecksum(ContentResolver cr, long contactId, int oldChecksum) {
		int runningChecksum = oldChecksum;
		Cursor contactName = cr.query(
				Data.CONTENT_URI,
				new String[]{
						Data._ID, 
						StructuredName.DISPLAY_NAME, 
						StructuredName.GIVEN_NAME, 
						StructuredName.MIDDLE_NAME, 
						StructuredName.FAMILY_NAME 
				}, 
				Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+StructuredName.CONTENT_ITEM_TYPE+"'", 
				new String[]{String.valueOf(contactId)}, 
				null);

		if(contactName != null) {
			try {
				while(contactName.moveToNext()) {

					String displayName = contactName.getString(contactName.getColumnIndex(StructuredName.DISPLAY_NAME));
					String firstName = contactName.getString(contactName.getColumnIndex(StructuredName.GIVEN_NAME));
					String lastName = contactName.getString(contactName.getColumnIndex(StructuredName.FAMILY_NAME));
					String middleName = contactName.getString(contactName.getColumnIndex(StructuredName.MIDDLE_NAME));

					runningChecksum = ContactsChangeDetectHandler.checksumFromString(displayName, runningChecksum);
					runningChecksum = ContactsChangeDetectHandler.checksumFromString(firstName, runningChecksum);
					// middle before last, the order SyncHandler folds them in
					runningChecksum = ContactsChangeDetectHandler.checksumFromString(middleName, runningChecksum);
					runningChecksum = ContactsChangeDetectHandler.checksumFromString(lastName, runningChecksum);
				}
			} finally {
				contactName.close();
			}
		}
		return runningChecksum;
	}

	/**
	 * Walks photo rows while their IS_PRIMARY value is non-zero and keeps the bytes of the last
	 * one seen. The walk stops at the first non-primary row, so a non-primary first row yields
	 * null, as does having no photo rows.
	 */
	protected static byte[] getContactPhotoData(ContentResolver cr, long contactId) {
		byte[] result = null;

		Cursor c = cr.query(Data.CONTENT_URI, new String[]{ Data._ID, Photo.PHOTO, Phone.IS_PRIMARY }, 
				Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Photo.CONTENT_ITEM_TYPE+"'", new String[]{String.valueOf(contactId)}, null);

		if (c != null) {
			try{
				while(c.moveToNext() && c.getInt(2) != 0) {
					result = c.getBlob(1);
				}
			} finally {
				c.close();
			}
		}

		return result;
	}

	// Retrieve the aggregated (linked) version of the photo instead of the raw contact's version of it
	protected static byte[] getAggregateContactPhotoData(ContentResolver cr, long contactId) {
		byte[] result = null;
		Cursor c = null;
		// Maps the raw contact to its aggregate contact id; this is -1 when no raw contact
		// matches, and the photo query below then runs with that id.
		long contactIdFromRawContact = queryForContactIdFromRawContactId(cr,contactId);
		final Uri photoUri;
		try {
			// The photo directory of the aggregate contact is queried. Only the first row's bytes
			// are used, and null comes back when there is no row.
			photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactIdFromRawContact),Contacts.Photo.CONTENT_DIRECTORY);
			c = cr.query(photoUri, new String[]{ Contacts.Photo.PHOTO }, null, null, null);
			if ((c != null) && (c.moveToFirst())) {
				result = c.getBlob(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Returns the CONTACT_ID of the given raw contact, or -1 when no row matches or the query
	 * returns null.
	 */
	public static long queryForContactIdFromRawContactId(ContentResolver cr, long rawContactId) {
		Cursor c = null;
		long contactId = -1;
		try {
			c = cr.query(RawContacts.CONTENT_URI, new String[]{ RawContacts.CONTACT_ID }, RawContacts._ID + "=" + rawContactId, null, null);
			if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
				contactId = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return contactId;
	}

	// Gets a Cursor to the raw contacts matching the given email address
	protected static Cursor getRawContactListFromEmail(ContentResolver cr, String email) {
		Cursor result = cr.query(Data.CONTENT_URI, 
				new String[]{ Data.RAW_CONTACT_ID, Email.DATA, Data.MIMETYPE}, 
				"UPPER("+Email.DATA+") GLOB ? AND "+Data.MIMETYPE+"= \"" + Email.CONTENT_ITEM_TYPE + "\"", new String[]{ email.toUpperCase() }, null);
		return result;
	}

	/**
	 * Returns the raw contact id of the last matching row with a non-null id, not the first, or -1
	 * when none match. Rows from any account count.
	 */
	protected static long getRawContactIdFromEmail(ContentResolver cr, String email) {
		long rawId = -1L;
		Cursor result = null;

		try {
			result = getRawContactListFromEmail(cr, email);          
			if(result != null) {
				while(result.moveToNext()) {
					if(!result.isNull(0))
						rawId = result.getLong(result.getColumnIndex(Data.RAW_CONTACT_ID));                                    	
				}
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}

		return rawId;
	}

	/**
	 * Checks each matching row's raw contact against the app's account type with a second query
	 * and returns the first one that belongs to it, or -1. The per-row cursor is closed and reset
	 * inside the loop, so at most one is open at a time.
	 */
	protected static long getFirstRSRawContactIdFromEmail(ContentResolver cr, String email) {
		long rawId = -1L;
		Cursor result = null;
		Cursor rawResult = null;
		try {
			result = getRawContactListFromEmail(cr, email);          
			if(result != null) {
				while(result.moveToNext()) {
					if(!result.isNull(0)){
						long thisId = result.getLong(result.getColumnIndex(Data.RAW_CONTACT_ID));
						try {
							rawResult = cr.query(RawContacts.CONTENT_URI, 
									new String[]{ RawContacts._ID }, 
									RawContacts._ID + "=" + thisId + " AND " + RawContacts.ACCOUNT_TYPE + "='" + RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_TYPE + "'", null, null);
							if ((rawResult != null) && (rawResult.moveToFirst()) && (rawResult.getCount() >= 1)) {
								rawId = thisId;
								break;
							}
						} finally {
							if (rawResult != null) {
								rawResult.close(); rawResult = null;
							}
						}
					}
				}
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}

		return rawId;
	}

	protected static void registerRawContactsContentObserver(ContentResolver cr, ContentObserver mPeopleContentObserver) {
		// Passing true also delivers changes to descendant uris, such as a single raw contact's
		// uri, to the observer.
		cr.registerContentObserver(RawContacts.CONTENT_URI, true, mPeopleContentObserver);
	}

	/**
	 * Queries the raw contact's entity directory, which returns one row per data item with the raw
	 * contact's own columns repeated. Projection positions: SOURCE_ID 0, DATA_ID 1, MIMETYPE 2,
	 * DATA1 to DATA4 at 3 to 6, DATA15 7, IS_PRIMARY 8, DELETED 9. The caller closes the cursor.
	 */
	protected static Cursor getRawContactsCursorFromId(ContentResolver cr, long rawId) {
		Uri contactUri = Uri.withAppendedPath(RawContacts.CONTENT_URI, Long.toString(rawId));
		Uri rawContactUri = Uri.withAppendedPath(contactUri, RawContacts.Entity.CONTENT_DIRECTORY);
		return cr.query(rawContactUri, new String[] {RawContacts.SOURCE_ID, RawContacts.Entity.DATA_ID, RawContacts.Entity.MIMETYPE, RawContacts.Entity.DATA1, RawContacts.Entity.DATA2, RawContacts.Entity.DATA3, RawContacts.Entity.DATA4, RawContacts.Entity.DATA15, RawContacts.Entity.IS_PRIMARY, RawContacts.DELETED }, null, null, null);
	}

	/**
	 * Reads DELETED from the first row only. When it is 1, the raw contact is removed for good
	 * through RemoveContactFromDb and true is returned. An empty cursor or a missing column counts
	 * as not deleted. The cursor is left on its first row.
	 */
	public static boolean isRawContactDeleted(Cursor rawContact, ContentResolver cr, Long rawId) {
		boolean didDelete = false;
		int deleteCol = rawContact.getColumnIndex(RawContacts.DELETED);
		int deleted = 0;

		if(rawContact.moveToFirst()) {
			if(deleteCol != -1) {
				deleted = rawContact.getInt(deleteCol);
			}
		}

		if(deleted == 1) {
			RemoveContactFromDb(cr, Long.toString(rawId));
			didDelete = true;
		}

		return didDelete;
	}

	/**
	 * Maps old column names to positions in the projection of
	 * getRawContactsCursorFromSearchString: _id 0, name 1, data 2. Any other name gives -1.
	 */
	protected static int getColumnIndexFromOldCol(String col) {
		if ("data".equals(col)) {
			return 2;       
		} else if ("name".equals(col)) {
			return 1;
		} else if ("_id".equals(col)) {
			return 0;
		}
		return -1;
	}

	/**
	 * A null or "*" search lists every email row. Any other text is URI-encoded and passed to the
	 * provider's email filter. Both paths return _ID, display name and address, in that order.
	 */
	protected static Cursor getRawContactsCursorFromSearchString(ContentResolver cr, String searchString) {            
		Cursor result = null;        
		if(searchString == null || "*".equals(searchString)) {
			result = cr.query(Email.CONTENT_URI, new String[]{ Email._ID, Contacts.DISPLAY_NAME, Email.DATA}, null, null, null);
		}
		else {
			Uri uri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(searchString));
			result = cr.query(uri, new String[]{ Email._ID, Contacts.DISPLAY_NAME, Email.DATA}, null, null, null);
		}
		return result;
	}

	/**
	 * Keeps the first number of each type (home, mobile, work, work fax) and folds them in that
	 * fixed order starting from 0, including null for a type with no row. Returns 0 when the query
	 * yields null.
	 */
	protected static int getPhonesCheckSum(ContentResolver cr, long aContactId) {
		int phoneChecksum = 0;

		Cursor phones = cr.query(
				Data.CONTENT_URI,
				new String[]{ 
						Data._ID, 
						Phone.NUMBER, 
						Phone.TYPE
				}, 
				Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Phone.CONTENT_ITEM_TYPE+"'", 
				new String[]{String.valueOf(aContactId)}, 
				null);
		if(phones != null) {
			String hPhoneNumber = null;
			String mPhoneNumber = null;
			String wPhoneNumber = null;
			String wfPhoneNumber = null;

			try {            
				for(phones.moveToFirst(); phones.isAfterLast() == false; phones.moveToNext()) {
					int type = phones.getInt(2);

					if (type == Phone.TYPE_HOME && hPhoneNumber == null)
						hPhoneNumber = phones.getString(1);
					if (type == Phone.TYPE_MOBILE && mPhoneNumber == null)
						mPhoneNumber = phones.getString(1);
					if (type == Phone.TYPE_WORK && wPhoneNumber == null)
						wPhoneNumber = phones.getString(1);
					if (type == Phone.TYPE_FAX_WORK && wfPhoneNumber == null)
						wfPhoneNumber = phones.getString(1);
				}

				phoneChecksum = ContactsChangeDetectHandler.checksumFromString(hPhoneNumber, phoneChecksum);
				phoneChecksum = ContactsChangeDetectHandler.checksumFromString(mPhoneNumber, phoneChecksum);
				phoneChecksum = ContactsChangeDetectHandler.checksumFromString(wPhoneNumber, phoneChecksum);
				phoneChecksum = ContactsChangeDetectHandler.checksumFromString(wfPhoneNumber, phoneChecksum);

			} finally {
				phones.close();
			}
		}

		return phoneChecksum;
	}

	/**
	 * Picks the first number of each of the four types, as getPhonesCheckSum does. It passes them
	 * to BuildSyncContactStringProperty as work fax 274, work 275, home 295 and mobile 299,
	 * handing over null for a type that has no row.
	 */
	public static void BuildSyncContactPhoneData(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException {
		String hPhoneNumber = null;
		String mPhoneNumber = null;
		String wPhoneNumber = null;
		String wfPhoneNumber = null;

		Cursor phones = cr.query(Data.CONTENT_URI, new String[]{ Data._ID, Phone.NUMBER, Phone.TYPE }, Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Phone.CONTENT_ITEM_TYPE+"'", new String[]{String.valueOf(contactId)}, null);

		if (phones != null) {            
			try {
				for(phones.moveToFirst(); phones.isAfterLast() == false; phones.moveToNext()) {
					int type = phones.getInt(2);

					if (type == Phone.TYPE_HOME && hPhoneNumber == null)
						hPhoneNumber = phones.getString(1);
					if (type == Phone.TYPE_MOBILE && mPhoneNumber == null)
						mPhoneNumber = phones.getString(1);
					if (type == Phone.TYPE_WORK && wPhoneNumber == null)
						wPhoneNumber = phones.getString(1);
					if (type == Phone.TYPE_FAX_WORK && wfPhoneNumber == null)
						wfPhoneNumber = phones.getString(1);

				}

				SyncHandler.BuildSyncContactStringProperty(wbxml,wfPhoneNumber,274);
				SyncHandler.BuildSyncContactStringProperty(wbxml,wPhoneNumber,275);
				SyncHandler.BuildSyncContactStringProperty(wbxml,hPhoneNumber,295);
				SyncHandler.BuildSyncContactStringProperty(wbxml,mPhoneNumber,299);
			} finally {
				phones.close();
			}
		}    
	}

	/**
	 * Folds the company, then the title, of the first TYPE_WORK organization row into a checksum
	 * starting at 0. With no such row, the result is 0.
	 */
	public static int getOrgChecksum(ContentResolver cr, long rawContactId) {
		Cursor cur = cr.query(
				Data.CONTENT_URI,
				new String[]{
						Data._ID, 
						Organization.COMPANY, 
						Organization.TITLE, 
						Organization.TYPE 
				}, 
				Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Organization.CONTENT_ITEM_TYPE+"'", 
				new String[]{String.valueOf(rawContactId)}, 
				null);
		int checksum = 0;
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					while (cur.isAfterLast() == false) {
						if (cur.getInt(3) == Organization.TYPE_WORK) {
							checksum = ContactsChangeDetectHandler.checksumFromString(cur.getString(1), checksum);
							checksum = ContactsChangeDetectHandler.checksumFromString(cur.getString(2), checksum);
							break;
						}
						cur.moveToNext(); 
					}
				}
			} finally {
				cur.close();
			}
		}
		return checksum;
	}

	public static void BuildSyncContactOrganizationData(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException {
		Cursor cur = cr.query(Data.CONTENT_URI, new String[]{ Data._ID, Organization.COMPANY, Organization.TITLE, Organization.TYPE }, 
				Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Organization.CONTENT_ITEM_TYPE+"'", new String[]{String.valueOf(contactId)}, null);

		// 	It is possible for a raw contact to have two Contact Data items for Organization mime type.
		//	RS will deal with this by taking on the Organization with the TYPE_WORK type value.
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					while (cur.isAfterLast() == false) {
						if (cur.getInt(3) == Organization.TYPE_WORK) {
							// Only the first TYPE_WORK row is sent, company as 281 and title as
							// 296, the same row getOrgChecksum folds.
							SyncHandler.BuildSyncContactStringProperty(wbxml, cur.getString(1), 281);
							SyncHandler.BuildSyncContactStringProperty(wbxml, cur.getString(2), 296);
							break;
						}
						cur.moveToNext();
					}
				}
			} finally {
				cur.close();
			}
		}
	}

	/**
	 * Returns the text of the first note row, or null when there is none or the query returns
	 * null.
	 */
	protected static String getNoteString(ContentResolver cr, long rawContactId) {
		String result = null;
		Cursor c = cr.query(Data.CONTENT_URI, new String[]{ Data._ID, Note.NOTE },
				Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Note.CONTENT_ITEM_TYPE+"'", new String[]{String.valueOf(rawContactId)}, null);

		if(c != null) {
			try {
				if(c.moveToNext()) {
					result = c.getString(1);
				}
			} finally {
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * Only the first note row is used. Nothing is written when the contact has no note row. An
	 * empty or null note is sent as an element without a value.
	 */
	public static void BuildSyncContactNoteData(ContentResolver cr, WbxmlParser wbxml, long contactId, SharedPreferences shPrefs) throws IOException {
		Cursor cur = cr.query(Data.CONTENT_URI, new String[]{ Data._ID, Note.NOTE }, Data.RAW_CONTACT_ID + "=? AND "+Data.MIMETYPE+"='"+Note.CONTENT_ITEM_TYPE+"'", new String[]{String.valueOf(contactId)}, null);
		
		if (cur != null) {
			try {
				if(cur.moveToFirst()) {
					String note = cur.getString(1);
					// Protocol versions before 12.0 take the note as a plain body, later ones as a typed body element
					if (note != null && note.length() > 0) {
						// Each line feed becomes CR LF, so "a\nb" is sent as "a\r\nb". Text that
						// already contains "\r\n" gets a second '\r', as in "a\r\r\n".
						note = note.replace("\n", "\r\n");
						// The protocol version stored in preferences picks the form; 12.0 and
						// above use the nested element.
						if(Preferences.GetEASProtocolVersionAsNumber(shPrefs) < 12.0)
							wbxml.send(265, note);
						else {
							wbxml.start(4362);
							wbxml.send(4358, "1");
							wbxml.send(4363, note);
							wbxml.end();
						}
					}
					else {
						if(Preferences.GetEASProtocolVersionAsNumber(shPrefs) < 12.0)
							wbxml.send(265);
						else {
							wbxml.start(4362);
							wbxml.send(4358, "1");
							wbxml.send(4363);
							wbxml.end();
						}
					}
				}
			} finally {
				cur.close();
			}
		}
	}

	public static void showQuickContact(final ContentResolver cr, Context theContext, String emailAddress, View anchorView) {		   
		// The address is passed through EASEmail.ExtractRawEmailAddr and URI-encoded before it is
		// matched with the provider's email filter.
		final Uri dataUri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(EASEmail.ExtractRawEmailAddr(emailAddress)));
		final Uri lookupUri = Data.getContactLookupUri(cr, dataUri);
		// When no contact matches, the lookup URI is null and no window is shown; otherwise the
		// medium QuickContact window is anchored on anchorView.
		if (lookupUri != null) {
			ContactsContract.QuickContact.showQuickContact(theContext, anchorView, lookupUri, QuickContact.MODE_MEDIUM, null);
		}
	}
	
	// Use this function to find new contacts that were created outside of RS and should be synced with Exchange.
	public static boolean findNewRSContactsCreatedOutsideOfRS(ContentResolver contactsDb, ContactsDbAdapter dbAdapter, Context context) {
		Cursor c = null;
		boolean newContactFound = false;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		try {
			// Raw contacts of the app's account type with SYNC1 unset were not inserted through
			// addNewContactOp, which always sets it. Each one is recorded in the shadow database
			// and queued for SYNC1 "true", so later calls skip it.
			c = contactsDb.query(RawContacts.CONTENT_URI,
					new String[] { RawContacts._ID },
					RawContacts.SYNC1 + " IS NULL AND account_type='" + RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_TYPE + "'", null, null);
			if (c != null) {
				while (c.moveToNext()) {
					if(!c.isNull(0)) {
						long id = c.getLong(c.getColumnIndex(RawContacts._ID));
						addNewContactToShadowDb(id, contactsDb, dbAdapter);
						newContactFound = true;
						ContentProviderOperation.Builder cb = buildSetSync1Value(Long.valueOf(id));
						ops.add(cb.build());
					}
				}
			}            
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}

		// On these builds, also check for new RS contacts whose source id is null
		if ((Preferences.getBuildType(context) == 10) || StargateApp.isSEMCDevice()) {
			try {
				// These rows already have SYNC1 "true", so no update is queued for them; they are
				// found again on every call while SOURCE_ID stays null.
				c = contactsDb.query(RawContacts.CONTENT_URI,
						new String[] { RawContacts._ID },
						RawContacts.SYNC1 + "='true' AND account_type='" + RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_TYPE + "' AND sourceid IS NULL", null, null);
				if (c != null) {
					while (c.moveToNext()) {
						long rawContactId = c.getLong(c.getColumnIndex(RawContacts._ID));
						addNewContactToShadowDb(rawContactId, contactsDb, dbAdapter);
						newContactFound = true;
					}
				}            
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
			}
		}

		// The batch runs only when something was found; if only the second pass found rows, ops is
		// empty. Exceptions are printed and swallowed, so shadow records may exist while SYNC1
		// stays unset.
		if (newContactFound) {
			try {
				contactsDb.applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return newContactFound;
	}

	// Utility function used to add to shadow db
	public static void addNewContactToShadowDb(long rawContactId, ContentResolver contactsDb, ContactsDbAdapter dbAdapter) {
		// Does nothing if either argument is null. Otherwise it computes the checksum set for the
		// raw contact and creates its shadow record, passing the raw id both as a number and as
		// text. It then stores auxiliary data for it.
		if (dbAdapter != null && contactsDb != null) {

			// Calculate at Add time
			ContactsChangeDetectHandler.CheckSumCollection checkSums = ContactsChangeDetectHandler.calculateContactChecksum(contactsDb, null, rawContactId);		

			dbAdapter.createContactRecord(rawContactId, String.valueOf(rawContactId),
					64L, checkSums.checksumPeople,
					checkSums.checksumPicture, checkSums.checksumNote, checkSums.checksumPhones,
					checkSums.checksumOrg, checkSums.checksumContMeth);

			// Store "from database" items
			dbAdapter.storeAuxData(rawContactId);
		}
	}

	/**
	 * Builds, but does not apply, an update that sets SYNC1 "true" on the raw contact with the
	 * given id; findNewRSContactsCreatedOutsideOfRS collects these into its batch.
	 */
	protected static ContentProviderOperation.Builder buildSetSync1Value(Long id) {  
		ContentProviderOperation.Builder cb = ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI);
		cb.withValue(RawContacts.SYNC1, "true");
		cb.withSelection(RawContacts._ID+"="+id, null);

		return cb;
	}       
}
