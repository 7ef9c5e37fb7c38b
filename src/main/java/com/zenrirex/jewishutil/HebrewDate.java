/*
 * Pairs a civil Calendar with a KosherJava JewishCalendar built from it. The Jewish calendar, kept
 * package-private for Parsha, supplies every Hebrew value here.
 */
package com.zenrirex.jewishutil;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;

import java.util.Calendar;

/**
 * A civil day with its Hebrew date, worked out by KosherJava.
 */
public class HebrewDate {

    public final Calendar calendar;

    final JewishCalendar jewishCalendar;

    public HebrewDate() {
        this(Calendar.getInstance());
    }

    HebrewDate(Calendar calendar) {
        this.calendar = calendar;
        this.jewishCalendar = new JewishCalendar(calendar);
    }

    /**
     * Changes only the Jewish calendar. Parsha clones it in setDate, so set this before calling
     * Parsha.setDate.
     */
    public void setInIsrael(boolean inIsrael) {
        jewishCalendar.setInIsrael(inIsrael);
    }

    /**
     * E.g. "25 Kislev 5787".
     */
    public String getHebrewDateEnglish() {
        // formatMonth gives the month's transliterated name, while the day and year are plain
        // numbers.
        HebrewDateFormatter formatter = new HebrewDateFormatter();
        return jewishCalendar.getJewishDayOfMonth() + " " + formatter.formatMonth(jewishCalendar) + " " + jewishCalendar.getJewishYear();
    }

    /**
     * The same date in Hebrew letters.
     */
    public String getHebrewDateHebrew() {
        HebrewDateFormatter formatter = new HebrewDateFormatter();
        // Without this flag the formatter writes transliterated English.
        formatter.setHebrewFormat(true);
        return formatter.format(jewishCalendar);
    }
}
