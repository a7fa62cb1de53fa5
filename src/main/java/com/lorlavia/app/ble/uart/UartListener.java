package com.lorlavia.app.ble.uart;

import android.bluetooth.BluetoothDevice;

import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.gatt.GattListener;

/**
 * Callbacks from UartSensorManager for UART traffic, sensor updates and status codes.
 */
public interface UartListener extends GattListener {
    /**
     * Called when notifications of the UART characteristic have been enabled
     */
    void onNotificationsEnabled();

    /**
     * Called when data has been received from the device.
     *
     * @param device device
     * @param data   data that were received
     */
    void onDataReceived(BluetoothDevice device, byte[] data);

    /**
     * Called after data has been sent to the device.
     *
     * @param device device
     * @param data   data that were sent
     */
    void onDataSent(BluetoothDevice device, byte[] data);

    /**
     * Called after data has changed.
     *
     * @param data data which was changed
     */
    void onDataUpdated(ExtendedUpdateDataHolder data);

    /**
     * Receives a status code from the connection; the code is not interpreted here.
     */
    void onStatusCode(int statusCode);
}
