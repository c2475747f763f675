/*
 * Walks the first-use wizard that LauncherActivity starts on a fresh install. freshStart captures
 * the intent for which the launcher asks a result, and each test builds
 * RegistrationUserInfoScreenActivity from it and clicks through the welcome and licence screens.
 * The tests cover cancelling the licence, local checks on the registration form, and a refusal
 * from a local registration server over TLS. That last test removes a security provider and sets
 * trust-store properties, restoring both in finally so later tests in the same JVM are unaffected.
 */
package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.quanetro.launcher.LauncherActivity;
import com.quanetro.stubs.registration.RegistrationServer;
import java.io.File;
import java.security.Provider;
import java.security.Security;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The first-use wizard from a fresh install: welcome, licence, registration form and its refusals. */
@RunWith(RegistrationWizardTest.Runner.class)
public class RegistrationWizardTest {
	/** Loads the Apache HTTP client from the test class path, not from android-all's partial copy. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// doNotAcquirePackage keeps classes under the org.apache.http. prefix out of
			// Robolectric's instrumenting class loader.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	private LauncherActivity mLauncher;
	private Intent mWizardIntent;

	@Before
	public void freshStart() {
		// Registers block counts for the data directory before the launcher starts, so any
		// free-space check reports room.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		mLauncher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Kept so each test can build the wizard from it and, in the cancel test, hand the
		// wizard's result back to the launcher under the same intent.
		mWizardIntent = shadowOf(mLauncher).getNextStartedActivityForResult().intent;
	}

	/**
	 * A field so the refusal test can pause the same controller after the dialogs are checked.
	 */
	private ActivityController<RegistrationUserInfoScreenActivity> mWizard;

	/**
	 * Two clicks reach the form: next on the welcome screen, then accept on the licence; the
	 * assertion fails early if the form layout is absent.
	 */
	private RegistrationUserInfoScreenActivity wizardAtRegistrationForm() {
		mWizard = Robolectric.buildActivity(RegistrationUserInfoScreenActivity.class, mWizardIntent).setup();
		RegistrationUserInfoScreenActivity wizard = mWizard.get();
		wizard.findViewById(R.id.first_use_wizard_welcome_screen_next_button_id).performClick();
		wizard.findViewById(R.id.license_agreement_accept_button_id).performClick();
		assertNotNull(wizard.findViewById(R.id.registration_screen_layout_id));
		return wizard;
	}

	private static void fill(RegistrationUserInfoScreenActivity wizard, String first, String last, String email) {
		((EditText) wizard.findViewById(R.id.registration_first_name_id)).setText(first);
		((EditText) wizard.findViewById(R.id.registration_last_name_id)).setText(last);
		((EditText) wizard.findViewById(R.id.registration_email_id)).setText(email);
		// Each call ends by clicking register, so validation, and any server request, starts
		// inside fill.
		wizard.findViewById(R.id.registration_register_button_id).performClick();
	}

	@Test
	public void licenceCancelClosesTheApp() {
		RegistrationUserInfoScreenActivity wizard = Robolectric.buildActivity(RegistrationUserInfoScreenActivity.class, mWizardIntent).setup().get();
		wizard.findViewById(R.id.first_use_wizard_welcome_screen_next_button_id).performClick();
		wizard.findViewById(R.id.license_agreement_cancel_button_id).performClick();
		assertTrue(wizard.isFinishing());
		// The wizard's own result code and intent are delivered to the launcher unchanged, and the
		// launcher must then finish too.
		assertEquals(LauncherActivity.REGISTER_RESULT_CANCEL_AGREEMENT, shadowOf(wizard).getResultCode());
		shadowOf(mLauncher).receiveResult(mWizardIntent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
		assertTrue(mLauncher.isFinishing());
	}

	@Test
	public void registrationFormRefusesEmptyAndMalformedFields() {
		RegistrationUserInfoScreenActivity wizard = wizardAtRegistrationForm();
		fill(wizard, "", "", "");
		// Empty fields are refused first; the second call fills both names but gives an address
		// whose domain has no dot, and expects the invalid-email warning instead.
		assertEquals("Please fill in First name, Last name and Email.", ShadowToast.getTextOfLatestToast());
		fill(wizard, "Ann", "Lee", "ann@example");
		assertEquals(wizard.getString(R.string.registration_screen_invalid_email_warning), ShadowToast.getTextOfLatestToast());
		// Neither refusal leaves the registration form.
		assertNotNull(wizard.findViewById(R.id.registration_screen_layout_id));
	}

	@Test
	public void licenceServerRefusesTheRegistrationAndFirstUseStaysOpen() throws Exception {
		// The server's data folder is located beside the test classes' output folder, which is
		// found through robolectric.properties on the class path.
		File testClasses = new File(ClassLoader.getSystemResource("robolectric.properties").toURI()).getParentFile();
		File dir = new File(testClasses.getParentFile(), "registration-stand-in");
		RegistrationServer server = new RegistrationServer(dir).start();
		// TLS through the JVM's own provider, which trusts the stand-in's certificate (Robolectric's Conscrypt trusts none).
		Provider conscrypt = Security.getProvider("Conscrypt");
		// With Conscrypt removed, TLS falls back to the JVM's provider, which reads the trust
		// store from these system properties; the old provider is saved first so finally can put
		// it back at position 1.
		Security.removeProvider("Conscrypt");
		System.setProperty("javax.net.ssl.trustStore", server.trustStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try {
			RegistrationUserInfoScreenActivity wizard = wizardAtRegistrationForm();
			fill(wizard, "Ann", "Lee", "ann.lee@example.com");
			Dialog refusal = null;
			// Polls up to 200 rounds of 100 ms, about 20 seconds, draining the main looper each
			// round, and accepts only a showing dialog that contains the refusal message view.
			for (int i = 0; i < 200 && refusal == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				Dialog d = ShadowDialog.getLatestDialog();
				if (d != null && d.isShowing() && d.findViewById(R.id.registration_error_details_dialog_message_id) != null) {
					refusal = d;
				}
			}
			assertNotNull("no refusal shown", refusal);
			assertEquals(wizard.getString(R.string.registration_screen_error_during_regi_attempt_specific),
					((TextView) refusal.findViewById(R.id.registration_error_details_dialog_message_id)).getText().toString());
			// The details button opens a second dialog, now the latest, that holds the server's
			// error code and text.
			refusal.findViewById(R.id.registration_error_details_dialog_details_button_id).performClick();
			TextView details = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.simple_dialog_message_id);
			assertEquals("5250: Registration refused for ann.lee@example.com: this server issues no licences.", details.getText().toString());

			assertFalse(wizard.isFinishing());
			// Preferences are read only after the pause, so anything the activity saves on pause
			// is included.
			mWizard.pause();
			SharedPreferences prefs = wizard.getSharedPreferences("StargatePrefs", 0);
			assertTrue((prefs.getInt("common_first_use_state", 0) & Preferences.FIRST_USE_STATE_REGISTRATION) != 0);
			assertFalse(prefs.contains("common_regi_number"));
		} finally {
			server.stop();
			// If Conscrypt was not installed, nothing is restored.
			if (conscrypt != null) {
				Security.insertProviderAt(conscrypt, 1);
			}
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}
}
