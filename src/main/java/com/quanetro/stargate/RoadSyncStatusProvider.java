/*
 * Reports app status to other apps as a one-row cursor whose columns are the requested projection
 * names. Values come from the package manager and the "StargatePrefs" preferences; insert, update
 * and delete change nothing.
 */
package com.quanetro.stargate;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class RoadSyncStatusProvider extends ContentProvider
{

@Override
public int delete(Uri uri, String selection, String[] selectionArgs)
    {
    return 0;
    }

@Override
public String getType(Uri uri)
    {
    return null;
    }

@Override
public Uri insert(Uri uri, ContentValues values)
    {
    return null;
    }

@Override
public boolean onCreate()
    {
    return true;
    }

/**
 * The uri and selection are ignored; unknown names give a null cell, and a null projection throws
 * inside the try, so the result is null.
 */
@Override
public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
    Cursor result = null;
    try
	{
    //set up the cursor for adding results
    MatrixCursor toReturn;
	toReturn = new MatrixCursor(projection);

	int cnt = projection.length;
	Object [] colVals = new Object[cnt];
	String tester = null;
	
	for (int i = 0; i < cnt; ++i)
	    {
	    tester = projection[i];
	    if(tester.equals(RoadSyncStatusDefinitions.GET_CONTACT_EDIT_ENABLED))
		{
		// Gives 1 only when the component is explicitly enabled; its default state counts as 0.
		ComponentName cn = new ComponentName("com.quanetro.stargate", "com.quanetro.contacts.EditContactActivity");
		int enabled = getContext().getPackageManager().getComponentEnabledSetting(cn);
		colVals[i] = new Integer(enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? 1 : 0);
		}
	    if(tester.equals(RoadSyncStatusDefinitions.GET_IS_REGISTERED))
		{
		SharedPreferences prefs;
		int state = -1;
		prefs = getContext().getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		// A missing value reads as -1, with every bit set, so an unset state reports 0 until the
		// registration bit is cleared.
		state = prefs.getInt("common_first_use_state", -1);
		colVals[i] = new Integer(0);	
		if((Preferences.FIRST_USE_STATE_REGISTRATION & state) == 0){
		    colVals[i] = new Integer(1);
		}
		}
	    if(tester.equals(RoadSyncStatusDefinitions.GET_IS_SET_UP))
		{
		SharedPreferences prefs;
		int state = -1;
		prefs = getContext().getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		// Same rule as registration, using the auto-discover bit.
		state = prefs.getInt("common_first_use_state", -1);
		colVals[i] = new Integer(0);
		if((Preferences.FIRST_USE_STATE_AUTO_DISCOVER & state) == 0){
		    colVals[i] = new Integer(1);
		}
		}
	    if(tester.equals(RoadSyncStatusDefinitions.GET_ACCOUNT_NAME))
		{
		SharedPreferences prefs;
		prefs = getContext().getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);		
		String testString = prefs.getString("user_name_preference", "");
		// An empty name leaves the cell null.
		if(testString.length() >0){
		    //Do not return empty
		    colVals[i] = testString;
		}
		}
	    }   
	// A single row is added even when no name matched, in which case it holds only nulls.
	toReturn.addRow(colVals);
	result = toReturn;
	} catch (Throwable th)
	{
	th.printStackTrace();
	}
    return result;
    }

@Override
public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
    return 0;
    }

}
