/*
 * Static helper layer over a folders content provider: each method builds a selection string or
 * ContentValues and calls ContentResolver query, update, insert or delete on the URIs declared
 * below. A folder row is addressed in one of three ways: by its provider row id, by its server
 * exchange id string, or by a type constant, and lookups by default type read only the first row
 * of that type. The FLAGS column is a bitmask changed by read-modify-write: a helper reads the
 * current value, sets or clears one bit, and writes the whole value back through setFolderFlags.
 * startBuildingFolderStructure numbers the folder tree into list positions, depths and last-child
 * positions, and the expand, collapse and non-moveable helpers later select rows by those numbers.
 * Cursors returned to callers must be closed by them, while cursors opened inside a method are
 * closed there in finally blocks.
 */
package com.quanetro.stargate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and the class holds no state of its own, so every call needs a
 * ContentResolver and works only through the provider.
 */
public final class Folders {

    public static final String DATABASE_PATH = "/data/com.quanetro.stargate/databases/";
    // The database name
    public static final String DATABASE_NAME = "folders.db";
    public static final String USERS_TABLE_NAME = "users";
    public static final String FOLDERS_TABLE_NAME = "folders";
    public static final int DATABASE_VERSION = 1;
    public static final String AUTHORITY = "com.quanetro.roadsync.folders";
    /**
     * Base URI for table-wide work: every query and most updates here pass a selection against it.
     * The item URIs below add a path segment plus a row id or an email address.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Row-addressed folder URI. deleteFolder, addFolder, updateFolder and updateSyncKeyByRow
     * append a row id to it, so row 7 becomes this URI followed by "/7".
     */
    public static final Uri CONTENT_ITEM_URI = Uri.parse("content://" + AUTHORITY + "/folder");
    /**
     * Aggregate URI read only by getTotalCountForColumn, which takes the first column of the first
     * returned row as the total.
     */
    public static final Uri CONTENT_ITEM_SUMCOL_URI = Uri.parse("content://" + AUTHORITY + "/folder_sumcol");
    /**
     * Users-table URI. Lookups and deletes append the email address as a path segment, while
     * update and insert use it bare and select by the email column instead.
     */
    public static final Uri CONTENT_USER_ITEM_URI = Uri.parse("content://" + AUTHORITY + "/user");
    /**
     * Path segments matching the suffixes of the three item URIs above; keep each pair spelled the
     * same.
     */
    public static final String FOLDER_SEGMENT = "folder";
    public static final String FOLDER_SUMCOL_SEGMENT = "folder_sumcol";
    public static final String USER_SEGMENT = "user";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.quanetro.roadsync.folders";
    
    /**
     * Single-bit values combined in the FLAGS column, so one row can carry several at once: flags
     * 3 means local changes plus needs-sync, and 7 means all three. Each setter changes only its
     * own bit.
     */
    public static final int FOLDER_FLAG_HAS_LOCAL_CHANGES = 1;
    public static final int FOLDER_FLAG_NEEDS_SYNCED = 2;
    public static final int FOLDER_FLAG_HAS_MOVES = 4;
    
    public static final int FOLDER_ID_UNKNOWN = 0;
    
    /**
     * Type codes stored in the TYPE column. Codes 2000 to 2002 also act as selectors in
     * getHasFlagSet and getHasLocalChangesOrNeedsSyncSet, and
     * FOLDER_TYPE_ALL_SYNCABLE_EMAIL_FOLDERS is also stored as a real row that getRowIdByType and
     * startBuildingFolderStructure look up.
     */
    public static final int FOLDER_TYPE_UNKNOWN = 0;
    public static final int FOLDER_TYPE_USER_CREATED = 1;
    public static final int FOLDER_TYPE_USER_CREATED_CAL = 13;
    public static final int FOLDER_TYPE_USER_CREATED_CONT = 14;
    public static final int FOLDER_TYPE_USER_CREATED_TASKS = 15;
    public static final int FOLDER_TYPE_USER_CREATED_JOURNAL = 16;
    public static final int FOLDER_TYPE_USER_CREATED_NOTES = 17;
    /**
     * Mail-folder checks use the numbers 1, 12, 2, 3, 4 and 5. The SQL in
     * getSyncingEmailFolderSet, getHasFlagSet and getHasLocalChangesOrNeedsSyncSet spells those
     * numbers as literals, so changing any of these values means editing those strings as well.
     */
    public static final int FOLDER_TYPE_USER_CREATED_MAIL = 12;
    public static final int FOLDER_TYPE_DEFAULT_INBOX = 2;
    public static final int FOLDER_TYPE_DEFAULT_DRAFTS = 3;
    public static final int FOLDER_TYPE_DEFAULT_TRASH = 4;
    public static final int FOLDER_TYPE_DEFAULT_SENT = 5;
    public static final int FOLDER_TYPE_DEFAULT_OUTBOX = 6;
    public static final int FOLDER_TYPE_DEFAULT_TASKS = 7;
    public static final int FOLDER_TYPE_DEFAULT_CAL = 8;
    public static final int FOLDER_TYPE_DEFAULT_CONT = 9;
    public static final int FOLDER_TYPE_DEFAULT_NOTES = 10;
    public static final int FOLDER_TYPE_DEFAULT_JOURNAL = 11;
    /**
     * Both 1000 and 1001 count as default types in isDefaultFolderType, so addFolder reuses an
     * existing row of each instead of inserting another.
     */
    public static final int FOLDER_TYPE_DEFAULT_SEARCH = 1000;
    public static final int FOLDER_TYPE_LOCAL_DRAFTS = 1001;
    public static final int FOLDER_TYPE_ALL_FOLDERS = 2000;
    public static final int FOLDER_TYPE_ALL_EMAIL_FOLDERS = 2001;
    public static final int FOLDER_TYPE_ALL_SYNCABLE_EMAIL_FOLDERS = 2002;

    /**
     * True for codes 2 through 11 and for 1000 and 1001. False for the unknown code 0, for
     * user-created codes 1 and 12 to 17, and for the 2000-range selectors. Type-based lookups rely
     * on this check as their guard.
     */
    public static boolean isDefaultFolderType(int inType) {
        boolean rv = false;
        switch (inType) {
        case FOLDER_TYPE_DEFAULT_INBOX:
        case FOLDER_TYPE_DEFAULT_DRAFTS:
        case FOLDER_TYPE_DEFAULT_TRASH:
        case FOLDER_TYPE_DEFAULT_SENT:
        case FOLDER_TYPE_DEFAULT_OUTBOX:
        case FOLDER_TYPE_DEFAULT_TASKS:
        case FOLDER_TYPE_DEFAULT_CAL:
        case FOLDER_TYPE_DEFAULT_CONT:
        case FOLDER_TYPE_DEFAULT_NOTES:
        case FOLDER_TYPE_DEFAULT_JOURNAL:
        case FOLDER_TYPE_DEFAULT_SEARCH:
        case FOLDER_TYPE_LOCAL_DRAFTS:
            rv = true;
            break;
        default:
            rv = false;
        }
        return rv;
    }

    /**
     * Column names of the users table, which links an email address to one folder exchange id.
     * FOLDER_EXCHANGE_ID uses the same column name as FolderColumns.EXCHANGE_ID.
     */
    public static final class UserColumns {
        public static final String _ID = "_id";
        
        public static final String EMAIL_ADDRESS = "email_address";
        
        public static final String FOLDER_EXCHANGE_ID = "exchange_id";
    }
    
    /**
     * Column names of the folders table. Every selection, projection and ContentValues key in this
     * class is built from these constants.
     */
    public static final class FolderColumns {
        public static final String _ID = "_id";
        
        public static final String PARENT_LOCAL_ID = "parent_local_id";
        
        /**
         * Holds the parent's exchange id. Top-level folders carry "0", the id buildFolderStructure
         * starts from, and getChildren and expandChildFolders match on this column.
         */
        public static final String PARENT_EXCHANGE_ID = "parent_exchange_id";
        
        public static final String EXCHANGE_ID = "exchange_id";
        
        /**
         * Kept as a string. The resets write "0", and getSyncKey and getSyncKeyByType also return
         * "0" when no row or no valid type is found.
         */
        public static final String SYNC_KEY = "sync_key";
        
        public static final String TYPE = "type";
        
        public static final String NAME = "name";
        
        /**
         * Bitmask of the FOLDER_FLAG_* values; selections test one bit with the pattern
         * flags&bit=bit.
         */
        public static final String FLAGS = "flags";
        
        public static final String OFFPEAK_SYNC_SCHEDULE = "offpeak_sync_schedule";
        
        public static final String PEAK_SYNC_SCHEDULE = "peak_sync_schedule";
        
        /**
         * Stored as an int, and the syncing queries test it with =1, so any other non-zero value
         * is not counted as syncing.
         */
        public static final String IS_SYNCING = "is_syncing";
        
        /**
         * IS_VISIBLE and IS_COLLAPSED are written as Java booleans through ContentValues and read
         * back as ints compared with 1. A missing row reads as neither visible nor collapsed.
         */
        public static final String IS_VISIBLE = "is_visible";
        
        public static final String IS_COLLAPSED = "is_collapsed";
        
        /**
         * The constant's name and its column text differ in spelling; always go through the
         * constant.
         */
        public static final String IS_MOVEABLE = "is_movable";
        
        /**
         * Display order index. clearAllListPositionValues sets -1 for rows not yet placed,
         * getMailFolders lists only rows above -1, and collapseChildFolders and
         * setFoldersNonMoveable select by ranges of it.
         */
        public static final String LIST_POSITION = "list_position";
        
        /**
         * Highest list position inside this folder's subtree, or the folder's own position when it
         * has no children. A folder at 2 whose last descendant sits at 5 stores 5.
         */
        public static final String LAST_CHILD_LIST_POSITION = "last_child_list_position";
        
        /**
         * Nesting depth used for indentation: 0 for top-level folders and one more at each level
         * below.
         */
        public static final String LIST_TAB_POSITION = "list_tab_position";
        
        /**
         * Recomputed by updateNewMessageCount from the messages that are newer than
         * NEW_MESSAGE_CUTOFF_TIME.
         */
        public static final String NEW_MESSAGE_COUNT = "new_message_count";

        /**
         * Milliseconds since the epoch, written from System.currentTimeMillis by
         * setFolderNewMessageCutoffTime.
         */
        public static final String NEW_MESSAGE_CUTOFF_TIME = "new_message_cutoff_time";

        /**
         * The number of unread messages in the folder
         */
        public static final String UNREAD_MESSAGE_COUNT = "unread_message_count";
        
        /**
         * The email download size for mail folders
         */
        public static final String DOWNLOAD_SIZE = "download_size";
        
        /**
         * Holds one of the EmailDateRange string codes.
         */
        public static final String DATE_RANGE = "date_range";
        
        /**
         * Integer error code, where 0 means no error; clearSyncError writes 0 and getSyncError
         * returns 0 for a missing row.
         */
        public static final String SYNC_ERROR = "sync_error";
    }

    /**
     * String codes stored in DATE_RANGE. They are text, not numbers, so compare them with equals.
     * addFolder gives Trash and Sent the THREE_DAYS code.
     */
    public static final class EmailDateRange {
        public static final String EMAIL_RANGE_DEFAULT = "default";
        public static final String EMAIL_RANGE_ALL = "0";
        public static final String EMAIL_RANGE_ONE_DAY = "1";
        public static final String EMAIL_RANGE_THREE_DAYS = "2";
        public static final String EMAIL_RANGE_ONE_WEEK = "3";
        public static final String EMAIL_RANGE_TWO_WEEKS = "4";
        public static final String EMAIL_RANGE_ONE_MONTH = "5";
    }
    
    /**
     * String codes stored in DOWNLOAD_SIZE, compared as text. addFolder gives Trash and Sent the
     * FIVE_KB code.
     */
    public static final class EmailDataSize {
        public static final String EMAIL_SIZE_DEFAULT = "default";
        public static final String EMAIL_SIZE_HEADERS = "0";
        public static final String EMAIL_SIZE_ONE_KB = "2";
        public static final String EMAIL_SIZE_TWO_KB = "3";
        public static final String EMAIL_SIZE_FIVE_KB = "4";
        public static final String EMAIL_SIZE_TEN_KB = "5";
        public static final String EMAIL_SIZE_TWENTY_KB = "6";
        public static final String EMAIL_SIZE_FIFTY_KB = "7";
        public static final String EMAIL_SIZE_HUNDRED_KB = "8";
        public static final String EMAIL_SIZE_ALL = "9";
    }
    
    /**
     * Wraps one value for a "=?" placeholder, so exchange ids and email addresses are bound as
     * arguments instead of being pasted into SQL. A null String goes through
     * String.valueOf(Object) and becomes the text "null", which never matches an SQL NULL column.
     */
    private static String[] selectionArgs(String value) {
        return new String[] { String.valueOf(value) };
    }
    
    /**
     * Deletes every folder row, since the base URI is used with no selection. Returns true only if
     * at least one row went, so an already empty table gives false.
     */
    public static boolean resetFoldersDb(ContentResolver cr) {
        int numDeleted = cr.delete(Folders.CONTENT_URI, null, null);
        boolean rv = (numDeleted > 0);
        return rv;
    }
    
    /**
     * Turns the exchange id into a row id, then deletes through the item URI. Returns false for a
     * null id, for an id with no row, or when the provider throws IllegalArgumentException, which
     * is caught and dropped.
     */
    public static boolean deleteFolder(ContentResolver cr, String exchangeId) {
        int numDeleted = 0;
        if (exchangeId != null) {
            int rowId = getRowIdByExchangeId(cr, exchangeId);
            // Filters out the -1 that getRowIdByExchangeId returns when no row matches.
            if (rowId > 0) {
                Uri uri = Uri.withAppendedPath(Folders.CONTENT_ITEM_URI, Integer.toString(rowId));
                try {
                    numDeleted = cr.delete(uri, null, null);
                } catch (java.lang.IllegalArgumentException ex) {}
            }
        }
        return (numDeleted > 0);
    }
    
    /**
     * Returns an open cursor already moved to its first row, or past the end when empty, with the
     * _id and exchange_id columns; the caller must close it. If query throws, the finally block
     * still runs and the exception reaches the caller.
     */
    public static Cursor findUserDataByEmailAddress(ContentResolver cr, String emailAddress) {
        Cursor cursor = null;
        String[] projection = new String[] {UserColumns._ID, UserColumns.FOLDER_EXCHANGE_ID};
        Uri uri = Uri.withAppendedPath(Folders.CONTENT_USER_ITEM_URI, emailAddress);
        try {
            cursor = cr.query(uri, projection, null, null, null);
        } finally {
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }
    
    /**
     * Upsert of the user's folder link. With both values present it tries an update by email and
     * inserts a full row if the update did not change exactly one row. With only the email present
     * it deletes that user row, and with a null email it does nothing.
     */
    public static void updateOrAddUserData(ContentResolver cr, String folderExchId, String emailAddress) {
        ContentValues userVals = new ContentValues();
        int numUpdated = 0;
        if (folderExchId != null && emailAddress != null) {
            userVals.put(Folders.UserColumns.FOLDER_EXCHANGE_ID, folderExchId);
            try {
                numUpdated = cr.update(Folders.CONTENT_USER_ITEM_URI, userVals, Folders.UserColumns.EMAIL_ADDRESS + "=?",
                        selectionArgs(emailAddress));
            } catch (Exception ex) {}
            // Any count other than one leads to the insert, including zero rows, several rows, and
            // an update that threw and left the count at 0.
            if (numUpdated != 1) {
                // there must not be an entry in the database table so add one
                userVals.put(Folders.UserColumns.EMAIL_ADDRESS, emailAddress);
                cr.insert(Folders.CONTENT_USER_ITEM_URI, userVals);
            }
        } else if (emailAddress != null){
            Uri uri = Uri.withAppendedPath(Folders.CONTENT_USER_ITEM_URI, emailAddress);
            cr.delete(uri, null, null);
        }
    }
    
    /**
     * Resets every mail-type folder to an unsynced state: sync key "0", flags, unread and new
     * counts and the cutoff all go to zero. It runs one update per type in the isMailType set and
     * adds up the changed rows, so an inbox row plus a sent row gives 2 and true.
     */
    public static boolean resetMailFolders(ContentResolver cr) {
        int numUpdated = 0;
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.SYNC_KEY, "0");
        folderVals.put(Folders.FolderColumns.FLAGS, new Integer(0));
        folderVals.put(Folders.FolderColumns.UNREAD_MESSAGE_COUNT, new Integer(0));
        folderVals.put(Folders.FolderColumns.NEW_MESSAGE_COUNT, new Integer(0));
        folderVals.put(Folders.FolderColumns.NEW_MESSAGE_CUTOFF_TIME, new Integer(0));
        // The integer type constants are concatenated straight into the selection, for example
        // "type=1".
        numUpdated += cr.update(Folders.CONTENT_URI, folderVals, "type=" + Folders.FOLDER_TYPE_USER_CREATED, null);
        numUpdated += cr.update(Folders.CONTENT_URI, folderVals, "type=" + Folders.FOLDER_TYPE_USER_CREATED_MAIL, null);
        numUpdated += cr.update(Folders.CONTENT_URI, folderVals, "type=" + Folders.FOLDER_TYPE_DEFAULT_INBOX, null);
        numUpdated += cr.update(Folders.CONTENT_URI, folderVals, "type=" + Folders.FOLDER_TYPE_DEFAULT_TRASH, null);
        numUpdated += cr.update(Folders.CONTENT_URI, folderVals, "type=" + Folders.FOLDER_TYPE_DEFAULT_SENT, null);
        numUpdated += cr.update(Folders.CONTENT_URI, folderVals, "type=" + Folders.FOLDER_TYPE_DEFAULT_DRAFTS, null);
        if (numUpdated > 0) {
        	rv = true;
        }
        return rv;
    }
    
    /**
     * Writes the same reset values as resetMailFolders, but to the single row with this _id.
     * Returns false when no row has that id.
     */
    public static boolean resetFolder(ContentResolver cr, int rowId) {
        int numUpdated = 0;
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.SYNC_KEY, "0");
        folderVals.put(Folders.FolderColumns.FLAGS, new Integer(0));
        folderVals.put(Folders.FolderColumns.UNREAD_MESSAGE_COUNT, new Integer(0));
        folderVals.put(Folders.FolderColumns.NEW_MESSAGE_COUNT, new Integer(0));
        folderVals.put(Folders.FolderColumns.NEW_MESSAGE_CUTOFF_TIME, new Integer(0));
        numUpdated += cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns._ID + "=" + rowId, null);
        if (numUpdated > 0) {
            rv = true;
        }
        return rv;
    }
    
    /**
     * Same as the full overload with isSyncing 0, so new rows start out of the syncing set.
     */
    public static long addFolder(ContentResolver cr, String name, String exchId, String syncKey, int type, String parentExchId) {
        return addFolder(cr, name, exchId, syncKey, type, parentExchId, 0);
    }
    
    /**
     * Returns the row id to use for the folder. A default type that already has a row has that row
     * updated in place, which keeps its sync key and flags, and -1 is returned if the provider
     * reports no change. Otherwise a new row is inserted with flags 0, and its id is returned.
     */
    public static long addFolder(ContentResolver cr, String name, String exchId, String syncKey, int type, String parentExchId, int isSyncing) {
        ContentValues folderVals = new ContentValues();
        long rowId = -1;
        long tempRow = -1;
        // check if it's a known default folder type, then check to see if that folder exists in the db
        if (Folders.isDefaultFolderType(type)) {
            tempRow = Folders.getRowIdByType(cr, type);
        }
        if (tempRow > 0) {
            // the default folder of this type exists, update the values for the existing folder
            boolean rv = false;
            ContentValues updateVals = new ContentValues();
            updateVals.put(Folders.FolderColumns.NAME, name);
            updateVals.put(Folders.FolderColumns.PARENT_EXCHANGE_ID, parentExchId);
            updateVals.put(Folders.FolderColumns.EXCHANGE_ID, exchId);
            // Trash and Sent get the three-day range and five-KB size on both the update and the
            // insert path, so an update here replaces any earlier values in those two columns.
            if(type == Folders.FOLDER_TYPE_DEFAULT_TRASH || type == Folders.FOLDER_TYPE_DEFAULT_SENT) {
                updateVals.put(Folders.FolderColumns.DATE_RANGE, Folders.EmailDateRange.EMAIL_RANGE_THREE_DAYS);
                updateVals.put(Folders.FolderColumns.DOWNLOAD_SIZE, Folders.EmailDataSize.EMAIL_SIZE_FIVE_KB);
            }
            Uri uri = Uri.withAppendedPath(Folders.CONTENT_ITEM_URI, Long.toString(tempRow));
            if (cr.update(uri, updateVals, null, null) > 0) {
                rv = true;
            } else {
                rv = false;
            }
            // the folder was updated so return the row id of the default folder
            if (rv) {
                rowId = tempRow;
            }
        } else {
            folderVals.put(Folders.FolderColumns.SYNC_KEY, syncKey);
            folderVals.put(Folders.FolderColumns.EXCHANGE_ID, exchId);
            folderVals.put(Folders.FolderColumns.NAME, name);
            folderVals.put(Folders.FolderColumns.TYPE, type);
            folderVals.put(Folders.FolderColumns.PARENT_EXCHANGE_ID, parentExchId);
            folderVals.put(Folders.FolderColumns.FLAGS, new Integer(0));
            folderVals.put(Folders.FolderColumns.IS_SYNCING, isSyncing);
            if (type == Folders.FOLDER_TYPE_DEFAULT_TRASH || type == Folders.FOLDER_TYPE_DEFAULT_SENT) {
                folderVals.put(Folders.FolderColumns.DATE_RANGE, Folders.EmailDateRange.EMAIL_RANGE_THREE_DAYS);
                folderVals.put(Folders.FolderColumns.DOWNLOAD_SIZE, Folders.EmailDataSize.EMAIL_SIZE_FIVE_KB);
            }
            Uri ret = cr.insert(Folders.CONTENT_URI, folderVals);
            // parseId reads the number after the last slash of the URI returned by insert, for
            // example 42 from a URI ending in "/42".
            rowId = ContentUris.parseId(ret);
        }
        return rowId;
    }
    
    /**
     * Writes only the fields that were supplied: type when it is 0 or more, name and parent when
     * non-null. Pass -1 or null to leave a field unchanged. With nothing to write it returns false
     * without touching the provider; otherwise it finds the row by exchange id and updates it
     * through the item URI.
     */
    public static boolean updateFolder(ContentResolver cr, String exchangeId, String name, int type, String parentExchId) {
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        if (type >= 0) {
            folderVals.put(Folders.FolderColumns.TYPE, type);
        }
        if (name != null) {
            folderVals.put(Folders.FolderColumns.NAME, name);
        }
        if (parentExchId != null) {
            folderVals.put(Folders.FolderColumns.PARENT_EXCHANGE_ID, parentExchId);
        }
        if (folderVals.size() > 0) {
            Uri uri = Uri.withAppendedPath(Folders.CONTENT_ITEM_URI, Integer.toString(getRowIdByExchangeId(cr, exchangeId)));
            if (cr.update(uri, folderVals, null, null) > 0) {
                rv = true;
            } else {
                rv = false;
            }
        }
        return rv;
    }
    
    /**
     * Queries every row with this exchange id and returns the cursor unpositioned; the caller must
     * close it. Several of the single-value getters below build on this.
     */
    public static Cursor getFolderInfo(ContentResolver cr, String exchId, String[] projection) {
        Cursor rv = cr.query(Folders.CONTENT_URI, projection, Folders.FolderColumns.EXCHANGE_ID + "=?",
                selectionArgs(exchId), null);
        return rv;
    }
    
    /**
     * Row-id counterpart of getFolderInfo, used by setFoldersNonMoveable; the caller closes the
     * cursor.
     */
    public static Cursor getFolderInfoByRow(ContentResolver cr, int rowId, String[] projection) {
        Cursor rv = cr.query(Folders.CONTENT_URI, projection, Folders.FolderColumns._ID + "=\"" +
                rowId + "\"", null, null);
        return rv;
    }
    
    /**
     * Updates through the row-addressed item URI, built with ContentUris.withAppendedId, instead
     * of using a selection on the base URI.
     */
    public static boolean updateSyncKeyByRow(ContentResolver cr, long rowId, String newKey) {
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.SYNC_KEY, newKey);
        Uri folderUri = ContentUris.withAppendedId(Folders.CONTENT_ITEM_URI, rowId);
        if (cr.update(folderUri, folderVals, null, null) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Selects by exchange id, so every row sharing that id gets the new key. True when at least
     * one row changed.
     */
    public static boolean updateSyncKey(ContentResolver cr, String exchangeId, String newKey) {
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.SYNC_KEY, newKey);
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns.EXCHANGE_ID + "=?", selectionArgs(exchangeId)) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }

    /**
     * Rejects non-default types before touching the provider, returning false, and then updates
     * every row of the given type.
     */
    public static boolean updateSyncKeyByType(ContentResolver cr, String newKey, int type) {
        // The exception is thrown and caught in the same method only to print a stack trace;
        // nothing reaches the caller. The same guard pattern recurs in the other type-based
        // methods.
        try {
            if (!Folders.isDefaultFolderType(type)) {
                throw new Exception("Invalid Folder Type: Must be a default folder type!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.SYNC_KEY, newKey);
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns.TYPE + "=" + type, null) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Store 1 to mark a folder as syncing: getSyncingFolderSet and getIsSyncingCount match only
     * the value 1.
     */
    public static boolean updateIsSyncingFlag(ContentResolver cr, String exchangeId, int syncing) {
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.IS_SYNCING, syncing);
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns.EXCHANGE_ID + "=?", selectionArgs(exchangeId)) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Counts the rows whose is_syncing equals 1 by opening the syncing cursor and closing it here.
     * Returns 0 when the provider returns no cursor.
     */
    public static int getIsSyncingCount(ContentResolver cr) {
        Cursor foldersSyncing = getSyncingFolderSet(cr);
        int count = 0;
        if (foldersSyncing != null) {
            count = foldersSyncing.getCount();
            foldersSyncing.close();
        }
        return count;
    }

    /**
     * Row-id variant of updateIsSyncingFlag, selecting with _id=rowId on the base URI.
     */
    public static boolean updateIsSyncingFlagByRowId(ContentResolver cr, int rowId, int syncing) {
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.IS_SYNCING, syncing);
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns._ID + "=" + rowId, null) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }

    /**
     * Sets the exchange id on every row of a default type; for any other type it returns false
     * without updating.
     */
    public static boolean updateExchangeIdByType(ContentResolver cr, int type, String exchangeId) {
        try {
            if (!Folders.isDefaultFolderType(type)) {
                throw new Exception("Invalid Folder Type: Must be a default folder type!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.EXCHANGE_ID, exchangeId);
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns.TYPE + "=" + type, null) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Returns the exchange id of the first row of a default type. Returns null for a non-default
     * type, for no matching row, or when the column is null.
     */
    public static String getExchangeIdByType(ContentResolver cr, int type) {
        try {
            if (!Folders.isDefaultFolderType(type)) {
                throw new Exception ("Invalid Folder Type: Must be a default folder type!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        Cursor folders = null;
        String rv = null;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.EXCHANGE_ID}, Folders.FolderColumns.TYPE + "=" + type, null, null);
            if (folders != null && folders.moveToFirst()) {
                rv = folders.getString(folders.getColumnIndex(Folders.FolderColumns.EXCHANGE_ID));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    /**
     * Exchange id for a row id, or null when no row has that id. expandFolder(int) uses it to
     * reach the children by parent id.
     */
    public static String getExchangeIdByRowId(ContentResolver cr, int rowId) {
        Cursor folders = null;
        String rv = null;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.EXCHANGE_ID}, Folders.FolderColumns._ID + "=" + rowId, null, null);
            if (folders != null && folders.moveToFirst()) {
                rv = folders.getString(folders.getColumnIndex(Folders.FolderColumns.EXCHANGE_ID));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    
    /**
     * First row id of a default type, or of the all-syncable pseudo-folder, which is also stored
     * as a row. Returns -1 for any other type or when no row exists.
     */
    public static int getRowIdByType(ContentResolver cr, int type) {
        try {
            if (!(Folders.isDefaultFolderType(type) || type == Folders.FOLDER_TYPE_ALL_SYNCABLE_EMAIL_FOLDERS)) {
                throw new Exception ("Invalid Folder Type: Must be a default folder type!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        Cursor folders = null;
        int rv = -1;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns._ID}, Folders.FolderColumns.TYPE + "=" + type, null, null);
            if (folders != null && folders.moveToFirst() && folders.getCount() > 0) {
                rv = folders.getInt(folders.getColumnIndex(Folders.FolderColumns._ID));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    /**
     * Row id for an exchange id, or -1 when no row matches. deleteFolder and updateFolder resolve
     * ids through here.
     */
    public static int getRowIdByExchangeId(ContentResolver cr, String exchangeId) {
        Cursor folders = null;
        int rv = -1;
        try {
            folders = getFolderInfo(cr, exchangeId, new String[] {Folders.FolderColumns._ID});
            if (folders != null && folders.moveToFirst()) {
                rv = folders.getInt(folders.getColumnIndex(Folders.FolderColumns._ID));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    /**
     * Defaults to "0", the same key the reset methods write, so an unknown exchange id reads the
     * same as a folder that has never synced.
     */
    public static String getSyncKey(ContentResolver cr, String exchangeId) {
        Cursor folders = null;
        String rv = "0";
        try {
            folders = getFolderInfo(cr, exchangeId, new String[] {Folders.FolderColumns.SYNC_KEY});
            if (folders != null && folders.moveToFirst()) {
                rv = folders.getString(folders.getColumnIndex(Folders.FolderColumns.SYNC_KEY));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    /**
     * Returns "0" both for a non-default type and for a type with no row.
     */
    public static String getSyncKeyByType(ContentResolver cr, int type) {
        try {
            if (!Folders.isDefaultFolderType(type)) {
                throw new Exception ("Invalid Folder Type: Must be a default folder type!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "0";
        }
        Cursor folders = null;
        String rv = "0";
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.SYNC_KEY}, Folders.FolderColumns.TYPE + "=" + type, null, null);
            if (folders != null && folders.moveToFirst()) {
                rv = folders.getString(folders.getColumnIndex(Folders.FolderColumns.SYNC_KEY));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    /**
     * Returns -1, which no FOLDER_TYPE constant uses, when no row has this id.
     */
    public static int getTypeByRowId(ContentResolver cr, int rowId) {
        Cursor folders = null;
        int rv = -1;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.TYPE}, Folders.FolderColumns._ID + "=" + rowId, null, null);
            if (folders != null && folders.moveToFirst()) {
                rv = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.TYPE));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    /**
     * Exchange-id variant of getTypeByRowId, built on getFolderInfo, with the same -1 result for a
     * missing row.
     */
    public static int getTypeByExchangeId(ContentResolver cr, String exchangeId) {
        Cursor folders = null;
        int rv = -1;
        try {
            folders = getFolderInfo(cr, exchangeId, new String[] {Folders.FolderColumns.TYPE});
            if (folders != null && folders.moveToFirst()) {
                rv = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.TYPE));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    /**
     * Returns an open cursor over the rows with is_syncing equal to 1, holding _id, exchange_id,
     * sync_key and type; the caller closes it.
     */
    public static Cursor getSyncingFolderSet(ContentResolver cr) {
        Cursor rv = null;
        rv = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns._ID, Folders.FolderColumns.EXCHANGE_ID, Folders.FolderColumns.SYNC_KEY, Folders.FolderColumns.TYPE},
                Folders.FolderColumns.IS_SYNCING + "=1", null, null);
        return rv;
    }

    /**
     * Syncing rows limited to types 1, 12, 4, 5, 3 and 2, the same set isMailType accepts. Keep
     * this literal list in step with that method.
     */
    public static Cursor getSyncingEmailFolderSet(ContentResolver cr) {
        Cursor rv = null;
        rv = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns._ID, Folders.FolderColumns.EXCHANGE_ID, Folders.FolderColumns.SYNC_KEY, Folders.FolderColumns.TYPE},
                Folders.FolderColumns.IS_SYNCING + "=1 and ((" + Folders.FolderColumns.TYPE + "=1) or (" + Folders.FolderColumns.TYPE + "=12) or (" + 
                Folders.FolderColumns.TYPE + "=4) or (" + Folders.FolderColumns.TYPE + "=5) or (" + Folders.FolderColumns.TYPE + "=3) or (" + 
                Folders.FolderColumns.TYPE + "=2))", null, null);
        return rv;
    }
    
    /**
     * Exchange ids of the syncing folders in cursor order. Always returns a list, empty when
     * nothing is syncing or the query gives null.
     */
    public static List<String> getSyncingFolderList(ContentResolver cr) {
        List<String> folderList = new ArrayList<String>();
        Cursor folders = null;
        try {
            folders = getSyncingFolderSet(cr);
            if (folders != null && folders.moveToFirst()) {
                while (!folders.isAfterLast()) {
                    folderList.add(folders.getString(folders.getColumnIndex(Folders.FolderColumns.EXCHANGE_ID)));
                    folders.moveToNext();
                }
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return folderList;
    }
    
    /**
     * Returns 0, the not-syncing value, when no row has this exchange id.
     */
    public static int getFolderIsSyncing(ContentResolver cr, String exchangeId) {
        Cursor folders = null;
        int rv = 0;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.IS_SYNCING},
                    Folders.FolderColumns.EXCHANGE_ID + "=?", selectionArgs(exchangeId), null);
            if (folders != null && folders.moveToFirst()) {
                rv = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.IS_SYNCING));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    /**
     * Row-id overload with the same 0 default for a missing row.
     */
    public static int getFolderIsSyncing(ContentResolver cr, int rowId) {
        Cursor folders = null;
        int rv = 0;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.IS_SYNCING},
                    Folders.FolderColumns._ID + "=" + rowId, null, null);
            if (folders != null && folders.moveToFirst()) {
                rv = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.IS_SYNCING));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    /**
     * Returns null when no row has this id.
     */
    public static String getFolderNameByRowId(ContentResolver cr, int rowId) {
        String tempName = null;
        Cursor folders = null;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.NAME},
                    Folders.FolderColumns._ID + "=" + rowId, null, null);
            if (folders != null && folders.moveToFirst()) {
                tempName = folders.getString(folders.getColumnIndex(Folders.FolderColumns.NAME));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return tempName;
    }
    
    /**
     * Returns null when no row has this exchange id.
     */
    public static String getFolderName(ContentResolver cr, String exchangeId) {
        String folderName = null;
        Cursor folders = null;
        try {
            folders = getFolderInfo(cr, exchangeId, new String[] {Folders.FolderColumns.NAME});
            if (folders != null && folders.moveToFirst()) {
                folderName = folders.getString(folders.getColumnIndex(Folders.FolderColumns.NAME));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return folderName;
    }
    
    /**
     * True only when the provider reports a changed row for this id.
     */
    public static boolean setFolderName(ContentResolver cr, int rowId, String newName) {
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.NAME, newName);
        boolean rv = false;
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns._ID + "=" + rowId, null) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Overwrites the whole bitmask. To change one bit, use the set...Flag helpers, which read the
     * current value first and then call this.
     */
    public static boolean setFolderFlags(ContentResolver cr, String exchangeId, int flags) {
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.FLAGS, flags);
        boolean rv = false;
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns.EXCHANGE_ID + "=?", selectionArgs(exchangeId)) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Row-id overload. setFolderNeedsSyncFlagByRowId, setFolderHasLocalChangesFlag and
     * setFolderHasMovedMessagesFlag write through it.
     */
    public static boolean setFolderFlags(ContentResolver cr, int rowId, int flags) {
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.FLAGS, flags);
        boolean rv = false;
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns._ID + "=" + rowId, null) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Returns 0, the cleared value, when no row has this id.
     */
    public static int getSyncError(ContentResolver cr, int rowId) {
        Cursor folders = null;
        int rv = 0;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.SYNC_ERROR}, Folders.FolderColumns._ID + "=" + rowId, null, null);
            if (folders != null && folders.moveToFirst()) {
                rv = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.SYNC_ERROR));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    /**
     * True when the row exists and the provider reports the change.
     */
    public static boolean setSyncError(ContentResolver cr, int rowId, int error) {
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.SYNC_ERROR, error);
        boolean rv = false;
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns._ID + "=" + rowId, null) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Writes 0, which getSyncError also reports for a missing row.
     */
    public static boolean clearSyncError(ContentResolver cr, int rowId) {
        return setSyncError(cr, rowId, 0);
    }
    
    /**
     * Rows with the given flag bit set, in one of three modes. FOLDER_TYPE_ALL_FOLDERS applies no
     * type filter, FOLDER_TYPE_ALL_EMAIL_FOLDERS keeps only the six mail types, and any other
     * value must match TYPE exactly. For example, flag 2 with type 2 builds "(type=2) and
     * (flags&2=2)". The caller closes the cursor.
     */
    public static Cursor getHasFlagSet(ContentResolver cr, int flag, int inFolderType) {
        Cursor rv = null;
        if (inFolderType == Folders.FOLDER_TYPE_ALL_FOLDERS) {
            rv = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns._ID, Folders.FolderColumns.EXCHANGE_ID, Folders.FolderColumns.SYNC_KEY, Folders.FolderColumns.TYPE},
                    Folders.FolderColumns.FLAGS + "&" + flag + "=" + flag, null, null);
        } else if (inFolderType == Folders.FOLDER_TYPE_ALL_EMAIL_FOLDERS) {
            rv = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns._ID, Folders.FolderColumns.EXCHANGE_ID, Folders.FolderColumns.SYNC_KEY, Folders.FolderColumns.TYPE},
                    "(" + Folders.FolderColumns.FLAGS + "&" + flag + "=" + flag + ") and ((" + Folders.FolderColumns.TYPE + "=1) or (" + Folders.FolderColumns.TYPE + "=12) or (" + 
                    Folders.FolderColumns.TYPE + "=4) or (" + Folders.FolderColumns.TYPE + "=5) or (" + Folders.FolderColumns.TYPE + "=3) or (" + 
                    Folders.FolderColumns.TYPE + "=2))", null, null);
        } else {
            rv = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns._ID, Folders.FolderColumns.EXCHANGE_ID, Folders.FolderColumns.SYNC_KEY, Folders.FolderColumns.TYPE},
                    "(" + Folders.FolderColumns.TYPE + "=" + inFolderType + ") and (" + Folders.FolderColumns.FLAGS + "&" + flag + "=" + flag + ")", null, null);
        }
        return rv;
    }
    
    
    /**
     * Read-modify-write of the needs-sync bit for the first row with this exchange id, leaving the
     * other bits alone. Flags 5 become 7 when setting and stay 5 when clearing. Returns false for
     * a null id or a missing row.
     */
    public static boolean setFolderNeedsSyncFlag(ContentResolver cr, String exchangeId, boolean doesNeedSync) {
        int flags;
        Cursor folders = null;
        boolean rv = false;
        if (exchangeId != null) {
            try {
                folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.FLAGS}, Folders.FolderColumns.EXCHANGE_ID + "=?", selectionArgs(exchangeId), null);
                if (folders != null && folders.moveToFirst()) {
                    flags = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.FLAGS));
                    if (!doesNeedSync) {
                        // AND with the inverted bit clears only that bit: 7 & ~2 gives 5.
                        flags = flags & ~Folders.FOLDER_FLAG_NEEDS_SYNCED;
                    } else {
                        flags |= Folders.FOLDER_FLAG_NEEDS_SYNCED;
                    }
                    // The write selects by exchange id, so every row with that id receives the
                    // flags read from the first one.
                    rv = setFolderFlags(cr, exchangeId, flags);
                }
            } finally {
                if (folders != null) {
                    folders.close();
                }
            }
        }
        return rv;
    }
    
    
    /**
     * Row-id variant of setFolderNeedsSyncFlag; there is no guard on the id here, so an unknown id
     * just finds no row and returns false.
     */
    public static boolean setFolderNeedsSyncFlagByRowId(ContentResolver cr, int rowId, boolean doesNeedSync) {
        Cursor folders = null;
        boolean rv = false;
        int flags;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.FLAGS}, Folders.FolderColumns._ID + "=" + rowId, null, null);
            if (folders != null && folders.moveToFirst()) {
                flags = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.FLAGS));
                if (!doesNeedSync) {
                    flags = flags & ~Folders.FOLDER_FLAG_NEEDS_SYNCED;
                } else {
                    flags |= Folders.FOLDER_FLAG_NEEDS_SYNCED;
                }
                rv = setFolderFlags(cr, rowId, flags);
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    
    
    /**
     * Tests bit 1 of the row's flags, so 3 gives true and 2 gives false. A missing row gives
     * false.
     */
    public static boolean getFolderHasLocalChangesFlag(ContentResolver cr, int rowId) {
        Cursor folders = null;
        boolean rv = false;
        int flags;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.FLAGS}, Folders.FolderColumns._ID + "=" + rowId, null, null);
            if (folders != null && folders.moveToFirst()) {
                flags = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.FLAGS));
                if ((flags & Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES) == Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES) {
                    rv = true;
                } else {
                    rv = false;
                }
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    
    /**
     * Same bit test on the first row of a default type; a non-default type gives false.
     */
    public static boolean getFolderHasLocalChangesFlagByType(ContentResolver cr, int type) {
        try {
            if (!Folders.isDefaultFolderType(type)) {
                throw new Exception ("Invalid Folder Type: Must be a default folder type!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        Cursor folders = null;
        boolean rv = false;
        int flags;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.FLAGS}, Folders.FolderColumns.TYPE + "=" + type, null, null);
            if (folders != null && folders.moveToFirst()) {
                flags = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.FLAGS));
                if ((flags & Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES) == Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES) {
                    rv = true;
                } else {
                    rv = false;
                }
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    
    /**
     * Finds the first row of a default type and sets or clears its local-changes bit through
     * setFolderHasLocalChangesFlag.
     */
    public static boolean setFolderHasLocalChangesFlagByType(ContentResolver cr, int type, boolean isSet) {
        try {
            if (!Folders.isDefaultFolderType(type)) {
                throw new Exception ("Invalid Folder Type: Must be a default folder type!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        Cursor folders = null;
        boolean rv = false;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns._ID}, Folders.FolderColumns.TYPE + "=" + type, null, null);
            if (folders != null && folders.moveToFirst()) {
                rv = setFolderHasLocalChangesFlag(cr, folders.getInt(folders.getColumnIndex(Folders.FolderColumns._ID)), isSet);
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }
    
    
    /**
     * Sets or clears the local-changes bit, leaving the other bits unchanged. Row ids of 0 or
     * below return false without a query.
     */
    public static boolean setFolderHasLocalChangesFlag(ContentResolver cr, int rowId, boolean isSet) {
        Cursor folders = null;
        boolean rv = false;
        int flags;
        if (rowId > 0) {
            try {
                folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.FLAGS}, Folders.FolderColumns._ID + "=" + rowId, null, null);
                if (folders != null && folders.moveToFirst()) {
                    flags = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.FLAGS));
                    if (!isSet) {
                        flags = flags & ~Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES;
                    } else {
                        flags |= Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES;
                    }
                    rv = setFolderFlags(cr, rowId, flags);
                }
            } finally {
                if (folders != null) {
                    folders.close();
                }
            }
        }
        return rv;
    }

    /**
     * Same read-modify-write pattern for the moves bit, value 4: flags 3 become 7 when setting,
     * and 7 becomes 3 when clearing.
     */
    public static boolean setFolderHasMovedMessagesFlag(ContentResolver cr, int rowId, boolean isSet) {
        Cursor folders = null;
        boolean rv = false;
        int flags;
        if (rowId > 0) {
            try {
                folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.FLAGS}, Folders.FolderColumns._ID + "=" + rowId, null, null);
                if (folders != null && folders.moveToFirst()) {
                    flags = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.FLAGS));
                    if (!isSet) {
                        flags = flags & ~Folders.FOLDER_FLAG_HAS_MOVES;
                    } else {
                        flags |= Folders.FOLDER_FLAG_HAS_MOVES;
                    }
                    rv = setFolderFlags(cr, rowId, flags);
                }
            } finally {
                if (folders != null) {
                    folders.close();
                }
            }
        }
        return rv;
    }
    
    /**
     * Writes only the collapsed column. The children's visibility is handled separately by
     * expandChildFolders and collapseChildFolders.
     */
    private static boolean setFolderCollapsed(ContentResolver cr, int rowId, boolean collapsed) {
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.IS_COLLAPSED, collapsed);
        boolean rv = false;
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns._ID + "=" + rowId, null) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Exchange-id overload, used by expandFolder(String) and therefore by expandParentFolders.
     */
    private static boolean setFolderCollapsed(ContentResolver cr, String exchangeId, boolean collapsed) {
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.IS_COLLAPSED, collapsed);
        boolean rv = false;
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns.EXCHANGE_ID + "=?", selectionArgs(exchangeId)) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Every folder with the needs-sync bit, of any type.
     */
    public static Cursor getNeedsSyncFlagSet(ContentResolver cr) {
        return getHasFlagSet(cr, FOLDER_FLAG_NEEDS_SYNCED, Folders.FOLDER_TYPE_ALL_FOLDERS);
    }
    
    public static Cursor getHasLocalChangesFlagSet(ContentResolver cr) {
        return getHasFlagSet(cr, FOLDER_FLAG_HAS_LOCAL_CHANGES, Folders.FOLDER_TYPE_ALL_FOLDERS);
    }
    
    public static Cursor getHasLocalChangesFlagEmailSet(ContentResolver cr) {
        return getHasFlagSet(cr, FOLDER_FLAG_HAS_LOCAL_CHANGES, Folders.FOLDER_TYPE_ALL_EMAIL_FOLDERS);
    }

    public static Cursor getHasMovedMessagesSet(ContentResolver cr) {
        return getHasFlagSet(cr, FOLDER_FLAG_HAS_MOVES, Folders.FOLDER_TYPE_ALL_FOLDERS);
    }

    /**
     * Rows with either the local-changes bit or the needs-sync bit, using the same three type
     * modes as getHasFlagSet. It also returns date_range and download_size so a sync pass can read
     * its settings from one cursor. Flags 2 or 3 match; flags 4 alone does not.
     */
    public static Cursor getHasLocalChangesOrNeedsSyncSet(ContentResolver cr, int inFolderType) {
        Cursor rv = null;
        String[] cols = {Folders.FolderColumns._ID, Folders.FolderColumns.EXCHANGE_ID, Folders.FolderColumns.SYNC_KEY,
                Folders.FolderColumns.TYPE,
                Folders.FolderColumns.DATE_RANGE, Folders.FolderColumns.DOWNLOAD_SIZE};
        if (inFolderType == Folders.FOLDER_TYPE_ALL_FOLDERS) {
            rv = cr.query(Folders.CONTENT_URI, cols, "(" + Folders.FolderColumns.FLAGS + "&" + Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES + "=" + Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES + ") or ("
                    + Folders.FolderColumns.FLAGS + "&" + Folders.FOLDER_FLAG_NEEDS_SYNCED + "=" + Folders.FOLDER_FLAG_NEEDS_SYNCED + ")", null, null);
        } else if (inFolderType == Folders.FOLDER_TYPE_ALL_EMAIL_FOLDERS) {
            rv = cr.query(Folders.CONTENT_URI, cols, "((" + Folders.FolderColumns.FLAGS + "&" + Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES + "=" + Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES + ") or ("
                    + Folders.FolderColumns.FLAGS + "&" + Folders.FOLDER_FLAG_NEEDS_SYNCED + "=" + Folders.FOLDER_FLAG_NEEDS_SYNCED + ")) and ((" + Folders.FolderColumns.TYPE + "=1) or (" +
                    Folders.FolderColumns.TYPE + "=4) or (" + Folders.FolderColumns.TYPE + "=12) or (" + Folders.FolderColumns.TYPE + "=5) or (" + Folders.FolderColumns.TYPE + "=3) or (" +
                    Folders.FolderColumns.TYPE + "=2))", null, null);
        } else {
            rv = cr.query(Folders.CONTENT_URI, cols, "(" + Folders.FolderColumns.TYPE + "=" + inFolderType + ") and ((" + Folders.FolderColumns.FLAGS + "&" + Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES +
                    "=" + Folders.FOLDER_FLAG_HAS_LOCAL_CHANGES + ") or (" + Folders.FolderColumns.FLAGS + "&" + Folders.FOLDER_FLAG_NEEDS_SYNCED + "=" + Folders.FOLDER_FLAG_NEEDS_SYNCED + "))",
                    null, null);
        }
        return rv;
    }

    /**
     * True for types 1, 12, 2, 4, 5 and 3. Outbox, local drafts and the 1000 and 2000 ranges are
     * not treated as mail here.
     */
    public static boolean isMailType(int inType) {
        boolean rv = false;
        if (inType == Folders.FOLDER_TYPE_USER_CREATED || inType == Folders.FOLDER_TYPE_USER_CREATED_MAIL || inType == Folders.FOLDER_TYPE_DEFAULT_INBOX
                || inType == Folders.FOLDER_TYPE_DEFAULT_TRASH || inType == Folders.FOLDER_TYPE_DEFAULT_SENT  || inType == Folders.FOLDER_TYPE_DEFAULT_DRAFTS) {
            rv = true;
        }
        return rv;
    }
    
    /**
     * After a failed sync, every folder still marked as syncing gets its local-changes bit set, so
     * getHasLocalChangesFlagSet will return it on the next pass. With error false nothing happens.
     */
    public static void cleanupFoldersAfterSync(ContentResolver cr, boolean error) {
        if (error) {
            boolean rv = true;
            Cursor syncingFolders = Folders.getSyncingFolderSet(cr);
            if (syncingFolders != null && syncingFolders.moveToFirst()) {
                int tempRow;
                int tempColIdx = syncingFolders.getColumnIndex(Folders.FolderColumns._ID);
                // The loop ends either when a flag update fails or when moveToNext goes past the
                // last row, since both leave rv false. Rows after a failed one are left unmarked.
                while (!syncingFolders.isAfterLast() && rv) {
                    tempRow = syncingFolders.getInt(tempColIdx);
                    rv = setFolderHasLocalChangesFlag(cr, tempRow, true);
                    if (rv) {
                        rv = syncingFolders.moveToNext();
                    }
                }
            }
            if (syncingFolders != null) {
                syncingFolders.close();
            }
        }
    }
    
    /**
     * Placed, visible mail folders in list-position order, so the cursor order is the display
     * order. In moveable-only mode the rows must also be movable and of types 1, 12, 4, 5 or 2.
     * Otherwise outbox, drafts, the all-syncable row and local drafts are also included. The
     * caller closes the cursor.
     */
    public static Cursor getMailFolders(ContentResolver cr, Context context, boolean moveableFoldersOnly) {
        String selection = null;
        if (moveableFoldersOnly) {
            selection = Folders.FolderColumns.LIST_POSITION + "> -1 and "
                    + Folders.FolderColumns.IS_MOVEABLE + "= 1 and "
                    + Folders.FolderColumns.IS_VISIBLE + "= 1 and ((" 
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_USER_CREATED + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_USER_CREATED_MAIL + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_TRASH + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_SENT + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_INBOX + "))";
        } else {
            selection = Folders.FolderColumns.LIST_POSITION + "> -1 and "
                    + Folders.FolderColumns.IS_VISIBLE + "= 1 and ((" 
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_USER_CREATED + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_USER_CREATED_MAIL + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_OUTBOX + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_SENT + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_DRAFTS + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_TRASH + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_ALL_SYNCABLE_EMAIL_FOLDERS + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_LOCAL_DRAFTS + ") or ("
                    + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_INBOX + "))";
        }
        String[] cols = {Folders.FolderColumns._ID, Folders.FolderColumns.NAME, Folders.FolderColumns.IS_SYNCING,
                Folders.FolderColumns.TYPE, Folders.FolderColumns.LIST_POSITION, Folders.FolderColumns.LIST_TAB_POSITION,
                Folders.FolderColumns.IS_COLLAPSED, Folders.FolderColumns.LAST_CHILD_LIST_POSITION,
                Folders.FolderColumns.NEW_MESSAGE_COUNT, Folders.FolderColumns.UNREAD_MESSAGE_COUNT};
        return cr.query(Folders.CONTENT_URI, cols, selection, null, Folders.FolderColumns.LIST_POSITION + " ASC");
    }


    // Row ids of the drafts, trash, sent, outbox, local drafts and search folders
    public static Cursor getNonSyncableEmailFolderIds(ContentResolver cr) {
        // Types are matched against the constants, not literals, so this list follows any change
        // to their values. The caller closes the cursor.
        Cursor result = cr.query(Folders.CONTENT_URI, new String[] { Folders.FolderColumns._ID },
            "((" + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_DRAFTS + ") or ("
            + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_TRASH + ") or ("
            + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_SENT + ") or ("
            + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_OUTBOX + ") or ("
            + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_LOCAL_DRAFTS + ") or ("
            + Folders.FolderColumns.TYPE + "=" + Folders.FOLDER_TYPE_DEFAULT_SEARCH + "))",
            null, null);

        return result;
    }


    /**
     * Direct children only, meaning rows whose parent id equals exchId; grandchildren need further
     * calls.
     */
    public static Cursor getChildren(ContentResolver cr, String exchId) {
        Cursor rv = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns._ID, Folders.FolderColumns.EXCHANGE_ID},
                Folders.FolderColumns.PARENT_EXCHANGE_ID + "=?", selectionArgs(exchId), null);
        return rv;
    }
    
    /**
     * The sort order goes straight into the query. buildFolderStructure passes LOWER(name) ASC so
     * siblings sort alphabetically, ignoring case.
     */
    public static Cursor getChildrenFolderStructure(ContentResolver cr, String exchId, String inSortOrder) {
        Cursor rv = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.EXCHANGE_ID, Folders.FolderColumns.IS_COLLAPSED},
                Folders.FolderColumns.PARENT_EXCHANGE_ID + "=?", selectionArgs(exchId), inSortOrder);
        return rv;
    }
    
    /**
     * The order of steps matters. Clearing first sets every row to -1 and movable, two
     * pseudo-folders are then pinned at positions 0 and 1, and the tree below root "0" is numbered
     * from position 2 on. The non-moveable marking must come last because it reads the positions
     * just written.
     */
    public static void startBuildingFolderStructure(ContentResolver cr, Context context) {
        clearAllListPositionValues(cr);
        int rowId = getRowIdByType(cr, Folders.FOLDER_TYPE_ALL_SYNCABLE_EMAIL_FOLDERS);
        // The all-syncable row gets position 0, depth 0 and last child 0, visible and expanded.
        // Local drafts gets position 1 in the same way on the next call.
        updateListPositionValuesByRowId(cr, rowId, 0, 0, 0, false, true);
        rowId = getRowIdByType(cr, Folders.FOLDER_TYPE_LOCAL_DRAFTS);
        updateListPositionValuesByRowId(cr, rowId, 1, 0, 1, false, true);
        // Root "0" has no row of its own. Passing pos 1 makes the first top-level child, sorted by
        // name, take position 2.
        buildFolderStructure(cr, "0", false, true, 1, 0);
        rowId = getRowIdByType(cr, Folders.FOLDER_TYPE_DEFAULT_DRAFTS);
        // Drafts and outbox, together with their whole subtrees, become non-moveable. If a type
        // has no row, getRowIdByType gives -1 and nothing is marked.
        setFoldersNonMoveable(cr, rowId);
        rowId = getRowIdByType(cr, Folders.FOLDER_TYPE_DEFAULT_OUTBOX);
        setFoldersNonMoveable(cr, rowId);
        // Mode 0 is Context.MODE_PRIVATE. Clearing the build_folder_structure flag records that
        // the numbering has been done, and commit writes it synchronously before returning.
        SharedPreferences prefs = context.getSharedPreferences("StargatePrefs", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("build_folder_structure", false);
        prefsEditor.commit();
    }
    
    // Recursively assigns list positions to the folder tree; returns the last position used
    public static int buildFolderStructure(ContentResolver cr, String exchId, boolean isCollapsed, 
            boolean isVisible, int pos, int tabPos) {
        // The folder's own position and depth are saved before pos moves through its descendants,
        // which makes the numbering preorder. Example: from root with pos 1, child A takes 2 and
        // its only child A1 takes 3. A1 stores (3, depth 1, last 3), A stores (2, depth 0, last
        // 3), and the next top-level sibling B takes 4.
        int folderPos = pos;
        int folderTabPos = tabPos;
        // Only real folders add a level, so top-level children keep the tabPos passed in by the
        // root call, which is 0.
        if (!exchId.equals("0")) {
            tabPos++;
        } 
        Cursor children = getChildrenFolderStructure(cr, exchId, "LOWER(" + Folders.FolderColumns.NAME + ") ASC");
        if (children != null && children.moveToFirst()) {
            while (!children.isAfterLast()) {
                pos++;
                // A child is visible only when this folder is expanded and itself visible. A
                // visible child passes on its own stored collapsed state, while a hidden subtree
                // is written as collapsed and not visible, which replaces the stored collapsed
                // flags of everything inside it.
                if (!isCollapsed && isVisible) {
                    pos = buildFolderStructure(cr, children.getString(children.getColumnIndex(Folders.FolderColumns.EXCHANGE_ID)),
                            (children.getInt(children.getColumnIndex(Folders.FolderColumns.IS_COLLAPSED)) == 1), true, pos, tabPos);  
                } else {
                    // children are not visible
                    pos = buildFolderStructure(cr, children.getString(children.getColumnIndex(Folders.FolderColumns.EXCHANGE_ID)),
                            true, false, pos, tabPos);
                }
                children.moveToNext();
            }
        }
        if (children != null) {
            children.close();
        }
        // The root id "0" has no row, so only real folders get their values written here; pos at
        // this point is the last position in the subtree.
        if (!exchId.equals("0")) {
            // this is not the root folder
            updateListPositionValues(cr, exchId, folderPos, folderTabPos, pos, isCollapsed, isVisible);
        }
        return pos;
    }
    
    /**
     * Writes all five list-layout columns at once for the rows with this exchange id.
     */
    public static boolean updateListPositionValues(ContentResolver cr, String exchangeId, int pos, int tabPos,
            int lastChildPos, boolean isCollapsed, boolean isVisible) {
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.LIST_POSITION, pos);
        folderVals.put(Folders.FolderColumns.LIST_TAB_POSITION, tabPos);
        folderVals.put(Folders.FolderColumns.LAST_CHILD_LIST_POSITION, lastChildPos);
        folderVals.put(Folders.FolderColumns.IS_COLLAPSED, isCollapsed);
        folderVals.put(Folders.FolderColumns.IS_VISIBLE, isVisible);
        boolean rv = false;
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns.EXCHANGE_ID + "=?", selectionArgs(exchangeId)) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Row-id variant, used by startBuildingFolderStructure for the two pinned pseudo-folders.
     */
    public static boolean updateListPositionValuesByRowId(ContentResolver cr, int rowId, int pos, int tabPos,
            int lastChildPos, boolean isCollapsed, boolean isVisible) {
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.LIST_POSITION, pos);
        folderVals.put(Folders.FolderColumns.LIST_TAB_POSITION, tabPos);
        folderVals.put(Folders.FolderColumns.LAST_CHILD_LIST_POSITION, lastChildPos);
        folderVals.put(Folders.FolderColumns.IS_COLLAPSED, isCollapsed);
        folderVals.put(Folders.FolderColumns.IS_VISIBLE, isVisible);
        boolean rv = false;
        if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns._ID + "=" + rowId, null) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }

    /**
     * Puts every row back to unplaced (-1) and movable (1). The last-child positions are left as
     * they were until the rebuild overwrites them.
     */
    public static boolean clearAllListPositionValues(ContentResolver cr) {
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.LIST_POSITION, -1);
        folderVals.put(Folders.FolderColumns.LIST_TAB_POSITION, -1);
        folderVals.put(Folders.FolderColumns.IS_MOVEABLE, 1);
        boolean rv = false;
        if (cr.update(Folders.CONTENT_URI, folderVals, null, null) > 0) {
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    /**
     * Starts from -1, so a missing row reads as not visible; only a stored 1 counts as visible.
     */
    public static boolean isFolderVisible(ContentResolver cr, int rowId) {
        Cursor folders = null;
        boolean rv = false;
        int visible = -1;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.IS_VISIBLE}, Folders.FolderColumns._ID + "=" + rowId, null, null);
            if (folders != null && folders.moveToFirst()) {
                visible = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.IS_VISIBLE));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        rv = (visible == 1) ? true : false;
        return rv;
    }
    
    /**
     * Exchange-id overload with the same missing-row result. expandParentFolders relies on it to
     * walk upward past ids that match no row.
     */
    public static boolean isFolderVisible(ContentResolver cr, String exchangeId) {
        Cursor folders = null;
        boolean rv = false;
        int visible = -1;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.IS_VISIBLE}, Folders.FolderColumns.EXCHANGE_ID + "=?", selectionArgs(exchangeId), null);
            if (folders != null && folders.moveToFirst()) {
                visible = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.IS_VISIBLE));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        rv = (visible == 1) ? true : false;
        return rv;
    }
    
    /**
     * Returns false for a missing row as well as for a stored 0.
     */
    public static boolean isFolderCollapsed(ContentResolver cr, String exchangeId) {
        Cursor folders = null;
        boolean rv = false;
        int collapsed = -1;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.IS_COLLAPSED}, Folders.FolderColumns.EXCHANGE_ID + "=?", selectionArgs(exchangeId), null);
            if (folders != null && folders.moveToFirst()) {
                collapsed = folders.getInt(folders.getColumnIndex(Folders.FolderColumns.IS_COLLAPSED));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        rv = (collapsed == 1) ? true : false;
        return rv;
    }

    /**
     * Returns null when no row has this exchange id, which is how expandParentFolders stops at an
     * unknown id.
     */
    public static String getParentExchangeId(ContentResolver cr, String exchangeId) {
        Cursor folders = null;
        String parentExchangeId = null;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.PARENT_EXCHANGE_ID}, Folders.FolderColumns.EXCHANGE_ID + "=?", selectionArgs(exchangeId), null);
            if (folders != null && folders.moveToFirst()) {
                parentExchangeId = folders.getString(folders.getColumnIndex(Folders.FolderColumns.PARENT_EXCHANGE_ID));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        return parentExchangeId;
    }

    /**
     * Walks up the parent chain while folders are still hidden, expanding each collapsed one on
     * the way. Recursion stops at the first visible ancestor. A parent id that matches no row
     * reads as not visible, so the next call gets a null parent id, which ends the walk, as does
     * the root id "0".
     */
    public static void expandParentFolders(ContentResolver cr, String parentExchangeId) {
        if (parentExchangeId == null || parentExchangeId.equals("0")) {
            return;
        }
        if (Folders.isFolderCollapsed(cr, parentExchangeId)) {
            Folders.expandFolder(cr, parentExchangeId);
        }
        if (!Folders.isFolderVisible(cr, parentExchangeId)) {
            expandParentFolders(cr, Folders.getParentExchangeId(cr, parentExchangeId));
        }
    }
    
    /**
     * Hides and collapses every row whose list position lies in the range. BETWEEN includes both
     * ends, so passing 3 and 5 changes the rows at 3, 4 and 5.
     */
    private static boolean collapseChildFolders(ContentResolver cr, int startListPos, int endListPos) {
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.IS_VISIBLE, false);
        folderVals.put(Folders.FolderColumns.IS_COLLAPSED, true);
        String where = Folders.FolderColumns.LIST_POSITION + " BETWEEN " + startListPos + " AND " + endListPos;
        if (cr.update(Folders.CONTENT_URI, folderVals, where, null) > 0) {
            rv = true;
        }
        return rv;
    }
    
    /**
     * Only direct children become visible. Their collapsed flags stay as they are, and
     * grandchildren keep whatever visibility they had.
     */
    private static boolean expandChildFolders(ContentResolver cr, String parentExchangeId) {
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        folderVals.put(Folders.FolderColumns.IS_VISIBLE, true);
        String where = Folders.FolderColumns.PARENT_EXCHANGE_ID + "=?";
        if (cr.update(Folders.CONTENT_URI, folderVals, where, selectionArgs(parentExchangeId)) > 0) {
            rv = true;
        }
        return rv;
    }
    
    /**
     * The result reflects only the children update, so a folder with no children returns false
     * even when its own collapsed flag was cleared.
     */
    public static boolean expandFolder(ContentResolver cr, int folderRowId) {
        boolean rv = false;
        String exchangeId = Folders.getExchangeIdByRowId(cr, folderRowId);
        rv = setFolderCollapsed(cr, folderRowId, false);
        rv = expandChildFolders(cr, exchangeId);
        return rv;
    }
    
    /**
     * Same two steps keyed by exchange id, with the same result rule, driven by
     * expandParentFolders.
     */
    public static boolean expandFolder(ContentResolver cr, String exchangeId) {
        boolean rv = false;
        rv = setFolderCollapsed(cr, exchangeId, false);
        rv = expandChildFolders(cr, exchangeId);
        return rv;
    }
    
    /**
     * Marks the folder collapsed, then hides the given list-position range. As with expand, the
     * result comes only from the range update.
     */
    public static boolean collapseFolder(ContentResolver cr, int folderRowId, int startListPos, int endListPos) {
        boolean rv = false;
        rv = setFolderCollapsed(cr, folderRowId, true);
        rv = collapseChildFolders(cr, startListPos, endListPos);
        return rv;
    }
    
    /**
     * whichColumn is pasted into the update as a column name, so it must be one of the
     * FolderColumns count constants. The all-syncable pseudo-folder's row id writes the count to
     * every row; any other id needs exactly one changed row to return true. Any exception is
     * caught and gives false.
     */
    public static boolean setMessageCounts(ContentResolver cr, int folderRowId, String whichColumn, int newCount) {
        boolean rv = false;
        try {
            ContentValues folderVals = new ContentValues();
            folderVals.put(whichColumn, new Integer(newCount));
            // the all-syncable-folders entry applies the value to every folder
            if (folderRowId == Folders.getRowIdByType(cr, Folders.FOLDER_TYPE_ALL_SYNCABLE_EMAIL_FOLDERS)) {
                if (cr.update(Folders.CONTENT_URI, folderVals, null, null) >= 1) {
                    rv = true;
                } else {
                    rv = false;
                }
            } else {
                if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns._ID + "=" + folderRowId, null) == 1) {
                    rv = true;
                } else {
                    rv = false;
                }
            }
        } catch (Exception ex) {}
        return rv;
    }

    /**
     * Reads the row's cutoff time, defaulting to 0 when no row exists, and asks messageDb for the
     * new-message count for this row id and cutoff. The count is written through setMessageCounts,
     * so the all-syncable row id spreads it to every row.
     */
    public static boolean updateNewMessageCount(ContentResolver cr, MessageDbAdapter messageDb, int folderRowId) {
        boolean rv = false;
        Cursor folders = null;
        long cutoffTime = 0;
        int count;
        try {
            folders = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns.NEW_MESSAGE_CUTOFF_TIME},
                    Folders.FolderColumns._ID + "=" + folderRowId, null, null);
            if (folders != null && folders.moveToFirst()) {
                cutoffTime = folders.getLong(folders.getColumnIndex(Folders.FolderColumns.NEW_MESSAGE_CUTOFF_TIME));
            }
        } finally {
            if (folders != null) {
                folders.close();
            }
        }
        count = messageDb.getNewMsgCountInFolder(folderRowId, cutoffTime);
        rv = Folders.setMessageCounts(cr, folderRowId, Folders.FolderColumns.NEW_MESSAGE_COUNT, count);
        return rv;
    }
    
    public static boolean setFolderNewMessageCutoffTime(ContentResolver cr, int folderRowId) {
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        // The current time becomes the new cutoff. The all-syncable row id stamps every row; any
        // other id needs exactly one changed row to return true.
        folderVals.put(Folders.FolderColumns.NEW_MESSAGE_CUTOFF_TIME, System.currentTimeMillis());
        if (folderRowId == Folders.getRowIdByType(cr, Folders.FOLDER_TYPE_ALL_SYNCABLE_EMAIL_FOLDERS)) {
            if (cr.update(Folders.CONTENT_URI, folderVals, null, null) >= 1) {
                rv = true;
            } else {
                rv = false;
            }
        } else {
            if (cr.update(Folders.CONTENT_URI, folderVals, Folders.FolderColumns._ID + "=" + folderRowId, null) == 1) {
                rv = true;
            } else {
                rv = false;
            }
        }
        return rv;
    }
    
    /**
     * Reads the current count, adds the increment, clamps below at 0 and writes the result back.
     * Old 3 with -5 gives 0, and old 3 with +2 gives 5. A missing row returns false without
     * writing.
     */
    public static boolean incrementMessageCounts(ContentResolver cr, int folderRowId, String whichColumn, int incrementBy) {
        boolean rv = false;
        Cursor cursorCount = null;
        try {
            cursorCount = cr.query(Folders.CONTENT_URI, new String[] {whichColumn},
                    Folders.FolderColumns._ID + "=" + folderRowId, null, null);
            if (cursorCount != null && cursorCount.moveToFirst()) {
                int oldCount = cursorCount.getInt(cursorCount.getColumnIndex(whichColumn));
                oldCount += incrementBy; // incrementBy can also be a negative number
                if (oldCount < 0) {
                    oldCount = 0;
                }
                rv = Folders.setMessageCounts(cr, folderRowId, whichColumn, oldCount);
            }
        } finally {
            if (cursorCount != null) {
                cursorCount.close();
            }
        }
        return rv;
    }
    
    /**
     * Reads the first column of the first row from the sum URI as the total. Returns 0 when there
     * is no row, and whatever count held, still 0 if no value was read, when the query throws.
     */
    public static int getTotalCountForColumn(ContentResolver cr, String whichColumn) {
        int count = 0;
        Cursor vals = null;
        try {
            vals = cr.query(Folders.CONTENT_ITEM_SUMCOL_URI, new String[] {whichColumn}, null, null, null);
            if (vals != null && vals.moveToFirst()) {
                count = vals.getInt(0);
            }
        } catch (Exception ex) {
            return count;
        } finally {
            if (vals != null) {
                vals.close();
            }
        }
        return count;
    }

    /**
     * Returns an open cursor of the row ids whose column is above zero, or null when the query
     * throws; the caller closes it.
     */
    public static Cursor getRowIdsForCountGreaterThanZero(ContentResolver cr, String whichColumn) {
        Cursor rv = null;
        try {
            rv = cr.query(Folders.CONTENT_URI, new String[] {Folders.FolderColumns._ID}, whichColumn + " > 0", null, null);
        } catch (Exception ex) {}
        return rv;
    }
    
    /**
     * False for inbox, local drafts, outbox and the all-syncable pseudo-folder; true for every
     * other code, including unknown ones.
     */
    public static boolean userCanChangeSyncState(int inType) {
        boolean rv = true;
        if (inType == FOLDER_TYPE_DEFAULT_INBOX || inType == FOLDER_TYPE_LOCAL_DRAFTS 
                || inType == FOLDER_TYPE_DEFAULT_OUTBOX || inType == FOLDER_TYPE_ALL_SYNCABLE_EMAIL_FOLDERS) {
            rv = false;
        }
        return rv;
    }
    
    
    /**
     * Marks a placed folder and its subtree as not movable, using the positions stored by the last
     * build. A row at -1 is skipped. A last child of -1 limits the change to the row's own
     * position, and otherwise the whole inclusive range is covered, so positions 5 to 8 mark rows
     * 5, 6, 7 and 8.
     */
    private static boolean setFoldersNonMoveable(ContentResolver cr, int rowId) {
        boolean rv = false;
        ContentValues folderVals = new ContentValues();
        Cursor folderInfo = getFolderInfoByRow(cr, rowId, new String[] {Folders.FolderColumns.LIST_POSITION, Folders.FolderColumns.LAST_CHILD_LIST_POSITION});
        if (folderInfo != null && folderInfo.moveToFirst()) {
            int startListPos = folderInfo.getInt(folderInfo.getColumnIndex(Folders.FolderColumns.LIST_POSITION));
            int endListPos = folderInfo.getInt(folderInfo.getColumnIndex(Folders.FolderColumns.LAST_CHILD_LIST_POSITION));
            String where = null;
            if (startListPos != - 1) {
                if (endListPos == -1) {
                    where = Folders.FolderColumns.LIST_POSITION + " = " + startListPos;
                } else {
                    where = Folders.FolderColumns.LIST_POSITION + " BETWEEN " + startListPos + " AND " + endListPos;
                }
                // Written as a Java boolean, while clearAllListPositionValues writes the int 1;
                // getMailFolders tests the column with "= 1".
                folderVals.put(Folders.FolderColumns.IS_MOVEABLE, false);
                
                if (cr.update(Folders.CONTENT_URI, folderVals, where, null) > 0) {
                    rv = true;
                } else {
                    rv = false;
                }
            }
        }
        if (folderInfo != null) {
            folderInfo.close();
        }
        return rv;
    }
}
