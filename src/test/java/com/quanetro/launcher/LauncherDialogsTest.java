/*
 * Tests the dialogs the launcher shows on a start after first use: What's New, and the build
 * conflict dialog. The conflict dialog appears when the preferences record an earlier build of
 * another type. Each test seeds the preferences and starts the launcher through LauncherJobsTest's
 * helpers, drains the intents that start fires, and takes the dialog from Robolectric's shadow
 * registries. A second start through LauncherJobsTest.start checks whether a dialog already
 * answered comes back.
 */
package com.quanetro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import com.quanetro.stargate.R;
import com.quanetro.stargate.StargateBuildConflictDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's start-up dialogs, behind a finished first use on the trial build. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDialogsTest {

	private static String whatsNewText() {
		return RuntimeEnvironment.getApplication().getString(R.string.whats_new_notification_dlg_text);
	}

	/** A build of type 2 was installed before this one, so this start finds a build conflict. */
	private static Dialog startOverAnotherBuild() {
		// The value is committed before the launcher starts, because the start is what reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("StargatePrefs", 0).edit()
				.putInt("build_conflict_build_type", 2).commit();
		LauncherActivity launcher = LauncherJobsTest.startAfterFirstUse();
		// The empty loop drains the intents the start fired, so later reads see only what the
		// clicks start.
		while (shadowOf(launcher).getNextStartedActivity() != null) {
		}
		Dialog conflict = ShadowDialog.getLatestDialog();
		assertTrue(conflict instanceof StargateBuildConflictDialog);
		assertTrue(conflict.isShowing());
		return conflict;
	}

	@Test
	public void whatsNewShowsOnTheFirstStartOnlyAndYesOpensTheReleaseNotes() {
		LauncherActivity launcher = LauncherJobsTest.startAfterFirstUse();
		while (shadowOf(launcher).getNextStartedActivity() != null) {
		}
		AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(whatsNewText(), shadowOf(whatsNew).getMessage().toString());
		whatsNew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the button posts, which starts the browser intent.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(LauncherJobsTest.WEB + "whatsNewReleaseNotesRSAndroidMarket?rgfull=&prodcode=&version=3.0&lang=EN&hh_platform=AND",
				browser.getDataString());
		// The registry is cleared so that a null at the next check can only mean the second start
		// showed no What's New.
		ShadowAlertDialog.reset();
		LauncherJobsTest.start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void buildConflictCheckForUpdatesOpensTheRedirectAndEndsTheStartUpDialogs() {
		Dialog conflict = startOverAnotherBuild();
		// The registry is cleared before the click, so the final null shows that no alert followed
		// the click.
		ShadowAlertDialog.reset();
		conflict.findViewById(R.id.build_conflict_dialog_check_for_updates_button_id).performClick();
		assertFalse(conflict.isShowing());
		// This intent is started from the application, not the launcher, so it is read from the
		// application's shadow.
		assertEquals(LauncherJobsTest.WEB, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());	// What's New does not follow
	}

	@Test
	public void buildConflictDontShowAgainAndContinueGoesOnToWhatsNewAndIsRemembered() {
		Dialog conflict = startOverAnotherBuild();
		((CheckBox) conflict.findViewById(R.id.build_conflict_dont_show_again_check_id)).setChecked(true);
		conflict.findViewById(R.id.build_conflict_dialog_continue_anyway_button_id).performClick();
		assertFalse(conflict.isShowing());
		assertEquals(whatsNewText(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Clearing every dialog means that a null after the second start covers both the conflict
		// dialog and What's New.
		ShadowDialog.reset();
		LauncherJobsTest.start();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
