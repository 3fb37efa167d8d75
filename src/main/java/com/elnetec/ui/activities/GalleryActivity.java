/*
 * Lets the user pick images from the device media store in a three-column grid and hands the
 * chosen paths back to the caller. onCreate runs setupViews before loadData because loadData
 * attaches the adapter to the list that setupViews looks up. loadData checks READ_EXTERNAL_STORAGE
 * and, when it is missing, requests it with code 11; onRequestPermissionsResult calls loadData
 * again once it is granted. Done returns the adapter's selection under the "result" extra with
 * RESULT_OK, while the back button returns RESULT_CANCELED with no data.
 */
package com.elnetec.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.i.a.ImageSelectAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity {

    private RecyclerView imageList;
    /**
     * Stays null until loadData has run with the storage permission granted, so Done does nothing
     * before the images are loaded.
     */
    private ImageSelectAdapter imageAdapter;

    /**
     * Setup views
     */
    public void setupViews() {
        setToolbarTitle(R.string.txt_gallery);
        setLeftButton(R.mipmap.ic_back_list, v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        setRightButton(R.string.txt_done, v -> {
            if (imageAdapter != null) {
                Intent data = new Intent();
                // The cast picks the Serializable overload of putExtra, so the caller reads the
                // list back with getSerializableExtra("result").
                data.putExtra("result", (Serializable) imageAdapter.getSelectedImages());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Setup image list
        imageList = findViewById(R.id.recyclerView_gallery);

        TextView tvNoData = findViewById(R.id.tv_no_data);

        // Three columns per row.
        imageList.setLayoutManager(new GridLayoutManager(this, 3));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_gallery;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK answer for request 1000 returns the current selection exactly as Done does.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                Intent result = new Intent();
                result.putExtra("result", (Serializable) imageAdapter.getSelectedImages());
                setResult(RESULT_OK, result);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        loadData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 11:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission granted: load the images
                    loadData();
                }
                break;
        }
    }

    @Override
    public void loadData() {
        // Paths the caller already selected, passed under "GENDERS"; getSerializableExtra returns
        // null when the extra is absent.
        List<String> selectedPaths = (List<String>) getIntent().getSerializableExtra("GENDERS");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // Sort by date added, newest first
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

            // Only the file path column
            String[] projection = { MediaStore.Images.Media.DATA };

            // When you don't want to filter anything
            String selection = null;
            String[] selectionArgs = null;

            // Execute the query
            Cursor cursor = getContentResolver().query(uri, projection,
                    selection, selectionArgs, sortOrder);

            List<String> imageUrls = new ArrayList<>();
            if (cursor != null) {

                // Collect the image paths
                while(cursor.moveToNext()) {
                    // Index 0 is DATA because the projection holds only that column.
                    String path = cursor.getString(0);
                    imageUrls.add(path);
                }
                cursor.close();
            }

            // The selection limit comes from the "max" extra and is 5 when the caller sets none;
            // the adapter's callback is ignored here.
            imageAdapter = new ImageSelectAdapter(this, imageUrls, selectedPaths, getIntent().getIntExtra("max", 5), listener -> {
                // Do nothing
            });
            imageList.setAdapter(imageAdapter);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
        }
    }
}
