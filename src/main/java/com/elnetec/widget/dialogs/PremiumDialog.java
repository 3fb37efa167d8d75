/*
 * Shows a dialog fragment with a title, a message and two buttons; the positive one starts
 * SubscriptionActivity from this fragment and the negative one only closes the dialog. It holds no
 * state, so when the fragment manager recreates it the same dialog is rebuilt.
 */
package com.elnetec.widget.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnetec.R;
import com.elnetec.ui.activities.SubscriptionActivity;

/**
 * Tells the user that the feature needs a premium account. "Subscribe" opens the paywall screen
 * (SubscriptionActivity); the purchase check itself stays there.
 */
public class PremiumDialog extends DialogFragment {

    /**
     * The fragment manager recreates fragments through this no-argument constructor, for example
     * after a configuration change, so it stays public and empty.
     */
    public PremiumDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.txt_premium_title);
        builder.setMessage(R.string.msg_premium_required);
        builder.setPositiveButton(R.string.txt_subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(requireContext(), SubscriptionActivity.class));
            }
        });
        builder.setNegativeButton(R.string.txt_cancel, null);
        return builder.create();
    }
}
