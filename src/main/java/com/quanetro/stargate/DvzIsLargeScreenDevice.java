package com.quanetro.stargate;

import android.app.Activity;
import android.content.res.Configuration;

public class DvzIsLargeScreenDevice 
{
	// Return true if the current device is a large screen (or larger) device.
	public boolean IsLargeScreenDevice(Activity activity)
	{
		// Masking keeps only the size bits of screenLayout. Size constants rise with screen size,
		// so >= LARGE also matches XLARGE.
		int iScreenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (iScreenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) ;
	}
}
