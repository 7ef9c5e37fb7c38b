package com.lorlazo.app;

import android.Manifest;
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
import android.webkit.WebViewClient;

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

    private static String data(String account) throws Exception {
        return new JSONObject(AppRun.congregationData()).put("account", account == null ? JSONObject.NULL : account).toString();
    }

    private void open(String data, String link) throws Exception {
        server = AppRun.startServer(data);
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
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private void finish() {
        client().onPageFinished(webView, webView.getUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private String outside(String link) {
        assertTrue(client().shouldOverrideUrlLoading(webView, link));
        Intent intent = started();
        return intent.getAction() + " " + intent.getDataString();
    }

    private String menu() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            items.append(menu.getItem(i).getTitle());
        }
        return items.toString();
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
        open(data(null), SITE + "events.php");

        assertEquals(SITE + "events.php", shadowOf(webView).getLastLoadedUrl());
        assertEquals("YOUR_APP_ID", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-SC-APP-ID"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" SCAPP"));
        View bar = activity.findViewById(R.id.progressBar);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Example Congregation", activity.getTitle().toString());
        finish();
        assertEquals(webView.getTitle(), activity.getTitle().toString());
    }

    @Test
    public void linksOpenOutsideOrLoadAgainInPlace() throws Exception {
        open(data(null), SITE + "events.php");
        String agent = webView.getSettings().getUserAgentString();

        assertEquals("android.intent.action.VIEW https://play.google.com/store/apps/details?id=x",
                outside("https://play.google.com/store/apps/details?id=x"));
        assertEquals("android.intent.action.VIEW " + SITE + "bulletin.pdf", outside(SITE + "bulletin.pdf"));
        assertEquals("android.intent.action.DIAL tel:5550100", outside("tel:5550100"));
        assertEquals("android.intent.action.VIEW mailto:office@congregation.example", outside("mailto:office@congregation.example"));
        assertEquals("android.intent.action.VIEW sms:5550100", outside("sms:5550100"));

        assertTrue(client().shouldOverrideUrlLoading(webView, "https://accounts.google.com/signin"));
        assertEquals("https://accounts.google.com/signin", shadowOf(webView).getLastLoadedUrl());
        assertEquals("SCAPP", webView.getSettings().getUserAgentString());
        assertTrue(client().shouldOverrideUrlLoading(webView, SITE + "rabbi.php"));
        assertEquals(SITE + "rabbi.php", shadowOf(webView).getLastLoadedUrl());
        assertEquals("YOUR_APP_ID", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-SC-APP-ID"));
        assertEquals(agent, webView.getSettings().getUserAgentString());
        assertNull(started());
    }

    @Test
    public void downloadWaitsForStoragePermissionThenGoesWithTheCookies() throws Exception {
        open(data(null), SITE + "events.php");
        CookieManager.getInstance().setCookie(SITE, "sid=7");

        assertNull(download(SITE + "files/minutes.pdf", "attachment"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowDownloadManager.ShadowRequest request = download(null, null);
        assertEquals("minutes.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=7")));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertTrue(request.getDestination().getPath().endsWith("/Download/minutes.pdf"));
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }
}
