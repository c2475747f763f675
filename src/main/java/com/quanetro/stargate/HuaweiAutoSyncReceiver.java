/*
 * Relays two broadcast actions, but only when Preferences.getBuildType returns 2. The start action
 * is answered with a broadcast asking for the auto-sync preference to be enabled, and the stop
 * action with one asking for it to be disabled. Any other action, or any other build type, is
 * ignored.
 */
package com.quanetro.stargate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HuaweiAutoSyncReceiver extends BroadcastReceiver{
	public final static String ACTION_HUAWEI_AUTO_SYNC_START = "com.quanetro.stargate.HUAWEI_AUTO_SYNC_START";
	public final static String ACTION_HUAWEI_AUTO_SYNC_STOP = "com.quanetro.stargate.HUAWEI_AUTO_SYNC_STOP";
	@Override
	public void onReceive(Context context, Intent intent) {
		if(Preferences.getBuildType(context) == 2) {
			String action = intent.getAction();
			if (ACTION_HUAWEI_AUTO_SYNC_START.equals(action)) {
				// ACTION_HUAWEI_AUTO_SYNC_START is received when Android auto sync should be enabled.
				Intent enableAutoSERIntent = new Intent("com.quanetro.stargate.HUAWEI_ENABLE_AUTO_SYNC_PREF");
				context.sendBroadcast(enableAutoSERIntent);
			}
			else if (ACTION_HUAWEI_AUTO_SYNC_STOP.equals(action)) {
				// ACTION_HUAWEI_AUTO_SYNC_STOP is received when Android auto sync should be disabled.
				Intent enableAutoSERIntent = new Intent("com.quanetro.stargate.HUAWEI_DISABLE_AUTO_SYNC_PREF");
				context.sendBroadcast(enableAutoSERIntent);
			}
		}
	}
}
