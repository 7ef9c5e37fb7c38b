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
import android.text.method.LinkMovementMethod;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactDonateTest {

    private CongregationServer server;
    private MainActivity activity;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app with the data and taps the home grid's item (0 contact, 1 donate). */
    private View open(JSONObject data, int position) throws Exception {
        if (server == null) {
            server = AppRun.startServer(null);
        }
        server.setData(data.toString());
        activity = AppRun.launch(server).get();
        AppRun.await(new AppRun.Condition() {
            public boolean holds() {
                return activity.isDataLoaded();
            }
        });
        shadowOf(activity).clearNextStartedActivities(); // the start's permission request
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.navGrid);
        grid.getLayoutManager().findViewByPosition(position).findViewById(R.id.layoutItem).performClick();
        return activity.getCurrentFragment().getView();
    }

    private static JSONObject data() throws Exception {
        return new JSONObject(AppRun.congregationData());
    }

    /** The contact lines, "-" for a hidden one. */
    private static String texts(View screen) {
        String texts = "";
        for (int id : new int[]{R.id.tvName, R.id.tvAddress, R.id.tvPhone, R.id.tvEmail, R.id.tvWebSite}) {
            TextView view = (TextView) screen.findViewById(id);
            texts += (view.getVisibility() == View.VISIBLE ? view.getText() : "-") + "|";
        }
        return texts;
    }

    private Intent tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static GoogleMap map(View screen) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void contactShowsDetailsAndMapAndOpensTheFourApps() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        View screen = open(data(), 0);
        assertEquals("Example Congregation|12 Main St\nSpringfield, IL 62701 USA|555-0100|office@congregation.example|"
                + "https://www.congregation.example/|", texts(screen));

        GoogleMap map = map(screen);
        assertEquals("39.7817,-89.6501,12.0", map.getCameraTarget().latitude + "," + map.getCameraTarget().longitude + "," + map.getCameraZoom());
        assertEquals("Example Congregation", map.getMarkers().get(0).getTitle());
        assertTrue(map.isMyLocationEnabled());

        assertEquals("q=39.7817,-89.6501(Example Congregation)", tap(screen.findViewById(R.id.tvDirections)).getData().getSchemeSpecificPart());
        Intent email = tap(screen.findViewById(R.id.tvEmail));
        assertEquals("office@congregation.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Example Congregation", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent dial = tap(screen.findViewById(R.id.tvPhone));
        assertEquals(Intent.ACTION_DIAL + " tel:555-0100", dial.getAction() + " " + dial.getData());
        assertEquals("https://www.congregation.example/", tap(screen.findViewById(R.id.tvWebSite)).getDataString());
    }

    @Test
    public void addressLinesAndHiddenEmpties() throws Exception {
        JSONObject data = data();
        data.getJSONObject("info").put("name", "").put("phone", "").put("email", "").put("website", "")
                .put("address", "").put("address2", "Suite 4").put("country", "GBR");
        View screen = open(data, 0);
        assertEquals("-|\nSuite 4\nSpringfield, IL 62701 UK|-|-|-|", texts(screen));
        // no location permissions: no my-location layer
        assertFalse(map(screen).isMyLocationEnabled());

        // an empty city still makes the city line; a missing country drops only the country
        data = data();
        data.getJSONObject("info").put("city", "").remove("country");
        assertTrue(texts(open(data, 0)).contains("|12 Main St\n, IL 62701|"));

        // a missing zip drops the city line
        data.getJSONObject("info").put("address", "").remove("zip");
        assertTrue(texts(open(data, 0)).startsWith("Example Congregation|-|"));
    }

    @Test
    public void donateShowsAmountsAndMessageAndOpensTheUrlWithTheAmount() throws Exception {
        JSONObject data = data();
        data.getJSONObject("info").put("donateMessageHtml", "See https://www.congregation.org/ or <a href=\"mailto:a@b.example\">email</a>");
        View screen = open(data, 1);

        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.layout18).getParent();
        String labels = "";
        for (int i = 1; i <= 6; i++) {
            labels += ((TextView) ((ViewGroup) buttons.getChildAt(i)).getChildAt(0)).getText() + " ";
        }
        assertEquals("$18 $36 $50 $100 $180 $360 ", labels);
        TextView message = (TextView) screen.findViewById(R.id.tvSponsor);
        String html = Html.toHtml((Spanned) message.getText());
        assertTrue(html, html.contains("<a href=\"https://www.congregation.org\">https://www.congregation.org</a>/ or "
                + "<a href=\"mailto:a@b.example\">email</a>"));
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);

        assertEquals("https://www.congregation.example/donate.php?amount=100", tap(buttons.getChildAt(4)).getDataString());

        assertNull(tap(screen.findViewById(R.id.layoutOtherAmount)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etAmt)).setText("25");
        assertEquals("https://www.congregation.example/donate.php?amount=25", tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE)).getDataString());
    }

    @Test
    public void offlineDonateTapShowsTheInternetAlert() throws Exception {
        View screen = open(data(), 1);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertNull(tap(screen.findViewById(R.id.layout18)));
        assertEquals("Please check your internet connection and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
