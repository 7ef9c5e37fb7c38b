/*
 * Sets up the congregation app's main activity: crash reporting, a Google Play services check, the
 * drawer and siddur modules, and a center and a left-drawer fragment container. Congregation data
 * comes in when refreshData is called. It installs the security provider, then loadSettings
 * fetches settings from the server and keeps the raw JSON in default shared preferences, falling
 * back to that copy when the request fails. applyCachedData then copies the data into account,
 * location and zmanim preferences and loads the drawer menu. cachedData is the shared state: it is
 * kept across recreation through the saved-instance bundle and read by the link handlers, which
 * send links from menus, footer views and incoming intents to fragments, the browser, a share
 * sheet or a bundled PDF.
 */
package com.lorlazo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.zenrirex.app.BaseActivity;
import com.lorlazo.app.BaseFragment;
import com.zenrirex.app.FragmentOptions;
import com.zenrirex.data.TableHelper;
import com.zenrirex.location.LocationSavedModel;
import com.zenrirex.modules.ActivityModuleActionBarDrawer;
import com.zenrirex.siddurlib.ActivityModuleSiddurLib;
import com.zenrirex.siddurlib.SiddurLibHost;
import com.zenrirex.siddurlib.ZmanimFragment;
import com.zenrirex.siddurlib.db.DbTables;
import com.zenrirex.siddurlib.settings.PrefKeys;
import com.zenrirex.testing.RBAppTestService;
import com.zenrirex.util.AppSetup;
import com.zenrirex.util.DialogUtils;
import com.zenrirex.util.IntentUtils;
import com.zenrirex.util.StreamUtils;
import com.zenrirex.util.Utils;
import com.zenrirex.web.api.ResponseCallback;
import com.zenrirex.web.api.WebResponse;
import com.lorlazo.app.api.ApiModels;
import com.lorlazo.app.api.SessionLoginApi;
import com.lorlazo.app.model.ShulData;
import com.lorlazo.app5968.R;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements SiddurLibHost {

    //MAST: INIT

    public ShulData cachedData;

    /**
     * Drawer controller built in onCreate; its anonymous subclass refuses to open the drawer while
     * busy is true.
     */
    public ActivityModuleActionBarDrawer drawerModule;

    /**
     * A single listener is created in onCreate and can be attached to any footer view; it routes
     * clicks by view id.
     */
    public FooterClickListener footerListener;

    private DrawerLayout drawerLayout;
    private RelativeLayout loadingOverlay;
    private TextView developmentOverlay;

    /**
     * Siddur module handed out through getSiddurModule to the SiddurLibHost side; applyCachedData
     * uses it to select the first saved location.
     */
    private ActivityModuleSiddurLib siddurModule;

    /**
     * Read only by the drawer module's canOpenDrawer; while true, the drawer stays shut.
     */
    private boolean busy;

    private void bindViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        loadingOverlay = (RelativeLayout) findViewById(R.id.loadingOverlay);
        developmentOverlay = (TextView) findViewById(R.id.tv_development_overlay);
    }

    /**
     * Set to true right after the first location permission request, so onStart asks only once per
     * install whatever the user answers.
     */
    private static final String PREF_KEY_ASKED_FOR_LOCATION = "PREF_KEY_ASKED_FOR_LOCATION";
    /**
     * Holds the raw JSON string of the last successful settings response; loadCachedData parses it
     * again when the server cannot be reached.
     */
    private static final String PREF_KEY_DATA_CACHE = "PREF_KEY_DATA_CACHE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container must be set before any fragment is opened, since openFragmentOfClass and
        // openFragment both target it.
        setFragmentContainer(R.id.container_center);

        Fabric.with(this, new Crashlytics());
        AppSetup.init(this, "shulcloudapp", 0, true);

        // Without Play services the method returns before the layout, the modules and the footer
        // listener exist; the dialog shown instead finishes the activity when it is cancelled.
        if (!checkPlayServices()) {
            return;
        }
        applyThemeColor();
        setContentView(R.layout.activity_main);
        bindViews();
        placeholder();

        footerListener = new FooterClickListener();

        this.drawerModule = new ActivityModuleActionBarDrawer(this, this.drawerLayout, R.drawable.drawer_shadow, "Example Congregation") {
            @Override
            protected boolean canOpenDrawer(int id) {
                return !busy;
            }
        };

        String databaseNumber = !"0".equals("0") ? "0" : null;
        this.siddurModule = new ActivityModuleSiddurLib(this, savedInstanceState, null, true, false, false, 1, databaseNumber, null);

        // On recreation, the data saved by onSaveInstanceState under "data" is rebuilt, so the app
        // need not wait for the server again.
        if (savedInstanceState != null && savedInstanceState.containsKey("data")) {
            Bundle data = savedInstanceState.getBundle("data");

            if (data != null)
                this.cachedData = ShulData.fromBundle(ShulData.class, data);
        }

        // Only a fresh start, or a restore without data, opens the main fragment and handles the
        // launching intent; a restore with data relies on the fragments Android restores, so the
        // intent's link is not opened a second time.
        if (savedInstanceState == null || this.cachedData == null) {
            openFragmentOfClass(MainFragment.class, null);

            if (getIntent() != null) {
                handleIntent(getIntent());
            }
        }
    }

    /**
     * Tints the action bar and, on Lollipop and later, the recents-screen entry with the theme's
     * primary color; a null color leaves both at their defaults.
     */
    private void applyThemeColor() {
        Integer primaryColor = MyApplication.get(this).theme.getPrimaryColor();

        if (primaryColor != null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setTaskDescription(new ActivityManager.TaskDescription("Example Congregation", null, primaryColor));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The request is made only when neither fine nor coarse location has been granted; holding
        // either one is enough to skip it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_KEY_ASKED_FOR_LOCATION, false)) {
                // Request code 1 asks for both permissions at once, letting the user grant fine or
                // only coarse.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_KEY_ASKED_FOR_LOCATION, true).apply();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null)
            handleIntent(intent);
    }

    /**
     * Returns true when the intent carried a URL that was acted on. The "uuid" extra, present when
     * a notification opened the app, is reported to the server together with the URL, which may be
     * null.
     */
    private boolean handleIntent(Intent intent) {
        String url = (intent.getData() != null) ? intent.getData().toString() : null;
        String uuidString = (intent.getExtras() != null) ? intent.getStringExtra("uuid") : null;

        if (uuidString != null) {
            SessionLoginApi.notificationOpened(this, uuidString, url).execute(null);
        }

        if (url != null) {
            if (url.startsWith("lorlazo://")) {
                showFragment(R.id.container_center,
                        WebViewFragment.newInstance(url.replace("lorlazo://", "http://")),
                        new FragmentOptions().setParent(MainFragment.class.getName(), null));
            } else {
                IntentUtils.openUrl(this, url);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same "data" key that onCreate reads back.
        if (this.cachedData != null) {
            outState.putBundle("data", this.cachedData.toBundle());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters this context from the test service only when one is running; this happens
        // before super.onDestroy.
        if (RBAppTestService.getInstance() != null) {
            RBAppTestService.unregisterContext(this);
        }

        super.onDestroy();
    }

    /**
     * True only once data exists and its loaded flag is set; data restored or parsed without that
     * flag counts as not loaded.
     */
    public boolean isDataLoaded() {
        return this.cachedData != null && this.cachedData.loaded;
    }

    @Override
    public void onError(WebResponse error) {
        showError(error, false);
    }

    /**
     * Being offline takes priority over the server's error text. When neither is available, a
     * generic unknown-error message is used.
     */
    public void showError(WebResponse error, final boolean closeOnFinish) {
        String title = getString(R.string.error);
        String message;

        if (!Utils.isOnline(this)) {
            message = getString(R.string.no_internet_connection_found);
        } else {
            message = (error != null) ? error.getErrorMessage(this) : null;

            if (message == null) {
                message = getString(R.string.unknown_error);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        // A fatal error shows a dialog that cannot be dismissed by back or outside taps, so OK,
        // which finishes the activity, is the only way out.
        if (closeOnFinish) {
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Whether the member is signed in to the congregation's site, as its server last said.
     */
    public boolean isLoggedIn() {
        return SessionLoginApi.getAccount(this) != null;
    }

    public void showLoading() {
        this.loadingOverlay.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        this.loadingOverlay.setVisibility(View.GONE);
    }

    //FINISH: INIT
    //MAST: PLAY SERVICES

    private boolean checkPlayServices() {
        // Returns false when Play services is missing or unusable, after showing the matching
        // dialog.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            showPlayServicesError(apiAvailability, resultCode);

            return false;
        }

        return true;
    }

    /**
     * Both branches end the activity when their dialog is cancelled. A user-fixable result shows
     * Google's own dialog (request code 0). Any other result shows an install message whose OK
     * button cancels the dialog and so triggers the same finish.
     */
    private void showPlayServicesError(final GoogleApiAvailability apiAvailability, int resultCode) {
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        };

        if (apiAvailability.isUserResolvableError(resultCode)) {
            Dialog errorDialog = apiAvailability.getErrorDialog(this, resultCode, 0);
            errorDialog.setOnCancelListener(cancelListener);

            errorDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.install_google_play));

            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setOnCancelListener(cancelListener);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    //FINISH: PLAY SERVICES
    //MAST: DATA LOAD

    @Override
    public ActivityModuleSiddurLib getSiddurModule() {
        return this.siddurModule;
    }

    public void setLoading(boolean isLoading) {
        if (isLoading)
            showLoading();
        else
            hideLoading();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        setLoading(isLoading);
    }

    @Override
    public void onProgressChanged(boolean isLoading) {
        setLoading(isLoading);
    }

    public void refreshData(final Runnable onFinished) {
        // The security provider is installed (or updated) before any network call, so the settings
        // request goes out over the current provider. On failure, the loading overlay is hidden
        // and the Play services dialog is shown instead of loading.
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                loadSettings(onFinished);
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {
                hideLoading();
                showPlayServicesError(GoogleApiAvailability.getInstance(), errorCode);
            }
        });
    }

    private void loadSettings(final Runnable onFinished) {
        // onFinished runs only when some data could be applied, whether fresh from the server or
        // from the cache; otherwise a fatal error dialog closes the activity.
        SessionLoginApi.fetchSettings(this).execute(new ResponseCallback<ApiModels.LoginResponse>() {

            @Override
            public void onResponse(final ApiModels.LoginResponse apiResult) {
                String dataString;

                // A null result, an error flag or a missing data object all count as failure and
                // fall back to the JSON saved by an earlier success. If no copy was ever saved,
                // cachedData keeps whatever it already held, such as data restored in onCreate.
                if (apiResult == null || apiResult.hasError() || apiResult.getData() == null) {
                    loadCachedData();
                } else {
                    dataString = apiResult.getData().toString();

                    // The raw JSON is stored before it is parsed, so the next offline start can
                    // rebuild the same data.
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString(PREF_KEY_DATA_CACHE, dataString).apply();
                    cachedData = ShulData.fromJson(ShulData.class, apiResult.getData());
                }

                // Null here means neither the server nor the cache gave data, so showError is
                // called with closeOnFinish true.
                if (cachedData == null) {
                    showError(apiResult, true);
                } else {
                    applyCachedData();

                    if (onFinished != null)
                        onFinished.run();
                }
            }
        });
    }

    /**
     * The congregation's data from the last answer that was cached, when there is one.
     */
    public void loadCachedData() {
        // A missing key leaves cachedData unchanged. Malformed JSON is only logged, and cachedData
        // also stays as it was.
        String dataString = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_KEY_DATA_CACHE, null);

        if (dataString != null) {
            try {
                JSONObject dataJson = new JSONObject(dataString);
                cachedData = ShulData.fromJson(ShulData.class, dataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the congregation's data: account, saved location, zmanim preferences, drawer menu.
     */
    public void applyCachedData() {
        // Needs a non-null cachedData with non-null settings; every caller above checks cachedData
        // first.
        SessionLoginApi.setAccount(this, cachedData.account);

        LocationSavedModel location = new LocationSavedModel();

        // The congregation's own place is saved as a fixed, visible, non-automatic location built
        // from the server settings rather than from the device.
        location.type = 1;
        location.isAutomatic = false;
        location.isCurrent = false;
        location.source = 1;
        location.isHidden = false;

        location.name = cachedData.settings.name;
        location.city = cachedData.settings.city;
        location.state = cachedData.settings.state;
        location.zip = cachedData.settings.zip;
        location.country = cachedData.settings.country;
        location.timeZone = cachedData.settings.timeZone;
        location.latitude = Double.valueOf(cachedData.settings.latitude);
        location.longitude = Double.valueOf(cachedData.settings.longitude);
        location.elevation = Double.valueOf(cachedData.settings.elevation);
        location.inIsrael = Utils.areEqual(cachedData.settings.country, "IL");
        // An empty or missing offset becomes 0; otherwise the string is parsed, for example "18"
        // gives 18 minutes.
        location.candleLightingOffset = TextUtils.isEmpty(cachedData.settings.candleLightingOffset) ? 0 : Integer.valueOf(cachedData.settings.candleLightingOffset);

        TableHelper dbLoc = new TableHelper(DbTables.rb_location.getTable());
        dbLoc.save(this, location);

        // The server's "Y" is stored as "0" in the is_ashkenazis preference; any other value,
        // including null, is stored as "1".
        boolean isAshk = Utils.areEqual(cachedData.settings.ashkenaz, "Y");

        PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putString(PrefKeys.key("is_ashkenazis"), isAshk ? "0" : "1").apply();

        // Location 1 is selected only on the first data load; later loads still update the saved
        // location but leave the current selection alone.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("initial_loc_set", false)) {
            siddurModule.selectLocation(1);

            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("initial_loc_set", true).apply();
        }

        if (cachedData.settings.tzaisFormula != null) {
            int formula;

            // The default label shares the getTzais case, so an unknown formula name maps to 1.
            // The stored value is one less than the number chosen here: "getTzais72" gives 9 and
            // is saved as "8", and an unknown name is saved as "0".
            switch (cachedData.settings.tzaisFormula) {
                default:
                case "getTzais":
                    formula = 1;
                    break;
                case "getTzais36":
                    formula = 2;
                    break;
                case "getTzais42":
                    formula = 3;
                    break;
                case "getTzais45":
                    formula = 4;
                    break;
                case "getTzais50":
                    formula = 5;
                    break;
                case "getTzais72":
                    formula = 9;
                    break;
                case "getTzais6":
                    formula = 8;
                    break;
                case "getTzais95":
                    formula = 7;
                    break;
            }

            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString(PrefKeys.key("tzais_formula"), Integer.toString(formula - 1)).apply();
        }

        if (cachedData.settings.alosFormula != null) {
            // "getAlosHashachar" and any unrecognised name both store "1"; only "getAlos72" stores
            // "2".
            int optVal = 1;

            if (cachedData.settings.alosFormula.equals("getAlosHashachar")) {
                optVal = 1;
            } else if (cachedData.settings.alosFormula.equals("getAlos72")) {
                optVal = 2;
            }

            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString(PrefKeys.key("zmanim_formula"), Integer.toString(optVal)).apply();
        }
        if (cachedData.settings.tallisMinutes != null) {
            String tallisMin = cachedData.settings.tallisMinutes;
            int formulaVal;

            // Four fixed minute values map to options 1 to 4. Any other value selects option 5 and
            // also saves the raw minutes, so "90" writes tallis_mins "90" and tallis_formula "5".
            switch (tallisMin) {
                case "0":
                    formulaVal = 1;
                    break;
                case "115":
                    formulaVal = 2;
                    break;
                case "110":
                    formulaVal = 3;
                    break;
                case "100":
                    formulaVal = 4;
                    break;
                default:
                    formulaVal = 5;
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .edit().putString(PrefKeys.key("tallis_mins"), tallisMin).apply();
                    break;
            }

            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString(PrefKeys.key("tallis_formula"), Integer.toString(formulaVal)).apply();
        }

        // A null or "0" offset writes nothing, so an offset stored by an earlier load stays in
        // place; the same holds for havdalah below.
        if (cachedData.settings.candleLightingOffset != null && !Utils.areEqual(cachedData.settings.candleLightingOffset, "0")) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString(PrefKeys.key("candlelighting_offset"), cachedData.settings.candleLightingOffset).apply();
        }

        if (cachedData.settings.havdalahOffset != null && !Utils.areEqual(cachedData.settings.havdalahOffset, "0")) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString(PrefKeys.key("havdalah_offset"), cachedData.settings.havdalahOffset).apply();
        }

        // The first load creates the menu fragment in the left drawer; later loads tell the
        // existing one to rebuild its menu from the new data.
        if (findFragment(R.id.container_leftDrawer) == null) {
            showFragmentOfClass(R.id.container_leftDrawer, MenuFragment.class, null);
        } else {
            ((MenuFragment) findFragment(R.id.container_leftDrawer)).loadMenu();
        }
    }

    //FINISH: DATA LOAD
    //MAST: MISC

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the loading overlay is visible, every menu selection is consumed, so nothing can
        // be opened during a load.
        if (this.loadingOverlay.isShown()) {
            return true;
        }

        // The current fragment gets the first chance to handle the item; only unhandled items
        // reach the activity's default handling.
        if (getCurrentFragment() != null && getCurrentFragment().onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showFragment(@IdRes int container, @Nullable Fragment fragment, @Nullable FragmentOptions options) {
        // Every fragment passed through here that is an AppFragment requiring internet is refused
        // while offline, after an alert; this covers links from handleLink, openFragment and
        // handleIntent.
        if (fragment instanceof AppFragment && ((AppFragment) fragment).requiresInternet()) {
            if (!ensureInternet()) {
                return;
            }
        }

        super.showFragment(container, fragment, options);
    }

    /**
     * Returns true when online. When offline it shows an alert and returns false, so callers can
     * stop.
     */
    public boolean ensureInternet() {
        if (!Utils.isOnline(this)) {
            DialogUtils.showAlert(this, "There has been an error", "Please check your internet connection and try again.", getString(android.R.string.ok));
            return false;
        }

        return true;
    }

    //FINISH: MISC
    //MAST: LINK HANDLE

    private void openSiddurPdf() {
        // Get the file from the assets directory
        AssetManager am = getAssets();
        String fileName = "Shacharit.pdf";

        // Get the destination file to see if it exists
        File file = new File(getExternalFilesDir("Docs"), fileName);

        // The asset is copied into the app's external Docs folder only once; later calls reuse the
        // copy that is already there.
        if (!file.exists()) {
            // Create the input/output streams
            InputStream in = null;
            OutputStream out = null;

            try {
                // Open the input stream
                in = am.open(fileName);

                // Create the output stream
                out = new FileOutputStream(file);

                // Write the file
                StreamUtils.copy(in, out, null);
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
                // a partial copy would be opened every later time
                file.delete();
            } finally {
                // Close the streams
                StreamUtils.closeQuietly(in);
                StreamUtils.closeQuietly(out);
            }
        }

        // Open the PDF
        Intent intentUrl = new Intent(Intent.ACTION_VIEW);

        // The PDF is opened through a file URI with the PDF MIME type. If no app can view it,
        // startActivitySafe shows the given message instead.
        intentUrl.setDataAndType(Uri.fromFile(file), "application/pdf");
        IntentUtils.startActivitySafe(this, intentUrl, "No applications found to open PDF");
    }

    /**
     * Menu and page links are matched exactly against keywords first; "website" and "seemore" both
     * just open the drawer. Next, the siddur page URL opens the bundled PDF, but only when
     * offline. Any other non-null string opens in a web view fragment, and a null url does
     * nothing.
     */
    public void handleLink(String url) {
        if (Utils.areEqual(url, "contact")) {
            openContact();
        } else if (Utils.areEqual(url, "donate")) {
            openDonate();
        } else if (Utils.areEqual(url, "website") || Utils.areEqual(url, "seemore")) {
            openDrawer();
        } else if (Utils.areEqual(url, "myaccount")) {
            openMyAccount();
        } else if (Utils.areEqual(url, "share")) {
            shareApp();
        } else if (Utils.areEqual(url, "zmanim")) {
            openZmanim();
        } else if (Utils.areEqual(url, "calendar")) {
            openCalendar();
        } else if (Utils.areEqual(url, "sponsor")) {
            openSponsorLink();
        } else if (Utils.areEqual(url, "otherapps")) {
            openOtherApps();
        } else if (!Utils.isOnline(this) && "http://www.congregation.example/siddur.html".equals(url)) {
            openSiddurPdf();
        } else if (url != null) {
            openFragment(WebViewFragment.newInstance(url));
        }
    }

    private void openFragment(Fragment fragment) {
        showFragment(R.id.container_center, fragment, null);
    }

    private void openFragmentOfClass(Class<? extends BaseFragment> fragmentClass, Bundle args) {
        showFragmentOfClass(R.id.container_center, fragmentClass, args);
    }

    private void openSponsorLink() {
        // The sponsor URL is preferred; when it is empty, the congregation website is used, and if
        // both are empty nothing opens. Needs cachedData to be loaded.
        String url = !TextUtils.isEmpty(cachedData.settings.sponsorUrl) ? cachedData.settings.sponsorUrl : cachedData.settings.website;

        if (TextUtils.isEmpty(url))
            return;

        openFragment(WebViewFragment.newInstance(url));
    }

    private void openCalendar() {
        openFragment(WebViewFragment.newInstance(MyApplication.get(this).config.baseUrl + "cal.php?view=week"));
    }

    private void openOtherApps() {
        openFragment(WebViewFragment.newInstance("http://www.developer.example/" + "android.php#jewish"));
    }

    private void shareApp() {
        // baseUrl is joined directly with "getapp", so a base URL ending in a slash yields a link
        // such as "…/getapp" after the congregation name.
        String message = String.format("Check out %s's mobile app! %sgetapp", "Example Congregation", MyApplication.get(this).config.baseUrl);
        IntentUtils.share(this, null, message);
    }

    private void openContact() {
        openFragmentOfClass(ContactUsFragment.class, null);
    }

    private void openMyAccount() {
        openFragment(WebViewFragment.newInstance(MyApplication.get(this).config.baseUrl + "members/my-account.php"));
    }

    private void openZmanim() {
        openFragment(ZmanimFragment.newInstance(false));
    }

    private void openDonate() {
        openFragmentOfClass(DonateFragment.class, null);
    }

    @SuppressLint("RtlHardcoded")
    private void openDrawer() {
        this.drawerModule.openDrawer(Gravity.LEFT);
    }

    private void placeholder() {

    }

    @Override
    @NonNull
    public String getScreenName() {
        return "MainActivity";
    }

    /**
     * Inner class so its cases can call the activity's private link handlers; ids not listed are
     * ignored.
     */
    public class FooterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            handleClick(view.getId());
        }

        /**
         * Public so a click can be replayed from an id alone, without a View.
         */
        public void handleClick(int viewId) {
            switch (viewId) {
                case R.id.ivPoweredByLorlaZo:
                    IntentUtils.openUrl(MainActivity.this, "https://www.app-maker.example/");
                    break;
                case R.id.tvShareAlt:
                    MainActivity.this.shareApp();
                    break;
                case R.id.tvOtherJewishApps:
                    MainActivity.this.openOtherApps();
                    break;
                case R.id.tvSponsor:
                    MainActivity.this.openSponsorLink();
                    break;
            }

        }

    }

    //FINISH: LINK HANDLE

}
