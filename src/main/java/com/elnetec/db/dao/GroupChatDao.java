/*
 * Reads and writes group chat messages in the provider's group_message table, keyed by message id
 * and tagged with a room id, through a singleton holding the application's content resolver. save
 * stores a message with its translated body, getMessages maps a room's rows back to ChatMessage
 * objects newest first, and getUnreadCount reuses ChatDao.count to count and close its cursor.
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
 * Group chat messages in the "group_message" table of the app's content provider, per room id;
 * lists come newest first.
 */
public class GroupChatDao {

    private static final Uri MESSAGES = Uri.withAppendedPath(ContentProviderDB.CONTENT_URI, "group_message");

    private static GroupChatDao instance;

    private final ContentResolver resolver;

    private GroupChatDao(Context context) {
        // Keeps only the application's resolver, so the singleton holds no activity.
        resolver = context.getApplicationContext().getContentResolver();
    }

    public static synchronized GroupChatDao getInstance(Context context) {
        if (instance == null) {
            instance = new GroupChatDao(context);
        }
        return instance;
    }

    /** Inserts or replaces the message of the room (keyed by id). */
    public void save(String roomId, ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        // The room id comes from the caller, not from the message, so the same message object can
        // be filed under the given room.
        values.put("room_id", roomId);
        values.put("sender", message.getSender());
        values.put("receiver", message.getRecipient());
        values.put("body", message.getBody());
        values.put("translated_body", message.getTranslatedBody());
        values.put("status", message.getStatus());
        // Here the table's type column takes the message's getType, where ChatDao stores
        // getMediaType in its own table.
        values.put("type", message.getType());
        values.put("src_lang", message.getSourceLanguage());
        values.put("target_lang", message.getTargetLanguage());
        values.put("created_date", message.getTimestamp());
        values.put("modified_date", System.currentTimeMillis());
        resolver.insert(MESSAGES, values);
    }

    public void updateStatus(String roomId, String messageId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("modified_date", System.currentTimeMillis());
        // Matches on both room and message id, so a message id reused in another room is left
        // alone.
        resolver.update(MESSAGES, values, "room_id = ? AND id = ?", new String[]{roomId, messageId});
    }

    public List<ChatMessage> getMessages(String roomId) {
        List<ChatMessage> list = new ArrayList<>();
        // Newest first; rowid breaks ties between messages with the same created_date, later
        // stored first.
        Cursor cursor = resolver.query(MESSAGES, null, "room_id = ?", new String[]{roomId}, "created_date DESC, rowid DESC");
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                ChatMessage message = new ChatMessage();
                message.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                // getColumnIndexOrThrow makes the read fail with IllegalArgumentException if any
                // of these columns is missing.
                message.setRoomId(cursor.getString(cursor.getColumnIndexOrThrow("room_id")));
                message.setSender(cursor.getString(cursor.getColumnIndexOrThrow("sender")));
                message.setRecipient(cursor.getString(cursor.getColumnIndexOrThrow("receiver")));
                message.setBody(cursor.getString(cursor.getColumnIndexOrThrow("body")));
                message.setTranslatedBody(cursor.getString(cursor.getColumnIndexOrThrow("translated_body")));
                message.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                message.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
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

    /** The number of group messages from other users that the user has not read yet. */
    public int getUnreadCount(String userId) {
        // Counts across every room: any message whose sender is not the user and whose status
        // number is below STATUS_READ.
        Cursor cursor = resolver.query(MESSAGES, new String[]{"id"}, "sender != ? AND status < ?",
                new String[]{userId, String.valueOf(ChatMessage.STATUS_READ)}, null);
        return ChatDao.count(cursor);
    }

    /**
     * Deletes by message id alone, in whatever room the row is.
     */
    public void delete(String id) {
        resolver.delete(MESSAGES, "id = ?", new String[]{id});
    }

    public void clear() {
        resolver.delete(MESSAGES, null, null);
    }
}
