// Stand-in for Android-Image-Cropper's crop screen (not served here). It has no interactive crop
// window: it lets the user pick an image (ACTION_GET_CONTENT) unless one was given, cuts the largest
// centred rectangle of the fixed aspect ratio out of it, scales it down to the requested size, saves
// it as a JPEG in the cache folder and returns its file URI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private static final int PICK_REQUEST = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            cropAndFinish(source);
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, PICK_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_REQUEST) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropAndFinish(data.getData());
    }

    private void cropAndFinish(Uri source) {
        Intent result = new Intent();
        try {
            Bitmap bitmap;
            InputStream in = getContentResolver().openInputStream(source);
            if (in == null) {
                throw new IOException("cannot open " + source);
            }
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                throw new IOException("not an image: " + source);
            }
            Bitmap cropped = crop(bitmap);
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            OutputStream os = new FileOutputStream(out);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } finally {
                os.close();
            }
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(out));
            setResult(RESULT_OK, result);
        } catch (IOException | SecurityException e) {
            result.putExtra(CropImage.EXTRA_ERROR, String.valueOf(e.getMessage()));
            // A failure ends with RESULT_CANCELED plus the error extra, while the library's crop
            // screen reports errors with its own code, CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }

    private Bitmap crop(Bitmap bitmap) {
        // The guidelines extra is never read here, so setGuidelines has no effect, unlike the
        // library's crop window, which draws the guidelines.
        Intent in = getIntent();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int x = 0;
        int y = 0;
        if (in.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)) {
            int ax = Math.max(1, in.getIntExtra(CropImage.EXTRA_ASPECT_X, 1));
            int ay = Math.max(1, in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1));
            if ((long) w * ay > (long) h * ax) {
                int nw = (int) ((long) h * ax / ay);
                x = (w - nw) / 2;
                w = nw;
            } else {
                int nh = (int) ((long) w * ay / ax);
                y = (h - nh) / 2;
                h = nh;
            }
        }
        Bitmap result = Bitmap.createBitmap(bitmap, x, y, Math.max(1, w), Math.max(1, h));
        int reqW = in.getIntExtra(CropImage.EXTRA_REQ_WIDTH, 0);
        int reqH = in.getIntExtra(CropImage.EXTRA_REQ_HEIGHT, 0);
        if (reqW > 0 && reqH > 0 && (result.getWidth() > reqW || result.getHeight() > reqH)) {
            float scale = Math.min(reqW / (float) result.getWidth(), reqH / (float) result.getHeight());
            result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(result.getWidth() * scale)),
                    Math.max(1, Math.round(result.getHeight() * scale)), true);
        }
        return result;
    }
}
