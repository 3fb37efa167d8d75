package com.elnetec.api.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a roster load: the session token (or account id) and the ids of the users whose
 * profiles are wanted.
 */
public class ContactSyncParams {
    private final String token;
    private final List<String> userIds;

    public ContactSyncParams(String token, List<String> userIds) {
        this.token = token;
        this.userIds = userIds != null ? new ArrayList<>(userIds) : new ArrayList<>();
    }

    public String getToken() {
        return token;
    }

    public List<String> getUserIds() {
        return userIds;
    }
}
