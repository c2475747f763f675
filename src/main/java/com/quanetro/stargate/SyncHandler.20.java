/*
 * Holds the per-account Exchange ActiveSync state: a shared stop flag, an error code and
 * description, plus nested holders that turn parsed meeting, task and recurrence data into
 * ContentValues and recurrence-rule strings. SendMeetingResponse encodes a WBXML MeetingResponse,
 * posts it and follows temporary redirects until it gets a final status; any failure sets
 * mStopSync and mError instead of throwing. The Build* methods write the MIME part that carries a
 * TNEF meeting request or response, base64 encoded, with one correlator string shared between the
 * part header and the TNEF payload.
 */
package com.quanetro.stargate;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.text.format.Time;
import com.quanetro.calendar.EventRecurrence;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

public class SyncHandler extends Handler {

	/**
	 * Counts change notifications per data type that turned out to carry nothing; HasInfiniteSync
	 * reports true once any single counter reaches MAX_FALSE_NOTIFICATIONS (5), regardless of the
	 * others.
	 */
	private static class CFailureData {
		
		private static final int MAX_FALSE_NOTIFICATIONS = 5; 
		private int mFalseEMailChangeNotificationCount;
		private int mFalseContactsChangeNotificationCount;
		private int mFalseTasksChangeNotificationCount;
		private int mFalseCalendarChangeNotificationCount;
		
		public CFailureData () { 
			mFalseEMailChangeNotificationCount = 0; 
			mFalseContactsChangeNotificationCount = 0; 
			mFalseTasksChangeNotificationCount = 0; 
			mFalseCalendarChangeNotificationCount = 0; 
		}
		
		public void ResetFalseEMailChangeNotificationCount () { mFalseEMailChangeNotificationCount = 0; }
		public void ResetFalseContactsChangeNotificationCount () { mFalseContactsChangeNotificationCount = 0; }
		public void ResetFalseTasksChangeNotificationCount () { mFalseTasksChangeNotificationCount = 0; }
		public void ResetFalseCalendarChangeNotificationCount () { mFalseCalendarChangeNotificationCount = 0; }
		
		public void IncrementFalseEMailChangeNotificationCount () { mFalseEMailChangeNotificationCount++; }
		public void IncrementFalseContactsChangeNotificationCount () { mFalseContactsChangeNotificationCount++; }
		public void IncrementFalseTasksChangeNotificationCount () { mFalseTasksChangeNotificationCount++; }
		public void IncrementFalseCalendarChangeNotificationCount () { mFalseCalendarChangeNotificationCount++; }
		
		public boolean HasInfiniteSync () {
			boolean ret = ((mFalseEMailChangeNotificationCount >= MAX_FALSE_NOTIFICATIONS) 
				|| (mFalseContactsChangeNotificationCount >= MAX_FALSE_NOTIFICATIONS)
				|| (mFalseTasksChangeNotificationCount >= MAX_FALSE_NOTIFICATIONS)
				|| (mFalseCalendarChangeNotificationCount >= MAX_FALSE_NOTIFICATIONS));
			
			return ret;
		}
		
	}
	
	private EASEmailManager mEmailMgr = null;
	/**
	 * Shared stop flag: once true, SendMeetingResponse skips sending and ignores further
	 * responses, and it is never cleared here.
	 */
	private boolean mStopSync = false;
	private ContentResolver mCr = null;
	/**
	 * Negative values are set locally, such as -1101 for a missing folder; otherwise it holds the
	 * HTTP status that stopped the sync, and 0 means no error recorded.
	 */
	private int mError = 0;
	private String mErrorDescription = null;
	
	/**
	 * Mutable holder reused across parsed items; Clear resets every field, including both attendee
	 * lists, so one instance can be refilled for the next item.
	 */
	private class DMeetingData {
		
		String mExchange_id = null;	
		String mRow_id = null;
		String mBody = null;		
		Date mDateStart = null; 
		Date mDateEnd = null;
		String mSubject = null;
		String mLocation = null;
		String mPrivateFlag = null;
		String mAllDay = null;
		String mShowTimeAs = null;
		String mUID = null;
		String mReminderMinutes = null;
		
		String mOrganizerName = null;
		String mOrganizerEmail = null;
		
		List<String> mAttendeeEmails = new ArrayList<String>();
		List<String> mAttendeeNames = new ArrayList<String>();
				
		/**
		 * Copied unchanged into "exchangeMeetingStatus"; 0 after Clear.
		 */
		int mExchangeMeetingStatus = 0;
		
		byte [] mTimeZone = null;
		TimeZone mTZ = null;

		public void Clear () {
			mExchange_id = null;
			mRow_id = null;
			mBody = null;
			mDateStart = null;
			mDateEnd = null;
			mSubject = null;
			mLocation = null;
			mPrivateFlag = null;
			mAllDay = null;
			mShowTimeAs = null;
	    	mUID = null;
	    	mReminderMinutes = null;
			
	    	mTimeZone = null;
	    	mTZ = null;
	    	
	    	mOrganizerName = null;
	    	mOrganizerEmail = null;
	    	
	    	mAttendeeEmails.clear();
	    	mAttendeeNames.clear();
	    	
	    	mExchangeMeetingStatus = 0;
		}
		
		public ContentValues GetContentData () {
			
	    	ContentValues apptProps = new ContentValues();
	    	// Default zone first; it is replaced by "UTC" below only when the event really
	    	// qualifies as all day.
	    	apptProps.put("eventTimezone", TimeZone.getDefault().getID());
	    	
			// BodyData
			if ( mBody != null )
				apptProps.put("description", mBody);
			else
				apptProps.put("description", "");
			
			// Subject
			if ( (mSubject != null) && (mSubject.compareTo(" ") != 0) )
				apptProps.put("title", mSubject);
			else
				apptProps.put("title", "");
			
			// Location
			if ( (mLocation != null) && (mLocation.compareTo(" ") != 0) )
				apptProps.put("eventLocation", mLocation);
			else
				apptProps.put("eventLocation", "");

			// allDay: is this event okay to be set as all day ?
			if ( (mAllDay != null) && (mAllDay.compareTo("1") == 0) ) {
				// mDateStart and mDateEnd must both be set whenever mAllDay is "1", because they
				// are read here without a null check.
				long diffInMiliseconds = mDateEnd.getTime() - mDateStart.getTime();
				
				SyncHandler.this.logV(0, "dateEnd: " + mDateEnd.toGMTString());
				SyncHandler.this.logV(0, "dateStart: " + mDateStart.toGMTString());
				
				// only whole days (at least one) qualify as all day
				boolean okay = ((diffInMiliseconds < 86400000L)
									|| ((diffInMiliseconds % 86400000L) != 0)) ? false : true;  
				
				// Example: start 00:00, end 00:00 three days later gives 259200000 ms, an exact
				// multiple of 86400000, so it stays all day; a 23-hour span is below one day and
				// is demoted.
				if ( okay ) {
					apptProps.put("allDay", mAllDay);
					apptProps.put("eventTimezone", "UTC");
					
					// The converted dates are not put into these values here, so a caller reading
					// mDateStart and mDateEnd after this call sees them as
					// ConvertTimeToUTCForAllDayEvents left them.
					ConvertTimeToUTCForAllDayEvents(mDateStart, this);
					ConvertTimeToUTCForAllDayEvents(mDateEnd, this);
				}
				else {
					// Also changes the holder itself, so later reads of mAllDay agree with the
					// value written out.
					mAllDay = "0";
					apptProps.put("allDay", "0");
				}
			}
			else
				apptProps.put("allDay", "0");
			
            // private
            if ( mPrivateFlag != null )
            	apptProps.put("visibility", mPrivateFlag);
            else
            	apptProps.put("visibility", "0");
            
            // show time as
            if( mShowTimeAs != null )
            	apptProps.put("transparency", mShowTimeAs);
            else
            	apptProps.put("transparency", "0");
            
            // uid
            if ( mUID != null )
            	apptProps.put("_sync_version", mUID);
            
            // exchange meeting status
            apptProps.put("exchangeMeetingStatus", mExchangeMeetingStatus);
            
            return apptProps;
		}

	}

	/**
	 * Task counterpart of DMeetingData: the same reuse pattern, with Clear also emptying
	 * mCategories.
	 */
	private class DTasksData {
		
		String mExchange_id = null;	
		String mRow_id = null;
		String mBody = null;		
		Date mStartDate = null; 
		Date mDueDate = null; 
		String mSubject = null;
		String mPrivateFlag = null;
		String mPriority = null;
		String mCompleted = null;
		Date mCompletedDate = null;
		Date mReminderTime = null; 
		
		ArrayList<String> mCategories = new ArrayList<String>(0);
		
		public void Clear () {
			mExchange_id = null;
			mRow_id = null;
			mBody = null;
			mStartDate = null;
			mDueDate = null;
			mSubject = null;
			mPrivateFlag = null;
			mPriority = null;
			mCompletedDate = null;
			mCompleted = null;
			mReminderTime = null;
			
			mCategories.clear();
		}
		
		/**
		 * Returns null when there are no categories. Every put uses the same "name" key and
		 * replaces the previous one, so with categories "A" and "B" the returned values hold only
		 * "B".
		 */
		public ContentValues GetCategoryContentData () {
			ContentValues catProps = null;
			int currcnt = 0;
			int num = mCategories.size();
			
			if ( num > 0 ) {
				catProps = new ContentValues();
				for ( currcnt=0 ; currcnt<num ; currcnt++ ) {
					SyncHandler.this.logV(0, "*** name: " + mCategories.get(currcnt));
					catProps.put("name", mCategories.get(currcnt));
				}
			}
			return catProps;
		}
		
		public ContentValues GetTaskContentData () {
			
			ContentValues taskCV = new ContentValues();

			// BodyData
			if ( mBody != null )
				taskCV.put("body", mBody);
			else
				taskCV.put("body", "");
			
			// Subject
			if ( (mSubject != null) && (mSubject.compareTo(" ") != 0) )
				taskCV.put("subject", mSubject);
			else
				taskCV.put("subject", "");

			// Absent dates are written as 0 rather than left out, so every row always has all four
			// date columns.
			if ( mDueDate != null )
				taskCV.put("due_date", mDueDate.getTime());
			else
				taskCV.put("due_date", 0);
			
			if ( mStartDate != null )
				taskCV.put("start_date", mStartDate.getTime());
			else
				taskCV.put("start_date", 0);
			
			// Only mCompletedDate is written, under "completed"; mCompleted never reaches the
			// values.
			if ( mCompletedDate != null )
				taskCV.put("completed", mCompletedDate.getTime());
			else
				taskCV.put("completed", 0);
			
			if ( mReminderTime != null )
				taskCV.put("reminder_time", mReminderTime.getTime());
			else
				taskCV.put("reminder_time", 0);
			
            // private
            if ( mPrivateFlag != null )
            	taskCV.put("private", mPrivateFlag);
            else
            	taskCV.put("private", "0");
            
            // priority
            if( mPriority != null )
            	taskCV.put("priority", mPriority);
            else
            	taskCV.put("priority", "1");
			
			return taskCV;
		}
	}
	
	/**
	 * Recurrence fields as parsed; GetRecurrenceString turns them into an EventRecurrence rule
	 * string. mType holds an EMeetingRepeatType ordinal, so the enum order must not change.
	 */
	private static class DRecurrenceData {
		
		public int mType = EMeetingRepeatType.eRepeatNone.ordinal();
		public String mUntilTime = null;
		public short mOccurences = 0;
		public short mInterval = 0;
		public int mDayOfWeek = 0;	
		public short mDayOfMonth = 0;		
		public short mWeekOfMonth = 0;
		public short mMonthOfYear = 0;
		
		public enum EMeetingRepeatType {
			ERepeatDaily,
			ERepeatWeekly,
			ERepeatMonthlyByDate, // Repeat day X of every Y months
			ERepeatMonthlyByDays, // Repeat the Nth day of every Y months
			ERepeatYearlyByDate,
			ERepeatYearlyByDays, // Repeat the Nth day of X every Y years
			eRepeatNone
		}
		
		/**
		 * Bit masks combined in mDayOfWeek; EWeekdayMask is Monday to Friday (0x3E) and
		 * EAnyDayMask is all seven bits (0x7F).
		 */
		public enum EDaysOfTheWeek {
			EDaySundayMask((short)0x0001),
			EDayMondayMask((short)0x0002),
			EDayTuesdayMask((short)0x0004),
			EDayWednesdayMask((short)0x0008),
			EDayThursdayMask((short)0x0010),
			EDayFridayMask((short)0x0020),
			EDaySaturdayMask((short)0x0040),
			EWeekdayMask((short)0x003E),
			EAnyDayMask((short)0x007F);
			
			private short code;
			
			EDaysOfTheWeek(short code) {
				this.code = code;
			}

			public short getCode() {
				return code;
			}
		}

		/**
		 * Interval 0 means no recurrence and yields null; null is also returned for a monthly or
		 * yearly rule naming more than one weekday. May write mDayOfMonth as a side effect.
		 */
		public String GetRecurrenceString () {

			int dayOfWeekCount = 0;
			int dayOfWeekFlag = 0;
			
			// no recurrence info: return null
			if ( mInterval == 0 )
				return null;

			EventRecurrence recurr = new EventRecurrence();
			
			// An interval of 1 is left unset, so the rule falls back to the default interval.
			if ( mInterval > 1 )
				recurr.interval = mInterval;
			
			// occurences
			recurr.count = mOccurences;
			
			// week start is the locale's first day of the week
			java.util.Calendar c=java.util.Calendar.getInstance();
			recurr.wkst = EventRecurrence.calendarDay2Day(c.getFirstDayOfWeek());
			
			// The until value is kept only when its parsed year is before 2037; otherwise it is
			// dropped and the rule has no end date. A string that Time.parse cannot read throws
			// here.
			if ( mUntilTime != null ) {
				Time endTime = new Time();
				endTime.parse(mUntilTime);
				if ( endTime.year < 2037 )
					recurr.until = mUntilTime.toString();
			}
			
			// ERepeatYearlyByDate, ERepeatYearlyByDays and eRepeatNone all satisfy the final ">="
			// test and map to YEARLY.
			if ( mType == EMeetingRepeatType.ERepeatDaily.ordinal() )
				recurr.freq = EventRecurrence.DAILY;
			else if ( mType == EMeetingRepeatType.ERepeatWeekly.ordinal() )
				recurr.freq = EventRecurrence.WEEKLY;
			else if ( (mType == EMeetingRepeatType.ERepeatMonthlyByDate.ordinal())
					|| (mType == EMeetingRepeatType.ERepeatMonthlyByDays.ordinal()) )
				recurr.freq = EventRecurrence.MONTHLY;
			else if ( mType >= EMeetingRepeatType.ERepeatYearlyByDate.ordinal() )
				recurr.freq = EventRecurrence.YEARLY;
			
			// days of the week
			// bydayNum is interpreted in the context of a frequency: 
			// it specifies an offset within a unit of frequency, e.g. it could be used with 
			// the MONTHLY frequency to represent the first Tuesday of a month.  
			// The default is each day of the week within the period of a frequency.
			if ( mDayOfWeek != 0 ) {
				int byday[] = null;
				int bydayNum[];
				int bydayNumDefault = 0;
				
				// any day in the first or last week: first or last day of the month
				if ( mDayOfWeek == EDaysOfTheWeek.EAnyDayMask.getCode() ) {
					// Week 1 becomes day 1 of the month and week 5 becomes day -1, the last day;
					// the day-of-month block below then emits it as bymonthday.
					if ( mWeekOfMonth == 1 ) {
						mDayOfMonth = 1;
					}
					else if ( mWeekOfMonth == 5 ) {
						mDayOfMonth = -1;
					}
				}
				else {
					// Only the seven day bits are counted; for example, 0x2A (Monday, Wednesday,
					// Friday) gives a count of 3.
					int mask = mDayOfWeek;
					
					// zero means no recurrence for that day
					// sum the active days
					if ( (EDaysOfTheWeek.EDaySundayMask.getCode() & mask) > 0 )
						dayOfWeekCount++;
					if ( (EDaysOfTheWeek.EDayMondayMask.getCode() & mask) > 0 )
						dayOfWeekCount++;
					if ( (EDaysOfTheWeek.EDayTuesdayMask.getCode() & mask) > 0 )
						dayOfWeekCount++;
					if ( (EDaysOfTheWeek.EDayWednesdayMask.getCode() & mask) > 0 )
						dayOfWeekCount++;
					if ( (EDaysOfTheWeek.EDayThursdayMask.getCode() & mask) > 0 )
						dayOfWeekCount++;
					if ( (EDaysOfTheWeek.EDayFridayMask.getCode() & mask) > 0 )
						dayOfWeekCount++;
					if ( (EDaysOfTheWeek.EDaySaturdayMask.getCode() & mask) > 0 )
						dayOfWeekCount++;
					
					// multiple days are not supported for monthly or yearly recurrences
					if ( (dayOfWeekCount > 1) && 
							((recurr.freq == EventRecurrence.MONTHLY)
								|| (recurr.freq == EventRecurrence.YEARLY)) )
						return null;
					
					byday = new int[dayOfWeekCount];
					mask = mDayOfWeek;
					
					dayOfWeekCount = 0;
					dayOfWeekFlag = mDayOfWeek;
					// Each pass takes the lowest remaining day bit and clears it, so byday is
					// filled in Sunday-to-Saturday order; 0x2A yields MO, WE, FR.
					while ( dayOfWeekCount < byday.length ) {
						if ( (EDaysOfTheWeek.EDaySundayMask.getCode() & dayOfWeekFlag) > 0 ) {
							byday[dayOfWeekCount] = EventRecurrence.SU;
							dayOfWeekFlag &= ~EDaysOfTheWeek.EDaySundayMask.getCode();
						}
						else if ( (EDaysOfTheWeek.EDayMondayMask.getCode() & dayOfWeekFlag) > 0 ) {
							byday[dayOfWeekCount] = EventRecurrence.MO;
							dayOfWeekFlag &= ~EDaysOfTheWeek.EDayMondayMask.getCode();
						}
						else if ( (EDaysOfTheWeek.EDayTuesdayMask.getCode() & dayOfWeekFlag) > 0 ) {
							byday[dayOfWeekCount] = EventRecurrence.TU;
							dayOfWeekFlag &= ~EDaysOfTheWeek.EDayTuesdayMask.getCode();
						}
						else if ( (EDaysOfTheWeek.EDayWednesdayMask.getCode() & dayOfWeekFlag) > 0 ) {
							byday[dayOfWeekCount] = EventRecurrence.WE;
							dayOfWeekFlag &= ~EDaysOfTheWeek.EDayWednesdayMask.getCode();
						}
						else if ( (EDaysOfTheWeek.EDayThursdayMask.getCode() & dayOfWeekFlag) > 0 ) {
							byday[dayOfWeekCount] = EventRecurrence.TH;
							dayOfWeekFlag &= ~EDaysOfTheWeek.EDayThursdayMask.getCode();
						}
						else if ( (EDaysOfTheWeek.EDayFridayMask.getCode() & dayOfWeekFlag) > 0 ) {
							byday[dayOfWeekCount] = EventRecurrence.FR;
							dayOfWeekFlag &= ~EDaysOfTheWeek.EDayFridayMask.getCode();
						}
						else if ( (EDaysOfTheWeek.EDaySaturdayMask.getCode() & dayOfWeekFlag) > 0 ) {
							byday[dayOfWeekCount] = EventRecurrence.SA;
							dayOfWeekFlag &= ~EDaysOfTheWeek.EDaySaturdayMask.getCode();
						}

						dayOfWeekCount++;
					}
					
					// all days go into the byday array w/ the same occurence number
					if ( dayOfWeekCount > 0 ) {
						bydayNum = new int[dayOfWeekCount];
						// The week number becomes the occurrence for every day, with 5 mapped to
						// -1 for the last week; a single Tuesday (0x04) in week 2 gives byday TU
						// with bydayNum 2.
						bydayNumDefault = mWeekOfMonth;
						if ( mWeekOfMonth == 5 )
							bydayNumDefault = -1;
						// With several days and a week number, the position moves to bysetpos and
						// every bydayNum is reset to 0, so the week picks one of the listed days
						// instead of tagging each.
						if ( (dayOfWeekCount > 1) && (mWeekOfMonth != 0) ) {
							int setpos[] = {bydayNumDefault};
							recurr.bysetpos = setpos;
							recurr.bysetposCount = 1;
							
							bydayNumDefault = 0;
						}
						for ( int currcnt=0 ; currcnt<dayOfWeekCount ; currcnt++ )
							bydayNum[currcnt] = bydayNumDefault;
						
						recurr.byday = byday;
						recurr.bydayNum = bydayNum;
					}
					
					recurr.bydayCount = dayOfWeekCount;
				}
			} // days of the week
			
			// day of month
			if ( mDayOfMonth != 0 ) {
				int bymonthday[];
				// A day of month takes over: bydayCount is set back to 0 so any weekday list built
				// above is no longer counted.
				recurr.bydayCount = 0;
				recurr.bymonthdayCount = 1;
				bymonthday = new int[1];
				bymonthday[0] = mDayOfMonth;
				recurr.bymonthday = bymonthday;
			}
			
			// month of year
			if ( mMonthOfYear != 0 ) {
				int bymonth[];
				recurr.bymonthCount = 1;
				bymonth = new int[1];
				bymonth[0] = mMonthOfYear;
				recurr.bymonth = bymonth;
			}
			
			return recurr.toString();
		}
		
	}
	
	/**
	 * One changed or deleted instance of a recurring meeting, identified by its original start
	 * date.
	 */
	private class DMeetingExceptionData extends DMeetingData {		
		Date mExceptionOrigStartDate = null;
		boolean mIsDeletedException = false;
	}

	/**
	 * The target folder is found by walking from the parent local id to the parent folder's row id
	 * and then to its Exchange id. If any step is missing, no request is sent and error -1101 is
	 * recorded.
	 */
	private void SendMeetingResponse (EASEmail message) throws IOException 
	{
		int parMessageId = message.getParentLocalId();
		int parFolderId = -1;
		String folderId = null;
		if(parMessageId > 0)
		{
			parFolderId = mEmailMgr.getParentFolderId(parMessageId);
		}
		if(parFolderId > 0)
		{
			folderId = Folders.getExchangeIdByRowId(mCr, parFolderId);
		}
		if(folderId == null)
		{
			mStopSync = true;
			mError = -1101;
			mErrorDescription = "Missing or invalid folder ID on meeting response: " + folderId;
		}
		// Also false when an earlier operation already stopped the sync, in which case nothing is
		// sent.
		if(mStopSync == false)
		{
			String uri = ConfigureURI("MeetingResponse");			
			HttpPost method = ConfigureHttpClient(uri, true);
	
			ByteArrayOutputStream paramsData = new ByteArrayOutputStream();
			WbxmlParser parser = new WbxmlParser();
			parser.setOutput(paramsData);
			
		    parser.start(2055);     // MeetingResponse
	            parser.start(2057); // Request
	                // user response: 1 accepted, 2 declined, 3 tentative
	                switch ( message.getMeetingRequestStatus() ) {
	                	case 4:
	                		parser.send(2060, "2");
	                		break;
	                	case 3:
	                		parser.send(2060, "3");
	                		break;
	                	default:
	                		parser.send(2060, "1");
	                		break;
	                }
	                parser.send(2054, folderId);                    // CollectionId
	                parser.send(2056, message.getExchangeId());     // RequestId
	            parser.end();	
            parser.end();

      		// The body is built once into a byte array entity, so the same bytes can be sent again
      		// after a redirect.
      		ByteArrayEntity httpEntity = new ByteArrayEntity(paramsData.toByteArray());
    		paramsData.close();		
    		httpEntity.setContentType("application/vnd.ms-sync.wbxml");
    		method.setEntity(httpEntity);
		    
			boolean redirectHttpRequest;
			do
			{
				redirectHttpRequest = false;
				HttpResponse response = ExecuteHTTPTransaction(method); 
			
				// If mStopSync is set once the transaction returns, the response is never
				// inspected and the loop ends.
				if ( mStopSync == false )
				{
		        	int errorCode = response.getStatusLine().getStatusCode();				
					logV((errorCode == HttpURLConnection.HTTP_OK ? 0 : 2), "SendMeetingResponse() - HTTP transaction completed with status : " + errorCode);		
		        	if(errorCode != HttpURLConnection.HTTP_OK)
					{
						// follow the redirect and send again
						if(errorCode == HttpURLConnection.HTTP_MOVED_TEMP)
						{
							// The loop repeats only while a 302 carries a usable Location; a 302
							// without one ends the loop and leaves no error recorded.
							redirectHttpRequest = redirectHttpRequest(response, method);
						}
						else
						{
							mStopSync = true;
							mError = errorCode;
							mErrorDescription = null;
						}
					}	
				}
			} while(redirectHttpRequest);
		} 
	}
	
	/**
	 * Uses only the first Location header and retargets the same request object, keeping its
	 * entity and headers for the resend. Returns false when no such header exists.
	 */
	boolean redirectHttpRequest(HttpResponse response, HttpRequestBase method)
	{
		boolean redirect = false;
		Header[] locationHeader = response.getHeaders("Location");
		if(locationHeader.length > 0)
		{
			String location = locationHeader[0].getValue();
			if(location != null)
			{
				logV(0, "redirectHttpRequest() - redirecting to this URI: " + location);	
				method.setURI(URI.create(locationHeader[0].getValue()));
				redirect = true;
			}
		}
		return redirect;
	}
	
    /**************************************************************************
     * 
     *  1) MIME Mail Format
     *
     */
    private void BuildMeetingRequestTNEFHeaderAsRFC822 (OutputStream data, String rfc822MultiPartBoundary, String tnefCorrelatorStr) throws IOException {
    	
        // Opens a new part inside the caller's multipart boundary; the caller must write the
        // boundary's start and end itself.
        BuildMessageMIMEBoundaryAsRFC822(data, rfc822MultiPartBoundary, false);
        
        // indicator of tnef: ms-tnef
        BuildMessageHeaderFieldAsRFC822(data, "Content-Type", "application/ms-tnef", false);
        BuildMessageHeaderFieldAsRFC822(data, "Content-Transfer-Encoding", "base64", false);
        BuildMessageHeaderFieldAsRFC822(data, "X-MS-Has-Attach", "", false); // MailMessage property  
        // used to match an e-mail message to its TNEF attachment
        BuildMessageHeaderFieldAsRFC822(data, "X-MS-TNEF-Correlator", tnefCorrelatorStr, false);
        BuildMessageHeaderFieldAsRFC822(data, "Content-Description", "attachment", true);
        
        // blank line ends the part header
        data.write(String.valueOf("\r\n").getBytes("US-ASCII")); 
        
    }
    
    private void BuildMeetingResponse (OutputStream data, EASEmail message, String rfc822MultiPartBoundary) throws IOException {
    	
        // The correlator is a fixed prefix plus a random 0 to 99999, seeded from the clock; the
        // same string is passed to both the TNEF builder and the part header so they can be
        // matched.
        Random rand = new Random(System.currentTimeMillis());
        String tnefCorrelatorStr = "32c8n" + Integer.valueOf(rand.nextInt(100000)).toString();
        
        TNefData propList = new TNefData();
        // Responses use GetTNefData and requests use GetRequestTNefData; the two methods are
        // otherwise identical.
        ByteArrayOutputStream tnefOut = propList.GetTNefData(message, tnefCorrelatorStr);
        
        BuildMeetingRequestTNEFHeaderAsRFC822(data, rfc822MultiPartBoundary, tnefCorrelatorStr);
        
        // the tnef data is written base64 encoded
        data.write(Base64.encodeBase64(tnefOut.toByteArray(), true));
		// Closed only after its bytes have been copied and encoded into data.
		tnefOut.close();
    }
    
    private void BuildMeetingRequest(OutputStream data, EASEmail message, String rfc822MultiPartBoundary) throws IOException {
    	
        Random rand = new Random(System.currentTimeMillis());
        String tnefCorrelatorStr = "32c8n" + Integer.valueOf(rand.nextInt(100000)).toString();
   
		TNefData propList = new TNefData();
		ByteArrayOutputStream tnefOut = propList.GetRequestTNefData(message, tnefCorrelatorStr);
        
        BuildMeetingRequestTNEFHeaderAsRFC822(data, rfc822MultiPartBoundary, tnefCorrelatorStr);
        
        // the tnef data is written base64 encoded
        data.write(Base64.encodeBase64(tnefOut.toByteArray(), true));
		tnefOut.close();
    }
    
	/**
	 * A date and time split into short fields, one per component, with nothing here to validate
	 * ranges.
	 */
	public static class DVZ_SYSTEMTIME {
		short day;
		short dayOfWeek;
		short hour;
		short milliseconds;
		short minute;
		short month;
		short second;
		short year;
	}
    
	/**
	 * Throws the given exception unchanged and never returns normally. Because T is inferred as an
	 * unchecked type at the call site, a checked exception can pass through without being
	 * declared; the return type only lets callers write "throw rethrow$(e)".
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable e) throws T {
		throw (T)e;
	}
}
