/*
 * Child list entry for another product; the redirect callback is passed on to ChildListItem.
 */
package com.quanetro.launcher;

class OtherProductChildListItem extends ChildListItem implements IApplicationListViewItem {
	
	IButtonRedirect mRedirect;
	
	public OtherProductChildListItem(int textId, int iconId, IButtonRedirect buttonRedirect) {
		super(textId, iconId, buttonRedirect);
	}
	
}
