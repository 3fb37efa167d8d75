/*
 * Shows one image full screen and can save it to a folder named after the app on external storage
 * using DownloadManager. onCreate runs initViews, registers the completion receiver and then calls
 * loadImage; onDestroy unregisters the receiver. The download button and the receiver share
 * downloadId: a nonzero value marks a download in flight and makes further taps do nothing until
 * the receiver matches that ID and clears it. When the "hidden_download_image" extra is true, the
 * image extra is used directly as the URL and the download button is hidden.
 */
package com.elnetec.ui.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elnetec.R;
import com.elnetec.model.ImageInfo;
import com.elnetec.ui.view.TouchImageView;
import com.elnetec.utils.ImageLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import org.json.JSONObject;

public class ViewImageActivity extends BaseActivity{
    private TouchImageView imageView;
    /**
     * Raw extra: JSON for ImageInfo normally, or the image URL itself when "hidden_download_image"
     * is true.
     */
    private String imageInfo;
    private ProgressBar progressBar;
    /**
     * Zero means idle; holds the ID returned by enqueue until the receiver sees that download
     * complete.
     */
    private long downloadId;
    /**
     * Destination file, worked out on the first tap and reused by later taps and by the receiver's
     * message.
     */
    private File imageFile;

    public void initViews() {
        imageInfo  = getIntent().getStringExtra("image_infor");
        imageView = findViewById(R.id.imv_image);
        progressBar = findViewById(R.id.pgr_loading);
        findViewById(R.id.nav_btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewImageActivity.this.finish();
            }
        });
        // Only hides the button; the listener below is still attached, but a gone view gets no
        // taps.
        if (getIntent().getBooleanExtra("hidden_download_image", false)) {
            findViewById(R.id.nav_btn_right).setVisibility(View.GONE);
        }
        findViewById(R.id.nav_btn_right).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Ignores taps while a download is pending, so the same file is never queued
                // twice.
                if (downloadId == 0) {
                    try {
                        ImageInfo info = new ImageInfo(new JSONObject(imageInfo));
                        if (imageFile == null) {
                            File downloadDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
                            if (!downloadDir.exists()) {
                                downloadDir.mkdir();
                            }
                            // The file name is the URL's last path segment, so
                            // ".../photos/cat.jpg" gives "cat.jpg"; a URL with no slash gives
                            // index -1 + 1 = 0, and the whole URL becomes the name.
                            imageFile = new File(downloadDir, info.getUrl().substring(info.getUrl().lastIndexOf("/") + 1));
                        }
                        // An existing file is not fetched again; the user is only told where it
                        // already is.
                        if (!imageFile.exists()) {
                            DownloadManager downloadManager = (DownloadManager) ViewImageActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.getUrl()));
                            request.setTitle(getString(R.string.app_name))
                                    .setDescription(info.getUrl().substring(info.getUrl().lastIndexOf("/") + 1));
                            request.setDestinationUri(Uri.fromFile(imageFile));
                            request.setVisibleInDownloadsUi(true);
                            // Allows the download over both mobile data and Wi-Fi.
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                            // The returned ID is what the receiver compares against to recognise
                            // this download.
                            downloadId = downloadManager.enqueue(request);
                        } else {
                            Toast.makeText(ViewImageActivity.this, getString(R.string.msg_downloaded) + imageFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // Bad JSON or a storage error is logged and shown as an error.
                        e.printStackTrace();
                        showError(e);
                    }
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_view_image;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Registered before any download can start and paired with the unregister in onDestroy, so
        // completions are caught only while this screen exists.
        ViewImageActivity.this.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        loadImage();
    }

    @Override
    protected void onDestroy() {
        ViewImageActivity.this.unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public void loadImage() {
        super.loadImage();
        try {
            String url = imageInfo;
            // The flag decides whether the extra is parsed as ImageInfo JSON or used as the URL
            // unchanged.
            if (!getIntent().getBooleanExtra("hidden_download_image", false)) {
                url = new ImageInfo(new JSONObject(imageInfo)).getUrl();
            }
            // With no URL nothing is requested: the spinner is hidden and a local placeholder is
            // shown, the avatar one in raw-URL mode and the generic image otherwise.
            if (url == null || url.length() <= 0) {
                progressBar.setVisibility(View.GONE);
                if (getIntent().getBooleanExtra("hidden_download_image", false)) {
                    imageView.setImageResource(R.mipmap.default_avatar);
                } else {
                    imageView.setImageResource(R.mipmap.img_default);
                }
                return;
            }
            RequestCreator requestCreator = ImageLoader.with(ViewImageActivity.this).load(url);
            requestCreator.placeholder(R.mipmap.img_default);
            requestCreator.error(R.mipmap.img_default);
            // Both callbacks hide the spinner, so it stops whether the load works or fails; on
            // failure the error drawable set above is shown.
            requestCreator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // A JSON parse failure is only logged and leaves the view as it was.
            e.printStackTrace();
        }
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the extra is absent, which can never equal the idle value 0.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == ViewImageActivity.this.downloadId) {
                Toast.makeText(ViewImageActivity.this,
                        getString(R.string.msg_downloaded) + imageFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                // Clearing the ID enables the button again; a later tap finds the file present and
                // only shows its path.
                ViewImageActivity.this.downloadId = 0;
            }

        }
    };
}
