/*
 * Exposes one SQLite database through a content provider in which the last path segment of each
 * URI names the table to act on. As a result, insert, bulkInsert, query, update and delete can
 * reach any table by name, using selections supplied by the caller. The inner helper builds the
 * full version-22 schema on a fresh install. On an older install it runs, in ascending order,
 * every upgrade step whose threshold exceeds the stored version. The provider's onCreate builds
 * the helper and every other method assumes that has happened; the database itself opens on the
 * first read or write.
 */
package com.elnetec.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import core.external.engine.account.cache.UserCacheManager;

public class ContentProviderDB extends ContentProvider {

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.elnetec.database");

	private DatabaseHelper dbHelper;

	/**
	 * SQLiteOpenHelper calls onCreate when no database file exists and onUpgrade when the stored
	 * version is below DATABASE_VERSION. Both happen during the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "ElneTecDB";
		private SQLiteDatabase database;
		/**
		 * Raising this number runs onUpgrade on existing installs. A schema change has to go both
		 * into onCreate and into a new oldVersion < N block, so that fresh and upgraded databases
		 * end with the same tables.
		 */
		private static final int DATABASE_VERSION = 22;

		private DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

			String DATABASE_PATH = "/data/data/" + getContext()
					.getApplicationContext().getPackageName() + "/databases/";
		}

		@Override
		public synchronized void close() {
			if (database != null)
				database.close();

			super.close();
		}

		/**
		 * Builds every table at the current version in one pass. It runs only against a newly
		 * created database, so the plain CREATE TABLE statements without IF NOT EXISTS meet no
		 * existing tables. Column lists here have to match what onUpgrade produces for the same
		 * tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS message (" + "id"
					+ " varchar(255) primary key, " + "sender"
					+ " varchar(30), " + "receiver" + " varchar(30), "
					+ "body" + " text, " + "translated_body" + " integer, "
					+ "status" + " integer, " + "type" + " integer, "
					+ "src_lang" + " varchar(15), " + "target_lang"
					+ " varchar(15), " + "created_date" + " integer, "
					+ "modified_date" + " integer);";
			db.execSQL(sql);

			sql = "CREATE TABLE IF NOT EXISTS user ("
					+ "username varchar(25) primary key, "
					+ "phone varchar(25), "
					+ "firstName text, "
					+ "lastName text, "
					+ "email text, "
					+ "companyName text, "
					+ "jobTitle text, "
					+ "gender varchar(10), "
					+ "languageId varchar(5), "
					+ "languageCode varchar(5), "
					+ "languageName text, "
					+ "accent varchar(10), "
					+ "accentName text, "
					+ "countryName text, "
					+ "countryId varchar(10), "
					+ "mobileLanguageCode varchar(10), "
					+ "avatar text, "
					+ "birthday varchar(20), "
					+ "is_updated integer"
					+ ");";  
			db.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS group_message (" + "id"
					+ " varchar(255) primary key, " + "room_id"
					+ " varchar(255), " + "sender" + " varchar(30), "
					+ "receiver" + " varchar(30), " + "body" + " text, "
					+ "translated_body" + " text, " + "status" + " integer, "
					+ "type" + " integer, " + "src_lang"
					+ " varchar(15), " + "target_lang" + " varchar(15), "
					+ "created_date" + " integer, " + "modified_date"
					+ " integer " + ");";
			db.execSQL(sql);

			sql = "CREATE TABLE IF NOT EXISTS room_info (" + "room_name"
					+ " varchar(255) primary key, " + "room_natural_name"
					+ " text, " + "room_description" + " text, "
					+ "room_creationDate" + " integer, "
					+ "room_modificationDate" + " integer, "
					+ "leave_status" + " integer default 1, "
					+ "premium_type" + " integer default 0 "
					+ ");";
			db.execSQL(sql);
			
			sql = "CREATE TABLE qb_users ("
					+ "ID integer primary key autoincrement,"
					+ "userID integer,"
					+ "userLogin text,"
					+ "userPass text,"
					+ "userFullName text,"
					+ "userTag text" + ");";
			db.execSQL(sql);
			
			sql = "CREATE TABLE sticker_cat (id integer primary key,name text,thumb text);";
			db.execSQL(sql);
			
			sql = "CREATE TABLE sticker (id integer,cat_id integer,thumb text,name text,url text);";
			db.execSQL(sql);
			
			sql = "CREATE TABLE languages (id text primary key,code text,name text,mobile_language_code text);";
			db.execSQL(sql);
			
			sql = "CREATE TABLE accent (code text primary key,name text,language_id text);";
			db.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS instant_translation_message ("
					+ "id varchar(255) primary key, "
					+ "src_lang varchar(15), "
					+ "target_lang varchar(15), "
					+ "body text, "
					+ "translated_body integer, "
					+ "is_target integer default 0, "
					+ "created_date integer"
					+ ");";
			db.execSQL(sql);
			
			
			sql = "CREATE TABLE IF NOT EXISTS tweet ("
					+ "id varchar(255) primary key, "
					+ "sender varchar(30), "
					+ "username text, "
					+ "profile_picture text, "
					+ "body text, "
					+ "translated_body integer, "
					+ "status integer, "
					+ "type integer, "
					+ "is_liked integer, "
					+ "src_lang varchar(15), "
					+ "target_lang varchar(15), "
					+ "total_like integer, "
					+ "total_comment integer, "
					+ "created_date integer, " 
					+ "modified_date integer"
					+ ");";
			db.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS tweet_media ("
					+ "id integer primary key autoincrement, " 
					+ "tweet_id varchar(255), " 
					+ "path text, "
					+ "thumb text, " 
					+ "name text, " 
					+ "size integer" 
					+ ");";
			db.execSQL(sql);
			
		}

		/**
		 * Steps are keyed on oldVersion alone and run top to bottom, so an old install passes
		 * through every later step. For example, version 12 runs the blocks for 13, 14, 15, 16,
		 * 17, 19, 20, 21 and 22. Several steps drop and recreate tables, which discards their
		 * rows.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Only one branch of this pair runs: below 6 both message tables are rebuilt, while
			// versions 6 and 7 rebuild only group_message.
			if (oldVersion < 6) {
				db.execSQL("DROP TABLE IF EXISTS message");
				String sql = "CREATE TABLE IF NOT EXISTS message ("
						+ "id varchar(255) primary key, "
						+ "sender varchar(30), " + "receiver varchar(30), "
						+ "body text, " + "translated_body integer, "
						+ "status integer, " + "type integer, "
						+ "src_lang varchar(15), " + "target_lang varchar(15), "
						+ "created_date integer, " + "modified_date integer);";
				db.execSQL(sql);

				sql = "CREATE TABLE IF NOT EXISTS group_message (" + "id"
						+ " varchar(255) primary key, " + "room_id"
						+ " varchar(255), " + "sender" + " varchar(30), "
						+ "receiver" + " varchar(30), " + "body" + " text, "
						+ "translated_body" + " text, " 
						+ "status" + " integer, " + "type"
						+ " integer, " + "src_lang" + " varchar(15), "
						+ "target_lang" + " varchar(15), " + "created_date"
						+ " integer, " + "modified_date" + " integer " + ");";
				db.execSQL(sql);

			} else if (oldVersion < 8) {
				db.execSQL("DROP TABLE IF EXISTS group_message");
				String sql = "CREATE TABLE IF NOT EXISTS group_message ("
						+ "id" + " varchar(255) primary key, " + "room_id"
						+ " varchar(255), " + "sender" + " varchar(30), "
						+ "receiver" + " varchar(30), " + "body" + " text, "
						+ "translated_body" + " text, " + "status" + " integer, "
						+ "type" + " integer, " + "src_lang" + " varchar(15), "
						+ "target_lang" + " varchar(15), " + "created_date"
						+ " integer, " + "modified_date" + " integer " + ");";
				db.execSQL(sql);
			}

			// Below 7, room_info is created with both flag columns; versions 7 and 8 only gain
			// leave_status.
			if (oldVersion < 7) {
				db.execSQL("CREATE TABLE IF NOT EXISTS room_info ("
						+ "room_name varchar(255) primary key, "
						+ "room_natural_name text, " + "room_description text, "
						+ "room_creationDate integer, "
						+ "room_modificationDate integer, "
						+ "leave_status integer default 1, "
						+ "premium_type integer default 0 "
						+ ");");
			} else if (oldVersion < 9) {
				// The ALTER throws when the column already exists, and the empty catch lets the
				// upgrade carry on instead of aborting.
				try {
					db.execSQL("ALTER TABLE room_info ADD leave_status integer default 1");
				} catch (SQLiteException e) {
				}
			}

			// For any install below 10, this rebuilds message, user, group_message and room_info
			// from scratch, replacing what the earlier blocks did to them. For example, version 5
			// creates message in the first step and drops it again here.
			if (oldVersion < 10) {
				db.execSQL("DROP TABLE IF EXISTS message");
				db.execSQL("DROP TABLE IF EXISTS room_info");
				db.execSQL("DROP TABLE IF EXISTS group_message");
				db.execSQL("DROP TABLE IF EXISTS user");

				String sql = "CREATE TABLE IF NOT EXISTS message ("
						+ "id varchar(255) primary key, "
						+ "sender varchar(30), " + "receiver varchar(30), "
						+ "body text, " + "translated_body integer, "
						+ "status integer, " + "type integer, "
						+ "src_lang varchar(15), " + "target_lang varchar(15), "
						+ "created_date integer, " + "modified_date integer);";
				db.execSQL(sql);

				sql = "CREATE TABLE IF NOT EXISTS user ("
						+ "username varchar(25) primary key, "
						+ "phone varchar(25), "
						+ "firstName text, "
						+ "lastName text, "
						+ "email text, "
						+ "companyName text, "
						+ "jobTitle text, "
						+ "gender varchar(10), "
						+ "languageId varchar(5), "
						+ "languageCode varchar(5), "
						+ "languageName text, "
						+ "accent varchar(10), "
						+ "accentName text, "
						+ "countryName text, "
						+ "countryId varchar(10), "
						+ "mobileLanguageCode varchar(10), "
						+ "avatar text, "
						+ "birthday varchar(20), "
						+ "is_updated integer"
						+ ");"; 
				db.execSQL(sql);
				
				sql = "CREATE TABLE IF NOT EXISTS group_message (" + "id"
						+ " varchar(255) primary key, " + "room_id"
						+ " varchar(255), " + "sender" + " varchar(30), "
						+ "receiver" + " varchar(30), " + "body" + " text, "
						+ "translated_body" + " text, " + "status" + " integer, "
						+ "type" + " integer, " + "src_lang" + " varchar(15), "
						+ "target_lang" + " varchar(15), " + "created_date"
						+ " integer, " + "modified_date" + " integer " + ");";
				db.execSQL(sql);

				sql = "CREATE TABLE IF NOT EXISTS room_info (" + "room_name"
						+ " varchar(255) primary key, " + "room_natural_name"
						+ " text, " + "room_description" + " text, "
						+ "room_creationDate" + " integer, "
						+ "room_modificationDate" + " integer, "
						+ "leave_status" + " integer default 1, "
						+ "premium_type" + " integer default 0 "
						+ ");";
				db.execSQL(sql);
			}

			// An install below 10 already has premium_type from the rebuild above, so this ALTER
			// raises a duplicate-column error that the catch absorbs. Only version 10 actually
			// gains the column at this step.
			if (oldVersion < 11) {
				try {
					db.execSQL("ALTER TABLE room_info ADD premium_type integer default 0");
				} catch (SQLiteException e) {
				}
			}
			
			// qb_users is created without IF NOT EXISTS, which requires that it does not yet exist
			// at versions below 12.
			if (oldVersion < 12) {
				
				String sql = "CREATE TABLE qb_users ("
						+ "ID integer primary key autoincrement,"
						+ "userID integer,"
						+ "userLogin text,"
						+ "userPass text,"
						+ "userFullName text,"
						+ "userTag text" + ");";
				db.execSQL(sql);
				
			}
			
			if (oldVersion < 13) {
				
				db.execSQL("CREATE TABLE sticker_cat (id integer primary key,name text,thumb text);");
				db.execSQL("CREATE TABLE sticker (id integer,cat_id integer,thumb text,name text,url text);");
				
			}
			
			// Drops qb_users with its rows, recreates it empty and then clears the
			// UserCacheManager singleton in the same step.
			if (oldVersion < 14) {
				
				db.execSQL("DROP TABLE IF EXISTS qb_users");
				
				String sql = "CREATE TABLE qb_users ("
						+ "ID integer primary key autoincrement,"
						+ "userID integer,"
						+ "userLogin text,"
						+ "userPass text,"
						+ "userFullName text,"
						+ "userTag text" + ");";
				db.execSQL(sql);
				
				UserCacheManager.getInstance().clear();
				
			}
			
			// A user table rebuilt at step 10 in this same run already has is_updated, so the
			// ALTER throws there and the catch absorbs it.
			if (oldVersion < 15) {
				
				try {
					db.execSQL("ALTER TABLE user ADD is_updated integer default 0");
				} catch (SQLiteException e) {
				}
				
			}
			
			// Repeats the qb_users rebuild, this time clearing the cache before recreating the
			// table. An install below 14 therefore goes through both rebuilds.
			if (oldVersion < 16) {
				
				db.execSQL("DROP TABLE IF EXISTS qb_users");
				
				UserCacheManager.getInstance().clear();
				
				String sql = "CREATE TABLE qb_users ("
						+ "ID integer primary key autoincrement,"
						+ "userID integer,"
						+ "userLogin text,"
						+ "userPass text,"
						+ "userFullName text,"
						+ "userTag text" + ");";
				db.execSQL(sql);
				
			}
			
			if (oldVersion < 17) {
				
				String sql = "CREATE TABLE languages (id text primary key,code text,name text,mobile_language_code text);";
				db.execSQL(sql);
				
				sql = "CREATE TABLE accent (code text primary key,name text,language_id text);";
				db.execSQL(sql);
				
			}
			
			// No block is keyed on 18, so installs at 17 and at 18 both begin with this step.
			if (oldVersion < 19) {
				String sql = "CREATE TABLE IF NOT EXISTS instant_translation_message ("
						+ "id varchar(255) primary key, "
						+ "src_lang varchar(15), "
						+ "target_lang varchar(15), "
						+ "body text, "
						+ "translated_body integer, "
						+ "is_target integer default 0, "
						+ "created_date integer"
						+ ");";
				db.execSQL(sql);
			}
			
			if (oldVersion < 20) {
				
				String sql = "CREATE TABLE IF NOT EXISTS tweet ("
						+ "id varchar(255) primary key, "
						+ "sender varchar(30), "
						+ "username text, "
						+ "profile_picture text, "
						+ "body text, "
						+ "translated_body integer, "
						+ "status integer, "
						+ "type integer, "
						+ "is_liked integer, "
						+ "src_lang varchar(15), "
						+ "target_lang varchar(15), "
						+ "total_like integer, "
						+ "total_comment integer, "
						+ "created_date integer, " 
						+ "modified_date integer"
						+ ");";
				db.execSQL(sql);
				
			}
			
			if (oldVersion < 21) {
				String sql = "CREATE TABLE IF NOT EXISTS tweet_media ("
						+ "id integer primary key autoincrement, " 
						+ "tweet_id varchar(255), " 
						+ "path text, "
						+ "thumb text, " 
						+ "name text, " 
						+ "size integer" 
						+ ");";
				db.execSQL(sql);
			}
			// Drops tweet with its rows before recreating it. An install below 20 creates tweet at
			// step 20 and rebuilds it again here in the same run.
			if (oldVersion < 22) {
				db.execSQL("DROP TABLE IF EXISTS tweet");
				
				String sql = "CREATE TABLE IF NOT EXISTS tweet ("
						+ "id varchar(255) primary key, "
						+ "sender varchar(30), "
						+ "username text, "
						+ "profile_picture text, "
						+ "body text, "
						+ "translated_body integer, "
						+ "status integer, "
						+ "type integer, "
						+ "is_liked integer, "
						+ "src_lang varchar(15), "
						+ "target_lang varchar(15), "
						+ "total_like integer, "
						+ "total_comment integer, "
						+ "created_date integer, " 
						+ "modified_date integer"
						+ ");";
				db.execSQL(sql);
			}
		}
	}

	/**
	 * Maps a URI to a table by its last path segment: .../message gives "message", and
	 * .../group_message_lastmessage gives one of the names that query treats specially. The name
	 * is passed to SQLite unchanged, and Uri.getLastPathSegment returns null for a URI with no
	 * path.
	 */
	public String getTableName(Uri uri) {

		return uri.getLastPathSegment();

	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Counts only inserts that returned a row id rather than -1.
		int count = 0;
		SQLiteDatabase db = null;
		try {
			String tableName = getTableName(uri);
			db = dbHelper.getWritableDatabase();
			// All rows go into one transaction, so they commit together only if
			// setTransactionSuccessful is reached. With CONFLICT_REPLACE, a row whose primary key
			// already exists replaces the stored row instead of failing, so sending the same id
			// twice leaves one row.
			db.beginTransaction();
			final int numValues = values.length;
			// the first failed insert stops the loop and rolls the whole batch back
			for (int i = 0; i < numValues; i++) {
				if (db.insertWithOnConflict(tableName, null, values[i],
						SQLiteDatabase.CONFLICT_REPLACE) != -1) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			// db stays null when getWritableDatabase threw, and then there is no transaction to
			// end. Any exception before setTransactionSuccessful, including one from a null values
			// array, is swallowed by the catch above. endTransaction then rolls back while count
			// keeps the value it had reached. Unlike insert, no change notification is sent.
			if (db != null)
				try {
					db.endTransaction();
				} catch (Exception e) {
				}
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tableName = getTableName(uri);

		int deletedRecords;

		// Deletes rows in the named table that match the caller's selection, where a null
		// selection deletes every row. Returns the number removed and sends no change
		// notification.
		deletedRecords = dbHelper.getWritableDatabase().delete(tableName,
				selection, selectionArgs);

		return deletedRecords;

	}

	@Override
	public String getType(Uri uri) {

		// Returns the same string getTableName gives, not a MIME type.
		return getTableName(uri);

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName = getTableName(uri);

		// Single-row insert that follows the same replace-on-conflict rule as bulkInsert.
		long id = dbHelper.getWritableDatabase().insertWithOnConflict(
				tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// insertWithOnConflict returns -1 on failure, which falls through to the exception below.
		if (id > 0) {
			Uri _uri = ContentUris.withAppendedId(CONTENT_URI, id);
			getContext().getContentResolver().notifyChange(_uri, null);

			return _uri;
		}

		throw new SQLException("Failed to add a record into " + uri);
	}

	@Override
	public boolean onCreate() {

		// Builds the helper once. Constructing it neither opens nor upgrades the database; that
		// happens on the first getReadableDatabase or getWritableDatabase call in the methods
		// below.
		if (dbHelper == null) {

			dbHelper = new DatabaseHelper(getContext());

		}

		return dbHelper == null;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String tableName = getTableName(uri);

		// Other tables get a normal query with no grouping. In the raw branch, projection and
		// sortOrder are ignored and selectionArgs bind the placeholders in the caller's statement.
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// for the last-message paths the selection holds the complete SQL statement
		return (tableName.equals("message_lastmessage") || tableName
				.equals("group_message_lastmessage")) ? db.rawQuery(selection,
				selectionArgs) : db.query(tableName, projection, selection,
				selectionArgs, null, null, sortOrder);

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String tableName = getTableName(uri);

		int updatedRecords;

		// Updates matching rows in the named table and returns how many changed. A null selection
		// updates every row, and no change notification is sent.
		updatedRecords = dbHelper.getWritableDatabase().update(tableName,
				values, selection, selectionArgs);

		return updatedRecords;
	}

}
