/*
 * Drives device-admin enrolment and password policy, according to the launching intent's action.
 * For process or change_password, it either applies policies at once or first asks the user to
 * activate the admin and continues in onActivityResult. The disable action removes the admin and
 * closes. Applying policies may send the user to the system new-password screen, after which
 * password strength decides the outcome. Success copies pending_policy_key to policy_key, clears
 * update_prov_policies and reschedules the sync alarm, while failure resets the IT policy
 * settings.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class AdminActivity extends Activity {
	/**
	 * Intent action strings that onCreate compares with getAction().
	 */
	public final static String PROCESS_PROVISIONS_ACTION		= "process";
	public final static String DISABLE_ADMIN_ACTION 			= "disable";
	public final static String CHANGE_PASSWORD_ACTION 			= "change_password";

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private final static int ADMIN_ADDED_SUCCESS		= 177;
	private final static int PASSWORD_SET_SUCCESS		= 178;

	private RoadSyncPolicyMan mAdmin;
	private String mAction;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// This activity is called by the receiver as a result of 
		// device adminstration changes and other external changes (via IT policies) 
		// after the receiver is initialized and enabled
		// So we should now have admin and admin should be active (but may not be)
		mAdmin = new RoadSyncPolicyMan(this);
		
		// get action from first launch
		Intent mainIntent = getIntent();
		// Must be non-null, since equals is called on it directly.
		mAction = mainIntent.getAction();
		
		if (mAction.equals(PROCESS_PROVISIONS_ACTION) || mAction.equals(CHANGE_PASSWORD_ACTION))
		{
			boolean active = mAdmin.isActive();
			if (active)
			{
				ProcessProvisions();
			}
			else
			{
				// start admin pane
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdmin.getComponentName());
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
						getString(R.string.string_add_admin_explanation));
				// Processing resumes in onActivityResult once the system admin screen returns.
				startActivityForResult(intent, ADMIN_ADDED_SUCCESS);
			}
		}
		else if (mAction.equals(DISABLE_ADMIN_ACTION))
		{
			mAdmin.removeAdmin();
			finish();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == ADMIN_ADDED_SUCCESS)
		{
			if (resultCode == Activity.RESULT_OK )
			{
				ProcessProvisions();
			}
			else
			{
				// The user declined activation, so the IT policy settings are reset before
				// closing.
				ProvisionProcessingFailed();
				finish();
			}
		}
		else if (requestCode == PASSWORD_SET_SUCCESS)
		{
			// Checked whatever the resultCode is, so leaving the password screen still succeeds if
			// the current password already meets policy.
			if (mAdmin.isStrongEnough())
				ProvisionProcessed(); 
			else
				ProvisionProcessingFailed();
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void ProcessProvisions()
	{
		SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
		// A true result from updatePolicies, or an explicit change_password request, sends the
		// user to set a new password; otherwise the policies are recorded and the activity closes.
		if (mAdmin.updatePolicies(prefs) == true || mAction.equals(CHANGE_PASSWORD_ACTION))
		{
			Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
			startActivityForResult(intent, PASSWORD_SET_SUCCESS);
		}
		else
		{
			ProvisionProcessed();
			finish();
		}
	}

	private void ProvisionProcessed()
	{
		SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		prefEditor.putBoolean("update_prov_policies", false);
		
		// Falls back to "0" when no pending key was stored.
		String pendingPolicyKey = prefs.getString("pending_policy_key", "0");
		prefEditor.putString("policy_key", pendingPolicyKey);
		
		prefEditor.commit();
		
		// Reschedules sync from the current time now that the new policy key is recorded.
		SyncSchedulerReceiver.updateSyncSchedulerAlarm(getBaseContext(), System.currentTimeMillis());
	}

	private void ProvisionProcessingFailed()
	{
		Preferences.resetITPolicySettings(getBaseContext());
	}

}
