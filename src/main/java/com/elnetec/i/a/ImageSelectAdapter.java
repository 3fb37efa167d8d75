/*
 * Keeps the selection as an ordered list of paths, and each cell's tick shows its place in that
 * list, counting from 1. toggle is the only method that changes the selection, and it redraws all
 * cells so the numbers after a removed image move down. Paths are compared with equals, so a path
 * that appears twice in the grid shows the same tick in both cells.
 */
package com.elnetec.i.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.utils.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid cells of the gallery: each image with a tick showing its place in the selection. A tap
 * selects or deselects it; at most {@code max} images can be selected (a toast says so). The
 * listener hears the new selection after every change.
 */
public class ImageSelectAdapter extends RecyclerView.Adapter<ImageSelectAdapter.Holder> {

    public interface SelectionListener {
        void onSelectionChanged(List<String> selected);
    }

    private final Context context;
    private final List<String> paths;
    private final ArrayList<String> selected = new ArrayList<>();
    private final int max;
    private final SelectionListener listener;

    public ImageSelectAdapter(Context context, List<String> paths, List<String> preselected, int max,
                              SelectionListener listener) {
        this.context = context;
        this.paths = paths;
        this.max = max;
        this.listener = listener;
        // Preselected paths beyond max are dropped: with max 3 and five paths given, the first
        // three are kept. Duplicates are not removed.
        if (preselected != null) {
            for (String path : preselected) {
                if (selected.size() < max) {
                    selected.add(path);
                }
            }
        }
    }

    /** The selected paths in the order they were picked (an ArrayList, so Serializable). */
    public List<String> getSelectedImages() {
        // The live list, not a copy; the listener receives the same object.
        return selected;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_gallery_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final String path = paths.get(position);
        ImageLoader.with(context).load(new File(path)).into(holder.image);
        int index = selected.indexOf(path);
        holder.tick.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
        // Example: with the selection [x, y], y's cell shows 2, and once x is removed y shows 1.
        holder.tick.setText(index >= 0 ? String.valueOf(index + 1) : "");
        // The click handler is set again on every bind, so a recycled cell toggles its current
        // path.
        holder.itemView.setOnClickListener(v -> toggle(path));
    }

    private void toggle(String path) {
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= max) {
            Toast.makeText(context, context.getString(R.string.msg_max_images, max), Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(path);
        }
        // A full redraw is needed because removing one path renumbers every later tick.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(selected);
        }
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView tick;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img_gallery_item);
            tick = itemView.findViewById(R.id.tv_gallery_selected);
        }
    }
}
