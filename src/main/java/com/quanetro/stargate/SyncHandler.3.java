/*
 * Runs the HTTP side of a sync: it sends provisioning requests, follows 302 redirects and hands
 * the WBXML replies to the parser. ExecuteHTTPTransaction takes an Apache HttpRequestBase and
 * either passes it to the Apache client when mHttpClient is set, or copies it onto an
 * HttpURLConnection and wraps the result in a BasicHttpResponse. Failures are reported through
 * shared fields rather than return values: mStopSync, mError and mErrorDescription are set, and
 * callers must check mStopSync before touching the response. Some connection failures save the
 * use_apache_to_http preference and call SetupBasicHTTPConnection, so later transactions take the
 * Apache route.
 */
package com.quanetro.stargate;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;

public class SyncHandler extends Handler {

	// Member variables
	private SyncEngine mSyncEngine = null;					
	private boolean mStopSync = false;					// This is set to true when the sync needs to abort its current operation
	/**
	 * Command of the current transaction; the value 5 marks a ping, which gets longer timeouts, a
	 * watch alarm, a restarted change watcher and HandlePingTimeOut on failure.
	 */
	private int mCurrSyncCommand = 0;
	private SharedPreferences mPrefs = null;
	/**
	 * Left open after a successful transaction because the returned entity reads from its input
	 * stream; finally disconnects and clears it only when mStopSync is set.
	 */
	private HttpURLConnection mCurrURLConnection = null;	// Connection of the transaction currently running
	/**
	 * When non-null, ExecuteHTTPTransaction hands every request to the Apache client instead of
	 * HttpURLConnection.
	 */
	private DefaultHttpClient mHttpClient = null;	
	private int mSyncState = 0;
	/**
	 * Set to -1002 on a socket timeout and -1013 when no response was built; the provisioning
	 * methods store the HTTP status here for any status other than 200 or 302.
	 */
	private int mError = 0;
	private String mErrorDescription = null;
	/**
	 * In seconds: it is multiplied by 1000 for both the read timeout and the ping watch alarm.
	 */
	private int mPingInterval = 300;
	private int mPingIntervalDelta = 150;
	private EASRequestInterceptor mHttpRequestInterceptor = null;
	
    /**
     * Sends one request and returns the response, whose body is a stream still tied to the open
     * connection. Several caught exceptions end without a throw, returning null or a partial
     * response, so callers must check mStopSync before using the result.
     */
    private HttpResponse ExecuteHTTPTransaction(HttpRequestBase httpRequestBase) throws IOException {
    	// This routine returns a basic http response of the HTTP REQUEST passed in.
    	// The HttpURLConnection is used unless an Apache http client has been set up.
    	if (mHttpClient != null) {
    		// An Apache HTTP client is set up, so use it
    		return ExecuteHTTPTransactionUsingBasicHTTPClient(httpRequestBase);
    			
    	} else {
	        
	        int responseCode = 0;
	        int contentLength = 0;       
	        String responseMessage = null;
	        HttpResponse httpResponse = null;
	        // Set when the wake lock is dropped while waiting for the server, so that it is
	        // reacquired once, either right after the response code arrives or in finally.
	        boolean isDeviceWakeLockReleasedOnPing;	                                    	
	
	        isDeviceWakeLockReleasedOnPing = false;
	
	        // For a ping, the change watcher is restarted with 180000 ms (180 s) for the length of
	        // the request; finally always stops it again.
	        if (mCurrSyncCommand == 5) {
	        	mSyncState = 2;
	        	// Restart the change watcher while the ping is running
	    		stopChangeWatcherTimer(false);
	        	startChangeWatcherTimer(180000);
	        }
	
	        try {
	            // Connect to the server
	        	URL url = httpRequestBase.getURI().toURL();
	        	mCurrURLConnection = (HttpURLConnection) url.openConnection();
	        	mCurrURLConnection.setInstanceFollowRedirects(true);
	   	        mCurrURLConnection.setConnectTimeout(30000);	// connection timeout of 30 sec 
	
	   	        // A ping waits for the ping interval plus its delta increase and 60 sec of overhead
	   	        if (mCurrSyncCommand == 5) {
	   	        	// Example: with mPingInterval 300 and a delta increase of 150, the read
	   	        	// timeout is (300 + 150 + 60) * 1000 = 510000 ms.
	   	        	mCurrURLConnection.setReadTimeout(
	   	        			((mPingInterval + calculatePingIntervalDeltaIncrease(mPingIntervalDelta)) + 60) * 1000);
	   	        }
	   	        else {
		        	mCurrURLConnection.setReadTimeout(45000);			// 45 sec, in milliseconds  		
	   	        }
	
	        	// Request headers are copied before the interceptor runs, so it sees the
	        	// connection with them already set.
	        	for (Header header : httpRequestBase.getAllHeaders()) {
	        		mCurrURLConnection.setRequestProperty(header.getName(), header.getValue());
	        	}
	
	        	// If a request interceptor is set, let it add its request headers as well
	        	if (mHttpRequestInterceptor != null) {
	        		mHttpRequestInterceptor.process(mCurrURLConnection);
	        	}
	        	
	        	HttpEntity httpEntity = null;
	        	// Only POST and OPTIONS are mapped; any other request type keeps
	        	// HttpURLConnection's default GET method and output setting.
	        	if (httpRequestBase instanceof HttpPost) {
	        		httpEntity = ((HttpPost)httpRequestBase).getEntity();
	                mCurrURLConnection.setDoInput(true);
	                mCurrURLConnection.setDoOutput(true);
	
		        	// A body of unknown length (-1) or zero length takes the else branch and is
		        	// declared with Content-Length 0.
		        	if (httpEntity != null && httpEntity.getContentLength() > 0) {		// If we have valid content
		        		Header contentType = httpEntity.getContentType();
		        		mCurrURLConnection.setRequestProperty(contentType.getName(), contentType.getValue());	       		
		        		mCurrURLConnection.setRequestProperty("Content-Length", String.valueOf(httpEntity.getContentLength()));
		        	}
		        	else {					
		        		mCurrURLConnection.setRequestProperty("Content-Type", ""); 
		        		mCurrURLConnection.setRequestProperty("Content-Length", "0");   		
		        	}
		
				    mCurrURLConnection.setRequestMethod("POST");	
	        	}
	        	else if (httpRequestBase instanceof HttpOptions) {
	                // With doInput off, the entity block below is skipped, so an OPTIONS response
	                // carries only its status and headers.
	                mCurrURLConnection.setDoOutput(false);
	                mCurrURLConnection.setDoInput(false);
	                mCurrURLConnection.setRequestMethod("OPTIONS");				
	        	}
	        	
	        	mCurrURLConnection.connect();
	        	Log.i("RoadSync", " Connect (1).");
				
	            // getDoOutput is true here only for POST; a POST without an entity just opens the
	            // output stream and writes nothing, matching the Content-Length 0 set above.
	            if (mStopSync == false && mCurrURLConnection != null && mCurrURLConnection.getDoOutput()) {		
	        		if (httpEntity != null) {
	        			httpEntity.writeTo(mCurrURLConnection.getOutputStream());
	        		}
	        		else {
	        			mCurrURLConnection.getOutputStream();
	        		}
	            }
				if (mStopSync == false && mCurrURLConnection != null) {
					// The wake lock is not held while waiting for the response
	            	if (((StargateApp)mSyncEngine.getApplication()).isDeviceWakeLockAcquired()) {
	           			((StargateApp)mSyncEngine.getApplication()).ReleaseDeviceWakeLock();
	           			isDeviceWakeLockReleasedOnPing = true;
	          		}		
	            	
					if (mCurrSyncCommand == 5) {    		
					   	// Force a timeout just in case a response isn't received from the server. 
					   	// The time is relative to the time the request was sent
					   	sendPingWatchAlarm(System.currentTimeMillis() + ((mPingInterval + 30) * 1000));
					}
					// Blocks until the status line arrives or the read timeout expires; a timeout
					// lands in the SocketTimeoutException handler below.
					responseCode = mCurrURLConnection.getResponseCode();
					
				   	cancelPingWatchAlarm();
					// The flag is cleared so that finally does not acquire the wake lock a second
					// time.
					if (isDeviceWakeLockReleasedOnPing) {
		        		((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
		        		isDeviceWakeLockReleasedOnPing = false;
					}
				}
				if (mStopSync == false && mCurrURLConnection != null) {
					responseMessage = mCurrURLConnection.getResponseMessage();
				}
				if (mStopSync == false && mCurrURLConnection != null) {
					httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, responseCode, responseMessage);
		
					// Index 0 may hold the status line with a null key; it is skipped but the loop
					// goes on, ending only when both key and value are null.
					int index = 0;
	                String headerKey = null;
	                String headerValue = null;
		  			do {                   
		  	            // Retrieve all the headers in the response
		                headerKey = mCurrURLConnection.getHeaderFieldKey(index);
		                headerValue = mCurrURLConnection.getHeaderField(index);
	
		                if (headerKey != null && headerValue != null) {          
		                    httpResponse.addHeader(headerKey, headerValue);                    
		                }
		  				index++;
		  			} while (headerKey != null || headerValue != null);
		  			
		            // getContentLength returns -1 for an unknown length, which still counts as
		            // content here (InputStreamEntity accepts -1), so only an explicit 0 leaves
		            // the response without an entity.
		            contentLength = mCurrURLConnection.getContentLength();
		            if (mCurrURLConnection.getDoInput() && contentLength != 0) {	
		            	// The entity streams from the live connection, which is why finally keeps
		            	// the connection open when the sync is not stopped.
		            	InputStreamEntity entity = new InputStreamEntity(mCurrURLConnection.getInputStream(), contentLength);
		            	entity.setContentType(new BasicHeader("Content-Type", mCurrURLConnection.getContentType()));
		            	httpResponse.setEntity(entity);
		            }   
				}
	        } catch (NullPointerException nullPointerException) {
	        	logV(2, "ExcecuteHTTPTransaction() - NullPointerException");
	        	logV(2, nullPointerException.getMessage());
	        	logCrashStack(nullPointerException);
	        	throw nullPointerException;
	        } catch (FileNotFoundException fileNotFoundException) {
	        	logV(2, "ExcecuteHTTPTransaction() - FileNotFoundException");
	   			logV(0, "ExcecuteHTTPTransaction() - response = " + Integer.toString(responseCode));
	   			logV(0, "ExcecuteHTTPTransaction() - content-length = " + Integer.toString(contentLength));
	   			// Otherwise the response received so far is returned to the caller
	   			if ((responseCode == 200 || responseCode == 0 || contentLength != -1) && responseCode < 400) {
	   	        	logV(2, "ExcecuteHTTPTransaction() - FileNotFoundException");
	   	            InputStream inputStream = mCurrURLConnection.getErrorStream();
	   	            if (inputStream != null) {
		   	            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		   	            char[] errorSubText = new char[inputStream.available()];
		   	            inputStreamReader.read(errorSubText);
		   	            StringBuilder strBuilder = new StringBuilder();
		   	            strBuilder.append(errorSubText);
		   	            logV(2, "(" + errorSubText.length + ") " + strBuilder.toString());
	   	            }
		        	// The switch happens at most once: once use_apache_to_http is saved, the same
		        	// failure rethrows instead, which also bounds the recursive call below.
		        	if (mPrefs.getBoolean("allow_nontrusted_cert", false) || mPrefs.getBoolean("use_apache_to_http", false) || mPrefs.getBoolean("server_connect_valid", false)) {
		       			logCrashStack(fileNotFoundException);
			            throw fileNotFoundException;
		        	}
		    		logV(0, "ExcecuteHTTPTransaction() [FileNotFoundException] - Switching to use the Apache connection method");
		    		SharedPreferences.Editor prefEditor = mPrefs.edit();
		    		prefEditor.putBoolean("use_apache_to_http", true);
		    		prefEditor.commit();
		    		
		    		// Switch to Apache communications
		    		SetupBasicHTTPConnection();
		    		httpResponse = ExecuteHTTPTransaction(httpRequestBase);	// Rerun now that we are using Apache
	        	}
	        } catch (SocketTimeoutException socketTimeoutException) {	
	        	logV(0, "ExcecuteHTTPTransaction() - SocketTimeoutException: adjusting the ping interval.");    	
	        	// Build type 10 only adds network diagnostics to the log; the values feed nothing
	        	// else.
	        	if (Preferences.getBuildType(mSyncEngine.getApplicationContext()) == 10) {
	                TelephonyManager tm = (TelephonyManager)mSyncEngine.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	                WifiManager wm = (WifiManager)mSyncEngine.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	                if (tm != null) {
	          	      logV(0, "Type - " + tm.getNetworkType());
	          	      logV(0, "State - " + tm.getDataState());	          	      
	                }
	                if (wm != null) {
	                	WifiInfo wi = wm.getConnectionInfo();
	                	logV(0, "WiFi Enabled - " + wm.isWifiEnabled());
	                	logV(0, "WiFi State - " + wm.getWifiState());
	                	if (wi != null) {
		                	logV(0, "WiFi Info - " + wi.toString());	                	
	                	}
	                }	                	          
	        	}
	        	
	        	if (mCurrSyncCommand == 5) {
	        		HandlePingTimeOut();				
	        	}
	        	// The timeout is not rethrown: mStopSync makes finally disconnect and makes
	        	// callers skip the response, and because the null check after finally is skipped,
	        	// mError stays -1002.
	        	mError = -1002;
	        	mStopSync = true;
			} catch (IOException ioException) {
	        	// If the sync was already stopped, the IOException is swallowed and the caller
	        	// sees mStopSync instead.
	        	if (mStopSync == false) {
		            // An SSL hostname verification problem can only be told apart by the exception message
		            String errorString = ioException.getMessage();
		            if (errorString != null && errorString.startsWith("Hostname") && errorString.endsWith("was not verified") && mPrefs.getBoolean("use_apache_to_http", false) == false) {
				        logV(0, "ExcecuteHTTPTransaction() [IOException] - Hostname was not verified");
		            	// SSLException is an IOException, so callers catching IOException still
		            	// handle it; it is raised only while still on HttpURLConnection.
		            	throw new SSLException("Hostname was not verified");
		            }
		        	if (mCurrSyncCommand == 5) {
		        		HandlePingTimeOut();				
		        	}
		            throw ioException;
	        	}
	        } catch (IllegalArgumentException illegalArgumentException) {
	        	// Fall back to the Apache connection method if no response was received
	        	if (mStopSync == false) {
	                // responseCode stays 0 until it is read, and getResponseCode returns -1 when
	                // no valid code can be parsed, so only a -1 reaches the fallback.
	                if (responseCode >= 0) {
	                	throw illegalArgumentException;
	                }
	            	if (mPrefs.getBoolean("allow_nontrusted_cert", false) || mPrefs.getBoolean("use_apache_to_http", false) || mPrefs.getBoolean("server_connect_valid", false)) {
	                	throw illegalArgumentException;				
	            	}
	            	else {
			    		logV(0, "ExcecuteHTTPTransaction() [IllegalArgumentException] - Switching to use the Apache connection method");
			    		SharedPreferences.Editor prefEditor = mPrefs.edit();
			    		prefEditor.putBoolean("use_apache_to_http", true);
			    		prefEditor.commit();
			    		// Switch to Apache communications
			    		SetupBasicHTTPConnection();
			    		httpResponse = ExecuteHTTPTransaction(httpRequestBase);	// Rerun now that we are using Apache
	            	}		            		
	            }
	        } catch (Exception exception) {
	        	logV(0, "ExcecuteHTTPTransaction() - Exception");
	        	logV(2, exception.getMessage());
	        } finally {
				cancelPingWatchAlarm();
	        	if (isDeviceWakeLockReleasedOnPing) {
	        		((StargateApp)mSyncEngine.getApplication()).AcquireDeviceWakeLock();
	        	}
	        	// Disconnects only on a stopped sync; a successful transaction keeps the
	        	// connection so the entity can still be read.
	        	if (mStopSync && mCurrURLConnection != null) {
	        		mCurrURLConnection.disconnect();
	        		mCurrURLConnection = null;
	        		Log.i("RoadSync", " Disconnect (1).");
	        	}
	    		stopChangeWatcherTimer(false);
	        }
	        
	        // On this path a return without mStopSync always carries a non-null response, which
	        // the provisioning loops rely on when reading the status line.
	        if (mStopSync == false && httpResponse == null) {
	        	mStopSync = true;
	        	mError = -1013;
	        	mErrorDescription = "ExcecuteHTTPTransaction() - null response";
	        }
        	return httpResponse;
    	}
    	
    } 

	/**
	 * Sends the initial provision request and repeats it while redirectHttpRequest reports that a
	 * 302 should be followed; a 200 reply body goes to parseProvisionReply.
	 */
	private void DoProvisioning() throws IOException {
		boolean httpRedirectMOC;
		logV(0, "DoProvisioning()");
		
		HttpRequestBase httpRequestBase = BuildProvisionCommand(false, false);	// Provision request, not in response to a provision request from the server, not in response to a wipe request
		
		do {
			httpRedirectMOC = false;
			HttpResponse httpResponse = ExecuteHTTPTransaction(httpRequestBase);
	
			// The response is read only when mStopSync is false, which on the HttpURLConnection
			// path guarantees it is non-null.
			if (mStopSync == false) {
			    int statusCode = httpResponse.getStatusLine().getStatusCode();
	    		logV(statusCode == 200 ? 0 : 2, 
	    				"DoProvisioning() - HTTP transaction completed with status : " + statusCode );
	
	    		if (statusCode == 200) {
	    		   	// Provision was successful so we should have a basic wbxml file of the new policy settings. So parse it.
	    			HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {
		        	    WbxmlParser wbxmlParser = new WbxmlParser();
		    	        wbxmlParser.setInput(httpEntity.getContent());
		        	    parseProvisionReply(wbxmlParser, false); // false is not in response to an Acknowledge, this is the first phase of provisioning
					}
					else {
	        			logV(2, "DoProvisioning() - did not recieve data from server");
	                	// A 200 without a body switches later transactions to Apache if no
	                	// connection preference is set yet; this request is not repeated, because
	                	// the loop continues only on a redirect.
	                	if (!mPrefs.getBoolean("allow_nontrusted_cert", false) && !mPrefs.getBoolean("use_apache_to_http", false) && !mPrefs.getBoolean("server_connect_valid", false)) {
	                		logV(0, "DoProvisioning() - Switching to use the Apache connection method");
				    		SharedPreferences.Editor prefEditor = mPrefs.edit();
				    		prefEditor.putBoolean("use_apache_to_http", true);
				    		prefEditor.commit();
				    		
				    		// Switch to Apache communications
				    		SetupBasicHTTPConnection();
	                	}		            	
					}
	    		}
	    		else if (statusCode == 302) {
	        		// redirectHttpRequest receives the same request object, and its result decides
	        		// whether that object is sent again.
	        		httpRedirectMOC = redirectHttpRequest(httpResponse, httpRequestBase);
	        	}
	    		else {	
	    			// Any other status stops the sync and stores the HTTP status in mError.
	    			mStopSync = true;
	    			mError = statusCode;
	    			mErrorDescription = null;
	    		}
			}
			
		} while (httpRedirectMOC);
		
	}

	/**
	 * Same loop as DoProvisioning, but it sends the acknowledge form of the provision command and
	 * parses the reply with the acknowledge flag set.
	 */
	private void DoProvisionAcknowledge() throws IOException {
		boolean httpRedirectMOC;
		HttpRequestBase httpRequestBase = BuildProvisionCommand(true, false);	// Send the provision acknowledge request, not in response to a wipe request
		
		do {
			httpRedirectMOC = false;
			HttpResponse httpResponse = ExecuteHTTPTransaction(httpRequestBase);
	
			if (mStopSync == false) {
			    int statusCode = httpResponse.getStatusLine().getStatusCode();
	    		logV(statusCode == 200 ? 0 : 2, 
	    				"DoProvisionAcknowledge() - HTTP transaction completed with status : " + statusCode );
	
	    		if (statusCode == 200) {
	       	   		HttpEntity httpEntity = httpResponse.getEntity();
	       	   		if (httpEntity != null) {
	    			    WbxmlParser wbxmlParser = new WbxmlParser();
	    			    wbxmlParser.setInput(httpEntity.getContent());
	    			    // True indicates that the parsing code is working with the response from the client's
				    	// Provision Acknowledge request
	    			    parseProvisionReply(wbxmlParser, true);
	       	   		}
	       	   		else {
	        			logV(2, "DoProvisionAcknowledge() - did not recieve data from server");
			        	// As in DoProvisioning, an empty 200 reply only changes the connection
			        	// method for later transactions.
			        	if (!mPrefs.getBoolean("allow_nontrusted_cert", false) && !mPrefs.getBoolean("use_apache_to_http", false) && !mPrefs.getBoolean("server_connect_valid", false)) {
			    			logV(0, "DoProvisionAcknowledge() - Switching to use the Apache connection method");
				    		SharedPreferences.Editor prefEditor = mPrefs.edit();
				    		prefEditor.putBoolean("use_apache_to_http", true);
				    		prefEditor.commit();
				    		
				    		// Switch to Apache communications
				    		SetupBasicHTTPConnection();
			        	}		            	
	       	   		}
	        	}
	    		else if (statusCode == 302) {
	        		httpRedirectMOC = redirectHttpRequest(httpResponse, httpRequestBase);
	        	}
	    		else {	
	    			mStopSync = true;
	    			mError = statusCode;
	    			mErrorDescription = null;
	    		}
			}
			
		} while (httpRedirectMOC);
		
	}
	    
}
