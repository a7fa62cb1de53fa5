/*
 * Drives a device recalibration screen through a small state machine kept in the state field. At
 * start it either asks the host activity to connect or checks the battery report. It shows a
 * blocking message while the device is syncing, charging, just charged, warming up or low, and
 * otherwise offers a start button. Pressing start asks the activity for an ADC read; the activity
 * then calls updateRequestKey, and the reply matched by requestKey decides whether calibration
 * data is loaded or constants are written. The activity moves the screen on through setState,
 * showValidating and showComplete, while a one-second handler task runs a countdown that ends by
 * reconnecting.
 */
package com.lorlavia.app.ui.dashboard;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.commands.CommandResult;
import com.lorlavia.app.data.CalibrationData;
import com.lorlavia.app.data.ConstData;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.RecalibrateActivity;
import com.lorlavia.app.ui.view.ArcProgressView;
import com.lorlavia.app.ui.view.DynamicTextView;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.ble.UpdateDataHolder;

public class CalibrationFragment extends BaseFragment {

    /**
     * State codes held in state. Only STATE_PROGRESS_2 advances progressBase, and
     * STATE_COUNTING_DOWN and STATE_WAIT both start the countdown in setState.
     */
    private static final int STATE_NO_DEVICE = 0;
    private static final int STATE_PROGRESS_2 = 2;
    private static final int STATE_COUNTING_DOWN = 100;
    private static final int STATE_VALIDATING = 101;
    private static final int STATE_COMPLETE = 102;
    private static final int STATE_WAIT = 103;

    /**
     * Stays STATE_NO_DEVICE until setState, showValidating or showComplete change it; while it
     * holds, checkInitialState and onBatteryUpdate keep refreshing the battery screen.
     */
    private int state = STATE_NO_DEVICE;
    /**
     * Accumulated percentage, raised by 25 for each setState(STATE_PROGRESS_2) call and never
     * reset, so four such calls reach 100.
     */
    private int progressBase;
    /**
     * Target of the last started animation, used as the start of the next one so the arc continues
     * from where it was last aimed.
     */
    private float lastProgress;
    private View progressIndicator;
    private TextView retryButton;
    private TextView statusText;
    private View contentLayout;
    private RelativeLayout progressContainer;
    private ArcProgressView arcProgress;
    private DynamicTextView countText;
    private TextView measureText;
    /**
     * Id of the outstanding command; replies and errors carrying any other id go to the
     * superclass.
     */
    private String requestKey;
    private boolean resetMode;
    /**
     * Seconds remaining, set in setState and decremented once per second by countdownTask.
     */
    private int secondsLeft;
    /**
     * Selects a 120 second countdown instead of 60; it is set from the hardware version whenever a
     * battery report arrives.
     */
    private boolean longCountdown = true;

    private void showProgressState(final int cmdCount) {
        // Posting to a view runs the change on the UI thread, so this can be called from command
        // callbacks; the views must already exist from onCreateView.
        retryButton.post(new Runnable() {
            @Override
            public void run() {
                contentLayout.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                progressIndicator.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
            }
        });
    }

    private void showMessage(final int message) {
        retryButton.post(new Runnable() {
            @Override
            public void run() {
                progressContainer.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                progressIndicator.setVisibility(View.VISIBLE);
                statusText.setText(message);
            }
        });
    }

    /**
     * Runs from the button whenever the screen is not complete; the activity's ADC read is
     * expected to lead back into updateRequestKey.
     */
    private void startRecalibration() {
        showMessage(R.string.label_recalibrate_loading);
        RecalibrateActivity activity = (RecalibrateActivity) getActivity();
        if (activity != null) {
            activity.startAdcRead();
        }
    }

    /**
     * Unlike showMessage, this shows the button relabelled as retry, and its click restarts
     * recalibration.
     */
    private void showError(final int message) {
        retryButton.post(new Runnable() {
            @Override
            public void run() {
                progressContainer.setVisibility(View.GONE);
                progressIndicator.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(message);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.label_retry);
            }
        });
    }

    /**
     * Used both at start and when the countdown runs out, so the flow returns to the connection
     * step.
     */
    private void showConnecting() {
        showMessage(R.string.label_connecting_to_lorlavia);
        RecalibrateActivity activity = (RecalibrateActivity) getActivity();
        if (activity != null) {
            activity.connect();
        }
    }

    /**
     * The checks are ordered so the first matching blocking condition wins; for example, a report
     * that is both charging and low on battery shows the charging message. A null report skips
     * every check and goes straight to the start button.
     */
    private void showBatteryState(@Nullable UpdateDataHolder updateInfo, boolean sync) {
        if (updateInfo != null) {
            // Read on every report so a later countdown uses the length that matches the connected
            // hardware.
            longCountdown = GeneralPreferences.getHwVersion() == 2;
            if (sync) {
                showMessage(R.string.label_recalibrate_sync);
                return;
            } else if (updateInfo.isCharging()) {
                showMessage(R.string.label_recalibrate_charging);
                return;
            } else if (updateInfo.isChargingTimeout()) {
                showMessage(R.string.label_recalibrate_just_charged);
                return;
            } else if (updateInfo.isCalibrating()) {
                showMessage(R.string.label_recalibrate_just_turned_on);
                return;
            } else if (updateInfo.getBattery() < 2) {
                showMessage(R.string.label_recalibrate_low_battery);
                return;
            }
        }

        retryButton.post(new Runnable() {
            @Override
            public void run() {
                progressContainer.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.label_settings_start);
                statusText.setVisibility(View.GONE);
                progressIndicator.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDataReceived(String requestId, Object result) {
        // Only the reply to this fragment's own request is handled here; every other reply falls
        // through to the superclass.
        if (TextUtils.equals(requestKey, requestId)) {
            ConstData constData = (ConstData) result;
            RecalibrateActivity activity = (RecalibrateActivity) getActivity();
            if (activity != null && constData != null) {
                CalibrationData calibrationData = constData.mCalibration;
                // The activity gets calibration data when present, otherwise the constants. A null
                // reply, a missing activity or a reply with neither field ends in the connection
                // error.
                if (calibrationData != null || constData.mConst != null) {
                    // Passes the number of calibration commands, or 3 when only constants came
                    // back.
                    showProgressState(calibrationData != null ? calibrationData.mCmds.length : 3);
                    if (constData.mCalibration != null) {
                        activity.loadCalibrationData(constData.mCalibration);
                    } else {
                        activity.writeConst(constData.mConst);
                    }
                    return;
                }
            }

            showError(R.string.error_title_connection_error);
        } else {
            super.onDataReceived(requestId, result);
        }
    }

    /**
     * In resetMode the command is sent without the ADC value; otherwise the reading goes with it.
     * The returned id replaces requestKey, so a reply to an earlier request is no longer matched.
     */
    public void updateRequestKey(int adc) {
        if (resetMode) {
            requestKey = CommandRunner.runCommandC(receiver);
        } else {
            requestKey = CommandRunner.runCommandCWithValue(adc, receiver);
        }
    }

    /**
     * True only during STATE_COUNTING_DOWN; STATE_WAIT also runs the countdown but returns false.
     */
    public boolean isCountingDown() {
        return state == STATE_COUNTING_DOWN;
    }

    /**
     * Setting STATE_COMPLETE makes the next button click finish the screen instead of restarting
     * recalibration.
     */
    public void showComplete() {
        state = STATE_COMPLETE;
        retryButton.post(new Runnable() {
            @Override
            public void run() {
                progressContainer.setVisibility(View.GONE);
                progressIndicator.setVisibility(View.GONE);
                statusText.setText(R.string.label_recalibrate_complete);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.label_finish);
            }
        });
    }

    public void showValidating() {
        state = STATE_VALIDATING;
        showMessage(R.string.label_recalibrate_validating);
    }

    /**
     * Runs the arc and the number together on the same 800 ms accelerating curve so they stay in
     * step. ObjectAnimator sets the "progress" and "percentage" properties through the matching
     * setters on the two views, and progress is a fraction from 0 to 1.
     */
    public void animateProgress(float progress) {
        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(arcProgress, "progress", lastProgress,
                progress);
        progressAnimator.setInterpolator(new AccelerateInterpolator(2f));
        progressAnimator.setDuration(800);
        progressAnimator.start();

        ObjectAnimator textAnimator = ObjectAnimator.ofFloat(countText, "percentage", lastProgress,
                progress);
        textAnimator.setInterpolator(new AccelerateInterpolator(2f));
        textAnimator.setDuration(800);
        textAnimator.start();
        // Stored when the animation starts rather than when it ends, so a call made mid-animation
        // starts from the previous target.
        lastProgress = progress;
    }

    /**
     * The count and fraction are computed before posting. For example, with progressBase at 75 a
     * PROGRESS_2 call makes it 100, shows 100 and animates to 1.0; a further call makes it 125 but
     * still shows 100 and 1.0.
     */
    public void setState(final int state) {
        if (state == STATE_PROGRESS_2) {
            progressBase += 25;
        }
        this.state = state;

        // The maximum of 100 suits percentages; countdownTask later changes it to 60 or 120.
        countText.setMaximum(100);

        final int count = progressBase;
        final float percent = count / 100f;
        final float progress = percent > 1f ? 1f : percent;
        countText.setCount(count < 100 ? count : 100);

        progressContainer.post(new Runnable() {
            @Override
            public void run() {
                // Reads the field rather than the parameter, so if another setState runs before
                // this posted task, the newer state picks the branch.
                if (CalibrationFragment.this.state == STATE_COUNTING_DOWN
                        || CalibrationFragment.this.state == STATE_WAIT) {
                    // show countdown
                    measureText.setText(TheApp.getAppContext().getResources().getString(R.string.seconds));
                    secondsLeft = longCountdown ? 120 : 60;
                    // Removing the task first keeps a single countdown chain when countdown or
                    // wait is set again, and each new start resets the seconds.
                    handler.removeCallbacks(countdownTask);
                    handler.postDelayed(countdownTask, 1000);
                } else if (CalibrationFragment.this.state == STATE_PROGRESS_2) {
                    measureText.setText("%");
                    animateProgress(progress);
                }
            }
        });
    }

    public void checkInitialState() {
        // Returns once any state has been set, so later calls do not restart connecting.
        if (state != STATE_NO_DEVICE) {
            // already initialized
            return;
        }

        RecalibrateActivity activity = (RecalibrateActivity) getActivity();
        if (activity != null) {
            if (activity.isDeviceConnected()) {
                showBatteryState(activity.getDataHolder(), activity.isSyncing());
            } else {
                showConnecting();
            }
        }
    }

    public void onBatteryUpdate(UpdateDataHolder updateInfo, boolean sync) {
        // Battery reports only matter before the flow leaves STATE_NO_DEVICE.
        if (state == STATE_NO_DEVICE) {
            showBatteryState(updateInfo, sync);
        }
    }

    @Override
    public void onCommandError(String requestId, ExceptionWithErrorCode e, CommandResult<?> result) {
        // Only this fragment's own request shows the error, but the superclass sees every error.
        if (TextUtils.equals(requestKey, requestId)) {
            showError(R.string.error_title_connection_error);
        }

        super.onCommandError(requestId, e, result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on the arguments bundle that newInstance sets.
        resetMode = getArguments().getBoolean("arg.reset", false);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state == STATE_COMPLETE) {
                    finishScreen();
                } else {
                    startRecalibration();
                }
            }
        });
        checkInitialState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Drops pending ticks so countdownTask does not update views after they are gone.
        handler.removeCallbacks(countdownTask);
        super.onDestroyView();
    }

    public static CalibrationFragment newInstance(boolean resetMode) {
        CalibrationFragment fragment = new CalibrationFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg.reset", resetMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_calibr, container, false);
        progressIndicator = view.findViewById(R.id.progress);
        retryButton = view.findViewById(R.id.btn_retry);
        statusText = view.findViewById(R.id.status);
        contentLayout = view.findViewById(R.id.layout1);
        progressContainer = view.findViewById(R.id.progress_container);
        arcProgress = view.findViewById(R.id.progress_view);
        countText = view.findViewById(R.id.progress_value);
        countText.setShowPercent(false);
        measureText = view.findViewById(R.id.progress_measure);
        return view;
    }

    /**
     * Decrements before drawing, so with the long countdown the first tick shows 119 and aims the
     * arc at 119/120 ≈ 0.99. At 0 it stops rescheduling and calls showConnecting instead of
     * animating.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            --secondsLeft;
            int maximum = longCountdown ? 120 : 60;
            countText.setMaximum(maximum);

            float progress = (float) secondsLeft / maximum;
            if (progress > 1f) progress = 1f;

            countText.setCount(secondsLeft < maximum ? secondsLeft : maximum);
            if (secondsLeft > 0) {
                animateProgress(progress);
                // Removing before reposting keeps only one tick pending.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000);
            } else {
                showConnecting();
            }
        }
    };

    /**
     * Created along with the fragment, so it runs its tasks on the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler();
}
