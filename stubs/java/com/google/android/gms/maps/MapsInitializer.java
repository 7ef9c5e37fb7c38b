// Stand-in for Google Play services (maps): the stand-in's factories need no set-up, so there is
// nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
