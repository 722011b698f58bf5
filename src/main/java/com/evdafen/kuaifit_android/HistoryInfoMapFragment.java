/*
 * Shows the GPS route of one recorded activity on a map. onCreate reads the activity ID from the
 * arguments, adds a child map fragment if there is none, and asks for the map asynchronously.
 * onMapReady then loads the points from ActivityDbHelper, draws them as a blue line, marks the
 * first and last points, and fits the camera to the route. initial_flag is shared between
 * onMapReady and the camera listener, so the fit happens only once each time the map becomes
 * ready.
 */
package com.evdafen.kuaifit_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evdafen.kuaifit_android.models.ActivityDbHelper;

import java.util.ArrayList;

public class HistoryInfoMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Key passed to getGPSLatLng; it stays null when the fragment was created without arguments.
     */
    private String mActivityID;
    /**
     * Set true in onMapReady and cleared after the first camera fit, so later pans and zooms by
     * the user are not undone.
     */
    private boolean initial_flag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mActivityID = getArguments().getString("com.com.evdafen.kuaifit_android.HistoryInfoActivity.activityID");
        }

        // The map fragment goes into R.id.map_container through this fragment's child manager,
        // which keeps it with this fragment and restores it on a recreation.
        // getMapAsync is called right after the commit, so onMapReady runs once the map exists.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
        // A child map fragment is created only when none is found, so one restored by the child
        // manager is reused rather than added twice.
        if (mapFragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(true).rotateGesturesEnabled(true).tiltGesturesEnabled(true);
            mapFragment = SupportMapFragment.newInstance(options);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map_container, mapFragment);
            fragmentTransaction.commit();
        }

        mapFragment.getMapAsync(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain R.id.map_container, which onCreate uses as the map's
        // container.
        return inflater.inflate(R.layout.fragment_history_info_map, container, false);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        initial_flag = true;

        final GoogleMap map = googleMap;
        ActivityDbHelper dbHelper = new ActivityDbHelper(getActivity().getApplicationContext());
        ArrayList<LatLng> GPSLatLngArray = dbHelper.getGPSLatLng(mActivityID);
        PolylineOptions routeOptions = new PolylineOptions();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Points keep the order the helper returns, so index 0 is taken as the start and the last
        // index as the end.
        for (LatLng location : GPSLatLngArray) {
            routeOptions.add(location);
            builder.include(location);
        }
        routeOptions.color(getResources().getColor(R.color.vc_blueColor));
        routeOptions.width(15);
        map.addPolyline(routeOptions);

        // Without any recorded points there is nothing to mark or frame
        if (GPSLatLngArray.isEmpty()) {
            return;
        }

        // The start marker has no title, and both markers are centred on their points by the 0.5
        // anchors.
        map.addMarker(new MarkerOptions().position(GPSLatLngArray.get(0)).title(null).icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_start)).anchor(0.5f, 0.5f));
        // The end marker's title is the extraData string passed in the arguments.
        map.addMarker(new MarkerOptions().position(GPSLatLngArray.get(GPSLatLngArray.size() -1)).title(this.getArguments().getString("com.com.evdafen.kuaifit_android.HistoryInfoActivity.extraData"))
                .anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_end)));


        final LatLngBounds bounds = builder.build();

        // The bounds fit is deferred to the first camera change because newLatLngBounds with
        // padding needs a map that has been laid out and has a size.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (initial_flag) {
                    // The 150-pixel padding keeps the route and both markers clear of the map
                    // edges.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                    initial_flag = false;
                }
            }
        });

    }

}
