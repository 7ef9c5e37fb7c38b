/*
 * Shows the zmanim of the current day for the location the host activity has selected, or a
 * no-location message. onViewLoaded calls load with the current time. load runs calculate on a
 * background thread between the host's loading-on and loading-off calls, then passes the result to
 * show, which fills the list in the location's time zone. calculate builds the zmanim in a fixed
 * order and picks each formula and offset from the default shared preferences through intPref,
 * misheyakir and tzais. The hosting activity serves both as SiddurLibHost and as a Context.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kosherjava.zmanim.AstronomicalCalendar;
import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.util.GeoLocation;
import com.kosherjava.zmanim.util.Zman;
import com.zenrirex.app.managed.ManagedFragment;
import com.zenrirex.location.LocationSavedModel;
import com.zenrirex.rblibv2.R;
import com.zenrirex.siddurlib.settings.PrefKeys;
import com.zenrirex.util.CompatAsyncTask;
import com.zenrirex.util.Logger;
import com.zenrirex.web.api.WebResponse;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Today's zmanim at the selected location, in its time zone and elevation, with the formulas and
 * offsets stored in the library's preferences.
 */
public class ZmanimFragment extends ManagedFragment {

    private static final String ARG_OPTION = "option";

    /**
     * One minute in milliseconds, used to turn stored minute counts into getTimeOffset offsets; 42
     * minutes becomes 2,520,000.
     */
    private static final long MINUTE_MILLIS = 60 * 1000;
    /**
     * Minutes, passed as they are to setCandleLightingOffset when candlelighting_offset is missing
     * or is not a number.
     */
    private static final int DEFAULT_CANDLE_LIGHTING_OFFSET = 18;

    private TextView headerView;
    private ListView listView;
    /**
     * Shown in place of the header and the list when no location is selected.
     */
    private TextView noLocationView;

    /**
     * The option is kept as the callers pass it; this screen has one form only.
     */
    public static ZmanimFragment newInstance(boolean option) {
        ZmanimFragment fragment = new ZmanimFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_OPTION, option);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three views are kept for show, which switches between the list and the no-location
        // message.
        View view = inflater.inflate(R.layout.fragment_zmanim, container, false);
        headerView = (TextView) view.findViewById(R.id.tvZmanimHeader);
        listView = (ListView) view.findViewById(R.id.lvZmanim);
        noLocationView = (TextView) view.findViewById(R.id.tvZmanimNoLocation);
        return view;
    }

    @Override
    protected void onViewLoaded(Bundle savedInstanceState, LoadState loadState) {
        super.onViewLoaded(savedInstanceState, loadState);
        // Each time the view is loaded, the zmanim are computed afresh for the present moment.
        load(new Date());
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "ZmanimFragment";
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.zmanim_title);
    }

    /**
     * Reads the selected location and computes the day's zmanim in the background, behind the host's
     * loading overlay (onLoadingChanged: this screen's own work); a failure goes to the host's onError.
     * The host's onProgressChanged is for the library's longer jobs (its siddur database), not run here.
     */
    private void load(final Date now) {
        // Read on the main thread before the task starts; the same activity object is used in the
        // callbacks and, cast to Context, inside doInBackground.
        final SiddurLibHost host = (SiddurLibHost) getActivity();
        new CompatAsyncTask<Void, Void, List<Zman>>() {
            // Written in doInBackground and read in onPostExecute. location stays null when none
            // is selected, and error is set only when the calculation threw.
            private LocationSavedModel location;
            private Exception error;

            @Override
            protected void onPreExecute() {
                host.onLoadingChanged(true);
            }

            @Override
            protected List<Zman> doInBackground(Void... params) {
                try {
                    location = getSelectedLocation();
                    // A missing location gives a null list without an error, and show turns that
                    // into the no-location message.
                    return location != null ? calculate((Context) host, location, now) : null;
                } catch (Exception e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Zman> zmanim) {
                // The loading state is cleared before either branch, so it ends on failure as well
                // as on success.
                host.onLoadingChanged(false);
                if (error != null) {
                    Logger.error("ZmanimFragment", error);
                    WebResponse response = new WebResponse();
                    response.setError("Could not load the zmanim: " + error.getMessage());
                    host.onError(response);
                } else if (isAdded()) {
                    show(location, zmanim, now);
                }
            }
        }.executeCompat();
    }

    private void show(LocationSavedModel location, List<Zman> zmanim, Date now) {
        // In this case zmanim is also null, so returning early keeps the loop below from iterating
        // a null list.
        if (location == null) {
            headerView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            noLocationView.setVisibility(View.VISIBLE);
            return;
        }

        // Times and the date are formatted in the location's zone, not the device's; an unknown
        // zone id gives GMT.
        TimeZone timeZone = TimeZone.getTimeZone(location.timeZone);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        // Follows the device's 12- or 24-hour setting.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);

        List<Map<String, String>> rows = new ArrayList<>();
        // Each row fills two keys that the adapter binds to the two text lines; a zman with no
        // time shows the zmanim_no_time text.
        for (Zman zman : zmanim) {
            Map<String, String> row = new HashMap<>();
            row.put("label", zman.getLabel());
            row.put("time", zman.getZman() != null ? timeFormat.format(zman.getZman()) : getString(R.string.zmanim_no_time));
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"label", "time"}, new int[]{android.R.id.text1, android.R.id.text2}));

        // The header shows the location name, then the long date of now as seen in that zone.
        headerView.setText(location.name + "\n" + dateFormat.format(now));
        headerView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        noLocationView.setVisibility(View.GONE);
    }

    private LocationSavedModel getSelectedLocation() {
        // Also runs on the background thread; a detached fragment has no activity, so it gives
        // null here.
        if (!(getActivity() instanceof SiddurLibHost)) {
            return null;
        }
        ActivityModuleSiddurLib module = ((SiddurLibHost) getActivity()).getSiddurModule();
        return module != null ? module.getSelectedLocation() : null;
    }

    /**
     * The zmanim of the day that holds this moment at the selected location, or null when no location
     * is selected.
     */
    List<Zman> loadZmanim(Date now) {
        // Does the same work as load's background step, but on the calling thread and with no host
        // callbacks.
        LocationSavedModel location = getSelectedLocation();
        return location != null ? calculate(getActivity(), location, now) : null;
    }

    private static List<Zman> calculate(Context context, LocationSavedModel location, Date now) {
        // The calendar's day is the local date of now in the location's zone: at 02:00 UTC, a
        // location in New York still gets the previous day.
        TimeZone timeZone = TimeZone.getTimeZone(location.timeZone);
        ComplexZmanimCalendar calendar = new ComplexZmanimCalendar(new GeoLocation(location.name,
                location.latitude, location.longitude, location.elevation, timeZone));
        // Sunrise and sunset are adjusted for the stored elevation.
        calendar.setUseElevation(true);
        Calendar day = Calendar.getInstance(timeZone);
        day.setTime(now);
        calendar.setCalendar(day);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Sunrise and sunset are computed once and reused by misheyakir, tzais and havdalah, so
        // all of those offsets share the same base.
        Date sunrise = calendar.getSunrise();
        Date sunset = calendar.getSunset();
        // Must be set before getCandleLighting is called below, because that call reads this
        // offset.
        calendar.setCandleLightingOffset(intPref(prefs, "candlelighting_offset", DEFAULT_CANDLE_LIGHTING_OFFSET));
        Date tzais = tzais(calendar, sunset, intPref(prefs, "tzais_formula", 0));
        // Null, when the preference is unset or not a number, makes havdalah the same time as
        // tzais.
        Integer havdalahOffset = intPref(prefs, "havdalah_offset", null);

        // Entries are added in the order the list shows them.
        List<Zman> zmanim = new ArrayList<>();
        // zmanim_formula 2 gives alos at 72 minutes; any other value, including the default 1,
        // gives the calendar's standard alos.
        zmanim.add(new Zman(intPref(prefs, "zmanim_formula", 1) == 2 ? calendar.getAlos72() : calendar.getAlosHashachar(),
                context.getString(R.string.zman_alos)));
        zmanim.add(new Zman(misheyakir(calendar, sunrise, intPref(prefs, "tallis_formula", 1), intPref(prefs, "tallis_mins", null)),
                context.getString(R.string.zman_misheyakir)));
        zmanim.add(new Zman(sunrise, context.getString(R.string.zman_sunrise)));
        zmanim.add(new Zman(calendar.getSofZmanShmaGRA(), context.getString(R.string.zman_shema)));
        zmanim.add(new Zman(calendar.getSofZmanTfilaGRA(), context.getString(R.string.zman_tefilla)));
        zmanim.add(new Zman(calendar.getChatzos(), context.getString(R.string.zman_chatzos)));
        zmanim.add(new Zman(calendar.getMinchaGedola(), context.getString(R.string.zman_mincha_gedola)));
        zmanim.add(new Zman(calendar.getMinchaKetana(), context.getString(R.string.zman_mincha_ketana)));
        zmanim.add(new Zman(calendar.getPlagHamincha(), context.getString(R.string.zman_plag)));
        zmanim.add(new Zman(calendar.getCandleLighting(), context.getString(R.string.zman_candle_lighting)));
        zmanim.add(new Zman(sunset, context.getString(R.string.zman_sunset)));
        zmanim.add(new Zman(tzais, context.getString(R.string.zman_tzais)));
        // With a havdalah offset of 50, havdalah is sunset plus 3,000,000 ms; without an offset it
        // repeats tzais.
        zmanim.add(new Zman(havdalahOffset != null ? AstronomicalCalendar.getTimeOffset(sunset, havdalahOffset * MINUTE_MILLIS) : tzais,
                context.getString(R.string.zman_havdalah)));
        return zmanim;
    }

    /**
     * The stored tallis formula: 1 (server "0") misheyakir at 9.5 degrees, 2 at 11.5, 3 at 11, 4 at 10.2
     * (server "115", "110", "100"), 5 the stored tallis_mins before sunrise.
     */
    private static Date misheyakir(ComplexZmanimCalendar calendar, Date sunrise, int formula, Integer minutes) {
        // Example: formula 5 with tallis_mins 45 gives sunrise minus 2,700,000 ms.
        switch (formula) {
            case 2:
                return calendar.getMisheyakir11Point5Degrees();
            case 3:
                return calendar.getMisheyakir11Degrees();
            case 4:
                return calendar.getMisheyakir10Point2Degrees();
            case 5:
                // Without stored minutes, case 5 falls through to the 9.5-degree default, as any
                // unknown formula does.
                if (minutes != null) {
                    return AstronomicalCalendar.getTimeOffset(sunrise, -minutes * MINUTE_MILLIS);
                }
            default:
                return calendar.getMisheyakir9Point5Degrees();
        }
    }

    /**
     * The stored tzais index (the server's formula number less one): getTzais36/42/45 are minutes
     * after sunset, getTzais6 and getTzais95 the sun 6 and 9.5 degrees below the horizon. Index 5
     * stands for no server formula and falls back to the first.
     */
    private static Date tzais(ComplexZmanimCalendar calendar, Date sunset, int index) {
        // Cases 1 to 3 add fixed minutes to the sunset passed in, so index 2 gives sunset plus
        // 2,520,000 ms. Index 0, index 5 and every unlisted index use getTzais.
        switch (index) {
            case 1:
                return AstronomicalCalendar.getTimeOffset(sunset, 36 * MINUTE_MILLIS);
            case 2:
                return AstronomicalCalendar.getTimeOffset(sunset, 42 * MINUTE_MILLIS);
            case 3:
                return AstronomicalCalendar.getTimeOffset(sunset, 45 * MINUTE_MILLIS);
            case 4:
                return calendar.getTzais50();
            case 6:
                return calendar.getSunsetOffsetByDegrees(AstronomicalCalendar.GEOMETRIC_ZENITH + 9.5);
            case 7:
                return calendar.getSunsetOffsetByDegrees(AstronomicalCalendar.GEOMETRIC_ZENITH + 6);
            case 8:
                return calendar.getTzais72();
            default:
                return calendar.getTzais();
        }
    }

    /**
     * Preferences hold numbers as strings under the prefixed key. A missing key passes null to
     * Integer.valueOf, which throws NumberFormatException just as any non-number does, so both
     * cases give the fallback: "18" gives 18, while "" gives the fallback.
     */
    private static Integer intPref(SharedPreferences prefs, String name, Integer fallback) {
        try {
            return Integer.valueOf(prefs.getString(PrefKeys.key(name), null));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
