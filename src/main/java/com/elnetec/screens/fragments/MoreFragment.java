/*
 * Lists the secondary screens for the More tab; EntryListFragment turns each entry into a row that
 * starts its activity. Search friends is the only entry started with request code 1000, so a
 * friend picked there comes back to the host activity to open a chat.
 */
package com.elnetec.screens.fragments;

import com.elnetec.R;
import com.elnetec.ui.activities.AddFriendActivity;
import com.elnetec.ui.activities.BlockedContactsActivity;
import com.elnetec.ui.activities.CreateGroupChatActivity;
import com.elnetec.ui.activities.EditProfileActivity;
import com.elnetec.ui.activities.InviteActivity;
import com.elnetec.ui.activities.PendingRequestActivity;
import com.elnetec.ui.activities.SearchFriendActivity;
import com.elnetec.ui.activities.SupportActivity;
import com.elnetec.ui.activities.AboutActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The "More" tab: the screens that have no tab of their own.
 */
public class MoreFragment extends EntryListFragment {

    @Override
    protected List<Entry> createEntries() {
        // The order here is the row order, and each title is read from its string resource when
        // the view is created.
        return Arrays.asList(
                entry(R.string.title_edit_profile, EditProfileActivity.class),
                entry(R.string.txt_search_friend, SearchFriendActivity.class),
                entry(R.string.txt_contact_already_on_elnetec, AddFriendActivity.class),
                entry(R.string.action_invite, InviteActivity.class),
                entry(R.string.txt_new_group, CreateGroupChatActivity.class),
                entry(R.string.txt_friend_requests, PendingRequestActivity.class),
                entry(R.string.txt_blocked_contacts, BlockedContactsActivity.class),
                entry(R.string.txt_support, SupportActivity.class),
                entry(R.string.txt_about, AboutActivity.class));
    }
}
