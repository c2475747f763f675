package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.Time;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** SyncSchedulerReceiver: push, stop or an interval from the peak and off-peak settings, the day and the hour. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerRulesTest {
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	private static final String[] DAYS = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = mContext.getSharedPreferences("StargatePrefs", 0);

	/** Peak hours from now+startOffset to now+endOffset (as ms after midnight), today a peak day or not. */
	private String[] runAt(long startOffset, long endOffset, boolean todayIsPeak, String peak, String offPeak) {
		long now = System.currentTimeMillis();
		Time t = new Time();
		t.set(now);
		t.hour = 0;
		t.minute = 0;
		t.second = 0;
		long msOfDay = now - t.toMillis(true);
		SharedPreferences.Editor e = mPrefs.edit().putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
				.putString("user_name_preference", "ann").putString("password_preference", "secret")
				.putString("server_preference", "mail.example.com").putBoolean("ssl_preference", false)
				.putLong("peak_start_time", ((msOfDay + startOffset) % DAY + DAY) % DAY)
				.putLong("peak_end_time", ((msOfDay + endOffset) % DAY + DAY) % DAY)
				.putString("peak_schedule", peak).putString("off_peak_schedule", offPeak);
		for (String d : DAYS) {
			e.putBoolean("peak_day_" + d, todayIsPeak);
		}
		e.commit();
		AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			alarms.cancel(a.operation);
		}
		new SyncSchedulerReceiver().onReceive(mContext, new Intent(SyncSchedulerReceiver.ACTION_SYNC_SCHEDULER_ALARM));
		String syncAction = null;
		for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			String action = shadowOf(a.operation).getSavedIntent().getAction();
			if (!action.equals(SyncSchedulerReceiver.ACTION_SYNC_SCHEDULER_ALARM)) {
				syncAction = action;
			}
		}
		long next = mPrefs.getLong("scheduled_alarm_time", 0) - now;
		return new String[] { syncAction, String.valueOf(next) };
	}

	private static void assertNear(long expected, String actual) {
		long a = Long.parseLong(actual);
		assertTrue("next alarm in " + a + " ms, expected " + expected, a >= expected && a < expected + 5000);
	}

	@Test
	public void peakPushOffPeakIntervalOrStopByDayAndHour() {
		// Peak day, inside peak hours, push: push now, look again when peak ends.
		String[] r = runAt(-HOUR, HOUR, true, "0", "4");
		assertEquals("com.quanetro.stargate.SYNC_START_PUSH", r[0]);
		assertNear(HOUR, r[1]);
		// Same hours on a day that is not a peak day: off-peak hourly sync.
		r = runAt(-HOUR, HOUR, false, "0", "4");
		assertEquals("com.quanetro.stargate.SYNC_START", r[0]);
		assertNear(HOUR, r[1]);
		// Peak day, before peak hours, off-peak stop: stop now, look again when peak starts.
		r = runAt(2 * HOUR, 3 * HOUR, true, "0", "1");
		assertEquals("com.quanetro.stargate.SYNC_STOP", r[0]);
		assertNear(2 * HOUR, r[1]);
		// Peak day, inside peak hours, every 15 minutes.
		r = runAt(-HOUR, 2 * HOUR, true, "3", "1");
		assertEquals("com.quanetro.stargate.SYNC_START", r[0]);
		assertNear(15 * 60000L, r[1]);
	}
}
