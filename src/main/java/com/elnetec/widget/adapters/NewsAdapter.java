/*
 * Binds news items into rows of the item_news layout and reports a tap with the tapped item. The
 * row filling is a static method taking plain values, so other lists using the same layout and
 * Holder can fill rows without a NewsItem. The list given to the constructor is kept and later
 * cleared and refilled by setData, so the caller's list changes with it.
 */
package com.elnetec.widget.adapters;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.models.NewsItem;
import com.elnetec.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of news items (picture, title, summary, source and date); a tap hands the item to the
 * listener.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.Holder> {

    public interface NewsClickListener {
        void onNewsClick(NewsItem item);
    }

    private final List<NewsItem> items;
    private final NewsClickListener listener;

    public NewsAdapter(List<NewsItem> items, NewsClickListener listener) {
        // A null list becomes an empty one so getItemCount and setData never meet null.
        this.items = items != null ? items : new ArrayList<NewsItem>();
        this.listener = listener;
    }

    /** Shows these items in place of the current ones. */
    public void setData(List<NewsItem> news) {
        // Refills the same list object instead of swapping the reference, which lets the field
        // stay final; a null argument leaves the adapter empty.
        items.clear();
        if (news != null) {
            items.addAll(news);
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final NewsItem item = items.get(position);
        bind(holder, item.getTitle(), item.getDescription(), item.getImageUrl(), item.getSource(), item.getPublishedAt());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNewsClick(item);
                }
            }
        });
    }

    /** Fills a row of item_news; shared with the product list. */
    public static void bind(Holder holder, String title, String description, String imageUrl, String source, long time) {
        holder.title.setText(title);
        holder.description.setText(description);
        // Hides the summary when it is null or empty so the row takes no room for it.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // A time of 0 or less counts as unknown and shows no date; otherwise the epoch
        // milliseconds become text relative to now, such as "3 hours ago".
        CharSequence when = time > 0 ? DateUtils.getRelativeTimeSpanString(time) : "";
        String sourceText = TextUtils.isEmpty(source) ? "" : source;
        // Joins whatever is present: both give "source · 3 hours ago", only one gives that one
        // alone, and neither gives an empty line.
        holder.source.setText(TextUtils.isEmpty(when) ? sourceText
                : TextUtils.isEmpty(sourceText) ? when : sourceText + " · " + when);
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.with(holder.image.getContext()).load(imageUrl).placeholder(R.mipmap.img_default).error(R.mipmap.img_default).into(holder.image);
        } else {
            // Rows are recycled, so the default picture must be set when there is none, or the
            // previous item's picture would stay.
            holder.image.setImageResource(R.mipmap.img_default);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView description;
        final TextView source;

        public Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img_news);
            title = itemView.findViewById(R.id.tv_news_title);
            description = itemView.findViewById(R.id.tv_news_description);
            source = itemView.findViewById(R.id.tv_news_source);
        }
    }
}
