/*
 * Builds the about screen. It shows the version, then picks edition text, registration number,
 * trial days and a purchase link according to the build type from Preferences, and finally loads a
 * credits block into a WebView. Any exception during setup is only printed, so a failed step
 * leaves later views as the layout defines them. Tapping the logo four times within a second of
 * the first tap opens a developer prompt that can wipe StargatePrefs or set a sync flag. The
 * options menu adds one entry that shows the open-source notice.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class AboutScreenActivity extends Activity
{
	/**
	 * Used as the menu item id; onMenuItemSelected matches against it.
	 */
	private static final int OPEN_SOURCE_LICENSES_MENU_ID = Menu.FIRST;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        try {
	        
	        // Mode 0 is Context.MODE_PRIVATE; the developer prompt below opens the same file.
	        SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
	        
	        // Show the about screen
	        setContentView(R.layout.about_screen_main);        
	        setTitle(R.string.about_screen_title);
	        
	        // Empty when absent; each branch shows the number only when it is non-empty.
	        String regiNumber = prefs.getString("common_regi_number", "");
	        
	        // Version info
	        PackageManager pm = getPackageManager();
	        // Queries the package by its literal name; if that package is not installed,
	        // NameNotFoundException jumps to the catch and the remaining views stay unset.
	        PackageInfo pi = pm.getPackageInfo("com.quanetro.stargate", 0);    
	        // Example: versionName "2.1" with versionCode 35 gives "2.1 (35)".
	        String versionString = pi.versionName + " (" + Integer.toString(pi.versionCode) + ")";
	        
	        TextView version = (TextView) findViewById(R.id.about_screen_version_id);
	        version.setText(versionString);
	        
	        TextView regi = (TextView) findViewById(R.id.about_screen_reginumber_id);
	        TextView edition = (TextView) findViewById(R.id.about_screen_edition_id);
	        
	        // Build type 0 hides the registration row, type 1 splits full and trial installs, and
	        // any other value shows the stored number and edition text.
	        if (Preferences.getBuildType(this) == 0)
	        {
	        	
	        	// this is the beta version
	        	TextView regiLabel = (TextView) findViewById(R.id.about_screen_regi_label_id);
	        	regiLabel.setVisibility(View.GONE);
	        	regi.setVisibility(View.GONE);
	        	edition.setText(R.string.about_screen_beta_edition);
	        	
	        }
	        else if (Preferences.getBuildType(this) == 1)
	        {
	        	
	        	edition.setText(prefs.getString("dvz_build_about_screen_edition", ""));
	            
	            if (StargateApp.isFullApplication(this))
	            {
		            // there will only be a registration number if this is a paid version
	            	if ((regiNumber != null) && (regiNumber.length() != 0))
		                regi.setText(regiNumber);
	            }
	            else
	            {
	            	// this is the trial version
	            	// show number of days remaining
	            	int days = StargateApp.getDemoDaysRemaining(this);
	            	// getQuantityString picks the plural form that matches the count, and format
	            	// then fills in the number, so 1 takes the singular form and 5 the plural; the
	            	// chosen string needs an int specifier.
	            	String numDaysString = getResources().getQuantityString(R.plurals.Ndays, days);	
	            	numDaysString = String.format(numDaysString, days);
	                // Reads as the trial label, then, in parentheses, the short days-remaining
	                // label followed by the counted phrase.
	                regi.setText(getString(R.string.about_screen_trial) + " (" + getString(R.string.demo_days_remaining_short) + " " + numDaysString + ")");
	                
	                // Show the link to buy the full version
	    			WebView wv = (WebView) findViewById(R.id.about_screen_buy_roadsync_link_id);
	    			// Made visible only in the trial branch; otherwise it keeps its layout
	    			// visibility.
	    			wv.setVisibility(View.VISIBLE);
	    			
	    			String linkText = getString(R.string.buy_roadsync_link_text);
	    			String urlText = "<a href=\"" + BrowserLaunch.getBuyURL(this) + "\">" + linkText + "</a>";
	    			
	    			wv.getSettings().setDefaultFontSize(15);
	    			// The HTML is built inline with no base URL so the link renders as a tappable
	    			// anchor inside the WebView.
	    			wv.loadDataWithBaseURL(null,
	    					"<html><body><p><center>" + urlText + 
	    					"</center></p></body></html>",
	    					"text/html", "utf-8", null); 
	            }
	        }
	        else
	        {
	        	
	        	if (((regiNumber != null) && (regiNumber.length() != 0)))
	                regi.setText(regiNumber);
	        	
	        	edition.setText(prefs.getString("dvz_build_about_screen_edition", ""));
	        	
	        }
	        
	        // Credits block: two text pieces interleaved with two links, ending with a period.
	        WebView wv = (WebView) findViewById(R.id.about_screen_credit_google);
	        
	        String creditText1 = getString(R.string.about_screen_credit_google_text1);
	        String creditText2 = getString(R.string.about_screen_credit_google_text2);
	        
	        String linkText1 = getString(R.string.about_screen_link1_text);
			String linkText2 = getString(R.string.about_screen_link2_text);
			
			String urlText1 = "<a href=\"http://code.google.com/policies.html\">" + linkText1 + "</a>";
			String urlText2 = "<a href=\"http://creativecommons.org/licenses/by/2.5/\">" + linkText2 + "</a>";
			
			wv.getSettings().setDefaultFontSize(11);
			wv.loadDataWithBaseURL(null,
					"<html><body><p><center>" + creditText1 +
					" " + urlText1 +
					" " + creditText2 +
					" " + urlText2 +
					"." +
					"</center></p></body></html>",
					"text/html", "utf-8", null); 
			
			View logo = findViewById(R.id.about_screen_logo_id);
			// Installs the tap counter below, which is the only way into the developer prompt.
			logo.setOnClickListener(mDeveloperBackdoorListener);

        } catch (Throwable e) {
        	// A missing view or package also lands here; onCreate still returns normally.
        	e.printStackTrace();
        }

    }
    
    /**
     * Counts logo taps; four taps all within 1000 ms of the first one open the prompt. Example:
     * taps at t, t+200, t+500 and t+900 trigger it, whereas a tap at t+1200 starts a new count at
     * 1. The very first tap always restarts, because startClickTime is 0 and the delay equals the
     * whole clock value.
     */
    private View.OnClickListener mDeveloperBackdoorListener = new View.OnClickListener() {
    	
    	private int clickCount = 0;
    	private long startClickTime = 0;
    	
		public void onClick(View v) {
			long currentTime = System.currentTimeMillis();
			long delay = currentTime - startClickTime;
			// A negative delay, from a clock set backwards, also restarts the count.
			if ((delay >= 0) && (delay <= 1000)) {
				clickCount++;
				if (clickCount == 4) {
					// Answer 1 wipes preferences and answer 2 asks a second question; any other
					// answer does nothing.
					SimpleDialog.askYesNo(AboutScreenActivity.this, "Developer Backdoor - Delete Preferences?", new SimpleDialog.OnAnswerListener(){
						public void onAnswer(int answer, boolean isBackButton) {
							if (answer == 1) {
								SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
								// Read before clear() so the generic registration number survives
								// the wipe; every other key in StargatePrefs is removed.
								String genericRegiNumber = prefs.getString("common_generic_regi_number", "");
								SharedPreferences.Editor editor = prefs.edit();
								editor.clear();
								editor.putString("common_generic_regi_number", genericRegiNumber);
								editor.commit();
								// Also resets the shared registration data and stops scheduled
								// syncing.
								RegistrationInfoShare.reset(AboutScreenActivity.this);
								SyncSchedulerReceiver.stopSyncing(AboutScreenActivity.this);
							}
							else if (answer == 2) {
								SimpleDialog.askYesNo(AboutScreenActivity.this, "Developer Backdoor - Trigger Infinite Loop?", new SimpleDialog.OnAnswerListener(){
									public void onAnswer(int answer, boolean isBackButton) {
										if (answer == 1) {
											SharedPreferences tempPrefs = getSharedPreferences("StargatePrefs", 0);
											SharedPreferences.Editor prefsEdit = tempPrefs.edit();
											// Only stores the flag in StargatePrefs; nothing else
											// happens here.
											prefsEdit.putBoolean("infinite_sync_trigger", true);
											prefsEdit.commit();
										}
									}
								});
							}
						}
					});
					// Reset as soon as the dialog is shown, so the next tap falls into the restart
					// branch.
					startClickTime = 0;
					clickCount = 0;
				}
			}
			else {
				startClickTime = currentTime;
				clickCount = 1;
			}
		}
    	
    };
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		int order = 0;
		// One item, in group 0 at order 0.
		menu.add(0, OPEN_SOURCE_LICENSES_MENU_ID, order, R.string.about_screen_open_source_menu);
		// Returning true lets the menu be displayed.
		return true;
	}
	
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Stays true for the handled item; any other id returns the superclass result.
		boolean result = true;
		
		switch (item.getItemId())
		{
		case OPEN_SOURCE_LICENSES_MENU_ID:
			String openSourceText = getString(R.string.about_screen_open_source);
			// Shows the license text with no answer callback.
			SimpleDialog.alert(this, openSourceText, null);
			break;
			
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		
		return result;
	}
    
}
