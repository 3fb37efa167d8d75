/*
 * Lists every file under the app's external files directory, walking subdirectories recursively,
 * sorted by most recent modification and shown with a short readable size. The list is rebuilt on
 * every resume, so files added while the page was hidden appear when it returns.
 */
package com.elnetec.screens.fragments;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnetec.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The files the app keeps for the user (received and downloaded media in the app's storage),
 * newest first, with their sizes.
 */
public class CloudFragment extends BaseTabFragment {

    private ArrayAdapter<String> adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = view.findViewById(R.id.list_items);
        TextView emptyView = view.findViewById(R.id.tv_empty);
        emptyView.setText(R.string.msg_no_files);
        listView.setEmptyView(emptyView);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() == null) {
            return;
        }
        List<File> files = new ArrayList<>();
        // getExternalFilesDir can return null when shared storage is unavailable; collect then
        // adds nothing and the empty view shows.
        collect(getContext().getExternalFilesDir(null), files);
        // Comparing b before a gives descending modification time, so the newest file comes first.
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        adapter.clear();
        for (File file : files) {
            // Each row is the file name followed by its size in parentheses, formatted by the
            // system for the current locale.
            adapter.add(file.getName() + "  (" + Formatter.formatShortFileSize(getContext(), file.length()) + ")");
        }
        adapter.notifyDataSetChanged();
    }

    private static void collect(File dir, List<File> out) {
        // listFiles returns null for a directory that is missing or cannot be read, which ends
        // that branch without adding anything.
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) {
            return;
        }
        for (File child : Arrays.asList(children)) {
            // Directories are never listed themselves; only the files inside them are.
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                out.add(child);
            }
        }
    }
}
