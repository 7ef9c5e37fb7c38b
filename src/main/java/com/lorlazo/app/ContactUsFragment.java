/*
 * Shows the organisation's contact details from activity.cachedData.info and a map centred on its
 * stored coordinates. createContentView inflates the layout and starts the MapView. onViewLoaded
 * then fills or hides the text rows, wires one shared click listener to the phone, email, website
 * and directions rows, and requests the map asynchronously. The lifecycle overrides forward
 * resume, pause, destroy and low-memory events to the MapView, which the maps library needs for an
 * embedded map. Clicks turn the stored values into intents through IntentUtils.
 */
package com.lorlazo.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenrirex.app.managed.ManagedFragment;
import com.zenrirex.util.IntentUtils;
import com.zenrirex.util.Utils;
import com.lorlazo.app5968.R;

public class ContactUsFragment extends BaseFragment {

    private TextView nameView;
    private TextView addressView;
    private TextView phoneView;
    private TextView emailView;
    private TextView websiteView;
    private TextView directionsView;
    /**
     * Created in createContentView and used by every lifecycle override below, so those overrides
     * assume the content view already exists.
     */
    private MapView mapView;



    private void initViews() {
        nameView = (TextView) findView(R.id.tvName);
        addressView = (TextView) findView(R.id.tvAddress);
        phoneView = (TextView) findView(R.id.tvPhone);
        emailView = (TextView) findView(R.id.tvEmail);
        websiteView = (TextView) findView(R.id.tvWebSite);
        directionsView = (TextView) findView(R.id.tvDirections);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.contact_us);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_us, container, false);

        mapView = (MapView) v.findViewById(R.id.mapView);
        // A MapView must receive onCreate before it can show a map; null is passed, so no saved
        // map state is restored.
        mapView.onCreate(null);

        // Initialises the maps library so that CameraUpdateFactory can be used once the map is
        // ready.
        MapsInitializer.initialize(getActivity());

        return v;
    }

    @Override
    protected void onViewLoaded(Bundle savedInstanceState, ManagedFragment.LoadState loadState) {
        super.onViewLoaded(savedInstanceState, loadState);

        // Text rows and listeners are set only on a fresh load, and a restored view keeps what it
        // had. The map request below runs on every load.
        if (!loadState.restored) {
            initViews();
            ContactClickListener contactClickListener = new ContactClickListener();
            phoneView.setOnClickListener(contactClickListener);
            emailView.setOnClickListener(contactClickListener);
            websiteView.setOnClickListener(contactClickListener);
            directionsView.setOnClickListener(contactClickListener);

            // Each row follows the same rule: GONE when the value is null or empty, otherwise the
            // value is shown as stored.
            if (TextUtils.isEmpty(activity.cachedData.info.name)) {
                nameView.setVisibility(View.GONE);
            } else {
                nameView.setText(activity.cachedData.info.name);
            }

            // Builds up to three lines. The city line needs city, state and zip all non-null, and
            // the country is appended only when all four are non-null, with GBR shown as UK. For
            // example, address A, an empty address2, city C, state S, zip Z and country GBR give
            // "A\nC, S Z UK"; with a null country the result is "A\nC, S Z". An empty address
            // makes the text start with a newline.
            String fullAddress = "";
            if (!TextUtils.isEmpty(activity.cachedData.info.address)) {
                fullAddress += activity.cachedData.info.address;
            }
            if (!TextUtils.isEmpty(activity.cachedData.info.address2)) {
                fullAddress += "\n" + activity.cachedData.info.address2;
            }
            if (activity.cachedData.info.city == null || activity.cachedData.info.state == null
                    || activity.cachedData.info.zip == null || activity.cachedData.info.country == null) {
                if (activity.cachedData.info.city != null && activity.cachedData.info.state != null
                        && activity.cachedData.info.zip != null) {
                    fullAddress += "\n" + activity.cachedData.info.city + ", " + activity.cachedData.info.state + " "
                            + activity.cachedData.info.zip;
                }
            } else {
                String country = activity.cachedData.info.country;
                if (Utils.areEqual(country, "GBR")) {
                    country = "UK";
                }
                fullAddress += "\n" + activity.cachedData.info.city + ", " + activity.cachedData.info.state + " "
                        + activity.cachedData.info.zip + " " + country;
            }

            // This is empty only when no street line was added and the city line was skipped.
            if (TextUtils.isEmpty(fullAddress)) {
                addressView.setVisibility(View.GONE);
            } else {
                addressView.setText(fullAddress);
            }

            if (TextUtils.isEmpty(activity.cachedData.info.phone)) {
                phoneView.setVisibility(View.GONE);
            } else {
                phoneView.setText(activity.cachedData.info.phone);
            }

            if (TextUtils.isEmpty(activity.cachedData.info.email)) {
                emailView.setVisibility(View.GONE);
            } else {
                emailView.setText(activity.cachedData.info.email);
            }

            if (TextUtils.isEmpty(activity.cachedData.info.website)) {
                websiteView.setVisibility(View.GONE);
            } else {
                websiteView.setText(activity.cachedData.info.website);
            }

        }



        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // The button is enabled whatever the permissions. The my-location layer below is
                // turned on only when both fine and coarse location are granted.
                map.getUiSettings().setMyLocationButtonEnabled(true);

                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }
                // Latitude and longitude are stored as strings and parsed here. The camera then
                // animates to that point at zoom level 12, and a marker titled with the stored
                // name is placed there.
                double latitude = Double.valueOf(activity.cachedData.info.latitude);
                double longitude = Double.valueOf(activity.cachedData.info.longitude);
                LatLng shul = new LatLng(latitude, longitude);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(shul, 12));
                map.addMarker(new MarkerOptions().position(shul)
                        .title(activity.cachedData.info.name));
            }
        });


    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }



    @NonNull
    @Override
    public String getScreenName() {
        return "FragmentContactUs";
    }

    private class ContactClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dispatches on the clicked view's id so the one listener serves all four rows; any
            // other id does nothing.
            switch (v.getId()) {
                case R.id.tvDirections:
                    // Directions use the stored coordinates and name, and the last argument is
                    // passed as null.
                    IntentUtils.openDirections(activity,
                            activity.cachedData.info.latitude,
                            activity.cachedData.info.longitude,
                            activity.cachedData.info.name, null);
                    break;
                case R.id.tvEmail:
                    // The email goes to the single stored address, with the name as the third
                    // argument and an empty string as the fourth.
                    IntentUtils.sendEmail(activity,
                            new String[]{activity.cachedData.info.email},
                            activity.cachedData.info.name,
                            "");
                    break;
                case R.id.tvPhone:
                    IntentUtils.callPhone(activity, activity.cachedData.info.phone);
                    break;
                case R.id.tvWebSite:
                    IntentUtils.openUrl(activity, activity.cachedData.info.website);
                    break;
            }
        }
    }
}
