package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import com.quanetro.stubs.sync.HttpConnectionHost;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.HttpsURLConnection;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A sync started from the app runs in the bound SyncEngine and reports its end back to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSessionTest {

	@Test
	public void syncAgainstUnreachableServerEndsWithConnectionError() throws Exception {
		StargateApp app = (StargateApp) setUpAccount("127.0.0.1:" + closedPort()).getApplication();
		assertEquals(SyncEngine.ERROR_IO_EXCEPTION, runSync(app));
	}

	@Test
	public void hostNamesAreCheckedAgainOnceUntrustedCertificatesAreRefused() throws Exception {
		StargateApp app = (StargateApp) setUpAccount("127.0.0.1:" + closedPort()).getApplication();
		SharedPreferences prefs = app.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("ssl_preference", true).putBoolean("allow_nontrusted_cert", true).commit();
		runSync(app);
		prefs.edit().putBoolean("allow_nontrusted_cert", false).commit();
		runSync(app);
		assertFalse(HttpsURLConnection.getDefaultHostnameVerifier() instanceof AllowAllHostnameVerifier);
	}

	private static int closedPort() throws java.io.IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Settings as a finished first use leaves them, with the given server; returns the engine. */
	public static SyncEngine setUpAccount(String server) {
		StargateApp app = (StargateApp) RuntimeEnvironment.getApplication();
		HttpConnectionHost.install();
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);	// the device's free space
		app.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE).edit()
			.putString("server_preference", server).putBoolean("ssl_preference", false)
			.putString("user_name_preference", "user").putString("password_preference", "secret")
			.putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
			.putBoolean("push_enabled", false).commit();
		return bindEngineAsTheSystemDoes(app);
	}

	/** alice's account on the stand-in server (stubs/eas/data/users.txt), as the first-use wizard stores it. */
	public static StargateApp setUpAlice(int port) {
		StargateApp app = (StargateApp) setUpAccount("127.0.0.1:" + port).getApplication();
		app.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE).edit().putString("user_name_preference", "alice")
			.putString("password_preference", "alice-pass").putString("domain_preference", "EXAMPLE").commit();
		return app;
	}

	/**
	 * Robolectric's bindService neither resolves the app's implicit intents nor creates the
	 * service: resolve them through the manifest's intent-filter and hand over SyncEngine's binders.
	 */
	public static SyncEngine bindEngineAsTheSystemDoes(StargateApp app) {
		SyncEngine engine = Robolectric.buildService(SyncEngine.class).create().get();
		for (String action : new String[] { ISyncEngine.class.getName(), ISyncEngineOutOfBand.class.getName() }) {
			Intent intent = new Intent(action);
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			assertEquals(SyncEngine.class.getName(), info.serviceInfo.name);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, info.serviceInfo.name), engine.onBind(intent));
		}
		return engine;
	}

	/** Starts a sync the way the launcher's sync button does and returns the error it stopped with. */
	public static int runSync(StargateApp app) throws InterruptedException {
		final AtomicReference<Integer> stopped = new AtomicReference<Integer>();
		app.RegisterSyncListener(new StargateSyncListener() {
			public void MessageSendFinished(int n) {}
			public void HasChangesFromServer(String cmd) {}
			public void HasChangesFromUser() {}
			public void SyncStarted() {}
			public void SyncStopped(int reason) { stopped.set(reason); }
		});
		app.StartSyncEngine();	// as the launcher does when it opens
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(app.GetSyncService());
		app.StartSync(true);
		for (long end = System.currentTimeMillis() + 30000; stopped.get() == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("sync did not finish", stopped.get());
		return stopped.get();
	}
}
