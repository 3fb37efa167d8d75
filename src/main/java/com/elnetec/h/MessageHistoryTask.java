/*
 * Copies the room id, before stamp and limit from the request into a JSON body and posts it to
 * "chat/group-history". The "items" array then goes through messages, which ChatLoadTask also
 * uses.
 */
package com.elnetec.h;

import android.content.Context;

import com.elnetec.b.d.MessageHistoryRequest2;
import com.elnetec.callback.TaskCallback;
import com.elnetec.model.ChatMessage;
import com.elnetec.tasks.ApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a page of a group's history from the server: up to the requested number of messages older
 * than the given time stamp, newest first.
 */
public class MessageHistoryTask extends ApiTask<MessageHistoryRequest2, List<ChatMessage>> {

    public MessageHistoryTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected List<ChatMessage> call(MessageHistoryRequest2... params) throws Exception {
        // Only the first parameter is used, and calling with none throws
        // ArrayIndexOutOfBoundsException.
        MessageHistoryRequest2 request = params[0];
        JSONObject body = new JSONObject();
        body.put("room_id", request.getRoomId());
        body.put("before", request.getBefore());
        body.put("limit", request.getLimit());
        return messages(post("chat/group-history", body).optJSONArray("items"));
    }

    /**
     * Keeps the server's order. A null array gives an empty list, and an element that is not an
     * object makes getJSONObject throw.
     */
    static List<ChatMessage> messages(JSONArray items) throws Exception {
        List<ChatMessage> messages = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            messages.add(ChatMessage.fromJson(items.getJSONObject(i)));
        }
        return messages;
    }
}
