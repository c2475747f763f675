package com.quanetro.calendar;

import android.net.Uri;

/**
 * Contract of the app's own calendar provider (CalendarProvider). Column names are the
 * plain strings the sync code uses; only the URIs are named here.
 */
public final class Calendar {

	public static final String AUTHORITY = "com.quanetro.roadsync.calendar";

	private Calendar() {
	}

	/** Calendars: _id, _sync_account, _sync_id, name, displayName, color, access_level, selected, sync_events, timezone. */
	public static final class Calendars {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendars");
	}

	/**
	 * Events. A user insert or update marks _sync_dirty unless the values set it; deleting one
	 * event by its URI leaves a row in DeletedEvents (DELETED_CONTENT_URI);
	 * CLEAR_DIRTY_FLAG_URI/&lt;id&gt; updated with null values clears the dirty flags of that event.
	 */
	public static final class Events {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
		public static final Uri DELETED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/deleted_events");
		public static final Uri CLEAR_DIRTY_FLAG_URI = Uri.parse("content://" + AUTHORITY + "/clear_dirty");
	}

	/** Attendees: event_id, attendeeEmail, attendeeName, attendeeStatus, attendeeType, attendeeRelationship. */
	public static final class Attendees {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/attendees");
	}

	/** Reminders: event_id, minutes, method. */
	public static final class Reminders {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/reminders");
	}
}
