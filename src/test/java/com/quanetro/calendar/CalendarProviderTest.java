/*
 * Exercises the calendar content provider through the app's resolver. It checks which updates set
 * the _sync_dirty and dirtyDescription flags and what deleting an event leaves in the
 * deleted-events view and among its attendees. It also checks that deleting a series takes down
 * its posted reminder notification.
 */
package com.quanetro.calendar;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarProviderTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Reads one column of one event as a string, or null when no row has that id, so flag values
	 * compare as the strings "0" and "1".
	 */
	private String column(long id, String col) {
		Cursor c = cr.query(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id), new String[] {col}, null, null, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/**
	 * Inserts an event spanning 1000 to 2000 ms with a description and the given server id, and
	 * returns the row id parsed from the URI that insert returns.
	 */
	private long insert(String title, String syncId) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("description", "notes");
		v.put("_sync_id", syncId);
		v.put("dtstart", 1000L);
		v.put("dtend", 2000L);
		return ContentUris.parseId(cr.insert(Calendar.Events.CONTENT_URI, v));
	}

	@Test
	public void userChangesMarkDirtySyncWritesAndClearDirtyDoNot() {
		// a sync write: inserted, then cleared through the clear-dirty URI as SyncHandler does
		long id = insert("from server", "srv-1");
		cr.update(Uri.withAppendedPath(Calendar.Events.CLEAR_DIRTY_FLAG_URI, Long.toString(id)), null, null, null);
		assertEquals("0", column(id, "_sync_dirty"));
		assertEquals("0", column(id, "dirtyDescription"));

		// This update sets _sync_dirty to 0 itself and selects by server id, as a sync write does,
		// so the flag must stay cleared even though the title changes.
		ContentValues sync = new ContentValues();
		sync.put("_sync_dirty", "0");
		sync.put("title", "renamed on server");
		cr.update(Calendar.Events.CONTENT_URI, sync, "(Events._sync_id = ?)", new String[] {"srv-1"});
		assertEquals("0", column(id, "_sync_dirty"));

		// An update by row id without _sync_dirty counts as a user change: it sets _sync_dirty but
		// leaves dirtyDescription at 0 until the description itself changes.
		ContentValues user = new ContentValues();
		user.put("title", "renamed by user");
		cr.update(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id), user, null, null);
		assertEquals("1", column(id, "_sync_dirty"));
		assertEquals("0", column(id, "dirtyDescription"));
		user.put("description", "new notes");
		cr.update(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id), user, null, null);
		assertEquals("1", column(id, "dirtyDescription"));
	}

	@Test
	public void deletingAnEventLeavesATombstone() {
		long id = insert("meeting", "srv-2");
		ContentValues a = new ContentValues();
		a.put("event_id", id);
		a.put("attendeeEmail", "bob@example.com");
		cr.insert(Calendar.Attendees.CONTENT_URI, a);

		// Exactly one row is deleted; the event's server id then shows up in the deleted-events
		// view, and no attendee row for that event remains.
		assertEquals(1, cr.delete(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id), null, null));
		Cursor deleted = cr.query(Calendar.Events.DELETED_CONTENT_URI, new String[] {"_sync_id"}, null, null, null);
		assertTrue(deleted.moveToFirst());
		assertEquals("srv-2", deleted.getString(0));
		deleted.close();
		Cursor attendees = cr.query(Calendar.Attendees.CONTENT_URI, null, "event_id = ?", new String[] {Long.toString(id)}, null);
		assertFalse(attendees.moveToFirst());
		attendees.close();
	}

	@Test
	public void deletingAnEventTakesDownItsDueReminder() {
		// A daily series starting five minutes ahead with a 10-minute reminder has its reminder
		// due at once, so one notification is already posted when the insert returns.
		long id = LaunchActivityTest.addSeries(cr, "standup", System.currentTimeMillis() + 300000, "FREQ=DAILY");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		cr.delete(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id), null, null);
		assertEquals(0, shadowOf(nm).size());
	}
}
