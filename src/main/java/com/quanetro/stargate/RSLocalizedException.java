/*
 * Unchecked exception that looks up its message from a string resource each time getMessage is
 * called. Without Resources, or when the lookup throws, it returns a fixed fallback text.
 */
package com.quanetro.stargate;

import android.content.res.Resources;

public class RSLocalizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	protected int						mResId		= 0;
	private Resources mResources = null;

	public RSLocalizedException( int resId, Resources r) {
		super();
		
		mResId = resId;
		
		mResources = r;
	}
	
	public String getMessage()	{
		try {
			if (mResources != null)
				return mResources.getString( mResId );
			else
				return "Malformed RS Exception!"; 
		} catch(Throwable t) {
			return "Malformed RS Exception!";
		}
	}
	
}
