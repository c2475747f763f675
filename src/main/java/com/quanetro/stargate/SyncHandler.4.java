/*
 * Runs Exchange ActiveSync commands for one sync session: wipe acknowledgement, GAL search,
 * attachment download, message send and message-remainder download. Each Start method resets the
 * error fields, sets mCurrSyncCommand, calls EnsureReadyToSync, then builds a request and switches
 * on the HTTP status. A 200 goes to a parser, 449 runs DoProvisioning and rebuilds the request,
 * 302 follows the redirect, and any other status stops with that status as mError. mStopSync is
 * checked between steps and can be raised from another thread by
 * requestDownloadMessageRemainderForExchange2003. Outcomes stay in mError and mErrorDescription
 * instead of being thrown.
 */
package com.quanetro.stargate;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class SyncHandler extends Handler
{
	/**
	 * Session of the command being run: the search query, GAL database, callbacks, user id and
	 * email manager are all read from here.
	 */
	private SyncEngine.SyncSessionInfo mSyncSession = null; 
	private SyncEngine mSyncEngine = null;
	/**
	 * Replaced with mSyncSession.mEmailMgr at the start of each email command, so it always refers
	 * to the current session's manager.
	 */
	private EASEmailManager mEmailMgr = null;
	
	//Variable that specifies if need to stop sync, set by this thread 
	//or other entities such as UI when trying to stop the whole SyncEngine
	private boolean mStopSync = false;

	/**
	 * Code of the command in progress: 12 for GAL search, 6 for attachment download, 7 for send
	 * and 10 for remainder download, as set by the Start methods below.
	 */
	private int mCurrSyncCommand = 0;

	private SharedPreferences mPrefs = null;

	/**
	 * Kept so that a transfer in progress can be cut off from outside by disconnecting it.
	 */
	private HttpURLConnection mCurrURLConnection = null;

	/**
	 * Request in progress, kept so requestDownloadMessageRemainderForExchange2003 can abort it.
	 */
	private org.apache.http.client.methods.HttpRequestBase mpCurrHttpMethod = null;

	//tells if an email sync command needs to be done later on
	private boolean mNeedSyncEmailCommand = false;
	
	//current sync state, 2 means data is being transferred through the network
	private int mSyncState = 0;

	//error code and description of the current command
	private int mError = 0;
	/**
	 * Left null when mError is an HTTP status code; otherwise holds the exception message and
	 * class name, or a text naming the failed call.
	 */
	private String mErrorDescription = null;
	
	//A flag used only for Exchange 2003, set when requesting 
	//the in band download of message remainder
	private boolean mInBandDownloadRemainderRequested = false;
	


	/**
	 * Sends a provisioning command built with both flags set and, on a 200 reply, erases every EAS
	 * account's local preferences and all log records. A 302 sends the same request again to the
	 * new location, and any other status stops the sync with the status as the error. IOExceptions
	 * are not caught here; they go to the caller.
	 */
	private void DoWipeAcknowledge() throws IOException
	{
		boolean resend = false;
		
		HttpRequestBase post = BuildProvisionCommand(true, true);
		
		do
		{
			resend = false;
			HttpResponse resp = ExecuteHTTPTransaction(post);
			
			// An abort raised during the transaction leaves resp unread and skips the wipe.
			if(mStopSync) return;
		
			int statusCode = resp.getStatusLine().getStatusCode();
			logV(statusCode == 200 ? 0 : 2, "DoWipeAcknowledge() - HTTP transaction completed with status : " + statusCode);

			switch (statusCode)
			{
			case 200:
				//wipe all local data from all EAS accounts !!!
				Preferences.wipePreferences(mSyncEngine.getApplicationContext(), true);
				
				//wipe all log records from the db
				StargateApp app = (StargateApp) mSyncEngine.getApplication();
				// -1 is passed to clearDb, which the comment above says removes all log records.
				app.getLog().clearDb(-1);
				break;
			case 302:
				//Basic HTTP redirect
				resend = redirectHttpRequest(resp, post);
				break;
			default:
				mStopSync = true;
				mError = statusCode;
				mErrorDescription = null;
				break;
			}
		}
		while (resend);//if the server does the redirect then do the transaction again
	}
	

	/**
	 * Runs a GAL search for the records firstRecord through lastRecord of mSyncSession.mQuery. It
	 * creates an empty result entry in mGALSearchDb before each send, so ProcessEasResponse has
	 * somewhere to put results. If any error remains at the end, that entry is deleted.
	 */
	private void StartGALSearch(int firstRecord, int lastRecord)
	{
		boolean resend = false;

		try
		{
			mError = 0;
			mErrorDescription = null;
			mCurrSyncCommand = 12;
			mSyncState = 1;
			
			//make sure we are ready to sync
			this.EnsureReadyToSync();
			
			//validate the requested range
			if((Preferences.GetEASProtocolVersionAsNumber(mPrefs) < 12.0 && 
							(lastRecord -  firstRecord > 99)) ||
					 (lastRecord < firstRecord) ||
					 (lastRecord -  firstRecord > 999) ||
					mSyncSession.mGALSearchDb == null)
			{
				// Rejection cases, worked through: with protocol below 12.0, 0..100 spans 100
				// records and fails the 99 limit. With 12.0 or later, 0..999 passes and 0..1000
				// fails. A reversed range (first greater than last) or a missing search database
				// also fails.
				mStopSync = true;
				mError = -1020;
				mErrorDescription = "GAL Search paramters are not valid";
				logV(2, "StartGALSearch() - invalid paramters!");
			}
			else if ((firstRecord != 0) && (Preferences.GetEASProtocolVersionAsNumber(mPrefs) < 12.0)) 
			{
				// Protocol below 12.0 with a valid range such as 5..50: the start becomes 0 while
				// lastRecord stays 50, so the request covers 0..50.
				firstRecord = 0;
				logV(0, "StartGALSearch() - changing the start index to be 0 for EAS2.5!");
			}
			if (mStopSync == false)
			{
				mSyncState = 1;
				
				HttpPost searchMethod = null;
				do
				{
					if(!mStopSync) 
					{
						resend = false;
						// The request is rebuilt on every pass, so a 449 retry goes out after
						// provisioning with a new request.
						searchMethod = BuildGALSearchCommand(mSyncSession.mQuery, firstRecord, lastRecord); 
					}
					
					if(mStopSync == false && searchMethod != null)
					{
						mSyncSession.mGALSearchDb.createSearchResult(mSyncSession.mSparseArrayKey,
								mSyncSession.mQuery,
								0,
								0,
								firstRecord,
								lastRecord);
						
						// The inner loop repeats only for 302 redirects with the same request
						// object. The outer loop repeats for 449, which needs a new request.
						boolean redirect;
						do
						{
							redirect = false;
							//send HTTP transaction 
							HttpResponse resp = ExecuteHTTPTransaction(searchMethod);
							
							if(mStopSync) break;
							
							int statusCode = resp.getStatusLine().getStatusCode();
							logV(statusCode == 200 ? 0 : 2, "StartGALSearch() - HTTP transaction completed with status : " + statusCode);
				
							switch (statusCode)
							{
							case 200:
								ProcessEasResponse(resp, mCurrSyncCommand);
								break;
							case 449:
								DoProvisioning();
								resend = true;
								break;
							case 302:
								redirect = redirectHttpRequest(resp, searchMethod);
								break;
							default:
								mStopSync = true;
								mError = statusCode;
								mErrorDescription = null;
								break;
							}
						}
						while (!mStopSync && redirect);
					}
					else
					{
						if (mError == -4002)
						{
							// When building the request failed with -4002, the search ends without
							// sending and without an error, so the result entry created earlier is
							// not deleted.
							mError = 0;//this error is not reported
						}
					}
				}
				while (!mStopSync && resend); //if we don't have a searchMethod then resend set to false so no need to check for searchMethod here
			}
			
			
		}
		catch (IllegalStateException e)
		{
			// The exceptions map to error codes: IllegalStateException gives -1014, IOException
			// -1001, and anything else -1000. The stack is logged only for runtime exceptions.
			mError = -1014;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch (IOException e)
		{
			mError = -1001;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch(NullPointerException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch(RuntimeException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch (Throwable e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		
		// Cleanup for the error path. A failure here is only logged, so the original mError and
		// description reach the caller unchanged.
		if (mError != 0) {
			try
			{
				mSyncSession.mGALSearchDb.deleteSearchResult(mSyncSession.mSparseArrayKey);
			}
			catch(Throwable e){
				logV(2, "StartGALSearch() - failed to deleteSearchResult() after error: " + e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]");
			}
		}
		
	}
	
	
	/**
	 * Downloads one attachment of a message. The request is built from messageId and attachmentId,
	 * and a 200 reply goes to parseGetAttachmentReply with the same ids so the data can be stored
	 * against them.
	 */
	private void StartAttachmentDownload(int messageId, int attachmentId)
	{
		boolean resend = false;
		
		try
		{
			mError = 0;
			mErrorDescription = null;
			
			mCurrSyncCommand = 6;
			mSyncState = 1;
			
			//make sure we are ready to sync
			this.EnsureReadyToSync();
			
			//get attachment to download
			if (mStopSync == false )
			{
				// Later steps use the email manager of the current session, read here after
				// EnsureReadyToSync has run.
				mEmailMgr = mSyncSession.mEmailMgr;
				
				mSyncState = 1;
				
				HttpPost attachmentMethod = null;
				
				do
				{
					if(mStopSync == false) 
					{
						resend = false;
						attachmentMethod = BuildGetAttachmentCommand(messageId, attachmentId);
					}
									
					if(mStopSync == false && attachmentMethod != null)
					{	
						boolean redirect;
						do
						{
							redirect = false;
							//send HTTP transaction 
							HttpResponse resp = ExecuteHTTPTransaction(attachmentMethod);
							
							if(mStopSync) break;
							
							int statusCode = resp.getStatusLine().getStatusCode();
							logV(statusCode == 200 ? 0 : 2, "StartAttachmentDownload() - HTTP transaction completed with status : " + statusCode);
				
							switch (statusCode)
							{
							case 200:
								parseGetAttachmentReply(resp, messageId, attachmentId);
								break;
							case 449:
								DoProvisioning();
								resend = true;
								break;
							case 302:	
								redirect = redirectHttpRequest(resp, attachmentMethod);
								break;
							default:
								mStopSync = true;
								mError = statusCode;
								mErrorDescription = null;
								break;
							}
						}
						while (!mStopSync && redirect);
					}
					else
					{
						if (mError == -4002)
						{
							mError = 0;//this error is not reported
						}
					}
				}
				while (resend);
			}
			
		}
		catch (IllegalStateException e)
		{
			mError = -1014;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch (IOException e)
		{
			mError = -1001;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch(NullPointerException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch(RuntimeException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch (Throwable e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		
	}
	
	/**
	 * Sends one queued message, or every queued message when sendMessageId is -1. It uses the
	 * email manager's getNextMessageToSend to pick each message and reports every finished send to
	 * the email manager and to each ISyncCallback in the session.
	 */
	private void StartSendMessage(int sendMessageId)
	{
		boolean resend = false;
		
		try
		{
			mError = 0;
			mErrorDescription = null;
			
			mCurrSyncCommand = 7;
			mSyncState = 1;
			
			//make sure we are ready to sync
			this.EnsureReadyToSync();
			
			if (mStopSync == false )
			{
				mEmailMgr = mSyncSession.mEmailMgr;
				
				mSyncState = 1;
				
				EASEmail emailToSend = null;
				HttpPost sendMethod = null;
				
				// When true, the id is reset to -1 at the top of each pass, so
				// getNextMessageToSend picks the next message.
				boolean tondoAllMessages = false;
				if (sendMessageId == -1)
				{
					tondoAllMessages = true;
					logV(0, "StartSendMessage() - Attempt to send all message");
					
				}
					
				do
				{
					emailToSend = new EASEmail();
					boolean hasAttachment = false;
					resend = false;
					int error = 0;

					if (tondoAllMessages)
					{
						sendMessageId  = -1;
					}

					if(mStopSync == false) 
					{
						error =  mEmailMgr.getNextMessageToSend(emailToSend, sendMessageId);
					}
					
					if (error == 0 && mStopSync == false)
					{
						sendMessageId = emailToSend.getLocalId();
						logV(0, "StartSendMessage() - send message [id : " + sendMessageId + ", subject : " + emailToSend.getSubject() + "]");
						
						//skip the message if the same email is being sent in parallel elsewhere
						boolean sendPossible = false;
						// Locked on the engine because other handlers may be sending at the same
						// moment and check the same state.
						synchronized(mSyncEngine)
						{
							sendPossible = mSyncEngine.IsSendMessageActive(mSyncSession.mUserId, sendMessageId, mSyncSession.mSparseArrayKey);
						}
						
						if (sendPossible)
						{
							logV(0, "StartSendMessage() - Already sending message [id : " + sendMessageId + "]");
							//the message is being sent elsewhere -- wait before going on
							SystemClock.sleep(30000);
							// continue jumps to the loop condition with resend false. In send-all
							// mode the loop fetches again after the 30-second wait; for a single
							// id the method ends without sending.
							continue;
						}
						else if (tondoAllMessages)
						{
							//check again which message is next to send
							if (mEmailMgr.getNextMessageToSend(emailToSend, -1) == 0
									&& emailToSend.getLocalId() != sendMessageId)
							{
								//skip the update of status
								continue;
							}
						}
					}
					else
					{
						mStopSync = true;
						mError = error;
						mErrorDescription = "StartSendMessage() - getNextMessageToSend() failed with ERR: " + error;
					}
					
					if(!mStopSync)
					{
						// Kept in the session so callbacks that run during the send can tell which
						// message they refer to.
						mSyncSession.mMessageLocalId = sendMessageId;//set the message id for call back
						
						ArrayList<EASEmailAttachment> attachments = emailToSend.getAttachmentList();
						// Any of three things sends the message through the attachment path: a
						// non-empty attachment list, a non-zero meeting request status, or flag
						// 2097152.
						if ((attachments != null && attachments.size() > 0) 
								|| emailToSend.getMeetingRequestStatus() != 0
								|| emailToSend.hasFlag(2097152))
						{
							hasAttachment = true;
						}
						
						// Attachment sends set up a basic connection before the request is built,
						// unless the "allow_nontrusted_cert" preference is on.
						if (hasAttachment && !mPrefs.getBoolean("allow_nontrusted_cert", false)) {
							SetupBasicHTTPConnection();
						}
						sendMethod = BuildSendMessageCommand(emailToSend, hasAttachment); 
					}
						
					if(mStopSync == false && sendMethod != null)
					{
						boolean redirect;
						do
						{
							redirect = false;
							HttpResponse resp = null;
							//send HTTP transaction 
							if (!hasAttachment)
							{			
								resp = ExecuteHTTPTransaction(sendMethod);
							}
							else {
								String filePath = this.GetInternalEncodedAttachmentFilename();
								File attachedFile = new File(filePath);
								// The body for an attachment send comes from the encoded temporary
								// file named by GetInternalEncodedAttachmentFilename. The finally
								// block deletes that file.
								resp = ExecuteHTTPTransactionSendWithAttachments(sendMethod, attachedFile);
							}
							
							
							if(mStopSync) break;
							
							int statusCode = resp.getStatusLine().getStatusCode();
							logV(statusCode == 200 ? 0 : 2, "StartSendMessage() - HTTP transaction completed with status : " + statusCode);
				
							if (statusCode != 200)
							{
								//if we got 500 for a reply or forward, clear those flags and send it again
								if (statusCode == 500 && (emailToSend.hasFlag(4096) ||
										emailToSend.hasFlag(8192)))
								{
									logV(0, "StartSendMessage() - will try to send the message as normal again");
									synchronized(mEmailMgr)
									{
										// 12288 is 4096 plus 8192, the two flags tested above.
										// After the update, the retry builds the request from the
										// message as re-read by getNextMessageToSend.
										mEmailMgr.updateEmailFlagsByLocalId(sendMessageId, 12288, 0);
									}
									resend = true;
								}
								else if (statusCode == 449)
								{
									DoProvisioning();
									resend = true;
								}
								else if (statusCode == 302)
								{
									redirect = redirectHttpRequest(resp, sendMethod);
								}
								else
								{
									mStopSync = true;
									mError = statusCode;
									mErrorDescription = null;
								}
							}
						}
						while (!mStopSync && redirect);
					}
					
					// Completion is skipped while a retry is pending, so the manager and callbacks
					// hear about each message once. It is also skipped when mError is -1006.
					if (!resend && mError != -1006)
					{
						//give the email manager a chance to finish up
						synchronized(mEmailMgr)
						{
							mEmailMgr.messageSendFinished(sendMessageId, mError);
						}
						//send the callback to the app
						for(int i = 0; i < mSyncSession.mCallBackList.size(); i++)
						{
							if (mSyncSession.mCallBackList.get(i) instanceof ISyncCallback)
							{
								ISyncCallback callback = (ISyncCallback)mSyncSession.mCallBackList.get(i);
								callback.MessageSendFinished(sendMessageId);
							}
						}
					}
				}
				//go on only if all email should be sent or the message is to be sent again
				while (!mStopSync && (tondoAllMessages || resend));
				
				// -1006 ends the loop, yet the caller sees no error for it.
				if (mError == -1006)
				{
					mError = 0;
					mErrorDescription = null;
				}
			}
			
		}
		catch (IllegalStateException e)
		{
			mError = -1014;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch (IOException e)
		{
			mError = -1001;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch(NullPointerException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch(RuntimeException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch (OutOfMemoryError e) 
		{
			// Running out of memory has its own code, -1022, separate from the general -1000.
			mError = -1022;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch (Throwable e)
		{
			//catch all throwables from sending message... anyway if failed we leave the send jobs to be done
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		finally 
		{
			//delete the temporary file that contains the attachment
			//as base 64 encoded string
			String filePath = this.GetInternalEncodedAttachmentFilename();
			try
			{
				File tempFile = new File(filePath);
				tempFile.delete();
			}
			catch(Throwable e) {}
		}
		
	}

	/**
	 * Requests the in band download of a message remainder (Exchange 2003)
	 * and aborts the current data transfer
	 */
	public void requestDownloadMessageRemainderForExchange2003(int messageId) {
		// Both flags are set even when no transfer is running, so the remainder download is
		// recorded as wanted either way.
		mInBandDownloadRemainderRequested = true;
		mNeedSyncEmailCommand = true;
		
		//only if we are in data transfer abort
		if (mSyncState == 2)
		{
			mStopSync = true;//abort current operation
			// The command that was interrupted sees mStopSync and finishes with -4001 as its
			// error.
			mError = -4001;
			if (mCurrURLConnection != null)
			{
				// Disconnecting the connection and aborting the request makes the blocked
				// transaction in the running command return or fail at once. Both references are
				// cleared so the abort is not repeated.
				mCurrURLConnection.disconnect();
				mCurrURLConnection = null;
				Log.i("RoadSync", " Disconnect (2).");
			}
			if (mpCurrHttpMethod != null)
			{
				mpCurrHttpMethod.abort();
				mpCurrHttpMethod = null;
			}
		}
	}	
	
	/**
	 * Downloads the remainder of a message with an ItemOperations fetch
	 * @param messageId - id of the message to download
	 */
	private void StartDownloadRemainder(int messageId)
	{
		// Reads the message by local id, sends an ItemOperations fetch built from it, and parses a
		// 200 reply as WBXML through parseItemOperationsFetchEmailReply.
		boolean resend = false;
		
		try
		{
			
			mError = 0;
			mErrorDescription = null;

			mCurrSyncCommand = 10;
			
			mSyncState = 1;
			//make sure we are ready to sync
			this.EnsureReadyToSync();
			
			if (mStopSync == false )
			{
				mEmailMgr = mSyncSession.mEmailMgr;
				
				mSyncState = 1;
				
				EASEmail emailToDownload = new EASEmail();
				
				int error;
				// The lookup is locked on the email manager, as other threads use the same
				// manager.
				synchronized(mEmailMgr)
				{
					error =  mEmailMgr.getEmailByLocalId(messageId, emailToDownload);
				}
				if (error != 0 )
				{
					// A failed lookup stops before any request is built. downloadMethod stays
					// null, so the loop below runs once and does nothing.
					mStopSync = true;
					mError = error;
					mErrorDescription = "StartDownloadRemainder() - getEmailByLocalId() failed with ERR: " + error;
				}
				
				HttpPost downloadMethod = null;
				
				do
				{
					resend = false;
					
					if(mStopSync == false) 
					{
						downloadMethod = BuildItemOperationsFetchEmailCommand(emailToDownload);
					}
									
					if(mStopSync == false && downloadMethod != null)
					{
						boolean redirect;
						do
						{
							redirect = false;
							//send HTTP transaction 
							HttpResponse resp = ExecuteHTTPTransaction(downloadMethod);
							
							if(mStopSync) break;
							
							int statusCode = resp.getStatusLine().getStatusCode();
							logV(statusCode == 200 ? 0 : 2, "StartDownloadRemainder() - HTTP transaction completed with status : " + statusCode);
				
							switch (statusCode)
							{
							case 200: //everything OK
								WbxmlParser wbxml = new WbxmlParser();
								// The parser reads straight from the response stream, so the reply
								// body is read only once, here.
								wbxml.setInput(resp.getEntity().getContent());
								parseItemOperationsFetchEmailReply(wbxml);
								break;
							case 449:
								DoProvisioning();
								resend = true;
								break;
							case 302:	
								redirect = redirectHttpRequest(resp, downloadMethod);
								break;
							default:
								mStopSync = true;
								mError = statusCode;
								mErrorDescription = null;
								break;
							}
						}
						while (!mStopSync && redirect);
					}
				
				}
				while (resend); //if we don't have a downloadMethod then resend set to false
				
				
			}

			
			
		}
		catch (IllegalStateException e)
		{
			mError = -1014;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch (IOException e)
		{
			mError = -1001;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		catch(NullPointerException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch(RuntimeException e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
			logCrashStack(e);
		}
		catch (Throwable e)
		{
			mError = -1000;
			mErrorDescription = e.getLocalizedMessage() + " [" + e.getClass().getSimpleName() + "]";
		}
		
	}

}
