/*
 * Stores email messages, their attachments and a one-row inbox record in a SQLite database that
 * lives either in the app's internal database folder or on external storage, chosen by the
 * "save_email_to_sd_card" preference. Callers must call open() first: most reads and writes check
 * mIsOpen and quietly return -1, false, 0 or null when the database is closed, and most public
 * methods lock on this object so the single mDb handle is used by one caller at a time. Message
 * state is kept in the bit field of the flags column and in new_folder_id, a pending local move
 * that the list, count and unread-count code treat as the message's current folder until a sync.
 * Attachment bytes are kept as files whose paths are stored in device_path, and openFile serves
 * them through CONTENT_URI/attachments/<row id>. The nested DatabaseHelper creates, relocates,
 * opens and upgrades the database file.
 */
package com.quanetro.stargate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * As a ContentProvider only openFile does real work; query, insert, update, delete and getType
 * return null or 0, so through the provider interface only attachment files can be streamed.
 */
public class MessageDbAdapter extends ContentProvider {

    public static String     ID_QUERY             = "_id";
    public static String     DATA_QUERY           = "_data";
    public static String     SIZE_QUERY           = "_size";
    public static String     DISPLAY_NAME_QUERY   = "_display_name";


    /**
     * Base of the attachment links written into message bodies by
     * checkMessageBodyForEmbeddedImages; openFile expects the path after it to be
     * attachments/<attachment row id>.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.quanetro.roadsync.messaging");

    // Database creation sql statement
    private static final String DATABASE_CREATE =
		    "create table messages (_id integer primary key autoincrement, " +
				"folder_id integer, exchange_id text, subject text, from_addr text, " +
				"from_display_name text, to_addr text, cc_addr text, bcc_addr text, date_recieved unsigned integer, date_added_to_db unsigned integer, " +
				"thread_topic text, message_body text, importance integer, flags integer, parent_message_id long, " +
				"follow_up_type text, follow_up_complete_date unsigned integer," +
				"follow_up_start_date unsigned integer, follow_up_due_date unsigned integer, " +
				"is_meeting_request integer, startTime unsigned integer, endTime unsigned integer, location text, " +
				"sensitivity integer, globalObjId text, visibility integer, timezone text, duration text, allday integer, " +
				"rrule text, new_folder_id integer NOT NULL DEFAULT 0, new_message integer not null default 0);";

	/**
	 * The table name in this statement must stay identical to ATTACHMENT_TABLE, because the schema
	 * uses this literal while every query uses that constant.
	 */
	private static final String 	ATT_DATABASE_CREATE =
		    "create table attachemnts (_id integer primary key autoincrement, " +
				"content_id text, content_location text, content_type text, display_name text, file_ref text, device_path text, " +
				"data_size unsigned integer, method integer, flags integer, parent_row_id integer);";

	/**
	 * Holds the inbox folder's exchange id and sync key; the code reads and writes only the row
	 * with _id 1, which onCreate seeds with "0" values.
	 */
	private static final String 	INBOX_TABLE_CREATE =
		    "create table inbox_id (_id integer primary key autoincrement, " +
				"exchange_id text, sync_key text);";

	public static final int FOLDER_INBOX_ID_OLD = 0;
    public static final int FOLDER_DRAFTS_ID_OLD = 1;
    public static final int FOLDER_OUTBOX_ID_OLD = 2;
    public static final int FOLDER_SENT_ID_OLD = 3;

    /**
     * The same file name is used at both storage locations, so getSDCardDBPath and
     * getInternalDBPath differ only in their directory.
     */
    public static final String DATABASE_NAME = "stargate_mail";
    /**
     * Used only by getInternalDBPath when no DatabaseHelper has been built yet; it is appended to
     * Environment.getDataDirectory().
     */
    private static final String DATABASE_PATH = "/data/com.quanetro.stargate/databases/";
    /**
     * Appended to the external storage root; it begins and ends with a slash so copyDataBase can
     * append DATABASE_NAME directly to it.
     */
    private static final String DATABASE_PATH_CARD = "/roadsync/.databases/";
    private static final String DATABASE_TABLE = "messages";
    private static final String INBOX_TABLE = "inbox_id";
    private static final String ATTACHMENT_TABLE = "attachemnts";
    /**
     * Raising this needs a matching step in both upgradeDB and onUpgrade, since openDataBase
     * upgrades any file whose stored version is lower.
     */
    private static final int DATABASE_VERSION = 4;
	/**
	 * Attachment files on external storage go into this folder, named by the attachment row id, as
	 * built by buildAttachmentDevicePath.
	 */
	private static final String ATTACHMENTS_PATH_CARD = "/roadsync/.msgattach/";

	public static final String KEY_ROWID = "_id";
    public static final String KEY_IBX_ROWID = "_id";
	public static final String KEY_FOLDER_ID = "folder_id";
	public static final String KEY_EXCHANGE_ID = "exchange_id";
	public static final String KEY_IBX_EXCHANGE_ID = "exchange_id";
	public static final String KEY_IBX_SYNC_KEY = "sync_key";
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_FROM = "from_addr";
	public static final String KEY_FROM_DISPLAY = "from_display_name";
	public static final String KEY_TO = "to_addr";
	public static final String KEY_CC = "cc_addr";
	public static final String KEY_BCC = "bcc_addr";
	public static final String KEY_DATE_RECIEVED = "date_recieved";
	public static final String KEY_DATE_ADDED_TO_DB = "date_added_to_db";
	public static final String KEY_THREAD_TOPIC = "thread_topic";
	public static final String KEY_BODY = "message_body";
	public static final String KEY_IMPORTANCE = "importance";
	public static final String KEY_FLAGS = "flags";
	public static final String KEY_PARENT_MESSAGE_ID = "parent_message_id";
	public static final String KEY_FOLLOW_UP_TYPE = "follow_up_type";
	public static final String KEY_FOLLOW_UP_START_DATE = "follow_up_start_date";
	public static final String KEY_FOLLOW_UP_DUE_DATE = "follow_up_due_date";
	public static final String KEY_FOLLOW_UP_COMPLETE_DATE = "follow_up_complete_date";

	public static final String KEY_MEETING_REQUEST = "is_meeting_request";
	public static final String KEY_MEETING_REQUEST_START_TIME = "startTime";
	public static final String KEY_MEETING_REQUEST_END_TIME = "endTime";
	public static final String KEY_MEETING_REQUEST_LOCATION = "location";
	public static final String KEY_MEETING_REQUEST_SENSITIVITY = "sensitivity";
	public static final String KEY_MEETING_REQUEST_GLOBAL_ID = "globalObjId";
	public static final String KEY_MEETING_REQUEST_VISIBILITY = "visibility";
	public static final String KEY_MEETING_REQUEST_TIMEZONE = "timezone";
	public static final String KEY_MEETING_REQUEST_DURATION = "duration";
	public static final String KEY_MEETING_REQUEST_ISALLDAY = "allday";
	public static final String KEY_MEETING_REQUEST_RRULE = "rrule";

	public static final String KEY_ATT_ROWID = "_id";
	public static final String KEY_ATT_CONTENT_ID = "content_id";
	public static final String KEY_ATT_CONTENT_LOCATION = "content_location";
	public static final String KEY_ATT_CONTENT_TYPE = "content_type";
	public static final String KEY_ATT_DISPLAY_NAME = "display_name";
	public static final String KEY_ATT_FILE_REF = "file_ref";
	public static final String KEY_ATT_DEVICE_PATH = "device_path";
	public static final String KEY_ATT_DATA_SIZE = "data_size";
	public static final String KEY_ATT_METHOD = "method";
	public static final String KEY_ATT_FLAGS = "flags";
	public static final String KEY_ATT_PARENT_MESSAGE_ROW_ID = "parent_row_id";

	public static final int MESSAGE_IMPORTANCE_LOW = 0;
	public static final int MESSAGE_IMPORTANCE_NORMAL = 1;
	public static final int MESSAGE_IMPORTANCE_HIGH = 2;

	public static final String KEY_NEW_FOLDER_ID = "new_folder_id";

	public static final String KEY_NEW_MESSAGE = "new_message";

    // flags used to determine what kind of meeting request this is
    public static final int MEETING_REQUEST = 1;
    /**
     * These values are stored in is_meeting_request; createReplyToMeetingRequest picks a subject
     * prefix for DECLINE and TENTATIVE and uses the accept prefix for any other value.
     */
    public static final int ACCEPT_MEETING_RESPONSE = 2;
    public static final int DECLINE_MEETING_RESPONSE = 3;
    public static final int TENTATIVE_MEETING_RESPONSE = 4;
    public static final int MEETING_REQUEST_CANCELED = 5;
    public static final int MEETING_REQUEST_WAS_ACCEPTED = 6;
    public static final int MEETING_REQUEST_WAS_TENTATIVE = 7;
    public static final int MEETING_REQUEST_WAS_DECLINED = 8;
    public static final int MEETING_REQUEST_UPDATE = 9;

    // result flags of moveMessageToFolder
    public static final int MOVE_FLAG_SUCCESS = 1;
    /**
     * moveMessageToFolder returns MOVE_FLAG_SUCCESS alone when a pending move was cancelled, and
     * both bits (value 3) when a new destination was recorded.
     */
    public static final int MOVE_FLAG_UPDATE_FOLDER = 2;

    /**
     * Created lazily by createDBHelper; clearDb sets it back to null so the next open builds a
     * fresh helper.
     */
    private DatabaseHelper mDbHelper;
    /**
     * The one handle all queries run on; it is only valid while mIsOpen is true, and close() sets
     * it to null.
     */
    private SQLiteDatabase mDb;
    /**
     * Read outside the lock as a fast path in open() and by the data methods; written only inside
     * synchronized blocks.
     */
    private boolean mIsOpen = false;
    /**
     * Chunk size in bytes used when copying attachment streams in saveAttachmentData.
     */
    private final int MAX_DATA_BUFFER_SIZE = 65536;

    /**
     * Used when the platform instantiates the provider; getContext() returns null until the
     * platform attaches the context, so no database work happens here.
     */
    public MessageDbAdapter() {
        super();
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     */
    public MessageDbAdapter(Context ctx) {
    	super();
    	// Binds ctx as the provider's context so getContext(), and through it preferences and the
    	// helper, work when the class is built directly in code.
    	this.attachInfo(ctx, null);
    }

    /**
     * Returns the cached helper, building it from getContext() on first call; several methods call
     * this before using mDbHelper because clearDb can leave it null.
     */
    public DatabaseHelper createDBHelper() {
    	if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(this.getContext());
    	}
        return mDbHelper;
    }

    /**
     * Open the messages database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @throws SQLException
     *             if the database could be neither opened or created
     */
    public void open() throws SQLException {
    	// Double-checked test: the unlocked check skips the lock when already open, and the
    	// repeated check inside the lock stops a thread that waited from opening a second time.
    	if (!mIsOpen) {
            synchronized (this) {
            	if (mIsOpen)
            		return;
            	boolean isRetrying = true;
            	int ii;

            	// first check if any DB creation needs to happen
            	if (mDbHelper == null) {
                    createDBHelper();
            	}

            	// The file is created or moved to the preferred location before any open attempt;
            	// an IOException there is turned into an SQLException so callers see a single
            	// failure type.
            	try {
        			if (!mDbHelper.checkDataBase()) {
        				mDbHelper.createDataBase();
         			}
                } catch (IOException ioe) {
                	Log.i("open() - ", "Exception creating database: " + ioe.toString());
                    throw new SQLException("RoadSync: failed to create database.");
                }

            	// others may be opening the database at the same time - retry a while before giving up
            	for (ii = 0; isRetrying && ii < 200; ii++)
            	{
	                // Each of up to 200 attempts opens the file and treats a null handle, a lock
	                // held by another thread or an SQLException as retryable; with the 50 ms sleep
	                // the loop waits about ten seconds in total before giving up.
	                try {
	                    mDb = mDbHelper.openDataBase(Context.MODE_PRIVATE);
	                    // A handle whose database another thread holds locked counts as a failed
	                    // attempt.
	                    if (mDb == null || mDb.isDbLockedByOtherThreads() == true)
	                    	isRetrying = true;
	                    else
	                    	isRetrying = false;
	                } catch (SQLiteFullException e) {
	                   	Log.d("Stargate", "MailDB::open() - failed to open DB with err: " + e.getMessage());

	                	// A full disk is rethrown at once, since waiting and retrying cannot free
	                	// space the way it can release a lock.
	                	throw e;
	                } catch (SQLException e) {
	                   	Log.d("Stargate", "MailDB::open() - failed to open (2) DB with err: " + e.getMessage());
	                   	// try again later
	                }
	                // A handle that opened but was locked is closed before sleeping, so the next
	                // attempt starts without it.
	                if (isRetrying) {
	                	if (mDb != null) {
	                		mDb.close();
	                		mDb = null;
	                	}
	                	SystemClock.sleep(50);
	                }
	            }
            	// mIsOpen is set only after a successful attempt, so a failure leaves the adapter
            	// closed and a later open() tries again from the start.
            	if (isRetrying)
            		throw new SQLException("RoadSync: failed to open database.");
        		mIsOpen = true;
    		}
    	}
    }

    /**
     * Closing through the helper closes both SQLiteOpenHelper's handle and the one openDataBase
     * returned; mDb is only dropped because it is that same handle.
     */
    public void close() {
        synchronized (this) {
            if (mDbHelper != null) {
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
     * Wipes everything: attachment files first, then both possible database files, and reopens
     * only if the adapter was open on entry.
     */
    public void clearDb() throws SQLException {
    	boolean bWasOpen;

		// check if db is open
		synchronized (this) {
			// bWasOpen records the state on entry so the end of the method can restore it.
			bWasOpen = isOpen();
			if (!isOpen()) {
				// Opening first is needed because deleteAllAttachments reads file paths from the
				// database; a failed open is ignored, and deleteAllAttachments then does nothing
				// because mIsOpen stays false.
				try {
				    open();
				} catch (Exception e) {
				}
			}

            // clean up any attachments stored as files
    		deleteAllAttachments();

			// close the database so it can be deleted
			this.close();

			// delete the DB files in all possible locations
			DatabaseHelper.deleteDataBase(DatabaseHelper.getInternalDBPath());
			// Both locations are deleted because the preference may differ from where the file was
			// written; deleteDataBase ignores a missing file.
			DatabaseHelper.deleteDataBase(DatabaseHelper.getSDCardDBPath());

			// Dropping the helper makes the reopen below run createDataBase through a new helper,
			// creating a fresh empty database.
			mDbHelper = null;

			// put back in the state we found it
			if (bWasOpen) {
				try {
				    open();
				} catch (Exception e) {
				}
			}
    	}
    }

    /**
     * Tests only the location the preference selects: the value "0", which is also the default
     * when the key is missing, means the internal path.
     */
    public boolean databaseExists() {
    	SharedPreferences mPrefs;
    	String saveToCard;


		// Reads the same preference as DatabaseHelper and buildAttachmentDevicePath, so the
		// database and attachment files are looked for in matching places.
		mPrefs = getContext().getSharedPreferences("StargatePrefs", 0);
		saveToCard = mPrefs.getString("save_email_to_sd_card", "0");

		if (mDbHelper == null) {
	        createDBHelper();
		}
		if (saveToCard.equals("0"))
			return mDbHelper.checkDataBase(DatabaseHelper.getInternalDBPath());
		else
			return mDbHelper.checkDataBase(DatabaseHelper.getSDCardDBPath());
    }

	/*
	 * If we create the database we need to check to see if the inbox folder and key exist to tell if the
	 * database is valid or not.
	 */
	public boolean confirmDatabase(boolean isEasEnabled) {
    	// With isEasEnabled false the result is simply whether the file exists; otherwise row 1 of
    	// inbox_id must match the exchange id and sync key that Folders reports for folder type 2.
    	boolean dbNeedsClosed = false;
    	boolean rv = false;
    	boolean dbExists = false;
    	Cursor vals = null;


		if (mDbHelper == null) {
	        createDBHelper();
		}

		// check if db file exists
		dbExists = databaseExists();

		if (isEasEnabled) {
    		// Folder type 2 is the folder whose exchange id and sync key are compared with
    		// inbox_id row 1, here and in getInboxTableDump.
    		String dbFolderId = Folders.getExchangeIdByType(mDbHelper.myContext.getContentResolver(), 2);
    		String dbSyncKey = Folders.getSyncKeyByType(mDbHelper.myContext.getContentResolver(), 2);

    		// When the file is missing or Folders has no usable values (null or "0"), there is
    		// nothing to compare, so the result falls back to whether the file exists.
    		if (!dbExists || dbFolderId == null || dbSyncKey == null || dbFolderId.equals("0") || dbSyncKey.equals("0")) {
    			rv = dbExists;
    		} else {
	    		String synckey = null;
	    		String folderID = null;
	    			// The database is opened here only if needed, and dbNeedsClosed makes the
	    			// method close it again, leaving the adapter in the state it found.
	    			try {
	    				if (!isOpen()) {
	    					dbNeedsClosed = true;
	    					open();
	    				}
	    				// Only row 1 is read, as in every other access to inbox_id in this class.
	    				vals = mDb.query(INBOX_TABLE, new String[] {KEY_IBX_EXCHANGE_ID, KEY_IBX_SYNC_KEY},
	    				        KEY_IBX_ROWID + "=1", null,
	    						null, null, null);
	    				// Exactly one row must come back and both values must equal the Folders
	    				// values for a true result, so a new database seeded with "0" values does
	    				// not confirm against real folder values.
	    				if (vals != null && vals.getCount() == 1) {
	        				vals.moveToFirst();
	    					synckey =   vals.getString(vals.getColumnIndex(KEY_IBX_SYNC_KEY));
	    					folderID = vals.getString(vals.getColumnIndex(KEY_IBX_EXCHANGE_ID));
	    					if (folderID.equals(dbFolderId) && synckey.equals(dbSyncKey)) {
	    						// table already up to date
		    		    		rv = true;
	    					}
	    				}

	    			} finally {
	    				if (vals != null) {
	    					vals.close();
	    				}
	    			}
    		}
		} else {
			rv = dbExists;
    	}

		if (dbNeedsClosed)
			close();

		return rv;
    }

	/**
	 * Writes the inbox folder id and sync key into row 1, updating it when present and inserting
	 * otherwise; it opens and closes the database around the call when the adapter was closed.
	 */
	public boolean updateInboxTable(String syncKey, String folderID) {
		boolean isRetVal = false;
		boolean needClose = false;

		if (!isOpen()) {
			open();
			needClose = true;
		}
		if (mDb != null) {

			// getInboxTableRowCount reads mDb directly, which is why the open above has to come
			// first.
			if (getInboxTableRowCount() > 0) {
				ContentValues args = new ContentValues();
				args.put(KEY_IBX_EXCHANGE_ID, folderID);
				args.put(KEY_IBX_SYNC_KEY, syncKey);

				// Only row 1 is updated; the count above also looks only at row 1, so a row with
				// any other id does not count as present.
				int numRowsChanged = mDb.update(INBOX_TABLE, args, KEY_IBX_ROWID + "=1", null);
				if (numRowsChanged > 0)
					isRetVal = true;
				else
					isRetVal = false;
			} else {
				ContentValues folderValues = new ContentValues();
				folderValues.put(KEY_IBX_EXCHANGE_ID, folderID);
				folderValues.put(KEY_IBX_SYNC_KEY, syncKey);
				// insert returns the new row id or -1, so any id of 1 or more counts as success.
				if (mDb.insert(INBOX_TABLE, null, folderValues) >= 1L)
					isRetVal = true;
			}

		}

		if (needClose)
			close();

 		return isRetVal;
	}

	/**
	 * Counts only the row with _id 1, so the result is 0 or 1; it uses mDb directly without
	 * opening it and returns 0 when mDb is null.
	 */
	public int getInboxTableRowCount() {
		int rv = 0;
		Cursor vals = null;

		if (mDb != null) {
			try {
				vals =  mDb.query(INBOX_TABLE, new String[] {KEY_IBX_EXCHANGE_ID, KEY_IBX_SYNC_KEY},
						KEY_IBX_ROWID + "=1", null, null,
						null, null);
				if (vals != null)
					rv = vals.getCount();
			} finally {
				if (vals != null)
					vals.close();
			}
		}
		return rv;
	}

	/**
	 * Builds a diagnostic string joined with <br> markers: the row count, each matching row as
	 * "exchange id, sync key", then the type-2 folder id and key from Folders. Example with one
	 * row: "Rows: 1<br>Row 1: X, K<br>Folder: X<br>Key: K".
	 */
	public String getInboxTableDump() {
		boolean isDone = false;
		boolean needClose = false;
		String rv = null;
		int idx = 1;
		Cursor vals = null;

		if (!isOpen()) {
			open();
			needClose = true;
		}
		if (mDb != null) {
			try {
				vals =  mDb.query(INBOX_TABLE, new String[] {KEY_IBX_EXCHANGE_ID, KEY_IBX_SYNC_KEY},
						KEY_IBX_ROWID + "=1", null, null,
						null, null);
				if (vals != null) {
					int rowCount = vals.getCount();

					rv = "Rows: " + Integer.toString(rowCount);

					isDone = false;
					vals.moveToFirst();
					// The loop ends after the row for which isLast() is true; the final moveToNext
					// only steps past the end.
					while (!isDone) {
						rv += "<br>Row " + Integer.toString(idx) + ": ";
						rv += vals.getString(vals.getColumnIndex(KEY_IBX_EXCHANGE_ID)) + ", ";
						rv += vals.getString(vals.getColumnIndex(KEY_IBX_SYNC_KEY));
						if (vals.isLast())
							isDone = true;
						idx++;
						vals.moveToNext();
					}

					String prefsFolderID = Folders.getExchangeIdByType(mDbHelper.myContext.getContentResolver(), 2);
					String prefsSyncKey = Folders.getSyncKeyByType(mDbHelper.myContext.getContentResolver(), 2);
					rv += "<br>Folder: " + prefsFolderID;
					rv += "<br>Key: " + prefsSyncKey;
				}
			} finally {
				if (vals != null)
					vals.close();
			}
		}

		if (needClose)
			close();

		return rv;
	}

    /**
     * Rewrites an existing message's header and body fields by row id, resets the follow-up start
     * and due dates to 0 and sets both folder_id and new_folder_id; returns true only if a row was
     * updated.
     */
    public boolean updateMessage(long rowId, String subject, String from, String from_display_name,
    		String to_addr, String cc_addr, long date_recieved, String thread_topic, String message_body,
    		int importance, int flags, String followUpType, ArrayList<EASEmailAttachment> attachmentList,
    		int parFolder, int newParFolder) {
    	synchronized (this) {
	    	boolean isRetVal = false;
	
	    	if (mIsOpen)
	    	{
		    	ContentValues messageValues = new ContentValues();
		    	messageValues.put(KEY_SUBJECT, subject);
				messageValues.put(KEY_FROM, from);
				messageValues.put(KEY_FROM_DISPLAY, from_display_name);
				messageValues.put(KEY_TO, to_addr);
				messageValues.put(KEY_CC, cc_addr);
				messageValues.put(KEY_DATE_RECIEVED, date_recieved);
				messageValues.put(KEY_THREAD_TOPIC, thread_topic);
				messageValues.put(KEY_BODY, message_body);
				messageValues.put(KEY_IMPORTANCE, importance);
				messageValues.put(KEY_FLAGS, flags);
				messageValues.put(KEY_FOLLOW_UP_TYPE, followUpType);
				messageValues.put(KEY_FOLLOW_UP_START_DATE, 0);
				messageValues.put(KEY_FOLLOW_UP_DUE_DATE, 0);
				messageValues.put(KEY_FOLDER_ID, parFolder);
				messageValues.put(KEY_NEW_FOLDER_ID, newParFolder);
		
		    	// Row ids are concatenated into the SQL; rowId is a long, so only digits and a
		    	// sign can appear in the clause.
		    	int numRowsChanged = mDb.update(DATABASE_TABLE, messageValues, KEY_ROWID + "=" + rowId, null);
		    	if (numRowsChanged > 0) {
		    		isRetVal = true;
		    	} else {
		    		isRetVal = false;
		    	}
				// inline attachments need a separate call for the body with temp attachment links replaced with the actual link
				if (isRetVal && (flags & 0x200) == 0x200 && hasInlineAttachments(rowId)) {
					// The body is rewritten in a second update only when the first update hit a
					// row, flag 0x200 is set and the message already has stored inline
					// attachments; a null result means no reference was replaced, so the body from
					// the first update stays.
					String s =	checkMessageBodyForEmbeddedImages(message_body, rowId);
					if (s != null) {
				    	messageValues = new ContentValues();
				    	messageValues.put(KEY_BODY, s);
						numRowsChanged = mDb.update(DATABASE_TABLE, messageValues, KEY_ROWID + "=" + rowId, null);
				    	if (numRowsChanged > 0) {
				    		isRetVal = true;
				    	} else {
				    		isRetVal = false;
				    	}
					}
				}
	    	}
	        return isRetVal;
    	}
    }

    /**
     * Inserts a received message and its attachment rows and returns the new row id, or -1 when
     * the adapter is closed or the insert fails. date_added_to_db is set to the insert time, which
     * getNumUnreadMessagesSinceDate compares against.
     */
    public long createMessage(String exchange_id, String subject, String from, String from_display_name,
    		String to_addr, String cc_addr, long date_recieved, String thread_topic, String message_body,
    		int importance, int flags, String followUpType, ArrayList<EASEmailAttachment> attachmentList,
    		int isMeetingRequest, long startTime, long endTime, String location,
    		int sensitivity, String globalObjId, int folderRowId) {
    	synchronized (this) {
	        long rv_rowId = -1;
	        long newRowId = -1;
	
	        if (mIsOpen)
	        {
		        ContentValues messageValues = new ContentValues();
		
		        messageValues.put(KEY_FOLDER_ID, folderRowId);
		        messageValues.put(KEY_EXCHANGE_ID, exchange_id);
		        messageValues.put(KEY_SUBJECT, subject);
		        messageValues.put(KEY_FROM, from);
		        messageValues.put(KEY_FROM_DISPLAY, from_display_name);
		        messageValues.put(KEY_TO, to_addr);
		        messageValues.put(KEY_CC, cc_addr);
		        messageValues.put(KEY_DATE_RECIEVED, date_recieved);
		        messageValues.put(KEY_DATE_ADDED_TO_DB, System.currentTimeMillis());
		        messageValues.put(KEY_THREAD_TOPIC, thread_topic);
		        messageValues.put(KEY_BODY, message_body);
		        messageValues.put(KEY_IMPORTANCE, importance);
		        messageValues.put(KEY_FLAGS, flags);
		        // A parent of -1 marks a message that starts its own thread;
		        // createReplyForwardToMessage relies on that value when it picks a reply's parent.
		        messageValues.put(KEY_PARENT_MESSAGE_ID, -1);
		        messageValues.put(KEY_FOLLOW_UP_TYPE, followUpType);
		        messageValues.put(KEY_FOLLOW_UP_START_DATE, 0);
		        messageValues.put(KEY_FOLLOW_UP_DUE_DATE, 0);
		        messageValues.put(KEY_MEETING_REQUEST, isMeetingRequest);
		        messageValues.put(KEY_MEETING_REQUEST_START_TIME, startTime);
		        messageValues.put(KEY_MEETING_REQUEST_END_TIME, endTime);
		        messageValues.put(KEY_MEETING_REQUEST_LOCATION, location);
		        messageValues.put(KEY_MEETING_REQUEST_SENSITIVITY, sensitivity);
		        messageValues.put(KEY_MEETING_REQUEST_GLOBAL_ID, globalObjId);
		
		        // insert returns -1 on failure, which becomes the method's result and skips the
		        // attachment step below.
		        newRowId = mDb.insert(DATABASE_TABLE, null, messageValues);
		        rv_rowId = newRowId;
		        // Attachments are stored only after the message row exists, because each
		        // attachment row carries the new message row id in parent_row_id.
		        if (newRowId != -1 && attachmentList != null) {
		        	// createMessageAttachments is the left operand, so the attachments are always
		        	// inserted; the body is rewritten only when at least one inserted attachment
		        	// had inline bit 2 and the message has flag 0x200.
		        	boolean hasInlineAttachments = createMessageAttachments(attachmentList, newRowId) && ((flags & 0x200) == 0x200);
		
		        	// inline attachments need a separate call for the body with temp attachment links replaced with the actual link
					if (hasInlineAttachments) {
						// The result of the body update is not checked; the returned row id
						// reflects only the message insert.
						String s = checkMessageBodyForEmbeddedImages(message_body, newRowId);
						if (s != null) {
					    	messageValues = new ContentValues();
					    	messageValues.put(KEY_BODY, s);
							mDb.update(DATABASE_TABLE, messageValues, KEY_ROWID + "=" + newRowId, null);
						}
					}
		        }
	        }
	        return rv_rowId;
    	}
    }

	/**
	 * Inserts one attachment row per list entry under messageRowId and reports whether any entry
	 * had flag bit 2, the same bit fetchInlineAttachments selects on. Content type and device path
	 * are left empty here; an empty list inserts nothing and returns false.
	 */
	private boolean createMessageAttachments(ArrayList<EASEmailAttachment> attachmentList, long messageRowId) {
		ContentValues attachemntValues;
		EASEmailAttachment currAttachment;
		int i;
		boolean hasInlineAttachments = false;
		
        for (i=0; i<attachmentList.size(); i++) {
        	attachemntValues = new ContentValues();
        	currAttachment = attachmentList.get(i);
        	
        	// Each entry gets a fresh ContentValues, so no value from a previous attachment
        	// carries over into the next row.
        	attachemntValues.put(KEY_ATT_CONTENT_ID, currAttachment.mContentId);
        	attachemntValues.put(KEY_ATT_CONTENT_LOCATION, currAttachment.mContentLocation);
        	attachemntValues.put(KEY_ATT_DISPLAY_NAME, currAttachment.mDisplayName);
        	attachemntValues.put(KEY_ATT_FILE_REF, currAttachment.mFileRef);
        	attachemntValues.put(KEY_ATT_DATA_SIZE, currAttachment.mDataSize);
        	attachemntValues.put(KEY_ATT_METHOD, currAttachment.mMethod);
    		attachemntValues.put(KEY_ATT_FLAGS, currAttachment.GetFlags());
        	attachemntValues.put(KEY_ATT_PARENT_MESSAGE_ROW_ID, messageRowId);
    		mDb.insert(ATTACHMENT_TABLE, null, attachemntValues);
    		// return if an inline attachment has been found for this email
    		if ((currAttachment.GetFlags() & 2) == 2)
    			hasInlineAttachments = true;
        }
        
        return hasInlineAttachments;
	}

	/**
	 * Rewrites image references in a body to point at this provider and returns the new body, or
	 * null when nothing was replaced or the body is null. Example: content id img1 on attachment
	 * row 12 turns src="cid:img1" into src="<CONTENT_URI>/attachments/12", the original closing
	 * quote being kept.
	 */
	private String checkMessageBodyForEmbeddedImages(String body, long messageRowId) {
		String newBody = null;

		// A null body cannot contain references, so the attachment cursor is never opened.
		if (body == null)
			return newBody;
		
		synchronized (this) {
			Cursor cursor = null;

			// fetchInlineAttachments returns a cursor already on its first row, so the loop starts
			// without a moveToFirst call.
			cursor = fetchInlineAttachments(messageRowId);
	        if (cursor != null) {
	        	try {
		        	while (!cursor.isAfterLast()) {
						String contentId = cursor.getString(cursor.getColumnIndex(KEY_ATT_CONTENT_ID));
		
						// The search text stops before the closing quote, so the quote already in
						// the body stays after the replacement.
						String contentHtmlStr = "src=\"cid:" + contentId;
						if (contentId != null && body.indexOf(contentHtmlStr) >= 0) {
							long attachmentRowId = cursor.getLong(cursor.getColumnIndex(KEY_ATT_ROWID));
							String filePathHtmlStr = "src=\"" + MessageDbAdapter.CONTENT_URI + "/attachments/" + attachmentRowId;
							body = body.replace(contentHtmlStr, filePathHtmlStr);
							newBody = body;
						} else {
							// Fallback when the content id reference is absent: a src equal to the
							// attachment's display name, closing quote included, is replaced; the
							// contentId test below still skips attachments without a content id.
							String displayName = cursor.getString(cursor.getColumnIndex(KEY_ATT_DISPLAY_NAME));
							String diaplyHtmlStr = "src=\"" + displayName + "\"";
							if (contentId != null && body.indexOf(diaplyHtmlStr) >= 0) {
								long attachmentRowId = cursor.getLong(cursor.getColumnIndex(KEY_ATT_ROWID));
								// This variant appends the closing quote itself because the
								// searched text included one.
								String filePathHtmlStr = "src=\"" + MessageDbAdapter.CONTENT_URI + "/attachments/" + attachmentRowId+ "\"";
								body = body.replace(diaplyHtmlStr, filePathHtmlStr);
								newBody = body;
							}
						}
		        		cursor.moveToNext();
		        	}
	        	} finally {
	        		if (cursor != null)
	        			cursor.close();
	        	}
	        }
		}
		
		return newBody;
	}
	
    /**
     * Inserts a blank draft in folderRowId with the current time as both dates, flags 0x043,
     * importance 1 and the saved signature as body; returns the new row id or -1.
     */
    public long createNewMessage(int folderRowId) {
    	synchronized (this) {
	        long rv_rowId = -1;
	        long currTime;
	
	        if (mIsOpen)
	        {
		        ContentValues messageValues = new ContentValues();
		        messageValues.put(KEY_FOLDER_ID, folderRowId);
		
		        currTime = System.currentTimeMillis();
		        messageValues.put(KEY_DATE_RECIEVED, currTime);
		        messageValues.put(KEY_DATE_ADDED_TO_DB, currTime);
		        // 0x043 is the same value as the 67 used for reply and forward drafts.
		        messageValues.put(KEY_FLAGS, 0x043);
		        messageValues.put(KEY_IMPORTANCE, 1);
		        messageValues.put(KEY_PARENT_MESSAGE_ID, -1);
		        // The signature preference defaults to an empty string, so the draft body is never
		        // null.
		        String signature = getContext().getSharedPreferences("StargatePrefs", 0).getString("email_signature", "");
		        messageValues.put(KEY_BODY, signature);
		
		        rv_rowId = mDb.insert(DATABASE_TABLE, null, messageValues);
	        }
	        return rv_rowId;
    	}
    }

    /**
     * Wrapper that holds the lock around createReplyForwardToMessage with isReply false, since the
     * protected worker does not lock by itself.
     */
    public long createForwardToMessage(long rowId) throws IOException {
    	long rv = -1;
    	synchronized (this) {
    		rv = createReplyForwardToMessage(rowId, false, false);
    	}
    	return rv;
    }

    /**
     * Same locking wrapper for replies; replayToAll selects the reply-all addressing rules inside
     * the worker.
     */
    public long createReplyToMessage(long rowId, boolean replayToAll) throws IOException {
    	long rv = -1;
    	synchronized (this) {
    		rv = createReplyForwardToMessage(rowId, true, replayToAll);
    	}
	
    	return rv;
    }

    /**
     * Inserts a reply to a meeting request: the response code goes into is_meeting_request, time,
     * location, sensitivity and global id are copied from the original, To is the original sender
     * and the original row id becomes the parent. Returns -1 when closed or when the original row
     * is missing.
     */
    public long createReplyToMeetingRequest(long rowId, int response) throws IOException {
    	synchronized (this) {
    		long rv_rowId = -1;
    		Cursor originalMessage = null;

    		if (mIsOpen)
    		{
    			try {
	    			originalMessage = fetchMessageById(rowId);
	    			if (originalMessage != null && originalMessage.getCount() > 0) {
			    		ContentValues messageValues = new ContentValues();
	
			    		// get some common stuff
			    		String from_addr =  originalMessage.getString(originalMessage.getColumnIndex(KEY_FROM));
			    		String subject =  originalMessage.getString(originalMessage.getColumnIndex(KEY_SUBJECT));
	        			String subjectPrefix;
	
	        			switch (response) {
	        			case DECLINE_MEETING_RESPONSE:
	        				subjectPrefix = getContext().getString(R.string.email_decline_prefix);
	        				break;
	        			case TENTATIVE_MEETING_RESPONSE:
	        				subjectPrefix = getContext().getString(R.string.email_tentative_prefix);
	        				break;
	        			case ACCEPT_MEETING_RESPONSE:
	        			default:
	        				subjectPrefix = getContext().getString(R.string.email_accept_prefix);
	        				break;
	        			}
	
	        			if (subject != null) {
	        				subject = subject.trim();
	        				// The prefix is added only when the upper-cased subject does not
	        				// already start with it, so answering twice does not stack prefixes;
	        				// the prefix itself is compared as the resource gives it, without
	        				// upper-casing.
	        				if (subject.toUpperCase().indexOf(subjectPrefix) != 0) {
	        					subject = subjectPrefix + " " + subject;
	        				}
	        			} else {
	        				subject = subjectPrefix;
	        			}
	
	      		        // write new item
	        			messageValues.put(KEY_FOLDER_ID, Folders.getRowIdByType(mDbHelper.myContext.getContentResolver(), 6));
	        			// Folder type 6 is used for the reply, and the original's exchange id is
	        			// kept on it.
	        			messageValues.put(KEY_EXCHANGE_ID, originalMessage.getString(originalMessage.getColumnIndex(KEY_EXCHANGE_ID)));
	        			long currTime = System.currentTimeMillis();
	        			messageValues.put(KEY_DATE_RECIEVED, currTime);
		                messageValues.put(KEY_DATE_ADDED_TO_DB, currTime);
	        			messageValues.put(KEY_IMPORTANCE, 1);
	        			messageValues.put(KEY_SUBJECT, subject);
	        			messageValues.put(KEY_TO, from_addr);
	        			messageValues.put(KEY_BODY, "");
	        			// The response code itself is stored, so the row records which of accept,
	        			// decline or tentative was given.
	        			messageValues.put(KEY_MEETING_REQUEST, response);
	        			messageValues.put(KEY_MEETING_REQUEST_START_TIME, originalMessage.getLong(originalMessage.getColumnIndex(KEY_MEETING_REQUEST_START_TIME)));
	        			messageValues.put(KEY_MEETING_REQUEST_END_TIME, originalMessage.getLong(originalMessage.getColumnIndex(KEY_MEETING_REQUEST_END_TIME)));
	        			messageValues.put(KEY_MEETING_REQUEST_LOCATION, originalMessage.getString(originalMessage.getColumnIndex(KEY_MEETING_REQUEST_LOCATION)));
	        			messageValues.put(KEY_MEETING_REQUEST_SENSITIVITY, originalMessage.getInt(originalMessage.getColumnIndex(KEY_MEETING_REQUEST_SENSITIVITY)));
	        			messageValues.put(KEY_MEETING_REQUEST_GLOBAL_ID, originalMessage.getString(originalMessage.getColumnIndex(KEY_MEETING_REQUEST_GLOBAL_ID)));
	        			messageValues.put(KEY_PARENT_MESSAGE_ID, originalMessage.getInt(originalMessage.getColumnIndex(KEY_ROWID)));
	        			// 65 is 0x41, the same value CopyToFolder writes on its copies.
	        			messageValues.put(KEY_FLAGS, 65);
	        			rv_rowId = mDb.insert(DATABASE_TABLE, null, messageValues);
	        		}
    			} finally {
    				if (originalMessage != null)
    					originalMessage.close();
    			}
    		}
    		return rv_rowId;
    	}
    }

    // new meeting requests are only added to the outbox
    public long createMeetingRequest(String subject, String from_display_name,
    		String to_addr, String cc_addr, String message_body,
    		int importance, int flags, long startTime, long endTime,
    		String duration, String location, int visibility,
    		int isAllDay, String rRule, String timezone, int sensitivity, String globalObjId) throws IOException {
    	// Creates an outgoing meeting request with is_meeting_request 0; the start and end times
    	// are written both to the meeting columns and to the follow-up start and due dates.
    	synchronized (this) {
    		long rv_rowId = -1;
    		long currTime;
    		
	        if (mIsOpen)
	        {
		        ContentValues messageValues = new ContentValues();
		
		        currTime = System.currentTimeMillis();

		        // Folder type 6, the same folder createReplyToMeetingRequest writes to.
		        messageValues.put(KEY_FOLDER_ID, Folders.getRowIdByType(mDbHelper.myContext.getContentResolver(), 6));
		        messageValues.put(KEY_SUBJECT, subject);
		        messageValues.put(KEY_FROM_DISPLAY, from_display_name);
		        messageValues.put(KEY_TO, to_addr);
		        messageValues.put(KEY_CC, cc_addr);
		        messageValues.put(KEY_DATE_RECIEVED, currTime);
		        messageValues.put(KEY_DATE_ADDED_TO_DB, currTime);
		        messageValues.put(KEY_BODY, message_body);
		        messageValues.put(KEY_IMPORTANCE, importance);
		        messageValues.put(KEY_FLAGS, flags);
		        messageValues.put(KEY_PARENT_MESSAGE_ID, -1);
		        messageValues.put(KEY_FOLLOW_UP_START_DATE, startTime);
		        messageValues.put(KEY_FOLLOW_UP_DUE_DATE, endTime);
		        messageValues.put(KEY_MEETING_REQUEST, 0);
		        messageValues.put(KEY_MEETING_REQUEST_START_TIME, startTime);
		        messageValues.put(KEY_MEETING_REQUEST_END_TIME, endTime);
		        messageValues.put(KEY_MEETING_REQUEST_LOCATION, location);
		        messageValues.put(KEY_MEETING_REQUEST_SENSITIVITY, sensitivity);
		        messageValues.put(KEY_MEETING_REQUEST_GLOBAL_ID, globalObjId);
		        messageValues.put(KEY_MEETING_REQUEST_VISIBILITY, visibility);
		        if (timezone != null)
		        	messageValues.put(KEY_MEETING_REQUEST_TIMEZONE, timezone);
		        if (duration != null)
		        	messageValues.put(KEY_MEETING_REQUEST_DURATION, duration);
		        messageValues.put(KEY_MEETING_REQUEST_ISALLDAY, isAllDay);
		        if (rRule != null)
		        	messageValues.put(KEY_MEETING_REQUEST_RRULE, rRule);

		        rv_rowId = mDb.insert(DATABASE_TABLE, null, messageValues);
	        }
	        return rv_rowId;
    	}
    }

    /**
     * Builds a reply or forward draft from row rowId and returns its id, or -1 when closed or the
     * row is missing, and also marks the original as replied or forwarded. Callers must hold the
     * lock, as createForwardToMessage and createReplyToMessage do.
     */
    protected long createReplyForwardToMessage(long rowId, boolean isReply, boolean replayToAll) throws IOException {
    	long rv_rowId = -1;
    	Cursor originalMessage = null;

    	if (mIsOpen)
    	{
    		try {
    			originalMessage = fetchMessageById(rowId);
    			// A missing row gives an empty cursor, which the count test catches, and the
    			// method then returns -1.
    			if (originalMessage != null && originalMessage.getCount() > 0) {
		    		ContentValues messageValues = new ContentValues();
		
		    		// get some common stuff
		    		String exchangeId = originalMessage.getString(originalMessage.getColumnIndex(KEY_EXCHANGE_ID));
		    		String from_addr =  originalMessage.getString(originalMessage.getColumnIndex(KEY_FROM));
		    		String to_addr =  originalMessage.getString(originalMessage.getColumnIndex(KEY_TO));
		    		String cc_addr =  originalMessage.getString(originalMessage.getColumnIndex(KEY_CC));
		    		String subject =  originalMessage.getString(originalMessage.getColumnIndex(KEY_SUBJECT));
		    		long dateRecieved =  originalMessage.getLong(originalMessage.getColumnIndex(KEY_DATE_RECIEVED));
		    		int originalFlags = originalMessage.getInt(originalMessage.getColumnIndex(KEY_FLAGS));
		    		long parentMessageId = originalMessage.getLong(originalMessage.getColumnIndex(KEY_PARENT_MESSAGE_ID));

		    		boolean isOriginalHTML;
		    		// Flag 0x200 on the original decides whether its body is quoted: for such
		    		// originals the body is not even read, and only the signature and header go
		    		// into the draft.
		    		if ((originalFlags & 0x200) == 0x200)
		    			isOriginalHTML = true;
		    		else
		    			isOriginalHTML = false;
		    		String originalBody = null;
		    		if (!isOriginalHTML)
		    			originalBody = originalMessage.getString(originalMessage.getColumnIndex(KEY_BODY));

		    		// create reply header
		    		String replyHeaderPrefix = getContext().getString(R.string.email_reply_header_prefix);
		    		String replyHeader = GetReplyHeader(replyHeaderPrefix, from_addr, dateRecieved, to_addr, cc_addr, subject);

		    		SharedPreferences prefs = getContext().getSharedPreferences("StargatePrefs", 0);
		    		String signature = prefs.getString("email_signature", "");

		    		// The draft body is the signature, a blank line, the reply header, a blank
		    		// line and then the quoted body when there is one.
		    		String body = signature + "\n\n";
		    		body += replyHeader + "\n\n";

		    		// originalBody can still be null for a message stored without a body, which
		    		// simply adds nothing.
		    		if (!isOriginalHTML && originalBody != null)
		    			body += originalBody;

		    		// build to and cc if needed
		    		if (isReply) {
		    			// Reply-all: To becomes the original To minus the user's own addresses
		    			// from "my_email_address", with the sender put in front unless already
		    			// there; Cc becomes the original Cc minus the user and the sender.
		    			if (replayToAll) {
			    			List<EASEmail.EmailAddress> emailToList = EASEmail.splitEmailList(to_addr, false);
			    			List<EASEmail.EmailAddress> emailCcList = EASEmail.splitEmailList(cc_addr, false);
			    			List<EASEmail.EmailAddress> myAddressList = EASEmail.splitEmailList(prefs.getString("my_email_address", null), false);
			    			String fromAddressRaw = EASEmail.ExtractRawEmailAddr(from_addr);

			    			// BuildAddressStringFromList returns null when filtering leaves
			    			// nobody, and the null checks below rely on that.
			    			to_addr = MessageDbAdapter.BuildAddressStringFromList(FilterOutEmailAddress(emailToList, myAddressList));
			    			cc_addr = MessageDbAdapter.BuildAddressStringFromList(
			    					FilterOutEmailAddress(FilterOutEmailAddress(emailCcList, myAddressList), fromAddressRaw));
			    			// fromAddressRaw is the bare address used for matching, while the full
			    			// original from_addr string, display name included, is what gets
			    			// prepended.
			    			if (from_addr != null) {
				    			if (!hasEmailInList(emailToList, fromAddressRaw)) {
				    				if (to_addr == null)
				    					to_addr = from_addr;
				    				else
				    					to_addr = from_addr + ", " + to_addr;
				    			}
			    			}
			    			// If filtering removed everyone, To falls back to the unfiltered
			    			// original To list, and if that is empty too, Cc falls back to the
			    			// original Cc list.
			    			if (to_addr == null && cc_addr == null) {
				    			to_addr = MessageDbAdapter.BuildAddressStringFromList(emailToList);
				    			if (to_addr ==  null) {
				    				// they must be trying to send it to them self
				    				cc_addr = MessageDbAdapter.BuildAddressStringFromList(emailCcList);
				    			}
			    			}
		    			} else {
		    				// A plain reply goes to the sender only, with a trailing ", " like
		    				// BuildAddressStringFromList output, and Cc is cleared; when there is
		    				// no sender, To keeps the original To value.
		    				if (from_addr != null) {
		    					to_addr = from_addr + ", " ;
		    				}
		    				cc_addr = null;
		    			}
		    		} else {
		    			// Forwards start with no recipients at all.
		    			to_addr = null;
		    			cc_addr = null;
		    		}

		    		String subjectPrefix;
		    		if (isReply)
		    			subjectPrefix =	getContext().getString(R.string.email_re_prefix);
		    		else
		    			subjectPrefix =	getContext().getString(R.string.email_fw_prefix);
		    		if (subject != null) {
		    			subject = subject.trim();
		        		// As in createReplyToMeetingRequest, only the upper-cased subject is
		        		// compared with the prefix, so an existing prefix is not added a second
		        		// time.
		        		if (subject.toUpperCase().indexOf(subjectPrefix) != 0) {
		    				subject = subjectPrefix + " " + subject;
		        		}
		    		} else {
		    			subject = subjectPrefix;
		    		}

		    		// write new item
		    		messageValues.put(KEY_FOLDER_ID, Folders.getRowIdByType(mDbHelper.myContext.getContentResolver(), 1001));
		    		messageValues.put(KEY_EXCHANGE_ID, exchangeId);
		    		long currTime = System.currentTimeMillis();
		    		messageValues.put(KEY_DATE_RECIEVED, currTime);
		    		messageValues.put(KEY_DATE_ADDED_TO_DB, currTime);
		    		messageValues.put(KEY_IMPORTANCE, 1);
		    		messageValues.put(KEY_SUBJECT, subject);
		    		messageValues.put(KEY_TO, to_addr);
		    		messageValues.put(KEY_CC, cc_addr);
		    		messageValues.put(KEY_BODY, body);
		    		// If the original has no parent (-1) it becomes the parent, otherwise its
		    		// parent is inherited, so a whole chain points at its first message. Example:
		    		// a reply to row 5 (parent -1) gets parent 5, and a reply to that reply, row
		    		// 9, also gets parent 5.
		    		if (parentMessageId == -1)
		    			messageValues.put(KEY_PARENT_MESSAGE_ID, rowId);
		    		else
		    			messageValues.put(KEY_PARENT_MESSAGE_ID, parentMessageId);
		    		// Base flags 67 (0x43); 0x10 is added when the original had 0x200 or 0x10, and
		    		// 0x1000 for a reply or 0x2000 for a forward only when the original has an
		    		// exchange id. Example: replying to an original with 0x200 and an exchange id
		    		// gives 0x43 | 0x10 | 0x1000 = 0x1053.
		    		int flags = 67;
		    		if (isOriginalHTML || ((originalFlags & 0x10) == 0x10)) {
		    			flags |= 0x10;
		    		}
		    		// Without an exchange id neither 0x1000 nor 0x2000 is set on the draft.
		    		if (exchangeId != null) {
			    		if (isReply)
			    			flags |= 0x1000;
			    		else
			    			flags |= 0x2000;
		    		}
		    		messageValues.put(KEY_FLAGS, flags);
		    		// rv_rowId is -1 when this insert fails, yet the original is still marked
		    		// below.
		    		rv_rowId = mDb.insert(DATABASE_TABLE, null, messageValues);

		    		// mark the source message as replied / forwarded
		    		if (isReply)
		    			flags = originalFlags | 0x80000;
		    		else
		    			flags = originalFlags | 0x100000;
		    		// The original gets 0x80000 for a reply or 0x100000 for a forward; the write
		    		// is skipped when that bit was already set.
		    		if (flags != originalFlags) {
		    			ContentValues args = new ContentValues();
		    			args.put(KEY_FLAGS, flags);

		    			mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null);
		    		}
		    	}
    		} finally {
    			if (originalMessage != null)
    				originalMessage.close();
    		}
    	}
	    return rv_rowId;
    }

    /**
     * Copies each attachment file of message fromId into new attachment rows under toId, keeping
     * stored size, name and type. Rows whose file is missing, empty or unreadable are skipped, and
     * a failed row insert throws SQLException. The method does not lock, but CreateNewAttachment
     * and saveAttachmentData do.
     */
    protected void copyAttachmentsToForward(long fromId, long toId) throws SQLException, IOException {
    	Cursor fromAttachments = null;

    	// fetchAttachmentListView already positions on the first row; the moveToFirst below
    	// repeats that without effect.
    	fromAttachments = fetchAttachmentListView(fromId, false);
    	try {
	    	if (fromAttachments != null) {
	    		fromAttachments.moveToFirst();
	    		while (!fromAttachments.isAfterLast()) {
					int		fileSize = fromAttachments.getInt(fromAttachments.getColumnIndex(KEY_ATT_DATA_SIZE));
					String displayName = fromAttachments.getString(fromAttachments.getColumnIndex(KEY_ATT_DISPLAY_NAME));
					String mimeType = fromAttachments.getString(fromAttachments.getColumnIndex(KEY_ATT_CONTENT_TYPE));
					String devicePath = fromAttachments.getString(fromAttachments.getColumnIndex(KEY_ATT_DEVICE_PATH));
		
					try {
						File attachment = new File(devicePath);
						if (attachment.exists() == true && attachment.length() > 0 && attachment.canRead()) {
							InputStream is = new FileInputStream(attachment);
							try {
								// CreateNewAttachment also sets bit 8 on the target message, and
								// saveAttachmentData then creates the file and records its path.
								long attachmentRowId = CreateNewAttachment(toId, fileSize, displayName, mimeType);
								if (attachmentRowId == -1)
									throw new SQLException("Failed to create attachment!");
								saveAttachmentData(attachmentRowId, is);
							} finally {
								is.close();
							}
						}
					} catch (FileNotFoundException e) {
						// if we cannot find a file skip it
					}
		    		fromAttachments.moveToNext();
		    	}
	    	}
    	} finally {
    		if (fromAttachments != null)
    			fromAttachments.close();
    	}
    }

    /**
     * Joins entries as "display name address, " each, always leaving a trailing ", ", and returns
     * null for a null or empty list. Example: (Ann, A) and (no name, B) give "Ann A, B, ".
     */
    public static String BuildAddressStringFromList(List<EASEmail.EmailAddress> emailList) {
    	EASEmail.EmailAddress currAddress;
    	StringBuilder emailAddr = null;
    	int i;
    	
    	if (emailList == null || emailList.size() == 0)
    		return null;
    	
    	emailAddr = new StringBuilder();
    	for (i=0; i<emailList.size(); i++) {
    		currAddress = emailList.get(i);
    		if (currAddress.displayName != null) {
    			emailAddr.append(currAddress.displayName);
    			emailAddr.append(" ");
    		}
			emailAddr.append(currAddress.emailAddress);
			emailAddr.append(", ");
    	}
    	return emailAddr.toString();
    }

    /**
     * Returns the display names of the parsed list joined by ", ", skipping entries without one
     * and stripping one pair of surrounding double quotes. Example: names "\"Ann\"" and Bob give
     * Ann, Bob.
     */
    public static String BuildEmailDisplayNameList(String listOfEmails) {
    	EASEmail.EmailAddress currAddress;
    	StringBuilder displayNames = null;
    	int i;
    	List<EASEmail.EmailAddress> emailList = EASEmail.splitEmailList(listOfEmails, false);

    	// A null or empty parse result gives null, while a list whose entries all lack display
    	// names gives an empty string.
    	if (emailList == null || emailList.size() == 0)
    		return null;
    	
    	displayNames = new StringBuilder();
    	for (i=0; i<emailList.size(); i++) {
    		currAddress = emailList.get(i);
    		if (currAddress.displayName != null) {
    			if (displayNames.length() > 0) {
    				displayNames.append(", ");
    			}		

    			if (currAddress.displayName.charAt(0) == '"' &&
    					(currAddress.displayName.charAt(currAddress.displayName.length() - 1) == '"'))
    				displayNames.append(currAddress.displayName.substring(1, currAddress.displayName.length()-1));
    			else
    				displayNames.append(currAddress.displayName);
    		}
    	}
    	return displayNames.toString();
    }

    /**
     * Returns a copy of emailList without entries whose address, compared in upper case, starts
     * with any filter address or with "<" followed by it; the input list is not changed. When
     * either list is null or empty the original list object itself is returned, not a copy.
     */
    protected List<EASEmail.EmailAddress> FilterOutEmailAddress(List<EASEmail.EmailAddress> emailList, List<EASEmail.EmailAddress> filterOutList) {
    	int i, j, emailIdx;
		String email;
		String emailAddr;

    	if (emailList == null || filterOutList == null || emailList.size() <= 0 || filterOutList.size() <= 0)
    		return emailList;

    	List<EASEmail.EmailAddress> resultList = new ArrayList<EASEmail.EmailAddress>(emailList);

    	// Both loops run backwards so remove(i) does not shift entries that still have to be
    	// checked.
    	for (j=filterOutList.size()-1; j>=0; j--) {
			email = filterOutList.get(j).emailAddress.toUpperCase();

    		for (i=resultList.size()-1; i>=0; i--) {
    			emailAddr = resultList.get(i).emailAddress.toUpperCase();
    			emailIdx = emailAddr.indexOf(email);
    			// Example: filter F removes "F" and "<F>", and also any address that only begins
    			// with F, since just the start position is tested.
    			if (emailIdx == 0 || (emailIdx == 1 && (emailAddr.charAt(0) == '<')))
    				resultList.remove(i);
    		}
    	}
    	return resultList;
    }

    /**
     * Removes matching entries from emailList in place with the same start-or-"<" rule, but
     * compares case exactly as given, and returns the same list object.
     */
    protected List<EASEmail.EmailAddress> FilterOutEmailAddress(List<EASEmail.EmailAddress> emailList, String email) {
    	int i, emailIdx;
		String emailAddr;

    	if (email == null || emailList == null || email.length() <= 0 || emailList.size() <= 0)
    		return emailList;

    	for (i=emailList.size()-1; i>=0; i--) {
    		emailAddr = emailList.get(i).emailAddress;
			emailIdx = emailAddr.indexOf(email);
			if (emailIdx == 0 || (emailIdx == 1 && (emailAddr.charAt(0) == '<')))
				emailList.remove(i);
    	}
    	return emailList;
    }

    /**
     * True when any entry's upper-cased address starts with the upper-cased email or with "<"
     * followed by it; the loop stops at the first hit.
     */
    protected boolean hasEmailInList(List<EASEmail.EmailAddress> emailList, String email) {
    	boolean foundIt = false;
    	int i, emailIdx;
		String emailAddr, s;

    	s = email.toUpperCase();
    	if (s == null || emailList == null || s.length() <= 0 || emailList.size() <= 0)
    		return foundIt;

    	for (i=0; !foundIt && i<emailList.size(); i++) {
    		emailAddr = emailList.get(i).emailAddress.toUpperCase();
			emailIdx = emailAddr.indexOf(s);
			if (emailIdx == 0 || (emailIdx == 1 && (emailAddr.charAt(0) == '<')))
				foundIt = true;
    	}
    	return foundIt;
    }

    /**
     * Adds an attachment row with flags 0 and no file path under a message and, when the insert
     * works, calls updateMessageFlags(messageRowId, 10, 8); returns the row id or -1.
     */
    public long CreateNewAttachment(long messageRowId, int dataSize, String displayName, String mimeType) {
    	synchronized (this) {
	        long rv_rowId = -1;
	
	        if (mIsOpen)
	        {
		        ContentValues attachemntValues = new ContentValues();
		
		        attachemntValues.put(KEY_ATT_DATA_SIZE, dataSize);
		        attachemntValues.put(KEY_ATT_DISPLAY_NAME, displayName);
		        attachemntValues.put(KEY_ATT_CONTENT_TYPE, mimeType);
		        attachemntValues.put(KEY_ATT_FLAGS, 0);
		        attachemntValues.put(KEY_ATT_PARENT_MESSAGE_ROW_ID, messageRowId);
		
		        rv_rowId = mDb.insert(ATTACHMENT_TABLE, null, attachemntValues);
		        if (rv_rowId  >= 0) {
		    		// Mask 10 covers bits 2 and 8 and value 8 sets bit 8 while clearing bit 2;
		    		// example: flags 0x43 become (0x43 & ~0x0A) | 8 = 0x49. Because bit 2 is in
		    		// the mask, updateMessageFlags also marks the folder as having local changes
		    		// and may adjust its unread count.
		    		updateMessageFlags(messageRowId, 10, 8);
		        }
	        }
	        return rv_rowId;
    	}
    }

    /**
     * Deletes the attachment's file, then its row, and clears bit 8 on the message once no
     * attachment rows remain for it. The file goes first because its path is read from the row
     * being deleted.
     */
    public boolean removeAttachment(long messageRowId, long attachmentRowId) {
    	synchronized (this) {
	        boolean rv = false;
	        Cursor vals = null;
	
	        if (mIsOpen)
	        {
		        // delete actual file if it exists
		        deleteAttachmentFile(attachmentRowId);
		
		        // rv is true only when a row was actually deleted; the file deletion above happens
		        // either way.
		        rv = mDb.delete(ATTACHMENT_TABLE, KEY_ATT_ROWID + "=" + attachmentRowId, null) > 0;
		        if (rv) {
		    		// if we just deleted the last file clear the flag on the message
		            try {
		                // Counts the rows still linked to messageRowId;
		                // updateMessageFlags(messageRowId, 8, 0) then clears only bit 8.
		                vals = mDb.query(ATTACHMENT_TABLE, new String[] {KEY_ATT_ROWID},
		                        KEY_ATT_PARENT_MESSAGE_ROW_ID + "=" + messageRowId,
		                        null, null, null, null);
		                if (vals != null) {
		                	if (vals.getCount() == 0)
		    		    		updateMessageFlags(messageRowId, 8, 0);
		                }
		            } finally {
		            	if (vals != null)
		            		vals.close();
		            }
		        }
	        }
	        return rv;
    	}
    }

    /**
     * Builds the header quoted in reply and forward bodies: the prefix line, From (only when
     * known, as a display name), Sent, To (empty when unknown), Cc (only when non-empty) and
     * Subject, each ending in a newline.
     */
    protected  String GetReplyHeader(String replyHeaderPrefix, String from_addr, long dateRecieved, String to_addr, String cc_addr, String subject) {
    	// The format uses the default locale and a 12-hour clock with an AM/PM marker.
    	SimpleDateFormat dateDisplayTime = new SimpleDateFormat("MMM dd, yyyy h:mm a");
    	Date date_recieved = new Date();
		StringBuilder header = new StringBuilder();

		header.append(replyHeaderPrefix);
		header.append("\n");

		if (from_addr != null) {
			header.append(getContext().getString(R.string.from));
			header.append(": ");
			header.append(EASEmail.ExtractDisplayNameFromEmailAddr(from_addr));
    		header.append("\n");
		}

		date_recieved.setTime(dateRecieved);
		header.append(getContext().getString(R.string.sent_label));
		header.append(": ");
		header.append(dateDisplayTime.format(date_recieved));
		header.append("\n");

		header.append(getContext().getString(R.string.to));
		header.append(": ");
		if (to_addr != null) {
			header.append(BuildEmailDisplayNameList(to_addr));
		}
		header.append("\n");

		if (cc_addr != null && cc_addr.length() > 0) {
			header.append(getContext().getString(R.string.cc));
			header.append(": ");
			header.append(BuildEmailDisplayNameList(cc_addr));
			header.append("\n");
		}

		header.append(getContext().getString(R.string.subject));
		header.append(": ");
		if (subject != null) {
			header.append(subject);
		}
		header.append("\n");

		return header.toString();
    }
	
	/**
	 * Returns the row id of the first message with this exchange id, or -1 when closed or when
	 * none matches; String.valueOf turns a null id into the text "null".
	 */
	public long getMessageRowId(String exchange_id) {
    	synchronized (this) {
	    	long rowId = -1;
	    	if (mIsOpen)
	    	{
		    	// The exchange id is bound as a query argument rather than concatenated into the
		    	// SQL.
		    	Cursor cursor = mDb.query(DATABASE_TABLE,
		                new String[] {KEY_ROWID},
		                KEY_EXCHANGE_ID + "=?",
		                new String[] {String.valueOf(exchange_id)}, null, null, null, null);
	            try {
		            if (cursor != null) {
		            	if (cursor.getCount() > 0) {
			            	cursor.moveToFirst();
			            	rowId = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
		            	}
		            }
		        } finally {
		        	if (cursor != null)
		        		cursor.close();
		        }
	    	}
	        
	        return rowId;
    	}
    }

    /**
     * Deletes one message and its attachments, then lowers the unread count of its effective
     * folder (new_folder_id when set, else folder_id) if the message had bit 0x40 clear.
     */
    public boolean purgeMessage(long msgRowId) {
    	boolean rv = false;
    	Cursor messages = null;
    	int folder = -1;
    	int newFolder = -1;
    	// The -1 defaults make a failed read skip the count change: -1 has every bit set, 0x40
    	// included, and folder -1 fails the newFolder > 0 test.
    	int flags = -1;

    	synchronized (this) {
			if (mIsOpen) {
		        try {
		        	// The columns are read before the delete because the unread adjustment needs
		        	// them after the row is gone.
		        	messages = mDb.query(DATABASE_TABLE, new String[] {KEY_FOLDER_ID, KEY_NEW_FOLDER_ID, KEY_FLAGS}, KEY_ROWID + "=" + msgRowId, null,
		    			        null, null, null);
		        	if (messages != null && messages.moveToFirst() == true && !messages.isAfterLast()) {
		        		folder = messages.getInt(messages.getColumnIndex(KEY_FOLDER_ID));
		        		flags = messages.getInt(messages.getColumnIndex(KEY_FLAGS));
		        		newFolder = messages.getInt(messages.getColumnIndex(KEY_NEW_FOLDER_ID));
		        	}
		        } catch (Exception e) {
		        } finally {
		        	if (messages != null)
		        		messages.close();
		        }
		
				// deletes all attachments
				deleteAllAttachmentsInMessage(msgRowId);
		
				// The row is deleted even if the read above failed; only the count update depends
				// on what was read.
				rv = mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + msgRowId, null) > 0;
				// A new_folder_id of 0 means no pending move, so the stored folder_id is the one
				// whose count changes.
				if (newFolder <= 0)
					newFolder = folder;
				if (rv && newFolder > 0 && (flags & 0x40) == 0)
					Folders.incrementMessageCounts(mDbHelper.myContext.getContentResolver(), newFolder, "unread_message_count", -1);
			}
	        return rv;
    	}
    }

    /**
     * Purges every message whose stored folder_id equals parFolderId, ignoring pending moves, and
     * returns how many deletes succeeded. It does not lock, but each purgeMessage call does.
     */
    public int purgeMessages(int parFolderId) {
    	int count = 0;
    	Cursor messages = null;

    	messages = fetchMessagesForDelete(parFolderId);
	    if (messages != null && messages.moveToFirst() == true) {
	    	while(!messages.isAfterLast()) {
	    		if (purgeMessage(messages.getInt(messages.getColumnIndex(KEY_ROWID))))
	    			count++;
	    		messages.moveToNext();
	    	}
	    }
	    
	    if (messages != null)
	    	messages.close();

    	return count;
    }

    /**
     * Deletes a folder tree: first the folder's messages, then each child subtree, then the folder
     * itself through Folders. Returns the number of folders removed, so a folder with two
     * childless children gives 3.
     */
    public int deleteFolder(String exchange_id) {
    	int count = 0;

    	synchronized (this) {
			if (mIsOpen) {
		        // remove all messages first
		    	purgeMessages(Folders.getRowIdByExchangeId(mDbHelper.myContext.getContentResolver(), exchange_id));
		
		    	// delete all children of this item
		    	Cursor children = null;
		    	// Children are looked up after the messages are purged, and each child call
		    	// repeats the same three steps.
		    	children = Folders.getChildren(mDbHelper.myContext.getContentResolver(), exchange_id);
			    try {
				    if (children != null && children.moveToFirst() == true) {
				    	while(!children.isAfterLast()) {
				    		// count adds each child's own total, so folders at every depth are
				    		// counted.
				    		count += deleteFolder(children.getString(children.getColumnIndex("exchange_id")));
				    		children.moveToNext();
				    	}
				    }
			    } finally {
			    	if (children != null)
			    		children.close();
			    }
			    
		        // delete the item itself
		    	if (Folders.deleteFolder(mDbHelper.myContext.getContentResolver(), exchange_id) == true)
		    		count++;
			}
	        return count;
    	}
    }

    /**
     * Removes each attachment of a message through removeAttachment, so files, rows and the
     * message's bit 8 are all handled; any exception is swallowed.
     */
    public void deleteAllAttachmentsInMessage(long messageRowId) {
    	synchronized (this) {
    		Cursor attachCursor = null;
	        if (mIsOpen)
	        {
	            // Query the DB for all the attachments of this message.
	            try {
	                // Only row ids are needed here; removeAttachment reads each file path itself.
	                attachCursor = mDb.query(ATTACHMENT_TABLE,
	                        new String[] {KEY_ATT_ROWID},
	                        "(" + KEY_ATT_PARENT_MESSAGE_ROW_ID + "=" + messageRowId + ")",
	                        null, null, null, null, null);
	                if (attachCursor != null && attachCursor.getCount() > 0) {
	                    boolean isDone = false;
	                    long attachmentRowId;
	
	                    attachCursor.moveToFirst();
	                    // The loop stops after the row where isLast() is true, which the count
	                    // check above guarantees exists.
	                    while (!isDone) {
	                        attachmentRowId = attachCursor.getLong(attachCursor.getColumnIndex(KEY_ATT_ROWID));
	                        // Delete the attachment
	                        if (attachmentRowId != -1)
	                        	removeAttachment(messageRowId, attachmentRowId);
	
	                        // Move to the next entry.
	                        if (attachCursor.isLast())
	                            isDone = true;
	                        attachCursor.moveToNext();
	                    }
	                }
	            } catch (Exception e) {
	            } finally {
	            	if (attachCursor != null)
	            		attachCursor.close();
	            }
	        }
	
	        return;
    	}
    }

    /**
     * Returns every column of every message without positioning the cursor, or null when closed;
     * the caller closes it.
     */
    public Cursor fetchAllMessages() {
    	synchronized (this) {
			if (mIsOpen) {
		        return mDb.query(DATABASE_TABLE,
		                null,
		                null, null, null, null, null);
			} else {
				return null;
			}
    	}
    }

	/**
	 * Row ids of the messages whose stored folder_id matches, used by purgeMessages.
	 */
	private Cursor fetchMessagesForDelete(int parFolderId) {
    	synchronized (this) {
	        String where = KEY_FOLDER_ID + "=" + parFolderId;
	
			if (mIsOpen) {
		        return mDb.query(DATABASE_TABLE,
		                new String[] {KEY_ROWID},
		                where,
		                null, null, null, null);
			} else {
				return null;
			}
    	}
    }

	/**
	 * Returns list columns for a folder, newest first, positioned on the first row, or null when
	 * closed. The folder whose row id is type 2002 gets every message except those in non-syncable
	 * folders; any other folder gets its messages without bit 2, placed by new_folder_id when set
	 * and by folder_id otherwise.
	 */
	public Cursor fetchMessagesForListView(int folderId) {
    	synchronized (this) {
	        Cursor mCursor;
	        if (mIsOpen) {
	        	// The row id of the type-2002 folder is looked up again on every call.
	        	if (folderId == Folders.getRowIdByType(mDbHelper.myContext.getContentResolver(), 2002)) {
	        		Cursor c = Folders.getNonSyncableEmailFolderIds(mDbHelper.myContext.getContentResolver());
	        		String selection = null;
	        		if (c != null && c.moveToFirst() == true) {
	        			// SQL binds AND tighter than OR, so each group reads (folder_id != X and
	        			// new_folder_id = 0) or (new_folder_id != 0 and new_folder_id != X): a
	        			// message passes only when its effective folder is not X.
	        			selection = "(";
	    				// exclude messages in non-syncable folders
	        			selection += "((" + KEY_FOLDER_ID + "!=" + c.getInt(c.getColumnIndex("_id")) + ") ";
	        			selection += "and (" + KEY_NEW_FOLDER_ID + "==" + "0) ";
	        			selection += "or (" + KEY_NEW_FOLDER_ID + "!=" + "0) ";
	        			selection += "and (" + KEY_NEW_FOLDER_ID + "!=" + c.getInt(c.getColumnIndex("_id")) + "))";

	        			// Each further non-syncable folder adds another group joined by and, so a
	        			// message must pass the test for every excluded folder.
	        			while (c.moveToNext()) {
	        				selection += "and ((" + KEY_FOLDER_ID + "!=" + c.getInt(c.getColumnIndex("_id")) + ") ";
		        			selection += "and (" + KEY_NEW_FOLDER_ID + "==" + "0) ";
		        			selection += "or (" + KEY_NEW_FOLDER_ID + "!=" + "0) ";
		        			selection += "and (" + KEY_NEW_FOLDER_ID + "!=" + c.getInt(c.getColumnIndex("_id")) + "))";
	        			}
	        			selection += ")";
	        		}
	        		
	        		if (c != null)
	        			c.close();

	        		// If no non-syncable folders were found the selection stays null and every
	        		// message is returned, including those with bit 2.
	        		mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_EXCHANGE_ID,
			                    KEY_SUBJECT, KEY_FROM, KEY_FROM_DISPLAY, KEY_TO,
			                    KEY_IMPORTANCE, KEY_FLAGS, KEY_DATE_RECIEVED, KEY_FOLDER_ID, KEY_MEETING_REQUEST }, selection, null,
			                    null, null, KEY_DATE_RECIEVED + " DESC");
	        	} else {
	                // Example with folderId 7: a message with folder_id 7 and new_folder_id 0
	                // shows, one with folder_id 3 and new_folder_id 7 shows, and one with
	                // folder_id 7 and new_folder_id 3 does not.
	                mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_EXCHANGE_ID,
	                        KEY_SUBJECT, KEY_FROM, KEY_FROM_DISPLAY, KEY_TO,
	                        KEY_IMPORTANCE, KEY_FLAGS, KEY_DATE_RECIEVED, KEY_FOLDER_ID, KEY_MEETING_REQUEST }, "(" + KEY_FLAGS + "&2=0)" + " and (((" + 
		                        KEY_FOLDER_ID + "=" + folderId + ") and (" + KEY_NEW_FOLDER_ID + "=" + "0)) " + 
		                        "or ((" + KEY_NEW_FOLDER_ID + "=" + folderId + ") and (" + KEY_NEW_FOLDER_ID + " != " + "0)))", null,
	                        null, null, KEY_DATE_RECIEVED + " DESC");
	        	}
	        	// Positioning on the first row lets callers read at once; the caller still has to
	        	// close the cursor.
	        	if (mCursor != null)
	        		mCursor.moveToFirst();
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

    /**
     * Row ids by stored folder_id only, without positioning the cursor.
     */
    public Cursor fetchMessagesByFolder(int folderId) {
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	        	mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID }, KEY_FOLDER_ID + "=" + folderId, null,
	                null, null, null);
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

	// row id and flags only, without bringing in the body as it can be large
	public Cursor fetchMessageShortInfoFromFolder(int folderId) {
    	// Matches the stored folder_id only, so messages moved here locally but not yet synced are
    	// left out.
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	        	mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_FLAGS}, KEY_FOLDER_ID + "=" + folderId, null,
	                null, null, KEY_DATE_RECIEVED + " DESC");
	        	if (mCursor != null)
	        		mCursor.moveToFirst();
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

	/**
	 * True when fetchMessagesWithSyncableChanges finds at least one row for this folder.
	 */
	public boolean hasMessagesWithSyncableChanges(int folderId) {
    	synchronized (this) {
	        boolean hasMessages = false;
	
	        Cursor messages = fetchMessagesWithSyncableChanges(folderId);
	        if (messages != null) {
	        	try {
		        	if (messages.getCount() > 0) {
		        		hasMessages = true;
		        	}
	        	} finally {
	        		messages.close();
	        	}
	        }
	
	        return hasMessages;
    	}
    }

	/**
	 * True when some message has a pending move into folderId and bit 2 clear.
	 */
	public boolean hasMessagesWithMoves(int folderId) {
    	synchronized (this) {
	        boolean hasMessages = false;
	
	        Cursor messages = fetchMessagesWithMoves(folderId);
	        if (messages != null) {
	        	try {
		        	if (messages.getCount() > 0) {
		        		hasMessages = true;
		        	}
	        	} finally {
	        		messages.close();
	        	}
	        }
	
	        return hasMessages;
    	}
    }

    /**
     * Messages with a pending local move into newParFolderId, excluding those with bit 2 set;
     * positioned on the first row.
     */
    public Cursor fetchMessagesWithMoves(int newParFolderId) {
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	        	mCursor = mDb.query(DATABASE_TABLE, new String[] {
	        			KEY_ROWID, KEY_EXCHANGE_ID, KEY_SUBJECT,
	        			KEY_FLAGS, KEY_FOLLOW_UP_TYPE, KEY_FOLLOW_UP_COMPLETE_DATE,
	        			KEY_FOLDER_ID, KEY_NEW_FOLDER_ID},
	                    "(" + KEY_NEW_FOLDER_ID + "=" + newParFolderId + ") and (" + KEY_FLAGS + "&2!=2)",
	                    null, null, null, null);
	        	if (mCursor != null)
	        		mCursor.moveToFirst();
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

    /**
     * Messages that need sync work: bit 2 set, bits 0x40 and 1 disagreeing, bit 32 set, or bit
     * 65536 (0x10000) set. Example: flags 0x40 alone match because 0x40 is set and 1 is clear,
     * while 0x41 do not.
     */
    public Cursor fetchMessagesWithSyncableChanges(int folderId) {
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	        	// For the ids 2000 and 2001 the folder test is dropped, so messages of every
	        	// folder match.
	        	if (folderId != 2001 && folderId != 2000) {
	                mCursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_EXCHANGE_ID, KEY_SUBJECT,
			        		KEY_FLAGS, KEY_FOLLOW_UP_TYPE, KEY_FOLLOW_UP_COMPLETE_DATE, KEY_FOLDER_ID},
	                        "((" + KEY_FOLDER_ID + "=" + folderId + ") and (" +
	                    	"(flags&2=2)" +
	                    	" or ((flags&64=64) and (flags&1=0))" +
	                    	" or ((flags&64=0) and (flags&1=1))" +
	                    	" or ((flags&32=32))" +
	                    	" or ((flags&65536=65536))))",
	                        null, null, null, null);
	        	} else {
		        	mCursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_EXCHANGE_ID, KEY_SUBJECT,
			        		KEY_FLAGS, KEY_FOLLOW_UP_TYPE, KEY_FOLLOW_UP_COMPLETE_DATE, KEY_FOLDER_ID},
		                    "((flags&2=2)" +
		                    	" or ((flags&64=64) and (flags&1=0))" +
		                    	" or ((flags&64=0) and (flags&1=1))" +
		                    	" or ((flags&32=32))" +
		                    	" or ((flags&65536=65536)))",
		                    null, null, null, null);
	        	}
	        	if (mCursor != null)
	        		mCursor.moveToFirst();
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
	}

    /**
     * Counts messages with bit 1 clear that were added to the database after date, compared in the
     * milliseconds createMessage stores; 0 when closed.
     */
    public int getNumUnreadMessagesSinceDate(long date) {
		int count = 0;
		Cursor messages;
    	synchronized (this) {
			if (mIsOpen) {
				messages = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID},
	                    "(" + KEY_FLAGS + "&1=0) and (" + KEY_DATE_ADDED_TO_DB + ">" + date + ")",
	                    null, null, null, null);
				if (messages != null) {
					try {
						if (messages != null) {
							count = messages.getCount();
						}
					} finally {
						messages.close();
					}
				}
			}
    	}
		return count;
	}

    /**
     * Header columns, new_folder_id included, of the message with this exchange id, positioned on
     * the first match.
     */
    public Cursor fetchMessageByExchangeId(String exchange_id) {
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	            mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_EXCHANGE_ID,
	                    KEY_SUBJECT, KEY_FROM, KEY_FROM_DISPLAY,
	                    KEY_IMPORTANCE, KEY_FLAGS, KEY_DATE_RECIEVED, KEY_FOLDER_ID, KEY_NEW_FOLDER_ID }, KEY_EXCHANGE_ID + "=?",
	                    new String[] {String.valueOf(exchange_id)},
	                    null, null, null, null);
	            if (mCursor != null) {
	                mCursor.moveToFirst();
	            }
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

    /**
     * The columns callers need for one message, positioned on its row; an unknown id gives an
     * empty cursor rather than null, so callers check getCount() or moveToFirst().
     */
    public Cursor fetchMessageById(long rowId) {
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	            mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SUBJECT,
	                    KEY_FROM, KEY_FROM_DISPLAY, KEY_EXCHANGE_ID, KEY_TO, KEY_CC, KEY_BCC,
	                    KEY_DATE_RECIEVED, KEY_DATE_ADDED_TO_DB, KEY_THREAD_TOPIC, KEY_BODY,
	                    KEY_IMPORTANCE, KEY_FLAGS, KEY_FOLDER_ID, KEY_PARENT_MESSAGE_ID,
	                    KEY_FOLLOW_UP_TYPE, KEY_FOLLOW_UP_COMPLETE_DATE, KEY_FOLLOW_UP_START_DATE,
	                    KEY_FOLLOW_UP_DUE_DATE,
	                    KEY_MEETING_REQUEST, KEY_MEETING_REQUEST_START_TIME, KEY_MEETING_REQUEST_END_TIME,
	                    KEY_MEETING_REQUEST_LOCATION, KEY_MEETING_REQUEST_SENSITIVITY, KEY_MEETING_REQUEST_GLOBAL_ID,
	                    KEY_MEETING_REQUEST_VISIBILITY, KEY_MEETING_REQUEST_TIMEZONE, KEY_MEETING_REQUEST_DURATION,
	                    KEY_MEETING_REQUEST_ISALLDAY, KEY_MEETING_REQUEST_RRULE, KEY_NEW_FOLDER_ID}, KEY_ROWID + "=" + rowId, null,
	                    null, null, null, null);
	            if (mCursor != null) {
	                mCursor.moveToFirst();
	            }
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

    // for viewing
	public Cursor fetchMessageForView(long rowId) {
    	// Only the columns the reading view shows, without exchange id or parent.
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	            mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_SUBJECT,
	                    KEY_FROM, KEY_TO, KEY_CC, KEY_BCC, KEY_BODY, KEY_IMPORTANCE,
	                    KEY_FLAGS, KEY_FOLDER_ID, KEY_DATE_RECIEVED, KEY_MEETING_REQUEST,
	                    KEY_MEETING_REQUEST_START_TIME, KEY_MEETING_REQUEST_END_TIME,
	                    KEY_MEETING_REQUEST_LOCATION, KEY_MEETING_REQUEST_SENSITIVITY, KEY_MEETING_REQUEST_GLOBAL_ID}, KEY_ROWID + "=" + rowId, null,
	                    null, null, null, null);
	            if (mCursor != null) {
	                mCursor.moveToFirst();
	            }
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

	/**
	 * Caller-chosen projection for one message; a null projection returns all columns.
	 */
	public Cursor fetchMessageData(long rowId, String[] projection) {
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	            mCursor = mDb.query(DATABASE_TABLE, projection, KEY_ROWID + "=" + rowId, null,
	                    null, null, null, null);
	            if (mCursor != null) {
	                mCursor.moveToFirst();
	            }
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

    /**
     * Editing columns of a draft, including parent_message_id so an edited reply keeps its thread.
     */
    public Cursor fetchMessageForEdit(long rowId) {
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	            mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_SUBJECT,
	                    KEY_TO, KEY_CC, KEY_BCC, KEY_BODY, KEY_IMPORTANCE,
	                    KEY_FLAGS, KEY_PARENT_MESSAGE_ID }, KEY_ROWID + "=" + rowId, null,
	                    null, null, null, null);
	            if (mCursor != null) {
	                mCursor.moveToFirst();
	            }
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

	/**
	 * Attachments of one message with their file paths and flags; sort orders them by display name
	 * descending.
	 */
	public Cursor fetchAttachmentListView(long parentMessageRowId, boolean sort) {
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	            mCursor = mDb.query(ATTACHMENT_TABLE, new String[] { KEY_ATT_ROWID,
	                    KEY_ATT_DISPLAY_NAME, KEY_ATT_DATA_SIZE, KEY_ATT_CONTENT_TYPE, KEY_ATT_DEVICE_PATH, KEY_ATT_FLAGS}, KEY_ATT_PARENT_MESSAGE_ROW_ID + "=" + parentMessageRowId, null,
	                    null, null, (sort == true) ? KEY_ATT_DISPLAY_NAME + " DESC" : null, null);
	            if (mCursor != null) {
	                mCursor.moveToFirst();
	            }
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

    /**
     * One attachment row's name, file ref, type, path, size and flags, positioned on the row.
     */
    public Cursor fetchAttachment(long rowId) {
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	            mCursor = mDb.query(true, ATTACHMENT_TABLE, new String[] {
	                    KEY_ATT_DISPLAY_NAME, KEY_ATT_FILE_REF, KEY_ATT_CONTENT_TYPE, KEY_ATT_DEVICE_PATH, KEY_ATT_DATA_SIZE, KEY_ATT_FLAGS}, KEY_ATT_ROWID + "=" + rowId, null,
	                    null, null, null, null);
	            if (mCursor != null) {
	                mCursor.moveToFirst();
	            }
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

	/**
	 * Sums data_size over a message's attachment rows; 0 when closed or when there are none.
	 */
	public long getTotalAttachmentsSize(long parentMessageRowId) {
    	synchronized (this) {
	        long size = 0;
	        Cursor cursor;
	
	        if (mIsOpen) {
	            cursor = mDb.query(ATTACHMENT_TABLE, new String[] {KEY_ATT_ROWID,
	                    KEY_ATT_DISPLAY_NAME, KEY_ATT_DATA_SIZE, KEY_ATT_CONTENT_TYPE, KEY_ATT_DEVICE_PATH, KEY_ATT_FLAGS},
	                    KEY_ATT_PARENT_MESSAGE_ROW_ID + "=" + parentMessageRowId, null, null, null, null, null);
	            if (cursor != null) {
	            	try {
		                cursor.moveToFirst();
		                while (!cursor.isAfterLast()) {
		                	size += cursor.getLong(cursor.getColumnIndex(KEY_ATT_DATA_SIZE));
		                	cursor.moveToNext();
		                }
	            	} finally {
	            		cursor.close();
	            	}
	            }
	        }
	
	        return size;
    	}
    }
	
	/**
	 * Returns -1 both when closed and when the row does not exist, so callers can tell a missing
	 * row from a size of 0.
	 */
	public long getAttachmentSize(long rowId) {
    	synchronized (this) {
	        long size = -1;
	        Cursor cursor;
	
	        if (mIsOpen) {
				cursor = mDb.query(true, ATTACHMENT_TABLE, new String[] {KEY_ATT_DATA_SIZE},
				        KEY_ATT_ROWID + "=" + rowId, null, null, null, null, null);
				if (cursor != null) {
					try {
				        if (cursor.moveToFirst())
				        	size = cursor.getLong(0);
					} finally {
						cursor.close();
					}
				}
	        }
	        
	        return size;
    	}
    }
	
	/**
	 * True when the message has at least one attachment with bit 2 set.
	 */
	public boolean hasInlineAttachments(long messageRowId) {
    	synchronized (this) {
	        boolean hasAttachments = false;
	        Cursor attachments = null;
	
	        attachments = fetchInlineAttachments(messageRowId);
	        try {
	        	if (attachments != null && attachments.getCount() > 0) {
	        		hasAttachments = true;
		        }
	        } finally {
	        	if (attachments != null)
	        		attachments.close();
	        }
	
	        return hasAttachments;
    	}
    }

	// only inline attachments are returned
	public Cursor fetchInlineAttachments(long messageRowId) {
    	// Bit 2 on an attachment row marks it as inline, the same test createMessageAttachments
    	// uses; the cursor is positioned on its first row.
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	            mCursor = mDb.query(ATTACHMENT_TABLE, new String[] { KEY_ATT_ROWID,
		                    KEY_ATT_CONTENT_ID, KEY_ATT_DEVICE_PATH, KEY_ATT_DISPLAY_NAME, KEY_ATT_FLAGS, KEY_ATT_DATA_SIZE},
	                    "(" + KEY_ATT_PARENT_MESSAGE_ROW_ID + "=" + messageRowId + ")"
	                    	+ " and (" + KEY_ATT_FLAGS + "&2=2)", null,
	                    null, null, null, null);
	            if (mCursor != null) {
	                mCursor.moveToFirst();
	            }
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

	/**
	 * Inline attachments (bit 2) whose bit 1 is still clear.
	 */
	public Cursor fetchUndownloadedInlineAttachments(long messageRowId) {
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	            mCursor = mDb.query(ATTACHMENT_TABLE, new String[] { KEY_ATT_ROWID,
	                    KEY_ATT_CONTENT_ID, KEY_ATT_DEVICE_PATH },
	                    "(" + KEY_ATT_PARENT_MESSAGE_ROW_ID + "=" + messageRowId + ")"
	                    	+ " and (" + KEY_ATT_FLAGS + "&2=2)"
	                            + " and (" + KEY_ATT_FLAGS + "&1=0)",
	                            null,
	                    null, null, null, null);
	            if (mCursor != null) {
	                mCursor.moveToFirst();
	            }
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

	/**
	 * The argument is used as the parent message row id, exactly as
	 * fetchUndownloadedInlineAttachments uses it.
	 */
	public boolean hasUndownloadedInlineAttachments(long attachmentRowId) {
    	synchronized (this) {
	        boolean hasAttachments = false;
	        Cursor attachments = null;
	
	        attachments = fetchUndownloadedInlineAttachments(attachmentRowId);
	        try {
	        	if (attachments != null && attachments.getCount() > 0) {
	        		hasAttachments = true;
		        }
	        } finally {
	        	if (attachments != null)
	        		attachments.close();
	        }
	
	        return hasAttachments;
    	}
	}

    /**
     * Writes the stream into the attachment's file after prepareAttachmentForDownload empties or
     * creates it; when no path comes back nothing is read or written. The caller keeps ownership
     * of the stream and closes it.
     */
    public void saveAttachmentData(long attachmentRowId, InputStream is) throws IOException {
    	synchronized (this) {
	        int				numBytesRead;
	        byte			dataChunk[] = new byte[MAX_DATA_BUFFER_SIZE];
	
	   		String devicePath = prepareAttachmentForDownload(attachmentRowId, true);
	   		if (devicePath == null || devicePath.equals("")) {
	   			// there was no attachments file to store to
	   		} else {
		        File attachment = new File(devicePath);
		        FileOutputStream outputStream = new FileOutputStream(attachment);
		
		        try {
		            // A read of 0 bytes does not end the loop; only -1 does.
		            do {
		                numBytesRead = is.read(dataChunk);
		                if( numBytesRead > 0) {
		                    outputStream.write(dataChunk, 0, numBytesRead);
		                }
		            } while (numBytesRead >= 0);
		        } finally {
		        	outputStream.close();
		        }
	   		}
    	}
    }

	// if createEmptyFile is true an empty file will be created
    public String prepareAttachmentForDownload(long rowId, boolean createEmptyFile) throws SQLException, IOException {
    	// Returns the file path for an attachment: the stored device_path, or a new one built from
    	// the row id and saved. Any old file at that path is deleted, and an empty one is created
    	// when createEmptyFile is true. Throws SQLException when the row does not exist.
    	synchronized (this) {
	   		Cursor cursor = null;
	        String selection;
	        boolean needSaveDevicePath = false;
	        String devicePath = null;
	
	        if (mIsOpen) {
		        selection = KEY_ATT_ROWID+ "=" + rowId;
		
		        try {
			        cursor = mDb.query(true, ATTACHMENT_TABLE, new String[] {KEY_ATT_DISPLAY_NAME, KEY_ATT_FILE_REF,
			                KEY_ATT_DEVICE_PATH}, selection, null, null, null, null, null);
		
			        // An unknown attachment row is an error here rather than a null result.
			        if (cursor == null || cursor.getCount() <= 0) {
		                throw new SQLException("No attachments found.");
		            }
		
			        cursor.moveToFirst();
				    devicePath = cursor.getString(cursor.getColumnIndex(KEY_ATT_DEVICE_PATH));
				    if (devicePath == null || devicePath.equals("")) {
				    	// Build the device specific file path.
				    	devicePath = buildAttachmentDevicePath(rowId);
				    	needSaveDevicePath = true;
				    }
				    File attachment = new File(devicePath);
				    // delete() on a missing file just returns false, so a stale or new path does
				    // not stop the method.
				    attachment.delete();
				    if (createEmptyFile)
				    	attachment.createNewFile();
		        } finally {
		        	if (cursor != null)
		        		cursor.close();
		        }
		        // The new path is stored after the cursor is closed; updateAttachmentDevicePath
		        // does not lock and relies on this method's lock.
		        if (needSaveDevicePath == true)
		        	updateAttachmentDevicePath(rowId, devicePath);
	        }
	
	        return devicePath;
    	}
    }

	// builds a path to the message attachment folder using the attachment row ID
	private String buildAttachmentDevicePath(long rowId) {
		// Chooses the attachment location by the same preference as the database: "0", the
		// default, uses the app's private files area named by the row id, and any other value uses
		// the external root plus ATTACHMENTS_PATH_CARD plus the row id.
		String strRet;
		String rowIdStr = new String(Long.toString(rowId));
		SharedPreferences mPrefs;
		String saveOnCard;

		mPrefs = getContext().getSharedPreferences("StargatePrefs", 0);
		saveOnCard = mPrefs.getString("save_email_to_sd_card", "0");

		File externalDir = null;
		File attachment;
		if (saveOnCard.equals("0")) {
			// use application files on device
			attachment = getContext().getFileStreamPath(rowIdStr);
		} else {
			// use external storage if available
			externalDir = Environment.getExternalStorageDirectory();
			if (externalDir != null) {
				String absPath;

				absPath = externalDir.getAbsolutePath();
				// Example: row 42 with the card option gives <external root> +
				// ATTACHMENTS_PATH_CARD + "42".
				attachment = new File(absPath + (ATTACHMENTS_PATH_CARD + rowIdStr));
			}
			else
				attachment = null;
		}
		attachment.mkdirs();
		strRet = attachment.getAbsolutePath();
		return strRet;
	}

	/**
	 * Stores the chosen file path in device_path; returns false when closed or when no row
	 * changed.
	 */
	private boolean updateAttachmentDevicePath(long rowId, String devicePath) {
        boolean rv = false;

        if (mIsOpen) {
	        ContentValues args = new ContentValues();
	        args.put(KEY_ATT_DEVICE_PATH, devicePath);
	
	        rv = mDb.update(ATTACHMENT_TABLE, args, KEY_ATT_ROWID + "=" + rowId, null) > 0;
        }

        return rv;
    }

	public boolean updateAttachmentInfoAfterDownload(long rowId, int size, String contentType) {
    	synchronized (this) {
	        boolean rv = false;
	
	        if (mIsOpen) {
		        ContentValues args = new ContentValues();
		        // A size of 0 or less is not written, so an unknown size does not overwrite the
		        // stored one; the content type is always written, null included.
		        if (size > 0)
		            args.put(KEY_ATT_DATA_SIZE, size);
		        args.put(KEY_ATT_CONTENT_TYPE, contentType);
		
		        rv = mDb.update(ATTACHMENT_TABLE, args, KEY_ATT_ROWID + "=" + rowId, null) > 0;
	        }
	
	        return rv;
    	}
    }

	/**
	 * Unlike updateAttachmentInfoAfterDownload, nothing at all is written for a non-positive size,
	 * and the result is false.
	 */
	public boolean updateAttachmentSizeAfterDownload(long rowId, int size) {
    	synchronized (this) {
	        boolean rv = false;
	
	        if (mIsOpen) {
		        ContentValues args = new ContentValues();
		        if (size > 0) {
		            args.put(KEY_ATT_DATA_SIZE, size);
		    		rv = mDb.update(ATTACHMENT_TABLE, args, KEY_ATT_ROWID + "=" + rowId, null) > 0;
		        }
	        }
	
	        return rv;
    	}
    }

	/**
	 * Same mask-and-value rule as updateMessageFlags on an attachment row: bits in flags are
	 * cleared, then values & flags are set. Example: current 0x2 with flags 1 and values 1 gives
	 * 0x3. Returns false when nothing changes.
	 */
	public boolean updateAttachmentFlags(long rowId, int flags, int values) {
    	synchronized (this) {
	        boolean rv = false;
	        Cursor attachment = null;
	        
	        if (mIsOpen)
	        {
	        	attachment = mDb.query(ATTACHMENT_TABLE, new String[] {KEY_ATT_FLAGS}, KEY_ATT_ROWID + "=" + rowId, null,
	                    null, null, null);
	            if (attachment != null)
	            {
	            	int currFlags = 0;
		        	int originalFlags = 0;
		            try {
		                attachment.moveToFirst();
		                if (!attachment.isAfterLast()) {
		                	originalFlags = attachment.getInt(attachment.getColumnIndex(KEY_ATT_FLAGS));
		                }
		            } finally {
		            	attachment.close();
		            }
	
		            // clear out flags we wish to remove
		            currFlags = originalFlags & ~flags;
		            // OR with flags we wish to add
		            currFlags |= (values & flags);
		
		            if (currFlags != originalFlags) {
			    		ContentValues args = new ContentValues();
				        args.put(KEY_ATT_FLAGS, currFlags);

				        int numRowsChanged = mDb.update(ATTACHMENT_TABLE, args, KEY_ATT_ROWID + "=" + rowId, null);
				    	if (numRowsChanged > 0) {
				    		rv = true;
				    	} else {
				    		rv = false;
				    	}
		            }
	            }
	        }
	        return rv;
    	}
    }

	/**
	 * Deletes every attachment file named in device_path but keeps all rows; clearDb calls it
	 * before deleting the database files.
	 */
	public void deleteAllAttachments() {
    	synchronized (this) {
	        Cursor cursor = null;
	
	        if (mIsOpen) {
		        try {
		            cursor = mDb.query(ATTACHMENT_TABLE,
		                    new String[] {KEY_ATT_DEVICE_PATH},
		                    null, null, null, null, null, null);
		            if (cursor != null && cursor.getCount() > 0) {
		                boolean isDone = false;
		                String devicePath;
		
		                cursor.moveToFirst();
		                while (!isDone) {
		                    devicePath = cursor.getString(cursor.getColumnIndex(KEY_ATT_DEVICE_PATH));
		                    if (devicePath != null && !devicePath.equals("")) {
		                    	File attachment = new File(devicePath);
		                        attachment.delete();
		                    }
		                    if (cursor.isLast())
		                    	isDone = true;
		                    cursor.moveToNext();
		                }
		            }
		        }
		        finally {
		        	if (cursor != null)
		        		cursor.close();
		        }
	        }
    	}
    }

	/**
	 * Deletes only the file of one attachment; its row remains, which is why removeAttachment
	 * deletes the row separately.
	 */
	public void deleteAttachmentFile(long attachmentRowId) {
    	synchronized (this) {
	        Cursor cursor = null;
	
	        if (mIsOpen) {
		        try {
		            cursor = mDb.query(ATTACHMENT_TABLE,
		                    new String[] {KEY_ATT_DEVICE_PATH},
		                    KEY_ATT_ROWID + "=" + attachmentRowId,
		                    null, null, null, null, null);
		            if (cursor != null && cursor.getCount() > 0) {
		                boolean isDone = false;
		                String devicePath;
		
		                cursor.moveToFirst();
		                while (!isDone) {
		                    devicePath = cursor.getString(cursor.getColumnIndex(KEY_ATT_DEVICE_PATH));
		                    if (devicePath != null && !devicePath.equals("")) {
		                    	File attachment = new File(devicePath);
		                        attachment.delete();
		                    }
		                    if (cursor.isLast())
		                    	isDone = true;
		                    cursor.moveToNext();
		                }
		            }
		        }
		        finally {
		        	if (cursor != null)
		        		cursor.close();
		        }
	        }
    	}
    }

    /**
     * Matches by exchange id and writes the same id back with subject and from; returns true when
     * at least one row changed.
     */
    public boolean updateMessage(String exchange_id, String subject, String from) {
    	synchronized (this) {
	        boolean rv = false;
	
	        if (mIsOpen)
	        {
		        ContentValues args = new ContentValues();
		        args.put(KEY_EXCHANGE_ID, exchange_id);
		        args.put(KEY_SUBJECT, subject);
		        args.put(KEY_FROM, from);
		
		    	// The id is bound as a query argument, so any text in it is matched literally.
		    	rv = mDb.update(DATABASE_TABLE, args, KEY_EXCHANGE_ID + "=?", new String[] {String.valueOf(exchange_id)}) > 0;
	        }
	        return rv;
    	}
    }

    /**
     * Only non-null arguments are written, so passing null keeps the stored value; importance is
     * always written.
     */
    public boolean updateMessage(long rowId, String to, String cc, String bcc,
            String subject, String body, int importance) {
    	synchronized (this) {
	        boolean rv = false;
	
	        if (mIsOpen)
	        {
		        ContentValues messageValues = new ContentValues();
		        if (to != null)
		        	messageValues.put(KEY_TO, to);
		        if (cc != null)
		        	messageValues.put(KEY_CC, cc);
		        if (bcc != null)
		        	messageValues.put(KEY_BCC, bcc);
		        if (subject != null)
		        	messageValues.put(KEY_SUBJECT, subject);
		        if (body != null)
		        	messageValues.put(KEY_BODY, body);
		        messageValues.put(KEY_IMPORTANCE, importance);
		
		    	rv = mDb.update(DATABASE_TABLE, messageValues, KEY_ROWID + "=" + rowId, null) > 0;
	        }
	        
	        return rv;
    	}
    }

    /**
     * Stored folder_id of a message, or -1 when closed or missing; pending moves are not
     * considered, and the method does not lock.
     */
    public int getMessageFolderRowId(long rowId) {
    	int folderRowId;
    	Cursor messages;
    	
    	folderRowId = -1;
    	if (mIsOpen) {
			messages = mDb.query(DATABASE_TABLE, new String[] {KEY_FOLDER_ID}, KEY_ROWID + "=" + rowId, null, null, null, null);
			try {
				if (messages != null) {
					if (messages.moveToFirst() == true && !messages.isAfterLast()) {
						folderRowId = messages.getInt(messages.getColumnIndex(KEY_FOLDER_ID));
					}
				}
			} finally {
				if (messages != null)
					messages.close();
			}
    	}
    	return folderRowId;
    }

    /**
     * Replaces the follow-up bits 0x4000 and 0x8000 (mask 0xc000) with followUp and updates
     * related columns, doing nothing when they already match. Example: flags 0x8041 with followUp
     * 0x4000 become 0x4041, plus 0x10000 when the protocol version preference is 12.0 or higher.
     */
    public boolean updateMessageFollowUpFlags(long rowId, int followUp) {
    	synchronized (this) {
	        boolean rv = false;
	        Cursor messages = null;
	        int originalFlags;
	        String followUpType;
	        int folderRowId;
	
	        if (mIsOpen)
	        {
	        	originalFlags = 0;
	        	followUpType = null;
	        	folderRowId = -1;
	        	messages = mDb.query(DATABASE_TABLE, new String[] {KEY_FLAGS, KEY_FOLLOW_UP_TYPE, KEY_FOLDER_ID}, KEY_ROWID + "=" + rowId, null, null, null, null);
	            if (messages != null)
	            {
		            try {
		                messages.moveToFirst();
		                if (!messages.isAfterLast()) {
		                	originalFlags = messages.getInt(messages.getColumnIndex(KEY_FLAGS));
		                	followUpType = messages.getString(messages.getColumnIndex(KEY_FOLLOW_UP_TYPE));
		                	folderRowId = messages.getInt(messages.getColumnIndex(KEY_FOLDER_ID));
		                }
		            } finally {
		            	messages.close();
		            }

		            // only update the table if something has changed
		            if ((originalFlags & 0xc000) != followUp) {
			    		ContentValues args = new ContentValues();

			    		// clear the old follow up flags and add the new flags to be set
			    		originalFlags = ((originalFlags & ~0xc000) | followUp);

			        	// always mark the follow up as changed for exchange 12.+
				        SharedPreferences mPrefs = getContext().getSharedPreferences("StargatePrefs", 0);
				        // Setting 0x10000 makes fetchMessagesWithSyncableChanges pick the message
				        // up; cleanupMessagesAfterSync clears it after a successful sync of a
				        // message carrying 0x40000.
				        if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0)
				        	originalFlags |= 0x10000;

				        args.put(KEY_FLAGS, originalFlags);
				        // The default follow-up text fills a missing type and is also written
				        // whenever 0x4000 is requested.
				        if (followUpType == null || ((followUp & 0x4000) == 0x4000))
				        	args.put(KEY_FOLLOW_UP_TYPE, getContext().getString(R.string.default_follow_up));
				        // Bit 0x8000 stamps the completion time, while 0x4000 without 0x8000
				        // resets the start and due dates to 0.
				        if ((followUp & 0x8000) == 0x8000)
				        	args.put(KEY_FOLLOW_UP_COMPLETE_DATE, System.currentTimeMillis());
				        else if ((followUp & 0x4000) == 0x4000) {
				        	args.put(KEY_FOLLOW_UP_START_DATE, 0);
				        	args.put(KEY_FOLLOW_UP_DUE_DATE, 0);
				        }
		
				    	if (mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0) {
				    		rv = true;
				    	} else {
				    		rv = false;
				    	}
				    	
				    	// mark the folder as having local changes if exchange 12.+
				    	if (rv) {
					    	if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
					    		// On protocol version 12.0 or later a successful update also sets
					    		// the folder's local-changes flag through Folders.
					    		Folders.setFolderHasLocalChangesFlag(mDbHelper.myContext.getContentResolver(), folderRowId, true);
					    	}
				    	}
		            }
	            }
	        }
	        return rv;
    	}
    }

    /**
     * Clears the bits in flags, sets values & flags and writes only when the result differs.
     * Example: current 0x43 with flags 0x40 and values 0 gives 0x03. When the write succeeds and
     * the mask touched 2, 0x40 or 0x20, the folder's local-changes flag is set, and the effective
     * folder's unread count is adjusted.
     */
    public boolean updateMessageFlags(long rowId, int flags, int values) {
    	synchronized (this) {
	        boolean rv = false;
	        Cursor messages = null;
	        
	        if (mIsOpen)
	        {
	            // new_folder_id is read too because the unread count is kept on the message's
	            // effective folder.
	            messages = mDb.query(DATABASE_TABLE, new String[] {KEY_FLAGS, KEY_FOLDER_ID, KEY_NEW_FOLDER_ID}, KEY_ROWID + "=" + rowId, null,
	                    null, null, null);
	            if (messages != null)
	            {
	            	int currFlags = 0;
		        	int originalFlags = 0;
		        	int folderId = -1;
		        	int newFolderId = -1;
		            try {
		                messages.moveToFirst();
		                if (!messages.isAfterLast()) {
		                	originalFlags = messages.getInt(messages.getColumnIndex(KEY_FLAGS));
		                	folderId = messages.getInt(messages.getColumnIndex(KEY_FOLDER_ID));
		                	newFolderId = messages.getInt(messages.getColumnIndex(KEY_NEW_FOLDER_ID));
		                }
		            } finally {
		            	messages.close();
		            }
	
		            // clear out flags we wish to remove
		            currFlags = originalFlags & ~flags;
		            // OR with flags we wish to add
		            currFlags |= (values & flags);
		
		            if (currFlags != originalFlags) {
			    		ContentValues args = new ContentValues();
				        args.put(KEY_FLAGS, currFlags);
		
				    	if (mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0) {
				    		rv = true;
				    	} else {
				    		rv = false;
				    	}
		            }
		            
		            // The local-changes flag goes to the stored folder_id, while the unread count
		            // below goes to the effective folder.
		            if (rv && ((flags & 2) == 2 ||
		            		(flags & 0x40) == 0x40 ||
		            		(flags & 0x20) == 0x20)) {
		            	// mark that this folder has local changes
		            	Folders.setFolderHasLocalChangesFlag(mDbHelper.myContext.getContentResolver(), folderId, true);
		            }
		            
		            // Clearing 0x40 increments and setting it decrements the count; when the mask
		            // has 2 but not 0x40, an unread message gaining bit 2 decrements and an unread
		            // message losing it increments.
		            if (rv) {
		            	int folderToUpdate;
		            	if (newFolderId > 0)
		            		folderToUpdate = newFolderId;
		            	else
		            		folderToUpdate = folderId;
		            	// update folder unread count as needed
		            	if ((flags & 0x40) == 0x40) {
		            		if ((values & 0x40) == 0x40 && (originalFlags & 0x40) == 0) {
		            			// marking an item as read so we decrement
		            			Folders.incrementMessageCounts(mDbHelper.myContext.getContentResolver(), folderToUpdate, "unread_message_count", -1);
		            		} else if ((values & 0x40) == 0 && (originalFlags & 0x40) == 0x40) {
		            			// marking an item as unread so we must increment
		            			Folders.incrementMessageCounts(mDbHelper.myContext.getContentResolver(), folderToUpdate, "unread_message_count", 1);
		            		}
		            	} else if ((flags & 2) == 2) {
		            		// an unread item is being marked for delete so we decrement
		            		if ((originalFlags & 0x40) == 0 && (values & 2) == 2) {
		            			Folders.incrementMessageCounts(mDbHelper.myContext.getContentResolver(), folderToUpdate, "unread_message_count", -1);
		            		} else if ((originalFlags & 0x40) == 0 && (originalFlags & 2) == 2) {
		            			// an unread item is no longer marked for delete so we increment
		            			Folders.incrementMessageCounts(mDbHelper.myContext.getContentResolver(), folderToUpdate, "unread_message_count", 1);
		            		}
		            	}
		            }
	            }
	        }
	        return rv;
    	}
    }

	/**
	 * Exchange-id version of the same update with two differences: the new value is (original &
	 * ~flags) | values, so bits in values outside flags are also set, and the row is written even
	 * when nothing changes. Only the first matching row is used.
	 */
	public boolean updateMessageFlags(String exchange_id, int flags, int values) {
    	synchronized (this) {
	        boolean rv = false;
	        Cursor messages = null;
	        
	        if (mIsOpen)
	        {
	            messages = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_FLAGS, KEY_FOLDER_ID, KEY_NEW_FOLDER_ID}, KEY_EXCHANGE_ID + "=?", new String[] {String.valueOf(exchange_id)}, null, null, null);
	            if (messages != null)
	            {
		            long rowId = -1;
		        	int currFlags = 0;
		            int folderId = -1;
		            int newFolderId = -1;
		            int originalFlags = 0;

			        try {
		                messages.moveToFirst();
		                if (!messages.isAfterLast()) {
		                	rowId = messages.getLong(messages.getColumnIndex(KEY_ROWID)); // must have for update
		                	folderId = messages.getInt(messages.getColumnIndex(KEY_FOLDER_ID));
		                	originalFlags = messages.getInt(messages.getColumnIndex(KEY_FLAGS));
		                	newFolderId = messages.getInt(messages.getColumnIndex(KEY_NEW_FOLDER_ID));
	                        // clear out flags we wish to remove
		                    // OR with flags we wish to add
		                	currFlags = (originalFlags & ~flags) | values;
	                    }
		            } finally {
		            	messages.close();
		            }
	
	            	// rowId stays -1 when no row matched, which skips the update and, through rv
	            	// staying false, all bookkeeping below.
	            	if (rowId >= 0) {
			            ContentValues args = new ContentValues();
				        args.put(KEY_FLAGS, currFlags);
			
					    if (mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0)
					    	rv = true;
					    else
					    	rv = false;
	            	}
		            
		            if (rv && ((flags & 2) == 2 ||
		            		(flags & 0x40) == 0x40 ||
		            		(flags & 0x20) == 0x20)) {
		            	// mark that this folder has local changes
		            	Folders.setFolderHasLocalChangesFlag(mDbHelper.myContext.getContentResolver(), folderId, true);
		            }
		            
		            if (rv) {
		            	int folderToUpdate;
		            	if (newFolderId > 0)
		            		folderToUpdate = newFolderId;
		            	else
		            		folderToUpdate = folderId;
	
				        // update folder unread count as needed
				        if ((flags & 0x40) == 0x40) {
				    		if ((values & 0x40) == 0x40 && (originalFlags & 0x40) == 0) {
				    			// marking an item as read so we decrement
				    			Folders.incrementMessageCounts(mDbHelper.myContext.getContentResolver(), folderToUpdate, "unread_message_count", -1);
				    		} else if ((values & 0x40) == 0 && (originalFlags & 0x40) == 0x40) {
				    			// marking an item as unread so we must increment
				    			Folders.incrementMessageCounts(mDbHelper.myContext.getContentResolver(), folderToUpdate, "unread_message_count", 1);
				    		}
				        } else if ((flags & 2) == 2) {
				    		// an unread item is being marked for delete so we decrement
							if ((originalFlags & 0x40) == 0 && (values & 2) == 2) {
								Folders.incrementMessageCounts(mDbHelper.myContext.getContentResolver(), folderToUpdate, "unread_message_count", -1);
							} else if ((originalFlags & 0x40) == 0 && (originalFlags & 2) == 2) {
								// an unread item is no longer marked for delete so we increment
								Folders.incrementMessageCounts(mDbHelper.myContext.getContentResolver(), folderToUpdate, "unread_message_count", 1);
							}
						}
		            }
	            }
	        }
	        return rv;
    	}
    }

	/**
	 * Overwrites the whole flags value without reading it and without touching unread counts or
	 * folder flags; cleanupMessagesAfterSync computes the full value and writes it through this
	 * method.
	 */
	public boolean setMessageFlags(long rowId, int flags) {
    	synchronized (this) {
	        boolean rv = false;
	        
	        if (mIsOpen) {
	    		ContentValues args = new ContentValues();
		        args.put(KEY_FLAGS, flags);
	
	    		if (mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0)
	    			rv = true;
	    		else
	    			rv = false;
	        }
	        return rv;
    	}
    }

    /**
     * One-column cursor with the message's flags, positioned on its row; the caller closes it.
     */
    public Cursor getMessageFlags(long rowId) {
    	synchronized (this) {
	        Cursor mCursor;
	
	        if (mIsOpen) {
	            mCursor =
	                mDb.query(DATABASE_TABLE, new String[] {KEY_FLAGS},
	                		KEY_ROWID + "=" + rowId, null,
	                        null, null, null, null);
	            if (mCursor != null) {
	                mCursor.moveToFirst();
	            }
	        } else {
	        	mCursor = null;
	        }
	
	        return mCursor;
    	}
    }

    /**
     * Sets new_message for one row; returns true when a row changed. This method does not lock.
     */
    public boolean setNewMessageValue(long rowId, int newMessage) {
    	boolean rv = false;

        if (mIsOpen) {
    		ContentValues args = new ContentValues();
	        args.put(KEY_NEW_MESSAGE, newMessage);

    		if (mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0)
    			rv = true;
    		else
    			rv = false;
        }

        return rv;
    }

    /**
     * Sets new_message on many rows and returns how many changed; this method does not lock.
     */
    public int setNewMessageValuesInFolder(long folderId, int newMessage) {
       	int rv = 0;
       	
        if (mIsOpen) {
    		ContentValues args = new ContentValues();
	        args.put(KEY_NEW_MESSAGE, newMessage);
	        // For the folder whose row id is type 2002 every message row is updated; otherwise
	        // only rows with that stored folder_id.
	        if (folderId == Folders.getRowIdByType(mDbHelper.myContext.getContentResolver(), 2002)) {
	        	// set all messages when asked for the all messages collection
	        	rv = mDb.update(DATABASE_TABLE, args, null, null);
	        } else {
	        	// only messages actually in the specified folder
	        	rv = mDb.update(DATABASE_TABLE, args, KEY_FOLDER_ID + "=" + folderId, null);
	        }
        }
        
        return rv;
    }
	
    /**
     * Inserts a copy with the original's addresses, topic, body, parent, importance and subject
     * into folderId, with new dates and flags 65 (0x41); exchange id and attachments are not
     * copied. Returns the new row id or -1.
     */
    public long CopyToFolder(long rowId, int folderId) {
    	synchronized (this) {
			long rv = -1;
			Cursor msg = null;
	
			if (mIsOpen)
			{
				msg = fetchMessageById(rowId);
				if (msg != null && msg.moveToFirst() == true)
				{
					ContentValues messageValues = new ContentValues();
					messageValues.put(KEY_FOLDER_ID, folderId); // local copy only - not server to server
	
					messageValues.put(KEY_TO, msg.getString(msg.getColumnIndex(KEY_TO)));
					messageValues.put(KEY_CC, msg.getString(msg.getColumnIndex(KEY_CC)));
					messageValues.put(KEY_BCC, msg.getString(msg.getColumnIndex(KEY_BCC)));
					messageValues.put(KEY_THREAD_TOPIC, msg.getString(msg.getColumnIndex(KEY_THREAD_TOPIC)));
					messageValues.put(KEY_BODY, msg.getString(msg.getColumnIndex(KEY_BODY)));
					messageValues.put(KEY_PARENT_MESSAGE_ID, msg.getLong(msg.getColumnIndex(KEY_PARENT_MESSAGE_ID)));
					messageValues.put(KEY_IMPORTANCE, msg.getInt(msg.getColumnIndex(KEY_IMPORTANCE)));
					messageValues.put(KEY_SUBJECT, msg.getString(msg.getColumnIndex(KEY_SUBJECT)));
					long currTime = System.currentTimeMillis();
	                messageValues.put(KEY_DATE_RECIEVED, currTime);
	                messageValues.put(KEY_DATE_ADDED_TO_DB, currTime);

					messageValues.put(KEY_FLAGS, 65);
					rv = mDb.insert(DATABASE_TABLE, null, messageValues);
				}
		        if (msg != null)
		        	msg.close();
			}
			return rv;
    	}
    }

    /**
     * Sets folder_id directly and leaves new_folder_id untouched; unread counts are not changed
     * here.
     */
    public boolean MoveToFolder(long rowId, int folderId) {
    	synchronized (this) {
			boolean rv = false;
	
			if (mIsOpen)
			{
				ContentValues args = new ContentValues();
				args.put(KEY_FOLDER_ID, folderId); // local move only - not server to server
	
		    	rv = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
			}
			return rv;
    	}
    }

	/**
	 * Moves each message whose stored folder_id is oldFolderId and returns how many updates
	 * succeeded; an exception ends the loop silently.
	 */
	public int MoveAllMessagesToFolder(int oldFolderId, int newFolderId) {
		Cursor msgs = null;
		int movedCount = 0;

		try {
			msgs = fetchMessagesByFolder(oldFolderId);
			if (msgs != null && msgs.moveToFirst() && msgs.getCount() > 0) {
				int rowIdColIdx = msgs.getColumnIndex(KEY_ROWID);
				while (!msgs.isAfterLast()) {
					if (MessageDbAdapter.this.MoveToFolder(msgs.getInt(rowIdColIdx), newFolderId))
						movedCount++;
					
					msgs.moveToNext();
				}
			}
		} catch (Exception e) {
		} finally {
			if (msgs != null)
				msgs.close();
		}
		
		return movedCount;
	}

	/**
	 * Each message with bit 2 gets new_folder_id set to the type-4 folder and its flags reset to
	 * 0. It uses mDb without checking mIsOpen, so the database must already be open.
	 */
	public void ResolveDeletedItemsOnUpgrade() {
		int trashFolder;
        Cursor msgs = null;
		try {
			trashFolder = Folders.getRowIdByType(mDbHelper.myContext.getContentResolver(), 4);
		    ContentValues args = new ContentValues();
		    args.put(KEY_NEW_FOLDER_ID, trashFolder);
		    // messages marked for delete are moved to the trash with all flags cleared
		    args.put(KEY_FLAGS, 0);
		    // update returns the number of rows changed, so the folder's moved-messages flag is
		    // set only when at least one message moved.
		    if (mDb.update(DATABASE_TABLE, args, "(" + KEY_FLAGS + "&2=2)", null) >= 1) {
		    	Folders.setFolderHasMovedMessagesFlag(mDbHelper.myContext.getContentResolver(), trashFolder, true);
		    }
		} catch (Exception e) {
		} finally {
			if (msgs != null)
				msgs.close();
		}
	}

	// the move is only reflected locally until the next sync
    public boolean UserMoveToFolder(long rowId, int folderId) {
    	// Records folderId as a pending move in new_folder_id and clears new_message; 0 cancels
    	// the move, since the list and count queries treat 0 as no move, and folder_id is left for
    	// the sync to change.
    	synchronized (this) {
			boolean rv = false;
	
			if (mIsOpen)
			{
				ContentValues args = new ContentValues();
				args.put(KEY_NEW_FOLDER_ID, folderId);
				args.put(KEY_NEW_MESSAGE, 0);
	
		    	rv = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
			}
			return rv;
    	}
    }

	/**
	 * Applies a user move and returns MOVE_FLAG bits. Example: a message in folder 3 with no
	 * pending move, moved to 7, gets new_folder_id 7 and result 3, and an unread one shifts one
	 * count from 3 to 7. Moving it back to 3 later clears new_folder_id, returns 1 and shifts the
	 * count from 7 back to 3.
	 */
	public int moveMessageToFolder(long messageRowId, int newSelectedFolder, boolean bIsDelete) {
		Cursor tempMessage = null;
		int origFolder = -1;
		int newFolder = -1;
		int flags = -1;
		int rv = 0;
		int destinationFolder = newSelectedFolder;

		// get the original folder for reference
		try {
			tempMessage = fetchMessageById(messageRowId);
			if (tempMessage != null && tempMessage.moveToFirst()) {
				origFolder = tempMessage.getInt(tempMessage.getColumnIndex(MessageDbAdapter.KEY_FOLDER_ID));
				newFolder = tempMessage.getInt(tempMessage.getColumnIndex(MessageDbAdapter.KEY_NEW_FOLDER_ID));
				flags = tempMessage.getInt(tempMessage.getColumnIndex(MessageDbAdapter.KEY_FLAGS));
			}
		} catch (Exception e) {
		} finally {
			if (tempMessage != null)
				tempMessage.close();
		}

		// Nothing happens when the target already is the effective folder, such as folder 3 with
		// no pending move selecting 3, or a pending move to 7 selecting 7.
		if (newFolder > 0 || origFolder != newSelectedFolder) {
			if (newFolder <= 0 || newFolder != newSelectedFolder) {
				if (destinationFolder == origFolder) {
					// moving back to the original folder just cancels the pending move
					destinationFolder = 0;
				}

				boolean success = UserMoveToFolder(messageRowId, destinationFolder);

				if (success && destinationFolder != 0) {
					rv = MOVE_FLAG_SUCCESS | MOVE_FLAG_UPDATE_FOLDER;
					// remember the destination for the sender, except on delete
					if (!bIsDelete) {
						try {
							SetContactMoveFolderFavorite(messageRowId, destinationFolder);
						} catch (Exception e) {
						}
					}
				} else if (success) {
					rv = MOVE_FLAG_SUCCESS;
				}

				// Bit 0x40 clear means unread, so one count moves from the old effective folder to
				// the new one; a cancelled move counts toward origFolder again.
				if (success && (flags & 0x40) == 0) {
					Folders.incrementMessageCounts(mDbHelper.myContext.getContentResolver(), ((newFolder > 0) ? newFolder : origFolder), "unread_message_count", -1);
					if (destinationFolder == 0)
						destinationFolder = origFolder;
					Folders.incrementMessageCounts(mDbHelper.myContext.getContentResolver(), destinationFolder, "unread_message_count", 1);
				}
			}
		}
		return rv;
	}

	/**
	 * Links the sender's raw address, upper-cased, to the destination folder's exchange id through
	 * Folders.updateOrAddUserData. With folder -1 the exchange id stays null, which
	 * GetContactMoveFolderFavorite uses to clear a link to a deleted folder.
	 */
	private void SetContactMoveFolderFavorite(long messageRowId, int newFolderRowId) {
		Cursor currMessage = null;
		String from;
		String folderExchId = null;

		// store the folder by Exchange ID instead of the row id
		currMessage = fetchMessageData(messageRowId, new String[] {MessageDbAdapter.KEY_FROM});
		from = null;
		if (currMessage != null && currMessage.moveToFirst() == true) {
			from = currMessage.getString(currMessage.getColumnIndex(MessageDbAdapter.KEY_FROM));
			// always use the raw email address
			if (from != null)
				from = EASEmail.ExtractRawEmailAddr(from);
		}
		if (currMessage != null)
			currMessage.close();
		if (newFolderRowId > -1)
			folderExchId = Folders.getExchangeIdByRowId(getContext().getContentResolver(), newFolderRowId);
		if (from != null)
			Folders.updateOrAddUserData(getContext().getContentResolver(), folderExchId, from.toUpperCase());
	}

	/**
	 * Looks up the folder last chosen for this sender and returns its row id, or -1. An entry is
	 * used only when exactly one matches, and one pointing at a folder that no longer exists is
	 * cleared.
	 */
	public int GetContactMoveFolderFavorite(long messageRowId) {
		Cursor currMessage = null;
		Cursor temp = null;
		int rv = -1;
		String exchangeID;
		String from;

		currMessage = fetchMessageData(messageRowId, new String[] {MessageDbAdapter.KEY_FROM});
		from = null;
		if (currMessage != null && currMessage.moveToFirst() == true)
			from = currMessage.getString(currMessage.getColumnIndex(MessageDbAdapter.KEY_FROM));
		if (currMessage != null)
			currMessage.close();
		if (from != null) {
			from = EASEmail.ExtractRawEmailAddr(from);
			temp = Folders.findUserDataByEmailAddress(getContext().getContentResolver(), from.toUpperCase());
			// The address is reduced to its raw form and upper-cased, matching how
			// SetContactMoveFolderFavorite stores it.
			if (temp != null && temp.getCount() == 1)
			{
				exchangeID = temp.getString(temp.getColumnIndex("exchange_id"));
				if (exchangeID != null) {
					rv = Folders.getRowIdByExchangeId(getContext().getContentResolver(), exchangeID);
					// the folder no longer exists
					if (rv == -1)
						SetContactMoveFolderFavorite(messageRowId, -1); // clear out this entry
				}
			}
			if (temp != null)
				temp.close();
		}

		return rv;
	}

	/**
	 * Runs after a sync over each message with pending changes in folderId, handling bits 0x100,
	 * 0x40000, 0x80 and 0x20000 as below, then may vacuum. Changed flags are written once per
	 * message with setMessageFlags, which leaves unread counts alone.
	 */
	public void cleanupMessagesAfterSync(int folderId, boolean syncFailed) {
    	synchronized (this) {
			Cursor messages = null;

			// purge everything marked for deletion and clear out the changed flags

			messages = fetchMessagesWithSyncableChanges(folderId);
			if (messages != null) {
				try {
					if (messages.moveToFirst() == true) {
						int flagsColumnIndx = messages.getColumnIndex(MessageDbAdapter.KEY_FLAGS);
						int rowIdColumnIndx = messages.getColumnIndex(MessageDbAdapter.KEY_ROWID);
						do {
							int flags = messages.getInt(flagsColumnIndx);
							long rowId = messages.getLong(rowIdColumnIndx);
							boolean setFalgs = false;
							
							// On success bit 1 is brought in line with 0x40, so the message stops
							// matching the read-mismatch test. Example: 0x140 becomes 0x41; after
							// a failed sync it becomes 0x40 and still matches next time.
							if ((flags & 0x100) == 0x100) {
								// clear out the 'has change' flag
								flags = flags & ~0x100;
								// when the sync worked bring flag 1 in line with the read flag
								if (!syncFailed) {
									if ((flags & 0x40) == 0x40)
										flags = flags | 1;
									else
										flags = flags & ~1;
								}
								setFalgs = true;
							}

							// 0x10000 is cleared only on success, so a failed sync keeps the
							// follow-up change pending, while 0x40000 itself is always cleared.
							if ((flags & 0x40000) == 0x40000) {
								if (!syncFailed) {
									// sync succeeded so mark the follow up as unchanged
									flags = flags & ~0x10000;
								} 
								flags = flags & ~0x40000;
								setFalgs = true;
							}

							// On success the message is purged; after a failure 0x80 is cleared
							// and the message is kept.
							if ((flags & 0x80) == 0x80) {
								if (syncFailed) {
									// sync failed so better luck next time
									flags = flags & ~0x80;
									setFalgs = true;
								} else {
									purgeMessage(rowId);
								}
							}

							// The mask 0x20020 clears both 0x20000 and 0x20; example: 0x20061
							// becomes 0x41.
							if ((flags & 0x20000) == 0x20000) {
								flags = flags & ~0x20020;
								setFalgs = true;
							}

							if (setFalgs)
								setMessageFlags(rowId, flags);

							messages.moveToNext();
						} while (!messages.isAfterLast());
					}
				} finally {
					if (messages != null)
						messages.close();
				}
			}
			if (messages != null)
				messages.close();

			// Runs while the lock is still held, so the vacuum cannot overlap other calls into
			// this adapter.
			vacuumDatabaseIfNeeded();
    	}
    }

	/**
	 * Keeps "vacuum_time" as the next due time, 30 days (2592000000 ms = 30 × 86400000) ahead. A
	 * first run only schedules, an overdue time reschedules and then vacuums, and a due time more
	 * than 30 days away is pulled back to now plus 30 days.
	 */
	private void vacuumDatabaseIfNeeded() {
		SharedPreferences prefs = getContext().getSharedPreferences("StargatePrefs", 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		long currentTimeMillis = System.currentTimeMillis();
		long timeForNextVacuum = prefs.getLong("vacuum_time", 0);
		// time is not initialized - set it to current time + 30 days
		if (timeForNextVacuum == 0) {
			timeForNextVacuum = currentTimeMillis + 2592000000L;
			prefsEditor.putLong("vacuum_time", timeForNextVacuum);
			prefsEditor.commit();
		} else if (currentTimeMillis > timeForNextVacuum) {
			// The new time is saved before VACUUM runs, so a failing vacuum still waits another 30
			// days.
			prefsEditor.putLong("vacuum_time", currentTimeMillis + 2592000000L);
			prefsEditor.commit();
			vacuumDatabase();
		} else if (timeForNextVacuum - currentTimeMillis > 2592000000L) {
			prefsEditor.putLong("vacuum_time", currentTimeMillis + 2592000000L);
			prefsEditor.commit();
		}
	}

	/**
	 * Any error, Throwable included, is logged and ignored.
	 */
	private void vacuumDatabase() {
		try {
			mDb.execSQL("VACUUM");
		} catch (Throwable e) {
			Log.d("Stargate", "open() - failed to VACUUM: " + e.getMessage());
		}
	}

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Handle returned by the last openDataBase call; close() closes it along with
         * SQLiteOpenHelper's own handle.
         */
        private SQLiteDatabase myDataBase; 
        /**
         * Context used for preferences and for the Folders calls the outer class makes through
         * mDbHelper.myContext.
         */
        private Context myContext = null;
        // Where SQLiteOpenHelper creates the database (the system's databases folder for this app).
        private static String sInternalDBPath = null;

        /**
         * Records the platform database path for DATABASE_NAME in the static field so the static
         * path helpers can use it later.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            myContext = context;
            sInternalDBPath = context.getDatabasePath(DATABASE_NAME).getPath();
        }
        
        /**
         * Makes sure a database file exists where the preference wants it. With no file anywhere,
         * SQLiteOpenHelper creates one internally and it is moved to the card if the preference is
         * "1". With the card wanted but no card file, the internal file is deleted, recreated
         * empty and moved. With the device wanted but only a card file, that file is deleted and
         * an empty internal one is created.
         */
        public void createDataBase() throws IOException{
			SharedPreferences mPrefs = myContext.getSharedPreferences("StargatePrefs", 0);

        	boolean dbExistDevice = checkDataBase(getInternalDBPath());
        	boolean dbExistCard = checkDataBase(getSDCardDBPath());
        	String onCardPref = mPrefs.getString("save_email_to_sd_card", "0"); // default to device

        	if (!dbExistCard && !dbExistDevice) {
        		// create on internal, then copy to the card if asked for
        		getReadableDatabase();
        		// super.close() releases SQLiteOpenHelper's handle; the file is opened again later
        		// through openDataBase.
        		super.close();
        		dbExistDevice = checkDataBase(getInternalDBPath());
        		try {
					File externalDir = Environment.getExternalStorageDirectory();
					String absPath = null;
					if (externalDir != null)
						absPath = externalDir.getAbsolutePath();
        			// copyDataBase deletes the source afterwards, so the card then holds the only
        			// copy.
        			if (dbExistDevice && onCardPref.equals("1")) {
        				copyDataBase(getInternalDBPath(), absPath + DATABASE_PATH_CARD, DATABASE_NAME);
        			}
        		} catch (IOException e) {
        			Log.i("createDataBase() - ", "Exception copying DB to card: " + e.toString());
        			throw e;
        		}
        	} else if (!dbExistCard && onCardPref.equals("1")) {
        		// card was asked for but only the device version exists - recreate and copy to the card
        		deleteDataBase(getInternalDBPath());
        		// getReadableDatabase creates the file through SQLiteOpenHelper at the internal
        		// path, which runs onCreate.
        		getReadableDatabase();
        		super.close();
        		dbExistDevice = checkDataBase(getInternalDBPath());
        		try {
					File externalDir = Environment.getExternalStorageDirectory();
					String absPath = null;
					if (externalDir != null)
						absPath = externalDir.getAbsolutePath();
        			if (dbExistDevice) {
        				copyDataBase(getInternalDBPath(), absPath + DATABASE_PATH_CARD, DATABASE_NAME);
        			}
        		} catch (IOException e) {
        			Log.i("createDataBase() - ", "Exception copying DB to card (2): " + e.toString());
        			throw e;
        		}
        	} else if (!dbExistDevice && !onCardPref.equals("1")) {
        		// device was asked for but only the card version exists - recreate on the device
        		deleteDataBase(getSDCardDBPath());
           		getReadableDatabase();
           		super.close();
           		checkDataBase(getInternalDBPath());
       		}
        }


        /*
         * Check if the database exists in the location selected in the preferences.
         * @return true if it exists, false if it doesn't
         */
        public boolean checkDataBase(){
        	// Only "1" means the card; any other value, including the default "0", means the
        	// device.
        	SharedPreferences mPrefs = myContext.getSharedPreferences("StargatePrefs", 0);
        	String onCardPref = mPrefs.getString("save_email_to_sd_card", "0");
        	if (onCardPref.equals("1"))
        		return checkDataBase(getSDCardDBPath());
        	else
        		return checkDataBase(getInternalDBPath());
        } 

        /**
         * Tests only that something exists at the path, not that it is a valid database.
         */
        public boolean checkDataBase(String dbPath) { 
            try { 
            	File test = new File(dbPath);
            	return test.exists();
            } catch (Exception e) {
            }
            return false;
        }

      	
        /*
         * Copies the database file to newPath and deletes the old file.
         * */
        private void copyDataBase(String oldPath, String newPath, String dataBaseName) throws IOException{ 
        	// Copies oldPath to newPath + dataBaseName in 1 KiB chunks and then deletes oldPath;
        	// newPath must end with a separator.
        	File tempOpenFile = new File(oldPath);
        	
        	// Open the old db as the input stream
            InputStream myInput = new FileInputStream(tempOpenFile); 
            OutputStream myOutput = null;
            try {
                File f = new File(newPath);
                // An existing entry at newPath is deleted first and then recreated as a directory
                // with mkdirs.
                if (f.exists()) {
                    f.delete();
                }
                if (!f.exists()) {
                    f.mkdirs();
                }
                
                // Path to the new db
                String outFileName = newPath + dataBaseName; 

                // Open the new db as the output stream
                myOutput = new FileOutputStream(outFileName); 

                // transfer bytes from the input file to the output file
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0){
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            } finally {
                if (myOutput != null)
                    myOutput.close();
                myInput.close();
            }

            // delete the old path
            deleteDataBase(oldPath);
        }

        /**
         * Deletes the file at deletePath, ignoring a missing file and any error.
         */
        public static void deleteDataBase(String deletePath) {
            try {
            	File toDelete = new File(deletePath);
            	toDelete.delete();
            } catch (Throwable e) {
            	// don't worry if it fails
            }
        }

        /**
         * Opens the file at the preferred location after deleting any copy at the other location,
         * then upgrades it in place if its stored version is below DATABASE_VERSION. openMode is
         * passed straight through as the open flags; exceptions reach open(), which retries.
         */
        public SQLiteDatabase openDataBase(int openMode) throws SQLException {
			SharedPreferences mPrefs = myContext.getSharedPreferences("StargatePrefs", 0);
			String myPath;
			String myDeletePath;
			String onCardPref = mPrefs.getString("save_email_to_sd_card", "0");
			// Only "1" selects the card, matching checkDataBase().
			if (onCardPref.equals("1")) {
				myPath = getSDCardDBPath();
				myDeletePath = getInternalDBPath();
			} else {
				myPath = getInternalDBPath();
				myDeletePath = getSDCardDBPath();
			}

    	    // make sure we don't end up in both locations
        	deleteDataBase(myDeletePath);

    	    // open() runs createDataBase first, so the file at myPath exists by the time this call
    	    // is made.
    	    myDataBase = SQLiteDatabase.openDatabase(myPath, null, openMode);
    	    if (myDataBase != null) {
    	    	// needUpgrade also compares the stored version with DATABASE_VERSION, so both
    	    	// tests must agree before upgradeDB runs.
    	    	int dbVersion = myDataBase.getVersion();
    	    	// the DB will be upgraded here if needed
                if (dbVersion < DATABASE_VERSION && myDataBase.needUpgrade(DATABASE_VERSION)) {
                	upgradeDB(myDataBase, dbVersion, DATABASE_VERSION);
                }
    	    }
    	    return myDataBase;
        }

        /**
         * External root plus DATABASE_PATH_CARD plus DATABASE_NAME, built again on each call.
         */
        public static String getSDCardDBPath() {
    		String strRet;

			File externalDir = Environment.getExternalStorageDirectory();
			String absPath = null;
			if (externalDir != null)
				absPath = externalDir.getAbsolutePath();
			strRet = absPath + (DATABASE_PATH_CARD) + DATABASE_NAME;

    		return strRet;
    	}

    	/**
    	 * Uses the path recorded by the last DatabaseHelper constructor; before any helper exists
    	 * it falls back to the data directory plus DATABASE_PATH plus DATABASE_NAME.
    	 */
    	public static String getInternalDBPath() {
    		String strRet;
    		if (sInternalDBPath != null)
    			return sInternalDBPath;

			File internalDir = Environment.getDataDirectory();
			String absPath = null;
			if (internalDir != null)
				absPath = internalDir.getAbsolutePath();
			strRet = absPath + (DATABASE_PATH) + DATABASE_NAME;

    		return strRet;
    	}

        /*
         * Upgrades the database schema step by step and sets the new version.
         */
        private void upgradeDB(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps run in order from the file's version, so each file gets only the changes it
            // lacks. Example: a version 2 file gets new_folder_id, then new_message, and is
            // stamped 4. Version 1 also gets five meeting columns and the inbox_id table seeded
            // from saved preference values ("0" when unset).
            if (oldVersion == 1) {
        		db.execSQL("ALTER TABLE messages ADD COLUMN visibility INTEGER;");
        		db.execSQL("ALTER TABLE messages ADD COLUMN timezone TEXT;");
        		db.execSQL("ALTER TABLE messages ADD COLUMN duration TEXT;");
        		db.execSQL("ALTER TABLE messages ADD COLUMN allday INTEGER;");
        		db.execSQL("ALTER TABLE messages ADD COLUMN rrule TEXT;");
        		db.execSQL(INBOX_TABLE_CREATE);

       			SharedPreferences mPrefs = myContext.getSharedPreferences("StargatePrefs", 0);
            	String inboxKey = mPrefs.getString("inbox_fodler_sync_key", "0");
            	String inboxID = mPrefs.getString("inbox_fodler_id", "0");
					ContentValues folderValues = new ContentValues();
			        folderValues.put(KEY_IBX_EXCHANGE_ID, inboxID);
			        folderValues.put(KEY_IBX_SYNC_KEY, inboxKey);
					db.insert(INBOX_TABLE, null, folderValues);

        		// Incrementing here lets a version 1 file fall through into the later steps.
        		oldVersion++;
        	}
        	if (oldVersion < 3) {
        		db.execSQL("ALTER TABLE messages ADD COLUMN new_folder_id INTEGER NOT NULL DEFAULT 0;");

        		oldVersion++;
        	}
        	if (oldVersion < 4) {
        		db.execSQL("ALTER TABLE messages ADD COLUMN new_message INTEGER NOT NULL DEFAULT 0;");

        		oldVersion++;
        	}
			// The version is stamped only after every step has run.
			db.setVersion(newVersion);
        }

    	/**
    	 * Closes the handle from openDataBase as well as SQLiteOpenHelper's own; the outer close()
    	 * depends on this.
    	 */
    	@Override
    	public synchronized void close() {
    	    if(myDataBase != null) { 
    	        myDataBase.close(); 
    	    } 
    	    super.close();
    	}

		@Override
        public void onCreate(SQLiteDatabase db) {
            // Creates all three tables at the current schema, so no upgrade step applies to a new
            // file.
            db.execSQL(DATABASE_CREATE);
            db.execSQL(ATT_DATABASE_CREATE);
            db.execSQL(INBOX_TABLE_CREATE);

    		ContentValues folderValues;
    		folderValues = new ContentValues();
      		// Seeds row 1 with "0" values, which confirmDatabase will not match against real
      		// folder values.
      		folderValues.put(KEY_IBX_EXCHANGE_ID, "0");
      		folderValues.put(KEY_IBX_SYNC_KEY, "0");
    		db.insert(INBOX_TABLE, null, folderValues);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Same steps as upgradeDB for files opened through SQLiteOpenHelper; that class stores
        	// the new version itself after this returns, so no setVersion call is made here.
        	if (oldVersion == 1) {
        		db.execSQL("ALTER TABLE messages ADD COLUMN visibility INTEGER;");
        		db.execSQL("ALTER TABLE messages ADD COLUMN timezone TEXT;");
        		db.execSQL("ALTER TABLE messages ADD COLUMN duration TEXT;");
        		db.execSQL("ALTER TABLE messages ADD COLUMN allday INTEGER;");
        		db.execSQL("ALTER TABLE messages ADD COLUMN rrule TEXT;");
        		db.execSQL(INBOX_TABLE_CREATE);

       			SharedPreferences mPrefs = myContext.getSharedPreferences("StargatePrefs", 0);
            	String inboxKey = mPrefs.getString("inbox_fodler_sync_key", "0");
            	String inboxID = mPrefs.getString("inbox_fodler_id", "0");
					ContentValues folderValues = new ContentValues();
			        folderValues.put(KEY_IBX_EXCHANGE_ID, inboxID);
			        folderValues.put(KEY_IBX_SYNC_KEY, inboxKey);
					db.insert(INBOX_TABLE, null, folderValues);

        		oldVersion++;
        	}
        	if (oldVersion < 3) {
        		db.execSQL("ALTER TABLE messages ADD COLUMN new_folder_id INTEGER NOT NULL DEFAULT 0;");

        		oldVersion++;
        	}
        	if (oldVersion < 4) {
        		db.execSQL("ALTER TABLE messages ADD COLUMN new_message INTEGER NOT NULL DEFAULT 0;");

        		oldVersion++;
        	}
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    	// Serves attachment bytes for CONTENT_URI/attachments/<row id>, opening the stored file
    	// read-only whatever mode was requested; an unknown row or a URI for another path throws
    	// FileNotFoundException.
    	synchronized (this) {
	        // the URI has the form <CONTENT_URI>/attachments/<attachment row id>
	        String filepath = extractTargetPathFromContentUri(uri);
	        if (filepath == null) {
	            throw new FileNotFoundException("RoadSync MessageDbAdapater did not find attachment");
	        }
	
	        ParcelFileDescriptor parcel = ParcelFileDescriptor.open(new File(filepath), ParcelFileDescriptor.MODE_READ_ONLY);
	
	        return parcel;
    	}
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns true without opening the database; open() is called only on demand, for example by
     * extractTargetPathFromContentUri.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

	@Override
	public int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
        return 0;
	}

    /**
     * Returns null for every request; message data is read through the adapter's own methods
     * instead.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
     {
    	return null;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }


    /**
     * Maps CONTENT_URI/attachments/12 to the device_path of attachment row 12, or null when the
     * first segment is not "attachments" or the row has no path. A non-numeric id makes
     * Long.parseLong throw NumberFormatException.
     */
    private String extractTargetPathFromContentUri(Uri contentUri) throws SQLException {
    	String devicePath = null;
   		Cursor cursor = null;
        boolean dbNeedsClosed = false;

            // getPathSegments leaves out the authority, so segment 0 is "attachments" and segment
            // 1 the row id.
            List<String> segments = contentUri.getPathSegments();
            String table = segments.get(0);

            if(table!=null && table.equals("attachments")) {
                String attachmentRowIdStr = segments.get(1);
                if(attachmentRowIdStr!=null) {
                    long attachmentRowId = Long.parseLong(attachmentRowIdStr);

                    // The database is opened only if needed; openFile already holds the lock while
                    // this runs.
                    if (!mIsOpen) {
                        dbNeedsClosed = true;
                        open();
                    }

                    cursor = mDb.query(true, ATTACHMENT_TABLE, new String[] {KEY_ATT_DEVICE_PATH}, KEY_ATT_ROWID + "=" + attachmentRowId,
                            null, null, null, null, null);

                    if (cursor != null) {
                        cursor.moveToFirst();
                        if (!cursor.isAfterLast()) {
                        	devicePath = cursor.getString(cursor.getColumnIndex(KEY_ATT_DEVICE_PATH));
                        }
                        cursor.close();
                    }
                }
            }
        
        // Closing here restores the closed state openFile found, so serving a file does not leave
        // the database open.
        if (dbNeedsClosed)
        	close();

        return devicePath;
    }

	/**
	 * Sets the exchange id on one message; returns true when a row changed.
	 */
	public boolean setMessageExchangeId(long rowId, String exchangeId) {
		boolean rv = false;

		synchronized (this) {
			if (mIsOpen) {
				ContentValues args = new ContentValues();
				args.put(KEY_EXCHANGE_ID, exchangeId);
				if (mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0)
					rv = true;
				else
					rv = false;
			}
		}
		return rv;
	}

	// counts the messages in a folder, with optional additional conditions
	public int getMsgCountInFolder(int folderId, String where[]) {
		// Counts messages whose effective folder is folderId (new_folder_id when non-zero, else
		// folder_id), then ANDs each extra clause in. Example: where {"flags&64=0"} counts the
		// messages in that folder without bit 0x40.
		int rv = 0;
		Cursor vals = null;

		synchronized (this) {
			if (mIsOpen) {
				String query;

				query = null;
		        query = "SELECT count( * ) FROM `messages` WHERE ";
		        // The same effective-folder test as the per-folder branch of
		        // fetchMessagesForListView, without its bit 2 filter.
		        query += "(((" + KEY_FOLDER_ID + "=" + folderId + ") ";
		        query += "and (" + KEY_NEW_FOLDER_ID + "=" + "0)) ";
		        query += "or ((" + KEY_NEW_FOLDER_ID + "!=" + "0) ";
		        query += "and (" + KEY_NEW_FOLDER_ID + "=" + folderId + ")))";

				// Clauses are appended verbatim, so each must be valid SQL over the messages
				// columns.
				if (where != null)
					for (String clause:where)
						query += " AND (" + clause + ")";

				try {
			    	vals = mDb.rawQuery(query, null);
					if (vals != null) {
						if (vals.moveToFirst())
							rv = vals.getInt(0);
					}
			    } finally {
			    	if (vals != null)
			    		vals.close();
			    }
			}
		}
		return rv;
	}

	/*
	 * Specific for checking the new messages in a particular folder.  This is also independent of the where clause that can be applied in general.
	 */
	public int getNewMsgCountInFolder(int folderId, long cutOffTime) {
		// Same effective-folder count, limited to messages received after cutOffTime with
		// new_message equal to 1; no extra clauses can be added.
		int rv = 0;
		Cursor vals = null;

		synchronized (this) {
			if (mIsOpen) {
				String query;

				query = null;
		        query = "SELECT count( * ) FROM `messages` WHERE ";
		        query += "(((" + KEY_FOLDER_ID + "=" + folderId + ") ";
		        query += "and (" + KEY_NEW_FOLDER_ID + "=" + "0)) ";
		        query += "or ((" + KEY_NEW_FOLDER_ID + "!=" + "0) ";
		        query += "and (" + KEY_NEW_FOLDER_ID + "=" + folderId + ")))";
		        query += "and (" + KEY_DATE_RECIEVED + ">" + cutOffTime + ")";
		        query += "and (" + KEY_NEW_MESSAGE + "= 1)";

				try {
			    	vals = mDb.rawQuery(query, null);
					if (vals != null) {
						if (vals.moveToFirst())
							rv = vals.getInt(0);
					}
			    } finally {
			    	if (vals != null)
			    		vals.close();
			    }
			}
		}
		return rv;
	}
}
