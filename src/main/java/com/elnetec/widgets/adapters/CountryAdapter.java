/*
 * An ArrayAdapter of countries using the platform's single-choice row, whose text ArrayAdapter
 * fills from each item's toString. The checked state lives not in the items but in one index held
 * here and applied on every getView.
 */
package com.elnetec.widgets.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.elnetec.models.Country;

/**
 * Rows of the country picker dialog: "name (dial code)", with the selected country checked.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

    /**
     * -1 checks no country; any index outside the item range likewise checks none.
     */
    private int selectedIndex = -1;

    public CountryAdapter(Context context) {
        super(context, android.R.layout.select_dialog_singlechoice, android.R.id.text1);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Every row gets setChecked with true or false, which also clears the mark left on a
        // recycled row.
        if (view instanceof CheckedTextView) {
            ((CheckedTextView) view).setChecked(position == selectedIndex);
        }
        return view;
    }
}
