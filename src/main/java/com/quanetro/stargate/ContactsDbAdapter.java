/*
 * Keeps sync bookkeeping for contacts in a local SQLite database: one row per contact in the
 * contacts table, holding its device id, exchange id, a bitmask of flags and per-section
 * checksums, plus an aux table of address and name fields keyed by device id. Callers must call
 * open() before any data method, because those methods use mDb directly. Every data method locks
 * on this instance, so calls from different threads run one at a time. The flag bits drive a
 * cycle: getSyncableContactRecords picks rows with a pending bit, and cleanupContactsAfterSync
 * settles rows carrying a SYNCING bit, either restoring their pending bits or clearing and
 * deleting them. The ContentProvider overrides are empty stubs, so all access goes through the
 * direct methods.
 */
package com.quanetro.stargate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileNotFoundException;

public class ContactsDbAdapter extends ContentProvider
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.quanetro.roadsync.contacts");

	public static String ID_QUERY = "_id";
	public static String DATA_QUERY = "_data";
	public static String SIZE_QUERY = "_size";
	public static String DISPLAY_NAME_QUERY = "_display_name";

	/**
	 * Each flag is a single bit, so flags combine with OR. cleanupContactsAfterSync pairs them:
	 * SYNCING with MODIFIED, SYNCING_NOTE with MODIFIED_NOTE, SYNCING_NEW with NEW and
	 * SYNCING_DELETE with DELETED.
	 */
	public static final int FLAG_CONTACT_DELETED = 0x00000001;
	public static final int FLAG_CONTACT_MODIFIED = 0x00000002;
	public static final int FLAG_CONTACT_MODIFIED_NOTE = 0x00000004;
	public static final int FLAG_CONTACT_SYNCING = 0x00000008;
	public static final int FLAG_CONTACT_SYNCING_NOTE = 0x00000010;
	public static final int FLAG_CONTACT_SYNCING_DELETE = 0x00000020;
	public static final int FLAG_CONTACT_NEW = 0x00000040;
	public static final int FLAG_CONTACT_SYNCING_NEW = 0x00000080;

	/**
	 * These names must match the columns declared in DATABASE_CREATE; queries and ContentValues
	 * use them as written.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_EXCHANGE_ID = "exchange_id";
	public static final String KEY_FLAGS = "flags";
	public static final String KEY_CHECKSUM_PEOPLE = "checksum_people";
	public static final String KEY_CHECKSUM_NOTE = "checksum_note";
	public static final String KEY_CHECKSUM_PICTURE = "checksum_picture";
	public static final String KEY_CHECKSUM_PHONES = "checksum_phones";
	public static final String KEY_CHECKSUM_ORGANIZATIONS = "checksum_org";
	public static final String KEY_CHECKSUM_CONTACT_METHODS = "checksum_cm";

	/**
	 * These must match the columns in AUX_DATABASE_CREATE. getAuxDataRecord returns them in its
	 * own projection order, not in this order.
	 */
	public static final String KEY_DATA_ADDRESS_WORK_STREET = "addr_work_street";
	public static final String KEY_DATA_ADDRESS_WORK_CITY = "addr_work_city";
	public static final String KEY_DATA_ADDRESS_WORK_STATE = "addr_work_state";
	public static final String KEY_DATA_ADDRESS_WORK_ZIP = "addr_work_zip";
	public static final String KEY_DATA_ADDRESS_WORK_COUNTRY = "addr_work_country";
	public static final String KEY_DATA_ADDRESS_HOME_STREET = "addr_home_street";
	public static final String KEY_DATA_ADDRESS_HOME_CITY = "addr_home_city";
	public static final String KEY_DATA_ADDRESS_HOME_STATE = "addr_home_state";
	public static final String KEY_DATA_ADDRESS_HOME_ZIP = "addr_home_zip";
	public static final String KEY_DATA_ADDRESS_HOME_COUNTRY = "addr_home_country";
	public static final String KEY_DATA_ADDRESS_OTHER_STREET = "addr_other_street";
	public static final String KEY_DATA_ADDRESS_OTHER_CITY = "addr_other_city";
	public static final String KEY_DATA_ADDRESS_OTHER_STATE = "addr_other_state";
	public static final String KEY_DATA_ADDRESS_OTHER_ZIP = "addr_other_zip";
	public static final String KEY_DATA_ADDRESS_OTHER_COUNTRY = "addr_other_country";
	public static final String KEY_DATA_FILE_AS = "file_as";
	public static final String KEY_DATA_NAME_FIRST = "name_first";
	public static final String KEY_DATA_NAME_LAST = "name_last";
	public static final String KEY_DATA_NAME_MIDDLE = "name_middle";

	/**
	 * Rows here are tied to contacts rows only through device_id; the cleanup trigger created in
	 * onCreate relies on that link.
	 */
	private static final String AUX_DATABASE_TABLE = "aux_contacts";
	/**
	 * Created on first open() and set to null by clearDb, so the next open builds a fresh helper
	 * for the recreated file.
	 */
	private DatabaseHelper mDbHelper;
	/**
	 * Null until open() succeeds and again after close(); data methods dereference it without
	 * checking.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Set only after a successful open and cleared by close(); clearDb reads it to decide whether
	 * to reopen.
	 */
	private boolean mIsOpen = false;

	/**
	 * Database creation sql statement
	 */
	private static final String AUX_DATABASE_CREATE = 
		"create table " + AUX_DATABASE_TABLE + 
		" (_id integer primary key autoincrement, "
		+ "device_id integer, "
		+ "addr_work_city text, "
		+ "addr_work_country text, "
		+ "addr_work_zip text, "
		+ "addr_work_state text, "
		+ "addr_work_street text, "
		+ "addr_home_city text, "
		+ "addr_home_country text, "
		+ "addr_home_zip text, "
		+ "addr_home_state text, "
		+ "addr_home_street text, "
		+ "addr_other_city text, "
		+ "addr_other_country text, "
		+ "addr_other_zip text, "
		+ "addr_other_state text, "
		+ "addr_other_street text, "
		+ "file_as text, "
		+ "name_first text, "
		+ "name_last text, "
		+ "name_middle text)";

	public static final String DATABASE_NAME = "stargate_contacts";
	private static final String DATABASE_TABLE = "contacts";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which throws away all
	 * stored rows.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE = 
		"create table " + DATABASE_TABLE + 
		" (_id integer primary key autoincrement, "
		+ "device_id integer, "
		+ "flags integer, "
		+ "exchange_id text, "
		+ "checksum_people integer, "
		+ "checksum_note integer, "
		+ "checksum_phones integer, "
		+ "checksum_org integer, "
		+ "checksum_cm integer, "
		+ "checksum_picture integer)";


	/**
	 * Opens the database lazily: the schema is created only when open() first asks for a writable
	 * database.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}


		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Both tables must exist before the trigger is created, because the trigger refers to
			// each of them.
			db.execSQL(DATABASE_CREATE);
			db.execSQL(AUX_DATABASE_CREATE);

			// When a contacts row is deleted, any aux rows with the same device_id go with it.
			// This covers deleteContactRecord and the deletes in cleanupContactsAfterSync, so none
			// of them needs to clean up the aux table.
			db.execSQL("CREATE TRIGGER cleanup "
					+ "DELETE ON " + DATABASE_TABLE + " "
					+ "BEGIN "
					+ "DELETE FROM " + AUX_DATABASE_TABLE
					+ " WHERE device_id = old.device_id;"
					+ "END");
		}


		/**
		 * oldVersion and newVersion are ignored; every version change ends in an empty schema.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// the tables only hold sync tracking data, so they are simply dropped and recreated
			recreateDb(db);
		}


		/**
		 * Drops both tables and creates them again.
		 */
		public void recreateDb(SQLiteDatabase db)
		{
			// drop tables if they exist
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			// IF EXISTS lets this run on a database where either table is absent. Dropping the
			// contacts table also drops its trigger, so onCreate can create the trigger again.
			db.execSQL("DROP TABLE IF EXISTS " + AUX_DATABASE_TABLE);
			onCreate(db);
		}
	}


	/**
	 * A ContentProvider subclass needs a public no-argument constructor so the framework can
	 * create it.
	 */
	public ContactsDbAdapter()
	{
	}


	/**
	 * Attaching the context by hand lets getContext() return ctx when the adapter is used outside
	 * the framework. open and clearDb both need that.
	 */
	public ContactsDbAdapter(Context ctx)
	{
		attachInfo(ctx, null);
	}


	/**
	 * Open the contacts database, retrying while it is locked by other
	 * threads. If it cannot be opened, throw an exception to signal the
	 * failure
	 * 
	 * @throws SQLException
	 *             if the database could not be opened
	 */
	public void open() throws SQLException
	{
		// The whole open sequence holds the same lock as the data methods, so no query can see a
		// half-opened mDb.
		synchronized (this)
		{
			// if mDbHelper is already initialized, just make sure that the DB is open...
			if (mDbHelper == null)
			{
				mDbHelper = new DatabaseHelper(getContext());
			}

			// Starts as failed so the loop runs at least once. It ends on the first attempt that
			// gets a database not locked by other threads.
			boolean bFailed = true;

			// retry up to 200 times
			for (int i = 0 ; bFailed && (i < 200) ; ++i)
			{
				try
				{
					// getWritableDatabase returns the helper's cached database when it is already
					// open. When it first creates the schema, it runs onCreate.
					mDb = mDbHelper.getWritableDatabase();
					if (mDb != null && !mDb.isDbLockedByOtherThreads()) {
						bFailed = false;
					} else {
						//if there is still a lock and this is our last iteration throw
						//Exception
						bFailed = true;
					}
				} catch (SQLiteFullException e) {
					// A full disk is rethrown at once, since waiting does not free space; other
					// SQLExceptions fall through to another attempt.
					Log.d("Stargate", "ContactsDbAdapter::open() - failed to open DB with err: " + e.getMessage());
					throw e;
				} catch (SQLException e) {
					Log.d("Stargate", "ContactsDbAdapter::open() - failed to open DB with err: " + e.getMessage());
				}
				if (bFailed) {
					// 200 attempts 50 ms apart mean a worst case of about 10 seconds of sleeping
					// before the exception below.
					SystemClock.sleep(50);
				} else {
					mIsOpen = true;
				}
			}

			// At this point every attempt either threw a non-full SQLException or found the
			// database locked by another thread.
			if (bFailed)
			{
				throw new SQLException("RoadSync: failed to open database.");
			}
		}
	}


	/**
	 * The helper is kept, so a later open() reuses it. After this, data methods must not run until
	 * open() is called again.
	 */
	public void close()
	{
		synchronized (this)
		{
			if (mDbHelper != null)
			{
				mDbHelper.close();
			}

			mDb = null;
			mIsOpen = false;
		}
	}


	/**
	 * This reports only the last open/close state. The data methods do not check it.
	 */
	public boolean isOpen()
	{
		return mIsOpen;
	}

	/**
	 * Deletes the database file, so the next open runs onCreate and starts with empty tables.
	 * close and open also lock on this; Java monitors are reentrant, so calling them while holding
	 * the lock does not deadlock.
	 */
	public void clearDb() throws SQLException
	{
		synchronized (this)
		{
			final boolean needToReopen = mIsOpen;
			close();
			// Dropping the helper makes open() build a new one, so no stale helper for the deleted
			// file is reused.
			mDbHelper = null;
			getContext().deleteDatabase(DATABASE_NAME);
			if (needToReopen) {
				open();
			}
		}
	}

	/**
	 * Create a new contact using the values provided. Function is smart enough to detect insert vs. update.
	 */
	public long createContactRecord(long deviceId, String exchangeId, long flags, long checksumPeople, long checksumPicture, long checksumNote, long checksumPhones, long checksumOrg, long checksumCm)
	{
		// Looks up by exchange id. If a row exists, every column is overwritten, flags included,
		// rather than merged; otherwise a new row is inserted. Either way the value returned is
		// the row's _id.
		synchronized (this)
		{
			Cursor contacts = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID }, KEY_EXCHANGE_ID + "=?", new String[] { String.valueOf(exchangeId) }, null, null,
					null);

			try
			{
				long rowId;
				ContentValues cv = new ContentValues();
				cv.put(KEY_DEVICE_ID, deviceId);
				cv.put(KEY_EXCHANGE_ID, exchangeId);
				cv.put(KEY_FLAGS, flags);
				cv.put(KEY_CHECKSUM_PEOPLE, checksumPeople);
				cv.put(KEY_CHECKSUM_PICTURE, checksumPicture);
				cv.put(KEY_CHECKSUM_NOTE, checksumNote);
				cv.put(KEY_CHECKSUM_PHONES, checksumPhones);
				cv.put(KEY_CHECKSUM_ORGANIZATIONS, checksumOrg);
				cv.put(KEY_CHECKSUM_CONTACT_METHODS, checksumCm);

				// With no match, mDb.insert returns the new _id, or -1 if the insert fails.
				if (contacts == null || !contacts.moveToFirst())
				{
					// insert new contact into table
					rowId = mDb.insert(DATABASE_TABLE, null, cv);
				}
				else
				{
					// Only the first matching row is updated when several share the exchange id.
					rowId = contacts.getLong(0);
					// update contact in table if exists
					mDb.update(DATABASE_TABLE, cv, KEY_ROWID + "=" + rowId, null);
				}

				return rowId;
			}
			finally
			{
				contacts.close();
			}
		}
	}


	/**
	 * Upsert keyed by device_id. Each call replaces all twenty data columns with the given values,
	 * and null arguments store NULL.
	 */
	public long storeAuxData(long deviceId, String addr_work_street, String addr_work_city, String addr_work_state, String addr_work_zip,
			String addr_work_country, String addr_home_street, String addr_home_city, String addr_home_state,
			String addr_home_zip, String addr_home_country, String addr_other_street, String addr_other_city, String addr_other_state,
			String addr_other_zip, String addr_other_country, String file_as, String name_first, String name_last, String name_middle)
	{
		synchronized (this)
		{
			// Zero means "no row found". AUTOINCREMENT ids start at 1, so zero never clashes with
			// a real _id.
			long entryId = 0;

			// check to see if the record exists and get its _id
			Cursor data = mDb.query(AUX_DATABASE_TABLE, new String[] { KEY_ROWID }, "device_id=" + deviceId, null, null, null, null);
			if (data != null) {
				try {
					if (data.moveToFirst()) {
						entryId = data.getLong(0);
					}
				} finally {
					data.close();
				}
			}

			ContentValues cv = new ContentValues();
			cv.put(KEY_DEVICE_ID, deviceId);
			cv.put(KEY_DATA_ADDRESS_WORK_CITY, addr_work_city);
			cv.put(KEY_DATA_ADDRESS_WORK_COUNTRY, addr_work_country);
			cv.put(KEY_DATA_ADDRESS_WORK_ZIP, addr_work_zip);
			cv.put(KEY_DATA_ADDRESS_WORK_STATE, addr_work_state);
			cv.put(KEY_DATA_ADDRESS_WORK_STREET, addr_work_street);
			cv.put(KEY_DATA_ADDRESS_HOME_CITY, addr_home_city);
			cv.put(KEY_DATA_ADDRESS_HOME_COUNTRY, addr_home_country);
			cv.put(KEY_DATA_ADDRESS_HOME_ZIP, addr_home_zip);
			cv.put(KEY_DATA_ADDRESS_HOME_STATE, addr_home_state);
			cv.put(KEY_DATA_ADDRESS_HOME_STREET, addr_home_street);
			cv.put(KEY_DATA_ADDRESS_OTHER_CITY, addr_other_city);
			cv.put(KEY_DATA_ADDRESS_OTHER_COUNTRY, addr_other_country);
			cv.put(KEY_DATA_ADDRESS_OTHER_ZIP, addr_other_zip);
			cv.put(KEY_DATA_ADDRESS_OTHER_STATE, addr_other_state);
			cv.put(KEY_DATA_ADDRESS_OTHER_STREET, addr_other_street);
			cv.put(KEY_DATA_FILE_AS, file_as);
			cv.put(KEY_DATA_NAME_FIRST, name_first);
			cv.put(KEY_DATA_NAME_LAST, name_last);
			cv.put(KEY_DATA_NAME_MIDDLE, name_middle);

			// if it doesn't already exist, insert it
			if (entryId == 0) {
				// insert contact into table
				entryId = mDb.insert(AUX_DATABASE_TABLE, null, cv);
			} else {
				// update this record (can happen if this function is called
				// twice on the same data)
				mDb.update(AUX_DATABASE_TABLE, cv, KEY_ROWID + "=" + entryId, null);
			}

			return entryId;
		}
	}

	/**
	 * Makes sure an aux row exists for deviceId. Only device_id is written, so an existing row
	 * keeps its data columns and a new row gets NULL in all of them.
	 */
	public long storeAuxData(long deviceId) {
		synchronized (this)
		{
			long entryId = 0;

			// check to see if the record exists and get its _id
			Cursor data = mDb.query(AUX_DATABASE_TABLE, new String[] { KEY_ROWID }, "device_id=" + deviceId, null, null, null, null);
			if (data != null) {
				try {
					if (data.moveToFirst()) {
						entryId = data.getLong(0);
					}
				} finally {
					data.close();
				}
			}

			ContentValues cv = new ContentValues();
			cv.put(KEY_DEVICE_ID, deviceId);

			// if it doesn't already exist, insert it
			if (entryId == 0) {
				// insert contact into table
				entryId = mDb.insert(AUX_DATABASE_TABLE, null, cv);
			} else {
				// update this record (can happen if this function is called
				// twice on the same data)
				mDb.update(AUX_DATABASE_TABLE, cv, KEY_ROWID + "=" + entryId, null);
			}

			return entryId;
		}
	}

	/**
	 * Returns an unpositioned cursor that the caller must close. Column 0 is _id and column 1 is
	 * device_id; the data columns follow with city before street, for example column 2 is the work
	 * city and column 6 the work street.
	 */
	public Cursor getAuxDataRecord(long deviceId)
	{
		synchronized (this)
		{
			Cursor contact = mDb
			.query(AUX_DATABASE_TABLE, new String[] {  KEY_ROWID,
					KEY_DEVICE_ID,
					KEY_DATA_ADDRESS_WORK_CITY,
					KEY_DATA_ADDRESS_WORK_COUNTRY,
					KEY_DATA_ADDRESS_WORK_ZIP,
					KEY_DATA_ADDRESS_WORK_STATE,
					KEY_DATA_ADDRESS_WORK_STREET,
					KEY_DATA_ADDRESS_HOME_CITY,
					KEY_DATA_ADDRESS_HOME_COUNTRY,
					KEY_DATA_ADDRESS_HOME_ZIP,
					KEY_DATA_ADDRESS_HOME_STATE,
					KEY_DATA_ADDRESS_HOME_STREET,
					KEY_DATA_ADDRESS_OTHER_CITY,
					KEY_DATA_ADDRESS_OTHER_COUNTRY,
					KEY_DATA_ADDRESS_OTHER_ZIP,
					KEY_DATA_ADDRESS_OTHER_STATE,
					KEY_DATA_ADDRESS_OTHER_STREET,
					KEY_DATA_FILE_AS,
					KEY_DATA_NAME_FIRST,
					KEY_DATA_NAME_LAST,
					KEY_DATA_NAME_MIDDLE}, KEY_DEVICE_ID + "=" + deviceId, null, null, null, null);

			return contact;
		}
	}

	/**
	 * Returns the device_id column, not _id, for the given exchange id, or -1 when no row matches.
	 */
	public long getContactLocalId(String exchangeId)
	{
		synchronized (this)
		{
			long id = -1;
			Cursor contact = mDb.query(DATABASE_TABLE, new String[] { KEY_DEVICE_ID }, KEY_EXCHANGE_ID + "=?", new String[] { String.valueOf(exchangeId) }, null,
					null, null);

			if (contact != null)
			{
				try
				{
					if (contact.moveToFirst())
					{
						id = contact.getLong(0);
					}
				}
				finally
				{
					contact.close();
				}
			}
			return id;
		}
	}


	/**
	 * True when at least one contacts row has this device id, whatever its flags, including rows
	 * already marked deleted.
	 */
	public boolean isExchangeContact(long iDeviceId) {
		synchronized (this) {
			boolean bIsExchange = false;
			Cursor contact = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID }, KEY_DEVICE_ID + "=" + iDeviceId, null, null, null, null);

			if (contact != null)
			{
				try
				{
					bIsExchange = contact.moveToFirst();
				}
				finally
				{
					contact.close();
				}
			}
			return bIsExchange;
		}
	}

	/**
	 * Renames every row that has the old exchange id. It does nothing when none match.
	 */
	public void updateExchangeId(String exchangeIDbefore, String exchangeIDafter)
	{
		synchronized (this)
		{
			ContentValues cv = new ContentValues();
			cv.put(KEY_EXCHANGE_ID, exchangeIDafter);

			mDb.update(DATABASE_TABLE, cv, KEY_EXCHANGE_ID + "=?", new String[] { String.valueOf(exchangeIDbefore) });
		}
	}


	/**
	 * Flags are ORed into the stored value, so this call can set bits but never clear them. For
	 * example, stored 0x02 with flags 0x01 gives 0x03. Because the DELETED bit is then set, the
	 * checksums stay unchanged. If rowId matches no row, nothing happens.
	 */
	public void updateContactChecksumByRowId(long rowId, long checksumPeople, long checksumPicture, long checksumNote, long checksumPhones, long checksumOrg, long checksumCm, long flags)
	{
		synchronized (this)
		{
			String where = KEY_ROWID + "=" + rowId;
			Cursor contact = mDb.query(DATABASE_TABLE, new String[] { KEY_FLAGS }, where, null, null, null, null);

			if (contact != null)
			{
				try
				{
					if (contact.moveToFirst())
					{
						// The checksum guard tests the merged value, so a row that was already
						// deleted keeps its checksums whatever flags are passed.
						long flagsCurrent = contact.getLong(0) | flags;

						ContentValues cv = new ContentValues();
						cv.put(KEY_FLAGS, flagsCurrent);
						if ((flagsCurrent & FLAG_CONTACT_DELETED) == 0) {
							//if the contact is marked deleted, don't overwrite its checksums
							cv.put(KEY_CHECKSUM_PEOPLE, checksumPeople);
							cv.put(KEY_CHECKSUM_PICTURE, checksumPicture);
							cv.put(KEY_CHECKSUM_NOTE, checksumNote);
							cv.put(KEY_CHECKSUM_PHONES, checksumPhones);
							cv.put(KEY_CHECKSUM_ORGANIZATIONS, checksumOrg);
							cv.put(KEY_CHECKSUM_CONTACT_METHODS, checksumCm);
						}

						mDb.update(DATABASE_TABLE, cv, where, null);
					}
				}
				finally
				{
					contact.close();
				}
			}
		}
	}


	/**
	 * Same merge as updateContactChecksumByRowId, but found by device id. Only the first matching
	 * row is updated, by its _id.
	 */
	public void updateContactChecksumByDeviceId(long deviceId, long checksumPeople, long checksumPicture, long checksumNote, long checksumPhones, long checksumOrg, long checksumCm, long flags)
	{
		synchronized (this)
		{
			String where = KEY_DEVICE_ID + "=" + deviceId;
			Cursor contact = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_FLAGS }, where, null, null, null, null);

			if (contact != null)
			{
				try
				{
					if (contact.moveToFirst())
					{
						long rowId = contact.getLong(0);
						long flagsCurrent = contact.getLong(1) | flags;

						ContentValues cv = new ContentValues();
						cv.put(KEY_FLAGS, flagsCurrent);
						if ((flagsCurrent & FLAG_CONTACT_DELETED) == 0) {
							//if the contact is marked deleted, don't overwrite its checksums
							cv.put(KEY_CHECKSUM_PEOPLE, checksumPeople);
							cv.put(KEY_CHECKSUM_PICTURE, checksumPicture);
							cv.put(KEY_CHECKSUM_NOTE, checksumNote);
							cv.put(KEY_CHECKSUM_PHONES, checksumPhones);
							cv.put(KEY_CHECKSUM_ORGANIZATIONS, checksumOrg);
							cv.put(KEY_CHECKSUM_CONTACT_METHODS, checksumCm);
						}
						mDb.update(DATABASE_TABLE, cv, KEY_ROWID + "=" + rowId, null);
					}
				}
				finally
				{
					contact.close();
				}
			}
		}
	}


	/**
	 * Replaces the whole flag value instead of ORing it in. This is the only method here that can
	 * clear bits on a row outside cleanupContactsAfterSync.
	 */
	public void setRecordFlagsByRowId(long rowId, long flags)
	{
		synchronized (this)
		{
			ContentValues cv = new ContentValues();
			cv.put(KEY_FLAGS, flags);

			mDb.update(DATABASE_TABLE, cv, KEY_ROWID + "=" + rowId, null);
		}
	}

	public void markContactDeletedByRowId(long rowId)
	{
		// The zero checksums are never written: DELETED is ORed in, so the guard in
		// updateContactChecksumByRowId always skips them and only the flag changes.
		updateContactChecksumByRowId(rowId,0,0,0,0,0,0, FLAG_CONTACT_DELETED);
	}

	public void markContactDeletedByDeviceid(long deviceid)
	{
		// Same as markContactDeletedByRowId, applied to the first row found with this device id.
		updateContactChecksumByDeviceId(deviceid,0,0,0,0,0,0, FLAG_CONTACT_DELETED);
	}


	public void deleteContactRecord(String exchangeId)
	{
		synchronized (this)
		{
			// Removes every row with this exchange id. The cleanup trigger removes their aux rows
			// too.
			mDb.delete(DATABASE_TABLE, KEY_EXCHANGE_ID + "=?", new String[] { String.valueOf(exchangeId) });
		}
	}

	public void deleteContactRecord(long rowId)
	{
		synchronized (this)
		{
			// The cleanup trigger also removes aux rows whose device_id matches the deleted row.
			mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null);
		}
	}


	public Cursor getSyncableContactRecords()
	{
		synchronized (this)
		{
			// In SQLite, & binds tighter than =, so each term reads as (flags & bit) = bit. The
			// query picks rows with any of DELETED, MODIFIED, NEW or MODIFIED_NOTE set, whatever
			// their SYNCING bits.
			Cursor contacts = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_EXCHANGE_ID, KEY_DEVICE_ID, KEY_FLAGS }, "((" + KEY_FLAGS + "&" + FLAG_CONTACT_DELETED + "=" + FLAG_CONTACT_DELETED + ") or (" + KEY_FLAGS
					+ "&" + FLAG_CONTACT_MODIFIED + "=" + FLAG_CONTACT_MODIFIED + ") or (" + KEY_FLAGS + "&" + FLAG_CONTACT_NEW + "=" + FLAG_CONTACT_NEW + ") or (" + KEY_FLAGS + "&" + FLAG_CONTACT_MODIFIED_NOTE
					+ "=" + FLAG_CONTACT_MODIFIED_NOTE + "))", null, null, null, null);

			if (contacts != null)
			{
				// The cursor is returned already moved to the first row; when there are no rows it
				// is after the last. Callers read without moving it first and must close it.
				contacts.moveToFirst();
			}

			return contacts;
		}
	}


	public boolean hasSyncableContactRecords()
	{
		synchronized (this)
		{
			boolean bHasContacts = false;

			Cursor contacts = getSyncableContactRecords();
			if (contacts != null)
			{
				try
				{
					// This relies on getSyncableContactRecords having moved the cursor to the
					// first row; an empty result is already after the last.
					bHasContacts = !contacts.isAfterLast();
				}
				finally
				{
					contacts.close();
				}
			}

			return bHasContacts;
		}
	}


	public void cleanupContactsAfterSync(boolean bFailure)
	{
		synchronized (this)
		{
			// Settles only rows that carry at least one SYNCING bit. Rows with pending bits alone
			// are left for the next sync.
			Cursor contacts = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_FLAGS }, "((" + KEY_FLAGS + "&" + FLAG_CONTACT_SYNCING + "=" + FLAG_CONTACT_SYNCING + ")"
					+ " or (" + KEY_FLAGS + "&" + FLAG_CONTACT_SYNCING_NOTE + "=" + FLAG_CONTACT_SYNCING_NOTE + ")"
					+ " or (" + KEY_FLAGS + "&" + FLAG_CONTACT_SYNCING_NEW + "=" + FLAG_CONTACT_SYNCING_NEW + ")"
					+ " or (" + KEY_FLAGS + "&" + FLAG_CONTACT_SYNCING_DELETE + "=" + FLAG_CONTACT_SYNCING_DELETE + "))", null, null,
					null, null);

			if (contacts != null)
			{
				try
				{
					ContentValues cv = new ContentValues();

					contacts.moveToFirst();
					while (!contacts.isAfterLast())
					{
						// One ContentValues is reused for every row, so it is emptied before each
						// row is processed.
						cv.clear();

						long rowId = contacts.getLong(0);
						long flags = contacts.getLong(1);

						if (bFailure)
						{
							// On failure, each SYNCING bit restores its pending twin. For example,
							// 0x28 (SYNCING plus SYNCING_DELETE) gains 0x02 and 0x01, making 0x2B,
							// and after the mask below becomes 0x03.
							if ((flags & FLAG_CONTACT_SYNCING) == FLAG_CONTACT_SYNCING) {
								flags = flags | FLAG_CONTACT_MODIFIED; 
							}
							if ((flags & FLAG_CONTACT_SYNCING_NEW) == FLAG_CONTACT_SYNCING_NEW) {
								flags = flags | FLAG_CONTACT_NEW;
							}
							if ((flags & FLAG_CONTACT_SYNCING_NOTE) == FLAG_CONTACT_SYNCING_NOTE) {
								flags = flags | FLAG_CONTACT_MODIFIED_NOTE;
							}

							if ((flags & FLAG_CONTACT_SYNCING_DELETE) == FLAG_CONTACT_SYNCING_DELETE) {
								flags = flags | FLAG_CONTACT_DELETED;
							}

							// Every SYNCING bit is cleared now that its pending bit is set again.
							flags = flags & ~(FLAG_CONTACT_SYNCING | FLAG_CONTACT_SYNCING_NOTE | FLAG_CONTACT_SYNCING_NEW | FLAG_CONTACT_SYNCING_DELETE);

							// For example, 0x41 (NEW plus DELETED) reaches this branch and the row
							// is removed instead of being requeued.
							if (((flags & FLAG_CONTACT_NEW) == FLAG_CONTACT_NEW) && ((flags & FLAG_CONTACT_DELETED) == FLAG_CONTACT_DELETED)) {
								//before we ever synced we created and deleted a new contact
								//since the contact is both NEW and DELETED and we've never synced it,
								//we can now remove it
								String where = KEY_ROWID + "=" + rowId;
								mDb.delete(DATABASE_TABLE, where, null);
							}
							else {
								//if we've failed syncing, reverse flags so it will resync
								cv.put(KEY_FLAGS, flags);
								String where = KEY_ROWID + "=" + rowId;
								mDb.update(DATABASE_TABLE, cv, where, null);
							}
						}
						else
						{
							// After a successful sync, a SYNCING_DELETE row is removed whatever
							// other bits it has.
							if ((flags & FLAG_CONTACT_SYNCING_DELETE) == FLAG_CONTACT_SYNCING_DELETE) {
								//if a contact is marked for deletion we can remove the local
								//db entry since the information is synced
								String where = KEY_ROWID + "=" + rowId;
								mDb.delete(DATABASE_TABLE, where, null);
							}
							else {
								//strip the SYNCING flags if this is not a deleted contact
								flags = flags & ~(FLAG_CONTACT_SYNCING | FLAG_CONTACT_SYNCING_NOTE | FLAG_CONTACT_SYNCING_NEW);
								cv.put(KEY_FLAGS, flags);
								String where = KEY_ROWID + "=" + rowId;
								mDb.update(DATABASE_TABLE, cv, where, null);
							}
						}

						contacts.moveToNext();
					}
				}
				finally
				{
					contacts.close();
				}
			}
		}
	}


	/**
	 * Return a Cursor over the list of all contact records in the database
	 * 
	 * @return Cursor over all contact records
	 */
	public Cursor getContactRecords()
	{
		// Returns every contacts row, unfiltered and unpositioned; the caller must close the
		// cursor. Column order follows the projection, with checksum_picture before checksum_note.
		synchronized (this)
		{
			Cursor contacts = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_DEVICE_ID, KEY_EXCHANGE_ID, KEY_FLAGS,
					KEY_CHECKSUM_PEOPLE, KEY_CHECKSUM_PICTURE, KEY_CHECKSUM_NOTE, KEY_CHECKSUM_PHONES, KEY_CHECKSUM_ORGANIZATIONS,
					KEY_CHECKSUM_CONTACT_METHODS }, null, null, null, null, null);

			return contacts;
		}
	}


	/**
	 * Does not open the database; open() must still be called before any data method.
	 */
	@Override
	public boolean onCreate()
	{
		return true;
	}


	/**
	 * Returns null, so no file is served through this provider.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return null;
	}


	/**
	 * This and the other URI-based overrides do nothing: update and delete return 0, and query,
	 * insert and getType return null.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}

}
