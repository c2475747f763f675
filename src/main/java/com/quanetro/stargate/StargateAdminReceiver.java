package com.quanetro.stargate;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The device administrator that applies the server's IT policies (RoadSyncPolicyMan). When the
 * user takes the rights away, the policies are forgotten so the next sync provisions again;
 * a removal the app asked for itself (rs_initiated_adm_removal) is only acknowledged.
 */
public class StargateAdminReceiver extends DeviceAdminReceiver
{
	@Override
	public CharSequence onDisableRequested(Context context, Intent intent)
	{
		return context.getString(R.string.string_disable_admin_warning);
	}

	@Override
	public void onDisabled(Context context, Intent intent)
	{
		SharedPreferences prefs = context.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		if (prefs.getBoolean("rs_initiated_adm_removal", false))
		{
			prefs.edit().putBoolean("rs_initiated_adm_removal", false).commit();
		}
		else
		{
			Preferences.resetITPolicySettings(context);
		}
	}
}
