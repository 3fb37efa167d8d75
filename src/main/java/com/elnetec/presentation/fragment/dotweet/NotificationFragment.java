/*
 * Loads the signed-in user's profile with LoadProfileTask and lists only the posts that have at
 * least one like or comment. Every successful load replaces the whole list, so the list is always
 * rebuilt from the latest profile. It also sends the read broadcast through LocalBroadcastManager.
 * The initial load and each pull-to-refresh call load.
 */
package com.elnetec.presentation.fragment.dotweet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.model.ProfileData;
import com.elnetec.model.Tweet;
import com.elnetec.presentation.adapter.TweetAdapter;
import com.elnetec.session.SessionManager;
import com.elnetec.task.LoadProfileTask;
import com.elnetec.tasks.ApiTask;

import java.util.ArrayList;

/**
 * DoTweet activity on the user's own posts: the posts that others liked or commented on, newest
 * first. Showing them marks the tweet notifications read
 * ({@code com.elnetec.ACTION_TWEET_NOTIFICATION_READ}).
 */
public class NotificationFragment extends Fragment implements TaskCallback<ProfileData> {

    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private TweetAdapter adapter;
    private LoadProfileTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dotweet_list, container, false);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        emptyView = view.findViewById(R.id.tv_no_data);
        RecyclerView list = view.findViewById(R.id.recyclerview);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TweetAdapter(new ArrayList<Tweet>());
        list.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });
        load();
        return view;
    }

    /**
     * Each call starts a new task. loadTask keeps only the latest one, and that is the task
     * cancelled in onDestroyView.
     */
    private void load() {
        SessionManager session = SessionManager.getInstance(requireContext());
        // The profile is requested with the session's user id and token, so the list is the
        // signed-in user's own posts.
        loadTask = new LoadProfileTask(requireContext(), this, session.getUserId(), session.getToken());
        loadTask.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onTaskCompleted(ApiTask task, ProfileData result) {
        refreshLayout.setRefreshing(false);
        adapter.getItems().clear();
        for (Tweet tweet : result.getTweets()) {
            // A post is kept if it has any like or comment, in the order the profile returns them.
            // For example, 0 likes and 2 comments is kept, while 0 and 0 is dropped.
            if (tweet.getLikeCount() > 0 || tweet.getCommentCount() > 0) {
                adapter.getItems().add(tweet);
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        // The broadcast is sent after every successful load, even when no post is kept.
        LocalBroadcastManager.getInstance(requireContext())
                .sendBroadcast(new Intent("com.elnetec.ACTION_TWEET_NOTIFICATION_READ"));
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception exception) {
        refreshLayout.setRefreshing(false);
        // The error text shows only when the list is empty, so items from an earlier load stay on
        // screen.
        emptyView.setText(exception.getMessage());
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
