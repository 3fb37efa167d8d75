/*
 * Shows a list of Contact rows, each with a name and an avatar, and hands the tapped Contact to a
 * UserClickListener. The adapter keeps the very list passed to its constructor, so getItems and
 * setItems read and change that same list in place. RecyclerView then builds rows in
 * onCreateViewHolder and fills them from that list in onBindViewHolder. setItems does not notify
 * RecyclerView, so the caller must do it after changing the contents.
 */
package com.elnetec.presentation.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.model.Contact;
import com.elnetec.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Followers or followed users of a profile; a tap hands the user to the listener.
 */
public class UserListAdapter2 extends RecyclerView.Adapter<UserListAdapter2.Holder> {

    public interface UserClickListener {
        void onUserSelected(Contact user);
    }

    private final List<Contact> items;
    private final UserClickListener listener;

    /**
     * The list is stored as given, not copied, so setItems later clears and refills the caller's
     * own ArrayList.
     */
    public UserListAdapter2(ArrayList<Contact> items, UserClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public List<Contact> getItems() {
        return items;
    }

    /**
     * A null argument leaves the list empty. Passing getItems() itself also ends empty, because
     * the list is cleared before it is copied from.
     */
    public void setItems(List<Contact> contacts) {
        items.clear();
        if (contacts != null) {
            items.addAll(contacts);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The contact is captured as final so the click listener set below reports the contact
        // this row showed when it was bound.
        final Contact user = items.get(position);
        holder.name.setText(user.getName());
        // A null or empty avatar skips the loader, and the default image is set directly. This
        // also replaces any photo left from the contact a recycled row showed before.
        if (!TextUtils.isEmpty(user.getAvatar())) {
            ImageLoader.with(holder.itemView.getContext()).load(user.getAvatar()).placeholder(R.mipmap.default_avatar2)
                    .error(R.mipmap.default_avatar2).into(holder.avatar);
        } else {
            holder.avatar.setImageResource(R.mipmap.default_avatar2);
        }
        // The listener is set again on every bind so a recycled row never reports its previous
        // contact. With a null listener, taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserSelected(user);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            // The views are looked up once per row here rather than on every bind.
            avatar = itemView.findViewById(R.id.img_avatar);
            name = itemView.findViewById(R.id.tv_name);
        }
    }
}
