/*
 * Checks the trial handling LauncherActivity applies at start-up once first use is done, by
 * writing "demo_start_date_in_millis" into the shared preferences. A start inside the trial shows
 * the days left in an alert dialog. A start older than Preferences.DEMO_DURATION_IN_MILLIS starts
 * ExpiredAppActivity for a result, and a cancelled result closes the launcher. A last test calls
 * StargateApp.isAppExpired directly with a stored build type and device model.
 */
package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.TextView;
import com.quanetro.launcher.LauncherActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The trial build: days left while the trial runs, the trial-over notice once DEMO_DURATION has passed. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredTrialTest {
	private SharedPreferences mPrefs;

	@Before
	public void finishedFirstUse() {
		// Registers the data directory as 100000 blocks with half of them free and available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("StargatePrefs", 0);
		// Marks first use done and stores account settings, so the launcher goes past the wizard.
		mPrefs.edit().putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
				.putString("user_name_preference", "ann").putString("password_preference", "secret")
				.putString("server_preference", "mail.example.com").putBoolean("ssl_preference", false).commit();
	}

	@Test
	public void runningTrialShowsTheDaysLeft() {
		// The start is set three days and one hour ago, at 86400000 ms per day and 3600000 ms per
		// hour; the expected message then reads 11 days.
		mPrefs.edit().putLong("demo_start_date_in_millis", System.currentTimeMillis() - 3 * 86400000L - 3600000L).commit();
		Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		boolean shown = false;
		// Scans every dialog shown, not only the latest, and passes if any alert carries that
		// exact message.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			shown |= d instanceof AlertDialog && "Your trial ends in 11 days".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		}
		assertTrue(shown);
	}

	@Test
	public void afterTheTrialTheExpiredNoticeShowsAndTheAppStops() {
		// One minute past the trial's length puts the start on the expired side.
		mPrefs.edit().putLong("demo_start_date_in_millis", System.currentTimeMillis() - Preferences.DEMO_DURATION_IN_MILLIS - 60000L).commit();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		IntentForResult expired = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(ExpiredAppActivity.class.getName(), expired.intent.getComponent().getClassName());
		ExpiredAppActivity notice = Robolectric.buildActivity(ExpiredAppActivity.class, expired.intent).setup().get();
		assertEquals(notice.getString(R.string.expired_demo_message_title), notice.getTitle().toString());
		assertTrue(((TextView) notice.findViewById(R.id.expired_app_body_id)).getText().toString()
				.contains(notice.getString(R.string.expired_screen_info)));
		// Presses the notice's first button, then feeds RESULT_CANCELED with no data back to the
		// launcher, which must then be finishing.
		notice.findViewById(R.id.expired_app_button_1_id).performClick();
		shadowOf(launcher).receiveResult(expired.intent, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(launcher.isFinishing());
	}

	/** The ZTE build runs only on the devices of its list: a Tornado is one of them, so the app is not stopped. */
	@Test
	public void zteBuildRunsOnATornado() {
		mPrefs.edit().putInt("dvz_build_type", 9).commit();	// as StargateApp.provision stores the build's type
		// Sets Build.MODEL, the value the device-list check reads in this test.
		ShadowBuild.setModel("Tornado");
		assertFalse(StargateApp.isAppExpired(RuntimeEnvironment.getApplication()));
	}
}
