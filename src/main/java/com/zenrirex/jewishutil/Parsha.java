package com.zenrirex.jewishutil;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;

import java.util.Calendar;

/**
 * The weekly reading of the Shabbat on or after a date, in Israel or the diaspora as the date says.
 * A Shabbat without a weekly reading (a festival) gives an empty name.
 */
public class Parsha {

    private JewishCalendar shabbat;

    public void setDate(HebrewDate date) {
        JewishCalendar calendar = (JewishCalendar) date.jewishCalendar.clone();
        int days = Calendar.SATURDAY - calendar.getDayOfWeek();
        if (days > 0) {
            calendar.forward(Calendar.DATE, days);
        }
        this.shabbat = calendar;
    }

    public String getName() {
        return format(false);
    }

    public String getNameHebrew() {
        return format(true);
    }

    private String format(boolean hebrew) {
        if (shabbat == null) {
            return "";
        }
        HebrewDateFormatter formatter = new HebrewDateFormatter();
        formatter.setHebrewFormat(hebrew);
        String name = formatter.formatParsha(shabbat);
        return name == null ? "" : name;
    }
}
