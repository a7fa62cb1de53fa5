package com.lorlavia.app.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.lorlavia.app.utils.AppLog;
import com.lorlavia.ble.UpdateDataHolder;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Owns one GATT connection and runs its operations one at a time: the queue built after service
 * discovery first, then whatever is enqueued later (reads, UART writes). Operations on an absent
 * (null) characteristic are skipped.
 */
public abstract class GattManager<L extends GattListener> {

    /**
     * Client Characteristic Configuration descriptor, written to turn notifications on.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context context;
    public L listener;

    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private boolean connected;
    private boolean userDisconnected;
    private boolean ready;

    private final Deque<GattOperation> queue = new LinkedList<>();
    private GattOperation current;

    public GattManager(Context context) {
        this.context = context;
    }

    public void setGattCallbacks(L listener) {
        this.listener = listener;
    }

    public abstract UpdateDataHolder getDataHolder();

    public abstract void resetDataHolder();

    protected abstract GattCallback getCallback();

    /**
     * Whether the enable-notification operations are run at all.
     */
    protected boolean usesNotifications() {
        return false;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isReady() {
        return ready;
    }

    public void connect(BluetoothDevice device) {
        if (connected || gatt != null) {
            return;
        }
        this.device = device;
        userDisconnected = false;
        AppLog.logDebug(8192, "connect " + device.getAddress());
        gatt = device.connectGatt(context, false, getCallback());
    }

    public void disconnect() {
        userDisconnected = true;
        if (gatt != null) {
            if (connected) {
                gatt.disconnect();
            } else {
                // Nothing is connected yet: the pending attempt is closed and reported as a
                // disconnection at once.
                close();
                if (listener != null && device != null) {
                    listener.onDeviceDisconnected(device);
                }
            }
        }
    }

    public void close() {
        synchronized (queue) {
            queue.clear();
            current = null;
        }
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        connected = false;
        ready = false;
    }

    /**
     * Adds an operation to the end of the queue and starts it when nothing else is running.
     */
    public void enqueue(GattOperation operation) {
        synchronized (queue) {
            queue.add(operation);
        }
        nextOperation();
    }

    private void nextOperation() {
        GattOperation op;
        synchronized (queue) {
            if (current != null || gatt == null) {
                return;
            }
            op = queue.poll();
            current = op;
        }
        if (op == null) {
            if (!ready && connected) {
                ready = true;
                if (listener != null) listener.onDeviceReady(device);
            }
            return;
        }
        if (!execute(op)) {
            // Skipped or refused: go on with the next one.
            operationDone();
        }
    }

    private void operationDone() {
        synchronized (queue) {
            current = null;
        }
        nextOperation();
    }

    private boolean execute(GattOperation op) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic ch = op.characteristic;
        if (g == null || ch == null) {
            return false;
        }
        switch (op.type) {
            case GattOperation.READ:
                return g.readCharacteristic(ch);
            case GattOperation.WRITE:
                ch.setValue(Arrays.copyOfRange(op.data, op.offset, op.offset + op.length));
                return g.writeCharacteristic(ch);
            case GattOperation.ENABLE_NOTIFICATIONS:
                if (!usesNotifications()) {
                    return false;
                }
                g.setCharacteristicNotification(ch, true);
                BluetoothGattDescriptor descriptor = ch.getDescriptor(CCCD_UUID);
                if (descriptor == null) {
                    return false;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return g.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * One queued GATT request.
     */
    public static class GattOperation {
        static final int READ = 0;
        static final int WRITE = 1;
        static final int ENABLE_NOTIFICATIONS = 2;

        final int type;
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;
        final int offset;
        final int length;

        private GattOperation(int type, BluetoothGattCharacteristic characteristic, byte[] data, int offset, int length) {
            this.type = type;
            this.characteristic = characteristic;
            this.data = data;
            this.offset = offset;
            this.length = length;
        }

        public static GattOperation read(BluetoothGattCharacteristic characteristic) {
            return new GattOperation(READ, characteristic, null, 0, 0);
        }

        /**
         * Writes data[offset .. offset + length) to the characteristic.
         */
        public static GattOperation write(BluetoothGattCharacteristic characteristic, byte[] data, int offset, int length) {
            return new GattOperation(WRITE, characteristic, data, offset, length);
        }

        public static GattOperation enableNotifications(BluetoothGattCharacteristic characteristic) {
            return new GattOperation(ENABLE_NOTIFICATIONS, characteristic, null, 0, 0);
        }
    }

    /**
     * Platform GATT callback of this manager; subclasses find the characteristics and handle the
     * values.
     */
    public abstract class GattCallback extends BluetoothGattCallback {

        protected abstract boolean findSensorCharacteristics(BluetoothGatt gatt);

        protected abstract boolean findWriteCharacteristics(BluetoothGatt gatt);

        /**
         * Operations run once after service discovery.
         */
        protected abstract Deque<GattOperation> buildOperationQueue(BluetoothGatt gatt);

        protected abstract void clearCharacteristics();

        protected void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        }

        protected void onReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        }

        protected void onWriteComplete(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        }

        protected void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BluetoothDevice dev = g.getDevice();
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                ready = false;
                if (listener != null) listener.onDeviceConnected(dev);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = connected;
                clearCharacteristics();
                resetDataHolder();
                close();
                if (listener == null) {
                    return;
                }
                if (userDisconnected) {
                    listener.onDeviceDisconnected(dev);
                } else if (wasConnected) {
                    listener.onDeviceLinkLoss(dev);
                } else {
                    listener.onError(dev, "Error on connection state change", status);
                    listener.onDeviceDisconnected(dev);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS && listener != null) {
                listener.onError(dev, "Error on connection state change", status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (listener != null) listener.onError(g.getDevice(), "Error on discovering services", status);
                return;
            }
            clearCharacteristics();
            boolean sensor = findSensorCharacteristics(g);
            boolean uart = findWriteCharacteristics(g);
            if (!sensor && !uart) {
                if (listener != null) listener.onDeviceNotSupported(g.getDevice());
                disconnect();
                return;
            }
            Deque<GattOperation> operations = buildOperationQueue(g);
            synchronized (queue) {
                queue.clear();
                if (operations != null) queue.addAll(operations);
            }
            nextOperation();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onReadResult(g, ch);
            } else if (listener != null) {
                listener.onError(g.getDevice(), "Error on reading characteristic", status);
            }
            operationDone();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onWriteComplete(g, ch);
            } else if (listener != null) {
                listener.onError(g.getDevice(), "Error on writing characteristic", status);
            }
            operationDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onDescriptorWritten(g, descriptor);
            } else if (listener != null) {
                listener.onError(g.getDevice(), "Error on writing descriptor", status);
            }
            operationDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onNotification(g, ch);
        }
    }
}
