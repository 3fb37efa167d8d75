/*
 * Turns a picked URI into a local File. A file: URI is used in place, and any other URI is
 * streamed into a new file in the cache directory, which the caller then owns. getPathFromUri maps
 * failure to an empty string, so callers that want a path never get null.
 */
package com.elnetec.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for content the user picks.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The file of a picked content: a file: URI as it is, other content copied into the app's
     * cache folder. Null when it cannot be read.
     */
    public static File fromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file: URI without a path falls through to the copy below.
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        // getName keeps only the part after the last slash, for example 'a/b.jpg' becomes 'b.jpg',
        // so the copy lands directly in the cache folder.
        String name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "content";
        // The millisecond prefix keeps two copies of the same name apart unless both are made in
        // the same millisecond.
        File target = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            // The copy runs in 8 KiB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return target;
        } catch (IOException | SecurityException e) {
            // A partial copy is deleted so that no truncated file is ever returned.
            target.delete();
            return null;
        }
    }

    /** The path of the picked content's file (see fromUri), or "" when it cannot be read. */
    public static String getPathFromUri(Context context, Uri uri) {
        File file = fromUri(context, uri);
        return file != null ? file.getPath() : "";
    }
}
