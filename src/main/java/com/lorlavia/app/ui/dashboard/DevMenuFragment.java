/*
 * Builds a developer menu as rows inside the inherited container: one row per sample device alert,
 * then advanced actions that reset stored times, trigger a sync, show test notifications or import
 * a CSV file. A device row click shows a sample notification and then starts a DataRefreshTask
 * with that row's view id. The task tops up history with placeholder data when there are fewer
 * than 30 recent samples, then applies an adjustment keyed by the id. The import reads data.csv
 * from the app's external files directory, parses each row into a holder and saves them all to
 * HistoryStore. A permission result with request code 100 starts the import again.
 */
package com.lorlavia.app.ui.dashboard;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.commands.CommandService;
import com.lorlavia.app.commands.SyncCommand;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.NotificationHelper;
import com.lorlavia.app.utils.PressureUtils;
import com.lorlavia.ble.UpdateDataHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DevMenuFragment extends SettingsBaseFragment implements DialogResultListener, View.OnClickListener {

    /**
     * Parallel to deviceLabelIds: the row built from label i gets view id i. The two arrays must
     * keep the same length and order, because buildMenu indexes this array with the label counter.
     */
    private static final int[] deviceViewIds = new int[]{
            R.id.dev_humidity_low,
            R.id.dev_humidity_high,
            R.id.dev_voc_high,
            R.id.dev_pm25_high_sens,
            R.id.dev_pm25_high,
            R.id.dev_pressure_rise,
            R.id.dev_pressure_drop,
    };

    private static final int[] deviceLabelIds = new int[]{
            R.string.label_dev_menu_humidity_low,
            R.string.label_dev_menu_humidity_high,
            R.string.label_dev_menu_voc_high,
            R.string.label_dev_menu_pm25_high_sens,
            R.string.label_dev_menu_pm25_high,
            R.string.label_dev_menu_pressure_rise,
            R.string.label_dev_menu_pressure_drop,
    };

    /**
     * A new task is created on each call because an AsyncTask instance can execute only once.
     */
    private void startImport() {
        new ImportDataTask().execute();
    }

    /**
     * Clearing the container first lets the menu be rebuilt without duplicating rows. The inflater
     * and container are not declared here, so they come from SettingsBaseFragment.
     */
    private void buildMenu() {
        container.removeAllViews();

        //region Service menu items
        View header = inflater.inflate(R.layout.settings_header, container, false);
        ((TextView)header.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_dev_menu_constant));
        container.addView(header);

        int counter = 0;

        final int itemLayout = R.layout.settings_multiline;

        for(int labelId : deviceLabelIds){
            View deviceRow = inflater.inflate(itemLayout, container, false);
            ((TextView)deviceRow.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(labelId));
            // Giving the row a fixed id is what lets the shared onClick switch tell the rows
            // apart.
            deviceRow.setId(deviceViewIds[counter]);
            deviceRow.setOnClickListener(this);
            container.addView(deviceRow);

            // Dividers go only between rows; with 7 labels, dividers follow rows 0 to 5 and none
            // follows the last.
            if(counter<deviceLabelIds.length-1) {
                addDivider();
            }
            counter++;
        }

        View advHeader = inflater.inflate(R.layout.settings_header, container, false);
        ((TextView)advHeader.findViewById(R.id.text)).setText(TheApp.getAppContext().getResources().getString(R.string.label_dev_menu_advanced_options));
        container.addView(advHeader);
        //endregion

        //region Clear skip and connect times
        View clearSkipAndConnect = inflater.inflate(itemLayout, container, false);
        ((TextView)clearSkipAndConnect.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_dev_menu_clear_skip));
        clearSkipAndConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zeroes the skip time for each of these eight keys, then the connect time.
                GeneralPreferences.setSkipTime(3, 0);
                GeneralPreferences.setSkipTime(1, 0);
                GeneralPreferences.setSkipTime(5, 0);
                GeneralPreferences.setSkipTime(2, 0);
                GeneralPreferences.setSkipTime(4, 0);
                GeneralPreferences.setSkipTime(8, 0);
                GeneralPreferences.setSkipTime(9, 0);
                GeneralPreferences.setSkipTime(10, 0);

                GeneralPreferences.setConnectTime(0);
            }
        });
        container.addView(clearSkipAndConnect);
        //endregion

        //region Reset map uploaded
        addDivider();

        View resetMap = inflater.inflate(itemLayout, container, false);
        ((TextView)resetMap.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_dev_menu_upload_map_data));
        resetMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored upload time is cleared before the SyncCommand starts, so the sync
                // runs with it at 0.
                GeneralPreferences.setLatestUploadTime(0);
                CommandService.startCommand(new SyncCommand(), null);
            }
        });
        container.addView(resetMap);
        //endregion

        //region Low battery indicator
        addDivider();

        View lowBatteryOption = inflater.inflate(itemLayout, container, false);
        ((TextView)lowBatteryOption.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_dev_menu_low_battery));
        lowBatteryOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationHelper.showBatteryLowNotification();
            }
        });
        container.addView(lowBatteryOption);
        //endregion

        //region 3-day reminder indicator
        addDivider();

        View reminderOption = inflater.inflate(itemLayout, container, false);
        ((TextView)reminderOption.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_dev_menu_reminder_3days));
        reminderOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationHelper.showReminderNotification(3);
            }
        });
        container.addView(reminderOption);
        //endregion

        //region Import csv file with track data
        addDivider();

        View importOption = inflater.inflate(itemLayout, container, false);
        ((TextView)importOption.findViewById(R.id.line1)).setText(TheApp.getAppContext().getResources().getString(R.string.label_dev_menu_import_data));
        importOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImport();
            }
        });
        container.addView(importOption);
        //endregion
    }

    public static DevMenuFragment newInstance() {
        DevMenuFragment fragment = new DevMenuFragment();

        Bundle args = new Bundle();
        // No arguments are needed; the empty bundle only gives the fragment a non-null arguments
        // object.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Building here runs after the view exists, so the inherited container is ready.
        buildMenu();
    }

    @Override
    public void onConfirm(int requestCode, Object result) {

    }

    @Override
    public void onCancel(int requestCode, Object result) {

    }

    /**
     * Only the device rows use this listener; the advanced rows have their own. The two PM2.5 rows
     * have no case, so clicking them only starts the refresh task.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dev_humidity_low:
                NotificationHelper.showHumidityNotification(15);
                break;
            case R.id.dev_humidity_high:
                NotificationHelper.showHumidityNotification(75);
                break;
            case R.id.dev_pressure_rise:
                // The pressure alerts read the stored current pressure, scaled to the user's unit
                // and followed by the unit name.
                NotificationHelper.showWeatherNotification(R.drawable.ic_weather_sun,
                        TheApp.getAppContext().getResources().getString(
                        R.string.label_notify_sun,
                        PressureUtils.scaleByUnit(GeneralPreferences.getCurrentPressure()),
                        PressureUtils.getPressureUnitName()));
                break;
            case R.id.dev_pressure_drop:
                NotificationHelper.showWeatherNotification(R.drawable.ic_weather_cloud,
                        TheApp.getAppContext().getResources().getString(
                                R.string.label_notify_cloud,
                                PressureUtils.scaleByUnit(GeneralPreferences.getCurrentPressure()),
                                PressureUtils.getPressureUnitName()));
                break;
            case R.id.dev_voc_high:
                NotificationHelper.showVocNotification(1.5f,
                        1f);
                break;
        }
        // This runs for every device row after the switch, using the clicked row's id.
        new DataRefreshTask(v.getId()).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The import starts only when no result is denied. An empty grantResults array leaves
        // allAllowed true.
        switch (requestCode) {
            case 100:
                boolean allAllowed = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allAllowed = false;
                        break;
                    }
                }
                if (allAllowed) {
                    startImport();
                } else {
                    Toast.makeText(getActivity(), R.string.error_permissions, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The task is non-static so it can call the fragment's showProgress and getActivity.
     */
    private class ImportDataTask extends AsyncTask<Void, Void, Boolean> {

        private File csvFile;
        /**
         * Dates are parsed in the device's default time zone. Each task has its own formatter
         * because SimpleDateFormat is not thread-safe.
         */
        private SimpleDateFormat csvDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        @Override
        protected Boolean doInBackground(Void... params) {
            BufferedReader reader = null;
            csvFile = new File(TheApp.getAppContext().getExternalFilesDir(null), "data.csv");
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile), "UTF-8"));
                // Skip the header row
                reader.readLine();
                String row = reader.readLine();
                ArrayList<ExtendedUpdateDataHolder> holders = new ArrayList<>();

                // Expected columns are: 0 date, 1 VOC, 3 temperature, 4 humidity, 5 pressure, 6 to
                // 8 PM1, PM2.5 and PM10, and 9 and 10 latitude and longitude; column 2 is not
                // read. Quotes are stripped from every field. If any row throws, for example on a
                // bad number, a bad date or fewer than 11 fields, the whole import stops.
                for (; row != null; row = reader.readLine()) {
                    String[] fields = row.split(",");

                    ExtendedUpdateDataHolder holder = new ExtendedUpdateDataHolder();

                    Date date = csvDateFormat.parse(fields[0].replaceAll("\"", ""));
                    if (date == null) {
                        continue;
                    }

                    holder.setVOC(Float.parseFloat(fields[1].replaceAll("\"", "")));
                    String temp = fields[3].replaceAll("\"", "");
                    String hum = fields[4].replaceAll("\"", "");
                    // Temperature and humidity are set only as a pair, and PM values only when all
                    // three are present. A partial group leaves all of its values unset.
                    if (!TextUtils.isEmpty(temp) && !TextUtils.isEmpty(hum)) {
                        holder.setTemperature(Float.parseFloat(temp));
                        holder.setHumidity(Float.parseFloat(hum));
                    }

                    String pres = fields[5].replaceAll("\"", "");
                    if (!TextUtils.isEmpty(pres)) {
                        holder.setPressure(Float.parseFloat(pres));
                    }

                    String pm1 = fields[6].replaceAll("\"", "");
                    String pm25 = fields[7].replaceAll("\"", "");
                    String pm10 = fields[8].replaceAll("\"", "");
                    if (!TextUtils.isEmpty(pm1) && !TextUtils.isEmpty(pm25) && !TextUtils.isEmpty(pm10)) {
                        holder.setPm(Float.parseFloat(pm1), Float.parseFloat(pm25), Float.parseFloat(pm10));
                    }

                    String lat = fields[9].replaceAll("\"", "");
                    String lon = fields[10].replaceAll("\"", "");
                    if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
                        holder.setLat(Float.parseFloat(lat));
                        holder.setLon(Float.parseFloat(lon));
                    }

                    // Stored in whole seconds, so 1,700 ms becomes 1 after integer division.
                    holder.setTime(date.getTime() / 1000);

                    holders.add(holder);
                }

                // All rows are saved in one call after parsing, so a failure on any row means
                // nothing is saved.
                HistoryStore.saveHolders(holders);
            } catch (Exception ex) {
                // Any failure, including a missing file, makes the task report false. The finally
                // block still closes the reader.
                ex.printStackTrace();
                return false;
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ignored) {
                }
            }

            // Returns true only when the import completed and was saved.
            return true;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showProgress(false);
            // The toast appears only on failure, and only while the fragment is still attached.
            if (!Boolean.TRUE.equals(result) && getActivity() != null) {
                Toast.makeText(getActivity(), "Import failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The task is static, so it keeps no reference to the fragment, only the clicked row's id.
     */
    private static class DataRefreshTask extends AsyncTask<Void, Void, Void> {

        private int buttonId;

        private DataRefreshTask(int buttonId){
            this.buttonId = buttonId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int count = HistoryStore.countRecentSamples();
            AppLog.logDebug(128, "count = " + count);
            // Placeholder history is filled before the adjustment, so the adjustment runs after
            // any fill. All three steps log under tag 128.
            if(count<30){
                AppLog.logDebug(128, "fillDevData()");
                HistoryStore.fillPlaceholderHistory();
            }

            AppLog.logDebug(128, "updated = " + HistoryStore.applyDeviceAdjustment(buttonId));
            return null;
        }
    }
}
