/*
 * Drives a firmware update over Bluetooth together with FirmwareUpdateFragment, which it creates
 * or recovers by tag. On the usual path, switchToBootloader connects if needed and sends "boot"
 * over UART. An "ok" reply drops the link, the disconnect schedules a new search, and when a
 * device in DFU mode appears the fragment starts the upload. Progress, completion, abort and error
 * events from the Nordic DFU library arrive through progressListener, which is registered only
 * while the activity is resumed. mIsSwitchingToBoot and retryCount are shared between the UART
 * callbacks and that listener.
 */
package com.lorlavia.app.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.dashboard.FirmwareUpdateFragment;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.utils.AnalyticsEvents;
import com.lorlavia.app.utils.AppLog;

import java.io.UnsupportedEncodingException;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Upload firmware to device
 */
public class UpdateDeviceActivity extends UartActivity implements DialogResultListener {

    /**
     * Set by switchToBootloader and cleared when the DFU process starts. While it is set, a new
     * connection schedules another boot attempt and an "ok" reply triggers the disconnect.
     */
    private boolean mIsSwitchingToBoot;
    /**
     * Read from the intent; in recovery mode switchToBootloader skips the boot command and goes
     * straight to the disconnect handling that restarts the search.
     */
    private boolean isRecoveryMode;
    /**
     * Static flag that is true between onResume and onPause, readable without a reference to this
     * instance.
     */
    public static boolean isForeground;
    /**
     * Counts DFU restarts after errors; each switchToBootloader call resets it to 0, and onError
     * retries at most twice before showing the error.
     */
    private int retryCount = 0;
    private FirmwareUpdateFragment updateFragment;

    /**
     * Kept as a field so that pending runs can be removed with removeCallbacks before rescheduling
     * and on disconnect.
     */
    private Runnable switchToBootRunnable = new Runnable() {
        @Override
        public void run() {
            switchToBootloader();
        }
    };

    /**
     * Unbinds the UART service and cancels any pending boot attempt. Unless the fragment shows an
     * error or the DFU service is already running, it posts a connecting status and, 5000 ms
     * later, asks the fragment to restart its device search. Each runnable re-checks the fragment
     * for null when it runs.
     */
    private void handleDisconnect() {
        unbindUartService();
        handler.removeCallbacks(switchToBootRunnable);
        AppLog.logDebug(8192, "mIsSwitchingToBoot = " + mIsSwitchingToBoot);
        if (updateFragment != null && !updateFragment.isErrorShown() && !FirmwareUpdateFragment.isDfuServiceRunning()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (updateFragment != null) {
                        updateFragment.showPreparingStatus(R.string.label_connecting_to_lorlavia);
                    }
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (updateFragment != null) {
                        updateFragment.restartSearch();
                    }
                }
            }, 5000);
        }
    }

    @Override public void onDeviceDisconnected(BluetoothDevice device) {
        AppLog.logDebug(8192, "onDeviceDisconnected");
        handleDisconnect();
    }

    /**
     * Dialog confirmations are forwarded to the fragment; cancellations are ignored.
     */
    @Override public void onConfirm(int requestCode, Object tag) {
        if (updateFragment != null) {
            updateFragment.onConfirm(requestCode, tag);
        }
    }

    @Override public void onCancel(int requestCode, Object tag) {

    }

    @Override public void onDeviceAppeared(BluetoothDevice device) {

    }

    /**
     * A device found in DFU mode is handed to the fragment by its address, and the fragment starts
     * the upload.
     */
    @Override public void onDeviceDfuMode(BluetoothDevice device) {
        AppLog.logDebug(8192, "it is DFU!");
        if (updateFragment != null) {
            updateFragment.startDfuForDevice(device.getAddress());
        }
    }

    /**
     * Starts the UART service through IntentFactory, then binds to it.
     */
    public void connectToDevice() {
        IntentFactory.startUartService();
        bindUartService();
    }

    /**
     * False both when no binder is held and when the bound service reports no connection.
     */
    public boolean isBoundDeviceConnected() {
        return uartBinder != null && uartBinder.isConnected();
    }

    /**
     * Acts only if the bound device is already connected. During a boot switch it retries
     * switchToBootloader; otherwise it sends "nfw", and onDataReceived handles replies that start
     * with "nfw_".
     */
    public void onScanStopped() {
        AppLog.logDebug(8192, "onScanStopped connected = " + isBoundDeviceConnected() + ", mIsSwitchingToBoot = " + mIsSwitchingToBoot);
        if (isBoundDeviceConnected()) {
            AppLog.logDebug(8192, "already connected");
            if (mIsSwitchingToBoot) {
                switchToBootloader();
            } else if (uartBinder != null) {
                uartBinder.sendCommand("nfw");
            }
        }
    }

    /**
     * Resets the retry count and marks the switch as in progress, then takes one of three paths.
     * Recovery mode goes straight to handleDisconnect. A connected device gets the "boot" command,
     * and the fragment's bootloader-done state is cleared. Otherwise a connection is started, and
     * onDeviceConnected calls back here 2000 ms after it succeeds.
     */
    public void switchToBootloader() {
        retryCount = 0;
        mIsSwitchingToBoot = true;
        if (isRecoveryMode) {
            handleDisconnect();
        } else if (isBoundDeviceConnected()) {
            AppLog.logDebug(8192, "switchToBoot()");
            if (updateFragment != null) {
                updateFragment.showPreparingStatus(R.string.label_preparing);
            }
            if (uartBinder != null) {
                uartBinder.sendCommand("boot");
                if (updateFragment != null) {
                    updateFragment.clearBootloaderDone();
                }
            }
        } else {
            if (updateFragment != null) {
                updateFragment.showPreparingStatus(R.string.label_connecting_to_lorlavia);
            }
            connectToDevice();
            AppLog.logDebug(8192, "connectToDevice");
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device, boolean bonded) {
        // Removing the runnable before posting it again keeps repeated connects from stacking
        // several boot attempts; only the last one runs, 2000 ms later.
        if (mIsSwitchingToBoot && updateFragment != null && !updateFragment.isErrorShown()) {
            AppLog.logDebug(8192, "Device is connected, switch to boot");
            handler.removeCallbacks(switchToBootRunnable);
            handler.postDelayed(switchToBootRunnable, 2000);
        }

    }
    /**
     * Replies are decoded as UTF-8, which every Java platform must support, so the outer catch
     * does not trigger in practice.
     */
    @Override public void onDataReceived(BluetoothDevice device, byte[] data) {
        super.onDataReceived(device, data);
        if (data != null)
            try {
                String dataStr = new String(data, "UTF-8");
                AppLog.logDebug(8192, "dataStr: " + dataStr);
                AppLog.logDebug(8192, "mIsSwitchingToBoot: " + mIsSwitchingToBoot);
                // An "ok" reply while switching confirms the boot request; 500 ms later the link is
                // dropped so the device restarts into its bootloader for the upload.
                if(this.mIsSwitchingToBoot && "ok".equals(dataStr.toLowerCase())) {
                    // The whole reply must equal "ok" after lowercasing, so "OK" matches but
                    // "ok\n" does not.
                    if (updateFragment != null) {
                        updateFragment.showPreparingStatus(R.string.label_uploading_firmware);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disconnectDevice();
                        }
                    }, 500);
                }

                try {
                    // For a reply such as "nfw_12345678", the text after the four-character prefix
                    // is cut to six characters, giving "123456". A shorter remainder such as
                    // "nfw_123" is dropped, so validateVersion only ever receives exactly six
                    // characters.
                    if (dataStr.startsWith("nfw_")) {
                        String requestedVersion = dataStr.substring(4);
                        if (requestedVersion.length() > 6) {
                            requestedVersion = requestedVersion.substring(0, 6);
                        }
                        if (requestedVersion.length() == 6) {
                            if (updateFragment != null) {
                                updateFragment.validateVersion(requestedVersion);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            } catch (UnsupportedEncodingException e) {
            }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupCloseButton();
        TextView title = findViewById(R.id.title);
        title.setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_firmware_update));
        isRecoveryMode = getIntent().getBooleanExtra("com.lorlavia.app.ui.EXTRA_RECOVERY_MODE", false);

        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // With no address extra, the stored device MAC is used.
            String address = getIntent().getStringExtra("com.lorlavia.app.ui.EXTRA_ADDRESS");
            if (address == null) {
                address = GeneralPreferences.getDeviceMac();
            }
            // The hardware extra defaults to 0 when it is absent.
            updateFragment = FirmwareUpdateFragment.newInstance(address, isRecoveryMode, getIntent().getIntExtra("com.lorlavia.app.ui.EXTRA_HW", 0));
            transaction.add(R.id.fragment, updateFragment, "TAG_UPDATE_DEVICE");
            transaction.commit();
        } else {
            // After recreation the fragment manager has already restored the fragment, so it is
            // only looked up by tag.
            updateFragment = (FirmwareUpdateFragment) getFragmentManager().findFragmentByTag("TAG_UPDATE_DEVICE");
        }
        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);

        //Keep the screen on during the update
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override protected int getLayoutId() {
        return R.layout.activity_back;
    }

    @Override protected void onDestroy() {
        // Disconnects only while still connected and while GeneralPreferences reports no history
        // available.
        if (isBoundDeviceConnected() && !GeneralPreferences.isHistoryAvailable()) {
            disconnectDevice();
        }
        super.onDestroy();
    }

    @Override
    protected boolean isNavDrawerEnabled() {
        return false;
    }


    /**
     * The progress and completed fields track a single DFU run and are reset in
     * onDfuProcessStarting.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        public int progress;
        public boolean completed;

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            AppLog.logDebug(8192, "onDeviceConnecting");
            if (updateFragment != null) {
                updateFragment.showPreparingStatus(R.string.label_connecting_to_lorlavia);
            }
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            AppLog.logDebug(8192, "onDeviceDisconnecting");
            // A disconnect at 100 % progress is reported as completion; the completed flag then
            // keeps a later onDfuCompleted call from repeating it.
            if (progress == 100) {
                onDfuCompleted(null);
            }
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            // Clearing the flag here stops later connects and "ok" replies from restarting the
            // boot switch while the upload runs.
            mIsSwitchingToBoot = false;
            progress = 0;
            completed = false;
            AppLog.logDebug(8192, "onDfuProcessStarting");
            if (updateFragment != null) {
                updateFragment.showPreparingStatus(R.string.label_dfu_starting);
                updateFragment.setIndeterminate(true);
            }
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            if (completed) {
                return;
            }
            completed = true;
            AppLog.logDebug(8192, "onDfuCompleted");
            if (updateFragment != null) {
                updateFragment.onBootloaderDone();
            }
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            AppLog.logDebug(8192, "onDfuAborted");
            if (updateFragment != null) {
                updateFragment.onDfuAborted();
            }
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            progress = percent;
            if (updateFragment != null) {
                updateFragment.updateProgress(percent);
            }
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Errors that arrive after completion are ignored.
            if (completed) {
                return;
            }
            AppLog.logDebug(8192, "onError " + errorType + ", " + error + ", " + message);
            String mac = GeneralPreferences.getDeviceMac();

            // The analytics event is logged only when a device MAC is stored.
            if (mac != null) {
                AnalyticsEvents.logUpdateError(errorType, message, mac);
            }

            // Up to two automatic restarts are allowed for any errorType other than 3. Starting
            // from retryCount 0, the first two errors restart the upload and the third shows the
            // error; errorType 3 shows it at once.
            if (retryCount < 2 && errorType != 3) {
                retryCount++;
                if (updateFragment != null) {
                    updateFragment.startDfuUpdate(deviceAddress);
                }
            } else {
                if (updateFragment != null) {
                    updateFragment.showError(TheApp.getAppContext().getString(R.string.error_message_dfu, errorType, message, error));
                }
            }
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            AppLog.logDebug(8192, "onEnablingDfuMode");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            AppLog.logDebug(8192, "onFirmwareValidating");
        }

    };

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        // While the activity is paused, this listener is unregistered and receives no DFU events.
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);
    }

    @Override
    public void onLinkLoss(BluetoothDevice device) {
        // A link loss is handled the same way as a normal disconnect.
        AppLog.logDebug(8192, "onLinklossOccur");
        handleDisconnect();
    }

}
