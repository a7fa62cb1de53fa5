/*
 * Passes location results to another callback held only weakly, so this registration does not keep
 * that callback reachable. Once it has been collected, results are dropped.
 */
package com.lorlavia.app.utils;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;

public class WeakLocationCallback extends LocationCallback {

    private WeakReference<LocationCallback> callbackRef;

    public WeakLocationCallback(LocationCallback callback) {
        this.callbackRef = new WeakReference<LocationCallback>(callback);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        if (callbackRef != null && callbackRef.get() != null) {
            callbackRef.get().onLocationResult(locationResult);
        }
    }

}
