package com.quanetro.stargate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.Contacts;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.quanetro.calendar.Calendar;
import com.quanetro.calendar.CalendarAppWidgetProvider;
import com.quanetro.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StargateApp
	extends Application
	implements RegistrationHandler.RegisterHost, StargateSDCardListener
{

	// static variables
	public static final String ACTION_SYNC_START = "com.quanetro.stargate.SYNC_START";
	public static final String ACTION_SYNC_START_PUSH = "com.quanetro.stargate.SYNC_START_PUSH";
	public static final String ACTION_SYNC_STOP = "com.quanetro.stargate.SYNC_STOP";
	public static final String ACTION_DELETE_RS_ACCOUNT = "com.quanetro.stargate.DELETE_RS_ACCOUNT";
	
	public static final String ACTION_HUAWEI_BROADCAST_START_AUTO_SYNC_NOTIFICATION = "com.quanetro.stargate.HUAWEI_BROADCAST_START_AUTO_SYNC_NOTIFICATION";
	public static final String ACTION_HUAWEI_BROADCAST_STOP_AUTO_SYNC_NOTIFICATION = "com.quanetro.stargate.HUAWEI_BROADCAST_STOP_AUTO_SYNC_NOTIFICATION";
	
	public static final String ACTION_HUAWEI_ENABLE_AUTO_SYNC_PREF = "com.quanetro.stargate.HUAWEI_ENABLE_AUTO_SYNC_PREF";
	public static final String ACTION_HUAWEI_DISABLE_AUTO_SYNC_PREF = "com.quanetro.stargate.HUAWEI_DISABLE_AUTO_SYNC_PREF";
	
	
	public static final int CARD_NOT_READY = 0;
	public static final int CARD_OKAY = 1;
	public static final int CARD_SHARED_MODE = 2;
	public static final int CARD_CORRUPTED = 3;
	public static final int CARD_READ_ONLY = 4;
	public static final int CARD_DB_NOT_FOUND = 5;
	
	public static final int RESET_PLEASE_WAIT_PROGRESS_START = 13;
	public static final int RESET_PLEASE_WAIT_PROGRESS_END = 14;

	
	/**
	 * User IDs of the sync sessions.
	 */
	public static final int USER_ID_1 = 1;
	public static final int USER_ID_2 = 2;


	// expired constants
	public static final int APP_EXPIRED_BETA = 0;
	public static final int APP_EXPIRED_DEMO = 1;
	public static final int APP_EXPIRED_INACTIVE_IMEI = 2;
	public static final int APP_STOPPED_DUE_TO_LOW_MEMORY = 3;
	
	// for determining startup dialog status
	public static final int STARTUP_STATUS_ALL_GOOD = 0x0;
	public static final int STARTUP_STATUS_SHOW_WHATS_NEW = 0x1;
	public static final int STARTUP_STATUS_SHOW_BUILD_CONFLICT = 0x2;
	public static final int STARTUP_STATUS_CHECK_PASSWORD_EXPIRATION = 0x4;

	public static final String REASON_APP_EXPIRED_EXTRA = "reason_app_expired_extra";

	// misc private constants
	private static final int SYNC_FINISHED_MSG = 1;
	private static final int SYNC_CHANGES_FROM_SERVER_MSG = 2;
	private static final int START_SYNC_MSG = 3;
	private static final int CHANGES_FROM_USER_MSG = 4;
	private static final int PEOPLE_CHANGE_DETECTED_MSG = 5;
	private static final int EMAIL_SENT_FINISHED_MSG = 6;
	private static final int RESET_ALL_MSG = 7;
	private static final int REMOVE_CONTACT_MSG = 8;
	private static final int FINISH_REMOVE_CONTACTS_MSG = 9;
	private static final int FINISH_RESET_ALL_MSG = 10;
	private static final int CALENDAR_CHANGE_DETECTED_MSG = 11;
	private static final int TASKS_CHANGE_DETECTED_MSG = 12;
	
	private static final int MIN_TIMEOUT_DELAY = 8;
	private static final int MAX_TIMEOUT_DELAY = 1200;

	/**
	 * This is the minimum amount of free internal storage required for the application to run.
	 */
	static final int MINIMUM_REQUIRED_STORAGE = 128000 * 2;

	/**
	 * to avoid the year 2038 problem, date of expiration of beta is stored in a long
	 * expressed in longs (System.currentTimeMillis turns out to be bigger then an integer
	 * used in Dates)
	 */
	private static final long betaExpirationTime = 1255579200000L;
	private static final long evalExpirationTime = 1300838400000L; // GMT: Wed, 23 Mar 2011 00:00:00 GMT

	public static final long upgradeDemoRegiCutOffTime = 1255579200000L;

	public static final int SDK_VERSION = Integer.parseInt( Build.VERSION.SDK );
	
	// private static variables
	private static int mReasonAppExpired = 0;
	private static boolean mLargeScreenDetermined = false;
	private static boolean mIsLargeScreenDevice = false;

	// private member variables
	private ISyncEngine mSyncEngine = null;
	private ISyncEngineOutOfBand mSyncEnginOutOfBand = null;
	private ServiceConnection mConnection = null;
	private ServiceConnection mOutOfBandConnection = null;
	
	private int mSyncSessionId1 = 0;
	private int mSyncSessionId2 = 0;
	
	// list of contacts interested in listening to sync events
	private ArrayList< StargateSyncListener > mSyncListenerList = null;

	//flag if syncing should start automatically
	private boolean mStartSyncAutomaticaly = true;
	    
	// timer for recovery after net work error	       		
	private Timer mSyncErrorRecoverTimer = null;
	
	//flag if error msg. should be displayed to user
	private boolean mDisplayError = true;
	
	//flag is sync started by user
	private boolean mManuallyInitiated = false;
	
	// reset all flag and handler
	private Handler mResetProgressHandler = null;
	private Cursor mRemoveFoundPerson = null;
	private int mRemoveContactsIdColumnIdx = 0;
	private boolean mDoingResetAll = false;
	private boolean mDoingResetOfData = false;
	
	// Application log
	private RSLog mLog = null;
	
	//Device wake lock to keep device awake while syncing
	private PowerManager mPowerMgr = null;
	private PowerManager.WakeLock mWakeLock = null;
	
	private Timer mSyncWatchTimer = null;
	private static final long SYNC_WATCH_TIMER_INTERVAL = 1000 * 60 * 4; // 4 minutes
	

	
	//Contacts listener is running on different thread and
    //if there is any problem it has to handle it by itself
    private Looper mContactsChangesThreadLooper = null;
    private ContactsChangeDetectHandler mContactsChangeDetectHandler = null;
	
	// DB adapter to shadow/manage contacts in EAS server
	private ContactsDbAdapter mContactsShadowDb = null;
	// GAL search results cache
	private GALDbAdapter mGalSearchDb = null;
		
	// email DB
	private MessageDbAdapter mMessageDbHelper = null;
	
	private SyncHandlerHelperEclair mSyncHelperEclair = null;
	private ContentResolver mCr = null;
	
	private CalendarAppWidgetProvider mAppWidgetProvider = CalendarAppWidgetProvider.getInstance();
	
	private int mConnectionTimeoutCount = 0;
    private int mConnectionTimeoutDelay = MIN_TIMEOUT_DELAY;
	private int mDataState = TelephonyManager.DATA_DISCONNECTED;	
	private StargateSDCardMonitor mSDCardMonitor = null;
	
	

	private BroadcastReceiver mSyncIntentReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	    	SharedPreferences prefs = StargateApp.this.getSharedPreferences( "StargatePrefs",
					   																		   Context.MODE_PRIVATE );

	    	//request to start sync is received
	    	if ( ACTION_SYNC_START.equals(action) )
	    	{
	    		logV( 1, 0, 0,
				  			   "mSyncIntentReceiver - Start Sync" );	    				    		
	    		//clear push state
	    		if( prefs.getBoolean( "push_enabled", true ))
	    		{
	    			SharedPreferences.Editor prefEditor = prefs.edit();
	    			prefEditor.putBoolean( "push_enabled", false );
	    			prefEditor.commit();
	    			//stop just started session
	    			FinishSync( GetSyncSessionId( USER_ID_1 ));
	    		}
	    		else
	    			mHandler.sendEmptyMessage( START_SYNC_MSG );
	    	}
	    	// request to start push is received
	    	else if ( ACTION_SYNC_START_PUSH.equals(action) )
	    	{
	    		logV( 1, 0, 0, 
						   			  "mSyncIntentReceiver - Start Push" );
	    		if( prefs.getBoolean( "push_allowed", true ))
	    		{
	    			// start push
	    			SharedPreferences.Editor prefEditor = prefs.edit();
	    			prefEditor.putBoolean( "push_enabled", true );
	    			prefEditor.commit();
	    		}
	    		mHandler.sendEmptyMessage( START_SYNC_MSG );
	    	}
	    	//request to stop sync is received
	    	else if ( ACTION_SYNC_STOP.equals(action) )
	    	{	    		
	    		logV( 1, 0, 0, 
	    					      "mSyncIntentReceiver - Finish Sync" );
	    		//stop push
	    		if( prefs.getBoolean( "push_enabled", true ))
	    		{
	    			SharedPreferences.Editor prefEditor = prefs.edit();
	    			prefEditor.putBoolean( "push_enabled", false );
	    			prefEditor.commit();
	    		}
	    		
	    		
	    		// log 'sync canceled'
		    	logU(1, 
	    			 GetSyncSessionId( USER_ID_1 ),
	    			 1, 
	    			 R.string.log_string_sync_canceled);	    		    	
	    		
	    		//stop sync
    			FinishSync( GetSyncSessionId( USER_ID_1 ) );	    		
	    	}
	    	//request to delete RS account is received
	    	else if ( ACTION_DELETE_RS_ACCOUNT.equals(action) )
	    	{
	    		logV( 1, 0, 0, 
  							  "mSyncIntentReceiver - Delete Account" );
	    		// stop sync and reset all
	    		WipeData( GetSyncSessionId( USER_ID_1 ));
	    		// clear preferences
	    		Preferences.wipePreferences( context, false );
	    		// clear roadsync logs
	    		getLog().clearDb( -1 );
	    		
	    	}
	    	else if ( Preferences.getBuildType(context) == 2 )
	    	{
		    	if ( StargateApp.ACTION_HUAWEI_ENABLE_AUTO_SYNC_PREF.equals(action) )
		    	{
		    		logV( 1, 0, 0, 
						  "mSyncIntentReceiver - Huawei Auto Sync Enabled" );
		    		
		    		SharedPreferences.Editor prefEditor = prefs.edit();
		    		prefEditor.putBoolean( "huawei_auto_sync_enabled", true );
		    		prefEditor.commit();
	    		}
		    	else if ( StargateApp.ACTION_HUAWEI_DISABLE_AUTO_SYNC_PREF.equals(action) )
		    	{
		    		logV( 1, 0, 0, 
		    					  "mSyncIntentReceiver - Huawei Auto Sync Disabled" );
		    		
		    		SharedPreferences.Editor prefEditor = prefs.edit();
		    		prefEditor.putBoolean( "huawei_auto_sync_enabled", false );
		    		prefEditor.commit();
		    		
		    		boolean isPush = prefs.getBoolean( "push_enabled", true );
					if ( isPush )
					{
						// Make sure the alarms are updated to start the next synch period.
    			        // Use the current time because the app is active now.
    		            long currentTime = System.currentTimeMillis();
    		            SyncSchedulerReceiver.updateSyncSchedulerAlarm( getBaseContext(), currentTime );
					}
	    		}
	    	}
	    }
	};
	
    /**
     * Provides notification from the radio when data is being carried
     */	
	public PhoneStateListener mPhoneStateListener = new PhoneStateListener()
	{	    
	    public void onDataConnectionStateChanged( int state ) 
	    {
	    	// only handled for one build type
	    	if(Preferences.getBuildType( StargateApp.this.getBaseContext() ) == 10)
	    	{
		    	log(1, 0, 1, 0, "Data connection state changed: " + state);
		    	
		    	if(mDataState != state)
		    	{
		    		Log.i("RoadSync", " onDataConnectionStateChanged() - " + Integer.toString(state));
		    		
		    		mDataState = state;
		    		
		    	    switch (mDataState)
		    	    {
		                case TelephonyManager.DATA_DISCONNECTED: 
		                case TelephonyManager.DATA_SUSPENDED:
		                	Log.i("RoadSync", " Connection terminated. Stopping sync.");
		                	StopSync( GetSyncSessionId( USER_ID_1 ));
		    				StopSync( GetSyncSessionId( USER_ID_2 ));
		    				break;
		                    
		                case TelephonyManager.DATA_CONNECTED:
		                    
		                	long currentTime = System.currentTimeMillis(); // Current Time
		                	long scheduledAlarm = 0;
		                	SharedPreferences prefs = StargateApp.this.getSharedPreferences("StargatePrefs",
		                			Context.MODE_PRIVATE);
		                	String currSchedule = Preferences.getCurrentSyncSchedule(getBaseContext());
		                	if( currSchedule.equalsIgnoreCase("1")
		            			|| currSchedule.equalsIgnoreCase("0") )
		                	{
		                		// schedule sync at current time
		                		Log.i("RoadSync", " Connection established. Starting sync (1).");
		                		SyncSchedulerReceiver.updateSyncSchedulerAlarm(StargateApp.this, currentTime);
		                	}
		                	else
		                	{
		                		scheduledAlarm = prefs.getLong("scheduled_alarm_time", 0);
		                		
		                		if (currentTime < scheduledAlarm)
		                		{
		                			// schedule sync at previous scheduled time
		                			Log.i("RoadSync", " Connection established. Starting sync (2).");
		                			SyncSchedulerReceiver.updateSyncSchedulerAlarm(StargateApp.this, scheduledAlarm);
		                		}	
		                		else
		                		{
		                			// schedule sync at current time because scheduledAlarm has expired
		                			Log.i("RoadSync", " Connection established. Starting sync (3).");
		                			SyncSchedulerReceiver.updateSyncSchedulerAlarm(StargateApp.this, currentTime);
		                		}
		                	}
		                	
		                	break;
		    	    }
		    	}
		    	else
		    	{
		    		Log.i("RoadSync", " onDataConnectionStateChanged() IGNORED - " + Integer.toString(state));
		    	}
	    	}
	    }
	};
	
	private ISyncCallback mCallback = new ISyncCallback.Stub()
	{
		private boolean mIsSyncing = false;
		
		public void SyncFinished(int syncSessionId, int err, String errDescription)
		{
			//send message to GUI thread
			mHandler.sendMessage( mHandler.obtainMessage( SYNC_FINISHED_MSG, syncSessionId, err, errDescription ));
		}
		
		public void ChangesRecievedFromServer(String collecitonId)
		{
			//send message to GUI thread
			Message tmpMsg = mHandler.obtainMessage( SYNC_CHANGES_FROM_SERVER_MSG, collecitonId );
			mHandler.sendMessage( tmpMsg );
			
			//start silent registration if needed
		    SharedPreferences prefs = StargateApp.this.getSharedPreferences( "StargatePrefs",
					   																		   Context.MODE_PRIVATE );
		    if( !prefs.getBoolean( "common_updated_regi_complete", false ))			
		    {
		    	int firstUseState = prefs.getInt( "common_first_use_state", Preferences.FIRST_USE_STATE_DONE );
		    	if( ( Preferences.FIRST_USE_STATE_REGISTRATION & firstUseState ) == 0 ) 
		    	{
		    		registerUserUpdateStart();
		    	}
		    }
		    if( !prefs.getBoolean( "is_demo_regi_complete", true ) )
			{
		    	startRegistration( StargateApp.this, "DEMO_REGISTRATION_NUMBER" );
			}		    	
		}
		
		public void MessageSendFinished( int messageLocalId )
		{
			//send message to GUI thread
			mHandler.sendMessage( mHandler.obtainMessage( EMAIL_SENT_FINISHED_MSG, messageLocalId, 0, null ) );
		}
		
    	public void ReportSyncState( int status )
    	{    		
    	    if ( status == 4 )
    	    {
    	        boolean isPush = getSharedPreferences( "StargatePrefs",
					    Context.MODE_PRIVATE ).getBoolean( "push_enabled", true );
    	        if ( Preferences.isBuildType(StargateApp.this, 2)
    	        		&& (!mManuallyInitiated || isPush) )
    	        {
    	            sendBroadcast( new Intent( ACTION_HUAWEI_BROADCAST_START_AUTO_SYNC_NOTIFICATION ));
    	            mIsSyncing = true;
    	        }
    	    }
    	    else if ( ( status == 0
    	              || status == 5 )
    	              && mIsSyncing && Preferences.isBuildType(StargateApp.this, 2) )
    	    {
    	            sendBroadcast( new Intent( ACTION_HUAWEI_BROADCAST_STOP_AUTO_SYNC_NOTIFICATION ));
    		        mIsSyncing = false;
    	    }
    	}
		
		public void InfiniteSyncLoop()
		{	
			//StartSync() will set mStartSyncAutomaticaly = true again..
			mStartSyncAutomaticaly = false;
		}
	};
	
	
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			switch ( msg.what )
			{
				case SYNC_FINISHED_MSG:
				{
					int syncError = msg.arg2;
					int sessionId = msg.arg1;
					stopSyncWatchTimer();
					//for main session
					if ( sessionId == GetSyncSessionId( USER_ID_1 ))
					{
					    SharedPreferences prefs = getSharedPreferences( "StargatePrefs",
                                Context.MODE_PRIVATE );

						if ( syncError != 0 && syncError != -1007 )
						{
						    String err_desc = (String) msg.obj;
						    //add the settings web site link to the error message
                            if( prefs.getString( "fodler_sync_key", "0" ).
                                                equals( "0" ) || syncError == 401  )
                            {
                                //log error first
                                logU(1, 
                                        sessionId, 
                                         1, 
                                          "<a href=\"http://www.vendor.example/RSsettings\">http://www.vendor.example/RSsettings</a>");
                            }

                            //process(log) sync error
                            String toastMsg = GetErrorStringForLog( syncError, err_desc );
                            String message = getString(R.string.log_string_sync_error) +
                                                toastMsg;
                            logU(1, 
                                    sessionId, 
                                    7, 
                                    message);
						}
						
						//log info 'sync finished'
			        	logU(1, 
			        			sessionId, 
			        			5, 
			        			R.string.log_string_sync_finished);
						
						SetSyncSessionId( USER_ID_1, 0 );
						for( int i = 0; i < mSyncListenerList.size(); i++ )
						{	
							StargateSyncListener listener = (StargateSyncListener)mSyncListenerList.get(i);
							listener.SyncStopped( syncError );
						}
						
						if ( syncError == -2000 || syncError == -1011 )
							ResetAllInternal( USER_ID_1 );
						if ( syncError == -2001 )	// bad email folder sync key
							ResetEmail( null, USER_ID_1 );
						if ( syncError == -2002 )
							ResetContacts( null, USER_ID_1 );
						if ( syncError == -2005 )
							ResetCalendar( null, USER_ID_1 );	// bad calendar sync key

						boolean scheduleRecovery = true;

						if ( syncError == 401 )
							scheduleRecovery = false; // Unauthorized
						else if ( syncError == 403 )
							scheduleRecovery = false; // Forbidden
                        else if ( syncError == 507 )
                            scheduleRecovery = false; // Insufficient Storage
 			            else if( syncError == -1008 )
			            	scheduleRecovery = false; // connection is not established
 			            else if( syncError == -1018 )
 			            	scheduleRecovery = false; // policies are not accepted
 			            else if( syncError == -1019 )
 			            	scheduleRecovery = false; // policies are not received yet
 			            else if( syncError == -1023 )
 			            	scheduleRecovery = false; // policies are updated
 			            else if ( syncError == -5000 )
 			            	scheduleRecovery = false; // encrypted connection failed
 				        		
						// don't schedule error recovery timer for these errors or if there is an infinite loop
						if ( scheduleRecovery  && mStartSyncAutomaticaly )
						{				
							//increase connection timeout up to the max. defined value
							if( !mManuallyInitiated )
							{
								mDisplayError = false;
							}
							mConnectionTimeoutCount += 1;

							mConnectionTimeoutDelay = Math.min( mConnectionTimeoutDelay * 4, MAX_TIMEOUT_DELAY );
							if( mConnectionTimeoutDelay == MAX_TIMEOUT_DELAY )
							{								
								logV( 1, 0, 2,  
									  "Repeated sync errors. Last error: " + syncError );
							}
							else
							{
								if( syncError == -1002 )
								{
									syncError = 0;
								}
							}
							
							stopSyncErrRecoveryTimer();							

							if( syncError == -1017 )
							{
								// retry sooner for this error
							    startSyncErrRecoveryTimer( 1000, false );
							}
							else
							{
								startSyncErrRecoveryTimer( mConnectionTimeoutDelay * 1000, false );
							}							
						}
						else
						{
							if( syncError == -1023 ) // policies were updated
							{
								mDisplayError = false;
							}
							//reset connection timeout state
							ResetConnectionTimeout();
						}
						ReleaseDeviceWakeLock();

						if ( syncError != 0 && mDisplayError )
						{
							//display error if needed
							String errStr = GetErrorStringToDisplay( syncError, (String)msg.obj );
							if ( errStr != null )
								Toast.makeText( StargateApp.this, errStr, Toast.LENGTH_LONG ).show();
						}
						mDisplayError = true;
					}
					//sync session stopped for another session
					else
					{
						if ( syncError != 0 )
						{
							//process(log) sync error
							if ( syncError == -1007 )
							{
				        			logV(1, 
				        			  sessionId, 
				        			  4, 
				        			  "session canceled");
							}
							else
							{
								String toastMsg = null;
								String message = null;
								if ( syncError == -1022 )
								{
									toastMsg = GetErrorStringToDisplay( syncError, (String) msg.obj );
									message = "[ERROR]" + toastMsg; 
								}
								else
								{
									message = "[ERROR]" + GetErrorStringForLog( syncError, (String) msg.obj );
								}
								logV(1, 
					        			  sessionId, 
					        			  6, 
					        			  message);
								if( toastMsg != null )
								{
									Toast.makeText( StargateApp.this, toastMsg, Toast.LENGTH_LONG ).show();
								}
							}
						}
						else
						{
							//log info 'sync finished'
				        	logV(1, 
				        			  sessionId, 
				        			  4, 
				        			  "session finished");
						}
  					}
				}
				break;
				
				case SYNC_CHANGES_FROM_SERVER_MSG:
				{
					for( int i = 0; i < mSyncListenerList.size(); i++ )
					{
						mSyncListenerList.get(i).HasChangesFromServer( (String)msg.obj );
					}
				}
				break;
				
				case START_SYNC_MSG:
				{
					StartSync( false );
				}
				break;
				
				case CHANGES_FROM_USER_MSG:
				{
					for( int i = 0; i < mSyncListenerList.size(); i++ )
					{
						mSyncListenerList.get(i).HasChangesFromUser();
					}
				}
				break;
				
				case PEOPLE_CHANGE_DETECTED_MSG:
				{
					// restart the background thread (Drop & Recalculate)
					if (mContactsChangeDetectHandler != null)
					{
						mContactsChangeDetectHandler.sendEmptyMessage(2);
					}
					else
					{
						StartContactChangesCalculator();
					}
				}
				break;
				
				case CALENDAR_CHANGE_DETECTED_MSG:
				{
					if ( !Folders.getFolderHasLocalChangesFlagByType(
							getContentResolver(), 8 ) )
					{
						Folders.setFolderHasLocalChangesFlagByType(
								getContentResolver(), 8, true );
					}
				}
				break;
				
				case TASKS_CHANGE_DETECTED_MSG:
				{
					if ( !Folders.getFolderHasLocalChangesFlagByType(
							getContentResolver(), 7 ) )
					{
						Folders.setFolderHasLocalChangesFlagByType(
								getContentResolver(), 7, true );
					}
				}
				break;
				
				case EMAIL_SENT_FINISHED_MSG:
				{
					for( int i = 0; i < mSyncListenerList.size(); i++ )
					{
						mSyncListenerList.get(i).MessageSendFinished( msg.arg1 );
					}
				}
				break;
				
				case RESET_ALL_MSG:
				{
					ResetAllInternal( msg.arg1 );
				}
				break;
				
				case FINISH_RESET_ALL_MSG:
				{
					FinishResetAll();
				}
				break;
				
				default:
				{
					super.handleMessage( msg );	
				}
			}			
		}
	};
		
	private ContentObserver mPeopleContentObserver = new ContentObserver( mHandler )
	{
		@Override
		public void onChange( boolean selfChange )
		{
			//delay phone book changes detection
			mHandler.removeMessages(PEOPLE_CHANGE_DETECTED_MSG);
			mHandler.sendEmptyMessageDelayed(PEOPLE_CHANGE_DETECTED_MSG, 60000);
		}
	};
	
	private ContentObserver mCalendarContentObserver = new ContentObserver( mHandler )
	{
		@Override
		public void onChange( boolean selfChange )
		{
			//delay calendar changes detection
			mHandler.removeMessages(CALENDAR_CHANGE_DETECTED_MSG);
			mHandler.sendEmptyMessageDelayed(CALENDAR_CHANGE_DETECTED_MSG, 60000);
		}
	};

	private ContentObserver mTasksContentObserver = new ContentObserver( mHandler )
	{
		@Override
		public void onChange( boolean selfChange )
		{
			//delay tasks changes detection
			mHandler.removeMessages(TASKS_CHANGE_DETECTED_MSG);
			mHandler.sendEmptyMessageDelayed(TASKS_CHANGE_DETECTED_MSG, 60000);		
		}
	};

	// background thread used to remove contacts during a reset
	ResetDataHandler mResetDataHandler = null;
	Looper mResetThreadLooper = null;
	
	
	public void CardMounted( String action )
	{
    	logV( 1, 0, 4,  
    	"Application card mounted: " + action );
    	SharedPreferences prefs = getSharedPreferences( "StargatePrefs",
				   														 Context.MODE_PRIVATE );
    	if( prefs.getString( "save_email_to_sd_card", "0" ).equals( "1" ) )
    	{
    		//if card is mounted it will stop current sync session
    		sendBroadcast(new Intent(StargateApp.ACTION_SYNC_STOP));
    		
    		closeMessageDb();
       		getMessageDb(); 
         		
       		//re-enable Email sync, if card mount state is OK otherwise it should be disabled...
    		if (mMessageDbHelper != null && mMessageDbHelper.confirmDatabase( true ) ) 
    		{
    			if( !prefs.getBoolean( "sync_email_enabled", true ) )
    	    	{
    				// update preferences state...
    	    		if ( prefs.getBoolean( "sync_email_disabled_sdcard",false ) ) 
    	    		{
    	    			SharedPreferences.Editor prefsEditor = prefs.edit();
    	    			prefsEditor.putBoolean( "sync_email_enabled", true );
    	    			prefsEditor.putBoolean( "sync_email_disabled_sdcard", false );
    	    			prefsEditor.commit();

    	    			logV( 1, 0, 4,  
    	    						        "Mail sync enabled" );
    	    		}    		
    	    	}
    		}

    		//let sync schedule setting logic to decide should sync start or not
    		long currentTime  = System.currentTimeMillis();
    		SyncSchedulerReceiver.updateSyncSchedulerAlarm( getBaseContext(), currentTime + 2000 );	
    	}
	}
	
	public void CardUnmounted( String action )
	{
		logV( 1, 0, 4,  
		"Application card unmounted: " + action );
		SharedPreferences prefs = getSharedPreferences( "StargatePrefs",
					   										 Context.MODE_PRIVATE );
		if( prefs.getString( "save_email_to_sd_card", "0" ).equals( "1" ) )
		{
			// cancel current sync, Email feature can not work while card is shared...
			sendBroadcast( new Intent( StargateApp.ACTION_SYNC_STOP) );
			
			if( prefs.getBoolean( "sync_email_enabled", true ) )
			{
				// modify storage preferences...
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean( "sync_email_enabled", false );
				prefsEditor.putBoolean( "sync_email_disabled_sdcard", true );
				prefsEditor.commit();

				logV( 1, 0, 4, "Mail sync disabled" );

				closeMessageDb();
			}   
			
    		if( action.equals( "android.intent.action.MEDIA_UNMOUNTED" ) )
    		{
        		SyncSchedulerReceiver.updateSyncSchedulerAlarm( getBaseContext(),
    							System.currentTimeMillis() + 2000 );
    		}
		}
	}
    /**
     * Determines if the Exchange version is 2.5 or higher.
     *
     * @return true if the version is 2.5 or higher.  false otherwise.
     **/
	public static boolean isExchange25orHigher( SharedPreferences preferences )
	{
		String easVersion = preferences.getString( "eas_protocol_version", "0" );
		return (Double.valueOf( easVersion ) >= 2.5);
	}

	public static boolean isAppExpired( Context context )
	{
		return isAppExpired( context, false, false );
	}

	public static boolean isAppExpired( Context context, boolean unlockKeyJustInstalled )
	{
		return isAppExpired( context, unlockKeyJustInstalled, unlockKeyJustInstalled );
	}

	/**
	 * Determines if the application is expired
	 *
	 * @param context
	 * @param unlockKeyJustInstalled
	 *            used to decide if the app should check for a future unlock key or not
	 * @param displayMarketingDialogSoon
	 * 			used to decide whether to show the marketing dialog this time
	 * @return true if the application is expired. false otherwise.
	 * @tag ActivityIncompatibility: context is not the current activity
	 */
	public static boolean isAppExpired( Context context, boolean unlockKeyJustInstalled,
	                                    boolean displayMarketingDialogSoon )
	{
		// firstly, check if it's a beta edition and if it's expired
	    if ( isBetaExpired(context) )
	    {
			mReasonAppExpired = APP_EXPIRED_BETA;
			return true;
	    }

	    // check if device is supported.
	    if ( !IsDeviceSupported( context ) )
	    {
	    	mReasonAppExpired = APP_EXPIRED_INACTIVE_IMEI;
	    	return true;
	    }

		SharedPreferences prefs = context.getSharedPreferences( "StargatePrefs",
				Context.MODE_PRIVATE );

		// check if a full version of the application
		if ( Preferences.isBuildType( context, 1 ) )
		{
			if ( isFullApplication( context, unlockKeyJustInstalled, prefs ) )
			{
				// a full version of the application is installed.
				return false;
			}

			// check if the demo application is expired
			if ( isDemoExpired( prefs ) )
			{
				mReasonAppExpired = APP_EXPIRED_DEMO;
				return true;
			}
		}

		// now check that we have enough storage space to run the app
		if ( !isSufficientStorageAvailable( prefs ) )
		{
			// we dont have enough storage space. the app has to expire
			mReasonAppExpired = APP_STOPPED_DUE_TO_LOW_MEMORY;
			return true;
		}

		// the file save location is checked again here to avoid the app to crash
		// if file save location is switched to the sd card and the sd card is not available.
		String fileSaveLocation = prefs.getString( "save_email_to_sd_card", "0" );
		if ( prefs.getBoolean( "sync_email_enabled", true) && fileSaveLocation.equals("1"))
		{
			// we dont have enough free space on the sd card for saving attachments, Force
			// closing the app to prevent crashes
			if ( !isSufficientExternalStorageAvailable() )
			{
				mReasonAppExpired = APP_STOPPED_DUE_TO_LOW_MEMORY;
				return true;
			}
		}

		// Display the marketing dialog at most once a day if this is the basic edition
		// and an unlock key is installed.
		//Only check if flag is set to prevent multiple concurrent calls
		if( displayMarketingDialogSoon && isBasicEdition( context ) && checkForUnlockKey( context ) )
		{
		    long lastOpenedDownloadNagDialog = prefs.getLong(
		            "download_full_version_reminder_time", 0);
		    long currentTime = System.currentTimeMillis();
		    if ( ( currentTime - lastOpenedDownloadNagDialog ) > 86400000L )
		    {
		        SharedPreferences.Editor prefEditor = prefs.edit();
		        prefEditor.putLong( "download_full_version_reminder_time",
		                currentTime );
		        prefEditor.commit();
		        AppProtectionUI.showMarketingDialogIfBasicEdition(
		                context,
		                4,
		                context.getString(R.string.download_full_version),
		                context.getString(R.string.basic_version_with_full_version_key_message)
		               );
		    }
		}
		return false;
	}

	/**
	 * Determines if we have enough free space on the external storage.
	 */
	public static boolean isSufficientExternalStorageAvailable()
	{
		return (getAvailableExternalStorage() > 3000000);
	}

	/**
	 * Determines if we have enough free space on the internal storage.
	 * This is checked by comparing the available free space on the internal storage
	 * with a value retrieved from the preferences.
	 */
	public static boolean isSufficientStorageAvailable( SharedPreferences prefs )
	{
		long freeSpace = getAvailableInternalStorage();

		// get the minimum storage allowed preference, -1 if it isn't set.
		long minimumStorageAllowed = prefs.getInt("min_device_storage_allowed", -1);

		// check if we have enough storage space
		return freeSpace > minimumStorageAllowed;
	}

	/**
	 * Determines the amount of unused space available on the device.
	 *
	 * @param uriString - either the internal storage uri or the external storage uri
	 * @return the amount of unused space
	 */
	public static long getAvailableStorage(String uriString)
	{
        //calculate app free space
        long availableSpace = 0;
        try
        {
	        StatFs stats = new StatFs(uriString);
	        availableSpace = (long) stats.getAvailableBlocks() *
					            stats.getBlockSize();
        }
        catch ( Throwable t )
		{
			t.printStackTrace();
		}

        return availableSpace;
	}

	/**
	 * Determines the amount of unused internal storage space.
	 *
	 * @return the amount of unused internal storage space.
	 */
    public static long getAvailableInternalStorage()
    {
        File uriPath = Environment.getDataDirectory();
        return getAvailableStorage(uriPath.getPath());
    }

	/**
	 * Determines the amount of unused external storage space.
	 *
	 * @return the amount of unused external storage space.
	 */
    public static long getAvailableExternalStorage()
    {
        File uriPath = Environment.getExternalStorageDirectory();
        return getAvailableStorage(uriPath.getPath());
    }

	/**
	 * Determines if there is at least the minimum required
	 * amount of storage space.
	 *
	 * @return true if we have a sufficient amount of storage space.
	 */
	public static boolean isMinimumRequiredStorageAvailable()
	{
        //calculate app free space
        long availableSpace = getAvailableInternalStorage();

        return availableSpace > MINIMUM_REQUIRED_STORAGE;
	}

	/**
	 * Returns the minimum required amount of storage space.
	 *
	 * @return the minimum required amount of storage space.
	 */
	public static int getMinimumRequiredStorage()
	{
	    return MINIMUM_REQUIRED_STORAGE;
	}

	/**
	 * Determines whether this device has a large screen.
	 */
	public static boolean IsLargeScreenDevice( Activity activity )
	{
		if( !mLargeScreenDetermined )
		{
		    if ( SDK_VERSION >= 4 )
		    {
		        DvzIsLargeScreenDevice largeScreenClass = new DvzIsLargeScreenDevice();
		        mIsLargeScreenDevice = largeScreenClass.IsLargeScreenDevice( activity );
		    }
		    else
		    {
		        mIsLargeScreenDevice = false;
		    }
			mLargeScreenDetermined = true; //once loaded, keep it in memory
		}
		return mIsLargeScreenDevice;
	}

	/**
	 * Verifies that the specified intent can be handled by a component.
	 *
     * @param context
     * @param i - the intent to test
     * @return true if a component is registered with some application which can
     *         handle this intent.
     */
    public static boolean canIUseThisIntent(Context context, Intent i)
    {
        boolean rv = false;

        List<ResolveInfo> list = context.getPackageManager().
        					     queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() > 0)
        {
            rv = true;
        }
        return rv;
    }

	/**
	 * checks if the device is a suported one by the appliction
	 * @returns
	 * <ul>
	 * <li>true: RoadSync provides support for the device. </li>
	 * <li>false: RoadSync is not supported on this device.</li>
	 * </ul>
	 * @tag ActivityIncompatibility: context is not the current activity
	 */
	public static boolean IsDeviceSupported( Context context )
	{
		// get the build type.
		int buildType = Preferences.getBuildType(context);

		if ( buildType == 6 || buildType == 3 )
		{
			if ( isFoxconnDevice() ) return true;
			else Toast.makeText( context, Build.PRODUCT, Toast.LENGTH_SHORT ).show();
			return false;
		}
		else if ( buildType == 2 )
		{
			if ( isHuaweiDevice() ) return true;
			else Toast.makeText( context, Build.PRODUCT, Toast.LENGTH_SHORT ).show();
			return false;
		}
		else if ( buildType == 4 || buildType == 8 )
		{
			if ( isAcerDevice() ) return true;
			else Toast.makeText( context, Build.PRODUCT, Toast.LENGTH_SHORT ).show();
			return false;
		}
		else if ( buildType == 13 )
		{
			if ( isAcerLargeScreenDevice() ) return true;
			else Toast.makeText( context, Build.PRODUCT, Toast.LENGTH_SHORT ).show();
			return false;
		}
		else if ( buildType == 5 )
		{
			if ( isHPDevice() ) return true;
			else Toast.makeText( context, Build.PRODUCT, Toast.LENGTH_SHORT ).show();
			return false;
		}
		else if ( buildType == 9 )
		{
			if ( isZTEDevice() ) return true;
			else Toast.makeText( context, Build.PRODUCT, Toast.LENGTH_SHORT ).show();
			return false;
		}
		else if ( buildType == 12 )
		{
			if ( isZTELargeScreenDevice() ) return true;
			else Toast.makeText( context, Build.PRODUCT, Toast.LENGTH_SHORT ).show();
			return false;
		}
		else if ( buildType == 10 )
		{
			if ( isSEMCDevice() ) return true;
			else Toast.makeText( context, Build.PRODUCT, Toast.LENGTH_SHORT ).show();
			return false;
		}
		else if ( buildType == 11 )
		{
			if ( isMotoDevice() ) return true;
			else Toast.makeText( context, Build.PRODUCT, Toast.LENGTH_SHORT ).show();
			return false;
		}
		
		// no IMEI check for other build types
		return true;
	}


	public static boolean isAcerDevice()
	{
		return isSupportedDevice( "acer_a1" ) || isSupportedDevice( "Acer S100" )
				|| isSupportedDevice( "Liquid" ) || isSupportedDevice( "msm7627_surf" )
				|| isSupportedDevice( "c2" ) || isSupportedDevice( "ACER Liquid" )
				|| isSupportedDevice( "E400" ) || isSupportedDevice( "c2_generic1" )
				|| isSupportedDevice( "flamenco" ) || isSupportedDevice( "S110" )
				|| isSupportedDevice( "E130" ) || isSupportedDevice( "S100" )
				|| isSupportedDevice( "Stream" ) || isSupportedDevice( "S120" )
				|| isSupportedDevice( "C4" ) || isSupportedDevice( "K4H" )
				|| isSupportedDevice( "K4" ) || isSupportedDevice( "K5" )
				|| isSupportedDevice( "E140" ) || isSupportedDevice( "E310" )
				|| isSupportedDevice( "E210" ) || isSupportedDevice( "a4_generic1" )
				|| isSupportedDevice( "a4_generic2" ) || isSupportedDevice( "a4_generic3" )
				|| isSupportedDevice( "a4_custom1" ) || isSupportedDevice( "a4_custom2" )
				|| isSupportedDevice( "a4_custom3" ) || isSupportedDevice( "a4_sfr" )
				|| isSupportedDevice( "Liquid Metal" ) || isSupportedDevice( "Acer Liquid Metal" )
				|| isSupportedDevice( "A5" ) || isSupportedDevice( "A4" )
				|| isSupportedDevice( "S300" ) || isSupportedDevice( "Liquid MT" )
				|| isSupportedDevice( "Acer E320" ) || isSupportedDevice( "C6_generic1" )
				|| isSupportedDevice( "E320" ) || isSupportedDevice( "C4R" )
				|| isSupportedDevice( "C4GB" );
	}

	public static boolean isAcerLargeScreenDevice()
	{
		return isSupportedDevice( "Picasso" ) || isSupportedDevice( "Gauguin" )
				|| isSupportedDevice( "Vangogh" ) || isSupportedDevice( "A500" )
				|| isSupportedDevice( "A510" ) || isSupportedDevice( "A501" )
				|| isSupportedDevice( "A502" ) || isSupportedDevice( "A300" )
				|| isSupportedDevice( "A310" ) || isSupportedDevice( "A301" )
				|| isSupportedDevice( "A302" ) || isSupportedDevice( "A100" )
				|| isSupportedDevice( "A110" ) || isSupportedDevice( "A101" )
				|| isSupportedDevice( "A102" ) || isSupportedDevice( "IconiaTab" )
				|| isSupportedDevice( "Iconia Tab" ) || isSupportedDevice( "G100W" )
				|| isSupportedDevice( "G100G" ) || isSupportedDevice( "TPA60W" )
				|| isSupportedDevice( "TPA60G" );
	}
	
	public static boolean isZTEDevice()
	{
		return isSupportedDevice( "msm7627_raise" ) || isSupportedDevice( "msm7627_mooncake" )
				|| isSupportedDevice( "ZTE-WAVE" ) || isSupportedDevice( "ZTE-HotStone" )
				|| isSupportedDevice( "hot stone" ) || isSupportedDevice( "soft stone" )
				|| isSupportedDevice( "ZTE-LINK" ) || isSupportedDevice( "soft-stone" )
				|| isSupportedDevice( "ZTE-X850" ) || isSupportedDevice( "ZTE-U X850" )
				|| isSupportedDevice( "X850" ) || isSupportedDevice( "ZTE-X876" )
				|| isSupportedDevice( "ZTE-U X876" ) || isSupportedDevice( "X 876" )
				|| isSupportedDevice( "San Francisco" ) || isSupportedDevice( "P726VV" )
				|| isSupportedDevice( "ZTE-RACER" ) || isSupportedDevice( "Taiwan Mobile T2" )
				|| isSupportedDevice( "VF945" ) || isSupportedDevice( "P727A" )
				|| isSupportedDevice( "ZTE-BLADE" ) || isSupportedDevice( "ZTE-C R750" )
				|| isSupportedDevice( "P728H" ) || isSupportedDevice( "ZTE-C N600" )
				|| isSupportedDevice( "ZTE-U V880" ) || isSupportedDevice( "T3020" )
				|| isSupportedDevice( "V9" ) || isSupportedDevice( "P729K" )
				|| isSupportedDevice( "P330" ) || isSupportedDevice( "P729D" )
				|| isSupportedDevice( "P729J" ) || isSupportedDevice( "Tornado" )
				|| isSupportedDevice( "P726L" ) || isSupportedDevice( "blade" )
				|| isSupportedDevice( "P733N" ) || isSupportedDevice( "P726US" )
				|| isSupportedDevice( "MTC_P726G" ) || isSupportedDevice( "XCD 28" )
				|| isSupportedDevice( "a5" ) || isSupportedDevice( "Vodafone 945" )
				|| isSupportedDevice( "BASE Iutea" ) || isSupportedDevice( "BASE Meesia" )
				|| isSupportedDevice( "Orange San Francisco" ) || isSupportedDevice( "ZTE-1001" )
				|| isSupportedDevice( "BASE meesia" ) || isSupportedDevice( "MTC 916" )
				|| isSupportedDevice( "Venus" ) || isSupportedDevice( "BASE lutea" )
				|| isSupportedDevice( "P729K_EPLUS" ) || isSupportedDevice( "Vibo-A699" )
				|| isSupportedDevice( "P729J_SBM" ) || isSupportedDevice( "Vip Droid R232" )
				|| isSupportedDevice( "Vip Droid" ) || isSupportedDevice( "Beeline E400" )
				|| isSupportedDevice( "XCD35" ) || isSupportedDevice( "Postefonino" )
				|| isSupportedDevice( "Orange Tactile internet 2" ) || isSupportedDevice( "V8402" )
				|| isSupportedDevice( "Optimus San Francisco" ) || isSupportedDevice( "V8502" )
				|| isSupportedDevice( "MTC 918" ) || isSupportedDevice( "ZTE-C N606" )
				|| isSupportedDevice( "Amigo" ) || isSupportedDevice( "ZTE-T U810" )
				|| isSupportedDevice( "V882" ) || isSupportedDevice( "Racer" )
				|| isSupportedDevice( "ZTE-U V852" ) || isSupportedDevice( "ZTE-U X880" )
				|| isSupportedDevice( "PM1107" ) || isSupportedDevice( "Android Edition Starnaute" )
				|| isSupportedDevice( "MTC Glonass 945" ) || isSupportedDevice( "Movistar Link" )
				|| isSupportedDevice( "P725A_SFR" ) || isSupportedDevice( "Android Edition StarText" );
	}

	public static boolean isZTELargeScreenDevice()
	{
		return isSupportedDevice( "Beeline M2" ) || isSupportedDevice( "LIGHT" )
				|| isSupportedDevice( "V9E" ) || isSupportedDevice( "MTS 1055" );
	}

	public static boolean isFoxconnDevice()
	{
		return isSupportedDevice( "msm7225_adq" ) || isSupportedDevice( "msm7627_surf" )
				|| isSupportedDevice( "pnx6715_refd" ) || isSupportedDevice( "T1" )
				|| isSupportedDevice( "A688" ) || isSupportedDevice( "A60" )
				|| isSupportedDevice( "G68" ) || isSupportedDevice( "pnx6715_e150b" )
				|| isSupportedDevice( "pnx6715_e150c" ) || isSupportedDevice( "pnx6715_e150d" )
				|| isSupportedDevice( "G1305" ) || isSupportedDevice( "A88" )
				|| isSupportedDevice( "Ab-3910" ) || isSupportedDevice( "i58" )
				|| isSupportedDevice( "generic" ) || isSupportedDevice( "sdk" )
				|| isSupportedDevice( "SAX" ) || isSupportedDevice( "Orange_Boston" )
				|| isSupportedDevice( "A1" ) || isSupportedDevice( "Blaze" )
				|| isSupportedDevice( "SC2" ) || isSupportedDevice( "AQ4" )
				|| isSupportedDevice( "A66" ) || isSupportedDevice( "Commtiva_X5E" )
				|| isSupportedDevice( "Boston" ) || isSupportedDevice( "Commtiva-Z71" )
				|| isSupportedDevice( "WellcoM-A86" ) || isSupportedDevice( "NX-A890" )
				|| isSupportedDevice( "Z7500" ) || isSupportedDevice( "A86" )
				|| isSupportedDevice( "XT502" ) || isSupportedDevice( "E130" )
				|| isSupportedDevice( "FM6" ) || isSupportedDevice( "FM600" )
				|| isSupportedDevice( "FN6" ) || isSupportedDevice( "FN600" )
				|| isSupportedDevice( "F800" ) || isSupportedDevice( "V7500" )
				|| isSupportedDevice( "MI300" ) || isSupportedDevice( "Z1000" )
				|| isSupportedDevice( "Commtiva-Z81" ) || isSupportedDevice( "A800" )
				|| isSupportedDevice( "V-T100" ) || isSupportedDevice( "MI350" )
				|| isSupportedDevice( "MI700" ) || isSupportedDevice( "A898" )
				|| isSupportedDevice( "epad" ) || isSupportedDevice( "reepad" )
				|| isSupportedDevice( "VPAD7500B-NT" ) || isSupportedDevice( "VPAD7500B-E" )
				|| isSupportedDevice( "VPAD7500B-G" ) || isSupportedDevice( "VPAD7500B" )
				|| isSupportedDevice( "Evoluzione" ) || isSupportedDevice( "Ilium" )
				|| isSupportedDevice( "SH8118U" ) || isSupportedDevice( "SH8128U" )
				|| isSupportedDevice( "Commtiva-N700" ) || isSupportedDevice( "N700" )
				|| isSupportedDevice( "XT5" ) || isSupportedDevice( "A100" )
				|| isSupportedDevice( "FB0" ) || isSupportedDevice( "Rstream A1" )
				|| isSupportedDevice( "SH8178U" ) || isSupportedDevice( "SF5" )
				|| isSupportedDevice( "FAD_0002_FIH01" ) || isSupportedDevice( "S:DROID" );
	}

	public static boolean isHuaweiDevice()
	{
		return isSupportedDevice( "u8220" ) || isSupportedDevice( "u8220-6" )
				|| isSupportedDevice( "u8230" ) || isSupportedDevice( "huawei u8220" )
				|| isSupportedDevice( "huawei u8220-6" ) || isSupportedDevice( "huawei u8230" )
				|| isSupportedDevice( "t-mobile pulse" ) || isSupportedDevice( "pulse" )
				|| isSupportedDevice( "halo" ) || isSupportedDevice( "rbm2" )
				|| isSupportedDevice( "cht8000" ) || isSupportedDevice( "u8100" )
				|| isSupportedDevice( "u8110" ) || isSupportedDevice( "u8120" )
				|| isSupportedDevice( "u8109" ) || isSupportedDevice( "c8600" )
				|| isSupportedDevice( "Huawei_8100-9" ) || isSupportedDevice( "Huawei" )
				|| isSupportedDevice( "U8100-5" ) || isSupportedDevice( "U8100-7" )
				|| isSupportedDevice( "U8100-9" ) || isSupportedDevice( "U8300" )
				|| isSupportedDevice( "Juni" ) || isSupportedDevice( "U8500" )
				|| isSupportedDevice( "C8500" ) || isSupportedDevice( "U8800" )
				|| isSupportedDevice( "M860" ) || isSupportedDevice( "msm7630_surf" )
				|| isSupportedDevice( "U8150" ) || isSupportedDevice( "C8150" )
				|| isSupportedDevice( "Comet" ) || isSupportedDevice( "Ideos" )
				|| isSupportedDevice( "UM840" ) || isSupportedDevice( "U8800-51" )
				|| isSupportedDevice( "u8820" ) || isSupportedDevice( "U9000" );
	}

	public static boolean isSEMCDevice()
	{
		return isSupportedDevice( "U20i" ) || isSupportedDevice( "U20a" )
				|| isSupportedDevice( "E10i" ) || isSupportedDevice( "E10a" )
				|| isSupportedDevice( "E15i" ) || isSupportedDevice( "E15a" )
				|| isSupportedDevice( "E16i" ) || isSupportedDevice( "E16a" );
	}

	public static boolean isMotoDevice()
	{
		return isSupportedDevice( "MB501" ) || isSupportedDevice( "MB300" )
				|| isSupportedDevice( "ME600" ) || isSupportedDevice( "A953" )
				|| isSupportedDevice( "MB502" ) || isSupportedDevice( "MB525" );
	}

	public static boolean isHPDevice()
	{
		return isSupportedDevice( "hp_h_sb1" ) || isSupportedDevice( "hp_sb1" )
				|| isSupportedDevice( "qsd8250_surf" ) || isSupportedDevice( "minibook" );
	}

	/**
	 * helper function for devices support
	 *
	 * @return true if the product or model name matches the given device string
	 */
	public static boolean isSupportedDevice( String deviceStr )
	{
		return Build.PRODUCT.equalsIgnoreCase( deviceStr ) || Build.MODEL.equalsIgnoreCase( deviceStr );
	}

	/**
	 * Determines if the current application is a beta or evaluation version and
	 * if it is expired.
	 * To avoid the year 2038 problem, the expiration is a long
	 * expressed in milliseconds from Jan 1st, 1970 (Epoch).
	 *
	 * @param ctx - application context
	 *
	 */
	public static boolean isBetaExpired( Context ctx )
	{
		int buildType = Preferences.getBuildType(ctx);

		if ( buildType == 0 )
		{
            long expirationMillis = betaExpirationTime;
            if ( System.currentTimeMillis() > expirationMillis )
            {
                return true;
            }
        } else if ( buildType == 7 ) {
		    long expirationMillis = evalExpirationTime;
		    if ( System.currentTimeMillis() > expirationMillis )
		    {
	            return true;
	        }
		}
		// other build types have no expiration.
		return false;
	}

    public static boolean isRoadSyncKeyInstalled(Context context,
            boolean unlockKeyJustInstalled,
            SharedPreferences prefs )
    {
        boolean returnVal = false;

        // check to see if we've seen the key recently
        if (prefs.contains("last_time_checked_for_unlock_key"))
        {
            long lastTimeKeyInstallationChecked = prefs.getLong("last_time_checked_for_unlock_key", 0);

            long currentTime = System.currentTimeMillis();

            // if we've seen it recently, we don't need to check again
            if ((currentTime <= lastTimeKeyInstallationChecked + Preferences.DURATION_BETWEEN_CHECKS_FOR_UNLOCK_KEY) &&
                    (currentTime >= lastTimeKeyInstallationChecked))
            {
                returnVal = true;
            }
            else
            {
                if ( unlockKeyJustInstalled && checkForFutureUnlockKey( context ) )
                {
                    unlockKeyAvailable( prefs, context );
                    returnVal = true;
                }
                else if ( checkForUnlockKey( context ) )
                {
                    unlockKeyAvailable( prefs, context );
                    returnVal = true;
                }
                else
                {
                    unlockKeyUnavailable( prefs, context );
                }
            }
        }
        else
        {
            // If we haven't checked for the key at all, we need to check.
            if ( unlockKeyJustInstalled && checkForFutureUnlockKey( context ) )
            {
                //was just installed, must check for future keys
                unlockKeyAvailable( prefs, context );
                returnVal = true;
            }
            else if ( checkForUnlockKey( context ) )
            {
                //User is good to go, key has been found
                unlockKeyAvailable( prefs, context );
                returnVal = true;
            }
        }

        return  returnVal;
    }

    /**
     * Returns true if the unlock key package known to this app is installed on the device.
     */
	private static boolean checkForUnlockKey( Context context )
	{
	    return ( context.getPackageManager().
               checkSignatures( "com.quanetro.roadsynckey1",
                       "com.quanetro.stargate" )
               == PackageManager.SIGNATURE_MATCH );
	}

    private static boolean checkForFutureUnlockKey( Context context )
    {
        boolean success = false;
        String roadSyncKeyPackageToCheck = "com.quanetro.roadsynckey";

        for (int i = 2; i <= 10 ; i++)
        {
            roadSyncKeyPackageToCheck = "com.quanetro.roadsynckey";
            roadSyncKeyPackageToCheck = roadSyncKeyPackageToCheck + i;


            if( context.getPackageManager().
                    checkSignatures( roadSyncKeyPackageToCheck,
                            "com.quanetro.stargate" )
                            == PackageManager.SIGNATURE_MATCH ) {
                //Found a valid key, get outta here

                //check to see if they want to download it now
                AlertDialog downloadUnlockKeyDialog = new AlertDialog.Builder( context )
                .setMessage( R.string.newer_version_unlock_key_installed )
                .setPositiveButton( context.getString(R.string.simple_question_yes_button_label),
                           new DialogInterface.OnClickListener()
                                {
                                    public void onClick( DialogInterface dialog, int which )
                                    {
                                    BrowserLaunch.DoDownloadApp( context );
                                    }
                                } )
                          .setNegativeButton( context.getString(R.string.simple_question_no_button_label), null )
                          .setCancelable( true )
                          .create();
                          downloadUnlockKeyDialog.show();
                success = true;
                break;
            }
        }
        return success;
    }

    /**
     * Helper method called if the user is allowed to unlock the app
     * @param prefs - Shared Preferences
     * @param context - activity context
     */
    private static void unlockKeyAvailable( SharedPreferences prefs, Context context )
    {
        long currentTime = System.currentTimeMillis();
        SharedPreferences.Editor prefEditor = prefs.edit();

        //Only do this stuff if it hasn't been done before
        final String bundleGenericRegiPrefix = "423";
        String currentRegiStr = prefs.getString( "common_generic_regi_number", "" );
        if (!currentRegiStr.startsWith(bundleGenericRegiPrefix))
        {
            if ( !doesBundleHandleCurrentVersion(context, prefs) )
            {
                //old bundle doesn't handle latest version, inject new
                prefEditor.putString( "common_generic_regi_number", "FULL_REGISTRATION_NUMBER" );
                prefEditor.putBoolean( "common_updated_regi_complete", false );
                /* force complete the first use state */
                if( prefs.contains( "common_first_use_state" ) )
                {
                    int firstUseState = prefs.getInt( "common_first_use_state", 0 );
                    if( ( Preferences.FIRST_USE_STATE_REGISTRATION & firstUseState ) == 0 )
                    {
                        firstUseState |= Preferences.FIRST_USE_STATE_REGISTRATION;
                        prefEditor.putInt( "common_first_use_state", firstUseState );
                    }
                }
            }
        }

        //Save out the time so we don't check again too soon
        prefEditor.putLong( "last_time_checked_for_unlock_key", currentTime );
        prefEditor.commit();

    }

    /**
     * Helper method called if the user is not allowed to unlock the app
     * @param prefs - Shared Preferences
     * @param context - activity context
     */
    private static void unlockKeyUnavailable( SharedPreferences prefs, Context context )
    {
        SharedPreferences.Editor prefEditor = prefs.edit();

        if ( !doesBundleHandleCurrentVersion(context, prefs) )
        {
            //Doesn't have the latest bundle, force a demo registration
            prefEditor.putString( "common_generic_regi_number", "DEMO_REGISTRATION_NUMBER" );
            prefEditor.remove( "common_activation_key" );
            prefEditor.remove( "common_regi_number" );
            prefEditor.putBoolean( "common_updated_regi_complete", false );
        }

        prefEditor.remove( "last_time_checked_for_unlock_key" );
        prefEditor.commit();
    }

    /**
     * Determines if the Full application is installed on the device
     *
     * @param context
     * @return true if the full application is installed.  False otherwise.
     * @tag ActivityIncompatibility: context is not the current activity
     */
	public static boolean isFullApplication(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences( "StargatePrefs",
				Context.MODE_PRIVATE );
		return StargateApp.isFullApplication( context, false, prefs );
	}

    /**
     * Determines if the Full application is installed on the device
     *
     * @param context
     * @param unlockKeyJustInstalled
     *            used to decide if the app should check for a future unlock key or not
     * @param prefs The shared preferences to check
     * @return true if the full application is installed.  False otherwise.
     */
	public static boolean isFullApplication( Context context, boolean unlockKeyJustInstalled,
	                                        SharedPreferences prefs )
	{
	    return isRoadSyncKeyInstalled( context, unlockKeyJustInstalled, prefs )
	    ? true : StargateApp.doesBundleHandleCurrentVersion( context, prefs );
	}

    /**
     * Determines if the Basic edition is installed on the device
     *
     * @param context
     * @return true if the basic edition is installed.  False otherwise.
     * @tag ActivityIncompatibility: context is not the current activity
     */
	public static boolean isBasicEdition(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences( "StargatePrefs",
				Context.MODE_PRIVATE );

		return prefs.getBoolean( "IS_BASIC_VERSION", false );
	}

    /**
     * Determines if the in-ROM bundle is sufficient for the current version of the app.
     * The result is cached in the preferences.
     * @param context
     * @param prefs
     * @return true if the bundle will let the app work for the current version, false otherwise
     */
	@SuppressWarnings("boxing")
    public static boolean doesBundleHandleCurrentVersion( Context context, SharedPreferences prefs )
    {
	    boolean doesBundleHandleCurrentVersion = false;

	    if ( prefs.contains( "does_bundle_handle_current_version" ) )
	    {
	        //If the value is set, that's good enough
	        doesBundleHandleCurrentVersion =
	                prefs.getBoolean( "does_bundle_handle_current_version", false );
	    }
	    else if ( prefs.contains( "in_rom_version" ) )
	    {
	     //Compare the version to the version stored in the Preferences
            try
            {
	            float inRomVersion = prefs.getFloat( "in_rom_version", 0.0f );

	            PackageInfo pi =
	                context.getPackageManager().getPackageInfo( "com.quanetro.stargate", 0 );
                String versionName = pi.versionName;
                //truncate the last character (letter) from the version name
                String truncString = versionName.substring( 0, versionName.length() - 1 );
                int majorVersionNumber = Float.valueOf( truncString ).intValue();

                SharedPreferences.Editor prefEditor = prefs.edit();
                doesBundleHandleCurrentVersion = inRomVersion >= majorVersionNumber;
                prefEditor.putBoolean( "does_bundle_handle_current_version",
                                                        doesBundleHandleCurrentVersion );
                prefEditor.commit();
            }
            catch ( PackageManager.NameNotFoundException e )
            {
              e.printStackTrace();
            }
	    }

        return doesBundleHandleCurrentVersion;
    }

    /**
   	 * Determines if the demo application is expired.
   	 */
    public static boolean isDemoExpired( SharedPreferences prefs )
   	{

   	    if ( prefs.contains( "demo_start_date_in_millis" ) )
   	    {
   	        //if demo was run before, check the expiration date
   	        long demoStartDate = prefs.getLong( "demo_start_date_in_millis", 0 );
   	        // demo expiration time is the demo duration after the first demo run.
   	        long demoExpirationTime = demoStartDate + Preferences.DEMO_DURATION_IN_MILLIS;
   	        //get current date.
   	        long currentTime = System.currentTimeMillis();
   	        // check if expiration date is passed.
   	        if ( currentTime > demoExpirationTime )
   	        {
   	            return true;
   	        }
   	    }

   	    return false;
   	}

	/**
	 * Displays the number of days remaining in the trial version,
	 * at most once per reminder interval.
	 *
	 * @param context
	 *
	 * @tag ActivityIncompatibility: context is not the current activity
	 */
	public static void displayDemoDaysRemainingDialog(Context context)
	{
	    //get Shared preferences for the application
		SharedPreferences prefs  = context.getSharedPreferences( "StargatePrefs",
				Context.MODE_PRIVATE );
		//get current date.
		long currentTime = System.currentTimeMillis();
		//get the time at which the reminder has last been displayed.
		long lastTimeReminderDisplayed = prefs.getLong( "last_demo_days_reminder_time", 0);
		long difference = currentTime - lastTimeReminderDisplayed;

		if ( difference > Preferences.DEMO_DAYS_REMINDER_INTERVAL_MILLIS)
		{
			//find out how many days are left for the demo to expire.
			int daysRemain = StargateApp.getDemoDaysRemaining( context );

			// display a dialog
			String noDaysRemaining_2 = context.getResources().getQuantityString( R.plurals.Ndays, daysRemain );
			noDaysRemaining_2 = String.format(noDaysRemaining_2, daysRemain);

			String demoDaysRemainingMsg = context.getString(R.string.demo_days_remaining_1) +
										 " " +
										 noDaysRemaining_2;

			AlertDialog demoDaysRemainingDialog =
									new AlertDialog.Builder(context).setMessage(
									demoDaysRemainingMsg )
							.setPositiveButton( context.getString(R.string.demo_buy_dialog_button),
									new DialogInterface.OnClickListener()
							{
										public void onClick( DialogInterface dialog, int which )
										{
											BrowserLaunch.DoBuy(context);
										}
									} )
							.setNegativeButton( context.getString(R.string.demo_try_dialog_button), null )
							.setCancelable(true)
							.create();

			demoDaysRemainingDialog.show();

			// save the date in shared preferences.
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putLong( "last_demo_days_reminder_time", currentTime );
			prefEditor.commit();
		}
	}

	/**
	 * Gets the number of days remaining for the trial version to expire.
	 *
	 * @param context
	 * @return The number of days remaining for demo version to expire.
	 *
	 * @tag ActivityIncompatibility: context is not the current activity
	 */
	public static int getDemoDaysRemaining(Context context)
	{
	    int daysRemain = 0;
	    //get Shared preferences for the application
        SharedPreferences prefs  = context.getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
        if ( prefs.contains( "demo_start_date_in_millis" ) )
        {
            //if demo was run before
            long demoStartDate = prefs.getLong( "demo_start_date_in_millis", 0 );

            // demo expiration time is the demo duration after the first demo run.
            long demoExpirationTime = demoStartDate + Preferences.DEMO_DURATION_IN_MILLIS;

            //get current date.
            long currentTime = System.currentTimeMillis();
            // check if expiration date is passed.
            if ( currentTime < demoExpirationTime )
            {
                //demo hasn't expired yet, calculate the days left
                //calculate the difference in milliseconds
                long difference  = demoExpirationTime - currentTime;
                //convert it to days
                daysRemain = (int)Math.ceil( (difference / 24.0 / 60.0 / 60.0 / 1000.0 ) );
                //limit to zero in case of weird discrepencies between DST, etc
                if ( daysRemain < 0 ) daysRemain = 0;
            }
        }

        return daysRemain;
	}

	/**
	 * Launches the activity telling the user that the app is expired.
	 * @param activity
	 * @param requestCode
	 */
	public static void LaunchAppExpiredActivity( Activity activity, int requestCode )
	{
		Intent i = new Intent( activity, ExpiredAppActivity.class );
		i.setAction(Intent.ACTION_VIEW);

		int reasonAppExpired = mReasonAppExpired;
		i.putExtra( StargateApp.REASON_APP_EXPIRED_EXTRA, reasonAppExpired );

		activity.startActivityForResult( i, requestCode );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// get shared preferences
		SharedPreferences prefs = getSharedPreferences( "StargatePrefs",
														Context.MODE_PRIVATE );
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		// Get version information
		float oldVersion = prefs.getFloat( "version", (float) 0.0 );
		int oldBuildNumber = prefs.getInt("build_number", 0);
		
		float newVersion = 1.0f;
		int newBuildNumber = 1;
		
		// Init logging first
		mLog = new RSLog( this, prefs.getInt( "log_level", 0 ));
		mCr = getContentResolver();
		
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo( "com.quanetro.stargate", 0 );
			String versionName = pi.versionName;
			//truncate the last character (letter) from the version name
			String truncString = versionName.substring( 0, versionName.length() - 1 );
			// convert the string to float.
			newVersion = Float.parseFloat( truncString );
			newBuildNumber = pi.versionCode;
		}
		catch ( Throwable t )
		{
			logV( 1, 0, 2,
						    "onCreate() - Failed to get the package version " + t.getMessage() );
			mLog.log( 1, 0, 1, 2, t.getStackTrace() );
		}
		
		int buildType = prefs.getInt( "dvz_build_type", -1 );
		
		// provision application, set preferences in preferences activity.
		// Always call provision() even if no version change; in case provisioning
		// values changed as part of an APK replacement/upgrade.
		provision( prefEditor, oldVersion, newVersion, buildType, prefs );

		// register broadcast listner for sync related intents
		mSyncListenerList = new ArrayList< StargateSyncListener >( 2 );
		IntentFilter filter = new IntentFilter();
		filter.addAction( ACTION_SYNC_START );
		filter.addAction( ACTION_SYNC_START_PUSH );
		filter.addAction( ACTION_SYNC_STOP );
		filter.addAction( ACTION_DELETE_RS_ACCOUNT );
		
		if ( Preferences.getBuildType(this) == 2 )
		{
			filter.addAction( ACTION_HUAWEI_DISABLE_AUTO_SYNC_PREF );
	    	filter.addAction( ACTION_HUAWEI_ENABLE_AUTO_SYNC_PREF );
		}

		registerReceiver( mSyncIntentReceiver, filter );

		// check if user changed auto sync schedule from previous setup
		boolean isPushOn = prefs.getBoolean( "push_enabled", true );
		if( !isPushOn )
		{
			// if 'push' is not active don't restart sync automatically
			mStartSyncAutomaticaly = false;
		}

		// Register content observers for calendar and tasks changes.
		mCr.registerContentObserver( Calendar.Events.CONTENT_URI, true, mCalendarContentObserver );
		mCr.registerContentObserver( Tasks.CONTENT_URI, true, mTasksContentObserver );
		// register phone number change observer
		if( StargateApp.SDK_VERSION <= 4 )
		{
		mCr.registerContentObserver( Contacts.People.CONTENT_URI, true, mPeopleContentObserver );
		}
		else
		{
			SyncHandlerHelperEclair.registerRawContactsContentObserver( mCr, mPeopleContentObserver );
			mSyncHelperEclair = new SyncHandlerHelperEclair();
			mSyncHelperEclair.registerAccountsListener(this);
		}

        try
        {
            Folders.setFolderHasLocalChangesFlagByType( getContentResolver(),
                               8, true );
        }
        catch (SQLiteFullException e)
        {
            logU(1,
                 0, 
                 2,
                 R.string.err_out_of_storage_space);

            Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_LONG).show();

        }
        catch ( Exception e)
        {
            logV( 1, 0, 2,
            "Failed to open the Folder DB: " + e.getMessage() );
            
            Toast.makeText( this, R.string.failed_to_open_db, Toast.LENGTH_LONG ).show();
        }
        
		StartContactChangesCalculator();
		//if version of the app is updated, run upgrade to do nesesary changes
		if( oldVersion < newVersion || oldBuildNumber < newBuildNumber )
		{
			upgrade( oldVersion, newVersion, oldBuildNumber, newBuildNumber );
		}
		// check if we have been requested to reset all data
		boolean needResetAll = prefs.getBoolean( "need_reset_all", false );
		if( needResetAll )
		{
			ResetAll( null, USER_ID_1 );
		}
		
		//pre-create the email DB helper
		if ( mMessageDbHelper == null )
		{
			getMessageDb();
		}
		
		// Setup and Start SD Card Monitoring
		mSDCardMonitor = new StargateSDCardMonitor( this, this );
		mSDCardMonitor.Start();
		
		monitorConnectionState();
	}

	public boolean IsCardAvailable()
	{
		boolean isCardAvailable = false;
		
		String state = Environment.getExternalStorageState();
    	
    	if( state.equals( Environment.MEDIA_MOUNTED ) )
    	{
    		isCardAvailable = true;
    	}
		
		return isCardAvailable;
	}
	
	public int CheckDBCardIfNecessary( boolean checkAndCreateDatabase )
	{
		int cardState = StargateApp.CARD_OKAY;
		
		SharedPreferences prefs = getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
    	
   		if( prefs.getString( "save_email_to_sd_card", "0" ).equals( "1" ) )
   		{
   			//system card state
   			String state = Environment.getExternalStorageState();
   			
   			cardState = StargateApp.CARD_NOT_READY;
   			
   			// Based on the system's state, change the app state.
   			if( state.equals( Environment.MEDIA_MOUNTED ) )
   			{
   				cardState = StargateApp.CARD_OKAY;
   			}
   			else if( state.equals( Environment.MEDIA_UNMOUNTABLE ) )
   			{ 
   				cardState = StargateApp.CARD_CORRUPTED;
   			}
   			else if( state.equals( Environment.MEDIA_SHARED ) )
   			{
   				cardState = StargateApp.CARD_SHARED_MODE;
   			}
   			else if( state.equals( Environment.MEDIA_MOUNTED_READ_ONLY ) )
   			{
   				cardState = StargateApp.CARD_READ_ONLY;
   			}
   			
   			//check that we can open/crate app DB
   			if( cardState == StargateApp.CARD_OKAY )
   			{
   				cardState = StargateApp.CARD_DB_NOT_FOUND;
    			if( mMessageDbHelper != null && mMessageDbHelper.confirmDatabase( checkAndCreateDatabase ) )
    			{
    				cardState = StargateApp.CARD_OKAY;
    			}
    		}
   			
   			log( 1, 0, 0, 0, 
   				 "SD Card state from system: " + state );

   		}
    	
    	int logState = 0;
    	if( cardState != StargateApp.CARD_OKAY )
    	{
    		logState = 2;    		
    	}
    	
        log( 1, 0, logState, 0,
        	 "RS SD Card state: " + Integer.toString( cardState ) );
    	
		return cardState;
	}
	
	private String getCardErrorToastText( int cardState )
	{
		String toastText = null;
 		
 		switch( cardState )
 		{
 			case StargateApp.CARD_SHARED_MODE:
 			{
 				toastText = getString( R.string.disconnect_sd_card_toast_text );
 			}
 			break;
 			
 			case StargateApp.CARD_CORRUPTED:
 			{
 				toastText = getString( R.string.sd_card_corrupted_toast_text );
 			}
 			break;
 			
 			case StargateApp.CARD_READ_ONLY:
 			{
 				toastText = getString( R.string.sd_card_read_only_toast_text );
 			}
 			break;
 			
 			case StargateApp.CARD_DB_NOT_FOUND:
 			{
 				toastText = getString( R.string.sd_card_db_not_found_toast_text );
 			}
 			break;
 			
 			default:
 			{
 				toastText = getString( R.string.insert_sd_card_toast_text );
 			}
 		}
 		
 		return toastText;
	}

	@SuppressWarnings("unused")
    private void provision(SharedPreferences.Editor prefsEditor,
	                       float oldVersion,
	                       float newVersion,
	                       int currBuildType,
	                       SharedPreferences prefs)
	{
		try
		{
			if( oldVersion == 0.0 )
			{	
				// PART 1: first run only - default settings.
				// The values are committed at the end of provision().
				XmlResourceParser parser = getPackageManager().getXml("com.quanetro.stargate",R.xml.provision_info, null);

				while ( true )
				{
					int type = parser.next();
					if ( type == XmlPullParser.START_TAG )
					{
						if ( parser.getName().equals( "serverSettings" ))
						{
							//get the default SERVER preferences from the xml.
							//1. the sever preference
							String serverHost = parser.getAttributeValue(null, "serverName");

							if ( serverHost != null )
							{
								prefsEditor.putString("server_preference", serverHost );
							}
							//2. the domain preference
							String domain = parser.getAttributeValue(null, "domainName");

							if ( domain != null )
							{
								prefsEditor.putString( "domain_preference", domain );
							}
							//3. the SSL preference
							boolean isEnabled = parser.getAttributeBooleanValue(null, "sslOn", true);
							prefsEditor.putBoolean( "ssl_preference", isEnabled );

						}
						else if ( parser.getName().equals( "dataSyncSettings" ))
						{
							//get default SYNC preference from the xml.
							//1. e-mail
							boolean sync_on = parser.getAttributeBooleanValue(null, "syncEmail", true);
							prefsEditor.putBoolean( "sync_email_enabled", sync_on);
							//2. contacts.
							sync_on = parser.getAttributeBooleanValue(null, "syncContacts", true);
							prefsEditor.putBoolean( "sync_contacts_enabled", sync_on);
							//3. calendar.
							sync_on = parser.getAttributeBooleanValue(null, "syncCalendar", true);
							prefsEditor.putBoolean( "sync_calendar_enabled", sync_on);
							//4. tasks.
							sync_on = parser.getAttributeBooleanValue(null, "syncTasks", true);
							prefsEditor.putBoolean( "sync_tasks_enabled", sync_on);

							//5. SyncStatusDisplay
							boolean display =
								parser.getAttributeBooleanValue(null, "showSyncStatusIcon", true);
							prefsEditor.putBoolean( "show_state_indicator", display);
						}
						else if ( parser.getName().equals( "syncScheduleSettings" ))
						{
							//get default SYNC SCHEDULE settings from the xml.
							//1. default peak schedule
							int schedule = parser.getAttributeIntValue(null, "peakScheduleType", 0);
							if ( (schedule < 0) || (schedule > 6) ) schedule = 0;
							prefsEditor.putString( "peak_schedule",
									                           Integer.toString(schedule) );
							//2. default off peak schedule
							schedule = parser.getAttributeIntValue(null, "offPeakScheduleType", 0);
							if ( (schedule < 0) || (schedule > 6) ) schedule = 0;
							prefsEditor.putString( "off_peak_schedule",
									                           Integer.toString(schedule) );
							//3. peak start time
							final int defaultPeakStartTime = 1000*60*60*8;	//8AM
							int peakStartTime =
								parser.getAttributeIntValue(null, "peakStartTime", defaultPeakStartTime);
							if ( (peakStartTime < 0) || (peakStartTime > 1000*60*60*24) )
								peakStartTime = defaultPeakStartTime;
							prefsEditor.putLong( "peak_start_time",
									                         peakStartTime );
							//4. peak end time
							final int defaultPeakEndTime = 1000*60*60*18;	//6PM
							int peakEndTime  =
								parser.getAttributeIntValue(null, "peakEndTime", defaultPeakEndTime);
							if ( (peakEndTime  < 0) || (peakEndTime > 1000*60*60*24) )
								peakEndTime = defaultPeakEndTime;
							prefsEditor.putLong( "peak_end_time",
									                         peakEndTime );
							//5. peak day monday
							boolean peakDayMonday =
								parser.getAttributeBooleanValue( null, "peakDayMonday", true );
							prefsEditor.putBoolean( "peak_day_monday",
									                        peakDayMonday);
							//6. peak day tuesday
							boolean peakDayTuesday =
								parser.getAttributeBooleanValue( null, "peakDayTuesday", true );
							prefsEditor.putBoolean( "peak_day_tuesday",
									                        peakDayTuesday);
							//7. peak day wednsday
							boolean peakDayWednsday =
								parser.getAttributeBooleanValue( null, "peakDayWednsday", true );
							prefsEditor.putBoolean( "peak_day_wednesday",
									                        peakDayWednsday);
							//8. peak day thursday
							boolean peakDayThursday =
								parser.getAttributeBooleanValue( null, "peakDayThursday", true );
							prefsEditor.putBoolean( "peak_day_thursday",
									                        peakDayThursday);
							//9. peak day friday
							boolean peakDayFriday =
								parser.getAttributeBooleanValue( null, "peakDayFriday", true );
							prefsEditor.putBoolean( "peak_day_friday",
									                        peakDayFriday);
							//10. peak day saturday
							boolean peakDaySaterday =
								parser.getAttributeBooleanValue( null, "peakDaySaterday", false );
							prefsEditor.putBoolean( "peak_day_saturday",
									                        peakDaySaterday);
							//11. peak day Sunday
							boolean peakDaySunday =
								parser.getAttributeBooleanValue( null, "peakDaySunday", false );
							prefsEditor.putBoolean( "peak_day_sunday",
									                        peakDaySunday);
							//12. sync when roaming (off by default).
							boolean syncWhenRoaming =
							       parser.getAttributeBooleanValue( null, "syncWhenRoaming", false );

							prefsEditor.putBoolean( "roaming_sync_schedule",
									                        syncWhenRoaming);
						}
						else if ( parser.getName().equals( "emailSettings" ))
						{
							//get various EMAIL settings from the xml resource file.
							//1. what would be the default email date range.
							final int defaultDateRange = 2;
							int dateRange = parser.getAttributeIntValue(null, "emailDateRange",
									                                             defaultDateRange);
							if ( (dateRange < 0) || (dateRange > 5) )
								dateRange = defaultDateRange;
							prefsEditor.putString( "email_date_range",
									                           Integer.toString(dateRange) );
							//2. howmuch of e-mail body to download.
							final int defaultDataSize = 4;
							int dataSize = parser.getAttributeIntValue(null, "emailDownloadSize",
									                                              defaultDataSize);
							if ( (dataSize < 0) || (dataSize > 9) || (dataSize == 1) )
								dataSize = defaultDataSize;
							prefsEditor.putString( "email_data_size",
									                           Integer.toString(dataSize) );
							//3. if the app should download the remainder of messages even if they are too big.
							boolean keepFetching =
								parser.getAttributeBooleanValue( null, "autoDownloadRemainder", true);
							prefsEditor.putBoolean( "auto_download_remainder",
									                        keepFetching);
							//4.what would be default e-mail signatire (localized if needed).
							String signature = parser.getAttributeValue(null, "signature");
							if ( (signature == null) || (signature.equals("default")) )
								signature = getString(R.string.email_signature);
							else
								// update the default signature value.
							    prefsEditor.putString( "default_email_signature",
									                            signature);

							// set the current signature
							prefsEditor.putString( "email_signature",
									                            signature);
							//5.new message indicator.
							// should NOT be localized
							boolean showNewMesageIndicator =
								parser.getAttributeBooleanValue( null, "newMessageIndicator", true);
							prefsEditor.putBoolean( "email_alerts_status_bar",
									                            showNewMesageIndicator);

							//6.ringtone
							String ringtone = parser.getAttributeValue(null, "ringtone");
							// should NOT be localized
							if ( (ringtone != null) && (!ringtone.equals("default")) )
								prefsEditor.putString( "email_alerts_ringtone",
										                            ringtone);
							//7.vibrate on new message.
							// should NOT be localized
							boolean vibrateOnNewMessage =
								parser.getAttributeBooleanValue( null, "vibrateOnNewMessage", true);
							prefsEditor.putBoolean( "email_alerts_vibrate",
									                            vibrateOnNewMessage);
							//8.ledIndicatorColor
							// should NOT be localized
							final int defaultColor = 0;
							int color = parser.getAttributeIntValue(null, "ledIndicatorColor",
									                                             defaultColor);
							if ( (color < 0) || (color > 4) )
								color = defaultColor;
							prefsEditor.putString( "email_alerts_led_color",
									                           Integer.toString(color) );

							//9. default email size limit
							final int defaultMaxSize = 1024*1024*5;
							prefsEditor.putInt( "max_send_attach_size",
									                 parser.getAttributeIntValue(null, "maxAttachSendSize",
										                                                  defaultMaxSize) );
							//10. untrusted email size limit
							final int defaultMaxSizeUntrusted = 1024*1024*2;
							prefsEditor.putInt( "max_send_attach_size_untrusted",
									                 parser.getAttributeIntValue(null, "maxAttachSendSizeSSL",
										                                                  defaultMaxSizeUntrusted) );
							//11. if email files are saved on the card
							// should NOT be localized
							String saveToCard = parser.getAttributeValue(null, "emailOnSDCard");
							if( saveToCard == null || saveToCard.equals( "default" ) )
							{
								saveToCard = "0";
							}

							prefsEditor.putString( "save_email_to_sd_card",saveToCard );	
						}
						else if ( parser.getName().equals( "calendarSettings" ))
						{
							//get various CALENDAR settings
							//1. Default calendar date range, values 1 to 3 fall back to the default
							final int minDateRange = 4;
							final int defaultDateRange = 4;
							int dateRange = parser.getAttributeIntValue(
																		null,
																		"calendarDateRange",
																		defaultDateRange
																	    );
							if ( (dateRange < 0) || (dateRange > 7)
									|| ((dateRange > 0) && (dateRange < minDateRange)))
								dateRange = defaultDateRange;
							prefsEditor.putString(
												  "calendar_date_range",
												  Integer.toString(dateRange)
												 );
							//2. Default calendar reminder mode.
							final int defaultReminderType = 1;
							// should NOT be localized
							int alertType = parser.getAttributeIntValue(
																		null,
																		"reminderAlertType",
																		defaultReminderType
																	   );
							if ( (alertType < 0) || (alertType > 2) )
								alertType = defaultReminderType;
							prefsEditor.putString(
												  "preferences_alerts_type",
												  Integer.toString(alertType)
												);
							//3.ringtone
							String ringtone = parser.getAttributeValue(null, "ringtone");
							// should NOT be localized
							if ( (ringtone != null) && (!ringtone.equals("default")) )
								prefsEditor.putString(
													  "preferences_alerts_ringtone",
													  ringtone
													 );
							//4.vibrate on reminder.
							boolean vibrateOnReminder =
								parser.getAttributeBooleanValue( null, "vibrateOnReminder", false);
							prefsEditor.putBoolean(
												   "preferences_alerts_vibrate",
												   vibrateOnReminder
												  );
							//5.for how much minutes before event we have to sound the reminder
							// should NOT be localized
							int defaultMins = 15;
							int reminderMins = parser.getAttributeIntValue(
																		   null,
																		   "reminderMinutes",
																		   defaultMins
																		  );

							  //unsupported values fall back to the default
							  if((reminderMins < 0) || (reminderMins > 10080) ||
							  	//A difference of 10080 minutes = 7 days...
							  	(reminderMins != 0 && reminderMins != 5 && reminderMins != 10
								&& reminderMins != 15 && reminderMins != 20 && reminderMins != 25
								&& reminderMins != 30 && reminderMins != 45 && reminderMins != 60
								&& reminderMins != 120 && reminderMins != 180 && reminderMins != 720
								&& reminderMins != 1440 && reminderMins != 2880 && reminderMins != 10080))
							  {
							  	reminderMins = defaultMins;
							  }
							  prefsEditor.putString(
												   "preferences_default_reminder",
												   Integer.toString(reminderMins)
												  );
						}
						else if ( parser.getName().equals( "securitySettings" ))
						{
							  //Add Policy Key header to requests
							  boolean sendPolicyKeyHeader =
							      parser.getAttributeBooleanValue( null, "sendPolicyHeader", true);
							  prefsEditor.putBoolean(
										"send_policy_key",
										sendPolicyKeyHeader
							  			);
						}
					}
					else if ( type == XmlPullParser.END_DOCUMENT )
						break;
				}//while parser is not at the doc end.
				parser.close();
			}
			
			// PART 2: BRANDED APP INFO
			//Get XML with the default BRANDED INFO for the app
			XmlResourceParser parser_branded_info = getPackageManager()
							.getXml( "com.quanetro.stargate",
										R.xml.build_info,
							 				null
								   );
			while ( true )
			{
				int type_branded_info = parser_branded_info.next();
				if ( type_branded_info == XmlPullParser.START_TAG )
				{
					if ( parser_branded_info.getName().equals( "quanetroBuildSettings" ))
					{
						int buildType = parser_branded_info.getAttributeIntValue(
																					null,
																					"buildType",
																					0
																				);
						if ( buildType < 0 ) buildType = 0;
						//Only update the build information if the build type or the version changed
						if ( buildType != currBuildType || oldVersion != newVersion )
						{
							prefsEditor.putInt( "dvz_build_type", buildType );

							//If a bundle changed from basic to full, force the regi key to be resent
							boolean isBasicEd = parser_branded_info.getAttributeBooleanValue( null,
				                                                              "basicEdition",
				                                                              false );
					        if ( !isBasicEd && isBasicEdition(this) )
					        {
					        	prefsEditor.remove( "common_activation_key" );
					            prefsEditor.remove( "common_regi_number" );
					            prefsEditor.putBoolean( "common_updated_regi_complete", false );
					            /* force complete the first use state */
					            if( prefs.contains( "common_first_use_state" ) )
					            {
					                int firstUseState =
					                    prefs.getInt( "common_first_use_state", 0 );
					                if( ( Preferences.FIRST_USE_STATE_REGISTRATION & firstUseState ) == 0 )
					                {
					                    firstUseState |= Preferences.FIRST_USE_STATE_REGISTRATION;
					                    prefsEditor.putInt( "common_first_use_state", firstUseState );
					                }
					            }
					        }


					        prefsEditor.putBoolean( "IS_BASIC_VERSION", isBasicEd );

							//String to display in the about screen
							String aboutScreenString = parser_branded_info.getAttributeValue(
				                                                                null,
				                                                                "aboutScreenEdition"
				                                                );
					        if ( aboutScreenString != null )
					        {
					        	prefsEditor.putString( "dvz_build_about_screen_edition",
					        						   aboutScreenString );
					        }

							//Update check redirect
							String update_check = parser_branded_info.getAttributeValue(
								                                        null,
								                                        "checkForUpdatesRedirect"
							                                  );
							if ( update_check != null )
							{
								prefsEditor.putString( "dvz_build_update_redirect",
									                                   update_check);
							}

					        //Feedback redirect
							String feedback_redirect = parser_branded_info.getAttributeValue(
								                                               null,
								                                               "feedbackRedirect"
							                                                 );
							if ( feedback_redirect != null )
							{
								prefsEditor.putString( "dvz_build_feedback_redirect",
									                                   feedback_redirect);
							}

                            //DTG download redirect
                            String dtg_download_redirect = parser_branded_info.getAttributeValue(
                                    null,
                                    "dtgDownloadRedirect"
                            );
                            if ( dtg_download_redirect != null )
                            {
                                prefsEditor.putString(
                                        "dvz_build_dtg_download_redirect",
                                        dtg_download_redirect);
                            }

							//What's new redirect
							String newFeaturesRedirect =
								             parser_branded_info.getAttributeValue(
								                        							null,
								                        							"whatsNewRedirect"
							                       );
							if ( newFeaturesRedirect != null )
							{
								prefsEditor.putString( "dvz_build_whats_new_redirect",
									                                   newFeaturesRedirect);
							}

							//Build conflict redirect
							String buildConflictRedirect =
								                parser_branded_info.getAttributeValue(
																						null,
																						"buildConflictRedirect"
								                                            	);
							if ( buildConflictRedirect != null )
							{
								prefsEditor.putString( "dvz_build_build_conflict_redirect",
												                       buildConflictRedirect);
							}

							//Calendar basic ed. redirect
							String calendarRedirect =
								             parser_branded_info.getAttributeValue(
																						null,
																						"calendarBasicEditionRedirect"
																					);
							if ( calendarRedirect != null )
							{
								prefsEditor.putString(
													  "dvz_build_calendar_basic_redirect",
													  calendarRedirect
													 );
							}

							//Contact picture basic ed. redirect
							String contactPictureRedirect =
								             parser_branded_info.getAttributeValue(
																						null,
																						"contactPictureBasicEditionRedirect"
																					 );
							if ( contactPictureRedirect != null )
							{
								prefsEditor.putString(
													  "dvz_build_contact_picture_basic_redirect",
													  contactPictureRedirect
													 );
							}

							//flagging basic ed. redirect
							String flagRedirect = parser_branded_info.getAttributeValue(
																						null,
																						"flaggingBasicEditionRedirect"
					                                                                   );
							if ( flagRedirect != null )
							{
								prefsEditor.putString(
													  "dvz_build_flagging_basic_redirect",
													  flagRedirect
													 );
							}

							//GAL basic ed. redirect
							String galRedirect =
								                parser_branded_info.getAttributeValue(
																						null,
																						"galBasicEditionRedirect"
																					);
							if ( galRedirect != null )
							{
								prefsEditor.putString( "dvz_build_gal_basic_redirect",
									                                   galRedirect);
							}

							//Download app redirect
							String dwnldAppRedirect =
								             parser_branded_info.getAttributeValue(
																						null,
																						"downloadAppRedirect"
																					);
							if ( dwnldAppRedirect != null )
							{
								prefsEditor.putString( "dvz_build_download_app_redirect",
									                                   dwnldAppRedirect);
							}

	                        String danToken =
	                            parser_branded_info.getAttributeValue(
	                                                                    null,
	                                                                    "productInstallCode"
	                            );
	                        if ( danToken != null )
	                        {
	                            prefsEditor.putString( "dvz_build_install_code",
	                                    danToken );
	                        }

	                        String webComm =
	                            parser_branded_info.getAttributeValue(
	                                                                    null,
	                                                                    "webCommCode"
	                            );
	                        if ( webComm != null )
	                        {
	                            prefsEditor.putString( "dvz_build_webcomm_code",
	                                    webComm );
	                        }

							String commonGenericRegiNumber =
								           parser_branded_info.getAttributeValue(
																						null,
																						"bundleRegiNumber"
																				 );

	                        //See the doesBundleHandleCurrentVersion as to why this is needed
	                        if ( buildType != 1 ||
	                             !StargateApp.doesBundleHandleCurrentVersion(this, prefs) )
	                        {

	                            if ( commonGenericRegiNumber != null )
	                            {
	                                prefsEditor.
	                                    putString( "common_generic_regi_number",
	                                            commonGenericRegiNumber );
	                            }

	                        }
							
							final int defaultMinimumDeviceStorageAllowed = 2 * 512 * 1024; // 1 MB.
							// get the minimum device storage allowed field.
							int minDeviceStorageAllowed =
									parser_branded_info.getAttributeIntValue(
									                                        null,
									                                        "minimumDeviceStorageAllowed",
									                                         defaultMinimumDeviceStorageAllowed );
							
							prefsEditor.putInt( "min_device_storage_allowed",
											    minDeviceStorageAllowed) ;


							
							final int defaultMinimumDeviceStorageAllowedDuringSync = 2621440; // 2.5 MB
							
							// get the minimum device storage allowed during sync field. 
							int minDeviceStorageAllowedDuringSync =
									parser_branded_info.getAttributeIntValue(
									                                        null,
									                                        "minimumDeviceStorageAllowedDuringSync",
									                                         defaultMinimumDeviceStorageAllowedDuringSync );
							
							prefsEditor.putInt( "min_device_storage_allowed_during_sync",
												minDeviceStorageAllowedDuringSync) ;
							
						}

					  }

				 }
				 else if ( type_branded_info == XmlPullParser.END_DOCUMENT )
				 {
					 parser_branded_info.close();
					 break;
				 }

			}//while parser is not at the doc end.
			  
		}
		catch ( Throwable t )
		{
			  logV( 1, 0, 2,  
  				 "provision() - Failed to provision " + t.getMessage() );
			
			  Toast.makeText( this, R.string.failed_to_provision, Toast.LENGTH_LONG ).show();
		}
		
		//commit settings to the file 
		prefsEditor.commit();
	}
	
	public static boolean isRoaming( Context context )
	{
		boolean isRoaming = false;

		//check if roaming is possible
		if ( NetworkUtils.isWifiConnected(context) )
		{
			isRoaming = false;
		}
		else if ( NetworkUtils.isMobileDataAvailable(context) )
		{
			TelephonyManager telMgr = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE);
			
			if ( telMgr.isNetworkRoaming () )
			{
				isRoaming = true;
			}
		}
    	return isRoaming;
    }
	
	// For devices using data usage on/off and app specific bg access on/off, this checks
	// if data is enabled. If data is off, the user should not get a warning about the 
	// email server not being available.
	public boolean isDataAvailable()
	{
		boolean isDataAvail = true;
		
		// If it's the build for the device with the data usage setting...
		if( Preferences.getBuildType( this.getBaseContext() ) == 10 )
		{
			isDataAvail = NetworkUtils.isDataAvailable( this.getBaseContext() );
		}
		
		return isDataAvail;
	}
	
	/**
	 * Starts to listen for radio events.
	 */
	public void monitorConnectionState()
	{	
	    TelephonyManager telMgr = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE);
	    
	    if(telMgr != null)
	    {	    
    	    // Setup listener for changes
    	    telMgr.listen( mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE );
    	            
    	    // Get the current state of the connection
    	    int curState = telMgr.getDataState();
    	    
    	    // Only save connection state for one build type
    	    if( Preferences.getBuildType( this.getBaseContext() ) == 10 )
    	    {
    	    	mDataState = curState;
    	    }
    	    
    	    Log.i("RoadSync", " - Monitoring data connection state (" + Integer.toString(curState) + ").");
	    }
	}
	
	
	/**
	 * Stops listening to updates from the radio regarding connection.
	 */
	public void stopMonitorConnectionState() 
	{
      TelephonyManager telMgr = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE);

      if(telMgr != null)
      {
    	  Log.i("RoadSync", " - Stop monitoring data connection state.");
	      telMgr.listen( mPhoneStateListener, PhoneStateListener.LISTEN_NONE );
      }
    }
	
	
	public RSLog getLog()
	{
		return mLog;
	}

	
	//get Email Message DB
	public MessageDbAdapter getMessageDb()
	{
		try
		{
			if( mMessageDbHelper == null )
			{
				mMessageDbHelper = new MessageDbAdapter( this );
			}
				
			if( mMessageDbHelper != null && 
				( !mMessageDbHelper.isOpen() ) )
			{
				int card_state = CheckDBCardIfNecessary( false );
				
				if(card_state == StargateApp.CARD_OKAY || card_state == StargateApp.CARD_DB_NOT_FOUND)
				{
					mMessageDbHelper.open();
					if( mMessageDbHelper.isOpen() )
					{
						card_state = CheckDBCardIfNecessary( true );
						
						if( card_state == StargateApp.CARD_OKAY )
						{
							enableEmailSyncStateDueToCard( card_state );
						}
						else
						{
							closeMessageDb();
						}
					}
				}
				
				if( !mMessageDbHelper.isOpen() )
				{
					disableEmailSyncStateDueToCard( card_state );
				}
			}
		}
		catch ( SQLiteFullException e)
		{
		    logU(1,
	                 0, 
	                 2,
	                 R.string.err_out_of_storage_space);

		    Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_LONG).show();
		    Log.i("********getMessageDb() - ", "Not enough storage space to open/create message DB. "
		                + e.toString() );
			if( mMessageDbHelper != null )
			{
				mMessageDbHelper = null;
			}
		}
		catch (Exception e) 
		{
			logV( 1, 0, 2,
				  "getMessageDb() - Failed to open the Messaging DB: " + e.getMessage() );
			
			Toast.makeText( this, R.string.failed_to_open_db, Toast.LENGTH_LONG ).show();
			
			Log.i("********getMessageDb() - ", "Failed to open/create message DB. " + e.toString() );
			if( mMessageDbHelper != null )
			{
				mMessageDbHelper = null;
			}
		}
		return mMessageDbHelper;
	}
	
	public void closeMessageDb()
	{
		if( mMessageDbHelper != null &&
			mMessageDbHelper.isOpen() )
		{
			mMessageDbHelper.close();
		}
	}
	
	private void enableEmailSyncStateDueToCard( int card_state )
	{
		SharedPreferences prefs = getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );

		boolean enabled = prefs.getBoolean( "sync_email_enabled", true );
		boolean disabledBySDCard = prefs.getBoolean("sync_email_disabled_sdcard", false);
		
		if(!enabled &&
		    disabledBySDCard && 
		    ( card_state == StargateApp.CARD_OKAY ) )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			prefsEditor.putBoolean( "sync_email_enabled", true );
			prefsEditor.putBoolean( "sync_email_disabled_sdcard", false );
			prefsEditor.commit();
			
			log( 1, 0, 0, 0,
				 "Re-enabling mail sync since DB is good." );
		}
	}
	
	private void disableEmailSyncStateDueToCard( int card_state )
	{
		SharedPreferences prefs = getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
		//modify storage preferences...
		boolean enabled = prefs.getBoolean( "sync_email_enabled", true );
		
		if( enabled )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			prefsEditor.putBoolean( "sync_email_enabled", false );
			prefsEditor.putBoolean( "sync_email_disabled_sdcard", true );
			prefsEditor.commit();
		}
		
		enabled = prefs.getBoolean( "sync_email_disabled_sdcard", false );
		
		if( enabled )
		{
			//display state error to the user
			String toastText = getCardErrorToastText( card_state );
			toastText += " " + getString( R.string.email_sync_disabled_string );
			
			Toast.makeText( this, toastText, Toast.LENGTH_LONG ).show();
			
			log( 1, 0, 2, 0,
				 toastText );
		}
	}
	
	/**
	 * Returns the DB adapter for contacts DB
	 * @return ContactsDbAdapter
	 */
	public ContactsDbAdapter getContactsDb()
	{
		try
		{
			if( mContactsShadowDb == null )
			{
				mContactsShadowDb = new ContactsDbAdapter( this );
			}
			if( !mContactsShadowDb.isOpen() )
			{
				mContactsShadowDb.open();
			}
		}
		catch ( SQLiteFullException e)
		{
		    logU(1,
	                 0, 
	                 2,
	                 R.string.err_out_of_storage_space);
		    
		    Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_LONG).show();
		    mContactsShadowDb = null;
		}
		catch (Exception e) 
		{
			logV( 1, 0, 2,
				  "getContactsDb() - Failed to open the Contact DB: " + e.getMessage() );
			
			Toast.makeText( this, R.string.failed_to_open_db, Toast.LENGTH_LONG ).show();
			
			mContactsShadowDb = null;
		}
		return mContactsShadowDb;
	}
	
	/**
	 * Returns the DB adapter for the GAL search DB
	 * @return GALDbAdapter
	 */
	public GALDbAdapter getGALSearchDb()
	{
		try
		{
			if( mGalSearchDb == null )
			{
				mGalSearchDb = new GALDbAdapter( this );
			}
			if( !mGalSearchDb.isOpen() )
			{
				mGalSearchDb.open();
			}
		}
		catch ( SQLiteFullException e)
		{
		    logU(1,
	                 0, 
	                 2,
	                 R.string.err_out_of_storage_space);
		    Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_LONG).show();
		    mGalSearchDb = null;
		}
		catch (Exception e) 
		{
			logV( 1, 0, 2,
				  "mGalSearchDb() - Failed to open the GAL Search DB: " + e.getMessage() );
			
			Toast.makeText( this, R.string.failed_to_open_db, Toast.LENGTH_LONG ).show();
			
			mGalSearchDb = null;
		}
		return mGalSearchDb;
	}
	
	public boolean log(int userId,
					   int itemId,
					   int logMask,
					   int logKey,
					   String msg)
	{
		return mLog.log( userId, itemId, logMask, logKey, msg);
	}
	
	public boolean logU(int userId,
						int itemId,
						int logKey,
						int msgId)
    {
		return mLog.log( userId, itemId, 0, logKey, getString( msgId ) );
    }
	
	public boolean logU(int userId,
			int itemId,
			int logKey,
			String msg)
	{
		return mLog.log( userId, itemId, 0, logKey, msg );
	}
	
	public boolean logV(int userId,
			int itemId,
			int logKey,
			String msg)
	{
		return mLog.log( userId, itemId, 1, logKey, msg );
	}
	
	public boolean logD(int userId, 
						int itemId,
					    int logKey,
					    String msg)
	{
		return mLog.log( userId, itemId, 2, logKey, msg);
	}
	
	protected void upgrade( float oldVersion, float newVersion, int oldBuildNumber, int newBuildNumber )
	{
		//Get shared preferences editor.
		SharedPreferences prefs = getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		// check the version of the application.
		if ( oldVersion < newVersion )
		{
			if ( oldVersion != 0.0 )
			{
				WhatsNewDialog.setShouldShowWhatsNewDialog( this, 2 );
			}
			
			if ( oldVersion == 0.982f )
			{
				//reset the contacts when upgrading from this version on this device

				if ( android.os.Build.PRODUCT.equals("htc_hero"))
				{
					ResetContacts( null, USER_ID_1 );
				}
			}
			
			int type = Preferences.getBuildType(this);
			if( !isAppExpired( this ) && 
				( type == 2 ||
				type == 3 ||
				type == 6 ||
				type == 4 ||
				type == 8 ||
				type == 5 ||
				type == 10 ||
				type == 9 ||
				type == 11 
				) )
			{
				prefEditor.putFloat( "in_rom_version", newVersion );				
			}
			
			// store the updated version name.
			prefEditor.putFloat( "version", newVersion );

			if ( oldVersion < 1.0f && type == 1 )
			{
				// store the demo start date
				Time currentTime = new Time();
				currentTime.set(System.currentTimeMillis());
				currentTime.hour = 0;
				currentTime.minute = 0;
				currentTime.second = 0;
				long regiStartDate = currentTime.toMillis( true );
				prefEditor.putLong( "demo_start_date_in_millis", regiStartDate );
				prefEditor.putBoolean( "is_demo_regi_complete", true );
			}

			// Automatically start the autodiscover process if first use has started and
			// needs completion (not just new version)
			if ( !SyncHandler.AreSettingsReadyForSync( this ) 
			   && prefs.contains( "common_first_use_state" ) )
			{
				int firstUseState = prefs.getInt( "common_first_use_state",
											    Preferences.FIRST_USE_STATE_DONE );
				if( ( firstUseState != Preferences.FIRST_USE_STATE_DONE ) 
				  && ( ( Preferences.FIRST_USE_STATE_AUTO_DISCOVER & firstUseState ) == 0 ) )
				{
					//update first use state to initiate auto discovery step
					firstUseState |= Preferences.FIRST_USE_STATE_AUTO_DISCOVER;
					prefEditor.putInt( "common_first_use_state", firstUseState );
				}
			}
			
			prefEditor.remove( "does_bundle_handle_current_version" );
		}
		
		if( (oldBuildNumber == 0 || oldBuildNumber == 297)
			&& SDK_VERSION >= 5 && oldVersion != 0.0 )
		{
			//need to re-sync contacts
			ResetContacts( null, USER_ID_1 );
		}
		
		// check previous app version against this new version of the application.
		if ( oldVersion < 2.002f )
		{
			prefEditor.putString( "fodler_sync_key", "0" );
		}
		
		//will also convert 1.0 to new format
		if( oldVersion != 0.0 && oldVersion < 2.5f )
		{
			Boolean emailEnabled = Boolean.valueOf( 
										prefs.getBoolean( "sync_email_enabled", true ) );
			Boolean contEnabled = Boolean.valueOf( 
										prefs.getBoolean( "sync_contacts_enabled", true ) );
			Boolean calEnabled = Boolean.valueOf( 
										prefs.getBoolean( "sync_calendar_enabled", true ) );
			Boolean tasksEnabled = Boolean.valueOf( 
										prefs.getBoolean( "sync_tasks_enabled", true ) );
			
			//need to build bucket
			Folders.addFolder( 	getContentResolver(),
								getString( R.string.all_folders ),
								"",
								"0",
								2002,
								"" );
			long localDraftId = Folders.addFolder( getContentResolver(),
								getString( R.string.local_drafts_folder_name ),
								"",
								"0",
								1001,
								"" );
						
			long messagingFolderId = Folders.addFolder( getContentResolver(),
									getString( R.string.inbox ),
									prefs.getString( "inbox_fodler_id", "0" ),
									prefs.getString( "inbox_fodler_sync_key", "0" ),
									2,
									"0",
									emailEnabled.booleanValue() 
									? 1 : 0 );
			Folders.addFolder( 	getContentResolver(),
								"", // add bogus name to prevent display in Folders app
								prefs.getString( "calendar_fodler_id", "0" ),
								prefs.getString( "calendar_fodler_sync_key", "0" ),
								8,
								"0",
								calEnabled.booleanValue() 
								? 1 : 0 );
			Folders.addFolder( 	getContentResolver(),
								"",
								prefs.getString( "contacts_fodler_id", "0" ),
								prefs.getString( "contacts_fodler_sync_key", "0" ),
								9,
								"0",
								contEnabled.booleanValue() 
								? 1 : 0 );
			Folders.addFolder( 	getContentResolver(),
								"",
								prefs.getString( "tasks_fodler_id", "0" ),
								prefs.getString( "tasks_fodler_sync_key", "0" ),
								7,
								"0",
								tasksEnabled.booleanValue() 
									? 1 : 0 );
			long outboxFolderId = Folders.addFolder( getContentResolver(),
								getString( R.string.outbox ),
								getString( R.string.outbox_folder_id ),
								"0",
								6,
								"0" );
			Folders.addFolder( getContentResolver(),
								getString( R.string.trash_folder_name ),
								getString( R.string.trash_folder_id ),
								"0",
								4,
								"0" );
			
			prefEditor.putString( "fodler_sync_key", "0" );
			prefEditor.putString( "policy_key", "0" );
			prefEditor.putString( "inbox_fodler_id", null);
			prefEditor.putString( "contacts_fodler_id", null );
			prefEditor.putString( "calendar_fodler_id", null );
			prefEditor.putString( "tasks_fodler_id", null );
			
			prefEditor.putString( "inbox_fodler_sync_key", null );
			prefEditor.putString( "contacts_fodler_sync_key", null );
			prefEditor.putString( "calendar_fodler_sync_key", null );
			prefEditor.putString( "tasks_fodler_sync_key", null );

			MessageDbAdapter dbHelper = getMessageDb();
			//purge deleted messages
			dbHelper.purgeMessages( 3 );
			//move messages from outbox
			dbHelper.MoveAllMessagesToFolder( 2,
											   		 (int)outboxFolderId );
			
			//move messages from Local drafts
			dbHelper.MoveAllMessagesToFolder( 1,
					 							 	(int)localDraftId );
			
			//mark all others at inbox 
			dbHelper.MoveAllMessagesToFolder( 0,
												     (int)messagingFolderId );
			
			dbHelper.ResolveDeletedItemsOnUpgrade();
			
			// update unread message count in folders table
			int unreadMessages = dbHelper.getMsgCountInFolder( (int)messagingFolderId, 
					    											  new String[]{ "flags & 64 = 0" } );
			Folders.setMessageCounts( getContentResolver(), (int)messagingFolderId,
								   			   "unread_message_count", unreadMessages );
		}
		
		//check if login is needed after upgrade
		if( oldVersion < 2.501f )
		{
			prefEditor.putBoolean( "need_options_command", true );
		}
		
		//older versions on these devices need a contacts reset
		if ( oldVersion <= 2.502f && oldBuildNumber < 595 && 
				( Preferences.getBuildType(this) == 10 || 
				  isSEMCDevice() ) )
		{
			ResetContacts( null, USER_ID_1 );
		}
		
		//store new bulid number
		prefEditor.putInt( "build_number", newBuildNumber );
		
		//commit the changes to the shared preferences.
		prefEditor.commit();
	}

	@Override
	public void onTerminate()
	{
		logV( 1, 0, 0,
					 "EngineServiceConnection::onTerminate()" );
		
		if ( mResetThreadLooper != null )
		{
			mResetThreadLooper.quit();
		}
		
		mResetThreadLooper = null;
		mResetDataHandler = null;
		ReleaseDeviceWakeLock();
		stopSyncWatchTimer();
		
		stopMonitorConnectionState();
		
		//If there are any open cursors close them.,
		if (mRemoveFoundPerson != null)
		{
			mRemoveFoundPerson.close();
		}
		
		if (mResetProgressHandler != null)
		{
			mResetProgressHandler = null;
		}
		
		stopSyncErrRecoveryTimer();

		if ( mSDCardMonitor != null )
		{
			mSDCardMonitor.Stop();
		}
		
		//unbind service and invalidate out objects
		DisconnectFromSyncEngineService();
				
		mCr.unregisterContentObserver( mCalendarContentObserver );
		mCr.unregisterContentObserver( mTasksContentObserver );
		// phone number stuff
		mCr.unregisterContentObserver( mPeopleContentObserver );
		
		if (mContactsChangesThreadLooper != null)
		{
			mContactsChangesThreadLooper.quit();
		}
		
		if( mMessageDbHelper != null )
		{
			mMessageDbHelper.close();
			mMessageDbHelper = null;
		}
		if( mContactsShadowDb != null )
		{
			mContactsShadowDb.close();
			mContactsShadowDb = null;
		}

		super.onTerminate();
	}
	
	private void DisconnectFromSyncEngineService()
	{
		logV( 1, 0, 0,
									 "EngineServiceConnection::DisconnectFromSyncEngineService()" );
		if ( mSyncEngine != null )
		{
			//unregister from callback interface
			try 
			{
				mSyncEngine.UnRegisterCallback(USER_ID_1, mCallback);
			} 
			catch (RemoteException e) 
			{
				logV( 1, 0, 2,
					 		  		     "EngineServiceConnection::onTerminate() - RemoteException: " 
					 		  		     + e.getMessage() );
			}
			//finish connection to sync service
			unbindService( mConnection);
		}
		//invalidate connection object
		if ( mSyncEnginOutOfBand != null )
		{
			unbindService( mOutOfBandConnection );
		}
		// invalidate all needed objects
		mSyncEngine = null;
		mSyncEnginOutOfBand = null;
	}
	
	public void UnRegisterSyncListener( StargateSyncListener listener )
	{
		mSyncListenerList.remove( listener );
	}
	
	public void RegisterSyncListener( StargateSyncListener listener )
	{
		mSyncListenerList.add( listener );
	}
	
	public boolean StartSyncEngine()
	{
		boolean bindSuccess = true;
		if ( mConnection == null )
		{
			mConnection = new EngineServiceConnection();
		}
		
		if( mSyncEngine == null )
		{
			bindSuccess = bindService( new Intent( ISyncEngine.class.getName() ),
					mConnection, Context.BIND_AUTO_CREATE );
		}
		if( bindSuccess )
		{
			bindSuccess = StartSyncEngineOutOfBand();
		}
		return bindSuccess;
	}
	
	public boolean StartSyncEngineOutOfBand()
	{
		boolean bindSuccess = true;
		if( mOutOfBandConnection == null )
		{
			mOutOfBandConnection = new EngineServiceOutOfBandConnection();
		}
		if( mSyncEnginOutOfBand == null )
		{
			bindSuccess = bindService( new Intent( ISyncEngineOutOfBand.class.getName() ),
					mOutOfBandConnection, Context.BIND_AUTO_CREATE);
		}
		return bindSuccess;
	}
	
	public ISyncEngine GetSyncService()
	{
		return mSyncEngine;
	}
	
	public ISyncEngineOutOfBand GetSyncOutOfBandService()
	{
		return mSyncEnginOutOfBand;
	}
	
	public void SetSyncSessionId( int userId, int sessionId )
	{
		if( userId == USER_ID_1 )
		{
			mSyncSessionId1 = sessionId;
		}
		else if( userId == USER_ID_2 )
		{
			mSyncSessionId2 = sessionId;
		}
	}
	
	public int GetSyncSessionId( int userId )
	{
		int id = 0;
		if( userId == USER_ID_1 )
		{
			id = mSyncSessionId1;
		}
		else if( userId == USER_ID_2 )
		{
			id = mSyncSessionId2;
		}
		return id;
	}
	
	public void StartSync( boolean manual )
	{
		if ( !mDoingResetOfData )
		{
			logV( 1, 0, 0,
				  "EngineServiceConnection::StartSync() - Manual? " + manual  );
			
			mManuallyInitiated = manual;
			mStartSyncAutomaticaly = true;
			
			SharedPreferences prefs = getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
			boolean isPushOn = prefs.getBoolean( "push_enabled", true );
			boolean enabled = prefs.getBoolean( "sync_email_enabled", true );
			boolean disabledBySDCard = prefs.getBoolean("sync_email_disabled_sdcard", false);
			if( !isPushOn )
			{
				// if 'push' is not active don't restart sync automatically
				mStartSyncAutomaticaly = false;
			}
			
			if( enabled || disabledBySDCard )
			{
				int card_state = CheckDBCardIfNecessary( true );
			
				if(card_state != StargateApp.CARD_OKAY)
				{
					disableEmailSyncStateDueToCard( card_state );
				}
				else if(card_state == StargateApp.CARD_OKAY && disabledBySDCard) 
				{
					enableEmailSyncStateDueToCard( card_state );
				}
			}
			
			if( mSyncEngine == null )
			{
				StartSyncEngine();
			}
			else
			{
				InitiateSyncOnService();
			}
		}
		else 
		{
			logV( 1, 0, 0,
					  "EngineServiceConnection::StartSync() - cannot sync while resetting data"  );
		}
	}
	
	private void InitiateSyncOnService()
	{
		boolean startSync = true;
		if( mManuallyInitiated )
		{
			mDisplayError = true;
		}
		else
		{
		    SharedPreferences prefs = getSharedPreferences( "StargatePrefs",
                                                        Context.MODE_PRIVATE );
			// check if data network is availabe and roaming is allowed
			if( isDataAvailable() && 
			   ( prefs.getBoolean( "roaming_sync_schedule", false )
					|| !isRoaming( this )) )
			{
				startSync = true;
			}
			else
			{
				startSync = false;
			}
			mDisplayError = false;
		}
		if( startSync )
		{
			try
			{
				//make sure engine is properly set-up before running sync
			    //this check will prevent sync to run if account is deleted
				if ( mSyncEngine != null && SyncHandler.AreSettingsReadyForSync(this) )
				{
					//start main user session; the returned sessionID identifies
					//the transaction through the sync process.
					int sessionId = mSyncEngine.StartSync( USER_ID_1, mCallback );
					SetSyncSessionId( USER_ID_1, sessionId );
					if( sessionId > 0 )
					{
						startSyncWatchTimer();
						for( int i = 0; i < mSyncListenerList.size(); i++ )
						{
							mSyncListenerList.get(i).SyncStarted();
						}
					}
					AcquireDeviceWakeLock();
				}
				else
				{
					for( int i = 0; i < mSyncListenerList.size(); i++ )
					{
						mSyncListenerList.get(i).SyncStopped( 0 );
					}
				}
			}
			catch( RemoteException e)
			{
				logV( 1, 0, 2,
		 					 		  		     "EngineServiceConnection::InitiateSyncOnService() - RemoteException: " 
		 					 		  		     + e.getMessage() );
				//sync engine is out of control..
				//try to close all sessions
				StopSync( GetSyncSessionId( USER_ID_1 ));
				StopSync( GetSyncSessionId( USER_ID_2 ));
				//remove current connection to sync engine service to start over
				mSyncEngine = null;
			}
		}
	}
	
	public void FinishSync( int sessionId )
	{
		if(GetSyncService() != null)
		{
			try
			{
				mDisplayError = false;
				mStartSyncAutomaticaly = false;
				mSyncEngine.FinishSync( sessionId );
			}
			catch( RemoteException e)
			{
				logV( 1, 0, 2,
		 					 		  		     "mSyncIntentReceiver - RemoteException: " 
		 					 		  		     + e.getMessage() );
				//sync engine is out of control..
				//remove current connection to sync engine service to start over
				mSyncEngine = null;
			}
		}
	}
	
	public void StopSync( int sessionId )
	{
		logV( 1, 0, 0,
				  "EngineServiceConnection::StopSync() - ID: " + sessionId);
		
		//start to release here b/c this event indicates
		//something is not working right
		ReleaseDeviceWakeLock();
		stopSyncWatchTimer();
		
        stopSyncErrRecoveryTimer();
        
		ISyncEngine engine = GetSyncService();
		try
		{
			if(engine != null)
			{
				mDisplayError = false;
				mStartSyncAutomaticaly = false;
				mSyncEngine.StopSync( sessionId );
				for( int i = 0; i < mSyncListenerList.size(); i++ )
				{
					mSyncListenerList.get(i).SyncStopped( 0 );
				}
			}
		}
		catch( RemoteException e)
		{
			logV( 1, 0, 2,
		 					 		  		     "EngineServiceConnection::StopSync() - RemoteException: " 
		 					 		  		     + e.getMessage() );
			//sync engine is out of control..
			//remove current connection to sync engine service to start over
			mSyncEngine = null;
		}
	}
	
	public void FolderSyncStateChanged( boolean startSyncAfterTimeout )
	{
		// stop the current session and restart sync if requested
		int sessionId = GetSyncSessionId( USER_ID_1 );
		logV( 1, 0, 0,
				  "EngineServiceConnection::FolderSyncStateChanged() - ID: " + sessionId);
		StopSync( sessionId );
		if( startSyncAfterTimeout )
		{
			StartSync( false );
		}
	}
	
	protected void AcquireDeviceWakeLock()
	{
		if(mPowerMgr == null)
		{
			mPowerMgr = (PowerManager) getSystemService( Context.POWER_SERVICE );
		}
		
		if( mWakeLock == null )
		{	
			Log.i("RoadSync", " - Acquiring partial wakelock.");
			mWakeLock = mPowerMgr.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "RoadSync");
			mWakeLock.acquire();	
		}
	}
	
	protected boolean isDeviceWakeLockAcquired()
	{
		if (mWakeLock != null)
		{	
			return mWakeLock.isHeld();
		}
		return  false;
	}
	
	protected void ReleaseDeviceWakeLock()
	{
		if ( mWakeLock != null && mWakeLock.isHeld() )
		{
			Log.i("RoadSync", " - Releasing partial wakelock.");
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	public ISyncCallback GetSyncCallback()
	{
		return mCallback;
	}
	
	public void ReportUserChanges()
	{
		mHandler.sendEmptyMessage( CHANGES_FROM_USER_MSG );
	}
	
	private final class EngineServiceConnection implements ServiceConnection
	{
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				logV( 1, 0, 0,
				  "EngineServiceConnection::onServiceConnected()" );
				
				//get sync engine object
				mSyncEngine = ISyncEngine.Stub.asInterface(service);
				
				//initialize the engine for the main user
				try
				{
					if( mSyncEngine != null )
					{
						mSyncEngine.Init( USER_ID_1 );
					}
				}
				catch( RemoteException e)
				{
					logV( 1, 0, 2,
     					  "EngineServiceConnection::onServiceConnected() - RemoteException: " + e.getMessage() );
					//sync engine is out of control..
					//remove current connection to sync engine service to start over
					mSyncEngine = null;
				}
				
				//make sure that the alarm is fired for the first time.
				long currentTime = System.currentTimeMillis();
				SyncSchedulerReceiver.updateSyncSchedulerAlarm( getBaseContext(), currentTime );
			}

			public void onServiceDisconnected(ComponentName className)
			{
				logV( 1, 0, 0,
						  "EngineServiceConnection::onServiceDisconnected()" );
				mConnection = null;
				mSyncEngine = null;
				// engine is not alive, update the alarm
				SyncSchedulerReceiver.updateSyncSchedulerAlarm( StargateApp.this, System.currentTimeMillis() );
			}
	}
	
	private final class EngineServiceOutOfBandConnection implements ServiceConnection
	{
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				//get sync out of band engine object
				mSyncEnginOutOfBand = ISyncEngineOutOfBand.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName className)
			{
				logV( 1, 0, 0,
						  "EngineServiceOutOfBandConnection::onServiceDisconnected()" );
				mSyncEnginOutOfBand = null;
				mOutOfBandConnection = null;
			}
	}
	
	public void ResetConnectionTimeout()
	{
		mConnectionTimeoutCount = 0;
		mConnectionTimeoutDelay = MIN_TIMEOUT_DELAY;
	}
	
	public void StartContactChangesCalculator()
	{
		//start contacts table calculator in background			
		HandlerThread th = new HandlerThread( "ContactsChangesThread" );
		th.start();
		mContactsChangesThreadLooper = th.getLooper();
		mContactsChangeDetectHandler = new ContactsChangeDetectHandler( 
												mContactsChangesThreadLooper, StargateApp.this );
		//send first message to init
		mContactsChangeDetectHandler.sendEmptyMessage( 1 );
	}
	
	public String GetErrorStringForLog(int syncError, String errorMessage)
	{
		String errForLog = null;
		
		switch( syncError )
		{
			case -1023:
			{	
				errForLog = getString( R.string.log_policies_updated_error_msg );
			}
			break;
			
			default:
			{
				errForLog = GetErrorStringToDisplay( syncError, errorMessage );
			}
		}
		return errForLog;
	}
	
	public String GetErrorStringToDisplay(int syncError, String errorMessage)
	{
		String errToDisplay = null;
		
		switch( syncError )
		{
			case 401:
			{
				errToDisplay = "(" + Integer.toString( syncError ) + ") " + getString( R.string.sync_err_401 );
			}
			break;
			case 403:
			{
				errToDisplay = "(" + Integer.toString( syncError ) + ") " + getString( R.string.sync_err_403 );
			}
			break;
			
			case 507:
			{
				errToDisplay = "(" + Integer.toString( syncError ) + ") " + getString( R.string.sync_err_507 );
			}
            break;
			case -1007:
			{
				errToDisplay = null;
			}
			break;
			case -1008:
			{
				errToDisplay = getString( R.string.sync_err_no_connection );
			}
			break;
			case -1009:
			{
				errToDisplay = getString( R.string.sync_err_flight_mode );
			}
			break;
			case -1010:
			{
				errToDisplay = getString( R.string.unsupported_server_version );
			}
			break;
			case -1022:
			{
				errToDisplay = getString( R.string.sync_failed_restart );
			}
			break;
			case -1023:
			{
				errToDisplay = getString( R.string.toast_policies_updated_error_msg );
			}
			break;
			default:
			{	
				if ( syncError >= 300 )
				{
					errToDisplay = getString( R.string.http_err ) + " (" + Integer.toString( syncError ) + ") ";
				}
				else
				{
					errToDisplay = getString( R.string.sync_err ) + " (" + Integer.toString( syncError ) + ") ";
				}
				
				if ( errorMessage != null )
				{
					errToDisplay += errorMessage;
				}
			}
		}
		
		return errToDisplay;
	}

	
	/**
     * set timer for recovery after a network problem
     * No matter if any of following events will happen in mean time
     * - user makes changes in contacts
     * - sync was started by the user
     * - application was started by the user
     * it is nesesary to wait at least X seconds before retry..
     */
    private void startSyncErrRecoveryTimer(int delay, boolean doBackgroundSync) 
    {
        mSyncErrorRecoverTimer = new Timer(doBackgroundSync);
        mSyncErrorRecoverTimer.schedule(new StartEngineTimerTask(), delay);
        
        if (doBackgroundSync)
        {
        	Log.i("RoadSync", " - Starting background recovery timer (" + Integer.toString(delay) + ").");
        }
        else
        {
        	Log.i("RoadSync", " - Starting recovery timer (" + Integer.toString(delay) + ").");
        }
    }

    /** 
     * stoping and release error recovery timer 
     */
    private void stopSyncErrRecoveryTimer() 
    {
        if (mSyncErrorRecoverTimer != null) 
        {
            mSyncErrorRecoverTimer.cancel();
            mSyncErrorRecoverTimer = null;
            Log.i("RoadSync", " - Stopping recovery timer.");
        }
    }

    /**
     * Timer task that restarts sync after an error, or waits longer when
     * no data is available or the device is roaming.
     */
    private final class StartEngineTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            stopSyncErrRecoveryTimer();
            SharedPreferences prefs = getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
            if ( isDataAvailable()
                    && ( prefs.getBoolean( "roaming_sync_schedule", false ) || !isRoaming( StargateApp.this ) ) )
            {
                SyncSchedulerReceiver.updateSyncSchedulerAlarm( StargateApp.this, System.currentTimeMillis() );
            }
            else
            {
                startSyncErrRecoveryTimer( 60000, true );
            }
        }
    }

	/**
	 * Static method Generic method for deleting the RoadSync account.
	 * Send the broadcast intent, and set the alarm that will run the wipe.
	 * The context passed into the call may be an activity
	 * @param context
	 * @tag ActivityIncompatibility: context is not the current activity
	 */
	protected static void deleteRoadSyncAccount(Context context)
	{
		//unregister push 
    	SyncSchedulerReceiver.stopSyncing( context );
    	//send intent to remove account
    	context.sendBroadcast( new Intent( ACTION_DELETE_RS_ACCOUNT ));
	}
	
	/**
	 * Stop current sync process(es) and clear all data
	 * @param userId - id of the account
	 * 
	 */
	public void WipeData( int userId )
	{
		ResetAllInternal(userId);
		AttachmentView.emptyAttachmentsDirectoryOnCard( true );
	}


    
    
    class ResetAllTask extends AsyncTask<Integer, Void, Void> 
    {
        
        @Override
        protected Void doInBackground(Integer... params) 
        {
        	if( mResetProgressHandler != null )
        	{
        		mResetProgressHandler.sendMessage( mResetProgressHandler.obtainMessage( RESET_PLEASE_WAIT_PROGRESS_START, 0, 0 ));
        	}
        	
            ResetAllInternal( params[0] );
            
            return null;
        }
    }
    
    /**
     * Set the handler to display progress when ResetAll() is done.
     * Will automatically remove any previously set handler.
     * @param progressHandler
     */
    public void SetResetAllProgressHandler( Handler progressHandler )
    {
    	if (mResetProgressHandler != null)
    	{
    		mResetProgressHandler.removeMessages(0);
    	}
    	mResetProgressHandler = progressHandler;
    }
    
	public void ResetAll( Handler progressHandler, int userId )
	{
		InitResetData( progressHandler, userId );
		
		// If a handler was passed in, use an async task to show progress.
		//If not, post the reset to the main handler.
		if ( progressHandler != null )
		{
			new ResetAllTask().execute( userId );
		}
		else
		{
			mHandler.sendMessage( mHandler.obtainMessage(RESET_ALL_MSG, userId, 0) );
		}
	}
	
	private void InitResetData( Handler progressHandler, int userId )
	{
		StopSync( GetSyncSessionId( userId ));
		
		mResetProgressHandler = progressHandler;
		
		SharedPreferences prefs = getSharedPreferences( "StargatePrefs",
														Context.MODE_PRIVATE );
		mStartSyncAutomaticaly = prefs.getBoolean( "push_enabled", true );
	}
	
	//Does the actual cleaning up (depending on where it's called, may be on the UI thread)
	private void ResetAllInternal( int userId )
	{
		mDoingResetAll = true;
		mDoingResetOfData = true;
		SharedPreferences prefs = getSharedPreferences( "StargatePrefs",
														 Context.MODE_PRIVATE );
		
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		//Close all, open notifications in status bar if any
		ClearNewMessageNotification( prefs, prefEditor );
		//erase email address from pref. editor
		if ( Preferences.GetEASProtocolVersionAsNumber(prefs)
		        >= 12.0 )
		{
			// protocol 12.0 and above takes care of the email address differently
			// and needs it to be deleted
    		prefEditor.putString( "my_email_address", "" );
		}
		
		prefEditor.putString( "fodler_sync_key", "0" );
		prefEditor.putBoolean( "need_options_command", true );
		prefEditor.putBoolean( "use_apache_to_http", false );
		prefEditor.putBoolean( "server_connect_valid", false );
		prefEditor.putInt( "eas_max_folder_count", Preferences.DEFAULT_MAX_FOLDERS_TO_SYNC );
		
        if ( !prefs.getBoolean( "wipe_data", false ) )
        {
            // not getting wiped, so reset the protocol version and the max protocol
            // version so a re-discovery will be forced for this server login.
            prefEditor.putString( "eas_protocol_version", "0" );
            prefEditor.putString( "max_eas_protocol_version", "0" );
        }
		
		//commit
		prefEditor.commit();

		//open and initialize folder DB		
		Folders.resetFoldersDb(mCr);
		
		//open and initialize Messages DB
		getMessageDb().updateInboxTable( "0", "0" );
		RemoveMailFromDb();
		
		RemoveCalendarFromDb();
		RemoveTasksFromDb();		
		
		if( mResetProgressHandler != null )
		{
			mResetProgressHandler.sendMessage( mResetProgressHandler.obtainMessage( RESET_PLEASE_WAIT_PROGRESS_END, 0, 0 ));
		}
		
		//remove all contacts on the reset thread;
		//FinishResetAll() is called after all contacts are removed
		RemoveContactsFromDb();
	}
	
	protected void FinishResetAll()
	{
		SharedPreferences prefs = getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
		SharedPreferences.Editor prefEditor = prefs.edit();

		String sync_acc = "RoadSync:" + prefs.getString( "server_preference", "RS" ) +
							  ":" + prefs.getString( "user_name_preference", "RS" );
		
		if ( prefs.getBoolean( "wipe_data", false ) )
		{
		    prefEditor.putString( "my_email_address", "" );
			prefEditor.putString( "email_signature", 
								            prefs.getString( "default_email_signature", 
							            		                 getString( R.string.email_signature) ));
		}
		
		//we are done
		prefEditor.putBoolean( "need_reset_all", false );
		prefEditor.putString( "exchange_data_id", sync_acc );
		
		prefEditor.commit();
		//send observer notification
		ReportUserChanges();
		
		mDoingResetAll = false;
		mDoingResetOfData = false;
		
		//Make sure the alarms are updated after the process is complete.
        long currentTime = System.currentTimeMillis();
        SyncSchedulerReceiver.updateSyncSchedulerAlarm( this, currentTime );
        
		if (mResetThreadLooper != null)
		{
			mResetThreadLooper.quit();
		}
		
		// setting looper and handler to null to force their recreation
		// next time that contacts are removed
		mResetThreadLooper = null;
		mResetDataHandler = null;
	}
	
	public void ResetEmail( Handler progressHandler, int userId )
	{
		mDoingResetAll = false;
		mDoingResetOfData = true;
		InitResetData( progressHandler, userId );
		
		if ( progressHandler != null )
		{
			new ResetEmailTask().execute( userId );
		}
		else
		{
			ResetEmailInternal( userId );
		}
	}
	
	public void ResetEmailInternal( int userId )
	{
		SharedPreferences prefs = getSharedPreferences( "StargatePrefs", 
				Context.MODE_PRIVATE );
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		//Need to remove the notification, in case we're resetting while the notification is
		//displayed 
		ClearNewMessageNotification( prefs, prefEditor );
		//remove that we need reset preference
        prefEditor.putInt( "reset_data_flags", 
                                prefs.getInt( "reset_data_flags", 0 ) & ~ 0x01 );
        
		prefEditor.commit();
		
		Folders.resetMailFolders( mCr );
		String ibxExchId = Folders.getExchangeIdByType( mCr, 2 );
		MessageDbAdapter dbHelper = getMessageDb();
		//clean the DB
		try
		{
			dbHelper.updateInboxTable( "0" , ibxExchId );
		}
		catch (Exception e) 
		{
			logV( 1, 0, 2,
				 		 "ResetEmail() - failed to update Inbox Table : "
				 		 + e.getMessage());
		}
		
		RemoveMailFromDb();
		
		ReportUserChanges();
		
		mDoingResetOfData = false;
		
        //Make sure the alarms are updated after the process is complete.
        long currentTime = System.currentTimeMillis();
        SyncSchedulerReceiver.updateSyncSchedulerAlarm( this, currentTime );
        
        if( mResetProgressHandler != null )
		{
			mResetProgressHandler.sendMessage( mResetProgressHandler.obtainMessage( RESET_PLEASE_WAIT_PROGRESS_END, 0, 0 ));
		}
	}

	protected void RemoveMailFromDb()
	{
		try
		{
			if(getMessageDb() != null)
			{
				SharedPreferences prefs = getSharedPreferences( "StargatePrefs",
																Context.MODE_PRIVATE );
				
				String state = Environment.getExternalStorageState();
				
				// if the save preference is still set to SD card and the card is not mounted
	    		// show a toast and change the preference to internal storage, also add logs.
	    		if(prefs.getString( "save_email_to_sd_card", "0" ).equals( "1" ) &&
	    		   !state.equals( Environment.MEDIA_MOUNTED) )
	    		{
	    			SharedPreferences.Editor prefsEditor = prefs.edit();
	    			
	    			String toastText = getString( R.string.no_sd_card_text );
	    			toastText += " " + getString( R.string.email_storage_to_internal_toast_text );
	    			
	    			// display toast
	    			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
	    			
	    			log( 1, 0, 0, 0,
	    					 toastText );
       		
	    			//modify storage preferences...
	    			prefsEditor.putString( "save_email_to_sd_card", "0" );
	    			prefsEditor.commit();

	    		}
				
				//clean db
				mMessageDbHelper.clearDb();
				//re-open db.
				mMessageDbHelper.open();
				
			}
		}
		catch ( Exception e)
		{
			logV( 1, 0, 2,
				 		 "RemoveMailFromDb() - clearDb failed : "
				 		 + e.getMessage());
		}
		catch ( Throwable t )
		{
			logV( 1, 0, 2,
			 		 "RemoveMailFromDb() - clearDb failed : "
			 		 + t.getLocalizedMessage());
		}
	}
	
    class ResetEmailTask extends AsyncTask<Integer, Void, Void> 
    {
        @Override
        protected Void doInBackground(Integer... params) 
        {
        	if( mResetProgressHandler != null )
        	{
        		mResetProgressHandler.sendMessage( mResetProgressHandler.obtainMessage( RESET_PLEASE_WAIT_PROGRESS_START, 0, 0 ));
        	}
        	
            ResetEmailInternal( params[0] );
            
            return null;
        }
    }


	public void ResetTasks( Handler progressHandler, int userId )
	{
		mDoingResetAll = false;
		mDoingResetOfData = true;
		InitResetData( progressHandler, userId );
		
		if ( progressHandler != null )
		{
			new ResetTasksTask().execute( userId );
		}
		else
		{
			ResetTasksInternal( userId );
		}
	}
	
	public void ResetTasksInternal( int userid )
	{
		 
		Folders.updateSyncKeyByType( mCr, "0", 7 );
		Folders.setFolderHasLocalChangesFlagByType( mCr, 7, false );
		
		ContentResolver cr = getContentResolver();
		cr.unregisterContentObserver( mTasksContentObserver );
		
		RemoveTasksFromDb();
		
		cr.registerContentObserver( Tasks.CONTENT_URI, true, mTasksContentObserver );
		mDoingResetOfData = false;
		
		//Make sure the alarms are updated after the process is complete.
        long currentTime = System.currentTimeMillis();
        SyncSchedulerReceiver.updateSyncSchedulerAlarm( this, currentTime );
        
        if( mResetProgressHandler != null )
		{
			mResetProgressHandler.sendMessage( mResetProgressHandler.obtainMessage( RESET_PLEASE_WAIT_PROGRESS_END, 0, 0 ));
		}

	}
	
	// there are 3 tables to remove tasks from
    protected void RemoveTasksFromDb() 
    {
        // delete everything from all tables
        ContentResolver db = getContentResolver();

        // the tasks table
        db.delete( Tasks.CONTENT_URI, null, null );

        // the category table
        db.delete(Tasks.CATEGORY_URI, null, null );
        
        // and finally the deleted items table
        db.delete(Tasks.DELETED_CONTENT_URI, null, null );   
    }

    class ResetTasksTask extends AsyncTask<Integer, Void, Void> 
    {
        @Override
        protected Void doInBackground(Integer... params) 
        {
        	if( mResetProgressHandler != null )
        	{
        		mResetProgressHandler.sendMessage( mResetProgressHandler.obtainMessage( RESET_PLEASE_WAIT_PROGRESS_START, 0, 0 ));
        	}
            
            ResetTasksInternal( params[0] );
            
            return null;
        }
    }


    public void ResetCalendar( Handler progressHandler, int userId )
	{
		mDoingResetAll = false;
		mDoingResetOfData = true;
		InitResetData( progressHandler, userId );
		
		if ( progressHandler != null )
		{
			new ResetCalendarTask().execute( userId );
		}
		else
		{
			ResetCalendarInternal( userId );
		}
	}
	
	public void ResetCalendarInternal( int userId )
	{
		
		Folders.updateSyncKeyByType( mCr, "0", 8 );
		Folders.setFolderHasLocalChangesFlagByType( mCr, 8, false );	
		
		mCr.unregisterContentObserver( mCalendarContentObserver );
		
		RemoveCalendarFromDb();
		
		mCr.registerContentObserver( Calendar.Events.CONTENT_URI, 
				                                  true, mCalendarContentObserver );		
		
		mDoingResetOfData = false;
		
        //Make sure the alarms are updated after the process is complete.
        long currentTime = System.currentTimeMillis();
        SyncSchedulerReceiver.updateSyncSchedulerAlarm( this, currentTime );
        
        if( mResetProgressHandler != null )
		{
			mResetProgressHandler.sendMessage( mResetProgressHandler.obtainMessage( RESET_PLEASE_WAIT_PROGRESS_END, 0, 0 ));
		}
	}
	
	/**
	 * deletes all of the events AND THE CALENDARS from the database
	 */
	protected void RemoveCalendarFromDb()
	{
		mCr.delete( Calendar.Events.CONTENT_URI, null, null );
		
		// update the calendar widget since it is not updated as a result of this operation
		synchronized (this)
		{
            Context baseContext = getBaseContext();
		    if (baseContext != null)
		    {
		    	mAppWidgetProvider.providerUpdated( baseContext, -1L );
		    }
		}
			
		// delete the calendars
		mCr.delete( Calendar.Calendars.CONTENT_URI, null, null );
	}

	class ResetCalendarTask extends AsyncTask<Integer, Void, Void> 
    {
        @Override
        protected Void doInBackground(Integer... params) 
        {
        	if( mResetProgressHandler != null )
        	{
        		mResetProgressHandler.sendMessage( mResetProgressHandler.obtainMessage( RESET_PLEASE_WAIT_PROGRESS_START, 0, 0 ));
        	}
            
            ResetCalendarInternal( params[0] );
            
            return null;
        }
    }


	public void ResetContacts( Handler progressHandler, int userId )
	{
		mDoingResetAll = false;
		mDoingResetOfData = true;
		InitResetData( progressHandler, userId );
		
		Folders.updateSyncKeyByType( mCr, "0", 9 );
		Folders.setFolderHasLocalChangesFlagByType( mCr, 9, false );
		
		//remove all contacts on the reset thread
		RemoveContactsFromDb();
	}
	
	protected void RemoveContactsFromDb()
	{
		//remove the content observer from ContactsContentProvider so it won't be called on every
		//contact delete
		mCr.unregisterContentObserver( mPeopleContentObserver );
		
		int contactsCount = 0;
		if( StargateApp.SDK_VERSION <= 4 )
		{
		mRemoveFoundPerson = mCr.query( Contacts.Extensions.CONTENT_URI,
                										new String[] { "_id", 
                													   "person"},
                										"name GLOB ?",
                										new String[]{ "RS_Exchange_Id" },
                										null);
		}
		else
		{
			mRemoveFoundPerson = SyncHandlerHelperEclair.RemoveContactsFromDbCursor( mCr );
		}
		
		if( mRemoveFoundPerson != null )
		{
			contactsCount = mRemoveFoundPerson.getCount();
			mRemoveFoundPerson.moveToFirst();
			if( StargateApp.SDK_VERSION <= 4 )
			{
			mRemoveContactsIdColumnIdx = mRemoveFoundPerson.getColumnIndex( "person" );
		}
			else
			{
				mRemoveContactsIdColumnIdx = SyncHandlerHelperEclair.getRawContactsIdColumnIndex( mRemoveFoundPerson );
			}
		}
		
		SendMessageToResetThreadHandler(REMOVE_CONTACT_MSG, 0, contactsCount );
	}
	
	protected void SendMessageToResetThreadHandler( int msg, int arg1, int arg2 )
	{
		if( mResetDataHandler == null )
		{
			HandlerThread th = new HandlerThread( "ResetData" );
			th.start();
			mResetThreadLooper = th.getLooper();
			mResetDataHandler = new ResetDataHandler( mResetThreadLooper );
		}
		mResetDataHandler.sendMessage( mHandler.obtainMessage( msg, arg1, arg2 ));
	}
	
	protected void RemoveContactFromDb( int current, int total )
	{
		boolean done = false;
		if( mRemoveFoundPerson != null && total > 0 )
		{
			if(!mRemoveFoundPerson.isAfterLast())
			{
				long personId = mRemoveFoundPerson.getLong( mRemoveContactsIdColumnIdx );
				
				if( StargateApp.SDK_VERSION <= 4 )
				{
				mCr.delete( Uri.withAppendedPath( Contacts.People.CONTENT_URI, Long.toString( personId ) ), null, null);
			}
				else
				{
					SyncHandlerHelperEclair.RemoveContactFromDb( mCr, Long.toString( personId ) );
				}
			}
			
			if( mResetProgressHandler != null )
			{
				//notify progress
				mResetProgressHandler.sendMessage( mResetProgressHandler.obtainMessage( 0, current, total ));
				if( current == total )
				{
					mResetProgressHandler = null;
				}
			}
			mRemoveFoundPerson.moveToNext();
			if( !mRemoveFoundPerson.isAfterLast())
			{
				SendMessageToResetThreadHandler( REMOVE_CONTACT_MSG, current + 1, total );
			}
			else
			{
				done = true;
			}
		}
		else
		{
			done = true;
		}
		
		if( done )
		{
			if( mRemoveFoundPerson != null )
			{
				mRemoveFoundPerson.close();
				mRemoveFoundPerson = null;
			}
			SendMessageToResetThreadHandler( FINISH_REMOVE_CONTACTS_MSG, 0, 0 );
		}
	}
	
	protected void FinishRemoveContactsFromDb()
	{
		try
		{
			//reset contact shadow DB on background thread
			if( getContactsDb() != null )
			{
				mContactsShadowDb.clearDb();
			}
		}
		catch (Exception e) 
		{
			logV( 1, 0, 2,
				  "RemoveContactFromDb() - clearDb failed : " + e.getMessage() );
		}

		//remove all RS groups
		String folder_name = getResources().getString( R.string.contacts_folder_name );
		try
		{
			mCr.delete( 
						Contacts.Groups.CONTENT_URI,
						"(" + Contacts.Groups.NAME + " GLOB ?) and (" + 
								Contacts.Groups.NOTES + " GLOB ?)",
						new String[]{folder_name, folder_name}
					);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		if( mResetProgressHandler != null )
		{
			//notify progress end
			mResetProgressHandler.sendMessage( mResetProgressHandler.obtainMessage( 0, 1, 1 ));
			mResetProgressHandler = null;
		}
		
	    //restore the content observer over ContactsContentProvider
		if( StargateApp.SDK_VERSION <= 4 )
		{
		mCr.registerContentObserver(Contacts.People.CONTENT_URI, true, mPeopleContentObserver);
		}
		else
		{
			SyncHandlerHelperEclair.registerRawContactsContentObserver( mCr, mPeopleContentObserver );
		}
		
		if( mDoingResetAll )
		{
			mHandler.sendEmptyMessage( FINISH_RESET_ALL_MSG );
		}
		else
		{
			mDoingResetOfData = false;
			
			//Make sure the alarms are updated after the process is complete.
            long currentTime = System.currentTimeMillis();
            SyncSchedulerReceiver.updateSyncSchedulerAlarm( this, currentTime );
		}
	}
	
	//Internal class to handle reset messages
    public class ResetDataHandler extends Handler 
    {
    	
    	public ResetDataHandler( Looper looper )
    	{
    		super( looper );
    	}

        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
				case REMOVE_CONTACT_MSG:
				{
					RemoveContactFromDb( msg.arg1, msg.arg2 );
				}
				break;
				
				case FINISH_REMOVE_CONTACTS_MSG:
				{
					FinishRemoveContactsFromDb();
				}
				break;
				
			    default:
				{
					super.handleMessage(msg);
				}
            }
        }
    }
    
	protected void ClearNewMessageNotification(SharedPreferences prefs,
											   SharedPreferences.Editor prefEditor)
	{
		//Close all, open notifications in status bar if any
		int currentNotificationId = prefs.getInt( "status_bar_notify_id", 0 );
		if( currentNotificationId != 0 )
		{
			NotificationManager nm = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
			nm.cancel( currentNotificationId );
			
	        //reset notification data
			Preferences.ClearNewMessagePrefs(prefs, prefEditor);
		}
	}
	
    /**
     * Helper class to watch engine is alive, if not restart sync
     */
    private final class SyncWatchTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
        	//GET alive time information from shared settings
        	SharedPreferences prefs = getApplicationContext().getSharedPreferences
                                  					   	(
                                  					   		"StargatePrefs",
                                           					Context.MODE_PRIVATE
                                           				);
        	long time = prefs.getLong( "engine_alive", System.currentTimeMillis() );
        	//if more time is passed than allowed stop timer and stop engie..
        	if( System.currentTimeMillis() - time  > SYNC_WATCH_TIMER_INTERVAL )
        	{
        		logV( 1, 0, 2,
      				  "SyncWatchTimerTask() - sync engine has stopped responding!" );
        		
        		//TODO: need to try to finish all syncing process correctly
        		//before stop to prevent sync problems, folders wil be left in bad state for sure!
        		if( mStartSyncAutomaticaly )
        		{
	        		try
	        		{
		        		// disconnect and remove all references to the engine
		        		DisconnectFromSyncEngineService();
	        		}
	        		catch ( Throwable t )
	        		{
	            		logV( 1, 0, 2,
	       				 		  "SyncWatchTimerTask() - cannot stop engine! Error : " 
	       				 		  + t.getClass().getName() + ", Message: " + t.getMessage() );
	        		}
		        	stopSyncWatchTimer();
		        	long currentTime = System.currentTimeMillis();
		        	SyncSchedulerReceiver.updateSyncSchedulerAlarm( StargateApp.this, currentTime );
        		}
        	}
        }
    }
	
	private void startSyncWatchTimer()
	{
		if ( mSyncWatchTimer == null )
		{
			//start background watch timer
			mSyncWatchTimer = new Timer( true );
			mSyncWatchTimer.schedule( new SyncWatchTimerTask(),
							  SYNC_WATCH_TIMER_INTERVAL, SYNC_WATCH_TIMER_INTERVAL );
			
			Log.i("RoadSync", " - Starting watch timer (" + SYNC_WATCH_TIMER_INTERVAL + ").");
		}
	}
	
	private void stopSyncWatchTimer()
	{
		if ( mSyncWatchTimer != null )
		{
			mSyncWatchTimer.cancel();
			mSyncWatchTimer = null;
			
			Log.i("RoadSync", " Stopping watch timer.");
		}
	}



    /* Silent Registration instance variables.
     */
    private RegistrationHandler mRegiUpdateHandler = new RegistrationHandler();

    private RegistrationHandler mSilentRegiHandler = new RegistrationHandler();

    private RegistrationHandler.RegiInfo mRegiInfo = null;

    private void registerUserUpdateStart()
    {
    	/* make sure it is not already in progress */
    	if ( !mRegiUpdateHandler.registerInProgress( 3 ) )
    	{
    		// start registration handler
    		DeviceIdentifier deviceID = new DeviceIdentifier();

    	    NetworkUtils.getDeviceID( this, deviceID );
			// ----------------------------------------
			// initialize the RegistrationHandler and then start
			//-----------------------------------------
			mRegiUpdateHandler.initializeRegiHandler( this, this,
												  deviceID );

			mRegiUpdateHandler.start( 3 );
    	}
    }

    private void startRegistration( Context context, String regnumber )
    {

        //End any previous silent registrations - there should never be more
        //than one in progress (may result in duplication of key fetches and 
        //leaked threads)
        if ( mSilentRegiHandler != null)
        {
            mSilentRegiHandler.stop();
        }

        // initialize field to hold registration information
        mRegiInfo = new RegistrationHandler.RegiInfo();

        //load saved user data
        SharedPreferences pref = getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
        mRegiInfo.firstName = pref.getString( "registration_info_first_name", "" );
        mRegiInfo.lastName = pref.getString( "registration_info_last_name", "" );
        mRegiInfo.email = pref.getString( "registration_info_email", "" );

        // save model, manuf, sw versions of device
        RegistrationHandler.getDeviceRegistrationInformation( this, mRegiInfo );


        //initialize registration
        mSilentRegiHandler.initializeRegiHandler( this,
                context.getResources(),
                regnumber,
                this,
                mRegiInfo,
                false
                    );

        //start processing
        mSilentRegiHandler.start( 1 );
    }

    public void finish_Error( int msg, int rc, String problem )
    {
        if ( msg == 1 )
        {
            //Nothing displayed here, so nothing to dismiss... next reg will happen in a future run
            if ( mSilentRegiHandler != null) mSilentRegiHandler.stop();
        }
        else if ( msg == 3 )
        {
            if ( mRegiUpdateHandler != null ) mRegiUpdateHandler.stop();
        }
    }

    public void finish_Problem( int msg, int rc, String problem, String regiNumber, String activationKey, long demoStartDate )
    {
        this.finish_Success( msg, rc, regiNumber, activationKey, demoStartDate );
    }

    @SuppressWarnings("boxing")
	public void finish_Success( int msg, int rc, String regiNumber, String activationKey, long demoStartDate )
    {
        if ( msg == 1 )
        {
            //nothing to display here, so just move along
            if ( rc == RegistrationHandler.RC.REGI_DEMO )
            {
            	if ( demoStartDate == -1 )
            	{
	                Time startupTime = new Time();
	                startupTime.set( System.currentTimeMillis() );
	                startupTime.hour = 0;
	                startupTime.minute = 0;
	                startupTime.second = 0;
	                demoStartDate = startupTime.toMillis( true );
	            }
	            else
	            {
	            	if ( demoStartDate < betaExpirationTime )
	            		demoStartDate = betaExpirationTime;
	        	}

                SharedPreferences pref = getSharedPreferences( "StargatePrefs",
                        Context.MODE_PRIVATE );
                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putLong( "demo_start_date_in_millis", demoStartDate );
                prefEditor.putBoolean( "is_demo_regi_complete", true );
                prefEditor.commit();
            }


            if ( mSilentRegiHandler != null)mSilentRegiHandler.stop();
        }
        else if ( msg == 3 )
        {
        	SharedPreferences pref = getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
        	SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putBoolean( "common_updated_regi_complete", true );
            prefEditor.commit();

            logV(1, 0, 2,
                    "On Update - return code : " + rc);

            if ( mRegiUpdateHandler != null) mRegiUpdateHandler.stop();
        }
    }

	public void initializationFailure_NoAuthenticationKey()
	{
        if ( mSilentRegiHandler != null) mSilentRegiHandler.stop();
	}

	public void initializationFailure_NoDataConnection() {
        if ( mSilentRegiHandler != null) mSilentRegiHandler.stop();
	}
	
	public static int determineStartupStatus( Context ctx )
	{
		int status = 0;
		
		// WHATS NEW DIALOG STATUS
		if ( WhatsNewDialog.shouldShowWhatsNewDialog(ctx) ) status |= STARTUP_STATUS_SHOW_WHATS_NEW;
		
		// BUILD CONFLICT DIALOG STATUS
		if( StargateBuildConflictDialog.shouldShowBuildConflictedDialog(ctx) )
		{
			status |= STARTUP_STATUS_SHOW_BUILD_CONFLICT;
		}
		
		// PASSWORD EXPIRATION DIALOG STATUS
		status |= STARTUP_STATUS_CHECK_PASSWORD_EXPIRATION;
		
		return status;
	}
	
	public static void checkForPasswordExpiration( Context ctx )
	{
		// password expiration checking
		long currentMillis = System.currentTimeMillis();
		SharedPreferences prefs = ctx.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		int policyPasswordExpiration = prefs.getInt( "password_expiration", 
                		                             0 /** 0 == the server did not request password expiration */ );
		long expirationTime = prefs.getLong( "password_expiration_time", 0 );
		
		if ( (policyPasswordExpiration != 0) &&
		     (expirationTime != 0) &&
		     (currentMillis > expirationTime) && (StargateApp.SDK_VERSION >= 8) )
		{
	    	//password has expired, call thru to the admin activity
			Intent alertIntent = new Intent();
	    	alertIntent.setClass( ctx, AdminActivity.class );
	    	alertIntent.setAction( "change_password" );
	    	alertIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    	ctx.startActivity( alertIntent );
        	
	        //Change the expiration data at this point
	        Preferences.updatePasswordExpirationTime( ctx );
		}
	}

	public static void continueStartupSequence( Activity activity, boolean earlyDismiss, int status )
	{
		if ( !earlyDismiss )
		{
			// determine if to show Build Conflict dialog
			if ( (status & STARTUP_STATUS_SHOW_BUILD_CONFLICT) != 0 )
			{
				final int newStatus = (status & ~STARTUP_STATUS_SHOW_BUILD_CONFLICT);
				
				StargateBuildConflictDialog.show
				( 
					activity, 
					new StargateBuildConflictDialog.OnDismissListener() 
					{
				    	// show any queued dialogs once this one is dismissed
				    	public void onDismiss( boolean earlyDismiss ) 
				    	{
				    		continueStartupSequence( activity, earlyDismiss, newStatus ); 
				    	} 
				    }
				);
			}
			else if ( (status & STARTUP_STATUS_SHOW_WHATS_NEW) != 0 )
			{
				final int newStatus = (status & ~STARTUP_STATUS_SHOW_WHATS_NEW);
				WhatsNewDialog.show
				( 
					activity, 
					new WhatsNewDialog.OnDismissListener() 
					{
				    	// show any queued dialogs once this one is dismissed
				    	public void onDismiss( boolean earlyDismiss ) 
				    	{
				    		continueStartupSequence( activity, earlyDismiss, newStatus ); 
				    	} 
				    }
				);
			}
			else if ( (status & STARTUP_STATUS_CHECK_PASSWORD_EXPIRATION) != 0 )
			{
				StargateApp.checkForPasswordExpiration(activity);
				
				continueStartupSequence( activity, earlyDismiss, 
						status & ~STARTUP_STATUS_CHECK_PASSWORD_EXPIRATION );
			}
		}
	}
}
