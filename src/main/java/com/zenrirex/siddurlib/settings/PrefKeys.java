package com.zenrirex.siddurlib.settings;

/**
 * The siddur library's keys in the default shared preferences.
 */
public class PrefKeys {

    private static final String PREFIX = "siddurlib_";

    public static String key(String name) {
        return PREFIX + name;
    }
}
