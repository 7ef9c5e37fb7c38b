package com.zenrirex.util;

import android.util.Log;

/**
 * The library's log calls, written to the platform log.
 */
public class Logger {

    private static final String DEFAULT_TAG = "RBLib";

    public static void log(String message) {
        Log.d(DEFAULT_TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(Throwable e) {
        error(DEFAULT_TAG, e);
    }

    public static void error(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    /**
     * With print set, the stack trace also goes to standard error, for a thread that may die
     * before the log is read.
     */
    public static void error(String tag, String message, Throwable e, boolean print) {
        Log.e(tag, message, e);
        if (print && e != null) {
            e.printStackTrace();
        }
    }
}
