/*
 * Runs a device registration exchange with a server in stages on a Handler, and reports each
 * outcome through a RegisterHost callback. start posts a message, and handleMessage opens either
 * an authentication connection (stage 0) or an update connection (stage 2). Each
 * RegistrationConnection reports back through connectionSuccess, or through a
 * FINISH_REGISTRATION_MSG that carries the stage in arg1. finishConnection then sends the request
 * for that stage; a good authentication opens a registration connection (stage 1) that sends the
 * user details with the key it obtained. mMessage, mInProgress and mRegiConn are shared across
 * these steps, and one initializeRegiHandler overload must run before start.
 */
package com.quanetro.stargate;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

public class RegistrationHandler extends Handler implements ConnectionCallback {

	private Context mContext = null;
	private Resources mResources = null;
	/**
	 * Registration number passed unchanged into the registration request alongside the
	 * authentication key.
	 */
	private String mInitialRegiNumber = null;
	/**
	 * Key from the authentication stage; it is cleared at the start of each authentication finish
	 * and must be non-empty before registration can proceed.
	 */
	private String mAuthenticationKey = null;
	/**
	 * Connection of the stage now running; each stage start replaces it, and the matching finish
	 * method does nothing when it is null.
	 */
	private RegistrationConnection mRegiConn = null;
	private RegisterHost mHost = null;
	private RegiInfo mRegiInfo = null;
	/**
	 * Progress dialog created only on the authentication path when mShowDialog is set; only
	 * cleanUpUiThread dismisses it.
	 */
	private ProgressDialog mDialog = null;
	private boolean mShowDialog;
	/**
	 * When false, roaming networks do not count as usable; both initializers reset it to true, so
	 * setRoamingUsable must be called after initializing.
	 */
	private boolean mRoamingUsable;
	private DeviceIdentifier mDeviceID = null;

	/**
	 * Code given to the last start call; it is passed to every host callback as "which" and
	 * compared by registerInProgress.
	 */
	private int mMessage = 0;
	private boolean mInProgress = false;
	/**
	 * When non-null, this text replaces the resource label as the progress dialog text.
	 */
	private String mMessageOverride = null;

	public static final int START_REGISTRATION_MSG = 1;
	public static final int FINISH_REGISTRATION_MSG = 2;
	public static final int START_UPDATE_MSG = 3;

	/**
	 * Server status codes checked against the registration stage's return code; ERROR_MIN is also
	 * the generic code reported when a request cannot be sent.
	 */
	public static class RC {
		public static int REGI_SUCCESSFUL = 5000;
		public static int REGI_ALREADY = 5400;
		public static int REGI_DEMO = 5158;
		public static int REGI_ON_FILE = 5156;
		public static int SERVER_BUSY_MIN = 5001;
		public static int SERVER_BUSY_MAX = 5149;
		public static int ERROR_MIN = 5250;
		public static int ERROR_MAX = 5299;
	}

	/**
	 * Details sent in the registration request; the constructor sets every string to empty, id to
	 * null and upgradeOffers to 1.
	 */
	public static class RegiInfo {
		public String firstName;
		public String miName;
		public String lastName;
		public String company;
		public String address1;
		public String address2;
		public String city;
		public String state;
		public String zip;
		public String phone;
		public String fax;
		public String email;
		public String MPName;
		public String country;
		public DeviceIdentifier id;
		public String deviceModel; // Hardware product and/or model number
		public String deviceVersion; // version of OS
		public int upgradeOffers; // indicates if user want to be informed of upgrade opportunities

		public RegiInfo() {
			firstName = "";
			miName = "";
			lastName = "";
			company = "";
			address1 = "";
			address2 = "";
			city = "";
			state = "";
			zip = "";
			phone = "";
			fax = "";
			email = "";
			MPName = "";
			country = "";
			id = null;
			deviceModel = "";
			deviceVersion = "";
			upgradeOffers = 1;
		}
	}

	/**
	 * Leaves every field unset, so an initializeRegiHandler overload must be called before start.
	 */
	public RegistrationHandler() {

	}

	public RegistrationHandler(Context ctxt, Resources res, String inNumber, RegisterHost inHost, RegiInfo regiInfo) {
		initializeRegiHandler(ctxt, res, inNumber, inHost, regiInfo, true);
	}

	/**
	 * Sets up the registration path, which needs the resources for the dialog label, the
	 * registration number and the RegiInfo.
	 */
	public void initializeRegiHandler(Context ctxt, Resources res, String inNumber, RegisterHost inHost, RegiInfo regiInfo, boolean showDialog) {
		mContext = ctxt;
		mResources = res;
		mInitialRegiNumber = inNumber;
		mHost = inHost;
		mRegiInfo = regiInfo;
		mShowDialog = showDialog;
		mRoamingUsable = true;
	}

	/**
	 * Sets up the update path only: the dialog is off, and registration fields such as mResources
	 * and mRegiInfo keep whatever values they had.
	 */
	public void initializeRegiHandler(Context ctxt, RegisterHost inHost, DeviceIdentifier inDeviceID) {
		mContext = ctxt;
		mHost = inHost;
		mShowDialog = false;
		mRoamingUsable = true;
		mDeviceID = inDeviceID;
	}

	/**
	 * The code is stored before posting so that host callbacks and registerInProgress know which
	 * flow runs; handleMessage then runs on this Handler's looper.
	 */
	public void start(int which) {
		mMessage = which;
		sendEmptyMessage(which);
	}

	/**
	 * Returns false for any code other than the last one started.
	 */
	public boolean registerInProgress(int which) {
		boolean result = false;
		if (which == mMessage) {
			result = mInProgress;
		}
		return result;
	}

	/**
	 * Stops a connection that is still alive, drops it, clears the in-progress flag and dismisses
	 * any dialog; the host gets no callback.
	 */
	public void stop() {
		if ((mRegiConn != null) && mRegiConn.isAlive()) {
			mRegiConn.dvzStop();
		}
		mRegiConn = null;
		mInProgress = false;
		this.cleanUpUiThread();
	}

	public void setRoamingUsable(boolean usable) {
		mRoamingUsable = usable;
	}

	public void setStatusMessage(String override) {
		mMessageOverride = override;
	}

	/**
	 * finish_Success and finish_Problem come from the registration and update stages, finish_Error
	 * from an unaccepted code or a failed send, and the two initialization failures from a missing
	 * network or a missing authentication key.
	 */
	public interface RegisterHost {
		public void finish_Success(int which, int rc, String regiNumber, String activationKey, long regiStartDate);
		public void finish_Problem(int which, int rc, String problem, String regiNumber, String activationKey, long regiStartDate);
		public void finish_Error(int which, int rc, String rcAsString);
		public void initializationFailure_NoDataConnection();
		public void initializationFailure_NoAuthenticationKey();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case START_REGISTRATION_MSG:
			registerUserAuthenticationStart();
			break;
		case FINISH_REGISTRATION_MSG:
			finishConnection(msg.arg1);
			break;
		case START_UPDATE_MSG:
			registerUserUpdateStart();
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}

	/**
	 * Update flow: no connectivity check and no dialog; a mode 4 connection runs stage 2, whose
	 * finish calls registerUserUpdateEnd.
	 */
	private void registerUserUpdateStart() {
		mInProgress = true;
		mRegiConn = new RegistrationConnection(4, this, RegistrationConnection.getCoverageType(mContext), mContext);
		mRegiConn.start();
		mRegiConn.startConnection(2);
	}

	/**
	 * Routes a completed stage through the same dispatch that FINISH_REGISTRATION_MSG uses.
	 */
	@Override
	public void connectionSuccess(int inStageIdentifier) {
		finishConnection(inStageIdentifier);
	}

	private void registerUserAuthenticationStart() {
		// Returns before mInProgress is set, so no connection opens and registerInProgress stays
		// false.
		if (deviceHasUsableConnection(mContext, mRoamingUsable) == false) {
			mHost.initializationFailure_NoDataConnection();
			return;
		}

		mInProgress = true;

		if (mShowDialog) {
			mDialog = new ProgressDialog(mContext);
			if (mMessageOverride != null) {
				mDialog.setMessage(mMessageOverride);
			} else {
				mDialog.setMessage(mResources
						.getString(R.string.registration_screen_progress_dialog_label));
			}
			// Requested before show, because window features cannot change once the dialog content
			// is created.
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.show();
		}

		// authentication stage uses connection mode 1 and stage 0
		mRegiConn = new RegistrationConnection(
				1, this,
				RegistrationConnection.getCoverageType(mContext), mContext);
		mRegiConn.start();
		mRegiConn
		.startConnection(0);
	}

	/**
	 * Returns true only when the send succeeded and the key is non-empty; otherwise the host is
	 * notified, except when mRegiConn is null.
	 */
	private boolean registerUserAuthenticationEnd() {
		boolean result = false;

		mAuthenticationKey = null;
		if (mRegiConn != null) {

			mRegiConn.writeAuthenticationRequest();

			result = mRegiConn.sendRequest();

			if (result) {
				mAuthenticationKey = mRegiConn.getAuthenticationkey();
			}

			// A failed send also lands here because the key stays null, so both cases give
			// initializationFailure_NoAuthenticationKey.
			if ((mAuthenticationKey == null)
					|| (mAuthenticationKey.length() == 0)) {
				mHost.initializationFailure_NoAuthenticationKey();
				result = false;
			}
		}

		// **************************
		// end of sending authentication details

		mInProgress = false;
		return result;
	}

	public void cleanUpUiThread() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = null;
	}

	/**
	 * Runs only after a successful authentication; the mode 2 connection's stage 1 finish sends
	 * the registration details.
	 */
	private void registerUserRegistrationStart() {
		mInProgress = true;

		// **************************
		// start sending regis details
		mRegiConn = new RegistrationConnection(2, this, RegistrationConnection.getCoverageType(mContext), mContext);
		mRegiConn.start();
		mRegiConn.startConnection(1);
	}

	/**
	 * With a connection present, exactly one host callback results. Accepted codes are 5000, 5400,
	 * 5158 and 5156. For example, rc 5000 with an empty error string gives finish_Success, and rc
	 * 5000 with a non-empty string gives finish_Problem. rc 5158 gives finish_Success whatever the
	 * string, and rc 5200 gives finish_Error with 5200 and the string.
	 */
	private void registerUserRegistrationEnd() {
		String rcString = "";
		long regiStartDate;
		int rc = 0;
		String regiNumber = "";
		String activationKey = "";

		if (mRegiConn != null) {

			mRegiConn.writeRegistrationRequest(mAuthenticationKey,
					mInitialRegiNumber, mRegiInfo);

			boolean result = mRegiConn.sendRequest();

			if (result){
				rc = mRegiConn.getStatusReturnCode();
				rcString = mRegiConn.getRegistrationErrorString();

				if ((rc == RegistrationHandler.RC.REGI_SUCCESSFUL)
						|| (rc == RegistrationHandler.RC.REGI_ALREADY)) {
					regiNumber = mRegiConn.getRegistrationNumber();
					activationKey = mRegiConn.getActivationKey();
					// The host receives the activation key in upper case.
					activationKey = activationKey.toUpperCase();
				}

				if ((rc == RegistrationHandler.RC.REGI_SUCCESSFUL)
						|| (rc == RegistrationHandler.RC.REGI_ALREADY)
						|| (rc == RegistrationHandler.RC.REGI_DEMO)
						|| (rc == RegistrationHandler.RC.REGI_ON_FILE)) {
					// Demo and on-file codes count as success even when the server sends an error
					// string.
					if ((rcString == null)
							|| (rcString.length() == 0)
							|| (rc == RegistrationHandler.RC.REGI_DEMO)
							|| (rc == RegistrationHandler.RC.REGI_ON_FILE)){
						// just a success condition
					} else{
						// A bad return code was sent back (5158 && 5156 exceptions)
						regiStartDate = mRegiConn.getRegistrationDate();
						mHost.finish_Problem(mMessage, rc, rcString, regiNumber,
								activationKey, regiStartDate);
						mInProgress = false;
						return;
					}
				} else{
					//in this case, there is a problem that would indicate an invalid regi
					mHost.finish_Error(mMessage, rc, rcString);
					mInProgress = false;
					return;
				}
			}

			// **************************
			if ((rc == RegistrationHandler.RC.REGI_SUCCESSFUL)
					|| (rc == RegistrationHandler.RC.REGI_ALREADY)
					|| (rc == RegistrationHandler.RC.REGI_DEMO)
					|| (rc == RegistrationHandler.RC.REGI_ON_FILE)) {

				if (!result && ((rc == RegistrationHandler.RC.REGI_SUCCESSFUL)
						|| (rc == RegistrationHandler.RC.REGI_ALREADY)))
				{
					regiNumber = mRegiConn.getRegistrationNumber();
					activationKey = mRegiConn.getActivationKey();
					activationKey = activationKey.toUpperCase();
				}
				regiStartDate = mRegiConn.getRegistrationDate();
				mHost.finish_Success(mMessage, rc, regiNumber, activationKey, regiStartDate);

			} else {
				// Reached after a failed send: rc is still 0, so the host gets ERROR_MIN and an
				// empty string.
				mHost.finish_Error(mMessage, RC.ERROR_MIN, "");
			}
		}
		mInProgress = false;
	}

	// stages: 0 = authentication, 1 = registration, 2 = update
	private void finishConnection(int inStageIdentifier) {

		// A successful authentication chains straight into the registration stage; a failed one
		// ends the flow here, and other stage numbers are ignored.
		if (inStageIdentifier == 0) {
			boolean authenticationResult = registerUserAuthenticationEnd();
			if (authenticationResult) {
				registerUserRegistrationStart();
			}
		} else if (inStageIdentifier == 1) {
			registerUserRegistrationEnd();
		} else if (inStageIdentifier == 2) {
			registerUserUpdateEnd();
		}
	}

	/**
	 * Status 15000 gives finish_Success and any other code gives finish_Problem, both with null
	 * registration data and a zero date; a failed send gives finish_Error with ERROR_MIN.
	 */
	public void registerUserUpdateEnd() {
		int rc = 0;

		if (mRegiConn != null) {

			mRegiConn.writeUpdateRequest(mDeviceID);

			boolean result = mRegiConn.sendRequest();

			if (result){
				rc = mRegiConn.getStatusReturnCode();

				if (rc != 15000) {
					mHost.finish_Problem(mMessage, rc, null, null, null, 0);
				} else {
					mHost.finish_Success(mMessage, rc, null, null, 0);
				}
			} else {
				mHost.finish_Error(mMessage, RC.ERROR_MIN, "");
			}
		}
		mInProgress = false;
	}

	/**
	 * True when Wi-Fi or mobile data is available, counting a roaming network only if
	 * roamingUsable is set; any Throwable leaves the result false, and one thrown during the Wi-Fi
	 * check skips the mobile check.
	 */
	protected static boolean deviceHasUsableConnection(Context ctxt, boolean roamingUsable) {
		boolean result = false;
		boolean wifiAvailable = false;
		boolean phoneAvailable = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = null;

			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			wifiAvailable = ni.isAvailable();
			if (wifiAvailable) {
				// If roaming, do not allow
				if (ni.isRoaming()) {
					if (!roamingUsable) {
						wifiAvailable = false;
					}
				}
			}

			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			phoneAvailable = ni.isAvailable();
			if (phoneAvailable) {
				// If roaming, do not allow
				if (ni.isRoaming()) {
					if (!roamingUsable) {
						phoneAvailable = false;
					}
				}
			}

			if (wifiAvailable || phoneAvailable) {
				result = true;
			} else {
				result = false;
			}
		} catch (Throwable th) {

		}
		return result;
	}

	protected static void getDeviceRegistrationInformation(Context ctxt, RegistrationHandler.RegiInfo regiInfo) {

		// Get the Android OS VERSION
		regiInfo.deviceVersion = android.os.Build.VERSION.RELEASE;

		// if version number isn't available, send android OS
		if (regiInfo.deviceVersion == null) {
			regiInfo.deviceVersion = "Android OS";
		}

		// Make sure version doesn't have special characters
		regiInfo.deviceVersion = regiInfo.deviceVersion.replaceAll("<", "");
		regiInfo.deviceVersion = regiInfo.deviceVersion.replaceAll(">", "");
		regiInfo.deviceVersion = regiInfo.deviceVersion.replaceAll("&", "");

		// fill in the device ID
		if(regiInfo.id == null){
			// An identifier that already exists is reused and filled in place.
			regiInfo.id = new DeviceIdentifier();
		}
		NetworkUtils.getDeviceID(ctxt, regiInfo.id);

		// stores the model string to deviceModel
		regiInfo.deviceModel = android.os.Build.MODEL;
	}
}
