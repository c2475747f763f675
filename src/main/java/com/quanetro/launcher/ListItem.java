/*
 * Base list entry holding two plain ints, a text resource id and an icon resource id, each set
 * through its setter in the constructor.
 */
package com.quanetro.launcher;

abstract class ListItem implements IApplicationListViewItem {
	
	private int mTextResId;
	private int mIconResId;
	
	public ListItem(int textId, int iconId) {
		setIcon(iconId);
		setText(textId);
	}
	
	public void setText(int textResId) {
		mTextResId = textResId;
	}
	
	public int getText() {
		return mTextResId;
	}
	
	public void setIcon(int iconResId) {
		mIconResId = iconResId;
	}
	
	public int getIcon() {
		return mIconResId;
	}

}
