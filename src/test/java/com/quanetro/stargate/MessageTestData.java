package com.quanetro.stargate;

import android.content.ContentResolver;
import android.os.Environment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The state the mail screens' tests start from: a finished first use, the folders a folder sync
 * leaves (inbox, drafts, trash, sent, outbox, local drafts, a user folder "Projects") and
 * messages in the app's own mail database, written as the engine writes them.
 */
class MessageTestData {
	StargateApp app;
	ContentResolver cr;
	MessageDbAdapter db;
	int inbox, drafts, trash, sent, outbox, localDrafts, projects;

	MessageTestData() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		app = (StargateApp) RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		app.getSharedPreferences("StargatePrefs", 0).edit()
				.putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
				.putString("server_preference", "127.0.0.1:1")
				.putBoolean("ssl_preference", false)
				.putString("user_name_preference", "alice")
				.putString("password_preference", "alice-pass")
				.putString("fodler_sync_key", "1")
				.putBoolean("build_folder_structure", false)
				.putInt("ShowWhatsNewDialog", 0)
				.commit();
		inbox = folder("Inbox", "1", 2, "0");
		drafts = folder("Drafts", "2", 3, "0");
		trash = folder("Deleted Items", "3", 4, "0");
		sent = folder("Sent Items", "4", 5, "0");
		outbox = folder("Outbox", "5", 6, "0");
		localDrafts = folder("Drafts", "local", 1001, "0");
		projects = folder("Projects", "9", 12, "1");
		db = app.getMessageDb();
		mail = mail();
	}

	private int folder(String name, String id, int type, String parent) {
		Folders.addFolder(cr, name, id, "1", type, parent, 1);
		return Folders.getRowIdByExchangeId(cr, id);
	}

	/** A message stored the way the sync engine stores one (EASEmailManager.insertEmail). */
	long message(int folder, String exchangeId, String from, String subject, String body, int flags) {
		EASEmail e = new EASEmail();
		e.setExchangeId(exchangeId);
		e.setFromAddr(from);
		e.setToAddr("alice@example.com");
		e.setSubject(subject);
		e.setThreadTopic(subject);
		e.setMessageBody(body);
		e.setDate(new java.util.Date());
		e.setImportance(1);
		e.setFlags(flags);
		e.setParentFolderRow(folder);
		return mail.insertEmail(e);
	}

	/** The engine's mail writer for one sync (it counts the new mail for the notification). */
	EASEmailManager mail;

	EASEmailManager mail() {
		return new EASEmailManager(1, app, app.getLog());
	}
}
