/*
 * Sends one HTTP request for the sync engine and returns the response, either through the Apache
 * client when mHttpClient is set or by streaming a file body over HttpURLConnection. Failures are
 * mostly recorded in the shared mError, mErrorDescription and mStopSync fields rather than thrown,
 * so callers must check mStopSync and a null response after each call. For command 5, which the
 * code treats as a ping, each send arms a ping watch alarm and a change watcher timer, and both
 * are always cleared afterwards. The device wake lock is released while the thread blocks on the
 * network and taken again afterwards.
 */
package com.quanetro.stargate;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Timer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;

public class SyncHandler extends Handler {
	/**
	 * Shared session state, so mCallBackList here is the list ReportSyncState walks.
	 */
	private SyncEngine.SyncSessionInfo mSyncSession = null;
	private SyncEngine mSyncEngine = null;
	/**
	 * Sticky abort flag: once set, every later step in the URLConnection path is skipped, and
	 * IOExceptions are swallowed instead of rethrown.
	 */
	private boolean mStopSync = false;
	/**
	 * Value 5 switches on ping handling (alarms, timer, long read timeout, HandlePingTimeOut on
	 * failures).
	 */
	private int mCurrSyncCommand = 0;
	private SharedPreferences mPrefs = null;
	private HttpURLConnection mCurrURLConnection = null;
	private HttpContext mHttpContext = null;
	/**
	 * Non-null selects the Apache path in ExecuteHTTPTransactionSendWithAttachments.
	 */
	private DefaultHttpClient mHttpClient = null;
	/**
	 * Holds the in-flight Apache request only for the duration of execute; every exit path resets
	 * it to null.
	 */
	private HttpRequestBase mpCurrHttpMethod = null;
	private int mSyncState = 0;
	private int mError = 0;
	private String mErrorDescription = null;
	/**
	 * Used in seconds; the alarm and read-timeout formulas multiply by 1000.
	 */
	private int mPingInterval = 300;
	private int mPingIntervalDelta = 150;
	private EASRequestInterceptor mHttpRequestInterceptor = null;
	private Timer mChangeWatcherTimer = null;

	/**
	 * Returns a fixed constant so every caller posts and cancels the same notification.
	 */
	public static int getSyncStatusNotificationId(){
		return 2131329023;
	}
	
	/**
	 * Only entries that are ISyncCallback are told; a RemoteException from one callback ends the
	 * loop, so later callbacks miss that state.
	 */
	private void ReportSyncState(int syncState){
        try {
			for (int i = 0; i < mSyncSession.mCallBackList.size(); i++) {
				if (mSyncSession.mCallBackList.get(i) instanceof ISyncCallback)
					((ISyncCallback)mSyncSession.mCallBackList.get(i))
							.ReportSyncState(syncState);
			}
		} catch (RemoteException e) {
		}
    }

	private HttpResponse ExecuteHTTPTransactionUsingBasicHTTPClient(HttpRequestBase method) 
	throws IOException{
		HttpResponse response = null;

		mpCurrHttpMethod = method;

		boolean getDeviceWakeLockAgain = false;

		// Ping case: the watch alarm fires (300 + 30) * 1000 = 330000 ms from now with the default
		// interval, and a fresh change watcher runs after 180000 ms; the old timer is stopped
		// first so only one is live.
		if(mCurrSyncCommand == 5){
			mSyncState = 2;
			
			stopChangeWatcherTimer(false);
			
			sendPingWatchAlarm(System.currentTimeMillis() + ((mPingInterval + 30) * 1000));
			
			startChangeWatcherTimer(180000);
		}
		
		try{
			// The wake lock is dropped for the blocking execute and regained right after; the flag
			// is cleared so finally does not acquire it a second time.
			if( ((StargateApp)mSyncEngine.getApplication()).isDeviceWakeLockAcquired() ){
				((StargateApp)mSyncEngine.getApplication()).ReleaseDeviceWakeLock();
				getDeviceWakeLockAgain = true;
			}

			response = (HttpResponse)mHttpClient.execute(mpCurrHttpMethod, mHttpContext);
			if(getDeviceWakeLockAgain){
				((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
				getDeviceWakeLockAgain = false;
			}
		}catch(java.lang.NullPointerException e){
			logV(2, "ExcecuteHTTPTransaction() B - NullPointerException");
			logV(2, e.getMessage());
            logCrashStack(e);
			throw e;
		}catch (java.net.SocketTimeoutException e){
			logV(0, "ExcecuteHTTPTransaction() B - SocketTimeoutException: adjusting the ping interval.");
			if(mCurrSyncCommand == 5)
				HandlePingTimeOut();
			mError = -1002;
			mStopSync = true;
 		}catch(IOException e){ 
			
			// When a stop was already requested the IOException is swallowed and null is returned;
			// otherwise it propagates after ping handling.
			if(mStopSync){
				
 			}else{
				if(mCurrSyncCommand == 5)
					HandlePingTimeOut();
				mpCurrHttpMethod = null;
				throw e;
 			}			
		}finally{
			// Reached with the flag still true only when execute threw, so the lock is restored on
			// every failure path.
			if(getDeviceWakeLockAgain)
				((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
			mpCurrHttpMethod = null;
			cancelPingWatchAlarm();
			stopChangeWatcherTimer(false);
		}

        // A null response with no stop already requested is turned into error -1013, so callers
        // see either a response or mStopSync set.
        if(!mStopSync && response == null){
			mStopSync = true;
			mError = -1013;
			mErrorDescription = "ExcecuteHTTPTransaction() B - null response";
		}
       
		return response;
	}
    
    private void startChangeWatcherTimer(int delay){
    	// A new daemon timer per call, so callers must stop the previous one first or it keeps
    	// running unreferenced.
    	mChangeWatcherTimer = new Timer(true);
        mChangeWatcherTimer.schedule(new LocalChangesWatchTimerTask(), delay);
        Log.i("RoadSync", " - Starting background change watcher timer (" + Integer.toString(delay) + ").");
    }
    
    private void stopChangeWatcherTimer(boolean immediate){
    	if(mChangeWatcherTimer != null){
			mChangeWatcherTimer.cancel();
			// purge also drops cancelled tasks from the queue; the field is cleared even if no
			// timer existed.
			if(immediate)
				mChangeWatcherTimer.purge();
			Log.i("RoadSync", " - Stopping change watcher timer.");
		}
        mChangeWatcherTimer = null;
    }
    
    /**
     * Loads the whole file into memory as a message/rfc822 body; the length is cast to int, so the
     * buffer size follows that cast.
     */
    private HttpResponse  ExecuteHTTPTransactionSendWithAttachmentsUsingBasicHTTPClient(HttpRequestBase method, File inFile)
	throws IOException{
		HttpResponse	response = null;
		boolean			getDeviceWakeLockAgain = false;
		int inFileLen = (int)inFile.length();
		int numBytesToRead = inFileLen;
		
		try{
			FileInputStream fis = new FileInputStream(inFile);
			int numBytesRead;
			byte fileData[] = new byte[inFileLen]; 
			// read may return fewer bytes than asked, so the loop subtracts each count until the
			// full length is read.
			do{
				numBytesRead = fis.read(fileData, 0, numBytesToRead);		
				numBytesToRead -= numBytesRead;
			}while(numBytesToRead > 0);
			fis.close();
			ByteArrayEntity bae = new ByteArrayEntity(fileData);
			bae.setContentType("message/rfc822"); 
			((HttpPost)method).setEntity(bae);	
	
			mpCurrHttpMethod = method;
			
			if(mCurrSyncCommand == 5){
				mSyncState = 2;
				
				stopChangeWatcherTimer(false);
				
				sendPingWatchAlarm(System.currentTimeMillis() + ((mPingInterval + 30) * 1000));
				
				startChangeWatcherTimer(180000);
			}
	
			if( ((StargateApp)mSyncEngine.getApplication()).isDeviceWakeLockAcquired() ){
				((StargateApp)mSyncEngine.getApplication()).ReleaseDeviceWakeLock();
				getDeviceWakeLockAgain = true;
			}

			response = (HttpResponse)mHttpClient.execute(mpCurrHttpMethod, mHttpContext);
			if(getDeviceWakeLockAgain){
				((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
				getDeviceWakeLockAgain = false;
			}

		}catch (java.net.SocketTimeoutException e){
			logV(0, "ExecuteHTTPTransactionSendWithAttachmentsUsingBasicHTTPClient() - SocketTimeoutException: adjusting the ping interval.");
			if(mCurrSyncCommand == 5)
				HandlePingTimeOut();
			mError = -1002;
			mStopSync = true;
 		}catch(IOException e){
			if(mStopSync){
 			}else{
				if(mCurrSyncCommand == 5)
					HandlePingTimeOut();
				mpCurrHttpMethod = null;
				throw e;
 			}
		}finally{
			if(getDeviceWakeLockAgain)
				((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
			mpCurrHttpMethod = null;
			cancelPingWatchAlarm();
			stopChangeWatcherTimer(false);
		}

        if(!mStopSync && response == null){
			mStopSync = true;
			mError = -1013;
			mErrorDescription = "ExcecuteHTTPTransaction() - null response";
		}
       
		return response;
	}
    
    /**
     * Entry point for sending a file body: delegates to the Apache variant when a client exists,
     * otherwise builds an HttpURLConnection by hand and wraps its reply in a BasicHttpResponse.
     */
    private HttpResponse ExecuteHTTPTransactionSendWithAttachments(HttpRequestBase method, File inFile) 
	throws IOException{
		HttpResponse response = null;
        int responseCode = 0;
        boolean getDeviceWakeLockAgain = false;
		// Chunk size for streaming the file: 0x1E000 = 122880 bytes.
		final int HTTP_SEND_POST_BUFFER_SIZE = 0x0001E000; 

		int inFileLen = (int)inFile.length();

		if(mHttpClient != null){
			return ExecuteHTTPTransactionSendWithAttachmentsUsingBasicHTTPClient(method, inFile);
		}else{
			// This path cannot do ping, so command 5 stops the sync with -1014 before any
			// connection is opened.
			if(mCurrSyncCommand == 5){
				mError = -1014;
				mErrorDescription = "ExecuteHTTPTransactionSendWithAttachments() - Ping not supported here: " + Integer.toString(mError);
				mStopSync = true;
			} 	
			
			try{
				if(!mStopSync){
					URL method_URL=method.getURI().toURL();
					mCurrURLConnection = (HttpURLConnection)method_URL.openConnection();
					mCurrURLConnection.setInstanceFollowRedirects(true);
				
					mCurrURLConnection.setConnectTimeout(30000);
					// Ping reads wait for the interval plus the delta increase plus 60 seconds,
					// all times 1000; other commands wait 45000 ms.
					if(mCurrSyncCommand == 5)
						mCurrURLConnection.setReadTimeout(((mPingInterval + calculatePingIntervalDeltaIncrease(mPingIntervalDelta) + 60) * 1000));
					else
						mCurrURLConnection.setReadTimeout(45000);
	
					// Headers set on the Apache request object are copied one by one so both paths
					// send the same headers.
					Header hdr[] = method.getAllHeaders();
					for (int i=0; i<hdr.length; i++){
						mCurrURLConnection.setRequestProperty(hdr[i].getName(), hdr[i].getValue());
					}	
					
					if (mHttpRequestInterceptor != null){
						mHttpRequestInterceptor.process(mCurrURLConnection);
					}
					
	                 // check to see if this is a POST request
	                if(method instanceof HttpPost){
	                	mCurrURLConnection.setDoOutput(true);
						mCurrURLConnection.setDoInput(true);

						// An empty file is rejected with -1021, since Content-Length is taken from
						// the file size.
						if(inFileLen > 0){
							long dataLen = (long)inFileLen;
							mCurrURLConnection.setRequestProperty("Content-Type", "message/rfc822" ); 
							mCurrURLConnection.setRequestProperty("Content-Length", String.valueOf(dataLen));
						}else{
							mError = -1021;
							mErrorDescription = "ExecuteHTTPTransactionSendWithAttachments() - Invalid data length: " + Integer.toString(mError);
							mStopSync = true;
						}
					
	                	mCurrURLConnection.setRequestMethod("POST");
	                } else {
	                	// Only POST is accepted here; any other method stops with -1014.
	                	mError = -1014;
	        			mErrorDescription = "ExecuteHTTPTransactionSendWithAttachments() - Invalid HTTP method: " + Integer.toString(mError);
	        			mStopSync = true;
	                }
				} 
				
				if(!mStopSync){
					mCurrURLConnection.connect();
					Log.i("RoadSync", " Connect (7).");
				}

				//write the data bytes from the file while streaming data to the server
				if(!mStopSync && mCurrURLConnection != null && mCurrURLConnection.getDoOutput()){
					int numBytesLeftToCopy = inFileLen;

					if(inFileLen > 0 && inFile != null){
						int numBytesToRead = 0;
						FileInputStream fis = new FileInputStream(inFile);
						OutputStream os = mCurrURLConnection.getOutputStream();
						byte[] data = new byte[HTTP_SEND_POST_BUFFER_SIZE];
						// Reads at most one chunk or the remaining count; a 200000-byte file goes
						// out as 122880 then 77120 bytes.
						do{
							if(numBytesLeftToCopy < HTTP_SEND_POST_BUFFER_SIZE)
								numBytesToRead = fis.read(data, 0, numBytesLeftToCopy);
							else
								numBytesToRead = fis.read(data, 0, HTTP_SEND_POST_BUFFER_SIZE);
	
							os.write(data, 0, numBytesToRead);
							numBytesLeftToCopy -= numBytesToRead;

						}while(numBytesLeftToCopy > 0);
						fis.close();
					}else{
						mError = -1021;
						mErrorDescription = "ExecuteHTTPTransactionSendWithAttachments() - failed to load file: " + Integer.toString(mError);
						mStopSync = true;
					}
				}
				
				if(!mStopSync && mCurrURLConnection != null){
			        String responseMessage = null;

					// getResponseCode is where the thread blocks on the server, so the wake lock
					// is released and the ping alarm armed only around that call.
					if(!mStopSync && mCurrURLConnection != null){
						if( ((StargateApp)mSyncEngine.getApplication()).isDeviceWakeLockAcquired() ){
							((StargateApp)mSyncEngine.getApplication()).ReleaseDeviceWakeLock();
							getDeviceWakeLockAgain = true;
						}
						if(mCurrSyncCommand == 5)
							sendPingWatchAlarm(System.currentTimeMillis() + ((mPingInterval + 30) * 1000));

						responseCode = mCurrURLConnection.getResponseCode();
						cancelPingWatchAlarm();
						if(getDeviceWakeLockAgain){
							((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
							getDeviceWakeLockAgain = false;
						}
					}

					if(!mStopSync && mCurrURLConnection != null)
						responseMessage = mCurrURLConnection.getResponseMessage();

					if(!mStopSync && mCurrURLConnection != null){
						response = new BasicHttpResponse(HttpVersion.HTTP_1_1, responseCode, responseMessage);

		        		// Process response header
						for (int i=0;;i++) {
				
							String field = mCurrURLConnection.getHeaderFieldKey(i);
							String value = mCurrURLConnection.getHeaderField(i);
							if (field != null && value != null)
				        	    response.addHeader(field, value);

							if (field == null && value == null)
							    break;
						}
					
						// Only a length of exactly 0 skips the body; an unknown length of -1 still
						// wraps the live input stream, so the connection must stay open while the
						// caller reads it.
						if (mCurrURLConnection.getDoInput() && mCurrURLConnection.getContentLength() != 0) {
				        	InputStreamEntity entity = new InputStreamEntity(
				        		mCurrURLConnection.getInputStream(), 
				        		mCurrURLConnection.getContentLength());
				        	entity.setContentType(new BasicHeader("Content-Type", 
									mCurrURLConnection.getContentType()));
					    	((BasicHttpResponse)response).setEntity(entity);
						}
					}
				}
				
	        }catch(java.io.FileNotFoundException e){
				// When this condition does not hold, the error body is logged and, unless a
				// fallback preference is already set, use_apache_to_http is saved, the Apache
				// client set up and the request re-sent through ExecuteHTTPTransaction; otherwise
				// the exception is dropped.
				if(!(responseCode != HttpURLConnection.HTTP_OK && responseCode != 0 && mCurrURLConnection.getContentLength() == -1 || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)){
	    		  	logV(2, "ExcecuteHTTPTransaction() - FileNotFoundException");
					InputStream is = mCurrURLConnection.getErrorStream();
			        InputStreamReader isr = new InputStreamReader(is);
					char[] buff = new char[is.available()];
					isr.read(buff);
					StringBuilder sb = new StringBuilder(); 
					sb.append(buff);
					logV(2, "(" + buff.length + ") " + sb.toString());

					if(mPrefs.getBoolean("allow_nontrusted_cert", false) || mPrefs.getBoolean("use_apache_to_http", false) ||
						mPrefs.getBoolean("server_connect_valid", false)){
			        	logCrashStack(e);
			        	throw e;
					}else{
						logV(0, "ExcecuteHTTPTransaction() [FileNotFoundException] - Switching to use the Apache connection method");
						SharedPreferences.Editor pe = mPrefs.edit();
						pe.putBoolean("use_apache_to_http", true);
						pe.commit();
						
						SetupBasicHTTPConnection(); 
						ExecuteHTTPTransaction(method);
					}
				}
	        	
			}catch (java.net.SocketTimeoutException e){
				logV(0, "ExecuteHTTPTransactionSendWithAttachments() - SocketTimeoutException: adjusting the ping interval.");
				if(mCurrSyncCommand == 5)
					HandlePingTimeOut();
	 			mError = -1002;
	 			mStopSync = true;
	 		}catch(IOException e){
	        	if(mStopSync){

                }else{
					if(mCurrSyncCommand == 5)
						HandlePingTimeOut();
		        	throw e;
	            }	        	
			}catch(IllegalArgumentException e){
				if(!mStopSync){
	  
					if(responseCode < 0){
						if(mPrefs.getBoolean("allow_nontrusted_cert", false) || mPrefs.getBoolean("use_apache_to_http", false) ||
							mPrefs.getBoolean("server_connect_valid", false)){
							throw e;
						}else{
							logV(0, "ExecuteHTTPTransactionSendWithAttachments() [IllegalArgumentException] - Switching to use the Apache connection method");
							SharedPreferences.Editor pe = mPrefs.edit();
							pe.putBoolean("use_apache_to_http", true);
							pe.commit();
							
							SetupBasicHTTPConnection(); 
	
							ExecuteHTTPTransaction(method);
						}
					}else{
						throw e;
					}
				}
			}finally{
				cancelPingWatchAlarm();
				if(getDeviceWakeLockAgain){
					((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
				}

				// The connection is closed only when the sync is stopping; on success it stays
				// open because the returned entity streams from it.
				if(mStopSync && mCurrURLConnection != null){
					mCurrURLConnection.disconnect();
					mCurrURLConnection = null;
					Log.i("RoadSync", " Disconnect (7).");
				}
				
				stopChangeWatcherTimer(false);
			}
			//end using manual URLConnection
			
	        if(!mStopSync && response == null){
				mStopSync = true;
				mError = -1013;
				mErrorDescription = "ExecuteHTTPTransactionSendWithAttachments() - null response";
			}
		}
       
		return response;
	}
	
}
