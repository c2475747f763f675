/*
 * RelativeLayout that, after each measure pass, writes its measured height into the owning
 * activity's mTrueWindowHeight. When that height grows, it schedules a layout refresh on the
 * activity 100 ms later. When it shrinks, it does so only in landscape. mActivity must be set
 * before the first measure pass, because onMeasure dereferences it with no null check.
 */
package com.quanetro.launcher;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LauncherLayout extends RelativeLayout {
	
	/**
	 * Must be assigned before layout runs; onMeasure reads its mOrientation and both reads and
	 * writes its mTrueWindowHeight.
	 */
	public LauncherActivity mActivity = null;
	
	public LauncherLayout(Context context) {
		super(context);
	}

	public LauncherLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LauncherLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Saved before it is overwritten so growth or shrinkage can be detected; an unchanged
		// height schedules nothing.
		int previousWindowHeight = mActivity.mTrueWindowHeight;
		
		mActivity.mTrueWindowHeight = this.getMeasuredHeight();
		
		if (previousWindowHeight < mActivity.mTrueWindowHeight) {
			// the window has gotten taller - refresh the layout
			this.postDelayed(new Runnable(){
				public void run() {
					mActivity.updateMainLayoutForCurrentConfiguration();
				}}, 100);
		}
		else if (previousWindowHeight > mActivity.mTrueWindowHeight) {
			// the window has gotten shorter - refresh the layout when in landscape
			if (mActivity.mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.postDelayed(new Runnable(){
					public void run() {
						mActivity.updateMainLayoutForCurrentConfiguration();
					}}, 100);
			}
		}
	}
	
}
