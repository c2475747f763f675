/*
 * End-to-end tests of mail sync against an EasServer started before each test and stopped after
 * it, with the app's settings prepared by SyncSessionTest.setUpAlice. Each test runs full syncs
 * through sync(), changes the local mail database as the screens would, and then checks the
 * database, preferences, notifications or the server's mailboxes. Out-of-band calls (send,
 * attachment download, remainder download) report through binder stub callbacks. Tests wait on the
 * callbacks' latches with waitFor, which keeps pumping the main looper so engine work posted there
 * can run.
 */
package com.quanetro.stargate;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import com.quanetro.stubs.eas.EasServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mail sync end to end: the app's SyncEngine and SyncHandler against the stand-in ActiveSync
 * server (stubs/eas) on loopback, with the settings a finished first use leaves. Results are
 * checked in the app's mail database and on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSyncTest {
	private EasServer server;
	private StargateApp app;
	private ContentResolver cr;
	private MessageDbAdapter db;

	@Before
	public void setUp() throws Exception {
		// start() returns the server itself, and its port() is the one the account is pointed at.
		server = new EasServer().start();
		app = SyncSessionTest.setUpAlice(server.port());
		cr = app.getContentResolver();
		db = app.getMessageDb();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A sync started as the launcher's sync button starts it; it must end without an error. */
	private void sync() throws Exception {
		assertEquals(0, SyncSessionTest.runSync(app));
	}

	/** The engine's out-of-band side, as the mail screens reach it. */
	private ISyncEngineOutOfBand oob() {
		return app.GetSyncOutOfBandService();
	}

	/**
	 * Collects the result of one out-of-band operation: SyncFinished stores the error and
	 * description and counts the latch down once, and the other callbacks do nothing. err and desc
	 * are volatile so that values written by the calling thread are seen by the test thread that
	 * polls the latch.
	 */
	private static class Callback extends ISyncCallback.Stub {
		final CountDownLatch done = new CountDownLatch(1);
		volatile int err;
		volatile String desc;

		public void SyncFinished(int session, int err, String desc) {
			this.err = err;
			this.desc = desc;
			done.countDown();
		}

		public void ChangesRecievedFromServer(String folder) {
		}

		public void MessageSendFinished(int message) {
		}

		public void ReportSyncState(int state) {
		}

		public void InfiniteSyncLoop() {
		}

		void await() throws Exception {
			// Waiting through waitFor rather than blocking on done.await() keeps the main looper
			// running, so engine steps posted to it still execute.
			waitFor(() -> done.getCount() == 0);
			// desc is used as the assertion message, so a nonzero code fails with the engine's own
			// description.
			assertEquals(desc, 0, err);
		}
	}

	/** Waits up to a minute for a condition, running the main looper (the engine's handler) meanwhile. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is checked before each idle, so a condition that never holds fails with
		// "timed out" after about 60 s of 50 ms sleeps (roughly 1200 rounds).
		for (long until = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < until);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A last idle after success runs whatever the finishing step posted before the test
		// asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Download callback that accepts every progress report by returning 0 and forwards only the
	 * final SyncFinished to an embedded Callback, so tests wait on finished.
	 */
	private static class Download extends IFileDownloadCallback.Stub {
		final Callback finished = new Callback();

		public int SetAttachmentInfo(int session, int message, int attachment, int size, String type) {
			return 0;
		}

		public int DataRecieved(int session, int message, int attachment, int pos, int count) {
			return 0;
		}

		public void SyncFinished(int session, int err, String desc) {
			finished.SyncFinished(session, err, desc);
		}
	}

	/** The local message with this subject (its columns), or null. */
	private Map<String, String> local(String subject) {
		// Linear scan of all local messages; the first row whose subject matches wins, so
		// duplicate subjects yield the earliest row in cursor order.
		Cursor c = db.fetchAllMessages();
		try {
			while (c.moveToNext())
				if (subject.equals(c.getString(c.getColumnIndex(MessageDbAdapter.KEY_SUBJECT)))) {
					// Every column is copied as a string while the cursor is on the row, so the
					// map stays usable after the cursor is closed in finally.
					Map<String, String> m = new HashMap<String, String>();
					for (int i = 0; i < c.getColumnCount(); i++)
						m.put(c.getColumnName(i), c.getString(i));
					return m;
				}
			return null;
		} finally {
			c.close();
		}
	}

	private long id(String subject) {
		// If no local message has the subject, local() returns null and this throws
		// NullPointerException, failing the test at the lookup.
		return Long.parseLong(local(subject).get(MessageDbAdapter.KEY_ROWID));
	}

	/** The message with this subject in a folder the stand-in lists, or null. */
	static Map<String, String> find(List<Map<String, String>> mail, String subject) {
		// Matches on the server's Subject key; as with local(), the first match wins.
		for (Map<String, String> m : mail)
			if (subject.equals(m.get("Subject")))
				return m;
		return null;
	}

	@Test
	public void folderSyncThenNewMailArrivesInTheInbox() throws Exception {
		sync();
		assertEquals("1", Folders.getExchangeIdByType(cr, 2));
		assertTrue(Folders.getRowIdByExchangeId(cr, "9") > 0); // the user folder "Projects"
		// The seeded message must land in the folder of type 2, the same folder whose server id
		// was checked above.
		assertEquals(Folders.getRowIdByType(cr, 2), Integer.parseInt(local("Welcome to the team").get(MessageDbAdapter.KEY_FOLDER_ID)));

		// A raw RFC 822 message with CRLF line ends; after the next sync its stored body is
		// expected with the CRLF turned into a single newline.
		server.deliver("From: Carol Chen <carol@example.com>\r\nTo: alice@example.com\r\nSubject: Lunch moved\r\n\r\nLunch is at one today.\r\n");
		sync();
		assertEquals("Lunch is at one today.\n", local("Lunch moved").get(MessageDbAdapter.KEY_BODY));
		SharedPreferences prefs = app.getSharedPreferences("StargatePrefs", 0);
		// The preferences record the row id of the newest message and the id the status bar
		// notification was posted under, which is then looked up in the shadow manager.
		assertEquals(id("Lunch moved"), prefs.getInt("status_bar_notify_message_id", 0));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(prefs.getInt("status_bar_notify_id", 0)));
	}

	@Test
	public void provisioningStoresThePolicy() throws Exception {
		sync();
		// Provisioning must have left a policy key on the server, and the app must have stored
		// that same key in its preferences.
		assertNotNull(server.policyKey("alice"));
		assertEquals(server.policyKey("alice"), app.getSharedPreferences("StargatePrefs", 0).getString("policy_key", null));
		// 10485760 is 10 * 1024 * 1024 bytes.
		assertEquals(10485760, app.getSharedPreferences("StargatePrefs", 0).getInt("max_attachment_size", 0));
	}

	@Test
	public void readFlagDeleteAndMoveReachTheServer() throws Exception {
		sync();
		// Both arguments are 0x40, so only that bit can change; after the next sync the server
		// must report the message as read.
		db.updateMessageFlags(id("Welcome to the team"), 0x40, 0x40);
		db.updateMessageFollowUpFlags(id("Quarterly report"), 0x4000);
		move(id("Planning meeting minutes"), Folders.getRowIdByType(cr, 4), true); // delete: to Deleted Items
		move(id("Design review"), Folders.getRowIdByExchangeId(cr, "9"), false);
		// The second sync pushes all four local changes; each must be visible in the server's
		// mailboxes when it ends.
		sync();
		List<Map<String, String>> inbox = server.mail("alice", "inbox");
		assertEquals("1", find(inbox, "Welcome to the team").get("Read"));
		assertEquals("2", find(inbox, "Quarterly report").get("Flag"));
		assertNull(find(inbox, "Planning meeting minutes"));
		assertNotNull(find(server.mail("alice", "deleted"), "Planning meeting minutes"));
		assertNotNull(find(server.mail("alice", "Projects"), "Design review"));
	}

	/** As the message list moves (and deletes) mail. */
	private void move(long msg, int folder, boolean delete) {
		// moveMessageToFolder returns bit flags; when bit 2 is set the target folder is marked as
		// having moved messages, as the message list does after a move.
		if ((db.moveMessageToFolder(msg, folder, delete) & 2) == 2)
			Folders.setFolderHasMovedMessagesFlag(cr, folder, true);
	}

	@Test
	public void sentMailLandsInTheRecipientsInboxAndInSent() throws Exception {
		sync();
		// New messages start as rows in the folder of type 1001 and are then filled in by
		// updateMessage.
		long msg = db.createNewMessage(Folders.getRowIdByType(cr, 1001));
		db.updateMessage(msg, "Bob Baker <bob@example.com>", "", "", "Agenda", "Agenda for Monday attached.", 1);
		byte[] agenda = "1. Office move\n2. Release\n".getBytes("UTF-8");
		// Attachment data is stored against the row id that CreateNewAttachment returns; the
		// missing-attachment test below leaves this step out.
		db.saveAttachmentData(db.CreateNewAttachment(msg, agenda.length, "agenda.txt", "text/plain"), new ByteArrayInputStream(agenda));
		send(msg);
		// The forward carries the original's attachment, which the recipient's copy must list as
		// figures.txt.
		long fwd = db.createForwardToMessage(id("Quarterly report"));
		db.updateMessage(fwd, "bob@example.com", "", "", "FW: Quarterly report", "See below.", 1);
		send(fwd);
		// The reply must quote the original body, and the recipient's copy is checked for that
		// quoted text.
		long reply = db.createReplyToMessage(id("Welcome to the team"), false);
		db.updateMessage(reply, "carol@example.com, bob@example.com", "", "", "RE: Welcome to the team", "Thank you!", 1);
		send(reply);

		List<Map<String, String>> bob = server.mail("bob", "inbox");
		assertEquals("agenda.txt", find(bob, "Agenda").get("Attachments"));
		assertEquals("figures.txt", find(bob, "FW: Quarterly report").get("Attachments"));
		assertTrue(find(bob, "RE: Welcome to the team").get("Body").contains("welcome aboard"));
		assertNotNull(find(server.mail("alice", "sent"), "Agenda"));
	}

	private void send(long msg) throws Exception {
		// The message is moved into the folder of type 6 first; SendMessage then sends it out of
		// band under session 1 with its row id cast to int.
		db.MoveToFolder(msg, Folders.getRowIdByType(cr, 6));
		Callback cb = new Callback();
		oob().SendMessage(1, (int) msg, cb);
		cb.await();
	}

	@Test
	public void aMessageWhoseAttachmentIsMissingIsNotSent() throws Exception {
		sync();
		long msg = db.createNewMessage(Folders.getRowIdByType(cr, 1001));
		db.updateMessage(msg, "Bob Baker <bob@example.com>", "", "", "Slides", "Slides attached.", 1);
		db.CreateNewAttachment(msg, 100, "slides.pdf", "application/pdf");	// its data never stored
		db.MoveToFolder(msg, Folders.getRowIdByType(cr, 6));
		Callback cb = new Callback();
		oob().SendMessage(1, (int) msg, cb);
		// Waits only on the latch, not Callback.await, because await would fail on the nonzero
		// error this test expects.
		waitFor(() -> cb.done.getCount() == 0);
		assertEquals(SyncEngine.ERROR_ATTACH_FILE_NOT_FOUND, cb.err);
		assertNull(find(server.mail("bob", "inbox"), "Slides"));
	}

	/** The first attachment of the message, as its attachment list shows it. */
	private long firstAttachment(long msg) {
		Cursor atts = db.fetchAttachmentListView(msg, false);
		// Fails the test if the message has no attachment, instead of reading a column from an
		// empty cursor.
		assertTrue(atts.moveToFirst());
		long att = atts.getLong(atts.getColumnIndex(MessageDbAdapter.KEY_ATT_ROWID));
		atts.close();
		return att;
	}

	@Test
	public void attachmentDownloadEndsWhenProvisioningStopsIt() throws Exception {
		sync();
		long msg = id("Quarterly report");
		server.requestWipe("alice");	// the download gets 449, and the provisioning then stops
		Download d = new Download();
		oob().DownloadAttachment(1, (int) msg, (int) firstAttachment(msg), d);
		waitFor(() -> d.finished.done.getCount() == 0);
		assertEquals(-3000, d.finished.err);
	}

	@Test
	public void attachmentAndRemainderDownload() throws Exception {
		sync();
		long msg = id("Quarterly report");
		long att = firstAttachment(msg);
		Download d = new Download();
		oob().DownloadAttachment(1, (int) msg, (int) att, d);
		// Waits for success, then reads the device path the download wrote into the attachment
		// row.
		d.finished.await();
		Cursor a = db.fetchAttachment(att);
		String path = a.getString(a.getColumnIndex(MessageDbAdapter.KEY_ATT_DEVICE_PATH));
		a.close();
		assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").startsWith("Quarterly figures"));

		long minutes = id("Planning meeting minutes");
		// Before the remainder is fetched, the stored body is at most 5120 characters, which shows
		// the first sync truncated it.
		assertTrue(local("Planning meeting minutes").get(MessageDbAdapter.KEY_BODY).length() <= 5120);
		Callback cb = new Callback();
		oob().DownloadRemainder(1, (int) minutes, cb);
		cb.await();
		// After DownloadRemainder succeeds, the body must end with the sign-off line of the full
		// message.
		assertTrue(local("Planning meeting minutes").get(MessageDbAdapter.KEY_BODY).endsWith("Carol\n"));
	}

	@Test
	public void pingWakesASyncWhenMailArrives() throws Exception {
		// Push is turned on before StartSyncEngine, so the engine starts with it enabled.
		app.getSharedPreferences("StargatePrefs", 0).edit().putBoolean("push_enabled", true).commit();
		final CountDownLatch stopped = new CountDownLatch(1);
		// Only SyncStopped does anything here; its latch marks that the push session has ended.
		app.RegisterSyncListener(new StargateSyncListener() {
			public void MessageSendFinished(int n) {}
			public void HasChangesFromServer(String cmd) {}
			public void HasChangesFromUser() {}
			public void SyncStarted() {}
			public void SyncStopped(int reason) { stopped.countDown(); }
		});
		app.StartSyncEngine();
		// Idling once lets the engine's start-up work posted to the main looper run before a sync
		// is requested.
		shadowOf(Looper.getMainLooper()).idle();
		app.StartSync(true);
		waitFor(() -> local("Welcome to the team") != null);
		// The inbox has synced; from here on only a Ping brings new mail in.
		server.deliver("From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Pushed\r\n\r\nPushed to you.\r\n");
		waitFor(() -> local("Pushed") != null);
		// FinishSync is repeated on every poll until SyncStopped fires, since a single call is not
		// shown to stop the session at once.
		waitFor(() -> {
			app.FinishSync(app.GetSyncSessionId(StargateApp.USER_ID_1)); // ends the push session once it pings again
			return stopped.getCount() == 0;
		});
	}
}
