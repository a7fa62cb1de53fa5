package com.lorlavia.app.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.profile.BleService;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AppLog;

/**
 * Screen that binds to a BleService and turns its local broadcasts into device callbacks. The
 * binder reaches the subclass through onServiceBound; until then it is absent.
 */
public abstract class BleServiceActivity<B extends BleService.BleConnection> extends BaseDrawerActivity {

    private static final String BROADCAST_UART_TX = "com.lorlavia.app.ble.uart.BROADCAST_UART_TX";
    private static final String BROADCAST_UART_RX = "com.lorlavia.app.ble.uart.BROADCAST_UART_RX";
    private static final String BROADCAST_DATA = "com.lorlavia.app.ble.uart.BROADCAST_LORLAVIA_DATA";
    private static final String BROADCAST_HISTORY = "com.lorlavia.app.ble.uart.BROADCAST_LORLAVIA_HISTORY";
    private static final String EXTRA_DATA = "com.lorlavia.app.ble.uart.EXTRA_DATA";

    private B binder;
    private boolean binding;
    private boolean bindRequested;

    protected final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            binding = false;
            binder = (B) service;
            onServiceBound(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binding = false;
            binder = null;
            clearBinder();
            onDisconnected();
        }
    };

    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BleService.EXTRA_DEVICE);
            String action = intent.getAction();
            if (TextUtils.equals(action, BleService.BROADCAST_CONNECTION_STATE)) {
                switch (intent.getIntExtra(BleService.EXTRA_CONNECTION_STATE, BleService.STATE_DISCONNECTED)) {
                    case BleService.STATE_CONNECTED:
                        onDeviceConnected(device);
                        break;
                    case BleService.STATE_READY:
                        onDeviceReady(device);
                        break;
                    case BleService.STATE_DISCONNECTED:
                        onDeviceDisconnected(device);
                        break;
                    case BleService.STATE_LINK_LOSS:
                        onLinklossOccur(device);
                        break;
                    case BleService.STATE_DFU_MODE:
                        onDeviceDfuMode(device);
                        break;
                    case BleService.STATE_APPEARED:
                        onDeviceAppeared(device);
                        break;
                }
            } else if (TextUtils.equals(action, BleService.BROADCAST_ERROR)) {
                onDeviceError(device, intent.getStringExtra(BleService.EXTRA_ERROR_MESSAGE),
                        intent.getIntExtra(BleService.EXTRA_ERROR_CODE, 0));
            } else if (TextUtils.equals(action, BROADCAST_UART_RX)) {
                onDataReceived(device, intent.getByteArrayExtra(EXTRA_DATA));
            } else if (TextUtils.equals(action, BROADCAST_UART_TX)) {
                onDataSent(device, intent.getByteArrayExtra(EXTRA_DATA));
            } else if (TextUtils.equals(action, BROADCAST_DATA)) {
                onDataUpdated(intent.getParcelableExtra(EXTRA_DATA));
            } else if (TextUtils.equals(action, BROADCAST_HISTORY)) {
                onProgress(intent.getIntExtra(EXTRA_DATA, 0));
            }
        }
    };

    protected abstract Class<? extends BleService> getServiceClass();

    protected abstract void onServiceBound(B binder);

    /**
     * Drops the subclass's reference to the binder.
     */
    protected abstract void clearBinder();

    public abstract void onDataReceived(BluetoothDevice device, byte[] data);

    public abstract void onDataSent(BluetoothDevice device, byte[] data);

    public abstract void onDataUpdated(ExtendedUpdateDataHolder data);

    /**
     * Sync progress in percent.
     */
    public abstract void onProgress(int progress);

    /**
     * The service went away.
     */
    public abstract void onDisconnected();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleService.BROADCAST_CONNECTION_STATE);
        filter.addAction(BleService.BROADCAST_ERROR);
        filter.addAction(BROADCAST_UART_RX);
        filter.addAction(BROADCAST_UART_TX);
        filter.addAction(BROADCAST_DATA);
        filter.addAction(BROADCAST_HISTORY);
        LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, filter);
        // Joins the service if it is already running; a later start also connects the screen.
        bindRequested = bindService(new Intent(this, getServiceClass()), serviceConnection, 0);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
        unbindUartService();
        super.onDestroy();
    }

    /**
     * Binds to the service; the binder arrives in onServiceBound.
     */
    public void bindUartService() {
        if (binder != null || binding) {
            return;
        }
        binding = bindService(new Intent(this, getServiceClass()), serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested |= binding;
    }

    /**
     * Starts the service, which connects to the saved device, and binds to it.
     */
    public void connectToDevice() {
        IntentFactory.startUartService();
        bindUartService();
    }

    public void unbindUartService() {
        if (!bindRequested) {
            return;
        }
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            AppLog.logDebug(8192, "Service was not bound");
        }
        clearBinder();
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        if (conn == serviceConnection) {
            binder = null;
            binding = false;
            bindRequested = false;
        }
    }

    public boolean isServiceBound() {
        return binder != null;
    }

    public boolean isServiceBinding() {
        return binding;
    }

    public boolean isDeviceConnecting() {
        return binder != null && binder.isConnecting();
    }

    public boolean isBoundDeviceConnected() {
        return binder != null && binder.isConnected();
    }

    public void disconnectDevice() {
        if (binder != null) {
            binder.disconnect();
        }
    }

    /**
     * Removes the bond of the saved device; the platform call is hidden, so it is made
     * reflectively.
     */
    public void resetBond() {
        String mac = GeneralPreferences.getDeviceMac();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        try {
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            AppLog.logDebug(8192, "removeBond failed: " + e);
        }
    }

    /**
     * Disconnects the device and leaves the service.
     */
    public void disconnectAll() {
        disconnectDevice();
        unbindUartService();
    }

    public void onDeviceConnected(BluetoothDevice device) {
        onDeviceConnected(device, device != null && device.getBondState() == BluetoothDevice.BOND_BONDED);
    }

    public void onDeviceConnected(BluetoothDevice device, boolean bonded) {
    }

    public void onDeviceDisconnected(BluetoothDevice device) {
    }

    public void onDeviceReady(BluetoothDevice device) {
    }

    public void onDeviceAppeared(BluetoothDevice device) {
    }

    public void onDeviceDfuMode(BluetoothDevice device) {
    }

    public void onLinklossOccur(BluetoothDevice device) {
        onLinkLoss(device);
    }

    public void onLinkLoss(BluetoothDevice device) {
        onDeviceDisconnected(device);
    }

    public void onDeviceError(BluetoothDevice device, String message, int code) {
        onConnectionError(device, message, code);
    }

    public void onConnectionError(BluetoothDevice device, String message, int errorCode) {
        AppLog.logDebug(8192, "onConnectionError " + message + " (" + errorCode + ")");
    }

    @Override
    public void onConfirm(int requestCode, Object object) {
        forwardConfirm(requestCode, object);
    }

    @Override
    public void onCancel(int requestCode, Object object) {
        forwardCancel(requestCode, object);
    }

    /**
     * Dialog confirmations; screens with their own handling override this.
     */
    public void forwardConfirm(int requestCode, Object data) {
        super.onConfirm(requestCode, data);
    }

    /**
     * Dialog cancellations; screens with their own handling override this.
     */
    public void forwardCancel(int requestCode, Object data) {
        super.onCancel(requestCode, data);
    }

    protected boolean useDefaultTitle() {
        return true;
    }

    /**
     * Layout of the screen; 0 keeps the drawer layout.
     */
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        int resId = getLayoutResId();
        return resId != 0 ? resId : super.getLayoutId();
    }

    protected boolean isNavDrawerEnabled() {
        return true;
    }

    @Override
    protected boolean hasDrawer() {
        return isNavDrawerEnabled() && super.hasDrawer();
    }
}
