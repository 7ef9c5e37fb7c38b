// Stand-in for Google Play services (fused location): hears the fixes of a location request.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
