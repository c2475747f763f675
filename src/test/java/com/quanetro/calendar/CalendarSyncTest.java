/*
 * Runs full calendar syncs between the app and an EasServer on a local port, for the account that
 * SyncSessionTest.setUpAlice sets up. Events, attendees, reminders and exceptions must arrive from
 * the server, and device edits, inserts and deletes must go back to it. A meeting request sent
 * from the calendar tile must land in another user's mailbox there. Each test gets its own server,
 * started before it and stopped after it.
 */
package com.quanetro.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.quanetro.stargate.ISyncCallback;
import com.quanetro.stargate.MessageDbAdapter;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stargate.SyncSessionTest;
import com.quanetro.stubs.eas.EasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Calendar sync both ways: the app's sync engine against the stand-in server (stubs/eas) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
	private EasServer server;
	private StargateApp app;
	private ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		server = new EasServer().start();
		app = SyncSessionTest.setUpAlice(server.port());
		cr = app.getContentResolver();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Fails the test unless the sync session ends with result code 0.
	 */
	private void sync() throws Exception {
		assertEquals(0, SyncSessionTest.runSync(app));
	}

	/** The events as the Calendar tile lists them: "title @ place; ". */
	private String tile() {
		// Builds a new LaunchActivity on each call and idles the main looper so its list query has
		// been delivered before the rows are read; columns 1 and 3 of each row give the title and
		// place.
		Activity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = a.findViewById(android.R.id.list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			s.append(c.getString(1)).append(" @ ").append(c.getString(3)).append("; ");
		}
		return s.toString();
	}

	/**
	 * Flattens a query: columns are joined by spaces and each row ends in "; ", so one row of one
	 * column reads like "10; ", and no rows give an empty string.
	 */
	private String one(String uri, String[] columns, String selection, String... args) {
		Cursor c = cr.query(android.net.Uri.parse(uri), columns, selection, args, null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				s.append(i > 0 ? " " : "").append(c.getString(i));
			s.append("; ");
		}
		c.close();
		return s.toString();
	}

	private long eventId(String title) {
		// The originalEvent IS NULL condition skips exception rows that carry the series title, so
		// the id returned is the series' own row; the assertion message names the missing title.
		Cursor c = cr.query(Calendar.Events.CONTENT_URI, new String[] {"_id"}, "title = ? AND originalEvent IS NULL", new String[] {title}, null);
		assertTrue(title, c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void eventsComeDownAndChangesGoUp() throws Exception {
		sync();
		assertEquals("Team stand-up @ Room B2-1; Lunch with Carol @ Cafeteria; ", tile());
		long standup = eventId("Team stand-up");
		String rrule = one(Calendar.Events.CONTENT_URI.toString(), new String[] {"rrule"}, "_id = ?", Long.toString(standup));
		assertTrue(rrule, rrule.startsWith("FREQ=WEEKLY;UNTIL=20360331T090000Z;") && rrule.contains("BYDAY=MO"));
		// Attendees come back with relationship codes (alice 2, the others 1), the reminder is 10
		// minutes, and exactly one exception row exists, with eventStatus 2.
		assertEquals("alice@example.com 2; bob@example.com 1; carol@example.com 1; ", one(Calendar.Attendees.CONTENT_URI.toString(),
				new String[] {"attendeeEmail", "attendeeRelationship"}, "event_id = ?", Long.toString(standup)));
		assertEquals("10; ", one(Calendar.Reminders.CONTENT_URI.toString(), new String[] {"minutes"}, "event_id = ?", Long.toString(standup)));
		assertEquals("2; ", one(Calendar.Events.CONTENT_URI.toString(), new String[] {"eventStatus"}, "originalEvent IS NOT NULL"));

		// changed, added and deleted on the device
		ContentValues moved = new ContentValues();
		moved.put("eventLocation", "Patio");
		cr.update(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, eventId("Lunch with Carol")), moved, null, null);
		ContentValues added = new ContentValues();
		added.put("calendar_id", one(Calendar.Calendars.CONTENT_URI.toString(), new String[] {"_id"}, null).replace("; ", ""));
		added.put("title", "Dentist");
		added.put("eventLocation", "Main Street");
		added.put("eventTimezone", "UTC");
		added.put("dtstart", 2083219200000L); // 2036-01-06 08:00 UTC
		added.put("dtend", 2083222800000L);
		added.put("allDay", 0);
		added.put("visibility", 0);
		added.put("transparency", 0);
		added.put("hasAlarm", 0);
		cr.insert(Calendar.Events.CONTENT_URI, added);
		// The stand-up series is deleted on the device; the fresh sync below shows the server
		// dropped it too, since it no longer appears in the tile.
		cr.delete(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, standup), null, null);
		sync();

		// what a fresh sync brings down is what the server now has
		app.ResetCalendar(null, 1);
		sync();
		assertEquals("Lunch with Carol @ Patio; Dentist @ Main Street; ", tile());
	}

	@Test
	public void aMovedOccurrenceWithoutAPlaceGoesUp() throws Exception {
		sync();
		long standup = eventId("Team stand-up");
		String[] parent = one(Calendar.Events.CONTENT_URI.toString(), new String[] {"_sync_id", "dtstart", "calendar_id"}, "_id = ?",
				Long.toString(standup)).replace("; ", "").split(" ");
		// start is the series' first dtstart; the exception replaces the occurrence one week later
		// and runs from one hour to one and a half hours after it.
		long week = 7 * 24 * 3600000L, start = Long.parseLong(parent[1]);
		ContentValues moved = new ContentValues();
		moved.put("calendar_id", parent[2]);
		moved.put("title", "Team stand-up");
		// originalEvent takes the parent's server id, not its row id, and originalInstanceTime
		// takes the start of the occurrence being replaced.
		moved.put("originalEvent", parent[0]);
		moved.put("originalInstanceTime", start + week);
		moved.put("eventStatus", 1);
		moved.put("eventTimezone", "UTC");
		moved.put("dtstart", start + week + 3600000L);
		moved.put("dtend", start + week + 5400000L);
		moved.put("allDay", 0);
		moved.put("visibility", 0);
		moved.put("transparency", 0);
		moved.put("hasAlarm", 0);
		cr.insert(Calendar.Events.CONTENT_URI, moved);
		ContentValues title = new ContentValues();
		// Rewriting the parent's title unchanged is still an update by row id, which marks the
		// series dirty, so this sync uploads it with its new exception; the test passes when that
		// sync returns 0.
		title.put("title", "Team stand-up");
		cr.update(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, standup), title, null, null);
		sync();
	}

	@Test
	public void invitationSentFromTheTileReachesTheAttendees() throws Exception {
		sync();
		long id = eventId("Team stand-up");	// from the server, with its UID and attendees

		Activity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = a.findViewById(android.R.id.list);
		// Clicks the stand-up row by its event id, then presses the dialog's positive button to
		// send the invitation.
		list.performItemClick(null, 0, id);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// the engine sends it as MeetingRequestHelper asks it to when push is on
		long message = -1;
		// Finds the outgoing message the tile created by its subject; the last match wins, and -1
		// stays when there is none.
		Cursor c = app.getMessageDb().fetchAllMessages();
		while (c.moveToNext())
			if ("Team stand-up".equals(c.getString(c.getColumnIndex(MessageDbAdapter.KEY_SUBJECT))))
				message = c.getLong(c.getColumnIndex(MessageDbAdapter.KEY_ROWID));
		c.close();
		// SendMessage reports through the callback on another thread, so the loop waits in 50 ms
		// steps. Between waits it idles the main looper so work posted there can run, and it fails
		// after 60 s.
		final CountDownLatch done = new CountDownLatch(1);
		final Object[] result = new Object[2];
		app.GetSyncOutOfBandService().SendMessage(1, (int) message, new ISyncCallback.Stub() {
			public void SyncFinished(int session, int err, String desc) { result[0] = err; result[1] = desc; done.countDown(); }
			public void ChangesRecievedFromServer(String folder) {}
			public void MessageSendFinished(int m) {}
			public void ReportSyncState(int state) {}
			public void InfiniteSyncLoop() {}
		});
		for (long end = System.currentTimeMillis() + 60000; !done.await(50, TimeUnit.MILLISECONDS); )
			if (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle(); else fail("send did not finish");
		assertEquals((String) result[1], 0, result[0]);

		Map<String, String> invite = null;
		// The invitation counts as delivered when bob's inbox holds a message with the same
		// subject whose To line also names carol.
		for (Map<String, String> m : server.mail("bob", "inbox"))
			if ("Team stand-up".equals(m.get("Subject")))
				invite = m;
		assertTrue("no invitation in bob's inbox", invite != null);
		assertTrue(invite.get("To"), invite.get("To").contains("carol@example.com"));
	}
}
