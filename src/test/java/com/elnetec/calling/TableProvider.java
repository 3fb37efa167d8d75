/*
 * Backs a content authority with one in-memory SQLite table named t and registers it straight into
 * Robolectric's resolver, so the app's queries through that authority reach it. Every URI under
 * the authority maps to the same table.
 */
package com.elnetec.calling;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

/** One in-memory SQLite table served under an authority, standing for the phone's contacts or call log provider. */
class TableProvider extends ContentProvider {
	/**
	 * create(null) makes an in-memory database that lives only as long as this provider.
	 */
	private final SQLiteDatabase db = SQLiteDatabase.create(null);

	static void serve(String authority, String columns) {
		TableProvider p = new TableProvider();
		// An _id primary key is added ahead of the caller's columns, which are put into the SQL
		// exactly as given.
		p.db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, " + columns + ")");
		ShadowContentResolver.registerProviderInternal(authority, p);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		try {
			// The URI is ignored, so every path under the authority reads the same rows.
			return db.query("t", projection, selection, args, null, null, order);
		} catch (SQLiteException e) {
			return null; // a column this table lacks (e.g. a contact photo): nothing there
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the URI; SQLiteDatabase.insert returns -1 when the insert
		// fails, so the URI then ends in -1.
		return ContentUris.withAppendedId(uri, db.insert("t", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("t", selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("t", values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI.
		return null;
	}
}
