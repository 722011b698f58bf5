/*
 * Stand-in for Google Play services (not served by any registry here, and no maps version runs
 * without the Play services app): only the members this app calls.
 */
package com.google.android.gms.maps.model;

/** A marker's image; the stand-in map draws none. */
public final class BitmapDescriptor {
}
