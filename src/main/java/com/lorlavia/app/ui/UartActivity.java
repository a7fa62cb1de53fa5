/*
 * Drawer screen that binds to LorlaviaUARTService through getServiceClass. It keeps the SyncHelper
 * passed to onServiceBound until clearBinder or onDestroy drops it. Without a binder, the status
 * queries return 0 or false and commands are dropped; incoming and outgoing bytes are only logged
 * as hex.
 */
package com.lorlavia.app.ui;

import android.bluetooth.BluetoothDevice;

import com.lorlavia.app.ble.uart.LorlaviaUARTService;
import com.lorlavia.app.ble.uart.UartSyncService;
import com.lorlavia.app.connection.ConnectionHost;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.profile.BleService;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.MediaUtils;

/**
 * Screen bound to LorlaviaUARTService; every device call checks that the binder is present and
 * does nothing until onServiceBound runs.
 */
public class UartActivity extends BleServiceActivity<UartSyncService.SyncHelper> implements ConnectionHost {
    /**
     * Non-null only between onServiceBound and clearBinder or onDestroy.
     */
    protected UartSyncService.SyncHelper uartBinder;

    @Override
    protected void clearBinder() {
        uartBinder = null;
    }

    public int getDeviceLevel() {
        // A level of 0 is also what an unbound screen reports.
        return uartBinder != null ? uartBinder.getLevel() : 0;
    }

    public boolean isDeviceConnected() {
        return uartBinder != null && uartBinder.isConnected();
    }

    public boolean isSyncing() {
        return uartBinder != null && uartBinder.isSyncing();
    }

    @Override
    protected void onServiceBound(UartSyncService.SyncHelper binder) {
        AppLog.logDebug(8192, "onServiceBinded " + binder);
        uartBinder = binder;
    }

    public void sendCommand(String hex) {
        if (uartBinder != null) {
            // The hex string is passed to the binder unchanged.
            uartBinder.send(hex);
        }
    }

    @Override
    public void onDataReceived(BluetoothDevice device, byte[] data) {
        // Received bytes are logged as hex and nothing else is done with them.
        AppLog.logDebug(8192, "onDataReceived: " + MediaUtils.bytesToHex(data));
    }

    @Override
    public void onDataSent(BluetoothDevice device, byte[] data) {
        AppLog.logDebug(8192, "onDataSent: " + MediaUtils.bytesToHex(data));
    }

    @Override
    protected Class<? extends BleService> getServiceClass() {
        return LorlaviaUARTService.class;
    }

    @Override
    public void onDataUpdated(ExtendedUpdateDataHolder data) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.uartBinder = null;
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    protected int getMenuRes() {
        // Both return 0, so onPostCreate leaves the title as the layout sets it.
        return 0;
    }

    @Override
    protected int getTitleRes() {
        return 0;
    }
}
