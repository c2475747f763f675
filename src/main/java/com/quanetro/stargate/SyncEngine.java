/*
 * Runs an Android service that keeps a registry of background sync jobs (main-band sync,
 * attachment download, remainder download, message send and GAL search) keyed by integer session
 * ids. Clients reach it through one of two binders, chosen by the bind intent's action. Each new
 * job gets a SyncSessionInfo, its own low-priority HandlerThread and a SyncHandler, and one start
 * message whose what code selects the job. A second request for the same job joins the running
 * session by adding its callback, except GAL search, which replaces the old session. A session
 * leaves mSessionList when a FINISHED_SYNC message reaches mHandler, or through StopSyncSession.
 * The session list, the callback list and the persisted id counter are shared by every path, and
 * session creation and removal hold the service's monitor.
 */
package com.quanetro.stargate;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SyncEngine extends Service {

	// error codes
	public static final int ERROR_EXCEPTION								= -1000;
	public static final int ERROR_IO_EXCEPTION							= -1001;
	public static final int ERROR_CONNECTION_TIMEOUT					= -1002;
	public static final int ERROR_DM_INITIALIZE							= -1003;
	public static final int ERROR_SETTINGS_NOT_READY					= -1004;
	public static final int ERROR_DB_EXCEPTION							= -1005;
	public static final int ERROR_ITEM_NOT_FOUND						= -1006;
	public static final int ERROR_SYNC_CANCELED							= -1007;
	public static final int ERROR_CONNECTION_UNAVAILABLE				= -1008;
	public static final int ERROR_FLIGHT_MODE							= -1009;
	public static final int ERROR_UNSUPPORTED_SERVER_VERSION			= -1010;
	public static final int ERROR_NEED_RESET_ALL						= -1011;
	public static final int ERROR_PROTOCOL_EXCEPTION					= -1012;
	public static final int ERROR_NULL_OBJECT							= -1013;
	public static final int ERROR_ILLEGAL_STATE_EXCEPTION				= -1014;
	public static final int ERROR_INTERRUPTED_IO_EXCEPTION				= -1015;
	public static final int ERROR_REMOTE_EXCEPTION						= -1016;
	public static final int ERROR_SYNC_FROZEN							= -1017;
	public static final int ERROR_SSL_EXCEPTION							= -1018;
	public static final int ERROR_NO_DATA_TYPE_ENABLED					= -1019;
	public static final int ERROR_GAL_SEARCH_BAD_PARAMS					= -1020;
	public static final int ERROR_ATTACH_FILE_NOT_FOUND					= -1021;
	public static final int ERROR_OUT_OF_MEMORY							= -1022;
	public static final int ERROR_NEED_PROVISION						= -1023;

	/**
	 * Codes from -1100 down describe sync failures, -2000 down bad status results per data area,
	 * -3000 a wipe request, -4000 down interruptions, and -5000 an expired app.
	 */
	public static final int ERROR_SYNC_ERR_GENERAL 						= -1100;
	public static final int ERROR_SYNC_ERR_INVALID_FOLDER 				= -1101;
	

	public static final int ERROR_BAD_STATUS							= -2000;
	public static final int ERROR_BAD_STATUS_EMAIL						= -2001;
	public static final int ERROR_BAD_STATUS_CONTACTS					= -2002;
	public static final int ERROR_BAD_STATUS_PROVISION					= -2003;
	public static final int ERROR_BAD_STATUS_ITEM_OPERATIONS			= -2004;
	public static final int ERROR_BAD_STATUS_CALENDAR					= -2005;
	public static final int ERROR_BAD_STATUS_TASKS						= -2006;
	public static final int ERROR_BAD_STATUS_MOVE						= -2007;

	public static final int ERROR_INTERRUPT_TO_SYNC_LOCAL_CHANGES		= -4000;
	public static final int ERROR_INTERRUPT_TO_DOWNLOAD_REMAINDER		= -4001;
	public static final int ERROR_INTERRUPT_TO_CANCEL_ACTION			= -4002;

	public static final int ERROR_WIPE_REQUESTED						= -3000;
	
	public static final int ERROR_APP_EXPIRED							= -5000;

	public static final int FINISHED_SYNC								= 1;

	/*********************************************************************************************************
	 * 																										 *
	 * NOTE: 0 cannot be used as SPARSE ARRAY Key - any session key has to be > 0	     					 *
	 * 																										 *
	 *********************************************************************************************************/
	
	/**
	 * Handler that cleans up a sync session once it has finished.
	 * 
	 */
	public final class SyncEngineHandler extends Handler {
		/**
		 * Reads msg.arg1 as the key of the finished session and msg.arg2 as its result code. Any
		 * other what value goes to the base Handler.
		 */
		@Override
        public void handleMessage(Message msg) {
            // Session list cleanup holds the engine lock, like the binder methods and the sync
            // threads that add sessions.
            switch (msg.what) {
	            case FINISHED_SYNC:
	            {	            	
	            	synchronized (mThis) {
		            	SyncSessionInfo currSession = mSessionList.get(msg.arg1);
		            	if (currSession != null) {
		            		// Each callback is unregistered from mCallbacks before the session is
		            		// deleted, so the binder list tracks no client of a finished job. A
		            		// key already removed by StopSyncSession gives null here, and the
		            		// cleanup is skipped.
		            		for (int i = 0; i < currSession.mCallBackList.size(); i++)
			            		mCallbacks.unregister(currSession.mCallBackList.get(i));
		            		if (currSession.mSyncLooper != null)
		            			currSession.mSyncLooper.quit();
		            		mSessionList.delete(msg.arg1);			    
		            	}
	            	}
	            						
	    			// Runs after the cleanup, so an expired app still frees the finished session
	    			// before the service stops.
	    			if (StargateApp.isAppExpired(getApplicationContext()))
	    				mThis.stopSelf();
	    			// Check if we need to request updated provisioning policies from the device
	    			if (msg.arg2 == ERROR_NEED_PROVISION) {
	    				// Defaults to false, so a provisioning result alone opens nothing unless
	    				// that preference was set.
	    				boolean updateProvisioningData = getSharedPreferences("StargatePrefs", MODE_PRIVATE).getBoolean("update_prov_policies", false);
	    				if (updateProvisioningData) {
	    					if (StargateApp.SDK_VERSION >= 8) {
	    						Intent alertIntent = new Intent();
	    						alertIntent.setClass(getApplicationContext(), AdminActivity.class);
	    						alertIntent.setAction("process");
	    						// The flag is required when an activity is started from a Service
	    						// context rather than from an activity.
	    						alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    						startActivity(alertIntent);
	    					}
	    				}
	    			}
	            }
	            break;
	            
	            default:
                    super.handleMessage(msg);
			}
		}				
	}
	
	/**
	 * Holds one running job. Which fields matter depends on mSyncType: main band uses
	 * mContactsShadowDb, attachment uses the message and attachment ids, send and remainder use
	 * the message id, and GAL search uses mQuery and mGALSearchDb.
	 */
	public final class SyncSessionInfo {
		/**
		 * These values match the what codes the binder methods send to SyncHandler: 1 main band, 2
		 * attachment, 3 send, 4 remainder, 5 GAL search.
		 */
		public static final int SYNC_TYPE_MAIN_BAND 				= 1;
		public static final int SYNC_TYPE_ATTACHMENT 				= 2;
		public static final int SYNC_TYPE_SEND_MESSAGE 				= 3;
		public static final int SYNC_TYPE_DOWNLOAD_REMAINDER 		= 4;
		public static final int SYNC_TYPE_GAL_SEARCH 				= 5;

		public int mSparseArrayKey = 0;
		public int mSyncType = 0;
		public SyncHandler mSyncHandler = null;
		/**
		 * Stays null for remainder sessions created below protocol version 12.0, which have no
		 * thread. Every stop path checks for null before calling quit.
		 */
		private volatile Looper mSyncLooper;
		/**
		 * Holds both ISyncCallback and IFileDownloadCallback objects, hence IInterface. Each entry
		 * is also registered in mCallbacks, and the two registrations are removed together.
		 */
		public volatile ArrayList<android.os.IInterface> mCallBackList = new ArrayList<android.os.IInterface>(1);
		
		public long mAliveTimer;
		// user id and message id
		public int mUserId = 0;
		public int mMessageLocalId = 0;
		public int mAttachmntLocalId = 0;
		public String mQuery = null;
		
		public EASEmailManager mEmailMgr  = null;
		public ContactsDbAdapter mContactsShadowDb  = null;
		public GALDbAdapter mGALSearchDb = null;
	}

	/**
	 * Looks for Main Band sync session with the same user id
	 * 
	 * @param userId
	 * @return SyncSessionInfo or null
	 */
	public SyncSessionInfo GetMainBandSyncSession(int userId) {
		// Linear scan that returns the first main-band session for the user. It takes no lock
		// itself, and StartSync calls it while holding mThis.
		SyncSessionInfo currSession = null;
		int sessionsCount = mSessionList.size();
		
		for (int i = 0; i < sessionsCount; i++) {
			currSession = mSessionList.valueAt(i);
			if (currSession.mUserId == userId && currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_MAIN_BAND) {
				return currSession;
			}
		}
		
		return null;			
	}

	/**
	 * The main interface's bind always replaces this intent. An out-of-band bind only sets it
	 * while it is still null.
	 */
	public Intent mMainIntent = null;
	/**
	 * A no-argument Handler binds to the looper of the constructing thread, which for a Service is
	 * the main thread. FINISHED_SYNC cleanup therefore runs there and not on a session thread.
	 */
	public final SyncEngineHandler mHandler = new SyncEngineHandler();
	public NotificationManager mNM = null;

	private SharedPreferences mPrefs = null;	
	/**
	 * Inside the binder stubs, this names the stub, so mThis names the service. Its monitor is the
	 * same one the synchronized StopSyncSession takes.
	 */
	private final SyncEngine mThis = this;
	
	// interface for main band sync commands
    private final SyncEngineBinder mSyncBinder = new SyncEngineBinder();	
    private final class SyncEngineBinder extends ISyncEngine.Stub {
    	@Override
    	public void Init(int userId) throws RemoteException {
    		
    	}

		@Override
		public int StartSync(int userId, ISyncCallback callBack)
				throws RemoteException {
			synchronized (mThis) {
				// Zero means no session was found. This relies on every session key being greater
				// than 0.
				int sessionKey = 0;

				SyncSessionInfo currSession = GetMainBandSyncSession(userId);
				if (currSession != null) {
					sessionKey = currSession.mSparseArrayKey;
					// Prevents the same client from being added twice when it calls StartSync
					// again for a running sync.
					if (!currSession.mCallBackList.contains(callBack))
						RegisterCallBackInternal(sessionKey, callBack);
				}

				if (sessionKey == 0) {				
					currSession = new SyncSessionInfo();
					currSession.mUserId = userId;
					currSession.mSparseArrayKey = GetNextSessionId();
				
					if (callBack != null)
						mCallbacks.register(callBack);

					// getLooper blocks until the new thread has created its looper, so the
					// SyncHandler below is never built on a null looper.
					HandlerThread thread = new HandlerThread("SyncThread");
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
					currSession.mSyncLooper = thread.getLooper();
					currSession.mSyncHandler = new SyncHandler(currSession.mSyncLooper, mThis);
				
					if (callBack != null)
						currSession.mCallBackList.add(callBack);
					currSession.mSyncType = SyncSessionInfo.SYNC_TYPE_MAIN_BAND;
					currSession.mEmailMgr  = getMailManager(userId);
					currSession.mContactsShadowDb = mContactsShadowDb;

					// 1 = start main band sync
					Message syncMsg = currSession.mSyncHandler.obtainMessage(
							1, GetNextSessionId(), 0, currSession);
					
					// arg1 carries the session key, since GetNextSessionId does not change until
					// IncrementNextSessionId runs.
					currSession.mSyncHandler.sendMessage(syncMsg);												

					// Example: if the counter is 7, the key field, the message arg1, the array key
					// and the returned value are all 7, and 8 is then persisted.
					mSessionList.append(GetNextSessionId(), currSession);		
					sessionKey = GetNextSessionId();
					IncrementNextSessionId();
				}
			
				// Runs for both new and joined sessions. startKeepAliveTimer does nothing when a
				// timer already exists.
				startKeepAliveTimer();
			
				return sessionKey;
			}
		}

		@Override
		public void UnRegisterCallback(int userId, ISyncCallback cb) throws RemoteException {
			// Acts only when the user has a main-band session. The callback is then dropped from
			// mCallbacks and from that session's list.
			SyncSessionInfo currSession = GetMainBandSyncSession(userId);
			if (currSession != null) {
				mCallbacks.unregister(cb);
				currSession.mCallBackList.remove(cb);			    
			}				
		}

		@Override
		public void StopSync(int sessionKey) throws RemoteException {
			// An unknown key yields null, which StopSyncSession ignores.
			SyncSessionInfo currSession = mSessionList.get(sessionKey);
			StopSyncSession(currSession);					
		}

		@Override
		public void FolderSyncStateChanged(int sessionKey) throws RemoteException {
			SyncSessionInfo currSession = mSessionList.get(sessionKey);
			FolderSyncStateWasChanged(currSession);
		}

		@Override
		public boolean IsSyncActive(int userId) throws RemoteException
		{
			return (GetMainBandSyncSession(userId) != null);
		}

		@Override
		public void FinishSync(int sessionKey) throws RemoteException
		{
			SyncSessionInfo currSession = mSessionList.get(sessionKey);
			// Only a main-band session with a handler is told to finish. Other session types are
			// left running.
			if (currSession != null && currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_MAIN_BAND &&
				currSession.mSyncHandler != null)
			{
				currSession.mSyncHandler.NotifySyncFinish();
			}
		}
    }
    
    // a private class to provide remote control over downloading attachments,
    // remainders and sending messages
	private final ISyncEngineOutOfBand.Stub mOutOfBandBinder = new ISyncEngineOutOfBand.Stub() {
		
		@Override
    	public void Init(int userId) throws RemoteException {
    		
    	}
		
		@Override
		public void UnRegisterCallback(int sessionId, IFileDownloadCallback cb) throws RemoteException {
			// Requires the callback to be in the session's list, so mCallbacks is never
			// unregistered for a client this session did not add.
			SyncSessionInfo currSession = mSessionList.get(sessionId);
			if (currSession != null && currSession.mCallBackList.contains(cb)) {
				currSession.mCallBackList.remove(cb);
				mCallbacks.unregister(cb);
			}
		}

		@Override
		public void RegisterAttachmentDownloadCallback(int sessionId, IFileDownloadCallback cb) throws RemoteException {
			// Ignored when cb is null or the session id is unknown, as RegisterCallBackInternal
			// checks both.
			RegisterCallBackInternal(sessionId, cb);
		}

		@Override
		public void RegisterOOBSyncCallback(int sessionId, ISyncCallback cb) throws RemoteException {
			RegisterCallBackInternal(sessionId, cb);
		}
		
		@Override
		public void CancelSyncSession(int sessionId) throws RemoteException {
			SyncSessionInfo currSession = null;
			currSession = mSessionList.get(sessionId);					
			// Cancelling an unknown id is a no-op because a null session is ignored.
			StopSyncSession(currSession);
		}
		
		@Override
		public int DownloadAttachment(int userId, int messageId, int attachmentId, IFileDownloadCallback callBack)
				throws RemoteException {
			synchronized (mThis) {
			
				int sessionKey = 0;
				SyncSessionInfo currSession = null;

				// A request for an attachment already downloading joins that session and returns
				// its key instead of starting a second thread.
				if (IsDownloadAttachmentActive(userId, messageId, attachmentId)) {
					int sessionsCount = mSessionList.size();
				
					for (int i = 0; i < sessionsCount; i++) {
						currSession = mSessionList.valueAt(i);
						if (currSession.mUserId == userId && currSession.mMessageLocalId == messageId &&
							currSession.mAttachmntLocalId == attachmentId &&
							currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_ATTACHMENT) {
							sessionKey = currSession.mSparseArrayKey;
							// With a null callBack nothing is added, and the caller still receives
							// the existing key.
							RegisterCallBackInternal(sessionKey, callBack);
							break;
						}
					}
				} else {
					currSession = new SyncSessionInfo();
					currSession.mUserId = userId;
					currSession.mAttachmntLocalId = attachmentId;
					currSession.mMessageLocalId = messageId;
					currSession.mSparseArrayKey = GetNextSessionId();
				
					if (callBack != null) {
						mCallbacks.register(callBack);
						currSession.mCallBackList.add(callBack);					
					}

					HandlerThread thread = new HandlerThread("DownloadAttachmentThread " + messageId + ":" + attachmentId);
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
					currSession.mSyncLooper = thread.getLooper();
					currSession.mSyncHandler = new SyncHandler(currSession.mSyncLooper, mThis);
				
					currSession.mSyncType = SyncSessionInfo.SYNC_TYPE_ATTACHMENT;							
					currSession.mEmailMgr  = getMailManager(userId);

					// 2 = start attachment download
					Message syncMsg = currSession.mSyncHandler.obtainMessage(
							2, messageId, attachmentId, currSession);
					
					// What code 2, with arg1 set to the message id and arg2 to the attachment id.
					currSession.mSyncHandler.sendMessage(syncMsg);												

					mSessionList.append(GetNextSessionId(), currSession);
				
					sessionKey = GetNextSessionId();
					IncrementNextSessionId();
				}
	
				return sessionKey;
			}
		}

		@Override
		public boolean IsDownloadAttachmentActive(int userId, int messageId, int attachmentId)	throws RemoteException {
			
			boolean isSyncActive = false;
			
			SyncSessionInfo currSession = null;
			int sessionsCount = mSessionList.size();

			for (int i = 0; i < sessionsCount; i++) {
				currSession = mSessionList.valueAt(i);
				if (currSession.mUserId == userId && currSession.mMessageLocalId == messageId &&
					currSession.mAttachmntLocalId == attachmentId && 
					currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_ATTACHMENT) {
					isSyncActive = true;
					break;
				}
			}
			
			return isSyncActive;
		}
		
		@Override
		public int DownloadRemainder(int userId, int messageId, ISyncCallback callBack)
			throws RemoteException {
			synchronized (mThis) {
			
				int sessionKey = 0;
				SyncSessionInfo currSession = null;
			
				// Passing -1 as fromSessionKey excludes no session, because real keys start at 1.
				if (IsDownloadRemianderActive(userId, messageId, -1)) {
					int sessionsCount = mSessionList.size();
				
					for (int i = 0; i < sessionsCount; i++) {
						currSession = mSessionList.valueAt(i);
						if (currSession.mUserId == userId && currSession.mMessageLocalId == messageId && 
								currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_DOWNLOAD_REMAINDER) {
							sessionKey = currSession.mSparseArrayKey;
							RegisterCallBackInternal(sessionKey, callBack);
							break;
						}
					}
				} else {
					currSession = new SyncSessionInfo();
					currSession.mUserId = userId;
					currSession.mMessageLocalId = messageId;

					currSession.mSparseArrayKey = GetNextSessionId();
					currSession.mSyncType = SyncSessionInfo.SYNC_TYPE_DOWNLOAD_REMAINDER;
					currSession.mEmailMgr  = getMailManager(userId);
		
					if (callBack != null) {
						mCallbacks.register(callBack);
						currSession.mCallBackList.add(callBack);
					}
	
					// The protocol version read from preferences decides the path. Version 12.0
					// and above downloads on its own thread with what code 4. Lower versions hand
					// the work to the main-band sync.
					if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
						HandlerThread thread = new HandlerThread("DownloadRemainderThread " + messageId);
						thread.setPriority(Thread.MIN_PRIORITY);
						thread.start();
						currSession.mSyncLooper = thread.getLooper();
						currSession.mSyncHandler = new SyncHandler(currSession.mSyncLooper, mThis);
					
						// 4 = start remainder download
						Message syncMsg = currSession.mSyncHandler.obtainMessage(
								4, messageId, 0, currSession);
					
						currSession.mSyncHandler.sendMessage(syncMsg);												
		
						mSessionList.append(GetNextSessionId(), currSession);
					
						sessionKey = GetNextSessionId();
						IncrementNextSessionId();
					}
				 
					// Exchange 2003 case
					else {
						// This session gets no looper or handler.
						// getExchange2003DownloadRemainderSession finds it later by its null
						// mSyncHandler.
						mSessionList.append(GetNextSessionId(), currSession);
					
						sessionKey = GetNextSessionId();
						IncrementNextSessionId();
					
						// set the email record's download pending flag to true and
						// pick up the change during regular sync subroutine 
						int err = 0;
						String errDescription = null;
					
						// Here this is the out-of-band stub object, so this block locks the stub
						// and not the service.
						synchronized (this) {
							EASEmailManager emailMgr  = getMailManager(userId);
							if (emailMgr != null)
								err = emailMgr.updateEmailFlagsByLocalId(messageId, 32, 32);
						}
									
						// On success, a running main-band handler is asked for the remainder.
						// Without one, a main sync is started with the application's callback.
						// StartSync takes mThis again, which is allowed because Java monitors are
						// reentrant.
						if (err == 0) {
							SyncSessionInfo mainBand = GetMainBandSyncSession(userId);
							if (mainBand != null && mainBand.mSyncHandler != null) {
								mainBand.mSyncHandler.requestDownloadMessageRemainderForExchange2003(messageId);
							} else {
								mSyncBinder.StartSync(userId, ((StargateApp)getApplication()).GetSyncCallback());
							}
						} else {
							try {
								// On failure the client hears the error code with a null
								// description. A RemoteException from a dead client is ignored,
								// and the session is then removed.
								if (callBack != null)
									callBack.SyncFinished(sessionKey, err, errDescription);
							} catch (RemoteException e) {}
						
							StopSyncSession(currSession);
						}
					}
				}
			
				return sessionKey;
			}
		}
		
		@Override
		public int SendMessage(int userId, int messageId, ISyncCallback callBack)
				throws RemoteException {
			synchronized (mThis) {

				int sessionKey = 0;
				SyncSessionInfo currSession = null;
			
				// Sends for the same user and message share one session.
				if (IsSendMessageActive(userId, messageId, -1)) {
					int sessionsCount = mSessionList.size();
				
					for (int i = 0; i < sessionsCount; i++) {
						currSession = mSessionList.valueAt(i);
						if (currSession.mUserId == userId && currSession.mMessageLocalId == messageId &&
								currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_SEND_MESSAGE) {
							sessionKey = currSession.mSparseArrayKey;
							RegisterCallBackInternal(sessionKey, callBack);
							break;
						}
					}
				} else {
					currSession = new SyncSessionInfo();
					currSession.mUserId = userId;
					currSession.mMessageLocalId = messageId;
					currSession.mSparseArrayKey = GetNextSessionId();					
					if (callBack != null) {
						mCallbacks.register(callBack);
						currSession.mCallBackList.add(callBack);
					}

					HandlerThread thread = new HandlerThread("SendMessageThread " + messageId);
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
					currSession.mSyncLooper = thread.getLooper();
					currSession.mSyncHandler = new SyncHandler(currSession.mSyncLooper, mThis);
				
					currSession.mSyncType = SyncSessionInfo.SYNC_TYPE_SEND_MESSAGE;				
					currSession.mEmailMgr  = getMailManager(userId);				

					// 3 = start sending the message
					Message syncMsg = currSession.mSyncHandler.obtainMessage(
							3, messageId, 0, currSession);
							
					// What code 3, with arg1 set to the message id.
					currSession.mSyncHandler.sendMessage(syncMsg);												

					mSessionList.append(GetNextSessionId(), currSession);		
				
					sessionKey = GetNextSessionId();
					IncrementNextSessionId();
				}

				return sessionKey;
			}
		}
		
		@Override
		public void MailboxSearch(int userId) throws RemoteException {

		}
		
		@Override
		public int GALSearch(int userId, String str, int rangeStart, int rangeEnd, ISyncCallback callBack)
				throws RemoteException {
			synchronized (mThis) {
			
				int sessionKey = 0;
			
				// A new search for the user stops any running GAL session first, so only one
				// search per user is in the list.
				if (IsGALSearchActive(userId)) {
					int sessionsCount = mSessionList.size();
				
					for (int i = 0; i < sessionsCount; i++) {
						SyncSessionInfo currSession = mSessionList.valueAt(i);
						if (currSession.mUserId == userId && currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_GAL_SEARCH) {
							StopSyncSession(currSession);
							break;
						}
					}
				}

				SyncSessionInfo currSession = new SyncSessionInfo();
				currSession.mQuery = str;
				currSession.mUserId = userId;
				currSession.mSparseArrayKey = GetNextSessionId();
			
				if (callBack != null) {
					mCallbacks.register(callBack);
					currSession.mCallBackList.add(callBack);
				}

				HandlerThread thread = new HandlerThread("GALSearchThread " + userId);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
				currSession.mSyncLooper = thread.getLooper();
				currSession.mSyncHandler = new SyncHandler(currSession.mSyncLooper, mThis);
			
				currSession.mSyncType = SyncSessionInfo.SYNC_TYPE_GAL_SEARCH;				
				currSession.mGALSearchDb = mGALSearchDb;

				// 5 = start GAL search
				Message syncMsg = currSession.mSyncHandler.obtainMessage(
						5, rangeStart, rangeEnd, currSession);
				
				// What code 5, with arg1 and arg2 carrying the requested range start and end.
				currSession.mSyncHandler.sendMessage(syncMsg);												

				mSessionList.append(GetNextSessionId(), currSession);		
				sessionKey = GetNextSessionId();
				IncrementNextSessionId();

				return sessionKey;
			}
		}

		@Override
		public void DoOOF(int userId) throws RemoteException {
			
		}
		
		@Override
		public void DownloadSharePoint(int userId) throws RemoteException {
			
		}
	};
	
	// remote callback list
	private final class SyncCallbackList<E extends IInterface> extends
			RemoteCallbackList<E> {
		@Override
		public void onCallbackDied(E callBack) {
			// RemoteCallbackList calls this when a registered client's process dies. The dead
			// callback is removed from every session that holds it.
			int sessionsCount = mSessionList.size();
			
			for (int i = 0; i < sessionsCount; i++) {
				SyncSessionInfo currSession = mSessionList.valueAt(i);
				
				if (currSession != null && currSession.mCallBackList.contains(callBack)) {
					currSession.mCallBackList.remove(callBack);
					// A session with no listener left has its looper quit, which ends its thread.
					if (currSession.mCallBackList.isEmpty()) {
						if (currSession.mSyncLooper != null) currSession.mSyncLooper.quit();
					}
				}
			}
			super.onCallbackDied(callBack);
		}
	}

	
	/**
	 * Matches only handlerless remainder sessions, the ones created below protocol version 12.0. A
	 * messageId of -1 matches any message of the user.
	 */
	public SyncSessionInfo getExchange2003DownloadRemainderSession(int userId, int messageId) {
		
		SyncSessionInfo currSession = null;
		int sessionsCount = mSessionList.size();
		
		for (int i = 0; i < sessionsCount; i++) {
			currSession = mSessionList.valueAt(i);
			if (currSession.mUserId == userId && (messageId == -1 || currSession.mMessageLocalId == messageId) && 
					currSession.mSyncHandler == null && 
					currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_DOWNLOAD_REMAINDER) {
				return currSession;
			}
		}
		
		return null;

	}

	/**
	 * fromSessionKey lets a caller ignore its own session. Passing -1 excludes none.
	 */
	public boolean IsSendMessageActive(int userId, int messageId, int fromSessionKey) {
		
		boolean isSyncActive = false;

		SyncSessionInfo currSession = null;
		int sessionsCount = mSessionList.size();

		for (int i = 0; i < sessionsCount; i++) {
			currSession = mSessionList.valueAt(i);
			if (currSession.mUserId == userId && currSession.mMessageLocalId == messageId && 
					currSession.mSparseArrayKey != fromSessionKey && 
					currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_SEND_MESSAGE) {
				isSyncActive = true;
				break;
			}
		}
		
		return isSyncActive;
	}

	public boolean IsDownloadRemianderActive(int userId, int messageId, int fromSessionKey) {
		
		boolean isSyncActive = false;

		SyncSessionInfo currSession = null;
		int sessionsCount = mSessionList.size();

		for (int i = 0; i < sessionsCount; i++) {
			currSession = mSessionList.valueAt(i);
			if (currSession.mUserId == userId && currSession.mMessageLocalId == messageId && 
					currSession.mSparseArrayKey != fromSessionKey && 
					currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_DOWNLOAD_REMAINDER) {
				isSyncActive = true;
				break;
			}
		}
		
		return isSyncActive;
	}

	public boolean IsGALSearchActive(int userId) {
		
		boolean isSyncActive = false;

		SyncSessionInfo currSession = null;
		int sessionsCount = mSessionList.size();

		for (int i = 0; i < sessionsCount; i++) {
			currSession = mSessionList.valueAt(i);
			if (currSession.mUserId == userId && currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_GAL_SEARCH) {
				isSyncActive = true;
				break;
			}
		}
		
		return isSyncActive;
	}
	
	/**
	 * Maps each session key to its record. SparseArray keys here must be positive, and 0 is kept
	 * as the "none" value.
	 */
	private final SparseArray<SyncSessionInfo> mSessionList = new SparseArray<SyncSessionInfo>();
	private ContactsDbAdapter mContactsShadowDb = null;
	private GALDbAdapter mGALSearchDb = null;

	/**
	 * One manager is cached for the service and reused by every session that asks for it.
	 */
	private EASEmailManager mEmailMgr = null;	
	
	/**
	 * -1 means the counter has not yet been read from preferences.
	 */
	private int mNextSessionId = -1;
	
	/**
	 * Loads the counter lazily, starting at 1 when nothing is stored, and needs mPrefs set in
	 * onCreate. It does not advance the counter, so callers use the value and then call
	 * IncrementNextSessionId.
	 */
	private int GetNextSessionId() {
		if (mNextSessionId == -1) {
			mNextSessionId = mPrefs.getInt("next_sync_session_id", 1);
		}
		return mNextSessionId;
	}

	/**
	 * commit writes the new value synchronously. After a restart the counter resumes past the last
	 * used key instead of reusing it.
	 */
	private void IncrementNextSessionId() {
		mNextSessionId++;
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putInt("next_sync_session_id", mNextSessionId);
		prefEditor.commit();
	}
	
	/**
	 * Tracks every callback held in any session's list, so binder deaths reach onCallbackDied.
	 */
	private final SyncCallbackList<android.os.IInterface> mCallbacks = new SyncCallbackList<android.os.IInterface>();

	/**
	 * Adds the callback to the session's list and to mCallbacks together. A null callback or an
	 * unknown session id does nothing.
	 */
	private void RegisterCallBackInternal(int sessionId, IInterface cb) {
		SyncSessionInfo currSession = null;

		if (cb != null) {
			currSession = mSessionList.get(sessionId);
			if (currSession != null) {
				currSession.mCallBackList.add(cb);
				mCallbacks.register(cb);
			}
		}
	}
	
	private EASEmailManager getMailManager(int userId) {
		// The manager is created once, using the userId of that first call, and later calls return
		// the cached instance. When the sync_email_enabled preference is off, the cache is cleared
		// and null is returned.
		if (mEmailMgr == null && mPrefs.getBoolean("sync_email_enabled", true)) {
			mEmailMgr = new EASEmailManager(userId, (StargateApp)getApplication(), ((StargateApp)this.getApplication()).getLog());
		} else if (!mPrefs.getBoolean("sync_email_enabled", true)){
			mEmailMgr = null;
		}

		return mEmailMgr;
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		IBinder localBinder = null;
				
		// The action must equal an interface's class name. Any other action gets a null binder.
		if (ISyncEngine.class.getName().equals(intent.getAction())) {
        	mMainIntent = intent;
        	localBinder = mSyncBinder;
        } else if (ISyncEngineOutOfBand.class.getName().equals(intent.getAction())) {
        	if (mMainIntent == null) {
        		mMainIntent = intent;
        	}
        	localBinder = mOutOfBandBinder;

        }

		return localBinder;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        ((StargateApp)getApplication()).logV(1, 0, 0, "SyncEngine::onCreate()");
        
        // if app is expired, shutdown this sync engine 
		if (StargateApp.isAppExpired(getApplicationContext()))
			stopSelf();

        // if settings are not entered do not proceed
        if (!SyncHandler.AreSettingsReadyForSync(this)) {
        	((StargateApp)getApplication()).logV(1, 0, 0, "SyncEngine::onCreate() - settings are not ready - shutting down");
        	stopSelf();
        }

        // populate GAL Search and Contacts shadow db variables 
        mGALSearchDb = ((StargateApp)getApplication()).getGALSearchDb();
        mContactsShadowDb = ((StargateApp)getApplication()).getContactsDb();       
    	if (mContactsShadowDb == null) {
    		stopSelf();
    	}
        
        // mPrefs is assigned here, and the id counter, the mail manager and the keep-alive task
        // all read it.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mPrefs = getSharedPreferences("StargatePrefs", MODE_PRIVATE);
        
        // cancel any system notifications
        mNM.cancel(SyncHandler.getSyncStatusNotificationId());        
    }

    @Override
    public void onDestroy() {
        ((StargateApp)getApplication()).logV(1, 0, 2, "SyncEngine::onDestroy()");
        // Runs before the sessions are stopped. StopSyncSession on a main-band session then finds
        // the timer already gone.
        stopKeepAliveTimer();
        
        int sessionsCount = mSessionList.size();
        
        // walk backwards since stopping a session removes it from the list
        for (int i = sessionsCount - 1; i >= 0; i--) {
        	SyncSessionInfo currSession = mSessionList.valueAt(i);
        	StopSyncSession(currSession);		    
        }
        
        // Runs after every session has unregistered its callbacks, and drops any registrations
        // that remain.
        mCallbacks.kill();
        
        // Removes queued FINISHED_SYNC messages, so no cleanup runs against a destroyed service.
        mHandler.removeMessages(FINISHED_SYNC);
        mNM.cancelAll();
        super.onDestroy();

    }
    
    /**
     * The synchronized method locks the service instance, the same monitor as synchronized
     * (mThis). The session is deleted first so lookups stop finding it, then its callbacks are
     * unregistered, its thread quit and its handler told to cancel. A null session is ignored.
     */
    public synchronized void StopSyncSession(SyncSessionInfo currSession) {
    	
    	if (currSession != null) {
			mSessionList.delete(currSession.mSparseArrayKey);
			for (int i = 0; i < currSession.mCallBackList.size(); i++)
				mCallbacks.unregister(currSession.mCallBackList.get(i));
			if (currSession.mSyncLooper != null)
				currSession.mSyncLooper.quit();
			if (currSession.mSyncHandler != null)
				currSession.mSyncHandler.NotifySyncCancel();
			
			// if this was the main sync band, stop the timer
			if (currSession.mSyncType == SyncSessionInfo.SYNC_TYPE_MAIN_BAND) {
				// Only the main-band session keeps the timer alive. Stopping other job types
				// leaves it running.
				stopKeepAliveTimer();
			}
		}
    }

    
    public void FolderSyncStateWasChanged(SyncSessionInfo currSession) {
    }
    
	// a keep alive timer for this application svc 
	private Timer mKeepAliveTimer = null;
	/**
	 * 180000 ms is 3 minutes between keep-alive writes.
	 */
	public static final long KEEP_ALIVE_TIMER_INTERVAL = 180000L;
	
	// records that the engine is still alive
	// wakes up every 3 min
    private final class KeepAliveTimerTask extends TimerTask {
    	/**
    	 * Stores the current time under engine_alive, so the last write shows how recently the
    	 * engine was running.
    	 */
    	@Override
    	public void run() {
    		SharedPreferences.Editor prefEditor = mPrefs.edit();			
			prefEditor.putLong("engine_alive", System.currentTimeMillis());
			prefEditor.commit();
    	}
    }

    private void startKeepAliveTimer() {
    	if (mKeepAliveTimer == null) {
        	// The timer is a daemon, so it does not keep the process alive. With the delay equal
        	// to the period, the first timestamp is written 3 minutes after the start, then every
        	// 3 minutes.
        	mKeepAliveTimer = new Timer(true);
        	mKeepAliveTimer.schedule(new KeepAliveTimerTask(), 
        							KEEP_ALIVE_TIMER_INTERVAL,
        							KEEP_ALIVE_TIMER_INTERVAL);
        	Log.i("RoadSync", " - Starting background keep alive timer (" + Long.toString(KEEP_ALIVE_TIMER_INTERVAL) + ").");
    	}
    }
    
    private void stopKeepAliveTimer() {
    	if (mKeepAliveTimer != null) {
    		mKeepAliveTimer.cancel();
    		mKeepAliveTimer = null;
    		Log.i("RoadSync", " - Stopping keep alive timer.");
    	}
    }
        
    public void SendAllMessages(int userId, ArrayList<IInterface> callBackList) throws RemoteException {
   		
   		// Starts or joins a send session for message id -1 with no initial callback, then attaches
   		// each listed callback to the returned key.
   		int sessionId = mOutOfBandBinder.SendMessage(userId, -1, null);
   		for (int i = 0; callBackList != null && i < callBackList.size(); i++) {
   			mOutOfBandBinder.RegisterOOBSyncCallback(sessionId, (ISyncCallback) callBackList.get(i));
   		}
       }

    /**
     * Starts downloads for inline attachments until a size budget runs out. Example with a budget
     * of 100000 and sizes 30000, 80000 and 40000: the first starts and leaves 70000, the second is
     * skipped because 80000 is not below 70000, and the third starts and leaves 30000.
     */
    public void DownloadInlineAttachments(int userId, int messageId, int maxAttachDownloadSize) throws RemoteException {
    	int attachmentId = -1;
		
		synchronized (this) {
			EASEmailManager emailMgr  = getMailManager(userId);
			if (emailMgr != null) {
				ArrayList<EASEmailAttachment> attachments = new ArrayList<EASEmailAttachment>(1);
				int err = emailMgr.getListOfInlineAttachments(messageId, attachments);						
				if (err == 0) {
					for (int i = 0; i < attachments.size(); i++) {
						EASEmailAttachment currAttachment = attachments.get(i);
						// skip attachments whose download has already started (flag 1)
						if (currAttachment.mDataSize < maxAttachDownloadSize &&
								!currAttachment.IsFlagSet(1)) {
						
							// No callback is passed, so the download runs without a listener. The
							// returned session key is at least 1, and only then is the size
							// charged against the budget.
							attachmentId = mOutOfBandBinder.DownloadAttachment(userId, messageId, currAttachment.mLocalId, null);
							if (attachmentId >= 0) {
								maxAttachDownloadSize -= currAttachment.mDataSize;
							}
						}
					}
					
				}
			}
		}
    }
    
}
