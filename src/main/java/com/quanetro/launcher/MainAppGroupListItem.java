/*
 * Group list entry for the main app that stores a product id and may start expanded. Its purchase
 * check is the same build-type rule the child entry uses.
 */
package com.quanetro.launcher;

import android.content.Context;

import com.quanetro.stargate.Preferences;
import com.quanetro.stargate.StargateApp;

class MainAppGroupListItem extends GroupListItem implements IApplicationListViewItem, IPurchaseableItem {
	
	private int mProductId;
	
	public MainAppGroupListItem(int textId, int iconId, int productId) {
		super(textId, iconId);
		mProductId = productId;
	}
	
	public MainAppGroupListItem(int textId, int iconId, int productId, boolean expanded) {
		super(textId, iconId, expanded);
		mProductId = productId;
	}
	
	/**
	 * Any build type other than 1 counts as purchased; for type 1, the answer is
	 * isFullApplication.
	 */
	public boolean isProductPurchased(Context context) {
		return Preferences.getBuildType(context) != 1
				|| StargateApp.isFullApplication(context);
	}
	
}
