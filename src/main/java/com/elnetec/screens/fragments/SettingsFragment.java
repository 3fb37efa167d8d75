/*
 * Supplies EntryListFragment with the settings page's entries, each pairing a string resource with
 * the activity class it opens.
 */
package com.elnetec.screens.fragments;

import com.elnetec.R;
import com.elnetec.ui.activities.BlockedContactsActivity;
import com.elnetec.ui.activities.ChangePasswordActivity;
import com.elnetec.ui.activities.EditProfileActivity;
import com.elnetec.ui.activities.SubscriptionActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The settings page of the drawer: account and privacy screens.
 */
public class SettingsFragment extends EntryListFragment {

    @Override
    protected List<Entry> createEntries() {
        // Arrays.asList gives a fixed-size list, so adding or removing through it throws
        // UnsupportedOperationException.
        return Arrays.asList(
                entry(R.string.title_edit_profile, EditProfileActivity.class),
                entry(R.string.txt_change_password, ChangePasswordActivity.class),
                entry(R.string.txt_blocked_contacts, BlockedContactsActivity.class),
                entry(R.string.txt_subscription, SubscriptionActivity.class));
    }
}
