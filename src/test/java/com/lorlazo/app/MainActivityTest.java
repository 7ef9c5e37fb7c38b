/*
 * Checks the home screen with no server running, so the load fails at once and only locally
 * computed content is tested. It covers today's English and Hebrew dates, the parsha of the coming
 * Saturday, one grid cell per configured menu item with its title, and the layout used by the
 * light image-header style.
 */
package com.lorlazo.app;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.lorlazo.app5968.R;
import com.zenrirex.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenShowsTodaysDatesPortionAndEveryMenuItem() {
        // The launch does not wait for the data load; nothing checked here depends on it.
        MainActivity activity = AppRun.launch(null).get();

        assertEquals(DateUtil.englishDateFormat.format(new Date()), text(activity, R.id.tvEnglishDate));
        JewishCalendar today = new JewishCalendar();
        assertTrue(text(activity, R.id.tvHebrewDateEng).endsWith(" " + today.getJewishYear()));
        // The range covers the Hebrew letters, so the line must contain at least one Hebrew
        // letter.
        assertTrue(text(activity, R.id.tvHebrewDateHeb).matches(".*[\\u05D0-\\u05EA].*"));
        JewishCalendar shabbat = new JewishCalendar();
        // Steps forward one day at a time to the next Saturday; when today is already Saturday,
        // today is kept.
        while (shabbat.getDayOfWeek() != Calendar.SATURDAY) {
            shabbat.forward(Calendar.DATE, 1);
        }
        assertEquals(new HebrewDateFormatter().formatParsha(shabbat), text(activity, R.id.tvParsha));

        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.navGrid);
        MyApplication app = MyApplication.get(activity);
        // One grid cell per entry in the application's menuItems.
        assertEquals(app.menuItems.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < app.menuItems.length; i++) {
            TextView title = (TextView) grid.getLayoutManager().findViewByPosition(i).findViewById(R.id.tvItem);
            assertEquals(app.menuItems[i].title, title.getText().toString());
        }
        // ten items: the lone last one spans the row
        assertEquals(3, ((android.support.v7.widget.GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(9));
    }

    @Test
    public void lightImageHeaderStyleShowsTheHeaderImage() {
        // The style is set on the application before launch, so the activity reads it when it
        // builds its layout.
        MyApplication.get(org.robolectric.RuntimeEnvironment.getApplication()).theme.style = "light_imageHeader";
        MainActivity activity = AppRun.launch(null).get();

        assertTrue(activity.findViewById(R.id.ivHeader) != null && activity.findViewById(R.id.ivLogo) != null);
        // The root layout's background must be a plain color equal to light_bg.
        assertEquals(activity.getResources().getColor(R.color.light_bg),
                ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.layRoot).getBackground()).getColor());
    }

    /**
     * Shared with the other test classes; it casts, so the id must belong to a TextView.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
