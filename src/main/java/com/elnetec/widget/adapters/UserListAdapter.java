/*
 * Lists contacts in item_user rows and reports a tap with the tapped contact and its current
 * position. The list given to the constructor is kept and changed in place by setItems and
 * addItems, which use a full redraw for replacing and a ranged insert for appending, as when pages
 * of results arrive.
 */
package com.elnetec.widget.adapters;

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
 * Rows of users (avatar and name); a tap reports the user and its position.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.Holder> {

    public interface UserClickListener {
        void onUserClick(Contact contact, int position);
    }

    private final List<Contact> items;
    private final UserClickListener listener;

    public UserListAdapter(List<Contact> items, UserClickListener listener) {
        // A null list becomes an empty one so the other methods never meet null.
        this.items = items != null ? items : new ArrayList<Contact>();
        this.listener = listener;
    }

    public void setItems(List<Contact> contacts) {
        items.clear();
        if (contacts != null) {
            items.addAll(contacts);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends after the current end and announces only the new range: with 20 rows and 10 added,
     * rows 20 to 29 are inserted and the others are not rebound. Null or empty input changes
     * nothing.
     */
    public void addItems(List<Contact> contacts) {
        if (contacts != null && !contacts.isEmpty()) {
            int start = items.size();
            items.addAll(contacts);
            notifyItemRangeInserted(start, contacts.size());
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final Contact contact = items.get(position);
        holder.name.setText(contact.getName());
        if (!TextUtils.isEmpty(contact.getAvatar())) {
            ImageLoader.with(holder.itemView.getContext()).load(contact.getAvatar()).placeholder(R.mipmap.default_avatar2)
                    .error(R.mipmap.default_avatar2).into(holder.avatar);
        } else {
            // Set explicitly because rows are recycled and would otherwise keep the previous
            // contact's avatar.
            holder.avatar.setImageResource(R.mipmap.default_avatar2);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time, so it follows inserts above the row; it is
                    // -1 if the row was removed meanwhile.
                    listener.onUserClick(contact, holder.getAdapterPosition());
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
            avatar = itemView.findViewById(R.id.img_avatar);
            name = itemView.findViewById(R.id.tv_name);
        }
    }
}
