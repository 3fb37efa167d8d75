/*
 * Inflates the app exchange page and wires its share button to a plain-text send intent, which the
 * system chooser offers to every app that accepts text.
 */
package com.elnetec.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnetec.R;

/**
 * App exchange: explains the exchange and shares the app's link with other apps.
 */
public class AppExchangeFragment extends BaseTabFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_exchange, container, false);
        view.findViewById(R.id.btn_share_app).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_slogan));
            // The {0} placeholder in the message template is replaced with the fixed link, and the
            // slogan goes in as the subject.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_share_message).replace("{0}", "https://messenger.example"));
            // The chooser lets the user pick the receiving app each time instead of using a
            // remembered default.
            startActivity(Intent.createChooser(intent, getString(R.string.txt_share_elnetec)));
        });
        return view;
    }
}
