/*
 * Shows one user's profile screen: a header with name, language and avatar, a follow or edit
 * button, friend and block controls, and one list that switches between the user's tweets,
 * followers and following. The profile comes from a LoadProfileTask started on every resume, and
 * its result replaces the contact, the three counts and the first page of each list. A scroll
 * listener requests further pages, which onTaskCompleted appends; onTaskCompleted, onTaskStarted
 * and onTaskFailed handle every task the screen starts. Six local broadcast receivers, registered
 * in onCreate and removed in onDestroy, patch the lists and counts when tweets, follows, the
 * roster or the own profile change elsewhere.
 */
package com.elnetec.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.presentation.adapter.TweetAdapter;
import com.elnetec.presentation.adapter.UserListAdapter2;
import com.elnetec.model.Contact;
import com.elnetec.model.ProfileData;
import com.elnetec.model.Tweet;
import com.elnetec.xmpp.XmppClient;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.FollowTask;
import com.elnetec.task.LoadFollowersTask;
import com.elnetec.task.LoadFollowingTask;
import com.elnetec.task.LoadProfileTask;
import com.elnetec.task.LoadTweetsTask;
import com.elnetec.ui.view.widget.AvatarBackgroundTransformation;
import com.elnetec.ui.view.widget.AvatarTransformation;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.ImageLoader;
import com.elnetec.utils.JidUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own callback for every task it starts, the click listener for the three tab
 * labels, and the user-click listener for both contact adapters.
 */
public class UserInforActivity extends BaseActivity implements UserListAdapter2.UserClickListener, TaskCallback, View.OnClickListener {
    private RecyclerView tweetList;
    private TweetAdapter tweetsAdapter;
    /**
     * Both contact adapters and the tweet adapter keep their own lists, so pages already loaded
     * for a tab survive switching tabs. Only the attached adapter is visible.
     */
    private UserListAdapter2 followingAdapter, followersAdapter;
    /**
     * selectedTab always holds one of the three tab views. The scroll listener and onClick compare
     * it by identity (==) to decide which list to page.
     */
    private TextView tweetsTab, followersTab, followingTab, selectedTab;
    private Toolbar toolbar;
    /**
     * Set in onCreate from saved state or the launch intent. It is replaced by the server copy
     * when the profile load completes.
     */
    private Contact user;
    private TextView usernameView, languageView;
    private ImageView avatarView, avatarBackgroundView, blockView, friendRequestView;
    private View actionButton, friendRequestLayout, postTweetButton;
    private TextView actionText;
    private ImageView actionIcon;

    /**
     * Server totals taken from the profile load and then adjusted locally by follow results and by
     * tweet add or delete broadcasts. The scroll listener compares each one with its adapter's
     * size to decide whether more pages exist.
     */
    long tweetCount, followersCount, followingCount;
    /**
     * True from the start of a page load until it completes or fails. It keeps the scroll listener
     * from starting a second load of any tab.
     */
    boolean loading;

    /**
     * Set from the page of each completed load, and to 1 by the profile load. A page-1 result clears
     * the list before adding.
     */
    private int followersPage = 1, followingPage = 1;

    /**
     * Any roster change only repaints the header and counts from the current user. It does not
     * reload from the server.
     */
    private BroadcastReceiver rosterChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshProfile();
        }
    };

    View backButton;

    /**
     * Needs user to be non-null on entry, because the toolbar title reads user.getName() before
     * the later null check. onCreate assigns user before calling this.
     */
    public void initViews() {

        toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(user.getName());
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back_list_white);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        backButton = findViewById(R.id.btn_back);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
        // Swaps the toolbar's home-as-up arrow for the separate back button when the app bar is
        // fully collapsed, and swaps it back otherwise.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean collapsed = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                // The total scroll range is read once, on the first callback, and cached for later
                // offsets.
                if (scrollRange == -1) {
                    scrollRange = layout.getTotalScrollRange();
                }

                // verticalOffset runs from 0 (expanded) down to -scrollRange. For example, with a
                // range of 300, an offset of -300 sums to 0, so the back button shows. An offset
                // of -120 sums to 180 and takes the else branch, which runs only once until the
                // bar next reaches full collapse, because of the collapsed flag.
                if (scrollRange + verticalOffset == 0) {
                    collapsed = false;
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    backButton.setVisibility(View.VISIBLE);
                } else if (!collapsed) {
                    backButton.setVisibility(View.GONE);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    collapsed = true;
                }
            }
        });

        actionButton = findViewById(R.id.btn_action);
        actionText = findViewById(R.id.tv_btn_action);
        actionIcon = findViewById(R.id.ic_btn_action);
        usernameView = findViewById(R.id.tv_username);
        languageView = findViewById(R.id.tv_language);
        blockView = findViewById(R.id.img_block);
        friendRequestView = findViewById(R.id.img_friend_request);
        friendRequestLayout = findViewById(R.id.layout_send_friend_request);
        avatarView = findViewById(R.id.img_avatar);
        avatarBackgroundView = findViewById(R.id.img_avatar_background);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the own profile the button opens the profile editor. On anyone else's it
                // toggles following, and an unfollow is confirmed by dialog first.
                if (ElneTecApplication.getOwnContact(getApplicationContext()).getJid().equals(user.getJid())) {
                    startActivity(new Intent(UserInforActivity.this, EditProfileActivity.class));
                } else {
                    if (user.isFollowed()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(UserInforActivity.this);
                        builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The task is built from !user.isFollowed() when the user taps
                                // Yes, so the value comes from the follow state at that moment.
                                new FollowTask(UserInforActivity.this, UserInforActivity.this, JidUtils.getUsername(user.getJid()), !user.isFollowed()).execute();
                            }
                        });
                        builder.setNegativeButton(R.string.txt_no, null);
                        // The {0} placeholder in the message resource is replaced by the user's
                        // display name.
                        builder.setMessage(getString(R.string.msg_confirm_unfollow).replace("{0}", user.getName()));
                        builder.create().show();
                        return;

                    }

                    // Following a user starts the task immediately, without a dialog.
                    // onTaskCompleted updates the button and follower count from the task's
                    // isFollow value.
                    new FollowTask(UserInforActivity.this, UserInforActivity.this, JidUtils.getUsername(user.getJid()), !user.isFollowed()).execute();

                }
            }
        });

        postTweetButton = findViewById(R.id.btn_post);
        tweetList = findViewById(R.id.recyclerview);
        // One vertical RecyclerView serves all three tabs. onClick swaps its adapter.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        tweetList.setLayoutManager(layoutManager);

        // All three adapters start empty. The profile load fills them.
        tweetsAdapter = new TweetAdapter(new ArrayList<Tweet>());
        followersAdapter = new UserListAdapter2(new ArrayList<Contact>(), this);
        followingAdapter = new UserListAdapter2(new ArrayList<Contact>(), this);

        tweetsTab = findViewById(R.id.tv_tab_tweets);
        followingTab = findViewById(R.id.tv_tab_following);
        followersTab = findViewById(R.id.tv_tab_follower);
        tweetList.setAdapter(tweetsAdapter);

        tweetsTab.setOnClickListener(UserInforActivity.this);
        followingTab.setOnClickListener(UserInforActivity.this);
        followersTab.setOnClickListener(UserInforActivity.this);
        // The tweets tab is selected at start, matching the adapter attached above.
        selectedTab = tweetsTab;
        selectedTab.setSelected(true);

        if (user != null) {
            refreshProfile();
            // The avatar tap opens the full image viewer for the user's avatar with the download
            // action hidden.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(UserInforActivity.this, ViewImageActivity.class);
                    intent.putExtra("hidden_download_image", true);
                    intent.putExtra("image_infor", user.getAvatar());
                    startActivity(intent);
                }
            });

        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Loads the next page of the selected tab once the end of the list is reached
        tweetList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int firstVisible;
            int totalCount;
            int visibleCount;

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // firstVisible is refreshed only on downward scrolls, so scrolling up keeps the
                // last value and does not trigger a page load by itself.
                LinearLayoutManager layoutManager = (LinearLayoutManager) tweetList.getLayoutManager();
                // Example: with 20 items, the first visible at 15 and 5 on screen, 15 + 5 >= 20,
                // so the next page is requested.
                if (dy > 0) {
                    firstVisible = layoutManager.findFirstVisibleItemPosition();
                }
                totalCount = layoutManager.getItemCount();
                visibleCount = layoutManager.getChildCount();
                // The next page is requested only while the server total for the selected tab is
                // larger than tweetsAdapter.getItemCount(), followingAdapter.getItemCount() or followersAdapter.getItemCount().
                // Page loads set loading until they end, so one page is requested at a time.
                if (!loading && (firstVisible + visibleCount) >= totalCount) {
                    // The tweets tab pages by cursor rather than by page number. The cursor is
                    // read from the last tweet currently in the adapter, and the result is
                    // appended in onTaskCompleted.
                    if (selectedTab == tweetsTab && tweetCount > tweetsAdapter.getItemCount()) {
                        List<String> userNames = new ArrayList<String>();
                        userNames.add(JidUtils.getUsername(user.getJid()));

                        // The viewer's own token, not the profile owner's, authorises the tweet
                        // load.
                        String token = ElneTecApplication.getOwnContact(getApplicationContext()).getToken();
                        new LoadTweetsTask(UserInforActivity.this,
                                UserInforActivity.this,
                                userNames,
                                token,
                                tweetsAdapter.getItems().get(tweetsAdapter.getItemCount() - 1).getCursor()).execute();

                    } else if (selectedTab == followingTab && followingCount > followingAdapter.getItemCount()) {

                        // Following and followers ask for the page after the last completed load
                        // for that tab.
                        new LoadFollowingTask(UserInforActivity.this, UserInforActivity.this,
                                JidUtils.getUsername(user.getJid()), followingPage + 1).execute();

                    } else if (selectedTab == followersTab && followersCount > followersAdapter.getItemCount()) {

                        // For example, after the profile load (page 1) the next request asks for
                        // page 2. Only when that completes does followersPage become 2.
                        new LoadFollowersTask(UserInforActivity.this, UserInforActivity.this,
                                JidUtils.getUsername(user.getJid()), followersPage + 1).execute();
                    }
                }
            }
        });

        postTweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(UserInforActivity.this, AddTweetActivity.class));
            }
        });
    }

    /**
     * Applies an edited tweet to the matching item, compared by id. Tweets not already in the list
     * are ignored, and the loop stops after the first match.
     */
    private BroadcastReceiver tweetEditReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tweetsAdapter == null) {
                return;
            }

            Tweet tweet = (Tweet) intent.getSerializableExtra("tweet");
            for (Tweet t : tweetsAdapter.getItems()) {
                if (tweet.getId().equals(t.getId())) {
                    t.update(tweet);
                    tweetsAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };

    private BroadcastReceiver followChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "user" extra is a bare username, matched against the username of this
            // profile's jid.
            String username = intent.getStringExtra("user");
            boolean follow = intent.getBooleanExtra("followed", false);
            // Only broadcasts about the user shown here change this screen. Follows of other users
            // are ignored.
            if (JidUtils.getUsername(user.getJid()).equals(username)) {
                user.setFollowed(follow);
                if (user.isFollowed()) {
                    actionText.setText(R.string.txt_following);
                    actionIcon.setImageResource(R.mipmap.ic_following);
                } else {
                    actionText.setText(R.string.txt_follow);
                    actionIcon.setImageResource(R.mipmap.ic_follow);
                }

                // A change is reloaded as page 1 of the following list on the own profile, and of
                // the followers list on anyone else's. A page-1 result clears the list before
                // adding.
                if (follow) {
                    if (ElneTecApplication.getOwnContact(context).getJid().equals(user.getJid())) {
                        new LoadFollowingTask(context, UserInforActivity.this,
                                JidUtils.getUsername(user.getJid()), 1).execute();

                    } else {
                        new LoadFollowersTask(context, UserInforActivity.this,
                                JidUtils.getUsername(user.getJid()), 1).execute();

                    }
                } else {
                    if (ElneTecApplication.getOwnContact(context).getJid().equals(user.getJid())) {
                        new LoadFollowingTask(context, UserInforActivity.this,
                                JidUtils.getUsername(user.getJid()), 1).execute();

                        // On unfollow the matching contact is also removed at once, matched by jid
                        // suffix, so it disappears before the reload returns. The break stops the
                        // for-each right after the removal, because continuing to iterate a
                        // modified list throws ConcurrentModificationException.
                        for (Contact contact : followingAdapter.getItems()) {
                            if (contact.getJid().endsWith(username)) {
                                followingAdapter.getItems().remove(contact);
                                followingAdapter.notifyDataSetChanged();
                                break;
                            }
                        }

                    } else {
                        new LoadFollowersTask(context, UserInforActivity.this,
                                JidUtils.getUsername(user.getJid()), 1).execute();

                        for (Contact contact : followersAdapter.getItems()) {
                            if (contact.getJid().endsWith(username)) {
                                followersAdapter.getItems().remove(contact);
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
     * Only the own profile reacts to deletions. The tweet is removed by id, and the count and the
     * tab label drop by one.
     */
    private BroadcastReceiver tweetDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tweetsAdapter != null && ElneTecApplication.getOwnContact(context).getJid().equals(user.getJid())) {
                String id = intent.getStringExtra("tweet_id");

                for (Tweet tweet : tweetsAdapter.getItems()) {
                    if (tweet.getId().equals(id)) {
                        // Removing inside the for-each is followed by a break, which ends the loop
                        // before the modified list is iterated again.
                        tweetsAdapter.getItems().remove(tweet);

                        tweetCount--;
                        // The plural label is used only above one. For example, deleting from 2
                        // leaves 1, which shows the singular "tweet" resource, and so does 0.
                        if (tweetCount > 1) {
                            tweetsTab.setText(tweetCount + " " + getString(R.string.txt_tweets));
                        } else {
                            tweetsTab.setText(tweetCount + " " + getString(R.string.txt_tweet));
                        }

                        tweetsAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    };

    private BroadcastReceiver profileChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception while copying the own contact into user or repainting is caught and
            // dropped, so the screen keeps its previous state.
            try {
                // Only the own profile follows own-contact changes. user takes the fields of the
                // stored own contact and the header is repainted.
                if (ElneTecApplication.getOwnContact(context).getJid().equals(user.getJid())) {
                    user.update(ElneTecApplication.getOwnContact(context));
                    refreshProfile();
                }
            } catch (Exception e) {
            }
        }
    };

    private BroadcastReceiver tweetAddReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the own profile shows newly added tweets. A null extra is ignored.
            if (tweetsAdapter != null && ElneTecApplication.getOwnContact(context).getJid().equals(user.getJid())) {
                Tweet t = (Tweet) intent.getSerializableExtra("tweet");
                if (t != null) {
                    for (Tweet item : tweetsAdapter.getItems()) {
                        // A tweet whose id is already listed is updated in place, and the method
                        // returns without changing the count, so a repeated broadcast does not
                        // count twice.
                        if (t.getId().equals(item.getId())) {
                            item.update(t);
                            tweetsAdapter.notifyDataSetChanged();
                            return;
                        }
                    }

                    // A new tweet raises the count before the label is set. For example, going
                    // from 1 to 2 switches the label to the plural resource. The tweet is then
                    // inserted at the top of the list.
                    tweetCount++;
                    if (tweetCount > 1) {
                        tweetsTab.setText(tweetCount + " " + getString(R.string.txt_tweets));
                    } else {
                        tweetsTab.setText(tweetCount + " " + getString(R.string.txt_tweet));
                    }

                    tweetsAdapter.getItems().add(0, t);
                    tweetsAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onUserSelected(Contact contact) {
        // A tapped follower or following entry opens another instance of this screen. The Contact
        // travels as the "user" extra that onCreate reads.
        Intent intent = new Intent(UserInforActivity.this, UserInforActivity.class);
        intent.putExtra("user", contact);
        startActivity(intent);
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        // Page loads set loading; the follow and profile loads leave it alone.
        if (task instanceof FollowTask) {
            // A follow request shows the progress indicator until onTaskCompleted or onTaskFailed
            // hides it.
            showProgress(true);
        } else if (task instanceof LoadTweetsTask || task instanceof LoadFollowersTask ||
                task instanceof LoadFollowingTask) {
            loading = true;
        }
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception ex) {
        // Failures go to different handlers. Profile and follow failures go through showError, and
        // page loads through showFailure. A failed follow also hides the progress indicator.
        if (task instanceof LoadProfileTask) {
            showError(ex);

        } else if (task instanceof FollowTask) {
            showProgress(false);
            showError(ex);
        } else if (task instanceof LoadTweetsTask || task instanceof LoadFollowersTask ||
                task instanceof LoadFollowingTask) {
            // Clearing loading lets the scroll listener request the same page again on the next
            // scroll that reaches the end.
            loading = false;
            showFailure(ex);
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        if (task instanceof LoadProfileTask) {
            ProfileData data = (ProfileData) result;
            // The server copy replaces user entirely, and refreshProfile paints the header from
            // it. refreshProfile runs before the counts below are assigned, so it labels the tabs
            // with the previous counts, and the lines below then relabel the tweets and followers
            // tabs.
            user = data.getUser();
            user.setLoaded(true);
            refreshProfile();

            tweetCount = data.getTweetCount();
            // The first page of tweets replaces whatever was listed, so a reload on each resume
            // does not duplicate items.
            tweetsAdapter.getItems().clear();
            tweetsAdapter.getItems().addAll(data.getTweets());
            tweetsAdapter.notifyDataSetChanged();
            if (tweetCount > 1) {
                tweetsTab.setText(tweetCount + " " + getString(R.string.txt_tweets));
            } else {
                tweetsTab.setText(tweetCount + " " + getString(R.string.txt_tweet));
            }

            followersCount = data.getFollowerCount();
            if (followersCount > 1) {
                followersTab.setText(followersCount + " " + getString(R.string.txt_followers));
            } else {
                followersTab.setText(followersCount + " " + getString(R.string.txt_follower));
            }

            // Both page counters return to 1 with the fresh first pages, so the next
            // scroll-triggered load asks for page 2.
            followersPage = 1;
            followersAdapter.setItems(data.getFollowers());
            followersAdapter.notifyDataSetChanged();

            followingCount = data.getFollowingCount();
            // The following label has one form regardless of the count.
            followingTab.setText(followingCount + " " + getString(R.string.txt_following));
            followingPage = 1;
            followingAdapter.setItems(data.getFollowing());

            followingAdapter.notifyDataSetChanged();

        } else if (task instanceof FollowTask) {
            showProgress(false);

            // The follow state is taken from the request that completed. The follower count is
            // adjusted locally by one instead of being reloaded. For example, 1 follower plus a
            // follow gives 2 and the plural label.
            user.setFollowed(((FollowTask) task).isFollow());
            if (user.isFollowed()) {
                followersCount++;
                actionText.setText(R.string.txt_following);
                actionIcon.setImageResource(R.mipmap.ic_following);
            } else {
                actionText.setText(R.string.txt_follow);
                actionIcon.setImageResource(R.mipmap.ic_follow);

                followersCount--;
            }

            if (followersCount > 1) {
                followersTab.setText(followersCount + " " + getString(R.string.txt_followers));
            } else {
                followersTab.setText(followersCount + " " + getString(R.string.txt_follower));
            }

        } else if (task instanceof LoadTweetsTask) {
            loading = false;
            // Tweet pages are always appended. The next request's cursor comes from the new last
            // item.
            tweetsAdapter.getItems().addAll((List<Tweet>) result);
            tweetsAdapter.notifyDataSetChanged();

        } else if (task instanceof LoadFollowersTask) {
            loading = false;
            // The completed page number is stored so the scroll listener asks for the one after
            // it. Page 1, sent by the follow-change receiver, clears the list first so a reload
            // replaces it instead of adding duplicates.
            followersPage = ((LoadFollowersTask) task).getPage();
            if (followersPage == 1) {
                followersAdapter.getItems().clear();
            }
            followersAdapter.getItems().addAll((List<Contact>) result);
            followersAdapter.notifyDataSetChanged();

        } else if (task instanceof LoadFollowingTask) {
            loading = false;
            // Same page handling as followers: store the page, and clear on page 1 before
            // appending.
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
        return R.layout.activity_user_infor;
    }

    /**
     * Offers to block or unblock this user through the XMPP client. The jid is built from the bare
     * username plus a fixed domain.
     */
    public void onBlock(View view) {
        String username = JidUtils.getUsername(user.getJid());
        final String jid = username + "@messenger.example";

        AlertDialog.Builder builder = null;
        DialogInterface.OnClickListener listener = null;

        // Membership in blockedIds decides whether the dialog offers unblock or block.
        if (ElneTecApplication.blockedIds.contains(username)) {
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_confirm_unblock);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        // The XMPP call runs inside the dialog's click handler. Any exception is
                        // caught, logged and reported with the failure message instead of
                        // escaping.
                        XmppClient.getInstance(UserInforActivity.this).unblock(jid);
                        showMessage(R.string.msg_unblock_user_success);
                    } catch (Exception e) {

                        e.printStackTrace();
                        showMessage(R.string.msg_unblock_user_failed);
                    }
                }
            };
        } else {
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_confirm_block);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        XmppClient.getInstance(UserInforActivity.this).block(jid);
                        showMessage(R.string.msg_block_user_success);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(R.string.msg_block_user_failed);
                    }
                }
            };
        }

        builder.setPositiveButton(R.string.txt_yes, listener);
        builder.setNegativeButton(R.string.txt_no, null);
        builder.create().show();

        // The friend and block icons are repainted from the id sets as they stand when the dialog
        // opens. The dialog's own buttons do not repaint them.
        updateFriendButtons();
    }

    @Override
    public void onClick(View view) {
        // Each case deselects the previous tab, selects the tapped one and attaches its adapter to
        // the shared list. Ids other than the three tabs fall through and change nothing.
        switch (view.getId()) {
            case R.id.tv_tab_follower:
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                selectedTab = followersTab;
                selectedTab.setSelected(true);
                tweetList.setAdapter(followersAdapter);
                break;

            case R.id.tv_tab_following:
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                selectedTab = followingTab;
                selectedTab.setSelected(true);
                tweetList.setAdapter(followingAdapter);
                break;

            case R.id.tv_tab_tweets:
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                selectedTab = tweetsTab;
                selectedTab.setSelected(true);
                tweetList.setAdapter(tweetsAdapter);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved contact, which may already be the server copy, takes
        // precedence over the launch extra.
        user = (Contact) (savedInstanceState != null ?
                savedInstanceState.getSerializable("user") :
                getIntent().getSerializableExtra("user"));
        initViews();

        // onDestroy unregisters all six.
        LocalBroadcastManager.getInstance(this).registerReceiver(rosterChangeReceiver,
                new IntentFilter("com.elnetec.ACTION_ROSTER_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tweetEditReceiver, new IntentFilter("com.elnetec.TWEET_UPDATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(followChangeReceiver, new IntentFilter("com.elnetec.FOLLOW_UPDATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tweetDeleteReceiver, new IntentFilter("com.elnetec.TWEET_DELETE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(profileChangeReceiver, new IntentFilter("com.elnetec.ACTION_USER_INFO_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tweetAddReceiver, new IntentFilter("com.elnetec.TWEET_ADDED"));

        // Clears the activity title after the toolbar has been set up.
        setTitle("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered here, so none of them runs after
        // the views are gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tweetEditReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(followChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tweetDeleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(profileChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tweetAddReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home arrow closes the screen with RESULT_CANCELED. Other items go to
            // the superclass.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the first after onCreate, refetches the profile with the
        // viewer's token. refreshProfile paints the current user while the request is pending.
        String token = ElneTecApplication.getOwnContact(this).getToken();
        new LoadProfileTask(this, this, JidUtils.getUsername(user.getJid()), token).execute();
        refreshProfile();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current user, which may be the server copy, is saved so recreation in onCreate
        // starts from it.
        outState.putSerializable("user", user);
        super.onSaveInstanceState(outState);
    }

    public void onSendFriendRequest(View view) {
        String username = JidUtils.getUsername(user.getJid());
        // The jid is built the same way as in onBlock, from the bare username plus a fixed domain.
        final String jid = username + "@messenger.example";

        // Checks run in a fixed order: friendIds first (remove contact), then requestIds (accept
        // request), then sentIds (cancel when already sent, otherwise send).
        if (ElneTecApplication.friendIds.contains(username)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_confirm_remove_contact);
            builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        // Only removing a friend asks for confirmation. On success the icon is set
                        // to add-friend directly, and on failure a message is shown.
                        XmppClient.getInstance(UserInforActivity.this).removeContact(jid);
                        friendRequestView.setImageResource(R.mipmap.ic_profile_add_friend);

                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(R.string.msg_remove_failed);
                    }
                }
            });
            builder.setNegativeButton(R.string.txt_no, null);
            builder.create().show();

        } else {
            if (ElneTecApplication.requestIds.contains(username)) {
                try {
                    // An incoming request is accepted at once, without a dialog.
                    XmppClient.getInstance(this).acceptRequest(jid);
                    showMessage(R.string.msg_accept_friend_request_sucess);

                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(R.string.msg_accept_friend_request_failed);
                }

            } else {
                boolean requested = ElneTecApplication.sentIds.contains(username);

                try {
                    // A request already sent is cancelled; otherwise one is sent. Both actions
                    // share one success message and one failure message.
                    if (requested) {
                        XmppClient.getInstance(this).cancelRequest(jid);
                        showMessage(R.string.msg_send_friend_request_success);
                    } else {
                        XmppClient.getInstance(this).sendRequest(jid);
                        showMessage(R.string.msg_send_friend_request_success);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(R.string.msg_send_friend_request_failed);
                }
            }
        }
    }

    public void onSendMessage(View view) {
        // The chat-opened broadcast is sent before ChatActivity starts. ChatActivity receives the
        // bare username as a String extra, not the Contact object.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elnetec.ACTION_OPENED_CHAT"));

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("user", JidUtils.getUsername(user.getJid()));
        startActivity(intent);
    }

    @Override
    public void refreshProfile() {
        // The own profile gets editable tweets, an edit-profile button and the post button, and
        // the friend and block row is hidden. Other profiles show that row and hide posting.
        if (ElneTecApplication.getOwnContact(this).getJid().equals(user.getJid())) {
            tweetsAdapter.setEditable(true);
            actionButton.setVisibility(View.VISIBLE);
            actionText.setText(R.string.title_edit_profile);
            actionIcon.setImageResource(R.mipmap.ic_edit_profile);
            postTweetButton.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_action).setVisibility(View.GONE);

        } else {
            findViewById(R.id.layout_action).setVisibility(View.VISIBLE);
            postTweetButton.setVisibility(View.GONE);
            // When the user cannot be followed the button is INVISIBLE rather than GONE, so it
            // keeps its space in the layout.
            if (user.canFollow()) {
                actionButton.setVisibility(View.VISIBLE);
                if (user.isFollowed()) {
                    actionIcon.setImageResource(R.mipmap.ic_following);
                    actionText.setText(R.string.txt_following);
                } else {
                    actionIcon.setImageResource(R.mipmap.ic_follow);
                    actionText.setText(R.string.txt_follow);
                }
            } else {
                actionButton.setVisibility(View.INVISIBLE);
            }
        }
        usernameView.setText(user.getFirstName() + " " + user.getLastName());

        // The raw language code is the fallback. When the name map has entries, the mapped name
        // replaces it, and a code missing from the map leaves the view empty.
        String language = user.getLanguage();

        if (ElneTecApplication.languageNames != null && ElneTecApplication.languageNames.size() > 0) {
            language = ElneTecApplication.languageNames.get(user.getLanguage());
            if (language != null && language.length() > 0) {
                // Text from the first "(" on is dropped and the rest trimmed. For example,
                // "English (United States)" becomes "English".
                language = language.split("\\(")[0].trim();
            }
        }

        languageView.setText(language);

        // Defaults are set first, so a user without an avatar, or one whose image is still
        // loading, shows the blank background and the composed default avatar.
        avatarBackgroundView.setImageResource(R.mipmap.ic_blank);
        avatarView.setImageBitmap(DisplayUtils.createAvatar(BitmapFactory.decodeResource(getResources(), R.mipmap.default_avatar),
                BitmapFactory.decodeResource(getResources(), R.mipmap.bg_no_avatar2)));

        if (user.getAvatar() != null) {
            // Two separate requests load the same avatar. One goes to the background view through
            // the background transformation, and one goes to the round avatar view with a
            // placeholder and error image. Both transformations receive the bare username.
            RequestCreator backgroundAvatarRequest = ImageLoader.with(UserInforActivity.this).load(user.getAvatar());
            backgroundAvatarRequest.transform(new AvatarBackgroundTransformation(UserInforActivity.this, JidUtils.getUsername(user.getJid())));
            backgroundAvatarRequest.into(avatarBackgroundView);

            RequestCreator avatarRequest = ImageLoader.with(UserInforActivity.this).load(user.getAvatar());
            avatarRequest.placeholder(R.mipmap.default_avatar2);
            avatarRequest.error(R.mipmap.default_avatar2);
            avatarRequest.transform(new AvatarTransformation(UserInforActivity.this, JidUtils.getUsername(user.getJid())));
            avatarRequest.into(avatarView);
        }

        // Above one, the tweets label uses the literal " V-Talk" suffix. One or zero uses the
        // singular resource.
        if (tweetCount > 1) {
            tweetsTab.setText(tweetCount + " V-Talk");
        } else {
            tweetsTab.setText(tweetCount + " " + getString(R.string.txt_tweet));
        }

        if (followersCount > 1) {
            followersTab.setText(followersCount + " " + getString(R.string.txt_followers));
        } else {
            followersTab.setText(followersCount + " " + getString(R.string.txt_follower));
        }

        followingTab.setText(followingCount + " " + getString(R.string.txt_following));

        // Friend and block icons are refreshed with every profile repaint, so the roster receiver
        // keeps them current.
        updateFriendButtons();
    }

    /**
     * The blockedIds check runs last, so it hides the friend request row even when the earlier
     * branch made it visible. A blocked contact gets the delete icon, and the row's visibility is
     * left as it was.
     */
    private void updateFriendButtons() {
        // Friends get the delete-friend icon, and the row's visibility is not changed. Non-friends
        // make the row visible and get the sent-request icon if a request was sent, otherwise the
        // add-friend icon, whether or not an incoming request exists.
        String username = JidUtils.getUsername(user.getJid());

        if (ElneTecApplication.friendIds.contains(username)) {
            friendRequestView.setImageResource(R.mipmap.ic_profile_delete_friend);
        } else {
            friendRequestLayout.setVisibility(View.VISIBLE);

            if (ElneTecApplication.sentIds.contains(username)) {
                friendRequestView.setImageResource(R.mipmap.ic_profile_sent_request);
            } else if (ElneTecApplication.requestIds.contains(username)) {
                friendRequestView.setImageResource(R.mipmap.ic_profile_add_friend);
            } else {
                friendRequestView.setImageResource(R.mipmap.ic_profile_add_friend);
            }
        }

        if (ElneTecApplication.blockedIds.contains(username)) {
            blockView.setImageResource(R.mipmap.ic_profile_unblock_friend);
            friendRequestLayout.setVisibility(View.GONE);
        } else {
            blockView.setImageResource(R.mipmap.ic_profile_block_friend);
        }
    }
}
