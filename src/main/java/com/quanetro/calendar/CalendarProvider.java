/*
 * Serves the calendar tables to content resolvers: sUriMatcher maps each URI to a table, and an
 * item URI narrows the caller's selection to that row's _id. Event writes add sync bookkeeping
 * around the plain SQLite call: dirty flags before the write, lastDate after it, and on deletes
 * the removal of each event's attendees and reminders in one transaction, plus a DeletedEvents row
 * when one event is deleted by its URI. Successful inserts, and updates or deletes that touch at
 * least one row (other than clear-dirty updates), end in changed, which notifies observers and
 * refreshes the widget and the reminder alarm.
 */
package com.quanetro.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The app's calendar provider (authority Calendar.AUTHORITY) over SQLite: tables Calendars,
 * Events, DeletedEvents, Attendees and Reminders.
 *
 * Sync rules:
 * - An insert or update of events marks them _sync_dirty=1 unless the values set _sync_dirty;
 *   dirtyDescription=1 too when the values change the description. The sync engine's own writes
 *   set _sync_dirty or end with an update of CLEAR_DIRTY_FLAG_URI/&lt;id&gt;, which clears both flags.
 * - Deleting one event by its URI (Events.CONTENT_URI/&lt;id&gt;) is the user's delete: it leaves a
 *   DeletedEvents row (the event's _sync_id, or its _id while it has none, _sync_version and
 *   _sync_account) that the next sync sends and then purges. Deletes by selection are the sync
 *   engine's (server deletes, rewritten exceptions, a calendar reset) and leave none, so they are
 *   not sent back.
 * - An event's attendees and reminders go with it.
 * - A recurring event (rrule) gets its lastDate on each insert and update: the end of its last
 *   occurrence (EventRecurrence.lastDate), NULL for an endless series.
 */
public class CalendarProvider extends ContentProvider {

	private static final String DATABASE_NAME = "calendar.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file and calls
	 * onUpgrade when this one is higher.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Match codes returned by sUriMatcher; each *_ID code is the "#" form of the URI before it and
	 * selects one row by _id.
	 */
	private static final int CALENDARS = 1;
	private static final int CALENDARS_ID = 2;
	private static final int EVENTS = 3;
	private static final int EVENTS_ID = 4;
	private static final int DELETED_EVENTS = 5;
	private static final int CLEAR_DIRTY_ID = 6;
	private static final int ATTENDEES = 7;
	private static final int ATTENDEES_ID = 8;
	private static final int REMINDERS = 9;
	private static final int REMINDERS_ID = 10;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(Calendar.AUTHORITY, "calendars", CALENDARS);
		sUriMatcher.addURI(Calendar.AUTHORITY, "calendars/#", CALENDARS_ID);
		sUriMatcher.addURI(Calendar.AUTHORITY, "events", EVENTS);
		sUriMatcher.addURI(Calendar.AUTHORITY, "events/#", EVENTS_ID);
		sUriMatcher.addURI(Calendar.AUTHORITY, "deleted_events", DELETED_EVENTS);
		// Only an item form exists, so clear_dirty always names exactly one event.
		sUriMatcher.addURI(Calendar.AUTHORITY, "clear_dirty/#", CLEAR_DIRTY_ID);
		sUriMatcher.addURI(Calendar.AUTHORITY, "attendees", ATTENDEES);
		sUriMatcher.addURI(Calendar.AUTHORITY, "attendees/#", ATTENDEES_ID);
		sUriMatcher.addURI(Calendar.AUTHORITY, "reminders", REMINDERS);
		sUriMatcher.addURI(Calendar.AUTHORITY, "reminders/#", REMINDERS_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_account TEXT, _sync_id TEXT,"
					+ " name TEXT, displayName TEXT, color INTEGER, access_level INTEGER, selected INTEGER DEFAULT 1,"
					+ " sync_events INTEGER DEFAULT 0, timezone TEXT);");
			// _sync_dirty and dirtyDescription are the flags that insert and update raise and that
			// CLEAR_DIRTY_ID lowers; lastDate is filled only by setLastDate.
			db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
					+ " _sync_id TEXT, _sync_account TEXT, _sync_version TEXT, _sync_mark INTEGER,"
					+ " _sync_dirty INTEGER DEFAULT 0, dirtyDescription INTEGER DEFAULT 0,"
					+ " title TEXT, description TEXT, eventLocation TEXT, eventTimezone TEXT,"
					+ " dtstart INTEGER, dtend INTEGER, duration TEXT, lastDate INTEGER, allDay INTEGER DEFAULT 0,"
					+ " rrule TEXT, hasAlarm INTEGER DEFAULT 0, visibility INTEGER DEFAULT 0, transparency INTEGER DEFAULT 0,"
					+ " exchangeMeetingStatus INTEGER, eventStatus INTEGER,"
					+ " originalEvent TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER);");
			db.execSQL("CREATE TABLE DeletedEvents (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " _sync_id TEXT, _sync_version TEXT, _sync_mark INTEGER, _sync_account TEXT);");
			db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
					+ " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER,"
					+ " attendeeType INTEGER);");
			db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
					+ " minutes INTEGER, method INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * An unmatched URI (NO_MATCH) falls to default and throws, so every public operation that
	 * calls this rejects unknown URIs before touching the database.
	 */
	private static String tableFor(int match, Uri uri) {
		switch (match) {
		case CALENDARS:
		case CALENDARS_ID:
			return "Calendars";
		case EVENTS:
		case EVENTS_ID:
		case CLEAR_DIRTY_ID:
			return "Events";
		case DELETED_EVENTS:
			return "DeletedEvents";
		case ATTENDEES:
		case ATTENDEES_ID:
			return "Attendees";
		case REMINDERS:
		case REMINDERS_ID:
			return "Reminders";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static boolean isItem(int match) {
		return match == CALENDARS_ID || match == EVENTS_ID || match == CLEAR_DIRTY_ID
				|| match == ATTENDEES_ID || match == REMINDERS_ID;
	}

	/** Adds "_id = ?" for an item URI to the caller's selection. */
	private static String whereFor(int match, Uri uri, String selection) {
		if (!isItem(match))
			return selection;
		// For events/42 with selection "title = ?" this gives "_id = ? AND (title = ?)"; argsFor
		// then puts "42" in front of the caller's arguments so the placeholders line up.
		return "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private static String[] argsFor(int match, Uri uri, String[] selectionArgs) {
		if (!isItem(match))
			return selectionArgs;
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		// The last segment is the numeric "#" part, which UriMatcher has already checked to be
		// digits.
		args[0] = uri.getLastPathSegment();
		if (n > 0)
			System.arraycopy(selectionArgs, 0, args, 1, n);
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = sUriMatcher.match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tableFor(match, uri));
		Cursor c = qb.query(mOpenHelper.getReadableDatabase(), projection, whereFor(match, uri, selection),
				argsFor(match, uri, selectionArgs), null, null, sortOrder);
		// Observers of the queried URI see the change notices that changed sends through the
		// resolver.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int match = sUriMatcher.match(uri);
		// Item URIs already name a row, and DeletedEvents rows are written only by delete, so both
		// are refused here.
		if (isItem(match) || match == DELETED_EVENTS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		String table = tableFor(match, uri);
		// Copied so that adding the dirty flags never changes the caller's ContentValues.
		ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
		// A caller that sets _sync_dirty itself, as the sync engine does, gets no flags added; on
		// a new row any description counts as changed.
		if (match == EVENTS && !values.containsKey("_sync_dirty")) {
			values.put("_sync_dirty", 1);
			if (values.getAsString("description") != null && !values.containsKey("dirtyDescription"))
				values.put("dirtyDescription", 1);
		}
		long rowId = mOpenHelper.getWritableDatabase().insert(table, null, values);
		if (rowId < 0)
			return null;
		// Runs after the insert because setLastDate reads rrule, dtstart and duration back from
		// the stored row.
		if (match == EVENTS)
			setLastDate(mOpenHelper.getWritableDatabase(), "_id = ?", new String[] { Long.toString(rowId) });
		Uri rowUri = ContentUris.withAppendedId(uri, rowId);
		changed(match, uri, rowId);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = sUriMatcher.match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String where = whereFor(match, uri, selection);
		String[] whereArgs = argsFor(match, uri, selectionArgs);

		// Writes only the two flags and ignores the caller's values; it returns without calling
		// changed, so observers are not told.
		if (match == CLEAR_DIRTY_ID) {
			ContentValues clear = new ContentValues();
			clear.put("_sync_dirty", 0);
			clear.put("dirtyDescription", 0);
			return db.update("Events", clear, where, whereArgs);
		}

		int count;
		if ((match == EVENTS || match == EVENTS_ID) && !values.containsKey("_sync_dirty")) {
			// A copy again, so the caller's values are left as passed.
			values = new ContentValues(values);
			values.put("_sync_dirty", 1);
			db.beginTransaction();
			try {
				String description = values.getAsString("description");
				if (description != null && !values.containsKey("dirtyDescription")) {
					ContentValues dirtyDescription = new ContentValues();
					dirtyDescription.put("dirtyDescription", 1);
					// Runs before the main update so "description IS NOT ?" still compares against
					// the stored text: an old "a" updated to "a" stays clean, to "b" gets
					// dirtyDescription=1. IS NOT also counts a stored NULL as different.
					db.update("Events", dirtyDescription, "(description IS NOT ?)" + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")"),
							prepend(description, whereArgs));
				}
				// Both updates share the transaction, so the flag and the new values are written
				// together or not at all.
				count = db.update("Events", values, where, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} else {
			count = db.update(tableFor(match, uri), values, where, whereArgs);
		}
		// Recomputed with the same selection after the update, so a changed rrule, dtstart or
		// duration gets a fresh lastDate.
		if (count > 0 && (match == EVENTS || match == EVENTS_ID))
			setLastDate(db, where, whereArgs);
		// Only an item URI carries a known event id; selection updates report -1, which means any
		// or all events.
		if (count > 0)
			changed(match, uri, match == EVENTS_ID ? ContentUris.parseId(uri) : -1);
		return count;
	}

	/** Sets lastDate on the recurring events matched: the end of the last occurrence, NULL for an endless series. */
	private static void setLastDate(SQLiteDatabase db, String where, String[] whereArgs) {
		// Single events (rrule NULL) keep lastDate NULL, so UPCOMING_SELECTION judges them by
		// dtend.
		Cursor c = db.query("Events", new String[] { "_id", "rrule", "dtstart", "duration", "eventTimezone" },
				"rrule IS NOT NULL" + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")"), whereArgs, null, null, null);
		try {
			while (c.moveToNext()) {
				ContentValues lastDate = new ContentValues();
				// A NULL from lastDate (no UNTIL and no COUNT) is stored as NULL, which
				// UPCOMING_SELECTION treats as never ending.
				lastDate.put("lastDate", EventRecurrence.lastDate(c.getString(1), c.getLong(2), c.getString(3), c.getString(4)));
				db.update("Events", lastDate, "_id = ?", new String[] { c.getString(0) });
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Same shape as argsFor: the new value goes to the first placeholder, which comes first in the
	 * built clause.
	 */
	private static String[] prepend(String first, String[] rest) {
		int n = rest == null ? 0 : rest.length;
		String[] args = new String[n + 1];
		args[0] = first;
		if (n > 0)
			System.arraycopy(rest, 0, args, 1, n);
		return args;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sUriMatcher.match(uri);
		if (match == CLEAR_DIRTY_ID)
			throw new IllegalArgumentException("Cannot delete " + uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String where = whereFor(match, uri, selection);
		String[] whereArgs = argsFor(match, uri, selectionArgs);
		int count;
		// The rows to delete are read first because their children and sync ids are needed before
		// the Events rows are gone.
		if (match == EVENTS || match == EVENTS_ID) {
			db.beginTransaction();
			try {
				Cursor c = db.query("Events", new String[] { "_id", "_sync_id", "_sync_version", "_sync_account" }, where, whereArgs, null, null, null);
				try {
					while (c.moveToNext()) {
						String[] eventId = new String[] { c.getString(0) };
						// Only the user's single delete leaves a tombstone; selection deletes come
						// from the sync engine and must not be sent back to the server.
						if (match == EVENTS_ID) {
							ContentValues tombstone = new ContentValues();
							// An event that was never synced has no _sync_id, so its local _id is
							// recorded in its place.
							tombstone.put("_sync_id", c.isNull(1) ? c.getString(0) : c.getString(1));
							tombstone.put("_sync_version", c.getString(2));
							tombstone.put("_sync_account", c.getString(3));
							db.insert("DeletedEvents", null, tombstone);
						}
						// Children are removed per event by event_id, since the Attendees and
						// Reminders tables are not linked to Events by any constraint.
						db.delete("Attendees", "event_id = ?", eventId);
						db.delete("Reminders", "event_id = ?", eventId);
					}
				} finally {
					c.close();
				}
				// The same where and whereArgs as the query above, inside the same transaction, so
				// the deleted rows are the ones whose children were removed.
				count = db.delete("Events", where, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} else {
			// Other tables, including DeletedEvents purged after a sync, are deleted with no extra
			// bookkeeping.
			count = db.delete(tableFor(match, uri), where, whereArgs);
		}
		if (count > 0)
			changed(match, uri, match == EVENTS_ID ? ContentUris.parseId(uri) : -1);
		return count;
	}

	/** Tells observers; event changes also rebuild the calendar widget and the reminder alarm, reminder changes the reminder alarm. */
	private void changed(int match, Uri uri, long eventId) {
		Context context = getContext();
		// All event changes notify the Events base URI, so an observer of the list sees item-URI
		// changes too.
		if (match == EVENTS || match == EVENTS_ID) {
			context.getContentResolver().notifyChange(Calendar.Events.CONTENT_URI, null);
			CalendarAppWidgetProvider.getInstance().providerUpdated(context, eventId);
			AlertReceiver.updateAlertNotification(context);
		} else {
			context.getContentResolver().notifyChange(uri, null);
			// Reminder rows set how early each alert fires, so the alarm is recalculated; calendar
			// and attendee changes only notify observers.
			if (match == REMINDERS || match == REMINDERS_ID)
				AlertReceiver.updateAlertNotification(context);
		}
	}
}
