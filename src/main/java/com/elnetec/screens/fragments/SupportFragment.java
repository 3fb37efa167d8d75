/*
 * Inflates the support layout and wires its contact button to open an e-mail app, addressed to the
 * support address and with the app name as subject. If no app can take the mail, the address is
 * shown in a toast instead.
 */
package com.elnetec.screens.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnetec.R;

/**
 * Support: how to reach the support team, and a button that writes them an e-mail.
 */
public class SupportFragment extends BaseTabFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        view.findViewById(R.id.btn_contact_support).setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto: URI only matches apps that handle that scheme, so only
            // mail clients are offered.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no mail app exists, showing the address lets the user reach support by
                // other means.
                Toast.makeText(getActivity(), R.string.support_email, Toast.LENGTH_LONG).show();
            }
        });
        return view;
    }
}
