/*
 * Turns local calendar rows and email state into Exchange ActiveSync WBXML and builds the HTTP
 * requests that carry it. Event rows are read into a DMeetingData by GetMeetingDataFromDB, and
 * their dates are then written as UTC strings. A recurring event's exception rows are read the
 * same way, trimmed against the parent and written in its place. Email changes are walked once to
 * emit commands, and the flag bits that were reported are written back to the email store. Ping
 * and ItemOperations requests get their address from ConfigureURI and their POST body from WBXML
 * written into an in-memory buffer. mStopSync is read inside the loops, so a batch stops adding
 * items once it is set.
 */
package com.quanetro.stargate;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import com.quanetro.calendar.Calendar;
import com.quanetro.calendar.EventRecurrence;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Extends the Android Handler; the methods shown here build requests and read or update content
 * providers using the per-instance state below.
 */
public class SyncHandler extends Handler {
	// Member variables
	private SyncEngine mSyncEngine = null;
	/**
	 * Email store; flag updates on it are made while holding its monitor.
	 */
	private EASEmailManager mEmailMgr = null;
	/**
	 * Read by the email-change and ping-folder loops; once true, they stop adding items and the
	 * output keeps only what was already written.
	 */
	private boolean mStopSync = false;
	/**
	 * Account settings: user name, server, SSL choice, the per-type sync switches and the push
	 * folder limit.
	 */
	private SharedPreferences mPrefs = null;
	/**
	 * Resolver used for folder lookups when building ping and fetch requests.
	 */
	private ContentResolver mCr = null;
	/**
	 * Heartbeat in seconds sent in the ping request; it starts at 300, which is five minutes.
	 */
	private int mPingInterval = 300;
	/**
	 * Created lazily by ConfigureHttpOptions; building an OPTIONS request turns off sending of the
	 * policy key on it.
	 */
	private EASRequestInterceptor mHttpRequestInterceptor = null;

	/**
	 * Reads the event at the cursor's current row into the provided DMeetingData object
	 * @param dirtyItems - cursor positioned on the event row
	 * @param meetingData - object to fill
	 * @param calDb - calendar content resolver
	 */
	private void GetMeetingDataFromDB(Cursor dirtyItems, DMeetingData meetingData, ContentResolver calDb) {
		// Both dates start as "now" and are always overwritten below, so every branch leaves a
		// defined end.
		Date startDate = new Date();
		Date endDate = new Date();
		Long msec = 0L;
		
		// The caller may reuse one object across rows, for example for every exception of a
		// parent, and mBody and mReminderMinutes are only assigned conditionally below.
		meetingData.Clear();
		meetingData.mUID = dirtyItems.getString(dirtyItems.getColumnIndex("_sync_version"));
		meetingData.mRow_id = dirtyItems.getString(dirtyItems.getColumnIndex("_id"));
		meetingData.mExchange_id = dirtyItems.getString(dirtyItems.getColumnIndex("_sync_id"));
		
		startDate.setTime(dirtyItems.getLong(dirtyItems.getColumnIndex("dtstart")));
		msec = dirtyItems.getLong(dirtyItems.getColumnIndex("dtend"));
		// A zero dtend means no end was stored, so the end is computed from the duration text
		// instead.
		if (msec.longValue() == 0L) {
			// no end time stored, derive it from the duration ("P<n>D" or "P<n>S")
			String duration = dirtyItems.getString(dirtyItems.getColumnIndex("duration"));
			int len = duration.length();
			// Only a leading P with a trailing D or S is recognised, and the digits between are
			// parsed. For example, "P1D" gives start + 86400000 ms and "P3600S" gives start +
			// 3600000 ms, one hour later; any other form yields a zero-length event.
			if (duration.charAt(0) == 'P' && duration.charAt(len - 1) == 'D') {
				int days = Integer.parseInt(duration.substring(1, len - 1));
				// The long literal keeps the product in long arithmetic; in int arithmetic, 25
				// days (2,160,000,000 ms) would already overflow.
				endDate.setTime(startDate.getTime() + days * 86400000L);
			}
			else if (duration.charAt(0) == 'P' && duration.charAt(len - 1) == 'S') {
				int seconds = Integer.parseInt(duration.substring(1, len - 1));
				endDate.setTime(startDate.getTime() + seconds * 1000L);
			}
			else endDate.setTime(startDate.getTime());
		}
		else endDate.setTime(msec);
		
		// Both ends are zeroed to the minute, and BuildMeetingExceptionList later compares these
		// dates with the parent's by exact millisecond value.
		startDate.setSeconds(0);
		endDate.setSeconds(0);
		meetingData.mDateStart = startDate;
		meetingData.mDateEnd = endDate;
		
		// only send the body when it has been changed locally
		if (dirtyItems.getInt(dirtyItems.getColumnIndex("dirtyDescription")) != 0) {
			meetingData.mBody = dirtyItems.getString(dirtyItems.getColumnIndex("description"));
			// Line breaks are sent as CRLF pairs.
			meetingData.mBody = meetingData.mBody.replaceAll("\n", "\r\n");
		}
		meetingData.mAllDay = dirtyItems.getString(dirtyItems.getColumnIndex("allDay"));
		meetingData.mShowTimeAs = dirtyItems.getString(dirtyItems.getColumnIndex("transparency"));
		meetingData.mLocation = dirtyItems.getString(dirtyItems.getColumnIndex("eventLocation"));
		meetingData.mSubject = dirtyItems.getString(dirtyItems.getColumnIndex("title"));
		meetingData.mPrivateFlag = dirtyItems.getString(dirtyItems.getColumnIndex("visibility"));
		
		// The reminder is looked up only when hasAlarm is exactly 1; a negative result from
		// getMeetingReminder leaves mReminderMinutes unassigned here.
		if (dirtyItems.getInt(dirtyItems.getColumnIndex("hasAlarm")) == 1) {
			int reminderMinutes = getMeetingReminder(calDb, meetingData.mRow_id);
			if (reminderMinutes >= 0) meetingData.mReminderMinutes = Integer.toString(reminderMinutes);
		}
		
		String timeZoneID = dirtyItems.getString(dirtyItems.getColumnIndex("eventTimezone"));
		// A missing zone falls back to the device default, so mTZ is non-null after this call,
		// which BuildGMTDateTimeString relies on when reading its raw offset.
		if (timeZoneID != null) meetingData.mTZ = TimeZone.getTimeZone(timeZoneID);
		else meetingData.mTZ = TimeZone.getDefault();
		
		meetingData.mExchangeMeetingStatus = dirtyItems.getInt(dirtyItems.getColumnIndex("exchangeMeetingStatus"));
		// Attendees are attached last, keyed by the same local row id used for the reminder
		// lookup.
		getAttendeesFromDb(calDb, meetingData.mRow_id, meetingData);
	}
	
	/**
	 * Shifts the given date by the local timezone offset when the event is an all-day event.
	 * 
	 * All-day events are set at Midnight by Android's Calendar client, so the
	 * date value has to be shifted depending on which side of GMT the client is on.
	 *   
	 * @param - java.util.Date, modified in place
	 * @param - DMeetingData object
	 */
	private void ConvertTimeToUTCForAllDayEvents(Date myDate, DMeetingData meetingData){			
		// Only the exact string "1" counts as all-day. getTimezoneOffset is in minutes and
		// positive west of GMT; at UTC-5 it returns 300, so 18,000,000 ms are subtracted from the
		// caller's Date.
		if ((meetingData.mAllDay != null) && meetingData.mAllDay.compareTo("1") == 0) 
			myDate.setTime(myDate.getTime() - (myDate.getTimezoneOffset() * 60000L));
	}
	
	/**
	 * Returns a String object in 2445 or 3339 format in UTC time.
	 * 
	 * If an event is an all-day event and its time zone is GMT+/-0, 
	 * the date is first shifted by the local timezone offset.
	 *    
	 * @param java.util.Date
	 * @param DMeetingData
	 * @param boolean is2445 (if false, return 3339 format string)
	 * @return java.util.String
	 */
	private String BuildGMTDateTimeString(Date myDate, DMeetingData meetingData, boolean is2445) {	
		// change time to GMT object
		if (
			// only care if this is an all-day event
			(meetingData != null && meetingData.mAllDay != null) 
			&& Integer.parseInt(meetingData.mAllDay) == 1 
			// and only if the event is in timezone GMT +/- 0
			&& meetingData.mTZ.getRawOffset() == 0) {
			// Shifts in the opposite direction from ConvertTimeToUTCForAllDayEvents and changes
			// the caller's Date in place, so two calls on one Date shift it twice. At UTC+2 the
			// offset is -120, so 7,200,000 ms are removed.
			myDate.setTime(myDate.getTime() + (myDate.getTimezoneOffset() * 60000L));
		}
		// Time is set to the instant, and switchTimezone keeps that instant while recomputing the
		// fields in UTC. format2445 then gives the compact form, and format3339(false) the form
		// that includes the time of day.
		Time gmtTime = new Time();
		gmtTime.set(myDate.getTime());
		// convert to UTC for Sync purposes 
		gmtTime.switchTimezone("UTC");
		if (is2445)
			return gmtTime.format2445();
		else 
			return gmtTime.format3339(false);
	}

	/**
	 * Helper function to build the Exchange exception list from the provided data
	 * @param parentData
	 */
	private void BuildMeetingExceptionList(final WbxmlParser wbxml, final DMeetingData parentData, final ContentResolver calDb) throws IOException {
		// Reused for each exception row's original start time.
		Date originalInstanceDate = new Date();
		
		// search for any 'exception' events on the DB by looking for children of this event
		final Cursor exceptionItems = calDb.query(Calendar.Events.CONTENT_URI,
			null, 
			"(Events.originalEvent = ?)",
			new String [] {parentData.mExchange_id}, null);
		// A null cursor writes nothing, not even an empty exceptions element.
		if (exceptionItems == null) {
			return; // None 
		}
		
		exceptionItems.moveToFirst();
		try {
			// The exceptions element is opened only when at least one child row exists.
			if (exceptionItems.getCount() > 0) {
				// One object is reused for every child; GetMeetingDataFromDB is called first on
				// each pass.
				DMeetingData meetingData = new DMeetingData(null, null);
				wbxml.start(1044); // exceptions
				do {
					GetMeetingDataFromDB(exceptionItems, meetingData, calDb);
					originalInstanceDate.setTime(exceptionItems.getLong(exceptionItems.getColumnIndex("originalInstanceTime")));
					// Copies the seconds field of the parent's start onto the original instance
					// time before it is formatted.
					originalInstanceDate.setSeconds(parentData.mDateStart.getSeconds());
					logV(0, "BuildMeetingExceptionList() - " + " exception on " + originalInstanceDate.toString());
					wbxml.start(1043); // exception
					// exception was deleted
					if (exceptionItems.getInt(exceptionItems.getColumnIndex("eventStatus")) == 2) {
						wbxml.send(1045, "1");
						wbxml.send(1046, BuildGMTDateTimeString(originalInstanceDate, meetingData, true));
					}				
					else { // exception was modified
						wbxml.send(1045, "0");
						wbxml.send(1046, BuildGMTDateTimeString(originalInstanceDate, meetingData, true));
						// remove unchanged critical data for the event, this data should be inherited from parent
						if (meetingData.mSubject.compareTo(parentData.mSubject) == 0) meetingData.mSubject = null;
						if (meetingData.mLocation.compareTo(parentData.mLocation) == 0) meetingData.mLocation = null;
						if (meetingData.mPrivateFlag.compareTo(parentData.mPrivateFlag) == 0) meetingData.mPrivateFlag = null;
						if (meetingData.mShowTimeAs.compareTo(parentData.mShowTimeAs) == 0) meetingData.mShowTimeAs = null;
						// The reference check comes first so that two null reminders count as
						// equal without calling compareTo on null.
						if (meetingData.mReminderMinutes == parentData.mReminderMinutes || 
								(meetingData.mReminderMinutes != null && parentData.mReminderMinutes != null && 
								meetingData.mReminderMinutes.compareTo(parentData.mReminderMinutes) == 0)) 
							meetingData.mReminderMinutes = null;
						if (meetingData.mAllDay.compareTo(parentData.mAllDay) == 0) meetingData.mAllDay = null;
						// start and end are dropped only when they match the parent
						if (meetingData.mDateEnd.getTime() == parentData.mDateEnd.getTime()) meetingData.mDateEnd = null;
						if (meetingData.mDateStart.getTime() == parentData.mDateStart.getTime()) meetingData.mDateStart = null;
						
						// exceptions are built without the meeting status
						BuildMeetingCommonData(wbxml, meetingData, null, false,
							meetingData.mExchange_id == null || meetingData.mRow_id.compareTo(meetingData.mExchange_id) == 0 ? true : false, true );
					}
					wbxml.end(); // end building the exception body
					
					// Each child's dirty flag is cleared through the provider's clear-dirty URI
					// right after its element is written, inside the loop.
					calDb.update(Uri.withAppendedPath(Calendar.Events.CLEAR_DIRTY_FLAG_URI, meetingData.mRow_id), null, null, null);
				} while (exceptionItems.moveToNext());
				wbxml.end(); // end building the exception list
			}
		}
		finally {
			// Closed in finally, so the cursor is released even when a write throws IOException.
			exceptionItems.close();
		}
	}
	
	/**
	 * Helper function to parse the standard iCalendar rRule string into an Exchange rRule and write it to the wbxml stream
	 * @param String rRuleString - Basic iCal rRule String
	 * 
	 *	rRuleString Format
	 *	FREQ: "DAILY, WEEKLY, MONTHLY, YEARLY"
	 *  INTERVAL: integer of repetitions
	 *  UNTIL: DateStamp (YYYYMMDDThhmmss)
	 *  COUNT: integer
	 *  WKST: "MO, TU, WE, TH, FR, SA, SU"
	 *  BYDAY: "MO, TU, WE, TH, FR, SA, SU" is "+|-" <int>
	 *  BYMONTHDAY: num is "+|-" <integer 1 - 31>
	 *  BYWEEKNO: integer
	 *  BYYEARDAY: integer
	 *  BYMONTH: integer
	 *  BYHOUR: integer
	 *  BYMINUTE: integer
	 */
	@SuppressWarnings("unused")
	private void BuildMeetingRecurrenceRule(WbxmlParser wbxml, String rRuleString, Date startDate)  throws IOException {
		// EventRecurrence parses the RRULE text; its freq, byday, bymonthday and bymonth fields
		// drive every tag below.
		final EventRecurrence rRule = new EventRecurrence();
		rRule.parse(rRuleString);
		
		wbxml.start(1051); // recurrence

		// Determine Recurrence type
		switch (rRule.freq) {
		case 4: // daily
			wbxml.send(1052, "0");
			break;
		// need to resolve difference of monthly repeat by date or day
		case 6: // monthly
			// monthly repeat by date
			if (rRule.bymonthdayCount > 0 && rRule.bymonthday[0] > 0) {
				wbxml.send(1052, "2");
			}
			else { // monthly repeat by day
				wbxml.send(1052, "3");
				if (rRule.byday.length == 0) wbxml.send(1056, String.valueOf(DRecurrenceData.EDaysOfTheWeek.EAnyDayMask.getCode()));
			}
			break;
		case 7: // yearly
			// flag as year repeat by day or by date
			if (rRule.bymonthdayCount > 0 && rRule.bymonthday[0] < 0 || rRule.bydayCount > 0) {
				wbxml.send(1052, "6");
				if (rRule.byday.length == 0) wbxml.send(1056, String.valueOf(DRecurrenceData.EDaysOfTheWeek.EAnyDayMask.getCode()));
			}
			else {
				wbxml.send(1052, "5");
				// send month and day month order values if not specified
				if (rRule.bymonthdayCount == 0) {
					// Missing day and month are taken from the event start. Date.getMonth is
					// 0-based, so a start in March sends 3.
					wbxml.send(1057, String.valueOf(startDate.getDate()));
				}
				if (rRule.bymonthCount == 0) {
					wbxml.send(1059, String.valueOf(startDate.getMonth() + 1));
				}
			}
			break;
		case 5: // weekly
			wbxml.send(1052, "1");
			// A weekly rule zeroes the BYMONTHDAY count, so the month-day and last-week tags
			// further down are skipped for it.
			rRule.bymonthdayCount = 0;
			break;
		}
		
		// Determine recurrence period in terms of intervals
		if (rRule.interval > 1) { wbxml.send(1055, String.valueOf(rRule.interval)); }
		else wbxml.send(1055, "1");
		
		// local bitmask to determine DOW events
		int[] dayofweek = rRule.byday;
		// ORs the Exchange mask for each EventRecurrence weekday value in BYDAY; for example,
		// Monday and Wednesday give the two masks combined. Zero means no weekday matched, and
		// then no tag is sent.
		int dummyInt = 0;
		for(int i = 0; i < dayofweek.length; i++) {
			if (dayofweek[i] == 65536) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDaySundayMask.getCode();
			else if (dayofweek[i] == 131072) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDayMondayMask.getCode();
			else if (dayofweek[i] == 262144) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDayTuesdayMask.getCode();
			else if (dayofweek[i] == 524288) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDayWednesdayMask.getCode();
			else if (dayofweek[i] == 1048576) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDayThursdayMask.getCode();
			else if (dayofweek[i] == 2097152) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDayFridayMask.getCode();
			else if (dayofweek[i] == 4194304) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDaySaturdayMask.getCode();
		}
		if (dummyInt > 0) wbxml.send(1056, String.valueOf(dummyInt));
		
		// Determine number of occurrences stated in the event
		if (rRule.count > 0) { wbxml.send(1054, String.valueOf(rRule.count)); }
				
		// Determine and set recurrence end time 
		if (rRule.until != null) {
			// A Z is appended to the UNTIL text as parsed.
			wbxml.send(1053, rRule.until + "Z");
		}
		
		// Set repeat date for date repeating events
		if (rRule.bymonthdayCount > 0) {
			// Only a positive first month day is sent here; a negative one is handled by the
			// last-week branch below.
			if (rRule.bymonthday[0] > 0) wbxml.send(1057, String.valueOf(rRule.bymonthday[0]));
		}
		
		// Set repeat month for yearly 
		if (rRule.bymonthCount > 0) {
			wbxml.send(1059, String.valueOf(rRule.bymonth[0]));
		}
		
		// Send week of month for MONTH recurring by Day (2nd Friday of the Month, etc...)
		if (rRule.bydayCount > 0) {
			// A positive first BYDAY ordinal is sent as the week number, and -1 is sent as 5.
			// Other negative ordinals send nothing.
			if (rRule.bydayNum[0] > 0) {
				wbxml.send(1058, String.valueOf(rRule.bydayNum[0]));
			}
			else if (rRule.bydayNum[0] == -1) {
				wbxml.send(1058, "5");
			}
		}
		
		// Check if it's the last week of the month
		else if (rRule.bymonthdayCount > 0 && rRule.bymonthday[0] == -1) {
			wbxml.send(1058, "5");
		}
		
		wbxml.end(); // end recurrence tag
	}
	

	/**
	 * Function to build a list of changes in our local database to send to the server
	 */
	private void BuildSyncEmailChanges(final WbxmlParser wbxml, final List<EASEmail> changedList) throws IOException {
		
		// The commands element is opened by the first message that yields a command and closed at
		// the end only if it was opened, so a list with no changes writes nothing.
		boolean startedChangesBlock = false;
		
		logV(0, "BuildSyncEmailChanges() - # local changes : " + changedList.size());
		
		// The stop flag is checked before each message; messages not reached keep their flags
		// unchanged in the store.
		for (int i = 0; i < changedList.size() && !mStopSync; i ++) {
			EASEmail currMessage = changedList.get(i);
			boolean readLocal, readServer;
			int flagsToUpdate = 0;
			int flagsToUpdateValue = 0;
			
			final int flags = currMessage.getFlags();
			
			// Bit 2 takes priority: such a message gets a delete command, and its read and
			// follow-up bits are not examined.
			if ((flags & 2) == 2) {
				String exchangeId = currMessage.getExchangeId();

				// Only start building the changes block when we have changes to report
				if (!startedChangesBlock) {
					wbxml.start(22); // commands
					startedChangesBlock = true;
				}
				// Delete the email from the server
				wbxml.start(9);
				wbxml.send(13, exchangeId);
				wbxml.end();
				
				// Set flags to update email in local db
				flagsToUpdate |= 0x80;
				flagsToUpdateValue |= 0x80;
			}
			
			else {				
				// The local read state (bit 0x40) is compared with the server read state (bit 1).
				// A mismatch, or bit 0x10000, produces one change command carrying whichever of
				// the two was detected.
				if ((flags & 0x40) == 64) readLocal = true;
				else readLocal = false;
				
				if ((flags & 1) == 1) readServer = true;
				else readServer = false;

				if (readLocal != readServer || (flags & 0x10000) == 65536) {
					// Only start building the changes block when we have changes to report
					if (!startedChangesBlock) {
						wbxml.start(22); // commands
						startedChangesBlock = true;
					}
					// Refer to the email's exchange id
					wbxml.start(8); // change
					wbxml.send(13, currMessage.getExchangeId());
					wbxml.start(29); // application data
					
					// follow-up flag changed
					if ((flags & 0x10000) == 65536) {
						// With bit 0x8000, status 1 is sent with the completion date written
						// twice. With bit 0x4000, status 2 is sent with the subject. With neither,
						// the flag element goes out empty.
						wbxml.start(570);
						if ((flags & 0x8000) == 32768) {
							wbxml.send(571, "1");
							wbxml.send(573, currMessage.getFollowUpType());
							Date completeDate = currMessage.getFollowUpCompleteDate();
							// Long form, for example 2011-01-30T13:23:46.000Z.
							String completeDateStr = BuildDateTimeString(completeDate, false);
							wbxml.send(574, completeDateStr);
							wbxml.send(2315, completeDateStr);
						}
						else if ((flags & 0x4000) == 16384) {
							wbxml.send(571, "2");
							String messageSubject = currMessage.getSubject();
							// A null subject is sent as an empty string.
							wbxml.send(2336, messageSubject == null ? "" : messageSubject);
							wbxml.send(573, currMessage.getFollowUpType());
						}
						wbxml.end(); // follow-up flag
						flagsToUpdate |= 0x40000;
						flagsToUpdateValue |= 0x40000;
					}
					if (readLocal != readServer) {
						if (readLocal) wbxml.send(533, "1");
						else wbxml.send(533, "0");
						flagsToUpdate |= 0x100;
						flagsToUpdateValue |= 0x100;
					}
					wbxml.end(); // application data
					wbxml.end(); // change
				}
				
				// Bit 0x20 adds its own command independently of the change above, so one message
				// can produce both a change and this command.
				if ((flags & 0x20) == 32) {
					// Only start building the changes block when we have changes to report
					if (!startedChangesBlock) {
						wbxml.start(22); // commands
						startedChangesBlock = true;
					}
					wbxml.start(10);
					wbxml.send(13, currMessage.getExchangeId());
					wbxml.end();
					flagsToUpdate |= 0x20000;
					flagsToUpdateValue |= 0x20000;
				}
			}
			
			// The store is touched only when this message produced at least one command.
			if (flagsToUpdate > 0) {
				synchronized (mEmailMgr) {
					mEmailMgr.updateEmailFlagsByLocalId(currMessage.getLocalId(), flagsToUpdate, flagsToUpdateValue);
				}
			}
		} // End of message loop
		
		if (startedChangesBlock) wbxml.end();
	}
	
	/**
	 * Formats Date objects to a date string ending in 'Z':
	 * 	example output - 2011-01-30T13:23:46.000Z (or 20110130T132346Z in compressed form)
	 * 
	 * @param date
	 * @param compressForm
	 * @return String
	 */
	private String BuildDateTimeString(Date date, boolean compressForm) {
		String timeFormat;
		if (compressForm) timeFormat = "yyyyMMdd'T'HHmmss'Z'";
		else timeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		// A new formatter is made per call. No time zone is set on it, so the fields come from the
		// default zone, and the Z is literal pattern text.
		SimpleDateFormat mDateDisplayTime = new SimpleDateFormat(timeFormat);
		return mDateDisplayTime.format(date);
	}
	
	/**
	 * Helper function to build the ping command
	 * @return HttpPost containing a Ping command
	 */
	private HttpPost BuildPingCommand() throws IOException {
		logV(0, "BuildPingCommand() - Interval: " + mPingInterval);
		
		String uri = ConfigureURI("Ping");
		HttpPost method = ConfigureHttpClient(uri, false);
				
		ByteArrayOutputStream postdata = new ByteArrayOutputStream();
		final WbxmlParser wbxml = new WbxmlParser();
		// Used to limit number of folders to push on
		final int maxFolders = mPrefs.getInt("push_max_folders", -1);
		int currFolderCount = 0;
		
		// The cursor is closed only after the request entity has been built.
		final Cursor syncingFolders = Folders.getSyncingEmailFolderSet(mCr);
		
		// Initialize the byte builder with Doctype
        wbxml.setOutput(postdata);
        
        // Build Ping command in Wbxml
        wbxml.start(3333);
    	wbxml.send(3336, Integer.toString(mPingInterval, 10));
        
        // Specify what folders we would like to check for changes in
        wbxml.start(3337);
        
	    // Add Contacts to the ping
	    if (mPrefs.getBoolean("sync_contacts_enabled", true)) {
	    	wbxml.start(3338);
		    wbxml.send(3339, Folders.getExchangeIdByType(mCr, 9));
		    wbxml.send(3340, "Contacts");
		    wbxml.end();
		    currFolderCount ++;
	    }
	    
	    // Add Calendar to the ping
	    if(mPrefs.getBoolean("sync_calendar_enabled", true)){
	    	wbxml.start(3338);
			wbxml.send(3339, Folders.getExchangeIdByType(mCr, 8));
			wbxml.send(3340, "Calendar");
			wbxml.end();
			currFolderCount ++;
	    }

	    // Add Tasks to the ping
	    if(mPrefs.getBoolean("sync_tasks_enabled", true)){
	    	wbxml.start(3338);
			wbxml.send(3339, Folders.getExchangeIdByType(mCr, 7));
			wbxml.send(3340, "Tasks");
			wbxml.end();
			currFolderCount ++;
	    }
		
		if (mPrefs.getBoolean("sync_email_enabled", true)) {
			// Add Syncing Email Folders to Ping
			if (syncingFolders != null && syncingFolders.moveToFirst() && syncingFolders.getCount() > 0) {
				// Email folders are added until the cursor ends, the sync is stopped or the count
				// reaches maxFolders. For example, a limit of 5 with the three other folders on
				// leaves room for 2 email folders.
				while (!syncingFolders.isAfterLast() && !mStopSync && (maxFolders == -1 || currFolderCount < maxFolders)) {
					wbxml.start(3338);
					wbxml.send(3339, syncingFolders.getString(syncingFolders.getColumnIndex("exchange_id"))); 
					wbxml.send(3340, "Email"); 
					wbxml.end();
					currFolderCount ++;
					syncingFolders.moveToNext();
				}
			}
		}
	    
		wbxml.end(); // end folders
	    wbxml.end(); // end ping
	    
        // The buffered WBXML bytes become the POST body, sent with the ActiveSync WBXML content
        // type.
        ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
        
        postdata.close();
        in.setContentType("application/vnd.ms-sync.wbxml");
        
        method.setEntity(in);
        
        if (syncingFolders != null) syncingFolders.close();
        
        return method;
    }
	
	/**
	 * Builds the request for fetching an Email using ItemOperations
	 * @return HttpPost containing a Fetch command
	 */
	private HttpPost BuildItemOperationsFetchEmailCommand(EASEmail message) throws IOException {
		logV(0, "BuildItemOperationsFetchEmailCommand()");
		
		String uri = ConfigureURI("ItemOperations");
		
		HttpPost method = ConfigureHttpClient(uri, false);
		
		ByteArrayOutputStream postdata = new ByteArrayOutputStream();
		final WbxmlParser wbxml = new WbxmlParser();
		
		// Initialize the byte builder with Doctype
        wbxml.setOutput(postdata);
        
        // Build ItemOperations command in Wbxml
        wbxml.start(5125);
        
        // Build fetch request
        wbxml.start(5126);
        // The message's parent folder row id is mapped to that folder's Exchange id for the
        // collection tag.
        String inboxFolderId = Folders.getExchangeIdByRowId(mCr, message.getParentFolderRow());
        
        wbxml.send(5127, "Mailbox");
        wbxml.send(18, inboxFolderId);
        wbxml.send(13, message.getExchangeId());
        wbxml.start(5128); // options
        	// Two body preferences are sent, plain text first and HTML second.
        	wbxml.start(4357); // body preference
        		wbxml.send(4358, "1"); // Plaintext requested
        	wbxml.end(); // body preference
	        
        	wbxml.start(4357); // body preference
        		wbxml.send(4358, "2"); // HTML requested
        	wbxml.end(); // body preference
        wbxml.end(); // options
        wbxml.end(); // fetch
        
        wbxml.end(); // item operations
        
        ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
        
        postdata.close();
        in.setContentType("application/vnd.ms-sync.wbxml");
        
        method.setEntity(in);
        
        return method;
	}
	
	/**
	 * Helper function to create our base URI for EAS
	 * @return String representing the URI
	 */
	private String ConfigureURI(final String easCommand) {
		final StringBuilder uri = new StringBuilder(128);
		// Both settings default to empty strings when absent.
		String userName = mPrefs.getString("user_name_preference", "");
		String serverName = mPrefs.getString("server_preference", "");
		String deviceId = "08111977";
		
		// SSL is on unless the setting is explicitly false.
		if (mPrefs.getBoolean("ssl_preference", true)) {
			uri.append("https://");
		}
		
		else {
			uri.append("http://");
		}
		
		// The lookup holds the SyncEngine monitor. Any RuntimeException, including a null id
		// reaching contains, keeps the fixed default id; otherwise spaces are stripped from the
		// id.
		synchronized (mSyncEngine) {
			try {
				TelephonyManager telMgr = (TelephonyManager)mSyncEngine.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = telMgr.getDeviceId();
				if (deviceId.contains(" ")) {
					deviceId = deviceId.replaceAll(" ", "");
				}		
			} catch (RuntimeException e) {
				// no telephony service, keep the default device id
			}
		}
		
		// The address is built as scheme, server name and the ActiveSync path, followed by the
		// User, DeviceId and DeviceType query parameters and, when a command is given, Cmd.
		uri.append(serverName);
		uri.append("/Microsoft-Server-ActiveSync?");
		uri.append("User=");
		// The user name goes through StandardizeURLString before it is placed in the query.
		uri.append(StandardizeURLString(userName));
		uri.append("&DeviceId=");
		uri.append(deviceId);
		// The model is reduced to letters and digits; a model made only of other characters
		// becomes empty and falls back to "Android".
		String deviceType = Build.MODEL.replaceAll("[^a-zA-Z0-9]", "");
		if (deviceType == null || deviceType.length() == 0) { // Add a fallback
			deviceType = "Android";
		}
		uri.append("&DeviceType=" + deviceType);
		
		// A null command omits the Cmd parameter entirely.
		if (easCommand != null) {
			uri.append("&Cmd=");
			uri.append(easCommand);
		}
		
		return uri.toString();
	}
	
	/**
	 * Helper function to configure a OPTIONS request to discover Exchange supported versions
	 * @param uri
	 * @return HttpOptions request for the given uri
	 */
	private HttpOptions ConfigureHttpOptions(final String uri) {
		HttpOptions method;
		
		// Never send PolicyKey with an OPTIONS request
		if (mHttpRequestInterceptor == null) {
			mHttpRequestInterceptor = new EASRequestInterceptor(false);
		}
		else mHttpRequestInterceptor.setSendPolicyKey(false);
		
		// The whole URI is passed through StandardizeURLString before the request object is
		// created.
		String s = StandardizeURLString(uri);
        
		method = new HttpOptions(s);
		
		return method;
	}
}
