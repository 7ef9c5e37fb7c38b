package com.lorlazo.app;

import android.content.Context;

/**
 * Finds the app's drawables by the names that its settings give.
 */
public class ImageResolver {

    /**
     * The drawable's id, or null when the name is empty or the app has no such drawable.
     */
    public static Integer getDrawableId(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : id;
    }
}
