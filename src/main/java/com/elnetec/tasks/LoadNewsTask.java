package com.elnetec.tasks;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.models.NewsItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the "no go zone" news: the places to avoid, newest first. The result is the list of
 * items.
 */
public class LoadNewsTask extends ApiTask<Void, List<NewsItem>> {

    public LoadNewsTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected List<NewsItem> call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("category", "no_go_zone");
        JSONArray items = post("news/list", body).getJSONArray("items");
        List<NewsItem> news = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            news.add(NewsItem.fromJson(items.getJSONObject(i)));
        }
        return news;
    }
}
