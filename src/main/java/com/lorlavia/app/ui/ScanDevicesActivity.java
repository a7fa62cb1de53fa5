/*
 * Shows the device selection screen and keeps its fragment supplied with readings from the UART
 * service. It sends the cached reading once at bind time if the link is already up, then one on
 * every data update. Updates that arrive while scannerFragment is null are dropped.
 */
package com.lorlavia.app.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.ble.uart.UartSyncService;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.ui.dashboard.DeviceSelectionFragment;

/**
 * Hosts the device scanner screen and passes live sensor data to the device picker (DeviceSelectionFragment).
 */
public class ScanDevicesActivity extends UartActivity {
    /**
     * Set in onCreate, either newly created or found by its "ScannerFragment" tag; each callback
     * checks it for null.
     */
    private DeviceSelectionFragment scannerFragment;

    @Override
    protected void clearBinder() {
        super.clearBinder();
    }

    @Override
    protected void onServiceBound(UartSyncService.SyncHelper binder) {
        super.onServiceBound(binder);
        // Only a connected link's cached reading is shown, so the list starts with data before the
        // next update arrives.
        if (uartBinder != null && uartBinder.isConnected()) {
            ExtendedUpdateDataHolder data = uartBinder.getLastData();

            if (scannerFragment != null &&
                    data != null) {
                scannerFragment.refreshDevice(data);
            }
        }
    }

    @Override
    public void onDataUpdated(ExtendedUpdateDataHolder data) {
        if (scannerFragment != null) {
            scannerFragment.refreshDevice(data);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this window is visible, so it does not time out during a
        // scan.
        getWindow().addFlags(WindowManager.
                LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupCloseButton();

        ImageView btnRight = findViewById(R.id.btn_right);
        btnRight.setImageResource(R.drawable.ic_help);
        // The help button opens the FAQ address in a tab, titled with the FAQ label.
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentFactory.openUrlInTab(ScanDevicesActivity.this,
                        TheApp.getAppContext().getString(R.string.label_settings_faq),
                        TheApp.getAppContext().getString(R.string.url_faq), -1);
            }
        });
        btnRight.setVisibility(View.VISIBLE);

        // "extra.type" defaults to 0 and is used only for a newly created fragment; after
        // recreation the restored fragment is used instead.
        int type = getIntent().getIntExtra("extra.type", 0);

        setTitle(R.string.label_title_searching_atmotubes);

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            scannerFragment = DeviceSelectionFragment.newInstance(type);
            transaction.add(R.id.fragment, scannerFragment, "ScannerFragment");
            transaction.commit();
        } else {
            scannerFragment = (DeviceSelectionFragment) getFragmentManager().findFragmentByTag("ScannerFragment");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_back;
    }

    @Override
    protected boolean isNavDrawerEnabled() {
        return false;
    }
}
