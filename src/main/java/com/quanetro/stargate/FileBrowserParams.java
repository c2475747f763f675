/*
 * Carries the browser's settings (allowed extensions, starting directory, browse mode and title
 * id) and writes them to or reads them from intent extras. serializeToIntent and
 * deserializeFromIntent share the same key names.
 */
package com.quanetro.stargate;

import android.content.Intent;

public class FileBrowserParams
{
	public static final int BROWSE_MODE_DEFAULT = 0;
	public static final int BROWSE_MODE_SAVEAS_DIR = 1;
	public static final int BROWSE_MODE_CHOOSER = 2;
	
	private static String LAST_DIR = "LASTDIR";
	private static String EXT_COUNT = "EXTCOUNT";
	private static String EXT_BASE = "EXT";
	private static String BROWSE_MODE = "MODE";
	private static String APP_TITLE_ID = "APPTITLE";
	
	String[] supportedExtensions;
	String lastDirectory;
	int browseMode;	
	public String applicationTitle;

	/**
	 * A null extensions array becomes an empty one, so a filter built from these parameters shows
	 * only directories.
	 */
	public FileBrowserParams(String[] extensions, String last_dir, String apptitle_id)
	{
		supportedExtensions = new String[0];
		lastDirectory = null;
		browseMode = BROWSE_MODE_DEFAULT;
		
		if(extensions != null)
			supportedExtensions = extensions;
		
		lastDirectory = last_dir;
		applicationTitle = apptitle_id;
	}
	
	public FileBrowserParams()
	{
		supportedExtensions = new String[0];
		lastDirectory = null;
		browseMode = BROWSE_MODE_DEFAULT;
	}
	
	public void setBrowseMode(int newMode)
	{
		browseMode = newMode;
	}
	
	public void serializeToIntent(Intent intent)
	{
		intent.putExtra(LAST_DIR, lastDirectory);
		intent.putExtra(EXT_COUNT, supportedExtensions.length);
		for(int i = 0; i < supportedExtensions.length; i++)
		{
			// Each extension goes under its own key, "EXT0", "EXT1" and so on, and EXT_COUNT tells
			// the reader how many keys to fetch.
			intent.putExtra(EXT_BASE + Integer.toString(i), supportedExtensions[i]);
		}
		intent.putExtra(BROWSE_MODE, browseMode);
		intent.putExtra(APP_TITLE_ID, applicationTitle);
	}
	
	public void deserializeFromIntent(Intent intent)
	{
		lastDirectory = intent.getStringExtra(LAST_DIR);
		// A missing count yields no extensions. A missing mode becomes 0, which is
		// BROWSE_MODE_DEFAULT.
		int c = intent.getIntExtra(EXT_COUNT, 0);
		supportedExtensions = new String[c];
		for(int i = 0; i < c; i++)
		{
			supportedExtensions[i] = intent.getStringExtra(EXT_BASE + Integer.toString(i));
		}
		browseMode = intent.getIntExtra(BROWSE_MODE, 0);
		applicationTitle = intent.getStringExtra(APP_TITLE_ID);
	}
}
