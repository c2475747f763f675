/*
 * Group list entry for another product, built from text and icon ids.
 */
package com.quanetro.launcher;

class OtherProductGroupListItem extends GroupListItem implements IApplicationListViewItem {
	
	public OtherProductGroupListItem(int textId, int iconId) {
		super(textId, iconId);
	}
	
}
