/*
 * Robolectric checks of the log screen. An entry written through the app must appear in the HTML
 * the screen loads into its WebView. The verbose menu item must raise the log level both in memory
 * and in StargatePrefs. Clear must empty the log and finish the screen even when the log's
 * database was closed beforehand.
 */
package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogViewTest {
	/**
	 * Menu item ids of the log screen's options menu; clickMenuItem looks items up by id, so these
	 * must match the ids the activity adds.
	 */
	private static final int VERBOSE_ENABLE_MENU_ID = 1, CLEAR_MENU_ID = 3;

	@Test
	public void logShowsAsHtmlAndVerboseLoggingTurnsOn() {
		StargateApp app = (StargateApp) RuntimeEnvironment.getApplication();
		app.logU(1, 0, 1, "Synced 3 messages");
		ViewLogActivity view = Robolectric.buildActivity(ViewLogActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		// The shadow records the last loadDataWithBaseURL call, so this reads the HTML the screen
		// handed to the WebView rather than any drawn text.
		assertTrue(shadowOf((WebView) view.findViewById(R.id.log)).getLastLoadDataWithBaseURL().data.contains("Synced 3 messages"));

		shadowOf(view).clickMenuItem(VERBOSE_ENABLE_MENU_ID);
		// Verbose must set level 1 on the live log object and also store it under log_level in
		// StargatePrefs.
		assertEquals(1, app.getLog().getLogLevel());
		assertEquals(1, app.getSharedPreferences("StargatePrefs", 0).getInt("log_level", 0));
	}

	@Test
	public void clearEmptiesTheLogEvenWhenItsDatabaseIsClosed() {
		StargateApp app = (StargateApp) RuntimeEnvironment.getApplication();
		app.logU(1, 0, 1, "Synced 3 messages");
		app.getLog().close();
		// Clear is picked before the screen has read the log, so nothing has reopened the database.
		shadowOf(Looper.getMainLooper()).pause();
		// Only create() runs here, not setup(), and with the looper paused anything it posts stays
		// queued, so the menu click meets the closed database.
		ViewLogActivity view = Robolectric.buildActivity(ViewLogActivity.class, new Intent(Intent.ACTION_VIEW)).create().get();
		shadowOf(view).clickMenuItem(CLEAR_MENU_ID);
		assertTrue(view.isFinishing());
		// asText(1, true) must still work after the clear, which shows the log stayed usable and
		// lost the entry.
		assertFalse(app.getLog().asText(1, true).contains("Synced 3 messages"));
	}
}
