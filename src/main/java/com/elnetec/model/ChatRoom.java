/*
 * Serializable model of a group chat with getters and setters. The stored room id may be bare or a
 * full jid, and getRoomJid turns either into a jid. Identity is the room id alone, and a new room
 * starts in the joined state.
 */
package com.elnetec.model;

import java.io.Serializable;

/**
 * A group chat (XMPP multi-user chat room). The room id is the local part of the room's jid at the
 * conference service.
 */
public class ChatRoom implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String CONFERENCE_DOMAIN = "conference.messenger.example";

    /** Room states (the room_info leave_status column): 0 joined, 1 left or removed. */
    public static final int STATE_JOINED = 0;
    public static final int STATE_LEFT = 1;

    private String roomId;
    private String name;
    private String displayName;
    private String description;
    private String owner;
    private int state = STATE_JOINED;
    private int type;
    private long createdAt;
    private long updatedAt;

    public ChatRoom() {
    }

    public String getId() {
        return roomId;
    }

    public void setId(String roomId) {
        this.roomId = roomId;
    }

    /** The bare jid of the room: room id at the conference service. */
    public String getRoomJid() {
        if (roomId == null) {
            return null;
        }
        // An id that already contains @ is taken as a full jid and returned unchanged. A bare id
        // such as team42 gets @ and CONFERENCE_DOMAIN appended.
        return roomId.contains("@") ? roomId : roomId + "@" + CONFERENCE_DOMAIN;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        // Only null falls back to name; an empty display name is returned as is.
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The jid of the room's owner, when known; rooms read from the store carry none (room_info has no owner column). */
    public String getOwner() {
        return owner;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Premium type of the room (room_info premium_type). */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public boolean equals(Object o) {
        // Rooms with the same non-null id are equal whatever their name or state. A room with no
        // id equals no other room, and hashCode gives such rooms 0.
        return o instanceof ChatRoom && roomId != null && roomId.equals(((ChatRoom) o).roomId);
    }

    @Override
    public int hashCode() {
        return roomId != null ? roomId.hashCode() : 0;
    }
}
