/*
 * Finds the device location through the fused provider of Google Play services, or through the
 * platform LocationManager when that client cannot connect. Each fix, any reverse-geocoded
 * addresses and a search state go to a single listener. startSearch checks permissions, connects
 * the client and arms a timeout; onConnected or onConnectionFailed then starts updates and at once
 * delivers the best known fix. Every fix passes through updateLocation, which keeps the better
 * fix, may run a background task for addresses and elevation, and ends in notifyListener.
 * notifyListener stores the fix in default shared preferences as JSON, and loadLastLocation reads
 * it back as a fallback fix.
 */
package com.zenrirex.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zenrirex.json.JsonWrapper;
import com.zenrirex.rblibv2.location.R;
import com.zenrirex.util.BundleUtils;
import com.zenrirex.util.CompatAsyncTask;
import com.zenrirex.util.StreamUtils;
import com.zenrirex.util.Logger;
import com.zenrirex.util.Utils;

import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Pairs a stored fix with its stored address, as rebuilt by loadLastLocation; address is null
     * when no address was saved or it could not be parsed.
     */
    public static class LocationResult {
        public final Location location;
        public final Address address;

        LocationResult(Location location, Address address) {
            this.location = location;
            this.address = address;
        }
    }

    /**
     * Latest address and elevation task; runResolveTask cancels it before starting a new one.
     */
    private AsyncTask<Location, Void, Void> resolveTask;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Handler timeoutHandler;
    /**
     * Cleared by stopSearch, so the next startSearch builds a new client and request through
     * initClient.
     */
    private boolean initialized;
    private boolean usePassiveProvider, requireAltitude, geocodeEnabled, gpsOnly;
    private SearchState state;
    /**
     * Milliseconds before a SEARCHING state turns into FAILED; -1 means no timeout is armed.
     */
    private long timeoutMillis;
    /**
     * permissionRequested is set once the system prompt has been shown; permissionDialogShown
     * blocks a second explanatory dialog until it is reset by a permission result, by a delivered
     * fix or by a reset request.
     */
    private boolean permissionRequested, permissionDialogShown;
    private int permissionRequestCode;
    /**
     * Set only while platform LocationManager updates are running; findLastLocation also uses it
     * to decide whether to ask the platform for its last known fix.
     */
    private android.location.LocationListener platformListener;

    /**
     * Best fix so far, chosen by isBetterLocation; onResolved may add an altitude to it in place.
     */
    private Location lastLocation;
    /**
     * Addresses for lastLocation; they are cleared whenever lastLocation is replaced, which makes
     * updateLocation geocode again.
     */
    private List<Address> addresses;
    /**
     * True when the latest fix came from a stored or last-known source rather than a live update;
     * cached fixes never set the state to SUCCESS.
     */
    private boolean cachedResult;

    private final Context context;
    /**
     * Held weakly so that a finished activity can be collected; when it is gone, connection errors
     * are resolved through a pending intent instead of a dialog.
     */
    private final WeakReference<Activity> activityRef;
    private LocationResultListener resultListener;
    private LocationRequestModifier requestModifier;

    public SearchState getState() {
        return state;
    }

    /**
     * Uses the context itself as the activity when it is one, so connection errors can show a
     * dialog.
     */
    public LocationHelper(@NonNull Context context) {
        this(context, context instanceof Activity ? ((Activity)context) : null);
    }

    public LocationHelper(@NonNull Context context, @Nullable Activity activity) {
        // Only the application context is kept, so the helper does not hold on to a short-lived
        // context.
        this.context = context.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);
        state = SearchState.STOPPED;
        // Defaults: no geocoding, altitude not required, passive provider allowed, any provider,
        // and a 60 second timeout.
        setGeocodeEnabled(false);
        setRequireAltitude(false);
        setUsePassiveProvider(true);
        setGpsOnly(false);
        setTimeout(60);
    }

    public LocationHelper setGeocodeEnabled(boolean geocodeEnabled) {
        this.geocodeEnabled = geocodeEnabled;
        return this;
    }

    public LocationHelper setRequireAltitude(boolean requireAltitude) {
        this.requireAltitude = requireAltitude;
        return this;
    }

    public LocationHelper setUsePassiveProvider(boolean usePassiveProvider) {
        this.usePassiveProvider = usePassiveProvider;
        return this;
    }

    /**
     * Converts seconds to milliseconds, so 60 gives 60000; null, zero or a negative value gives
     * -1, which turns the timeout off at the next startSearch.
     */
    public LocationHelper setTimeout(Integer timeoutSeconds) {
        if(timeoutSeconds == null || timeoutSeconds <= 0){
            timeoutMillis = -1;
        }else{
            timeoutMillis = TimeUnit.SECONDS.toMillis(timeoutSeconds);
        }
        return this;
    }

    public LocationHelper setResultListener(LocationResultListener listener){
        this.resultListener = listener;
        return this;
    }

    public LocationHelper setGpsOnly(boolean gpsOnly) {
        this.gpsOnly = gpsOnly;
        return this;
    }

    /**
     * Stops and, only if a search was running, starts again, so a new client picks up a newly
     * granted permission or a resolved services error.
     */
    public void restart(){
        final SearchState oldState = state;
        final boolean searching = (oldState != SearchState.STOPPED);
        stopSearch();
        if(searching){
            startSearch();
        }
        // The listener hears only about a real change of state, for example SEARCHING before and
        // FAILED after when the permission is still missing.
        if(this.state != oldState){
            notifyListener();
        }
    }

    /**
     * Lets a caller adjust the default request; the value it returns replaces the request.
     */
    public interface LocationRequestModifier{
        LocationRequest modifyRequest(LocationRequest request);
    }

    public enum SearchState {
        STOPPED,
        FAILED,
        SEARCHING,
        SUCCESS
    }

    public interface LocationResultListener{
        /**
         * Called for each result; location and addresses may be null, and isCachedResult tells the
         * caller that the fix did not come from a live update.
         */
        void onLocationResult(Location location, List<Address> addresses, SearchState state, boolean isCachedResult);
    }

    private void initClient() {
        // Balanced priority, 5 s interval, 1 s fastest interval and 10 m minimum displacement are
        // the defaults; the platform fallback reuses the fastest interval and displacement.
        state = SearchState.STOPPED;
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        locationRequest.setInterval(5 * 1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setSmallestDisplacement(10);

        // The modifier runs before the high-accuracy check, so a preferred high accuracy wins over
        // the priority the modifier chose.
        if(requestModifier != null){
            locationRequest = requestModifier.modifyRequest(locationRequest);
        }

        if(Utils.isHighAccuracyPreferred()){
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        initialized = true;
    }

    public void startSearch(){
        if(!initialized)
            initClient();
        // A search already running, failed or finished is left as is; stopSearch or restart must
        // reset the state to STOPPED first.
        if(state != SearchState.STOPPED){
            Logger.warn("RBLocationHelper", "startSearch called from state: " + state);
            return;
        }

        boolean hasPermissions = true;
        // Runtime checks exist only from Marshmallow on; earlier systems grant manifest
        // permissions at install time. Both coarse and fine are required.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                hasPermissions = false;
            }
        }
        if(!hasPermissions){
            // Without permission fail still delivers any stored or platform fix, marked as cached
            // and with the state FAILED.
            fail();
            return;
        }

        state = SearchState.SEARCHING;
        apiClient.connect();

        // Connection goes ahead, but with no usable provider the caller is told at once that the
        // search failed.
        if(isLocationDisabled()){
            state = SearchState.FAILED;
            notifyListener();
        }

        // new Handler binds to the calling thread's Looper, so startSearch must run on a thread
        // that has one. Any earlier pending timeout is removed so that only one is live.
        if(timeoutMillis > 0) {
            if (timeoutHandler == null) {
                timeoutHandler = new Handler();
            } else {
                timeoutHandler.removeCallbacksAndMessages(null);
            }

            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSearchTimeout();
                }
            }, timeoutMillis);
        }else if(timeoutHandler != null){
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    public void stopSearch() {
        // The state is set first, so a pending timeout or a late callback sees STOPPED.
        state = SearchState.STOPPED;

        if(timeoutHandler != null)
            timeoutHandler.removeCallbacksAndMessages(null);

        if(apiClient != null) {
            try{
                // Updates are removed only while connected, because the fused API needs a
                // connected client for that call.
                if(apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                }
                apiClient.disconnect();
            }catch(SecurityException e){
                Logger.error("RBLocationHelper", e);
            }catch(Exception e){
                Logger.error("RBLocationHelper", e);
            }
        }
        stopPlatformUpdates();
        // Dropping the client and the initialized flag makes the next startSearch build a fresh
        // client and request.
        apiClient = null;
        initialized = false;
    }

    /**
     * Falls back to findLastLocation without force, which may ask the live client, stored data and
     * the platform in that order.
     */
    public Location getLastLocation(){
        if(lastLocation != null)
            return lastLocation;
        return findLastLocation(false);
    }

    public List<Address> getAddresses(){
        return addresses;
    }

    public boolean isLocationDisabled(){
        return areProvidersDisabled(context);
    }

    /**
     * Disabled means no LocationManager, no enabled provider, or only the passive provider, which
     * just listens to fixes requested by others.
     */
    public static boolean areProvidersDisabled(Context context){
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm != null ? lm.getProviders(true) : null;
        return providers == null || providers.size() == 0 || (providers.size() == 1 && providers.get(0).equals(LocationManager.PASSIVE_PROVIDER));
    }

    public void requestLocationPermission(final Activity activity, int requestCode){
        requestLocationPermissionReset(activity, requestCode, false);
    }

    /**
     * reset clears both flags so that the system prompt can be shown again. requestCode is stored
     * so that onPermissionResult can match the answer.
     */
    public void requestLocationPermissionReset(final Activity activity, int requestCode, boolean reset){
        if(reset) {
            permissionRequested = false;
            permissionDialogShown = false;
        }
        permissionRequestCode = requestCode;

        boolean hasPermissions = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                hasPermissions = false;
            }
        }

        // First call while denied shows the system prompt; a later call while still denied shows
        // an explanatory dialog once, until permissionDialogShown is cleared again.
        if(!hasPermissions) {
            if (!permissionRequested) {
                permissionRequested = true;
                permissionDialogShown = true;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            } else if (!permissionDialogShown) {
                permissionDialogShown = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.error)
                                .setMessage(R.string.error_location_permission_denied)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                });
            }
        }else{
            // With permission granted but every real provider off, a dialog asks the user once to
            // turn location on.
            if(!permissionDialogShown && isLocationDisabled()){
               permissionDialogShown = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.error)
                                .setMessage(R.string.error_location_providers_disabled)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Only the first grant result is checked, which is the coarse permission in the order
     * requested above; a grant restarts a running search.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode == permissionRequestCode){
            permissionDialogShown = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.debug("RBLocationHelper", "Location permission granted");
                restart();
            } else Logger.debug("RBLocationHelper", "Location permission denied");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 9000 is the request code passed with the Play services resolution dialog and pending
            // intent below; a successful resolution restarts the search.
            case 9000:
                if (resultCode == Activity.RESULT_OK) {
                    restart();
                }
                break;
        }
    }
    
    /**
     * Fires only while still SEARCHING, so a search that already succeeded, failed or stopped is
     * not overwritten.
     */
    private void onSearchTimeout() {
        if(state == SearchState.SEARCHING) {
            state = SearchState.FAILED;
            notifyListener();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if(apiClient == null){
            startPlatformUpdates();
            return;
        }
        // Platform updates from an earlier failed connection are stopped so that the two sources
        // do not both feed updateLocation.
        stopPlatformUpdates();

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            // Delivers the best known fix at once, as a cached result, so the caller need not wait
            // for the first live update.
            deliverBestLocation(false);
        }catch(SecurityException e){
            fail();
            Logger.error(e);
        }catch(Exception e){
            fail();
            Logger.error(e);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Resolvable errors show the services dialog when an activity is still alive, or send the
        // resolution intent otherwise; its result comes back to onActivityResult under the same
        // code.
        if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode())) {
            if(activityRef.get() != null) {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activityRef.get(), connectionResult.getErrorCode(), 9000);
                if(errorDialog != null)
                    errorDialog.show();
            }else{
                PendingIntent pendingIntent = GoogleApiAvailability.getInstance().getErrorResolutionPendingIntent(context, connectionResult.getErrorCode(), 9000);
                if(pendingIntent != null){
                    try {
                        pendingIntent.send();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        }

        // The platform fallback starts whether or not the error could be resolved.
        startPlatformUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    private void startPlatformUpdates(){
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            String bestProvider;
            // gpsOnly forces the GPS provider; otherwise fine accuracy is asked for only when the
            // request priority is high accuracy, for example after the high-accuracy preference
            // applied in initClient.
            if(gpsOnly){
                bestProvider = LocationManager.GPS_PROVIDER;
            }else {
                Criteria bestCriteria = new Criteria();
                if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                    bestCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                } else {
                    bestCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
                }
                // getBestProvider with enabledOnly true returns only an enabled provider, or null
                // when none matches, in which case no updates are requested.
                bestProvider = lm != null ? lm.getBestProvider(bestCriteria, true) : null;
            }

            // Forwards platform fixes into the same onLocationChanged path as fused fixes; the
            // other callbacks are left empty.
            platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    LocationHelper.this.onLocationChanged(location);
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                @Override
                public void onProviderEnabled(String provider) {
                }
                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            if (lm != null && bestProvider != null)
                lm.requestLocationUpdates(bestProvider, locationRequest.getFastestInterval(), locationRequest.getSmallestDisplacement(), platformListener);

            // Reports a known fix right away, as with the fused client in onConnected.
            deliverBestLocation(false);

        }catch(SecurityException e){
            fail();
            Logger.error("RBLocationHelper", e);
        }catch(Exception e){
            fail();
            Logger.error("RBLocationHelper", e);
        }
    }

    private void stopPlatformUpdates(){
        if(platformListener != null){
            try {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if(lm != null)
                    lm.removeUpdates(platformListener);
            }catch(SecurityException e){
                Logger.error("RBLocationHelper", e);
            }catch(Exception e){
                Logger.error("RBLocationHelper", e);
            }
            // Cleared even when removal threw, so findLastLocation no longer treats the platform
            // listener as active.
            platformListener = null;
        }
    }

    /**
     * Marks the search failed, then delivers whatever stored or platform fix exists; with none,
     * the listener is still told, with a null location.
     */
    private void fail(){
        state = SearchState.FAILED;
        deliverBestLocation(true);
    }

    private void deliverBestLocation(boolean forceFail){
        // When nothing new is found, the fix kept in memory is delivered again as a cached result.
        Location location = findLastLocation(forceFail);
        if(location == null && lastLocation != null)
            location = lastLocation;
        // Without forceFail and with no fix at all, nothing is reported and the search keeps
        // waiting for live updates.
        if(location != null || forceFail) {
            updateLocation(location, true);
        }
    }

    private Location findLastLocation(boolean forceFail){
        boolean platformUsed = false;
        Location location = null;

        // forceFail skips the fused client and the early platform lookup and goes straight to the
        // stored fix.
        if(!forceFail && apiClient != null && apiClient.isConnected()){
            try {
                location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }catch(SecurityException e){
                Logger.error(e);
            }catch(Exception e){
                Logger.error(e);
            }
        }

        if(!forceFail && location == null && platformListener != null) {
            platformUsed = true;
            location = getPlatformLastLocation();
        }

        // The stored fix from preferences is the fallback after the live sources; the platform is
        // asked last only if it was not asked above.
        if(location == null){
            LocationResult lastLocation = loadLastLocation(context);
            if(lastLocation != null)
                location = lastLocation.location;
        }

        if(location == null && !platformUsed)
            location = getPlatformLastLocation();

        return location;
    }

    private Location getPlatformLastLocation(){
        Location location = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                // GPS is asked first, then network, then passive when usePassiveProvider allows
                // it; each returns null when it has no fix.
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null)
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location == null && (usePassiveProvider))
                    location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        }catch(SecurityException e){
            Logger.error(e);
        }catch(Exception e){
            Logger.error(e);
        }
        return location;
    }

    @Override
    public final void onLocationChanged(Location location) {
        updateLocation(location, false);
    }

    /**
     * Entry point for live fixes (isCachedResult false) and for fixes found by deliverBestLocation
     * (true); a cached fix never changes the state to SUCCESS or FAILED.
     */
    public final void updateLocation(Location location, boolean isCachedResult){
        // A null live fix means failure; a null cached fix only tells the listener, leaving the
        // state as it is.
        if(location == null){
            if(!isCachedResult)
                state = SearchState.FAILED;
            notifyListener();
            return;
        }
        // A fix at exactly 0,0 is dropped with no notification.
        if(location.getLatitude() == 0d && location.getLongitude() == 0d)
            return;

        // A worse fix is ignored for storage, but the steps below still run for the kept fix, so
        // the listener is told again.
        if(lastLocation == null || isBetterLocation(lastLocation, location)){
            lastLocation = location;
            addresses = null;
        }

        // Background work is needed when geocoding is on and there are no addresses yet, or
        // altitude is required and missing. Offline, the listener is told at once without them.
        boolean updateLocationAsync = (geocodeEnabled && addresses == null) || (requireAltitude && !lastLocation.hasAltitude());
        cachedResult = isCachedResult;
        // A delivered fix lets the explanatory permission dialogs be shown again on a later
        // request.
        permissionDialogShown = false;

        if(updateLocationAsync && Utils.isOnline(context))
            runResolveTask();
        else{
            if(!cachedResult)
                state = SearchState.SUCCESS;
            notifyListener();
        }
    }

    /**
     * Reverse-geocodes a fix and fetches its elevation off the main thread. The helper is held
     * weakly, so a collected helper ends the task without a result.
     */
    private static class ResolveTask extends CompatAsyncTask<Location, Void, Void> {
        private WeakReference<LocationHelper> helperRef;
        private boolean geocode, elevationEnabled;
        private List<Address> addresses;
        private Double elevation;

        public ResolveTask(LocationHelper helper, boolean geocode, boolean elevationEnabled) {
            this.geocode = geocode;
            this.elevationEnabled = elevationEnabled;
            this.helperRef = new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Location... params) {
            LocationHelper helper = helperRef.get();
            if(isCancelled() || helper == null)
                return null;

            Location location = params[0];

            if(geocode)
                addresses = reverseGeocode(helper.context, location, false);

            // Checked between the two network steps so that a task cancelled by runResolveTask
            // skips the elevation request.
            if(isCancelled())
                return null;

            if(elevationEnabled && !location.hasAltitude()){
                elevation = requestElevation(location);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            LocationHelper helper = helperRef.get();
            // A cancelled task or a collected helper delivers nothing, so only the latest task
            // updates the helper.
            if(isCancelled() || helper == null)
                return;

            helper.onResolved(addresses, elevation);
        }

        /**
         * Asks the elevation web service for the point in XML and returns the value of the first
         * elevation element, or null on any failure or when the element is missing.
         */
        private Double requestElevation(Location location){
            Double elevation = null;
            Reader content = null;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://maps.googleapis.com/maps/api/elevation/xml?locations=" + String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()) + "&sensor=true")
                        .build();
                Response response = client.newCall(request).execute();
                ResponseBody responseBody = response.body();
                if(responseBody != null) {
                    content = responseBody.charStream();
                    StringBuilder strContent = new StringBuilder();
                    int ch;
                    while ((ch = content.read()) != -1) {
                        strContent.append((char) ch);
                    }

                    if (strContent.indexOf("<elevation>") != -1)
                        elevation = Double.parseDouble(strContent.substring(strContent.indexOf("<elevation>") + 11, strContent.indexOf("</elevation>")));
                }
            }catch(Exception e){
            }finally{
                StreamUtils.closeQuietly(content);
            }
            return elevation;
        }
    }

    private void runResolveTask(){
        if(resolveTask != null)
            resolveTask.cancel(true);
        // Flags are taken now, so a change to them later does not affect a task already running.
        // The task works on the current lastLocation.
        resolveTask = new ResolveTask(this, geocodeEnabled, requireAltitude).executeCompat(lastLocation);
    }

    /**
     * Addresses are replaced even with null, for example when geocoding found nothing. The
     * elevation is written onto lastLocation.
     */
    private void onResolved(List<Address> addresses, Double elevation){
        this.addresses = addresses;
        if(elevation != null)
            lastLocation.setAltitude(elevation);
        if(!cachedResult)
            state = SearchState.SUCCESS;
        notifyListener();
    }

    private void notifyListener(){
        // Saves the fix when it is a live success, or when nothing has been stored yet, so cached
        // fixes do not overwrite a stored live one.
        if(lastLocation != null && ((!cachedResult && state == SearchState.SUCCESS) || !PreferenceManager.getDefaultSharedPreferences(context).contains(RBActivityHelperLocation_PREF_KEY_LAST_LOC)))
            saveLastLocation();
        if(resultListener != null)
            resultListener.onLocationResult(lastLocation, addresses, state, cachedResult);
    }

    /**
     * Writes the fix, and only the first address, as one JSON string under a single preference
     * key; loadLastLocation reads the same field names back.
     */
    private void saveLastLocation(){
        if(lastLocation == null) return;
        JSONObject obj = new JSONObject();
        try {
            obj.put("provider", lastLocation.getProvider());
            obj.put("accuracy", lastLocation.getAccuracy());
            obj.put("altitude", lastLocation.getAltitude());
            obj.put("bearing", lastLocation.getBearing());
            obj.put("latitude", lastLocation.getLatitude());
            obj.put("longitude", lastLocation.getLongitude());
            obj.put("speed", lastLocation.getSpeed());
            obj.put("time", lastLocation.getTime());

            // Failure to convert the extras is logged and the rest of the fix is still saved.
            try{
                if(lastLocation.getExtras() != null)
                    obj.put("extras", BundleUtils.toJson(lastLocation.getExtras()));
            }catch(Exception e){
                Logger.error("RBLocationHelper", e);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                obj.put("elapsedRealtimeNanos", lastLocation.getElapsedRealtimeNanos());
            }

            if(addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                if (address != null) {
                    try {
                        JSONObject addressObj = new JSONObject();

                        addressObj.put("language", address.getLocale().getLanguage());
                        addressObj.put("country", address.getLocale().getCountry());

                        int count = address.getMaxAddressLineIndex() + 1;
                        addressObj.put("N", count);
                        if (count > 0) {
                            for (int line = 0; line < count; line++) {
                                addressObj.put("address_line_" + line, address.getAddressLine(line));
                            }
                        }
                        addressObj.put("feature_name", address.getFeatureName());
                        addressObj.put("admin_area", address.getAdminArea());
                        addressObj.put("sub_admin_area", address.getSubAdminArea());
                        addressObj.put("locality", address.getLocality());
                        addressObj.put("sub_locality", address.getSubLocality());
                        addressObj.put("thoroughfare", address.getThoroughfare());
                        addressObj.put("sub_thoroughfare", address.getSubThoroughfare());
                        addressObj.put("premises", address.getPremises());
                        addressObj.put("postal_code", address.getPostalCode());
                        addressObj.put("country_code", address.getCountryCode());
                        addressObj.put("country_name", address.getCountryName());
                        addressObj.put("latitude", address.getLatitude());
                        addressObj.put("longitude", address.getLongitude());
                        addressObj.put("phone", address.getPhone());
                        addressObj.put("url", address.getUrl());

                        try {
                            if (address.getExtras() != null)
                                addressObj.put("extras", BundleUtils.toJson(address.getExtras()));
                        } catch (Exception e) {
                            Logger.error("RBLocationHelper", e);
                        }

                        obj.put("address", addressObj);
                    } catch (Exception e) {
                        Logger.error("RBLocationHelper", e);
                    }
                }
            }

            // apply writes in the background, so a read straight after may still see the older
            // value.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(RBActivityHelperLocation_PREF_KEY_LAST_LOC, obj.toString()).apply();
        }catch(Exception e){
            Logger.error("RBLocationHelper", e);
        }
    }

    /**
     * Rebuilds the fix saved by saveLastLocation; returns null when nothing is stored or the
     * top-level JSON cannot be read.
     */
    public static LocationResult loadLastLocation(Context context){
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(RBActivityHelperLocation_PREF_KEY_LAST_LOC, null);
        Location location = null;
        Address address = null;
        if(json != null){
            try{
                JSONObject obj = new JSONObject(json);
                
                JsonWrapper wrapper = new JsonWrapper(obj);
                location = new Location(wrapper.getString("provider"));
                location.setAccuracy(wrapper.getFloat("accuracy", 0f));
                location.setAltitude(wrapper.getDouble("altitude", 0d));
                location.setBearing(wrapper.getFloat("bearing", 0f));
                location.setLatitude(wrapper.getDouble("latitude", 0d));
                location.setLongitude(wrapper.getDouble("longitude", 0d));
                location.setSpeed(wrapper.getFloat("speed", 0f));
                location.setTime(wrapper.getLong("time", 0l));

                try {
                    // Missing or bad extras are logged and the fix is kept without them.
                    location.setExtras(BundleUtils.fromJson(wrapper.getJSONObject("extras")));
                }catch(Exception e){
                    Logger.error("RBLocationHelper", e);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    location.setElapsedRealtimeNanos(wrapper.getLong("elapsedRealtimeNanos"));

                JSONObject addressJson = null;
                // Any failure while reading the address is logged and leaves address null while
                // the fix is still returned.
                try {
                    addressJson = wrapper.getJSONObject("address");
                    if (addressJson != null) {
                        wrapper = new JsonWrapper(addressJson);
                        String language = wrapper.getString("language");
                        String country = wrapper.getString("country");

                        Locale locale;
                        // A country is added to the locale only when it is not empty; language
                        // alone is used otherwise.
                        if(country.length() > 0){
                            locale = new Locale(language, country);
                        }else{
                            locale = new Locale(language);
                        }

                        address = new Address(locale);
                        // N gives the number of address lines written by saveLastLocation; with 0
                        // no line is set.
                        int lines = wrapper.getInt("N");
                        if (lines > 0) {
                            for(int line = 0; line < lines; line++) {
                                address.setAddressLine(line, wrapper.getString("address_line_" + line));
                            }
                        }
                        address.setFeatureName(wrapper.getString("feature_name"));
                        address.setAdminArea(wrapper.getString("admin_area"));
                        address.setSubAdminArea(wrapper.getString("sub_admin_area"));
                        address.setLocality(wrapper.getString("locality"));
                        address.setSubLocality(wrapper.getString("sub_locality"));
                        address.setThoroughfare(wrapper.getString("thoroughfare"));
                        address.setSubThoroughfare(wrapper.getString("sub_thoroughfare"));
                        address.setPremises(wrapper.getString("premises"));
                        address.setPostalCode(wrapper.getString("postal_code"));
                        address.setCountryCode(wrapper.getString("country_code"));
                        address.setCountryName(wrapper.getString("country_name"));
                        address.setLatitude(wrapper.getDouble("latitude"));
                        address.setLongitude(wrapper.getDouble("longitude"));
                        address.setPhone(wrapper.getString("phone"));
                        address.setUrl(wrapper.getString("url"));

                        try {
                            address.setExtras(BundleUtils.fromJson(wrapper.getJSONObject("extras")));
                        }catch(Exception e){
                            Logger.error(e);
                        }
                    }
                }catch(Exception e){
                    Logger.error("RBLocationHelper", e);
                }

            }catch(Exception e){
                Logger.error(e);
                // Any failure in the outer parse discards the partly built fix, so callers get
                // null rather than a half-filled Location.
                location = null;
            }
        }
        return location != null ? new LocationResult(location, address) : null;
    }

    public static List<Address> reverseGeocode(Context context, Location location, boolean require_postal){
        return reverseGeocodeAt(context, location.getLatitude(), location.getLongitude(), require_postal);
    }

    /**
     * Asks the Geocoder for up to 10 addresses at the point; require_postal keeps only those with
     * a postal code. Returns null, never an empty list, when nothing is found or an IOException is
     * thrown.
     */
    public static List<Address> reverseGeocodeAt(Context context, double latitude, double longitude, boolean require_postal){
        List<Address> addresses = null;
        try {
            Geocoder geocoder = new Geocoder(context);
            if (!require_postal) {
                List<Address> addresses_global = geocoder.getFromLocation(latitude, longitude, 10);
                if (addresses_global != null && addresses_global.size() > 0)
                    addresses = addresses_global;
            }else{
                List<Address> addresses_postal = new ArrayList<>();
                List<Address> addresses_global = geocoder.getFromLocation(latitude, longitude, 10);
                for(Address address : addresses_global != null ? addresses_global : new ArrayList<Address>()){
                    if(address.getPostalCode() != null)
                        addresses_postal.add(address);
                }
                if(addresses_postal.size() > 0)
                    addresses = addresses_postal;
            }
        }catch(IOException e){
            Logger.error(e);
        }
        return addresses;
    }

    /**
     * Joins locality, sub-locality, admin area and country code with spaces, skipping null parts.
     * Locality Springfield, admin area IL and country code US give "Springfield IL US". Returns
     * null when every part is empty.
     */
    public static String formatAddress(Address address){
        String locality = address.getLocality();
        String subLocality = address.getSubLocality();
        String countryCode = address.getCountryCode();
        String adminArea = address.getAdminArea();
        // A missing country code falls back to the default locale's country.
        if(countryCode == null)
            countryCode = Locale.getDefault().getCountry();

        String str = "";
        if(locality != null)
            str += locality;

        if(subLocality != null){
            if(str.length() > 0)
                str += " ";
            str += subLocality;
        }

        if(adminArea != null){
            if(str.length() > 0)
                str += " ";
            str += adminArea;
        }

        if(countryCode != null){
            if(str.length() > 0)
                str += " ";
            str += countryCode;
        }

        if(str.length() == 0)
            str = null;
        return str;
    }

    /**
     * Judges a new fix first by age, then by accuracy. A fix more than 120000 ms newer always wins
     * and one more than 120000 ms older always loses.
     */
    private static boolean isBetterLocation(Location current_location, Location new_location) {
        if (current_location == null)
            return true;

        // Check whether the new location fix is newer or older
        long timeDelta = new_location.getTime() - current_location.getTime();
        boolean isSignificantlyNewer = timeDelta > 1000 * 120;
        boolean isSignificantlyOlder = timeDelta < -1000 * 120;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (new_location.getAccuracy() - current_location.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = Utils.stringsEqual(new_location.getProvider(), current_location.getProvider(), true);

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * The one preference key that saveLastLocation writes and that loadLastLocation and
     * notifyListener read.
     */
    private static final String RBActivityHelperLocation_PREF_KEY_LAST_LOC = "RBActivityHelperLocation_PREF_KEY_LAST_LOC";
}
