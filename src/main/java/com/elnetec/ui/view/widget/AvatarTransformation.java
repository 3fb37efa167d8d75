/*
 * Works as a Picasso Transformation: the loaded bitmap is cut to its centred square, and that
 * square is painted through a shader as a circle on a new transparent bitmap.
 */
package com.elnetec.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops an avatar to a centred circle. The key names the user, so each user's avatar is cached
 * apart from the others.
 */
public class AvatarTransformation implements Transformation {

    private final String name;

    public AvatarTransformation(Context context, String name) {
        this.name = name;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The shorter side sets the size of the square: a 300x200 image gives a size of 200, an x
        // offset of 50 and a y offset of 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the crop covers all of it, so the source
        // is recycled here only when a copy was made.
        if (squared != source) {
            source.recycle();
        }
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        // The square is recycled in either case; when no copy was made this releases the source,
        // as Picasso expects.
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        return "avatar-circle-" + name;
    }
}
