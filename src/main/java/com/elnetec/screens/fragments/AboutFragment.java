/*
 * Inflates the about page and fills its version line from the package manager's record of the
 * app's own package.
 */
package com.elnetec.screens.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnetec.R;

/**
 * About the app: its name and installed version.
 */
public class AboutFragment extends BaseTabFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView versionView = view.findViewById(R.id.tv_version);
        // Stays empty if the lookup throws, so the version text still formats, only without a
        // number.
        String version = "";
        try {
            PackageInfo info = inflater.getContext().getPackageManager()
                    .getPackageInfo(inflater.getContext().getPackageName(), 0);
            // Falls back to the numeric versionCode when the package has no versionName.
            version = info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
            // the app's own package is always installed
        }
        // The version is passed as the argument of the txt_version format string.
        versionView.setText(getString(R.string.txt_version, version));
        return view;
    }
}
