/*
 * Shows news items loaded by NewsLoaderTask in a list, showing the progress bar from the
 * TaskCallback start until success or failure. A tapped item opens its URL in BrowserActivity.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.tasks.ApiTask;
import com.elnetec.h.NewsLoaderTask;
import com.elnetec.widget.adapters.NewsAdapter;

import java.util.ArrayList;
import java.util.List;

public class LatestNewsActivity extends BaseActivity implements TaskCallback {
    private View progressBar;
    private RecyclerView newsList;
    private NewsAdapter newsAdapter;
    @Override
    public int getLayoutId() {
        return R.layout.activity_latest_news;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * Setup views
     */
    public void setupViews() {
        setToolbarTitle(R.string.txt_latest_news_virus_update);
        // The back button reports RESULT_CANCELED to the caller before finishing.
        setLeftButton(R.mipmap.ic_back_list, v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        progressBar = findViewById(R.id.progress_bar);
        newsList = findViewById(R.id.recyclerView);
        // loadData runs only after newsList is looked up, because it attaches the adapter to that
        // list.
        loadData();
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception e) {
        showError(e);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object data) {
        progressBar.setVisibility(View.GONE);
        // The task result is cast to a raw List and handed to the adapter created in loadData.
        newsAdapter.setData((List) data);
    }

    @Override
    public void loadData() {
        // The adapter starts empty and is attached before the task runs, so onTaskCompleted has an
        // adapter to fill.
        newsAdapter = new NewsAdapter(new ArrayList<>(), item -> {
            Intent i = new Intent(LatestNewsActivity.this, BrowserActivity.class);
            i.putExtra("title", getString(R.string.txt_latest_news_virus_update));
            // BrowserActivity gets the same title as this screen, plus the item's URL under "url".
            i.putExtra("url", item.getUrl());
            startActivity(i);
        });
        newsList.setAdapter(newsAdapter);
        new NewsLoaderTask(this, this).execute();
    }
}
