/*
 * Defines the drawer menu as a fixed, ordered list of entries, each pairing a view id with title
 * and icon resources and carrying a mutable unread badge count. The list is a single static
 * instance, so a badge set on one entry is seen by every reader of items.
 */
package com.elnetec.model;

import com.elnetec.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An entry of the drawer menu of MainActivity: its id (R.id.menu_*), title, icon and the unread
 * count shown beside it. {@link #items} is the menu in order; MainActivity reads the badges of
 * index 1 (chats), 2 (group chats) and 4 (contacts).
 */
public class MenuItem2 {

    /**
     * The list cannot be resized or reordered because callers read badges by position; the entries
     * themselves stay mutable through setBadgeCount.
     */
    public static final List<MenuItem2> items = Collections.unmodifiableList(Arrays.asList(
            new MenuItem2(R.id.menu_dotweet, R.string.txt_dotweet, R.mipmap.menu_dotweet_normal),
            new MenuItem2(R.id.menu_chat, R.string.txt_chat, R.mipmap.menu_chat),
            new MenuItem2(R.id.menu_group_chat, R.string.txt_group_chat, R.mipmap.menu_group_chat),
            new MenuItem2(R.id.menu_cloud, R.string.txt_cloud, R.mipmap.menu_cloud),
            new MenuItem2(R.id.menu_contacts, R.string.txt_contacts, R.mipmap.menu_contacts),
            new MenuItem2(R.id.menu_make_friend, R.string.txt_search_and_invite_friend, R.mipmap.menu_make_friend),
            new MenuItem2(R.id.menu_instant_translate, R.string.menu_instant_translate, R.mipmap.menu_instant_translate),
            new MenuItem2(R.id.menu_app_exchange, R.string.txt_app_exchange, R.mipmap.menu_app_exchange),
            new MenuItem2(R.id.menu_settings, R.string.txt_settings, R.mipmap.menu_settings),
            new MenuItem2(R.id.menu_support, R.string.txt_support, R.mipmap.menu_support),
            new MenuItem2(R.id.menu_about, R.string.txt_about, R.mipmap.menu_about),
            new MenuItem2(R.id.menu_share, R.string.txt_share_elnetec, R.mipmap.menu_share)));

    private final int id;
    private final int titleRes;
    private final int iconRes;
    /**
     * Starts at zero, and only setBadgeCount changes it.
     */
    private int badgeCount;

    public MenuItem2(int id, int titleRes, int iconRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public int getId() {
        return id;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    /**
     * Stores the count exactly as given; whether a zero or negative count is shown is up to the
     * caller.
     */
    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
}
