/*
 * Builds one ordered, duplicate-free list of user ids from the owner and member lists. Each id is
 * bound to a cell whose name and avatar come from the application's account cache. Owners come
 * first and get a star after their name. A tap reports the raw user id; the listener can be set at
 * any time because it is read when the tap happens.
 */
package com.elnetec.i.a;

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

/**
 * The horizontal strip of a group's participants: owners first, then members. Each cell shows the
 * cached contact's avatar and first name, or the user id while the contact is not cached.
 */
public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.Holder> {

    public interface MemberClickListener {
        void onMemberClick(String user);
    }

    private final List<String> users = new ArrayList<>();
    private final List<String> owners;
    private MemberClickListener listener;

    public MemberAdapter(List<String> memberJids, List<String> ownerJids) {
        // The owner list is kept as given, not copied, and is only read here: for the row order
        // and for the star test.
        owners = ownerJids != null ? ownerJids : new ArrayList<String>();
        users.addAll(owners);
        if (memberJids != null) {
            // Ids that are already present are skipped: owners [a] with members [b, a, c] give the
            // rows a, b, c.
            for (String id : memberJids) {
                if (!users.contains(id)) {
                    users.add(id);
                }
            }
        }
    }

    public void setOnMemberClickListener(MemberClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_member, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final String user = users.get(position);
        Contact contact = ElneTecApplication.accountCache.get(user);
        // Until the contact is cached, the raw user id stands in for the name; a cached owner's
        // cell reads, for example, "Ann ★".
        String name = contact != null ? contact.getName() : user;
        holder.name.setText(owners.contains(user) ? name + " \u2605" : name);
        // A missing contact or avatar sets the default picture explicitly, so a recycled cell
        // never keeps another member's avatar.
        if (contact != null && !TextUtils.isEmpty(contact.getAvatar())) {
            ImageLoader.with(holder.itemView.getContext()).load(contact.getAvatar()).placeholder(R.mipmap.default_avatar2)
                    .error(R.mipmap.default_avatar2).into(holder.avatar);
        } else {
            holder.avatar.setImageResource(R.mipmap.default_avatar2);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMemberClick(user);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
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
