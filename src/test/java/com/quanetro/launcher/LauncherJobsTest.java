package com.quanetro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Contacts;
import android.widget.GridView;
import com.quanetro.stargate.Preferences;
import com.quanetro.stargate.R;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stargate.StargateMessageList;
import com.quanetro.tasks.TaskListActivity;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The launcher's own jobs, behind a finished first use with an account entered. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
	private LauncherActivity mLauncher;

	@Before
	public void finishedFirstUse() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		RuntimeEnvironment.getApplication().getSharedPreferences("StargatePrefs", 0).edit()
				.putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
				.putString("user_name_preference", "ann").putString("password_preference", "secret")
				.putString("server_preference", "mail.example.com").putBoolean("ssl_preference", false).commit();
		mLauncher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		while (shadowOf(mLauncher).getNextStartedActivity() != null) {
		}
	}

	private String logText() {
		return ((StargateApp) mLauncher.getApplication()).getLog().asText(1, true);
	}

	@Test
	public void tilesOpenEmailCalendarContactsAndTasks() {
		GridView grid = (GridView) mLauncher.findViewById(R.id.launcher_main_grid);
		assertEquals(4, grid.getAdapter().getCount());
		String[] expected = { StargateMessageList.class.getName(), com.quanetro.calendar.LaunchActivity.class.getName(), null,
				TaskListActivity.class.getName() };
		for (int i = 0; i < 4; i++) {
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			Intent started = shadowOf(mLauncher).getNextStartedActivity();
			if (expected[i] == null) {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals(Contacts.People.CONTENT_URI, started.getData());
			} else {
				assertEquals(expected[i], started.getComponent().getClassName());
			}
		}
	}

	@Test
	public void settingsButtonOpensPreferencesAndAResetAskedForThereRuns() {
		mLauncher.findViewById(R.id.launcher_settings_button).performClick();
		IntentForResult prefs = shadowOf(mLauncher).getNextStartedActivityForResult();
		assertEquals(Preferences.class.getName(), prefs.intent.getComponent().getClassName());
		assertEquals(129, prefs.requestCode);
		mLauncher.getSharedPreferences("StargatePrefs", 0).edit().putBoolean("need_reset_all", true).commit();
		shadowOf(mLauncher).receiveResult(prefs.intent, android.app.Activity.RESULT_OK, null);
		assertTrue(logText().contains(mLauncher.getString(R.string.log_string_reset_all)));
	}

	@Test
	public void menuResetAsksWhatAndConfirmsBeforeResetting() {
		shadowOf(mLauncher).clickMenuItem(1);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mLauncher.getString(R.string.dialog_reset_email_message), shadowOf(confirm).getMessage().toString());
		assertTrue(!logText().contains(mLauncher.getString(R.string.log_string_reset_email)));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logText().contains(mLauncher.getString(R.string.log_string_reset_email)));
	}
}
