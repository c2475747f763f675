package com.quanetro.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Contacts;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetro.calendar.LaunchActivity;
import com.quanetro.contacts.EditContactActivity;
import com.quanetro.stargate.AboutScreenActivity;
import com.quanetro.stargate.BrowserLaunch;
import com.quanetro.stargate.Folders;
import com.quanetro.stargate.ISyncEngine;
import com.quanetro.stargate.Preferences;
import com.quanetro.stargate.R;
import com.quanetro.stargate.RSAccountAuthenticatorService;
import com.quanetro.stargate.RegistrationUserInfoScreenActivity;
import com.quanetro.stargate.SimpleDialog;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stargate.StargateMessageList;
import com.quanetro.stargate.StargateSyncListener;
import com.quanetro.stargate.SyncHandler;
import com.quanetro.stargate.SyncSchedulerReceiver;
import com.quanetro.stargate.ViewLogActivity;
import com.quanetro.stargate.WhatsNewDialog;
import com.quanetro.tasks.TaskListActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class LauncherActivity extends Activity implements StargateSyncListener {

	private Context mContext;
	public static final String LAUNCH_PREFERENCES = "LAUNCH_PREFERENCES";
	public static final String CAN_NOT_ADD_RS_ACCOUNT_KEY = "CAN_NOT_ADD_RS_ACCOUNT";
	
	public static final int REGISTER_RESULT_FINISHED = 2;
	public static final int REGISTER_RESULT_CANCEL = 3;
	public static final int REGISTER_RESULT_CANCEL_AGREEMENT = 4;
	public static final int REGISTER_RESULT_AUTO_DISCOVER_FINISHED = 5;
	
	private static final int ACTIVITY_REGISTER = 128;
	private static final int ACTIVITY_PREFERENCES = 129;
	private static final int ACTIVITY_EXPIRED_APP = 130;
	
	private static final int MENU_RESET = 1;
	private static final int MENU_VIEW_LOG = 4;
	private static final int MENU_HELP = 5;
	private static final int MENU_FEEDBACK = 6;
	private static final int MENU_UPDATE = 7;
	private static final int MENU_BUY = 8;
	private static final int MENU_ABOUT = 9;

	private static final int ABOUT_DUMP_CONTACTS_ID = 2;
	private static final int ABOUT_DUMP_CALENDAR_ID = 3;
	
	private static final int MENU_ABOUT_DUMP_FOLDER_DB = 10;

	
	private static final int RESET_DATA_ALL = 0;
	private static final int RESET_DATA_EMAIL = 1;
	private static final int RESET_DATA_CALENDAR = 2;
	private static final int RESET_DATA_CONTACTS = 3;
	private static final int RESET_DATA_TASKS = 4;
    
	private boolean mProcessingClick = false;
	
	private static final int DIALOG_CONFIRM_RESET_ALL = 1;
	private static final int DIALOG_RESET_ALL_CHOICE = 2;
	private static final int DIALOG_CONFIRM_RESET_EMAIL = 3;
	private static final int DIALOG_CONFIRM_RESET_CONTACTS = 4;
	private static final int DIALOG_CONFIRM_RESET_CALENDAR = 5;
	private static final int DIALOG_ALLOW_UNTRUSTED_CERT = 6;
	private static final int DIALOG_CONFIRM_RESET_TASKS = 7;

	private static final int PRODUCT_ID_EMAIL = 0;
	private static final int PRODUCT_ID_CALENDAR = 1;
	private static final int PRODUCT_ID_CONTACTS = 2;
	private static final int PRODUCT_ID_TASKS = 3;
	private static final int PRODUCT_ID_SUITE = 1;	/* Primary product of app, used for renewal info */
	
    private ViewGroup mMainLayout;
    private SlidingDrawer mSlidingDrawer;
    private ApplicationsGridView mApplicationsGrid;
    private ApplicationsListView mApplicationsList;
    private HandleImage mHandleImage;
    protected Resources mResources;
    private GridObserver mAppGridObserver;
    private ApplicationsGridAdapter mGridAdapter;
    private ApplicationsListAdapter mListAdapter;
    private DrawerListener mDrawerListener;
    private ScreenCompatibility mScreenCompatibility;
    private static final String ROAD_SYNC_PACKAGE_NAME = "com.quanetro.stargate";
    
    public int mTrueWindowHeight = -1;
    public int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private boolean mWhatsNewDialogNeedsDisplay = false; 

    private ProgressDialog mProgressDialog = null;
    private Handler mProgressHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// This is read before super.onCreate so the decision reflects the state before this launch
    	// does any work.
    	mWhatsNewDialogNeedsDisplay = WhatsNewDialog.shouldShowWhatsNewDialog(this);    	
        super.onCreate(savedInstanceState);
        mContext = this;
        mScreenCompatibility = new LauncherActivity.ScreenCompatibility();
        mResources = getResources();
        mOrientation = mContext.getResources().getConfiguration().orientation;
        setupLauncher();
        
        // If the sync engine fails to start, finish() only schedules the close, so the rest of
        // onCreate still runs.
        boolean success = ((StargateApp)getApplication()).StartSyncEngine();
        
        if (!success)
        {
        	// the sync engine could not be started - exit
        	finish();
        }
        
        try
        {
        	// If a sync is already running for user 1 when the screen opens, the button is
        	// switched to its cancel state to match.
        	ISyncEngine stargaze = GetSyncService();
        	if (stargaze != null && stargaze.IsSyncActive(1))
        	{
        		SyncStarted();
        	}
        }
        catch (RemoteException e)
        {
            ((StargateApp)getApplication()).StopSync(GetSyncSessionId(1));
            ((StargateApp)getApplication()).StopSync(GetSyncSessionId(2));
        }
        
        if (getIntent().getBooleanExtra(CAN_NOT_ADD_RS_ACCOUNT_KEY, false)) {
        	// if we set the account with from the preference, 
        	// and already have a Roadsync account, 
        	// we will alert user that he can only add one account. 
	        Toast.makeText(this, R.string.only_one_rs_account, Toast.LENGTH_LONG).show();
		}
        
        // Trap App Expired
        // If we are not expired, see if we need to display the regi screen. If not, then launch settings screen if settings have not been filled in
        if (!StargateApp.isAppExpired(this) && 
        	!RegistrationUserInfoScreenActivity.displayRegistrationScreen(this))
        {
            if (!SyncHandler.AreSettingsReadyForSync(this) || getIntent().getBooleanExtra(LAUNCH_PREFERENCES, false))
            {
            	LaunchPrefs();
            }
        }
    }
    
    private Context getContext() {
        return this;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    	if (intent.getBooleanExtra(LAUNCH_PREFERENCES, false))
        {
        	LaunchPrefs();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        

        // Low storage closes the launcher before any expiry, registration or startup checks run.
        if(!StargateApp.isMinimumRequiredStorageAvailable()) {
            Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Exactly one startup path runs per resume, in this order of priority: expiry, then
        // registration, then the demo reminder, then normal startup.
        if (StargateApp.isAppExpired(this, true)){
            StargateApp.LaunchAppExpiredActivity(this, ACTIVITY_EXPIRED_APP);
        } else if (RegistrationUserInfoScreenActivity.displayRegistrationScreen(this)) {
            startRegistrationUserInfoScreenActivity(true);    
        } else if (Preferences.getBuildType(this)== 1 && !StargateApp.isFullApplication(this)) {
            // if demo - check the number of days remaining
            StargateApp.displayDemoDaysRemainingDialog(this);
            StargateApp.continueStartupSequence(this,false,StargateApp.determineStartupStatus(this));
        } else {
        	// for non-demo - this up front check could be disabled - this case comes into play that the app is bouncing back and forth by the activity results below...
            StargateApp.continueStartupSequence(this,false,StargateApp.determineStartupStatus(this));
        }
    }
    
    @Override
    public void onDestroy(){
    	// The grid observer is detached here because the adapter holds a reference to it.
    	if(mGridAdapter != null){
    		mGridAdapter.unregisterDataSetObserver(mAppGridObserver);
    	}
        super.onDestroy();
        if (mProgressDialog != null)
        {
        	mProgressDialog.dismiss();
        }
        ((StargateApp)getApplication()).SetResetAllProgressHandler(null);
        ((StargateApp)getApplication()).UnRegisterSyncListener(this);
    }
    
    /**
     * Hides the soft keyboard when the orientation changes and forces the main
     * layout to be measured again for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// The keyboard is hidden only on a real orientation change; other configuration changes
    	// leave it alone. This compares against the orientation before mOrientation is updated
    	// below.
    	if(mOrientation != newConfig.orientation){
        	// Close the input method when rotating the device.
        	InputMethodManager imm = (InputMethodManager)getSystemService(
        			Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(mMainLayout.getWindowToken(), 0);
    	}
    	super.onConfigurationChanged(newConfig);
    	
    	// Grid drawing stays off from here until the layout pass reports the new height and
    	// updateMainLayoutForConfiguration turns it back on.
    	if(mGridAdapter!=null){
    		mGridAdapter.setDontDrawFlag(true);
    	}
    	// -1 marks the window height as unknown until the layout re-measures for the new
    	// orientation.
    	mTrueWindowHeight = -1;
    	mOrientation = newConfig.orientation;
    	if(mMainLayout!=null){
    		mMainLayout.requestLayout();
    	}
    }
    
    protected void startRegistrationUserInfoScreenActivity(boolean isAutoLaunch) {
        // The registration screen receives the stored first-use state and registration number.
        // When no registration number is stored, the generic one is sent, and that falls back to
        // an empty string.
        SharedPreferences pref = getSharedPreferences("StargatePrefs", MODE_PRIVATE);
        Intent i = new Intent(this, RegistrationUserInfoScreenActivity.class);

        int regiState = Preferences.DEFAULT_FIRST_USE_STATE;
        String genericRegiNumber = pref.getString("common_generic_regi_number", "");
        
        i.putExtra("FIRST_USE_CHECK", pref.getInt("common_first_use_state", regiState));
        i.putExtra("REGISTRATION_NUMBER", pref.getString("common_regi_number", genericRegiNumber));
        
        i.putExtra("IS_REGI_SCREEN_AUTO_LAUNCH", isAutoLaunch);
        // CLEAR_TOP keeps a single registration screen on the stack when this is launched again.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
        startActivityForResult(i,ACTIVITY_REGISTER);
        
    }
    
    /**
     * Updates the main grid and list view backgrounds based on screen rotation
     * orientation changes.
     */
    public void updateMainLayoutForCurrentConfiguration(){
    	Configuration current = getResources().getConfiguration();
    	updateMainLayoutForConfiguration(current);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Build type 1 that is not full offers only Buy; every other build offers Check for
        // Updates in that slot.
        if (Preferences.getBuildType(this)== 1 && !StargateApp.isFullApplication(this)) {
        	//If the product is still in Demo Mode, then we only display "buy now" button. 
        	menu.add(0, MENU_BUY, 0, getResources().getString(R.string.demo_buy_dialog_button))
        	.setIcon(R.drawable.buy_now_30x30);
        } else {
        	menu.add(0, MENU_UPDATE, 0, getResources().getString(R.string.check_for_updates_button))
        	.setIcon(R.drawable.updates_48x48);
        }
        
    	menu.add(0, MENU_FEEDBACK, 0, getResources().getString(R.string.give_us_feedback_button))
    	.setIcon(R.drawable.android_guy_48x48);

        menu.add(0, MENU_RESET, 0, R.string.menu_reset)
            .setIcon(R.drawable.reset_48x48);

        menu.add(0, MENU_VIEW_LOG, 0, R.string.menu_view_log)
            .setIcon(R.drawable.view_log_48x48);
        
        menu.add(0, MENU_HELP, 0, R.string.menu_help)
            .setIcon(R.drawable.help_48x48);

        menu.add(0, MENU_ABOUT, 0, getResources().getString(R.string.about_button))
        .setIcon(R.drawable.about_48x48);
        
        
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case MENU_RESET:
            showDialog(DIALOG_RESET_ALL_CHOICE);
            return true;
            
        case ABOUT_DUMP_CONTACTS_ID:
        	DumpContactsDb();
        	return true;
        	
        case ABOUT_DUMP_CALENDAR_ID:
        	DumpCalendarDb();
        	return true;
        //Just a method for developers to get our internal folder database
        case MENU_ABOUT_DUMP_FOLDER_DB:
        	DumpFolderDb();
        	return true;
            
            
        case MENU_VIEW_LOG: {
            // Invoke the ViewLogActivity
            Intent i = new Intent(this, ViewLogActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            startActivity(i);
            
            return true;
        }
        case MENU_HELP:
        	BrowserLaunch.DoHelp(this);
            return true;

        case MENU_FEEDBACK:
        	launchFeedback();
            break;
        case MENU_UPDATE:
        	BrowserLaunch.DoCheckForUpdates(this);
        	return true;
        case MENU_BUY:
        	BrowserLaunch.DoBuy(this);
        	return true;
        case MENU_ABOUT:
        	launchAboutScreen();

        default:
            break;
        }
        
        return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
        case DIALOG_RESET_ALL_CHOICE:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setSingleChoiceItems(R.array.reset_all_choice_array, -1, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		switch ( whichButton )
            		{
            		case 0:
            			// reset all
            			showDialog(DIALOG_CONFIRM_RESET_ALL);
            			break;
            			
            		case 1:
            			// reset email
            			showDialog(DIALOG_CONFIRM_RESET_EMAIL);
            			break;
            			
            		case 2:
            			// reset calendar
            			showDialog(DIALOG_CONFIRM_RESET_CALENDAR);
            			break;
            			
            		case 3:
            			// reset contacts
            			showDialog(DIALOG_CONFIRM_RESET_CONTACTS);
            			break;
            			
            		case 4:
            			// reset tasks
            			showDialog(DIALOG_CONFIRM_RESET_TASKS);
            			break;
            			
            		default:
            			break;
            		}
            		
		        	// The choice dialog is removed rather than dismissed, so a fresh copy with no
		        	// selection is built on its next showDialog.
		        	removeDialog(DIALOG_RESET_ALL_CHOICE);
            	}
            })
            .create();
            return dialog;
            
        case DIALOG_CONFIRM_RESET_ALL:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.dialog_reset_all_title)
            .setMessage(R.string.dialog_reset_all_message)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ResetAll(RESET_DATA_ALL);
                }
            })
            .setNegativeButton(R.string.dialog_cancel, null)
            .create();
            
            return dialog;
            
        case DIALOG_CONFIRM_RESET_EMAIL:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.dialog_reset_email_title)
            .setMessage(R.string.dialog_reset_email_message)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ResetAll(RESET_DATA_EMAIL);
                }
            })
            .setNegativeButton(R.string.dialog_cancel, null)
            .create();
            return dialog;

        case DIALOG_CONFIRM_RESET_CONTACTS:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.dialog_reset_contacts_title)
            .setMessage(R.string.dialog_reset_contacts_message)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ResetAll(RESET_DATA_CONTACTS);
                }
            })
            .setNegativeButton(R.string.dialog_cancel, null)
            .create();
            return dialog;
            
        case DIALOG_CONFIRM_RESET_CALENDAR:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.dialog_reset_calendar_title)
            .setMessage(R.string.dialog_reset_calendar_message)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ResetAll(RESET_DATA_CALENDAR);
                }
            })
            .setNegativeButton(R.string.dialog_cancel, null)
            .create();
            return dialog;
            
        case DIALOG_ALLOW_UNTRUSTED_CERT:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.dialog_allow_untrusted_cert_title)
            .setMessage(R.string.dialog_allow_untrusted_cert_message)
            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Accepting saves allow_nontrusted_cert and restarts the sync right away,
                	// without a second tap.
                	SharedPreferences prefs = LauncherActivity.this.getSharedPreferences(
                            "StargatePrefs", Context.MODE_PRIVATE);
                	SharedPreferences.Editor prefsEditor = prefs.edit();
                	prefsEditor.putBoolean("allow_nontrusted_cert", true);
                	prefsEditor.commit();

                	// start sync now
                	((StargateApp)getApplication()).StartSync(false);
                	SyncStarted();
                }
            })
            .setNegativeButton(R.string.dialog_no, null)
            .create();
            return dialog;        
            
        case DIALOG_CONFIRM_RESET_TASKS:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.dialog_reset_tasks_title)
            .setMessage(R.string.dialog_reset_tasks_message)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	ResetAll(RESET_DATA_TASKS);
                }
            })
            .setNegativeButton(R.string.dialog_cancel, null)
            .create();
            return dialog;               
        }
        

        return dialog;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;
        // While the drawer is open, Back closes it instead of leaving the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mSlidingDrawer.isOpened())
        {
        	mSlidingDrawer.animateClose();
        	handled = true;
        }
        if(!handled){
        	handled = super.onKeyDown(keyCode, event);
        }
    	
    	return handled;
    }    
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean shouldFinishThisApp = false;
        SharedPreferences pref = getSharedPreferences("StargatePrefs", MODE_PRIVATE);

        // A registration result that declines the agreement, or an auto-launched screen that
        // returns with first-use not done, closes the launcher. Otherwise preferences open when
        // settings are still incomplete (unless cancelled) or when auto-discover has finished.
        if(requestCode == ACTIVITY_REGISTER){
            if (resultCode == REGISTER_RESULT_CANCEL_AGREEMENT){
                shouldFinishThisApp = true;
            } else if (resultCode != RESULT_CANCELED && data != null ) {
                // A result without a first-use state counts as done, so it never forces the
                // launcher closed.
                int firstUseState = data.getIntExtra("FIRST_USE_CHECK", Preferences.FIRST_USE_STATE_DONE);
                boolean isAutoLaunch = data.getBooleanExtra("IS_REGI_SCREEN_AUTO_LAUNCH", false );

                if (isAutoLaunch && firstUseState != Preferences.FIRST_USE_STATE_DONE) {
                    shouldFinishThisApp = true;
                }
            }
            
             if (!StargateApp.isAppExpired(this)){
                if (shouldFinishThisApp){
                    finish();
                } else if (!SyncHandler.AreSettingsReadyForSync(this) && resultCode != RESULT_CANCELED ||
                        resultCode == REGISTER_RESULT_AUTO_DISCOVER_FINISHED ) {
                	LaunchPrefs();
                }

            }

        } else if(requestCode == ACTIVITY_PREFERENCES){
        	// stop any sync that was potentially invoked when the preferences was launched
        	((StargateApp)getApplication()).StopSync(GetSyncSessionId(1));
        	
            //check if reset all is needed
        	if (pref.getBoolean("need_reset_all", false) == true )
            {
        		ResetAll(RESET_DATA_ALL);
            } else {
                int reset_flags = pref.getInt("reset_data_flags", 0);
                if ( ( reset_flags & 1 ) ==  1 )
                {
                	ResetAll(RESET_DATA_EMAIL);
                }
                else
                {
                    // If no reset needed, we need reset schedule task for changing sync interval prefernce.
        	        SyncSchedulerReceiver.updateSyncSchedulerAlarm(this, System.currentTimeMillis());
                }
            }

            TextView syncButtonText = (TextView)findViewById(R.id.launcher_sync_button);
            if (SyncHandler.AreSettingsReadyForSync(this) == false)
            {
            	syncButtonText.setEnabled(false);
            } else {
            	syncButtonText.setEnabled(true);
            	
    			// The device account is created once, after settings first become ready, and only
    			// when SDK_VERSION is above 4.
    			if ( StargateApp.SDK_VERSION > 4 && 
							!pref.getBoolean("device_account_created", false)){
					RSAccountAuthenticatorService.getRoadSyncAccount(this);
    			}
    			
            }

			/*
			*	Handle situation where user went through the Setup Wizard - need to finish app in that case.
			*/
			Intent theIntent = getIntent();
			// When this launcher was started as the setup wizard's step (isSetupWizard 1), it
			// closes after preferences return.
			if( theIntent != null ) {
				int showWizard = theIntent.getIntExtra( "isSetupWizard", 0 );
				if( showWizard == 1 ) {
					finish();
				}
			}
			
        } else if (requestCode == ACTIVITY_EXPIRED_APP) {
            finish();
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void setupLauncher() {
        // Set up UI buttons and the input box
        setContentView(R.layout.launcher_main);
    	/*
    	 * Set the activity title here from the strings table.
    	 */
        setTitle(getResources().getString(R.string.app_title));

        ((StargateApp)getApplication()).RegisterSyncListener(this);
        
        // Grab references to the 4 primary layout entities
        mMainLayout 		= (ViewGroup)findViewById(R.id.launcher_main_layout_id);
        // Cause scrollbars to fade at creation time
        mMainLayout.setScrollBarStyle(ViewGroup.SCROLLBARS_OUTSIDE_OVERLAY );
        // Give the main layout a reference back to this activity
        ((LauncherLayout)mMainLayout).mActivity = (LauncherActivity)this;
        
        mApplicationsGrid 	= (ApplicationsGridView)findViewById(R.id.launcher_main_grid);
        mSlidingDrawer 		= (SlidingDrawer)findViewById(R.id.launcher_drawer);
        mApplicationsList 	= (ApplicationsListView)findViewById(R.id.launcher_drawer_content);
        mHandleImage 		= (HandleImage)findViewById(R.id.launcher_handle_grip_image);
        
        // Provide a launcher reference to each layout entity
        mApplicationsGrid.setLauncher(this);
        mApplicationsList.setLauncher(this);
        mHandleImage.setLauncher(this);
        // A leftover observer is detached before a new one is made, so the old adapter does not
        // keep updating the grid.
        if (mGridAdapter != null && mAppGridObserver != null) {
        	mGridAdapter.unregisterDataSetObserver(mAppGridObserver);
        	mGridAdapter = null;
        }
        mAppGridObserver = new GridObserver(mApplicationsGrid);
        mListAdapter = new ApplicationsListAdapter(this, getApplicationsListPopulation(mResources));
        mApplicationsList.setAdapter(mListAdapter);
        mApplicationsList.setItemsCanFocus(true);
        
        mDrawerListener = new DrawerListener();
        mSlidingDrawer.setOnDrawerOpenListener(mDrawerListener);
        mSlidingDrawer.setOnDrawerCloseListener(mDrawerListener);
        mSlidingDrawer.unlock();  
        
        // The drag caption is set only for builds that are not an unfinished demo. Inside this
        // block the demo condition can never hold, so PULL_TAB_TITLE is the text that is shown.
        if (Preferences.getBuildType(this) != 1 || StargateApp.isFullApplication(this)) {
        	TextView dragTxt = ((TextView)findViewById(R.id.launcher_handle_grip_text));
        	
        	if (Preferences.getBuildType(this) == 1 && !StargateApp.isFullApplication(this))
        		dragTxt.setText(R.string.PULL_TAB_TITLE_DEMO);
        	else
        		dragTxt.setText(R.string.PULL_TAB_TITLE);
        }
        
        if(mTrueWindowHeight!=-1){
        	updateMainLayoutForConfiguration(mResources.getConfiguration());
        }
        
        TextView syncButtonText = (TextView)findViewById(R.id.launcher_sync_button);
        if (SyncHandler.AreSettingsReadyForSync(this) == false) {
        	syncButtonText.setEnabled(false);
        }
        
        // Set up click listener for the Sync button
        syncButtonText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try
                {
                	ISyncEngine stargaze = GetSyncService();
                	if (stargaze != null)
                	{
                    	// The one button toggles: a running sync for user 1 is logged as cancelled
                    	// and stopped, otherwise a new sync starts.
                    	if (stargaze.IsSyncActive(1))
                    	{
                    		int sessionId = GetSyncSessionId(1);
                			((StargateApp)getApplication()).logU(
                					1, sessionId, 1, 
                					R.string.log_string_sync_canceled
                			);                    		
                    		((StargateApp)getApplication()).StopSync(sessionId);
                    		SyncStopped(0);
                    	}
                        else
                        {
                        	// While roaming, a sync starts only after the user answers yes; any
                        	// other answer or Back starts nothing.
                        	if (StargateApp.isRoaming(getContext()))
                        	{
                        		SimpleDialog.askYesNo(getContext(), getString(R.string.roam_sync_warning_dialog_text), new SimpleDialog.OnAnswerListener() {
									@Override
									public void onAnswer(int answer, boolean isBackButton) {
										// only start the sync if the user answered yes
										if (answer == 1)
										{
							    			((StargateApp)getApplication()).StartSync(true);
							    			SyncStarted();
										}
									}
								});
                        		
                        	}
                        	else
                        	{		
                        		((StargateApp)getApplication()).StartSync(true);
                        		SyncStarted();
                        	}	
                        }
                	}
                }
                catch (RemoteException e)
                {
                    ((StargateApp)getApplication()).StopSync(GetSyncSessionId(1));
                    ((StargateApp)getApplication()).StopSync(GetSyncSessionId(2));

                }                
            }
        });
        
        TextView prefsButtonText = (TextView)findViewById(R.id.launcher_settings_button);
        // Set up click listener for the Preferences button
        prefsButtonText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LaunchPrefs();
            }
        });
        
    }

    private void launchAboutScreen(){
    	Intent i = new Intent(this, AboutScreenActivity.class);
    	i.setAction(Intent.ACTION_VIEW);
    	startActivity(i);
    }
    
    private void launchFeedback(){
    	BrowserLaunch.DoFeedback(this);
    }
    
    public void launchApplication(ApplicationGridBaseItem app){
    	Intent intent = app.getIntent();
    	// mProcessingClick ignores a second launch while one is being handled. Contacts open the
    	// platform People list instead of the item's own intent, and a missing viewer is ignored.
    	if(intent!=null && !mProcessingClick){
    		mProcessingClick = true;
    		if(app.getProductId()==PRODUCT_ID_CONTACTS){
    			Intent i = new Intent(Intent.ACTION_VIEW, Contacts.People.CONTENT_URI);
                try{
                	startActivity(i);
                }catch(ActivityNotFoundException an){
                	// swallow the exception
                }
                mProcessingClick = false;
    		}else{
    		startActivity(intent);
    		mProcessingClick = false;
    		}
    	}
    }

    /**
     * Moves the SlidingDrawer in response to a touch event
     */    
    public void toggleDrawer(){
    	mSlidingDrawer.animateToggle();    	
    }

    /**
     * Updates the launcher focus based on the current list selection position.  Focusing on
     * the handle can only occur if the selection is in the first position of the list.
     * 
     * @param position The selected position of the list
     */
    public void updateForListItemSelection(int position){
    	// The handle can take focus only from the first list row, so moving up from the top of the
    	// list reaches it.
    	mHandleImage.setFocusable(position == 0 ? true : false);
    }
    
    /**
     * Gets the number of columns for the main layout grid based on the
     * configuration that is passed in.
     * 
     * @param config The configuration the be used to calculate the column count.
     * 
     * @return The number of columns to be used
     */
    private int getNumColumnsForLayout(Configuration config){
        // Portrait always uses 2 columns. Landscape uses 3 columns for 5 or 6 icons and 4 columns
        // otherwise, which puts the current 4 icons in one row.
        int numCols = 2;
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
        	int numItems = getDesiredIconCount();
            if(numItems == 6 || numItems == 5){
            	numCols = 3;
            }else{
            	numCols = 4;
            }
        }
    	return numCols;
    }
    
    /**
     * Updates the backgrounds for the grid and list based on the configuration
     * that is being passed in.
     * 
     * @param newConfig The configuration to apply
     */
    private void updateMainLayoutForConfiguration(Configuration newConfig){
    	//Save the state of the current set of items
    	int index = -1;
    	if(mApplicationsGrid != null){
    		index = mApplicationsGrid.getSelectedItemPosition();
    	}
    	int iconCount = getDesiredIconCount();
    	
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
            if(mMainLayout != null){
            	mMainLayout.setBackgroundResource(R.drawable.four_to_one_background);
            }
        }else{
        	if(mMainLayout != null){
        		mMainLayout.setBackgroundResource(R.drawable.four_to_one_background);
        	}
        }
        
        if(mApplicationsGrid != null){
        	//Save focus status so we can reassign after the items are reloaded.
        	boolean restoreFocusToGrid = mApplicationsGrid.hasFocus();
        	adjustGridSizing(newConfig, iconCount);
        	if(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE){
        		mHandleImage.setBackgroundResource(R.drawable.launcher_handle_port);
        	}else{
        		mHandleImage.setBackgroundResource(R.drawable.launcher_handle_land);
        	}
        	if(mGridAdapter != null){
        		mGridAdapter.setScreenCompatibility(mScreenCompatibility);
        		
        		//Get the current selected item
        		ApplicationGridBaseItem selection = null;
        		if(index!=AdapterView.INVALID_POSITION){
        			selection = mGridAdapter.getItem(index);
        		}
        		// The item is saved before the adapter is cleared; after clear() the position
        		// would no longer map to it.
        		mAppGridObserver.setIndex(selection);
        		// The observer is detached while items are removed and added one by one, so it
        		// does not reselect on each intermediate change. It reacts only to the single
        		// notify below.
        		mGridAdapter.unregisterDataSetObserver(mAppGridObserver);
        		mGridAdapter.clear();
        		ArrayList<ApplicationGridBaseItem> newItemSet = getApplicationsGridPopulation(mResources);
        		for(ApplicationGridBaseItem item : newItemSet){
        			mGridAdapter.add((ApplicationGridBaseItem) item);
        		}
        		mGridAdapter.registerDataSetObserver(mAppGridObserver);
    	        mGridAdapter.notifyDataSetChanged();
        	}else{
        		// The first time through, the adapter is created here rather than in
        		// setupLauncher, because sizing needs the measured window height.
        		mGridAdapter = new ApplicationsGridAdapter(this, getApplicationsGridPopulation(mResources), mScreenCompatibility);
        		mGridAdapter.registerDataSetObserver(mAppGridObserver);
        		mApplicationsGrid.setAdapter(mGridAdapter);
        		mApplicationsGrid.setSelectionToFirstVisible();
        	}
        	mApplicationsGrid.requestLayout();
        	if(restoreFocusToGrid){
        		mApplicationsGrid.requestFocus();
        	}
        	// Drawing is allowed again only after sizing and repopulating. onConfigurationChanged
        	// turns it off until then, so stale sizes are not drawn.
        	mGridAdapter.setDontDrawFlag(false);
        }
    }
    
    /**
     * Sizes the grid portion of the main tray view based on how many items need to be displayed.
     * Since we want to fill the available tray space but start below the search box area, we need to
     * know how many rows of items there are to be displayed, and based on the resource we are inserting,
     * how large the image is. This method also sets (based on the view orientation) what handle image we set
     * the handle tab to be.
     * Additionally, may need to deal with smaller devices than we were prepared for, in which case it
     * switches on a manual scale factor so that the grid is drawn in a smaller size to fit the space.
     * 
     * @param newConfig The new configuration to display the grid on.
     * @param iconCount The number of icons that we need to display.
     */
    private void adjustGridSizing(Configuration newConfig, int iconCount){
        // Rows of icons the grid must fit in the tray. In portrait 5 or 6 icons give 3 rows, 4
        // icons give 2 and any other count gives 4. In landscape 4 icons give 1 row and any other
        // count gives 2. getNumColumnsForLayout must agree with this: 4 icons make 2 columns by 2
        // rows in portrait and 4 columns by 1 row in landscape.
        int vRows = 0;
        int padding = 0;
        int verticalSpacing = 0;
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
        	if(iconCount == 5 || iconCount == 6){
        		vRows = 3;
        	}else if (iconCount == 4) {
        		vRows = 2;
        	}else {
        		vRows = 4;
        	}
        }else{
        	if(iconCount == 4){
        		vRows = 1;
        	}else{
        		vRows = 2;
        	}
        }
       
        int numColumns = getNumColumnsForLayout(newConfig); 
        mApplicationsGrid.setNumColumns(numColumns);
        
        /*
         * Breaking up the available vertical space in the tray can be a little tricky when we have to avoid using
         * scaling, particularly if the screen device is smaller than the typical G1. So in the off case that someone
         * is running the app on a device that has the same screen dimensions as the G1, we should still be ok.
         * If not, we'll use this space to set the vertical spacing of the grid and center the items vertically.
         * If that proves insufficient, we'll set a flag to manually scale the screen, which may be sufficient to address
         * low resolution screen issues.
         */
        mScreenCompatibility = new ScreenCompatibility();
        int testResource = R.drawable.launcher_calendar;
        // Height the rows need at the natural item size, measured with the calendar icon as a
        // sample. Every grid icon is assumed to share that size.
        int minSpaceNeededForGrid = vRows*ApplicationsGridAdapter.getNaturalGridItemSize(LayoutInflater.from(this), mResources, testResource);
        // This is -1 until the layout reports a real height. updateMainLayoutForConfiguration is
        // only called from setupLauncher once this has been set.
        int totalVertSpace = mTrueWindowHeight;
        int grip = R.drawable.launcher_handle_port;
        if(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE){
        	grip = R.drawable.launcher_handle_port;
        }else {
        	grip = R.drawable.launcher_handle_land;
        }
        mHandleImage.setBackgroundResource(grip);
        
        TextView dragTxt = ((TextView)findViewById(R.id.launcher_handle_grip_text));
        // The drawable measured is picked to match the grip chosen above, so the height subtracted
        // is the height of the handle actually shown.
        int dH = mResources.getDrawable(grip == R.drawable.launcher_handle_port ? R.drawable.res_drawable_port_tray_handle_normal : R.drawable.res_drawable_land_tray_handle_normal).getIntrinsicHeight();
        // The handle drawable plus its caption take space away from the grid. For example, a 420
        // px window with a 40 px handle and a 20 px caption leaves 360 px.
        int sizeOfGrip =  dH + dragTxt.getLayoutParams().height;
        totalVertSpace -= sizeOfGrip;
        
        // If the rows do not fit, the scale is shrunk to fit them, with 4 px added to the needed
        // height as a margin. For example, 300 px available and 396 px needed gives 300 / 400 =
        // 0.75. Padding is 4 unless the next step finds spare room.
        if((totalVertSpace - minSpaceNeededForGrid) < 0){
        	//Activate the manual density scale
        	mScreenCompatibility.mScaleFactor = (float)totalVertSpace / (float)(minSpaceNeededForGrid + 4);
        	mScreenCompatibility.mIsManualScale = true;
        	padding = 4;
        	verticalSpacing = 0;
        }
        int scaledGridSize = ApplicationsGridAdapter.getScaledGridItemSize(LayoutInflater.from(this), mResources, testResource, mScreenCompatibility);
        int minScaledGridSize = vRows*scaledGridSize;
        // Spare height left after the scaled rows is split into padding and row spacing. For
        // example, 360 px available with 2 rows of 120 px leaves 120 px. padEach is then 30, so
        // the top padding is 45 and the vertical spacing is 30.
        int totalPadding = totalVertSpace - minScaledGridSize;
        // With no spare room the padding keeps the value set above, either 0 or 4 from the scaled
        // case.
        if(totalPadding > 0){
        	int padEach = totalPadding/4;
        	// A single row is centred. For example, 360 px available with a 120 px item gives 180
        	// - 60 = 120 px of top padding.
        	if(vRows==1){
        		//Just figure out the middle y value minus the midpoint of the item
        		padding = totalVertSpace/2 - scaledGridSize/2;
        		verticalSpacing = 0;
        	}else{
            	padding = padEach + (padEach/2);
            	verticalSpacing = (padEach*2)/vRows;
        	}
        }
        mApplicationsGrid.setPadding(0,padding,0,0);
        mApplicationsGrid.setVerticalSpacing(verticalSpacing);
    }
    
    /**
     * Gets the number of icons that we should display for the application grid.
     * Currently this is always 4. If we needed to make the overall app change
     * dynamically, this would be the place to do it.
     * 
     * @return The desired number of icons.
     */
    private int getDesiredIconCount(){
        	return 4;
    }
	
	private ArrayList<ApplicationGridBaseItem> getApplicationsGridPopulation(Resources resources){
     	ArrayList<ApplicationGridBaseItem> apps = new ArrayList<ApplicationGridBaseItem>();
     	apps.add(new ApplicationGridItem(R.string.STR_LAUNCHER_EMAIL_APP_NAME, R.drawable.launcher_email,
                								mContext, StargateMessageList.class, PRODUCT_ID_EMAIL));
     	apps.add(new ApplicationGridItem(R.string.STR_LAUNCHER_CALENDAR_APP_NAME, R.drawable.launcher_calendar,
				mContext, com.quanetro.calendar.LaunchActivity.class, PRODUCT_ID_CALENDAR));
     	apps.add(new ApplicationGridItem(R.string.STR_LAUNCHER_CONTACTS_APP_NAME, R.drawable.launcher_contacts,
				mContext, EditContactActivity.class, PRODUCT_ID_CONTACTS));
     	apps.add(new ApplicationGridItem(R.string.STR_LAUNCHER_TASKS_APP_NAME, R.drawable.launcher_tasks,
        		mContext, TaskListActivity.class, PRODUCT_ID_TASKS));
     	
     	addBlankGridItems(resources, apps, getDesiredIconCount());
     	
     	return apps;
	}
	
	/**
	 * Checks if there are special rules for the layout of the items in the
	 * grid based on the screen orientation, and adjusts the displayed items 
	 * accordingly. Currently the only exception is when 7 items are to be 
	 * displayed in landscape. In this case we add an empty item at index 3.
	 * 
	 * @param resources The resources that are used to create the grid items
	 * @param apps The collection of elements to be added to the grid
	 * @param desiredItemCount The number of elements the grid groups together
	 */
	private void addBlankGridItems(Resources resources, ArrayList<ApplicationGridBaseItem> apps, int desiredItemCount){
		// With the fixed count of 4 from getDesiredIconCount this never adds a blank item. The
		// insert at index 3 applies only to 7 items in landscape.
		if(desiredItemCount==7 && resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			apps.add(3,new BlankApplicationGridItem());
		}
	}
	
	/**
	 * Provides the collection of elements necessary for construction 
	 * the expandable list view group structure. Each GroupListItem acts 
	 * as a section group marker for a collection of members that comprise
	 * that group.
	 * 
	 * @param resources The source resources for used in the element instantiation.
	 * 
	 * @return The collection of application list elements.
	 */
	private ArrayList<IApplicationListViewItem> getApplicationsListPopulation(Resources resources){
		
		// Description text by build: build type 1 that is not full uses the demo text, build type
		// 1 that is full uses the plain text, and any other build uses the bundle text.
		int strToUse = 0;
		if (Preferences.getBuildType(this)== 1 && !StargateApp.isFullApplication(this)) {
			strToUse = R.string.STR_ROADSYNC_PRODUCT_DESCRIPTION_DEMO;
		} else if (Preferences.getBuildType(this)== 1) {
			strToUse = R.string.STR_ROADSYNC_PRODUCT_DESCRIPTION;
		} else {
			strToUse = R.string.STR_ROADSYNC_PRODUCT_DESCRIPTION_BUNDLE;
		}

			
		//Prebaked array of hybrid objects for group and child entities
		IApplicationListViewItem [] appInfoList = new IApplicationListViewItem[]{
				new MainAppGroupListItem(R.string.STR_ROAD_SYNC, R.drawable.purchase_rs_icon__26x26, PRODUCT_ID_SUITE, true),
				new MainAppChildListItem(strToUse, R.drawable.purchase_rs_lockup, PRODUCT_ID_SUITE,
						new IButtonRedirect() {

							public void doRedirect(boolean purchased) {
								//If the application is purchased, ask for feedback; otherwise go to the buy page.
								if(purchased){
									launchFeedback();
								}else{
									BrowserLaunch.DoBuy(LauncherActivity.this);
								}
							}
						
						}
				),
				new SeparatorListItem(R.string.STR_OTHER_AVAILABLE_PRODUCTS),
				new OtherProductGroupListItem(R.string.STR_DOCS_TO_GO_PREMIUM_EDITION, R.drawable.purchase_dtg_icon__26x26),
				new OtherProductChildListItem(R.string.STR_PULLTAB_DESCRIPTION, R.drawable.purchase_filetype_lockup_129x24,
						new IButtonRedirect() {

							public void doRedirect(boolean purchased) {
								//Launch the installed product, or go to its upsell page if it is missing.
								try {
									Intent i = new Intent("com.quanetro.dxtg.common.launcher.android.LauncherActivity");
									startActivity(i);
								}catch(ActivityNotFoundException anfe) {
									BrowserLaunch.DoDTGUpsell(LauncherActivity.this);
								}
								
							}
						}
				)
		};
		
		
		//Add the collection of elements to a flattened list for use by the adapter
		
		ArrayList<IApplicationListViewItem> listEntities = new ArrayList<IApplicationListViewItem>();
		// Flattens the prebuilt array into adapter order. Each group takes the child items that
		// directly follow it. For example, [group, child, separator, group, child] yields the
		// first group and its child, then the separator, then the second group. The second group's
		// child is listed only if that group is expanded.
		int i = 0;
    	while(i<appInfoList.length){
    		IApplicationListViewItem item = appInfoList[i];
    		i++;
    		//Prep the group and embed the children before adding it to the list.
    		while(i<appInfoList.length && appInfoList[i] instanceof ChildListItem){
    			((GroupListItem)item).addChild(appInfoList[i++]);
    		}
    		listEntities.add(item);
    		if(item instanceof GroupListItem){
    			GroupListItem group = ((GroupListItem)item);
    			if(group.isExpanded()){
	        		for(int j=0; j<group.getChildCount(); j++){
	        			IApplicationListViewItem child = (IApplicationListViewItem) group.getChildren().get(j);
	        			listEntities.add(child);
	        		}
    			}
    		}
    	}
		return listEntities;
	}

	/**
	 * This method is invoked by the service when the user initiated 
	 * sync has been started.
	 */
	public void SyncStarted() {
		TextView syncText = (TextView)findViewById(R.id.launcher_sync_button);
		syncText.setEnabled(true);
		syncText.setText(R.string.cancel_sync_button);
	}

	public void SyncStopped(int err)
	{
	    TextView syncButtonText = (TextView)findViewById(R.id.launcher_sync_button);
	    // Without ready settings the button is disabled and keeps its current text.
	    if (SyncHandler.AreSettingsReadyForSync(this) == false) {
	    	syncButtonText.setEnabled(false);
	    } else {
	    	syncButtonText.setText(R.string.start_sync_button);
	    }
		
	    // Error -1018 offers the untrusted-certificate dialog so the user can accept the
	    // certificate and retry.
	    if (err == -1018)
    	{
    		// servers using self-signed certs should allow user to install. 
    		showDialog(DIALOG_ALLOW_UNTRUSTED_CERT);
    	}
	}

	public void HasChangesFromServer(String collectionExchId) {

	}

	public void HasChangesFromUser() {

	}

	public void MessageSendFinished(int messageLocalId) {

	}
	
    /**
     * Runs one reset kind picked by a RESET_DATA_* code and logs it against the session id of user
     * 1. A fresh ResetDialogWaitHandler is stored in mProgressHandler before the switch, so any
     * later progress messages land on a handler tied to this activity. Codes outside the five
     * known values are ignored without logging or resetting anything.
     */
    protected void ResetAll(int whatData){
    	mProgressHandler = new ResetDialogWaitHandler();
        switch (whatData) {
        
        case RESET_DATA_ALL:
        	((StargateApp)getApplication()).logU(
        			1, GetSyncSessionId(1), 1, 
        			R.string.log_string_reset_all
        	);
        	((StargateApp)getApplication()).ResetAll(mProgressHandler, 1);
        	break;
        
        case RESET_DATA_EMAIL:
        	((StargateApp)getApplication()).logU(
        			1, GetSyncSessionId(1), 1, 
        			R.string.log_string_reset_email
        	);        	
        	((StargateApp)getApplication()).ResetEmail(mProgressHandler, 1);
            break;
            
        case RESET_DATA_CALENDAR:
        	((StargateApp)getApplication()).logU(
        			1, GetSyncSessionId(1), 1, 
        			R.string.log_string_reset_calendar
        	);        	        	
        	((StargateApp)getApplication()).ResetCalendar(mProgressHandler, 1);
            break;
            
        case RESET_DATA_CONTACTS:
        	((StargateApp)getApplication()).logU(
        			1, GetSyncSessionId(1), 1, 
        			R.string.log_string_reset_contacts
        	);        	
        	((StargateApp)getApplication()).ResetContacts(mProgressHandler, 1);
            break;
            
        case RESET_DATA_TASKS:
        	((StargateApp)getApplication()).logU(
        			1, GetSyncSessionId(1), 1, 
        			R.string.log_string_reset_tasks
        	);        	
        	((StargateApp)getApplication()).ResetTasks(mProgressHandler, 1);
            break;	
            
        default:
            break;
        }
    }
    
    /**
     * Starts the Preferences Activity
     */
    public void LaunchPrefs()
    {
    	//  we meed stop sync first before launch preference screen
    	int sessionId = GetSyncSessionId(1);
		((StargateApp)getApplication()).logU(
				1, sessionId, 1, 
				R.string.log_string_sync_canceled
		);
        SyncSchedulerReceiver.cancelSyncSchedulerAlarm( this );		
		((StargateApp)getApplication()).StopSync(sessionId);
    	
        Intent i = new Intent( this, Preferences.class );
        startActivityForResult( i, ACTIVITY_PREFERENCES );
    }
    
    protected int GetSyncSessionId(int userId)
    {
    	return ((StargateApp)getApplication()).GetSyncSessionId(userId);
    }
    
    private ISyncEngine GetSyncService()
    {
    	return ((StargateApp)getApplication()).GetSyncService();
    }
    
    // --------------------------------------------------------------------------------------
    // 
    // Instrumented functions for DUMPING Contact and Calendar DB data
    //
    // --------------------------------------------------------------------------------------
    protected void DoPrototypingContacts()
    {
    }
    
	protected void DumpContactsDb()
	{
		try {
			// Open a file to record the contacts database dump
			FileOutputStream dumpFileStream = openFileOutput("contacts_dump.txt", 0);
			OutputStreamWriter dumpFileWriter = 
				new OutputStreamWriter(dumpFileStream);

			DumpSQLDbTable(dumpFileWriter, Contacts.People.CONTENT_URI, "PEOPLE", "Contact");
			DumpSQLDbTable(dumpFileWriter, Contacts.Groups.CONTENT_URI, "GROUPS", "Group");
			DumpContactsDbPhotosTable(dumpFileWriter);
			DumpSQLDbTable(dumpFileWriter, Contacts.Phones.CONTENT_URI, "PHONES", "Phone");
			DumpSQLDbTable(dumpFileWriter, Contacts.ContactMethods.CONTENT_URI, "CONTACT METHODS", "Contact Method");
			DumpSQLDbTable(dumpFileWriter, Contacts.Settings.CONTENT_URI, "SETTINGS", "Setting");
			DumpSQLDbTable(dumpFileWriter, Contacts.Organizations.CONTENT_URI, "ORGANIZATIONS", "Organization");
			DumpSQLDbTable(dumpFileWriter, Contacts.Extensions.CONTENT_URI, "EXTENSIONS", "Extension");
			DumpSQLDbTable(dumpFileWriter, Contacts.GroupMembership.CONTENT_URI, "GROUP MEMBERSHIP", "Membership");
			
			

			dumpFileWriter.close();
			dumpFileStream.close();
			
			copyDumpFileToSDCard("contacts_dump.txt", "/sdcard/roadsync/dumps/");
			
		} catch (Exception e) {
			e.getMessage();
		}
	}
    
    protected void DoPrototypingCalendar()
    {
    	ContentResolver contentResolver = this.getContentResolver();
        
        // Whole hours since the epoch plus one, which is the start of the next hour. For example,
        // 10:20 gives 11:00, and the event then runs from 11:00 to 12:00 in milliseconds.
        long cur_hour = (System.currentTimeMillis()/3600000)+1;
        
        // "content://calendar/events"
        ContentValues eventValues = new ContentValues();
        
        eventValues.put("title","Stargate appointment");
        eventValues.put("dtend", (cur_hour+1)*3600000);
        eventValues.put("dtstart", cur_hour*3600000);
        eventValues.put("lastDate", (cur_hour+1)*3600000);
        eventValues.put("eventLocation","Your G1");
        eventValues.put("description","Programmaticaly created");
        eventValues.put("eventTimezone", "America/New_York");
        eventValues.put("calendar_id", "2");

        Uri p = Uri.parse("content://calendar/events");
        contentResolver.insert(p, eventValues);
    }

	protected void DumpCalendarDb()
	{
		try {
			// Open a file to record the calendar database dump
			FileOutputStream dumpFileStream = openFileOutput("calendar_dump.txt", 0);
			OutputStreamWriter dumpFileWriter = 
				new OutputStreamWriter(dumpFileStream);

			
			DumpSQLDbTable(dumpFileWriter, Uri.parse("content://com.quanetro.roadsync.calendar/calendars"), "CALENDARS", "Calendar");
			DumpSQLDbTable(dumpFileWriter, Uri.parse("content://com.quanetro.roadsync.calendar/events"), "EVENTS", "Event");
			DumpSQLDbTable(dumpFileWriter, Uri.parse("content://com.quanetro.roadsync.calendar/attendees"), "ATTENDEES", "Attendee");
			DumpSQLDbTable(dumpFileWriter, Uri.parse("content://com.quanetro.roadsync.calendar/reminders"), "REMINDERS", "Reminder");
			DumpSQLDbTable(dumpFileWriter, Uri.parse("content://com.quanetro.roadsync.calendar/extendedproperties"), "EXTENDED PROPERTIES", "Property");
			DumpSQLDbTable(dumpFileWriter, Uri.parse("content://com.quanetro.roadsync.calendar/calendar_alerts"), "CALENDAR ALERTS", "Alert");

			dumpFileWriter.close();
			dumpFileStream.close();
			
			copyDumpFileToSDCard("calendar_dump.txt", "/sdcard/roadsync/dumps/");
			
		} catch (Exception e) {
			e.getMessage();
		}
	}
	private void DumpFolderDb() {
		try {
			// Open a file to record the folders database dump
			FileOutputStream dumpFileStream = openFileOutput("folders_dump.txt", 0);
			OutputStreamWriter dumpFileWriter = 
				new OutputStreamWriter(dumpFileStream);
			
			DumpSQLDbTable(dumpFileWriter, Folders.CONTENT_URI, "FOLDERS", "Folder");
			
			dumpFileWriter.close();
			dumpFileStream.close();
			
			copyDumpFileToSDCard("folders_dump.txt", "/sdcard/roadsync/dumps/");
			
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	protected void DumpSQLDbTable(OutputStreamWriter writer, Uri uri, String sectionLabel, String itemLabel) throws IOException
	{
		// The cursor is moved by hand and read count times. For an empty table the loop does not
		// run, and only the headers and column names are written.
		Cursor cursor = managedQuery(uri, null, null, null, null);
		cursor.moveToFirst();
		
		writer.write("---------------------  "+sectionLabel+" table  -------------------\n");
		DumpCursorColumnNames(writer, cursor);
		String[] columnNames = cursor.getColumnNames();
		for (int i = 0; i < cursor.getCount(); ++i)
		{
			writer.write("---------------------  "+itemLabel+" : " + Integer.toString(i) + "  -------------------\n");
			for (int c = 0; c < columnNames.length; ++c)
			{
				DumpContactsDbStringValue(writer, cursor, c, columnNames[c]);
			}
			cursor.moveToNext();
		}
		writer.write("---------------------  "+sectionLabel+" table (END) -------------------\n\n");
		cursor.close();
	}
	
	/**
	 * Copies a dump from app-private storage to filePath + dumpFile, replacing any existing file.
	 * The size comes from available() at open time and is copied in chunks of at most 64 KB. For
	 * example, 150 KB is copied as 64 + 64 + 22 KB. An empty file makes a zero-length buffer and
	 * one read of 0 bytes.
	 */
	protected void copyDumpFileToSDCard(String dumpFile, String filePath) throws FileNotFoundException, IOException
	{
        StringBuilder localSDCardFilePath = new StringBuilder(filePath + dumpFile);
        
        File parentPath = new File(filePath);
        parentPath.mkdirs();
        File file = new File(localSDCardFilePath.toString());
        if (file.exists())
        {
        	file.delete();
        }
        file.createNewFile();

        FileInputStream fis = openFileInput(dumpFile);
        
        int bytesAvailable = fis.available();
        int  maxBufferSize = 1024*64;
        int  bufferSize = Math.min(maxBufferSize, bytesAvailable);
        byte[] buffer = new byte[bufferSize];
        
        FileOutputStream fos = null;
        try {
        fos = new FileOutputStream(file);

        int bytesRead = 0;
        do {
       		bytesRead = fis.read(buffer, 0, Math.min(bytesAvailable, maxBufferSize));
			fos.write(buffer, 0, bytesRead);
			bytesAvailable -= bytesRead;
        } while ( bytesAvailable > 0 ) ;
        
        } finally {
        	try {
        		fis.close();
        	} finally {
        		if (fos != null)
        			fos.close();
        	}
        }
	}
	
	protected void DumpContactsDbStringValue(OutputStreamWriter writer, Cursor cursor, int clomunIndx, String columnName) throws IOException
	{
		writer.write(columnName+ " : ");
		// Pads each name with tabs so values line up on 8-character tab stops. For example, a
		// 5-character name gets 2 tabs, a 13-character name gets 1, and names of 21 or more
		// characters get none.
		int numTabs = 3 - (((columnName.length() + 3) / 8));
		for(int n = 0; n < numTabs; n++)
		{
			writer.write('\t');
		}

		// A negative index writes the name with no value.
		if (clomunIndx >= 0)
		{
			String value = cursor.getString(clomunIndx);
			if (value != null)
			{
				writer.write(value);
			}
			else
			{
				writer.write("NULL");
			}
		}
		writer.write("\n");
	}
	
	protected void DumpContactsDbIntegerValue(OutputStreamWriter writer, Cursor cursor, int clomunIndx, String columnName) throws IOException
	{
		writer.write(columnName+ " : ");
		if (clomunIndx > 0)
		{
			writer.write(Integer.toString(cursor.getInt(clomunIndx)));
		}
		writer.write("\n");
	}
	
	protected void DumpContactsDbPhotosTable(OutputStreamWriter writer) throws IOException
	{
		Cursor photos = managedQuery(Contacts.Photos.CONTENT_URI, null, null, null, null);
		photos.moveToFirst();
		
		// The photo data column is reported by its byte length instead of its content; a missing
		// column leaves the size blank.
		int column_data = photos.getColumnIndex(Contacts.PhotosColumns.DATA);

		writer.write("---------------------  PHOTOS table  -------------------\n");
		DumpCursorColumnNames(writer, photos);
		String[] columnNames = photos.getColumnNames();
		for (int i = 0; i < photos.getCount(); ++i)
		{
			writer.write("---------------------  Photo : " + Integer.toString(i) + "  -------------------\n");
			for (int c = 0; c < columnNames.length; ++c)
			{
				if (c != column_data)
				{
					DumpContactsDbStringValue(writer, photos, c, columnNames[c]);
				}
			}
			
			writer.write("DATA size : ");
			if (column_data >= 0)
			{
				byte[] data = photos.getBlob(column_data);
				if (data != null)
				{
					writer.write(Integer.toString(data.length));
				}
				else
				{
					writer.write("NULL");
				}
			}
			writer.write("\n");
			photos.moveToNext();
		}
		writer.write("---------------------  PHOTOS table (END) -------------------\n\n");
		photos.close();
	}
	
	private void DumpCursorColumnNames(OutputStreamWriter writer, Cursor cursor) throws IOException
	{
		writer.write("--------  Column Names ----------\n");
		int count = cursor.getColumnCount();
		writer.write("Count : " + Integer.toString(count) + "\n");
		for (int c = 0; c < count; ++c)
		{
			String columnName = cursor.getColumnName(c);
			writer.write("Column #" + Integer.toString(c) + " Name : " + columnName + "\n");
		}
		writer.write("--------  Column Names (END) ----------\n");
		writer.write("Item Count : " + Integer.toString(cursor.getCount()) + "\n");
	}
	
	class DrawerListener implements 
	SlidingDrawer.OnDrawerCloseListener, 
	SlidingDrawer.OnDrawerOpenListener {

		/**
		 * Removes focus on the grid so that it doesn't trap in when the drawer is opened.
		 */
		public void onDrawerOpened() {
			// The grid loses focus while the drawer is open so key focus cannot stay trapped
			// behind it.
			mSlidingDrawer.requestLayout();
			mApplicationsGrid.setFocusable(false);
		}
		
		/**
		 * The gets the focus status back to a positive state. This could mean that even when
		 * the drawer is open, if the grid still has focus though not to be rendered, it can
		 * be triggered to be in a state at which it thinks it should drawn. This method corrects
		 * that case.
		 */
		public void onDrawerClosed() {
			mApplicationsGrid.setFocusable(true);
			mHandleImage.setFocusable(true);
		}
	}
	
	/**
	 * Keeps the grid's selection across adapter reloads. setIndex stores an item, and the next
	 * onChanged reselects it, falling back to the first visible item when the item is absent. The
	 * stored item is cleared once it is used.
	 */
	class GridObserver extends DataSetObserver{
		
    	/* Value used to hold the last selected grid item */
    	private ApplicationGridBaseItem mStoredItem = null;
    	
    	/* The grid whose index we should be maintaining */
		private ApplicationsGridView mGrid = null;
		
		public GridObserver(ApplicationsGridView grid){
			mGrid = grid;
		}
		
		/**
		 * Called when the grid needs to have the selection removed and then applied at the new location.
		 * This is called when a grid adapter is changed, such as when restoring from rotation change to
		 * portrait or landscape configuration.
		 */
		@Override
		public void onChanged(){
			
			//If the saved item is set then reapply it to the grid.
			if(mStoredItem!=null){
				if(!mGrid.setSelection(mStoredItem)){
					mGrid.setSelectionToFirstVisible();
				}
				mStoredItem = null;
			}else{
				//If there is no item held, select the first visible item.
				mGrid.setSelectionToFirstVisible();
			}
		}
		
		/**
		 * Sets the item that we need to remember.
		 * 
		 * @param index The item to reselect once the data is loaded.
		 */
		public void setIndex(ApplicationGridBaseItem index){
			mStoredItem = index;
		}

		
		/**
		 * Gets the item that we need to remember.
		 * 
		 * @return The item that is being held.
		 */
		public ApplicationGridBaseItem getIndex(){
			return mStoredItem;
		}
		
	}	

	/**
	 * Holds the scale that grid items are drawn at. It starts at the display density;
	 * adjustGridSizing replaces it with a smaller factor and sets mIsManualScale when the rows
	 * would not fit.
	 */
	protected class ScreenCompatibility {
		
		static final int STANDARD_HEIGHT = 480;
		static final int STANDARD_WIDTH = 320;
		
		private DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		private float mScaleFactor = 1;
		private boolean mIsManualScale = false;
		
		/**
		 * Default constructor. Uses the display density as the initial scale factor.
		 */
		ScreenCompatibility() {

			getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
			mScaleFactor = mDisplayMetrics.density;
		}
		
		protected int scale(int x) {
			// A factor of exactly 1 returns the input unchanged. Other factors truncate toward
			// zero, so 15 at 1.5 gives 22.
			return mScaleFactor == 1 ? x
					: (int) (x * mScaleFactor);
		}
		
		protected float scale(float x) {
			return mScaleFactor == 1 ? x : x * mScaleFactor;
		}
		
		/**
		 * Returns whether a manual scale is being applied or not.
		 */
		protected boolean isManualScale(){
			return mIsManualScale;
		}
	}
	
	/**
	 * Drives the reset progress dialog from messages posted during a reset. With no dialog
	 * showing, what 13 opens a spinner, and any other message with arg1 below arg2 opens a
	 * horizontal bar of max arg2. With a dialog showing, what 14 or arg1 >= arg2 dismisses it and
	 * clears the field, and anything else switches it to a horizontal bar at arg1 of arg2. For
	 * example, arg1 3 and arg2 10 shows 3/10, while arg1 10 and arg2 10 closes the dialog.
	 */
	class ResetDialogWaitHandler extends Handler {
		 @Override
		 public void handleMessage(Message msg) {
		     super.handleMessage(msg);
		     if (mProgressDialog != null)
		     {
				 // Code 14 closes the dialog whatever arg1 and arg2 hold.
				 if (msg.what == 14)
		    	 {
		    		 mProgressDialog.dismiss();
		    		 mProgressDialog = null;
		    	 }
		    	 else if (msg.arg1 >= msg.arg2)
		    	 {
		    		 mProgressDialog.dismiss();
		    		 mProgressDialog = null;
		    	 }
		    	 else
		    	 {
			    	 // A spinner opened by code 13 is turned into a horizontal bar here. The max
			    	 // is set before the progress so the value is not clamped to an older max.
			    	 mProgressDialog.setTitle(R.string.resetting_all);
			    	 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			         mProgressDialog.setMax(msg.arg2);
			         mProgressDialog.show();

			         mProgressDialog.setProgress(msg.arg1);

		    	 }
		     }
		     else if (msg.what == 13)
		     {
		         mProgressDialog = new ProgressDialog(LauncherActivity.this);
		         mProgressDialog.setCancelable(false);
		         mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
		         mProgressDialog.setMessage(getResources().getString(R.string.STR_PLEASE_WAIT));
		    	 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	 mProgressDialog.show();
		     }
		     else
		     {
		    	 // A message that is already complete while no dialog exists shows nothing, so a
		    	 // fast reset never flashes a dialog.
		    	 if (msg.arg1 >= msg.arg2)
		    	 {
		    		 //do nothing
		    	 }
		    	 else
		    	 {
			         // The newly created bar starts without a progress value; the next message
			         // sets it through the branch above.
			         mProgressDialog = new ProgressDialog(LauncherActivity.this);
			         mProgressDialog.setCancelable(false);
			         mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			         mProgressDialog.setTitle(R.string.resetting_all);
			    	 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			         mProgressDialog.setMax(msg.arg2);
			         mProgressDialog.show();
		    	 }
		     }
		 }
	}
}
