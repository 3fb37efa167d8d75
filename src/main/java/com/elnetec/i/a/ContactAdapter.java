/*
 * Adapts a list of contacts for a ListView, drawing a name and an avatar per row. Row taps go to
 * an optional listener together with the backing list and the row position.
 */
package com.elnetec.i.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.model.Contact;
import com.elnetec.utils.ImageLoader;

import java.util.List;

/**
 * Rows of contacts (avatar and name). Tapping a row hands the contact to the listener.
 */
public class ContactAdapter extends ArrayAdapter<Contact> {

    public interface FriendSelectListener {
        void onFriendSelected(Contact contact, List<Contact> contacts, int position);
    }

    private final List<Contact> contacts;
    private final FriendSelectListener listener;

    public ContactAdapter(Context context, List<Contact> contacts, FriendSelectListener listener) {
        super(context, R.layout.item_friend, contacts);
        // This is the same list given to ArrayAdapter, so the listener receives the adapter's own
        // backing list.
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_friend, parent, false);
        final Contact contact = getItem(position);
        ((TextView) view.findViewById(R.id.tv_name)).setText(contact.getName());
        ImageView avatar = view.findViewById(R.id.img_avatar);
        // A null or empty avatar address shows the default image directly. Otherwise the default
        // is the placeholder while loading and the fallback on error.
        if (contact.getAvatar() != null && !contact.getAvatar().isEmpty()) {
            ImageLoader.with(getContext()).load(contact.getAvatar()).placeholder(R.mipmap.default_avatar2)
                    .error(R.mipmap.default_avatar2).into(avatar);
        } else {
            avatar.setImageResource(R.mipmap.default_avatar2);
        }
        // The check box of the shared row layout is hidden here.
        view.findViewById(R.id.chk_selected).setVisibility(View.GONE);
        // A new listener is set on every bind, so a recycled row reports its current contact and
        // position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFriendSelected(contact, contacts, position);
                }
            }
        });
        return view;
    }
}
