/*
 * Lists the attachments of one message whose row id comes from saved state or the launching
 * intent's "_id" extra, and lets the user open, download, cancel or save each one.
 * EfficientAdapter reads rows straight from the shared cursor mAttachmentIterator and picks each
 * row's icon, size and progress bar by asking the out-of-band sync service whether a download is
 * active, or else by checking the local file. Downloads started here are tracked in
 * mDownloadSessionList. The service reports progress through mCallback, which only posts messages
 * to mHandler, so view updates, auto-open and auto-save happen on the handler's thread. A finished
 * download removes its entry and requeries the cursor. The cursor and the session list are shared
 * with those callbacks, which is why most activity methods run inside synchronized(this).
 */
package com.quanetro.stargate;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.LinkedList;

public class AttachmentView extends ListActivity {

	//for saving as a file onto the card.
	protected static final String attachmentsOnCardPath = "/sdcard/roadsync/.attachments/";
	/**
	 * Request code for the file browser started by startFileBrowserActivity; onActivityResult acts
	 * only on results carrying this code.
	 */
	public static final int ACTIVITY_BROWSE = 128;
	/**
	 * Holds the name typed in the save dialog while the file browser is open, so onActivityResult
	 * can reopen the dialog with it; cleared when the browser returns any result other than 3.
	 */
	private String mPendingSaveAsName;
	/**
	 * Set just before saveDocumentAs opens its dialog, so the dialog's confirm branch knows which
	 * attachment row to copy; only one pending save is held at a time.
	 */
	private long mPendingSaveAttachmentRowId;
	
    /**
     * Comes from the application object; onCreate finishes the activity when it is null.
     */
    private MessageDbAdapter	mMessageDbHelper = null;
    /**
     * Cursor over this message's attachment rows. AquireAttachmentIterator creates it once, then
     * requeries it on resume and after every finished download, and onDestroy closes it and sets
     * it to null.
     */
    private Cursor 				mAttachmentIterator = null;
    /**
     * Boxed, so null can mean "no id yet"; Bundle.getLong yields 0 for a missing key, and
     * AquireAttachmentIterator treats 0 or less as no message.
     */
    private Long mParentMessageRowId = null;

    /**
     * The three row icons are loaded by the EfficientAdapter constructor and shared by every row
     * view.
     */
    private Drawable mIconNotDownloaded = null;
    private Drawable mIconDownloaded = null;
    private Drawable mIconDownloading = null;
    
    /**
     * Download sessions started from this screen, in start order. RecordDownloadInfo creates it
     * lazily, and only the SYNC_FINISHED_MSG branch of mHandler removes entries. Lookups by
     * attachment row or session id scan it linearly.
     */
    private LinkedList<DownloadItemInfo> mDownloadSessionList = null;
    
    /**
     * Cleared in onPause and set in onResume, so a download that finishes while the screen is in
     * the background is never auto-opened or auto-saved.
     */
    private boolean canLaunchAttachment =  true;

    /**
     * Retry stages for OpenAttachment: server type first, then a type from the file extension,
     * then a type sniffed from the file data.
     */
    private static final int ATTACHMENT_OPEN_ATTEMPT_INITIAL = 0;
    private static final int ATTACHMENT_OPEN_ATTEMPT_EXTENTION = 1;
    private static final int ATTACHMENT_OPEN_ATTEMPT_DATA = 2;

    /**
     * Message codes for mHandler, both posted from mCallback.
     */
    private static final int SYNC_FINISHED_MSG = 1;
    private static final int UPDATE_PROGRESS_MSG = 2;
	/**
	 * The same id is used for the context menu item and in onOptionsItemSelected, so both paths
	 * end in saveAttachment.
	 */
	private static final int SAVE_FILE_CONTEXT_MENU_ID = Menu.FIRST;
    /**
     * Extra key and intent action handed to the external save-as handler; canSaveWithDocsToGo
     * checks that the action can be used before saveWithDocsToGo sends it.
     */
    private static final String DISPLAY_NAME_EXTRA = "com.quanetro.stargate.DisplayName";
    private static final String DOCSTOGO_SAVE_AS_INTENT = "com.quanetro.dxtg.common.launcher.android.SaveAs";
	
    // Used when queueing up the download of the attachments since information on all attachment sessions never is saved. 
    private class DownloadItemInfo
    {
    	/**
    	 * Session id returned by DownloadAttachment; mCallback messages and onDestroy's unregister
    	 * loop find the entry by this key.
    	 */
    	int sessionId = 0;
    	long attachmentRowId = 0;// To track if the caller is still watching it.
    	boolean canAutoLaunch = false;// if true the attachment will automatically be opened after download.
    	/**
    	 * Set by RecordDownloadInfo when the user clicked a row whose flags have the value-2 bit
    	 * set; a successful finish then calls setResult(1).
    	 */
    	boolean parentMessageNeedReload = false;
    	// for tracing progress
    	int totalSize = 0;// not known at this point
    	/**
    	 * Last value of dataPos + numBytes reported by DataRecieved; getView uses it to draw
    	 * progress after a redraw, and the finish handler shows it as the final size.
    	 */
    	int currentSize = 0;// not known at this point
    	ViewHolder viewHolder = null;// the view holder to track progress on.
    	boolean canAutoSave = false;// if true the attachment will automatically be saved after download.
    	
    }
    
    /**
     * List adapter that moves the shared cursor to the requested position on every call. It never
     * copies rows, so it always reflects the latest requery.
     */
    private class EfficientAdapter extends BaseAdapter {
    	
        private LayoutInflater mInflater;
        
        private int mRowIdColumnIdx;
        private int mDisplayNameColumnIdx;
        private int mDataSizeColumnIdx;
        private int mDevicePathColumnIdx;
        private int mFlagsColumnIdx;
 
        /**
         * Must be built after mParentMessageRowId and mMessageDbHelper are set, because it
         * acquires the cursor itself; onCreate therefore creates it last.
         */
        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time
            mInflater = LayoutInflater.from(context);

            mIconNotDownloaded = context.getResources().getDrawable(R.drawable.attachment_not_downloaded_48x48);
            mIconDownloaded = context.getResources().getDrawable(R.drawable.attachment_downloaded_48x48);
            mIconDownloading = context.getResources().getDrawable(R.drawable.attachment_dowloading_48x48);
            
            // Acquire the cursor to iterate through all the Attachments for this message
            AquireAttachmentIterator();

            // Column indexes are looked up once; requery keeps the same projection, so they stay
            // valid for the cursor's lifetime.
            mRowIdColumnIdx = mAttachmentIterator.getColumnIndex("_id");
            mDisplayNameColumnIdx = mAttachmentIterator.getColumnIndex("display_name");
            mDataSizeColumnIdx = mAttachmentIterator.getColumnIndex("data_size");
            mDevicePathColumnIdx = mAttachmentIterator.getColumnIndex("device_path");
            mFlagsColumnIdx = mAttachmentIterator.getColumnIndex("flags");
            
        }

        /**
         * An empty cursor still reports one row, so the list shows a single placeholder. For
         * example, 0 rows gives a count of 1, and getView then fails moveToPosition(0) and shows
         * the "no messages" text.
         */
        public int getCount() {
        	
        	// Inside the adapter, this is the adapter instance, so these blocks serialize only the
        	// adapter's own calls; the activity methods and callbacks lock AttachmentView.this
        	// instead.
        	synchronized (this) {
        		int count = mAttachmentIterator.getCount();
        		if (count == 0)
        		{
        			count = 1;
        		}
				return count;
			}
        }

        /**
         * Returns the attachment row id as a boxed int, or the position itself (0) for the
         * placeholder row.
         */
        public Object getItem(int position) {
        	
        	synchronized (this) {
        		if (mAttachmentIterator.getCount() > 0)
        		{
            		mAttachmentIterator.moveToPosition(position);
                	return mAttachmentIterator.getInt(mRowIdColumnIdx);
        		}
			}

        	return position;
        }

        /**
         * The value returned here reaches onListItemClick as id, which is how the click handler
         * learns the attachment row id; the placeholder returns 0, but the click handler checks
         * the row count first.
         */
        public long getItemId(int position) {

        	synchronized (this) {
        		if (mAttachmentIterator.getCount() > 0)
        		{
            		mAttachmentIterator.moveToPosition(position);
                	return mAttachmentIterator.getInt(mRowIdColumnIdx);
        		}
			}

        	return position;
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
            if (convertView == null) {
                // Inflated without a parent; the finished view's tag carries its ViewHolder.
                convertView = mInflater.inflate(R.layout.attachment_list, null);

                // Creates a ViewHolder and store references to the children views.
                holder = new ViewHolder();
                holder.display_name = (TextView) convertView.findViewById(R.id.display_name);
                holder.data_size = (TextView) convertView.findViewById(R.id.data_size);
                holder.icon = (ImageView) convertView.findViewById(R.id.main_icon);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                // StartAttachmentDownload, CancelAttachmentDownload, RecordDownloadInfo and the
                // context menu all read this tag back from the row view.
                convertView.setTag(holder);
            } else {
                // get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data to the ViewHolder.
            synchronized (this) {
				// Fails for a position past the end, which is how the empty-cursor placeholder row
				// reaches the else branch.
				if (mAttachmentIterator.moveToPosition(position))
				{
	                // Storing the row id in the holder lets a recycled view report which
	                // attachment it currently shows; DataRecieved compares it before posting
	                // progress.
	                holder.attachmentRowId = mAttachmentIterator.getInt(mRowIdColumnIdx);
	                
	                // RecordDownloadInfo later tests this for the value-2 bit to decide whether
	                // the parent message needs reloading.
	                holder.flags = mAttachmentIterator.getInt(mFlagsColumnIdx);
	                
	                holder.display_name.setText(mAttachmentIterator.getString(mDisplayNameColumnIdx));

	                long dataSize = mAttachmentIterator.getLong(mDataSizeColumnIdx);
	                // -1 means no progress is known, and SetDataSizeTextView then leaves out the
	                // percentage.
	                long currDataSize = -1;
	                
	                String devicePath = mAttachmentIterator.getString(mDevicePathColumnIdx);

	                // Reset to the not-downloaded look first, because a recycled view may still
	                // show another row's downloading state.
	                holder.icon.setImageDrawable(mIconNotDownloaded);
	                holder.progress.setVisibility(View.GONE);		            
		            
	                // Stays true unless the service reports an active download; a partly written
	                // file must not be treated as downloaded.
	                boolean checkFile = true;
	                
	                // With no service bound, the local file check alone decides the icon.
	                ISyncEngineOutOfBand syncService = ((StargateApp)getApplication()).GetSyncOutOfBandService();
					if (syncService != null)
					{
						// The leading argument 1 matches the value passed to DownloadAttachment in
						// StartAttachmentDownload.
						try {
							// Check if this attachment is downloading
							if (syncService.IsDownloadAttachmentActive(1, mParentMessageRowId.intValue(), (int)holder.attachmentRowId))
							{
								// If it is we ask who is running it
								int dowloadingSessionId = GetAttachmentDownloadingSessionId(holder.attachmentRowId);
								// The restart goes through StartAttachmentDownload with userClick
								// false, so the new list entry never auto-opens or auto-saves.
								if (dowloadingSessionId == -1)
								{
									// this attachment we have asked the engine to download but it hasn't announced it has started yet. so let's restart the download
									// so that the callbacks properly gets registered.
									StartAttachmentDownload(1, holder.attachmentRowId, convertView, false, false);
								}
								else
								{
									// A tracked session shows the downloading icon and an
									// indeterminate bar until a size is known.
									holder.icon.setImageDrawable(mIconDownloading);
									holder.progress.setVisibility(View.VISIBLE);
									holder.progress.setIndeterminate(true);
									
									// we know it hasn't finished downloading yet. get the total and current progress.
									DownloadItemInfo downloadInfo = getDownloadInfoBySessionId(dowloadingSessionId, false);
									if (downloadInfo != null)
									{
										// record the view so the download progress knows where to update the progress bar
										downloadInfo.viewHolder = holder;

										// record the file size provided with the progress
										if (downloadInfo.totalSize > 0)
										{
											// The size reported for the session replaces the
											// database size. For example, totalSize 200000 and
											// currentSize 50000 give a bar at 50000*100/200000 =
											// 25.
											dataSize = downloadInfo.totalSize;
	
											if (downloadInfo.currentSize > 0)
											{
												currDataSize = downloadInfo.currentSize;
												holder.progress.setIndeterminate(false);
												holder.progress.setProgress((int)(currDataSize*100/dataSize));
											}
										}
									}
								}
		
								// A download is active, so the file check below is skipped even
								// when a partial file exists.
								checkFile = false;
							}
						
						} catch (RemoteException e) { }
					}
	                
	                // Runs only when no download is active and the row has a stored path.
	                if (checkFile && devicePath != null && devicePath.length() > 0)
	                {
	        			File attachment = new File(devicePath);
	        			// A zero-length file counts as not downloaded; onListItemClick,
	        			// saveAttachment and the finish handler use the same exists-and-non-empty
	        			// test.
	        			if (attachment != null && attachment.exists() && attachment.length() > 0)
	                	{
	        				// Shows the real size on disk instead of the database value.
	        				dataSize = attachment.length();
	        				holder.icon.setImageDrawable(mIconDownloaded);
	                	}
	        			else
	        			{
	        				holder.icon.setImageDrawable(mIconNotDownloaded);
	        			}
		            
	        			holder.progress.setVisibility(View.GONE);
	                }

	                // Called for every real row, so a row without a path still shows its database
	                // size.
	                SetDataSizeTextView(holder.data_size, dataSize, currDataSize);
	                
				}
				else
				{
	                // Placeholder text used only when the cursor has no row at this position.
	                holder.display_name.setText(R.string.attachment_list_no_messages);
				}
            	
			}

            return convertView;
        }
    }

    /**
     * One per inflated row view, stored as its tag; it survives view recycling, so its fields are
     * rewritten by each getView.
     */
    public class ViewHolder {
    	long attachmentRowId;
        TextView display_name;
        TextView data_size;
        ImageView icon;
        ProgressBar progress;
        int flags;
    }
    
	/**
	 * Three outcomes for the attachment whose row id is id: cancel its tracked download, open the
	 * file when it exists and is non-empty, or start a download flagged as a user click without
	 * saving.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
        // Takes the activity lock, the same one mCallback takes, so the session list cannot change
        // while this decision is made.
        synchronized (this) {

        	try {
    			if (mAttachmentIterator.getCount() > 0)
    			{
    				File attachment = null;
                    String devicePath = null;
                    String contentType = null;
                    String displayName = null;
    				
                    // Only the first row's path, type and name are read; the cursor is closed in
                    // the finally block even when a read fails.
                    Cursor row = mMessageDbHelper.fetchAttachment(id);
                    
                    if (row != null)
                    {
                    	try {
	                    	if (row.getCount() > 0)
	                    	{
	    						devicePath = row.getString(row.getColumnIndex("device_path"));
	        					contentType= row.getString(row.getColumnIndex("content_type"));
	        					displayName = row.getString(row.getColumnIndex("display_name"));
	    					}
                    	} finally {
                       		if (row != null) {
                       			row.close();
                       		}
                    	}
                    
                    }

                    // A null or empty path means no local file, which leads to the download branch
                    // below.
                    if (devicePath != null && !devicePath.equals(""))
                    {
        				attachment = new File(devicePath);
                    }

        			// The session check comes first, so clicking a downloading row cancels it even
        			// if a partial file already exists.
        			int dowloadingSessionId = GetAttachmentDownloadingSessionId(id);
					if (dowloadingSessionId >= 0)
        			{
        				// It is! It seems the user want to cancel it
						CancelAttachmentDownload(devicePath, dowloadingSessionId, v);
        			}
        			else
        			{
						if (attachment != null && attachment.exists() && attachment.length() > 0)
	                	{
							// Already downloaded, open it
							OpenAttachment(id, contentType, displayName, ATTACHMENT_OPEN_ATTEMPT_INITIAL);
	                	}
	        			else
	        			{
	        				// Not there. We have to start a new attachment download
	        				StartAttachmentDownload(1, id, v, true, false);
	        			}
        			}
    			}
			}
			catch (RemoteException e) {}

		}
	}

	/**
	 * Returns the session id of the first entry for this attachment, or -1 when none matches or
	 * the list was never created; callers treat any value of 0 or more as an active download.
	 */
	protected int GetAttachmentDownloadingSessionId(long attachmentId) {
		int dowloadingSessionId = -1;
		
		for (int i = 0; mDownloadSessionList != null && i < mDownloadSessionList.size(); i++)
		{
			DownloadItemInfo downloadInfo = mDownloadSessionList.get(i);
			if (downloadInfo.attachmentRowId == attachmentId)
			{
				dowloadingSessionId = downloadInfo.sessionId;
				break;
			}
		}
		return dowloadingSessionId;
	}

	/**
	 * Asks the service to cancel the session and resets the row view; the list entry is left in
	 * place, and only the SYNC_FINISHED_MSG handler removes it when the service reports the
	 * session's end. Nothing happens when no service is bound.
	 */
	protected void CancelAttachmentDownload(String devicePath, int dowloadingSessionId, View v) throws RemoteException {
		
		ISyncEngineOutOfBand syncService = ((StargateApp)getApplication()).GetSyncOutOfBandService();
		if (syncService != null)
		{
			// Let the engine cancel the session
			syncService.CancelSyncSession(dowloadingSessionId);

			// Reset view info. This is both for connected and disconnected modes
			ViewHolder holder = (ViewHolder) v.getTag();
	        holder.icon.setImageDrawable(mIconNotDownloaded);
	        holder.progress.setVisibility(View.GONE);
	        
		}
	}
    
	/**
	 * Returns 0 when no card is mounted, -1 when the service is missing or refuses, and otherwise
	 * the service's session id. Only a successful start changes the view and records a list entry;
	 * the callers here ignore the return value.
	 */
	protected int StartAttachmentDownload(int downloadParentType, long attachmentId, View v, boolean userClick, boolean saveAttachment) throws RemoteException {
		
		int sessionId = -1;
		
		// Downloads are refused unless external storage is mounted, and a toast tells the user
		// why.
		if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(AttachmentView.this, R.string.attachment_error_no_sd_card, Toast.LENGTH_LONG).show();
			sessionId = 0;
		}
		else
		{
    		ISyncEngineOutOfBand syncService = ((StargateApp)getApplication()).GetSyncOutOfBandService();
    		if (syncService != null)
    		{
    			// SYNC service needs to download the attachment. Let's tell it to
    			sessionId = syncService.DownloadAttachment(1, mParentMessageRowId.intValue(), (int)attachmentId, mCallback);
    			// The row view switches to downloading and the entry is recorded only after the
    			// service accepted the request.
    			if (sessionId != -1)
				{
		            // update the view to show it's alive
		            ViewHolder holder = (ViewHolder) v.getTag();
		            holder.icon.setImageDrawable(mIconDownloading);
		            holder.progress.setVisibility(View.VISIBLE);
		            holder.progress.setIndeterminate(true);
		            RecordDownloadInfo(v, attachmentId, sessionId, userClick, saveAttachment);
				}
    		}
    		else
    		{
                Toast.makeText(AttachmentView.this, R.string.engine_unavailable, Toast.LENGTH_SHORT).show();
    		}
		}
		
		return sessionId;
	}

	/**
	 * Records a session and decides its auto action. Only a user-started download that begins
	 * while the list is empty gets canAutoSave (when saving) or canAutoLaunch. When a second
	 * download joins, the first loses both flags, and later ones get none. For example, clicking A
	 * then B leaves neither auto-opening.
	 */
	protected void RecordDownloadInfo(View v, long attachmentId, int sessionId, boolean userClick, boolean saveAttachment) {
		// keep track of the session, progress and user desire to be auto launched.
		DownloadItemInfo downloadInfo = new DownloadItemInfo();
		downloadInfo.attachmentRowId = attachmentId;
		downloadInfo.sessionId = sessionId;
		// The database size is the first estimate of the total; SetAttachmentInfo may replace it
		// with the size the service reports.
		downloadInfo.totalSize = (int)mMessageDbHelper.getAttachmentSize(attachmentId);
		downloadInfo.viewHolder = (ViewHolder) v.getTag();
		
		if (mDownloadSessionList == null)
		{
			mDownloadSessionList = new LinkedList<DownloadItemInfo>();
		}
		
		// if nothing currently downloading then let this one autolaunch on user request
		if(mDownloadSessionList.size() == 0 && userClick && saveAttachment)
		{
			downloadInfo.canAutoSave = true;
		}
		else if(mDownloadSessionList.size() == 0 && userClick)
		{
			downloadInfo.canAutoLaunch = true;
		}
		else if (mDownloadSessionList.size() == 1)
		{
			// Since others are queuing up we don't want the current one to autolaunch. If the user want that it can click otherwise
			mDownloadSessionList.getFirst().canAutoLaunch = false;
			mDownloadSessionList.getFirst().canAutoSave = false;
		}
		
		// Depends on the row's flags captured in getView; automatic restarts from getView never
		// set this.
		if (userClick && (downloadInfo.viewHolder.flags & 2) == 2)
		{
			downloadInfo.parentMessageNeedReload = true;
		}
		
		// Appended at the end, so the list keeps start order and getFirst is the oldest download.
		mDownloadSessionList.add(downloadInfo);
	}

	/**
	 * Returns the entry with this session id, or null. When removeIfFind is true, the found entry
	 * is also taken out of the list. The loop stops at the first match because downloadInfo then
	 * stays non-null.
	 */
	protected DownloadItemInfo getDownloadInfoBySessionId(int sessionId, boolean removeIfFind) {
		DownloadItemInfo downloadInfo = null;
		
		// find the download with this session id, removing it from the queue if asked to
		int i = 0;
		while(mDownloadSessionList != null && i < mDownloadSessionList.size() && downloadInfo == null)
		{
			downloadInfo = mDownloadSessionList.get(i);
			if (downloadInfo.sessionId != sessionId)
			{
				i++;
				downloadInfo = null;
			}
			else if (removeIfFind)
			{
				mDownloadSessionList.remove(i);
			}
		}
		
		return downloadInfo;
	}

    /**
     * Opens the attachment through a VIEW intent on its content URI, where the row id is appended
     * after "/attachments/". On ActivityNotFoundException it calls itself again with the next
     * stage: extension type, then a type sniffed from the data. Once all stages fail, it shows a
     * message. Any other exception shows a general failure message.
     */
    public void OpenAttachment(long attachmentRowId, String contentType, String displayName, int openStage){
        
        Intent newIntent;
		Uri data = Uri.parse(MessageDbAdapter.CONTENT_URI+"/attachments/"+attachmentRowId);
        
		try {
			// A missing type or application/octet-stream counts as unknown, and the extension
			// lookup replaces it before the first attempt.
			if (contentType == null || contentType.equals("application/octet-stream")){
				contentType = getMimeTypeBasedOnFileName(displayName);
			}
			
	        newIntent = new Intent();
	        newIntent.setAction("android.intent.action.VIEW");
	        // With no type at all, only the URI is set, and the system resolves the handler from
	        // it.
	        if (contentType != null){
	        	newIntent.setDataAndType(data, contentType);
	        }
	        else{
	        	newIntent.setData(data);
	        }
	        startActivity(newIntent);
        }
		catch (Exception e) {
          if (e instanceof ActivityNotFoundException)
          {
        	  ((StargateApp)getApplication()).logV(1, 0, 2, "Failed to open attachment, name : " + displayName + ", mime type: " + contentType);
          
	          // The initial stage recomputes the type from the display name and retries at the
	          // extension stage.
	          if (openStage == ATTACHMENT_OPEN_ATTEMPT_INITIAL){
	        	  // fail on first attempt, the server has not set the mime type, we must do it our self
	        	  // First try: based on file extension
	        	  ((StargateApp)getApplication()).logV(1, 0, 0, "Retrying based on the file name extension");
	        	contentType = getMimeTypeBasedOnFileName(displayName);
	        	  OpenAttachment(attachmentRowId, contentType, displayName, ATTACHMENT_OPEN_ATTEMPT_EXTENTION);
	          }
	          else if (openStage == ATTACHMENT_OPEN_ATTEMPT_EXTENTION){
	        	  // fail on second attempt, we must determine mime type by reading file
	        	  ((StargateApp)getApplication()).logV(1, 0, 0, "Retrying based on the file data");
	        	  try {
	        		  InputStream stream = getContentResolver().openInputStream(data);
	        		  // Reads the start of the attachment through the content resolver to guess
	        		  // the type from its bytes.
	        		  try {
	        			  contentType = URLConnection.guessContentTypeFromStream(stream);
	        		  } finally {
	        			  stream.close();
	        		  }
	        	  } catch (IOException e1) {
	        		  ((StargateApp)getApplication()).logV(1, 0, 2, "Failed to obtain the mime type from the file data");
	        	  }
	        	  // When no type could be guessed, this call falls straight into the final stage
	        	  // below instead of recursing.
	        	  if (contentType == null){
	        		  openStage = ATTACHMENT_OPEN_ATTEMPT_DATA;
	        	  }
	        	  else{
	        		  OpenAttachment(attachmentRowId, contentType, displayName, ATTACHMENT_OPEN_ATTEMPT_DATA);
	        	  }
	          }
	          // Reached either from a failed DATA-stage call or from the null-type case above. A
	          // recursive DATA call that fails handles its own message, and this frame's stage is
	          // still EXTENTION, so nothing is shown twice.
	          if (openStage == ATTACHMENT_OPEN_ATTEMPT_DATA){
	        	  // all options failed, if the file is an office file suggest DTG
	        	  if (isFileSupportedByDTG(displayName)){
	                  displayDocsToGoMarketingMessage();
	        	  }
	        	  else{
	        		  Toast.makeText(AttachmentView.this, R.string.attachment_app_not_found, Toast.LENGTH_SHORT).show();
	        	  }
	          }
          } 
          else
          {
        	  Toast.makeText(AttachmentView.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
          }
		}
    }

	/**
	 * Returns a MIME type for the name's extension, or null when there is no extension or no known
	 * mapping. The extension is lowercased before the MimeTypeMap lookup, and the local table
	 * below is used only for extensions MimeTypeMap lacks.
	 */
	private String getMimeTypeBasedOnFileName(String displayName){

		String contentType = null;
		
		String ext = getFileExtention(displayName);
		// no extension, no type to derive
		if (ext == null)
		{
			return null;
		}
		ext = ext.toLowerCase();
		
		// The platform's shared extension map is checked first, so its answer wins over the local
		// table.
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		if ( mimeTypeMap.hasExtension(ext))
		{
			contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		else
		{
			// MimeTypeMap doesn't have these types
			
			if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("dot"))
			{
	        	contentType = "application/msword";
			}
			else if (ext.equalsIgnoreCase("docx"))
			{
	        	contentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			}
			else if (ext.equalsIgnoreCase("dotx"))
			{
	        	contentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
			}
			else if (ext.equalsIgnoreCase("docm"))
			{
	        	contentType = "application/vnd.ms-word.document.macroEnabled.12";
			}
			else if (ext.equalsIgnoreCase("dotm"))
			{
	        	contentType = "application/vnd.ms-word.template.macroEnabled.12";
			}
			
			else if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlt"))
			{
	        	contentType = "application/vnd.ms-excel";
			}
			else if (ext.equalsIgnoreCase("xlsx"))
			{
	        	contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			}
			else if (ext.equalsIgnoreCase("xltx"))
			{
	        	contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
			}
			else if (ext.equalsIgnoreCase("xlsm"))
			{
	        	contentType = "application/vnd.ms-excel.sheet.macroEnabled.12";
			}
			else if (ext.equalsIgnoreCase("xltm"))
			{
	        	contentType = "application/vnd.ms-excel.template.macroEnabled.12";
			}
			
			else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pot") ||ext.equalsIgnoreCase("pps"))
			{
	        	contentType = "application/vnd.ms-powerpoint";
			}
			else if (ext.equalsIgnoreCase("pptx"))
			{
	        	contentType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
			}
			else if (ext.equalsIgnoreCase("potx"))
			{
	        	contentType = "application/vnd.openxmlformats-officedocument.presentationml.template";
			}
			else if (ext.equalsIgnoreCase("ppsx"))
			{
	        	contentType = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
			}
			else if (ext.equalsIgnoreCase("pptm"))
			{
	        	contentType = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
			}
			else if (ext.equalsIgnoreCase("potm"))
			{
	        	contentType = "application/vnd.ms-powerpoint.template.macroEnabled.12";
			}
			else if (ext.equalsIgnoreCase("ppsm"))
			{
	        	contentType = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
			}
			
			else if (ext.equalsIgnoreCase("pdf"))
			{
	        	contentType = "application/pdf";
			}
		}

		return contentType;
	}
	
	/**
	 * Returns the text after the last dot. A name without a dot, or whose only dot is the first
	 * character (".profile"), gives null; "a.b.txt" gives "txt", and a trailing dot gives an empty
	 * string. displayName must not be null.
	 */
	private String getFileExtention(String displayName){
		int extpos = displayName.lastIndexOf('.');
    	String ext = null;
		if (extpos > 0) {
    		ext = displayName.substring(extpos+1);
    	}
		return ext;
	}
	
	/**
	 * Case-insensitive check against the same office and pdf extensions as the fallback table in
	 * getMimeTypeBasedOnFileName; a name without an extension gives false.
	 */
	private Boolean isFileSupportedByDTG(String displayName){

		Boolean isSupported = false;
		String ext = getFileExtention(displayName);
		
		if (ext != null){
			isSupported = (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlt") || ext.equalsIgnoreCase("xlsx") || ext.equalsIgnoreCase("xltx")
							|| ext.equalsIgnoreCase("xlsm") || ext.equalsIgnoreCase("xltm")
							|| ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("dot") || ext.equalsIgnoreCase("docx") || ext.equalsIgnoreCase("dotx")
							|| ext.equalsIgnoreCase("docm") || ext.equalsIgnoreCase("dotm")
							|| ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pot") || ext.equalsIgnoreCase("pps") || ext.equalsIgnoreCase("pptx") 
							|| ext.equalsIgnoreCase("potx") || ext.equalsIgnoreCase("ppsx") || ext.equalsIgnoreCase("pptm") || ext.equalsIgnoreCase("potm") 
							|| ext.equalsIgnoreCase("ppsm")
							|| ext.equalsIgnoreCase("pdf"));
		}

		return isSupported;
	}

	// Displays our own marketing message for Docs to Go, with a download link shown in a webview.
	private void displayDocsToGoMarketingMessage() {

	// An anonymous Dialog subclass wires the close button in onCreate, which runs when show()
	// first creates the dialog, after setContentView below has set the layout.
	Dialog mktMessageDialog = new Dialog(this)
	{
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Button okButton = (Button)findViewById(R.id.dtg_mkt_msg_close_button_id);
			okButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dismiss();
					
				}
			});
		}
		
	};
	mktMessageDialog.setContentView(R.layout.docs_to_go_marketing_message_layout);
	mktMessageDialog.setTitle(R.string.dtg_mkt_msg_title);
	
	// this is the webview used to show the download link.
	WebView wv = (WebView)mktMessageDialog.findViewById(R.id.dtg_mkt_msg_download_webview_id);

	String dtgDownloadURL;
	String downloadText;
	String urlText;
	
	downloadText = getString(R.string.dtg_mkt_msg_link_text);

	// The download link target comes from the shared preferences through
	// BrowserLaunch.GetDTGDownloadURL.
	SharedPreferences prefs = getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
	dtgDownloadURL = BrowserLaunch.GetDTGDownloadURL(prefs);
	urlText = "<a href=\"" + dtgDownloadURL + "\">" + downloadText + "</a>"; 
	wv.getSettings().setDefaultFontSize(20);	
	// Loads a one-paragraph HTML link with no base URL; the link text comes from string resources.
	wv.loadDataWithBaseURL(null, "<html><body><p>" + urlText + "</p></body></html>", "text/html", "utf-8", null);
	
	// white background, so it looks the same in dark theme phones as well
	wv.setBackgroundColor(Color.WHITE);
	
	//show the window!
	mktMessageDialog.show();
	}
	
    /**
     * Deletes every entry of the attachments directory on the card, creating the directory first
     * so listFiles normally returns an array. Failed deletions are ignored. With isWipe set, the
     * directory itself is removed too, which File.delete only does when it is empty.
     */
    public static void emptyAttachmentsDirectoryOnCard(boolean isWipe) {
		File dirOnCard = new File(attachmentsOnCardPath);
		dirOnCard.mkdirs();
		File[] fileList = dirOnCard.listFiles();
		if (null != fileList) {
			for (int i=0; i<fileList.length; i++) {
				try {
					// security may prevent deletion of a file 
					// by passing the exception, failure to delete 
					// will not cause a crash
					fileList[i].delete();
				} catch (Exception e) { }
			}
		}
		// delete the directory itself on a wipe
		if (isWipe) {
			dirOnCard.delete();
		}
	}

    /**
     * Copies a local attachment file into the card's attachments directory under a cleaned display
     * name and returns the card file. It returns null when the source is missing or empty. The
     * directory is emptied first, so the name-collision branch only matters when a deletion
     * failed.
     */
    protected File copyFileToSDCard(String pathOnPhone, String displayName) throws FileNotFoundException, IOException {
		
		File fileOnDevice = new File(pathOnPhone);
		File fileOnCard = null;
		if (fileOnDevice.exists() && fileOnDevice.length() > 0) {
			
			// copy the file to the SD card
			boolean needsCopy = true;
			String s = validateFileName(displayName);
			
			// A StringBuilder lets the collision loop rebuild the path with a counter.
			StringBuilder pathOnSDCard = new StringBuilder( attachmentsOnCardPath + s );
			
			// wipe any previous attachments
			emptyAttachmentsDirectoryOnCard(false);
			
			fileOnCard = new File(pathOnSDCard.toString());
			int incrementor = 0;
			// A same-name file of equal length is taken as the same attachment and is not copied
			// again.
			if ( fileOnCard.exists() )
			{
				// does a file with this name already exist?
				if ( fileOnCard.length() == fileOnDevice.length() )
				{
					// if so, is it the same size ?
					// then we're good
					needsCopy = false;
				}
				else // If so is it larger or smaller..
				{
					// Tries numbered names until one is free or matches in length; for example
					// "report.pdf" becomes "report1.pdf", then "report2.pdf", and "notes" becomes
					// "notes1".
					do {
						incrementor++;
						pathOnSDCard.delete(0, pathOnSDCard.length());
						pathOnSDCard.append( attachmentsOnCardPath + s );
						
						// Comparing the last dot with the last separator ensures the counter goes
						// before the file's own extension, not a dot in a directory name.
						int dirSlashPos = pathOnSDCard.lastIndexOf(String.valueOf(File.separatorChar));
						int dotPos = pathOnSDCard.lastIndexOf(String.valueOf('.'));
						
						if ( dotPos > dirSlashPos ) { // then we have a "."
							// There might be no "." in the file name or it is in 
							// the path before the file name beginning
							pathOnSDCard.insert(dotPos, incrementor);
						}
						else
						{
							pathOnSDCard.append(incrementor);
						}
						fileOnCard = new File(pathOnSDCard.toString());
						
						// a file the same size with this incremented name
						// already exists on the card, no need to copy
						if ( fileOnCard.exists() && 
								(fileOnCard.length() == fileOnDevice.length()) )
						{
							needsCopy = false;
							break;
						}
	
					} while (fileOnCard.exists());
					
					// our created file name doesn't yet exist, create it and copy
					fileOnCard.createNewFile();
				}
			}
			else
			{
				fileOnCard.createNewFile();
			}
			
			// Copies in chunks of at most 65536 bytes, with the buffer sized to the smaller of
			// that and the file size. For example, a 100000-byte file is read as 65536 then 34464
			// bytes.
			if (needsCopy) {
				
				final int maxCopySize = 65536;
				byte[] byteStream = null;
				int numBytesToRead, numBytesRead;
				
				// The length is cast to int, so it drives both the buffer size and the loop
				// counter.
				int fileSize = (int)fileOnDevice.length();    
				
				numBytesToRead = Math.min(maxCopySize, fileSize);
				byteStream = new byte[numBytesToRead];
				
				FileInputStream attachmentReadStream = new FileInputStream(fileOnDevice);
				FileOutputStream output = null;
				try {
				output = new FileOutputStream(fileOnCard);
				
				int numBytesRemaining = fileSize;
				
				for (;;) {
					numBytesRead = attachmentReadStream.read(byteStream, 0, Math.min(numBytesRemaining, maxCopySize));
					
					output.write(byteStream, 0, numBytesRead);
					
					numBytesRemaining -= numBytesRead;
					
					if (numBytesRemaining <= 0) 
						break;
				}
				
				} finally {
					try {
						attachmentReadStream.close();
					} finally {
						if (output != null)
							output.close();
					}
				}
			}
		}
		return fileOnCard;
    }

    // This method is called to validate the displayName of the attachment so that it can safely be
    // saved to file as the displayName. 
    private String validateFileName(String fileName) {
    	
    	// An empty name becomes "attachment". Otherwise each of \ / : * ? > < | and " becomes an
    	// underscore, and a leading dot is replaced, so ".a/b" becomes "_a_b".
    	StringBuilder validFileName = new StringBuilder();
    	boolean hasDotInStart = false;
    	
    	if (fileName.length() == 0)
    	{
    		validFileName.append("attachment");
    	}
    	else
    	{
       		// If the displayName has a dot in front of it. We don't allow that because it will 
    		// make the file invisible.
    		if (fileName.indexOf('.') == 0)
    		{
    			// The leading dot is noted before the replacements and swapped for an underscore
    			// only after the name is appended.
    			hasDotInStart = true;
    		}
    		
    		// replace all \ with _
	   		if (fileName.indexOf('\\') != -1)
	   		{
			    fileName = fileName.replace('\\', '_');
	   		}
	   		// replace all / with _
	   		if (fileName.indexOf('/') != -1)
	   		{
				fileName =  fileName.replace('/', '_');
	   		}
	   		// replace all : with _
	   		if (fileName.indexOf(':') != -1)
	   		{
				fileName =  fileName.replace(':', '_');
	   		}
	   		// replace all * with _
	   		if (fileName.indexOf('*') != -1)
	   		{
				fileName =  fileName.replace('*', '_');
	   		}
	   		// replace all ? with _
	   		if (fileName.indexOf('?') != -1)
	   		{
				fileName =  fileName.replace('?', '_');
	   		}
	   		// replace all > with _
	   		if (fileName.indexOf('>') != -1)
	   		{
				fileName =  fileName.replace('>', '_');
	   		}
	   		// replace all < with _
	   		if (fileName.indexOf('<') != -1)
	   		{
				fileName =  fileName.replace('<', '_');
	   		}
	   		// replace all | with _
	   		if (fileName.indexOf('|') != -1)
	   		{
				fileName =  fileName.replace('|', '_');
	   		}
	   		// replace all " with _
	   		if (fileName.indexOf('\"') != -1)
	   		{
				fileName =  fileName.replace('\"', '_');
	   		}
	   		
	   		
	   		validFileName.append(fileName);
	   		
	   		// Replace the first char with an _ to remove the front dot
	   		if (hasDotInStart)
	   		{
	   			// Replaces exactly the first character, which is the dot noted earlier.
	   			validFileName = validFileName.replace(0, 1, "_");
	   		}
    	}
    	
  		return validFileName.toString();
    }
    
	/**
	 * Reads the message row id from saved state first, then from the intent's "_id" extra. The
	 * adapter is created last because it acquires the cursor with that id and the database helper.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get the MessageRowId sent to us by our containing activity
        if (savedInstanceState != null) {
        	// Bundle.getLong returns 0 when the key is absent, and AquireAttachmentIterator then
        	// finishes the activity because the id is not positive.
        	mParentMessageRowId  = savedInstanceState.getLong("_id");
        }
        
        if (mParentMessageRowId == null) {
        	Bundle extras = getIntent().getExtras();
        	
            if (extras != null && extras.containsKey("_id")) {
                mParentMessageRowId  = extras.getLong("_id");
            }
        }

        // Bail if we don't have a source message id
        if (mParentMessageRowId == null){
        	finish();
        	return;
        }

        // Get the MessageDB helper object
        mMessageDbHelper = ((StargateApp)getApplication()).getMessageDb();

        // Bail if we don't have a Message db helper
        if (mMessageDbHelper == null) {
        	finish();
        	return;
        }
        
        setListAdapter(new EfficientAdapter(this));
        
        // Long-pressing a row leads to onCreateContextMenu and its single save item.
        registerForContextMenu(getListView());
    }

	
	/**
	 * Keeps the message id so a recreated activity can rebuild the same list.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mParentMessageRowId != null) {
			outState.putLong("_id", mParentMessageRowId);
		}		
	}

	/**
	 * Runs after onCreate, which has already read the same "_id" from the bundle, so the cursor
	 * built there matches this value.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		mParentMessageRowId = inState.getLong("_id");
	}

	/**
	 * Downloads keep running; only their automatic open or save is suppressed while paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		canLaunchAttachment = false;
	}

	/**
	 * Requeries so the list shows changes made while the screen was hidden; on first start this
	 * runs right after the adapter's own query.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		canLaunchAttachment = true;
		
		AquireAttachmentIterator();
	}

	/**
	 * Queries the message's attachments on the first call and requeries on later ones. It finishes
	 * the activity when the id is not positive or when no rows remain, closing the cursor in that
	 * case.
	 */
	protected void AquireAttachmentIterator() {
		synchronized (this) {
			if (mParentMessageRowId != null && mParentMessageRowId > 0) {
				if (mAttachmentIterator == null) {
		        	mAttachmentIterator = mMessageDbHelper.fetchAttachmentListView(mParentMessageRowId, true);
		        }
		        else {
		        	// The requery also holds the database helper's lock, which keeps it from
		        	// overlapping other code that locks the helper.
		        	synchronized (mMessageDbHelper) {
		        		mAttachmentIterator.requery();
					}
		        }
				if (mAttachmentIterator == null || mAttachmentIterator.getCount() == 0) {
					if (mAttachmentIterator != null)
			        	mAttachmentIterator.close();
					finish();
				}
			}
			else
			{
				finish();
			}
		}	
	}

	/**
	 * Unregisters mCallback from every tracked session so the service stops calling into this
	 * activity; the downloads themselves are not cancelled here. It then clears the list and
	 * closes the cursor.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		synchronized (this) {
			ISyncEngineOutOfBand syncService = ((StargateApp)getApplication()).GetSyncOutOfBandService();
			if (syncService != null)
			{
				// Get rid of any session we still keep the callbacks for
				int i = 0;
				try {
					while(mDownloadSessionList != null && i < mDownloadSessionList.size())
					{
						DownloadItemInfo downloadInfo = mDownloadSessionList.get(i);
						syncService.UnRegisterCallback(downloadInfo.sessionId, mCallback);
						i++;
					}
				} catch (RemoteException e) { }
			}
		
			if (mDownloadSessionList != null) {
	        	mDownloadSessionList.clear();
			}
			
			if (mAttachmentIterator != null) {
	        	mAttachmentIterator.close();
	        	mAttachmentIterator = null;
			}

		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Formats a size as KB or MB, using dataSize when positive and otherwise currentSize, with a
	 * floor of 0.1 KB. Under 100 KB it shows one decimal, under 1000 KB whole KB, under 100000 KB
	 * MB with one decimal, and above that whole MB. For example, 51200 bytes shows "50.0 KB" and
	 * 2097152 bytes shows "2.0 MB".
	 */
	protected void SetDataSizeTextView(TextView dataSizeView, long dataSize, long currentSize) {

		// refine the size to a more readable format
		StringBuilder dataSizeStr = new StringBuilder(16);
		double dataKB = ((dataSize>0)?dataSize:currentSize)/1024.0;
		
		if (dataKB < 0.1)
		{
			dataKB = 0.1;
		}
		
		if (dataKB < 100)
		{
			dataSizeStr.append(String.format("%.1f KB", dataKB));
		}
		else if (dataKB < 1000)
		{
			dataSizeStr.append(String.format("%.0f KB", dataKB));
		}
		else if (dataKB < 100000)
		{
			dataSizeStr.append(String.format("%.1f MB", dataKB/1024));
		}
		else
		{
			dataSizeStr.append(String.format("%.0f MB", dataKB/1024));
		}

		// A percentage is added only while the download is part done; for example, total 1000 and
		// current 250 give " [25%]", while a current of -1 or one equal to the total adds nothing.
		if (currentSize >= 0 && currentSize < dataSize)
		{
			dataSizeStr.append(" [");
			dataSizeStr.append(currentSize*100/dataSize);
			dataSizeStr.append("%]");
		}
		
		dataSizeView.setText(dataSizeStr);

	}

	
	/**
	 * The only item saves the long-pressed attachment.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, SAVE_FILE_CONTEXT_MENU_ID, 0, R.string.STR_MENU_SAVE_ATTACHMENT);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// targetView is the long-pressed row, and its ViewHolder tag supplies the attachment row
		// id.
		View v = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).targetView;
		ViewHolder viewItem = (ViewHolder) ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).targetView.getTag();
		ListView list = getListView();
		
		boolean handled = false;
		switch (item.getItemId()) {
		case SAVE_FILE_CONTEXT_MENU_ID:
            saveAttachment(list, v, viewItem.attachmentRowId);
			handled = true;
			break;
		}

		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uses the list's selected row, so nothing happens when no row is selected; the result always
	 * comes from the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SAVE_FILE_CONTEXT_MENU_ID:
			ListView list = getListView();
			View v = list.getSelectedView();
			if (v != null)
			{
				ViewHolder viewItem = (ViewHolder) v.getTag();
				if (viewItem != null)
				{
					saveAttachment(list, v, viewItem.attachmentRowId);
				}
			}
			break;
		
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Works like onListItemClick but for saving: it cancels a tracked download, saves a file that
	 * already exists and is non-empty, or starts a download flagged as a user click that should
	 * auto-save.
	 */
	protected void saveAttachment(ListView list, View v, long attachmentRowId) {
		synchronized (this) {

	        try {
				if (mAttachmentIterator.getCount() > 0)
				{
					File attachment = null;
					String devicePath = null;
					String contentType = null;
					String displayName = null;
					
					Cursor row = mMessageDbHelper.fetchAttachment(attachmentRowId);
	                
	                if (row != null)
	                {
	                	try {
		                	if (row.getCount() > 0)
		                	{
		                		devicePath = row.getString(row.getColumnIndex("device_path"));
		    					contentType= row.getString(row.getColumnIndex("content_type"));
		    					displayName = row.getString(row.getColumnIndex("display_name"));
							}
	                	} finally {
	                   		if (row != null) {
	                   			row.close();
	                   		}
	                	}
	                }

	            	// Resolve Device path
	                if (devicePath != null && !devicePath.equals(""))
	                {
	    				attachment = new File(devicePath);
	                }
	               
	                // See if it's downloading
					int dowloadingSessionId = GetAttachmentDownloadingSessionId(attachmentRowId);
					if (dowloadingSessionId >= 0)
					{
	    				// It is! It seems the user want to cancel it
						CancelAttachmentDownload(devicePath, dowloadingSessionId, v);
					}
					else
					{
						// Do we have to download or not
						if (attachment != null && attachment.exists() && attachment.length() > 0)
	                	{
	        				// now remove auto launch from all the other sessions in case the user just want to save this attachment and not launch the other ones.
							for (int i = 0; mDownloadSessionList != null && i < mDownloadSessionList.size(); i++)
		        			{
		        				DownloadItemInfo downloadInfo = mDownloadSessionList.get(i);
		        				downloadInfo.canAutoSave = false;
		        				downloadInfo.canAutoLaunch = false;
		        			}

							// The external save-as action is preferred whenever it can be used;
							// otherwise the built-in dialog copies the file.
							if (canSaveWithDocsToGo()) {
								saveWithDocsToGo(attachmentRowId, displayName, contentType);
							}
							else {
								// Recorded before the dialog opens, because the dialog's confirm
								// branch reads it later.
								mPendingSaveAttachmentRowId = attachmentRowId;
								saveDocumentAs(displayName, null);
							}
	                	}
	        			else
	        			{
	        				// Not there. We have to start a new attachment download
	        				StartAttachmentDownload(1, attachmentRowId, v, true, true);
						}
					}
				}
			}
			catch (RemoteException e) {}
		}
	}

	/**
	 * Shows SaveAsDialog for the pending name. The start directory is the one passed in, else the
	 * last browsed directory from preferences, else the documents directory. Button 1 remembers
	 * the chosen directory and copies the attachment there, button 2 forgets the remembered
	 * directory, and button 3 opens the file browser.
	 */
	private void saveDocumentAs(String pendingName, String pendingDirectory) {
        String fileName = "";
				
		
        if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			Toast.makeText(AttachmentView.this, R.string.attachment_error_no_sd_card, Toast.LENGTH_LONG).show();
        }
        else {
			final SharedPreferences prefs = getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
			
			String lastBrowsedDirectory = pendingDirectory != null ? pendingDirectory : prefs.getString("email_last_browsed_dir", null);
			SaveAsDialog.show(AttachmentView.this, fileName, pendingName,
                                      (lastBrowsedDirectory != null) ? lastBrowsedDirectory : FileStringUtils.getCurrentDocumentsDirectory(),
                                      new SaveAsDialog.OnButtonClickListener() {
					public void onButtonClick(int buttonId, String name)
					{
						switch (buttonId) {
						case 1:
							{
								SharedPreferences.Editor editor = prefs.edit();
								String destPath = FileStringUtils.getDirname(name);
								editor.putString("email_last_browsed_dir", destPath);
								editor.commit();

								// The row is looked up by mPendingSaveAttachmentRowId at click
								// time, not when the dialog was opened.
								Cursor row = mMessageDbHelper.fetchAttachment(mPendingSaveAttachmentRowId);
				                
				                if (row != null)
				                {
				                	try {
					                	if (row.getCount() > 0)
					                	{
					                		String devicePath = row.getString(row.getColumnIndex("device_path"));
					    					 // Copy failures are only printed to the log, and the
					    					 // user sees no message.
					    					 copyFile(devicePath, name);
										}
				                	} catch(Exception e) {
				                		e.printStackTrace();
				                	} finally {
				                   		if (row != null) {
				                   			row.close();
				                   		}
				                	}
				                }

							}
							break;
						case 2:
							{
								SharedPreferences.Editor prefEditor = prefs.edit();
								prefEditor.putString("email_last_browsed_dir", null);
								prefEditor.commit();
							}
							break;
						case 3:
							// The typed name is kept so onActivityResult can reopen the dialog
							// with it.
							mPendingSaveAsName = name;
							startFileBrowserActivity(true);
							break;
						}
					}
				});
        }
	}
	
    /**
     * Opens the file browser at the last browsed directory (or the documents directory) with a "*"
     * extension filter. For a save-as, browse mode 1 is set before the parameters are written into
     * the intent. The result returns under ACTIVITY_BROWSE.
     */
    private void startFileBrowserActivity(boolean isSaveAs) {
        Intent i = new Intent(this, FileBrowserActivity.class);
        i.setAction(FileBrowserActivity.ACTION_BROWSE);

        final SharedPreferences prefs = getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
        String lastBrowsedDirectory = prefs.getString("email_last_browsed_dir", 
                                                      null);
        if (lastBrowsedDirectory == null) {
            lastBrowsedDirectory = FileStringUtils.getCurrentDocumentsDirectory();
        }

        String[] exts = new String[1];
        exts[0] = "*";
        FileBrowserParams params = new FileBrowserParams(exts, lastBrowsedDirectory,
                                                         getString(R.string.app_name));
        if (isSaveAs) {
        	// Browse mode must be set before serializing to Intent!
        	params.setBrowseMode(1);
        }        
        params.serializeToIntent(i);
        startActivityForResult(i, ACTIVITY_BROWSE);
    }
    
    /**
     * A result code of 3 carries the chosen directory in the intent's data; its path is remembered
     * and the save dialog reopens there with the pending name. Any other result drops the pending
     * name, and any error is only printed.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                Intent data) {
		try {
	        super.onActivityResult(requestCode, resultCode, data);
	        if (requestCode == ACTIVITY_BROWSE) {
	        	if (resultCode == 3) {
	        		final SharedPreferences prefs = getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("email_last_browsed_dir", data.getData().getPath());
					editor.commit();
					
					saveDocumentAs(mPendingSaveAsName, data.getData().getPath());	
	        	}
	        	else {
                    mPendingSaveAsName = null;
                }
	        }
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Copies the local attachment file to destPath, replacing its contents, in chunks of at most
     * 65536 bytes; nothing is written when the source is missing or empty.
     */
    protected void copyFile(String pathOnPhone, String destPath) throws FileNotFoundException, IOException {
		
		File fileOnDevice = new File(pathOnPhone);
		File fileOnCard = new File(destPath);
		if (fileOnDevice.exists() && fileOnDevice.length() > 0) {
			final int maxCopySize = 65536;
			byte[] byteStream = null;
			int numBytesToRead, numBytesRead;
			
			int fileSize = (int)fileOnDevice.length();    
			
			numBytesToRead = Math.min(maxCopySize, fileSize);
			byteStream = new byte[numBytesToRead];
			
			FileInputStream attachmentReadStream = new FileInputStream(fileOnDevice);
			FileOutputStream output = null;
			try {
			output = new FileOutputStream(fileOnCard);
			
			int numBytesRemaining = fileSize;
			
			for (;;) {
				numBytesRead = attachmentReadStream.read(byteStream, 0, Math.min(numBytesRemaining, maxCopySize));
				
				output.write(byteStream, 0, numBytesRead);
				
				numBytesRemaining -= numBytesRead;
				
				if (numBytesRemaining <= 0) 
					break;
			}
			
			} finally {
				try {
					attachmentReadStream.close();
				} finally {
					if (output != null)
						output.close();
				}
			}
			}
    }
    
    /**
     * Sends the attachment's content URI with the display name extra to the external save-as
     * action, deriving the type from the extension when it is missing or octet-stream. Unlike
     * OpenAttachment there is no retry, and a missing handler is only logged.
     */
    private void saveWithDocsToGo(long attachmentRowId, String displayName, String contentType) {
        
        Intent newIntent;
		String uriString = MessageDbAdapter.CONTENT_URI+"/attachments/"+attachmentRowId;
        
		try {
			if (contentType == null || contentType.equals("application/octet-stream")){
				contentType = getMimeTypeBasedOnFileName(displayName);
			}
			
	        newIntent = new Intent();
	        newIntent.setAction(DOCSTOGO_SAVE_AS_INTENT);
	        newIntent.putExtra(DISPLAY_NAME_EXTRA, displayName);
	        if (contentType != null){
	        	newIntent.setDataAndType(Uri.parse(uriString), contentType);
	        }
	        else{
	        	newIntent.setData(Uri.parse(uriString));
	        }
	        startActivity(newIntent);
        }
		catch (ActivityNotFoundException e) {
        	  ((StargateApp)getApplication()).logV(1, 0, 2, "Failed save attachment with DocsToGo. Name : " + displayName + ", mime type: " + contentType);
		}
    }
    
	protected boolean canSaveWithDocsToGo() {
		// Asks StargateApp.canIUseThisIntent whether the save-as action can be used, which decides
		// between saveWithDocsToGo and the built-in dialog.
		Intent testIntent = new Intent(DOCSTOGO_SAVE_AS_INTENT);
		boolean useable = StargateApp.canIUseThisIntent(this, testIntent);
		return useable;
	}
	
	// Used to track progress and update the view so people know what is going on.
	private IFileDownloadCallback mCallback = new IFileDownloadCallback.Stub() {

		// Called by the sync service for a finished, failed or cancelled session. It only posts a
		// message carrying the error as arg1, the session as arg2 and the description as obj, so
		// all view work happens in mHandler.
		public void SyncFinished(int syncSessionId, int err, String errDescription)  {

			synchronized (AttachmentView.this) {
				if (!isFinishing())
				{
					mHandler.sendMessage(mHandler.obtainMessage(SYNC_FINISHED_MSG, err, syncSessionId, errDescription));
				}
			}

		}

		// Sets currentSize to dataPos + numBytes; for example, dataPos 65536 and numBytes 4096
		// give 69632. The holder check skips progress when the row view now shows another
		// attachment. Pending progress messages are removed first, so only the newest waits in the
		// queue. Always returns 0.
		public int DataRecieved(int syncSessionId, int mailboxId, int attachmentId, int dataPos, int numBytes)
		{
			int err = 0;

			synchronized (AttachmentView.this) {
				if (!isFinishing())
				{

					DownloadItemInfo downloadInfo = getDownloadInfoBySessionId(syncSessionId, false);
					if (downloadInfo != null)
					{
						if (numBytes > 0 &&
							downloadInfo.viewHolder.attachmentRowId == downloadInfo.attachmentRowId)
						{
							// only the latest progress message is kept in the queue
					        
							downloadInfo.currentSize = dataPos + numBytes;
			
							mHandler.removeMessages(UPDATE_PROGRESS_MSG);
							mHandler.sendMessage(mHandler.obtainMessage(UPDATE_PROGRESS_MSG, downloadInfo.totalSize, downloadInfo.currentSize, downloadInfo.viewHolder));
							
						}
					}
				}
			}
			
			return err;
		}

		// Replaces the size estimate with the total the service reports, which later progress uses
		// as its denominator; always returns 0.
		public int SetAttachmentInfo(int syncSessionId, int localMessageId,
				int localAttachmentId, int totalSize, String contentType) {

			int err = 0;
			if (!isFinishing())
			{
				DownloadItemInfo downloadInfo;
				synchronized (AttachmentView.this) {
					downloadInfo = getDownloadInfoBySessionId(syncSessionId, false);
				}
				if (downloadInfo != null)
				{
					downloadInfo.totalSize = totalSize;
					
					((StargateApp)getApplication()).logV(1, downloadInfo.sessionId, 0, "SetAttachmentInfo() - Id: " + localAttachmentId + ", size : " + totalSize);
					
				}
			}
			
			return err;
		}
	};
	
	/**
	 * Created when the activity is constructed, so its messages are handled on that thread, where
	 * the views can be touched.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
            switch (msg.what) {

            case SYNC_FINISHED_MSG:
            	{

					// Removes the session's entry, so the list size checked below counts only the
					// downloads still running.
					DownloadItemInfo downloadInfo;
					synchronized (AttachmentView.this) {
						downloadInfo = getDownloadInfoBySessionId(msg.arg2, true);
					}
					if (downloadInfo != null)
					{
	            		int syncError = msg.arg1;
	            		
						// A non-zero error is logged; the value -1007 is logged as a cancellation
						// and everything else as an error with its display string.
						if (syncError != 0)
						{
							// -1007: the user canceled the download
							if (syncError == -1007)
							{
								((StargateApp)getApplication()).logV(1, msg.arg2, 4, "Attachment download canceled");
							}
							else
							{
			            			String message = "[ERROR]" + ((StargateApp)getApplication()).GetErrorStringToDisplay(syncError, (String)msg.obj);
			        				((StargateApp)getApplication()).logV(1, msg.arg2, 6, message);
							}
						}
						else
						{
							((StargateApp)getApplication()).logV(1, msg.arg2, 4, "Attachment download finished");
						}

						// Shows the received byte count as the final size; -1 as the current size
						// suppresses the percentage.
						if (downloadInfo.currentSize > 0)
						{
							SetDataSizeTextView(downloadInfo.viewHolder.data_size, downloadInfo.currentSize, -1);
						}
						
						downloadInfo.viewHolder.progress.setVisibility(View.GONE);

		    			if (syncError == 0)
		    			{
				            downloadInfo.viewHolder.icon.setImageDrawable(mIconDownloaded);
				            
				            // Tell the parent to reload the message
				            if (downloadInfo.parentMessageNeedReload)
				            {
				            	// Only a successful download of a row flagged for reload sets this
				            	// result for the calling activity.
				            	setResult(1);
				            }
		    			}
		    			else
		    			{
				            // On failure the row returns to the not-downloaded icon, and the error
				            // string, when one exists, is shown in a toast.
				            downloadInfo.viewHolder.icon.setImageDrawable(mIconNotDownloaded);

				            // Show a message to the user. For instance if it wasn't possible to download an attachment better than silently failing.
				            String errStr = ((StargateApp)getApplication()).GetErrorStringToDisplay(syncError, (String)msg.obj);
					        if (errStr != null)
					        {
					            Toast.makeText(AttachmentView.this, errStr, Toast.LENGTH_LONG).show();
					        }
		    			}
		    			
	    			
					
						// if this was the one requested to be auto launched it is now time to open the attachment
						// if it was the only one to be downloaded
						if (syncError == 0 && mDownloadSessionList.size() == 0 && canLaunchAttachment &&
								(downloadInfo.canAutoLaunch || downloadInfo.canAutoSave))
						{
							// get the decoded location, mime type to pass on to the OpenAttachment();
					        String devicePath = null;
			                String contentType = null;
			                String displayName = null;

							Cursor row = mMessageDbHelper.fetchAttachment(downloadInfo.attachmentRowId);
		                
			                try {
			                   	if (row != null)
			                   	{
									if (row.getCount() > 0)
			                    	{
										devicePath = row.getString(row.getColumnIndex("device_path"));
										contentType= row.getString(row.getColumnIndex("content_type"));
										displayName= row.getString(row.getColumnIndex("display_name"));
			        				}
			                   	}
			            	} finally {
			            		if (row != null) {
			           				row.close();
			           			}
			            	}
			                
			                // The file is rechecked from the database row, since the download only
			                // counts when a non-empty file exists at the stored path.
			                if (devicePath != null && !devicePath.equals("")){
		                		File attachment = new File(devicePath);
			                	
		                		if (attachment != null && attachment.exists() && attachment.length() > 0)
		                		{	                   		

									if (downloadInfo.canAutoLaunch) {
										OpenAttachment(downloadInfo.attachmentRowId, contentType, displayName, ATTACHMENT_OPEN_ATTEMPT_INITIAL);
									}
									else if (downloadInfo.canAutoSave) {
										
										if (canSaveWithDocsToGo()) {
											saveWithDocsToGo(downloadInfo.attachmentRowId, displayName, contentType);
										}
										else {
											mPendingSaveAttachmentRowId = downloadInfo.attachmentRowId;
											saveDocumentAs(displayName, null);
										}
									}
									
		                		}
			                }
						}
		    			
						
						// Requeries the list after every finished session, which also finishes the
						// activity if the message no longer has attachments.
						AquireAttachmentIterator();
					}
            	}
                break;
              	
            case UPDATE_PROGRESS_MSG:
            	{
        		    // arg1 is the total size, arg2 the bytes received and obj the row's
        		    // ViewHolder; for example, 100 of 400 bytes sets the bar to 25.
        		    if (msg.obj != null) {
        		    	if (msg.arg1 > 0) {
        		    		((ViewHolder)msg.obj).progress.setIndeterminate(false);
        		    		((ViewHolder)msg.obj).progress.setProgress((int)((msg.arg2*100L)/msg.arg1));
        		    	}
        		    	SetDataSizeTextView(((ViewHolder)msg.obj).data_size, msg.arg1, msg.arg2);        		    
        		    }
            	}
                break;
            	
            default:
                super.handleMessage(msg);
            }
        }
    };     



}
