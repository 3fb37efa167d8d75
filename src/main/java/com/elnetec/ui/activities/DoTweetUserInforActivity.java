/*
 * Shows one user's profile: a header with avatar, name, language and a follow or edit button, and
 * three tabs (tweets, following, followers) that swap adapters on a single RecyclerView. Every
 * resume starts a LoadProfileTask, and its result replaces the user, all three lists and their
 * counts. Scrolling to the end of a list starts a paging task for the selected tab, and that task
 * appends its page. All tasks report back through the TaskCallback methods, which also keep the
 * shared isLoading flag. Local broadcasts about tweets, follows and profile edits patch the lists
 * and header in place; the receivers are registered in initViews and unregistered in onDestroy.
 */
package com.elnetec.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Contact;
import com.elnetec.model.ProfileData;
import com.elnetec.model.Tweet;
import com.elnetec.model.UserProfile;
import com.elnetec.presentation.adapter.TweetAdapter;
import com.elnetec.presentation.adapter.UserListAdapter2;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.FollowTask;
import com.elnetec.task.LoadFollowersTask;
import com.elnetec.task.LoadFollowingTask;
import com.elnetec.task.LoadProfileTask;
import com.elnetec.task.LoadTweetsTask;
import com.elnetec.ui.view.RoundedTextView;
import com.elnetec.ui.view.widget.AvatarTransformation;
import com.elnetec.utils.ImageLoader;
import com.elnetec.utils.JidUtils;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DoTweetUserInforActivity extends BaseActivity implements View.OnClickListener, UserListAdapter2.UserClickListener, TaskCallback {

    /**
     * The profile on screen. onCreate sets it from saved state or the launching intent, and a
     * completed LoadProfileTask replaces it. Comparing its JID with the own contact's JID is how
     * the screen decides it is showing the current user's own profile.
     */
    UserProfile user;
    private ImageView avatarView;
    private RoundedTextView followButton;
    private TextView usernameView;
    private TextView languageView;
    /**
     * After initViews this always holds one of the three tab views. The scroll listener compares
     * it by identity (==) to choose which list to page.
     */
    private TextView selectedTab;
    private TextView tweetsTab;
    private TextView followersTab;
    private TextView followingTab;
    private RecyclerView recyclerView;
    private TweetAdapter tweetAdapter;
    private UserListAdapter2 followingAdapter;
    private UserListAdapter2 followersAdapter;
    /**
     * Last page loaded for each contact list. A profile load resets it to 1, a completed paging
     * task sets it to that task's page, and the next scroll request asks for this value plus 1.
     */
    private int followingPage = 1;
    private int followersPage = 1;
    /**
     * True from onTaskStarted until completion or failure of a tweets, followers or following
     * task. All three tabs share it, so only one paging request runs at a time.
     */
    boolean isLoading;
    /**
     * Totals reported by the server. They feed the tab labels and the scroll listener's "more to
     * load" test, and broadcasts and follow results adjust them by one.
     */
    long tweetCount, followingCount, followerCount;


    /**
     * Finds the loaded tweet whose id matches the broadcast "tweet" extra and copies the new
     * values into it with update. Only the first match changes, and the list keeps its order.
     */
    private android.content.BroadcastReceiver tweetUpdatedReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tweetAdapter != null) {
                Tweet tweet = (Tweet) intent.getSerializableExtra("tweet");
                for (Tweet u : tweetAdapter.getItems()) {
                    if (tweet.getId().equals(u.getId())) {
                        u.update(tweet);
                        tweetAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Acts only when the broadcast user name equals this profile's user name. It sets the follow
     * state and button text, then reloads page 1 of the following list on the own profile or the
     * followers list otherwise. A page-1 result clears the list before adding, so the reload
     * replaces the list rather than appending.
     */
    private android.content.BroadcastReceiver followUpdatedReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String username = intent.getStringExtra("user");
            boolean followed = intent.getBooleanExtra("followed", false);
            if (JidUtils.getUsername(user.getJid()).equals(username)) {
                user.setFollowed(followed);
                if (user.isFollowed()) {
                    followButton.setText(R.string.txt_following);
                } else {
                    followButton.setText(R.string.txt_follow);
                }
                if (followed) {
                    if (ElneTecApplication.getOwnContact(context).getJid().equals(user.getJid())) {
                        new LoadFollowingTask(context, DoTweetUserInforActivity.this, JidUtils.getUsername(user.getJid()), 1).execute();
                    } else {
                        new LoadFollowersTask(context, DoTweetUserInforActivity.this, JidUtils.getUsername(user.getJid()), 1).execute();
                    }

                } else {
                    if (ElneTecApplication.getOwnContact(context).getJid().equals(user.getJid())) {
                        new LoadFollowingTask(context, DoTweetUserInforActivity.this, JidUtils.getUsername(user.getJid()), 1).execute();
                        // On unfollow, the first contact whose JID ends with the name is removed
                        // at once, so the list changes before the reload returns. The break right
                        // after the removal stops the for-each loop from advancing over the
                        // changed list, which would throw ConcurrentModificationException.
                        for (Contact u : followingAdapter.getItems()) {
                            if (u.getJid().endsWith(username)) {
                                followingAdapter.getItems().remove(u);
                                followingAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    } else {
                        new LoadFollowersTask(context, DoTweetUserInforActivity.this, JidUtils.getUsername(user.getJid()), 1).execute();
                        for (Contact u : followersAdapter.getItems()) {
                            if (u.getJid().endsWith(username)) {
                                followersAdapter.getItems().remove(u);
                                followersAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }

                }
            }
        }
    };

    /**
     * Runs only on the own profile. It removes the tweet whose id equals the "tweet_id" extra and
     * lowers the tab count by one, for example 12 to "11 " followed by the tweets label. The
     * removal goes through the list, not the iterator, so the break right after it is what keeps
     * the iterator from being used again.
     */
    private android.content.BroadcastReceiver tweetDeletedReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tweetAdapter != null && ElneTecApplication.getOwnContact(context).getJid().equals(user.getJid())) {
                String tweetId = intent.getStringExtra("tweet_id");
                Iterator<Tweet> iter = tweetAdapter.getItems().iterator();
                while (iter.hasNext()) {
                    Tweet u = iter.next();
                    if (u.getId().equals(tweetId)) {
                        tweetAdapter.getItems().remove(u);
                        tweetCount = tweetCount - 1;
                        tweetsTab.setText(tweetCount + " " + getString(R.string.txt_tweets));
                        tweetAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    };

    /**
     * On the own profile, copies the current own contact into user and redraws the header. Any
     * exception is swallowed, so a failure leaves the header as it was.
     */
    private android.content.BroadcastReceiver userInfoChangedReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (ElneTecApplication.getOwnContact(context).getJid().equals(user.getJid())) {
                    user.update(ElneTecApplication.getOwnContact(context));
                    updateHeader();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Own profile only. If a tweet with the same id is already loaded, it is updated in place and
     * the count stays the same. Otherwise the count goes up by one and the tweet is inserted at
     * position 0, so the newest tweet comes first.
     */
    private android.content.BroadcastReceiver tweetAddedReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tweetAdapter != null && ElneTecApplication.getOwnContact(context).getJid().equals(user.getJid())) {
                Tweet tweet = (Tweet) intent.getSerializableExtra("tweet");
                if (tweet != null) {
                    boolean tweetExisted = false;
                    for (Tweet t : tweetAdapter.getItems()) {
                        if (tweet.getId().equals(t.getId())) {
                            tweetExisted = true;
                            t.update(tweet);
                            tweetAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    if (!tweetExisted) {
                        tweetCount = tweetCount + 1;
                        tweetsTab.setText(tweetCount + " " + getString(R.string.txt_tweets));
                        tweetAdapter.getItems().add(0, tweet);
                        tweetAdapter.notifyDataSetChanged();

                    }
                }
            }
        }
    };

    /**
     * Called from onCreate after user is set, and reads user's JID throughout. It registers the
     * five receivers, binds views, makes the tweets tab the default, and creates all three
     * adapters with empty lists that the profile load fills.
     */
    public void initViews() {

        LocalBroadcastManager.getInstance(this).registerReceiver(tweetUpdatedReceiver, new IntentFilter("com.elnetec.TWEET_UPDATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(followUpdatedReceiver, new IntentFilter("com.elnetec.FOLLOW_UPDATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tweetDeletedReceiver, new IntentFilter("com.elnetec.TWEET_DELETE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(userInfoChangedReceiver, new IntentFilter("com.elnetec.ACTION_USER_INFO_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tweetAddedReceiver, new IntentFilter("com.elnetec.TWEET_ADDED"));

        setLeftButton(R.mipmap.ic_back_arrow_green, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.app_bar_layout).setBackgroundColor(Color.WHITE);
        findViewById(R.id.toolbar).setBackgroundColor(Color.WHITE);

        avatarView = (ImageView) findViewById(R.id.img_avatar);
        followButton = (RoundedTextView) findViewById(R.id.btn_follow);
        usernameView = (TextView) findViewById(R.id.tv_username);
        languageView = (TextView) findViewById(R.id.tv_language_name);
        tweetsTab = (TextView) findViewById(R.id.tv_tab_tweets);
        followingTab = (TextView) findViewById(R.id.tv_tab_following);
        followersTab = (TextView) findViewById(R.id.tv_tab_follower);
        tweetsTab.setOnClickListener(this);
        followingTab.setOnClickListener(this);
        followersTab.setOnClickListener(this);
        selectedTab = tweetsTab;
        selectedTab.setSelected(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        tweetAdapter = new TweetAdapter(new ArrayList<Tweet>());
        // On the own profile, tweets can be edited, and a right toolbar button opens
        // AddTweetActivity with request code 1000.
        if (ElneTecApplication.getOwnContact(this).getJid().equals(user.getJid())) {
            tweetAdapter.setEditable(true);
            setRightButton(R.mipmap.ic_new_chat_green, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(DoTweetUserInforActivity.this, AddTweetActivity.class), 1000);
                }
            });
        }
        followersAdapter = new UserListAdapter2(new ArrayList<Contact>(), this);
        followingAdapter = new UserListAdapter2(new ArrayList<Contact>(), this);
        recyclerView.setAdapter(tweetAdapter);
        // On the own profile this button opens EditProfileActivity. For a followed user it asks
        // for confirmation before unfollowing. For an unfollowed user it follows at once.
        // FollowTask gets the negated current state, and onTaskCompleted reads that state back
        // with isFollow.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mSelfJid = ElneTecApplication.getOwnContact(getApplicationContext()).getJid();
                if (mSelfJid.equals(user.getJid())) {
                    Intent intent = new Intent(DoTweetUserInforActivity.this, EditProfileActivity.class);
                    startActivity(intent);
                } else {
                    if (user.isFollowed()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(DoTweetUserInforActivity.this);
                        dialog.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new FollowTask(DoTweetUserInforActivity.this, DoTweetUserInforActivity.this, JidUtils.getUsername(user.getJid()), !user.isFollowed()).execute();
                            }
                        });
                        dialog.setNegativeButton(R.string.txt_no, null);
                        String message = getString(R.string.msg_confirm_unfollow);
                        // The unfollow message is a template, and its "{0}" placeholder is
                        // replaced with the user's name.
                        message = message.replace("{0}", user.getName());
                        dialog.setMessage(message);
                        dialog.create().show();

                    } else {
                        new FollowTask(DoTweetUserInforActivity.this, DoTweetUserInforActivity.this, JidUtils.getUsername(user.getJid()), !user.isFollowed()).execute();
                    }
                }
            }
        });
        // Pages the selected tab's list when it is scrolled to the end. firstVisibleItem is
        // refreshed only while scrolling down (dy > 0), so an upward scroll keeps the last
        // downward value. The end test is first + visible >= total: with first 15, visible 6 and
        // total 20, 21 >= 20 triggers a load. A request is made only when the server total is
        // larger than the number of items loaded.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int firstVisibleItem, visibleItemCount, totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) DoTweetUserInforActivity.this.recyclerView.getLayoutManager();
                if (dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                }
                totalItemCount = layoutManager.getItemCount();
                visibleItemCount = layoutManager.getChildCount();
                if (!isLoading && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    {
                        // bottom of list!
                        if (selectedTab == tweetsTab && tweetCount > tweetAdapter.getItemCount()) {
                            List<String> ids = new ArrayList<>();
                            ids.add(JidUtils.getUsername(user.getJid()));
                            String token = ElneTecApplication.getOwnContact(getApplicationContext()).getToken();
                            // Tweets are paged by cursor, taken from the last loaded tweet so the
                            // next batch continues after it. The contact lists are paged by page
                            // number instead.
                            new LoadTweetsTask(DoTweetUserInforActivity.this, DoTweetUserInforActivity.this, ids, token, tweetAdapter.getItems().get(tweetAdapter.getItemCount() - 1).getCursor()).execute();
                        } else if (selectedTab == followingTab && followingCount > followingAdapter.getItemCount()) {
                            new LoadFollowingTask(DoTweetUserInforActivity.this, DoTweetUserInforActivity.this, JidUtils.getUsername(user.getJid()), followingPage + 1).execute();
                        } else if (selectedTab == followersTab && followerCount > followersAdapter.getItemCount()) {
                            new LoadFollowersTask(DoTweetUserInforActivity.this, DoTweetUserInforActivity.this, JidUtils.getUsername(user.getJid()), followersPage + 1).execute();
                        }
                    }
                }


            }
        });
    }

    @Override
    public void onUserSelected(Contact user) {
        Intent intent = new Intent(DoTweetUserInforActivity.this, UserInforActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        if (task instanceof LoadProfileTask) {

        } else if (task instanceof FollowTask) {
            showProgress(true);
        } else if (task instanceof LoadTweetsTask || task instanceof LoadFollowersTask || task instanceof LoadFollowingTask) {
            isLoading = true;
        }

    }

    @Override
    public void onTaskFailed(ApiTask task, Exception e) {
        if (task instanceof LoadProfileTask) {
        } else if (task instanceof FollowTask) {
            showProgress(false);
        } else if (task instanceof LoadTweetsTask || task instanceof LoadFollowersTask || task instanceof LoadFollowingTask) {
            isLoading = false;
        }
        if (task instanceof LoadProfileTask) {
            showError(e);
        } else if (task instanceof FollowTask) {
            showError(e);
        } else if (task instanceof LoadTweetsTask) {
            showError(e);
        } else if (task instanceof LoadFollowersTask) {
            showError(e);
        } else if (task instanceof LoadFollowingTask) {
            showError(e);
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        if (task instanceof LoadProfileTask) {
            ProfileData data = (ProfileData) result;
            // The loaded profile replaces user entirely, so the follow state and counts now come
            // from the server. Each tab label is the count, a space, then the label, and both page
            // counters go back to 1.
            user = data.getUser();
            user.setLoaded(true);
            updateHeader();

            tweetCount = data.getTweetCount();
            tweetsTab.setText(tweetCount + " " + getString(R.string.txt_tweets));
            tweetAdapter.getItems().clear();
            tweetAdapter.getItems().addAll(data.getTweets());
            tweetAdapter.notifyDataSetChanged();

            followerCount = data.getFollowerCount();
            followersTab.setText(followerCount + " " + getString(R.string.txt_followers));
            followersPage = 1;
            followersAdapter.setItems(data.getFollowers());
            followersAdapter.notifyDataSetChanged();

            followingCount = data.getFollowingCount();
            followingTab.setText(followingCount + " " + getString(R.string.txt_following));
            followingPage = 1;
            followingAdapter.setItems(data.getFollowing());
            followingAdapter.notifyDataSetChanged();

        } else if (task instanceof FollowTask) {
            showProgress(false);
            // The follower count changes by one in the direction of the result: with 40 followers,
            // following gives 41 and unfollowing gives 39.
            boolean followed = ((FollowTask) task).isFollow();
            user.setFollowed(followed);
            if (user.isFollowed()) {
                followerCount = followerCount + 1;
                followButton.setText(R.string.txt_following);
            } else {
                followButton.setText(R.string.txt_follow);
                followerCount = followerCount - 1;
            }
            followersTab.setText(followerCount + " " + getString(R.string.txt_followers));

        } else if (task instanceof LoadTweetsTask) {
            // Tweet pages are only appended. Only the profile load clears this list.
            isLoading = false;
            tweetAdapter.getItems().addAll((List<Tweet>) result);
            tweetAdapter.notifyDataSetChanged();
        } else if (task instanceof LoadFollowersTask) {
            isLoading = false;
            // Page 1 clears the list first, as the follow receiver's reloads need. Later pages are
            // appended: after page 3 arrives, followersPage is 3 and the next scroll asks for page
            // 4.
            followersPage = ((LoadFollowersTask) task).getPage();
            if (followersPage == 1) {
                followersAdapter.getItems().clear();
            }
            followersAdapter.getItems().addAll((List<Contact>) result);
            followersAdapter.notifyDataSetChanged();
        } else if (task instanceof LoadFollowingTask) {
            isLoading = false;
            followingPage = ((LoadFollowingTask) task).getPage();
            if (followingPage == 1) {
                followingAdapter.getItems().clear();
            }
            followingAdapter.getItems().addAll((List<Contact>) result);
            followingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_dotweet_user_infor;
    }

    @Override
    public void onClick(View v) {
        // Switching tabs only moves the selected state and swaps adapters. Each adapter keeps its
        // items, so nothing is reloaded.
        switch (v.getId()) {

            case R.id.tv_tab_tweets:
                if (selectedTab != null)
                    selectedTab.setSelected(false);
                selectedTab = tweetsTab;
                selectedTab.setSelected(true);
                recyclerView.setAdapter(tweetAdapter);
                break;
            case R.id.tv_tab_following:
                if (selectedTab != null)
                    selectedTab.setSelected(false);
                selectedTab = followingTab;
                selectedTab.setSelected(true);
                recyclerView.setAdapter(followingAdapter);
                break;
            case R.id.tv_tab_follower:
                if (selectedTab != null)
                    selectedTab.setSelected(false);
                selectedTab = followersTab;
                selectedTab.setSelected(true);
                recyclerView.setAdapter(followersAdapter);
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            user = (UserProfile) savedInstanceState.getSerializable("user");
        } else {
            user = (UserProfile) getIntent().getSerializableExtra("user");
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tweetUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(followUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tweetDeletedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userInfoChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tweetAddedReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String token = ElneTecApplication.getOwnContact(this).getToken();
        new LoadProfileTask(this, this, JidUtils.getUsername(user.getJid()), token).execute();
        updateHeader();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("user", user);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void updateHeader() {
        super.updateHeader();
        usernameView.setText(user.getName());
        if (user.getAvatar() != null) {
            RequestCreator request = ImageLoader.with(this).load(user.getAvatar());
            request.placeholder(R.mipmap.default_avatar2);
            request.error(R.mipmap.default_avatar2);
            request.transform(new AvatarTransformation(this, JidUtils.getUsername(user.getJid())));
            request.into(avatarView);
        }


        if (ElneTecApplication.getOwnContact(this).getJid().equals(user.getJid())) {
            followButton.setText(R.string.title_edit_profile);
            followButton.setVisibility(View.VISIBLE);
        } else if (!user.canFollow()) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            if (user.isFollowed()) {
                followButton.setText(R.string.txt_following);
            } else {
                followButton.setText(R.string.txt_follow);
            }
        }

        // Starts from user.getLanguage(). When the application's languageNames map is filled, the
        // name is looked up by language code instead, and only the text before the first "(" is
        // kept, trimmed: "Spanish (Spain)" becomes "Spanish". A non-empty country is appended
        // after a comma, as in "Spanish, Spain".
        if (user.getLanguage() != null) {
            String langCode = user.getLanguage();

            if (ElneTecApplication.languageNames != null && ElneTecApplication.languageNames.size() > 0) {
                langCode = ElneTecApplication.languageNames.get(user.getLanguageCode());
                if (langCode != null && langCode.length() > 0) {
                    langCode = langCode.split("\\(")[0];
                    langCode = langCode.trim();
                }
            }
            languageView.setText(langCode);
            if (!TextUtils.isEmpty(user.getCountry())) {
                languageView.append(", ");
                languageView.append(user.getCountry());
            }

        }
    }

}
