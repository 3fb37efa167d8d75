/*
 * Posts to "products/list" with a null body and builds NewsItem objects from the "items" array, so
 * products share the news item model.
 */
package com.elnetec.h;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.models.NewsItem;
import com.elnetec.tasks.ApiTask;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the personal care products, each with the page that sells it. The result is the list of
 * products.
 */
public class ProductLoadTask extends ApiTask<Void, List<NewsItem>> {

    public ProductLoadTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected List<NewsItem> call(Void... params) throws Exception {
        // Unlike in the chat tasks, a missing "items" array throws JSONException here rather than
        // yielding an empty list.
        JSONArray items = post("products/list", null).getJSONArray("items");
        List<NewsItem> products = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            products.add(NewsItem.fromJson(items.getJSONObject(i)));
        }
        return products;
    }
}
