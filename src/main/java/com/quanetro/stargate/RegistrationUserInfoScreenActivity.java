/*
 * Runs a first-use wizard inside one activity: welcome, license, registration form and mail
 * account auto-discovery, each drawn by replacing the content view. The bitmask mFirstUseState
 * records which steps remain. Each screen's forward button clears its own bit and calls
 * displayNextScreen, which shows the first step still set, or calls onClose once no bits remain.
 * Registration is handed to a RegistrationHandler, which reports back through the public finish_*
 * and initializationFailure_* callbacks; each of these posts its work to the UI thread.
 * Auto-discovery runs an AsyncTask whose result decides whether to reveal more fields or finish.
 * mResultCode decides what onPause and onClose persist and report to the caller.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

public class RegistrationUserInfoScreenActivity extends Activity implements RegistrationHandler.RegisterHost
{
	// Intent Parameters
    public static final String REGI_MODE = "MODE";
    /**
     * Extra read in onCreate as the starting registration number; finalizeRegistration may replace
     * it, and saveInfoToPrefs persists it.
     */
    public static final String REGI_NUMBER = "REGISTRATION_NUMBER";
    public static final String ACTIVATION_KEY = "ACTIVATION_KEY";
	/**
	 * Carries the remaining-steps bitmask into onCreate, and carries it back out in the result
	 * intent that onClose builds.
	 */
	public static final String FIRST_USE_CHECK = "FIRST_USE_CHECK";
	/**
	 * Read in onCreate and echoed back unchanged in onClose's result intent.
	 */
	public static final String IS_REGI_SCREEN_AUTO_LAUNCH = "IS_REGI_SCREEN_AUTO_LAUNCH";
    
    /**
     * Bundle key under which onSaveInstanceState keeps mFirstUseState, so a recreated activity
     * resumes at the same step instead of the intent's value.
     */
    private static final String ACTIVITY_STATE = "ACTIVITY_STATE";

    // Auto-discovery screens
    private static final int EMAIL_PASSWORD_AUTO_DISCOVERY_SCREEN = 0;
    /**
     * Indexes passed to showSpecificAutoDiscoverScreen. mPreviousAutoDiscoveryScreen holds one of
     * these or -1, and onBackPressed steps it down by one, so these values must stay in the order
     * 0, 1, 2.
     */
    private static final int DOMAIN_USERNAME_AUTO_DISCOVERY_SCREEN = 1;
    private static final int MANUAL_SETTINGS_AUTO_DISCOVERY_SCREEN = 2;
    
    // Intent Parameter Values
	String mKey = null;

    // Private properties
    private int mFirstUseState = Preferences.FIRST_USE_STATE_DONE;
    /**
     * Starts as the intent's registration number and is overwritten by a successful or demo
     * registration result in finalizeRegistration.
     */
    private String mRegiNumber = null;
    private String mActivationKey = null;
    private boolean mIsRegiScreenAutoLaunch = false;

    /**
     * Result later handed to setResult by onClose. It starts at 4, and onPause saves nothing while
     * it is 4. The welcome and license screens reset it to 4, the registration form sets 3, a
     * completed registration sets 2, and a finished account setup sets 5.
     */
    private int mResultCode = 4;
    
    /**
     * Created anew on each Register click. The callbacks dereference it without a null check, so
     * they must only be invoked by a handler created here.
     */
    private RegistrationHandler mRegistrationHandler = null;
    private RegistrationHandler.RegiInfo mRegiInfo = null;
    /**
     * Mirrors window focus; finish uses it to decide whether a default result is needed.
     */
    private boolean mIsVisible = false;
    /**
     * Set by onClose just before finishing, so finish does not overwrite onClose's result with
     * code 4.
     */
    private boolean mResultSet = false;
    
    /**
     * Root of whichever screen is currently shown. saveUpdatedData and validateRegiInfo look up
     * the form fields under it, so they depend on the registration layout being the current one.
     */
    private View mMainLayout;
        
    /**
     * Reads the stored step mask; a missing key reads as FIRST_USE_STATE_BEGINNING. The method
     * returns true for any stored value other than FIRST_USE_STATE_DONE.
     */
    public static boolean displayRegistrationScreen(Context context) {
    	boolean retValue = true;

        // The same "StargatePrefs" file, opened in mode 0, is read and written throughout this
        // class, including by saveInfoToPrefs.
        SharedPreferences prefs = context.getSharedPreferences("StargatePrefs", 0);
        int firstUseState = prefs.getInt("common_first_use_state", Preferences.FIRST_USE_STATE_BEGINNING);
        // If the app hasn't been registered yet, then we need to register.
        if (firstUseState != Preferences.FIRST_USE_STATE_DONE) {
        	retValue = true; 
        } else {
        	retValue = false;
        }
    	
        return retValue;
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mRegiInfo must exist before getSharedRegistrationInfo fills it and before any screen
        // reads its fields.
        if (mRegiInfo==null) {
        	mRegiInfo = new RegistrationHandler.RegiInfo();
        }
        
        Intent i = getIntent();
        mRegiNumber = i.getStringExtra(REGI_NUMBER);
        mIsRegiScreenAutoLaunch = i.getBooleanExtra(IS_REGI_SCREEN_AUTO_LAUNCH, false);
        mFirstUseState = i.getIntExtra(FIRST_USE_CHECK, Preferences.FIRST_USE_STATE_DONE);
       
        // Whatever this call fills into mRegiInfo later serves as the default for the form fields
        // when the preferences hold no saved name or email.
        RegistrationInfoShare.getSharedRegistrationInfo(this, mRegiInfo);
        
		if (savedInstanceState != null) {
			// A restored state overrides the intent extra. If the key is absent the default -1 has
			// every bit set, so displayNextScreen would start again at the welcome screen.
			mFirstUseState = savedInstanceState.getInt(ACTIVITY_STATE, -1);
		}

		// DONE means no wizard steps are pending, so only the registration form appears. Any other
		// mask is walked step by step.
		if (mFirstUseState == Preferences.FIRST_USE_STATE_DONE) {
			displayRegistrationUserInfoScreen();
		} else {
			displayNextScreen(); // go directly to correct screen
		}
	}
    
	@Override
    protected void onResume() {
    	super.onResume();

    	// The decision rests on the preference written by saveInfoToPrefs in onPause. Once that
    	// preference says DONE, any resume of this activity simply finishes it.
    	if (displayRegistrationScreen(this)) {
    		StargateApp.continueStartupSequence(this, false, StargateApp.determineStartupStatus(this));
    	} else {
    		finish();
    	}
    }
	
    @Override
	protected void onStop()
    {
    	// Whenever the activity leaves the screen, this stops any running registration and cancels
    	// a pending auto-discovery task.
    	super.onStop();        
        if(mRegistrationHandler != null)
        	mRegistrationHandler.stop();
        cancelAutoDiscoveryTask();
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	
		// Persists only after a screen has set a code other than 4 and the license bit has been
		// cleared. For example, a completed registration (code 2) after the license was accepted
		// is saved here.
		if (mResultCode != 4) {
			if ((mFirstUseState & Preferences.FIRST_USE_STATE_LICENSE) == 0) {
				// If the license agreement has been accepted. Put the information in sharedPreferences
		
		    	saveInfoToPrefs();
			}
		}
    }
    
    /**
     * Writes the step mask, name and email in one editor and commits once at the end. The
     * registration number and activation key are written only for code 5, or for code 2 when
     * getBuildType is not 0. The account settings are written only for code 5.
     */
    private void saveInfoToPrefs() {        
        SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
        SharedPreferences.Editor prefEditor = prefs.edit();
        
        // put information into preference
        prefEditor.putInt("common_first_use_state", mFirstUseState);
        if ((Preferences.getBuildType(this) != 0 && mResultCode == 2)
        		|| mResultCode == 5) {
			// Store the full registration number into the preferences
			// unless this is a generic registration number.
			if (mRegiNumber != null) {
				// A number equal to the stored generic registration number is not saved as the
				// device's own number.
				if (mRegiNumber.compareTo(prefs.getString("common_generic_regi_number", "")) != 0) {
					prefEditor.putString("common_regi_number", mRegiNumber);
				}
			}
			if (mActivationKey != null) {
				prefEditor.putString("common_activation_key", mActivationKey);
			}
		}
	
		prefEditor.putString("registration_info_first_name", mRegiInfo.firstName);
		prefEditor.putString("registration_info_last_name", mRegiInfo.lastName);
		prefEditor.putString("registration_info_email", mRegiInfo.email);

		// Version name and install code are recorded only on the first save, because the key stays
		// present afterwards.
		if (!prefs.contains("version_at_registration")) {
			// set the version at first registration in the preferences file.
			PackageInfo pInfo;
			try {
				pInfo = this.getPackageManager().getPackageInfo("com.quanetro.stargate", 0);
		        prefEditor.putString("version_at_registration", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	        prefEditor.putString("product_install_code_at_registration", Preferences.GetProdInstallCodeString(this));
		}

		// If this is during configuration store
		// the auto-discovery prefs
		if (mResultCode == 5) {
			// These account values were captured by startAutoDiscoveryTask and
			// finishAutoDiscoveryTask.
			prefEditor.putString("user_name_preference", mUserName);
			// Remove any spaces from the mail server preference
			if (mServerName.contains(" "))
				mServerName = mServerName.replaceAll(" ", "");
			// The space check above uses replaceAll with a one-space pattern, so every space is
			// removed, e.g. "mail. host.net" becomes "mail.host.net".
			prefEditor.putString("server_preference", mServerName);
			prefEditor.putString("password_preference", mPassword);
			prefEditor.putString("domain_preference", mDomainName);
			prefEditor.putBoolean("ssl_preference", mSSLPref);
		}

        prefEditor.commit();
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the current step mask so onCreate can restore it after recreation.
		outState.putInt(ACTIVITY_STATE, mFirstUseState);
	}

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
    	mIsVisible = hasFocus;
    	super.onWindowFocusChanged(hasFocus);
    }
        
    @Override
    public void finish ()
    {
    	// Any exit that bypasses onClose while the window has focus reports code 4 with no data.
    	// onClose sets mResultSet first, so its own result is kept.
    	if( mIsVisible && !mResultSet )
    		setResult(4, null);
		super.finish();
    }
    
    /**
     * Steps are tried in a fixed priority order: welcome, then license, then registration, then
     * auto-discovery. Only the first pending bit is displayed, and the screens clear their bits to
     * move on.
     */
    private void displayNextScreen() {
		boolean isNextScreenExist = false;
		
    	// Display the first remaining item based on the mFirstUseState mask
		if ((mFirstUseState & Preferences.FIRST_USE_STATE_BEGINNING) != 0) {
			isNextScreenExist = true;
			displayGettingStartedScreen();
		} else if ((mFirstUseState & Preferences.FIRST_USE_STATE_LICENSE) != 0) {
			isNextScreenExist = true;
			displayLicenseAgreementScreen();
		} else if ((mFirstUseState & Preferences.FIRST_USE_STATE_REGISTRATION) != 0) {
			isNextScreenExist = true;
			displayRegistrationUserInfoScreen();
		} else if ((mFirstUseState & Preferences.FIRST_USE_STATE_AUTO_DISCOVER) != 0) {
			isNextScreenExist = true;
			displayAutoDiscoveryScreen();
		}
		// With no bits left the wizard ends through onClose, which sets the result and finishes.
		if (!isNextScreenExist) {
			onClose();
		}
    }
    
    private void displayLicenseAgreementScreen() {
    	setContentView(R.layout.license_agreement_screen);
    	mMainLayout = findViewById(R.id.license_agreement_screen_id);
    	setTitle(R.string.license_agreement_screen_title);

    	// Need to restore the result state
    	mResultCode = 4;    	
    	
    	// Set focus onto non-input Text field to enable page-down with padless Android devices.
    	View fv = mMainLayout.findViewById(R.id.license_agreement_text_id);
    	// Focus goes to the license text, not to a button.
    	fv.requestFocus();
    	
    	Button nextButton = (Button)mMainLayout.findViewById(R.id.license_agreement_accept_button_id);
    	nextButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Clears the license bit before advancing, so displayNextScreen moves past this
    			// screen. This also lets onPause and onClose start saving.
    			mFirstUseState &= ~Preferences.FIRST_USE_STATE_LICENSE;
    			displayNextScreen();
    		}
    	});

    	Button cancelButton = (Button)mMainLayout.findViewById(R.id.license_agreement_cancel_button_id);
    	cancelButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Declining closes the wizard with result code 4, so nothing is persisted.
    			onClose();
    		}
    	});
    }
    
    /**
     * The welcome screen has only a Next button, so leaving it any other way goes through
     * onBackPressed and onClose.
     */
    private void displayGettingStartedScreen() {
    	SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
        setContentView(R.layout.first_use_wizard_welcome_screen);
    	mMainLayout = findViewById(R.id.first_use_wizard_welcome_screen_id);
    	setTitle(R.string.first_use_wizard_welcome_screen_title);

    	// Need to reset the result state
    	mResultCode = 4;
    	
        try {
			PackageInfo p = getPackageManager().getPackageInfo("com.quanetro.stargate", 0);
	    	// For example, versionName "2.1" with versionCode 40 gives "2.1 (40)", which is
	    	// appended after the label's existing text and a space.
	    	String versionName = p.versionName + " (" + Integer.toString(p.versionCode) + ")";
	    	TextView tv = (TextView)findViewById(R.id.first_use_wizard_welcome_screen_version_id);
	    	tv.setText(tv.getText() + " " + versionName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	
		// Switch the File Icons and Description text if this is the basic build.
		if (prefs.getBoolean("IS_BASIC_VERSION", false)) {
			ImageView siv = (ImageView)mMainLayout.findViewById(R.id.first_use_wizard_supported_data_icons_id);
	        siv.setImageResource(R.drawable.icons_basic);
	        TextView tv = (TextView)mMainLayout.findViewById(R.id.first_use_wizard_welcome_screen_rs_description_id);
	        tv.setText(R.string.first_use_welcome_screen_basic_rs_description);
		}
		
        Button nextButton = (Button)mMainLayout.findViewById(R.id.first_use_wizard_welcome_screen_next_button_id);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the welcome bit, so the next call shows the license if still pending.
                mFirstUseState &= ~Preferences.FIRST_USE_STATE_BEGINNING;
                displayNextScreen();
            }
        });
    }

    private void displayRegistrationUserInfoScreen() {
        setContentView(R.layout.registration);
        mMainLayout = findViewById(R.id.registration_screen_layout_id);
        setTitle(R.string.registration_screen_title);
        findViewById(R.id.registration_screen_scroll_view_id).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                
        // Need to reset the result state
    	mResultCode = 3;

 		SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
        
		EditText field = (EditText)mMainLayout.findViewById(R.id.registration_last_name_id);
        // Saved preferences take priority; the mRegiInfo values are used only when the key is
        // missing.
        field.setText(prefs.getString("registration_info_last_name", mRegiInfo.lastName));

		field = (EditText)mMainLayout.findViewById(R.id.registration_email_id);
        field.setText(prefs.getString("registration_info_email", mRegiInfo.email));
        
		field = (EditText)mMainLayout.findViewById(R.id.registration_first_name_id);
        field.setText(prefs.getString("registration_info_first_name", mRegiInfo.firstName));
        // First name is set last and takes focus, so typing starts there even though last name and
        // email were filled first.
        field.requestFocus();
        
        // Use dynamic strings to access the Privacy Policy Link
        WebView wv = (WebView)findViewById(R.id.registration_privacy_link_id);
        String privPolText = getString(R.string.registration_screen_privacy_policy);
        // The policy link is built as inline HTML around a string resource and rendered in the
        // WebView below.
        String urlText = "<a href=\"http://www.vendor.example/PrivacyPolicy\">"+ privPolText +"</a>";
        String registrationPrivacy = getString(R.string.registration_screen_privacy_policy_note);
        wv.getSettings().setDefaultFontSize(14);
        // With a null base URL the page is loaded from the given string only, in UTF-8.
        wv.loadDataWithBaseURL(null, "<html><body><p>"+registrationPrivacy+" "+ urlText + "</p></body></html>", "text/html", "utf-8", null);

        Button registerButton = (Button)mMainLayout.findViewById(R.id.registration_register_button_id);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	setUpRegistration();
            }
        });
        // This button ends the wizard through onClose while the result code is still 3.
        Button cancelButton = (Button)mMainLayout.findViewById(R.id.registration_manual_button_id);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onClose();
            }
        });
	}

    /**
     * The order matters: field values are copied into mRegiInfo, then validated. Only valid data
     * is augmented with device details and handed to a new handler started with mode 1. Results
     * arrive later through the finish_* callbacks on this activity.
     */
    private void setUpRegistration() {
    	saveUpdatedData();
    	if (validateRegiInfo())
    	{	
    		RegistrationHandler.getDeviceRegistrationInformation(this, mRegiInfo);
    		mRegistrationHandler = new RegistrationHandler(this, getResources(), mRegiNumber, this, mRegiInfo);
    		mRegistrationHandler.start(1);
    	}        	
    }
    
    /**
     * Each field is trimmed before storage, so text made only of spaces counts as empty in
     * validateRegiInfo. A field missing from the current layout leaves the old value.
     */
    private void saveUpdatedData() {
    	EditText field = (EditText)mMainLayout.findViewById(R.id.registration_first_name_id);
    	if (field != null) {
    		mRegiInfo.firstName = field.getText().toString().trim();
    	}
              
    	field = (EditText)mMainLayout.findViewById(R.id.registration_last_name_id);
        if (field != null) {
        	mRegiInfo.lastName = field.getText().toString().trim();
        }
        
        field = (EditText)mMainLayout.findViewById(R.id.registration_email_id);
        if (field != null) {
        	mRegiInfo.email = field.getText().toString().trim();
        }
    }

    /**
     * Empty fields are collected by their labels and joined into a single toast. With all three
     * empty, the message reads "<prefix>  First, Last and Email." With two empty, it reads
     * "<prefix>  First and Last." The email format is checked only when no field is empty, and
     * focus moves to the first offending field.
     */
    private boolean validateRegiInfo() {
    	Vector<String> notValidFields = new Vector<String>();
    	boolean validEmail = false;
    	
    	// Validate first name
    	if (mRegiInfo.firstName.length() == 0)
    		notValidFields.addElement(getString (R.string.registration_screen_first_name_field_label));
    	
    	// Validate last name
    	if (mRegiInfo.lastName.length() == 0)
    		notValidFields.addElement(getString (R.string.registration_screen_last_name_field_label));
    	
    	// Validate email
    	if (mRegiInfo.email.length() == 0) {
    		notValidFields.addElement(getString (R.string.registration_screen_email_field_label));
    	} else {
    		validEmail = validateEmail(mRegiInfo.email);
    	}
    	
    	if ( notValidFields.size() > 0) {
	    	String warningMessage = getString(R.string.registration_screen_required_fields_missing) + " ";
	    	for (int i=0; i < notValidFields.size(); i++) {
	    		// Puts the localized "and" before the final label, but only when more than one
	    		// label is listed; the other labels after the first get a comma.
	    		if (i == notValidFields.size()-1 && notValidFields.size() > 1) {
	    			warningMessage = warningMessage.concat(" " + getString(R.string.registration_screen_warning_message_and) + " ");
	    		} else if (i>0) {
	    			warningMessage = warningMessage.concat(", ");
	    		}	
	    		warningMessage = warningMessage.concat(notValidFields.elementAt(i));
	    	}
	    	warningMessage = warningMessage.concat(".");
	    	Toast.makeText(this, warningMessage, Toast.LENGTH_SHORT).show();
	    	
			if (mRegiInfo.firstName.length() == 0)
				mMainLayout.findViewById(R.id.registration_first_name_id).requestFocus();
			else if (mRegiInfo.lastName.length() == 0)
				mMainLayout.findViewById(R.id.registration_last_name_id).requestFocus();
			else if (mRegiInfo.email.length() == 0)
				mMainLayout.findViewById(R.id.registration_email_id).requestFocus();
			return false;
			
		} else if (!validEmail) {				
			Toast.makeText(this, getString(R.string.registration_screen_invalid_email_warning), Toast.LENGTH_SHORT).show();
	    	mMainLayout.findViewById(R.id.registration_email_id).requestFocus();
			return false;
		}
    	return true;
    } 
    
    private boolean validateEmail(String email) {
    	boolean isValid = true;
    	
		if(email == null)
    		isValid = false;
    	else if(email.length() <= 0)
    		isValid = false;
    	else if(email.length() < 6)
    		isValid = false;
		else if (email.indexOf('@') == -1 || email.indexOf('@') != email.lastIndexOf('@'))
			isValid = false;
		else if (email.indexOf("@.", 0) != -1)
			isValid = false;
		else if (email.lastIndexOf('.') > email.length()-1-2)
			isValid = false;
		else if (email.indexOf(' ') != -1)
			isValid = false;
		else if (email.toUpperCase().compareTo(email.toLowerCase())==0) // Contains no letters
			isValid = false;
		else if (email.substring(email.indexOf('@'), email.length()-1).indexOf('.') == -1)
			isValid = false;
    	
    	return isValid;
    }
    
    /**
     * Handler callback that may arrive off the UI thread, so the alert is posted. Dismissing it
     * only stops the handler, leaving the form open for another try.
     */
    public void initializationFailure_NoDataConnection() {
    	final Activity activity = this;
    	runOnUiThread(new Runnable() {
	        public void run() {
	        	SimpleDialog.alert(activity, getString(R.string.no_connection), new SimpleDialog.OnDismissListener()
	        	{
	        		public void onDismiss()
	        		{
	        			onCloseNoConnection();
	        		}
	        	});
	        }
    	});
    }

    /**
     * Unlike the no-data case, this first lets the handler clean up its UI before showing the
     * alert.
     */
    public void initializationFailure_NoAuthenticationKey() {
    	final Activity activity = this;
    	runOnUiThread(new Runnable() {
    		public void run() {
    			mRegistrationHandler.cleanUpUiThread();
    			SimpleDialog.alert(activity, getString(R.string.registration_screen_error_no_connection), new SimpleDialog.OnDismissListener()
    			{
    				public void onDismiss()
    				{
    					onCloseNoConnection();
    				}
    			});
    		}
    	});
    }

    /**
     * Kept in a field so the Details button, clicked later, shows the text built for the latest
     * error.
     */
    private String mDetailsMessage;
    
    /**
     * The return code picks the main text: the server-busy range gets the service-unavailable
     * text, the error range gets the specific text, and anything else gets the generic text. The
     * dialog only dismisses, so the form stays open for a retry.
     */
    public void finish_Error (int msg, final int rc, final String problem) {
    	final Activity activity = this;
    	runOnUiThread(new Runnable() {
    		public void run() {
    			mRegistrationHandler.cleanUpUiThread();
    			
		    	// Determine the correct message to display based on the return code.
    			String initialDialogText;
		    	if(rc >= RegistrationHandler.RC.SERVER_BUSY_MIN && rc <= RegistrationHandler.RC.SERVER_BUSY_MAX) {
		    		initialDialogText = getString (R.string.registration_screen_error_web_service_not_available);
		    		mDetailsMessage = String.valueOf(rc) + ": " + problem;
		    	} else if (rc >= RegistrationHandler.RC.ERROR_MIN && rc <= RegistrationHandler.RC.ERROR_MAX) {
		    		initialDialogText = getString (R.string.registration_screen_error_during_regi_attempt_specific);
		    	} else {
		    		initialDialogText = getString (R.string.registration_screen_error_during_regi_attempt_generic);
		    	}
    			// The details text is always "code: problem", e.g. rc 12 with problem "x" gives
    			// "12: x".
    			mDetailsMessage = String.valueOf(rc) + ": " + problem;
    			
    			final Dialog d = new Dialog(activity);
    	    	d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	    	d.setContentView(R.layout.registration_error_details_dialog_layout);
    	    	
    	    	TextView errorMessageTV = (TextView)d.findViewById(R.id.registration_error_details_dialog_message_id);
    	    	errorMessageTV.setText(initialDialogText);
    	    	Button okButton = (Button)d.findViewById(R.id.registration_error_details_dialog_ok_button_id);
    	    	okButton.setOnClickListener(new View.OnClickListener() {
	    	    	public void onClick(View v) {
	    	    		d.dismiss();
	    	    	}
    	    	});
    	    	Button detailsButton = (Button)d.findViewById(R.id.registration_error_details_dialog_details_button_id);
    	    	detailsButton.setOnClickListener(new View.OnClickListener() {
    	    		public void onClick(View v) {
    	    			SimpleDialog.alert(RegistrationUserInfoScreenActivity.this, mDetailsMessage, null);
    	    		}
    	    	});
    	    	d.show();

    		}
    	});
    }

    /**
     * REGI_ALREADY skips the message and goes straight to finish_Success, passed as
     * REGI_SUCCESSFUL. Any other code shows the problem text, and only dismissing it with
     * REGI_SUCCESSFUL continues to finish_Success.
     */
    public void finish_Problem(final int    msg,
    		final int    rc,
            final String problem,
            final String regiNumber,
            final String activationKey,
            final long regiStartDate)
    {
    	final Activity activity = this;
    	runOnUiThread(new Runnable() {
    		public void run() {
		    	final Dialog d = new AlertDialog.Builder(activity)
	    		.setMessage(problem)
	    		.setPositiveButton(android.R.string.ok, null)
	    		.setCancelable(true)
	    		.create();
	
		    	if (rc == RegistrationHandler.RC.REGI_ALREADY) {
		    		finish_Success(msg, RegistrationHandler.RC.REGI_SUCCESSFUL, regiNumber, activationKey, regiStartDate);
		    	} else {
		    		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				        public void onDismiss(DialogInterface dismissedDialog) {
				        	if (rc == RegistrationHandler.RC.REGI_SUCCESSFUL || rc == RegistrationHandler.RC.REGI_ALREADY) {
				        		finish_Success(msg, rc, regiNumber, activationKey, regiStartDate);
				        	}
				        }
				    });
				    d.show();
		    	}
    		}
    	});
    }
    
    /**
     * Called from the handler or from finish_Problem. A true result from finalizeRegistration
     * shows the success dialog, whose dismissal advances the wizard.
     */
    public void finish_Success(int msg, final int rc, final String regiNumber, final String activationKey, final long regiStartDate) {
    	runOnUiThread(new Runnable() {
    		public void run() {
		    	mRegistrationHandler.cleanUpUiThread();
		    	boolean succeeded = finalizeRegistration(rc, regiNumber, activationKey, regiStartDate);
		    	//Display success text
		    	if(succeeded) {
		    		displayRegisterSuccessDialog();
		    		// Name and email are shared only after a registration was accepted.
		    		RegistrationInfoShare.shareRegistrationInfo(RegistrationUserInfoScreenActivity.this, mRegiInfo.firstName, mRegiInfo.lastName, mRegiInfo.email);
		    	}
    		}
    	});
    }

    /**
     * Maps the handler's return code onto the activity state. Success or already-registered needs
     * both a non-null key and a non-empty number. Demo clears the number. On-file keeps the
     * current number. Each accepted case sets code 2 and clears the registration bit; any other
     * code returns false and changes nothing.
     */
    private boolean finalizeRegistration(int returnCode, String newRegiNumber, String newActKey, long regiStartDate)
    {
    	boolean returnValue = false;
    	
    	if( returnCode == RegistrationHandler.RC.REGI_SUCCESSFUL || returnCode == RegistrationHandler.RC.REGI_ALREADY ) {
    		if(newActKey != null && newRegiNumber != null && newRegiNumber.length() > 0) {
    			mRegiNumber = newRegiNumber;
    			mActivationKey = newActKey;
    			mResultCode = 2;
    			// Remove first use state registration information
    			mFirstUseState &= ~Preferences.FIRST_USE_STATE_REGISTRATION;
    			
    			returnValue = true;
    		} else {
    			returnValue = false;
    		}
    	} else if( returnCode == RegistrationHandler.RC.REGI_DEMO ) {
    		// Remove first use state registration information
    		mRegiNumber = null;
    		mResultCode = 2;
			mFirstUseState &= ~Preferences.FIRST_USE_STATE_REGISTRATION;
    		
			returnValue = true;
    	} else if (returnCode == RegistrationHandler.RC.REGI_ON_FILE) {
    		// The web server already knows about this device and it's already
    		// registered.
    		mResultCode = 2;
			mFirstUseState &= ~Preferences.FIRST_USE_STATE_REGISTRATION;
    		
			returnValue = true; 
    	} else {
			// Return code not recognized, return!
    		returnValue = false;
    	}
    	// The demo start date is tracked only for build type 1 and only after an accepted result.
    	if (returnValue && Preferences.getBuildType(this) == 1) {
    		// -1 means no start date was supplied, so local midnight of today is used. A call at
    		// 15:30 stores that day's 00:00:00 in milliseconds.
    		if (regiStartDate == -1) {
    			Time currentTime = new Time();
    			currentTime.set(System.currentTimeMillis());
    			currentTime.hour = 0;
    			currentTime.minute = 0;
    			currentTime.second = 0;
    			regiStartDate = currentTime.toMillis(true);
    		} else if (regiStartDate < 1255579200000L) {
    			regiStartDate = 1255579200000L;
    		}

    		SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
    		SharedPreferences.Editor prefEditor = prefs.edit();

    		// A non-demo result leaves an already-completed demo untouched. Otherwise it
    		// explicitly writes false, so the flag key exists alongside the date.
    		if(returnCode != RegistrationHandler.RC.REGI_DEMO) {
	    		// Only record the demo start date while the demo
	    		// registration is not yet complete.
	    		if(!prefs.getBoolean ("is_demo_regi_complete", false)) {
		    		prefEditor.putBoolean ("is_demo_regi_complete", false);
		    		prefEditor.putLong   ("demo_start_date_in_millis", regiStartDate);
		    		prefEditor.commit ();
	  	        }
  	        } else {
  	        	prefEditor.putBoolean ("is_demo_regi_complete", true);
    			prefEditor.putLong   ("demo_start_date_in_millis", regiStartDate);
				prefEditor.commit ();
			}

    		// An expired app ends the wizard immediately through onClose.
    		if (StargateApp.isAppExpired(this)) {
    			onClose();
			}
    	}
    	
    	return returnValue;
    }
    
    /**
     * Stops background work, then enables the contact editor component only when a result other
     * than 4 was set and every step bit is clear. It returns the mask and the auto-launch flag to
     * the caller and marks the result as set before finishing, so finish keeps it.
     */
    public boolean onClose () {
    	
        //Stop the RegistrationHandler if it exists.
        if(mRegistrationHandler != null)
        	mRegistrationHandler.stop();
        cancelAutoDiscoveryTask();

		// Once the first use sequence is complete, enable the contact editor component.
		if (mResultCode != 4 && (mFirstUseState & Preferences.FIRST_USE_STATE_LICENSE) == 0){ 
			// Stricter than the license test above: the component is enabled only when no step of
			// any kind is pending.
			if (mFirstUseState == Preferences.FIRST_USE_STATE_DONE) {
	    		ComponentName cn = new ComponentName("com.quanetro.stargate", "com.quanetro.contacts.EditContactActivity");
	    		getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		}
		
    	Intent returnIntent = new Intent();
    	returnIntent.putExtra(FIRST_USE_CHECK, mFirstUseState);
    	returnIntent.putExtra(IS_REGI_SCREEN_AUTO_LAUNCH, mIsRegiScreenAutoLaunch);
    	setResult(mResultCode, returnIntent);
    	
        mResultSet = true;
    	finish();
  
    	return true;
    }

    /**
     * Only stops the handler; the activity and its current screen stay up.
     */
    public void onCloseNoConnection() {
        //Stop the RegistrationHandler if it exists.
        if(mRegistrationHandler != null)
        	mRegistrationHandler.stop();
    }
    
    /**
     * On SDK versions below 5, an initial Back press is routed to onBackPressed. Repeats from a
     * held key, and every other key, go to the default handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;
	
		// Detect which input keyCode was the one that was pushed. 
		switch (keyCode) {
		// Route the back key to onBackPressed on devices older than Eclair
		case KeyEvent.KEYCODE_BACK:
			if (StargateApp.SDK_VERSION < 5 && event.getRepeatCount()==0) {
				onBackPressed();
			} else {
				retValue = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			retValue = super.onKeyDown(keyCode, event);
			break;
		}
		return retValue;
	}

    /**
     * Back steps through the auto-discovery screens only when the auto-discovery bit is the only
     * one set. For example, after two failed discoveries the previous index is 1: Back shows the
     * domain screen and leaves 0, the next shows the email screen and leaves -1, and the next
     * closes.
     */
    public void onBackPressed() {
    	if (mFirstUseState == Preferences.FIRST_USE_STATE_AUTO_DISCOVER && mPreviousAutoDiscoveryScreen != -1) {
			showSpecificAutoDiscoverScreen(mPreviousAutoDiscoveryScreen);
			mPreviousAutoDiscoveryScreen--;
		} else {
			this.onClose();
		}
    }
    
    /**
     * Dismissal by OK or by cancel advances to whatever step is still pending, such as
     * auto-discovery.
     */
    private void displayRegisterSuccessDialog () {
    	final Dialog d = new AlertDialog.Builder(this)
    	.setMessage(R.string.registration_screen_registration_success)
    	.setPositiveButton(android.R.string.ok, null)
    	.setCancelable(true)
    	.create();

    	d.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        public void onDismiss(DialogInterface dismissedDialog) {
	        	displayNextScreen();
	        }
	    });
	    d.show();
    }
    

    //************************************************************************************
    //**** Account Setup Screen                                                    *****
    //************************************************************************************
    AutoDiscoveryTask mAutoDiscoveryTask = null;
    
    /**
     * Account values captured from the auto-discovery fields and persisted by saveInfoToPrefs
     * under result code 5.
     */
    private String mUserName = "";
    private String mPassword = "";
    private String mServerName = "";
    private String mDomainName = "";
    private String mEmail = "";
    /**
     * Automatic discovery always resets this to true; only the manual screen's checkbox can make
     * it false.
     */
    private boolean mSSLPref = true;
    
    /**
     * -1 means there is no earlier auto-discovery screen to return to.
     */
    private int mPreviousAutoDiscoveryScreen = -1;
    
    /**
     * Initial field visibility comes from the layout. Only the email is prefilled, from the
     * registration data or else from saved preferences.
     */
    private void displayAutoDiscoveryScreen() {
    	setContentView(R.layout.auto_discovery_layout);
    	setTitle(R.string.auto_discovery_screen_title);
    	View mainLayout = findViewById(R.id.auto_discovery_layout_id);

		// Get the entered email from registration info
		TextView textView = (TextView)mainLayout.findViewById(R.id.auto_discovery_email_id);
		if (mRegiInfo.email.length() == 0) {
			SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
			String email = prefs.getString("registration_info_email", "");
			textView.setText(email);
		} else {
			textView.setText(mRegiInfo.email);
		}
		textView.requestFocus();
    	
		Button nextButton = ((Button)mainLayout.findViewById(R.id.auto_discovery_next_button_id));
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startAutoDiscoveryTask();
			}
		});

		Button manualButton = ((Button)mainLayout.findViewById(R.id.auto_discovery_manual_button_id));
		manualButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The index is incremented before the manual screen is shown, so from the initial
				// screen it becomes 0 and Back returns to the email screen.
				mPreviousAutoDiscoveryScreen++;
				showSpecificAutoDiscoverScreen(MANUAL_SETTINGS_AUTO_DISCOVERY_SCREEN);
			}
		});
    }
    
    /**
     * Progress dialog shown during network discovery; finishAutoDiscoveryTask dismisses it and
     * clears the reference.
     */
    ProgressDialog mDialog;
    
    /**
     * Reads only the fields currently visible, and stops at the first missing or invalid one with
     * a toast and focus. The manual screen finishes at once with the typed server. Otherwise the
     * discovery runs in the background once a connection exists. A hidden email field leaves
     * mEmail at its earlier value.
     */
    private void startAutoDiscoveryTask() {
    	View mainLayout = findViewById(R.id.auto_discovery_layout_id);
		EditText userNameEditText = (EditText)mainLayout.findViewById(R.id.auto_discovery_user_name_id);
		if (userNameEditText.getVisibility() == View.VISIBLE) {
			mUserName = userNameEditText.getText().toString().trim();
			if (mUserName.length() == 0) {
				Toast.makeText(this, getString(R.string.auto_discovery_no_user_name), Toast.LENGTH_SHORT).show();
				userNameEditText.requestFocus();
				return;
			}
		} else {
	    	mUserName = "";
		}
		
		EditText emailEditText = (EditText)mainLayout.findViewById(R.id.auto_discovery_email_id);
		if (emailEditText.getVisibility() == View.VISIBLE) {
			mEmail = emailEditText.getText().toString().trim();
			if (!validateEmail(mEmail)) {
				Toast.makeText(this, getString(R.string.registration_screen_invalid_email_warning), Toast.LENGTH_SHORT).show();
				emailEditText.requestFocus();
				return;
			}
		}

		EditText passwordEditText = (EditText)mainLayout.findViewById(R.id.auto_discovery_password_id);
		// The password is kept untrimmed, unlike the other fields, so leading or trailing spaces
		// are preserved.
		mPassword = passwordEditText.getText().toString();
		if (mPassword.length() == 0) {
			Toast.makeText(this, getString(R.string.auto_discovery_no_password), Toast.LENGTH_SHORT).show();
			passwordEditText.requestFocus();
			return;
		}
		
		EditText domainNameEditText = (EditText)mainLayout.findViewById(R.id.auto_discovery_domain_id);
		if (domainNameEditText.getVisibility() == View.VISIBLE) {
			mDomainName = domainNameEditText.getText().toString().trim();
		} else {
			mDomainName = "";
		}

		EditText serverNameEditText = (EditText)mainLayout.findViewById(R.id.auto_discovery_server_id);
		if (serverNameEditText.getVisibility() == View.VISIBLE) {
			// This is the manual settings screen. Get required email server name.
			mServerName = serverNameEditText.getText().toString().trim();
			if (mServerName.length() == 0) {
				Toast.makeText(this, getString(R.string.auto_discovery_no_server), Toast.LENGTH_SHORT).show();
				serverNameEditText.requestFocus();
				return;
			}
			
			// Get the value of the required SSL checkbox
			CheckBox sslCheckBox = (CheckBox)findViewById(R.id.auto_discovery_ssl_checkbox_id);
			mSSLPref = sslCheckBox.isChecked();
			
			// The manual path skips the network and treats the typed server name as the discovery
			// result.
			finishAutoDiscoveryTask(mServerName);	
		} else {
			// This is the auto-discovery screen. 
			//
			// Doing auto discovery. Start AutoDiscoveryTask.
			mServerName = "";
			mSSLPref = true;
			
			// Without a usable connection only an alert is shown, and no task or progress dialog
			// is started.
			boolean connectionAvailable = RegistrationHandler.deviceHasUsableConnection(this, true);
	        if (!connectionAvailable) {
	        	SimpleDialog.alert (this, getString(R.string.no_connection), null);
	        } else {
				mDialog = ProgressDialog.show(this, "", getString(R.string.auto_discovery_progress_dialog_label), true, true);
				// The progress dialog is cancelable; dismissing it cancels the background task.
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						cancelAutoDiscoveryTask();
					}
				});
	
				// Any earlier unfinished task is cancelled before the new one replaces the
				// reference.
				cancelAutoDiscoveryTask();
				mAutoDiscoveryTask = new AutoDiscoveryTask();
				// Parameter order must match doInBackground's use: email, password, user name,
				// domain.
				mAutoDiscoveryTask.execute(new String[] { mEmail, mPassword, mUserName, mDomainName });
	        }
		}
    }
    
    /**
     * The reference is cleared only for an unfinished task; a finished task reference is left in
     * place.
     */
    private void cancelAutoDiscoveryTask() {
    	if (mAutoDiscoveryTask != null && mAutoDiscoveryTask.getStatus() != AsyncTask.Status.FINISHED) {
    		mAutoDiscoveryTask.cancel(true);
    		mAutoDiscoveryTask = null;
    	}
    }

	/**
	 * Called from doInBackground, so the flag is read at the moment each task starts running.
	 */
	private boolean canAcceptUntrustedCert() {
		SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
		return prefs.getBoolean("allow_nontrusted_cert", false);
	}
	
	/**
	 * Yes stores the permission and reruns startAutoDiscoveryTask, which rereads the visible
	 * fields. No passes null to finishAutoDiscoveryTask, taking its no-server path.
	 */
	private Dialog createUntrustedCertDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle(R.string.dialog_allow_untrusted_cert_title)
		.setMessage(R.string.auto_discovery_dialog_allow_untrusted_cert_message)
		.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences prefs = RegistrationUserInfoScreenActivity.this.getSharedPreferences("StargatePrefs", 0);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("allow_nontrusted_cert", true);
				prefsEditor.commit();
				startAutoDiscoveryTask();
			}
		})
		.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finishAutoDiscoveryTask(null);
			}
		})
		.create();
		return dialog;
	}

	/**
	 * An empty or null result reveals more fields step by step: the email-only screen leads to the
	 * domain screen, and the domain screen leads to the manual screen. Each step records where
	 * Back should return. A non-empty server, or an empty one with the server field already
	 * showing, clears the auto-discovery bit, sets code 5 and advances.
	 */
	private void finishAutoDiscoveryTask(String resultString) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		// The untrusted-certificate marker opens the permission dialog instead of being used as a
		// server name.
		if (resultString == "UNTRUSTED_CERTIFCATE_ERROR") {
			createUntrustedCertDialog().show();
		} else {
			mServerName = resultString;
			if (mServerName == null || mServerName.length() == 0) {
				View domainNameEditText = findViewById(R.id.auto_discovery_domain_id);
				View serverNameEditText = findViewById(R.id.auto_discovery_server_id);
				if (domainNameEditText.getVisibility() != View.VISIBLE) {
					// both domain and server name not showing. Show the domain screen and prompt the user.
					showSpecificAutoDiscoverScreen(DOMAIN_USERNAME_AUTO_DISCOVERY_SCREEN);
					mPreviousAutoDiscoveryScreen = EMAIL_PASSWORD_AUTO_DISCOVERY_SCREEN;
				} else if (serverNameEditText.getVisibility() != View.VISIBLE) {
					// user name and domain name showing. Unable to auto-discover.
					// Show correct information.
					showSpecificAutoDiscoverScreen(MANUAL_SETTINGS_AUTO_DISCOVERY_SCREEN);
					mPreviousAutoDiscoveryScreen = DOMAIN_USERNAME_AUTO_DISCOVERY_SCREEN;
				} else {
					mFirstUseState &= ~Preferences.FIRST_USE_STATE_AUTO_DISCOVER;
					mResultCode = 5;
					displayNextScreen(); // go directly back to calling screen.
				}
			} else {
	    		// Fall back to the email address as the user name
				if (mUserName.length() == 0) {
					// With no account name entered, the email address is used as the user name.
					mUserName = mEmail;
				}

				mFirstUseState &= ~Preferences.FIRST_USE_STATE_AUTO_DISCOVER;
				mResultCode = 5;
				displayNextScreen(); // go directly back to calling screen.
			}
		}
	}

	/**
	 * Switches one shared layout between the three screens by toggling field visibility. Domain
	 * and server fields are filled from saved preferences only while empty, so typed text survives
	 * going back and forth. Any other index leaves the auto-discovery screens for
	 * displayNextScreen.
	 */
	private void showSpecificAutoDiscoverScreen(int autoDiscoverScreen) {
		SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
    	if (autoDiscoverScreen == EMAIL_PASSWORD_AUTO_DISCOVERY_SCREEN) {
    		// Show the email and password fields
    		View emailView = findViewById(R.id.auto_discovery_email_id);
    		emailView.setVisibility(View.VISIBLE);
    		emailView.requestFocus();
    		findViewById(R.id.auto_discovery_email_label).setVisibility(View.VISIBLE);
    		findViewById(R.id.auto_discovery_domain_label).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_domain_id).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_user_name_label).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_user_name_id).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_server_label).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_server_id).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_ssl_checkbox_id).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_explanation_id).setVisibility(View.VISIBLE);
    		((Button)findViewById(R.id.auto_discovery_next_button_id)).setText(R.string.auto_discovery_dialog_next_button_label);
    		// The manual button stays visible on the first two screens and is hidden on the manual
    		// screen itself.
    		findViewById(R.id.auto_discovery_manual_button_id).setVisibility(View.VISIBLE);
    	} else if (autoDiscoverScreen == DOMAIN_USERNAME_AUTO_DISCOVERY_SCREEN) {
    		// Show the domain name and account name fields
    		View userNameView = findViewById(R.id.auto_discovery_user_name_id);
    		userNameView.setVisibility(View.VISIBLE);
    		userNameView.requestFocus();
    		findViewById(R.id.auto_discovery_user_name_label).setVisibility(View.VISIBLE);
    		// check for user entered email address
    		findViewById(R.id.auto_discovery_email_id).setVisibility(View.VISIBLE);
    		findViewById(R.id.auto_discovery_email_label).setVisibility(View.VISIBLE);
    		findViewById(R.id.auto_discovery_domain_label).setVisibility(View.VISIBLE);
    		EditText domainEditText = (EditText)findViewById(R.id.auto_discovery_domain_id);
    		domainEditText.setVisibility(View.VISIBLE);
    		if (domainEditText.getText().length() == 0) {
    			domainEditText.setText(prefs.getString("domain_preference", ""));
    		}
    		findViewById(R.id.auto_discovery_server_label).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_server_id).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_ssl_checkbox_id).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_explanation_id).setVisibility(View.VISIBLE);
    		((Button)findViewById(R.id.auto_discovery_next_button_id)).setText(R.string.auto_discovery_dialog_next_button_label);
    		findViewById(R.id.auto_discovery_manual_button_id).setVisibility(View.VISIBLE);
    	} else if (autoDiscoverScreen == MANUAL_SETTINGS_AUTO_DISCOVERY_SCREEN) {
    		// Show the server name field and ssl checkbox
    		View userNameView = findViewById(R.id.auto_discovery_user_name_id);
    		userNameView.setVisibility(View.VISIBLE);
    		userNameView.requestFocus();
    		findViewById(R.id.auto_discovery_user_name_label).setVisibility(View.VISIBLE);
    		// do not check for user entered email address Assume this as valid
    		findViewById(R.id.auto_discovery_email_id).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_email_label).setVisibility(View.GONE);
    		findViewById(R.id.auto_discovery_domain_label).setVisibility(View.VISIBLE);
    		EditText domainEditText = (EditText)findViewById(R.id.auto_discovery_domain_id);
    		domainEditText.setVisibility(View.VISIBLE);
    		if (domainEditText.getText().length() == 0) {
    			domainEditText.setText(prefs.getString("domain_preference", ""));
    		}
    		findViewById(R.id.auto_discovery_server_label).setVisibility(View.VISIBLE);
    		EditText serverEditText = (EditText)findViewById(R.id.auto_discovery_server_id);
    		serverEditText.setVisibility(View.VISIBLE);
    		if (serverEditText.getText().length() == 0) {
    			serverEditText.setText(prefs.getString("server_preference", ""));
    		}
    		CheckBox sslCheckBox = (CheckBox)findViewById(R.id.auto_discovery_ssl_checkbox_id);
    		sslCheckBox.setVisibility(View.VISIBLE);
    		// The SSL checkbox reflects the saved preference, defaulting to checked.
    		sslCheckBox.setChecked(prefs.getBoolean("ssl_preference", true));
    		findViewById(R.id.auto_discovery_explanation_id).setVisibility(View.GONE);
    		((Button)findViewById(R.id.auto_discovery_next_button_id)).setText(R.string.auto_discovery_dialog_finish_button_label);
    		findViewById(R.id.auto_discovery_manual_button_id).setVisibility(View.GONE);
		} else {
			displayNextScreen(); // go directly back to calling screen.
		}
	}

	/**
	 * doInBackground runs discovery on a worker thread. onPostExecute hands the resulting string
	 * to finishAutoDiscoveryTask on the UI thread; a cancelled task does not reach onPostExecute.
	 */
	private class AutoDiscoveryTask extends AsyncTask <String, Void, String> {
		protected String doInBackground(String... params) {
	    	AutoDiscovery ad = new AutoDiscovery(params[0], params[1], params[2], params[3], RegistrationUserInfoScreenActivity.this.canAcceptUntrustedCert());
	    	return ad.runAutoDiscovery();
		}
		
		@Override
		public void onPostExecute(String resultString) {
			finishAutoDiscoveryTask(resultString);
		}
    }

    /**
     * View for use in layouts that draws a horizontal white line across its vertical middle; the
     * (Context, AttributeSet) constructor is the one used when a layout is inflated.
     */
    public static class Spacer extends View {

		private Paint mPaint = new Paint();
		
	    public Spacer(Context context, AttributeSet attrSet) {
	    	super(context, attrSet);
			// Opaque white, stroked 2 pixels wide.
			mPaint.setColor(0xFFFFFFFF);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The line spans the full width at half the height, e.g. at y=5 for a view 10 pixels
			// high.
			canvas.drawLine(0, getHeight()/2, getWidth(), getHeight()/2, mPaint);
		}
	}

}
