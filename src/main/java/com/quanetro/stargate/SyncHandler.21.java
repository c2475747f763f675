/*
 * Holds the state of a sync loop that talks to a server over HTTP, plus the helpers that feed it.
 * EASRequestInterceptor stamps each outgoing request, whether an HttpURLConnection or an
 * HttpClient request, with a protocol version, no-cache, user agent, Basic credentials and
 * optionally a policy key, all read from mPrefs. LocalChangesWatchTimerTask polls for local
 * changes; if it finds any while mSyncState is 2 and no stop is pending, it sets mStopSync and
 * aborts whichever request is current, and otherwise it schedules itself again. MS_TimeZoneInfo
 * converts between a 172-byte little-endian time zone record and Java time zone IDs.
 */
package com.quanetro.stargate;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TimeZone;
import java.util.TimerTask;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

/**
 * The watcher task and the interceptor are inner classes, so they read and write these fields
 * directly, and the watcher does so from the timer's thread.
 */
public class SyncHandler extends Handler {
	
	/**
	 * Set to true by the watcher when local changes must interrupt the running operation.
	 */
	private boolean mStopSync = false;

	private SharedPreferences mPrefs = null;
	/**
	 * The connection currently in flight, if any. The watcher disconnects it and sets it to null
	 * to cut an operation short.
	 */
	private HttpURLConnection mCurrURLConnection = null;
	private HttpRequestBase mpCurrHttpMethod = null;
	/**
	 * These four flags are recomputed on every watcher run, so each one reflects only the latest
	 * check.
	 */
	private boolean mNeedSyncEmailCommand = false;
	private boolean mNeedSyncContactsCommand = false;
	private boolean mNeedSyncCalendarCommand = false;
	private boolean mNeedSyncTasksCommand = false;
	/**
	 * The watcher interrupts only while this equals 2.
	 */
	private int mSyncState = 0;
	private int mError = 0;
	
	/**
	 * Cached Basic credential string, built on first use by getAthorizationData and reused after
	 * that.
	 */
	private String mAuthorizationData = null;
	
	/**
	 * Fields are written to and read from the time zone record in this order: year, month,
	 * dayOfWeek, day, hour, minute, second, milliseconds.
	 */
	public static class DVZ_SYSTEMTIME
	{
		short day;
		short dayOfWeek;
		short hour;
		short milliseconds;
		short minute;
		short month;
		short second;
		short year;
	}

///////////////////////////////////////////////////////////////////////////////////////////////
// Request Interceptor
///////////////////////////////////////////////////////////////////////////////////////////////

	
	private class EASRequestInterceptor implements HttpRequestInterceptor{

		/**
		 * When false, neither process method sends the X-MS-PolicyKey header.
		 */
		boolean mSendPolicyKey = true;
		
		public EASRequestInterceptor(boolean sendPolicyKey)
		{
			setSendPolicyKey(sendPolicyKey);
		}
		
		public void setSendPolicyKey(boolean sendPolicyKey)
		{
			mSendPolicyKey = sendPolicyKey;
		}
		
		//Interceptor used for the synch way, using old net classes and http url connection class
		public void process(HttpURLConnection conn)
		{
			// A stored value of "0", which is also the default when the key is missing, is sent as
			// "2.0".
			String protocolVersion = SyncHandler.this.mPrefs.getString("eas_protocol_version", "0");
			if (protocolVersion.equals("0"))
				protocolVersion = "2.0";
			
			// setRequestProperty replaces any value already set, so on this path these headers
			// always overwrite what the caller set.
			conn.setRequestProperty( "MS-ASProtocolVersion", protocolVersion);
			conn.setRequestProperty( "Cache-Control", "no-cache");
			conn.setRequestProperty( "Connection", "Keep-Alive");
			conn.setRequestProperty("User-Agent", "RoadSync-Android/" + mPrefs.getFloat("version", 0));
			conn.setRequestProperty( "Authorization", "Basic " + getAthorizationData());
			if (mSendPolicyKey)
				conn.setRequestProperty( "X-MS-PolicyKey", mPrefs.getString("policy_key", "0"));
		}
		
		//Interceptor used for requests sent through the Http client classes
		//(HttpPost, HttpResponse, etc)
		@Override
		public void process(HttpRequest req, HttpContext ctx)
				throws HttpException, IOException {
			
			// Unlike the connection path, each header is added only when the request lacks it, so
			// values set by the caller win. The default protocol version here is "2.5".
			if (!req.containsHeader("MS-ASProtocolVersion"))
				req.addHeader("MS-ASProtocolVersion", mPrefs.getString("eas_protocol_version", "2.5"));
			if (!req.containsHeader("Cache-Control"))
				req.addHeader("Cache-Control", "no-cache");
			if (!req.containsHeader( "Authorization"))
				req.addHeader( "Authorization", "Basic " + getAthorizationData());
			if (!req.containsHeader( "User-Agent"))
				req.addHeader( "User-Agent", "RoadSync-Android/" + mPrefs.getFloat("version", 0));
			if (mSendPolicyKey && !req.containsHeader("X-MS-PolicyKey"))
				req.addHeader( "X-MS-PolicyKey", mPrefs.getString("policy_key", "0"));
			
		}
		private String getAthorizationData()
		{
			if (mAuthorizationData == null)	{
				String user = mPrefs.getString("user_name_preference", "");
				String password = mPrefs.getString("password_preference", "");
				String domain = mPrefs.getString("domain_preference", "");
				if (domain.length() != 0)
					user = domain + "\\" + user;

				String credentials = user + ":" + password;
				try {
					// If the encoding exception were thrown, mAuthorizationData would stay null
					// and "Basic null" would be sent.
					mAuthorizationData = new String(Base64.encodeBase64(credentials.getBytes("ISO-8859-1")), "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					//Should not happen
					e.printStackTrace();
				}
			}
			return mAuthorizationData;
		}
		
	}// end of EASRequestInterceptor
	// ---------------End of request interceptor------------------------------
	
	
	
////////////////////////////////////////////////////////////////////////////////////////////
// Local changes watcher thread    
////////////////////////////////////////////////////////////////////////////////////////////

	private final class LocalChangesWatchTimerTask extends TimerTask
	{
		@Override
		public void run() 
		{		
			// The timer is stopped first; the only way it starts again from this task is the
			// startChangeWatcherTimer call at the end.
			stopChangeWatcherTimer(true);
			boolean reschedule = true;
			
			// All four flags and the move check are evaluated every run, even when a sync is not
			// in state 2.
			mNeedSyncEmailCommand = hasLocalEmailChanges();
			mNeedSyncContactsCommand = hasLocalContactsChanges();
			mNeedSyncCalendarCommand = hasLocalCalendarChanges();
			mNeedSyncTasksCommand = hasLocalTasksChanges();
			
			boolean movedItems = hasLocalMoveChanges();
			// Interrupts only when no stop is already pending, the state is 2, and at least one
			// kind of change was found.
			if (mStopSync == false &&
				mSyncState == 2 &&
				(movedItems  == true || mNeedSyncEmailCommand == true
				|| mNeedSyncContactsCommand == true || mNeedSyncCalendarCommand == true
				|| mNeedSyncTasksCommand == true ))
			{
				if (mNeedSyncEmailCommand == true)
					logV(0, "LocalChangesWatchTimerTask : detected local EMAIL changes");
				if (mNeedSyncContactsCommand == true)
					logV(0, "LocalChangesWatchTimerTask : detected local CONTACTS changes");
				if (mNeedSyncCalendarCommand == true)
					logV(0, "LocalChangesWatchTimerTask : detected local CALENDAR changes");
				if (mNeedSyncTasksCommand == true)
					logV(0, "LocalChangesWatchTimerTask : detected local TASKS changes");
				if (movedItems  == true)
					logV(0, "LocalChangesWatchTimerTask : detected local MOVED messages");
				
				//we interrupt current operation
				mStopSync = true;
				// The error code is set before the connections are torn down, so code that sees
				// the aborted request can already read -4000.
				mError = -4000;
				// No reschedule after an interrupt; watching resumes only if other code restarts
				// the timer.
				reschedule = false;

				if (mCurrURLConnection != null)
				{
					mCurrURLConnection.disconnect();
					mCurrURLConnection = null;
					Log.i("RoadSync", " Disconnect (4).");
				}
				// The HttpClient request is aborted as well, since either kind of request may be
				// the one in flight.
				if (mpCurrHttpMethod != null)
				{
					mpCurrHttpMethod.abort();
					mpCurrHttpMethod = null;
				}
			}
			if (reschedule)
			{
				// Used only when no interrupt happened, so polling repeats with a delay of 180000.
				startChangeWatcherTimer(180000);
			}
			
		}
	}

	/**
	 * tzOffsetfromGMT holds minutes with the sign inverted. For example, a raw offset of +1 hour
	 * (3600000 ms) is stored as -60.
	 */
	private static class MS_TimeZoneInfo
	{
		int tzOffsetfromGMT;
		String standardName = "";
		DVZ_SYSTEMTIME standardTimeStartDate = new DVZ_SYSTEMTIME();
		int standardBias;
		String daylightName = "";
		DVZ_SYSTEMTIME daylightTimeStartDate = new DVZ_SYSTEMTIME();
		int daylightBias;
		
		/**
		 * Reads a little-endian int bias, a 64-byte UTF-16LE name, eight shorts and an int bias,
		 * then the same again for daylight: 172 bytes in all. Shorter input makes a get throw
		 * BufferUnderflowException.
		 */
		public void SetTimeZoneDataFromExchange(byte [] timeZoneInfo)
		{
			short currentYear = (short) java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
			byte [] customName = new byte[64];
			ByteBuffer buff = ByteBuffer.allocate(timeZoneInfo.length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(timeZoneInfo);
			((Buffer) buff).rewind();
			tzOffsetfromGMT = buff.getInt();
			buff.get(customName,0, 64);
			try
			{
				// trim drops the NUL padding that fills the rest of the 64-byte field.
				standardName = new String(customName, "UTF-16LE").trim(); 
			}
			catch (UnsupportedEncodingException e) {}
			buff.getShort();            //The stored year is skipped; the current year is used instead
			standardTimeStartDate.year = currentYear;
			standardTimeStartDate.month = buff.getShort();
			standardTimeStartDate.dayOfWeek = buff.getShort();
			standardTimeStartDate.day = buff.getShort();
			standardTimeStartDate.hour = buff.getShort();
			standardTimeStartDate.minute = buff.getShort();
			standardTimeStartDate.second = buff.getShort();
			standardTimeStartDate.milliseconds = buff.getShort();
			standardBias = buff.getInt();
			buff.get(customName, 0, 64);
			try
			{
				daylightName = new String(customName, "UTF-16LE").trim();
			}
			catch (UnsupportedEncodingException e) {}
			// As with the standard date, the stored daylight year is discarded in favour of the
			// current year.
			buff.getShort();            
			daylightTimeStartDate.year = currentYear; 
			daylightTimeStartDate.month = buff.getShort();
			daylightTimeStartDate.dayOfWeek = buff.getShort();
			daylightTimeStartDate.day = buff.getShort();
			daylightTimeStartDate.hour = buff.getShort();
			daylightTimeStartDate.minute = buff.getShort();
			daylightTimeStartDate.second = buff.getShort();
			daylightTimeStartDate.milliseconds = buff.getShort();
			daylightBias = buff.getInt();
		}
		
		
		/**
		 * Tries three lookups in turn: the standard name, then the DST rule and bias values, then
		 * any ID whose raw offset matches. With tzOffsetfromGMT -60, the last step asks for IDs at
		 * 3600000 ms and returns the first.
		 */
		public String GetTimeZoneString()
		{
			String timeZone = null;
			
			if (standardName.equals("") == false)
			{
				timeZone = DstInfo.getJavaTimeZone(standardName);
				if (timeZone != null)
					return timeZone;
			}
			
			timeZone = DstInfo.findTimeZoneByDST(tzOffsetfromGMT, standardTimeStartDate, daylightTimeStartDate, standardBias, daylightBias);
			if (timeZone != null)
				return timeZone;
			//Nothing found. Just search for a timezone that matches the bias
			String [] timeZoneIds = TimeZone.getAvailableIDs(-tzOffsetfromGMT * 60 * 1000);
			return timeZoneIds[0];
		}
		
		/**
		 * Fills the fields from the named Java zone for the current year and returns the 172-byte
		 * record: 4 + 64 + 16 + 4 for the standard part plus 64 + 16 + 4 for daylight.
		 */
		public byte [] GetCurrentTimeZoneDataForExchange(String timeZone)
		{
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			// Integer division turns milliseconds into whole minutes before the sign is inverted,
			// so -18000000 ms becomes 300.
			tzOffsetfromGMT = -(tz.getRawOffset() / (60 * 1000));

			int currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
			DstInfo.DstValues dst = DstInfo.calculateDSTValues(currentYear, timeZone);
			
			//Start out zeroing all date values.
			standardTimeStartDate.month = standardTimeStartDate.day = standardTimeStartDate.hour = 0;
			daylightTimeStartDate.month = daylightTimeStartDate.day = daylightTimeStartDate.hour = 0;
			daylightBias = 0;
			
			if (dst.mFoundDstEnd == true) //There will be a standard date
			{
				// One is added to the month from DstInfo before storing it, so a month value of 9
				// is written as 10.
				standardTimeStartDate.hour = (short) dst.mDstEnd.hour;
				standardTimeStartDate.month = (short) (dst.mDstEnd.month + 1);
				standardTimeStartDate.dayOfWeek = (short) dst.mDstEnd.weekDay;
				// Year 0 is written, while SetTimeZoneDataFromExchange replaces the year on
				// reading.
				standardTimeStartDate.year = 0;
				int dstDay = DstInfo.convertAbsoluteToRelative(dst.mDstEnd.year, dst.mDstEnd.month, dst.mDstEnd.monthDay);
				// A relative day of 4 is stored as 5; other values from convertAbsoluteToRelative
				// pass through unchanged.
				if (dstDay == 4)
			    	dstDay = 5;
			    standardTimeStartDate.day = (short) dstDay;
			}
			if (dst.mFoundDstStart == true) //There will be a daylight date
			{
				daylightTimeStartDate.hour = (short) dst.mDstStart.hour;
				daylightTimeStartDate.month = (short) (dst.mDstStart.month + 1);
				daylightTimeStartDate.year = 0;
				daylightTimeStartDate.dayOfWeek = (short) dst.mDstStart.weekDay;
				daylightTimeStartDate.day = (short) dst.mDstStart.monthDay;
				int dstDay = DstInfo.convertAbsoluteToRelative(dst.mDstStart.year, dst.mDstStart.month, dst.mDstStart.monthDay); 
		        if (dstDay == 4)
			          dstDay = 5;
		        daylightTimeStartDate.day = (short) dstDay;
		        // daylightBias is taken from DstInfo only when a DST start was found; otherwise it
		        // stays 0.
		        daylightBias = dst.daylightBias;
			}
			
			//setup buff
			ByteBuffer buff = ByteBuffer.allocate(172);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.putInt(tzOffsetfromGMT);
			try
			{
				//standardName
				byte [] bytes = standardName.getBytes("UTF-16LE");
				// The position jumps to the end of the 64-byte slot, so the fields after the name
				// always start at the same offset.
				buff.put(bytes);
				((Buffer) buff).position(buff.position() + 64 - bytes.length);
			}
			catch (UnsupportedEncodingException e) 
			{
				((Buffer) buff).position(buff.position() + 64);
			}
			// Same short order that SetTimeZoneDataFromExchange reads: year, month, dayOfWeek,
			// day, hour, minute, second, milliseconds.
			buff.putShort(standardTimeStartDate.year);
			buff.putShort(standardTimeStartDate.month);
			buff.putShort(standardTimeStartDate.dayOfWeek);
			buff.putShort(standardTimeStartDate.day);
			buff.putShort(standardTimeStartDate.hour);
			buff.putShort(standardTimeStartDate.minute);
			buff.putShort(standardTimeStartDate.second);
			buff.putShort(standardTimeStartDate.milliseconds);
			buff.putInt(standardBias);
			
			try
			{
				//daylightName
				byte [] bytes = daylightName.getBytes("UTF-16LE");
				buff.put(bytes);
				((Buffer) buff).position(buff.position() + 64 - bytes.length);
			}
			catch (UnsupportedEncodingException e) 
			{
				((Buffer) buff).position(buff.position() + 64);
			}
			buff.putShort((daylightTimeStartDate.year));
			buff.putShort((daylightTimeStartDate.month));
			buff.putShort((daylightTimeStartDate.dayOfWeek));
			buff.putShort((daylightTimeStartDate.day));
			buff.putShort((daylightTimeStartDate.hour));
			buff.putShort((daylightTimeStartDate.minute));
			buff.putShort((daylightTimeStartDate.second));
			buff.putShort((daylightTimeStartDate.milliseconds));
			buff.putInt(daylightBias);
			// array returns the whole 172-byte backing array, including any zero padding.
			return buff.array();
		}		
	}
	
	
}
