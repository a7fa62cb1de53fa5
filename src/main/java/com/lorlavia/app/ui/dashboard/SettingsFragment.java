/*
 * Builds and runs the settings screen. populateSettings inflates headers, rows, switches and
 * dividers into the inherited container, choosing sections from stored preferences and device
 * capabilities. Click handlers open dialogs tagged with integer ids, and switch listeners write
 * straight back to GeneralPreferences. Confirmed dialogs return through onConfirm under the same
 * ids; it saves the choice, refreshes the matching text and may pass commands to the hosting
 * SettingsActivity. Background requests are tracked by saved request ids that onDialogResult and
 * onRequestError match against incoming tags, and three AsyncTasks count history records, clear
 * the history store and export a date range to a shareable CSV file.
 */
package com.lorlavia.app.ui.dashboard;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.aqi.AqiResult;
import com.lorlavia.app.commands.AdcCommand;
import com.lorlavia.app.commands.CommandResult;
import com.lorlavia.app.commands.CommandService;
import com.lorlavia.app.data.ConnectedDataHolder;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.data.Firmware;
import com.lorlavia.app.data.FirmwareVersion;
import com.lorlavia.app.storage.AProvider;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.ui.SettingsActivity;
import com.lorlavia.app.ui.dialog.DecimalDialogFragment;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.ui.dialog.EditTextDialog;
import com.lorlavia.app.ui.dialog.ListDialogFragment;
import com.lorlavia.app.ui.dialog.MessageDialogFragment;
import com.lorlavia.app.ui.dialog.NumberPickerDialog;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.AnalyticsEvents;
import com.lorlavia.app.utils.AqiUtils;
import com.lorlavia.app.utils.AuthHelper;
import com.lorlavia.app.utils.CursorHelper;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.NotificationHelper;
import com.lorlavia.app.utils.PressureUtils;
import com.lorlavia.app.utils.WidgetType;
import com.lorlavia.app.utils.WorkScheduler;
import com.lorlavia.ble.AqiCalculator;
import com.lorlavia.ble.UpdateDataHolder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Listens to every dialog it opens and to the date-range picker, whose c0 override starts the CSV
 * export. Most view fields stay null until populateSettings runs, and stay null for good when
 * their section is skipped (no device, no PM sensor, no barometer). Methods called from outside
 * therefore either check for null or run only where those sections exist.
 */
public class SettingsFragment extends SettingsBaseFragment implements DialogResultListener, ru.fenviro.slycalendarview.d_2.a_2 {

    /**
     * Static formatter for the timestamp part of exported CSV file names, giving names like
     * <mac>_dd_MMM_yyyy_HH_mm_ss.csv with no characters that file names cannot hold. Locale.US
     * keeps the month abbreviation the same whatever language the phone uses.
     */
    private static SimpleDateFormat fileNameFormat = new SimpleDateFormat(
            "dd_MMM_yyyy_HH_mm_ss", Locale.US);

    private TextView vocWarningText;
    private SwitchCompat pmModeSwitch;
    private View developerRow;
    private View developerDivider;
    private View seaLevelValueRow;
    private TextView seaLevelValueLabel;
    private TextView elevationLabel;

    /**
     * Second line of the export row; RecordCountTask sets it to a loading text and then to the
     * plural record count.
     */
    private TextView recordCountText;

    private TextView pmTimerOnText;

    private TextView pmTimerOffText;

    private TextView seaLevelText;
    private TextView elevationText;

    private View elevationDivider;

    private TextView pmModeText;
    private TextView pmTurnText;
    private View pmTimerOnRow;
    private View pmTimerOnDivider;
    private View pmTimerOffRow;
    private View pmTimerOffDivider;
    private View pmSwitchRow;
    private View pmSwitchDivider;
    private View pmTurnOffRow;
    private TextView pressureText;
    private View pmModeRow;
    private View pmModeDivider;
    private View turnOffRow;
    private TextView updateTimeText;
    private View exportCsvRow;
    private View recalibrateRow;
    private TextView accountText;
    private View uploadRow;
    private SwitchCompat uploadSwitch;
    private SwitchCompat seaLevelAutoSwitch;
    private SwitchCompat pressureFastSwitch;
    private View pressureFastRow;
    private View seaLevelAutoRow;

    private SwitchCompat aqsNotifySwitch;
    private TextView aqsWarningText;
    private View aqsWarningRow;
    private View aqsDivider;
    private View aqsAverageRow;

    private View alarmRow;
    private SwitchCompat alarmSwitch;
    private SwitchCompat vocNotifySwitch;
    /**
     * Last range built by c0. It is kept so onRequestPermissionsResult can run the export again
     * once permission request code 100 is granted.
     */
    private Calendar rangeStart;
    private Calendar rangeEnd;
    private TextView unitsText;
    /**
     * Request id returned by CommandService.submit for the dialog-10 command; onDialogResult
     * compares incoming tags with it to show the done toast.
     */
    private String pendingSupportRequestId;

    private View vocWarningRow;
    private View aqsNotifyRow;
    private TextView vocWarningLabel;
    private TextView humWarningValue;
    private View humWarningRow;
    private View humNotifyRow;
    private SwitchCompat contributeSwitch;
    private View contributeRow;
    private View elevationRow;
    private SwitchCompat phonePressureSwitch;
    private View phonePressureRow;
    private SwitchCompat keepConnectionSwitch;
    private View keepConnectionRow;
    private TextView aqiModeText;
    private View vocNotifyRow;
    private TextView humWarningLabel;
    private View sensorDivider;
    private SwitchCompat gpsAltitudeSwitch;
    private View gpsAltitudeRow;
    private TextView updateTimeLabel;
    private View updateTimeRow;
    private TextView aqsWarningLabel;
    private SwitchCompat humNotifySwitch;
    /**
     * Request id of the logout request sent after the last device is unpaired. Success
     * (onDialogResult) and failure (onRequestError) both lead to logoutAndFinish.
     */
    private String pendingLogoutRequestId;
    /**
     * Last PM on/off state passed to updatePmSection as a non-null value. The PM turn row reads it
     * to choose between requestPmOff and requestPmOn.
     */
    private boolean pmOn;
    /**
     * Pressure rows and dividers that are shown or hidden together by the phone-pressure switch.
     * populateSettings fills the list and onDestroyView empties it.
     */
    private ArrayList<View> pressureRelatedViews = new ArrayList<>();
    private View meanSeaLevelRow;
    private SwitchCompat meanSeaLevelSwitch;
    private SwitchCompat statSwitch;
    /**
     * Sensor snapshot from the last showDiagnosticsResult call. It is reused by the AdcCommand
     * submitted when dialog 8 or 10 is cancelled, or when dialog 10 is confirmed.
     */
    private UpdateDataHolder lastDataHolder;
    /**
     * Request id of the firmware check started from the check-firmware row; onDialogResult matches
     * it to choose between the update dialog and the no-update dialog.
     */
    private String pendingFirmwareRequestId;

    private View resetCalibrationRow;
    private View calibrationSeparator;


    /**
     * Wipes every stored preference, then the sign-in session, then all notifications, and closes
     * the activity with result code 10. clearSessionData runs after resetAll, so its token and
     * skip-time writes are the last values stored. Reached when the last paired device is unpaired
     * by an anonymous user, and after the logout request either succeeds or fails.
     */
    private void logoutAndFinish() {
        GeneralPreferences.resetAll();
        clearSessionData();
        NotificationHelper.cancelAll();
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.setResult(10);
            activity.finish();
        }
    }

    /**
     * Wraps plain text in an ACTION_SEND chooser, using the share-info label as both the subject
     * and the chooser title. onCancel uses it for dialog id 2222, whose data is the text to share.
     */
    public static Intent createShareIntent(String data) {
        String title = TheApp.getAppContext().getString(R.string.label_lorlavia_share_info);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, data);
        return Intent.createChooser(sendIntent, title);
    }

    /**
     * Starts CsvExportTask on AsyncTask's default executor. The task sets the loading state,
     * writes the file in the background and offers it for sharing when it finishes.
     */
    private void exportCsv(Calendar start, Calendar end) {
        new CsvExportTask(start, end).execute();
    }

    /**
     * Maps the stored PM settings to an index into values_settings_pm_mode. PM state 1 gives 0.
     * Otherwise, a timer-off of 1 with custom mode unset gives 1, 2 or 3 for a timer-on of 5, 10
     * or 15. Anything else gives 4, which updatePmSection shows as custom. Example: state 0, off
     * 1, on 10, not custom gives 2; the same values with on 12 give 4. onConfirm case 20 applies
     * these same presets in the other direction.
     */
    private int getPmModeIndex() {
        int pmMode = GeneralPreferences.getPmMode();
        int timerOn = GeneralPreferences.getPmTimerOn();
        int timerOff = GeneralPreferences.getPmTimerOff();
        if (pmMode == 1) {
            return 0;
        }
        if (timerOff == 1 && !GeneralPreferences.isPmModeCustom()) {
            if (timerOn == 5) {
                return 1;
            }
            if (timerOn == 10) {
                return 2;
            }
            if (timerOn == 15) {
                return 3;
            }
        }
        return 4;
    }

    /**
     * Maps the stored update interval in seconds to an index into values_update_time: 60 gives 0,
     * 900 gives 1, 1800 gives 2, 3600 gives 3. Any other value falls back to index 0. That
     * includes the 0 stored by onConfirm for the first list entry and by the keep-connection
     * switch, so 0 and 60 both show the first entry.
     */
    private int getUpdateTimeIndex() {
        int time = GeneralPreferences.getSyncTime();
        if (time == 60) {
            return 0;
        }
        if (time == 900) {
            return 1;
        }
        if (time == 1800) {
            return 2;
        }
        if (time != 3600) {
            return 0;
        }
        return 3;
    }

    /**
     * True when either the device or the phone reports a pressure sensor. It decides whether the
     * barometer section is built, and the same check guards every later use of those views.
     */
    private boolean hasBarometer() {
        return GeneralPreferences.isHwSupported() || GeneralPreferences.isHasPhonePressureSensor();
    }

    /**
     * Rebuilds the whole list each time; removeAllViews first drops any rows from an earlier call.
     * Sections are added in a fixed order: account, app, PM, barometer, data sync, your data,
     * notifications, info. Device sections are skipped when isWithoutDevice is true. Initial
     * switch states are applied, and listeners attached, only in the last block, after every view
     * exists. Because setChecked runs before each listener is set, loading the stored value never
     * writes back to preferences or starts services.
     */
    private void populateSettings() {

        container.removeAllViews();

        View accountRow, header;

        if (TextUtils.equals("google", "google")) {
            header = inflater.inflate(R.layout.settings_header, container, false);
            ((TextView)header.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_account));
            container.addView(header);

            // The account text is filled later by refreshAccountText. A click starts sign-in for
            // an anonymous user; otherwise a yes/no dialog with id 25 asks for confirmation, and
            // onConfirm case 25 then clears the session but keeps the screen open.
            accountRow = inflater.inflate(R.layout.settings_multiline, container, false);
            accountText = accountRow.findViewById(R.id.line1);
            refreshAccountText();
            accountRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AuthHelper.isAnonymousUser()) {
                        AuthHelper.startSignIn(getActivity());
                    } else {
                        DialogFragment dialogFragment = MessageDialogFragment.newInstanceFull(25,
                                0,
                                TheApp.getAppContext().getString(R.string.label_warning),
                                TheApp.getAppContext().getString(R.string.label_account_logout, AuthHelper.getDisplayEmail()),
                                TheApp.getAppContext().getString(R.string.label_yes), true,
                                null, 0, TheApp.getAppContext().getString(R.string.label_no), false);
                        dialogFragment.setCancelable(true);
                        showDialog(dialogFragment, "dialog.logout");
                    }
                }
            });
            container.addView(accountRow);
        }

        header = inflater.inflate(R.layout.settings_header, container, false);
        ((TextView)header.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.app_name));
        container.addView(header);

        View row;
        // The developer row is always inflated. Its visibility follows the developer-mode
        // preference through updateDeveloperVisibility, which also needs developerDivider, so the
        // divider is assigned before that call.
        row = developerRow = inflater.inflate(R.layout.settings_multiline, container, false);
        ((TextView)row.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_developer));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if(activity instanceof SettingsActivity) {
                    ((SettingsActivity)activity).openDeveloperMenu();
                }
            }
        });
        container.addView(row);
        // addDivider returns the divider it added, so it can be kept here and hidden along with
        // the developer row.
        developerDivider = addDivider();
        updateDeveloperVisibility();

        row = inflater.inflate(R.layout.settings_multiline, container, false);
        ((TextView)row.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_about));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(IntentFactory.createInfoIntent(101));
            }
        });
        container.addView(row);


        addDivider();
        row = inflater.inflate(R.layout.settings_multiline, container, false);
        ((TextView)row.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_units));
        unitsText = row.findViewById(R.id.line2);
        // Opens a single-choice list preselected with the stored units index. The chosen index
        // comes back as dialog id 1, which stores it and refreshes the units, pressure and
        // elevation texts.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> units = new ArrayList<String>(Arrays.asList(TheApp.getAppContext().getResources().getStringArray(R.array.values_units)));
                DialogFragment dialogFragment = ListDialogFragment.newInstance(1,
                        TheApp.getAppContext().getString(R.string.label_settings_units),
                        null, units, GeneralPreferences.getUnits());
                dialogFragment.setCancelable(true);
                showDialog(dialogFragment, "dialog.units");
            }
        });
        container.addView(row);
        // AQI mode, firmware, device controls and all later device sections exist only when a
        // device is paired. updateAqiMode makes the same isWithoutDevice check before touching
        // aqiModeText.
        if(!GeneralPreferences.isWithoutDevice()) {
            addDivider();
            row = inflater.inflate(R.layout.settings_multiline, container, false);
            ((TextView) row.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_aqi_mode));
            aqiModeText = row.findViewById(R.id.line2);
            // The AQI mode choice comes back as dialog id 28. updateAqiMode then refreshes the
            // text and shows the averaging row only for mode 0.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> modes = new ArrayList<String>(Arrays.asList(TheApp.getAppContext().getResources().getStringArray(R.array.aqi_modes_array)));
                    DialogFragment dialogFragment = ListDialogFragment.newInstance(28,
                            TheApp.getAppContext().getString(R.string.label_aqi_mode),
                            null, modes, GeneralPreferences.getAqiMode());
                    dialogFragment.setCancelable(true);
                    showDialog(dialogFragment, "dialog.index");
                }
            });
            container.addView(row);
        }
        addDivider();
        row = inflater.inflate(R.layout.settings_multiline, container, false);
        ((TextView)row.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_language));
        // The language choice comes back as dialog id 14, which stores the index and restarts the
        // app so every screen reloads its strings.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> langs = new ArrayList<String>(Arrays.asList(TheApp.getAppContext().getResources().getStringArray(R.array.entries_languages)));
                DialogFragment dialogFragment = ListDialogFragment.newInstance(14,
                        TheApp.getAppContext().getString(R.string.label_language),
                        null, langs, GeneralPreferences.getLanguage(TheApp.getAppContext()));
                dialogFragment.setCancelable(true);
                showDialog(dialogFragment, "dialog.language_selector");
            }
        });
        container.addView(row);

        if(!GeneralPreferences.isWithoutDevice()) {
            addDivider();

            row = inflater.inflate(R.layout.settings_multiline, container, false);
            ((TextView) row.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_check_fw));
            // Turns on the loading state and saves the request id. The answer comes back in
            // onDialogResult, which turns loading off, rechecks calibration visibility and shows
            // either the update dialog or the no-update dialog.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLoading(true);
                    pendingFirmwareRequestId = CommandRunner.requestFirmwareCheck(resultReceiver);
                }
            });
            container.addView(row);

            addDivider();

            turnOffRow = inflater.inflate(R.layout.settings_multiline, container, false);
            ((TextView) turnOffRow.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_turn_off));
            // Shutdown needs confirmation: dialog id 11 makes onConfirm show a turning-off message
            // and call requestSleepCommand on the activity.
            turnOffRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogFragment dialogFragment = MessageDialogFragment.newInstanceFull(11,
                            0, TheApp.getAppContext().getString(R.string.label_title_confirmation),
                            TheApp.getAppContext().getString(R.string.label_turn_off_confirm),
                            TheApp.getAppContext().getString(R.string.label_confirm), true,
                            null, 0, TheApp.getAppContext().getString(R.string.label_cancel), false);

                    dialogFragment.setCancelable(true);
                    showDialog(dialogFragment, "dialog.turn_off");
                }
            });
            container.addView(turnOffRow);
            // Recalibration is offered only on non-Atmo3 devices; confirming dialog id 9 opens the
            // recalibrate screen with false. refreshCalibrationVisibility posts through
            // recalibrateRow, so the reset row's visibility is recomputed only when this row
            // exists.
            if (!GeneralPreferences.isHwAboveTwo()) {
                addDivider();
                recalibrateRow = inflater.inflate(R.layout.settings_multiline, container, false);
                ((TextView) recalibrateRow.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_recalibrate));
                recalibrateRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragment dialogFragment = MessageDialogFragment.newInstanceFull(9,
                                0, TheApp.getAppContext().getString(R.string.label_settings_recalibrate),
                                TheApp.getAppContext().getString(R.string.label_settings_calibration_dialog1),
                                TheApp.getAppContext().getString(R.string.label_yes), true,
                                null, 0, TheApp.getAppContext().getString(R.string.label_cancel), false);
                        dialogFragment.setCancelable(true);
                        showDialog(dialogFragment, "dialog.recalibrate");
                    }
                });
                container.addView(recalibrateRow);
            }

            // The separator and the reset-calibration row start visible. The posted
            // refreshCalibrationVisibility hides both unless GeneralPreferences.hasCalibration is
            // true.
            calibrationSeparator = inflater.inflate(R.layout.settings_separator, container, false);
            container.addView(calibrationSeparator);

            resetCalibrationRow = inflater.inflate(R.layout.settings_multiline, container, false);
            ((TextView) resetCalibrationRow.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_reset_calibration));
            resetCalibrationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message depends on the model. Confirming dialog id 15 calibrates in
                    // place on Atmo3 and opens the recalibrate screen with true on other models.
                    DialogFragment dialogFragment = MessageDialogFragment.newInstanceFull(15,
                            0, TheApp.getAppContext().getString(R.string.label_settings_reset_calibration),
                            TheApp.getAppContext().getString(GeneralPreferences.isHwAboveTwo() ? R.string.label_settings_reset_calibration_atmo3 : R.string.label_recalibrate_confirm),
                            TheApp.getAppContext().getString(R.string.label_confirm), true,
                            null, 0, TheApp.getAppContext().getString(R.string.label_cancel), false);
                    dialogFragment.setCancelable(true);
                    showDialog(dialogFragment, "dialog.reset_calibration");
                }
            });
            container.addView(resetCalibrationRow);
            refreshCalibrationVisibility();


            addDivider();
            row = inflater.inflate(R.layout.settings_multiline, container, false);
            ((TextView) row.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_advanced_options));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The instanceof check makes the click do nothing if the fragment sits in some
                    // other activity.
                    Activity activity = getActivity();
                    if(activity instanceof SettingsActivity) {
                        ((SettingsActivity)activity).openAdvancedOptions();
                    }
                }
            });
            container.addView(row);

            addDivider();
            row = inflater.inflate(R.layout.settings_multiline, container, false);
            ((TextView) row.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_unpair));
            // Unpair row. Confirming dialog id 4 stops scheduled work, clears the bond, and then
            // either switches to another paired device or logs out; see onConfirm case 4.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment dialogFragment = MessageDialogFragment.newInstanceFull(4,
                            0,
                            TheApp.getAppContext().getString(R.string.label_warning),
                            TheApp.getAppContext().getString(R.string.label_disconnect_warning),
                            TheApp.getAppContext().getString(R.string.label_yes), true,
                            null, 0, TheApp.getAppContext().getString(R.string.label_no), false);

                    dialogFragment.setCancelable(true);
                    showDialog(dialogFragment, "dialog.disconnect");
                }
            });
            container.addView(row);

            // The PM section exists only with a PM sensor. updatePmSection returns at once without
            // one, so its unchecked use of these views never runs when they were not built.
            if (GeneralPreferences.isHwVersionFour()) {
                header = inflater.inflate(R.layout.settings_header, container, false);
                ((TextView) header.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_pm_title));
                container.addView(header);


                pmModeRow = inflater.inflate(R.layout.settings_multiline, container, false);
                ((TextView) pmModeRow.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_pm_mode));
                pmModeText = pmModeRow.findViewById(R.id.line2);
                pmModeRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list is preselected with getPmModeIndex, so a custom setup shows as the
                        // fifth entry. The choice comes back as dialog id 20.
                        ArrayList<String> data = new ArrayList<String>(Arrays.asList(TheApp.getAppContext().getResources().getStringArray(R.array.values_settings_pm_mode)));
                        DialogFragment dialogFragment = ListDialogFragment.newInstance(20,
                                TheApp.getAppContext().getString(R.string.label_settings_pm_mode),
                                null, data, getPmModeIndex());
                        dialogFragment.setCancelable(true);
                        showDialog(dialogFragment, "dialog.pm_mode");
                    }
                });
                container.addView(pmModeRow);

                pmModeDivider = addDivider();

                pmTimerOffRow = inflater.inflate(R.layout.settings_multiline, container, false);
                ((TextView) pmTimerOffRow.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_pm_timer_off));
                pmTimerOffText = pmTimerOffRow.findViewById(R.id.line2);
                pmTimerOffRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Timer-off picker from 1 to 60 in steps of 1, starting at the stored
                        // value. The result comes back as dialog id 22 and is sent to the device
                        // through the activity.
                        DialogFragment dialogFragment = NumberPickerDialog.newInstance(22,
                                TheApp.getAppContext().getString(R.string.label_settings_pm_timer_off),
                                TheApp.getAppContext().getString(R.string.label_settings_pm_timer_off_hint), GeneralPreferences.getPmTimerOff(), 1.0F, 60.0F, 1.0F);
                        dialogFragment.setCancelable(true);
                        showDialog(dialogFragment, "dialog.pm_timer_off");
                    }
                });
                container.addView(pmTimerOffRow);
                pmTimerOffDivider = addDivider();

                pmTimerOnRow = inflater.inflate(R.layout.settings_multiline, container, false);

                ((TextView) pmTimerOnRow.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_pm_timer_on));
                pmTimerOnText = pmTimerOnRow.findViewById(R.id.line2);
                pmTimerOnRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Timer-on picker from 1 to 1440 in steps of 1. The result comes back as
                        // dialog id 21 and is sent to the device the same way as timer-off.
                        DialogFragment dialogFragment = NumberPickerDialog.newInstance(21,
                                TheApp.getAppContext().getString(R.string.label_settings_pm_timer_on),
                                TheApp.getAppContext().getString(R.string.label_settings_pm_timer_on_hint), GeneralPreferences.getPmTimerOn(), 1.0F, 1440.0F, 1.0F);
                        dialogFragment.setCancelable(true);
                        showDialog(dialogFragment, "dialog.pm_timer_on");
                    }
                });
                container.addView(pmTimerOnRow);

                pmTimerOnDivider = addDivider();
                pmSwitchRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
                ((TextView) pmSwitchRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_pm_mode2));
                // The switch's checked state and listener are set in updatePmSection, which
                // detaches the listener before setChecked so refreshing the screen sends no mode
                // command.
                pmModeSwitch = pmSwitchRow.findViewById(R.id.switcher);
                container.addView(pmSwitchRow);
                pmSwitchDivider = addDivider();

                pmTurnOffRow = inflater.inflate(R.layout.settings_multiline, container, false);
                pmTurnText = pmTurnOffRow.findViewById(R.id.line1);
                pmTurnText.setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_pm_turn_off));
                // Shows a switching message and asks the activity to turn PM off or on, depending
                // on the pmOn field. The cast assumes the host is a SettingsActivity whenever an
                // activity is attached.
                pmTurnOffRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessage(TheApp.getAppContext().getString(R.string.label_switching_mode));
                        Activity activity = getActivity();
                        if(activity != null) {
                            if(pmOn) {
                                ((SettingsActivity) activity).requestPmOff();
                            } else {
                                ((SettingsActivity) activity).requestPmOn();
                            }
                        }
                    }
                });
                container.addView(pmTurnOffRow);
            }

            if(hasBarometer()) {
                header = inflater.inflate(R.layout.settings_header, container, false);
                ((TextView) header.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.navdrawer_item_barometer));
                container.addView(header);

                // The phone-pressure switch appears only when the device has no pressure sensor
                // but the phone has one. Only its divider joins pressureRelatedViews, so the
                // switch row stays visible while the rows below are hidden or shown.
                if (!GeneralPreferences.isHwSupported() && GeneralPreferences.isHasPhonePressureSensor()) {
                    phonePressureRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
                    ((TextView) phonePressureRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_use_phone_pressure_sensor));
                    phonePressureSwitch = phonePressureRow.findViewById(R.id.switcher);
                    container.addView(phonePressureRow);
                    pressureRelatedViews.add(addDivider());
                }

                // The pressure units list comes back as dialog id 17. The row and its divider join
                // the group that the phone-pressure switch controls.
                row = inflater.inflate(R.layout.settings_multiline, container, false);
                ((TextView) row.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_pressure));
                pressureText = row.findViewById(R.id.line2);

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> data = new ArrayList<String>(Arrays.asList(TheApp.getAppContext().getResources().getStringArray(R.array.values_pressure)));
                        DialogFragment dialogFragment = ListDialogFragment.newInstance(17,
                                TheApp.getAppContext().getString(R.string.label_settings_pressure),
                                null, data, GeneralPreferences.getPressure());
                        dialogFragment.setCancelable(true);
                        showDialog(dialogFragment, "dialog.pressure");
                    }
                });
                container.addView(row);
                pressureRelatedViews.add(row);
                pressureRelatedViews.add(addDivider());

                seaLevelAutoRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
                ((TextView) seaLevelAutoRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_sea_level_pressure_auto));
                seaLevelAutoSwitch = seaLevelAutoRow.findViewById(R.id.switcher);
                container.addView(seaLevelAutoRow);
                pressureRelatedViews.add(seaLevelAutoRow);
                pressureRelatedViews.add(addDivider());

                // Shows the stored sea-level pressure converted by scaleByUnit with one decimal.
                // The edit dialog, id 18, is prefilled with the unrounded scaled value, and
                // onConfirm converts the entry back with unscaleByUnit before storing it.
                seaLevelValueRow = inflater.inflate(R.layout.settings_multiline, container, false);
                seaLevelValueLabel = seaLevelValueRow.findViewById(R.id.line1);
                seaLevelValueLabel.setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_sea_level_pressure_value));
                seaLevelText = seaLevelValueRow.findViewById(R.id.line2);
                seaLevelText.setText(String.format(Locale.US, "%.1f", PressureUtils.scaleByUnit(GeneralPreferences.getSeaLevelPressure())));
                seaLevelValueRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DialogFragment dialogFragment = EditTextDialog.newInstance(18,
                                TheApp.getAppContext().getString(R.string.label_settings_sea_level_pressure_value),
                                null, PressureUtils.getPressureUnitName(), null, String.valueOf(PressureUtils.scaleByUnit(GeneralPreferences.getSeaLevelPressure())), false);
                        dialogFragment.setCancelable(true);
                        showDialog(dialogFragment, "dialog.sea_level_pressure");
                    }
                });
                container.addView(seaLevelValueRow);
                pressureRelatedViews.add(seaLevelValueRow);
                pressureRelatedViews.add(addDivider());


                // Turning the GPS-altitude switch on hides the manual elevation row and its
                // divider; the same rule is applied once more at the end of populateSettings.
                gpsAltitudeRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
                ((TextView) gpsAltitudeRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_gps_altitude));
                gpsAltitudeSwitch = gpsAltitudeRow.findViewById(R.id.switcher);
                container.addView(gpsAltitudeRow);
                pressureRelatedViews.add(gpsAltitudeRow);
                pressureRelatedViews.add(addDivider());

                // Elevation is stored by one conversion and shown through PressureUtils.toFeet.
                // Dialog id 27 is prefilled with the converted value, and onConfirm stores the
                // entry through PressureUtils.toMeters.
                elevationRow = inflater.inflate(R.layout.settings_multiline, container, false);
                elevationLabel = elevationRow.findViewById(R.id.line1);
                elevationLabel.setText(TheApp.getAppContext().getResources().getString(R.string.label_elevation));
                elevationText = elevationRow.findViewById(R.id.line2);
                elevationText.setText(String.format(Locale.US, "%.1f", PressureUtils.toFeet(GeneralPreferences.getElevation())));
                elevationRow.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DialogFragment dialogFragment = EditTextDialog.newInstanceWithOptions(27,
                                TheApp.getAppContext().getString(R.string.label_elevation),
                                null, AirQualityUtils.getDistanceUnit(), null, String.valueOf(PressureUtils.toFeet(GeneralPreferences.getElevation())), false, true, true);
                        dialogFragment.setCancelable(true);
                        showDialog(dialogFragment, "dialog.elevation");
                    }
                }));
                container.addView(elevationRow);
                pressureRelatedViews.add(elevationRow);
                elevationDivider = addDivider();
                pressureRelatedViews.add(elevationDivider);

                meanSeaLevelRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
                ((TextView) meanSeaLevelRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_mean_sea_level));
                meanSeaLevelSwitch = meanSeaLevelRow.findViewById(R.id.switcher);
                container.addView(meanSeaLevelRow);
                pressureRelatedViews.add(meanSeaLevelRow);
            }

            header = inflater.inflate(R.layout.settings_header, container, false);
            ((TextView) header.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_data_sync));
            container.addView(header);

            // The keep-connection switch is disabled when the device does not support it. Its
            // checked state is set later to stored-flag AND supported, so an unsupported device
            // always shows it off.
            keepConnectionRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
            ((TextView) keepConnectionRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_keep_connection));
            keepConnectionSwitch = keepConnectionRow.findViewById(R.id.switcher);
            container.addView(keepConnectionRow);
            addDivider();
            if(!GeneralPreferences.isKeepConnectionSupported()) {
                keepConnectionSwitch.setEnabled(false);
            }

            // The update-time label turns grey while keep-connection is on. The row itself is
            // disabled later only when keep-connection is both on and supported. The choice comes
            // back as dialog id 0.
            updateTimeRow = inflater.inflate(R.layout.settings_multiline, container, false);
            updateTimeLabel = updateTimeRow.findViewById(R.id.line1);
            updateTimeLabel.setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_update_time));
            updateTimeLabel.setTextColor(TheApp.getAppContext().getResources().getColor(
                    GeneralPreferences.isKeepConnection() ? R.color.purpley_grey : R.color.black));
            updateTimeText = updateTimeRow.findViewById(R.id.line2);
            updateTimeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> data = new ArrayList<String>(Arrays.asList(TheApp.getAppContext().getResources().getStringArray(R.array.values_update_time)));
                    DialogFragment dialogFragment = ListDialogFragment.newInstance(0,
                            TheApp.getAppContext().getString(R.string.label_settings_update_time),
                            null, data, getUpdateTimeIndex());
                    dialogFragment.setCancelable(true);
                    showDialog(dialogFragment, "dialog.update_time");
                }
            });
            container.addView(updateTimeRow);


            header = inflater.inflate(R.layout.settings_header, container, false);
            ((TextView) header.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_your_data));
            container.addView(header);

            // Upload-all-data is enabled only while contribute is checked; the contribute listener
            // below keeps the two in step.
            contributeRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
            ((TextView) contributeRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_contribute));
            contributeSwitch = contributeRow.findViewById(R.id.switcher);
            container.addView(contributeRow);
            addDivider();


            uploadRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
            ((TextView) uploadRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_upload_all_data));
            uploadSwitch = uploadRow.findViewById(R.id.switcher);
            container.addView(uploadRow);
            addDivider();


            row = inflater.inflate(R.layout.settings_switch_multiline, container, false);
            ((TextView) row.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_stat));
            statSwitch = row.findViewById(R.id.switcher);
            container.addView(row);
            addDivider();

            // Export row: line2 shows the record count from RecordCountTask, and line3 shows the
            // csv folder that createCsvFile writes into.
            exportCsvRow = inflater.inflate(R.layout.settings_label, container, false);
            ((TextView) exportCsvRow.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_export_csv));
            recordCountText = exportCsvRow.findViewById(R.id.line2);
            exportCsvRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the range picker, passing d false and this fragment to b, then gives
                    // c today's date and e the date six days earlier before showing it with the
                    // child fragment manager. The chosen range arrives in c0.
                    ru.fenviro.slycalendarview.d_2 dialog = new ru.fenviro.slycalendarview.d_2()
                            .d(false)
                            .b(SettingsFragment.this);

                    Calendar cal = Calendar.getInstance();
                    dialog.c(cal.getTime());

                    cal.add(Calendar.DAY_OF_MONTH, -6);
                    dialog.e(cal.getTime());

                    dialog.show(getChildFragmentManager(), "dialog");
                }
            });

            TextView text = exportCsvRow.findViewById(R.id.line3);
            text.setText(TheApp.getAppContext().getString(R.string.label_files_location, TheApp.getAppContext().getExternalFilesDir(null) + "/csv/"));
            container.addView(exportCsvRow);
            addDivider();

            row = inflater.inflate(R.layout.settings_multiline, container, false);
            ((TextView) row.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_clear_database));
            // Clearing the database needs confirmation; dialog id 13 starts ClearDatabaseTask,
            // which recounts the records when it finishes.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment dialogFragment = MessageDialogFragment.newInstanceFull(13,
                            0,
                            TheApp.getAppContext().getString(R.string.label_warning),
                            TheApp.getAppContext().getString(R.string.label_clear_database_confirm),
                            TheApp.getAppContext().getString(R.string.label_delete), true,
                            null, 0, TheApp.getAppContext().getString(R.string.label_cancel), false);

                    dialogFragment.setCancelable(true);
                    showDialog(dialogFragment, "dialog.clear_database");
                }
            });
            container.addView(row);


            header = inflater.inflate(R.layout.settings_header, container, false);
            ((TextView) header.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_notifications));
            container.addView(header);

            // Average-period row, shown only while the AQI mode is 0 (see updateAqiMode). The
            // chosen index comes back as dialog id 26 and is only stored.
            aqsAverageRow = inflater.inflate(R.layout.settings_multiline, container, false);
            ((TextView) aqsAverageRow.findViewById(R.id.line1)).setText(R.string.const_notify_title_aqs);
            aqsAverageRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> options = new ArrayList<String>(Arrays.asList(TheApp.getAppContext().getResources().getStringArray(R.array.values_avg_settings)));
                    DialogFragment dialogFragment = ListDialogFragment.newInstance(26,
                            TheApp.getAppContext().getString(R.string.const_notify_title_aqs),
                            null, options, GeneralPreferences.getAvgTime());
                    dialogFragment.setCancelable(true);
                    showDialog(dialogFragment, "dialog.avg_stat");
                }
            });
            container.addView(aqsAverageRow);
            aqsDivider = addDivider();

            aqsNotifyRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
            ((TextView) aqsNotifyRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_notify_aqs));
            aqsNotifySwitch = aqsNotifyRow.findViewById(R.id.switcher);
            container.addView(aqsNotifyRow);

            addDivider();

            // AQS warning level picker from 10 to 90. Dialog id 2 truncates the returned float,
            // logs the analytics event and stores the result.
            aqsWarningRow = inflater.inflate(R.layout.settings_multiline, container, false);
            aqsWarningLabel = aqsWarningRow.findViewById(R.id.line1);
            aqsWarningLabel.setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_aqs_warning_level));
            aqsWarningText = aqsWarningRow.findViewById(R.id.line2);
            aqsWarningRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment dialogFragment = NumberPickerDialog.newInstance(2,
                            TheApp.getAppContext().getString(R.string.label_settings_aqs_warning_level),
                            TheApp.getAppContext().getString(R.string.label_settings_aqs_warning_level_hint), GeneralPreferences.getAqsNotificationValue(), 10.0F, 90.0F, 1.0F);
                    dialogFragment.setCancelable(true);
                    showDialog(dialogFragment, "dialog.aqs");
                }
            });
            container.addView(aqsWarningRow);
            addDivider();

            humNotifyRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
            ((TextView) humNotifyRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_notify_hum));
            humNotifySwitch = humNotifyRow.findViewById(R.id.switcher);
            container.addView(humNotifyRow);
            addDivider();

            // Humidity warning level picker from 0 to 100, returned as dialog id 23 and handled
            // like the AQS level.
            humWarningRow = inflater.inflate(R.layout.settings_multiline, container, false);
            humWarningLabel = humWarningRow.findViewById(R.id.line1);
            humWarningLabel.setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_hum_warning_level));
            humWarningValue = humWarningRow.findViewById(R.id.line2);
            humWarningRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment dialogFragment = NumberPickerDialog.newInstance(23,
                            TheApp.getAppContext().getString(R.string.label_settings_hum_warning_level),
                            TheApp.getAppContext().getString(R.string.label_settings_hum_warning_level_hint), GeneralPreferences.getHumNotificationValue(), 0.0F, 100.0F, 1.0F);
                    dialogFragment.setCancelable(true);
                    showDialog(dialogFragment, "dialog.hum");
                }
            });
            container.addView(humWarningRow);

            // The alarm and VOC rows are created so that the listener setup and refresh methods
            // below, which use alarmSwitch, vocNotifySwitch, vocWarningLabel and vocWarningText,
            // have views to work on.
            alarmRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
            ((TextView) alarmRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_alarm));
            alarmSwitch = alarmRow.findViewById(R.id.switcher);

            vocNotifyRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
            ((TextView) vocNotifyRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_notify_voc));
            vocNotifySwitch = vocNotifyRow.findViewById(R.id.switcher);



            vocWarningRow = inflater.inflate(R.layout.settings_multiline, container, false);
            vocWarningLabel = vocWarningRow.findViewById(R.id.line1);
            vocWarningLabel.setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_voc_warning_level));
            vocWarningText = vocWarningRow.findViewById(R.id.line2);
            vocWarningRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The VOC threshold is a decimal. Dialog id 3 stores the returned Float as it
                    // is, and refreshVocWarningText shows it with one decimal.
                    DialogFragment dialogFragment = DecimalDialogFragment.newInstance(3,
                            TheApp.getAppContext().getString(R.string.label_settings_voc_warning_level),
                            TheApp.getAppContext().getString(R.string.label_settings_voc_warning_level_hint), GeneralPreferences.getVocNotificationValue());
                    dialogFragment.setCancelable(true);
                    showDialog(dialogFragment, "dialog.voc");
                }
            });

            // pressureFastSwitch exists only with a barometer; the same hasBarometer check guards
            // its setup in the listener block.
            if(hasBarometer()) {
                pressureFastRow = inflater.inflate(R.layout.settings_switch_multiline, container, false);
                ((TextView) pressureFastRow.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_pressure_fast));
                pressureFastSwitch = pressureFastRow.findViewById(R.id.switcher);
            }
        }

        header = inflater.inflate(R.layout.settings_header, container, false);
        ((TextView) header.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_info_title));
        container.addView(header);

        // The label depends on whether support chat is on, but a click always opens the FAQ URL in
        // a tab, passing -1.
        View faqRow = inflater.inflate(R.layout.settings_multiline, container, false);
        faqRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentFactory.openUrlInTab(getActivity(), TheApp.getAppContext().getString(R.string.label_settings_faq), TheApp.getAppContext().getString(R.string.url_faq), -1);
            }
        });
        ((TextView) faqRow.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(
                (GeneralPreferences.isChatOpened()) ? R.string.navdrawer_item_support_zero_chat : R.string.navdrawer_item_support_zero));
        container.addView(faqRow);
        addDivider();

        View licensesRow = inflater.inflate(R.layout.settings_multiline, container, false);
        ((TextView) licensesRow.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_licenses));
        licensesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Licenses come from a bundled asset page; the privacy row below loads a URL from
                // resources instead.
                startActivity(IntentFactory.createWebIntent(TheApp.getAppContext().getString(R.string.label_settings_licenses), "file:///android_asset/licenses.htm", false));
            }
        });
        container.addView(licensesRow);
        addDivider();

        View privacyRow = inflater.inflate(R.layout.settings_multiline, container, false);
        ((TextView) privacyRow.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_privacy));
        privacyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(IntentFactory.createWebIntent(TheApp.getAppContext().getString(R.string.label_settings_privacy), TheApp.getAppContext().getString(R.string.url_privacy), true));
            }
        });
        container.addView(privacyRow);

        // The regulatory row is added only for device model 4, and the click builds the URL from
        // the device string chosen by the same model check.
        if(GeneralPreferences.getHwVersion() == 4) {
            addDivider();
            View statement = inflater.inflate(R.layout.settings_multiline, container, false);
            ((TextView)statement.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_regulatory_title));
            statement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String device = (GeneralPreferences.getHwVersion() == 4) ? "atpro1" : "plus";
                    startActivity(IntentFactory.createWebIntent(TheApp.getAppContext().getString(R.string.label_regulatory_title), TheApp.getAppContext().getResources().getString(R.string.url_regulatory, device), true));
                }
            });
            container.addView(statement);
        }

        // Listener wiring and first text refresh happen here, after every row exists. Each switch
        // gets setChecked first and its listener second.
        if(!GeneralPreferences.isWithoutDevice()) {
            keepConnectionSwitch.setChecked(GeneralPreferences.isKeepConnection() && GeneralPreferences.isKeepConnectionSupported());
            updateTimeRow.setEnabled(!GeneralPreferences.isKeepConnection() || !GeneralPreferences.isKeepConnectionSupported());
            // Turning keep-connection on starts the UART service, greys the update-time label,
            // disables that row and stores interval 0, which getUpdateTimeIndex shows as the first
            // entry. Turning it off stops the service and enables the row, but leaves the stored
            // interval at 0.
            keepConnectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    GeneralPreferences.setKeepConnection(isChecked);
                    updateTimeRow.setEnabled(!isChecked);
                    if (isChecked) {
                        IntentFactory.startUartService();
                    } else {
                        IntentFactory.stopUartService();
                    }
                    updateTimeLabel.setTextColor(TheApp.getAppContext()
                            .getResources().getColor(isChecked ? R.color.purpley_grey : R.color.black));
                    if (isChecked) {
                        GeneralPreferences.setSyncTime(0);
                        refreshUpdateTimeText();
                    }
                }
            });
            if (hasBarometer()) {
                seaLevelAutoSwitch.setChecked(GeneralPreferences.isAutoSeaLevel());
                seaLevelValueRow.setEnabled(!GeneralPreferences.isAutoSeaLevel());
                seaLevelValueLabel.setTextColor(TheApp.getAppContext()
                        .getResources().getColor(GeneralPreferences.isAutoSeaLevel() ? R.color.purpley_grey : R.color.black));
                // Each toggle also resets the stored sea-level update time to 0. Auto mode
                // disables and greys the manual value row, and manual mode enables it again.
                seaLevelAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        GeneralPreferences.setLastWeatherCheckTime(0L);
                        GeneralPreferences.setAutoSeaLevel(isChecked);
                        seaLevelValueRow.setEnabled(!isChecked);
                        seaLevelValueLabel.setTextColor(TheApp.getAppContext()
                                .getResources().getColor(isChecked ? R.color.purpley_grey : R.color.black));
                    }
                });

                gpsAltitudeSwitch.setChecked(GeneralPreferences.isUseGpsAltitude());
                // Hides the elevation row and its divider while GPS altitude is on, and stores the
                // flag.
                gpsAltitudeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        elevationRow.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                        elevationDivider.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                        GeneralPreferences.setUseGpsAltitude(isChecked);
                    }
                });

                meanSeaLevelSwitch.setChecked(GeneralPreferences.isShowMeanSeaLevel());
                meanSeaLevelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        GeneralPreferences.setShowMeanSeaLevel(isChecked);
                    }
                });
            }
            // Same condition that created phonePressureSwitch. All pressure-related views follow
            // the stored flag at first, and then follow each toggle.
            if (!GeneralPreferences.isHwSupported() && GeneralPreferences.isHasPhonePressureSensor()) {
                phonePressureSwitch.setChecked(GeneralPreferences.isUsePhonePressureSensor());
                int visibility = GeneralPreferences.isUsePhonePressureSensor() ? View.VISIBLE : View.GONE;
                for (View view: pressureRelatedViews) {
                    view.setVisibility(visibility);
                }
                phonePressureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        GeneralPreferences.setUsePhonePressureSensor(isChecked);
                        int visibility = isChecked ? View.VISIBLE : View.GONE;
                        for (View view : pressureRelatedViews) {
                            view.setVisibility(visibility);
                        }
                    }
                });
            }

            // Upload can only be switched while contribute is checked. Turning contribute off
            // disables the upload switch but keeps its stored value.
            contributeSwitch.setChecked(GeneralPreferences.isContributeGlobalMap());
            uploadRow.setEnabled(contributeSwitch.isChecked());
            uploadSwitch.setEnabled(contributeSwitch.isChecked());
            contributeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    uploadRow.setEnabled(isChecked);
                    uploadSwitch.setEnabled(isChecked);
                    GeneralPreferences.setContributeGlobalMap(isChecked);
                }
            });

            uploadSwitch.setChecked(GeneralPreferences.isSendAllData());
            uploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    GeneralPreferences.setSendAllData(isChecked);
                }
            });

            // Each notify switch greys its warning label when off, then updateWarningRowsEnabled
            // recomputes whether the AQS, humidity and VOC warning rows are enabled.
            aqsNotifySwitch.setChecked(GeneralPreferences.isAqsNotificationEnabled());
            aqsWarningLabel.setTextColor(TheApp.getAppContext()
                    .getResources().getColor(GeneralPreferences.isAqsNotificationEnabled() ? R.color.black : R.color.purpley_grey));
            aqsNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    GeneralPreferences.setAqsNotification(isChecked);
                    aqsWarningLabel.setTextColor(TheApp.getAppContext()
                            .getResources().getColor(isChecked ? R.color.black : R.color.purpley_grey));
                    updateWarningRowsEnabled();
                }
            });

            humNotifySwitch.setChecked(GeneralPreferences.isHumNotificationEnabled());
            humWarningLabel.setTextColor(TheApp.getAppContext()
                    .getResources().getColor(GeneralPreferences.isHumNotificationEnabled() ? R.color.black : R.color.purpley_grey));
            humNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    GeneralPreferences.setHumNotification(isChecked);
                    humWarningLabel.setTextColor(TheApp.getAppContext()
                            .getResources().getColor(isChecked ? R.color.black : R.color.purpley_grey));
                    updateWarningRowsEnabled();
                }
            });

            vocNotifySwitch.setChecked(GeneralPreferences.isVocNotification());
            vocWarningLabel.setTextColor(TheApp.getAppContext()
                    .getResources().getColor(GeneralPreferences.isVocNotification() ? R.color.black : R.color.purpley_grey));
            vocNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    GeneralPreferences.setVocNotification(isChecked);
                    vocWarningLabel.setTextColor(TheApp.getAppContext()
                            .getResources().getColor(isChecked ? R.color.black : R.color.purpley_grey));
                    updateWarningRowsEnabled();
                }
            });

            alarmSwitch.setChecked(GeneralPreferences.isAqsCriticalNotification());
            alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    GeneralPreferences.setAqsCriticalNotification(isChecked);
                    updateWarningRowsEnabled();
                }
            });

            // An analytics event is logged only when fast pressure is turned on; both directions
            // store the flag.
            if (hasBarometer()) {
                pressureFastSwitch.setChecked(GeneralPreferences.isPressureFastNotice());
                pressureFastSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            AnalyticsEvents.logWidgetWarningOn(WidgetType.BAROMETER, 0);
                        }
                        GeneralPreferences.setPressureFastNotice(isChecked);
                        updateWarningRowsEnabled();
                    }
                });
            }

            statSwitch.setChecked(GeneralPreferences.isSendStat());
            statSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    GeneralPreferences.setSendStat(isChecked);
                }
            });
            // Fill the value texts from the stored preferences now that the views exist.
            refreshAqsWarningText();

            refreshHumWarningText();

            refreshVocWarningText();

            refreshUnitsText();

            updateAqiMode();

            refreshUpdateTimeText();

            // PM controls start disabled and pmOn starts false, which sets the turn row's label to
            // the turn-on text until the activity reports the real state through updatePmSection.
            updatePmSection(false, Boolean.FALSE);
            // Applies the stored GPS-altitude flag to the elevation row; the null checks cover the
            // case where the barometer section was not built.
            if (hasBarometer() && elevationRow != null && elevationDivider != null) {
                boolean gpsAltitude = GeneralPreferences.isUseGpsAltitude();
                elevationRow.setVisibility(gpsAltitude ? View.GONE : View.VISIBLE);
                elevationDivider.setVisibility(gpsAltitude ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Signs out through AuthHelper and clears the stored token, token expiry and skip time 8.
     * logoutAndFinish calls it after resetAll, and dialog id 25 calls it on its own.
     */
    private void clearSessionData() {
        AuthHelper.signOut();
        GeneralPreferences.setFirebaseToken(null);
        GeneralPreferences.setFirebaseTokenExpiration(0L);
        GeneralPreferences.setSkipTime(8, 0L);
    }

    private Handler handler = new Handler();

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }


    /**
     * Dialog id 6 shows the new version's title and description; confirming it opens the firmware
     * update screen. Any exception from show, such as the fragment manager's state already being
     * saved, is ignored so a late network answer cannot crash the screen.
     */
    private void showFirmwareUpdateDialog(FirmwareVersion ver) {
        DialogFragment dialogFragment = MessageDialogFragment.newInstanceWithExtra(6,
                0, TheApp.getAppContext().getString(R.string.label_settings_firmware_update),
                TheApp.getAppContext().getString(R.string.label_new_firmware, ver.mTitle, ver.mDescription),
                TheApp.getAppContext().getString(R.string.label_update), true,
                null, 0);
        dialogFragment.setCancelable(true);
        try {
            dialogFragment.show(getFragmentManager(), "dialog.update_fw");
        } catch (Exception ignored) {
        }
    }

    /**
     * Dialog id 5 only informs; onConfirm has no case for it. Exceptions from show are ignored
     * here as well.
     */
    private void showNoNewFirmwareDialog() {
        DialogFragment dialogFragment = MessageDialogFragment.newInstance(5,
                0,
                TheApp.getAppContext().getString(R.string.label_settings_firmware_update),
                TheApp.getAppContext().getString(R.string.label_no_new_firmware));
        dialogFragment.setCancelable(true);
        try {
            dialogFragment.show(getFragmentManager(), "dialog.fw");
        } catch (Exception ignored) {
        }
    }

    private void refreshAqsWarningText() {
        aqsWarningText.setText(String.valueOf(GeneralPreferences.getAqsNotificationValue()));
    }

    /**
     * Shows or hides the developer row and its divider together, based on the developer-mode
     * preference.
     */
    private void updateDeveloperVisibility() {
        boolean show = GeneralPreferences.isDevMenu();
        developerRow.setVisibility(show ? View.VISIBLE : View.GONE);
        developerDivider.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void refreshHumWarningText() {
        humWarningValue.setText(String.valueOf(GeneralPreferences.getHumNotificationValue()));
    }

    /**
     * Indexes aqi_modes_array by the stored mode, so the stored value must be a valid index. The
     * averaging row and divider are visible only in mode 0.
     */
    private void updateAqiMode() {
        if (!GeneralPreferences.isWithoutDevice()) {
            aqiModeText.setText(TheApp.getAppContext().getResources().getStringArray(R.array.aqi_modes_array)[GeneralPreferences.getAqiMode()]);
            aqsAverageRow.setVisibility(GeneralPreferences.getAqiMode() == 0 ? View.VISIBLE : View.GONE);
            aqsDivider.setVisibility(GeneralPreferences.getAqiMode() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each warning row is clickable only while its notification is on. The alarm and pressure-fast
     * listeners and refreshUpdateTimeText also call this, so it always runs on the current
     * preferences.
     */
    private void updateWarningRowsEnabled() {
        aqsWarningRow.setEnabled(GeneralPreferences.isAqsNotificationEnabled());
        humWarningRow.setEnabled(GeneralPreferences.isHumNotificationEnabled());
        vocWarningRow.setEnabled(GeneralPreferences.isVocNotification());
    }

    /**
     * Posting through recalibrateRow runs the update on the UI thread after the pending layout
     * work. When the row is null (Atmo3 devices) nothing is posted.
     */
    private void refreshCalibrationVisibility() {
        if (recalibrateRow != null) {
            recalibrateRow.post(new Runnable() {
                @Override
                public void run() {
                    int visibility = GeneralPreferences.isCanRecalibrate() ? View.VISIBLE : View.GONE;
                    resetCalibrationRow.setVisibility(visibility);
                    calibrationSeparator.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Posted so that a call from another thread, or before layout, still sets the text on the UI
     * thread. A null or empty display name shows the sign-in label instead.
     */
    private void refreshAccountText() {
        if(accountText != null) {
            accountText.post(new Runnable() {
                @Override
                public void run() {
                    if(TextUtils.isEmpty(AuthHelper.getDisplayName())) {
                        accountText.setText(R.string.label_sign_in);
                    } else {
                        accountText.setText(AuthHelper.getDisplayName());
                    }
                }
            });
        }
    }

    /**
     * The null check allows calls when the update-time row was never built, but the warning rows
     * are still updated, so those rows must exist whenever this runs.
     */
    private void refreshUpdateTimeText() {
        if (updateTimeText != null) {
            updateTimeText.setText(TheApp.getAppContext().getResources().getStringArray(R.array.values_update_time)[getUpdateTimeIndex()]);
        }
        updateWarningRowsEnabled();
    }

    /**
     * Units text indexes values_units by the stored units value. Pressure and elevation texts are
     * redrawn only when the barometer rows exist, because elevation is shown through toFeet, whose
     * result depends on the units.
     */
    private void refreshUnitsText() {
        unitsText.setText(TheApp.getAppContext().getResources().getStringArray(R.array.values_units)[GeneralPreferences.getUnits()]);
        if(hasBarometer()) {
            if (pressureText != null && elevationText != null) {
                pressureText.setText(PressureUtils.getPressureUnitName());
                elevationText.setText(String.format(Locale.US, "%.1f", PressureUtils.toFeet(GeneralPreferences.getElevation())));
            }
        }
    }

    private void refreshVocWarningText() {
        vocWarningText.setText(String.format(Locale.US, "%.1f", GeneralPreferences.getVocNotificationValue()));
    }

    /**
     * Background results arrive here tagged with the request id they were submitted under. Each
     * saved id is compared in turn, and unmatched tags go to the base class. TextUtils.equals is
     * null-safe, so an id that was never set does not match a real tag.
     */
    @Override
    public void onDialogResult(String dialogTag, Object data) {
        if (TextUtils.equals(pendingLogoutRequestId, dialogTag)) {
            setLoading(false);
            logoutAndFinish();
        } else if (TextUtils.equals(pendingSupportRequestId, dialogTag)) {
            setLoading(false);
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, TheApp.getAppContext().getString(R.string.label_support_request_done), Toast.LENGTH_SHORT).show();
            }
        } else if(TextUtils.equals(pendingFirmwareRequestId, dialogTag)) {
            setLoading(false);
            refreshCalibrationVisibility();
            String ver = GeneralPreferences.getCurrentFwVer();
            Firmware firmware = (Firmware) data;
            // Offers the update only when the current firmware version is known, both firmware
            // records are present and the new version string differs from the stored current one.
            // Example: current "1.2", new "1.3" shows the update dialog; new "1.2", or a null new
            // record, shows the no-update dialog.
            if (firmware != null && !TextUtils.isEmpty(ver) && firmware.mCurrentFirmware != null && firmware.mNewFirmware != null &&
                    !TextUtils.equals(GeneralPreferences.getCurrentFwVer(), firmware.mNewFirmware.mVerStr)) {
                showFirmwareUpdateDialog(firmware.mNewFirmware);
            } else {
                showNoNewFirmwareDialog();
            }
        } else {
            super.onDialogResult(dialogTag, data);
        }
    }

    /**
     * One handler for every dialog's positive result, keyed by the id the dialog was created with.
     * data is the list index as an Integer, the picker value as a Float, the edit text as a
     * String, or unused, depending on the dialog.
     */
    @Override
    public void onConfirm(int dialogId, Object data) {
        switch(dialogId) {
            case 0: {
                int syncSeconds = 0;
                // Maps the chosen list index back to seconds: 1 to 900, 2 to 1800, 3 to 3600.
                // Index 0, and any unexpected index, stores 0. The job scheduler is then
                // rescheduled so the new interval takes effect.
                switch ((int)data) {
                    case 0:
                        syncSeconds = 0;
                        break;
                    case 1:
                        syncSeconds = 900;
                        break;
                    case 2:
                        syncSeconds = 1800;
                        break;
                    case 3:
                        syncSeconds = 3600;
                        break;
                }
                GeneralPreferences.setSyncTime(syncSeconds);
                WorkScheduler.scheduleJob();
                refreshUpdateTimeText();
                break;
            }
            case 1:
                GeneralPreferences.setUnits((int)data);
                refreshUnitsText();
                break;
            case 2: {
                // The picker returns a boxed Float; it is unboxed and truncated toward zero, so
                // 42.0 gives 42.
                int levelAqs = (int)(float)(Float)data;
                AnalyticsEvents.logWidgetWarningOn(WidgetType.AQS, levelAqs);
                GeneralPreferences.setAqsNotificationValue(levelAqs);
                refreshAqsWarningText();
                break;
            }
            case 3:
                GeneralPreferences.setVocNotificationValue((Float) data);
                refreshVocWarningText();
                break;
            // Unpair: scheduled jobs stop first, then the activity clears the bond and
            // disconnects, and the current MAC is removed from the stored devices.
            case 4: {
                WorkScheduler.stopScheduledJobs();
                SettingsActivity activity = (SettingsActivity)getActivity();
                if (activity != null) {
                    activity.sendCommand("clearbond");
                    activity.disconnectDevice();
                    activity.resetBond();
                }
                HashMap<String, ConnectedDataHolder> devices = GeneralPreferences.loadConnectedDevices();
                GeneralPreferences.removeConnectedDevice(GeneralPreferences.getDeviceMac());
                // devices was loaded before the removal, so a size above 1 means at least one
                // device remains. The reloaded map's first entry becomes the current device, and
                // its stored firmware records are cleared. Which device comes first depends on the
                // HashMap's iteration order.
                if(devices.size() > 1) {
                    Map.Entry<String, ConnectedDataHolder> entry = GeneralPreferences.loadConnectedDevices().entrySet().iterator().next();
                    ConnectedDataHolder nextDevice = entry.getValue();
                    GeneralPreferences.setDeviceMac(nextDevice.getMac());
                    GeneralPreferences.setCurrentHwVer(nextDevice.getHwVer());
                    GeneralPreferences.setCurrentFwVer(nextDevice.getFwVer());
                    GeneralPreferences.setCurrentFirmware(null);
                    GeneralPreferences.setNewFirmware(null);
                    NotificationHelper.cancelAll();
                    if (activity != null) {
                        activity.setResult(10);
                        activity.finish();
                    }
                } else {
                    // With no device left, an anonymous user is logged out locally at once. A
                    // signed-in user first gets a server logout request, whose result or error
                    // ends in logoutAndFinish.
                    if (AuthHelper.isAnonymousUser()) {
                        logoutAndFinish();
                    } else {
                        setLoading(true);
                        pendingLogoutRequestId = CommandRunner.requestLogout(resultReceiver);
                    }
                }
                break;
            }
            case 6:
                startActivity(IntentFactory.createFirmwareUpdateIntent());
                break;
            case 8:
                IntentFactory.openUrlInTab(getActivity(), TheApp.getAppContext().getString(R.string.label_settings_faq), TheApp.getAppContext().getString(R.string.url_faq), -1);
                break;
            case 10:
                // Submits an AdcCommand carrying the dialog text and the saved diagnostics data.
                // The result arrives in onDialogResult under pendingSupportRequestId.
                setLoading(true);
                pendingSupportRequestId = CommandService.submit(new AdcCommand(lastDataHolder, (String) data, true), resultReceiver);
                break;
            case 11: {
                showMessage(TheApp.getAppContext().getString(R.string.label_turning_off));
                Activity activity = getActivity();
                if (activity != null) {
                    ((SettingsActivity) activity).requestSleepCommand();
                }
                break;
            }
            case 13: {
                new ClearDatabaseTask().execute();
                break;
            }
            // Resets the account label first and then clears the session; unlike logoutAndFinish,
            // it keeps the preferences and the open screen.
            case 25:
                accountText.setText(R.string.label_sign_in);
                clearSessionData();
                break;
            case 17:
                // A new pressure unit changes how the stored sea-level value is scaled, so that
                // text is redrawn before refreshUnitsText updates the unit name.
                GeneralPreferences.setPressure((int)data);
                seaLevelText.setText(String.format(Locale.US, "%.1f", PressureUtils.scaleByUnit(GeneralPreferences.getSeaLevelPressure())));
                refreshUnitsText();
                break;
            case 18: {
                String pres = (String)data;
                // An empty entry is stored as 0. A non-numeric entry makes Float.parseFloat throw
                // NumberFormatException, which is not caught here. The shown text keeps the typed
                // unit, while the stored value is unscaled.
                float pressure = !TextUtils.isEmpty(pres) ? Float.parseFloat(pres) : 0.0f;
                seaLevelText.setText(String.format(Locale.US, "%.1f", pressure));
                GeneralPreferences.setSeaLevelPressure(PressureUtils.unscaleByUnit(pressure));
                break;
            }
            case 12:
                // Saves the current time as the average reset point and confirms with a toast.
                GeneralPreferences.setScoreResetDate(System.currentTimeMillis());
                Toast.makeText(getActivity(), R.string.label_reset_average_confirm_done, Toast.LENGTH_SHORT).show();
                break;
            case 27: {
                String elev = (String)data;
                // Same parsing rule as sea-level pressure: an empty entry gives 0, and the value
                // is converted with toMeters before storing, while the text keeps the typed number
                // with one decimal.
                float elevation = !TextUtils.isEmpty(elev) ? Float.parseFloat(elev) : 0.0f;
                elevationText.setText(String.format(Locale.US, "%.1f", elevation));
                GeneralPreferences.setElevation(PressureUtils.toMeters(elevation));
                break;
            }
            case 28:
                GeneralPreferences.setAqiMode((int)data);
                updateAqiMode();
                break;
            case 26:
                GeneralPreferences.setAvgTime((int)data);
                break;
            case 14:
                // The language index is stored and the app restarts so every screen reloads its
                // strings.
                GeneralPreferences.setLanguage(TheApp.getAppContext(), (int)data);
                TheApp.restartApp(getActivity(), true);
                break;
            case 23: {
                int levelHum = (int)(float)(Float)data;
                AnalyticsEvents.logWidgetWarningOn(WidgetType.HUMIDITY, levelHum);
                GeneralPreferences.setHumNotificationValue(levelHum);
                refreshHumWarningText();
                break;
            }
            case 9:
                startActivity(IntentFactory.createRecalibrateIntent(false));
                break;
            case 15:
                // Atmo3 calibrates on the device, with a progress dialog that
                // showCalibrationComplete later hides. Other models open the recalibrate screen.
                if (GeneralPreferences.isHwAboveTwo()) {
                    showProgress(TheApp.getAppContext().getString(R.string.status_calibrating), false);
                    SettingsActivity activity = (SettingsActivity)getActivity();
                    if (activity != null) {
                        activity.clearBaseline();
                    }
                } else {
                    startActivity(IntentFactory.createRecalibrateIntent(true));
                }
                break;
            case 20: {
                int newPmMode = (int)data;
                Activity pmActivity = getActivity();
                // stays true only if no device command was sent
                boolean setPm = true;
                if (pmActivity != null) {
                    int currentState = GeneralPreferences.getPmMode();
                    // Mode 0 needs PM state 1. Any other mode needs state 2 if mode 2 is enabled,
                    // and state 0 if not. A command is sent only when the state differs from the
                    // stored one.
                    int newState = (newPmMode == 0) ? 1 : (GeneralPreferences.isPmModeAlwaysOnCharging() ? 2 : 0);
                    // The custom flag is stored before the timers, so getPmModeIndex sees index 4 as
                    // custom even when the timers match a preset.
                    GeneralPreferences.setPmModeCustom(newPmMode == 4);
                    if(currentState != newState) {
                        setPm = false;
                        showProgress(TheApp.getAppContext().getString(R.string.label_switching_mode), true);
                        ((SettingsActivity) pmActivity).requestPmMode(newState);
                    }
                    // Presets 1 to 3 fix timer-off at 1 and timer-on at 5, 10 or 15; custom mode 4
                    // keeps the stored timers. Example: picking 2 while the timers are 1 and 5
                    // sends only requestPmTimerOn(10).
                    if(newPmMode != 0) {
                        int timerOffValue = GeneralPreferences.getPmTimerOff();
                        int timerOnValue = GeneralPreferences.getPmTimerOn();
                        if(newPmMode == 1) {
                            timerOnValue = 5;
                            timerOffValue = 1;
                        } else if(newPmMode == 2) {
                            timerOnValue = 10;
                            timerOffValue = 1;
                        } else if(newPmMode == 3) {
                            timerOnValue = 15;
                            timerOffValue = 1;
                        }
                        if(timerOffValue != GeneralPreferences.getPmTimerOff()) {
                            setPm = false;
                            showProgress(TheApp.getAppContext().getString(R.string.label_switching_mode), true);
                            ((SettingsActivity) pmActivity).requestPmTimerOff(timerOffValue);
                        }
                        if(timerOnValue != GeneralPreferences.getPmTimerOn()) {
                            setPm = false;
                            showProgress(TheApp.getAppContext().getString(R.string.label_switching_mode), true);
                            ((SettingsActivity) pmActivity).requestPmTimerOn(timerOnValue);
                        }
                    }
                }
                // The PM rows are redrawn here at once only when no command was sent; otherwise
                // the progress dialog stays up until something outside this method redraws them.
                if(setPm) {
                    updatePmSection(true, pmOn);
                }
                break;
            }
            case 22: {
                // The progress dialog is shown even when no activity is attached and no command is
                // sent.
                showProgress(TheApp.getAppContext().getString(R.string.label_switching_mode), true);

                int timerOffValue = (int)(float)(Float)data;
                Activity activity = getActivity();
                if(activity != null) {
                    ((SettingsActivity)activity).requestPmTimerOff(timerOffValue);
                }
                break;
            }
            case 21: {
                showProgress(TheApp.getAppContext().getString(R.string.label_switching_mode), true);

                int timerOn = (int)(float)(Float)data;
                Activity activity = getActivity();
                if(activity != null) {
                    ((SettingsActivity)activity).requestPmTimerOn(timerOn);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Cancelling dialog 8 or 10 still submits an AdcCommand with no text and no result receiver.
     * Cancelling dialog 2222 shares its text through createShareIntent.
     */
    @Override
    public void onCancel(int dialogId, Object data) {
        if(dialogId == 8 || dialogId == 10) {
            CommandService.submit(new AdcCommand(lastDataHolder, null, true), null);
        } else if(dialogId == 2222) {
            Intent intent = createShareIntent((String)data);
            startActivity(intent);
        }
    }

    /**
     * Called when calibration finishes: hides the progress dialog and shows info dialog 24, with a
     * different message for Atmo3.
     */
    public void showCalibrationComplete() {
        hideProgress();
        DialogFragment dialogFragment = MessageDialogFragment.newInstance(24, 0,
                TheApp.getAppContext().getString(R.string.label_info_title),
                TheApp.getAppContext().getString(GeneralPreferences.isHwAboveTwo() ? R.string.label_calibration_complete3 : R.string.label_calibration_complete));
        dialogFragment.setCancelable(true);
        dialogFragment.show(getFragmentManager(), "dialog.info");
    }

    public void dismissProgress() {
        hideProgress();
    }

    @Override
    public void c0(Calendar from, Calendar to, int selectedDays, int selectedYears) {
        Calendar calFrom = Calendar.getInstance();
        Calendar calTo = Calendar.getInstance();
        calFrom.set(Calendar.HOUR_OF_DAY, 0);
        calFrom.set(Calendar.MINUTE, 0);
        calFrom.set(Calendar.SECOND, 0);
        calFrom.set(Calendar.MILLISECOND, 0);

        calTo.set(Calendar.HOUR_OF_DAY, 23);
        calTo.set(Calendar.MINUTE, 59);
        calTo.set(Calendar.SECOND, 59);
        calTo.set(Calendar.MILLISECOND, 0);


        if (from != null) {
            calFrom.set(from.get(Calendar.YEAR),
                    from.get(Calendar.MONTH),
                    from.get(Calendar.DAY_OF_MONTH)
            );
        }

        if (to != null) {
            calTo.set(to.get(Calendar.YEAR),
                    to.get(Calendar.MONTH),
                    to.get(Calendar.DAY_OF_MONTH)
            );
        } else if (from != null) {
            calTo.set(from.get(Calendar.YEAR),
                    from.get(Calendar.MONTH),
                    from.get(Calendar.DAY_OF_MONTH)
            );
        }

        // The range is saved before exporting so a permission grant can repeat the same export.
        rangeStart = calFrom;
        rangeEnd = calTo;

        exportCsv(calFrom, calTo);

    }

    @Override
    public void x() {
        // not used
    }

    /**
     * Turns off loading for every failed request. A failed logout still logs out locally, so
     * unpairing the last device always ends the session; other errors go to the base class.
     */
    @Override
    public void onRequestError(String tag, ExceptionWithErrorCode e, CommandResult<?> result) {
        setLoading(false);
        if (TextUtils.equals(pendingLogoutRequestId, tag)) {
            logoutAndFinish();
        } else {
            super.onRequestError(tag, e, result);
        }
    }

    public void refreshAccount() {
        refreshAccountText();
    }

    /**
     * Each row is checked for null because it exists only for some devices. Turning controls off
     * does not hide them.
     */
    public void setControlsEnabled(boolean enabled) {
        if(recalibrateRow != null) {
            recalibrateRow.setEnabled(enabled);
        }
        if(sensorDivider != null) {
            sensorDivider.setEnabled(enabled);
        }
        if(pmTimerOnRow != null) {
            pmTimerOnRow.setEnabled(enabled);
        }
        if(pmTimerOffRow != null) {
            pmTimerOffRow.setEnabled(enabled);
        }
        if(pmModeRow != null) {
            pmModeRow.setEnabled(enabled);
        }
        if(pmTurnOffRow != null) {
            pmTurnOffRow.setEnabled(enabled);
        }
        if(turnOffRow != null) {
            turnOffRow.setEnabled(enabled);
        }
        if(resetCalibrationRow != null) {
            resetCalibrationRow.setEnabled(enabled);
        }
    }

    /**
     * Sets the PM turn row's label to the turn-on text only; pmOn is not changed, so the click
     * action follows the field, not the label.
     */
    public void showPmTurnOn() {
        pmTurnText.setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_pm_turn_on));
    }

    /**
     * Counterpart of showPmTurnOn, setting the turn-off text and likewise leaving pmOn alone.
     */
    public void showPmTurnOff() {
        pmTurnText.setText(TheApp.getAppContext().getResources().getString(R.string.label_settings_pm_turn_off));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Emptying the list means pressure views from the old view tree are not toggled again;
     * populateSettings adds the new ones.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pressureRelatedViews.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 100 goes with the CSV export. All results must be granted; the loop stops
        // at the first denial. An empty grantResults array leaves granted true, so the saved range
        // is exported.
        if (requestCode == 100) {
            boolean granted = true;
            for (int grantResult : grantResults) {
                granted = grantResult == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    break;
                }
            }
            if (granted) {
                if (rangeStart != null && rangeEnd != null) {
                    exportCsv(rangeStart, rangeEnd);
                }
            } else {
                Toast.makeText(getActivity(), R.string.error_permissions, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The list is rebuilt every time the view state is restored, then the record count is loaded
     * for a paired device. Rebuilding after the base class restores state means restored view
     * state is replaced by fresh values from preferences.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        populateSettings();
        if(!GeneralPreferences.isWithoutDevice()) {
            new RecordCountTask().execute();
        }
    }

    /**
     * Refreshes the PM rows from the stored state. enableControls enables or disables every PM
     * row, and a null pmOn keeps the previous pmOn and turn label. Returns at once without a PM
     * sensor because none of these views exist then.
     */
    public void updatePmSection(boolean enableControls, Boolean pmOn) {
        if(!GeneralPreferences.isHwVersionFour()) {
            return;
        }
        pmModeRow.setEnabled(enableControls);
        pmTimerOffRow.setEnabled(enableControls);
        pmTimerOnRow.setEnabled(enableControls);
        pmTurnOffRow.setEnabled(enableControls);
        ArrayList<String> data = new ArrayList<String>(Arrays.asList(TheApp.getAppContext().getResources().getStringArray(R.array.values_settings_pm_mode)));
        int pmMode = GeneralPreferences.getPmMode();
        int mode = getPmModeIndex();

        // Mode 4 shows the custom label instead of an array entry, and is also the only mode that
        // shows the timer rows and their dividers.
        if(mode == 4) {
            pmModeText.setText(R.string.lavel_settings_pm_custom);
        } else {
            pmModeText.setText(data.get(mode));
        }
        pmTimerOnRow.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
        pmTimerOnDivider.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
        pmTimerOffRow.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
        pmTimerOffDivider.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
        pmSwitchRow.setVisibility(mode != 0 ? View.VISIBLE : View.GONE);
        pmSwitchDivider.setVisibility(mode != 0 ? View.VISIBLE : View.GONE);
        pmTimerOnText.setText(String.valueOf(GeneralPreferences.getPmTimerOn()));
        pmTimerOffText.setText(String.valueOf(GeneralPreferences.getPmTimerOff()));

        // The listener is removed before setChecked so showing the stored state does not send a
        // requestPmMode command. Checked means PM state 2; a user toggle sends 2 or 0.
        pmModeSwitch.setOnCheckedChangeListener(null);
        pmModeSwitch.setChecked(pmMode == 2);
        pmModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showProgress(TheApp.getAppContext().getString(R.string.label_switching_mode), true);
                if(isChecked) {
                    ((SettingsActivity)getActivity()).requestPmMode(2);
                } else {
                    ((SettingsActivity)getActivity()).requestPmMode(0);
                }
            }
        });
        // Only a non-null value updates the field and the label; callers pass null to refresh the
        // rest without knowing the on/off state.
        if (pmOn != null) {
            this.pmOn = pmOn;
            pmTurnText.setText(TheApp.getAppContext().getResources().getString(pmOn ? R.string.label_settings_pm_turn_off : R.string.label_settings_pm_turn_on));
        }
        // These lines run last, so whatever the mode, the turn row and the switch divider end up
        // hidden; only pmModeDivider keeps the mode-based visibility.
        pmTurnOffRow.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        pmModeDivider.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        pmSwitchDivider.setVisibility(View.GONE);
        pmTurnOffRow.setVisibility(View.GONE);
    }

    /**
     * Reads four hex characters from index 2 of the verdict as the measured value; a short or
     * non-hex verdict returns false and shows nothing. The result is good when a positive baseline
     * is exceeded by at least 10, or when VOC is at least 0.1 (&& binds tighter than ||). Example:
     * characters "01F4" give 500; with baseline 480 the delta is 20, so the good message shows.
     */
    public boolean showDiagnosticsResult(String verdict, UpdateDataHolder data) {
        int value;
        try {
            value = Integer.parseInt(verdict.substring(2, 6), 16);
        } catch(Exception ex) {
            return false;
        }
        dismissProgress();
        int adc = GeneralPreferences.getLastAdc();
        int diag_delta_adc = 10;
        // Without a data holder the last stored VOC is used for the check.
        float voc = data != null ? data.getVOC() : GeneralPreferences.getLastVoc();

        boolean diagnosticsGood = adc > 0 && value - adc >= diag_delta_adc || voc >= 0.1f;
        // Saved so the follow-up AdcCommand from dialog 8 or 10 can include this snapshot.
        lastDataHolder = data;
        DialogFragment dialogFragment = MessageDialogFragment.newInstanceFull(8,
                0, TheApp.getAppContext().getString(R.string.label_settings_diagnostic),
                TheApp.getAppContext().getString(diagnosticsGood ? R.string.label_diagnostics_result_good : R.string.label_diagnostics_result_bad),
                TheApp.getAppContext().getString(R.string.label_yes), true,
                null, 0, TheApp.getAppContext().getString(R.string.label_no), false);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getFragmentManager(), "dialog.diagnostics");
        return true;
    }

    /**
     * Counts the history rows for the current device MAC in the background and shows the plural
     * record count; the text reads loading until the count arrives.
     */
    private class RecordCountTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Goes through the app's own content provider to reach its read database directly; the
            // client is released in finally.
            ContentProviderClient client = TheApp.getAppContext().getContentResolver().
                    acquireContentProviderClient("com.lorlavia.app");
            AProvider aProvider = (AProvider) client.getLocalContentProvider();
            SQLiteDatabase db = aProvider.getReadDatabase();

            int count = 0;
            Cursor cursor = null;
            try {
                String query = "SELECT count(*) FROM history_v3 WHERE mac = $1";
                // The placeholder is bound to the current MAC, so only that device's rows are
                // counted. Any query failure is ignored and leaves the count at 0.
                cursor = db.rawQuery(query, new String[] {GeneralPreferences.getDeviceMac()});
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception ignored) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                client.release();
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer count) {
            recordCountText.setText(TheApp.getAppContext().getResources().getQuantityString(R.plurals.label_record, count, count));
        }

        @Override
        protected void onPreExecute() {
            recordCountText.setText(TheApp.getAppContext().getResources().getString(R.string.label_loading));
        }
    }

    /**
     * Deletes every stored history record off the UI thread, holding the loading state, then
     * toasts and recounts the records so the export row shows the new total.
     */
    private class ClearDatabaseTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            HistoryStore.deleteAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setLoading(false);
            Activity activity = getActivity();
            if(activity != null) {
                Toast.makeText(activity, R.string.label_clear_database_done, Toast.LENGTH_SHORT).show();
            }
            new RecordCountTask().execute();
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Writes history rows between two dates to a UTF-8 CSV in the app's external files csv folder,
     * then offers the file through a share chooser. Header and row columns are built from the same
     * conditions (AQI mode, pressure availability, PM sensor, 3-hour averages), so the conditions must
     * be read the same way in both places.
     */
    private class CsvExportTask extends AsyncTask<Void, Void, Boolean> {

        private SimpleDateFormat rowDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        private Calendar startDate;
        private Calendar endDate;

        private File outputFile;

        public CsvExportTask(Calendar start, Calendar end) {
            startDate = start;
            endDate = end;
        }

        /**
         * Creates only the last folder level; mkdir's result is not checked, and an existing
         * folder is reused.
         */
        private File createCsvFile(String name) {
            File dir = new File(TheApp.getAppContext().getExternalFilesDir(null), "csv");
            dir.mkdir();
            return new File(dir, name);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The name joins the MAC without colons, an underscore and the current time in
            // fileNameFormat; an existing file with that name is overwritten.
            String name = GeneralPreferences.getDeviceMac().replaceAll(":", "") + "_"
                    + fileNameFormat.format(new Date()) + ".csv";
            outputFile = createCsvFile(name);

            BufferedWriter writer = null;

            Cursor cursor = null;
            try {

                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                        outputFile, false), "UTF-8"));
                // A null end date queries everything since the start date; c0 always passes both
                // dates.
                if(endDate != null) {
                    cursor = HistoryStore.queryBetween(startDate, endDate);
                } else {
                    cursor = HistoryStore.querySince(startDate);
                }

                StringBuffer line = new StringBuffer();
                line.append('"');
                line.append("Date");
                line.append('"');
                line.append(',');

                line.append('"');
                line.append("VOC, ppm");
                line.append('"');
                line.append(',');

                line.append('"');
                line.append("AQS");
                line.append('"');
                line.append(',');

                // The AQI column title is looked up by name from the resource suffix for the
                // current mode; getIdentifier returns 0 when no such string exists, which falls
                // back to the plain AQI title.
                if(GeneralPreferences.getAqiMode() > 0) {
                    int id = TheApp.getAppContext().getResources().getIdentifier("label_aqi_title_" +
                            InfoFragment.countryCodes[GeneralPreferences.getAqiMode()], "string", TheApp.getAppContext().getPackageName());
                    if(id > 0) {
                        line.append('"');
                        line.append(TheApp.getAppContext().getResources().getString(id));
                        line.append('"');
                        line.append(',');
                    } else {
                        line.append('"');
                        line.append("AQI");
                        line.append('"');
                        line.append(',');
                    }
                }

                line.append('"');
                // The temperature title names Celsius when units is 0 and Fahrenheit otherwise,
                // matching formatTemperature in the rows.
                line.append("Temperature, ");
                line.append((GeneralPreferences.getUnits() == 0) ?
                        TheApp.getAppContext().getString(R.string.label_unit_c) : TheApp.getAppContext().getString(R.string.label_unit_f));
                line.append('"');
                line.append(',');

                line.append('"');
                line.append("Humidity, %");
                line.append('"');
                line.append(',');

                if (GeneralPreferences.canUsePressure()) {
                    line.append('"');
                    line.append("Pressure, ");
                    line.append(PressureUtils.getPressureUnitName());
                    line.append('"');
                    line.append(',');
                } else {
                    line.append('"');
                    line.append('"');
                    line.append(',');
                }

                if (GeneralPreferences.isHwVersionFour()) {
                    line.append('"');
                    line.append("PM1, ug/m3");
                    line.append('"');
                    line.append(',');

                    line.append('"');
                    line.append("PM2.5, ug/m3");
                    line.append('"');
                    line.append(',');

                    // The averaged PM column follows the AQI standard: 3-hour averages for the US
                    // standard, 24-hour averages otherwise, and it exists only when an AQI mode is
                    // set.
                    if(GeneralPreferences.getAqiMode() > 0) {
                        if (AqiUtils.usesThreeHourAverages()) {
                            line.append('"');
                            line.append("PM2.5 (avg 3h), ug/m3");
                            line.append('"');
                            line.append(',');
                        } else {
                            line.append('"');
                            line.append("PM2.5 (avg 24h), ug/m3");
                            line.append('"');
                            line.append(',');
                        }
                    }

                    line.append('"');
                    line.append("PM10, ug/m3");
                    line.append('"');
                    line.append(',');

                    if(GeneralPreferences.getAqiMode() > 0) {
                        if (AqiUtils.usesThreeHourAverages()) {
                            line.append('"');
                            line.append("PM10 (avg 3h), ug/m3");
                            line.append('"');
                            line.append(',');
                        } else {
                            line.append('"');
                            line.append("PM10 (avg 24h), ug/m3");
                            line.append('"');
                            line.append(',');
                        }
                    }
                }

                line.append('"');
                line.append("Latitude");
                line.append('"');
                line.append(',');

                line.append('"');
                line.append("Longitude");
                line.append('"');
                // The last column ends with a newline instead of a comma; each row does the same
                // with longitude.
                line.append('\n');

                writer.write(line.toString());

                // A single Date and StringBuffer are reused for every row, so each row clears the
                // buffer before building.
                Date tempDate = new Date();

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ExtendedUpdateDataHolder holder = HistoryStore.buildHolder(cursor);
                        line.setLength(0);

                        tempDate.setTime(holder.getTime());
                        line.append('"');
                        line.append(rowDateFormat.format(tempDate));
                        line.append('"');
                        line.append(',');

                        // While the sensor is heating, the VOC and AQS cells are written empty but
                        // still present, so the columns stay aligned.
                        if (holder.getIsHeating() == 1) {
                            line.append('"');
                            line.append('"');
                            line.append(',');
                            line.append('"');
                            line.append('"');
                            line.append(',');
                        } else {
                            line.append('"');
                            line.append(holder.getVOC());
                            line.append('"');
                            line.append(',');

                            line.append('"');
                            line.append(AqiCalculator.calculateAqs(holder));
                            line.append('"');
                            line.append(',');
                        }

                        if (GeneralPreferences.getAqiMode() > 0) {
                            // An AQI value is written only when the 24-hour PM10 average is
                            // positive and PM was on; a null calculator result also gives an empty
                            // cell.
                            if(holder.getPm10avg24h() > 0 && holder.isPmOn()) {
                                AqiResult result = AqiUtils.getAqiCalculator(holder.getPm25avg24h(), holder.getPm10avg24h(), holder.getPm25avg3h(), holder.getPm10avg3h());
                                line.append('"');
                                line.append((result != null) ? (Object) Integer.valueOf(result.getAqi()) : "");
                                line.append('"');
                                line.append(',');
                            } else {
                                line.append('"');
                                line.append('"');
                                line.append(',');
                            }
                        }

                        // While charging, temperature and humidity are written empty so the row
                        // keeps its column count.
                        if (holder.getIsCharging() == 1) {
                            line.append('"');
                            line.append('"');
                            line.append(',');
                            line.append('"');
                            line.append('"');
                            line.append(',');
                        } else {
                            line.append('"');
                            line.append(AirQualityUtils.formatTemperature(AqiUtils.applyTemperatureOffset(holder.getTemperature()), false));
                            line.append('"');
                            line.append(',');
                            line.append('"');
                            line.append(AqiUtils.applyHumidityOffset(holder.getHumidity()));
                            line.append('"');
                            line.append(',');
                        }

                        if (GeneralPreferences.canUsePressure()) {
                            line.append('"');
                            // Pressure gets the stored offset, is scaled to the chosen unit and is
                            // printed with two decimals in US format.
                            line.append(String.format(Locale.US, "%.2f",
                                    PressureUtils.scaleByUnit(AqiUtils.applyPressureOffset(holder.getPressure()))));
                            line.append('"');
                            line.append(',');
                        } else {
                            line.append('"');
                            line.append('"');
                            line.append(',');
                        }

                        if (GeneralPreferences.isHwVersionFour()) {
                            line.append('"');
                            // Readings equal to -1000, or taken with PM off, become empty cells.
                            // The averages use 0 as their empty value instead.
                            line.append((holder.getPm1() != UpdateDataHolder.NO_VALUE && holder.isPmOn()) ? (Object) holder.getPm1() : "");
                            line.append('"');
                            line.append(',');

                            line.append('"');
                            line.append((holder.getPm25() != UpdateDataHolder.NO_VALUE && holder.isPmOn()) ? (Object) holder.getPm25() : "");
                            line.append('"');
                            line.append(',');

                            if(GeneralPreferences.getAqiMode() > 0) {
                                if (AqiUtils.usesThreeHourAverages()) {
                                    line.append('"');
                                    line.append((holder.getPm25avg3h() != 0 && holder.isPmOn()) ? (Object) holder.getPm25avg3h() : "");
                                    line.append('"');
                                    line.append(',');
                                } else {
                                    line.append('"');
                                    line.append((holder.getPm25avg24h() != 0 && holder.isPmOn()) ? (Object) holder.getPm25avg24h() : "");
                                    line.append('"');
                                    line.append(',');
                                }
                            }

                            line.append('"');
                            line.append((holder.getPm10() != UpdateDataHolder.NO_VALUE && holder.isPmOn()) ? (Object) holder.getPm10() : "");
                            line.append('"');
                            line.append(',');

                            if(GeneralPreferences.getAqiMode() > 0) {
                                if (AqiUtils.usesThreeHourAverages()) {
                                    line.append('"');
                                    line.append((holder.getPm10avg3h() != 0 && holder.isPmOn()) ? (Object) holder.getPm10avg3h() : "");
                                    line.append('"');
                                    line.append(',');
                                } else {
                                    line.append('"');
                                    line.append((holder.getPm10avg24h() != 0 && holder.isPmOn()) ? (Object) holder.getPm10avg24h() : "");
                                    line.append('"');
                                    line.append(',');
                                }
                            }
                        }

                        line.append('"');
                        // Coordinates equal to -1000 become empty cells; others are written as the
                        // raw numbers.
                        line.append(holder.getLat() == UpdateDataHolder.NO_VALUE ? ""
                                : (Object) holder.getLat());
                        line.append('"');
                        line.append(',');

                        line.append('"');
                        line.append(holder.getLon() == UpdateDataHolder.NO_VALUE ? ""
                                : (Object) holder.getLon());
                        line.append('"');
                        line.append('\n');

                        writer.write(line.toString());

                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                CursorHelper.closeCursor(cursor);
            }
            // Returns true only when the try finished without an exception, so onPostExecute shares
            // a complete file.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            setLoading(false);
            Activity activity = getActivity();
            // Shows the file path, then shares it as text/csv through the FileProvider named
            // package name plus ".fileprovider", with read permission granted on the URI. A
            // failure to start the chooser is only printed.
            if (success) {
                if (activity != null) {
                    Toast.makeText(activity, outputFile.getPath(), Toast.LENGTH_LONG).show();
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(TheApp.getAppContext(), TheApp.getAppContext().getPackageName() + ".fileprovider", outputFile));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, outputFile.getName());
                shareIntent.setType("text/csv");
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(Intent.createChooser(shareIntent, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (activity != null) {
                    Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

    }

}
