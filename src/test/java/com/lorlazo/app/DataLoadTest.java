/*
 * Tests what the main activity does with the congregation data it fetches. It covers the sponsor
 * line and drawer after a good load, the cache used offline and after recreate, the closing error
 * when no data is available, the zmanim preferences and saved location written from settings, and
 * the report sent when the app is opened from a notification. Most tests go through load(), which
 * keeps one server and swaps its data between launches.
 */
package com.lorlazo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lorlazo.app5968.R;
import com.zenrirex.siddurlib.settings.PrefKeys;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import congregation.CongregationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataLoadTest {

    /**
     * Null until a server is started; offlineLoadUsesTheCache clears it after stopping it so the
     * After hook does not stop it a second time.
     */
    private CongregationServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The first call starts the server; later calls change only its data, so the base URL the app
     * uses stays the same.
     */
    private MainActivity load(String data) throws Exception {
        if (server == null) {
            server = AppRun.startServer(data);
        } else {
            server.setData(data);
        }
        return AppRun.launchAndLoad(server);
    }

    /**
     * Returns the shipped JSON with one info field replaced.
     */
    private static String withInfo(String key, String value) throws Exception {
        JSONObject data = new JSONObject(AppRun.congregationData());
        data.getJSONObject("info").put(key, value);
        return data.toString();
    }

    /**
     * A null active network is what makes the app treat the device as offline.
     */
    private static void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void loadFillsSponsorLineAndDrawerAndKeepsDataOnRecreate() throws Exception {
        MainActivity activity = load(AppRun.congregationData());

        // The sponsor message is shown on two lines, joined with the platform line separator.
        assertEquals("Kiddush this week is sponsored" + System.getProperty("line.separator") + "by the Cohen family",
                MainActivityTest.text(activity, R.id.tvSponsor));
        ListView drawer = (ListView) activity.findViewById(R.id.listView1);
        StringBuilder rows = new StringBuilder();
        // Footer views are left out of the count; rows whose item is not a String are recorded as
        // empty, so only the section titles show up.
        for (int i = 0; i < drawer.getAdapter().getCount() - drawer.getFooterViewsCount(); i++) {
            rows.append(drawer.getAdapter().getItem(i) instanceof String ? drawer.getAdapter().getItem(i) : "").append('|');
        }
        assertTrue(rows.toString().contains("MORE PAGES"));

        // A second activity is built and recreated without waiting for any load, so the name has
        // to be present in cachedData straight away.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        assertEquals("Example Congregation", controller.get().cachedData.info.name);
    }

    @Test
    public void offlineLoadUsesTheCache() throws Exception {
        load(AppRun.congregationData());
        // The server is stopped and the device is offline; launchAndLoad(null) then points the app
        // at a port where nothing listens.
        server.stop();
        setOffline();

        MainActivity activity = AppRun.launchAndLoad(null);
        assertTrue(activity.isDataLoaded());
        assertTrue(MainActivityTest.text(activity, R.id.tvSponsor).startsWith("Kiddush"));
        // No dialog shows that the cached data counted as loaded.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        server = null;
    }

    @Test
    public void noDataShowsTheClosingError() throws Exception {
        // A server with null data leads to the closing error rather than to the cache, because no
        // earlier load ran in this test.
        MainActivity activity = load(null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The congregation's settings are not available.", shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled, so its button is the only way out, and that button
        // finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noDataOfflineSaysThereIsNoConnection() throws Exception {
        // With null data and no network, the message is the no-connection string instead of the
        // settings message.
        server = AppRun.startServer(null);
        setOffline();
        AppRun.launchAndLoad(server);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sponsorLineFallsBackToNameThenEmpty() throws Exception {
        // An empty sponsor message falls back to "Sponsored by" plus the sponsor name; with both
        // empty the line is empty. The second load reuses the same server.
        JSONObject data = new JSONObject(withInfo("sponsorMessage", ""));
        data.getJSONObject("info").put("sponsorName", "the Levi family");
        assertEquals("Sponsored by the Levi family", MainActivityTest.text(load(data.toString()), R.id.tvSponsor));

        data.getJSONObject("info").put("sponsorName", "");
        assertEquals("", MainActivityTest.text(load(data.toString()), R.id.tvSponsor));
    }

    @Test
    public void zmanimPreferencesAreStoredAsMapped() throws Exception {
        JSONObject data = new JSONObject(AppRun.congregationData());
        // The tzais formula name is stored as a preference value rather than as the name itself,
        // and tallis minutes are stored as given; the other expected values come from the shipped
        // settings.
        data.getJSONObject("settings").put("tallisMinutes", "75").put("tzaisFormula", "getTzais6");
        load(data.toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("7", prefs.getString(PrefKeys.key("tzais_formula"), null));
        assertEquals("2", prefs.getString(PrefKeys.key("zmanim_formula"), null));
        assertEquals("5", prefs.getString(PrefKeys.key("tallis_formula"), null));
        assertEquals("75", prefs.getString(PrefKeys.key("tallis_mins"), null));
        assertEquals("18", prefs.getString(PrefKeys.key("candlelighting_offset"), null));
        assertEquals("50", prefs.getString(PrefKeys.key("havdalah_offset"), null));
        assertEquals("0", prefs.getString(PrefKeys.key("is_ashkenazis"), null));
    }

    @Test
    public void repeatedLoadKeepsOneSavedLocation() throws Exception {
        load(AppRun.congregationData());
        JSONObject data = new JSONObject(AppRun.congregationData());
        // with no candle-lighting offset the location is saved all the same
        data.getJSONObject("settings").put("city", "Chicago").put("candleLightingOffset", "");
        load(data.toString());

        // The location table is read straight from the library's database file. A single row shows
        // that the second load replaced the first location rather than adding another.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("siddurlib.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT city FROM rb_location", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Chicago", cursor.getString(0));
        cursor.close();
        db.close();
    }

    @Test
    public void launchFromNotificationReportsItOpened() throws Exception {
        // The base URL is set by hand because this launch uses a custom intent instead of
        // AppRun.launch.
        server = AppRun.startServer(AppRun.congregationData());
        MyApplication.get(RuntimeEnvironment.getApplication()).config.baseUrl = server.baseUrl();
        // The uuid extra marks a notification launch; the server is expected to record it as the
        // query "uuid=n-42".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("uuid", "n-42");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Waits, for up to 10 seconds, until the server has recorded at least one opened report.
        AppRun.await(new AppRun.Condition() {
            public boolean holds() {
                return !server.openedReports.isEmpty();
            }
        });
        assertEquals("uuid=n-42", server.openedReports.get(0));
    }
}
