/*
 * Shows a product list fetched by ProductLoadTask. This activity is the task callback, so it
 * toggles the progress bar and fills the adapter. loadData installs an empty adapter first, so the
 * RecyclerView has one before results arrive, and then starts the task; onTaskCompleted hands the
 * items to that adapter. Tapping an item opens BrowserActivity with the item's url and a title
 * string.
 */
package com.elnetec.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.models.NewsItem;
import com.elnetec.tasks.ApiTask;
import com.elnetec.h.ProductLoadTask;
import com.elnetec.i.a.ProductAdapter;
import com.elnetec.callback.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public class PersonalCareProductsActivity extends BaseActivity implements TaskCallback {

    private ProductAdapter adapter;
    private RecyclerView recyclerView;
    private View progressBar;

    @Override
    public int getLayoutId() {
        return R.layout.activity_personal_care_products;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    public void initViews() {
        setToolbarTitle(R.string.txt_personal_care_products);
        setLeftButton(R.mipmap.ic_back_list, v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        progressBar = findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Loading starts as soon as the views are bound, because onCreate calls initViews.
        loadData();
    }

    @Override
    public void loadData() {
        // Each call makes a new empty adapter, so a reload clears the old rows until the task
        // returns.
        adapter = new ProductAdapter(new ArrayList<>(), newsItem -> {
            Intent newsIntent = new Intent(PersonalCareProductsActivity.this,
                    BrowserActivity.class);
            newsIntent.putExtra("title",
                    getString(R.string.txt_latest_news_virus_update));
            newsIntent.putExtra("url", newsItem.getUrl());
            startActivity(newsIntent);
        });
        recyclerView.setAdapter(adapter);
        new ProductLoadTask(this, this).execute();
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception ex) {
        showError(ex);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object data) {
        progressBar.setVisibility(View.GONE);
        // The result is cast to a list of NewsItem, the item type the adapter holds.
        List<NewsItem> items = (List<NewsItem>) data;
        adapter.setItems(items);
    }

}
