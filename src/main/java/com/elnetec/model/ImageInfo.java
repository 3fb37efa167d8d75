/*
 * Wraps one picture's JSON for the image viewer, keeping its path as the URL along with its
 * thumbnail and size; missing keys become an empty string or zero.
 */
package com.elnetec.model;

import org.json.JSONObject;

/** A picture handed to the image viewer as JSON: {path, name, type, thumbnail, size}. */
public class ImageInfo {

    private final String url;
    private final String thumbnail;
    private final long size;

    public ImageInfo(JSONObject json) {
        url = json.optString("path", "");
        thumbnail = json.optString("thumbnail", "");
        size = json.optLong("size", 0);
    }

    public String getUrl() {
        return url;
    }
}
