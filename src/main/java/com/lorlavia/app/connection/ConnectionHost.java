package com.lorlavia.app.connection;

/**
 * A screen that holds the link to the device; fragments ask it whether the device is connected.
 */
public interface ConnectionHost {
    boolean isDeviceConnected();
}
