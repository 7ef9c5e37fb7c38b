/*
 * Holds a US-English long date pattern: weekday, month name, day, year.
 */
package com.zenrirex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

    public static final SimpleDateFormat englishDateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);
}
