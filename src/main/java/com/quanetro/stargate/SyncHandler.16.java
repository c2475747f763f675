/*
 * Parses recurrence and meeting-exception elements from a WBXML stream and writes events,
 * attendees and reminders to the calendar content provider; it also reads attendees and reminders
 * back. Each parse loop pulls events from WbxmlParser and tracks nesting depth with a counter. A
 * loop stops when a closing event arrives at depth zero or when mStopSync is set.
 * parseMeetingException fills a DMeetingExceptionData, fills in missing fields from the parent
 * meeting, then inserts the exception as an event linked to the parent. The clear methods delete
 * by the same event_id and originalEvent keys that the insert methods write.
 */
package com.quanetro.stargate;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import com.quanetro.calendar.Calendar;
import java.io.IOException;
import java.util.Date;

public class SyncHandler extends Handler {

	/**
	 * Checked by every parse loop; once true, a loop exits at its next pass, and
	 * parseMeetingException then leaves without inserting anything.
	 */
	private boolean mStopSync = false;

	/**
	 * Stored as _sync_account on each inserted exception event, which ties the row to this
	 * account.
	 */
	private final String mExchangeDataId;

	/**
	 * Holds the meeting fields plus the replaced occurrence's original start and a deleted flag;
	 * it starts as a non-deleted exception with no original start.
	 */
	private class DMeetingExceptionData extends DMeetingData {
		Date mExceptionOrigStartDate;
		boolean mIsDeletedException;
		private DMeetingExceptionData() {
			super();
			mExceptionOrigStartDate = null;
			mIsDeletedException = false;
		}
	}
	
	/**
	 * Copies recognized tag values into rData until the closing event that matches the enclosing
	 * element. inToken counts nested openings, so inner closings decrement it instead of ending
	 * the loop. Unrecognized tags are ignored, and a non-numeric value makes Short.valueOf throw
	 * NumberFormatException, which propagates to the caller.
	 */
	private void parseRecurrenceData( WbxmlParser wbxml, DRecurrenceData rData ) throws IOException {
		int inToken = 0;
		boolean done = false;
		while(!done && !mStopSync){
			switch(wbxml.nextEvent()){
			case 1:
				inToken++;
				break;
			case 2:
				if (inToken == 0 ) {
					done = true;
					break;
				}
				inToken--;
				break;
			case 3:
			{
				String tag = wbxml.getTagName();
				String value = wbxml.getValue();
				// Tag names are parsed as hexadecimal and compared with decimal case labels; a tag
				// name that is not valid hex throws NumberFormatException.
				switch(Integer.parseInt(tag,16)){
				case 1052:
					rData.mType = Short.valueOf(value).shortValue(); break;
				case 1053:
					rData.mUntilTime = value; break;
				case 1054:
					rData.mOccurences = Short.valueOf(value); break;
				case 1055:
					rData.mInterval = Short.valueOf(value); break;
				case 1056:
					rData.mDayOfWeek = Short.valueOf(value).shortValue(); break;
				case 1057:
					rData.mDayOfMonth = Short.valueOf(value); break;
				case 1058:
					rData.mWeekOfMonth = Short.valueOf(value); break;
				case 1059:
					rData.mMonthOfYear = Short.valueOf(value); break;
				}
				break;
			}
			default:
				break;
			}
		}		
	}

	/**
	 * Writes one organizer row with relationship 2, then one row per attendee with relationship 1,
	 * all with status and type 0. When apptId is -1 it writes nothing. Names are read at the same
	 * index as emails, so both lists must have the same length.
	 */
	private void insertAttendees( ContentResolver calDb, long apptId, DMeetingData meetingData )
	{
		if ( apptId == -1L )
			return;
		// organizer row (relationship 2)
		ContentValues eData = new ContentValues();
		eData.put( "event_id", apptId );
		eData.put( "attendeeEmail", meetingData.mOrganizerEmail );
		eData.put( "attendeeName", meetingData.mOrganizerName );
		eData.put( "attendeeStatus", 0 );
		eData.put( "attendeeType", 0 );
		eData.put( "attendeeRelationship", 2 );
		calDb.insert( Calendar.Attendees.CONTENT_URI, eData);

		// attendee rows (relationship 1)
		for( int i = 0; i < meetingData.mAttendeeEmails.size(); ++i )
		{
			eData = new ContentValues();
			eData.put( "event_id", apptId );
			eData.put( "attendeeEmail", meetingData.mAttendeeEmails.get(i) );
			eData.put( "attendeeName", meetingData.mAttendeeNames.get(i) );
			eData.put( "attendeeStatus", 0 );
			eData.put( "attendeeType", 0 );
			eData.put( "attendeeRelationship", 1 );
			calDb.insert( Calendar.Attendees.CONTENT_URI, eData);
		}
	}

	/**
	 * Removes every attendee row of the event, including the organizer row, so a later
	 * insertAttendees does not add duplicates.
	 */
	private void clearOldAttendees( ContentResolver calDb, long apptId )
	{
		calDb.delete( Calendar.Attendees.CONTENT_URI, "event_id = ?", new String[] { String.valueOf(apptId)} );
	}
	
	/**
	 * parseMeetingException stores the parent's mExchange_id in originalEvent, so passing that id
	 * here removes the exceptions written for that parent in this calendar.
	 */
	private void clearOldMeetingExceptions(ContentResolver calDb, long calId, String uId) {
		// call provider to delete old exception events with this UID
		calDb.delete(Calendar.Events.CONTENT_URI, "(originalEvent = ?) and (calendar_id = ?)", new String[] {uId, String.valueOf(calId)});
	}

	private void clearOldMeetingAlarm(ContentResolver calDb, long apptId) {
		calDb.delete(Calendar.Reminders.CONTENT_URI, "event_id = ?", new String[] {String.valueOf(apptId)});
	}

	/**
	 * Inserts a single reminder row with method 1; the minutes string is stored as given.
	 */
	private void addMeetingReminder(ContentResolver calDb, long apptId, String reminderMinutes) {
		ContentValues eData = new ContentValues();
		eData.put("minutes", reminderMinutes);
		eData.put("event_id", apptId);
		eData.put("method", 1);
		calDb.insert(Calendar.Reminders.CONTENT_URI, eData);
	}

	/**
	 * Rebuilds the organizer and attendee lists from stored rows. A row with relationship 2 sets
	 * the organizer fields. Other rows are appended only when their trimmed email is non-empty, so
	 * each name stays paired with its email. Rows are added to whatever the lists already hold.
	 */
	private void getAttendeesFromDb(ContentResolver calDb, String id, DMeetingData mdData)
	{
		Cursor c = calDb.query(Calendar.Attendees.CONTENT_URI, 
				new String[] {"attendeeEmail", 
				"attendeeName", 
				"attendeeRelationship" }, 
				"(Attendees.EVENT_ID = ? )", 
				new String[] {id}, 
				null);
		try {
			if (c != null) {
				int emailCol = c.getColumnIndex("attendeeEmail");
				int nameCol = c.getColumnIndex("attendeeName");
				int relCol = c.getColumnIndex("attendeeRelationship");
				// On an empty cursor this leaves it after the last row, so the loop runs zero
				// times.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String email = c.getString(emailCol);
					if (email != null) email = email.trim();
					String name = c.getString(nameCol);
					int relation = c.getInt(relCol);
					if (relation == 2) {
						mdData.mOrganizerEmail = email;
						mdData.mOrganizerName = name;
					} else if (email != null && !email.equals(""))
					{
						mdData.mAttendeeEmails.add(email);
						mdData.mAttendeeNames.add(name);
					}
					c.moveToNext();
				}
			}
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * Only the first row is read when several exist, and the finally block closes the cursor even
	 * on the early return.
	 */
	private int getMeetingReminder(ContentResolver calDb, String id) {
		// Query reminder table for this event. If not found, return -1.
		// Otherwise return reminderMinutes.
		Cursor rc = calDb.query(Calendar.Reminders.CONTENT_URI,
				new String[] { "minutes" },
				"(Reminders.EVENT_ID = ? )", 
				new String[] {id}, null);
		try {
			if (rc != null && rc.getCount() != 0) {
				rc.moveToFirst();
				return rc.getInt(rc.getColumnIndex("minutes"));
			}
		} 
		finally {
			if (rc != null)
				rc.close();
		}
		return -1;
	}

	/**
	 * Collects one exception from the stream and inserts it when its closing event arrives at
	 * depth zero. Fields the exception omits come from parentMeetingData, so the parent's start
	 * and end dates must already be set.
	 */
	private void parseMeetingException(WbxmlParser wbxml, ContentResolver calDb, long calId, DMeetingData parentMeetingData ) throws IOException {
		int inToken = 0;
		boolean done = false;
		boolean exceptionReminder = false;
		DMeetingExceptionData meetingData = new DMeetingExceptionData();
		while(!done && !mStopSync){
			switch(wbxml.nextEvent()){
			case 1:{
				String tag = wbxml.getTagName();
				// Seeing this opening tag anywhere inside the exception stops the parent's
				// reminder from being inherited, even if no minutes follow.
				if (Integer.parseInt(tag,16)==1060 ) {
					exceptionReminder = true;
				}
				inToken++; 
				break;
			}
			case 2:
				if (inToken == 0 ) {
					done = true;
					// fill in blank spots with info from the parent,
					//	best approximations to use if we don't parse it from the exception
					if (meetingData.mTimeZone == null && parentMeetingData.mTimeZone !=null) meetingData.mTimeZone = parentMeetingData.mTimeZone;
					if (meetingData.mAllDay == null && parentMeetingData.mAllDay !=null) meetingData.mAllDay = parentMeetingData.mAllDay;
					if (meetingData.mBody == null && parentMeetingData.mBody !=null) meetingData.mBody = parentMeetingData.mBody;
					if (meetingData.mSubject == null && parentMeetingData.mSubject !=null) meetingData.mSubject = parentMeetingData.mSubject;
					if (meetingData.mLocation == null && parentMeetingData.mLocation !=null) meetingData.mLocation = parentMeetingData.mLocation;
					if (meetingData.mPrivateFlag == null && parentMeetingData.mPrivateFlag !=null) meetingData.mPrivateFlag = parentMeetingData.mPrivateFlag;
					if (meetingData.mShowTimeAs == null && parentMeetingData.mShowTimeAs !=null) meetingData.mShowTimeAs = parentMeetingData.mShowTimeAs;
					if (!exceptionReminder && meetingData.mReminderMinutes == null && parentMeetingData.mReminderMinutes !=null ) meetingData.mReminderMinutes = parentMeetingData.mReminderMinutes;
					// Without its own start, the exception keeps the original occurrence time.
					if ( meetingData.mDateStart == null ) meetingData.mDateStart = meetingData.mExceptionOrigStartDate;
					if ( meetingData.mDateEnd == null ) {
						meetingData.mDateEnd = new Date();
						// The end keeps the parent's duration: a parent running 10:00 to 11:30 and
						// an exception starting at 14:00 gives an end of 15:30.
						meetingData.mDateEnd.setTime((meetingData.mDateStart.getTime() + (parentMeetingData.mDateEnd.getTime()-parentMeetingData.mDateStart.getTime())));
					}
					if ( meetingData.mIsDeletedException ) 
						logV(0, "delete exception on " + meetingData.mExceptionOrigStartDate);
					else
						logV(0, "exception on " + meetingData.mExceptionOrigStartDate);
					// Called before GetContentData and the dtstart and dtend puts, so any change
					// it makes to meetingData reaches the row.
					ConvertTimeToUTCForAllDayEvents( meetingData.mExceptionOrigStartDate, meetingData );
					ContentValues apptValues = meetingData.GetContentData();
					apptValues.put("calendar_id", Long.toString(calId) );
					apptValues.put("dtend", meetingData.mDateEnd.getTime() );
					apptValues.put("dtstart", meetingData.mDateStart.getTime() );
					// Updates links to MasterEvent
					apptValues.put("originalEvent", parentMeetingData.mExchange_id );
					// The replaced occurrence's start, which ties this row to a single instance of
					// the parent series.
					apptValues.put("originalInstanceTime", meetingData.mExceptionOrigStartDate.getTime() );
					apptValues.put("originalAllDay", parentMeetingData.mAllDay );
					// deleted exceptions are stored as canceled instances
					if ( meetingData.mIsDeletedException ) {
						apptValues.put( "eventStatus", 2);
					} else {
						apptValues.put( "eventStatus", 1);
					}
					if ( meetingData.mReminderMinutes != null ) 
						apptValues.put( "hasAlarm", "1" );
					else
						apptValues.put( "hasAlarm", "0" );
					// associate exception with account
					apptValues.put("_sync_account", mExchangeDataId);
					Uri res = calDb.insert(Calendar.Events.CONTENT_URI, apptValues);
					// Reads the new row's id from the Uri returned by insert.
					long apptId = ContentUris.parseId(res);
					if ( apptId != -1L && !meetingData.mIsDeletedException ) {
						// add the reminder if this is not a deleted exception
						if ( meetingData.mReminderMinutes != null ) {
							addMeetingReminder(calDb, apptId, meetingData.mReminderMinutes);
						}
					}
					// clear the dirty flag
					calDb.update(
							Uri.withAppendedPath(Calendar.Events.CLEAR_DIRTY_FLAG_URI, Long.toString(apptId)),
							null,
							null,
							null);
					// end of insert for exception meeting
				} else {
					inToken--;
				}
				break;
			case 3:
			{
				String tag = wbxml.getTagName();
				String value = wbxml.getValue();
				int tagInt = Integer.parseInt(tag,16);
				// Only tags that saveMeetingValue does not accept reach the exception-specific
				// cases below.
				if ( !saveMeetingValue(tagInt, value, meetingData, true) ) {
					switch(tagInt){
					case 1045:
						// Only the exact value "1" marks the occurrence as deleted; any other
						// value clears the flag.
						if ( value.equals("1") )
							meetingData.mIsDeletedException = true;
						else
							meetingData.mIsDeletedException = false;
						break;
					case 1046:
						meetingData.mExceptionOrigStartDate = ParseDateTime(value, true); break;
					}
				}
			}
			} // end switch
		} // end while
	}

}
