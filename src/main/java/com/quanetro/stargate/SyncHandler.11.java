/*
 * Builds escaped HTTP POST requests, streams attachment downloads into the email manager, and
 * parses WBXML replies for folder sync, settings, GAL search, contacts and calendar sync, and
 * message moves. Each reply parser is a pull loop over the parser's numeric events: 1 start tag, 2
 * end tag, 3 value, 4 end of document. A top-level parser hands a chosen start tag to a nested
 * parser, which reads on until that element's own end tag. All loops share the mStopSync flag, so
 * one bad status stops every loop and leaves mError and mErrorDescription set for the caller.
 * Results go to preferences, the Folders provider, the email manager, the GAL search store and the
 * session's callbacks.
 */
package com.quanetro.stargate;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;
import java.io.IOException;
import java.io.InputStream;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Holds per-sync state shared by the request helpers and reply parsers, so one instance serves one
 * session's requests and replies in turn.
 */
public class SyncHandler extends Handler {
    
    // Data declarations
    private SyncEngine.SyncSessionInfo mSyncSession = null;
    private SyncEngine mSyncEngine = null;
    /**
     * Every call on this manager is made inside synchronized (mEmailMgr), so those calls are
     * serialized with any other code that locks the same object.
     */
    private EASEmailManager mEmailMgr = null;
    
	/**
	 * Every parser loop tests this flag before each event, so setting it ends the current element
	 * loop and every enclosing loop. It is never reset here.
	 */
	private boolean mStopSync = false;
    private SharedPreferences mPrefs =  null;
    private ContentResolver mCr = null;
    /**
     * These flags record which commands are still needed. Each reply parser clears its own flag
     * before reading the reply, so the flag is cleared even when the reply later carries a bad
     * status.
     */
    private boolean mNeedSyncContactsCommand = false;
    private boolean mNeedSyncCalendarCommand = false;
    /**
     * Starts true, so a folder sync counts as needed until a folder sync reply has been parsed.
     */
    private boolean mNeedFolderSyncCommand = true;
    private boolean mNeedSettingsGetEmailCommand = false;
    /**
     * Error code set alongside mStopSync: -2000 for folder sync or GAL search, -2002 for contacts,
     * -2005 for calendar, -2007 for message move.
     */
    private int mError = 0;
    private String mErrorDescription = null;
    /**
     * Created lazily on the first request and reused afterwards. Only its send-policy-key flag
     * changes between requests.
     */
    private EASRequestInterceptor mHttpRequestInterceptor = null;

    /**
     * Sets the shared interceptor's policy key flag before building the request. The caller can
     * only turn sending off: when it asks to send, the "send_policy_key" preference decides, and
     * that preference defaults to true because the local flag is false.
     */
    private HttpPost ConfigureHttpClient(String uri, boolean sendPolicyKey) {

        boolean tmpSendKey = sendPolicyKey;
        if (tmpSendKey) {
            boolean buildIsHuawei = false;
            tmpSendKey = mPrefs.getBoolean("send_policy_key", !buildIsHuawei);
        }

        if (mHttpRequestInterceptor == null) {
            mHttpRequestInterceptor = new EASRequestInterceptor(tmpSendKey);
        } else {
            mHttpRequestInterceptor.setSendPolicyKey(tmpSendKey);
        }

        // Escape characters that are not allowed in a URL
        String s = StandardizeURLString(uri);
        
        // The request is built from the escaped string, never from the raw uri.
        HttpPost method = new HttpPost(s);
        
        return method;
    }

    /**
     * Marks control characters, space, DEL and everything above ASCII as disallowed, plus the
     * listed characters. '%' is included so the caller can check whether it already starts a valid
     * escape.
     */
    private boolean IsDissallowedURLChar(char ch)
    {
        boolean isDisalowed = false;

        // Only allow printable ASCII
        if (ch <= ' ' || ch >= 0x7f)
            isDisalowed = true;
        else {
            // Unsafe characters that must be escaped
            switch (ch) {
                case '"' : case '<' : case '>' :
                case '%' : case '{' : case '}' :
                case '|' : case '^' :
                isDisalowed = true;
                break;
            }
        }

        return isDisalowed;
    }

    /**
     * Accepts upper and lower case hex digits, so both "%2F" and "%2f" pass as existing escapes.
     */
    private boolean IsHexChar(char ch)
    {
        boolean isHEX = false;

        if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f'))
            isHEX = true;

        return isHEX;
    }

    /**
     * Copies allowed characters unchanged and percent-encodes the rest, leaving valid existing
     * escapes alone. Example: "a b%zz%41" becomes "a%20b%25zz%41". The space becomes %20, the '%'
     * before non-hex "zz" becomes %25, and "%41" is kept as it is.
     */
    private String StandardizeURLString(String uri)
    {
        // Encode any invalid characters or a percent symbol that we may encounter.
        int strLen = uri.length();
        // Sized to the input length only as a starting capacity, since each escaped character adds
        // two or more characters.
        StringBuilder uriEdit = new StringBuilder(strLen);

        for (int i = 0; i < strLen; i++) {
            char currCh = uri.charAt(i);

            if (IsDissallowedURLChar(currCh)) {
                // If we have a percent sign that is already used to escape a value, we don't need to escape it again.
                // However, we need to verify that it is being used correctly.  If it is not used correctly, we will
                // escape it again. We know that it is being used correctly if the next two charaters are HEX values.
                if ((currCh == '%') && ((i + 2) < strLen) && IsHexChar(uri.charAt(i + 1)) && IsHexChar(uri.charAt(i + 2))) {
                    uriEdit.append(currCh);
                    uriEdit.append(uri.charAt(i + 1));
                    uriEdit.append(uri.charAt(i + 2));
                    
                    // Skips the two hex digits just copied; the loop's i++ then moves past the
                    // whole escape.
                    i += 2;
                }
                else {
                    uriEdit.append('%');
                    
                    // toHexString writes no leading zero, so characters below 16 are padded by
                    // hand. Tab (9) becomes "%09" and '"' (34) becomes "%22". The digits are lower
                    // case, so '{' becomes "%7b".
                    if (currCh >= 16)
                        uriEdit.append(Integer.toHexString((int)currCh));
                    else {
                        uriEdit.append('0');
                        uriEdit.append(Integer.toHexString((int)currCh));
                    }
                }
            }
            else {
                uriEdit.append(currCh);
            }
        }

        return uriEdit.toString();
    }


    /**
     * Streams the response body into the email manager in chunks, notifying each
     * IFileDownloadCallback after every chunk. The first nonzero error code from the manager or a
     * callback ends the transfer. The download is always closed with attachmentDownloadComplete,
     * and the method then throws IOException if the final code is nonzero.
     */
    private void parseGetAttachmentReply(HttpResponse response, int messageLocalId, int attachmentRowId) 
    throws IOException, RemoteException {
        int err = 0;
        String contentType = response.getEntity().getContentType().getValue(); 
        // The size is cast to int, so -1 for an unknown length stays negative and is handled
        // below.
        int contentLength = (int)response.getEntity().getContentLength();
        int dataBufferSize;
        if (contentLength < 0) {
            // Initial buffer is contentLength/100, clamped to 1024..16384. Example: 500000 bytes
            // gives 5000, 50000 gives 500 raised to 1024, and an unknown length gives 16384.
            dataBufferSize = 16384;
        } else {
            //Calculate a reasonable size for the data buffer.
            dataBufferSize = Math.min(16384, 
                Math.max(1024, contentLength / 100));
        }
        //Without callbacks, use the largest initial buffer size.
        if (mSyncSession.mCallBackList.isEmpty() && dataBufferSize < 16384) {
            dataBufferSize = 16384;
        }
        // totalBytesRead is declared outside the try so the finally block can report how much was
        // stored, even after an exception.
        byte[] data = new byte[dataBufferSize];
        int totalBytesRead = 0;

        try {
            //Set the download info before writing data, so that the attachment
            //can still be located if the data writing process fails.
            synchronized (mEmailMgr) {
                err = mEmailMgr.setAttachmentDownloadInfo(messageLocalId, attachmentRowId, contentLength, contentType);
            }
            
            //CB info
            for (int i = 0; err == 0 && i < mSyncSession.mCallBackList.size(); i++) {
                if (mSyncSession.mCallBackList.get(i) instanceof IFileDownloadCallback) {
                    IFileDownloadCallback s =
                        (IFileDownloadCallback)mSyncSession.mCallBackList.get(i);
                    err = s.SetAttachmentInfo(
                        mSyncSession.mSparseArrayKey, messageLocalId, attachmentRowId, contentLength, contentType);
                } // End if
            } // End for

            InputStream is = response.getEntity().getContent();
            int numBytesRead = 0;
            // An unknown length becomes Integer.MAX_VALUE, so the loop then ends only on end of
            // stream, an error or a stop request.
            if (contentLength < 0) contentLength = Integer.MAX_VALUE;
             while (!mStopSync && err == 0 && totalBytesRead < contentLength) {
                 // Grows the read size to what the stream reports as available, capped at 65536.
                 // The buffer is only reallocated when it must grow and never shrinks.
                 dataBufferSize = Math.min(65536, 
                     Math.max(dataBufferSize, is.available()));
                 if (dataBufferSize > data.length) {
                     data = new byte[dataBufferSize];
                 }
                 numBytesRead = is.read(data, 0, dataBufferSize);
                 if (numBytesRead > 0) {
                     synchronized (mEmailMgr) {
                         // totalBytesRead is the write offset of this chunk within the attachment,
                         // and it is advanced only after the callbacks have seen the same offset.
                         err = mEmailMgr.setAttachmentFileData(messageLocalId, attachmentRowId, totalBytesRead, numBytesRead, data);
                     }
                     //CB info
                     for (int i = 0; err == 0 && i < mSyncSession.mCallBackList.size(); i++) {
                         if (mSyncSession.mCallBackList.get(i) instanceof IFileDownloadCallback) {
                             IFileDownloadCallback s =
                                 (IFileDownloadCallback)mSyncSession.mCallBackList.get(i);
                             err = s.DataRecieved(
                                 mSyncSession.mSparseArrayKey, messageLocalId, attachmentRowId, totalBytesRead, numBytesRead);
                         } // End if
                     } // End for
                     totalBytesRead += numBytesRead;
                 } else if (numBytesRead == -1) break;
             }  
        } catch (Throwable t) {
            logV(2,
                "parseGetAttachmentReply() - Exception while saving attachment data : " + t.getMessage());
            // Any exception, including one thrown by a callback, is reported to the manager as
            // -1000 rather than propagated.
            err = -1000;
        } finally {
            synchronized (mEmailMgr) {
                // Runs on every path. The manager's return value replaces err, so it decides
                // whether the method throws.
                err = mEmailMgr.attachmentDownloadComplete(messageLocalId, attachmentRowId, totalBytesRead, err);
            }
        } // End try/finally

        if (err != 0) {
            throw new IOException("parseGetAttachmentReply() - failed to store data. Error : " + err);
        }
    }

    /**
     * Reads a folder sync reply, hands folder change elements to parseFolderSyncChanges, and
     * checks the status. It saves the new folder sync key only when the reply did not stop the
     * sync. When the previous key was "0", the first sync, it also checks for the main folders and
     * adds the local ones.
     */
    private void parseFolderSyncReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
        String tag;
        String value = null;

        SharedPreferences.Editor prefEditor = mPrefs.edit();
        // The stored key defaults to "0", which is also the value that marks the first folder sync
        // below.
        String previousFolderSyncKey = mPrefs.getString("fodler_sync_key", "0");
        // Starts as the old key, so a reply without a key value saves the old key back unchanged.
        String newSyncKey = previousFolderSyncKey;
        mNeedFolderSyncCommand = false;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("70e")) {
                        parseFolderSyncChanges(wbxml);
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    // Tag names are hex strings, so a tag such as "70c" is matched here as 1804.
                    switch (Integer.parseInt(tag, 16)) {
                        case 1804: {
                            logV(0, "parseFolderSyncReply() - status : " + value);
                            int status = Integer.parseInt(value);
                            // Status 1 passes and anything above 1 stops the sync. Status 0 or a
                            // negative value passes as well.
                            if(status > 1) {
                                mStopSync = true;
                                mError = -2000;
                                mErrorDescription = "FolderSync bad status : " + status;
                            }
                            break;
                        }
                        case 1810: {
                            logV(0, "parseFolderSyncReply() - Folder Key : " + value);
                            newSyncKey = value;
                            break;
                        }
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
        
        if (!mStopSync) {
            logV(0,
                "parseFolderSyncReply() - Updating Folder Key : " + value);
            prefEditor.putString("fodler_sync_key", newSyncKey);
            prefEditor.commit();
        }
        
        // On the first folder sync, check that the needed folders exist
        // and add the local ones.
        if(!mStopSync && previousFolderSyncKey.equals("0")) {
            String inboxFolderId = Folders.getExchangeIdByType(mCr, 2);
            String calFolderId = Folders.getExchangeIdByType(mCr, 8);
            String contFolderId = Folders.getExchangeIdByType(mCr, 9);
            String tasksFolderId = Folders.getExchangeIdByType(mCr, 7);
            // Missing folders are only reported to the user; they do not stop the sync or set
            // mError.
            if(inboxFolderId == null || inboxFolderId.equals("0")) {
                logU(2, R.string.sync_err_inbox_missing);
            }
            if(contFolderId == null || contFolderId.equals("0")) {
                logU(2, R.string.sync_err_contacts_missing);
            }
            if(calFolderId == null || calFolderId.equals("0")) {
                logU(2, R.string.sync_err_calendar_missing);
            }
            if(tasksFolderId == null || tasksFolderId.equals("0")) {
                logU(2, R.string.sync_err_tasks_missing);
            }

            int allFoldersId = Folders.getRowIdByType(mCr, 2002);
            // Each local folder is added only when no row of its type exists, so running this
            // again does not create duplicates.
            if(allFoldersId < 0) {
                Folders.addFolder(
                    mCr, mSyncEngine.getString(R.string.all_folders), "", "0", 2002, "");
            }
            
            int draftsFolderId = Folders.getRowIdByType(mCr, 1001);
            if(draftsFolderId < 0) {
                Folders.addFolder(mCr,
                    mSyncEngine.getString(R.string.local_drafts_folder_name), "", "0", 1001, "");
            }
        }
    }

    /**
     * Reads a settings reply and hands each user information element to
     * parseSettingsUserInformation with the same editor. That editor is committed once at the end,
     * even when the sync was stopped part way.
     */
    private void parseSettingsGetEmailReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
        String tag;
        String value = null;

        SharedPreferences.Editor prefEditor = mPrefs.edit();
        mNeedSettingsGetEmailCommand = false;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("121d")) {
                        parseSettingsUserInformation(wbxml, prefEditor);
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    // The status is only logged here and never checked.
                    switch (Integer.parseInt(tag, 16)) {
                        case 4614:
							logV(0, "parseSettingsGetEmailReply() - status : " + value);
                            break;
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
        prefEditor.commit();
    }

    /**
     * Called just after the start tag of the user information element has been read. inToken
     * counts nested start tags, so an end tag seen at depth 0 closes this element. Email values
     * are joined with ", ", so the values "a" and "b" become "a, b". They are written to the
     * editor only when the status was 1.
     */
    private void parseSettingsUserInformation(WbxmlParser wbxml, SharedPreferences.Editor prefEditor)
    	throws IOException {
        String tag;
        String value = null;
        String emails = null;
        int inToken = 0;
        int status = 0;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                	inToken++;
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 4614:
							logV(0, "parseSettingsUserInformation() - status : " + value);
							// Integer.valueOf throws NumberFormatException on a non-numeric
							// status, and that exception leaves this method.
							status = Integer.valueOf(value);
                            break;
                        case 4639:
                        	if (emails == null) {
                        		emails = value;
                        	} else {
                        		emails += ", " + value;
                        	}
                        	break;
                    }
                    break;
                    
                case 2: // end tag
                	if (inToken == 0) {
                		done = true;
	                    if (status == 1) {
							logV(0, "parseSettingsUserInformation() - emails : " + emails);
							prefEditor.putString("my_email_address", emails);
	                    }
                	} else {
                		inToken--;
                	}
                    break;

            }
        }
    }

    /**
     * Reads a GAL search reply, delegating each results element to parseGALSearchResults. Any
     * status other than 1 stops the sync with -2000.
     */
    private void parseGALSearchReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
        String tag;
        String value = null;

        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("f07")) {
                        parseGALSearchResults(wbxml);
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 3852:
							logV(0, "parseGALSearchReply() - status : " + value);
                            int status = Integer.parseInt(value);
                            switch(status) {
                                case 1:
                                    break;
                                default:
                                    mStopSync = true;
                                    mError = -2000;
                                    mErrorDescription = "GAL Search bad status : " + status;
                                    break;
                            }
                            break;
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
    }

    /**
     * Reads one results element. Each contact element is handed to parseGALSearchContact, which
     * reads through its own end tag, so contact start tags are not counted in inToken. At the
     * closing end tag it records the total with state 1 for this session's key. If a bad status
     * stops the loop first, that record is never written.
     */
    private void parseGALSearchResults(WbxmlParser wbxml) throws IOException {
        String tag;
        int inToken = 0;
        int total = 0;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("f0f")) {
                        parseGALSearchContact(wbxml);
                    } else {
                    	inToken++;
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    String value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 3852:
							logV(0, "parseGALSearchResults() - status : " + value);
							int status = Integer.parseInt(value);
			                if(status > 1) {
			                    mStopSync = true;
			                    mError = -2000;
			                    mErrorDescription = "GAL search bad status : " + status;
			                }
                            break;
                        case 3856:
							// total stays 0 when the element carries no total value.
							total = Integer.parseInt(value);
							break;
                    }
                    break;
                    
                case 2: // end tag
                	if (inToken == 0) {
                		done = true;
            			mSyncSession.mGALSearchDb.updateSearchResult(
            				mSyncSession.mSparseArrayKey, 1, total);
                	} else {
                		inToken--;
                	}
                	break;
            }
        }
    }

    /**
     * Collects one contact's fields and stores them at the element's closing end tag. A field that
     * appears twice keeps its last value, and a field that never appears is stored as null. If the
     * sync is stopped before that end tag, nothing is stored.
     */
    private void parseGALSearchContact(WbxmlParser wbxml) throws IOException {
        String tag;
        String value = null;
        String display_name = null;
        String work_phone = null;
        String office = null;
        String title = null;
        String company = null;
        String alias = null;
        String first_name = null;
        String last_name = null;
        String home_phone = null;
        String mobile_phone = null;
        String email = null;
        int inToken = 0;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                	inToken++;
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 4101:
                        	display_name = value;
                        	break;
                        case 4102:
                        	work_phone = value;
                        	break;
                        case 4103:
                        	office = value;
                        	break;
                        case 4104:
                        	title = value;
                        	break;
                        case 4105:
                        	company = value;
                        	break;
                        case 4106:
                        	alias = value;
                        	break;
                        case 4107:
                        	first_name = value;
                        	break;
                        case 4108:
                        	last_name = value;
                        	break;
                        case 4109:
                        	home_phone = value;
                        	break;
                        case 4110:
                        	mobile_phone = value;
                        	break;
                        case 4111:
                        	email = value;
                            break;
                    }
                    break;
                    
                case 2: // end tag
                	if (inToken == 0) {
                		done = true;
                		mSyncSession.mGALSearchDb.storeContactData(
                			mSyncSession.mSparseArrayKey, 0, display_name, work_phone, office,
                			title, company, alias, first_name, last_name, 
                			home_phone, mobile_phone, email);
                	} else {
                		inToken--;
                	}
                	break;
            }
        }
    }

    /**
     * Reads a contacts sync reply, delegating each "f" element to parseSyncContactsFolderChanges.
     * Any status other than 1 stops the sync with -2002.
     */
    private void parseSyncContactsReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
        String tag;
        String value = null;
        
        mNeedSyncContactsCommand = false;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("f")) {
                        parseSyncContactsFolderChanges(wbxml);
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 14:
							logV(0, "parseSyncContactsReply() - status : " + value);
							int status = Integer.parseInt(value);
			                switch(status) {
				                case 1:
				                    break;
				                default:
				                	mStopSync = true;
				                	mError = -2002;
				                	mErrorDescription = "Contacts sync bad status : " + status;
				                    break;
			                }
                            break;
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
    }
    
    /**
     * Reads a calendar sync reply. It has the same structure as parseSyncContactsReply, but
     * delegates to parseSyncCalendarFolderChanges and uses error code -2005.
     */
    private void parseSyncCalendarReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
        String tag;
        String value = null;
        
        mNeedSyncCalendarCommand = false;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("f")) {
                        parseSyncCalendarFolderChanges(wbxml);
                    }
                    break;
                    
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                        case 14:
							logV(0, "parseSyncCalendarReply() - status : " + value);
							int status = Integer.parseInt(value);
			                switch(status) {
				                case 1:
				                    break;
				                default:
				                	mStopSync = true;
				                	mError = -2005;
				                	mErrorDescription = "Calendar sync bad status : " + status;
				                    break;
			                }
                            break;
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
    }
    
    /**
     * Skips every element except "50a", which is handed to parseMoveMessageReply. The loop runs
     * until the end of the document, so a reply can report several moves.
     */
    private void parseMoveMessagesReply(WbxmlParser wbxml) throws IOException {
        String tag;
        
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
                case 1: // start tag
                    tag = wbxml.getTagName();
                    if (tag.equals("50a")) {
                        parseMoveMessageReply(wbxml);
                    }
                    break;
                    
                case 4: // end of document
                    done = true;
                    break;
            }
        }
    }
    
    /**
     * Reads one move result until its closing end tag or the end of the document. Status 3 or 4 is
     * accepted and any other status stops the sync with -2007. A status value that never appears
     * leaves status at 0, so nothing is reported.
     */
    private void parseMoveMessageReply(WbxmlParser wbxml) throws IOException {
        String tag;
        String value;

        int status = 0;
        int inToken = 0;
        String srcExchangeId = null;
        String destExchangeId = null;
        boolean done = false;
        while (!done && !mStopSync) {
            switch (wbxml.nextEvent()) {
            
                case 3: // value
                    tag = wbxml.getTagName();
                    value = wbxml.getValue();
                    switch (Integer.parseInt(tag, 16)) {
                    case 1287:
                        srcExchangeId = value;
                        break;
                    case 1292:
                        destExchangeId = value;
                        break;
                    case 1291:
                        logV(0, "parseMoveMessageReply() - status : " + value);
                        status = Integer.parseInt(value);
                        switch(status) {
                            case 3:
                            case 4:
                                break;
                            default:
                                mStopSync = true;
                                mError = -2007;
                                mErrorDescription = "Message Move bad status : " + status;
                                break;
                        }
                        break;
                    }
                    break;
                
                case 1: // start tag
                    inToken++;
                    break;
                    
                case 2: // end tag
                    if (inToken == 0) {
                        done = true;
                    } else {
                        inToken--;
                    }
                    break;

                case 4: // end of document
                    done = true;
                    break;
            }
        }

        // The move is reported complete only with an accepted status and both ids present. A
        // result missing either id is dropped without any error.
        if ((status == 3 || status == 4)
            && srcExchangeId != null && destExchangeId != null) {
            synchronized (mEmailMgr) {
                mEmailMgr.messageMoveComplete(true, srcExchangeId, destExchangeId);
            }
        }
    }
}
