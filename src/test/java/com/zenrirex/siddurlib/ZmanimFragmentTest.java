/*
 * Robolectric tests for ZmanimFragment hosted in a minimal Host activity whose calls list records
 * loading changes and error messages. setUp runs background tasks inline, creates the host, fixes
 * the day at noon on 21 June 2024 in New York, and builds a ComplexZmanimCalendar for the same
 * place and elevation to supply expected times. Tests save a location row, select it through the
 * host's module, show the fragment and compare loadZmanim rows with the library's values under
 * various preferences. Each preference change is committed before loadZmanim is called again, and
 * that later call returns the changed time.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.kosherjava.zmanim.AstronomicalCalendar;
import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.util.GeoLocation;
import com.kosherjava.zmanim.util.Zman;
import com.zenrirex.data.TableHelper;
import com.zenrirex.location.LocationSavedModel;
import com.zenrirex.rblibv2.R;
import com.zenrirex.siddurlib.db.DbTables;
import com.zenrirex.siddurlib.settings.PrefKeys;
import com.zenrirex.web.api.WebResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ZmanimFragmentTest {

    /**
     * Serves as the SiddurLibHost the fragment reports to; the module is built in onCreate, so it
     * exists once setup() returns.
     */
    public static class Host extends FragmentActivity implements SiddurLibHost {
        ActivityModuleSiddurLib module;
        /**
         * Loading changes and errors, in the order they arrive, e.g. [loading true, loading
         * false].
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            module = new ActivityModuleSiddurLib(this, savedInstanceState, null, true, false, false, 1, null, null);
        }

        public ActivityModuleSiddurLib getSiddurModule() {
            return module;
        }

        public void onLoadingChanged(boolean isLoading) {
            calls.add("loading " + isLoading);
        }

        /**
         * Progress is not recorded, so calls holds only loading changes and errors.
         */
        public void onProgressChanged(boolean isLoading) {
        }

        public void onError(WebResponse error) {
            // The message is resolved with the host as Context.
            calls.add(error.getErrorMessage(this));
        }
    }

    private static final TimeZone ZONE = TimeZone.getTimeZone("America/New_York");
    /**
     * One minute in ms, for times built as offsets from sunrise or sunset.
     */
    private static final long MINUTE = 60 * 1000;

    private Host host;
    private SharedPreferences prefs;
    private Date day;
    private ComplexZmanimCalendar kosherJava;

    @Before
    public void setUp() {
        // The screen's background work runs inline; its result waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Runs the activity through create, start and resume, so the module exists before any test
        // uses it.
        host = Robolectric.buildActivity(Host.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(host);
        Calendar noon = Calendar.getInstance(ZONE);
        noon.set(2024, Calendar.JUNE, 21, 12, 0, 0);
        day = noon.getTime();
        // Same coordinates, 30 m elevation and zone as the row saveLocation writes with latitude
        // 40.71, so both sides compute the same times.
        kosherJava = new ComplexZmanimCalendar(new GeoLocation("Shul", 40.71, -74.01, 30, ZONE));
        kosherJava.setUseElevation(true);
        kosherJava.setCalendar(noon);
    }

    /**
     * Returns the saved row's id; latitude stays a string so a test can pass an out-of-range value
     * such as "91".
     */
    private long saveLocation(String name, String latitude) {
        // As MainActivity's load saves the congregation's location.
        LocationSavedModel r = new LocationSavedModel();
        r.type = 1;
        r.source = 1;
        r.name = name;
        r.country = "US";
        r.timeZone = "America/New_York";
        r.latitude = Double.valueOf(latitude);
        r.longitude = Double.valueOf("-74.01");
        r.elevation = Double.valueOf("30");
        TableHelper dbLoc = new TableHelper(DbTables.rb_location.getTable());
        // Writes the row into the rb_location table; saving the same location twice returns the
        // same id, as the last test shows.
        return dbLoc.save(host, r);
    }

    private ZmanimFragment show() {
        ZmanimFragment fragment = ZmanimFragment.newInstance(false);
        // commitNow attaches the fragment synchronously, so "loading true" is already recorded
        // before the looper runs.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals("[loading true]", host.calls.toString());
        // Running the looper delivers the background result, which adds "loading false" and fills
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private Date zman(ZmanimFragment fragment, int row) {
        // Recomputed on each call, so it reflects whatever preferences are stored at that moment.
        return fragment.loadZmanim(day).get(row).getZman();
    }

    @Test
    public void listsTheDaysZmanimAtTheSelectedLocation() {
        saveLocation("Shul", "40.71");
        // Selects id 1, the first row saved in a fresh database.
        host.module.selectLocation(1);
        // MainActivity's values for getAlosHashachar, tallis "0" and getTzais.
        prefs.edit().putString(PrefKeys.key("zmanim_formula"), "1").putString(PrefKeys.key("tallis_formula"), "1")
                .putString(PrefKeys.key("tzais_formula"), "0").commit();
        ZmanimFragment fragment = show();

        // Thirteen rows, from dawn to the two evening times.
        assertEquals(13, ((ListView) fragment.findView(R.id.lvZmanim)).getAdapter().getCount());
        assertEquals("[loading true, loading false]", host.calls.toString());
        assertEquals(View.GONE, fragment.findView(R.id.tvZmanimNoLocation).getVisibility());
        // An 18-minute offset makes the library's candle lighting match the fragment's default for
        // row 9.
        kosherJava.setCandleLightingOffset(18);
        List<Date> expected = Arrays.asList(kosherJava.getAlosHashachar(), kosherJava.getMisheyakir9Point5Degrees(),
                kosherJava.getSunrise(), kosherJava.getSofZmanShmaGRA(), kosherJava.getSofZmanTfilaGRA(),
                kosherJava.getChatzos(), kosherJava.getMinchaGedola(), kosherJava.getMinchaKetana(),
                kosherJava.getPlagHamincha(), kosherJava.getCandleLighting(), kosherJava.getSunset(),
                kosherJava.getTzais(), kosherJava.getTzais());
        List<Zman> zmanim = fragment.loadZmanim(day);
        for (int i = 0; i < expected.size(); i++) {
            // The row label is the failure message, so a mismatch names the zman.
            assertEquals(zmanim.get(i).getLabel(), expected.get(i), zmanim.get(i).getZman());
        }
    }

    private void assertPref(ZmanimFragment fragment, String key, String value, int row, Date expected) {
        // Read while the preference is absent, i.e. with the default formula.
        Date before = zman(fragment, row);
        prefs.edit().putString(PrefKeys.key(key), value).commit();
        assertEquals(key + "=" + value, expected, zman(fragment, row));
        // Ensures each chosen value really moves the time, so a setting that had no effect would
        // not pass unnoticed.
        assertNotEquals(key + "=" + value, before, expected);
        // Removed again so each check starts from the defaults.
        prefs.edit().remove(PrefKeys.key(key)).commit();
    }

    @Test
    public void eachPreferenceChangesItsTime() {
        saveLocation("Shul", "40.71");
        host.module.selectLocation(1);
        ZmanimFragment fragment = show();
        Date sunset = kosherJava.getSunset();

        assertPref(fragment, "zmanim_formula", "2", 0, kosherJava.getAlos72());
        assertPref(fragment, "tallis_formula", "2", 1, kosherJava.getMisheyakir11Point5Degrees());
        assertPref(fragment, "tallis_formula", "3", 1, kosherJava.getMisheyakir11Degrees());
        assertPref(fragment, "tallis_formula", "4", 1, kosherJava.getMisheyakir10Point2Degrees());
        // Left set, and used only by tallis formula 5: 45 minutes before sunrise.
        prefs.edit().putString(PrefKeys.key("tallis_mins"), "45").commit();
        assertPref(fragment, "tallis_formula", "5", 1, new Date(kosherJava.getSunrise().getTime() - 45 * MINUTE));
        // Tzais formula 1 is sunset plus 36 minutes.
        assertPref(fragment, "tzais_formula", "1", 11, new Date(sunset.getTime() + 36 * MINUTE));
        assertPref(fragment, "tzais_formula", "4", 11, kosherJava.getTzais50());
        assertPref(fragment, "tzais_formula", "6", 11, kosherJava.getSunsetOffsetByDegrees(AstronomicalCalendar.GEOMETRIC_ZENITH + 9.5));
        assertPref(fragment, "tzais_formula", "7", 11, kosherJava.getSunsetOffsetByDegrees(AstronomicalCalendar.GEOMETRIC_ZENITH + 6));
        assertPref(fragment, "tzais_formula", "8", 11, kosherJava.getTzais72());
        // A havdalah offset of 50 puts row 12 at sunset plus 50 minutes.
        assertPref(fragment, "havdalah_offset", "50", 12, new Date(sunset.getTime() + 50 * MINUTE));
        // The library's offset is set to 40 to match the stored preference value.
        kosherJava.setCandleLightingOffset(40);
        assertPref(fragment, "candlelighting_offset", "40", 9, kosherJava.getCandleLighting());
        // An index with no server formula behind it falls back to the first.
        prefs.edit().putString(PrefKeys.key("tzais_formula"), "5").commit();
        // Index 5 gives the same time as the default getTzais.
        assertEquals(kosherJava.getTzais(), zman(fragment, 11));
    }

    @Test
    public void withoutSelectedLocationSaysSo() {
        saveLocation("Shul", "40.71");
        ZmanimFragment fragment = show();

        // No location is selected, so loadZmanim returns null even though a row exists.
        assertNull(fragment.loadZmanim(day));
        assertEquals(View.VISIBLE, fragment.findView(R.id.tvZmanimNoLocation).getVisibility());
        // The list is hidden and the no-location message shown instead.
        assertEquals(View.GONE, fragment.findView(R.id.lvZmanim).getVisibility());
    }

    @Test
    public void aFailedComputationGoesToTheHostsErrors() {
        saveLocation("Shul", "91");
        host.module.selectLocation(1);
        show();

        // The invalid latitude reaches the host as an error after loading ends; the text after the
        // colon is the computation's own message, double space included.
        assertEquals("[loading true, loading false, Could not load the zmanim: Latitude must be between -90 and  90]",
                host.calls.toString());
    }

    @Test
    public void savingTheLocationAgainUpdatesItsRow() {
        assertEquals(1, saveLocation("Old name", "40.71"));
        // Both saves return id 1, so the second updates the row rather than adding one.
        assertEquals(1, saveLocation("New name", "40.71"));
        host.module.selectLocation(1);

        assertEquals("New name", host.module.getSelectedLocation().name);
        host.module.selectLocation(2);
        // No row has id 2, so the selection comes back null.
        assertNull(host.module.getSelectedLocation());
    }
}
