/*
 * Binds DoTweet posts to RecyclerView rows. A tap opens the detail screen and, when editing is on,
 * a long press opens the compose screen; both receive the post as a serializable extra. The
 * adapter shares the caller's list, so list changes must be followed by a notify call. Only the
 * first media item is shown, as a photo path or a thumbnail depending on the post type.
 */
package com.elnetec.presentation.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.model.MediaItem;
import com.elnetec.model.Tweet;
import com.elnetec.ui.activities.AddTweetActivity;
import com.elnetec.ui.activities.DoTweetDetailActivity;
import com.elnetec.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * DoTweet posts: author, time, text, the first picture and the like/comment counts. A tap opens
 * the post; when the list is editable (the user's own posts), a long press opens it for editing.
 */
public class TweetAdapter extends RecyclerView.Adapter<TweetAdapter.Holder> {

    private final List<Tweet> items;
    private boolean editable;

    /**
     * Keeps the caller's list itself, and getItems returns it so it can be changed in place.
     */
    public TweetAdapter(ArrayList<Tweet> items) {
        this.items = items;
    }

    public List<Tweet> getItems() {
        return items;
    }

    /**
     * Rebinds every row, because the long-press handler is chosen during binding and rows already
     * shown would otherwise keep the old behaviour.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tweet, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Tweet tweet = items.get(position);
        final Context context = holder.itemView.getContext();
        holder.author.setText(tweet.getAuthorName());
        // A time of zero means no time is known, so the field is left blank.
        holder.time.setText(tweet.getTime() > 0
                ? DateUtils.getRelativeTimeSpanString(tweet.getTime()) : "");
        holder.body.setText(tweet.getBody());
        // Hidden for posts without text, so that no empty line takes up room.
        holder.body.setVisibility(TextUtils.isEmpty(tweet.getBody()) ? View.GONE : View.VISIBLE);
        // Built by joining the parts, so 5 likes and 2 comments show as the like label, 5, three
        // spaces, the comment label and 2.
        holder.counts.setText(context.getString(R.string.txt_like) + " " + tweet.getLikeCount()
                + "   " + context.getString(R.string.txt_comment) + " " + tweet.getCommentCount());
        List<MediaItem> media = tweet.getMedia();
        if (media != null && !media.isEmpty()) {
            MediaItem first = media.get(0);
            // Photo posts show the first item's path, and other types show its thumbnail.
            String picture = tweet.getType() == MediaItem.TYPE_PHOTO ? first.getPath() : first.getThumbnail();
            holder.image.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(picture)) {
                ImageLoader.with(context).load(picture).placeholder(R.mipmap.ic_blank).into(holder.image);
            } else {
                holder.image.setImageResource(R.mipmap.ic_blank);
            }
        } else {
            // Hidden for posts without media, so a recycled row does not keep showing the previous
            // post's picture.
            holder.image.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DoTweetDetailActivity.class);
                // The post goes into the intent as a Serializable, so the opened screen works on a
                // copy rather than on this list's object.
                intent.putExtra("tweet", tweet);
                context.startActivity(intent);
            }
        });
        // Passing null clears any handler left from an earlier bind when editing is off, so a
        // recycled row does not stay editable.
        holder.itemView.setOnLongClickListener(editable ? new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(context, AddTweetActivity.class);
                intent.putExtra("tweet", tweet);
                context.startActivity(intent);
                return true;
            }
        } : null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView author;
        final TextView time;
        final TextView body;
        final TextView counts;
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            author = itemView.findViewById(R.id.tv_username);
            time = itemView.findViewById(R.id.tv_datetime);
            body = itemView.findViewById(R.id.tv_body);
            counts = itemView.findViewById(R.id.tv_counts);
            image = itemView.findViewById(R.id.img_media);
        }
    }
}
