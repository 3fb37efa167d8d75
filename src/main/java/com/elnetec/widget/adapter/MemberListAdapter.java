/*
 * Shows a group's members as rows and passes row taps and remove-button taps to one listener. The
 * member list and admin set are held by reference, so removeItem shrinks the caller's own list and
 * refresh only redraws whatever the caller changed in place. Each bind looks the username up in
 * the application's account cache at that moment, so calling refresh after the cache fills swaps
 * plain usernames for names and avatars.
 */
package com.elnetec.widget.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.model.Contact;
import com.elnetec.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The member list of the group screen. Rows show the cached contact's name (or the username while
 * it is not cached) and mark admins; non-admin rows carry a remove button. The lists given are
 * the caller's own and are read in place.
 */
public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.Holder> {

    /**
     * Callbacks of a row; while no listener is set, taps do nothing.
     */
    public interface MemberActionListener {
        void onRemoveMember(int position, String username);

        void onMemberClick(String username);
    }

    private ArrayList<String> members;
    private Set<String> admins;
    private MemberActionListener listener;

    public MemberListAdapter(ArrayList<String> members, Set<String> admins) {
        this.members = members;
        this.admins = admins;
    }

    public void setMemberActionListener(MemberActionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces both references and redraws every row; a null admin set makes every member a plain
     * member with a remove button.
     */
    public void setData(ArrayList<String> members, Set<String> admins) {
        this.members = members;
        this.admins = admins;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public List<String> getMembers() {
        return members;
    }

    public String getItem(int position) {
        return members.get(position);
    }

    /**
     * Removes the first row whose username is equal and animates only that row out; an unknown
     * username leaves list and view untouched. Example: with [ann, bob, cy], removing bob takes
     * index 1 and notifies item 1.
     */
    public void removeItem(String username) {
        int index = members.indexOf(username);
        if (index >= 0) {
            members.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final String username = members.get(position);
        Contact contact = ElneTecApplication.accountCache.get(username);
        holder.name.setText(contact != null ? contact.getName() : username);
        if (contact != null && !TextUtils.isEmpty(contact.getAvatar())) {
            ImageLoader.with(holder.itemView.getContext()).load(contact.getAvatar()).placeholder(R.mipmap.default_avatar2)
                    .error(R.mipmap.default_avatar2).into(holder.avatar);
        } else {
            // Set explicitly because rows are recycled: a row that earlier showed another member's
            // avatar would keep it otherwise.
            holder.avatar.setImageResource(R.mipmap.default_avatar2);
        }
        // A null admin set counts nobody as admin; admins get the badge and lose the remove
        // button, so an admin cannot be removed from this list.
        boolean admin = admins != null && admins.contains(username);
        holder.admin.setVisibility(admin ? View.VISIBLE : View.GONE);
        holder.remove.setVisibility(admin ? View.GONE : View.VISIBLE);
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time, not bind time, so it stays right after
                    // earlier rows were removed; RecyclerView gives -1 when the row is no longer
                    // in the adapter. The username is the one captured at bind.
                    listener.onRemoveMember(holder.getAdapterPosition(), username);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMemberClick(username);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView admin;
        final View remove;

        Holder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img_avatar);
            name = itemView.findViewById(R.id.tv_name);
            admin = itemView.findViewById(R.id.tv_admin);
            remove = itemView.findViewById(R.id.btn_remove);
        }
    }
}
