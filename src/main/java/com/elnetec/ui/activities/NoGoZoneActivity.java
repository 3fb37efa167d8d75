/*
 * Shows a list of news items loaded by LoadNewsTask and opens a tapped item's URL in
 * BrowserActivity. initViews looks up the views and calls refreshViews, which installs a fresh
 * empty adapter and starts the load. The task callbacks toggle the progress bar and hand the
 * result list to that adapter.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.models.NewsItem;
import com.elnetec.tasks.ApiTask;
import com.elnetec.tasks.LoadNewsTask;
import com.elnetec.widget.adapters.NewsAdapter;

import java.util.ArrayList;
import java.util.List;

public class NoGoZoneActivity extends BaseActivity implements TaskCallback {

    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    private View progressBar;

    public void initViews() {
        setToolbarTitle(R.string.txt_no_go_zone);
        // Back returns RESULT_CANCELED to any caller that started this screen for a result.
        setLeftButton(R.mipmap.ic_back_list, view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        progressBar = findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        refreshViews();
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception error) {
        showError(error);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object data) {
        progressBar.setVisibility(View.GONE);
        // Assumes the task's data is a List of NewsItem; it goes to the adapter created by the
        // latest refreshViews.
        adapter.setData((List<NewsItem>) data);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_latest_news;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void refreshViews() {
        // A new adapter on each call drops the earlier items until the new load completes.
        adapter = new NewsAdapter(new ArrayList<>(), item -> {
            Intent intent = new Intent(this, BrowserActivity.class);
            // The browser gets a fixed title string and the tapped item's URL.
            intent.putExtra("title", getString(R.string.txt_latest_news_virus_update));
            intent.putExtra("url", item.getUrl());
            startActivity(intent);
        });
        recyclerView.setAdapter(adapter);
        new LoadNewsTask(this, this).execute();
    }

}
