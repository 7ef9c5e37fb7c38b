/*
 * Robolectric tests for LocationHelper: search states with cached and live fixes, failing on
 * missing permission, providers off or timeout, saving and reloading the last fix with its
 * address, reverse geocoding and address formatting, the permission dialog sequence, and the rules
 * that decide whether a new fix replaces the old one. Every helper gets a listener that appends
 * its state, plus " cached" for stored results, to heard, and keeps the last location and
 * addresses. setUp turns providers on, empties the shared geocoder results and makes AsyncTask
 * work run inline on the calling thread. Results posted to the main looper therefore arrive only
 * when a test calls idle, so the order of idle calls decides what has been heard.
 */
package com.zenrirex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;
import com.zenrirex.location.LocationHelper.SearchState;
import com.zenrirex.rblibv2.location.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The custom shadow applies to every test here, so any Geocoder the helper builds answers from
 * SharedGeocoder.results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationHelperTest.SharedGeocoder.class)
public class LocationHelperTest {

    /** Robolectric's own geocoder shadow keeps results per instance; the helper makes its own. */
    @Implements(Geocoder.class)
    public static class SharedGeocoder {
        /**
         * Static and shared by all Geocoder instances; setUp replaces it so one test's addresses
         * never reach the next, and a test sets it to null to check null handling.
         */
        static List<Address> results = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Returns the same list whatever the coordinates or max, so any filtering seen in the
            // tests comes from the helper.
            return results;
        }
    }

    /**
     * Coarse and fine location are always granted or denied together.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private Application app;
    private ShadowLocationManager locationManager;
    /**
     * One entry per listener call, in order, e.g. "SEARCHING cached" then "SUCCESS".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Overwritten on each callback, so it always holds the latest result only.
     */
    private Location heardLocation;
    private List<Address> heardAddresses;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers start enabled; tests that need them off switch them explicitly.
        setProviders(true);
        SharedGeocoder.results = new ArrayList<>();
        // A direct executor runs background tasks immediately on the caller, leaving only
        // main-looper posts to be run by idle.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
    }

    private void setProviders(boolean enabled) {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
    }

    private LocationHelper newHelper() {
        return new LocationHelper(app).setResultListener(new LocationHelper.LocationResultListener() {
            @Override
            public void onLocationResult(Location location, List<Address> addresses, SearchState state, boolean isCachedResult) {
                heard.add(state + (isCachedResult ? " cached" : ""));
                heardLocation = location;
                heardAddresses = addresses;
            }
        });
    }

    private static Location fix(String provider, double latitude, double longitude, long time, float accuracy) {
        // Time is in milliseconds and accuracy in metres, the units the better-fix rules compare.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    private static Address address(String locality, String postalCode) {
        Address address = new Address(Locale.US);
        address.setLocality(locality);
        address.setPostalCode(postalCode);
        return address;
    }

    private static void idle() {
        // Runs every main-looper task already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchDeliversCachedThenLiveFixAndFailsWithoutPermission() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A stored network fix at 40.1 with 500 m accuracy serves as the cached result.
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 40.1, -74.1, 1000, 500));
        LocationHelper helper = newHelper();

        helper.startSearch();
        // startSearch sets SEARCHING at once; results come only after the looper runs.
        assertEquals(SearchState.SEARCHING, helper.getState());
        idle();
        // The stored fix is reported as cached while the search is still running.
        assertEquals(Collections.singletonList("SEARCHING cached"), heard);
        assertEquals(40.1, heardLocation.getLatitude(), 0);

        // A newer GPS fix with 10 m accuracy ends the search with SUCCESS.
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.2, -74.2, 5000, 10));
        idle();
        assertEquals("SUCCESS", heard.get(heard.size() - 1));
        assertEquals(40.2, heardLocation.getLatitude(), 0);

        // restart runs the search again and reports the state it changed to
        helper.restart();
        // Reported synchronously, before any idle.
        assertEquals("SEARCHING", heard.get(heard.size() - 1));
        idle();
        helper.stopSearch();
        assertEquals(SearchState.STOPPED, helper.getState());
        // Stopping removes every location listener the search registered.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        // stopped while still connecting: nothing starts afterwards
        helper.startSearch();
        helper.stopSearch();
        idle();
        // Stopped before the looper ran, so the queued start registers nothing.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());

        // without permission the search fails with the stored fix, flagged cached
        shadowOf(app).denyPermissions(PERMISSIONS);
        heard.clear();
        // With permission denied, the new helper reports FAILED synchronously without idle.
        newHelper().startSearch();
        assertEquals(Collections.singletonList("FAILED cached"), heard);
        // The fix handed back is 40.2, the newest one seen, not the older network fix at 40.1.
        assertEquals(40.2, heardLocation.getLatitude(), 0);
    }

    @Test
    public void searchFailsWithProvidersOffOrOnTimeout() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        setProviders(false);
        // With both providers off the search fails at once, with no location to report.
        newHelper().startSearch();
        assertEquals(Collections.singletonList("FAILED"), heard);

        setProviders(true);
        heard.clear();
        // A timeout of 5 fails the search after 5 seconds: at 4 s it is still SEARCHING, at 5 s it
        // is FAILED.
        LocationHelper helper = newHelper().setTimeout(5);
        helper.startSearch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(SearchState.SEARCHING, helper.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("FAILED"), heard);
        // Nothing was stored and no fix arrived, so the failure carries no location.
        assertNull(heardLocation);
    }

    @Test
    public void lastLocationIsSavedWithAddressAndExtrasAndLoadedBack() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Address address = address("Springfield", "12345");
        address.setAddressLine(0, "1 Main St");
        address.setAddressLine(1, "Springfield");
        address.setLatitude(40.5);
        address.setLongitude(-74.5);
        Bundle addressExtras = new Bundle();
        addressExtras.putString("source", "test");
        address.setExtras(addressExtras);
        SharedGeocoder.results = Collections.singletonList(address);

        Location live = fix(LocationManager.GPS_PROVIDER, 40.5, -74.5, 123456789L, 8);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        // 1L << 40 is beyond the int range, so this checks that the long survives saving as a
        // long.
        extras.putLong("big", 1L << 40);
        extras.putDouble("hdop", 1.5);
        extras.putBoolean("fixed", true);
        Bundle nested = new Bundle();
        nested.putString("name", "inner");
        // A nested Bundle checks that saving recurses into inner bundles.
        extras.putBundle("nested", nested);
        live.setExtras(extras);

        // Geocoding on means a successful fix also fetches addresses, and the first one is saved
        // with the location.
        LocationHelper helper = newHelper().setGeocodeEnabled(true);
        helper.startSearch();
        // The search must have registered its listener before the simulated fix is sent.
        idle();
        locationManager.simulateLocation(live);
        idle();
        assertEquals("SUCCESS", heard.get(heard.size() - 1));
        assertEquals("Springfield", heardAddresses.get(0).getLocality());

        // Static, so it reads back only what the successful search persisted, not the helper's
        // memory.
        LocationHelper.LocationResult loaded = LocationHelper.loadLastLocation(app);
        assertEquals(LocationManager.GPS_PROVIDER, loaded.location.getProvider());
        assertEquals(40.5, loaded.location.getLatitude(), 0);
        assertEquals(-74.5, loaded.location.getLongitude(), 0);
        assertEquals(8f, loaded.location.getAccuracy(), 0);
        assertEquals(123456789L, loaded.location.getTime());
        Bundle loadedExtras = loaded.location.getExtras();
        assertEquals(7, loadedExtras.getInt("satellites"));
        assertEquals(1L << 40, loadedExtras.getLong("big"));
        assertEquals(1.5, loadedExtras.getDouble("hdop"), 0);
        assertTrue(loadedExtras.getBoolean("fixed"));
        assertEquals("inner", loadedExtras.getBundle("nested").getString("name"));
        assertEquals("Springfield", loaded.address.getLocality());
        assertEquals("12345", loaded.address.getPostalCode());
        // Two address lines give a max index of 1; the one-line address later gives 0.
        assertEquals(1, loaded.address.getMaxAddressLineIndex());
        assertEquals("1 Main St", loaded.address.getAddressLine(0));
        assertEquals("Springfield", loaded.address.getAddressLine(1));
        assertEquals(Locale.US, loaded.address.getLocale());
        assertEquals("test", loaded.address.getExtras().getString("source"));
        // Fields never set stay null after the round trip.
        assertNull(loaded.address.getThoroughfare());

        Address oneLine = address("Shelbyville", null);
        oneLine.setAddressLine(0, "2 Oak Ave");
        oneLine.setLatitude(41.5);
        oneLine.setLongitude(-75.5);
        SharedGeocoder.results = Collections.singletonList(oneLine);
        newHelper().setGeocodeEnabled(true).startSearch();
        idle();
        // A newer fix at the second address overwrites the saved record.
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.5, -75.5, 123456999L, 5));
        idle();
        loaded = LocationHelper.loadLastLocation(app);
        assertEquals("Shelbyville", loaded.address.getLocality());
        // Index 0 shows the old second address line was not carried over into the new record.
        assertEquals(0, loaded.address.getMaxAddressLineIndex());
        assertEquals("2 Oak Ave", loaded.address.getAddressLine(0));
    }

    @Test
    public void reverseGeocodeKeepsPostalResultsWhenAskedAndFormatsAddresses() {
        Address withPostal = address("Springfield", "12345");
        Address withoutPostal = address("Shelbyville", null);
        SharedGeocoder.results = Arrays.asList(withPostal, withoutPostal);
        Location location = fix(LocationManager.GPS_PROVIDER, 40.5, -74.5, 0, 5);

        // With the postal filter off, every result comes back in geocoder order.
        assertEquals(Arrays.asList(withPostal, withoutPostal), LocationHelper.reverseGeocode(app, location, false));
        // With the filter on, only addresses with a postal code are kept, here just Springfield.
        assertEquals(Collections.singletonList(withPostal), LocationHelper.reverseGeocodeAt(app, 40.5, -74.5, true));
        SharedGeocoder.results = Collections.singletonList(withoutPostal);
        // When filtering leaves nothing, the result is null rather than an empty list.
        assertNull(LocationHelper.reverseGeocodeAt(app, 40.5, -74.5, true));
        SharedGeocoder.results = new ArrayList<>();
        // An empty list and a null geocoder result also both come back as null.
        assertNull(LocationHelper.reverseGeocode(app, location, false));
        SharedGeocoder.results = null;
        assertNull(LocationHelper.reverseGeocode(app, location, false));
        assertNull(LocationHelper.reverseGeocodeAt(app, 40.5, -74.5, true));

        Address full = address("Springfield", null);
        full.setSubLocality("Downtown");
        full.setAdminArea("IL");
        full.setCountryCode("US");
        // Locality, sub-locality, admin area and country code, joined with single spaces in that
        // order.
        assertEquals("Springfield Downtown IL US", LocationHelper.formatAddress(full));
        withoutPostal.setAdminArea("IL");
        Locale saved = Locale.getDefault();
        try {
            // a missing country code comes from the device locale
            Locale.setDefault(Locale.US);
            // With no country code on the address, the US default locale supplies "US".
            assertEquals("Shelbyville IL US", LocationHelper.formatAddress(withoutPostal));
            Locale.setDefault(Locale.ENGLISH);
            // An address with no fields, under a locale with no country, formats to null.
            assertNull(LocationHelper.formatAddress(new Address(Locale.ENGLISH)));
        } finally {
            // The default locale is JVM-wide, so it is restored even if an assertion fails.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void permissionSequenceAsksThenExplainsOnceAndRestartsOnGrant() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme must be set before setup, as AppCompat activities need it during
        // creation.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        AppCompatActivity activity = controller.setup().get();
        LocationHelper helper = newHelper();
        helper.startSearch();
        // No permission has been granted in this test, so the search fails at once.
        assertEquals(SearchState.FAILED, helper.getState());

        helper.requestLocationPermission(activity, 7);
        // The request carries the caller's code, 7, which onPermissionResult matches later.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        // the user says no: the next call explains, once
        helper.onPermissionResult(7, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        helper.requestLocationPermission(activity, 7);
        helper.requestLocationPermission(activity, 7);
        // Two calls after a denial show only one explanation dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.error_location_permission_denied), dialogMessage());

        // a dismissed request answers with no results
        helper.onPermissionResult(7, new String[0], new int[0]);
        assertEquals(SearchState.FAILED, helper.getState());

        shadowOf(app).grantPermissions(PERMISSIONS);
        heard.clear();
        helper.onPermissionResult(7, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A grant restarts the search, which reports SEARCHING straight away.
        assertEquals(Collections.singletonList("SEARCHING"), heard);

        setProviders(false);
        helper.requestLocationPermission(activity, 7);
        helper.requestLocationPermission(activity, 7);
        // With providers off, the two calls again add only one dialog, this time about providers.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.error_location_providers_disabled), dialogMessage());
        helper.requestLocationPermissionReset(activity, 7, true);
        // The reset call with true shows a dialog again, the third in all.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    private static String dialogMessage() {
        // Reads the standard message view of the newest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void betterFixRulesAndZeroFixDropped() {
        LocationHelper helper = newHelper();
        String gps = LocationManager.GPS_PROVIDER;
        // Ten minutes in ms, so t - 150000 is still a positive time.
        long t = 10 * 60 * 1000;
        // The first fix is always taken: 50 m at time t.
        helper.updateLocation(fix(gps, 1, 1, t, 50), false);
        // newer and at most 200 m worse: kept only from the same provider
        helper.updateLocation(fix(gps, 2, 2, t + 30000, 80), false);
        helper.updateLocation(fix(LocationManager.NETWORK_PROVIDER, 3, 3, t + 60000, 100), false);
        // The GPS fix 30 s later at 80 m is 30 m worse and kept; the network fix at 100 m is 20 m
        // worse than that but from another provider, so it is dropped.
        assertEquals(2, helper.getLastLocation().getLatitude(), 0);
        // more accurate wins even if a little older; over two minutes older never wins
        helper.updateLocation(fix(LocationManager.NETWORK_PROVIDER, 4, 4, t + 20000, 10), false);
        helper.updateLocation(fix(gps, 5, 5, t - 150000, 1), false);
        // The network fix at 10 m is 10 s older yet more accurate and wins; the GPS fix at t -
        // 150000 is 170 s older than it, past two minutes, and loses despite 1 m accuracy.
        assertEquals(4, helper.getLastLocation().getLatitude(), 0);
        // over two minutes newer always wins, whatever its accuracy
        helper.updateLocation(fix(gps, 6, 6, t + 200000, 2000), false);
        // 180 s newer than the 4,4 fix, so it wins at 2000 m.
        assertEquals(6, helper.getLastLocation().getLatitude(), 0);

        int count = heard.size();
        helper.updateLocation(fix(gps, 0, 0, t + 400000, 1), false);
        assertEquals(6, helper.getLastLocation().getLatitude(), 0);
        // A fix at 0,0 is ignored entirely: the location stays 6 and the listener is not called,
        // though the fix is newer and accurate.
        assertEquals(count, heard.size());
    }
}
