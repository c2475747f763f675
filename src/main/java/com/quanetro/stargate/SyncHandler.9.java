/*
 * Turns local contact, task and calendar rows into WBXML for a sync request, and marks each row it
 * sends. The task and calendar builders each make two passes: first over the deleted-items table,
 * then over the rows flagged dirty. Both passes share one change block, which is opened on the
 * first item written and closed at the end, so the block appears only when something is sent. Each
 * sent row gets a sync mark through the resolver held in mCr, and new items also have their id
 * column preset. Bodies take one of two encodings depending on the stored protocol version, and
 * dates go through the GMT and local string builders.
 */
package com.quanetro.stargate;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import com.quanetro.calendar.Calendar;
import com.quanetro.tasks.Tasks;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

/**
 * This is the class that generates the data to be sent to the server
 * and handles resulting command responses from the server.
 *
 */
public class SyncHandler extends Handler {


	/**
	 * Member holds the state of user request to stop the synchronization.
	 */
	private boolean mStopSync = false;

	/**
	 * Local member holding access to the list values stored in the
	 * preferences table.
	 */
	private SharedPreferences mPrefs = null;

	/**
	 * Content resolver used by the task and calendar builders, which query and update through this
	 * field rather than a parameter, so it must be set before either of them runs.
	 */
	private ContentResolver mCr = null;

  /**
   * Writes the company and title of the contact's first organization row whose type is 1, then
   * stops. Rows of other types are ignored, and null or empty values are skipped by
   * BuildSyncContactStringProperty, so a contact with no such row adds nothing.
   */
  public void BuildSyncContactOrganizationDataDonut(ContentResolver cr,WbxmlParser wbxml,long contactId) throws IOException
  {
      // The contact id is concatenated into the selection, so contactId 42 gives "person=42". The
      // projection order fixes the column indexes read below: 1 is company, 2 is title and 3 is
      // type.
      Cursor orgList = cr.query(Contacts.Organizations.CONTENT_URI, 
      new String [] { 
              "_id",
              "company",
              "title",
              "type"
      },
      "person=" + contactId,null, null);        

      if (orgList != null) 
      {

          try 
          {
              // moveToFirst returns false on an empty result, so the loop is skipped and the
              // cursor is only closed.
              if (orgList.moveToFirst())
              {
                  while (!orgList.isAfterLast())
                  {
                      int type = orgList.getInt(3);
                      if (type == 1)
                      {
                          // company name
                          BuildSyncContactStringProperty(wbxml, orgList.getString(1), 
                              281);
                          // job title
                          BuildSyncContactStringProperty(wbxml, orgList.getString(2), 
                              296);
                          // Only the first matching organization is written, so a second type-1
                          // row cannot add a duplicate company or title element.
                          break;
                      }
                      orgList.moveToNext();
                  }
              }
          } 
          finally 
          {
              if (orgList != null) 
              {
                  // Closing in finally releases the cursor even when a wbxml send throws
                  // IOException.
                  orgList.close();
              }
          }
      }

  }


    /**
     * Build out the three contact email addresses.
     */
    public void BuildSyncContactEmailData(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException
    {
        // Platform versions up to 4 read the older Contacts.ContactMethods table here. Later
        // versions hand the whole job to SyncHandlerHelperEclair with the same resolver, contact
        // and document.
        if (StargateApp.SDK_VERSION <= 4) {
            
            Cursor contMeths = cr.query(Contacts.ContactMethods.CONTENT_URI, 
                new String [] { 
                    "_id",
                    "data",
                    "kind",
                    "type"
                },
                "person=" + contactId,null, null);        

            if (contMeths != null) 
            {

                try 
                {
                    // Counts the email slots used so far. Each email's token is 283 plus this
                    // count, so the first three email rows get 283, 284 and 285 in cursor order.
                    int myEmailCount = 0;
                    contMeths.moveToFirst();
                    while (!contMeths.isAfterLast()) 
                    {
                        int kind = contMeths.getInt(2);
                        // kind 1 is an email address
                        if (kind == 1)
                        {
                            // A fourth or later email is skipped, but the loop still walks the
                            // cursor to its end. The count also rises for a null or empty address,
                            // even though the helper writes nothing for it.
                            if (myEmailCount < 3)
                            {
                                BuildSyncContactStringProperty(wbxml, contMeths.getString(1), 
                                    283 + myEmailCount);
                                ++myEmailCount;
                            }                
                        }
                        contMeths.moveToNext();
                    }

                } 
                finally 
                {
                    if (contMeths != null) 
                    {
                        contMeths.close();
                    }
                }
            }
        } 
        else {
            SyncHandlerHelperEclair.BuildSyncContactEmailData(cr, contactId, wbxml);
        }
        
    }

    /**
     * Simple delegate method for outputting a string-based contact value
     * from the contact fields.  This method encapsulates all the ugly
     * null and length tests that must be performed for each such field.
     * Since these fields are start with and end with the same WBXML
     * token, they are output in a consistent pattern.
     * @param wbxml Reference to the XML document object
     * @param str Data value to output to the xml document.
     * @param xmlToken The identifying xml element tag
     */
    protected static void BuildSyncContactStringProperty(WbxmlParser wbxml, String str, 
        int xmlToken) throws IOException
    {
        // Null and empty strings produce no element at all rather than an empty one, so a cleared
        // field is simply absent from the document.
        if ( (str != null) && (str.length() > 0) ) 
        {
            wbxml.send(xmlToken, str);
        }

    }

	/**
	 * Writes the locally deleted and changed tasks to the WBXML document.
	 * @param wbxml Reference to an instance of the WbxmlParse class
	 * that is pointing to a valid WBXML document.
	 */
	private void BuildSyncTasksChanges(WbxmlParser wbxml) throws IOException
	{
		// Records whether token 22 has been opened. The deleted pass and the dirty pass share this
		// flag, so both write into a single block that is closed once at the end.
		boolean isChangesBlockStarted = false;
		// A single ContentValues is cleared and reused for every update in both passes.
		ContentValues key = new ContentValues();
		Cursor c = mCr.query(Tasks.DELETED_CONTENT_URI, 
		  new String [] { 
		    "_id",
		    "exchange_id",
		  }, 
		  null,null, null);
		
		if (c != null) 
		{
		  
		  try 
		  {
		    c.moveToFirst();
		    
		    // The loop also ends once mStopSync is set; rows not yet reached keep their previous
		    // sync_mark.
		    while (!c.isAfterLast() && !mStopSync) 
		    {
		
		      // Columns are read by name here, so the order of the projection does not matter.
		      String exchange_id = c.getString(c.getColumnIndex("exchange_id"));
		      
		      // A deleted task with no exchange_id produces no delete element, but it is still
		      // marked below and so counts as processed.
		      if (exchange_id != null)
		      {
		        if (!isChangesBlockStarted)
		        {
		          // The block is opened lazily on the first item to send, so a sync with nothing
		          // to report writes no empty block.
		          wbxml.start(22);
		          isChangesBlockStarted = true;
		        };
		        
		        // Each delete is a token 9 element that holds the exchange_id under token 13.
		        wbxml.start(9);
		        wbxml.send(13,exchange_id);
		        wbxml.end();
		      }
		
		      key.clear();
		      // Setting sync_mark to 1 flags the row as part of this request, and the update
		      // matches by _id, so only the row just read is marked. A zero update count is only
		      // logged; the delete element already written stays in the document.
		      key.put("sync_mark", "1");
		      String row_id = c.getString(c.getColumnIndex("_id"));
		      int rows = mCr.update(Tasks.DELETED_CONTENT_URI, key, 
		        "_id = ?",
		        new String [] { row_id });
		      if (0 == rows)
		      {
		        logV(2,"BuildSyncTasksChanges() - (failed to mark of appt " + row_id + " for processing in DeletedTasks table)");
		      }
		      else
		      {
		        logV(0,"BuildSyncTasksChanges() - send deleted event " + row_id);
		      }
              c.moveToNext();
            }
          } 
          finally 
          {
            if (c != null) 
            {
                c.close();
            }
          }
		}
	  
		/*
		 * Process Tasks in dirty items list
		 */
		c = mCr.query(Tasks.CONTENT_URI, 
		  null, 
		  "dirty = '1'",
		  null, null);
        
        if (c != null)
        {
        try 
        {
            // An empty result skips the dirty pass, leaving any block opened by the deleted pass
            // to be closed at the end.
            if (c.getCount() > 0)
            {
                // One DTasksData is reused for every row. Clear here and again inside
                // GetTaskDataFromDB resets it, so values from the previous task do not carry over.
                DTasksData taskData = new DTasksData();				
                c.moveToFirst();
                
                while (!c.isAfterLast()) 
                {
                    boolean sendAs = false;
    
                    taskData.Clear();                    
    		                
                    if (!isChangesBlockStarted)
                    {
                        wbxml.start(22);
                        isChangesBlockStarted = true;
                    };
                    
                    // Fills taskData from the current row, which includes a separate category
                    // query for each task.
                    GetTaskDataFromDB(c, taskData, mCr);
					
					// no server id yet: send the task as a new item
					sendAs = (taskData.mExchange_id == null) || (taskData.mRow_id.compareTo(taskData.mExchange_id) == 0);

                    // Example: a row with _id "17" and exchange_id null or "17" is sent under
                    // token 7 with client id "17". The same row with exchange_id "A1" is sent
                    // under token 8 with "A1".
                    if (sendAs) //new task
                    {
                        wbxml.start(7);
                        // use row id as mClientid
                        wbxml.send(12,taskData.mRow_id);
                    }
                    else
                    {
                        wbxml.start(8);
                        wbxml.send(13,taskData.mExchange_id);
                    }
                    
                    // All task fields are written inside this element. Each optional field is
                    // emitted only when set, except the completion and reminder flags, which
                    // always send "0" or "1".
                    wbxml.start(29);
    
                    // mBody is non-null only when the row's dirty_body flag was set, so an
                    // unchanged body is left out entirely. An empty body is sent as a tag with no
                    // value.
                    if (taskData.mBody != null) 
                    {
                        // Determine which protocol version to use.
                        double protocolVer = Preferences.GetEASProtocolVersionAsNumber(mPrefs);
                        
                        // Below version 12.0 the body goes in a single token 2309 element. From
                        // 12.0 on it is wrapped in a token 4362 element, with a token 4358 child
                        // valued "1" ahead of the text.
                        if (protocolVer < 12.0)
                        {
                            if (taskData.mBody.length() == 0)
                            {
                                wbxml.send(2309);
                            }
                            else
                            { 
                                wbxml.send(2309, taskData.mBody);
                            }
                        }
                        else
                        {
                            wbxml.start(4362);
                            wbxml.send(4358, "1");
                            if (taskData.mBody.length() == 0)
                            {
                                wbxml.send(4363);
                            }
                            else
                            {
                                wbxml.send(4363, taskData.mBody);
                            }
                            wbxml.end();
                        }
                    }
    
                    // A null subject leaves the element out altogether.
                    if (taskData.mSubject != null)
                    {
                        if (taskData.mSubject.length() > 0)
                        {
                            wbxml.send(2336, taskData.mSubject);
                        }
                        else
                        {
                            wbxml.send(2336, " "); //send space to clear data instead of null or empty string
                        }                    
                    }
    
                    if (taskData.mPriority != null)
                    {
                        wbxml.send(2318, taskData.mPriority);
                    }

                    // Each date is sent twice: once through BuildGMTDateTimeString and once
                    // through BuildDateTimeString, with false passed to both builders.
                    if (taskData.mDueDate != null) 
                    {
                        wbxml.send(2317, BuildGMTDateTimeString(taskData.mDueDate, null, false)); 
                        wbxml.send(2316, BuildDateTimeString(taskData.mDueDate,false));
                    }
    
                    if (taskData.mStartDate != null) 
                    {
                        wbxml.send(2335, BuildGMTDateTimeString(taskData.mStartDate, null, false)); 
                        wbxml.send(2334, BuildDateTimeString(taskData.mStartDate,false));
                    }
    
                    // A completion date writes flag "1" followed by the date. With no date, only
                    // flag "0" is written.
                    if (taskData.mCompletedDate != null) 
                    {
                        wbxml.send(2314, "1"); 
                        wbxml.send(2315, BuildGMTDateTimeString(taskData.mCompletedDate, null, false));
                    }
                    else
                    {
                        wbxml.send(2314, "0");
                    }
    
                    if (taskData.mPrivateFlag != null)
                    {
                        wbxml.send(2333, taskData.mPrivateFlag);
                    }
                    
                    // The reminder follows the same pattern: flag "1" with the time when one is
                    // set, otherwise flag "0" alone.
                    if (taskData.mReminderTime != null) 
                    {
                        wbxml.send(2331, "1"); 
                        wbxml.send(2332, BuildGMTDateTimeString(taskData.mReminderTime, null, false));
                    }
                    else
                    {
                        wbxml.send(2331, "0");
                    }
    
                    // Categories are listed in the order the category query returned them, each
                    // under token 2313 inside one token 2312 element. When there are none, the
                    // wrapper is left out.
                    int iCatCount = taskData.mCategories.size();
                    if (iCatCount > 0)
                    {
                        wbxml.start( 2312);
                        for (int i = 0; i < iCatCount; i++)
                        {
                            wbxml.send( 2313, taskData.mCategories.get(i));
                        }
                        wbxml.end();
                    }
                    
                    wbxml.end(); // Application-Data
    
                    wbxml.end(); //end this airsync item
    
                    // Mark the item as being processed.
                    key.clear();
                    key.put("sync_mark", "1");					
					// For a new task this stores mExchange_id, which is either null or equal to
					// the row id, so afterwards the column matches the client id sent above.
					if (sendAs) //preset exchange_id field value
                        key.put("exchange_id", taskData.mExchange_id); 
						
                    int rows = mCr.update(Tasks.CONTENT_URI, key, 
                      "_id = ?",
                      new String [] { taskData.mRow_id });
                    // A failed mark is only logged, since the item has already been written to the
                    // document.
                    if (0 == rows)
                    {
                        logV(2,"BuildSyncTasksChanges() - (failed to mark appt " + taskData.mRow_id + " for processing in Tasks table)");
                    }
                    else if (sendAs)
                    {
                        logV(0,"BuildSyncTasksChanges() - send new task [" + taskData.mSubject + "]");
                    }
                    else
                    {
                        logV(0,"BuildSyncTasksChanges() - send changed task [" + taskData.mSubject + "]");
                    }
    
                    // The cursor advances before the version check, so when the break below fires
                    // after one task, the remaining dirty tasks are left unmarked by this call.
                    c.moveToNext();
                    
                    // Determine which protocol version to use.
                    double protocolVer = Preferences.GetEASProtocolVersionAsNumber(mPrefs);
                    if (protocolVer >= 12.0)
                    {
                        // From protocol version 12.0 on, stop after one task.
                        break;
                    }
                } //end while
            } //end if
        } //end try
        finally 
        {
            if (c != null) 
            {
                c.close();
            }
        }
        }
	
    //close change block
    if (isChangesBlockStarted)
    {
        // Closes the token 22 block opened by whichever pass wrote the first item. Skipping this
        // when no block was opened keeps the start and end calls balanced.
        wbxml.end();
    };

	}; 

    /**
     * This method gathers the task data from the row pointed to
     * by the Cursor.
     */
	private void GetTaskDataFromDB(Cursor c, DTasksData td, ContentResolver cr)
	{		
		// The caller must have positioned the cursor on the row to read; td is cleared first, so
		// fields absent from this row stay unset.
		td.Clear();
		
		td.mRow_id = c.getString(c.getColumnIndex("_id"));
		td.mExchange_id = c.getString(c.getColumnIndex("exchange_id"));
		// Dates are stored as epoch milliseconds. Zero or a negative value means unset and leaves
		// the field null, while any positive value becomes a Date with its seconds set to 0.
		long lDateVal = c.getLong(c.getColumnIndex("start_date"));
		if (lDateVal > 0L)
		{
			td.mStartDate = new Date(); 
			td.mStartDate.setTime(lDateVal);
			td.mStartDate.setSeconds(0);
		}

		lDateVal = c.getLong(c.getColumnIndex("due_date"));
		if (lDateVal > 0L)
		{
			td.mDueDate = new Date(); 
			td.mDueDate.setTime(lDateVal);
			td.mDueDate.setSeconds(0);
		}
		
		lDateVal = c.getLong(c.getColumnIndex("completed"));
		if (lDateVal > 0L)
		{
			td.mCompletedDate = new Date(); 
			td.mCompletedDate.setTime(lDateVal);
			td.mCompletedDate.setSeconds(0);
		}

		lDateVal = c.getLong(c.getColumnIndex("reminder_time"));
		if (lDateVal > 0L)
		{
			td.mReminderTime = new Date(); 
			td.mReminderTime.setTime(lDateVal);
			td.mReminderTime.setSeconds(0);
		}

		int iDirtyBody = c.getInt(c.getColumnIndex("dirty_body"));
		if (iDirtyBody != 0)
		{
			// Bare newlines become CRLF, so "a\nb" is sent as "a\r\nb".
			td.mBody = c.getString(c.getColumnIndex("body"));
			td.mBody = td.mBody.replaceAll("\n", "\r\n");
		}
		
		td.mSubject = c.getString(c.getColumnIndex("subject"));
		td.mPrivateFlag = c.getString(c.getColumnIndex("private"));
		td.mPriority= c.getString(c.getColumnIndex("priority"));

		// Get the Categories
		Uri taskCategoriesUri = Uri.withAppendedPath(Tasks.CATEGORY_TASK_URI, td.mRow_id);
    	// The category query uses a per-task URI built by appending the row id to
    	// Tasks.CATEGORY_TASK_URI, so mRow_id must be read before this point.
    	Cursor taskCategoriesCursor = cr.query(taskCategoriesUri, 
    			new String [] { "category.name", }, 
    			null,
    			null,
    			null);
    	try 
    	{
    		taskCategoriesCursor.moveToFirst();
    		while (!taskCategoriesCursor.isAfterLast()) 
    		{
    	        String name = taskCategoriesCursor.getString(taskCategoriesCursor.getColumnIndex("category.name"));	
                td.mCategories.add(name);				
    			taskCategoriesCursor.moveToNext();
    		}
    	}
    	finally 
    	{
    		// The category cursor is closed even if reading a name throws.
    		taskCategoriesCursor.close();
    	}
	};
	
	/**
	 * Writes the locally deleted and changed calendar events to the
	 * WBXML document.
	 * @param wbxml Reference to an instance of the WbxmlParse class
	 * that is pointing to a valid WBXML document.
	 */
	private void BuildSyncCalendarChanges(WbxmlParser wbxml) throws IOException
	{
		// Shared by the deleted and dirty passes, so all calendar changes fall under one token 22
		// block.
		boolean isChangesBlockStarted = false;
		ContentValues key = new ContentValues();
		Cursor c = mCr.query(Calendar.Events.DELETED_CONTENT_URI, 
			new String [] { 
				"_sync_id",
				"_sync_version",
			}, 
			null,null, null);
		
		if (c != null) 
		{
			try 
			{
				c.moveToFirst();
				while (!c.isAfterLast() && !mStopSync) 
				{

					String exchange_id = c.getString(c.getColumnIndex("_sync_id"));
					String version = c.getString(c.getColumnIndex("_sync_version"));

					// Rows without a _sync_version write no delete element, but they are still
					// marked below.
					if (version != null)
					{
						if (!isChangesBlockStarted)
						{
							wbxml.start(22);
							isChangesBlockStarted = true;
						};
	
						wbxml.start(9);
						wbxml.send(13,exchange_id);
						wbxml.end();
					}

					key.clear();
					key.put("_sync_mark", "1");
					// The deleted row is matched by its _sync_id rather than by _id, so every
					// deleted row that shares that id is marked at once.
					int rows = mCr.update(Calendar.Events.DELETED_CONTENT_URI, key, 
							"(DeletedEvents._sync_id = ?)",
							new String [] { exchange_id });
					if (0 == rows)
					{
						logV(2,"BuildSyncCalendarChanges() - (failed to mark of appt " + exchange_id + " for processing in DeletedEvents table)");
					}
					else
					{
						logV(0,"BuildSyncCalendarChanges() - send deleted event " + exchange_id);
					}

					c.moveToNext();
				}
			} 
			finally 
			{
				if (c != null) 
				{
					c.close();
				}
			}
		}
		c = mCr.query(Calendar.Events.CONTENT_URI, 
			null, 
			"(Events._SYNC_DIRTY = '1')",
			null, null);
		
		if (c != null) 
		{
			Date now = null;
			String strTimeZoneData = null;
			DMeetingData mintData = null;
			
			try 
			{
				c.moveToFirst();
				//initialize some vars that stay constant across meetings.
				if (!c.isAfterLast())
				{
					// now and the timezone data are computed once, from the first dirty row's
					// eventTimezone, then Base64-encoded. Every event in this pass is sent with
					// that same timestamp and timezone value.
					now = new Date();
					MS_TimeZoneInfo tzInfo = new MS_TimeZoneInfo();
					String strCalTimeZone = c.getString(c.getColumnIndex("eventTimezone"));
					byte[] byTimeZoneData = tzInfo.GetCurrentTimeZoneDataForExchange(strCalTimeZone);
					strTimeZoneData = new String(Base64.encodeBase64(byTimeZoneData));

					// One DMeetingData is allocated here and refilled by GetMeetingDataFromDB for
					// each master event.
					mintData = new DMeetingData(null, null);
				}
				while (!c.isAfterLast()) 
				{
					boolean sendAs = false;
					String origId = c.getString(c.getColumnIndex("originalEvent"));

					//filter out Exceptions. These are marked by having an "originalEvent" value column,
					//and are handled when the master meeting is processed.
					if (origId == null)
					{
						if (!isChangesBlockStarted)
						{
							wbxml.start(22);
							isChangesBlockStarted = true;
						};


						GetMeetingDataFromDB(c, mintData, mCr);

						// An event counts as new when it has no UID, no server id, or a server id
						// equal to its row id. This means an event that has a server id but no UID
						// is still sent as an add.
						sendAs = (mintData.mUID == null) || (mintData.mExchange_id == null) ||
							(mintData.mRow_id.compareTo(mintData.mExchange_id) == 0);

						if (sendAs) //new meeting
						{
							wbxml.start(7);
							// use row id as mClientid
							wbxml.send(12,mintData.mRow_id);
						}
						else
						{
							wbxml.start(8);
							wbxml.send(13,mintData.mExchange_id);
						}
						
						wbxml.start(29);

                        // The shared timezone value is written ahead of the common fields for
                        // every event.
                        wbxml.send(1029,strTimeZoneData);
                        // Passes isMeeting as true and isException as false. isNew is passed as
                        // sendAs, so attendees are written only for new events.
                        BuildMeetingCommonData(wbxml, mintData, now, 
                                true, sendAs, false);

						// Only recurring events carry an rrule. The event's start date is passed
						// along with the rule.
						String s = c.getString(c.getColumnIndex("rrule"));
						if (s != null)
						{
							BuildMeetingRecurrenceRule(wbxml, s, mintData.mDateStart);
							//issue all exceptions as a recurrence element
							if (mintData.mExchange_id != null)
							{
								// Exceptions are listed only when mExchange_id is set.
								BuildMeetingExceptionList(wbxml, mintData, mCr);
							}
						}
						
						wbxml.end(); // Application-Data
	
						wbxml.end(); //end this airsync item
				
	
						// Mark the item as being processed.
						key.clear();
						// Marked rows here use _sync_mark and are matched by Events._id, unlike
						// the deleted pass, which matches on _sync_id.
						key.put("_sync_mark", "1");					
						if (sendAs)
							key.put("_sync_version", mintData.mUID); //preset _sync_version field value with the UID
						int rows = mCr.update(Calendar.Events.CONTENT_URI, key, 
								"(Events._id = ?)",
								new String [] { mintData.mRow_id });
						if (0 == rows)
						{
							logV(2,"BuildSyncCalendarChanges() - (failed to mark appt " + mintData.mRow_id + " for processing in Events table)");
						}
						else if (sendAs)
						{
							logV(0,"BuildSyncCalendarChanges() - send new event [" + mintData.mSubject + "]");
						}
						else
						{
							logV(0,"BuildSyncCalendarChanges() - send changed event [" + mintData.mSubject + "]");
						}
					}
					c.moveToNext();
				}
			} 
			finally 
			{
				if (c != null) 
				{
					c.close();
				}
			}
		}

		//close change block
		if (isChangesBlockStarted)
		{
			wbxml.end();
		};
	}; 
    
    
	/**
	 * Test each byte with a bitmask and output the hex equiv.
	 */
	public static String getHex(byte[] raw) 
	{
		// A null array returns null rather than an empty string.
		if (raw == null)
		{
			return null;
		}

		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) 
		{
		  // Masking works on the sign-extended int, so a negative byte still maps to two digits:
		  // 0xFF gives "FF" and 0x3C gives "3C". The output is uppercase and always twice the
		  // input length.
		  hex.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append(
		      "0123456789ABCDEF".charAt((b & 0x0F)));
		}

		return hex.toString();
		
	}; 		
	
    /**
     * Writes the event fields shared by masters and exceptions, each only when present. The flags
     * decide whether the meeting status, the attendee list and an empty-location space are
     * written.
     */
    private void BuildMeetingCommonData(WbxmlParser wbxml, DMeetingData mintData, Date now, 
            boolean isMeeting, boolean isNew, boolean isException) throws IOException
    {
        if (mintData.mAllDay != null)
        {
            wbxml.send(1030,mintData.mAllDay); 
        }

        // Bodies use the same encoding as tasks: below 12.0 a single token 1035 element, otherwise
        // the wrapped form. An empty body writes the tag with no value.
        if (mintData.mBody != null)
        {
            // Determine which protocol version to use.
            double protocolVer = Preferences.GetEASProtocolVersionAsNumber(mPrefs);
            
            if (protocolVer < 12.0)
            {
                if (mintData.mBody.length() == 0)
                {
                    wbxml.send(1035);
                }
                else
                {
                    wbxml.send(1035,mintData.mBody); 
                }
            }
            else
            {
                wbxml.start(4362);
                wbxml.send(4358, "1");
                if (mintData.mBody.length() == 0)
                {
                    wbxml.send(4363);
                }
                else
                {
                    wbxml.send(4363, mintData.mBody); 
                }
                wbxml.end();
            }
        }
        if (mintData.mShowTimeAs != null)
        {
            wbxml.send(1037, mintData.mShowTimeAs);
        }

        // now goes through BuildGMTDateTimeString with the meeting data and true, the same
        // arguments used for the end and start dates.
        if (now != null)
        {
            wbxml.send(1041, BuildGMTDateTimeString(now, mintData, true));
        }

        if (mintData.mDateEnd != null)
        {
            wbxml.send(1042, BuildGMTDateTimeString(mintData.mDateEnd, mintData, true));
        }

        // For exceptions, an empty location is cleared with a space. For other events, an empty
        // location writes nothing.
        if (mintData.mLocation != null)
        {					
            if (mintData.mLocation.length() > 0 )
            {
                wbxml.send(1047, mintData.mLocation);
            }
            else
                if (isException)
                {
                    wbxml.send(1047, " ");   //send space to clear data
                }

        }

        // The meeting status is sent as its decimal string, so 0 becomes "0".
        if (isMeeting)
        {
            wbxml.send(1048, Integer.toString(mintData.mExchangeMeetingStatus));
        }

        if (mintData.mPrivateFlag != null)
        {
            wbxml.send(1061, mintData.mPrivateFlag);
        }
        if (mintData.mSubject != null)
        {
            if (mintData.mSubject.length() > 0 )
            {
                wbxml.send(1062, mintData.mSubject);
            }
            else
            {
                wbxml.send(1062, " ");   //send space to clear data
            }
        }
        if (mintData.mDateStart != null)
        {
            wbxml.send(1063, BuildGMTDateTimeString(mintData.mDateStart, mintData, true));
        }
        
	    if (mintData.mReminderMinutes != null)
	    { 
            wbxml.send(1060,mintData.mReminderMinutes);
        }

        if (mintData.mUID != null)
        {
            wbxml.send(1064, mintData.mUID); 
        }

        // Attendees are written only for new items.
        if (isNew)
        {
            BuildMeetingAttendeeData(wbxml, mintData);
        }	
    }


    /**
     * Writes attendees only if at least one email is non-null and non-empty; otherwise the token
     * 1031 wrapper is never opened.
     */
    private void BuildMeetingAttendeeData(WbxmlParser wbxml, DMeetingData mintData) throws IOException
    {
        boolean foundOne = false;
        if (mintData.mAttendeeEmails != null && mintData.mAttendeeEmails.size() > 0)
        {
            // look for at least one non-empty attendee email
            Iterator<String> iterCheck = mintData.mAttendeeEmails.iterator();
            while (iterCheck.hasNext())
            {
                String s = iterCheck.next();
                if (s != null  && !(s.equals("")))
                {	
                    foundOne = true;
                    break;
                }
            }
        }

        if (foundOne)
        {
            wbxml.start( 1031 );
            Iterator<String> iterEmail = mintData.mAttendeeEmails.iterator();
            // Names are paired with emails by position, and a missing or null name falls back to
            // the email. For example, emails [a, b] with names [A] give (a, A) and (b, b).
            Iterator<String> iterName = mintData.mAttendeeNames.iterator();
            while (iterEmail.hasNext()) 
            {
                String strEmail = iterEmail.next();
                // A null email is logged and skipped without advancing the name iterator, so later
                // names pair with the next non-null email.
                if (strEmail != null)
                {	
                    wbxml.start( 1032 );

                    String strName = null;
                    if (iterName.hasNext())
                    {
                        strName = iterName.next();
                    }
                    if (strName == null)
                    {
                        strName = strEmail;
                    }
                    wbxml.send(1033, strEmail);
                    wbxml.send(1034, strName);
                    wbxml.end();
                }
                else
                {
                    logV(2,"BuildMeetingAttendeeData() - Unexpected email attendee is null : ");
                }
            }
            wbxml.end();
        }
    }
	
}
