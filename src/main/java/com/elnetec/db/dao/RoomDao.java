/*
 * Keeps the group chats the user belongs or belonged to in the provider's room_info table through
 * a singleton holding the application's content resolver. insert writes a whole ChatRoom,
 * updateRoom changes a few fields or creates the row when missing, and insertMessage records a
 * state change while keeping the stored description. Reads go through query, which maps rows to
 * ChatRoom objects most recently changed first; room jids are cut down to the bare room id before
 * any lookup or update.
 */
package com.elnetec.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.elnetec.db.ContentProviderDB;
import com.elnetec.model.ChatRoom;

import java.util.ArrayList;
import java.util.List;

/**
 * The group chats the user is (or was) in, kept in the "room_info" table of the app's content
 * provider: room id (room_name), name, description, times, state (leave_status: 0 joined, 1 left)
 * and premium type.
 */
public class RoomDao {

    private static final Uri ROOMS = Uri.withAppendedPath(ContentProviderDB.CONTENT_URI, "room_info");

    private static RoomDao instance;

    private final ContentResolver resolver;

    private RoomDao(Context context) {
        resolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * Synchronized lazy singleton; the first caller's context is the one kept.
     */
    public static synchronized RoomDao getInstance(Context context) {
        if (instance == null) {
            instance = new RoomDao(context);
        }
        return instance;
    }

    /** Inserts or replaces the room with the given state (0 joined, 1 left). */
    public void insert(ChatRoom room, int state) {
        ContentValues values = new ContentValues();
        values.put("room_name", room.getId());
        values.put("room_natural_name", room.getName());
        values.put("room_description", room.getDescription());
        values.put("room_creationDate", room.getCreatedAt());
        // A room without a positive update time gets the current time, so it still sorts among the
        // recently changed rooms.
        values.put("room_modificationDate", room.getUpdatedAt() > 0 ? room.getUpdatedAt() : System.currentTimeMillis());
        values.put("leave_status", state);
        values.put("premium_type", room.getType());
        resolver.insert(ROOMS, values);
    }

    /** Writes the room's name, state and description, adding the room when it is not stored yet. */
    public void updateRoom(String roomId, String name, int state, String description) {
        ContentValues values = new ContentValues();
        values.put("room_natural_name", name);
        values.put("leave_status", state);
        values.put("room_description", description);
        values.put("room_modificationDate", System.currentTimeMillis());
        if (resolver.update(ROOMS, values, "room_name = ?", new String[]{toRoomId(roomId)}) == 0) {
            values.put("room_name", toRoomId(roomId));
            values.put("room_creationDate", System.currentTimeMillis());
            resolver.insert(ROOMS, values);
        }
    }

    /**
     * Records a change of the room's state (e.g. 1 when the user left) with its name. The owner's
     * jid is not kept: room_info has no column for it.
     */
    public void insertMessage(String roomId, String name, int state, String owner) {
        // The stored description is read first and written back, so only name, state and
        // modification time change; a room not yet stored gets a null description.
        updateRoom(roomId, name, state, findDescription(roomId));
    }

    /** The stored room with this id or room jid, or null. */
    public ChatRoom findRoom(String roomIdOrJid) {
        if (TextUtils.isEmpty(roomIdOrJid)) {
            return null;
        }
        // Several rows for one id would all be mapped; the most recently changed one is returned.
        List<ChatRoom> rooms = query("room_name = ?", new String[]{toRoomId(roomIdOrJid)});
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    /** Every stored room, the most recently changed first. */
    public List<ChatRoom> getAllRooms() {
        return query(null, null);
    }

    public void clear() {
        resolver.delete(ROOMS, null, null);
    }

    private String findDescription(String roomId) {
        ChatRoom room = findRoom(roomId);
        return room != null ? room.getDescription() : null;
    }

    private static String toRoomId(String roomIdOrJid) {
        // Cuts at the first @; a value without one is already a room id.
        int at = roomIdOrJid.indexOf('@');
        return at >= 0 ? roomIdOrJid.substring(0, at) : roomIdOrJid;
    }

    private List<ChatRoom> query(String selection, String[] args) {
        List<ChatRoom> rooms = new ArrayList<>();
        // Newest change first; getAllRooms and findRoom both rely on this order.
        Cursor cursor = resolver.query(ROOMS, null, selection, args, "room_modificationDate DESC");
        if (cursor == null) {
            return rooms;
        }
        try {
            while (cursor.moveToNext()) {
                ChatRoom room = new ChatRoom();
                room.setId(cursor.getString(cursor.getColumnIndexOrThrow("room_name")));
                room.setName(cursor.getString(cursor.getColumnIndexOrThrow("room_natural_name")));
                room.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("room_description")));
                room.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("room_creationDate")));
                room.setUpdatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("room_modificationDate")));
                room.setState(cursor.getInt(cursor.getColumnIndexOrThrow("leave_status")));
                room.setType(cursor.getInt(cursor.getColumnIndexOrThrow("premium_type")));
                rooms.add(room);
            }
        } finally {
            cursor.close();
        }
        return rooms;
    }
}
