package com.quanetro.stargate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetro.launcher.LauncherActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import junit.framework.Assert;

/**
 * Mail list screen. It shows the messages of one folder, tracks multi-selection in mCheckedArray
 * keyed by message row id, and on large screens in landscape drives a preview pane that is
 * rendered on a background thread. It listens for sync engine and SD card changes and refreshes
 * its cursor when they arrive.
 */
public class StargateMessageList extends ListActivity implements StargateSyncListener, StargateSDCardListener 
{
	private static final String EXTRA_KEY = "com.quanetro.stargate.StargateMessageList";
	public static final String INTENT_EXTRA_JUMP_TO_TOP = "com.quanetro.stargate.StargateMessageList.JumpToTop";
	private static final int DISPLAY_LIST_ON_CREATE_MSG = 1;
	private static final int OPEN_ITEM_MSG = 2;
	private static final int MARK_AS_READ_MSG = 5;
	private static final int ATTACHMENT_FINISHED_MSG = 4;
	private static final int DOWNLOAD_REMAINDER_FINISHED_MSG = 3;
	private static final int SYNC_NOW_MENU_ID = Menu.FIRST;
	private static final int MARK_UNREAD_MENU_ID = 2;
	private static final int MARK_READ_MENU_ID = 3;
	private static final int DELETE_MENU_ID = 4;
	private static final int MOVE_TO_DRAFTS_MENU_ID = 5;
	private static final int OPEN_MESSAGE_MENU_ID = 6;
	private static final int REPLYFWD_MENU_ID = 7;
	private static final int HELP_MENU_ID = 8;
	private static final int CONFIGURE_MENU_ID = 9;
	private static final int FOLDERS_MENU_ID = 10;
	private static final int FOLLOW_UP_FLAG_MENU_ID = 11;
	private static final int DESELECT_ALL_MENU_ID = 12;
	private static final int NEW_MESSGAE_MENU_ID = 13;
	private static final int REPLY_MENU_ID = 14;
	private static final int REPLY_ALL_MENU_ID = 15;
	private static final int FORWARD_MENU_ID = 16;
	private static final int SELECT_MESSAGE_MENU_ID = 17;
	private static final int MOVE_MESSAGE_MENU_ID = 18;
	private static final int NO_FOLDER = -1;
	
	private static final int SYNC_NOW_GROUP_ID = Menu.FIRST +1;
	private static final int SELECTED_EMAIL_GROUP_ID = Menu.FIRST +0;
	private static final int SELECTED_EMAIL_IN_INBOX_GROUP_ID = Menu.FIRST +2;
	private static final int REPLY_GROUP_ID = Menu.FIRST + 3;
	private static final int DELETE_EMAIL_GROUP_ID = Menu.FIRST + 4;
	private static final int MOVE_EMAIL_GROUP_ID = Menu.FIRST + 5;
	/**
	 * Order the buttons where we want in our main UI
	 */
	private enum eButtonOrder
	{
		eNewMessageButtonOrder,
		eReplyFwdButtonOrder, 
		eFlagButtonOrder,
		eGetUpdatesButtonOrder, 
		eDeleteButtonOrder, 
		eMarkReadButtonOrder, 
		eMarkUnreadButtonOrder, 
		eFoldersButtonOrder, 
		eMoveMessageButtonOrder, 
		eConfigureButtonOrder,
		eHelpButtonOrder, 
		eDeselectAllButtonOrder, 
		eReplyButtonOrder, 
		eReplyAllButtonOrder, 
		eForwardButtonOrder
	}
	
	private static final int DIALOG_CONFIRM_DELETE = 1;
	private static final int DIALOG_MOVE_TO_DRAFTS = 2;
	private static final int DIALOG_REPLY_CHOICE = 3;
	private static final int DIALOG_FOLLOW_UP = 4;
	private static final int DIALOG_COPY_TO_DRAFTS = 5;
	private static final int ACTIVITY_LAUNCH_STARGATE_VIEW = 128;
	private static final int ACTIVITY_EXPIRED_APP = 129;
	private static final int ACTIVITY_PICK_FOLDER = 130;
	private static final int ACTIVITY_MOVE_MESSAGE = 131;
	
	private LayoutInflater mInflater;
	private EfficientAdapter mMessageListAdapter;
	private MessageDbAdapter mMessageDbHelper = null;
	private Cursor mMessageIterator = null;
	private int mCurrFolderId = NO_FOLDER;
	private long mCurrMessageId = -1;
	private boolean mContextMenuAction = false;
	private SparseBooleanArray mCheckedArray = null;
	private int mCheckedArrayUnreadCount = 0;
	private int mCheckedArrayReadCount = 0;
	private TimeZone curTimeZone = TimeZone.getDefault();
	private View mLastTouchedView = null;
	private View mDeleteMessageView = null;
	private WebView mBodyWebView = null;
	private TextView mBodyTextView = null;
	private TextView mPreviewSubjectView = null;
	private TextView mPreviewFromView = null;
	private TextView mPreviewToView = null;
	private TextView mPreviewCcView = null;
	private boolean mAllowWebImageDownload = false;
	private int mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
	private long mPreviewPainMessageId = -1;
	private RenderMessageThread mRenderThread = null;
	private RenderMessageText mMessageRenderer = null;
	private ArrayList<Long> mDownloadRemainderSessionIds = null;
	private int mSelectedMessageFlags = 0;
	private String mOrigSaveToCardVal = null;
	private StargateSDCardMonitor mSDCardMonitor = null;
	
	/**
	 * implements the StargateSDCardListener interface callback
	 */
	@Override
	public void CardMounted(String action)
	{
		((StargateApp)getApplication()).logV(1, 0, 4, "Messages card mounted: " +action);
		
		SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
		String pref = prefs.getString("save_email_to_sd_card", "0");
		if(pref.equals("1"))
		{
            OpenMessageDb();
            updateListView(true);
		}
	}

	/**
	 * implements the StargateSDCardListener interface callback
	 */
	@Override
	public void CardUnmounted(String action)
	{
		((StargateApp)getApplication()).logV(1, 0, 4, "Messages card unmounted: " +action);
		
		SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
		String pref = prefs.getString("save_email_to_sd_card", "0");
		if(pref.equals("1"))
		{
			CloseMessageDb(false);
            updateListView(true);
		}
	}
	
	@Override
	public void SyncStarted() {}

	@Override
	public void SyncStopped(int err) {}
	
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			boolean success = false;
			
			switch (msg.what)
			{
				case DISPLAY_LIST_ON_CREATE_MSG :
					try 
					{
						UpdateTitleBar();
						((StargateApp)getApplication()).RegisterSyncListener(StargateMessageList.this);
						ClearNewMessageNotification();
						success = ((StargateApp)getApplication()).StartSyncEngine();
						if (!success) 
						{
							finish();
						}
					}
					catch(SQLException e)
					{
						mHandler.sendEmptyMessageDelayed(DISPLAY_LIST_ON_CREATE_MSG, 100);
					}
					catch(Exception e) 
					{
						finish();
					}
					break;
				case OPEN_ITEM_MSG :
				{
					int folderType = Folders.getTypeByRowId(getContentResolver(), msg.arg1);
					if ( folderType == 1001 )
					{
						OpenMessageForEdit(msg.arg2);
					}
					else if ( folderType == 6 )
					{
						mCurrMessageId = msg.arg2;
						showDialog(DIALOG_MOVE_TO_DRAFTS);
					}
					else if ( folderType == 3 )
					{
						mCurrMessageId = msg.arg2;
						showDialog(DIALOG_COPY_TO_DRAFTS);
					}
					else
					{
						OpenMessageForView(msg.arg2);
					}
					break;
				}
				case ATTACHMENT_FINISHED_MSG :
				{
					int nSyncError = msg.arg1;
					removeDownloadRemainderSessionId(msg.arg2);
					
					if (nSyncError != 0) 
					{
					    if(nSyncError == -1007 /* session canceled */ )
						{
					        String logLine = "Download inline attachment canceled";
					        ((StargateApp)getApplication()).logV(1, msg.arg2, Log.INFO, logLine);
						}
	                    else
						{
	                        String err = "[ERROR]" + ((StargateApp)getApplication()).GetErrorStringToDisplay(nSyncError, (String)msg.obj);
	                        ((StargateApp)getApplication()).logV(1, msg.arg2, Log.ERROR, err);
						}
					} 
					else 
					{
						String logLine = "download inline attachment finished";
						((StargateApp)getApplication()).logV(1, msg.arg2, Log.INFO, logLine);
					}
					
					if (isFinishing() == false) 
					{
						downloadRemainderSessionFinished(nSyncError, (String)msg.obj);
					}
					break;
				}
				case DOWNLOAD_REMAINDER_FINISHED_MSG :
				{
					int nSyncError = msg.arg1;
					removeDownloadRemainderSessionId(msg.arg2);
					
					if (nSyncError != 0) 
					{
						if(nSyncError == -1007 /* session canceled */ )
						{
						    String logLine = "Download body remainder canceled";
	                        ((StargateApp)getApplication()).logV(1, msg.arg2, Log.INFO, logLine);
						}
						else
						{
	                        String err = "[ERROR]" + ((StargateApp)getApplication()).GetErrorStringToDisplay(nSyncError, (String)msg.obj);
	                        ((StargateApp)getApplication()).logV(1, msg.arg2, Log.ERROR, err);
						}
					}
					else
					{
						String logLine = "download body remainder finished";
						((StargateApp)getApplication()).logV(1, msg.arg2, Log.INFO, logLine);
					}
					
					if (isFinishing() == false) 
					{
					    downloadRemainderSessionFinished(nSyncError, (String)msg.obj);
						
						if(nSyncError == 0)
						{
							if(mPreviewPainMessageId >= 0)
							{
								markMessageAsRead((int)mPreviewPainMessageId, 0);
							}
						}
					}
					break;
				}
				case MARK_AS_READ_MSG:
				{
					mCurrMessageId = msg.arg1;
					MarkSelectedMessagesAsRead(true);
					break;
				}
				default :
					super.handleMessage(msg);
			}
		}
	};
	
	DismissNewMessageNotificationHandler mNotifcationClearerHandler = null;
	Looper mNotifyThreadLooper = null;
	
	/* The Callback class */
	private ISyncCallback mCallback = new ISyncCallback.Stub()
	{
		@Override
		public void SyncFinished(int nSyncSessionId, int nError, String szStatus)
		{
			if (isFinishing() == false) 
			{
				// the session id is removed from our list of download sessions on the main thread
				
				// tell our main thread who to report
				mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_REMAINDER_FINISHED_MSG, nError, nSyncSessionId, szStatus));
			}
		}

		// N/A functionality
		@Override
		public void InfiniteSyncLoop(){}
		@Override
		public void ReportSyncState(int iRemainingItems){}
		@Override
		public void ChangesRecievedFromServer(String folderId){}
		@Override
		public void MessageSendFinished(int messageLocalId){}
	};
		
	private IFileDownloadCallback mInlineAttachmentCallback = new IFileDownloadCallback.Stub() 
	{
		@Override
		public int SetAttachmentInfo(int syncSessionId, int localMessageId, int localAttachmentId, int nSize, String szHeaders) 
		{
			return 0;
		}

		@Override
		public int DataRecieved(int syncSessionId, int localMessageId, int localAttachmentId, int nRawDataOfs, int nRawDataSz) 
		{
			return 0;
		}

		@Override
		public void SyncFinished(int syncSessionId, int error, String szError) 
		{
			if (isFinishing() == false) 
			{
				// the session id is removed from our list of download sessions on the main thread
				
				// tell our main thread who to report
				mHandler.sendMessage(mHandler.obtainMessage(ATTACHMENT_FINISHED_MSG, error, syncSessionId, szError));
			}
		}
	};

	/**
	 * Add extra functionality for Extra Large screens. When this field loses
	 * focus, we want to hide the rest of the fields of long text.
	 */
	private final View.OnFocusChangeListener mPreviewTextFiledFocusChangeListener = new View.OnFocusChangeListener() 
    {
	    @Override
	    public void onFocusChange(View v, boolean hasFocus) 
	    {	    	
			if( hasFocus == true )
			{
				((TextView)v).setSingleLine(false);
			}
			else
			{
				((TextView)v).setSingleLine(true);
			}
	    }
    };
    
	/**
	 * Recomputes the selection from the database. Entries whose message is gone or carries delete
	 * flag 2 are unchecked. The remaining ones are counted as read (flag 0x40) or unread for the
	 * mark-read and mark-unread menu entries. Reply is then enabled only when exactly one message
	 * stays selected.
	 */
	protected void ValidateCheckedItemsArray()
    {
	    int countOfCheckedItems = 0;
		boolean itemsCurrentlySelected = false;
		Cursor c = null;
		
		mCheckedArrayUnreadCount = 0;
    	mCheckedArrayReadCount = 0;
		
		for(int i=0; i<mCheckedArray.size() ; i++)
		{
			itemsCurrentlySelected = mCheckedArray.valueAt(i);
		
			if(itemsCurrentlySelected == true)
			{
				int keyId = mCheckedArray.keyAt(i);
				
				c = mMessageDbHelper.getMessageFlags( keyId );
				
				try
				{
					if ( c != null && c.isAfterLast() == false ) 
					{
						int nMessageFlags = c.getInt(0);
						
						/* If this message has been marked for deletion
						 * remove it from the checked list.
						 */
						if ( (nMessageFlags & 2) == 2)
						{
							mCheckedArray.put(keyId, false);
						}
						else
						{
							countOfCheckedItems++;
							if( (nMessageFlags & 0x40) == 64)
							{
								mCheckedArrayReadCount++;
							}
							else
							{
								mCheckedArrayUnreadCount++;
							}
						}
					} 
					else 
					{
						mCheckedArray.put(keyId, false);
					}
				}
				finally
				{
					if(c != null)
					{
						c.close();
					}
				}
			}
		}

		Button reply = (Button) findViewById(R.id.reply);
		LinearLayout buttonbar = (LinearLayout) findViewById(R.id.button_bar);
		
		/* is we still have some selected items */
		if(countOfCheckedItems > 0 )
		{
			/* if this is a large screen device */
			if( StargateApp.IsLargeScreenDevice(this) == true )
			{
				/* if we have more than one item select */
				if(countOfCheckedItems > 1)
				{
					/* disable reply feature */
					reply.setEnabled(false);
					
					/* Also in the tool bar */
					findViewById(R.id.tool_bar_reply).setEnabled(false);
					findViewById(R.id.tool_bar_reply_all).setEnabled(false);
					findViewById(R.id.tool_bar_forward).setEnabled(false);
				}
				else
				{
					/* enable reply feature */
					reply.setEnabled(true);
					
					/* Also in the tool bar */
					findViewById(R.id.tool_bar_reply).setEnabled(true);
					findViewById(R.id.tool_bar_reply_all).setEnabled(true);
					findViewById(R.id.tool_bar_forward).setEnabled(true);
				}
			}
			else
			{
		        buttonbar.setVisibility(View.VISIBLE);	
		      
		        /* if we have more than one item select */
				if(countOfCheckedItems > 1)
				{
					/* disable reply feature */
					reply.setEnabled(false);
				}
				else
				{
					/* enable reply feature */
					reply.setEnabled(true);	
				}
			}
		}
		else
		{
			mCheckedArray.clear();
			buttonbar.setVisibility(View.GONE);
			reply.setEnabled(false);	
		}
    }
    /**
     * Called when the database has changes from the server.
     */
    @Override
	public void HasChangesFromServer(String folderId)
    {
		boolean bUpdateListView = false;
		
		/* If a folder id was supplied check to see if this is the outlook root folder
		 * or if this is the folder we are currently looking at
		 */
		if ( folderId != null )
		{
			try
			{
    			if ( mCurrFolderId == Folders.getRowIdByType(getContentResolver(), 2002) || 
    				 mCurrFolderId == Folders.getRowIdByExchangeId(getContentResolver(), folderId) ) 
    			{
    				bUpdateListView = true;
    			}
			}
			catch(Exception e)
			{
				bUpdateListView = true;
			}
		}
		else
		{
			bUpdateListView = true;
		}
		
		if ( bUpdateListView == true )
		{
        	boolean success = false;
        	SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
 
        	if (mMessageIterator != null) 
        	{
        		success = mMessageIterator.requery();
        	}
             
        	if ((success == false)) 
        	{
        		DestroyMessageIterator();
        		
        		OpenMessageDb();
        	}
        	
        	updateListView(false);
        	
        	//  This is triggered when change come from server. refresh viewstate and validate checked array
        	ValidateCheckedItemsArray();

        	/* Update the original setting so that if we have switched
        	 * between sync folders we can keep up to date with the current 
        	 * Preferences value */
        	mOrigSaveToCardVal = prefs.getString("save_email_to_sd_card", "0");
		}
    }


 	 /**
	   * Called when the database has changes made by the user.
	   */
     @Override
	 public void HasChangesFromUser()
     {
     	boolean success = false;
     	SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
     	/* check type of *CurrFolder is user removed it */
     	if (mCurrFolderId != NO_FOLDER)
 		{
           	int folderType = Folders.getTypeByRowId( getContentResolver(), mCurrFolderId );
          	if ( folderType == -1 )
          	{
          		mCurrFolderId = NO_FOLDER;
          	}
 		}

        	ClearViewState();

     	if (mMessageIterator != null) 
     	{
     		success = mMessageIterator.requery();
     	}
          
     	if( success == false ) 
     	{
     		DestroyMessageIterator();
              	
     		OpenMessageDb();
     	}
     	
     	updateListView(false);
     	
     	/* Update the original setting so that if we have switched 
    	 * between sync folders we can keep up to date with the current 
    	 * Preferences value */
     	mOrigSaveToCardVal = prefs.getString("save_email_to_sd_card", "0");
     }

	/**
	 * Refresh the list after its content has changed
	 * */
    public void updateListView(boolean bUpdateFromFolderChanges)
    {
    	/* Only need to do this if our list adapter has been created */
    	if (mMessageListAdapter != null)
    	{
    		mMessageListAdapter.notifyDataSetChanged();
    	}
    	/* Only reset the view state if the this was initiate by a folder change */
    	if( bUpdateFromFolderChanges == true )
    	{
    		ClearViewState();
    	}
    	ClearLastTouchedView();
    	ClearDeleteMessageView();
    	onListContentChanged();
    }
    
    /**
	 * Convenience function to ensure title bar always visible
	 * Also best spot to deal with list empty vs not empty display
	 */
	public void onListContentChanged()
	{
    	UpdateTitleBar();
    	
    	View emptyView = null;
    	ListView lv = getListView();
    	int count = 0;
    	
    	if ( mMessageIterator != null )
    	{
    		/* Get the message count for the current iterator */
    		count = mMessageIterator.getCount();
    	}
    	
    	emptyView = lv.getEmptyView();
  
		if(emptyView == null)
		{
    		emptyView = findViewById(android.R.id.empty);
		}
    	
    	/* if there are no messages to display */
    	if ( count == 0 )
    	{
    		if ( StargateApp.IsLargeScreenDevice(this) == true )
    		{
    		    ClearPreviewPane(true);
    		    
    		    /* Disable toolbar buttons */
    		    findViewById(R.id.tool_bar_delete).setEnabled(false);
    		    findViewById(R.id.tool_bar_follow_up).setEnabled(false);
    		    findViewById(R.id.tool_bar_reply).setEnabled(false);
    		    findViewById(R.id.tool_bar_reply_all).setEnabled(false);
    		    findViewById(R.id.tool_bar_forward).setEnabled(false);
    		}
    	    	
	    	/* If we have successfully found the empty view, lets make sure it's shown */
	    	if (emptyView != null)
	    	{
	    		emptyView.setVisibility(View.VISIBLE);
	    		lv.setVisibility(View.GONE);
	    	} 
	    	else 
	    	{
	    		lv.setVisibility(View.VISIBLE);
	    	}
    	}
    	/* if there are messages to display */
    	else
    	{
    		/* for xlarge screen devices */
    		if ( StargateApp.IsLargeScreenDevice(this) == true )
    		{
		    	/* Enable toolbar buttons */
    		    findViewById(R.id.tool_bar_delete).setEnabled(true);
    		    findViewById(R.id.tool_bar_follow_up).setEnabled(true);
    		    findViewById(R.id.tool_bar_reply).setEnabled(true);
    		    findViewById(R.id.tool_bar_reply_all).setEnabled(true);
    		    findViewById(R.id.tool_bar_forward).setEnabled(true);
	    		/* Make sure that what we are showing is not marked for deletion */
	    		if( mPreviewPainMessageId != -1 )
	    		{
	    			Cursor c = mMessageDbHelper.getMessageFlags( mPreviewPainMessageId );
	    			try
	    			{
		    			if ( c != null ) 
		    			{
		    				if ( c.isAfterLast() == false ) 
		    				{
		    					int nMessageFlags = c.getInt(0);
		    					
		    					/* If this message flagged for deletion, select and display
		    					 * the first message we find.
		    					 */
		    					if ( (nMessageFlags & 2) == 2)
	    						{	
		    						mPreviewPainMessageId = -1;
	    						}
	    					} 
	    					else 
	    					{
	    						mPreviewPainMessageId = -1;
	    					}
		    			}
	    			}
	    			finally
					{
	    				if(c != null)
	    				{
	    					c.close();
	    				}
	    			}
		    		
		    		/* select and display the first message we find. */
		    		if( mPreviewPainMessageId == -1 )
		    		{        		
		    			PopulateMessageData( lv.getItemIdAtPosition(0) );
		    		}
	    		}
	    		else
	    		{
	    			/* select and display the first message we find. */      		
	    			PopulateMessageData( lv.getItemIdAtPosition(0) );
	    		}
	    	}
	    	
	    	/* If we have successfully found the empty view, lets make sure it is hidden */
	    	if (emptyView != null)
	    	{
	    		emptyView.setVisibility(View.GONE);
	    	}
	    	
	    	/* Bring listview to front and make in visible */
	    	lv.setVisibility(View.VISIBLE);
    	}
	}

    /**
	 * Convenience function to ensure title bar always visible
	 */
    @Override
    public void onContentChanged()
    {
		UpdateTitleBar();
		
		super.onContentChanged();
    }

	/**
	 * send finished callback from Sync engine
	 */
	@Override
	public void MessageSendFinished(int messageLocalId) 
	{
		int sentFolderId = Folders.getRowIdByType(getContentResolver(), 5);
		int draftsFolderId = Folders.getRowIdByType(getContentResolver(), 1001);
		int outboxFolderId = Folders.getRowIdByType(getContentResolver(), 6);
		
	   	if ( mCurrFolderId == draftsFolderId || mCurrFolderId == outboxFolderId || mCurrFolderId == sentFolderId)
	   	{	
	   		boolean bResult = false;
	   		
	   		if (mMessageIterator != null) 
	   		{
	   			bResult = mMessageIterator.requery();
	   		}
		        	 
	   		if ((bResult == false)) 
	   		{
	   			DestroyMessageIterator();
	   		    
	   			OpenMessageDb();
	   		}
	   		
	   		updateListView(false);
		        	
	   		// refresh viewstate and validate checked array
	   		ValidateCheckedItemsArray();
	   	}
	}

	
	/**
	 * Reset any state, wipe out any multiple selections etc
	 */
	protected void ClearViewState()
	{
		mCheckedArray.clear();
		mCheckedArrayUnreadCount =0;
    	mCheckedArrayReadCount =0;
		((LinearLayout) findViewById(R.id.button_bar)).setVisibility(View.GONE);	
		((Button) findViewById(R.id.reply)).setEnabled(false);	
	}
	
	/**
	 * Clear the last touched view
	 */
	protected void ClearLastTouchedView()
	{
		if ( mLastTouchedView != null)
		{
			// reset the touch state and remove the highlight
			EfficientAdapter.MsgListItemWrapper wrapper = (EfficientAdapter.MsgListItemWrapper)mLastTouchedView.getTag();
			wrapper.mMotionHandled = false;
			wrapper.mDelegatingTap = false;
			wrapper.mTochStartXPos = -1;
			wrapper.mTochStartYPos = -1;
			HighlightViewOff(mLastTouchedView);
			mLastTouchedView = null;
		}
	}

	
	/**
	 * Clear the view with the delete button showing
	 */
	protected void ClearDeleteMessageView()
	{
		if ( mDeleteMessageView != null)
		{
			// hide the delete button
			EfficientAdapter.MsgListItemWrapper wrapper = (EfficientAdapter.MsgListItemWrapper)mDeleteMessageView.getTag();
			wrapper.getDeleteItemButton().setVisibility(View.GONE);
			
			// Reset any touch data
			wrapper.mTochStartXPos = -1;
			wrapper.mTochStartYPos = -1;
			
			mDeleteMessageView = null;
		}
	}
	
	/**
	 * depending on what is selected disable reply feature
	 * 
	 */
	protected void UpdateButtonsAfterSelection(boolean otherItemsCurrentlySelected)
	{	
		Button reply = (Button) findViewById(R.id.reply);
		
		/* is this is a large screen device */
		if( StargateApp.IsLargeScreenDevice(this) == true )
		{
			
			//If there are others selected perhaps they can't reply
			if (otherItemsCurrentlySelected == true) 
			{
				/* disable reply feature */
				reply.setEnabled(false);
				
				/* Also in the tool bar */
				findViewById(R.id.tool_bar_reply).setEnabled(false);
				findViewById(R.id.tool_bar_reply_all).setEnabled(false);
				findViewById(R.id.tool_bar_forward).setEnabled(false);
			} 
			else 
			{
				/* enable reply feature */
				reply.setEnabled(true);	
				
				/* Also in the tool bar */
				findViewById(R.id.tool_bar_reply).setEnabled(true);
				findViewById(R.id.tool_bar_reply_all).setEnabled(true);
				findViewById(R.id.tool_bar_forward).setEnabled(true);
			}
		}
		else
		{
	        //If there are others selected perhaps they can't reply
	        if (otherItemsCurrentlySelected == true) 
		    {
	            reply.setEnabled(false);
	        } 
	        else 
	        {
	            reply.setEnabled(true);
	        }
        	LinearLayout buttonbar = (LinearLayout) findViewById(R.id.button_bar);
            buttonbar.setVisibility(View.VISIBLE);
	        
        	//Only show the slide up animation for the first show
	        if ( otherItemsCurrentlySelected == false) 
	        {
	        	buttonbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
	        }
		}

	}
	
	/**
	 * depending on what is selected deselect reply feature
	 * 
	 */
	protected void UpdateButtonsAfterDeSelection()
	{
		Button reply = (Button) findViewById(R.id.reply);

		// indexOfValue returns the first checked index, or a negative value when no entry is true.
		int otherItemsCurrentlySelected = mCheckedArray.indexOfValue(true);
		
		//If there are not others selected we cannot reply
		if ( otherItemsCurrentlySelected < 0) 
		{
			/* Clear the counter values as well as the flags */
			mCheckedArray.clear();
			mCheckedArrayUnreadCount =0;
        	mCheckedArrayReadCount =0;
			
			LinearLayout buttonbar = (LinearLayout) findViewById(R.id.button_bar);
	        buttonbar.setVisibility(View.GONE);
	        buttonbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_disappear));
		} 
		else if ( reply.getVisibility() == View.VISIBLE )
		{
			/* Verify that there are not other selected items */
			boolean bAmIOnlySelectedItem = true;
			
			// Only entries after the first checked one need scanning, because everything before it
			// is already known to be unchecked.
			for(int i= otherItemsCurrentlySelected + 1 ; i< mCheckedArray.size() ; i++){
				if(mCheckedArray.valueAt(i)){
					bAmIOnlySelectedItem = false;
					break;
				}
			}
			
			/* If we are the only one then we can reply. */
			if( bAmIOnlySelectedItem == true )
			{
				reply.setEnabled(true);
				
			    if ( StargateApp.IsLargeScreenDevice(this) == true )
			    {
				    /* Also in the tool bar */
					findViewById(R.id.tool_bar_reply).setEnabled(true);
					findViewById(R.id.tool_bar_reply_all).setEnabled(true);
					findViewById(R.id.tool_bar_forward).setEnabled(true);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITY_LAUNCH_STARGATE_VIEW) 
		{
			if (RegistrationUserInfoScreenActivity.displayRegistrationScreen(this) || 
                ! SyncHandler.AreSettingsReadyForSync(this)) 
			{    
                finish();
			}
		}
		else if (requestCode == ACTIVITY_EXPIRED_APP) 
		{ /* demo expired, not allowed to keep using the app */
			finish();
		}
		else if (requestCode == ACTIVITY_PICK_FOLDER)
		{
			if (resultCode != RESULT_CANCELED)
			{
				/* if a valid folder was selected */
				switchFolders( data.getIntExtra("SELECTED_FOLDER", mCurrFolderId) );
			}
		}
		else if (requestCode == ACTIVITY_MOVE_MESSAGE)
		{
			if (resultCode != RESULT_CANCELED)
			{
				/* if a valid folder was selected */
				int selectedFolder =  data.getIntExtra("SELECTED_FOLDER", NO_FOLDER );
				if ( selectedFolder != NO_FOLDER ) 
				{
					try 
					{
						moveSelectedMessagesToFolder( selectedFolder, false );
					} 
					catch (Exception e) 
					{
						((StargateApp)getApplication()).logV(1, 0, 2, "StargateMessageList - failed to move messages : " + e.getMessage() );
						((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
						Toast.makeText(this, R.string.operation_failed,
								Toast.LENGTH_LONG).show();
					}					
				}
			}
			mCurrMessageId = -1;
		}
		else
		{
			int draftsFolderId = Folders.getRowIdByType(getContentResolver(), 3);
			int localDraftsFolderId = Folders.getRowIdByType(getContentResolver(), 1001);
			int outboxFolderId = Folders.getRowIdByType(getContentResolver(), 6);

			if ( mCurrFolderId == draftsFolderId || mCurrFolderId == outboxFolderId ||  mCurrFolderId == localDraftsFolderId)
			{
				HasChangesFromUser();
			}
			/* we may have marked some messages as read, so clear any new message notifications */
			ClearNewMessageNotification();
		}
	}
	
	/*
	 * Open the clicked message
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// If this is an invalid item then return.
		if(( mMessageIterator == null ) || ( mMessageIterator.getCount() <= 0 ))
		{
			return;
		}
	
		EfficientAdapter.MsgListItemWrapper viewItem = (EfficientAdapter.MsgListItemWrapper)v.getTag();
		OpenMessage(viewItem.mFolderId, id);
	}

    private void switchFolders(int switchToFolder)
    {
        int displayedFolder = mCurrFolderId;
        mCurrFolderId = switchToFolder;

    	int typeId = Folders.getTypeByRowId(getContentResolver(), mCurrFolderId);
        
        // mark the selected folder as one we want to sync (only for non system folders such as inbox, drafts etc...)
    	if ((Folders.getFolderIsSyncing(getContentResolver(), mCurrFolderId) == 0) && Folders.userCanChangeSyncState(typeId)
    			&& Folders.updateIsSyncingFlagByRowId(getContentResolver(), mCurrFolderId, 1)
    			&& Folders.setFolderNeedsSyncFlagByRowId(getContentResolver(), mCurrFolderId, true)) {
 
			/* If the app is already sync'ed we need to make the sync thread aware
			 * of this change. 
			 */
			if( Preferences.currentlyPushing(this) )
			{
				((StargateApp)getApplication()).FolderSyncStateChanged(true);
			}
			
			String displayName = Folders.getFolderNameByRowId(getContentResolver(), mCurrFolderId);
			if ( displayName != null ) {
				displayName = String.format(getBaseContext().getResources().getString(R.string.folder_has_been_enabled_to_sync_toast), displayName);
				
				/* Let the user know that the folder will now be synced */
				Toast.makeText(this, displayName, Toast.LENGTH_LONG).show();		    			
			}
    	}
    	
    	Button reply = (Button) findViewById(R.id.reply);
    	Button moveButton = (Button) findViewById(R.id.move_message);
    	
    	// disable reply and move options when viewing drafts or outbox folders
    	switch ( typeId )
    	{
			case 3:
			case 6:
			case 1001:
				reply.setVisibility(View.GONE);
				/* No movement from these folders */
				moveButton.setVisibility(View.GONE);
		        break;
			
			default:
				reply.setVisibility(View.VISIBLE);
				moveButton.setVisibility(View.VISIBLE);
	        	break;
    	}

    	// if old and new folder not the same re-run the query
        if ( displayedFolder != mCurrFolderId ) 
        {
    		DestroyMessageIterator();
    		if (mMessageDbHelper != null)
	     	{
    			if (mMessageDbHelper.confirmDatabase(false) )
    			{
    				mMessageIterator = mMessageDbHelper.fetchMessagesForListView(mCurrFolderId);
					if (mMessageListAdapter != null)
					{
						mMessageListAdapter.changeCursor(mMessageIterator);
					}
	     		}
	     	}
	     	
	     	updateListView(true);
	     	
	     	/*Make sure no new messages are hanging around for the just viewed folder */
	     	ClearNewMessageNotification();
        }
    }

    private void moveSelectedMessagesToFolder(int newSelectedFolder, boolean isDeleteOperation)
    {
		int moveResultFlags = 0;
		int moveCount = 0;
    	
    	// mCurrMessageId, which is set from a context menu or a row delete button, takes priority
    	// over the checked set. When neither it nor a selection exists, the preview pane message
    	// is used. Result bit 1 means the message actually moved; bit 2 marks the destination as
    	// having moved messages.
    	if ( mCurrMessageId != -1 ) 
    	{
    		moveResultFlags = mMessageDbHelper.moveMessageToFolder(mCurrMessageId, newSelectedFolder, isDeleteOperation);
    		
            /* Reset the current id */
    		mCurrMessageId = -1;

        	if ( ( moveResultFlags & 1 ) == 1 )
        	{
        		moveCount++;
        	}
    	}
    	else
    	{
	    	int currItemSelectedId = -1;
	    	int currMoveResultFlags = 0;     
	    	
			int currSelectedIndex = mCheckedArray.indexOfValue(true);
		
			// If there are no valid selected items then use the preview pane message.
			if(( currSelectedIndex < 0 )||
			   ( mMessageIterator == null ) ||
			   ( mMessageIterator.getCount() <= 0 ))
			{
				/* If there are no selection made, maybe we should be preview pane data */
				if ( mPreviewPainMessageId != -1 ) 
				{
		    		moveResultFlags = mMessageDbHelper.moveMessageToFolder(mPreviewPainMessageId, newSelectedFolder, isDeleteOperation);
		    		
		            /* Reset the current id */
		    		mPreviewPainMessageId = -1;

		        	if ( ( moveResultFlags & 1 ) == 1 )
		        	{
		        		moveCount++;
		        	}
				}
			}
			else 
			{
				// For all checked items that we get
				while(currSelectedIndex>=0)
				{
					currItemSelectedId = mCheckedArray.keyAt(currSelectedIndex);		//get the key value
					
					currMoveResultFlags = mMessageDbHelper.moveMessageToFolder(currItemSelectedId, newSelectedFolder, isDeleteOperation);
				
					if ( ( currMoveResultFlags & 1 ) == 1 )
		        	{
	                    moveCount++;
	                    /* or the move results into a bit word */
	                    moveResultFlags = moveResultFlags | 1;
		        	}
					
					if( ( currMoveResultFlags & 2 ) == 2 )
		        	{
		        		/* or the move results into a bit word */
	                    moveResultFlags = moveResultFlags | 2;
		        	}
					
					// Update this array item to reflect the fact that we no longer need to select it.
					mCheckedArray.put(currItemSelectedId, false);
					
					// Re-query instead of incrementing the index. put on an existing key leaves
					// the array size unchanged, so this is simply the next true entry.
					currSelectedIndex = mCheckedArray.indexOfValue(true);
				}
			}
    	}
		
    	// if something got truly removed
        if ( ( moveResultFlags & 1 ) == 1 )
	     {
	    	 /* Mark a valid move destination as having moved messages */
	    	 if ( ( moveResultFlags & 2 ) == 2 )
	    	 {
	    		 Folders.setFolderHasMovedMessagesFlag(getContentResolver(),
						 			newSelectedFolder, true );
	    	 }
	    	 
	    	 /* Clear the selection and refresh the list */
	    	 HasChangesFromUser();
	    	 
			/*Make sure no new messages are hanging around for the just viewed folder */
	  		ClearNewMessageNotification();

	    	/* Let the user know of the outcome of their actions */
	    	if ( isDeleteOperation == false ) 
	    	{   	    
				// The plural is picked by moveCount, and the same count is substituted into the
				// string. For example, 3 moved gives the "other" form with 3.
				String displayName = getBaseContext().getResources().getQuantityString(R.plurals.move_message_success_toast, moveCount);
				displayName = String.format( displayName , moveCount );

				/* Make sure that the user understands what just happened */
				Toast.makeText(this, displayName, Toast.LENGTH_LONG).show();		
	    	}
        }	
    }
	
	private void OpenMessageForEdit(long rowId)
	{
		//start activity, sending it the row id of the message
		Intent i = new Intent( this, MessageEditView.class );
		
		i.putExtra("_id", rowId);
		startActivityForResult(i, 0);
	}
	
	private void OpenMessageForView(long rowId)
	{
		//start activity, sending it the row id of the message
		Intent i = new Intent(this, MessageTextView.class);
		
		i.putExtra("_id", rowId);		
		startActivityForResult(i, 0);
	}
	
	public class DismissNewMessageNotificationHandler extends Handler {
		
		public static final int CLEAR_NEW_MESSAGE_NOTIFY = 0x01;

		public DismissNewMessageNotificationHandler(Looper l) {
		    super(l);
	    }
		@Override
		public void handleMessage(Message msg) 
     	{
     		switch (msg.what) 
     		{
     		case CLEAR_NEW_MESSAGE_NOTIFY:
     			if (mCurrFolderId != NO_FOLDER) 
     			{
     				if ( (mMessageDbHelper != null ) &&( mMessageDbHelper.isOpen() == true ) ) {
     					mMessageDbHelper.setNewMessageValuesInFolder(mCurrFolderId, 0);
     				}
     				Folders.setMessageCounts( getContentResolver(), mCurrFolderId, "new_message_count", 0 );
     				Folders.setFolderNewMessageCutoffTime( getContentResolver(), mCurrFolderId );
     				RSNotificationManager.resetNotification(getBaseContext(), getSharedPreferences("StargatePrefs", 0));
     			}
     			break;
     		default:
     			super.handleMessage(msg);

     		}
     	}
     }
	
	/**
	 * Stop the notification-clearing thread before navigating away, so a delayed clear cannot
	 * reset counts for this folder while another screen is showing. ClearNewMessageNotification
	 * creates a new thread the next time it is needed.
	 */
	public void OpenMessage(int folderId, long messageId) 
	{
		if(mNotifyThreadLooper != null)
			mNotifyThreadLooper.quit();

		mNotifyThreadLooper = null;
		mNotifcationClearerHandler = null;
		
		// The message id is narrowed to int to fit into arg2. Ids above Integer.MAX_VALUE would
		// wrap.
		Message m = mHandler.obtainMessage(OPEN_ITEM_MSG, folderId, (int)messageId);
				
		mHandler.sendMessage(m);
	}

	/**
	 * Any pending mark-read is dropped first, so only the last previewed message is marked.
	 * Nothing is queued when the flags already have read bit 0x40 set.
	 */
	protected void markMessageAsRead(int nMessageId, int nDelay) {
		mHandler.removeMessages(MARK_AS_READ_MSG);
		if( (mSelectedMessageFlags & 0x40) == 0)
		{
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MARK_AS_READ_MSG, nMessageId, 0), nDelay); 
		}
	}

	protected void HighlightViewOn(View view)
	{
		view.setPressed(true);

		EfficientAdapter.MsgListItemWrapper wrapper = (EfficientAdapter.MsgListItemWrapper)view.getTag();
					
		// ensure that the check message button is not show a pressed state		
		wrapper.getCheckMsgButton().setPressed(false);
	}
	
	
	protected void HighlightViewOff(View view)
	{
		view.setPressed(false );
	}

	/**
	 * Looks up the shared message database from the application and fills the list cursor when it
	 * is null. The activity finishes if there is no helper or the query returns null. A closed
	 * database only logs, leaving the cursor null.
	 */
	protected void OpenMessageDb()
	{
		mMessageDbHelper = ((StargateApp)getApplication()).getMessageDb();
		if ( mMessageDbHelper == null ) finish();
		if ( (mMessageDbHelper != null) && mMessageDbHelper.isOpen() )
		{
			// hold a lock while fetching iterator
			synchronized (mMessageDbHelper) 
			{
				if (mMessageIterator == null) 
				{
					mMessageIterator = mMessageDbHelper.fetchMessagesForListView(mCurrFolderId);
					if ( mMessageIterator == null )
					{
						((StargateApp)getApplication()).getLog().log(1, 0, 1, 2, "Unable to load messages. Finishing.");
            			finish();
					}
					else
					{
						if (mMessageListAdapter != null)
						{
							mMessageListAdapter.changeCursor(mMessageIterator);
						}
					}
				}
			}	
		}
		else
		{
			if ( mMessageDbHelper != null) {
				((StargateApp)getApplication()).getLog().log(1, 0, 1, 2, "Msg List: DB not open.");
				Log.i("********OpenMessageDb() - ", "DB not open.");
			} else {
				((StargateApp)getApplication()).getLog().log(1, 0, 1, 2, "Msg List: DB not available.");
				Log.i("********OpenMessageDb() - ", "No database handler.");
			}
		}
	}

	protected void DestroyMessageIterator() 
	{
		if( mMessageIterator != null ) {
			mMessageIterator.close();
		}
		mMessageIterator = null;
		if (mMessageListAdapter != null)
		{
			mMessageListAdapter.changeCursor(mMessageIterator);
		}
	}
	
	/**
	 * The iterator is released before the application-level close, so the adapter never holds a
	 * cursor on a closed database. Any failure of the close is swallowed.
	 */
	protected void CloseMessageDb(boolean bReOpenDb)
	{
		// release iterator
		DestroyMessageIterator();
		
		// decrement reference count on db
		try	{
			((StargateApp)getApplication()).closeMessageDb();
		} catch (Throwable e) {
		}
		mMessageDbHelper = null;
		
		if(bReOpenDb == true){
			OpenMessageDb();
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		switch(id)
		{
			case DIALOG_CONFIRM_DELETE:
			{
				// The dialog is cached by showDialog, so its text is rebuilt here on every show.
				// It uses the purge wording when the current folder is deleted items (type 4), and
				// numItems is the count of checked entries, or 1 for a single or preview-pane
				// delete.
				int messageId = R.plurals.dialog_delete_confirm;
				int numItems = 1;
				int deletedItemId = Folders.getRowIdByType(getContentResolver(), 4 );
				AlertDialog ad = (AlertDialog)dialog;
				
				// Set the alert dialog title and msg accordingly
				if  ( mCurrFolderId == deletedItemId )
				{
					messageId = R.plurals.dialog_purge_confirm;
				}
				
				/* If this is not a single message delete, count the
				 * checked items
				 */
				if ( mCurrMessageId == -1 ) 
				{
					int currSelectedIndex = mCheckedArray.indexOfValue(true);
					
					/* first get the number of items that we are going to delete */
					if ( currSelectedIndex>= 0)
					{
						numItems = 0;
						for(int i=0; i<mCheckedArray.size() ; i++)
						{
							if(mCheckedArray.valueAt(i) == true) {
								numItems++;
							}
						}
					}
				}
				
				ad.setMessage( String.format( getBaseContext().getResources().getQuantityString(messageId, numItems), numItems ) );

				break;
			}
		}
		super.onPrepareDialog(id, dialog);
	}
	/**
	 * The clear is run on its own HandlerThread because it writes through the database and the
	 * content resolver. The 3000 ms delay collapses repeated calls only when the earlier message
	 * has not run yet; sendEmptyMessageDelayed does not replace it.
	 */
	protected void ClearNewMessageNotification() 
	{
		if (mNotifcationClearerHandler == null) 
		{
	        HandlerThread thread = new HandlerThread("ClearNotification");
	        thread.start();

	        mNotifyThreadLooper = thread.getLooper();		
			mNotifcationClearerHandler = new DismissNewMessageNotificationHandler(mNotifyThreadLooper);
		}
		mNotifcationClearerHandler.sendEmptyMessageDelayed(DismissNewMessageNotificationHandler.CLEAR_NEW_MESSAGE_NOTIFY, 3000);
	}

	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch(id) 
		{
			case DIALOG_CONFIRM_DELETE:
				dialog = new AlertDialog.Builder(StargateMessageList.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.menu_delete_message)
					.setMessage(getBaseContext().getResources().getQuantityText(R.plurals.dialog_delete_confirm, 1))
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								DeleteMessages();
								
								/* Reset the current value to marked it as being reset */
								mCurrMessageId = -1;
							}
						}
					)
					.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								mCurrMessageId = -1;
							}
						}
					)
					.create();
				break;
			case DIALOG_MOVE_TO_DRAFTS:
				dialog = new AlertDialog.Builder(StargateMessageList.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.dialog_move_drafts_title)
					.setMessage(R.string.dialog_move_drafts_message)
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								int outboxFolderId = Folders.getRowIdByType(getContentResolver(), 6);
								int draftFolderId = Folders.getRowIdByType(getContentResolver(), 1001);
								
								Assert.assertEquals("DIALOG_MOVE_TO_DRAFTS - must be in OUTBOX", outboxFolderId, mCurrFolderId);

								if(mCurrMessageId != -1) 
								{
									try 
									{
										mCheckedArray.put((int)mCurrMessageId, false);

										boolean success = mMessageDbHelper.MoveToFolder(mCurrMessageId, draftFolderId);
										
										if( success ) 
										{
											OpenMessage(draftFolderId, mCurrMessageId);
										}
										
										/* Update views in caller */
										HasChangesFromUser();
										
										/* Reset the current id */
										mCurrMessageId = -1;
									} 
									catch (Exception e) 
									{
										((StargateApp)getApplication()).logV(1, 0, 2, "StargateMessageList - failed to move message to drafts : " + e.getMessage());
										((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
										Toast.makeText(StargateMessageList.this, R.string.operation_failed,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					)
					.setNegativeButton(R.string.dialog_cancel, null) 
					.create();
				break;
				
			/* Server drafts view or edit choice */
			case DIALOG_COPY_TO_DRAFTS:
				dialog = new AlertDialog.Builder(StargateMessageList.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.modify_server_drafts_message_title)
					.setMessage(R.string.modify_server_drafts_message)
					.setPositiveButton(R.string.modify_server_view_option_button, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								if(mCurrMessageId != -1) 
								{
									OpenMessageForView(mCurrMessageId);
									mCurrMessageId = -1;
								}
							}
						}
					)
					.setNegativeButton(R.string.modify_server_edit_option_button, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								int serverDraftFolder = Folders.getRowIdByType(getContentResolver(), 3);
								int draftFolderId = Folders.getRowIdByType(getContentResolver(), 1001);
								
								Assert.assertEquals("DIALOG_COPY_TO_DRAFTS - must be in Server drafts", serverDraftFolder, mCurrFolderId);
								
								long newMsgId = mCurrMessageId;
								
								try 
								{
									if(newMsgId != -1) 
									{
										/* Copy the item to the local draft folder */
										newMsgId = mMessageDbHelper.CopyToFolder(mCurrMessageId, draftFolderId);

										if( newMsgId > -1) 
										{
											OpenMessage(draftFolderId, newMsgId);
										}
										else
										{
											((StargateApp)getApplication()).logV(1, 0, 2, "MessageList - failed to create copy of drafts message");
											Toast.makeText(StargateMessageList.this, R.string.operation_failed,
													Toast.LENGTH_LONG).show();
										}
										
										/* Reset the current id */
										mCurrMessageId = -1;
									}
								} 
								catch (Exception e) 
								{
									((StargateApp)getApplication()).logV(1, 0, 2, "MessageList - failed to copy message to local drafts : " + e.getMessage());
									((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
									Toast.makeText(StargateMessageList.this, R.string.operation_failed,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					)
					.create();
				break;
			
			/* Reply Dialog Choice Type */
			case DIALOG_REPLY_CHOICE:
				dialog = new AlertDialog.Builder(StargateMessageList.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.reply_dialog_title)
					.setSingleChoiceItems(R.array.reply_choice_array, 0, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								/* call the create reply Method */
								createReplyForwardMessage( whichButton );
								
								/* remove this dialog from the stack */
								removeDialog(DIALOG_REPLY_CHOICE);
							}
						}
					)
					.create();
				break;
				
			// Preselects the current follow-up state of a single message: index 1 when flag 0x8000
			// is set, index 0 for 0x4000, and no choice (-1) otherwise. The dialog is removed
			// after use so this is recomputed next time.
			case DIALOG_FOLLOW_UP:
				/* Restore existing value */
				int eFollowupValue = -1;
				
				/* if there is only one selected */
				if ( mCurrMessageId != -1 )
				{
					Cursor c = mMessageDbHelper.getMessageFlags( mCurrMessageId );
					
					if ( c != null ) 
					{
						try
						{
							if ( c.isAfterLast() == false ) 
							{
								int nMessageFlags = c.getInt(0);
								
								/* Since we are the one we want to see what this flag is */
								if ( (nMessageFlags & 0x8000) == 32768)
								{	
									eFollowupValue = 1;
								}
								else if ( (nMessageFlags & 0x4000) == 16384 )
								{	
									eFollowupValue = 0;
								}
							}
						}
						finally 
						{
							c.close();
						}
					}
				}
				
				dialog = new AlertDialog.Builder(StargateMessageList.this)
					.setSingleChoiceItems(R.array.follow_up_array, eFollowupValue, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{	
								// Choice 0 stores 16384 (0x4000) and choice 1 stores 32768
								// (0x8000). Any other index stores 0, which clears the flag.
								int newFlags = 0;
								
								try 
								{
									/* If the value is 0 the index 0 of the follow up array */
									if ( whichButton == 0 )
									{
										newFlags = 16384;
									}
									/* If the value is 1 the index 1 of the follow up array */
									else if ( whichButton == 1 )
									{
										newFlags = 32768;
									}
									
									if( mCurrMessageId != -1 )
									{
										mMessageDbHelper.updateMessageFollowUpFlags(mCurrMessageId, newFlags);

										/* Reset the current id */
										mCurrMessageId = -1;
									}
									else
									{
										int currItemSelectedId = -1;
										
										int currSelectedIndex = mCheckedArray.indexOfValue(true);
									
										/* If there was no selection, then use the preview pane message */
										if( (currSelectedIndex < 0 )
											|| ( mMessageIterator == null ) 
											|| ( mMessageIterator.getCount() <= 0 ))
										{
											if (mPreviewPainMessageId != -1) 
											{								
												mMessageDbHelper.updateMessageFollowUpFlags(mPreviewPainMessageId, newFlags);
											}
										}
										else 
										{
											// For all checked items that we get
											while(currSelectedIndex>=0)
											{
												currItemSelectedId = mCheckedArray.keyAt(currSelectedIndex);//get the key value
												
												mMessageDbHelper.updateMessageFollowUpFlags(currItemSelectedId, newFlags);
												
												// Update this array item to reflect the fact that we no longer need to select it.
												mCheckedArray.put(currItemSelectedId, false);
												
												currSelectedIndex = mCheckedArray.indexOfValue(true);
											}
										}
									}

									/* Update views in caller */
									HasChangesFromUser();
								} 
								catch (Exception e) 
								{
									((StargateApp)getApplication()).logV(1, 0, 2, "StargateMessageList - failed to change message flag : " + e.getMessage());
									((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
									Toast.makeText(StargateMessageList.this, R.string.operation_failed,
											Toast.LENGTH_LONG).show();
								}
								
								/* remove this dialog from the stack */
								removeDialog(DIALOG_FOLLOW_UP);
							}
						}
					)
					.create();
				
				/* Setup a listener on the cancel */
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						/* Reset the current id */
						mCurrMessageId = -1;
					}
				});
				break;
				
			default:
				dialog = null;
		}
		return dialog;
	}
	
    private void showFlagDialog()
    {
    	if ( AppProtectionUI.showMarketingDialogIfBasicEdition(this, 2) == false ) {
    		showDialog(DIALOG_FOLLOW_UP);
    	}
    }

 	private void UpdateTitleBar()
	{
    	int nMessageCount = 0;
    	
    	if ( mMessageIterator != null ) 
    	{
    		nMessageCount = mMessageIterator.getCount();
    	}
    	
    	TextView folderButton = (TextView) findViewById(R.id.title_folder_name);
    	String displayName = getString(R.string.all_folders);
    	switch ( mCurrFolderId )
    	{    	     
    		case NO_FOLDER:
    			break;
    		case 0:
    			displayName = getString(R.string.inbox);
    			break;
    		default:
    			displayName = Folders.getFolderNameByRowId(getContentResolver(), mCurrFolderId);
    			break;
    	}
    	
    	if(folderButton != null) {
			folderButton.setText(displayName + " (" + Integer.toString(nMessageCount) + ")");
    	}

	}
    
	/**
	 * Delete the currently checked messages, if any.
	 */
	private void DeleteMessages() 
	{
		// Folder types 1001 and 6 purge rows outright. Type 4 only sets delete flag 2 on the rows.
		// Every other folder goes through a move to the type 4 folder.
		boolean bSeccess = false;
		
		// do the delete from the current view
		try 
		{
			int currentFolderType = Folders.getTypeByRowId(getContentResolver(), mCurrFolderId);
			
			boolean bRemoveFromDb = false;
			/* Are we in a folder that does not log changes to the server */
			if ( ( currentFolderType == 1001 )||
				 ( currentFolderType == 6 )) 
			{
				bRemoveFromDb = true;
			}
			
			/* If we are not in the deleted items folder, just move item there and notify
			 * the server on the next sync
			 */
			if (( bRemoveFromDb == true ) || ( currentFolderType == 4)) 
				{
				if ( mCurrMessageId != -1 ) 
				{
					bSeccess = DeleteMessage(mCurrMessageId, bRemoveFromDb);
					
					/* Reset the current value to marked it as being reset */
					mCurrMessageId = -1;
				}
				else
				{
					int currItemSelectedId = -1;
					
					int currSelectedIndex = mCheckedArray.indexOfValue(true);
				
					/* If there was no selection, then use the preview pane message */
					if( (currSelectedIndex < 0 )
						|| ( mMessageIterator == null ) 
						|| ( mMessageIterator.getCount() <= 0 ))
					{
						if (mPreviewPainMessageId != -1) 
						{				
							bSeccess = DeleteMessage( mPreviewPainMessageId, bRemoveFromDb );
							
							/* Clear the pane message id so that
							 * the pane will be set with a new value
							 */
							mPreviewPainMessageId = -1;
						}
					}
					else 
					{
						// For all checked items that we get
						while(currSelectedIndex>=0)
						{
							currItemSelectedId = mCheckedArray.keyAt(currSelectedIndex);		//get the key value
							
							//call the methods to be done for each selected item
							boolean bInnerSeccess = DeleteMessage( currItemSelectedId, bRemoveFromDb );
							
							if( bInnerSeccess == true )
							{
								/* Set the global success flag to true */
								bSeccess = true;
							}
							
							{
								// Update this array item to reflect the fact that we no longer need to select it.
								mCheckedArray.put(currItemSelectedId, false);
								
								currSelectedIndex = mCheckedArray.indexOfValue(true);
							}
						}
					}
				}
				
				// Do not update this until we are sure it changed
				if( bSeccess == true )
				{
					/* Clear the selection and refresh the list */
					HasChangesFromUser();
					
					/*Make sure no new messages are hanging around for the just viewed folder */
				  	ClearNewMessageNotification();
				}
			}
			else // Not in the trash folder or drafts folder, move to trash folder
			{
				int trashFolderId = Folders.getRowIdByType(getContentResolver(), 4 );
				moveSelectedMessagesToFolder(trashFolderId, true);	
			}
		} 
		catch (Exception e) 
		{
			((StargateApp)getApplication()).logV(1, 0, 2, "StargateMessageList - failed to delete messages : " + e.getMessage());
			((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
			Toast.makeText(this, R.string.operation_failed,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Encapsulate the call to delete a message entry.
	 */
	private boolean DeleteMessage( long nMessageId, boolean bRemoveFromDb )
	{
		boolean bSuccess = false;
		// mark message for deletion or actually delete from db
		if (bRemoveFromDb == true) 
		{
			bSuccess = mMessageDbHelper.purgeMessage(nMessageId);
		} 
		else 
		{
			/* Mark As deleted */
			bSuccess = mMessageDbHelper.updateMessageFlags(nMessageId, 2, 2 );
		}

		return bSuccess;
	}
		
	
 	/**
	  * 
	  * @param nChoice The index from the dialog choice list or specific dialog id
	  */
	private void createReplyForwardMessage( int nChoice )
	{   	
    	int draftsFolderId = Folders.getRowIdByType(getContentResolver(), 1001);
    	long newMsgId = -1;
    	long nReplyMessageId = -1;
    	
    	if( mCurrMessageId != -1 ) 
		{
    		nReplyMessageId = mCurrMessageId;
    		
	   		/* Reset the current id */
	   		mCurrMessageId = -1;
		}
		else
		{
			int currSelectedIndex = mCheckedArray.indexOfValue(true);
			
			if ( currSelectedIndex >= 0 ) 
			{
				nReplyMessageId = mCheckedArray.keyAt(currSelectedIndex);		//get the key value
			}
			else if( mPreviewPainMessageId != -1)
			{
				nReplyMessageId = mPreviewPainMessageId;
			}
		}
		
    	/* If there is a valid message Id to continue */
    	if ( nReplyMessageId >= 0 )
    	{
			try 
			{
	    		/* if this is a forward operation */
				if ( nChoice == 2 ) 
				{
					newMsgId = mMessageDbHelper.createForwardToMessage( nReplyMessageId );        					
				}
				else
				{
					/* 0 == Reply To, 1 == Reply To All */
					newMsgId = mMessageDbHelper.createReplyToMessage( nReplyMessageId, (nChoice == 1 )?( true ) : ( false ) );        					
				}
			}
			catch (Exception e) 
			{
				((StargateApp)getApplication()).logV(1, 0, 2, "MessageListReply() - failed to crate : " + e.getMessage());
				((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
			}

			if( newMsgId >= 0 ) 
			{
				OpenMessage(draftsFolderId, newMsgId);
			}
			else
			{
				Toast.makeText(StargateMessageList.this, R.string.reply_message_failed, 
				Toast.LENGTH_LONG).show();
			}
    	}
	}
	
	@Override
	protected void onRestart() 
	{		
		super.onRestart();
		
		SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
        
        // onRestart can come before onCreate has stored this value, so it is filled here the first
        // time.
        if ( mOrigSaveToCardVal == null )
        {
        	mOrigSaveToCardVal = prefs.getString("save_email_to_sd_card", "0");
        }

        if (mOrigSaveToCardVal != null)
        {
        	((StargateApp)getApplication()).logV(1, 0, 4, "Msg list restarted: " + mOrigSaveToCardVal);
        	
        	String pref = prefs.getString("save_email_to_sd_card", "0");
        	// The SD card storage preference changed while the screen was stopped, so the cursor
        	// may point at the other database. Reopen it and reset the view.
        	if( !pref.equals(mOrigSaveToCardVal) )
        	{
    			((StargateApp)getApplication()).logV(1, 0, 4, "Msg list store changed. Refreshing messages.");

    			/* Update the original setting so that if we have switched
            	 * between sync folders we can keep up to date with the current 
            	 * Preferences value */
            	mOrigSaveToCardVal = prefs.getString("save_email_to_sd_card", "0");

                DestroyMessageIterator();
                
                OpenMessageDb();
                
                updateListView(true);
        	}
        }
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		/* Is there enough space so that this applciation can continue */
		if( StargateApp.isMinimumRequiredStorageAvailable() == false )
        {
        	Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_SHORT).show();            	
        	finish();
        }
		/* Always check that we are in a valid demo state */
		else if ( StargateApp.isAppExpired(this, true) == true ) 
	    {
			StargateApp.LaunchAppExpiredActivity( this, ACTIVITY_EXPIRED_APP );
	    }
		else if ((RegistrationUserInfoScreenActivity.displayRegistrationScreen(this)) || 
		         ( SyncHandler.AreSettingsReadyForSync(this) == false) ) 
		{
			Intent i = new Intent(this, LauncherActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(i, ACTIVITY_LAUNCH_STARGATE_VIEW);
		} 
	    else
	    {  
	    	// Only the raw offset is compared. A change in daylight saving alone does not trigger
	    	// a refresh.
	    	if ( curTimeZone.getRawOffset() != TimeZone.getDefault().getRawOffset() )
    		{
    			// time zone change occurred
    			if (Preferences.getBuildType(this) == 1
    					&& StargateApp.isFullApplication(this) == false) 
    			{
    				// Make sure the user knows whats going on
    				StargateApp.displayDemoDaysRemainingDialog(this);
    			}
    			      		 
    			// need to refresh list
    			curTimeZone = TimeZone.getDefault(); 
    			onListContentChanged();
    		}
    		else
    		{
    			// if only continuing a demo version of the software
    			if (Preferences.getBuildType(this) == 1
    					&& StargateApp.isFullApplication(this) == false) 
    			{
    				StargateApp.displayDemoDaysRemainingDialog(this);
        			
	    			/* Initiate the startup sequence */
	    			StargateApp.continueStartupSequence(this, false,  StargateApp.determineStartupStatus(this) );
    			}
    			else
    			{
	    			/* Initiate the startup sequence */
	    			StargateApp.continueStartupSequence(this, false,  StargateApp.determineStartupStatus(this) );
    			}
    		}
	    }
	}

	/**
	 * 
	 * @param isRead
	 */
	private void MarkSelectedMessagesAsRead(boolean isRead) 
	{
		int draftsFolderId = Folders.getRowIdByType(getContentResolver(), 3);
    	int localDraftsFolderId = Folders.getRowIdByType(getContentResolver(), 1001);
		int outboxFolderId = Folders.getRowIdByType(getContentResolver(), 6);
		
		boolean bNotifyUIIcon = false;
		// do not change the read flag on Draft/OutBox folders
        if ( mCurrFolderId != draftsFolderId && mCurrFolderId != outboxFolderId && mCurrFolderId != localDraftsFolderId ) 
    	{
		    try 
		    {
				/* A single message was picked */
				if ( mCurrMessageId != -1 ) 
				{
					if ( MarkMessageReadUnread(mCurrMessageId, isRead) == true ) 
					{
						bNotifyUIIcon = true;
					}
					
					/* Reset the current value to marked it as being reset */
					mCurrMessageId = -1;
				}
				else
				{
					// Every checked id is changed, but stale false entries are skipped. The
					// preview message is used only when the array has no keys at all.
					int chedkArraySize = mCheckedArray.size();
					
					/* If there was no selection, then use the preview pane message */
					if(chedkArraySize > 0)
					{
						for(int i = 0 ; i< chedkArraySize ; i++){
							boolean itemChecked = mCheckedArray.valueAt(i);		//get the value of the key
		
							//if the selection is true
							if(itemChecked == true)
							{
								/* Get the keyid to this item so that we can update it */
								long keyId = (long) mCheckedArray.keyAt(i);
								
								//call the methods to be done for each selected item
								if( MarkMessageReadUnread(keyId, isRead) == true )
								{
									bNotifyUIIcon = true;
								}
							}
						}
					}
					else if( mPreviewPainMessageId != -1)
					{
						if (MarkMessageReadUnread( mPreviewPainMessageId, isRead) == true ) 
						{
							bNotifyUIIcon = true;
						}
					}
				}
				
				// Do not update this until we are sure it changed
				if( bNotifyUIIcon == true )
				{
					if (isRead) 
					{
						ClearNewMessageNotification();
					}
				}
				
				/* Tell the system to update the UI and reselect as needed */
				HasChangesFromUser();
		    } 
		    catch (Exception e) 
		    {
				((StargateApp)getApplication()).logV(1, 0, 2, "StargateMessageList - failed to mark messages as read : " + e.getMessage());
				((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
				Toast.makeText(this, R.string.operation_failed,
						Toast.LENGTH_LONG).show();
			}
    	}
	}
	
	/**
	 * Encapsulate the call the mark as read or unread.
	 * @param messageId
	 * @param isRead
	 * @return
	 */
	private boolean MarkMessageReadUnread(long messageId, boolean isRead)
	{
		boolean bNotifyOtherView = false;
		
		if (isRead) 
		{
			bNotifyOtherView = mMessageDbHelper.updateMessageFlags(messageId, 64, 64 );
		} 
		else 
		{
			/* Clear the read flag */
			bNotifyOtherView = mMessageDbHelper.updateMessageFlags(messageId, 64, 0 );
		}
		return bNotifyOtherView;
	}

	/**
	 * Deselect all messages from mCheckedArray and update screen accordingly
	 */
	private void DeselectAllMessages() 
	{
		// refresh the cursor and tell the UI to update itself
		HasChangesFromUser();
	}
	

	/**
	 * 
	 */
	private void CreateNewMessage() 
	{
		long rowid = -1;
		
		try 
		{
			/* This is not allowed until a successful sync operation has
			 * been completed
			 */
			SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
			// A value of "0" means no folder sync has completed yet, so there is no drafts folder
			// for the new message.
			String folderSyncKey = prefs.getString("fodler_sync_key", "0");
			if ( folderSyncKey.equalsIgnoreCase("0")  == true )
			{
				ShowMustSyncMessage();
			}
			else
			{
				int draftsFolderId = Folders.getRowIdByType(getContentResolver(), 1001);
				
				/* If we did not receive a draft folder, then something is 
				 * wrong.
				 */
				if ( draftsFolderId <= 0 )
				{
					ShowMustSyncMessage();
				}
				else
				{
					if (mMessageDbHelper != null)
					{
						rowid = mMessageDbHelper.createNewMessage(draftsFolderId);
					}
					
					if( rowid >= 0 ) 
					{
						OpenMessage(draftsFolderId, rowid);
					}
					else
					{
						Toast.makeText(this, R.string.new_message_failed,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		} 
		catch (Exception e) 
		{
			((StargateApp)getApplication()).logV(1, 0, 2, "StargateMessageList - failed to create new message : " + e.getMessage());
			((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
			Toast.makeText(this, R.string.operation_failed,
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void ShowMustSyncMessage()
	{
		Toast.makeText(this, R.string.ACTION_REQUIRES_SUCCESSFUL_SYNC, 
    			Toast.LENGTH_LONG).show();
	}
	
	private void launchPreferences() 
	{
		Intent i = new Intent(this, LauncherActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("LAUNCH_PREFERENCES", true);
		
		startActivity(i);	
	}

	private void launchFoldersActivity()
	{
		Intent i = new Intent(this, FolderList.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, ACTIVITY_PICK_FOLDER);	
	}
	private void launchMoveMessageActivity()
	{
		int moveCount = 0;
		long messageID = -1;
		
		if (mCurrMessageId != -1) 
		{
			messageID = mCurrMessageId;
			moveCount = 1;
		}
		else if ( mCheckedArray != null && mCheckedArray.indexOfValue(true) >= 0 )
		{
			int currSelectedIndex = mCheckedArray.indexOfValue(true);
			/* Make sure that the selected array is valid */
			if ( currSelectedIndex >= 0)
			{
				for( int x =0 ; x < mCheckedArray.size() ; x++)
				{
					/* Count the checked items, remember the id if there is only one */
					if(mCheckedArray.valueAt(x)) 
					{
						// moveCount counts the checked items, and messageID keeps an id only when
						// exactly one is checked. The favourite start folder is looked up only in
						// that single case.
						if( ++moveCount == 1 ) 
						{
							messageID = mCheckedArray.keyAt(x);
						}
						else
						{
							messageID = -1;
						}
					}
				}
			}
		}
		else if ( mPreviewPainMessageId != -1 )
		{
			moveCount = 1;
			messageID = mPreviewPainMessageId;
		}
		
		/* Found some valid messages */
		if ( moveCount > 0 )
		{
			Intent i = new Intent(this, FolderList.class);
			i.setAction("com.quanetro.stargate.MOVE_MESSAGE");
			i.putExtra("com.quanetro.stargate.MOVE_MESSAGE_COUNT", moveCount);
			
			/* The folder the messages are moved from */
			i.putExtra( "com.quanetro.stargate.MOVE_MESSAGE_CURR_PARENT", mCurrFolderId);
			
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			if ( messageID != -1 )
			{
				try
				{
					int getMoveFolderFavorite = mMessageDbHelper.GetContactMoveFolderFavorite( messageID );
					if ( getMoveFolderFavorite!= -1 ) {
						i.putExtra("com.quanetro.extra.START_FOLDER", getMoveFolderFavorite);
					}
				}
				catch (Exception e) {
				}
			}
			startActivityForResult(i, ACTIVITY_MOVE_MESSAGE);
		}
	}
	
	private void startSync() {
		
		/* if the phone is roaming, ask the user first */
		if (StargateApp.isRoaming(this)) {
			SimpleDialog.askYesNo(this, getString(R.string.roam_sync_warning_dialog_text),new SimpleDialog.OnAnswerListener()
			{
				@Override
				public void onAnswer(int answer, boolean isBackButton)
				{
					if (answer == 1) {
						((StargateApp)getApplication()).StartSync(true);
					}
				}
			});		
			
		} else {
			/* the phone is not roaming */
			((StargateApp)getApplication()).StartSync(true);
		}
		
	}
	/**
	 * Read the information from DB and display it on the Preview view.
	 */
	private void PopulateMessageData(long nMessageId) 
	{
		// The preview is reloaded only for a new id in landscape. Re-clicking the previewed row
		// falls through to the caller, which opens the message instead.
		if ( StargateApp.IsLargeScreenDevice(null) == true )
		{
			if ( mPreviewPainMessageId != nMessageId &&  mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				ClearPreviewPane(false);
				
				// The id is recorded before the empty-cursor check. ClearPreviewPane(true) then
				// resets it to -1 in that case.
				mPreviewPainMessageId = nMessageId;
				View previewframe = findViewById(R.id.preview_pane);
				
				if ( previewframe != null ) 
				{
					/* if the cursor is empty then clear all of the information */
					if ( (mMessageIterator == null) || ( mMessageIterator.getCount() == 0) ) {
						
						ClearPreviewPane( true );
						return;
					}
					else 
					{
						previewframe.setVisibility(View.VISIBLE);
					}
				}
	
				String[] selectArray = {"flags"};
	
				Cursor messageData = mMessageDbHelper.fetchMessageData(nMessageId, selectArray);
				try
				{
					if ( messageData != null && messageData.getCount() > 0 ) 
					{
						mSelectedMessageFlags = messageData.getInt( messageData.getColumnIndex("flags"));
						
						if( mMessageRenderer == null )
						{
							mMessageRenderer = new RenderMessageText();
						}

						/* Draw this message */
						mMessageRenderer.doInBackground( nMessageId, mSelectedMessageFlags, false);
					}
					else
					{
						ClearPreviewPane(false);
					}
				}
				finally 
				{
					if(messageData != null)
					{
						messageData.close();
					}
				}
			}
		}
	}
	
	private void ReloadMessageBody()
	{
		if ( mPreviewPainMessageId >= 0)
		{
			if( mMessageRenderer == null )
			{
				mMessageRenderer = new RenderMessageText();
			}
			
			/* Draw this message */
			mMessageRenderer.doInBackground( mPreviewPainMessageId, mSelectedMessageFlags, true);
		}
	}
	
	/**
	 * Clear the preview pane data if displaying
	 */
	private void ClearPreviewPane( boolean hidePreview )
	{
    	/* If there is an active preview displayed, clear the data */
    	if ( mPreviewPainMessageId != -1 )
    	{
    		// if a pain message thread is running cancel it!
    		if(mRenderThread != null)
    		{
    			mRenderThread.cancelAction();
    			mRenderThread = null;
    		}
    		
    		// Only call the clear view if we are NOT GONE already
    		if(mBodyWebView != null && mBodyWebView.getVisibility() != View.GONE) 
	    	{
    			mBodyWebView.clearView();
	    	}
    		
    		if(mBodyTextView != null && mBodyTextView.getVisibility() != View.GONE) 
    		{
    			// Clear fields in preview mode
    			mBodyTextView.setText("");
    		}
    		
    		if(mPreviewSubjectView != null && mPreviewSubjectView.getVisibility() != View.GONE) 
    		{
    			mPreviewSubjectView.setText("");
    		}
    		
    		if(mPreviewFromView != null && mPreviewFromView.getVisibility() != View.GONE) 
    		{
    			// Clear fields in preview mode
    			mPreviewFromView.setText("");
    		}
    		
    		if(mPreviewToView != null && mPreviewToView.getVisibility() != View.GONE) 
    		{
    			// Clear fields in preview mode
    			mPreviewToView.setText("");
    		}
    		
    	    if(mPreviewCcView != null && mPreviewCcView.getVisibility() != View.GONE) 
    	    {
    			// Clear fields in preview mode
    			mPreviewCcView.setText("");
    	    }
    	    
    	    Button downloadRemainderButton = (Button) findViewById(R.id.download_remainder);
    		downloadRemainderButton.setVisibility(View.GONE);
			ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
			pb.setVisibility(View.GONE);
	    	
	    	/* Disable the down remainder (download more) button */
	    	findViewById(R.id.tool_bar_download_more).setEnabled(false); 
	    	
    		mPreviewPainMessageId = -1;
    	}
    	
    	if ( hidePreview == true ) 
    	{
    		if(mBodyWebView != null) 
        	{
    			mBodyWebView.setVisibility(View.GONE);
        	}
        	
        	if(mBodyTextView != null) 
        	{
        		mBodyTextView.setVisibility(View.GONE);
        	}
        	
    		View previewframe = findViewById(R.id.preview_pane);
			
			if ( previewframe != null ) 
			{
				previewframe.setVisibility(View.GONE);
			}
    	}
	}
	
    /**
     * Set txet for specified field
     * @param Text view
     * @param Text value
     * @param Value display name
     */
    private void setMessageDetailsField(TextView view, String value, String displayName) 
    {	
    	// The displayName plus the ':' is drawn bold in this fixed colour. The span length is
    	// displayName.length() + 1 to include the colon.
    	int inactiveTextColor = -8454144;
    	
    	// A single state set {0, 0} matches every state, so the colour is constant.
    	ColorStateList csl = new ColorStateList(new int[][] {new int[2]}, new int[]{inactiveTextColor});
    	CharacterStyle textStyle = new TextAppearanceSpan(null, Typeface.BOLD, -1, csl, null);

    	if ( value != null && value.length() != 0 ) 
    	{
    		view.setText( displayName + ": " + value );
    	} 
    	else 
    	{
    		view.setText( displayName + ": ");
    	}
		
		Spannable span = (Spannable)view.getText();
		span.setSpan(textStyle, 0, displayName.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

	/**
	 * 
	 */
	protected void downloadRemainderSessionFinished(int syncError, String syncErrorMsg) 
	{	
        if (syncError == 0) 
    	{			
    		// Success
        	mSelectedMessageFlags &= ~4;
        	ReloadMessageBody();
    	} 
        else 
    	{
    		cancelDownloadRemainderSessions();

    		// Error
    		Button downloadRemainderButton = (Button) findViewById(R.id.download_remainder);
    		downloadRemainderButton.setVisibility(View.VISIBLE);
    	    /* re-enable the download more button */
    		findViewById(R.id.tool_bar_download_more).setEnabled(true);
    		
    		// Error
    		String msg = ((StargateApp)getApplication()).GetErrorStringToDisplay(syncError, syncErrorMsg);
    		if (msg != null)
    		{
    			Toast.makeText(this, msg,
    					Toast.LENGTH_LONG).show();
    		}
    	}
        
		// if download finished for all sessions, make the progress bar invisible
		if(!IsDownloadingRemainder()) {
			ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
			pb.setVisibility(View.GONE);
		}
	}

	private void stopDownloadRemainder()
	{
		if(IsDownloadingRemainder()) 
		{
			cancelDownloadRemainderSessions();
			ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
			pb.setVisibility(View.GONE);
			
			Button downloadRemainderButton = (Button) findViewById(R.id.download_remainder);
    		downloadRemainderButton.setVisibility(View.VISIBLE);
    		
    	    /* re-enable download more button */
    		findViewById(R.id.tool_bar_download_more).setEnabled(true);
		}
		
		if(mBodyWebView.getVisibility() == View.VISIBLE){
			mAllowWebImageDownload = false;
			mBodyWebView.getSettings().setBlockNetworkImage( !mAllowWebImageDownload );
		}
	}
	
	protected void cancelDownloadRemainderSessions() 
	{
		if ( mDownloadRemainderSessionIds != null ) 
		{
			ISyncEngineOutOfBand syncService = ((StargateApp)getApplication()).GetSyncOutOfBandService();
			if (syncService != null) 
			{
				try 
				{
					for(int x=0; x<mDownloadRemainderSessionIds.size(); x++) 
					{
						long currId = mDownloadRemainderSessionIds.get(x).longValue();
						syncService.CancelSyncSession((int)currId);
					}
				} 
				catch (RemoteException e) 
				{
					Toast.makeText(this, R.string.engine_unavailable, Toast.LENGTH_LONG).show();
				}
			} 
			else 
			{
				Toast.makeText(this, R.string.engine_unavailable, Toast.LENGTH_LONG).show();
			}
			
			mDownloadRemainderSessionIds.clear();
		}
	}
	
	private boolean IsDownloadingRemainder() 
	{
		return mDownloadRemainderSessionIds != null && !mDownloadRemainderSessionIds.isEmpty();
	}
	
	private void removeDownloadRemainderSessionId(long sessionId)
	{
		for(int x=0; x<mDownloadRemainderSessionIds.size(); x++)
		{
			if(mDownloadRemainderSessionIds.get(x).longValue() == sessionId)
			{
				mDownloadRemainderSessionIds.remove(x);
				break;
			}
		}
	}
	
	private void downloadRemainder() 
	{	
		// Ignored while sessions are still pending. Each started session id is stored so that its
		// callback can remove it and a stop can cancel it. The progress bar stays until the list
		// is empty.
		if ( mPreviewPainMessageId >= 0  && IsDownloadingRemainder() == false ) 
		{
			if (mDownloadRemainderSessionIds == null) 
			{
				mDownloadRemainderSessionIds = new ArrayList<Long>(1);
			}
			
			ISyncEngineOutOfBand syncService = ((StargateApp)getApplication()).GetSyncOutOfBandService();
			if (syncService != null) 
			{
				try 
				{
					if ( (mSelectedMessageFlags & 4) == 4 ) 
					{
						int sessionId = syncService.DownloadRemainder(1, (int)mPreviewPainMessageId, mCallback);
						// -1 means the engine refused the session, so it is not tracked.
						if ( sessionId != -1 ) 
						{
							mDownloadRemainderSessionIds.add(new Long(sessionId));
						}
					}
					
					Cursor cursor = mMessageDbHelper.fetchUndownloadedInlineAttachments(mPreviewPainMessageId);
					if (cursor != null) 
					{
						try 
						{
							for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) 
							{
								long attachmentId = cursor.getLong(cursor.getColumnIndex("_id"));
								int sessionId = syncService.DownloadAttachment(1, 
										                                       (int)mPreviewPainMessageId, 
																   		   (int)attachmentId, 
																   		   mInlineAttachmentCallback);
								if ( sessionId != -1 ) 
								{
									mDownloadRemainderSessionIds.add(new Long(sessionId));
								}
							}
						} 
						finally 
						{
							cursor.close();
						}
					}
					
					if (IsDownloadingRemainder() == true) 
					{
						ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setIndeterminate(true);
						
						Button downloadRemainderButton = (Button) findViewById(R.id.download_remainder);
			    		downloadRemainderButton.setVisibility(View.GONE);
			    		
						/* Disable the download more button */
						findViewById(R.id.tool_bar_download_more).setEnabled(false);
			    		
					} 
				} 
				catch (RemoteException e) 
				{
			    	Toast.makeText(this, R.string.engine_unavailable, Toast.LENGTH_LONG).show();
			    	((StargateApp)getApplication()).logV(1, 0, 2, "Failed to download remainder : " + e.getMessage());
			    }
			} 
			else 
			{
				Toast.makeText(this, R.string.engine_unavailable, Toast.LENGTH_LONG).show();
			}
		}  
		
		if(mBodyWebView.getVisibility() == View.VISIBLE){
			mAllowWebImageDownload = true;
			mBodyWebView.getSettings().setBlockNetworkImage( !mAllowWebImageDownload );
		}
	}
	
	/**
	 * 
	 */
	protected boolean needDownloadRemainder(int messageFlags, long rowId) 
	{
		// More can be downloaded if the body is truncated (flag 4) or some inline attachments are
		// not yet downloaded.
		return (messageFlags & 4) == 4 || 
		        mMessageDbHelper.hasUndownloadedInlineAttachments(rowId);
	}
	
	/**
	 * 
	 */
	@Override
	protected void onNewIntent(Intent newIntent) 
	{
		super.onNewIntent(newIntent);

		// this is a special case allowing the RoadSync mail app to scroll to the top
		// of the list when this intent is delivered.
		boolean jumpToTop = newIntent.getBooleanExtra(StargateMessageList.INTENT_EXTRA_JUMP_TO_TOP, false);
		if (jumpToTop)
		{
			onContentChanged();
		}
	}

	/**
	 *  make a mail shortcut - called from {@link onCreate}
	 */
    private void setupShortcut()
    {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        
        shortcutIntent.setClassName(this, this.getClass().getName());
        shortcutIntent.putExtra(EXTRA_KEY, "RoadSync Mail");
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.mail_shortcut_name));
        
        Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.rs_inbox_48x48);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        setResult(RESULT_OK, intent);
     }
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// An id of 0 or absent is ignored, and the folder falls back first to type 2 and then to
		// type 2002.
		if ( extras != null && extras.getInt("folder_id") > 0 )
		{
			mCurrFolderId = extras.getInt("folder_id");
		}
		
		/* Fall back to the inbox, then to the outlook root folder */
		if ( mCurrFolderId == NO_FOLDER )
		{
			try
			{
				mCurrFolderId = Folders.getRowIdByType(getContentResolver(), 2);
			}
			catch (Exception e1) {
			}
		}
		if ( mCurrFolderId == NO_FOLDER )
		{
			try
			{
				mCurrFolderId = Folders.getRowIdByType(getContentResolver(), 2002);
			}
			catch (Exception e1) {
			}
		}
		
		/* Is there enough space so that this applciation can continue */
		if( StargateApp.isMinimumRequiredStorageAvailable() == false )
		{
			Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{
			Intent intent = getIntent();
			String action = intent.getAction();
			
			if ( Intent.ACTION_CREATE_SHORTCUT.equals(action) )
			{
				setupShortcut();
				finish();
			}
			else
			{
				mInflater = LayoutInflater.from(this);
				// This must be called before setContentView, or requesting the window feature
				// fails.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				if ( StargateApp.IsLargeScreenDevice(this) == true )
				{
					setContentView(R.layout.message_list_large_screen);
				}
				else
				{
					setContentView(R.layout.message_list);
				}
				
				View folderButton = findViewById(R.id.title_folder_name);
				folderButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						launchFoldersActivity();
					}
				});
				
				View mainAppButton = findViewById(R.id.main_app_button);
				mainAppButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Intent i = new Intent(StargateMessageList.this, LauncherActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
					}
				});
				
				View newMsgButton = findViewById(R.id.new_msg_button);
				newMsgButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						CreateNewMessage();
					}
				});
				
				if ( StargateApp.isBasicEdition(this) )
				{
					((TextView) findViewById(R.id.title_app_name)).setText(R.string.message_list_app_name_basic_edition);
				}
				
				/* Set up the preview pane on large screen devices */
				if ( StargateApp.IsLargeScreenDevice(this) == true )
				{
					mBodyWebView = (WebView) findViewById(R.id.message_body_html);
					mBodyTextView = (TextView) findViewById(R.id.message_body);
					mPreviewSubjectView = (TextView) findViewById(R.id.subject);
					mPreviewFromView = (TextView) findViewById(R.id.from);
					mPreviewToView = (TextView) findViewById(R.id.to);
					mPreviewCcView = (TextView) findViewById(R.id.cc);
					
					mPreviewSubjectView.setVisibility(View.VISIBLE);
					mPreviewFromView.setVisibility(View.VISIBLE);
					mPreviewToView.setVisibility(View.VISIBLE);
					mPreviewCcView.setVisibility(View.VISIBLE);
					
					mPreviewSubjectView.setOnFocusChangeListener(mPreviewTextFiledFocusChangeListener);
					mPreviewToView.setOnFocusChangeListener(mPreviewTextFiledFocusChangeListener);
					mPreviewCcView.setOnFocusChangeListener(mPreviewTextFiledFocusChangeListener);
					
					Button downloadRemainderButton = (Button) findViewById(R.id.download_remainder);
					downloadRemainderButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							downloadRemainder();
						}
					});
					
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
					progressBar.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							stopDownloadRemainder();
						}
					});
				}
				
				// Set up before OpenMessageDb and the adapter, because both the cursor callbacks
				// and the preview code read these fields.
				mScreenOrientation = getResources().getConfiguration().orientation;
				mCheckedArray = new SparseBooleanArray(10);
				
				OpenMessageDb();
				
				mMessageListAdapter = new EfficientAdapter(this, mMessageIterator);
				setListAdapter(mMessageListAdapter);
				
				if ( StargateApp.IsLargeScreenDevice(this) == true )
				{
					setupToolBarButtons();
				}
				
				Button deleteButton = (Button) findViewById(R.id.delete);
				deleteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						int currSelectedIndex = mCheckedArray.indexOfValue(true);
						if ( currSelectedIndex >= 0 && mMessageIterator != null && mMessageIterator.getCount() > 0 )
						{
							showDialog(DIALOG_CONFIRM_DELETE);
						}
					}
				});
				
				Button reply = (Button) findViewById(R.id.reply);
				reply.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						int currSelectedIndex = mCheckedArray.indexOfValue(true);
						if ( currSelectedIndex >= 0 && mMessageIterator != null && mMessageIterator.getCount() > 0 )
						{
							showDialog(DIALOG_REPLY_CHOICE);
						}
					}
				});
				reply.setEnabled(false);
				
				Button moveButton = (Button) findViewById(R.id.move_message);
				moveButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						launchMoveMessageActivity();
					}
				});
				
				LinearLayout buttonbar = (LinearLayout) findViewById(R.id.button_bar);
				buttonbar.setVisibility(View.GONE);
				
				ListView lv = getListView();
				lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						if ( mMessageIterator != null && mMessageIterator.getCount() > 0 )
						{
							EfficientAdapter.MsgListItemWrapper wrapper = (EfficientAdapter.MsgListItemWrapper)view.getTag();
							
							/* Show the selected message in the preview pane */
							if ( (mBodyWebView != null && mBodyWebView.getVisibility() != View.GONE)
								|| (mBodyTextView != null && mBodyTextView.getVisibility() != View.GONE)
								|| mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE )
							{
								PopulateMessageData( wrapper.mItemId );
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				
				lv.setOnScrollListener(new AbsListView.OnScrollListener()
				{
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {}
				});
				
				lv.setItemsCanFocus(true);
				registerForContextMenu(lv);
				
				// Title, sync registration and engine start are posted, so they run after onCreate
				// returns. An SQLException there retries every 100 ms.
				mHandler.sendEmptyMessage(DISPLAY_LIST_ON_CREATE_MSG);
				
				SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
				mAllowWebImageDownload = prefs.getBoolean("auto_download_remainder", true);
				
				PopulateMessageData( lv.getItemIdAtPosition(0) );
				
				mOrigSaveToCardVal = prefs.getString("save_email_to_sd_card", "0");
				
				/* Watch for sd card mount changes */
				mSDCardMonitor = new StargateSDCardMonitor(this, this);
				mSDCardMonitor.Start();
			}
		}
	}
	
	private void setupToolBarButtons()
	{
		int count = 0;
		
		if ( mMessageIterator != null )
		{
			count = mMessageIterator.getCount();
		}
		
		findViewById(R.id.toolbar_layout_id).setVisibility(View.VISIBLE);
		
		View toolButton = findViewById(R.id.tool_bar_new_message);
		toolButton.setVisibility(View.VISIBLE);
		toolButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CreateNewMessage();
			}
		});
		
		toolButton = findViewById(R.id.tool_bar_reply);
		toolButton.setVisibility(View.VISIBLE);
		if ( count > 0 )
		{
			toolButton.setEnabled(true);
		}
		else
		{
			toolButton.setEnabled(false);
		}
		toolButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				createReplyForwardMessage(0);
			}
		});
		
		toolButton = findViewById(R.id.tool_bar_reply_all);
		if ( count > 0 )
		{
			toolButton.setEnabled(true);
		}
		else
		{
			toolButton.setEnabled(false);
		}
		toolButton.setVisibility(View.VISIBLE);
		toolButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				createReplyForwardMessage(1);
			}
		});
		
		toolButton = findViewById(R.id.tool_bar_forward);
		if ( count > 0 )
		{
			toolButton.setEnabled(true);
		}
		else
		{
			toolButton.setEnabled(false);
		}
		toolButton.setVisibility(View.VISIBLE);
		toolButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				createReplyForwardMessage(2);
			}
		});
		
		toolButton = findViewById(R.id.tool_bar_delete);
		toolButton.setVisibility(View.VISIBLE);
		if ( count > 0 )
		{
			toolButton.setEnabled(true);
		}
		else
		{
			toolButton.setEnabled(false);
		}
		toolButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showDialog(DIALOG_CONFIRM_DELETE);
			}
		});
		
		toolButton = findViewById(R.id.tool_bar_follow_up);
		toolButton.setVisibility(View.VISIBLE);
		if ( count > 0 )
		{
			toolButton.setEnabled(true);
		}
		else
		{
			toolButton.setEnabled(false);
		}
		toolButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showFlagDialog();
			}
		});
		
		toolButton = findViewById(R.id.tool_bar_sync);
		toolButton.setVisibility(View.VISIBLE);
		toolButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startSync();
			}
		});
		
		toolButton = findViewById(R.id.tool_bar_download_more);
		toolButton.setVisibility(View.VISIBLE);
		toolButton.setEnabled(false);
		toolButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				downloadRemainder();
			}
		});
		
		toolButton = findViewById(R.id.tool_bar_settings);
		toolButton.setVisibility(View.GONE);
		toolButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				launchPreferences();
			}
		});
	}
    
	private class EfficientAdapter extends CursorAdapter {
		
		private Drawable mIconMeeting;
		private Drawable mIconMsgStateHiNoAttach;
		private Drawable mIconMsgStateHiAttach;
		private Drawable mIconMsgStateLoNoAttach;
		private Drawable mIconMsgStateLoAttach;
		private Drawable mIconMsgStateNormNoAttach;
		private Drawable mIconMsgStateNormAttach;

		private int mRowIdColumnIdx = -1;
		private int mSubjectColumnIdx = -1;
		private int mFromColumnIdx = -1;
		private int mToColumnIdx = -1;
		private int mImportanceColumnIdx = -1;
		private int mFlagsColumnIdx = -1;
		private int mDateColumnIdx = -1;
		private int mFolderColumnIdx = -1;
		private int mMeetingColumnIdx = -1;
		
		private int mSentFolder = -1;
		private int mDraftsFolder = -1;
		private int mLocalDraftsFolder = -1;
		private int mOutboxFolder = -1;

		private final Calendar mCalendarToday = Calendar.getInstance();
		private final Calendar mCalendarThisWeek = Calendar.getInstance();
		private Calendar mCalendarFloating = Calendar.getInstance();
	
		private boolean mIs24HrFormat = false;
		private boolean mIsMonthFirstFormat = true;

		private final ColorStateList mColorStateListRead = 
			new ColorStateList(new int[][] 
		              {{-android.R.attr.state_window_focused, -android.R.attr.state_enabled}, 
		               {-android.R.attr.state_window_focused},
		               {-android.R.attr.state_enabled, android.R.attr.state_selected},
		               {-android.R.attr.state_enabled, android.R.attr.state_pressed},
		               {android.R.attr.state_selected},
		               {android.R.attr.state_pressed},
		               {-android.R.attr.state_enabled},
		               new int[1]}, 
		               new int[]{-2039584, -2039584, -13426159, -13426159, -13426159, -13426159, -2039584, -2039584});

		private final ColorStateList mColorStateListUnRead = 
			new ColorStateList(new int[][] 
		              {{-android.R.attr.state_window_focused, -android.R.attr.state_enabled}, 
		               {-android.R.attr.state_window_focused},
		               {-android.R.attr.state_enabled, android.R.attr.state_selected},
		               {-android.R.attr.state_enabled, android.R.attr.state_pressed},
		               {android.R.attr.state_selected},
		               {android.R.attr.state_pressed},
		               {-android.R.attr.state_enabled},
		               new int[1]}, 
		               new int[]{-1, -1, -12307678, -12307678, -12307678, -12307678, -1, -1});
		
		private final ColorStateList mColorStateListReadSubject = 
			new ColorStateList(new int[][] 
		              {{-android.R.attr.state_window_focused, -android.R.attr.state_enabled}, 
		               {-android.R.attr.state_window_focused},
		               {-android.R.attr.state_enabled, android.R.attr.state_selected},
		               {-android.R.attr.state_enabled, android.R.attr.state_pressed},
		               {android.R.attr.state_selected},
		               {android.R.attr.state_pressed},
		               {-android.R.attr.state_enabled},
		               new int[1]}, 
		               new int[]{-2039616, -2039616, -16777216, -16777216, -16777216, -16777216, -2039616, -2039616});
		
		private final ColorStateList mColorStateListUnReadSubject = 
			new ColorStateList(new int[][] 
		              {{-android.R.attr.state_window_focused, -android.R.attr.state_enabled}, 
		               {-android.R.attr.state_window_focused},
		               {-android.R.attr.state_enabled, android.R.attr.state_selected},
		               {-android.R.attr.state_enabled, android.R.attr.state_pressed},
		               {android.R.attr.state_selected},
		               {android.R.attr.state_pressed},
		               {-android.R.attr.state_enabled},
		               new int[1]}, 
		               new int[]{-64, -64, -16777216, -16777216, -16777216, -16777216, -64, -64});

		private View.OnClickListener mDeleteButtonItemClickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				RelativeLayout parent = (RelativeLayout)view.getParent();
				MsgListItemWrapper wrapper = (MsgListItemWrapper)parent.getTag();
				
				/* Save the selected message id so that it can be deleted;
				 * this is not in the checked array, so the delete works
				 * on this single message only
				 */
				mCurrMessageId = wrapper.mItemId;
				
				/* And display the delete dialog */
				showDialog(DIALOG_CONFIRM_DELETE);
			}
		};
		
		private View.OnClickListener mCheckBoxClickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				RelativeLayout parent = (RelativeLayout)view.getParent();
				MsgListItemWrapper wrapper = (MsgListItemWrapper)parent.getTag();
				boolean bCheckViewState = ((CompoundButton)view).isChecked();
				
				//if this item has become checked
				if(bCheckViewState == true)
				{
					//update the array to reflect this
					if(mCheckedArray.get((int)wrapper.mItemId))
					{
						((CompoundButton)view).setChecked(false);
						bCheckViewState = false;
					} 
					else
					{
						// keep track of if this is the first selected item
						int currSelectedIndex = mCheckedArray.indexOfValue(true);
						mCheckedArray.put((int)wrapper.mItemId, true);	
						if ((wrapper.mMessageFlags & 0x40) == 64) 
						{
							mCheckedArrayReadCount++;
						}
                        else
                        {
                        	mCheckedArrayUnreadCount++;
                        }
						UpdateButtonsAfterSelection(currSelectedIndex >= 0);
					}
				}
				
				/* if the view state has become unchecked */
				if(bCheckViewState == false)
				{
					if ((wrapper.mMessageFlags & 0x40) == 64) 
					{
						if ( mCheckedArrayReadCount > 0)
						{
							mCheckedArrayReadCount--;
						}
					}
					else
					{
						if( mCheckedArrayUnreadCount > 0)
						{
							mCheckedArrayUnreadCount--;
						}
					}
					//update the array to reflect this
					mCheckedArray.put((int)wrapper.mItemId, false);
					UpdateButtonsAfterDeSelection();
				}
			}
		};
		
		private View.OnClickListener mListItemClickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// If this is an invalid item then return.
				if( getCount() > 0 ) 
				{
					MsgListItemWrapper wrapper = (MsgListItemWrapper)view.getTag();
					
					/* if this large screen device */
					if ( StargateApp.IsLargeScreenDevice(null) == true )
					{
						/* In Portrate mode display there is no preview panel so behave 
						 * normally
						 */
						if ( wrapper.mItemId != mPreviewPainMessageId &&  mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) 
						{
							/* Fill in the preview panel rather that opening the message */
							PopulateMessageData( wrapper.mItemId );
						}
						else
						{
							OpenMessage(wrapper.mFolderId, wrapper.mItemId);
						}
					}
					else
					{
						OpenMessage(wrapper.mFolderId, wrapper.mItemId);
					}
				}
			}
		};
		
		/**
		 * Touch handling for one row. A press within 50 px of the left edge is forwarded to the
		 * checkbox, with its coordinates pulled just inside the checkbox bounds. A horizontal move
		 * of more than 50 px with less than 40 px of vertical drift reveals the per-row delete
		 * button. mMotionHandled turns the rest of the gesture into ACTION_CANCEL so that it
		 * cannot also fire a row click.
		 */
		private View.OnTouchListener mListItemTouchListener = new View.OnTouchListener() 
		{
		
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				boolean bReturnVal = false;
				
				/* Make copy to avoid need of other public methods */
				int nActionType = event.getAction();
				int nOrigActionType = nActionType;
				
				MsgListItemWrapper wrapper = (MsgListItemWrapper)view.getTag();	
				
				// If the item that we are tracking it different or this is a cancel
				if( ( mLastTouchedView != null && mLastTouchedView != view ) ||
				    ( (nActionType == MotionEvent.ACTION_CANCEL) ) ) 
				{
					ClearLastTouchedView();
				}
				
				/* if there was a down event on this view */
				if( nActionType == MotionEvent.ACTION_DOWN ) 
				{
					view.setPressed(false);
					view.setSelected(false);
					wrapper.mMotionHandled = false;
					wrapper.mDelegatingTap = false;
					
					/* Save any new touch information */
					wrapper.mTochStartXPos = event.getX();
					wrapper.mTochStartYPos = event.getY();
						
					/* if the the delete button is visible, we want to 
					 * cancel this operation and clear the delete button area
					 */
					if ( mDeleteMessageView != null )
					{
						ClearDeleteMessageView();
						wrapper.mMotionHandled = true;
					}
				}
				
				// if we have not yet handled this message and this touch is near the left edge, and this is a down event
				if( (wrapper.mMotionHandled == false) && ((event.getX() < 50) && (nActionType == MotionEvent.ACTION_DOWN || wrapper.mDelegatingTap == true )) ) 
				{ 
					// Copy the event so that we can adjust the location, and 
					// send it to the non-focusabel checkbox.
					CompoundButton checkButton = wrapper.getCheckMsgButton();
					MotionEvent newEvent = MotionEvent.obtain(event);
					
					// We need to adjust the x,y coordinates to math inside the non-click
					// selectable checkbox button view.
					float xAdj = 0f;
					float yAdj = 0f;
					
					/* determine what side of the check box was missed rest the edge
					 * of the bounds box at the appropriate location to make sure that
					 * the touch action is within the view bounds
					 */
					if ( checkButton.getLeft() >= event.getX() ) 
					{
						xAdj = checkButton.getLeft() - event.getX() + 1;
					}
					else if ( checkButton.getRight() <= event.getX() ) 
					{
						xAdj = checkButton.getRight() - event.getX() - 1;
					}
					if ( checkButton.getTop() >= event.getY() ) 
					{
						yAdj = checkButton.getTop() - event.getY() + 1;
					}
					else if ( checkButton.getBottom() <= event.getY() ) 
					{
						yAdj = checkButton.getBottom() - event.getY() - 1;
					}
					
					newEvent.offsetLocation(xAdj, yAdj);
					
					// Deliver touch event to the checkbox.
					bReturnVal = checkButton.onTouchEvent(newEvent);
					
					// If the check button view handled this tap, 
					// remember so that we don't check the row item
					if ( bReturnVal == true  ) 
					{
						wrapper.mDelegatingTap = true;
					}
					
					/* If the user moves past the first colum sufficients
					 * abort futhur checkbox touch events */
					if ( ( nActionType == MotionEvent.ACTION_MOVE ) && 
					   ( wrapper.mTochStartXPos >= 0 ) && 
					   ( Math.abs(wrapper.mTochStartXPos - event.getX()) > 25 ) ) 
					{
						/* Make sure that we cancel any active touch operations
						 * on the button view. */
						MotionEvent cancelEvent = MotionEvent.obtain(event);
						cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
						checkButton.onTouchEvent(cancelEvent);
						
						bReturnVal = false;
						wrapper.mDelegatingTap = false;
						wrapper.mTochStartXPos = -1;
					}
				}
				else if ( wrapper.mDelegatingTap == true ) 
				{
					// If we handled the initial ACTION_DOWN of this tap,
					// continue to block this tap 
					bReturnVal = true;
				}
				
				if( bReturnVal == false ) 
				{
					/* Always send a cancel event down if we have handled this operation */
					if( wrapper.mMotionHandled == true )
					{
						/* Cancel this operation so that it does not trigger a click */
						nActionType = MotionEvent.ACTION_CANCEL;
						event.setAction(nActionType);
					}
					bReturnVal = view.onTouchEvent(event);
					
					if( bReturnVal == true )
					{
						/* When handling events we need to determine what 
						 * operation we have just done. */
						switch ( nActionType ) 
						{
							case MotionEvent.ACTION_DOWN:
								if ( wrapper.mMotionHandled == false )
								{
									// Draw the view pressed.
									HighlightViewOn(view);
									
									// Remember this view
									mLastTouchedView = view;
								}
							break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								// Remove highlight
								HighlightViewOff(view);
							
								wrapper.mTochStartXPos = -1;
								wrapper.mTochStartYPos = -1;
								
								/* We only clear the motion handled flag after
								 * we have seen the cancel or touch up. It should 
								 * be reset.
								 */
								if( nOrigActionType == nActionType )
								{
									wrapper.mMotionHandled = false;
									wrapper.mDelegatingTap = false;
									
									if(mLastTouchedView != view)
									{
										ClearLastTouchedView();
									}
									else
									{
										mLastTouchedView = null;
									}
								}
							break;
							case MotionEvent.ACTION_MOVE:
								/* A horizontal swipe shows the delete button */
								if( wrapper.mMotionHandled == false && 
									( ( wrapper.mTochStartXPos >= 0)  && 
								      (Math.abs(wrapper.mTochStartXPos - event.getX()) > 50) )
								      && (Math.abs(wrapper.mTochStartYPos - event.getY()) < 40) ) 
								{	
									/* if there are any messages in this folder */
									if ( ( getCount() > 0 ) ) 
									{										
										/* if the delete button container is hidden
										 * display this button 
										 */
										if( wrapper.getDeleteItemButton().getVisibility() == View.GONE )
										{
											wrapper.getDeleteItemButton().setVisibility(View.VISIBLE);
											mDeleteMessageView = view;
										}

										wrapper.mMotionHandled = true;
										wrapper.mTochStartXPos = -1;
										wrapper.mTochStartYPos = -1;
										
										/* Make sure that we cancel any active touch operations
										 * on our sub views. This is done so that 
										 * we avoid intercept focus and move operations
										 * on other view items that would cause behavior issues
										 */
										MotionEvent cancelEvent = MotionEvent.obtain(event);
										cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
										view.onTouchEvent(cancelEvent);
									}									
								}
							break;
						}
					}
				}	
				return bReturnVal;
			}
		};
		
		public EfficientAdapter(Context context, Cursor c) 
		{
			super(context, c);
			
			// Cache Message State Icons
			mIconMeeting = context.getResources().getDrawable(R.drawable.meetingrequest);
			mIconMsgStateHiNoAttach = context.getResources().getDrawable(R.drawable.email_hi_22x24);
			mIconMsgStateHiAttach = context.getResources().getDrawable(R.drawable.email_attach_hi_22x24);
			mIconMsgStateLoNoAttach = context.getResources().getDrawable(R.drawable.email_lo_22x24);
			mIconMsgStateLoAttach = context.getResources().getDrawable(R.drawable.email_attach_lo_22x24);
			mIconMsgStateNormNoAttach = context.getResources().getDrawable(R.drawable.email_22x24);
			mIconMsgStateNormAttach = context.getResources().getDrawable(R.drawable.email_attach_22x24);
			
			/* Set the initial cursor indexes for the list adapter field */
			setCursorColumnIndices();
			
			Date nowDate = new Date(System.currentTimeMillis());
			nowDate.setHours(0);
			nowDate.setMinutes(0);
			nowDate.setSeconds(0);
			
			mCalendarToday.setTime(nowDate);
			// The cutoff is midnight today minus 6 days. Dates after it show a weekday and dates
			// before it show the full date. Only the hour fields are truncated, so any
			// milliseconds of now remain.
			mCalendarThisWeek.setTimeInMillis(mCalendarToday.getTimeInMillis() - (6 * 24 * 60 * 60 * 1000));
			mIs24HrFormat = DateFormat.is24HourFormat(StargateMessageList.this);
			
			/* Assume local prefernce */
			mIsMonthFirstFormat = true;
		
			/* Try to read the default setting */
			String dateSettings = Settings.System.getString(StargateMessageList.this.getContentResolver(),
															Settings.System.DATE_FORMAT);
			if ( dateSettings != null )
			{
				dateSettings = dateSettings.toLowerCase();
				
				// The first 'm' or 'd' in the system date format decides the order. For example,
				// "dd-MM-yyyy" gives day first.
				for( int x=0; x < dateSettings.length() ; x++ )
				{
					char currChar = dateSettings.charAt(x);
					
					/* month comes first */
					if (  currChar == 'm' )
					{
						mIsMonthFirstFormat = true;
						break;
					}
					else if (  currChar == 'd' )
					{
						mIsMonthFirstFormat = false;
						break;
					}
				}
				
				/* If neither was found go with the default */
			}
		}
		
		private void setCursorColumnIndices()
		{
			// Indices are read once per cursor. changeCursor calls this after the super call, but
			// non-null indices are kept, so a new cursor with different columns would reuse the
			// old ones.
			if (( mMessageIterator == null ) || (mRowIdColumnIdx != -1))
			{			
				if( mMessageIterator == null )
				{
					mRowIdColumnIdx = -1;
					mSubjectColumnIdx = -1;
					mFromColumnIdx = -1;
					mToColumnIdx = -1;
					mImportanceColumnIdx = -1;
					mFlagsColumnIdx = -1;
					mDateColumnIdx = -1;
					mFolderColumnIdx = -1;
					mMeetingColumnIdx = -1;
				}
			}
			else
			{
				mRowIdColumnIdx = mMessageIterator.getColumnIndex("_id");
				mSubjectColumnIdx = mMessageIterator.getColumnIndex("subject");
				mFromColumnIdx = mMessageIterator.getColumnIndex("from_display_name");
				mToColumnIdx = mMessageIterator.getColumnIndex("to_addr");
				mImportanceColumnIdx = mMessageIterator.getColumnIndex("importance");
				mFlagsColumnIdx = mMessageIterator.getColumnIndex("flags");
				mDateColumnIdx = mMessageIterator.getColumnIndex("date_recieved");
				mFolderColumnIdx = mMessageIterator.getColumnIndex("folder_id");
				mMeetingColumnIdx = mMessageIterator.getColumnIndex("is_meeting_request");
			}
		}
		
		@Override
		public int getCount() 
		{
	    	// getCount and getItemId read mMessageIterator directly, not the adapter's own cursor,
	    	// so the two must always be switched together through changeCursor.
	    	return (mMessageIterator != null)?(mMessageIterator.getCount()):(0);
		}

		@Override
		public Object getItem(int position)
		{	
			Integer item = null;
			
			if( getCount() > 0 )
			{
				if(mRowIdColumnIdx == -1)
				{
					setCursorColumnIndices();
				}
				
				mMessageIterator.moveToPosition(position);
				item = Integer.valueOf(mMessageIterator.getInt(mRowIdColumnIdx));
			}
			else
			{
				item = Integer.valueOf(position);
			}
			
			return item;
		}

		@Override
		public long getItemId(int position)
		{
			long item = position;
			
			if(getCount() > 0 )
			{
				if(mRowIdColumnIdx == -1)
				{
					setCursorColumnIndices();
				}
				
				mMessageIterator.moveToPosition(position);
				item = mMessageIterator.getInt(mRowIdColumnIdx);
			}	
			
			return item;
		}
		
		private void setInternalFolderIds() 
		{
			if (mSentFolder <= 0) 
			{
				mSentFolder = Folders.getRowIdByType(getContentResolver(), 5);
			}
			if (mDraftsFolder <= 0) 
			{
				mDraftsFolder = Folders.getRowIdByType(getContentResolver(), 3);
			}
			if (mLocalDraftsFolder <= 0 )
			{
				mLocalDraftsFolder = Folders.getRowIdByType(getContentResolver(), 1001);
			}
			if (mOutboxFolder <= 0) 
			{
				mOutboxFolder = Folders.getRowIdByType(getContentResolver(), 6);
			}
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			// Get the view holder that was created in newView.
			MsgListItemWrapper wrapper = (MsgListItemWrapper) view.getTag();
			wrapper.populateFrom(cursor);
		}
		
		@Override
		public void changeCursor(Cursor cursor) 
		{
			super.changeCursor(cursor);
			setCursorColumnIndices();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			// Create the message list item and a holder
			View view = mInflater.inflate(R.layout.message_list_item, parent, false);
			
			/* Create the holder for this item */
			MsgListItemWrapper wrapper = new MsgListItemWrapper(view);
			
			/* We set the holder to be the tag of the view so
			* we can flush and fill this in the bind
			*/
			view.setTag(wrapper);
			
			return view;
		}
		
		public class MsgListItemWrapper 
		{
			
			public MsgListItemWrapper(View row) 
			{
				mView = row;
			}
			
			private View mView = null;
			private TextView mFromView = null;
			private TextView mSubjectView = null;
			private TextView mDateView = null;
			private ImageView mMsgStateIconView = null;
			private CompoundButton mCheckMsgButton = null;
			private Button mDeleteItemButton = null;
			
			// Holder state information
			long mItemId = 0;	
			int mMessageFlags = 0;
			int mImportance = 0;
			int mMeetingStatus = 0; // nonzero if this is a meeting request
			int mFolderId = 0;
			long mTimeReceived = 0;
			boolean mMotionHandled = false;
			boolean mDelegatingTap = false;
			float mTochStartXPos = -1;
			float mTochStartYPos = -1;
			
			protected void finishGettingView() 
			{
				if(isFinishing() == false)
				{
					// Get the correct message state icon
					Drawable iconDrawable = getMessageStateIcon(mMessageFlags, mImportance, mMeetingStatus);
					
					mCalendarFloating.setTimeInMillis( mTimeReceived );
					
					// Get the correct time string
					StringBuilder dateTime = new StringBuilder();
					
					// Messages from today show the time; in 12-hour mode hour 0 is shown as 12,
					// and in 24-hour mode hours are padded, so 9:05 shows as "09:05".
					if (mTimeReceived > mCalendarToday.getTimeInMillis()) {
						
						// show time
						int hour = (mIs24HrFormat)?(mCalendarFloating.get(Calendar.HOUR_OF_DAY)):(mCalendarFloating.get(Calendar.HOUR));
						
						if((!mIs24HrFormat) && (hour == 0)){
							dateTime.append("12");
						}
						else{
							if ((mIs24HrFormat) && (hour < 10)) {
								dateTime.append('0');
							}
							
							dateTime.append(hour);
						}
						
						int minute = mCalendarFloating.get(Calendar.MINUTE);
						
						if (minute < 10) {
							dateTime.append(":0");
						} else {
							dateTime.append(':');
						}
						
						dateTime.append(minute);
						
						if (!mIs24HrFormat) {

							dateTime.append(' ');
							
							// Turn am/pm to AM/PM
							dateTime.append(DateUtils.getAMPMString(mCalendarFloating.get(Calendar.AM_PM)).toUpperCase());
						}
					
					} else {
						
						// show date
						boolean showWeekday = false;
						
						if (mTimeReceived > mCalendarThisWeek.getTimeInMillis()){
					
							// show weekday
							dateTime.append(DateUtils.getDayOfWeekString(mCalendarFloating.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
							dateTime.append(' ');
							showWeekday = true;
						}
						
						if (mIsMonthFirstFormat)
						{
							dateTime.append(mCalendarFloating.get(Calendar.MONTH) + 1);
							dateTime.append('/');
							dateTime.append(mCalendarFloating.get(Calendar.DAY_OF_MONTH));
						}
						else
						{
							dateTime.append(mCalendarFloating.get(Calendar.DAY_OF_MONTH));
							dateTime.append('/');
							dateTime.append(mCalendarFloating.get(Calendar.MONTH) + 1);
						}

						/* if we are not showing just the weekday date format */
						if ( showWeekday == false) 
						{                    	
							// The year is added only when no weekday is shown. For example,
							// "3/7/2011" is used for older mail and "Tue 3/7" for mail from this
							// week.
							dateTime.append('/');
							dateTime.append(mCalendarFloating.get(Calendar.YEAR));
						}
					}
					
					getMessageStateIconView().setImageDrawable(iconDrawable);
					getMessageStateIconView().setVisibility(View.VISIBLE);
									
					// show the follow up or completed icon
					if ((mMessageFlags & 0x4000) == 16384) 
					{
						getSubjectView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flag_18x24, 0);
					}
					else if ((mMessageFlags & 0x8000) == 32768) 
					{
						getSubjectView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_18x24, 0);
					}
					else
					{
						getSubjectView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				   	getDateView().setText(dateTime.toString());
				   	getDateView().setMinimumWidth(0);
				}
			}
	     	/** Popuilate the view with data */
    		public void populateFrom(Cursor cursor)
    		{
    			// Try to set the internal data base folder ids
    			setInternalFolderIds();
				
				// Set default values for the state drawables
				getDateView().setTextColor(mColorStateListRead);
								
				getDeleteItemButton().setOnClickListener(mDeleteButtonItemClickListener);				
				
				// if there are no messages in this folder
				if ( getCount() == 0) 
				{
					/* disable checkbox */
					getCheckMsgButton().setVisibility(View.INVISIBLE);
				}

				getCheckMsgButton().setOnClickListener(mCheckBoxClickListener);				
				mView.setOnTouchListener(mListItemTouchListener);								
				mView.setOnClickListener(mListItemClickListener);
				
				/* Enable the context menu for this item */
	      	    registerForContextMenu(mView);
					    			
				// if there are NO messages in this folder
				if ( getCount() == 0) 
				{
				   getCheckMsgButton().setVisibility(View.INVISIBLE);
				   getDateView().setText("");
				   getSubjectView().setText("");
				   getMessageStateIconView().setImageBitmap(null);
				}
				else
				{
		        	/* enable checkbox */
		    		getCheckMsgButton().setVisibility(View.VISIBLE);
				}
				
				/* if the rowIt has not been set then open and reset the cursor index */
    			if(mRowIdColumnIdx == -1 )
    			{
    				setCursorColumnIndices();
    			}
    			    		
    			// Message state flags
    			int msgFlags = cursor.getInt(mFlagsColumnIdx);
    			
    			// Skip messages marked for removal
    			if ( (msgFlags & 2 ) != 2 )
    			{
	    			// Non state dependent variables
	    			mMessageFlags = msgFlags;
	    			mItemId = cursor.getInt(mRowIdColumnIdx);
	    			mFolderId = cursor.getInt(mFolderColumnIdx);
	    			
	    			// restore the checked state
	    			if( mCheckedArray.size() > 0) 
	    			{
				        boolean selected = mCheckedArray.get((int)mItemId);
				   
				        getCheckMsgButton().setChecked(selected);
	    			}
	    			else 
	    			{
	    				/* Make sure its not checked */
				        getCheckMsgButton().setChecked(false);
	    			}
				    getCheckMsgButton().setPressed(false);			
			
	    			// for the sent, drafts, and outbox folder only show the to address
	    			if ( mFolderId == mDraftsFolder || mFolderId == mOutboxFolder || mFolderId == mSentFolder || mFolderId == mLocalDraftsFolder)
	    			{
	    			    getFromView().setText(cursor.getString(mToColumnIdx));
	    			    
	    			    // when sent to no one make the field display No To Addresses
	    			    if( getFromView().getText().length() == 0 ) 
	    			    {
	    			        getFromView().setText(R.string.no_to);
	    			    }
	    			}
	    			else // for all the other folders just show the who the sender is
	    		    {
	    				getFromView().setText(cursor.getString(mFromColumnIdx));
	    		    }
				    
				    // when there is no subject make the field display No Subject
			    	getSubjectView().setText(cursor.getString(mSubjectColumnIdx));
			    	if( getSubjectView().getText().length() == 0 ) 
				    {
			    		getSubjectView().setText(R.string.no_subject);
				    }
				    
				    
	    			// Get message date
	    			mTimeReceived = cursor.getLong(mDateColumnIdx);
				    
				    // if this messages has been read
			    	if ( ((msgFlags & 0x40) == 64) )
	    			{
				    	getFromView().setTypeface(Typeface.DEFAULT);
				    	getSubjectView().setTypeface(Typeface.DEFAULT);
				    	getSubjectView().setTextColor(mColorStateListReadSubject);
				    	getFromView().setTextColor(mColorStateListRead);
				    	getDateView().setTypeface(Typeface.DEFAULT);
				    	getDateView().setTextColor(mColorStateListRead);
	    			}
				    // this messages has not been read
	    			else
	    			{
	    				getFromView().setTypeface(Typeface.DEFAULT_BOLD);
	    				getSubjectView().setTypeface(Typeface.DEFAULT_BOLD);
	    				getSubjectView().setTextColor(mColorStateListUnReadSubject);
	    				getFromView().setTextColor(mColorStateListUnRead);
	    				getDateView().setTypeface(Typeface.DEFAULT_BOLD);
	    				getDateView().setTextColor(mColorStateListUnRead);
	    			}
				    
	    			mMeetingStatus = cursor.getInt(mMeetingColumnIdx);
				    mImportance = cursor.getInt(mImportanceColumnIdx);
				    
					/* make the message state view hidden until the view is finished */
					getMessageStateIconView().setVisibility(View.GONE);
					
					// a weekday name is shown, give more space for the date
					if ((mTimeReceived > mCalendarThisWeek.getTimeInMillis()) && 
			    		((mIs24HrFormat == false) || (mTimeReceived < mCalendarToday.getTimeInMillis()))) 
				    {
						getDateView().setMinimumWidth(53);
				    }			
					else if ( (msgFlags & 0x4000) == 16384 )
		    		{
						getDateView().setMinimumWidth(44);
		    		}
					else
					{
						getDateView().setMinimumWidth(33);
					}
					
					getDateView().setText("");					
					
				    getDeleteItemButton().setVisibility( View.GONE );
				    mView.setBackgroundDrawable(((Context)StargateMessageList.this).getResources().getDrawable(R.drawable.msg_list_item_color));

				    finishGettingView();
    			}
    		}    
	    
	        TextView getFromView() {
	        	if(mFromView == null) {
	        		mFromView = (TextView) mView.findViewById(R.id.from);
	        	}
	        	return mFromView;
	        }
	    
	        TextView getSubjectView() {
		        if(mSubjectView == null) {
		        	mSubjectView = (TextView) mView.findViewById(R.id.subject);
		        }
		        return mSubjectView;
	        }
	    
	        TextView getDateView() {
		        if(mDateView == null) {
		            mDateView = (TextView) mView.findViewById(R.id.date);
		        }
		        return mDateView;
	        }
	        
	        ImageView getMessageStateIconView() {
	        	if ( mMsgStateIconView == null ) {
	        		mMsgStateIconView = (ImageView) mView.findViewById(R.id.message_state_icon);
	        	}
	        	return mMsgStateIconView;
	        }	        

	        CompoundButton getCheckMsgButton() {
	        	if(mCheckMsgButton == null) {
	        		mCheckMsgButton = (CompoundButton) mView.findViewById(R.id.check_message);
	        	}
	        	return mCheckMsgButton;
	        }
	        
	        Button getDeleteItemButton() {
	        	if(mDeleteItemButton == null) {
	        		mDeleteItemButton = (Button) mView.findViewById(R.id.delete_item);
	        	}
	        	return mDeleteItemButton;
	        }
	    }
	    
	    public Drawable getMessageStateIcon(int msgFlags, int msgImportance, int meetingRequestStatus) {

	    	// A meeting request takes precedence. Importance 0 is low and 2 is high, and anything
	    	// else is normal; flag 8 selects the attachment variant of each icon.
	    	if ( meetingRequestStatus != 0)
	    		return mIconMeeting;
	    	
	    	if ( msgImportance == 0 ) {

	    		if ( (msgFlags & 8) == 8 ) {
	    			return mIconMsgStateLoAttach;
	    		}
	    		return mIconMsgStateLoNoAttach;

	    	} else if ( msgImportance == 2 ) {

	    		if ( (msgFlags & 8) == 8 ) {
	    			return mIconMsgStateHiAttach;
	    		}
	    		return mIconMsgStateHiNoAttach;
	    	}

			if ( (msgFlags & 8) == 8 ) {
				return mIconMsgStateNormAttach;
			}
			return mIconMsgStateNormNoAttach;
	    }
	}
	
	/**
	 * Background thread that renders a message into the preview pane
	 */
	private class RenderMessageThread extends Thread {
		
		final RenderMessageThreadRunnable mRunnable;
		
		public RenderMessageThread(RenderMessageThreadRunnable r) {
			
			super(r);
			
			/* This action should have the lowest possible priority(1).
			 * Don't let this thread get in the way of other UI activity */
			setPriority(Thread.MIN_PRIORITY);
			
			mRunnable = r;
		}	
		
		public void cancelAction() {
			
			mRunnable.cancelAction();
		}
	}
	
	/**
	 * Loads the message data and updates the preview pane on the UI thread
	 */
	private class RenderMessageThreadRunnable implements Runnable {

		final long mRowId;
		final int mMessageFlags;
		boolean mIsCanceled = false;
		boolean mIsReloadBodyOnly = false;
		
		public RenderMessageThreadRunnable(long id, int messageFlags, boolean isReloadBodyOnly) {
			
			super();
			mRowId = id;
			mMessageFlags = messageFlags;
			mIsReloadBodyOnly = isReloadBodyOnly;
		}
		
		public void cancelAction() {
			
			mIsCanceled = true;
		}
		
		/** The thread's run method */
		@Override
		public void run() {
			
			/* Don't update the view from this thread. Use runOnUiThread(). */
			
			/* This thread should have the lowest possible priority.
			 * Don't let this thread get CPU time before other UI actions. */
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			if (StargateMessageList.this.isFinishing() == false) {
				
				Cursor messageData = mMessageDbHelper.fetchMessageData(mRowId, new String[]{"message_body", "from_addr", "to_addr", "cc_addr", "subject"});
				try {
					if (mIsCanceled == false && messageData != null && messageData.getCount() > 0) {
						
						final String body = messageData.getString(messageData.getColumnIndex("message_body"));
						final String from = messageData.getString(messageData.getColumnIndex("from_addr"));
						final String to = MessageDbAdapter.BuildEmailDisplayNameList(messageData.getString(messageData.getColumnIndex("to_addr")));
						final String cc = MessageDbAdapter.BuildEmailDisplayNameList(messageData.getString(messageData.getColumnIndex("cc_addr")));
						final String subject = messageData.getString(messageData.getColumnIndex("subject"));

						// Get back to the UI thread to test the cancel state
						StargateMessageList.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								// Checked on the UI thread, so a render cancelled after the query
								// finished still leaves the pane alone.
								if(mIsCanceled == false){
									
									// if this is a full load
									if (mIsReloadBodyOnly == false) {
										
										// update text fields
										if ( StargateApp.IsLargeScreenDevice(null) == true )
										{
		    								mPreviewSubjectView.setText(subject);
		    								mPreviewSubjectView.setSingleLine(true);
		    								
		    								mPreviewFromView.setText(from);
		    							    
		    								setMessageDetailsField(mPreviewToView, to, getString(R.string.to));
		    								mPreviewToView.setSingleLine(true);
		
		    	    						if (cc != null && cc.length() > 0) 
		    	    						{
		    	    							mPreviewCcView.setVisibility(View.VISIBLE);
		    	    							setMessageDetailsField(mPreviewCcView, cc, getString(R.string.cc));
		    	    							mPreviewCcView.setSingleLine(true);
		    	    						}
		    	    						else 
		    	    						{
		    	    							mPreviewCcView.setVisibility(View.GONE);	
		    	    						}
										}

	    	    						if (needDownloadRemainder(mMessageFlags, mRowId) == true) 
	    	    						{
	    	    							/* make the download remainder button visible */
	    	    							Button downloadRemainderButton = (Button) findViewById(R.id.download_remainder);
	    	    							downloadRemainderButton.setVisibility(View.VISIBLE);
	    	    							
	    	    							/* Enable the down remainder (download more) button */
	    	    					    	findViewById(R.id.tool_bar_download_more).setEnabled(true); 
	    	    						}
									}

									// Flag 0x200 selects the HTML WebView body; otherwise the body
									// is shown as plain text.
									if((mMessageFlags & 0x200) == 512){
										
										// on a body reload the view has already been set up
										if (mIsReloadBodyOnly == false) {
											
											// view setup
											mBodyWebView.scrollTo(0, 0);
											mBodyTextView.setVisibility(View.GONE);
											mBodyWebView.setVisibility(View.VISIBLE);
											mBodyWebView.getSettings().setSupportZoom(false);
											mBodyWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
											mBodyWebView.getSettings().setBlockNetworkImage( !mAllowWebImageDownload );
										}
										mBodyWebView.loadDataWithBaseURL("email://", body, "text/html", "utf-8", null);
										
			    						mBodyWebView.requestLayout();
									}
									else{
										mBodyWebView.setVisibility(View.GONE);
										mBodyTextView.setVisibility(View.VISIBLE);
										
										if (Preferences.getBuildType(StargateMessageList.this) == 5) {
											mBodyTextView.setAutoLinkMask(11);
										}
										mBodyTextView.setText(body);
										mBodyTextView.setLongClickable(false);
									}
									
									// Mark the message body as having been read in a little bit
									markMessageAsRead((int) mRowId, 2000);
								}
							}
						});
					}
					else{
						
						// Get back to the UI thread for the view clear
						StargateMessageList.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								if(mIsCanceled){
									return;
								}
								if((mMessageFlags & 0x200) == 512){
									mBodyWebView.clearView();
								}
								else{
									mBodyTextView.setText("");
								}
							}
						});
					}
				}
				finally
				{
					if(messageData != null)
					{
						messageData.close();
					}
				}
			}
		}
	}
	
	private class RenderMessageText {
		
		protected void doInBackground(long rowId, int messageFlags, boolean isReloadBodyOnly) {
			
			// The previous render is cancelled before a new one starts, so only the newest thread
			// can update the pane.
			if(mRenderThread != null) 
			{
				mRenderThread.cancelAction();
			}
			
			mRenderThread = new RenderMessageThread( new RenderMessageThreadRunnable(rowId, messageFlags, isReloadBodyOnly) );
		    mRenderThread.start();
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		if(mNotifyThreadLooper != null)
			mNotifyThreadLooper.quit();
		mNotifyThreadLooper = null;
		mNotifcationClearerHandler = null;
		
		/* Stop the sd card monitor */
		if ( mSDCardMonitor != null )
		{
			mSDCardMonitor.Stop();
		}
		
		cancelDownloadRemainderSessions();
		((StargateApp)getApplication()).UnRegisterSyncListener(this);
		DestroyMessageIterator();
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);		
		
		// The context menu targets this row through mCurrMessageId. It is reset on close unless an
		// item was chosen, in which case the action itself resets it.
		if ( menuInfo != null &&  mMessageIterator != null && ( mMessageIterator.getCount() > 0) )
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			View contextView = info.targetView;
			EfficientAdapter.MsgListItemWrapper wrapper = (EfficientAdapter.MsgListItemWrapper)contextView.getTag();
			
			//++++ if viewing drafts or outbox folders - change menu options ++++
			
			mCurrMessageId = wrapper.mItemId;
			mContextMenuAction = false;
			
			int draftsFolderId = Folders.getRowIdByType(getContentResolver(), 3);
			int localDraftsFolderId = Folders.getRowIdByType(getContentResolver(), 1001);
			int outboxFolderId = Folders.getRowIdByType(getContentResolver(), 6);	
			
			if (mCurrFolderId != outboxFolderId) {
				menu.add(0, OPEN_MESSAGE_MENU_ID, 0, R.string.menu_open_message);
			}
			
			if (StargateApp.isBasicEdition(this)) {
				menu.add(0, DELETE_MENU_ID, 0, R.string.menu_delete_message);
			} else {
				menu.add(0, DELETE_MENU_ID, 0, R.string.menu_delete_message).setAlphabeticShortcut('\b');
			}
			
			if ((mCurrFolderId != draftsFolderId) && (mCurrFolderId != outboxFolderId) && (mCurrFolderId != localDraftsFolderId)) {
				menu.add(0, REPLYFWD_MENU_ID, 0, R.string.menu_reply_forward);
			}
			
			if ((mCurrFolderId != draftsFolderId) && (mCurrFolderId != outboxFolderId) && (mCurrFolderId != localDraftsFolderId)) {

				menu.add(0, FOLLOW_UP_FLAG_MENU_ID, 0, R.string.menu_follow_up);
				menu.add(0, MOVE_MESSAGE_MENU_ID, 0, R.string.menu_move);
				
				if ((wrapper.mMessageFlags & 0x40) == 0) {
					menu.add(0, MARK_READ_MENU_ID, 0, R.string.menu_mark_as_read);
				} else {
					menu.add(0, MARK_UNREAD_MENU_ID, 0, R.string.menu_mark_as_unread);
				}
			}
			else if (mCurrFolderId == outboxFolderId){
				// show move to drafts option
				menu.add(0, MOVE_TO_DRAFTS_MENU_ID, 0, R.string.menu_move_to_drafts);
			}
			
			if (wrapper.getCheckMsgButton().isChecked()) {
				menu.add(0, SELECT_MESSAGE_MENU_ID, 0, R.string.STR_CANCEL_SELECTION);
			} else {
				menu.add(0, SELECT_MESSAGE_MENU_ID, 0, R.string.STR_SELECT);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		mContextMenuAction = true;
		
		switch (item.getItemId()) 
		{
			case MARK_UNREAD_MENU_ID:
				MarkSelectedMessagesAsRead(false);
				return true;
				
			case MARK_READ_MENU_ID:
				MarkSelectedMessagesAsRead(true);
				return true;
				
			case DELETE_MENU_ID:
				showDialog(DIALOG_CONFIRM_DELETE);
				return true;	
				
			case MOVE_TO_DRAFTS_MENU_ID:
				showDialog(DIALOG_MOVE_TO_DRAFTS);
				return true;
				
			case OPEN_MESSAGE_MENU_ID:
			{
				long nId = mCurrMessageId;
				
				/* Clear the global holder */
				mCurrMessageId = -1;
				
				OpenMessage(mCurrFolderId, nId);
				return true;
			}
			case REPLYFWD_MENU_ID:
				showDialog(DIALOG_REPLY_CHOICE);
				return true;
				
			case FOLLOW_UP_FLAG_MENU_ID:
				showFlagDialog();
				return true;
				
			case SELECT_MESSAGE_MENU_ID:
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				View contextView = info.targetView;
				EfficientAdapter.MsgListItemWrapper wrapper = (EfficientAdapter.MsgListItemWrapper)contextView.getTag();
				
				if ( wrapper != null ) 
				{
					/* Cause the button to be toggled and update the clicked view */
					wrapper.getCheckMsgButton().performClick();
				}
				return true;
			}
			case MOVE_MESSAGE_MENU_ID:
				launchMoveMessageActivity();
				return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) 
	{
		if ( mContextMenuAction == false )
		{
			mCurrMessageId = -1;
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		if (StargateApp.isBasicEdition(this)) 
		{			
			menu.add(0, HELP_MENU_ID, eButtonOrder.eHelpButtonOrder.ordinal(), R.string.menu_help);
			menu.add(0, FOLDERS_MENU_ID, eButtonOrder.eFoldersButtonOrder.ordinal(), R.string.menu_folders).setIcon(R.drawable.folders_menu_48x48);
			menu.add(0, NEW_MESSGAE_MENU_ID, eButtonOrder.eNewMessageButtonOrder.ordinal(), R.string.menu_new_message).setIcon(R.drawable.new_48x48);
			//Global group enabled/disabled     
			menu.add(SYNC_NOW_GROUP_ID, SYNC_NOW_MENU_ID, eButtonOrder.eGetUpdatesButtonOrder.ordinal(), R.string.get_message_updates).setIcon(R.drawable.get_updates_48x48);
			//email messages
			menu.add(REPLY_GROUP_ID, REPLYFWD_MENU_ID, eButtonOrder.eReplyFwdButtonOrder.ordinal(), R.string.menu_reply_forward).setIcon(R.drawable.reply_menu_48x48);
			menu.add(DELETE_EMAIL_GROUP_ID, DELETE_MENU_ID, eButtonOrder.eDeleteButtonOrder.ordinal(), R.string.menu_delete_message).setIcon(R.drawable.delete_menu_48x48);
			menu.add(SELECTED_EMAIL_GROUP_ID, DESELECT_ALL_MENU_ID, eButtonOrder.eDeselectAllButtonOrder.ordinal(), R.string.menu_deselct_all);
			//email flag
			menu.add(SELECTED_EMAIL_IN_INBOX_GROUP_ID, FOLLOW_UP_FLAG_MENU_ID, eButtonOrder.eFlagButtonOrder.ordinal(), getString(R.string.menu_follow_up) + "*").setIcon(R.drawable.flag_48x48);
			menu.add(MOVE_EMAIL_GROUP_ID, MOVE_MESSAGE_MENU_ID, eButtonOrder.eMoveMessageButtonOrder.ordinal(), R.string.menu_move);
			
			//secondary group
			menu.add(REPLY_GROUP_ID, REPLY_MENU_ID, eButtonOrder.eReplyButtonOrder.ordinal(), R.string.reply).setIcon(R.drawable.reply_48x48);				
			menu.add(REPLY_GROUP_ID, REPLY_ALL_MENU_ID, eButtonOrder.eReplyAllButtonOrder.ordinal(), R.string.reply_to_all).setIcon(R.drawable.reply_all_48x48);					
			menu.add(REPLY_GROUP_ID, FORWARD_MENU_ID, eButtonOrder.eForwardButtonOrder.ordinal(), R.string.forward).setIcon(R.drawable.forward_48x48);
		}
	
		else {
			
			menu.add(0, HELP_MENU_ID, eButtonOrder.eHelpButtonOrder.ordinal(), R.string.menu_help)
										.setAlphabeticShortcut('h');
			
			menu.add(0, FOLDERS_MENU_ID, eButtonOrder.eFoldersButtonOrder.ordinal(), R.string.menu_folders)
					.setIcon(R.drawable.folders_menu_48x48)
					.setAlphabeticShortcut('t');
			
			menu.add(0, NEW_MESSGAE_MENU_ID, eButtonOrder.eNewMessageButtonOrder.ordinal(), R.string.menu_new_message)
								.setIcon(R.drawable.new_48x48)
								.setAlphabeticShortcut('n');	

			//Global group enabled/disabled  
			menu.add(SYNC_NOW_GROUP_ID, SYNC_NOW_MENU_ID, eButtonOrder.eGetUpdatesButtonOrder.ordinal(), R.string.get_message_updates)
					.setIcon(R.drawable.get_updates_48x48)
					.setAlphabeticShortcut('s');
								
			//email messages
			menu.add(REPLY_GROUP_ID, REPLYFWD_MENU_ID, eButtonOrder.eReplyFwdButtonOrder.ordinal(), R.string.menu_reply_forward)
									.setIcon(R.drawable.reply_menu_48x48);
			
			menu.add(DELETE_EMAIL_GROUP_ID, DELETE_MENU_ID, eButtonOrder.eDeleteButtonOrder.ordinal(), R.string.menu_delete_message)
								   .setIcon(R.drawable.delete_menu_48x48)
								   .setAlphabeticShortcut('\b');	
			
			menu.add(SELECTED_EMAIL_GROUP_ID, DESELECT_ALL_MENU_ID, eButtonOrder.eDeselectAllButtonOrder.ordinal(), R.string.menu_deselct_all)
								.setAlphabeticShortcut('q');
					
			//email flag
			menu.add(SELECTED_EMAIL_IN_INBOX_GROUP_ID, FOLLOW_UP_FLAG_MENU_ID, eButtonOrder.eFlagButtonOrder.ordinal(), R.string.menu_follow_up)
									.setIcon(R.drawable.flag_48x48)
									.setAlphabeticShortcut('g');
			
			menu.add(MOVE_EMAIL_GROUP_ID, MOVE_MESSAGE_MENU_ID, eButtonOrder.eMoveMessageButtonOrder.ordinal(), R.string.menu_move)
				.setAlphabeticShortcut('m');
			
			//secondary group
			   menu.add(REPLY_GROUP_ID, REPLY_MENU_ID, eButtonOrder.eReplyButtonOrder.ordinal(), R.string.reply)
									.setIcon(R.drawable.reply_48x48)
									.setAlphabeticShortcut('r');
			   
			   menu.add(REPLY_GROUP_ID, REPLY_ALL_MENU_ID, eButtonOrder.eReplyAllButtonOrder.ordinal(), R.string.reply_to_all)
									.setIcon(R.drawable.reply_all_48x48)
									.setAlphabeticShortcut('e');
					
			   menu.add(REPLY_GROUP_ID, FORWARD_MENU_ID, eButtonOrder.eForwardButtonOrder.ordinal(), R.string.forward)
									.setIcon(R.drawable.forward_48x48)
									.setAlphabeticShortcut('f');
		}
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{		
		super.onPrepareOptionsMenu(menu);

		// Get helper variables ready
		int draftsFolderId = Folders.getRowIdByType(getContentResolver(), 3);
		int localDraftsFolderId = Folders.getRowIdByType(getContentResolver(), 1001);
		int outboxFolderId = Folders.getRowIdByType(getContentResolver(), 6);	
    	int currSelectedIndex = mCheckedArray.indexOfValue(true);

		// get the flag menu item to update the enable state
		MenuItem follwUpMenuFlag = menu.findItem(FOLLOW_UP_FLAG_MENU_ID);
		
		/* Always get rid of all selection options
		 * these will be added back as needed based on
		 * the add validation.
		 */
		menu.removeItem(MARK_UNREAD_MENU_ID);
		menu.removeItem(MARK_READ_MENU_ID);
		
		
		//Enable/Disable Sync menu options baed on list folder push state 
		SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
		
		boolean pushEnabled = prefs.getBoolean("push_enabled", true);
	
		/* if push is not enabled, or we are roaming and roaming sync is not allowed,
		 * allow the manual sync option, other wise it'll be pushed in.
		 */
		boolean manualSyncOnly = (pushEnabled == false || (prefs.getBoolean("roaming_sync_schedule", false) == false && StargateApp.isRoaming(this)));
		
		/* if this is a manual sync, enable manual sync option */
		if(manualSyncOnly == true)
		{
			menu.setGroupEnabled(SYNC_NOW_GROUP_ID, true);
		}
		else
		{
			/* disable force sync */
			menu.setGroupEnabled(SYNC_NOW_GROUP_ID, false);
		}
		
		/* If you are viewing the drafts folder don't allow for marking as read or unread */
		if ((mCurrFolderId != draftsFolderId) && (mCurrFolderId != localDraftsFolderId ) && (mCurrFolderId != outboxFolderId))
		{
			/* if there is at least one selected */
			if ( currSelectedIndex >= 0 )
			{
				menu.setGroupEnabled(SELECTED_EMAIL_IN_INBOX_GROUP_ID, true);
				menu.setGroupEnabled(MOVE_EMAIL_GROUP_ID, true);
				
				if (StargateApp.isBasicEdition(this)) 
				{	    				
					/* if messages are marked as read */ 
	    			if(mCheckedArrayReadCount > 0) 
	    			{
		    			menu.add(0, MARK_UNREAD_MENU_ID, eButtonOrder.eMarkReadButtonOrder.ordinal(), R.string.menu_mark_as_unread);
	    			}
		        	
	    			/* if messages are marked as unread */ 
	    			if(mCheckedArrayUnreadCount > 0) 
	    			{
	    				menu.add(0, MARK_READ_MENU_ID, eButtonOrder.eMarkUnreadButtonOrder.ordinal(), R.string.menu_mark_as_read);
	    			}
				}
				else
				{						
    				/* if messages are marked as read */
    				if(mCheckedArrayReadCount > 0) 
	    			{
		    			menu.add(0, MARK_UNREAD_MENU_ID, eButtonOrder.eMarkReadButtonOrder.ordinal(), R.string.menu_mark_as_unread).setAlphabeticShortcut('u');
		    		}
		        	
				    /* if messages are marked as unread */
	    			if(mCheckedArrayUnreadCount > 0) 
	    			{
	    				menu.add(0, MARK_READ_MENU_ID, eButtonOrder.eMarkUnreadButtonOrder.ordinal(), R.string.menu_mark_as_read).setAlphabeticShortcut('y');
	    			}
				}

			}	
			else if ( mPreviewPainMessageId != -1 )
			{
				menu.setGroupEnabled(SELECTED_EMAIL_IN_INBOX_GROUP_ID, true);
				menu.setGroupEnabled(MOVE_EMAIL_GROUP_ID, true);

				Cursor c = mMessageDbHelper.getMessageFlags( mPreviewPainMessageId );
				if ( c != null ) 
				{
					try
					{
						if ( c.isAfterLast() == false ) 
						{
							int nMessageFlags = c.getInt(0);
							
		    				if (StargateApp.isBasicEdition(this)) 
							{	    				
			    				/* if messages are marked as read */ 
				    			if ((nMessageFlags & 0x40) == 64)
				    			{
					    			menu.add(0, MARK_UNREAD_MENU_ID, eButtonOrder.eMarkReadButtonOrder.ordinal(), R.string.menu_mark_as_unread);
				    			}
					        	
				    			/* if messages are marked as unread */ 
				    			else
				    			{
				    				menu.add(0, MARK_READ_MENU_ID, eButtonOrder.eMarkUnreadButtonOrder.ordinal(), R.string.menu_mark_as_read);
				    			}
							}
							else
							{						    				
			    				/* if messages are marked as read */
				    			if ((nMessageFlags & 0x40) == 64)
				    			{
					    			menu.add(0, MARK_UNREAD_MENU_ID, eButtonOrder.eMarkReadButtonOrder.ordinal(), R.string.menu_mark_as_unread).setAlphabeticShortcut('u');
				    			}
					        	
							    /* if messages are marked as unread */
				    			else
				    			{
				    				menu.add(0, MARK_READ_MENU_ID, eButtonOrder.eMarkUnreadButtonOrder.ordinal(), R.string.menu_mark_as_read).setAlphabeticShortcut('y');
				    			}
							}
						}
					}
					finally
					{
						c.close();
					}
				}
			}	
		}
		else
		{
			/* otherwise disable the follow up and move options */
			menu.setGroupEnabled(SELECTED_EMAIL_IN_INBOX_GROUP_ID, false);
			menu.setGroupEnabled(MOVE_EMAIL_GROUP_ID, false);
		}
		
		/* If we have selected items */
   		if ( currSelectedIndex >= 0 )
   		{
   			Button reply = (Button) findViewById(R.id.reply);

			/* Reply is allowed if the reply button is enabled and we are not
			 * viewing a drafts or outbox folder
			 */
			if (reply.isEnabled() && (mCurrFolderId != draftsFolderId) && (mCurrFolderId != outboxFolderId) && (mCurrFolderId != localDraftsFolderId) ) 
			{
				menu.setGroupEnabled(REPLY_GROUP_ID, true);
			} 
			else 
			{
				menu.setGroupEnabled(REPLY_GROUP_ID, false);
			}
				
			menu.setGroupEnabled(SELECTED_EMAIL_GROUP_ID, true);
			menu.setGroupEnabled(DELETE_EMAIL_GROUP_ID, true);
			
			if ( follwUpMenuFlag != null ) 
			{
				follwUpMenuFlag.setEnabled(true);
			}
   		}
   		else if ( mPreviewPainMessageId != -1 )
		{
			/* Reply is allowed if we are not viewing a drafts or outbox folder */
			if ((mCurrFolderId != draftsFolderId) && (mCurrFolderId != outboxFolderId) && (mCurrFolderId != localDraftsFolderId)) 
			{
				menu.setGroupEnabled(REPLY_GROUP_ID, true);
			}
			else
			{
				menu.setGroupEnabled(REPLY_GROUP_ID, false);
			}
				
			menu.setGroupEnabled(SELECTED_EMAIL_GROUP_ID, false);
			menu.setGroupEnabled(DELETE_EMAIL_GROUP_ID, true);
			
			if ( follwUpMenuFlag != null ) 
			{
				follwUpMenuFlag.setEnabled(true);
			}
		}
    	else
    	{  
			menu.setGroupEnabled(REPLY_GROUP_ID, false);
			menu.setGroupEnabled(SELECTED_EMAIL_GROUP_ID, false);
			menu.setGroupEnabled(DELETE_EMAIL_GROUP_ID, false);
			menu.setGroupEnabled(MOVE_EMAIL_GROUP_ID, false);
			
    		if ( follwUpMenuFlag != null ) 
    		{
    			/* When nothing is selected disable this option */
    			follwUpMenuFlag.setEnabled(false);
    		}
    	}
		
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case REPLY_MENU_ID:
				createReplyForwardMessage(0);
				return true;
				
			case REPLY_ALL_MENU_ID:
				createReplyForwardMessage(1);
				return true;
				
			case FORWARD_MENU_ID:
				createReplyForwardMessage(2);
				return true;
				
			case REPLYFWD_MENU_ID:
				showDialog(DIALOG_REPLY_CHOICE);
				return true;
				
			case SYNC_NOW_MENU_ID:
				startSync();
				return true;
				
			case FOLLOW_UP_FLAG_MENU_ID:
				showFlagDialog();
				return true;
				
			case DELETE_MENU_ID:
				showDialog(DIALOG_CONFIRM_DELETE);
				return true;	
		
			case NEW_MESSGAE_MENU_ID:
				CreateNewMessage();
				return true;
				
			case HELP_MENU_ID:
				BrowserLaunch.DoHelp(StargateMessageList.this);
				return true;

			case CONFIGURE_MENU_ID:
				launchPreferences();
				return true;
				
			case MARK_UNREAD_MENU_ID:
				MarkSelectedMessagesAsRead(false);
				return true;
				
			case MARK_READ_MENU_ID:
				MarkSelectedMessagesAsRead(true);
				return true;
				
			case DESELECT_ALL_MENU_ID:
				DeselectAllMessages();
				return true;
					
			case FOLDERS_MENU_ID:
				launchFoldersActivity();
				return true;

			case MOVE_MESSAGE_MENU_ID:
				launchMoveMessageActivity();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{		
		super.onConfigurationChanged(newConfig);
		
		mScreenOrientation = newConfig.orientation;
		
		/* When moving out of landscape mode clear the view */
		if ( mScreenOrientation != Configuration.ORIENTATION_LANDSCAPE )
		{
			ClearPreviewPane(true);
		}
		else
		{
			View selectedView = getListView().getSelectedView();
			
			if ( (selectedView != null) && 
				 (selectedView.getTag() != null ) )
			{
				PopulateMessageData( ((EfficientAdapter.MsgListItemWrapper)selectedView.getTag()).mItemId );
			}
		    else
		    {
		    	PopulateMessageData( getListView().getItemIdAtPosition(0) );
		    }
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			
			ClearLastTouchedView();
			ClearDeleteMessageView();
			
			
			break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    switch ( keyCode )
	    {
			/* Before SDK 5 dispatch the back key ourselves */
	    	case KeyEvent.KEYCODE_BACK:
				 // Older SDKs do not call onBackPressed themselves. Back returns to the type 2
				 // folder before it finishes the screen.
				 if ( StargateApp.SDK_VERSION < 5 )
				 {
					 if ( event.getRepeatCount() == 0 ) 
					 {
					     onBackPressed();
					     return true;
					 }
				 }
	    			
				 break;
			 
	    	case KeyEvent.KEYCODE_DPAD_LEFT:
	    	{
	    		/* Make sure that this is a non header item */
	    		View selectedView = getListView().getSelectedView();
	    		
	    		if ( (selectedView != null) && 
	    			 (selectedView.getTag() != null ) &&
	    			 (getListView().isFocused()) )
	    		{
	    			EfficientAdapter.MsgListItemWrapper wrapper = (EfficientAdapter.MsgListItemWrapper)selectedView.getTag();
	    				
	    			/* Trigger a click operation on the select button */
	    			wrapper.getCheckMsgButton().performClick();
	    			return true;
	    		}
	    			
	    		break;
	    	}
	    	
	    	case KeyEvent.KEYCODE_DEL:
				if(StargateApp.isBasicEdition(this) == false) {
					showDialog(DIALOG_CONFIRM_DELETE);
				}
				// DEL is always consumed. The basic edition shows no dialog.
				return true;
	    }
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() 
	{
		boolean finish = true;
		
		try
		{
			if(mCurrFolderId != Folders.getRowIdByType(getContentResolver(), 2))
			{
				// Go back to the inbox folder
				switchFolders( Folders.getRowIdByType(getContentResolver(), 2) );
				finish = false;
			}
		}
		catch( Exception e ) 
		{	
		}
		
		if(finish) 
		{
			finish();
		}
	}
}
