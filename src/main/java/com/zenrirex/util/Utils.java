package com.zenrirex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean areEqual(String a, String b) {
        return stringsEqual(a, b, false);
    }

    /**
     * Null-safe; two nulls are equal.
     */
    public static boolean stringsEqual(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    /**
     * Whether location searches should ask for high accuracy over battery life; this app sets no
     * such preference, so searches keep their own priority.
     */
    public static boolean isHighAccuracyPreferred() {
        return false;
    }
}
