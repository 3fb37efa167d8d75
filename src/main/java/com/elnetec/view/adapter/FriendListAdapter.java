/*
 * Shows contacts in the shared item_friend row and hides its checkbox, since this list offers no
 * selection. Filling the row is done by the static bindContact, which ContactAdapter also calls,
 * so both lists render names and avatars the same way.
 */
package com.elnetec.view.adapter;

import android.content.Context;
import android.text.TextUtils;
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
 * Rows of contacts found by a search: avatar and display name.
 */
public class FriendListAdapter extends ArrayAdapter<Contact> {

    public FriendListAdapter(Context context, List<Contact> contacts) {
        super(context, R.layout.item_friend, contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_friend, parent, false);
        bindContact(view, getItem(position));
        // The shared layout carries a selection checkbox, so it is hidden again on every bind.
        view.findViewById(R.id.chk_selected).setVisibility(View.GONE);
        return view;
    }

    /** Fills an item_friend row with the contact's name and avatar. */
    static void bindContact(View view, Contact contact) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(contact.getName());
        ImageView avatar = view.findViewById(R.id.img_avatar);
        // A null or empty avatar address skips loading. Otherwise the loader is given
        // default_avatar2 as both its placeholder and its error image.
        if (!TextUtils.isEmpty(contact.getAvatar())) {
            ImageLoader.with(view.getContext()).load(contact.getAvatar())
                    .placeholder(R.mipmap.default_avatar2)
                    .error(R.mipmap.default_avatar2)
                    .into(avatar);
        } else {
            // Set explicitly, because a recycled row arrives with the previous contact's image.
            avatar.setImageResource(R.mipmap.default_avatar2);
        }
    }
}
