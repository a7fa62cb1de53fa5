/*
 * UART sync service that collects location statistics and, at the end of each minute, classifies
 * the place as indoor or outdoor. initManagers starts fused location updates and a GNSS status
 * callback that keep accuracy, distance moved and satellite count current. These are bundled into
 * StatData and run through the indoor/outdoor model. The best label goes to onActivityClassified
 * unless the current activity type overrides it. onDestroy removes both callbacks before the
 * parent teardown.
 */
package com.lorlavia.app.ble.uart;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.weather.WeatherRequest;
import com.lorlavia.app.data.StatData;
import com.lorlavia.app.ml.IndoorOutdoorClassifier;
import com.lorlavia.app.service.SyncService;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.NotificationHelper;
import com.lorlavia.ble.UpdateDataHolder;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.custom.FirebaseModelOutputs;

public class LorlaviaUARTService extends UartSyncService {
    /**
     * Horizontal accuracy, in meters, of the latest fused fix.
     */
    private float accuracy;
    /**
     * Stays -1 until the first GNSS status callback arrives.
     */
    private int satelliteCount = -1;
    /**
     * Meters between the last two fixes; 0 for the first fix.
     */
    private float distanceMoved;

    private FusedLocationProviderClient fusedClient;
    private GnssStatus.Callback gnssCallback;
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    // The previous fix is held in the inherited location field, which this
                    // callback then replaces.
                    if (LorlaviaUARTService.this.location != null) {
                        distanceMoved = LorlaviaUARTService.this.location.distanceTo(location);
                    } else {
                        distanceMoved = 0f;
                    }
                    accuracy = location.getAccuracy();
                    LorlaviaUARTService.this.location = location;

                    float accuracyMeters = location.getAccuracy();
                    // From API 26 the vertical accuracy replaces the horizontal one for the
                    // altitude check; a fix without vertical accuracy does not pass it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        accuracyMeters = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : Float.MAX_VALUE;
                    }
                    // Only a fix with altitude and accuracy of 20 m or better is stored; for
                    // example, 15 m passes and 25 m does not. The altitude is first corrected
                    // through WeatherRequest.
                    if (accuracyMeters <= 20 && location.hasAltitude()) {
                        float lastAltitude = (float)WeatherRequest.correctAltitude(location.getLatitude(), location.getLongitude(), location.getAltitude());
                        GeneralPreferences.setLastGpsAltitude(lastAltitude);
                    }
                }
            }
        }
    };

    @Override
    protected void startLocationTracking() {
        // The client is created before the permission check, so onDestroy can see it non-null even
        // when no updates were requested.
        fusedClient = LocationServices.getFusedLocationProviderClient(this);


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The last known location seeds the field before the first update arrives; a null result
        // leaves the field as it was.
        Task<Location> locationTask = fusedClient.getLastLocation();
        locationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    LorlaviaUARTService.this.location = location;
                }
            }
        });
        // Removing the callback first keeps repeated calls from registering it twice.
        fusedClient.removeLocationUpdates(locationCallback);
        LocationRequest request = new LocationRequest();
        // Updates are requested every 60 s and accepted at most every 10 s.
        request.setInterval(60000);
        request.setFastestInterval(10 * 1000);
        request.setPriority(104);
        fusedClient.requestLocationUpdates(request, locationCallback, null);

        LocationManager locationService = (LocationManager) TheApp.getAppContext().getSystemService(LOCATION_SERVICE);
        if (locationService != null) {
            // Unregisters the old callback so only one GNSS callback stays registered across
            // repeated calls.
            if (gnssCallback != null) {
                locationService.unregisterGnssStatusCallback(gnssCallback);
            }
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    try {
                        if (ContextCompat.checkSelfPermission(TheApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Counts only satellites used in the fix; for example, 12 visible with 7
                        // used gives 7. On an exception the previous count is kept.
                        int count = 0;
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.usedInFix(i)) count++;
                        }
                        satelliteCount = count;
                    } catch (Exception ignored) {


                    }
                }
            };
            // Registration happens only after the fine location permission check at the start of
            // this method.
            locationService.registerGnssStatusCallback(gnssCallback);
        }
    }

    @Override
    protected void initPendingIntent() {
        Intent intent = new Intent(getApplicationContext(), LorlaviaUARTService.class);
        // The pending intent, stored in the inherited alarmIntent field, restarts this service; it
        // uses request code 0 and no flags.
        alarmIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }

    @Override
    protected void initManagers() {
        // Location tracking is the only manager this service starts.
        startLocationTracking();
    }

    @Override
    protected void initNotifications() {
        NotificationHelper.startForegroundConnection(this, getString(R.string.status_connecting));
    }

    /**
     * The completed minute is classified first; it is saved once its place type is known.
     */
    @Override
    protected void onMinuteEnded(UpdateDataHolder holder) {
        // Classification runs through onDataUpdate; the minute is saved later, in
        // onActivityClassified.
        onDataUpdate(holder);
    }

    protected StatData getStatData(){
        // Snapshot of the latest accuracy, distance and satellite count.
        return SyncService.createStatData(accuracy, distanceMoved, satelliteCount);
    }

    @Override
    protected void onDataUpdate(UpdateDataHolder dataHolder) {
        StatData statData = this.getStatData();
        // A null StatData skips classification, so onActivityClassified is not called for that
        // minute.
        if(statData != null){
            IndoorOutdoorClassifier.INSTANCE.runInference(statData.getDataDorPrediction(), classificationListener);
        }
    }

    private OnSuccessListener<FirebaseModelOutputs> classificationListener = new OnSuccessListener<FirebaseModelOutputs>() {
        @Override
        public void onSuccess(FirebaseModelOutputs result) {
            float[] labelProbArray = IndoorOutdoorClassifier.INSTANCE.getScores(result);

            // Find the best classification.
            int finalLabel= -1;
            // Argmax over the scores, keeping the first index on ties. Because topScore starts at
            // 0, all-zero scores leave label -1 and score 0. For example, [0.2, 0.7, 0.1] gives
            // label 1 and score 0.7.
            float topScore = 0f;

            for (int i= 0; i < labelProbArray.length; i++) {
                if (labelProbArray[i] > topScore) {
                    topScore = labelProbArray[i];
                    finalLabel = i;
                }
            }

            // Activity types 1, 8 and 0 override the model with labels 3, 4 and 2 at score 100;
            // any other type uses the model's result.
            int activityType = SyncService.currentActivityType;
            if(activityType == 1){
                onActivityClassified(3, 100f);
            } else if(activityType == 8){
                onActivityClassified(4, 100f);
            } else if(activityType == 0){
                onActivityClassified(2, 100f);
            } else {
                onActivityClassified(finalLabel, topScore);
            }
        }
    };

    @Override
    public void onDestroy() {
        //noinspection ConstantConditions
        if(fusedClient != null && locationCallback != null)   {
            fusedClient.removeLocationUpdates(locationCallback);
        }
        LocationManager locationService = (LocationManager) TheApp.getAppContext().getSystemService(LOCATION_SERVICE);
        if (locationService != null && gnssCallback != null) {
            locationService.unregisterGnssStatusCallback(gnssCallback);
        }
        // The parent teardown runs only after both location callbacks are removed.
        super.onDestroy();
    }
}
