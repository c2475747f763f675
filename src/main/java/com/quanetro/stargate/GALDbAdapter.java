/*
 * Keeps directory-search sessions in a SQLite database named "gal". The results table holds each
 * session's totals, flags, range and query, and the contacts table holds contact rows tagged with
 * the same session id. Callers use the public methods rather than the provider callbacks. Each
 * public data method locks on the instance and calls open() first if mIsOpen is false. open()
 * retries up to 200 times, 50 ms apart, before throwing. A trigger created with the schema deletes
 * a session's contacts whenever its results row is deleted, so replacing or deleting a result also
 * clears that session's contacts.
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

public class GALDbAdapter extends ContentProvider {
	// Root URI for this provider - "content://com.quanetro.roadsync.gal"
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.quanetro.roadsync.gal");
    public static String ID_QUERY = "_id";
    public static String DATA_QUERY = "_data";
    public static String SIZE_QUERY = "_size";
    public static String DISPLAY_NAME_QUERY = "_display_name";

	public GALDbAdapter() {

	}

	/**
	 * attachInfo with a null ProviderInfo gives an instance built directly in code a context,
	 * which getContext() needs in open() and clearDb().
	 */
	public GALDbAdapter(Context context) {
		super();
		attachInfo(context, null);
	}

	public static final String KEY_ROWID = "_id";
	public static final String KEY_SESSION_ID = "session_id";
	public static final String KEY_FLAGS = "flags";
	public static final String KEY_DISPLAY_NAME = "display_name";
	public static final String KEY_WORK_PHONE = "work_phone";
	public static final String KEY_HOME_PHONE = "home_phone";
	public static final String KEY_MOBILE_PHONE = "mobile_phone";
	public static final String KEY_OFFICE = "office";
	public static final String KEY_TITLE = "title";
	public static final String KEY_COMPANY = "company";
	public static final String KEY_ALIAS = "alias";
	public static final String KEY_FIRST_NAME = "first_name";
	public static final String KEY_LAST_NAME = "last_name";
	public static final String KEY_EMAIL = "email";

	public static final String KEY_RESULT_ROWID = "_id";
	public static final String KEY_RESULT_TOTAL = "result_total";
	public static final String KEY_RESULT_FLAGS = "result_flags";
	public static final String KEY_RESULT_START = "result_start";
	public static final String KEY_RESULT_END = "result_end";
	public static final String KEY_RESULT_QUERY = "result_query";

	// Flags
	public static final int FLAG_RESULT_SUCCESS = 1; // this session is completed
	/**
	 * The flags are bit values. updateSearchResult ORs FLAG_RESULT_MORE_AVAILABLE into the
	 * caller's flags.
	 */
	public static final int FLAG_RESULT_MORE_AVAILABLE = 2; // more results exist
	
	// Database creation sql statement
	private static final String CONTACTS_TABLE_CREATE = "create table contacts ("
			+ "_id integer primary key autoincrement, "
			+ "session_id integer, "
			+ "flags integer, "
			+ "display_name text, "
			+ "work_phone text, "
			+ "home_phone text, "
			+ "mobile_phone text, "
			+ "office text, "
			+ "title text, "
			+ "company text, "
			+ "alias text, "
			+ "first_name text, "
			+ "last_name text, "
			+ "email text)";
	
	// Database creation sql statement
	private static final String RESULTS_TABLE_CREATE = "create table results ("
			+ "_id integer primary key autoincrement, "
			+ "session_id integer, " + "result_flags integer, "
			+ "result_total integer, " + "result_start integer, "
			+ "result_end integer, " + " result_query text)";

	public static final String DATABASE_NAME = "gal";
	private static final String CONTACTS_TABLE = "contacts";
	private static final String RESULTS_TABLE = "results";
	
	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	/**
	 * mIsOpen is true only after open() succeeds and until close(). The data methods test it to
	 * decide whether to open first.
	 */
	private boolean mIsOpen = false;

	public void open() throws SQLException {
		synchronized(this) {
			if (mDbHelper == null) {
				mDbHelper = new DatabaseHelper(this.getContext());
			}
			
			boolean shouldRetry = true;
			int retryCount = 0;
			// At most 200 attempts with a 50 ms sleep after each failed one, so about 10 seconds
			// in the worst case. A database that reports being locked by other threads counts as a
			// failed attempt.
			while (shouldRetry && retryCount < 200) {
				try {
					mDb = mDbHelper.getWritableDatabase();
					if (mDb != null && !mDb.isDbLockedByOtherThreads()) {
						shouldRetry = false;
					} else {
						shouldRetry = true;
					}
				} catch (SQLiteFullException e) {
					Log.d("Stargate", "GALDbAdapter::open() - failed to open DB with err: " + e.getMessage());
					throw e;
				} catch (SQLException e) {
					shouldRetry = true;
					Log.d("Stargate", "GALDbAdapter::open() - failed to open DB with err: " + e.getMessage());
				}
				if (shouldRetry) {
					SystemClock.sleep(50);
				} else {
					mIsOpen = true;
				}
				retryCount++;
			}

			// Still set only when all 200 attempts failed.
			if(shouldRetry)
				throw new SQLException("RoadSync: failed to open GAL database.");
		}
	}

	/**
	 * The helper is kept so a later open() reuses it. clearDb() is what discards it.
	 */
	public void close() {
		synchronized(this) {
			if(mDbHelper != null) {
				mDbHelper.close();
			}
			mDb = null;
			mIsOpen = false;
		}
	}

	public boolean isOpen() {
		return mIsOpen;
	}

	/**
	 * Deletes the database file and discards the helper so the next open() builds a new one, whose
	 * onCreate recreates the tables and trigger. The database is reopened only if it was open on
	 * entry.
	 */
	public void clearDb() throws SQLException {
		synchronized(this) {
			boolean shouldReopen = mIsOpen;
			
			close();
			mDbHelper = null;
			getContext().deleteDatabase(DATABASE_NAME);
			
			if(shouldReopen) {
				open();
			}
		}
	}

	public void deleteSearchResult(int sessionId) {
		synchronized(this) {
			if(!mIsOpen) {
				open();
			}
	
			// The cleanup trigger also deletes this session's contacts.
			mDb.delete(RESULTS_TABLE, KEY_SESSION_ID + "=" + sessionId, null);
		}
	}

	public long createSearchResult(int sessionId, String query, int flags,
			int totalMatched, int start, int end) {
		synchronized(this) {
			if(!mIsOpen) {
				open();
			}
	
			// Any previous results row for the session is removed first, and through the trigger
			// so are its contacts, so each session keeps at most one results row. The return value
			// is the new row id, or -1 on failure.
			mDb.delete(RESULTS_TABLE, KEY_SESSION_ID + "=" + sessionId, null);
	
			ContentValues cv = new ContentValues();
			cv.put(KEY_SESSION_ID, sessionId);
			cv.put(KEY_RESULT_TOTAL, totalMatched);
			cv.put(KEY_RESULT_FLAGS, flags);
			cv.put(KEY_RESULT_START, start);
			cv.put(KEY_RESULT_END, end);
			cv.put(KEY_RESULT_QUERY, query);
	
			long ret = mDb.insert(RESULTS_TABLE, null, cv);
			return ret;
		}
	}

	public void updateSearchResult(int sessionId, int flags, int totalMatched) {
		synchronized(this) {
			if(!mIsOpen) {
				open();
			}
	
			// Only the first results row for the session is used.
			Cursor c = mDb.query(RESULTS_TABLE, new String[] { KEY_RESULT_ROWID,
					KEY_RESULT_END }, KEY_SESSION_ID + "=" + sessionId, null,
					null, null, null);
			try {
				if (c != null && c.moveToFirst()) {
					ContentValues cv = new ContentValues();
	
					int end = c.getInt(c.getColumnIndex(KEY_RESULT_END));
					// The stored end index is compared with the new total. For example, end 24
					// with total 100 gives 25 < 100, so MORE_AVAILABLE is added. End 99 with total
					// 100 gives 100 < 100, which is false, so the flags stay as passed in.
					if(end + 1 < totalMatched) {
						flags |= FLAG_RESULT_MORE_AVAILABLE;
					} 
	
					cv.put(KEY_SESSION_ID, sessionId);
					cv.put(KEY_RESULT_TOTAL, totalMatched);
					cv.put(KEY_RESULT_FLAGS, flags);
					// Rewrites the total and flags on the row whose id is column 0 of the cursor.
					// Start, end and query keep their stored values.
					mDb.update(RESULTS_TABLE, cv, KEY_RESULT_ROWID + "="
							+ c.getLong(0), null);
				}
			} finally {
				if(c != null) {
					c.close();
				}
			}
		}
	}

	/**
	 * Parameters are in a different order from the table columns (office follows work_phone, and
	 * the home and mobile phones come after last_name), so callers must match positions. Null
	 * fields are not put and stay NULL, which getGALContactsWithEmail relies on.
	 */
	public long storeContactData(int sessionId, int flags, String display_name,
			String work_phone, String office, String title, String company,
			String alias, String first_name, String last_name, String home_phone,
			String mobile_phone, String email) {
		synchronized(this) {
			if (!mIsOpen) {
				open();
			}

			ContentValues cv = new ContentValues();
			cv.put(KEY_SESSION_ID, sessionId);
			cv.put(KEY_FLAGS, flags);
			if (null != display_name)
				cv.put(KEY_DISPLAY_NAME, display_name);
			if (null != work_phone)
				cv.put(KEY_WORK_PHONE, work_phone);
			if (null != office)
				cv.put(KEY_OFFICE, office);
			if (null != title)
				cv.put(KEY_TITLE, title);
			if (null != company)
				cv.put(KEY_COMPANY, company);
			if (null != alias)
				cv.put(KEY_ALIAS, alias);
			if (null != first_name)
				cv.put(KEY_FIRST_NAME, first_name);
			if (null != last_name)
				cv.put(KEY_LAST_NAME, last_name);
			if (null != home_phone)
				cv.put(KEY_HOME_PHONE, home_phone);
			if (null != mobile_phone)
				cv.put(KEY_MOBILE_PHONE, mobile_phone);
			if (null != email)
				cv.put(KEY_EMAIL, email);

			return mDb.insert(CONTACTS_TABLE, null, cv);
		}
	}

	/**
	 * Returns 0 when the session has no results row.
	 */
	public int getResultsCount(int sessionId) {
		int num = 0;
		synchronized(this) {
			if (!mIsOpen) {
				open();
			}
	
			Cursor c = mDb.query(RESULTS_TABLE,
					new String[] { KEY_RESULT_TOTAL }, KEY_SESSION_ID + "="
							+ sessionId, null, null, null, null);
			try {
				if (c != null && c.moveToFirst()) {
					num = c.getInt(c.getColumnIndex(KEY_RESULT_TOTAL));
				}
			} finally {
				if(c != null) {
					c.close();
				}
			}
		}
		return num;
	}

	/**
	 * Fetch the contacts matching the given where clause
	 * 
	 * @param sessionId
	 *            session id for the desired contact
	 * 
	 */
	private Cursor getGALContacts(int sessionId, String where) {
		// The returned cursor is open, and its columns come in the order of the array below. The
		// caller must close it.
		synchronized(this) {
			if (!mIsOpen) { 
				open();
			}
			Cursor c = mDb.query(CONTACTS_TABLE, new String[] { KEY_ROWID,
					KEY_FLAGS, KEY_DISPLAY_NAME, KEY_WORK_PHONE, KEY_OFFICE,
					KEY_TITLE, KEY_COMPANY, KEY_ALIAS, KEY_FIRST_NAME,
					KEY_LAST_NAME, KEY_HOME_PHONE, KEY_MOBILE_PHONE, KEY_EMAIL },
					where, null, null, null, null);
			return c;
		}
	}

	public Cursor getGALContacts(int sessionId) {
		return getGALContacts(sessionId, "session_id=" + sessionId);
	}
	
	public Cursor getGALContactsWithEmail(int sessionId) {
		// Contacts stored without an e-mail have a NULL email column and are excluded.
		return getGALContacts(sessionId, "session_id=" + sessionId + " AND " + KEY_EMAIL + " IS NOT NULL");
	}	

	public void setContactFlagsByRowId(long rowId, int flags) {
		synchronized(this) {
			if (!mIsOpen) {
				open();
			}
	
			ContentValues cv = new ContentValues();
			// Replaces the row's flags outright rather than ORing bits into them.
			cv.put(KEY_FLAGS, flags);
			mDb.update(CONTACTS_TABLE, cv, KEY_ROWID + "=" + rowId, null);
		}
	}

	public void deleteContactRecord(long rowId) {
		synchronized(this) {
			if (!mIsOpen) {
				open();
			}
	
			mDb.delete(CONTACTS_TABLE, KEY_ROWID + "=" + rowId, null);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CONTACTS_TABLE_CREATE);
			db.execSQL(RESULTS_TABLE_CREATE);

			/*
			 * trigger for cleaning contacts table on new search.
			 */
			String createTrigger1 = "CREATE TRIGGER cleanup DELETE ON "
					+ RESULTS_TABLE + " BEGIN DELETE FROM " + CONTACTS_TABLE
					+ " WHERE session_id = old.session_id;END";
			db.execSQL(createTrigger1);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			recreateDb(db);
		}

		/**
		 * Dropping the results table also drops its trigger, which onCreate then recreates with
		 * both tables.
		 */
		public void recreateDb(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + RESULTS_TABLE);
			onCreate(db);
		}
	}
	
	public boolean onCreate(){
		return true;
	}
	
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return null;
	}
	
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs){
		return 0;
	}
	
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		return null;
	}
	
	public Uri insert( Uri uri, ContentValues values){
		return null;
	}
	
	public int delete( Uri uri, String selection, String[] selectionArgs){
		return 0;
	}
	
	public String getType( Uri uri){
		return null;
	}
	
}
