/*
 * Tests of the launcher's own work after first use: its tiles, settings button, menu resets, sync
 * button, drawer and web links. The @Before step seeds the preferences as a finished first use
 * with an account and starts the launcher. It then drains the intents that start fired, so each
 * test sees only the intents it causes. startAfterFirstUse and start are package helpers that
 * LauncherDialogsTest also uses. Sync tests bind a real SyncEngine service aimed at a closed local
 * port, and the reset test syncs against a local EAS stub server. Results come from started
 * intents, dialogs, the app's log text and item counts.
 */
package com.quanetro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import com.quanetro.stargate.ISyncEngine;
import com.quanetro.stargate.ISyncEngineOutOfBand;
import com.quanetro.stargate.Preferences;
import com.quanetro.stargate.R;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stargate.StargateMessageList;
import com.quanetro.stargate.SyncEngine;
import com.quanetro.stargate.SyncSessionTest;
import com.quanetro.stubs.contacts.ContactsProviderStandIn;
import com.quanetro.stubs.eas.EasServer;
import com.quanetro.stubs.sync.HttpConnectionHost;
import com.quanetro.tasks.TaskListActivity;
import com.quanetro.tasks.Tasks;
import java.net.ServerSocket;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The launcher's own jobs, behind a finished first use with an account entered. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
	/**
	 * The base that every expected browser address in these tests starts with.
	 */
	static final String WEB = "http://www.appmaker.example/";
	private LauncherActivity mLauncher;

	@Before
	public void finishedFirstUse() {
		mLauncher = startAfterFirstUse();
		while (shadowOf(mLauncher).getNextStartedActivity() != null) {
		}
	}

	/** Prefs as a finished first use with an account entered leaves them, then the launcher's start. */
	static LauncherActivity startAfterFirstUse() {
		// Gives the data directory 100000 blocks, with 50000 free and 50000 available, so a StatFs
		// taken during start reads nonzero free space.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		RuntimeEnvironment.getApplication().getSharedPreferences("StargatePrefs", 0).edit()
				.putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
				.putString("user_name_preference", "ann").putString("password_preference", "secret")
				.putString("server_preference", "mail.example.com").putBoolean("ssl_preference", false).commit();
		return start();
	}

	static LauncherActivity start() {
		// A fresh activity is built on every call, so calling start again shows what a later
		// launch does with the preferences as they stand.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The 500 ms of looper time lets the launcher's posted start-up work run, such as showing
		// its dialogs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return launcher;
	}

	private String logText() {
		// The log's text is where actions such as resets and cancels leave the string resources
		// the tests search for.
		return ((StargateApp) mLauncher.getApplication()).getLog().asText(1, true);
	}

	@Test
	public void tilesOpenEmailCalendarContactsAndTasks() {
		GridView grid = (GridView) mLauncher.findViewById(R.id.launcher_main_grid);
		assertEquals(4, grid.getAdapter().getCount());
		// A null entry marks the contacts tile, which opens the system contacts list through
		// ACTION_VIEW on the People URI instead of naming a component.
		String[] expected = { StargateMessageList.class.getName(), com.quanetro.calendar.LaunchActivity.class.getName(), null,
				TaskListActivity.class.getName() };
		for (int i = 0; i < 4; i++) {
			// Each tile's view is built fresh from the adapter only so the grid has a view to pass
			// with the click.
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
		// The launcher expects the settings result back under this request code.
		assertEquals(129, prefs.requestCode);
		// The flag is set as the settings screen would set it before closing. The RESULT_OK
		// delivered next makes the launcher read the flag and run the reset, which writes to the
		// log.
		mLauncher.getSharedPreferences("StargatePrefs", 0).edit().putBoolean("need_reset_all", true).commit();
		shadowOf(mLauncher).receiveResult(prefs.intent, android.app.Activity.RESULT_OK, null);
		assertTrue(logText().contains(mLauncher.getString(R.string.log_string_reset_all)));
	}

	@Test
	public void menuResetAsksWhatAndConfirmsBeforeResetting() {
		// Menu item 1 opens the reset choice. In that list, item 1 leads to the email reset and
		// item 0, used in the reset-all test, resets everything.
		shadowOf(mLauncher).clickMenuItem(1);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mLauncher.getString(R.string.dialog_reset_email_message), shadowOf(confirm).getMessage().toString());
		// The log is checked before confirming, which shows the reset waits for the positive
		// button.
		assertTrue(!logText().contains(mLauncher.getString(R.string.log_string_reset_email)));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logText().contains(mLauncher.getString(R.string.log_string_reset_email)));
	}

	/** Mail, events, contacts and tasks on the device: "n n n n". */
	private static String itemCounts(StargateApp app) {
		// The cursors are, in order, mail, calendar events, raw contacts not flagged DELETED, and
		// tasks. The DELETED filter matters because deleted raw contacts stay in the table flagged
		// until sync clears them.
		Cursor[] kinds = { app.getMessageDb().fetchAllMessages(),
				app.getContentResolver().query(com.quanetro.calendar.Calendar.Events.CONTENT_URI, null, null, null, null),
				app.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.DELETED + "=0", null, null),
				app.getContentResolver().query(Tasks.CONTENT_URI, null, null, null, null) };
		StringBuilder s = new StringBuilder();
		for (Cursor c : kinds) {
			// A space goes only between counts, so four counts read as, for example, "3 2 1 4".
			s.append(s.length() > 0 ? " " : "").append(c.getCount());
			c.close();
		}
		return s.toString();
	}

	@Test
	public void menuResetAllThenOneSyncBringsEveryKindBack() throws Exception {
		EasServer server = new EasServer().start();
		try {
			Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
			StargateApp app = SyncSessionTest.setUpAlice(server.port());
			// The test takes 0 from runSync as a completed sync.
			assertEquals(0, SyncSessionTest.runSync(app));
			String synced = itemCounts(app);
			shadowOf(mLauncher).clickMenuItem(1);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			SharedPreferences prefs = app.getSharedPreferences("StargatePrefs", 0);
			// The reset finishes off the main thread. The loop polls up to 400 times at 50 ms,
			// about 20 seconds, and idles the main looper each pass so the reset's posted
			// callbacks run.
			for (int i = 0; i < 400 && !prefs.contains("exchange_data_id"); i++) {	// set when the reset ends
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("0 0 0 0", itemCounts(app));
			assertEquals(0, SyncSessionTest.runSync(app));
			// One sync after the reset must restore exactly the counts the first sync produced.
			assertEquals(synced, itemCounts(app));
		} finally {
			server.stop();
		}
	}

	/** Binds SyncEngine as the system would (see SyncSessionTest) with the account's server on a closed local port. */
	private StargateApp bindSyncEngine() throws Exception {
		// Opening and closing a socket on port 0 yields a local port with nothing listening, so
		// the engine's connections are refused at once.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// Push is switched off here; the sync still targets the closed port.
		mLauncher.getSharedPreferences("StargatePrefs", 0).edit().putString("server_preference", "127.0.0.1:" + closedPort)
				.putBoolean("push_enabled", false).commit();
		HttpConnectionHost.install();
		StargateApp app = (StargateApp) mLauncher.getApplication();
		SyncEngine engine = Robolectric.buildService(SyncEngine.class).create().get();
		// Registers the engine's binder for both interface actions, so the app's binds by those
		// action intents reach this engine instance.
		for (String action : new String[] { ISyncEngine.class.getName(), ISyncEngineOutOfBand.class.getName() }) {
			Intent intent = new Intent(action);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, SyncEngine.class.getName()), engine.onBind(intent));
		}
		app.StartSyncEngine();
		// Idling delivers the service connections that StartSyncEngine asked for.
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	@Test
	public void syncButtonStartsASyncAndCancelsTheRunningOne() throws Exception {
		StargateApp app = bindSyncEngine();
		TextView sync = (TextView) mLauncher.findViewById(R.id.launcher_sync_button);
		sync.performClick();
		assertTrue(app.GetSyncService().IsSyncActive(1));
		assertEquals(mLauncher.getString(R.string.cancel_sync_button), sync.getText().toString());
		// A second click on the same button cancels the running sync and flips the label back.
		sync.performClick();
		assertFalse(app.GetSyncService().IsSyncActive(1));
		assertEquals(mLauncher.getString(R.string.start_sync_button), sync.getText().toString());
		assertTrue(logText().contains(mLauncher.getString(R.string.log_string_sync_canceled)));
	}

	@Test
	public void syncWhileRoamingStartsOnlyWhenTheUserSaysYes() throws Exception {
		StargateApp app = bindSyncEngine();
		// With roaming on, the sync button asks before starting a sync.
		shadowOf((TelephonyManager) mLauncher.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		View sync = mLauncher.findViewById(R.id.launcher_sync_button);
		sync.performClick();
		Dialog question = ShadowDialog.getLatestDialog();
		assertEquals(mLauncher.getString(R.string.roam_sync_warning_dialog_text),
				((TextView) question.findViewById(R.id.simple_dialog_message_id)).getText().toString());
		// Answering No leaves no sync running; the next click asks the same question again.
		question.findViewById(R.id.simple_dialog_no_button_id).performClick();
		assertFalse(app.GetSyncService().IsSyncActive(1));
		sync.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.simple_dialog_yes_button_id).performClick();
		assertTrue(app.GetSyncService().IsSyncActive(1));
		// Stops the started sync so it does not outlive the test.
		app.StopSync(app.GetSyncSessionId(1));
	}

	@Test
	public void syncButtonIsDisabledUntilTheAccountIsComplete() {
		// Without a password the account is incomplete, so a new start disables sync and opens the
		// settings screen for a result.
		mLauncher.getSharedPreferences("StargatePrefs", 0).edit().remove("password_preference").commit();
		LauncherActivity launcher = start();
		View sync = launcher.findViewById(R.id.launcher_sync_button);
		assertFalse(sync.isEnabled());
		IntentForResult prefs = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(Preferences.class.getName(), prefs.intent.getComponent().getClassName());
		launcher.getSharedPreferences("StargatePrefs", 0).edit().putString("password_preference", "secret").commit();
		shadowOf(launcher).receiveResult(prefs.intent, android.app.Activity.RESULT_OK, null);
		// The same view object turns enabled, so the launcher updates the button in place once the
		// settings result arrives.
		assertTrue(sync.isEnabled());
	}

	@Test
	public void drawerOpensOneGroupAtATimeAndItsButtonsHandOverBuyAndMore() {
		mLauncher.findViewById(R.id.launcher_handle_grip_image).performClick();
		// Two seconds of looper time let the drawer's opening animation finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(((SlidingDrawer) mLauncher.findViewById(R.id.launcher_drawer)).isOpened());
		ListView list = (ListView) mLauncher.findViewById(R.id.launcher_drawer_content);
		// Row 1 is the first group's child, holding the Buy button.
		Button buy = (Button) list.getAdapter().getView(1, null, list).findViewById(R.id.launcher_child_button);
		assertEquals(mLauncher.getString(R.string.demo_buy_dialog_button), buy.getText().toString());
		buy.performClick();
		assertEquals(WEB + "RSAndroidMktBuyButton?version=3.0&lang=EN", shadowOf(mLauncher).getNextStartedActivity().getDataString());
		// Opening the other group closes the first. The list keeps four rows, and row 3 becomes
		// the opened group's child with its More button.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);	// the other product's group
		assertFalse(((GroupListItem) list.getAdapter().getItem(0)).isExpanded());	// the first group closed
		assertEquals(4, list.getAdapter().getCount());
		Button more = (Button) list.getAdapter().getView(3, null, list).findViewById(R.id.launcher_child_button);
		assertEquals(mLauncher.getString(R.string.STR_MORE), more.getText().toString());
		more.performClick();
		// More starts an intent whose action names another product's launcher activity.
		assertEquals("com.quanetro.dxtg.common.launcher.android.LauncherActivity",
				shadowOf(mLauncher).getNextStartedActivity().getAction());
	}

	@Test
	public void menuBuyFeedbackAndHelpHandTheirWebAddressesToTheSystem() {
		// A RoboMenu shows which item ids onCreateOptionsMenu adds.
		RoboMenu menu = new RoboMenu(mLauncher);
		mLauncher.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(8));	// the trial offers Buy in place of Check for updates
		assertNull(menu.findItem(7));
		// Item ids pair by index with the address suffixes below.
		int[] items = { 8, 6, 5 };
		String[] addresses = { "RSAndroidMktBuyButton?version=3.0&lang=EN", "RSAndroidMktBetaFeedback",
				"RSAndroidHelp?version=3.0&lang=EN" };
		for (int i = 0; i < items.length; i++) {
			shadowOf(mLauncher).clickMenuItem(items[i]);
			Intent browser = shadowOf(mLauncher).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(WEB + addresses[i], browser.getDataString());
		}
	}
}
