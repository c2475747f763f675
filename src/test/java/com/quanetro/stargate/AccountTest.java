/*
 * The first test finds the authenticator the way the system's account service would, through the
 * package manager. It binds it, calls addAccount over the IAccountAuthenticator interface, and
 * checks the returned intent. The second test seeds complete settings, creates the device account,
 * and removes it through AccountManager. It then checks that the settings are gone.
 */
package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import com.quanetro.launcher.LauncherActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's device account: added from the system's settings, and deleted there. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** The system binds the authenticator the manifest names and asks it to add an account: the launcher opens. */
	@Test
	public void addingTheAccountOpensTheLauncher() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
		ResolveInfo info = app.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA);
		assertEquals(RSAccountAuthenticatorService.class.getName(), info.serviceInfo.name);
		assertEquals(R.xml.authenticator, info.serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME));
		// The authenticator's binder checks that its caller holds this permission before it
		// handles addAccount.
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);	// the system's account service holds it
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(RSAccountAuthenticatorService.class, bind).create().get().onBind(bind));
		// A one-element array lets the anonymous response store the bundle. The result is read
		// straight after addAccount, so it must be delivered before that call returns.
		final Bundle[] result = new Bundle[1];
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) { result[0] = value; }
			public void onRequestContinued() {}
			public void onError(int errorCode, String errorMessage) {}
		}, RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_TYPE, null, null, new Bundle());
		Intent open = result[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
		// A false extra means the launcher is not told that the account cannot be added.
		assertFalse(open.getBooleanExtra(LauncherActivity.CAN_NOT_ADD_RS_ACCOUNT_KEY, false));
	}

	/** Deleting the account from the system's settings wipes the account's data and settings. */
	@Test
	public void deletingTheAccountRemovesTheAppsData() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		prefs.edit().putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
			.putString("user_name_preference", "user").putString("password_preference", "secret")
			.putString("server_preference", "localhost:1").putBoolean("ssl_preference", false).commit();
		// Creating the account also records device_account_created in the preferences.
		Account account = RSAccountAuthenticatorService.getRoadSyncAccount(app);	// as the launcher does once settings are ready
		assertTrue(prefs.getBoolean("device_account_created", false));
		AccountManager.get(app).removeAccount(account, null, null);
		// Idling runs the app's reaction to the removal, which clears the account settings.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SyncHandler.AreSettingsReadyForSync(app));
		assertFalse(prefs.contains("user_name_preference"));
	}
}
