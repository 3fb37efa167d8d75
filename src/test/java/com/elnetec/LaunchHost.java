/*
 * Runs the app for a person to watch instead of asserting anything. launch starts the local
 * backend, turns the -Dapp.activity property into an activity class and walks up to three screens.
 * For each screen it builds and sets up the activity and advances the main looper by four seconds
 * of fake time. dump then writes the visible view tree to the console and a .txt file, and save
 * draws the decor view into a PNG. The next intent the shadow recorded becomes the next step, so
 * the walk ends early when a screen starts nothing.
 */
package com.elnetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;

/**
 * Not a suite test (its name matches no Surefire pattern): started by {@link RunApp}. Starts the
 * local backend replacement, launches the launcher activity named by -Dapp.activity (the chat
 * splash by default) as a launcher would, lets it run, prints each screen's view tree and saves
 * a PNG of it, and follows the screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchHost {

    @Test
    public void launch() throws Exception {
        TestServers.start();
        // An empty value or "chat" selects the chat splash and "calling" selects the calling
        // splash; any other value is used as a fully qualified activity class name.
        String name = System.getProperty("app.activity", "");
        if (name.isEmpty() || name.equals("chat")) {
            name = "com.elnetec.ui.activities.SplashActivity";
        } else if (name.equals("calling")) {
            name = "com.elnetec.activity.SplashActivity";
        }
        File out = new File(System.getProperty("app.out", "target/app-run"));
        out.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), name);
        // At most three screens are visited, so a chain of redirects cannot run forever; intent is
        // set to null below to end the walk sooner.
        for (int step = 0; step < 3 && intent != null; step++) {
            // Class.forName throws if the name is not on the classpath, and asSubclass throws
            // ClassCastException if the class is not an Activity; either fails the run.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Four seconds of fake time let splash delays and posted work run before the screen is
            // captured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // The step index keeps file names apart when the same class is visited twice, e.g.
            // SplashActivity-0 and LoginActivity-1.
            String shot = type.getSimpleName() + "-" + step;
            dump(activity, new File(out, shot + ".txt"));
            save(activity, new File(out, shot + ".png"));
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                System.out.println("started: " + intent.getComponent().getClassName());
            } else {
                // An intent with no component cannot be built as an activity, so it ends the walk
                // like no intent at all.
                intent = null;
            }
        }
    }

    private static void dump(Activity activity, File file) throws Exception {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        writer.println("== " + activity.getClass().getName());
        // The walk starts at the decor view, so window frames are printed as well as the content
        // layout.
        tree(activity.getWindow().getDecorView(), "", writer);
        writer.flush();
        System.out.print(text);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(text.toString().getBytes("UTF-8"));
        }
    }

    private static void tree(View view, String indent, PrintWriter writer) {
        // A GONE view and its whole subtree are skipped, while INVISIBLE views are still printed
        // with a marker.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for ids that have no resource entry, so the raw
                // number is printed instead.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Each line reads like android.widget.Button #btn_start [0,120 360x48] "Start": the class,
        // the id, left and top within the parent, and the size in pixels.
        writer.println(indent + view.getClass().getName() + id + " [" + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + "]"
                + (view.getVisibility() == View.VISIBLE ? "" : " (invisible)") + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tree(group.getChildAt(i), indent + "  ", writer);
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view that was never laid out has zero size, and createBitmap rejects zero dimensions,
        // so each side is at least 1.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The canvas records real pixels because the class runs in the NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + file.getAbsolutePath() + " (" + width + "x" + height + ")");
    }
}
