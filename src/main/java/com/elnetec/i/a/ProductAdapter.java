/*
 * Shows NewsItem records with the news row layout, reusing NewsAdapter's holder and its static
 * bind method instead of a layout of its own. The list passed in is kept and changed in place by
 * setItems. Each tap hands the bound item to the optional listener.
 */
package com.elnetec.i.a;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.models.NewsItem;
import com.elnetec.widget.adapters.NewsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of products (picture, name, summary and shop), laid out as the news rows; a tap hands the
 * product to the listener.
 */
public class ProductAdapter extends RecyclerView.Adapter<NewsAdapter.Holder> {

    public interface ProductClickListener {
        void onProductClick(NewsItem item);
    }

    private final List<NewsItem> items;
    private final ProductClickListener listener;

    public ProductAdapter(List<NewsItem> items, ProductClickListener listener) {
        // A null list is replaced by an empty one, so getItemCount and setItems work before any
        // products arrive.
        this.items = items != null ? items : new ArrayList<NewsItem>();
        this.listener = listener;
    }

    /** Shows these products in place of the current ones. */
    public void setItems(List<NewsItem> products) {
        items.clear();
        if (products != null) {
            items.addAll(products);
        }
        notifyDataSetChanged();
    }

    @Override
    public NewsAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NewsAdapter.Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(NewsAdapter.Holder holder, int position) {
        final NewsItem item = items.get(position);
        // Title, description, image URL, source and publish time go to NewsAdapter.bind in this
        // order. The same call fills news rows, so both lists share one row look.
        NewsAdapter.bind(holder, item.getTitle(), item.getDescription(), item.getImageUrl(), item.getSource(), item.getPublishedAt());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProductClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
