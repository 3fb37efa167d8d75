/*
 * Keeps allItems, copied from the caller, and shownItems, the filtered list on screen; the filter
 * rebuilds shownItems from allItems for each constraint. The selection is stored as the item
 * itself rather than a position, so it stays correct as positions shift under filtering. Rows use
 * the platform single-choice CheckedTextView. Clicking one sets the selection and redraws every
 * row, so only the selected item stays checked.
 */
package com.elnetec.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import com.elnetec.utils.JidUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A filterable single-choice list of languages, each shown by its toString(). The filter keeps
 * the items whose normalized name contains the typed text; the selected item stays checked while
 * filtering.
 */
public class LanguageAdapter<T extends Serializable> extends BaseAdapter implements Filterable {

    private final Context context;
    private final List<T> allItems;
    private List<T> shownItems;
    private T selectedItem;
    /**
     * Created once by getFilter and reused on later calls.
     */
    private Filter filter;

    public LanguageAdapter(Context context, List<T> items) {
        this.context = context;
        this.allItems = new ArrayList<>(items);
        this.shownItems = new ArrayList<>(items);
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(T item) {
        selectedItem = item;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : android.view.LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        final T item = getItem(position);
        view.setText(item.toString());
        // Matches by equals or, failing that, by equal toString text. A selected item supplied as
        // a different instance with the same text is therefore still checked.
        view.setChecked(item.equals(selectedItem) || (selectedItem != null && item.toString().equals(selectedItem.toString())));
        view.setOnClickListener(v -> setSelectedItem(item));
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null constraint keeps every item.
                    String needle = constraint == null ? "" : normalize(constraint.toString());
                    List<T> matches = new ArrayList<>();
                    for (T item : allItems) {
                        // The typed text and each item's text both pass through normalize, so they
                        // are compared in the same form.
                        if (needle.isEmpty() || normalize(item.toString()).contains(needle)) {
                            matches.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // allItems is untouched, so clearing the text restores the full list.
                    shownItems = (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    private static String normalize(String text) {
        // Applies JidUtils.normalizeName first, then lowercases in the device locale and trims.
        return JidUtils.normalizeName(text).toLowerCase(Locale.getDefault()).trim();
    }
}
