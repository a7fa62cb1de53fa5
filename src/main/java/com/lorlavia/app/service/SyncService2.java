/*
 * Runs one background sync per start command. onStartCommand keeps the action, goes foreground on
 * Android O and later, takes a short wake lock, registers scanReceiver for the recurrent job, and
 * queues a SyncTask on a single-thread executor. SyncTask checks its preconditions, may upload,
 * and starts a BLE scan. It then waits on dataLock until scanCallback or scanReceiver stores the
 * saved device's parsed advertisement in scanData and calls notify. After that it records history
 * and updates notifications, stats and weather. Phone pressure readings reach lastPressure through
 * onSensorChanged while a sync runs.
 */
package com.lorlavia.app.service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.commands.AdcCommand;
import com.lorlavia.app.commands.FetchWeatherCommand;
import com.lorlavia.app.commands.SyncCommand;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.AqiUtils;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.LocaleUtils;
import com.lorlavia.app.utils.NotificationHelper;
import com.lorlavia.app.utils.PressureUtils;
import com.lorlavia.ble.UpdateDataHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanResultConverter;

/**
 * Subclasses supply two hooks: onSyncStarted runs before scanning and onScanComplete runs after
 * it. Both are called from SyncTask, and the class also serves as the pressure sensor listener.
 */
public abstract class SyncService2 extends Service implements SensorEventListener {

    /**
     * Hands scanData from the scan threads to the SyncTask worker: the producers assign and notify
     * under this lock, and the worker waits on it.
     */
    protected final Object dataLock = new Object();
    protected final Object stateLock = new Object();
    /**
     * Null until an advertisement from the saved MAC is parsed; doInBackground sets it back to
     * null at the end so the next run waits again.
     */
    protected UpdateDataHolder scanData;
    protected boolean active;
    /**
     * Not assigned in this class; SyncTask reads it as it stands, so history and weather calls may
     * receive null.
     */
    protected Location location;

    /**
     * True from onCreate until onDestroy, readable from outside without a service reference.
     */
    public static boolean running;

    /**
     * Last action taken in onStartCommand; onDestroy checks it to decide whether scanReceiver was
     * registered.
     */
    String action;

    /**
     * Created in onStartCommand with a timeout and released in onDestroy; any exception thrown by
     * release is ignored.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Last phone pressure reading with the temperature offset applied. onPreExecute resets it to
     * 0, so 0 means no reading this run and the phone-sensor notification is skipped.
     */
    private float lastPressure;

    /**
     * A single thread runs SyncTask instances one after another, so overlapping start commands
     * queue up instead of scanning at the same time over the shared scanData.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Receives results on the pre-O path, where the compat scanner runs with no filter; the only
     * match test is the MAC below.
     */
    private ScanCallback scanCallback
            =
            new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result != null && result.getDevice() != null) {
                        AppLog.logDebug(8192, "onLeScan " + result.getDevice().getAddress());
                        // TextUtils.equals treats two nulls as equal and null against a real
                        // address as different.
                        if (TextUtils.equals(result.getDevice().getAddress(), GeneralPreferences.getDeviceMac())) {
                            synchronized (dataLock) {
                                // Each matching advertisement replaces the previous one; notify
                                // wakes the worker waiting in doInBackground.
                                scanData = AqiUtils.parseExtendedHolder(result);

                                dataLock.notify();
                            }
                        }
                    }

                }
            };

    /**
     * Registered in onStartCommand on O and later for the recurrent job only, for broadcasts with
     * the SCAN_RESPONSE action carrying a platform ScanResult extra.
     */
    protected BroadcastReceiver scanReceiver
            = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            android.bluetooth.le.ScanResult extras = intent.getParcelableExtra("com.lorlavia.app.EXTRA_SCAN_RESPONSE");
            if (extras != null) {
                BluetoothDevice device = extras.getDevice();
                if (device != null) {
                    AppLog.logDebug(8192, "received " + device.getAddress());
                }
                if (device != null && TextUtils.equals(device.getAddress(), GeneralPreferences.getDeviceMac())) {
                    synchronized (dataLock) {
                        // Converts the platform result into the compat type so that both scan
                        // paths share the same parser.
                        scanData = AqiUtils.parseExtendedHolder(ScanResultConverter.fromNative(extras));


                        dataLock.notify();
                    }
                }

            }
        }

    };

    /**
     * Holds the service through a WeakReference, so a pending task does not keep it alive; if the
     * service is gone, doInBackground returns at once.
     */
    private static class SyncTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<SyncService2> serviceRef;
        private String action;
        private SensorManager sensorManager;
        private Sensor pressureSensor;

        public SyncTask(String action, SyncService2 service) {
            this.action = action;
            this.serviceRef = new WeakReference<>(service);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ScanSettings nativeScanSettings;
            no.nordicsemi.android.support.v18.scanner.ScanSettings scanSettings;
            final SyncService2 service = serviceRef.get();
            if (service == null) {
                return true;
            }
            if (TextUtils.isEmpty(GeneralPreferences.getDeviceMac())) {
                AppLog.logDebug(8192, "Device is not connected");
                return true;
            }
            // Only the recurrent find-device action scans; any other action falls through to
            // onPostExecute, which ends the run.
            if (!TextUtils.equals(action, "com.lorlavia.app.service.JOB_FIND_DEVICE_RECURRENT")) {
                return true;
            }
            long lastSync = GeneralPreferences.getLatestUploadTime();
            long now = System.currentTimeMillis();
            // 3600000 ms is one hour. The upload runs only if at least that long has passed since
            // the last upload and the user contributes to the global map; its errors are ignored.
            if (now - lastSync >= 3600000 && GeneralPreferences.isContributeGlobalMap()) {
                try {
                    new SyncCommand().call();
                } catch (ExceptionWithErrorCode err) {
                }
            }
            // The MAC is read again after the upload, and the scan is skipped if it is empty now.
            if (TextUtils.isEmpty(GeneralPreferences.getDeviceMac())) {
                AppLog.logDebug(8192, "Device is not connected");
                return true;
            }
            BluetoothManager bluetoothManager
                    = (BluetoothManager) TheApp.getAppContext()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return true;
            }
            BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
            if (btAdapter == null) {
                return true;
            }
            // Bluetooth being off, or having no manager or adapter, ends the run without any
            // error.
            if (!btAdapter.isEnabled()) {
                return true;
            }

            int location_allowed = androidx.core.content.ContextCompat.checkSelfPermission(TheApp.getAppContext(), Manifest.permission
                    .ACCESS_FINE_LOCATION);
            // Without fine location permission the run ends before any scan is started.
            if (location_allowed != PackageManager.PERMISSION_GRANTED) {
                return true;
            }

            // Captured before scanning starts and passed on to onScanComplete.
            long scanTime = System.currentTimeMillis();
            BluetoothLeScanner scanner = null;
            BluetoothLeScannerCompat nordicScanner = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(TheApp.getAppContext(), ScannerBroadcastReceiver.class);
                intent.putExtra("com.lorlavia.app.SCANNER_RECEIVER_ATMO", true);


                // The same request code and flag give an equal PendingIntent on every run, so
                // stopScan below matches the one given to startScan.
                PendingIntent callbackIntent = PendingIntent.getBroadcast(TheApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                scanner = btAdapter.getBluetoothLeScanner();
                // If the adapter has no scanner, no scan starts, but the code still waits the full
                // timeout below.
                if (scanner != null) {
                    try {
                        nativeScanSettings = new ScanSettings.Builder().setScanMode
                                (ScanSettings.SCAN_MODE_LOW_POWER).build();
                        List<ScanFilter> filters = new ArrayList<>();
                        // Filters by advertised name only; the MAC is checked in scanReceiver.
                        ScanFilter filter = new ScanFilter.Builder().setDeviceName("LORLAVIA")
                                .build();
                        filters.add(filter);
                        scanner.startScan(filters, nativeScanSettings, callbackIntent);
                    } catch (Exception ex) {
                        return false;
                    }
                }
                AppLog.logDebug(8192, "start scan");
                // Results arrive via scanReceiver; wait up to 15 s for a matching device
                synchronized (service.dataLock) {

                    AppLog.logDebug(8192, "got notification, mData = " + service.scanData);
                    // Waits only when no data has arrived yet, and only once. It returns on
                    // notify, after 15 s, or on interruption, and scanData may still be null
                    // afterwards.
                    if (service.scanData == null) {
                        try {
                            service.dataLock.wait(15000);
                        } catch (InterruptedException ignored) {
                        }
                    }

                }

                AppLog.logDebug(8192, "stop scan");
                if (scanner != null) {
                    try {
                        scanner.stopScan(callbackIntent);
                    } catch (Exception ignored) {
                    }
                }

            } else {
                // Before O the compat scanner reports through the service's callback; the null
                // filter list lets every advertisement through to the MAC check.
                nordicScanner = BluetoothLeScannerCompat.getScanner();
                scanSettings
                        = new no.nordicsemi.android.support.v18.scanner.ScanSettings.Builder()
                        .setScanMode
                        (2).build();
                if (nordicScanner != null) {
                    try {
                        nordicScanner.startScan(null, scanSettings, service.scanCallback);
                    } catch (Exception ex) {
                        return false;
                    }
                }


                AppLog.logDebug(8192, "start callback " + service.scanCallback);
                // Results arrive via scanCallback; wait up to 15 s for a matching device
                synchronized (service.dataLock) {

                    if (service.scanData == null) {
                        try {
                            service.dataLock.wait(15000);
                        } catch (InterruptedException ignored) {
                        }
                    }

                }

                AppLog.logDebug(8192, "stop callback " + service.scanCallback);
                nordicScanner = BluetoothLeScannerCompat.getScanner();
                if (nordicScanner != null) {
                    try {
                        nordicScanner.stopScan(service.scanCallback);
                    } catch (Exception ignored) {
                    }
                }
            }

            // Called whether or not a device was found, so scanData may be null here.
            NotificationHelper.notifyAirQuality(service.scanData);
            // The hook runs on the executor thread, not the main thread.
            service.onScanComplete(scanTime);
            if (service.scanData != null) {
                AppLog.logDebug(8192, "device found: isCalibrating " + service.scanData
                        .isCalibrating());
            }
            // Readings taken while the device reports calibrating are neither stored nor sent as
            // stats.
            if (service.scanData != null && !service.scanData.isCalibrating()) {
                AppLog.logDebug(8192, "device found: VOC = " + service.scanData.getVOC() +
                        ", location = " + service.location);
                HistoryStore.insertHolderAtLocation(service.scanData, service.location);


                // 43200000 ms is 12 hours, measured from now, which was read before the scan
                // began.
                if (now - GeneralPreferences.getLatestUploadStatTime() >= 43200000 && GeneralPreferences
                        .isSendStat()) {
                    try {
                        new AdcCommand(service.scanData).call();
                    } catch (ExceptionWithErrorCode err) {
                    }
                }
            }

            // Picks the pressure source: the device reading when hardware support is set,
            // otherwise the phone sensor when it is enabled and gave a positive reading this run.
            if (GeneralPreferences.isHwSupported()) {
                if (service.scanData != null)
                    PressureUtils.updatePressureNotifications(AqiUtils.applyTemperatureOffset(service
                            .scanData.getPressure()));
            } else if (GeneralPreferences.isHasPhonePressureSensor() && GeneralPreferences
                    .isUsePhonePressureSensor() && service.lastPressure > 0) {
                PressureUtils.updatePressureNotifications(service.lastPressure);
            }

            // uploadLocation applies its own hourly limit, so this call can end without any
            // request.
            if (GeneralPreferences.canUsePressure()) {
                uploadLocation(service.location);
            }

            // Mirrors the conditions under which onStartCommand registered the receiver. onDestroy
            // tries to unregister again, and the exception from that second attempt is ignored.
            if (TextUtils.equals(service.action, "com.lorlavia.app.service.JOB_FIND_DEVICE_RECURRENT") && service
                    .scanReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    service.unregisterReceiver(service.scanReceiver);
                } catch (Exception ignored) {
                }
            }
            service.scanData = null;

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bRet) {
            final SyncService2 service = serviceRef.get();
            if (service != null) {
                if (sensorManager != null) sensorManager.unregisterListener(service);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    service.stopForeground(true);
                } else {
                    service.stopSelf();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            SyncService2 service = serviceRef.get();
            if (service != null) {
                service.onSyncStarted();
                service.lastPressure = 0;
            }
            if (!isPressureLogging())
                return;

            sensorManager = (SensorManager) TheApp.getAppContext().getSystemService(Context
                    .SENSOR_SERVICE);
            if (sensorManager == null) {
                return;
            }

            pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (pressureSensor == null)
                return;
            sensorManager.registerListener(service, pressureSensor, sensorManager
                    .SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Called from onPreExecute before any background work starts.
     */
    protected abstract void onSyncStarted();

    /**
     * Receives the time in milliseconds captured just before the scan started, whether or not a
     * device was found.
     */
    protected abstract void onScanComplete(long scanTime);

    /**
     * Fetches weather only when more than one hour (60*60*1000 = 3600000 ms) has passed since the
     * last check and location is non-null. On failure the check time is reset to 0, so the next
     * call tries again straight away.
     */
    public static void uploadLocation(Location location) {
        if (System.currentTimeMillis() - GeneralPreferences.getLastWeatherCheckTime() > 60 *
                60 * 1000) {
            if (location != null) {
                try {
                    new FetchWeatherCommand(location.getLatitude(), location.getLongitude()).call();
                } catch (ExceptionWithErrorCode exceptionWithErrorCode) {
                    GeneralPreferences.setLastWeatherCheckTime(0L);
                    exceptionWithErrorCode.printStackTrace();
                }
            }
        }
    }

    /**
     * The phone sensor is used only when the phone has one, the user enabled it, and the device
     * hardware does not provide pressure.
     */
    private static boolean isPressureLogging() {
        return GeneralPreferences.isHasPhonePressureSensor() && GeneralPreferences
                .isUsePhonePressureSensor() && !GeneralPreferences.isHwSupported();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with the app's locale, so strings such as the searching notification
        // use it.
        super.attachBaseContext(LocaleUtils.wrapContext(newBase));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        try {
            if (wakeLock != null)
                wakeLock.release();
        } catch (Exception ignored) {
        }
        AppLog.logDebug(8192, "onDestroy SyncService");
        // Uses the same conditions as registration, so the receiver is unregistered only if it
        // could have been registered.
        if (TextUtils.equals(action, "com.lorlavia.app.service.JOB_FIND_DEVICE_RECURRENT") &&
                scanReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                unregisterReceiver(scanReceiver);
            } catch (Exception ignored) {
            }
        }
        running = false;
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event checks the preferences again. The notification gets the raw reading, while
        // lastPressure stores the value with the offset applied.
        if (isPressureLogging()) {
            PressureUtils.updatePressureNotifications(event.values[0]);
            lastPressure = AqiUtils.applyTemperatureOffset(event.values[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of a sticky service can deliver a null intent; with no action there is nothing
        // to run, so the service leaves foreground or stops.
        if (null == intent || null == intent.getAction()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            } else {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        AppLog.logDebug(8192, "onStartCommand " + intent.getAction());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppLog.logDebug(8192, "updateForegroundNotification()");
            // On O and later the service goes foreground with the searching notification before
            // any work is queued.
            NotificationHelper.startForegroundConnectionWithActions(this, TheApp.getAppContext().getString(R
                    .string.status_searching), true);
        }

        PowerManager powerManager = null;
        powerManager = (PowerManager) TheApp.getAppContext().getSystemService(Context.POWER_SERVICE);


        if (powerManager != null) {
            // A new lock is created on every start command and replaces the previous reference.
            wakeLock = powerManager
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "lorlavia:syncservice");
            if (wakeLock != null && !wakeLock.isHeld())
                wakeLock.acquire(5000);
        }

        action = intent.getAction();

        if (TextUtils.equals(action, "com.lorlavia.app.service.JOB_FIND_DEVICE_RECURRENT")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                IntentFilter filters = new IntentFilter();
                filters.addAction("com.lorlavia.app.SCAN_RESPONSE");


                // Android 13 and later need an explicit export flag; RECEIVER_NOT_EXPORTED accepts
                // only the app's own broadcasts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(scanReceiver, filters, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(scanReceiver, filters);
                }

            }
        }

        // Each start command queues its own task; the single-thread executor runs them in order.
        new SyncTask(intent.getAction(), this).executeOnExecutor(executor);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
