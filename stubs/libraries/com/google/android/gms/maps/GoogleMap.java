/*
 * Stand-in for Google Play services (not served by any registry here, and no maps version runs
 * without the Play services app): only the members this app calls.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what was added to the map and where its camera is; draws no tiles. The camera-change
 * listener is told when the map's view is laid out and after each camera move.
 */
public final class GoogleMap {
    private static final double MAX_ZOOM = 21;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener mListener;
    private int mWidth;
    private int mHeight;

    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public List<PolylineOptions> getPolylines() {
        return mPolylines;
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mListener = listener;
    }

    /**
     * Centres the camera on the bounds, at the largest Web Mercator zoom that fits them into the
     * view less the padding on each side.
     */
    public void moveCamera(CameraUpdate update) {
        LatLng southwest = update.bounds.southwest;
        LatLng northeast = update.bounds.northeast;
        double lngFraction = (northeast.longitude - southwest.longitude) / 360;
        double latFraction = (mercatorY(northeast.latitude) - mercatorY(southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(fitZoom(mWidth - 2 * update.padding, lngFraction),
                fitZoom(mHeight - 2 * update.padding, latFraction));
        mCameraPosition = new CameraPosition(update.bounds.getCenter(), (float) zoom);
        notifyCameraChange();
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double fitZoom(int pixels, double worldFraction) {
        if (worldFraction <= 0) {
            return MAX_ZOOM;
        }
        return Math.max(0, Math.min(MAX_ZOOM, Math.log(Math.max(pixels, 1) / 256.0 / worldFraction) / Math.log(2)));
    }

    void onLaidOut(int width, int height) {
        if (width == mWidth && height == mHeight) {
            return;
        }
        mWidth = width;
        mHeight = height;
        notifyCameraChange();
    }

    /** Like the real map, tells the listener after the change, from the main thread's queue. */
    private void notifyCameraChange() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onCameraChange(mCameraPosition);
                }
            }
        });
    }
}
