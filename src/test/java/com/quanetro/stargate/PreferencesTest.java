/*
 * Exercises three parts of the app's settings code against the real StargatePrefs file: the
 * settings screen's reaction to account edits, the peak-hour sync schedule, and clearing the
 * new-mail notification. Each test writes the preferences it needs straight into the file, then
 * calls the screen or the static helpers and reads the results back.
 */
package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.text.format.Time;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Peak start and end are stored as milliseconds since midnight, so every offset below wraps
	 * with % (24 * HOUR).
	 */
	private static final long HOUR = 3600000L;
	/**
	 * Indexed by Time.weekDay, which counts Sunday as 0, to build today's peak_day_ key.
	 */
	private static final String[] DAYS = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
	}

	/** Settings: a changed server makes the launcher reset all data on return; a first entry does not. */
	@Test
	public void accountChangeAsksLauncherForResetAll() {
		// The user name starts empty, so setting it is a first entry, while the server already
		// holds a value that the second setText changes.
		prefs().edit().putString("server_preference", "mail.example.test").putString("user_name_preference", "").commit();
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		((EditTextPreference) screen.findPreference("user_name_preference")).setText("ann");
		assertFalse(prefs().getBoolean("need_reset_all", false));
		((EditTextPreference) screen.findPreference("server_preference")).setText("other.example.test");
		assertTrue(prefs().getBoolean("need_reset_all", false));
	}

	/** Peak time: inside the window on a peak day; the window may cross midnight; other days are off-peak. */
	@Test
	public void scheduleFollowsPeakHoursAndDays() {
		Context ctx = RuntimeEnvironment.getApplication();
		Time now = new Time();
		now.set(System.currentTimeMillis());
		// Time since local midnight in milliseconds; for example, 10:30:15 gives (37800 + 1800 +
		// 15) * 1000 = 37815000.
		long msOfDay = (now.hour * 3600L + now.minute * 60L + now.second) * 1000L;
		String today = "peak_day_" + DAYS[now.weekDay];
		// The window runs from one hour before now to one hour after: at 10:30 it is 9:30 to
		// 11:30, and at 00:30 the start wraps to 23:30, so the window crosses midnight.
		prefs().edit().putString("peak_schedule", "3").putString("off_peak_schedule", "5").putBoolean(today, true)
				.putLong("peak_start_time", (msOfDay + 23 * HOUR) % (24 * HOUR))
				.putLong("peak_end_time", (msOfDay + HOUR) % (24 * HOUR)).commit();
		assertTrue(Preferences.isPeakTime(ctx));
		assertEquals("3", Preferences.getCurrentSyncSchedule(ctx));

		// a window crossing midnight that leaves out the next two hours only
		prefs().edit().putLong("peak_start_time", (msOfDay + 2 * HOUR) % (24 * HOUR))
				.putLong("peak_end_time", (msOfDay + HOUR) % (24 * HOUR)).commit();
		// For example, at 10:30 this window runs from 12:30 through midnight to 11:30, which
		// includes 10:30.
		assertTrue(Preferences.isPeakTime(ctx));

		prefs().edit().putLong("peak_start_time", (msOfDay + HOUR) % (24 * HOUR))
				.putLong("peak_end_time", (msOfDay + 2 * HOUR) % (24 * HOUR)).commit();
		// Now lies before a window that starts an hour ahead, so the off-peak value "5" is
		// returned and push is off.
		assertEquals("5", Preferences.getCurrentSyncSchedule(ctx));
		assertFalse(Preferences.currentlyPushing(ctx));

		prefs().edit().putLong("peak_start_time", (msOfDay + 23 * HOUR) % (24 * HOUR))
				.putLong("peak_end_time", (msOfDay + HOUR) % (24 * HOUR)).putBoolean(today, false).commit();
		// This is the first window again, so only clearing today's day flag turns the result
		// off-peak.
		assertFalse(Preferences.isPeakTime(ctx));
	}

	/** New-mail notification: clearing it forgets its id and count; the LED colour "4" is none. */
	@Test
	public void clearingNotificationResetsNewMessagePrefs() {
		prefs().edit().putInt("status_bar_notify_id", 7).putInt("new_message_count", 3).commit();
		RSNotificationManager.clearNotification(RuntimeEnvironment.getApplication(), prefs());
		assertEquals(0, prefs().getInt("status_bar_notify_id", -1));
		assertEquals(0, prefs().getInt("new_message_count", -1));
		// LED colours are chosen by string codes; "1" gives red.
		assertEquals(Color.RED, Preferences.getEmailNotificationLEDColor("1"));
		assertEquals(0, Preferences.getEmailNotificationLEDColor("4"));
	}
}
