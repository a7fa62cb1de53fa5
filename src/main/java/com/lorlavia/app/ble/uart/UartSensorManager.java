/*
 * Owns one sensor connection: the characteristic slots, the data holder and the outgoing write
 * state, which its UartGattCallback fills and reads. Callers send text or bytes to the UART, which
 * go out as one write or in 20-byte chunks that the callback continues, and callers can trigger
 * fresh sensor reads.
 */
package com.lorlavia.app.ble.uart;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.TextUtils;

import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.gatt.GattManager;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.ble.UpdateDataHolder;

import java.util.UUID;

public class UartSensorManager extends GattManager<UartListener> {
    /**
     * Characteristic slots are set by the callback's find methods and nulled by
     * clearCharacteristics; a null slot is skipped when operations are queued.
     */
    BluetoothGattCharacteristic vocCharacteristic;
    BluetoothGattCharacteristic temperatureCharacteristic;
    BluetoothGattCharacteristic humidityCharacteristic;
    BluetoothGattCharacteristic statusCharacteristic;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothGattCharacteristic pmCharacteristic;
    ExtendedUpdateDataHolder dataHolder = new ExtendedUpdateDataHolder();

    public static final UUID SERVICE_UUID = UUID.fromString("d8890001-bdaa-4211-bff6-eefeafa5b779");
    static final UUID WRITE_CHAR_UUID = UUID.fromString("d8890002-bdaa-4211-bff6-eefeafa5b779");
    static final UUID NOTIFY_CHAR_UUID = UUID.fromString("d8890003-bdaa-4211-bff6-eefeafa5b779");

    /**
     * pendingData is the payload being sent and writeOffset is how many of its bytes have already
     * been queued; a non-null pendingData blocks new sends.
     */
    byte[] pendingData;
    int writeOffset;

    private final GattManager<UartListener>.GattCallback callback = new UartGattCallback(this);

    public UartSensorManager(Context context) {
        super(context);
    }

    @Override
    public ExtendedUpdateDataHolder getDataHolder() {
        return dataHolder;
    }

    public void sendString(String s) {
        AppLog.logDebug(8192, "send \"" + s + "\"");
        // Empty or null text is logged but not sent; the bytes use the platform default charset.
        if (!TextUtils.isEmpty(s)) sendBytes(s.getBytes());
    }

    public void sendBytes(byte[] data) {
        if (writeCharacteristic == null) return;
        // Data given while another send is still pending is dropped, not queued.
        if (data != null && data.length > 0 && pendingData == null) {
            pendingData = data;
            writeOffset = 0;

            // without write request support the data goes out in chunks of 20 bytes
            boolean writeWithResponse = (writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
            // Example: 45 bytes without write-request support queue bytes 0 to 19 here and leave
            // writeOffset at 20, and the callback queues the rest.
            if (!writeWithResponse) {
                int len = Math.min(data.length, 20);
                writeOffset += len;
                enqueue(GattOperation.write(writeCharacteristic, data, 0, len));
            } else {
                // The whole payload goes out in one write, so the first completion already finds
                // writeOffset equal to the length.
                writeOffset = data.length;
                enqueue(GattOperation.write(writeCharacteristic, data, 0, data.length));
            }
        }
    }

    /**
     * Only queues the reads and returns the holder right away; the new values arrive later through
     * handleSensorData. The PM characteristic is not in this list.
     */
    public UpdateDataHolder requestSensorReads() {
        if (vocCharacteristic != null) {
            enqueue(GattOperation.read(vocCharacteristic));
        }
        if (temperatureCharacteristic != null) {
            enqueue(GattOperation.read(temperatureCharacteristic));
        }
        if (humidityCharacteristic != null) {
            enqueue(GattOperation.read(humidityCharacteristic));
        }
        if (statusCharacteristic != null) {
            enqueue(GattOperation.read(statusCharacteristic));
        }
        return dataHolder;
    }

    @Override
    protected GattManager<UartListener>.GattCallback getCallback() {
        return callback;
    }

    @Override
    protected boolean usesNotifications() {
        return true;
    }

    /**
     * The firmware version is refreshed first, then the incoming holder replaces the current one
     * only if its time is strictly later; on equal times the current holder is kept.
     */
    public void mergeDataHolder(ExtendedUpdateDataHolder dataHolder) {
        if (this.dataHolder != null) {
            this.dataHolder.setCurrentFwVersion(GeneralPreferences.getCurrentFwVer());
            if (this.dataHolder.getTime() < dataHolder.getTime()) {
                this.dataHolder = dataHolder;
            }
        }
    }

    @Override
    public void resetDataHolder() {
        dataHolder = new ExtendedUpdateDataHolder();
    }
}
