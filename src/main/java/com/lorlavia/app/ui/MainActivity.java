/*
 * Runs the main dashboard. It hosts a MapFragment found by the tag "MAIN_FRAGMENT_TAG" and passes
 * dialog results, drawer choices and Bluetooth device events from the UART service binder down to
 * it. Every reading goes through onDataUpdated, which stamps it with the last location and shows
 * it. That method also fills in missing device identity from saved preferences and either saves
 * the reading through the binder or unbinds, depending on the history and demo settings. A reading
 * that arrives before a binder exists is kept in pendingDataHolder until onServiceBound. For
 * version-four hardware, a self-reposting runnable keeps the PM sensor running while connected,
 * and onPause stops that chain.
 */
package com.lorlavia.app.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.ble.uart.LorlaviaUARTService;
import com.lorlavia.app.ble.uart.UartSyncService;
import com.lorlavia.app.connection.ConnectionHost;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.weather.WeatherRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.ui.dashboard.MapFragment;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.AnalyticsEvents;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.AuthHelper;
import com.lorlavia.app.utils.MenuItem;
import com.lorlavia.app.utils.NotificationHelper;
import com.lorlavia.app.utils.WorkScheduler;
import com.lorlavia.ble.AqiCalculator;
import com.lorlavia.ble.UpdateDataHolder;

public class MainActivity extends UartActivity implements ConnectionHost {

    private MapFragment mainFragment;
    private TextView deviceNameView;
    private float lastGpsAltitude;
    private View connectSelector;
    private ImageView rightButton;
    /**
     * A reading waiting for the service binding, which onServiceBound saves and clears. It is also
     * set when a reading is saved while disconnected, and onDeviceDisconnected uses it to log the
     * device identity.
     */
    private ExtendedUpdateDataHolder pendingDataHolder;
    /**
     * Ensures only one pmTimerRunnable chain is started. It is cleared in onPause and when a
     * reading reports the PM sensor off.
     */
    private boolean pmTimerRunning;

    // Keeps extending the PM sensor timer every minute while the device stays connected
    private Runnable pmTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once the binder is gone or disconnected, because it reposts
            // only inside this check.
            if (uartBinder != null && uartBinder.isConnected()) {
                uartBinder.sendCommand("pm_timer_extend60");
                handler.postDelayed(pmTimerRunnable, 60000L);
            }
        }
    };

    private void onConnectSelectorClick(View v) {
        openScanDevices();
    }

    /**
     * Returns true only when a non-empty "url" extra was handed to a viewing activity. Any
     * exception from starting it, such as no matching app, yields false.
     */
    private boolean handleUrlIntent(Intent intent) {
        if (intent != null) {
            final String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    private void handleReminderIntent(Intent intent) {
        // Only records the reminder click with the "days" extra, which defaults to 0.
        if (intent != null && TextUtils.equals(intent.getAction(), "com.lorlavia.app.ui.ACTION_REMINDER")) {
            int daysNumber = intent.getIntExtra("days", 0);
            AnalyticsEvents.logReminderClick(daysNumber);
        }
    }

    private void openScanDevices() {
        Intent intent = new Intent(TheApp.getAppContext(), ScanDevicesActivity.class);
        // The scan screen is opened with type 1.
        intent.putExtra("extra.type", 1);
        MainActivity.this.startActivity(intent);
    }

    private void openFragmentScreen(int fragmentType) {
        // Needs the fragment so the history screen receives its current reading. Without a
        // fragment nothing opens.
        if (mainFragment != null) {
            startActivity(IntentFactory.createHistoryIntent(fragmentType, mainFragment.getCurrentUpdate()));
        }
    }

    @Override
    protected void onNavItemAction(int id) {
        // Maps drawer positions to screens. Ids 0, 1 and 2 open history types 103, 101 and 102.
        // Settings uses request code 100, which onActivityResult checks. Items 5 and 8 log no menu
        // event.
        switch (id) {
            case 0:
                AnalyticsEvents.logMenuClick(MenuItem.AQS);
                openFragmentScreen(103);
                break;
            case 1:
                AnalyticsEvents.logMenuClick(MenuItem.BAROMETER);
                openFragmentScreen(101);
                break;
            case 4:
                AnalyticsEvents.logMenuClick(MenuItem.INFO);
                startActivity(IntentFactory.createInfoIntent(100));
                break;
            case 6:
                AnalyticsEvents.logMenuClick(MenuItem.SETTINGS);
                startActivityForResult(new Intent(this, SettingsActivity.class), 100);
                break;
            case 5:
                openScanDevices();
                break;
            case 3:
                AnalyticsEvents.logMenuClick(MenuItem.MAP);
                startActivity(IntentFactory.createMapIntent(true));
                break;
            case 2:
                AnalyticsEvents.logMenuClick(MenuItem.TEMPERATURE);
                openFragmentScreen(102);
                break;
            case 7:
                AnalyticsEvents.logMenuClick(MenuItem.BLOG);
                IntentFactory.openUrlInTab(this, TheApp.getAppContext().getString(R.string.navdrawer_item_blog), TheApp.getAppContext().getString(R.string.url_blog), -1);
                break;
            case 9:
                AnalyticsEvents.logMenuClick(MenuItem.SUPPORT);
                IntentFactory.openUrlInTab(this, TheApp.getAppContext().getString(R.string.label_settings_faq), TheApp.getAppContext().getString(R.string.url_faq), -1);
                break;
            case 8:
                IntentFactory.openStoreListing(this);
                break;
        }
    }

    @Override
    public void onConfirm(int code, Object object) {
        // Code 1003 opens location settings. Notification codes, code 1004, or a missing fragment
        // go to the base class, and every other code goes to the fragment.
        if (code == 1003) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (isNotificationCode(code) || mainFragment == null || code == 1004) {
            super.onConfirm(code, object);
        } else {
            mainFragment.onConfirm(code, object);
        }
    }

    @Override
    public void onCancel(int code, Object object) {
        super.onCancel(code, object);
        // The base class always sees the cancel first. The fragment receives every code except
        // 1003, the location prompt.
        if (code != 1003) {
            if (mainFragment != null) {
                mainFragment.onCancel(code, object);
            }
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        refreshDeviceState();
        if (mainFragment != null) {
            mainFragment.setConnectionState(3);
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        if (pendingDataHolder != null) {
            AnalyticsEvents.logConnectEvent(pendingDataHolder.getMac(), pendingDataHolder.getFwVer(), pendingDataHolder.getHwVer());
        }

        // runOnUiThread runs the refresh at once on the UI thread and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConnectionViews();
            }
        });
        // Forces the fragment to redraw on its next refresh and sets connection state 0, while
        // connect sets 3.
        if (mainFragment != null) {
            mainFragment.scheduleRefresh();
            mainFragment.setForceUpdate(true);
            mainFragment.setConnectionState(0);
        }
    }

    @Override
    public void onDeviceError(BluetoothDevice device, String message, int code) {
        super.onDeviceError(device, message, code);
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        if (mainFragment != null) {
            mainFragment.onReturnToScreen();
        }
    }

    @Override
    protected void onServiceBound(UartSyncService.SyncHelper uartBinder) {
        super.onServiceBound(uartBinder);
        if (pendingDataHolder != null && this.uartBinder != null) {
            this.uartBinder.saveData(pendingDataHolder);
            pendingDataHolder = null;
        }
        if (mainFragment != null && mainFragment.getCurrentUpdate() == null && this.uartBinder != null) {
            mainFragment.updateCurrentData(this.uartBinder.getLastData());
        }
        if (this.uartBinder != null && GeneralPreferences.getAqiSyncTime() == 0) {
            this.uartBinder.requestSync();
        }
        refreshDeviceState();
    }

    @Override
    public void onProgress(int value) {
        if (mainFragment != null) {
            mainFragment.scheduleRefresh();
            // Values strictly between 0 and 100 show progress state 4. For example, 40 shows state
            // 4 with 40, while 0 or 100 count as done and set state 3.
            if (value < 100 && value > 0) {
                mainFragment.updateConnectionStatus(4, value);
            } else {
                mainFragment.setConnectionState(3);
            }

        }
    }

    @Override
    protected int getMenuRes() {
        return 0;
    }

    @Override
    protected int getTitleRes() {
        return R.string.aqs_title;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings returning result 10 stops the UART service, removes the main fragment and
        // restarts the app. Request 5456 belongs to the fragment, and other requests go to the
        // base class.
        if (requestCode == 100) {
            if (resultCode == 10) {
                Intent intent = new Intent(TheApp.getAppContext(), LorlaviaUARTService.class);
                intent.setAction("com.lorlavia.app.ACTION_STOP_SERVICE");
                stopService(intent);
                mainFragment = (MapFragment) getFragmentManager().findFragmentByTag("MAIN_FRAGMENT_TAG");
                if (mainFragment != null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(mainFragment);
                    fragmentTransaction.commit();
                    fragmentManager.popBackStack();
                }
                TheApp.restartApp(this, false);
            }
        } else if (requestCode == 5456 && mainFragment != null) {
            mainFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The URL is handled before the device check. Without a saved device MAC, the activity
        // just finishes if a URL was opened, or otherwise starts the start screen and finishes.
        boolean isUrlProcessed = handleUrlIntent(getIntent());
        handleReminderIntent(getIntent());
        if (TextUtils.isEmpty(GeneralPreferences.getDeviceMac())) {
            if (isUrlProcessed) {
                finish();
                return;
            }
            startActivity(IntentFactory.createStartIntent());
            finish();
            return;
        }

        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // The fragment is tagged so recreation and onActivityResult can find it again.
            fragmentTransaction.add(R.id.fragment, mainFragment = MapFragment.newInstance(), "MAIN_FRAGMENT_TAG");

            fragmentTransaction.commit();
        } else {
            // After recreation the fragment manager has already restored the fragment, so only the
            // reference is recovered.
            mainFragment = (MapFragment) getFragmentManager().findFragmentByTag("MAIN_FRAGMENT_TAG");
        }

        NotificationHelper.cancelDataNotifications();
        if (getIntent() != null && TextUtils.equals(getIntent().getAction(), "com.lorlavia.app.utils.ACTION_AQS_NOTIFICATION")) {
            // A negative stored warning means there is none to show, so the dialog is skipped.
            if (GeneralPreferences.getLastAqsWarning() >= 0) {
                showNotification(GeneralPreferences.getLastAqsWarning(), 2010);
            }
        }
        if (getIntent() != null && TextUtils.equals(getIntent().getAction(), "com.lorlavia.app.utils.ACTION_HUM_NOTIFICATION")) {
            if (GeneralPreferences.getLastHumWarning() >= 0) {
                showNotification(GeneralPreferences.getLastHumWarning(), 2011);
            }
        }
        if (getIntent() != null) {
            // A reading attached to the launching intent is shown right away.
            ExtendedUpdateDataHolder dataHolder = getIntent().getParcelableExtra("extra.data");
            if (mainFragment != null && dataHolder != null) {
                mainFragment.onNewUpdate(dataHolder);
            }
        }

        deviceNameView = findViewById(R.id.atmo_name);
        if (GeneralPreferences.isDemoMode()) {
            AnalyticsEvents.setNoDeviceUserProperty();
            deviceNameView.setText(TheApp.getAppContext().getString(R.string.label_add_device));
        } else {
            deviceNameView.setText(TheApp.getAppContext().getString(R.string.label_default_device_name_ver, AirQualityUtils.getDeviceVersionName(GeneralPreferences.getHwVersion())));
        }
        connectSelector = findViewById(R.id.connect_selector);
        connectSelector.setOnClickListener(v -> onConnectSelectorClick(v));
        rightButton = findViewById(R.id.right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs a valid reading, from which the AQS value is computed; otherwise a
                // toast asks the user to wait.
                UpdateDataHolder dataHolder = getActiveDataHolder();
                if (dataHolder != null && dataHolder.isValid()) {
                    AnalyticsEvents.logShareMain();
                    MainActivity.this.startActivity(IntentFactory.createShareIntent(AqiCalculator.calculateAqs(dataHolder)));
                } else {
                    Toast.makeText(MainActivity.this, R.string.label_wait_for_data_update, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // With keep-connection on, the stored sync time is reset to 0 on each creation.
        if (GeneralPreferences.isKeepConnection()) {
            GeneralPreferences.setSyncTime(0);
        }
        WorkScheduler.scheduleJob();
        WorkScheduler.scheduleReminderJob(3);
        // One-time fix: heating samples are marked once and the flag is cleared so it never runs
        // again.
        if (GeneralPreferences.isFixHeating()) {
            HistoryStore.markHeatingSamples();
            GeneralPreferences.setFixHeating(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !GeneralPreferences.isDemoMode() && !GeneralPreferences.isRated()) {
            // The counter grows by one per qualifying launch until it exceeds 5. From then on
            // every qualifying launch requests a review, as long as the app is not marked rated.
            if (GeneralPreferences.getRateCounter() > 5) {
                AuthHelper.requestReview(this);
            } else {
                GeneralPreferences.setRateCounter(GeneralPreferences.getRateCounter() + 1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The UART service outlives the activity only when keep-connection is on.
        if (!GeneralPreferences.isKeepConnection()) {
            IntentFactory.stopUartService();
        }
        mainFragment = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleUrlIntent(intent);
        handleReminderIntent(intent);
    }

    @Override
    protected void onPause() {
        // Starting the service here keeps history collection going in the background. The PM chain
        // is cancelled so the flag and the posted runnable are reset together.
        if (GeneralPreferences.isHistoryAvailable() && GeneralPreferences.isKeepConnection()) {
            IntentFactory.startUartService();
        }
        handler.removeCallbacks(pmTimerRunnable);
        pmTimerRunning = false;
        super.onPause();
    }

    public void refreshDeviceState() {
        if (mainFragment != null) {
            // While connected or connecting, the binder's last reading goes through onDataUpdated
            // with a forced update. The display is then redrawn from the fragment's current update
            // in every case.
            if (isDeviceConnected() || isDeviceConnecting()) {
                mainFragment.setForceUpdate(true);
                if (uartBinder != null) {
                    onDataUpdated(uartBinder.getLastData());
                }
            }
            mainFragment.updateDisplay(mainFragment.fetchCurrentUpdate());
        }
    }

    /**
     * The firmware check finished: the drawer is rebuilt so it reflects the stored result.
     */
    public void onRequestCleared() {
        // A maintainer should note this only rebuilds the drawer; it changes no stored state.
        refreshNavItems();
    }

    private void updateConnectionViews() {
        refreshDeviceState();
    }

    /**
     * Returns the cached altitude unless the fragment has a fix with altitude and accuracy of at
     * most 20 m. For example, 15 m stores a newly corrected altitude, while 30 m returns the
     * previous value.
     */
    public float updateAltitude() {
        if (mainFragment != null) {
            Location location = mainFragment.getLastLocation();
            if (location != null) {
                double accuracy;
                // Vertical accuracy exists only from API 26; older versions fall back to
                // horizontal accuracy as an approximation. A fix without vertical accuracy does
                // not pass the check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    accuracy = location.getAccuracy();
                } else {
                    accuracy = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : Float.MAX_VALUE;
                }
                if (accuracy <= 20 && location.hasAltitude()) {
                    lastGpsAltitude = (float) WeatherRequest.correctAltitude(location.getLatitude(), location.getLongitude(), location.getAltitude());
                    GeneralPreferences.setLastGpsAltitude(lastGpsAltitude);
                }
            }
        }

        return lastGpsAltitude;
    }

    public UpdateDataHolder getActiveDataHolder() {
        UpdateDataHolder dataHolder;
        // The binder's last reading is used only when history is available outside demo mode.
        // Otherwise the fragment's latest update is used, and either source may give null.
        if (GeneralPreferences.isHistoryAvailable() && !GeneralPreferences.isDemoMode()) {
            dataHolder = uartBinder != null ? uartBinder.getLastData() : null;
        } else {
            dataHolder = mainFragment != null ? mainFragment.getLatestUpdate() : null;
        }

        return dataHolder;
    }

    @Override
    public void onDataUpdated(ExtendedUpdateDataHolder dataHolder) {
        // Null or invalid readings are dropped before any display, timer or storage step.
        if (dataHolder == null || !dataHolder.isValid()) {
            return;
        }
        if (mainFragment != null) {
            Location location = mainFragment.getLastLocation();
            if (location != null) {
                dataHolder.setLat(location.getLatitude());
                dataHolder.setLon(location.getLongitude());
            }
            mainFragment.updateDisplay(dataHolder);
            mainFragment.onNewUpdate(dataHolder);
        }
        // The first reading while connected sends pm_on if the sensor is off and schedules the
        // first extension after 2 s, then every 60 s. If the timer is already running and a
        // reading shows PM off, the flag is cleared so the next reading starts it again.
        if (GeneralPreferences.isHwVersionFour() && isDeviceConnected()){
            if (uartBinder != null && uartBinder.isConnected()) {
                if (!pmTimerRunning) {
                    pmTimerRunning = true;
                    if (!dataHolder.isPmIsOn()) {
                        uartBinder.sendCommand("pm_on");
                    }
                    handler.removeCallbacks(pmTimerRunnable);
                    handler.postDelayed(pmTimerRunnable, 2000L);
                } else if (!dataHolder.isPmIsOn()){
                    pmTimerRunning = false;
                }
            }
        }
        // A reading missing its MAC, firmware or hardware version takes all three from the holder
        // saved for the stored device MAC.
        if (dataHolder.getMac() == null || dataHolder.getFwVer() == null || dataHolder.getHwVer() == 0) {
            UpdateDataHolder savedDevice = GeneralPreferences.getExtendedDataHolder(GeneralPreferences.getDeviceMac());
            //fixing possible errors
            if (savedDevice != null) {
                dataHolder.setMac(savedDevice.getMac());
                dataHolder.setHwVer(savedDevice.getHwVer());
                dataHolder.setFwVer(savedDevice.getFwVer());
            }
        }
        // Only readings from the saved device update the name. Hardware and firmware versions are
        // stored only when the hardware version is positive and firmware is present.
        if (TextUtils.equals(dataHolder.getMac(), GeneralPreferences.getDeviceMac())) {
            if (dataHolder.getHwVer() > 0 && dataHolder.getFwVer() != null) {
                GeneralPreferences.setCurrentHwVer(dataHolder.getHwVer());
                deviceNameView.setText(TheApp.getAppContext().getString(R.string.label_default_device_name_ver, AirQualityUtils.getDeviceVersionName(GeneralPreferences.getHwVersion())));
                GeneralPreferences.setCurrentFwVer(dataHolder.getFwVer());
            } else {
                deviceNameView.setText(TheApp.getAppContext().getString(R.string.label_default_device_name_ver, AirQualityUtils.getDeviceVersionName(GeneralPreferences.getHwVersion())));
            }
        }

        if (GeneralPreferences.isHistoryAvailable() && !GeneralPreferences.isDemoMode()) {
            // When neither connected nor connecting, the service is started. The reading is then
            // saved at once or buffered until binding finishes.
            if (!(isDeviceConnected() || isDeviceConnecting())) {
                IntentFactory.startUartService();
                if (uartBinder != null) {
                    uartBinder.saveData(dataHolder);
                } else {
                    bindUartService();
                    pendingDataHolder = dataHolder;
                }
            }
            //saving sensor's data
            if (!isDeviceConnected()) {
                // A reading that arrives while disconnected is saved through an existing binder
                // and kept for disconnect logging.
                if (uartBinder != null) {
                    uartBinder.saveData(dataHolder);
                    pendingDataHolder = dataHolder;
                }

            }
        } else {
            // Outside history mode the activity drops its binding. unbindService throws
            // IllegalArgumentException when not bound, and that case is logged instead of failing.
            if (serviceConnection != null) {
                try {
                    unbindService(serviceConnection);
                    AppLog.logDebug(8192, ">>>Activity unbound from the service");
                    clearBinder();
                } catch (IllegalArgumentException ex) {
                    AppLog.logError(8192, ">>>Can't unbind from the service");
                }
            }
        }
    }
}
