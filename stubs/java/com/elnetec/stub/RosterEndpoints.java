// Part of the in-memory replacement of the chat app's REST backend (see BackendServer): the
// endpoint that RosterLoadTask calls to load the profiles of given users.
package com.elnetec.stub;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RosterEndpoints {

    private RosterEndpoints() {
    }

    public static void install(BackendServer server) {
        // RosterLoadTask: {ids: [user id]} -> {items: [user]}: the known users among the ids, in
        // the order asked; unknown ids are left out.
        server.register("users/get", request -> {
            JSONObject me = request.requireUser();
            JSONArray ids = request.body.optJSONArray("ids");
            JSONArray items = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject user = request.server.users().get(ids.optString(i));
                if (user != null) {
                    items.put(SocialEndpoints.publicUser(request.server, user, me));
                }
            }
            return items;
        });
    }
}
