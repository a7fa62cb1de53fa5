package com.lorlavia.app.gatt;

import android.bluetooth.BluetoothDevice;

/**
 * Connection events reported by a GattManager to the service that owns it.
 */
public interface GattListener {

    void onDeviceConnected(BluetoothDevice device);

    /**
     * The link was closed on request.
     */
    void onDeviceDisconnected(BluetoothDevice device);

    /**
     * The link dropped without a request.
     */
    void onDeviceLinkLoss(BluetoothDevice device);

    /**
     * All operations queued after service discovery have completed.
     */
    void onDeviceReady(BluetoothDevice device);

    /**
     * Neither the sensor nor the UART service was found on the device.
     */
    void onDeviceNotSupported(BluetoothDevice device);

    void onError(BluetoothDevice device, String message, int errorCode);
}
