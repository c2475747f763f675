/*
 * Parses server replies for email sync, item fetch, ping and provisioning from a WbxmlParser event
 * stream, and turns them into command flags, error codes and SharedPreferences entries. Each parse
 * method loops on nextEvent until end of document (4) or until mStopSync is set. Start tags are
 * matched by their name, while text events have their tag name read as hexadecimal and switched
 * on. Pending-command flags written here, such as mNeedSyncEmailCommand and
 * mNeedFolderSyncCommand, are left for later sync runs to act on, and mError with
 * mErrorDescription record why a parse stopped. Provisioning runs in two stages: the policy pass
 * stores keys and settings and then acknowledges, and the acknowledgement pass stops if policies
 * changed.
 */
package com.quanetro.stargate;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.RemoteException;
import java.io.IOException;
import java.io.StringReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extends android.os.Handler; the private parse methods share state only through the fields below.
 */
public class SyncHandler extends Handler {
	// sync engine session data
	private SyncEngine.SyncSessionInfo mSyncSession = null;
	/**
	 * Used as the lock around a wipe, and as the source of the application object for WipeData and
	 * ResetConnectionTimeout.
	 */
	private SyncEngine mSyncEngine = null;

	private EASEmailManager mEmailMgr = null;

	// sync controls
	private boolean mStopSync = false;

	private SharedPreferences mPrefs = null;
	private ContentResolver mCr = null;

	// pending sync commands
	private boolean mNeedSyncEmailCommand = false;
	private boolean mNeedSyncContactsCommand = false;
	private boolean mNeedSyncCalendarCommand = false;
	private boolean mNeedSyncTasksCommand = false;
	/**
	 * Starts true so the first run includes a folder sync; ping status 7 sets it again.
	 */
	private boolean mNeedFolderSyncCommand = true;

	/**
	 * These flags gate the local-change checks made after a successful heartbeat.
	 */
	private boolean mEmailSyncEnabled = false;
	private boolean mContactsSyncEnabled = false;
	private boolean mCalendarSyncEnabled = false;
	private boolean mTasksSyncEnabled = false;

	// sync state
	private int mSyncState = 0;

	// error recording
	private int mError = 0;
	private String mErrorDescription = null;

	// push/ping interval values
	private int mPingInterval = 300;
	/**
	 * Starts at 150 and doubles on each success; once it is 30 or less, the interval stops
	 * growing.
	 */
	private int mPingIntervalDelta = 150;

	/**
	 * Holds per-type change-notification counts: each folder listed in a ping change notification
	 * increments its type's count, and heartbeat expiry (status 1) resets all four.
	 */
	private CFailureData mFailureData;

	// parser events: 1 = start tag, 2 = end tag, 3 = text, 4 = end of document
	private void parseSyncEmailReply(WbxmlParser wbxml) throws NumberFormatException, IOException,
			RemoteException {
		// Cleared first, so only a status-4 retry or folders still flagged below can request
		// another email sync.
		mNeedSyncEmailCommand = false;

		boolean done = false;
		while (!done && !mStopSync) {
			int event = wbxml.nextEvent();
			switch (event) {
			case 1: {
				String name = wbxml.getTagName();

				// The "f" element is handed to parseSyncEmailFolderChanges, which reads the folder
				// changes within it.
				if (name.equals("f")) {
					parseSyncEmailFolderChanges(wbxml);
				}
			}
				break;

			case 3: {
				int intVal = 0;
				String tagName = wbxml.getTagName();
				String val = wbxml.getValue();

				// Text tag names are hex token codes, so "e" becomes 0x0E; a name that is not hex
				// throws NumberFormatException out of the method.
				intVal = Integer.parseInt(tagName, 16);

				switch (intVal) {
				case 0x0E: { // status
					logV(0, "parseSyncEmailReply() - status : " + val);
					int i = Integer.parseInt(val);
					switch (i) {
					case 1:
						break;

					// With a max protocol of 14.0 or more and a folder limit not already 1, the
					// limit is set to 1 and a resend is requested. Otherwise control falls into
					// default and sync stops with -2001.
					case 4: {
						// retry with a single folder per sync on EAS 14.0 and up
						if (Preferences.GetMaxEASProtocolVersionAsNumber(mPrefs) >= 14.0) {
							int maxFolderSyncCount = mPrefs.getInt("eas_max_folder_count",
									Preferences.DEFAULT_MAX_FOLDERS_TO_SYNC);
							if (maxFolderSyncCount != 1) {
								logV(0,
										"parseSyncEmailReply() - resubmitting email sync command");

								SharedPreferences.Editor prefEditor = mPrefs.edit();
								prefEditor.putInt("eas_max_folder_count", 1);
								prefEditor.commit();

								mNeedSyncEmailCommand = true;
								// Ends the outer loop right away; the break only leaves the status
								// switch.
								done = true;
								break;
							}
						}
						// otherwise falls through to the error
					}
					default:
						mStopSync = true;
						mError = -2001;
						mErrorDescription = "Email sync bad status : " + i;
					}

				}
				}
			}
				break;

			case 4:
				done = true;
				break;
			}
		}

		// sync again if folders are still flagged for sync
		if (!mNeedSyncEmailCommand) {
			// After a normal finish, any row in the cursor keeps an email sync pending. This is
			// skipped when a retry is already requested, and a null or empty cursor leaves the
			// flag false.
			Cursor c = Folders.getHasFlagSet(mCr, 2, 2001);
			if (c != null && c.moveToFirst()) {
				mNeedSyncEmailCommand = (c.getCount() > 0);
			}

			if (c != null)
				c.close();
		}
	}

	private void parseItemOperationsFetchEmailReply(WbxmlParser wbxml)
			throws NumberFormatException, IOException, RemoteException {
		boolean done = false;
		while (!done && !mStopSync) {
			int event = wbxml.nextEvent();
			switch (event) {
			case 1: {
				String name = wbxml.getTagName();

				// Each "1406" element is read as a fetched message, with folder row id 0, no
				// callback, and the remainder downloaded.
				if (name.equals("1406")) {
					// parse email fetch here
					parseAddMessageCommand(wbxml, mEmailMgr, 0 /* inFolderRowId */, false /* callBack */,
							true /* downloadRemainder */);
				}
			}
				break;

			case 3: {
				int intVal = 0;
				String tagName = wbxml.getTagName();
				String val = wbxml.getValue();

				intVal = Integer.parseInt(tagName, 16);

				switch (intVal) {
				case 0x140D: { // status
					logV(0, "parseItemOperationsFetchEmailReply() - status : "
							+ val);
					// Any status other than 1 stops sync with -2004.
					int i = Integer.parseInt(val);
					switch (i) {
					case 1:
						break;
					default:
						mStopSync = true;
						mError = -2004;
						mErrorDescription = "Item Operations bad status : " + i;
					}

				}
				}
			}
				break;

			case 4:
				done = true;
				break;
			}
		}
	}

	/**
	 * Parses the Ping reply from the server
	 * 
	 * @param wbxml
	 * @throws IOException
	 * @throws NumberFormatException
	 */
	private void parsePingReply(WbxmlParser wbxml) throws NumberFormatException, IOException {
		// Carries the status into later elements: interval, folder id and max folder elements are
		// acted on only when they follow the matching status. Elements that arrive before the
		// status see 0 and are ignored.
		int pingStatus = 0;

		boolean done = false;
		while (!done && !mStopSync) {
			int event = wbxml.nextEvent();
			switch (event) {
			case 3: {
				int intVal = 0;
				String tagName = wbxml.getTagName();
				String val = wbxml.getValue();

				intVal = Integer.parseInt(tagName, 16);

				switch (intVal) {
				case 0x0D07: { // ping status
					logV(0, "parsePingReply()  - status : " + val);
					pingStatus = Integer.parseInt(val);
					switch (pingStatus) {
					case 1:
						// HeartBeat interval expired

						// reset the false change notification counts.
						mFailureData.ResetFalseEMailChangeNotificationCount();
						mFailureData.ResetFalseContactsChangeNotificationCount();
						mFailureData.ResetFalseCalendarChangeNotificationCount();
						mFailureData.ResetFalseTasksChangeNotificationCount();

						break;

					case 2:
						// Change notification, the changed folders follow
						break;

					case 5:
						// HeartBeat interval out of range, the new interval
						// follows
						break;

					case 6:
						// too many folders, the maximum folder count follows
						break;

					case 7:
						// run Folder Sync on next sync engine run
						mNeedFolderSyncCommand = true;
						break;

					case 8:
						break;

					default:
						mStopSync = true;
						mError = -2000;
						mErrorDescription = "Ping bad status : " + pingStatus;
					}

				}
					break;

				case 0x0D08: // heartbeat interval
					if (pingStatus == 5) {
						// Setting the delta to 30 makes the end-of-document growth step a no-op,
						// so the server's interval is kept as given. Turning pingStatus into 1
						// makes that branch save the interval.
						mPingInterval = Integer.valueOf(val);
						mPingIntervalDelta = 30; // reset the delta to the
													// minimum 30s
						pingStatus = 1; // treat as a successful heartbeat
						logV(0, "parsePingReply()  - interval set to : "
								+ mPingInterval);
					}
					break;

				case 0x0D0A: // folder id
					if (pingStatus == 2) {
						// The folder type is looked up by server id. A mail type, 9, 8 or 7 picks
						// the command to request, and every listed folder gets its needs-sync flag
						// set whatever its type.
						int tempType = Folders.getTypeByExchangeId(mCr, val);
						if (Folders.isMailType(tempType)) {
							logV(0, "Push changes - Mail needs to sync (" + val
									+ ")");
							mNeedSyncEmailCommand = true;

							// save the false EMail change notification count.
							mFailureData.IncrementFalseEMailChangeNotificationCount();
						} else if (tempType == 9) { // contacts folder
							logV(0, "Push changes - Contacts need to sync ("
									+ val + ")");
							mNeedSyncContactsCommand = true;

							// save the false Contacts change notification count.
							mFailureData.IncrementFalseContactsChangeNotificationCount();
						} else if (tempType == 8) { // calendar folder
							logV(0, "Push changes - Calendar needs to sync ("
									+ val + ")");
							mNeedSyncCalendarCommand = true;

							// save the false Calendar change notification count.
							mFailureData.IncrementFalseCalendarChangeNotificationCount();
						} else if (tempType == 7) { // tasks folder
							logV(0, "Push changes - Tasks need to sync (" + val
									+ ")");
							mNeedSyncTasksCommand = true;

							// save the false Tasks change notification count.
							mFailureData.IncrementFalseTasksChangeNotificationCount();
						}
						Folders.setFolderNeedsSyncFlag(mCr, val, true);
					}

					break;

				case 0x0D0D: // max folders
					if (pingStatus == 6) {
						SharedPreferences.Editor tmpEdit = mPrefs.edit();
						// A value that is not numeric throws before the commit, leaving the stored
						// count unchanged.
						tmpEdit.putInt("push_max_folders", Integer.valueOf(val));
						tmpEdit.commit();

						logV(0,
								"parsePingReply() - max folder count set to : "
										+ Integer.valueOf(val));
					}
				}
			}
				break;

			case 4:
				done = true;
				// Only a heartbeat success (status 1, or status 5 turned into 1) saves the
				// interval, checks local changes for each enabled type, grows the interval and
				// resets the connection timeout; a change notification (2) does none of this.
				if (pingStatus == 1) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt("ping_interval", mPingInterval);
					editor.commit();
					if (mEmailSyncEnabled && hasLocalEmailChanges()) {
						mNeedSyncEmailCommand = true;
					}
					if (mContactsSyncEnabled && hasLocalContactsChanges()) {
						mNeedSyncContactsCommand = true;
					}
					if (mCalendarSyncEnabled && hasLocalCalendarChanges()) {
						mNeedSyncCalendarCommand = true;
					}
					if (mTasksSyncEnabled && hasLocalTasksChanges()) {
						mNeedSyncTasksCommand = true;
					}

					// grow the ping interval after a successful heartbeat
					if (mPingIntervalDelta <= 30) ; // no op
					else {
						mPingIntervalDelta = calculatePingIntervalDeltaIncrease(mPingIntervalDelta);
						mPingInterval += mPingIntervalDelta;
						if (mPingInterval > 25 * 60) {
							mPingInterval = 25 * 60;
							mPingIntervalDelta = 30;
						}
						logV(0, "parsePingReply()  - interval increased to : "
								+ mPingInterval);
					}

					((StargateApp) mSyncEngine.getApplication()).ResetConnectionTimeout();
				}

				break;
			}
		}
	}

	/**
	 * Doubles the step, capped at 900: 300 gives 600, and 600 gives 900 rather than 1200.
	 */
	private int calculatePingIntervalDeltaIncrease(int currentDelta) {
		int nextValue = currentDelta * 2;
		return (nextValue > 900) ? 900 : nextValue;
	}

	private void parseProvisionReply(WbxmlParser wbxml, boolean acknowledgeStage)
			throws IOException {
		// The wipe acknowledgement is deferred until the whole reply has been read.
		boolean wipeRequested = false;

		boolean done = false;
		while (!done && !mStopSync) {
			int event = wbxml.nextEvent();
			switch (event) {
			case 1: {
				String name = wbxml.getTagName();

				// The policy element is consumed by parseProvisionPolicy through its own end tag.
				if (name.equals("e07")) { // policy
					parseProvisionPolicy(wbxml, acknowledgeStage);
				} else if (name.equals("e0c")) { // remote wipe
					logV(2, "parseProvisionReply() - Remote Wipe requested!");
					// Sets state 3, persists "wipe_data", then wipes the session user's data while
					// holding the engine lock.
					mSyncState = 3;
					wipeRequested = true;

					SharedPreferences.Editor prefEditor = mPrefs.edit();
					prefEditor.putBoolean("wipe_data", true);
					prefEditor.commit();

					synchronized (mSyncEngine) {
						((StargateApp) mSyncEngine.getApplication()).WipeData(mSyncSession.mUserId);
					}
				}

			}
				break;

			case 3: {
				int intVal = 0;
				String tagName = wbxml.getTagName();
				String val = wbxml.getValue();

				intVal = Integer.parseInt(tagName, 16);

				switch (intVal) {

				case 0x0E0B: { // status
					logV(0, "parseProvisionReply() - Status: " + val);
					int i = Integer.parseInt(val);
					switch (i) {
					case 1:
						break;

					default:
						mStopSync = true;
						mError = -2003;
						mErrorDescription = "Provision bad status : " + i;
					}

				}
				}
			}
				break;

			case 4:
				done = true;
				break;
			}
		}

		// Sync then stops with -3000, and because mStopSync is now set, no provisioning
		// acknowledgement follows.
		if (wipeRequested) {
			DoWipeAcknowledge();
			mStopSync = true;
			mError = -3000;
			mErrorDescription = "Wipe requested by server";
		}

		// acknowledge the provisioned policies
		if (!mStopSync) {
			// In the first stage this sends the acknowledgement. In the acknowledgement stage,
			// "update_prov_policies" (set by parseXMLProvisionData on SDK 8 and up when a setting
			// changed) stops sync with -1023.
			if (!acknowledgeStage) {
				// this step updates the policy for the ack stage
				DoProvisionAcknowledge();
			} else {

				// acknowledgment stage
				boolean enforceProvisionRequired = mPrefs
						.getBoolean("update_prov_policies", false);

				// if need update polices, there has been a change
				if (enforceProvisionRequired) {
					mStopSync = true;
					mError = -1023;
				}
			}
		}
	}

	private void parseProvisionPolicy(WbxmlParser wbxml, boolean acknowledgeStage)
			throws IOException {
		// Counts open elements inside the policy; called just after the policy start tag, so an
		// end tag seen at depth 0 closes the policy.
		int uiInToken = 0;
		String policyKey = null;

		boolean done = false;
		while (!done && !mStopSync) {
			int event = wbxml.nextEvent();
			switch (event) {
			case 1: {
				uiInToken++;
				String name = wbxml.getTagName();

				// From protocol 12.0, the data element goes to parseProvisionData, which also
				// consumes its end tag, so the increment is undone. Below that, its text arrives
				// as token 0x0E0A and is parsed as XML.
				if (name.equals("e0a")
						&& Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
					parseProvisionData(wbxml);
					// the data node is consumed by parseProvisionData
					uiInToken--;
				}
			}
				break;

			case 2:
				// the end tag of the policy node ends the loop
				if (uiInToken == 0)
					done = true;
				else
					uiInToken--;

				break;

			case 3: {
				int intVal = 0;
				String tagName = wbxml.getTagName();
				String val = wbxml.getValue();

				intVal = Integer.parseInt(tagName, 16);

				switch (intVal) {

				case 0x0E09: { // policy key
					logV(0, "parseProvisionPolicy() - Key : " + val);
					policyKey = val;
				}
					break;

				case 0x0E0B: { // policy status
					logV(0, "parseProvisionPolicy() - Policy Status : " + val);
					int i = Integer.parseInt(val);
					switch (i) {
					case 1:
						break;

					case 2:
						// Statuses 2 and 5 replace the key with "0"; any status other than 1, 2 or
						// 5 stops sync with -2003.
						policyKey = "0";
						break;

					case 5:
						policyKey = "0";
						break;

					default:
						mStopSync = true;
						mError = -2003;
						mErrorDescription = "Policy bad status : " + i;
					}

				}
					break;

				case 0x0E0A: // policy data
					try {
						parseXMLProvisionData(wbxml.getValue());
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
					break;
				}
			}
				break;
			}
		}

		// Runs even when the loop ended on a bad status, and policyKey is still null if no key
		// element arrived.
		SharedPreferences.Editor prefEditor = mPrefs.edit();

		// check for policy changes.
		boolean enforceProvisionRequired = mPrefs.getBoolean("update_prov_policies", false);

		// The flag may have been set during this same call by parseXMLProvisionData. On SDK 8 and
		// up a changed policy's key is only staged as pending; otherwise the pending and active
		// keys both take it.
		if (enforceProvisionRequired && StargateApp.SDK_VERSION >= 8) {
			// there has been a change, store the pending key but don't enforce
			// it.
			prefEditor.putString("pending_policy_key", policyKey);
		} else {
			// no change, or SDK under 8
			prefEditor.putString("pending_policy_key", policyKey);
			prefEditor.putString("policy_key", policyKey);
		}

		prefEditor.commit();
	}

	/**
	 * Reads "parm" elements from an XML string. Only the password-related parameters alter the
	 * defaults; the other settings stay 0 and overwrite any different stored value with 0.
	 */
	private void parseXMLProvisionData(String data) throws XmlPullParserException, IOException {
		logV(0, "parseProvisionData() - DeviceEncryptionEnabled : " + data);
		int allowSimplePassword = 0;
		int alphanumbericPasswordRequired = 0;

		int encryptionEnabled = 0;
		int passwordRecoveryEnabled = 0;

		int docBrowseEnabled = 0;
		int attachmentEnabled = 0;

		int maxAttchmentSize = 0;
		int passwordEnabled = 1;
		int passwordLength = 0;
		int deviceLockTime = 0;
		int numberOfAttempts = 0;
		int passwordExpiration = 0;
		int passwordHistorySize = 0;

		String parm4131Value = "";
		String parm4133Value = "";

		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(data));

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equalsIgnoreCase("parm")) {
					// first attribute is the name, second the value
					String parmName = xpp.getAttributeValue(0);
					String parmValue = xpp.getAttributeValue(1);

					if (parmName.equalsIgnoreCase("4131")) {
						parm4131Value = parmValue;
					} else if (parmName.equalsIgnoreCase("4133")) {
						parm4133Value = parmValue;
					} else if (parmName.equalsIgnoreCase("AEFrequencyType")) {
					} else if (parmName.equalsIgnoreCase("AEFrequencyValue")) {
						// Multiplies the given value by 60, so "5" stores 300.
						deviceLockTime = Integer.parseInt(parmValue) * 60;
					} else if (parmName.equalsIgnoreCase("DeviceWipeThreshold")) {
						numberOfAttempts = Integer.parseInt(parmValue);
					} else if (parmName.equalsIgnoreCase("CodewordFrequency")) {
					} else if (parmName.equalsIgnoreCase("MinimumPasswordLength")) {
						passwordLength = Integer.parseInt(parmValue);
					} else if (parmName.equalsIgnoreCase("PasswordComplexity")) {
						// "0" sets the alphanumeric requirement to 1, and any other value sets it
						// to 0.
						if ((parmValue).equals("0")) {
							alphanumbericPasswordRequired = 1;
						} else {
							alphanumbericPasswordRequired = 0;
						}

						allowSimplePassword = 0;
					}
				}
			}

			eventType = xpp.next();
		}

		// a value of 0 for either parameter turns the password on
		if (!parm4131Value.equals("0") && !parm4133Value.equals("0")) {
			passwordEnabled = 0;
		} else {
			passwordEnabled = 1;
		}

		SharedPreferences.Editor prefEditor = mPrefs.edit();
		boolean updated = false;

		// Each setting is compared with the stored value (default 0) and written only if it
		// differs; changes to the password settings assign updated, while the others are written
		// without it.
		if (mPrefs.getInt("passw_enabled", 0) != passwordEnabled) {
			prefEditor.putInt("passw_enabled", passwordEnabled);
			updated = true;
		}

		if (mPrefs.getInt("alphanumeric_passw_required", 0) != alphanumbericPasswordRequired) {
			prefEditor.putInt("alphanumeric_passw_required", alphanumbericPasswordRequired);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("encryption_enabled", 0) != encryptionEnabled) {
			prefEditor.putInt("encryption_enabled", encryptionEnabled);
		}

		if (mPrefs.getInt("recovery_enabled", 0) != passwordRecoveryEnabled) {
			prefEditor.putInt("recovery_enabled", passwordRecoveryEnabled);
		}

		if (mPrefs.getInt("doc_browse_enabled", 0) != docBrowseEnabled) {
			prefEditor.putInt("doc_browse_enabled", docBrowseEnabled);
		}

		if (mPrefs.getInt("attachment_enabled", 0) != attachmentEnabled) {
			prefEditor.putInt("attachment_enabled", attachmentEnabled);
		}

		if (mPrefs.getInt("passw_length", 0) != passwordLength) {
			prefEditor.putInt("passw_length", passwordLength);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("device_lock_time", 0) != deviceLockTime) {
			prefEditor.putInt("device_lock_time", deviceLockTime);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("number_of_attempts", 0) != numberOfAttempts) {
			prefEditor.putInt("number_of_attempts", numberOfAttempts);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("max_attachment_size", 0) != maxAttchmentSize) {
			prefEditor.putInt("max_attachment_size", maxAttchmentSize);
		}

		if (mPrefs.getInt("allow_simple_passw", 0) != 0) {
			prefEditor.putInt("allow_simple_passw", allowSimplePassword);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("password_expiration", 0) != passwordExpiration) {
			prefEditor.putInt("password_expiration", passwordExpiration);
			// only care if password is enabled. this only matters then.
			updated = (passwordEnabled == 1) ? true : false;
		}

		if (mPrefs.getInt("passw_history", 0) != passwordHistorySize) {
			prefEditor.putInt("passw_history", passwordHistorySize);
		}

		// This is the only place the flag is written in this code, and only ever to true;
		// parseProvisionPolicy and parseProvisionReply read it.
		if (StargateApp.SDK_VERSION >= 8 && updated) {
			// there has been a change to policies that need to be enforced
			// only on SDK 8 and up
			prefEditor.putBoolean("update_prov_policies", true);
		}

		// One commit writes every changed setting together.
		prefEditor.commit();
	}
}
