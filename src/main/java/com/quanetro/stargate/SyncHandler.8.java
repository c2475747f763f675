/*
 * Builds the HTTP POST requests for sync of email, calendar and contact folders, each body written
 * as WBXML through a WbxmlParser into an in-memory buffer. Each Build*Command method asks Folders
 * for the folders of one kind that have local changes or need a sync, then writes one nested
 * collection element per folder. Contact changes come from a shadow database whose per-record flag
 * bits are updated as each change is written. All methods read the shared preferences, content
 * resolver and shadow database fields, so these must be set before any builder runs. The email and
 * contact-record loops also check mStopSync to end early.
 */
package com.quanetro.stargate;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class SyncHandler extends Handler {
    
	/**
	 * Gives the local email changes for a folder, and also serves as the lock around that call.
	 */
	private EASEmailManager mEmailMgr = null;
    
	/**
	 * Shadow copy of the contacts, holding per-record flag bits that drive the contact changes and
	 * are written back here.
	 */
	private ContactsDbAdapter mContactsShadowDb = null;
    
    /**
     * Checked on each pass of the email folder loop and the contact record loop. Once it is true,
     * the remaining folders or records are left as they are, with their flags untouched.
     */
    private boolean mStopSync = false;
    
    /**
     * Source of the protocol version, the folder limit and the default date range and size
     * settings.
     */
    private SharedPreferences mPrefs = null;
    
    private ContentResolver mCr = null;
    
    /**
     * Returns a Sync POST for up to maxCollectionCount email folders. It writes options and
     * pending local changes for each folder that already has a sync key, and clears that folder's
     * local-changes flag once its changes are written.
     */
    private HttpPost BuildSyncEmailCommand () throws IOException
    {
    	logV(0, "BuildSyncEmailCommand()");
    	
    	double protocolVersion = Preferences.GetEASProtocolVersionAsNumber(mPrefs);
    	// Upper bound on collections in one request; below protocol 12.0 it is forced to 1, so
    	// each request then carries a single folder.
    	int maxCollectionCount = mPrefs.getInt("eas_max_folder_count", Preferences.DEFAULT_MAX_FOLDERS_TO_SYNC);
    	int currCollectionCount = 0;
    	
    	// Older protocol versions only sync one collection per request
    	if (protocolVersion < 12.0)
    		maxCollectionCount = 1;
    	
        final String uri = ConfigureURI("Sync");
        // The request object exists before the folder query, so it is returned even when nothing
        // is written into it.
        final HttpPost method = ConfigureHttpClient(uri, true);
        final ByteArrayOutputStream postdata = new ByteArrayOutputStream();
        final WbxmlParser wbxml = new WbxmlParser();
        
        Cursor foldersWithChanges = Folders.getHasLocalChangesOrNeedsSyncSet(mCr, 2001);
        
        // moveToFirst() is false on an empty cursor, so no WBXML is started and the returned
        // request has no entity.
        if (foldersWithChanges != null && foldersWithChanges.moveToFirst() && foldersWithChanges.getCount() > 0) {

        	wbxml.setOutput(postdata);
        	// These two outer elements are closed by the two end() calls after the loop; every
        	// start() below must be matched by an end() in the same pass.
        	wbxml.start(5);
        	
        	wbxml.start(28);
        	
        	// A folder that is skipped because of the cap or mStopSync keeps its flags, so it is
        	// picked up again by a later query.
        	while (!foldersWithChanges.isAfterLast() && currCollectionCount < maxCollectionCount && !mStopSync) {
        		
        		final String syncKey = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("sync_key"));
        		final String folderId = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("exchange_id"));
        		final int folderRowId = foldersWithChanges.getInt(foldersWithChanges.getColumnIndex("_id"));
                final int folderType = foldersWithChanges.getInt(foldersWithChanges.getColumnIndex("type"));
                
                wbxml.start(15);
                // The class name is sent only up to 12.0 and body preferences only from 12.0, so
                // at exactly 12.0 the request carries both.
                if ( protocolVersion <= 12.0 )
                    wbxml.send(16, "Email");
                // With sync key "0", only the key and folder id are sent, with no options or
                // changes. The local-changes flag is then not cleared.
                wbxml.send(11, syncKey);
                wbxml.send(18, folderId);
                
                //Special case of sync to request the sync key from server
                if (!syncKey.equals("0")) {
                    //General Section
                    wbxml.send(19);
                    wbxml.send(21, "50");
                    
                    //Options Section
                    wbxml.start(23);
                    //For protocol version 12 and above the options go into body preference blocks:
                    //      Type for plain text e-mail		1
                    // 		Type for HTML e-mail 			2 
                    String dataRange = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("date_range"));
                    String emailSize = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("download_size"));
                    // A per-folder value of "default", in any letter case, falls back to the
                    // shared preference, or to "5" and "4" when the preference is unset.
                    if ( dataRange.equalsIgnoreCase("default") )
                        dataRange = mPrefs.getString("email_date_range", "5");
                    if ( emailSize.equalsIgnoreCase("default") )
                        emailSize = mPrefs.getString("email_data_size", "4");
                    wbxml.send(24, dataRange);
                    if ( protocolVersion >= 12.0 )
                    {
                    	// The size setting is converted to a byte count only when it is not "9";
                    	// for example, "4" becomes "5120". "9" is left as is, and no truncation
                    	// element is then sent in either preference block.
                    	if (!emailSize.equals("9"))
                    		emailSize = getExchange12DataSize(emailSize);
                        wbxml.start(4357);
                        wbxml.send(4358, "1");
                            //Don't send a truncation size for all data
                            if (!emailSize.equals("9"))
                            	wbxml.send(4359, emailSize);
                        wbxml.end(); //End body preferences
                        // No HTML body preference for folders of type 3
                        if ( folderType != 3 ) {
                            wbxml.start(4357);
                                wbxml.send(4358, "2");
                                //Don't send a truncation size for all data
                                if (!emailSize.equals("9"))
                                    wbxml.send(4359, emailSize);
                            wbxml.end();
                        }
                    }
                    else
                        wbxml.send(25, emailSize);
                    wbxml.send(27, "1");
                    wbxml.end(); //END OPTIONS
                    
                    //
                    //BUILD CHANGES
                    //
                    //
                    //Check if there are changes and send them if needed
                    //
                    final List<EASEmail> changedList = new ArrayList<EASEmail>();
                    final int err;
                    // Held only for the call, so other code synchronizing on the same manager
                    // cannot run inside it.
                    synchronized (mEmailMgr)
                    {
                    	err = mEmailMgr.getLocalChangesList(changedList, folderRowId);
                    }
                    // A nonzero result aborts the whole request build; folders already written in
                    // this pass have had their flags cleared.
                    if(err != 0) 
                    	throw new IOException("BuildSyncEmailCommand() - call to getLocalChangesList() failed with ERR: " + err);

                    
                    // The changes block is written only for a non-empty list. Afterwards the
                    // folder's local-changes flag is cleared even when the list was empty, because
                    // the options were sent either way.
                    if(changedList.size() > 0) {
                    	BuildSyncEmailChanges(wbxml, changedList);
                    }
                    
                    //
                    //END BUILD CHANGES SECTION
                    Folders.setFolderHasLocalChangesFlag(mCr, folderRowId, false);
                    logV(0, "E-Mail folder changes: " + Folders.getFolderNameByRowId(mCr, folderRowId) + " (" + folderId + ")");
                }
                // Folders with sync key "0" also count toward the cap.
                currCollectionCount++;
                wbxml.end(); // End Collection
                foldersWithChanges.moveToNext();
        	}
        	
        	wbxml.end(); // End Collections
            wbxml.end(); // End SYNC
                
                // Only now is the buffer complete; every element has been closed before the bytes
                // are copied into the entity.
                ByteArrayEntity in;
                in = new ByteArrayEntity(postdata.toByteArray());
                postdata.close();
                
                in.setContentType("application/vnd.ms-sync.wbxml");
                method.setEntity(in);
            }
        
        // Closed on both the empty path and the filled path; only a thrown exception skips it.
        if (foldersWithChanges != null)
        	foldersWithChanges.close();
        
        // Callers receive the same object whether or not an entity was attached.
        return method;
    	}
    
    //Convert the size preference from the AS 2.5 values to AS 12 truncation sizes
    //values size in bytes
    private String getExchange12DataSize(String emailSize) {
    	String size;
    	// Maps the digits "0" to "8" onto byte counts; for example, "2" gives "1024". Any other
    	// number gives null, and a non-numeric string makes Integer.valueOf throw
    	// NumberFormatException.
    	switch (Integer.valueOf(emailSize)) {
    		case 0:
    			size = "0";
                break;
    		case 1:
    			size = "512";
    			break;
    		case 2:
    			size = "1024";
    			break;
    		case 3:
    			size = "2048";
    			break;
    		case 4:
    			size = "5120";
    			break;
    		case 5:
    			size = "10240";
    			break;
    		case 6:
    			size = "20480";
    			break;
    		case 7:
    			size = "51200";
    			break;
    		case 8:
    			size = "102400";
    			break;
    		default:
    			size = null;
    			break;
    	}
    	return size;
    }
    
  //get data size from a setting
    private int getExchange12DataSizeAsInt(String emailSize) {
    	int size;
    	// Uses the same table as getExchange12DataSize, but returns an int. An unknown setting
    	// such as "9" gives Integer.MAX_VALUE, so it compares as larger than any real size.
    	switch (Integer.valueOf(emailSize)) {
    		case 0:
    			size = 0;
                break;
    		case 1:
    			size = 512;
    			break;
    		case 2:
    			size = 1024;
    			break;
    		case 3:
    			size = 2048;
    			break;
    		case 4:
    			size = 5120;
    			break;
    		case 5:
    			size = 10240;
    			break;
    		case 6:
    			size = 20480;
    			break;
    		case 7:
    			size = 51200;
    			break;
    		case 8:
    			size = 102400;
    			break;
    		default:
    			size = Integer.MAX_VALUE;
    			break;
    	}
    	return size;
    }
    
    /**
     * Builds a Sync POST for every calendar folder with local changes or a pending sync. It has no
     * collection cap and no stop check, so all listed folders are written.
     */
    private HttpPost BuildSyncCalendarCommand () throws IOException
    {
    	logV(0, "BuildSyncCalendarCommand()");
    	
    	final String uri = ConfigureURI("Sync");
    	final HttpPost method = ConfigureHttpClient(uri, true);
    	final ByteArrayOutputStream postdata = new ByteArrayOutputStream();
    	final WbxmlParser wbxml = new WbxmlParser();
    	
    	// Runs the same folder query as the email builder, with a different type argument; the
    	// flow after it is the same.
    	Cursor foldersWithChanges = Folders.getHasLocalChangesOrNeedsSyncSet(mCr, 8);
    	
    	if (foldersWithChanges != null && foldersWithChanges.moveToFirst() && foldersWithChanges.getCount() > 0) {
    		
    		wbxml.setOutput(postdata);
        	wbxml.start(5);
        	
        	wbxml.start(28);
        	
        	// The protocol version is read again from preferences on each pass, rather than once
        	// before the loop as in the email builder.
        	while (!foldersWithChanges.isAfterLast()) {
            	
            	final String syncKey = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("sync_key"));
            	final String folderId = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("exchange_id"));
            	
            	wbxml.start(15);
                if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) <= 12.0 )
                    wbxml.send(16, "Calendar");
            	wbxml.send(11, syncKey);
            	wbxml.send(18, folderId);
            	
                //Special case of sync to request the sync key from server
                if (!syncKey.equals("0")) {
                    //General Section
                    wbxml.send(30);
                    // Compared with the email builder, an extra empty element with token 30 comes
                    // before the shared general section.
                    wbxml.send(19);
                    wbxml.send(21, "50");

                    //Options Section
                    wbxml.start(23);
                    // The date range always comes from the shared preference, defaulting to "4";
                    // there is no per-folder override here.
                    wbxml.send(24, mPrefs.getString("calendar_date_range", "4"));
                    // The truncation size is fixed at 5120 for 12.0 and later, or the raw setting
                    // "4" below that, regardless of user settings.
                    if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0 ) {
                        wbxml.start(4357);
                        wbxml.send(4358, "1");
                            wbxml.send(4359, "5120");
                        wbxml.end();
                    }
                    else {
                        wbxml.send(25, "4");
                    }
                    
                    wbxml.send(27, "1");
                    wbxml.end(); //END OPTIONS
                    
                    //
                    //BUILD CHANGES
                    //
                    //
                    //Check if there are changes and send them if needed
                    //
                    BuildSyncCalendarChanges(wbxml);
                    
                    //
                    //END BUILD CHANGES SECTION
                    
                }
                 
                // Calendar changes are written for every folder with a nonzero key.
                // BuildSyncCalendarChanges receives only the writer, not the folder's cursor row.
                wbxml.end(); // End Collection
                foldersWithChanges.moveToNext();
        	}
        	
        	wbxml.end(); // End Collections
            wbxml.end(); // End SYNC
            
            ByteArrayEntity in;
            in = new ByteArrayEntity(postdata.toByteArray());
            postdata.close();
            
            in.setContentType("application/vnd.ms-sync.wbxml");
            method.setEntity(in);
    	}
    	
    	if (foldersWithChanges != null)
    		foldersWithChanges.close();
    	
		return method;
    }
    
    /**
     * Builds a Sync POST for contact folders. A folder with key "0" gets the list of supported
     * properties; every other folder gets options plus changes from the shadow database.
     */
    private HttpPost BuildSyncContactsCommand() throws IOException {
    	
    	logV(0, "BuildSyncContactsCommand()");
    	
    	final String uri = ConfigureURI("Sync");
    	final HttpPost method = ConfigureHttpClient(uri, true);
    	final ByteArrayOutputStream postdata = new ByteArrayOutputStream();
    	final WbxmlParser wbxml = new WbxmlParser();
    	
    	Cursor foldersWithChanges = Folders.getHasLocalChangesOrNeedsSyncSet(mCr, 9);
    	
    	if (foldersWithChanges != null && foldersWithChanges.moveToFirst() && foldersWithChanges.getCount() > 0) {
    		
    		wbxml.setOutput(postdata);
    		wbxml.start(5);
    		wbxml.start(28);
        	
        	while (!foldersWithChanges.isAfterLast()) {
        		
        		// This is the one builder whose branch uses compareTo rather than equals; for
        		// strings the result is the same.
        		String syncKey = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("sync_key"));
        		final String folderId = foldersWithChanges.getString(foldersWithChanges.getColumnIndex("exchange_id"));
        		
        		wbxml.start(15);
                if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) <= 12.0 )
                    wbxml.send(16, "Contacts");
        	    wbxml.send(11, syncKey);
        	    wbxml.send(18, folderId);
        	    
        	    //Special case of sync to request the sync key from server
    		    if (syncKey.compareTo("0") == 0)
    		    {
    		    	// List of supported contact properties
    		    	wbxml.start(32);
	    		    	
    		    	// These are the same tokens that BuildSyncContactApplicationData and the Donut
    		    	// helpers send, with gaps at the tokens they do not use.
    		    	wbxml.send(269);
    		    	wbxml.send(270);
    		    	wbxml.send(271);
    		    	wbxml.send(272);
    		    	wbxml.send(273);
    		    	wbxml.send(274);
    		    	wbxml.send(275);

    		    	wbxml.send(281);
    		    	wbxml.send(283);
    		    	wbxml.send(284);
    		    	wbxml.send(285);
    		    	wbxml.send(286);
    		    	wbxml.send(287);

    		    	wbxml.send(289);
    		    	wbxml.send(290);
    		    	wbxml.send(291);
    		    	wbxml.send(292);
    		    	wbxml.send(293);

    		    	wbxml.send(295);
    		    	wbxml.send(296);
    		    	wbxml.send(297);
    		    	wbxml.send(298);
    		    	wbxml.send(299);

    		    	wbxml.send(301);
    		    	wbxml.send(302);
    		    	wbxml.send(303);
    		    	wbxml.send(304);
    		    	wbxml.send(305);
    		    	wbxml.send(316);

    		    	wbxml.end(); //END SUPPORTED
    		    }	
    		    else {
    		    	//General Section
                    wbxml.send(30);
                    // Same general section as the calendar builder: token 30, then 19, then a
                    // window of "50".
                    wbxml.send(19);
        	    	wbxml.send(21, "50");
        	    	
        	    	//Options Section
        	    	wbxml.start(23);
        	    	// Contact truncation is fixed at 1024 bytes from 12.0 on, or the setting "2"
        	    	// below it.
        	    	if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0 ) {
                        wbxml.start(4357);
                        wbxml.send(4358, "1");
                            wbxml.send(4359, "1024");
                        wbxml.end();
                    }
                    else {
                        wbxml.send(25, "2");
                    }
                    
        	    	wbxml.send(27, "1");
        	    	wbxml.end(); // End Options
        	    	
        	    	// The shadow query is not tied to the folder, so each contacts folder in the
        	    	// loop re-reads the same record set. Records handled for one folder have new
        	    	// flags by the time the next folder runs.
        	    	Cursor contacts = mContactsShadowDb.getSyncableContactRecords();
        	    	
        	    	if (contacts != null) {
	        	    	try
	        	    	{
	        	    		// The local-changes flag is cleared for every folder of this type, not
	        	    		// just the current one. This happens only when at least one shadow
	        	    		// record exists.
	        	    		if (contacts.moveToFirst()) {
	        	    			
	        	    			//Build out commands for changes
	        	    			BuildSyncContactsChanges(wbxml, contacts);
	        	    			
	        	    			// After creating the contacts command, all pending flags can be removed
	        	    			Folders.setFolderHasLocalChangesFlagByType(mCr, 9, false);
	        	    		}
	        	    	}
	        	    	finally
	        	    	{
	        	    		// The finally block closes the shadow cursor even when building a
	        	    		// change throws.
	        	    		contacts.close();
	        	    	}
        	    	}
    		    }
        		
        		// Closes the collection for both branches above.
        		wbxml.end(); // End Collection
        		foldersWithChanges.moveToNext();
        	}
        	
        	wbxml.end(); // End Collections
    		wbxml.end(); // End Sync

    		ByteArrayEntity in;
            in = new ByteArrayEntity(postdata.toByteArray());
            postdata.close();
            
            in.setContentType("application/vnd.ms-sync.wbxml");
            method.setEntity(in);
    	}
    	
    	if (foldersWithChanges != null)
    		foldersWithChanges.close();
        
    	return method;
    }
    
    /**
     * Walks the shadow records and writes one delete, add or modify element for each flagged
     * record. It then stores the updated flags for each record right away, so a record is not sent
     * twice.
     */
    private void BuildSyncContactsChanges(WbxmlParser wbxml, Cursor contacts) throws IOException
    {
    	// The changes element is opened only on the first record that needs one, so an idle record
    	// set adds no empty block.
    	boolean startedChangesBlock = false;
    	
    	// Column positions are looked up once and reused for every row.
    	final int flagsColumnid = contacts.getColumnIndex("flags");
		final int rowIdColumnid = contacts.getColumnIndex("_id");
		final int deviceIdColumnid = contacts.getColumnIndex("device_id");
		final int exchangeIdColumnid = contacts.getColumnIndex("exchange_id");
    	
    	//Loop through all matching records and send blocks to the server
    	contacts.moveToFirst();
    	// Stopping partway leaves the unvisited records' flags as they were.
    	while(!contacts.isAfterLast()&& !mStopSync) {
    		long flags = contacts.getLong(flagsColumnid);
    		
    		// Kept so the database write below happens only when a branch changed the flags.
    		long originalFlag = flags;
    		
    		//If the contact has been deleted from device, send a delete to server
    		if ((1L & flags) == 1L) {
    			// The delete test comes first, so a record with both bit 1 and bit 0x40 sends only
    			// a delete.
    			String exchangId = contacts.getString(exchangeIdColumnid);
				
    			if (!startedChangesBlock) {
    				wbxml.start(22);
    				startedChangesBlock = true;
    			}
				
				wbxml.start(9);
				wbxml.send(13, exchangId);
				wbxml.end(); // End DELETE
				
				// Bit 0x20 is added and bit 1 stays set. For example, 0x01 becomes 0x21.
				flags |= 0x20L;
    		}
    		//if the contact has been created on the device, send an add to server
			else if ((0x40L & flags) == 64L) {
				// Bit 0x40 is tested only when bit 1 is clear. The add element carries the
				// exchange id from the shadow row.
				String exchangeId = contacts.getString(exchangeIdColumnid);
				long deviceId = contacts.getLong(deviceIdColumnid);
				
				if (!startedChangesBlock) {
    				wbxml.start(22);
    				startedChangesBlock = true;
    			}
				
				wbxml.start(7);
				wbxml.send(12, exchangeId);
				// Contents of the added contact
				wbxml.start(29);
    			BuildSyncContactApplicationData(wbxml, deviceId, true);
    			wbxml.end(); //END APPLICATION DATA
    			wbxml.end(); // Add
    			
    			// Sets bit 0x80 and clears bits 0x40, 4 and 2. For example, 0x42 becomes 0xC2,
    			// which is then masked to 0x80.
    			flags = (flags | 0x80L) & ~0x46L;
			}
    		// Handle editing an existing contact
			//if the client has modified a contact, send the update
			else if ((2L & flags) == 2L) {
				// Reached only when bits 1 and 0x40 are both clear.
				String exchangeId = contacts.getString(exchangeIdColumnid);
				long deviceId = contacts.getLong(deviceIdColumnid);
				
				if (!startedChangesBlock) {
    				wbxml.start(22);
    				startedChangesBlock = true;
    			}
				
				wbxml.start(8);
				wbxml.send(13, exchangeId);
				
				// Modify the sent contact
				wbxml.start(29);
				// The note is included only when bit 4 is set, and bit 4 is tested before it is
				// cleared below.
				BuildSyncContactApplicationData(wbxml, deviceId, ((4L & flags) == 4L));
				wbxml.end(); //END APPLICATION DATA
				wbxml.end(); // Modify
    			
    			// For example, flags 6 become 14 and then 12; because bit 4 is still set, they
    			// become 0x1C and then 0x18, which is 24.
    			flags = (flags | 8L) & ~2L;
    			
    			if ((4L & flags) == 4L) {
    				flags = (flags | 0x10L) & ~4L;
    			}
			}
			
			// Records matching none of the three tests keep their flags and cause no write.
			if (originalFlag != flags) {
				long rowId = contacts.getLong(rowIdColumnid);
				mContactsShadowDb.setRecordFlagsByRowId(rowId, flags);
			}
			
			contacts.moveToNext();
    	}
    	
    	// Ends the changes block only if one was opened, matching the lazy start above.
    	if (startedChangesBlock)
    		wbxml.end(); // End Changes
    }
    
    /**
     * Writes a contact's properties in a fixed order: addresses and names, the picture,
     * organization, email and phone, then the note only when sendNote is true.
     */
    private void BuildSyncContactApplicationData(WbxmlParser wbxml, long deviceId, boolean sendNote) throws IOException
    {
    	// Below SDK 5, addresses and names come from the shadow database's auxiliary record. From
    	// SDK 5 on, they come from the Eclair helper, which reads the content resolver.
    	if (StargateApp.SDK_VERSION < 5) {
    		// When no auxiliary record exists, the address and name properties are left out, but
    		// the rest of the data is still sent.
    		Cursor record = mContactsShadowDb.getAuxDataRecord(deviceId);
    		
    		if (record != null) {
    			try {
    				if (record.moveToFirst()) {
    					
    					// Each column is paired with a token from the supported-properties list
    					// sent for key "0", so the two lists must stay in step.
    					BuildSyncContactStringProperty(wbxml
    									, record.getString(record.getColumnIndex("addr_work_city"))
    									, 269);
    					
    					BuildSyncContactStringProperty(wbxml
    									, record.getString(record.getColumnIndex("addr_work_country"))
    									, 270);
    					
    					BuildSyncContactStringProperty(wbxml
    									, record.getString(record.getColumnIndex("addr_work_zip"))
    									, 271);
    					
    					BuildSyncContactStringProperty(wbxml
    									, record.getString(record.getColumnIndex("addr_work_state"))
    									, 272);
    					
    					BuildSyncContactStringProperty(wbxml
    									, record.getString(record.getColumnIndex("addr_work_street"))
    									, 273);
    					
    					BuildSyncContactStringProperty(wbxml
								, record.getString(record.getColumnIndex("addr_home_city"))
								, 289);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_home_country"))
    							, 290);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_home_zip"))
    							, 291);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_home_state"))
    							, 292);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_home_street"))
    							, 293);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_other_city"))
    							, 301);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_other_country"))
    							, 302);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_other_zip"))
    							, 303);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_other_state"))
    							, 304);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("addr_other_street"))
    							, 305);

    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("file_as"))
    							, 286);
    					
    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("name_first"))
    							, 287);
    					
    					BuildSyncContactStringProperty(wbxml
    							, record.getString(record.getColumnIndex("name_last"))
    							, 297);
    					
    					BuildSyncContactStringProperty(wbxml 
    							, record.getString(record.getColumnIndex("name_middle"))
    							, 298);
    					
    				}
    			}
    			finally {
    				record.close();
    			}
    		}
    	}
    	else {
    		
    		// The postal data is written before the name data; the Eclair helpers read the content
    		// resolver instead of the shadow database.
    		SyncHandlerHelperEclair.BuildSyncContactPostalData(mCr, deviceId, wbxml);
    		
    		SyncHandlerHelperEclair.BuildSyncContactNameData(mCr, deviceId, wbxml);
    		
		}
		
		// Picture: the binary photo data is sent base64 encoded,
		// an empty element is sent when there is no photo
		byte[] picData = ContactsChangeDetectHandler.getContactPhotoData(mCr, deviceId);
		// A null or zero-length photo still produces an empty element, so the property is always
		// present in the output.
		if (picData != null && picData.length > 0) {
            wbxml.send(316, Base64.encodeBase64(picData));
        }
		else
			wbxml.send(316);
    	
    	// These helpers choose the Donut or Eclair path by SDK version.
    	BuildSyncContactOrganizationData(mCr,  wbxml, deviceId);
    	
		BuildSyncContactEmailData(mCr,  wbxml, deviceId);
		
		BuildSyncContactPhoneData(mCr,  wbxml, deviceId);
		
		// An update without bit 4 leaves the note out entirely; an add always passes true.
		if(sendNote)
			BuildSyncContactNoteData(mCr,  wbxml, deviceId);
    }
    
    /**
     * SDK 4 and below read the old People table. Newer SDKs go through the Eclair helper, which
     * also receives the preferences.
     */
    public void BuildSyncContactNoteData(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException
    {
    	if (StargateApp.SDK_VERSION <= 4) {
    		BuildSyncContactNoteDataDonut(cr, wbxml, contactId);
    	}
    	else
    		SyncHandlerHelperEclair.BuildSyncContactNoteData(cr, wbxml, contactId, mPrefs);
    	
    }
    
    /**
     * Looks up the person by row id and sends the notes column. Nothing is written when no row
     * matches, but an empty element is written when the note is null or empty.
     */
    public void BuildSyncContactNoteDataDonut(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException
    {
    	final Cursor foundPerson = cr.query(
    									Uri.withAppendedPath(
    												Contacts.People.CONTENT_URI, Long.toString(contactId)),
    													new String[]{Contacts.People._ID
    																, Contacts.People.NOTES},
    																null, null, null);
    	if (foundPerson != null) {
    		try {
				if (foundPerson.moveToFirst()) {
					// Index 1 is the notes column, as the projection above sets it.
					String body = foundPerson.getString(1);

					if (body != null && body.length() > 0 ) {
							// Each bare line feed becomes a CR LF pair. For example, "a\nb"
							// becomes "a\r\nb".
							body = body.replace("\n","\r\n");
							// Below 12.0 the note is one plain element; from 12.0 on, it is a body
							// block with type "1" and the text.
							if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) < 12.0 ) {
	                            wbxml.send(265, body);
	                        } else {
	                            wbxml.start(4362);
	                                wbxml.send(4358, "1");
	                                wbxml.send(4363, body);
	                            wbxml.end();
	                        }
					}
					else {
						// The empty case keeps the same shape as the filled case in both protocol
						// branches, just with no content.
						if ( Preferences.GetEASProtocolVersionAsNumber(mPrefs) < 12.0 ) {
	                        wbxml.send(265);
	                    } else {
	                        wbxml.start(4362);
	                            wbxml.send(4358, "1");
	                            wbxml.send(4363);
	                        wbxml.end();
	                    }
					}
					
				}
			}
			finally {
				foundPerson.close();
			}
    	}
    }
    
    /**
     * Dispatches on the SDK version in the same way as the note and organization helpers.
     */
    public void BuildSyncContactPhoneData(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException
    {
    	if (StargateApp.SDK_VERSION <= 4) {
    		BuildSyncContactPhoneDataDonut(cr, wbxml, contactId);
    	}
    	else
    		SyncHandlerHelperEclair.BuildSyncContactPhoneData(cr, wbxml, contactId);
    	
    }
    
    /**
     * Reduces all of the person's phone rows to at most four numbers, one per handled type, and
     * sends each one under its own token.
     */
    public void BuildSyncContactPhoneDataDonut(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException
    {
    	// The filter is built by joining the numeric id into the selection string, with no
    	// selection arguments.
    	String personFilter = Contacts.Phones.PERSON_ID + "=" + contactId;
    	
    	final Cursor phoneNumbers = cr.query(Contacts.Phones.CONTENT_URI
    										, new String[]{ Contacts.Phones._ID
    														, Contacts.Phones.NUMBER
    														, Contacts.Phones.TYPE }
    									, personFilter
    									, null
    									, null);
    	if (phoneNumbers != null) {
    		String homeTelNumber = null; 
			String mobileTelNumber = null;
			String businessTelNumber = null;
    		try {
    			String companyMainTelNumber = null;
    			
    			// Keep the first number found for each type
    			phoneNumbers.moveToFirst();
    			// When a type appears more than once, the first row wins, because each slot is
    			// filled only while it is still null.
    			while(!phoneNumbers.isAfterLast()) {
    				int type = phoneNumbers.getInt(2);
    				
    				// Rows of other types are passed over.
    				if (type == Contacts.Phones.TYPE_HOME && homeTelNumber == null)
    					homeTelNumber = phoneNumbers.getString(1);
    				if (type == Contacts.Phones.TYPE_MOBILE && mobileTelNumber == null)
    					mobileTelNumber = phoneNumbers.getString(1);
    				if (type == Contacts.Phones.TYPE_WORK && businessTelNumber == null)
    					businessTelNumber = phoneNumbers.getString(1);
    				if (type == Contacts.Phones.TYPE_FAX_WORK && companyMainTelNumber == null)
    					companyMainTelNumber = phoneNumbers.getString(1);
    				
    				phoneNumbers.moveToNext();
    			}
    			
    			// All four properties are passed even when still null; the work fax number goes
    			// out under token 274.
    			BuildSyncContactStringProperty(wbxml, companyMainTelNumber, 274);
    			BuildSyncContactStringProperty(wbxml, businessTelNumber, 275);
    			BuildSyncContactStringProperty(wbxml, homeTelNumber, 295);
    			BuildSyncContactStringProperty(wbxml, mobileTelNumber, 299);
    		}
    		finally {
    			phoneNumbers.close();
    		}
    	}
    }
    
    /**
     * Sends organization data through the Donut method for SDK 4 and below, or the Eclair helper
     * for later versions.
     */
    public void BuildSyncContactOrganizationData(ContentResolver cr, WbxmlParser wbxml, long contactId) throws IOException
    {
    	if (StargateApp.SDK_VERSION <= 4) {
    		BuildSyncContactOrganizationDataDonut(cr, wbxml, contactId);
    	}
    	else {
    		SyncHandlerHelperEclair.BuildSyncContactOrganizationData(cr, wbxml, contactId);
    	}
    }

}
