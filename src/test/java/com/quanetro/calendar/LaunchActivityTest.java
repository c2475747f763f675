/*
 * Checks the calendar tile's list against events inserted through the resolver, and for a series
 * also the agenda widget and the reminder notification. The static helpers that insert events,
 * series and attendees are shared with the other calendar tests.
 */
package com.quanetro.calendar;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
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
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	/**
	 * Inserts a one-hour event into calendar 1 and returns its row id.
	 */
	static long addEvent(ContentResolver cr, String title, String where, long start) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", 1);
		v.put("title", title);
		v.put("eventLocation", where);
		v.put("dtstart", start);
		v.put("dtend", start + 3600000L);
		return ContentUris.parseId(cr.insert(Calendar.Events.CONTENT_URI, v));
	}

	/**
	 * Inserts a 30-minute recurring event into calendar 1, with duration P1800S instead of dtend,
	 * hasAlarm set and a 10-minute reminder row, and returns the event id.
	 */
	static long addSeries(ContentResolver cr, String title, long start, String rrule) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", 1);
		v.put("title", title);
		v.put("dtstart", start);
		v.put("duration", "P1800S");
		v.put("rrule", rrule);
		v.put("hasAlarm", 1);
		long id = ContentUris.parseId(cr.insert(Calendar.Events.CONTENT_URI, v));
		ContentValues reminder = new ContentValues();
		reminder.put("event_id", id);
		reminder.put("minutes", 10);
		cr.insert(Calendar.Reminders.CONTENT_URI, reminder);
		return id;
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
		// A fixed instant; Review goes in first and a day later, so the list has to order by start
		// time to put Standup first.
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
		// Compares with the widget's own formatter, then checks for a non-empty result so two
		// empty strings can't pass.
		assertEquals(CalendarAppWidgetProvider.formatWhen(a, start, start + 3600000L, false), text(first, R.id.when));
		assertTrue(text(first, R.id.when).length() > 0);
		assertEquals("Review", text(list.getAdapter().getView(1, null, list), R.id.title));
	}

	@Test
	public void tileWidgetAndReminderTakeASeriesAtItsNextOccurrence() {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(CalendarAppWidgetProvider.class, R.layout.agenda_appwidget);
		long now = System.currentTimeMillis();
		java.util.Calendar week = java.util.Calendar.getInstance();
		// week works in local calendar time, so the BYDAY day is the weekday on which the next
		// stand-up falls.
		week.setTimeInMillis(now + 300000L);	// the next stand-up, in five minutes
		long next = week.getTimeInMillis();
		String weekly = "FREQ=WEEKLY;BYDAY=" + new String[] { "SU", "MO", "TU", "WE", "TH", "FR", "SA" }[week.get(java.util.Calendar.DAY_OF_WEEK) - 1];
		// Five weeks back with COUNT=2, Old series meets on that weekday 5 and 4 weeks before
		// next, so it has already ended.
		week.add(java.util.Calendar.WEEK_OF_YEAR, -5);
		addSeries(cr, "Old series", week.getTimeInMillis(), weekly + ";COUNT=2");	// ended three weeks ago
		// Three weeks before next, the weekly stand-up meets 3, 2 and 1 weeks back and then at
		// next, its next occurrence.
		week.add(java.util.Calendar.WEEK_OF_YEAR, 2);
		addSeries(cr, "Stand-up", week.getTimeInMillis(), weekly);
		addEvent(cr, "Yesterday", "Room 0", now - 86400000L);
		addEvent(cr, "Tomorrow", "Room 1", now + 86400000L);

		Activity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = a.findViewById(android.R.id.list);
		// Yesterday is over and Old series has ended, so only the stand-up at next and Tomorrow, a
		// day away, remain, in that order.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Stand-up", text(first, R.id.title));
		// The occurrence ends 30 minutes after next, from the series' P1800S duration.
		String when = CalendarAppWidgetProvider.formatWhen(app, next, next + 1800000L, false);
		assertEquals(when, text(first, R.id.when));
		assertEquals("Tomorrow", text(list.getAdapter().getView(1, null, list), R.id.title));

		View widget = widgets.getViewFor(widgetId);
		assertEquals("Stand-up", text(widget, R.id.title));
		assertEquals(when, text(widget, R.id.when));

		// The 10-minute reminder of an occurrence five minutes away is already due, so the first
		// notification is the stand-up's, titled with the series name.
		Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Stand-up", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
