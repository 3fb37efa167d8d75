package com.elnetec.api.request;

/**
 * Parameters of a friend search: the session token and the keyword (a name or a phone number).
 */
public class FriendSearchRequest {
    private final String token;
    private final String keyword;

    public FriendSearchRequest(String token, String keyword) {
        this.token = token;
        this.keyword = keyword;
    }

    public String getToken() {
        return token;
    }

    public String getKeyword() {
        return keyword;
    }
}
