package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The scheduler's alarm picks push, stop or an interval from the peak and off-peak settings for
 * the day and hour, starts or stops sync at once and sets its next alarm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quanetro.stargate.SyncSchedulerReceiver")
public class SchedulerTest {
	private static final long HOUR = 3600000L;
	private TimeZone savedZone;
	private Context app;

	@Before
	public void setUp() {
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		app = RuntimeEnvironment.getApplication();
		// As a finished first use leaves them; peak Monday to Friday 08:00-18:00: push in peak, 15 minutes off peak.
		app.getSharedPreferences("StargatePrefs", 0).edit()
			.putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
			.putString("user_name_preference", "user").putString("password_preference", "secret")
			.putString("server_preference", "localhost:1").putBoolean("ssl_preference", false)
			.putLong("peak_start_time", 8 * HOUR).putLong("peak_end_time", 18 * HOUR)
			.putBoolean("peak_day_monday", true).putBoolean("peak_day_tuesday", true)
			.putBoolean("peak_day_wednesday", true).putBoolean("peak_day_thursday", true)
			.putBoolean("peak_day_friday", true)
			.putString("peak_schedule", "0").putString("off_peak_schedule", "3").commit();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(savedZone);
	}

	@Test
	public void picksPushStopOrIntervalByDayAndHour() {
		// Off peak set to stop: Tuesday 2026-12-15 05:00 stops and wakes when peak starts at 08:00.
		setSchedule("off_peak_schedule", "1");
		assertEquals("SYNC_STOP until 2026-12-15 08:00", alarmAt(15, 5));
		// Wednesday 10:00, in peak: push until peak ends at 18:00.
		setSchedule("off_peak_schedule", "3");
		assertEquals("SYNC_START_PUSH until 2026-12-16 18:00", alarmAt(16, 10));
		// Wednesday 20:00, off peak: a sync now and again in 15 minutes.
		assertEquals("SYNC_START until 2026-12-16 20:15", alarmAt(16, 20));
		// A connectivity change restarts push only: none at 21:00, push again on Thursday 09:00.
		assertEquals("null until null", alarmAt(16, 21, ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("SYNC_START_PUSH until 2026-12-17 18:00", alarmAt(17, 9, ConnectivityManager.CONNECTIVITY_ACTION));
		// Off peak every 12 hours: Friday 20:00 wakes at midnight, where Saturday's schedule differs.
		setSchedule("off_peak_schedule", "6");
		assertEquals("SYNC_START until 2026-12-19 00:00", alarmAt(18, 20));
		// Saturday 10:00 is off peak all day.
		assertEquals("SYNC_START until 2026-12-19 22:00", alarmAt(19, 10));
	}

	/** On the Huawei build, the device's auto-sync switch turned off stops sync where it would push. */
	@Test
	public void huaweiAutoSyncOffStopsSync() {
		app.getSharedPreferences("StargatePrefs", 0).edit().putInt("dvz_build_type", 2).commit();
		app.sendBroadcast(new Intent(HuaweiAutoSyncReceiver.ACTION_HUAWEI_AUTO_SYNC_STOP));
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf((Application) app).getBroadcastIntents();
		assertEquals(StargateApp.ACTION_HUAWEI_DISABLE_AUTO_SYNC_PREF, sent.get(sent.size() - 1).getAction());
		// What StargateApp does with it on that build: the setting goes off.
		app.getSharedPreferences("StargatePrefs", 0).edit().putBoolean("huawei_auto_sync_enabled", false).commit();
		assertEquals("SYNC_STOP until 2026-12-16 10:01", alarmAt(16, 10));
	}

	private void setSchedule(String key, String schedule) {
		app.getSharedPreferences("StargatePrefs", 0).edit().putString(key, schedule).commit();
	}

	/** Fires the scheduler alarm on that day of December 2026 at that hour (UTC); returns "start action until next alarm". */
	private String alarmAt(int day, int hour) {
		return alarmAt(day, hour, SyncSchedulerReceiver.ACTION_SYNC_SCHEDULER_ALARM);
	}

	private String alarmAt(int day, int hour, String action) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(2026, Calendar.DECEMBER, day, hour, 0);
		long now = c.getTimeInMillis();
		SystemClock.setCurrentTimeMillis(now);	// the receiver's clock (instrumented above)
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : new ArrayList<ScheduledAlarm>(shadowOf(am).getScheduledAlarms()))
			am.cancel(a.operation);
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		String start = null, next = null;
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			String sent = shadowOf(a.operation).getSavedIntent().getAction();
			if (sent.equals(SyncSchedulerReceiver.ACTION_SYNC_SCHEDULER_ALARM)) {
				c.setTimeInMillis(a.getTriggerAtMs());
				next = String.format("%tF %<tR", c);
			} else {
				assertEquals(now, a.getTriggerAtMs());
				start = sent.substring("com.quanetro.stargate.".length());
			}
		}
		return start + " until " + next;
	}
}
