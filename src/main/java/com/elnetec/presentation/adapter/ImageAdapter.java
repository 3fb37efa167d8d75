/*
 * Binds a post's media items to RecyclerView cells sized from a width given by the caller. The
 * post type fixed at construction decides, for every cell, whether the item's path or its
 * thumbnail is loaded and whether the play mark shows. Taps go to the listener passed in.
 */
package com.elnetec.presentation.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.model.MediaItem;
import com.elnetec.utils.ImageLoader;

import java.util.List;

/**
 * The pictures of a post, one under the other at the list's width. For a video post (type other
 * than 2) the cell shows the video's thumbnail with a play mark. A tap reports the item.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {

    public interface OnImageClickListener {
        void onImageClick(MediaItem item);
    }

    private final List<MediaItem> items;
    private final OnImageClickListener listener;
    private final int tweetType;
    private final int width;

    public ImageAdapter(List<MediaItem> items, OnImageClickListener listener, int tweetType, int width) {
        this.items = items;
        this.listener = listener;
        this.tweetType = tweetType;
        this.width = width;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final MediaItem item = items.get(position);
        // A width of zero or less makes the cell fill the list instead of using a fixed size.
        int cellWidth = width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
        holder.image.getLayoutParams().width = cellWidth;
        // The height is three quarters of the width, so 400 px wide gives 300 px tall; without a
        // width, the height follows the picture.
        holder.image.getLayoutParams().height = width > 0 ? width * 3 / 4 : ViewGroup.LayoutParams.WRAP_CONTENT;
        // Photo posts load each item's full path, and any other type loads the thumbnail instead.
        String picture = tweetType == MediaItem.TYPE_PHOTO ? item.getPath() : item.getThumbnail();
        if (!TextUtils.isEmpty(picture)) {
            ImageLoader.with(holder.itemView.getContext()).load(picture).placeholder(R.mipmap.ic_blank).into(holder.image);
        } else {
            holder.image.setImageResource(R.mipmap.ic_blank);
        }
        // Uses GONE rather than INVISIBLE, so photo cells reserve no room for the play mark.
        holder.play.setVisibility(tweetType == MediaItem.TYPE_PHOTO ? View.GONE : View.VISIBLE);
        // A new handler is made on every bind and captures this cell's item, so a recycled cell
        // reports its current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImageClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View play;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img_media);
            play = itemView.findViewById(R.id.tv_play);
        }
    }
}
