package com.lorlavia.app.profile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlavia.app.R;
import com.lorlavia.app.gatt.GattListener;
import com.lorlavia.app.gatt.GattManager;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.NotificationHelper;

/**
 * Service that keeps the link to the saved device. It connects on start, reports connection
 * events to bound screens as local broadcasts, and hands them a BleConnection as binder.
 */
public abstract class BleService extends Service implements GattListener {

    public static final String BROADCAST_CONNECTION_STATE = "com.lorlavia.app.profile.BROADCAST_CONNECTION_STATE";
    public static final String BROADCAST_ERROR = "com.lorlavia.app.profile.BROADCAST_ERROR";
    public static final String EXTRA_DEVICE = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE";
    public static final String EXTRA_CONNECTION_STATE = "com.lorlavia.app.profile.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_ERROR_MESSAGE = "com.lorlavia.app.profile.EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_ERROR_CODE = "com.lorlavia.app.profile.EXTRA_ERROR_CODE";

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_LINK_LOSS = 4;
    public static final int STATE_DFU_MODE = 5;
    public static final int STATE_APPEARED = 6;

    protected Handler handler;
    protected GattManager<? extends GattListener> gattManager;
    private BluetoothDevice device;
    private boolean connecting;
    private boolean dfuRunning;

    /**
     * Binder handed to bound screens; it drives the connection of this service.
     */
    public class BleConnection extends Binder {

        /**
         * Connects to the saved device unless a link exists or is being made.
         */
        public void connect() {
            BluetoothDevice target = findSavedDevice();
            if (target == null || gattManager == null || gattManager.isConnected() || connecting) {
                return;
            }
            device = target;
            connecting = true;
            sendState(STATE_CONNECTING);
            updateState();
            gattManager.connect(target);
        }

        public void disconnect() {
            connecting = false;
            if (gattManager != null) {
                gattManager.disconnect();
            }
        }

        public boolean isConnected() {
            return gattManager != null && gattManager.isConnected();
        }

        public boolean isDeviceConnected() {
            return isConnected();
        }

        public boolean isConnecting() {
            return connecting;
        }

        public BluetoothDevice getDevice() {
            return device;
        }
    }

    protected abstract BleConnection getConnection();

    protected abstract GattManager<? extends GattListener> createGattManager();

    protected abstract void onConnectionReady();

    protected abstract void onConnectionLost();

    /**
     * Sets up the PendingIntent the service uses to start itself again.
     */
    protected abstract void initPendingIntent();

    protected void startLocationTracking() {
    }

    /**
     * Whether the service has work left that keeps it alive after the last screen unbinds.
     */
    protected boolean hasPendingWork() {
        return false;
    }

    public boolean shouldAutoConnect(BluetoothDevice device) {
        return false;
    }

    protected void connectIfNeeded() {
        getConnection().connect();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    private BluetoothDevice findSavedDevice() {
        String mac = GeneralPreferences.getDeviceMac();
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        return adapter.getRemoteDevice(mac);
    }

    /**
     * Refreshes the foreground notification with the connection state.
     */
    protected void updateState() {
        if (dfuRunning) {
            return;
        }
        int resId = getConnection() != null && getConnection().isConnected() ? R.string.status_connected
                : connecting ? R.string.status_connecting : R.string.status_searching;
        NotificationHelper.showConnectionNotification(this, getString(resId),
                gattManager != null ? gattManager.getDataHolder() : null, false, 0, false);
    }

    /**
     * A firmware update owns the device now: this service neither connects nor stays.
     */
    protected void handleDfuRunning() {
        dfuRunning = true;
        stopSelf();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        initPendingIntent();
        gattManager = createGattManager();
        ((GattManager<GattListener>) gattManager).setGattCallbacks(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (dfuRunning) {
            return START_NOT_STICKY;
        }
        connectIfNeeded();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getConnection();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Rebinding screens get onRebind.
        return true;
    }

    @Override
    public void onDestroy() {
        if (gattManager != null) {
            gattManager.disconnect();
            gattManager.close();
        }
        super.onDestroy();
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        connecting = false;
        AppLog.logDebug(8192, "onDeviceConnected " + device.getAddress());
        sendState(STATE_CONNECTED);
        updateState();
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        sendState(STATE_READY);
        onConnectionReady();
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        connecting = false;
        AppLog.logDebug(8192, "onDeviceDisconnected");
        sendState(STATE_DISCONNECTED);
        onConnectionLost();
        updateState();
    }

    @Override
    public void onDeviceLinkLoss(BluetoothDevice device) {
        connecting = false;
        AppLog.logDebug(8192, "onDeviceLinkLoss");
        sendState(STATE_LINK_LOSS);
        onConnectionLost();
        updateState();
    }

    /**
     * The device is advertising again (found by a scan); connect when allowed.
     */
    public void onDeviceAppeared(BluetoothDevice device) {
        sendState(STATE_APPEARED);
        if (shouldAutoConnect(device)) {
            connectIfNeeded();
        }
    }

    /**
     * A device without the sensor and UART services is taken to be in its bootloader (DFU mode).
     */
    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        sendState(STATE_DFU_MODE);
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        AppLog.logDebug(8192, "onError " + message + " (" + errorCode + ")");
        connecting = false;
        final Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_DEVICE, device);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendState(int state) {
        final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(EXTRA_DEVICE, device);
        broadcast.putExtra(EXTRA_CONNECTION_STATE, state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
