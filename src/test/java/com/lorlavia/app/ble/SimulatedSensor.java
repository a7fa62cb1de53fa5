package com.lorlavia.app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorlavia.ble.BleUuids;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Test fixture standing for the air-quality sensor (hardware version 4) on Robolectric's Bluetooth
 * shadows: the adapter is switched on with this one bonded device, whose GATT offers the V3 sensor
 * service (VOC, climate, status, PM characteristics, readable and notifying) and the UART service.
 * The UART side answers the protocol the app sends: "nfw" with "nfw_" and the firmware version,
 * "HST" with "HOK" and the first history page ("HT" header, then one "HD" packet per record),
 * each "HOK" acknowledgement of the app with the next page, until the history is sent.
 * For calibration it answers "adc" with "adc_0x" and four hex digits of its ADC reading,
 * "dwrite" + two-digit address + hex value with "ok" after keeping the value at that address,
 * "const" with "0x" and the values at addresses 20, 22 and 28 (the parts the app's
 * RecalibrateActivity writes and compares), and "reset" with "ok".
 * Values are encoded the way com.lorlavia.ble.AqiCalculator / AqiUtils and UartSyncService parse
 * them. Answers are posted to the main looper, as a device answers later.
 */
public class SimulatedSensor {

    public static final String MAC = "C4:7C:8D:6A:11:22";
    public static final String FIRMWARE = "720105";
    /** History record size for hardware version 4: temp, hum, info(2), pressure(4), pm1/pm25/pm10(2 each). */
    private static final int RECORD_SIZE = 14;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One stored minute of the sensor. */
    public static class Record {
        final long timeSec;
        final int temperature;
        final int humidity;
        final int vocThousandths;
        final int pressurePa;
        final int pm1, pm25, pm10;

        public Record(long timeSec, int temperature, int humidity, int vocThousandths, int pressurePa, int pm1, int pm25, int pm10) {
            this.timeSec = timeSec;
            this.temperature = temperature;
            this.humidity = humidity;
            this.vocThousandths = vocThousandths;
            this.pressurePa = pressurePa;
            this.pm1 = pm1;
            this.pm25 = pm25;
            this.pm10 = pm10;
        }
    }

    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService sensorService = new BluetoothGattService(BleUuids.V3_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService uartService = new BluetoothGattService(BleUuids.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic voc = readNotify(sensorService, BleUuids.V3_VOC_UUID);
    private final BluetoothGattCharacteristic climate = readNotify(sensorService, BleUuids.V3_CLIMATE_UUID);
    private final BluetoothGattCharacteristic status = readNotify(sensorService, BleUuids.V3_STATUS_UUID);
    private final BluetoothGattCharacteristic pm = readNotify(sensorService, BleUuids.V3_PM_UUID);
    private final BluetoothGattCharacteristic uartWrite;
    private final BluetoothGattCharacteristic uartNotify;

    /** Pages of stored history, each sent as one HT batch. */
    private final List<List<Record>> pages = new ArrayList<>();
    private int nextPage;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    /** The raw ADC reading of the gas sensor. */
    private static final int ADC = 0x01A4;
    /** Calibration constant words by address, as "dwrite" keeps them. */
    private final Map<String, String> constWords = new HashMap<>();
    /** Every UART message the app wrote, as text. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public SimulatedSensor() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName("Sensor");
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        uartWrite = new BluetoothGattCharacteristic(BleUuids.UART_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        uartService.addCharacteristic(uartWrite);
        uartNotify = readNotify(uartService, BleUuids.UART_NOTIFY_UUID);

        setReading(21, 45, 1234, 101325, 8, 12, 20, 80);
        constWords.put("20", "0000");
        constWords.put("22", "0000");
        constWords.put("28", "0000");
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private static BluetoothGattCharacteristic readNotify(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        return ch;
    }

    /**
     * Sets the current reading the sensor characteristics return: whole degrees, percent,
     * VOC in ten-thousandths of ppm, pressure in Pa, status byte, PM in ug/m3.
     */
    public void setReading(int temperature, int humidity, int vocTenThousandths, int pressurePa, int info, int pm1, int pm25, int pm10) {
        voc.setValue(le(vocTenThousandths, 2));
        ByteBuffer c = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        c.put((byte) humidity).put((byte) temperature).putInt(pressurePa).putShort((short) (temperature * 100));
        climate.setValue(c.array());
        status.setValue(new byte[]{(byte) info, 87});
        ByteBuffer p = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        p.putShort((short) pm1).putShort((short) pm25).putShort((short) pm10).putShort((short) 0);
        pm.setValue(p.array());
    }

    /** Adds a page of stored history, sent after the pages added before it. */
    public void addHistoryPage(Record... records) {
        pages.add(Arrays.asList(records));
    }

    public ShadowBluetoothGatt gatt() {
        return shadowOf(gatt);
    }

    /** The calibration constant the sensor holds, as it answers "const". */
    public String constant() {
        return "0x" + constWords.get("20") + constWords.get("22") + constWords.get("28");
    }

    /** The link drops from the device side (out of range, battery out). */
    public void loseLink() {
        shadowOf(gatt).notifyDisconnection(MAC);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.addDiscoverableService(sensorService);
        shadowGatt.addDiscoverableService(uartService);
        for (BluetoothGattCharacteristic ch : Arrays.asList(voc, climate, status, pm, uartNotify)) {
            shadowGatt.allowCharacteristicNotification(ch);
        }
        shadowGatt.setGattCallback(new DeviceSide());
        // The device answers the connection request a moment later.
        handler.post(() -> shadowGatt.notifyConnection(MAC));
    }

    /** Sends a UART packet of the test's own making (e.g. a damaged one). */
    public void sendUart(byte[] value) {
        notifyUart(value);
    }

    private void notifyUart(byte[] value) {
        handler.post(() -> {
            uartNotify.setValue(value);
            appCallback.onCharacteristicChanged(gatt, uartNotify);
        });
    }

    private void onUartWrite(byte[] data) {
        String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        received.add(text);
        if (text.equals("nfw")) {
            notifyUart(("nfw_" + FIRMWARE).getBytes());
        } else if (text.startsWith("HST")) {
            nextPage = 0;
            notifyUart(new byte[]{'H', 'O', 'K', 0});
            sendNextPage();
        } else if (text.startsWith("HOK")) {
            sendNextPage();
        } else if (text.equals("adc")) {
            notifyUart(String.format("adc_0x%04X", ADC).getBytes());
        } else if (text.startsWith("dwrite") && text.length() > 8) {
            constWords.put(text.substring(6, 8), text.substring(8));
            notifyUart("ok".getBytes());
        } else if (text.equals("const")) {
            notifyUart(constant().getBytes());
        } else if (text.equals("reset")) {
            notifyUart("ok".getBytes());
        }
    }

    private void sendNextPage() {
        if (nextPage >= pages.size()) {
            return;
        }
        List<Record> page = pages.get(nextPage++);
        ByteBuffer ht = ByteBuffer.allocate(9);
        ht.put((byte) 'H').put((byte) 'T').put((byte) 0).putInt((int) page.get(0).timeSec)
                .put((byte) page.size()).put((byte) RECORD_SIZE);
        notifyUart(ht.array());
        for (int i = 0; i < page.size(); i++) {
            Record r = page.get(i);
            ByteArrayOutputStream hd = new ByteArrayOutputStream();
            hd.write('H');
            hd.write('D');
            hd.write(0);
            hd.write(i + 1);
            hd.write((byte) r.temperature);
            hd.write(r.humidity);
            hd.write(le(r.vocThousandths, 2), 0, 2);
            hd.write(le(r.pressurePa, 4), 0, 4);
            hd.write(le(r.pm1, 2), 0, 2);
            hd.write(le(r.pm25, 2), 0, 2);
            hd.write(le(r.pm10, 2), 0, 2);
            notifyUart(hd.toByteArray());
        }
    }

    private static byte[] le(int value, int size) {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    /** Relays the platform callbacks to the app's callback and answers the UART writes. */
    private class DeviceSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            appCallback.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] data = ch.getValue();
            appCallback.onCharacteristicWrite(g, ch, status);
            if (ch == uartWrite && data != null) {
                onUartWrite(data);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            appCallback.onCharacteristicChanged(g, ch);
        }
    }
}
