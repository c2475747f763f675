package com.quanetro.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;

import com.quanetro.stargate.R;

/**
 * Home-screen calendar widget: today's date, the next event (title, time, place) and how many
 * more follow. The provider calls providerUpdated after each change; a tap opens LaunchActivity.
 */
public class CalendarAppWidgetProvider extends AppWidgetProvider {

	private static CalendarAppWidgetProvider sInstance;

	static final String[] EVENT_PROJECTION = new String[] { "_id", "title", "eventLocation", "dtstart", "dtend", "allDay",
		"rrule", "duration", "eventTimezone" };

	// events not yet over; a recurring event (no dtend) counts until its lastDate, at its next occurrence
	static final String UPCOMING_SELECTION = "(eventStatus IS NULL OR eventStatus != 2) AND "
			+ "(dtend >= ? OR (dtend IS NULL AND (lastDate IS NULL OR lastDate >= ?)))";

	public static synchronized CalendarAppWidgetProvider getInstance() {
		if (sInstance == null) {
			sInstance = new CalendarAppWidgetProvider();
		}
		return sInstance;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		performUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Called when events changed; changedEventId is the event's row id, or -1 when any or all
	 * events changed. Every instance of the widget is rebuilt.
	 */
	public void providerUpdated(Context context, long changedEventId) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager == null)
			return;
		int[] ids = manager.getAppWidgetIds(new ComponentName(context, CalendarAppWidgetProvider.class));
		if (ids != null && ids.length > 0)
			performUpdate(context, manager, ids);
	}

	private void performUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		RemoteViews views = buildUpdate(context);
		manager.updateAppWidget(appWidgetIds, views);
	}

	/** Time of an event as the list and the widget show it: a date range, with times unless all day. */
	static String formatWhen(Context context, long start, long end, boolean allDay) {
		int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
		if (allDay) {
			flags |= android.text.format.DateUtils.FORMAT_UTC;
		} else {
			flags |= android.text.format.DateUtils.FORMAT_SHOW_TIME;
		}
		return android.text.format.DateUtils.formatDateRange(context, start, end, flags);
	}

	/** End of the occurrence that starts at start: dtend, or for a recurring event start plus its duration. */
	static long eventEnd(Cursor c, int dtendColumn, long start, int durationColumn) {
		return c.isNull(dtendColumn) ? start + EventRecurrence.durationMillis(c.getString(durationColumn)) : c.getLong(dtendColumn);
	}

	static RemoteViews buildUpdate(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.agenda_appwidget);
		long now = System.currentTimeMillis();

		views.setTextViewText(R.id.day_of_week, android.text.format.DateUtils.formatDateTime(context, now,
				android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY | android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY));
		views.setTextViewText(R.id.day_of_month, android.text.format.DateUtils.formatDateTime(context, now,
				android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_NO_YEAR));

		Cursor c = context.getContentResolver().query(Calendar.Events.CONTENT_URI, EVENT_PROJECTION,
				UPCOMING_SELECTION, new String[] { Long.toString(now), Long.toString(now) }, "dtstart ASC");
		int count = 0;
		try {
			// the next event is the one whose next occurrence starts first
			int next = -1;
			long nextStart = Long.MAX_VALUE;
			while (c != null && c.moveToNext()) {
				long start = EventRecurrence.nextStart(c.getString(6), c.getLong(3), c.getString(7), c.getString(8), now);
				if (start < 0)
					continue;
				count++;
				if (start < nextStart) {
					nextStart = start;
					next = c.getPosition();
				}
			}
			if (next >= 0 && c.moveToPosition(next)) {
				views.setTextViewText(R.id.title, c.getString(1));
				views.setTextViewText(R.id.when, formatWhen(context, nextStart, eventEnd(c, 4, nextStart, 7), c.getInt(5) != 0));
				String where = c.getString(2);
				views.setTextViewText(R.id.where, where);
				views.setViewVisibility(R.id.where, where == null || where.length() == 0 ? View.GONE : View.VISIBLE);
			}
		} finally {
			if (c != null)
				c.close();
		}

		int shown = count > 0 ? View.VISIBLE : View.GONE;
		views.setViewVisibility(R.id.title, shown);
		views.setViewVisibility(R.id.when, shown);
		if (count == 0)
			views.setViewVisibility(R.id.where, View.GONE);
		views.setViewVisibility(R.id.no_events, count > 0 ? View.GONE : View.VISIBLE);
		if (count > 1) {
			views.setTextViewText(R.id.conflict, context.getResources().getQuantityString(
					R.plurals.gadget_more_events, count - 1, count - 1));
			views.setViewVisibility(R.id.conflict, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.conflict, View.GONE);
		}

		Intent launch = new Intent(context, LaunchActivity.class);
		views.setOnClickPendingIntent(R.id.agenda_appwidget,
				PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		return views;
	}
}
