/*
 * Posts the room id from params[0] and a fixed limit of 30 to "chat/group-history" with no
 * "before" value, then parses "items" through MessageHistoryTask.messages.
 */
package com.elnetec.h;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.model.ChatMessage;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

import java.util.List;

/**
 * Loads the newest page (30 messages, newest first) of a group's history from the server.
 * Parameter: the room id.
 */
public class ChatLoadTask extends ApiTask<String, List<ChatMessage>> {

    public ChatLoadTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected List<ChatMessage> call(String... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("room_id", params[0]);
        body.put("limit", 30);
        // A missing "items" array gives an empty list rather than an error.
        return MessageHistoryTask.messages(post("chat/group-history", body).optJSONArray("items"));
    }
}
