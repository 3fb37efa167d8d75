/*
 * Wraps a ContactListAdapter for a ListView and inserts a header row wherever the indexer's
 * section name changes between consecutive rows. Two parallel lists map each outer row either to a
 * header text or to an inner position. They are rebuilt from the wrapped adapter on every change,
 * and the count, items, view types and views are all read from them.
 */
package com.elnetec.i.a;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnetec.f.ContactItem;
import com.elnetec.f.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the rows of a ContactListAdapter with a header row (the section name, from the given
 * layout and text view) before the first row of each section.
 */
public class SectionHeaderAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Context context;
    private final ContactListAdapter adapter;
    private final int layoutRes;
    private final int textViewId;
    private final SectionIndexer<ContactItem> indexer;
    /** For each row: the header text, or null for a contact row. */
    private final List<String> headers = new ArrayList<>();
    /** For each row: the position in the wrapped adapter, or -1 for a header. */
    private final List<Integer> positions = new ArrayList<>();

    public SectionHeaderAdapter(Context context, ContactListAdapter adapter, int layoutRes, int textViewId,
                                SectionIndexer<ContactItem> indexer) {
        this.context = context;
        this.adapter = adapter;
        this.layoutRes = layoutRes;
        this.textViewId = textViewId;
        this.indexer = indexer;
        // Any change in the wrapped adapter runs through this adapter's notifyDataSetChanged, so
        // the row map is rebuilt before the list asks for the new count.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        buildRows();
    }

    private void buildRows() {
        headers.clear();
        positions.clear();
        String current = null;
        // Headers mark changes, not distinct sections. Inner sections A, A, B give the rows
        // [header A, 0, 1, header B, 2], while an unsorted A, B, A would give three headers.
        for (int i = 0; i < adapter.getCount(); i++) {
            String section = indexer.getSectionName(adapter.getItem(i));
            if (!section.equals(current)) {
                current = section;
                headers.add(section);
                positions.add(-1);
            }
            headers.add(null);
            positions.add(i);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The rows are rebuilt before notifying; otherwise the list would read counts and
        // positions from the old map.
        buildRows();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return positions.size();
    }

    @Override
    public Object getItem(int position) {
        int inner = positions.get(position);
        return inner < 0 ? headers.get(position) : adapter.getItem(inner);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return positions.get(position) < 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled, so they take no clicks or selection.
        return positions.get(position) >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int inner = positions.get(position);
        if (inner >= 0) {
            // Contact rows use the inner adapter's views. Because the two view types are told
            // apart, the list passes only contact views here as convertView, and only header views
            // to the header branch below.
            return adapter.getView(inner, convertView, parent);
        }
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layoutRes, parent, false);
        ((TextView) view.findViewById(textViewId)).setText(headers.get(position));
        return view;
    }
}
