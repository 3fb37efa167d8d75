/*
 * Binds the caller's list of picked media to square grid cells. Each cell's side is the parent
 * width divided by the column count. A photo loads from its file path; a video loads from its
 * thumbnail path and shows the play mark. setItems replaces the list's contents and redraws every
 * cell, and a tap passes the bound item to the optional listener.
 */
package com.elnetec.i.a;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.model.MediaItem;
import com.elnetec.utils.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The photos or the video picked for a new post, as square cells of a grid with the given number
 * of columns (a video shows its thumbnail with a play mark). A tap reports the item.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.Holder> {

    public interface MediaClickListener {
        void onMediaClick(MediaItem mediaItem);
    }

    private final List<MediaItem> items;
    private final MediaClickListener listener;
    private final int columns;

    public MediaAdapter(ArrayList<MediaItem> items, MediaClickListener listener, int columns) {
        this.items = items;
        this.listener = listener;
        // Clamped so that a zero or negative count gives one column, and the width division in
        // onCreateViewHolder never divides by zero.
        this.columns = Math.max(1, columns);
    }

    /**
     * Clears the list given to the constructor, which is the same object the caller holds, then
     * copies the new items in. A null argument leaves the grid empty.
     */
    public void setItems(List<MediaItem> mediaItems) {
        items.clear();
        if (mediaItems != null) {
            items.addAll(mediaItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        // The side is fixed when the cell is created: a 1080-pixel parent with 3 columns gives 360
        // by 360 cells. Before layout the parent width is 0, so the cell wraps its content
        // instead.
        int size = parent.getWidth() > 0 ? parent.getWidth() / columns : ViewGroup.LayoutParams.WRAP_CONTENT;
        view.findViewById(R.id.img_media).getLayoutParams().width = size;
        view.findViewById(R.id.img_media).getLayoutParams().height = size;
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final MediaItem item = items.get(position);
        boolean video = item.getType() == MediaItem.TYPE_VIDEO;
        String path = video ? item.getThumbnail() : item.getPath();
        // An empty or null path sets the blank image explicitly, so a recycled cell drops its
        // previous picture.
        if (!TextUtils.isEmpty(path)) {
            ImageLoader.with(holder.itemView.getContext()).load(Uri.fromFile(new File(path))).fit().centerCrop()
                    .placeholder(R.mipmap.ic_blank).into(holder.image);
        } else {
            holder.image.setImageResource(R.mipmap.ic_blank);
        }
        holder.play.setVisibility(video ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMediaClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final android.widget.ImageView image;
        final View play;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img_media);
            play = itemView.findViewById(R.id.tv_play);
        }
    }
}
