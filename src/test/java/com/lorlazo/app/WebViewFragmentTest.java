package com.lorlazo.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Pair;
import android.view.Menu;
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

    private static final String SITE = "https://www.congregation.example/";
    private CongregationServer server;
    private MainActivity activity;
    private WebView webView;

    @After
    public void stopServer() {
        server.stop();
    }

    private void open(String account, String link) throws Exception {
        server = AppRun.startServer(data(account));
        activity = AppRun.launch(server).get();
        AppRun.await(new AppRun.Condition() {
            public boolean holds() {
                return activity.isDataLoaded();
            }
        });
        answerPermission(PackageManager.PERMISSION_DENIED);
        show(link);
    }

    private static String data(String account) throws Exception {
        return new JSONObject(AppRun.congregationData()).put("account", account == null ? JSONObject.NULL : account).toString();
    }

    // Answers the last permission question the way the system delivers the answer.
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
    }

    private void show(String link) {
        activity.handleLink(link);
        webView = (WebView) activity.getCurrentFragment().getView().findViewById(R.id.webView);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private void finish() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private boolean tap(String link) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    }

    private String outside(String link) {
        assertTrue(tap(link));
        Intent intent = started();
        return intent.getAction().replace("android.intent.action.", "") + " " + intent.getDataString();
    }

    private String menu() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.size() == 0 ? "" : menu.getItem(0).getTitle() + (menu.size() > 1 ? "+" : "");
    }

    private ShadowDownloadManager.ShadowRequest download(String url, String disposition) {
        if (url != null) {
            shadowOf(webView).getDownloadListener().onDownloadStart(url, "ua", disposition, "application/pdf", 10);
        }
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        return dm.getRequestCount() == 0 ? null : shadowOf(dm.getRequest(dm.getRequestCount() - 1));
    }

    @Test
    public void pageLoadsWithHeaderAndMarkerShowsProgressThenItsTitle() throws Exception {
        open(null, SITE + "events.php");
        assertEquals(SITE + "events.php", shadowOf(webView).getLastLoadedUrl());
        assertEquals("YOUR_APP_ID", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-SC-APP-ID"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" SCAPP"));
        View bar = activity.findViewById(R.id.progressBar);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        finish();
        assertEquals(webView.getTitle(), activity.getTitle().toString());
    }

    @Test
    public void linksOpenOutsideOrLoadAgainInPlace() throws Exception {
        open(null, SITE + "events.php");
        String agent = webView.getSettings().getUserAgentString();
        assertEquals("VIEW https://play.google.com/store/apps/details?id=x", outside("https://play.google.com/store/apps/details?id=x"));
        assertEquals("VIEW " + SITE + "bulletin.pdf", outside(SITE + "bulletin.pdf"));
        assertEquals("DIAL tel:5550100", outside("tel:5550100"));
        assertEquals("VIEW mailto:office@congregation.example", outside("mailto:office@congregation.example"));
        assertEquals("VIEW sms:5550100", outside("sms:5550100"));

        assertTrue(tap("https://accounts.google.com/signin"));
        assertEquals("https://accounts.google.com/signin", shadowOf(webView).getLastLoadedUrl());
        assertEquals("SCAPP", webView.getSettings().getUserAgentString());
        assertTrue(tap(SITE + "rabbi.php"));
        assertEquals(SITE + "rabbi.php", shadowOf(webView).getLastLoadedUrl());
        assertEquals("YOUR_APP_ID", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-SC-APP-ID"));
        assertEquals(agent, webView.getSettings().getUserAgentString());
        assertNull(started());
    }

    @Test
    public void downloadWaitsForStoragePermissionThenGoesWithTheCookies() throws Exception {
        open(null, SITE + "events.php");
        CookieManager.getInstance().setCookie(SITE, "sid=7");
        assertNull(download(SITE + "files/minutes.pdf", "attachment"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(PackageManager.PERMISSION_GRANTED);

        ShadowDownloadManager.ShadowRequest request = download(null, null);
        assertEquals("minutes.pdf", request.getTitle());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=7")));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertTrue(request.getDestination().getPath().endsWith("/Download/minutes.pdf"));
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesThePageAndLogsOutOfTheAccountPage() throws Exception {
        open("member", SITE + "events.php");
        finish();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(webView.getTitle() + " " + SITE + "events.php", share.getStringExtra(Intent.EXTRA_TEXT));

        show("myaccount");
        finish();
        CookieManager.getInstance().setCookie(server.baseUrl(), "sid=7");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_logout));
        assertEquals(server.baseUrl() + "logout.php", shadowOf(webView).getLastLoadedUrl());
        finish();
        assertFalse(CookieManager.getInstance().hasCookies());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(SITE + "events.php", ((WebViewFragment) activity.getCurrentFragment()).getArguments().getString("ARG_KEY_URL"));
    }

    @Test
    public void signedOutAccountPageIsCheckedAgainAfterTheDelay() throws Exception {
        open(null, "myaccount");
        shadowOf(webView).pushEntryToHistory(server.baseUrl() + "login.php");
        shadowOf(webView).pushEntryToHistory(server.baseUrl() + "members/my-account.php");
        finishAndRecheck();
        assertTrue(webView.canGoBack());

        server.setData(data("member"));
        finishAndRecheck();
        assertFalse(webView.canGoBack());
        assertEquals("Logout", menu());
    }

    // The page finishes under the loading overlay; the server answers, then the delay passes.
    private void finishAndRecheck() throws InterruptedException {
        final Object before = activity.cachedData;
        finish();
        View loading = activity.findViewById(R.id.loadingOverlay);
        assertEquals(View.VISIBLE, loading.getVisibility());
        AppRun.await(new AppRun.Condition() {
            public boolean holds() {
                return activity.cachedData != before;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void backWalksThePageHistoryThenLeavesTheScreen() throws Exception {
        open(null, SITE + "events.php");
        shadowOf(webView).pushEntryToHistory(SITE + "events.php");
        shadowOf(webView).pushEntryToHistory(SITE + "rabbi.php");
        activity.onBackPressed();
        assertEquals(SITE + "events.php", webView.getUrl());
        assertTrue(activity.getCurrentFragment() instanceof WebViewFragment);
        activity.onBackPressed();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void menuShowsShareOnPagesAndLogoutOnTheAccountPageOnlyWhenSignedIn() throws Exception {
        open("member", SITE + "events.php");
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
    public void paymentLinkGoesThroughTheTemplateKeepingOneQuestionMark() throws Exception {
        open(null, SITE + "events.php");
        assertEquals("VIEW https://pay.congregation.example/pay.php?return=" + SITE + "payment.php&id=5&x=1",
                outside(SITE + "payment.php?id=5&x=1"));
        activity.cachedData.settings.paymentUrl = null;
        assertEquals("VIEW " + SITE + "payment.php?id=5", outside(SITE + "payment.php?id=5"));
    }

    @Test
    public void fileNameFromTheDispositionWinsOverTheGuess() throws Exception {
        open(null, SITE + "events.php");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("report.pdf", download(SITE + "get.php?id=3", "inline; filename=report.pdf").getTitle());
    }
}
