package com.quanetro.stargate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.text.format.Time;

/**
 * The settings screen over "StargatePrefs" (account, what to sync, peak and off-peak
 * schedules, mail, calendar and alert options), and the rules on those settings that the
 * rest of the app reads.
 */
public class Preferences extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/** First use bits kept in "common_first_use_state"; a step clears its bit when done. */
	public static final int FIRST_USE_STATE_DONE = 0;
	public static final int FIRST_USE_STATE_BEGINNING = 0x01;
	public static final int FIRST_USE_STATE_LICENSE = 0x02;
	public static final int FIRST_USE_STATE_REGISTRATION = 0x04;
	public static final int FIRST_USE_STATE_AUTO_DISCOVER = 0x08;
	public static final int DEFAULT_FIRST_USE_STATE = FIRST_USE_STATE_BEGINNING
			| FIRST_USE_STATE_LICENSE | FIRST_USE_STATE_REGISTRATION | FIRST_USE_STATE_AUTO_DISCOVER;

	/** Folders in one email sync request (protocol 12.0 and up). */
	public static final int DEFAULT_MAX_FOLDERS_TO_SYNC = 10;

	private static final long ONE_DAY_MILLIS = 86400000L;
	public static final long DEMO_DURATION_IN_MILLIS = 14 * ONE_DAY_MILLIS;
	public static final long DEMO_DAYS_REMINDER_INTERVAL_MILLIS = ONE_DAY_MILLIS;
	public static final long DURATION_BETWEEN_CHECKS_FOR_UNLOCK_KEY = ONE_DAY_MILLIS;

	/** Settings naming the account: a change of one asks the launcher for a reset of all data. */
	private static final String[] ACCOUNT_KEYS = {
		"user_name_preference", "server_preference", "domain_preference" };

	private String[] mAccountAtStart;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("StargatePrefs");
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(getPreferencesResource());

		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		mAccountAtStart = new String[ACCOUNT_KEYS.length];
		for (int i = 0; i < ACCOUNT_KEYS.length; i++)
			mAccountAtStart[i] = prefs.getString(ACCOUNT_KEYS[i], "");
	}

	/** A device without vibrator (a tablet) gets the screen without the vibrate and LED options. */
	private int getPreferencesResource()
	{
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator == null || !vibrator.hasVibrator())
			return R.xml.preferences_no_led_no_vibrate;
		return R.xml.preferences;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * A changed account (one that was set before) makes the launcher reset all data on return;
	 * moving mail to or from the card makes it reset mail (reset_data_flags bit 1).
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		if (key == null)
			return;
		for (int i = 0; i < ACCOUNT_KEYS.length; i++)
		{
			if (key.equals(ACCOUNT_KEYS[i]) && mAccountAtStart[i].length() > 0
					&& !mAccountAtStart[i].equals(prefs.getString(key, "")))
			{
				prefs.edit().putBoolean("need_reset_all", true).commit();
			}
		}
		if (key.equals("save_email_to_sd_card"))
		{
			prefs.edit().putInt("reset_data_flags", prefs.getInt("reset_data_flags", 0) | 0x01).commit();
		}
	}

	public static int getBuildType(Context context)
	{
		return context.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE).getInt("dvz_build_type", 0);
	}

	public static boolean isBuildType(Context context, int buildType)
	{
		return getBuildType(context) == buildType;
	}

	public static String GetProdInstallCodeString(Context context)
	{
		return context.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE).getString("dvz_build_install_code", "");
	}

	public static double GetEASProtocolVersionAsNumber(SharedPreferences prefs)
	{
		return Double.valueOf(prefs.getString("eas_protocol_version", "0"));
	}

	public static double GetMaxEASProtocolVersionAsNumber(SharedPreferences prefs)
	{
		return Double.valueOf(prefs.getString("max_eas_protocol_version", "0"));
	}

	/**
	 * True within the peak window (peak_start_time to peak_end_time, ms after midnight, a
	 * window may cross midnight) on a day flagged peak, as SyncSchedulerReceiver decides it.
	 */
	public static boolean isPeakTime(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		Time time = new Time();
		time.set(now);
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		long midnight = time.toMillis(true);
		long start = prefs.getLong("peak_start_time", -1) + midnight;
		long end = prefs.getLong("peak_end_time", -1) + midnight;
		if (start > end)
			end += ONE_DAY_MILLIS;
		if (start > now)
		{
			start -= ONE_DAY_MILLIS;
			end -= ONE_DAY_MILLIS;
		}
		return now >= start && now < end && isPeakDay(prefs, time.weekDay);
	}

	private static boolean isPeakDay(SharedPreferences prefs, int weekDay)
	{
		switch (weekDay)
		{
			case Time.MONDAY: return prefs.getBoolean("peak_day_monday", false);
			case Time.TUESDAY: return prefs.getBoolean("peak_day_tuesday", false);
			case Time.WEDNESDAY: return prefs.getBoolean("peak_day_wednesday", false);
			case Time.THURSDAY: return prefs.getBoolean("peak_day_thursday", false);
			case Time.FRIDAY: return prefs.getBoolean("peak_day_friday", false);
			case Time.SATURDAY: return prefs.getBoolean("peak_day_saturday", false);
			case Time.SUNDAY: return prefs.getBoolean("peak_day_sunday", false);
		}
		return false;
	}

	/**
	 * The schedule in force now: "0" push, "1" stop, "2".."6" intervals; the peak or off-peak
	 * one, replaced by the infinite sync fallback when one is set.
	 */
	public static String getCurrentSyncSchedule(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		boolean peak = isPeakTime(context);
		String schedule = prefs.getString(peak ? "peak_schedule" : "off_peak_schedule", "0");
		String infinite = prefs.getString(peak ? "infinite_sync_peak" : "infinite_sync_offpeak", "0");
		return infinite.equals("0") ? schedule : infinite;
	}

	public static boolean currentlyPushing(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("push_enabled", true) && getCurrentSyncSchedule(context).equals("0");
	}

	/** Forgets the new-mail notification; with no editor given, commits its own. */
	public static void ClearNewMessagePrefs(SharedPreferences prefs, SharedPreferences.Editor editor)
	{
		SharedPreferences.Editor e = (editor != null) ? editor : prefs.edit();
		e.putInt("status_bar_notify_id", 0);
		e.putInt("status_bar_notify_message_id", 0);
		e.putInt("new_message_count", 0);
		if (editor == null)
			e.commit();
	}

	/** LED colour of email_alerts_led_color: "0" green, "1" red, "2" blue, "3" yellow, "4" none. */
	public static int getEmailNotificationLEDColor(String value)
	{
		int index = 0;
		try {
			index = Integer.parseInt(value);
		} catch (Exception e) {
		}
		switch (index)
		{
			case 0: return Color.GREEN;
			case 1: return Color.RED;
			case 2: return Color.BLUE;
			case 3: return Color.YELLOW;
		}
		return 0;
	}

	/** Starts a new password lifetime of "password_expiration" days from now. */
	public static void updatePasswordExpirationTime(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		int days = prefs.getInt("password_expiration", 0);
		long time = (days == 0) ? 0 : System.currentTimeMillis() + (long)days * ONE_DAY_MILLIS;
		prefs.edit().putLong("password_expiration_time", time).commit();
	}

	private static final String[] IT_POLICY_INT_KEYS = {
		"passw_enabled", "alphanumeric_passw_required", "encryption_enabled", "recovery_enabled",
		"doc_browse_enabled", "attachment_enabled", "passw_length", "device_lock_time",
		"number_of_attempts", "max_attachment_size", "allow_simple_passw", "password_expiration",
		"passw_history" };

	/**
	 * Forgets the server's IT policies and their key, so the next sync provisions again.
	 */
	public static void resetITPolicySettings(Context context)
	{
		SharedPreferences.Editor e = context.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE).edit();
		for (String key : IT_POLICY_INT_KEYS)
			e.putInt(key, 0);
		e.putLong("password_expiration_time", 0);
		e.putString("policy_key", "0");
		e.putString("pending_policy_key", "0");
		e.putBoolean("update_prov_policies", false);
		e.commit();
	}

	/** Account settings and what the server told about it. */
	private static final String[] ACCOUNT_WIPE_KEYS = {
		"user_name_preference", "password_preference", "server_preference", "domain_preference",
		"my_email_address", "eas_protocol_version", "max_eas_protocol_version", "device_account_created",
		"server_connect_valid" };

	/**
	 * Forgets the account (account deleted); a remote wipe also forgets the user's own mail
	 * settings and the IT policies. Build, licence and trial settings stay.
	 */
	public static void wipePreferences(Context context, boolean remoteWipe)
	{
		SharedPreferences prefs = context.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		for (String key : ACCOUNT_WIPE_KEYS)
			e.remove(key);
		if (remoteWipe)
		{
			e.putString("email_signature", prefs.getString("default_email_signature", ""));
			e.remove("push_enabled");
		}
		e.commit();
		if (remoteWipe)
			resetITPolicySettings(context);
	}
}
