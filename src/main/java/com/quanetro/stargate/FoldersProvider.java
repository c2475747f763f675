/*
 * Serves a SQLite database, folders.db, with two tables (folders and users) through content URIs
 * that the static UriMatcher maps to integer codes. Each of query, insert, delete and update
 * switches on that code and rejects unknown URIs with IllegalArgumentException. Most folder-table
 * writes send a change notification, and some set the boolean "build_folder_structure" in the
 * "StargatePrefs" shared preferences to true. These four methods are synchronized on the provider
 * instance. That serializes them with delete's whole-table path, which closes the open helper,
 * deletes the database file and installs a new helper.
 */
package com.quanetro.stargate;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;


public final class FoldersProvider extends ContentProvider {
	private static final String TAG = "FoldersProvider";

	/**
	 * Match codes from the static block. The bare authority gives 1, "folder/<digits>" gives 2,
	 * "folder_sumcol" gives 3, "user" gives 4, and "user/<one segment>" gives 5.
	 */
	private static final int FOLDER_URI_ID = 1;
	private static final int FOLDER_ITEM_URI_ID = 2;
	private static final int FOLDER_SUMCOL_URI_ID = 3;	// this is for using sql function
	private static final int USER_URI_ID = 4;	
	private static final int USER_EMAIL_ADDRESS_ID = 5;	
	
	private static final UriMatcher sUriMatcher;

	/**
	 * Passing a null observer means every observer registered for the URI is told of the change.
	 */
	private synchronized void sendChangeNotification(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

    /**
     * Writes only when the flag is not already true, so repeated calls commit at most once until
     * the flag is cleared elsewhere. commit() writes synchronously on the calling thread.
     */
    private void updateBuildFolderStructurePref(Context ctx) {
    	SharedPreferences settings = ctx.getSharedPreferences("StargatePrefs", 0);
    	if (!settings.getBoolean("build_folder_structure", false)) {
    		SharedPreferences.Editor prefsEditor = settings.edit();
    		prefsEditor.putBoolean("build_folder_structure", true);
    		prefsEditor.commit();
    	}
    }
    
	/**
	 * Schema version 1. Any version change runs onUpgrade, which drops both tables and recreates
	 * them empty.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "folders.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column defaults fill in whatever an insert omits. For example, a row inserted with
			// only a name gets date_range and download_size "default", is_syncing 0, is_visible 1,
			// is_collapsed 0, is_movable 1 and new_message_cutoff_time 0.
			db.execSQL("CREATE TABLE folders (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"exchange_id TEXT," +
				"sync_key TEXT," +
				"name TEXT," +
				"type INTEGER," +
				"date_range TEXT NOT NULL DEFAULT \"" + 
					"default" + "\"," + 
				"download_size TEXT NOT NULL DEFAULT \"" + "default" + "\"," +
				"flags INTEGER," +
				"sync_error INTEGER," +
				"parent_local_id INTEGER," +
				"parent_exchange_id TEXT," +
				"is_syncing INTEGER NOT NULL DEFAULT 0," +
				"peak_sync_schedule INTEGER," +
				"offpeak_sync_schedule INTEGER," +
				"unread_message_count INTEGER," +
				"list_position INTEGER," +
				"list_tab_position INTEGER," + 
				"last_child_list_position INTEGER," +
				"is_visible INTEGER NOT NULL DEFAULT 1," +
				"is_collapsed INTEGER NOT NULL DEFAULT 0," +
				"new_message_count INTEGER," +
				"is_movable INTEGER NOT NULL DEFAULT 1," + 
				"new_message_cutoff_time Integer NOT NULL DEFAULT 0);");
				
			db.execSQL("CREATE TABLE users (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
				"exchange_id TEXT," + 
				"email_address TEXT);");
				
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS folders");
			db.execSQL("DROP TABLE IF EXISTS users");
			onCreate(db);
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Creating the helper does not open the file. The database is created or opened on the
		// first getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, 
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c;

		switch (sUriMatcher.match(uri)) {
		case FOLDER_URI_ID:
			qb.setTables("folders");
			break;

		case FOLDER_ITEM_URI_ID:
			qb.setTables("folders");
			// For "folder/#" the path segments are ["folder", "<digits>"], so index 1 is the row
			// id. The "#" pattern guarantees it is numeric.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		// The sum query skips the builder, so selection, selectionArgs and sortOrder are ignored.
		// The projection must hold exactly one column, and the cursor has a single row with the
		// total over every folder row.
		case FOLDER_SUMCOL_URI_ID:
			if (projection == null || projection.length != 1) {
				if (projection == null) {
					throw new IllegalArgumentException("Invalid projection "
							+ projection);
				} else {
					throw new IllegalArgumentException("Invalid projection count "
							+ projection.length);
				}
			}
			String lsSql = new String("SELECT sum( " + projection[0] + " ) FROM `"
										+ "folders" + "`"
										);
			c = db.rawQuery(lsSql, null);
			return c;
			
		case USER_URI_ID:
			qb.setTables("users");
			break;

		case USER_EMAIL_ADDRESS_ID:
			qb.setTables("users");
			qb.appendWhere("email_address=");
			// The e-mail segment is quoted and escaped before it is appended to the WHERE text.
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Any builder WHERE set above is ANDed with the caller's selection.
		c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI, item or collection, reports the same directory MIME type.
		return "vnd.android.cursor.dir/vnd.quanetro.roadsync.folders";
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues initialValues)
			throws IllegalArgumentException, SQLException {
		ContentValues values;
		Uri reUri;
		long rowID;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		switch (sUriMatcher.match(uri)) {
		case FOLDER_URI_ID:
			if (initialValues != null) {
				// The copy leaves the caller's ContentValues untouched. A null argument becomes an
				// empty set.
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			rowID = db.insert("folders", null, values);
			// The row id from insert is -1 on failure and starts at 1 for AUTOINCREMENT tables, so
			// a value above zero means success. Failure breaks out to the SQLException at the end.
			if (rowID > 0) {
				reUri = ContentUris.withAppendedId(Folders.CONTENT_URI,
						rowID);
				updateBuildFolderStructurePref(getContext());
				sendChangeNotification(uri);
				return reUri;
			}
			break;

		// User inserts send no change notification and leave the preference flag alone.
		case USER_URI_ID:
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			rowID = db.insert("users", null, values);
			if (rowID > 0) {
				reUri = ContentUris.withAppendedId(Folders.CONTENT_USER_ITEM_URI, rowID);
				return reUri;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Reached only when a matched insert returned a row id of zero or less.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public synchronized int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db;
		int count = 0;

		switch (sUriMatcher.match(uri)) {
		case FOLDER_URI_ID:
			// Delete the whole database file and start over with a fresh helper
			mOpenHelper.close();
			mOpenHelper=null;
			boolean success = getContext().deleteDatabase("folders.db");
			mOpenHelper=new DatabaseHelper(this.getContext());
			if(success)
				count = 1;
			
			updateBuildFolderStructurePref(getContext());
			sendChangeNotification(uri);
			break;
			
		case FOLDER_ITEM_URI_ID:
			db = mOpenHelper.getWritableDatabase();
			String folderId = uri.getPathSegments().get(1);
			// The caller's clause is parenthesized and ANDed with the id so it cannot widen the
			// delete. For example, folder/7 with "type=1 OR type=2" becomes "_id=7 AND (type=1 OR
			// type=2)".
			count = db.delete("folders", "_id=" + folderId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			updateBuildFolderStructurePref(getContext());
			sendChangeNotification(uri);
			break;
			
		// Deleting a user by e-mail sends no notification and sets no flag.
		case USER_EMAIL_ADDRESS_ID:
			db = mOpenHelper.getWritableDatabase();
			String email_address = uri.getPathSegments().get(1);
			count = db.delete("users", 
					"email_address=" + DatabaseUtils.sqlEscapeString(email_address) 
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;

		switch (sUriMatcher.match(uri)) {

		case FOLDER_URI_ID:
			// A whole-table update notifies observers but never sets the folder-structure flag.
			count = db.update("folders", values, where, whereArgs);
			sendChangeNotification(uri);
			break;

		case FOLDER_ITEM_URI_ID:
			// Flag a folder structure rebuild if the type, parent or name changes
			String folderID = uri.getPathSegments().get(1);
			// The old name, parent and type are read before the update so they can be compared
			// with the new values afterwards.
			Cursor c = Folders.getFolderInfoByRow(getContext().getContentResolver(), 
						Integer.parseInt(folderID), 
						new String[]{ "name", 
									"parent_exchange_id", 
									"type"});
			
			count = db.update("folders", 
					values,
					"_id=" + folderID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), 
					whereArgs);
			
			// The flag is set if a supplied type, parent_exchange_id or name differs from the
			// stored value. A name change only in letter case, such as "Inbox" to "inbox", does
			// not count because of equalsIgnoreCase.
			if(count>0) {		// has updated successfully
				if(c!=null && c.moveToFirst()) {
					if(values.containsKey("type") 
							&& c.getInt(c.getColumnIndex("type"))!=values.getAsInteger("type")) {
						updateBuildFolderStructurePref(getContext());
					} else if(values.containsKey("parent_exchange_id") &&
								!TextUtils.equals(c.getString(c.getColumnIndex("parent_exchange_id")), values.getAsString("parent_exchange_id"))) {
						// changing parent
						updateBuildFolderStructurePref(getContext());
					} else if(values.containsKey("name") &&
								!c.getString(c.getColumnIndex("name")).equalsIgnoreCase(values.getAsString("name"))) {
						// change folder name
						updateBuildFolderStructurePref(getContext());
					}
				}
			}			
			// The cursor is closed whether or not any row changed.
			if(c!=null) {
				c.close();
			}
			
			// Observers are notified even when no row matched.
			sendChangeNotification(uri);
			break;

		// User updates by table or by e-mail send no change notification.
		case USER_URI_ID:
			count = db.update("users", values, where, whereArgs);
			break;
			
		case USER_EMAIL_ADDRESS_ID:
			String email_address = uri.getPathSegments().get(1);

			count = db.update("users", values, 
					"email_address=" + DatabaseUtils.sqlEscapeString(email_address) + 
					(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), 
					whereArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	static {
		// Any URI not added below matches as NO_MATCH and reaches each switch's default branch.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.quanetro.roadsync.folders", null, FOLDER_URI_ID);
		sUriMatcher.addURI("com.quanetro.roadsync.folders", "folder/#",
				FOLDER_ITEM_URI_ID);
		sUriMatcher.addURI("com.quanetro.roadsync.folders", "folder_sumcol", FOLDER_SUMCOL_URI_ID);
		sUriMatcher.addURI("com.quanetro.roadsync.folders", "user", USER_URI_ID);
		// "*" matches exactly one path segment, so a value containing "/" would not match this
		// pattern.
		sUriMatcher.addURI("com.quanetro.roadsync.folders", "user/*", USER_EMAIL_ADDRESS_ID);
	}

}
