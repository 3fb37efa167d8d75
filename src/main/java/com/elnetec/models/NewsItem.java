/*
 * Parses one news or product entry from backend JSON into read-only fields. Only fromJson sets
 * them, and missing keys become empty strings or zero.
 */
package com.elnetec.models;

import org.json.JSONObject;

/** A news article or product link: title, description, picture, source, publication time, URL. */
public class NewsItem {

    private String title;
    private String description;
    private String imageUrl;
    private String source;
    private String url;
    private long publishedAt;

    /** An item as the backend sends it: {title, description, image_url, source, url, published_at}. */
    public static NewsItem fromJson(JSONObject json) {
        NewsItem item = new NewsItem();
        item.title = json.optString("title", "");
        item.description = json.optString("description", "");
        item.imageUrl = json.optString("image_url", "");
        item.source = json.optString("source", "");
        item.url = json.optString("url", "");
        // Zero when the key is missing or its value cannot be read as a number.
        item.publishedAt = json.optLong("published_at", 0);
        return item;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSource() {
        return source;
    }

    public String getUrl() {
        return url;
    }

    public long getPublishedAt() {
        return publishedAt;
    }
}
