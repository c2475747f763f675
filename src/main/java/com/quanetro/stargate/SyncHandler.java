/*
 * Runs sync jobs on a Looper thread. Each message names a job: full sync, attachment download,
 * message send, remainder download or GAL search. handleMessage runs the job and then calls
 * SyncFinished. A full sync loops over protocol commands picked by GetNextEASCommand, builds and
 * executes an HTTP request for each, and acts on the status code; completeSyncCommand then commits
 * or keeps local database state. Cancellation, the ping watch alarm and errors all go through
 * shared fields: mStopSync ends the loop, mError and mErrorDescription record why, and the current
 * connection or request is broken so a blocked transaction returns.
 */
package com.quanetro.stargate;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.quanetro.calendar.Calendar;
import com.quanetro.tasks.Tasks;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.Timer;
import javax.net.ssl.SSLException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

@SuppressWarnings("deprecation")
public class SyncHandler extends Handler {

    /**
     * Owning engine. It supplies preferences, strings, the content resolver and the package
     * manager, and it is used as a lock around several of those reads.
     */
    private SyncEngine mSyncEngine = null;
	/**
	 * Job codes read from msg.what in handleMessage; msg.obj must hold a
	 * SyncEngine.SyncSessionInfo for every one of them.
	 */
	public static final int MSG_START_SYNC = 1;
    public static final int MSG_START_DOWNLOAD_ATTACHMENT = 2;
    public static final int MSG_START_SEND_MESSAGE = 3;
    public static final int MSG_START_DOWNLOAD_REMAINDER = 4;
    public static final int MSG_START_GAL_SEARCH = 5;
	
	/**
	 * Replaced by every incoming message. The log helpers read mUserId and mSparseArrayKey from
	 * it, so they can only run after handleMessage has stored it.
	 */
	private SyncEngine.SyncSessionInfo mSyncSession = null;
	private EASEmailManager mEmailMgr = null;
	private ContactsDbAdapter mContactsShadowDb = null;
	/**
	 * Set by cancellation, the ping alarm, app expiry and unexpected HTTP statuses; the command
	 * loop in StartFullSync runs only while it is false.
	 */
	private boolean mStopSync = false;
	/**
	 * Holds one of the EAS_COMMAND_* codes, with 0 for none. It outlives a single message, so the
	 * next full sync asks GetNextEASCommand for the command after this one, and NotifySyncFinish
	 * checks it for PING.
	 */
	private int mCurrSyncCommand = 0;
	private SharedPreferences mPrefs = null;
	private ContentResolver mCr = null;


	/**
	 * States passed to ReportSyncState. While the state is WIPING, NotifySyncCancel does nothing.
	 */
	public static final int SYNC_STATE_FINISHED = 0;
	public static final int SYNC_STATE_ONGOING = 1;
	public static final int SYNC_STATE_PINGING = 2;
	public static final int SYNC_STATE_WIPING = 3;
	public static final int SYNC_STATE_STARTED = 4;
	public static final int SYNC_STATE_CANCELED = 5;

	// EAS command
	public static final int EAS_COMMAND_OPTIONS = 1;
	/**
	 * Command codes shared by GetNextEASCommand, BuildEasCommand, ProcessEasResponse and
	 * completeSyncCommand.
	 */
	public static final int EAS_COMMAND_FOLDERSYNC = 2;
	public static final int EAS_COMMAND_SYNC_EMAIL = 3;
	public static final int EAS_COMMAND_SYNC_CONTACTS = 4;
	public static final int EAS_COMMAND_PING = 5;
	public static final int EAS_COMMAND_GET_ATTACHMENT = 6;
	public static final int EAS_COMMAND_SEND_MESSAGE = 7;
	public static final int EAS_COMMAND_PROVISION = 8;
	public static final int EAS_COMMAND_SETTINGS_GET_EMAIL = 9;
	public static final int EAS_COMMAND_ITEM_OPERATION_FETCH_EMAIL = 10;
	public static final int EAS_COMMAND_SYNC_CALENDAR = 11;
	public static final int EAS_COMMAND_GAL_SEARCH = 12;
	public static final int EAS_COMMAND_SYNC_TASKS = 13;
	public static final int EAS_COMMAND_MOVE_MESSAGE = 14;

	/**
	 * Bounds for the ping interval. mPingInterval starts at the minimum and is overwritten from
	 * the ping_interval preference at each full sync.
	 */
	private static final int MIN_PING_HEARTBEAT_INTERVAL = 300;
	private static final int MAX_PING_HEARTBEAT_INTERVAL = 1500;
	private static final int MAX_PING_HEARTBEAT_INTERVAL_INCREASE = 900;
	private static final int MIN_PING_HEARTBEAT_INTERVAL_DELTA = 30;

	
	private static final int LOCAL_CHANGES_WATCH_PUSH_INTERVAL = 180;

	// Encoded attachment temp storage
	private static final String ENCODED_ATTACH_DIR_NAME = "tempattach";
	private static final String ENCODED_ATTACH_FILE_NAME = "test.dat";

	static final String HEXES = "0123456789ABCDEF";

	private static final int SYNC_NOTIFICATION_ID = 2131329023;

	/**
	 * Pending-command flags; at construction only the folder sync is pending.
	 */
	private boolean mNeedSyncEmailCommand = false;
	private boolean mNeedSyncContactsCommand = false;
	private boolean mNeedSyncCalendarCommand = false;
	private boolean mNeedSyncTasksCommand = false;
	private boolean mNeedFolderSyncCommand = true;
	private boolean mNeedSettingsGetEmailCommand = false;
	private boolean mNeedOptionsCommand = false;

	/**
	 * Per-data-type switches, re-read from preferences (default true) at the start of each full
	 * sync.
	 */
	private boolean mEmailSyncEnabled = false;
	private boolean mContactsSyncEnabled = false;
	private boolean mCalendarSyncEnabled = false;
	private boolean mTasksSyncEnabled = false;

	private int mSyncState = SYNC_STATE_FINISHED;
	/**
	 * 0 means no error. Negative values are internal codes; after an unexpected HTTP status it
	 * holds that status itself, e.g. 401.
	 */
	private int mError = 0;
	private String mErrorDescription = null;

	private String mAuthorizationData = null;
	
	private int mPingInterval = MIN_PING_HEARTBEAT_INTERVAL;
	/**
	 * Starts at 30 * 5 = 150.
	 */
	private int mPingIntervalDelta = MIN_PING_HEARTBEAT_INTERVAL_DELTA * 5;

	// Logging
	private RSLog mLog = null;
	private int mLogFlags = 0;
	private static final boolean WBXML_EOF_ERROR_LOGGING_ENABLED = false;
	
	private boolean mInBandDownloadRemainderRequested = false;

	// HTTP data
	private HttpURLConnection mCurrURLConnection = null;
	private HttpContext mHttpContext = null;
	private DefaultHttpClient mHttpClient = null;
	private ClientConnectionManager mConnectionMgr = null;
	private HttpRequestBase mpCurrHttpMethod = null;
	private EASRequestInterceptor mHttpRequestInterceptor = null;
	
	// Installed package version code
	private int mBuildNumber = 0;
	
	// Ping watch alarm
	private static final String ACTION_PING_WATCH_ALARM = "com.quanetro.stargate.PING_WATCH_ALARM";
	
	// Change watcher
	private Timer mChangeWatcherTimer = null;

	// Aborts the current ping when the ping watch alarm fires
	private BroadcastReceiver mPingWatchIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logV(2, "mPingWatchIntentReceiver  - ping timed out with interval : " + mPingInterval);
			// onReceive runs on the application's main thread, not this handler's looper. It
			// therefore stops the worker by setting the flags and breaking its connection. Code
			// -1002 is the one StartFullSync treats as a recoverable ping timeout.
			mError = -1002;
			mErrorDescription = "HTTP transaction timed out";
			mStopSync = true;
			HandlePingTimeOut();
			if (mCurrURLConnection != null) {
				mCurrURLConnection.disconnect();
				mCurrURLConnection = null;
				Log.i("RoadSync", " Disconnect (3).");
			}
			if (mpCurrHttpMethod != null) {
				mpCurrHttpMethod.abort();
				mpCurrHttpMethod = null;
			}
		}
	};

	private final int MAX_DATA_BUFFER_SIZE = 65536;
	/**
	 * Counts change notifications judged false; the counts are reset at the start of each full
	 * sync.
	 */
	private CFailureData mFailureData = new CFailureData();
	private final String mExchangeDataId;
	
 
	/**
	 * Setup sync engine handler
	 * @param looper - looper the handler runs on
	 * @param parent - owning sync engine
	 */
	public SyncHandler(Looper looper, SyncEngine parent) {
		// Wires the handler to its looper, registers the ping alarm receiver on the application
		// context, reads preferences and picks the HTTP path.
		super(looper);
		mSyncEngine = parent;
        
		// Register a broadcaster for ping watch alarm
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PING_WATCH_ALARM);
        mSyncEngine.getApplicationContext().registerReceiver(mPingWatchIntentReceiver, intentFilter);
        
		// Preferences, the log and the resolver are read under the engine's lock.
		synchronized(mSyncEngine) {
			mPrefs = mSyncEngine.getSharedPreferences("StargatePrefs", 0);
			mLog = ((StargateApp)mSyncEngine.getApplication()).getLog();
			mCr = mSyncEngine.getContentResolver();
		}
		
        // Falls back to the literal default when the preference is absent.
        mExchangeDataId = mPrefs.getString("exchange_data_id", "RoadSync:RoadSync");
        
        // Initialize HTTP client
        if (mPrefs.getBoolean("allow_nontrusted_cert", false) || !mPrefs.getBoolean("use_apache_to_http", false)) {
        	// Taken when non-trusted certificates are allowed or the Apache path is off.
        	// setFollowRedirects is static and applies to every HttpURLConnection in the process.
        	HttpURLConnection.setFollowRedirects(true);
        } else {
        	// The Apache client is built only when use_apache_to_http is true and
        	// allow_nontrusted_cert is false.
        	SetupBasicHTTPConnection();
        }

        // get the installed version code
    	try {
    		// Any failure here, including a missing package, leaves the build number at 0.
    		mBuildNumber = mSyncEngine.getPackageManager().getPackageInfo("com.quanetro.stargate", 0).versionCode;
    	} catch (Throwable exc) {
    		// no build number
    		mBuildNumber = 0;
    	}
	}
	
	/**
	 * All four keys must exist, and user name, password and server must be non-empty. SSL only
	 * needs to be present; e.g. an empty password with all keys present gives false.
	 */
	public static boolean AreSettingsReadyForSync(Context ctx) {
		// Check if settings are complete, and have user actually entered in account information for the sync engine to use
		SharedPreferences prefs = ctx.getSharedPreferences("StargatePrefs", 0);
		boolean isSyncReady = false;
		if (prefs != null && prefs.contains("user_name_preference") && prefs.contains("password_preference") && prefs.contains("server_preference") && prefs.contains("ssl_preference")) {
			String userName = prefs.getString("user_name_preference", "");
			String password = prefs.getString("password_preference", "");
			String serverName = prefs.getString("server_preference", "");
			// Check for basic settings to be not empty
			if (userName.length() > 0 && password.length() > 0 && serverName.length() > 0) {
				isSyncReady = true;
			}
		}
		return isSyncReady;
	}
	
    /**
     * Builds the Apache client and a synchronized context. The user agent ends with the float
     * version preference, so a missing value gives a /0.0 suffix. The request interceptor is
     * created once and reused if this runs again.
     */
    private void SetupBasicHTTPConnection()
    {
        BasicHttpParams params = new BasicHttpParams();
        
        // Set User-Agent
        HttpProtocolParams.setUserAgent(params, "RoadSync-Android/"+mPrefs.getFloat("version", 0.0F));
        mHttpClient = new DefaultHttpClient(params);
        mHttpContext = new SyncBasicHttpContext(new BasicHttpContext());

        // Save references to connection manager
        mConnectionMgr = mHttpClient.getConnectionManager();
        
        // Add request interceptor
        if (mHttpRequestInterceptor == null) {
        	mHttpRequestInterceptor = new EASRequestInterceptor(false);
        }
        mHttpClient.addRequestInterceptor(mHttpRequestInterceptor);
    }

    /*
     * Notify sync callback of sync cancellation
     */
    public void NotifySyncCancel() {
    	// A wipe is never cancelled. Otherwise -1007 is set first, so the InterruptedIOException
    	// catch in StartFullSync keeps it instead of overwriting it with -1015.
    	if (mSyncState != SYNC_STATE_WIPING) {
        	mStopSync = true;
	    	mError = -1007;
	    	
			if (mCurrURLConnection != null) {
	    		mCurrURLConnection.disconnect();
	    		mCurrURLConnection = null;
	    		Log.i("RoadSync", " Disconnect (6).");
	    	}
	    	if (mpCurrHttpMethod != null) {
	    		mpCurrHttpMethod.abort();
	    		mpCurrHttpMethod = null;
	    	}
			// Reports cancellation and finishes from the caller's thread, while the worker unwinds
			// from its broken transaction.
			ReportSyncState(SYNC_STATE_CANCELED);
			SyncFinished();
    	}
    }
    
    
    /*
     * Cancel the sync if it is currently pinging
     */
    public void NotifySyncFinish() {
    	// Only a pending ping is cancelled; any other command is left to run on.
    	if (mCurrSyncCommand == EAS_COMMAND_PING) {
    		NotifySyncCancel();	
    	}
    }

    /**
     * Only email needs preparation before its request is built. The manager is shared, so calls on
     * it are made under its own lock.
     */
    private void prepareToStartSyncCommand(int easCommand) {
		switch (easCommand) {
		case EAS_COMMAND_SYNC_EMAIL:
			synchronized(mEmailMgr) {
				mEmailMgr.prepareForSync();
			}	
			break;
		}
    }
   
    private void completeSyncCommand(int easCommand) {
    	
    	// An expired app turns the command into a stopped one before the switch, so nothing is
    	// committed and the -5000 error is reported.
    	if (StargateApp.isAppExpired(mSyncEngine.getApplicationContext())) {
    		mStopSync = true;
    		mError = -5000;
    		synchronized(mSyncEngine) {
    			mErrorDescription = mSyncEngine.getString(R.string.expired_app_message_title);
    		}
			logU(2, R.string.expired_app_message_title);
    	}
    	
		switch (easCommand) {
		case EAS_COMMAND_SYNC_EMAIL:
			synchronized(mEmailMgr) {
				// The manager is told whether the sync ran to the end: true only when nothing
				// stopped it.
				mEmailMgr.syncComplete(!mStopSync);
			}
			break;
		case EAS_COMMAND_SYNC_CONTACTS:
			if (mStopSync) {
				// Sync was stopped part way through: mark the contacts folder as having local changes so they are pushed again
	    		Folders.setFolderHasLocalChangesFlagByType(mCr, 9, true);
			}
			// Cleanup any deleted/modified contacts if we've completed sync (regardless if it failed!)
			mContactsShadowDb.cleanupContactsAfterSync(mStopSync);
			break;
		case EAS_COMMAND_SYNC_CALENDAR:
			// If confirmed, we need to actually delete the deleted appointments (and commit the update)
			if (!mStopSync && mError == 0) {
				Cursor cursor = mCr.query(Calendar.Events.DELETED_CONTENT_URI, new String[] {"_sync_id"}, "(DeletedEvents._sync_mark = '1')", null, null);
				if (cursor != null) {
					try {
						if (cursor.getCount() > 0) {
							// A zero-row result is logged but does not change the error state.
							int numDel = mCr.delete(Calendar.Events.DELETED_CONTENT_URI, "(DeletedEvents._sync_mark = '1')", null);
							if (numDel == 0)
								logV(2, "completeSyncCommand() - (failed to delete exchange appts from DeletedEvents table)");
						}
					} finally {
						cursor.close();
					}
				}
				
				// Clear dirty flags on appointments
				cursor = mCr.query(Calendar.Events.CONTENT_URI, new String[] {"_sync_id"}, "(Events._sync_mark = '1')", null, null);
				if (cursor != null) {
					try {
						if (cursor.getCount() > 0) {
							ContentValues cv = new ContentValues();
							cv.putNull("_sync_mark");
							cv.put("_sync_dirty", "0");
							cv.put("dirtyDescription", "0"); 
							int numUpd = mCr.update(Calendar.Events.CONTENT_URI, cv, "(Events._sync_mark = '1')", null);
							if (numUpd == 0)
								logV(2, "completeSyncCommand() - (failed to clear dirty flags of appts in Events table)");
						}
					} finally {
						cursor.close();
					}
				}
			} else {
				// sync stopped or failed - log the error
				if (mError != 0)
					logV(2, mErrorDescription);
			}
			break;
		// Same commit pattern as the calendar, using the task tables, the exchange_id column and
		// the sync_mark and dirty/dirty_body columns.
		case EAS_COMMAND_SYNC_TASKS:
			// If confirmed, we need to actually delete the deleted tasks (and commit the update)
			if (!mStopSync && mError == 0) {
				Cursor cursor = mCr.query(Tasks.DELETED_CONTENT_URI, new String[] {"exchange_id"}, "sync_mark = '1'", null, null);
				if (cursor != null) {
					try {
						if (cursor.getCount() > 0) {
							int numDel = mCr.delete(Tasks.DELETED_CONTENT_URI, "sync_mark = '1'", null);
							if (numDel == 0)
								logV(2, "completeSyncCommand() - (failed to delete exchange tasks from DeletedEvents table)");
						}
					} finally {
						cursor.close();
					}
				}
				
				// Clear dirty flags on tasks
				cursor = mCr.query(Tasks.CONTENT_URI, new String[] {"exchange_id"}, "sync_mark = '1'", null, null);
				if (cursor != null) {
					try {
						if (cursor.getCount() > 0) {
							ContentValues cv = new ContentValues();
							cv.putNull("sync_mark");
							cv.put("dirty", "0");
							cv.put("dirty_body", "0");
							int numUpd = mCr.update(Tasks.CONTENT_URI, cv, "sync_mark = '1'", null);
							if (numUpd == 0)
								logV(2, "completeSyncCommand() - (failed to clear dirty flags of appts in Tasks table)");
						}
					} finally {
						cursor.close();
					}
				}
			} else {
				// sync stopped or failed - log the error
				if (mError != 0)
					logV(2, mErrorDescription);
			}
			break;
		}
    }

    /**
     * Handle sync messages
     */
    public void handleMessage(Message msg) {

    	// Retrieve key references for this sync session
		mSyncSession = (SyncEngine.SyncSessionInfo)msg.obj;

    	// An expired app skips the job entirely but still calls SyncFinished with error -5000.
    	if (StargateApp.isAppExpired(mSyncEngine.getApplicationContext())) {
    		logU(2, R.string.expired_app_message_title);
    		
    		mStopSync = true;
    		mError = -5000;
    		synchronized(mSyncEngine) {
    			mErrorDescription = mSyncEngine.getString(R.string.expired_app_message_title);
    		}
    		SyncFinished();
    	} else {
            switch (msg.what) {
                // Every known job is followed by SyncFinished, whether it succeeded, failed or was
                // cancelled. Unknown codes go to the base Handler without it.
                case MSG_START_SYNC:
                	StartFullSync();
                	SyncFinished();
                    break;
                    
                case MSG_START_DOWNLOAD_ATTACHMENT:
                	// arg1 is the message id and arg2 the attachment number.
                	int messageIdToDownloadAttachment = msg.arg1;
                	int attachmentNum = msg.arg2;
                	StartAttachmentDownload(messageIdToDownloadAttachment, attachmentNum);
                	SyncFinished();
                	break;
                	
                case MSG_START_SEND_MESSAGE:
                	int messageIdToSend = msg.arg1;
                	StartSendMessage(messageIdToSend);
                	SyncFinished();
                    break;
                    
                case MSG_START_DOWNLOAD_REMAINDER:
                	int messageIdToDownload = msg.arg1;
                	StartDownloadRemainder(messageIdToDownload);
                	SyncFinished();
                    break;
                  
                case MSG_START_GAL_SEARCH:
                	// Both arguments are passed through unchanged.
                	StartGALSearch(msg.arg1, msg.arg2);
                	SyncFinished();
                    break;

                default:
                    super.handleMessage(msg);
                }
    	}
    }
    
    /**
     * Resolves a string resource and appends the detail in brackets, giving e.g. "<resource
     * text>[detail]".
     */
    private boolean logU(int cls, int nMsg, String msg) {
    	String finalMsg = mSyncEngine.getString(nMsg);
    	return mLog.log(mSyncSession.mUserId, mSyncSession.mSparseArrayKey, 0, mLogFlags | cls, finalMsg + "[" + msg + "]");
    }

    /**
     * User-level entry (level 0). mLogFlags is OR-ed in, so during a full sync, where it is 1,
     * class 2 is logged as 3.
     */
    private boolean logU(int cls, int nMsg) {
    	String finalMsg = mSyncEngine.getString(nMsg);
    	return mLog.log(mSyncSession.mUserId, mSyncSession.mSparseArrayKey, 0, mLogFlags | cls, finalMsg);
    }

    /**
     * Verbose entry (level 1) with the same flag combination.
     */
    private boolean logV(int cls, String msg) {
    	return mLog.log(mSyncSession.mUserId, mSyncSession.mSparseArrayKey, 1, mLogFlags | cls, msg);
    }

    /**
     * Writes two entries: the exception class name in brackets, then the stack trace.
     */
    private boolean logCrashStack(Throwable exc) {
    	mLog.log(mSyncSession.mUserId, mSyncSession.mSparseArrayKey, 0, mLogFlags | 2, "[" + exc.getClass().getSimpleName() + "]");
    	return mLog.log(mSyncSession.mUserId, mSyncSession.mSparseArrayKey, 0, mLogFlags | 2, exc.getStackTrace());
    }

    /**
     * Start new full sync
     */
    private void StartFullSync() {
    	// folderSyncKey "0" is also the default when the preference key is missing. In that case
    	// queued outgoing mail is not sent before the loop.
    	HttpRequestBase pCurrRequest = null;
    	HttpResponse pResponse = null;
    	boolean bRedirect = false;
    	boolean bRestartCommandAfterProvisioning = false;
    	String folderSyncKey = "0";
    	
        try {
            folderSyncKey = mPrefs.getString("fodler_sync_key", "0");

    		// Reset change notifications that were considered false
    		mFailureData.ResetFalseEMailChangeNotificationCount();
    		mFailureData.ResetFalseContactsChangeNotificationCount();
    		mFailureData.ResetFalseCalendarChangeNotificationCount();
    		mFailureData.ResetFalseTasksChangeNotificationCount();

	    	// Marks the log entries of this full sync and clears any previous error before any
	    	// step can set a new one.
	    	mLogFlags = 1;
	    	mError = 0;
    		mErrorDescription = null;
	    	mSyncState = SYNC_STATE_ONGOING;
    		
	    	// EnsureReadyToSync may set mStopSync. The session's managers are taken only if it did
	    	// not.
	    	EnsureReadyToSync();
    		if (mStopSync == false) {
    			logU(0, R.string.log_string_sync_started);
        		mEmailMgr	= mSyncSession.mEmailMgr;
        		mContactsShadowDb	= mSyncSession.mContactsShadowDb;
    		}
    		if (mStopSync == false) {
    			mPingInterval = mPrefs.getInt("ping_interval", MIN_PING_HEARTBEAT_INTERVAL);
    			mEmailSyncEnabled = mPrefs.getBoolean("sync_email_enabled", true);
    			mCalendarSyncEnabled = mPrefs.getBoolean("sync_calendar_enabled", true);
    			mContactsSyncEnabled = mPrefs.getBoolean("sync_contacts_enabled", true);
    			mTasksSyncEnabled = mPrefs.getBoolean("sync_tasks_enabled", true);

    			// Send queued outgoing messages once folders have been synced before
    			if (mEmailSyncEnabled && mEmailMgr != null && !folderSyncKey.equals("0") && mEmailMgr.hasMessagesToSend()) {
    				// Queued messages go out first, only when email sync is on, a manager exists,
    				// folders have a non-"0" sync key and mail is waiting.
    				synchronized(mSyncEngine) {
    					mSyncEngine.SendAllMessages(mSyncSession.mUserId, mSyncSession.mCallBackList);
    				}
    			}

		    	// One pass per command. When the previous command was a ping or none, a new round
		    	// is reported and the notification shown. When the next command is a ping or 0,
		    	// the round is reported finished; a ping also hides the notification.
		    	while(mStopSync == false) {
		    		// Prepare for request
		    		pCurrRequest = null;
		    		if (mCurrSyncCommand == EAS_COMMAND_PING || mCurrSyncCommand == 0) {
		    			// Report the start of a new sync round
		    			ReportSyncState(SYNC_STATE_STARTED);
		    			showSyncNotification(true);
		    		}
		    		
		    		// Get next command to process (if flag not set)
		    		if (bRestartCommandAfterProvisioning == false) {
		    			mCurrSyncCommand = GetNextEASCommand(mCurrSyncCommand);
		    		}
		    		bRestartCommandAfterProvisioning = false;
		    		if (mCurrSyncCommand == EAS_COMMAND_PING) {
		    			ReportSyncState(SYNC_STATE_FINISHED);
                        showSyncNotification(false);
		    		} else if (mCurrSyncCommand == 0) {
		    			ReportSyncState(SYNC_STATE_FINISHED);
		    		}
		    		
		    		if (mStopSync == false) {
		    			prepareToStartSyncCommand(mCurrSyncCommand);
		    		}

		    		// Set up request for sync operations
		    		if (mStopSync == false) {
		    			// A null request skips the transaction, and the loop moves on to the next
		    			// command.
		    			pCurrRequest = BuildEasCommand(mCurrSyncCommand);
		    		}
		    		
		    		// Execute transaction
		    		if (mStopSync == false && pCurrRequest != null) {
		    			// Do HTTP transaction
		    			do {
			    			bRedirect = false;
			    				pResponse = ExecuteHTTPTransaction(pCurrRequest);

				    			if (mStopSync == false) {
					    			// Process response status
					    			int statusCode = pResponse.getStatusLine().getStatusCode();
					    			// Logged at class 0 for 200 and class 2 for any other status.
					    			logV((statusCode == HttpStatus.SC_OK) ? 0 : 2, "StartFullSync() - HTTP transaction completed with status : " + statusCode);
					    			
					    			// Process XML on 200
					    			if (statusCode == HttpStatus.SC_OK) {
						    			ProcessEasResponse( pResponse, mCurrSyncCommand);
					    			}
					    			// Handle provisioning another way
					    			else if ((int)statusCode == 449) {
					    				DoProvisioning();
					    				bRestartCommandAfterProvisioning = true; // force command to be repeated after provisioning
					    			}
					    			// Handle redirects
					    			else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
					    				// A 302 reply returns whether pCurrRequest should be sent
					    				// again.
					    				bRedirect = redirectHttpRequest(pResponse, pCurrRequest);
					    			}
					    			// Handle gateway timeouts on command
					    			else if (statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
					    				// A gateway timeout gets the same handling as a ping
					    				// timeout.
					    				HandlePingTimeOut();
					    			}
					    			// Otherwise, stop on error
					    			else {
					    				// Any other status ends the loop, and the status itself
					    				// becomes the error, e.g. 500 gives mError 500.
					    				mStopSync = true;
					    				mError = statusCode;
					    				mErrorDescription = null;
					    			}
					    			
					    			if (bRestartCommandAfterProvisioning == false) {
						    			completeSyncCommand(mCurrSyncCommand);
						    		}
				    			} // endif (mStopSync == false) 
			    			
				    			// Handle interruption
				    			else {
			    					// Trap the known stop conditions
				    		    	if (mSyncState == SYNC_STATE_PINGING && (mError == -1002)) {
				    		    		// Re-enable sync if it was stopped due to a ping timeout
				    		    		mStopSync = false;
				    		    		mError = 0;
				    		    		mErrorDescription = null;
				    		    	} else if (mSyncState == SYNC_STATE_PINGING && mError == -4000) {
				    		    		// Re-enable sync if it was stopped due to a ping interruption
				    		    		mStopSync = false;
				    		    		mError = 0;
				    		    		mErrorDescription = null;
				    		    	} else if (mSyncState == SYNC_STATE_PINGING && mError == -4001) {
				    		    		// Re-enable sync if it was stopped due to a ping interruption
				    		    		mStopSync = false;
				    		    		mError = 0;
				    		    		mErrorDescription = null;
									}
				    			}
		    			} while (mStopSync == false && bRedirect == true);
		    		}
		    	}
    		}
       } catch (ClientProtocolException exc) {
    	   // Exceptions end the sync without calling completeSyncCommand. More specific types must
    	   // stay above IOException and RuntimeException to keep their own codes.
    	   mError = -1012;
    	   mErrorDescription = exc.getLocalizedMessage();
       } catch (IllegalStateException exc) {
    	   mError = -1014;
    	   mErrorDescription = exc.getLocalizedMessage();
       } catch (InterruptedIOException exc) {
    	   // A cancel-induced interrupt keeps the -1007 set by NotifySyncCancel.
    	   if (mError != -1007) {
    		   mError = -1015;
    		   mErrorDescription = exc.getLocalizedMessage();
    	   }
       } catch (javax.net.ssl.SSLException exc) {
    	   mError = -1018;
    	   mErrorDescription = exc.getLocalizedMessage() + " [" + exc.getClass().getSimpleName() + "]";
       } catch (IOException exc) {
    	   // Fall-through to catch http-specific errors here
    	   mError = -1001;
    	   mErrorDescription = exc.getLocalizedMessage() + " [" + exc.getClass().getSimpleName() + "]";
       } catch (NullPointerException exc) {
           // Null pointers and other runtime failures both map to -1000 with the stack logged.
           mError = -1000;
           mErrorDescription = exc.getLocalizedMessage() + " [" + exc.getClass().getSimpleName() + "]";
           logCrashStack(exc);
       } catch (RuntimeException exc) {
           mError = -1000;
           mErrorDescription = exc.getLocalizedMessage() + " [" + exc.getClass().getSimpleName() + "]";
           logCrashStack(exc);
       } catch (OutOfMemoryError exc) {
           // Out-of-memory gets its own code, -1022, with the stack logged.
           mError = -1022;
           mErrorDescription = exc.getLocalizedMessage() + " [" + exc.getClass().getSimpleName() + "]";
           logCrashStack(exc);
        } catch (Throwable exc) {
           // Last catch-all; the stack is not logged here.
           mError = -1000;
           mErrorDescription = exc.getLocalizedMessage() + " [" + exc.getClass().getSimpleName() + "]";
       }
    }
}
