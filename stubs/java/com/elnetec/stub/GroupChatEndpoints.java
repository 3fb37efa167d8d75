// Part of the in-memory stand-in for the chat app's REST backend (see BackendServer): the group
// chat history endpoint that com.elnetec.h.MessageHistoryTask and ChatLoadTask call. The history
// of each room is kept in the store "group_messages" (room id -> list of message records, oldest
// first); a page is taken from it by time.
package com.elnetec.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class GroupChatEndpoints {

    private GroupChatEndpoints() {
    }

    public static void install(BackendServer server) {
        // {room_id, before, after, limit} -> {items: [message]}: up to limit messages of the room,
        // newest first, older than "before" (when given) and newer than "after" (when given).
        server.register("chat/group-history", request -> {
            request.requireUser();
            String roomId = request.require("room_id");
            long before = request.body.optLong("before", 0);
            long after = request.body.optLong("after", 0);
            int limit = Math.max(1, request.body.optInt("limit", 30));
            List<JSONObject> page = new ArrayList<>();
            for (JSONObject message : history(request.server, roomId)) {
                long time = message.optLong("timestamp");
                if ((before <= 0 || time < before) && time > after) {
                    page.add(message);
                }
            }
            page.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
            JSONArray items = new JSONArray();
            for (int i = 0; i < page.size() && i < limit; i++) {
                items.put(page.get(i));
            }
            return items;
        });
    }

    @SuppressWarnings("unchecked")
    static List<JSONObject> history(BackendServer server, String roomId) {
        return (List<JSONObject>) server.store("group_messages").computeIfAbsent(roomId,
                k -> java.util.Collections.synchronizedList(new ArrayList<JSONObject>()));
    }
}
