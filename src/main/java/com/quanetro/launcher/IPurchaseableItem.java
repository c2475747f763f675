/*
 * Lets a list item report, for a given Context, whether its product counts as purchased.
 */
package com.quanetro.launcher;

import android.content.Context;

interface IPurchaseableItem {
	
	boolean isProductPurchased(Context context);
	
}
