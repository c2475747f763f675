/*
 * Parses binary XML sync responses into local data: one added mail item goes into the mail store,
 * and a calendar folder's changes are applied to the device calendar. Every parser pulls events
 * from the shared WbxmlParser and counts nested start tags in inToken. An end tag seen at depth
 * zero is taken as the close of the element it was called for. Nested attachment and follow-up
 * elements go to helper methods, and each helper consumes the events up to and including its own
 * closing tag, so the caller never counts them. The field mStopSync ends every loop at its next
 * event. mError and mErrorDescription keep the last failure, and mNeedSyncCalendarCommand carries
 * the "sync again" decision to the folder record.
 */
package com.quanetro.stargate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Contacts;
import android.text.format.Time;
import com.quanetro.calendar.Calendar;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import junit.framework.Assert;

/**
 * Handler subclass whose fields hold the state of one sync pass, shared by all the parse methods
 * below.
 */
public class SyncHandler extends Handler
{
	
	/**
	 * Its mUserId is the key for looking up download-remainder sessions and for inline attachment
	 * downloads.
	 */
	private SyncEngine.SyncSessionInfo	mSyncSession = null;
	private SyncEngine 					mSyncEngine = null;
	/**
	 * Every parse loop checks this before it reads the next event, so setting it leaves the rest
	 * of the stream unread and skips any pending insert.
	 */
	private boolean						mStopSync = false;
	private SharedPreferences			mPrefs = null;
	private ContentResolver				mCr = null;
	/**
	 * Set when the server reports more items or the folder's stored sync key was "0". It decides
	 * the folder's needs-sync flag at the end of parseSyncCalendarFolderChanges.
	 */
	private boolean						mNeedSyncCalendarCommand = false;
	private CFailureData				mFailureData;
	private final String				mExchangeDataId;

	/**
	 * Holds negative codes such as -1101, -2004 or -2005, set together with mStopSync and a text
	 * in mErrorDescription.
	 */
	private int							mError = 0;  // Last error, if occurred
	private String						mErrorDescription = null;

	
	/**
	 * Reads the events of one add element and builds an EASEmail from its values, then inserts it
	 * when the element closes. callBack reports the new row to waiting remainder sessions.
	 * downloadRemainder suppresses the inline attachment prefetch.
	 */
	private void parseAddMessageCommand(WbxmlParser wbxml, EASEmailManager emailMgr, int inFolderRowId, boolean callBack, boolean downloadRemainder) throws IOException, RemoteException
	{
		int inToken = 0;
		boolean done = false;
		EASEmail theMessage = new EASEmail();
		boolean truncated = false;
        // The "email_data_size" preference, default "4", becomes a size budget; Integer.MAX_VALUE
        // means no limit. The budget then shrinks by each value's length, so the later check sees
        // what is left.
        int maxSize = getExchange12DataSizeAsInt(mPrefs.getString("email_data_size", "4"));
        boolean bDownloadAll = (maxSize == Integer.MAX_VALUE);

		ArrayList<EASEmailAttachment> attachmentList = null;

		// Starts as the caller's row but is replaced when the stream carries a folder ID value.
		int folderRowId = inFolderRowId;

		while (!done && !mStopSync)
		{
			int event = wbxml.nextEvent();

			switch (event)
			{
				case 1:  // start tag
				{
					String tagName = wbxml.getTagName();

					// An attachments container, in either tag page. The helper consumes its
					// closing tag, so inToken is not raised here.
					if ((tagName.equals("206")) || (tagName.equals("110e")))
					{
						attachmentList = new ArrayList<EASEmailAttachment>();

						int attachmentFlags = parseSyncEmailAttachments(wbxml, attachmentList);

						theMessage.addFlag(attachmentFlags);
						theMessage.setAttachmentList(attachmentList);
					}
					else if (tagName.equals("23a"))
					{
						// The helper consumes the follow-up element through its end tag and
						// returns 0 when no flag status was seen.
						int flags = parseSyncEmailFollowupFlag(wbxml, theMessage);

						if (flags != 0)
						{
							theMessage.addFlag(flags);
						}
					}
					else
					{
						// Other children are counted so that their end tags are not taken for the
						// end of the add element.
						inToken++;
					}

					break;
				}
				case 2:  // end tag
					// Depth zero means this end tag closes the add element, so the finished
					// message is stored now.
					if (inToken == 0)
					{
						done = true;

						try
						{
                            // A folder row from the caller or the stream wins. Otherwise the
                            // message must already carry a parent row, or the assertion throws an
                            // Error that the RuntimeException handler below does not catch.
                            if (folderRowId > 0) 
                                theMessage.setParentFolderRow(folderRowId);
                            
                            else 
                                Assert.assertTrue("Invalid parent folder on message add.", theMessage.getParentFolderRow() > 0);

                            // Now insert the new message into the db table
                            int messageLocalId;
                            // Locking emailMgr serialises this insert with any other code that
                            // synchronises on the same manager.
                            synchronized(emailMgr)
                            {
                                messageLocalId = emailMgr.insertEmail(theMessage);
                            }
                            
                            // An id of -1 is treated as a failed insert, so no completion is
                            // reported; success is reported with status 0.
                            if(callBack && messageLocalId != -1){
                                ReportDownloadRemainderComplete(messageLocalId, 0, null);
                            }
                            
                            // Download inline attachments of a new, untruncated message while data size allows it
                            if (!downloadRemainder && !truncated && attachmentList != null && maxSize > 0) {
                                // Only the first attachment carrying flag 2 that is under the
                                // limit triggers a download, and the remaining budget is passed
                                // along. Example: with 5000 left and a 3000-byte inline
                                // attachment, the download runs and the loop breaks. With "all",
                                // the cap is 204800. A long body can drive maxSize to 0 or below,
                                // and then nothing is prefetched.
                                for (int idx = 0; idx < attachmentList.size(); ++idx) {
                                    EASEmailAttachment currAttachment = attachmentList.get(idx);
                                    
                                    if(currAttachment.IsFlagSet(2) &&
                                            (//must be smaller than the DataSize set by user OR
                                                (!bDownloadAll && currAttachment.mDataSize < maxSize)
                                            ||  //Attachment Size is limited for "All" option
                                                (bDownloadAll && currAttachment.mDataSize < 204800)
                                            )){
                                        //prefetch the inline attachments
                                        mSyncEngine.DownloadInlineAttachments(mSyncSession.mUserId, messageLocalId, maxSize);
                                        maxSize -= currAttachment.mDataSize;
                                        break;//leaving the loop
                                    }
                                }
                            }
                            
                            // wait 100ms
                            try{ Thread.sleep(100); }catch(Throwable t){}
						}
						catch (RuntimeException exc)
						{
							// Catch all the Runtime exceptions. Skip this message and keep processing.
							logU(2, R.string.log_item_skipped, theMessage.getSubject() + "from " + theMessage.getFromAddr());
							// done is already true, so an exception drops only this message and
							// the method still returns normally.
							logV(2, "RuntimeException thrown: " + exc.getMessage() +
									" [" + exc.getClass().getSimpleName() + "]" );
							logCrashStack(exc);
						}
					}
					else
					{
						// Closes a nested child element, not the add element.
						inToken--;
					}

					break;
				case 3:  // value
				{
					String tagName = wbxml.getTagName();
					String val = wbxml.getValue();
					// Every value counts against the budget by its character length, not only the
					// body.
					maxSize -= val.length();

					// Tag names arrive as hex strings. A name that is not hex throws
					// NumberFormatException, which is outside the try and leaves the method.
					switch (Integer.parseInt(tagName, 16))
					{
						case 0x0D:  // Server ID
						{
							logV(0, "parseAddMessageCommand() - ID : " + val);
							theMessage.setExchangeId(val);
							break;
						}
						case 0x12:  // Folder ID
						{
							// An unknown folder stops the whole sync with -1101. Because the loop
							// then exits before the closing tag, this message is never inserted.
							folderRowId = Folders.getRowIdByExchangeId(mCr, val);

							if (folderRowId <= 0)
							{
								mStopSync = true;
								mError = -1101;
								mErrorDescription = "Fetch - missing or invalid folder ID: (" 
										+ val + ") " + folderRowId;
							}

							break;
						}
						case 0x020C: 
                        case 0x110B : // Message Body
						{
							logV(0, "Body size : " + val.length());

							String newVal;

							// Convert all \r\n and \r chars to \n
							newVal = val.replace("\r\n", "\n");
							// CRLF pairs are replaced first so that each pair becomes one newline
							// rather than two; for example "a\r\nb\rc" becomes "a\nb\nc".
							val = newVal.replace('\r', '\n');

							theMessage.setMessageBody(val);
							break;
						}
						case 0x0213:  // Message Class
						{
							logV(0, "Message Class : " + val);

							// The comparison ignores case. Any other class leaves the meeting
							// status unchanged.
							String mcVal = val.toLowerCase();

							if(mcVal.equals("ipm.schedule.meeting.request"))
								theMessage.setMeetingRequestStatus(1);
							else if(mcVal.equals("ipm.schedule.meeting.canceled"))
								theMessage.setMeetingRequestStatus(5);
							else if(mcVal.equals("ipm.schedule.meeting.resp.pos"))
								theMessage.setMeetingRequestStatus(6);
							else if(mcVal.equals("ipm.schedule.meeting.resp.tent"))
								theMessage.setMeetingRequestStatus(7);
							else if(mcVal.equals("ipm.schedule.meeting.resp.neg"))
								theMessage.setMeetingRequestStatus(8);

							break;
						}
						case 0x0214: // Message Subject
						{
							logV(0, "Subject : " + val);

							theMessage.setSubject(val);
							break;
						}
						case 0x0215:
						{
							if (val.equals("1"))
								theMessage.addFlag(65);
							break;
						}
						case 0x020F:  // Message Received/Sent Date/Time
						{
							// An unparseable timestamp falls back to the current time instead of
							// leaving the date empty.
							Date date_recieved = ParseDateTime(val, false);
							if(date_recieved == null) date_recieved = new Date();

							theMessage.setDate(date_recieved);
							break;
						}
						case 0x020E:
                        case 0x110D:
						{
							// Both "1" and "true" count. The truncated state also blocks the
							// inline attachment prefetch after insert.
							if (val.equals("1") || val.equals("true"))
							{
								logV(0, "TRUNCATED");

								theMessage.addFlag(4);
								truncated = true;
							}

							break;
						}
						case 0x0216:  // Message To list
						{
							// From protocol 12.0 the list is stored verbatim. Older versions are
							// split and rebuilt into the store's address format; the CC and From
							// cases below do the same.
							if(Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0)
								theMessage.setToAddr(val);
							else
							{
								ArrayList<String> parsedresult = EASEmail.splitEmailList(val, true);
								String result = MessageDbAdapter.BuildAddressStringFromList(parsedresult);
								theMessage.setToAddr(result);
							}

							break;
						}
						case 0x0217:  // Message CC list
						{
							if(Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0)
								theMessage.setCcAddr(val);
							else
							{
								ArrayList<String> parsedresult = EASEmail.splitEmailList(val, true);
								String result = MessageDbAdapter.BuildAddressStringFromList(parsedresult);
								theMessage.setCcAddr(result);
							}
							break;
						}
						case 0x0218:  // Message From
						{
							logV(0, "From : " + val);

							if(Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0)
								theMessage.setFromAddr(val);
							else
							{
								ArrayList<String> parsedresult = EASEmail.splitEmailList(val, true);
								String result = MessageDbAdapter.BuildAddressStringFromList(parsedresult);
								theMessage.setFromAddr(result);
							}

							break;
						}
                        case 0x0231: {  // Meeting start time
							// Meeting start and end times use the same fallback to the current
							// time when parsing fails.
							Date startTime = ParseDateTime(val, false);
							if(startTime == null) startTime = new Date();
							theMessage.setMeetingRequestStartTime(startTime);
							break;
                        }
						case 0x021E: {  // Meeting end time
							Date endTime = ParseDateTime(val, false);
							if(endTime == null) endTime = new Date();
							theMessage.setMeetingRequestEndTime(endTime);
							break;
                        }
						case 0x1106:
						{
							if(val.equals("2"))
								theMessage.addFlag(512);
							break;
						}
						case 0x0212:
						{
							// A value that is not numeric throws NumberFormatException and leaves
							// the method without inserting.
							theMessage.setImportance(Integer.parseInt(val));
							break;
						}
						case 0x0234:
						{
							// A globally unique indentifier for the incoming mail as a calendar request
							theMessage.setMeetingRequestGlobalObjId(val);
							break;
						}
						case 0x0235:
						{
							// To keep track of threads
							theMessage.setThreadTopic(val);
							break;
						}
						case 0x0221:
						{
							// Meeting location
							theMessage.setMeetingRequestLocation(val);
							break;
						}
						case 0x0232:
						{
							// Meeting sensitivity
							theMessage.setMeetingRequestSensitivity(Integer.parseInt(val));
							break;
						}
                        case 0x140D:  // Item Operations status
                        {
                            logV(0, "parseAddMessageCommand() - status : " + val);

                            // Any status other than 1 stops the sync with -2004.
                            int status = Integer.parseInt(val);

                            switch (status)
                            {
                                case 1: //success
                                    break;
                                default:
                                    mStopSync = true;
                                    mError = -2004;
                                    mErrorDescription = "Item Operations bad status : " + status;
                            }
                            break;
                        }
						default:
                            break;
					}

					break;
				}
				default:
					break;
			}
		}
	}
	
    /**
     * Parses a UTC timestamp, in compact form when condensed is true and in extended form with
     * milliseconds otherwise. It returns null on failure, and callers substitute their own
     * default. A new formatter is made on every call, so no instance is shared between callers.
     */
    private Date ParseDateTime(String dateTime, boolean condensed){
        
        SimpleDateFormat df;
        if(condensed)       df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        else                df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        
        Date dateValue = null;
        
        try {
            // The literal Z in the pattern is not interpreted as a zone, so GMT is set explicitly
            // to read the text as UTC.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            dateValue = df.parse(dateTime);
        } catch (ParseException pExcp) {
            logV(2, "ParseDateTime()  - failed to parse date string : " + dateTime);
        }
        return dateValue;
    }
	
    /**
     * Report the Complete download of remainder to callback
     * @param status status code reported to the callbacks
     */
	private void ReportDownloadRemainderComplete(int parentRowIddIn, int status, String statusDescription){
		// Finds the remainder session for this user and row, calls SyncFinished on every
		// ISyncCallback it holds, then stops that session. With a row id of -1 the loop repeats
		// until the lookup returns null; any other id runs once.
		SyncEngine.SyncSessionInfo downloadRemainderSyncSession;
		
		do{
    		// Holding the engine lock makes the lookup, the callbacks and the stop one step for
    		// any other code that locks the engine.
    		synchronized(mSyncEngine){
			
			
    			downloadRemainderSyncSession = mSyncEngine.getExchange2003DownloadRemainderSession(mSyncSession.mUserId, parentRowIddIn);
    			if(downloadRemainderSyncSession != null){
    				// A RemoteException from one callback skips the callbacks after it, but the
    				// session is still stopped.
    				try{
    					for(int i = 0; i < downloadRemainderSyncSession.mCallBackList.size(); ++i){
    						if(downloadRemainderSyncSession.mCallBackList.get(i) instanceof ISyncCallback){
    							ISyncCallback  cb = (ISyncCallback) downloadRemainderSyncSession.mCallBackList.get(i);
    							cb.SyncFinished(downloadRemainderSyncSession.mSparseArrayKey, status, statusDescription);
    						}
    					}
    				}catch (RemoteException e) {}
    				mSyncEngine.StopSyncSession(downloadRemainderSyncSession);
    			}
    		}
		}while(downloadRemainderSyncSession != null && parentRowIddIn == -1);
	}

    /**
     * Reads a follow-up flag element until its own end tag. It returns 32768 for status 1, 16384
     * for status 2 and 0 otherwise, and it fills a default follow-up type when a status was seen
     * without a type. Example: status "2" with no type value returns 16384 and sets the default
     * text.
     */
    private int parseSyncEmailFollowupFlag(WbxmlParser wbxml, EASEmail message) throws IOException
	{
		boolean done = false;
		int inToken = 0;
		int followUpFlag = 0;
		int followupStatus = 0;

		while (!done && !mStopSync)
		{
			int event = wbxml.nextEvent();

			switch (event)
			{
				case 1:  // start tag
					inToken++;
					break;
				case 2:  // end tag
					if (inToken == 0)
					{
						done = true;

						if(followupStatus > 0)
						{
                            // The default type is applied only after all values are read, so a
                            // flag type value anywhere in the element takes precedence.
                            if (message != null && message.getFollowUpType() == null)
                                message.setFollowUpType(mSyncEngine.getString(R.string.default_follow_up));

                            if(followupStatus == 1)
                                followUpFlag = 32768;
                            else if(followupStatus == 2)
                                followUpFlag = 16384; 
						}
					}
					else
						inToken--;

					break;
				case 3:  // value
					{
						String tagName = wbxml.getTagName();
	
						String val = wbxml.getValue();
	
						// Values with other tags are ignored and only read past.
						switch (Integer.parseInt(tagName, 16))
						{
							case 0x023B:  // Flag status
							{
							    logV(0, "parseSyncEmailFollowupFlag()  - follow up flag status : " + val);

								int flagStatus = Integer.parseInt(val);
								followupStatus = flagStatus;

								break;
							}
							case 0x023D: {  // Flag type
								if(message != null && val != null){
									message.setFollowUpType(val);                                
                                }
								break;
							}
						}
						break;
					}
				default:
					break;
			}
		}

		return followUpFlag;
	}

	

	/**
	 * Collects attachment elements into attachmentList until the container's end tag and returns
	 * flag 8. With the non-null list the caller passes, flag 8 is returned even if the container
	 * held no attachment elements.
	 */
	private int parseSyncEmailAttachments(WbxmlParser wbxml, List<EASEmailAttachment> attachmentList) throws IOException
	{
		boolean done = false;
		int inToken = 0;

		int flags = 0;

		while (!done && !mStopSync)
		{
			int event = wbxml.nextEvent();

			switch (event)
			{
				case 1:  // start tag
				{
					String tagName = wbxml.getTagName();

					// Each attachment element, in either tag page, is filled by the helper, which
					// consumes its closing tag before the attachment is added.
					if ((tagName.equals("205")) || tagName.equals("110f"))
					{
						EASEmailAttachment currAttachment = new EASEmailAttachment();

						parseSyncEmailAttachment(wbxml, currAttachment);

						attachmentList.add(currAttachment);
					}
					else
					{
						inToken++;
					}

					break;
				}
				case 2:  // end tag
					if (inToken == 0)
					{
						done = true;

                        if (null != attachmentList)
						{
							logV(0, "parseSyncEmailAttachments() - has attachments, count : " + attachmentList.size());
							flags |= 8;
						}
					}
					else
					{
						inToken--;
					}

					break;
				default:
					break;
			}
		}

		return flags;
	}

	/**
	 * Copies attachment values into currAttachment until the attachment's own end tag; values of
	 * unlisted tags are dropped.
	 */
	private void parseSyncEmailAttachment(WbxmlParser wbxml, EASEmailAttachment currAttachment) throws IOException
	{
		boolean done = false;
		int inToken = 0;

		while (!done && !mStopSync)
		{
			int event = wbxml.nextEvent();

			switch (event)
			{
				case 1:  // start tag
				{
					inToken++;

					break;
				}
				case 2:  // end tag
					if (inToken == 0)
					{
						done = true;
					}
					else
					{
						inToken--;
					}

					break;
				case 3:  // value
				{
					String tagName = wbxml.getTagName();

					String val = wbxml.getValue();

					switch (Integer.parseInt(tagName, 16))
					{
						case 0x0209 : // Content ID
                        case 0x1113 : {
							currAttachment.mContentId = val;
							break;
                        }
						case 0x1114 : {
							currAttachment.mContentLocation = val;
							break;
                        }
						case 0x0208 : // Attachment size
                        case 0x110C : {
							// The size is parsed as decimal; a non-numeric value throws and leaves
							// the parse.
							currAttachment.mDataSize = Integer.parseInt(val, 10);
							break;
                        }
						case 0x0210:  // Display name
                        case 0x1110 : {
							currAttachment.mDisplayName = val;
							break;
                        }
						case 0x1115: {
	                        // The flag is set whenever this tag delivers a value, whatever its
	                        // content. parseAddMessageCommand reads it to choose attachments to
	                        // prefetch.
	                        currAttachment.AddFlag(2);
	                        break;
	                    }
						case 0x0207 : // File reference
                        case 0x1111 : {
							currAttachment.mFileRef = val;
							break;
                        }
						case 0x020A : // Method
                        case 0x1112 : {
							currAttachment.mMethod = Integer.parseInt(val, 10);
							break;
                        }
						default:
						{

							break;
						}
					}

					break;
				}
				default:
					break;
			}
		}
	}
	
	/**
	 * Returns the row id of the local calendar whose _sync_account equals mExchangeDataId. If
	 * there is none, it inserts one named from resources, so later calls find that row instead of
	 * creating another.
	 */
	private long getIdOfExchangeCalendar(ContentResolver cr){
		String calendarName ;
		synchronized(mSyncEngine){
			// getString is called under the engine lock, matching the other places that use
			// mSyncEngine.
			calendarName = mSyncEngine.getString(R.string.calendar_folder_name);
		}
		Uri calendarContentUri = Calendar.Calendars.CONTENT_URI;  
	    long calId = -1;
	    
	    // Only _id is read. If several rows match, the first one returned is used.
	    Cursor cursor = cr.query(calendarContentUri, new String[] {"_id"}, "_sync_account = ?", new String[]{this.mExchangeDataId}, null);
		try{
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				calId = cursor.getLong(cursor.getColumnIndex("_id"));
			}
			else{
	
				// create new local folder
				ContentValues values = new ContentValues();
				values.put("_sync_account", this.mExchangeDataId);
				values.put("name", calendarName);
				values.put("displayName", calendarName);
				values.put("color", -15583074);
				values.put("access_level", 800);
				values.put("selected", 1);
				values.put("sync_events", 0);
				values.put("_sync_id", "RS");
				values.put("timezone", Time.getCurrentTimezone());
	
				Uri uri = cr.insert(calendarContentUri, values);
				calId = ContentUris.parseId(uri);
			}

		} finally {
			if (cursor != null) cursor.close();
		}
		return calId;        
	}
	
    /**
     * Finds or creates the legacy contacts group, but only on SDK 4 or lower; on newer SDKs it
     * returns -1 without querying. A group matches only when both its name and its notes equal the
     * resource name, and a new group is written with both set that way and sync turned off.
     */
    public static long getIdOfExchangeContactsGroup(ContentResolver contactsDb,
            Context ctx) {
        long groupId = -1;
        
        // the legacy contacts group is only used on api level 4 and below
        if (StargateApp.SDK_VERSION <= 4) {
            String groupName = ctx.getString(R.string.contacts_folder_name);
            // look for a group whose name and notes both match the folder name
            Cursor cursor = contactsDb.query(Contacts.Groups.CONTENT_URI,
                    new String[] { Contacts.Groups._ID }, 
                    "(" + Contacts.Groups.NAME + " = ?)" +
                    " and (" + Contacts.Groups.NOTES + " = ?)",
                    new String[] { groupName, groupName }, null);

            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(Contacts.Groups._ID); 
                    groupId = cursor.getLong(columnIndex);
                } else {
                    // create contacts group
                    ContentValues values = new ContentValues();
                    values.put(Contacts.Groups.NAME, groupName);
                    values.put(Contacts.Groups.NOTES, groupName);
                    values.put(Contacts.Groups.SHOULD_SYNC, 0);
                    Uri uri = contactsDb.insert(Contacts.Groups.CONTENT_URI, values);
                    groupId = ContentUris.parseId(uri);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        
        return groupId;
    }
	/**
	 * Applies one calendar folder's change list. The calendar row is resolved first, which may
	 * insert it, so that every add, update and delete has a target. The status, the new sync key
	 * and the folder ID are collected, and the key is stored only if the pass was not stopped.
	 */
	private void parseSyncCalendarFolderChanges(WbxmlParser wbxml) throws IOException
	{
		boolean done = false;
		int inToken = 0;

		String calendarResponseID = null;
		String calendarFolderNewSyncKey = null;

		int numOfChanges = 0;
		long calendarId = getIdOfExchangeCalendar(mCr);

		while (!done && !mStopSync)
		{
			int event = wbxml.nextEvent();

			switch (event)
			{
				case 1:  // start tag
				{
					String tagName = wbxml.getTagName();

					int intTag = Integer.parseInt(tagName, 16);

					// Add and update elements use the same parser, and each one counts as a
					// change.
					if (intTag == 0x07)  // ADD Changes
					{
						parseAddOrUpdateCalendarCommand(wbxml, mCr, calendarId);
						numOfChanges++;
					}
					else if(intTag == 0x08) // UPDATE Changes
					{
                        parseAddOrUpdateCalendarCommand(wbxml, mCr, calendarId);
                        numOfChanges++;
					}
					else if ((intTag == 0x09) || (intTag == 0x21)) // DELETE Changes
					{
						parseDeleteCalendarCommand(wbxml, mCr);
						numOfChanges++;
					}
					else if (intTag == 0x14) //More available to sync
					{
					    logV(0, "parseSyncCalendarFolderChanges() - more available to sync");
						// A more-available marker has no helper, so it is counted as nesting like
						// any other child.
						mNeedSyncCalendarCommand = true;
						inToken++;
					}
					else
					{
						inToken++;
					}
					break;
				}
				case 2:  // end tag
					if (inToken == 0)
					{
						done = true;

					}
					else
					{
						inToken--;
					}

					break;
				case 3:  // value
				{
					String tagName = wbxml.getTagName();

					String val = wbxml.getValue();

					switch (Integer.parseInt(tagName, 16))
					{	
						case 0x0E:  // Status code
						{
						    logV(0, "Calendar changes - status : " + val);

							int status = Integer.parseInt(val);
							// Status 8 turns off the calendar preference without stopping the
							// sync. Any other status above 1 stops it with -2005, and status 1
							// passes.
							if (status == 8)
							{
								logV(2, "Calendar sync: " +
										mSyncEngine.getString(R.string.sync_err_calendar_missing));

								// Disable calendar sync
								SharedPreferences.Editor prefEdit = this.mPrefs.edit();
								prefEdit.putBoolean("sync_calendar_enabled", false);
								prefEdit.commit();
							}
							else if (status > 1)
							{
								mStopSync = true;
								mError = -2005;
								mErrorDescription = "Calendar sync bad status : " + status;
							}

							break;
						}
						case 0x0B: // The sync key for the folder
						{
							calendarFolderNewSyncKey = val;
							break;
						}
						case 0x12: // The folder ID
						{
							calendarResponseID = val;
							break;
						}
						default:
						{
							break;
						}
					}
					break;
				}
				default:
					break;
			}
		}

		// A missing key or folder ID stops the sync without setting mError, so any earlier code
		// stays in place.
		if (!mStopSync && ((calendarResponseID== null) || (calendarFolderNewSyncKey == null)))
		{
			if( calendarResponseID == null )
				logV(2, "parseSyncCalendarFolderChanges()  - missing data (1)");
			else
				logV(2, "parseSyncCalendarFolderChanges()  - missing data (2)");

			mStopSync = true;
			mErrorDescription = "Calendar Sync missing data";
		}

		if (!mStopSync)
		{
		    logV(0, "Calendar changes - Key: " + calendarFolderNewSyncKey);
		    logV(0, "Calendar changes - Folder: " + calendarResponseID);

			String calendarFolderOldSyncKey = Folders.getSyncKey(mCr, calendarResponseID);
			// A stored key of "0" means this was the initial exchange, so another sync command is
			// needed to fetch items.
			if (calendarFolderOldSyncKey.equals("0"))
			{
				mNeedSyncCalendarCommand = true;
			}

			Folders.updateSyncKey(mCr, calendarResponseID, calendarFolderNewSyncKey);
		}
		
		logV(0, "number of calendar changes: " + String.valueOf(numOfChanges));
		// Any applied change resets the failure counter kept in mFailureData.
		if(numOfChanges > 0){
			mFailureData.ResetFalseCalendarChangeNotificationCount();
		}

		// Set final flag on folder record
		if (mNeedSyncCalendarCommand && !mStopSync)
		{
			if (mNeedSyncCalendarCommand)
			{
				Folders.setFolderNeedsSyncFlag(mCr, calendarResponseID, true);
			}
		}
		else
		{
			Folders.setFolderNeedsSyncFlag(mCr, calendarResponseID, false);
		}
	}
}
