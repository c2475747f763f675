package com.quanetro.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.HashMap;

import com.quanetro.stargate.R;

/**
 * Event reminders. The status bar notification lists the events whose reminder time has come and
 * that have not ended yet; an alarm brings this receiver back at the next reminder time.
 */
public class AlertReceiver extends BroadcastReceiver {

	private static final int NOTIFICATION_ID = 0x0CA1;

	@Override
	public void onReceive(Context context, Intent intent) {
		updateAlertNotification(context);
	}

	/**
	 * Shows, changes or removes the reminder notification from the events now in the provider,
	 * and sets the alarm for the next reminder.
	 */
	public static void updateAlertNotification(Context context) {
		ContentResolver cr = context.getContentResolver();
		long now = System.currentTimeMillis();
		long nextAlert = Long.MAX_VALUE;
		int due = 0;
		String firstTitle = null;
		String firstWhen = null;

		// the earliest reminder of each event
		HashMap<Long, Long> minutes = new HashMap<Long, Long>();
		Cursor r = cr.query(Calendar.Reminders.CONTENT_URI, new String[] { "event_id", "minutes" }, null, null, null);
		if (r == null)
			return;
		try {
			while (r.moveToNext()) {
				Long m = minutes.get(r.getLong(0));
				if (m == null || m < r.getLong(1))
					minutes.put(r.getLong(0), r.getLong(1));
			}
		} finally {
			r.close();
		}

		// a recurring event's reminder is for its next occurrence not yet over
		Cursor c = cr.query(Calendar.Events.CONTENT_URI, new String[] { "_id", "title", "dtstart", "dtend", "allDay",
				"rrule", "duration", "eventTimezone" }, "hasAlarm = 1 AND " + CalendarAppWidgetProvider.UPCOMING_SELECTION,
				new String[] { Long.toString(now), Long.toString(now) }, "dtstart ASC");
		if (c == null)
			return;
		try {
			while (c.moveToNext()) {
				Long m = minutes.get(c.getLong(0));
				long start = EventRecurrence.nextStart(c.getString(5), c.getLong(2), c.getString(6), c.getString(7), now);
				if (m == null || start < 0)
					continue;
				long alertTime = start - m * 60000L;
				if (alertTime <= now) {
					if (due++ == 0) {
						firstTitle = c.getString(1);
						firstWhen = CalendarAppWidgetProvider.formatWhen(context, start,
								CalendarAppWidgetProvider.eventEnd(c, 3, start, 6), c.getInt(4) != 0);
					}
				} else if (alertTime < nextAlert) {
					nextAlert = alertTime;
				}
			}
		} finally {
			c.close();
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (due == 0) {
			nm.cancel(NOTIFICATION_ID);
		} else {
			PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, LaunchActivity.class),
					PendingIntent.FLAG_IMMUTABLE);
			String title = due == 1 ? (firstTitle != null ? firstTitle : context.getString(R.string.no_title_label))
					: context.getString(R.string.alert_missed_events_multiple, due);
			Notification n = new Notification.Builder(context)
					.setSmallIcon(R.drawable.stat_notify_calendar)
					.setContentTitle(title)
					.setContentText(firstWhen)
					.setContentIntent(open)
					.build();
			nm.notify(NOTIFICATION_ID, n);
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent wake = PendingIntent.getBroadcast(context, 0, new Intent(context, AlertReceiver.class),
				PendingIntent.FLAG_IMMUTABLE);
		if (nextAlert == Long.MAX_VALUE)
			am.cancel(wake);
		else
			am.set(AlarmManager.RTC_WAKEUP, nextAlert, wake);
	}
}
