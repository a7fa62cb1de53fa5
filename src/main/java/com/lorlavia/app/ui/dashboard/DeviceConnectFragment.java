package com.lorlavia.app.ui.dashboard;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.ScanState;
import com.lorlavia.app.ui.UartActivity;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.AqiUtils;
import com.lorlavia.app.utils.DetachableCommandResultReceiver;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Base for screens that look for devices over BLE. While the screen is shown it scans (no filter,
 * scan mode 2) and reports what it hears through the scan hooks: a readable advertisement goes to
 * onDeviceFound; a device in DFU mode, which advertises only its name, goes to
 * onDeviceMatchedByName and, when that does not take it, to onDeviceAdvertised. Bluetooth state
 * and the location permission are reported through their hooks. A search (startSearch) is a scan with a time limit: when it runs out, onServiceStopped is called.
 * Command results (sent with receiver, also named requestListener and commandListener here)
 * arrive in onRequestCompleted.
 */
public abstract class DeviceConnectFragment extends BaseFragment implements DialogResultListener {

    /** Request code of the location permission request; subclasses see it in onRequestPermissionsResult. */
    protected static final int REQUEST_LOCATION_PERMISSION = 100;
    protected static final int REQUEST_ENABLE_BLUETOOTH = 103;

    private static final long SEARCH_TIMEOUT_MS = 15000L;
    private static final long CONNECTION_HELP_DELAY_MS = 20000L;

    protected Handler handler = new Handler(Looper.getMainLooper());

    protected final DetachableCommandResultReceiver requestListener = receiver;
    protected final DetachableCommandResultReceiver commandListener = receiver;

    private boolean scanning;
    private boolean searching;
    private boolean resumed;
    private boolean returning;
    private boolean deviceSeen;
    private boolean deviceConnected;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            AppLog.logDebug(8192, "scan failed " + errorCode);
            scanning = false;
            ScanState.isActive = false;
        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                onBluetoothEnabled();
                startScan();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                stopScan();
                onBluetoothDisabled();
            }
        }
    };

    private final Runnable searchTimeout = new Runnable() {
        @Override
        public void run() {
            if (searching) {
                stopSearch();
                onServiceStopped();
            }
        }
    };

    private final Runnable connectionHelpTask = new Runnable() {
        @Override
        public void run() {
            if (scanning && !deviceSeen) {
                showConnectionHelp();
            }
        }
    };

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Restarting keeps a long scan from being throttled by the system.
            if (resumed && scanning) {
                stopScan();
                startScan();
            }
            checkConnectionState();
            scheduleRefresh();
        }
    };

    private void scheduleRefresh() {
        handler.removeCallbacks(refreshTask);
        long interval = getRefreshIntervalMs();
        if (resumed && interval > 0) {
            handler.postDelayed(refreshTask, interval);
        }
    }

    private void handleScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null) {
            return;
        }
        String mac = result.getDevice().getAddress();
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null) {
            name = result.getDevice().getName();
        }
        ExtendedUpdateDataHolder holder = AqiUtils.parseExtendedHolder(result);
        if (holder != null) {
            if (holder.getMac() == null) {
                holder.setMac(mac);
            }
            if (holder.getName() == null) {
                holder.setName(name);
            }
            deviceSeen = true;
            onDeviceFound(holder);
        } else if (name != null && name.toLowerCase().contains("dfu")) {
            // A device in DFU mode advertises only its name ("DfuMode", "DfuAtmo", ...).
            if (onDeviceMatchedByName(name, mac) || onDeviceAdvertised(mac, name)) {
                deviceSeen = true;
            }
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(TheApp.getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the user to turn Bluetooth on (the answer comes back to onActivityResult), or turns it
     * on directly when ask is false.
     */
    public void enableBluetooth(boolean ask) {
        if (ask) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
        } else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.enable();
            }
        }
    }

    /** Whether location services are on; on Android 6 and later BLE scans find nothing without them. */
    public boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) TheApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Starts the BLE scan. With Bluetooth off onBluetoothDisabled is called instead, and without
     * the location permission onLocationPermissionMissing.
     */
    public void startScan() {
        if (scanning) {
            return;
        }
        if (!isBluetoothEnabled()) {
            onBluetoothDisabled();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasLocationPermission()) {
            onLocationPermissionMissing();
            return;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
        try {
            BluetoothLeScannerCompat.getScanner().startScan(null, settings, scanCallback);
        } catch (Exception e) {
            AppLog.logDebug(8192, "startScan failed: " + e.getMessage());
            return;
        }
        scanning = true;
        ScanState.isActive = true;
        deviceSeen = false;
        handler.removeCallbacks(connectionHelpTask);
        handler.postDelayed(connectionHelpTask, CONNECTION_HELP_DELAY_MS);
        onScanStarted();
    }

    public void stopScan() {
        handler.removeCallbacks(connectionHelpTask);
        if (!scanning) {
            return;
        }
        scanning = false;
        ScanState.isActive = false;
        try {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        } catch (Exception e) {
            AppLog.logDebug(8192, "stopScan failed: " + e.getMessage());
        }
        onScanStopped();
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * Looks for the device for a limited time; when the time runs out without stopSearch being
     * called, onServiceStopped is called.
     */
    public void startSearch() {
        searching = true;
        handler.removeCallbacks(searchTimeout);
        handler.postDelayed(searchTimeout, SEARCH_TIMEOUT_MS);
        startScan();
    }

    public void stopSearch() {
        searching = false;
        handler.removeCallbacks(searchTimeout);
        stopScan();
    }

    /**
     * Ends the flow: stops looking for devices and closes the host screen.
     */
    public void finishFlow() {
        stopSearch();
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    // Scan hooks

    protected void onScanStarted() {
    }

    protected void onScanStopped() {
    }

    /**
     * A readable advertisement. By default the stored device's readings are passed to the host.
     */
    protected boolean onDeviceFound(ExtendedUpdateDataHolder holder) {
        String mac = GeneralPreferences.getDeviceMac();
        if (holder != null && mac != null && TextUtils.equals(mac, holder.getMac())) {
            if (isAutoConnectEnabled() && isConnectionRequired()) {
                Activity activity = getActivity();
                if (activity instanceof UartActivity && !((UartActivity) activity).isDeviceConnected()) {
                    IntentFactory.startUartService();
                }
            }
            return forwardToActivity(holder);
        }
        return false;
    }

    protected boolean onDeviceAdvertised(String mac, String name) {
        return false;
    }

    protected boolean onDeviceMatchedByName(String deviceName, String address) {
        return false;
    }

    protected boolean forwardToActivity(ExtendedUpdateDataHolder data) {
        return false;
    }

    protected void onBluetoothEnabled() {
    }

    protected void onBluetoothDisabled() {
    }

    /**
     * Scanning needs the location permission. By default it is asked for; the answer comes back
     * to onRequestPermissionsResult with request code 100.
     */
    protected void onLocationPermissionMissing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    protected void onLocationPermissionDenied() {
    }

    protected void onBackgroundLocationPermissionDenied() {
    }

    protected void showConnectionHelp() {
    }

    // Connection hooks

    /** The host reports whether the device is connected; a change calls the matching hook. */
    protected void setDeviceConnected(boolean connected) {
        if (connected != deviceConnected) {
            deviceConnected = connected;
            if (connected) {
                onDeviceConnected();
            } else {
                onDeviceDisconnected();
            }
        }
    }

    /**
     * The host's link to the device service is up (or gone): the connection state is checked
     * again, and a lost link counts as a disconnected device.
     */
    public void setServiceConnected(boolean connected) {
        if (connected) {
            checkConnectionState();
        } else {
            setDeviceConnected(false);
        }
    }

    protected void onServiceStopped() {
    }

    protected void onDeviceConnected() {
    }

    protected void onDeviceDisconnected() {
        if (isAutoReconnectEnabled() && resumed) {
            startScan();
        }
    }

    protected boolean isConnectionRequired() {
        return true;
    }

    protected boolean isAutoConnectEnabled() {
        return true;
    }

    protected boolean isAutoReconnectEnabled() {
        return true;
    }

    protected void checkConnectionState() {
    }

    /** Called when the screen is shown again after having been left. */
    public void onReturnToScreen() {
    }

    /** How often a running scan is restarted and the connection state checked; 0 for never. */
    protected long getRefreshIntervalMs() {
        return 0;
    }

    // Command results

    @Override
    public void onDataReceived(String requestId, Object result) {
        onRequestCompleted(requestId, result);
    }

    public void onRequestCompleted(String requestId, Object result) {
    }

    protected boolean handlesCommand(String requestId, String commandType) {
        return false;
    }

    // Dialog results

    @Override
    public void onConfirm(int requestCode, Object result) {
        onDialogPositive(requestCode, result);
    }

    @Override
    public void onCancel(int requestCode, Object result) {
        onDialogNegative(requestCode, result);
    }

    public void onDialogPositive(int requestCode, Object object) {
    }

    public void onDialogNegative(int requestCode, Object object) {
    }

    // Lifecycle

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        TheApp.getAppContext().registerReceiver(bluetoothStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (returning) {
            onReturnToScreen();
        }
        returning = true;
        checkConnectionState();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasLocationPermission()
                && ContextCompat.checkSelfPermission(TheApp.getAppContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            onBackgroundLocationPermissionDenied();
        }
        startScan();
        scheduleRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        try {
            TheApp.getAppContext().unregisterReceiver(bluetoothStateReceiver);
        } catch (IllegalArgumentException ignore) {
        }
        handler.removeCallbacks(refreshTask);
        stopScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (hasLocationPermission()) {
                startScan();
            } else {
                onLocationPermissionDenied();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == Activity.RESULT_OK || isBluetoothEnabled()) {
                onBluetoothEnabled();
                startScan();
            } else {
                onBluetoothDisabled();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
