/*
 * Builds the DoTweet tab's entries for EntryListFragment, each a string resource and the activity
 * it opens; DoTweetFragment gets the same list by subclassing.
 */
package com.elnetec.screens.fragments.dotweet;

import com.elnetec.R;
import com.elnetec.screens.fragments.EntryListFragment;
import com.elnetec.ui.activities.AddTweetActivity;
import com.elnetec.ui.activities.DoTweetExploreActivity;
import com.elnetec.ui.activities.DoTweetNotificationActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The DoTweet tab of the main screen: write a post, explore posts, read DoTweet notifications.
 * The host's toolbar shows the user's profile and the notification count on this tab.
 */
public class ProfileFragment extends EntryListFragment {

    @Override
    protected List<Entry> createEntries() {
        // A fixed-size list: adding or removing through it throws UnsupportedOperationException.
        return Arrays.asList(
                entry(R.string.txt_new_post, AddTweetActivity.class),
                entry(R.string.txt_explore, DoTweetExploreActivity.class),
                entry(R.string.txt_notifications, DoTweetNotificationActivity.class));
    }
}
