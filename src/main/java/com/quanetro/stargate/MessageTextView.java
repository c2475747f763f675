package com.quanetro.stargate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Contacts;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.TextAppearanceSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageTextView extends Activity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them to finish,
	 * reload the body or perform a move.
	 */
	private static final int ACTIVITY_EXPIRED_APP = 128; 
	private static final int ACTIVITY_VIEW_ATTACHMENTS = 129;
	private static final int ACTIVITY_MOVE_MESSAGE = 130;
	
	/**
	 * Menu item ids only need to be distinct from each other; the position of each item in the
	 * menu comes from eButtonOrder, not from these values.
	 */
	private static final int DELETE_MENU_ID = Menu.FIRST + 6;
	private static final int REPLYFWD_MENU_ID = Menu.FIRST + 5;
	private static final int ATTACHMENTS_MENU_ID = Menu.FIRST + 4;
	private static final int FOLLOW_UP_FLAG_MENU_ID = Menu.FIRST + 3;
	private static final int MESSAGE_DETAILS_MENU = Menu.FIRST;
	
    private static final int DOWNLOAD_REMAINDER_MENU = Menu.FIRST + 1;
    private static final int STOP_DOWNLOAD_REMAINDER_MENU = Menu.FIRST + 2;
    private static final int FORWARD_MENU_ID = Menu.FIRST + 10;
    private static final int MOVE_MENU_ID = Menu.FIRST + 11;
    
    private static final int NEW_MESSGAE_MENU_ID = Menu.FIRST + 7;
    private static final int REPLY_MENU_ID = Menu.FIRST + 8;
    private static final int REPLY_ALL_MENU_ID = Menu.FIRST + 9;
    
    /**
     * Dialog ids for showDialog; onCreateDialog builds each one on first use and the activity
     * reuses that instance until removeDialog is called for the id.
     */
    private static final int DIALOG_CONFIRM_DELETE = 1;
    private static final int DIALOG_REPLY_CHOICE = 2;
    private static final int DIALOG_FOLLOW_UP = 3;
    
    private static final int DIALOG_CONFIRM_MEETING_RESPONSE_ACCEPT = 4;
    private static final int DIALOG_CONFIRM_MEETING_RESPONSE_DECLINE = 5;
    private static final int DIALOG_CONFIRM_MEETING_RESPONSE_TENTATIVE = 6;
    
    /**
     * Message codes for mHandler on the UI thread; they live in a different space from the dialog
     * ids, so equal numbers such as 4 do not clash.
     */
    private static final int ATTACHMENT_FINISHED_MSG = 4;
    private static final int HIDE_ZOOM_MSG = 3;
    private static final int SYNC_FINISHED_MSG = 2;
    private static final int REPORT_LOCAL_CHANGES_MSG = 1;
    
    private static final int OPEN_NEW_ITEM_MSG = 6;
    private static final int MARK_AS_READ_MSG = 5;
    
    /**
     * Groups let onPrepareOptionsMenu switch the attachments item and the download item on or off
     * with setGroupEnabled instead of finding each item.
     */
    private static final int ATTACHMENT_GROUP = 2;
    private static final int DOWNLOAD_REMAINDER_GROUP = 3;
    
    /**
     * Static so RSMessageWebView, a static nested class, and RSScrollView can share it: set on a
     * touch-down the web view receives, cleared on the matching up or when the scroll view sees
     * the finger leave the web view.
     */
    private static boolean mIsFirstTouchInHtmlView = false;
    
	/**
	 * Each constant's ordinal() is passed as the menu order argument, so the order of declaration
	 * is the order of the menu; for example eAttachmentButtonOrder is 0 and eMsgDetailsButtonOrder
	 * is 10. Reordering the constants reorders the menu.
	 */
	private enum eButtonOrder
	{
		// menu and button order
	    eAttachmentButtonOrder,
	    eReplyFwdButtonOrder,
	    eFlagButtonOrder,
	    eMoveButtonOrder,
	    eDeleteButtonOrder,
	    eNewMessageButtonOrder,
	    eDownloadRemainderButtonOrder,
	    eReplyButtonOrder,
	    eReplyAllButtonOrder,
	    eForwardButtonOrder,
	    eMsgDetailsButtonOrder,
	}
	
    /**
     * Null until read from saved state or intent extras; since getLong returns 0 when "_id" is
     * absent, a missing id arrives as 0, which onResume treats as invalid and finishes on.
     */
    private Long mRowId = null;
    /**
     * Row id most recently shown; onResume compares it with mRowId to decide whether the views
     * must be filled again.
     */
    private Long mPrevRowId = null;
    
    private MessageDbAdapter mMessageDbHelper = null;
    /**
     * Cached flags column of the message. The code tests bit 8 for attachments, bit 4 for an
     * outstanding body remainder, 0x40 as the read mark, 0x200 for an HTML body and 0x4000 or
     * 0x8000 for the follow-up state.
     */
    private int mMessageFlags = 0;
    /**
     * Address shown on the from line; the background photo lookup and the quick-contact badge both
     * use it.
     */
    private String mContactPicAddr = null;
    /**
     * Folder the message is counted in; taken from new_folder_id when that is positive, otherwise
     * from folder_id, and used for moves, deletes and local-change flags.
     */
    private int mFolderId = 0;
    /**
     * Only getContactPhoto sets this, after a contact id has been resolved; while it is null,
     * tapping the photo shows the contact_not_found toast instead of opening a contact.
     */
    private Uri mFromContactUri = null;
    
    /**
     * Ids of running body-remainder and inline-attachment sessions; created lazily by
     * downloadRemainder, and non-empty means a download is in progress.
     */
    private ArrayList<Long> mDownloadRemainderSessionIds = null;
	public static final int MESSAGE_NEED_RELOAD_VIEW = 1;
    /**
     * Controls whether the web view may load network images: seeded from the
     * auto_download_remainder preference on first render, set true by downloadRemainder and false
     * by stopDownloadRemainder.
     */
    private boolean mAllowWebImageDownload = false;
    
    private ZoomControls mZoomControls = null;
    private ImageView mContactPhotoView = null;
    
    private WebView mBodyWebView = null;
    private TextView mBodyTextView = null;
    
    /**
     * Written by the render thread and read by the UI-thread runnable it posts, so it holds the
     * body of the message being rendered.
     */
    private String mMessageBody = null; 
    /**
     * Copy of the new_message column; set back to 0, and written to the database, once the message
     * has been displayed.
     */
    private int mMessageIsNew = 0;

    /**
     * Sync-engine callback used for body-remainder sessions; only SyncFinished does anything here,
     * the other callbacks are empty.
     */
    private ISyncCallback mCallback = new ISyncCallback.Stub() {

		public void ChangesRecievedFromServer(String collectionExchId) {}
		
		public void MessageSendFinished(int messageLocalId) {}
		
		public void ReportSyncState(int status) {}

		public void InfiniteSyncLoop() {}
		
		// Binder callback on a non-UI thread. It passes the result to mHandler, which carries err
		// in arg1 and the session id in arg2, and drops the finished session id on the UI thread.
		public void SyncFinished(int syncSessionId, int err, String errDescription) {
			if (isFinishing() == false) {
				mHandler.sendMessage(mHandler.obtainMessage(SYNC_FINISHED_MSG, err, syncSessionId, errDescription));
			}
		}
    };
    
    /**
     * Callback used for inline attachment downloads; progress and attachment-info calls are
     * ignored and answer 0, and only completion is forwarded to mHandler.
     */
    private IFileDownloadCallback mInlineAttachmentCallback = new IFileDownloadCallback.Stub() {

		// Same hand-off as the body-remainder callback, but under ATTACHMENT_FINISHED_MSG so the
		// handler logs it as an attachment and does not mark the message read.
		public void SyncFinished(int syncSessionId, int err,
				String errDescription) {
			if (isFinishing() == false) {
				mHandler.sendMessage(mHandler.obtainMessage(ATTACHMENT_FINISHED_MSG, err, syncSessionId, errDescription));
			}
		}

		public int DataRecieved(int downloadSessionId, int localMessageId,
				int attachmentId, int bytesRecieved, int currFilePosition) {
			return 0;
		}

		public int SetAttachmentInfo(int downloadSessionId, int localMessageId,
				int attachmentId, int attachmentFileSizeInBytes, String attachmentFileExtension) {
			return 0;
		}
    };


    ///// new message notification stuff
	MsgViewDismissNewMessageNotificationHandler mNotifcationClearerHandler = null;
    /**
     * Kept so onDestroy can quit the notification thread's looper.
     */
    Looper mNotifyThreadLooper = null;
	////////////////////////////////////////////////////////////
	//
	// Class MsgViewDismissNewMessageNotificationHandler
	//
	// Handler that deals with clearing the "new message"
	// notification
	//
	///////////////////////////////////////////////////////////
    public class MsgViewDismissNewMessageNotificationHandler extends Handler {
	    
    	//----- public static member variables
    	
    	/** message asking to clear the new message notification for the shown message */
    	public static final int CLEAR_NEW_MESSAGE_NOTIFY = 1;
    	
    	//----- constructor(s)
    	public MsgViewDismissNewMessageNotificationHandler(Looper looper)
    	{
    		// Messages to this handler run on whatever looper it is given;
    		// ClearNewMessageNotification gives it the background HandlerThread's looper.
    		super(looper);
    	}

    	//----- public functions
    	
    	public void handleMessage(Message msg) {
	    	
    		// Runs on the background thread, not the UI thread, so it only touches preferences,
    		// the content resolver and the database, never views.
    		switch (msg.what) {
	        	case CLEAR_NEW_MESSAGE_NOTIFY:
	        	{
	        		SharedPreferences settings = MessageTextView.this.getSharedPreferences(
	        			"StargatePrefs", Context.MODE_PRIVATE);
	        		
	        		// Id of the message the status-bar notification was raised for, 0 when none is
	        		// stored; the notification is only reset if it matches the message currently
	        		// shown, so viewing an older message leaves it alone.
	        		int notifMessageId = settings.getInt("status_bar_notify_message_id", 0);
	        		if (notifMessageId == mRowId.intValue())
	        		{
	        			// Cutoff time first, then a recount for the folder, then the notification
	        			// reset, so the recount sees the new cutoff.
	        			Folders.setFolderNewMessageCutoffTime(MessageTextView.this.getContentResolver(), 
	        				mFolderId);
	        			
	        			Folders.updateNewMessageCount(MessageTextView.this.getContentResolver(), 
	        				mMessageDbHelper, mFolderId);
	        			
	        			RSNotificationManager.resetNotification(MessageTextView.this.getBaseContext(), 
	        					MessageTextView.this.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE));
	        		}
	        		
	        		break;
	        	}
	        	
	        	default:
	        	{
	        		super.handleMessage(msg);
	        	}
    		}
    	}
    	////// public functions

    };

    
    /**
     * Creates the background thread and handler on the first call only; each later call reuses
     * them and queues another clear request. The 3-second delay means the check runs against
     * whatever mRowId holds at that moment.
     */
    protected void ClearNewMessageNotification() 
    {
    	if (mNotifcationClearerHandler == null)
    	{
	    	//----- create a new Handler thread to perform the update work on
    		
			HandlerThread thread = new HandlerThread("ClearNotificationMsg");
			// The thread must be started before getLooper, which waits for the looper to exist.
			thread.start();
			
			//----- create the handler 
			mNotifyThreadLooper = thread.getLooper();
			mNotifcationClearerHandler = new MsgViewDismissNewMessageNotificationHandler(mNotifyThreadLooper);
    	}
    	
    	mNotifcationClearerHandler.sendEmptyMessageDelayed(
    		MsgViewDismissNewMessageNotificationHandler.CLEAR_NEW_MESSAGE_NOTIFY, 3 * 1000);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the progress spinner
        // used by downloadRemainder is unavailable.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // The factory has to be set before the layout is inflated so the RSMessageWebView,
        // RSMessageTextView and RSScrollView tags resolve to the custom classes.
        getLayoutInflater().setFactory(new MessageLayoutFactory(this));
        setContentView(R.layout.message_text_view);
        
        // Saved state wins over intent extras; the extras are only read when no id was restored.
        if (savedInstanceState != null) {
        	mRowId = savedInstanceState.getLong("_id");
        }
        
        if (mRowId == null) {
        	Bundle extras = getIntent().getExtras();
        	if (extras != null) {
        		mRowId = extras.getLong("_id");
        	}
        }
        
        mMessageDbHelper = ((StargateApp)getApplication()).getMessageDb();
        // Without a row id or a database the activity finishes at once and no views are wired.
        if ((mRowId != null) && (mMessageDbHelper != null)) {
            mZoomControls = (ZoomControls)findViewById(R.id.zoom);
            mContactPhotoView = (ImageView)findViewById(R.id.from_photo_view);
            mBodyWebView = (WebView)findViewById(R.id.message_body_html);
            mBodyTextView = (TextView)findViewById(R.id.message_body);
        	
            // PopulateMessageData returns false after calling finish when the row is missing, so
            // none of the listeners below are attached in that case.
            if (PopulateMessageData())
            {
                // The new-message mark is cleared as soon as the message is displayed, before the
                // delayed notification check runs.
                if (mMessageIsNew == 1) {
                	mMessageIsNew = 0;
                   	mMessageDbHelper.setNewMessageValue(mRowId, mMessageIsNew);
                }
                
            	ClearNewMessageNotification();
            	
	            mContactPhotoView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
			            if (mFromContactUri != null) {
			            	// On SDK versions above 4 a quick-contact popup anchored on the photo
			            	// is shown; older versions open the contact through a view intent, and
			            	// a missing handler activity is ignored.
			            	if (StargateApp.SDK_VERSION > 4) {
			            		SyncHandlerHelperEclair.showQuickContact(getContentResolver(),
			            				MessageTextView.this, EASEmail.ExtractRawEmailAddr(mContactPicAddr), mContactPhotoView);
			            	}
			            	else {
			            		Intent launchContactIntent = new Intent(Intent.ACTION_VIEW, mFromContactUri);
			                	try {
			                		startActivity(launchContactIntent);
			                	} catch(ActivityNotFoundException e) {}
			            	}
			            } 
			            else {
			            	Toast.makeText(MessageTextView.this, R.string.contact_not_found, Toast.LENGTH_SHORT).show();
			            }
					}
	            	
	            });
	            
	            mContactPhotoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// Focus and press use the same orange highlight, and losing focus or
							// lifting the finger restores white.
							v.setBackgroundColor(0xFFFF9200);
						}
						else {
							v.setBackgroundColor(0xFFFFFFFF);
						}
					}
	            });
	            
	            mContactPhotoView.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.setBackgroundColor(0xFFFF9200);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							v.setBackgroundColor(0xFFFFFFFF);
							break;
						}

						// Returning the view's own onTouchEvent result keeps normal click
						// handling, so the click listener above still fires after the colour
						// change.
						return v.onTouchEvent(event);
					}
	            	
	            });
	            
	            TextView fromText = (TextView)findViewById(R.id.from);
	            fromText.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						displayMessageDetails();
					}
	            	
	            });
	            
	            // Cc and bcc only become tappable on large screens, the only case where
	            // PopulateMessageData may make them visible.
	            if (IsLargeScreenDevice()) {
		            TextView ccText = (TextView)findViewById(R.id.cc);
		            ccText.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							displayMessageDetails();
						}
		            	
		            });
		            
		            TextView bccText = (TextView)findViewById(R.id.bcc);
		            bccText.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							displayMessageDetails();
						}
		            	
		            });
	            }
	            
	            TextView subjectText = (TextView)findViewById(R.id.subject);
	            subjectText.requestFocus();
	            subjectText.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						displayMessageDetails();
					}
	            	
	            });
	            
	            Button downloadRemainderButton = (Button)findViewById(R.id.download_remainder);
	            downloadRemainderButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						downloadRemainder();
					}
	            	
	            });
	            
	            // Controls start hidden; touches on the body views call showZoomControls to reveal
	            // them.
	            mZoomControls.setVisibility(View.GONE);
	            mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Cancelling the pending hide and posting a new one below keeps the
						// controls on screen for 3 seconds after the last press.
						mHandler.removeMessages(HIDE_ZOOM_MSG);
						if (mBodyWebView.getVisibility() == View.VISIBLE)
						{
							// WebView.zoomIn returns false when it cannot zoom further, and that
							// result disables the zoom-in button.
							boolean success = mBodyWebView.zoomIn();
							if (!success) {
								mZoomControls.setIsZoomInEnabled(false);
							}
							else {
								mBodyWebView.requestLayout();
								((ScrollView)findViewById(R.id.scroll_view)).requestLayout();
								// After a successful zoom the layout is redone and the view
								// scrolls to the web view's top-left corner.
								mBodyWebView.scrollTo(
										mBodyWebView.getLeft(), mBodyWebView.getTop());
							}
						}
						else if (mBodyTextView.getVisibility() == View.VISIBLE)
						{
							DisplayMetrics metrics = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(metrics);
							
							// getTextSize is in pixels while setTextSize takes scaled points, so
							// the size is divided by scaledDensity first; for example 24 px at a
							// scaledDensity of 1.5 is 16 sp, which becomes 21 sp.
							mBodyTextView.setTextSize((mBodyTextView.getTextSize() / metrics.scaledDensity) + 5);
						}
						
						// Any zoom-in makes zooming out possible again.
						mZoomControls.setIsZoomOutEnabled(true);
						mHandler.sendEmptyMessageDelayed(HIDE_ZOOM_MSG, 3 * 1000);
					}
	            });
	            
	            mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						mHandler.removeMessages(HIDE_ZOOM_MSG);
						if (mBodyWebView.getVisibility() == View.VISIBLE)
						{
							boolean success = mBodyWebView.zoomOut();
							if (!success) {
								mZoomControls.setIsZoomOutEnabled(false);
							}
							else {
								mBodyWebView.requestLayout();
								((ScrollView)findViewById(R.id.scroll_view)).requestLayout();
							}
						}
						else if (mBodyTextView.getVisibility() == View.VISIBLE)
						{
							DisplayMetrics metrics = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(metrics);
							
							// The text size never goes below 10 sp; 16 sp becomes 11 sp, while 14
							// sp gives max(10, 9) = 10 and disables the zoom-out button.
							float newSize = Math.max(10, (mBodyTextView.getTextSize() / metrics.scaledDensity) - 5);
							
							if (newSize == 10) {
								mZoomControls.setIsZoomOutEnabled(false);
							}

							mBodyTextView.setTextSize(newSize);
						}

						// Any zoom-out makes zooming in possible again.
						mZoomControls.setIsZoomInEnabled(true);

						mHandler.sendEmptyMessageDelayed(HIDE_ZOOM_MSG, 3 * 1000);
					}
	            });
	            
	            // The meeting buttons only open a confirmation dialog; answerMeetingRequest runs
	            // from that dialog's OK button.
	            Button declineButton = (Button)findViewById(R.id.decline_button);
	            declineButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						showDialog(DIALOG_CONFIRM_MEETING_RESPONSE_DECLINE);
					}
	            });
	            
	            Button acceptButton = (Button)findViewById(R.id.accept_button);
	            acceptButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						showDialog(DIALOG_CONFIRM_MEETING_RESPONSE_ACCEPT);
					}
	            });
	            
	            Button tentativeButton = (Button)findViewById(R.id.tentative_button);
	            tentativeButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						showDialog(DIALOG_CONFIRM_MEETING_RESPONSE_TENTATIVE);
					}
	            });
	            
	            // The toolbar is only set up on large screens; other devices use the options menu
	            // alone.
	            if (IsLargeScreenDevice())
	            {
	            	setupToolBarButtons();
	            }
            }
        }
        else {
        	finish();
        }
    }
    
    private boolean IsLargeScreenDevice()
    {
    	return StargateApp.IsLargeScreenDevice(this);
    }
    
    /**
     * Shows and wires every toolbar button. Enabled states are computed once here from the flags
     * PopulateMessageData just read; afterwards only downloadRemainder, stopDownloadRemainder and
     * the download button's own click change the download button.
     */
    private void setupToolBarButtons()
    {
    	findViewById(R.id.toolbar_layout_id).setVisibility(View.VISIBLE);
    	View toolButton = findViewById(R.id.tool_bar_attachments);
    	toolButton.setVisibility(View.VISIBLE);
    	// Attachments are enabled only when bit 8 of the flags is set.
    	if ((mMessageFlags & 8) == 8)
    	{
    		toolButton.setEnabled(true);
    	}
    	else
    	{
    		toolButton.setEnabled(false);
    	}
    	
    	toolButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openAttachmentListView();
			}
        });
    	
    	toolButton = findViewById(R.id.tool_bar_reply);
    	toolButton.setVisibility(View.VISIBLE);
    	toolButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Action codes as createReplyForwardMessage reads them: 0 reply, 1 reply to all, 2
				// forward.
				createReplyForwardMessage(0);
			}
        });
    	
    	toolButton = findViewById(R.id.tool_bar_reply_all);
    	toolButton.setVisibility(View.VISIBLE);
    	toolButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				createReplyForwardMessage(1);
			}
        });
    	
    	toolButton = findViewById(R.id.tool_bar_forward);
    	toolButton.setVisibility(View.VISIBLE);
    	toolButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				createReplyForwardMessage(2);
			}
        });
    
    	toolButton = findViewById(R.id.tool_bar_details);
    	toolButton.setVisibility(View.VISIBLE);
    	toolButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				displayMessageDetails();
			}
        });
		
    	toolButton = findViewById(R.id.tool_bar_follow_up);
    	toolButton.setVisibility(View.VISIBLE);
    	toolButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showFlagDialog();
			}
        });
    	
    	toolButton = findViewById(R.id.tool_bar_delete);
    	toolButton.setVisibility(View.VISIBLE);
    	toolButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DIALOG_CONFIRM_DELETE);
			}
        });
    	
    	toolButton = findViewById(R.id.tool_bar_new_message);
    	toolButton.setVisibility(View.VISIBLE);
    	toolButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				CreateNewMessage();
			}
        });
    	
    	toolButton = findViewById(R.id.tool_bar_download_more);
    	toolButton.setVisibility(View.VISIBLE);
    	// Enabled while there is something left to fetch or while a fetch is running.
    	if (needDownloadRemainder() || IsDownloadingRemainder()) {
    		toolButton.setEnabled(true);
    	}
    	else {
    		toolButton.setEnabled(false);
    	}
    	
    	toolButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				downloadRemainder();
    			// The button disables itself after a click even when downloadRemainder started no
    			// session.
    			view.setEnabled(false);
			}
        });
    }
    
    /**
     * True when bit 4 is set or the database reports inline attachments not yet downloaded; the
     * database query runs on every call, including each time the menu is prepared.
     */
    protected boolean needDownloadRemainder()
    {
    	return ((mMessageFlags & 4) == 4) ||
    				mMessageDbHelper.hasUndownloadedInlineAttachments(mRowId);
    }
    
    /**
     * Shown for 2 seconds; each touch removes the pending hide and posts a new one, so steady
     * touching keeps the controls visible.
     */
    protected void showZoomControls()
    {
    	mZoomControls.setVisibility(View.VISIBLE);
    	mHandler.removeMessages(HIDE_ZOOM_MSG);
    	mHandler.sendEmptyMessageDelayed(HIDE_ZOOM_MSG, 2 * 1000);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	
    	// Sessions for the message being replaced are cancelled before the row id changes.
    	cancelDownloadRemainderSessions();
    	
    	// The old id is kept in mPrevRowId and mRowId reset, so onResume, which runs after this,
    	// compares the new id against the old one and repopulates.
    	mPrevRowId = mRowId;
    	mRowId = null;
    	
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mRowId = extras.getLong("_id");
        }
            
        // An intent without extras leaves mRowId null and closes the view.
        if (mRowId == null) {
        	finish();
        }
        else
        {
        	//----- clear out some of the instance variables
        
        	mMessageFlags = 0;
        	mFolderId = 0;
        	mContactPicAddr = null;
        	mFromContactUri = null;
        	mMessageBody = null;
        	
        	((ScrollView)findViewById(R.id.scroll_view)).fullScroll(ScrollView.FOCUS_UP);
        	ClearNewMessageNotification();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Storage is checked first, then expiry, and only then is the row id validated; an id of 0
        // or below finishes the activity.
        if (StargateApp.isMinimumRequiredStorageAvailable() == false) {
        	// not enough free storage: display an out of space toast and finish the activity
        	Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_SHORT).show();
        	finish();
        }
        else if (StargateApp.isAppExpired(this)) {
        	StargateApp.LaunchAppExpiredActivity(this, ACTIVITY_EXPIRED_APP);
        }
        else if ((mRowId != null) && (mRowId > 0)) {
            
            // Build type 1 without the full application shows the remaining demo days on every
            // resume.
            if ((Preferences.getBuildType(this) == 1) &&
            		(StargateApp.isFullApplication(this) == false)) {
	            
	            //----- display the number of demo days left
                StargateApp.displayDemoDaysRemainingDialog(this);
            }
        	
        	// Flags are re-read on each resume so menus and toolbar see the current database
        	// value.
        	GetMessageFlags();
        	// The views are only filled again when the row changed, for example after onNewIntent.
        	if (mPrevRowId != mRowId) {	
            	PopulateMessageData();	
        	}
        }
        else
        {
        	finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (requestCode == ACTIVITY_EXPIRED_APP) {
			finish();
		}
    	else if (requestCode == ACTIVITY_VIEW_ATTACHMENTS) {
    		// The attachment view returns RESULT_FIRST_USER when the body must be redrawn; only
    		// the body is reloaded, not the header.
    		if (resultCode == RESULT_FIRST_USER) {
    			ReloadMessageBody();
    		}
    	}
    	else if (requestCode == ACTIVITY_MOVE_MESSAGE) {
    		if (resultCode != RESULT_CANCELED) {
    			// A missing extra yields -1, which moveMessage ignores.
    			int newFolderId = data.getIntExtra("SELECTED_FOLDER", -1);
    			moveMessage(newFolderId, false);
    		}
    	}
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	if (mNotifyThreadLooper != null) {
    		// Quitting the looper stops the background thread and drops any clear request still
    		// queued.
    		mNotifyThreadLooper.quit();
    	}
    	mNotifyThreadLooper = null;
    	mNotifcationClearerHandler = null;
    	
    	// Running downloads are cancelled so no session outlives the activity.
    	cancelDownloadRemainderSessions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mRowId != null) {
        	outState.putLong("_id", mRowId);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // getLong returns 0 when the key is absent, which onResume treats as an invalid id.
        mRowId = inState.getLong("_id");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The basic edition builds the same items without keyboard shortcuts and marks the
        // follow-up label with a trailing "*".
        if (StargateApp.isBasicEdition(this))
        {
            menu.add(Menu.NONE, MESSAGE_DETAILS_MENU, eButtonOrder.eMsgDetailsButtonOrder.ordinal(), R.string.menu_message_details)
            	.setIcon(R.drawable.message_detail_48x48);
            
            menu.add(Menu.NONE, FOLLOW_UP_FLAG_MENU_ID, eButtonOrder.eFlagButtonOrder.ordinal(), 
            		getString(R.string.menu_follow_up) + "*")
            	.setIcon(R.drawable.flag_48x48);
            
            menu.add(ATTACHMENT_GROUP, ATTACHMENTS_MENU_ID, eButtonOrder.eAttachmentButtonOrder.ordinal(), 
                    R.string.menu_attachments)
                    .setIcon(R.drawable.attachment_48x48);

            
            menu.add(Menu.NONE, REPLYFWD_MENU_ID, eButtonOrder.eReplyFwdButtonOrder.ordinal(), R.string.menu_reply_forward)
	    		.setIcon(R.drawable.reply_48x48);
            
            menu.add(Menu.NONE, DELETE_MENU_ID, eButtonOrder.eDeleteButtonOrder.ordinal(), R.string.menu_delete_message)
	    		.setIcon(R.drawable.delete_48x48);

            menu.add(Menu.NONE, NEW_MESSGAE_MENU_ID, eButtonOrder.eNewMessageButtonOrder.ordinal(), R.string.menu_new_message)
            	.setIcon(R.drawable.new_48x48);

            menu.add(Menu.NONE, REPLY_MENU_ID, eButtonOrder.eReplyButtonOrder.ordinal(), R.string.reply)
            	.setIcon(R.drawable.reply_48x48);
            
            menu.add(Menu.NONE, REPLY_ALL_MENU_ID, eButtonOrder.eReplyAllButtonOrder.ordinal(), R.string.reply_to_all)
            	.setIcon(R.drawable.reply_all_48x48);

            menu.add(Menu.NONE, FORWARD_MENU_ID, eButtonOrder.eForwardButtonOrder.ordinal(), R.string.forward)
            	.setIcon(R.drawable.forward_48x48);

            menu.add(Menu.NONE, MOVE_MENU_ID, eButtonOrder.eMoveButtonOrder.ordinal(), R.string.menu_move)
            	.setIcon(R.drawable.move_48x48);
        }
        else
        {
            menu.add(Menu.NONE, MESSAGE_DETAILS_MENU, eButtonOrder.eMsgDetailsButtonOrder.ordinal(), R.string.menu_message_details)
            	.setIcon(R.drawable.message_detail_48x48).setAlphabeticShortcut('d');
            
            menu.add(Menu.NONE, FOLLOW_UP_FLAG_MENU_ID, eButtonOrder.eFlagButtonOrder.ordinal(), R.string.menu_follow_up)
            	.setIcon(R.drawable.flag_48x48).setAlphabeticShortcut('g');
            
            menu.add(ATTACHMENT_GROUP, ATTACHMENTS_MENU_ID, eButtonOrder.eAttachmentButtonOrder.ordinal(), 
                    R.string.menu_attachments)
                    .setIcon(R.drawable.attachment_48x48).setAlphabeticShortcut('o');

            
            menu.add(Menu.NONE, REPLYFWD_MENU_ID, eButtonOrder.eReplyFwdButtonOrder.ordinal(), R.string.menu_reply_forward)
	    		.setIcon(R.drawable.reply_48x48);
            
            menu.add(Menu.NONE, DELETE_MENU_ID, eButtonOrder.eDeleteButtonOrder.ordinal(), R.string.menu_delete_message)
	    		.setIcon(R.drawable.delete_48x48).setAlphabeticShortcut('\b');

            menu.add(Menu.NONE, NEW_MESSGAE_MENU_ID, eButtonOrder.eNewMessageButtonOrder.ordinal(), R.string.menu_new_message)
            	.setIcon(R.drawable.new_48x48).setAlphabeticShortcut('n');

            menu.add(Menu.NONE, REPLY_MENU_ID, eButtonOrder.eReplyButtonOrder.ordinal(), R.string.reply)
            	.setIcon(R.drawable.reply_48x48).setAlphabeticShortcut('r');
            
            menu.add(Menu.NONE, REPLY_ALL_MENU_ID, eButtonOrder.eReplyAllButtonOrder.ordinal(), R.string.reply_to_all)
            	.setIcon(R.drawable.reply_all_48x48).setAlphabeticShortcut('e');

            menu.add(Menu.NONE, FORWARD_MENU_ID, eButtonOrder.eForwardButtonOrder.ordinal(), R.string.forward)
            	.setIcon(R.drawable.forward_48x48).setAlphabeticShortcut('f');

            menu.add(Menu.NONE, MOVE_MENU_ID, eButtonOrder.eMoveButtonOrder.ordinal(), R.string.menu_move)
            	.setIcon(R.drawable.move_48x48).setAlphabeticShortcut('m');
        }
        
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both download items are removed and exactly one is added back on each preparation, so
        // the menu follows the current download state.
        menu.removeItem(STOP_DOWNLOAD_REMAINDER_MENU);
        menu.removeItem(DOWNLOAD_REMAINDER_MENU);
        
        MenuItem menuItem;
        
        // Three outcomes: nothing running but something to fetch adds an enabled download item; a
        // running fetch adds the stop item; otherwise a disabled download item is added.
        if (!IsDownloadingRemainder() && needDownloadRemainder())
        {
        	menuItem = menu.add(DOWNLOAD_REMAINDER_GROUP, DOWNLOAD_REMAINDER_MENU, eButtonOrder.eDownloadRemainderButtonOrder.ordinal(), 
                    R.string.menu_download_remainder)
                    .setIcon(R.drawable.dlmore_48x48);
        }
        else if (IsDownloadingRemainder())
        {
        	menuItem = menu.add(DOWNLOAD_REMAINDER_GROUP, STOP_DOWNLOAD_REMAINDER_MENU, eButtonOrder.eDownloadRemainderButtonOrder.ordinal(), 
                    R.string.menu_stop_download_remainder)
                    .setIcon(R.drawable.dlmore_stop_48x48);
        }
        else
        {
        	menuItem = menu.add(DOWNLOAD_REMAINDER_GROUP, DOWNLOAD_REMAINDER_MENU, eButtonOrder.eDownloadRemainderButtonOrder.ordinal(), 
                    R.string.menu_download_remainder)
                    .setIcon(R.drawable.dlmore_48x48);
            menu.setGroupEnabled(DOWNLOAD_REMAINDER_GROUP, false);
        }
        
        if (!StargateApp.isBasicEdition(this))
        {
        	// The shortcut goes on whichever download item was just added.
        	menuItem.setAlphabeticShortcut('l');
        }
        
        // The attachments item follows bit 8 of the flags each time the menu opens.
        if ((mMessageFlags & 8) == 8)
        {
            menu.setGroupEnabled(ATTACHMENT_GROUP, true);
        }
        else
        {
            menu.setGroupEnabled(ATTACHMENT_GROUP, false);
        }
        
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Each item maps to the same helper the toolbar uses, so both paths behave alike.
        switch (item.getItemId()) {
        	case MESSAGE_DETAILS_MENU:
        	{
        		displayMessageDetails();
                return true;
        	}
        	
            case DELETE_MENU_ID:
                showDialog(DIALOG_CONFIRM_DELETE);
                return true;
                
            case REPLYFWD_MENU_ID:
            	showDialog(DIALOG_REPLY_CHOICE);
            	return true;
            	
            case ATTACHMENTS_MENU_ID:
            	openAttachmentListView();
            	return true;
            	
            case FOLLOW_UP_FLAG_MENU_ID:
            	showFlagDialog();
            	return true;
            	
            case NEW_MESSGAE_MENU_ID:
            {
            	CreateNewMessage();
            	return true;
            }
            
            case REPLY_MENU_ID:
            {
            	createReplyForwardMessage(0);
            	return true;
            }
            
            case REPLY_ALL_MENU_ID:
            {
            	createReplyForwardMessage(1);
            	return true;
            }
            
            case FORWARD_MENU_ID:
            {
            	createReplyForwardMessage(2);
            	return true;
            }
        	
            case DOWNLOAD_REMAINDER_MENU:
                downloadRemainder();
                return true;
                
            case STOP_DOWNLOAD_REMAINDER_MENU:
                stopDownloadRemainder();
                return true;
            	
            case MOVE_MENU_ID:
            {
            	launchMoveMessageActivity();
                return true;
            }
        }
        
        // Ids not handled here go to the default implementation.
        return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * The attachment view gets the row id; its result code is handled under
     * ACTIVITY_VIEW_ATTACHMENTS in onActivityResult.
     */
    private void openAttachmentListView()
    {
    	Intent i = new Intent(this, AttachmentView.class);
    	i.putExtra("_id", mRowId);
    	
    	startActivityForResult(i, ACTIVITY_VIEW_ATTACHMENTS);
    }
    
    /**
     * Opens the folder list in move mode for a single message, passing the current folder as the
     * parent; the chosen folder comes back through onActivityResult.
     */
    private void launchMoveMessageActivity()
    {
		Intent i = new Intent(this, FolderList.class);
    	
		i.setAction("com.quanetro.stargate.MOVE_MESSAGE");
    	i.putExtra("com.quanetro.stargate.MOVE_MESSAGE_COUNT", 1);
    	
		i.putExtra("com.quanetro.stargate.MOVE_MESSAGE_CURR_PARENT", mFolderId);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
        if (mRowId != -1)
        {
            try {
                // A favourite folder for the sender, if the database has one (-1 means none),
                // becomes the folder the picker starts in; any exception is ignored so the picker
                // still opens with its default.
                int otherFolderId = mMessageDbHelper.GetContactMoveFolderFavorite(mRowId);
                if (otherFolderId != -1) {
                    i.putExtra("com.quanetro.extra.START_FOLDER", otherFolderId);
                }
            }
            catch (Exception ex)
            {

            }
        }
		
		startActivityForResult(i, ACTIVITY_MOVE_MESSAGE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The delete key is consumed in both editions, but only non-basic editions open the delete
        // confirmation.
        switch (keyCode) {

            case KeyEvent.KEYCODE_DEL:
                if (!StargateApp.isBasicEdition(this))
                {
                    showDialog(DIALOG_CONFIRM_DELETE);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Creates an empty message in the folder of type 1001 and opens the editor through mHandler;
     * unlike reply and forward this view stays open underneath.
     */
    private void CreateNewMessage()
    {
		try {
			long rowid = -1;

			rowid = mMessageDbHelper.createNewMessage(Folders.getRowIdByType(getContentResolver(), 1001));
			if (rowid >= 0) {
				// The new row id travels in arg1, which is an int; the handler turns it back into
				// a long for the editor.
				mHandler.sendMessage(mHandler.obtainMessage(OPEN_NEW_ITEM_MSG, (int)rowid, 0));
			}
			else {
				Toast.makeText(this, R.string.new_message_failed, Toast.LENGTH_SHORT).show();
			}
		} catch (Throwable e) {
			((StargateApp)getApplication()).logV(1, 0, 2, "MessageTextView - failed to create new message : " + e.getMessage());
			((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
			Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
		}
    }

    /**
     * Removes only the first entry equal to the id; an id not in the list changes nothing.
     */
    private void removeDownloadRemainderSession(int syncSessionId)
    {
    	for (int i=0; i<mDownloadRemainderSessionIds.size(); i++) {
    		if (mDownloadRemainderSessionIds.get(i).longValue() == syncSessionId) {
    			mDownloadRemainderSessionIds.remove(i);
    			break;
    		}
    	}
    }

    private boolean IsDownloadingRemainder()
    {
    	return ((mDownloadRemainderSessionIds != null) && (mDownloadRemainderSessionIds.isEmpty() == false));
    }
    
    /**
     * Response codes come from the confirmation dialogs: 2 accept, 3 decline, 4 tentative. A reply
     * row is created, the request is moved to the folder of type 4, the reply is sent and local
     * changes are reported; the activity finishes whether or not these steps succeed.
     */
    private void answerMeetingRequest(int response)
    {
		Long replyRequest = Long.valueOf(-1);
		try {
			replyRequest = mMessageDbHelper.createReplyToMeetingRequest(mRowId, response);
			int trashFolderId = Folders.getRowIdByType(getContentResolver(), 4);
			// Passing true marks the move as a delete; moveMessage also finishes the activity on
			// success.
			moveMessage(trashFolderId, true);
			
	    	ISyncEngineOutOfBand syncService = ((StargateApp)getApplication()).GetSyncOutOfBandService();
	    	if (syncService != null)
	    	{
	    		try
	    		{
		    		// The send uses the application's sync callback, not this activity's, so the
		    		// result is handled even after this view closes.
		    		syncService.SendMessage(1, replyRequest.intValue(), ((StargateApp)getApplication()).GetSyncCallback());
	    		} catch (RemoteException e) {
	    			Toast.makeText(this, R.string.engine_unavailable, Toast.LENGTH_SHORT).show();
	    		}
	    	}
	    	else
	    	{
	    		Toast.makeText(this, R.string.engine_unavailable, Toast.LENGTH_SHORT).show();
	    	}
			
			mHandler.sendEmptyMessage(REPORT_LOCAL_CHANGES_MSG);
		} catch (Exception e) {
			((StargateApp)getApplication()).logV(1, 0, 2, "MessageReply() - failed to crate : " + e.getMessage());
			((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
			Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
		}
		// Reached on every path, including after the failure toast.
		finish();
    }
    
    /**
     * Starts sessions only when none are running: one for the body remainder when bit 4 is set and
     * one per undownloaded inline attachment. Whatever happens, network images are then allowed if
     * the HTML view is showing.
     */
    private void downloadRemainder()
    {
    	if (!IsDownloadingRemainder())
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
		    		if ((mMessageFlags & 4) == 4) {
		    			int sessionId = syncService.DownloadRemainder(1, mRowId.intValue(), 
		    					mCallback);
		    			// The service returns -1 when no session was started; such ids are not
		    			// tracked, so they never keep the spinner running.
		    			if (sessionId != -1) {
		    				mDownloadRemainderSessionIds.add(new Long(sessionId));
		    			}
		    		}
		    		
		    		// if we have any inline attachments that have not been
		    		// downloaded, download them now.
		    		
		    		Cursor inlineAttachments = mMessageDbHelper.fetchUndownloadedInlineAttachments(mRowId);
		    		if (inlineAttachments != null) {
		    			try {
		    				// The cursor is walked from the first row; an empty cursor is
		    				// after-last at once and starts nothing.
		    				inlineAttachments.moveToFirst();
		    				while (inlineAttachments.isAfterLast() == false) {
		    					long attachmentId = inlineAttachments.getLong(
		    							inlineAttachments.getColumnIndex("_id"));
		    					
		    					int sessionId = syncService.DownloadAttachment(1,
		    							mRowId.intValue(), (int)attachmentId, mInlineAttachmentCallback);
		    					if (sessionId != -1) {
		    						mDownloadRemainderSessionIds.add(new Long(sessionId));
		    					}
		    					
		    					inlineAttachments.moveToNext();
		    				}
		    			} finally {
		    				inlineAttachments.close();
		    			}
		    		}
		    		
		    		// The spinner and hidden button only appear when at least one session started;
		    		// otherwise the UI is left as it was.
		    		if (IsDownloadingRemainder()) 
		    		{
		    			setProgressBarIndeterminateVisibility(true);
		    			Button downloadRemainderButton = (Button)findViewById(R.id.download_remainder);
		    			downloadRemainderButton.setVisibility(View.GONE);
		
		    			if (IsLargeScreenDevice())
		    			{
		    				findViewById(R.id.tool_bar_download_more).setEnabled(false);
		    			}
		    		}
	    		} catch (RemoteException e) {
	    			Toast.makeText(this, R.string.engine_unavailable, Toast.LENGTH_SHORT).show();
	    			((StargateApp)getApplication()).logV(1, 0, 2, "Failed to download remainder : " + e.getMessage());
	    		}
	    	}
	    	else
	    	{
	    		Toast.makeText(this, R.string.engine_unavailable, Toast.LENGTH_SHORT).show();
	    	}
    	}
    	
    	// Runs even when a download was already in progress, so tapping again at least unblocks
    	// images.
    	if (mBodyWebView.getVisibility() == View.VISIBLE) {
    		mAllowWebImageDownload = true;
    		mBodyWebView.getSettings().setBlockNetworkImage(!mAllowWebImageDownload);
    	}
    }

    /**
     * Cancels every tracked session and restores the download button and toolbar button; if
     * nothing was running only the image setting changes.
     */
    private void stopDownloadRemainder()
    {
    	if (IsDownloadingRemainder())
    	{
    		cancelDownloadRemainderSessions();
  	
			setProgressBarIndeterminateVisibility(false);
			
			Button downloadRemainderButton = (Button)findViewById(R.id.download_remainder);
			downloadRemainderButton.setVisibility(View.VISIBLE);
			
			if (IsLargeScreenDevice())
			{
				findViewById(R.id.tool_bar_download_more).setEnabled(true);
			}
    	}
    	
    	if (mBodyWebView.getVisibility() == View.VISIBLE) {
    		mAllowWebImageDownload = false;
    		mBodyWebView.getSettings().setBlockNetworkImage(!mAllowWebImageDownload);
    	}
    }
    
    /**
     * Builds a new details dialog on each call rather than through onCreateDialog. If the row no
     * longer exists the whole activity finishes instead.
     */
    private void displayMessageDetails() {
    	
    	//----- create the dialog
    	
    	Dialog msgDetailsDialog = new Dialog(this) {
    	 	//----- protected callback overrides
	        @Override
	        protected void onCreate(Bundle savedInstanceState) {
	            super.onCreate(savedInstanceState);
	            
	            Button okButton = (Button)findViewById(R.id.msg_details_ok_button_id);
	            okButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dismiss();
						
					}
	            });
	        }
        };
        
        boolean closeView = false;
    	Cursor messageData = mMessageDbHelper.fetchMessageData(mRowId, new String[] {
    			"from_addr",
    			"subject",
    			"to_addr",
    			"cc_addr",
    			"bcc_addr",
    			"date_recieved" });
    	if (messageData != null) {
    		try {
    			if (messageData.getCount() > 0) {
    		
			    	// The title feature must be set before setContentView on the dialog.
			    	msgDetailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
			    	msgDetailsDialog.setContentView(R.layout.message_details_dialog);
			
			    	TextView fieldView = null;
			    	String fieldText = null;
			    	String label = null;
			    	
			    	// from field
			    	fieldView = (TextView) msgDetailsDialog.findViewById(R.id.msg_details_from_field_id);
			    	fieldText = messageData.getString(messageData.getColumnIndex("from_addr"));
			    	label = getString(R.string.from);
			    	setMessageDetailsField(fieldView, fieldText, label);
			    	
			    	// subject field
			    	fieldView = (TextView) msgDetailsDialog.findViewById(R.id.msg_details_subject_field_id);
			    	fieldText = messageData.getString(messageData.getColumnIndex("subject"));
			    	label = getString(R.string.subject);
			    	setMessageDetailsField(fieldView, fieldText, label);
			    	
			    	// to field
			    	fieldView = (TextView) msgDetailsDialog.findViewById(R.id.msg_details_to_field_id);
			    	fieldText = messageData.getString(messageData.getColumnIndex("to_addr"));
			    	label = getString(R.string.to);
			    	setMessageDetailsField(fieldView, fieldText, label);
			    	
			    	// cc field
			    	fieldView = (TextView) msgDetailsDialog.findViewById(R.id.msg_details_cc_field_id);
			    	fieldText = messageData.getString(messageData.getColumnIndex("cc_addr"));
			    	label = getString(R.string.cc);
			    	setMessageDetailsField(fieldView, fieldText, label);
			    	
			    	// bcc field
			    	fieldView = (TextView) msgDetailsDialog.findViewById(R.id.msg_details_bcc_field_id);
			    	fieldText = messageData.getString(messageData.getColumnIndex("bcc_addr"));
			    	label = getString(R.string.bcc);
			    	setMessageDetailsField(fieldView, fieldText, label);
			    	
			    	// time received field
			    	fieldView = (TextView) msgDetailsDialog.findViewById(R.id.msg_details_time_received_field_id);
			    	Date receivedDate = new Date();
			    	// The stored value is used as milliseconds since the epoch and formatted in
			    	// MEDIUM date and time style for the default locale and time zone.
			    	long dateGMT = messageData.getLong(messageData.getColumnIndex("date_recieved"));
			    	receivedDate.setTime(dateGMT);
			    	
			    	String receivedTimeFormated = DateFormat.getDateTimeInstance(
			    			DateFormat.MEDIUM, DateFormat.MEDIUM).format(receivedDate);
			    	
			    	label = getString(R.string.received);
			    	setMessageDetailsField(fieldView, receivedTimeFormated, label);
                }
	    		else
	    		{
	    			closeView = true;
	    		}
    		}
    		finally {
    			// The cursor is closed on every path, including when reading a column throws.
    			if (messageData != null) {
    				messageData.close();
    			}
    		}
    	}
    	else
    	{
    		closeView = true;
    	}

    	if (closeView == true)
    	{
    		finish();
    	}
    	else
    	{
			//---- display the dialog
			msgDetailsDialog.show();
    	}
    }
    
    /**
     * Writes "label: text" into the view and styles the label part; for label "From" and text "x"
     * the view shows "From: x" and the span covers the first 5 characters, "From:". Null or empty
     * text hides the view.
     */
    private void setMessageDetailsField(TextView fieldView, String fieldText, String label) {
    	
    	if ((fieldText != null) && (fieldText.length() != 0)) {
    		
    		int labelColor = 0xFFFFFAB7;
        	ColorStateList colorStateList = new ColorStateList(
        			new int[][]{new int[2]}, new int[]{labelColor});
        	CharacterStyle charStyle = new TextAppearanceSpan( null,
        			Typeface.BOLD, -1, colorStateList, null);
	        
	        fieldView.setText(label + ": " + fieldText);
	        
			android.text.Spannable spanText = (android.text.Spannable) fieldView.getText();
			// The span ends at label length plus one, so it covers the colon but not the following
			// space.
			spanText.setSpan(charStyle, 0, label.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
        else {
        	//----- this field is empty, hide it in the view
        	fieldView.setVisibility(View.GONE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        // Dialogs built here are kept by the activity per id; the delete and meeting dialogs are
        // built once and reused, while the reply and follow-up dialogs call removeDialog after a
        // choice so the next open is rebuilt.
        switch(id) {
        case DIALOG_CONFIRM_DELETE:
        	
        	int deleteMsg = R.plurals.dialog_delete_confirm;
        	// The wording switches to the purge text when the current folder is the folder of type
        	// 4; since the dialog is cached, this is decided when it is first built.
        	int trashFolderId = Folders.getRowIdByType(getContentResolver(), 4);
        	if (mFolderId == trashFolderId)
        	{
        		deleteMsg = R.plurals.dialog_purge_confirm;
        	}
        	
	        dialog = new AlertDialog.Builder(MessageTextView.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.menu_delete_message)
            .setMessage(getBaseContext().getResources().getQuantityString(deleteMsg, 1))
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    try {
						// DeleteMessage's result is not used; a move to the trash folder inside it
						// may already have finished the activity, and finish is called again here.
						DeleteMessage(mRowId);
						mHandler.sendEmptyMessage(REPORT_LOCAL_CHANGES_MSG);
						finish();
					} catch (Exception e) {
						((StargateApp)getApplication()).logV(1, 0, 2, "Failed to delete message : " + e.getMessage());
						((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
						Toast.makeText(MessageTextView.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
					}
                    
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked Cancel */
                }
            })
        .create();
            break;
            
        case DIALOG_REPLY_CHOICE:
	        dialog = new AlertDialog.Builder(MessageTextView.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.reply_dialog_title)
            .setSingleChoiceItems(R.array.reply_choice_array, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	            	// The chosen index is passed straight through as the action, so
	            	// reply_choice_array must list reply, reply to all and forward in the order 0,
	            	// 1, 2.
	            	createReplyForwardMessage(whichButton);
	            	removeDialog(DIALOG_REPLY_CHOICE);
				}
            })
        .create();
	        break;
        
        case DIALOG_FOLLOW_UP:
        	
        	// -1 leaves nothing preselected when the message has neither follow-up bit.
        	int selectedItem = -1;
        	Cursor curItemFlag = mMessageDbHelper.getMessageFlags(mRowId);
        	if (curItemFlag != null) {
        		try {
					if (curItemFlag.isAfterLast() == false) {
						int flags = curItemFlag.getInt(0);
						// 0x8000 is tested first, so if both bits are set item 1 is preselected.
						if ((flags & 0x8000) == 0x8000) {
							selectedItem = 1;
						}
						else if ((flags & 0x4000) == 0x4000) {
							selectedItem = 0;
						}
					}
        		}
        		finally {
        			curItemFlag.close();
        		}
        	}
        	
	        dialog = new AlertDialog.Builder(MessageTextView.this)
            .setSingleChoiceItems(R.array.follow_up_array, selectedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// Item 0 sets 0x4000, item 1 sets 0x8000, and any other index clears both
					// bits.
					int newFlag = 0;
					if (whichButton == 0) {
						newFlag = 0x4000;
					}
					else if (whichButton == 1) {
						newFlag = 0x8000;
					}

					// Both follow-up bits are cleared before the new one is added, so at most one
					// is set in the cached flags.
					mMessageFlags = mMessageFlags & ~(0x4000 | 0x8000);
					mMessageFlags = mMessageFlags | newFlag;
					
					try {
						// The cached flags change even if the database update fails; only a
						// successful update reports the change and refreshes the icon.
						if (mMessageDbHelper.updateMessageFollowUpFlags(mRowId, newFlag) == true) {
							((StargateApp)getApplication()).ReportUserChanges();
							SetFlagIcon();
						}
					} catch (Exception e) {
						((StargateApp)getApplication()).logV(1, 0, 2, "Failed to set flag on message : " + e.getMessage());
						((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
						Toast.makeText(MessageTextView.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
					}
					
					// Removing the dialog makes the next open re-read the flags for its
					// preselection.
					removeDialog(DIALOG_FOLLOW_UP);
				}
            })
        .create();
	        break;
	        
        case DIALOG_CONFIRM_MEETING_RESPONSE_ACCEPT:
        	dialog = new AlertDialog.Builder(MessageTextView.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.dialog_confirm_mr_accept)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Accept is code 2; decline and tentative below use 3 and 4.
                    answerMeetingRequest(2);
                    
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked Cancel */
                }
            })
            .create();
        	break;
        	
        case DIALOG_CONFIRM_MEETING_RESPONSE_DECLINE:
        	dialog = new AlertDialog.Builder(MessageTextView.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.dialog_confirm_mr_decline)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    answerMeetingRequest(3);
                    
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked Cancel */
                }
            })
            .create();
        	break;
        	
        case DIALOG_CONFIRM_MEETING_RESPONSE_TENTATIVE:
        	dialog = new AlertDialog.Builder(MessageTextView.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.dialog_confirm_mr_tentative)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    answerMeetingRequest(4);
                    
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked Cancel */
                }
            })
            .create();
        	break;
        default:
            dialog = null;
        }
        
        return dialog;
    }

    /**
     * Chooses by folder type: types 1001 and 6 purge the row, type 4 sets bit 2 through
     * updateMessageFlags, and any other folder moves the message to the type-4 folder, leaving the
     * return value false.
     */
    private boolean DeleteMessage(long rowId)
    {
    	boolean delSuccess = false;

    	//----- determine if we are in the trash or not

		final ContentResolver contentResolver = getContentResolver();
		int type = Folders.getTypeByRowId(contentResolver, mFolderId);
		if (type == 1001 ||
		        type == 6 ) {
			delSuccess = mMessageDbHelper.purgeMessage(rowId);
		}
		else if (type == 4)
		{
			//----- purge the message
			
			delSuccess = mMessageDbHelper.updateMessageFlags(rowId, 2, 2);
		}
		else
		{
			//----- move the message to the trash can
			
			int moveToFolderId = Folders.getRowIdByType(contentResolver, 4);
			moveMessage(moveToFolderId, true);
		}
			
		return delSuccess;
    }
    
    /**
     * A folder id of -1 does nothing. On success local changes are reported and the activity
     * finishes; on an exception a toast is shown and the view stays open.
     */
    private void moveMessage(int newFolderId, boolean isDeleteOp)
    {
        if (newFolderId != -1) 
        {
        	int moveResults = 0;
        	try
        	{
	            // If the row id is -1 no move is attempted, yet changes are still reported and the
	            // view still finishes.
	            if (mRowId != -1) {
	            	
	            	moveResults = mMessageDbHelper.moveMessageToFolder(mRowId, newFolderId, isDeleteOp);
	            	
	            }
	            
				// if the move changed the has moved messages flag then inform the
				// stargate content resolver 
				
				if ((moveResults & 1) == 1) 
				{
					// The folder's moved-messages flag is set only when the result has both bit 1
					// and bit 2.
					if ((moveResults & 2)  == 2) 
					{
						Folders.setFolderHasMovedMessagesFlag(getContentResolver(), newFolderId, true);
					}
				}

				mHandler.sendEmptyMessage(REPORT_LOCAL_CHANGES_MSG);
				
	            finish();
        	}
            catch (Exception ex)
            {
            	((StargateApp)getApplication()).logV(1, 0, 2, "MessageTextView - failed to move message : " + ex.getMessage());
            	((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, ex.getStackTrace());
        		Toast.makeText(MessageTextView.this, R.string.operation_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    private void showFlagDialog() {
		
		// The marketing check returns true when it showed its dialog, in which case the follow-up
		// dialog is not opened.
		if (AppProtectionUI.showMarketingDialogIfBasicEdition(this, 2) == false) {
			showDialog(DIALOG_FOLLOW_UP);
		}
    }

    /**
     * Action 2 forwards, 1 replies to all and anything else replies to the sender. On success the
     * editor opens and this view finishes; a failed create leaves rowid at -1 and shows a toast.
     */
    private void createReplyForwardMessage(int replyAction)
    {
        long rowid = -1;
        
		try {
		    if (replyAction == 2) 
		    {
		        rowid = mMessageDbHelper.createForwardToMessage(mRowId);
		    }
		    else
		    {
		        rowid = mMessageDbHelper.createReplyToMessage(mRowId, (replyAction == 1 ? true : false));
		    }
		} catch (Exception e) 
		{
		    ((StargateApp)getApplication()).logV(1, 0, 2, "MessageReply() - failed to crate : " + e.getMessage());
		    ((StargateApp)getApplication()).getLog().log(1, 0, 0, 2, e.getStackTrace());
		}

		if (rowid >= 0) {
		
	        // Create an intent to edit the newly created message
	        Intent i = new Intent(this, MessageEditView.class);
	        i.putExtra("_id", rowid);

	        startActivity(i);
	        
			finish();	
		}
		else
		{
			Toast.makeText(this, R.string.reply_message_failed, Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Refreshes mMessageFlags from the database, finishing the activity when the row is gone.
     */
    private void GetMessageFlags() {
    	
    	boolean closeView = false;
    	Cursor messageData = mMessageDbHelper.fetchMessageData(mRowId, new String[] {
    			"flags"
    			});
    	if (messageData != null) {
    		try {
    			if (messageData.getCount() > 0) {
    				mMessageFlags = messageData.getInt(
    						messageData.getColumnIndex("flags"));
                }
    			else
    			{
    				closeView = true;
    			}
    		}
    		finally {
    			if (messageData != null) {
    				messageData.close();
    			}
    		}
    	}
    	else
    	{
    		closeView = true;
    	}

    	if (closeView == true)
    	{
    		finish();
    	}

    }

    /**
     * Folder types 1001, 5, 6 and 3 count as internal; PopulateMessageData shows the recipient
     * instead of the sender for them.
     */
    private boolean IsInternalFolder()
    {
    	final ContentResolver contentResolver = getContentResolver();
    	
        int folderType = Folders.getTypeByRowId(contentResolver, mFolderId);
        return (folderType == 1001 ||
        		folderType == 5 ||
        		folderType == 6 ||
        		folderType == 3);
    }
    
    private boolean PopulateMessageData()
    {
    	// Recorded before reading so the next onResume sees the same id and does not repopulate.
    	mPrevRowId = mRowId;
    	
    	boolean closeView = false;
    	Cursor messageData = null;
    	
    	if (mMessageDbHelper != null) {
	    	messageData = mMessageDbHelper.fetchMessageData(mRowId, new String[] {
	    			"folder_id",
	    			"to_addr",
	    			"from_addr",
	    			"subject",
	    			"flags",
	    			"importance",
	    			"is_meeting_request",
	    			"cc_addr",
	    			"bcc_addr",
	    			"new_folder_id",
	    			"new_message"
	    			});
    	}
    	
    	try
    	{
	    	if ((messageData != null) && (messageData.getCount() > 0))
	    	{
				// A positive new_folder_id takes precedence over folder_id.
				mFolderId = messageData.getInt(messageData.getColumnIndex("new_folder_id"));
				if (mFolderId <= 0) {
					mFolderId = messageData.getInt(messageData.getColumnIndex("folder_id"));
				}
				mMessageIsNew = messageData.getInt(
						messageData.getColumnIndex("new_message"));
	
				ImageView messageStateIconView = null;
				messageStateIconView = (ImageView) findViewById(R.id.message_state_view);
				
				TextView fromView = (TextView) findViewById(R.id.from);
				
				TextView ccView = (TextView) findViewById(R.id.cc);
				String ccText = messageData.getString(
						messageData.getColumnIndex("cc_addr"));
				
				if (IsInternalFolder())
				{
		        	// the message was written here, so the from in the db is the
		        	// user and we want to show the receiver (to) in the UI.
		        	mContactPicAddr = messageData.getString(
		        			messageData.getColumnIndex("to_addr"));
		        	fromView.setText(mContactPicAddr);
		        	
		            TextView bccView = (TextView) findViewById(R.id.bcc);
		            String bccText = messageData.getString(
		            		messageData.getColumnIndex("bcc_addr"));
		            
		            // For internal folders on large screens both cc and bcc views are made
		            // visible, and text is only set for the ones that have a value.
		            if (IsLargeScreenDevice()) {
		            	ccView.setVisibility(View.VISIBLE);
		            	bccView.setVisibility(View.VISIBLE);
		
                        if ((ccText != null) && (ccText.length() != 0)) {
                            ccView.setText(ccText);
                        }
                        if ((bccText != null) && (bccText.length() != 0)) {
                            bccView.setText(bccText);
                        }
		            }
				}
				else
				{
		        	mContactPicAddr = messageData.getString(
		        			messageData.getColumnIndex("from_addr"));
					fromView.setText(mContactPicAddr);
                    
                    // For received messages only cc is shown, and only when it has text.
                    if (IsLargeScreenDevice()) {
                        if ((ccText != null) && (ccText.length() != 0)) {
                            ccView.setVisibility(View.VISIBLE);
                            ccView.setText(ccText);
                        }
                    }
				}
		        
                // insert the contact photo
                new Thread(new Runnable() {
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        				if (isFinishing() == false) {
        					try {
        						GetContactPicture(mContactPicAddr);
        					}
        					catch(Throwable e) {}

        				}
        			}
        		}).start();
	
				TextView subject = (TextView) findViewById(R.id.subject);
				subject.setText(messageData.getString(
						messageData.getColumnIndex("subject")));
				
				mMessageFlags = messageData.getInt(
						messageData.getColumnIndex("flags"));
	
				// Bit 0x200 selects the web view for the body; otherwise the plain text view is
				// used.
				if ((mMessageFlags & 0x200) == 0x200)
				{
					mBodyTextView.setVisibility(View.GONE);
					mBodyWebView.setVisibility(View.VISIBLE);
					
		    		// The initial scale grows with screen density; at density 1.5 it is 100 + 22.5
		    		// = 122.5, truncated to 122 percent.
		    		float scalePct = 100.0f + (15f * (getBaseContext().getResources().getDisplayMetrics().density));
		    		mBodyWebView.setInitialScale((int)scalePct);
				}
				else
				{
					mBodyWebView.setVisibility(View.GONE);
					mBodyTextView.setVisibility(View.VISIBLE);
				}
				
				// Runs on the calling thread and only starts the background render thread; the
				// body appears later.
				new RenderMessageText().doInBackground(false);
				
				int importance = messageData.getInt(
						messageData.getColumnIndex("importance"));
				int meetingStatus = messageData.getInt(
						messageData.getColumnIndex("is_meeting_request"));
				
				messageStateIconView.setImageDrawable(
						getMessageStateIcon(mMessageFlags, importance, meetingStatus));
				
		    	// flag icon
		    	SetFlagIcon();
	
				// read / unread status
				markMessageAsRead();
	
				// The accept, decline and tentative bar shows only when is_meeting_request is
				// exactly 1, while the state icon treats any non-zero value as a meeting request.
				LinearLayout buttonBar = (LinearLayout)findViewById(R.id.button_bar);
				if (meetingStatus == 1) {
					buttonBar.setVisibility(View.VISIBLE);
				}
				else {
					buttonBar.setVisibility(View.GONE);
				}
			}
	    	else
	    	{
	    		closeView = true;
	    	}
    	}
    	finally {
    		if (messageData != null) {
    			messageData.close();
    		}
    	}
    	
    	if (closeView == true)
    	{
    		finish();
    	}
    	
    	// True means the message was found and displayed; false means finish has already been
    	// called.
    	return (closeView == false);
    }
    
    /**
     * A meeting request wins over everything; otherwise importance 0 picks the low icon, 2 the
     * high icon and any other value the normal icon, each in an attachment variant when bit 8 is
     * set.
     */
    public Drawable getMessageStateIcon(int msgFlags, int importance, int isMeetingRequest)
    {
    	int id;
    	
    	if (isMeetingRequest != 0) {
    		id = R.drawable.meetingrequest;
    	}
    	else if (importance == 0) {
    		if ((msgFlags & 8) == 8) {
    			id = R.drawable.email_attach_lo_22x24;
    		}
    		else {
    			id = R.drawable.email_lo_22x24;
    		}
    	}
    	else if (importance == 2) {
    		if ((msgFlags & 8) == 8) {
    			id = R.drawable.email_attach_hi_22x24;
    		}
    		else {
    			id = R.drawable.email_hi_22x24;
    		}
    	}
    	else {
    		if ((msgFlags & 8) == 8) {
    			id = R.drawable.email_attach_22x24;
    		}
    		else {
    			id = R.drawable.email_22x24;
    		}
    	}
    	
    	return getResources().getDrawable(id);
    }
    
    private void SetFlagIcon()
    {
    	ImageView flagIconView = (ImageView) findViewById(R.id.flag_icon_view);
    	
    	Drawable iconFlag;
		// 0x4000 is tested first, so it wins when both follow-up bits are set; with neither, the
		// view is made INVISIBLE and keeps its layout space.
		if ((mMessageFlags & 0x4000) == 0x4000) {
			iconFlag = getResources().getDrawable(R.drawable.flag_18x24);
			flagIconView.setImageDrawable(iconFlag);
			flagIconView.setVisibility(View.VISIBLE);
		}
		else if ((mMessageFlags & 0x8000) == 0x8000) {
			iconFlag = getResources().getDrawable(R.drawable.check_18x24);
			flagIconView.setImageDrawable(iconFlag);
			flagIconView.setVisibility(View.VISIBLE);
		}
		else {
			flagIconView.setVisibility(View.INVISIBLE);
		}
    }
    
    /**
     * A reload skips the remainder check, the preference read and the auto-download decision and
     * only redraws the body.
     */
    private void ReloadMessageBody()
    {
    	new RenderMessageText().doInBackground(true);
    }
    
    protected void markMessageAsRead() {
	    // Only posts the request while bit 0x40 is clear; the database write happens later in
	    // mHandler.
	    if ((mMessageFlags & 0x40) == 0) { 
	        mHandler.sendEmptyMessage(MARK_AS_READ_MSG);
	    }
	}
    
	/**
	 * Runs on the background thread from PopulateMessageData, so every view change is posted with
	 * runOnUiThread. An empty address changes nothing; otherwise the result is the contact's
	 * photo, a known-contact icon when the contact has no photo, or a generic icon when no contact
	 * matches.
	 */
	protected void GetContactPicture(String fromEmail) {
        String fromEmailRaw = EASEmail.ExtractRawEmailAddr(fromEmail);
        Bitmap contactPicture = null;
        long contactId = -1;

        if (fromEmailRaw.length() > 0) {
        	if (StargateApp.SDK_VERSION <= 4) {
        		//----- first lookup the contact ID
	        
	            StringBuilder buffer = new StringBuilder();
	            // The selection keeps email entries whose upper-cased data GLOB-matches the
	            // upper-cased address, so for an address without wildcard characters this is a
	            // case-insensitive exact match.
	            buffer.append("((");
	            buffer.append(Contacts.ContactMethods.KIND);
	            buffer.append("=" + Contacts.KIND_EMAIL + ") and (");
	            buffer.append("UPPER(");
	            buffer.append(Contacts.ContactMethods.DATA);
	            buffer.append(") GLOB ?))");
	            String[] args = new String[] {
	            		fromEmailRaw.toUpperCase()
	            };
	
	            final String[] EMAIL_PROJECTION = new String[] {
	                    Contacts.ContactMethods._ID, 
	                    Contacts.ContactMethods.DATA,
	                    Contacts.ContactMethods.NAME, 
	                    Contacts.ContactMethods.PERSON_ID
	            };
	            
	            Cursor contacts = getContentResolver().query(Contacts.ContactMethods.CONTENT_URI, 
	            		EMAIL_PROJECTION, buffer.toString(), args, null);
	            
	            if (contacts != null) {
	            	try {
	        			// several contacts may share this email address; prefer
	        			// one that was synced from Exchange.
	        			SparseIntArray listOfIds = new SparseIntArray(2);
	        			int contactIdColumnIdx = contacts.getColumnIndex(Contacts.ContactMethods.PERSON_ID);
	        			contacts.moveToFirst();
	        			while (contacts.isAfterLast() == false) {
	        				long id = contacts.getLong(contactIdColumnIdx);
	        				// Keying by person id collapses duplicate ids into one entry, and
	        				// SparseIntArray keeps its keys in ascending order.
	        				listOfIds.append((int)id, (int)id);
	        				contacts.moveToNext();
	        			}
	        			
	        			// Only when more than one distinct contact matches: the ids are checked
	        			// from highest to lowest and the first Exchange contact supplies both the
	        			// id and the photo.
	        			if (listOfIds.size() > 1) {
	        				
	        				// if one our contact's then use the last one's photo
	        				for (int i = listOfIds.size() - 1; i >= 0; i--) {
	        					if (isContactFromExchange(listOfIds.keyAt(i))) {
	        						contactId = listOfIds.keyAt(i);
	        						contactPicture = getContactPhoto(contactId);
	        						break;
	        					}
	        				}

	        				// if still not found to the proper contact
	        				// then default to last photo
	        				int i = listOfIds.size() - 1;
	        				while ((i > 0) && (contactPicture == null)) {
	        					contactPicture = getContactPhoto(listOfIds.keyAt(i));
	        					i--;
	        				}
	        			}
	        			
	        			// With no Exchange match the lowest id, keyAt(0), becomes the contact id.
	        			if ((contactId == -1) && (listOfIds.size() > 0)) {
	        				
	        				// if not one of our contact's then use the first one
	        				contactId = listOfIds.keyAt(0);
	        			}
	        		}
	        		finally {
	        			contacts.close();
	        		}
	            }
        	}
        	else {
        		// SDK versions above 4 resolve the id through the helper instead of the legacy
        		// contacts table.
        		contactId = SyncHandlerHelperEclair.getRawContactIdFromEmail(getContentResolver(), 
        				fromEmailRaw.toUpperCase());
        	}
        	
        	if (contactId >= 0) {
	        	boolean hasPhoto = false;
	        	if (contactPicture == null) {
	        		// The photo is fetched here unless the multi-contact search above already
	        		// found one.
	        		contactPicture = getContactPhoto(contactId);
	        	}
	        	
	        	if (contactPicture != null) {
	                final Bitmap contactPictureF = contactPicture;
                    runOnUiThread(new Runnable() {
                        public void run() {
                        	mContactPhotoView.setImageBitmap(contactPictureF);
                        }
                    });
	        		hasPhoto = true;
	        	}
	        	
	        	if (hasPhoto == false) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                        	mContactPhotoView.setImageDrawable(MessageTextView.this.getResources().getDrawable(R.drawable.known_contact_42x42));
                        }
                    });
    	    	}
        	}
        	else {
                runOnUiThread(new Runnable() {
                    public void run() {
                    	mContactPhotoView.setImageDrawable(MessageTextView.this.getResources().getDrawable(R.drawable.generic_contact_42x42));
                    }
                });
        	}
        }
	}
	
	/**
	 * Both branches also set mFromContactUri to the legacy People URI for the id, which the
	 * photo's click listener needs; the returned photo is cropped to its centre 80 percent.
	 */
	protected Bitmap getContactPhoto(long contactId)
	{
        Bitmap photo = null;
		byte[] data = null;
		
		if (StargateApp.SDK_VERSION <= 4) {
	        //---- get the contact photo from the id
			
	        mFromContactUri = Uri.withAppendedPath(
	        		Contacts.People.CONTENT_URI, Long.toString(contactId));
			final String[] PHOTOS_PROJECTION = new String[] {
					android.provider.Contacts.Photos._ID,
					android.provider.Contacts.Photos.DATA
			};
			
			Cursor photos = getContentResolver().query(
					android.provider.Contacts.Photos.CONTENT_URI, PHOTOS_PROJECTION,
					android.provider.Contacts.Photos.PERSON_ID + "=" + contactId, null, null);
			if (photos != null) {
				try {
					photos.moveToFirst();
					if (photos.isAfterLast() == false) {
						int photoDataColumnIdx = photos.getColumnIndex(android.provider.Contacts.Photos.DATA);
						data = photos.getBlob(photoDataColumnIdx);
					}
				}
				finally {
					photos.close();
				}
			}
		}
		else {
			mFromContactUri = Uri.withAppendedPath(
					Contacts.People.CONTENT_URI, Long.toString(contactId));
			data = SyncHandlerHelperEclair.getAggregateContactPhotoData(getContentResolver(),
					contactId);
		}
		
		if ((data != null) && (data.length > 0))
		{
    		// Crop example: a 200 by 100 bitmap starts at x 20, y 10 and keeps 160 by 80 pixels.
    		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
    		// crop the photo to show the center 80% of it
    		photo = Bitmap.createBitmap(bm,
    				(int)(bm.getWidth() * .1),
    				(int)(bm.getHeight() * .1),
    				(int)(bm.getWidth() * .8),
    				(int)(bm.getHeight() * .8),   		
    				null,
    				false);
		}

		return photo;
	}
	
    /**
     * Answers false when the contacts database is not available.
     */
    protected boolean isContactFromExchange(long id) {
        ContactsDbAdapter shadowDbAdapter = ((StargateApp)getApplication()).getContactsDb();
        if (shadowDbAdapter == null) {
        	return false;
        }
        else {
        	return shadowDbAdapter.isExchangeContact(id);
        }
    }
    
    /**
     * Splits on commas and whitespace, drops empty pieces and upper-cases the rest; "Smith, John"
     * splits into "Smith", "" and "John" and yields SMITH and JOHN.
     */
    protected List<String> BreakNameIntoParts(String displayName)
    {
        List<String> nameParts = new ArrayList<String>(3);
        
        String[] parts = displayName.trim().split("[,\\s]");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                nameParts.add(parts[i].toUpperCase());
            }
        }
        return nameParts;
    }
    
    // handles messages on the UI thread
    private Handler mHandler = new Handler() {
        // The handler is created while the activity is constructed on the main thread, so these
        // cases run on the UI thread and may touch views.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REPORT_LOCAL_CHANGES_MSG:
                MarkEmailNeedsSync();
            	break;
            	
            case ATTACHMENT_FINISHED_MSG:
				// As the callbacks fill the message, arg1 is the error code, arg2 the session id
				// and obj the error description.
				removeDownloadRemainderSession(msg.arg2);
				if (msg.arg1 != 0) {
					if (msg.arg1 == -1007) {
						// canceled
						((StargateApp)MessageTextView.this.getApplication()).logV(1, 
								msg.arg2, 4, "Download inline attachment canceled");
					}
					else {
						String errorString = "[ERROR]" + ((StargateApp)(MessageTextView.this.getApplication())).GetErrorStringToDisplay(msg.arg1, (String)msg.obj);
						((StargateApp)MessageTextView.this.getApplication()).logV(1, msg.arg2, 6, errorString);
					}
				}
				else {
					((StargateApp)MessageTextView.this.getApplication()).logV(1, 
							msg.arg2, 4, "download inline attachment finished");
				}
				
				// No UI follow-up once the activity is finishing, but the session id has already
				// been dropped above.
				if (isFinishing() == false) {
					downloadRemainderSessionFinished(msg.arg1, (String)msg.obj);
				}
				break;
				
            case SYNC_FINISHED_MSG:
            	removeDownloadRemainderSession(msg.arg2);
            	
            	if (msg.arg1 != 0) {
            		
            		if (msg.arg1 == -1007) {
						// canceled
						((StargateApp)MessageTextView.this.getApplication()).logV(1, 
								msg.arg2, 4, "Download body remainder canceled");
					}
            		else {
	            		String errorString = "[ERROR]" + ((StargateApp)(MessageTextView.this.getApplication())).GetErrorStringToDisplay(msg.arg1, (String)msg.obj);
						((StargateApp)MessageTextView.this.getApplication()).logV(1, msg.arg2, 6, errorString);
            		}
            	}
            	else {
            		((StargateApp)MessageTextView.this.getApplication()).logV(1, 
							msg.arg2, 4, "download body remainder finished");
            	}
            	
            	if (isFinishing() == false) {
	            	downloadRemainderSessionFinished(msg.arg1, (String)msg.obj);
	            	// Only a successful body-remainder session marks the message read; attachment
	            	// sessions do not.
	            	if (msg.arg1 == 0) {
		            	markMessageAsRead();
	            	}
            	}
            	
            	break;
            	
            case HIDE_ZOOM_MSG:
            	
            	mZoomControls.setVisibility(View.GONE);
            	break;
            	
            case MARK_AS_READ_MSG:

            	if (isFinishing() == false) {
	            	try {
	            		
						// Mask and value are both 0x40, so only that bit is set and the other
						// flags are kept.
						mMessageDbHelper.updateMessageFlags(mRowId.longValue(), 
								0x40, 
								0x40);
						
						if (mMessageIsNew == 1) {
		            		mMessageIsNew = 0;
		                   	mMessageDbHelper.setNewMessageValue(mRowId, mMessageIsNew);
		                }
						
						mHandler.sendEmptyMessage(REPORT_LOCAL_CHANGES_MSG);
					} catch (Exception e) {
						((StargateApp)getApplication()).logV(1, 
								0, 2, "Failed to mark message as read : " + e.getMessage());
						
						((StargateApp)getApplication()).getLog().log(1, 
								0, 0, 2, e.getStackTrace());
						
						// try again in 2 seconds
						mHandler.sendEmptyMessageDelayed(MARK_AS_READ_MSG, 2000);
					}
            	}
            	
				break;
            	
            // arg1 holds the row id of the message CreateNewMessage just created.
            case OPEN_NEW_ITEM_MSG:
            	
                Intent i = new Intent(MessageTextView.this, MessageEditView.class);
                i.putExtra("_id", (long)msg.arg1);

                startActivity(i);
            	break;
            	
            default:
            	super.handleMessage(msg);
            }
        }
    };
    
    /**
     * Despite the method name this is not an AsyncTask: doInBackground runs on the caller and
     * starts a "MessageRender" thread. isReload separates the first render of a message from a
     * redraw after a download or the attachment view.
     */
    private class RenderMessageText {
    	
    	protected void doInBackground(boolean isReload) {
    		
    		boolean needDownloadRemainder;
    		if (isReload) {
    			needDownloadRemainder = false;
    		}
    		else {
    			needDownloadRemainder = needDownloadRemainder();
    		}
    		
    		// Only the first render with nothing left to fetch hides the download button;
    		// otherwise its visibility is left alone.
    		if ((isReload == false) && (needDownloadRemainder == false)) {
    			
    	    	Button downloadRemainderButton = (Button)findViewById(R.id.download_remainder);
    	    	downloadRemainderButton.setVisibility(View.GONE);
    		}
    		
    		// keep a final copy for use inside the render thread
    		final boolean needDownloadRemainderF = needDownloadRemainder;
    		
    		//----- now start a separate thread to display the message body 
    		
    	    Thread renderThread = new Thread(new Runnable() {

	    		// The database read happens on this thread; all view work is posted back with
	    		// runOnUiThread.
	    		public void run() {
	
    				boolean closeView = false;
	    			if (isFinishing() == false) {
			    		Cursor messageData = mMessageDbHelper.fetchMessageData(mRowId, new String[] {
			    				"message_body"
			    				});
	    		    	if (messageData != null) {
	    		    		try {
	    		    			if (messageData.getCount() > 0) {
	    		    				// If reading the body throws IllegalStateException, an alert
	    		    				// titled large_message_error is posted and rendering continues
	    		    				// with whatever mMessageBody held before, null on a first
	    		    				// display.
	    		    				try {
				    		    		mMessageBody = messageData.getString(messageData.getColumnIndex(
				    		    				"message_body"));
	    		    				}
	    		    				catch (IllegalStateException ex) {
	    		    					
	    		    					runOnUiThread(new Runnable() {
	    		    						public void run() {
	    		        					
	    		    							new AlertDialog.Builder(MessageTextView.this).setIcon(
	    		    									R.drawable.alert_dialog_icon).setTitle(R.string.large_message_error)
	    		    									.setPositiveButton(R.string.dialog_ok,
	    		    											new DialogInterface.OnClickListener() {
										    		                public void onClick(DialogInterface dialog,
										    		                        int whichButton) {
					    		                        }
	    		                    				}).create().show();
	    		    						}
	    		    					});
	    		    					
	    		    					ex.printStackTrace();
	    		    				}

	    		        			// Posted even after the exception above, so the view is still
	    		        			// set up.
	    		        			runOnUiThread(new Runnable() {
	        		    	
		    		        			public void run() {
		    		        				
			    		        			SharedPreferences settings = null;
			    		        			// The preference is read only on first render; a
			    		        			// reload keeps the current mAllowWebImageDownload.
			    		        			if (isReload == false) {
				    		        			settings = getSharedPreferences(
					    		        	        		"StargatePrefs", Context.MODE_PRIVATE);
				    		        			mAllowWebImageDownload = settings.getBoolean(
				    		        					"auto_download_remainder", true);
			    		        			}
	    		        					
	    		        					if ((mMessageFlags & 0x200) == 0x200) {
	    		        						
	    		        						// Zoom support, text size and image blocking are set
	    		        						// only on first render so a reload keeps the user's
	    		        						// zoom.
	    		        						if (isReload == false) {
	    			        						mBodyWebView.getSettings().setSupportZoom(true);
	    			        			    		mBodyWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
	    			        			    		mBodyWebView.getSettings().setBlockNetworkImage(!mAllowWebImageDownload);
	    		        						}
	    		        						
	    		    		                    
	    		    		                    mBodyWebView.loadDataWithBaseURL(
	    		    		                            "email://", mMessageBody, "text/html", "utf-8", null);
	    		    		                    mBodyWebView.requestLayout();
	    		        					}
		    		        				else {
	    		    		                    
	    		    		        			// Build type 5 turns on automatic links for web
	    		    		        			// addresses, email addresses and map addresses in
	    		    		        			// plain-text bodies.
	    		    		        			if (Preferences.getBuildType(MessageTextView.this)
	    		    		        					== 5) {
	    		    		        				// enable auto links for this build type
	    		    		        				mBodyTextView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
	    		    		        			}
	    		    		        				
	    		    		                    mBodyTextView.setText(mMessageBody);
	    		    		                    mBodyTextView.setLongClickable(false);
	    		        					}
		    		        				
			    		        			if (isReload == false) {
			    		        	
					        					if (settings == null) {
						    		        			settings = getSharedPreferences(
							    		        	        		"StargatePrefs", Context.MODE_PRIVATE);
					        					}
					
			    		        				// Auto-download needs all three: the
			    		        				// auto_download_remainder preference (default true),
			    		        				// something left to fetch, and either
			    		        				// roaming_sync_schedule enabled or the device not
			    		        				// roaming; for example, roaming with
			    		        				// roaming_sync_schedule off fetches nothing.
			    		        				if ((settings.getBoolean("auto_download_remainder", true)) &&
			    		        						(needDownloadRemainderF == true) &&
			    		        						((settings.getBoolean("roaming_sync_schedule", false) ||
                                                        (StargateApp.isRoaming(MessageTextView.this) == false))))
			    		        				{
			    		        					downloadRemainder();
			    		        				}
			    		        			}
										}
	        		        		});
	    		    				
	    		    			}
	    		    			else {
	    		    				closeView = true;
	    		    			}

	    		    		}
	    		    		finally {
	    		    			if (messageData != null) {
	    		    				messageData.close();
	    		    			}
	    		    		}
	    		    	}
	    		    	else {
	    		    		closeView = true;
	    		    	}
	
			        	// An empty or missing row closes the view from this background thread.
			        	if (closeView) {
			        		// there was no data to display the message
			        		finish();
			        	}
	    			}
				}
	    	}, "MessageRender");

    	    renderThread.start();
    	}
    }
    
    /**
     * Called on the UI thread once per finished session. Success clears bit 4 and redraws the
     * body, so every successful attachment session also triggers a redraw. A failure cancels all
     * remaining sessions, shows the download button again and a toast when an error string exists;
     * the spinner goes away once no sessions remain.
     */
    protected void downloadRemainderSessionFinished(int err, String errDescription) {
    	
		if (err == 0) {
        	mMessageFlags &= ~4;
			ReloadMessageBody();
		}
		else
		{
			cancelDownloadRemainderSessions();
			
			Button downloadRemainderButton = (Button)findViewById(R.id.download_remainder);
			downloadRemainderButton.setVisibility(View.VISIBLE);
			
			String errStr = ((StargateApp)getApplication()).GetErrorStringToDisplay(err, errDescription);
			 if (errStr != null)
			 {
				Toast.makeText(this, errStr, Toast.LENGTH_LONG).show();
			 }
		}
		
		if (IsDownloadingRemainder() == false) {
			setProgressBarIndeterminateVisibility(false);
		}
    }
    
    /**
     * Every tracked session is asked to cancel, then the list is emptied even when the service is
     * missing or a remote call fails; the list object is kept for later downloads.
     */
    protected void cancelDownloadRemainderSessions() {
    	
    	if (mDownloadRemainderSessionIds != null) {
    		
    		ISyncEngineOutOfBand syncService = ((StargateApp)getApplication()).GetSyncOutOfBandService();
	    	if (syncService != null) {
	    		try
	    		{
		    		for (int i=0; i<mDownloadRemainderSessionIds.size(); i++) {
		    			syncService.CancelSyncSession(mDownloadRemainderSessionIds.get(i).intValue());
		    		}
	    		} catch (RemoteException e) {
	    			Toast.makeText(this, R.string.engine_unavailable, Toast.LENGTH_SHORT).show();
	    		}
	    	}
	    	else {
	    		Toast.makeText(this, R.string.engine_unavailable, Toast.LENGTH_SHORT).show();
	    	}
    		
    		mDownloadRemainderSessionIds.clear();
    	}
    }

    /**
     * The folder's local-changes flag is only written when not already set, but user changes are
     * reported on every call.
     */
    protected void MarkEmailNeedsSync() {
        if (Folders.getFolderHasLocalChangesFlag(getContentResolver(), mFolderId) == false) {
            Folders.setFolderHasLocalChangesFlag(getContentResolver(), mFolderId, true);
        }
        ((StargateApp)getApplication()).ReportUserChanges();
    }

    /**
     * Wraps the factory given at construction, which onCreate passes as the activity itself; the
     * three custom tags are built here and every other tag is left to that base factory.
     */
    private class MessageLayoutFactory implements LayoutInflater.Factory {
        private LayoutInflater.Factory mBaseFactory = null;
        
        public MessageLayoutFactory(LayoutInflater.Factory base) {
            super();
            mBaseFactory = base;
        }

        public View onCreateView(String tag, Context context, AttributeSet attrs) {
            if (tag.equals("RSMessageWebView")) {
                return new RSMessageWebView(context, attrs);
            }
            else if (tag.equals("RSMessageTextView")) {
                return new RSMessageTextView(context, attrs);
            }
            else if (tag.equals("RSScrollView")) {
                return new RSScrollView(context, attrs);
            }
            else {
                return mBaseFactory.onCreateView(tag, context, attrs);
            }
        }
    }
    
    /**
     * Casts its context to MessageTextView on every touch, so it can only be inflated inside this
     * activity.
     */
    private static class RSMessageWebView extends WebView {
        public RSMessageWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
        	int action = ev.getAction();
        	if (action == MotionEvent.ACTION_DOWN)
        	{
        		mIsFirstTouchInHtmlView = true;
        	}
        	else if (action == MotionEvent.ACTION_UP)
        	{
        		mIsFirstTouchInHtmlView = false;
        	}
        	
        	// While the first touch belongs to the web view, a cancel is rewritten as a move so
        	// the web view treats the gesture as still running.
        	if ((action == MotionEvent.ACTION_CANCEL) && (mIsFirstTouchInHtmlView)) {
        		ev.setAction(MotionEvent.ACTION_MOVE);
        	}
        	((MessageTextView)getContext()).showZoomControls();
            return super.onTouchEvent(ev);
        }
        
    	@Override
    	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		// On older SDKs the measured height of a WebView is only its visible
    		// height, so multiply it by the zoom scale to get the content height.
    		if (StargateApp.SDK_VERSION < 5) {
	    		// Example: a measured height of 400 pixels at scale 1.5 becomes 600 pixels.
	    		int newHeight=(int)(getMeasuredHeight()*getScale());
	    		setMeasuredDimension(getMeasuredWidth(),newHeight);
    		}
    	}
    }
    
    /**
     * Every touch on the plain-text body reveals the zoom controls before normal text handling
     * runs.
     */
    private static class RSMessageTextView extends TextView {
        public RSMessageTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
        	((MessageTextView)getContext()).showZoomControls();
        	return super.onTouchEvent(ev);
        }
    }
    
    /**
     * Not static, because it needs the activity's mBodyWebView.
     */
    private class RSScrollView extends ScrollView {
    	private int[] mHtmlViewLocation = new int[2];
    	
        public RSScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
        	
        	//----- the only way we can detect touches on the webview inside the
        	//		scroll view is to offer the event to the webview ourselves.
        	//		mIsFirstTouchInHtmlView records that the webview got the
        	//		first touch; if it is not set the scroll view handles the event.
        	
        	//----- see if we need to steal the touch event for our web view
        	if ((mBodyWebView != null) && (mBodyWebView.getVisibility() == View.VISIBLE)) 
        	{
        		// The web view's screen position is fetched again for every event because
        		// scrolling moves it.
        		mBodyWebView.getLocationOnScreen(mHtmlViewLocation);
        		
	        	if (ev.getAction() == MotionEvent.ACTION_DOWN)
	        	{
	        		// we first check to see if the touch down event is really in the webview
	        		// If so then we steal it and process it.
	        		// If not then we ignore it and it will be processed by others
	        		if ((mHtmlViewLocation[0] < ev.getX()) &&
	        			(mHtmlViewLocation[1] < ev.getY()))
	        		{
	        			//----- it appears that the click really is in the
	        			// 		html viewer's range so we steal the event for it
		        		mBodyWebView.onTouchEvent(ev);
	        		}
	        		else
	        		{
	        			mIsFirstTouchInHtmlView = false;
	        		}
	        	}
	        	else if (mIsFirstTouchInHtmlView)
	        	{
	        		// we first check to see if the current location of the event is really in the webview
	        		// If so then we steal it and process it.
	        		// If not then we cancel the webview's first touch.
	        		if ((mHtmlViewLocation[0] < ev.getX()) &&
	        			(mHtmlViewLocation[1] < ev.getY()))
	        		{
	        			//----- it appears that the click really is in the
	        			// 		html viewer's range so we steal the event for it
		        		mBodyWebView.onTouchEvent(ev);
	        		}
	        		else
	        		{
	        			mIsFirstTouchInHtmlView = false;
	        			
		        		// A copy carries the cancel, so the original event still reaches the
		        		// scroll view unchanged below.
		        		MotionEvent eventCopy = MotionEvent.obtain(ev);
		        		eventCopy.setAction(MotionEvent.ACTION_CANCEL);
		        		
		        		mBodyWebView.onTouchEvent(eventCopy);
	        		}
	        	}
        	}

        	// The scroll view always handles the event too, whether or not the web view was also
        	// given it.
        	return super.onTouchEvent(ev);
        }
    }
}
