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
        return new JSONObject(AppRun.congregationData()).put("account", account).toString();
    }

    private void open(String account, String link) throws Exception {
        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = AppRun.startServer(data(account));
        activity = AppRun.launch(server).get();
        AppRun.await(new AppRun.Condition() {
            public boolean holds() {
                return activity.isDataLoaded();
            }
        });
        show(link);
    }

    private void show(String link) {
        activity.handleLink(link);
        webView = (WebView) activity.getCurrentFragment().getView().findViewById(R.id.webView);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void finish() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idle(100);
    }

    private int progress(int percent) {
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, percent);
        return activity.findViewById(R.id.progressBar).getVisibility();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl() + " " + shadowOf(webView).getLastAdditionalHttpHeaders().get("X-SC-APP-ID");
    }

    private boolean tap(String link) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    }

    private String outside(String link) {
        assertTrue(tap(link));
        Intent intent = app().getNextStartedActivity();
        return intent.getAction().replace("android.intent.action.", "") + " " + intent.getDataString();
    }

    private String menu() {
        idle(100);
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.size() == 0 ? "" : menu.getItem(0).getTitle().toString();
    }

    private ShadowDownloadManager.ShadowRequest download(String url, String disposition) {
        if (url != null) {
            shadowOf(webView).getDownloadListener().onDownloadStart(url, "ua", disposition, "application/pdf", 10);
        }
        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        return dm.getRequestCount() == 0 ? null : shadowOf(dm.getRequest(dm.getRequestCount() - 1));
    }

    @Test
    public void loadsWithHeaderMarkerProgressAndTitle() throws Exception {
        open(null, PAGE);
        assertEquals(SITE + "events.php YOUR_APP_ID", loaded());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" SCAPP"));
        assertEquals(View.VISIBLE, progress(40));
        assertEquals(View.GONE, progress(100));
        finish();
        assertEquals(webView.getTitle(), activity.getTitle().toString());
    }

    @Test
    public void linksOpenOutsideOrLoadAgainInPlace() throws Exception {
        open(null, PAGE);
        String agent = webView.getSettings().getUserAgentString();
        assertEquals("VIEW https://play.google.com/x,VIEW https://c.example/a.pdf,DIAL tel:1,VIEW mailto:a@c.example,VIEW sms:1",
                outside("https://play.google.com/x") + "," + outside(SITE + "a.pdf") + "," + outside("tel:1") + ","
                        + outside("mailto:a@c.example") + "," + outside("sms:1"));

        assertTrue(tap("https://accounts.google.com/signin"));
        assertEquals("https://accounts.google.com/signin YOUR_APP_ID", loaded());
        assertEquals("SCAPP", webView.getSettings().getUserAgentString());
        assertTrue(tap(SITE + "rabbi.php"));
        assertEquals(SITE + "rabbi.php YOUR_APP_ID", loaded());
        assertEquals(agent, webView.getSettings().getUserAgentString());
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void downloadWaitsForPermissionThenGoes() throws Exception {
        open(null, PAGE);
        CookieManager.getInstance().setCookie(SITE, "sid=7");
        assertNull(download(SITE + "files/minutes.pdf", "attachment"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        app().grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowDownloadManager.ShadowRequest request = download(null, null);
        assertEquals("minutes.pdf [Pair{Cookie sid=7}] " + DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                request.getTitle() + " " + request.getRequestHeaders() + " " + request.getNotificationVisibility());
        assertTrue(request.getDestination().getPath().endsWith("/Download/minutes.pdf"));
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesAndLogsOut() throws Exception {
        open("member", PAGE);
        finish();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = app().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(webView.getTitle() + " " + PAGE, share.getStringExtra(Intent.EXTRA_TEXT));

        show("myaccount");
        finish();
        CookieManager.getInstance().setCookie(server.baseUrl(), "sid=7");
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertEquals(server.baseUrl() + "logout.php YOUR_APP_ID", loaded());
        finish();
        assertFalse(CookieManager.getInstance().hasCookies());
        idle(1500);
        assertEquals(PAGE, activity.getCurrentFragment().getArguments().getString("ARG_KEY_URL"));
    }

    @Test
    public void signedOutAccountPageIsCheckedAgain() throws Exception {
        open(null, "myaccount");
        // still signed out, then signed in as the server's next answer says
        for (String account : new String[]{null, "member"}) {
            server.setData(data(account));
            shadowOf(webView).pushEntryToHistory("a");
            shadowOf(webView).pushEntryToHistory("b");
            final Object before = activity.cachedData;
            finish();
            AppRun.await(new AppRun.Condition() {
                public boolean holds() {
                    return activity.cachedData != before;
                }
            });
            idle(1500);
            assertEquals(account == null, webView.canGoBack());
        }
        assertEquals("Logout", menu());
    }

    @Test
    public void backWalksHistoryThenLeaves() throws Exception {
        open(null, PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(SITE + "rabbi.php");
        activity.onBackPressed();
        assertEquals(PAGE, webView.getUrl());
        activity.onBackPressed();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void menuIsShareOrLogoutWhenSignedIn() throws Exception {
        open("member", PAGE);
        assertEquals("", menu());
        finish();
        assertEquals("Share", menu());
        show("myaccount");
        finish();
        assertEquals("Logout", menu());
        SessionLoginApi.setAccount(activity, null);
        activity.supportInvalidateOptionsMenu();
        assertEquals("", menu());
    }

    @Test
    public void paymentTemplateKeepsOneQuestionMark() throws Exception {
        open(null, PAGE);
        assertEquals("VIEW https://pay.congregation.example/pay.php?return=" + SITE + "payment.php&id=5&x=1",
                outside(SITE + "payment.php?id=5&x=1"));
        activity.cachedData.settings.paymentUrl = null;
        assertEquals("VIEW " + SITE + "payment.php?id=5", outside(SITE + "payment.php?id=5"));
    }

    @Test
    public void dispositionFileNameWins() throws Exception {
        open(null, PAGE);
        app().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("report.pdf", download(SITE + "get.php?id=3", "inline; filename=report.pdf").getTitle());
    }
}
