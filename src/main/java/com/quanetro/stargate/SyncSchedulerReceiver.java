package com.quanetro.stargate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import com.quanetro.contacts.EditContactActivity;

/**
 * Reschedules sync on each broadcast it gets, choosing push, stop or interval sync from the peak
 * and off-peak settings, and keeps the next wake time in "scheduled_alarm_time".
 */
public class SyncSchedulerReceiver extends BroadcastReceiver {
	
	public static final String ACTION_SYNC_SCHEDULER_ALARM = "com.quanetro.stargate.SYNC_SCHEDULER_ALARM";
	
	private static final int THREE_SECONDS_MILLIS = 3000;
	private static final int FIVE_MINUTES_MILLIS = 300000;
	private static final int FIFTEEN_MINUTES_MILLIS = 900000;
	private static final int ONE_HOUR_MILLIS = 3600000;
	private static final int FOUR_HOURS_MILLIS = 14400000;
	private static final int TWELVE_HOURS_MILLIS = 43200000;
	private static final int ONE_DAY_MILLIS = 86400000;
	private static final int ONE_MINUTE_MILLIS = 60000;
	
	/**
	 * Starts (or resets) the SyncSchedulerReceiver timer.
	 * @param pContext The context in which to perform the operation
	 * @param pCommandAlarmTime The time in the future in which the next sync is scheduled.
	 */
	public static void updateSyncSchedulerAlarm(Context pContext, long pCommandAlarmTime) {
		Intent intentSyncScheduler = new Intent(ACTION_SYNC_SCHEDULER_ALARM);
	    // Request code 0 with FLAG_CANCEL_CURRENT means only one scheduler alarm exists at a time;
	    // each call replaces the one before.
	    PendingIntent senderSyncScheduler = PendingIntent.getBroadcast(pContext, 0, intentSyncScheduler, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.set(AlarmManager.RTC_WAKEUP, pCommandAlarmTime, senderSyncScheduler);

	    // The stored time lets onReceive keep an earlier alarm set on a date or time change
	    // instead of pushing it later.
	    setScheduledTimerPref(pContext, pCommandAlarmTime);
	}

	public static void cancelSyncSchedulerAlarm(Context pContext) {
		Intent intentSyncScheduler = new Intent(ACTION_SYNC_SCHEDULER_ALARM);
	    // The PendingIntent must match the one used to set the alarm, same action and request
	    // code, or cancel would miss it.
	    PendingIntent senderSyncScheduler = PendingIntent.getBroadcast(pContext, 0, intentSyncScheduler, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(senderSyncScheduler);
	    
	    // Zero marks that no alarm is pending; onReceive skips its keep-earlier branch when it
	    // reads 0.
	    setScheduledTimerPref(pContext, 0);
	}
	
	private static void setScheduledTimerPref(Context pContext, long pCommandAlarmTime) {
		SharedPreferences prefs = pContext.getSharedPreferences("StargatePrefs", 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong("scheduled_alarm_time", pCommandAlarmTime);
		prefsEditor.commit();			
	}
	
	/**
	 * The alarm is cancelled before the stop broadcast so no scheduled wakeup starts syncing
	 * again.
	 */
	public static void stopSyncing(Context pContext) {
		cancelSyncSchedulerAlarm(pContext);
		Intent intentSyncStop = new Intent("com.quanetro.stargate.SYNC_STOP");
		pContext.sendBroadcast(intentSyncStop);
	}
	
	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		if (pContext == null || pIntent == null) {
			Log.i("SyncScheduleReceiver.onReceive(): ", "null");
			return;
		}
		else {
			Log.i("SyncScheduleReceiver.onReceive(): ", "not null");			
		}
		
		// A time zone change alone schedules nothing here.
		if (pIntent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			return;
		}
		
		ComponentName cn = new ComponentName(pContext, EditContactActivity.class);
		SharedPreferences prefs = pContext.getSharedPreferences("StargatePrefs", 0);
		int firstUseState = prefs.getInt("common_first_use_state", Preferences.FIRST_USE_STATE_BEGINNING);
		int currentlyEnabled = pContext.getPackageManager().getComponentEnabledSetting(cn);
		long lastScheduledAlarmTime = prefs.getLong("scheduled_alarm_time", 0);

		// The contact editor stays disabled until first use is done; the current state is checked
		// first so setComponentEnabledSetting is called only when it would change.
		if ((firstUseState != Preferences.FIRST_USE_STATE_DONE) && (currentlyEnabled != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) {
			// Before first use, disable EditContactActivity.
			pContext.getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		else if (firstUseState == Preferences.FIRST_USE_STATE_DONE && currentlyEnabled != PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
			// Now that first use is done, enable EditContactActivity.
			pContext.getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
		if (!SyncHandler.AreSettingsReadyForSync(pContext)) {
			// Settings are not ready, nothing to schedule.
		} else if (!sdCardReady(pContext, prefs)){
			// do nothing - sdCardReady() may have scheduled a retry
		}
		else {
			long currentTimeMillis = System.currentTimeMillis();
			
			boolean isPeakSchedule;
			String strSchedule;
			boolean bBootAction = false;
			long commandAlarmTime;
			Intent intentSyncStart = new Intent("com.quanetro.stargate.SYNC_START");
			long peakStartTimeMillis = -1;
			long peakEndTimeMillis = -1;
			long currentDayMillis = -1;
			long nextDayMillis = -1;
			Time currentTime;
			
			// The stored peak times are offsets from midnight, -1 when unset; adding today's
			// midnight turns them into absolute times for today.
			peakStartTimeMillis = prefs.getLong("peak_start_time", -1);
			peakEndTimeMillis = prefs.getLong("peak_end_time", -1);
			
			String strAction = pIntent.getAction();
			if (strAction != null) {
				if (strAction.equals(Intent.ACTION_BOOT_COMPLETED))
				{
					bBootAction = true;
				}
			}
			
			// Clearing the hour, minute and second gives local midnight of today, which is the
			// base for every peak time below.
			currentTime = new Time();
			currentTime.set(currentTimeMillis);
			currentTime.hour = 0;
			currentTime.minute = 0;
			currentTime.second = 0;
			currentDayMillis = currentTime.toMillis(true);

			peakStartTimeMillis += currentDayMillis;
			peakEndTimeMillis += currentDayMillis;
			
			// When start is after end, the peak crosses midnight, for example 22:00 to 06:00, so
			// the end is moved to tomorrow.
			if (peakStartTimeMillis > peakEndTimeMillis) {
				/*
					Represents a peak schedule where the time from midnight to the end of peak is used 
					first rather than the traditional range where peak starts in the morning and ends at 
					night.  Example:
		
		                                                   current time
		                                                       |
		                                                       v
		                          //24/////// 20 19 18 17 16 15 14 13 12 11 10 9 8 7 6 5 4 3 2 1  ///////24//
		                                  ^             ^
		                                  |             |
		                            peak start time   peak end time
		
		
		             Need to start/stop syncing only during the acceptable times between midnight and the peak end time.
		*/
				peakEndTimeMillis += ONE_DAY_MILLIS;
			}
			
			// With start still ahead of now, the window is shifted back a day so now can fall in
			// yesterday's overnight peak, for example 01:00 inside 22:00 to 06:00.
			if (peakStartTimeMillis > currentTimeMillis) {
				/*
		           For calculations relative to the current time, the peak start time cannot be in the future.
		           There is most likely a time boundary issue.
		        
		           Standard case:
		           --------------
		              peak start          current time           peak end
		                 3PM                  4PM                   10PM
		            ----------------------------|----------------------------
		        
		              peak start         
		                 3PM                                  current time            peak end             
		            ------------------------------------------------|----------------------------
		        
		             peak start   current time                                           peak end
		                4PM                                                                6PM
		            ----------|-------------------------------------------------------------------------
		        
		           Time boundry case:
		           ------------------
		            peak start                                                            current time        peak end
		                ▲                                                                       ▲                 ▲
		                |                                                                       |                 |
		            |___________________________________________________________________________________________|
		            0:00:00 AM                     ▲                                                             ▲                   
		                                           |                                                             |
		                                      current time                                                   peak end
		               
		               
		           Either peak start needs to adjusted to 0:00:00 AM to reflect "yesterday" or current time needs to adjusted
		           to the end of the day to reflect "tomorrow".
		        */
		
				peakEndTimeMillis -= ONE_DAY_MILLIS;
				peakStartTimeMillis -= ONE_DAY_MILLIS;
			}
			
			// Determine if this is a peak or off peak schedule.
			// If off peak case, need to roll the start time to tomorrow if it has already passed.
			commandAlarmTime = -1;
			// Only a day flagged as peak in prefs can use the peak schedule; on any other day the
			// off-peak rules apply all day.
			if ((currentTimeMillis >= peakStartTimeMillis) && (currentTimeMillis < peakEndTimeMillis)
				&& isPeakDay(prefs, currentTime.weekDay)) {
				isPeakSchedule = true;
				strSchedule = prefs.getString("peak_schedule", "0");
				// In peak, the next check defaults to the end of peak.
				commandAlarmTime = peakEndTimeMillis;
				// Within the first minute of peak the overrides are reset as for a boot, so an
				// override from the off-peak period does not carry over.
				if (currentTimeMillis - ONE_MINUTE_MILLIS < peakStartTimeMillis) {
					bBootAction = true;
				}
			}
			else {
				isPeakSchedule = false;
				strSchedule = prefs.getString("off_peak_schedule", "0");
				// The next peak start must lie in the future, so one already passed moves to
				// tomorrow.
				if (peakStartTimeMillis < currentTimeMillis) {
					peakStartTimeMillis += ONE_DAY_MILLIS;
				}
				commandAlarmTime = peakStartTimeMillis;
				
				// Within one minute either side of peak end counts as crossing the boundary, so
				// the overrides reset here too.
				if ((currentTimeMillis - ONE_MINUTE_MILLIS < peakEndTimeMillis) && (currentTimeMillis + ONE_MINUTE_MILLIS >= peakEndTimeMillis)) {
					bBootAction = true;
				}
			}

			
			if (bBootAction) {
				// After a reboot or at a peak boundary, reset the infinite sync overrides.
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("infinite_sync_peak", "0");
				prefsEditor.putString("infinite_sync_offpeak", "0");
				prefsEditor.commit();			
			}
			
			String strInfiniteSync;
			if (isPeakSchedule) {
				strInfiniteSync = prefs.getString("infinite_sync_peak", "0");
			}
			else {
				strInfiniteSync = prefs.getString("infinite_sync_offpeak", "0");
			}
			// A value other than "0" in the infinite sync override replaces the chosen schedule.
			if (!strInfiniteSync.equals("0")) {
				strSchedule = strInfiniteSync;
			}
			
			// Schedule codes: "0" push, "1" stop, "2" to "6" sync every 5 min, 15 min, 1 h, 4 h or
			// 12 h. Another code starts a sync and keeps the peak boundary as the next alarm.
			if (strSchedule.equals("0")) {
				intentSyncStart = new Intent("com.quanetro.stargate.SYNC_START_PUSH");
			} else if (strSchedule.equals("1")) {
				intentSyncStart = new Intent("com.quanetro.stargate.SYNC_STOP"); 
			} else {
				intentSyncStart = new Intent("com.quanetro.stargate.SYNC_START");
				if (strSchedule.equals("2")) {
					commandAlarmTime = currentTimeMillis + (FIVE_MINUTES_MILLIS);
				} else if (strSchedule.equals("3")) {
					commandAlarmTime = currentTimeMillis + (FIFTEEN_MINUTES_MILLIS);
				} else if (strSchedule.equals("4")) {
					commandAlarmTime = currentTimeMillis + (ONE_HOUR_MILLIS); 
				} else if (strSchedule.equals("5")) {
					commandAlarmTime = currentTimeMillis + (FOUR_HOURS_MILLIS); 
				} else if (strSchedule.equals("6")) {
					commandAlarmTime = currentTimeMillis + (TWELVE_HOURS_MILLIS); 
				}
			}
			
			// A connectivity change restarts only push; for interval or stop schedules nothing is
			// rescheduled.
			if (pIntent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (!intentSyncStart.getAction().equals("com.quanetro.stargate.SYNC_START_PUSH")) {
					// Only sync on connectivity changes if it's a push notification.
					return;
				}
			}
			
			nextDayMillis = currentDayMillis + (ONE_DAY_MILLIS);

			// When tomorrow's peak flag differs from today's, the alarm is pulled back to midnight
			// so the new day's schedule gets applied.
			if (commandAlarmTime > nextDayMillis 
				&& doesNextDayChangePeakSchedule(prefs, currentTime.weekDay)) {
				commandAlarmTime = nextDayMillis;
			}
			
			// The next alarm never passes the peak boundary, so the schedule changes on time; for
			// example a 12-hour interval started at 20:00 with peak ending at 22:00 wakes at
			// 22:00.
			if (isPeakSchedule) {
				if (commandAlarmTime > peakEndTimeMillis) {
					commandAlarmTime = peakEndTimeMillis;
				}
			}
			else {
				if (commandAlarmTime > peakStartTimeMillis) {
					commandAlarmTime = peakStartTimeMillis;
				}
			}

			Intent intentSyncScheduler = new Intent(ACTION_SYNC_SCHEDULER_ALARM);
		    PendingIntent senderSyncScheduler = PendingIntent.getBroadcast(pContext, 0, intentSyncScheduler, PendingIntent.FLAG_CANCEL_CURRENT);
		    AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);

			// On a date/time change, push and stop schedules are still applied right away.
			if ((!pIntent.getAction().equals(Intent.ACTION_TIME_CHANGED) && !pIntent.getAction().equals(Intent.ACTION_DATE_CHANGED))
				|| intentSyncStart.getAction().equals("com.quanetro.stargate.SYNC_START_PUSH")
				|| intentSyncStart.getAction().equals("com.quanetro.stargate.SYNC_STOP")) {
				// While roaming with roaming sync off, no sync is started; push is only checked
				// again later and a stop falls to the last branch.
				if (!prefs.getBoolean("roaming_sync_schedule", false) 
						&& StargateApp.isRoaming(pContext) 
						&& !intentSyncStart.getAction().equals("com.quanetro.stargate.SYNC_STOP")) {
					if (intentSyncStart.getAction().equals("com.quanetro.stargate.SYNC_START_PUSH")) {
						// While roaming, check again in five minutes instead of pushing.
						commandAlarmTime = currentTimeMillis + (FIVE_MINUTES_MILLIS);
					}
				} 
				else if (Preferences.getBuildType(pContext) == 2 
						&& !prefs.getBoolean("huawei_auto_sync_enabled", true)) {
					
					if (!prefs.getBoolean("huawei_auto_sync_enabled", true)) {
					    // For this build type, ensure that no sync is occurring if the user has turned off AutoSync.
					    if (intentSyncStart.getAction().equals("com.quanetro.stargate.SYNC_START_PUSH")) {
					        // Check again in a minute.
					        commandAlarmTime = currentTimeMillis + (ONE_MINUTE_MILLIS);
					    }
						// The stop is sent even when the schedule was an interval sync, so this
						// build does not sync while AutoSync is off.
						intentSyncStart.setAction("com.quanetro.stargate.SYNC_STOP");
						PendingIntent senderSyncStart = PendingIntent.getBroadcast(pContext, 0, intentSyncStart, PendingIntent.FLAG_CANCEL_CURRENT);
						alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis, senderSyncStart);
					}
				}
				else {
					// Only instruct to begin syncing if in a state where syncing is allowed.
					PendingIntent senderSyncStart = PendingIntent.getBroadcast(pContext, 0, intentSyncStart, PendingIntent.FLAG_CANCEL_CURRENT);
					alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis, senderSyncStart);
				}
				
				// The scheduler alarm is set after the start or stop broadcast, and replaces any
				// earlier one because the PendingIntent is the same.
				alarmManager.set(AlarmManager.RTC_WAKEUP, commandAlarmTime, senderSyncScheduler);

			    setScheduledTimerPref(pContext, commandAlarmTime);
			}
			else if ((lastScheduledAlarmTime != 0) && (currentTimeMillis <= lastScheduledAlarmTime)) {
				// Don't re-schedule the alarm later than one that is currently set for sooner.
				if (lastScheduledAlarmTime > commandAlarmTime) {
					alarmManager.set(AlarmManager.RTC_WAKEUP, commandAlarmTime, senderSyncScheduler);
					setScheduledTimerPref(pContext, commandAlarmTime);
				} else {
					alarmManager.set(AlarmManager.RTC_WAKEUP, lastScheduledAlarmTime, senderSyncScheduler);
					setScheduledTimerPref(pContext, lastScheduledAlarmTime);
				}
			}
		}	
	}

	/**
	 * Returns false only while the card is still being checked. If saving mail to the card is on
	 * but the card is not mounted, mail sync is turned off and true is returned, so scheduling
	 * goes on without mail.
	 */
	private boolean sdCardReady(Context pContext, SharedPreferences pPrefs) {
		if (pPrefs.getBoolean("sync_email_enabled", true)) {
			if (pPrefs.getString("save_email_to_sd_card", "0").equals("1")) {
				String mountStatus = Environment.getExternalStorageState();
				
				if (mountStatus.equals(Environment.MEDIA_CHECKING)) {
					// The retry goes through updateSyncSchedulerAlarm, which also stores that time
					// as the pending alarm.
					long nextTryTime = System.currentTimeMillis() + THREE_SECONDS_MILLIS;
					updateSyncSchedulerAlarm(pContext, nextTryTime);
					return false;
				}
				if (mountStatus.equals(Environment.MEDIA_MOUNTED)) {
					return true;
				}
				else {
					SharedPreferences.Editor prefsEditor = pPrefs.edit();
					prefsEditor.putBoolean("sync_email_enabled", false);
					prefsEditor.putBoolean("sync_email_disabled_sdcard", true);
					prefsEditor.commit();			
				}
			} 
		}
		
		return true;
	}
	
	private boolean isPeakDay(SharedPreferences pPrefs, int pCurrentWeekDay) {
    	// An unknown day value counts as not a peak day.
    	switch (pCurrentWeekDay) {
			case Time.MONDAY:
				return pPrefs.getBoolean("peak_day_monday", false);
			case Time.TUESDAY:
				return pPrefs.getBoolean("peak_day_tuesday", false);
			case Time.WEDNESDAY:
				return pPrefs.getBoolean("peak_day_wednesday", false);
			case Time.THURSDAY:
				return pPrefs.getBoolean("peak_day_thursday", false);
			case Time.FRIDAY:
				return pPrefs.getBoolean("peak_day_friday", false);
			case Time.SATURDAY:
				return pPrefs.getBoolean("peak_day_saturday", false);
			case Time.SUNDAY:
				return pPrefs.getBoolean("peak_day_sunday", false);
    	}
    	return false;
    }

	/**
	 * True when today and tomorrow have different peak flags, for example Friday peak and Saturday
	 * not; Saturday wraps to Sunday.
	 */
	private boolean doesNextDayChangePeakSchedule(SharedPreferences pPrefs, int pCurrentWeekDay) {
        boolean bCurrentDayPeak = false;
        boolean bNextDayPeak = false;
        
    	switch (pCurrentWeekDay) {
			case Time.SUNDAY:
				bCurrentDayPeak = pPrefs.getBoolean("peak_day_sunday", false);
				bNextDayPeak = pPrefs.getBoolean("peak_day_monday", false);
				break;
			case Time.MONDAY:
				bCurrentDayPeak = pPrefs.getBoolean("peak_day_monday", false);
				bNextDayPeak = pPrefs.getBoolean("peak_day_tuesday", false);
				break;
			case Time.TUESDAY:
				bCurrentDayPeak = pPrefs.getBoolean("peak_day_tuesday", false);
				bNextDayPeak = pPrefs.getBoolean("peak_day_wednesday", false);
				break;
			case Time.WEDNESDAY:
				bCurrentDayPeak = pPrefs.getBoolean("peak_day_wednesday", false);
				bNextDayPeak = pPrefs.getBoolean("peak_day_thursday", false);
				break;
			case Time.THURSDAY:
				bCurrentDayPeak = pPrefs.getBoolean("peak_day_thursday", false);
				bNextDayPeak = pPrefs.getBoolean("peak_day_friday", false);
				break;
			case Time.FRIDAY:
				bCurrentDayPeak = pPrefs.getBoolean("peak_day_friday", false);
				bNextDayPeak = pPrefs.getBoolean("peak_day_saturday", false);
				break;
			case Time.SATURDAY:
				bCurrentDayPeak = pPrefs.getBoolean("peak_day_saturday", false);
				bNextDayPeak = pPrefs.getBoolean("peak_day_sunday", false);
				break;
    	}	
    	
    	if (bCurrentDayPeak != bNextDayPeak) {
    		return true;
    	}
    	else {
	    	return false;
    	}
    }

}
