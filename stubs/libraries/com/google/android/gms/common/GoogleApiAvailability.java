/*
 * Stand-in for Google Play services (not served by any registry here, and no maps version runs
 * without the Play services app): only the members this app calls.
 */
package com.google.android.gms.common;

import android.content.Context;

/** Reports Play services as present, so the map tab can open. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
