/*
 * Walks the first-use wizard from its auto-discovery state. setUp writes the preferences a
 * finished registration leaves, starts LauncherActivity, and builds
 * RegistrationUserInfoScreenActivity from the intent the launcher started for a result. One test
 * runs discovery against a local EasServer over HTTPS, accepts its untrusted certificate, and
 * checks the saved account settings. It then hands the wizard's result to the launcher and runs a
 * sync. The other test uses an address in an unresolvable domain and follows the form as it adds
 * fields, until the typed values are saved. Global TLS state is changed before each test and
 * restored after it.
 */
package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import com.quanetro.launcher.LauncherActivity;
import com.quanetro.stubs.eas.EasServer;
import com.quanetro.stubs.sync.HttpConnectionHost;
import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.Callable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The first-use wizard's auto-discovery step (behind the registration step), started by the launcher
 * from prefs as a finished registration leaves them, against the stand-in mail server's HTTPS side
 * (stubs/eas) reached through stubs/registration/hosts.
 */
@RunWith(RegistrationWizardTest.Runner.class)
public class AutoDiscoveryTest {
	/**
	 * Captured at construction, before setUp removes Conscrypt, so restoreTls can put back the
	 * provider and the default HTTPS factory and verifier; getProvider returns null when no
	 * provider has that name.
	 */
	private final Provider mConscrypt = Security.getProvider("Conscrypt");
	private final SSLSocketFactory mSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final HostnameVerifier mVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	private LauncherActivity mLauncher;
	private Intent mWizardIntent;
	/**
	 * The controller is kept so the test can pause and stop the wizard after it finishes; wizard
	 * is the activity it holds.
	 */
	private ActivityController<RegistrationUserInfoScreenActivity> mWizard;
	private RegistrationUserInfoScreenActivity wizard;

	@Before
	public void registered() {
		// TLS through the JVM's own provider, whose trust store lacks the stand-in's self-signed certificate.
		Security.removeProvider("Conscrypt");
		// Registers the data directory as 100000 blocks with 50000 free and available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		// Puts the first-use state at auto-discovery, with the registered name and email, so the
		// launcher opens the wizard at that step.
		RuntimeEnvironment.getApplication().getSharedPreferences("StargatePrefs", 0).edit()
				.putInt("common_first_use_state", Preferences.FIRST_USE_STATE_AUTO_DISCOVER)
				.putString("registration_info_first_name", "Alice").putString("registration_info_last_name", "Archer")
				.putString("registration_info_email", "alice@example.com").commit();
		mLauncher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The launcher starts the wizard for a result; the intent is kept so that result can be
		// routed back to it later.
		mWizardIntent = shadowOf(mLauncher).getNextStartedActivityForResult().intent;
		mWizard = Robolectric.buildActivity(RegistrationUserInfoScreenActivity.class, mWizardIntent).setup();
		wizard = mWizard.get();
	}

	@After
	public void restoreTls() {
		// Puts Conscrypt back at the head of the provider order, but only if it was installed.
		if (mConscrypt != null) {
			Security.insertProviderAt(mConscrypt, 1);
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(mSocketFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(mVerifier);
	}

	/** Runs the main looper (where the wizard's task reports) until the condition holds, up to a minute. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms and fails once 60000 ms pass without the condition; each round idles
		// the main looper so that posted results get delivered.
		for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Changes only the password and presses Next, leaving every other field as the wizard shows
	 * it.
	 */
	private void next(String password) {
		((EditText) wizard.findViewById(R.id.auto_discovery_password_id)).setText(password);
		wizard.findViewById(R.id.auto_discovery_next_button_id).performClick();
	}

	@Test
	public void emailAndPasswordFindTheServerAndOpenTheSettings() throws Exception {
		// The key directory is resolved two levels above the classpath folder that holds
		// robolectric.properties.
		File keys = new File(new File(ClassLoader.getSystemResource("robolectric.properties").toURI()).getParentFile().getParentFile(), "eas-stand-in");
		EasServer server = new EasServer().start().startHttps("127.0.0.2", "mail.example.com", keys);
		try {
			next("alice-pass");
			// Waits past any ProgressDialog until a showing alert appears, which must be the
			// untrusted-certificate question.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(wizard.getString(R.string.auto_discovery_dialog_allow_untrusted_cert_message), shadowOf(question).getMessage().toString());
			// Accepting lets discovery finish and the wizard close; both ssl_preference and
			// allow_nontrusted_cert are then expected to be true.
			question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> wizard.isFinishing());
			mWizard.pause().stop();
			SharedPreferences prefs = wizard.getSharedPreferences("StargatePrefs", 0);
			assertEquals("mail.example.com", prefs.getString("server_preference", null));
			assertEquals("alice@example.com", prefs.getString("user_name_preference", null));
			assertEquals("alice-pass", prefs.getString("password_preference", null));
			assertTrue(prefs.getBoolean("ssl_preference", false) && prefs.getBoolean("allow_nontrusted_cert", false));
			assertEquals(Preferences.FIRST_USE_STATE_DONE, prefs.getInt("common_first_use_state", -1));
			// Relaying the wizard's result makes the launcher start Preferences next.
			shadowOf(mLauncher).receiveResult(mWizardIntent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
			assertEquals(Preferences.class.getName(), shadowOf(mLauncher).getNextStartedActivity().getComponent().getClassName());

			// The account found syncs over https (one sync, not push); the inbox arrives.
			prefs.edit().putBoolean("push_enabled", false).commit();
			StargateApp app = (StargateApp) wizard.getApplication();
			// Installs the connection host and binds the engine as SyncSessionTest does. runSync
			// must return 0, and the local count for the folder looked up by type must equal the
			// server's inbox size.
			HttpConnectionHost.install();
			SyncSessionTest.bindEngineAsTheSystemDoes(app);
			assertEquals(0, SyncSessionTest.runSync(app));
			assertEquals(server.mail("alice", "inbox").size(),
					app.getMessageDb().getMsgCountInFolder(Folders.getRowIdByType(app.getContentResolver(), 2), null));
		} finally {
			server.stop();
		}
	}

	@Test
	public void failedDiscoveryFallsBackToDomainAndUserThenToManualServerEntry() throws Exception {
		// No host name of nowhere.example resolves (hosts file), so each discovery finds nothing.
		((EditText) wizard.findViewById(R.id.auto_discovery_email_id)).setText("ann@nowhere.example");
		next("secret");
		// After the first attempt fails, the domain and user name fields appear while the server
		// field stays hidden.
		waitFor(() -> wizard.findViewById(R.id.auto_discovery_domain_id).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.auto_discovery_user_name_id).getVisibility());
		assertEquals(View.GONE, wizard.findViewById(R.id.auto_discovery_server_id).getVisibility());
		((EditText) wizard.findViewById(R.id.auto_discovery_user_name_id)).setText("ann");
		((EditText) wizard.findViewById(R.id.auto_discovery_domain_id)).setText("NOWHERE");
		next("secret");
		// A second failure reveals the server field and the SSL checkbox.
		waitFor(() -> wizard.findViewById(R.id.auto_discovery_server_id).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.auto_discovery_ssl_checkbox_id).getVisibility());
		((EditText) wizard.findViewById(R.id.auto_discovery_server_id)).setText("mail.nowhere.example");
		next("secret");
		// With a server typed in, Next finishes the wizard without any wait, and the server, user
		// name and domain typed in are saved.
		assertTrue(wizard.isFinishing());
		mWizard.pause();
		SharedPreferences prefs = wizard.getSharedPreferences("StargatePrefs", 0);
		assertEquals("mail.nowhere.example", prefs.getString("server_preference", null));
		assertEquals("ann", prefs.getString("user_name_preference", null));
		assertEquals("NOWHERE", prefs.getString("domain_preference", null));
	}
}
