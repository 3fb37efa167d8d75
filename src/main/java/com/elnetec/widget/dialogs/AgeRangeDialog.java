/*
 * Builds, once in the constructor, an alert dialog holding two number pickers side by side, and
 * reports the chosen range through the listener when OK is pressed; show only displays that
 * prepared dialog. The pickers are not tied to each other, so their order is put right only at OK.
 * Cancel closes the dialog without a callback.
 */
package com.elnetec.widget.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnetec.R;

/**
 * Picks an age range with two number pickers (from 18 to 99). The listener gets the range with the
 * lower value first, whichever picker holds it.
 */
public class AgeRangeDialog {

    public interface OnAgeRangeSetListener {
        void onAgeRangeSet(int min, int max);
    }

    private static final int LOWEST = 18;
    private static final int HIGHEST = 99;

    private final AlertDialog dialog;

    public AgeRangeDialog(Context context, int min, int max, final OnAgeRangeSetListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        final NumberPicker minPicker = picker(context, min);
        final NumberPicker maxPicker = picker(context, max);
        TextView dash = new TextView(context);
        dash.setText(" - ");
        layout.addView(minPicker);
        layout.addView(dash);
        layout.addView(maxPicker);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.txt_filter_by_age);
        builder.setView(layout);
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                int a = minPicker.getValue();
                int b = maxPicker.getValue();
                if (listener != null) {
                    // Picking 40 on the left and 25 on the right reports (25, 40); equal values
                    // give a range of one age.
                    listener.onAgeRangeSet(Math.min(a, b), Math.max(a, b));
                }
            }
        });
        builder.setNegativeButton(R.string.txt_cancel, null);
        dialog = builder.create();
    }

    /**
     * Starting values outside the range are clamped before use: 15 becomes 18 and 120 becomes 99.
     */
    private static NumberPicker picker(Context context, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(LOWEST);
        picker.setMaxValue(HIGHEST);
        picker.setValue(Math.max(LOWEST, Math.min(HIGHEST, value)));
        // Stops the wheel from rolling over, so scrolling past 99 does not land on 18.
        picker.setWrapSelectorWheel(false);
        return picker;
    }

    public void show() {
        dialog.show();
    }
}
