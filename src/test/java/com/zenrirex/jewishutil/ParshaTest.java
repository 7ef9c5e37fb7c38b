package com.zenrirex.jewishutil;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ParshaTest {

    private static String[] read(int day, boolean inIsrael) {
        HebrewDate date = new HebrewDate(new GregorianCalendar(2022, Calendar.APRIL, day));
        date.setInIsrael(inIsrael);
        Parsha parsha = new Parsha();
        parsha.setDate(date);
        return new String[]{date.getHebrewDateEnglish(), date.getHebrewDateHebrew(), parsha.getName(), parsha.getNameHebrew()};
    }

    @Test
    public void comingShabbatReadingInIsraelAndDiaspora() {
        // Wednesday 19 Nissan 5782: the coming Shabbat is the 8th day of Pesach outside Israel.
        assertEquals("19 Nissan 5782", read(20, true)[0]);
        assertEquals("י״ט ניסן תשפ״ב", read(20, true)[1]);
        assertEquals("Achrei Mos", read(20, true)[2]);
        assertEquals("אחרי מות", read(20, true)[3]);
        assertEquals("", read(20, false)[2]);
        assertEquals("", read(20, false)[3]);
        // On a Shabbat its own reading, a week apart after the split.
        assertEquals("Kedoshim", read(30, true)[2]);
        assertEquals("Achrei Mos", read(30, false)[2]);
    }
}
