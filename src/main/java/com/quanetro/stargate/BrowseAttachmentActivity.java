/*
 * Shows a list of attachment sources (pictures, videos, audio, capture, other files and the
 * GET_DTG entry) and starts whichever one the user taps. onCreate probes each source with
 * confirmIntentAvailableForListItem and lists only those that can run, keeping a
 * row-to-request-code map in mChoiceListIDs. onListItemClick builds the matching intent and starts
 * it for result. onActivityResult passes the picked result back to this activity's caller, adding
 * the file Uri for captured images, then finishes unless the user cancelled. The captured image
 * name is kept in a field and saved in the instance state so it survives recreation while the
 * camera is open.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BrowseAttachmentActivity extends ListActivity 
{
	/**
	 * Request codes double as list positions 0 to 7. getListItemText, the probe loop and
	 * onListItemClick all rely on these exact values.
	 */
	private static final int GET_AUDIO = 5;
	private static final int CAPTURE_AUDIO = 6;
	private static final int GET_IMAGE = 1;
	private static final int CAPTURE_IMAGE = 2;
	private static final int GET_VIDEO = 3;
	private static final int CAPTURE_VIDEO = 4;
	private static final int GET_OTHER_FILES = 7;
	
	private static final int GET_DTG = 0;
	 
	/**
	 * Must be one more than the largest request code so the probe loop covers every position.
	 */
	private static final int LIST_ITEM_COUNT = 8;
	private List<String> mChoiceList;
	/**
	 * Maps a visible row to its request code. If CAPTURE_IMAGE (2) is unavailable, the rows become
	 * 0→0, 1→1, 2→3, 3→4 and so on.
	 */
	private int[] mChoiceListIDs;
	/**
	 * Set during the probe loop in onCreate and read in onListItemClick. It is recomputed on every
	 * onCreate rather than saved.
	 */
	private boolean mHUAWEIUseBasicOther = false;
	
	
	/**
	 * Name of the file the camera writes into. It is set when capture starts and read in
	 * onActivityResult.
	 */
	private String mCaptureImageName = null;
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Restores the pending capture file name so onActivityResult can still find the file if
        // this activity was destroyed while the camera app ran.
        if (savedInstanceState != null)
        	mCaptureImageName = savedInstanceState.getString("mCaptureImageName");
        
        mChoiceList = new ArrayList<String>();
        mChoiceListIDs = new int[LIST_ITEM_COUNT];
        
        // The count of rows filled so far is the next free slot in mChoiceListIDs. The array has
        // LIST_ITEM_COUNT slots, so it cannot overflow.
        for(int looper=0;  looper < LIST_ITEM_COUNT; looper ++) 
        {
        	if (confirmIntentAvailableForListItem(looper))
        	{
        		mChoiceListIDs[mChoiceList.size()] = looper;
        		mChoiceList.add(getListItemText(this, looper));		
        	}
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.browse_attachment, R.id.browse_attachment_text_view, mChoiceList); 
        this.setListAdapter(adapter);
        final ListView listView = getListView();    
        // Forces a white background. Cache colour hint 0 stops the list drawing a different colour
        // while scrolling.
        listView.setBackgroundColor(0xffffffff);
        listView.setCacheColorHint(0);
        
      } 
    /**
     * Returns the label for a request code. Any position outside 0 to 7 falls through the switch
     * and yields null.
     */
    public static String getListItemText(Context context, int position)
    {
    	String text = null;
    	
    	switch (position)
    	{
    		case 0: text = context.getString(R.string.STR_DOCS_TO_GO_PREMIUM_EDITION); break;
    		case 1: text = context.getString(R.string.add_attachment_list_item_pictures); break;
    		case 2: text = context.getString(R.string.add_attachment_list_item_capture_picture); break;
    		case 3: text = context.getString(R.string.add_attachment_list_item_videos); break;
    		case 4: text = context.getString(R.string.add_attachment_list_item_capture_video); break;
    		case 5: text = context.getString(R.string.add_attachment_list_item_audio); break;
    		case 6: text = context.getString(R.string.add_attachment_list_item_record_audio); break;
    		case 7: text = context.getString(R.string.add_attachment_list_item_other_files); break;
    	}
    	
    	return text;
    }
    
    
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate. The value may be null if no capture has started.
		outState.putString("mCaptureImageName", mCaptureImageName);
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) 
	{ 
		super.onConfigurationChanged(newConfig); 
	}  

    
	/**
	 * Decides whether a list entry is shown. GET_DTG is always shown; every other entry is tested
	 * by resolving a representative intent with StargateApp.canIUseThisIntent. The intents mirror
	 * those built in onListItemClick, so an entry appears only if its launch should resolve.
	 */
	private boolean confirmIntentAvailableForListItem(int positionIndex)
	{
		boolean rv = false;
		Intent testIntent = null;
		
		switch(positionIndex)
		{
			// Picks the audio picker component with the same device and build-type tests used in
			// onListItemClick. When the isHuaweiDevice or build-type-2 branch finds no
			// MusicPicker, it probes TrackBrowserActivity instead.
			case GET_AUDIO:{
				
				{
					testIntent = new Intent(Intent.ACTION_GET_CONTENT);
					testIntent.setType("vnd.android.cursor.dir/track");
					
					// build type 10: Sony Ericsson
					if((StargateApp.isSEMCDevice()) || (Preferences.getBuildType(getBaseContext()) == 10))
					{//	use the Sony Ericsson specific intent
						
					
					  testIntent.setComponent(new ComponentName("com.sonyericsson.music","com.sonyericsson.music.picker.MusicPickerActivity"));
					}
					else
					{// build type 2: Huawei
					 if((!StargateApp.isHuaweiDevice()) && (Preferences.getBuildType(getBaseContext()) != 2))
					 {
						 testIntent.setComponent(new ComponentName("com.android.music","com.android.music.MusicPicker"));
					 }
					 else
					 {// check for the music picker, if it does not exist, fall back to the track browser
						testIntent.setComponent(new ComponentName("com.android.music","com.android.music.MusicPicker"));
					    boolean isAvail = StargateApp.canIUseThisIntent(this, testIntent);
						
						rv = false;
					
						if(!isAvail) 
						{
							testIntent = new Intent(Intent.ACTION_GET_CONTENT);
							testIntent.setType("vnd.android.cursor.dir/track");
							testIntent.setComponent(new ComponentName("com.android.music","com.android.music.TrackBrowserActivity"));
						}
					 }
							
						
					}
								
				}break;
				
				
			} 
			case GET_IMAGE:{
				testIntent = new Intent(Intent.ACTION_GET_CONTENT);
			    testIntent.setType("image/*");
			    testIntent.addCategory(Intent.CATEGORY_OPENABLE);
			}break;
			case GET_VIDEO:{
				testIntent = new Intent(Intent.ACTION_GET_CONTENT);
			    testIntent.setType("video/*");
			    testIntent.addCategory(Intent.CATEGORY_OPENABLE);
			}break;
			// On the ordinary path the entry is shown without a probe: the break leaves testIntent
			// null, so rv stays true.
			case GET_OTHER_FILES:
			{ if((!StargateApp.isHuaweiDevice()) && (Preferences.getBuildType(getBaseContext()) != 2))
			 {
				 rv = true;
				 break; 
			 }
			 else
				 
			 {// HUAWEI uses a proprietary intent, need to test if exists, revert to _BASIC_ version if not.
				 testIntent = new Intent(Intent.ACTION_PICK);
				 testIntent.setType("filemanager.dir/*");
				 // If the proprietary pick intent resolves, testIntent is cleared so the final
				 // check at the end of the method does not overwrite rv. Otherwise the generic
				 // any-type chooser is probed and mHUAWEIUseBasicOther makes onListItemClick use
				 // it too.
				 rv = StargateApp.canIUseThisIntent(this, testIntent);
				 testIntent=null;
				 if (!rv)
				 {
					 mHUAWEIUseBasicOther= true;
				     testIntent = new Intent(Intent.ACTION_GET_CONTENT);
				     testIntent.setType("*/*");
				     testIntent.addCategory(Intent.CATEGORY_OPENABLE);
				   }
			 }
				
			}
			break;
			case CAPTURE_IMAGE:
			{
				testIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				
			}
			break;
			case CAPTURE_VIDEO:
			{
				testIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);	
			}
			break;
			case CAPTURE_AUDIO:{

			    //com.android.soundrecorder
				testIntent = new Intent(Intent.ACTION_GET_CONTENT);
				testIntent.setType("audio/amr");
			    testIntent.addCategory(Intent.CATEGORY_OPENABLE);
			    testIntent.setComponent(new ComponentName("com.android.soundrecorder","com.android.soundrecorder.SoundRecorder"));
					
			}
			break;
			case GET_DTG:
				rv = true;
				break;
		}
		
		 // Single availability test for every case that left an intent behind. Cases that set rv
		 // directly leave testIntent null.
		 if(testIntent!=null) rv = StargateApp.canIUseThisIntent(this, testIntent);
		 
		
		return rv;
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	Intent i = null;
    	// Translates the tapped row back to its request code, which is also passed to
    	// startActivityForResult.
    	switch(mChoiceListIDs[position])
    	{	
    		case GET_DTG: 
    		{
    			i = new Intent(Intent.ACTION_GET_CONTENT);
    		    
    		   /*
    			* For now, the "*"/"*" type is used. 
    			**/
    			
    		    i.setType("*/*");
    		    
    	      
    			
    			i.addCategory(Intent.CATEGORY_OPENABLE);
    			// Restricting the intent to one package means the only failure is that this
    			// package is missing. That failure is caught below and shows the download dialog
    			// instead.
    			i.setPackage("com.quanetro.docstogo");
    			try {
    				startActivityForResult(i, GET_DTG);
    			} catch (ActivityNotFoundException e) {
    				// Show a marketing dialog saying they should consider upgrading to DTG.
    				displayDocsToGoMarketingMessage();
    				
    			}
    			break;
    			
    		}
    		case GET_IMAGE: {
    			i = new Intent(Intent.ACTION_GET_CONTENT);
        		
    			i.setType("image/*");
    			i.addCategory(Intent.CATEGORY_OPENABLE);
    			
    			
    			Intent attachmentIntent = Intent.createChooser(i, this.getString(R.string.add_attachment_action_title));
    			startActivityForResult(attachmentIntent, GET_IMAGE);
    			break;
    		}
    		
    		case GET_VIDEO: {
    			i = new Intent(Intent.ACTION_GET_CONTENT);
    			i.setType("video/*");
    			i.addCategory(Intent.CATEGORY_OPENABLE);
    			
    			
    			Intent attchmebtIntent = Intent.createChooser(i,this.getString(R.string.add_attachment_action_title) );
    			startActivityForResult(attchmebtIntent, GET_VIDEO);
    			
    			break;
    		}
    		case GET_AUDIO:{
    			
    			
    			i = new Intent(Intent.ACTION_GET_CONTENT);
    			i.setType("vnd.android.cursor.dir/track");
    			
    			// build type 2: Huawei
    			if((StargateApp.isHuaweiDevice()) || (Preferences.getBuildType(getBaseContext()) == 2))
    			{// use the music picker if available, otherwise the track browser
    				Intent testIntent = new Intent(Intent.ACTION_GET_CONTENT);
    				testIntent.setType("vnd.android.cursor.dir/track");
    				testIntent.setComponent(new ComponentName("com.android.music","com.android.music.MusicPicker"));
    				boolean isAvail = StargateApp.canIUseThisIntent(this, testIntent);
    				
    				if(isAvail) i.setComponent(new ComponentName("com.android.music","com.android.music.MusicPicker"));
    				else 		i.setComponent(new ComponentName("com.android.music","com.android.music.TrackBrowserActivity"));
    				
    			}
    			// build type 10: Sony Ericsson
    			else if((StargateApp.isSEMCDevice()) || (Preferences.getBuildType(getBaseContext()) == 10))
    			{	
    			  i.setComponent(new ComponentName("com.sonyericsson.music","com.sonyericsson.music.picker.MusicPickerActivity"));
    			}
    			else
    			{
    			   i.setComponent(new ComponentName("com.android.music","com.android.music.MusicPicker"));
    			}
    			
    			startActivityForResult(i, GET_AUDIO);
    			break;
    		}
    		case CAPTURE_IMAGE:{
    			// generate a temporary file name
    			// for image capture, we need to pass this file name in an intent
    			// filename format is: "yyyy-MM-dd-kk-mm-ss.jpg";
    			 Intent imageCaptureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    			 
    			 // The file name comes from the current time, so each capture gets a new name
    			 // unless two start within the same second. The delete below removes any leftover
    			 // file of that name.
    			 String timeStamp = DateFormat.format("yyyy-MM-dd-kk-mm-ss", System.currentTimeMillis()).toString();
    			 mCaptureImageName = timeStamp + ".jpg";
    			 File f = getFileStreamPath(mCaptureImageName);
    			 f.delete();
    			 FileOutputStream fos = null;
					try {
						// the capturing app has to be able to write to this file
						fos = openFileOutput(mCaptureImageName, Context.MODE_WORLD_WRITEABLE);
					} catch (FileNotFoundException e) {
						if (fos != null)
							try {
								fos.close();
							} catch (IOException e1) {}
					} finally {
						if (fos != null) 
							try {
						fos.close();
							} catch (IOException e) {}}
					
					 // EXTRA_OUTPUT makes the camera save into this file. The result data may
					 // therefore carry no image, which onActivityResult makes up for.
					 imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getFileStreamPath(mCaptureImageName)));
					 Intent chooser = Intent.createChooser(imageCaptureIntent,this.getString(R.string.add_attachment_action_title));
					 startActivityForResult(chooser, CAPTURE_IMAGE);
    			
    			break;
    		}
    		
    		case CAPTURE_VIDEO:
    		{
    			Intent videoCapture = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
    			startActivityForResult(videoCapture, CAPTURE_VIDEO);
    			break;
    		}
    		case CAPTURE_AUDIO:{

			    //com.android.soundrecorder
    			i = new Intent(Intent.ACTION_GET_CONTENT);
    			i.setType("audio/amr");
    		    i.addCategory(Intent.CATEGORY_OPENABLE);
    		    i.setComponent(new ComponentName("com.android.soundrecorder","com.android.soundrecorder.SoundRecorder"));
    			startActivityForResult(i, CAPTURE_AUDIO);
    			
    			break;
    		}
    		case GET_OTHER_FILES:
    		{	
    			// Uses the proprietary pick intent only on the isHuaweiDevice or build-type-2
    			// path, and only when the probe found it. Otherwise it opens the generic chooser
    			// for any openable file.
    			if(!mHUAWEIUseBasicOther && ((StargateApp.isHuaweiDevice() || (Preferences.getBuildType(getBaseContext()) == 2))))
    			{
    				Intent intent = new Intent(Intent.ACTION_PICK);
    				intent.setType("filemanager.dir/*");
    				startActivityForResult(intent,GET_OTHER_FILES);
    			}
    			else
    			{
    			  i = new Intent(Intent.ACTION_GET_CONTENT);
   			      i.setType("*/*");
   			      i.addCategory(Intent.CATEGORY_OPENABLE);
   			      Intent attachmentIntent = Intent.createChooser(i, this.getString(R.string.add_attachment_action_title));
   			      startActivityForResult(attachmentIntent, GET_OTHER_FILES);
    				
    			}
    			break;
    		}
    		
    	}
    }
    
    
    /**
     * Shows a dialog whose WebView holds a download link built from the URL stored in the
     * StargatePrefs preferences.
     */
    private void displayDocsToGoMarketingMessage(){

		Dialog mktMessageDialog = new Dialog(this) {
           
        	// The close button is looked up here, after setContentView below has supplied the
        	// layout that contains it.
        	@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				
				
				/** Button click listener **/
				Button okButton = (Button) findViewById(R.id.dtg_mkt_msg_close_button_id);
				
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
						
					}
				});
			}
        };
		
        // The content view must be set before findViewById so the WebView lookup below returns the
        // view from this layout.
        mktMessageDialog.setContentView(R.layout.docs_to_go_marketing_message_layout);
        mktMessageDialog.setTitle(R.string.dtg_mkt_msg_title);
        
        /** Download link using WebView **/
        WebView wv = (WebView)mktMessageDialog.findViewById(R.id.dtg_mkt_msg_download_webview_id);
       
        String downloadText = this.getString(R.string.dtg_mkt_msg_link_text);
        /** get the download URL from preferences */
        SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
        String dtgDownloadURL = BrowserLaunch.GetDTGDownloadURL(prefs);
        String urlText = "<a href=\"" + dtgDownloadURL + "\">" + downloadText + "</a>";
        wv.getSettings().setDefaultFontSize(20);
        // The null base URL means the page has no origin of its own. The link target comes only
        // from dtgDownloadURL.
        wv.loadDataWithBaseURL(null, "<html><body><p>" + urlText + "</p></body></html>", "text/html", "utf-8", null);
        wv.setBackgroundColor(0xffffffff); 
        
        mktMessageDialog.show();
        
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Forwards the picker's result code and data unchanged to whoever started this activity.
		// The image-capture case below replaces it.
		this.setResult(resultCode, data);
		
		 if(Activity.RESULT_OK == resultCode)
    	 {
    	   if(CAPTURE_IMAGE == requestCode)
    	   {
    		  // The camera may return null data when EXTRA_OUTPUT was supplied, so a fresh Intent
    		  // is created to carry the file Uri and the temporary file name.
    		  if(data == null) data = new Intent();
    		  Uri uri = Uri.fromFile(getFileStreamPath(mCaptureImageName));
    		  data.setData(uri); 
    		  data.putExtra("com.quanetro.stargate.TempFile", mCaptureImageName);
    		  this.setResult(resultCode, data);
    		  
    	   }
    	  
    	   
    	 }
    
		 // Any outcome other than cancel closes this activity and returns the result. A cancel
		 // keeps the list open so the user can pick another source.
		 if(Activity.RESULT_CANCELED != resultCode)  finish();

		
	}
    
    
}
