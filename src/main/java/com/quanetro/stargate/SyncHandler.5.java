package com.quanetro.stargate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import com.quanetro.calendar.Calendar;
import com.quanetro.tasks.Tasks;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

public class SyncHandler extends Handler {
    private SyncEngine.SyncSessionInfo mSyncSession = null;
    private SyncEngine mSyncEngine = null;
    private EASEmailManager mEmailMgr = null;
    private ContactsDbAdapter mContactsShadowDb = null;
    private boolean mStopSync = false;
    private SharedPreferences mPrefs = null;
    private ContentResolver mCr = null;
    private boolean mNeedSettingsGetEmailCommand = false;
    private boolean mNeedOptionsCommand = false;
    private int mError = 0;
    private String mErrorDescription = null;
    private int mPingInterval = 300;
    private int mPingIntervalDelta = 150;

    private boolean EnsureReadyToSync() {
        this.mStopSync = false;
        synchronized (this.mSyncEngine) {
            if (!AreSettingsReadyForSync(this.mSyncEngine)) {
                this.mStopSync = true;
                this.mError = -1004;
                this.mErrorDescription = "Settings are not ready for sync";
                logV(2, "EnsureReadyToSync() - Preferences are not ready!");
            }
        }
        if (!this.mStopSync) {
            synchronized (this.mSyncEngine) {
                int airplaneMode = 0;
                if (!deviceHasWifiAvailable(this.mSyncEngine.getApplicationContext(), true)) {
                    airplaneMode = Settings.System.getInt(this.mCr, "airplane_mode_on", 0);
                }
                if (airplaneMode == 1) {
                    this.mStopSync = true;
                    this.mError = -1009;
                    this.mErrorDescription = "Flight mode turned on";
                }
            }
        }
        if (!this.mStopSync) {
            synchronized (this.mSyncEngine) {
                boolean bHasConnection = deviceHasConnectionAvailable(this.mSyncEngine.getApplicationContext());
                if (!bHasConnection) {
                    this.mStopSync = true;
                    this.mError = -1008;
                    this.mErrorDescription = "Network is not available";
                }
            }
        }
        if (!this.mStopSync && this.mPrefs.getBoolean("ssl_preference", true)) {
            if (this.mPrefs.getBoolean("allow_nontrusted_cert", false)) {
                HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) StargateSSLSocketFactory.getDefault());
                HttpsURLConnection.setDefaultHostnameVerifier(new AllowAllHostnameVerifier());
            } else {
                HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            }
        }
        return this.mStopSync;
    }

    private boolean deviceHasConnectionAvailable(Context ctx) {
        return NetworkUtils.isDataAvailable(ctx);
    }

    private boolean deviceHasWifiAvailable(Context ctx, boolean isOnly) {
        return isOnly ? NetworkUtils.isWifiAvailable(ctx) : NetworkUtils.isWifiConnected(ctx);
    }

    private void sendPingWatchAlarm(long wakeupTime) {
        Intent realIntent = new Intent("com.quanetro.stargate.PING_WATCH_ALARM");
        PendingIntent wdIntent = PendingIntent.getBroadcast(this.mSyncEngine.getApplicationContext(), 0, realIntent, 268435456);
        ((AlarmManager) this.mSyncEngine.getApplicationContext().getSystemService("alarm")).set(0, wakeupTime, wdIntent);
    }

    private void cancelPingWatchAlarm() {
        Intent realIntent = new Intent("com.quanetro.stargate.PING_WATCH_ALARM");
        ((AlarmManager) this.mSyncEngine.getApplicationContext().getSystemService("alarm")).cancel(PendingIntent.getBroadcast(this.mSyncEngine.getApplicationContext(), 0, realIntent, 268435456));
    }

    // Shrinks the ping interval after a timeout, falling back towards the last known good interval.
    private void HandlePingTimeOut() {
        this.mPingInterval -= this.mPingIntervalDelta;
        int lastGoodPing = this.mPrefs.getInt("ping_interval", 300);
        if (this.mPingInterval < lastGoodPing) {
            this.mPingInterval = 300;
            this.mPingIntervalDelta = 150;
            SharedPreferences.Editor prefEdit = this.mPrefs.edit();
            prefEdit.putInt("ping_interval", this.mPingInterval);
            prefEdit.commit();
        } else {
            this.mPingIntervalDelta /= 2;
            if (this.mPingIntervalDelta <= 30) {
                this.mPingIntervalDelta = 30;
            } else {
                this.mPingInterval = lastGoodPing + this.mPingIntervalDelta;
            }
        }
        if (this.mPingInterval < 300) {
            this.mPingInterval = 300;
            this.mPingIntervalDelta = 30;
        } else if (this.mPingInterval > 1500) {
            this.mPingInterval = 1500;
            this.mPingIntervalDelta = 30;
        }
        logV(0, "HandlePingTimeOut()  - ping interval set to : " + this.mPingInterval);
    }

    private boolean hasLocalMoveChanges() {
        boolean rv = false;
        if (this.mEmailMgr != null) {
            Cursor folders = Folders.getHasMovedMessagesSet(this.mCr);
            if (folders != null && folders.moveToFirst()) {
                while (!folders.isAfterLast()) {
                    boolean bHasChangedMsgs = false;
                    synchronized (this.mEmailMgr) {
                        bHasChangedMsgs = this.mEmailMgr.hasMessagesWithMoves(folders.getInt(folders.getColumnIndex("_id")));
                    }
                    if (!bHasChangedMsgs) {
                        Folders.setFolderHasMovedMessagesFlag(this.mCr, folders.getInt(folders.getColumnIndex("_id")), false);
                    } else {
                        rv = true;
                    }
                    folders.moveToNext();
                }
            }
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }

    private boolean hasLocalEmailChanges() {
        boolean rv = false;
        if (this.mEmailMgr != null) {
            Cursor folders = Folders.getHasLocalChangesFlagEmailSet(this.mCr);
            if (folders != null && folders.moveToFirst()) {
                while (!folders.isAfterLast()) {
                    boolean bHasChangedMsgs = false;
                    synchronized (this.mEmailMgr) {
                        bHasChangedMsgs = this.mEmailMgr.hasLocalChanges(folders.getInt(folders.getColumnIndex("_id")));
                    }
                    if (!bHasChangedMsgs) {
                        Folders.setFolderHasLocalChangesFlag(this.mCr, folders.getInt(folders.getColumnIndex("_id")), false);
                    } else {
                        rv = true;
                    }
                    folders.moveToNext();
                }
            }
            if (folders != null) {
                folders.close();
            }
        }
        return rv;
    }

    private boolean hasLocalCalendarChanges() {
        Cursor cdCursor;
        boolean hasChanged = false;
        Cursor delCursor = this.mCr.query(Calendar.Events.DELETED_CONTENT_URI, new String[]{"_sync_id"}, null, null, null);
        if (delCursor != null) {
            if (delCursor.getCount() > 0) {
                hasChanged = true;
            }
            delCursor.close();
        }
        if (!hasChanged && (cdCursor = this.mCr.query(Calendar.Events.CONTENT_URI, new String[]{"_id"}, "(Events._SYNC_DIRTY = '1')", null, null)) != null) {
            if (cdCursor.getCount() > 0) {
                hasChanged = true;
            }
            cdCursor.close();
        }
        boolean bOldFlag = Folders.getFolderHasLocalChangesFlagByType(this.mCr, 8);
        if ((bOldFlag && !hasChanged) || (!bOldFlag && hasChanged)) {
            Folders.setFolderHasLocalChangesFlag(this.mCr, Folders.getRowIdByType(this.mCr, 8), hasChanged);
        }
        return hasChanged;
    }

    private boolean hasLocalTasksChanges() {
        boolean hasChanges = false;
        Cursor delCursor = this.mCr.query(Tasks.DELETED_CONTENT_URI, new String[]{"_id"}, null, null, null);
        if (delCursor != null) {
            if (delCursor.getCount() > 0) {
                hasChanges = true;
            }
            delCursor.close();
        }
        if (!hasChanges) {
            Cursor cdCursor = this.mCr.query(Tasks.CONTENT_URI, new String[]{"_id"}, "dirty = '1'", null, null);
            if (cdCursor != null) {
                if (cdCursor.getCount() > 0) {
                    hasChanges = true;
                }
                cdCursor.close();
            }
        }
        boolean bOldFlag = Folders.getFolderHasLocalChangesFlagByType(this.mCr, 7);
        if ((bOldFlag && !hasChanges) || (!bOldFlag && hasChanges)) {
            Folders.setFolderHasLocalChangesFlag(this.mCr, Folders.getRowIdByType(this.mCr, 7), hasChanges);
        }
        return hasChanges;
    }

    private boolean hasLocalContactsChanges() {
        boolean hasChanges = Folders.getFolderHasLocalChangesFlagByType(this.mCr, 9);
        if (hasChanges) {
            hasChanges = this.mContactsShadowDb.hasSyncableContactRecords();
            if (!hasChanges) {
                Folders.setFolderHasLocalChangesFlagByType(this.mCr, 9, false);
            }
        }
        return hasChanges;
    }

    private InputStream storeWbxmlDataAndRead(HttpEntity httpData) throws IOException {
        InputStream bufWbxmlData = null;
        if (httpData != null) {
            long httpDataLength = httpData.getContentLength();
            InputStream in = httpData.getContent();
            if (in == null || httpDataLength == 0) {
                if (in == null) {
                    logV(2, "storeWbxmlDataAndRead() - httpDataStream is NULL!");
                }
                if (httpDataLength == 0) {
                    logV(2, "storeWbxmlDataAndRead() - content length isinvalid : " + httpDataLength);
                }
            } else {
                long dataDownloaded = 0;
                String tmpFileName = "wbxml_data" + this.mSyncSession.mUserId + ".bin";
                OutputStream outputStream = this.mSyncEngine.openFileOutput(tmpFileName, 0);
                byte[] buf = new byte[(httpDataLength < 0 ? 65536 : Math.min(65536, (int) httpDataLength))];
                // An unknown length is marked with Integer.MAX_VALUE; storage is then checked after the download.
                if (httpDataLength < 0) {
                    httpDataLength = 2147483647L;
                }
                if (httpDataLength != 2147483647L) {
                    long availableStorage = StargateApp.getAvailableStorage("/data");
                    long threshold = this.mPrefs.getInt("min_device_storage_allowed_during_sync", 2621440);
                    logV(0, "current storage size:" + availableStorage + "; threshold:" + threshold + "; contentLength(need to 2x):" + httpDataLength);
                    if (availableStorage - (httpDataLength * 2) < threshold) {
                        logV(2, "*******threshold reached - please free up some memory on the phone");
                        throw new RSLocalizedException(R.string.memory_err_during_sync, this.mSyncEngine.getResources());
                    }
                }
                while (true) {
                    if (this.mStopSync) {
                        break;
                    }
                    Arrays.fill(buf, 0, buf.length, (byte) 0);
                    int numRead = in.read(buf);
                    if (numRead > 0) {
                        dataDownloaded += numRead;
                    }
                    if (numRead > 0) {
                        outputStream.write(buf, 0, numRead);
                    } else if (numRead == -1) {
                        break;
                    }
                }
                if (httpDataLength == 2147483647L) {
                    long availableStorage = StargateApp.getAvailableStorage("/data");
                    long threshold = this.mPrefs.getInt("min_device_storage_allowed_during_sync", 2621440);
                    logV(0, "current storage size:" + availableStorage + "; threshold:" + threshold + "; totalNumBytesRead:" + dataDownloaded);
                    if (availableStorage - dataDownloaded < threshold) {
                        logV(2, "*******threshold reached - please free up some memory on the phone");
                        throw new RSLocalizedException(R.string.memory_err_during_sync, this.mSyncEngine.getResources());
                    }
                }
                outputStream.close();
                if (!this.mStopSync) {
                    bufWbxmlData = new BufferedInputStream(this.mSyncEngine.openFileInput(tmpFileName), 8192);
                }
            }
        } else {
            logV(2, "storeWbxmlDataAndRead() - httpData is NULL!");
        }
        if (!this.mStopSync && bufWbxmlData == null) {
            throw new IOException("storeWbxmlDataAndRead() - failed to create an input stream");
        }
        return bufWbxmlData;
    }

    private void ProcessEasResponse(HttpResponse rsp, int currSyncCommand) throws IOException, RemoteException {
        WbxmlParser parser = new WbxmlParser();
        switch (currSyncCommand) {
            case 1:
                parseOptionsReply(rsp);
                return;
            case 2:
                if (!this.mPrefs.getBoolean("server_connect_valid", false) && this.mPrefs.getString("fodler_sync_key", "0").equals("0")) {
                    SharedPreferences.Editor prefEdit = this.mPrefs.edit();
                    prefEdit.putBoolean("server_connect_valid", true);
                    prefEdit.commit();
                }
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseFolderSyncReply(parser);
                    return;
                }
                return;
            case 3:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseSyncEmailReply(parser);
                    return;
                }
                return;
            case 4:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseSyncContactsReply(parser);
                    return;
                }
                return;
            case 5:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parsePingReply(parser);
                    return;
                }
                return;
            case 9:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseSettingsGetEmailReply(parser);
                    return;
                }
                return;
            case 11:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseSyncCalendarReply(parser);
                    return;
                }
                return;
            case 12:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseGALSearchReply(parser);
                    return;
                }
                return;
            case 13:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseSyncTasksReply(parser);
                    return;
                }
                return;
            case 14:
                parser.setInput(storeWbxmlDataAndRead(rsp.getEntity()));
                if (!this.mStopSync) {
                    parseMoveMessagesReply(parser);
                    return;
                }
                return;
            default:
                this.mStopSync = true;
                logV(2, "ProcessEasResponse() - invalid sync command : " + currSyncCommand);
                return;
        }
    }

    private void parseOptionsReply(HttpResponse rsp) {
        logV(0, "parseOptionsReply()");
        String currPerfSupportedVers = "2.0";
        String currProtocolVers = this.mPrefs.getString("eas_protocol_version", "0");
        String currMaxProtocolVers = this.mPrefs.getString("max_eas_protocol_version", "0");
        String serverSupportedVers = currMaxProtocolVers;
        boolean bPushAllowed = true;
        boolean bVersionFound = false;
        boolean bSettingsAllowed = true;
        Header[] versionHeaders = rsp.getHeaders("MS-ASProtocolVersions");
        if (versionHeaders.length > 0) {
            String protocolVersions = versionHeaders[0].getValue();
            if (protocolVersions != null) {
                logV(0, "parseOptionsReply() - protcol versions available : " + protocolVersions);
                String[] protocolVersionArray = protocolVersions.split(",");
                for (String serverVersion : protocolVersionArray) {
                    if (Double.valueOf(serverVersion).doubleValue() > Double.valueOf(currPerfSupportedVers).doubleValue() && Double.valueOf(serverVersion).doubleValue() <= 12.0d && Double.valueOf(serverVersion).doubleValue() >= 2.0d) {
                        currPerfSupportedVers = serverVersion;
                        bVersionFound = true;
                    }
                    if (Double.valueOf(serverVersion).doubleValue() > Double.valueOf(serverSupportedVers).doubleValue()) {
                        serverSupportedVers = serverVersion;
                    }
                }
                if (!bVersionFound) {
                    this.mStopSync = true;
                    this.mError = -1010;
                    this.mErrorDescription = "Exchange server version is not supported";
                }
                if (!this.mStopSync) {
                    logV(0, "parseOptionsReply() - protcol version selected : " + currPerfSupportedVers);
                }
            }
        }
        if (Double.valueOf(currPerfSupportedVers).doubleValue() >= 2.5d) {
            if (Double.valueOf(currPerfSupportedVers).doubleValue() >= 12.0d) {
                this.mNeedSettingsGetEmailCommand = true;
            }
            Header[] commandHeaders = rsp.getHeaders("MS-ASProtocolCommands");
            if (commandHeaders.length > 0) {
                String commands = commandHeaders[0].getValue();
                logV(0, "parseOptionsReply() -  Commands: " + commands);
                if (commands != null) {
                    if (commands.toUpperCase().indexOf("PING") >= 0) {
                        bPushAllowed = true;
                    } else {
                        logV(2, "parseOptionsReply() - PING NOT allowed");
                        bPushAllowed = false;
                    }
                    if (commands.toUpperCase().indexOf("SETTINGS") >= 0) {
                        bSettingsAllowed = true;
                    } else {
                        logV(2, "parseOptionsReply() - SETTINGS NOT allowed");
                        this.mNeedSettingsGetEmailCommand = false;
                        bSettingsAllowed = false;
                    }
                }
            }
        } else {
            bPushAllowed = false;
        }
        Header[] serverHeaders = rsp.getHeaders("Server");
        if (serverHeaders.length > 0) {
            String serverName = serverHeaders[0].getValue();
            logV(0, "parseOptionsReply() -  \"Server\": " + serverName);
        }
        Header[] activeSyncHeaders = rsp.getHeaders("MS-Server-ActiveSync");
        if (activeSyncHeaders.length > 0) {
            String activeSyncVersion = activeSyncHeaders[0].getValue();
            logV(0, "parseOptionsReply() -  \"MS-Server-ActiveSync\": " + activeSyncVersion);
        }
        SharedPreferences.Editor prefEdit = this.mPrefs.edit();
        this.mNeedOptionsCommand = false;
        prefEdit.putBoolean("need_options_command", false);
        prefEdit.putBoolean("push_allowed", bPushAllowed);
        prefEdit.putBoolean("settings_allowed", bSettingsAllowed);
        if (!bPushAllowed) {
            prefEdit.putBoolean("push_enabled", false);
            boolean bResetAlarm = false;
            if (this.mPrefs.getString("peak_schedule", "0").equals("0")) {
                prefEdit.putString("peak_schedule", "2");
                bResetAlarm = true;
            }
            if (this.mPrefs.getString("off_peak_schedule", "0").equals("0")) {
                prefEdit.putString("off_peak_schedule", "2");
                bResetAlarm = true;
            }
            if (bResetAlarm) {
                synchronized (this.mSyncEngine) {
                    SyncSchedulerReceiver.updateSyncSchedulerAlarm(this.mSyncEngine, System.currentTimeMillis());
                }
            }
        }
        prefEdit.putString("eas_protocol_version", currPerfSupportedVers);
        if (!currMaxProtocolVers.equalsIgnoreCase(serverSupportedVers)) {
            logV(0, "parseOptionsReply() - max. protocol version changed from : " + currMaxProtocolVers + " to : " + serverSupportedVers);
            prefEdit.putString("max_eas_protocol_version", serverSupportedVers);
            if (Double.valueOf(serverSupportedVers).doubleValue() < 12.0d) {
                prefEdit.putInt("eas_max_folder_count", 1);
            }
        }
        if (!currProtocolVers.equalsIgnoreCase("0") && !currProtocolVers.equalsIgnoreCase(currPerfSupportedVers)) {
            logV(0, "parseOptionsReply() - protocol version changed from : " + currProtocolVers + " to : " + currPerfSupportedVers);
            prefEdit.putBoolean("need_reset_all", true);
            prefEdit.putInt("reset_data_flags", 0);
            this.mStopSync = true;
            this.mError = -1011;
            this.mErrorDescription = "Must reset because protocol version changed";
        }
        prefEdit.commit();
    }
}
