/*
 * Exposes an account authenticator to AccountManager and offers static helpers to find, create and
 * remove the account with type ROADSYNC_ACCOUNT_TYPE and name ROADSYNC_ACCOUNT_NAME. onBind hands
 * out the authenticator's binder only for the authenticator intent action. The authenticator is
 * created once and held in a static field. Adding an account through the authenticator does not
 * create one; it returns an intent for LauncherActivity. getRoadSyncAccount creates the account
 * directly on first use, sets contacts auto-sync from preferences and records the creation in
 * StargatePrefs.
 */
package com.quanetro.stargate;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.quanetro.launcher.LauncherActivity;

/**
 * Service which exposes the RoadSync account authenticator to AccountManager.
 * Adding an account from the system settings opens the launcher activity.
 */
public class RSAccountAuthenticatorService extends Service
{
	/**
	 * findRoadSyncAccount accepts an account only when both this name and this type match.
	 */
	public static String ROADSYNC_ACCOUNT_NAME = "RoadSync";
	public static String ROADSYNC_ACCOUNT_TYPE = "com.quanetro.roadsync";
	
	/**
	 * Only addAccount and getAccountRemovalAllowed return a Bundle; every other operation returns
	 * null.
	 */
	private static class AccountAuthenticatorImpl extends AbstractAccountAuthenticator
	{
	    private Context mContext;
	    
	    public AccountAuthenticatorImpl(Context context) {
	        super(context);
	        mContext = context;
	    }
	    
	    @Override
	    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
	            String[] requiredFeatures, Bundle options) throws NetworkErrorException {
	        final Bundle result = new Bundle();
	        
	        AccountManager accountMgr = AccountManager.get(mContext);
            // This counts every account of the type whatever its name, so any existing one makes
            // the launcher receive the refusal extra.
            Account[] accts = accountMgr.getAccountsByType(ROADSYNC_ACCOUNT_TYPE);
            int acctCount = accts.length;
                        
            Intent intent = new Intent(mContext, LauncherActivity.class);
            if (acctCount != 0) {
                // Tells the launcher that a second account of this type cannot be added.
                intent.putExtra("CAN_NOT_ADD_RS_ACCOUNT", true);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
	        // Passing the response lets the launcher activity report its outcome back to
	        // AccountManager.
	        intent.putExtra("accountAuthenticatorResponse", response);	       
	        // Returning KEY_INTENT makes AccountManager start the activity instead of treating the
	        // account as already added.
	        result.putParcelable(AccountManager.KEY_INTENT, intent);
	        return result;
	    }
	    
	    @Override
	    public Bundle editProperties(
	            AccountAuthenticatorResponse response, String accountType) {
	        return null;
	    }
	    
	    @Override
	    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
	            Account account) {
	        final Bundle result = new Bundle();
	        // Removal of the account is always permitted.
	        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
	        return result;
	    }
	    
	    @Override
	    public Bundle confirmCredentials(
	            AccountAuthenticatorResponse response, Account account, Bundle options) {
	        return null;
	    }
	    
	    @Override
	    public Bundle getAuthToken(
	            AccountAuthenticatorResponse response, Account account, String authTokenType, 
	            Bundle loginOptions) throws NetworkErrorException {
	        return null;
	    }
	    
	    @Override
	    public String getAuthTokenLabel(String authTokenType) {
	        return null;
	    }
 
	    @Override
	    public Bundle hasFeatures(
	            AccountAuthenticatorResponse response, Account account, String[] features)
	            throws NetworkErrorException {
	        return null;
	    }
	    
	    @Override
	    public Bundle updateCredentials(
	            AccountAuthenticatorResponse response, Account account, String authTokenType, 
	            Bundle options) {
	        return null;
	    }
	}
	
	/**
	 * One shared authenticator for all binds, created lazily by getAuthenticator.
	 */
	private static AccountAuthenticatorImpl sAccountAuthenticator = null;
    
	/**
	 * Create a new RoadSync account. If one already exists, return it.
	 * @param context an active context of this application
	 * @return the RoadSync account object
	 */
    public static Account getRoadSyncAccount(Context context) {
        AccountManager mgr = AccountManager.get(context);              
        Account roadsyncAcct = findRoadSyncAccount(context, mgr);
        if (roadsyncAcct == null) {
            
            SharedPreferences settings = context.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
            
        	roadsyncAcct = new Account(ROADSYNC_ACCOUNT_NAME, ROADSYNC_ACCOUNT_TYPE);
            // The account is added with no password and no extra data.
            mgr.addAccountExplicitly(roadsyncAcct, null, null);

            // Contacts auto-sync follows the sync_contacts_enabled preference, which defaults to
            // true when unset.
            ContentResolver.setSyncAutomatically(roadsyncAcct, ContactsContract.AUTHORITY, 
            		settings.getBoolean("sync_contacts_enabled", true));
            SyncHandlerHelperEclair.enableContactDisplayOption(context.getContentResolver());
            
            // The flag is written only while it is still false, so later account creations skip
            // the commit.
            if (settings.getBoolean("device_account_created", false) == false) {
            	SharedPreferences.Editor editor = settings.edit();
            	editor.putBoolean("device_account_created", true);
            	editor.commit();
            }
        }
        return roadsyncAcct;
    }
    
    public static void removeRoadSyncAccount(Context context) {
    	AccountManager mgr = AccountManager.get(context);
        Account rsAccount =
            findRoadSyncAccount(context, mgr);
        if (rsAccount != null) {
            // Null callback and handler mean removal runs without this method observing its
            // result.
            mgr.removeAccount(rsAccount, null, null);
        }
    }
    
    /**
     * A null manager is allowed and is then fetched from context.
     */
    public static Account findRoadSyncAccount(Context context, AccountManager mgr) {
        if (mgr == null) {
            mgr = AccountManager.get(context);
        }
        // Only an account of our type with the expected name is accepted.
        Account[] roadsyncAccts = mgr.getAccountsByType(ROADSYNC_ACCOUNT_TYPE);
        final int numAccounts = roadsyncAccts.length;
        Account roadsyncAcct = null;
        for (int i = 0; i < numAccounts; i++) {
            String acctName = roadsyncAccts[i].name;
            // The first account whose name matches wins; null is returned when none does.
            if (acctName.equals(ROADSYNC_ACCOUNT_NAME)) {
                roadsyncAcct = roadsyncAccts[i];
                break;
            }
        }
       
        return roadsyncAcct;
    }
    
	@Override
	public IBinder onBind(Intent intent) {
        IBinder ret = null;
        // Binds for any other action get a null binder.
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = getAuthenticator().getIBinder();
        return ret;
	}

	/**
	 * Built on first use with this service as its context and reused afterward through the static
	 * field.
	 */
	private AccountAuthenticatorImpl getAuthenticator() {
        if (sAccountAuthenticator == null)
            sAccountAuthenticator = new AccountAuthenticatorImpl(this);
        return sAccountAuthenticator;
    }
}
