/*
 * Tests how the main activity routes links: drawer rows, the named handleLink targets, footer
 * views, offline refusal with the shipped siddur PDF, drawer rows built from menu items and the
 * server's more-menu JSON, and deep links from intents. Pages opened inside the app are checked
 * through the URL argument of the current WebViewFragment. Outside apps are checked through the
 * next started intent, unwrapped from a chooser when there is one.
 */
package com.lorlazo.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlazo.app.model.MenuItem2;
import com.lorlazo.app5968.R;
import com.zenrirex.siddurlib.ZmanimFragment;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import congregation.CongregationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Every test sets this before the After hook runs, either through start or directly.
     */
    private CongregationServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity start(String data) throws Exception {
        server = AppRun.startServer(data);
        return AppRun.launchAndLoad(server);
    }

    private static String url(MainActivity activity) {
        // The cast fails when the current fragment is not a web page, so call it only after a link
        // that opens one.
        WebViewFragment page = (WebViewFragment) activity.getCurrentFragment();
        return page.getArguments().getString("ARG_KEY_URL");
    }

    private static Intent started() {
        // Share goes through a chooser, so the inner intent is returned; any other intent is
        // returned as it is, and a null result would throw here.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
    }

    private static ListView drawerList(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        // A ListView creates child rows only during layout, and only for rows that fit, so it is
        // laid out 4000px tall to hold every row.
        list.measure(0, 0);
        list.layout(0, 0, 600, 4000);
        return list;
    }

    private static int rowOf(ListView list, String title) {
        // Child index equals list position here because the list has not been scrolled; a missing
        // title gives -1.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView text = (android.widget.TextView) list.getChildAt(i).findViewById(R.id.tvTitle);
            if (text != null && title.contentEquals(text.getText())) {
                return i;
            }
        }
        return -1;
    }

    // runs the drawer's animation to its end
    private static boolean drawerOpen(MainActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        // Thirty steps of 50ms advance the clock 1.5 seconds, and computeScroll moves the drawer's
        // scroller on at each step.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void drawerRowOpensItsPageAndBackReturnsWithTitle() throws Exception {
        MainActivity activity = start(AppRun.congregationData());
        // The "seemore" link opens the drawer instead of a page.
        activity.handleLink("seemore");
        assertTrue(drawerOpen(activity));
        ListView list = drawerList(activity);
        int row = rowOf(list, "About Us");
        // The row serves as both the position and the id of the click.
        list.performItemClick(list.getChildAt(row), row, row);

        assertEquals("https://www.congregation.example/about.php", url(activity));
        // Choosing a row also closes the drawer.
        assertFalse(drawerOpen(activity));
        activity.handleLink("contact");
        assertEquals("Contact Us", activity.getTitle().toString());
        // The first back press leaves the contact screen and the second leaves the about page,
        // which reaches home where the title goes back to the congregation name.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        assertEquals("Example Congregation", activity.getTitle().toString());
    }

    @Test
    public void handleLinkOpensEachTarget() throws Exception {
        MainActivity activity = start(AppRun.congregationData());
        // The base ends in a slash, since paths are appended to it directly.
        String base = server.baseUrl();

        activity.handleLink("contact");
        assertTrue(activity.getCurrentFragment() instanceof ContactUsFragment);
        activity.handleLink("donate");
        assertTrue(activity.getCurrentFragment() instanceof DonateFragment);
        activity.handleLink("zmanim");
        assertTrue(activity.getCurrentFragment() instanceof ZmanimFragment);
        activity.handleLink("myaccount");
        assertEquals(base + "members/my-account.php", url(activity));
        activity.handleLink("calendar");
        assertEquals(base + "cal.php?view=week", url(activity));
        activity.handleLink("otherapps");
        // The other-apps page is a fixed address and does not come from the server base.
        assertEquals("http://www.developer.example/android.php#jewish", url(activity));
        activity.handleLink("sponsor");
        // The sponsor link opens the settings' website inside the app.
        assertEquals("https://www.congregation.example/", url(activity));
        activity.handleLink("https://www.congregation.example/events.php");
        assertEquals("https://www.congregation.example/events.php", url(activity));

        activity.handleLink("seemore");
        assertTrue(drawerOpen(activity));

        activity.handleLink("share");
        // Share text is the name followed by the base URL plus "getapp".
        assertEquals("Check out Example Congregation's mobile app! " + base + "getapp", started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void footerLinksOpenTheirTargets() throws Exception {
        MainActivity activity = start(AppRun.congregationData());
        // The powered-by image opens an outside browser, while the sponsor line opens a page
        // inside the app; back returns home before the next click.
        activity.findViewById(R.id.ivPoweredByLorlaZo).performClick();
        assertEquals("https://www.app-maker.example/", started().getDataString());
        activity.findViewById(R.id.tvShareAlt).performClick();
        assertEquals(Intent.ACTION_SEND, started().getAction());
        activity.findViewById(R.id.tvSponsor).performClick();
        assertEquals("https://www.congregation.example/", url(activity));
        activity.onBackPressed();
        activity.findViewById(R.id.tvOtherJewishApps).performClick();
        assertEquals("http://www.developer.example/android.php#jewish", url(activity));
    }

    @Test
    public void sponsorWithNoAddressDoesNothing() throws Exception {
        JSONObject data = new JSONObject(AppRun.congregationData());
        // With an empty website the sponsor link opens nothing and the home screen stays.
        data.getJSONObject("settings").put("website", "");
        MainActivity activity = start(data.toString());
        activity.handleLink("sponsor");
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void offlineSiddurOpensTheShippedPdfAndWebPagesAreRefused() throws Exception {
        MainActivity activity = start(AppRun.congregationData());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device goes offline only after the load, so the data is already in place.
        shadowOf(cm).setActiveNetworkInfo(null);

        // A web page is refused offline; the home screen stays and a dialog explains why.
        activity.handleLink("https://www.congregation.example/events.php");
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        assertEquals("Please check your internet connection and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Even offline, the siddur address opens the PDF shipped with the app through a view
        // intent, and the copied file is not empty.
        activity.handleLink("http://www.congregation.example/siddur.html");
        Intent view = started();
        assertEquals("application/pdf", view.getType());
        assertTrue(new File(view.getData().getPath()).length() > 0);

        // With checkActivities on, an intent that no app handles fails to start, which brings up
        // the no-PDF toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.handleLink("http://www.congregation.example/siddur.html");
        assertEquals("No applications found to open PDF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerLeavesOutWebsiteAndIndentsChildren() throws Exception {
        MyApplication app = MyApplication.get(RuntimeEnvironment.getApplication());
        // Puts a Website item ahead of the first two app items to show that such an item gets no
        // drawer row; the other titles checked come from the more-menu data.
        app.menuItems = new MenuItem2[]{new MenuItem2("Website", "website", "seemore"), app.menuItems[0], app.menuItems[1]};
        MainActivity activity = start(AppRun.congregationData());
        ListView list = drawerList(activity);

        assertEquals(-1, rowOf(list, "Website"));
        assertTrue(rowOf(list, "Contact Us") >= 0);
        int padding = list.getChildAt(rowOf(list, "Our Rabbi")).getPaddingLeft();
        assertTrue(padding > list.getChildAt(rowOf(list, "About Us")).getPaddingLeft());
        // The Donate row shows a visible "$" overlay on its icon.
        TextView donateLabel = (TextView) list.getChildAt(rowOf(list, "Donate")).findViewById(R.id.tvIconOverlay);
        assertEquals(View.VISIBLE + " $", donateLabel.getVisibility() + " " + donateLabel.getText());

        // a tap on the footer beside its image is no row's tap
        View footer = list.getChildAt(list.getChildCount() - 1);
        // The touch lands 4px from the footer's top and left edges, beside its image.
        float y = footer.getTop() + 4;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50ms apart form a tap; the one-second idle lets any
        // resulting click run.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 4, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void badMoreMenuJsonKeepsAppItemsAndFooter() throws Exception {
        JSONObject data = new JSONObject(AppRun.congregationData());
        // The more-menu value is not valid JSON, so that section is left out while the app's own
        // items and the footer remain.
        data.getJSONObject("settings").put("moreMenuJson", "not json");
        ListView list = drawerList(start(data.toString()));

        assertEquals(-1, rowOf(list, "MORE PAGES"));
        // The adapter's count includes the footer view, hence the minus one.
        assertEquals(MyApplication.get(list.getContext()).menuItems.length, list.getAdapter().getCount() - 1);
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void deepLinksOpenOverHttpOrOutside() throws Exception {
        server = AppRun.startServer(AppRun.congregationData());
        MyApplication.get(RuntimeEnvironment.getApplication()).config.baseUrl = server.baseUrl();
        // The custom scheme is opened inside the app as http with the same host and path.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lorlazo://www.congregation.example/events.php"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();

        assertEquals("http://www.congregation.example/events.php", url(activity));
        // Back from a deep-linked page returns home instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        assertFalse(activity.isFinishing());

        // A link to another host is not opened inside the app; it goes out in a view intent with
        // the same address.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x"))).setup();
        assertEquals("https://elsewhere.example/x", started().getDataString());
    }
}
