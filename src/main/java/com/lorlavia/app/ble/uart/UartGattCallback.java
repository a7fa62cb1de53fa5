/*
 * Turns GATT events from an air-quality sensor into readings, and carries a UART text channel
 * alongside them. On connection, findSensorCharacteristics and findWriteCharacteristics store the
 * characteristics of the V1, V2 or V3 sensor service and of the UART service in the manager's
 * fields. buildOperationQueue then queues a read and a notification subscription for each of them.
 * Read results and notifications both pass through handleSensorData, which decodes each value by
 * UUID into the manager's shared data holder; notifications it does not recognise are passed on as
 * raw UART data. onWriteComplete continues multi-part writes that the manager starts.
 */
package com.lorlavia.app.ble.uart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.lorlavia.app.gatt.GattManager;
import com.lorlavia.app.gatt.GattManager.GattOperation;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.AqiUtils;
import com.lorlavia.ble.AqiCalculator;
import com.lorlavia.ble.BleUuids;

import org.apache.commons.lang3.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Shares all of its state with the owning UartSensorManager through that manager's package-private
 * fields, apart from the three skip flags.
 */
class UartGattCallback extends GattManager<UartListener>.GattCallback {
    final UartSensorManager manager;

    // on hardware version 1 the first temperature, humidity and status values are skipped
    private boolean skipFirstHumidity, skipFirstTemperature, skipFirstInfo;

    UartGattCallback(UartSensorManager manager) {
        // GattCallback is an inner class of GattManager, so the enclosing manager instance has to
        // be bound through this qualified super call.
        manager.super();
        this.manager = manager;
    }

    /**
     * Returns true when the UUID belongs to a known sensor characteristic, even if the value was
     * too short and nothing was stored, and false for anything else, so that onNotification can
     * treat it as UART payload.
     */
    private boolean handleSensorData(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {

        // While the holder is not activated, the firmware version is reloaded from preferences on
        // every value.
        if (!manager.dataHolder.isActivated()) {
            manager.dataHolder.setCurrentFwVersion(GeneralPreferences.getCurrentFwVer());
        }

        UUID uuid = ch.getUuid();
        if (uuid.equals(BleUuids.V1_VOC_UUID)) {
            // VOC levels
            float voc = AqiCalculator.parseVoc(ch.getValue());
            manager.dataHolder.setVOC(voc);
        } else if (uuid.equals(BleUuids.V1_TEMPERATURE_UUID)) {
            // temperature
            float t = AqiUtils.parseTemperature(ch.getValue()[0]);
            // The hardware version is read from preferences on every value; on version 1 the first
            // temperature after buildOperationQueue armed the flag is dropped and the flag is
            // cleared.
            if (GeneralPreferences.getHwVersion() == 1 && skipFirstTemperature) {
                skipFirstTemperature = false;
            } else {
                manager.dataHolder.setTemperature(t);
            }

        } else if (uuid.equals(BleUuids.V1_HUMIDITY_UUID)) {
            // humidity
            int h = AqiUtils.parseHumidity(ch.getValue()[0]);
            if (GeneralPreferences.getHwVersion() == 1 && skipFirstHumidity) {
                skipFirstHumidity = false;
            } else {
                manager.dataHolder.setHumidity(h);
            }

        } else if (uuid.equals(BleUuids.V1_STATUS_UUID)) {
            // status
            int s = ch.getValue()[0];

            if (GeneralPreferences.getHwVersion() == 1 && skipFirstInfo) {
                skipFirstInfo = false;

            } else {
                manager.dataHolder.setInfo(s);
            }
        } else if (uuid.equals(BleUuids.V2_VOC_UUID) || uuid.equals(BleUuids.V3_VOC_UUID)) {
            // V2, V3 voc
            byte[] vocValue = Arrays.copyOfRange(ch.getValue(), 0, 2);
            // The two value bytes are swapped before conversion, so [a, b] is parsed as [b, a];
            // the same reversal is applied to every multi-byte field below.
            ArrayUtils.reverse(vocValue);
            float voc = AqiCalculator.parseTwoByteVoc(vocValue);
            manager.dataHolder.setVOC(voc);

        } else if (uuid.equals(BleUuids.V2_CLIMATE_UUID) || uuid.equals(BleUuids.V3_CLIMATE_UUID)) {

            // humidity, temperature, pressure and optionally a two-byte temperature
            if (ch.getValue().length < 6) {
                // request again
                manager.requestSensorReads();
                // A value shorter than six bytes stores nothing and skips the listener update; all
                // sensor characteristics are read again instead.
                return true;
            }
            // Layout: byte 0 humidity, byte 1 temperature, bytes 2 to 5 pressure, and optionally
            // bytes 6 and 7 a two-byte temperature.
            int h = AqiUtils.parseHumidity(ch.getValue()[0]);
            manager.dataHolder.setHumidity(h);

            float t = AqiUtils.parseTemperature(ch.getValue()[1]);
            manager.dataHolder.setTemperature(t);


            byte[] pressureValue = Arrays.copyOfRange(ch.getValue(), 2, 6);
            ArrayUtils.reverse(pressureValue);

            float pressure = AqiUtils.parsePressure(pressureValue);
            manager.dataHolder.setPressure(pressure);

            // Only an 8-byte value carries the finer temperature, which overwrites the one-byte
            // temperature set above; a 7-byte value is treated like a 6-byte one.
            if (ch.getValue().length == 8) {
                byte[] temperatureValue = Arrays.copyOfRange(ch.getValue(), 6, 8);
                ArrayUtils.reverse(temperatureValue);

                float airTempValue = AqiUtils.parseTwoByteTemperature(temperatureValue);
                manager.dataHolder.setTemperature(airTempValue);
            }

        } else if (uuid.equals(BleUuids.V2_STATUS_UUID) || uuid.equals(BleUuids.V3_STATUS_UUID)) {
            // status and battery level
            byte[] statusValue = Arrays.copyOfRange(ch.getValue(), 0, 2);
            // Byte 0 is the status and byte 1 is the battery level; if the value is shorter than
            // two bytes, copyOfRange pads it with zeros.
            int s = statusValue[0];
            byte b = statusValue[1];

            manager.dataHolder.setInfo(s);

            manager.dataHolder.setBatteryPercentage(b);

        } else if (uuid.equals(BleUuids.V3_PM_UUID)) {
            // pm data
            if (ch.getValue().length == 8) {
                // 8-byte layout: three 2-byte integers at offsets 0, 2 and 4; bytes 6 and 7 are
                // not read.
                byte[] pm1 = Arrays.copyOfRange(ch.getValue(), 0, 2);
                ArrayUtils.reverse(pm1);
                int pm1Value = AqiCalculator.bytesToInt(pm1);

                byte[] pm25 = Arrays.copyOfRange(ch.getValue(), 2, 4);
                ArrayUtils.reverse(pm25);
                int pm25Value = AqiCalculator.bytesToInt(pm25);

                byte[] pm10 = Arrays.copyOfRange(ch.getValue(), 4, 6);
                ArrayUtils.reverse(pm10);
                int pm10Value = AqiCalculator.bytesToInt(pm10);

                manager.dataHolder.setPm(pm1Value, pm25Value, pm10Value);

            } else if (ch.getValue().length == 12) {
                // 12-byte layout: three 3-byte floats at offsets 0, 3 and 6; bytes 9 to 11 are not
                // read. A PM value of any other length stores nothing, but the steps after the
                // branch still run.
                byte[] pm1 = Arrays.copyOfRange(ch.getValue(), 0, 3);
                ArrayUtils.reverse(pm1);
                float pm1_float = AqiCalculator.bytesToFloat(pm1);
                // An exact 1000 is capped to 999; the same is done for PM2.5 and PM10.
                if (pm1_float == 1000f) {
                    pm1_float = 999f;
                }

                byte[] pm25 = Arrays.copyOfRange(ch.getValue(), 3, 6);
                ArrayUtils.reverse(pm25);
                float pm25_float = AqiCalculator.bytesToFloat(pm25);
                if (pm25_float == 1000f) {
                    pm25_float = 999f;
                }

                byte[] pm10 = Arrays.copyOfRange(ch.getValue(), 6, 9);
                ArrayUtils.reverse(pm10);
                float pm10_float = AqiCalculator.bytesToFloat(pm10);
                if (pm10_float == 1000f) {
                    pm10_float = 999f;
                }

                manager.dataHolder.setPm(pm1_float, pm25_float, pm10_float);
                // 167772.16 marks an error value, which is not saved
                if(pm1_float != 167772.16f
                         && pm25_float != 167772.16f
                         && pm10_float != 167772.16f) {
                    // Only values stored here are later used by the hardware-version-four fallback
                    // below.
                    GeneralPreferences.saveLastPm(pm1_float, pm25_float, pm10_float);
                }
            }

        } else
            return false;

        //update PM data from shared prefs in case we have AT with 4 version
        if (GeneralPreferences.isHwVersionFour() && manager.dataHolder.getInfo() != null && !manager.dataHolder.isPmIsOn()) {
            // When the sensor reports status but its PM measurement is off, the PM values last
            // saved from a 12-byte reading are shown instead.
            manager.dataHolder.setPm(GeneralPreferences.getLastPm1(),
                    GeneralPreferences.getLastPm25(),
                    GeneralPreferences.getLastPm10());
        }

        // The listener hears only about a complete set of readings, or about any reading while the
        // sensor calibrates; the time is kept in whole seconds.
        if (manager.dataHolder.isValidAllData() || manager.dataHolder.isCalibrating()) {
            // The reading is taken now; UartSyncService buckets and saves it by this time.
            manager.dataHolder.setTime(System.currentTimeMillis() / 1000L);
            manager.listener.onDataUpdated(manager.dataHolder);
        }

        return true;
    }

    @Override
    protected Deque<GattOperation> buildOperationQueue(BluetoothGatt gatt) {
        // A new queue drops any write still in progress, so that sendBytes accepts data again.
        manager.pendingData = null;

        // These flags are re-armed on every connection, so on hardware version 1 the first
        // temperature, humidity and status values received after it are discarded.
        skipFirstTemperature = true;
        skipFirstHumidity = true;
        skipFirstInfo = true;

        Deque<GattOperation> operations = new LinkedList<>();
        // For each characteristic the read is queued before its subscription, in the order VOC,
        // temperature or climate, humidity, status, PM; characteristics that were not found are
        // skipped.
        if (manager.vocCharacteristic != null) {
            operations.add(GattOperation.read(manager.vocCharacteristic));
            operations.add(GattOperation.enableNotifications(manager.vocCharacteristic));
        }

        if (manager.temperatureCharacteristic != null) {
            operations.add(GattOperation.read(manager.temperatureCharacteristic));
            operations.add(GattOperation.enableNotifications(manager.temperatureCharacteristic));
        }

        if (manager.humidityCharacteristic != null) {
            operations.add(GattOperation.read(manager.humidityCharacteristic));
            operations.add(GattOperation.enableNotifications(manager.humidityCharacteristic));
        }


        if (manager.statusCharacteristic != null) {
            operations.add(GattOperation.read(manager.statusCharacteristic));
            operations.add(GattOperation.enableNotifications(manager.statusCharacteristic));
        }

        if (manager.pmCharacteristic != null) {
            operations.add(GattOperation.read(manager.pmCharacteristic));
            operations.add(GattOperation.enableNotifications(manager.pmCharacteristic));
        }

        // The UART notify subscription is queued last, and its descriptor write is what
        // onDescriptorWritten reports as onNotificationsEnabled.
        operations.add(GattOperation.enableNotifications(manager.notifyCharacteristic));
        return operations;
    }

    @Override
    protected boolean findSensorCharacteristics(BluetoothGatt gatt) {
        // The first sensor service present decides the layout: V1 is tried, then V2, then V3, and
        // a service that lacks a characteristic fails without trying the next one. Slots that a
        // layout does not use are left unchanged here; clearCharacteristics nulls them.
        BluetoothGattService service = gatt.getService(BleUuids.V1_SERVICE_UUID);
        if (service != null) {
            // V1
            manager.vocCharacteristic = service.getCharacteristic(BleUuids.V1_VOC_UUID);
            manager.temperatureCharacteristic = service.getCharacteristic(BleUuids.V1_TEMPERATURE_UUID);
            manager.humidityCharacteristic = service.getCharacteristic(BleUuids.V1_HUMIDITY_UUID);
            manager.statusCharacteristic = service.getCharacteristic(BleUuids.V1_STATUS_UUID);
            return manager.vocCharacteristic != null
                    && manager.temperatureCharacteristic != null
                    && manager.humidityCharacteristic != null
                    && manager.statusCharacteristic != null;
        }

        service = gatt.getService(BleUuids.V2_SERVICE_UUID);
        if (service != null) {
            // V2
            manager.vocCharacteristic = service.getCharacteristic(BleUuids.V2_VOC_UUID);
            // On V2 and V3 the temperature slot holds the combined climate characteristic, so
            // humidity is not a separate characteristic there.
            manager.temperatureCharacteristic = service.getCharacteristic(BleUuids.V2_CLIMATE_UUID); // gives temperature, humidity and pressure together
            manager.statusCharacteristic = service.getCharacteristic(BleUuids.V2_STATUS_UUID); // gives status and battery percentage together
            return manager.vocCharacteristic != null
                    && manager.temperatureCharacteristic != null
                    && manager.statusCharacteristic != null;
        }

        service = gatt.getService(BleUuids.V3_SERVICE_UUID);
        if (service != null) {
            // V3
            manager.vocCharacteristic = service.getCharacteristic(BleUuids.V3_VOC_UUID);
            manager.temperatureCharacteristic = service.getCharacteristic(BleUuids.V3_CLIMATE_UUID); // gives temperature, humidity and pressure together
            manager.pmCharacteristic = service.getCharacteristic(BleUuids.V3_PM_UUID);
            manager.statusCharacteristic = service.getCharacteristic(BleUuids.V3_STATUS_UUID); // gives status and battery percentage together
            return  manager.vocCharacteristic != null
                    && manager.temperatureCharacteristic != null
                    && manager.pmCharacteristic != null
                    && manager.statusCharacteristic != null;
        }

        return false;
    }

    @Override
    public boolean findWriteCharacteristics(BluetoothGatt gatt) {
        // The UART service from BleUuids is preferred; the manager's own service UUID is used only
        // when that service is absent.
        BluetoothGattService uartService = gatt.getService(BleUuids.UART_SERVICE_UUID);

        if (uartService != null) {
            manager.writeCharacteristic = uartService.getCharacteristic(BleUuids.UART_WRITE_UUID);
            manager.notifyCharacteristic = uartService.getCharacteristic(BleUuids.UART_NOTIFY_UUID);
        } else {
            uartService = gatt.getService(UartSensorManager.SERVICE_UUID);
            if (uartService != null) {
                manager.writeCharacteristic = uartService.getCharacteristic(UartSensorManager.WRITE_CHAR_UUID);
                manager.notifyCharacteristic = uartService.getCharacteristic(UartSensorManager.NOTIFY_CHAR_UUID);
            }
        }

        boolean writeSupported = false, writeNoResponseSupported = false;
        if (manager.writeCharacteristic != null) {
            final int rxProperties = manager.writeCharacteristic.getProperties();
            writeNoResponseSupported = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
            writeSupported = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
            // With write requests supported, the default write type is set, and sendBytes then
            // sends the whole payload in a single write; if only write-without-response exists,
            // the write type is not changed here.
            if (writeSupported) {
                manager.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        }

        // UART setup succeeds only with both characteristics present and at least one write
        // property on the write characteristic.
        return manager.writeCharacteristic != null
                && manager.notifyCharacteristic != null && (writeNoResponseSupported || writeSupported);
    }

    @Override
    public void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        if (!handleSensorData(gatt, ch)) {
            // Non-sensor notifications are logged as a string starting at offset 0 and then handed
            // to the listener as raw bytes.
            AppLog.logDebug(8192, "\"" + ch.getStringValue(0) + "\" received");
            manager.listener.onDataReceived(gatt.getDevice(), ch.getValue());
        }
    }

    @Override
    protected void onReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        // Unlike notifications, unrecognised read results are ignored.
        handleSensorData(gatt, ch);
    }

    @Override
    public void onWriteComplete(BluetoothGatt gatt, BluetoothGattCharacteristic writeCharacteristic) {
        // Completions that arrive when no write is pending, for example after buildOperationQueue
        // cleared it, are ignored.
        if (manager.pendingData == null) return;
        // Once the offset reaches the length, every byte has been queued, so the send is reported
        // and pendingData is released for the next sendBytes.
        if (manager.writeOffset == manager.pendingData.length) {
            try {
                final String dataString = new String(manager.pendingData, "UTF-8");
                AppLog.logDebug(8192, "\"" + dataString + "\" sent");
                manager.listener.onDataSent(gatt.getDevice(), manager.pendingData);
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
            manager.pendingData = null;
        } else {
            // Queues the next chunk of at most 20 bytes and advances the offset; with 45 bytes and
            // offset 20 this queues bytes 20 to 39, then bytes 40 to 44.
            int len = Math.min(manager.pendingData.length - manager.writeOffset, 20);
            manager.enqueue(GattOperation.write(manager.writeCharacteristic, manager.pendingData, manager.writeOffset, len));
            manager.writeOffset += len;
        }
    }

    @Override
    protected void clearCharacteristics() {
        manager.vocCharacteristic = null;
        manager.temperatureCharacteristic = null;
        manager.humidityCharacteristic = null;
        manager.statusCharacteristic = null;

        manager.writeCharacteristic = null;
        manager.notifyCharacteristic = null;
        manager.pmCharacteristic = null;
    }

    @Override
    protected void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        // Either notify UUID counts, matching the two services that findWriteCharacteristics
        // accepts.
        if (descriptor.getCharacteristic().getUuid().equals(BleUuids.UART_NOTIFY_UUID) ||
                descriptor.getCharacteristic().getUuid().equals(UartSensorManager.NOTIFY_CHAR_UUID)) {
            manager.listener.onNotificationsEnabled();
        }
    }
}
