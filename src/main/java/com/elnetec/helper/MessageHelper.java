/*
 * Keeps a process-wide singleton over one SQLite table. init must run before insert or markRead,
 * while the query methods answer empty or 0 until it has. Every public method is synchronized on
 * the singleton, so calls from different threads run one at a time. Every query filters on both
 * kcid and type, so each account and box sees only its own rows.
 */
package com.elnetec.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnetec.data.MessageData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the messages of the message centre per account (kcid) in a local database. A message
 * has a category (the centre groups by it) and a type (the box it belongs to, e.g. "center").
 */
public class MessageHelper {
	private static final String DB_NAME = "messages.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "message";

	private static MessageHelper instance;
	private SQLiteOpenHelper dbHelper;

	public static synchronized MessageHelper getInstance() {
		if (instance == null) {
			instance = new MessageHelper();
		}
		return instance;
	}

	/**
	 * Only the open helper is built here; the database file and the table are created on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public void init(Context context) {
		dbHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// read defaults to 0, so a row counts as unread unless it was inserted with read
				// set to true or marked read later.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, kcid TEXT,"
						+ " category TEXT, type TEXT, title TEXT, content TEXT, action TEXT, data3 TEXT,"
						+ " time INTEGER, read INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** Saves the message for the account in the box type; returns its row id. */
	public synchronized long insert(String kcid, String type, MessageData md) {
		ContentValues values = new ContentValues();
		values.put("kcid", kcid);
		values.put("category", md.category);
		values.put("type", type);
		values.put("title", md.title);
		values.put("content", md.content);
		values.put("action", md.action);
		values.put("data3", md.data3);
		values.put("time", md.time);
		values.put("read", md.read ? 1 : 0);
		// SQLiteDatabase.insert returns -1 on failure, and that value is then stored in md.id and
		// returned.
		md.id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
		md.kcid = kcid;
		md.type = type;
		return md.id;
	}

	/** The newest message of each category of the box, newest category first. */
	public synchronized List<MessageData> queryGroup(String kcid, String type) {
		List<MessageData> list = new ArrayList<MessageData>();
		if (dbHelper == null) {
			return list;
		}
		// For each category the subquery picks the row with the highest _id, which is the last one
		// inserted rather than the one with the latest time. Rows with ids 4 at time 200 and 7 at
		// time 100 in one category yield row 7. The groups are then ordered by time.
		Cursor c = dbHelper.getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE + " m WHERE kcid = ? AND type = ? AND _id = (SELECT MAX(_id) FROM "
						+ TABLE + " WHERE kcid = m.kcid AND type = m.type AND category = m.category)"
						+ " ORDER BY time DESC", new String[] { String.valueOf(kcid), type });
		try {
			while (c.moveToNext()) {
				list.add(read(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** All messages of one category of the box, newest first. */
	public synchronized List<MessageData> queryCategory(String kcid, String category, String type) {
		List<MessageData> list = new ArrayList<MessageData>();
		if (dbHelper == null) {
			return list;
		}
		// String.valueOf turns a null kcid into the text "null", which is then matched literally.
		Cursor c = dbHelper.getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE + " WHERE kcid = ? AND category = ? AND type = ? ORDER BY time DESC",
				new String[] { String.valueOf(kcid), category, type });
		try {
			while (c.moveToNext()) {
				list.add(read(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized int queryUnreadCount(String kcid, String category, String type) {
		if (dbHelper == null) {
			return 0;
		}
		Cursor c = dbHelper.getReadableDatabase().rawQuery(
				"SELECT COUNT(*) FROM " + TABLE + " WHERE kcid = ? AND category = ? AND type = ? AND read = 0",
				new String[] { String.valueOf(kcid), category, type });
		try {
			// COUNT always yields one row, so the moveToFirst check only guards the cursor access.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** Marks every message of the category read. */
	public synchronized void markRead(String kcid, String category, String type) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// Every row of the category in that box is updated, including ones already read, and the
		// returned row count is ignored.
		dbHelper.getWritableDatabase().update(TABLE, values, "kcid = ? AND category = ? AND type = ?",
				new String[] { String.valueOf(kcid), category, type });
	}

	private MessageData read(Cursor c) {
		MessageData md = new MessageData();
		// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
		// cursor; SELECT * supplies them all.
		md.id = c.getLong(c.getColumnIndexOrThrow("_id"));
		md.kcid = c.getString(c.getColumnIndexOrThrow("kcid"));
		md.category = c.getString(c.getColumnIndexOrThrow("category"));
		md.type = c.getString(c.getColumnIndexOrThrow("type"));
		md.title = c.getString(c.getColumnIndexOrThrow("title"));
		md.content = c.getString(c.getColumnIndexOrThrow("content"));
		md.action = c.getString(c.getColumnIndexOrThrow("action"));
		md.data3 = c.getString(c.getColumnIndexOrThrow("data3"));
		md.time = c.getLong(c.getColumnIndexOrThrow("time"));
		md.read = c.getInt(c.getColumnIndexOrThrow("read")) != 0;
		return md;
	}
}
