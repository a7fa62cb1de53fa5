package com.lorlavia.app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lorlavia.app.ble.SimulatedSensor.FIRMWARE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.ble.uart.LorlaviaUARTService;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.ml.IndoorOutdoorClassifier;
import com.lorlavia.app.service.SyncService;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.ui.UpdateDeviceActivity;
import com.lorlavia.ble.UpdateDataHolder;

import java.lang.reflect.Field;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlavia.app.profile.BleService;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.utils.PressureUtils;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.ml.custom.FirebaseModelOutputs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The paired sensor (SimulatedSensor) reached from the main screen: the screen starts the UART
 * service through IntentFactory.startUartService and binds it; the service connects, reads the
 * sensor and broadcasts the reading to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorConnectionTest {

    private Application app;
    private SimulatedSensor sensor;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private LorlaviaUARTService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manifest's Play services version entry (the maps on the main screen check it).
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putInt("com.google.android.gms.version", 12451000);
        // Play services read that entry once; let them read it again.
        Field loaded = Class.forName("com.google.android.gms.common.internal.zzah").getDeclaredField("zzb");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        sensor = new SimulatedSensor();
        GeneralPreferences.setDeviceMac(SimulatedSensor.MAC);
        GeneralPreferences.setCurrentHwVer(4);
        // no uploads to the app's servers from these tests
        GeneralPreferences.setContributeGlobalMap(false);
        GeneralPreferences.setSendStat(false);
    }

    /** The main screen starts the service as the app does, and binds to it. */
    private void startAndBind() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        IntentFactory.startUartService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LorlaviaUARTService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(LorlaviaUARTService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LorlaviaUARTService.class), service.onBind(started));
        activity.bindUartService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsToThePairedSensorAndShowsTheLiveReading() {
        startAndBind();
        assertTrue(activity.isDeviceConnected());
        TextView temperature = activity.findViewById(R.id.temperature_value);
        TextView humidity = activity.findViewById(R.id.humidity_value);
        assertTrue(temperature.getText().toString(), temperature.getText().toString().contains("21"));
        assertEquals("45", humidity.getText().toString());
        // the reading is stamped with the time it was taken
        long now = System.currentTimeMillis() / 1000L;
        assertTrue(Math.abs(activity.getActiveDataHolder().getTime() - now) < 60);
    }

    @Test
    public void theMeanSeaLevelPressureIsTheReadingConvertedOnce() {
        GeneralPreferences.setElevation(300f);
        GeneralPreferences.setShowMeanSeaLevel(true);
        startAndBind();
        // the user leaves the main screen and comes back to it
        screen.pause().resume();
        TextView pressure = activity.findViewById(R.id.barometer_value);
        // the sensor's 1013.25 hPa at the stored 300 m
        assertEquals(String.format(Locale.US, "%.1f", PressureUtils.getPressureAtAltitude(1013.25f, 300f)), pressure.getText().toString());
    }

    @Test
    public void aSensorWithTheUnknownFirmwareCodeShowsAsConnected() {
        GeneralPreferences.setCurrentFwVer("730407");
        startAndBind();
        TextView status = activity.findViewById(R.id.connection_status);
        assertEquals(activity.getString(R.string.status_connected), status.getText().toString());
    }

    @Test
    public void closingTheUpdateScreenDisconnectsASensorWhoseFirmwareKeepsNoHistory() {
        // paired as the device picker registers it
        UpdateDataHolder paired = new UpdateDataHolder();
        paired.setMac(SimulatedSensor.MAC);
        paired.setHwVer(4);
        paired.setFwVer(FIRMWARE);
        GeneralPreferences.registerDevice(paired);
        startAndBind();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ActivityController<UpdateDeviceActivity> update = Robolectric.buildActivity(UpdateDeviceActivity.class,
                IntentFactory.createFirmwareUpdateIntent()).setup();
        update.get().bindUartService();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(update.get().isBoundDeviceConnected());
        // the unknown firmware code: no history
        GeneralPreferences.setCurrentFwVer("730407");

        update.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isDeviceConnected());
    }

    @Test
    public void syncsTheStoredHistoryIntoHistoryStore() throws Exception {
        long start = (System.currentTimeMillis() / 60000L - 10) * 60L;
        sensor.addHistoryPage(record(start, 20, 40), record(start + 60, 21, 41), record(start + 120, 22, 42));
        sensor.addHistoryPage(record(start + 180, 23, 43), record(start + 240, 24, 44));
        startAndBind();
        // the service asks for the firmware one second after the UART notifications are on
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals("nfw", sensor.received.get(0));
        assertEquals(FIRMWARE, GeneralPreferences.getCurrentFwVer());
        assertTrue(sensor.received.get(1).startsWith("HST"));
        // each page is acknowledged once all its records arrived
        assertEquals(2, countStartingWith("HOK"));
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis((start - 120) * 1000L);
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis((start + 240) * 1000L);
        List<Float> temperatures = waitForHistory(from, to, 6);
        // the first record of a page is also stored one minute before it; a minute already stored
        // keeps its reading
        assertEquals(Arrays.asList(20f, 20f, 21f, 22f, 23f, 24f), temperatures);
    }

    @Test
    public void aHistoryRecordWithANegativePressureIsStoredWithPressureZero() throws Exception {
        long start = (System.currentTimeMillis() / 60000L - 10) * 60L;
        // the record's four pressure bytes read as a negative number
        sensor.addHistoryPage(new SimulatedSensor.Record(start, 20, 40, 1500, -1, 5, 9, 14), record(start + 60, 21, 41));
        startAndBind();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(1, countStartingWith("HOK"));
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(start * 1000L);
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis((start + 60) * 1000L);
        assertEquals(Arrays.asList(20f, 21f), waitForHistory(from, to, 2));
        try (Cursor c = HistoryStore.queryBetween(from, to)) {
            assertTrue(c.moveToFirst());
            assertEquals(0f, HistoryStore.readPressure(c), 0f);
        }
    }

    @Test
    public void aLostLinkIsReportedAndNotReconnected() {
        startAndBind();
        assertTrue(activity.isDeviceConnected());
        List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(BleService.EXTRA_CONNECTION_STATE, -1));
            }
        }, new IntentFilter(BleService.BROADCAST_CONNECTION_STATE));

        sensor.loseLink();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertEquals(Arrays.asList(BleService.STATE_LINK_LOSS), states);
        assertFalse(activity.isDeviceConnected());
        assertTrue(sensor.gatt().isClosed());
        assertEquals(1, shadowOf(sensor.device).getBluetoothGatts().size());
        assertFalse(activity.getActiveDataHolder().isValid());
    }

    @Test
    public void aDamagedHistoryPacketIsPassedOnAsRawDataAndNotAcknowledged() {
        startAndBind();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        List<byte[]> raw = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                raw.add(intent.getByteArrayExtra("com.lorlavia.app.ble.uart.EXTRA_DATA"));
            }
        }, new IntentFilter("com.lorlavia.app.ble.uart.BROADCAST_UART_RX"));

        long now = System.currentTimeMillis() / 1000L;
        sensor.sendUart(new byte[]{'H', 'T', 0, (byte) (now >> 24), (byte) (now >> 16), (byte) (now >> 8), (byte) now, 1, 14});
        // one record cut short: 4 header bytes and 10 of the 14 record bytes
        byte[] damaged = new byte[]{'H', 'D', 0, 1, 20, 40, 0, 0, 0, 0, 0, 0, 0, 0};
        sensor.sendUart(damaged);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, raw.size());
        assertTrue(Arrays.equals(damaged, raw.get(0)));
        assertEquals(0, countStartingWith("HOK"));
    }

    @Test
    public void aLocatedLiveReadingIsStoredWithThePlaceTypeTheClassifierGivesIt() throws Exception {
        SyncService.currentActivityType = -1;
        // the weather for this place was fetched a moment ago
        GeneralPreferences.setLastWeatherCheckTime(System.currentTimeMillis());
        // the main screens of earlier tests, still registered for the service's broadcasts, store
        // readings of their own
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // the service runs on its own, with the main screen closed, and takes the sensor's live reading
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(LorlaviaUARTService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // 12 satellites in view, 10 of them used in the fix, and a 5 m fix
        GnssStatus.Builder sky = new GnssStatus.Builder();
        for (int i = 1; i <= 12; i++) sky.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= 10, false, 0, false, 0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(sky.build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(5);
        Field callback = LorlaviaUARTService.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(service)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        shadowOf(Looper.getMainLooper()).idle();
        // a reading in the next minute closes the minute of the first live reading
        ExtendedUpdateDataHolder next = new ExtendedUpdateDataHolder(0.12f, 21f, 45, System.currentTimeMillis() / 1000L + 60, 101325f, 8, 12, 20);
        service.onDataUpdated(next);
        shadowOf(Looper.getMainLooper()).idle();

        FirebaseModelOutputs[] out = new FirebaseModelOutputs[1];
        IndoorOutdoorClassifier.INSTANCE.runInference(SyncService.createStatData(5f, 0f, 10).getDataDorPrediction(), o -> out[0] = o);
        shadowOf(Looper.getMainLooper()).idle();
        float outdoor = IndoorOutdoorClassifier.INSTANCE.getScores(out[0])[1];
        // the closed minute is saved as of the reading that closed it
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis((next.getTime() - 59) * 1000L);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MINUTE, 2);
        for (int i = 0; i < 100 && !stored(from, to); i++) Thread.sleep(50);
        try (Cursor c = HistoryStore.queryBetween(from, to)) {
            assertTrue(c.moveToFirst());
            assertEquals(52.52, HistoryStore.readLat(c), 1e-6);
            assertEquals(1, HistoryStore.readType(c));
            // stored as a percentage
            assertEquals(outdoor * 100f, HistoryStore.readTypeProbability(c), 0f);
        }
    }

    private static boolean stored(Calendar from, Calendar to) {
        try (Cursor c = HistoryStore.queryBetween(from, to)) {
            return c.getCount() > 0;
        }
    }

    private static SimulatedSensor.Record record(long time, int temperature, int humidity) {
        return new SimulatedSensor.Record(time, temperature, humidity, 1500, 101300, 5, 9, 14);
    }

    private int countStartingWith(String prefix) {
        int n = 0;
        for (String s : sensor.received) {
            if (s.startsWith(prefix)) n++;
        }
        return n;
    }

    /** Saves run on the service's own thread; waits for the rows to arrive. */
    private List<Float> waitForHistory(Calendar from, Calendar to, int rows) throws InterruptedException {
        List<Float> temperatures = new ArrayList<>();
        for (int i = 0; i < 100 && temperatures.size() < rows; i++) {
            Thread.sleep(50);
            temperatures.clear();
            try (Cursor c = HistoryStore.queryBetween(from, to)) {
                while (c.moveToNext()) {
                    temperatures.add(HistoryStore.readTemperature(c));
                }
            }
        }
        return temperatures;
    }
}
