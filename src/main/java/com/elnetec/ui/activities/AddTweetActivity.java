/*
 * Composes a new post or edits an existing one. A Tweet passed in the launch intent, or restored
 * from saved state, switches the screen to edit mode: media controls are hidden and the text is
 * sent through UpdateTweetTask. Otherwise the send button builds a Tweet from the text and
 * mediaItems and runs PostTweetTask. Gallery photos (101), a camera shot (102) or one picked video
 * (103) come back through onActivityResult, replace mediaItems and refresh the grid adapter. Task
 * callbacks show progress, then either broadcast the new post or return the edited one as the
 * activity result.
 */
package com.elnetec.ui.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Contact;
import com.elnetec.model.MediaItem;
import com.elnetec.model.Tweet;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.ContactSearchTask;
import com.elnetec.task.PostTweetTask;
import com.elnetec.h.UpdateTweetTask;
import com.elnetec.i.a.MediaAdapter;
import com.elnetec.ui.view.widget.AvatarTransformation;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.FileUtils;
import com.elnetec.utils.ImageLoader;
import com.elnetec.utils.JidUtils;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddTweetActivity extends BaseActivity implements TaskCallback, View.OnClickListener {
    private EditText edtContent;
    private TextView tvUsername;
    private TextView tvLength;
    private ImageView imgAvatar;
    private RecyclerView recyclerView;
    /**
     * Grid adapter that starts with an empty list and is handed mediaItems after each pick.
     */
    MediaAdapter mediaAdapter;
     /**
      * Target file the camera writes into. It is kept across recreation through
      * onSaveInstanceState so the 102 result can still read its path.
      */
     File photoFile;

    /**
     * Null until the first pick or camera launch. Each result replaces it rather than appending to
     * it, and its first item's type becomes the post type.
     */
    List<MediaItem> mediaItems;

    /**
     * Non-null only when editing. onCreate sets it before initView, which reads it.
     */
    private Tweet tweet;

    private ContactSearchTask task;

    @Override
    public void initView() {
        setTitleText("DoTweet");

        // The back button asks first: Yes finishes with RESULT_CANCELED, and No only closes the
        // dialog.
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddTweetActivity.this);
                builder.setMessage(R.string.msg_cancel);
                builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.txt_no, null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        setRightButton(R.mipmap.ic_send_green, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only text is ignored: nothing is sent and no message is
                // shown.
                String content = edtContent.getText().toString().trim();
                if (content.length() > 0) {
                    if (tweet == null) {
                        // A text-only post uses type 1. With media the first item's type wins, so
                        // a single video item makes the post TYPE_VIDEO.
                        int type = 1;
                        if (mediaItems != null && mediaItems.size() > 0) {
                            type = mediaItems.get(0).getType();
                        }

                        // This local Tweet shadows the field, so the field stays null and the
                        // screen stays in create mode.
                        Tweet tweet = new Tweet();
                        tweet.setType(type);
                        tweet.setBody(content);
                        tweet.setAuthor(ElneTecApplication.getOwnContact(getApplicationContext()).getUserId());
                        if (mediaItems != null) {
                            tweet.getMedia().addAll(mediaItems);
                        }

                        new PostTweetTask(AddTweetActivity.this, AddTweetActivity.this, tweet).execute();
                    } else {
                        // An edit keeps the post's existing visibility and passes the current
                        // mediaItems along with the new body.
                        UpdateTweetTask updateTweetTask = new UpdateTweetTask(AddTweetActivity.this, AddTweetActivity.this, tweet.getId(), content, tweet.getVisibility(), mediaItems);
                        updateTweetTask.execute();
                    }

                }

            }
        });

        edtContent = findViewById(R.id.edt_post_content);
        // Input is capped at 140 characters. The counter below shows the untrimmed length, so
        // "hello " shows 6/140.
        edtContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        tvUsername = findViewById(R.id.tv_username);
        tvLength = findViewById(R.id.tv_length);
        imgAvatar = findViewById(R.id.img_avatar);
        findViewById(R.id.btn_add_photo).setOnClickListener(this);
        findViewById(R.id.btn_add_video).setOnClickListener(this);
        findViewById(R.id.btn_open_camera).setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerview);
        // Columns are how many 120dp cells fit the screen width, floored. A 1080 px screen at
        // density 3 gives 1080 / 360 = 3 columns.
        int width = DisplayUtils.dpToPx(this, 120);
        int columnCount = getWindowManager().getDefaultDisplay().getWidth() / width;
        recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount));

        // Clicking a grid item does nothing.
        mediaAdapter = new MediaAdapter(new ArrayList<MediaItem>(), new MediaAdapter.MediaClickListener() {
            @Override
            public void onMediaClick(MediaItem mediaItem) {

            }
        }, columnCount);
        recyclerView.setAdapter(mediaAdapter);

        edtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvLength.setText(edtContent.getText().toString().length() + "/140");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // In edit mode the add-photo/video/camera row and the grid are hidden, and the body is
        // pre-filled.
        if (tweet != null) {
            findViewById(R.id.layout_action).setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            edtContent.setText(tweet.getBody());
        }
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        // Post and update tasks both report here. Progress stays visible from start until
        // completion or failure.
        showProgress(true);
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception exception) {
        showProgress(false);
        showError(exception);
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object data) {
        showProgress(false);
        // Both tasks are expected to deliver a Tweet here; the cast is unchecked.
        Tweet tweet = (Tweet) data;

        // A new post is announced by local broadcast, while an edit goes back to the caller as
        // RESULT_OK with the updated Tweet. Either way the screen closes.
        if (task instanceof PostTweetTask) {
            Intent intent = new Intent("com.elnetec.TWEET_ADDED");
            intent.putExtra("tweet", tweet);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("tweet", tweet);
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_tweet;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled gallery, camera or video pick changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 101) {

            // The gallery returns its selected paths under "result". Each path becomes a photo
            // item, replacing the earlier selection.
            List<String> paths = (List<String>) data.getSerializableExtra("result");

            mediaItems = new ArrayList<>();

            for (String path : paths) {
                MediaItem mediaItem = new MediaItem();
                mediaItem.setPath(path);
                mediaItem.setType(MediaItem.TYPE_PHOTO);
                mediaItems.add(mediaItem);
            }
        } else if (requestCode == 102) {
            mediaItems = new ArrayList<>();
            MediaItem mediaItem = new MediaItem();
            // Reads the path set by openCamera, which is why photoFile is saved across recreation.
            mediaItem.setPath(photoFile.getPath());
            mediaItem.setType(MediaItem.TYPE_PHOTO);
            mediaItems.add(mediaItem);
        } else {
            // The video's content Uri is resolved to a file path first. A missing file leaves the
            // selection unchanged, and so does an oversized one, because the size check runs
            // before the list is replaced.
            if (requestCode == 103) {
                String path = FileUtils.getPathFromUri(this, data.getData());
                final File video = new File(path);

                if (video.exists()) {
                    // videos over 30 MB are rejected
                    if (video.length() > 31457280L) {
                        showMessage(R.string.msg_reach_video_size);
                        return;
                    }
                    try {
                        mediaItems = new ArrayList<>();
                        // save a thumbnail of the video to a file
                        final MediaItem mediaItem = new MediaItem();
                        mediaItem.setPath(video.getPath());
                        mediaItem.setType(MediaItem.TYPE_VIDEO);

                        // MINI_KIND asks the platform for a small frame, and the result may be
                        // null.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mediaItem.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);

                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        File extraFilesDir = getExternalFilesDir("images");
                        // This local file shadows the field, so the camera target held in
                        // photoFile is left as it was.
                        File photoFile = new File(extraFilesDir,"Thumb"+"_" + timeStamp + ".png" );

                        // Written as JPEG at quality 100 whatever the file extension says. A video
                        // with no frame to draw from is attached without a thumbnail.
                        if (bitmap != null) {
                            try (FileOutputStream out = new FileOutputStream(photoFile)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            }
                            mediaItem.setThumbnailPath(photoFile.getPath());
                        }

                        mediaItems.add(mediaItem);

                        mediaAdapter.setItems(mediaItems);
                    }catch (Exception e){
                        // A failure before the add leaves mediaItems empty, so a later send posts
                        // with type 1. The grid is emptied with it and the user is told.
                        Log.e("POST TWEET", e.getMessage());
                        mediaAdapter.setItems(mediaItems);
                        showError(e);
                    }
                }
            }

            // The video branch refreshes the grid itself, and unknown request codes must not touch
            // it, so both skip the shared refresh below.
            return;
        }


        // Shared grid refresh for the gallery and camera results.
        mediaAdapter.setItems(mediaItems);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_photo: {
                // Passes the paths of photo items already chosen under "GENDERS", and 4 as the
                // "max" extra.
                Intent intent = new Intent(this, GalleryActivity.class);
                if (mediaItems != null) {
                    ArrayList<String> paths = new ArrayList<>();
                    for (MediaItem mediaItem: mediaItems) {
                        if (mediaItem.getType() == MediaItem.TYPE_PHOTO){
                            paths.add(mediaItem.getPath());
                        }
                    }
                    intent.putExtra("GENDERS", paths);
                }
                intent.putExtra("max", 4);
                startActivityForResult(intent, 101);
            }
            break;

            case R.id.btn_add_video: {
                // Opens the system picker for videos on external storage; the choice comes back as
                // request 103.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 103);
            }
            break;


            case R.id.btn_open_camera:
                openCamera();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent, so a recreated edit screen keeps the Tweet it had.
        tweet = (Tweet) (savedInstanceState != null ? savedInstanceState.getSerializable("tweet") : getIntent().getSerializableExtra("tweet"));
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photo_file");
        }
        // initView reads tweet, so it must run after the assignment above.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
            task = null;
        }
    }

    public void openCamera() {
        // Without camera permission, permission is requested with code 17 instead, and a grant
        // calls this method again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            if (mediaItems == null) {
                mediaItems = new ArrayList<>();
            }

            // The previous selection is dropped before the camera opens, so the shot becomes the
            // only item.
            mediaItems.clear();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File extraFilesDir = getExternalFilesDir("images");
            // The file is named IMG_ plus a yyyyMMdd_HHmmss stamp and sits in the app's external
            // "images" directory.
            photoFile = new File(extraFilesDir,"IMG_" + timeStamp + ".png" );

            // The camera app writes through a content Uri from the FileProvider at
            // "<package>.provider". EXTRA_OUTPUT points the full image at photoFile, and the read
            // grant lets the receiver open it.
            Uri photoURI = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider", photoFile);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(intent, 102);


        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 17);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 17:
                // Only the first grant result is checked, matching the single permission
                // requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume so the name and avatar follow the current own contact. The
        // default avatar covers both loading and errors.
        Contact contact = ElneTecApplication.getOwnContact(this);
        tvUsername.setText(contact.getName());

        RequestCreator requestCreator = ImageLoader.with(this)
                .load(contact.getAvatar());
        requestCreator.placeholder(R.mipmap.default_avatar2);
        requestCreator.error(R.mipmap.default_avatar2);
        requestCreator.transform(new AvatarTransformation(this, JidUtils.getUsername(contact.getJid())));
        requestCreator.into(imgAvatar);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can restore edit mode and the camera's pending file.
        outState.putSerializable("tweet", tweet);
        outState.putSerializable("photo_file", photoFile);
        super.onSaveInstanceState(outState);
    }
}
