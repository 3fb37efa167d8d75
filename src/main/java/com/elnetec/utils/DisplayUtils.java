/*
 * Groups independent static helpers that keep no state between calls, so they can be called in any
 * order. The date helpers use Calendar.getInstance() and therefore work in the device's default
 * time zone, so the same two timestamps can fall on one day on one device and on two days on
 * another. Of the objects passed in, only the cursor is consumed: it is closed before the method
 * returns.
 */
package com.elnetec.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.elnetec.models.LanguageInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Screen, network and date helpers of the chat screens.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline instead of throwing.
        if (manager == null) {
            return false;
        }
        // getActiveNetworkInfo is null when there is no default network, and isConnected separates
        // a network that is up from one still connecting.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dpToPx(Context context, int dp) {
        // applyDimension multiplies by the display density and Math.round takes the nearest pixel.
        // For example, 10 dp at density 2.625 gives 26.25, which rounds to 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Shows the count on the launcher icon, through the badge broadcast that launchers with
     * badges listen to. 0 removes the badge.
     */
    public static void setBadgeCount(Context context, int count) {
        // The launch intent's component is the launcher activity whose icon carries the badge;
        // without one, the class-name extra is left out.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch != null ? launch.getComponent() : null;
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // A negative count is clamped to 0, which clears the badge.
        intent.putExtra("badge_count", Math.max(0, count));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        if (component != null) {
            intent.putExtra("badge_count_class_name", component.getClassName());
        }
        // This is an implicit broadcast, so a launcher that does not listen for it simply ignores
        // it and nothing fails.
        context.sendBroadcast(intent);
    }

    /**
     * True when the list shows its bottom item (or is empty): the last position, or position 0
     * for a reversed layout, whose first item is drawn at the bottom.
     */
    public static boolean isScrolledToBottom(LinearLayoutManager layoutManager) {
        if (layoutManager == null) {
            return false;
        }
        int count = layoutManager.getItemCount();
        if (count == 0) {
            return true;
        }
        // With 20 items, a normal layout whose last visible position is 19 gives true and 18 gives
        // false. When nothing is laid out, the find methods return -1: a reversed layout then
        // gives true, and a normal layout gives false because the empty case returned earlier.
        return layoutManager.getReverseLayout()
                ? layoutManager.findFirstVisibleItemPosition() <= 0
                : layoutManager.findLastVisibleItemPosition() >= count - 1;
    }

    /** 0 lets the screen turn off as usual; any other value keeps it on while the activity shows. */
    public static void setScreenLock(Activity activity, int keepOn) {
        // Any non-zero value, negatives included, sets the keep-on flag on this activity's window
        // only.
        if (keepOn != 0) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Languages of a cursor over the languages table (columns code and name). */
    public static ArrayList<LanguageInfo> toLanguageInfos(Cursor cursor) {
        ArrayList<LanguageInfo> items = new ArrayList<>();
        // A null cursor yields an empty list, never null.
        if (cursor == null) {
            return items;
        }
        try {
            // A missing column throws IllegalArgumentException; the finally block still closes the
            // cursor and the exception reaches the caller.
            int code = cursor.getColumnIndexOrThrow("code");
            int name = cursor.getColumnIndexOrThrow("name");
            // moveToNext reads from the row after the cursor's current position, so every row is
            // read only if the caller has not moved the cursor yet.
            while (cursor.moveToNext()) {
                items.add(new LanguageInfo(cursor.getString(code), cursor.getString(name)));
            }
        } finally {
            // The cursor is closed on every path, so callers must not use it afterwards.
            cursor.close();
        }
        return items;
    }

    /** A frame of the video near its start, or null when it cannot be read. */
    public static Bitmap getVideoThumbnail(Context context, Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable URI makes setDataSource throw IllegalArgumentException or
            // SecurityException, both RuntimeExceptions, and the catch below turns that into null.
            retriever.setDataSource(context, videoUri);
            // Time 0 with the default option returns a sync frame near the start, not necessarily
            // the very first frame, and the call can itself return null.
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release frees the native retriever on both paths; any failure here is swallowed
                // so it cannot replace the frame being returned.
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }

    public static boolean isSameDay(long time1, long time2) {
        // Year and day-of-year must both match, so day 40 of two different years is not the same
        // day.
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(time1);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(time2);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Whole calendar days from time1 to time2 (negative when time2 is earlier). */
    public static long daysBetween(long time1, long time2) {
        // Both ends are moved to local midnight. Adding 12 hours absorbs a 23- or 25-hour day at a
        // daylight-saving change before toDays truncates. For example, midnights 47 h apart across
        // a spring-forward give 59 h, which is 2 days.
        return TimeUnit.MILLISECONDS.toDays(startOfDay(time2) - startOfDay(time1) + TimeUnit.HOURS.toMillis(12));
    }

    private static long startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Zeroing these fields gives local midnight of that date.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * The background with the avatar drawn on it as a centred circle whose diameter is the
     * background's shorter side.
     */
    public static Bitmap createAvatar(Bitmap avatar, Bitmap background) {
        // The result has the background's size. The avatar is scaled to a square without keeping
        // its aspect ratio.
        int width = background.getWidth();
        int height = background.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, 0, 0, null);
        // For a 200x120 background, size is 120, the translation is (40,0), and the circle is
        // centred at (100,60) on the background with radius 60.
        int size = Math.min(width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(avatar, size, size, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Translating before drawCircle moves both the circle and the shader origin to the
        // square's corner, so the avatar lines up with the circle.
        canvas.translate((width - size) / 2f, (height - size) / 2f);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }
}
