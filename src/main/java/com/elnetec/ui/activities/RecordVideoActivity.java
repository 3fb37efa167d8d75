/*
 * Records a video clip of up to 15 seconds through cameraFragment, shows elapsed time on a label
 * and a progress ring, then passes the clip and a thumbnail to VideoViewActivity and forwards that
 * screen's result to the caller. onResume builds a new fragment from cameraOptions and registers
 * this activity on it. onPause removes the fragment and clears the recording state, so every
 * resume starts stopped. onCapture starts and stops recording, whether from a tap, the camera key
 * or the end of the timer. When a(String) receives the recorded path, the preview opens under
 * request code 100, and onDestroy deletes the files it made unless that preview returned
 * RESULT_OK.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import c.g.a.e.e_2;
import c.g.a.e.g_2;
import c.g.a.e.h_2;
import c.g.a.e.i_2;
import c.g.a.g.d_2;

import com.elnetec.R;
import com.elnetec.ui.view.CircleProgress;
import com.elnetec.utils.LocaleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordVideoActivity extends ContentActivity implements g_2, h_2, c.g.a.e.b_2, c.g.a.e.a_2, i_2 {
    private ImageView flashButton;
    private View switchCameraButton;
    private View recordButton;
    private TextView timeText;
    private CircleProgress progressBar;

    /**
     * Created again on each startTimer and cancelled by resetTimer; it stays null until the first
     * recording starts.
     */
    private CountDownTimer timer;
    /**
     * True between a start tap and the matching stop; onChangeCamera refuses to switch while it is
     * set.
     */
    private boolean recording;
    private boolean busy;

    /**
     * Null until a(...) reports a camera with flash, and reset to null whenever a new fragment is
     * built; while null, onChangeFlashMode ignores taps.
     */
    private c.g.a.g.b_2 flashMode;

    private e_2 controller;
    c.g.a.d.b_2 cameraFragment;

    /**
     * Set to true only when the preview for request 100 returns RESULT_OK; onDestroy uses it to
     * decide whether videoFile and thumbnailFile are deleted.
     */
    boolean videoSaved;

    File videoFile;
    File thumbnailFile;

    /**
     * A state outside the three cases leaves the current icon unchanged.
     */
    private void updateFlashIcon(c.g.a.g.b_2 state) {
        switch (state) {
            case AUTO:
                flashButton.setImageResource(R.drawable.ic_flash_auto);
                break;
            case ON:
                flashButton.setImageResource(R.drawable.ic_flash_on);
                break;
            case OFF:
                flashButton.setImageResource(R.drawable.ic_flash_off);
                break;
        }
    }

    /**
     * Reads the current values from c.g.a.f.a_2.i each time it runs, so onChangeCamera must flip
     * the camera side before calling it for the new fragment to get the new side.
     */
    private Bundle cameraOptions() {
        Bundle arguments = new Bundle();
        arguments.putInt("ratio", c.g.a.f.a_2.i.d());
        arguments.putInt("flash_mode", c.g.a.f.a_2.i.a());
        arguments.putInt("hdr_mode", c.g.a.f.a_2.i.e());
        arguments.putInt("quality", c.g.a.f.a_2.i.c());
        arguments.putInt("focus_mode", c.g.a.f.a_2.i.b());
        arguments.putBoolean("front_camera", c.g.a.f.a_2.i.f());
        return arguments;
    }

    /**
     * Counts up by using a 15000 ms countdown that ticks every 100 ms; for example, with 12000 ms
     * left, spentTime is 3000, the progress is 3000*100/15000 = 20 and the label shows
     * formatTime(3).
     */
    private void startTimer() {
        long MAX = 15 * 1000;
        timeText.setVisibility(View.VISIBLE);
        timeText.setText("00:00");
        timer = new CountDownTimer(MAX, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                long spentTime = MAX - millisUntilFinished;
                progressBar.setProgress((int) (spentTime * 100f / MAX));
                timeText.setText(LocaleUtils.formatTime(spentTime / 1000));
            }

            @Override
            public void onFinish() {
                // Acts as a stop tap: recording is still true, so onCapture flips it to false and
                // runs stopRecording, unless cameraFragment.c() is false.
                RecordVideoActivity.this.onCapture(null);
            }
        };
        timer.start();
    }

    /**
     * Shows the switch-camera button again, because onCapture hides it for the length of a
     * recording.
     */
    private void stopRecording() {
        switchCameraButton.setVisibility(View.VISIBLE);
        recording = false;
        recordButton.setSelected(recording);
        resetTimer();
    }

    private void resetTimer() {
        // The timer is null if no recording has started yet.
        if (timer != null) {
            timer.cancel();
        }
        progressBar.setProgress(0);
        timeText.setText("00:00");
    }

    @Override
    public void e(int zoom) {

    }

    // Shows the flash button only when the camera supports flash
    @Override
    public void a(c.g.a.g.b_2 flashMode, d_2 config, boolean hasFlash, boolean hasFrontCamera) {
        // With no flash, the null flashMode turns onChangeFlashMode into a no-op until a later
        // call reports flash.
        if (!hasFlash) {
            this.flashMode = null;
            flashButton.setVisibility(View.GONE);
        } else {
            this.flashMode = flashMode;
            flashButton.setVisibility(View.VISIBLE);
            updateFlashIcon(this.flashMode);
        }
    }

    /**
     * Receives the int value of the mode from onChangeFlashMode and passes it to c.g.a.f.a_2.i.
     */
    public void saveFlashMode(int flashMode) {
        c.g.a.f.a_2.i.a(flashMode);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_message_record;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the preview started in a(String). Its video and thumbnail URIs are copied
        // unchanged into this activity's own result. Any other outcome, including a cancel, leaves
        // videoSaved false, so onDestroy removes the files.
        if (resultCode == RESULT_OK && requestCode == 100) {
            videoSaved = true;
            Uri uri = data.getParcelableExtra("video_uri");
            Uri thumbnailUri = data.getParcelableExtra("thumbnail_uri");
            Intent intent = new Intent();
            intent.putExtra("video_uri", uri);
            intent.putExtra("thumbnail_uri", thumbnailUri);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            videoSaved = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (busy) {
            return;
        }
        super.onBackPressed();
    }

    public void onCancel(View view) {
        onBackPressed();
    }

    public void onCapture(View view) {
        // Returns without changing any state while cameraFragment.c() is false.
        if (!this.cameraFragment.c()) {
            return;
        }
        // The flag is flipped first so that the button's selected state and the branch below both
        // follow the new value.
        recording = !recording;
        recordButton.setSelected(recording);
        if (recording) {
            this.recording = true;
            switchCameraButton.setVisibility(View.INVISIBLE);
            startTimer();
        } else {
            stopRecording();
        }
    }


    // Opens the recorded video for preview together with a generated thumbnail
    @Override
    public void a(String path) {
        // Restores the switch button that onCapture hid when recording began.
        switchCameraButton.setVisibility(View.VISIBLE);

        Intent video = new Intent(this, VideoViewActivity.class);
        videoFile = new File(path);
        // The authority is the package name plus ".provider". The read-grant flag lets the preview
        // open the content URI.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", videoFile);
        video.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        video.putExtra("video_uri", uri);
        video.putExtra("is_send", true);
        // If no thumbnail can be made, the preview gets only video_uri and is_send.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        if (thumbnail != null) {
            try {
                // The name has one-second precision, so two thumbnails made within the same second
                // share a file name and the later one overwrites the earlier.
                String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                thumbnailFile = new File(getExternalFilesDir("images"), "Thumb_" + time + ".png");
                try (FileOutputStream out = new FileOutputStream(thumbnailFile)) {
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                Uri thumbUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", thumbnailFile);
                video.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                video.putExtra("video_uri", uri);
                video.putExtra("thumbnail_uri", thumbUri);
            } catch (Exception e) {
            }
        }
        // Cleared before each preview, so a recording is deleted unless this particular preview
        // returns RESULT_OK.
        videoSaved = false;
        startActivityForResult(video, 100);
    }

    @Override
    public void a(byte[] data) {
    }

    @Override
    public void a(byte[] data, int destRotation) {
    }

    public void onChangeCamera(View view) {
        if (busy) {
            return;
        }
        if (recording) {
            return;
        }
        // The current side is read before any guard, then inverted and stored before cameraOptions
        // runs.
        boolean isFrontCamera = c.g.a.f.a_2.i.f();
        if (Camera.getNumberOfCameras() <= 1) {
            return;
        }
        if (cameraFragment == null || !(cameraFragment instanceof c.g.a.d.b_2)) {
            return;
        }
        // Cleared so the flash button stays inert until the new fragment reports its flash
        // support.
        flashMode = null;
        c.g.a.f.a_2.i.a(!isFrontCamera);
        // Follows the same sequence as onResume: create the fragment, register both listeners,
        // make it the controller, then replace the old fragment in the container.
        this.cameraFragment = c.g.a.d.b_2.a(this, this, cameraOptions());
        cameraFragment.a((c.g.a.e.b_2) this);
        cameraFragment.a((i_2) this);
        controller = cameraFragment;
        getFragmentManager().beginTransaction().replace(R.id.fragment_content, cameraFragment).commit();
    }

    /**
     * Only toggles between ON and OFF. AUTO turns into OFF and is never chosen here again.
     */
    public void onChangeFlashMode(View view) {
        if (flashMode == null) {
            return;
        }
        switch (flashMode) {
            case ON:
            case AUTO:
                flashMode = c.g.a.g.b_2.OFF;
                break;
            case OFF:
                flashMode = c.g.a.g.b_2.ON;
                break;
        }
        // The new mode goes to the fragment first, then it is stored, then the icon is updated.
        cameraFragment.a(flashMode);
        saveFlashMode(flashMode.a());
        updateFlashIcon(flashMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes files only when the preview did not report success; both fields are null if no
        // recording reached a(String).
        if (!videoSaved) {
            if (videoFile != null) videoFile.delete();
            if (thumbnailFile != null) thumbnailFile.delete();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the volume, camera and back keys. Volume up and down are passed to
        // controller.b() and controller.a(). Other keys return false so the default handling runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                controller.b();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                controller.a();
                return true;
            case KeyEvent.KEYCODE_CAMERA:
                onCapture(null);
                return true;
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The fragment is removed so the camera is not held while paused; onResume always adds a
        // new one.
        if (cameraFragment != null && cameraFragment instanceof c.g.a.d.b_2) {
            getFragmentManager().beginTransaction().remove(cameraFragment).commit();
        }
        switchCameraButton.setVisibility(View.VISIBLE);
        // Clears the recording state directly so the next resume starts stopped.
        recording = false;
        resetTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new fragment is built on every resume, with options read from c.g.a.f.a_2.i at that
        // moment.
        flashMode = null;
        cameraFragment = c.g.a.d.b_2.a(this, this, cameraOptions());
        cameraFragment.a((c.g.a.e.b_2) this);
        cameraFragment.a((i_2) this);
        controller = cameraFragment;
        getFragmentManager().beginTransaction().replace(R.id.fragment_content, cameraFragment).commit();
    }

    public void initViews() {
        timeText = findViewById(R.id.tv_time);
        flashButton = (ImageView) findViewById(R.id.btn_flash);
        findViewById(R.id.btn_cancel);
        findViewById(R.id.btn_send);
        recordButton = findViewById(R.id.btn_record);
        switchCameraButton = findViewById(R.id.btn_switch_camera);
        progressBar = findViewById(R.id.progress_bar);

        Environment.getExternalStorageDirectory().getPath();

        // When the extra is absent, its default is the current value, so the check below changes
        // nothing.
        boolean useFrontCamera = getIntent().getBooleanExtra("use_front_camera", c.g.a.f.a_2.i.f());
        // The value c.g.a.g.e_2.MEDIUM.a() is passed to i.b(int) every time the activity is
        // created.
        c.g.a.f.a_2.i.b(c.g.a.g.e_2.MEDIUM.a());
        if (useFrontCamera != c.g.a.f.a_2.i.f()) {
            c.g.a.f.a_2.i.a(useFrontCamera);
        }

        this.timeText.setText("00:00");
    }
}
