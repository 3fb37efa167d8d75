/*
 * Supplies the three entries of the make-friends page to EntryListFragment, which builds the list
 * and starts the chosen screen.
 */
package com.elnetec.screens.fragments;

import com.elnetec.R;
import com.elnetec.models.SearchConfig;
import com.elnetec.ui.activities.AddFriendActivity;
import com.elnetec.ui.activities.InviteActivity;
import com.elnetec.ui.activities.NearbyActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The "make friends" page of the drawer: search users, invite phone contacts by SMS, or find
 * people nearby.
 */
public class InviteFragment extends EntryListFragment {

    @Override
    protected List<Entry> createEntries() {
        // NearbyActivity reads its search settings from the "configs" extra: the defaults here.
        Entry nearby = entry(R.string.txt_people_nearby, NearbyActivity.class);
        // The extra is set on the entry's intent before the list exists, so every tap starts
        // NearbyActivity with these default settings.
        nearby.intent.putExtra("configs", new SearchConfig());
        // The order here is the row order.
        return Arrays.asList(
                entry(R.string.txt_contact_already_on_elnetec, AddFriendActivity.class),
                entry(R.string.action_invite, InviteActivity.class),
                nearby);
    }
}
