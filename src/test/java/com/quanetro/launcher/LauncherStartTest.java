/*
 * Checks that a start with no first use recorded sends the launcher to the registration wizard for
 * a result. The wizard, built from that same intent, then opens on its welcome screen with the
 * next button shown.
 */
package com.quanetro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import com.quanetro.stargate.R;
import com.quanetro.stargate.RegistrationUserInfoScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
	@Test
	public void freshInstallShowsTheWelcomeScreen() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000); // the device's free storage
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The first activity the launcher starts for a result is the wizard.
		Intent next = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(RegistrationUserInfoScreenActivity.class.getName(), next.getComponent().getClassName());
		// The wizard is built from the launcher's own intent so it receives the same extras.
		RegistrationUserInfoScreenActivity wizard = Robolectric.buildActivity(RegistrationUserInfoScreenActivity.class, next).setup().get();
		assertNotNull(wizard.findViewById(R.id.first_use_wizard_welcome_screen_id));
		assertTrue(wizard.findViewById(R.id.first_use_wizard_welcome_screen_next_button_id).isShown());
	}
}
