package com.lorlazo.app.model;

import android.content.Context;

import com.lorlazo.app.ImageResolver;

/**
 * One of the app's menu items: its title, the link that MainActivity.handleLink opens, and the
 * name of its icon drawable.
 */
public class MenuItem2 {

    public final String title;
    public final String link;
    public final String icon;

    public MenuItem2(String title, String link, String icon) {
        this.title = title;
        this.link = link;
        this.icon = icon;
    }

    /**
     * The icon's drawable id, or 0 when the app has no such drawable.
     */
    public int getIconRes(Context context) {
        Integer id = ImageResolver.getDrawableId(context, icon);
        return id == null ? 0 : id;
    }
}
