/*
 * Builds XML request bodies for a registration service, posts them over HTTP on a background
 * thread, and reads values back out of the XML reply by tag name. The constructor picks the
 * endpoint from the connect type and adds a suffix based on coverage. A write method then fills
 * mRequest. Once the thread runs, startConnection releases the wait loop in run, which creates the
 * HTTP client and reports to the callback. sendRequest then posts mRequest and keeps the reply in
 * mAnswer, which the getter methods scan; dvzStop ends the wait or aborts a post in flight.
 */
package com.quanetro.stargate;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

class RegistrationConnection extends Thread {

	/**
	 * Connect types choose which endpoint the constructor copies into mConnectURL; REGISTER_LITE
	 * and REGISTER_FULL share one endpoint and differ only in the RegiSourceQual element written
	 * by writeRegistrationRequest.
	 */
	static final int CONNECT_TYPE_STATUS = 0;
	static final int CONNECT_TYPE_AUTHENTICATION = 1;
	static final int CONNECT_TYPE_REGISTER_LITE = 2;
	static final int CONNECT_TYPE_REGISTER_FULL = 3;
	static final int CONNECT_TYPE_UPDATE_REGI = 4;


	/**
	 * Caller identifiers are not used here except to be stored by startConnection and handed back
	 * unchanged through connectionSuccess, so the callback can tell which request finished.
	 */
	static final int IDENTIFIER_AUTHENTICATION = 0;
	static final int IDENTIFIER_REGISTER = 1;
	static final int IDENTIFIER_UPDATE = 2;

	private static final int STATE_NOT_RUNNING = 0;	


	/**
	 * Coverage types are the values getCoverageType returns and checkCoverageType accepts; any
	 * value other than WIFI takes the default branch.
	 */
	static final int COVERAGE_TYPE_DEFAULT = 0;
	static final int COVERAGE_TYPE_WIFI = 1;

	/**
	 * Written as the ProdHHStatus element: 1 in registration requests and 2 in update requests.
	 */
	private static final int PROD_HH_STATUS_REGISTERED = 1;
	private static final int PROD_HH_STATUS_ACTIVATED = 2;

	/**
	 * Volatile because startConnection writes it from the calling thread while run polls it on
	 * this thread.
	 */
	private volatile int mState = STATE_NOT_RUNNING;
	private int mCallerIdentifier = IDENTIFIER_AUTHENTICATION;

	/**
	 * Volatile for the same reason; setting it lets run leave its wait loop without connecting,
	 * and run sets it again after reporting success.
	 */
	private volatile boolean mStop = false;
	/**
	 * Guards checkCoverageType so the URL suffix is appended at most once per instance.
	 */
	private boolean mCoverageChecked = false;

	private final static String AND_MKT_REGI_SOURCE = "WCAMKT";


	private static final int STATE_ATTEMPTING_CONNECTION = 100;


	// Callback

	private ConnectionCallback mCaller = null;

	// Connection variables

	String mStatusConnectionURL = "https://registration.vendor.example/rc10.html";
	/**
	 * These URL fields are per-instance and are changed in place by checkCoverageType, so each new
	 * connection starts from the unsuffixed values.
	 */
	String mRegistrationURL = "https://registration.vendor.example/rc8.html";
	String mAuthenticationURL = "https://registration.vendor.example/rc1.html";
	String mUpdateRegiInfoURL = "https://registration.vendor.example/rc15.html";	
	
	
	/**
	 * Also read by writeRegistrationRequest, so the constructor must have run before the body is
	 * built for the LITE qualifier to be chosen.
	 */
	int mConnectType = CONNECT_TYPE_STATUS;

	/**
	 * Stays null if the constructor receives a connect type outside the five constants, since the
	 * switch has no default.
	 */
	String mConnectURL = null;

	// Request and answer strings

	String mRequest = null;
	/**
	 * Raw text of the last 200 reply; unchanged by a failed or non-200 sendRequest, so getters may
	 * still read an older reply.
	 */
	String mAnswer = null;

	private final Context mCtx;


	// Constructor
	
	RegistrationConnection(int CONNECT_TYPE, ConnectionCallback caller, int coverageType, Context ctx) {
		// The context is kept for the shared preferences and install code read while building
		// requests.
		mCtx = ctx;
		mCaller = caller;
		mState = STATE_NOT_RUNNING;

		// Must run before the switch: the switch copies whichever URL strings exist at that
		// moment, so swapping the order would leave mConnectURL without the coverage suffix.
		checkCoverageType(coverageType);
		
		mConnectType = CONNECT_TYPE;

		switch (mConnectType) {

		case CONNECT_TYPE_STATUS:
			mConnectURL = mStatusConnectionURL;
			break;
		case CONNECT_TYPE_AUTHENTICATION:
			mConnectURL = mAuthenticationURL;
			break;
		case CONNECT_TYPE_REGISTER_LITE:
			mConnectURL = mRegistrationURL;
			break;
		case CONNECT_TYPE_REGISTER_FULL:
			mConnectURL = mRegistrationURL;
			break;
		case CONNECT_TYPE_UPDATE_REGI:
			mConnectURL = mUpdateRegiInfoURL;
			break;
		}
	}

	/**
	 * Builds the shortest request, holding only the XML version, request code 1 and the service
	 * type, and stores it in mRequest for sendRequest to post.
	 */
	@SuppressWarnings("deprecation")
	public void writeAuthenticationRequest() {

		int RQSTCODE = 1;
		String SVCTYPE = "RGADD";

		StringBuffer authXML = new StringBuffer();

		authXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		authXML.append("<Webcomm>");

		authXML.append("<DvzXmlVers>");
		authXML.append("1.00");
		authXML.append("</DvzXmlVers>");

		authXML.append("<RequestCode>");
		authXML.append(RQSTCODE);
		authXML.append("</RequestCode>");

		authXML.append("<ServiceType>");
		authXML.append(SVCTYPE);
		authXML.append("</ServiceType>");

		authXML.append("</Webcomm>");

		mRequest = new String(authXML);
	}

	/**
	 * Builds request code 8 from the user's entries and device details and stores it in mRequest.
	 * User-typed text fields go through escapeXml; fixed values, the key, the registration number
	 * and the device fields are appended as given.
	 */
	public void writeRegistrationRequest(String key, String regiNumber, RegistrationHandler.RegiInfo regiInfo) {		
		SharedPreferences prefs = mCtx.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		
		int RQSTCODE = 8;
		String ECHOINPUT = "0";
		String HHLANG;
		String NOCONFEMAIL = "";
		String WCDSC = key;
		String CUSTIP = "";
		String RQSTRIP = "";

		String LNKTORGFULL = "";

		/* customer info */
		String USRFIRSTNAME = escapeXml(regiInfo.firstName);
		String USRMIDINIT = escapeXml(regiInfo.miName);
		String USRLASTNAME = escapeXml(regiInfo.lastName);
		String USRCOMPANY = escapeXml(regiInfo.company);
		String USRADD1 = escapeXml(regiInfo.address1);
		String USRADD2 = escapeXml(regiInfo.address2);
		String USRADD3 = "";
		String USRADD4 = ""; 
		String USRCITY = escapeXml(regiInfo.city);
		String USRSTATE = escapeXml(regiInfo.state);
		String USRZIP = escapeXml(regiInfo.zip);
		String USRZIPEXT =""; 
		String USRCTRY = "";
		String USRPHONE = escapeXml(regiInfo.phone);
		String USRFAX = escapeXml(regiInfo.fax);
		String USREMAIL = escapeXml(regiInfo.email);

		String USRCUSTTYPE = "";

		/* profile info */
		String USRPRF3PT = "NA";
		String USRPRFNWS = "NA";

		String USRPRFEMS = String.valueOf(regiInfo.upgradeOffers);		


		String CUSTCFTOKEN = "";
		String RGFULL = regiNumber;
		String HWSETUP = "";
		// Takes the source code from the app's preferences when present, falling back to the
		// built-in default otherwise.
		String REGISOURCE = prefs.getString("dvz_build_webcomm_code",AND_MKT_REGI_SOURCE);				
		String PRODINCLWITH = "";
		String PURFORM = "";
		String PURDATE = "";
		String PURCITY = "";
		String PURSTATE = "";
		String PURCTRY = "";

		String DUPCHKIGNOREEMAIL = "Y";
		String HHIMEI = regiInfo.id.mID;
		String HHMANUF = "";
		String HHMODEL = regiInfo.deviceModel;
		String HHSERIAL = "";
		String HHOS = "";
		String HHOSVER = regiInfo.deviceVersion;
		String MPNAME = regiInfo.MPName;
		int PRODHHSTATUS = PROD_HH_STATUS_REGISTERED;

		// Only the language part of each locale is compared, so every locale sharing a language
		// maps alike; for example any French locale gives FR. An unlisted language is upper-cased
		// as is, so es gives ES.
		String defaultLocaleLang = Locale.getDefault().getLanguage();
		String lang;
		if (defaultLocaleLang.equals(Locale.CANADA.getLanguage())
				|| defaultLocaleLang.equals(Locale.ENGLISH.getLanguage())
				|| defaultLocaleLang.equals(Locale.UK.getLanguage())
				|| defaultLocaleLang.equals(Locale.US.getLanguage())) {
			lang = "EN";
		} else if (defaultLocaleLang.equals(Locale.CANADA_FRENCH.getLanguage())
				|| defaultLocaleLang.equals(Locale.FRANCE.getLanguage())
				|| defaultLocaleLang.equals(Locale.FRENCH.getLanguage())) {
			lang = "FR";
		} else if (defaultLocaleLang.equals(Locale.CHINA.getLanguage())
				|| defaultLocaleLang.equals(Locale.CHINESE.getLanguage())
				|| defaultLocaleLang.equals(Locale.PRC.getLanguage())
				|| defaultLocaleLang.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
				|| defaultLocaleLang.equals(Locale.TRADITIONAL_CHINESE.getLanguage())
				|| defaultLocaleLang.equals(Locale.TAIWAN.getLanguage())) {
			lang = "ZH";
		} else if (defaultLocaleLang.equals(Locale.GERMAN.getLanguage())
				|| defaultLocaleLang.equals(Locale.GERMANY.getLanguage())) {
			lang = "DE";
		} else if (defaultLocaleLang.equals(Locale.ITALIAN.getLanguage())
				|| defaultLocaleLang.equals(Locale.ITALY.getLanguage())) {
			lang = "IT";
		} else if (defaultLocaleLang.equals(Locale.JAPAN.getLanguage())
				|| defaultLocaleLang.equals(Locale.JAPANESE.getLanguage())) {
			lang = "JA";
		} else if (defaultLocaleLang.equals(Locale.KOREA.getLanguage())
				|| defaultLocaleLang.equals(Locale.KOREAN.getLanguage())) {
			lang = "KO";
		} else {
			lang = defaultLocaleLang.toUpperCase();
		}
		HHLANG = lang;
		

		StringBuffer regiXML = new StringBuffer();

		regiXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		regiXML.append("<Webcomm>");

		regiXML.append("<DvzXmlVers>");
		regiXML.append("1.00");
		regiXML.append("</DvzXmlVers>");

		regiXML.append("<RequestCode>");
		regiXML.append(RQSTCODE);
		regiXML.append("</RequestCode>");

		regiXML.append("<EchoInput>");
		regiXML.append(ECHOINPUT);
		regiXML.append("</EchoInput>");

		regiXML.append("<HHLang>");
		regiXML.append(HHLANG);
		regiXML.append("</HHLang>");

		regiXML.append("<NoConfEmail>");
		regiXML.append(NOCONFEMAIL);
		regiXML.append("</NoConfEmail>");

		regiXML.append("<WCDSC>");
		regiXML.append(WCDSC);
		regiXML.append("</WCDSC>");

		regiXML.append("<CustIP>");
		regiXML.append(CUSTIP);
		regiXML.append("</CustIP>");

		regiXML.append("<RqstrIP>");
		regiXML.append(RQSTRIP);
		regiXML.append("</RqstrIP>");

		regiXML.append("<LnkToRgFull>");
		regiXML.append(LNKTORGFULL);
		regiXML.append("</LnkToRgFull>");

		regiXML.append("<UsrFirstName>");
		regiXML.append(USRFIRSTNAME);
		regiXML.append("</UsrFirstName>");

		regiXML.append("<UsrMidInit>");
		regiXML.append(USRMIDINIT);
		regiXML.append("</UsrMidInit>");

		regiXML.append("<UsrLastName>");
		regiXML.append(USRLASTNAME);
		regiXML.append("</UsrLastName>");

		regiXML.append("<UsrCompany>");
		regiXML.append(USRCOMPANY);
		regiXML.append("</UsrCompany>");

		regiXML.append("<UsrAdd1>");
		regiXML.append(USRADD1);
		regiXML.append("</UsrAdd1>");

		regiXML.append("<UsrAdd2>");
		regiXML.append(USRADD2);
		regiXML.append("</UsrAdd2>");

		regiXML.append("<UsrAdd3>");
		regiXML.append(USRADD3);
		regiXML.append("</UsrAdd3>");

		regiXML.append("<UsrAdd4>");
		regiXML.append(USRADD4);
		regiXML.append("</UsrAdd4>");

		regiXML.append("<UsrCity>");
		regiXML.append(USRCITY);
		regiXML.append("</UsrCity>");

		regiXML.append("<UsrState>");
		regiXML.append(USRSTATE);
		regiXML.append("</UsrState>");

		regiXML.append("<UsrZip>");
		regiXML.append(USRZIP);
		regiXML.append("</UsrZip>");

		regiXML.append("<UsrZipExt>");
		regiXML.append(USRZIPEXT);
		regiXML.append("</UsrZipExt>");

		regiXML.append("<UsrCtry>");
		regiXML.append(USRCTRY);
		regiXML.append("</UsrCtry>");

		regiXML.append("<UsrPhone>");
		regiXML.append(USRPHONE);
		regiXML.append("</UsrPhone>");

		regiXML.append("<UsrFax>");
		regiXML.append(USRFAX);
		regiXML.append("</UsrFax>");

		regiXML.append("<UsrEmail>");
		regiXML.append(USREMAIL);
		regiXML.append("</UsrEmail>");

		regiXML.append("<UsrCustType>");
		regiXML.append(USRCUSTTYPE);
		regiXML.append("</UsrCustType>");

		regiXML.append("<UsrPrf3Pt>");
		regiXML.append(USRPRF3PT);
		regiXML.append("</UsrPrf3Pt>");

		regiXML.append("<UsrPrfNws>");
		regiXML.append(USRPRFNWS);
		regiXML.append("</UsrPrfNws>");

		regiXML.append("<UsrPrfEms>");
		regiXML.append(USRPRFEMS);
		regiXML.append("</UsrPrfEms>");

		regiXML.append("<CustCftoken>");
		regiXML.append(CUSTCFTOKEN);
		regiXML.append("</CustCftoken>");

		regiXML.append("<RgFull>");
		regiXML.append(RGFULL);
		regiXML.append("</RgFull>");

		regiXML.append("<HWSetup>");
		regiXML.append(HWSETUP);
		regiXML.append("</HWSetup>");

		regiXML.append("<RegiSource>");
		regiXML.append(REGISOURCE);
		regiXML.append("</RegiSource>");

		// Only the lite type fills the qualifier with LITE; every other type still writes the
		// element, empty.
		if (mConnectType == CONNECT_TYPE_REGISTER_LITE) {
			regiXML.append("<RegiSourceQual>");
			regiXML.append("LITE");
			regiXML.append("</RegiSourceQual>");
		}
		else {
			regiXML.append("<RegiSourceQual>");
			regiXML.append("</RegiSourceQual>");
		}

		regiXML.append("<ProdInclWith>");
		regiXML.append(PRODINCLWITH);
		regiXML.append("</ProdInclWith>");

		regiXML.append("<PurForm>");
		regiXML.append(PURFORM);
		regiXML.append("</PurForm>");

		regiXML.append("<PurDate>");
		regiXML.append(PURDATE);
		regiXML.append("</PurDate>");

		regiXML.append("<PurCity>");
		regiXML.append(PURCITY);
		regiXML.append("</PurCity>");

		regiXML.append("<PurState>");
		regiXML.append(PURSTATE);
		regiXML.append("</PurState>");

		regiXML.append("<PurCtry>");
		regiXML.append(PURCTRY);
		regiXML.append("</PurCtry>");

		regiXML.append("<DupChkIgnoreEmail>");
		regiXML.append(DUPCHKIGNOREEMAIL);
		regiXML.append("</DupChkIgnoreEmail>");

		regiXML.append("<HHIMEI>");
		regiXML.append(HHIMEI);
		regiXML.append("</HHIMEI>");

		regiXML.append("<HHManuf>");
		regiXML.append(HHMANUF);
		regiXML.append("</HHManuf>");

		regiXML.append("<HHModel>");
		regiXML.append(HHMODEL);
		regiXML.append("</HHModel>");

		regiXML.append("<HHSerial>");
		regiXML.append(HHSERIAL);
		regiXML.append("</HHSerial>");

		regiXML.append("<HHOS>");
		regiXML.append(HHOS);
		regiXML.append("</HHOS>");

		regiXML.append("<HHOSVer>");
		regiXML.append(HHOSVER);
		regiXML.append("</HHOSVer>");

		regiXML.append("<MPName>");
		regiXML.append(MPNAME);
		regiXML.append("</MPName>");

		regiXML.append("<ProdHHStatus>");
		regiXML.append(PRODHHSTATUS);
		regiXML.append("</ProdHHStatus>");

		regiXML.append("</Webcomm>");

		mRequest = new String(regiXML);
	}

	// Escapes XML markup characters in user-entered values; null stays null
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Sized to the input length as a starting point; the buffer grows when entities make the
		// output longer.
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each of the five XML markup characters becomes its entity, so for example a name
			// written as A&B is sent as A&amp;B and cannot close or open an element.
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			default:
				escaped.append(c);
				break;
			}
		}
		return escaped.toString();
	}

	/**
	 * Builds request code 15, which reports the device identifier and the install code read from
	 * Preferences, with the product marked activated and status 2.
	 */
	public void writeUpdateRequest(DeviceIdentifier deviceID) {

		StringBuffer updateXML = new StringBuffer();

		updateXML.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		updateXML.append("<Webcomm>");

		updateXML.append("<DvzXmlVer>");
		updateXML.append("1.00");
		updateXML.append("</DvzXmlVer>");

		updateXML.append("<RequestCode>");
		updateXML.append("15");
		updateXML.append("</RequestCode>");

		updateXML.append("<EchoInput>");
		updateXML.append("0");
		updateXML.append("</EchoInput>");

		updateXML.append("<CustIP>");
		updateXML.append("");
		updateXML.append("</CustIP>");

		updateXML.append("<RqstrIP>");
		updateXML.append("");
		updateXML.append("</RqstrIP>");

		updateXML.append("<HHIMEI>");
		updateXML.append(deviceID.mID);
		updateXML.append("</HHIMEI>");


		updateXML.append("<ProdInstallCode>");
		updateXML.append(Preferences.GetProdInstallCodeString(mCtx));
		updateXML.append("</ProdInstallCode>");

		updateXML.append("<ProdHHActivated>");
		updateXML.append("Y");
		updateXML.append("</ProdHHActivated>");

		updateXML.append("<ProdHHStatus>");
		updateXML.append(PROD_HH_STATUS_ACTIVATED);
		updateXML.append("</ProdHHStatus>");

		updateXML.append("</Webcomm>");	

		mRequest = new String(updateXML);    	
	}

	/**
	 * Appends a device-side parameter to all four endpoint URLs, plus an interface parameter for
	 * the wifi coverage type, so a registration URL ends in ;deviceside=true;interface=wifi on
	 * wifi and ;deviceside=true otherwise.
	 */
	private void checkCoverageType(int coverageType) {
		if (mCoverageChecked == false) {
			if (coverageType == COVERAGE_TYPE_WIFI) {
				String ds = ";deviceside=true;interface=wifi";
				// adjust mode urls if wifi active
				mStatusConnectionURL  = mStatusConnectionURL.concat(ds);
				mRegistrationURL  = mRegistrationURL.concat(ds);
				mAuthenticationURL  = mAuthenticationURL.concat(ds);
				mUpdateRegiInfoURL  = mUpdateRegiInfoURL.concat(ds);
			}
			else {
				String ds = ";deviceside=true";
				// adjust mode urls if connecting with default device side parameter
				mStatusConnectionURL  = mStatusConnectionURL.concat(ds);
				mRegistrationURL  = mRegistrationURL.concat(ds);
				mAuthenticationURL  = mAuthenticationURL.concat(ds);
				mUpdateRegiInfoURL  = mUpdateRegiInfoURL.concat(ds);
			}
			mCoverageChecked = true;
		}
	}


	/**
	 * Records which caller identifier to report and moves the state to attempting, which ends the
	 * polling loop in run within about half a second.
	 */
	public void startConnection(int connectionIdentifier) {
		mCallerIdentifier = connectionIdentifier;
		this.mState = STATE_ATTEMPTING_CONNECTION;
	}

	/**
	 * Callable from another thread. The in-flight post is read once into a local because
	 * sendRequest clears the field when execute returns. Aborting it and shutting down the manager
	 * makes execute throw, which sendRequest catches, so it returns false.
	 */
	public void dvzStop() {
		mStop = true;
		HttpPost currMethod = mpCurrHttpMethod;
		if (currMethod != null) {
			currMethod.abort();
			mConnectionMgr.shutdown();
		}
	}

	/**
	 * Waits for the state to change to {@link #STATE_ATTEMPTING_CONNECTION}, 
	 * then sets up the HTTP client and notifies the caller.
	 */
	@Override
	public void run() {
		// Wait until a connection is requested or the connection is stopped
		while (	mState != STATE_ATTEMPTING_CONNECTION 	&&
				mStop == false) 
		{
			// Polls every 500 ms; an interrupt is swallowed and the loop simply checks both flags
			// again.
			try {
				sleep(500);
			} catch (InterruptedException e) {
			}
		}
		// Reached either because a connection was requested or because dvzStop was called; only
		// the first case builds the client and calls back.
		if (mStop == false) {
			mState = STATE_NOT_RUNNING; 					// Force state not running
			setUpConnection();
			// The callback is the point where sendRequest becomes usable, since mHttpClient is
			// created just before it.
			mCaller.connectionSuccess(mCallerIdentifier);
			mStop = true;
		}
	}

	private ClientConnectionManager mConnectionMgr = null;
	private DefaultHttpClient mHttpClient = null;

	private volatile HttpPost mpCurrHttpMethod = null;

	/**
	 * Creates a fresh client and keeps its connection manager so dvzStop can shut it down; it
	 * always returns true.
	 */
	private boolean setUpConnection() {

		HttpParams mHttpConnectionParams = new BasicHttpParams(); 

		// Set to false to disable Expect: 100 header
		HttpProtocolParams.setUseExpectContinue(mHttpConnectionParams, false);
		mHttpClient = new DefaultHttpClient(mHttpConnectionParams);
		mConnectionMgr = mHttpClient.getConnectionManager();
		return true;
	}

	/**
	 * Returns true only when the server answers 200 and the body is fully read into mAnswer. Any
	 * exception is printed and caught, including the one thrown when the client has not been set
	 * up or the post was aborted, giving false.
	 */
	public boolean sendRequest() {

		boolean toReturn = false;

		InputStream is = null;
		try {

			HttpPost httpPost = buildHttpPost();
			// Published before execute so dvzStop can abort this exact post while it blocks.
			mpCurrHttpMethod = httpPost;
			HttpResponse response = mHttpClient.execute(httpPost);
			mpCurrHttpMethod = null;
			
			int rc = response.getStatusLine().getStatusCode();
			if (rc == HttpStatus.SC_OK) {
				is=response.getEntity().getContent();
				// Read the server response and return			  
				byte[] buf = new byte[BUFFER_CHUNK_SIZE];
				StringBuffer out = new StringBuffer();
				while (true) {
					// Reads up to 256 bytes per pass until read reports end of stream; each chunk
					// is turned into text with the platform default charset.
					int nb = is.read(buf, 0, buf.length);
					if (nb <= 0)
						break;
					out.append(new String(buf, 0, nb));
				}

				mAnswer = out.toString();
				toReturn = true;
			}
			// The stream is closed on both the success path and the exception path below.
			if(is!=null)
				is.close();
		} catch (Throwable e) {
			e.printStackTrace();
			if(is!=null)
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

		}
		return toReturn;
	}

	/**
	 * Size of each read chunk in sendRequest; a larger reply just takes more passes.
	 */
	static final int BUFFER_CHUNK_SIZE = 256;	

	/**
	 * Wraps mRequest, encoded as UTF-8, in a byte entity labelled as XML and targets mConnectURL
	 * as fixed by the constructor.
	 */
	private HttpPost buildHttpPost() throws IOException {
		ByteArrayOutputStream postData = new ByteArrayOutputStream();
		HttpPost httpPost = new HttpPost(this.mConnectURL);

		try {
			postData.write(mRequest.getBytes("UTF-8"));
		} catch (Throwable e2) {
			e2.printStackTrace();
		}
		ByteArrayEntity in = new ByteArrayEntity(postData.toByteArray());
		postData.close();
		// content type : text/xml
		in.setContentType("text/xml; charset=\"utf-8\"");	
		httpPost.setEntity(in);
		
		return httpPost;
	}

	/************************************************
	 * *************  XML Reading Methods **********
	 ************************************************/

	public int getStatusReturnCode() {
		// Returns -1 when mAnswer is null, the RC element is missing, or its text is not an
		// integer; for example RC holding 0 gives 0, while abc gives -1.
		int toReturn = -1;
		String RC = getXmlInfoFromTag("RC");
		if (RC != null) {
			try{
				toReturn = Integer.parseInt(RC);			
			}
			catch (NumberFormatException e) {
			}
		}
		return toReturn;
	}

	/**
	 * Reads the WCDSC element of the reply; writeRegistrationRequest sends the same element name
	 * with the key it is given.
	 */
	public String getAuthenticationkey() {
		return getXmlInfoFromTag("WCDSC");
	}

	public String getRegistrationErrorString() {
		return getXmlInfoFromTag("RCMsg");
	}
	
	public String getRegistrationNumber() {
		return getXmlInfoFromTag("RgFullSaved");
	}

	/**
	 * @return the activation key from the {@link #CONNECT_TYPE_REGISTER_FULL}
	 * request.  
	 */
	public String getActivationKey() {
		return getXmlInfoFromTag("ActKeySaved");
	}

	/**
	 * @return the activation key from the {@link #CONNECT_TYPE_STATUS}
	 * request.  
	 */
	public String getActivationKeyFromStatus() {
		return getXmlInfoFromTag("ActKey");
	}
	
	/**
	 * Expects two-digit month, two-digit day and four-digit year separated by slashes, parsed in
	 * the device's default time zone; returns -1 when the element is absent, empty or unparseable.
	 */
	public long getRegistrationDate() {
		String regiDateString = getXmlInfoFromTag("RegiDate");
		long regiDateInMillis = -1;
		if (regiDateString != null  &&  regiDateString.length() != 0) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy"); //$NON-NLS-1$
				Date regiDate = sdf.parse(regiDateString);
				regiDateInMillis = regiDate.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			} 
		}
		return regiDateInMillis;
	}

	/**
	 * Uses the first opening and first closing tag only, with no attributes allowed in the opening
	 * tag. The start offset skips the two bracket characters: for a reply of <x><RC>12</RC>, the
	 * opening tag is at 3, so text starts at 3+2+2=7 and ends at the closing tag at 9, giving 12.
	 * An empty element gives an empty string.
	 */
	private String getXmlInfoFromTag(String tag) {
		String tagInfo = null;
		if (mAnswer == null) {
			tagInfo = null;
		}
		else {
			int tagStartIndex, tagEndIndex;
			tagStartIndex = mAnswer.indexOf("<" + tag + ">");
			tagEndIndex = mAnswer.indexOf("</" + tag + ">");
			// A missing closing tag gives -1, which fails this test, so the result stays null.
			if (tagEndIndex > tagStartIndex) {
				tagInfo = mAnswer.substring(tagStartIndex + tag.length() + 2, tagEndIndex);
			}
		}
		return tagInfo;
	}


	/**
	 * Reports wifi only when the wifi network is connected at the moment of the call; any other
	 * network state gives the default type.
	 */
	protected static int getCoverageType(Context ctx) {

		int type = COVERAGE_TYPE_DEFAULT;
		
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ni.isConnected()) {
			type = COVERAGE_TYPE_WIFI;
		}

		return type;
	}

}
