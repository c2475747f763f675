/*
 * Applies password and screen-lock policies from stored settings through Android's
 * DevicePolicyManager, acting as the device admin component tied to StargateAdminReceiver.
 * Policies are set, and the admin removed, only while that admin is active.
 */
package com.quanetro.stargate;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

public class RoadSyncPolicyMan
{
private DevicePolicyManager mPolicyMan = null;
private Context mContext = null;

ComponentName mRoadSyncDeviceAdmin = null;

public RoadSyncPolicyMan( Context ctx )
	{
	mContext = ctx;
	mPolicyMan = (DevicePolicyManager)mContext.getSystemService( Context.DEVICE_POLICY_SERVICE );
	mRoadSyncDeviceAdmin = new ComponentName( mContext, StargateAdminReceiver.class );
	}

public void removeAdmin()
	{
	if( isActive() )
		{
		//Mark this removal as initiated by RoadSync.
		SharedPreferences prefs = mContext.getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
		// Committed synchronously before removeActiveAdmin, so the flag is already stored when the
		// removal is processed.
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean( "rs_initiated_adm_removal", true );
		prefEditor.commit();
		
		//Now remove admin.
		mPolicyMan.removeActiveAdmin( getComponentName() );
		}
	}

public boolean isActive()
	{
	return ( mPolicyMan.isAdminActive( getComponentName() ) );
	}

/**
 * True when the current password meets the policies set by active admins.
 */
public boolean isStrongEnough()
	{
	return ( mPolicyMan.isActivePasswordSufficient() );
	}

public ComponentName getComponentName()
	{
	return mRoadSyncDeviceAdmin;
	}

/**
 * Returns true when the current password fails the newly applied settings; when the admin is
 * inactive, it changes nothing and returns false.
 */
public boolean updatePolicies( SharedPreferences inPrefs )
	{
	boolean doPasswordView = false;

	if( mPolicyMan.isAdminActive( getComponentName() ) )
		{
		final long millisecondsPerSecond = 1000;
		final int noRestrictionStringFlag = 65536;
		final int passwordNumericalFlag = 131072;
		final int alphaNumericalFlag = 327680;
		
		int newPassQual = 0;
		int newMinLen = inPrefs.getInt( "passw_length", 0 );
		int newMaxFails = inPrefs.getInt( "number_of_attempts", 0 );
		// Stored in seconds as an int and widened to long before the millisecond conversion, so
		// 300 becomes 300000.
		long newMaxTime = inPrefs.getInt( "device_lock_time", 0 );
		int passwordRequired = inPrefs.getInt( "passw_enabled", 0 );
		int allowSimplePassword = inPrefs.getInt( "allow_simple_passw", 0 );
		int newIsAlphanumberic = inPrefs.getInt( "alphanumeric_passw_required", 0 );

		// Quality stays 0 when no password is required. Otherwise alphanumeric wins; a simple
		// password with no minimum length gets the unrestricted flag, and anything else the
		// numeric flag. For example, simple 1 with length 4 gives numeric.
		if( passwordRequired != 0 )
			{
			if( newIsAlphanumberic == 1 )
				{
				newPassQual = alphaNumericalFlag;
				}
			else
				{
				if( ( allowSimplePassword == 1 ) && ( newMinLen == 0 ) )
					{
					newPassQual = noRestrictionStringFlag;
					}
				else
					{
					newPassQual = passwordNumericalFlag;
					}
				}
			}

		newMaxTime = newMaxTime * millisecondsPerSecond;

		mPolicyMan.setMaximumTimeToLock( getComponentName(), newMaxTime );
		mPolicyMan.setPasswordMinimumLength( getComponentName(), newMinLen );
		mPolicyMan.setPasswordQuality( getComponentName(), newPassQual );
		mPolicyMan.setMaximumFailedPasswordsForWipe( getComponentName(), newMaxFails );
		
		doPasswordView = !mPolicyMan.isActivePasswordSufficient();

		}

	return doPasswordView;
	}
}
