// Stand-in for Google Play services (common): the services are taken as present, since this
// stand-in is what provides them, and no error can be resolved by the user here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * There is no store to install or update the services from, so no error is resolvable.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * Null, as for any error that is not resolvable.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }

    /**
     * Null, as for any error that is not resolvable.
     */
    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        return null;
    }
}
