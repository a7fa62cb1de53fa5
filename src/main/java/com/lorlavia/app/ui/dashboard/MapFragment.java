/*
 * Shows a non-interactive Google map that follows the device's fused location. It overlays
 * air-quality data as clustered markers from stored located history rows and as a tile heatmap
 * fetched for the visible rectangle. onCreateView adds a MapView, onActivityCreated creates it and
 * requests the map after 300 ms, onMapReady sets up clustering, and onMapLoaded starts the history
 * loader and the remote request. Location updates run every 3 seconds from onResume until onPause.
 * The accuracy, the distance between positions and the GNSS count of satellites used form StatData
 * for an indoor/outdoor classifier whose top score is saved.
 */
package com.lorlavia.app.ui.dashboard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.data.StatData;
import com.lorlavia.app.data.VOCData;
import com.lorlavia.app.ml.IndoorOutdoorClassifier;
import com.lorlavia.app.service.SyncService;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.ui.map.HeatmapPoint;
import com.lorlavia.app.ui.map.HeatmapRenderer;
import com.lorlavia.app.ui.map.HeatmapTileProvider;
import com.lorlavia.app.ui.map.RoundedFrame;
import com.lorlavia.app.utils.CursorHelper;
import com.lorlavia.app.utils.ErrorReporter;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.ble.AqiCalculator;
import com.lorlavia.ble.UpdateDataHolder;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.custom.FirebaseModelOutputs;
import com.google.maps.android.clustering.ClusterManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MapFragment extends HomeFragment implements OnMapReadyCallback, HeatmapRenderer.HeatmapListener, GoogleMap.OnMapLoadedCallback {
    private MapView mapView;
    private GoogleMap googleMap;
    private FusedLocationProviderClient locationClient;
    private RoundedFrame mapFrame;
    /**
     * Meters between the last two positions; 0 for the first one.
     */
    private float distanceMeters;
    private float accuracyMeters;
    /**
     * Stays -1 until the first GNSS status report arrives, and createStatData passes it on
     * unchanged.
     */
    private int satelliteCount = -1;
    private TileOverlay tileOverlay;
    /**
     * Created in onCreateView and given data in showHeatmap.
     */
    protected HeatmapTileProvider tileProvider;
    /**
     * Id of the last heatmap request; only the reply to it is drawn.
     */
    protected String requestKey;
    protected boolean locationRequested;
    private ClusterManager<HeatmapPoint> clusterManager;
    private HeatmapRenderer heatmapRenderer;
    /**
     * Null until loader 1 finishes; onMapLoaded uses the null to decide whether to load the
     * history.
     */
    protected ArrayList<HeatmapPoint> heatmapPoints;
    private ProgressBar progressBar;
    private WeakGpsStatusListener gpsStatusListener;
    /**
     * Kept in a field so the same instance can be removed in onPause and onDataRefreshed.
     */
    private LocationCallback locationCallback = new WeakLocationCallback(this);
    /**
     * -1000 lies outside any valid coordinate and marks that no position has arrived; onMapReady
     * centers the camera only once both values are real.
     */
    protected double latitude = -1000.0;
    protected double longitude = -1000.0;
    protected int zoomLevel = 14;

    /**
     * Holds the fragment through a weak reference so a registration that outlives it does not keep
     * it in memory; results that arrive after it is collected are dropped.
     */
    private static class WeakLocationCallback extends LocationCallback {
        private WeakReference<MapFragment> mapRef;

        public WeakLocationCallback(MapFragment fragment) {
            mapRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLocationResult(@Nullable LocationResult result) {
            MapFragment mapFragment = mapRef != null ? mapRef.get() : null;
            if (mapFragment == null) {
                return;
            }

            if (result != null) {
                // Only the newest location in a batch is used.
                mapFragment.updateLocation(result.getLastLocation());
            }
        }
    }

    /**
     * Counts the satellites marked usedInFix; for example, 12 reported with 7 used gives 7.
     */
    private static class WeakGpsStatusListener extends GnssStatus.Callback {
        private WeakReference<MapFragment> mapRef;

        public WeakGpsStatusListener(MapFragment fragment) {
            mapRef = new WeakReference<>(fragment);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            
            try {
                // Without fine location permission the report is ignored and satelliteCount keeps
                // its last value.
                if (ContextCompat.checkSelfPermission(TheApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                int satellites = 0;
                for (int i = 0; i < status.getSatelliteCount(); i++) {
                    if (status.usedInFix(i)) {
                        ++satellites;
                    }
                }

                MapFragment mapFragment = mapRef != null ? mapRef.get() : null;
                if (mapFragment != null) {
                    // Written from this callback and read later by createStatData.
                    mapFragment.satelliteCount = satellites;
                }
            } catch (Exception e) {
            }
        }
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * The rectangle goes to runRectCommandF as north latitude, west longitude, south latitude,
     * east longitude. Nothing is requested before onMapReady stores the map.
     */
    private void requestHeatmapData() {
        if (googleMap == null) {
            return;
        }

        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng northeast = bounds.northeast;
        LatLng southwest = bounds.southwest;
        // The spinner stays visible until showHeatmap hides it.
        setProgressVisible(true);
        requestKey = CommandRunner.runRectCommandF(northeast.latitude, southwest.longitude,
                southwest.latitude, northeast.longitude, receiver);
    }

    private void setProgressVisible(final boolean visible) {
        if (progressBar != null) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the task because onDestroy nulls the field and the post
                    // may run after that.
                    if (progressBar != null) {
                        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * A null location is ignored and leaves every previous value unchanged. Otherwise the distance
     * is measured from the previous location, so the first one gives 0, and the camera jumps
     * without animation at zoomLevel.
     */
    private void updateLocation(Location location) {
        if (location == null) {
            return;
        }
        
        if (lastLocation != null) {
            distanceMeters = lastLocation.distanceTo(location);
        } else {
            distanceMeters = 0f;
        }
        accuracyMeters = location.getAccuracy();
        // Must be assigned after distanceTo so the distance is measured from the old location.
        lastLocation = location;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
        }

        fetchForecastIfStale();
        markActivity();
        if (GeneralPreferences.isDemoMode()) {
            // In demo mode every new location also fetches the nearest data.
            fetchNearestData();
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Bundles the accuracy, the distance between positions and the satellite count as of the
     * latest updates.
     */
    protected StatData createStatData() {
        return SyncService.createStatData(accuracyMeters, distanceMeters, satelliteCount);
    }

    @Override
    public void onDataReceived(String id, Object result) {
        // The superclass sees every reply first; replies for other ids are then logged.
        super.onDataReceived(id, result);
        if (TextUtils.equals(id, requestKey)) {
            if (result != null) {
                // The reply to requestKey must be a list of VOCData, because the cast is
                // unchecked.
                showHeatmap((ArrayList<VOCData>) result);
            }
        } else {
            ErrorReporter.logEvent(id, result);
        }
    }

    /**
     * An empty list shows a toast and removes the overlay; otherwise the data goes to the tile
     * provider and a new overlay is added. Either way the spinner is hidden. googleMap is set by
     * this point because requests are only sent after onMapReady.
     */
    protected void showHeatmap(ArrayList<VOCData> data) {
        if (data.size() == 0) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), 
                    TheApp.getAppContext().getString(R.string.label_error_no_map_data), Toast.LENGTH_SHORT).show();
            }
            clearHeatmap();
        } else {
            tileProvider.setData(data);
            tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
        }
        setProgressVisible(false);
    }

    /**
     * Replaces all cluster items with heatmapPoints, and reruns clustering only when the flag is
     * true. Before onMapReady creates the manager this does nothing.
     */
    protected void refreshHeatmap(boolean updateHeatmapIndex) {
        if (clusterManager != null) {
            clusterManager.clearItems();
            clusterManager.addItems(heatmapPoints);
            if (updateHeatmapIndex) {
                clusterManager.cluster();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnMapLoadedCallback(this);
        UiSettings uiSettings = this.googleMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        // Gestures are off because a covering view takes all touches and forwards them to
        // mapWidget.
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
       
        // Centers on a position that arrived before the map was ready.
        if (latitude != -1000.0 && longitude != -1000.0) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
        }
        
        clusterManager = new ClusterManager<HeatmapPoint>(TheApp.getAppContext(), this.googleMap);
        heatmapRenderer = new HeatmapRenderer(TheApp.getAppContext(), this.googleMap, clusterManager, null);
        clusterManager.setRenderer(heatmapRenderer);
        // The cluster manager reclusters whenever the camera stops moving.
        googleMap.setOnCameraIdleListener(clusterManager);
        this.googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
    }

    @Override
    public void onStationSelected(String stationId) {
    }

    /**
     * Nulling the field after removal turns repeated calls into no-ops.
     */
    protected void clearHeatmap() {
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        // Loader 1 is the located history query built in onCreateLoader; other ids only reach the
        // superclass.
        if (loader.getId() == 1) {
            heatmapPoints = new ArrayList<HeatmapPoint>();
            if (cursor.moveToFirst()) {
                do {
                    // Each row becomes a point rated by AqiCalculator from its VOC, PM1, PM2.5 and
                    // PM10 readings, and HeatmapPoint takes longitude before latitude. An empty
                    // cursor gives an empty list.
                    int aqi = AqiCalculator.calculateAqs(HistoryStore.readVoc(cursor),
                            HistoryStore.readPm1(cursor), HistoryStore.readPm25(cursor),
                            HistoryStore.readPm10(cursor));
                    double lat = HistoryStore.readLat(cursor);
                    double lng = HistoryStore.readLon(cursor);
                    heatmapPoints.add(new HeatmapPoint(aqi, lng, lat));
                } while (cursor.moveToNext());
            }
            refreshHeatmap(true);
        }
    }

    @Override
    protected void onUpdateStored(UpdateDataHolder updateInfo) {
        // Each stored update triggers a classifier run; a null StatData skips it.
        StatData statData = createStatData();
        if (statData != null) {
            IndoorOutdoorClassifier.INSTANCE.runInference(statData.getDataDorPrediction(), predictionCallback);
        }
    }

    @Override
    protected void onDataRefreshed() {
        
        // Without fine location permission nothing starts; onRequestPermissionsResult calls this
        // again once permission is granted.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        
        // The client is created once and seeded with the last known location so the map can center
        // before the first update arrives.
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            locationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            updateLocation(location);
                        }
                    });
        }
        
        // Removing the callback first keeps repeated calls, such as one per onResume, from
        // stacking registrations.
        locationClient.removeLocationUpdates(locationCallback);
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(100);
        // Updates arrive every 3 seconds and no faster.
        locationRequest.setInterval(3000L);
        locationRequest.setFastestInterval(3000L);
        locationRequested = true;
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    @Override
    public void onDataError(String errorText) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mapView != null) {
            // Map state that onSaveInstanceState stored under this key is handed back to the
            // MapView.
            Bundle mapBundle = savedInstanceState != null ? savedInstanceState.getBundle("MapViewBundleKey") : null;
            mapView.onCreate(mapBundle);

            
            // The map is requested 300 ms later and only if the activity is not finishing, so
            // onMapReady does not run for a closing screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        mapView.getMapAsync(MapFragment.this);
                    }
                }
            }, 300);
        }

        if (ContextCompat.checkSelfPermission(TheApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) TheApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // A new listener is added each time the activity is created, replacing any earlier one.
            if (gpsStatusListener != null) {
                locationManager.unregisterGnssStatusCallback(gpsStatusListener);
            }
            gpsStatusListener = new WeakGpsStatusListener(this);
            locationManager.registerGnssStatusCallback(gpsStatusListener);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        try {
            if (id == 1) {
                // Builds the located history query with 10 as its argument; if building it throws,
                // the superclass loader is used instead.
                return CursorHelper.createCursorLoader(TheApp.getAppContext(), HistoryStore.buildLocatedQuery(10));
            } else {
                return super.onCreateLoader(id, bundle);
            }
        } catch (ExceptionWithErrorCode e) {
            e.printStackTrace();
            return super.onCreateLoader(id, bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mapFrame = view.findViewById(R.id.map_frame);
        // Built with the application context and sized to fill mapFrame.
        mapView = new MapView(TheApp.getAppContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(params);
        mapFrame.addView(mapView);
        tileProvider = new HeatmapTileProvider();
        progressBar = view.findViewById(R.id.map_loading);

        // The covering view consumes every touch by returning true and forwards it to mapWidget,
        // so the map itself receives none.
        view.findViewById(R.id.covering_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mapWidget.onTouchEvent(motionEvent);
                return true;
            }
        });

        return view;
    }

    /**
     * Detaches and destroys the map, unregisters the GNSS callback and nulls the progress bar so
     * that pending setProgressVisible tasks do nothing.
     */
    @Override
    public void onDestroy() {
        if (mapFrame != null && mapView != null) {
            mapFrame.removeView(mapView);
        }

        if (mapView != null) {
            mapView.onDestroy();
        }
        if (gpsStatusListener != null) {
            LocationManager locationManager = (LocationManager) TheApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.unregisterGnssStatusCallback(gpsStatusListener);
            }
            gpsStatusListener = null;
        }
        progressBar = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop while paused; onResume restarts them through onDataRefreshed.
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 34 is handled, and only the first result is checked.
        if (requestCode == 34) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onDataRefreshed();
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.label_location_warning, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Restarts the location updates that onPause removed.
        onDataRefreshed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses the nested bundle if the superclass already created one, so onActivityCreated can
        // read it back under the same key.
        Bundle mapBundle = outState.getBundle("MapViewBundleKey");
        if (mapBundle == null) {
            mapBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapBundle);
        }
        mapView.onSaveInstanceState(mapBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    /**
     * On the first load the history is read through loader 1 unless the app is in demo mode; later
     * loads re-add the existing points. The heatmap for the visible region is requested every
     * time.
     */
    @Override
    public void onMapLoaded() {
        if (heatmapPoints == null) {
            if (!GeneralPreferences.isDemoMode()) {
                getLoaderManager().restartLoader(1, null, this);
            }
        } else {
            refreshHeatmap(true);
        }
        requestHeatmapData();
    }

    /**
     * Picks the highest score strictly above 0 and keeps the first on ties. For example, [0.2,
     * 0.7, 0.1] saves index 1 with 0.7, while all scores at or below 0 save -1 with 0.
     */
    private OnSuccessListener<FirebaseModelOutputs> predictionCallback = new OnSuccessListener<FirebaseModelOutputs>() {
        @Override
        public void onSuccess(FirebaseModelOutputs output) {
            float[] scores = IndoorOutdoorClassifier.INSTANCE.getScores(output);
            int maxPos = -1;
            float maxScore = 0f;
            for (int i = 0; i < scores.length; ++i) {
                if (scores[i] > maxScore) {
                    maxPos = i;
                    maxScore = scores[i];
                }
            }
            saveSensorType(maxPos, maxScore);
        }
    };
}
