/*
 * Applies server sync responses, read as WBXML events, to the local folder table and message
 * database, and writes synced contact fields into the Android contacts provider. Every parser runs
 * the same loop: the caller has already consumed the element's start tag, nested start tags raise
 * a depth counter, and the end tag seen at depth zero ends the element. The parsers share state
 * through fields. mStopSync, mError and mErrorDescription stop every loop at its next check, and
 * the mNeedSync flags record which collections need another sync request. The contact helpers each
 * insert one provider row keyed by the person ID.
 */
package com.quanetro.stargate;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Contacts;
import java.io.IOException;

/**
 * Parse methods are meant to be called in sequence on one session, so state left in the fields by
 * one call, such as a raised mStopSync or a need-sync flag, carries into the next call.
 */
public class SyncHandler extends Handler {
	private SyncEngine.SyncSessionInfo mSyncSession = null;
	private SyncEngine mSyncEngine = null;
	private EASEmailManager mEmailMgr = null;
	/**
	 * Once true, every parse loop leaves at its next iteration and the post-loop database updates
	 * are skipped; it is set on bad status, missing data or an unknown folder.
	 */
	private boolean mStopSync = false;

	private ContentResolver mCr = null;

	/**
	 * Set when a collection must be requested again, either because the server reported more items
	 * or because a folder of that kind was just added while its sync is enabled.
	 */
	private boolean mNeedSyncEmailCommand = false;
	private boolean mNeedSyncContactsCommand = false;
	private boolean mNeedSyncCalendarCommand = false;
	private boolean mNeedSyncTasksCommand = false;
	/**
	 * Copied into the matching mNeedSync flag and the folder's needs-sync flag when
	 * parseFolderSyncAddChange adds a folder of that kind.
	 */
	private boolean mEmailSyncEnabled = false;
	private boolean mContactsSyncEnabled = false;
	private boolean mCalendarSyncEnabled = false;
	private boolean mTasksSyncEnabled = false;

	/**
	 * Set together with mStopSync so the caller can report why parsing stopped.
	 */
	private int mError = 0;
	private String mErrorDescription = null;
	private CFailureData mFailureData = null;

	/**
	 * Overload for callers whose where clause has no ? placeholders.
	 */
	protected void RemoveContactData(ContentResolver contactsDb,
			Uri dbUri,
			String where) {
		RemoveContactData(contactsDb, dbUri, where, null);
	}

	/**
	 * Deletes one row at a time. It first queries only the _ID column for rows matching the
	 * selection, then deletes each row through its own item URI. If a delete throws, rows already
	 * deleted stay deleted.
	 */
	protected void RemoveContactData(ContentResolver contactsDb,
			Uri dbUri,
			String where,
			String[] selectionArgs) {

		long id;
		Cursor cursor = contactsDb.query(dbUri, new String[] {Contacts.People._ID},
				where, selectionArgs, null);
		try {
			if (cursor != null) {
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// body never runs.
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					id = cursor.getLong(0);
					// Builds the item URI by appending the ID, for example dbUri plus id 42 gives
					// dbUri/42.
					Uri objUri = Uri.withAppendedPath(dbUri, Long.toString(id));
					contactsDb.delete(objUri, null, null);
					cursor.moveToNext();
				}
			}
		}
		finally {
			// Runs from the finally block, so the cursor is closed even when a delete throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Stores the whole address text as one postal contact method that is never primary; a null
	 * address adds nothing.
	 */
	private void AddAddressToContact(ContentResolver contactsDb,
			int addressType,
			long contactId,
			String streetAddress) {
		if(streetAddress != null) {
			AddContactMethodToContact(contactsDb, streetAddress, addressType, Contacts.KIND_POSTAL, false, contactId);
		}
	}

	/**
	 * Joins the address parts, putting a separator only before a non-empty part that follows
	 * earlier text. For example, street "1 Main", city "Springfield", state "IL", postalCode
	 * "62701" and a null country give "1 Main, Springfield, IL 62701". With a null state the same
	 * input gives "1 Main, Springfield, 62701".
	 */
	public static String BuildAddressString(String city, String country, String postalCode, String state, String street) {
		StringBuilder strAddress = new StringBuilder();

		// ==== Street
		// =========================================================================================================================
		if (street != null) {
			strAddress.append(street);
		}
		// strAddress Now: (nothing) or [street]

		// ==== City
		// =========================================================================================================================
		if (strAddress.length() == 0) {
			// strAddress is empty
			if (city != null) {
				strAddress.append(city);
			}
		}
		else {
			// strAddress is not empty
			if (city != null && city.length() != 0) {
				strAddress.append(", ");
				strAddress.append(city);
			}
		}
		// strAddress Now: (nothing) or [street][, city]

		// ==== State
		// =========================================================================================================================
		if (strAddress.length() == 0) {
			// strAddress is empty
			if (state != null) {
				strAddress.append(state);
			}
		}
		else {
			// strAddress is not empty
			if (state != null && state.length() != 0) {
				strAddress.append(", ");
				strAddress.append(state);
			}
		}
		// strAddress Now: (nothing) or [street][, city][, state]

		// ==== Postal Code
		// =========================================================================================================================
		if (strAddress.length() == 0) {
			// strAddress is empty
			if (postalCode != null) {
				strAddress.append(postalCode);
			}
		}
		else {
			// strAddress is not empty
			if (postalCode != null && postalCode.length() != 0) {
				// The choice between a space and a comma looks only at whether state is null, so a
				// non-null empty state still puts a space before the postal code.
				if (state != null) {
					strAddress.append(' ');
					strAddress.append(postalCode);
				}
				else {
					strAddress.append(", ");
					strAddress.append(postalCode);
				}
			}
		}
		// strAddress Now: (nothing) or [street][, city][, state][ postalCode]

		// ==== Country
		// =========================================================================================================================
		if (strAddress.length() == 0) {
			// strAddress is empty
			if (country != null) {
				strAddress.append(country);
			}
		}
		else {
			// strAddress is not empty
			if (country != null && country.length() != 0) {
				strAddress.append(", ");
				strAddress.append(country);
			}
		}
		// strAddress Now: (nothing) or [street][, city][, state][ postalCode][, country]

		return strAddress.toString();
	}


	/**
	 * Adds nothing unless a title or a company is present. Otherwise it inserts one organization
	 * row marked primary; either field may be stored as null.
	 */
	private void AddOrganizationToContact(ContentResolver contactsDb,
			String company,
			String title,
			int type,
			long contactId) {
		if (title != null || company != null) {
			ContentValues values = new ContentValues();
			values.put(Contacts.Organizations.PERSON_ID, contactId);
			values.put(Contacts.Organizations.TYPE, type);
			values.put(Contacts.Organizations.TITLE, title);
			values.put(Contacts.Organizations.COMPANY, company);
			values.put(Contacts.Organizations.ISPRIMARY, 1);
			Uri resultUri = contactsDb.insert(Contacts.Organizations.CONTENT_URI, values);
			// A returned row ID below 1 counts as a failed insert; it is only logged and the
			// contact sync goes on.
			if (ContentUris.parseId(resultUri) < 1) {
				logV(2, "AddOrganizationToContact() - failed to insert organization: " + company);
			}
		}
	}   

	/**
	 * Shared insert for any contact method kind, such as the postal addresses added above; the
	 * boolean becomes 1 or 0 in ISPRIMARY. A null value adds nothing.
	 */
	private void AddContactMethodToContact(ContentResolver contactsDb,
			String data,
			int type,
			int kind,
			boolean isPrimary,
			long contactId) {
		if (data != null) {
			ContentValues values = new ContentValues();
			values.put(Contacts.ContactMethods.PERSON_ID, contactId);
			values.put(Contacts.ContactMethods.TYPE, type);
			values.put(Contacts.ContactMethods.KIND, kind);
			values.put(Contacts.ContactMethods.ISPRIMARY, isPrimary == true ? 1 : 0);
			values.put(Contacts.ContactMethods.DATA, data);
			Uri resultUri = contactsDb.insert(Contacts.ContactMethods.CONTENT_URI, values);
			if (ContentUris.parseId(resultUri) < 1) {
				logV(2, "AddPhoneNumberToContact() - failed to insert contact method: " + data);
			}
		}
	}    

	/**
	 * A non-null picture replaces the photo. A null picture clears the photo only on an existing
	 * record, so a new record is left without one. Any Throwable is caught and logged, so a photo
	 * failure never aborts the contact.
	 */
	private void AddPictureToContact(ContentResolver contactsDb, Uri outUri, byte[] pictureData, boolean isNewRec) {
		try {
			if (pictureData != null) {
				Contacts.People.setPhotoData(contactsDb, outUri, pictureData);
			}
			else if (isNewRec == false) {
				Contacts.People.setPhotoData(contactsDb, outUri, null);
			}    		            	
		}
		catch(Throwable e) {
			logV(2, "AddPictureToContact()  - Exception : " + 
					e.getMessage() + " [" + e.getClass().getSimpleName() + "]");        		    				
		}    	
	}


	/**
	 * The phone is marked primary only when it equals defaultNumber exactly by String.equals; for
	 * example, "555-1234" matches "555-1234" but not "5551234".
	 */
	private void AddPhoneNumberToContact(ContentResolver contactsDb,
			String phoneNumber,
			int phoneType,
			String defaultNumber,
			long contactId) {
		if (phoneNumber != null) {
			ContentValues values = new ContentValues();
			values.put(Contacts.Phones.PERSON_ID, contactId);						
			values.put(Contacts.Phones.TYPE, phoneType);
			boolean primary = false;							
			if(defaultNumber != null && defaultNumber.equals(phoneNumber)) {
				primary = true;
			}
			if(primary) {
				values.put(Contacts.Phones.ISPRIMARY,1);
			}
			else {
				values.put(Contacts.Phones.ISPRIMARY,0);						
			}
			values.put(Contacts.Phones.NUMBER, phoneNumber);
			Uri resultUri = contactsDb.insert(Contacts.Phones.CONTENT_URI, values);
			if (ContentUris.parseId(resultUri) < 1) {
				logV(2, "AddPhoneNumberToContact() - failed to insert phone: " + phoneNumber);
			}
		}
	}    

	/**
	 * A groupId of -1 means no group, so nothing is inserted and false is returned. Success here
	 * needs a returned ID of 0 or more, and exceptions are caught and reported as false.
	 */
	private boolean AddGroupMemebershipToContact(ContentResolver contactsDb,
			long contactId,
			long groupId) {
		boolean success = false;

		if (groupId != -1) {
			try {
				ContentValues values = new ContentValues();
				values.put(Contacts.GroupMembership.GROUP_ID, groupId);
				values.put(Contacts.GroupMembership.PERSON_ID, contactId);
				Uri resultUri = contactsDb.insert(Contacts.GroupMembership.CONTENT_URI, values);
				if (ContentUris.parseId(resultUri) >= 0)
					success = true;		                        
			}
			catch(Throwable e) {
				logV(2, "AddGroupMemebershipToContact()  - Exception : " + 
						e.getMessage() + " [" + e.getClass().getSimpleName() + "]");        		    				
			}
		}

		if (!success) {
			logV(2, "AddGroupMemebershipToContact()  - failed to add to group - Group ID = " + groupId);
		}

		return success; 
	}


	/**
	 * Reads one email collection from a sync response. CollectionId text must arrive before the
	 * Add, Change or Changes elements, because their folder lookups use the serverId read so far;
	 * an Add seen first finds iFolderId at -1 and stops the sync. After the loop it saves the new
	 * sync key, updates counts and flags, and notifies the callbacks.
	 */
	private void parseSyncEmailFolderChanges(WbxmlParser wbxml)
	throws IOException,
	RemoteException {
		String syncKey = null;
		String serverId = null;
		int iFolderId = -1;
		int depth = 0;
		boolean bAddChanges = false;
		boolean bDone = false;
		int numOfChanges = 0;

		while (!bDone && !mStopSync) {
			int type = wbxml.nextEvent();
			switch (type) {
			case 1: { // start tag
				String tag = wbxml.getTagName();
				// Tag names are hex strings, so they are parsed in base 16 to select a case.
				int code = Integer.parseInt(tag, 16);
				switch (code) {

				case 7: { // Add
					bAddChanges = true;
					if (serverId != null) {
						iFolderId = Folders.getRowIdByExchangeId(mCr, serverId);
					}

					if (iFolderId <= 0) {
						mStopSync = true;
						mError = -1101;
						mErrorDescription = "Add - missing or invalid folder ID: " + "(" + iFolderId +") " + serverId;
					}

					if(!mStopSync) {
						// Add passes false, false and is counted in numOfChanges. The Changes case
						// below passes true, true and is not counted.
						parseAddMessageCommand(wbxml, mEmailMgr, iFolderId, false, false);
						numOfChanges++;
					}
					break;
				}

				case 8: { // Change
					bAddChanges = true;
					int folderType = -1;
					if(serverId != null) {
						folderType = Folders.getTypeByExchangeId(mCr, serverId);
					}
					if(folderType <= 0) {
						mStopSync = true;
						mError = -1101;
						mErrorDescription = "Change - missing or invalid folder server ID: " + "(" + serverId + ")";   		            	
					}
					if(!mStopSync) {
						// folder type 3 is the Drafts folder
						if(folderType == 3) {
							// Drafts messages go to their own change parser, chosen by the stored
							// folder type.
							parseChangeMessageDraftsCommand(wbxml, mEmailMgr);
						}
						else {
							parseChangeMessageCommand(wbxml, mEmailMgr);
						}
						numOfChanges++;
					}
					break;
				}

				case 9:
				case 33: { // Delete
					bAddChanges = true;
					// Delete needs no folder lookup, so an unknown serverId does not stop the sync
					// here.
					parseDeleteMessageCommand(wbxml, mEmailMgr);
					numOfChanges++;
					break;
				}

				case 10: {
					bAddChanges = true;
					if(serverId != null) {
						iFolderId = Folders.getRowIdByExchangeId(mCr, serverId);
					}
					if(iFolderId <= 0) {
						mStopSync = true;
						mError = -1101;
						mErrorDescription = "Changes - missing or invalid folder ID: " + "(" + iFolderId +") " + serverId;
					}
					if(!mStopSync) {
						parseAddMessageCommand(wbxml, mEmailMgr, iFolderId, true, true);
					}
					break;
				}

				default:
					// more items are available on the server
					if (code == 20) {
						logV(0, "parseSyncEmailFolderChanges()  - more avialble to sync");
						mNeedSyncEmailCommand = true;
					}
					// Any other start tag is treated as a container. Raising depth makes its end
					// tag close it instead of ending this method.
					depth++;
					break;
				}
				break;
			}
			case 2: { // end tag
				// An end tag at depth zero belongs to the element whose start tag the caller
				// consumed, which ends this method.
				if (depth == 0) {
					bDone = true;
				} else {
					depth--;
				}
				break;
			}
			case 3: { // text
				String tag = wbxml.getTagName();
				String value = wbxml.getValue();
				switch (Integer.parseInt(tag, 16)) {
				case 11: // SyncKey
					syncKey = value;
					break;
				case 14: { // Status
					logV(0, "E-Mail changes - status : " + value);
					int status = Integer.parseInt(value);
					// A status of 1 passes; any higher value stops the sync with error -2001.
					if(status > 1) {
						mStopSync = true;
						mError = -2001;
						mErrorDescription = "Email Sync bad status : " + status;
					}
					break;
				}
				case 18: // CollectionId
					serverId = value;
					break;
				default:
					break;
				}
				break;
			}

			default:
				break;
			}
		}

		// Reaching the end without a sync key is reported only when no earlier error was set, so
		// the first error is kept.
		if (!mStopSync && syncKey == null) {
			logV(2, "Email Sync missing data");
			mStopSync = true;
			mError = -1006;
			mErrorDescription = "Email Sync missing data";
		}

		if (!mStopSync) {
			int folderId = Folders.getRowIdByExchangeId(mCr, serverId);

			logV(0, "Server E-Mail changes - Key: " + syncKey);
			logV(0, "Server E-Mail changes - Folder: " + Folders.getFolderNameByRowId(mCr, folderId) + " (" + serverId + ")");

			// The stored key is read before updateSyncKey overwrites it. A key still "0" means
			// this was the folder's first sync, so another sync command is requested.
			if(Folders.getSyncKey(mCr, serverId).equals("0") == true){
				mNeedSyncEmailCommand = true;
			}

			MessageDbAdapter tempDB = ((StargateApp)mSyncEngine.getApplication()).getMessageDb();
			Folders.updateNewMessageCount(mCr, tempDB, folderId);
			Folders.updateSyncKey(mCr, serverId, syncKey);
			// folder type 2 is the Inbox
			if(Folders.getTypeByExchangeId(mCr, serverId) == 2) {
				// update inbox_table
				if(tempDB == null) {     	
					throw new SQLException("SyncHandler: failed to open message database 2.");
				}
				tempDB.updateInboxTable(syncKey, serverId);

			}

			if (bAddChanges) {
				// Callbacks fire only when the element closed normally and at least one change
				// command was seen. A RemoteException from one callback skips the ones after it.
				if(bDone) {
					try { 
						for(int index = 0; index < (mSyncSession.mCallBackList).size(); index++) {
							if((mSyncSession.mCallBackList).get(index) instanceof ISyncCallback) { 
								((ISyncCallback) (mSyncSession.mCallBackList).get(index)).ChangesRecievedFromServer(serverId); 
							}
						}
					}   		
					catch(RemoteException exception) { 
					}   	     	
				}
			}        		

		}

		logV(0, "number of email changes: " + String.valueOf(numOfChanges));
		// Any real change resets the failure data's false-notification count.
		if(numOfChanges > 0) {
			mFailureData.ResetFalseEMailChangeNotificationCount();
		}

		// The folder's needs-sync flag is set only when more data is wanted and no error occurred;
		// otherwise it is cleared, including after an error.
		if (mNeedSyncEmailCommand && !mStopSync) {
			if (mNeedSyncEmailCommand) {
				Folders.setFolderNeedsSyncFlag(mCr, serverId, true);   	        	
			}   		
		}
		else {
			Folders.setFolderNeedsSyncFlag(mCr, serverId, false);
		}

	}    

	/**
	 * Each add, delete or update child is handed to its own parser, which consumes through that
	 * child's end tag. Depth therefore counts only the other containers, and the loop ends on the
	 * enclosing end tag.
	 */
	private void parseFolderSyncChanges(WbxmlParser wbxml) throws IOException {
		int depth = 0;
		boolean bDone = false;

		while (!bDone && !mStopSync) {
			int type = wbxml.nextEvent();
			switch (type) {
			case 1: { // start tag
				String tag = wbxml.getTagName();
				if (tag.equals("70f")) {
					parseFolderSyncAddChange(wbxml);        	        	
				}
				else if (tag.equals("710")) {
					parseFolderSyncDeleteChange(wbxml);            	        	
				}
				else if (tag.equals("711")) {
					parseFolderSyncUpdateChange(wbxml);            	        	
				}
				else {
					depth++;
				}
				break;
			}
			case 2: { // end tag
				if (depth == 0) {
					bDone = true;
				} else {
					depth--;
				}
				break;
			}
			case 3: { // text
				String tag = wbxml.getTagName();
				String value = wbxml.getValue();

				if (tag.equals("717")) {
					logV(0, "parseFolderSyncReply() - Folder changes count : " + value);
				}

				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Collects the fields of one added folder and acts only when both the type and the serverId
	 * were present. A missing parent becomes "0".
	 */
	private void parseFolderSyncAddChange(WbxmlParser wbxml) throws IOException {
		int depth = 0;
		boolean bDone = false;
		String folderType = null;
		String folderId = null;
		String folderName = null;
		String parentId = null;

		while (!bDone && !mStopSync) {
			int type = wbxml.nextEvent();
			switch (type) {
			case 1: { // start tag
				depth++;
				break;
			}
			case 2: { // end tag
				if (depth == 0) {
					bDone = true;
				} else {
					depth--;
				}
				break;
			}
			case 3: { // text
				switch (Integer.parseInt(wbxml.getTagName(), 16)) {
				case 1799: // DisplayName
					folderName = wbxml.getValue();
					break;
				case 1800: // ServerId
					folderId = wbxml.getValue();
					break;
				case 1801: // ParentId
					parentId = wbxml.getValue();
					break;
				case 1802: // Type
					folderType = wbxml.getValue();
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}

		if (!mStopSync) {
			if (folderType != null && folderId != null) {
				if (parentId == null) {
					parentId = "0"; //Folders is default folder, since there is no parent
				}

				boolean bAddFolder = true;

				// Default folder types are always added; any other type is skipped when a row with
				// that serverId already exists.
				if (Folders.isDefaultFolderType(Integer.parseInt(folderType)) == false) {
					//if not supported default folder
					if (Folders.getRowIdByExchangeId(mCr, folderId) >= 1) {
						bAddFolder = false;
					}
				}

				if (bAddFolder == true) {
					// New folders start with sync key "0", which later marks their first email
					// sync as incomplete.
					Folders.addFolder(mCr, folderName, folderId,
							"0", Integer.parseInt(folderType), parentId, 0);

					//if new inbox added, need to add to the inbox table of the message database
					if(folderType.equals(Integer.toString(2)) == true) {	                				
						logV(0, "Add folder - Inbox folder " + folderName + " (" + folderId + ")");	                
						MessageDbAdapter tempDB = ((StargateApp)mSyncEngine.getApplication()).getMessageDb();
						if(tempDB == null) {     	
							throw new SQLException("SyncHandler: failed to open message database 1.");
						}

						// A new inbox is seeded in the message database with key "0". The email
						// need-sync flag follows the email-enabled setting, while the is-syncing
						// flag is set to 1 regardless.
						tempDB.updateInboxTable("0", folderId);
						mNeedSyncEmailCommand = mEmailSyncEnabled;
						Folders.updateIsSyncingFlag(mCr, folderId, 1);
						Folders.setFolderNeedsSyncFlag(mCr, folderId, mEmailSyncEnabled);


					}
					else if(folderType.equals(Integer.toString(9)) == true) {
						// The contacts, calendar and tasks branches repeat the inbox rule with
						// their own enabled setting, minus the message database step.
						logV(0, "Add folder - Contacts folder " + folderName + " (" + folderId + ")");
						mNeedSyncContactsCommand = mContactsSyncEnabled;
						Folders.updateIsSyncingFlag(mCr, folderId, 1);
						Folders.setFolderNeedsSyncFlag(mCr, folderId, mContactsSyncEnabled);
					}
					else if(folderType.equals(Integer.toString(8)) == true) {
						logV(0, "Add folder - Calendar folder " + folderName + " (" + folderId + ")");
						mNeedSyncCalendarCommand = mCalendarSyncEnabled;
						Folders.updateIsSyncingFlag(mCr, folderId, 1);
						Folders.setFolderNeedsSyncFlag(mCr, folderId, mCalendarSyncEnabled);
					}
					else if(folderType.equals(Integer.toString(7)) == true) {
						logV(0, "Add folder - Tasks folder " + folderName + " (" + folderId + ")");
						mNeedSyncTasksCommand = mTasksSyncEnabled;
						Folders.updateIsSyncingFlag(mCr, folderId, 1);
						Folders.setFolderNeedsSyncFlag(mCr, folderId, mTasksSyncEnabled);
					}
					else if(folderType.equals(Integer.toString(1)) == true ||
							folderType.equals(Integer.toString(12)) == true) {
						// The mail subfolder and other listed types are only logged; no sync flags
						// are set for them.
						logV(0, "Add folder - Mail subfolder " + folderName + " (" + folderId + ")");
					}	                
					else if(folderType.equals(Integer.toString(4)) == true ||
							folderType.equals(Integer.toString(5)) == true ||
							folderType.equals(Integer.toString(3)) == true ||
							folderType.equals(Integer.toString(6)) == true) {

						logV(0, "Add folder - " + folderName + " (" + folderId + ")");

					}
					else {	                
						logV(0, "Add folder - Unsupported folder type: " + folderType + " " + folderName + " (" + folderId + ")");	                
					}
				}
				else {
					logV(0, "Folder already exists; skipping add " + folderName + " (" + folderId + ")");	                
				}
			}
		}

	}

	/**
	 * Handles each ServerId text inside a delete element by removing that folder through the email
	 * manager. The name is looked up before deletion, since it is gone afterwards.
	 */
	private void parseFolderSyncDeleteChange(WbxmlParser wbxml) throws IOException {
		int depth = 0;
		boolean bDone = false;

		int count = 0;
		String folderName = null;

		while (!bDone && !mStopSync) {
			int type = wbxml.nextEvent();
			switch (type) {
			case 1: { // start tag
				depth++;
				break;
			}
			case 2: { // end tag
				if (depth == 0) {
					bDone = true;
				} else {
					depth--;
				}
				break;
			}
			case 3: { // text
				switch (Integer.parseInt(wbxml.getTagName(), 16)) {
				case 1800: { // ServerId
					String folderId = wbxml.getValue();

					if (folderId != null) {
						folderName = Folders.getFolderName(mCr, folderId);

						if (folderName != null) {
							logV(0, "Attempting to delete folder: " + folderName);
						}

						// Locks the email manager so the deletion does not overlap other users of
						// the same manager.
						synchronized (mEmailMgr) {
							count = mEmailMgr.deleteFolder(folderId);
						}
					}

					if (count > 0 && folderName != null) {
						// The returned count includes the folder itself, so one is taken off for
						// the log; for example, 3 is logged as "and 2 child folders".
						count--;
						logV(0, "Deleted folder " + folderName + " and " + count + " child folders.");
					}

					break;
				}
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Reads one updated folder. A missing type stays "-1" and is written as -1, and a missing
	 * serverId stops the sync with only a description set.
	 */
	private void parseFolderSyncUpdateChange(WbxmlParser wbxml) throws IOException {
		int depth = 0;
		boolean bDone = false;

		String folderType = "-1";
		String folderId = null;
		String parentId = null;
		String displayName = null;

		while (!bDone && !mStopSync) {
			int type = wbxml.nextEvent();
			switch (type) {
			case 1: { // start tag
				depth++;
				break;
			}
			case 2: { // end tag
				if (depth == 0) {
					bDone = true;
				} else {
					depth--;
				}
				break;
			}
			case 3: { // text
				switch (Integer.parseInt(wbxml.getTagName(), 16)) {
				case 1799: // DisplayName
					displayName = wbxml.getValue();
					break;
				case 1800: // ServerId
					folderId = wbxml.getValue();
					break;
				case 1801: // ParentId
					parentId = wbxml.getValue();
					break;
				case 1802: // Type
					folderType = wbxml.getValue();
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}

		if (!mStopSync) {
			if (folderId == null) {
				logV(2, "parseFolderSyncUpdateChange()  - missing data");
				mStopSync = true;
				mErrorDescription = "Folder Sync missing data";
			}
		}

		if (!mStopSync) {

    		//for debugging - the folder can be renamed or/and moved.
    		Cursor oldFolder = Folders.getFolderInfo(mCr, folderId,
    				new String[] { "name", "parent_exchange_id" });	 
    		
    		if (oldFolder != null) {
    			if (oldFolder.moveToFirst() == true) {
					// The old name and parent are compared only for logging; the update below runs
					// either way.
					if (oldFolder.getString(oldFolder.getColumnIndex("name")).equals(displayName) == false) {
						logV(0, "Folder named change: " + 
		        				oldFolder.getString(oldFolder.getColumnIndex("name")) + ", " + displayName);
					}

					if (oldFolder.getString(oldFolder.getColumnIndex("parent_exchange_id")).equals(parentId) == false) {
						logV(0, "Folder moved: " + 
		        				oldFolder.getString(oldFolder.getColumnIndex("parent_exchange_id")) + ", " + parentId);    				 
					}
    			}
    			
    			oldFolder.close();
    		}
    		// Overwrites the stored name, type and parent with the values from the response.
    		Folders.updateFolder(mCr, folderId, displayName, Integer.parseInt(folderType), parentId);

    		// folder type 2 is the Inbox
    		if(Folders.getTypeByExchangeId(mCr, folderId) == 2) {

    			//sync key for the Inbox is unknown here so need to get it first
    			String inboxSyncKey = Folders.getSyncKey(mCr, folderId);

    			MessageDbAdapter tempDB = ((StargateApp)mSyncEngine.getApplication()).getMessageDb();
    			if(tempDB == null) {     	
    				throw new SQLException("SyncHandler: failed to open message database 3.");
    			}

    			tempDB.updateInboxTable(inboxSyncKey, folderId);
    		}
		}
	}
}
