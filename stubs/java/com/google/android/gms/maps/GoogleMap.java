// Stand-in for Google Play services (maps): keeps the camera and markers it is given and writes
// them, as plain text, into its MapView's text child instead of drawing map tiles.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    private final TextView display;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom;
    private boolean myLocationEnabled;

    GoogleMap(TextView display) {
        this.display = display;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The camera jumps at once, with no animation and no callback, whereas the real map moves it
     * over time.
     */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        StringBuilder text = new StringBuilder();
        for (Marker m : markers) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(m.getTitle()).append(String.format(Locale.US, " (%.5f, %.5f)",
                    m.getPosition().latitude, m.getPosition().longitude));
        }
        display.setText(text);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }
}
