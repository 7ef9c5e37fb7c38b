package com.lorlazo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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
        if (server != null) {
            server.stop();
        }
    }

    /** Loads the app with the data and taps the home grid's item at the position (0 contact, 1 donate). */
    private View open(JSONObject data, int position) throws Exception {
        if (server == null) {
            server = AppRun.startServer(data.toString());
        } else {
            server.setData(data.toString());
        }
        activity = AppRun.launch(server).get();
        AppRun.await(new AppRun.Condition() {
            public boolean holds() {
                return activity.isDataLoaded();
            }
        });
        shadowOf(activity).clearNextStartedActivities(); // the start's permission request
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.navGrid);
        grid.getLayoutManager().findViewByPosition(position).findViewById(R.id.layoutItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getCurrentFragment().getView();
    }

    private static JSONObject data() throws Exception {
        return new JSONObject(AppRun.congregationData());
    }

    private static String text(View screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Intent tap(View screen, int id) {
        screen.findViewById(id).performClick();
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

        assertEquals("Example Congregation", text(screen, R.id.tvName));
        assertEquals("12 Main St\nSpringfield, IL 62701 USA", text(screen, R.id.tvAddress));
        assertEquals("555-0100", text(screen, R.id.tvPhone));
        assertEquals("office@congregation.example", text(screen, R.id.tvEmail));
        assertEquals("https://www.congregation.example/", text(screen, R.id.tvWebSite));

        GoogleMap map = map(screen);
        assertEquals(39.7817, map.getCameraTarget().latitude, 1e-9);
        assertEquals(-89.6501, map.getCameraTarget().longitude, 1e-9);
        assertEquals(12f, map.getCameraZoom(), 0f);
        assertEquals(1, map.getMarkers().size());
        assertEquals("Example Congregation", map.getMarkers().get(0).getTitle());
        assertTrue(map.isMyLocationEnabled());

        Intent directions = tap(screen, R.id.tvDirections);
        assertEquals("q=39.7817,-89.6501(Example Congregation)", directions.getData().getSchemeSpecificPart());
        Intent email = tap(screen, R.id.tvEmail);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("office@congregation.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Example Congregation", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent dial = tap(screen, R.id.tvPhone);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getData().toString());
        Intent site = tap(screen, R.id.tvWebSite);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.congregation.example/", site.getData().toString());
    }

    @Test
    public void addressLinesAndHiddenEmpties() throws Exception {
        JSONObject data = data();
        data.getJSONObject("info").put("name", "").put("phone", "").put("email", "").put("website", "")
                .put("address", "").put("address2", "Suite 4").put("country", "GBR");
        View screen = open(data, 0);
        assertEquals("\nSuite 4\nSpringfield, IL 62701 UK", text(screen, R.id.tvAddress));
        assertNull(text(screen, R.id.tvName));
        assertNull(text(screen, R.id.tvPhone));
        assertNull(text(screen, R.id.tvEmail));
        assertNull(text(screen, R.id.tvWebSite));
        // no location permission: no my-location layer
        assertFalse(map(screen).isMyLocationEnabled());

        // an empty city still makes the city line; a missing country drops only the country
        data = data();
        data.getJSONObject("info").put("city", "").remove("country");
        assertEquals("12 Main St\n, IL 62701", text(open(data, 0), R.id.tvAddress));

        // a missing zip drops the city line
        data = data();
        data.getJSONObject("info").put("address", "").remove("zip");
        assertNull(text(open(data, 0), R.id.tvAddress));
    }

    @Test
    public void donateShowsAmountsAndMessageAndOpensTheUrlWithTheAmount() throws Exception {
        View screen = open(data(), 1);

        int[] buttons = {R.id.layout18, R.id.layout36, R.id.layout50, R.id.layout100, R.id.layout180, R.id.layout360};
        String[] labels = {"$18", "$36", "$50", "$100", "$180", "$360"};
        for (int i = 0; i < buttons.length; i++) {
            LinearLayout button = (LinearLayout) screen.findViewById(buttons[i]);
            assertEquals(labels[i], ((TextView) button.getChildAt(0)).getText().toString());
        }
        TextView message = (TextView) screen.findViewById(R.id.tvSponsor);
        assertEquals("Your gift supports our programs. Questions? Email us.", message.getText().toString().trim());
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals("mailto:office@congregation.example", links[0].getURL());
        assertTrue(message.getMovementMethod() instanceof android.text.method.LinkMovementMethod);

        assertEquals("https://www.congregation.example/donate.php?amount=100",
                tap(screen, R.id.layout100).getData().toString());

        assertNull(tap(screen, R.id.layoutOtherAmount));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etAmt)).setText("25");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.congregation.example/donate.php?amount=25",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void offlineDonateTapShowsTheInternetAlert() throws Exception {
        View screen = open(data(), 1);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertNull(tap(screen, R.id.layout18));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please check your internet connection and try again.", shadowOf(alert).getMessage().toString());
    }
}
