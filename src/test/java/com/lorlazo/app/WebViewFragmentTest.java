/*
 * Robolectric tests that drive MainActivity's web page screen against a local CongregationServer
 * and check what the WebView is asked to load, how links and downloads leave the app, the options
 * menu, back navigation and the account page. Each test starts with open, which grants location,
 * starts the server with congregation data whose account field it sets, launches the activity and
 * shows a link. The @After hook stops that server, so every test must call open. The helpers call
 * the shadow WebView's client callbacks the way a real page load would, then read the resulting
 * state back as short strings.
 */
package com.lorlazo.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lorlazo.app.api.SessionLoginApi;
import com.lorlazo.app5968.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import congregation.CongregationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * Links under SITE are the site's own pages; PAGE is the page most tests open first.
     */
    private static final String SITE = "https://c.example/";
    private static final String PAGE = SITE + "events.php";
    private CongregationServer server;
    private MainActivity activity;
    private WebView webView;

    @After
    public void stopServer() {
        server.stop();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static String data(String account) throws Exception {
        // org.json's put with a null value removes the key, so open(null, ...) serves data with no
        // account field, which the tests treat as signed out.
        return new JSONObject(AppRun.congregationData()).put("account", account).toString();
    }

    private void open(String account, String link) throws Exception {
        // The grant happens before the server starts and the activity launches, so the launch
        // already sees the location permission.
        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = AppRun.startServer(data(account));
        activity = AppRun.launchAndLoad(server);
        show(link);
    }

    // until the server's next answer is in
    private void awaitAnswer(final Object before) throws InterruptedException {
        // Compares by identity rather than equals, so any freshly stored answer ends the wait,
        // even one with the same content as before.
        AppRun.await(new AppRun.Condition() {
            public boolean holds() {
                return activity.cachedData != before;
            }
        });
    }

    private void show(String link) {
        activity.handleLink(link);
        // The view is looked up again after every link, so later helpers act on the WebView that
        // is now on screen.
        webView = (WebView) activity.findViewById(R.id.webView);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void finish() {
        // Reports the last loaded URL as finished, as the WebView would, then idles 100 ms so work
        // posted from that callback (title, menu) has run before the test checks it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idle(100);
    }

    private int progress(int percent) {
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, percent);
        // The test expects VISIBLE for a partial value such as 40 and GONE at 100.
        return activity.findViewById(R.id.progressBar).getVisibility();
    }

    private String loaded() {
        // Joins URL, X-SC-APP-ID header and user agent with spaces, e.g. PAGE + " YOUR_APP_ID
        // <agent> SCAPP", so a single comparison checks all three.
        return shadowOf(webView).getLastLoadedUrl() + " " + shadowOf(webView).getLastAdditionalHttpHeaders().get("X-SC-APP-ID")
                + " " + webView.getSettings().getUserAgentString();
    }

    private boolean tap(String link) {
        // True means the app handled the link itself instead of letting the WebView load it,
        // either by starting another app or by loading it with its own headers.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    }

    private String outside(String link) {
        assertTrue(tap(link));
        Intent in = app().getNextStartedActivity();
        // Shortens the action, so android.intent.action.VIEW becomes "VIEW", followed by the data
        // URI.
        return in.getAction().replace("android.intent.action.", "") + " " + in.getDataString();
    }

    private String menu() {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        // Empty string when no menu item is shown; otherwise only the first item's title.
        return menu.size() == 0 ? "" : menu.getItem(0).getTitle().toString();
    }

    private ShadowDownloadManager.ShadowRequest download(String url, String disposition) {
        if (url != null) {
            // A null url skips the new download and only reads the latest request, which is how
            // the test sees a download queued after a permission grant.
            shadowOf(webView).getDownloadListener().onDownloadStart(url, "ua", disposition, "application/pdf", 1);
        }
        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        // Requests pile up over the test, so the newest is at count - 1; null means nothing has
        // been queued yet.
        return dm.getRequestCount() == 0 ? null : shadowOf(dm.getRequest(dm.getRequestCount() - 1));
    }

    @Test
    public void loadsWithHeaderAndMarker() throws Exception {
        open(null, PAGE);
        // The user agent must end in " SCAPP" after whatever text comes before it, with the app
        // header on the first load.
        assertTrue(loaded().matches(PAGE + " YOUR_APP_ID .* SCAPP"));
        assertEquals(View.VISIBLE + " " + View.GONE, progress(40) + " " + progress(100));
        finish();
        // After onPageFinished the activity title follows the page title.
        assertEquals(webView.getTitle(), activity.getTitle().toString());
    }

    @Test
    public void linksOpenOutsideOrInPlace() throws Exception {
        open(null, PAGE);
        // Keeps " YOUR_APP_ID <agent>" so the in-site reload at the end can be compared with the
        // first load.
        String agent = loaded().replace(PAGE, "");
        // Store links, a PDF under the site and tel/mailto/sms links all go to other apps; tel:
        // uses DIAL, the others VIEW.
        assertEquals("VIEW https://play.google.com/x,VIEW https://c.example/a.pdf,DIAL tel:1,VIEW mailto:a@c.example,VIEW sms:1",
                outside("https://play.google.com/x") + "," + outside(SITE + "a.pdf") + "," + outside("tel:1") + ","
                        + outside("mailto:a@c.example") + "," + outside("sms:1"));

        // with no app for a link, a message instead of a crash
        app().checkActivities(true);
        // With checkActivities on, Robolectric makes startActivity fail when no app resolves; each
        // tap still reports the link as handled.
        assertTrue(tap("tel:1") && tap("mailto:a@c.example") && tap("sms:1"));
        // Only the newest toast is checked, so it names the last link tapped, sms:1.
        assertEquals("No application found to open sms:1", ShadowToast.getTextOfLatestToast());

        assertTrue(tap("https://accounts.google.com/x"));
        // For this sign-in address the page loads inside the view with the header, and the user
        // agent is just "SCAPP".
        assertEquals("https://accounts.google.com/x YOUR_APP_ID SCAPP", loaded());
        assertTrue(tap(PAGE));
        // Tapping the site's own page reloads it in place with the same header and agent as the
        // first load.
        assertEquals(PAGE + agent, loaded());
    }

    @Test
    public void downloadWaitsForPermissionThenGoes() throws Exception {
        open(null, PAGE);
        CookieManager.getInstance().setCookie(SITE, "sid=7");
        // Without storage permission nothing is queued yet and a permission request is made
        // instead.
        assertNull(download(SITE + "minutes.pdf", "attachment"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The shadow grant comes before the callback, so the permission check the activity runs
        // inside it passes.
        app().grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowDownloadManager.ShadowRequest request = download(null, null);
        // The title is the URL's last segment, the site cookie is copied into a Cookie header, and
        // the notification stays after completion.
        assertEquals("minutes.pdf [Pair{Cookie sid=7}] " + DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                request.getTitle() + " " + request.getRequestHeaders() + " " + request.getNotificationVisibility());
        assertTrue(request.getDestination().getPath().endsWith("/Download/minutes.pdf"));
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
        // with permission at once; filename= wins over the guess
        assertEquals("report.pdf", download(SITE + "get?id=3", "inline; filename=report.pdf").getTitle());
        // no Content-Disposition: the name is guessed from the address
        assertEquals("agenda.pdf", download(SITE + "agenda.pdf", null).getTitle());
    }

    @Test
    public void menuSharesAndLogsOut() throws Exception {
        open("member", PAGE);
        finish();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The share goes out as a chooser whose EXTRA_INTENT holds the real intent; its text is
        // the page title, a space and the URL.
        Intent shared = app().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(webView.getTitle() + " " + PAGE, shared.getStringExtra(Intent.EXTRA_TEXT));

        show("myaccount");
        finish();
        CookieManager cookies = CookieManager.getInstance();
        // A cookie is set for the server's address so that clearing it after logout can be seen.
        cookies.setCookie(server.baseUrl(), "sid=7");
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // Logout loads the server's logout.php with the app header.
        assertTrue(loaded().startsWith(server.baseUrl() + "logout.php YOUR_APP_ID"));
        finish();
        assertFalse(cookies.hasCookies());
        // Once 1.5 s have passed, the screen has gone back to the events page.
        idle(1500);
        assertEquals(PAGE, activity.getCurrentFragment().getArguments().get("ARG_KEY_URL"));
    }

    @Test
    public void signedOutAccountPageIsCheckedAgain() throws Exception {
        open(null, "myaccount");
        // signed out still, then signed in
        for (String account : new String[]{null, "member"}) {
            server.setData(data(account));
            // Two history entries let canGoBack show whether the history was cleared after the
            // account check.
            shadowOf(webView).pushEntryToHistory("a");
            shadowOf(webView).pushEntryToHistory("b");
            // Taken before finish, so awaitAnswer waits for the answer triggered by that page load
            // and not an earlier one.
            Object before = activity.cachedData;
            finish();
            awaitAnswer(before);
            idle(1500);
            // Signed out, the history is kept; once the server reports an account, canGoBack is
            // false.
            assertEquals(account == null, webView.canGoBack());
        }
        assertEquals("Logout", menu());
    }

    @Test
    public void backWalksHistoryThenLeaves() throws Exception {
        open(null, PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(SITE + "rabbi.php");
        // The first back steps through WebView history to PAGE; the second leaves for
        // MainFragment.
        activity.onBackPressed();
        assertEquals(PAGE, webView.getUrl());
        activity.onBackPressed();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void whichMenuShows() throws Exception {
        open("member", PAGE);
        // No menu until the page has finished loading.
        assertEquals("", menu());
        finish();
        assertEquals("Share", menu());
        show("myaccount");
        finish();
        assertEquals("Logout", menu());
        SessionLoginApi.setAccount(activity, null);
        // After the account is cleared and the menu rebuilt, neither item is shown.
        activity.supportInvalidateOptionsMenu();
        idle(100);
        assertEquals("", menu());
    }

    @Test
    public void paymentTemplate() throws Exception {
        open(null, PAGE);
        // The payment link is sent out to the pay address, with return set to the site's
        // payment.php and the original query appended with &, e.g. id=5&x=1.
        assertEquals("VIEW https://pay.congregation.example/pay.php?return=" + SITE + "payment.php&id=5&x=1",
                outside(SITE + "payment.php?id=5&x=1"));
    }
}
