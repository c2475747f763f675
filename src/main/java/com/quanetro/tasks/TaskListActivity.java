/*
 * Shows the user's tasks from a content provider in a list, with sorting, showing or hiding
 * completed tasks, a combined filter-and-category picker, and per-row completion, priority, edit
 * and delete actions. onCreate restores the view settings from shared preferences, builds the
 * first cursor through initTaskListCursor and attaches TaskListAdapter, and onPause writes the
 * settings back. Each settings change, each provider notification and each resume goes through
 * initTaskListCursor, which calls getTaskListCursor with the current flags, category, sort order
 * and completed setting and swaps the new cursor into the adapter. Each row keeps a
 * TaskListItemWrapper in its tag, and the click and context-menu handlers read the task id from
 * it. When started to create a shortcut, the activity only returns the shortcut description and
 * finishes.
 */
package com.quanetro.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetro.launcher.LauncherActivity;
import com.quanetro.stargate.Preferences;
import com.quanetro.stargate.R;
import com.quanetro.stargate.RegistrationUserInfoScreenActivity;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stargate.SyncHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class TaskListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

	/**
	 * Used as the extra name inside the shortcut intent built by setupShortcut; the extra's value
	 * is a string resource id, not text.
	 */
	private static final String EXTRA_KEY = "com.quanetro.tasks.TaskListActivity";	
	
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the launcher round trip
	 * apart from the expiry screen with them.
	 */
	private static final int ACTIVITY_LAUNCH_STARGATE_VIEW = 128;
	private static final int ACTIVITY_EXPIRED_APP = 129;
	
	/**
	 * Options menu ids. The context menu ids below reuse the same numbers, which is fine because
	 * onOptionsItemSelected and onContextItemSelected each see only their own menu.
	 */
	private static final int NEW_MENU_ID = Menu.FIRST;
	private static final int COMPLETE_MENU_ID = Menu.FIRST + 1;
	private static final int VIEW_OPTIONS_MENU_ID = Menu.FIRST + 2;
	private static final int SHOW_COMPLETED_MENU_ID = Menu.FIRST + 3;	
	private static final int SETTINGS_MENU_ID = Menu.FIRST + 4;	
	
	private static final int COMPLETE_CONTEXT_MENU_ID = Menu.FIRST;
	private static final int EDIT_CONTEXT_MENU_ID = Menu.FIRST + 1;
	private static final int HIGH_CONTEXT_MENU_ID = Menu.FIRST + 2;
	private static final int NORMAL_CONTEXT_MENU_ID = Menu.FIRST + 3;
	private static final int LOW_CONTEXT_MENU_ID = Menu.FIRST + 4;
	private static final int DELETE_CONTEXT_MENU_ID = Menu.FIRST + 5;

	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog switches on them to build
	 * each dialog.
	 */
	private static final int DIALOG_CONFIRM_TASK_DELETE = 2;
	private static final int SORT_DIALOG = 1;
	private static final int DIALOG_CATEGORY_LIST = 3;	
	
	/**
	 * Positions in the filter dialog's list. They must match the order in which buildFilterList
	 * adds the fixed entries, and the categories follow at index 6 and later.
	 */
	private static final int FILTER_SELECT_ALL = 0;
	private static final int FILTER_SELECT_COMPLETED = 1;
	private static final int FILTER_SELECT_HIGH = 2;
	private static final int FILTER_SELECT_LOW = 3;	
	private static final int FILTER_SELECT_PAST_DUE = 4;
	private static final int FILTER_SELECT_DUE_TODAY = 5;

	// Filter Flags
	private static final int FLAG_FILTER_PAST_DUE = 1;
	/**
	 * Together with the past-due flag above, each filter is a separate bit, so getTaskListCursor
	 * tests each one with a mask. The filter dialog assigns exactly one flag at a time, for
	 * example 8 for the high-priority choice.
	 */
	private static final int FLAG_FILTER_DUE_TODAY = 1 << 1;
	private static final int FLAG_FILTER_LOW_PRIORITY = 1 << 2;	
	private static final int FLAG_FILTER_HIGH_PRIORITY = 1 << 3;	
	private static final int FLAG_FILTER_COMPLETED_ONLY = 1 << 4;
	private static final int FLAG_FILTER_CATEGORY = 1 << 5;
	
	
	// Sorting Orders
	static final String SUBJECT_ORDER = "subject COLLATE NOCASE";
	/**
	 * These strings go unchanged into the query as its ORDER BY clause. The subject is sorted
	 * case-insensitively, and priority is sorted descending so that high (2) comes before normal
	 * (1) and low (0).
	 */
	static final String DUEDATE_ORDER = "due_date ASC";
	static final String PRIORITY_ORDER = "priority DESC";	
	
	static final String DEFAULT_SORT = DUEDATE_ORDER;

	// Time Zone information
	private TimeZone curTimeZone = TimeZone.getDefault();

		
    /**
     * The initial values here are replaced in onCreate by the stored preferences, and onPause
     * saves them again, so they persist across launches.
     */
    private boolean mShowCompletedItems = true;
	private String mCurrentSortOrder = SUBJECT_ORDER;	
	/**
	 * Holds the task chosen in the context menu until the user confirms. The confirm dialog is
	 * created once and reused, so its listener reads the id from this field at click time.
	 */
	private int mIdForDelete = 0;

	// Current Filter/Category Properties
	private int mCurrentFilter = FILTER_SELECT_ALL;
	/**
	 * Category ids kept in the same order as the category names in the filter list. A dialog index
	 * minus mFilterListCategoryOffset gives the position here.
	 */
	private ArrayList<Long> mCategoryIds = new ArrayList<Long>(20);
	/**
	 * Number of fixed entries that come before the categories in the filter list. buildFilterList
	 * sets it to 6 each time it rebuilds the list.
	 */
	private int mFilterListCategoryOffset = 0;
	
	
	/**
	 * The content resolver for every provider call in this activity; it is set in onCreate before
	 * any query runs.
	 */
	ContentResolver mCR = null;
	/**
	 * The cursor currently shown. It stays null until the first successful query, and
	 * providerChanged uses that to ignore notifications that arrive earlier.
	 */
	private Cursor mTaskListCursor = null;
	TaskListAdapter mTaskListAdapter = null;
	/**
	 * 0 means no category is chosen; getTaskListCursor then queries the all-tasks URI instead of a
	 * category URI.
	 */
	long mCurrentCategoryId = 0;
	
	/**
	 * The category button's TextView, looked up lazily by updateCategoryLabel.
	 */
	TextView mCategoryLabel= null;
	
	/**
	 * Short date format in the default locale, used for due dates other than today or tomorrow.
	 */
	DateFormat mDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent callingIntent = getIntent();
        String action = callingIntent.getAction();

        // In the shortcut path no layout is inflated; the activity returns the result set by
        // setupShortcut and ends at once.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action))
        {
            setupShortcut();
            finish();
        }else{
	        	        
	        // Reads the same keys that onPause writes, falling back to showing completed items,
	        // due-date order, no category and no filter.
	        SharedPreferences prefs = getSharedPreferences("StargatePrefs", 
					Context.MODE_PRIVATE);
	        
			mShowCompletedItems = prefs.getBoolean("prefs_tasks_show_completed", true);
			mCurrentSortOrder = prefs.getString("prefs_tasks_sort_order", DUEDATE_ORDER);		
			mCurrentCategoryId = prefs.getLong("prefs_tasks_current_category", 0);
			mCurrentFilter = prefs.getInt("prefs_tasks_current_filter", 0);
			
			mCR = getContentResolver();
			// The observer is registered in onResume and unregistered in onPause.
			
			setContentView(R.layout.task_list);
			// Must run after setContentView because it looks up the label view. It runs before the
			// first query because it resets mCurrentCategoryId to 0 when the stored category no
			// longer exists, which changes the URI initTaskListCursor queries.
			updateCategoryLabel();
			
			// On this first call the adapter is created, so this has to come before setAdapter
			// below.
			initTaskListCursor();
	
			ListView listView = (ListView) findViewById(R.id.TaskListView); 
			listView.setAdapter(mTaskListAdapter);
			listView.setOnItemClickListener(this);
			// Long-pressing a row builds its menu through onCreateContextMenu.
			registerForContextMenu(listView);
			
			// This button has the same id that updateCategoryLabel casts to a TextView, so the
			// filter button also shows the current filter's name.
			View V2 = (View)findViewById(R.id.task_list_category_button);
			V2.setOnClickListener(this);
					
			ImageButton newButton = (ImageButton)findViewById(R.id.task_new_task_button);
			newButton.setOnClickListener(this);
        }
    }
   
    
    protected void onPause() {
    	super.onPause();
    	
        // Uses the same keys as onCreate. commit writes synchronously, so the settings are stored
        // before the activity can be killed after pausing.
        SharedPreferences prefs = getSharedPreferences("StargatePrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean("prefs_tasks_show_completed", mShowCompletedItems);		
		editor.putString("prefs_tasks_sort_order", mCurrentSortOrder);
		editor.putLong("prefs_tasks_current_category", mCurrentCategoryId);
		editor.putInt("prefs_tasks_current_filter", mCurrentFilter);
		
		editor.commit();
		
		// Stops change notifications while the activity is in the background; the observer is
		// registered again in onResume.
		mCR.unregisterContentObserver(mObserver);
    }
    
	/**
	 * Event Handler for Resume the Activity
	 * 
	 */
	protected void onResume() {
		
		super.onResume();
		
		// do a low storage space check first before anything!
		if ( !StargateApp.isMinimumRequiredStorageAvailable() )
		{
			Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_SHORT).show();
			finish();
		}
		else if ( StargateApp.isAppExpired(this, true) )  // if the app has expired
		{
			// The expiry screen is started for a result, and onActivityResult finishes this
			// activity when it returns.
			StargateApp.LaunchAppExpiredActivity(this, ACTIVITY_EXPIRED_APP);
		}
		else if ( RegistrationUserInfoScreenActivity.displayRegistrationScreen(this) == false 
				&& SyncHandler.AreSettingsReadyForSync(this) )
		{
			// curTimeZone is captured when the activity is constructed. A different raw offset
			// means local midnight has moved, so the due-today and past-due bounds and the row
			// labels have to be rebuilt.
			if(curTimeZone.getRawOffset() != TimeZone.getDefault().getRawOffset())
			{
				// for demo software only
				if(Preferences.getBuildType(this) == 1 && StargateApp.isFullApplication(this) == false)
				{					
					StargateApp.displayDemoDaysRemainingDialog(this);
				}
				
				// Store the new zone so that the refresh happens only once for each change.
				curTimeZone = TimeZone.getDefault();
				providerChanged();
			}
			else if(Preferences.getBuildType(this) == 1 && StargateApp.isFullApplication(this) == false)
            {
	            StargateApp.displayDemoDaysRemainingDialog(this);
	            int startupActivity = StargateApp.determineStartupStatus(this);               	      
	            StargateApp.continueStartupSequence(this, false, startupActivity);
            }
            else
            {
        		int startupActivity = StargateApp.determineStartupStatus(this);             		        	  
        		StargateApp.continueStartupSequence(this, false, startupActivity);
            }
		}
		else
		{			
			// This branch is reached when the registration screen is still due or the sync
			// settings are not ready. The launcher's result comes back to onActivityResult, which
			// checks both conditions again.
			Intent intent = new Intent(this, LauncherActivity.class);
			// prevent the app history stack from being populated further
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			startActivityForResult(intent, ACTIVITY_LAUNCH_STARGATE_VIEW);
		}
		
		// Passing true also matches descendant URIs, so changes posted on single-task URIs reach
		// the observer too.
		mCR.registerContentObserver(Tasks.CONTENT_URI, true, mObserver);
	
		// Update the cursors and information display
		providerChanged();
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// After the launcher returns, the activity stays open only if registration is done and the
		// sync settings are ready.
		if(requestCode == ACTIVITY_LAUNCH_STARGATE_VIEW)
		{
			if ( RegistrationUserInfoScreenActivity.displayRegistrationScreen(this) ||
					SyncHandler.AreSettingsReadyForSync(this) == false )
			{
	            // Registration is still pending or sync settings are not ready, so quit this activity.
	            finish();
			}
		}
		else if (requestCode == ACTIVITY_EXPIRED_APP)
		{
			finish();
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
    
    /**
     * Builds the result for a create-shortcut request: an intent that starts this activity, plus
     * the shortcut's name and icon resource.
     */
    private void setupShortcut() {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, this.getClass().getName());
        shortcutIntent.putExtra(EXTRA_KEY, R.string.task_app_name);
        
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.tasks_shortcut_name));
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.shortcut_task_icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        setResult(RESULT_OK, intent);
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	// Only offer "complete" for tasks that are not completed yet
    	long completeDate = 0;
    	
    	if(menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo)
    	{    		
    		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo; 
    		
    		// adapterMenuInfo.id is the row id that the CursorAdapter takes from the cursor's _id
    		// column, which is the task id.
    		completeDate = GetTaskCompletedDate(adapterMenuInfo.id);
    	}

    	// A value of 0 means either not completed or not looked up (for example when the query
    	// failed), and in both cases the Complete item is offered.
    	if(completeDate == 0)
    	{
    		menu.add(Menu.NONE, COMPLETE_CONTEXT_MENU_ID, Menu.NONE, R.string.menu_complete_task);
    	}
    	menu.add(Menu.NONE, EDIT_CONTEXT_MENU_ID, Menu.NONE, R.string.menu_edit_task);
    	menu.add(Menu.NONE, HIGH_CONTEXT_MENU_ID, Menu.NONE, R.string.menu_priority_high_task);
    	menu.add(Menu.NONE, NORMAL_CONTEXT_MENU_ID, Menu.NONE, R.string.menu_priority_normal_task);
    	menu.add(Menu.NONE, LOW_CONTEXT_MENU_ID, Menu.NONE, R.string.menu_priority_low_task);    	
    	menu.add(Menu.NONE, DELETE_CONTEXT_MENU_ID, Menu.NONE, R.string.menu_delete_task);
    }
    
    
    public boolean onContextItemSelected(MenuItem item) 
    {
        // targetView is the long-pressed row, and its tag is the wrapper attached in newView.
        // currentItemId holds the task id from that row's latest bind.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        TaskListAdapter.TaskListItemWrapper viewItem = (TaskListAdapter.TaskListItemWrapper)menuInfo.targetView.getTag();        
                
    	switch (item.getItemId()) 
    	{
    		case COMPLETE_CONTEXT_MENU_ID:
    		
    			// Mark as complete
    			viewItem.getCompletionCheckBoxView().setChecked(true);
    			updateCompletionState(viewItem.currentItemId, true);
    			return true;
    			
    		case EDIT_CONTEXT_MENU_ID:
    		    			
    			switchToEditTask(viewItem.currentItemId);
    			return true;
    			
    		case HIGH_CONTEXT_MENU_ID:
    			
    			// Priorities are stored as 2 for high, 1 for normal and 0 for low, the same values
    			// the row icons and the priority filters test. The refresh lets a priority sort or
    			// filter pick up the change immediately.
    			updatePriority(viewItem.currentItemId, 2);
    			providerChanged();
    			return true;

    		case NORMAL_CONTEXT_MENU_ID:
    			
    			updatePriority(viewItem.currentItemId, 1);
    			providerChanged();
    			return true;    			
    			
    		case LOW_CONTEXT_MENU_ID:
 			
    			updatePriority(viewItem.currentItemId, 0);
    			providerChanged();
    			return true;
    			    			    			
    		case DELETE_CONTEXT_MENU_ID:
    			
    			// Confirm and delete the task
    			mIdForDelete = viewItem.currentItemId;
				// The dialog acts on the id saved in mIdForDelete just above.
				showDialog(DIALOG_CONFIRM_TASK_DELETE);
				return true;
    	}
    	
    	return super.onContextItemSelected(item);
    }
	
    
    /**
     * Queries only the completed column of one task and returns it, or 0 when the cursor is null
     * or the query or read throws. The cursor is closed in all of these cases.
     */
    private long GetTaskCompletedDate(long taskId)
    {
    	
    	Uri eventUri;
	
    	String[] projection = new String[]{"completed"};
    	
    	// Appends the task id as the last path segment of the single-item URI.
    	eventUri = ContentUris.withAppendedId(Tasks.CONTENT_ITEM_URI, taskId);
		long completeDate = 0;
		
		if(eventUri != null)
		{
			Cursor task = null;
			
			try
			{
				task = mCR.query(eventUri, projection, null, null, null);
				if(task != null)
				{
					task.moveToFirst();
					completeDate = (long)(task.getInt(task.getColumnIndex("completed")));
				}
			}
			catch(Exception ex)
			{
				// error getting the task. can occur if task no longer exists
			}
			finally
			{
				if(task != null)
				{
					task.close();	
				}
			}
		}
	
		return completeDate;
    }
	

    /**
     * Opens the editor with ACTION_EDIT but, unlike switchToEditTask, without a data URI.
     */
    public void createNewTask()
    {
    	Intent intent = new Intent(Intent.ACTION_EDIT);
    	
        intent.setClassName(this, EditTask.class.getName());
        startActivity(intent);
    }
    

    public void switchToEditTask(long taskId)
    {
    	Intent intent = new Intent(Intent.ACTION_EDIT);
    	
    	Uri eventUri;  
    	
    	// The item URI tells the editor which task to load.
    	eventUri = ContentUris.withAppendedId(Tasks.CONTENT_ITEM_URI, taskId);
    	
    	intent.setData(eventUri);
 	   
        intent.setClassName(this, EditTask.class.getName());
        startActivity(intent);
    }
	
	
    /**
     * The title and icon of the show-completed item set here are corrected in onPrepareOptionsMenu
     * each time the menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, NEW_MENU_ID, Menu.NONE, R.string.menu_new_task).setIcon(R.drawable.menu_new_task);
        menu.add(Menu.NONE, COMPLETE_MENU_ID, Menu.NONE, R.string.menu_task_Complete).setIcon(R.drawable.menu_mark_complete);        
        menu.add(Menu.NONE, VIEW_OPTIONS_MENU_ID, Menu.NONE, R.string.menu_view_options).setIcon(R.drawable.menu_sort_icon);
        menu.add(Menu.NONE, SHOW_COMPLETED_MENU_ID, Menu.NONE, R.string.menu_show_completed).setIcon(R.drawable.menu_show_completed);

        boolean result = super.onCreateOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        
        //Checks For Menu Items here
        ListView list = (ListView) findViewById(R.id.TaskListView);  
        // getSelectedView is non-null only when a row holds the list's selection, as with key or
        // trackball navigation. A plain tap does not select a row, so Complete is usually
        // disabled.
        View V = list.getSelectedView();

        menu.findItem(COMPLETE_MENU_ID).setEnabled(V != null);

        MenuItem completeMenuItem = menu.findItem(SHOW_COMPLETED_MENU_ID);
        if ( null != completeMenuItem )
        {
            // The item always offers the opposite of the current state: "hide" while completed
            // tasks are shown, and "show" while they are hidden.
            if (mShowCompletedItems)
            {
            		completeMenuItem.setTitle(R.string.menu_hide_completed);
            		completeMenuItem.setIcon(R.drawable.menu_hide_completed);            		
            }
            else
            {
            		completeMenuItem.setTitle(R.string.menu_show_completed);         
            		completeMenuItem.setIcon(R.drawable.menu_show_completed);            		
            }
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	
    		switch(item.getItemId())
    		{
    			case NEW_MENU_ID:
    			
    				createNewTask();
    				return true;
    				
    			case COMPLETE_MENU_ID:
    				
    				markSelectedAsCompleted();
    				return true;
    			
    			case VIEW_OPTIONS_MENU_ID:
    				
    				// The first showDialog call builds this dialog in onCreateDialog, and later
    				// calls reuse it.
    				showDialog(SORT_DIALOG);
    				return true;


    			case SHOW_COMPLETED_MENU_ID:
    				
    				showHideCompletedItems();
    				return true;
    				
    			case SETTINGS_MENU_ID:
    				
    				launchPreferences();
    				return true;
    		}
    		    
    		return super.onOptionsItemSelected(item);
    }
    
    protected Dialog onCreateDialog(int id) {
    	AlertDialog alert;
    	
    	switch (id)
    	{
	    	case SORT_DIALOG:
	        // The positions in the options array resource map to 0 due date, 1 subject and 2
	        // priority. Any other position keeps the current order, but the list is still queried
	        // again.
	        alert = new AlertDialog.Builder(this)
	            .setTitle(R.string.tasks_sortby_dialog_header)
	            .setItems(R.array.tasks_sort_options_array, new DialogInterface.OnClickListener() {
	                
	            	public void onClick(DialogInterface dialog, int which) {
	
                 	switch(which)
                 	{
                 		case 0:
                 			mCurrentSortOrder = DUEDATE_ORDER;
                 			break;
                 			
                 		case 1:
                 			mCurrentSortOrder = SUBJECT_ORDER;
                 			break;
                 			
                 		case 2:
                 			mCurrentSortOrder = PRIORITY_ORDER;
                 			break;	                 		
                 	
                 	}
                 	
                 	// Queries again with the new order. The choice is saved with the other
                 	// settings in onPause.
                 	initTaskListCursor();
	            }}).create();
	            return alert;
	        
	    	case DIALOG_CONFIRM_TASK_DELETE:
	    		 // On OK the provider delete and the refresh run inside a try block. An exception
	    		 // is logged with the task id and reported to the user in a toast, while Cancel
	    		 // does nothing.
	    		 return new AlertDialog.Builder(this)
	    	       .setIcon(R.drawable.alert_dialog_icon)
	    	       .setTitle(R.string.delete_task_dialog_title)
	    	       .setMessage(R.string.dialog_delete_task_dialog_confirm)
	    	       .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int whichButton) 
	    	           {
	    	    			try
	    	    			{
	    	    				deleteTask(mIdForDelete);
	    	    				// Refreshes right away instead of waiting for the observer.
	    	    				providerChanged();
	    	    			}
	    	    			catch(Exception ex)
	    	    			{
	    	    				((StargateApp)getApplication()).logV(1, 0, 2, "Failed to delete task : " + mIdForDelete);
	    	    				((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, ex.getStackTrace());
	    	    				Toast.makeText(TaskListActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();

	    	    			}
	    	           }
	    	       })
	    	       .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int whichButton) {
	    	        	   
	    	           }
	    	       })
	    	       .create();	    	       
	    	       
    		// The category button removes the cached dialog before showing it, so its list, and the
    		// mCategoryIds it depends on, reflect the categories at each display.
    		case DIALOG_CATEGORY_LIST:
    			
    			// Rebuilding the list also refills mCategoryIds and mFilterListCategoryOffset, so
    			// the indexes in the click handler below match the entries the user sees.
    			String[] cat = buildFilterList();
    			
	    		 return new AlertDialog.Builder(this)
	    	       .setTitle(R.string.tasks_filter_header_title)
	    	       .setItems(cat, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int which) 
	                   {
	                       // Cleared first so that only a category choice leaves a nonzero
	                       // category id and selects a category URI.
	                       mCurrentCategoryId = 0;
	                       
	                       if(which == FILTER_SELECT_ALL)
	                       {
	                    	   	mCurrentFilter = 0;	                    	   	
	                       }
	                       else if(which == FILTER_SELECT_COMPLETED)
	                       {
	                    	    mCurrentFilter = FLAG_FILTER_COMPLETED_ONLY;	                    	   		                    		                    	                    	   
	                       }
	                       else if(which == FILTER_SELECT_HIGH)
	                       {
	                    	    mCurrentFilter = FLAG_FILTER_HIGH_PRIORITY;		                    		                    	   
	                       }
	                       else if(which == FILTER_SELECT_LOW)
	                       {
	                    	    mCurrentFilter = FLAG_FILTER_LOW_PRIORITY;	                    	   		                    	   
	                       }
	                       else if(which == FILTER_SELECT_PAST_DUE)
	                       {
	                    	   	mCurrentFilter = FLAG_FILTER_PAST_DUE;	                    	   		                    	   
	                       }	                    	   
	                       else if(which == FILTER_SELECT_DUE_TODAY)
	                       {
	                    	    mCurrentFilter = FLAG_FILTER_DUE_TODAY;	                    	   		                    	   
	                       }
	                       else
	                       {		                    	   
        					   // For example, with 6 fixed entries, choosing index 7 gives
        					   // mCategoryIds.get(1), the second category in name order.
        					   mCurrentFilter = FLAG_FILTER_CATEGORY;
        					   mCurrentCategoryId = mCategoryIds.get(which - mFilterListCategoryOffset);	            						  	            					
	                       }
	                       
	                       // Queries with the new filter first, then updates the button text to
	                       // the chosen entry.
	                       initTaskListCursor();
	                       updateCategoryLabel();	                       
	                   }
	    	       })
	    	       .create();
	    	       	    	       
    	  default:
    		  
    			// Unknown ids produce no dialog.
    			alert = null;
    	}

    	return alert;
    }
    
    private void updateCategoryLabel()
    {
    	   // The view is looked up once and then kept in the field.
    	   if(mCategoryLabel == null)
    	   {
    		   mCategoryLabel = (TextView)findViewById(R.id.task_list_category_button);
    	   }	 
    	   
    	   // No filter is stored as 0, which equals FILTER_SELECT_ALL. That value is a dialog
    	   // position, and the comparison works only because both are 0.
    	   if(mCurrentFilter == FILTER_SELECT_ALL)
           {
        	   	mCategoryLabel.setText(R.string.tasks_all_categories);
           }
           else
           {
        	   // The category bit is tested first. Because the dialog stores a single flag, at
        	   // most one of these branches can match.
        	   if((mCurrentFilter & FLAG_FILTER_CATEGORY) > 0)
        	   {
        		   String name = getCategoryNameById(mCurrentCategoryId);
        		   if(name != null)
        		   {
        			   mCategoryLabel.setText(name);
        		   }
        		   else
        		   {
        			   // Category no longer exists or is invalid...
        			   mCurrentCategoryId = 0;
        			   // With the id reset to 0, the next query uses the all-tasks URI, so the
        			   // label and the list agree.
        			   mCategoryLabel.setText(R.string.tasks_all_categories);
        		   }
        	   }
        	   else if((mCurrentFilter & FLAG_FILTER_COMPLETED_ONLY) > 0)
        	   {
        		   mCategoryLabel.setText(getResources().getString(R.string.tasks_filter_option_completed));        		   
        	   }
        	   else if((mCurrentFilter & FLAG_FILTER_DUE_TODAY) > 0)
        	   {
        		   mCategoryLabel.setText(getResources().getString(R.string.tasks_filter_option_duetoday));        		   
        	   }
        	   else if((mCurrentFilter & FLAG_FILTER_PAST_DUE) > 0)
        	   {
        		   mCategoryLabel.setText(getResources().getString(R.string.tasks_filter_option_pastdue));        		   
        	   }
        	   else if((mCurrentFilter & FLAG_FILTER_HIGH_PRIORITY) > 0)
        	   {
        		   mCategoryLabel.setText(getResources().getString(R.string.tasks_filter_option_high));        		   
        	   }
        	   else if((mCurrentFilter & FLAG_FILTER_LOW_PRIORITY) > 0)
        	   {
        		   mCategoryLabel.setText(getResources().getString(R.string.tasks_filter_option_low));        		   
        	   }
           }    	      	   
    }

    /**
     * Completes the row that holds the list's selection; it does nothing when no row is selected.
     */
    private void markSelectedAsCompleted()
    {
        ListView list = (ListView) findViewById(R.id.TaskListView);  
        View itemView = list.getSelectedView();
        
        if(itemView != null)
        {
	        	TaskListAdapter.TaskListItemWrapper taskItem = (TaskListAdapter.TaskListItemWrapper)itemView.getTag();
		    // The checkbox is ticked right away so the row looks complete before the provider
		    // change triggers a redraw.
		    taskItem.getCompletionCheckBoxView().setChecked(true);
		    updateCompletionState(taskItem.currentItemId, true);
        }
    }
    
    private void showHideCompletedItems()
    {
    	// Flips the setting and queries again; onPause saves the new value.
    	mShowCompletedItems = !mShowCompletedItems;
        initTaskListCursor();
    }
    
    private void launchPreferences()
    {
    	// The launcher shows the preferences when it finds this extra. Single-top reuses an
    	// instance already at the top instead of stacking a new one.
    	Intent i = new Intent(this, LauncherActivity.class);
    	i.putExtra("LAUNCH_PREFERENCES", true);
		// prevent the app history stack from being populated further
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
    }
    
    public String getCategoryNameById(long id)
    {
    	String name = null;
    	
    	// For example, an id of 5 produces the selection "_id= 5".
    	String where = "_id" + "= " + Long.toString(id) ;  
	   
        // Get Cursor for Task Cateogry List
	    Cursor categoryCursor = mCR.query(Tasks.CATEGORY_URI, new String[]
	         {"_id", "name"},
	         where , null,  "name");
	    
	    try
	    {
		    // name stays null when no category has that id, which updateCategoryLabel treats as a
		    // deleted category.
		    if ( categoryCursor != null && categoryCursor.getCount() > 0 )
		    {
		        categoryCursor.moveToFirst();
		        name = categoryCursor.getString(categoryCursor.getColumnIndex("name"));		        
		    }
	    }
	    finally
	    {
	    	if(categoryCursor != null)
	    	{
	    		categoryCursor.close();
	    	}
	    }
	    
	    return name;    	
    }

    
/**
 * The fixed entries must keep the order of the FILTER_SELECT_* constants, because the dialog's
 * click handler compares its index against them.
 */
public String[] buildFilterList()
{      
      // Build the list of filters
      String[] catList = getCategoryList();
      ArrayList<String> filterList = new ArrayList<String>(20);
      
      // add a special "All" entry to get all the tasks
      filterList.add(getString(R.string.tasks_filter_option_all));
      
      // add the fixed filter entries ahead of the categories
      filterList.add(getString(R.string.tasks_filter_option_completed));      
      
      filterList.add(getString(R.string.tasks_filter_option_high));        
      
      filterList.add(getString(R.string.tasks_filter_option_low));             
      
      filterList.add(getString(R.string.tasks_filter_option_pastdue));
      
      filterList.add(getString(R.string.tasks_filter_option_duetoday));      
      
      // All six fixed entries are in the list at this point, so the offset is 6 and the first
      // category sits at index 6.
      mFilterListCategoryOffset = filterList.size();
      
      // Add the rest to the category list
      for(int i = 0; i < catList.length; i++)
      {
              filterList.add(catList[i]);
              
       } 
      
       String[] array = new String[filterList.size()];
       
       String[] result = filterList.toArray(array);
       
       return result;
  }    
    
    public String[] getCategoryList()
    {     
    	 // Stays null if the query returns no cursor; otherwise it holds one name for each
    	 // category row.
    	 String[] catArray = (String[])null; 
         
         int index = 0;
         
         // Cleared before refilling so that position i here always matches name i in the returned
         // array.
         mCategoryIds.clear();
         
         // Get Cursor for Category List
         Cursor categoryCursor = mCR.query(Tasks.CATEGORY_URI, new String[]
                    {"_id", "name"},
                    null , null,  "name");
         try
         {
	         if ( categoryCursor != null )
	         {
	            // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is
	            // skipped and an empty array is returned.
	            categoryCursor.moveToFirst();
	            
	            // Create Array for Categories
	            catArray = new String[categoryCursor.getCount()];
	
	           
	            // fill the names array and keep the matching ids in the same order
	            while(!categoryCursor.isAfterLast()) 
	            {
	                catArray[index++] = categoryCursor.getString(categoryCursor.getColumnIndex("name"));
	                long id = categoryCursor.getLong(categoryCursor.getColumnIndex("_id"));
	                mCategoryIds.add(id);
	                categoryCursor.moveToNext();
	            }
	         }         
         }
         finally
         {
         	categoryCursor.close();
         }            
         return catArray;
    }
	
	/**
	 * Static, so it needs only a Context. Each active filter adds one parenthesised clause, and
	 * the clauses are joined with AND. A null selection returns every row of the chosen URI.
	 */
	public static Cursor getTaskListCursor(Context c, boolean showCompleted, long category_id, String orderBy, int filterFlags)
	{
		    String where = null;
      
	        // See if we need to filter completed items
	        if ( (filterFlags & FLAG_FILTER_COMPLETED_ONLY) > 1 )
	        {
	               where = "completed" + "<> " + 0;
	        }
	        else
	        {
		        // This applies only when the completed-only filter is off. Both 0 and NULL in the
		        // completed column count as not completed.
		        if ( !showCompleted )
		         {
		               where = "(" + "completed" + "= " + 0 + " OR " +
		                      "completed" + " IS NULL )" ;  
		         }
	        }
                        
            // If need to filter by due today
            if ( (filterFlags & FLAG_FILTER_DUE_TODAY) > 0 )
            {        		
                 // Date's setters work in the default time zone, so this is local midnight,
                 // although the milliseconds of the current time are kept. The division and
                 // multiplication below remove them: for example, 5,432 ms becomes 5 and then
                 // 5,000.
                 Date today = new Date();
                 today.setHours(0);
                 today.setMinutes(0);
                 today.setSeconds(0);
                 long startOfToday = today.getTime();
                 
                 // Divide by 1000 to convert to seconds. This get all the milliseconds down
                 // to 0
                 startOfToday = (startOfToday / 1000);
                 startOfToday = startOfToday * 1000;
                 
                 // Adds 86,400,000 ms. The clause uses the half-open range from startOfToday up to
                 // but not including startOfTomorrow.
                 long startOfTomorrow = startOfToday + (24 * 60 * 60 * 1000); // Add 24 hours                 
                 
                 // Appends AND only when an earlier clause exists; otherwise the selection starts
                 // empty.
                 if ( where != null )
                 {
                        where += " AND ";
                 }
                 else
                 {
                       where = "";
                 }
                 
                 where = where + "(" + "due_date" + " >=" + Long.toString(startOfToday) + " AND " 
				                     + "due_date" + "<" + Long.toString(startOfTomorrow) + ")";
                 
            }
            
            // If need to filter by past due
            if ( (filterFlags & FLAG_FILTER_PAST_DUE) > 0 )
            {
                 // The same local midnight as above. Past due means a due date before it but
                 // greater than 0, because 0 stands for no due date.
                 Date today = new Date();
                 today.setHours(0);
                 today.setMinutes(0);
                 today.setSeconds(0);
                 long startOfToday = today.getTime();

                 // Divide by 1000 to convert to seconds. This get all the milliseconds down
                 // to 0
                 startOfToday = (startOfToday / 1000);
                 startOfToday = startOfToday * 1000;

                 if ( where != null )
                 {
                        where += " AND ";
                 }
                 else
                 {
                       where = "";
                 }
                 
				where = where + "(" + "due_date" + " <" + Long.toString(startOfToday) + " AND " 
                					  + "due_date" + ">0" + ")";
                        
            }                        
           
           // If need to filter by low priority
           if ( (filterFlags & FLAG_FILTER_LOW_PRIORITY) > 1 )
           {
                  // Low priority is stored as 0, so this clause keeps only low-priority tasks.
                  if ( where != null )
                  {
                         where += " AND ";
                  }
                  else
                  {
                        where = "";
                  }
                 
                 where = where + "(" + "priority" + "=" + 0 + ")";
           }               
           
           // If need to filter by high priority
           if ( (filterFlags & FLAG_FILTER_HIGH_PRIORITY) > 1 )
           {
                  // High priority is stored as 2.
                  if ( where != null )
                  {
                         where += " AND ";
                  }
                  else
                  {
                        where = "";
                  }
                 
                 where = where + "(" + "priority" + "=" + 2 + ")";
           }                      
           
           // A category id of 0 queries every task. Any other id is appended as a path segment to
           // the category-task URI.
           Uri queryUri;   
           
           // All tasks list
           if(category_id == 0)
           {
        	   queryUri = Tasks.CONTENT_URI;
           }
           else
           {
        	   queryUri = Uri.withAppendedPath(Tasks.TASK_CATEGORY_URI, Long.toString(category_id));
           }
        	   
           // The projection lists the columns that populateFrom reads by name, and orderBy goes in
           // as the sort clause.
           Cursor tasks = c.getContentResolver().query(queryUri, new String[]
                                           {"_id",      // 0                                            
                                            "subject",         // 1
                                            "due_date",        // 2
                                            "priority",        // 3
                                            "completed"       // 4
                                            },                                            
                                                    where, null, orderBy);
	        return tasks;		
	}
	
	/**
	 * Initialization of all the cursors for use with the adapter
	 * 
	 */
	private boolean initTaskListCursor()
	{
		// Returns true only when the query gave no cursor. In that case the adapter and the
		// empty-view state are left as they were.
		boolean retValue = false;
		
		if((mTaskListCursor = getTaskListCursor(this, mShowCompletedItems, mCurrentCategoryId, mCurrentSortOrder, mCurrentFilter)) == null) 
		{
			retValue = true;
		}
		else
		{
			// A managed cursor follows the activity lifecycle: it is deactivated on stop,
			// requeried on restart and closed on destroy.
			startManagingCursor(mTaskListCursor);  // Cursor managed
			mTaskListCursor.moveToFirst();
		
			if(mTaskListAdapter == null)
			{
				// Created only on the first successful query; later calls swap in the new cursor.
				mTaskListAdapter = new TaskListAdapter(this, mTaskListCursor);
			}
			else
			{
				// changeCursor closes the previous cursor, so the activity stops managing it first.
				stopManagingCursor(mTaskListAdapter.getCursor());
				mTaskListAdapter.changeCursor(mTaskListCursor);
			}
			
			// With no rows, the layout's empty view replaces the list.
			if(mTaskListCursor.getCount() == 0)
			{
				setNoEventsVisible(true);
			}
			else
			{
				setNoEventsVisible(false);
			}			
		}
		
		return retValue;
	}	

    /**
     * The two views are always in opposite states: exactly one of the list and the empty view is
     * visible.
     */
    private void setNoEventsVisible(boolean isEmpty){
        View listView = findViewById(R.id.TaskListView);
        View emptyView = findViewById(R.id.empty);        
        
        emptyView.setVisibility(isEmpty? View.VISIBLE:View.GONE);
        listView.setVisibility( isEmpty? View.GONE:View.VISIBLE);
    }
    
	public void onClick(View v)
	{
		// The cached dialog is dropped so that onCreateDialog builds it again with the current
		// categories.
		if(v.getId() == R.id.task_list_category_button)
		{
			removeDialog(DIALOG_CATEGORY_LIST);
			showDialog(DIALOG_CATEGORY_LIST);
		}
		else if(v.getId() == R.id.task_new_task_button)
		{
			createNewTask();
		}
	}

	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

		// Uses the wrapper's id from the row's latest bind rather than the position argument.
		TaskListAdapter.TaskListItemWrapper item = (TaskListAdapter.TaskListItemWrapper)itemView.getTag();
		
		switchToEditTask(item.currentItemId);
	}

	
	/**
	 * The Handler is created when the activity is constructed, on the main thread, so onChange
	 * runs there and can touch the views. Because deliverSelfNotifications returns false,
	 * notifications flagged as this observer's own are not delivered.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler())
	{

		public boolean deliverSelfNotifications()
		{
			return false;
		}
		public void onChange(boolean selfChange)
		{
			providerChanged();
		}
		
	};
	/**
	 * Does nothing until the first cursor exists. Running a new query rather than a requery is
	 * explained inside.
	 */
	public void providerChanged()
	{
	
		if(mTaskListCursor != null)
	    {
	    	// A new query rather than a requery, so the due-today and past-due bounds follow the
	    	// current date and time zone; initTaskListCursor also shows or hides the empty view.
	    	initTaskListCursor();
	    }
	}		
		
	/**
	 * Returns true only when exactly one row was deleted.
	 */
	public boolean deleteTask(long taskId)
	{
    	Uri resultUri = Uri.withAppendedPath(Tasks.CONTENT_ITEM_URI, Long.toString(taskId));
    	int updatedRows = mCR.delete(resultUri, null, null);
    	
    	return updatedRows == 1;
	}
	
	/**
	 * Completing stores the current time in milliseconds and sets the reminder time to 0.
	 * Un-completing stores 0 and leaves the reminder as it is. Both cases set dirty to 1, and the
	 * method returns true only when exactly one row was updated.
	 */
	public boolean updateCompletionState(int taskId, boolean isComplete)
	{
    	ContentValues values = new ContentValues();

    	long completeMillis = 0;
    	
    	if(isComplete)
    	{
    		Date d = new Date();
    		completeMillis = d.getTime();
    		
    		// Clear the reminder once the task is completed
    		values.put("reminder_time", 0L);
    	}  

    	values.put("completed", completeMillis);
    	values.put("dirty", 1);
    	Uri resultUri = Uri.withAppendedPath(Tasks.CONTENT_ITEM_URI, Long.toString(taskId));
    	int updatedRows = mCR.update(resultUri, values, null, null);
    	
    	return updatedRows == 1;
	}	

	
	/**
	 * Stores the new priority (0, 1 or 2 as used in this file), sets dirty to 1, and returns true
	 * only when exactly one row changed.
	 */
	public boolean updatePriority(int taskId, int priority)
	{
    	ContentValues values = new ContentValues();

    	values.put("priority", priority);
    	values.put("dirty", 1);
    	
    	Uri resultUri = Uri.withAppendedPath(Tasks.CONTENT_ITEM_URI, Long.toString(taskId));
    	int updatedRows = mCR.update(resultUri, values, null, null);
    	
    	return updatedRows == 1;
	}
	
	/**
	 * TaskListAdapter extends CursorAdapter
	 * 
	 */
	public class TaskListAdapter extends CursorAdapter
	{
		/**
		 * The labels and icons are loaded once in the constructor and shared by every row.
		 */
		Context mContext;
	    String mDueString;
	    String mDueTodayString;
	    String mDueTomorrowString;
	    String mNoDueDateString;

	    private Drawable mLowPriorityIcon;
	    private Drawable mHighPriorityIcon;    
		
		public TaskListAdapter(Context context, Cursor c)
		{
			super(context, c);
			mContext = context;

			// These drawable instances are shared by all rows that show them.
			mHighPriorityIcon = context.getResources().getDrawable(R.drawable.tasks_high_priority);
			mLowPriorityIcon = context.getResources().getDrawable(R.drawable.tasks_low_priority);			
			
			mDueString = getResources().getString(R.string.tasks_due);
			mDueTodayString = getResources().getString(R.string.tasks_due_today);
			mDueTomorrowString = getResources().getString(R.string.tasks_due_tomorrow);
			
			mNoDueDateString = getResources().getString(R.string.tasks_no_due_date);			
		}	
		
		/**
		 * A view holder created once per inflated row and stored in its tag. The child views are
		 * found lazily on first use and cached, so rebinding a recycled row does not search the
		 * layout again.
		 */
		public class TaskListItemWrapper
		{
			
			private TextView subjectView = null;
			private TextView dueDateView = null;
			private ImageView priorityImage = null;
			private CheckBox completeCheckBox = null;
			private View taskItem = null;
			/**
			 * Updated on every bind. The checkbox listener and the activity's handlers read it at
			 * event time, so it always names the task the row currently shows.
			 */
			private int currentItemId = 0;
			
			public TaskListItemWrapper(View item)
			{
				taskItem = item;
			}
			
			/**
			 * Reads the task fields by column name, records the id, and then sets the text,
			 * completion style, priority icon and due-date label. Rows are recycled, so every
			 * style is set explicitly in both directions.
			 */
			public void populateFrom(Cursor c)
			{
				String subject = c.getString(c.getColumnIndex("subject"));
				int priority = c.getInt(c.getColumnIndex("priority"));
				
				long completeDate = (long)(c.getInt(c.getColumnIndex("completed")));
				long dueDateMillis = c.getLong(c.getColumnIndex("due_date"));
				
				currentItemId = c.getInt(c.getColumnIndex("_id"));

				// Disable the listener for now while we set the state of the control		
				getCompletionCheckBoxView().setOnCheckedChangeListener(null);
				
				getSubjectView().setText(subject);
				
				// A completed task gets strike-through and grey text, and an open task has both
				// undone and black text. Without both branches, a recycled row would keep the
				// previous task's style.
				if(completeDate == 0)
				{
					getCompletionCheckBoxView().setChecked(false);
					getSubjectView().setPaintFlags(getSubjectView().getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					getDueDateView().setPaintFlags(getDueDateView().getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);	
					getSubjectView().setTextColor(Color.BLACK);
					getDueDateView().setTextColor(Color.BLACK);
				}
				else
				{
					getCompletionCheckBoxView().setChecked(true);								
					getSubjectView().setPaintFlags(getSubjectView().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);		
					getDueDateView().setPaintFlags(getDueDateView().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);		
					getSubjectView().setTextColor(Color.LTGRAY);						
					getDueDateView().setTextColor(Color.LTGRAY);					
				}
				
				
				// A new listener is installed on each bind. It reads currentItemId when the user
				// toggles the box and writes the new state to the provider.
				getCompletionCheckBoxView().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{				
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
					{	
						//Call Method here that toggles complete
						updateCompletionState(currentItemId, isChecked);
					}
				});
				
				// Visible is restored first because a recycled row may still be hidden. INVISIBLE
				// for normal priority keeps the icon's space, so the row layout stays aligned.
				getPriorityImageView().setVisibility(View.VISIBLE);
				
				if(priority == 0)
				{
					getPriorityImageView().setImageDrawable(mLowPriorityIcon);
				}
				else if(priority == 2)
				{
					getPriorityImageView().setImageDrawable(mHighPriorityIcon);
				}
				else
				{
					getPriorityImageView().setVisibility(View.INVISIBLE);
				}
				
				// A due date of 0 or less means the task has none.
				if(dueDateMillis > 0)
				{
					 Date today = new Date();
					 Date dueDate = new Date(dueDateMillis);
					 
	                 // Both dates are moved to local midnight but keep their own milliseconds. On
	                 // the same day the difference stays within 999 ms, so more than 1000 means
	                 // the due date is on an earlier day, for example about 86,400,000 for
	                 // yesterday.
	                 today.setHours(0);
	                 today.setMinutes(0);
	                 today.setSeconds(0);
	                 
	                 dueDate.setHours(0);
	                 dueDate.setMinutes(0);
	                 dueDate.setSeconds(0);
					 
					 // Past due if the due date lies more than a second before today
					 if((today.getTime() - dueDate.getTime()) > 1000 && completeDate == 0)
					 {
						 getSubjectView().setTextColor(Color.RED);
						 getDueDateView().setTextColor(Color.RED);
					 }
					
					 // Compares the calendar fields in local time; getYear counts years from 1900
					 // for both dates, so they can be compared directly.
					 if ((today.getYear() == dueDate.getYear())
					     && (today.getMonth() == dueDate.getMonth())
					     && (today.getDate() == dueDate.getDate() )) 
					 {
						 getDueDateView().setText(mDueString + " " + mDueTodayString);
					 }
					 else
					 {
						 // Midnight today plus 24 hours gives a time on the next calendar day,
						 // whose fields are compared the same way.
						 Date tomorrow = new Date(today.getTime() + 24*60*60*1000);
						 
						 if ((tomorrow.getYear() == dueDate.getYear())
							     && (tomorrow.getMonth() == dueDate.getMonth())
							     && (tomorrow.getDate() == dueDate.getDate() )) 	
						 {
		                	 getDueDateView().setText(mDueString + " " + mDueTomorrowString);				 
		                 }
						 else
						 {
							 getDueDateView().setText(mDueString + " " + mDateFormatter.format(dueDate));
						 }
					 }
				}
				else
				{
					getDueDateView().setText(mDueString + " " + mNoDueDateString);
				}
			}
			
			/**
			 * Each getter finds its child view once and returns the cached view afterwards.
			 */
			TextView getSubjectView()
			{
				if (null == subjectView)
				{
					subjectView = (TextView)taskItem.findViewById(R.id.task_subject);
                }
                return(subjectView);
			}
	        
			TextView getDueDateView()
			{
				if (null == dueDateView)
				{
					dueDateView = (TextView)taskItem.findViewById(R.id.task_date);
                }
                return(dueDateView);
			}
			
			ImageView getPriorityImageView()
			{
				if (null == priorityImage)
				{
					priorityImage = (ImageView)taskItem.findViewById(R.id.task_priority);
                }
                return(priorityImage);
			}				
			
			CheckBox getCompletionCheckBoxView()
			{
				if (null == completeCheckBox)
				{
					completeCheckBox = (CheckBox)taskItem.findViewById(R.id.task_complete_checkbox);
                }
                return(completeCheckBox);
			}				
		};
		
		@Override
		public void bindView(View row, Context ctxt, Cursor c) 
		{		
			// newView always sets the wrapper tag before the adapter binds a row, so the tag is
			// never null here.
			TaskListItemWrapper item = (TaskListItemWrapper)row.getTag();
			
			item.populateFrom(c);
				
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) 
		{
			final LayoutInflater layoutInflater = LayoutInflater.from(context);
		    // Passing the parent with false gives the row the parent's layout parameters without
		    // attaching it; the list attaches the returned row itself.
		    View row = layoutInflater.inflate(R.layout.task_list_item, parent, false);
			TaskListItemWrapper wrapper = new TaskListItemWrapper(row);
			row.setTag(wrapper);

			return(row);			
		}	
		
	    
	    private class RequeryTask extends AsyncTask<Cursor, Void, Void> {

	        @Override
	        protected Void doInBackground(Cursor... params) {
	            params[0].requery();
	            return null;
	        }

	        public void onPostExecute(String resultString) {
	        }
	    }	    
	}
}
