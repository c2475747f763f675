package com.quanetro.stargate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.provider.Contacts.Photos;

public class ContactsChangeDetectHandler extends Handler 
{
	public static final int MSG_START_DETECT = 1;
	public static final int MSG_RESTART_DETECT = 2;
	
	private final StargateApp mApp;
	private final ContactsDbAdapter mShadowDbAdapter;
	private final ContentResolver mContentResolver;
	private final SharedPreferences mPrefs;
	
	private boolean mLoopInProgress = false;
	private boolean mNeedFullCheck = false;

	public ContactsChangeDetectHandler(Looper looper, StargateApp app) {
		
		super(looper);
		
		mApp = app;
		mShadowDbAdapter = app.getContactsDb();
		mContentResolver = app.getContentResolver();
		mPrefs = app.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);	
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case MSG_START_DETECT:
				startContactChangesDetection();
				break;
				
			case MSG_RESTART_DETECT:
				// A pass already running only gets a flag set, so it repeats. Otherwise a second,
				// nested scan would start.
				if (mLoopInProgress) {
					mNeedFullCheck = true;
				}
				else {
					startContactChangesDetection();
				}
				break;

			default:
				super.handleMessage(msg);
		}
	}

	protected void startContactChangesDetection()
	{
		// Any Throwable ends detection quietly. The cursor is still closed by the finally block
		// below.
		try {
			// Do nothing if shadow contacts database is not available.
			ContactsDbAdapter shadowDbAdapter = mShadowDbAdapter;
			if (shadowDbAdapter != null) {
				
				// Contacts created by other apps are only looked for on SDK 5 and above. On older
				// SDKs only rows already in the shadow table are checked.
				if (StargateApp.SDK_VERSION >= 5) {
					// Make sure new contacts that were created outside of RoadSync are marked for synchronization.
					if (SyncHandlerHelperEclair.findNewRSContactsCreatedOutsideOfRS(mContentResolver, shadowDbAdapter, 
																					mApp.getBaseContext())) {
						if (!Folders.getFolderHasLocalChangesFlagByType(mContentResolver, 9)) {
							Folders.setFolderHasLocalChangesFlagByType(mContentResolver, 9, true);
						}
					}
				}
				
				Cursor contactsCursor = shadowDbAdapter.getContactRecords();
				mNeedFullCheck = true;
				if (contactsCursor != null) {
					try {
						// mNeedFullCheck was set just above, so at least one pass always runs. A
						// restart request that arrives during a pass sets the flag again, and the
						// whole table is scanned once more instead of stopping partway.
						while (true == mNeedFullCheck) {
							mNeedFullCheck = false;
							mApp.logV(1, 0, 0,
									"ContactsChangeDetectHandler() - starting search for changed contacts");
							doContactsChangesSearch(contactsCursor);
							if (mNeedFullCheck) {
								// The requery runs under the adapter's lock, so it cannot
								// interleave with other code that synchronizes on the same
								// adapter.
								synchronized (shadowDbAdapter) {
									contactsCursor.requery();
								}
							}
						}
					}
					finally {
						contactsCursor.close();
					}
				}
			}
		}
		catch (Throwable t) {
			// Errors during detection are ignored.
		}
	}

	protected void doContactsChangesSearch(Cursor contactsCursor)
	{
		// Walk through the list of all contacts in local database, search each record in
		// contacts db, and check if it's modified or deleted.
		// If either modification or deletion is detected - mark the relevant record in local database.
		
		// Row ID is used for record lookup in local database.
		int columnIndexRowId = contactsCursor.getColumnIndex("_id");
		// Device ID is used for specified contact lookup on device.
		int columnIndexDeviceId = contactsCursor.getColumnIndex("device_id");

		// Flags field holds the record state (deleted on device, changed, note truncated, ...).
		int columnIndexFlags = contactsCursor.getColumnIndex("flags");

		int columnIndexChecksumPeople = contactsCursor.getColumnIndex("checksum_people");
		int columnIndexChecksumPicture = contactsCursor.getColumnIndex("checksum_picture");
		int columnIndexChecksumNote = contactsCursor.getColumnIndex("checksum_note");
		int columnIndexChecksumPhones = contactsCursor.getColumnIndex("checksum_phones");
		int columnIndexChecksumOrg = contactsCursor.getColumnIndex("checksum_org");
		int columnIndexChecksumContMeth = contactsCursor.getColumnIndex("checksum_cm");
		
		// Go to the first record.
		contactsCursor.moveToFirst();

		boolean changedFlag = false;
		boolean deletedFlag = false;
		
		while (!contactsCursor.isAfterLast()) 
		{
			long recordRowId = contactsCursor.getLong(columnIndexRowId);
			long deviceContactId = contactsCursor.getLong(columnIndexDeviceId);
			long recordFlags = contactsCursor.getLong(columnIndexFlags);
			
			// Flag 0x1: record is already marked as deleted on device.
			if ((recordFlags & 0x1L) == 0) {

				// Check if there is data for this contact on device
				Cursor personCursor = null;
				// Both flags are declared outside the loop, so they are reset for each record.
				// This keeps one contact's state from carrying over to the next.
				deletedFlag = false;
				
				// On Eclair, also check whether the raw contact is marked as deleted.
				if (StargateApp.SDK_VERSION <= 4) {
					personCursor = mContentResolver.query(
								ContentUris.withAppendedId(Contacts.People.CONTENT_URI, deviceContactId),
								new String[]{BaseColumns._ID, People.NAME, People.NOTES},
								null, null, null);
				}
				else {
					personCursor = SyncHandlerHelperEclair.getRawContactsCursorFromId(mContentResolver, deviceContactId);
					deletedFlag = SyncHandlerHelperEclair.isRawContactDeleted(personCursor, mContentResolver, deviceContactId);
				}
				
				if (personCursor != null) {
					
					try {
						changedFlag = false;
						
						// A contact that cannot be found and a raw contact marked deleted are both
						// treated as deleted.
						if (personCursor.moveToFirst() && !deletedFlag) {
							
							// If the note is already marked as truncated (0x4) and the record is already
							// marked as changed (0x2), there is nothing left to detect.
							if (((recordFlags & 0x4L) == 0) || 
								((recordFlags & 0x2L) == 0)) {
								
								// Contacts is not deleted. Check if it was not changed.
								int recordChecksumPeople = contactsCursor.getInt(columnIndexChecksumPeople);
								int recordChecksumPicture = contactsCursor.getInt(columnIndexChecksumPicture);
								int recordChecksumNote = contactsCursor.getInt(columnIndexChecksumNote);
								int recordChecksumPhones = contactsCursor.getInt(columnIndexChecksumPhones);
								int recordChecksumOrg = contactsCursor.getInt(columnIndexChecksumOrg);
								int recordChecksumContMeth = contactsCursor.getInt(columnIndexChecksumContMeth);
													
								CheckSumCollection checkSumState;
								
								// For a record already marked changed (0x2), only the note
								// checksum is computed. The other fields of checkSumState stay 0.
								if ((recordFlags & 0x2L) == 0) {
									// Calculate checksum for all contact fields.
									checkSumState = calculateContactChecksum(mContentResolver, personCursor, deviceContactId);
								}
								else {
									// Record is already marked as changed; only the note checksum is needed.
									checkSumState = new CheckSumCollection();
									checkSumState.checksumNote = getNoteChecksum(personCursor, mContentResolver, deviceContactId);
								}
								
								// A note change sets both 0x4 and 0x2. The stored checksums are
								// replaced in one update.
								if ((recordChecksumNote != checkSumState.checksumNote) &&
									((recordFlags & 0x4L) == 0)) {
									// Note changed: mark note as truncated and record as changed.
									recordFlags |= (0x4L | 0x2L);
									changedFlag = true;
								}
								else if ((recordFlags & 0x2L) == 0) {
									if ((recordChecksumPeople != checkSumState.checksumPeople) ||
										(recordChecksumNote != checkSumState.checksumNote) ||
										(recordChecksumPhones != checkSumState.checksumPhones) ||
										(recordChecksumOrg != checkSumState.checksumOrg) ||
										(recordChecksumContMeth != checkSumState.checksumContMeth) ||
										(recordChecksumPicture != checkSumState.checksumPicture)) {
				
										changedFlag = true;
										recordFlags |= 0x2L;
									}
								}

								if(changedFlag == true) {
									// The stored checksums become the current ones, so the same
									// edit is not reported again on a later pass. If 0x2 was
									// already set, only the note value here is real and the others
									// are 0.
									mShadowDbAdapter.updateContactChecksumByRowId(recordRowId,
											checkSumState.checksumPeople,
											checkSumState.checksumPicture, 
											checkSumState.checksumNote,
											checkSumState.checksumPhones, 
											checkSumState.checksumOrg, 
											checkSumState.checksumContMeth,
											recordFlags);
								}
							}
						}
						else {
							// Record is deleted on device.
							// If flag 0x40 is set, just remove it from database,
							// otherwise mark it as deleted on device (0x1).
							if ((recordFlags & 0x40L) != 0) {
								mShadowDbAdapter.deleteContactRecord(recordRowId);
							}
							else {
								changedFlag = true;
								recordFlags |= 0x1L;
								mShadowDbAdapter.setRecordFlagsByRowId(recordRowId, recordFlags);
							}
						}
						
						// The folder flag is read first, so it is only written when it is not
						// already set.
						if (changedFlag && 
							!Folders.getFolderHasLocalChangesFlagByType(mContentResolver, 9)) {
							Folders.setFolderHasLocalChangesFlagByType(mContentResolver, 9, true);
						}
					}
					finally {
						personCursor.close();
					}
				}
				else {
					// Contact could not be queried; go on to the next record without pausing.
					contactsCursor.moveToNext();
					continue;
				}
			}
			
			// The 100 ms pause runs after every record, including records skipped because 0x1 is
			// already set. A table of 1000 rows takes at least 100 seconds per pass.
			try {
				// Switch to another thread.
				Thread.sleep(100);
			}
			catch (Throwable t) {
				// Interruption is ignored.
			}
			
			// Advance to next record.
			contactsCursor.moveToNext();
		} // End of loop through all records Iteration.
	}


	/**
	 * If personCursor is null, a cursor is opened and closed here. A non-null cursor stays owned
	 * by the caller and is not moved. If the contact is not found, every field of the result is 0.
	 */
	public static CheckSumCollection calculateContactChecksum(ContentResolver contentResolver, Cursor personCursor, long contactId)
	{
		CheckSumCollection result = new CheckSumCollection();
		boolean ownCursor = false;
		
		// If personCursor is null, create a new one
		if (personCursor == null) {
			
			ownCursor = true;
			
			// Check if there is data for this contact on device
			if (StargateApp.SDK_VERSION <= 4) {
				personCursor = contentResolver.query(
					ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId),
					new String[]{BaseColumns._ID, People.NAME, People.NOTES},
					null, null, null);
			}
			else {
				personCursor = SyncHandlerHelperEclair.getRawContactsCursorFromId(contentResolver, contactId);
			}
		}
		
		if (personCursor != null) {
			
			try {
				// A cursor passed in by the caller is assumed to be positioned on the contact already.
				if (!ownCursor || personCursor.moveToFirst()) {
					result.checksumPeople = getPeopleChecksum(personCursor, contentResolver, contactId);
					result.checksumNote = getNoteChecksum(personCursor, contentResolver, contactId);
					result.checksumPicture = getPictureChecksum(contentResolver, contactId);
					result.checksumOrg = getOrgChecksum(contentResolver, contactId);
					result.checksumContMeth = getContMethChecksum(contentResolver, contactId);
					result.checksumPhones = getPhonesChecksum(contentResolver, contactId);
				}
			}
			finally {
				
				// Only a cursor opened here is closed here.
				if (ownCursor) {
					personCursor.close();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Phone, contact-method and organization checksums come from the old Contacts API on SDK 4 and
	 * below, and from SyncHandlerHelperEclair otherwise.
	 */
	public static int getPhonesChecksum(ContentResolver contentResolver, long contactId)
	{
		// Binary checksum is calculated by using 31 and 11 as constants
		
		if (StargateApp.SDK_VERSION <= 4) {
			return getPhonesChecksumDonut(contentResolver, contactId);
		}
		
		return SyncHandlerHelperEclair.getPhonesCheckSum(contentResolver, contactId);
	}
	
	/**
	 * Only the first number of each type (home, mobile, work, work fax) counts. Extra numbers of
	 * the same type and numbers of other types never change the checksum.
	 */
	public static int getPhonesChecksumDonut(ContentResolver contentResolver, long contactId)
	{
		int checkSum = 0;
		
		Cursor phones = contentResolver.query(
				Phones.CONTENT_URI, 
				new String[]{BaseColumns._ID, Phones.NUMBER, Phones.TYPE},
				Phones.PERSON_ID + "=" + contactId, 
				null, null);
		
		if (phones != null) {
						
			String homePhone = null;
			String mobilePhone = null;
			String workPhone = null;
			String faxPhone = null;
			
			try {
				
				phones.moveToFirst();
				
				while (!phones.isAfterLast()) {
					
					// Column 2 is Phones.TYPE and column 1 is Phones.NUMBER, in the order of the
					// projection above.
					int iType = phones.getInt(2);
					
					if (iType == Phones.TYPE_HOME && homePhone == null) {
						homePhone = phones.getString(1);
					}
					if (iType == Phones.TYPE_MOBILE && mobilePhone == null ) {
						mobilePhone = phones.getString(1);
					}
					if (iType == Phones.TYPE_WORK && workPhone == null) {
						workPhone = phones.getString(1);
					}
					if (iType == Phones.TYPE_FAX_WORK && faxPhone == null) {
						// Index 1 is the NUMBER column of the projection.
						iType = 1;
						faxPhone = phones.getString(iType);
					}
					
					phones.moveToNext();
				}
				
				// Use the same order each time home, mobile, work, fax
				// For checksum calculation
				checkSum = checksumFromString(homePhone, checkSum);
				checkSum = checksumFromString(mobilePhone, checkSum);
				checkSum = checksumFromString(workPhone, checkSum);
				checkSum = checksumFromString(faxPhone, checkSum);
			}
			finally {
				phones.close();
			}
		}
		
		return checkSum;
	}
	
	public static int getContMethChecksum(ContentResolver contentResolver, long contactId)
	{
		if (StargateApp.SDK_VERSION <= 4) {
			return getContMethChecksumDonut(contentResolver, contactId);
		}
		
		return SyncHandlerHelperEclair.getContMethChecksum(contentResolver, contactId);
	}
	
	/**
	 * At most three e-mail addresses and one postal address each of home, work and other are
	 * included, in cursor order. Other kinds are ignored.
	 */
	public static int getContMethChecksumDonut(ContentResolver contentResolver, long contactId)
	{
		int checkSum = 0;
		
		Cursor contMeth = contentResolver.query(
				ContactMethods.CONTENT_URI, 
				new String[]{BaseColumns._ID, ContactMethods.DATA, ContactMethods.KIND, ContactMethods.TYPE},
				ContactMethods.PERSON_ID + "=" + contactId, 
				null, null);

		if (contMeth != null) {
			
			try {
				
				contMeth.moveToFirst();
				
				int emailCounter = 0;
				boolean homeAddressFound = false;
				boolean workAddressFound = false;
				boolean otherAddressFound = false;
				
				while (!contMeth.isAfterLast()) {
					
					int iKind = contMeth.getInt(2);
					boolean addAddress = false;

					if (iKind == Contacts.KIND_EMAIL && emailCounter < 3) {
						checkSum = checksumFromString(contMeth.getString(1), checkSum);
						emailCounter++;
					}
					else if (iKind == Contacts.KIND_POSTAL) {
						
						// Go after address type
						iKind = 3;
						int iType = contMeth.getInt(iKind);
						if (iType == ContactMethods.TYPE_HOME && !homeAddressFound) {
							homeAddressFound = true;
							addAddress = true;
						}
						else if (iType == ContactMethods.TYPE_WORK && !workAddressFound) {
							workAddressFound = true;
							addAddress = true;
						}
						else if (iType == ContactMethods.TYPE_OTHER && !otherAddressFound) {
							otherAddressFound = true;
							addAddress = true;
						}
						
						if (true == addAddress) {
							
							checkSum = checksumFromString(contMeth.getString(1), checkSum);
							// Include the address type, so home, work and other addresses differ.
							checkSum = checksumFromInt(iType, checkSum);
						}
					}
					
					contMeth.moveToNext();
				}
			}
			finally {
				contMeth.close();
			}
		}
		
		return checkSum;
	}
	
	public static int getOrgChecksum(ContentResolver contentResolver, long contactId)
	{
		if (StargateApp.SDK_VERSION <= 4) {
			return getOrgChecksumDonut(contentResolver, contactId);
		}

		return SyncHandlerHelperEclair.getOrgChecksum(contentResolver, contactId);
	}
	
	/**
	 * Only the first TYPE_WORK row counts. If there is none, the checksum stays 0.
	 */
	public static int getOrgChecksumDonut(ContentResolver contentResolver, long contactId)
	{
		int checkSum = 0;
		
		Cursor org = contentResolver.query(
				Organizations.CONTENT_URI, 
				new String[]{BaseColumns._ID, Organizations.COMPANY, Organizations.TITLE, Organizations.TYPE},
				Organizations.PERSON_ID + "=" + contactId, 
				null, null);

		if (org != null) {
			
			try {
				
				if (org.moveToFirst()) {
					
					// Case of many organizations items is not supported.
					// Only the first work organization item is considered.
					while (!org.isAfterLast()) {
						
						if (org.getInt(3) == Organizations.TYPE_WORK) {
							// Use the same order each time.
							// Company name.
							checkSum = checksumFromString(org.getString(1), checkSum);
							// Title/Position.
							checkSum = checksumFromString(org.getString(2), checkSum);
							
							// Work organization is found, break on the cursor.
							break;
						}
						
						org.moveToNext();
					}
				}
			}
			finally {
				org.close();
			}
		}

		return checkSum;
	}
	
	public static int getPeopleChecksum(Cursor personCursor, ContentResolver contentResolver, long contactId)
	{
		if (StargateApp.SDK_VERSION <= 4) {
			// This reads NAME from the caller's cursor, so the cursor must already be on the
			// contact row.
			return checksumFromString(personCursor.getString(personCursor.getColumnIndex(People.NAME)), 0);
		}
	
		return SyncHandlerHelperEclair.getNameChecksum(contentResolver, contactId, 0);
	}
	
	public static int getPictureChecksum(ContentResolver contentResolver, long contactId)
	{
		return checksumFromByteArr(getContactPhotoData(contentResolver, contactId), 0);
	}
	
	public static byte[] getContactPhotoData(ContentResolver contentResolver, long contactId)
	{
		byte[] pictureData = null;
		
		// On SDK 4 and below, the first photo row's blob is used. The result is null when there is
		// no photo.
		if (StargateApp.SDK_VERSION <= 4) {
			Cursor person = contentResolver.query(
					Photos.CONTENT_URI, new String[]{BaseColumns._ID, Photos.DATA},
					Photos.PERSON_ID + "=" + contactId, null, null);
			if (person != null) {
				try {
					if (person.moveToFirst()) {
						pictureData = person.getBlob(1);
					}
				}
				finally {
					person.close();
				}
			}
		}
		else {
			pictureData = SyncHandlerHelperEclair.getContactPhotoData(contentResolver, contactId);
		}
		
		return pictureData;
	}
	
	public static int getNoteChecksum(Cursor personCursor, ContentResolver contentResolver, long contactId)
	{			
		if (StargateApp.SDK_VERSION <= 4) {
			// As with the name, NOTES is read from the current row of personCursor.
			return checksumFromString(personCursor.getString(personCursor.getColumnIndex(People.NOTES)), 0);
		}

		return checksumFromString(SyncHandlerHelperEclair.getNoteString(contentResolver, contactId), 0);
	}
	
	/**
	 * A null string leaves the checksum unchanged. getBytes() uses the platform default charset.
	 */
	public static int checksumFromString(String string, int checksum)
	{
		if (string != null) {
			checksum = checksumFromByteArr(string.getBytes(), checksum);
		}
		
		return checksum;
	}
	
	/**
	 * A running checksum of 0 is first replaced with 11 (0xB). The length goes in before the
	 * bytes. For the bytes {65} starting from 0: 11, then 11*31+1=342, then 342*31+65=10667. Int
	 * overflow wraps silently.
	 */
	public static int checksumFromByteArr(byte[] byteArr, int checksum)
	{
		// A null or empty array leaves the checksum unchanged, so an empty value and a missing one
		// give the same result.
		if (byteArr != null && byteArr.length > 0) {
			if (checksum == 0) {
				checksum = 0xB;
			}
			checksum = checksum * 31 + byteArr.length;
			for (int i = 0; i < byteArr.length; i++) {
				checksum = checksum * 31 + byteArr[i];
			}
		}
		return checksum;
	}
	
	public static int checksumFromInt(int intValue, int checksum)
	{
		// As in checksumFromByteArr, a running value of 0 starts from 11. For example,
		// checksumFromInt(2, 0) gives 11*31+2=343.
		if (checksum == 0) {
			checksum = 0xB;
		}
		checksum = checksum * 31 + intValue;
		return checksum;
	}

	public static int checksumFromLong(long longValue, int checksum)
	{
		if (checksum == 0) {
			checksum = 0xB;
		}
		
		// For long value - use exclusive "or" between higher and low int values.
		int intValue = (int)(longValue >>> 32 ^ longValue);
		checksum = checksum * 31 + intValue;
		return checksum;
	}
	
	public static class CheckSumCollection {
	
		/**
		 * Contact name.
		 */
		public int checksumPeople;
		
		/**
		 * Small picture associated with contact record.
		 */
		public int checksumPicture;
		
		/**
		 * Checksum for note field associated with contact record.
		 */
		public int checksumNote;
		
		/**
		 * Checksum for phone string values: home, mobile, work, fax.
		 */
		public int checksumPhones;
		
		/**
		 * Checksum for organization fields.
		 */
		public int checksumOrg;
		
		/**
		 * Checksum for contact methods: up to three e-mail addresses, home, work and other postal addresses.
		 */
		public int checksumContMeth; 
	
		/**
		 * Set zero values to all checksum fields.
		 */
		public CheckSumCollection() {
			
			checksumPeople = 0;
			checksumPicture = 0;
			checksumNote = 0;
			checksumPhones = 0;
			checksumOrg = 0;
			checksumContMeth = 0;
		}
	}
}
