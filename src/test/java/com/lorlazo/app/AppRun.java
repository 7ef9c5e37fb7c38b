package com.lorlazo.app;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import congregation.CongregationServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its launcher does, against the congregation's server stand-in.
 */
final class AppRun {

    interface Condition {
        boolean holds();
    }

    static String congregationData() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/server/congregation.json")), StandardCharsets.UTF_8);
    }

    static CongregationServer startServer(String data) throws Exception {
        CongregationServer server = new CongregationServer(0, data);
        server.start();
        return server;
    }

    /**
     * The launcher activity with the app's server setting pointed at the stand-in.
     */
    static ActivityController<MainActivity> launch(CongregationServer server) {
        // without a server, a local port where nothing listens: the load fails at once
        MyApplication.get(org.robolectric.RuntimeEnvironment.getApplication()).config.baseUrl =
                server != null ? server.baseUrl() : "http://127.0.0.1:1/";
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Launches, then waits until the data load has ended: the drawer menu is shown once the
     * loaded or cached data is applied, a dialog when there is none.
     */
    static MainActivity launchAndLoad(CongregationServer server) throws InterruptedException {
        final MainActivity activity = launch(server).get();
        await(new Condition() {
            public boolean holds() {
                return activity.findFragment(com.lorlazo.app5968.R.id.container_leftDrawer) != null
                        || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        return activity;
    }

    /**
     * Runs the main looper until the condition holds, for up to 10 seconds.
     */
    static void await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
