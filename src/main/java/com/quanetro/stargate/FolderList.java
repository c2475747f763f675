/*
 * Shows the mail folder tree as an indented list and returns the folder the user picks to the
 * calling activity, either to open it or, when started with the move action, as the destination
 * for messages being moved. onCreate queries a folder cursor from Folders and binds it through
 * FolderListAdapter, whose per-row wrapper draws the expand/collapse icon, the count and the sync
 * checkbox. It then either rebuilds the folder structure in UpdateFolderListTask behind a progress
 * dialog, or scrolls straight to a requested folder. A content observer requeries the shared
 * cursor on provider changes, except while an update task is running, because that task requeries
 * when it finishes. Turning sync on runs on the UI thread, while turning it off runs
 * PurgeDisabledFolderTask in the background.
 */
package com.quanetro.stargate;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class FolderList extends ListActivity implements OnItemClickListener {
	/**
	 * Intent extra with the row id of a folder to scroll to. Only values above 0 are acted on, and
	 * a folder hidden under a collapsed parent has its parents expanded first.
	 */
	public static final String EXTRA_JUMP_TO_FOLDER = "com.quanetro.extra.START_FOLDER";
    public static final String ACTION_MOVE_MESSAGE = "com.quanetro.stargate.MOVE_MESSAGE";
    /**
     * Result-intent extra that carries the chosen folder's row id back to the caller.
     */
    public static final String SELECTED_FOLDER = "SELECTED_FOLDER";
    /**
     * Move-mode extras: the number of messages being moved, used for the plural title and raised
     * to at least 1, and the row id of their current folder, which cannot be picked as the
     * destination.
     */
    public static final String ACTION_MOVE_MESSAGE_COUNT = "com.quanetro.stargate.MOVE_MESSAGE_COUNT";
    public static final String ACTION_MOVE_MESSAGE_CURR_PAR = "com.quanetro.stargate.MOVE_MESSAGE_CURR_PARENT";
    
    /**
     * Registered in onCreate for Folders.CONTENT_URI and its descendants, and unregistered in
     * onDestroy. The Handler created here ties callbacks to the thread that constructs the
     * activity, so providerChanged runs there.
     */
    private ContentObserver mObserver = new ContentObserver( new Handler()) {
        public boolean deliverSelfNotifications() {
            return false;
        }

        public void onChange( boolean selfChange) {
        	providerChanged();
        }
    };
	/**
	 * Context menu ids built from Menu.FIRST so they stay distinct. The two sync ids are offered
	 * only for folder types whose sync state may change.
	 */
	private static final int SYNC_ON_CONTEXT_MENU_ID = Menu.FIRST;
    private static final int SYNC_OFF_CONTEXT_MENU_ID= Menu.FIRST + 1;
    private static final int SELECT_CONTEXT_MENU_ID = Menu.FIRST + 2;
    
    /**
     * Set in onCreate and used by newView, so the adapter must not build rows before onCreate has
     * run.
     */
    private LayoutInflater mInflater = null;
    private FolderListAdapter mFolderListAdapter = null;
    /**
     * Single cursor shared by the adapter, the observer, the jump scan and both tasks. It stays
     * null if the folder query fails.
     */
    private Cursor mFolderListCursor = null;
    private ContentResolver mCR = null;
    private UpdateFolderListTask mUpdateFolderListTask = null;
    private PurgeDisabledFolderTask mPurgeDisabledFolderTask = null; 
    /**
     * Stays 0 outside move mode, so the same-folder check in selectFolderForOpenOrMove only
     * matches in move mode.
     */
    private int mMoveCurrentFolder = 0;
    /**
     * One dialog slot shared by the update and purge flows. Whichever flow finishes first
     * dismisses it and sets it to null.
     */
    private ProgressDialog mDialog;
    private int mMoveMessageCount = 0;
    
    /**
     * Inflates folder_list_item rows, tags each one with a wrapper that caches its child views,
     * and rebinds recycled rows by calling populateFrom for each cursor position.
     */
    public class FolderListAdapter extends CursorAdapter {

    	/**
    	 * Holds a row's views plus values copied from the cursor row last bound to it. Click
    	 * listeners and the context menu read currentItemId and currentItemType from here, so they
    	 * act on whichever folder the recycled row currently shows.
    	 */
    	public class FolderListItemWrapper  {
    		
    		private TextView nameView = null;
    		private TextView msgCountView = null;
    		private CheckBox isSyncingView = null;
    		private CheckBox expandFolderView = null;
    		private View folderItem = null;
    		private int currentItemId = 0;
    		private int currentItemType = 0;
    		private boolean isCollapsed = false;
    		private int pos = 0;
    		/**
    		 * List positions of this folder and of its last descendant; equal values mean the
    		 * folder has no children. For example, pos 4 and lastChildPos 7 mean rows 5 to 7 are
    		 * its descendants.
    		 */
    		private int lastChildPos = 0;
    		private int msgCountToDisplay = 0;
    		private int newMessages = 0;
    		    		
 			public FolderListItemWrapper(View item) {
    			folderItem = item;
      		}

			/**
			 * Reads columns by name and overwrites every cached value, then sets the icon, indent,
			 * name, count and sync checkbox. It must run on every bind, because rows are recycled.
			 */
			public void populateFrom(Cursor cursor) {
				Drawable drawableToUse = mFolder;
	    		currentItemId = cursor.getInt(cursor.getColumnIndex("_id"));
	    		currentItemType = cursor.getInt(cursor.getColumnIndex("type"));
	    		int tabPos = cursor.getInt(cursor
	               		.getColumnIndex("list_tab_position"));
	    		isCollapsed = (cursor.getInt(cursor
               		.getColumnIndex("is_collapsed")) == 1);
	    		pos = cursor.getInt(cursor
	    				.getColumnIndex("list_position"));
	    		lastChildPos = cursor.getInt(cursor
	    		               .getColumnIndex("last_child_list_position"));
	    		newMessages = cursor.getInt(cursor
	    			    .getColumnIndex("new_message_count"));
	    		
	    		// First check to see if the folder has children
	    		if (pos == lastChildPos && newMessages > 0) {
	    			drawableToUse = mFolderNew;
	    		} else if (pos != lastChildPos && isCollapsed) {
	    			// Collapsed folder
	    			if (newMessages > 0) {
	    				drawableToUse = mFolderCollapsedNew;
	    			} else {
	    				drawableToUse = mFolderCollapsed;
	    			}
	    		} else if (pos != lastChildPos && !isCollapsed) {
	    			if (newMessages > 0) {
	    				drawableToUse = mFolderExpandedNew;
	    			} else {
	    				drawableToUse = mFolderExpanded;
	    			}
	    		}

	    		// Set the folder drawable and indent by the tab position
	    		getExpandFolderView().setButtonDrawable(drawableToUse);
	    		// Indents by half the icon width per tab level. For example, a 32-pixel icon at
	    		// tabPos 3 gives 48 pixels of left padding; the right padding is fixed at 5.
	    		folderItem.setPadding(drawableToUse.getIntrinsicWidth()/2 * tabPos, 0, 5, 0);

	    		
	    		// set the folder name
	    		getNameView().setText(cursor.getString(cursor
	    				.getColumnIndex("name")));

	    		// Check the type, because the outbox has it's own unique count we
	    		// need to grab
	    		if ((currentItemType == 6)
	    		    	  || (currentItemType == 1001)) {

	    		    // Grab the correct count from the messages table
	    		    msgCountToDisplay = 0;
   		      	  // For types 6 and 1001 the count comes from the message database instead of the
   		      	  // cursor. It stays 0 when the database is absent or not open.
   		      	  MessageDbAdapter messageDb =
  		    	    ((StargateApp) getApplication()).getMessageDb();
	    				if (messageDb != null) {
  		    	    	if (messageDb.isOpen()) {
  		    	    		msgCountToDisplay = messageDb.getMsgCountInFolder(
  		    	    				currentItemId, null);
  		    	    	}
	    			}
	    		}  else {
				// Display the normal unread count
	    		msgCountToDisplay = cursor.getInt(cursor
	    				.getColumnIndex("unread_message_count"));
	    		}
	    		
	    		// For example, a count of 3 shows "[3]" for types 6 and 1001 and "(3)" for any
	    		// other type, while 0 clears the text so a recycled row keeps no stale count.
	    		if ((msgCountToDisplay > 0) &&
					((currentItemType == 6) ||
				     (currentItemType == 1001))) {
	    			// Use brackets for the Outbox unsent count
		    		getMessageCountView().setText("["+msgCountToDisplay+"]");
				} else if  (msgCountToDisplay > 0) {
				// Use () for the regular unread count
					getMessageCountView().setText("("+msgCountToDisplay+")");
				}
				else {
					getMessageCountView().setText("");
				}
	    		// The action is read at bind time, so move mode never shows the sync checkbox.
	    		String action = getIntent().getAction();  		

	    		// The checkbox is also shown for a folder that is already syncing even if its type
	    		// forbids changes, so the state stays visible. A click on such a folder is
	    		// reverted by mCheckBoxClickListener.
	    		if ( (canChangeSyncState(currentItemType) || 
	    			  cursor.getInt(cursor
	    		    .getColumnIndex("is_syncing")) != 0)
	    		  && (action == null || !action.equals(ACTION_MOVE_MESSAGE)) ) {
	    			// If the user can't change the folder's sync status,
	    			// don't show the toggle button.  Don't show toggle
	    			// button for move message
	    			getIsSyncingView().setVisibility(View.VISIBLE);
		    		// This one listener is shared by all rows. It finds the wrapper through the
		    		// checkbox's parent tag, so the checkbox must be a direct child of the row's
		    		// LinearLayout root.
		    		getIsSyncingView().setOnClickListener(mCheckBoxClickListener);
	    			if (cursor.getInt(cursor
	    	    			.getColumnIndex("is_syncing")) == 1) {
	    	    		getIsSyncingView().setChecked(true);
	    			} else {
	    	    		getIsSyncingView().setChecked(false);
	    			}
	    		} else {
	    			// Make like the toggle checkbox is gone
	    			getIsSyncingView().setVisibility(View.GONE);
	    		}
	    		
	    		// Add a listener for the Expand/Collapse checkbox
	    		getExpandFolderView().setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						// Only process this if it has children. Don't process
						// if a last child
						if (pos != lastChildPos) {
		    				boolean success;
		    				if (isCollapsed) {
		    					// Expanding needs only the id. Collapsing passes the descendant
		    					// range pos+1 to lastChildPos; for example, pos 4 and lastChildPos
		    					// 7 collapse rows 5 to 7.
		    					success = Folders.expandFolder(mCR,currentItemId);
		    				} else {
		    					success = Folders.collapseFolder(mCR,currentItemId,
		    											pos+1,lastChildPos);
		    				}
		    				if (success) {
					    		// Change the folder drawable
		    					Drawable drawableToUse;
		    					// isCollapsed is not flipped here and still holds the state before
		    					// the click, so a folder that was collapsed now gets an expanded
		    					// icon. The field changes only when the row is rebound from a
		    					// refreshed cursor.
		    					if (isCollapsed) {
						    		if (newMessages > 0) {
						    			drawableToUse = mFolderExpandedNew;
						    		} else {
						    			drawableToUse = mFolderExpanded;
						    		}					    			
						    	} else {
							    	if (newMessages > 0) {
							    		drawableToUse = mFolderCollapsedNew;
							    	} else {
							    		drawableToUse = mFolderCollapsed;
							    	}	
									
						    	}
		    			    	getExpandFolderView().setButtonDrawable(drawableToUse);
		    				}
    					}
    				}
    			});
	    	}

	    	/**
	    	 * Looks up each child view once and caches it, which holds because a wrapper belongs
	    	 * to one inflated row for its whole life.
	    	 */
	    	TextView getNameView() {
	    		if (null == nameView) {
	    			nameView = (TextView)folderItem.findViewById(R.id.folder_name);
	    		}
	    		return nameView;
	    	}

	    	CheckBox getIsSyncingView() {
	    		if (null == isSyncingView) {
	    			isSyncingView = (CheckBox)folderItem.findViewById(R.id.folder_sync_status);
	    		}
	    		return isSyncingView;
	    	}

	    	CheckBox getExpandFolderView() {
	    		if (null == expandFolderView) {
	    			expandFolderView = (CheckBox)folderItem.findViewById(R.id.folder_expansion);
	    		}
	    		return expandFolderView;
	    	}
	    	
	    	TextView getMessageCountView() {
	    		if (null == msgCountView) {
	    			msgCountView = (TextView)folderItem.findViewById(R.id.folder_message_count);
	    		}
	    		return msgCountView;
	    	}
    	}
    	
    	Context mContext;
    	private Drawable mFolder;
    	private Drawable mFolderExpanded;
    	private Drawable mFolderCollapsed;
    	private Drawable mFolderNew;
    	private Drawable mFolderExpandedNew;
    	private Drawable mFolderCollapsedNew;
    	    	
        /**
         * Loads the six folder icons once per adapter, and every row reuses them.
         */
        public FolderListAdapter(Context context, Cursor cursor) {
            super( context, cursor);
            mContext = context;
            mFolder = getResources().getDrawable(R.drawable.folder_list_folder);
            mFolderNew = getResources().getDrawable(R.drawable.folder_list_folder_new);
            mFolderCollapsed = getResources().getDrawable(R.drawable.folder_list_folder_collapsed);
            mFolderCollapsedNew = getResources().getDrawable(R.drawable.folder_list_folder_collapsed_new);
            mFolderExpanded = getResources().getDrawable(R.drawable.folder_list_folder_expanded);
            mFolderExpandedNew = getResources().getDrawable(R.drawable.folder_list_folder_expanded_new);
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
        	// Depends on newView having set the wrapper as the row's tag.
        	FolderListItemWrapper message = (FolderListItemWrapper) row.getTag();
            message.populateFrom( cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
           	View row = mInflater.inflate(R.layout.folder_list_item, parent, false);
           	FolderListItemWrapper wrapper = new FolderListItemWrapper(row);
        	row.setTag( wrapper);
        	
            return row;
        }
        
        private OnClickListener mCheckBoxClickListener = new OnClickListener() {
			public void onClick(View view) {
				LinearLayout parentView = (LinearLayout) view.getParent();
				FolderListAdapter.FolderListItemWrapper viewHolder = 
									(FolderListAdapter.FolderListItemWrapper) 
									parentView.getTag();
				// This value is the checkbox state after the click has already toggled it.
				boolean isChecked = ((CompoundButton)view).isChecked();
				// When the type allows a change, the app is notified first. Checking then enables
				// sync immediately, and unchecking runs the purge task behind a non-cancelable
				// dialog.
				if (canChangeSyncState(viewHolder)) {
					((StargateApp)getApplication()).FolderSyncStateChanged(false);
					if (isChecked == true) {
	 					changeFolderSyncState(true, 
	 									   viewHolder.currentItemId);
					} else {
						// change sync status to false. Will purge disabled
						// folder as a side effect
						purgeDisabledFolder(viewHolder.currentItemId);
					}
	 			} else {
	 				((CompoundButton)view).setChecked(!isChecked);
	 				Toast.makeText(mContext,
		             		mContext.getString(R.string.unable_to_change_sync_status_msg),
		             		Toast.LENGTH_SHORT).show();
	 			}
	 			return;
			}
        };	
    }

    /**
     * Both overloads end in Folders.userCanChangeSyncState, keyed by folder type.
     */
    private boolean canChangeSyncState( FolderListAdapter.FolderListItemWrapper viewItem) {
    	return(canChangeSyncState(viewItem.currentItemType));
    }
    
    private boolean canChangeSyncState(int inType) {
    	return(Folders.userCanChangeSyncState(inType));
    }
    
    /**
     * The order matters here. mInflater is set before the adapter exists, the custom title is
     * requested before setContentView as Window requires, and the move extras are read before the
     * cursor query and the title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(this);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.folder_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.folder_list_title);
        mCR = getContentResolver();

        ListView lv = getListView();
        
        boolean showSelectMenu = true; 
        String action = getIntent().getAction();  
        // In move mode no context menu is registered and showSelectMenu stays true. That flag both
        // excludes the outbox from the query and turns on the move title.
        if( action != null && action.equals("com.quanetro.stargate.MOVE_MESSAGE")) {
        	// moving messages: read the message count and current parent folder
        	
			if (action != null && action.equals(ACTION_MOVE_MESSAGE)) {
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
         			mMoveMessageCount = extras.getInt(ACTION_MOVE_MESSAGE_COUNT);
           			mMoveCurrentFolder = extras.getInt(ACTION_MOVE_MESSAGE_CURR_PAR);

				}
			}
        } else {
        	// show the sync and open context menu
            registerForContextMenu( lv);
            showSelectMenu = false; 
        }
        
        // A missing or zero count extra becomes 1; for example, 0 becomes 1, so the title still
        // reads as one message.
        if (mMoveMessageCount <= 0) {
        	mMoveMessageCount = 1;
        }
        
        // showSelectMenu is passed as excludeOutbox, so the outbox is left out only in move mode.
        mFolderListCursor = getFolderListCursor(this, showSelectMenu);
        
        initFolderList();
        
        // Only rebuild the lists if build_folder_structure flag is set. 
        // Also, if there is a jump to
        // folder that isn't in a visible folder, rebuild it.
        SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
        // If the pref is set (it defaults to true when absent), the tree is rebuilt without jump
        // preparation. Otherwise a hidden target is expanded and jumped to after the rebuild, and
        // a visible one is jumped to at once.
        if (prefs.getBoolean("build_folder_structure", true)) {
        	updateFolderStructure(false);
        } else if (needToExpandFoldersForJump()) {
        	updateFolderStructure(true);
        } else {
        	jumpToSelectedFolder();
        }
        
        lv.setOnItemClickListener(this);

        // listen for provider updates
        mCR.registerContentObserver( Folders.CONTENT_URI, true, mObserver);  
          
        // Sets the plural title only in move mode.
        SetDialogTitle(showSelectMenu, mMoveMessageCount);
    }
    
    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the observer no longer requeries a cursor after
        // the activity is gone.
        mCR.unregisterContentObserver(mObserver);
        super.onDestroy();
    }

    /**
     * Fills the custom title with the plural move string formatted with the count. If the title
     * view is absent, the title is left unchanged.
     */
    private void SetDialogTitle(boolean showSelectMenu, int numMsgsToMove)
    {
        if (showSelectMenu)
        {
            TextView dialogTitleTextView = (TextView) findViewById(R.id.title_app_name);
            if (dialogTitleTextView != null)
            {
                String titleText = String.format(
                    getBaseContext().getResources().getQuantityString(R.plurals.move_message_dialog_title, 
                        numMsgsToMove), numMsgsToMove);
                dialogTitleTextView.setText(titleText);
            }

        }
    }
    /**
     * Bundle.getInt returns 0 for a missing key, and 0 fails the above-0 test, so no jump is
     * attempted.
     */
    private boolean needToExpandFoldersForJump() {
    	// True if there is a folder we need to jump to and that
    	// folder is inside a collapsed folder.
    	
    	Bundle extras = getIntent().getExtras();
    	if (extras != null) {
        	int selectRowId = getIntent().getExtras().getInt(EXTRA_JUMP_TO_FOLDER);
        	if ((selectRowId > 0) && 
        			(!Folders.isFolderVisible(mCR, selectRowId))) {
        		return true;
        	}
    	}
    	return false;
    }
    
    /**
     * Runs on the background thread from UpdateFolderListTask. It looks up the target's id string
     * and its parent's id string, then expands that parent chain so the target becomes a visible
     * row.
     */
    private void prepareJumpToSelectedFolder() {
    	Bundle extras = getIntent().getExtras();
    	if (extras != null) {
        	int selectRowId = getIntent().getExtras().getInt(EXTRA_JUMP_TO_FOLDER);
        	if ((selectRowId > 0) && 
        	    (!Folders.isFolderVisible(mCR, selectRowId))) {
            	// select row is in a collapsed folder
            	// Use the Exchange Id, this is what we have
            	String selectedExchangeId = Folders.getExchangeIdByRowId(mCR,selectRowId);
            	String parentExchangeId = Folders.getParentExchangeId(mCR, selectedExchangeId);
            	
        		// Expand the parent folder to display
        		Folders.expandParentFolders(mCR, parentExchangeId);
        	}
    	}

    }
    
    @Override
	protected void onStop() {
    	super.onStop();    
    	// Cancels any unfinished update task and dismisses the shared dialog, so no spinner
    	// outlives the visible activity.
    	cancelUpdateFolderListTask();
    }			

    /**
     * Called only outside move mode, because only that path registers the list. It offers "sync
     * off" when the row's checkbox is checked and "sync on" otherwise, then "open".
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, 
                                        ContextMenu.ContextMenuInfo menuInfo ) {
    	
    	AdapterView.AdapterContextMenuInfo info = 
    		(AdapterView.AdapterContextMenuInfo) menuInfo;
    	FolderListAdapter.FolderListItemWrapper viewHolder = 
    		(FolderListAdapter.FolderListItemWrapper) info.targetView.getTag(); 
    	// if the user is allowed to change the Sync state of this folder, add applicable
    	// menu items
    	if (canChangeSyncState(viewHolder)) {
    		if (viewHolder.getIsSyncingView().isChecked()) {
    			menu.add(Menu.NONE, SYNC_OFF_CONTEXT_MENU_ID, 0, R.string.cancel_sync_button);
    		} else {
    			menu.add(Menu.NONE, SYNC_ON_CONTEXT_MENU_ID, 0, R.string.start_sync_button);
    		}
    	}    		
    	menu.add( Menu.NONE, SELECT_CONTEXT_MENU_ID, 0, R.string.folder_contextual_menu_open);
    }
    
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
    	AdapterView.AdapterContextMenuInfo info = 
    		(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	FolderListAdapter.FolderListItemWrapper viewHolder = 
    		(FolderListAdapter.FolderListItemWrapper) info.targetView.getTag(); 
		boolean consumed = false;  	
        
        // If the user can't change the sync state of this folder.,
    	// disable any of the menu items that do that.
        if ((item.getItemId() != SELECT_CONTEXT_MENU_ID) && 
        	!canChangeSyncState(viewHolder)) {
        	// let user know Sync status can't be changed
        	Toast.makeText(getBaseContext(),
        		getBaseContext().getString(R.string.unable_to_change_sync_status_msg),
        		Toast.LENGTH_SHORT).show();
        	consumed = super.onContextItemSelected( item);
        } else {
        	// Allow this menu item to be invoked
	        switch( item.getItemId()) {
	        	// Ticks the checkbox to match, then enables sync directly on the UI thread.
	        	case SYNC_ON_CONTEXT_MENU_ID:
	        		viewHolder.getIsSyncingView().setChecked(true);
	        		((StargateApp)getApplication()).FolderSyncStateChanged(false);
	        		changeFolderSyncState(true, viewHolder.currentItemId);
					consumed = true;
					break;
				// Unticks the checkbox, then disables sync through the background purge task.
				case SYNC_OFF_CONTEXT_MENU_ID:
					viewHolder.getIsSyncingView().setChecked(false);
					((StargateApp)getApplication()).FolderSyncStateChanged(false);
					purgeDisabledFolder(viewHolder.currentItemId);
					consumed = true;
					break;
				// Same path as a tap on the row.
				case SELECT_CONTEXT_MENU_ID:
					selectFolderForOpenOrMove(viewHolder);
					consumed = true;
					break;
	            default:
	            	consumed = super.onContextItemSelected( item);
	            	break;
	        }
        }
        return consumed;
    }

	/**
	 * Returns true only when the cursor is null, in which case no adapter is set.
	 * startManagingCursor ties the cursor to the activity lifecycle. Reusing an existing adapter
	 * through changeCursor closes its old cursor.
	 */
	private boolean initFolderList() {
    	boolean needToUpdateFolderList = false;
		
        if (mFolderListCursor == null) {
  			needToUpdateFolderList = true;
      	} else {
            startManagingCursor(mFolderListCursor);
            mFolderListCursor.moveToFirst();
            if (mFolderListAdapter == null) {
            	mFolderListAdapter = new FolderListAdapter(this, mFolderListCursor);
            } else {
            	mFolderListAdapter.changeCursor(mFolderListCursor);
            }
            setListAdapter( mFolderListAdapter);
        }
        return needToUpdateFolderList;
	}
	
	/**
	 * Scans forward from the cursor's current position with moveToNext, and selects the list row
	 * of the first _id equal to the requested folder.
	 */
	private void jumpToSelectedFolder() {
        Bundle extras = getIntent().getExtras();
        if( extras != null) {
        	int selectRowId = getIntent().getExtras().getInt(EXTRA_JUMP_TO_FOLDER);
        	if (selectRowId > 0 && mFolderListCursor != null) {
	        	int columnIndex =
	    		mFolderListCursor.getColumnIndex("_id");
	            while (mFolderListCursor.moveToNext()) {
	            	if (mFolderListCursor.getInt(columnIndex) == selectRowId) {
		            	int position = mFolderListCursor.getPosition();
		            	getListView().setSelection(position);
		            	break;
	            	}
	            }
        	}
        }
	}
	
	/**
	 * Static so other screens can get the same folder query. Passing true leaves out the outbox.
	 */
	public static Cursor getFolderListCursor(Context caller, boolean excludeOutbox) {
		return Folders.getMailFolders(
				caller.getContentResolver(),caller, excludeOutbox);
    }

	/**
	 * Uses the wrapper tag rather than the row id argument to find the folder.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// jump to folder
		FolderListAdapter.FolderListItemWrapper viewHolder = 
			(FolderListAdapter.FolderListItemWrapper) view.getTag(); 
		selectFolderForOpenOrMove(viewHolder);
	}

	/**
	 * In move mode, picking the messages' current folder shows a toast and keeps the list open;
	 * for example, messages in folder 12 cannot be moved to 12. Any other pick returns RESULT_OK
	 * with the row id and finishes.
	 */
	private void selectFolderForOpenOrMove(FolderListAdapter.FolderListItemWrapper viewHolder) {
		boolean okToMove = true;
		String action = getIntent().getAction(); 
		if (action != null && action.equals(FolderList.ACTION_MOVE_MESSAGE)) {
			if (viewHolder.currentItemId == mMoveCurrentFolder) {
				okToMove = false;
		        //Display message that Message can't be moved to same folder 
				Toast.makeText(getBaseContext(),
             		getBaseContext().getString(R.string.unable_to_move_to_same_parent_toast),
             		Toast.LENGTH_SHORT).show();					
			} 
		} 
		if (okToMove) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(FolderList.SELECTED_FOLDER, viewHolder.currentItemId);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}
	
	/**
	 * Called by the observer. It requeries only when no update task exists or the last one has
	 * finished.
	 */
	public void providerChanged() {
		// If we're already updating the database, the list is
		// requeried when that update finishes
		if ((null != mFolderListCursor) && 
		    ((null == mUpdateFolderListTask) || 
		    (mUpdateFolderListTask.getStatus() == UpdateFolderListTask.Status.FINISHED))) {
			mFolderListCursor.requery();
		}
	}
	

	/**
	 * Cancels any earlier run, then shows an indeterminate dialog that the user can cancel.
	 * Cancelling stops the task, returns RESULT_CANCELED and closes the screen, and any dismissal
	 * also cancels an unfinished task.
	 */
	private void updateFolderStructure(boolean jumpToFolder) {
		cancelUpdateFolderListTask();
		mDialog = ProgressDialog.show(this, "", getString(R.string.update_folders_progress_dialog_label), true, true);
		mDialog.setOnCancelListener( new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelUpdateFolderListTask();
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		mDialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				cancelUpdateFolderListTask();
			}
		});
		
		// Build updated folder structure in background, put up spinner
		// and do jump. Results come back asyncronously, and are posted in onPostExecute()
		mUpdateFolderListTask = new UpdateFolderListTask();
		if (jumpToFolder) {
			mUpdateFolderListTask.execute(true); // need to prepare for jump to folder		
		} else {
			mUpdateFolderListTask.execute(false);
		}
	}
	
	/**
	 * Cancels only a task that has not finished and drops the reference to it. It dismisses
	 * whatever dialog is in the shared slot, which may belong to the purge flow.
	 */
	private void cancelUpdateFolderListTask() {
		if (null != mUpdateFolderListTask && (mUpdateFolderListTask.getStatus() != UpdateFolderListTask.Status.FINISHED)) {
			mUpdateFolderListTask.cancel(true);
			mUpdateFolderListTask = null;
		}
		if (null != mDialog) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	/**
	 * Its dialog cannot be cancelled, and the task's onPostExecute dismisses it.
	 */
	private void purgeDisabledFolder(int folderId) {
		mDialog = ProgressDialog.show(this, "", getString(R.string.STR_PLEASE_WAIT), true, false);
		
		mPurgeDisabledFolderTask = new PurgeDisabledFolderTask();
		mPurgeDisabledFolderTask.execute(folderId);
	}
	
	/**
	 * Each step in the disable chain runs only if the one before it returned true: clear the flag,
	 * reset the folder, mark the type-2 folder as needing sync, then open the message database if
	 * needed and purge this folder's messages. Enabling sets the flag to 1 and marks the folder as
	 * needing sync. A true final result reschedules the sync alarm from the current time.
	 */
	private void changeFolderSyncState(boolean isChecked, int folderId) {
		boolean retVal = false;
		if (!isChecked) {
			// The folder is now off, purge all the messages and
			// messages table entries
 		retVal = Folders.updateIsSyncingFlagByRowId(mCR, folderId, 0);
 		if (retVal) {
 			// clear the fields from the folders table
 			retVal = Folders.resetFolder(mCR, folderId);
 		}
 		if (retVal) {
 			// Flag the folder of type 2 as needing a sync
 			Folders.setFolderNeedsSyncFlagByRowId(mCR, Folders.getRowIdByType(mCR, 2), true);
 		}
 		if (retVal) {
 			MessageDbAdapter messageDb = 
  				((StargateApp)getApplication()).getMessageDb();
  			if (messageDb != null) {
  				if (!messageDb.isOpen()) {
  					if (messageDb.confirmDatabase(false)) {
  						messageDb.open();
  					}
  				}
  				if (messageDb.isOpen()) {
  					messageDb.purgeMessages(folderId);
  		  		}
  			}
 		} 		
 	} else {
 		 retVal = Folders.updateIsSyncingFlagByRowId(mCR, folderId, 1);
 		 if (retVal) {
 			 // The folder we just turned on needs to be sync'ed
 			 retVal = Folders.setFolderNeedsSyncFlagByRowId(mCR, folderId, true);
 		 }
 	}
		if (retVal) {
			// if the folder needs to be synced,
			// set the alarm so that it gets done
			SyncSchedulerReceiver.updateSyncSchedulerAlarm(this, System.currentTimeMillis());
        }
      
    }
	
	/**
	 * Runs the disable path of changeFolderSyncState off the UI thread. onPostExecute then
	 * dismisses the dialog on the UI thread.
	 */
	private class PurgeDisabledFolderTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			int folderId = params[0].intValue();
			changeFolderSyncState(false, folderId);			
			return null;
		}

		
		@Override
		public void onPostExecute(Void hack) {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
	}

	
	/**
	 * In the background, it optionally expands the target's parents, then builds the folder
	 * structure if the pref is set, and returns whether to jump. onPostExecute requeries the
	 * cursor, which providerChanged skipped while the task ran, performs the jump, and dismisses
	 * the dialog.
	 */
	private class UpdateFolderListTask extends AsyncTask<Boolean, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... prepareForJumpFolder) {
			boolean jumpToFolder = false;
			Context caller = FolderList.this;
			
			SharedPreferences prefs = caller.getSharedPreferences("StargatePrefs", 0);
			if (prepareForJumpFolder[0].booleanValue() == true) {
				prepareJumpToSelectedFolder();
				jumpToFolder = true;
			}
			
			if (prefs.getBoolean("build_folder_structure", true)) {
				ContentResolver cr = caller.getContentResolver();
				Folders.startBuildingFolderStructure(cr,caller);
			}

			return jumpToFolder;
		}

		@Override
		public void onPostExecute(Boolean jumpToFolder) {
			if (mFolderListCursor != null) {
				mFolderListCursor.requery();
			}
			
			if (jumpToFolder) {
				jumpToSelectedFolder();
			}
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
	}
	
}
