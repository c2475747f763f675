/*
 * Keeps an app log in an SQLite database with one table per user id, named "log" plus the id, for
 * ids below MAX_USERS. open() gets a writable database, retrying if needed, and creates the user's
 * table on first use. It records that user in mIsOpen so later calls skip this work. log(),
 * archiveOldBasedOnCount() and asText() each call open() themselves when the user is not yet
 * marked. Entries are stored only if their level is at or below mLogLevel;
 * archiveOldBasedOnCount() trims each level by count, and asText() renders one user's table as
 * HTML, newest first.
 */
package com.quanetro.stargate;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseBooleanArray;

import java.util.Calendar;

public class RSLog {
	/**
	 * Levels rise with detail: a message of level ll is stored only when ll <= mLogLevel, so a
	 * threshold of USER keeps only USER rows, while DEBUG keeps all three levels.
	 */
	public static final int USER			=  0;
	public static final int VERBOSE			=  1;
	public static final int DEBUG			=  2;

	/**
	 * Passed to open() to get the database without creating any user table; clearDb() takes it to
	 * mean every table.
	 */
	public static final int ALL_USERS       =  -1;
	
	public static final String KEY_ROWID 		= "_id";
	public static final String KEY_SESSION_ID 	= "session_id";
	public static final String KEY_LOG_LEVEL 	= "log_level";
	public static final String KEY_FLAGS 		= "flags";
	public static final String KEY_LOG_MESSAGE  = "message";
	public static final String KEY_TIME_STAMP 	= "time_stamp";
	public static final String KEY_ERROR_ID 	= "error_id";
	
	public static final int FLAG_MAIN_SYNC_BAND = 0x0001;
	public static final int FLAG_ERROR			= 0x0002;
	public static final int FLAG_SEPERATOR		= 0x0004;
	
	private static final String DATABASE_NAME = "rs_log";
	private static final String DATABASE_TABLE = "log";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Holds only the column list; createUserTable() puts "CREATE TABLE IF NOT EXISTS log<id>" in
	 * front of it.
	 */
	private static final String DATABASE_CREATE =
		" (" +
		KEY_ROWID + " integer primary key autoincrement, " +
		KEY_SESSION_ID + " integer, " +
		KEY_LOG_LEVEL + " integer, " +
		KEY_FLAGS + " integer, " +		
		KEY_LOG_MESSAGE + " text, " +
		KEY_TIME_STAMP + " unsigned integer," +
		KEY_ERROR_ID + " integer" +		
		");";

	/**
	 * Bounds user ids, so table names run from log0 to log9; onUpgrade() and clearDb() loop over
	 * exactly this range.
	 */
	public static final int MAX_USERS 			  = 10;
	public static final int MAX_LOG_ENTRIES 	  = 300;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates nothing because the schema has no fixed table; tables appear only through
		 * createUserTable().
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// per-user tables are created on demand in createUserTable()
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Stargate", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Drops each of the ten per-user tables; they come back one at a time as open() is
			// called for each user.
			for (int i = 0; i < MAX_USERS; i++) {
				db.execSQL("DROP TABLE IF EXISTS " + getTablename(i));
			}
			onCreate(db);
		}

		/**
		 * Returns false for ids at or above MAX_USERS and runs no SQL in that case; otherwise IF
		 * NOT EXISTS makes a repeat call harmless.
		 */
		public boolean createUserTable(SQLiteDatabase db, int userId) {
			boolean ok = false;
			
			// max users is 10, bailout if necessary
			if (userId < MAX_USERS) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + getTablename(userId)
				+ DATABASE_CREATE);
				ok = true;
			}
			
			return ok;
		}
	}

	private final Context mCtx;
	
	private DatabaseHelper mDbHelper = null;
	private SQLiteDatabase mDb = null;
	
	/**
	 * Maps user id to true once that user's table is known to exist in this session; close()
	 * clears it and clearDb() resets entries, forcing the table to be checked again.
	 */
	private SparseBooleanArray mIsOpen = null;
	
	private int mLogLevel = 0;

	public RSLog(Context ctx, int logLevel) {
		mCtx = ctx;
		mLogLevel = logLevel;
		mIsOpen = new SparseBooleanArray(1);
	}
	
	/**
	 * Only persists the value under "log_level" in "StargatePrefs"; the constructor does not read
	 * it back, so the caller must pass the stored level on creation.
	 */
	public void setLogLevel(int logLevel) {
		mLogLevel = logLevel;
		
		SharedPreferences settings = 
			mCtx.getSharedPreferences("StargatePrefs", 0);
		
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("log_level", logLevel);
		editor.commit();
	}

	public int getLogLevel() {
		return mLogLevel;
	}

	public boolean open(int userId) {
		boolean ok = false;
		
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(mCtx);
		}

		// Up to 20 attempts with a 50 ms sleep after each failure, so a busy or failing database
		// delays the caller by about one second before false is returned. Ids at or above
		// MAX_USERS skip the loop and return false at once.
		for (int i = 0; !ok && userId < MAX_USERS && i < 20; i++) {

			try {
				// A read-only handle is replaced because every caller writes to the tables.
				if (mDb == null || mDb.isReadOnly()) {
					mDb = mDbHelper.getWritableDatabase();
				}
				
				if (mDb != null) {
					// A database locked by another thread counts as a failed attempt, which
					// triggers the sleep and a retry.
					if (! mDb.isDbLockedByOtherThreads()) {
						ok = true;
					} else {
						ok = false;
					}
				}
			} catch (SQLException ex) {
				Log.d("Stargate","open() - failed to open logging DB with err: " + ex.getMessage());
			}
			
			if (!ok) {
				SystemClock.sleep(50); // wait before retrying, at most 20 tries
			} else if (userId != ALL_USERS && ! mIsOpen.get(userId)) {
				ok = mDbHelper.createUserTable(mDb, userId);
				if (ok) {
					mIsOpen.append(userId, true);
				}
			} 
		}
		return ok;
	}

	/**
	 * Nulling mDb and clearing mIsOpen make the next open() fetch a new handle and recheck every
	 * user's table.
	 */
	public synchronized void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		
		mDb = null;
		
		mIsOpen.clear();
	}

  	public void clearDb(int userId) {
		
  		// lock out everyone in this method.
  		synchronized(this) {
  			open(ALL_USERS);
  			// Each dropped table is marked not open, so the next log() or asText() for that user
  			// recreates it through open().
  			if (userId == ALL_USERS) {
				for (int u = 0; u < RSLog.MAX_USERS; u++) {
					mDb.execSQL("DROP TABLE IF EXISTS " + getTablename(u));
					mIsOpen.put(u, false);
				}
			} else {
				mDb.execSQL("DROP TABLE IF EXISTS " + getTablename(userId));
				mIsOpen.put(userId, false);
			}

  			mDbHelper.onCreate(mDb);
			
  		}
	}
	
	/**
	 * Archives (deletes) log entries so that at most maxNumber entries
	 * of each log level (user, verbose, debug) are kept, newest first.
	 * 
	 * @param userId
	 * @param maxNumber
	 */
	public void archiveOldBasedOnCount(int userId, int maxNumber) {
		// lock out everyone in this method.
  		synchronized(this) {
	
			// ALL_USERS and out-of-range ids return without touching the database.
			if (userId == ALL_USERS || userId >= MAX_USERS) {
				return;
			}
	
			boolean ok = mIsOpen.get(userId);
			
			if (! ok) {
				ok = open(userId);
			}
			
			if (ok) {
				archiveOldBasedOnCountInternal(userId, maxNumber, RSLog.USER);
				archiveOldBasedOnCountInternal(userId, maxNumber, RSLog.VERBOSE);
				archiveOldBasedOnCountInternal(userId, maxNumber, RSLog.DEBUG);
			} // end if open
  		}
	}
	
	/**
	 * Finds a timestamp cutoff from the entries of one level, sorted newest first. The row at
	 * position maxNumber supplies it, and rows strictly older are deleted. With maxNumber 3 and
	 * stamps 50, 40, 30, 20, 10, the cutoff is 20 and only 10 is deleted; rows sharing the cutoff
	 * stamp remain. A negative maxNumber fails moveToPosition, and the beforeDate > 0 check blocks
	 * any delete when there is no cutoff.
	 */
	protected void archiveOldBasedOnCountInternal(int userId, int maxNumber, int logLevel) {
		
		long beforeDate = 0;
		
		Cursor c = mDb.query(getTablename(userId), 
				new String[] {KEY_ROWID, KEY_TIME_STAMP}, 
				KEY_LOG_LEVEL + " = " +	logLevel,
				null, null, null, 
				KEY_TIME_STAMP + " DESC");
	
		if (c != null) {
			try {
				if (c.getCount() > maxNumber && c.moveToPosition(maxNumber)) {
					beforeDate = c.getLong(c.getColumnIndex(KEY_TIME_STAMP));
				}
			} finally {
				c.close();
			}
		}
		
		if (beforeDate > 0) {
			mDb.delete(getTablename(userId), 
				"(" + KEY_LOG_LEVEL + " = " + logLevel + ") " +
				"and (" + KEY_TIME_STAMP + " < "  + beforeDate + ")"
				, null);
		}		
	}
	
	/**
	 * Returns false both when the level filter drops the message and when the insert fails, since
	 * insert() returns -1 on failure.
	 */
	public boolean log (int userId, int sid, int ll, int flags, String message) {
		
		// lock the world in this method.
  		synchronized(this) {
	  		boolean logOK = false;
			long result = -1;
			
			if (ll <= mLogLevel) {
				ContentValues values = new ContentValues();
				
				values.put(KEY_SESSION_ID, sid);
				values.put(KEY_LOG_LEVEL, ll);
				values.put(KEY_FLAGS, flags);
				values.put(KEY_LOG_MESSAGE, message);
				values.put(KEY_TIME_STAMP, System.currentTimeMillis());
				values.put(KEY_ERROR_ID, 0);
				
				boolean ok = mIsOpen.get(userId);
		
				if (! ok) {
					ok = open(userId);
				}
		
				if (ok) {
					result = mDb.insert(getTablename(userId), null, values);
				}
				
				logOK = (result >= 0); // now we just track insert success
			} 
			
			return logOK;
  		}

	}
	
	/**
	 * Stores one row per stack frame as "class:method - line", all with one shared timestamp.
	 * Returns true when the level filter drops the trace or the array is empty. Once an insert
	 * fails the result stays false, but the remaining frames are still tried.
	 */
	public boolean log (int userId, int sid, int ll, int flags, StackTraceElement[] stackTrace) {
		
		// lock the world in this method.
  		synchronized(this) {
  			boolean logOK = true;
			long result = -1;
			
			if (ll <= mLogLevel) {
				
				long timeStamp = System.currentTimeMillis();
				
				for (StackTraceElement item : stackTrace) {
					
					ContentValues values = new ContentValues();
					
					String message = item.getClassName() + ":" + item.getMethodName() + " - " + item.getLineNumber();
					
					values.put(KEY_SESSION_ID, sid);
					values.put(KEY_LOG_LEVEL, ll);
					values.put(KEY_FLAGS, flags);
					values.put(KEY_LOG_MESSAGE, message);
					values.put(KEY_TIME_STAMP, timeStamp);
					values.put(KEY_ERROR_ID, 0);
					
					boolean ok = mIsOpen.get(userId);
			
					if (! ok) {
						ok = open(userId);
					}
			
					if (ok) {
						result = mDb.insert(getTablename(userId), null, values);
					}
					
					if (logOK) {
						logOK = (result >= 0); // now we just track insert success
					}
				}				
			}

	  		return logOK;
  		}

	}

	/**
	 * Only fills in entries when mostRecentFirst is true; otherwise just the style header and
	 * closing tags are returned. It takes no lock, unlike the writing methods.
	 */
	public String asText(int userId, boolean mostRecentFirst) {
	
		StringBuilder log = new StringBuilder(1024);
		
		log.append("<html><body><head><style type=\"text/css\">span.main{background-color:LightCyan}</style>");			
		log.append("<style type=\"text/css\">span.error{background-color:Pink}</style></head>");	
		
		if (mostRecentFirst) {
			Cursor c = null;
			
			boolean isOpen = mIsOpen.get(userId);
			
			if (! isOpen) {
				// try to open the log again
				isOpen  = open(userId);
			}
							
			if (isOpen) {
				c = mDb.query(getTablename(userId), new String[] {KEY_ROWID, KEY_SESSION_ID, KEY_LOG_LEVEL, 
								KEY_FLAGS, KEY_LOG_MESSAGE, KEY_TIME_STAMP}, 
								null, null, null, null, KEY_TIME_STAMP + " DESC");
			}
	
			if (c != null) {
				try {
					int sidColIdx = c.getColumnIndex(KEY_SESSION_ID);
					int ellColIdx = c.getColumnIndex(KEY_LOG_LEVEL);
					int frdColIdx = c.getColumnIndex(KEY_FLAGS);
					int msgColIdx = c.getColumnIndex(KEY_LOG_MESSAGE);
					int tsColIdx = c.getColumnIndex(KEY_TIME_STAMP);

					StringBuilder buff = new StringBuilder();
					Calendar cal = Calendar.getInstance();
					
					int lastDayOfMonth = 0;
					int lastMonth = 0;
					String lastDateMonthSeperator = null;
					
					// Each row becomes "M/D H:MM:SS", then " [sid][VRB]: " or " [sid][DBG]: " for
					// the verbose and debug levels or a single space for USER, then the message. A
					// row ends with "<br>". FLAG_ERROR takes precedence over FLAG_MAIN_SYNC_BAND
					// when choosing the span.
					for (c.moveToFirst(); ! c.isAfterLast(); c.moveToNext()) {
						
						long timeStamp = c.getLong(tsColIdx);
						int sid = c.getInt(sidColIdx);						
						int ll = c.getInt(ellColIdx);
						String msg = c.getString(msgColIdx);
						int flags = c.getInt(frdColIdx);
						
						boolean closeSpan = false;
						
						if ((flags & FLAG_SEPERATOR) == FLAG_SEPERATOR) {
							log.append("<br>");
						}
						
						if ((flags & FLAG_ERROR) == FLAG_ERROR) {
							log.append("<span class=\"error\">");
							closeSpan = true;
						} else if ((flags & FLAG_MAIN_SYNC_BAND) == FLAG_MAIN_SYNC_BAND) {
							log.append("<span class=\"main\">");
							closeSpan = true;
						}						
						
						cal.setTimeInMillis(timeStamp);
						
						// The date prefix is rebuilt only when day or month changes;
						// lastDayOfMonth starts at 0, which is never a real day, so the first row
						// always gets one.
						if (lastDayOfMonth != cal.get(Calendar.DAY_OF_MONTH) || lastMonth != cal.get(Calendar.MONTH)) {
							lastDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
							lastMonth = cal.get(Calendar.MONTH);
							
							// Calendar.MONTH is zero-based, so month 2 prints as 3.
							buff.append(lastMonth + 1);
							buff.append('/');
							buff.append(lastDayOfMonth);
							buff.append(' ');
							
							lastDateMonthSeperator = buff.toString();
						} else {
							buff.append(lastDateMonthSeperator);
						}
						
						buff.append(cal.get(Calendar.HOUR_OF_DAY));
						
						int tmp = cal.get(Calendar.MINUTE);
						
						// Minutes and seconds are padded to two digits, the hour is not: hour 9,
						// minute 5, second 3 gives "9:05:03".
						if (tmp < 10) {
							buff.append(":0");
						} else {
							buff.append(':');
						}
						
						buff.append(tmp);
						
						tmp = cal.get(Calendar.SECOND);
						
						if (tmp < 10) {
							buff.append(":0");
						} else {
							buff.append(':');
						}
						
						buff.append(tmp);
							
						log.append(buff.toString());
		
						// The builder is reused, so it must be emptied before the next row appends
						// to it.
						buff.delete(0, buff.length());
		
						if (ll > USER) {
							log.append(" [" );
							log.append(sid);
							
							if (ll == VERBOSE) {
								log.append("][VRB]: ");
							} else if (ll == DEBUG) {
								log.append("][DBG]: ");
							}
						} else {
							log.append(" ");
						}
		
						log.append(msg);
						if (closeSpan) {
							log.append("</span><br>");
						} else {
							log.append("<br>");
						}
						
					}
				} finally {
					c.close();
				}
			}
			
		}
		
		log.append("</html></body>");
		
		return log.toString();
	}
	
	private static String getTablename(int userId) {
		return "log" + userId;
	}
}
