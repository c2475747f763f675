/*
 * Shows the directories and files under the external storage root, lets the user walk into folders
 * and back up, and hands the caller a directory or file URI through setResult before finishing.
 * onCreate fixes the static ROOT, builds FileBrowserParams from an ACTION_BROWSE or
 * ACTION_GET_CONTENT intent, and opens the last directory or ROOT. Each navigation then goes
 * through displayDirectory, which fills mCurrentDir and mCurrentDirFiles; the click, back and
 * adapter code all read these two fields. FileTypeFilter decides which entries are listed and
 * FileComparator their order. A media receiver warns and then finishes or reloads the list when
 * the storage state changes.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * Lists the files under the shared external storage root and returns either a chosen directory or,
 * from the root, the last email directory through setResult; in chooser mode it returns a chosen
 * file. It runs in one of three modes taken from FileBrowserParams.
 */
public class FileBrowserActivity extends ListActivity
{
	/**
	 * Result code used for a chosen file when the activity was not started with
	 * ACTION_GET_CONTENT; a GET_CONTENT caller gets RESULT_OK instead.
	 */
	public static final int BROWSE_RESULT_SELECTION = Activity.RESULT_FIRST_USER + 1;
	/**
	 * Result code for a chosen directory, sent both by the folder select button and by BACK at the
	 * root.
	 */
	public static final int BROWSE_RESULT_SAVEAS_DIR = Activity.RESULT_FIRST_USER + 2;
	/**
	 * Intent action that makes onCreate read the full parameter set from the intent extras.
	 */
	public static String ACTION_BROWSE = "com.quanetro.dxtg.common.android.ACTION_BROWSE";
	
	private FileBrowserParams mBrowseParams;
	private RecognitionHelper mRecognitionHelper;
	private File mCurrentDir;
	/**
	 * Entries of mCurrentDir in display order, with the up entry at index 0 whenever mCurrentDir
	 * is not ROOT; list row ids index straight into it.
	 */
	private File[] mCurrentDirFiles;
	private FileComparator mSortHelper;
	private FileMediaBroadcastReceiver mMediaBroadcastReceiver;

	private Bitmap mUpIcon, mFolderIcon, mSDCardIcon, mLocalDiskIcon;

	private FileTypeFilter mFileTypeFilter;
	private Resources mResources;
	
	/**
	 * Absolute external storage path, always ending in '/' after set_root, so it can be compared
	 * with slash-terminated paths using equals.
	 */
	private static String ROOT;
	
    /** Creates a custom list adapter to display file list */
    public void onCreate(Bundle savedInstanceState)
    {
        // set_root must run before the intent is read, because the ACTION_GET_CONTENT branch
        // passes ROOT as the starting directory.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.browser_main);
        
        mResources = getResources();
        
        set_root();
        
		Intent intent = getIntent();
		if(intent != null && intent.getAction() != null && 
				intent.getAction().equals(ACTION_BROWSE))
		{
			mRecognitionHelper = new RecognitionHelper(this);
			mBrowseParams = new FileBrowserParams();
			mBrowseParams.deserializeFromIntent(intent);
			// The filter keeps its own copy of the extensions, so later changes to mBrowseParams
			// do not change what is listed.
			mFileTypeFilter = new FileTypeFilter(mBrowseParams.supportedExtensions, mBrowseParams.browseMode);
			mSortHelper = new FileComparator();
		}
		else if(intent != null && intent.getAction() != null &&
				intent.getAction().equals(Intent.ACTION_GET_CONTENT) )
		{
			mRecognitionHelper = new RecognitionHelper(this);
			mBrowseParams = new FileBrowserParams(mRecognitionHelper.getSupportedExtensions(), ROOT, null);
			mBrowseParams.setBrowseMode(FileBrowserParams.BROWSE_MODE_CHOOSER);
			mFileTypeFilter = new FileTypeFilter(mBrowseParams.supportedExtensions, mBrowseParams.browseMode);
			mSortHelper = new FileComparator();
		}

		mUpIcon = BitmapFactory.decodeResource(mResources, R.drawable.folder_go);
		mFolderIcon = BitmapFactory.decodeResource(mResources, R.drawable.folder);
		mSDCardIcon = BitmapFactory.decodeResource(mResources, R.drawable.sdcard_20x22);
		
		// Only save-as-directory mode shows the button that returns the current folder.
		if(mBrowseParams.browseMode == FileBrowserParams.BROWSE_MODE_SAVEAS_DIR)
		{
			Button folder_select_button = (Button) findViewById(R.id.browser_folder_select_id);
			folder_select_button.setVisibility(View.VISIBLE);
			folder_select_button.setOnClickListener(mFolderSelectionListener);
		}

		// Try to go to the last specified directory, otherwise just go to the root directory.
		boolean lastDirExists = false;

		// A missing or empty last directory, or one that no longer exists, falls back to ROOT.
		if(mBrowseParams.lastDirectory != null && mBrowseParams.lastDirectory.length() > 0)
		{
			File test = get_file_instance(mBrowseParams.lastDirectory);
			lastDirExists = test.exists();
		}

		if(lastDirExists)
			displayDirectory(get_file_instance(mBrowseParams.lastDirectory));
		else
			displayDirectory(get_file_instance(ROOT));
		
		// The list's empty view shows the no-card message in place of the layout's default empty
		// text.
		if(! FileStringUtils.isSDCardAvailable(true))
		{
			TextView tv = (TextView)findViewById(android.R.id.empty);
			tv.setText(R.string.STR_NO_SDCARD);
		}

		// Register an SD card media unmount broadcast receiver so we can
		// finish up if the user removes the card.
		mMediaBroadcastReceiver = new FileMediaBroadcastReceiver(this);
		// The filter covers mount and unmount style media actions under the file scheme; see
		// getRegistrationFilter.
		IntentFilter filter = mMediaBroadcastReceiver.getRegistrationFilter();
		registerReceiver(mMediaBroadcastReceiver, filter);
    }
    
	/**
	 * Called when physical configuration is changed, ie. landscape or portrait.
	 */
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		// make sure we call the parent class's implementation.
		super.onConfigurationChanged(newConfig);
	}

    /** cleanup */
    @Override
    protected void onDestroy()
    {
		// Unregister the SD card media receiver.
		try
		{
			// The receiver is only created near the end of onCreate, so it may still be null here;
			// any error while unregistering is printed and ignored so super.onDestroy still runs.
			if(mMediaBroadcastReceiver != null)
				unregisterReceiver(mMediaBroadcastReceiver);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		super.onDestroy();
    }
	
    /** handle item clicks */
    @Override
    protected void onListItemClick (ListView list, View v, int position, long id) 
    {
        // The id equals the position in mCurrentDirFiles, and index 0 is the up entry when there
        // is one. Clicking it opens the parent, and in chooser mode clicking a plain file returns it.
        File selectedFile = mCurrentDirFiles[(int)id];
        // Directories open in place. A plain file does nothing unless the mode is chooser, where
        // its file URI is returned with the code matching how the activity was started.
        if(selectedFile.isDirectory())
        	displayDirectory(selectedFile);
        else if(mBrowseParams.browseMode == FileBrowserParams.BROWSE_MODE_CHOOSER)
        {
        	Intent intent = new Intent();
        	intent.setData(Uri.fromFile(selectedFile));
        	boolean getContent = Intent.ACTION_GET_CONTENT.equals(getIntent().getAction());
        	setResult(getContent ? Activity.RESULT_OK : BROWSE_RESULT_SELECTION, intent);
        	finish();
        }
    }

    /** Use BACK key to navigate through the folders */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
    	// BACK is consumed here, returning true, so the framework does not also close the
    	// activity; all other keys go to the default handling.
    	boolean result = true;
    	
    	switch(keyCode)
    	{
    	case KeyEvent.KEYCODE_BACK:
    		onBackPressed();
    		break;
    	default:
    		result = super.onKeyDown(keyCode, keyEvent);
    		break;
    	}
    	return result;
    }
    
    /** Handle back button**/
    @Override
    public void onBackPressed() {
    	// mCurrentDir's path gets a trailing '/' so it can be compared with ROOT; for example,
    	// "/sdcard" becomes "/sdcard/" and matches a ROOT of "/sdcard/".
    	String path = mCurrentDir.getPath();
    	if (path.charAt(path.length() - 1) != '/')
    		path += '/';
    
    	// Below the root, BACK opens entry 0, the up entry that displayDirectory adds as the
    	// parent directory.
    	if(!path.equals(ROOT))
    	{
    		// There should always be an "up" pointer, so get the first file.
    		File file = mCurrentDirFiles[0];
       		
            if(file.isDirectory())
               	displayDirectory(file);
    	}
    	else
    	{
    		// At the root, return the last browsed email directory
    		SharedPreferences sp = getSharedPreferences("StargatePrefs", MODE_PRIVATE);
    		// The saved value is read from the private StargatePrefs store and sent back as a file
    		// URI under BROWSE_RESULT_SAVEAS_DIR.
    		String emailTempPath = sp.getString("email_last_browsed_dir", null);
    		
    		Intent intent = new Intent();
    		intent.setData(Uri.parse("file://" + emailTempPath));
    		setResult(BROWSE_RESULT_SAVEAS_DIR, intent);
    		finish();
    	}
    	
    }
    
    /** OnClickListener for folder selection button */
    private View.OnClickListener mFolderSelectionListener = new View.OnClickListener()
    {
		public void onClick(View v) 
		{
            if(mBrowseParams.browseMode == FileBrowserParams.BROWSE_MODE_SAVEAS_DIR)
            {
            	String dir = mCurrentDir.getAbsolutePath();
            	
            	if(dir.charAt(dir.length()-1) != '/')
            	{
            		dir = dir + '/';
            	}
            	
            	Intent intent = new Intent();
            	intent.setData(Uri.parse("file://" + dir));
            	setResult(BROWSE_RESULT_SAVEAS_DIR, intent);
            	FileBrowserActivity.this.finish();
            }
		}
    };

    /**
     * Switches mCurrentDir to dir, lists it through mFileTypeFilter, sorts with directories first,
     * adds the up entry unless dir is ROOT, and installs a new adapter over the result.
     */
    private void displayDirectory(File dir)
    {
    	File[] files;
    	mCurrentDir = dir;
    	String path = mCurrentDir.getPath();
    	if (path.charAt(path.length() - 1) != '/')
    		path += '/';

    	// listFiles returns null when dir cannot be read or is not a directory, so that case
    	// becomes an empty list.
    	files = dir.listFiles(mFileTypeFilter);

    	if (files == null)
    		files = new File[0];

    	Arrays.sort(files, mSortHelper);
    	
    	// If not the root, add go-up entry.
    	if(!path.equals(ROOT))
    	{
    		// The sorted entries shift by one so that index 0 can hold the parent; onBackPressed
    		// and the adapter both rely on that slot.
    		File[] mw = new File[files.length + 1];
    		System.arraycopy(files, 0, mw, 1, files.length);
    		
    		// add up entry
    		mw[0] = get_file_instance(dir.getParent());
    		mCurrentDirFiles = mw;
    		setListAdapter(new BrowserListAdapter(this, mCurrentDirFiles, true));
    	}
    	else // root
    	{
    		mCurrentDirFiles = files;
    		setListAdapter(new BrowserListAdapter(this, mCurrentDirFiles, false));
    	}

    	// In save-as-directory mode the title shows the slash-terminated path of the folder being
    	// viewed.
    	if (mBrowseParams.browseMode == FileBrowserParams.BROWSE_MODE_SAVEAS_DIR)
    		setTitle(path);
    }

    // Creates a plain file object for the given path.
    private File get_file_instance(String path)
    {
    	return new File(path);
    }
    /**
     * Sets the shared static ROOT and appends '/' when missing, e.g. "/sdcard" becomes "/sdcard/".
     */
    private void set_root()
    {
    	ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
        if(!(ROOT.lastIndexOf('/') == ROOT.length() - 1))
        	ROOT += "/";
    }
    
    /** List adapter for showing BROWSER title and list of files in
     * the directories
     */
    private class BrowserListAdapter extends BaseAdapter
    {
    	/**
    	 * The adapter holds the same array as mCurrentDirFiles, so positions here and ids in
    	 * onListItemClick point to the same File.
    	 */
    	private LayoutInflater mInflater;
    	private File[] mFiles;
    	private boolean mHasUpDirectory;
    	
    	public BrowserListAdapter(Context context, File[] files, boolean hasUp)
    	{
    		super();   		
    		
    		// Cache the LayoutInflate to avoid asking for a new one each time
    		mInflater = LayoutInflater.from(context);
    		mFiles = files;
    		mHasUpDirectory = hasUp;
    	}
    	
    	public int getCount()
    	{
    		return mFiles.length;
    	}
    	
    	/**
    	 * Both getItem and getItemId return the position itself; onListItemClick uses that id as
    	 * the array index.
    	 */
    	public Object getItem(int position)
    	{
    		return position;
    	}
    	
    	public long getItemId(int position)
    	{
    		return position;
    	}
    	 
    	/**
    	 * Rows are recycled through ViewHolder tags. The up row, folders and files each fill the
    	 * four views differently, and every branch sets each field again, so a reused row keeps no
    	 * stale text.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    		ViewHolder holder;
    		if(convertView == null)
    		{
    			convertView = mInflater.inflate(R.layout.browser_list_item, null);
    			holder = new ViewHolder();
    			holder.file_icon = (ImageView) convertView.findViewById(R.id.browser_list_item_file_icon_id);
    			holder.file_path = (TextView) convertView.findViewById(R.id.browser_list_item_file_name_id);
    			holder.file_info = (TextView) convertView.findViewById(R.id.browser_list_item_file_info_id);
    			holder.file_size = (TextView) convertView.findViewById(R.id.browser_list_item_file_size_id);
    			convertView.setTag(holder);
    		}
    		else
    		{   			
    			holder = (ViewHolder) convertView.getTag();
    		}
    		
    		// Bind the data efficiently with the holder
    		File file = mFiles[position];
    		
    		if(mHasUpDirectory && position == 0)
    		{
    			holder.file_icon.setImageBitmap(mUpIcon);
    			holder.file_path.setText(mResources.getString(R.string.STR_UP));
    			holder.file_size.setText("");
    			// Shows the parent path: a trailing '/' is dropped, then the text is cut after the
    			// last '/', so "/sdcard/Docs/" becomes "/sdcard/Docs" and then "/sdcard/".
    			String path = mCurrentDir.getPath();
    			if(path.charAt(path.length() - 1) == '/')
    				path = path.substring(0, path.length() - 1);
    			path = path.substring(0, path.lastIndexOf('/') + 1);
    			holder.file_info.setText(path);
    			holder.file_info.setTextColor(Color.BLACK);
    		}
    		else
    		{
    			// A folder shows its slash-terminated path and no size; a VirtualFile swaps in its
    			// own icon.
    			if(file.isDirectory())
    			{
    				holder.file_icon.setImageBitmap(mFolderIcon);
    				
                	String path = file.getPath();
                	if (path.charAt(path.length() - 1) != '/')
                		path += '/';
    				holder.file_info.setText(path);
    				holder.file_info.setTextColor(Color.BLACK);
    				holder.file_size.setText("");
    				
    				if(file instanceof VirtualFile)
    				{
    					// use the virtual file's icon
    					holder.file_icon.setImageBitmap(((VirtualFile)file).getIcon());
    				}
    			}
    			else
    			{    				
                    // A plain file shows the icon RecognitionHelper gives for its name, a
                    // formatted size, and a last-modified stamp built from a long locale date plus
                    // the device's time format.
                    holder.file_icon.setImageBitmap(mRecognitionHelper.getFileIcon(file.getName()));
    				
    				// Size
                	long size = mFiles[position].length();
                	holder.file_size.setText(FileStringUtils.getFileSizeString(size, true));

                	Date modified = new Date();
                	modified.setTime(file.lastModified());
                	DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
                	DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(FileBrowserActivity.this);
                	String date_modified = dateFormat.format(modified) + " " + timeFormat.format(modified);
                	holder.file_info.setText(date_modified);
                	
                	// Even and odd rows use different grays for the size and date text, matching
                	// the alternating row backgrounds set below.
                	if (position % 2 == 0)
                	{
                		holder.file_size.setTextColor(Color.GRAY);
                		holder.file_info.setTextColor(Color.GRAY);
                	}
                	else
                	{
                		holder.file_size.setTextColor(mResources.getColor(R.color.alternate_gray_text));
                		holder.file_info.setTextColor(mResources.getColor(R.color.alternate_gray_text));
                	}
    			}

                // Filename
    			// if file type vfile, use display name;else, use its actual filename
            	holder.file_path.setText(mFiles[position].getName());
            	
            	if(file instanceof VirtualFile)
            	{
            		holder.file_path.setText(((VirtualFile)file).getDisplayName(mFiles[position].getName()));
            	}
    		}

        	// The background is set on every row view because recycled views may have held the
        	// other parity.
        	if (position % 2 == 0) // every even row, transparent background
        	{
        		convertView.setBackgroundColor(Color.TRANSPARENT);
        	}
        	else // . . . and every odd row, alternate background
        	{
        		convertView.setBackgroundResource(R.drawable.browser_list_item_alternate_background);
        	}

    		return convertView;
    	}
    	
    	/**
    	 * Use to cache views within the ListView.
    	 */
    	private class ViewHolder 
    	{
    		ImageView file_icon;
    		TextView file_path;
    		TextView file_info;
    		TextView file_size;
    	}
    }
    
    /**
     * Orders directories before files and otherwise compares full paths ignoring case; in one
     * folder that sorts by name, so "a.txt" comes before "B.txt".
     */
    private class FileComparator implements Comparator<Object>
    {
    	public int compare(Object arg0, Object arg1)
    	{
    		int comparison = 0;
    		File f1 = (File)arg0;
    		File f2 = (File)arg1;
    		
    		// Compare at directory level first, then files, then do alphabetical sort.
    		if(f1.isDirectory() && !f2.isDirectory())
    			comparison = -1;
    		else if(!f1.isDirectory() && f2.isDirectory())
    			comparison = 1;
    		else 
    			comparison = f1.getPath().compareToIgnoreCase(f2.getPath());

    		return comparison;
    	}
    }
    
    /**
     * A File that treats ROOT as a directory whose children are the storage roots from
     * FileStringUtils, and gives those roots a special icon, name and ROOT as parent.
     */
    private class VirtualFile extends File
    {
    	private String mDisplayName;
    	private boolean mIsRoot;
    	
    	public VirtualFile(String filepath)
    	{
    		super(filepath);

    		// Only an exact match with the slash-terminated ROOT marks the root, so a path without
    		// the trailing '/' is handled as an ordinary directory.
    		if(filepath.equals(ROOT))
    		{
    			mIsRoot = true;
    		}
    	}
    	
    	public boolean isDirectory()
    	{
    		return (mIsRoot)? true: super.isDirectory();
    	}
    	
    	/**
    	 * The root lists the storage roots without applying the filter; other directories list the
    	 * filtered children and wrap each one so the virtual behaviour carries down the tree.
    	 */
    	public File[] listFiles(FileFilter filter)
    	{
    		if(mIsRoot)
    		{
    			// Create VirtualFile objects for the special list of SD card root folder.
    			Vector<String> roots = FileStringUtils.getBrowsableDocumentStorageRoots();
    			VirtualFile[] subs = new VirtualFile[roots.size()];
    			
    			for(int i = 0; i < roots.size(); i++)
    			{
    				subs[i] = new VirtualFile(roots.elementAt(i));
    			}
    			
    			return subs;
    		}
    		else
    		{
    			File[] subs = super.listFiles(filter);
    			VirtualFile[] subs2 = new VirtualFile[subs.length];
    			for(int i = 0; i < subs.length; i++)
    			{
    				subs2[i] = new VirtualFile(subs[i].getPath());
    			}
    			return subs2;
    		}
    	}
    	
    	/**
    	 * Returning ROOT for a storage root makes the up entry lead back to the virtual root list
    	 * and not to the real filesystem parent.
    	 */
    	public String getParent()
    	{
    		return isDirectRootChild()? ROOT: super.getParent();
    	}
    	
    	public Bitmap getIcon()
    	{
    		Bitmap bitmap = null;
    		
    		if(isDirectory())
    		{
    			// The storage root equal to FileStringUtils.getBrowsableDocumentStorageRoot(1)
    			// gets the SD card icon; any other storage root gets mLocalDiskIcon.
    			if(isDirectRootChild())
    			{
    				String path = FileStringUtils.getBrowsableDocumentStorageRoot(1);    			
    				bitmap = (path.equals(getTerminatedPath()))? mSDCardIcon: mLocalDiskIcon;
    			}
    			else
    			{
    				bitmap = mFolderIcon;
    			}
    		}
    		else
    		{
    			bitmap = mRecognitionHelper.getFileIcon(this.getName());
    		}
    		
    		return bitmap;
    	}

    	/**
    	 * Storage roots are shown as the SD card or local disk label, chosen by the same index-1
    	 * root test as getIcon; any other file keeps defaultName.
    	 */
    	public String getDisplayName(String defaultName)
    	{
    		String name = defaultName;
    		
    		if(isDirectory() && isDirectRootChild())
    		{
    			String path = FileStringUtils.getBrowsableDocumentStorageRoot(1);
    			name = (path.equals(getTerminatedPath()))?
    					mResources.getString(R.string.STR_SDCARD):
    						mResources.getString(R.string.STR_LOCALDISK);
    		}
    		
    		return name;
    	}

    	/**
    	 * Compares the slash-terminated path with each entry of the storage root list using exact
    	 * string equality, so an entry only matches a directory when it is written with a trailing
    	 * '/'.
    	 */
    	private boolean isDirectRootChild()
    	{
    		Vector<String> roots = FileStringUtils.getBrowsableDocumentStorageRoots();
    		boolean isRootChild = false;
    		
    		for(int i = 0; i < roots.size(); i++)
    		{
    			String path = getTerminatedPath();
    			if(roots.elementAt(i).equals(path))
    			{
    				isRootChild = true;
    				break;
    			}
    		}
    		
    		return isRootChild;
    	}
    	
    	/**
    	 * java.io.File drops trailing separators from getPath, so directories get a '/' appended
    	 * here to match the slash-terminated form used by ROOT and the storage roots.
    	 */
    	private String getTerminatedPath()
    	{
    		String path = getPath();
			if(isDirectory() && path.charAt(path.length() -1) != '/')
			{
				path += '/';
			}
			
			return path;
    	}
    }
    
   /**
    * Reacts to storage mount changes while the browser is open; it is registered in onCreate and
    * unregistered in onDestroy.
    */
   class FileMediaBroadcastReceiver extends BroadcastReceiver
   {
	   private Context mContext;
	   /**
	    * Set while an alert is up, so a burst of media broadcasts shows only one dialog.
	    */
	   private boolean showingDialog;
	   
	   FileMediaBroadcastReceiver(Context ctx)
	   {
		   mContext = ctx;
	   }
	   
	   IntentFilter getRegistrationFilter()
	   {
		   IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED); // File System Unavailable
		   filter.addAction(Intent.ACTION_MEDIA_MOUNTED); // File System Becomes Available
		   filter.addAction(Intent.ACTION_MEDIA_REMOVED); // File System Unavailable - notify with non-rooted filesystems
		   filter.addAction(Intent.ACTION_MEDIA_SHARED); // File System Unavailable
		   filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL); // File System may not exist anymore, but don't know for sure
		   filter.addAction(Intent.ACTION_MEDIA_EJECT);
		   filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE); // File System cannot be mounted 
		   // Media broadcasts carry a file URI for the mount point, so without this scheme the
		   // filter would not match them.
		   filter.addDataScheme("file");
			
		   return filter;
	   }
		
	   @Override
	   public void onReceive(Context context, Intent intent) 
	   {
		   // Warn if document storage became unavailable, otherwise refresh the list.
		   if (!FileStringUtils.isDocumentStorageAvailable())
		   {
			   // Chooses the message from the external storage state: shared storage and unmounted
			   // or unmountable storage get their own texts, and removed, bad removal or any other
			   // state gets the no-card text.
			   String state = Environment.getExternalStorageState();
			   if(state.equals(Environment.MEDIA_REMOVED) || 
					   state.equals(Environment.MEDIA_BAD_REMOVAL))
			   {
				   showDialogAndFinish(R.string.STR_NO_SDCARD);
			   }
			   else if(state.equals(Environment.MEDIA_SHARED))
			   {
				   showDialogAndFinish(R.string.STR_SHARED_SDCARD);
			   }
			   else if(state.equals(Environment.MEDIA_UNMOUNTED) ||
					   state.equals(Environment.MEDIA_UNMOUNTABLE))
			   {
				   showDialogAndFinish(R.string.STR_UNMOUNTED_SDCARD);
			   }
			   else
			   {
				   showDialogAndFinish(R.string.STR_NO_SDCARD);
			   }
		   }
		   else
		   {
			   refreshDirectoryList();
		   }
	   }
	   
	   /**
	    * When the user dismisses the alert, availability is checked again: the activity finishes
	    * if storage is still gone, otherwise the list reloads and a later broadcast may show a new
	    * dialog.
	    */
	   protected void showDialogAndFinish(int resource)
	   {
		   if (!showingDialog)
		   {
			   showingDialog = true;
			   SimpleDialog.alert(mContext, mContext.getResources().getString(resource), new SimpleDialog.OnDismissListener() {
				   public void onDismiss() {
					   if (!FileStringUtils.isDocumentStorageAvailable())
					   {
						   finish();
					   }
					   else
					   {
						   refreshDirectoryList();
					   }
					   showingDialog = false;
				   }
			   });
		   }
	   }

	   /**
	    * Stays in the current directory if it still exists after the change, otherwise returns to
	    * ROOT.
	    */
	   private void refreshDirectoryList()
	   {
		   // Try to stay in the current directory, otherwise just go to the root directory.
		   boolean lastDirExists = false;
		   File lastDirFile;
 
		   lastDirFile = get_file_instance(mCurrentDir.getAbsolutePath());
		   lastDirExists = lastDirFile.exists();

		   if(lastDirExists)
			   displayDirectory(get_file_instance(mCurrentDir.getAbsolutePath()));
		   else
			   displayDirectory(get_file_instance(ROOT));
	   }
	   
   }

   /**
    * Hides hidden entries and always lets directories through. In save-as-directory mode it
    * rejects every plain file; in the other modes it keeps only files whose extension matches one
    * of the given ones, ignoring case.
    */
   private static class FileTypeFilter implements FileFilter
   {
	   String[] mExtensions;
	   int mNumExtensions;
	   int mBrowseMode;
	   
	   FileTypeFilter(String[] extenstions, int browseMode)
	   {
		   // A null extensions array throws here; FileBrowserParams always supplies a non-null
		   // array.
		   mExtensions = new String[extenstions.length];
		   for(int i = 0; i < extenstions.length; i++)
		   {
			   mExtensions[i] = new String(extenstions[i]);
		   }
		   mNumExtensions = extenstions.length;
		   mBrowseMode = browseMode;
	   }
	   
	   public boolean accept(File file)
	   {
		   boolean ok = false;
		   
		   if(file.isHidden())
			   return false;
		   
		   if(file.isDirectory())
			   return true;

		   if(mBrowseMode == FileBrowserParams.BROWSE_MODE_SAVEAS_DIR)
			   return false;
		   
		   String name = file.getName();
		   int len = name.length();
		   
		   // Test the file extension against the specified filter.
		   for(int i = 0; i < mNumExtensions; i++)
		   {
			   int elen = mExtensions[i].length();
			   int dpos = name.lastIndexOf('.');
			   
			   // Extensions must include the dot. For "Report.PDF" with ".pdf", len is 10, dpos is
			   // 6 and elen is 4, so 6 equals 10 minus 4 and ".PDF" matches. Given "pdf", dpos 6
			   // never equals 7, so it never matches; dpos > 0 also rejects names like ".pdf".
			   if(dpos > 0 && dpos == len - elen && 
					   name.substring(dpos).equalsIgnoreCase(mExtensions[i]))
			   {
				   return true;
			   }
		   }

		   return ok;
	   }
   }
}
