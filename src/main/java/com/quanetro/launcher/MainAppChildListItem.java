/*
 * Child list entry for the main app. It counts as purchased unless the build type is 1 and
 * StargateApp does not report the full application.
 */
package com.quanetro.launcher;

import android.content.Context;

import com.quanetro.stargate.Preferences;
import com.quanetro.stargate.StargateApp;

class MainAppChildListItem extends ChildListItem implements IApplicationListViewItem, IPurchaseableItem {
	
	private int mProductId;
	
	public MainAppChildListItem(int textId, int iconId, int productId, IButtonRedirect buttonRedirect) {
		super(textId, iconId, buttonRedirect);
	}
	
	/**
	 * Example: build type 0 returns true without consulting StargateApp, while build type 1
	 * returns whatever isFullApplication answers.
	 */
	public boolean isProductPurchased(Context context) {
		return Preferences.getBuildType(context) != 1
				|| StargateApp.isFullApplication(context);
	}
	
}
