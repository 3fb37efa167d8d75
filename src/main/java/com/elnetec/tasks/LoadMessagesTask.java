/*
 * Posts the user id, before time and limit of a MessageHistoryRequest to messages/history. Every
 * returned message is saved through ChatDao, and the messages are returned in reply order. The
 * request's refresh flag is copied into the task so the callback can read it back.
 */
package com.elnetec.tasks;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.db.dao.ChatDao;
import com.elnetec.model.ChatMessage;
import com.elnetec.network.requests.MessageHistoryRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a page of one-to-one history with a user from the backend's message archive, stores the
 * messages in the local ChatDao and returns the page: the messages older than the request's time,
 * newest first, at most the page size.
 */
public class LoadMessagesTask extends ApiTask<MessageHistoryRequest, List<ChatMessage>> {

    /**
     * Written in call on the background thread and read by callbacks after completion; it stays
     * false until call has run.
     */
    private boolean refresh;

    public LoadMessagesTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    /** Whether the page replaces the shown list (true) or is an older page to append. */
    public boolean isRefresh() {
        return refresh;
    }

    @Override
    protected List<ChatMessage> call(MessageHistoryRequest... params) throws Exception {
        // A missing or null request throws and fails the task before any request is sent.
        MessageHistoryRequest request = params[0];
        refresh = request.isRefresh();
        JSONObject body = new JSONObject();
        body.put("user_id", request.getUserId());
        body.put("before", request.getBefore());
        body.put("limit", request.getLimit());
        // getJSONArray throws when items is absent, so, unlike the other list tasks, a reply
        // without items fails the task instead of giving an empty page.
        JSONArray items = post("messages/history", body).getJSONArray("items");
        ChatDao dao = ChatDao.getInstance(context);
        List<ChatMessage> page = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ChatMessage message = ChatMessage.fromJson(items.getJSONObject(i));
            // Each message is saved before the next is parsed, so a parse failure part way leaves
            // the earlier messages stored while the task fails.
            dao.save(message);
            page.add(message);
        }
        return page;
    }
}
