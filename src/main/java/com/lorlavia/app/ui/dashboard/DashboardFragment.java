/*
 * Drives a sensor dashboard screen: it takes device updates, shows VOC, AQS, PM, temperature,
 * humidity and pressure values, animates needles and a climate indicator, reports connection
 * status and manages per-widget alert toggles. New data arrives through onNewUpdate or
 * updateCurrentData, which store it in currentUpdate and queue message 0 on UpdateHandler. The
 * handler redraws in a fixed order: updateDisplay fills text and computes target angles and
 * positions, then updateVocNeedle and updateAqsNeedle animate toward them, then refreshPressure
 * runs. sensorMode decides which panes each step touches. Alert check boxes write preferences and
 * open dialogs whose results return through onConfirm and onCancel, keyed by the same request
 * codes.
 */
package com.lorlavia.app.ui.dashboard;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.commands.CommandResult;
import com.lorlavia.app.connection.ConnectionHost;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.UpdateDataTask;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.ui.HistoryActivity;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.ui.UartActivity;
import com.lorlavia.app.ui.dialog.CalibrationDialogFragment;
import com.lorlavia.app.ui.dialog.DecimalDialogFragment;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.ui.dialog.NumberPickerDialog;
import com.lorlavia.app.ui.dialog.SetAlertDialog;
import com.lorlavia.app.ui.view.AqiBarView;
import com.lorlavia.app.ui.view.SizeAwareTextView;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.AnalyticsEvents;
import com.lorlavia.app.utils.AqiUtils;
import com.lorlavia.app.utils.DisplayUtils;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.PressureUtils;
import com.lorlavia.app.utils.WidgetType;
import com.lorlavia.ble.AqiCalculator;
import com.lorlavia.ble.UpdateDataHolder;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DashboardFragment extends DeviceConnectFragment implements DialogResultListener,
        CompoundButton.OnCheckedChangeListener {

    protected static SimpleDateFormat utcFormat;
    protected static SimpleDateFormat shortTimeFormat;
    private static final int[] aqsLevelLabels;

    static {
        // Both formatters are shared by every instance; utcFormat prints in UTC whatever the
        // device time zone, and shortTimeFormat uses Locale.US so its digits do not follow the
        // device locale.
        utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        aqsLevelLabels = new int[]{R.string.label_aqs_level_1, R.string.label_aqs_level_2,
                R.string.label_aqs_level_3, R.string.label_aqs_level_4, R.string.label_aqs_level_5, R.string.label_aqs_level_5};
    }

    /**
     * Redraws are queued as message 0 on this handler; most callers check hasMessages(0) first, so
     * a burst of updates collapses into one pending redraw.
     */
    protected Handler updateHandler = new UpdateHandler(this);
    /**
     * Selects which panes this instance drives. Mode 100 takes part in every mode check in this
     * class, 101 in the pressure branches, 102 in the temperature and humidity branches, and 103
     * in the VOC and AQS branches.
     */
    protected int sensorMode = 100;
    /**
     * Has one thread, so UpdateDataTask writes and CalibrationCheckTask run one at a time, in the
     * order they were submitted.
     */
    protected Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Latest update on screen; null means nothing to show, and fetchCurrentUpdate clears it once
     * it is stale and no device is connected.
     */
    protected UpdateDataHolder currentUpdate;
    protected TextView statusText;
    protected ProgressBar connectingProgress;
    protected ImageView connectedIcon;
    protected TextView syncHintText;
    protected SizeAwareTextView vocValue;
    protected SizeAwareTextView temperatureValue;
    protected SizeAwareTextView humidityValue;
    protected TextView aqsDescription;
    protected TextView aqsLevelLabel;
    protected TextView updatedLabel;
    protected TextView temperatureUnitLabel;
    protected TextView temperatureDescription;
    protected TextView climateComfortLabel;
    protected TextView pressureValue;
    protected TextView pressureLabel;
    protected TextView pressureUnitLabel;
    protected TextView pressureHintLabel;
    protected TextView pressureStatusLabel;
    protected RelativeLayout calibrationLayout;
    protected TextView calibrationText;
    protected SizeAwareTextView pm1Value;
    protected SizeAwareTextView pm25Value;
    protected SizeAwareTextView pm10Value;
    protected TextView infoLabel;
    protected TextView statsDeviceLabel;
    protected TextView statsWeatherLabel;
    protected View climateLayout;
    protected View graphLayout;
    protected View aqsNeedle;
    protected View climateIndicator;
    protected View vocNeedle;
    protected View aqsLayout;
    protected View vocPaneLayout;
    protected View temperatureLayout;
    protected View humidityLayout;
    protected View rejectedLayout;
    protected View moderateLayout;
    protected TextView vocStatusText;
    protected TextView vocStatusSubtext;
    protected TextView vocScoreText;
    protected View varianceLayout;
    protected ImageView climateGraphImage;
    protected AppCompatImageView vocGradientImage;
    protected AppCompatImageView pollutedTextImage;
    protected AppCompatImageView goodTextImage;
    protected View vocLayout;
    protected AqiBarView vocAqiView;
    protected View pressureLayout;
    protected TextView totalVocHintText;
    protected ImageView batteryIcon;
    protected TextView batteryPercent;
    protected TextView airQualityScore;
    protected TextView vocLabel;
    protected TextView pm1Label;
    protected TextView pm25Label;
    protected TextView pm10Label;
    protected TextView vocMeasure;
    protected TextView pm1Measure;
    protected TextView pm25Measure;
    protected TextView pm10Measure;
    protected TextView pmVocValueView;
    protected View vocLine;
    /**
     * Set by the host when the next update must be drawn at once (after a reconnect or a state
     * refresh); onNewUpdate consumes it.
     */
    protected boolean forceUpdate;
    /**
     * Each box is bound only for the modes bindAlertCheckBoxes lists and stays null otherwise, so
     * every use checks for null first.
     */
    private AppCompatCheckBox aqsAlertCheckBox;
    private AppCompatCheckBox humidityAlertCheckBox;
    private AppCompatCheckBox barometerAlertCheckBox;
    private AppCompatCheckBox vocAlertCheckBox;
    /**
     * Read by visibilityUpdater when it runs, not when setConnecting is called, so the value
     * current at that moment wins.
     */
    protected boolean connecting;
    /**
     * Needle angles in degrees: 0 is the middle of the scale and about 105 either way is an end.
     * The target fields hold where the next animation should stop; the needle fields hold where
     * the last one stopped and become the next start angle.
     */
    protected int vocTargetAngle;
    protected int vocNeedleAngle;
    protected int aqsTargetAngle;
    protected int aqsNeedleAngle;
    /**
     * Pixel offsets of the climate indicator inside the climate graph; the Prev fields are where
     * the last TranslateAnimation ended, so the next one starts there.
     */
    protected int indicatorTargetX;
    protected int indicatorPrevX;
    protected int indicatorTargetY;
    protected int indicatorPrevY;
    /**
     * Id of the firmware request in flight; while it is non-null, startRequest sends nothing, and
     * it is cleared on completion or error.
     */
    protected String pendingRequestId;
    /**
     * True while the calibration circles are animating; it stops showCalibration from restarting
     * the animations on every redraw.
     */
    private boolean calibrationAnimating;
    final List<SizeAwareTextView> primaryTextViews = new ArrayList<>();
    final List<SizeAwareTextView> secondaryTextViews = new ArrayList<>();
    /**
     * applyLevelColors indexes entries 0 to 4, so this array needs at least five circles.
     */
    protected AppCompatImageView[] calibrationCircles;
    /**
     * Last state passed to updateConnectionStatus, unless the unknown-firmware branch there
     * returned early.
     */
    protected int connectionState = 0;
    /**
     * Posted by setConnecting. It shows the spinner while connecting and the connected icon
     * otherwise. The sync hint needs both a finished connection and isHwAboveTwo.
     */
    private Runnable visibilityUpdater = new Runnable() {
        @Override
        public void run() {
            connectingProgress.setVisibility(connecting ? View.VISIBLE : View.GONE);
            // The home screen has no connected icon or sync hint; only the spinner is switched there.
            if (connectedIcon != null) {
                connectedIcon.setVisibility(connecting ? View.GONE : View.VISIBLE);
            }
            if (syncHintText != null) {
                syncHintText.setVisibility(connecting || !GeneralPreferences.isHwAboveTwo() ? View.GONE : View.VISIBLE);
            }
        }
    };
    /**
     * Copy of the last stored update that had a location; saveSensorType later sets its type and
     * probability and writes it.
     */
    private ExtendedUpdateDataHolder pendingUpdate;
    /**
     * Reused for each "updated at" label so no Calendar is built per redraw.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Built once with the app's locale at creation, so a locale change takes effect only for new
     * fragments.
     */
    private DateFormat timeFormatter = new SimpleDateFormat("HH:mm", TheApp.getAppContext().getResources().getConfiguration().locale);
    private DateFormat dateTimeFormatter = new SimpleDateFormat("dd MMM HH:mm", TheApp.getAppContext().getResources().getConfiguration().locale);
    protected int extraAqiLevel;
    protected int extraAqiValue;
    /**
     * Time of the last stored update, in the same units as getTime(). It starts at 0, so the first
     * valid update is always stored unless demo mode is on.
     */
    private long lastSaveTime;

    /**
     * Runs only in modes 100 and 103. It tints the five calibration circles from index 4 (good)
     * down to index 0 (severely polluted). A ColorStateList with one empty state set applies that
     * color in every view state.
     */
    private void applyLevelColors() {
        if (sensorMode == 103 || sensorMode == 100) {
            vocGradientImage.setImageResource(R.drawable.voc_gradient);
            ViewCompat.setBackgroundTintList(
                    calibrationCircles[4],
                    new ColorStateList(new int[][]{new int[0]},
                            new int[]{TheApp.getAppContext().getResources().getColor(R.color.level_good)}));
            ViewCompat.setBackgroundTintList(
                    calibrationCircles[3],
                    new ColorStateList(new int[][]{new int[0]},
                            new int[]{TheApp.getAppContext().getResources().getColor(R.color.level_moderate)}));
            ViewCompat.setBackgroundTintList(
                    calibrationCircles[2],
                    new ColorStateList(new int[][]{new int[0]},
                            new int[]{TheApp.getAppContext().getResources().getColor(R.color.level_polluted)}));
            ViewCompat.setBackgroundTintList(
                    calibrationCircles[1],
                    new ColorStateList(new int[][]{new int[0]},
                            new int[]{TheApp.getAppContext().getResources().getColor(R.color.level_very_polluted)}));
            ViewCompat.setBackgroundTintList(
                    calibrationCircles[0],
                    new ColorStateList(new int[][]{new int[0]},
                            new int[]{TheApp.getAppContext().getResources().getColor(R.color.level_severely_polluted)}));
            pollutedTextImage.setImageResource(R.drawable.text_polluted);
            goodTextImage.setImageResource(R.drawable.text_good);
        }
    }

    /**
     * Chooses an altitude and converts the raw reading to pressure at that altitude. GPS altitude
     * comes first when enabled, taken live from MainActivity or else from the last stored GPS
     * value; then the configured elevation; then an altitude derived from the pressure itself.
     */
    private float toDisplayPressure(float rawPressure) {
        float altitude = 0f;
        if (GeneralPreferences.isUseGpsAltitude()) {
            Activity activity = getActivity();
            if (activity instanceof MainActivity) {
                altitude = ((MainActivity) activity).updateAltitude();
            } else {
                altitude = GeneralPreferences.getLastGpsAltitude();
            }
        }

        // Zero counts as "no value" at each step, so a real altitude of exactly 0 m falls through
        // to the next source.
        if (altitude == 0.0f) {
            altitude = GeneralPreferences.getElevation();
        }
        if (altitude == 0.0f) {
            altitude = PressureUtils.getAltitudeMeters(rawPressure);
        }

        return PressureUtils.getPressureAtAltitude(rawPressure, altitude);
    }

    /**
     * The second flag to formatPpm is true only in mode 100 when the hardware version is not 4.
     */
    private String formatVoc(float voc) {
        return AirQualityUtils.formatPpm(voc, sensorMode == 100 && GeneralPreferences.getHwVersion() != 4);
    }

    /**
     * A null update counts as not charging, so callers can pass currentUpdate before any data has
     * arrived.
     */
    public static boolean isDeviceCharging(UpdateDataHolder update) {
        if (update == null) {
            return false;
        }
        return update.isCharging();
    }

    /**
     * Refuses a second request while one is pending; the returned id is matched later in
     * onRequestCompleted and onCommandError.
     */
    private void startRequest() {
        if (pendingRequestId != null) {
            return;
        }
        pendingRequestId = CommandRunner.runCommandE(requestListener);
    }

    /**
     * Drops any queued visibility pass before posting a new one, so several calls in a row give a
     * single pass that uses the last value.
     */
    private void setConnecting(boolean connecting) {
        this.connecting = connecting;
        connectingProgress.removeCallbacks(visibilityUpdater);
        connectingProgress.postDelayed(visibilityUpdater, 0);
    }

    /**
     * The label and score swap happen on every call, so the text follows the current hardware
     * preference; only the animation setup is skipped once it is running.
     */
    private void showCalibration() {
        calibrationLayout.setVisibility(View.VISIBLE);
        vocScoreText.setVisibility(View.GONE);
        int resId = GeneralPreferences.isHwAboveTwo() ? R.string.label_heating : R.string.status_calibrating;
        calibrationText.setText(TheApp.getAppContext().getResources().getString(resId));
        if (calibrationAnimating) {
            return;
        }
        calibrationAnimating = true;
        int size = TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.calibrating_size);
        int margins = getResources().getDimensionPixelSize(R.dimen.calibrating_circle_margins);
        int i = 0;
        for (View v : calibrationCircles) {
            // Each circle slides right by four circle sizes plus eight margins and back, because
            // repeat mode is REVERSE and the repeat count is infinite.
            TranslateAnimation animation = new TranslateAnimation(
                    0,
                    size * 4 + margins * 8,
                    0,
                    0);

            // Circle i starts i*200 ms later and takes 1200 - i*200 ms per pass; for the first
            // five circles that gives 1200, 1000, 800, 600 and 400 ms, so the later circles move
            // faster.
            animation.setDuration(1200 - i * 200);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setStartOffset(i * 200);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            v.setAnimation(animation);
            i++;
        }
    }

    /**
     * The null checks let this run from updateDisplay before the views are bound. Clearing each
     * view's animation stops the infinite loop that showCalibration set up.
     */
    private void hideCalibration() {
        if (calibrationLayout == null || vocScoreText == null) {
            return;
        }
        if (calibrationAnimating) {
            calibrationAnimating = false;
            for (View v : calibrationCircles) {
                v.setAnimation(null);
            }
        }
        calibrationLayout.setVisibility(View.GONE);
        vocScoreText.setVisibility(View.VISIBLE);
    }

    /**
     * In demo mode the update is returned as it is, never dropped. Otherwise an update more than
     * 30 units older than the current time in seconds is discarded when the host reports no
     * connection, and a redraw is queued unless one is already pending.
     */
    public UpdateDataHolder fetchCurrentUpdate() {
        if (GeneralPreferences.isDemoMode()) {
            return currentUpdate;
        }

        // A missing update gives an age of 0, which never triggers the drop.
        long ts = currentUpdate != null ? (System.currentTimeMillis() / 1000) - currentUpdate.getTime() : 0;
        UartActivity uartActivity = (UartActivity) getActivity();
        boolean connected = uartActivity != null && uartActivity.isDeviceConnected();
        if (ts > 30 && !connected) {
            currentUpdate = null;
        }
        if (!updateHandler.hasMessages(0)) {
            updateHandler.sendEmptyMessageDelayed(0, 0);
        }
        return currentUpdate;
    }

    /**
     * Passes the update to whichever of the two host activities is attached and registers the
     * device from it; it returns true even when neither activity is attached.
     */
    @Override
    protected boolean forwardToActivity(ExtendedUpdateDataHolder data) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).onDataUpdated(data);
            GeneralPreferences.registerDevice(data);
        } else if (activity != null && activity instanceof HistoryActivity){
            ((HistoryActivity) activity).onDataUpdated(data);
            GeneralPreferences.registerDevice(data);
        }
        return true;
    }

    /**
     * Only the firmware request started by startRequest is handled here: the host is told the
     * request is cleared, the firmware card gets a refresh, and the id is released. Any other id
     * goes to the superclass.
     */
    @Override
    public void onRequestCompleted(String requestId, Object result) {
        if (TextUtils.equals(pendingRequestId, requestId)) {
            Activity activity = getActivity();
            if (activity != null && activity instanceof MainActivity) {
                ((MainActivity)activity).onRequestCleared();
            }
            refreshFirmwareUpdateCard();
            pendingRequestId = null;
        } else {
            super.onRequestCompleted(requestId, result);
        }
    }

    /**
     * Runs only in modes 100 and 102. While the device is charging the description is left as it
     * is, so the charging notice set by updateDisplay stays visible.
     */
    public void refreshTemperature() {
        if (sensorMode != 102 && sensorMode != 100) {
            return;
        }

        temperatureUnitLabel.setText(AirQualityUtils.getTemperatureUnit());
        String highTemp = AirQualityUtils.formatTemperature(GeneralPreferences.getTempTop(), true);
        String lowTemp = AirQualityUtils.formatTemperature(GeneralPreferences.getTempBottom(), true);
        if (!isDeviceCharging(currentUpdate)) {
            temperatureDescription.setText(TheApp.getAppContext().getResources().getString(R.string.label_temperature_desc, lowTemp, highTemp));
        }
    }

    /**
     * Ignores null; unlike onNewUpdate it queues a redraw with no delay and no pending-message
     * check, so each call adds one redraw.
     */
    public void updateCurrentData(UpdateDataHolder updateHolder) {
        if (updateHolder == null) {
            return;
        }
        currentUpdate = updateHolder;
        updateHandler.sendEmptyMessage(0);
    }

    /**
     * Needs pressure to be allowed and mode 100 or 101. The reading from currentUpdate is adjusted
     * first; 0 falls back to the stored current pressure. If the result is still not positive, or
     * there is no update, all three labels show "no values".
     */
    public void refreshPressure() {
        if (!GeneralPreferences.canUsePressure()) {
            return;
        }
        if (sensorMode != 101 && sensorMode != 100) {
            return;
        }
        pressureLabel.setText(AirQualityUtils.getDistanceUnit());
        pressureUnitLabel.setText(PressureUtils.getPressureUnitName());
        float rawPressure = currentUpdate != null ? AqiUtils.applyTemperatureOffset(currentUpdate.getPressure()) : 0f;
        if (rawPressure == 0f) {
            rawPressure = GeneralPreferences.getCurrentPressure();
        }
        if (rawPressure <= 0f || currentUpdate == null) {
            String noVal = TheApp.getAppContext().getResources().getString(R.string.label_no_values);
            pressureValue.setText(noVal);
            pressureHintLabel.setText(noVal);
            pressureStatusLabel.setText(noVal);
            return;
        }
        // The converted value is used only to choose the status label; the text fields get the
        // unconverted value because formatPressure converts it itself.
        float displayPressure = rawPressure;
        if (GeneralPreferences.isShowMeanSeaLevel()) {
            displayPressure = toDisplayPressure(rawPressure);
        }
        int statusLabel;
        if (displayPressure > 990.0f && displayPressure > 1005.0f && displayPressure > 1020.0f) {
            statusLabel = displayPressure <= 1035.0f ? R.string.label_pressure_status_mid : R.string.label_pressure_status_high;
        } else {
            statusLabel = R.string.label_pressure_status_low;
        }
        updateVocNeedle();
        pressureValue.setText(formatPressure(rawPressure));
        pressureHintLabel.setText(formatAltitude(rawPressure));
        pressureStatusLabel.setText(TheApp.getAppContext().getResources().getString(statusLabel));
    }

    /**
     * updateDisplay has to come before the needle calls, since it sets the target angles and
     * indicator positions those animations read; updateVisibility comes last so the panes match
     * the hardware after their content is set.
     */
    public void refreshAll() {
        updateDisplay(currentUpdate);
        updateVocNeedle();
        updateAqsNeedle();
        refreshPressure();
        refreshTemperature();
        updateVisibility();
    }

    /**
     * In mode 100, a host MainActivity that is neither connected nor syncing resets the status to
     * searching. Then any ConnectionHost that reports a connection marks the device connected, and
     * this check applies in every mode.
     */
    @Override
    protected void checkConnectionState() {
        if (sensorMode == 100) {
            Activity activity = this.getActivity();
            if (activity instanceof MainActivity
                    && !((MainActivity) activity).isDeviceConnected()
                    && !((MainActivity) activity).isSyncing()) {
                setConnectionState(0);
            }
        }
        Activity activity = getActivity();
        if (activity instanceof ConnectionHost && ((ConnectionHost) activity).isDeviceConnected()) {
            this.setDeviceConnected(true);
        }
    }

    /**
     * MainActivity refreshes its device state first so the connected check that follows sees the
     * new value. In mode 100 a disconnected device also gets an immediate redraw. A
     * HistoryActivity host refreshes its own fragment instead.
     */
    @Override
    public void onReturnToScreen() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.refreshDeviceState();
            if (sensorMode == 100 && mainActivity.isDeviceConnected()) {
                setConnectionState(3);
            } else if (sensorMode == 100 && !mainActivity.isDeviceConnected()){
                setConnectionState(0);
                updateHandler.sendEmptyMessageDelayed(0,0);
            }
        } else if (activity != null && activity instanceof HistoryActivity){
            ((HistoryActivity)activity).refreshFragment();
        }
    }

    /**
     * Request codes match showAlertDialog: 300 AQS level, 304 VOC level, 301 barometer, 305
     * calibration reminder, 307 humidity level. The pickers return a Float; the AQS and humidity
     * values are cut to int, so 42.9 is stored as 42.
     */
    @Override
    public void onConfirm(int requestCode, Object result) {
        switch (requestCode) {
            case 300:
                int integerValue = ((Float) result).intValue();
                AnalyticsEvents.logWidgetWarningOn(WidgetType.AQS, integerValue);
                GeneralPreferences.setAqsNotificationValue(integerValue);
                GeneralPreferences.setAqsNotification(true);
                updateAqsNeedle();
                break;
            case 304:
                GeneralPreferences.setVocNotificationValue((Float) result);
                GeneralPreferences.setVocNotification(true);
                break;
            case 301:
                AnalyticsEvents.logWidgetWarningOn(WidgetType.BAROMETER, 0);
                GeneralPreferences.setPressureFastNotice(true);
                break;
            // Confirming the reminder turns it off before the recalibration screen opens, so it is
            // not offered again.
            case 305:
                GeneralPreferences.setCalibrationReminder(false);
                startActivity(IntentFactory.createRecalibrateIntent(false));
                break;
            case 307:
                int integerHum = ((Float) result).intValue();
                AnalyticsEvents.logWidgetWarningOn(WidgetType.HUMIDITY, integerHum);
                GeneralPreferences.setHumNotificationValue(integerHum);
                GeneralPreferences.setHumNotification(true);
                break;
        }
    }

    /**
     * Unchecking a box here fires onCheckedChanged with false, because the listener is still
     * attached, and that turns off the preference the matching check had turned on. The reminder
     * code 305 has no box and just clears its preference.
     */
    @Override
    public void onCancel(int requestCode, Object cookie) {
        switch (requestCode) {
            case 300:
                aqsAlertCheckBox.setChecked(false);
                break;
            case 304:
                vocAlertCheckBox.setChecked(false);
                break;
            case 301:
                barometerAlertCheckBox.setChecked(false);
                break;
            case 307:
                humidityAlertCheckBox.setChecked(false);
                break;
            case 305:
                GeneralPreferences.setCalibrationReminder(false);
                break;
        }
    }

    /**
     * Finds only the boxes that exist in this mode's layout, so the others stay null.
     */
    protected void bindAlertCheckBoxes(View v) {
        switch (sensorMode) {
            case 100:
                aqsAlertCheckBox = v.findViewById(R.id.btn_alert_aqs);
                humidityAlertCheckBox = v.findViewById(R.id.btn_alert_hum);
                barometerAlertCheckBox = v.findViewById(R.id.btn_alert_barometer);
                break;
            case 101:
                barometerAlertCheckBox = v.findViewById(R.id.btn_alert_barometer);
                break;
            case 103:
                aqsAlertCheckBox = v.findViewById(R.id.btn_alert_aqs);
                vocAlertCheckBox = v.findViewById(R.id.voc_alert_btn);
                break;
        }
        // In demo mode the AQS warning box stays hidden.
        if (aqsAlertCheckBox != null && GeneralPreferences.isDemoMode()) {
            aqsAlertCheckBox.setVisibility(View.GONE);
        }

        if (sensorMode == 100) {
            if (aqsAlertCheckBox != null) {
                // Each box gets its own StateListDrawable: the pressed vector when checked, the
                // normal vector when unchecked. Later lookups match the first state that fits.
                StateListDrawable states = new StateListDrawable();
                VectorDrawableCompat checked = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.btn_alert_press, null);
                VectorDrawableCompat normal = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.btn_alert_normal, null);
                states.addState(new int[]{android.R.attr.state_checked}, checked);
                states.addState(new int[]{-android.R.attr.state_checked}, normal);
                states.addState(new int[]{-android.R.attr.state_empty}, normal);
                aqsAlertCheckBox.setButtonDrawable(states);
            }

            if (humidityAlertCheckBox != null) {
                StateListDrawable states = new StateListDrawable();
                VectorDrawableCompat checked = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.btn_alert_press, null);
                VectorDrawableCompat normal = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.btn_alert_normal, null);
                states.addState(new int[]{android.R.attr.state_checked}, checked);
                states.addState(new int[]{-android.R.attr.state_checked}, normal);
                states.addState(new int[]{-android.R.attr.state_empty}, normal);
                humidityAlertCheckBox.setButtonDrawable(states);
            }

            if (barometerAlertCheckBox != null) {
                StateListDrawable states = new StateListDrawable();
                VectorDrawableCompat checked = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.btn_alert_press, null);
                VectorDrawableCompat normal = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.btn_alert_normal, null);
                states.addState(new int[]{android.R.attr.state_checked}, checked);
                states.addState(new int[]{-android.R.attr.state_checked}, normal);
                states.addState(new int[]{-android.R.attr.state_empty}, normal);
                barometerAlertCheckBox.setButtonDrawable(states);
            }
        }

        // Runs after binding so the boxes show the stored settings and get their listener.
        syncAlertCheckBoxes();
    }

    /**
     * Both bounds are inclusive for comfort: 40 and 60 give the comfort label, 60.1 gives wet and
     * 39.9 gives dry.
     */
    protected String getHumidityLabel(float humidity) {
        int resId;
        if (humidity > 60.0f) {
            resId = R.string.label_wet;
        } else if (humidity < 40.0f) {
            resId = R.string.label_dry;
        } else {
            resId = R.string.label_comfort_zone;
        }
        return TheApp.getAppContext().getResources().getString(resId);
    }


    /**
     * The reading is converted to Celsius before it is compared with the stored top and bottom
     * limits.
     */
    protected String getTemperatureLabel(float fahrenheit) {
        float celsius = AirQualityUtils.fahrenheitToCelsius(fahrenheit);
        int resId;
        if (celsius > GeneralPreferences.getTempTop()) {
            resId = R.string.label_hot;
        } else if (celsius < GeneralPreferences.getTempBottom()) {
            resId = R.string.label_cold;
        } else {
            resId = R.string.label_comfort_zone;
        }
        return TheApp.getAppContext().getResources().getString(resId);
    }

    /**
     * Charging wins over every reading, and 0 for both values counts as "no values". The combined
     * labels are checked before the single ones. For example, humidity 65 with a temperature
     * between the limits gives wet, and humidity 65 above the top limit gives hot and wet.
     */
    protected String getClimateLabel(float humidity, float temp, boolean charging) {
        if (charging) {
            return TheApp.getAppContext().getResources().getString(R.string.not_available_while_charging);
        }
        int resId;
        if (temp == 0.0f && humidity == 0.0f) {
            resId = R.string.label_no_values;
        } else if (humidity > 60.0f && temp > GeneralPreferences.getTempTop()) {
            resId = R.string.label_hot_and_wet;
        } else if (humidity > 60.0f && temp < GeneralPreferences.getTempBottom()) {
            resId = R.string.label_wet_and_cold;
        } else if (humidity < 40.0f && temp < GeneralPreferences.getTempBottom()) {
            resId = R.string.label_dry_and_cold;
        } else if (humidity < 40.0f && temp > GeneralPreferences.getTempTop()) {
            resId = R.string.label_dry_and_hot;
        } else if (humidity > 60.0f) {
            resId = R.string.label_wet;
        } else if (humidity < 40.0f) {
            resId = R.string.label_dry;
        } else if (temp > GeneralPreferences.getTempTop()) {
            resId = R.string.label_hot;
        } else if (temp < GeneralPreferences.getTempBottom()) {
            resId = R.string.label_cold;
        } else {
            resId = R.string.label_comfort_zone;
        }
        return TheApp.getAppContext().getResources().getString(resId);
    }

    public UpdateDataHolder getCurrentUpdate() {
        return this.currentUpdate;
    }

    /**
     * Units 0 picks kilometres and any other value miles. The cast assumes the stored update
     * carries a distance.
     */
    protected String getDistanceText() {
        if(currentUpdate==null){
            return "";
        }
        return TheApp.getAppContext().getString(
                GeneralPreferences.getUnits() == 0
                        ? R.string.label_distance_km
                        : R.string.label_distance_mi,
                ((ExtendedUpdateDataHolder)currentUpdate).getDistance());
    }

    public UpdateDataHolder getLatestUpdate() {
        return this.currentUpdate;
    }

    /**
     * Picks its altitude differently from toDisplayPressure: GPS when enabled, otherwise the
     * configured elevation. If that gives 0 and no weather check has ever run, both labels turn
     * grey and "no values" is returned. With a weather check on record, the altitude is derived
     * from the pressure instead.
     */
    protected String formatAltitude(float pressure) {
        float altitude = 0;
        Activity activity = getActivity();
        if (GeneralPreferences.isUseGpsAltitude()) {
            if (activity instanceof MainActivity) {
                altitude = ((MainActivity) activity).updateAltitude();
            } else {
                altitude = GeneralPreferences.getLastGpsAltitude();
            }
        } else {
            altitude = GeneralPreferences.getElevation();
        }
        if (altitude == 0f) {
            if (GeneralPreferences.getLastWeatherCheckTime() == 0) {
                pressureHintLabel.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.pinkish_grey));
                pressureLabel.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.pinkish_grey));

                return TheApp.getAppContext().getResources().getString(R.string.label_no_values);
            }
            altitude = PressureUtils.getAltitudeMeters(pressure);
        }
        // Restores the normal color in case an earlier call greyed the labels.
        pressureHintLabel.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.gray_18));
        pressureLabel.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.gray_18));

        if (pressure == UpdateDataHolder.NO_VALUE || pressure <= 0f) {
            return TheApp.getAppContext().getResources().getString(R.string.label_no_values);
        }

        // Always shown in feet with one decimal and a leading tilde, because the altitude is only
        // an estimate.
        return String.format(Locale.US, "~%.1f", PressureUtils.toFeet(altitude));
    }

    protected String formatPressure(float pressure) {
        // Callers pass the unconverted pressure, so the sea-level conversion is applied only
        // here when that preference is on.
        if (GeneralPreferences.isShowMeanSeaLevel()) {
            pressure = toDisplayPressure(pressure);
        }

        // The check runs after the optional conversion, so a conversion that yields 0 or less also
        // shows "no values".
        if (pressure == UpdateDataHolder.NO_VALUE || pressure <= 0f) {
            return TheApp.getAppContext().getResources().getString(R.string.label_no_values);
        }

        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%.1f",
                PressureUtils.scaleByUnit(pressure));
    }

    /**
     * Releases the firmware request id on error so the next onResume can try again; other requests
     * go to the superclass.
     */
    @Override
    public void onCommandError(String requestId, ExceptionWithErrorCode errorCode, CommandResult<?> result) {
        if (TextUtils.equals(pendingRequestId, requestId)) {
            pendingRequestId = null;
        } else {
            super.onCommandError(requestId, errorCode, result);
        }
    }

    /**
     * Does nothing until updateDisplay has stored a copy of a located update; it then adds the
     * detected type and confidence and writes that copy on the background executor.
     */
    protected void saveSensorType(int devType, float confidence) {
        if (pendingUpdate != null) {
            pendingUpdate.setType(devType);
            pendingUpdate.setProbability(confidence);
            new UpdateDataTask(pendingUpdate).executeOnExecutor(backgroundExecutor);
        }
    }

    /**
     * The listener is removed while setChecked runs, so setting the stored state does not count as
     * a user tap that would change preferences or open a dialog.
     */
    protected void syncAlertCheckBoxes() {
        if (aqsAlertCheckBox != null
                && (sensorMode == 103 || sensorMode == 100)) {
            aqsAlertCheckBox.setOnCheckedChangeListener(null);
            aqsAlertCheckBox.setChecked(GeneralPreferences.isAqsNotificationEnabled());
            aqsAlertCheckBox.setOnCheckedChangeListener(this);
        }

        if (humidityAlertCheckBox != null && sensorMode == 100) {
            humidityAlertCheckBox.setOnCheckedChangeListener(null);
            humidityAlertCheckBox.setChecked(GeneralPreferences.isHumNotificationEnabled());
            humidityAlertCheckBox.setOnCheckedChangeListener(this);
        }
        if (vocAlertCheckBox != null && sensorMode == 103) {
            vocAlertCheckBox.setOnCheckedChangeListener(null);
            vocAlertCheckBox.setChecked(GeneralPreferences.isVocNotification());
            vocAlertCheckBox.setOnCheckedChangeListener(this);
            // The VOC box gets its stored state but is then hidden.
            vocAlertCheckBox.setVisibility(View.GONE);
        }

        if (barometerAlertCheckBox != null
                && (sensorMode == 101 || sensorMode == 100)) {
            barometerAlertCheckBox.setOnCheckedChangeListener(null);
            barometerAlertCheckBox.setChecked(GeneralPreferences.isPressureFastNotice());
            barometerAlertCheckBox.setOnCheckedChangeListener(this);
        }
    }

    public void setForceUpdate(boolean force) {
        this.forceUpdate = force;
    }

    /**
     * The plain form; 0 is passed as the sync percent, which only state 4 shows.
     */
    public void setConnectionState(int state) {
        updateConnectionStatus(state, 0);
    }

    /**
     * When the current firmware is unknown the status always reads connected and every indicator
     * is hidden, and connectionState is not updated. Otherwise states 0 and 5 show searching, 1
     * connecting, 4 syncing with the percent, and 3 connected.
     */
    public void updateConnectionStatus(int state, int syncPercent) {
        if (GeneralPreferences.isCurrentFwUnknown()) {
            statusText.setText(TheApp.getAppContext().getResources().getString(R.string.status_connected));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusText.getLayoutParams();
            layoutParams.setMarginEnd(DisplayUtils.dpToPx(8));
            statusText.setLayoutParams(layoutParams);
            connectingProgress.setVisibility(View.GONE);
            if (connectedIcon != null) {
                connectedIcon.setVisibility(View.GONE);
            }
            if (syncHintText != null) {
                syncHintText.setVisibility(View.GONE);
            }
            return;
        }
        this.connectionState = state;
        switch (state) {
            case 0:
                this.statusText.setText(TheApp.getAppContext().getResources().getString(R.string.status_searching));
                setConnecting(true);
                return;
            // State 3 leaves the switch so the shared connected text and setConnecting(false) run
            // below it.
            case 3:
                break;
            case 1:
                this.statusText.setText(TheApp.getAppContext().getResources().getString(R.string.status_connecting));
                setConnecting(true);
                return;
            case 4:
                this.statusText.setText(TheApp.getAppContext().getResources().getString(R.string.status_syncing, syncPercent));
                setConnecting(true);
                return;
            case 5:
                this.statusText.setText(TheApp.getAppContext().getResources().getString(R.string.status_searching));
                setConnecting(true);
                return;
            // Any other state is recorded in connectionState but changes nothing on screen.
            default:
                return;
        }
        this.statusText.setText(TheApp.getAppContext().getResources().getString(R.string.status_connected));
        setConnecting(false);
    }

    /**
     * Fills every field for the current mode from the update, or "no values" when it is null or
     * invalid. Along the way it sets the needle and indicator targets, stores the update at most
     * once per 60 time units, tracks firmware version changes, and finally shows or hides the
     * calibration animation.
     */
    public void updateDisplay(UpdateDataHolder latestUpdate) {
        String noval = TheApp.getAppContext().getString(R.string.label_no_values);
        // The no-values path stops any running calibration animation before blanking the fields.
        if (latestUpdate == null || !latestUpdate.isValid()) {
            hideCalibration();
            if (sensorMode == 103 || sensorMode == 100) {
                vocValue.setText(noval);
                vocScoreText.setText(noval);
                vocScoreText.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.gray_18));
                aqsLevelLabel.setText(noval);
                aqsDescription.setText(noval);
                clearPmValues();
            }
            if (sensorMode == 102 || sensorMode == 100) {
                temperatureValue.setText(noval);
                humidityValue.setText(noval);
                climateComfortLabel.setText(noval);
            }
            if ((sensorMode == 101 || sensorMode == 100) && GeneralPreferences.canUsePressure()) {
                pressureValue.setText(noval);
                pressureHintLabel.setText(noval);
            }
        } else {
            String hum;
            String temp;
            // NO_VALUE is compared before any offset is applied, so the missing-value marker is
            // never changed into a number.
            if (latestUpdate.getHumidity() == UpdateDataHolder.NO_VALUE) {
                hum = noval;
            } else {
                hum = String.valueOf((int) AqiUtils.applyHumidityOffset(latestUpdate.getHumidity()));
            }
            if (latestUpdate.getTemperature() == UpdateDataHolder.NO_VALUE) {
                temp = noval;
            } else {
                temp = AirQualityUtils.formatTemperature(AqiUtils.applyPressureOffset(latestUpdate.getTemperature()), false);
            }
            float pressure = latestUpdate.getPressure();
            if (GeneralPreferences.canUsePressure()) {
                // Pressure warnings are checked on every valid update, whatever the mode.
                PressureUtils.updatePressureNotifications(AqiUtils.applyTemperatureOffset(pressure));
            }
            if (sensorMode == 103 || sensorMode == 100) {
                vocValue.setText(formatVoc(latestUpdate.getVOC()));
                // One AQS number feeds the score text, its color, the level name and the category
                // text, so they always agree.
                int aqi = AqiCalculator.calculateAqs(latestUpdate);
                String aqiLabel = AirQualityUtils.getAqiLevelName(aqi, false);
                vocScoreText.setText(String.valueOf(aqi));
                vocScoreText.setTextColor(AirQualityUtils.getAqiColorById(aqi));
                if (vocStatusText != null) {
                    vocStatusText.setText(currentUpdate != null ? AirQualityUtils.getVocLevelName((int) latestUpdate.getVOC()) : noval);
                }
                if (vocStatusSubtext != null) {
                    vocStatusSubtext.setText(currentUpdate != null ? AirQualityUtils.getVocLabel((int) latestUpdate.getVOC()) : noval);
                }
                aqsLevelLabel.setText(TheApp.getAppContext().getString(R.string.label_level_aqs, aqiLabel));
                aqsDescription.setText(AirQualityUtils.getAqiCategoryName(aqi));

                // Outside demo mode the label shows only on hardware version four once a PM
                // timestamp has been stored; a PM sensor that is on right now always reads as
                // updated now.
                if (updatedLabel != null) {
                    if (GeneralPreferences.isDemoMode()) {
                        updatedLabel.setVisibility(View.VISIBLE);
                        updatedLabel.setAllCaps(false);
                        updatedLabel.setText(getDistanceText());
                    } else {
                        if (GeneralPreferences.isHwVersionFour() && (GeneralPreferences.getLastPmTs() > 0)) {
                            updatedLabel.setVisibility(View.VISIBLE);
                            if (latestUpdate.isPmIsOn()) {
                                updatedLabel.setText(R.string.label_updated_now);
                            } else {
                                long lastPmTs = GeneralPreferences.getLastPmTs();
                                long currentTs = System.currentTimeMillis();
                                long deltaTs = currentTs - lastPmTs;

                                // Under 15 s reads as "now". Under 30 minutes it shows whole
                                // minutes, at least 1. Older times show the clock time, with the
                                // date added when the day differs.
                                if (deltaTs < 15000) {
                                    updatedLabel.setText(R.string.label_updated_now);
                                } else if (deltaTs < 30 * 60000) {
                                    // For example, 300000 ms gives 5 minutes; 20000 ms gives 0,
                                    // which is raised to 1 so the label never says 0 minutes.
                                    int mins = (int) (deltaTs / 60000);
                                    if (mins <= 0) {
                                        mins = 1;
                                    }
                                    updatedLabel.setText(TheApp.getAppContext().getString(R.string.label_updated_min_ago, mins));
                                } else {
                                    calendar.setTimeInMillis(lastPmTs);
                                    Calendar now = Calendar.getInstance();
                                    // The year and day of year are compared, so only today
                                    // counts as today.
                                    if (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                                            && calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                                        updatedLabel.setText(TheApp.getAppContext().getString(R.string.label_updated_hour_ago, timeFormatter.format(calendar.getTime())));
                                    } else {
                                        updatedLabel.setText(TheApp.getAppContext().getString(R.string.label_updated_hour_ago, dateTimeFormatter.format(calendar.getTime())));
                                    }
                                }
                            }
                        } else {
                            updatedLabel.setVisibility(View.GONE);
                        }
                    }
                }
                // PM values are written only for hardware that reports them; otherwise the PM
                // fields keep their last text.
                if (latestUpdate.isHw4()) {
                    updatePmValues(latestUpdate.getPm1(), latestUpdate.getPm25(), latestUpdate.getPm10());
                }
                // Maps AQS 0 to 100 onto about -105 to +105 degrees around a middle of 50. For
                // example, AQS 80 gives (30 * 2.1) = 63, AQS 20 gives 42 - 105 = -63, and 50 gives
                // 0.
                vocTargetAngle = aqi > 50 ? (int) ((aqi - 50) * 2.1f) : aqi < 50 ? ((int) ((aqi) * 2.1f)) - 105 : 0;
            }
            if (sensorMode == 102 || sensorMode == 100) {
                // While charging, temperature and humidity show "no values" and the description
                // explains why; refreshTemperature then leaves that text alone.
                boolean charging = isDeviceCharging(latestUpdate);
                temperatureValue.setText(charging ? noval : temp);
                humidityValue.setText(charging ? noval : hum);
                climateComfortLabel.setText(getClimateLabel(latestUpdate.getHumidity(), latestUpdate.getTemperature(), charging));
                if (charging) {
                    temperatureDescription.setText(TheApp.getAppContext().getResources().getString(R.string.temp_hum_not_shown_charging));
                }
                refreshTemperature();
                // Before the first layout these sizes are 0, so every position works out to 0; the
                // mode 102 path in onActivityCreated waits for layout for this reason.
                int imgHeight = climateGraphImage != null ? climateGraphImage.getHeight() : 0;
                int imgWidth = climateGraphImage != null ? climateGraphImage.getWidth() : 0;
                int indicatorHeight = climateIndicator != null ? climateIndicator.getHeight() : 0;
                int indicatorWidth = climateIndicator != null ? climateIndicator.getWidth() : 0;
                float adjustedHumidity = AqiUtils.applyHumidityOffset(latestUpdate.getHumidity());
                float adjustedTemperature = AqiUtils.applyPressureOffset(latestUpdate.getTemperature());
                // Humidity 30 to 70 spans the graph width. With a width of 400, humidity 40 gives
                // 100 and stays as is, since it is left of the middle; humidity 60 gives 300,
                // which is right of 200, so the indicator width is subtracted to keep it inside
                // the graph. Exactly 50 centres the indicator.
                if (adjustedHumidity > 70.0f) {
                    indicatorTargetX = (imgWidth - indicatorWidth);
                } else if (adjustedHumidity < 30.0f) {
                    indicatorTargetX = 0;
                } else {
                    int pos = (int) ((adjustedHumidity - 30.0f) * imgWidth / 40.0f);
                    if (adjustedHumidity == 50.0f) {
                        indicatorTargetX = pos - (indicatorWidth / 2);
                    } else if (pos > imgWidth / 2) {
                        indicatorTargetX = pos - indicatorWidth;
                    } else {
                        indicatorTargetX = pos;
                    }
                }
                // Temperature 30 down to 19 spans the height from top to bottom. With a height of
                // 220, 27 gives 60 and sits at the top side. 20 gives 200, below 110, so the
                // indicator height is subtracted. From 23 to 25 the indicator is centred: 24 gives
                // 120 - height/2.
                if (adjustedTemperature > 30.0f) {
                    indicatorTargetY = 0;
                } else if (adjustedTemperature < 19.0f) {
                    indicatorTargetY = (imgHeight - indicatorHeight);
                } else {
                    int pos = (int) (((30.0f - adjustedTemperature) * imgHeight) / 11.0f);
                    if (adjustedTemperature >= 23.0f && adjustedTemperature <= 25.0f) {
                        indicatorTargetY = pos - (indicatorHeight / 2);
                    } else if (pos > imgHeight / 2) {
                        indicatorTargetY = pos - indicatorHeight;
                    } else {
                        indicatorTargetY = pos;
                    }
                }
            }

            // Both fields get the adjusted but not yet converted value; formatPressure and
            // formatAltitude each do their own conversion.
            if ((sensorMode == 101 || sensorMode == 100)
                    && GeneralPreferences.canUsePressure()) {
                float adjustedPressure = AqiUtils.applyTemperatureOffset(latestUpdate.getPressure());
                pressureValue.setText(formatPressure(adjustedPressure));
                pressureHintLabel.setText(formatAltitude(adjustedPressure));
            }
            // The last ADC, VOC and raw data are kept in preferences only when the ADC reading is
            // positive.
            if (latestUpdate.getADC() > 0) {
                GeneralPreferences.setLastAdc(latestUpdate.getADC());
                GeneralPreferences.setLastVoc(latestUpdate.getVOC());
                if(latestUpdate.getRaw()!=null) {
                    GeneralPreferences.setLastRaw(latestUpdate.getRaw());
                }
            }

            // Updates with a location are copied into pendingUpdate and handed to onUpdateStored,
            // so saveSensorType can write them once the type is known; updates without a location
            // are written right away.
            long deltaTs = latestUpdate.getTime() - lastSaveTime;
            if (deltaTs >= 60 && !GeneralPreferences.isDemoMode()) {
                lastSaveTime = latestUpdate.getTime();
                if (latestUpdate.getLat() != UpdateDataHolder.NO_VALUE && latestUpdate.getLon() != UpdateDataHolder.NO_VALUE) {
                    pendingUpdate = new ExtendedUpdateDataHolder(latestUpdate);
                    onUpdateStored(latestUpdate);
                } else {
                    new UpdateDataTask(latestUpdate).executeOnExecutor(this.backgroundExecutor);
                }
            }

            // A new, non-empty version from the device replaces the stored one and clears the
            // cached firmware info, which makes the next onResume ask for it again.
            if (!TextUtils.isEmpty(latestUpdate.getFwVer())
                    && !TextUtils.equals(GeneralPreferences.getCurrentFwVer(), latestUpdate.getFwVer())) {
                GeneralPreferences.setCurrentFwVer(latestUpdate.getFwVer());
                GeneralPreferences.setCurrentFirmware(null);
            }
            // A missing temperature or humidity queues another redraw in 500 ms unless one is
            // already pending, so the screen retries until both values arrive.
            if (latestUpdate.getHumidity() == UpdateDataHolder.NO_VALUE
                    || latestUpdate.getTemperature() == UpdateDataHolder.NO_VALUE) {
                scheduleRefresh();
            }
        }
        // This uses currentUpdate rather than the argument, so calibration follows the stored
        // update even when a different update is drawn.
        if (sensorMode == 103 || sensorMode == 100) {
            if (currentUpdate != null && currentUpdate.isCalibrating()) {
                showCalibration();
            } else {
                hideCalibration();
            }
        }
    }

    /**
     * Positive values are colored by level: type 1 uses the first limit set, type 2 the second,
     * and any other type the default set. Zero or less shows "no values" in black.
     */
    public void showCountWithColor(TextView target, int pmType, int value) {
        if (value > 0) {
            int[] limits;
            if (pmType == 1) {
                limits = AqiCalculator.firstLimits;
            } else if (pmType == 2) {
                limits = AqiCalculator.secondLimits;
            } else {
                limits = AqiCalculator.defaultLimits;
            }
            int level = 0;
            // The level is the last index whose limit the value exceeds, and the loop stops at the
            // first limit it does not exceed. With limits 10, 20, 30, a value of 25 gives level 1,
            // and values of 5 and 15 both give level 0.
            for (int i = 0; i < limits.length && value > limits[i]; i++) {
                level = i;
            }
            target.setText(String.valueOf(value));
            target.setTextColor(TheApp.getAppContext().getResources().getColor(AirQualityUtils.levelColorIds[level]));
            return;
        }
        target.setText(TheApp.getAppContext().getResources().getString(R.string.label_no_values));
        target.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.black));
    }

    /**
     * A fresh start queues an immediate redraw; a restore skips it and relies on refreshAll below.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            this.updateHandler.sendEmptyMessageDelayed(0, 0);
        }
        // The warning buttons of this screen's mode get their stored state and listener.
        bindAlertCheckBoxes(getView());

        // The stable-readings check runs off the main thread only when the reminder is on, the
        // hardware is not above version two, and the mode is 100.
        if (GeneralPreferences.isCalibrationReminder() && !GeneralPreferences.isHwAboveTwo() && sensorMode == 100) {
            new CalibrationCheckTask().executeOnExecutor(this.backgroundExecutor);
        }
        if (sensorMode == 103 || sensorMode == 100) {
            // The AQS threshold needle is visible only while AQS alerts are on.
            aqsNeedle.setVisibility(!GeneralPreferences.isAqsNotificationEnabled() ? View.GONE : View.VISIBLE);
        }

        // In mode 102 the first refreshAll waits for the climate graph to be laid out so the
        // indicator math gets real sizes; the listener removes itself so it fires only once.
        if (sensorMode == 102) {
            climateGraphImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    climateGraphImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    refreshAll();
                }
            });
        } else {
            refreshAll();
        }
    }

    /**
     * Turning a box on sets its preference at once and opens its dialog; cancelling that dialog
     * unchecks the box through onCancel, which brings the flow back here with false. Turning the
     * AQS box off also stops and hides its needle.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (compoundButton.getId()) {
            case R.id.btn_alert_aqs:
                if (checked) {
                    GeneralPreferences.setAqsNotification(true);
                    aqsNeedle.setVisibility(View.VISIBLE);
                    updateAqsNeedle();
                    showAlertDialog(300);
                    return;
                }
                aqsNeedle.clearAnimation();
                aqsNeedle.setVisibility(View.GONE);
                GeneralPreferences.setAqsNotification(false);
                return;
            case R.id.btn_alert_barometer:
                if (checked) {
                    GeneralPreferences.setPressureFastNotice(true);
                    showAlertDialog(301);
                    return;
                } else {
                    GeneralPreferences.setPressureFastNotice(false);
                    return;
                }
            case R.id.btn_alert_hum:
                if (checked) {
                    GeneralPreferences.setHumNotification(true);
                    showAlertDialog(307);
                    return;
                }
                GeneralPreferences.setHumNotification(false);
                return;
            case R.id.voc_alert_btn:
                if (checked) {
                    GeneralPreferences.setVocNotification(true);
                    showAlertDialog(304);
                    return;
                }
                GeneralPreferences.setVocNotification(false);
                return;
            default:
                return;
        }
    }

    /**
     * The firmware request is delayed 500 ms through the update handler and needs a known device
     * address. Then the alert boxes, pressure, temperature and level colors are refreshed, since
     * preferences may have changed while the screen was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        long timeElapsed = System.currentTimeMillis() - GeneralPreferences.getFirmwareCheckTime();
        // 86400000 ms is 24 hours, so firmware info is requested at most about once a day unless
        // the cache has been cleared.
        if (GeneralPreferences.getCurrentFirmware() == null || timeElapsed > 86400000L) {
            if (GeneralPreferences.getDeviceMac() != null) {
                updateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRequest();
                    }
                }, 500);
            }
        }
        syncAlertCheckBoxes();
        refreshPressure();
        refreshTemperature();
        applyLevelColors();
    }

    /**
     * A single missing PM value blanks all three. If any value has a fraction, all three use the
     * float format so they line up: 5, 12.5 and 20 are all shown as floats.
     */
    public void updatePmValues(float pm1Val, float pm25Val, float pm10Val) {
        if (pm1Val == UpdateDataHolder.NO_VALUE || pm25Val == UpdateDataHolder.NO_VALUE || pm10Val == UpdateDataHolder.NO_VALUE) {
            clearPmValues();
            return;
        }
        // A value counts as fractional when dropping its fraction changes it; 12.0 counts as
        // whole.
        boolean isFloat1 = Math.abs((int) pm1Val - pm1Val) > 0;
        boolean isFloat25 = Math.abs((int) pm25Val - pm25Val) > 0;
        boolean isFloat10 = Math.abs((int) pm10Val - pm10Val) > 0;
        if (!isFloat1 && !isFloat25 && !isFloat10) {
            pm1Value.setText(AirQualityUtils.formatIntValue(pm1Val));
            pm25Value.setText(AirQualityUtils.formatIntValue(pm25Val));
            pm10Value.setText(AirQualityUtils.formatIntValue(pm10Val));
        } else {
            pm1Value.setText(AirQualityUtils.formatFloat(pm1Val));
            pm25Value.setText(AirQualityUtils.formatFloat(pm25Val));
            pm10Value.setText(AirQualityUtils.formatFloat(pm10Val));
        }
    }

    public void clearPmValues() {
        String noVal = TheApp.getAppContext().getResources().getString(R.string.label_no_values);
        pm1Value.setText(noVal);
        pm25Value.setText(noVal);
        pm10Value.setText(noVal);
    }

    @Override
    protected long getRefreshIntervalMs() {
        return 50000L;
    }

    /**
     * Applies only in mode 100. Hardware version four shows the PM and climate panes and hides the
     * graph; other hardware does the reverse. Demo mode hides the climate and VOC panes in either
     * case. Each optional layout is null-checked, since not every layout binds them.
     */
    protected void updateVisibility() {
        if (sensorMode == 100) {
            int visibility = GeneralPreferences.isHwVersionFour() ? View.VISIBLE : View.GONE;
            // The home screen binds none of the pane layouts; only the PM values are switched there.
            if (climateLayout != null) {
            climateLayout.setVisibility(GeneralPreferences.isDemoMode() ? View.GONE : visibility);
            humidityLayout.setVisibility(visibility);
            temperatureLayout.setVisibility(visibility);
            pressureLayout.setVisibility(visibility);
            }
            if (aqsLayout != null) {
                aqsLayout.setVisibility(visibility);
            }
            if (rejectedLayout != null) {
                rejectedLayout.setVisibility(visibility);
                moderateLayout.setVisibility(visibility);
                varianceLayout.setVisibility(visibility);
            }
            if (vocPaneLayout != null) {
            vocPaneLayout.setVisibility(GeneralPreferences.isDemoMode() ? View.GONE : visibility);
            }
            pm1Value.setVisibility(visibility);
            pm25Value.setVisibility(visibility);
            pm10Value.setVisibility(visibility);
            if (graphLayout != null) {
            graphLayout.setVisibility(GeneralPreferences.isHwVersionFour() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Builds the dialog that matches the request code: a 10 to 90 picker for AQS, a decimal entry
     * for VOC, a plain confirm for the barometer, and a 0 to 100 picker for humidity, all in steps
     * of 1. Any other code gets the AQS picker.
     */
    protected void showAlertDialog(int requestCode) {
        String tag;
        DialogFragment dialog;
        switch (requestCode) {
            case 300:
                tag = "dialog.aqs";
                dialog = NumberPickerDialog.newInstance(
                        requestCode,
                        TheApp.getAppContext().getString(R.string.label_settings_aqs_warning_level),
                        TheApp.getAppContext().getString(R.string.label_settings_aqs_warning_level_hint),
                        GeneralPreferences.getAqsNotificationValue(),
                        10.0f,
                        90.0f,
                        1.0f);
                break;
            case 304:
                tag = "dialog.aqs";
                dialog = DecimalDialogFragment.newInstance(
                		requestCode,
                        TheApp.getAppContext().getString(R.string.label_settings_voc_warning_level),
                        TheApp.getAppContext().getString(R.string.label_settings_voc_warning_level_hint),
                        GeneralPreferences.getVocNotificationValue());
                break;
            case 301:
                tag = "dialog.barometer";
                dialog = SetAlertDialog.newInstance(
                		requestCode,
                        TheApp.getAppContext().getString(R.string.label_settings_barometer_warning_level),
                        TheApp.getAppContext().getString(R.string.label_settings_barometer_warning_level_hint));
                break;
            case 307:
                tag = "dialog.hum";
                dialog = NumberPickerDialog.newInstance(
                        requestCode,
                        TheApp.getAppContext().getString(R.string.label_settings_hum_warning_level),
                        TheApp.getAppContext().getString(R.string.label_settings_hum_warning_level_hint),
                        GeneralPreferences.getHumNotificationValue(),
                        0.0f,
                        100.0f,
                        1.0f);
                break;
            default:
                tag = "dialog.aqs";
                dialog = NumberPickerDialog.newInstance(
                        requestCode,
                        TheApp.getAppContext().getString(R.string.label_settings_aqs_warning_level),
                        TheApp.getAppContext().getString(R.string.label_settings_aqs_warning_level_hint),
                        GeneralPreferences.getAqsNotificationValue(),
                        10.0f,
                        90.0f, 1.0f);
                break;
        }

        // Not cancelable, so only the dialog's own buttons close it and onConfirm or onCancel is
        // always reached.
        dialog.setCancelable(false);
        showDialog(dialog, tag);
    }

    /**
     * Does nothing while AQS alerts are off, so the needle keeps its last pose; onCheckedChanged
     * hides it in that case.
     */
    public void updateAqsNeedle() {
        if (GeneralPreferences.isAqsNotificationEnabled()) {
            int threshold = GeneralPreferences.getAqsNotificationValue();
            // Same scale as the VOC needle: a threshold of 70 gives 42 degrees, 30 gives 63 - 105
            // = -42, and 50 gives 0.
            if (threshold > 50) {
                aqsTargetAngle = (int) ((threshold - 50) * 2.1f);
            } else if (threshold < 50) {
                aqsTargetAngle = ((int) (threshold * 2.1f)) - 105;
            } else {
                aqsTargetAngle = 0;
            }
            if (sensorMode == 103 || sensorMode == 100) {
                Animation previousAnimation = aqsNeedle.getAnimation();
                if (previousAnimation != null) {
                    previousAnimation.reset();
                }
                // Rotates about the view's horizontal centre and a fixed pixel pivot height.
                // fillAfter keeps the final angle on screen, and storing the target makes it the
                // start of the next rotation.
                RotateAnimation animation = new RotateAnimation(
                        aqsNeedleAngle, aqsTargetAngle,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.ABSOLUTE, TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.indicator_pivot_voc));
                aqsNeedleAngle = aqsTargetAngle;
                animation.setDuration(300);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.setFillAfter(true);
                aqsNeedle.startAnimation(animation);
            }
        }
    }

    /**
     * Starts each rotation from the last stored angle, so repeated calls with the same target do
     * not move the needle.
     */
    public void updateVocNeedle() {
        if (sensorMode == 103 || sensorMode == 100) {
            Animation previousAnimation = vocNeedle.getAnimation();
            if (previousAnimation != null) {
                previousAnimation.reset();
            }
            RotateAnimation animation = new RotateAnimation(
                    vocNeedleAngle,
                    vocTargetAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.ABSOLUTE,
                    TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.indicator_pivot_voc));
            vocNeedleAngle = vocTargetAngle;
            animation.setDuration(300);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setFillAfter(true);
            vocNeedle.startAnimation(animation);
        }

        if (sensorMode == 102 || sensorMode == 100) {
            // While charging, the indicator is cleared and made INVISIBLE, which keeps its layout
            // space; the stored positions are kept for the next animation.
            if (isDeviceCharging(currentUpdate)) {
                climateIndicator.clearAnimation();
                climateIndicator.setVisibility(View.INVISIBLE);
                return;
            }
            climateIndicator.setVisibility(View.VISIBLE);
            Animation previousAnimation = climateIndicator.getAnimation();
            if (previousAnimation != null) {
                previousAnimation.reset();
            }
            // Moves from the last end position to the new target, then records the target as the
            // next start, so the indicator glides from point to point instead of jumping back to
            // 0.
            TranslateAnimation animation = new TranslateAnimation(indicatorPrevX, indicatorTargetX, indicatorPrevY, indicatorTargetY);
            indicatorPrevY = indicatorTargetY;
            indicatorPrevX = indicatorTargetX;
            animation.setDuration(300);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setFillAfter(true);
            climateIndicator.startAnimation(animation);
        }

    }

    /**
     * Queues a redraw in 500 ms only if none is pending, so repeated calls do not pile up.
     */
    public void scheduleRefresh() {
        if (!this.updateHandler.hasMessages(0)) {
            this.updateHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * Always stores the update, but a new redraw is queued only if none is pending, the firmware
     * is unknown, or forceUpdate is set; forceUpdate is cleared here. When a redraw is already
     * pending, the stored update is the one it draws.
     */
    public void onNewUpdate(UpdateDataHolder update) {
        if (update == null) {
            return;
        }
        currentUpdate = update;
        if (!this.updateHandler.hasMessages(0) || GeneralPreferences.isCurrentFwUnknown() || forceUpdate) {
            forceUpdate = false;
            this.updateHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep it in memory; once
     * it is collected, messages are dropped.
     */
    private static class UpdateHandler extends Handler {
        private final WeakReference<DashboardFragment> fragmentRef;

        UpdateHandler(DashboardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DashboardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (msg.what == 0) {

                // updateDisplay has to run first because it sets the targets the needle calls
                // animate toward.
                fragment.updateDisplay(fragment.currentUpdate);
                fragment.updateVocNeedle();
                fragment.updateAqsNeedle();
                fragment.refreshPressure();

            }
        }
    }

    /**
     * Hook for subclasses; here it shows nothing and returns false.
     */
    protected boolean refreshFirmwareUpdateCard() {
        return false;
    }

    /**
     * Claims every command for this fragment.
     */
    @Override
    protected boolean handlesCommand(String requestId, String commandType) {
        return true;
    }

    /**
     * Hook called once an update with a location has been copied into pendingUpdate; empty here,
     * so nothing is written until saveSensorType runs.
     */
    protected void onUpdateStored(UpdateDataHolder update) {
    }

    /**
     * Reads the history store off the main thread and shows the calibration dialog only when it
     * reports stable readings.
     */
    private class CalibrationCheckTask extends AsyncTask<Void, Void, Boolean> {
        private CalibrationCheckTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return HistoryStore.hasStableReadings();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Any exception from showing the dialog is ignored.
            if (result) {
                DialogFragment dialog = CalibrationDialogFragment.newInstance();
                try {
                    dialog.show(getFragmentManager(), "calibrationDialog");
                } catch (Exception e) {
                }
            }
        }
    }
}
