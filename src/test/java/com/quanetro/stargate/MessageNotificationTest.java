/*
 * Tests of new-mail notifications without a server. Each test brackets its message inserts with
 * the mail handler's prepareForSync and syncComplete, as a sync would, after updating the inbox's
 * new-message count. One new message gives a notification that opens that message, and reading the
 * message clears it. Two new messages give a notification that opens the inbox list.
 */
package com.quanetro.stargate;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** New-mail notifications (RSNotificationManager): posted after a sync brings mail, cleared by reading. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {
	@Test
	public void newMailNotifiesAndReadingItClearsIt() throws Exception {
		MessageTestData d = new MessageTestData();
		ShadowNotificationManager nm = shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE));
		d.mail.prepareForSync();
		long id = d.message(d.inbox, "1:1", "Carol Chen <carol@example.com>", "Lunch moved", "Lunch.", 0);
		Folders.updateNewMessageCount(d.cr, d.db, d.inbox);	// as the engine does when the folder's sync ends
		d.mail.syncComplete(true);
		// Exactly one notification must be posted, and its content intent must open the reader on
		// that message's row id.
		assertEquals(1, nm.getAllNotifications().size());
		Notification n = nm.getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MessageTextView.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getLongExtra("_id", 0));

		Robolectric.buildActivity(MessageTextView.class, open).setup();
		// Advances the looper clock by 4 s so delayed work posted by the reader runs; the short
		// poll below allows for clearing that ends off the main thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// At most 20 waits of 50 ms, about one second, before the final check.
		for (int i = 0; i < 20 && !nm.getAllNotifications().isEmpty(); i++)
			Thread.sleep(50);
		assertTrue(nm.getAllNotifications().isEmpty());
	}

	@Test
	public void severalNewMessagesOpenTheList() {
		MessageTestData d = new MessageTestData();
		d.mail.prepareForSync();
		d.message(d.inbox, "1:1", "carol@example.com", "Lunch moved", "Lunch.", 0);
		d.message(d.inbox, "1:2", "bob@example.com", "Agenda", "Monday.", 0);
		Folders.updateNewMessageCount(d.cr, d.db, d.inbox);	// as the engine does when the folder's sync ends
		d.mail.syncComplete(true);
		Notification n = shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// With two new messages, the notification opens the list on the inbox instead of a single
		// message.
		assertEquals(StargateMessageList.class.getName(), open.getComponent().getClassName());
		assertEquals(d.inbox, open.getIntExtra("folder_id", 0));
	}
}
