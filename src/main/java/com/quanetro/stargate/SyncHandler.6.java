/*
 * Runs one Exchange ActiveSync session on an Android Handler: it picks the next command, builds
 * the matching HTTP request and records why the session ends. GetNextEASCommand is called with 0
 * at the start of a session. It then reloads the enabled data types and the folder sync key from
 * SharedPreferences, marks which folders and types need a sync, and returns the highest-priority
 * pending command or a ping. BuildEasCommand turns that command number into a request through the
 * Build* helpers, most of which encode a WBXML body. On the ping path it can instead turn push off
 * after a sync loop is detected. The methods report failure only through the shared fields
 * mStopSync, mError and mErrorDescription, so a null request always comes with mStopSync set.
 */
package com.quanetro.stargate;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

/*************************************************************************
 * 
 *  Sync engine 
 * 
 *************************************************************************/
public class SyncHandler extends Handler
{

	//internal data
	private SyncEngine.SyncSessionInfo mSyncSession         = null;
	private SyncEngine                 mSyncEngine          = null;
	private EASEmailManager            mEmailMgr            = null;
	/**
	 * Set by every step that ends the session: an invalid command, no enabled data type, nothing
	 * pending with ping not allowed, a handled sync loop, or a failed build; no code shown here
	 * clears it.
	 */
	private boolean                    mStopSync            = false;
	private SharedPreferences          mPrefs               = null;
	private ContentResolver            mCr                  = null;
	
	/**
	 * Per-type flags meaning a server sync is pending for that data type; the start-of-session
	 * pass sets them from the folder types, and the priority chain in GetNextEASCommand reads
	 * them.
	 */
	private boolean                    mNeedSyncEmailCommand        =false;
	private boolean                    mNeedSyncContactsCommand     =false;
	private boolean                    mNeedSyncCalendarCommand     =false;
	private boolean                    mNeedSyncTasksCommand        =false;
	/**
	 * Starts true and is set true again at each session start, so a folder sync runs before any
	 * data sync unless an options request is also pending.
	 */
	private boolean                    mNeedFolderSyncCommand       =true;
	private boolean                    mNeedSettingsGetEmailCommand =false;
	private boolean                    mNeedOptionsCommand          =false;
	
	/**
	 * Session copies of the user's per-type enable preferences; they are loaded on command 0 and
	 * switched off there when the matching server folder is missing.
	 */
	private boolean                    mEmailSyncEnabled            =false;
	private boolean                    mContactsSyncEnabled         =false;
	private boolean                    mCalendarSyncEnabled         =false;
	private boolean                    mTasksSyncEnabled            =false;
	
	//error code and description
	private int     mError                         = 0;
	/**
	 * Error text left for the caller beside mError; the negative codes are set in this class,
	 * while a failed attachment lookup passes on the email manager's own code.
	 */
	private String  mErrorDescription              = null;
	/**
	 * When positive, this number goes into the session log line in place of the stored "version"
	 * preference.
	 */
	private int     mBuildNumber                   = 0;
	/**
	 * Holds the loop-detection state that is checked before each ping and reset once a loop has
	 * been handled.
	 */
	private CFailureData               mFailureData;
	
	/*********************************************************************

		pick the next EAS command to run after the given one
		
	*********************************************************************/
	private int GetNextEASCommand(int lastEASCommand)
	{
		// 0 is also what the method returns when the session stops.
		int nextEASCommand = 0;
		
		// Commands that have already run need no state update here; 0 starts a new session and
		// reloads state, and any other value ends the session.
		switch(lastEASCommand)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
			case 11:
			case 13:
			case 14:
				break;

			case 0:
			{
				// The key defaults to "0", which this method reads as no known folder structure
				// yet.
				String folderSyncKey = mPrefs.getString("fodler_sync_key", "0");
				mNeedOptionsCommand      = mPrefs.getBoolean("need_options_command", true);
				mEmailSyncEnabled        = mPrefs.getBoolean("sync_email_enabled", true);
				mContactsSyncEnabled     = mPrefs.getBoolean("sync_contacts_enabled", true);
				mCalendarSyncEnabled     = mPrefs.getBoolean("sync_calendar_enabled", true);
				mTasksSyncEnabled        = mPrefs.getBoolean("sync_tasks_enabled", true);

				// a folder sync always runs at the start of a session
				mNeedFolderSyncCommand = true;
				// A folder list exists only after a folder sync has stored a key, so the
				// missing-folder checks are skipped on the very first session.
				if (folderSyncKey.equals("0") == false)
				{
					// given a folder structure, make sure each enabled
					// data type has its folder
					String folderId         = Folders.getExchangeIdByType(mCr, 2);
					String calFolderId      = Folders.getExchangeIdByType(mCr, 8);
					String contFolderId     = Folders.getExchangeIdByType(mCr, 9);
					String tasksFolderId    = Folders.getExchangeIdByType(mCr, 7);
					// The editor is created only when a type must be switched off, so preferences
					// are committed once, or not at all when every folder is present.
					SharedPreferences.Editor prefEditor = null;

					// check to see if this is a valid option - if not, turn it off so the
					// user can be notified
					if (mEmailSyncEnabled && (folderId == null || folderId.equals("0") == true))
					{
						mNeedSyncEmailCommand = false;
						mEmailSyncEnabled     = false;
						prefEditor            = mPrefs.edit();
						prefEditor.putBoolean("sync_email_enabled", false);
						logU(2,R.string.sync_err_inbox_missing);
					}

					if (mContactsSyncEnabled && (contFolderId == null || contFolderId.equals("0") == true))
					{
						mNeedSyncContactsCommand = false;
						mContactsSyncEnabled     = false;
						if (prefEditor == null)
							prefEditor           = mPrefs.edit();
						prefEditor.putBoolean("sync_contacts_enabled", false);
						logU(2,R.string.sync_err_contacts_missing);
					}

					if (mCalendarSyncEnabled && (calFolderId == null || calFolderId.equals("0") == true))
					{
						mNeedSyncCalendarCommand = false;
						mCalendarSyncEnabled     = false;
						if (prefEditor == null)
							prefEditor           = mPrefs.edit();
						prefEditor.putBoolean("sync_calendar_enabled", false);
						logU(2, R.string.sync_err_calendar_missing);
					}

					if (mTasksSyncEnabled && (tasksFolderId == null || tasksFolderId.equals("0") == true))
					{
						mNeedSyncTasksCommand = false;
						mTasksSyncEnabled     = false;
						if (prefEditor == null)
							prefEditor        = mPrefs.edit();
						prefEditor.putBoolean("sync_tasks_enabled", false);
						logU(2, R.string.sync_err_tasks_missing);
					}

					// One commit covers every type switched off above.
					if (prefEditor != null)
						prefEditor.commit();
				}

				// check to see if all sync options are disabled - if so, we're done
				if ((mEmailSyncEnabled || mContactsSyncEnabled || mCalendarSyncEnabled || mTasksSyncEnabled) == false)
				{
					// With every type disabled the session ends with -1019; the engine is locked
					// while its string resource is read.
					mStopSync = true;
					mError                = -1019;
					synchronized (mSyncEngine){
						mErrorDescription = mSyncEngine.getString(R.string.sync_err_no_data_type_enabled);
					}
				}

				// now we go through the work of building out a list of folders and directing
				// those folders to the appropriate sync engine.
				if (mStopSync == false && (folderSyncKey.equals("0") == false))
				{
					// get the set of syncing folders
					Cursor syncingFolders = Folders.getSyncingFolderSet(mCr);
					// A null or empty cursor leaves the per-type flags as they were, and the loop
					// below is skipped.
					if (syncingFolders != null && syncingFolders.moveToFirst() && syncingFolders.getCount() > 0)
					{
						while (!syncingFolders.isAfterLast())
						{
							// set when the folder's data type is enabled
							boolean syncMe = false;

							// get the folder type
							int folderType = syncingFolders.getInt(syncingFolders.getColumnIndex("type"));
							// Several mail folders all map to the one email flag, so a single
							// email sync covers them all.
							if (Folders.isMailType(folderType) && mEmailSyncEnabled)
							{
								// this is a mail folder, we process all mail types in the same sync
								mNeedSyncEmailCommand = true;
								syncMe = true;
							}
							else if (folderType == 8 && mCalendarSyncEnabled)
							{
								// this is a calendar folder
								mNeedSyncCalendarCommand = true;
								syncMe = true;
							}
							else if (folderType == 9 && mContactsSyncEnabled)
							{
								// this is a contacts folder
								mNeedSyncContactsCommand = true;
								syncMe = true;
							}
							else if (folderType == 7 && mTasksSyncEnabled)
							{
								// this is a tasks folder
								mNeedSyncTasksCommand = true;
								syncMe = true;
							}
							// flag whether this folder needs a sync
							Folders.setFolderNeedsSyncFlag(mCr, syncingFolders.getString(syncingFolders.getColumnIndex("exchange_id")), syncMe);
							syncingFolders.moveToNext();
						}
					}
					// The cursor is closed whether or not it held any rows.
					if (syncingFolders != null) syncingFolders.close();
				}
				else if (!mStopSync)
				{
					//no folder structure yet, need to initial sync for enabled types
					mNeedSyncEmailCommand    = mEmailSyncEnabled;
					mNeedSyncCalendarCommand = mCalendarSyncEnabled;
					mNeedSyncContactsCommand = mContactsSyncEnabled;
					mNeedSyncTasksCommand    = mTasksSyncEnabled;
				}
			}
				break;
	
			// An unknown command stops the session at once and skips the priority check and the
			// session log.
			default:
				nextEASCommand = 0;
				mStopSync = true;
				logV(2, "GetNextEASCommand() : invalid sync command");
				return nextEASCommand;
		}
		
		
		//The order (or priority) of commands:
		//   1. OPTIONS
		//   2. FOLDER SYNC
		//   3. GET SETTINGS
		//   4. SYNC EMAIL
		//   5. MOVE
		//   6. SYNC CALENDAR
		//   7. SYNC CONTACTS
		//   8. SYNC TASKS
		//   9. PING
		if (mNeedOptionsCommand){
			// Example: with options and folder sync not pending, no settings request, and only
			// calendar enabled with local calendar changes, the chain skips every email branch
			// because mEmailSyncEnabled is false and returns 11.
			nextEASCommand = 1;
		}		    	
		else if (mNeedFolderSyncCommand)
			nextEASCommand = 2;
		else if (mNeedSettingsGetEmailCommand)
			nextEASCommand = 9;
		else if (mEmailSyncEnabled && (mNeedSyncEmailCommand || hasLocalEmailChanges()))
			nextEASCommand = 3;
		else if (mEmailSyncEnabled && hasLocalMoveChanges())
			nextEASCommand = 14;
		else if (mCalendarSyncEnabled && (mNeedSyncCalendarCommand || hasLocalCalendarChanges()))
			nextEASCommand = 11;
		else if (mContactsSyncEnabled && (mNeedSyncContactsCommand || hasLocalContactsChanges()))
			nextEASCommand = 4;
		else if (mTasksSyncEnabled && (mNeedSyncTasksCommand || hasLocalTasksChanges()))
			nextEASCommand = 13;
		else
		{
			// With nothing pending, a ping (5) keeps the session open when push is allowed;
			// otherwise the session ends with 0 returned and no error code set.
			if (canDoPing())
				nextEASCommand = 5;
			else
				mStopSync = true;
		}
		
		if (!mStopSync)
		{
		    StringBuilder sb = new StringBuilder();
		    // The session log line is written only for a command that will actually run.
		    sb.append("EAS : ").append(mPrefs.getString("eas_protocol_version", "0"));
		    sb.append(", RS : ").append(mBuildNumber > 0 ? mBuildNumber: mPrefs.getFloat("version", 0.0F));
		    sb.append(", ").append(Build.MODEL).append(", DEVICE: ").append(Build.PRODUCT);
	        logV(0, sb.toString());
			logV(0, "GetNextEASCommand() - " + nextEASCommand);
		}
		
		return nextEASCommand;
	}

	/*********************************************************************

		whether to do Ping for push or not
		
	*********************************************************************/
	private boolean canDoPing(){
	    // A ping needs both push_allowed and push_enabled, each defaulting to true. While roaming
	    // it also needs roaming_sync_schedule; for example, roaming with that preference false
	    // returns false and logs why.
	    boolean roamingPingEnabled = false, res = false;
        // check to see if we're allowed to do push
        if (mPrefs.getBoolean("push_allowed", true) && 
            mPrefs.getBoolean("push_enabled", true))
        {
            res = true;
            
            roamingPingEnabled = mPrefs.getBoolean("roaming_sync_schedule", false);
            if (!roamingPingEnabled) //don't do push when ROAMING
            {
                res = !StargateApp.isRoaming(mSyncEngine);
                if (!res)
                {
                    logV(0, "canDoPing() - Not allowed to Ping when ROAMING!");
                }
            }
        }
        return res;
	}

	/*********************************************************************

		build the HTTP request for an EAS command
		
	*********************************************************************/
	private HttpRequestBase BuildEasCommand(int currSyncCommand) throws IOException
	{
		HttpRequestBase method = null;
		// Set when the ping path finds a loop, so that a null method can be told apart from a
		// build error below.
		boolean infiniteLoopDetected = false;

		// create the HTTP request for the command
		
		switch(currSyncCommand)
		{
			case 1: method = BuildOptionsCommand(); break;
			case 2: method = BuildFolderSyncCommand(); break;
			case 3: method = BuildSyncEmailCommand(); break;
			case 4: method = BuildSyncContactsCommand(); break;
			case 11: method = BuildSyncCalendarCommand(); break;
			// A ping is replaced by loop handling when the failure data reports an infinite sync
			// or the stored trigger is set. The trigger is cleared at once, so it acts only once.
			case 5: 
			{
				// check to see if the current sync session is in an infinite sync loop
				if (mFailureData.HasInfiniteSync())
					infiniteLoopDetected = true;
				else if (mPrefs.getBoolean("infinite_sync_trigger", false))
				{
					// the trigger counts as a detected loop and is cleared here
					SharedPreferences.Editor tmpEdit = mPrefs.edit();
					infiniteLoopDetected = true;
					tmpEdit.putBoolean("infinite_sync_trigger", false);
					tmpEdit.commit();
				}
				else
					method = BuildPingCommand();
			}
				break;

			case 14: method = BuildMoveMessageCommand(); break;
			case 9: method = BuildSettingsGetEmailCommand(); break;
			case 13: method = BuildSyncTasksCommand(); break;
			
			default:
				mStopSync = true;
				logV(2, "BuildEasCommand() - invalid command");
				break;
		}

		// Every request gets a keep-alive header, which lets the connection carry the session's
		// following commands.
		if (method != null)
		{
			method.addHeader("Connection", "Keep-Alive");
		}
		else
		{	// we have no method, but we need to determine if it's due to an 
			// infinite loop event or an Error.
			if (infiniteLoopDetected)
			{
				// turn PING off because of the infinite loop
				logU(2, R.string.sync_err_infinite_sync_loop);
				// Push is switched off, and a fallback schedule of "2" is written only for a
				// schedule that is still at its "0" default, so a schedule the user chose is kept.
				SharedPreferences.Editor prefEditor = mPrefs.edit();
				prefEditor.putBoolean("push_enabled", false);
				boolean updateSyncScheduler = false;
				
				// if there wasn't a peak schedule set, set the infinite sync peak schedule
				if (mPrefs.getString("peak_schedule", "0").equals("0"))
				{
					prefEditor.putString("infinite_sync_peak", "2");
					updateSyncScheduler = true;
				}
				// if there wasn't an off-peak schedule set, set the infinite sync off-peak schedule
				if (mPrefs.getString("off_peak_schedule", "0").equals("0"))
				{
					prefEditor.putString("infinite_sync_offpeak", "2");
					updateSyncScheduler = true;
				}
				// commit the preference changes
				if (updateSyncScheduler)
				{
					// The scheduler alarm is re-armed from the current time only when a fallback
					// schedule was written; the engine is locked for the call.
					prefEditor.commit();
					synchronized (mSyncEngine)
					{
						SyncSchedulerReceiver.updateSyncSchedulerAlarm(mSyncEngine, System.currentTimeMillis());
					}
				}
				// notify any listeners that we've detected an infinite sync loop
				try
				{
					// Only callbacks that are ISyncCallback get the loop notice; a RemoteException
					// ends the loop, so the remaining callbacks are not notified, and the
					// exception is ignored.
					for (int i = 0; i < mSyncSession.mCallBackList.size(); i++)
					{
						if (mSyncSession.mCallBackList.get(i) instanceof ISyncCallback)
							((ISyncCallback)mSyncSession.mCallBackList.get(i)).InfiniteSyncLoop();
					}
				}
				catch (RemoteException e)
				{
				}
				
				// reset all failure detection values
				mFailureData.ResetFalseCalendarChangeNotificationCount();
				mFailureData.ResetFalseContactsChangeNotificationCount();
				mFailureData.ResetFalseEMailChangeNotificationCount();
				mFailureData.ResetFalseTasksChangeNotificationCount();
				mStopSync = true;
			}
			else
			{
				// Any other null method, such as a helper returning null, becomes error -1013.
				mStopSync = true;
				mError = -1013;
				mErrorDescription = "BuildEasCommand() - method is NULL";
			}
		}

		return method;
	}

	/*********************************************************************

		build the folder sync command
		
	*********************************************************************/
	private HttpPost BuildFolderSyncCommand() throws IOException
	{
		logV(0, "BuildFolderSyncCommand()");

		// ConfigureURI gives the URI for the named command, and ConfigureHttpClient wraps it in a
		// POST.
		String uri                   = ConfigureURI("FolderSync");
		HttpPost method              = ConfigureHttpClient(uri, true);
		
		// create the WBXML message
		ByteArrayOutputStream postdata = new ByteArrayOutputStream();
		
		WbxmlParser wbxml = new WbxmlParser();
		wbxml.setOutput(postdata);
		
		// The body is one WBXML element holding the stored folder sync key, or "0" when none is
		// stored.
		wbxml.start(1814);
		String folderSyncKey = mPrefs.getString("fodler_sync_key", "0");
		wbxml.send(1810, folderSyncKey);
		wbxml.end();
		
		// Every WBXML body is sent as a byte array entity with the ActiveSync WBXML content type.
		ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
		postdata.close();
		in.setContentType("application/vnd.ms-sync.wbxml");
		method.setEntity(in);
		
		return method;
	}
	
	/*********************************************************************

		build command for Out-of-Office message
		
	*********************************************************************/
	private HttpPost BuildSettingsGetEmailCommand() throws IOException
	{
		logV(0, "BuildSettingsGetEmailCommand()");

		String uri                   = ConfigureURI("Settings");
		HttpPost method              = ConfigureHttpClient(uri, true);
		
		// create the WBXML message
		ByteArrayOutputStream postdata = new ByteArrayOutputStream();

		WbxmlParser wbxml = new WbxmlParser();
		wbxml.setOutput(postdata);
		
		// Two nested elements wrap one empty element; each start must be matched by an end, closed
		// in reverse order.
		wbxml.start(4613);
		wbxml.start(4637);
		wbxml.send(4615);
		wbxml.end();
		wbxml.end();

		ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
		postdata.close();
		in.setContentType("application/vnd.ms-sync.wbxml");
		method.setEntity(in);
			
		return method;
	}
		
	/*********************************************************************

		build provision command
		
	*********************************************************************/
	private HttpPost BuildProvisionCommand(boolean isAcknowledge, boolean isAcknowledgeWipe) throws IOException
	{
		logV(0, "BuildProvisionCommand() - isAcknowledge : " + isAcknowledge + ", isAcknowledgeWipe : " + isAcknowledgeWipe);

		String uri                   = ConfigureURI("Provision");
		// isAcknowledge is passed as ConfigureHttpClient's flag, so the first provision request
		// and its acknowledgement are set up differently.
		HttpPost method              = ConfigureHttpClient(uri, isAcknowledge);
		
		// create the WBXML message
		ByteArrayOutputStream postdata = new ByteArrayOutputStream();

		WbxmlParser wbxml = new WbxmlParser();
		wbxml.setOutput(postdata);
		
		wbxml.start(3589);
		wbxml.start(3590);
		wbxml.start(3591);
		// Protocol 12.0 and later ask for the WBXML policy type; older versions ask for the XML
		// one.
		if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0)
			wbxml.send(3592, "MS-EAS-Provisioning-WBXML");
		else
			wbxml.send(3592, "MS-WAP-Provisioning-XML");		
		
		// The acknowledgement adds the pending policy key, defaulting to "0", and a status of "1".
		if (isAcknowledge)
		{
			// get the policy key
			String policyKey = mPrefs.getString("pending_policy_key", "0");
			wbxml.send(3593, policyKey);
			// send the status
			wbxml.send(3595, "1");
		}
		wbxml.end();
		wbxml.end();
		// The wipe acknowledgement is placed after the policies elements are closed and before the
		// outer end. With both flags false the body is three starts, one send and three ends.
		if (isAcknowledgeWipe)
		{
			wbxml.start(3596);
			wbxml.send(3595, "1");
			wbxml.end();
		}
		wbxml.end();

		ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
		postdata.close();
		in.setContentType("application/vnd.ms-sync.wbxml");
		method.setEntity(in);
		
		return method;
	}
	
	
	/*********************************************************************

		build the HTTP options command	
		
	*********************************************************************/
	private HttpRequestBase BuildOptionsCommand() throws IOException
	{
		logV(0, "BuildOptionsCommand()");

		// A null command name yields the base URI; the OPTIONS request carries no body.
		String uri                   = ConfigureURI(null);
		HttpRequestBase method       = ConfigureHttpOptions(uri);

		return method;
	}
	
	/*********************************************************************

		build the HTTP getattachment command	
		
	*********************************************************************/
	private HttpPost BuildGetAttachmentCommand(int messageLocalId, int attachmentLocalId) throws IOException
	{
		logV(0, "BuildGetAttachmentCommand()");

		HttpPost method = null;
		
		EASEmailAttachment attachment = new EASEmailAttachment();
		int err;
		
		// Get the attachment from the email manager given its local message and attachment IDs
		synchronized (mEmailMgr){
			// The email manager is locked for the lookup; any nonzero result is taken as the error
			// code.
			err = mEmailMgr.getAttachmentByLocalId(messageLocalId, attachmentLocalId, attachment);
		}
		if (err == 0)
		{
			// does this attachment exist already? if so, we're done !
			if (attachment.IsFlagSet(1))
			{
				logV(2, "BuildGetAttachmentCommand() - already dwoanloaded,  ID: " + attachmentLocalId);
				mStopSync            = true;
				mError               = -4002;
			}
			else
			{
				// The attachment's file reference is added to the URI as a query parameter.
				String uri = ConfigureURI("GetAttachment") + "&AttachmentName=" + attachment.mFileRef;
				method = ConfigureHttpClient(uri, true);
			}
		}
		else
		{
			mStopSync            = true;
			mError               = err;
			mErrorDescription = "BuildGetAttachmentCommand() - getAttachmentByLocalId() failed with ERR: " + mError;
		}
		
		return method;
	}
	
	/*********************************************************************
	build the HTTP searchgal command      
    *********************************************************************/
	private HttpPost BuildGALSearchCommand(String query, int first, int last) throws IOException
	{
        logV(0, "BuildGALSearchCommand()");
        
        String uri = ConfigureURI("Search");
        HttpPost method = ConfigureHttpClient(uri, true);
        
        // create the WBXML message
        ByteArrayOutputStream postdata = new ByteArrayOutputStream();
        
        WbxmlParser wbxml = new WbxmlParser();
        wbxml.setOutput(postdata);
        wbxml.start(3845);
        
        wbxml.start(3847);
        wbxml.send(3848, "GAL");
        // The query is sent as UTF-8 bytes, while the range is text; for example, first 0 and last
        // 99 give "0-99".
        wbxml.send(3849, query.getBytes("UTF-8"));
        
        wbxml.start(3850);
        wbxml.send(3851, Integer.toString(first)+"-"+Integer.toString(last));
        wbxml.end();
        
        wbxml.end();
        
        wbxml.end();
        
        ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
        postdata.close();
        in.setContentType("application/vnd.ms-sync.wbxml");
        method.setEntity(in);
        
        return method;
	}
	
	/**
	 * Builds a SendMail, SmartReply or SmartForward POST. Any meeting response is sent first, and
	 * mStopSync is checked after that call, so a stop set there means no request is built and null
	 * is returned.
	 */
	private HttpPost BuildSendMessageCommand(EASEmail message, boolean hasAttachment) throws IOException
	{
		logV(0, "BuildSendMessageCommand()");

		HttpPost method = null;

		// If this message carries a meeting response, send that response first
		if (message.getMeetingRequestStatus() != 0)
		{
			SendMeetingResponse(message);
		}
		
		// Is this request for a reply or forward?  If it is, we need the exchange
		// folder ID of the original message
		String folderId = null;
		
		// Flags 4096 and 8192 choose reply and forward, as the URI choice below shows; both need
		// the folder of the parent message.
		if (mStopSync == false && (message.hasFlag(4096) || message.hasFlag(8192)))
		{
			int parMessageId = message.getParentLocalId();
			int parFolderId = -1;
			
			
			if (parMessageId > 0)
			{
				// A parent id of 0 or less skips the lookup, which leaves parFolderId at -1 and
				// folderId null.
				parFolderId = mEmailMgr.getParentFolderId(parMessageId);
			}
			
			if (parFolderId > 0)
			{
				folderId = Folders.getExchangeIdByRowId(mCr, parFolderId);				
			}			
		
			// Without a parent folder, both flags are dropped so the message is sent as new mail
			// rather than stopping the session.
			if (folderId == null)
			{
				logV(0, "Missing folder ID on send. Converting to normal send. (" + message.getParentFolderRow() + ", " + folderId + ")");
				message.removeFlag(4096);	
				message.removeFlag(8192);						
			}
		}
			
		// Get the POST message ready to be sent
		if (mStopSync == false)
		{
			String uri = null;
			
			if (message.hasFlag(4096))
			{
				uri = ConfigureURI("SmartReply&ItemId=" + message.getExchangeId() + "&CollectionId=" + folderId + "&SaveInSent=T");
			}
			else if (message.hasFlag(8192))
			{
				uri = ConfigureURI("SmartForward&ItemId=" + message.getExchangeId() + "&CollectionId=" + folderId + "&SaveInSent=T");
			}
			else
			{
				uri = ConfigureURI("SendMail&SaveInSent=T");
			}
			
			method = ConfigureHttpClient(uri, true);
			
			// Without attachments, the RFC 822 text is built in memory and set as the entity. With
			// attachments it is written to a private temp file, and this method attaches no entity
			// to the POST.
			if (!hasAttachment)
			{
				ByteArrayOutputStream postdata = new ByteArrayOutputStream();
				BuildMessageAsRFC822(postdata, message, hasAttachment);                    
		
				ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
				postdata.close();
				in.setContentType("message/rfc822");
				method.setEntity(in);
			}
			else
			{
				String fileName = GetInternalEncodedAttachmentFilename();
				
				try
				{
					// Any old file is deleted first; a failure in the delete is ignored, so the
					// write below still runs.
					new File(fileName).delete();
				}
				catch (Throwable t) {}

				// create the file
				FileOutputStream fileData = new FileOutputStream(fileName);
				
				BuildMessageAsRFC822(fileData, message, hasAttachment);
				fileData.flush();
				
				fileData.close();				
			}
		}

		return method;
	}

	private String GetInternalEncodedAttachmentFilename()
	{
		// Resolves the app's private tempattach directory, adds a trailing slash when needed and
		// creates the directory if absent. The same file name comes back on every call, so each
		// message's file replaces the one before.
		String mAttachmentPath = mSyncEngine.getApplicationContext().getDir("tempattach", Context.MODE_PRIVATE).getAbsolutePath();
		
		if (mAttachmentPath.lastIndexOf('/') != mAttachmentPath.length()-1) 
			mAttachmentPath += "/";
	
		File f = new File(mAttachmentPath);
		if(!f.exists())
	    {
			f.mkdirs();
	    }
			
		String name = mAttachmentPath + "test.dat";
		return name;
	}
	
    private void BuildMessageAsRFC822(OutputStream data, EASEmail message, boolean hasAttachment) throws IOException
    {
    	// A boundary is made only when there are attachments, and null is passed otherwise; the
    	// header and then the body are written to the same stream, in that order.
    	String rfc822MultiPartBoundary = null;
    	
    	// Do we need to build multipart or not?
    	if (hasAttachment)
    	{
    		rfc822MultiPartBoundary = BuildRFC822MultiPartBounday();
    	}
    	
    	BuildMessageHeaderAsRFC822(data, message, hasAttachment, rfc822MultiPartBoundary);
    	BuildMessageBodyAsRFC822(data, message, hasAttachment, rfc822MultiPartBoundary);

	}
}
