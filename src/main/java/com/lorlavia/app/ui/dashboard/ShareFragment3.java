/*
 * Share screen that shows a position on a Google map and shares a snapshot of it. initContent adds
 * or recovers the map fragment, which reports back through onMapReady. Location comes from the
 * fused location client, started in onResume and stopped in onPause. Both paths center the camera,
 * shift it with applyMapOffset and call fetchAddress, and coordinates of -1000 count as not yet
 * known. startShare does nothing until the map exists; otherwise it runs SnapshotTask, which hands
 * the bitmap to the inherited share task through bitmapLock.
 */
package com.lorlavia.app.ui.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.lorlavia.app.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.lang.ref.WeakReference;

public class ShareFragment3 extends ShareFragment2 implements OnMapReadyCallback {

    private GoogleMap map;
    private MapFragment mapFragment;
    private FusedLocationProviderClient locationClient;
    /**
     * Created once with the fragment and reused, so every remove and request call refers to the
     * same callback.
     */
    private LocationCallback locationCallback = new LocationCallbackHolder(this);

    /**
     * Holds the fragment only weakly, so the callback registered with the location client does not
     * keep a destroyed fragment reachable. Results arriving after the fragment is gone are
     * dropped.
     */
    private static class LocationCallbackHolder extends LocationCallback {

        private WeakReference<ShareFragment3> owner;

        public LocationCallbackHolder(ShareFragment3 owner) {
            this.owner = new WeakReference<>(owner);
        }


        @Override
        public void onLocationResult(LocationResult locationResult) {
            ShareFragment3 fragment = null;
            if (owner != null) {
                fragment = owner.get();
            }
            if (fragment == null) {
                return;
            }

            if (locationResult != null ) {
                fragment.handleLocation(locationResult.getLastLocation());
            }
        }

    }

    private void applyMapOffset() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mapPopup == null || bottomView == null || map == null) return;

                // The division is integer math before the float. For a popup 800 px tall and a
                // bottom view of 150 px, h = 400 - 150 = 250, and the camera scrolls 250 px down.
                // The null checks cover views or the map being gone by the time the 100 ms delay
                // ends.
                float h = mapPopup.getHeight()/2 - bottomView.getHeight();
                map.moveCamera(CameraUpdateFactory.scrollBy(0, h));
            }
        }, 100);
    }


    protected class SnapshotTask extends ShareImageTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The snapshot is requested before the background step. The callback stores the bitmap
            // under bitmapLock and notifies one thread waiting on that lock.
            map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    synchronized (bitmapLock) {
                        shareBitmap = bitmap;
                        bitmapLock.notify();
                    }
                }
            });
        }

        @Override
        protected File doInBackground(Void... params) {
            return super.doInBackground(params);
        }
    }

    /**
     * Packs aqs, the coordinates, zoom and ts under "arg." keys for the inherited share setup.
     */
    public static ShareFragment3 newInstance(int aqs, double lat, double lon, final int zoom, long ts) {
        ShareFragment3 fragment = new ShareFragment3();
        Bundle args = new Bundle();
        args.putInt("arg.aqs", aqs);
        args.putDouble("arg.lat", lat);
        args.putDouble("arg.lon", lon);
        args.putInt("arg.zoom", zoom);
        args.putLong("arg.ts", ts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        map = null;
        mapFragment = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback stops updates while paused; onResume registers it again.
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    private void startLocationUpdates() {
        // Without fine-location permission no location is requested at all.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The client is created on the first call only, and only then is the last known location
        // requested as a quick first fix.
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    handleLocation(location);
                }
            });
        }
        // Any earlier registration is removed first, so repeated onResume calls keep one active
        // request.
        locationClient.removeLocationUpdates(locationCallback);
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // handleLocation accepts a fix only while this flag is true.
        shareInProgress = true;
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    public void handleLocation(Location location) {
        if(location == null) {
            return;
        }

        // A fix is taken only while either coordinate is still -1000 and shareInProgress is set,
        // so the first fix wins and later ones are ignored. Without a map the coordinates are
        // still stored, and onMapReady centers on them later.
        if ((latitude == -1000 || longitude == -1000) && shareInProgress)  {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
                applyMapOffset();
                fetchAddress();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        // Gestures, zoom controls and the toolbar are off, so the camera moves only through code.
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        // Known coordinates are used at once; otherwise handleLocation centers the map when a fix
        // arrives.
        if (latitude != -1000 && longitude != -1000) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
            applyMapOffset();
            fetchAddress();
        }
    }

    @Override
    public void startShare() {
        // Needs the map from onMapReady; a share request before that is ignored.
        if (map == null) {
            return;
        }

        new SnapshotTask().execute();
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // On first creation the map fragment is added after 300 ms. On restore the framework
        // brings it back, so it is looked up by the "map" tag and asked for the map again.
        if (savedInstanceState == null) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Activity activity = getActivity();
                    // Skips adding the map if the fragment was detached or the activity began
                    // finishing during the 300 ms delay.
                    if ((activity!=null) && !activity.isFinishing()) {
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        GoogleMapOptions mapOptions = new GoogleMapOptions();
                        mapFragment = MapFragment.newInstance(mapOptions);

                        fragmentTransaction.add(R.id.map_frame, mapFragment, "map");

                        try {
                            fragmentTransaction.commit();
                            // The map is requested right after the commit; if commit throws, this
                            // request is skipped.
                            mapFragment.getMapAsync(ShareFragment3.this);
                        } catch (Exception e) {
                        }
                    }
                }
            }, 300);
        } else {
            // If no fragment exists under "map", no map is requested here and onMapReady is not
            // called.
            mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("map");
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    @Override
    public void onConfirm(int what, Object object) {
    }
}
