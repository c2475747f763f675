package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.quanetro.stubs.eas.EasServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The server's IT policy: device administration, the device's password rules, a refusal. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
	private final ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), StargateAdminReceiver.class);

	/** A policy asking for a device password: admin rights are asked for, then the rules go to the device. */
	@Test
	public void passwordPolicyIsAppliedAsDeviceAdmin() throws Exception {
		EasServer server = server("policy.DevicePasswordEnabled=1\npolicy.MinDevicePasswordLength=4\n"
				+ "policy.MaxDevicePasswordFailedAttempts=8\n");
		try {
			StargateApp app = (StargateApp) SyncSessionTest.setUpAccount("127.0.0.1:" + server.port()).getApplication();
			assertEquals(SyncEngine.ERROR_NEED_PROVISION, SyncSessionTest.runSync(app));
			Intent process = shadowOf(app).getNextStartedActivity();	// the engine opens the admin screen
			ActivityController<AdminActivity> screen = Robolectric.buildActivity(AdminActivity.class, process).create();
			ShadowActivity shadow = shadowOf(screen.get());
			ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
			assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
			assertEquals(admin, ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
			DevicePolicyManager policies = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
			shadowOf(policies).setActiveAdmin(admin);	// the user agrees
			shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
			assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, policies.getPasswordQuality(admin));
			assertEquals(4, policies.getPasswordMinimumLength(admin));
			assertEquals(8, policies.getMaximumFailedPasswordsForWipe(admin));
			Intent setPassword = shadow.getNextStartedActivityForResult().intent;
			assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, setPassword.getAction());
			shadowOf(policies).setActivePasswordSufficient(true);	// the user sets a good password
			shadow.receiveResult(setPassword, Activity.RESULT_OK, null);
			assertEquals(server.policyKey("user"), prefs().getString("policy_key", null));
			assertEquals(0, SyncSessionTest.runSync(app));	// the next sync goes ahead under the policy
		} finally {
			server.stop();
		}
	}

	/** Refusing device administration forgets the policy, so the next sync provisions again. */
	@Test
	public void refusingAdminResetsThePolicy() {
		prefs().edit().putInt("passw_enabled", 1).putInt("passw_length", 4).putString("pending_policy_key", "123")
			.putBoolean("update_prov_policies", true).commit();	// as the parse of such a policy leaves them
		AdminActivity screen = Robolectric.buildActivity(AdminActivity.class,
				new Intent(AdminActivity.PROCESS_PROVISIONS_ACTION)).create().get();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, prefs().getInt("passw_enabled", -1));
		assertEquals("0", prefs().getString("pending_policy_key", null));
		assertFalse(prefs().getBoolean("update_prov_policies", true));
	}

	/** A remote wipe asked for by the server is acknowledged to it during a sync and wipes the app's data. */
	@Test
	public void remoteWipeIsAcknowledgedAndWipesTheData() throws Exception {
		EasServer server = new EasServer().start();
		try {
			StargateApp app = SyncSessionTest.setUpAlice(server.port());
			server.requestWipe("alice");
			assertEquals(SyncEngine.ERROR_WIPE_REQUESTED, SyncSessionTest.runSync(app));
			assertTrue(server.wipeAcknowledged("alice"));
			assertFalse(SyncHandler.AreSettingsReadyForSync(app));
			assertEquals("0", prefs().getString("policy_key", null));
		} finally {
			server.stop();
		}
	}

	/** The stand-in server with one user, "user" / "secret", and these server settings. */
	private static EasServer server(String properties) throws Exception {
		File data = RuntimeEnvironment.getTempDirectory().create("eas").toFile();
		Files.write(new File(data, "users.txt").toPath(), "user;secret;user@example.com;User\n".getBytes());
		Files.write(new File(data, "directory.txt").toPath(), new byte[0]);
		Files.write(new File(data, "server.properties").toPath(), properties.getBytes());
		return new EasServer(data).start();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
	}
}
