/*
 * Keeps contacts in its own SQLite file with one contact per raw contact, so a contact id equals
 * its raw contact id; the platform provider instead aggregates several raw contacts into one
 * contact.
 */
package com.quanetro.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Stand-in for the host's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts, their data rows, groups and account settings kept in SQLite. It answers the
 * URIs this app uses: raw_contacts[/#[/entity|/data]], data[/#], data/emails[/filter/*],
 * contacts/#/photo, contacts/lookup/KEY/#, groups[/#] and settings, plus batches with back
 * references; and, as the host does for the legacy API (android.provider.Contacts, authority
 * "contacts"), contact_methods (_id, person, kind 1 email / 2 postal, data, name) from the same rows. Each raw contact is its own aggregate contact (contact_id = raw contact id). A delete
 * without caller_is_syncadapter only flags the raw contact deleted and dirty, as the host does;
 * changes from other callers mark the raw contact dirty. Register it for the authority, e.g.
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY + ";contacts").
 */
public class ContactsProviderStandIn extends ContentProvider {

	private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, RAW_CONTACT_ENTITY = 3, RAW_CONTACT_DATA = 4,
			DATA = 5, DATA_ID = 6, EMAILS = 7, EMAILS_FILTER = 8, CONTACT_PHOTO = 9, CONTACT_LOOKUP = 10,
			GROUPS = 11, GROUP = 12, SETTINGS = 13, CONTACT_METHODS = 14;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(a, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
		MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACT_DATA);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "data/emails/filter/*", EMAILS_FILTER);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUP);
		MATCHER.addURI(a, "settings", SETTINGS);
		MATCHER.addURI("contacts", "contact_methods", CONTACT_METHODS);
	}

	private static final String NAME_TYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	private static final String EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
	private static final String POSTAL_TYPE = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
	private static final String PHOTO_TYPE = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
	private static final String DATA_COLUMNS = "d.mimetype, d.is_primary, d.is_super_primary, d.data_version,"
			+ " d.data1, d.data2, d.data3, d.data4, d.data5, d.data6, d.data7, d.data8, d.data9, d.data10,"
			+ " d.data11, d.data12, d.data13, d.data14, d.data15";
	private static final String RAW_COLUMNS = "r.contact_id, r.account_name, r.account_type, r.sourceid, r.deleted,"
			+ " r.dirty, r.version, r.sync1, r.sync2, r.sync3, r.sync4, r.lookup, r.display_name";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "contacts_standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " account_type TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL"
						+ " DEFAULT 0, version INTEGER NOT NULL DEFAULT 1, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
						+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL"
						+ " DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0, data1, data2, data3, data4, data5, data6,"
						+ " data7, data8, data9, data10, data11, data12, data13, data14, data15 BLOB)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
						+ " sourceid TEXT, title TEXT, notes TEXT, system_id TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
						+ " dirty INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0,"
						+ " should_sync INTEGER NOT NULL DEFAULT 1, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
				db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER NOT NULL"
						+ " DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1, UNIQUE (account_name, account_type))");
				// The lookup here is just the id as text, and display_name is only the newest
				// structured name's data1, null without one. The platform provider derives an
				// opaque lookup key and falls back to other data, such as an email address, for
				// the display name.
				db.execSQL("CREATE VIEW view_raw_contacts AS SELECT raw_contacts.*, _id AS contact_id,"
						+ " CAST(_id AS TEXT) AS lookup, (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id"
						+ " AND mimetype = '" + NAME_TYPE + "' ORDER BY _id DESC LIMIT 1) AS display_name FROM raw_contacts");
				db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, " + DATA_COLUMNS
						+ ", " + RAW_COLUMNS + " FROM data d JOIN view_raw_contacts r ON d.raw_contact_id = r._id");
				db.execSQL("CREATE VIEW view_entities AS SELECT r._id AS _id, d._id AS data_id, " + DATA_COLUMNS + ", "
						+ RAW_COLUMNS + " FROM view_raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
				db.execSQL("CREATE VIEW view_contact_methods AS SELECT d._id AS _id, d.raw_contact_id AS person, CASE d.mimetype"
						+ " WHEN '" + EMAIL_TYPE + "' THEN 1 ELSE 2 END AS kind, d.data1 AS data, r.display_name AS name FROM data d"
						+ " JOIN view_raw_contacts r ON d.raw_contact_id = r._id WHERE r.deleted = 0 AND d.mimetype IN ('"
						+ EMAIL_TYPE + "', '" + POSTAL_TYPE + "')");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS: return ContactsContract.RawContacts.CONTENT_TYPE;
			case RAW_CONTACT: return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
			case CONTACT_LOOKUP: return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
			case DATA: case EMAILS: case EMAILS_FILTER: return ContactsContract.Data.CONTENT_TYPE;
			case DATA_ID: return mimetypeOf(ContentUris.parseId(uri));
			// Groups, settings, entity and photo URIs give null here; the platform provider
			// returns a MIME type for groups.
			default: return null;
		}
	}

	private String mimetypeOf(long dataId) {
		Cursor c = mHelper.getReadableDatabase().rawQuery("SELECT mimetype FROM data WHERE _id = ?",
				new String[] { String.valueOf(dataId) });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static String and(String where, String more) {
		return where == null || where.length() == 0 ? more : "(" + where + ") AND (" + more + ")";
	}

	private static String[] plus(String[] args, String... more) {
		int n = args == null ? 0 : args.length;
		String[] all = new String[n + more.length];
		for (int i = 0; i < n; i++) {
			all[i] = args[i];
		}
		System.arraycopy(more, 0, all, n, more.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String table;
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				table = "view_raw_contacts";
				break;
			case RAW_CONTACT:
				table = "view_raw_contacts";
				selection = and(selection, "_id = ?");
				selectionArgs = plus(selectionArgs, uri.getPathSegments().get(1));
				break;
			case RAW_CONTACT_ENTITY:
				table = "view_entities";
				selection = and(selection, "_id = ?");
				selectionArgs = plus(selectionArgs, uri.getPathSegments().get(1));
				break;
			case RAW_CONTACT_DATA:
				table = "view_data";
				selection = and(selection, "raw_contact_id = ?");
				selectionArgs = plus(selectionArgs, uri.getPathSegments().get(1));
				break;
			case DATA:
				table = "view_data";
				break;
			case DATA_ID:
				table = "view_data";
				selection = and(selection, "_id = ?");
				selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
				break;
			case EMAILS:
				table = "view_data";
				selection = and(selection, "mimetype = ?");
				selectionArgs = plus(selectionArgs, EMAIL_TYPE);
				break;
			case EMAILS_FILTER: {
				// Names or addresses starting with the text, or a later word of the name doing so.
				String q = uri.getLastPathSegment();
				table = "view_data";
				selection = and(selection, "mimetype = ? AND deleted = 0 AND (data1 LIKE ? OR display_name LIKE ?"
						+ " OR display_name LIKE ?)");
				selectionArgs = plus(selectionArgs, EMAIL_TYPE, q + "%", q + "%", "% " + q + "%");
				break;
			}
			case CONTACT_PHOTO:
				table = "view_data";
				selection = and(selection, "raw_contact_id = ? AND mimetype = ?");
				selectionArgs = plus(selectionArgs, uri.getPathSegments().get(1), PHOTO_TYPE);
				break;
			// The lookup key segment is ignored and only the trailing id is matched, against the
			// raw contact row. The platform provider resolves the key and returns the aggregated
			// contact row.
			case CONTACT_LOOKUP:
				table = "view_raw_contacts";
				selection = and(selection, "_id = ? AND deleted = 0");
				selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
				break;
			case GROUPS:
				table = "groups";
				break;
			case GROUP:
				table = "groups";
				selection = and(selection, "_id = ?");
				selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
				break;
			case SETTINGS:
				table = "settings";
				break;
			case CONTACT_METHODS:
				table = "view_contact_methods";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder == null && !"settings".equals(table) ? "_id" : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	private static boolean isSyncAdapter(Uri uri) {
		return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
	}

	/** Marks the raw contacts that own the data rows matched by where dirty (and bumps their version). */
	private void markDirty(SQLiteDatabase db, Uri uri, String rawWhere, String[] args) {
		db.execSQL("UPDATE raw_contacts SET version = version + 1" + (isSyncAdapter(uri) ? "" : ", dirty = 1")
				+ " WHERE " + rawWhere, args == null ? new String[0] : args);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Uri result;
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS: {
				ContentValues v = new ContentValues(values);
				if (!isSyncAdapter(uri)) {
					v.put("dirty", 1);
				}
				result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, v));
				break;
			}
			case DATA:
			case RAW_CONTACT_DATA: {
				ContentValues v = new ContentValues(values);
				if (MATCHER.match(uri) == RAW_CONTACT_DATA) {
					v.put("raw_contact_id", uri.getPathSegments().get(1));
				}
				long id = db.insertOrThrow("data", null, v);
				markDirty(db, uri, "_id = ?", new String[] { v.getAsString("raw_contact_id") });
				result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
				break;
			}
			case GROUPS:
				// No dirty flag is set here for an insert by a caller that is not a sync adapter,
				// unlike the platform provider, which marks such a group dirty.
				result = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insertOrThrow("groups", null, values));
				break;
			case SETTINGS:
				db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				result = ContactsContract.Settings.CONTENT_URI;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (MATCHER.match(uri)) {
			case RAW_CONTACT:
				selection = and(selection, "_id = ?");
				selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
				// fall through
			case RAW_CONTACTS: {
				ContentValues v = new ContentValues(values);
				if (!isSyncAdapter(uri) && !v.containsKey("dirty")) {
					v.put("dirty", 1);
				}
				// The version is not raised here when a raw contact row is updated, while the
				// platform provider raises it on every change to the row.
				count = db.update("raw_contacts", v, selection, selectionArgs);
				break;
			}
			case DATA_ID:
				selection = and(selection, "_id = ?");
				selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
				// fall through
			case DATA:
				markDirty(db, uri, "_id IN (SELECT raw_contact_id FROM data WHERE " + (selection == null ? "1" : selection) + ")",
						selectionArgs);
				count = db.update("data", values, selection, selectionArgs);
				break;
			case GROUP:
				selection = and(selection, "_id = ?");
				selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
				// fall through
			case GROUPS:
				count = db.update("groups", values, selection, selectionArgs);
				break;
			case SETTINGS:
				count = db.update("settings", values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (MATCHER.match(uri)) {
			case RAW_CONTACT:
				selection = and(selection, "_id = ?");
				selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
				// fall through
			case RAW_CONTACTS:
				if (isSyncAdapter(uri)) {
					String where = selection == null ? "1" : selection;
					db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")",
							selectionArgs == null ? new String[0] : selectionArgs);
					count = db.delete("raw_contacts", selection, selectionArgs);
				} else {
					ContentValues v = new ContentValues();
					v.put("deleted", 1);
					v.put("dirty", 1);
					count = db.update("raw_contacts", v, selection, selectionArgs);
				}
				break;
			case DATA_ID:
				selection = and(selection, "_id = ?");
				selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
				// fall through
			case DATA:
				markDirty(db, uri, "_id IN (SELECT raw_contact_id FROM data WHERE " + (selection == null ? "1" : selection) + ")",
						selectionArgs);
				count = db.delete("data", selection, selectionArgs);
				break;
			case GROUP:
				selection = and(selection, "_id = ?");
				selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
				// fall through
			case GROUPS:
				// Groups are always removed outright here; the platform provider only flags a
				// group deleted and dirty when the caller is not a sync adapter.
				count = db.delete("groups", selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return count;
	}

	/** All operations in one transaction; back references resolve against earlier results. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The host notifies the authority's root, which reaches every observer under it; Robolectric
	 * hands a change only to observers of that URI or its ancestors, so raw_contacts (what the app
	 * observes) is notified too.
	 */
	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
		getContext().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null, false);
	}
}
