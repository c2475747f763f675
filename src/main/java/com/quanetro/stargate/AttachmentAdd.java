/*
 * Lets the user list, add, view and remove the attachments of one stored message, identified by a
 * parent row id. onCreate takes that id from saved state or the launching intent and may import a
 * shared stream at once; it then sets an adapter that reads rows from the cursor held in
 * mAttachmentIterator, which onResume and AquireAttachmentIterator refresh. Tapping a row opens a
 * dialog to view the file, which is copied to external storage and handed to a viewer, or to
 * remove it. The options menu, and an empty list, launch a picker whose result goes through
 * onActivityResult into AddAttachmentToMessage, which checks size and storage limits before
 * storing the data through the message database helper.
 */
package com.quanetro.stargate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AttachmentAdd extends ListActivity {

    /**
     * Set to true when a picker is launched and cleared when its result arrives, so the empty
     * placeholder row in getView does not launch the picker again each time it is redrawn.
     */
    private boolean mWaitingForBrowseAttachmentResult;

    /**
     * Menu item id; it has the same value as ATTACHMENT_ACTION_DIALOG, but menu ids and dialog ids
     * are matched in separate places.
     */
    private static final int ADD_ATTCHMENT_MENU_ID	          =  Menu.FIRST;

    private MessageDbAdapter	mMessageDbHelper                  = null;
    private Cursor		      mAttachmentIterator	            = null;
    /**
     * A Long so that null can mean no parent id was found; onCreate finishes the activity in that
     * case.
     */
    private Long		        mParentMessageRowId	            = null;
    /**
     * Set by onListItemClick from the adapter's item id, which is the attachment row id. The
     * dialog listeners read it when clicked.
     */
    private long		        mSelectedAttachmentId           = 0;
    private final int 			ATTACHMENT_ACTION_DIALOG	      = Menu.FIRST;
    private final int 			ATTACHMENT_REMOVE_CONFIRM_DIALOG  = Menu.FIRST + 1;

    /**
     * Request code shared by both picker launches in AddAttachment and matched in
     * onActivityResult.
     */
    private final int			INTENT_REQUEST_CODE_ADD_ATTACHMENT = 1;


    @Override
    protected void onListItemClick(ListView l, View v, int position,
		    long id) {
	    // With no attachments the list shows one placeholder row whose id is its position, 0, so
	    // this count check stops that row from opening the dialog.
	    if (mAttachmentIterator != null && mAttachmentIterator.getCount() > 0) {
		    mSelectedAttachmentId = id;
		    // showDialog builds the dialog once through onCreateDialog and then reuses it; the
		    // listeners read mSelectedAttachmentId at click time, so the reused dialog acts on the
		    // current row.
		    showDialog(ATTACHMENT_ACTION_DIALOG);
	    }
    }

    public void OpenAttachment(String path, String contentType, String fileName)
    {
        try
        {
            // Copy the file to the SDCard to the RoadSync attachment directory.
            // If an exact match of the file exists already, use that file
            // instead of copying a new one. Put the file name in the intent.
            File attachFile = copyFileToSDCard(path, fileName);
            // copyFileToSDCard returns null when the stored file is missing or empty; then nothing
            // is launched and no message is shown.
            if (attachFile != null)
            {
                // Send an intent to open the file.
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                
                //  Set the correct file Content-Type so Android can launch the associated activity 
                if (contentType != null)
                    intent.setDataAndType(Uri.fromFile(attachFile), contentType);
                else
                    intent.setData(Uri.fromFile(attachFile));
    
                startActivity(intent);
            }
        } 
        catch(IOException e)
        {
            // Failures while copying, such as a directory or file that cannot be created, land
            // here and show the exception's own message.
            Toast.makeText(
                    this, 
                    e.getLocalizedMessage(), 
                    Toast.LENGTH_LONG).show();
        }
        catch(Exception e)
        {
            /* Activity Not Found Exception */
            if (e instanceof ActivityNotFoundException)
            {
                // A missing viewer app gets its own message. Other failures when opening show a
                // general failure message.
                final Toast toast = Toast.makeText(this, R.string.attachment_app_not_found, Toast.LENGTH_SHORT);
                toast.show(); 
            }
            else
            {
                Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns a file in the fixed attachments directory holding a copy of sPhoneFile, named from
     * displayName, or null when the source is missing or has zero bytes. An existing file of the
     * same length is reused without copying; otherwise numbered names are tried, e.g. "report.pdf"
     * in use with another length gives "report1.pdf", then "report2.pdf", and "notes" gives
     * "notes1".
     */
    protected File copyFileToSDCard(String sPhoneFile, String displayName) throws FileNotFoundException, IOException
    {
        File attachFile = null;
        File phoneFile = new File(sPhoneFile);
        if (phoneFile.exists() && phoneFile.length() > 0)
        {
            boolean newFile = true;
            String validName = validateFileName(displayName);
            StringBuilder sAttachFile = new StringBuilder();
            sAttachFile.append("/sdcard/roadsync/.attachments/");
            sAttachFile.append(validName);

            File attachFileDir = new File("/sdcard/roadsync/.attachments/");
            // Creates the directory tree when absent; when it already exists this does nothing.
            attachFileDir.mkdirs();
            
            int i = 0;
            attachFile = new File(sAttachFile.toString());
            // Equal length is the only test for treating an existing file as the same attachment;
            // contents are not compared.
            if (attachFile.exists() && attachFile.length() == phoneFile.length())
                newFile = false;
            else if (attachFile.exists())
            {
                do
                {
                    // Put a counter before the extension (or at the end) of the file name.
                    i++;
                    sAttachFile.delete(0, sAttachFile.length());
                    sAttachFile.append("/sdcard/roadsync/.attachments/");
                    sAttachFile.append(validName);
                    // The dot must follow the last slash, so the dot in the ".attachments"
                    // directory name is never taken as the extension.
                    int slashPos = sAttachFile.lastIndexOf(String.valueOf('/'));
                    int dotPos = sAttachFile.lastIndexOf(String.valueOf('.'));
                    if (dotPos > slashPos)
                        sAttachFile.insert(dotPos, i);
                    else
                        sAttachFile.append(i);
                    attachFile = new File(sAttachFile.toString());
                    if (attachFile.exists() && attachFile.length() == phoneFile.length())
                    {
                        newFile = false;
                        break;
                    }
                } while (attachFile.exists() );
                // When a same-length match was found the file already exists, so createNewFile
                // just returns false.
                attachFile.createNewFile();
            }
            else
                attachFile.createNewFile();

            if (newFile)
            {
                // Copies in blocks of at most 64 KiB, with a smaller buffer for smaller files;
                // e.g. 150000 bytes are requested as 65536, 65536 and 18928.
                int totalBytes = (int)phoneFile.length();
                int blockSize = Math.min(64 * 1024, totalBytes);
                byte[] fileBuf = new byte[blockSize];
                FileInputStream phoneFileStream = new FileInputStream(phoneFile);
                FileOutputStream attachFileStream = null;
                try
                {
                attachFileStream = new FileOutputStream(attachFile);
                do
                {
                    int actualRead = phoneFileStream.read(
                            fileBuf, 
                            0, 
                            Math.min(totalBytes, 64 * 1024));
                    attachFileStream.write(fileBuf, 0, actualRead);
                    // Subtracting the count actually read keeps the loop correct when read returns
                    // fewer bytes than requested.
                    totalBytes -= actualRead;
                }
                while (totalBytes > 0);

                }
                finally
                {
                    // The nested finally closes the output stream even when closing the input
                    // stream throws.
                    try
                    {
                        phoneFileStream.close();
                    }
                    finally
                    {
                        if (attachFileStream != null)
                            attachFileStream.close();
                    }
                }
            }
        }

        return attachFile;
    }

    /**
     * Returns displayName with each of \ / : * ? > < | " replaced by an underscore and a leading
     * dot turned into an underscore, so the result has no path separators and does not start with
     * a dot; an empty name becomes "attachment". For example ".a/b?.txt" becomes "_a_b_.txt".
     */
    private String validateFileName(String filename)
    {
        StringBuilder newFileName = new StringBuilder();
        boolean startsWithDot = false;
        if (filename.length() == 0)
        {
            newFileName.append("attachment");
        }
        else
        {
            // if filename starts with a dot then replace the dot with underscore
            if (filename.indexOf('.') == 0)
            {
                startsWithDot = true;
            }
            if (filename.indexOf('\\') != -1)
            {
                filename = filename.replace('\\', '_');
            }
            if (filename.indexOf('/') != -1)
            {
                filename = filename.replace('/', '_');
            }
            if (filename.indexOf(':') != -1)
            {
                filename = filename.replace(':', '_');
            }
            if (filename.indexOf('*') != -1)
            {
                filename = filename.replace('*', '_');
            }
            if (filename.indexOf('?') != -1)
            {
                filename = filename.replace('?', '_');
            }
            if (filename.indexOf('>') != -1)
            {
                filename = filename.replace('>', '_');
            }
            if (filename.indexOf('<') != -1)
            {
                filename = filename.replace('<', '_');
            }
            if (filename.indexOf('|') != -1)
            {
                filename = filename.replace('|', '_');
            }
            if (filename.indexOf('\"') != -1)
            {
                filename = filename.replace('\"', '_');
            }
    
            newFileName.append(filename);
            
            if (startsWithDot)
            {
                // The leading dot is replaced after the other substitutions, on the built string,
                // so the flag taken before them still points at the first character.
                newFileName.replace(0, 1, "_");
            }
        }

        return newFileName.toString();
    }

    protected void AddAttachment() {
        // Set before launching so a list redraw during the picker does not start a second one.
        mWaitingForBrowseAttachmentResult = true;

        // When the build type is 5 the system ACTION_GET_CONTENT chooser offers any openable file
        // type; otherwise the app's own BrowseAttachmentActivity is used. Both report back to
        // onActivityResult with the same request code.
        if (Preferences.getBuildType(getBaseContext()) != 5)
        {
            // Launch the BrowseAttachmentActivity
            Intent intent = new Intent(this,BrowseAttachmentActivity.class);
            intent.setAction("android.intent.action.VIEW");
            startActivityForResult(intent, INTENT_REQUEST_CODE_ADD_ATTACHMENT);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*"); 
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            Intent fileIntent = Intent.createChooser(intent, getString(R.string.add_attachment_action_title));

            startActivityForResult(fileIntent, INTENT_REQUEST_CODE_ADD_ATTACHMENT);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	    // Builds the view/remove dialog and the removal confirmation; any other id returns null.
	    Dialog dialog = null;
	    switch(id) {
	    case ATTACHMENT_ACTION_DIALOG:
		    dialog = new AlertDialog.Builder(AttachmentAdd.this)
		    .setTitle(R.string.attachment_view_remove_dialog)
		    .setItems(R.array.attachment_view_remove_items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				    // The indices follow the order of the attachment_view_remove_items array: 0
				    // views the file and 1 asks to confirm removal.
				    if (which == 0) {
						/* View Attachment */
						Cursor attachment = null;

						try {
						    attachment = mMessageDbHelper.fetchAttachment(mSelectedAttachmentId);
						    if (attachment != null)
						    {
						        if(attachment.getCount() > 0) {
						            // The columns are read without moving the cursor, so
						            // fetchAttachment must return it already on the row.
						            String path = attachment.getString(attachment.getColumnIndex("device_path"));
						            String contentType = attachment.getString(attachment.getColumnIndex("content_type"));
						            String fileName = attachment.getString(attachment.getColumnIndex("display_name"));
						    
						            OpenAttachment(path, contentType, fileName);
						        }
						    }
						}
						finally
						{
						    // The cursor is closed whether or not opening the file succeeded;
						    // OpenAttachment handles its own exceptions.
						    if (attachment != null)
						        attachment.close();
						}
				    }
				    else if (which == 1) {
					    showDialog(ATTACHMENT_REMOVE_CONFIRM_DIALOG);
				    }
			    }
		    })
		    .create();

		    break;
	    case ATTACHMENT_REMOVE_CONFIRM_DIALOG:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.attachment_remove_confirm_title)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Attachment Confirmed
					try	{
						/* Remove Attachment */
						mMessageDbHelper.removeAttachment(mParentMessageRowId, mSelectedAttachmentId);
						// Forcing closes the old cursor and fetches a new one, and
						// onContentChanged then makes the list redraw without the removed row.
						AquireAttachmentIterator(true);
						onContentChanged();
					}
					catch (Exception e) { // Log exception
						((StargateApp)getApplication()).logV(1, 
							0, 
							2, 
							"Failed to remove attachment : " + e.getMessage());
						((StargateApp) getApplication()).getLog().log(1, 0, 0, 2,
							e.getStackTrace());
						// Any failure in the removal or the refresh is logged and shown as a
						// general failure message, and the dialog still closes.
						Toast.makeText(AttachmentAdd.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
					}
				}})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
			break;
		default:
		}
		return dialog;
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // A single option, which starts AddAttachment.
        menu.add(0, ADD_ATTCHMENT_MENU_ID, 0, R.string.menu_add_attachment)
        .setIcon(R.drawable.attachment_add_48x48);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int panelId, MenuItem item){
        boolean handled = true;

        switch (item.getItemId()) {        

        case ADD_ATTCHMENT_MENU_ID:
            AddAttachment();
            break;

        default :
            // Items this activity does not handle go to the framework so they keep their default
            // behavior.
            handled = super.onMenuItemSelected(panelId, item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == INTENT_REQUEST_CODE_ADD_ATTACHMENT)
        {
            // Cleared on any result for this request code, including a cancel, so the placeholder
            // row may launch the picker again.
            mWaitingForBrowseAttachmentResult = false;
        }

        // A cancelled picker usually returns null data and falls to the else branch below.
        if (data != null && requestCode == INTENT_REQUEST_CODE_ADD_ATTACHMENT)
        {
            Uri uri = data.getData();
            // The result's own type is passed as a fallback when the content resolver does not
            // report one.
            final String mimeType = data.getType();
            AddAttachmentToMessage(mParentMessageRowId, uri, mimeType);

            // Check if temporary file exists for attachment and delete it.
            if(data.hasExtra("com.quanetro.stargate.TempFile")) {
                // The picker may leave a temporary copy in the app's private files directory; it
                // is deleted only after AddAttachmentToMessage has read its content.
                File file = getFileStreamPath(data.getStringExtra("com.quanetro.stargate.TempFile"));
                file.delete();
            }

            AquireAttachmentIterator(true);
            onContentChanged();
        }
        else 
        {
            // Refreshes without forcing; if the message still has no attachments the screen
            // closes, so cancelling the picker from an empty list leaves the activity.
            AquireAttachmentIterator(false);

            if (mAttachmentIterator != null && mAttachmentIterator.getCount() == 0) {
                // Closed and set to null before finish so onDestroy does not close the same cursor
                // again.
                mAttachmentIterator.close();
                mAttachmentIterator = null;
                finish();
            }
        }
    }


    /**
     * Finds the display name, size and MIME type for uri, checks them against the size limit and
     * free storage, then creates an attachment row and streams the data into it; each database
     * call uses mParentMessageRowId. Failures are logged and reported with a toast.
     */
    protected void AddAttachmentToMessage(long messageId, Uri uri, String type)
    {
        ContentResolver cr = getContentResolver();
        InputStream inputStream = null;
        SharedPreferences prefs = getBaseContext().getSharedPreferences("StargatePrefs", 0);

        try {
            /* Query the contentResolver */
            Cursor metaData = null;
            int sizeBytes = 0;
            String displayName = null;
            // Only DISPLAY_NAME is requested; providers that do not supply it leave displayName
            // null.
            metaData = cr.query(uri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);

            if (metaData != null) {
                try {
                    metaData.moveToFirst();
                    if (!metaData.isAfterLast()) {
                        int colIndex = metaData.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        if (colIndex >= 0) {
                            displayName = metaData.getString(colIndex);
                        }
                    }
                } finally {
                    metaData.close();
                }
            }

            inputStream = cr.openInputStream(uri);
            // A FileInputStream reports its exact size through its channel; any failure there
            // leaves 0 and falls back to available().
            if (inputStream instanceof FileInputStream) {
                try {
                    sizeBytes = (int)((FileInputStream)inputStream).getChannel().size();
                } catch (Throwable t) {
                }
            }
            // available() can also be 0 for streams of unknown length, so the limit check below
            // then counts the new file as 0 bytes.
            if (sizeBytes == 0) {
                // Try available - will only return > 0 if it knows file size 
                sizeBytes = inputStream.available();
            }
            
            if (displayName == null) {
                // getLastPathSegment returns the decoded segment, which can hold a '/' that was
                // encoded in the Uri; only the text after the last one is kept.
                String uriStr = uri.getLastPathSegment();
                int idx = uriStr.lastIndexOf('/');
                if (idx >= 0)
                    uriStr = uriStr.substring(idx + 1);
                displayName = uriStr;
            }
            
            // MIME type order: the content resolver, then the caller's type, then the file
            // extension, e.g. "photo.jpg" gives "image/jpeg".
            String mimeType = cr.getType(uri);
            if (mimeType == null)
                mimeType = type;

            // If there is no mime type provided, try to figure it out via
            // the filename extension.
            if (mimeType == null) {
                MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                String uriStr = uri.getLastPathSegment();
                if (uriStr != null) {
                    int idx = uriStr.lastIndexOf('.');
                    String fileExtension = null;
                    // idx > 0 means a name that only starts with a dot, such as ".profile", is not
                    // treated as having an extension.
                    if (idx > 0) {
                        fileExtension = uriStr.substring(idx + 1);

                        if ((fileExtension != null) && mimeMap.hasExtension(fileExtension)) {
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);    
                        }
                    }
                }
            }
            
            // The setting is stored as a string, and only "1" enables the external storage check.
            Boolean bAddToSDCard = prefs.getString("save_email_to_sd_card", "0").equals("1");
            
            Environment.getDataDirectory();
            
            File file = null;
            // External free space is queried only when that setting is on; otherwise it stays 0
            // and its clause below is skipped.
            long externalBytes = 0, internalBytes = StargateApp.getAvailableInternalStorage();
            if (bAddToSDCard) {
                file = Environment.getExternalStorageDirectory();
            } 

            if (file != null) {
                externalBytes = StargateApp.getAvailableExternalStorage();
            }

		    int maxSize;

		    // Use the lower size limit when non-trusted certificates are allowed.
		    final Boolean allowNonTrustedCerts = (
		            prefs.getBoolean("allow_nontrusted_cert", false));
		    // The defaults are 2 MiB (2097152 bytes) with non-trusted certificates and 5 MiB
		    // (5242880 bytes) otherwise.
		    if(allowNonTrustedCerts) {
		        maxSize = prefs.getInt("max_send_attach_size_untrusted", 2097152);
		    } else {
		        maxSize = prefs.getInt("max_send_attach_size", 5242880);
		    }

            // Get the aggregate size of all attachments.
            long aggregateAttachmentSize = mMessageDbHelper.getTotalAttachmentsSize(mParentMessageRowId);

            // Make sure that the aggregate size cannot exceed the maximum set in preferences
            // and that the internal or external phone disk can support the new attachment.
            if (((sizeBytes + aggregateAttachmentSize) > maxSize) ||
            		((internalBytes - (sizeBytes + aggregateAttachmentSize)) <= StargateApp.getMinimumRequiredStorage()) ||
            		(bAddToSDCard && ((externalBytes - sizeBytes) <= StargateApp.getMinimumRequiredStorage())))
            {
            	// Only a single file over the limit gets the size message. With a 5242880 limit,
            	// 4000000 bytes already attached and a new 1500000-byte file, the total 5500000 is
            	// rejected but the out-of-storage message is shown.
            	if(sizeBytes > maxSize) {
            		// Log a failure an dispaly msg to the user
            		((StargateApp)getApplication()).logV(1, 0, 2, 
            			"Failed to add attachment.  File size: " + sizeBytes);
            		((StargateApp)getApplication()).logV(1, 0, 2, 
            			"Failed to add attachment.  Size limit: " + maxSize);
            		Toast.makeText(this, R.string.err_low_mem_attachment_add, Toast.LENGTH_LONG).show();
            	} else {
            		// Log a failure an dispaly msg to the user
            		((StargateApp)getApplication()).logV(1, 0, 2, 
            			"Failed to add attachment.  Available space: " + internalBytes);
            		Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_LONG).show();
            	}
            }
            else
            {
                // Holds the new attachment row id; -1 means no row was created.
                long msgId = -1;
                try {
                    msgId = mMessageDbHelper.CreateNewAttachment(
                            mParentMessageRowId, 
                            sizeBytes, 
                            displayName, 
                            mimeType);
                    if (msgId != -1)
                        mMessageDbHelper.saveAttachmentData(msgId, inputStream);
                    else
                        throw new Exception("Failed to create attachment!");
                }
                catch (Exception e) {
                    // Removes the partly written row when saving its data fails, so no empty
                    // attachment remains.
                    if (msgId != -1)
                        mMessageDbHelper.removeAttachment(mParentMessageRowId, msgId);  
                    
                    // Log a failure an dispaly msg to the user
                    ((StargateApp)getApplication()).logV(1, 
                        0, 
                        2, 
                        "Failed to add attachment : " + e.getMessage());
                    ((StargateApp) getApplication()).getLog().log(1, 0, 0, 2,
                        e.getStackTrace());
                    Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                }
            } 

            // Closes the stream on the normal path; the outer catch closes it when an exception
            // skipped this.
            inputStream.close();
        }

        catch(Exception e) {
            // The close here is best effort, and its own failure is ignored so the failure message
            // below is still shown.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
			Log.i("RoadSync 2131230990", e.toString());
			e.printStackTrace();
			Toast.makeText(this, R.string.attachment_add_failed, Toast.LENGTH_SHORT).show();
        }

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent id comes from saved state first, then from the "_id" intent extra.
        // EXTRA_STREAM is only read on a fresh start, so recreating the activity never imports the
        // shared item twice.
        super.onCreate(savedInstanceState);

        Uri incomingUri = null;
        if (savedInstanceState != null) {
            // getLong returns 0 when the key is absent, so the id is then 0 rather than null;
            // AquireAttachmentIterator finishes the activity for ids of 0 or less.
            mParentMessageRowId = savedInstanceState.getLong("_id");    		
        } else {
            // Check if an attachment/image was sent to this activity through the 
            // share menu option in Android.            
            incomingUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        }

        if (mParentMessageRowId == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null && extras.containsKey("_id"))
                mParentMessageRowId = extras.getLong("_id");
        }

        if (mParentMessageRowId == null) {
            finish();
            return;
        }

        mMessageDbHelper = ((StargateApp) getApplication()).getMessageDb();
        if (mMessageDbHelper == null) {
            finish();
            return;
        }

        if (incomingUri != null)
        {
            // Streams that point inside this app's own data directory are refused instead of being
            // attached.
            if (isAppPrivateFile(incomingUri))
                Toast.makeText(this, R.string.attachment_add_failed, Toast.LENGTH_SHORT).show();
            else
                AddAttachmentToMessage(mParentMessageRowId, incomingUri, null);
            // finish() does not return early, so the adapter is still set below before the
            // activity closes.
            finish();
        }

        setListAdapter(new EfficientAdapter(this));
    }

    /**
     * Returns true for a file Uri whose canonical path is the app's data directory or lies beneath
     * it, e.g. with data directory "/data/data/p", "/data/data/p/files/a" matches and
     * "/data/data/pother/a" does not because of the appended separator. Other schemes and null
     * paths return false; a path that cannot be resolved returns true.
     */
    private boolean isAppPrivateFile(Uri uri) {
        if (!"file".equalsIgnoreCase(uri.getScheme()))
            return false;
        String path = uri.getPath();
        if (path == null)
            return false;
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when known; putLong cannot store a null Long.
        if (mParentMessageRowId != null) {
            outState.putLong("_id", mParentMessageRowId);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state){
        // The id is read again here after onCreate; an absent key gives 0.
        mParentMessageRowId = state.getLong("_id");
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the existing cursor on each resume, so changes made elsewhere show up when
        // returning to this screen.
        AquireAttachmentIterator(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * With force, closes the current cursor and fetches a new one; otherwise fetches only when
     * there is none and requeries the existing one. A missing or non-positive parent id, or a null
     * cursor from the helper, finishes the activity.
     */
    protected void AquireAttachmentIterator(boolean force)
    {
        // Release the message iterator.
        if (force && mAttachmentIterator != null) {
            mAttachmentIterator.close();
            mAttachmentIterator = null;        	
        }

        if (mParentMessageRowId != null && mParentMessageRowId > 0) { 
            if (mAttachmentIterator == null) {
                mAttachmentIterator = mMessageDbHelper.fetchAttachmentListView(mParentMessageRowId, false);
            }
            else {
                // Locking the helper instance serializes this requery with any other code that
                // locks the same instance.
                synchronized (mMessageDbHelper) {
	                mAttachmentIterator.requery();
                }
            }

            if (mAttachmentIterator == null)
                finish();        	
        }
        else {
            finish();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The activity owns the cursor, so it is closed here when the screen goes away.
        if (mAttachmentIterator != null) {
            mAttachmentIterator.close();
            mAttachmentIterator = null;
        }
    }



    /**
     * Reads straight from the activity's mAttachmentIterator, so a cursor replaced or requeried by
     * AquireAttachmentIterator shows up on the next redraw. Column indices are looked up once, on
     * the cursor fetched here.
     */
    private class EfficientAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private int mRowIdColumnIdx;
        private int mDisplayNameColumnIdx;
        private int mDataSizeColumnIdx;

        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            // Replaces any cursor already held; onResume then requeries this one instead of
            // fetching again.
            mAttachmentIterator = mMessageDbHelper.fetchAttachmentListView(mParentMessageRowId, false);
            if (mAttachmentIterator == null) {
                finish();
                // When no cursor is available the column indices stay 0 while the activity closes.
                return;
            }

            mRowIdColumnIdx = mAttachmentIterator.getColumnIndex("_id");
            mDisplayNameColumnIdx = mAttachmentIterator.getColumnIndex("display_name");
            mDataSizeColumnIdx = mAttachmentIterator.getColumnIndex("data_size");
        }

        /**
         * The number of attachments, or 1 for the placeholder row when there are none.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            int count = 0;
            if (mAttachmentIterator != null)
                count = mAttachmentIterator.getCount();

            // An empty list still reports one row, so getView can show the no-attachments
            // placeholder.
            if (count == 0)
                count = 1;

            return count;
        }

        /**
         * Returns the attachment row id at the position, or the position itself
         * when there are no attachments.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            Object item = null;

            if ((mAttachmentIterator != null) && (mAttachmentIterator.getCount() > 0))
            {
                mAttachmentIterator.moveToPosition(position);
                // The row id is read as an int even though ids are longs.
                item = mAttachmentIterator.getInt(mRowIdColumnIdx);
            }
            else
            {
                item = position;
            }

            return item;
        }

        /**
         * Use the attachment row id as the item id, or the position when there
         * are no attachments.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {	
            long id = 0;

            if ((mAttachmentIterator != null) && (mAttachmentIterator.getCount() > 0))
            {
                mAttachmentIterator.moveToPosition(position);
                id = mAttachmentIterator.getInt(mRowIdColumnIdx);
            }
            else
            {
                id = position;
            }

            return id;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.attachment_add, null);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.display_name = (TextView) convertView.findViewById(R.id.display_name);
                holder.data_size = (TextView) convertView.findViewById(R.id.data_size);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            if (mAttachmentIterator.getCount() > 0)
            {
                // Sizes are shown in KB under 1000 KB and in MB above, e.g. 40 bytes is clamped to
                // "0.1 KB", 512 bytes gives "0.5 KB", 204800 bytes "200 KB" and 5242880 bytes "5.0
                // MB".
                mAttachmentIterator.moveToPosition(position);
                holder.display_name.setText(mAttachmentIterator.getString(mDisplayNameColumnIdx));
                double size = Double.valueOf(mAttachmentIterator.getLong(mDataSizeColumnIdx)) / 1024;
                if (size < 0.1)
                    size = Double.valueOf(0.1);
                if (size < 100)
                    holder.data_size.setText(String.format("%.1f KB", size));
                else if (size < 1000)
                    holder.data_size.setText(String.format("%.0f KB", size));
                else if (size < 100000)
                    holder.data_size.setText(String.format("%.1f MB", size / 1024));	
                else
                    holder.data_size.setText(String.format("%.0f MB", size / 1024));
            }
            else
            {
                // Drawing the placeholder also opens the picker unless one is already pending, so
                // opening a message with no attachments goes straight to choosing a file.
                holder.display_name.setText(R.string.attachment_list_no_attachments);
                if(mWaitingForBrowseAttachmentResult == false) {
                    AddAttachment();
                }
            }
            


            return convertView;
        }
    }

    /**
     * Holds the two text views of one row, stored as the row view's tag by getView.
     */
    public class ViewHolder {
        TextView display_name;
        TextView data_size;
    }

}
