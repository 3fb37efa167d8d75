/*
 * Describes one picture or video of a post, either built from backend JSON by fromJson or filled
 * in through the setters. The type defaults to photo. The thumbnail falls back to the path, so a
 * photo can be shown from either field.
 */
package com.elnetec.model;

import org.json.JSONObject;

import java.io.Serializable;

/** A picture or video of a post: local path or URL, its thumbnail, name and size in bytes. */
public class MediaItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Media types: 2 photo, 3 video. */
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_VIDEO = 3;

    private String path;
    private String thumbnail;
    private String name;
    private long size;
    private int type = TYPE_PHOTO;

    public MediaItem() {
    }

    /** A media item as the backend sends it: {type, name, path, size, thumbnail}. */
    public static MediaItem fromJson(JSONObject json) {
        MediaItem item = new MediaItem();
        // A missing type means photo, the same as the field's default.
        item.type = json.optInt("type", TYPE_PHOTO);
        item.name = json.optString("name", "");
        item.path = json.optString("path", "");
        item.size = json.optLong("size", 0);
        // This is read after path so that an item without a thumbnail key reuses its path; for
        // example, {path: "a.jpg"} gives the thumbnail "a.jpg".
        item.thumbnail = json.optString("thumbnail", item.path);
        return item;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnailPath(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
