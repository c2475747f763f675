/*
 * Drives the sync engine against local sockets: one test reads the request line a one-shot server
 * receives and checks its device id parameter, the other lets a registered caller die during a
 * remainder download and then runs a full sync.
 */
package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteCallbackList;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync engine's mended slips, each failing on the first commit's line. */
@RunWith(RobolectricTestRunner.class)
public class SyncSlipsTest {

	/** SyncHandler ConfigureURI: a phone without a device id sent DeviceId=null. */
	@Test
	public void requestCarriesDefaultDeviceIdWhenPhoneHasNone() throws Exception {
		// A loopback socket with a backlog of 1; it serves exactly one connection.
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			StargateApp app = (StargateApp) SyncSessionTest.setUpAccount("127.0.0.1:" + server.getLocalPort()).getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);	// getDeviceId() answers null
			// The background thread accepts the sync's connection, keeps its first line (method,
			// path and query) and answers 503 with an empty body.
			Future<String> requestLine = Executors.newSingleThreadExecutor().submit(() -> {
				try (Socket s = server.accept()) {	// a server that is down for maintenance
					String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					s.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
					return line;
				}
			});
			// The 503 status comes back as the sync's stop reason.
			assertEquals(503, SyncSessionTest.runSync(app));
			// The request line is the failure message, so a failing run shows what was sent.
			assertTrue(requestLine.get(), requestLine.get().contains("&DeviceId=08111977&"));
		}
	}

	/** SyncEngine onCallbackDied: a remainder session for an Exchange 2003 server has no thread. */
	@Test
	public void callerDeathDuringExchange2003RemainderDownload() throws Exception {
		int closedPort;
		// Opening and closing a socket leaves a free port that nothing listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		SyncEngine engine = SyncSessionTest.setUpAccount("127.0.0.1:" + closedPort);
		StargateApp app = (StargateApp) engine.getApplication();
		app.StartSyncEngine();
		shadowOf(Looper.getMainLooper()).idle();
		ISyncCallback caller = new ISyncCallback.Stub() {
			public void SyncFinished(int session, int err, String desc) {}
			public void ChangesRecievedFromServer(String id) {}
			public void MessageSendFinished(int id) {}
			public void ReportSyncState(int state) {}
			public void InfiniteSyncLoop() {}
		};
		app.GetSyncOutOfBandService().DownloadRemainder(1, 1, caller);
		// what the system does when the caller's process dies
		Field callbacks = SyncEngine.class.getDeclaredField("mCallbacks");
		callbacks.setAccessible(true);
		((RemoteCallbackList<IInterface>) callbacks.get(engine)).onCallbackDied(caller);
		// runSync asserts that the sync ends within 30 seconds, so the engine must keep working
		// after the death.
		SyncSessionTest.runSync(app);
	}
}
