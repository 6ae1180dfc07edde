/*
 * Fakes the contacts and call log providers with one in-memory SQLite store. install() creates the
 * tables and a rows view that joins each data row to its contact, then registers this class under
 * both authorities. Both instances read the shared static db, which the static helpers fill, so
 * install() must run before any helper or query, and each call starts from empty tables. query()
 * picks a table and an extra condition from the URI's first path segment, and every insert lands
 * in calls.
 */
package com.pelvara.awaaz;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The phone's address book and call log for tests: an in-memory SQLite store served under the
 * contacts and call log authorities, answering the URIs the app queries.
 */
public class TestProviders extends ContentProvider {

	/**
	 * Static so both registered instances and the helpers see one store; null until install().
	 */
	static SQLiteDatabase db;

	/** Registers both providers with an empty store. */
	public static void install() {
		// create(null) opens a database held only in memory, so replacing it drops everything
		// stored before.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, times_contacted INTEGER, profile INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
		db.execSQL("CREATE VIEW rows AS SELECT data._id, contact_id, mimetype, data1, display_name, times_contacted FROM data JOIN contacts ON contacts._id = contact_id");
		for (String authority : new String[] { "com.android.contacts", "call_log" }) {
			ProviderInfo info = new ProviderInfo();
			info.authority = authority;
			Robolectric.buildContentProvider(TestProviders.class).create(info);
		}
	}

	/** Adds a contact with the given phone numbers; returns its id. */
	public static long addContact(String name, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
		contact.put("times_contacted", 0);
		long id = db.insert("contacts", null, contact);
		for (String number : numbers)
			addData(id, "vnd.android.cursor.item/phone_v2", number);
		return id;
	}

	public static void addEmail(long contactId, String email) {
		addData(contactId, "vnd.android.cursor.item/email_v2", email);
	}

	/** The phone owner's profile name. */
	public static void setOwner(String name) {
		// profile = 1 marks the owner; addContact leaves profile NULL, which is what contacts
		// queries keep and profile queries skip.
		db.execSQL("INSERT INTO contacts (display_name, profile) VALUES (?, 1)", new Object[] { name });
	}

	private static void addData(long contactId, String mimetype, String value) {
		ContentValues data = new ContentValues();
		data.put("contact_id", contactId);
		data.put("mimetype", mimetype);
		data.put("data1", value);
		db.insert("data", null, data);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		String where = selection;
		String table = "rows";
		String kind = path.get(0);
		if (kind.equals("calls")) {
			table = "calls";
		} else if (kind.equals("profile")) {
			// The profile query drops the caller's selection and returns only the owner row.
			table = "contacts";
			where = "profile = 1";
		} else if (kind.equals("contacts")) {
			// A longer contacts path, such as a contact's photo, gets an empty cursor with the
			// requested columns.
			if (path.size() > 1)
				return new MatrixCursor(projection); // no photos
			table = "contacts";
			where = and("profile IS NULL", selection);
		} else if (kind.equals("phone_lookup")) {
			// Non-digits are stripped first, so phone_lookup/+1 (555) 1234 looks up 15551234.
			return lookup(path.get(1).replaceAll("[^0-9]", ""));
		} else if (path.size() > 1 && path.get(1).equals("phones")) {
			where = and("mimetype = 'vnd.android.cursor.item/phone_v2'", selection);
		} else if (path.size() > 1 && path.get(1).equals("emails")) {
			where = and("mimetype = 'vnd.android.cursor.item/email_v2'", selection);
			if (path.size() > 2)
				where = and("_id = " + Long.parseLong(path.get(2)), where);
		}
		return db.query(table, projection, where, args, null, null, sort);
	}

	/** Contacts one of whose numbers ends with the digits asked for, or the other way round. */
	private static Cursor lookup(String digits) {
		MatrixCursor result = new MatrixCursor(new String[] { "_id", "display_name" });
		Cursor rows = db.rawQuery("SELECT contact_id, display_name, data1 FROM rows WHERE mimetype = ?",
				new String[] { "vnd.android.cursor.item/phone_v2" });
		while (rows.moveToNext()) {
			String stored = rows.getString(2).replaceAll("[^0-9]", "");
			// Either number may be the longer one: looking up 5551234 matches a stored +1 555 1234
			// (15551234), and the reverse also matches; empty sides are excluded because any
			// string ends with one. A contact matched by two of its numbers appears twice.
			if (!digits.isEmpty() && !stored.isEmpty() && (stored.endsWith(digits) || digits.endsWith(stored))) {
				result.addRow(new Object[] { rows.getLong(0), rows.getString(1) });
			}
		}
		rows.close();
		return result;
	}

	private static String and(String a, String b) {
		// The caller's selection goes in parentheses so an OR in it cannot loosen the fixed
		// condition; a null selection leaves the condition alone.
		return b == null ? a : a + " AND (" + b + ")";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, Long.toString(db.insert("calls", null, values)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
