/*
 * Shows the user's friends. reload copies the shared friend id set under its lock, looks each id
 * up in the contact store, leaves out the user's own id, keeps those whose display name contains
 * the lowercased query, and sorts them with the locale's collator. Friends with no stored profile
 * are queued for ContactRows.loadMissing, whose completion calls reload again, and the requested
 * set keeps each id from being asked twice. filter stores the query before reloading, so the
 * narrowing still holds after later resumes and tab switches.
 */
package com.elnetec.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.model.Contact;
import com.elnetec.session.SessionManager;
import com.elnetec.ui.activities.UserInforActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The user's contacts: the friends of the roster (ElneTecApplication.friendIds, the app's friend
 * set) with their profiles from the contact store (loaded from the backend when missing), sorted by name and
 * narrowed by filter(). A tap opens the contact's profile.
 */
public class ContactsFragment extends BaseTabFragment {

    private ArrayAdapter<Contact> adapter;
    /**
     * The last filter text; null or empty shows every friend.
     */
    private String query;
    private final Set<String> requested = new HashSet<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = view.findViewById(R.id.list_items);
        TextView emptyView = view.findViewById(R.id.tv_empty);
        emptyView.setText(R.string.msg_no_contacts);
        listView.setEmptyView(emptyView);
        // Rows show the display name instead of Contact's toString.
        adapter = new ArrayAdapter<Contact>(inflater.getContext(), android.R.layout.simple_list_item_1) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(ContactRows.displayName(getItem(position)));
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            Intent intent = new Intent(getActivity(), UserInforActivity.class);
            // The whole Contact travels as the "user" extra, so it has to be storable in an
            // Intent.
            intent.putExtra("user", adapter.getItem(position));
            startActivity(intent);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onTabSelected() {
        reload();
    }

    /** Shows only the contacts whose name contains the text; null or empty shows all. */
    public void filter(String text) {
        query = text;
        reload();
    }

    private void reload() {
        if (adapter == null || getContext() == null) {
            return;
        }
        String self = SessionManager.getInstance(getContext()).getUserId();
        // Lowercased once with the default locale, as each name is below, so the match ignores
        // case; the query "An" matches both "Anna" and "Joan".
        String needle = TextUtils.isEmpty(query) ? null : query.toLowerCase(Locale.getDefault());
        List<Contact> shown = new ArrayList<>();
        List<String> friendIds;
        // Copies the shared set while holding its lock, so changes made by other threads cannot
        // disturb the loop.
        synchronized (ElneTecApplication.friendIds) {
            friendIds = new ArrayList<>(ElneTecApplication.friendIds);
        }
        List<String> unknown = new ArrayList<>();
        for (String friendId : friendIds) {
            Contact contact = ContactStore.getInstance(getContext()).findContact(friendId);
            // Queues the id once; later reloads skip ids already in requested.
            if (contact == null && requested.add(friendId)) {
                unknown.add(friendId);
            }
            // Friends without a profile yet and the user's own id stay out of the list.
            if (contact == null || friendId.equals(self)) {
                continue;
            }
            if (needle == null || ContactRows.displayName(contact).toLowerCase(Locale.getDefault()).contains(needle)) {
                shown.add(contact);
            }
        }
        // The collator orders names by the default locale's rules rather than by raw character
        // codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(shown, (a, b) -> collator.compare(ContactRows.displayName(a), ContactRows.displayName(b)));
        adapter.clear();
        adapter.addAll(shown);
        adapter.notifyDataSetChanged();
        if (!unknown.isEmpty()) {
            // Friends whose profile the app does not hold yet: loaded once, then shown.
            ContactRows.loadMissing(getContext(), unknown, requested, this::reload);
        }
    }
}
