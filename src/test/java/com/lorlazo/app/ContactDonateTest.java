/*
 * Tests the contact and donate screens reached from the home grid. Before each launch the test
 * edits the info object of the congregation JSON, then checks the shown texts, the map setup and
 * the intents that taps start. It also checks that donation links are refused when offline. One
 * server serves each test, and every open call swaps in its new data.
 */
package com.lorlazo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.lorlazo.app5968.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import congregation.CongregationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactDonateTest {

    /**
     * Created by the first open call and reused by later ones; stopServer assumes open ran at
     * least once.
     */
    private CongregationServer server;
    private MainActivity activity;
    /**
     * Set only inside the map callback, so it proves that the callback actually ran.
     */
    private boolean mapChecked;

    @After
    public void stopServer() {
        server.stop();
    }

    /** 0 contact, 1 donate; info: key, value pairs (null removes) */
    private View open(int position, String... info) throws Exception {
        // The info pairs are walked two at a time, so an odd count would read past the end of the
        // array.
        JSONObject data = new JSONObject(AppRun.congregationData());
        for (int i = 0; i < info.length; i += 2) {
            data.getJSONObject("info").put(info[i], info[i + 1]);
        }
        if (server == null) {
            // Started with no data; the real JSON is set on the next line, before any launch reads
            // it.
            server = AppRun.startServer(null);
        }
        server.setData(data.toString());
        activity = AppRun.launchAndLoad(server);
        // Clearing here leaves only intents started by later taps for tap() to return.
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        // Position 0 of the grid opens contact and position 1 opens donate; findViewByPosition
        // finds only cells that are laid out.
        View item = ((RecyclerView) activity.findViewById(R.id.navGrid)).getLayoutManager().findViewByPosition(position);
        item.findViewById(R.id.layoutItem).performClick();
        // After the click the current fragment is the opened screen, and its root view is the one
        // returned.
        return activity.getCurrentFragment().getView();
    }

    private static String texts(View screen) {
        String texts = ""; // "-" for a hidden line
        // Lines come in the fixed order name, address, phone, email, website, each followed by
        // '|', for example "-|12 Main St…|-|-|-|".
        for (int id : new int[]{R.id.tvName, R.id.tvAddress, R.id.tvPhone, R.id.tvEmail, R.id.tvWebSite}) {
            TextView v = (TextView) screen.findViewById(id);
            texts += (v.getVisibility() == View.VISIBLE ? v.getText() : "-") + "|";
        }
        return texts;
    }

    /**
     * Clicks, runs any work queued on the main looper, then returns the next started activity's
     * intent, or null when none was started.
     */
    private Intent tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void contactShowsDetailsAndMapAndTapsOpenApps() throws Exception {
        // Location permission is granted before launch, which is why the map is expected to have
        // my-location enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        View screen = open(0);
        assertEquals("Example Congregation|12 Main St\nSpringfield, IL 62701 USA|555-0100|office@congregation.example|"
                + "https://www.congregation.example/|", texts(screen));

        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap map) {
                // Checks, in order, the camera target's latitude and longitude, the zoom, the
                // first marker's title and the my-location flag.
                assertEquals("39.7817,-89.6501,12.0,Example Congregation,true", map.getCameraTarget().latitude + ","
                        + map.getCameraTarget().longitude + "," + map.getCameraZoom() + ","
                        + map.getMarkers().get(0).getTitle() + "," + map.isMyLocationEnabled());
                mapChecked = true;
            }
        });
        // Idling the looper delivers the map callback queued by getMapAsync.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mapChecked);

        // Directions use a query with the coordinates followed by the name in parentheses.
        assertEquals("q=39.7817,-89.6501(Example Congregation)",
                tap(screen.findViewById(R.id.tvDirections)).getData().getSchemeSpecificPart());
        Intent email = tap(screen.findViewById(R.id.tvEmail));
        // Takes the first address of the email recipients and the subject, which is the
        // congregation name.
        assertEquals("office@congregation.example Example Congregation",
                email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + email.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent dial = tap(screen.findViewById(R.id.tvPhone));
        assertEquals(Intent.ACTION_DIAL + " tel:555-0100", dial.getAction() + " " + dial.getData());
        assertEquals("https://www.congregation.example/", tap(screen.findViewById(R.id.tvWebSite)).getDataString());
    }

    @Test
    public void addressLinesAndHiddenEmpties() throws Exception {
        // With name, phone, email, website and the first address line all empty, those lines show
        // as "-". The address starts with an empty first line, then the second line, and the
        // country code GBR shows as UK.
        assertEquals("-|\nSuite 4\nSpringfield, IL 62701 UK|-|-|-|", texts(open(0, "name", "", "phone", "",
                "email", "", "website", "", "address", "", "address2", "Suite 4", "country", "GBR")));
        // an empty city is kept; no country, none shown
        assertTrue(texts(open(0, "city", "", "country", null)).contains("|12 Main St\n, IL 62701|"));
        // no zip, no city line; all empty, hidden
        assertTrue(texts(open(0, "address", "", "zip", null)).startsWith("Example Congregation|-|"));
    }

    @Test
    public void donateShowsAmountsAndMessageAndTapsOpenTheUrlOnline() throws Exception {
        // The message mixes a bare URL with an anchor tag; the later check expects both of them to
        // become links.
        View screen = open(1, "donateMessageHtml", "See http://a.org or <a href=\"mailto:a@b.example\">email</a>");

        // The amount buttons are siblings of layout18; children 1 to 6 are the six amounts, each
        // with its label as the first child.
        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.layout18).getParent();
        String labels = "";
        for (int i = 1; i <= 6; i++) {
            labels += ((TextView) ((ViewGroup) buttons.getChildAt(i)).getChildAt(0)).getText() + " ";
        }
        assertEquals("$18 $36 $50 $100 $180 $360 ", labels);
        String html = Html.toHtml((Spanned) ((TextView) screen.findViewById(R.id.tvSponsor)).getText());
        assertTrue(html, html.contains("<a href=\"http://a.org\">http://a.org</a> or <a href=\"mailto:a@b.example\">email</a>"));

        String url = "https://www.congregation.example/donate.php?amount=";
        // Child 4 is the fourth amount, $100, so the donation URL ends in amount=100.
        assertEquals(url + "100", tap(buttons.getChildAt(4)).getDataString());

        // Other amount starts nothing; it opens a dialog that asks for the amount.
        assertNull(tap(screen.findViewById(R.id.layoutOtherAmount)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etAmt)).setText("25");
        // The typed 25 is appended to the same donation URL once the positive button is pressed.
        assertEquals(url + "25", tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE)).getDataString());

        // offline
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the tap starts nothing and shows the connection message instead.
        assertNull(tap(buttons.getChildAt(1)));
        assertEquals("Please check your internet connection and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
