/*
 * Hosts the settings screens and sends device commands over the UART link one at a time. Each
 * request becomes a PendingCommand queued by addCommand. performCommand moves the head into
 * current and sends its text, or starts a connection that onDeviceConnected resumes.
 * onDataReceived matches each reply to current.id, updates preferences and the top fragment, then
 * clears current and sends the next command; unhandled replies resend current after 1 s. Once the
 * queue is empty, the link is closed if history is unavailable; otherwise the progress view is
 * hidden.
 */
package com.lorlavia.app.ui;

import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.ble.uart.UartSyncService;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.dashboard.AdvancedSettingsFragment;
import com.lorlavia.app.ui.dashboard.DevMenuFragment;
import com.lorlavia.app.ui.dashboard.SettingsBaseFragment;
import com.lorlavia.app.ui.dashboard.SettingsFragment;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.AuthHelper;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;

import ru.fenviro.slycalendarview.d_2;

public class SettingsActivity extends UartActivity
        implements DialogResultListener, d_2.a_2 {
    /**
     * The screen on top: the settings list, or the advanced options or developer menu stacked over
     * it. Replies and dialog results go to it.
     */
    private SettingsBaseFragment fragment;
    private TextView titleView;

    /**
     * Commands not yet sent, first in, first out.
     */
    private Queue<PendingCommand> queue = new LinkedList<>();
    /**
     * The command that was sent and is awaiting its reply; null when none is in flight. Only
     * onDataReceived clears it.
     */
    private PendingCommand current;

    /**
     * Only the settings list has a progress view to dismiss; other screens are left as they are.
     */
    private void hideProgress() {
        if (fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment).dismissProgress();
        }
    }

    /**
     * Sends at once only when nothing is in flight or the link is down; otherwise the command
     * waits until onDataReceived finishes current. With the link down, performCommand only
     * connects and onDeviceConnected picks the command up.
     */
    private void addCommand(PendingCommand p) {
        AppLog.logDebug(8192,
                "addCommand " + p.text);
        queue.add(p);
        if (current == null || uartBinder == null || !uartBinder.isConnected()) {
            performCommand();
        }
    }

    private void performCommand() {
        // An unanswered current is kept and sent again ahead of the queue, which is how a retry
        // repeats the same command.
        current = current == null
                ? queue.poll() : current;

        if (current == null) return;

        AppLog.logDebug(8192,
                "performCommand " + current.text);
        if (uartBinder != null && uartBinder.isConnected()) {
            // The delay is 0 for new commands, since neither constructor sets it, and 1000 ms
            // after a retry. The runnable reads current when it runs, so if current has been
            // cleared by then, nothing is sent.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (uartBinder != null && current != null) {
                        uartBinder.send(current.text);
                    }
                }
            }, current.delay);
        } else {
            connectToDevice();
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        // A dropped link leaves current set, so onDeviceConnected sends that command again.
        hideProgress();

        if (fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment).setControlsEnabled(false);
        }
    }

    @Override
    public void onConfirm(int dialogId, Object data) {
        // Dialog codes that are not notification codes go to the top fragment when it listens for
        // dialog results; all others go to the base class.
        if (!isNotificationCode(dialogId)
                && fragment instanceof DialogResultListener) {
            ((DialogResultListener) fragment)
                    .onConfirm(dialogId, data);
        } else {
            super.onConfirm(dialogId, data);
        }
    }

    @Override
    protected void onServiceBound(UartSyncService.SyncHelper binder) {
        super.onServiceBound(binder);
        // On hardware version four the PM status is requested as soon as the service is bound;
        // addCommand connects first if the link is down.
        if (GeneralPreferences.isHwVersionFour()) {
            requestPmStatus();
        }

        // Controls are enabled only when the bound service reports a connection.
        if (uartBinder != null
                && fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment)
                    .setControlsEnabled(uartBinder.isConnected());
        }
    }

    @Override
    public void onCancel(int dialogId, Object data) {
        // Same routing as onConfirm.
        if (!isNotificationCode(dialogId)
                && fragment instanceof DialogResultListener) {
            ((DialogResultListener) fragment)
                    .onCancel(dialogId, data);
        } else {
            super.onCancel(dialogId, data);
        }
    }

    /**
     * The advanced screen is added over the settings list rather than replacing it, and put on the
     * back stack so onBackPressed can return; fragment now points to it.
     */
    public void openAdvancedOptions() {
        setTitle(R.string.label_advanced_options);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        fragment = AdvancedSettingsFragment.newInstance();
        transaction.add(R.id.fragment, fragment, "AdvancedSettingsFragment")
                .addToBackStack(null);
        transaction.commit();
    }

    public void clearBaseline() {
        addCommand(new PendingCommand(PendingCommand.CLEAR_BASELINE_CMD));
    }

    /**
     * Stacked the same way as in openAdvancedOptions.
     */
    public void openDeveloperMenu() {
        setTitle(R.string.label_developer);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        fragment = DevMenuFragment.newInstance();
        transaction.add(R.id.fragment, fragment, "DevMenuFragment").addToBackStack(null);
        transaction.commit();
    }

    public void requestPmStatus() {
        addCommand(new PendingCommand(PendingCommand.PM_STATUS_CMD));
    }

    public void requestPmOff() {
        addCommand(new PendingCommand(PendingCommand.PM_OFF_CMD));
    }

    public void requestPmOn() {
        addCommand(new PendingCommand(PendingCommand.PM_ON_CMD));
    }

    /**
     * minutes is appended in decimal: 15 gives "pm_timer_off15".
     */
    public void requestPmTimerOff(int minutes) {
        addCommand(new PendingCommand(PendingCommand.PM_TIMER_OFF_CMD, minutes));
    }

    public void requestPmTimerOn(int minutes) {
        addCommand(new PendingCommand(PendingCommand.PM_TIMER_ON_CMD, minutes));
    }

    /**
     * Sent as "pm_mode" plus the number; after "ok", onDataReceived stores the mode in
     * preferences.
     */
    public void requestPmMode(int mode) {
        addCommand(new PendingCommand(PendingCommand.PM_MODE_CMD, mode));
    }

    public void requestSleepCommand() {
        addCommand(new PendingCommand(PendingCommand.SLEEP_CMD));
    }

    /**
     * Sends "const"; a reply starting with "0x" is stored as the last constant and shown as the
     * diagnostics result.
     */
    public void requestDiagnostics() {
        addCommand(new PendingCommand(PendingCommand.VALIDATE_CMD));
    }

    @Override
    public void c0(Calendar startDate, Calendar endDate, int selectedDatesCount, int backgroundColor) {
        // Passes the range selection on to the top fragment when it implements the same callback;
        // otherwise it is dropped.
        if (fragment != null && fragment instanceof d_2.a_2) {
            ((d_2.a_2) fragment).c0(startDate, endDate,
                    selectedDatesCount, backgroundColor);
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        // Resumes the command that was in flight, or the next queued one, which was waiting for
        // the link.
        performCommand();

        if (fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment).setControlsEnabled(true);
        }
    }

    @Override
    public void onConnectionError(BluetoothDevice device, String message, int errorCode) {
        hideProgress();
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

            // Replies with no command in flight are dropped.
            if (current == null) return;

            final int cmd = current.id;
            final int param = current.param;

            AppLog.logDebug(8192, "active cmd " + cmd);
            AppLog.logDebug(8192, "data " + dataStr.toLowerCase());
            AppLog.logDebug(8192, "param " + param);

            // Each branch needs both its command id and the expected reply. The final else-if
            // resends current for anything not handled above.
            if (cmd == PendingCommand.PM_MODE_CMD
                    && TextUtils.equals("ok", dataStr.toLowerCase())) {
                // The mode is stored only while the settings list is on top, but the command
                // counts as done either way.
                if (fragment instanceof SettingsFragment) {
                    GeneralPreferences.setPmMode(param);
                    ((SettingsFragment) fragment).updatePmSection(true, null);
                }
            } else if (cmd == PendingCommand.PM_ON_CMD
                    && TextUtils.equals("ok", dataStr.toLowerCase())) {
                if (fragment instanceof SettingsFragment) {
                    ((SettingsFragment) fragment).showPmTurnOff();
                }
            } else if (cmd == PendingCommand.PM_OFF_CMD
                    && TextUtils.equals("ok", dataStr.toLowerCase())) {
                if (fragment instanceof SettingsFragment) {
                    ((SettingsFragment) fragment).showPmTurnOn();
                }
            } else if ((cmd == PendingCommand.PM_STATUS_CMD
                    || cmd == PendingCommand.PM_TIMER_ON_CMD
                    || cmd == PendingCommand.PM_TIMER_OFF_CMD)
                    && dataStr.toLowerCase().startsWith("pm_")) {
                // Expected form "pm_<state>_<timerOn>_<timerOff>_<mode>": "pm_1_15_1_0" gives
                // state 1, timer on 15, timer off 1 and mode 0. A reply with another token count
                // or a non-numeric token changes nothing but still completes the command.
                String[] tokens = dataStr.toLowerCase().split("_");
                if (tokens.length == 5) {
                    try {
                        int pmMode = Integer.parseInt(tokens[4]);
                        int pmTimerOff = Integer.parseInt(tokens[3]);
                        int pmTimerOn = Integer.parseInt(tokens[2]);
                        int pmState = Integer.parseInt(tokens[1]);

                        if (fragment instanceof SettingsFragment) {
                            // 65535 and 255 are treated as unset. The defaults are sent directly,
                            // bypassing the queue. For the two timers and for mode the method
                            // returns and current stays set, so the resulting reply is handled
                            // under the same command.
                            if (pmTimerOn == 65535) {
                                if (uartBinder != null && uartBinder.isConnected()) {
                                    uartBinder.send("pm_timer_on15");
                                }
                                return;
                            } else if (pmTimerOff == 255) {
                                if (uartBinder != null && uartBinder.isConnected()) {
                                    uartBinder.send("pm_timer_off1");
                                }

                                return;
                            } else if (pmMode == 255) {
                                if (uartBinder != null && uartBinder.isConnected()) {
                                    uartBinder.send("pm_mode0");
                                }
                                return;
                            }

                            GeneralPreferences.setPmMode(pmMode);
                            GeneralPreferences.setPmTimerOn(pmTimerOn);
                            GeneralPreferences.setPmTimerOff(pmTimerOff);
                            ((SettingsFragment) fragment).updatePmSection(true, pmState == 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (TextUtils.equals("ok", dataStr.toLowerCase())
                    && cmd == PendingCommand.SLEEP_CMD) {
                //do nothing
            } else if (TextUtils.equals("ok", dataStr.toLowerCase())
                    && cmd == PendingCommand.CLEAR_BASELINE_CMD) {
                if (fragment != null
                        && fragment instanceof SettingsFragment) {
                    ((SettingsFragment) fragment).showCalibrationComplete();
                }
            } else if (TextUtils.equals("ok", dataStr.toLowerCase())
                    && (cmd == PendingCommand.SB_MODE_CMD
                    || cmd == PendingCommand.FB_MODE_CMD)) {
                // Small mode stores 0; big mode stores 1.
                GeneralPreferences.setMode(cmd == PendingCommand.SB_MODE_CMD ? 0 : 1);
            } else if (cmd == PendingCommand.VALIDATE_CMD
                    && dataStr.toLowerCase().startsWith("0x")) {
                // The raw reply text is stored, prefix included.
                GeneralPreferences.setLastConst(dataStr);
                // The result goes to the settings list, also when advanced options are on top of it.
                SettingsBaseFragment settings = (SettingsBaseFragment) getFragmentManager().findFragmentByTag("SettingsFragment");
                if (settings != null) {
                    // The latest reading is attached only when history is available and the link
                    // is live; otherwise null is passed.
                    ExtendedUpdateDataHolder holder = null;
                    if (GeneralPreferences.isHistoryAvailable()
                            && uartBinder != null
                            && uartBinder.isConnected()) {
                        holder = uartBinder.getLastData();
                    }
                    if (settings instanceof SettingsFragment
                            && !((SettingsFragment) settings)
                            .showDiagnosticsResult(dataStr, holder)) {
                        // When the fragment declines the result, current stays set and the queue
                        // does not advance until a later reply completes it or retries it.
                        return;
                    }
                }
            } else if (cmd == PendingCommand.ECO_MODE_INIT
                    && TextUtils.equals("ok", dataStr.toLowerCase())) {
                // Eco mode takes two steps: first the threshold write, then, after its "ok", the
                // slope command, which runs next once current is cleared below.
                queue.add(new PendingCommand(PendingCommand.ECO_MODE));
            } else if (cmd != PendingCommand.ECO_MODE
                    || !TextUtils.equals("ok", dataStr.toLowerCase())) {
                // Any reply not handled above, including a non-"ok" answer, resends current after
                // 1 s and keeps it in flight.
                current.delay = 1000;
                performCommand();
                return;
            } else {
                // Reached only by an "ok" to the slope command.
                Toast.makeText(this, TheApp.getAppContext().getString(
                        R.string.label_calibration_complete), Toast.LENGTH_SHORT).show();
            }

            current = null;

            AppLog.logDebug(8192,
                    "has more commands " + queue.size());

            if (queue.size() != 0) {
                performCommand();
            } else {
                // With history unavailable, the link is closed once all commands are done;
                // otherwise it stays open and only the progress view is hidden.
                if (!GeneralPreferences.isHistoryAvailable()
                        && uartBinder != null
                        && uartBinder.isConnected()) {
                    disconnectDevice();
                } else {
                    AppLog.logDebug(8192, "hideProgress()");
                    hideProgress();
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupCloseButton();

        titleView = findViewById(R.id.title);

        setTitle(R.string.navdrawer_item_settings);

        // The settings list is created once under the "SettingsFragment" tag; other methods find
        // it by that tag even while another screen is on top.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            fragment = SettingsFragment.newInstance();
            transaction.add(R.id.fragment, fragment, "SettingsFragment");
            transaction.commit();
        } else {
            fragment = (SettingsFragment) getFragmentManager().findFragmentByTag("SettingsFragment");
        }

        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with this request code go to AuthHelper; the account is refreshed only when it
        // returns true and the settings list is on top.
        if (requestCode == 5456) {
            if (AuthHelper.handleSignInResult(this,
                    requestCode, resultCode, data) && fragment instanceof SettingsFragment) {
                ((SettingsFragment) fragment).refreshAccount();
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When signed in, runCommandN is run with null on leaving; any exception from it is
        // ignored.
        if(AuthHelper.isAuthenticated()) {
            try {
                CommandRunner.runCommandN(null);
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setTitle(R.string.navdrawer_item_settings);

        // After a stacked screen is popped, the field points back at the settings list, so later
        // replies and dialog results reach it.
        if (fragment instanceof AdvancedSettingsFragment
                || fragment instanceof DevMenuFragment) {
            fragment = (SettingsFragment) getFragmentManager()
                    .findFragmentByTag("SettingsFragment");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
    public void onLinklossOccur(BluetoothDevice device) {
        hideProgress();
        if (fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment).setControlsEnabled(false);
        }
    }

    /**
     * Writes into the screen's own title view; titleView is set in onCreate before the first call
     * there.
     */
    @Override
    public void setTitle(int resId) {
        titleView.setText(TheApp.getAppContext().getResources().getString(resId));
    }

    @Override
    public void x() {

    }

    /**
     * One device command: its id, an optional numeric parameter, the text built from them, and the
     * delay before sending, which stays 0 unless a retry sets it.
     */
    private static class PendingCommand {
        public static final int SLEEP_CMD = 5;
        public static final int PM_MODE_CMD = 6;
        public static final int PM_STATUS_CMD = 7;
        public static final int PM_TIMER_ON_CMD = 8;
        public static final int PM_TIMER_OFF_CMD = 9;
        public static final int PM_ON_CMD = 10;
        public static final int PM_OFF_CMD = 11;
        public static final int ECO_MODE_INIT = 3;
        public static final int ECO_MODE = 4;
        public static final int VALIDATE_CMD = 2;
        public static final int CLEAR_BASELINE_CMD = 12;
        public static final int SB_MODE_CMD = 0;
        public static final int FB_MODE_CMD = 1;

        public String text;
        public int id;
        public int param;
        public int delay;

        /**
         * Maps an id to the text sent to the device; ids without a case give null.
         */
        private static String buildText(int id, int param) {
            switch (id) {
                case PM_STATUS_CMD:
                    return "pm_status";
                case PM_ON_CMD:
                    return "pm_on";
                case PM_OFF_CMD:
                    return "pm_off";
                case SLEEP_CMD:
                    return "sleep";
                case CLEAR_BASELINE_CMD:
                    return "clear_baseline";
                case FB_MODE_CMD:
                    return "big";
                case SB_MODE_CMD:
                    return "small";
                case VALIDATE_CMD:
                    return "const";
                case ECO_MODE_INIT: {
                    // Eco-mode threshold: last ADC plus 30, capped at 1023, written as upper-case
                    // hex padded to four digits. Example: 500 gives 530, "212", then "0212", so
                    // "dwrite200212"; 1000 caps at 1023 and gives "dwrite2003FF".
                    int last = GeneralPreferences.getLastAdc() + 30;
                    last = last > 1023 ? 1023 : last;
                    String str = Integer.toHexString(last).toUpperCase();
                    StringBuilder builder = new StringBuilder(str);
                    while (builder.length() <= 3) {
                        builder.insert(0, "0");
                    }

                    return builder.insert(0, "dwrite20").toString();
                }
                case ECO_MODE:
                    return "slop0500";
                case PM_TIMER_ON_CMD:
                    return "pm_timer_on" + param;
                case PM_TIMER_OFF_CMD:
                    return "pm_timer_off" + param;
                case PM_MODE_CMD:
                    return "pm_mode" + param;
            }
            return null;
        }

        /**
         * Commands built without a parameter get param 0.
         */
        public PendingCommand(int id) {
            this.id = id;
            this.text = buildText(id, 0);
        }

        public PendingCommand(int id, int param) {
            this.id = id;
            this.param = param;
            this.text = buildText(id, param);
        }
    }
}
