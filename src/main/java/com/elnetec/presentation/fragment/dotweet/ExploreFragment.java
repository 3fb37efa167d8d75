/*
 * Shows the public tweet feed in a TweetAdapter and loads pages with LoadTweetsTask. A
 * pull-to-refresh or the first load asks with cursor 0, and scrolling down to the last row asks
 * with the last item's cursor. onTaskCompleted replaces the list when the task's cursor is 0 and
 * appends otherwise. loadTask is the single task in flight: paging waits for it, and a refresh
 * cancels it.
 */
package com.elnetec.presentation.fragment.dotweet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Tweet;
import com.elnetec.presentation.adapter.TweetAdapter;
import com.elnetec.session.SessionManager;
import com.elnetec.task.LoadTweetsTask;
import com.elnetec.tasks.ApiTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The public DoTweet feed: everyone's posts, newest first, with pull-to-refresh and the next page
 * loaded when the end of the list is reached.
 */
public class ExploreFragment extends Fragment implements TaskCallback<List<Tweet>> {

    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private TweetAdapter adapter;
    private LoadTweetsTask loadTask;
    /**
     * hasMore turns false after an empty page, which stops scroll paging. A refresh that returns
     * items turns it back on.
     */
    private boolean hasMore = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dotweet_list, container, false);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        emptyView = view.findViewById(R.id.tv_no_data);
        RecyclerView list = view.findViewById(R.id.recyclerview);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);
        adapter = new TweetAdapter(new ArrayList<Tweet>());
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Paging triggers only on a downward scroll that shows the last row. For example,
                // with 20 items and row 19 visible, 19 >= 19 loads the next page.
                if (dy > 0 && hasMore && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    load(false);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load(true);
            }
        });
        load(true);
        return view;
    }

    private void load(boolean refresh) {
        // While a task is running, a page request is dropped, while a refresh cancels the task and
        // starts over.
        if (loadTask != null && loadTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
            if (!refresh) {
                return;
            }
            loadTask.cancel(true);
        }
        List<Tweet> items = adapter.getItems();
        // A refresh or an empty list uses cursor 0. Otherwise the cursor comes from the last item,
        // so the next page continues after it.
        long cursor = refresh || items.isEmpty() ? 0 : items.get(items.size() - 1).getCursor();
        loadTask = new LoadTweetsTask(requireContext(), this, new ArrayList<String>(),
                SessionManager.getInstance(requireContext()).getToken(), cursor);
        loadTask.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            // The task is cancelled when the view goes, since its callbacks use refreshLayout and
            // emptyView from that view.
            loadTask.cancel(true);
        }
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onTaskCompleted(ApiTask task, List<Tweet> result) {
        refreshLayout.setRefreshing(false);
        // Cursor 0 means a first page, so the old items are replaced rather than appended to.
        if (((LoadTweetsTask) task).getCursor() == 0) {
            adapter.getItems().clear();
        }
        adapter.getItems().addAll(result);
        adapter.notifyDataSetChanged();
        hasMore = !result.isEmpty();
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception exception) {
        refreshLayout.setRefreshing(false);
        // The error text is put into the empty view, which shows only when there are no items, so
        // an error while paging leaves the list visible.
        emptyView.setText(exception.getMessage());
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
