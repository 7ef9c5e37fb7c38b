/*
 * Holds a US-locale timestamp pattern with milliseconds and a numeric zone offset.
 */
package com.zenrirex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {

    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
}
