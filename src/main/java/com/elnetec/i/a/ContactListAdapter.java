/*
 * Copies the given list and uses a set of checked contacts as the only selection state; getView
 * reads that set to draw each box, and a row click flips it. Membership follows ContactItem's
 * equals and hashCode, so two equal items count as one.
 */
package com.elnetec.i.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.f.ContactItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Phone contacts with a check box each. Every listed contact starts checked; {@link #getItems()}
 * returns the checked ones in list order, and tapping a row toggles it.
 */
public class ContactListAdapter extends BaseAdapter {

    public interface ContactSelectListener {
        void onContactChecked(ContactItem item, int position, boolean checked);
    }

    private final Context context;
    private final List<ContactItem> contacts;
    private final Set<ContactItem> checked = new HashSet<>();
    private final ContactSelectListener listener;

    public ContactListAdapter(Context context, List<ContactItem> contacts, ContactSelectListener listener) {
        this.context = context;
        // The list is copied, so later changes to the caller's list do not alter the rows; null
        // gives an empty list.
        this.contacts = contacts != null ? new ArrayList<>(contacts) : new ArrayList<ContactItem>();
        this.checked.addAll(this.contacts);
        this.listener = listener;
    }

    /** The checked contacts, in list order. */
    public List<ContactItem> getItems() {
        // Walking the list rather than the set keeps list order. Example: A, B and C start
        // checked, and after a tap on B this returns A and C.
        List<ContactItem> items = new ArrayList<>();
        for (ContactItem item : contacts) {
            if (checked.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /** Checks exactly the given contacts (those listed here); the others are unchecked. */
    public void updateItems(List<ContactItem> items) {
        checked.clear();
        for (ContactItem item : items) {
            // Items not in the list are dropped, so the set only ever holds listed contacts.
            if (contacts.contains(item)) {
                checked.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public ContactItem getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position can serve as id because the copied list is never changed after
        // construction.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_invite_contact, parent, false);
        final ContactItem item = contacts.get(position);
        ((TextView) view.findViewById(R.id.tv_name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.tv_phone)).setText(item.getPhone());
        CheckBox box = view.findViewById(R.id.chk_selected);
        // Set on every bind, because a recycled row still shows the previous row's state.
        box.setChecked(checked.contains(item));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is worked out before the set changes, so the listener receives the
                // state after the tap.
                boolean nowChecked = !checked.contains(item);
                if (nowChecked) {
                    checked.add(item);
                } else {
                    checked.remove(item);
                }
                // The set is already updated at this point, so a listener that calls getItems sees
                // the tap.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onContactChecked(item, position, nowChecked);
                }
            }
        });
        return view;
    }
}
