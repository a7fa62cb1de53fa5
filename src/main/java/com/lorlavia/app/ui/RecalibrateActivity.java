/*
 * Runs a device calibration session over the UART link as a small step machine kept in currentCmd:
 * -1 idle, 1 read the ADC, 2 write queued constant commands, 100 or 103 reboot, 101 read the
 * constant back. Public methods set the step and call scheduleCommand, which sends that step's
 * text after a delay. onDataReceived checks each reply against the current step and moves on: it
 * pops cmdQueue on each "ok" and picks a reboot command once the queue is empty. If the link is
 * live 3 s after a reconnect while CalibrationFragment is counting down, the constant is read back
 * and compared with constValue.
 */
package com.lorlavia.app.ui;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.ble.uart.UartSyncService;
import com.lorlavia.app.data.CalibrationData;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.dashboard.CalibrationFragment;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.ble.UpdateDataHolder;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;

public class RecalibrateActivity extends UartActivity implements DialogResultListener {
    /**
     * Current step code; while it is -1, onDataReceived logs every reply and drops it.
     */
    private int currentCmd = -1;
    private CalibrationFragment calibrationFragment;
    /**
     * Pending write commands for step 2, in send order. The head is the one in flight and is
     * removed only when its "ok" arrives.
     */
    private LinkedList<String> cmdQueue = new LinkedList<>();
    /**
     * When true, an empty cmdQueue after the last "ok" leads to selectRebootMode.
     */
    private boolean needsReboot;

    /**
     * Expected read-back of the constant, "0x" plus hex digits; during step 101 it is compared
     * with a 14-character "0x" reply, ignoring case.
     */
    private String constValue;
    /**
     * Last value parsed from an "adc_0x" reply.
     */
    private int adc;
    /**
     * Time of the last "const" request; a reply other than the constant that arrives more than 10
     * s later causes a resend.
     */
    private long lastCheckTime;

    /**
     * Default 2 s delay, used for the ADC request.
     */
    private void scheduleDefault() {
        scheduleCommand(2000);
    }

    /**
     * Sends the text for the current step after the given delay. If the link is down it only
     * starts a connection, and onDeviceConnected resends the current step. Step 2 sends the entry
     * at the head of cmdQueue, which stays queued until its "ok" arrives.
     */
    private void scheduleCommand(int delay) {
        if (uartBinder != null && uartBinder.isConnected()) {
            String textCommand = null;
            // Steps with no case here leave textCommand null, so nothing is sent, though the
            // fragment still receives the step.
            switch (currentCmd) {
                case 1://request adc
                    textCommand = "adc";
                    break;
                case 2://write constant
                    // peek, not poll: the entry stays queued, so a resend after a reconnect
                    // repeats the same write.
                    textCommand = cmdQueue.peek();
                    break;
                case 100://boot
                    textCommand = "boot";
                    break;
                case 101://validate
                    textCommand = "const";
                    break;
                case 103://reset
                    textCommand = "reset";
                    break;
            }

            if (calibrationFragment != null) {
                calibrationFragment.setState(currentCmd);
            }

            if (textCommand != null) {
                final String command = textCommand;
                // The text is fixed at this point, so a step change during the delay does not
                // alter what is sent. The binder is checked for null again when the runnable runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (uartBinder != null) {
                            uartBinder.send(command);
                        }
                    }
                }, delay);
            }
        } else {
            connectToDevice();
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        AppLog.logDebug(8192, "onDeviceDisconnected");
    }

    @Override
    public boolean isDeviceConnected() {
        return uartBinder != null ? uartBinder.isConnected() : false;
    }

    @Override
    protected void onServiceBound(UartSyncService.SyncHelper binder) {
        super.onServiceBound(binder);
        // Runs after super.onServiceBound, so the fragment checks its state with the binding in
        // place.
        if (calibrationFragment != null) {
            calibrationFragment.checkInitialState();
        }
    }

    /**
     * If already connected, goes straight to reading the constant back. Otherwise it only
     * connects, and with no step set the later onDeviceConnected sends nothing unless the fragment
     * is counting down.
     */
    public void connect() {
        AppLog.logDebug(8192, "connect()");
        if (uartBinder != null && uartBinder.isConnected()) {
            AppLog.logDebug(8192, "getConst()");
            startConstRead();
        } else {
            AppLog.logDebug(8192, "connectToDevice()");
            connectToDevice();
        }
    }

    public void connectToDevice() {
        IntentFactory.startUartService();
        bindUartService();
    }

    /**
     * Step 1 sends "adc" after 2 s; the reply, "adc_0x" plus four hex digits, is parsed in
     * onDataReceived.
     */
    public void startAdcRead() {
        currentCmd = 1;
        scheduleDefault();
    }

    @Override
    public void onDataUpdated(ExtendedUpdateDataHolder data) {
        if (calibrationFragment != null) {
            calibrationFragment.onBatteryUpdate(data,
                    isSyncing());
        }
    }

    /**
     * Step 101 with a 5 s delay. lastCheckTime is set after scheduling, so the 10 s resend window
     * in onDataReceived counts from here.
     */
    public void startConstRead() {
        currentCmd = 101;
        scheduleCommand(5000);
        lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Null while no service is bound.
     */
    public UpdateDataHolder getDataHolder() {
        return uartBinder != null ? uartBinder.getLastData() : null;
    }

    /**
     * Returns true only with a live link; otherwise it starts a connection and returns false.
     */
    public boolean ensureConnected() {
        if (uartBinder == null || !uartBinder.isConnected()) {
            connectToDevice();
            return false;
        }
        return true;
    }

    /**
     * Replaces any pending writes with the commands from data and starts step 2 after 1 s. Whether
     * a reboot follows the last "ok" also comes from data.
     */
    public void loadCalibrationData(CalibrationData data) {
        cmdQueue.clear();
        cmdQueue.addAll(Arrays.asList(data.mCmds));
        needsReboot = data.mIsNeedReboot;
        constValue = data.mConst;
        currentCmd = 2;
        scheduleCommand(1000);
    }

    /**
     * constHex must be "0x" followed by at least eight digits, or substring throws. It is split
     * into 4, 4 and the remaining digits, each written by its own dwrite command. Example:
     * "0x12345678ABCD" gives "dwrite201234", "dwrite225678" and "dwrite28ABCD", and constValue
     * stays "0x12345678ABCD" for the read-back.
     */
    public void writeConst(String constHex) {
        cmdQueue.clear();
        String part0 = constHex.substring(2, 6);
        String part1 = constHex.substring(6, 10);
        String part2 = constHex.substring(10);
        constValue = "0x" + part0 + part1 + part2;
        cmdQueue.add("dwrite20" + part0);
        cmdQueue.add("dwrite22" + part1);
        cmdQueue.add("dwrite28" + part2);
        AppLog.logDebug(8192, "calibrate-> new const = " + constValue);
        // A manual write is followed by a reboot.
        needsReboot = true;
        currentCmd = 2;
        scheduleCommand(1000);
    }

    /**
     * Sends the new head of cmdQueue after 1 s; called once the previous write has its "ok".
     */
    public void sendNextCommand() {
        currentCmd = 2;
        scheduleCommand(1000);
    }

    /**
     * Firmware at or above "72002F", with both read as hex, gets "reset" (step 103); all other
     * firmware gets "boot" (step 100).
     */
    public void selectRebootMode() {
        long currentVer = 0;
        long firstVer = 0;

        try {
            currentVer = Long.parseLong(GeneralPreferences.getCurrentFwVer(), 16);
            firstVer = Long.parseLong("72002F", 16);
        } catch (Exception ex) {
            //ignore
        }

        // A version that fails to parse leaves currentVer at 0, which falls to "boot".
        if (currentVer > 0
                && firstVer > 0
                && currentVer >= firstVer) {
            currentCmd = 103;
        } else {
            currentCmd = 100;
        }
        scheduleCommand(1000);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        AppLog.logDebug(8192, "onDeviceConnected");
        AppLog.logDebug(8192, "isRebooting: " + calibrationFragment.isCountingDown());
        // After 3 s, a live link while the fragment is counting down leads to the validating view
        // and a read-back of the constant.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (uartBinder != null && uartBinder.isConnected()
                        && calibrationFragment != null
                        && calibrationFragment.isCountingDown()) {
                    calibrationFragment.showValidating();
                    startConstRead();
                }
            }
        }, 3000);
        // With no step running, or a reboot or reset step, a reconnect sends nothing. Otherwise
        // the interrupted step is sent again at once.
        if (currentCmd == -1 || currentCmd == 100 || currentCmd == 103) return;
        scheduleCommand(0);
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        AppLog.logDebug(8192, "onLinklossOccur");
    }

    @Override
    public void onConnectionError(BluetoothDevice device, String message, int errorCode) {
    }


    @Override
    public void onDataReceived(BluetoothDevice device, byte[] data) {
        super.onDataReceived(device, data);
        if (data != null) {
            String dataStr;
            try {
                dataStr = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }

            AppLog.logDebug(8192, "dataStr = " + dataStr);

            // Replies that arrive with no step set are logged and dropped.
            if (currentCmd == -1) return;

            // "ok" matches in any letter case; an "ok" outside steps 2, 100 and 103 has no effect.
            if (TextUtils.equals("ok", dataStr.toLowerCase())) {
                if (currentCmd == 2) {
                    // Drops the acknowledged write; the next one, if any, goes out after 1 s. When
                    // the queue is empty and no reboot is needed, the session stays in step 2.
                    cmdQueue.poll();
                    if (cmdQueue.size() > 0) {
                        sendNextCommand();
                    } else {
                        if (needsReboot) {
                            selectRebootMode();
                        }
                    }
                } else if (currentCmd == 100 || currentCmd == 103) {
                    AppLog.logDebug(8192, "done calibration");
                }
            } else if (currentCmd == 1
                    && dataStr.startsWith("adc_0x")
                    && dataStr.length() == 10) {
                // Exactly four hex digits follow the prefix: "adc_0x03FF" gives adc 1023.
                String adcStr = dataStr.substring("adc_0x".length());
                adc = Integer.parseInt(adcStr, 16);
                AppLog.logDebug(8192, "got adc = " + adc);
                if (calibrationFragment != null) {
                    calibrationFragment.updateRequestKey(adc);
                }
            } else if (currentCmd == 101
                    && dataStr.startsWith("0x")
                    && dataStr.length() == 14) {
                AppLog.logDebug(8192, "got const result = " + dataStr);
                AppLog.logDebug(8192, "compare = " + constValue);
                // Case is ignored in the comparison. A mismatch is only logged and does not cause
                // a resend.
                if (constValue != null && TextUtils.equals(constValue.toLowerCase(), dataStr.toLowerCase())) {
                    AppLog.logDebug(8192, "done");
                    if (calibrationFragment != null) {
                        calibrationFragment.showComplete();
                    }
                } else {
                    AppLog.logDebug(8192, "error");
                }
            } else if (currentCmd == 101 && System.currentTimeMillis() - lastCheckTime > 10000) {
                currentCmd = 101;
                scheduleCommand(0);
                lastCheckTime = System.currentTimeMillis();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The step is restored from "mCmd", which onSaveInstanceState writes.
        if (savedInstanceState != null) {
            currentCmd = savedInstanceState.getInt("mCmd", -1);
        }

        setupCloseButton();

        ((TextView) findViewById(R.id.title)).setText(
                TheApp.getAppContext().getResources().getString(R.string.label_settings_calibration_title));

        // A new fragment is created only on first start, with the "extra.reset" flag (default
        // false). After recreation the restored one is found by its "calibrate" tag.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            calibrationFragment = CalibrationFragment.newInstance(
                    getIntent().getBooleanExtra("extra.reset", false));
            transaction.add(R.id.fragment, calibrationFragment, "calibrate");
            transaction.commit();
        } else calibrationFragment = (CalibrationFragment) getFragmentManager().findFragmentByTag("calibrate");

        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.btn_left))
                .setImageDrawable(VectorDrawableCompat.create(
                        TheApp.getAppContext().getResources(), R.drawable.back, null));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the step is saved; after recreation cmdQueue is empty, constValue is null and
        // needsReboot is false again.
        outState.putInt("mCmd", currentCmd);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_back;
    }

    @Override
    protected boolean isNavDrawerEnabled() {
        return false;
    }

    @Override
    public void onConfirm(int dialogId, Object data) {}

    @Override
    public void onCancel(int dialogId, Object data) {}
}
