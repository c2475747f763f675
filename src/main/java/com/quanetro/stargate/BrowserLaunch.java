/*
 * Builds web URLs for update checks, feedback, help, purchase, download and upsell pages and opens
 * them in a browser with an ACTION_VIEW intent. Each URL is the base URL plus a redirect sub-path,
 * most often read from the private "StargatePrefs" preferences with a built-in default, then
 * optional query parameters for registration number, product code, app version, language and
 * platform. Several actions append these parameters inline, while the what's-new and
 * build-conflict actions pass parallel name and value arrays through buildURLWithDefaultParams
 * into buildFullURL. All fields are public static strings, so reassigning one changes later URLs.
 * A missing browser activity is swallowed silently.
 */
package com.quanetro.stargate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;

import java.util.Locale;

/**
 * 
 *         Class: BrowserLaunch
 *         
 *         Purpose: Launch a browser to a specified URL. There are helper
 *                  functions to simplify this.
 */
public class BrowserLaunch
{
	// upsell redirect methods:
	public static final int USE_CALENDAR_BASIC_REDIRECT = 0x0;
	/**
	 * Upsell types 0x0 to 0x4 select which "dvz_build_..." preference key
	 * GetBasicEditionRedirectString reads; any other int matches no case of the switch and keeps
	 * mBasicEditionDefaultRedirect.
	 */
	public static final int USE_CONTACT_PICTURE_BASIC_REDIRECT = 0x1;
	public static final int USE_FLAGGING_BASIC_REDIRECT = 0x2;
	public static final int USE_GAL_BASIC_REDIRECT = 0x3;
	public static final int USE_DOWNLOAD_APP_REDIRECT = 0x4;

	// URL parameter names
	public static String mRegiTag = "rgfull";
	/**
	 * These names become the query keys of built URLs; because they are public and not final,
	 * reassigning one changes every URL built afterwards.
	 */
	public static String mProdTag = "prodcode";
	public static String mVersTag = "version";
	public static String mLangTag = "lang";
	public static String mPlatTag = "hh_platform";
	
	// URL parameters
	public static String mBaseURL = "http://www.appmaker.example/";
	/**
	 * The inline builders join mBaseURL and a sub-path directly, so they depend on mBaseURL ending
	 * with '/'; only buildFullURL inserts a missing slash itself.
	 */
	public static String mAndroidPlatformCode = "AND";
	
	// Browser redirect sub-paths
	public static String mAndroidMktStdRedirect = "versioncheckerRSAndroidMarketBeta";
	/**
	 * Each sub-path default here is used only when its preference key is absent; the help, buy and
	 * parent-contact sub-paths are used directly with no preference lookup.
	 */
	public static String mAndroidFeedbackStdRedirect = "RSAndroidMktBetaFeedback";
	public static String mAndroidDtgDownloadStdRedirect = "RSAndroidMktDTGupsell";
    public static String mAndroidWhatsNewStdRedirect = "whatsNewReleaseNotesRSAndroidMarket";
    /**
     * Empty by default, which DoBuildConflictRedirect treats as no sub-path and so opens the bare
     * base URL without parameters.
     */
    public static String mAndroidBuildConflictStdRedirect = "";
    public static String mAndroidCanNotFindParentContactStdRedirect = "RSContactsMerge";	
    public static String mAndroidHelpRedirect = "RSAndroidHelp";
    public static String mAndroidMarketBuyRedirect = "RSAndroidMktBuyButton";
    public static String mAndroidMarketDownloadRedirect = "RSAndroidMarketDownloadAppButton";
    
	/**
	 * Fallback for every basic-edition upsell type except the download-app one, and the result for
	 * any unrecognised type.
	 */
	public static String mBasicEditionDefaultRedirect = "RSAndroidZTE1CalendarButton";
    
    /**
     * 
     * @return language
     * 
     * some languages use special two letter codes instead of their
     * locale strings, so translate those before returning
     */
	private static String GetLanguageString( Context context )
	{
		// Resolved from the app's string resources, so the value follows the resource set Android
		// picks for the current locale; e.g. "pt_br" uppercases to "PT_BR" and maps to "BP", while
		// "fr" simply becomes "FR".
		String language = context.getString( R.string.language_string );
		language = language.toUpperCase();
		
		if ( language.equalsIgnoreCase( "ZH_CN" ) )
		{
			language = "ZS";
		}
		else if ( language.equalsIgnoreCase( "ZH_TW" ) )
		{
			language = "ZT";
		}
		else if ( language.equalsIgnoreCase( "PT_BR" ) )
		{
			language = "BP";
		}
		
		return( language );
	}
	
    /**
     * 
     * @return System Language Abbreviation
     */
    private static String GetSystemLanguageAbbrev( Context context )
    {
    	// Unlike GetLanguageString, this reads the configuration locale directly and applies no
    	// mapping, returning Locale's lowercase language code such as "en".
    	Resources resources = context.getResources();
    	Configuration configuration = resources.getConfiguration();
    	Locale locale = configuration.locale;
    	return  locale.getLanguage();
    }
	
	/**
	 * 
	 * @return the string representing the redirect to use for Check For Updates
	 */
	private static String GetCheckForUpdatesRedirectString( SharedPreferences prefs )
	{
		// SharedPreferences returns the default only when the key is absent; a stored empty string
		// comes back as is, and the caller then opens the bare base URL.
		return( prefs.getString( "dvz_build_update_redirect", mAndroidMktStdRedirect ) );
	}

	/**
	 * 
	 * @return the string representing the redirect to use for Feedback
	 */
	private static String GetFeedbackRedirectString( SharedPreferences prefs )
	{
		return( prefs.getString( "dvz_build_feedback_redirect", mAndroidFeedbackStdRedirect ) );
	}
	
	/**
	 * 
	 * @return the full URL to use for DTG Download
	 */
	public static String GetDTGDownloadURL( SharedPreferences prefs )
	{
		// Unlike the sibling getters, this returns the complete URL (base plus sub-path) and adds
		// no query parameters.
		String url = mBaseURL + prefs.getString( "dvz_build_dtg_download_redirect", mAndroidDtgDownloadStdRedirect );
		
		return( url );
	}
	
	/**
	 * 
	 * @return the string representing the redirect to use for whats new
     */
    public static String GetWhatsNewRedirectString( SharedPreferences prefs )
    {
		return( prefs.getString( "dvz_build_whats_new_redirect", mAndroidWhatsNewStdRedirect ) );
    }

	/**
	 * 
	 * @return the string representing the redirect to use for Build Conflict
	 */
	public static String GetBuildConflictRedirectString( SharedPreferences prefs )
	{
		// Can be empty, both by default and when stored that way; DoBuildConflictRedirect checks
		// for that before adding parameters.
		String BuildConflictRedirect = prefs.getString( "dvz_build_build_conflict_redirect", mAndroidBuildConflictStdRedirect );
			
		return( BuildConflictRedirect );
	}
	
	/**
	 * 
	 * @return the string representing the redirect to use when the parent contact can not be found
	 */
	private static String GetCanNotFindParentContactRedirectString()
	{
		String unableToFindParentContactRedirect = mAndroidCanNotFindParentContactStdRedirect;
			
		return( unableToFindParentContactRedirect );
	}

	/**
	 * 
	 * @return the string representing the redirect to use for Help
	 */
	private static String GetHelpRedirectString()
	{
		String helpRedirect = mAndroidHelpRedirect;
			
		return( helpRedirect );
	}
	
	/**
	 * 
	 * @return the string representing the redirect to use for App Store Buy buttons
	 */
	private static String GetBuyRedirectString()
	{
		String buyRedirect = mAndroidMarketBuyRedirect;
			
		return( buyRedirect );
	}
	
	/**
	 * 
	 * @return the string representing the redirect to use for Download App purchases
	 */
	private static String GetDownloadAppRedirectString( SharedPreferences prefs )
	{
		return( prefs.getString( "dvz_build_download_app_redirect", mAndroidMarketDownloadRedirect ) );
	}
	
	/**
	 * 
	 * @return the string representing the basic edition redirect to use
	 */
	private static String GetBasicEditionRedirectString( SharedPreferences prefs, int basicUpsellType )
	{
    	String redirectString = mBasicEditionDefaultRedirect;

    	// USE_DOWNLOAD_APP_REDIRECT delegates to the download-app key, whose default is
    	// mAndroidMarketDownloadRedirect rather than the basic-edition default; values outside 0x0
    	// to 0x4 skip every case.
    	switch( basicUpsellType )
    	{
    		case USE_CALENDAR_BASIC_REDIRECT:
    			redirectString = prefs.getString( "dvz_build_calendar_basic_redirect", mBasicEditionDefaultRedirect );
    			break;
    		case USE_CONTACT_PICTURE_BASIC_REDIRECT:
    			redirectString = prefs.getString( "dvz_build_contact_picture_basic_redirect", mBasicEditionDefaultRedirect );
    			break;
    		case USE_FLAGGING_BASIC_REDIRECT:
    			redirectString = prefs.getString( "dvz_build_flagging_basic_redirect", mBasicEditionDefaultRedirect );
    			break;
    		case USE_GAL_BASIC_REDIRECT:
    			redirectString = prefs.getString( "dvz_build_gal_basic_redirect", mBasicEditionDefaultRedirect );
    			break;
    		case USE_DOWNLOAD_APP_REDIRECT:
    			redirectString = GetDownloadAppRedirectString( prefs );
    			break;
    	}

    	return( redirectString );
	}
	
	/**
	 * 
	 * @return the string representing the platform code appended to the redirect URL
	 */
	private static String GetPlatformCodeString()
	{
		String platformCodeString = mAndroidPlatformCode;
		
		return( platformCodeString );
	}
	
	public static void DoCheckForUpdates( Context context )
	{
		// Every preference-driven method here opens this same private "StargatePrefs" file; this
		// class only reads from it.
		SharedPreferences prefs =  context.getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
		String urlString = mBaseURL + BrowserLaunch.GetCheckForUpdatesRedirectString( prefs );
		String genericRegiNumber = prefs.getString( "common_generic_regi_number", "" );
		// The specific registration number wins; without it the generic one is used, and without
		// both the parameter goes out as "rgfull=" with an empty value.
		String regiNum = prefs.getString( "common_regi_number", genericRegiNumber );

		urlString += "?" + mRegiTag + "=" + regiNum;

		String prodCode = Preferences.GetProdInstallCodeString( context );
		urlString += "&" + mProdTag + "=" + prodCode;

		PackageManager manager = context.getPackageManager();
		try
		{
			// Looks up this app's own package; NameNotFoundException, a null versionName or an
			// empty one all land in the catch, which drops only the version parameter here while
			// language and platform are still appended.
			PackageInfo info = manager.getPackageInfo( "com.quanetro.stargate", 0 );
			String version = info.versionName;
			// Drops the final character of versionName, e.g. "3.1.0b" becomes "3.1.0"; an empty
			// versionName makes substring throw, which is caught below.
			version = version.substring( 0, version.length() - 1 );
			urlString += "&" + mVersTag + "=" + version;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		String lang = GetLanguageString( context );
		urlString += "&" + mLangTag + "=" + lang;
				
		String platform = BrowserLaunch.GetPlatformCodeString();
		urlString += "&" + mPlatTag + "=" + platform;
				    
		Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( urlString ) );
		try
		{
			// When no activity can view the URL, the exception is swallowed and the call returns
			// with nothing shown.
			context.startActivity( launchBrowser );
		}
		catch ( ActivityNotFoundException ex ) { }
	}
	
	public static void DoFeedback( Context context )
	{
		SharedPreferences prefs =  context.getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
		// Feedback sends no query parameters, only base URL plus sub-path.
		String urlString = mBaseURL + BrowserLaunch.GetFeedbackRedirectString( prefs );

		Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( urlString ) );
		try
		{
			context.startActivity( launchBrowser );
		}
		catch ( ActivityNotFoundException ex ) { }
	}

	public static void DoHelp( Context context )
	{
		String urlString = mBaseURL + BrowserLaunch.GetHelpRedirectString( );
		
		PackageManager manager = context.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo( "com.quanetro.stargate", 0 );
			String version = info.versionName;
			version = version.substring( 0, version.length() - 1 );
			// Version and language are appended inside one try, so any failure reading the version
			// leaves the URL with no query string at all.
			urlString += "?" + mVersTag + "=" + version;
			
			String lang = GetLanguageString( context );
			urlString += "&" + mLangTag + "=" + lang;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( urlString ) );
		try
		{
			context.startActivity( launchBrowser );
		}
		catch ( ActivityNotFoundException ex ) { }
	}
	
	public static void DoBuy( Context context )
	{
		// Building is delegated to getBuyURL so the same URL can also be fetched without launching
		// a browser.
		Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( getBuyURL( context ) ) );
		try
		{
			context.startActivity( launchBrowser );
		}
		catch ( ActivityNotFoundException ex ) { }
	}
	
    public static void DoWhatsNewRedirect( Context context )
    {
		SharedPreferences prefs =  context.getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
    	String urlString = BrowserLaunch.GetWhatsNewRedirectString( prefs );
			
    	// Unlike the inline builders, this path sends all five parameters, including registration
    	// number and platform code.
    	String url = buildURLWithDefaultParams( context, mBaseURL, urlString );
			
    	Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
    	try
    	{
    		context.startActivity( launchBrowser );
    	}
    	catch ( ActivityNotFoundException ex ) { }
    }
    
    public static void DoBuildConflictRedirect( Context context )
    {
		SharedPreferences prefs =  context.getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
		String urlString = BrowserLaunch.GetBuildConflictRedirectString( prefs );
			
		String url = mBaseURL;
		
		// An empty sub-path skips parameter building, so the browser opens mBaseURL as is.
		if ( ! urlString.equalsIgnoreCase( "" ) )
		{
			url = buildURLWithDefaultParams( context, mBaseURL, urlString );
		}
			
		Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		try
		{
			context.startActivity( launchBrowser );
		}
		catch ( ActivityNotFoundException ex ) { }
    }

    public static void DoCanNotFindParentContactRedirect( Context context )
    {
    	String urlString = mBaseURL + BrowserLaunch.GetCanNotFindParentContactRedirectString( );
    	
    	PackageManager manager = context.getPackageManager();
    	try
    	{
    		PackageInfo info = manager.getPackageInfo( "com.quanetro.stargate", 0 );
    		String version = info.versionName;
    		version = version.substring( 0, version.length() - 1 );
    		// Same pattern as DoHelp: a version lookup failure also drops the language parameter,
    		// since both sit in the same try.
    		urlString += "?" + mVersTag + "=" + version;
    		
    		String lang = GetLanguageString( context );
    		urlString += "&" + mLangTag + "=" + lang;
    	}
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    	}
    	
    	Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( urlString ) );
    	try
    	{
    		context.startActivity( launchBrowser );
    	}
    	catch ( ActivityNotFoundException ex ) { }
    }
    
	/**
	 * Public so callers can obtain the buy URL, with version and language, without launching a
	 * browser.
	 */
	public static String getBuyURL( Context context )
	{
		String urlString = mBaseURL + BrowserLaunch.GetBuyRedirectString( );
		
		PackageManager manager = context.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo( "com.quanetro.stargate", 0 );
			String version = info.versionName;
			version = version.substring( 0, version.length() - 1 );
			urlString += "?" + mVersTag + "=" + version;
			
			String lang = GetLanguageString( context );
			urlString += "&" + mLangTag + "=" + lang;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		return( urlString );
	}

	public static void DoDownloadApp( Context context )
	{
		Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( getDownloadAppURL( context ) ) );
		try
		{
			context.startActivity( launchBrowser );
		}
		catch ( ActivityNotFoundException ex ) { }
	}
	
	public static String getDownloadAppURL( Context context )
	{
		SharedPreferences prefs =  context.getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );		
		// Reads the download-app preference key, the same key the USE_DOWNLOAD_APP_REDIRECT
		// basic-edition type resolves to, so both reach the same sub-path.
		String urlString = mBaseURL + BrowserLaunch.GetDownloadAppRedirectString( prefs );
		
		PackageManager manager = context.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo( "com.quanetro.stargate", 0 );
			String version = info.versionName;
			version = version.substring( 0, version.length() - 1 );
			urlString += "?" + mVersTag + "=" + version;
			
			String lang = GetLanguageString( context );
			urlString += "&" + mLangTag + "=" + lang;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		return( urlString );
	}
	
	public static void DoDTGUpsell( Context context )
	{
		SharedPreferences prefs =  context.getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
		// GetDTGDownloadURL already includes mBaseURL, so it is not prepended again here.
		String urlString = BrowserLaunch.GetDTGDownloadURL( prefs );
				
		Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( urlString ) );
		try
		{
			context.startActivity( launchBrowser );
		}
		catch ( ActivityNotFoundException ex ) { }
	}
	
	public static void DoBasicEditionUpsell( Context context, int basicUpsellType )
	{
		// The URL carries version and language but, unlike buildURLWithDefaultParams, no
		// registration, product or platform parameter.
		String urlString = getBasicEditionRedirectURL( context, basicUpsellType );
				
		Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( urlString ) );
		try
		{
			context.startActivity( launchBrowser );
		}
		catch ( ActivityNotFoundException ex ) { }
	}
	
	private static String getBasicEditionRedirectURL( Context context, int basicUpsellType )
	{
		SharedPreferences prefs =  context.getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
		// The upsell type picks the preference key; e.g. USE_FLAGGING_BASIC_REDIRECT with no
		// stored value yields mBaseURL followed by mBasicEditionDefaultRedirect.
		String urlString = mBaseURL + BrowserLaunch.GetBasicEditionRedirectString( prefs, basicUpsellType );
		
		PackageManager manager = context.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo( "com.quanetro.stargate", 0 );
			String version = info.versionName;
			version = version.substring( 0, version.length() - 1 );
			urlString += "?" + mVersTag + "=" + version;
			
			String lang = GetLanguageString( context );
			urlString += "&" + mLangTag + "=" + lang;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		return( urlString );
	}
	
	/**
	 * Gathers the five default parameters in a fixed order (registration, product code, version,
	 * language, platform) as parallel arrays and hands them to buildFullURL with the given site
	 * and sub-path.
	 */
	private static String buildURLWithDefaultParams( Context context, String inSite, String inRedirect )
	{
		String result = null;

		SharedPreferences prefs =  context.getSharedPreferences( "StargatePrefs", Context.MODE_PRIVATE );
		String genericRegiNumber = prefs.getString( "common_generic_regi_number", "" );
		String regiNum = prefs.getString( "common_regi_number", genericRegiNumber );

		String prodCode = Preferences.GetProdInstallCodeString( context );
		
		// the version parameter is left out (null) when the version can't be read
		String versTag = null;
		String version = null;
		PackageManager manager = context.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo( "com.quanetro.stargate", 0 );
			version = info.versionName;
			version = version.substring( 0, version.length() - 1 );
			versTag = mVersTag;
		}
		catch ( Throwable t )
		{
			version = null;
			t.printStackTrace();
		}
		
		String lang = GetLanguageString( context );
		
		String platform = BrowserLaunch.GetPlatformCodeString();
		
		// Both arrays must have equal length, or buildFullURL appends no parameters at all.
		String[] paramNames = new String[ 5 ];
		String[] paramVals = new String[ 5 ];
		
		paramNames[ 0 ] = mRegiTag;
		paramVals[ 0 ] = regiNum;
		
		paramNames[ 1 ] = mProdTag;
		paramVals[ 1 ] = prodCode;
		
		paramNames[ 2 ] = versTag;
		paramVals[ 2 ] = version;
		
		paramNames[ 3 ] = mLangTag;
		paramVals[ 3 ] = lang;
		
		paramNames[ 4 ] = mPlatTag;
		paramVals[ 4 ] = platform;
		
		result = buildFullURL( inSite, inRedirect, paramNames, paramVals );
		
		return( result );
	}
	
	/**
	 * Returns null when inSite is null and just inSite when inRedirect is null; otherwise joins
	 * them with one '/' and appends parameters only if both arrays are non-null and equal in
	 * length.
	 */
	private static String buildFullURL( String inSite, String inRedirect, String[] inParamNames, String[] inParamValues )
	{
		String result = null;
		
		if ( inSite != null )
		{
			result = inSite;
			
			if ( inRedirect != null )
			{
				if ( result.charAt( result.length() - 1 ) != '/' )
				{
					result += '/';
				}
				
				result += inRedirect;
				
				if ( inParamNames != null && inParamValues != null )
				{
					if ( inParamNames.length == inParamValues.length )
					{
						for ( int i = 0; i < inParamNames.length && i < inParamValues.length; i ++ )
						{
							// The first pair opens the query with '?' and each later pair adds
							// '&'; names and values are concatenated as given, e.g.
							// "X?rgfull=123&prodcode=P".
							if ( i == 0 )
							{
								result += "?" + inParamNames[ i ] + "=" + inParamValues[ i ];
							}
							else
							{
								result += "&" + inParamNames[ i ] + "=" + inParamValues[ i ];
							}
						}
					}
				}
			}
		}
		
		return( result );
	}
}
