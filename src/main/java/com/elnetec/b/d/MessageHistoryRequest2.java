package com.elnetec.b.d;

/**
 * Parameters of a group history page: the room id, the time stamp the page ends before, and the
 * page size.
 */
public class MessageHistoryRequest2 {
    private final String roomId;
    private final long before;
    private final int limit;

    public MessageHistoryRequest2(String roomId, long before, int limit) {
        this.roomId = roomId;
        this.before = before;
        this.limit = limit;
    }

    public String getRoomId() {
        return roomId;
    }

    public long getBefore() {
        return before;
    }

    public int getLimit() {
        return limit;
    }
}
