/*
 * Finds the Exchange ActiveSync host for an email address by posting an autodiscover XML request
 * over HTTPS, first to the autodiscover subdomain of the address's domain and then to the bare
 * domain if the first attempt yields no response. Every request carries a preemptive Basic
 * Authorization header built by the inner PreemptiveAuth class from the stored credentials. When
 * the SSL handshake fails, the code either records UNTRUSTED_CERTIFCATE_ERROR in mError or, if
 * untrusted certificates are allowed, repeats the post through HttpsURLConnection and wraps the
 * result as an Apache response. A 200 response body is kept in mAnswer, and the host of its first
 * Url element is returned, unless mError was set, in which case that string is returned instead.
 */
package com.quanetro.stargate;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.commons.codec.binary.Base64;

public class AutoDiscovery 
{
	// mError is also the error that is returned.
	private String mError = null;
	/**
	 * Credentials are fixed by the constructor and read lazily by PreemptiveAuth when it first
	 * builds the header.
	 */
	private String mUserName = "", mPassword = "", mDomainName = "", mEmail = "";
	private DefaultHttpClient mHttpClient = null;
	/**
	 * Raw response body: processResponseForUrl writes it and getXmlInfoFromTag reads it, so the
	 * read must happen before the search.
	 */
	private String mAnswer = null;
	private boolean mAcceptUntrustedCert = false;
	
	// Returned if we could not verify server certificate.
	public static final String UNTRUSTED_CERTIFCATE_ERROR = "UNTRUSTED_CERTIFCATE_ERROR";
	
	AutoDiscovery(String EMailAdr, String password, String userName, String domain, boolean acceptUntrustedCert)
	{
		mEmail = EMailAdr;
		mPassword = password;
		mDomainName = domain;
		mAcceptUntrustedCert = acceptUntrustedCert;
		mUserName = userName;
	}
	
	public String runAutoDiscovery()
	{
		String exchangeServerName = null;
		
		String domainName = mEmail.substring(mEmail.indexOf('@') + 1);
		HttpParams params = new BasicHttpParams();
    	// Turning off Expect: 100-continue makes the client send the body together with the
    	// headers.
    	HttpProtocolParams.setUseExpectContinue(params, false);
    
        // A new client is created on each run; executeAutoDiscovyRequest depends on this field
        // being set first.
        mHttpClient = new DefaultHttpClient(params);
    
        // After we search using https this is the serverName that we will use.
        String finalServerName = "";

        String serverName = "https://autodiscover." + domainName + "/autodiscover/autodiscover.xml";
        String request = autoDiscoveryRequest(mEmail);
        HttpPost p = buildHttpPost(serverName, request);
        HttpResponse response = executeAutoDiscovyRequest(p);
        
        // Also try to access the auto discovery service without the autodiscover subdomain.
        int statusCode = -1;
        // The bare-domain fallback runs only when no response came back at all, not when the
        // status was other than 200.
        if (response != null)
        	statusCode = response.getStatusLine().getStatusCode();
        else
        {
        	serverName = "https://" + domainName + "/autodiscover/autodiscover.xml";
            p = buildHttpPost(serverName, request);
            response = executeAutoDiscovyRequest(p);
            
            if (response != null)
            	statusCode = response.getStatusLine().getStatusCode();
        }
    
        // Any status other than 200 leaves the result null.
        if (statusCode == 200) {
            //Get URL for external ActiveSync Server
            finalServerName = processResponseForUrl(response);
            if (finalServerName != null)
            {
            	Uri uri = Uri.parse(finalServerName);
            	if (uri != null)
            	{
            		exchangeServerName = uri.getHost();
            	}
            }
        }
    
		// Once either attempt has set mError, it is returned even if a later attempt found a host.
		return mError == null ? exchangeServerName : mError;
	}
	
	private String autoDiscoveryRequest(String email) 
	{
		StringBuffer xmlData = new StringBuffer();
	
	    xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
	            .append("<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006\">")
	            .append("<Request>")
	            .append("<EMailAddress>")
	            .append(email)
	            .append("</EMailAddress>")
	            .append("<AcceptableResponseSchema>http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006</AcceptableResponseSchema>")
	            .append("</Request>")
	            .append("</Autodiscover>");
	    
	    return xmlData.toString();
	}
	
    /**
     * The XML is encoded as UTF-8 and sent with a text/xml content type.
     */
    private HttpPost buildHttpPost(String serverURL, String request) 
    {
        ByteArrayEntity in = null;
        ByteArrayOutputStream postData = new ByteArrayOutputStream();
        HttpPost p = new HttpPost(serverURL);
    
        try {
            postData.write(request.getBytes("UTF-8"));
            in = new ByteArrayEntity(postData.toByteArray());
            postData.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    
        in.setContentType("text/xml; charset=\"utf-8\"");
        p.setEntity(in);
        return p;

    }
    
    /**
     * Reads the whole body in 256-byte chunks before searching it for the Url tag.
     */
    private String processResponseForUrl(HttpResponse response) 
    {
        InputStream stream = null;
        try {
        	HttpEntity entity = response.getEntity(); 
        	
            stream = entity.getContent();
            byte[] buf = new byte[256];
            int nb;
    
            StringBuffer out = new StringBuffer();
            // The loop ends when read returns -1 at end of stream.
            while ( (nb = stream.read(buf, 0, buf.length)) > 0) {
                out.append(new String(buf, 0, nb));
            }
            mAnswer = out.toString();
            
            stream.close();
        } catch (Throwable e) {
            e.printStackTrace();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
               
        // Runs even when reading failed; if mAnswer was never set, the search returns null.
        return getXmlInfoFromTag("Url");
    }
    
    /**
     * Plain text search on the first matching open and close tags, with no XML parsing.
     */
    private String getXmlInfoFromTag(String tagName)
    {
    	int start;
    	int end;
    	String retValue = null;
    	
    	if (mAnswer == null)
    		return null;
    	
    	start = mAnswer.indexOf("<" + tagName + ">");
    	end = mAnswer.indexOf("</" + tagName + ">");
    	
    	if (end > start)
    		retValue = mAnswer.substring(start + tagName.length() + 2, end);
    	
    	return retValue;
    }
    
    private HttpResponse executeAutoDiscovyRequest(HttpPost p)
    {
    	HttpResponse EMailAdrCheckResp = null;
        try {
            // Restores the platform default factory for HttpsURLConnection before each attempt;
            // the fallback path sets its own factory on its connection instead.
            HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            // Each call adds another interceptor to the same client, but PreemptiveAuth adds the
            // header only when it is absent, so a retry does not send it twice.
            mHttpClient.addRequestInterceptor(new PreemptiveAuth());
            EMailAdrCheckResp = mHttpClient.execute(p);
        } catch (SSLException se) {
            se.printStackTrace();
            
            // SSL failures only reach the fallback path when the caller opted in; otherwise the
            // error string becomes the result of runAutoDiscovery.
            if (mAcceptUntrustedCert)
            	EMailAdrCheckResp = executeHttpPost(p);
            else
            	mError = UNTRUSTED_CERTIFCATE_ERROR;
            
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        return EMailAdrCheckResp;
    }
  
    /**
     * Fallback transport: it copies the headers and body of the Apache request onto an
     * HttpsURLConnection, then rebuilds an Apache response from the connection's status, headers
     * and body stream.
     */
    private HttpResponse executeHttpPost(HttpPost p) 
    {
        HttpResponse response = null;

        HttpsURLConnection mCurrURLConnection = null;

        try {
            URL AutoDiscURL = p.getURI().toURL();
            
            mCurrURLConnection = (HttpsURLConnection) AutoDiscURL.openConnection();
            mCurrURLConnection.setSSLSocketFactory(StargateSSLSocketFactory.getDefault());
            // AllowAllHostnameVerifier accepts any host name on the certificate.
            mCurrURLConnection.setHostnameVerifier(new AllowAllHostnameVerifier());
    
            mCurrURLConnection.setInstanceFollowRedirects(true);
            // Connect and read each give up after 30 seconds.
            mCurrURLConnection.setConnectTimeout(30000);
            mCurrURLConnection.setReadTimeout(30000);
    
            Header[] headers = p.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                mCurrURLConnection.setRequestProperty(headers[i].getName(), headers[i].getValue());
            }
            
            PreemptiveAuth pre = new PreemptiveAuth();
            pre.process(mCurrURLConnection);
    
            HttpEntity in = p.getEntity();
    
            mCurrURLConnection.setDoOutput(true);
            mCurrURLConnection.setDoInput(true);
    
            // Type and length come from the entity; an empty or missing body sends an empty type
            // and a length of 0.
            if (in != null && in.getContentLength() > 0) {
                Header contentType = in.getContentType();
                mCurrURLConnection.setRequestProperty(contentType.getName(), contentType.getValue());
                mCurrURLConnection.setRequestProperty("Content-Length", String.valueOf(in.getContentLength()));

            } else {
                // If no contentType, set it to an empty string.
                mCurrURLConnection.setRequestProperty("Content-Type", "");
                mCurrURLConnection.setRequestProperty("Content-Length", "0");

            }
            
            mCurrURLConnection.setRequestMethod("POST");
            mCurrURLConnection.connect();
    
            OutputStream out = mCurrURLConnection.getOutputStream();
            if (mCurrURLConnection != null && mCurrURLConnection.getDoOutput()) {
                if (in != null) {
                    in.writeTo(out);
                } else {
                    mCurrURLConnection.getOutputStream();
                }
            }

            // make the Apache httpResponse object
            response = new BasicHttpResponse(HttpVersion.HTTP_1_1, mCurrURLConnection.getResponseCode(), mCurrURLConnection.getResponseMessage());

            // Add headers to response, starting at index 0.
            int i = 0;
            String key, value;
            while(true) {
            
                // HttpURLConnection gives the status line at index 0 with a null key, so the key
                // check skips it.
                key = mCurrURLConnection.getHeaderFieldKey(i);
                value = mCurrURLConnection.getHeaderField(i);
                
                if ( (key != null) && (value != null) ) {
                    response.addHeader(key, value);
                }
                i++;
                
                // Enumeration stops at the first index where both key and value are null.
                if( (key == null) && (value == null) )
                    break;
            }
             
            // attach entity to httpResponse
            if ( mCurrURLConnection.getDoInput() && mCurrURLConnection.getContentLength() > 0) 
            {
                InputStreamEntity entity = new InputStreamEntity(mCurrURLConnection.getInputStream(), mCurrURLConnection.getContentLength());
                entity.setContentType(new BasicHeader("Content-Type", mCurrURLConnection.getContentType()));
                response.setEntity(entity);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // When a response exists, the connection stays open because its entity still streams
            // from it.
            if (mCurrURLConnection != null && response == null) { // a response is still read from the stream
                mCurrURLConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Sends Basic credentials up front instead of waiting for a 401 challenge; one overload serves
     * the Apache client and the other serves HttpURLConnection.
     */
    private class PreemptiveAuth implements HttpRequestInterceptor {
    	private String mAuthenticationData = null;
    	
        PreemptiveAuth() {
            
        }

        public void process(HttpURLConnection conn) {
            conn.setRequestProperty("Authorization", "Basic " + getAuthorizationData());
        }

        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            if (!request.containsHeader("Authorization")) {
                request.addHeader("Authorization", "Basic " + getAuthorizationData());
            }
        }

        private String getAuthorizationData() {
        	if (mAuthenticationData == null)
        	{
        		String fullUserName;
        	
        		if (mDomainName.length() != 0)
        		{
        			fullUserName = mDomainName + "\\" + mUserName;
        		} 
        		else
        			fullUserName = mEmail;
        		mAuthenticationData = fullUserName + ":" + mPassword;
        		// getBytes uses the platform default charset before the Base64 encoding.
        		mAuthenticationData = new String(Base64.encodeBase64(mAuthenticationData.getBytes()));
        	}
        	
        	return mAuthenticationData;
        }
    }

}
