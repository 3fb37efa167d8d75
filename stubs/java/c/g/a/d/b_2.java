// Stand-in for an outside camera library known to the code only by shrunk names (not to be had): the
// camera fragment (a platform Fragment). It shows the preview of android.hardware.Camera on a
// SurfaceView and records video with MediaRecorder. a(videoCallback, photoCallback, params) makes one
// from the settings bundle ("flash_mode", "quality", "front_camera"); c() starts a recording or, while
// one runs, stops it and reports its file; it returns false when no camera could be used. b()/a()
// zoom in/out. With no camera on the device nothing is opened and c() returns false.
package c.g.a.d;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import c.g.a.e.a_2;
import c.g.a.e.e_2;
import c.g.a.e.g_2;
import c.g.a.e.h_2;
import c.g.a.e.i_2;
import c.g.a.g.d_2;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class b_2 extends Fragment implements e_2, SurfaceHolder.Callback {
    private a_2 videoCallback;
    private h_2 photoCallback;
    private i_2 rawCallback;
    private c.g.a.e.b_2 paramsListener;
    private c.g.a.g.b_2 flashMode = c.g.a.g.b_2.AUTO;
    private Camera camera;
    private int cameraId = -1;
    private SurfaceHolder holder;
    private MediaRecorder recorder;
    private File output;

    public static b_2 a(a_2 videoCallback, h_2 photoCallback, Bundle params) {
        b_2 fragment = new b_2();
        fragment.videoCallback = videoCallback;
        fragment.photoCallback = photoCallback;
        fragment.setArguments(params);
        return fragment;
    }

    public void a(c.g.a.e.b_2 listener) {
        paramsListener = listener;
    }

    public void a(i_2 callback) {
        rawCallback = callback;
    }

    public void a(c.g.a.g.b_2 mode) {
        flashMode = mode;
        applyFlash();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView view = new SurfaceView(inflater.getContext());
        view.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        stopRecording(false);
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        boolean wantFront = args.getBoolean("front_camera", false);
        flashMode = c.g.a.g.b_2.a(args.getInt("flash_mode", c.g.a.g.b_2.AUTO.a()));
        int count = Camera.getNumberOfCameras();
        boolean hasFront = false;
        int chosen = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            hasFront |= front;
            if (chosen < 0 && front == wantFront) {
                chosen = id;
            }
        }
        if (chosen < 0 && count > 0) {
            chosen = 0;
        }
        if (chosen < 0) {
            return;
        }
        try {
            camera = Camera.open(chosen);
        } catch (RuntimeException e) {
            camera = null;
            return;
        }
        cameraId = chosen;
        Camera.getCameraInfo(chosen, info);
        boolean hasFlash = false;
        try {
            List<String> modes = camera.getParameters().getSupportedFlashModes();
            hasFlash = modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        } catch (RuntimeException ignored) {
        }
        applyFlash();
        startPreview();
        if (paramsListener != null) {
            paramsListener.a(flashMode, new d_2(chosen, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT,
                    c.g.a.g.e_2.a(args.getInt("quality", c.g.a.g.e_2.MEDIUM.a()))), hasFlash, hasFront);
        }
    }

    private void applyFlash() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFlashModes();
            String mode = flashMode == c.g.a.g.b_2.OFF ? Camera.Parameters.FLASH_MODE_OFF
                    : flashMode == c.g.a.g.b_2.ON ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_AUTO;
            if (modes != null && modes.contains(mode)) {
                p.setFlashMode(mode);
                camera.setParameters(p);
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void startPreview() {
        if (camera == null || holder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            camera = null;
            cameraId = -1;
        }
    }

    /** Starts or stops a recording; false when no recording could be started. */
    public boolean c() {
        if (camera == null) {
            return false;
        }
        if (recorder != null) {
            stopRecording(true);
            return true;
        }
        return startRecording();
    }

    private boolean startRecording() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        File dir = activity.getExternalFilesDir("videos");
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        dir.mkdirs();
        output = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
        int quality;
        switch (c.g.a.g.e_2.a(getArguments() == null ? 1 : getArguments().getInt("quality", 1))) {
            case LOW:
                quality = CamcorderProfile.QUALITY_LOW;
                break;
            case HIGH:
                quality = CamcorderProfile.QUALITY_HIGH;
                break;
            default:
                quality = CamcorderProfile.QUALITY_480P;
        }
        try {
            if (!CamcorderProfile.hasProfile(cameraId, quality)) {
                quality = CamcorderProfile.QUALITY_LOW;
            }
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(cameraId, quality));
            recorder.setOutputFile(output.getAbsolutePath());
            if (holder != null) {
                recorder.setPreviewDisplay(holder.getSurface());
            }
            recorder.prepare();
            recorder.start();
            return true;
        } catch (IOException | RuntimeException e) {
            releaseRecorder();
            output.delete();
            output = null;
            return false;
        }
    }

    private void stopRecording(boolean report) {
        if (recorder == null) {
            return;
        }
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            ok = false;
        }
        releaseRecorder();
        File file = output;
        output = null;
        if (!ok || file == null || !file.exists()) {
            if (file != null) {
                file.delete();
            }
            return;
        }
        if (report && videoCallback != null) {
            videoCallback.a(file.getAbsolutePath());
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void zoomBy(int step) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters p = camera.getParameters();
            if (!p.isZoomSupported()) {
                return;
            }
            int zoom = Math.max(0, Math.min(p.getMaxZoom(), p.getZoom() + step));
            p.setZoom(zoom);
            camera.setParameters(p);
            if (getActivity() instanceof g_2) {
                ((g_2) getActivity()).e(zoom);
            }
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void b() {
        zoomBy(1);
    }

    @Override
    public void a() {
        zoomBy(-1);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
