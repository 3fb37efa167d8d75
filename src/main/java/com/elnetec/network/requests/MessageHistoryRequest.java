/*
 * Bundles the parameters of one history page request into an immutable value. The before time and
 * the limit pick the page, and refresh tells the receiver whether to replace the shown list or
 * extend it.
 */
package com.elnetec.network.requests;

/**
 * Parameters of a one-to-one history page: the other user's id, the time before which messages
 * are wanted (ms), whether the page replaces the shown list (refresh) and the page size.
 */
public class MessageHistoryRequest {
    private final String userId;
    private final long before;
    private final boolean refresh;
    private final int limit;

    public MessageHistoryRequest(String userId, long before, boolean refresh, int limit) {
        this.userId = userId;
        this.before = before;
        this.refresh = refresh;
        this.limit = limit;
    }

    public String getUserId() {
        return userId;
    }

    public long getBefore() {
        return before;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public int getLimit() {
        return limit;
    }
}
