/*
 * Binds a list of comments to RecyclerView rows, each showing the author's name, the text, the
 * relative time and the avatar loaded through ImageLoader. The adapter shares the caller's list,
 * so any change to that list must be followed by a notify call. The user-click listener may be set
 * at any time, because the row handlers read it only when tapped.
 */
package com.elnetec.presentation.adapter;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.model.Comment;
import com.elnetec.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments of a post: avatar, name, time and text. Tapping the avatar or name reports the comment
 * to the listener (to open its author's profile).
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.Holder> {

    public interface OnUserClickListener {
        void onUserClick(Comment comment);
    }

    private final List<Comment> items;
    private OnUserClickListener listener;

    /**
     * Keeps the given list itself rather than a copy; getItems returns that same list so it can be
     * edited in place.
     */
    public CommentAdapter(ArrayList<Comment> items) {
        this.items = items;
    }

    public void setOnUserClickListener(OnUserClickListener listener) {
        this.listener = listener;
    }

    public List<Comment> getItems() {
        return items;
    }

    /**
     * Returns the same value as getItemCount.
     */
    public int getCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Comment comment = items.get(position);
        holder.name.setText(comment.getDisplayName());
        holder.text.setText(comment.getText());
        // A time of zero or less leaves the field blank instead of showing an age counted from the
        // epoch.
        holder.time.setText(comment.getTime() > 0 ? DateUtils.getRelativeTimeSpanString(comment.getTime()) : "");
        // An empty avatar shows the default picture directly, while the placeholder and error
        // picture cover the loading and failed-load cases.
        if (!TextUtils.isEmpty(comment.getAvatar())) {
            ImageLoader.with(holder.itemView.getContext()).load(comment.getAvatar()).placeholder(R.mipmap.default_avatar2)
                    .error(R.mipmap.default_avatar2).into(holder.avatar);
        } else {
            holder.avatar.setImageResource(R.mipmap.default_avatar2);
        }
        // A new handler is made on every bind and captures this row's comment, so a recycled row
        // never reports the comment it showed before.
        View.OnClickListener userClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserClick(comment);
                }
            }
        };
        holder.avatar.setOnClickListener(userClick);
        holder.name.setOnClickListener(userClick);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row views once when the row is created, so binding does not search the layout
     * again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView text;
        final TextView time;

        Holder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img_avatar);
            name = itemView.findViewById(R.id.tv_name);
            text = itemView.findViewById(R.id.tv_body);
            time = itemView.findViewById(R.id.tv_datetime);
        }
    }
}
