/*
 * Applies the Tasks part of a sync reply by reading a WBXML event stream and turning add, change
 * and delete commands into rows of the Tasks content provider. Along the way it records the
 * folder's new sync key and decides whether another sync round is needed. It also closes a sync
 * session: it tears down connections, reports the result to the engine's handler and the
 * registered callbacks, and manages the ongoing status notification. All parse loops share
 * mStopSync, mError and mErrorDescription, so any nested parser can end every loop at its next
 * event. parseSyncTasksReply hands each folder element to parseSyncTasksFolderChanges, which hands
 * each command element to the add/update or delete parser; each parser reads events up to its own
 * closing end tag.
 */
package com.quanetro.stargate;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.quanetro.calendar.AlertReceiver;
import com.quanetro.calendar.Calendar;
import com.quanetro.launcher.LauncherActivity;
import com.quanetro.tasks.Tasks;
import java.io.IOException;
import java.net.HttpURLConnection;
import org.apache.http.conn.ClientConnectionManager;

public class SyncHandler extends Handler 
{
	/**
	 * Session whose key, type, user id and callback list SyncFinished reports to; it is
	 * dereferenced there without a null check, so it must be set before a session ends.
	 */
	private SyncEngine.SyncSessionInfo mSyncSession = null;
	private SyncEngine mSyncEngine = null;
	
	/**
	 * Shared abort flag read by every parse loop, so setting it inside a nested parser also ends
	 * the enclosing loops at their next event.
	 */
	private boolean mStopSync = false;

	private SharedPreferences mPrefs = null;
	private ContentResolver mCr = null;

	/**
	 * Both connections are released and nulled in SyncFinished, so a later call does not release
	 * them a second time.
	 */
	private HttpURLConnection mCurrURLConnection = null;
	private ClientConnectionManager mConnectionMgr = null;

	/**
	 * Set when the server reports more items or a stored key is still "0", and reset at the start
	 * of each reply; it decides the folder's needs-sync flag.
	 */
	private boolean mNeedSyncTasksCommand = false;
	/**
	 * Nonzero means the callbacks have not yet been told the session ended; SyncFinished resets it
	 * to 0 before notifying them, so they are notified once.
	 */
	private int mSyncState = 0;
	/**
	 * 0 means success; parsers set negative codes such as -2006, which are passed to the handler
	 * message and to every callback.
	 */
	private int mError = 0;
	private String mErrorDescription = null;

	//set while a requested in-band download of a message remainder has not yet been
	//reported as complete
	private boolean mInBandDownloadRemainderRequested = false;
	/**
	 * Its false-tasks-change counter is reset whenever a reply carries at least one task command.
	 */
	private CFailureData mFailureData;

  
  private void parseSyncTasksReply(WbxmlParser wbxml) throws NumberFormatException, IOException
	{
		boolean done = false;

		// Cleared first so that only this reply's "more available" tag or a "0" key can request
		// another round.
		mNeedSyncTasksCommand = false;

		while(!done && !mStopSync)
		{
			switch(wbxml.nextEvent())
			{
				case 1:     // start tag
					String startTagName = wbxml.getTagName();
					// The folder tag is matched as the text "f", while other tags are parsed as
					// hex; the folder parser reads everything up to that element's end tag.
					if(startTagName.equals("f"))
					{
						parseSyncTasksFolderChanges(wbxml);
					}
					break;

				case 3:     // text
					String tagName = wbxml.getTagName();
					String value = wbxml.getValue();
					// A tag name that is not valid hex throws NumberFormatException, which this
					// method passes to its caller.
					switch(Integer.parseInt(tagName, 16))
					{
						case 0x0E:           // Status
							logV(0, "parseSyncTasksReply() - status : " + value);
							int status = Integer.parseInt(value);
							// Any status other than 1 aborts the sync; for example, status 3 sets
							// mError to -2006 and the description to "Tasks sync bad status : 3".
							switch(status)
							{
								case 1:
									break;
								default:
									mStopSync = true;
									mError = -2006;
									mErrorDescription = "Tasks sync bad status : " + status;
									break;

							}
							break;
					}
					break;

				// Only the end of the document ends this loop; end tags at this level are ignored.
				case 4:     // end of document
					done = true;
					break;
			}
		}
	}

	private void parseSyncTasksFolderChanges(WbxmlParser wbxml) throws IOException
	{
		boolean done = false;
		String syncKey = null;
		String folderId = null;
		// Counts nested start tags that this loop reads itself, so an end tag that arrives while
		// it is 0 closes the folder element. Command elements are not counted because their own
		// parsers read their end tags.
		int inToken = 0;
		int numOfChanges = 0;
		String startTagName;
		String value = null;

		while(!done && !mStopSync)
		{
			switch(wbxml.nextEvent())
			{
				case 1:     // start tag
					startTagName = wbxml.getTagName();
					int startTagNameInt = Integer.parseInt(startTagName, 16);
					if(startTagNameInt == 0x07)      // Add
					{
						parseAddOrUpdateTasksCommand(wbxml, mCr);
						numOfChanges++;
					}
					else
						if(startTagNameInt == 0x08)     // Change
						{
							parseAddOrUpdateTasksCommand(wbxml, mCr);
							numOfChanges++;
						}
						else
							if((startTagNameInt == 0x09) || (startTagNameInt == 0x21)) // Delete
							{
								parseDeleteTasksCommand(wbxml, mCr);
								numOfChanges++;
							}
							else
							{
								if(startTagNameInt == 0x14)     // More Available
								{
									logV(0, "parseSyncTasksFolderChanges() - more available to sync");
									// The More Available element is also counted in inToken,
									// because its end tag still comes back to this loop.
									mNeedSyncTasksCommand = true;
								}
								inToken++;
							}
					break;

				case 3:     // text
					String tagName = wbxml.getTagName();
					value = wbxml.getValue();
					switch(Integer.parseInt(tagName, 16))
					{
						case 0x0B:     // SyncKey
							logV(0, "parseSyncTasksFolderChanges() - sync key : " + value);
							// A stored type-7 key of "0" means no key has been saved yet, so a
							// follow-up round is requested whatever this reply holds.
							String currSynckey = Folders.getSyncKeyByType(mCr, 7);
							if(currSynckey.equals("0"))
								mNeedSyncTasksCommand = true;
							syncKey = value;
							break;

						case 0x12:     // CollectionId
							folderId = value;
						
						 	break;
						case 0x0E:     // Status
							logV(0, "parseSyncTasksFolderChanges() - status : " + value);
							int status = Integer.parseInt(value);
							// Status 8 turns off the tasks preference but does not stop the sync;
							// statuses 0 and 1 pass, and any other status aborts with -2006.
							if(status == 8)
							{
								logV(2, "Tasks sync: " + mSyncEngine.getString(R.string.sync_err_tasks_missing));
								// Disable Tasks since they do not exist on server
								SharedPreferences.Editor prefEditor = mPrefs.edit();
								prefEditor.putBoolean("sync_tasks_enabled", false);
								prefEditor.commit();
							}
							else
								if(status > 1)
								{
									mStopSync = true;
									mError = -2006;
									mErrorDescription = "Tasks sync bad status : " + status;
								}
					}
					break;

				case 2:     // end tag
					// inToken 0 here means this end tag belongs to the folder element itself.
					if(inToken == 0)
					{
						done = true;
					}
					else
					{
						inToken--;
					}
					break;
			}
		}

		// Both CollectionId and SyncKey are needed to store the key; if either is missing, the
		// sync stops.
		if(!mStopSync && ((folderId == null) || (syncKey == null)))
		{
			if(folderId == null)
				logV(2, "parseSyncTasksFolderChanges()  - missing data (1)");
			else
				logV(2, "parseSyncTasksFolderChanges()  - missing data (2)");

			mStopSync = true;
			mErrorDescription = "Tasks Sync missing data";
		}

		if(!mStopSync)
		{
			logV(0, "Tasks changes - Key: " + value);
			logV(0, "Tasks changes - Folder: " + folderId);

			// The old key is read before it is overwritten, so a folder moving from "0" to its
			// first real key is flagged for another round.
			String folderSyncKey = Folders.getSyncKey(mCr, folderId);
			if(folderSyncKey.equals("0"))
				mNeedSyncTasksCommand = true;

			Folders.updateSyncKey(mCr, folderId, syncKey);
		}

		logV(0, "number of tasks changes: " + String.valueOf(numOfChanges));

		// The counter is reset only when at least one add, change or delete command was handled.
		if(numOfChanges > 0)
			mFailureData.ResetFalseTasksChangeNotificationCount();

		// The folder keeps its needs-sync flag only when another round is wanted and the sync was
		// not aborted; otherwise the flag is cleared, aborted runs included.
		if(mNeedSyncTasksCommand && !mStopSync)
		{
			if(mNeedSyncTasksCommand)
				Folders.setFolderNeedsSyncFlag(mCr, folderId, true);
		}
		else
		{
			Folders.setFolderNeedsSyncFlag(mCr, folderId, false);
		}
	}
	
	/**
	 * Returns the _id of the first row whose exchange_id matches, or -1 when no row matches or the
	 * query returns null; the cursor is always closed in the finally block.
	 */
	protected long findTaskIdByExchangeId(ContentResolver tasksDb, String exchange_id)
	{
		long itemId = -1;

		String[] projection = new String[] { "_id" };
		Cursor foundItem = tasksDb.query(Tasks.CONTENT_URI, projection, "exchange_id= ?", new String[] { exchange_id }, null);
		if(foundItem != null)
		{
			try
			{
				if(foundItem.getCount() != 0)
				{
					foundItem.moveToFirst();
					itemId = foundItem.getInt(foundItem.getColumnIndex("_id"));
				}
			}
			finally
			{
				foundItem.close();
			}
		}

		return itemId;
	}

	private void parseAddOrUpdateTasksCommand(WbxmlParser wbxml, ContentResolver taskProvider) throws IOException
	{
		// Every nested start tag is counted, so the end tag that arrives while it is 0 closes the
		// command element, and only then is the task written.
		int inToken = 0;
		boolean done = false;
		String tagName, startTagName, value;
		
		DTasksData taskData = new DTasksData();
		String status = null;
		
		// The truncation flag may arrive before or after the body. If the body is already set, the
		// warning is prepended at once; otherwise this flag holds it until the body arrives.
		boolean bodyIsTruncated = false;
		boolean isRecurring = false;
		
		while(!done && !mStopSync)
		{
			switch(wbxml.nextEvent())
			{
				case 1:     // start tag
					inToken++;
					startTagName = wbxml.getTagName();
					switch(Integer.parseInt(startTagName, 16))
					{
						// A recurrence element marks the task as recurring: a known task is then
						// deleted, and a new one is skipped.
						case 0x910:	// recurrence
							isRecurring = true;
							break;
					}
					break;
				case 3:     // text
					tagName = wbxml.getTagName();
					value = wbxml.getValue();
					switch(Integer.parseInt(tagName, 16))
					{
						case 0x0C:    // RowId
							taskData.mRow_id = value;
							break;
							
						case 0x0D:    // ExchangeId	
							logV(0, "parseAddOrUpdateTasksCommand() - exchange id : " + value);
							taskData.mExchange_id = value;
							break;
							
						case 0x0E:    // status
							status = value;
							logV(0, "parseAddOrUpdateTasksCommand() - status : " + value);
							break;
							
						case 0x920:    // task subject
							taskData.mSubject = value;
							break;
							
						case 0x90A:    // task complete
							taskData.mCompleted = value;
							break;
							
						case 0x90B:    // task completed datetime
							taskData.mCompletedDate = ParseDateTime(value, false);
							break;
												
						case 0x909:		// category
							// Categories accumulate here and are written to the category-task
							// table only after the task row exists and has an id.
							taskData.mCategories.add(value);
							break;
							
						case 0x90D:		// due date
							taskData.mDueDate = ParseDateTime(value, false);
							break;
							
						case 0x90E:		// priority
							taskData.mPriority = value;
							break;
							
						case 0x911:
              logV(0, "*** start <"+tagName +">:  "+value);
							break;

						case 0x91C:   // reminder time
							taskData.mReminderTime = ParseDateTime(value, false);
							break;
							
						case 0x91D:		// private
							taskData.mPrivateFlag = value;
							break;
							
						case 0x91F:		// start date
							taskData.mStartDate = ParseDateTime(value, false);
							break;
							
						// not used
						case 0x1106:
						case 0x110C:
						case 0x906:
						case 0x90C:
						case 0x910:
						case 0x914:
						case 0x919:
						case 0x91A:
						case 0x91B:
						case 0x91E:
							break;
							
						case 0x907:  // body truncated
						case 0x110D:
							// Only the texts "1" and "true" count as truncated; any other value
							// leaves the body unchanged.
							if(value.equals("1") || value.equals("true"))	// boolean is the text "1" or "true"
							{
								if(taskData.mBody != null)
								{
									taskData.mBody = mSyncEngine.getString(R.string.tasks_item_note_truncation_warning)
											.concat(taskData.mBody);
								}
								else
								{
									bodyIsTruncated = true;
								}
							}
							break;
							
						case 0x905:		// body
						case 0x110B:
							String body = value;

							if(body != null)
							{
								// Line endings are normalized and then trimmed; for example,
								// "a\r\nb\r" becomes "a\nb\n" and then "a\nb". A body that is
								// empty after trimming becomes null, so no blank note is stored.
								body = body.replace("\r\n", "\n");
								body = body.replace('\r', '\n');
								
								body = body.trim();
								
								boolean onlyEndl = true;
								for(int i = 0; i < body.length(); i++)
								{
									if (body.charAt(i) != '\n') {
										onlyEndl = false;
										break;
									}
								}
																
								if(body.length() == 0 || onlyEndl)
								{
									body = null;
								}
								
								if(bodyIsTruncated && body != null)	// prepend the truncation warning
								{
									body = mSyncEngine.getString(R.string.tasks_item_note_truncation_warning)
										.concat(body);
								}
							}
							taskData.mBody = body;
							break;
							
						default:
							logV(0, "*** unhandled tag <"+tagName +">:  "+value);
					}

					break;
					
				case 2:     // end tag
					if(inToken == 0)
					{
						done = true;
						ContentValues apptProps; 
						
						// With no RowId the item comes from the server; with a RowId this is the
						// server's answer to a task added on the device.
						if(taskData.mRow_id == null)
						{
							// item sent by the server
							if(status != null && Integer.parseInt(status) != 1)
							{
								logV(2, "parseAddOrUpdateTasksCommand() - failed to sync changed task mExchange_id: " + taskData.mExchange_id);
								
								apptProps = new ContentValues();
								apptProps.putNull("sync_mark");
								apptProps.put("dirty", "3");
								if(taskProvider.update(Tasks.CONTENT_URI, apptProps, "exchange_id = ?", new String[] { taskData.mExchange_id }) == 0)
									logV(2, "parseAddOrUpdateTasksCommand() - (failed to update in Tasks table)");
								break;
							}

							logV(0, "subject: " + taskData.mSubject);
							
							try
							{
								// An existing row is updated in place, and its category rows are
								// deleted so the loop below replaces them instead of adding
								// duplicates.
								long id = findTaskIdByExchangeId(taskProvider, taskData.mExchange_id);
								ContentValues insertItem = taskData.GetTaskContentData();
																	
								if(id != -1)
								{
									Uri taskUri = Uri.withAppendedPath(Tasks.CONTENT_ITEM_URI, Long.toString(id));
									if (isRecurring)
									{
										logV(2, "deleting task because we don't support recurring tasks [" + taskData.mSubject + "]");
										taskProvider.delete(Tasks.CONTENT_URI, "_id = ?", new String[]{Long.toString(id)});
										// This break also skips writing categories, since the task
										// no longer exists.
										break;
									}
									else
									{
										logV(0, "parseAddOrUpdateTasksCommand() - task found [" + taskData.mSubject + "], will update");
										taskProvider.update(taskUri, insertItem, null, null);
									
										// delete category-task entries for this task and then insert later
										taskUri = Uri.withAppendedPath(Tasks.CATEGORY_TASK_URI, Long.toString(id));
										taskProvider.delete(taskUri, null, null);
									}									
								}
								else
								{
									if (isRecurring)
									{
										logV(2, "skipping new task because we don't support recurring tasks [" + taskData.mSubject + "]");
										break;
									}

									logV(0, "parseAddOrUpdateTasksCommand() - new task [" + taskData.mSubject + "]");
									
									// exchange_id is added only for new rows; updated rows keep
									// the one they already have.
									insertItem.put("exchange_id", taskData.mExchange_id);
  								Uri uriTask = taskProvider.insert(Tasks.CONTENT_URI, insertItem);
  								id = ContentUris.parseId(uriTask);
								}

								int size = taskData.mCategories.size();
								String name;
								
								// insertItem is cleared and reused for each category row, which is
								// linked to the task by task_id.
								for (int i = 0; i < size; i++) 
								{
									name = taskData.mCategories.get(i);
									logV(0, "*** name: " +name);
									// now push the categories into the category-task table
									insertItem.clear();
									insertItem.put("name", name);
									insertItem.put("task_id", Long.valueOf(id));
									taskProvider.insert(Tasks.CATEGORY_TASK_URI, insertItem);
								}
								
							}
							catch(RuntimeException e)
							{
								logU(2, R.string.log_item_skipped, taskData.mSubject);
								logV(2, "RuntimeException thrown: " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]");
								logCrashStack(e);
							}
						}
						else
						{
							// server reply to a task added on the device
							if(status != null && Integer.parseInt(status) != 1)
							{
								apptProps = new ContentValues();
								apptProps.putNull("sync_mark");
								apptProps.put("dirty", "3");

								logU(2, R.string.sync_err, "Failed to sync new task: " + taskData.mSubject);
								logV(2, "parseAddOrUpdateTasksCommand - failed to sync new task rowId: " + taskData.mRow_id);
							}
							else
							{
								apptProps = new ContentValues();
								apptProps.putNull("sync_mark");
								apptProps.put("dirty", "0");
								apptProps.put("dirty_body",	"0");
								apptProps.put("exchange_id", taskData.mExchange_id);
							}
							
							// An update count of 0 means the device row no longer exists, so the
							// exchange id is written to the deleted-tasks row with the same _id.
							if(taskProvider.update(Uri.withAppendedPath(Tasks.CONTENT_ITEM_URI, taskData.mRow_id), apptProps, null, null) == 0)
							{
								// task may have been deleted; store the exchange id in the deleted tasks table
								apptProps.clear();
								apptProps.put("exchange_id", taskData.mExchange_id);
								if(taskProvider.update(Tasks.DELETED_CONTENT_URI, apptProps, "_id = ?", new String[]{ taskData.mRow_id }) == 0)
									logV(2, "parseAddOrUpdateTasksCommand() - (failed to update sync id in Deleted task table)");
							}
							else if (apptProps.containsKey("_sync_id"))
							{
								apptProps.remove("_sync_id");
								apptProps.put("originalEvent", taskData.mExchange_id);
								taskProvider.update(Calendar.Events.CONTENT_URI, apptProps, "(Events.originalevent = ?)",
											new String[]{ taskData.mRow_id });								
							}
						}
					}
					else
						inToken--;
					break;
			}
		}
	}

	private void parseDeleteTasksCommand(WbxmlParser wbxml, ContentResolver taskProvider) throws IOException
	{
		String exchange_id = null;
		String value = null;
		boolean done = false;
		int numDeleted;
		int inToken = 0;

		// Like the other parsers, this loop stops as soon as mStopSync is set.
		while(!done && !mStopSync)
		{
			switch(wbxml.nextEvent())
			{
				case 1:     // start tag
					inToken++;
					break;

				case 3:     // text
					String tagName = wbxml.getTagName();
					value = wbxml.getValue();
					switch(Integer.parseInt(tagName, 16))
					{
						case 0x0D:    // ExchangeId
							logV(0, "parseDeleteCalendarCommand() - " +
									"ID : " + value);

							exchange_id = value;
							break;
					}

					break;

				case 2:     // end tag
					// The delete runs only when the command's own end tag arrives, after
					// ExchangeId has been read.
					if(inToken == 0)
					{
						done = true;

						try
						{
							// A command with no ExchangeId is consumed without deleting anything.
							if(exchange_id != null)
							{
								// delete the task
								numDeleted = taskProvider.delete(Tasks.CONTENT_URI,
										"exchange_id = ?", new String[] { exchange_id });

								// The alert notification is refreshed only when at least one row
								// was actually removed.
								if(numDeleted == 0)
									logV(0, "parseDeleteTasksCommand() - " +
											"(failed to delete) ID : " + exchange_id);
								else
									AlertReceiver.updateAlertNotification(mSyncEngine.getApplicationContext());
							}
						}
						catch(RuntimeException e)
						{
							logU(2, R.string.log_exception_thrown_while_processing_item, exchange_id);
							logV(2, "RuntimeException thrown: " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]");
							logCrashStack(e);
						}
					}
					else
						inToken--;
					break;
			}
		}
	}
	

  /* Do everything needed to finish-up a sync session */
	private void SyncFinished()
	{
		// Timers stop first. A pending in-band remainder download is then reported with -1 and the
		// current error, so whoever requested it still gets an answer.
		cancelPingWatchAlarm();
		stopChangeWatcherTimer(false);

		if (mInBandDownloadRemainderRequested)	//if there is an in-band download requested that
		{																				//was not completed then report it 
			mInBandDownloadRemainderRequested = false;
			ReportDownloadRemainderComplete(-1, mError, mErrorDescription);
		}

		if (mCurrURLConnection != null)
		{
			mCurrURLConnection.disconnect();
			mCurrURLConnection = null;
			Log.i("RoadSync", " Disconnect (5).");
		}
		
		if(mConnectionMgr != null) 
		{
			mConnectionMgr.shutdown();
			mConnectionMgr = null;
		}
		
		// Under the engine lock, the handler gets message 1 with the session key as arg1 and
		// mError as arg2.
		synchronized(mSyncEngine)
		{
			// send Message to handler
			Message finishedMsg = mSyncEngine.mHandler.obtainMessage(1, mSyncSession.mSparseArrayKey, mError);
			mSyncEngine.mHandler.sendMessage(finishedMsg);

			boolean skipCancelNotification = false;

			//with a sync loop scheduled and no error, keep the state notification shown
			if (mError == 0)
			{
				
				String syncLoopSched;
				
				// After a clean sync with a nonzero loop schedule for the current peak or off-peak
				// period, the notification is redrawn in its idle form and not cancelled.
				if(Preferences.isPeakTime(mSyncEngine.getApplicationContext()))
					syncLoopSched = mPrefs.getString("infinite_sync_peak", "0");
				else
					syncLoopSched = mPrefs.getString("infinite_sync_offpeak", "0");
				
				if(!syncLoopSched.equals("0")) 
				{
					showSyncNotification(false);
					skipCancelNotification = true;
				}
			}

			// Sessions whose type is not 1 never cancel the status notification here.
			if (mSyncSession.mSyncType != 1)
				skipCancelNotification = true;

			if(getSyncStatusNotificationId() != 0 && !skipCancelNotification)
				mSyncEngine.mNM.cancel(getSyncStatusNotificationId());
		}

		try
		{
		    // Each callback is dispatched by its interface type; entries of any other type are
		    // ignored.
		    if(mSyncState != 0)
		    {
    			mSyncState = 0;
    			
    			for(int j = 0; j < mSyncSession.mCallBackList.size(); j++)
    			{
    				if(mSyncSession.mCallBackList.get(j) instanceof ISyncCallback)
    					((ISyncCallback)mSyncSession.mCallBackList.get(j)).SyncFinished(mSyncSession.mSparseArrayKey, mError, mErrorDescription);
    				else if(mSyncSession.mCallBackList.get(j) instanceof IFileDownloadCallback)
    					((IFileDownloadCallback)mSyncSession.mCallBackList.get(j)).SyncFinished(mSyncSession.mSparseArrayKey, mError, mErrorDescription);
    			}
		    }
		  
			//on an illegal state error the engine no longer works, so shut it down
			if(mError == -1014)
			{
				// Error -1014 stops the whole engine service.
				logV(2, "SyncFinished() - Illeagal State Exception: shutting down the engine!");
				mSyncEngine.stopSelf();
			}
		}
		catch(RemoteException e)
		{
		}
		
		//archive old log entries based on their count
		((StargateApp)mSyncEngine.getApplication()).getLog().archiveOldBasedOnCount(mSyncSession.mUserId, 300);
	}
	
	/**
	 * Inserts/replaces "Sync_Active" or "Direct_push" in the notification bar
	 * depending on desired behavior; does not disturb any other applications
	 * @param syncing true when called before sync.
	 * false when called after sync.
	 */
	private void showSyncNotification(boolean syncing)
	{
	    // With the indicator turned off, nothing is posted and any existing notification is left
	    // as it is.
	    if(!mPrefs.getBoolean("show_state_indicator", true))
	        return;
	    
	    synchronized (mSyncEngine) {
	      Notification notifySync;
	      CharSequence title = null;
	      
	      //show "direct_push" when push is usable or a sync loop is scheduled,
	      //otherwise "sync_active"
	      
	      boolean mPushAvailable = mPrefs.getBoolean("push_enabled", true) &&
	          (mPrefs.getBoolean("roaming_sync_schedule", false) || !StargateApp.isRoaming(mSyncEngine));
	      
	      // Title choice: if push is usable, direct push is shown; otherwise a running sync shows
	      // sync active. After a sync, a nonzero loop schedule for the current period shows direct
	      // push, for example with push off and a peak value of "15", and otherwise sync active is
	      // shown.
	      if(mPushAvailable)
	          title = mSyncEngine.getText(R.string.direct_push_active);
	      else
	      {
	          if(syncing)
	          {
	                title = mSyncEngine.getText(R.string.sync_active);
	          }
	          else
	          {
	              String syncLoopSched;
	              
	              if(Preferences.isPeakTime(mSyncEngine.getApplicationContext()))
	                  syncLoopSched = mPrefs.getString("infinite_sync_peak", "0");
	              else
	                  syncLoopSched = mPrefs.getString("infinite_sync_offpeak", "0");
	  
	              if(!syncLoopSched.equals("0")) 
	                  title = mSyncEngine.getText(R.string.direct_push_active);
	              
	              if(title == null)
	                  title = mSyncEngine.getText(R.string.sync_active);
	          }
	      }
	        

	      //the icon depends only on whether a sync is running
          if(!syncing)
              notifySync = new Notification(R.drawable.notify_rslogo, null, System.currentTimeMillis());
          else
              notifySync = new Notification(R.drawable.sync_notification_animation, null, System.currentTimeMillis());
          
	      // Set the info for the views that show in the notification panel.
          Intent notificationIntent = new Intent(mSyncEngine, LauncherActivity.class);
          // SINGLE_TOP reuses an existing launcher activity at the top of the stack instead of
          // stacking a new one.
          notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          PendingIntent contentIntent = PendingIntent.getActivity(mSyncEngine, 0, notificationIntent, 0);

          notifySync.setLatestEventInfo(mSyncEngine, mSyncEngine.getText(R.string.remote_service_label), 
                  title, contentIntent);
          // Ongoing and no-clear flags keep the notification from being dismissed by the user.
          notifySync.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            
          // The old notification under the same id is cancelled before the new one is posted, so
          // exactly one status entry is shown.
          if(getSyncStatusNotificationId() != 0)
              mSyncEngine.mNM.cancel(getSyncStatusNotificationId());
          mSyncEngine.mNM.notify(getSyncStatusNotificationId(), notifySync);
	    }
        
	}
	
}
