/*
 * Holds two lists copied from the caller: allContacts, the full set, and shown, what the list
 * currently displays. The filter rebuilds shown from allContacts by a case-insensitive name match
 * and publishes it on the UI thread. The selection lives separately in selected and is matched by
 * Contact equality, so it survives filtering. Rows reuse FriendListAdapter.bindContact for name
 * and avatar and add a checkbox. A row click toggles the contact in selected within maxSelection,
 * then redraws and tells the listener.
 */
package com.elnetec.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;

import com.elnetec.R;
import com.elnetec.model.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A filterable, checkable list of contacts. Tapping a row selects or unselects it, up to the
 * maximum selection; the listener hears every change.
 */
public class ContactAdapter extends BaseAdapter implements Filterable {

    public interface FriendSelectListener {
        void onSelectionChanged(Contact contact, List<Contact> selected, int count);
    }

    private final Context context;
    private final List<Contact> allContacts;
    private List<Contact> shown;
    /**
     * Returned and stored without copying, so the caller and the adapter share one list, and row
     * clicks change it in place.
     */
    private List<Contact> selected = new ArrayList<>();
    private final FriendSelectListener listener;
    private final boolean selectable;
    private int maxSelection = Integer.MAX_VALUE;

    public ContactAdapter(Context context, List<Contact> contacts, FriendSelectListener listener, boolean selectable) {
        this.context = context;
        this.allContacts = new ArrayList<>(contacts);
        this.shown = new ArrayList<>(contacts);
        this.listener = listener;
        this.selectable = selectable;
    }

    public List<Contact> getAllContacts() {
        return allContacts;
    }

    public List<Contact> getSelectedContacts() {
        return selected;
    }

    public void setSelectedContacts(List<Contact> contacts) {
        // A null argument becomes an empty list.
        selected = contacts != null ? contacts : new ArrayList<Contact>();
        notifyDataSetChanged();
    }

    public void setMaxSelection(int max) {
        maxSelection = max;
    }

    /**
     * Does not redraw; the next addAll or filter result does.
     */
    public void clear() {
        allContacts.clear();
        shown.clear();
    }

    public void addAll(List<Contact> contacts) {
        allContacts.addAll(contacts);
        // Appended to shown without applying the current filter, so new contacts appear until the
        // filter runs again.
        shown.addAll(contacts);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Contact getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_friend, parent, false);
        final Contact contact = getItem(position);
        FriendListAdapter.bindContact(view, contact);
        CheckBox check = view.findViewById(R.id.chk_selected);
        check.setVisibility(selectable ? View.VISIBLE : View.GONE);
        // Set from selected on every bind, because recycled rows carry their previous checked
        // state.
        check.setChecked(selected.contains(contact));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectable) {
                    return;
                }
                if (selected.contains(contact)) {
                    selected.remove(contact);
                } else if (selected.size() < maxSelection) {
                    selected.add(contact);
                }
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onSelectionChanged(contact, selected, selected.size());
                }
            }
        });
        return view;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs off the UI thread and reads allContacts. The keyword is trimmed and
                // lowercased in the root locale, so " Ann " matches "Joanna". An empty keyword
                // keeps everyone.
                String keyword = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<Contact> matches = new ArrayList<>();
                for (Contact contact : allContacts) {
                    String name = contact.getName();
                    // Contacts without a name appear only when the keyword is empty.
                    if (keyword.isEmpty() || (name != null && name.toLowerCase(Locale.ROOT).contains(keyword))) {
                        matches.add(contact);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the displayed list is replaced; allContacts stays intact, so a later empty
                // filter restores everyone.
                shown = (List<Contact>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
