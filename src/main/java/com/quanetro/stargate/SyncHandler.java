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
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.database.SQLException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Contacts.Extensions;
import android.provider.Contacts.People;
import android.provider.Contacts;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import com.quanetro.calendar.AlertReceiver;
import com.quanetro.calendar.EventRecurrence;
import com.quanetro.launcher.LauncherActivity;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.TimerTask;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import junit.framework.Assert;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.apache.commons.codec.binary.Base64;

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

	// The process default before any sync replaced it; put back when untrusted certificates are
	// no longer allowed.
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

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

/*
 * Sends one HTTP request for the sync engine and returns the response, either through the Apache
 * client when mHttpClient is set or by streaming a file body over HttpURLConnection. Failures are
 * mostly recorded in the shared mError, mErrorDescription and mStopSync fields rather than thrown,
 * so callers must check mStopSync and a null response after each call. For command 5, which the
 * code treats as a ping, each send arms a ping watch alarm and a change watcher timer, and both
 * are always cleared afterwards. The device wake lock is released while the thread blocks on the
 * network and taken again afterwards.
 */

	/**
	 * Returns a fixed constant so every caller posts and cancels the same notification.
	 */
	public static int getSyncStatusNotificationId(){
		return 2131329023;
	}
	
	/**
	 * Only entries that are ISyncCallback are told; a RemoteException from one callback ends the
	 * loop, so later callbacks miss that state.
	 */
	private void ReportSyncState(int syncState){
        try {
			for (int i = 0; i < mSyncSession.mCallBackList.size(); i++) {
				if (mSyncSession.mCallBackList.get(i) instanceof ISyncCallback)
					((ISyncCallback)mSyncSession.mCallBackList.get(i))
							.ReportSyncState(syncState);
			}
		} catch (RemoteException e) {
		}
    }

	private HttpResponse ExecuteHTTPTransactionUsingBasicHTTPClient(HttpRequestBase method) 
	throws IOException{
		HttpResponse response = null;

		mpCurrHttpMethod = method;

		boolean getDeviceWakeLockAgain = false;

		// Ping case: the watch alarm fires (300 + 30) * 1000 = 330000 ms from now with the default
		// interval, and a fresh change watcher runs after 180000 ms; the old timer is stopped
		// first so only one is live.
		if(mCurrSyncCommand == 5){
			mSyncState = 2;
			
			stopChangeWatcherTimer(false);
			
			sendPingWatchAlarm(System.currentTimeMillis() + ((mPingInterval + 30) * 1000));
			
			startChangeWatcherTimer(180000);
		}
		
		try{
			// The wake lock is dropped for the blocking execute and regained right after; the flag
			// is cleared so finally does not acquire it a second time.
			if( ((StargateApp)mSyncEngine.getApplication()).isDeviceWakeLockAcquired() ){
				((StargateApp)mSyncEngine.getApplication()).ReleaseDeviceWakeLock();
				getDeviceWakeLockAgain = true;
			}

			response = (HttpResponse)mHttpClient.execute(mpCurrHttpMethod, mHttpContext);
			if(getDeviceWakeLockAgain){
				((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
				getDeviceWakeLockAgain = false;
			}
		}catch(java.lang.NullPointerException e){
			logV(2, "ExcecuteHTTPTransaction() B - NullPointerException");
			logV(2, e.getMessage());
            logCrashStack(e);
			throw e;
		}catch (java.net.SocketTimeoutException e){
			logV(0, "ExcecuteHTTPTransaction() B - SocketTimeoutException: adjusting the ping interval.");
			if(mCurrSyncCommand == 5)
				HandlePingTimeOut();
			mError = -1002;
			mStopSync = true;
 		}catch(IOException e){ 
			
			// When a stop was already requested the IOException is swallowed and null is returned;
			// otherwise it propagates after ping handling.
			if(mStopSync){
				
 			}else{
				if(mCurrSyncCommand == 5)
					HandlePingTimeOut();
				mpCurrHttpMethod = null;
				throw e;
 			}			
		}finally{
			// Reached with the flag still true only when execute threw, so the lock is restored on
			// every failure path.
			if(getDeviceWakeLockAgain)
				((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
			mpCurrHttpMethod = null;
			cancelPingWatchAlarm();
			stopChangeWatcherTimer(false);
		}

        // A null response with no stop already requested is turned into error -1013, so callers
        // see either a response or mStopSync set.
        if(!mStopSync && response == null){
			mStopSync = true;
			mError = -1013;
			mErrorDescription = "ExcecuteHTTPTransaction() B - null response";
		}
       
		return response;
	}
    
    private void startChangeWatcherTimer(int delay){
    	// A new daemon timer per call, so callers must stop the previous one first or it keeps
    	// running unreferenced.
    	mChangeWatcherTimer = new Timer(true);
        mChangeWatcherTimer.schedule(new LocalChangesWatchTimerTask(), delay);
        Log.i("RoadSync", " - Starting background change watcher timer (" + Integer.toString(delay) + ").");
    }
    
    private void stopChangeWatcherTimer(boolean immediate){
    	if(mChangeWatcherTimer != null){
			mChangeWatcherTimer.cancel();
			// purge also drops cancelled tasks from the queue; the field is cleared even if no
			// timer existed.
			if(immediate)
				mChangeWatcherTimer.purge();
			Log.i("RoadSync", " - Stopping change watcher timer.");
		}
        mChangeWatcherTimer = null;
    }
    
    /**
     * Loads the whole file into memory as a message/rfc822 body; the length is cast to int, so the
     * buffer size follows that cast.
     */
    private HttpResponse  ExecuteHTTPTransactionSendWithAttachmentsUsingBasicHTTPClient(HttpRequestBase method, File inFile)
	throws IOException{
		HttpResponse	response = null;
		boolean			getDeviceWakeLockAgain = false;
		int inFileLen = (int)inFile.length();
		int numBytesToRead = inFileLen;
		
		try{
			FileInputStream fis = new FileInputStream(inFile);
			int numBytesRead;
			byte fileData[] = new byte[inFileLen]; 
			// read may return fewer bytes than asked, so the loop subtracts each count until the
			// full length is read.
			do{
				numBytesRead = fis.read(fileData, 0, numBytesToRead);		
				numBytesToRead -= numBytesRead;
			}while(numBytesToRead > 0);
			fis.close();
			ByteArrayEntity bae = new ByteArrayEntity(fileData);
			bae.setContentType("message/rfc822"); 
			((HttpPost)method).setEntity(bae);	
	
			mpCurrHttpMethod = method;
			
			if(mCurrSyncCommand == 5){
				mSyncState = 2;
				
				stopChangeWatcherTimer(false);
				
				sendPingWatchAlarm(System.currentTimeMillis() + ((mPingInterval + 30) * 1000));
				
				startChangeWatcherTimer(180000);
			}
	
			if( ((StargateApp)mSyncEngine.getApplication()).isDeviceWakeLockAcquired() ){
				((StargateApp)mSyncEngine.getApplication()).ReleaseDeviceWakeLock();
				getDeviceWakeLockAgain = true;
			}

			response = (HttpResponse)mHttpClient.execute(mpCurrHttpMethod, mHttpContext);
			if(getDeviceWakeLockAgain){
				((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
				getDeviceWakeLockAgain = false;
			}

		}catch (java.net.SocketTimeoutException e){
			logV(0, "ExecuteHTTPTransactionSendWithAttachmentsUsingBasicHTTPClient() - SocketTimeoutException: adjusting the ping interval.");
			if(mCurrSyncCommand == 5)
				HandlePingTimeOut();
			mError = -1002;
			mStopSync = true;
 		}catch(IOException e){
			if(mStopSync){
 			}else{
				if(mCurrSyncCommand == 5)
					HandlePingTimeOut();
				mpCurrHttpMethod = null;
				throw e;
 			}
		}finally{
			if(getDeviceWakeLockAgain)
				((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
			mpCurrHttpMethod = null;
			cancelPingWatchAlarm();
			stopChangeWatcherTimer(false);
		}

        if(!mStopSync && response == null){
			mStopSync = true;
			mError = -1013;
			mErrorDescription = "ExcecuteHTTPTransaction() - null response";
		}
       
		return response;
	}
    
    /**
     * Entry point for sending a file body: delegates to the Apache variant when a client exists,
     * otherwise builds an HttpURLConnection by hand and wraps its reply in a BasicHttpResponse.
     */
    private HttpResponse ExecuteHTTPTransactionSendWithAttachments(HttpRequestBase method, File inFile) 
	throws IOException{
		HttpResponse response = null;
        int responseCode = 0;
        boolean getDeviceWakeLockAgain = false;
		// Chunk size for streaming the file: 0x1E000 = 122880 bytes.
		final int HTTP_SEND_POST_BUFFER_SIZE = 0x0001E000; 

		int inFileLen = (int)inFile.length();

		if(mHttpClient != null){
			return ExecuteHTTPTransactionSendWithAttachmentsUsingBasicHTTPClient(method, inFile);
		}else{
			// This path cannot do ping, so command 5 stops the sync with -1014 before any
			// connection is opened.
			if(mCurrSyncCommand == 5){
				mError = -1014;
				mErrorDescription = "ExecuteHTTPTransactionSendWithAttachments() - Ping not supported here: " + Integer.toString(mError);
				mStopSync = true;
			} 	
			
			try{
				if(!mStopSync){
					URL method_URL=method.getURI().toURL();
					mCurrURLConnection = (HttpURLConnection)method_URL.openConnection();
					mCurrURLConnection.setInstanceFollowRedirects(true);
				
					mCurrURLConnection.setConnectTimeout(30000);
					// Ping reads wait for the interval plus the delta increase plus 60 seconds,
					// all times 1000; other commands wait 45000 ms.
					if(mCurrSyncCommand == 5)
						mCurrURLConnection.setReadTimeout(((mPingInterval + calculatePingIntervalDeltaIncrease(mPingIntervalDelta) + 60) * 1000));
					else
						mCurrURLConnection.setReadTimeout(45000);
	
					// Headers set on the Apache request object are copied one by one so both paths
					// send the same headers.
					Header hdr[] = method.getAllHeaders();
					for (int i=0; i<hdr.length; i++){
						mCurrURLConnection.setRequestProperty(hdr[i].getName(), hdr[i].getValue());
					}	
					
					if (mHttpRequestInterceptor != null){
						mHttpRequestInterceptor.process(mCurrURLConnection);
					}
					
	                 // check to see if this is a POST request
	                if(method instanceof HttpPost){
	                	mCurrURLConnection.setDoOutput(true);
						mCurrURLConnection.setDoInput(true);

						// An empty file is rejected with -1021, since Content-Length is taken from
						// the file size.
						if(inFileLen > 0){
							long dataLen = (long)inFileLen;
							mCurrURLConnection.setRequestProperty("Content-Type", "message/rfc822" ); 
							mCurrURLConnection.setRequestProperty("Content-Length", String.valueOf(dataLen));
						}else{
							mError = -1021;
							mErrorDescription = "ExecuteHTTPTransactionSendWithAttachments() - Invalid data length: " + Integer.toString(mError);
							mStopSync = true;
						}
					
	                	mCurrURLConnection.setRequestMethod("POST");
	                } else {
	                	// Only POST is accepted here; any other method stops with -1014.
	                	mError = -1014;
	        			mErrorDescription = "ExecuteHTTPTransactionSendWithAttachments() - Invalid HTTP method: " + Integer.toString(mError);
	        			mStopSync = true;
	                }
				} 
				
				if(!mStopSync){
					mCurrURLConnection.connect();
					Log.i("RoadSync", " Connect (7).");
				}

				//write the data bytes from the file while streaming data to the server
				if(!mStopSync && mCurrURLConnection != null && mCurrURLConnection.getDoOutput()){
					int numBytesLeftToCopy = inFileLen;

					if(inFileLen > 0 && inFile != null){
						int numBytesToRead = 0;
						FileInputStream fis = new FileInputStream(inFile);
						OutputStream os = mCurrURLConnection.getOutputStream();
						byte[] data = new byte[HTTP_SEND_POST_BUFFER_SIZE];
						// Reads at most one chunk or the remaining count; a 200000-byte file goes
						// out as 122880 then 77120 bytes.
						do{
							if(numBytesLeftToCopy < HTTP_SEND_POST_BUFFER_SIZE)
								numBytesToRead = fis.read(data, 0, numBytesLeftToCopy);
							else
								numBytesToRead = fis.read(data, 0, HTTP_SEND_POST_BUFFER_SIZE);
	
							os.write(data, 0, numBytesToRead);
							numBytesLeftToCopy -= numBytesToRead;

						}while(numBytesLeftToCopy > 0);
						fis.close();
					}else{
						mError = -1021;
						mErrorDescription = "ExecuteHTTPTransactionSendWithAttachments() - failed to load file: " + Integer.toString(mError);
						mStopSync = true;
					}
				}
				
				if(!mStopSync && mCurrURLConnection != null){
			        String responseMessage = null;

					// getResponseCode is where the thread blocks on the server, so the wake lock
					// is released and the ping alarm armed only around that call.
					if(!mStopSync && mCurrURLConnection != null){
						if( ((StargateApp)mSyncEngine.getApplication()).isDeviceWakeLockAcquired() ){
							((StargateApp)mSyncEngine.getApplication()).ReleaseDeviceWakeLock();
							getDeviceWakeLockAgain = true;
						}
						if(mCurrSyncCommand == 5)
							sendPingWatchAlarm(System.currentTimeMillis() + ((mPingInterval + 30) * 1000));

						responseCode = mCurrURLConnection.getResponseCode();
						cancelPingWatchAlarm();
						if(getDeviceWakeLockAgain){
							((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
							getDeviceWakeLockAgain = false;
						}
					}

					if(!mStopSync && mCurrURLConnection != null)
						responseMessage = mCurrURLConnection.getResponseMessage();

					if(!mStopSync && mCurrURLConnection != null){
						response = new BasicHttpResponse(HttpVersion.HTTP_1_1, responseCode, responseMessage);

		        		// Process response header
						for (int i=0;;i++) {
				
							String field = mCurrURLConnection.getHeaderFieldKey(i);
							String value = mCurrURLConnection.getHeaderField(i);
							if (field != null && value != null)
				        	    response.addHeader(field, value);

							if (field == null && value == null)
							    break;
						}
					
						// Only a length of exactly 0 skips the body; an unknown length of -1 still
						// wraps the live input stream, so the connection must stay open while the
						// caller reads it.
						if (mCurrURLConnection.getDoInput() && mCurrURLConnection.getContentLength() != 0) {
				        	InputStreamEntity entity = new InputStreamEntity(
				        		mCurrURLConnection.getInputStream(), 
				        		mCurrURLConnection.getContentLength());
				        	entity.setContentType(new BasicHeader("Content-Type", 
									mCurrURLConnection.getContentType()));
					    	((BasicHttpResponse)response).setEntity(entity);
						}
					}
				}
				
	        }catch(java.io.FileNotFoundException e){
				// When this condition does not hold, the error body is logged and, unless a
				// fallback preference is already set, use_apache_to_http is saved, the Apache
				// client set up and the request re-sent through ExecuteHTTPTransaction; otherwise
				// the exception is dropped.
				if(!(responseCode != HttpURLConnection.HTTP_OK && responseCode != 0 && mCurrURLConnection.getContentLength() == -1 || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)){
	    		  	logV(2, "ExcecuteHTTPTransaction() - FileNotFoundException");
					InputStream is = mCurrURLConnection.getErrorStream();
			        InputStreamReader isr = new InputStreamReader(is);
					char[] buff = new char[is.available()];
					isr.read(buff);
					StringBuilder sb = new StringBuilder(); 
					sb.append(buff);
					logV(2, "(" + buff.length + ") " + sb.toString());

					if(mPrefs.getBoolean("allow_nontrusted_cert", false) || mPrefs.getBoolean("use_apache_to_http", false) ||
						mPrefs.getBoolean("server_connect_valid", false)){
			        	logCrashStack(e);
			        	throw e;
					}else{
						logV(0, "ExcecuteHTTPTransaction() [FileNotFoundException] - Switching to use the Apache connection method");
						SharedPreferences.Editor pe = mPrefs.edit();
						pe.putBoolean("use_apache_to_http", true);
						pe.commit();
						
						SetupBasicHTTPConnection(); 
						response = ExecuteHTTPTransaction(method); // the Apache fallback's result is the response
					}
				}
	        	
			}catch (java.net.SocketTimeoutException e){
				logV(0, "ExecuteHTTPTransactionSendWithAttachments() - SocketTimeoutException: adjusting the ping interval.");
				if(mCurrSyncCommand == 5)
					HandlePingTimeOut();
	 			mError = -1002;
	 			mStopSync = true;
	 		}catch(IOException e){
	        	if(mStopSync){

                }else{
					if(mCurrSyncCommand == 5)
						HandlePingTimeOut();
		        	throw e;
	            }	        	
			}catch(IllegalArgumentException e){
				if(!mStopSync){
	  
					if(responseCode < 0){
						if(mPrefs.getBoolean("allow_nontrusted_cert", false) || mPrefs.getBoolean("use_apache_to_http", false) ||
							mPrefs.getBoolean("server_connect_valid", false)){
							throw e;
						}else{
							logV(0, "ExecuteHTTPTransactionSendWithAttachments() [IllegalArgumentException] - Switching to use the Apache connection method");
							SharedPreferences.Editor pe = mPrefs.edit();
							pe.putBoolean("use_apache_to_http", true);
							pe.commit();
							
							SetupBasicHTTPConnection(); 
	
							response = ExecuteHTTPTransaction(method); // the Apache fallback's result is the response
						}
					}else{
						throw e;
					}
				}
			}finally{
				cancelPingWatchAlarm();
				if(getDeviceWakeLockAgain){
					((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
				}

				// The connection is closed only when the sync is stopping; on success it stays
				// open because the returned entity streams from it.
				if(mStopSync && mCurrURLConnection != null){
					mCurrURLConnection.disconnect();
					mCurrURLConnection = null;
					Log.i("RoadSync", " Disconnect (7).");
				}
				
				stopChangeWatcherTimer(false);
			}
			//end using manual URLConnection
			
	        if(!mStopSync && response == null){
				mStopSync = true;
				mError = -1013;
				mErrorDescription = "ExecuteHTTPTransactionSendWithAttachments() - null response";
			}
		}
       
		return response;
	}
	

/*
 * Runs the HTTP side of a sync: it sends provisioning requests, follows 302 redirects and hands
 * the WBXML replies to the parser. ExecuteHTTPTransaction takes an Apache HttpRequestBase and
 * either passes it to the Apache client when mHttpClient is set, or copies it onto an
 * HttpURLConnection and wraps the result in a BasicHttpResponse. Failures are reported through
 * shared fields rather than return values: mStopSync, mError and mErrorDescription are set, and
 * callers must check mStopSync before touching the response. Some connection failures save the
 * use_apache_to_http preference and call SetupBasicHTTPConnection, so later transactions take the
 * Apache route.
 */
	
    /**
     * Sends one request and returns the response, whose body is a stream still tied to the open
     * connection. Several caught exceptions end without a throw, returning null or a partial
     * response, so callers must check mStopSync before using the result.
     */
    private HttpResponse ExecuteHTTPTransaction(HttpRequestBase httpRequestBase) throws IOException {
    	// This routine returns a basic http response of the HTTP REQUEST passed in.
    	// The HttpURLConnection is used unless an Apache http client has been set up.
    	if (mHttpClient != null) {
    		// An Apache HTTP client is set up, so use it
    		return ExecuteHTTPTransactionUsingBasicHTTPClient(httpRequestBase);
    			
    	} else {
	        
	        int responseCode = 0;
	        int contentLength = 0;       
	        String responseMessage = null;
	        HttpResponse httpResponse = null;
	        // Set when the wake lock is dropped while waiting for the server, so that it is
	        // reacquired once, either right after the response code arrives or in finally.
	        boolean isDeviceWakeLockReleasedOnPing;	                                    	
	
	        isDeviceWakeLockReleasedOnPing = false;
	
	        // For a ping, the change watcher is restarted with 180000 ms (180 s) for the length of
	        // the request; finally always stops it again.
	        if (mCurrSyncCommand == 5) {
	        	mSyncState = 2;
	        	// Restart the change watcher while the ping is running
	    		stopChangeWatcherTimer(false);
	        	startChangeWatcherTimer(180000);
	        }
	
	        try {
	            // Connect to the server
	        	URL url = httpRequestBase.getURI().toURL();
	        	mCurrURLConnection = (HttpURLConnection) url.openConnection();
	        	mCurrURLConnection.setInstanceFollowRedirects(true);
	   	        mCurrURLConnection.setConnectTimeout(30000);	// connection timeout of 30 sec 
	
	   	        // A ping waits for the ping interval plus its delta increase and 60 sec of overhead
	   	        if (mCurrSyncCommand == 5) {
	   	        	// Example: with mPingInterval 300 and a delta increase of 150, the read
	   	        	// timeout is (300 + 150 + 60) * 1000 = 510000 ms.
	   	        	mCurrURLConnection.setReadTimeout(
	   	        			((mPingInterval + calculatePingIntervalDeltaIncrease(mPingIntervalDelta)) + 60) * 1000);
	   	        }
	   	        else {
		        	mCurrURLConnection.setReadTimeout(45000);			// 45 sec, in milliseconds  		
	   	        }
	
	        	// Request headers are copied before the interceptor runs, so it sees the
	        	// connection with them already set.
	        	for (Header header : httpRequestBase.getAllHeaders()) {
	        		mCurrURLConnection.setRequestProperty(header.getName(), header.getValue());
	        	}
	
	        	// If a request interceptor is set, let it add its request headers as well
	        	if (mHttpRequestInterceptor != null) {
	        		mHttpRequestInterceptor.process(mCurrURLConnection);
	        	}
	        	
	        	HttpEntity httpEntity = null;
	        	// Only POST and OPTIONS are mapped; any other request type keeps
	        	// HttpURLConnection's default GET method and output setting.
	        	if (httpRequestBase instanceof HttpPost) {
	        		httpEntity = ((HttpPost)httpRequestBase).getEntity();
	                mCurrURLConnection.setDoInput(true);
	                mCurrURLConnection.setDoOutput(true);
	
		        	// A body of unknown length (-1) or zero length takes the else branch and is
		        	// declared with Content-Length 0.
		        	if (httpEntity != null && httpEntity.getContentLength() > 0) {		// If we have valid content
		        		Header contentType = httpEntity.getContentType();
		        		mCurrURLConnection.setRequestProperty(contentType.getName(), contentType.getValue());	       		
		        		mCurrURLConnection.setRequestProperty("Content-Length", String.valueOf(httpEntity.getContentLength()));
		        	}
		        	else {					
		        		mCurrURLConnection.setRequestProperty("Content-Type", ""); 
		        		mCurrURLConnection.setRequestProperty("Content-Length", "0");   		
		        	}
		
				    mCurrURLConnection.setRequestMethod("POST");	
	        	}
	        	else if (httpRequestBase instanceof HttpOptions) {
	                // With doInput off, the entity block below is skipped, so an OPTIONS response
	                // carries only its status and headers.
	                mCurrURLConnection.setDoOutput(false);
	                mCurrURLConnection.setDoInput(false);
	                mCurrURLConnection.setRequestMethod("OPTIONS");				
	        	}
	        	
	        	mCurrURLConnection.connect();
	        	Log.i("RoadSync", " Connect (1).");
				
	            // getDoOutput is true here only for POST; a POST without an entity just opens the
	            // output stream and writes nothing, matching the Content-Length 0 set above.
	            if (mStopSync == false && mCurrURLConnection != null && mCurrURLConnection.getDoOutput()) {		
	        		if (httpEntity != null) {
	        			httpEntity.writeTo(mCurrURLConnection.getOutputStream());
	        		}
	        		else {
	        			mCurrURLConnection.getOutputStream();
	        		}
	            }
				if (mStopSync == false && mCurrURLConnection != null) {
					// The wake lock is not held while waiting for the response
	            	if (((StargateApp)mSyncEngine.getApplication()).isDeviceWakeLockAcquired()) {
	           			((StargateApp)mSyncEngine.getApplication()).ReleaseDeviceWakeLock();
	           			isDeviceWakeLockReleasedOnPing = true;
	          		}		
	            	
					if (mCurrSyncCommand == 5) {    		
					   	// Force a timeout just in case a response isn't received from the server. 
					   	// The time is relative to the time the request was sent
					   	sendPingWatchAlarm(System.currentTimeMillis() + ((mPingInterval + 30) * 1000));
					}
					// Blocks until the status line arrives or the read timeout expires; a timeout
					// lands in the SocketTimeoutException handler below.
					responseCode = mCurrURLConnection.getResponseCode();
					
				   	cancelPingWatchAlarm();
					// The flag is cleared so that finally does not acquire the wake lock a second
					// time.
					if (isDeviceWakeLockReleasedOnPing) {
		        		((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
		        		isDeviceWakeLockReleasedOnPing = false;
					}
				}
				if (mStopSync == false && mCurrURLConnection != null) {
					responseMessage = mCurrURLConnection.getResponseMessage();
				}
				if (mStopSync == false && mCurrURLConnection != null) {
					httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, responseCode, responseMessage);
		
					// Index 0 may hold the status line with a null key; it is skipped but the loop
					// goes on, ending only when both key and value are null.
					int index = 0;
	                String headerKey = null;
	                String headerValue = null;
		  			do {                   
		  	            // Retrieve all the headers in the response
		                headerKey = mCurrURLConnection.getHeaderFieldKey(index);
		                headerValue = mCurrURLConnection.getHeaderField(index);
	
		                if (headerKey != null && headerValue != null) {          
		                    httpResponse.addHeader(headerKey, headerValue);                    
		                }
		  				index++;
		  			} while (headerKey != null || headerValue != null);
		  			
		            // getContentLength returns -1 for an unknown length, which still counts as
		            // content here (InputStreamEntity accepts -1), so only an explicit 0 leaves
		            // the response without an entity.
		            contentLength = mCurrURLConnection.getContentLength();
		            if (mCurrURLConnection.getDoInput() && contentLength != 0) {	
		            	// The entity streams from the live connection, which is why finally keeps
		            	// the connection open when the sync is not stopped.
		            	InputStreamEntity entity = new InputStreamEntity(mCurrURLConnection.getInputStream(), contentLength);
		            	entity.setContentType(new BasicHeader("Content-Type", mCurrURLConnection.getContentType()));
		            	httpResponse.setEntity(entity);
		            }   
				}
	        } catch (NullPointerException nullPointerException) {
	        	logV(2, "ExcecuteHTTPTransaction() - NullPointerException");
	        	logV(2, nullPointerException.getMessage());
	        	logCrashStack(nullPointerException);
	        	throw nullPointerException;
	        } catch (FileNotFoundException fileNotFoundException) {
	        	logV(2, "ExcecuteHTTPTransaction() - FileNotFoundException");
	   			logV(0, "ExcecuteHTTPTransaction() - response = " + Integer.toString(responseCode));
	   			logV(0, "ExcecuteHTTPTransaction() - content-length = " + Integer.toString(contentLength));
	   			// Otherwise the response received so far is returned to the caller
	   			if ((responseCode == 200 || responseCode == 0 || contentLength != -1) && responseCode < 400) {
	   	        	logV(2, "ExcecuteHTTPTransaction() - FileNotFoundException");
	   	            InputStream inputStream = mCurrURLConnection.getErrorStream();
	   	            if (inputStream != null) {
		   	            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		   	            char[] errorSubText = new char[inputStream.available()];
		   	            inputStreamReader.read(errorSubText);
		   	            StringBuilder strBuilder = new StringBuilder();
		   	            strBuilder.append(errorSubText);
		   	            logV(2, "(" + errorSubText.length + ") " + strBuilder.toString());
	   	            }
		        	// The switch happens at most once: once use_apache_to_http is saved, the same
		        	// failure rethrows instead, which also bounds the recursive call below.
		        	if (mPrefs.getBoolean("allow_nontrusted_cert", false) || mPrefs.getBoolean("use_apache_to_http", false) || mPrefs.getBoolean("server_connect_valid", false)) {
		       			logCrashStack(fileNotFoundException);
			            throw fileNotFoundException;
		        	}
		    		logV(0, "ExcecuteHTTPTransaction() [FileNotFoundException] - Switching to use the Apache connection method");
		    		SharedPreferences.Editor prefEditor = mPrefs.edit();
		    		prefEditor.putBoolean("use_apache_to_http", true);
		    		prefEditor.commit();
		    		
		    		// Switch to Apache communications
		    		SetupBasicHTTPConnection();
		    		httpResponse = ExecuteHTTPTransaction(httpRequestBase);	// Rerun now that we are using Apache
	        	}
	        } catch (SocketTimeoutException socketTimeoutException) {	
	        	logV(0, "ExcecuteHTTPTransaction() - SocketTimeoutException: adjusting the ping interval.");    	
	        	// Build type 10 only adds network diagnostics to the log; the values feed nothing
	        	// else.
	        	if (Preferences.getBuildType(mSyncEngine.getApplicationContext()) == 10) {
	                TelephonyManager tm = (TelephonyManager)mSyncEngine.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	                WifiManager wm = (WifiManager)mSyncEngine.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	                if (tm != null) {
	          	      logV(0, "Type - " + tm.getNetworkType());
	          	      logV(0, "State - " + tm.getDataState());	          	      
	                }
	                if (wm != null) {
	                	WifiInfo wi = wm.getConnectionInfo();
	                	logV(0, "WiFi Enabled - " + wm.isWifiEnabled());
	                	logV(0, "WiFi State - " + wm.getWifiState());
	                	if (wi != null) {
		                	logV(0, "WiFi Info - " + wi.toString());	                	
	                	}
	                }	                	          
	        	}
	        	
	        	if (mCurrSyncCommand == 5) {
	        		HandlePingTimeOut();				
	        	}
	        	// The timeout is not rethrown: mStopSync makes finally disconnect and makes
	        	// callers skip the response, and because the null check after finally is skipped,
	        	// mError stays -1002.
	        	mError = -1002;
	        	mStopSync = true;
			} catch (IOException ioException) {
	        	// If the sync was already stopped, the IOException is swallowed and the caller
	        	// sees mStopSync instead.
	        	if (mStopSync == false) {
		            // An SSL hostname verification problem can only be told apart by the exception message
		            String errorString = ioException.getMessage();
		            if (errorString != null && errorString.startsWith("Hostname") && errorString.endsWith("was not verified") && mPrefs.getBoolean("use_apache_to_http", false) == false) {
				        logV(0, "ExcecuteHTTPTransaction() [IOException] - Hostname was not verified");
		            	// SSLException is an IOException, so callers catching IOException still
		            	// handle it; it is raised only while still on HttpURLConnection.
		            	throw new SSLException("Hostname was not verified");
		            }
		        	if (mCurrSyncCommand == 5) {
		        		HandlePingTimeOut();				
		        	}
		            throw ioException;
	        	}
	        } catch (IllegalArgumentException illegalArgumentException) {
	        	// Fall back to the Apache connection method if no response was received
	        	if (mStopSync == false) {
	                // responseCode stays 0 until it is read, and getResponseCode returns -1 when
	                // no valid code can be parsed, so only a -1 reaches the fallback.
	                if (responseCode >= 0) {
	                	throw illegalArgumentException;
	                }
	            	if (mPrefs.getBoolean("allow_nontrusted_cert", false) || mPrefs.getBoolean("use_apache_to_http", false) || mPrefs.getBoolean("server_connect_valid", false)) {
	                	throw illegalArgumentException;				
	            	}
	            	else {
			    		logV(0, "ExcecuteHTTPTransaction() [IllegalArgumentException] - Switching to use the Apache connection method");
			    		SharedPreferences.Editor prefEditor = mPrefs.edit();
			    		prefEditor.putBoolean("use_apache_to_http", true);
			    		prefEditor.commit();
			    		// Switch to Apache communications
			    		SetupBasicHTTPConnection();
			    		httpResponse = ExecuteHTTPTransaction(httpRequestBase);	// Rerun now that we are using Apache
	            	}		            		
	            }
	        } catch (Exception exception) {
	        	logV(0, "ExcecuteHTTPTransaction() - Exception");
	        	logV(2, exception.getMessage());
	        } finally {
				cancelPingWatchAlarm();
	        	if (isDeviceWakeLockReleasedOnPing) {
	        		((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
	        	}
	        	// Disconnects only on a stopped sync; a successful transaction keeps the
	        	// connection so the entity can still be read.
	        	if (mStopSync && mCurrURLConnection != null) {
	        		mCurrURLConnection.disconnect();
	        		mCurrURLConnection = null;
	        		Log.i("RoadSync", " Disconnect (1).");
	        	}
	    		stopChangeWatcherTimer(false);
	        }
	        
	        // On this path a return without mStopSync always carries a non-null response, which
	        // the provisioning loops rely on when reading the status line.
	        if (mStopSync == false && httpResponse == null) {
	        	mStopSync = true;
	        	mError = -1013;
	        	mErrorDescription = "ExcecuteHTTPTransaction() - null response";
	        }
        	return httpResponse;
    	}
    	
    } 

	/**
	 * Sends the initial provision request and repeats it while redirectHttpRequest reports that a
	 * 302 should be followed; a 200 reply body goes to parseProvisionReply.
	 */
	private void DoProvisioning() throws IOException {
		boolean httpRedirectMOC;
		logV(0, "DoProvisioning()");
		
		HttpRequestBase httpRequestBase = BuildProvisionCommand(false, false);	// Provision request, not in response to a provision request from the server, not in response to a wipe request
		
		do {
			httpRedirectMOC = false;
			HttpResponse httpResponse = ExecuteHTTPTransaction(httpRequestBase);
	
			// The response is read only when mStopSync is false, which on the HttpURLConnection
			// path guarantees it is non-null.
			if (mStopSync == false) {
			    int statusCode = httpResponse.getStatusLine().getStatusCode();
	    		logV(statusCode == 200 ? 0 : 2, 
	    				"DoProvisioning() - HTTP transaction completed with status : " + statusCode );
	
	    		if (statusCode == 200) {
	    		   	// Provision was successful so we should have a basic wbxml file of the new policy settings. So parse it.
	    			HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {
		        	    WbxmlParser wbxmlParser = new WbxmlParser();
		    	        wbxmlParser.setInput(httpEntity.getContent());
		        	    parseProvisionReply(wbxmlParser, false); // false is not in response to an Acknowledge, this is the first phase of provisioning
					}
					else {
	        			logV(2, "DoProvisioning() - did not recieve data from server");
	                	// A 200 without a body switches later transactions to Apache if no
	                	// connection preference is set yet; this request is not repeated, because
	                	// the loop continues only on a redirect.
	                	if (!mPrefs.getBoolean("allow_nontrusted_cert", false) && !mPrefs.getBoolean("use_apache_to_http", false) && !mPrefs.getBoolean("server_connect_valid", false)) {
	                		logV(0, "DoProvisioning() - Switching to use the Apache connection method");
				    		SharedPreferences.Editor prefEditor = mPrefs.edit();
				    		prefEditor.putBoolean("use_apache_to_http", true);
				    		prefEditor.commit();
				    		
				    		// Switch to Apache communications
				    		SetupBasicHTTPConnection();
	                	}		            	
					}
	    		}
	    		else if (statusCode == 302) {
	        		// redirectHttpRequest receives the same request object, and its result decides
	        		// whether that object is sent again.
	        		httpRedirectMOC = redirectHttpRequest(httpResponse, httpRequestBase);
	        	}
	    		else {	
	    			// Any other status stops the sync and stores the HTTP status in mError.
	    			mStopSync = true;
	    			mError = statusCode;
	    			mErrorDescription = null;
	    		}
			}
			
		} while (httpRedirectMOC);
		
	}

	/**
	 * Same loop as DoProvisioning, but it sends the acknowledge form of the provision command and
	 * parses the reply with the acknowledge flag set.
	 */
	private void DoProvisionAcknowledge() throws IOException {
		boolean httpRedirectMOC;
		HttpRequestBase httpRequestBase = BuildProvisionCommand(true, false);	// Send the provision acknowledge request, not in response to a wipe request
		
		do {
			httpRedirectMOC = false;
			HttpResponse httpResponse = ExecuteHTTPTransaction(httpRequestBase);
	
			if (mStopSync == false) {
			    int statusCode = httpResponse.getStatusLine().getStatusCode();
	    		logV(statusCode == 200 ? 0 : 2, 
	    				"DoProvisionAcknowledge() - HTTP transaction completed with status : " + statusCode );
	
	    		if (statusCode == 200) {
	       	   		HttpEntity httpEntity = httpResponse.getEntity();
	       	   		if (httpEntity != null) {
	    			    WbxmlParser wbxmlParser = new WbxmlParser();
	    			    wbxmlParser.setInput(httpEntity.getContent());
	    			    // True indicates that the parsing code is working with the response from the client's
				    	// Provision Acknowledge request
	    			    parseProvisionReply(wbxmlParser, true);
	       	   		}
	       	   		else {
	        			logV(2, "DoProvisionAcknowledge() - did not recieve data from server");
			        	// As in DoProvisioning, an empty 200 reply only changes the connection
			        	// method for later transactions.
			        	if (!mPrefs.getBoolean("allow_nontrusted_cert", false) && !mPrefs.getBoolean("use_apache_to_http", false) && !mPrefs.getBoolean("server_connect_valid", false)) {
			    			logV(0, "DoProvisionAcknowledge() - Switching to use the Apache connection method");
				    		SharedPreferences.Editor prefEditor = mPrefs.edit();
				    		prefEditor.putBoolean("use_apache_to_http", true);
				    		prefEditor.commit();
				    		
				    		// Switch to Apache communications
				    		SetupBasicHTTPConnection();
			        	}		            	
	       	   		}
	        	}
	    		else if (statusCode == 302) {
	        		httpRedirectMOC = redirectHttpRequest(httpResponse, httpRequestBase);
	        	}
	    		else {	
	    			mStopSync = true;
	    			mError = statusCode;
	    			mErrorDescription = null;
	    		}
			}
			
		} while (httpRedirectMOC);
		
	}
	    

/*
 * Runs Exchange ActiveSync commands for one sync session: wipe acknowledgement, GAL search,
 * attachment download, message send and message-remainder download. Each Start method resets the
 * error fields, sets mCurrSyncCommand, calls EnsureReadyToSync, then builds a request and switches
 * on the HTTP status. A 200 goes to a parser, 449 runs DoProvisioning and rebuilds the request,
 * 302 follows the redirect, and any other status stops with that status as mError. mStopSync is
 * checked between steps and can be raised from another thread by
 * requestDownloadMessageRemainderForExchange2003. Outcomes stay in mError and mErrorDescription
 * instead of being thrown.
 */
	


	/**
	 * Sends a provisioning command built with both flags set and, on a 200 reply, erases every EAS
	 * account's local preferences and all log records. A 302 sends the same request again to the
	 * new location, and any other status stops the sync with the status as the error. IOExceptions
	 * are not caught here; they go to the caller.
	 */
	private void DoWipeAcknowledge() throws IOException
	{
		boolean resend = false;
		
		HttpRequestBase post = BuildProvisionCommand(true, true);
		
		do
		{
			resend = false;
			HttpResponse resp = ExecuteHTTPTransaction(post);
			
			// An abort raised during the transaction leaves resp unread and skips the wipe.
			if(mStopSync) return;
		
			int statusCode = resp.getStatusLine().getStatusCode();
			logV(statusCode == 200 ? 0 : 2, "DoWipeAcknowledge() - HTTP transaction completed with status : " + statusCode);

			switch (statusCode)
			{
			case 200:
				//wipe all local data from all EAS accounts !!!
				Preferences.wipePreferences(mSyncEngine.getApplicationContext(), true);
				
				//wipe all log records from the db
				StargateApp app = (StargateApp) mSyncEngine.getApplication();
				// -1 is passed to clearDb, which the comment above says removes all log records.
				app.getLog().clearDb(-1);
				break;
			case 302:
				//Basic HTTP redirect
				resend = redirectHttpRequest(resp, post);
				break;
			default:
				mStopSync = true;
				mError = statusCode;
				mErrorDescription = null;
				break;
			}
		}
		while (resend);//if the server does the redirect then do the transaction again
	}
	

	/**
	 * Runs a GAL search for the records firstRecord through lastRecord of mSyncSession.mQuery. It
	 * creates an empty result entry in mGALSearchDb before each send, so ProcessEasResponse has
	 * somewhere to put results. If any error remains at the end, that entry is deleted.
	 */
	private void StartGALSearch(int firstRecord, int lastRecord)
	{
		boolean resend = false;

		try
		{
			mError = 0;
			mErrorDescription = null;
			mCurrSyncCommand = 12;
			mSyncState = 1;
			
			//make sure we are ready to sync
			this.EnsureReadyToSync();
			
			//validate the requested range
			if((Preferences.GetEASProtocolVersionAsNumber(mPrefs) < 12.0 && 
							(lastRecord -  firstRecord > 99)) ||
					 (lastRecord < firstRecord) ||
					 (lastRecord -  firstRecord > 999) ||
					mSyncSession.mGALSearchDb == null)
			{
				// Rejection cases, worked through: with protocol below 12.0, 0..100 spans 100
				// records and fails the 99 limit. With 12.0 or later, 0..999 passes and 0..1000
				// fails. A reversed range (first greater than last) or a missing search database
				// also fails.
				mStopSync = true;
				mError = -1020;
				mErrorDescription = "GAL Search paramters are not valid";
				logV(2, "StartGALSearch() - invalid paramters!");
			}
			else if ((firstRecord != 0) && (Preferences.GetEASProtocolVersionAsNumber(mPrefs) < 12.0)) 
			{
				// Protocol below 12.0 with a valid range such as 5..50: the start becomes 0 while
				// lastRecord stays 50, so the request covers 0..50.
				firstRecord = 0;
				logV(0, "StartGALSearch() - changing the start index to be 0 for EAS2.5!");
			}
			if (mStopSync == false)
			{
				mSyncState = 1;
				
				HttpPost searchMethod = null;
				do
				{
					if(!mStopSync) 
					{
						resend = false;
						// The request is rebuilt on every pass, so a 449 retry goes out after
						// provisioning with a new request.
						searchMethod = BuildGALSearchCommand(mSyncSession.mQuery, firstRecord, lastRecord); 
					}
					
					if(mStopSync == false && searchMethod != null)
					{
						mSyncSession.mGALSearchDb.createSearchResult(mSyncSession.mSparseArrayKey,
								mSyncSession.mQuery,
								0,
								0,
								firstRecord,
								lastRecord);
						
						// The inner loop repeats only for 302 redirects with the same request
						// object. The outer loop repeats for 449, which needs a new request.
						boolean redirect;
						do
						{
							redirect = false;
							//send HTTP transaction 
							HttpResponse resp = ExecuteHTTPTransaction(searchMethod);
							
							if(mStopSync) break;
							
							int statusCode = resp.getStatusLine().getStatusCode();
							logV(statusCode == 200 ? 0 : 2, "StartGALSearch() - HTTP transaction completed with status : " + statusCode);
				
							switch (statusCode)
							{
							case 200:
								ProcessEasResponse(resp, mCurrSyncCommand);
								break;
							case 449:
								DoProvisioning();
								resend = true;
								break;
							case 302:
								redirect = redirectHttpRequest(resp, searchMethod);
								break;
							default:
								mStopSync = true;
								mError = statusCode;
								mErrorDescription = null;
								break;
							}
						}
						while (!mStopSync && redirect);
					}
					else
					{
						if (mError == -4002)
						{
							// When building the request failed with -4002, the search ends without
							// sending and without an error, so the result entry created earlier is
							// not deleted.
							mError = 0;//this error is not reported
						}
					}
				}
				while (!mStopSync && resend); //if we don't have a searchMethod then resend set to false so no need to check for searchMethod here
			}
			
			
		}
		catch (IllegalStateException e)
		{
			// The exceptions map to error codes: IllegalStateException gives -1014, IOException
			// -1001, and anything else -1000. The stack is logged only for runtime exceptions.
			mError = -1014;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch (IOException e)
		{
			mError = -1001;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch(NullPointerException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch(RuntimeException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch (Throwable e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		
		// Cleanup for the error path. A failure here is only logged, so the original mError and
		// description reach the caller unchanged.
		if (mError != 0) {
			try
			{
				mSyncSession.mGALSearchDb.deleteSearchResult(mSyncSession.mSparseArrayKey);
			}
			catch(Throwable e){
				logV(2, "StartGALSearch() - failed to deleteSearchResult() after error: " + e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]");
			}
		}
		
	}
	
	
	/**
	 * Downloads one attachment of a message. The request is built from messageId and attachmentId,
	 * and a 200 reply goes to parseGetAttachmentReply with the same ids so the data can be stored
	 * against them.
	 */
	private void StartAttachmentDownload(int messageId, int attachmentId)
	{
		boolean resend = false;
		
		try
		{
			mError = 0;
			mErrorDescription = null;
			
			mCurrSyncCommand = 6;
			mSyncState = 1;
			
			//make sure we are ready to sync
			this.EnsureReadyToSync();
			
			//get attachment to download
			if (mStopSync == false )
			{
				// Later steps use the email manager of the current session, read here after
				// EnsureReadyToSync has run.
				mEmailMgr = mSyncSession.mEmailMgr;
				
				mSyncState = 1;
				
				HttpPost attachmentMethod = null;
				
				do
				{
					if(mStopSync == false) 
					{
						resend = false;
						attachmentMethod = BuildGetAttachmentCommand(messageId, attachmentId);
					}
									
					if(mStopSync == false && attachmentMethod != null)
					{	
						boolean redirect;
						do
						{
							redirect = false;
							//send HTTP transaction 
							HttpResponse resp = ExecuteHTTPTransaction(attachmentMethod);
							
							if(mStopSync) break;
							
							int statusCode = resp.getStatusLine().getStatusCode();
							logV(statusCode == 200 ? 0 : 2, "StartAttachmentDownload() - HTTP transaction completed with status : " + statusCode);
				
							switch (statusCode)
							{
							case 200:
								parseGetAttachmentReply(resp, messageId, attachmentId);
								break;
							case 449:
								DoProvisioning();
								resend = true;
								break;
							case 302:	
								redirect = redirectHttpRequest(resp, attachmentMethod);
								break;
							default:
								mStopSync = true;
								mError = statusCode;
								mErrorDescription = null;
								break;
							}
						}
						while (!mStopSync && redirect);
					}
					else
					{
						if (mError == -4002)
						{
							mError = 0;//this error is not reported
						}
					}
				}
				while (!mStopSync && resend);
			}
			
		}
		catch (IllegalStateException e)
		{
			mError = -1014;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch (IOException e)
		{
			mError = -1001;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch(NullPointerException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch(RuntimeException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch (Throwable e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		
	}
	
	/**
	 * Sends one queued message, or every queued message when sendMessageId is -1. It uses the
	 * email manager's getNextMessageToSend to pick each message and reports every finished send to
	 * the email manager and to each ISyncCallback in the session.
	 */
	private void StartSendMessage(int sendMessageId)
	{
		boolean resend = false;
		
		try
		{
			mError = 0;
			mErrorDescription = null;
			
			mCurrSyncCommand = 7;
			mSyncState = 1;
			
			//make sure we are ready to sync
			this.EnsureReadyToSync();
			
			if (mStopSync == false )
			{
				mEmailMgr = mSyncSession.mEmailMgr;
				
				mSyncState = 1;
				
				EASEmail emailToSend = null;
				HttpPost sendMethod = null;
				
				// When true, the id is reset to -1 at the top of each pass, so
				// getNextMessageToSend picks the next message.
				boolean tondoAllMessages = false;
				if (sendMessageId == -1)
				{
					tondoAllMessages = true;
					logV(0, "StartSendMessage() - Attempt to send all message");
					
				}
					
				do
				{
					emailToSend = new EASEmail();
					boolean hasAttachment = false;
					resend = false;
					int error = 0;

					if (tondoAllMessages)
					{
						sendMessageId  = -1;
					}

					if(mStopSync == false) 
					{
						error =  mEmailMgr.getNextMessageToSend(emailToSend, sendMessageId);
					}
					
					if (error == 0 && mStopSync == false)
					{
						sendMessageId = emailToSend.getLocalId();
						logV(0, "StartSendMessage() - send message [id : " + sendMessageId + ", subject : " + emailToSend.getSubject() + "]");
						
						//skip the message if the same email is being sent in parallel elsewhere
						boolean sendPossible = false;
						// Locked on the engine because other handlers may be sending at the same
						// moment and check the same state.
						synchronized(mSyncEngine)
						{
							sendPossible = mSyncEngine.IsSendMessageActive(mSyncSession.mUserId, sendMessageId, mSyncSession.mSparseArrayKey);
						}
						
						if (sendPossible)
						{
							logV(0, "StartSendMessage() - Already sending message [id : " + sendMessageId + "]");
							//the message is being sent elsewhere -- wait before going on
							SystemClock.sleep(30000);
							// continue jumps to the loop condition with resend false. In send-all
							// mode the loop fetches again after the 30-second wait; for a single
							// id the method ends without sending.
							continue;
						}
						else if (tondoAllMessages)
						{
							//check again which message is next to send
							if (mEmailMgr.getNextMessageToSend(emailToSend, -1) == 0
									&& emailToSend.getLocalId() != sendMessageId)
							{
								//skip the update of status
								continue;
							}
						}
					}
					else
					{
						mStopSync = true;
						mError = error;
						mErrorDescription = "StartSendMessage() - getNextMessageToSend() failed with ERR: " + error;
					}
					
					if(!mStopSync)
					{
						// Kept in the session so callbacks that run during the send can tell which
						// message they refer to.
						mSyncSession.mMessageLocalId = sendMessageId;//set the message id for call back
						
						ArrayList<EASEmailAttachment> attachments = emailToSend.getAttachmentList();
						// Any of three things sends the message through the attachment path: a
						// non-empty attachment list, a non-zero meeting request status, or flag
						// 2097152.
						if ((attachments != null && attachments.size() > 0) 
								|| emailToSend.getMeetingRequestStatus() != 0
								|| emailToSend.hasFlag(2097152))
						{
							hasAttachment = true;
						}
						
						// Attachment sends set up a basic connection before the request is built,
						// unless the "allow_nontrusted_cert" preference is on.
						if (hasAttachment && !mPrefs.getBoolean("allow_nontrusted_cert", false)) {
							SetupBasicHTTPConnection();
						}
						sendMethod = BuildSendMessageCommand(emailToSend, hasAttachment); 
					}
						
					if(mStopSync == false && sendMethod != null)
					{
						boolean redirect;
						do
						{
							redirect = false;
							HttpResponse resp = null;
							//send HTTP transaction 
							if (!hasAttachment)
							{			
								resp = ExecuteHTTPTransaction(sendMethod);
							}
							else {
								String filePath = this.GetInternalEncodedAttachmentFilename();
								File attachedFile = new File(filePath);
								// The body for an attachment send comes from the encoded temporary
								// file named by GetInternalEncodedAttachmentFilename. The finally
								// block deletes that file.
								resp = ExecuteHTTPTransactionSendWithAttachments(sendMethod, attachedFile);
							}
							
							
							if(mStopSync) break;
							
							int statusCode = resp.getStatusLine().getStatusCode();
							logV(statusCode == 200 ? 0 : 2, "StartSendMessage() - HTTP transaction completed with status : " + statusCode);
				
							if (statusCode != 200)
							{
								//if we got 500 for a reply or forward, clear those flags and send it again
								if (statusCode == 500 && (emailToSend.hasFlag(4096) ||
										emailToSend.hasFlag(8192)))
								{
									logV(0, "StartSendMessage() - will try to send the message as normal again");
									synchronized(mEmailMgr)
									{
										// 12288 is 4096 plus 8192, the two flags tested above.
										// After the update, the retry builds the request from the
										// message as re-read by getNextMessageToSend.
										mEmailMgr.updateEmailFlagsByLocalId(sendMessageId, 12288, 0);
									}
									resend = true;
								}
								else if (statusCode == 449)
								{
									DoProvisioning();
									resend = true;
								}
								else if (statusCode == 302)
								{
									redirect = redirectHttpRequest(resp, sendMethod);
								}
								else
								{
									mStopSync = true;
									mError = statusCode;
									mErrorDescription = null;
								}
							}
						}
						while (!mStopSync && redirect);
					}
					
					// Completion is skipped while a retry is pending, so the manager and callbacks
					// hear about each message once. It is also skipped when mError is -1006.
					if (!resend && mError != -1006)
					{
						//give the email manager a chance to finish up
						synchronized(mEmailMgr)
						{
							mEmailMgr.messageSendFinished(sendMessageId, mError);
						}
						//send the callback to the app
						for(int i = 0; i < mSyncSession.mCallBackList.size(); i++)
						{
							if (mSyncSession.mCallBackList.get(i) instanceof ISyncCallback)
							{
								ISyncCallback callback = (ISyncCallback)mSyncSession.mCallBackList.get(i);
								callback.MessageSendFinished(sendMessageId);
							}
						}
					}
				}
				//go on only if all email should be sent or the message is to be sent again
				while (!mStopSync && (tondoAllMessages || resend));
				
				// -1006 ends the loop, yet the caller sees no error for it.
				if (mError == -1006)
				{
					mError = 0;
					mErrorDescription = null;
				}
			}
			
		}
		catch (IllegalStateException e)
		{
			mError = -1014;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch (IOException e)
		{
			mError = -1001;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch(NullPointerException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch(RuntimeException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch (OutOfMemoryError e) 
		{
			// Running out of memory has its own code, -1022, separate from the general -1000.
			mError = -1022;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch (Throwable e)
		{
			//catch all throwables from sending message... anyway if failed we leave the send jobs to be done
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		finally 
		{
			//delete the temporary file that contains the attachment
			//as base 64 encoded string
			String filePath = this.GetInternalEncodedAttachmentFilename();
			try
			{
				File tempFile = new File(filePath);
				tempFile.delete();
			}
			catch(Throwable e) {}
		}
		
	}

	/**
	 * Requests the in band download of a message remainder (Exchange 2003)
	 * and aborts the current data transfer
	 */
	public void requestDownloadMessageRemainderForExchange2003(int messageId) {
		// Both flags are set even when no transfer is running, so the remainder download is
		// recorded as wanted either way.
		mInBandDownloadRemainderRequested = true;
		mNeedSyncEmailCommand = true;
		
		//only if we are in data transfer abort
		if (mSyncState == 2)
		{
			mStopSync = true;//abort current operation
			// The command that was interrupted sees mStopSync and finishes with -4001 as its
			// error.
			mError = -4001;
			if (mCurrURLConnection != null)
			{
				// Disconnecting the connection and aborting the request makes the blocked
				// transaction in the running command return or fail at once. Both references are
				// cleared so the abort is not repeated.
				mCurrURLConnection.disconnect();
				mCurrURLConnection = null;
				Log.i("RoadSync", " Disconnect (2).");
			}
			if (mpCurrHttpMethod != null)
			{
				mpCurrHttpMethod.abort();
				mpCurrHttpMethod = null;
			}
		}
	}	
	
	/**
	 * Downloads the remainder of a message with an ItemOperations fetch
	 * @param messageId - id of the message to download
	 */
	private void StartDownloadRemainder(int messageId)
	{
		// Reads the message by local id, sends an ItemOperations fetch built from it, and parses a
		// 200 reply as WBXML through parseItemOperationsFetchEmailReply.
		boolean resend = false;
		
		try
		{
			
			mError = 0;
			mErrorDescription = null;

			mCurrSyncCommand = 10;
			
			mSyncState = 1;
			//make sure we are ready to sync
			this.EnsureReadyToSync();
			
			if (mStopSync == false )
			{
				mEmailMgr = mSyncSession.mEmailMgr;
				
				mSyncState = 1;
				
				EASEmail emailToDownload = new EASEmail();
				
				int error;
				// The lookup is locked on the email manager, as other threads use the same
				// manager.
				synchronized(mEmailMgr)
				{
					error =  mEmailMgr.getEmailByLocalId(messageId, emailToDownload);
				}
				if (error != 0 )
				{
					// A failed lookup stops before any request is built. downloadMethod stays
					// null, so the loop below runs once and does nothing.
					mStopSync = true;
					mError = error;
					mErrorDescription = "StartDownloadRemainder() - getEmailByLocalId() failed with ERR: " + error;
				}
				
				HttpPost downloadMethod = null;
				
				do
				{
					resend = false;
					
					if(mStopSync == false) 
					{
						downloadMethod = BuildItemOperationsFetchEmailCommand(emailToDownload);
					}
									
					if(mStopSync == false && downloadMethod != null)
					{
						boolean redirect;
						do
						{
							redirect = false;
							//send HTTP transaction 
							HttpResponse resp = ExecuteHTTPTransaction(downloadMethod);
							
							if(mStopSync) break;
							
							int statusCode = resp.getStatusLine().getStatusCode();
							logV(statusCode == 200 ? 0 : 2, "StartDownloadRemainder() - HTTP transaction completed with status : " + statusCode);
				
							switch (statusCode)
							{
							case 200: //everything OK
								WbxmlParser wbxml = new WbxmlParser();
								// The parser reads straight from the response stream, so the reply
								// body is read only once, here.
								wbxml.setInput(resp.getEntity().getContent());
								parseItemOperationsFetchEmailReply(wbxml);
								break;
							case 449:
								DoProvisioning();
								resend = true;
								break;
							case 302:	
								redirect = redirectHttpRequest(resp, downloadMethod);
								break;
							default:
								mStopSync = true;
								mError = statusCode;
								mErrorDescription = null;
								break;
							}
						}
						while (!mStopSync && redirect);
					}
				
				}
				while (resend); //if we don't have a downloadMethod then resend set to false
				
				
			}

			
			
		}
		catch (IllegalStateException e)
		{
			mError = -1014;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch (IOException e)
		{
			mError = -1001;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch(NullPointerException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch(RuntimeException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch (Throwable e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		
	}



    private boolean EnsureReadyToSync() {
        this.mStopSync = false;
        synchronized (this.mSyncEngine) {
            if (!AreSettingsReadyForSync(this.mSyncEngine)) {
                this.mStopSync = true;
                this.mError = -1004;
                this.mErrorDescription = "Settings are not ready for sync";
                logV(2, "EnsureReadyToSync() - Preferences are not ready!");
            }
        }
        if (!this.mStopSync) {
            synchronized (this.mSyncEngine) {
                int airplaneMode = 0;
                if (!deviceHasWifiAvailable(this.mSyncEngine.getApplicationContext(), true)) {
                    airplaneMode = Settings.System.getInt(this.mCr, "airplane_mode_on", 0);
                }
                if (airplaneMode == 1) {
                    this.mStopSync = true;
                    this.mError = -1009;
                    this.mErrorDescription = "Flight mode turned on";
                }
            }
        }
        if (!this.mStopSync) {
            synchronized (this.mSyncEngine) {
                boolean bHasConnection = deviceHasConnectionAvailable(this.mSyncEngine.getApplicationContext());
                if (!bHasConnection) {
                    this.mStopSync = true;
                    this.mError = -1008;
                    this.mErrorDescription = "Network is not available";
                }
            }
        }
        if (!this.mStopSync && this.mPrefs.getBoolean("ssl_preference", true)) {
            if (this.mPrefs.getBoolean("allow_nontrusted_cert", false)) {
                HttpsURLConnection.setDefaultSSLSocketFactory(StargateSSLSocketFactory.getDefault());
                HttpsURLConnection.setDefaultHostnameVerifier(new AllowAllHostnameVerifier());
            } else {
                HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                HttpsURLConnection.setDefaultHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER);
            }
        }
        return this.mStopSync;
    }

    private boolean deviceHasConnectionAvailable(Context ctx) {
        return NetworkUtils.isDataAvailable(ctx);
    }

    private boolean deviceHasWifiAvailable(Context ctx, boolean isOnly) {
        return isOnly ? NetworkUtils.isWifiAvailable(ctx) : NetworkUtils.isWifiConnected(ctx);
    }

    private void sendPingWatchAlarm(long wakeupTime) {
        Intent realIntent = new Intent("com.quanetro.stargate.PING_WATCH_ALARM");
        PendingIntent wdIntent = PendingIntent.getBroadcast(this.mSyncEngine.getApplicationContext(), 0, realIntent, 268435456);
        ((AlarmManager) this.mSyncEngine.getApplicationContext().getSystemService("alarm")).set(0, wakeupTime, wdIntent);
    }

    private void cancelPingWatchAlarm() {
        Intent realIntent = new Intent("com.quanetro.stargate.PING_WATCH_ALARM");
        ((AlarmManager) this.mSyncEngine.getApplicationContext().getSystemService("alarm")).cancel(PendingIntent.getBroadcast(this.mSyncEngine.getApplicationContext(), 0, realIntent, 268435456));
    }

    // Shrinks the ping interval after a timeout, falling back towards the last known good interval.
    private void HandlePingTimeOut() {
        this.mPingInterval -= this.mPingIntervalDelta;
        int lastGoodPing = this.mPrefs.getInt("ping_interval", 300);
        if (this.mPingInterval < lastGoodPing) {
            this.mPingInterval = 300;
            this.mPingIntervalDelta = 150;
            SharedPreferences.Editor prefEdit = this.mPrefs.edit();
            prefEdit.putInt("ping_interval", this.mPingInterval);
            prefEdit.commit();
        } else {
            this.mPingIntervalDelta /= 2;
            if (this.mPingIntervalDelta <= 30) {
                this.mPingIntervalDelta = 30;
            } else {
                this.mPingInterval = lastGoodPing + this.mPingIntervalDelta;
            }
        }
        if (this.mPingInterval < 300) {
            this.mPingInterval = 300;
            this.mPingIntervalDelta = 30;
        } else if (this.mPingInterval > 1500) {
            this.mPingInterval = 1500;
            this.mPingIntervalDelta = 30;
        }
        logV(0, "HandlePingTimeOut()  - ping interval set to : " + this.mPingInterval);
    }

    private boolean hasLocalMoveChanges() {
        boolean rv = false;
        if (this.mEmailMgr != null) {
            Cursor folders = Folders.getHasMovedMessagesSet(this.mCr);
            if (folders != null && folders.moveToFirst()) {
                while (!folders.isAfterLast()) {
                    boolean bHasChangedMsgs = false;
                    synchronized (this.mEmailMgr) {
                        bHasChangedMsgs = this.mEmailMgr.hasMessagesWithMoves(folders.getInt(folders.getColumnIndex("_id")));
                    }
                    if (!bHasChangedMsgs) {
                        Folders.setFolderHasMovedMessagesFlag(this.mCr, folders.getInt(folders.getColumnIndex("_id")), false);
                    } else {
                        rv = true;
                    }
                    folders.moveToNext();
                }
            }
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }

    private boolean hasLocalEmailChanges() {
        boolean rv = false;
        if (this.mEmailMgr != null) {
            Cursor folders = Folders.getHasLocalChangesFlagEmailSet(this.mCr);
            if (folders != null && folders.moveToFirst()) {
                while (!folders.isAfterLast()) {
                    boolean bHasChangedMsgs = false;
                    synchronized (this.mEmailMgr) {
                        bHasChangedMsgs = this.mEmailMgr.hasLocalChanges(folders.getInt(folders.getColumnIndex("_id")));
                    }
                    if (!bHasChangedMsgs) {
                        Folders.setFolderHasLocalChangesFlag(this.mCr, folders.getInt(folders.getColumnIndex("_id")), false);
                    } else {
                        rv = true;
                    }
                    folders.moveToNext();
                }
            }
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }

    private boolean hasLocalCalendarChanges() {
        Cursor cdCursor;
        boolean hasChanged = false;
        Cursor delCursor = this.mCr.query(Calendar.Events.DELETED_CONTENT_URI, new String[]{"_sync_id"}, null, null, null);
        if (delCursor != null) {
            if (delCursor.getCount() > 0) {
                hasChanged = true;
            }
            delCursor.close();
        }
        if (!hasChanged && (cdCursor = this.mCr.query(Calendar.Events.CONTENT_URI, new String[]{"_id"}, "(Events._SYNC_DIRTY = '1')", null, null)) != null) {
            if (cdCursor.getCount() > 0) {
                hasChanged = true;
            }
            cdCursor.close();
        }
        boolean bOldFlag = Folders.getFolderHasLocalChangesFlagByType(this.mCr, 8);
        if ((bOldFlag && !hasChanged) || (!bOldFlag && hasChanged)) {
            Folders.setFolderHasLocalChangesFlag(this.mCr, Folders.getRowIdByType(this.mCr, 8), hasChanged);
        }
        return hasChanged;
    }

    private boolean hasLocalTasksChanges() {
        boolean hasChanges = false;
        Cursor delCursor = this.mCr.query(Tasks.DELETED_CONTENT_URI, new String[]{"_id"}, null, null, null);
        if (delCursor != null) {
            if (delCursor.getCount() > 0) {
                hasChanges = true;
            }
            delCursor.close();
        }
        if (!hasChanges) {
            Cursor cdCursor = this.mCr.query(Tasks.CONTENT_URI, new String[]{"_id"}, "dirty = '1'", null, null);
            if (cdCursor != null) {
                if (cdCursor.getCount() > 0) {
                    hasChanges = true;
                }
                cdCursor.close();
            }
        }
        boolean bOldFlag = Folders.getFolderHasLocalChangesFlagByType(this.mCr, 7);
        if ((bOldFlag && !hasChanges) || (!bOldFlag && hasChanges)) {
            Folders.setFolderHasLocalChangesFlag(this.mCr, Folders.getRowIdByType(this.mCr, 7), hasChanges);
        }
        return hasChanges;
    }

    private boolean hasLocalContactsChanges() {
        boolean hasChanges = Folders.getFolderHasLocalChangesFlagByType(this.mCr, 9);
        if (hasChanges) {
            hasChanges = this.mContactsShadowDb.hasSyncableContactRecords();
            if (!hasChanges) {
                Folders.setFolderHasLocalChangesFlagByType(this.mCr, 9, false);
            }
        }
        return hasChanges;
    }

    private InputStream storeWbxmlDataAndRead(HttpEntity httpData) throws IOException {
        InputStream bufWbxmlData = null;
        if (httpData != null) {
            long httpDataLength = httpData.getContentLength();
            InputStream in = httpData.getContent();
            if (in == null || httpDataLength == 0) {
                if (in == null) {
                    logV(2, "storeWbxmlDataAndRead() - httpDataStream is NULL!");
                }
                if (httpDataLength == 0) {
                    logV(2, "storeWbxmlDataAndRead() - content length isinvalid : " + httpDataLength);
                }
            } else {
                long dataDownloaded = 0;
                String tmpFileName = "wbxml_data" + this.mSyncSession.mUserId + ".bin";
                OutputStream outputStream = this.mSyncEngine.openFileOutput(tmpFileName, 0);
                byte[] buf = new byte[(httpDataLength < 0 ? 65536 : Math.min(65536, (int) httpDataLength))];
                // An unknown length is marked with Integer.MAX_VALUE; storage is then checked after the download.
                if (httpDataLength < 0) {
                    httpDataLength = 2147483647L;
                }
                if (httpDataLength != 2147483647L) {
                    long availableStorage = StargateApp.getAvailableStorage("/data");
                    long threshold = this.mPrefs.getInt("min_device_storage_allowed_during_sync", 2621440);
                    logV(0, "current storage size:" + availableStorage + "; threshold:" + threshold + "; contentLength(need to 2x):" + httpDataLength);
                    if (availableStorage - (httpDataLength * 2) < threshold) {
                        logV(2, "*******threshold reached - please free up some memory on the phone");
                        throw new RSLocalizedException(R.string.memory_err_during_sync, this.mSyncEngine.getResources());
                    }
                }
                while (true) {
                    if (this.mStopSync) {
                        break;
                    }
                    Arrays.fill(buf, 0, buf.length, (byte) 0);
                    int numRead = in.read(buf);
                    if (numRead > 0) {
                        dataDownloaded += numRead;
                    }
                    if (numRead > 0) {
                        outputStream.write(buf, 0, numRead);
                    } else if (numRead == -1) {
                        break;
                    }
                }
                if (httpDataLength == 2147483647L) {
                    long availableStorage = StargateApp.getAvailableStorage("/data");
                    long threshold = this.mPrefs.getInt("min_device_storage_allowed_during_sync", 2621440);
                    logV(0, "current storage size:" + availableStorage + "; threshold:" + threshold + "; totalNumBytesRead:" + dataDownloaded);
                    if (availableStorage - dataDownloaded < threshold) {
                        logV(2, "*******threshold reached - please free up some memory on the phone");
                        throw new RSLocalizedException(R.string.memory_err_during_sync, this.mSyncEngine.getResources());
                    }
                }
                outputStream.close();
                if (!this.mStopSync) {
                    bufWbxmlData = new BufferedInputStream(this.mSyncEngine.openFileInput(tmpFileName), 8192);
                }
            }
        } else {
            logV(2, "storeWbxmlDataAndRead() - httpData is NULL!");
        }
        if (!this.mStopSync && bufWbxmlData == null) {
            throw new IOException("storeWbxmlDataAndRead() - failed to create an input stream");
        }
        return bufWbxmlData;
    }

    private void ProcessEasResponse(HttpResponse rsp, int currSyncCommand) throws IOException, RemoteException {
        WbxmlParser parser = new WbxmlParser();
        switch (currSyncCommand) {
            case 1:
                parseOptionsReply(rsp);
                return;
            case 2:
                if (!this.mPrefs.getBoolean("server_connect_valid", false) && this.mPrefs.getString("fodler_sync_key", "0").equals("0")) {
                    SharedPreferences.Editor prefEdit = this.mPrefs.edit();
                    prefEdit.putBoolean("server_connect_valid", true);
                    prefEdit.commit();
                }
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseFolderSyncReply(parser);
                    return;
                }
                return;
            case 3:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseSyncEmailReply(parser);
                    return;
                }
                return;
            case 4:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseSyncContactsReply(parser);
                    return;
                }
                return;
            case 5:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parsePingReply(parser);
                    return;
                }
                return;
            case 9:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseSettingsGetEmailReply(parser);
                    return;
                }
                return;
            case 11:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseSyncCalendarReply(parser);
                    return;
                }
                return;
            case 12:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseGALSearchReply(parser);
                    return;
                }
                return;
            case 13:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseSyncTasksReply(parser);
                    return;
                }
                return;
            case 14:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseMoveMessagesReply(parser);
                    return;
                }
                return;
            default:
                this.mStopSync = true;
                logV(2, "ProcessEasResponse() - invalid sync command : " + currSyncCommand);
                return;
        }
    }

    private void parseOptionsReply(HttpResponse rsp) {
        logV(0, "parseOptionsReply()");
        String currPerfSupportedVers = "2.0";
        String currProtocolVers = this.mPrefs.getString("eas_protocol_version", "0");
        String currMaxProtocolVers = this.mPrefs.getString("max_eas_protocol_version", "0");
        String serverSupportedVers = currMaxProtocolVers;
        boolean bPushAllowed = true;
        boolean bVersionFound = false;
        boolean bSettingsAllowed = true;
        Header[] versionHeaders = rsp.getHeaders("MS-ASProtocolVersions");
        if (versionHeaders.length > 0) {
            String protocolVersions = versionHeaders[0].getValue();
            if (protocolVersions != null) {
                logV(0, "parseOptionsReply() - protcol versions available : " + protocolVersions);
                String[] protocolVersionArray = protocolVersions.split(",");
                for (String serverVersion : protocolVersionArray) {
                    if (Double.valueOf(serverVersion).doubleValue() > Double.valueOf(currPerfSupportedVers).doubleValue() && Double.valueOf(serverVersion).doubleValue() <= 12.0d && Double.valueOf(serverVersion).doubleValue() >= 2.0d) {
                        currPerfSupportedVers = serverVersion;
                        bVersionFound = true;
                    }
                    if (Double.valueOf(serverVersion).doubleValue() > Double.valueOf(serverSupportedVers).doubleValue()) {
                        serverSupportedVers = serverVersion;
                    }
                }
                if (!bVersionFound) {
                    this.mStopSync = true;
                    this.mError = -1010;
                    this.mErrorDescription = "Exchange server version is not supported";
                }
                if (!this.mStopSync) {
                    logV(0, "parseOptionsReply() - protcol version selected : " + currPerfSupportedVers);
                }
            }
        }
        if (Double.valueOf(currPerfSupportedVers).doubleValue() >= 2.5d) {
            if (Double.valueOf(currPerfSupportedVers).doubleValue() >= 12.0d) {
                this.mNeedSettingsGetEmailCommand = true;
            }
            Header[] commandHeaders = rsp.getHeaders("MS-ASProtocolCommands");
            if (commandHeaders.length > 0) {
                String commands = commandHeaders[0].getValue();
                logV(0, "parseOptionsReply() -  Commands: " + commands);
                if (commands != null) {
                    if (commands.toUpperCase().indexOf("PING") >= 0) {
                        bPushAllowed = true;
                    } else {
                        logV(2, "parseOptionsReply() - PING NOT allowed");
                        bPushAllowed = false;
                    }
                    if (commands.toUpperCase().indexOf("SETTINGS") >= 0) {
                        bSettingsAllowed = true;
                    } else {
                        logV(2, "parseOptionsReply() - SETTINGS NOT allowed");
                        this.mNeedSettingsGetEmailCommand = false;
                        bSettingsAllowed = false;
                    }
                }
            }
        } else {
            bPushAllowed = false;
        }
        Header[] serverHeaders = rsp.getHeaders("Server");
        if (serverHeaders.length > 0) {
            String serverName = serverHeaders[0].getValue();
            logV(0, "parseOptionsReply() -  \"Server\": " + serverName);
        }
        Header[] activeSyncHeaders = rsp.getHeaders("MS-Server-ActiveSync");
        if (activeSyncHeaders.length > 0) {
            String activeSyncVersion = activeSyncHeaders[0].getValue();
            logV(0, "parseOptionsReply() -  \"MS-Server-ActiveSync\": " + activeSyncVersion);
        }
        SharedPreferences.Editor prefEdit = this.mPrefs.edit();
        this.mNeedOptionsCommand = false;
        prefEdit.putBoolean("need_options_command", false);
        prefEdit.putBoolean("push_allowed", bPushAllowed);
        prefEdit.putBoolean("settings_allowed", bSettingsAllowed);
        if (!bPushAllowed) {
            prefEdit.putBoolean("push_enabled", false);
            boolean bResetAlarm = false;
            if (this.mPrefs.getString("peak_schedule", "0").equals("0")) {
                prefEdit.putString("peak_schedule", "2");
                bResetAlarm = true;
            }
            if (this.mPrefs.getString("off_peak_schedule", "0").equals("0")) {
                prefEdit.putString("off_peak_schedule", "2");
                bResetAlarm = true;
            }
            if (bResetAlarm) {
                synchronized (this.mSyncEngine) {
                    SyncSchedulerReceiver.updateSyncSchedulerAlarm(this.mSyncEngine, System.currentTimeMillis());
                }
            }
        }
        prefEdit.putString("eas_protocol_version", currPerfSupportedVers);
        if (!currMaxProtocolVers.equalsIgnoreCase(serverSupportedVers)) {
            logV(0, "parseOptionsReply() - max. protocol version changed from : " + currMaxProtocolVers + " to : " + serverSupportedVers);
            prefEdit.putString("max_eas_protocol_version", serverSupportedVers);
            if (Double.valueOf(serverSupportedVers).doubleValue() < 12.0d) {
                prefEdit.putInt("eas_max_folder_count", 1);
            }
        }
        if (!currProtocolVers.equalsIgnoreCase("0") && !currProtocolVers.equalsIgnoreCase(currPerfSupportedVers)) {
            logV(0, "parseOptionsReply() - protocol version changed from : " + currProtocolVers + " to : " + currPerfSupportedVers);
            prefEdit.putBoolean("need_reset_all", true);
            prefEdit.putInt("reset_data_flags", 0);
            this.mStopSync = true;
            this.mError = -1011;
            this.mErrorDescription = "Must reset because protocol version changed";
        }
        prefEdit.commit();
    }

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


/*************************************************************************
 * 
 *  Sync engine 
 * 
 *************************************************************************/
	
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

/*
 * Builds outgoing mail as RFC822/MIME bytes and builds WBXML request bodies for the move and task
 * sync commands. For a message, BuildMessageHeaderAsRFC822 must write first and
 * BuildMessageBodyAsRFC822 second, into the same OutputStream and with the same boundary string
 * from BuildRFC822MultiPartBounday. The header opens the multipart structure that the body's
 * attachment parts and closing boundary finish. Attachment failures do not throw; they set
 * mStopSync and mErrorDescription for the caller to inspect. Calls into mEmailMgr and mSyncEngine
 * are synchronized on those objects, and the command builders read folder cursors through mCr and
 * attach the encoded bytes to an HttpPost.
 */
	
	/**
	 * Creates the body of the message to send in RFC822 format into 
	 * data stream
	 * 
	 * @param data the data stream
	 * @param message the email message contents
	 * @param hasAttachment is true if the message has at least one attachment
	 * @param rfc822MultiPartBoundary the MIME boundary string between the message parts
	 */
	private void BuildMessageBodyAsRFC822(OutputStream data, EASEmail message, boolean hasAttachment, String rfc822MultiPartBoundary)
			throws IOException {
		// set UTF-8 encoded message body
		String body = UpConvertToHtml(message);
		// The body goes out as UTF-8, matching the charset="Utf-8" property the header builder
		// declares.
		data.write(body.getBytes("UTF-8"));
		// Ends the body; the next attachment boundary adds its own blank lines before the dashes.
		data.write(((String)"\r\n").getBytes("US-ASCII"));
		
		// if the message has attachments
		if (hasAttachment) {
			// get attachment list
			ArrayList<EASEmailAttachment> attachments = message.getAttachmentList();
			// When hasAttachment is true but the list is null or empty, the meeting branch below
			// supplies the extra part instead.
			if (attachments != null && attachments.size() > 0) {
				
				// enumerate attachments
				for (int i = 0; i < attachments.size(); i++) {
					// iterate through attachments
					EASEmailAttachment attachment = attachments.get(i);
					// build attachment header
					BuildMessageAttachmentHeaderAsRFC822(data, attachment, rfc822MultiPartBoundary);
					
					// Scoped to one attachment: a nonzero value ends the chunk loop for this file
					// only, and the for loop still moves on to the next attachment.
					int err = 0;
					// get attachment path from email manager
					String attachPath;
					// The path is resolved by the message's local id plus the attachment's local
					// id.
					synchronized (mEmailMgr) {
						attachPath = mEmailMgr.getAttachmentPath(message.getLocalId(), attachment.mLocalId);
					}
					// With no path, the part header already written is followed by no data at all.
					if (attachPath != null) {
						// load attachment data
						File tempAttach = new File(attachPath);
						byte[] fileData = null;
						byte[] tempByteArray = null;
						// allocate the read cache
						fileData = new byte[93024];
						// Example: a file of 200000 bytes is read as 93024, 93024 and then 13952
						// bytes, the last after the buffer is reallocated.
						long fileSize = tempAttach.length();	// get attachment size
						int tempOffset = 0;						// current offset
						int tempRead = 0;						// contains the actual number of bytes read
						// read memory chunk
						while (err == 0 && tempOffset < fileSize) {
							// Reset so a throwing read leaves tempRead at 0 and the offset does
							// not advance.
							tempRead = 0;
							// The final, shorter chunk gets a buffer of exactly the remaining
							// size, because the whole buffer is handed to the encoder.
							if (tempOffset + fileData.length > fileSize) {
								fileData = null;
								// calculate the real remaining size (less then cached size)
								fileData = new byte[(int)(fileSize-tempOffset)];
							} 
							// clear current cache for reuse
							Arrays.fill(fileData, 0, fileData.length, (byte)0);
							// get the chunk of data
							try {
								// The read fills fileData from tempOffset and returns the count;
								// this call is not synchronized on mEmailMgr.
								tempRead = mEmailMgr.getAttachmentDataChunk(attachPath, tempOffset, fileData.length, fileData);
							} catch (FileNotFoundException fnf) {
								// failed to get the attachment data chunk
								mStopSync = true;
								// Each exception type maps to its own code, which is embedded in
								// mErrorDescription along with the offset that failed.
								err = -1021;
								mError = err;
								mErrorDescription = new StringBuilder()
						        	.append("BuildMessageBodyAsRFC822() - failed to load data chunk (").append(tempOffset).append("): ").append(err).toString();
							} catch (IOException io) {
								// failed to get the attachment data chunk
								mStopSync = true;
								err = -1001;
								mError = err;
								mErrorDescription = new StringBuilder()
						        	.append("BuildMessageBodyAsRFC822() - failed to load data chunk (").append(tempOffset).append("): ").append(err).toString();
							} catch (Throwable tw) {
								// failed to get the attachment data chunk
								mStopSync = true;
								err = -1000;
								mError = err;
								mErrorDescription = new StringBuilder()
						        	.append("BuildMessageBodyAsRFC822() - failed to load data chunk (").append(tempOffset).append("): ").append(err).toString();
							}
							// advance current offset
							tempOffset += tempRead;
							
							// encode the attachment data into Base64 format
							if (tempRead > 0) {
								// Encodes the whole buffer and writes it directly after the
								// attachment header or the previous chunk.
								tempByteArray = Base64.encodeBase64(fileData, true);
								// append data chunk
								if (tempByteArray != null) {
									data.write(tempByteArray);
								}
							}
							// force memory clear
							System.gc();
						}	// while we have data to load
					} else {
						// failed to get the attachment path
						mStopSync = true;
						// Sync is flagged to stop, but the loop still continues with the remaining
						// attachments.
						err = -1021;
						mError = err;
						mErrorDescription = new StringBuilder()
				        	.append("BuildMessageBodyAsRFC822() - getAttachmentPath() failed (no path): ").append(err).toString();
					}
				}	// for all attachments
			} else {
				/* a message without attachments in the list is built
				 * either as a meeting response or as a meeting request.
				 */
				if (message.getMeetingRequestStatus() != 0) {
					// build meeting response
					BuildMeetingResponse(data, message, rfc822MultiPartBoundary);
				// build meeting request
				} else if (message.hasFlag(2097152)) {
					// Flag 2097152 selects a meeting request part; if neither condition holds,
					// only the closing boundary follows.
					BuildMeetingRequest(data, message, rfc822MultiPartBoundary);
				}
			}
			// attachments end
			BuildMessageMIMEBoundaryAsRFC822(data, rfc822MultiPartBoundary, true);
			// The closing boundary built just above carries the trailing dashes, so nothing may
			// follow it in the multipart section.
			data.write(((String)"\r\n").getBytes("US-ASCII"));
		}
	}
	
	/**
	 * Whether or not the message flags indicate the message should be sent as HTML.
	 * 
	 * @param message the email message contents
	 * @return TRUE if the message should be sent as HTML. FALSE otherwise.
	 */
	private boolean sendMessageAsHTML(EASEmail message) {
		// meeting requests/responses are never sent as HTML
		if (message.getMeetingRequestStatus() != 0) {
			// A nonzero meeting request status always forces plain text, whatever the other flags
			// are.
			return false;
		}

		// forwarded messages are sent as plain text unless flagged 512 or 16
		if ((message.hasFlag(4096) ||
			 message.hasFlag(8192))
			&& (!message.hasFlag(16) &&
				!message.hasFlag(512))) {
			// Example: flags 4096 alone give plain text, flags 4096 with 16 give HTML, and a
			// message with neither 4096 nor 8192 is always HTML.
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Converts the message body to HTML format, if necessary.
	 * 
	 * @param message the email message contents
	 * @return the converted message body
	 */
	private String UpConvertToHtml(EASEmail message) {

		// The body must not be null, because its length is read on the next line.
		String originalBody = message.getMessageBody();
		StringBuilder htmlBody = new StringBuilder(originalBody.length());
		if (!sendMessageAsHTML(message)) {
			// Plain text is sent with CRLF line ends; no HTML wrapping is added.
			originalBody = originalBody.replace("\n", "\r\n");
		} else {
			// Newlines become <br> first, so the search for the first <br> after the reply header
			// works on the converted text.
			originalBody = originalBody.replace("\n", "<br>");
			// check if this is a sync reply (i.e., it has a parent)
			int parentLocalId = message.getParentLocalId();
			// A parent id of -1 means a new message: the whole body goes into one default-styled
			// span.
			if (parentLocalId == -1) {
				htmlBody.append("<span style=\"font-size:11.0pt; font-family:&quot;Calibri&quot;,&quot;sans-serif&quot;\">");
				htmlBody.append(originalBody);
				htmlBody.append("</span>");
			} else {
	
				htmlBody.append("<span style=\"font-size:11.0pt; font-family:&quot;Calibri&quot;,&quot;sans-serif&quot;; color:#1F497D\">");
				
				String replyHeaderPrefix;
				synchronized (mSyncEngine) {
					// The prefix comes from the localized resources, so matching depends on the
					// body having been written in the same language.
					replyHeaderPrefix = mSyncEngine.getString(R.string.email_reply_header_prefix);
				}
				// Text before the prefix is the user's reply and stays in the coloured span; from
				// the prefix on, the smaller font is used.
				int headerStartPos = originalBody.indexOf(replyHeaderPrefix);
				if (headerStartPos >= 0) {
					htmlBody.append(originalBody.substring(0, headerStartPos));
					htmlBody.append("</span>");
					htmlBody.append("<span style=\"font-size:10.0pt; font-family:&quot;Tahoma&quot;,&quot;sans-serif&quot;\">");
					// where is the first BR tag?
					int brStartPos = originalBody.indexOf("<br>", headerStartPos);
					// Example: for "Hi<br>PREFIX Bob<br>quoted", the text "Hi<br>" stays in the
					// first span and "quoted" goes inside the bordered div; adding 4 skips the
					// "<br>" tag, so "PREFIX Bob" is not copied.
					if (brStartPos >= 0) {
						htmlBody.append("<div style=\"border:none; border-top:solid #B5C4DF 1.0pt; padding:3.0pt 0in 0in 0in\">");
						htmlBody.append(originalBody.substring(brStartPos + 4));
					} else {
						// With no line break after the prefix, the rest of the body, prefix
						// included, is copied unchanged.
						htmlBody.append(originalBody.substring(headerStartPos));
					}
				} else {
					htmlBody.append(originalBody);
				}
				// Closes whichever span is open at this point: the reply span, or the smaller
				// header span.
				htmlBody.append("</span>");

				// Add the parent's message body
				// but only for non-forwarded messages flagged 16
				if (!message.hasFlag(4096) &&
						!message.hasFlag(8192) &&
						message.hasFlag(16)) {
					// The parent body is appended only for replies that carry flag 16 and neither
					// forward flag.
					String parentMessageBody;
					synchronized (mEmailMgr) {
						parentMessageBody = mEmailMgr.getMessageParentBodyForSend(parentLocalId);
					}
					// A missing parent body is logged, and the message is still sent without it.
					if (parentMessageBody != null) {
						htmlBody.append(parentMessageBody);
					} else {
						logV(2, "UpConvertToHtml() - failed to get parent message body while sending");
					}
				}
			}
	
			// The HTML text replaces the original body and becomes the return value.
			originalBody = htmlBody.toString();
		}
		return originalBody;
	}
	
	/**
	 * Constructs the attachment header as US-ASCII text in RFC822 format into 
	 * data stream
	 * 
	 * @param data the data stream
	 * @param attachment the email attachment for which the header is created
	 * @param rfc822MultiPartBoundary the MIME boundary string between the message parts
	 */
	private void BuildMessageAttachmentHeaderAsRFC822(OutputStream data, EASEmailAttachment attachment, String rfc822MultiPartBoundary)
			throws IOException {
		// build attachment header beginning with special EXCHANGE chars
		BuildMessageMIMEBoundaryAsRFC822(data, rfc822MultiPartBoundary, false);
		// set content type
		if (attachment.mContentType == null || attachment.mContentType.length() == 0) {
			// A missing or empty content type falls back to a generic binary type.
			BuildMessageHeaderFieldAsRFC822(data, "Content-Type", "application/octet-stream", false);
		} else {
			BuildMessageHeaderFieldAsRFC822(data, "Content-Type", attachment.mContentType, false);
		}
		// Declares base64, which matches the chunked encoding that BuildMessageBodyAsRFC822 writes
		// after this header.
		BuildMessageHeaderFieldAsRFC822(data, "Content-Transfer-Encoding", "base64", false);
		// The display name is written as raw UTF-8 bytes, with no header encoding applied.
		BuildMessageHeaderFieldAsRFC822(data, "Content-Description", attachment.mDisplayName, true);
		// set attachment filename (UTF-8 encoding)
		BuildMessageHeaderFieldWithPropsAsRFC822(data, "Content-Disposition", "attachment", "filename", attachment.mDisplayName, true);
		// The blank line ends the part header; the encoded attachment data starts right after it.
		data.write(((String)"\r\n").getBytes("US-ASCII"));
	}
	
	/**
	 * Builds the FULL message header as US-ASCII text in RFC822 format into 
	 * data stream
	 * 
	 * @param data the data stream
	 * @param message the email message contents
	 * @param hasAttachment is true if the message has at least one attachment
	 * @param rfc822MultiPartBoundary the MIME boundary string between the message parts
	 */
	private void BuildMessageHeaderAsRFC822(OutputStream data, EASEmail message, boolean hasAttachment, String rfc822MultiPartBoundary)
			throws IOException {
		// set sender
		BuildMessageHeaderFieldAsRFC822(data, "From", message.getFromAddr(), true);
		// set To: field
		if (message.getToAddr() != null && message.getToAddr().length() > 0) {
			// Recipient fields with null or empty values are left out entirely, while From and
			// Subject are always written.
			BuildMessageHeaderFieldAsRFC822(data, "To", message.getToAddr(), true);
		}
		// set CC: field
		if (message.getCcAddr() != null && message.getCcAddr().length() > 0) {
			BuildMessageHeaderFieldAsRFC822(data, "CC", message.getCcAddr(), true);
		}
		// set BCC: field
		if (message.getBccAddr() != null && message.getBccAddr().length() > 0) {
			BuildMessageHeaderFieldAsRFC822(data, "BCC", message.getBccAddr(), true);
		}
		// set subject
		BuildMessageHeaderFieldAsRFC822(data, "Subject", message.getSubject(), true);
		// set message date
		BuildMessageHeaderFieldAsRFC822(data, "Date", BuildDateAsRFC822(message.getDate()), true);
		// set importance in US ASCII format
		BuildMessageHeaderFieldImportanceAsRFC822(data, message);
		// set generic MIME version
		BuildMessageHeaderFieldAsRFC822(data, "MIME-Version", "1.0", true);
		
		// Opens the multipart structure, writes the preamble text, then the first boundary, so the
		// Content-Type written next belongs to the body part.
		if (hasAttachment) {
			// set the typical sequence of fields for the first attachment header
			// set mixed multipart MIME data
			BuildMessageHeaderFieldWithPropsAsRFC822(data, "Content-Type", "multipart/mixed", "boundary", rfc822MultiPartBoundary, false);
			// set generic Microsoft MIME OLE encoding data
			BuildMessageHeaderFieldAsRFC822(data, "X-MimeOLE", "Produced By Microsoft MimeOLE V5.00.1432.1", false);
			// mark the message as having attachments
			BuildMessageHeaderFieldAsRFC822(data, "X-MS-Has-Attach", "yes", false);
			// end header
			data.write(((String)"\r\n").getBytes("US-ASCII"));
			// additional multi-part MIME data
			data.write(((String)"This is a multi-part message in MIME format.").getBytes("US-ASCII"));
			// set mixed multipart MIME data boundary
			BuildMessageMIMEBoundaryAsRFC822(data, rfc822MultiPartBoundary, false);
		}
			
		// set the very first reserved schema words
		if (sendMessageAsHTML(message)) {
			// Must agree with UpConvertToHtml, which uses the same sendMessageAsHTML decision to
			// choose the body format.
			BuildMessageHeaderFieldWithPropsAsRFC822(data, "Content-Type", "text/html", "charset", "Utf-8", false);
		} else {
			BuildMessageHeaderFieldWithPropsAsRFC822(data, "Content-Type", "text/plain", "charset", "Utf-8", false);
		}

		if (hasAttachment) {
			BuildMessageHeaderFieldAsRFC822(data, "Content-Transfer-Encoding", "7bit", false);
		} else {
			BuildMessageHeaderFieldAsRFC822(data, "Content-Transfer-Encoding", "7bit", false);
		}

		// set empty line between message header and the message body
		data.write(((String)"\r\n").getBytes("US-ASCII"));
	}
	
	/**
	 * Builds the attachments' separator or the very end of the message
	 * on RFC822 format into data stream
	 * 
	 * @param data the data stream
	 * @param rfc822MultiPartBoundary the MIME boundary string between the message parts
	 * @param isEnd true marks the last attachment separator boundary in the stream
	 */
	private void BuildMessageMIMEBoundaryAsRFC822(OutputStream data, String rfc822MultiPartBoundary, boolean isEnd)
			throws IOException {
		// set special EXCHANGE beginning chars for each MIME part
		data.write(((String)"\r\n\r\n").concat("--").getBytes("US-ASCII"));
		// Example: boundary B produces "\r\n\r\n--B\r\n", and when isEnd is true it produces
		// "\r\n\r\n--B--\r\n".
		data.write(rfc822MultiPartBoundary.getBytes("US-ASCII"));
		// special EXCHANGE ending chars terminate the boundary
		if (isEnd) {
			data.write(((String)"--").getBytes("US-ASCII"));
		}
		// end boundary
		data.write(((String)"\r\n").getBytes("US-ASCII"));
	}
	
	/**
	 * Builds the message importance header field as US-ASCII text in RFC822 format into 
	 * data stream
	 * 
	 * @param data the data stream
	 * @param message the email message contents
	 */
	private void BuildMessageHeaderFieldImportanceAsRFC822(OutputStream data, EASEmail message) 
			throws IOException {
		// set importance in US ASCII format
		switch (message.getImportance()) {
			// Importance 2 maps to High, 0 maps to Low, and every other value, such as 1, maps to
			// Normal.
			case 2:
				BuildMessageHeaderFieldAsRFC822(data, "Importance", "High", false);
				break;
			case 0:
				BuildMessageHeaderFieldAsRFC822(data, "Importance", "Low", false);
				break;
			default:
				BuildMessageHeaderFieldAsRFC822(data, "Importance", "Normal", false);
				break;
		}
	}
	
	/**
	 * Creates a date string as required for sending an RFC822 compliant email
	 * 
	 * @param date the date to be converted to string
	 * @return String containing the formatted date
	 */
	public String BuildDateAsRFC822(Date date) {
		// string containing date and time
		SimpleDateFormat dateDisplayTime = new SimpleDateFormat("d MMM yyyy HH:mm:ss ", Locale.US);
		// The time is formatted in UTC, so the fixed "+0000" suffix appended below is correct, and
		// Locale.US keeps month abbreviations in English.
		dateDisplayTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new StringBuilder(dateDisplayTime.format(date)).append("+0000").toString();
	}
	
	/**
	 * Builds a field in the header in the US-ASCII in shape fieldName: fieldValue, with UTF support
	 * 
	 * @param data the data stream
	 * @param fieldName field name. Examples: "Content-Type", "Subject", "From"
	 * @param fieldValue contains field constant or date or string
	 * @param isUTF8 if set to TRUE, the text will be encoded in UTF-8 format
	 */
	private void BuildMessageHeaderFieldAsRFC822(OutputStream data, String fieldName, String fieldValue, boolean isUTF8) 
			throws IOException {
		// Field names are always written as ASCII; only the value can be UTF-8.
		data.write(fieldName.getBytes("US-ASCII"));
		data.write(((String)": ").getBytes("US-ASCII"));
		// A null value still produces the field name followed by an empty value and CRLF.
		if (fieldValue != null) {
			if (isUTF8) {
				data.write(fieldValue.getBytes("UTF-8"));
			} else {
				data.write(fieldValue.getBytes("US-ASCII"));
			}
		}
		data.write(((String)"\r\n").getBytes("US-ASCII"));
	}
	
	/**
	 * Builds a header field with one property. 
	 * Example: "Content-Type: multipart/mixed; boundary="ABCD""
	 * 
	 * @param data the data stream
	 * @param fieldName field name. Examples: "Content-Type", "Subject", "From"
	 * @param fieldValue contains field constant or date or string
	 * @param prop1Name is the name of the 1st property
	 * @param prop1Value is the 1st property value
	 * @param prop1IsUTF8 if set to TRUE, the text will be encoded in UTF-8 format
	 */
	private void BuildMessageHeaderFieldWithPropsAsRFC822(OutputStream data, String fieldName, String fieldValue, String prop1Name, String prop1Value, boolean prop1IsUTF8) 
			throws IOException {
		// set header data
		data.write(fieldName.getBytes("US-ASCII"));
		data.write(((String)": ").getBytes("US-ASCII"));
		// When fieldValue is null, the property is skipped as well, leaving only "Name: " and
		// CRLF.
		if (fieldValue != null) {
			data.write(fieldValue.getBytes("US-ASCII"));
			if (prop1Name != null) {
				// The property goes on a folded continuation line, for example "Content-Type:
				// text/html;\r\n\tcharset=\"Utf-8\"\r\n".
				data.write(((String)";\r\n\t").getBytes("US-ASCII"));
				data.write(prop1Name.getBytes("US-ASCII"));
				data.write(((String)"=\"").getBytes("US-ASCII"));
				if (prop1Value != null) {
					if (prop1IsUTF8) {
						data.write(prop1Value.getBytes("UTF-8"));
					} else {
						data.write(prop1Value.getBytes("US-ASCII"));
					}
				}
				data.write(((String)"\"").getBytes("US-ASCII"));
			}
		}
		data.write(((String)"\r\n").getBytes("US-ASCII"));
	}
	
	/**
	 * Produces a MIME multipart boundary string
	 * 
	 * @return String containing the boundary
	 */
	private String BuildRFC822MultiPartBounday() {
		// create random number
		Random rand = new Random(System.currentTimeMillis());
		// The seed is the current time, and the random int may be negative, which puts a '-' after
		// "_NP_".
		int nextInt = rand.nextInt();
		// get current date
		java.util.Calendar rightNow = java.util.Calendar.getInstance();
		rightNow.setTimeInMillis(System.currentTimeMillis());
		// return formatted boundary string
		String formattedBoundary = new StringBuilder()
			.append("----=_NP_").append(nextInt).append( "_T")
			.append(rightNow.get(java.util.Calendar.YEAR)).append('.')
			.append(rightNow.get(java.util.Calendar.MONTH)).append('.')
			.append(rightNow.get(java.util.Calendar.DATE)).append('.')
			.append(rightNow.get(java.util.Calendar.HOUR_OF_DAY)).append('.')
			.append(rightNow.get(java.util.Calendar.MINUTE)).append('.')
			.append(rightNow.get(java.util.Calendar.SECOND)).toString();
		// The format is "----=_NP_<int>_T<year>.<month>.<day>.<hour>.<minute>.<second>", where the
		// month is zero-based as Calendar returns it.
		return formattedBoundary;
	}
	
	/**
	 * Creates a move items request command as described in [MS-ASCMD]
	 * 
	 * @return the HttpPost
	 */
	private HttpPost BuildMoveMessageCommand() throws IOException {
		String uri = ConfigureURI("MoveItems");
		// The request is created up front, so it is returned even when no folder has moved
		// messages.
		HttpPost method = ConfigureHttpClient(uri, true);
		
		// create new WBXML data stream
        ByteArrayOutputStream postdata = new ByteArrayOutputStream();
		WbxmlParser wbxml = new WbxmlParser();

		// get folders with Moved messages
		Cursor foldersWithMoves = Folders.getHasMovedMessagesSet(mCr);
		// verify that a valid cursor has been returned from DB
		if (foldersWithMoves != null && foldersWithMoves.getCount() > 0 && 
			foldersWithMoves.moveToFirst()) {
			// list of moved messages for the current folder
			List<EASEmail> movedList;

			// start writing
			wbxml.setOutput(postdata);
			// The outer command tag is opened only once at least one folder row exists.
			wbxml.start(1285);
			
			// process all folders in list
			while (!foldersWithMoves.isAfterLast() && !mStopSync) {
				// get current folder row id
				int folderRowId = foldersWithMoves.getInt(foldersWithMoves.getColumnIndex("_id"));
				// A fresh list is created for each folder, so items from the previous folder are
				// never resent.
				movedList = new ArrayList<EASEmail>();
				int err;
				synchronized (mEmailMgr) {
					err = mEmailMgr.getLocalMovedList(movedList, folderRowId);
				}
				// check for errors while getting the local moved list
				if (err != 0) {
					// A failed lookup aborts the whole command with an exception instead of
					// skipping the folder.
					throw new IOException(new StringBuilder()
							.append("BuildMoveMessageCommand() - call to getLocalMovedList() failed with ERR: ").append(err).toString());
				}
				// verify that the array was filled with at least one element
				if (movedList.size() > 0) {
					for (int i = 0; i < movedList.size() && !mStopSync; i++) {
						// create move message data
						EASEmail currMessage = movedList.get(i);
						// Each moved item emits its server id, the server id of its current parent
						// folder and the server id of its new parent folder, in that order.
						wbxml.start(1286);
						wbxml.send(1287, currMessage.getExchangeId());
						wbxml.send(1288, Folders.getExchangeIdByRowId(mCr, currMessage.getParentFolderRow()));
						wbxml.send(1289, Folders.getExchangeIdByRowId(mCr, currMessage.getNewParentFolderRow()));
						wbxml.end();
					}
				}	// no move message items have been found
				// clear the folder's moved messages flag
				Folders.setFolderHasMovedMessagesFlag(mCr, folderRowId, false);
				// advance to next folder
				foldersWithMoves.moveToNext();
			}
			// end command
			wbxml.end();

			// get the data from the WBXML stream
			ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
			// Closing a ByteArrayOutputStream does nothing after its bytes have been copied.
			postdata.close();
			in.setContentType("application/vnd.ms-sync.wbxml");
			// Without folders, the returned HttpPost has no entity, so callers must be prepared
			// for a body-less request.
			method.setEntity(in);
		}
		
		// close cursors
		if (foldersWithMoves != null) {
			// Closed on the normal return path, whether or not any rows were found.
			foldersWithMoves.close();
		}
		
		// exit
		return method;
	}
	
	/**
	 * Creates a task sync request command as described in [MS-ASCMD]
	 * 
	 * @return the HttpPost
	 */
	private HttpPost BuildSyncTasksCommand() throws IOException {
		// Log level 0 is used only as a trace of this call.
		logV(0, "BuildSyncTasksCommand()");
		
		String uri = ConfigureURI("Sync");
		HttpPost method = ConfigureHttpClient(uri, true);
		
		// create new WBXML data stream
        ByteArrayOutputStream postdata = new ByteArrayOutputStream();
		WbxmlParser wbxml = new WbxmlParser();
		
		// the task list sync key to be used for all tasks
		String tasksSyncKey = Folders.getSyncKeyByType(mCr, 7);
		String tasksFolderId = Folders.getExchangeIdByType(mCr, 7);
		Cursor foldersWithChanges = Folders.getHasLocalChangesOrNeedsSyncSet(mCr, 7);
		// verify that a valid cursor has been returned from DB
		if (foldersWithChanges != null && foldersWithChanges.moveToFirst() && 
			foldersWithChanges.getCount() > 0) {

			// start writing
			wbxml.setOutput(postdata);
			wbxml.start(5);

			// start data
			wbxml.start(28);
			// Each row of the cursor emits one collection element built from the same key and id.
			while (!foldersWithChanges.isAfterLast()) {
				// add class (only if EAS protocol <= 12.0)
				wbxml.start(15);
				// Version 12.0 gets both the class tag here and the newer body options further
				// down, since the two comparisons overlap.
				if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) <= 12.0) {
					wbxml.send(16, "Tasks");
				}
				// add sync key and exchange id
				wbxml.send(11, tasksSyncKey);
				wbxml.send(18, tasksFolderId);
				
				// options and changes are sent only for a non-initial sync key
				if (!tasksSyncKey.equals("0")) {
					// add empty flag tags
					wbxml.send(30);
					wbxml.send(19);
					// add WindowSize and max number of items
					wbxml.send(21, "50");
					// add tasks sync options
					wbxml.start(23);
					// get filter type for task sync options
					wbxml.send(24, mPrefs.getString("tasks_date_range", "0"));
					// add truncation option (new value in protocol >= 12.0)
					// at the moment we do preserve plain text without any extra conversions
					if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
						wbxml.start(4357);
						// Asks for body type "1" truncated at 5120, sent inside the newer options
						// block.
						wbxml.send(4358, "1");
						wbxml.send(4359, "5120");
						wbxml.end();
					} else {
						// add filter truncation option
						wbxml.send(25, "2");
					}
					
					wbxml.send(27, "1");
					// end options
					wbxml.end();
					// invoke sync changes on server
					BuildSyncTasksChanges(wbxml);
				}

				// end folder data
				wbxml.end();

				// advance to next folder with local changes
				foldersWithChanges.moveToNext();
			}
			// end sync data (collections tag)
			wbxml.end();
			// end sync command (sync tag)
			wbxml.end();

			// get the data from the WBXML stream
			ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
			// The bytes are copied into the entity before the stream is closed.
			postdata.close();
			in.setContentType("application/vnd.ms-sync.wbxml");
			method.setEntity(in);
		}
		
		// close cursors
		if (foldersWithChanges != null) {
			foldersWithChanges.close();
		}
		
		// exit
		return method;
	}

/*
 * Builds the HTTP POST requests for sync of email, calendar and contact folders, each body written
 * as WBXML through a WbxmlParser into an in-memory buffer. Each Build*Command method asks Folders
 * for the folders of one kind that have local changes or need a sync, then writes one nested
 * collection element per folder. Contact changes come from a shadow database whose per-record flag
 * bits are updated as each change is written. All methods read the shared preferences, content
 * resolver and shadow database fields, so these must be set before any builder runs. The email and
 * contact-record loops also check mStopSync to end early.
 */
    
    /**
     * Returns a Sync POST for up to maxCollectionCount email folders. It writes options and
     * pending local changes for each folder that already has a sync key, and clears that folder's
     * local-changes flag once its changes are written.
     */
    private HttpPost BuildSyncEmailCommand () throws IOException
    {
    	logV(0, "BuildSyncEmailCommand()");
    	
    	double protocolVersion = Preferences.GetEASProtocolVersionAsNumber(mPrefs);
    	// Upper bound on collections in one request; below protocol 12.0 it is forced to 1, so
    	// each request then carries a single folder.
    	int maxCollectionCount = mPrefs.getInt("eas_max_folder_count", Preferences.DEFAULT_MAX_FOLDERS_TO_SYNC);
    	int currCollectionCount = 0;
    	
    	// Older protocol versions only sync one collection per request
    	if (protocolVersion < 12.0)
    		maxCollectionCount = 1;
    	
        final String uri = ConfigureURI("Sync");
        // The request object exists before the folder query, so it is returned even when nothing
        // is written into it.
        final HttpPost method = ConfigureHttpClient(uri, true);
        final ByteArrayOutputStream postdata = new ByteArrayOutputStream();
        final WbxmlParser wbxml = new WbxmlParser();
        
        Cursor foldersWithChanges = Folders.getHasLocalChangesOrNeedsSyncSet(mCr, 2001);
        
        // moveToFirst() is false on an empty cursor, so no WBXML is started and the returned
        // request has no entity.
        if (foldersWithChanges != null && foldersWithChanges.moveToFirst() && foldersWithChanges.getCount() > 0) {

        	wbxml.setOutput(postdata);
        	// These two outer elements are closed by the two end() calls after the loop; every
        	// start() below must be matched by an end() in the same pass.
        	wbxml.start(5);
        	
        	wbxml.start(28);
        	
        	// A folder that is skipped because of the cap or mStopSync keeps its flags, so it is
        	// picked up again by a later query.
        	while (!foldersWithChanges.isAfterLast() && currCollectionCount < maxCollectionCount && !mStopSync) {
        		
        		final String syncKey = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("sync_key"));
        		final String folderId = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("exchange_id"));
        		final int folderRowId = foldersWithChanges.getInt(foldersWithChanges.getColumnIndex("_id"));
                final int folderType = foldersWithChanges.getInt(foldersWithChanges.getColumnIndex("type"));
                
                wbxml.start(15);
                // The class name is sent only up to 12.0 and body preferences only from 12.0, so
                // at exactly 12.0 the request carries both.
                if ( protocolVersion <= 12.0 )
                    wbxml.send(16, "Email");
                // With sync key "0", only the key and folder id are sent, with no options or
                // changes. The local-changes flag is then not cleared.
                wbxml.send(11, syncKey);
                wbxml.send(18, folderId);
                
                //Special case of sync to request the sync key from server
                if (!syncKey.equals("0")) {
                    //General Section
                    wbxml.send(19);
                    wbxml.send(21, "50");
                    
                    //Options Section
                    wbxml.start(23);
                    //For protocol version 12 and above the options go into body preference blocks:
                    //      Type for plain text e-mail		1
                    // 		Type for HTML e-mail 			2 
                    String dataRange = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("date_range"));
                    String emailSize = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("download_size"));
                    // A per-folder value of "default", in any letter case, falls back to the
                    // shared preference, or to "5" and "4" when the preference is unset.
                    if ( dataRange.equalsIgnoreCase("default") )
                        dataRange = mPrefs.getString("email_date_range", "5");
                    if ( emailSize.equalsIgnoreCase("default") )
                        emailSize = mPrefs.getString("email_data_size", "4");
                    wbxml.send(24, dataRange);
                    if ( protocolVersion >= 12.0 )
                    {
                    	// The size setting is converted to a byte count only when it is not "9";
                    	// for example, "4" becomes "5120". "9" is left as is, and no truncation
                    	// element is then sent in either preference block.
                    	if (!emailSize.equals("9"))
                    		emailSize = getExchange12DataSize(emailSize);
                        wbxml.start(4357);
                        wbxml.send(4358, "1");
                            //Don't send a truncation size for all data
                            if (!emailSize.equals("9"))
                            	wbxml.send(4359, emailSize);
                        wbxml.end(); //End body preferences
                        // No HTML body preference for folders of type 3
                        if ( folderType != 3 ) {
                            wbxml.start(4357);
                                wbxml.send(4358, "2");
                                //Don't send a truncation size for all data
                                if (!emailSize.equals("9"))
                                    wbxml.send(4359, emailSize);
                            wbxml.end();
                        }
                    }
                    else
                        wbxml.send(25, emailSize);
                    wbxml.send(27, "1");
                    wbxml.end(); //END OPTIONS
                    
                    //
                    //BUILD CHANGES
                    //
                    //
                    //Check if there are changes and send them if needed
                    //
                    final List<EASEmail> changedList = new ArrayList<EASEmail>();
                    final int err;
                    // Held only for the call, so other code synchronizing on the same manager
                    // cannot run inside it.
                    synchronized (mEmailMgr)
                    {
                    	err = mEmailMgr.getLocalChangesList(changedList, folderRowId);
                    }
                    // A nonzero result aborts the whole request build; folders already written in
                    // this pass have had their flags cleared.
                    if(err != 0) 
                    	throw new IOException("BuildSyncEmailCommand() - call to getLocalChangesList() failed with ERR: " + err);

                    
                    // The changes block is written only for a non-empty list. Afterwards the
                    // folder's local-changes flag is cleared even when the list was empty, because
                    // the options were sent either way.
                    if(changedList.size() > 0) {
                    	BuildSyncEmailChanges(wbxml, changedList);
                    }
                    
                    //
                    //END BUILD CHANGES SECTION
                    Folders.setFolderHasLocalChangesFlag(mCr, folderRowId, false);
                    logV(0, "E-Mail folder changes: " + Folders.getFolderNameByRowId(mCr, folderRowId) + " (" + folderId + ")");
                }
                // Folders with sync key "0" also count toward the cap.
                currCollectionCount++;
                wbxml.end(); // End Collection
                foldersWithChanges.moveToNext();
        	}
        	
        	wbxml.end(); // End Collections
            wbxml.end(); // End SYNC
                
                // Only now is the buffer complete; every element has been closed before the bytes
                // are copied into the entity.
                ByteArrayEntity in;
                in = new ByteArrayEntity(postdata.toByteArray());
                postdata.close();
                
                in.setContentType("application/vnd.ms-sync.wbxml");
                method.setEntity(in);
            }
        
        // Closed on both the empty path and the filled path; only a thrown exception skips it.
        if (foldersWithChanges != null)
        	foldersWithChanges.close();
        
        // Callers receive the same object whether or not an entity was attached.
        return method;
    	}
    
    //Convert the size preference from the AS 2.5 values to AS 12 truncation sizes
    //values size in bytes
    private String getExchange12DataSize(String emailSize) {
    	String size;
    	// Maps the digits "0" to "8" onto byte counts; for example, "2" gives "1024". Any other
    	// number gives null, and a non-numeric string makes Integer.valueOf throw
    	// NumberFormatException.
    	switch (Integer.valueOf(emailSize)) {
    		case 0:
    			size = "0";
                break;
    		case 1:
    			size = "512";
    			break;
    		case 2:
    			size = "1024";
    			break;
    		case 3:
    			size = "2048";
    			break;
    		case 4:
    			size = "5120";
    			break;
    		case 5:
    			size = "10240";
    			break;
    		case 6:
    			size = "20480";
    			break;
    		case 7:
    			size = "51200";
    			break;
    		case 8:
    			size = "102400";
    			break;
    		default:
    			size = null;
    			break;
    	}
    	return size;
    }
    
  //get data size from a setting
    private int getExchange12DataSizeAsInt(String emailSize) {
    	int size;
    	// Uses the same table as getExchange12DataSize, but returns an int. An unknown setting
    	// such as "9" gives Integer.MAX_VALUE, so it compares as larger than any real size.
    	switch (Integer.valueOf(emailSize)) {
    		case 0:
    			size = 0;
                break;
    		case 1:
    			size = 512;
    			break;
    		case 2:
    			size = 1024;
    			break;
    		case 3:
    			size = 2048;
    			break;
    		case 4:
    			size = 5120;
    			break;
    		case 5:
    			size = 10240;
    			break;
    		case 6:
    			size = 20480;
    			break;
    		case 7:
    			size = 51200;
    			break;
    		case 8:
    			size = 102400;
    			break;
    		default:
    			size = Integer.MAX_VALUE;
    			break;
    	}
    	return size;
    }
    
    /**
     * Builds a Sync POST for every calendar folder with local changes or a pending sync. It has no
     * collection cap and no stop check, so all listed folders are written.
     */
    private HttpPost BuildSyncCalendarCommand () throws IOException
    {
    	logV(0, "BuildSyncCalendarCommand()");
    	
    	final String uri = ConfigureURI("Sync");
    	final HttpPost method = ConfigureHttpClient(uri, true);
    	final ByteArrayOutputStream postdata = new ByteArrayOutputStream();
    	final WbxmlParser wbxml = new WbxmlParser();
    	
    	// Runs the same folder query as the email builder, with a different type argument; the
    	// flow after it is the same.
    	Cursor foldersWithChanges = Folders.getHasLocalChangesOrNeedsSyncSet(mCr, 8);
    	
    	if (foldersWithChanges != null && foldersWithChanges.moveToFirst() && foldersWithChanges.getCount() > 0) {
    		
    		wbxml.setOutput(postdata);
        	wbxml.start(5);
        	
        	wbxml.start(28);
        	
        	// The protocol version is read again from preferences on each pass, rather than once
        	// before the loop as in the email builder.
        	while (!foldersWithChanges.isAfterLast()) {
            	
            	final String syncKey = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("sync_key"));
            	final String folderId = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("exchange_id"));
            	
            	wbxml.start(15);
                if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) <= 12.0 )
                    wbxml.send(16, "Calendar");
            	wbxml.send(11, syncKey);
            	wbxml.send(18, folderId);
            	
                //Special case of sync to request the sync key from server
                if (!syncKey.equals("0")) {
                    //General Section
                    wbxml.send(30);
                    // Compared with the email builder, an extra empty element with token 30 comes
                    // before the shared general section.
                    wbxml.send(19);
                    wbxml.send(21, "50");

                    //Options Section
                    wbxml.start(23);
                    // The date range always comes from the shared preference, defaulting to "4";
                    // there is no per-folder override here.
                    wbxml.send(24, mPrefs.getString("calendar_date_range", "4"));
                    // The truncation size is fixed at 5120 for 12.0 and later, or the raw setting
                    // "4" below that, regardless of user settings.
                    if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0 ) {
                        wbxml.start(4357);
                        wbxml.send(4358, "1");
                            wbxml.send(4359, "5120");
                        wbxml.end();
                    }
                    else {
                        wbxml.send(25, "4");
                    }
                    
                    wbxml.send(27, "1");
                    wbxml.end(); //END OPTIONS
                    
                    //
                    //BUILD CHANGES
                    //
                    //
                    //Check if there are changes and send them if needed
                    //
                    BuildSyncCalendarChanges(wbxml);
                    
                    //
                    //END BUILD CHANGES SECTION
                    
                }
                 
                // Calendar changes are written for every folder with a nonzero key.
                // BuildSyncCalendarChanges receives only the writer, not the folder's cursor row.
                wbxml.end(); // End Collection
                foldersWithChanges.moveToNext();
        	}
        	
        	wbxml.end(); // End Collections
            wbxml.end(); // End SYNC
            
            ByteArrayEntity in;
            in = new ByteArrayEntity(postdata.toByteArray());
            postdata.close();
            
            in.setContentType("application/vnd.ms-sync.wbxml");
            method.setEntity(in);
    	}
    	
    	if (foldersWithChanges != null)
    		foldersWithChanges.close();
    	
		return method;
    }
    
    /**
     * Builds a Sync POST for contact folders. A folder with key "0" gets the list of supported
     * properties; every other folder gets options plus changes from the shadow database.
     */
    private HttpPost BuildSyncContactsCommand() throws IOException {
    	
    	logV(0, "BuildSyncContactsCommand()");
    	
    	final String uri = ConfigureURI("Sync");
    	final HttpPost method = ConfigureHttpClient(uri, true);
    	final ByteArrayOutputStream postdata = new ByteArrayOutputStream();
    	final WbxmlParser wbxml = new WbxmlParser();
    	
    	Cursor foldersWithChanges = Folders.getHasLocalChangesOrNeedsSyncSet(mCr, 9);
    	
    	if (foldersWithChanges != null && foldersWithChanges.moveToFirst() && foldersWithChanges.getCount() > 0) {
    		
    		wbxml.setOutput(postdata);
    		wbxml.start(5);
    		wbxml.start(28);
        	
        	while (!foldersWithChanges.isAfterLast()) {
        		
        		// This is the one builder whose branch uses compareTo rather than equals; for
        		// strings the result is the same.
        		String syncKey = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("sync_key"));
        		final String folderId = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("exchange_id"));
        		
        		wbxml.start(15);
                if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) <= 12.0 )
                    wbxml.send(16, "Contacts");
        	    wbxml.send(11, syncKey);
        	    wbxml.send(18, folderId);
        	    
        	    //Special case of sync to request the sync key from server
    		    if (syncKey.compareTo("0") == 0)
    		    {
    		    	// List of supported contact properties
    		    	wbxml.start(32);
	    		    	
    		    	// These are the same tokens that BuildSyncContactApplicationData and the Donut
    		    	// helpers send, with gaps at the tokens they do not use.
    		    	wbxml.send(269);
    		    	wbxml.send(270);
    		    	wbxml.send(271);
    		    	wbxml.send(272);
    		    	wbxml.send(273);
    		    	wbxml.send(274);
    		    	wbxml.send(275);

    		    	wbxml.send(281);
    		    	wbxml.send(283);
    		    	wbxml.send(284);
    		    	wbxml.send(285);
    		    	wbxml.send(286);
    		    	wbxml.send(287);

    		    	wbxml.send(289);
    		    	wbxml.send(290);
    		    	wbxml.send(291);
    		    	wbxml.send(292);
    		    	wbxml.send(293);

    		    	wbxml.send(295);
    		    	wbxml.send(296);
    		    	wbxml.send(297);
    		    	wbxml.send(298);
    		    	wbxml.send(299);

    		    	wbxml.send(301);
    		    	wbxml.send(302);
    		    	wbxml.send(303);
    		    	wbxml.send(304);
    		    	wbxml.send(305);
    		    	wbxml.send(316);

    		    	wbxml.end(); //END SUPPORTED
    		    }	
    		    else {
    		    	//General Section
                    wbxml.send(30);
                    // Same general section as the calendar builder: token 30, then 19, then a
                    // window of "50".
                    wbxml.send(19);
        	    	wbxml.send(21, "50");
        	    	
        	    	//Options Section
        	    	wbxml.start(23);
        	    	// Contact truncation is fixed at 1024 bytes from 12.0 on, or the setting "2"
        	    	// below it.
        	    	if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0 ) {
                        wbxml.start(4357);
                        wbxml.send(4358, "1");
                            wbxml.send(4359, "1024");
                        wbxml.end();
                    }
                    else {
                        wbxml.send(25, "2");
                    }
                    
        	    	wbxml.send(27, "1");
        	    	wbxml.end(); // End Options
        	    	
        	    	// The shadow query is not tied to the folder, so each contacts folder in the
        	    	// loop re-reads the same record set. Records handled for one folder have new
        	    	// flags by the time the next folder runs.
        	    	Cursor contacts = mContactsShadowDb.getSyncableContactRecords();
        	    	
        	    	if (contacts != null) {
	        	    	try
	        	    	{
	        	    		// The local-changes flag is cleared for every folder of this type, not
	        	    		// just the current one. This happens only when at least one shadow
	        	    		// record exists.
	        	    		if (contacts.moveToFirst()) {
	        	    			
	        	    			//Build out commands for changes
	        	    			BuildSyncContactsChanges(wbxml, contacts);
	        	    			
	        	    			// After creating the contacts command, all pending flags can be removed
	        	    			Folders.setFolderHasLocalChangesFlagByType(mCr, 9, false);
	        	    		}
	        	    	}
	        	    	finally
	        	    	{
	        	    		// The finally block closes the shadow cursor even when building a
	        	    		// change throws.
	        	    		contacts.close();
	        	    	}
        	    	}
    		    }
        		
        		// Closes the collection for both branches above.
        		wbxml.end(); // End Collection
        		foldersWithChanges.moveToNext();
        	}
        	
        	wbxml.end(); // End Collections
    		wbxml.end(); // End Sync

    		ByteArrayEntity in;
            in = new ByteArrayEntity(postdata.toByteArray());
            postdata.close();
            
            in.setContentType("application/vnd.ms-sync.wbxml");
            method.setEntity(in);
    	}
    	
    	if (foldersWithChanges != null)
    		foldersWithChanges.close();
        
    	return method;
    }
    
    /**
     * Walks the shadow records and writes one delete, add or modify element for each flagged
     * record. It then stores the updated flags for each record right away, so a record is not sent
     * twice.
     */
    private void BuildSyncContactsChanges(WbxmlParser wbxml, Cursor contacts) throws IOException
    {
    	// The changes element is opened only on the first record that needs one, so an idle record
    	// set adds no empty block.
    	boolean startedChangesBlock = false;
    	
    	// Column positions are looked up once and reused for every row.
    	final int flagsColumnid = contacts.getColumnIndex("flags");
		final int rowIdColumnid = contacts.getColumnIndex("_id");
		final int deviceIdColumnid = contacts.getColumnIndex("device_id");
		final int exchangeIdColumnid = contacts.getColumnIndex("exchange_id");
    	
    	//Loop through all matching records and send blocks to the server
    	contacts.moveToFirst();
    	// Stopping partway leaves the unvisited records' flags as they were.
    	while(!contacts.isAfterLast()&& !mStopSync) {
    		long flags = contacts.getLong(flagsColumnid);
    		
    		// Kept so the database write below happens only when a branch changed the flags.
    		long originalFlag = flags;
    		
    		//If the contact has been deleted from device, send a delete to server
    		if ((1L & flags) == 1L) {
    			// The delete test comes first, so a record with both bit 1 and bit 0x40 sends only
    			// a delete.
    			String exchangId = contacts.getString(exchangeIdColumnid);
				
    			if (!startedChangesBlock) {
    				wbxml.start(22);
    				startedChangesBlock = true;
    			}
				
				wbxml.start(9);
				wbxml.send(13, exchangId);
				wbxml.end(); // End DELETE
				
				// Bit 0x20 is added and bit 1 stays set. For example, 0x01 becomes 0x21.
				flags |= 0x20L;
    		}
    		//if the contact has been created on the device, send an add to server
			else if ((0x40L & flags) == 64L) {
				// Bit 0x40 is tested only when bit 1 is clear. The add element carries the
				// exchange id from the shadow row.
				String exchangeId = contacts.getString(exchangeIdColumnid);
				long deviceId = contacts.getLong(deviceIdColumnid);
				
				if (!startedChangesBlock) {
    				wbxml.start(22);
    				startedChangesBlock = true;
    			}
				
				wbxml.start(7);
				wbxml.send(12, exchangeId);
				// Contents of the added contact
				wbxml.start(29);
    			BuildSyncContactApplicationData(wbxml, deviceId, true);
    			wbxml.end(); //END APPLICATION DATA
    			wbxml.end(); // Add
    			
    			// Sets bit 0x80 and clears bits 0x40, 4 and 2. For example, 0x42 becomes 0xC2,
    			// which is then masked to 0x80.
    			flags = (flags | 0x80L) & ~0x46L;
			}
    		// Handle editing an existing contact
			//if the client has modified a contact, send the update
			else if ((2L & flags) == 2L) {
				// Reached only when bits 1 and 0x40 are both clear.
				String exchangeId = contacts.getString(exchangeIdColumnid);
				long deviceId = contacts.getLong(deviceIdColumnid);
				
				if (!startedChangesBlock) {
    				wbxml.start(22);
    				startedChangesBlock = true;
    			}
				
				wbxml.start(8);
				wbxml.send(13, exchangeId);
				
				// Modify the sent contact
				wbxml.start(29);
				// The note is included only when bit 4 is set, and bit 4 is tested before it is
				// cleared below.
				BuildSyncContactApplicationData(wbxml, deviceId, ((4L & flags) == 4L));
				wbxml.end(); //END APPLICATION DATA
				wbxml.end(); // Modify
    			
    			// For example, flags 6 become 14 and then 12; because bit 4 is still set, they
    			// become 0x1C and then 0x18, which is 24.
    			flags = (flags | 8L) & ~2L;
    			
    			if ((4L & flags) == 4L) {
    				flags = (flags | 0x10L) & ~4L;
    			}
			}
			
			// Records matching none of the three tests keep their flags and cause no write.
			if (originalFlag != flags) {
				long rowId = contacts.getLong(rowIdColumnid);
				mContactsShadowDb.setRecordFlagsByRowId(rowId, flags);
			}
			
			contacts.moveToNext();
    	}
    	
    	// Ends the changes block only if one was opened, matching the lazy start above.
    	if (startedChangesBlock)
    		wbxml.end(); // End Changes
    }
    
    /**
     * Writes a contact's properties in a fixed order: addresses and names, the picture,
     * organization, email and phone, then the note only when sendNote is true.
     */
    private void BuildSyncContactApplicationData(WbxmlParser wbxml, long deviceId, boolean sendNote) throws IOException
    {
    	// Below SDK 5, addresses and names come from the shadow database's auxiliary record. From
    	// SDK 5 on, they come from the Eclair helper, which reads the content resolver.
    	if (StargateApp.SDK_VERSION < 5) {
    		// When no auxiliary record exists, the address and name properties are left out, but
    		// the rest of the data is still sent.
    		Cursor record = mContactsShadowDb.getAuxDataRecord(deviceId);
    		
    		if (record != null) {
    			try {
    				if (record.moveToFirst()) {
    					
    					// Each column is paired with a token from the supported-properties list
    					// sent for key "0", so the two lists must stay in step.
    					BuildSyncContactStringProperty(wbxml
    									, record.getString(record.getColumnIndex("addr_work_city"))
    									, 269);
    					
    					BuildSyncContactStringProperty(wbxml
    									, record.getString(record.getColumnIndex("addr_work_country"))
    									, 270);
    					
    					BuildSyncContactStringProperty(wbxml
    									, record.getString(record.getColumnIndex("addr_work_zip"))
    									, 271);
    					
    					BuildSyncContactStringProperty(wbxml
    									, record.getString(record.getColumnIndex("addr_work_state"))
    									, 272);
    					
    					BuildSyncContactStringProperty(wbxml
    									, record.getString(record.getColumnIndex("addr_work_street"))
    									, 273);
    					
    					BuildSyncContactStringProperty(wbxml
								, record.getString(record.getColumnIndex("addr_home_city"))
								, 289);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_home_country"))
    							, 290);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_home_zip"))
    							, 291);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_home_state"))
    							, 292);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_home_street"))
    							, 293);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_other_city"))
    							, 301);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_other_country"))
    							, 302);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_other_zip"))
    							, 303);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_other_state"))
    							, 304);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_other_street"))
    							, 305);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("file_as"))
    							, 286);
    					
    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("name_first"))
    							, 287);
    					
    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("name_last"))
    							, 297);
    					
    					BuildSyncContactStringProperty(wbxml 
    							, record.getString(record.getColumnIndex("name_middle"))
    							, 298);
    					
    				}
    			}
    			finally {
    				record.close();
    			}
    		}
    	}
    	else {
    		
    		// The postal data is written before the name data; the Eclair helpers read the content
    		// resolver instead of the shadow database.
    		SyncHandlerHelperEclair.BuildSyncContactPostalData(mCr, deviceId, wbxml);
    		
    		SyncHandlerHelperEclair.BuildSyncContactNameData(mCr, deviceId, wbxml);
    		
		}
		
		// Picture: the binary photo data is sent base64 encoded,
		// an empty element is sent when there is no photo
		byte[] picData = ContactsChangeDetectHandler.getContactPhotoData(mCr, deviceId);
		// A null or zero-length photo still produces an empty element, so the property is always
		// present in the output.
		if (picData != null && picData.length > 0) {
            wbxml.send(316, Base64.encodeBase64(picData));
        }
		else
			wbxml.send(316);
    	
    	// These helpers choose the Donut or Eclair path by SDK version.
    	BuildSyncContactOrganizationData(mCr,  wbxml, deviceId);
    	
		BuildSyncContactEmailData(mCr,  wbxml, deviceId);
		
		BuildSyncContactPhoneData(mCr,  wbxml, deviceId);
		
		// An update without bit 4 leaves the note out entirely; an add always passes true.
		if(sendNote)
			BuildSyncContactNoteData(mCr,  wbxml, deviceId);
    }
    
    /**
     * SDK 4 and below read the old People table. Newer SDKs go through the Eclair helper, which
     * also receives the preferences.
     */
    public void BuildSyncContactNoteData(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException
    {
    	if (StargateApp.SDK_VERSION <= 4) {
    		BuildSyncContactNoteDataDonut(cr, wbxml, contactId);
    	}
    	else
    		SyncHandlerHelperEclair.BuildSyncContactNoteData(cr, wbxml, contactId, mPrefs);
    	
    }
    
    /**
     * Looks up the person by row id and sends the notes column. Nothing is written when no row
     * matches, but an empty element is written when the note is null or empty.
     */
    public void BuildSyncContactNoteDataDonut(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException
    {
    	final Cursor foundPerson = cr.query(
    									Uri.withAppendedPath(
    												Contacts.People.CONTENT_URI, Long.toString(contactId)),
    													new String[]{Contacts.People._ID
    																, Contacts.People.NOTES},
    																null, null, null);
    	if (foundPerson != null) {
    		try {
				if (foundPerson.moveToFirst()) {
					// Index 1 is the notes column, as the projection above sets it.
					String body = foundPerson.getString(1);

					if (body != null && body.length() > 0 ) {
							// Each bare line feed becomes a CR LF pair. For example, "a\nb"
							// becomes "a\r\nb".
							body = body.replace("\n","\r\n");
							// Below 12.0 the note is one plain element; from 12.0 on, it is a body
							// block with type "1" and the text.
							if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) < 12.0 ) {
	                            wbxml.send(265, body);
	                        } else {
	                            wbxml.start(4362);
	                                wbxml.send(4358, "1");
	                                wbxml.send(4363, body);
	                            wbxml.end();
	                        }
					}
					else {
						// The empty case keeps the same shape as the filled case in both protocol
						// branches, just with no content.
						if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) < 12.0 ) {
	                        wbxml.send(265);
	                    } else {
	                        wbxml.start(4362);
	                            wbxml.send(4358, "1");
	                            wbxml.send(4363);
	                        wbxml.end();
	                    }
					}
					
				}
			}
			finally {
				foundPerson.close();
			}
    	}
    }
    
    /**
     * Dispatches on the SDK version in the same way as the note and organization helpers.
     */
    public void BuildSyncContactPhoneData(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException
    {
    	if (StargateApp.SDK_VERSION <= 4) {
    		BuildSyncContactPhoneDataDonut(cr, wbxml, contactId);
    	}
    	else
    		SyncHandlerHelperEclair.BuildSyncContactPhoneData(cr, wbxml, contactId);
    	
    }
    
    /**
     * Reduces all of the person's phone rows to at most four numbers, one per handled type, and
     * sends each one under its own token.
     */
    public void BuildSyncContactPhoneDataDonut(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException
    {
    	// The filter is built by joining the numeric id into the selection string, with no
    	// selection arguments.
    	String personFilter = Contacts.Phones.PERSON_ID + "=" + contactId;
    	
    	final Cursor phoneNumbers = cr.query(Contacts.Phones.CONTENT_URI
    										, new String[]{ Contacts.Phones._ID
    														, Contacts.Phones.NUMBER
    														, Contacts.Phones.TYPE }
    									, personFilter
    									, null
    									, null);
    	if (phoneNumbers != null) {
    		String homeTelNumber = null; 
			String mobileTelNumber = null;
			String businessTelNumber = null;
    		try {
    			String companyMainTelNumber = null;
    			
    			// Keep the first number found for each type
    			phoneNumbers.moveToFirst();
    			// When a type appears more than once, the first row wins, because each slot is
    			// filled only while it is still null.
    			while(!phoneNumbers.isAfterLast()) {
    				int type = phoneNumbers.getInt(2);
    				
    				// Rows of other types are passed over.
    				if (type == Contacts.Phones.TYPE_HOME && homeTelNumber == null)
    					homeTelNumber = phoneNumbers.getString(1);
    				if (type == Contacts.Phones.TYPE_MOBILE && mobileTelNumber == null)
    					mobileTelNumber = phoneNumbers.getString(1);
    				if (type == Contacts.Phones.TYPE_WORK && businessTelNumber == null)
    					businessTelNumber = phoneNumbers.getString(1);
    				if (type == Contacts.Phones.TYPE_FAX_WORK && companyMainTelNumber == null)
    					companyMainTelNumber = phoneNumbers.getString(1);
    				
    				phoneNumbers.moveToNext();
    			}
    			
    			// All four properties are passed even when still null; the work fax number goes
    			// out under token 274.
    			BuildSyncContactStringProperty(wbxml, companyMainTelNumber, 274);
    			BuildSyncContactStringProperty(wbxml, businessTelNumber, 275);
    			BuildSyncContactStringProperty(wbxml, homeTelNumber, 295);
    			BuildSyncContactStringProperty(wbxml, mobileTelNumber, 299);
    		}
    		finally {
    			phoneNumbers.close();
    		}
    	}
    }
    
    /**
     * Sends organization data through the Donut method for SDK 4 and below, or the Eclair helper
     * for later versions.
     */
    public void BuildSyncContactOrganizationData(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException
    {
    	if (StargateApp.SDK_VERSION <= 4) {
    		BuildSyncContactOrganizationDataDonut(cr, wbxml, contactId);
    	}
    	else {
    		SyncHandlerHelperEclair.BuildSyncContactOrganizationData(cr, wbxml, contactId);
    	}
    }


/*
 * Turns local contact, task and calendar rows into WBXML for a sync request, and marks each row it
 * sends. The task and calendar builders each make two passes: first over the deleted-items table,
 * then over the rows flagged dirty. Both passes share one change block, which is opened on the
 * first item written and closed at the end, so the block appears only when something is sent. Each
 * sent row gets a sync mark through the resolver held in mCr, and new items also have their id
 * column preset. Bodies take one of two encodings depending on the stored protocol version, and
 * dates go through the GMT and local string builders.
 */


/**
 * This is the class that generates the data to be sent to the server
 * and handles resulting command responses from the server.
 *
 */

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
	

/*
 * Turns local calendar rows and email state into Exchange ActiveSync WBXML and builds the HTTP
 * requests that carry it. Event rows are read into a DMeetingData by GetMeetingDataFromDB, and
 * their dates are then written as UTC strings. A recurring event's exception rows are read the
 * same way, trimmed against the parent and written in its place. Email changes are walked once to
 * emit commands, and the flag bits that were reported are written back to the email store. Ping
 * and ItemOperations requests get their address from ConfigureURI and their POST body from WBXML
 * written into an in-memory buffer. mStopSync is read inside the loops, so a batch stops adding
 * items once it is set.
 */

/**
 * Extends the Android Handler; the methods shown here build requests and read or update content
 * providers using the per-instance state below.
 */

	/**
	 * Reads the event at the cursor's current row into the provided DMeetingData object
	 * @param dirtyItems - cursor positioned on the event row
	 * @param meetingData - object to fill
	 * @param calDb - calendar content resolver
	 */
	private void GetMeetingDataFromDB(Cursor dirtyItems, DMeetingData meetingData, ContentResolver calDb) {
		// Both dates start as "now" and are always overwritten below, so every branch leaves a
		// defined end.
		Date startDate = new Date();
		Date endDate = new Date();
		Long msec = 0L;
		
		// The caller may reuse one object across rows, for example for every exception of a
		// parent, and mBody and mReminderMinutes are only assigned conditionally below.
		meetingData.Clear();
		meetingData.mUID = dirtyItems.getString(dirtyItems.getColumnIndex("_sync_version"));
		meetingData.mRow_id = dirtyItems.getString(dirtyItems.getColumnIndex("_id"));
		meetingData.mExchange_id = dirtyItems.getString(dirtyItems.getColumnIndex("_sync_id"));
		
		startDate.setTime(dirtyItems.getLong(dirtyItems.getColumnIndex("dtstart")));
		msec = dirtyItems.getLong(dirtyItems.getColumnIndex("dtend"));
		// A zero dtend means no end was stored, so the end is computed from the duration text
		// instead.
		if (msec.longValue() == 0L) {
			// no end time stored, derive it from the duration ("P<n>D" or "P<n>S")
			String duration = dirtyItems.getString(dirtyItems.getColumnIndex("duration"));
			int len = duration.length();
			// Only a leading P with a trailing D or S is recognised, and the digits between are
			// parsed. For example, "P1D" gives start + 86400000 ms and "P3600S" gives start +
			// 3600000 ms, one hour later; any other form yields a zero-length event.
			if (duration.charAt(0) == 'P' && duration.charAt(len - 1) == 'D') {
				int days = Integer.parseInt(duration.substring(1, len - 1));
				// The long literal keeps the product in long arithmetic; in int arithmetic, 25
				// days (2,160,000,000 ms) would already overflow.
				endDate.setTime(startDate.getTime() + days * 86400000L);
			}
			else if (duration.charAt(0) == 'P' && duration.charAt(len - 1) == 'S') {
				int seconds = Integer.parseInt(duration.substring(1, len - 1));
				endDate.setTime(startDate.getTime() + seconds * 1000L);
			}
			else endDate.setTime(startDate.getTime());
		}
		else endDate.setTime(msec);
		
		// Both ends are zeroed to the minute, and BuildMeetingExceptionList later compares these
		// dates with the parent's by exact millisecond value.
		startDate.setSeconds(0);
		endDate.setSeconds(0);
		meetingData.mDateStart = startDate;
		meetingData.mDateEnd = endDate;
		
		// only send the body when it has been changed locally
		if (dirtyItems.getInt(dirtyItems.getColumnIndex("dirtyDescription")) != 0) {
			meetingData.mBody = dirtyItems.getString(dirtyItems.getColumnIndex("description"));
			// Line breaks are sent as CRLF pairs.
			meetingData.mBody = meetingData.mBody.replaceAll("\n", "\r\n");
		}
		meetingData.mAllDay = dirtyItems.getString(dirtyItems.getColumnIndex("allDay"));
		meetingData.mShowTimeAs = dirtyItems.getString(dirtyItems.getColumnIndex("transparency"));
		meetingData.mLocation = dirtyItems.getString(dirtyItems.getColumnIndex("eventLocation"));
		meetingData.mSubject = dirtyItems.getString(dirtyItems.getColumnIndex("title"));
		meetingData.mPrivateFlag = dirtyItems.getString(dirtyItems.getColumnIndex("visibility"));
		
		// The reminder is looked up only when hasAlarm is exactly 1; a negative result from
		// getMeetingReminder leaves mReminderMinutes unassigned here.
		if (dirtyItems.getInt(dirtyItems.getColumnIndex("hasAlarm")) == 1) {
			int reminderMinutes = getMeetingReminder(calDb, meetingData.mRow_id);
			if (reminderMinutes >= 0) meetingData.mReminderMinutes = Integer.toString(reminderMinutes);
		}
		
		String timeZoneID = dirtyItems.getString(dirtyItems.getColumnIndex("eventTimezone"));
		// A missing zone falls back to the device default, so mTZ is non-null after this call,
		// which BuildGMTDateTimeString relies on when reading its raw offset.
		if (timeZoneID != null) meetingData.mTZ = TimeZone.getTimeZone(timeZoneID);
		else meetingData.mTZ = TimeZone.getDefault();
		
		meetingData.mExchangeMeetingStatus = dirtyItems.getInt(dirtyItems.getColumnIndex("exchangeMeetingStatus"));
		// Attendees are attached last, keyed by the same local row id used for the reminder
		// lookup.
		getAttendeesFromDb(calDb, meetingData.mRow_id, meetingData);
	}
	
	/**
	 * Shifts the given date by the local timezone offset when the event is an all-day event.
	 * 
	 * All-day events are set at Midnight by Android's Calendar client, so the
	 * date value has to be shifted depending on which side of GMT the client is on.
	 *   
	 * @param - java.util.Date, modified in place
	 * @param - DMeetingData object
	 */
	private void ConvertTimeToUTCForAllDayEvents(Date myDate, DMeetingData meetingData){			
		// Only the exact string "1" counts as all-day. getTimezoneOffset is in minutes and
		// positive west of GMT; at UTC-5 it returns 300, so 18,000,000 ms are subtracted from the
		// caller's Date.
		if ((meetingData.mAllDay != null) && meetingData.mAllDay.compareTo("1") == 0) 
			myDate.setTime(myDate.getTime() - (myDate.getTimezoneOffset() * 60000L));
	}
	
	/**
	 * Returns a String object in 2445 or 3339 format in UTC time.
	 * 
	 * If an event is an all-day event and its time zone is GMT+/-0, 
	 * the date is first shifted by the local timezone offset.
	 *    
	 * @param java.util.Date
	 * @param DMeetingData
	 * @param boolean is2445 (if false, return 3339 format string)
	 * @return java.util.String
	 */
	private String BuildGMTDateTimeString(Date myDate, DMeetingData meetingData, boolean is2445) {	
		// change time to GMT object
		if (
			// only care if this is an all-day event
			(meetingData != null && meetingData.mAllDay != null) 
			&& Integer.parseInt(meetingData.mAllDay) == 1 
			// and only if the event is in timezone GMT +/- 0
			&& meetingData.mTZ.getRawOffset() == 0) {
			// Shifts in the opposite direction from ConvertTimeToUTCForAllDayEvents and changes
			// the caller's Date in place, so two calls on one Date shift it twice. At UTC+2 the
			// offset is -120, so 7,200,000 ms are removed.
			myDate.setTime(myDate.getTime() + (myDate.getTimezoneOffset() * 60000L));
		}
		// Time is set to the instant, and switchTimezone keeps that instant while recomputing the
		// fields in UTC. format2445 then gives the compact form, and format3339(false) the form
		// that includes the time of day.
		Time gmtTime = new Time();
		gmtTime.set(myDate.getTime());
		// convert to UTC for Sync purposes 
		gmtTime.switchTimezone("UTC");
		if (is2445)
			return gmtTime.format2445();
		else 
			return gmtTime.format3339(false);
	}

	/**
	 * Helper function to build the Exchange exception list from the provided data
	 * @param parentData
	 */
	private void BuildMeetingExceptionList(final WbxmlParser wbxml, final DMeetingData parentData, final ContentResolver calDb) throws IOException {
		// Reused for each exception row's original start time.
		Date originalInstanceDate = new Date();
		
		// search for any 'exception' events on the DB by looking for children of this event
		final Cursor exceptionItems = calDb.query(Calendar.Events.CONTENT_URI,
			null, 
			"(Events.originalEvent = ?)",
			new String [] {parentData.mExchange_id}, null);
		// A null cursor writes nothing, not even an empty exceptions element.
		if (exceptionItems == null) {
			return; // None 
		}
		
		exceptionItems.moveToFirst();
		try {
			// The exceptions element is opened only when at least one child row exists.
			if (exceptionItems.getCount() > 0) {
				// One object is reused for every child; GetMeetingDataFromDB is called first on
				// each pass.
				DMeetingData meetingData = new DMeetingData(null, null);
				wbxml.start(1044); // exceptions
				do {
					GetMeetingDataFromDB(exceptionItems, meetingData, calDb);
					originalInstanceDate.setTime(exceptionItems.getLong(exceptionItems.getColumnIndex("originalInstanceTime")));
					// Copies the seconds field of the parent's start onto the original instance
					// time before it is formatted.
					originalInstanceDate.setSeconds(parentData.mDateStart.getSeconds());
					logV(0, "BuildMeetingExceptionList() - " + " exception on " + originalInstanceDate.toString());
					wbxml.start(1043); // exception
					// exception was deleted
					if (exceptionItems.getInt(exceptionItems.getColumnIndex("eventStatus")) == 2) {
						wbxml.send(1045, "1");
						wbxml.send(1046, BuildGMTDateTimeString(originalInstanceDate, meetingData, true));
					}				
					else { // exception was modified
						wbxml.send(1045, "0");
						wbxml.send(1046, BuildGMTDateTimeString(originalInstanceDate, meetingData, true));
						// remove unchanged critical data for the event, this data should be inherited from parent
						if (meetingData.mSubject.compareTo(parentData.mSubject) == 0) meetingData.mSubject = null;
						if (TextUtils.equals(meetingData.mLocation, parentData.mLocation)) meetingData.mLocation = null;
						if (meetingData.mPrivateFlag.compareTo(parentData.mPrivateFlag) == 0) meetingData.mPrivateFlag = null;
						if (meetingData.mShowTimeAs.compareTo(parentData.mShowTimeAs) == 0) meetingData.mShowTimeAs = null;
						// The reference check comes first so that two null reminders count as
						// equal without calling compareTo on null.
						if (meetingData.mReminderMinutes == parentData.mReminderMinutes || 
								(meetingData.mReminderMinutes != null && parentData.mReminderMinutes != null && 
								meetingData.mReminderMinutes.compareTo(parentData.mReminderMinutes) == 0)) 
							meetingData.mReminderMinutes = null;
						if (meetingData.mAllDay.compareTo(parentData.mAllDay) == 0) meetingData.mAllDay = null;
						// start and end are dropped only when they match the parent
						if (meetingData.mDateEnd.getTime() == parentData.mDateEnd.getTime()) meetingData.mDateEnd = null;
						if (meetingData.mDateStart.getTime() == parentData.mDateStart.getTime()) meetingData.mDateStart = null;
						
						// exceptions are built without the meeting status
						BuildMeetingCommonData(wbxml, meetingData, null, false,
							meetingData.mExchange_id == null || meetingData.mRow_id.compareTo(meetingData.mExchange_id) == 0 ? true : false, true );
					}
					wbxml.end(); // end building the exception body
					
					// Each child's dirty flag is cleared through the provider's clear-dirty URI
					// right after its element is written, inside the loop.
					calDb.update(Uri.withAppendedPath(Calendar.Events.CLEAR_DIRTY_FLAG_URI, meetingData.mRow_id), null, null, null);
				} while (exceptionItems.moveToNext());
				wbxml.end(); // end building the exception list
			}
		}
		finally {
			// Closed in finally, so the cursor is released even when a write throws IOException.
			exceptionItems.close();
		}
	}
	
	/**
	 * Helper function to parse the standard iCalendar rRule string into an Exchange rRule and write it to the wbxml stream
	 * @param String rRuleString - Basic iCal rRule String
	 * 
	 *	rRuleString Format
	 *	FREQ: "DAILY, WEEKLY, MONTHLY, YEARLY"
	 *  INTERVAL: integer of repetitions
	 *  UNTIL: DateStamp (YYYYMMDDThhmmss)
	 *  COUNT: integer
	 *  WKST: "MO, TU, WE, TH, FR, SA, SU"
	 *  BYDAY: "MO, TU, WE, TH, FR, SA, SU" is "+|-" <int>
	 *  BYMONTHDAY: num is "+|-" <integer 1 - 31>
	 *  BYWEEKNO: integer
	 *  BYYEARDAY: integer
	 *  BYMONTH: integer
	 *  BYHOUR: integer
	 *  BYMINUTE: integer
	 */
	@SuppressWarnings("unused")
	private void BuildMeetingRecurrenceRule(WbxmlParser wbxml, String rRuleString, Date startDate)  throws IOException {
		// EventRecurrence parses the RRULE text; its freq, byday, bymonthday and bymonth fields
		// drive every tag below.
		final EventRecurrence rRule = new EventRecurrence();
		rRule.parse(rRuleString);
		
		wbxml.start(1051); // recurrence

		// Determine Recurrence type
		switch (rRule.freq) {
		case 4: // daily
			wbxml.send(1052, "0");
			break;
		// need to resolve difference of monthly repeat by date or day
		case 6: // monthly
			// monthly repeat by date
			if (rRule.bymonthdayCount > 0 && rRule.bymonthday[0] > 0) {
				wbxml.send(1052, "2");
			}
			else { // monthly repeat by day
				wbxml.send(1052, "3");
				if (rRule.byday.length == 0) wbxml.send(1056, String.valueOf(DRecurrenceData.EDaysOfTheWeek.EAnyDayMask.getCode()));
			}
			break;
		case 7: // yearly
			// flag as year repeat by day or by date
			if (rRule.bymonthdayCount > 0 && rRule.bymonthday[0] < 0 || rRule.bydayCount > 0) {
				wbxml.send(1052, "6");
				if (rRule.byday.length == 0) wbxml.send(1056, String.valueOf(DRecurrenceData.EDaysOfTheWeek.EAnyDayMask.getCode()));
			}
			else {
				wbxml.send(1052, "5");
				// send month and day month order values if not specified
				if (rRule.bymonthdayCount == 0) {
					// Missing day and month are taken from the event start. Date.getMonth is
					// 0-based, so a start in March sends 3.
					wbxml.send(1057, String.valueOf(startDate.getDate()));
				}
				if (rRule.bymonthCount == 0) {
					wbxml.send(1059, String.valueOf(startDate.getMonth() + 1));
				}
			}
			break;
		case 5: // weekly
			wbxml.send(1052, "1");
			// A weekly rule zeroes the BYMONTHDAY count, so the month-day and last-week tags
			// further down are skipped for it.
			rRule.bymonthdayCount = 0;
			break;
		}
		
		// Determine recurrence period in terms of intervals
		if (rRule.interval > 1) { wbxml.send(1055, String.valueOf(rRule.interval)); }
		else wbxml.send(1055, "1");
		
		// local bitmask to determine DOW events
		int[] dayofweek = rRule.byday;
		// ORs the Exchange mask for each EventRecurrence weekday value in BYDAY; for example,
		// Monday and Wednesday give the two masks combined. Zero means no weekday matched, and
		// then no tag is sent.
		int dummyInt = 0;
		for(int i = 0; i < dayofweek.length; i++) {
			if (dayofweek[i] == 65536) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDaySundayMask.getCode();
			else if (dayofweek[i] == 131072) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDayMondayMask.getCode();
			else if (dayofweek[i] == 262144) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDayTuesdayMask.getCode();
			else if (dayofweek[i] == 524288) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDayWednesdayMask.getCode();
			else if (dayofweek[i] == 1048576) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDayThursdayMask.getCode();
			else if (dayofweek[i] == 2097152) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDayFridayMask.getCode();
			else if (dayofweek[i] == 4194304) dummyInt |= DRecurrenceData.EDaysOfTheWeek.EDaySaturdayMask.getCode();
		}
		if (dummyInt > 0) wbxml.send(1056, String.valueOf(dummyInt));
		
		// Determine number of occurrences stated in the event
		if (rRule.count > 0) { wbxml.send(1054, String.valueOf(rRule.count)); }
				
		// Determine and set recurrence end time 
		if (rRule.until != null) {
			// A Z is appended to the UNTIL text as parsed.
			wbxml.send(1053, rRule.until + "Z");
		}
		
		// Set repeat date for date repeating events
		if (rRule.bymonthdayCount > 0) {
			// Only a positive first month day is sent here; a negative one is handled by the
			// last-week branch below.
			if (rRule.bymonthday[0] > 0) wbxml.send(1057, String.valueOf(rRule.bymonthday[0]));
		}
		
		// Set repeat month for yearly 
		if (rRule.bymonthCount > 0) {
			wbxml.send(1059, String.valueOf(rRule.bymonth[0]));
		}
		
		// Send week of month for MONTH recurring by Day (2nd Friday of the Month, etc...)
		if (rRule.bydayCount > 0) {
			// A positive first BYDAY ordinal is sent as the week number, and -1 is sent as 5.
			// Other negative ordinals send nothing.
			if (rRule.bydayNum[0] > 0) {
				wbxml.send(1058, String.valueOf(rRule.bydayNum[0]));
			}
			else if (rRule.bydayNum[0] == -1) {
				wbxml.send(1058, "5");
			}
		}
		
		// Check if it's the last week of the month
		else if (rRule.bymonthdayCount > 0 && rRule.bymonthday[0] == -1) {
			wbxml.send(1058, "5");
		}
		
		wbxml.end(); // end recurrence tag
	}
	

	/**
	 * Function to build a list of changes in our local database to send to the server
	 */
	private void BuildSyncEmailChanges(final WbxmlParser wbxml, final List<EASEmail> changedList) throws IOException {
		
		// The commands element is opened by the first message that yields a command and closed at
		// the end only if it was opened, so a list with no changes writes nothing.
		boolean startedChangesBlock = false;
		
		logV(0, "BuildSyncEmailChanges() - # local changes : " + changedList.size());
		
		// The stop flag is checked before each message; messages not reached keep their flags
		// unchanged in the store.
		for (int i = 0; i < changedList.size() && !mStopSync; i ++) {
			EASEmail currMessage = changedList.get(i);
			boolean readLocal, readServer;
			int flagsToUpdate = 0;
			int flagsToUpdateValue = 0;
			
			final int flags = currMessage.getFlags();
			
			// Bit 2 takes priority: such a message gets a delete command, and its read and
			// follow-up bits are not examined.
			if ((flags & 2) == 2) {
				String exchangeId = currMessage.getExchangeId();

				// Only start building the changes block when we have changes to report
				if (!startedChangesBlock) {
					wbxml.start(22); // commands
					startedChangesBlock = true;
				}
				// Delete the email from the server
				wbxml.start(9);
				wbxml.send(13, exchangeId);
				wbxml.end();
				
				// Set flags to update email in local db
				flagsToUpdate |= 0x80;
				flagsToUpdateValue |= 0x80;
			}
			
			else {				
				// The local read state (bit 0x40) is compared with the server read state (bit 1).
				// A mismatch, or bit 0x10000, produces one change command carrying whichever of
				// the two was detected.
				if ((flags & 0x40) == 64) readLocal = true;
				else readLocal = false;
				
				if ((flags & 1) == 1) readServer = true;
				else readServer = false;

				if (readLocal != readServer || (flags & 0x10000) == 65536) {
					// Only start building the changes block when we have changes to report
					if (!startedChangesBlock) {
						wbxml.start(22); // commands
						startedChangesBlock = true;
					}
					// Refer to the email's exchange id
					wbxml.start(8); // change
					wbxml.send(13, currMessage.getExchangeId());
					wbxml.start(29); // application data
					
					// follow-up flag changed
					if ((flags & 0x10000) == 65536) {
						// With bit 0x8000, status 1 is sent with the completion date written
						// twice. With bit 0x4000, status 2 is sent with the subject. With neither,
						// the flag element goes out empty.
						wbxml.start(570);
						if ((flags & 0x8000) == 32768) {
							wbxml.send(571, "1");
							wbxml.send(573, currMessage.getFollowUpType());
							Date completeDate = currMessage.getFollowUpCompleteDate();
							// Long form, for example 2011-01-30T13:23:46.000Z.
							String completeDateStr = BuildDateTimeString(completeDate, false);
							wbxml.send(574, completeDateStr);
							wbxml.send(2315, completeDateStr);
						}
						else if ((flags & 0x4000) == 16384) {
							wbxml.send(571, "2");
							String messageSubject = currMessage.getSubject();
							// A null subject is sent as an empty string.
							wbxml.send(2336, messageSubject == null ? "" : messageSubject);
							wbxml.send(573, currMessage.getFollowUpType());
						}
						wbxml.end(); // follow-up flag
						flagsToUpdate |= 0x40000;
						flagsToUpdateValue |= 0x40000;
					}
					if (readLocal != readServer) {
						if (readLocal) wbxml.send(533, "1");
						else wbxml.send(533, "0");
						flagsToUpdate |= 0x100;
						flagsToUpdateValue |= 0x100;
					}
					wbxml.end(); // application data
					wbxml.end(); // change
				}
				
				// Bit 0x20 adds its own command independently of the change above, so one message
				// can produce both a change and this command.
				if ((flags & 0x20) == 32) {
					// Only start building the changes block when we have changes to report
					if (!startedChangesBlock) {
						wbxml.start(22); // commands
						startedChangesBlock = true;
					}
					wbxml.start(10);
					wbxml.send(13, currMessage.getExchangeId());
					wbxml.end();
					flagsToUpdate |= 0x20000;
					flagsToUpdateValue |= 0x20000;
				}
			}
			
			// The store is touched only when this message produced at least one command.
			if (flagsToUpdate > 0) {
				synchronized (mEmailMgr) {
					mEmailMgr.updateEmailFlagsByLocalId(currMessage.getLocalId(), flagsToUpdate, flagsToUpdateValue);
				}
			}
		} // End of message loop
		
		if (startedChangesBlock) wbxml.end();
	}
	
	/**
	 * Formats Date objects to a date string ending in 'Z':
	 * 	example output - 2011-01-30T13:23:46.000Z (or 20110130T132346Z in compressed form)
	 * 
	 * @param date
	 * @param compressForm
	 * @return String
	 */
	private String BuildDateTimeString(Date date, boolean compressForm) {
		String timeFormat;
		if (compressForm) timeFormat = "yyyyMMdd'T'HHmmss'Z'";
		else timeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		// A new formatter is made per call. No time zone is set on it, so the fields come from the
		// default zone, and the Z is literal pattern text.
		SimpleDateFormat mDateDisplayTime = new SimpleDateFormat(timeFormat);
		return mDateDisplayTime.format(date);
	}
	
	/**
	 * Helper function to build the ping command
	 * @return HttpPost containing a Ping command
	 */
	private HttpPost BuildPingCommand() throws IOException {
		logV(0, "BuildPingCommand() - Interval: " + mPingInterval);
		
		String uri = ConfigureURI("Ping");
		HttpPost method = ConfigureHttpClient(uri, false);
				
		ByteArrayOutputStream postdata = new ByteArrayOutputStream();
		final WbxmlParser wbxml = new WbxmlParser();
		// Used to limit number of folders to push on
		final int maxFolders = mPrefs.getInt("push_max_folders", -1);
		int currFolderCount = 0;
		
		// The cursor is closed only after the request entity has been built.
		final Cursor syncingFolders = Folders.getSyncingEmailFolderSet(mCr);
		
		// Initialize the byte builder with Doctype
        wbxml.setOutput(postdata);
        
        // Build Ping command in Wbxml
        wbxml.start(3333);
    	wbxml.send(3336, Integer.toString(mPingInterval, 10));
        
        // Specify what folders we would like to check for changes in
        wbxml.start(3337);
        
	    // Add Contacts to the ping
	    if (mPrefs.getBoolean("sync_contacts_enabled", true)) {
	    	wbxml.start(3338);
		    wbxml.send(3339, Folders.getExchangeIdByType(mCr, 9));
		    wbxml.send(3340, "Contacts");
		    wbxml.end();
		    currFolderCount ++;
	    }
	    
	    // Add Calendar to the ping
	    if(mPrefs.getBoolean("sync_calendar_enabled", true)){
	    	wbxml.start(3338);
			wbxml.send(3339, Folders.getExchangeIdByType(mCr, 8));
			wbxml.send(3340, "Calendar");
			wbxml.end();
			currFolderCount ++;
	    }

	    // Add Tasks to the ping
	    if(mPrefs.getBoolean("sync_tasks_enabled", true)){
	    	wbxml.start(3338);
			wbxml.send(3339, Folders.getExchangeIdByType(mCr, 7));
			wbxml.send(3340, "Tasks");
			wbxml.end();
			currFolderCount ++;
	    }
		
		if (mPrefs.getBoolean("sync_email_enabled", true)) {
			// Add Syncing Email Folders to Ping
			if (syncingFolders != null && syncingFolders.moveToFirst() && syncingFolders.getCount() > 0) {
				// Email folders are added until the cursor ends, the sync is stopped or the count
				// reaches maxFolders. For example, a limit of 5 with the three other folders on
				// leaves room for 2 email folders.
				while (!syncingFolders.isAfterLast() && !mStopSync && (maxFolders == -1 || currFolderCount < maxFolders)) {
					wbxml.start(3338);
					wbxml.send(3339, syncingFolders.getString(syncingFolders.getColumnIndex("exchange_id"))); 
					wbxml.send(3340, "Email"); 
					wbxml.end();
					currFolderCount ++;
					syncingFolders.moveToNext();
				}
			}
		}
	    
		wbxml.end(); // end folders
	    wbxml.end(); // end ping
	    
        // The buffered WBXML bytes become the POST body, sent with the ActiveSync WBXML content
        // type.
        ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
        
        postdata.close();
        in.setContentType("application/vnd.ms-sync.wbxml");
        
        method.setEntity(in);
        
        if (syncingFolders != null) syncingFolders.close();
        
        return method;
    }
	
	/**
	 * Builds the request for fetching an Email using ItemOperations
	 * @return HttpPost containing a Fetch command
	 */
	private HttpPost BuildItemOperationsFetchEmailCommand(EASEmail message) throws IOException {
		logV(0, "BuildItemOperationsFetchEmailCommand()");
		
		String uri = ConfigureURI("ItemOperations");
		
		HttpPost method = ConfigureHttpClient(uri, false);
		
		ByteArrayOutputStream postdata = new ByteArrayOutputStream();
		final WbxmlParser wbxml = new WbxmlParser();
		
		// Initialize the byte builder with Doctype
        wbxml.setOutput(postdata);
        
        // Build ItemOperations command in Wbxml
        wbxml.start(5125);
        
        // Build fetch request
        wbxml.start(5126);
        // The message's parent folder row id is mapped to that folder's Exchange id for the
        // collection tag.
        String inboxFolderId = Folders.getExchangeIdByRowId(mCr, message.getParentFolderRow());
        
        wbxml.send(5127, "Mailbox");
        wbxml.send(18, inboxFolderId);
        wbxml.send(13, message.getExchangeId());
        wbxml.start(5128); // options
        	// Two body preferences are sent, plain text first and HTML second.
        	wbxml.start(4357); // body preference
        		wbxml.send(4358, "1"); // Plaintext requested
        	wbxml.end(); // body preference
	        
        	wbxml.start(4357); // body preference
        		wbxml.send(4358, "2"); // HTML requested
        	wbxml.end(); // body preference
        wbxml.end(); // options
        wbxml.end(); // fetch
        
        wbxml.end(); // item operations
        
        ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
        
        postdata.close();
        in.setContentType("application/vnd.ms-sync.wbxml");
        
        method.setEntity(in);
        
        return method;
	}
	
	/**
	 * Helper function to create our base URI for EAS
	 * @return String representing the URI
	 */
	private String ConfigureURI(final String easCommand) {
		final StringBuilder uri = new StringBuilder(128);
		// Both settings default to empty strings when absent.
		String userName = mPrefs.getString("user_name_preference", "");
		String serverName = mPrefs.getString("server_preference", "");
		String deviceId = "08111977";
		
		// SSL is on unless the setting is explicitly false.
		if (mPrefs.getBoolean("ssl_preference", true)) {
			uri.append("https://");
		}
		
		else {
			uri.append("http://");
		}
		
		// The lookup holds the SyncEngine monitor. Any RuntimeException, including a null id
		// reaching contains, keeps the fixed default id; otherwise spaces are stripped from the
		// id.
		synchronized (mSyncEngine) {
			try {
				TelephonyManager telMgr = (TelephonyManager)mSyncEngine.getSystemService(Context.TELEPHONY_SERVICE);
				if (telMgr.getDeviceId() != null) deviceId = telMgr.getDeviceId(); // a null id keeps the default
				if (deviceId.contains(" ")) {
					deviceId = deviceId.replaceAll(" ", "");
				}		
			} catch (RuntimeException e) {
				// no telephony service, keep the default device id
			}
		}
		
		// The address is built as scheme, server name and the ActiveSync path, followed by the
		// User, DeviceId and DeviceType query parameters and, when a command is given, Cmd.
		uri.append(serverName);
		uri.append("/Microsoft-Server-ActiveSync?");
		uri.append("User=");
		// The user name goes through StandardizeURLString before it is placed in the query.
		uri.append(StandardizeURLString(userName));
		uri.append("&DeviceId=");
		uri.append(deviceId);
		// The model is reduced to letters and digits; a model made only of other characters
		// becomes empty and falls back to "Android".
		String deviceType = Build.MODEL.replaceAll("[^a-zA-Z0-9]", "");
		if (deviceType == null || deviceType.length() == 0) { // Add a fallback
			deviceType = "Android";
		}
		uri.append("&DeviceType=" + deviceType);
		
		// A null command omits the Cmd parameter entirely.
		if (easCommand != null) {
			uri.append("&Cmd=");
			uri.append(easCommand);
		}
		
		return uri.toString();
	}
	
	/**
	 * Helper function to configure a OPTIONS request to discover Exchange supported versions
	 * @param uri
	 * @return HttpOptions request for the given uri
	 */
	private HttpOptions ConfigureHttpOptions(final String uri) {
		HttpOptions method;
		
		// Never send PolicyKey with an OPTIONS request
		if (mHttpRequestInterceptor == null) {
			mHttpRequestInterceptor = new EASRequestInterceptor(false);
		}
		else mHttpRequestInterceptor.setSendPolicyKey(false);
		
		// The whole URI is passed through StandardizeURLString before the request object is
		// created.
		String s = StandardizeURLString(uri);
        
		method = new HttpOptions(s);
		
		return method;
	}

/*
 * Builds escaped HTTP POST requests, streams attachment downloads into the email manager, and
 * parses WBXML replies for folder sync, settings, GAL search, contacts and calendar sync, and
 * message moves. Each reply parser is a pull loop over the parser's numeric events: 1 start tag, 2
 * end tag, 3 value, 4 end of document. A top-level parser hands a chosen start tag to a nested
 * parser, which reads on until that element's own end tag. All loops share the mStopSync flag, so
 * one bad status stops every loop and leaves mError and mErrorDescription set for the caller.
 * Results go to preferences, the Folders provider, the email manager, the GAL search store and the
 * session's callbacks.
 */


/**
 * Holds per-sync state shared by the request helpers and reply parsers, so one instance serves one
 * session's requests and replies in turn.
 */

    /**
     * Sets the shared interceptor's policy key flag before building the request. The caller can
     * only turn sending off: when it asks to send, the "send_policy_key" preference decides, and
     * that preference defaults to true because the local flag is false.
     */
    private HttpPost ConfigureHttpClient(String uri, boolean sendPolicyKey) {

        boolean tmpSendKey = sendPolicyKey;
        if (tmpSendKey) {
            boolean buildIsHuawei = false;
            tmpSendKey = mPrefs.getBoolean("send_policy_key", !buildIsHuawei);
        }

        if (mHttpRequestInterceptor == null) {
            mHttpRequestInterceptor = new EASRequestInterceptor(tmpSendKey);
        } else {
            mHttpRequestInterceptor.setSendPolicyKey(tmpSendKey);
        }

        // Escape characters that are not allowed in a URL
        String s = StandardizeURLString(uri);
        
        // The request is built from the escaped string, never from the raw uri.
        HttpPost method = new HttpPost(s);
        
        return method;
    }

    /**
     * Marks control characters, space, DEL and everything above ASCII as disallowed, plus the
     * listed characters. '%' is included so the caller can check whether it already starts a valid
     * escape.
     */
    private boolean IsDissallowedURLChar(char ch)
    {
        boolean isDisalowed = false;

        // Only allow printable ASCII
        if (ch <= ' ' || ch >= 0x7f)
            isDisalowed = true;
        else {
            // Unsafe characters that must be escaped
            switch (ch) {
                case '"' : case '<' : case '>' :
                case '%' : case '{' : case '}' :
                case '|' : case '^' :
                isDisalowed = true;
                break;
            }
        }

        return isDisalowed;
    }

    /**
     * Accepts upper and lower case hex digits, so both "%2F" and "%2f" pass as existing escapes.
     */
    private boolean IsHexChar(char ch)
    {
        boolean isHEX = false;

        if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f'))
            isHEX = true;

        return isHEX;
    }

    /**
     * Copies allowed characters unchanged and percent-encodes the rest, leaving valid existing
     * escapes alone. Example: "a b%zz%41" becomes "a%20b%25zz%41". The space becomes %20, the '%'
     * before non-hex "zz" becomes %25, and "%41" is kept as it is.
     */
    private String StandardizeURLString(String uri)
    {
        // Encode any invalid characters or a percent symbol that we may encounter.
        int strLen = uri.length();
        // Sized to the input length only as a starting capacity, since each escaped character adds
        // two or more characters.
        StringBuilder uriEdit = new StringBuilder(strLen);

        for (int i = 0; i < strLen; i++) {
            char currCh = uri.charAt(i);

            if (IsDissallowedURLChar(currCh)) {
                // If we have a percent sign that is already used to escape a value, we don't need to escape it again.
                // However, we need to verify that it is being used correctly.  If it is not used correctly, we will
                // escape it again. We know that it is being used correctly if the next two charaters are HEX values.
                if ((currCh == '%') && ((i + 2) < strLen) && IsHexChar(uri.charAt(i + 1)) && IsHexChar(uri.charAt(i + 2))) {
                    uriEdit.append(currCh);
                    uriEdit.append(uri.charAt(i + 1));
                    uriEdit.append(uri.charAt(i + 2));
                    
                    // Skips the two hex digits just copied; the loop's i++ then moves past the
                    // whole escape.
                    i += 2;
                }
                else {
                    uriEdit.append('%');
                    
                    // toHexString writes no leading zero, so characters below 16 are padded by
                    // hand. Tab (9) becomes "%09" and '"' (34) becomes "%22". The digits are lower
                    // case, so '{' becomes "%7b".
                    if (currCh >= 16)
                        uriEdit.append(Integer.toHexString((int)currCh));
                    else {
                        uriEdit.append('0');
                        uriEdit.append(Integer.toHexString((int)currCh));
                    }
                }
            }
            else {
                uriEdit.append(currCh);
            }
        }

        return uriEdit.toString();
    }


    /**
     * Streams the response body into the email manager in chunks, notifying each
     * IFileDownloadCallback after every chunk. The first nonzero error code from the manager or a
     * callback ends the transfer. The download is always closed with attachmentDownloadComplete,
     * and the method then throws IOException if the final code is nonzero.
     */
    private void parseGetAttachmentReply(HttpResponse response, int messageLocalId, int attachmentRowId) 
    throws IOException, RemoteException {
        int err = 0;
        String contentType = response.getEntity().getContentType().getValue(); 
        // The size is cast to int, so -1 for an unknown length stays negative and is handled
        // below.
        int contentLength = (int)response.getEntity().getContentLength();
        int dataBufferSize;
        if (contentLength < 0) {
            // Initial buffer is contentLength/100, clamped to 1024..16384. Example: 500000 bytes
            // gives 5000, 50000 gives 500 raised to 1024, and an unknown length gives 16384.
            dataBufferSize = 16384;
        } else {
            //Calculate a reasonable size for the data buffer.
            dataBufferSize = Math.min(16384, 
                Math.max(1024, contentLength / 100));
        }
        //Without callbacks, use the largest initial buffer size.
        if (mSyncSession.mCallBackList.isEmpty() && dataBufferSize < 16384) {
            dataBufferSize = 16384;
        }
        // totalBytesRead is declared outside the try so the finally block can report how much was
        // stored, even after an exception.
        byte[] data = new byte[dataBufferSize];
        int totalBytesRead = 0;

        try {
            //Set the download info before writing data, so that the attachment
            //can still be located if the data writing process fails.
            synchronized (mEmailMgr) {
                err = mEmailMgr.setAttachmentDownloadInfo(messageLocalId, attachmentRowId, contentLength, contentType);
            }
            
            //CB info
            for (int i = 0; err == 0 && i < mSyncSession.mCallBackList.size(); i++) {
                if (mSyncSession.mCallBackList.get(i) instanceof IFileDownloadCallback) {
                    IFileDownloadCallback s =
                        (IFileDownloadCallback)mSyncSession.mCallBackList.get(i);
                    err = s.SetAttachmentInfo(
                        mSyncSession.mSparseArrayKey, messageLocalId, attachmentRowId, contentLength, contentType);
                } // End if
            } // End for

            InputStream is = response.getEntity().getContent();
            int numBytesRead = 0;
            // An unknown length becomes Integer.MAX_VALUE, so the loop then ends only on end of
            // stream, an error or a stop request.
            if (contentLength < 0) contentLength = Integer.MAX_VALUE;
             while (!mStopSync && err == 0 && totalBytesRead < contentLength) {
                 // Grows the read size to what the stream reports as available, capped at 65536.
                 // The buffer is only reallocated when it must grow and never shrinks.
                 dataBufferSize = Math.min(65536, 
                     Math.max(dataBufferSize, is.available()));
                 if (dataBufferSize > data.length) {
                     data = new byte[dataBufferSize];
                 }
                 numBytesRead = is.read(data, 0, dataBufferSize);
                 if (numBytesRead > 0) {
                     synchronized (mEmailMgr) {
                         // totalBytesRead is the write offset of this chunk within the attachment,
                         // and it is advanced only after the callbacks have seen the same offset.
                         err = mEmailMgr.setAttachmentFileData(messageLocalId, attachmentRowId, totalBytesRead, numBytesRead, data);
                     }
                     //CB info
                     for (int i = 0; err == 0 && i < mSyncSession.mCallBackList.size(); i++) {
                         if (mSyncSession.mCallBackList.get(i) instanceof IFileDownloadCallback) {
                             IFileDownloadCallback s =
                                 (IFileDownloadCallback)mSyncSession.mCallBackList.get(i);
                             err = s.DataRecieved(
                                 mSyncSession.mSparseArrayKey, messageLocalId, attachmentRowId, totalBytesRead, numBytesRead);
                         } // End if
                     } // End for
                     totalBytesRead += numBytesRead;
                 } else if (numBytesRead == -1) break;
             }  
        } catch (Throwable t) {
            logV(2,
                "parseGetAttachmentReply() - Exception while saving attachment data : " + t.getMessage());
            // Any exception, including one thrown by a callback, is reported to the manager as
            // -1000 rather than propagated.
            err = -1000;
        } finally {
            synchronized (mEmailMgr) {
                // Runs on every path. The manager's return value replaces err, so it decides
                // whether the method throws.
                err = mEmailMgr.attachmentDownloadComplete(messageLocalId, attachmentRowId, totalBytesRead, err);
            }
        } // End try/finally

        if (err != 0) {
            throw new IOException("parseGetAttachmentReply() - failed to store data. Error : " + err);
        }
    }

    /**
     * Reads a folder sync reply, hands folder change elements to parseFolderSyncChanges, and
     * checks the status. It saves the new folder sync key only when the reply did not stop the
     * sync. When the previous key was "0", the first sync, it also checks for the main folders and
     * adds the local ones.
     */
    private void parseFolderSyncReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
        String tag;
        String value = null;

        SharedPreferences.Editor prefEditor = mPrefs.edit();
        // The stored key defaults to "0", which is also the value that marks the first folder sync
        // below.
        String previousFolderSyncKey = mPrefs.getString("fodler_sync_key", "0");
        // Starts as the old key, so a reply without a key value saves the old key back unchanged.
        String newSyncKey = previousFolderSyncKey;
        mNeedFolderSyncCommand = false;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("70e")) {
                        parseFolderSyncChanges(wbxml);
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    // Tag names are hex strings, so a tag such as "70c" is matched here as 1804.
                    switch (Integer.parseInt(tag, 16)) {
                        case 1804: {
                            logV(0, "parseFolderSyncReply() - status : " + value);
                            int status = Integer.parseInt(value);
                            // Status 1 passes and anything above 1 stops the sync. Status 0 or a
                            // negative value passes as well.
                            if(status > 1) {
                                mStopSync = true;
                                mError = -2000;
                                mErrorDescription = "FolderSync bad status : " + status;
                            }
                            break;
                        }
                        case 1810: {
                            logV(0, "parseFolderSyncReply() - Folder Key : " + value);
                            newSyncKey = value;
                            break;
                        }
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
        
        if (!mStopSync) {
            logV(0,
                "parseFolderSyncReply() - Updating Folder Key : " + value);
            prefEditor.putString("fodler_sync_key", newSyncKey);
            prefEditor.commit();
        }
        
        // On the first folder sync, check that the needed folders exist
        // and add the local ones.
        if(!mStopSync && previousFolderSyncKey.equals("0")) {
            String inboxFolderId = Folders.getExchangeIdByType(mCr, 2);
            String calFolderId = Folders.getExchangeIdByType(mCr, 8);
            String contFolderId = Folders.getExchangeIdByType(mCr, 9);
            String tasksFolderId = Folders.getExchangeIdByType(mCr, 7);
            // Missing folders are only reported to the user; they do not stop the sync or set
            // mError.
            if(inboxFolderId == null || inboxFolderId.equals("0")) {
                logU(2, R.string.sync_err_inbox_missing);
            }
            if(contFolderId == null || contFolderId.equals("0")) {
                logU(2, R.string.sync_err_contacts_missing);
            }
            if(calFolderId == null || calFolderId.equals("0")) {
                logU(2, R.string.sync_err_calendar_missing);
            }
            if(tasksFolderId == null || tasksFolderId.equals("0")) {
                logU(2, R.string.sync_err_tasks_missing);
            }

            int allFoldersId = Folders.getRowIdByType(mCr, 2002);
            // Each local folder is added only when no row of its type exists, so running this
            // again does not create duplicates.
            if(allFoldersId < 0) {
                Folders.addFolder(
                    mCr, mSyncEngine.getString(R.string.all_folders), "", "0", 2002, "");
            }
            
            int draftsFolderId = Folders.getRowIdByType(mCr, 1001);
            if(draftsFolderId < 0) {
                Folders.addFolder(mCr,
                    mSyncEngine.getString(R.string.local_drafts_folder_name), "", "0", 1001, "");
            }
        }
    }

    /**
     * Reads a settings reply and hands each user information element to
     * parseSettingsUserInformation with the same editor. That editor is committed once at the end,
     * even when the sync was stopped part way.
     */
    private void parseSettingsGetEmailReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
        String tag;
        String value = null;

        SharedPreferences.Editor prefEditor = mPrefs.edit();
        mNeedSettingsGetEmailCommand = false;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("121d")) {
                        parseSettingsUserInformation(wbxml, prefEditor);
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    // The status is only logged here and never checked.
                    switch (Integer.parseInt(tag, 16)) {
                        case 4614:
							logV(0, "parseSettingsGetEmailReply() - status : " + value);
                            break;
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
        prefEditor.commit();
    }

    /**
     * Called just after the start tag of the user information element has been read. inToken
     * counts nested start tags, so an end tag seen at depth 0 closes this element. Email values
     * are joined with ", ", so the values "a" and "b" become "a, b". They are written to the
     * editor only when the status was 1.
     */
    private void parseSettingsUserInformation(WbxmlParser wbxml, SharedPreferences.Editor prefEditor)
    	throws IOException {
        String tag;
        String value = null;
        String emails = null;
        int inToken = 0;
        int status = 0;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                	inToken++;
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 4614:
							logV(0, "parseSettingsUserInformation() - status : " + value);
							// Integer.valueOf throws NumberFormatException on a non-numeric
							// status, and that exception leaves this method.
							status = Integer.valueOf(value);
                            break;
                        case 4639:
                        	if (emails == null) {
                        		emails = value;
                        	} else {
                        		emails += ", " + value;
                        	}
                        	break;
                    }
                    break;
                    
                case 2: // end tag
                	if (inToken == 0) {
                		done = true;
	                    if (status == 1) {
							logV(0, "parseSettingsUserInformation() - emails : " + emails);
							prefEditor.putString("my_email_address", emails);
	                    }
                	} else {
                		inToken--;
                	}
                    break;

            }
        }
    }

    /**
     * Reads a GAL search reply, delegating each results element to parseGALSearchResults. Any
     * status other than 1 stops the sync with -2000.
     */
    private void parseGALSearchReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
        String tag;
        String value = null;

        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("f07")) {
                        parseGALSearchResults(wbxml);
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 3852:
							logV(0, "parseGALSearchReply() - status : " + value);
                            int status = Integer.parseInt(value);
                            switch(status) {
                                case 1:
                                    break;
                                default:
                                    mStopSync = true;
                                    mError = -2000;
                                    mErrorDescription = "GAL Search bad status : " + status;
                                    break;
                            }
                            break;
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
    }

    /**
     * Reads one results element. Each contact element is handed to parseGALSearchContact, which
     * reads through its own end tag, so contact start tags are not counted in inToken. At the
     * closing end tag it records the total with state 1 for this session's key. If a bad status
     * stops the loop first, that record is never written.
     */
    private void parseGALSearchResults(WbxmlParser wbxml) throws IOException {
        String tag;
        int inToken = 0;
        int total = 0;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("f0f")) {
                        parseGALSearchContact(wbxml);
                    } else {
                    	inToken++;
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    String value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 3852:
							logV(0, "parseGALSearchResults() - status : " + value);
							int status = Integer.parseInt(value);
			                if(status > 1) {
			                    mStopSync = true;
			                    mError = -2000;
			                    mErrorDescription = "GAL search bad status : " + status;
			                }
                            break;
                        case 3856:
							// total stays 0 when the element carries no total value.
							total = Integer.parseInt(value);
							break;
                    }
                    break;
                    
                case 2: // end tag
                	if (inToken == 0) {
                		done = true;
            			mSyncSession.mGALSearchDb.updateSearchResult(
            				mSyncSession.mSparseArrayKey, 1, total);
                	} else {
                		inToken--;
                	}
                	break;
            }
        }
    }

    /**
     * Collects one contact's fields and stores them at the element's closing end tag. A field that
     * appears twice keeps its last value, and a field that never appears is stored as null. If the
     * sync is stopped before that end tag, nothing is stored.
     */
    private void parseGALSearchContact(WbxmlParser wbxml) throws IOException {
        String tag;
        String value = null;
        String display_name = null;
        String work_phone = null;
        String office = null;
        String title = null;
        String company = null;
        String alias = null;
        String first_name = null;
        String last_name = null;
        String home_phone = null;
        String mobile_phone = null;
        String email = null;
        int inToken = 0;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                	inToken++;
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 4101:
                        	display_name = value;
                        	break;
                        case 4102:
                        	work_phone = value;
                        	break;
                        case 4103:
                        	office = value;
                        	break;
                        case 4104:
                        	title = value;
                        	break;
                        case 4105:
                        	company = value;
                        	break;
                        case 4106:
                        	alias = value;
                        	break;
                        case 4107:
                        	first_name = value;
                        	break;
                        case 4108:
                        	last_name = value;
                        	break;
                        case 4109:
                        	home_phone = value;
                        	break;
                        case 4110:
                        	mobile_phone = value;
                        	break;
                        case 4111:
                        	email = value;
                            break;
                    }
                    break;
                    
                case 2: // end tag
                	if (inToken == 0) {
                		done = true;
                		mSyncSession.mGALSearchDb.storeContactData(
                			mSyncSession.mSparseArrayKey, 0, display_name, work_phone, office,
                			title, company, alias, first_name, last_name, 
                			home_phone, mobile_phone, email);
                	} else {
                		inToken--;
                	}
                	break;
            }
        }
    }

    /**
     * Reads a contacts sync reply, delegating each "f" element to parseSyncContactsFolderChanges.
     * Any status other than 1 stops the sync with -2002.
     */
    private void parseSyncContactsReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
        String tag;
        String value = null;
        
        mNeedSyncContactsCommand = false;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("f")) {
                        parseSyncContactsFolderChanges(wbxml);
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 14:
							logV(0, "parseSyncContactsReply() - status : " + value);
							int status = Integer.parseInt(value);
			                switch(status) {
				                case 1:
				                    break;
				                default:
				                	mStopSync = true;
				                	mError = -2002;
				                	mErrorDescription = "Contacts sync bad status : " + status;
				                    break;
			                }
                            break;
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
    }
    
    /**
     * Reads a calendar sync reply. It has the same structure as parseSyncContactsReply, but
     * delegates to parseSyncCalendarFolderChanges and uses error code -2005.
     */
    private void parseSyncCalendarReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
        String tag;
        String value = null;
        
        mNeedSyncCalendarCommand = false;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("f")) {
                        parseSyncCalendarFolderChanges(wbxml);
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 14:
							logV(0, "parseSyncCalendarReply() - status : " + value);
							int status = Integer.parseInt(value);
			                switch(status) {
				                case 1:
				                    break;
				                default:
				                	mStopSync = true;
				                	mError = -2005;
				                	mErrorDescription = "Calendar sync bad status : " + status;
				                    break;
			                }
                            break;
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
    }
    
    /**
     * Skips every element except "50a", which is handed to parseMoveMessageReply. The loop runs
     * until the end of the document, so a reply can report several moves.
     */
    private void parseMoveMessagesReply(WbxmlParser wbxml) throws IOException {
        String tag;
        
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("50a")) {
                        parseMoveMessageReply(wbxml);
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
    }
    
    /**
     * Reads one move result until its closing end tag or the end of the document. Status 3 or 4 is
     * accepted and any other status stops the sync with -2007. A status value that never appears
     * leaves status at 0, so nothing is reported.
     */
    private void parseMoveMessageReply(WbxmlParser wbxml) throws IOException {
        String tag;
        String value;

        int status = 0;
        int inToken = 0;
        String srcExchangeId = null;
        String destExchangeId = null;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
            
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                    case 1287:
                        srcExchangeId = value;
                        break;
                    case 1292:
                        destExchangeId = value;
                        break;
                    case 1291:
                        logV(0, "parseMoveMessageReply() - status : " + value);
                        status = Integer.parseInt(value);
                        switch(status) {
                            case 3:
                            case 4:
                                break;
                            default:
                                mStopSync = true;
                                mError = -2007;
                                mErrorDescription = "Message Move bad status : " + status;
                                break;
                        }
                        break;
                    }
                    break;
                
                case 1: // start tag
                    inToken++;
                    break;
                    
                case 2: // end tag
                    if (inToken == 0) {
                        done = true;
                    } else {
                        inToken--;
                    }
                    break;

                case 4: // end of document
                    done = true;
                    break;
            }
        }

        // The move is reported complete only with an accepted status and both ids present. A
        // result missing either id is dropped without any error.
        if ((status == 3 || status == 4)
            && srcExchangeId != null && destExchangeId != null) {
            synchronized (mEmailMgr) {
                mEmailMgr.messageMoveComplete(true, srcExchangeId, destExchangeId);
            }
        }
    }

/*
 * Parses server replies for email sync, item fetch, ping and provisioning from a WbxmlParser event
 * stream, and turns them into command flags, error codes and SharedPreferences entries. Each parse
 * method loops on nextEvent until end of document (4) or until mStopSync is set. Start tags are
 * matched by their name, while text events have their tag name read as hexadecimal and switched
 * on. Pending-command flags written here, such as mNeedSyncEmailCommand and
 * mNeedFolderSyncCommand, are left for later sync runs to act on, and mError with
 * mErrorDescription record why a parse stopped. Provisioning runs in two stages: the policy pass
 * stores keys and settings and then acknowledges, and the acknowledgement pass stops if policies
 * changed.
 */


/**
 * Extends android.os.Handler; the private parse methods share state only through the fields below.
 */

	// parser events: 1 = start tag, 2 = end tag, 3 = text, 4 = end of document
	private void parseSyncEmailReply(WbxmlParser wbxml) throws NumberFormatException, IOException,
			RemoteException {
		// Cleared first, so only a status-4 retry or folders still flagged below can request
		// another email sync.
		mNeedSyncEmailCommand = false;

		boolean done = false;
		while (!done && !mStopSync) {
			int event = wbxml.nextEvent();
			switch (event) {
			case 1: {
				String name = wbxml.getTagName();

				// The "f" element is handed to parseSyncEmailFolderChanges, which reads the folder
				// changes within it.
				if (name.equals("f")) {
					parseSyncEmailFolderChanges(wbxml);
				}
			}
				break;

			case 3: {
				int intVal = 0;
				String tagName = wbxml.getTagName();
				String val = wbxml.getValue();

				// Text tag names are hex token codes, so "e" becomes 0x0E; a name that is not hex
				// throws NumberFormatException out of the method.
				intVal = Integer.parseInt(tagName, 16);

				switch (intVal) {
				case 0x0E: { // status
					logV(0, "parseSyncEmailReply() - status : " + val);
					int i = Integer.parseInt(val);
					switch (i) {
					case 1:
						break;

					// With a max protocol of 14.0 or more and a folder limit not already 1, the
					// limit is set to 1 and a resend is requested. Otherwise control falls into
					// default and sync stops with -2001.
					case 4: {
						// retry with a single folder per sync on EAS 14.0 and up
						if (Preferences.GetMaxEASProtocolVersionAsNumber(mPrefs) >= 14.0) {
							int maxFolderSyncCount = mPrefs.getInt("eas_max_folder_count",
									Preferences.DEFAULT_MAX_FOLDERS_TO_SYNC);
							if (maxFolderSyncCount != 1) {
								logV(0,
										"parseSyncEmailReply() - resubmitting email sync command");

								SharedPreferences.Editor prefEditor = mPrefs.edit();
								prefEditor.putInt("eas_max_folder_count", 1);
								prefEditor.commit();

								mNeedSyncEmailCommand = true;
								// Ends the outer loop right away; the break only leaves the status
								// switch.
								done = true;
								break;
							}
						}
						// otherwise falls through to the error
					}
					default:
						mStopSync = true;
						mError = -2001;
						mErrorDescription = "Email sync bad status : " + i;
					}

				}
				}
			}
				break;

			case 4:
				done = true;
				break;
			}
		}

		// sync again if folders are still flagged for sync
		if (!mNeedSyncEmailCommand) {
			// After a normal finish, any row in the cursor keeps an email sync pending. This is
			// skipped when a retry is already requested, and a null or empty cursor leaves the
			// flag false.
			Cursor c = Folders.getHasFlagSet(mCr, 2, 2001);
			if (c != null && c.moveToFirst()) {
				mNeedSyncEmailCommand = (c.getCount() > 0);
			}

			if (c != null)
				c.close();
		}
	}

	private void parseItemOperationsFetchEmailReply(WbxmlParser wbxml)
			throws NumberFormatException, IOException, RemoteException {
		boolean done = false;
		while (!done && !mStopSync) {
			int event = wbxml.nextEvent();
			switch (event) {
			case 1: {
				String name = wbxml.getTagName();

				// Each "1406" element is read as a fetched message, with folder row id 0, no
				// callback, and the remainder downloaded.
				if (name.equals("1406")) {
					// parse email fetch here
					parseAddMessageCommand(wbxml, mEmailMgr, 0 /* inFolderRowId */, false /* callBack */,
							true /* downloadRemainder */);
				}
			}
				break;

			case 3: {
				int intVal = 0;
				String tagName = wbxml.getTagName();
				String val = wbxml.getValue();

				intVal = Integer.parseInt(tagName, 16);

				switch (intVal) {
				case 0x140D: { // status
					logV(0, "parseItemOperationsFetchEmailReply() - status : "
							+ val);
					// Any status other than 1 stops sync with -2004.
					int i = Integer.parseInt(val);
					switch (i) {
					case 1:
						break;
					default:
						mStopSync = true;
						mError = -2004;
						mErrorDescription = "Item Operations bad status : " + i;
					}

				}
				}
			}
				break;

			case 4:
				done = true;
				break;
			}
		}
	}

	/**
	 * Parses the Ping reply from the server
	 * 
	 * @param wbxml
	 * @throws IOException
	 * @throws NumberFormatException
	 */
	private void parsePingReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
		// Carries the status into later elements: interval, folder id and max folder elements are
		// acted on only when they follow the matching status. Elements that arrive before the
		// status see 0 and are ignored.
		int pingStatus = 0;

		boolean done = false;
		while (!done && !mStopSync) {
			int event = wbxml.nextEvent();
			switch (event) {
			case 3: {
				int intVal = 0;
				String tagName = wbxml.getTagName();
				String val = wbxml.getValue();

				intVal = Integer.parseInt(tagName, 16);

				switch (intVal) {
				case 0x0D07: { // ping status
					logV(0, "parsePingReply()  - status : " + val);
					pingStatus = Integer.parseInt(val);
					switch (pingStatus) {
					case 1:
						// HeartBeat interval expired

						// reset the false change notification counts.
						mFailureData.ResetFalseEMailChangeNotificationCount();
						mFailureData.ResetFalseContactsChangeNotificationCount();
						mFailureData.ResetFalseCalendarChangeNotificationCount();
						mFailureData.ResetFalseTasksChangeNotificationCount();

						break;

					case 2:
						// Change notification, the changed folders follow
						break;

					case 5:
						// HeartBeat interval out of range, the new interval
						// follows
						break;

					case 6:
						// too many folders, the maximum folder count follows
						break;

					case 7:
						// run Folder Sync on next sync engine run
						mNeedFolderSyncCommand = true;
						break;

					case 8:
						break;

					default:
						mStopSync = true;
						mError = -2000;
						mErrorDescription = "Ping bad status : " + pingStatus;
					}

				}
					break;

				case 0x0D08: // heartbeat interval
					if (pingStatus == 5) {
						// Setting the delta to 30 makes the end-of-document growth step a no-op,
						// so the server's interval is kept as given. Turning pingStatus into 1
						// makes that branch save the interval.
						mPingInterval = Integer.valueOf(val);
						mPingIntervalDelta = 30; // reset the delta to the
													// minimum 30s
						pingStatus = 1; // treat as a successful heartbeat
						logV(0, "parsePingReply()  - interval set to : "
								+ mPingInterval);
					}
					break;

				case 0x0D0A: // folder id
					if (pingStatus == 2) {
						// The folder type is looked up by server id. A mail type, 9, 8 or 7 picks
						// the command to request, and every listed folder gets its needs-sync flag
						// set whatever its type.
						int tempType = Folders.getTypeByExchangeId(mCr, val);
						if (Folders.isMailType(tempType)) {
							logV(0, "Push changes - Mail needs to sync (" + val
									+ ")");
							mNeedSyncEmailCommand = true;

							// save the false EMail change notification count.
							mFailureData.IncrementFalseEMailChangeNotificationCount();
						} else if (tempType == 9) { // contacts folder
							logV(0, "Push changes - Contacts need to sync ("
									+ val + ")");
							mNeedSyncContactsCommand = true;

							// save the false Contacts change notification count.
							mFailureData.IncrementFalseContactsChangeNotificationCount();
						} else if (tempType == 8) { // calendar folder
							logV(0, "Push changes - Calendar needs to sync ("
									+ val + ")");
							mNeedSyncCalendarCommand = true;

							// save the false Calendar change notification count.
							mFailureData.IncrementFalseCalendarChangeNotificationCount();
						} else if (tempType == 7) { // tasks folder
							logV(0, "Push changes - Tasks need to sync (" + val
									+ ")");
							mNeedSyncTasksCommand = true;

							// save the false Tasks change notification count.
							mFailureData.IncrementFalseTasksChangeNotificationCount();
						}
						Folders.setFolderNeedsSyncFlag(mCr, val, true);
					}

					break;

				case 0x0D0D: // max folders
					if (pingStatus == 6) {
						SharedPreferences.Editor tmpEdit = mPrefs.edit();
						// A value that is not numeric throws before the commit, leaving the stored
						// count unchanged.
						tmpEdit.putInt("push_max_folders", Integer.valueOf(val));
						tmpEdit.commit();

						logV(0,
								"parsePingReply() - max folder count set to : "
										+ Integer.valueOf(val));
					}
				}
			}
				break;

			case 4:
				done = true;
				// Only a heartbeat success (status 1, or status 5 turned into 1) saves the
				// interval, checks local changes for each enabled type, grows the interval and
				// resets the connection timeout; a change notification (2) does none of this.
				if (pingStatus == 1) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt("ping_interval", mPingInterval);
					editor.commit();
					if (mEmailSyncEnabled && hasLocalEmailChanges()) {
						mNeedSyncEmailCommand = true;
					}
					if (mContactsSyncEnabled && hasLocalContactsChanges()) {
						mNeedSyncContactsCommand = true;
					}
					if (mCalendarSyncEnabled && hasLocalCalendarChanges()) {
						mNeedSyncCalendarCommand = true;
					}
					if (mTasksSyncEnabled && hasLocalTasksChanges()) {
						mNeedSyncTasksCommand = true;
					}

					// grow the ping interval after a successful heartbeat
					if (mPingIntervalDelta <= 30) ; // no op
					else {
						mPingIntervalDelta = calculatePingIntervalDeltaIncrease(mPingIntervalDelta);
						mPingInterval += mPingIntervalDelta;
						if (mPingInterval > 25 * 60) {
							mPingInterval = 25 * 60;
							mPingIntervalDelta = 30;
						}
						logV(0, "parsePingReply()  - interval increased to : "
								+ mPingInterval);
					}

					((StargateApp) mSyncEngine.getApplication()).ResetConnectionTimeout();
				}

				break;
			}
		}
	}

	/**
	 * Doubles the step, capped at 900: 300 gives 600, and 600 gives 900 rather than 1200.
	 */
	private int calculatePingIntervalDeltaIncrease(int currentDelta) {
		int nextValue = currentDelta * 2;
		return (nextValue > 900) ? 900 : nextValue;
	}

	private void parseProvisionReply(WbxmlParser wbxml, boolean acknowledgeStage)
			throws IOException {
		// The wipe acknowledgement is deferred until the whole reply has been read.
		boolean wipeRequested = false;

		boolean done = false;
		while (!done && !mStopSync) {
			int event = wbxml.nextEvent();
			switch (event) {
			case 1: {
				String name = wbxml.getTagName();

				// The policy element is consumed by parseProvisionPolicy through its own end tag.
				if (name.equals("e07")) { // policy
					parseProvisionPolicy(wbxml, acknowledgeStage);
				} else if (name.equals("e0c")) { // remote wipe
					logV(2, "parseProvisionReply() - Remote Wipe requested!");
					// Sets state 3, persists "wipe_data", then wipes the session user's data while
					// holding the engine lock.
					mSyncState = 3;
					wipeRequested = true;

					SharedPreferences.Editor prefEditor = mPrefs.edit();
					prefEditor.putBoolean("wipe_data", true);
					prefEditor.commit();

					synchronized (mSyncEngine) {
						((StargateApp) mSyncEngine.getApplication()).WipeData(mSyncSession.mUserId);
					}
				}

			}
				break;

			case 3: {
				int intVal = 0;
				String tagName = wbxml.getTagName();
				String val = wbxml.getValue();

				intVal = Integer.parseInt(tagName, 16);

				switch (intVal) {

				case 0x0E0B: { // status
					logV(0, "parseProvisionReply() - Status: " + val);
					int i = Integer.parseInt(val);
					switch (i) {
					case 1:
						break;

					default:
						mStopSync = true;
						mError = -2003;
						mErrorDescription = "Provision bad status : " + i;
					}

				}
				}
			}
				break;

			case 4:
				done = true;
				break;
			}
		}

		// Sync then stops with -3000, and because mStopSync is now set, no provisioning
		// acknowledgement follows.
		if (wipeRequested) {
			DoWipeAcknowledge();
			mStopSync = true;
			mError = -3000;
			mErrorDescription = "Wipe requested by server";
		}

		// acknowledge the provisioned policies
		if (!mStopSync) {
			// In the first stage this sends the acknowledgement. In the acknowledgement stage,
			// "update_prov_policies" (set by parseXMLProvisionData on SDK 8 and up when a setting
			// changed) stops sync with -1023.
			if (!acknowledgeStage) {
				// this step updates the policy for the ack stage
				DoProvisionAcknowledge();
			} else {

				// acknowledgment stage
				boolean enforceProvisionRequired = mPrefs
						.getBoolean("update_prov_policies", false);

				// if need update polices, there has been a change
				if (enforceProvisionRequired) {
					mStopSync = true;
					mError = -1023;
				}
			}
		}
	}

	private void parseProvisionPolicy(WbxmlParser wbxml, boolean acknowledgeStage)
			throws IOException {
		// Counts open elements inside the policy; called just after the policy start tag, so an
		// end tag seen at depth 0 closes the policy.
		int uiInToken = 0;
		String policyKey = null;

		boolean done = false;
		while (!done && !mStopSync) {
			int event = wbxml.nextEvent();
			switch (event) {
			case 1: {
				uiInToken++;
				String name = wbxml.getTagName();

				// From protocol 12.0, the data element goes to parseProvisionData, which also
				// consumes its end tag, so the increment is undone. Below that, its text arrives
				// as token 0x0E0A and is parsed as XML.
				if (name.equals("e0a")
						&& Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
					parseProvisionData(wbxml);
					// the data node is consumed by parseProvisionData
					uiInToken--;
				}
			}
				break;

			case 2:
				// the end tag of the policy node ends the loop
				if (uiInToken == 0)
					done = true;
				else
					uiInToken--;

				break;

			case 3: {
				int intVal = 0;
				String tagName = wbxml.getTagName();
				String val = wbxml.getValue();

				intVal = Integer.parseInt(tagName, 16);

				switch (intVal) {

				case 0x0E09: { // policy key
					logV(0, "parseProvisionPolicy() - Key : " + val);
					policyKey = val;
				}
					break;

				case 0x0E0B: { // policy status
					logV(0, "parseProvisionPolicy() - Policy Status : " + val);
					int i = Integer.parseInt(val);
					switch (i) {
					case 1:
						break;

					case 2:
						// Statuses 2 and 5 replace the key with "0"; any status other than 1, 2 or
						// 5 stops sync with -2003.
						policyKey = "0";
						break;

					case 5:
						policyKey = "0";
						break;

					default:
						mStopSync = true;
						mError = -2003;
						mErrorDescription = "Policy bad status : " + i;
					}

				}
					break;

				case 0x0E0A: // policy data
					try {
						parseXMLProvisionData(wbxml.getValue());
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
					break;
				}
			}
				break;
			}
		}

		// Runs even when the loop ended on a bad status, and policyKey is still null if no key
		// element arrived.
		SharedPreferences.Editor prefEditor = mPrefs.edit();

		// check for policy changes.
		boolean enforceProvisionRequired = mPrefs.getBoolean("update_prov_policies", false);

		// The flag may have been set during this same call by parseXMLProvisionData. On SDK 8 and
		// up a changed policy's key is only staged as pending; otherwise the pending and active
		// keys both take it.
		if (enforceProvisionRequired && StargateApp.SDK_VERSION >= 8) {
			// there has been a change, store the pending key but don't enforce
			// it.
			prefEditor.putString("pending_policy_key", policyKey);
		} else {
			// no change, or SDK under 8
			prefEditor.putString("pending_policy_key", policyKey);
			prefEditor.putString("policy_key", policyKey);
		}

		prefEditor.commit();
	}

	/**
	 * Reads "parm" elements from an XML string. Only the password-related parameters alter the
	 * defaults; the other settings stay 0 and overwrite any different stored value with 0.
	 */
	private void parseXMLProvisionData(String data) throws XmlPullParserException, IOException {
		logV(0, "parseProvisionData() - DeviceEncryptionEnabled : " + data);
		int allowSimplePassword = 0;
		int alphanumbericPasswordRequired = 0;

		int encryptionEnabled = 0;
		int passwordRecoveryEnabled = 0;

		int docBrowseEnabled = 0;
		int attachmentEnabled = 0;

		int maxAttchmentSize = 0;
		int passwordEnabled = 1;
		int passwordLength = 0;
		int deviceLockTime = 0;
		int numberOfAttempts = 0;
		int passwordExpiration = 0;
		int passwordHistorySize = 0;

		String parm4131Value = "";
		String parm4133Value = "";

		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(data));

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equalsIgnoreCase("parm")) {
					// first attribute is the name, second the value
					String parmName = xpp.getAttributeValue(0);
					String parmValue = xpp.getAttributeValue(1);

					if (parmName.equalsIgnoreCase("4131")) {
						parm4131Value = parmValue;
					} else if (parmName.equalsIgnoreCase("4133")) {
						parm4133Value = parmValue;
					} else if (parmName.equalsIgnoreCase("AEFrequencyType")) {
					} else if (parmName.equalsIgnoreCase("AEFrequencyValue")) {
						// Multiplies the given value by 60, so "5" stores 300.
						deviceLockTime = Integer.parseInt(parmValue) * 60;
					} else if (parmName.equalsIgnoreCase("DeviceWipeThreshold")) {
						numberOfAttempts = Integer.parseInt(parmValue);
					} else if (parmName.equalsIgnoreCase("CodewordFrequency")) {
					} else if (parmName.equalsIgnoreCase("MinimumPasswordLength")) {
						passwordLength = Integer.parseInt(parmValue);
					} else if (parmName.equalsIgnoreCase("PasswordComplexity")) {
						// "0" sets the alphanumeric requirement to 1, and any other value sets it
						// to 0.
						if ((parmValue).equals("0")) {
							alphanumbericPasswordRequired = 1;
						} else {
							alphanumbericPasswordRequired = 0;
						}

						allowSimplePassword = 0;
					}
				}
			}

			eventType = xpp.next();
		}

		// a value of 0 for either parameter turns the password on
		if (!parm4131Value.equals("0") && !parm4133Value.equals("0")) {
			passwordEnabled = 0;
		} else {
			passwordEnabled = 1;
		}

		SharedPreferences.Editor prefEditor = mPrefs.edit();
		boolean updated = false;

		// Each setting is compared with the stored value (default 0) and written only if it
		// differs; changes to the password settings assign updated, while the others are written
		// without it.
		if (mPrefs.getInt("passw_enabled", 0) != passwordEnabled) {
			prefEditor.putInt("passw_enabled", passwordEnabled);
			updated = true;
		}

		if (mPrefs.getInt("alphanumeric_passw_required", 0) != alphanumbericPasswordRequired) {
			prefEditor.putInt("alphanumeric_passw_required", alphanumbericPasswordRequired);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("encryption_enabled", 0) != encryptionEnabled) {
			prefEditor.putInt("encryption_enabled", encryptionEnabled);
		}

		if (mPrefs.getInt("recovery_enabled", 0) != passwordRecoveryEnabled) {
			prefEditor.putInt("recovery_enabled", passwordRecoveryEnabled);
		}

		if (mPrefs.getInt("doc_browse_enabled", 0) != docBrowseEnabled) {
			prefEditor.putInt("doc_browse_enabled", docBrowseEnabled);
		}

		if (mPrefs.getInt("attachment_enabled", 0) != attachmentEnabled) {
			prefEditor.putInt("attachment_enabled", attachmentEnabled);
		}

		if (mPrefs.getInt("passw_length", 0) != passwordLength) {
			prefEditor.putInt("passw_length", passwordLength);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("device_lock_time", 0) != deviceLockTime) {
			prefEditor.putInt("device_lock_time", deviceLockTime);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("number_of_attempts", 0) != numberOfAttempts) {
			prefEditor.putInt("number_of_attempts", numberOfAttempts);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("max_attachment_size", 0) != maxAttchmentSize) {
			prefEditor.putInt("max_attachment_size", maxAttchmentSize);
		}

		if (mPrefs.getInt("allow_simple_passw", 0) != 0) {
			prefEditor.putInt("allow_simple_passw", allowSimplePassword);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("password_expiration", 0) != passwordExpiration) {
			prefEditor.putInt("password_expiration", passwordExpiration);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("passw_history", 0) != passwordHistorySize) {
			prefEditor.putInt("passw_history", passwordHistorySize);
		}

		// This is the only place the flag is written in this code, and only ever to true;
		// parseProvisionPolicy and parseProvisionReply read it.
		if (StargateApp.SDK_VERSION >= 8 && updated) {
			// there has been a change to policies that need to be enforced
			// only on SDK 8 and up
			prefEditor.putBoolean("update_prov_policies", true);
		}

		// One commit writes every changed setting together.
		prefEditor.commit();
	}

/*
 * Parses the WBXML bodies of sync and provisioning responses and applies them to local state. Each
 * parse method reads events from a WbxmlParser until the end tag of the element it was called
 * inside. It counts nested start tags so that it can find that end tag. Text values are switched
 * on their tag name, read as a hexadecimal number. Provisioning values are written to
 * SharedPreferences, and email changes, draft updates and deletions go through EASEmailManager
 * while holding its monitor. All loops share mStopSync, so setting it from any method ends every
 * parse loop at its next event.
 */

    // Reads the provisioning policy values and stores the changed ones in the preferences.
    private void parseProvisionData(WbxmlParser wbxml)
	throws IOException
    {
	String tagName;
	int event;
	boolean done = false, cache_updated = false;
	// Depth of nested elements opened since entry; an end tag at depth 0 closes the element this
	// method was called inside.
	int	inToken = 0;

	// Each policy defaults to 0 when its tag is absent, so a missing policy compares equal to a
	// missing preference and nothing is written for it.
	int	device_password_enabled = 0;
	int	alphanumeric_password_required = 0;
	int	device_encryption_enabled = 0;
	int	password_recovery_enabled = 0;
	int	doc_browse_enabled = 0;
	int	attachments_enabled = 0;
	int	min_device_password_length = 0;
	int	max_inactivity_time_device_lock = 0;
	int	max_device_pass_failed_attempts = 0;
	int	max_attachment_size = 0;
	int	allow_simple_password = 0;
	int	device_password_expiration = 0;
	int	device_password_history = 0;

	// Example: for <A><B>1</B></A> followed by the caller's end tag, the depth goes 1, 2, 1, 0,
	// and only that last end tag sets done.
	while (!done && !mStopSync)    {
	    event = wbxml.nextEvent();
	    switch (event) {
	    case 1: // start tag
		inToken++;
		break;
	    case 2: // end tag
		if (0 == inToken) {
		    done = true;
		} else {
		    inToken--;
		}
		break;
	    case 3: // text
		String temp;

                tagName = wbxml.getTagName();
		temp = wbxml.getValue();

		// The parser gives tag names as hex strings, so "e0e" becomes 3598 here; a value that
		// isn't a decimal integer makes Integer.parseInt throw NumberFormatException out of the
		// method, before any preference is written.
		switch (Integer.parseInt(tagName, 16)) {
		case 3598:
		    logV(0, "parseProvisionData() - DevicePasswordEnabled : " + temp);
		    device_password_enabled = Integer.parseInt(temp);
		    break;
		case 3599:
		    logV(0, "parseProvisionData() - AlphanumericDevicePasswordRequired : " + temp);
		    alphanumeric_password_required = Integer.parseInt(temp);
		    break;
		case 3600:
		    logV(0, "parseProvisionData() - DeviceEncryptionEnabled : " + temp);
		    device_encryption_enabled = Integer.parseInt(temp);
		    break;
		case 3601:
		    logV(0, "parseProvisionData() - PasswordRecoveryEnabled : " + temp);
		    password_recovery_enabled = Integer.parseInt(temp);
		    break;
		case 3602:
		    logV(0, "parseProvisionData() - DocumentBrowseEnabled : " + temp);
		    doc_browse_enabled = Integer.parseInt(temp);
		    break;
		case 3603:
		    logV(0, "parseProvisionData() - AttachmentsEnabled : " + temp);
		    attachments_enabled = Integer.parseInt(temp);
		    break;
		case 3604:
		    logV(0, "parseProvisionData() - MinDevicePasswordLength : " + temp);
		    min_device_password_length = Integer.parseInt(temp);
		    break;
		case 3605:
		    logV(0, "parseProvisionData() - MaxInactivityTimeDeviceLock : " + temp);
		    max_inactivity_time_device_lock = Integer.parseInt(temp);
		    break;
		case 3606:
		    logV(0, "parseProvisionData() - MaxDevicePasswordFailedAttempts : " + temp);
		    max_device_pass_failed_attempts = Integer.parseInt(temp);
		    break;
		case 3607:
		    logV(0, "parseProvisionData() - MaxAttachmentSize : " + temp);
		    max_attachment_size = Integer.parseInt(temp);
		    break;
		case 3608:
		    logV(0, "parseProvisionData() - AllowSimpleDevicePassword : " + temp);
		    allow_simple_password = Integer.parseInt(temp);
		    break;
		case 3609:
		    logV(0, "parseProvisionData() - DevicePasswordExpiration : " + temp);
		    device_password_expiration = Integer.parseInt(temp);
		    break;
		case 3610:
		    logV(0, "parseProvisionData() - DevicePasswordHistory : " + temp);
		    device_password_history = Integer.parseInt(temp);
		    break;
		default:
		    break;
		}
		break;
	    } // end switch (event)
	} // end while (!done)

	// Update shared preferences
	SharedPreferences.Editor prefEditor = mPrefs.edit();

	// Set when a password-related policy differs from the stored value; the branches below assign
	// it instead of OR-ing into it, so the result depends on the last of them that matched.
	cache_updated = false;

	// Each stored value is read with default 0 and written only when it differs, so an unchanged
	// policy leaves its preference untouched.
	if (mPrefs.getInt("passw_enabled", 0) != device_password_enabled) {
	    prefEditor.putInt("passw_enabled", device_password_enabled);
	    cache_updated = true;
	}
	if (mPrefs.getInt("alphanumeric_passw_required", 0) != alphanumeric_password_required) {
	    prefEditor.putInt("alphanumeric_passw_required", alphanumeric_password_required);
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("encryption_enabled", 0) != device_encryption_enabled) {
	    prefEditor.putInt("encryption_enabled", device_encryption_enabled);
	}
	if (mPrefs.getInt("recovery_enabled", 0) != password_recovery_enabled) {
	    prefEditor.putInt("recovery_enabled", password_recovery_enabled);
	}
	if (mPrefs.getInt("doc_browse_enabled", 0) != doc_browse_enabled) {
	    prefEditor.putInt("doc_browse_enabled", doc_browse_enabled);
	}
	if (mPrefs.getInt("attachment_enabled", 0) != attachments_enabled) {
	    prefEditor.putInt("attachment_enabled", attachments_enabled);
	}
	if (mPrefs.getInt("passw_length", 0) != min_device_password_length) {
	    prefEditor.putInt("passw_length", min_device_password_length);
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("device_lock_time", 0) != max_inactivity_time_device_lock) {
	    prefEditor.putInt("device_lock_time", max_inactivity_time_device_lock);
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("number_of_attempts", 0) != max_device_pass_failed_attempts) {
	    prefEditor.putInt("number_of_attempts", max_device_pass_failed_attempts);
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("max_attachment_size", 0) != max_attachment_size) {
	    prefEditor.putInt("max_attachment_size", max_attachment_size);
	}
	if (mPrefs.getInt("allow_simple_passw", 0) != allow_simple_password) {
	    prefEditor.putInt("allow_simple_passw", allow_simple_password);
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("password_expiration", 0) != device_password_expiration) {
	    prefEditor.putInt("password_expiration", device_password_expiration);
	    if (device_password_expiration == 0) { // there is no expiration time
		prefEditor.putLong("password_expiration_time", (long)0);
	    } else { // passw expiration is set in days, convert this to absolute time
		// The (long) cast is needed: 30 days is 30 * 86400000 = 2,592,000,000 ms, which is more
		// than Integer.MAX_VALUE and would overflow in int arithmetic.
		long timeForPasswordExpiration = System.currentTimeMillis() + ((long)device_password_expiration * 86400000L); // # of miliseconds for device_password_expiration days.
		prefEditor.putLong("password_expiration_time", timeForPasswordExpiration);
	    }
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("passw_history", 0) != device_password_history) {
	    prefEditor.putInt("passw_history", device_password_history);
	}

	// The flag is raised only on SDK version 8 or later, and only when cache_updated holds after
	// all the comparisons above.
	if (StargateApp.SDK_VERSION >= 8 && cache_updated) {
	    // password related policies changed and have to be applied again
	    prefEditor.putBoolean("update_prov_policies", true);
	}

	// Nothing reaches the preferences until this commit, so all changes from one provisioning
	// response are written together.
	prefEditor.commit();
    }

    /**
     * Applies a change command for an email: it collects the item's ID, read state and follow-up
     * flags, then updates the stored flags when the enclosing element ends.
     */
    private void parseChangeMessageCommand(WbxmlParser wbxml, EASEmailManager emailMgr)
	throws IOException
    {
	String tagName;
	int event;
	boolean done = false;
	int	inToken = 0;

        String  exchange_id = null;
        boolean	rflag_update = false, is_read = false, is_followup = false;
	int	flagsToChange = 0, flagsToValue = 0;
	int	followup_flags = 0;

	while (!done && !mStopSync)    {
	    event = wbxml.nextEvent();
	    switch (event) {
	    case 1: // start tag
                tagName = wbxml.getTagName();

                // The follow-up element is handed to parseSyncEmailFollowupFlag without counting
                // its depth, so that helper has to consume it through its own end tag, or that end
                // tag would end this command early.
                if (tagName.equals("23a")) {
                    is_followup = true;
                    followup_flags = parseSyncEmailFollowupFlag(wbxml, null);
                    break;
                }

		inToken++;
		break;
	    case 2: // end tag
		if (0 == inToken) {
		    done = true;

                    // apply the changes to the current entry
                    if (exchange_id != null
                        && (is_followup || rflag_update)) {
                        flagsToChange = flagsToValue = 0;
                        if (rflag_update) {
                            // Example: a read status of "1" gives mask 0x41 with value 0x41, and
                            // any other read value gives mask 0x41 with value 0, which clears both
                            // bits.
                            flagsToChange = 0x41;
                            flagsToValue = is_read ? (1 | 0x40) : 0;
                        }
                        if (is_followup) {
                            flagsToChange |= 0x1c000;
                            flagsToValue |= followup_flags;
                        }
                        
                        if (flagsToChange != 0) {
                            try {
                                // Locks the manager so this update is serialized with other code
                                // that synchronizes on the same object.
                                synchronized (emailMgr) {
                                    emailMgr.updateEmailFlagsByExchangeId(exchange_id, flagsToChange, flagsToValue);
                                }
                            } catch (RuntimeException e) {
                                logU(2, R.string.log_exception_thrown_while_processing_item, exchange_id);
                                logV(2, "RuntimeException thrown: " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]");
                                logCrashStack(e);
                            }
                        }
                    }

		} else {
		    inToken--;
		}
		break;
	    case 3: // text
		String temp;

                tagName = wbxml.getTagName();
		temp = wbxml.getValue();

		switch (Integer.parseInt(tagName, 16)) {
		case 533:
		    logV(0, "parseChangeMessageCommand()  - read status : " + temp);
                    // Only the exact text "1" counts as read; any other value still marks the read
                    // state as changed, so it is cleared.
                    if (temp.equals("1")) is_read = true;
                    rflag_update = true;
		    break;
		case 13:
		    logV(0, "parseChangeMessageCommand()  - ID : " + temp);
                    exchange_id = temp;
		    break;
		default:
		    break;
		}
		break;
	    } // end switch (event)
	} // end while (!done)

    }   // end parseChangemessageCommand

    // Applies a change command for an item of the Drafts folder.
    private void parseChangeMessageDraftsCommand(WbxmlParser wbxml, EASEmailManager emailMgr)
	throws IOException
    {
	String tagName;
	int event;
	boolean done = false;
	int	inToken = 0;

	// Starts empty; getEmailByExchangeId fills it when the ID arrives, and each field tag received
	// sets its value on it.
	EASEmail message = new EASEmail();
	int	flags;
	int	attachment_flags;
        int	flags_to_change;
	Date	date_recieved = new Date();
        String  exchange_id = null;

	// flags holds the new bit values and flags_to_change the mask of bits that the command
	// actually carried; bits outside the mask are not touched by the final update.
	flags = attachment_flags = flags_to_change = 0;

	while (!done && !mStopSync) {
	    event = wbxml.nextEvent();
	    switch (event) {
	    case 1: // start tag
                tagName = wbxml.getTagName();

                // Either attachment tag replaces the message's attachment list with a freshly
                // parsed one, and bit 8 enters the mask so the returned attachment bits are
                // applied.
                if (tagName.equals("206")
                    || tagName.equals("110e")) {
                    ArrayList<EASEmailAttachment> attachmentList = new ArrayList<EASEmailAttachment>();

                    attachment_flags = parseSyncEmailAttachments(wbxml, attachmentList);
                    flags |= attachment_flags;
                    flags_to_change |= 8;
                    message.setAttachmentList(attachmentList);
                    break;
                }

                if (tagName.equals("23a")) {
                    // following flag information
                    flags |= parseSyncEmailFollowupFlag(wbxml, message);
                    flags_to_change |= 0x1c000;
                    break;
                }

		inToken++;
		break;
	    case 2: // end tag
		// The command is applied only when its enclosing element closes; if mStopSync was set
		// earlier, the loop exits first and nothing is inserted.
		if (0 == inToken) {
		    done = true;
		    try {
                        synchronized (emailMgr) {
                            emailMgr.insertEmail(message);
                        }
                        // The flag update has its own catch, so a failure there is logged against
                        // the ID and doesn't skip the sleep or reach the outer handler.
                        try {
                            synchronized (emailMgr) {
                                emailMgr.updateEmailFlagsByExchangeId(exchange_id, flags_to_change, flags);
                            }
                        } catch (RuntimeException e) {
                            logU(2, R.string.log_exception_thrown_while_processing_item, exchange_id);
                            logV(2, "RuntimeException thrown (drafts): " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]");
                            logCrashStack(e);
                        }
                        try {
                            // Waits 100 ms after each draft; an interrupt or any other Throwable
                            // from the sleep is ignored.
                            Thread.sleep(100);
                        } catch (Throwable t) {
                        }
                    } catch (RuntimeException e) {
                        logU(2, R.string.log_item_skipped, message.getSubject()+"from "+message.getFromAddr());
                        logV(2, "RuntimeException thrown (drafts): " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]");
                        logCrashStack(e);
                    }
		} else {
		    inToken--;
		}
		break;
	    case 3: // text
		String temp;

                tagName = wbxml.getTagName();
		temp = wbxml.getValue();

		switch (Integer.parseInt(tagName, 16)) {
		case 534:
		    // From protocol version 12.0 on, the address text is stored as received; older
		    // versions split the list and rebuild it through MessageDbAdapter.
		    if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
			message.setToAddr(temp);
		    } else {
			message.setToAddr(MessageDbAdapter.BuildAddressStringFromList(EASEmail.splitEmailList(temp, true)));
		    }
		    break;
		case 532:
		    logV(0, "Subject : " + temp);
		    message.setSubject(temp);
		    break;
		case 524:
		case 4363:
		    logV(0, "Body size : " + temp.length());
                    // Replaces CRLF before lone CR, so "a\r\nb\rc" becomes "a\nb\nc"; the reverse
                    // order would turn each CRLF into two newlines.
                    temp = temp.replace("\r\n", "\n").replace('\r', '\n');
		    message.setMessageBody(temp);
		    break;
		case 527:
		    // A date that fails to parse falls back to the current time instead of leaving the
		    // message undated.
		    date_recieved = ParseDateTime(temp, false);
		    if (null == date_recieved) {
			date_recieved = new Date();
		    }
		    
		    message.setDate(date_recieved);
		    break;
		case 536:
		    logV(0, "From : " + temp);
		    if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
			message.setFromAddr(temp);
		    } else {
			message.setFromAddr(MessageDbAdapter.BuildAddressStringFromList(EASEmail.splitEmailList(temp, true)));
		    }
		    break;
		case 535:
		    if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
			message.setCcAddr(temp);
		    } else {
			message.setCcAddr(MessageDbAdapter.BuildAddressStringFromList(EASEmail.splitEmailList(temp, true)));
		    }
		    break;
		case 530:
		    message.setImportance(Integer.parseInt(temp));
		    break;
		case 13:
		    logV(0, "parseChangeMessageDraftsCommand() - ID : " + temp);
		    exchange_id = temp;
		    
		    // load the existing draft into the message
		    int tempErr = emailMgr.getEmailByExchangeId(exchange_id, message);
		    // -1006 stops the whole sync and records the error, so the draft is neither inserted
		    // nor updated.
		    if (tempErr == -1006) {
			mStopSync = true;
			mError = tempErr;
			mErrorDescription = "Can't find draft message ("+exchange_id+")";
		    }
		    break;
		case 561:
		    Date starttime = ParseDateTime(temp, false);

		    if (null == starttime) {
			starttime = new Date();
		    }
		    message.setMeetingRequestStartTime(starttime);
		    break;
		case 542:
		    Date endtime = ParseDateTime(temp, false);

		    if (null == endtime) {
			endtime = new Date();
		    }
		    message.setMeetingRequestEndTime(endtime);
		    break;
		case 562:
		    message.setMeetingRequestSensitivity(Integer.parseInt(temp));
		    break;
		case 545:
		    message.setMeetingRequestLocation(temp);
		    break;
		case 564:
		    message.setMeetingRequestGlobalObjId(temp);
		    break;
		case 531:
		    logV(0, "Message Class : " + temp);
                    // Compared in lower case so that the server's casing doesn't matter; an
                    // unlisted message class leaves the meeting status unchanged.
                    temp = temp.toLowerCase();
                    if (temp.equals("ipm.schedule.meeting.request")) {
                        message.setMeetingRequestStatus(1);
                    } else if (temp.equals("ipm.schedule.meeting.canceled")) {
                        message.setMeetingRequestStatus(5);
                    } else if (temp.equals("ipm.schedule.meeting.resp.pos")) {
                        message.setMeetingRequestStatus(6);
                    } else if (temp.equals("ipm.schedule.meeting.resp.tent")) {
                        message.setMeetingRequestStatus(7);
                    } else if (temp.equals("ipm.schedule.meeting.resp.neg")) {
                        message.setMeetingRequestStatus(8);
                    }
		    break;
		case 565:
		    message.setThreadTopic(temp);
		    break;
                case 526:
		case 4365:
                    if (temp.equals("1") || temp.equals("true")) {
			logV(0, "TRUNCATED");
			flags |= 4;
                    }
		    // The truncated bit always enters the mask, so a value other than "1" or "true" clears
		    // it on the stored draft.
		    flags_to_change |= 4;
                    break;
                case 533:
		    // As for ordinary messages, bits 0x41 are both set for "1" and both cleared for any
		    // other read value.
		    flags_to_change |= 0x41;
		    if (temp.equals("1")) {
			flags |= (1 | 0x40); 
		    }
                    break;
                case 4358:
                    // Only the value "2" sets 0x200, and any other value clears it, because the
                    // mask bit is always added.
                    if (temp.equals("2")) flags |= 0x200;
		    flags_to_change |= 0x200;
                    break;
		default:
		    break;
		}
		break;
	    } // end switch (event)
	} // end while (!done)


    }   // end parseChangeMessageDraftsCommand

    /**
     * Deletes the email whose ID appears inside the command, once the enclosing element ends; a
     * command without an ID deletes nothing, and a failed delete is logged without stopping the
     * parse.
     */
    private void parseDeleteMessageCommand(WbxmlParser wbxml, EASEmailManager emailMgr) throws IOException {
	String tagName;
	int event;
	boolean done = false;
	int	inToken = 0;

        String  exchange_id = null; 

	while (!done && !mStopSync) {
	    event = wbxml.nextEvent();
	    switch (event) {
	    case 1: // start tag
		inToken++;
		break;
	    case 2: // end tag
		if (0 == inToken) {
		    done = true;

                    if (exchange_id != null) {
                        try {
                            synchronized (emailMgr) {
                                emailMgr.deleteEmail(exchange_id);
                            }
                        } catch (RuntimeException e) {
                            logU(2, R.string.log_exception_thrown_while_processing_item, exchange_id);
                            logV(2, "RuntimeException thrown: " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]");
                            logCrashStack(e);
                        }
                    }
		} else {
		    inToken--;
		}
		break;
	    case 3: // text
		String temp;

                tagName = wbxml.getTagName();
		temp = wbxml.getValue();

		switch (Integer.parseInt(tagName, 16)) {
		case 13:
		    logV(0, "parseDeleteMessageCommand()  - ID : " + temp);
                    exchange_id = temp;
		    break;
		default:
		    break;
		}
		break;
	    }   // end switch(event)
	}   // end while

    }   // end parseDeleteMessageCommand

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



/**
 * Handler subclass whose fields hold the state of one sync pass, shared by all the parse methods
 * below.
 */

	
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
								List<EASEmail.EmailAddress> parsedresult = EASEmail.splitEmailList(val, true);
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
								List<EASEmail.EmailAddress> parsedresult = EASEmail.splitEmailList(val, true);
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
								List<EASEmail.EmailAddress> parsedresult = EASEmail.splitEmailList(val, true);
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

/*
 * Applies sync responses from an Exchange server, read event by event from a WbxmlParser, to the
 * device's contacts and calendar providers. Each parse method walks the stream and counts nested
 * start tags in inToken. It stops at the end tag found at depth zero, which closes the element it
 * was called inside. Add, change and delete commands go to sub-parsers that consume their own
 * closing tag. Calendar values collect in a DMeetingData and are written only when that closing
 * tag arrives. All loops share mStopSync, so one fatal status ends every parse at once.
 */



/**
 * Tag names from the parser are hex strings and are matched as integers after parsing with radix
 * 16. A name of "B" or "0B" gives 11, the sync key case.
 */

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

/*
 * Parses recurrence and meeting-exception elements from a WBXML stream and writes events,
 * attendees and reminders to the calendar content provider; it also reads attendees and reminders
 * back. Each parse loop pulls events from WbxmlParser and tracks nesting depth with a counter. A
 * loop stops when a closing event arrives at depth zero or when mStopSync is set.
 * parseMeetingException fills a DMeetingExceptionData, fills in missing fields from the parent
 * meeting, then inserts the exception as an event linked to the parent. The clear methods delete
 * by the same event_id and originalEvent keys that the insert methods write.
 */

	/**
	 * Holds the meeting fields plus the replaced occurrence's original start and a deleted flag;
	 * it starts as a non-deleted exception with no original start.
	 */
	private class DMeetingExceptionData extends DMeetingData {
		Date mExceptionOrigStartDate;
		boolean mIsDeletedException;
		private DMeetingExceptionData() {
			super();
			mExceptionOrigStartDate = null;
			mIsDeletedException = false;
		}
	}
	
	/**
	 * Copies recognized tag values into rData until the closing event that matches the enclosing
	 * element. inToken counts nested openings, so inner closings decrement it instead of ending
	 * the loop. Unrecognized tags are ignored, and a non-numeric value makes Short.valueOf throw
	 * NumberFormatException, which propagates to the caller.
	 */
	private void parseRecurrenceData( WbxmlParser wbxml, DRecurrenceData rData ) throws IOException {
		int inToken = 0;
		boolean done = false;
		while(!done && !mStopSync){
			switch(wbxml.nextEvent()){
			case 1:
				inToken++;
				break;
			case 2:
				if (inToken == 0 ) {
					done = true;
					break;
				}
				inToken--;
				break;
			case 3:
			{
				String tag = wbxml.getTagName();
				String value = wbxml.getValue();
				// Tag names are parsed as hexadecimal and compared with decimal case labels; a tag
				// name that is not valid hex throws NumberFormatException.
				switch(Integer.parseInt(tag,16)){
				case 1052:
					rData.mType = Short.valueOf(value).shortValue(); break;
				case 1053:
					rData.mUntilTime = value; break;
				case 1054:
					rData.mOccurences = Short.valueOf(value); break;
				case 1055:
					rData.mInterval = Short.valueOf(value); break;
				case 1056:
					rData.mDayOfWeek = Short.valueOf(value).shortValue(); break;
				case 1057:
					rData.mDayOfMonth = Short.valueOf(value); break;
				case 1058:
					rData.mWeekOfMonth = Short.valueOf(value); break;
				case 1059:
					rData.mMonthOfYear = Short.valueOf(value); break;
				}
				break;
			}
			default:
				break;
			}
		}		
	}

	/**
	 * Writes one organizer row with relationship 2, then one row per attendee with relationship 1,
	 * all with status and type 0. When apptId is -1 it writes nothing. Names are read at the same
	 * index as emails, so both lists must have the same length.
	 */
	private void insertAttendees( ContentResolver calDb, long apptId, DMeetingData meetingData )
	{
		if ( apptId == -1L )
			return;
		// organizer row (relationship 2)
		ContentValues eData = new ContentValues();
		eData.put( "event_id", apptId );
		eData.put( "attendeeEmail", meetingData.mOrganizerEmail );
		eData.put( "attendeeName", meetingData.mOrganizerName );
		eData.put( "attendeeStatus", 0 );
		eData.put( "attendeeType", 0 );
		eData.put( "attendeeRelationship", 2 );
		calDb.insert( Calendar.Attendees.CONTENT_URI, eData);

		// attendee rows (relationship 1)
		for( int i = 0; i < meetingData.mAttendeeEmails.size(); ++i )
		{
			eData = new ContentValues();
			eData.put( "event_id", apptId );
			eData.put( "attendeeEmail", meetingData.mAttendeeEmails.get(i) );
			eData.put( "attendeeName", meetingData.mAttendeeNames.get(i) );
			eData.put( "attendeeStatus", 0 );
			eData.put( "attendeeType", 0 );
			eData.put( "attendeeRelationship", 1 );
			calDb.insert( Calendar.Attendees.CONTENT_URI, eData);
		}
	}

	/**
	 * Removes every attendee row of the event, including the organizer row, so a later
	 * insertAttendees does not add duplicates.
	 */
	private void clearOldAttendees( ContentResolver calDb, long apptId )
	{
		calDb.delete( Calendar.Attendees.CONTENT_URI, "event_id = ?", new String[] { String.valueOf(apptId)} );
	}
	
	/**
	 * parseMeetingException stores the parent's mExchange_id in originalEvent, so passing that id
	 * here removes the exceptions written for that parent in this calendar.
	 */
	private void clearOldMeetingExceptions(ContentResolver calDb, long calId, String uId) {
		// call provider to delete old exception events with this UID
		calDb.delete(Calendar.Events.CONTENT_URI, "(originalEvent = ?) and (calendar_id = ?)", new String[] {uId, String.valueOf(calId)});
	}

	private void clearOldMeetingAlarm(ContentResolver calDb, long apptId) {
		calDb.delete(Calendar.Reminders.CONTENT_URI, "event_id = ?", new String[] {String.valueOf(apptId)});
	}

	/**
	 * Inserts a single reminder row with method 1; the minutes string is stored as given.
	 */
	private void addMeetingReminder(ContentResolver calDb, long apptId, String reminderMinutes) {
		ContentValues eData = new ContentValues();
		eData.put("minutes", reminderMinutes);
		eData.put("event_id", apptId);
		eData.put("method", 1);
		calDb.insert(Calendar.Reminders.CONTENT_URI, eData);
	}

	/**
	 * Rebuilds the organizer and attendee lists from stored rows. A row with relationship 2 sets
	 * the organizer fields. Other rows are appended only when their trimmed email is non-empty, so
	 * each name stays paired with its email. Rows are added to whatever the lists already hold.
	 */
	private void getAttendeesFromDb(ContentResolver calDb, String id, DMeetingData mdData)
	{
		Cursor c = calDb.query(Calendar.Attendees.CONTENT_URI, 
				new String[] {"attendeeEmail", 
				"attendeeName", 
				"attendeeRelationship" }, 
				"(Attendees.EVENT_ID = ? )", 
				new String[] {id}, 
				null);
		try {
			if (c != null) {
				int emailCol = c.getColumnIndex("attendeeEmail");
				int nameCol = c.getColumnIndex("attendeeName");
				int relCol = c.getColumnIndex("attendeeRelationship");
				// On an empty cursor this leaves it after the last row, so the loop runs zero
				// times.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String email = c.getString(emailCol);
					if (email != null) email = email.trim();
					String name = c.getString(nameCol);
					int relation = c.getInt(relCol);
					if (relation == 2) {
						mdData.mOrganizerEmail = email;
						mdData.mOrganizerName = name;
					} else if (email != null && !email.equals(""))
					{
						mdData.mAttendeeEmails.add(email);
						mdData.mAttendeeNames.add(name);
					}
					c.moveToNext();
				}
			}
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * Only the first row is read when several exist, and the finally block closes the cursor even
	 * on the early return.
	 */
	private int getMeetingReminder(ContentResolver calDb, String id) {
		// Query reminder table for this event. If not found, return -1.
		// Otherwise return reminderMinutes.
		Cursor rc = calDb.query(Calendar.Reminders.CONTENT_URI,
				new String[] { "minutes" },
				"(Reminders.EVENT_ID = ? )", 
				new String[] {id}, null);
		try {
			if (rc != null && rc.getCount() != 0) {
				rc.moveToFirst();
				return rc.getInt(rc.getColumnIndex("minutes"));
			}
		} 
		finally {
			if (rc != null)
				rc.close();
		}
		return -1;
	}

	/**
	 * Collects one exception from the stream and inserts it when its closing event arrives at
	 * depth zero. Fields the exception omits come from parentMeetingData, so the parent's start
	 * and end dates must already be set.
	 */
	private void parseMeetingException(WbxmlParser wbxml, ContentResolver calDb, long calId, DMeetingData parentMeetingData ) throws IOException {
		int inToken = 0;
		boolean done = false;
		boolean exceptionReminder = false;
		DMeetingExceptionData meetingData = new DMeetingExceptionData();
		while(!done && !mStopSync){
			switch(wbxml.nextEvent()){
			case 1:{
				String tag = wbxml.getTagName();
				// Seeing this opening tag anywhere inside the exception stops the parent's
				// reminder from being inherited, even if no minutes follow.
				if (Integer.parseInt(tag,16)==1060 ) {
					exceptionReminder = true;
				}
				inToken++; 
				break;
			}
			case 2:
				if (inToken == 0 ) {
					done = true;
					// fill in blank spots with info from the parent,
					//	best approximations to use if we don't parse it from the exception
					if (meetingData.mTimeZone == null && parentMeetingData.mTimeZone !=null) meetingData.mTimeZone = parentMeetingData.mTimeZone;
					if (meetingData.mAllDay == null && parentMeetingData.mAllDay !=null) meetingData.mAllDay = parentMeetingData.mAllDay;
					if (meetingData.mBody == null && parentMeetingData.mBody !=null) meetingData.mBody = parentMeetingData.mBody;
					if (meetingData.mSubject == null && parentMeetingData.mSubject !=null) meetingData.mSubject = parentMeetingData.mSubject;
					if (meetingData.mLocation == null && parentMeetingData.mLocation !=null) meetingData.mLocation = parentMeetingData.mLocation;
					if (meetingData.mPrivateFlag == null && parentMeetingData.mPrivateFlag !=null) meetingData.mPrivateFlag = parentMeetingData.mPrivateFlag;
					if (meetingData.mShowTimeAs == null && parentMeetingData.mShowTimeAs !=null) meetingData.mShowTimeAs = parentMeetingData.mShowTimeAs;
					if (!exceptionReminder && meetingData.mReminderMinutes == null && parentMeetingData.mReminderMinutes !=null ) meetingData.mReminderMinutes = parentMeetingData.mReminderMinutes;
					// Without its own start, the exception keeps the original occurrence time.
					if ( meetingData.mDateStart == null ) meetingData.mDateStart = meetingData.mExceptionOrigStartDate;
					if ( meetingData.mDateEnd == null ) {
						meetingData.mDateEnd = new Date();
						// The end keeps the parent's duration: a parent running 10:00 to 11:30 and
						// an exception starting at 14:00 gives an end of 15:30.
						meetingData.mDateEnd.setTime((meetingData.mDateStart.getTime() + (parentMeetingData.mDateEnd.getTime()-parentMeetingData.mDateStart.getTime())));
					}
					if ( meetingData.mIsDeletedException ) 
						logV(0, "delete exception on " + meetingData.mExceptionOrigStartDate);
					else
						logV(0, "exception on " + meetingData.mExceptionOrigStartDate);
					// Called before GetContentData and the dtstart and dtend puts, so any change
					// it makes to meetingData reaches the row.
					ConvertTimeToUTCForAllDayEvents( meetingData.mExceptionOrigStartDate, meetingData );
					ContentValues apptValues = meetingData.GetContentData();
					apptValues.put("calendar_id", Long.toString(calId) );
					apptValues.put("dtend", meetingData.mDateEnd.getTime() );
					apptValues.put("dtstart", meetingData.mDateStart.getTime() );
					// Updates links to MasterEvent
					apptValues.put("originalEvent", parentMeetingData.mExchange_id );
					// The replaced occurrence's start, which ties this row to a single instance of
					// the parent series.
					apptValues.put("originalInstanceTime", meetingData.mExceptionOrigStartDate.getTime() );
					apptValues.put("originalAllDay", parentMeetingData.mAllDay );
					// deleted exceptions are stored as canceled instances
					if ( meetingData.mIsDeletedException ) {
						apptValues.put( "eventStatus", 2);
					} else {
						apptValues.put( "eventStatus", 1);
					}
					if ( meetingData.mReminderMinutes != null ) 
						apptValues.put( "hasAlarm", "1" );
					else
						apptValues.put( "hasAlarm", "0" );
					// associate exception with account
					apptValues.put("_sync_account", mExchangeDataId);
					Uri res = calDb.insert(Calendar.Events.CONTENT_URI, apptValues);
					// Reads the new row's id from the Uri returned by insert.
					long apptId = ContentUris.parseId(res);
					if ( apptId != -1L && !meetingData.mIsDeletedException ) {
						// add the reminder if this is not a deleted exception
						if ( meetingData.mReminderMinutes != null ) {
							addMeetingReminder(calDb, apptId, meetingData.mReminderMinutes);
						}
					}
					// clear the dirty flag
					calDb.update(
							Uri.withAppendedPath(Calendar.Events.CLEAR_DIRTY_FLAG_URI, Long.toString(apptId)),
							null,
							null,
							null);
					// end of insert for exception meeting
				} else {
					inToken--;
				}
				break;
			case 3:
			{
				String tag = wbxml.getTagName();
				String value = wbxml.getValue();
				int tagInt = Integer.parseInt(tag,16);
				// Only tags that saveMeetingValue does not accept reach the exception-specific
				// cases below.
				if ( !saveMeetingValue(tagInt, value, meetingData, true) ) {
					switch(tagInt){
					case 1045:
						// Only the exact value "1" marks the occurrence as deleted; any other
						// value clears the flag.
						if ( value.equals("1") )
							meetingData.mIsDeletedException = true;
						else
							meetingData.mIsDeletedException = false;
						break;
					case 1046:
						meetingData.mExceptionOrigStartDate = ParseDateTime(value, true); break;
					}
				}
			}
			} // end switch
		} // end while
	}


/*
 * Applies contact add-or-update commands, read as a stream of WBXML events, to the Android
 * contacts provider and mirrors each result in a shadow database. parseAddOrUpdateContactCommand
 * collects field values as text events arrive and does all writing when the closing tag of the
 * command is reached. On SDK 4 and below it writes directly through the legacy Contacts API; on
 * later SDKs it queues operations in a SyncHandlerHelperEclair and applies them as a batch. Both
 * paths then store per-section checksums and extra data in mContactsShadowDb. mStopSync is read
 * before every event, so setting it ends parsing early.
 */


/**
 * Extends Handler, but the only behaviour shown is the contact command parser and the state it
 * reads.
 */

	/*
	 * Parses an add-or-update contact command from the server, writes the contact, its phones,
	 * e-mails, addresses, organization, note and picture into the contacts database, then
	 * records checksums in the shadow database.
	 */
	private void parseAddOrUpdateContactCommand(WbxmlParser wbxml, ContentResolver contactsDb, long contactsGroupId) throws IOException {
		int token;
		String tag;
		String value;
		boolean done = false;
    	// Nesting depth below the command element: every start tag increments it, and every end
    	// tag at a depth above zero decrements it; an end tag at zero is the command's own close.
    	int inToken = 0;
		
		String exchange_id = null;
		String client_id = null;
    	String firstName = null;
    	String lastName = null;
    	String middleName = null;

    	String primaryPhone = null;
    	String businessPhone = null;
    	String businessFax = null;
    	String email1 = null, email2 = null, email3 = null;
    	String homePhone = null;
    	String mobilePhone = null;
		String fileAs = null;
		String body = null;
		String companyName = null;
		String jobTitle = null;
		
		String homeAddressCity = null;
		String homeAddressCountry = null;
		String homeAddressPostalCode = null;
		String homeAddressState = null;
		String homeAddressStreet = null;
		
		String workAddressCity = null;
		String workAddressCountry = null;
		String workAddressPostalCode = null;
		String workAddressState = null;
		String workAddressStreet = null;
		
		String otherAddressCity = null;
		String otherAddressCountry = null;
		String otherAddressPostalCode = null;
		String otherAddressState = null;
		String otherAddressStreet = null;
		
		// Defaults to 1, so an item without a status tag is applied; any other value parsed from
		// the status tag skips every write.
		int itemSyncStatus = 1;
		// Set only when a start tag named "1d" appears; without it, the closing step records the
		// id mapping but writes no contact data.
		boolean hasProperties = false;
		// Must be set before the body text arrives, because the warning prefix is added at the
		// moment the body is parsed; a truncation tag that comes after the body has no effect.
		boolean noteIsTruncated = false;
		byte[] pictureData = null;
		
		while (!done && !mStopSync) {
		    token = wbxml.nextEvent();
		    switch (token) {
		        case 1: // start tag
		        	tag = wbxml.getTagName();
		            // Tag names arrive as hex strings, the same form the text case parses with
		            // base 16.
		            if (tag.equals("1d")) {
		            	hasProperties = true;
		            }
		        	inToken++;
		            break;
		        case 2: // end tag
		            if (inToken == 0) {
		                done = true;
		                if (itemSyncStatus == 1) {
		                	// When the server echoed a client contact ID, the shadow row for that
		                	// client id gets the server id; on SDK 5 and later the contact found
		                	// by the server id also gets it as its source id.
		                	if (client_id != null) {
			                	mContactsShadowDb.updateExchangeId(client_id, exchange_id);
			                	if (StargateApp.SDK_VERSION >= 5) {
			                		long contactId = findContactIdByExchangeId(contactsDb, exchange_id);
			                		SyncHandlerHelperEclair.addAndApplyNewInsertOpSourceId(contactsDb, contactId, exchange_id);
			                	}
		                	}
		                	if (hasProperties) {
		        				String displayName = null;
		        				// fileAs is used as the display name only if it contains one of
		        				// the name parts; for example, fileAs "Smith, John" with firstName
		        				// "John" stays as it is. Otherwise the parts are joined in first,
		        				// middle, last order with single spaces: fileAs "Boss" with John
		        				// and Smith gives "John Smith". If no part is set, the name is
		        				// null.
		        				if (fileAs != null && 
		        					(firstName != null && fileAs.contains(firstName) || 
		        					 middleName != null && fileAs.contains(middleName) || 
		        					 lastName != null && fileAs.contains(lastName))) {
		
		        					displayName = fileAs;
		        				}
		        				else {
		        					if (firstName != null) {
		        						displayName = firstName;
		        					}
		        					if (middleName != null) {
		        						if (displayName == null) {
		        							displayName = middleName;
		        						}
		        						else {
		        							displayName += " " + middleName;
		        						}
		        					}
		        					if (lastName != null) {
		        						if (displayName == null) {
		        							displayName = lastName;
		        						}
		        						else {
		        							displayName += " " + lastName;
		        						}
		        					}
		        				}
		        				// Each checksum starts at 0 and is chained through successive
		        				// checksumFrom calls, so the value depends on the order of the
		        				// calls as well as the inputs; reordering them changes what is
		        				// stored.
		        				int checksumPeople = 0, checksumPicture = 0, checksumNote = 0,
		        					checksumPhones = 0, checksumOrg = 0, checksumContMeth = 0;
		        				try {
			        				long contactId = -1;
			        				boolean addingNewContact = true;
			        				// A result of -1 means no contact is linked to this server id,
			        				// which selects the insert branch on both paths.
			        				contactId = findContactIdByExchangeId(contactsDb, exchange_id);
			            			if (StargateApp.SDK_VERSION <= 4) {
			        					Uri personUri;
				        				if (contactId != -1) {
				        					addingNewContact = false;
				        					logV(0, "parseAddOrUpdateContactCommand() - contacts found ["+fileAs+"], will update");
				        					// The opening parenthesis here is closed by each
				        					// suffix below; for contact 42 the phone filter reads
				        					// "(" + PERSON_ID + "=42 and (type < 5))".
				        					String cleanupWhere = "(" + Contacts.Phones.PERSON_ID+"=" + contactId;
				        					// Phones, contact methods and organizations matching
				        					// these filters are deleted before the fresh values
				        					// are added, so repeated updates do not pile up
				        					// duplicate rows.
				        					RemoveContactData(contactsDb, Contacts.Phones.CONTENT_URI, cleanupWhere+" and (type < 5))");
				        					RemoveContactData(contactsDb, Contacts.ContactMethods.CONTENT_URI, cleanupWhere+" and ((kind = 1) or ((kind = 2) and (type < 4))))");
					            			RemoveContactData(contactsDb, Contacts.Organizations.CONTENT_URI, cleanupWhere+" and (type = 1))");
				        				}
			        					ContentValues initialValues = new ContentValues();
			        					if (displayName != null) {
			        						// The name is trimmed before both the insert and the
			        						// checksum, so the checksum is computed from exactly
			        						// the stored text.
			        						displayName = displayName.trim(); 
			        					}
			        					initialValues.put(People.NAME, displayName);
			        					checksumPeople = ContactsChangeDetectHandler.checksumFromString(displayName, checksumPeople);
			        					// The note is always written, so a null body clears an
			        					// existing note on update.
			        					initialValues.put(People.NOTES, body);
			        					checksumNote = ContactsChangeDetectHandler.checksumFromString(body, checksumNote);

			        					// Update the existing row or insert a new one
			        					if (!addingNewContact) {
			        						// Updates the person row in place; its child rows were
			        						// cleared above and are added again below.
			        						personUri = Uri.withAppendedPath(People.CONTENT_URI, Long.toString(contactId));
			        						contactsDb.update(personUri, initialValues, null, null);
			        					}
			        					else {
			        						logV(0, "parseAddOrUpdateContactCommand() - new contact ["+fileAs+"]");
			        						// New rows get a fixed _sync_account value and
			        						// send-to-voicemail 0.
			        						initialValues.put("_sync_account","non_syncable");
			        						initialValues.put(People.SEND_TO_VOICEMAIL, 0);
			        						personUri = contactsDb.insert(People.CONTENT_URI, initialValues);
			            					// The new row id, taken from the returned URI, keys
			            					// every child row inserted below.
			            					contactId = ContentUris.parseId(personUri);
			                    			// An extension row ties the new person to the server
			                    			// id; failure to insert it is only logged, and the
			                    			// contact is kept.
			                    			ContentValues extentionValues = new ContentValues();
			                    			extentionValues.put("name", "RS_Exchange_Id");
			                    			extentionValues.put("value", mExchangeDataId + "||" + exchange_id);
			                    			extentionValues.put(Extensions.PERSON_ID, contactId);
			                    			Uri extentionUri = contactsDb.insert(Extensions.CONTENT_URI, extentionValues);
			                        		if (ContentUris.parseId(extentionUri) < 1) {
			                        			logV(2, "parseAddOrUpdateContactCommand() - failed to incert Extention");
			                        		}
			        					}
			        					
			        					// Receives addingNewContact so the picture call can tell a
			        					// new row from an updated one; the picture checksum is
			        					// taken even when pictureData is null.
			        					AddPictureToContact(contactsDb, personUri, pictureData, addingNewContact);
			        					checksumPicture = ContactsChangeDetectHandler.checksumFromByteArr(pictureData, checksumPicture);
			        					// primaryPhone, chosen while parsing, is passed with every
			        					// number; a null number is still passed, and its checksum
			        					// still advances.
			        					AddPhoneNumberToContact(contactsDb, homePhone, Contacts.Phones.TYPE_HOME, primaryPhone, contactId);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(homePhone, checksumPhones);
			        					AddPhoneNumberToContact(contactsDb, mobilePhone, Contacts.Phones.TYPE_MOBILE, primaryPhone, contactId);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(mobilePhone, checksumPhones);
			        					AddPhoneNumberToContact(contactsDb, businessPhone, Contacts.Phones.TYPE_WORK, primaryPhone, contactId);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(businessPhone, checksumPhones);
			        					AddPhoneNumberToContact(contactsDb, businessFax, Contacts.Phones.TYPE_FAX_WORK, primaryPhone, contactId);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(businessFax, checksumPhones);
			    		    			
			        					// The raw address is taken out before both the write and
			        					// the checksum, so both see the same value.
			        					email1 = EASEmail.ExtractRawEmailAddr(email1);
			        					AddContactMethodToContact(contactsDb, email1, Contacts.ContactMethodsColumns.TYPE_OTHER, Contacts.KIND_EMAIL, false, contactId);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email1, checksumContMeth);
			        					email2 = EASEmail.ExtractRawEmailAddr(email2);
			        					AddContactMethodToContact(contactsDb, email2, Contacts.ContactMethodsColumns.TYPE_OTHER, Contacts.KIND_EMAIL, false, contactId);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email2, checksumContMeth);
			        					email3 = EASEmail.ExtractRawEmailAddr(email3);
			        					AddContactMethodToContact(contactsDb, email3, Contacts.ContactMethodsColumns.TYPE_OTHER, Contacts.KIND_EMAIL, false, contactId);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email3, checksumContMeth);
			
			        					// Only a non-empty joined address is written; on this path
			        					// the checksum covers the joined string and the type.
			        					String addressString = BuildAddressString(homeAddressCity, homeAddressCountry, homeAddressPostalCode, homeAddressState, homeAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						AddAddressToContact(contactsDb, Contacts.ContactMethodsColumns.TYPE_HOME, contactId, addressString);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(addressString, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_HOME, checksumContMeth);
			        					}
			        					addressString = BuildAddressString(workAddressCity, workAddressCountry, workAddressPostalCode, workAddressState, workAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						AddAddressToContact(contactsDb, Contacts.ContactMethodsColumns.TYPE_WORK, contactId, addressString);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(addressString, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_WORK, checksumContMeth);
			        					}
			        					addressString = BuildAddressString(otherAddressCity, otherAddressCountry, otherAddressPostalCode, otherAddressState, otherAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						AddAddressToContact(contactsDb, Contacts.ContactMethodsColumns.TYPE_OTHER, contactId, addressString);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(addressString, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_OTHER, checksumContMeth);
			        					}
			
			        					// Organization is passed even when both company and title
			        					// are null; its checksum covers both values in that order.
			        					AddOrganizationToContact(contactsDb, companyName, jobTitle, Contacts.OrganizationColumns.TYPE_WORK, contactId);
			        					checksumOrg = ContactsChangeDetectHandler.checksumFromString(companyName, checksumOrg);
			        					checksumOrg = ContactsChangeDetectHandler.checksumFromString(jobTitle, checksumOrg);
			
			        					// Group membership is set only for new contacts; a failure
			        					// to add to the group is logged and a failure to add to My
			        					// Contacts is ignored, so neither aborts the item.
			        					if (addingNewContact) {
			        						if (contactsGroupId != -1) {
			        							try {
			        								People.addToGroup(contactsDb, contactId, contactsGroupId);
			        							}
			        							catch (Throwable t) {
			        								logV(2, 
			        									"Failed to add contact to \"Exchange contacts\" group"+
			        									" - Exception thrown: "+t.getMessage()+
			        									" ["+t.getClass().getSimpleName()+"]");
			        							}
			        						}
			        						try {
			        							People.addToMyContactsGroup(contactsDb, contactId);
			        						}
			        						catch (Throwable e) {}
			        					}
			        				}
			            			else {
										// On this path every write is queued in the helper and
										// nothing reaches the provider until one of the apply
										// calls at the end.
										SyncHandlerHelperEclair helper = new SyncHandlerHelperEclair();
			            				ContentValues cntValues = new ContentValues();
			            				if (contactId != -1) {
			        						addingNewContact = false;
				        					logV(0, "parseAddOrUpdateContactCommand() - contacts found ["+fileAs+"], will update");
				        					// An existing contact's data is removed through the
				        					// helper before the new rows are queued, matching the
				        					// legacy delete-then-add order.
				        					SyncHandlerHelperEclair.removeContactData(this, contactsDb, contactId);
			        					}
			        					else {
			        						logV(0, "parseAddOrUpdateContactCommand() - new contact ["+fileAs+"]");
				        					helper.addNewContactOp(mSyncEngine.getApplicationContext(), exchange_id);
			        					}
										// cntValues is a scratch object passed to every queued
										// insert below.
										cntValues.clear();
										if (displayName != null) {
			        						displayName = displayName.trim(); 
			        					}
			        					// Unlike the legacy path, the people checksum here also
			        					// covers the first, middle and last names, in that order.
			        					helper.addOrUpdateName(contactsDb, contactId, displayName, firstName, middleName, lastName);
			        					checksumPeople = ContactsChangeDetectHandler.checksumFromString(displayName, checksumPeople);
			        					checksumPeople = ContactsChangeDetectHandler.checksumFromString(firstName, checksumPeople);
			        					checksumPeople = ContactsChangeDetectHandler.checksumFromString(middleName, checksumPeople);
			        					checksumPeople = ContactsChangeDetectHandler.checksumFromString(lastName, checksumPeople);
			        					// A note row is queued only for a non-null body, so an
			        					// update without a body leaves no note after the removal
			        					// above.
			        					if (body != null) {
				        					helper.addNewInsertOpNote(cntValues, contactId, body);
					        				checksumNote = ContactsChangeDetectHandler.checksumFromString(body, checksumNote);
			        					}
			        					helper.addNewInsertOpPhoto(cntValues, contactId, pictureData, addingNewContact);
			        					checksumPicture = ContactsChangeDetectHandler.checksumFromByteArr(pictureData, checksumPicture);
			        					helper.addNewInsertOpPhoneHome(cntValues, contactId, homePhone, primaryPhone);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(homePhone, checksumPhones);
			        					helper.addNewInsertOpPhoneMobile(cntValues, contactId, mobilePhone, primaryPhone);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(mobilePhone, checksumPhones);
			        					helper.addNewInsertOpPhoneWork(cntValues, contactId, businessPhone, primaryPhone);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(businessPhone, checksumPhones);
			        					helper.addNewInsertOpPhoneFaxWork(cntValues, contactId, businessFax, primaryPhone);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(businessFax, checksumPhones);
			        					email1 = EASEmail.ExtractRawEmailAddr(email1);
			        					helper.addNewInsertOpEmailOther(cntValues, contactId, email1);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email1, checksumContMeth);
			        					email2 = EASEmail.ExtractRawEmailAddr(email2);
			        					helper.addNewInsertOpEmailOther(cntValues, contactId, email2);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email2, checksumContMeth);
			        					email3 = EASEmail.ExtractRawEmailAddr(email3);
			        					helper.addNewInsertOpEmailOther(cntValues, contactId, email3);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email3, checksumContMeth);
			        					
			        					String addressString = BuildAddressString(homeAddressCity, homeAddressCountry, homeAddressPostalCode, homeAddressState, homeAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						// The address parts are passed separately, and the
			        						// checksum chains each part and then the type instead
			        						// of the joined string.
			        						helper.addNewInsertOpPostalHome(cntValues,
			        								contactId,
			        								homeAddressStreet,
			        								homeAddressCity,
			        								homeAddressState,
			        								homeAddressPostalCode,
			        								homeAddressCountry);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(homeAddressStreet, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(homeAddressCity, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(homeAddressState, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(homeAddressPostalCode, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(homeAddressCountry, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_HOME, checksumContMeth);
			        					}
			        					addressString = BuildAddressString(workAddressCity, workAddressCountry, workAddressPostalCode, workAddressState, workAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						helper.addNewInsertOpPostalWork(cntValues,
			        								contactId,
			        								workAddressStreet,
			        								workAddressCity,
			        								workAddressState,
			        								workAddressPostalCode,
			        								workAddressCountry);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(workAddressStreet, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(workAddressCity, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(workAddressState, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(workAddressPostalCode, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(workAddressCountry, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_WORK, checksumContMeth);
			        					}
			        					addressString = BuildAddressString(otherAddressCity, otherAddressCountry, otherAddressPostalCode, otherAddressState, otherAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						helper.addNewInsertOpPostalOther(cntValues,
			        								contactId,
			        								otherAddressStreet,
			        								otherAddressCity,
			        								otherAddressState,
			        								otherAddressPostalCode,
			        								otherAddressCountry);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(otherAddressStreet, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(otherAddressCity, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(otherAddressState, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(otherAddressPostalCode, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(otherAddressCountry, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_OTHER, checksumContMeth);
			        					}
		
			        					helper.addNewInsertOpOrganization(cntValues, contactId, companyName, jobTitle);
		        						checksumOrg = ContactsChangeDetectHandler.checksumFromString(companyName, checksumOrg);
		        						checksumOrg = ContactsChangeDetectHandler.checksumFromString(jobTitle, checksumOrg);
		        						// With contactId still -1 the contact is new, and the
		        						// batch apply returns its id; otherwise the existing id is
		        						// kept.
		        						if (contactId == -1) {
		        							contactId = helper.applyBatchOpsAndReturnId(contactsDb);
		        						}
		        						else {
		            						helper.applyBatchOps(contactsDb);
		        						}
		        					}
			        				// A shadow record is written only when an id is known, so a
			        				// new contact whose batch returns -1 gets no record.
			        				if (contactId != -1) {
			        					mContactsShadowDb.createContactRecord(contactId, exchange_id, 0L, checksumPeople, checksumPicture, checksumNote, checksumPhones, checksumOrg, checksumContMeth);
			
			        					// The legacy path stores the address and name parts
			        					// alongside the record; the later path stores only the id.
			        					if (StargateApp.SDK_VERSION <= 4) {
			        						mContactsShadowDb.storeAuxData(contactId, workAddressStreet, workAddressCity, workAddressState, workAddressPostalCode, workAddressCountry, 
				        															  homeAddressStreet, homeAddressCity, homeAddressState, homeAddressPostalCode, homeAddressCountry,
				        															  otherAddressStreet, otherAddressCity, otherAddressState, otherAddressPostalCode, otherAddressCountry,
				        															  fileAs, firstName, lastName, middleName);
			        					}
			        					else {
			        						mContactsShadowDb.storeAuxData(contactId);
			        					}
			        				}
		        				}
		        				catch (RuntimeException e) {
		        					logU(2, R.string.log_item_skipped, fileAs);
			        				logV(2, "RuntimeException thrown: "+e.getMessage()+" ["+e.getClass().getSimpleName()+"]");
			        				logCrashStack(e);
		        				}
		        				// Pauses 100 ms after every item that had properties, whether or
		        				// not the write succeeded; an interruption is ignored.
		        				try {
		        					Thread.sleep(100);
		        				}
		        				catch (Throwable e) {}
		                	}
		                }
		            }
		            else {
		                inToken--;
		            }
		            break;
		        case 3: // text value
		            // The tag is parsed as base 16 outside any try block, so a non-hex tag throws
		            // NumberFormatException out of the method.
		            tag = wbxml.getTagName();
		            value = wbxml.getValue();
		            switch (Integer.parseInt(tag, 16)) {
		            	case 0x0d://server contact ID
		            		logV(0, "parseAddOrUpdateContactCommand() - contacts ID : "+value);
							exchange_id = value;
							break;
		            	case 0x0c://client contact ID
		            		client_id = value;
		            		break;
		            	case 0x0e://status
		            		// A non-numeric status throws NumberFormatException out of the method,
		            		// the same way as a non-hex tag.
		            		itemSyncStatus = Integer.parseInt(value);
		            		if (itemSyncStatus > 1) {
		            			logV(2, "parseAddOrUpdateContactCommand() - Status : "+itemSyncStatus+" - Will skip item.");
		            		}
		            		break;
		            	case 0x013c://Picture
		            		// The text is turned into bytes with the platform's default charset
		            		// before it is decoded from Base64.
		            		pictureData = Base64.decodeBase64(value.getBytes());
		            		break;
						// The work address parts use tags 0x010d to 0x0111; the home and other
						// address parts below follow the same order in their own ranges.
						case 0x010d://City
							workAddressCity = value;
							break;
						case 0x010e://Country
							workAddressCountry = value;
							break;
						case 0x010f://Post Code
							workAddressPostalCode = value;
							break;
						case 0x0110://State
							workAddressState = value;
							break;
						case 0x0111://Street
							workAddressStreet = value;
							break;
						case 0x0112://Fax Number
							businessFax = value;
							break;
						case 0x0113://Business phone
							businessPhone = value;
							// Business becomes primary unless a mobile number was already seen.
							// For example, home then business gives business; mobile then business
							// keeps mobile; business then home keeps business.
							if (primaryPhone == null || mobilePhone == null) {
								primaryPhone = businessPhone;
							}
							break;
						case 0x0119://Company
							companyName = value;
							break;
						case 0x011b://Email1 address
							email1 = value;
							break;
						case 0x011c://Email2 address
							email2 = value;
							break;
						case 0x011d://Email3 address
							email3 = value;
							break;
						case 0x011e://FileAs
							fileAs = value;
							break;
						case 0x011f://First Name
							firstName = value;
							break;
						case 0x0121://City
							homeAddressCity = value;
							break;
						case 0x0122://Country
							homeAddressCountry = value;
							break;
						case 0x0123://Postal code
							homeAddressPostalCode = value;
							break;
						case 0x0124://State
							homeAddressState = value;
							break;
						case 0x0125://Street
							homeAddressStreet = value;
							break;
						case 0x0127://Home Phone
							homePhone = value;
							// Home becomes primary only when no number has been chosen yet.
							if (primaryPhone == null) {
								primaryPhone = homePhone;
							}
							break;
						case 0x0128://Job Title
							jobTitle = value;
							break;
						case 0x0129://Last name
							lastName = value;
							break;
						case 0x012a://Middle name
							middleName = value;
							break;
						case 0x012b://Mobile Phone
							mobilePhone = value;
							// Mobile always takes over as primary, whatever was seen before it.
							primaryPhone = mobilePhone;
							break;
						case 0x012d://City
							otherAddressCity = value;
							break;
						case 0x012e://Country
							otherAddressCountry = value;
							break;
						case 0x012f://Postal code
							otherAddressPostalCode = value;
							break;
						case 0x0130://State
							otherAddressState = value;
							break;
						case 0x0131://Street
							otherAddressStreet = value;
							break;
						// Both body tags write the same variable, so if both appear, the later one
						// wins.
						case 0x0109://Body
						case 0x110b://noteBodyPart
							body = value;
							if (body != null) {
								// CRLF is replaced first so that it becomes one newline rather
								// than two; any lone CR then becomes a newline, and the result is
								// trimmed.
								body = body.replace("\r\n", "\n");
								body = body.replace('\r', '\n').trim();
								boolean bodyLenOne = true;
								for (int b = 0; b < body.length(); b++) {
									char cc = body.charAt(b);
									if (cc != '\n') {
										bodyLenOne = false;
										break;
									}
								}
								// Text made only of line breaks ends up null. For example,
								// "\r\n\r\n" becomes "\n\n", which trims to "", and the body is
								// then set to null.
								if (body.length() == 0 || bodyLenOne) {
									body = null;
								}
								if (noteIsTruncated && body != null) {
									// The warning is prefixed only if a truncation tag came
									// earlier in the stream; the prefixed text is what the note
									// write and its checksum receive.
									body = mSyncEngine.getString(R.string.contact_note_truncated_warning).concat(body);
								}
							}
							break;
						case 0x10b://Note Truncated
						case 0x110d://truncated
							// Only "1" or "true" sets the flag; any other value leaves it as it
							// was, and once set it stays set for the rest of the item.
							if (value.equals("1") || value.equals("true")) {
								noteIsTruncated = true;
							}
							break;
		            	// Text in any other tag is read and then ignored.
		            	default:
		            		break;
		            }
		            break;
		    }
		}
	}

/*
 * Applies server sync responses, read as WBXML events, to the local folder table and message
 * database, and writes synced contact fields into the Android contacts provider. Every parser runs
 * the same loop: the caller has already consumed the element's start tag, nested start tags raise
 * a depth counter, and the end tag seen at depth zero ends the element. The parsers share state
 * through fields. mStopSync, mError and mErrorDescription stop every loop at its next check, and
 * the mNeedSync flags record which collections need another sync request. The contact helpers each
 * insert one provider row keyed by the person ID.
 */

/**
 * Parse methods are meant to be called in sequence on one session, so state left in the fields by
 * one call, such as a raised mStopSync or a need-sync flag, carries into the next call.
 */

	/**
	 * Overload for callers whose where clause has no ? placeholders.
	 */
	protected void RemoveContactData(ContentResolver contactsDb,
			Uri dbUri,
			String where) {
		RemoveContactData(contactsDb, dbUri, where, null);
	}

	/**
	 * Deletes one row at a time. It first queries only the _ID column for rows matching the
	 * selection, then deletes each row through its own item URI. If a delete throws, rows already
	 * deleted stay deleted.
	 */
	protected void RemoveContactData(ContentResolver contactsDb,
			Uri dbUri,
			String where,
			String[] selectionArgs) {

		long id;
		Cursor cursor = contactsDb.query(dbUri, new String[] {Contacts.People._ID},
				where, selectionArgs, null);
		try {
			if (cursor != null) {
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// body never runs.
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					id = cursor.getLong(0);
					// Builds the item URI by appending the ID, for example dbUri plus id 42 gives
					// dbUri/42.
					Uri objUri = Uri.withAppendedPath(dbUri, Long.toString(id));
					contactsDb.delete(objUri, null, null);
					cursor.moveToNext();
				}
			}
		}
		finally {
			// Runs from the finally block, so the cursor is closed even when a delete throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Stores the whole address text as one postal contact method that is never primary; a null
	 * address adds nothing.
	 */
	private void AddAddressToContact(ContentResolver contactsDb,
			int addressType,
			long contactId,
			String streetAddress) {
		if(streetAddress != null) {
			AddContactMethodToContact(contactsDb, streetAddress, addressType, Contacts.KIND_POSTAL, false, contactId);
		}
	}

	/**
	 * Joins the address parts, putting a separator only before a non-empty part that follows
	 * earlier text. For example, street "1 Main", city "Springfield", state "IL", postalCode
	 * "62701" and a null country give "1 Main, Springfield, IL 62701". With a null state the same
	 * input gives "1 Main, Springfield, 62701".
	 */
	public static String BuildAddressString(String city, String country, String postalCode, String state, String street) {
		StringBuilder strAddress = new StringBuilder();

		// ==== Street
		// =========================================================================================================================
		if (street != null) {
			strAddress.append(street);
		}
		// strAddress Now: (nothing) or [street]

		// ==== City
		// =========================================================================================================================
		if (strAddress.length() == 0) {
			// strAddress is empty
			if (city != null) {
				strAddress.append(city);
			}
		}
		else {
			// strAddress is not empty
			if (city != null && city.length() != 0) {
				strAddress.append(", ");
				strAddress.append(city);
			}
		}
		// strAddress Now: (nothing) or [street][, city]

		// ==== State
		// =========================================================================================================================
		if (strAddress.length() == 0) {
			// strAddress is empty
			if (state != null) {
				strAddress.append(state);
			}
		}
		else {
			// strAddress is not empty
			if (state != null && state.length() != 0) {
				strAddress.append(", ");
				strAddress.append(state);
			}
		}
		// strAddress Now: (nothing) or [street][, city][, state]

		// ==== Postal Code
		// =========================================================================================================================
		if (strAddress.length() == 0) {
			// strAddress is empty
			if (postalCode != null) {
				strAddress.append(postalCode);
			}
		}
		else {
			// strAddress is not empty
			if (postalCode != null && postalCode.length() != 0) {
				// The choice between a space and a comma looks only at whether state is null, so a
				// non-null empty state still puts a space before the postal code.
				if (state != null) {
					strAddress.append(' ');
					strAddress.append(postalCode);
				}
				else {
					strAddress.append(", ");
					strAddress.append(postalCode);
				}
			}
		}
		// strAddress Now: (nothing) or [street][, city][, state][ postalCode]

		// ==== Country
		// =========================================================================================================================
		if (strAddress.length() == 0) {
			// strAddress is empty
			if (country != null) {
				strAddress.append(country);
			}
		}
		else {
			// strAddress is not empty
			if (country != null && country.length() != 0) {
				strAddress.append(", ");
				strAddress.append(country);
			}
		}
		// strAddress Now: (nothing) or [street][, city][, state][ postalCode][, country]

		return strAddress.toString();
	}


	/**
	 * Adds nothing unless a title or a company is present. Otherwise it inserts one organization
	 * row marked primary; either field may be stored as null.
	 */
	private void AddOrganizationToContact(ContentResolver contactsDb,
			String company,
			String title,
			int type,
			long contactId) {
		if (title != null || company != null) {
			ContentValues values = new ContentValues();
			values.put(Contacts.Organizations.PERSON_ID, contactId);
			values.put(Contacts.Organizations.TYPE, type);
			values.put(Contacts.Organizations.TITLE, title);
			values.put(Contacts.Organizations.COMPANY, company);
			values.put(Contacts.Organizations.ISPRIMARY, 1);
			Uri resultUri = contactsDb.insert(Contacts.Organizations.CONTENT_URI, values);
			// A returned row ID below 1 counts as a failed insert; it is only logged and the
			// contact sync goes on.
			if (ContentUris.parseId(resultUri) < 1) {
				logV(2, "AddOrganizationToContact() - failed to insert organization: " + company);
			}
		}
	}   

	/**
	 * Shared insert for any contact method kind, such as the postal addresses added above; the
	 * boolean becomes 1 or 0 in ISPRIMARY. A null value adds nothing.
	 */
	private void AddContactMethodToContact(ContentResolver contactsDb,
			String data,
			int type,
			int kind,
			boolean isPrimary,
			long contactId) {
		if (data != null) {
			ContentValues values = new ContentValues();
			values.put(Contacts.ContactMethods.PERSON_ID, contactId);
			values.put(Contacts.ContactMethods.TYPE, type);
			values.put(Contacts.ContactMethods.KIND, kind);
			values.put(Contacts.ContactMethods.ISPRIMARY, isPrimary == true ? 1 : 0);
			values.put(Contacts.ContactMethods.DATA, data);
			Uri resultUri = contactsDb.insert(Contacts.ContactMethods.CONTENT_URI, values);
			if (ContentUris.parseId(resultUri) < 1) {
				logV(2, "AddPhoneNumberToContact() - failed to insert contact method: " + data);
			}
		}
	}    

	/**
	 * A non-null picture replaces the photo. A null picture clears the photo only on an existing
	 * record, so a new record is left without one. Any Throwable is caught and logged, so a photo
	 * failure never aborts the contact.
	 */
	private void AddPictureToContact(ContentResolver contactsDb, Uri outUri, byte[] pictureData, boolean isNewRec) {
		try {
			if (pictureData != null) {
				Contacts.People.setPhotoData(contactsDb, outUri, pictureData);
			}
			else if (isNewRec == false) {
				Contacts.People.setPhotoData(contactsDb, outUri, null);
			}    		            	
		}
		catch(Throwable e) {
			logV(2, "AddPictureToContact()  - Exception : " + 
					e.getMessage() + " [" + e.getClass().getSimpleName() + "]");        		    				
		}    	
	}


	/**
	 * The phone is marked primary only when it equals defaultNumber exactly by String.equals; for
	 * example, "555-1234" matches "555-1234" but not "5551234".
	 */
	private void AddPhoneNumberToContact(ContentResolver contactsDb,
			String phoneNumber,
			int phoneType,
			String defaultNumber,
			long contactId) {
		if (phoneNumber != null) {
			ContentValues values = new ContentValues();
			values.put(Contacts.Phones.PERSON_ID, contactId);						
			values.put(Contacts.Phones.TYPE, phoneType);
			boolean primary = false;							
			if(defaultNumber != null && defaultNumber.equals(phoneNumber)) {
				primary = true;
			}
			if(primary) {
				values.put(Contacts.Phones.ISPRIMARY,1);
			}
			else {
				values.put(Contacts.Phones.ISPRIMARY,0);						
			}
			values.put(Contacts.Phones.NUMBER, phoneNumber);
			Uri resultUri = contactsDb.insert(Contacts.Phones.CONTENT_URI, values);
			if (ContentUris.parseId(resultUri) < 1) {
				logV(2, "AddPhoneNumberToContact() - failed to insert phone: " + phoneNumber);
			}
		}
	}    

	/**
	 * A groupId of -1 means no group, so nothing is inserted and false is returned. Success here
	 * needs a returned ID of 0 or more, and exceptions are caught and reported as false.
	 */
	private boolean AddGroupMemebershipToContact(ContentResolver contactsDb,
			long contactId,
			long groupId) {
		boolean success = false;

		if (groupId != -1) {
			try {
				ContentValues values = new ContentValues();
				values.put(Contacts.GroupMembership.GROUP_ID, groupId);
				values.put(Contacts.GroupMembership.PERSON_ID, contactId);
				Uri resultUri = contactsDb.insert(Contacts.GroupMembership.CONTENT_URI, values);
				if (ContentUris.parseId(resultUri) >= 0)
					success = true;		                        
			}
			catch(Throwable e) {
				logV(2, "AddGroupMemebershipToContact()  - Exception : " + 
						e.getMessage() + " [" + e.getClass().getSimpleName() + "]");        		    				
			}
		}

		if (!success) {
			logV(2, "AddGroupMemebershipToContact()  - failed to add to group - Group ID = " + groupId);
		}

		return success; 
	}


	/**
	 * Reads one email collection from a sync response. CollectionId text must arrive before the
	 * Add, Change or Changes elements, because their folder lookups use the serverId read so far;
	 * an Add seen first finds iFolderId at -1 and stops the sync. After the loop it saves the new
	 * sync key, updates counts and flags, and notifies the callbacks.
	 */
	private void parseSyncEmailFolderChanges(WbxmlParser wbxml)
	throws IOException,
	RemoteException {
		String syncKey = null;
		String serverId = null;
		int iFolderId = -1;
		int depth = 0;
		boolean bAddChanges = false;
		boolean bDone = false;
		int numOfChanges = 0;

		while (!bDone && !mStopSync) {
			int type = wbxml.nextEvent();
			switch (type) {
			case 1: { // start tag
				String tag = wbxml.getTagName();
				// Tag names are hex strings, so they are parsed in base 16 to select a case.
				int code = Integer.parseInt(tag, 16);
				switch (code) {

				case 7: { // Add
					bAddChanges = true;
					if (serverId != null) {
						iFolderId = Folders.getRowIdByExchangeId(mCr, serverId);
					}

					if (iFolderId <= 0) {
						mStopSync = true;
						mError = -1101;
						mErrorDescription = "Add - missing or invalid folder ID: " + "(" + iFolderId +") " + serverId;
					}

					if(!mStopSync) {
						// Add passes false, false and is counted in numOfChanges. The Changes case
						// below passes true, true and is not counted.
						parseAddMessageCommand(wbxml, mEmailMgr, iFolderId, false, false);
						numOfChanges++;
					}
					break;
				}

				case 8: { // Change
					bAddChanges = true;
					int folderType = -1;
					if(serverId != null) {
						folderType = Folders.getTypeByExchangeId(mCr, serverId);
					}
					if(folderType <= 0) {
						mStopSync = true;
						mError = -1101;
						mErrorDescription = "Change - missing or invalid folder server ID: " + "(" + serverId + ")";   		            	
					}
					if(!mStopSync) {
						// folder type 3 is the Drafts folder
						if(folderType == 3) {
							// Drafts messages go to their own change parser, chosen by the stored
							// folder type.
							parseChangeMessageDraftsCommand(wbxml, mEmailMgr);
						}
						else {
							parseChangeMessageCommand(wbxml, mEmailMgr);
						}
						numOfChanges++;
					}
					break;
				}

				case 9:
				case 33: { // Delete
					bAddChanges = true;
					// Delete needs no folder lookup, so an unknown serverId does not stop the sync
					// here.
					parseDeleteMessageCommand(wbxml, mEmailMgr);
					numOfChanges++;
					break;
				}

				case 10: {
					bAddChanges = true;
					if(serverId != null) {
						iFolderId = Folders.getRowIdByExchangeId(mCr, serverId);
					}
					if(iFolderId <= 0) {
						mStopSync = true;
						mError = -1101;
						mErrorDescription = "Changes - missing or invalid folder ID: " + "(" + iFolderId +") " + serverId;
					}
					if(!mStopSync) {
						parseAddMessageCommand(wbxml, mEmailMgr, iFolderId, true, true);
					}
					break;
				}

				default:
					// more items are available on the server
					if (code == 20) {
						logV(0, "parseSyncEmailFolderChanges()  - more avialble to sync");
						mNeedSyncEmailCommand = true;
					}
					// Any other start tag is treated as a container. Raising depth makes its end
					// tag close it instead of ending this method.
					depth++;
					break;
				}
				break;
			}
			case 2: { // end tag
				// An end tag at depth zero belongs to the element whose start tag the caller
				// consumed, which ends this method.
				if (depth == 0) {
					bDone = true;
				} else {
					depth--;
				}
				break;
			}
			case 3: { // text
				String tag = wbxml.getTagName();
				String value = wbxml.getValue();
				switch (Integer.parseInt(tag, 16)) {
				case 11: // SyncKey
					syncKey = value;
					break;
				case 14: { // Status
					logV(0, "E-Mail changes - status : " + value);
					int status = Integer.parseInt(value);
					// A status of 1 passes; any higher value stops the sync with error -2001.
					if(status > 1) {
						mStopSync = true;
						mError = -2001;
						mErrorDescription = "Email Sync bad status : " + status;
					}
					break;
				}
				case 18: // CollectionId
					serverId = value;
					break;
				default:
					break;
				}
				break;
			}

			default:
				break;
			}
		}

		// Reaching the end without a sync key is reported only when no earlier error was set, so
		// the first error is kept.
		if (!mStopSync && syncKey == null) {
			logV(2, "Email Sync missing data");
			mStopSync = true;
			mError = -1006;
			mErrorDescription = "Email Sync missing data";
		}

		if (!mStopSync) {
			int folderId = Folders.getRowIdByExchangeId(mCr, serverId);

			logV(0, "Server E-Mail changes - Key: " + syncKey);
			logV(0, "Server E-Mail changes - Folder: " + Folders.getFolderNameByRowId(mCr, folderId) + " (" + serverId + ")");

			// The stored key is read before updateSyncKey overwrites it. A key still "0" means
			// this was the folder's first sync, so another sync command is requested.
			if(Folders.getSyncKey(mCr, serverId).equals("0") == true){
				mNeedSyncEmailCommand = true;
			}

			MessageDbAdapter tempDB = ((StargateApp)mSyncEngine.getApplication()).getMessageDb();
			Folders.updateNewMessageCount(mCr, tempDB, folderId);
			Folders.updateSyncKey(mCr, serverId, syncKey);
			// folder type 2 is the Inbox
			if(Folders.getTypeByExchangeId(mCr, serverId) == 2) {
				// update inbox_table
				if(tempDB == null) {     	
					throw new SQLException("SyncHandler: failed to open message database 2.");
				}
				tempDB.updateInboxTable(syncKey, serverId);

			}

			if (bAddChanges) {
				// Callbacks fire only when the element closed normally and at least one change
				// command was seen. A RemoteException from one callback skips the ones after it.
				if(bDone) {
					try { 
						for(int index = 0; index < (mSyncSession.mCallBackList).size(); index++) {
							if((mSyncSession.mCallBackList).get(index) instanceof ISyncCallback) { 
								((ISyncCallback) (mSyncSession.mCallBackList).get(index)).ChangesRecievedFromServer(serverId); 
							}
						}
					}   		
					catch(RemoteException exception) { 
					}   	     	
				}
			}        		

		}

		logV(0, "number of email changes: " + String.valueOf(numOfChanges));
		// Any real change resets the failure data's false-notification count.
		if(numOfChanges > 0) {
			mFailureData.ResetFalseEMailChangeNotificationCount();
		}

		// The folder's needs-sync flag is set only when more data is wanted and no error occurred;
		// otherwise it is cleared, including after an error.
		if (mNeedSyncEmailCommand && !mStopSync) {
			if (mNeedSyncEmailCommand) {
				Folders.setFolderNeedsSyncFlag(mCr, serverId, true);   	        	
			}   		
		}
		else {
			Folders.setFolderNeedsSyncFlag(mCr, serverId, false);
		}

	}    

	/**
	 * Each add, delete or update child is handed to its own parser, which consumes through that
	 * child's end tag. Depth therefore counts only the other containers, and the loop ends on the
	 * enclosing end tag.
	 */
	private void parseFolderSyncChanges(WbxmlParser wbxml) throws IOException {
		int depth = 0;
		boolean bDone = false;

		while (!bDone && !mStopSync) {
			int type = wbxml.nextEvent();
			switch (type) {
			case 1: { // start tag
				String tag = wbxml.getTagName();
				if (tag.equals("70f")) {
					parseFolderSyncAddChange(wbxml);        	        	
				}
				else if (tag.equals("710")) {
					parseFolderSyncDeleteChange(wbxml);            	        	
				}
				else if (tag.equals("711")) {
					parseFolderSyncUpdateChange(wbxml);            	        	
				}
				else {
					depth++;
				}
				break;
			}
			case 2: { // end tag
				if (depth == 0) {
					bDone = true;
				} else {
					depth--;
				}
				break;
			}
			case 3: { // text
				String tag = wbxml.getTagName();
				String value = wbxml.getValue();

				if (tag.equals("717")) {
					logV(0, "parseFolderSyncReply() - Folder changes count : " + value);
				}

				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Collects the fields of one added folder and acts only when both the type and the serverId
	 * were present. A missing parent becomes "0".
	 */
	private void parseFolderSyncAddChange(WbxmlParser wbxml) throws IOException {
		int depth = 0;
		boolean bDone = false;
		String folderType = null;
		String folderId = null;
		String folderName = null;
		String parentId = null;

		while (!bDone && !mStopSync) {
			int type = wbxml.nextEvent();
			switch (type) {
			case 1: { // start tag
				depth++;
				break;
			}
			case 2: { // end tag
				if (depth == 0) {
					bDone = true;
				} else {
					depth--;
				}
				break;
			}
			case 3: { // text
				switch (Integer.parseInt(wbxml.getTagName(), 16)) {
				case 1799: // DisplayName
					folderName = wbxml.getValue();
					break;
				case 1800: // ServerId
					folderId = wbxml.getValue();
					break;
				case 1801: // ParentId
					parentId = wbxml.getValue();
					break;
				case 1802: // Type
					folderType = wbxml.getValue();
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}

		if (!mStopSync) {
			if (folderType != null && folderId != null) {
				if (parentId == null) {
					parentId = "0"; //Folders is default folder, since there is no parent
				}

				boolean bAddFolder = true;

				// Default folder types are always added; any other type is skipped when a row with
				// that serverId already exists.
				if (Folders.isDefaultFolderType(Integer.parseInt(folderType)) == false) {
					//if not supported default folder
					if (Folders.getRowIdByExchangeId(mCr, folderId) >= 1) {
						bAddFolder = false;
					}
				}

				if (bAddFolder == true) {
					// New folders start with sync key "0", which later marks their first email
					// sync as incomplete.
					Folders.addFolder(mCr, folderName, folderId,
							"0", Integer.parseInt(folderType), parentId, 0);

					//if new inbox added, need to add to the inbox table of the message database
					if(folderType.equals(Integer.toString(2)) == true) {	                				
						logV(0, "Add folder - Inbox folder " + folderName + " (" + folderId + ")");	                
						MessageDbAdapter tempDB = ((StargateApp)mSyncEngine.getApplication()).getMessageDb();
						if(tempDB == null) {     	
							throw new SQLException("SyncHandler: failed to open message database 1.");
						}

						// A new inbox is seeded in the message database with key "0". The email
						// need-sync flag follows the email-enabled setting, while the is-syncing
						// flag is set to 1 regardless.
						tempDB.updateInboxTable("0", folderId);
						mNeedSyncEmailCommand = mEmailSyncEnabled;
						Folders.updateIsSyncingFlag(mCr, folderId, 1);
						Folders.setFolderNeedsSyncFlag(mCr, folderId, mEmailSyncEnabled);


					}
					else if(folderType.equals(Integer.toString(9)) == true) {
						// The contacts, calendar and tasks branches repeat the inbox rule with
						// their own enabled setting, minus the message database step.
						logV(0, "Add folder - Contacts folder " + folderName + " (" + folderId + ")");
						mNeedSyncContactsCommand = mContactsSyncEnabled;
						Folders.updateIsSyncingFlag(mCr, folderId, 1);
						Folders.setFolderNeedsSyncFlag(mCr, folderId, mContactsSyncEnabled);
					}
					else if(folderType.equals(Integer.toString(8)) == true) {
						logV(0, "Add folder - Calendar folder " + folderName + " (" + folderId + ")");
						mNeedSyncCalendarCommand = mCalendarSyncEnabled;
						Folders.updateIsSyncingFlag(mCr, folderId, 1);
						Folders.setFolderNeedsSyncFlag(mCr, folderId, mCalendarSyncEnabled);
					}
					else if(folderType.equals(Integer.toString(7)) == true) {
						logV(0, "Add folder - Tasks folder " + folderName + " (" + folderId + ")");
						mNeedSyncTasksCommand = mTasksSyncEnabled;
						Folders.updateIsSyncingFlag(mCr, folderId, 1);
						Folders.setFolderNeedsSyncFlag(mCr, folderId, mTasksSyncEnabled);
					}
					else if(folderType.equals(Integer.toString(1)) == true ||
							folderType.equals(Integer.toString(12)) == true) {
						// The mail subfolder and other listed types are only logged; no sync flags
						// are set for them.
						logV(0, "Add folder - Mail subfolder " + folderName + " (" + folderId + ")");
					}	                
					else if(folderType.equals(Integer.toString(4)) == true ||
							folderType.equals(Integer.toString(5)) == true ||
							folderType.equals(Integer.toString(3)) == true ||
							folderType.equals(Integer.toString(6)) == true) {

						logV(0, "Add folder - " + folderName + " (" + folderId + ")");

					}
					else {	                
						logV(0, "Add folder - Unsupported folder type: " + folderType + " " + folderName + " (" + folderId + ")");	                
					}
				}
				else {
					logV(0, "Folder already exists; skipping add " + folderName + " (" + folderId + ")");	                
				}
			}
		}

	}

	/**
	 * Handles each ServerId text inside a delete element by removing that folder through the email
	 * manager. The name is looked up before deletion, since it is gone afterwards.
	 */
	private void parseFolderSyncDeleteChange(WbxmlParser wbxml) throws IOException {
		int depth = 0;
		boolean bDone = false;

		int count = 0;
		String folderName = null;

		while (!bDone && !mStopSync) {
			int type = wbxml.nextEvent();
			switch (type) {
			case 1: { // start tag
				depth++;
				break;
			}
			case 2: { // end tag
				if (depth == 0) {
					bDone = true;
				} else {
					depth--;
				}
				break;
			}
			case 3: { // text
				switch (Integer.parseInt(wbxml.getTagName(), 16)) {
				case 1800: { // ServerId
					String folderId = wbxml.getValue();

					if (folderId != null) {
						folderName = Folders.getFolderName(mCr, folderId);

						if (folderName != null) {
							logV(0, "Attempting to delete folder: " + folderName);
						}

						// Locks the email manager so the deletion does not overlap other users of
						// the same manager.
						synchronized (mEmailMgr) {
							count = mEmailMgr.deleteFolder(folderId);
						}
					}

					if (count > 0 && folderName != null) {
						// The returned count includes the folder itself, so one is taken off for
						// the log; for example, 3 is logged as "and 2 child folders".
						count--;
						logV(0, "Deleted folder " + folderName + " and " + count + " child folders.");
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
	 * Reads one updated folder. A missing type stays "-1" and is written as -1, and a missing
	 * serverId stops the sync with only a description set.
	 */
	private void parseFolderSyncUpdateChange(WbxmlParser wbxml) throws IOException {
		int depth = 0;
		boolean bDone = false;

		String folderType = "-1";
		String folderId = null;
		String parentId = null;
		String displayName = null;

		while (!bDone && !mStopSync) {
			int type = wbxml.nextEvent();
			switch (type) {
			case 1: { // start tag
				depth++;
				break;
			}
			case 2: { // end tag
				if (depth == 0) {
					bDone = true;
				} else {
					depth--;
				}
				break;
			}
			case 3: { // text
				switch (Integer.parseInt(wbxml.getTagName(), 16)) {
				case 1799: // DisplayName
					displayName = wbxml.getValue();
					break;
				case 1800: // ServerId
					folderId = wbxml.getValue();
					break;
				case 1801: // ParentId
					parentId = wbxml.getValue();
					break;
				case 1802: // Type
					folderType = wbxml.getValue();
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}

		if (!mStopSync) {
			if (folderId == null) {
				logV(2, "parseFolderSyncUpdateChange()  - missing data");
				mStopSync = true;
				mErrorDescription = "Folder Sync missing data";
			}
		}

		if (!mStopSync) {

    		//for debugging - the folder can be renamed or/and moved.
    		Cursor oldFolder = Folders.getFolderInfo(mCr, folderId,
    				new String[] { "name", "parent_exchange_id" });	 
    		
    		if (oldFolder != null) {
    			if (oldFolder.moveToFirst() == true) {
					// The old name and parent are compared only for logging; the update below runs
					// either way.
					if (oldFolder.getString(oldFolder.getColumnIndex("name")).equals(displayName) == false) {
						logV(0, "Folder named change: " + 
		        				oldFolder.getString(oldFolder.getColumnIndex("name")) + ", " + displayName);
					}

					if (TextUtils.equals(oldFolder.getString(oldFolder.getColumnIndex("parent_exchange_id")), parentId) == false) {
						logV(0, "Folder moved: " + 
		        				oldFolder.getString(oldFolder.getColumnIndex("parent_exchange_id")) + ", " + parentId);    				 
					}
    			}
    			
    			oldFolder.close();
    		}
    		// Overwrites the stored name, type and parent with the values from the response.
    		Folders.updateFolder(mCr, folderId, displayName, Integer.parseInt(folderType), parentId);

    		// folder type 2 is the Inbox
    		if(Folders.getTypeByExchangeId(mCr, folderId) == 2) {

    			//sync key for the Inbox is unknown here so need to get it first
    			String inboxSyncKey = Folders.getSyncKey(mCr, folderId);

    			MessageDbAdapter tempDB = ((StargateApp)mSyncEngine.getApplication()).getMessageDb();
    			if(tempDB == null) {     	
    				throw new SQLException("SyncHandler: failed to open message database 3.");
    			}

    			tempDB.updateInboxTable(inboxSyncKey, folderId);
    		}
		}
	}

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
	

/*
 * Holds the per-account Exchange ActiveSync state: a shared stop flag, an error code and
 * description, plus nested holders that turn parsed meeting, task and recurrence data into
 * ContentValues and recurrence-rule strings. SendMeetingResponse encodes a WBXML MeetingResponse,
 * posts it and follows temporary redirects until it gets a final status; any failure sets
 * mStopSync and mError instead of throwing. The Build* methods write the MIME part that carries a
 * TNEF meeting request or response, base64 encoded, with one correlator string shared between the
 * part header and the TNEF payload.
 */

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

		DMeetingData() {
		}

		DMeetingData(String exchangeId, String rowId) {
			mExchange_id = exchangeId;
			mRow_id = rowId;
		}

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
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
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
	 * Throws the given exception unchanged and never returns normally. Because T is inferred as an
	 * unchecked type at the call site, a checked exception can pass through without being
	 * declared; the return type only lets callers write "throw rethrow$(e)".
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable e) throws T {
		throw (T)e;
	}

/*
 * Holds the state of a sync loop that talks to a server over HTTP, plus the helpers that feed it.
 * EASRequestInterceptor stamps each outgoing request, whether an HttpURLConnection or an
 * HttpClient request, with a protocol version, no-cache, user agent, Basic credentials and
 * optionally a policy key, all read from mPrefs. LocalChangesWatchTimerTask polls for local
 * changes; if it finds any while mSyncState is 2 and no stop is pending, it sets mStopSync and
 * aborts whichever request is current, and otherwise it schedules itself again. MS_TimeZoneInfo
 * converts between a 172-byte little-endian time zone record and Java time zone IDs.
 */


/**
 * The watcher task and the interceptor are inner classes, so they read and write these fields
 * directly, and the watcher does so from the timer's thread.
 */
	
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
