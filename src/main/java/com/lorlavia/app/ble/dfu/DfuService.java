/*
 * DFU service built on the Nordic library. It wraps its context with the app locale and points its
 * notification at UpdateDeviceActivity. It always forces the device cache refresh and turns
 * library debug output off.
 */
package com.lorlavia.app.ble.dfu;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.lorlavia.app.ui.UpdateDeviceActivity;
import com.lorlavia.app.utils.LocaleWrapper;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return UpdateDeviceActivity.class;
    }

    @Override
    protected void refreshDeviceCache(BluetoothGatt gatt, boolean force) {
        // The caller's force flag is ignored; the refresh is always forced.
        super.refreshDeviceCache(gatt, true);
    }

    @Override
    protected boolean isDebug() {
        return false;
    }
}
