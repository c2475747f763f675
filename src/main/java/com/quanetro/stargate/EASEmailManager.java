/*
 * Stores, reads and updates email rows keyed by a server exchange id, together with their
 * attachment files, for one user through the message database adapter. It also turns the messages
 * added during a sync into one status-bar notification. A sync is bracketed by prepareForSync and
 * syncComplete: insertEmail, called for each incoming message in between, counts the new ones and
 * remembers the first, and syncComplete posts the notification and cleans the folder and message
 * tables. An attachment download runs through setAttachmentDownloadInfo, then
 * setAttachmentFileData for each chunk, then attachmentDownloadComplete, all sharing a list of
 * in-progress downloads keyed by attachment row id. Outgoing mail is taken from the folder of type
 * 6 by getNextMessageToSend and settled by messageSendFinished.
 */
package com.quanetro.stargate;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * An instance keeps the current sync's notification counters and the downloads in progress in its
 * fields, so all calls of one sync or one download must go to the same instance.
 */
public class EASEmailManager
{	
	/**
	 * Progress of one attachment download, created by setAttachmentDownloadInfo and removed by
	 * attachmentDownloadComplete.
	 */
	private class DownloadAttachmentInfo {
		long attachmentRowId = 0;
		/**
		 * Expected byte count. setAttachmentFileData closes the file when a chunk ends exactly at
		 * this size, and attachmentDownloadComplete treats a negative value as an unknown size.
		 */
		private int totalSize = 0;
		/**
		 * Stays null until the first non-empty chunk opens the file at the attachment's device
		 * path, and is set back to null once the file is closed.
		 */
		FileOutputStream outputStream = null;
		File attachment = null;		
	}
	
	/**
	 * Caches the adapter and preferences used by every other method; a null message database
	 * aborts construction with SQLException.
	 */
	public EASEmailManager(final int userId, StargateApp context, RSLog iLog)
	{
		mUserId = userId;
		mContext = context;
		mLog = iLog;
		mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
        mMessageDbHelper = context.getMessageDb();
        if(mMessageDbHelper == null) {
        	throw new SQLException("EASEmailManager: failed to open message database.");
        }
        // Mode 0 is Context.MODE_PRIVATE; this store holds the new-message start date read by
        // prepareForSync and the notified message id read by ClearNewMessageNotification.
        if (mPrefs == null) {
        	mPrefs = mContext.getSharedPreferences("StargatePrefs", 0);
        }
	}
	
	public boolean hasLocalChanges(final int folderRowId)
	{	
		return mMessageDbHelper.hasMessagesWithSyncableChanges(folderRowId);	
	}
	
	public boolean hasMessagesWithMoves(final int folderRowId)
	{	
		return mMessageDbHelper.hasMessagesWithMoves(folderRowId);
	}
	
	/**
	 * Appends one EASEmail per message of the folder with a pending move to the caller's list,
	 * keeping existing entries. The cursor is closed even if building the list throws, and the
	 * result is 0 whether or not any rows were found.
	 */
	public int getLocalMovedList(List<EASEmail> changedList, final int folderRowId)
	{
		int	err = 0;
		Cursor localChanges = mMessageDbHelper.fetchMessagesWithMoves(folderRowId);
		
		if(localChanges != null)
		{	
			try{	
	        	buildChangeList(localChanges, changedList);
			}
			finally{
				localChanges.close();
			}
		} 

		return err;	
	}
	
	/**
	 * Same as getLocalMovedList but over messages with syncable local changes; a null cursor
	 * leaves the list untouched.
	 */
	public int getLocalChangesList(List<EASEmail> changedList, final int folderRowId)
	{
		int	err = 0;
		Cursor localChanges = mMessageDbHelper.fetchMessagesWithSyncableChanges(folderRowId);
		
		if(localChanges != null)
		{	
			try{		
	        	buildChangeList(localChanges, changedList);
			}           
			finally{
				localChanges.close();
			}
		} 

		return err;
	}

	/**
	 * Copies the id, exchange id, subject, flags, follow-up fields and folder rows of every cursor
	 * row into a new EASEmail, walking from the first row until past the last.
	 */
	private void buildChangeList(Cursor inCursor, List<EASEmail> changedList){
    	if(inCursor != null)
    	{
       		inCursor.moveToFirst();
       		int dbIdColumnIndx = inCursor.getColumnIndex("_id");
        	int exchangeIdColumnIndx = inCursor.getColumnIndex("exchange_id");
        	int subjectColumnIndx = inCursor.getColumnIndex("subject");
    		int flagsColumnIndx = inCursor.getColumnIndex("flags");
        	int followUpTypeColumnIndx = inCursor.getColumnIndex("follow_up_type");
        	int followUpCompleteDateColumnIndx = inCursor.getColumnIndex("follow_up_complete_date");
    		int folderRowIdColumnIdx = inCursor.getColumnIndex("folder_id");
    		// getColumnIndex returns -1 when the query has no new_folder_id column, so the new
    		// parent folder is only set when that column exists.
    		int newParFolderRowIdColumnIdx = inCursor.getColumnIndex("new_folder_id");

        	while (!inCursor.isAfterLast()) {
        		EASEmail currMessage = new EASEmail();
        		currMessage.setLocalId((int)inCursor.getLong(dbIdColumnIndx));
        		currMessage.setExchangeId(inCursor.getString(exchangeIdColumnIndx));
        		currMessage.setSubject(inCursor.getString(subjectColumnIndx));
        		currMessage.addFlag(inCursor.getInt(flagsColumnIndx));
        		currMessage.setFollowUpType(inCursor.getString(followUpTypeColumnIndx));
        		currMessage.setParentFolderRow(inCursor.getInt(folderRowIdColumnIdx));
        		if(newParFolderRowIdColumnIdx > -1){
        			currMessage.setNewParentFolderRow(inCursor.getInt(newParFolderRowIdColumnIdx));
        		} 
        		// The stored value is read as milliseconds since the epoch, so a stored 0 gives a
        		// Date at the epoch rather than null.
        		Date dateFollowUpComplete = new Date(inCursor.getLong(followUpCompleteDateColumnIndx));
        		currMessage.setFollowUpCompleteDate(dateFollowUpComplete);

        		changedList.add(currMessage);
                inCursor.moveToNext();
            }
       	}
	}
	
	public int updateEmailFlagsByLocalId(int localId, int flags, int values)
	{
		int	err = 0;
		mMessageDbHelper.updateMessageFlags(localId, flags, values);
		
		return err;
	}
	
	/**
	 * The masks are in the form the check below uses: flags selects bits and values gives their
	 * states. The message row must exist, otherwise nothing happens and 0 is still returned.
	 */
	public int updateEmailFlagsByExchangeId(String exchangeId, int flags, int values)
	{
		int	err = 0;
		
		long rowId = mMessageDbHelper.getMessageRowId(exchangeId);
		if(rowId >= 0){
			mMessageDbHelper.updateMessageFlags(exchangeId, flags, values);
			
			int parfolderId = mMessageDbHelper.getMessageFolderRowId(rowId);
			// When flag 0x1 is being set, the message is no longer new
			if( ((flags & 1)==1) && ((values & 1)==1) ){
				// With flags 0x1 and values 0x1, the row's new marker becomes 0 and the
				// notification is cleared if it names this row. With flags 0x1 and values 0x0,
				// only the bit in the database changes.
				mMessageDbHelper.setNewMessageValue(rowId, 0);
				
				// Clear the notification from the status bar if it was the message we were showing it for
				ClearNewMessageNotification(rowId, parfolderId, false);

			}		
		}
		return err;
	}
	
	/**
	 * Looks up the row by the old id and renames it. A row id of 0 or below, including a missing
	 * row, leaves the database unchanged and still returns 0.
	 */
	public int updateExchangeId(String oldExchangeId, String newExchangeId)
	{
		int	err = 0;
		
		long rowId = mMessageDbHelper.getMessageRowId(oldExchangeId);
		
		if(rowId > 0){
			err = updateExchangeId(rowId, newExchangeId);
		} 
		
		return err;
	}
		
	/**
	 * Only positive row ids are written.
	 */
	public int updateExchangeId(long rowId, String exchangeId)
		{
			int	err = 0;		
			if(rowId > 0){
				mMessageDbHelper.setMessageExchangeId(rowId, exchangeId);
			} 			
			return err;
	}
	
	/**
	 * Called after the server has moved a message. The row is renamed to the new exchange id and
	 * reloaded, then either rehomed into its pending target folder if that folder is syncing, or
	 * deleted. The result is 0 after a delete, -1006 if the renamed row cannot be found, or the
	 * row id returned by insertEmail.
	 */
	public int messageMoveComplete(boolean success, String oldExchangeId, String newExchangeId)
	{
		EASEmail message = new EASEmail();
		
		int	err = updateExchangeId(oldExchangeId, newExchangeId);
		
		if(err == 0)
		{
			err = getEmailByExchangeId(newExchangeId, message);
		}
		
		if(err == 0)
		{
			// Taken from the reloaded row's new_folder_id; only a result of 1 from the syncing
			// check keeps the message.
			int newFolderParId = message.getNewParentFolderRow();
			int folderType = Folders.getFolderIsSyncing(mMessageDbHelper.getContext().getContentResolver(), newFolderParId);
			
			if(folderType == 1){
				// Make the new parent folder the message's parent folder
				message.setExchangeId(newExchangeId);
				message.setParentFolderRow(message.getNewParentFolderRow());
				message.setNewParentFolderRow(0);			
				if(err == 0)
				{
					// The row already carries newExchangeId, so insertEmail takes its update path.
					// With folder_id 3 and new_folder_id 7 stored, the message is saved with
					// folder 7 and new folder 0, and the stored 7 is not restored because it now
					// equals the parent folder.
					err = insertEmail(message);
				}

			} else{
				// The folder we are moving to is NOT going to be synced so dont move it
				deleteEmail(newExchangeId);
			}
		}
		return err;
	}
	
	/**
	 * Must run before the insertEmail calls of a sync. It zeroes the new-message counters and
	 * reloads mNewMessageCreateTime from the stored new_message_start_date, which is 0 when
	 * absent.
	 */
	public void prepareForSync()
	{
		mNewMessageNotifyRowId = 0;
		mNewMessageSyncCount = 0;
		mNewMessageCreateTime = mPrefs.getLong("new_message_start_date", 0);
	}
	
	/**
	 * Posts one notification for the sync's new messages, only when the sync succeeded. It then
	 * clears the per-sync fields and always runs the folder and message cleanups, telling them
	 * whether the sync failed.
	 */
	public void syncComplete(boolean isFinishdWithSuccess)
	{
		if(isFinishdWithSuccess){
			// With 0 new messages the notification is reset; with exactly 1 it shows that
			// message's sender, subject, row and date.
			if(mNewMessageSyncCount == 0){
				// Do this so if the last message received then we need to clear it. 
				RSNotificationManager.resetNotification(mMessageDbHelper.getContext(), mPrefs);
			} else if(mNewMessageSyncCount == 1){
				RSNotificationManager.setNotification(mMessageDbHelper.getContext(),
													  mPrefs,
													  mNewMessageNotifyFrom,
													  mNewMessageNotifySubject, 
													  mNewMessageNotifyRowId, 
													  mNewMessageNotifyDateRecieved);
			} else{
				// For more than one message, the plural form for the count is picked and the count
				// is formatted into it. So 3 messages give one notification carrying the number 3,
				// with row 0 and the current time.
				String tempTxt = String.format(mMessageDbHelper.getContext().getResources().getQuantityString(R.plurals.new_exchange_messages_notification, mNewMessageSyncCount), 
						   mNewMessageSyncCount);
				RSNotificationManager.setNotification(mMessageDbHelper.getContext(),
													  mPrefs,
													  tempTxt, 
													  null, 
													  0, 
													  System.currentTimeMillis());
			}
		}
		// Reset even after a failed sync so the next cycle does not inherit a count or a first
		// message.
		mNewMessageNotifyFrom = null;
		mNewMessageNotifySubject = null;
		mNewMessageNotifyRowId = 0;
		mNewMessageSyncCount = 0;
		mNewMessageNotifyDateRecieved = 0;
		//Delete any folders that were removed during the sync process
		CleanFolderDbAfterSync(!isFinishdWithSuccess);
		CleanupMailDbAfterSync(!isFinishdWithSuccess);	
	}
	
	/**
	 * Deletes the row with this exchange id, if any, and drops the status-bar notification when it
	 * was showing that row; returns 0 even when no row matched.
	 */
	public int deleteEmail(String id) {
		int err = 0;
		long rowId = mMessageDbHelper.getMessageRowId(id);		
		if(rowId >= 0)
		{
			// Read before purgeMessage, since the row and its folder are gone afterwards.
			int parfolderId = mMessageDbHelper.getMessageFolderRowId(rowId);
			mMessageDbHelper.purgeMessage(rowId);
			// Clear the notification from the status bar if it was the message we were showing it for
			ClearNewMessageNotification(rowId, parfolderId, false);
		}			        
    	return err;
    }
	
	public int getParentFolderId(final long messageRowId) {
		return mMessageDbHelper.getMessageFolderRowId(messageRowId);
    }
	
	public int deleteFolder(final String id) {
		return mMessageDbHelper.deleteFolder(id);
	}
	
	/**
	 * Resolves the exchange id to a row and loads it through getEmailByLocalId; -1006 means no row
	 * has that id.
	 */
	public int getEmailByExchangeId(String id, EASEmail email){
		int err = 0;
			
			// The row id is narrowed to int because getEmailByLocalId takes an int.
			int rowId = (int)mMessageDbHelper.getMessageRowId(id);
			if(rowId >= 0){
				err = getEmailByLocalId(rowId, email);
			} else {
				err = -1006;
			}
			        
			return err;
	}
	
	/**
	 * Saves a message from the server and returns the row id, negative on failure. It updates the
	 * row that already has the message's exchange id, or creates a new one. Newly created messages
	 * without flag 64 and outside the folders of types 3 and 4 also feed the sync's new-message
	 * count.
	 */
	public int insertEmail(final EASEmail email) {
		long rowId = -1, alreadyExistsId = -1;
	    int parFolder = 0;
	    int trashFolderId = 0;
		int draftsFolderId = 0;
	    long insertTime = System.currentTimeMillis();
		
		// Lets try and see if the email is already in the database
		int originalFlags = 0;
		int originalParFolder = 0;
		int originalNewParFolder = 0;
	    // Only the first row for the id is used; its flags and folder rows are read so local state
	    // can survive the server copy.
	    Cursor currMessage = mMessageDbHelper.fetchMessageByExchangeId(email.getExchangeId());
        if(currMessage != null) {
        	try {
	            if(!currMessage.isAfterLast()) {
	            	alreadyExistsId = currMessage.getLong(currMessage.getColumnIndex("_id"));

	        		originalFlags = currMessage.getInt(currMessage.getColumnIndex("flags"));
	        		
	        		originalParFolder = currMessage.getInt(currMessage.getColumnIndex("folder_id"));
	        		originalNewParFolder = currMessage.getInt(currMessage.getColumnIndex("new_folder_id"));
	            }
        	} finally {
        		currMessage.close();
        	}
        }

		if (alreadyExistsId >= 0 ) {
			// Example: incoming 0x4001 and stored 0x18040 give 0x4041 after keeping the stored
			// 0x40. Because the stored value has 0x10000, taking the stored 0xc000 bits then gives
			// 0x8041.
			int flags = email.getFlags();
			
			// Keep flag 0x40 as it is in the local message db
			flags = (flags & ~0x40) | (originalFlags & 0x40);
			
			// If the stored message has flag 0x10000, keep its 0xc000 flags
			if((originalFlags & 0x10000) == 0x10000){
				flags = (flags & ~0xc000) | (originalFlags & 0xc000);
			}
			email.setFlags(flags);
			
			// A server copy without a folder keeps the stored one. A stored pending folder is
			// restored only if it differs from the folder now set, so a finished move does not
			// reappear as pending.
			if(email.getParentFolderRow() <= 0 && originalParFolder > 0){
				email.setParentFolderRow(originalParFolder);
			}

			if(email.getNewParentFolderRow() <= 0 && originalNewParFolder > 0 && originalNewParFolder != email.getParentFolderRow()){
				email.setNewParentFolderRow(originalNewParFolder);
			}
			
			boolean success = mMessageDbHelper.updateMessage(    		
    	    		alreadyExistsId,
    	    		email.getSubject(),
    	    		email.getFromAddr(),
    	    		EASEmail.ExtractDisplayNameFromEmailAddr(email.getFromAddr()),
    	    		email.getToAddr(), 
    	    		email.getCcAddr(), 
    	    		email.getDate().getTime(),
    	    		email.getThreadTopic(),
    	    		email.getMessageBody(), 
    	    		email.getImportance(),
    	    		email.getFlags(),
    	    		email.getFollowUpType(),
    	    		email.getAttachmentList(),
    	    		email.getParentFolderRow(),
    	    		email.getNewParentFolderRow());
			
			// If the update fails, rowId stays -1, so the create branch below runs and replaces
			// the old row.
			if(success){
				rowId = alreadyExistsId;
			} else {
				Log.d("Stargate", "insertEmail() - failed to update message in DB: " + alreadyExistsId);
			}
			
			// Flag 64 is bit 0x40, which was just copied from the stored row, so on update the new
			// marker is cleared exactly when the stored row had that bit.
			if(rowId > -1 && email.hasFlag(64)){
      	  		mMessageDbHelper.setNewMessageValue(rowId, 0);
			}
		} 
		
		// Reached for a message not yet stored, or when the update failed; missing meeting times
		// are stored as 0.
		if(rowId == -1) {
			long startTime = 0;
			long endTime = 0;
            if (email.getMeetingRequestStartTime()!=null) {
            	startTime = email.getMeetingRequestStartTime().getTime();
            }
            if (email.getMeetingRequestEndTime()!=null) {
            	endTime = email.getMeetingRequestEndTime().getTime();
            }
			
    		rowId = mMessageDbHelper.createMessage(    		
    	    		email.getExchangeId(),
    	    		email.getSubject(),
    	    		email.getFromAddr(),
    	    		EASEmail.ExtractDisplayNameFromEmailAddr(email.getFromAddr()),
    	    		email.getToAddr(), 
    	    		email.getCcAddr(), 
    	    		email.getDate().getTime(),
    	    		email.getThreadTopic(),
    	    		email.getMessageBody(), 
    	    		email.getImportance(),
    	    		email.getFlags(),
    	    		email.getFollowUpType(),
    	    		email.getAttachmentList(),
    	    		email.getMeetingRequestStatus(),
        			startTime,
        			endTime,
                	email.getMeetingRequestLocation(),
                	email.getMeetingRequestSensitivity(),
                	email.getMeetingRequestGlobalObjId(),
                	email.getParentFolderRow());
    		
            // When the update failed, the message now has two rows with the same exchange id, and
            // the older one is purged once the new row exists. If creation fails too, the old row
            // is kept.
            if( rowId >= 0 && alreadyExistsId >= 0 ){
            	// A new row was created, so remove the old one with the same exchange Id
            	mMessageDbHelper.purgeMessage(alreadyExistsId);
            }else if ( rowId < 0 ) {
				Log.d("Stargate", "insertEmail() - failed to add message to DB with err: "+rowId);
            }	
            
            if( rowId >= 0){
            	parFolder = email.getParentFolderRow();

            	// Just created the message so set the unread mail count acordingly
            	ContentResolver cr = mMessageDbHelper.getContext().getContentResolver();
            	// The folder rows of types 4 and 3 are looked up only here; on every other path
            	// trashFolderId and draftsFolderId stay 0.
            	if(!email.hasFlag(64)){
            		// Check if the message is in the `deleted items` or `drafts` folder
        			trashFolderId = Folders.getRowIdByType(cr, 4);
        			draftsFolderId = Folders.getRowIdByType(cr, 3);
	            	// Messages landing in either folder are stored as not new, yet that folder's
	            	// unread count is still raised by 1 below.
	            	if( parFolder == trashFolderId || parFolder == draftsFolderId){
	                	mMessageDbHelper.setNewMessageValue(rowId, 0);
	            	} else { 	        
	                	mMessageDbHelper.setNewMessageValue(rowId, 1);
            		}
	            	
	            	Folders.incrementMessageCounts(cr, parFolder, "unread_message_count", 1);
            	}	            	
            } 
            
        }
		// Counts only messages created in this call. After a successful update, parFolder and both
		// folder ids are still 0, so the inequality fails and updated rows are never counted.
		if(rowId >= 0 && !email.hasFlag(64) && parFolder != trashFolderId && parFolder != draftsFolderId){
			mNewMessageSyncCount++;
			// Keeps the earliest insert time of the batch; prepareForSync loads it from
			// preferences and ClearNewMessageNotification resets it to 0.
			if(mNewMessageCreateTime == 0){
				mNewMessageCreateTime = insertTime;
			}
			// Only the first counted message of the sync supplies the single-message notification
			// text used by syncComplete.
			if(mNewMessageNotifyRowId == 0){
				mNewMessageNotifyFrom = EASEmail.ExtractDisplayNameFromEmailAddr(email.getFromAddr());
	        	mNewMessageNotifySubject = email.getSubject();
	        	mNewMessageNotifyDateRecieved = email.getDate().getTime();
	        	mNewMessageNotifyRowId = rowId;
			}
		}
    	return (int)rowId;
    }
	
	public int updateEmail(EASEmail email){
		int err = 0;

		return err;
		
	}
	
	/**
	 * Loads the stored message with its full body, without the send-time body trimming.
	 */
	public int getEmailByLocalId(int messageLocalId, EASEmail email) 
	{
		return getEmailByLocalIdInternal(messageLocalId, email, false);
	}
		
	/**
	 * Fills email from the row with this id and then attaches the attachment list; returns -1006
	 * when there is no such row. When isForSend is true and the stored flags have a 0x3000 bit,
	 * the body may be cut as below.
	 */
	protected int getEmailByLocalIdInternal(int messageLocalId, EASEmail email, boolean isForSend) {
		int err = 0;
		
        Cursor messageRec = mMessageDbHelper.fetchMessageById(messageLocalId);
        if(messageRec != null) {
        	try {
	            // An empty cursor counts as no row and is reported as -1006.
	            if(messageRec.getCount() > 0) {
	                Date tempDate;
	                
	                email.setLocalId(messageLocalId);
	                email.setParentLocalId((int)messageRec.getLong(messageRec.getColumnIndex("parent_message_id")));
	                email.setSubject(messageRec.getString(messageRec.getColumnIndex("subject")));
	                email.setFromAddr(messageRec.getString(messageRec.getColumnIndex("from_addr")));
	                email.setToAddr(messageRec.getString(messageRec.getColumnIndex("to_addr")));
	                email.setCcAddr(messageRec.getString(messageRec.getColumnIndex("cc_addr")));
	                email.setBccAddr(messageRec.getString(messageRec.getColumnIndex("bcc_addr")));
	                email.setExchangeId(messageRec.getString(messageRec.getColumnIndex("exchange_id")));
	                email.setThreadTopic(messageRec.getString(messageRec.getColumnIndex("thread_topic")));
	                email.setImportance(messageRec.getInt(messageRec.getColumnIndex("importance")));
	                email.setFollowUpType(messageRec.getString(messageRec.getColumnIndex("follow_up_type")));
	                email.setMeetingRequestStatus(messageRec.getInt(messageRec.getColumnIndex("is_meeting_request")));
	                email.setMeetingRequestLocation(messageRec.getString(messageRec.getColumnIndex("location")));
                	email.setMeetingRequestSensitivity(messageRec.getInt(messageRec.getColumnIndex("sensitivity")));
                	email.setMeetingRequestGlobalObjId(messageRec.getString(messageRec.getColumnIndex("globalObjId")));
	                email.setParentFolderRow(messageRec.getInt(messageRec.getColumnIndex("folder_id")));
	                // getColumnIndex gives -1 for a column the query lacks, and these optional
	                // fields then keep whatever the email already held.
	                if(messageRec.getColumnIndex("new_folder_id") != -1){
    	                email.setNewParentFolderRow(messageRec.getInt(messageRec.getColumnIndex("new_folder_id")));
	                }

	                if(messageRec.getColumnIndex("visibility") != -1){
                		email.setMeetingRequestVisbility(messageRec.getInt(messageRec.getColumnIndex("visibility")));
                	}	                
	                
                	if(messageRec.getColumnIndex("timezone") != -1){
                		email.setMeetingRequestTimeZone(messageRec.getString(messageRec.getColumnIndex("timezone")));
                	}

                	if(messageRec.getColumnIndex("duration") != -1){
                    	email.setMeetingRequestDuration(messageRec.getString(messageRec.getColumnIndex("duration")));      
                	}

                	if(messageRec.getColumnIndex("allday") != -1){
                    	email.setMeetingRequestAllDay(messageRec.getInt(messageRec.getColumnIndex("allday")));      	                	
                	}

                	if(messageRec.getColumnIndex("rrule") != -1){
                    	email.setMeetingRequestRRule(messageRec.getString(messageRec.getColumnIndex("rrule")));
                	}
                	
                	Date startTimeCreated = new Date(messageRec.getLong(messageRec.getColumnIndex("startTime")));
                	email.setMeetingRequestStartTime(startTimeCreated);
                	
                	Date endTimeCreated = new Date(messageRec.getLong(messageRec.getColumnIndex("endTime")));
                	email.setMeetingRequestEndTime(endTimeCreated);

	                // The local copy of the stored flags drives the send-time checks below.
	                int flags = messageRec.getInt(messageRec.getColumnIndex("flags"));
	                email.addFlag(flags);
	                
	                tempDate = new Date(messageRec.getLong(messageRec.getColumnIndex("date_recieved")));
	                email.setDate(tempDate);
	                
	                tempDate = new Date(messageRec.getLong(messageRec.getColumnIndex("follow_up_complete_date")));
	                email.setFollowUpCompleteDate(tempDate);
	                
	                // For a smart reply or forward being sent, strip the parent's body from this email
	                if(isForSend && ((flags & 0x3000) != 0) ){
	                	// The stored body is sent unchanged when there is no parent id, when flag
	                	// 0x10 is set, or when no qualifying ancestor body is found.
	                	String sendBody = messageRec.getString(messageRec.getColumnIndex("message_body"));
	                	long parentMessageId = messageRec.getLong(messageRec.getColumnIndex("parent_message_id"));
	                	if(parentMessageId != -1 && (flags & 0x10) != 0x10){
	                		// First lets try and just find the parent message
	                		String parentBody = getMessageParentBodyForSend(parentMessageId); 
	                		
	                		if(parentBody != null){
	                			// If the send body ends with the parent's text then remove it from the send body
	                			int strIdxOfParentBody = sendBody.lastIndexOf(parentBody); 
	                			// Example: a body of "Thanks" plus two newlines plus "Old text"
	                			// (16 chars) with parent body "Old text" (8 chars) finds it at
	                			// index 8, which equals 16 - 8, so only "Thanks" and the two
	                			// newlines are sent.
	                			if(strIdxOfParentBody >= 0 && strIdxOfParentBody == ((sendBody.length() - parentBody.length()))){
		                			sendBody = sendBody.substring(0,strIdxOfParentBody);
	                			} else {
	                				// When the parent text is not at the end, the whole body is
	                				// kept and a blank line plus a resource text is appended
	                				// instead.
	                				StringBuilder builder  = new StringBuilder();
	                				builder.append(sendBody);
	                				builder.append("\n\n");
	                				builder.append(mContext.getString(R.string.email_smart_reply_header_postfix));
	                				sendBody = builder.toString();
	                			}
	                		}
	                	}	                	
	                	email.setMessageBody(sendBody);
	                	
	                } else {
	                	email.setMessageBody(messageRec.getString(messageRec.getColumnIndex("message_body")));
	                }
	            } else {
	            	err = -1006;
	            }
	        } catch (Throwable e) {
	        	// On any exception the cursor is closed here before rethrowing, since the close
	        	// below would be skipped.
	        	if(messageRec != null) {
	        		messageRec.close();
	        	}
	        	throw e;
	        }
        } else {
        	err = -1006;
        }       
		
        if(messageRec != null) {
    		messageRec.close();
    	}
        
        // Attachments are loaded only for a found row. The list is replaced only when there is at
        // least one attachment, so an empty result leaves the email's existing list.
        if(err == 0) {
            Cursor attachmentsRec = mMessageDbHelper.fetchAttachmentListView(messageLocalId, false);
            if(attachmentsRec != null) {
            	try{
	                if(attachmentsRec.getCount() > 0) {
	                	ArrayList<EASEmailAttachment> attachmentList = new ArrayList<EASEmailAttachment>(attachmentsRec.getCount());
	    	            while (!attachmentsRec.isAfterLast()) {
	    	            	EASEmailAttachment attachment = new EASEmailAttachment();
	    	            	attachment.mLocalId = (int)attachmentsRec.getLong(attachmentsRec.getColumnIndex("_id"));
	    	            	attachment.mDisplayName = attachmentsRec.getString(attachmentsRec.getColumnIndex("display_name"));
	    	            	attachment.mDataSize = attachmentsRec.getInt(attachmentsRec.getColumnIndex("data_size"));
	    	            	attachment.mContentType = attachmentsRec.getString(attachmentsRec.getColumnIndex("content_type"));	
	    	            	attachment.AddFlag(attachmentsRec.getInt(attachmentsRec.getColumnIndex("flags")));
	    	            	attachmentList.add(attachment);
	    	            	
	    					attachmentsRec.moveToNext();
	    	            }
	                    email.setAttachmentList(attachmentList);    
	                }
            	} finally {
            		if(attachmentsRec != null) {
            			attachmentsRec.close();
            		}
            	}
            } 
        }
        return err;
	}
	
	// The parent body for a sent message is the body of the nearest ancestor
	// that is not a smart forward or smart reply, or null if there is none.
				
	public String getMessageParentBodyForSend(long parentMessageId){
		String parentBody = null;
		// First lets try and just find the parent message
		Cursor parentMessageRec = mMessageDbHelper.fetchMessageById(parentMessageId);
		if(parentMessageRec != null) {
			try{
				if(!parentMessageRec.isAfterLast()) {
					// Check if the message doesn't have any operation on it like smart forward or smart reply
					int parentFlags = parentMessageRec.getInt(parentMessageRec.getColumnIndex("flags")); 
   					// Walks up parent_message_id while each ancestor also has a 0x3000 bit; the
   					// walk yields null when it reaches -1 or a missing row.
   					if((parentFlags & 0x3000) != 0){
   						// Lets go find the parent that isn't just a forward or a reply
   						long grandParentMessageId = parentMessageRec.getLong(parentMessageRec.getColumnIndex("parent_message_id"));
   						if( grandParentMessageId != -1){
   							parentBody = getMessageParentBodyForSend(grandParentMessageId);
   						}
   					} else {
   						// Otherwise we found it!
   						parentBody = parentMessageRec.getString(parentMessageRec.getColumnIndex("message_body"));	
   					} 	
				}
			} finally {
				if(parentMessageRec != null) {
					parentMessageRec.close();
				}
			}
		}
		return parentBody;

	}
	/**
	 * Fills the file reference, type, name and flags from the attachment row; a missing row leaves
	 * attachment untouched and 0 is still returned.
	 */
	public int getAttachmentByLocalId(int messageLocalId, int attachmentLocalId, EASEmailAttachment attachment)
	{
		int err = 0;
		
        Cursor attachmentRec = mMessageDbHelper.fetchAttachment(attachmentLocalId);
        try {
            if(attachmentRec != null) {
	            if(attachmentRec.getCount() > 0) {
	            	attachment.mLocalId = attachmentLocalId;
	            	attachment.mFileRef = attachmentRec.getString(attachmentRec.getColumnIndex("file_ref"));
	            	attachment.mContentType = attachmentRec.getString(attachmentRec.getColumnIndex("content_type"));
	            	attachment.mDisplayName = attachmentRec.getString(attachmentRec.getColumnIndex("display_name"));
	            	attachment.AddFlag(attachmentRec.getInt(attachmentRec.getColumnIndex("flags")));	            	
	            } 
            } 
        } finally {
			if(attachmentRec != null) {
				attachmentRec.close();
			}
		}
        
		return err;   
	}
		
	
	/**
	 * Appends one entry with id, size and flags per row from fetchInlineAttachments to the
	 * caller's list; returns 0.
	 */
	public int getListOfInlineAttachments(int messageLocalId, List<EASEmailAttachment> attachmentList){
		int err = 0;
		
	    Cursor attachmentRec = mMessageDbHelper.fetchInlineAttachments(messageLocalId);
	    if(attachmentRec != null) {
	    	try{
		        attachmentRec.moveToFirst();
		        while(!attachmentRec.isAfterLast()) {
		        	EASEmailAttachment attachment = new EASEmailAttachment();
		        	attachment.mLocalId = (int)attachmentRec.getLong(attachmentRec.getColumnIndex("_id"));
		        	attachment.mDataSize = attachmentRec.getInt(attachmentRec.getColumnIndex("data_size"));
		        	attachment.AddFlag(attachmentRec.getInt(attachmentRec.getColumnIndex("flags")));	            	
	            	attachmentList.add(attachment);
	            	
				    	attachmentRec.moveToNext();
		        }
	    	} finally {
	    		attachmentRec.close();
	    	}
	    }
	    
		return err;
	}
	/**
	 * Returns the device_path of the attachment row, or null when there is no row.
	 */
	public String getAttachmentPath(int messageLocalId, int attachmentLocalId){
		
		String devicePath = null;
        Cursor attachmentRec = mMessageDbHelper.fetchAttachment(attachmentLocalId);
        if(attachmentRec != null) {
        	try {
	            if(attachmentRec.getCount() > 0) {            	
	            	devicePath = attachmentRec.getString(attachmentRec.getColumnIndex("device_path"));
	            }
		    } finally {
				if(attachmentRec != null) {
					attachmentRec.close();
				}
			}
        }
        
        return devicePath;
        
	}

	/**
	 * Copies the start of the stored attachment file into fileData, at most fileData.length bytes;
	 * a shorter file leaves the tail of the buffer as it was. No path, or a missing, empty or
	 * unreadable file, returns 0 with nothing read; a read error returns -1001.
	 */
	public int getAttachmentFile(int messageLocalId, int attachmentLocalId, byte[] fileData)
	{		
		int err = 0;	
		String attachPath = getAttachmentPath(messageLocalId, attachmentLocalId);	
		if(attachPath != null){
    		File attachment = new File(attachPath);
    		
	    	if(attachment.exists() && attachment.length() > 0 && attachment.canRead()){
	    		try {
					FileInputStream attachmentReadStream = new FileInputStream(attachment);
					try {
						// Read until fileData is full or the file ends.
						int offset = 0;
						int readCount;
						// A single read may return fewer bytes than asked, so the loop continues
						// until the buffer is full or read signals the end with -1.
						while (offset < fileData.length && (readCount = attachmentReadStream.read(fileData, offset, fileData.length - offset)) > 0) {
							offset += readCount;
						}
					} finally {
						attachmentReadStream.close();
					}
				} catch (FileNotFoundException e) {
					// swallowed, no error code is returned for a missing file
				} catch (IOException e) {
					err = -1001;
				}
	    	}
		}
	    return err;
	}

	/**
	 * Reads up to inCount bytes starting at byte inOffset of the file into fileData from index 0,
	 * and returns the count from a single read. It returns 0 when the path is null, the file is
	 * empty or unreadable, or the skip comes up short; stream errors are thrown to the caller.
	 */
	public int getAttachmentDataChunk(String inPath, int inOffset, int inCount, byte[] fileData) throws Throwable{
		int resultReadBytes = 0;
	
	    	if(inPath != null){
	    		File attachment = new File(inPath);
	    		if(attachment.exists() && attachment.length() > 0 && attachment.canRead()){
	    			FileInputStream attachmentReadStream = new FileInputStream(attachment);
	    			try {
		    			long skipResult = attachmentReadStream.skip(inOffset);
		    			if(skipResult == inOffset) {
		    				// read may deliver fewer than inCount bytes, or -1 at end of file, and
		    				// inCount must fit in fileData.
		    				resultReadBytes = attachmentReadStream.read(fileData, 0, inCount);
		    			} 
	    			} finally {
	    				attachmentReadStream.close();
	    			}
		    	}
	    	}
	    return resultReadBytes;
	}

	/**
	 * Registers a download for the attachment row and records its expected size and content type
	 * in the database; this must come before setAttachmentFileData for that id. The entry is added
	 * even when the database calls fail; those failures return -1001 for IOException and -1000 for
	 * anything else.
	 */
	public int setAttachmentDownloadInfo(int localMessageId, int localAttachmentId, int totalSize, String contentType){
		
		int err = 0;
		DownloadAttachmentInfo downloadInfo = new DownloadAttachmentInfo();
		
		downloadInfo.attachmentRowId = localAttachmentId;
		downloadInfo.outputStream = null;
		downloadInfo.attachment = null;
		downloadInfo.totalSize = totalSize;
		
		// A second registration of the same id adds another entry, and lookups return the
		// earliest.
		if(mDownloadAttachmentList == null){
			mDownloadAttachmentList = new LinkedList<DownloadAttachmentInfo>();
		}

		mDownloadAttachmentList.add(downloadInfo);

		try{
			mMessageDbHelper.prepareAttachmentForDownload(localAttachmentId, true);
			mMessageDbHelper.updateAttachmentInfoAfterDownload(localAttachmentId, totalSize, contentType);
		} catch (IOException e1) {
			err = -1001;
		} catch (Throwable e) {
			err = -1000;
		}		
		
		return err;
	}

	/**
	 * Writes one chunk to the attachment file. Chunks are appended in call order and dataPos is
	 * used only to detect the final chunk, so chunks must arrive in sequence. An unregistered id
	 * or a numBytes of 0 writes nothing and returns 0.
	 */
	public int setAttachmentFileData(int messageLocalId, int localAttachmentId, int dataPos, int numBytes, byte[] fileData){
		int err = 0;
		DownloadAttachmentInfo downloadInfo = getDownloadAttachmentInfoById(localAttachmentId, false);
		try{
			if(downloadInfo != null) {
				if(numBytes > 0){
					// The first chunk opens the file named by the row's device_path, replacing any
					// existing content. With no row or an empty path, nothing is written and the
					// stream stays null.
					if(downloadInfo.outputStream == null){
						Cursor attachmentRec = mMessageDbHelper.fetchAttachment(localAttachmentId);
						if(attachmentRec != null) {
							try {
					            if(attachmentRec.getCount() > 0) {            	
					            	String devicePath = attachmentRec.getString(attachmentRec.getColumnIndex("device_path"));
					            	if (devicePath != null && !devicePath.equals("")) {
						            	downloadInfo.attachment = new File(devicePath);
										downloadInfo.outputStream = new FileOutputStream(downloadInfo.attachment);
										downloadInfo.outputStream.write(fileData, 0, numBytes);
					            	}
					            }
						    } finally {
								if(attachmentRec != null) {
									attachmentRec.close();
								}
							}
						}
					} else{
						downloadInfo.outputStream.write(fileData, 0, numBytes);
					}
		
					// This checks if the last chunk of the attachment has been written
					if(dataPos + numBytes == downloadInfo.totalSize) {
						// Example: with totalSize 1000, a chunk at 0 of 600 bytes and one at 600
						// of 400 bytes ends at 1000, so the second call sets attachment flag 1 and
						// closes the file.
						mMessageDbHelper.updateAttachmentFlags(localAttachmentId, 1, 1);
						downloadInfo.outputStream.close();
						downloadInfo.outputStream = null;
						downloadInfo.attachment = null;
					}
				}
			}
		}catch (IOException e1) {
			// As there has been an error delete the file from the file sysytem and close the output stream
			if(downloadInfo.outputStream != null){
				try{
					downloadInfo.outputStream.close();
					downloadInfo.outputStream = null;
				}catch(Throwable e){}
			}
			if(downloadInfo.attachment != null && downloadInfo.attachment.exists()){
			   downloadInfo.attachment.delete(); // actually delete the file from disk
			   downloadInfo.attachment = null;
			}
			// The entry stays registered; attachmentDownloadComplete still has to be called to
			// remove it.
			err = -1001;
		} catch (Throwable e) {
			err = -1000;
		}
		
		return err;
	}


	/**
	 * Ends a download and removes its entry. A still-open stream with a known size means the final
	 * chunk never arrived, so the file is deleted, and any downloadError also deletes the file.
	 * Downloads of unknown size are finalised here. The result is 0 in every case.
	 */
	public int attachmentDownloadComplete(int messageLocalId, int localAttachmentId, int totalBytesRead, int downloadError){
		
		int err = 0;
		DownloadAttachmentInfo downloadInfo = getDownloadAttachmentInfoById(localAttachmentId, true);
		if(downloadInfo != null) { 
			if(downloadInfo.outputStream != null) {
				try {
					downloadInfo.outputStream.close();
					downloadInfo.outputStream = null;
					// If the stream is still open although the size was known, the download is incomplete so delete it.
					if(downloadInfo.totalSize > 0) {
						downloadInfo.attachment.delete(); // actually delete the file from disk
						downloadInfo.attachment = null;
					}
				} catch (Exception e) {
					//Should never get here but if we are just catch the exception.
				}
			}
			if(downloadError != 0){
				// If there was an error then there could have been a file created if so delete it
				if(downloadInfo.attachment != null && downloadInfo.attachment.exists()){
				   downloadInfo.attachment.delete(); // actually delete the file from disk
				   downloadInfo.attachment = null;
				}
			} else if(downloadInfo.totalSize < 0){
		    	// When the size of the download was not known, mark it downloaded and store the size read
				mMessageDbHelper.updateAttachmentFlags(localAttachmentId, 1, 1);
				// Example: with totalSize -1 and 5321 bytes received, the stream is closed without
				// deletion, flag 1 is set, and 5321 becomes the stored size.
				mMessageDbHelper.updateAttachmentSizeAfterDownload(localAttachmentId, totalBytesRead);
			}
		}
		return err;
	}
	
	/**
	 * True when some message in the type-6 folder lacks bit 0x800.
	 */
	public boolean hasMessagesToSend() {
		boolean hasMessages = false;

		int messageToSendId = getNextMessageToSentId();
		if(messageToSendId >= 0) {
			hasMessages = true;
		} 
		
		return hasMessages;
	}

	/**
	 * A messageLocalId of -1 asks for the next sendable message; any other value loads that row.
	 * Returns 0 on success, -1006 when nothing is sendable or the row is missing, and -1005 if a
	 * SQLException interrupts the lookup.
	 */
	public int getNextMessageToSend(EASEmail email, final int messageLocalId)
	{
		int err=-1005;

		try {
			int messageToSendId=-1;
			if ((messageLocalId==-1)) {
				messageToSendId = getNextMessageToSentId();
	 		} else {
	 			messageToSendId=messageLocalId;	
	 		}
			
			if(messageToSendId >= 0) {
				err = getEmailByLocalIdInternal(messageToSendId, email, true);		
			} else {
				err = -1006;
			}
		} catch (SQLException sqe) {
			// swallow this.
		}

		return err;
	}

	/**
	 * Linear search of the in-progress downloads for the first entry with this row id, returning
	 * null when none match; with removeIfFind the match is also removed.
	 */
	protected DownloadAttachmentInfo getDownloadAttachmentInfoById(final int rowId, boolean removeIfFind) 
	{		
		DownloadAttachmentInfo downloadInfo = null;
		
		int i=0; 
		while((mDownloadAttachmentList != null) && (i < mDownloadAttachmentList.size()))  {
			downloadInfo=mDownloadAttachmentList.get(i);
			if (downloadInfo.attachmentRowId == rowId) {
				if (removeIfFind) mDownloadAttachmentList.remove(i);
				break;
			}
			downloadInfo=null;
			i++;
		}
		
		return downloadInfo;
	}

	
	/**
	 * Returns the id of the first row in the folder of type 6 without bit 0x800, or -1 when there
	 * is none; each skipped row is logged.
	 */
	protected int getNextMessageToSentId() {
		int messageId = -1;
		
		int outboxFolder = Folders.getRowIdByType(mMessageDbHelper.getContext().getContentResolver(), 6);
		Cursor outboxMessages = mMessageDbHelper.fetchMessageShortInfoFromFolder(outboxFolder);
		
		if(outboxMessages != null) {
			try{
				outboxMessages.moveToFirst();
				int flags;
				int tempMessageId;
				
				final int flagsColumnIdx = outboxMessages.getColumnIndex("flags");
				
				while (!outboxMessages.isAfterLast()) {
					flags = outboxMessages.getInt(flagsColumnIdx);
					tempMessageId = (int) outboxMessages.getLong(outboxMessages.getColumnIndex("_id"));
					if((flags & 0x800) == 0){
						// The message hasn't failed before so it must be OK to send
						messageId = tempMessageId;
						break;
					} else if ((flags & 0x800) != 0)
					{
						mLog.log(mUserId, 0, 1, 2, "Sending of a message skipped due to prior failure.  Please try to open the message and send again, ID : "+tempMessageId);
					}
					outboxMessages.moveToNext();
				}
			} finally {
				outboxMessages.close();
			}
		}
		
		return messageId;
	}
	
	/**
	 * A send result of 0 deletes the message. A result of 500 sets bit 2048, which is 0x800, so
	 * getNextMessageToSentId skips that message later.
	 */
	public void messageSendFinished(int messageLocalId, int err) {
		if (err==0){
			mMessageDbHelper.purgeMessage(messageLocalId);
		} else if(err == 500) {
			// Mark the message as failed so it is skipped on later sends
			mMessageDbHelper.updateMessageFlags(messageLocalId, 2048, 2048);			
		}
		// On other errors nothing is changed, so the message stays in the outbox
	}
	
	/**
	 * Runs first in syncComplete, before the message cleanup, both with the same failure state.
	 */
	private void CleanFolderDbAfterSync(boolean syncFailed)
	{
		Folders.cleanupFoldersAfterSync(mMessageDbHelper.getContext().getContentResolver(), syncFailed);
	}
	
	private void CleanupMailDbAfterSync(boolean syncFailed)
	{
		mMessageDbHelper.cleanupMessagesAfterSync(2001, syncFailed); 
	}
	
	/**
	 * forceClear drops the notification even when it shows another message, but the new marker is
	 * reset only for the message it shows. Every clear also resets mNewMessageCreateTime.
	 */
	protected void ClearNewMessageNotification(long rowId, int parFolderId, boolean forceClear)
    {
    	// Clear the notification if forced or if it is shown for this message
    	int statusBarNotifyMesageId = mPrefs.getInt("status_bar_notify_message_id", 0);
		if(forceClear || statusBarNotifyMesageId ==  rowId){
			if(statusBarNotifyMesageId == rowId) {
				mMessageDbHelper.setNewMessageValue(rowId, 0);
			}
			RSNotificationManager.clearNotification(mMessageDbHelper.getContext(), mPrefs);

	    	mNewMessageCreateTime = 0;
		}	
	}

	private final int mUserId;
	private final Context mContext;
	private final RSLog mLog;
	private MessageDbAdapter mMessageDbHelper = null;
	
	private SharedPreferences mPrefs = null;
    
    // For message notification
    public NotificationManager mNM;
    /**
     * Number of messages counted by insertEmail since prepareForSync. The sender, subject, date
     * and row fields below describe the first of them, and a row id of 0 means none has been
     * counted yet.
     */
    private int mNewMessageSyncCount = 0;
    private String mNewMessageNotifyFrom = null;
    private String mNewMessageNotifySubject = null;
    private long mNewMessageNotifyDateRecieved = 0;
    private long mNewMessageNotifyRowId = 0;
    /**
     * Earliest insert time of the current batch of new messages, 0 when unset.
     */
    private long mNewMessageCreateTime = 0;
    
    /**
     * Created on the first registration; entries are removed only by attachmentDownloadComplete.
     */
    private LinkedList<DownloadAttachmentInfo> mDownloadAttachmentList = null;

}
