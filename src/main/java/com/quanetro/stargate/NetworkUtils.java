package com.quanetro.stargate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Utility methods for data state
 */
public class NetworkUtils {
	
	/**
	 * Check to see whether data is available
	 * @param context which application you are calling from
	 * @return true if data is available
	 */
    public static boolean isDataAvailable(Context context)
    {
        // Mobile data is checked first; Wi-Fi is queried only when mobile is unavailable.
        boolean dataExists = isMobileDataAvailable(context);
        if (dataExists == false)
            dataExists = isWifiAvailable(context);
        
        return dataExists;
    }

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or network type is reported as not available rather than
        // throwing.
        NetworkInfo netInfo = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return netInfo != null && netInfo.isAvailable();
    }
    
    /** 
     * This method returns true only if the device is currently connected to Wi-Fi.
     * @param context  which application you are calling from
     * @return true if Wi-Fi is connected
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return netInfo != null && netInfo.isConnected();
    }
    
    public static boolean isMobileDataAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return netInfo != null && netInfo.isAvailable();
    }
    
    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Simple method for capturing best possible device identifier.  Prefer IMEI
     * (type 1), but when no IMEI can be obtained fall back to the WiFi MAC
     * address (type 2).
     */
    public static void getDeviceID(Context context, DeviceIdentifier deviceInfo) {    	
    	
    	// Type stays 1 unless the IMEI is null and a MAC address is found; if both are null, mID
    	// is null and the type is still 1.
    	deviceInfo.mID = NetworkUtils.getDeviceIMEI(context);
    	deviceInfo.mIdentifierType = 1;
        if (deviceInfo.mID == null) {
        	deviceInfo.mID = NetworkUtils.getDeviceMACAddress(context);
        	if (deviceInfo.mID != null)
        		deviceInfo.mIdentifierType = 2;
        }   	
    }
    
    /**
     * Uniquely identify device in the carrier's network.
     * @param context the current context
     * @return device IMEI with any spaces removed, or null if unavailable
     */    
    public static String getDeviceIMEI(Context context)
    {
        String deviceID = null;
        
        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if ( telMgr != null)
            deviceID = telMgr.getDeviceId();
        
        if (deviceID != null) {
            // strip any embedded spaces
            if (deviceID.contains(" ")) {
                String bad = " ";
                deviceID = deviceID.replaceAll(bad,"");
            }
        }
        return deviceID;
    }

    /**
     * Get Wi-Fi MAC address
     * @param context the current context
     * @return Wi-Fi MAC address
     */
	public static String getDeviceMACAddress(Context context)
    {
        String deviceId = null;
        // Any failure getting the MAC address gives null, so callers must handle a missing id.
        try {
	        WifiManager wlanMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wlanConInfo = wlanMan != null ? wlanMan.getConnectionInfo() : null;
	       
	        if (wlanConInfo != null) {
	            deviceId = wlanConInfo.getMacAddress();
	        }	        
        }
        catch (Exception e) {
        	
        }
        	
        return deviceId;
    }
    
    public static void logDataState(Context context)
    {
        // Diagnostic logging only; any failure is swallowed so it cannot disturb the caller.
        try {
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService
                                                (Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiDataInfo = connMgr == null ? null : connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileDataInfo = connMgr == null ? null : connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            
            // Reads 1 when airplane mode is on and defaults to 0 when the setting is absent.
            int flAirplaneMode = Settings.System.getInt(context.getContentResolver(), 
                                                        Settings.System.AIRPLANE_MODE_ON, 0);
            
            Log.i("**********Flight mode - ", Integer.toString(flAirplaneMode));
            if (wifiDataInfo != null) {
                Log.i("**********WiFi State***********", 
                        wifiDataInfo.getState().toString());
                
                if (wifiDataInfo.isAvailable())
                    Log.i("**********WiFi - ", "Available");
                else
                    Log.i("**********WiFi - ", "NOT available");
                
                if (wifiDataInfo.isConnected()) 
                    Log.i("**********WiFi - ", "Connected");
                else
                    Log.i("**********WiFi - ", "NOT connected");
            }
                
            if (mobileDataInfo != null) {                
                Log.i("**********Mobile State***********", 
                        mobileDataInfo.getState().toString());
                
                if (mobileDataInfo.isAvailable())
                    Log.i("**********Mobile - ", "Available");
                else
                    Log.i("**********Mobile - ", "NOT available");
                
                if (mobileDataInfo.isConnected()) 
                    Log.i("**********Mobile - ", "Connected");
                else
                    Log.i("**********Mobile - ", "NOT connected");
            }

        }
        catch (Exception e)
        {
        
        }   
    }
}
