/*
 * Applies sync responses from an Exchange server, read event by event from a WbxmlParser, to the
 * device's contacts and calendar providers. Each parse method walks the stream and counts nested
 * start tags in inToken. It stops at the end tag found at depth zero, which closes the element it
 * was called inside. Add, change and delete commands go to sub-parsers that consume their own
 * closing tag. Calendar values collect in a DMeetingData and are written only when that closing
 * tag arrives. All loops share mStopSync, so one fatal status ends every parse at once.
 */
package com.quanetro.stargate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;

import com.quanetro.calendar.AlertReceiver;
import com.quanetro.calendar.Calendar;
import java.io.IOException;

/**
 * Tag names from the parser are hex strings and are matched as integers after parsing with radix
 * 16. A name of "B" or "0B" gives 11, the sync key case.
 */
public class SyncHandler extends Handler {

	/**
	 * Used as the lock for the contacts group lookup on old SDKs, and as the source of localized
	 * strings and the application context.
	 */
	private SyncEngine mSyncEngine = null;
	/**
	 * Maps server ids to local contact ids. Deletes read the local id here first and then drop the
	 * record.
	 */
	private ContactsDbAdapter mContactsShadowDb = null;
	
	/**
	 * Every parse loop tests this before reading the next event. Once it is set, the remaining
	 * events are left unread and no sync key is stored.
	 */
	private boolean mStopSync = false;
	
	/**
	 * Holds the "sync_contacts_enabled" flag, which a folder status of 8 turns off.
	 */
	private SharedPreferences mPrefs = null;
	
	private ContentResolver mCr = null;
		
	/**
	 * Set when the server reports more items or the stored key is still "0". The contacts folder
	 * is then flagged to be synced again.
	 */
	private boolean mNeedSyncContactsCommand = false;

	/*-----------------*/
	/* ERROR MGMT      */
	/*-----------------*/
	private int mError = 0;
	/**
	 * Set together with mStopSync to explain why the sync stopped.
	 */
	private String mErrorDescription = null;

	/**
	 * Its false-notification counter is reset whenever a contacts response carried at least one
	 * change.
	 */
	private CFailureData mFailureData;
	/**
	 * Written as _sync_account on newly inserted events and used to scope event lookups to this
	 * account.
	 */
	private final String mExchangeDataId;

	/**
	 * Reads one contacts collection and applies its commands. After the loop it checks that both
	 * the collection id and the sync key arrived, stores the new key, and sets or clears the
	 * folder's needs-sync flag. Example trace: start of a tag element makes inToken 1, its text
	 * sets syncKey, and its end brings inToken back to 0. An add element is handed off without
	 * changing depth. The next end tag at depth 0 then ends the loop.
	 */
	private void parseSyncContactsFolderChanges(WbxmlParser wbxml)throws IOException {
		String value = null;
        
		int inToken = 0;
		
		String syncKey = null;
		String collectionId = null;
		
		int numOfChanges = 0;
		
		long groupId = -1;
		
        // On SDK 4 and lower, contacts go through the old People API and need the group id, which
        // is resolved once here under the engine lock. On later SDKs, or if the lookup fails,
        // groupId stays -1 and is passed as-is.
        if (StargateApp.SDK_VERSION <= 4) {
            synchronized (mSyncEngine) {
                groupId = getIdOfExchangeContactsGroup(mCr, mSyncEngine);
                if (groupId == -1) 
                    logV(2, "getIdOfExchangeContactsGroup() - failed to get the group ID");
            }
        }
		
		boolean done = false;
		while (!done && !mStopSync) {
			int next;
			String tag;
			next = wbxml.nextEvent();
			switch (next) {
			case 1: // start tag
				tag = wbxml.getTagName();
				// A tag name that is not valid hex throws NumberFormatException, which is not
				// caught in this method.
				int tagInt = Integer.parseInt(tag,16);
				
				// The add, change and delete sub-parsers read up to and including their own end
				// tag, so inToken is not raised for them.
				if (tagInt == 7) { // add
					parseAddOrUpdateContactCommand(wbxml,mCr,groupId);
					numOfChanges++;
				} else if (tagInt == 8) { // change
					parseAddOrUpdateContactCommand(wbxml,mCr,groupId);
					numOfChanges++;
				} else if (tagInt == 9) { // delete
					parseDeleteContactCommand(wbxml,mCr);
					numOfChanges++;
				} else {
					if (tagInt == 20) { // more available
						// there are more items to be contact sync'd
						logV(0, "parseSyncContactsFolderChanges() - more available to sync");
						
						// sync again next time
						mNeedSyncContactsCommand = true;
					}
					// Every other start tag, including the more-available one, raises the depth so
					// that its matching end tag is not taken as the end of the collection.
					inToken++;
				}
				break;
			case 2: // end tag
				// An end tag seen at depth zero closes the element this method was entered in.
				if (inToken == 0) {
					done = true;
				} else {
					inToken--;
				}
				break;
			case 3: // text
				tag = wbxml.getTagName();
				value = wbxml.getValue();
				switch (Integer.parseInt(tag,16)) {
				case 11: // sync key
					syncKey = value;
					break;
				
                case 14: // status
                    logV(0, "Contact changes - status : " + value);
                    // Status 1 passes silently, and so does any value of 0 or below. Status 8 only
                    // disables contacts sync, and parsing continues. Any other value above 1 stops
                    // the whole sync; for example, status 3 sets mStopSync and error -2002. A
                    // non-numeric value throws NumberFormatException.
                    int status = Integer.parseInt(value);
                    if (status == 8) {	//missing contacts folder
                    	logV(2,  "Contacts sync: " + mSyncEngine.getString(R.string.sync_err_contacts_missing));
                    	// The change is committed at once, so later sync runs see contacts
                    	// disabled even though this response is still being parsed.
                    	SharedPreferences.Editor prefEditor = mPrefs.edit();
                        prefEditor.putBoolean("sync_contacts_enabled", false);
                        prefEditor.commit();
                    }
                    else if(status > 1 )
                    {
                    	mStopSync = true;
                    	mError = -2002;
                    	mErrorDescription = "Contacts sync bad status : " + status;
                    }
					break;
				case 18: // collection id
					collectionId = value;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
		
		logV(0, "number of contacts changes: " + String.valueOf(numOfChanges));
		
		// The reset happens only when at least one add, change or delete was seen, not on an empty
		// response.
		if(numOfChanges>0)
			mFailureData.ResetFalseContactsChangeNotificationCount();
		
		// Both values are needed to store the new key. Marker (1) in the log means the collection
		// id is missing; (2) means the id arrived but the sync key did not.
		if(!mStopSync && (collectionId == null || syncKey == null))
		{
			if(collectionId == null)
			{
				logV(2, "parseSyncContactsFolderChanges()  - missing data (1)");
			}
			else
			{
				logV(2, "parseSyncContactsFolderChanges()  - missing data (2)");
			}
        	mStopSync = true;
        	mErrorDescription = "Contacts Sync missing data";
		}
		
		// Update the sync key
		if(!mStopSync)
		{
			logV(0, "Contact changes - Key: " + value);

			logV(0, "Contact changes - Folder: " + collectionId);
			
			// The stored key is read before it is overwritten. A stored "0" marks the first sync
			// of this folder, which takes several rounds.
			String contactsSyncKey = Folders.getSyncKey(mCr,collectionId);
			
			if(contactsSyncKey.equals("0"))
				mNeedSyncContactsCommand = true;  // this is the initial sync - process will take several cycles
			
			// The next request for this collection continues from the key just received.
			Folders.updateSyncKey(mCr,collectionId,syncKey);
		}
		
		// The needs-sync flag is raised only when more data is pending and the sync did not stop.
		// In every other case, a stopped sync included, it is cleared.
		if(mNeedSyncContactsCommand && !mStopSync)
		{
			if(mNeedSyncContactsCommand)
				Folders.setFolderNeedsSyncFlag(mCr,collectionId,true); // sync contacts again NOW - more data available
		}
		else
		{
			Folders.setFolderNeedsSyncFlag(mCr,collectionId, false); // no further sync needed
		}
	}
	
	/**
	 * Consumes one calendar delete command and remembers the server id from text tag 13. At the
	 * closing tag at depth zero, it deletes every event whose _sync_id matches. A zero count is
	 * only logged. Any deletion refreshes the alert notification so that alarms for removed events
	 * go away. Provider RuntimeExceptions are logged and swallowed, so the rest of the response is
	 * still processed.
	 */
	private void parseDeleteCalendarCommand(WbxmlParser wbxml, ContentResolver calendarDb)throws IOException {
		String exchange_id = null;
        int inToken = 0;
        boolean done = false;
        while (!done && !mStopSync) {
        	int next;
        	String tag;
            next = wbxml.nextEvent();
            switch (next) {
            case 1: // start tag
                // Nested start tags matter only for depth; their values arrive as text events.
                inToken++;
                break;
            case 2: // end tag
                if (inToken == 0) {
                    done = true;

                    if (exchange_id != null) {
                        // delete event with this exchange_id
                    	
                    	try {
                    		// The match is on _sync_id alone, with no calendar or account
                    		// condition, so the count can be greater than one.
                    		int numDeleted = calendarDb.delete(Calendar.Events.CONTENT_URI, "(Events._sync_id = ?)", new String[] { exchange_id });
                    		
                    		if(numDeleted == 0)
                    			logV(0, "parseDeleteCalendarCommand() - (failed to delete) ID : " + exchange_id );
                    		else
                    		{
                                // events were removed from the db, refresh the alert notification
                                AlertReceiver.updateAlertNotification(mSyncEngine.getApplicationContext());
                    		}
                    	}
	                    catch(RuntimeException ex)
	                    {
	                    	logU(2, R.string.log_exception_thrown_while_processing_item, exchange_id);
	                    	logV(2, "RuntimeException thrown: " + ex.getMessage() + " [" + ex.getClass().getSimpleName() + "]");
							logCrashStack(ex);
	                    }  
                    }
                } else {
                    inToken--;
                }
                break;
            case 3: // text
            	tag = wbxml.getTagName();
            	String value = wbxml.getValue();
            	switch (Integer.parseInt(tag,16)) {
				case 13: // server id
					logV(0, "parseDeleteCalendarCommand() - ID : " + value );
					exchange_id = value;
					break;
				}
                break;
            default:
            	break;
            }
        }
	}
	
	/**
	 * Deletes every event whose originalEvent equals the given id, one row URI at a time. On an
	 * empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs. The cursor
	 * is closed in finally even if a delete throws.
	 */
	private void deleteAppointmentExceptions(ContentResolver calendarDb, String exchangeId)
	{
		Cursor cursor = calendarDb.query(Calendar.Events.CONTENT_URI, 
						new String[] { "_id" },
                        "(Events.originalEvent = ? )",
                        new String[] { exchangeId }, 
                        null);
		
        if(cursor != null){
        	try {
            	cursor.moveToFirst();
            	while(cursor.isAfterLast() == false)
            	{
            		// The _id column is read as an int and widened to long for the row URI.
            		long itemId = cursor.getInt(cursor.getColumnIndex("_id"));
            	
            		Uri uri = Uri.withAppendedPath(Calendar.Events.CONTENT_URI, Long.toString(itemId));  
            		int numDeleted = calendarDb.delete(uri, null, null);
            		if(numDeleted == 0)
            			logV(0, "deleteAppointmentExceptions() - (failed to delete exception) ID : " + Long.toString(itemId));
            	
            		cursor.moveToNext();
            	}
        	}
        	finally {
        		cursor.close();
        	}
        }
	}
	
	/**
	 * Consumes one contact delete command. The server id is mapped to a local contact id through
	 * the shadow database, and the shadow record is removed before the provider row. That record
	 * is therefore gone even when the contact is not found or the provider delete fails. SDK 4 and
	 * lower delete the People row directly; later SDKs delete through SyncHandlerHelperEclair.
	 */
	private void parseDeleteContactCommand(WbxmlParser wbxml, ContentResolver contactsDb)throws IOException {
		
		String exchange_id  = null;
        int inToken = 0;
        boolean done = false;
        while (!done && !mStopSync) {
        	int next;
        	String tag;
            next = wbxml.nextEvent();
            switch (next) {
            case 1: // start tag
                inToken++;
                break;
            case 2: // end tag
                if (inToken == 0) {
                    done = true;
                    
                    if(exchange_id != null)
                    {
                    	// get the local id from the shadow database
                    	long contactId = findContactIdByExchangeId(contactsDb,exchange_id);
                    	
                        // remove contact from shadow database
                        mContactsShadowDb.deleteContactRecord(exchange_id);

                        // A negative id means the shadow database had no mapping, so only a log
                        // line is written.
                        if(contactId >= 0)
                        {
		                    try {
		                    	int numDeleted = 0;
		                    	if(StargateApp.SDK_VERSION <= 4)
		                    	{
		                    		numDeleted = contactsDb.delete(Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(contactId)), null, null);
		                    	}
		                    	else
		                    	{
		                        	// Android 2.0
		                    		numDeleted = SyncHandlerHelperEclair.RemoveContactFromDb(contactsDb, Long.toString(contactId));
		                    	}
		                    	if(numDeleted == 0)
		                			logV(0, "parseDeleteContactCommand() - (failed to delete) ID : " + exchange_id );
		                    }
		                    catch(RuntimeException ex)
		                    {
		                    	logU(2, R.string.log_exception_thrown_while_processing_item, exchange_id);
		                    	logV(2, "RuntimeException thrown: " + ex.getMessage() + " [" + ex.getClass().getSimpleName() + "]");
								logCrashStack(ex);
		                    }
                        }
                        else
                        {
                			logV(0, "parseDeleteContactCommand() - (contact not found) ID : " + exchange_id );
                        }
                    }
                } else {
                    inToken--;
                }
                break;
            case 3: // text
            	tag = wbxml.getTagName();
            	String value = wbxml.getValue();
            	switch (Integer.parseInt(tag,16)) {
				case 13: // server id
					logV(0, "parseDeleteContactCommand() - ID : " + value );
					exchange_id = value;
					break;
				}
                break;
            default:
            	break;
            }
        }
	}
	
	/**
	 * Returns the row _id of the first event matching the server id, this account and the given
	 * calendar. The result is -1 when nothing matches or the query returns no cursor. The
	 * add/update parser uses it to choose between update and insert.
	 */
	protected long findCalendarIdByExchangeId(ContentResolver calDb, long calId, String exchangeId)
	{
		long itemId = -1;
		Cursor cursor = calDb.query(Calendar.Events.CONTENT_URI, 
						new String[] { "_id" },
                        "(Events._sync_id = ? ) and (Events._sync_account = ?) and (Events.calendar_id = ?)",
                        new String[] { exchangeId, mExchangeDataId, String.valueOf(calId) }, 
                        null);
		
        if(cursor != null){
        	try {
	        	// Continue only if the cursor is not empty
	        	if(cursor.getCount() != 0)
	        	{
	            	// get the first item found (expect that there's one item anyhow)
	            	cursor.moveToFirst();
	            	
	        		itemId = cursor.getInt(cursor.getColumnIndex("_id"));
	        	}
        	}
        	finally {
        		cursor.close();
        	}
        }
        
        return itemId;
	}

    /**
     * The contactsDb argument is not used; the local id always comes from the shadow database.
     */
    protected long findContactIdByExchangeId(ContentResolver contactsDb, String exchangeId)
    {
        return mContactsShadowDb.getContactLocalId(exchangeId);
    }
    
    /**
     * Builds one DMeetingData from text events and writes it when its closing tag arrives. With a
     * UID, the event is inserted or updated, and its alarm and attendees are rewritten. With only
     * a client id, the data answers an event created on the device: the server id is stored, or an
     * error is marked. With neither, only an error status is recorded against the server id.
     * Exception and recurrence sub-elements go to helpers that read their own end tag.
     */
    private void parseAddOrUpdateCalendarCommand(WbxmlParser wbxml, ContentResolver calDb, long calId)throws IOException {
        DMeetingData meetingData = new DMeetingData(null,null);
        
        int inToken = 0;
        boolean done = false;
        boolean clearedExceptions = false;
        
        DRecurrenceData rData = null;
        String status = null;
        String rRule = null;
        boolean bodyIsTruncated = false;
        
        while (!done && !mStopSync) {
        	int next;
        	String tag;
            next = wbxml.nextEvent();
            switch (next) {
            case 1: // start tag
                inToken++;
            	tag = wbxml.getTagName();
                switch (Integer.parseInt(tag,16)) {
                    // Old exceptions are cleared when this start tag is seen, before the new
                    // exceptions arrive, so they are not duplicated. This uses whatever
                    // mExchange_id has been read by this point.
                    case 1044:
                        // remove existing exceptions from db
                        clearOldMeetingExceptions(calDb,calId,meetingData.mExchange_id);
                        clearedExceptions = true;
                        break;
                    case 1043:
                        // use data to create an exception
                        parseMeetingException(wbxml,calDb,calId,meetingData);
                        // The helper consumed the end tag of the element counted just above, so
                        // the depth is taken back.
                        inToken--;
                        break;
                    case 1051:
                    	// recurrence pattern
                    	rData =  new DRecurrenceData();
                    	parseRecurrenceData(wbxml,rData);
                    	// Same reason as for the exception helper: parseRecurrenceData reads
                    	// through its own end tag.
                    	inToken--;
                    	
                    	break;
                }
                break;
            case 2: // end tag
                if (inToken == 0) {
                    done = true;

                    try
                    {
	                    // Only an item carrying a UID is written as a full event.
	                    if (meetingData.mUID != null) {
	                        // append or replace event to database
	                        logV(0,"subject: " + meetingData.mSubject);
	                        
	                        // If no exceptions element was seen, stale exceptions are still
	                        // removed before the event is rewritten.
	                        if(clearedExceptions == false)
	                        {
	                            // remove old exceptions
	                            clearOldMeetingExceptions(calDb,calId,meetingData.mExchange_id);
	                        }
	                        
	                        // new or updated item?
	                        long apptId = findCalendarIdByExchangeId(calDb,calId,meetingData.mExchange_id);
	                        // write new data to DB as a new or updated item
	                        ContentValues props = meetingData.GetContentData();
	                        props.put("calendar_id", Long.toString(calId));
	                        
	                        if(rData != null)
	                        {
	                        	// A recurring event stores the rule plus a duration in seconds,
	                        	// and dtend is left null. Example: start 10:00, end 11:30 gives
	                        	// 5,400,000 ms / 1000 = "P5400S".
	                        	rRule = rData.GetRecurrenceString();
	                        	if(rRule != null)
	                        	{
	                                props.put("rrule", rRule);
	                                
	    	                        // duration in whole seconds
	    	                        props.put("duration", "P" + Long.toString( (meetingData.mDateEnd.getTime() - meetingData.mDateStart.getTime())/1000 ) + "S");
	    	                        
	    	                        // dtend stays empty; the duration defines the end
	    	                        props.put("dtstart", meetingData.mDateStart.getTime());
	    	                        props.putNull("dtend");
	                        	}
	                        	else
	                        	{
                                    logV(2, "skipping appt because invalid recurrence pattern [" + meetingData.mSubject + "]");
	                        		// done is already true, so continue leaves the loop. The event
	                        		// is neither inserted nor updated, and its dirty flag is not
	                        		// touched.
	                        		continue; // skip this appt
	                        	}
	                        }
	                        
	                        // A one-off event stores its end as both lastDate and dtend. Each date
	                        // is written only if it was parsed.
	                        if(rRule == null)
	                        {
	                            if(meetingData.mDateEnd != null)
	                            {
	                                props.put("lastDate", meetingData.mDateEnd.getTime());
	                                props.put("dtend", meetingData.mDateEnd.getTime());
	                            }
	    
	                            if(meetingData.mDateStart != null)
	                            {
	                                props.put("dtstart", meetingData.mDateStart.getTime());
	                            }
	                        }
	
	                        if (meetingData.mReminderMinutes != null) {   // with alarm
	                            props.put("hasAlarm","1");
	                        }
	                        else
	                        {
	                            props.put("hasAlarm","0");
	                        }
	                                                
	                        // Existing rows are updated, and then their alarms and attendees are
	                        // deleted. The ones added below from this response replace them rather
	                        // than merging.
	                        if (apptId != -1) {
	                            // update existing record
	                            logV(0, "parseAddOrUpdateCalendarCommand() - appointment found [" + meetingData.mSubject + "], will update");
	
	                            Uri apptUri = Uri.withAppendedPath(Calendar.Events.CONTENT_URI, Long.toString(apptId));
	                            calDb.update(apptUri, props, null, null);
	                            
	    						// Remove all old attached alarms
	                            clearOldMeetingAlarm(calDb, apptId);
	    
	                            // Remove all old attendees/organizers
	                            clearOldAttendees(calDb,apptId);
	                        } else {
	                            // create new record
	                            logV(0, "parseAddOrUpdateCalendarCommand() - new appointment [" + meetingData.mSubject + "]");
	                            // Account and server id are written only on insert; updated rows
	                            // keep the values they already have.
	                            props.put("_sync_account", mExchangeDataId);
	                            props.put("_sync_id", meetingData.mExchange_id );
	    
	                            // ContentUris.parseId takes the new row id from the last path
	                            // segment of the returned URI.
	                            apptId = ContentUris.parseId(calDb.insert(Calendar.Events.CONTENT_URI, props));
	                        }
	    
	    					// add attached alarm
	                        if (apptId != -1 && meetingData.mReminderMinutes != null) {
	                            addMeetingReminder(calDb, apptId, meetingData.mReminderMinutes);
	                        }
	    
	    					// add attendees
	                        if (apptId != -1) {
	                            insertAttendees(calDb, apptId, meetingData);
	                        }
	                        
	    					// clear the dirty flag
	                        Uri clearDirtyFlag = Uri.withAppendedPath(Calendar.Events.CLEAR_DIRTY_FLAG_URI, Long.toString(apptId));
	                        // Every event written in this branch, inserted or updated, ends with
	                        // its dirty flag cleared through the provider's clear-dirty URI.
	                        calDb.update(clearDirtyFlag, null, null, null);
	                    }
	
	                    else if (meetingData.mRow_id != null) {
	                        
	                        // A status other than 1 marks the device-created event with
	                        // _sync_dirty "3" and nulls its sync mark and version. A missing
	                        // status counts as success: the dirty flags are cleared, and the
	                        // server id and account are stored.
	                        ContentValues props = new ContentValues();
	                        //Make sure the status exists before trying to get inter value out of it!!!
	                        if (status != null && (Integer.parseInt(status)) != 1) {  // mark as not dirty, and clear mark so event doesn't become dirty again
	                            // Sync error with Exchange server: mark with an error status
	                            props.putNull("_sync_mark");
	                            props.putNull("_sync_version");
	                            props.put("_sync_dirty", "3");
	                            logU(2,  R.string.sync_err, "Failed to sync new meeting with status=" + status + ": " + meetingData.mSubject );
	                            logV(2, "parseAddOrUpdateCalendarCommand - failed to sync new meeting rowId: " + meetingData.mRow_id );
	                        } else {
	                            // event is new, clear dirty flag, add acct server id
	                            props.put("_sync_dirty", "0");
	                            props.put("dirtyDescription", "0");    // clear field used by Sync
	                            props.put("_sync_id", meetingData.mExchange_id);
	                            props.put("_sync_account", mExchangeDataId);
	                        }
	
	                        // The client id is used directly as the provider row id.
	                        Uri meetingUri = Uri.withAppendedPath(Calendar.Events.CONTENT_URI, meetingData.mRow_id);
	                        int numUpdated = calDb.update(meetingUri, props, null, null);
	                        // Zero rows means the event is no longer in the events table. The
	                        // dirty fields, which the deleted-events table lacks, are removed, and
	                        // the deleted row whose _sync_id holds the client id is updated
	                        // instead.
	                        if (numUpdated == 0) {
	                            // No event exists at this uri.  Check deleted table to see if it exists there.
	                            //   if so, don't delete it from the phone(but do update server ID
	                            // remove properties not in deleted events
	                        	
	                            props.remove("_sync_dirty");
	                            props.remove("dirtyDescription");
	                            
	                        	numUpdated = calDb.update(Calendar.Events.DELETED_CONTENT_URI, props, "(DeletedEvents._sync_id = ?)", new String[] { meetingData.mRow_id });
	                        	if(numUpdated == 0)
	                        	{
	                        		// failed
	                                logV(2, "parseAddOrUpdateCalendarCommand() - (failed to update sync id in Deleted Events table)");
	                        	}
                        	}
                        	else
                        	{
                        		// successfully updated - now update the exception with the new server id
                        		if(props.containsKey("_sync_id"))
                        		{
									// After a successful update, exceptions that point to the
									// client id through originalEvent are moved to the new server
									// id. _sync_id is removed first so that the exceptions keep
									// their own.
									props.remove("_sync_id");
									props.put("originalEvent", meetingData.mExchange_id); 
									calDb.update(Calendar.Events.CONTENT_URI, props, "(Events.originalevent = ?)", new String[] { meetingData.mRow_id });
                        		}

                        	}
	                    } else {
	                        // Meeting has neither a UID nor a client id

	                        if (status != null &&
	                        	(Integer.parseInt(status)) != 1) {
	                            // Sync error with Exchange server
	                            logU(2, R.string.sync_err, "failed to sync meeting: " + meetingData.mSubject);
	                            logV(2, "parseAddOrUpdateCalendarCommand() - failed to sync changed meeting mExchange_id: " + meetingData.mExchange_id);
	                            // With neither UID nor client id, only a failing status has an
	                            // effect: every event with this server id is marked dirty "3".
	                            ContentValues props = new ContentValues();
	                            
	                            props.putNull("_sync_mark");
	                            props.put("_sync_dirty", "3");
	
	                            int numUpdated = calDb.update(Calendar.Events.CONTENT_URI, props, "(Events._sync_id = ?)", new String[] { meetingData.mExchange_id });
	                            if (numUpdated == 0) {
	                            	logV(2, "parseAddOrUpdateCalendarCommand() - (failed to update in Events table)");
	                            }
	                        }
	                    }
                    }
                    catch(RuntimeException ex)
                    {
                    	// A RuntimeException skips only this item. The loop has already ended, and
                    	// the caller goes on with the next command.
                    	logU(2, R.string.log_item_skipped, meetingData.mSubject);
						logV(2, "RuntimeException thrown: " + ex.getMessage() + " ["+ ex.getClass().getSimpleName() + "]");
						logCrashStack(ex);
                    }
                } else {
                    inToken--;
                }
                break;
            case 3: // text
            	tag = wbxml.getTagName();
            	String value = wbxml.getValue();

            	int tagInt = Integer.parseInt(tag,16);
            	// Shared meeting fields are tried first. Only tags that saveMeetingValue does not
            	// store reach the switch below.
            	if(saveMeetingValue(tagInt,value,meetingData,false) == false) // attempt to save
            	{
            		switch (tagInt) {
	                    case 14:
	                    	// Change of appointment's status
	                    	status = value;
	                        logV(0, "parseAddOrUpdateCalendarCommand() - status : " + value );
	                        break;
	                    case 13:
	                    	// Exchange meeting id
	                        logV(0, "parseAddOrUpdateCalendarCommand() - meeting ID : " + value );
	                        meetingData.mExchange_id = value;
	                        break;
	                    case 12:
	                    	// client id
	                    	meetingData.mRow_id = value;
	                        break;
	                    case 1029:
	                    	// time zone
	                        meetingData.mTimeZone = Base64.decodeBase64(value.getBytes());
	                        break;
	                    case 1064:
	                    	// UID
	                        meetingData.mUID = value;
	                        break;
	                    case 1036:
	                    	// calendar body truncated
	                    	if(value.equals("1") && meetingData.mBody != null) {
	                    		// The warning is prepended only if a body was already saved, so it
	                    		// depends on the body tag coming before this one. A null body gets
	                    		// no warning.
	                    		meetingData.mBody = mSyncEngine.getString(R.string.calendar_item_note_truncation_warning).concat(meetingData.mBody);
	                    	}
	                    	break;
	                    case 4365:
	                    	// airsync body truncated; the body text follows
	                    	if(value.equals("1") || value.equals("true")) {
	                    		// Unlike the flag above, this one must arrive before the body; the
	                    		// warning is added when tag 4363 is saved.
	                    		bodyIsTruncated = true;
	                    	}
	                    	break;
	            	}
            	}
            	else
            	{
            		switch(tagInt)
            		{
                    case 4363:
                    	// saveMeetingValue has already stored and normalized the body at this
                    	// point, so the warning goes in front of the cleaned text.
                    	if(bodyIsTruncated) {
                    		if(meetingData.mBody != null) {
                    			meetingData.mBody = mSyncEngine.getString(R.string.calendar_item_note_truncation_warning).concat(meetingData.mBody);
                    		}
                    	}
                    	break;

            		}
            	}
                break;
            default:
            	break;
            }
        }
    }
    
    /**
     * Stores a value into the given DMeetingData when the tag is one shared by events and their
     * exceptions, and returns false for any other tag. The caller then handles that tag itself.
     * Attendee emails and names are appended to separate lists, so a name pairs with an email only
     * by position. isException only suppresses the subject log.
     */
    private boolean saveMeetingValue(int tagInt, String value, DMeetingData eData, boolean isException)
    {
    	boolean saved = true;
    	
    	switch (tagInt) {
        case 1030:
            eData.mAllDay = value;
            break;
        case 1033:
            eData.mAttendeeEmails.add(value);
            break;
        case 1034:
            eData.mAttendeeNames.add(value);
            break;
        case 1035:
        case 4363:
            String body = value;
            
            // Normalize line endings and strip leading/trailing whitespace
            if(body != null)
            {
            	// Example: "\r\nHi\r\n" becomes "\nHi\n", and trim gives "Hi". "\r\n\r\n" trims to
            	// "" and is stored as null, so an empty body never overwrites the field with blank
            	// text.
            	body = body.replace("\r\n", "\n").replace('\r', '\n').trim();
            	
            	// check if body is empty (only endlines)
            	boolean onlyEndl = true;
            	for(int k=0;k<body.length();k++)
            	{
            		if(body.charAt(k) != '\n')
            		{
            			onlyEndl = false;
            			break;
            		}
            	}
            	
            	if((body.length() == 0) || onlyEndl)
            		body = null;
            }
            
            eData.mBody = body;
            break;
        case 1047:
            eData.mLocation = value;
            break;
        case 1042:
            eData.mDateEnd = ParseDateTime(value,true);
            break;
        case 1060:
            eData.mReminderMinutes = value;
            break;
        case 1048:
            // A non-numeric meeting status throws NumberFormatException. It is raised outside the
            // caller's try block, so it leaves the parse method.
            eData.mExchangeMeetingStatus = Integer.parseInt(value);
            break;
        case 1049:
            eData.mOrganizerEmail = value;
            break;
        case 1050:
            eData.mOrganizerName = value;
            break;
        case 1037:
            eData.mShowTimeAs = value;
            break;
        case 1061:
            eData.mPrivateFlag = value;
            break;
        case 1062:
            eData.mSubject = value;
            if (!isException) {
            logV(0, "saveMeetingValue() - Subject : " + value);
            }
            break;
        case 1063:
            eData.mDateStart = ParseDateTime(value,true);
            break; 
        default:
        	// The false result tells the caller to try its own tag handling.
        	saved = false;
        	break;
    	}
    	
    	return saved;
    }
}
