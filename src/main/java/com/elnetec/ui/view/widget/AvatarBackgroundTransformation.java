/*
 * Implements a Picasso Transformation: Picasso passes the loaded bitmap to transform and caches
 * the result under key(), so the name in the key keeps each user's header image separate.
 */
package com.elnetec.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

/**
 * Turns an avatar into a header background: scaled down and up again to blur it, then darkened
 * so white text stays readable on top.
 */
public class AvatarBackgroundTransformation implements Transformation {

    private static final int BLUR_SIZE = 16;

    private final String name;

    public AvatarBackgroundTransformation(Context context, String name) {
        this.name = name;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Shrinks the image to 16 px wide while keeping its aspect ratio: a 400x300 avatar becomes
        // 16x12. The max(1, …) guards prevent a zero height and a division by zero.
        Bitmap small = Bitmap.createScaledBitmap(source, BLUR_SIZE, Math.max(1, BLUR_SIZE * height / Math.max(1, width)), true);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Drawing the tiny bitmap back at full size with filtering smooths it into a blur.
        canvas.drawBitmap(small, null, new Rect(0, 0, width, height), paint);
        // Covers the whole image with black at alpha 120 out of 255.
        canvas.drawColor(Color.argb(120, 0, 0, 0));
        if (small != source) {
            small.recycle();
        }
        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "avatar-background-" + name;
    }
}
