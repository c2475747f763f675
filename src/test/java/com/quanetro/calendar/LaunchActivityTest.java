package com.quanetro.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetro.stargate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	static long addEvent(ContentResolver cr, String title, String where, long start) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", 1);
		v.put("title", title);
		v.put("eventLocation", where);
		v.put("dtstart", start);
		v.put("dtend", start + 3600000L);
		return ContentUris.parseId(cr.insert(Calendar.Events.CONTENT_URI, v));
	}

	static void addAttendee(ContentResolver cr, long eventId, String email, int relationship) {
		ContentValues v = new ContentValues();
		v.put("event_id", eventId);
		v.put("attendeeEmail", email);
		v.put("attendeeRelationship", relationship);
		cr.insert(Calendar.Attendees.CONTENT_URI, v);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEventsWithTimeAndPlace() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		long start = 1800000000000L;
		addEvent(cr, "Review", "Room 2", start + 86400000L);
		addEvent(cr, "Standup", "Room 1", start);

		Activity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = a.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Standup", text(first, R.id.title));
		assertEquals("Room 1", text(first, R.id.where));
		assertEquals(CalendarAppWidgetProvider.formatWhen(a, start, start + 3600000L, false), text(first, R.id.when));
		assertTrue(text(first, R.id.when).length() > 0);
		assertEquals("Review", text(list.getAdapter().getView(1, null, list), R.id.title));
	}
}
