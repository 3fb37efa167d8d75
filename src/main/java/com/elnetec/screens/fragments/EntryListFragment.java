/*
 * Base for menu-like pages. onCreateView asks the subclass for its entries once, shows their
 * titles in a plain list, and on a tap starts the entry's prepared intent from the host activity,
 * so the subclass only builds the entries.
 */
package com.elnetec.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import com.elnetec.R;
import com.elnetec.ui.activities.SearchFriendActivity;

/**
 * A page that is a list of entries, each opening a screen. Subclasses name the entries.
 */
public abstract class EntryListFragment extends BaseTabFragment {

    protected static final class Entry {
        final String title;
        final Intent intent;

        Entry(String title, Intent intent) {
            this.title = title;
            this.intent = intent;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /** The entries of the page, in order. */
    protected abstract List<Entry> createEntries();

    protected Entry entry(int titleRes, Class<?> screen) {
        // Builds an explicit intent to the screen with a title read from resources; getString and
        // getActivity both need the fragment to be attached.
        return new Entry(getString(titleRes), new Intent(getActivity(), screen));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = view.findViewById(R.id.list_items);
        // Copied into one list that both the adapter and the click handler use, so tap positions
        // match the rows.
        final List<Entry> entries = new ArrayList<>(createEntries());
        // Each row's text comes from Entry.toString; entries other than Search friends are started
        // with request code -1, which Android treats as a plain start that returns no result.
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, entries));
        // A friend picked in Search friends comes back to the main screen (request 1000), which opens the chat.
        listView.setOnItemClickListener((parent, v, position, id) -> getActivity().startActivityForResult(entries.get(position).intent,
                SearchFriendActivity.class.getName().equals(entries.get(position).intent.getComponent().getClassName()) ? 1000 : -1));
        return view;
    }
}
