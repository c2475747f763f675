/*
 * Shows the app's log as HTML in a WebView, with menu actions to refresh it, save it, clear it and
 * turn verbose logging on or off. Opening the screen and choosing refresh both show the title-bar
 * spinner and post a message to mHandler. The handler calls CompileLogData, which archives old
 * entries, puts the log text in mLogText, loads it into the view and hides the spinner.
 * SaveLogToFile writes that same mLogText, so saving does nothing until a compile has filled it.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewLogActivity extends Activity {


	/**
	 * Id passed to showDialog after a successful save and matched in onCreateDialog.
	 */
	private final static int DIALOG_LOG_SAVED = 1;

	private final static int COMPILE_LOG_DATA_MSG 		= 1;

	private final static int VERBOSE_ENABLE_MENU_ID = Menu.FIRST;
	private final static int VERBOSE_DISABLE_MENU_ID = Menu.FIRST + 1;
	private final static int CLEAR_MENU_ID = Menu.FIRST + 2;
	private final static int REFRESH_MENU_ID = Menu.FIRST + 3;
	private final static int SAVE_MENU_ID = Menu.FIRST + 4;

	private String mLogText = null;
	
	private final String logOnCardPath = "/sdcard/roadsync/RoadSync_Log.html";
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.log_view);
		
		setProgressBarIndeterminateVisibility(true);

		// Going through the handler runs the compile on the main thread after onCreate returns,
		// instead of inside it.
		mHandler.sendEmptyMessage(COMPILE_LOG_DATA_MSG);		
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        
        switch(id) {
        case DIALOG_LOG_SAVED:
        	int iMessageId = R.string.log_save_acknowledge;
        	
        	if (Preferences.getBuildType(ViewLogActivity.this) == 5) {
        		iMessageId = R.string.log_save_acknowledge_internal;
        	}
        	builder =
        	new AlertDialog.Builder(ViewLogActivity.this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(iMessageId)
                .setPositiveButton(R.string.dialog_ok, null);
            dialog = builder.create();
            break;
            
        default:
            dialog = null;
            break;
        }
        return dialog;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Add all of the static options.
		menu.add(Menu.NONE, REFRESH_MENU_ID, 0, R.string.refresh_log_button);
		menu.add(Menu.NONE, SAVE_MENU_ID, 0, R.string.log_save_button);
		menu.add(Menu.NONE, CLEAR_MENU_ID, 0, R.string.menu_clear_log);

		return true;
	}

	// Creates the menu on the fly based on the status of verbose logging.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Both verbose items are removed before one is added back, so the menu never shows more
		// than one toggle. Level 0 offers enable; any other level offers disable.
		menu.removeItem(VERBOSE_ENABLE_MENU_ID);
		menu.removeItem(VERBOSE_DISABLE_MENU_ID);
		
		if (((StargateApp)getApplication()).getLog().getLogLevel() == 0) {
			menu.add(Menu.NONE, VERBOSE_ENABLE_MENU_ID, 0, R.string.menu_enable_verbose_log);
		}
		else {
			menu.add(Menu.NONE, VERBOSE_DISABLE_MENU_ID, 0, R.string.menu_disable_verbose_log);
		}
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case VERBOSE_ENABLE_MENU_ID:
				((StargateApp)getApplication()).getLog().setLogLevel(1);
				return true;
			case VERBOSE_DISABLE_MENU_ID:
				((StargateApp)getApplication()).getLog().setLogLevel(0);
				return true;
			case CLEAR_MENU_ID:
				((StargateApp)getApplication()).getLog().clearDb(1);
				// The screen closes after clearing, instead of compiling the log again.
				ViewLogActivity.this.finish();
				return true;
			case REFRESH_MENU_ID:
				setProgressBarIndeterminateVisibility(true);
				mHandler.sendEmptyMessage(COMPILE_LOG_DATA_MSG);		
				return true;
			case SAVE_MENU_ID:
				// Saving is skipped until a compile has set mLogText, and the dialog appears only
				// when the write succeeds.
				if (mLogText != null && SaveLogToFile()) { 
					showDialog(DIALOG_LOG_SAVED);
				}
				return true; 
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMPILE_LOG_DATA_MSG:
				ViewLogActivity.this.CompileLogData();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	protected boolean SaveLogToFile() {
		boolean return_val = false;
		if (mLogText != null) {
			File newFile = new File(logOnCardPath);
			newFile.mkdirs();
			
			if (newFile.exists()) {
				newFile.delete();
			}

			try {
				newFile.createNewFile();
				
				FileOutputStream outputStream = new FileOutputStream(newFile);
				try {
					outputStream.write(mLogText.getBytes());
				}
				finally {
					// The stream is closed in finally, so it is released even when the write
					// fails. The IOException then reaches the catch below, which shows a toast and
					// leaves the result false.
					outputStream.close();
				}
				
				return_val = true;
			}
			catch (IOException x) {
				Toast.makeText(this, R.string.failed_to_save_log, Toast.LENGTH_SHORT).show();
			}

		}
		return return_val;
	}
	
	protected void CompileLogData() {
		((StargateApp)getApplication()).getLog().archiveOldBasedOnCount(1, 300);
	
		mLogText = ((StargateApp)getApplication()).getLog().asText(1, true);
		
		WebView view = (WebView) findViewById(R.id.log);
	    view.getSettings().setSupportZoom(false);
	    view.loadDataWithBaseURL("email://", mLogText, "text/html", "Utf-8", null);

		setProgressBarIndeterminateVisibility(false);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
