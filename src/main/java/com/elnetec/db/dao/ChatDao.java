/*
 * Reads and writes one-to-one chat messages in the provider's message table through a singleton
 * that keeps the application's content resolver. save and updateStatus write rows; the list
 * methods all go through query, which maps each cursor row back to a ChatMessage, and the count
 * methods go through the static count helper, which GroupChatDao also uses. Ordering by
 * created_date and then rowid keeps results stable when timestamps tie.
 */
package com.elnetec.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elnetec.db.ContentProviderDB;
import com.elnetec.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One-to-one chat messages in the "message" table of the app's content provider. Sender and
 * receiver are user ids; lists come newest first (the later stored first when two share a time).
 */
public class ChatDao {

    private static final Uri MESSAGES = Uri.withAppendedPath(ContentProviderDB.CONTENT_URI, "message");
    /**
     * Matches every message in which the user is sender or receiver, whoever the other party is;
     * each use passes the user id twice, once per placeholder.
     */
    private static final String BETWEEN = "(sender = ? OR receiver = ?)";

    private static ChatDao instance;

    private final ContentResolver resolver;

    private ChatDao(Context context) {
        // Keeps only the application's resolver, so no activity context is held by the singleton.
        resolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * The first caller's context is the one used; later contexts are ignored.
     */
    public static synchronized ChatDao getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDao(context);
        }
        return instance;
    }

    /** Inserts or replaces the message (keyed by id). */
    public void save(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        values.put("sender", message.getSender());
        values.put("receiver", message.getRecipient());
        values.put("body", message.getBody());
        values.put("status", message.getStatus());
        // The message's media type is stored in the table's type column.
        values.put("type", message.getMediaType());
        values.put("src_lang", message.getSourceLanguage());
        values.put("target_lang", message.getTargetLanguage());
        values.put("created_date", message.getTimestamp());
        // modified_date is the time of writing, while created_date holds the message's own
        // timestamp.
        values.put("modified_date", System.currentTimeMillis());
        resolver.insert(MESSAGES, values);
    }

    public void updateStatus(String id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("modified_date", System.currentTimeMillis());
        resolver.update(MESSAGES, values, "id = ?", new String[]{id});
    }

    /** Up to limit messages with the user, older than before (no bound when 0), skipping offset. */
    public List<ChatMessage> getMessages(String userId, long before, int offset, int limit) {
        // A positive before pages backwards from that time; 0 or less applies no time bound. With
        // limit 20 and offset 40 the call returns the 41st to 60th newest matching rows.
        if (before > 0) {
            // Limit and offset are appended to the sort order because the resolver query has no
            // separate parameters for them.
            return query(BETWEEN + " AND created_date < ?", new String[]{userId, userId, String.valueOf(before)},
                    "created_date DESC, rowid DESC LIMIT " + limit + " OFFSET " + offset);
        }
        return query(BETWEEN, new String[]{userId, userId}, "created_date DESC, rowid DESC LIMIT " + limit + " OFFSET " + offset);
    }

    /** The messages with the user newer than since. */
    public List<ChatMessage> getMessagesSince(String userId, long since) {
        // Strictly newer: a message stamped exactly at since is not returned.
        return query(BETWEEN + " AND created_date > ?", new String[]{userId, userId, String.valueOf(since)},
                "created_date DESC, rowid DESC");
    }

    /** Every stored message, newest first. */
    public List<ChatMessage> getAllMessages() {
        return query(null, null, "created_date DESC, rowid DESC");
    }

    public List<ChatMessage> getAllMessages(String userId) {
        return query(BETWEEN, new String[]{userId, userId}, "created_date DESC, rowid DESC");
    }

    /** The number of messages received by the user that are not read yet. */
    public int getUnreadCount(String userId) {
        // Counts messages to the user whose status number is below STATUS_READ; only the id column
        // is requested since just the row count matters.
        Cursor cursor = resolver.query(MESSAGES, new String[]{"id"}, "receiver = ? AND status < ?",
                new String[]{userId, String.valueOf(ChatMessage.STATUS_READ)}, null);
        return count(cursor);
    }

    public boolean hasChats() {
        // Needs only one row to answer, so the sort order carries LIMIT 1.
        Cursor cursor = resolver.query(MESSAGES, new String[]{"id"}, null, null, "created_date DESC LIMIT 1");
        return count(cursor) > 0;
    }

    public void delete(String id) {
        resolver.delete(MESSAGES, "id = ?", new String[]{id});
    }

    public void clear() {
        resolver.delete(MESSAGES, null, null);
    }

    /** The number of rows of the cursor (0 when there is none), closing it. */
    static int count(Cursor cursor) {
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private List<ChatMessage> query(String selection, String[] args, String order) {
        List<ChatMessage> list = new ArrayList<>();
        // A null projection asks for all columns, which the mapping below reads by name.
        Cursor cursor = resolver.query(MESSAGES, null, selection, args, order);
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                ChatMessage message = new ChatMessage();
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
                // so a table lacking any of these columns makes the query fail instead of
                // returning partial messages.
                message.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                message.setSender(cursor.getString(cursor.getColumnIndexOrThrow("sender")));
                message.setRecipient(cursor.getString(cursor.getColumnIndexOrThrow("receiver")));
                message.setBody(cursor.getString(cursor.getColumnIndexOrThrow("body")));
                message.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                message.setMediaType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                message.setSourceLanguage(cursor.getString(cursor.getColumnIndexOrThrow("src_lang")));
                message.setTargetLanguage(cursor.getString(cursor.getColumnIndexOrThrow("target_lang")));
                message.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("created_date")));
                list.add(message);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
