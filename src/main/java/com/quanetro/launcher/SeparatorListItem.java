/*
 * Text-only list entry; the icon id is always 0.
 */
package com.quanetro.launcher;

class SeparatorListItem extends ListItem implements IApplicationListViewItem {
	
	public SeparatorListItem(int textId) {
		super(textId, 0);
	}
	
}
