/*
 * Stand-in for Google Play services (not served by any registry here, and no maps version runs
 * without the Play services app): only the members this app calls.
 */
package com.google.android.gms.maps;

/** The stand-in map has no gestures or compass to configure; the setters only chain. */
public final class GoogleMapOptions {
    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }
}
