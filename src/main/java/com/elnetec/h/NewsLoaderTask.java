/*
 * Posts category "latest" to "news/list" and converts each element of the "items" array to a
 * NewsItem, keeping the server's order.
 */
package com.elnetec.h;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.models.NewsItem;
import com.elnetec.tasks.ApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the latest news, newest first. The result is the list of items.
 */
public class NewsLoaderTask extends ApiTask<Void, List<NewsItem>> {

    public NewsLoaderTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected List<NewsItem> call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("category", "latest");
        // getJSONArray throws when "items" is absent, so a reply without it fails the call instead
        // of giving an empty list.
        JSONArray items = post("news/list", body).getJSONArray("items");
        List<NewsItem> news = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            news.add(NewsItem.fromJson(items.getJSONObject(i)));
        }
        return news;
    }
}
