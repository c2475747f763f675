package com.quanetro.calendar;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quanetro.stargate.MeetingRequestHelper;
import com.quanetro.stargate.R;
import com.quanetro.stargate.TNefData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The launcher's Calendar tile: lists the synced calendar's events not yet over (title, time,
 * place) from the calendar provider, a series at its next occurrence, earliest first. Cancelled
 * occurrences of a series are left out.
 * Tapping an event that has attendees offers to send them the meeting request.
 */
public class LaunchActivity extends ListActivity {

	// the column order is the one MeetingRequestHelper.sendMeetingRequest reads by position;
	// an event without a description is sent with an empty body (the engine needs one)
	// 19 is the event's UID (_sync_version), the meeting's global object id in hex
	static final String[] EVENT_PROJECTION = new String[] {
		"_id", "title", "ifnull(description, '') AS description", "eventLocation", "allDay",		// 0-4
		"calendar_id", "hasAlarm", "dtstart", "duration", "eventTimezone",	// 5-9
		"rrule", "lastDate", "transparency", "visibility", "eventStatus",	// 10-14
		"exchangeMeetingStatus", "originalEvent", "_sync_account", "_sync_id", "_sync_version",	// 15-19
		"dtend"																// 20
	};

	// attendees other than the organizer (relationship 2)
	private static final String ATTENDEES_SELECTION = "event_id = ? AND (attendeeRelationship IS NULL OR attendeeRelationship != 2)";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.agenda_activity);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.agenda_item, upcomingEvents(),
				new String[] { "title", "dtstart", "eventLocation" },
				new int[] { R.id.title, R.id.when, R.id.where }) {
			@Override
			protected void onContentChanged() {
				changeCursor(upcomingEvents());
			}
		};
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				TextView text = (TextView) view;
				if (columnIndex == 1) {
					String title = cursor.getString(1);
					text.setText(title == null || title.length() == 0 ? getString(R.string.no_title_label) : title);
					return true;
				}
				if (columnIndex == 7) {
					long start = cursor.getLong(7);
					long end = cursor.isNull(20) ? start : cursor.getLong(20);
					text.setText(CalendarAppWidgetProvider.formatWhen(LaunchActivity.this, start, end, cursor.getInt(4) != 0));
					return true;
				}
				return false;
			}
		});
		setListAdapter(adapter);
	}

	/**
	 * The events not yet over (the widget's rule), each with its next occurrence in dtstart and
	 * that occurrence's end in dtend, earliest first. Event changes make a new one.
	 */
	private Cursor upcomingEvents() {
		long now = System.currentTimeMillis();
		Cursor c = getContentResolver().query(Calendar.Events.CONTENT_URI, EVENT_PROJECTION,
				CalendarAppWidgetProvider.UPCOMING_SELECTION, new String[] { Long.toString(now), Long.toString(now) }, null);
		ArrayList<Object[]> events = new ArrayList<Object[]>();
		MatrixCursor rows = new MatrixCursor(c.getColumnNames());
		try {
			while (c.moveToNext()) {
				long start = EventRecurrence.nextStart(c.getString(10), c.getLong(7), c.getString(8), c.getString(9), now);
				if (start < 0)
					continue;
				Object[] row = new Object[c.getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = c.getString(i);
				row[7] = start;
				row[20] = CalendarAppWidgetProvider.eventEnd(c, 20, start, 8);
				events.add(row);
			}
		} finally {
			c.close();
		}
		Collections.sort(events, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return Long.compare((Long) a[7], (Long) b[7]);
			}
		});
		for (Object[] row : events)
			rows.addRow(row);
		rows.setNotificationUri(getContentResolver(), Calendar.Events.CONTENT_URI);
		startManagingCursor(rows);
		return rows;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, final long id) {
		Cursor attendees = getContentResolver().query(Calendar.Attendees.CONTENT_URI,
				new String[] { "attendeeEmail" }, ATTENDEES_SELECTION, new String[] { Long.toString(id) }, null);
		StringBuilder to = new StringBuilder();
		try {
			while (attendees != null && attendees.moveToNext()) {
				to.append(to.length() > 0 ? "\n" : "").append(attendees.getString(0));
			}
		} finally {
			if (attendees != null)
				attendees.close();
		}
		if (to.length() == 0)
			return;

		new AlertDialog.Builder(this)
			.setTitle(R.string.event_info_title_invite)
			.setMessage(to)
			.setPositiveButton(R.string.edit_event_show_meeting_request, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendInvitation(id);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Stores the event's meeting request in the outbox; the sync engine sends it. An event made on
	 * the device has no UID yet: it gets a new global object id, which the next sync sends along.
	 */
	private void sendInvitation(long id) {
		Uri eventUri = ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id);
		Cursor event = getContentResolver().query(eventUri, EVENT_PROJECTION, null, null, null);
		if (event.moveToFirst() && event.isNull(19)) {
			event.close();
			ContentValues uid = new ContentValues();
			uid.put("_sync_version", TNefData.generateUniqueExchangeId());
			getContentResolver().update(eventUri, uid, null, null);
			event = getContentResolver().query(eventUri, EVENT_PROJECTION, null, null, null);
		}
		// sendMeetingRequest closes the attendees cursor
		Cursor attendees = getContentResolver().query(Calendar.Attendees.CONTENT_URI,
				new String[] { "attendeeEmail", "attendeeName", "attendeeRelationship" },
				ATTENDEES_SELECTION, new String[] { Long.toString(id) }, null);
		try {
			new MeetingRequestHelper().sendMeetingRequest(event, attendees, this);
		} catch (IOException e) {
			Log.e("LaunchActivity", "meeting request not stored: " + e.getMessage());
		} finally {
			event.close();
		}
	}
}
