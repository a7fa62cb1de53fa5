package com.lorlavia.app.ui;

/**
 * Whether a device scan is running in the app; the recurrent device search is skipped while one
 * is active.
 */
public class ScanState {
    public static volatile boolean isActive;
}
