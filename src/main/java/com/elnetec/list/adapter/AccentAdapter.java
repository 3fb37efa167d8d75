/*
 * Array adapter for a spinner, using the platform's simple spinner layouts. It can turn the first
 * entry into a disabled prompt. Each drop-down row asks the spinner which position is selected at
 * the moment the row is built.
 */
package com.elnetec.list.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * Items of an accent spinner, each shown by its toString(). With {@code hintFirst} the first item
 * is a prompt ("choose...") shown greyed out in the list; the item the spinner has selected is
 * shown in bold in the drop-down.
 */
public class AccentAdapter<T> extends ArrayAdapter<T> {

    private final Spinner spinner;
    private final boolean hintFirst;

    public AccentAdapter(Context context, Spinner spinner, List<T> items, boolean hintFirst) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinner = spinner;
        this.hintFirst = hintFirst;
    }

    @Override
    public boolean isEnabled(int position) {
        // With hintFirst set, position 0 cannot be picked from the drop-down; otherwise every row
        // is enabled.
        return !(hintFirst && position == 0);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setEnabled(isEnabled(position));
            // Both weights are set every time because drop-down views are recycled. Without a
            // spinner, no row is bold.
            text.setTypeface(null, spinner != null && spinner.getSelectedItemPosition() == position
                    ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        return view;
    }
}
