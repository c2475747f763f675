/*
 * Passes a user's first name, last name and email between apps through ContentProvider queries.
 * shareRegistrationInfo puts the three values, joined by SEPARATOR, into the fragment of a URI
 * aimed at another provider's authority. This class's own query parses such a fragment and stores
 * the values in a private preferences file. getSharedRegistrationInfo reads them back, and reset
 * clears them.
 */
package com.quanetro.stargate;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

public class RegistrationInfoShare extends ContentProvider {

	public static String SHREGI_SCHEME = "content://";
	public static String SHREGI_SSP_DTG = "com.quanetro.docstogo.shregi/default";
	public static String SHREGI_SSP_RS = "com.quanetro.stargate.shregi/default";
	public static String SHREGI_REQUEST = "SHREGI_REQUEST";
	/**
	 * query splits on the first and last occurrence of this string, so the middle part becomes the
	 * last name.
	 */
	public static String SEPARATOR = "<#>";
	private static String PREFS_DB_NAME = "SHREGI_PrefsFile";
	private static String PREFS_KEY_FIRST = "shregi_first";
	private static String PREFS_KEY_LAST = "shregi_last";
	private static String PREFS_KEY_EMAIL = "shregi_email";

	/**
	 * Only the query's effect on the receiving provider matters, and the cursor is never read;
	 * Uri.encode escapes the separator's characters so they survive in the fragment.
	 */
	public static void shareRegistrationInfo(Context context, String first, String last, String email){
		String builtURIString = SHREGI_SCHEME + SHREGI_SSP_DTG;
		String fragment = first + SEPARATOR + last + SEPARATOR + email;
		String encodedFragment = Uri.encode(fragment);
		builtURIString = builtURIString + '#' + encodedFragment;
		Uri builtURI = Uri.parse(builtURIString);
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[1];
		projection[0] = SHREGI_REQUEST;
		resolver.query(builtURI, projection, null, null, null);
		reset(context);
	}

	/**
	 * Returns null unless a non-empty email is stored; otherwise it returns first, last and email,
	 * with missing names read as empty.
	 */
	public static String[] getSharedRegistrationInfo(Context context){
		String test;
		String[] info = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_DB_NAME, Context.MODE_PRIVATE);
		test = prefs.getString(PREFS_KEY_EMAIL, null);
		if(test != null && test.length() != 0){
			info = new String[3];
		}
		else{
			return info;
		}
		info[0] = prefs.getString(PREFS_KEY_FIRST, "");
		info[1] = prefs.getString(PREFS_KEY_LAST, "");
		info[2] = prefs.getString(PREFS_KEY_EMAIL, "");
		return info;
	}

	/**
	 * Fills currentInfo only when its first name, last name and email are all null or empty, then
	 * replaces all three together.
	 */
	public static void getSharedRegistrationInfo(Context context, RegistrationHandler.RegiInfo currentInfo){
		String[] sharedInfo;
		if((currentInfo.firstName == null || currentInfo.firstName.length() <= 0) &&
				(currentInfo.lastName == null || currentInfo.lastName.length() <= 0) &&
				(currentInfo.email == null || currentInfo.email.length() <= 0)){
			sharedInfo = getSharedRegistrationInfo(context);
			if(sharedInfo != null){
				currentInfo.firstName = sharedInfo[0];
				currentInfo.lastName = sharedInfo[1];
				currentInfo.email = sharedInfo[2];
			}
		}
	}

	/**
	 * Clears the whole preferences file; commit writes it synchronously.
	 */
	public static void reset(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_DB_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editPrefs = prefs.edit();
		editPrefs.clear();
		editPrefs.commit();
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	/**
	 * Stores the values for each projection entry equal to SHREGI_REQUEST and always returns null.
	 * Example: the fragment "A<#>B<#>C" gives first "A", last "B" and email "C". With only one
	 * separator, or none, a substring call throws, the catch prints the trace and nothing is
	 * stored.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		try{ //Surround in a try-catch block - definitely do not want to have this fail in a "thunk"
			int cnt = projection.length;
			String tester = null;
			String fragment = null;
			String first = null;
			String last = null;
			String email = null;
			SharedPreferences prefs = null;
			SharedPreferences.Editor editPrefs = null;
			for (int i = 0; i < cnt; ++i){
				tester = projection[i];
				if(tester.equals(SHREGI_REQUEST)){
					// getFragment returns the decoded fragment, undoing the sender's Uri.encode.
					fragment = uri.getFragment();
					first = fragment.substring(0, fragment.indexOf(SEPARATOR));
					last = fragment.substring(fragment.indexOf(SEPARATOR) + SEPARATOR.length(), fragment.lastIndexOf(SEPARATOR));
					email = fragment.substring(fragment.lastIndexOf(SEPARATOR) + SEPARATOR.length(), fragment.length());
					prefs = getContext().getSharedPreferences(PREFS_DB_NAME, Context.MODE_PRIVATE);
					editPrefs = prefs.edit();
					editPrefs.putString(PREFS_KEY_FIRST, first);
					editPrefs.putString(PREFS_KEY_LAST, last);
					editPrefs.putString(PREFS_KEY_EMAIL, email);
					editPrefs.commit();
				}
			}
		} catch(Throwable th){
			th.printStackTrace();
		}
		return result;
	}

}
