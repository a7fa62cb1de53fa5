/*
 * Runs a firmware update for a BLE device in several stages. DownloadTask fetches the firmware
 * description, picks a target version, stores it and downloads its files into app storage, then
 * asks UpdateDeviceActivity to put the device into its bootloader. When a scan result matches the
 * device, DfuStartTask hands the bootloader image or the application image to the Nordic DFU
 * library's DfuService. The public onBootloaderDone callback then restarts the search, either to
 * send the application or to read back the new version, which validateVersion compares with the
 * target. Progress lives in static fields, so a recreated fragment resumes while DfuService is
 * still running instead of starting over.
 */
package com.lorlavia.app.ui.dashboard;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.ble.dfu.DfuService;
import com.lorlavia.app.commands.FirmwareFetchCommand;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.data.Firmware;
import com.lorlavia.app.data.FirmwareVersion;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.UpdateDeviceActivity;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.utils.AnalyticsEvents;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class FirmwareUpdateFragment extends DeviceConnectFragment implements DialogResultListener {

    public static final String ARG_ADDRESS = "arg.ARG_ADDRESS";
    public static final String ARG_RECOVERY_MODE = "arg.ARG_RECOVERY_MODE";
    public static final String ARG_HW = "arg.ARG_HW";
    private TextView hintText;
    private ProgressBar progressBar;
    private TextView statusText;
    private Button retryButton;
    private ImageView deviceImage;
    /**
     * Static so the flow outlives the fragment instance. True only while the bootloader image is
     * being sent; it is set on DfuStartTask's background thread and cleared by onBootloaderDone.
     */
    private static boolean updatingBootloader;
    /**
     * resetState sets this true, so DfuStartTask flashes a bootloader only after
     * clearBootloaderDone has cleared it.
     */
    private static boolean bootloaderDone;
    /**
     * Set once the application image is done; it makes onDeviceFound compare the reported version
     * instead of switching the device to the bootloader again.
     */
    private static boolean verifying;
    /**
     * Written by DownloadTask after a successful lookup. A non-null value makes
     * startFirmwareLookup skip the download and lets startDfuUpdate proceed.
     */
    private static FirmwareVersion targetFirmware;
    private static String deviceAddress;
    /**
     * The version stored before the update, used only for analytics; while it is null, both
     * analytics events are skipped.
     */
    private static String previousFwVersion;
    /**
     * Set by showError and cleared by the retry click; read from outside through isErrorShown.
     */
    private boolean errorShown;
    private boolean recoveryMode;
    private int hwVersion;
    private View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finishFlow();
        }
    };

    private void showStatusResource(int textId) {
        setStatusText(TheApp.getAppContext().getResources().getString(textId));
    }

    /**
     * Posts to the view's queue, so DfuStartTask can call it from its background thread. The text
     * is always green, which is how it differs from showError.
     */
    private void setStatusText(final String text) {
        statusText.post(new Runnable() {
            @Override
            public void run() {
                statusText.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.green));
                statusText.setText(text);
            }
        });
    }

    /**
     * Touches views directly, so it must run on the UI thread; it is called from onPreExecute,
     * from the retry click and from inside the updateProgress runnable.
     */
    private void resetProgress() {
        retryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
    }

    /**
     * Picks the image from the stored hardware version, not from the hwVersion argument, and from
     * the firmware colour. For example, hardware 4 with "white" gives the white pro image,
     * hardware 4 with any other colour gives black, and hardware 3 with "black" gives the black
     * plus image. Every other case gives the titanium plus image.
     */
    private void updateDeviceImage(final FirmwareVersion fw) {
        if (fw != null && deviceImage != null) {
            deviceImage.post(new Runnable() {
                @Override
                public void run() {
                    if (GeneralPreferences.getHwVersion() == 4) {
                        if (TextUtils.equals(fw.mColor, "white")) {
                            deviceImage.setImageResource(R.drawable.atmo_pro_white);
                        } else {
                            deviceImage.setImageResource(R.drawable.atmo_pro_black);
                        }
                    } else if (GeneralPreferences.getHwVersion() == 3) {
                        if (TextUtils.equals(fw.mColor, "black")) {
                            deviceImage.setImageResource(R.drawable.atmo_plus_black);
                        } else {
                            deviceImage.setImageResource(R.drawable.atmo_plus_tit);
                        }
                    } else {
                        deviceImage.setImageResource(R.drawable.atmo_plus_tit);
                    }
                }
            });
        }
    }

    /**
     * When DfuService is running or a target is already known, it only shows the connecting status
     * and starts nothing. Otherwise it needs the static address: without one the flow finishes,
     * and with one a fresh download starts.
     */
    private void startFirmwareLookup() {
        if (isDfuServiceRunning() || targetFirmware != null) {
            showStatusResource(R.string.label_connecting_to_lorlavia);
        } else {
            // Without a device address the flow can't go on
            if (deviceAddress == null) {
                finishFlow();
            } else {
                new DownloadTask().execute();
            }
        }
    }

    /**
     * Clearing targetFirmware here makes the next startFirmwareLookup download again.
     */
    private synchronized void resetState() {
        updatingBootloader = false;
        bootloaderDone = true;
        verifying = false;
        targetFirmware = null;
        previousFwVersion = null;
    }

    private static String fileNameFromUrl(String url) {
        if (url == null) {
            return "firmware.hex";
        } else {
            String fileName = null;
            int index = url.lastIndexOf('/');
            if (index > 0) {
                fileName = url.substring(index);
            }
            if (TextUtils.isEmpty(fileName)) {
                fileName = "firmware.hex";
            }
            return fileName;
        }
    }

    /**
     * Matches running services by DfuService's class name. Both onCreate and startFirmwareLookup
     * use it to avoid resetting or restarting an update already in progress.
     */
    public static boolean isDfuServiceRunning() {
        ActivityManager manager = (ActivityManager) TheApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Packs the arguments that onCreate reads back. The address is copied into the static field
     * only when no DFU is running.
     */
    public static FirmwareUpdateFragment newInstance(String address, boolean recoveryMode, int hwVersion) {
        FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS, address);
        args.putBoolean(ARG_RECOVERY_MODE, recoveryMode);
        args.putInt(ARG_HW, hwVersion);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns the retry button into a finish button that ends the flow.
     */
    private void showUpdateSuccess() {
        showStatusResource(R.string.label_updated);
        progressBar.setVisibility(View.GONE);
        retryButton.setText(TheApp.getAppContext().getResources().getString(R.string.label_finish));
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(finishListener);
    }

    /**
     * Hides the progress bar and stops the search. The retry handler clears all static state, so
     * retrying repeats the whole lookup and download rather than resuming.
     */
    public void showError(String error) {
        errorShown = true;
        // Posted like setStatusText, so a status posted earlier (before the view was attached)
        // cannot overwrite the error.
        statusText.post(new Runnable() {
            @Override
            public void run() {
                statusText.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.pinkish_red));
                statusText.setText(error);
            }
        });
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorShown = false;
                resetState();
                resetProgress();
                startFirmwareLookup();
            }
        });
        progressBar.setVisibility(View.GONE);
        stopSearch();
    }

    @Override
    protected synchronized boolean onDeviceFound(ExtendedUpdateDataHolder extendedUpdateDataHolder) {
        // Works on a local copy of the static address.
        String address = deviceAddress;
        // Compares only the first 15 characters of the address, so for "AA:BB:CC:DD:EE:FF" the
        // scanned MAC need only start with "AA:BB:CC:DD:EE:" and the last octet may differ. The
        // stored address must be at least 15 characters long, or substring throws.
        if (isSearching() && address != null && extendedUpdateDataHolder != null && extendedUpdateDataHolder.getMac().startsWith(address.substring(0, 15))) {
            AppLog.logDebug(8192, "onDeviceFound: " + address + ", " + extendedUpdateDataHolder.getName());
            // Stop searching
            stopSearch();
            // Any advertised name containing "dfu", in any case, is taken to mean the device is
            // already in DFU mode.
            if (extendedUpdateDataHolder.getName().toLowerCase().contains("dfu")) {
                // Device is still in DFU. Start updating
                startDfuForDevice(extendedUpdateDataHolder.getMac());
            } else {
                // While verifying, only a mismatch is handled here; on a match, validateVersion
                // has already shown success.
                if (verifying) {
                    if (!validateVersion(extendedUpdateDataHolder.getFwVer())) {
                        showErrorResource(R.string.error_message_version);
                    }
                } else {
                    // Switch to bootloader
                    Activity activity = getActivity();
                    if (activity != null) {
                        ((UpdateDeviceActivity) activity).switchToBootloader();
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posted so callers on any thread can reset the bar. showStatusResource posts the text once
     * more.
     */
    public void showPreparingStatus(int textId) {
        statusText.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(0);
                showStatusResource(textId);
            }
        });
    }

    @Override
    protected synchronized boolean onDeviceMatchedByName(String deviceName, String address) {
        // Any non-null name counts as a match while searching; the name is not otherwise checked.
        if (isSearching() && deviceName != null) {
            // Stop searching
            stopSearch();
            startDfuForDevice(address);
            return true;
        } else {
            return false;
        }
    }


    /**
     * The parameter shadows the static deviceAddress. The address used is the scanned one, which
     * may differ from the stored address in its last octet.
     */
    public void startDfuForDevice(String deviceAddress) {
        AppLog.logDebug(8192, "it is DFU device!");
        showPreparingStatus(R.string.label_preparing);
        startDfuUpdate(deviceAddress);
    }

    /**
     * Does nothing when no target firmware has been chosen or the fragment is detached.
     */
    public void startDfuUpdate(String address) {
        AppLog.logDebug(8192, "startDFUUpdate() " + address);
        FirmwareVersion fw = targetFirmware;
        if (fw == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        new DfuStartTask(address, fw).execute();
    }

    /**
     * Each update also runs resetProgress, which hides the retry button and makes the bar
     * determinate again, and writes the percentage into the status label.
     */
    public void updateProgress(final int progress) {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                resetProgress();
                setStatusText(TheApp.getAppContext().getString(R.string.label_fw_completed, progress));
                progressBar.setProgress(progress);
            }
        });
    }


    public void setIndeterminate(final boolean indeterminate) {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(indeterminate);
            }
        });
    }

    @Override
    protected void onServiceStopped() {
        UpdateDeviceActivity activity = (UpdateDeviceActivity) getActivity();
        if (activity != null) {
            activity.onScanStopped();
        }
    }

    @Override
    protected void onDeviceConnected() {

    }

    @Override
    protected void onDeviceDisconnected() {

    }

    @Override
    protected boolean isConnectionRequired() {
        return false;
    }

    @Override
    public void onDialogPositive(int requestCode, Object object) {

    }

    @Override
    public void onDialogNegative(int requestCode, Object object) {

    }

    @Override
    protected boolean isAutoReconnectEnabled() {
        return false;
    }

    /**
     * The comparison ignores case, so "1.2.a" on the device matches "1.2.A" as the target. On a
     * match it saves the target as the current firmware, clears the pending new firmware, shows
     * success and logs completion. A null target, device version or target version string returns
     * false.
     */
    public boolean validateVersion(String deviceVersion) {
        AppLog.logDebug(8192, "new version " + deviceVersion);

        if (targetFirmware != null && deviceVersion != null) {
            AppLog.logDebug(8192, "sFirmwareVersion " + targetFirmware.mVerStr);

            AppLog.logDebug(8192, "validate " + TextUtils.equals(deviceVersion.toUpperCase(), targetFirmware.mVerStr.toUpperCase()));
        }

        if (targetFirmware != null && deviceVersion != null && targetFirmware.mVerStr != null && TextUtils.equals(deviceVersion.toUpperCase(), targetFirmware.mVerStr.toUpperCase())) {
            // Save current FW version to settings
            GeneralPreferences.setCurrentFwVer(targetFirmware.mVerStr);
            GeneralPreferences.setCurrentFirmware(targetFirmware);
            GeneralPreferences.setNewFirmware(null);
            showUpdateSuccess();
            if (null != previousFwVersion) {
                AnalyticsEvents.logUpdateCompleted(previousFwVersion, targetFirmware.mVerStr, deviceAddress);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only on a fresh start; after recreation, the static state and the running service
        // carry the flow on.
        if (savedInstanceState == null) {
            startFirmwareLookup();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String address = getArguments().getString(ARG_ADDRESS);
        // The address and state are replaced only when no DFU is running, so recreating the
        // fragment mid-update keeps the static progress.
        if (address != null && !isDfuServiceRunning()) {
            deviceAddress = address;
            resetState();
        }
        recoveryMode = getArguments().getBoolean(ARG_RECOVERY_MODE);
        hwVersion = getArguments().getInt(ARG_HW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);

        statusText = view.findViewById(R.id.status);
        progressBar = view.findViewById(R.id.progress);
        hintText = view.findViewById(R.id.text);
        hintText.setText(TheApp.getAppContext().getResources().getString(R.string.label_fw_hint));
        retryButton = view.findViewById(R.id.btn_retry);
        deviceImage = view.findViewById(R.id.image_lorlavia);
        // Shows the installed firmware's image until DownloadTask picks a target and replaces it.
        updateDeviceImage(GeneralPreferences.getCurrentFirmware());
        return view;
    }

    // Android M permission check
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every requested permission must be granted. An empty grantResults array leaves granted
        // true, so the lookup starts.
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION: {
                boolean granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    startFirmwareLookup();
                } else {
                    Toast.makeText(getActivity(), TheApp.getAppContext().getResources().getString(R.string.error_permissions), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    public boolean isErrorShown() {
        return errorShown;
    }

    /**
     * The error is shown before the state is cleared, and the retry handler clears the state
     * again.
     */
    public void onDfuAborted() {
        showErrorResource(R.string.label_error_dfu_aborted);
        resetState();
    }

    /**
     * Called once per finished DFU run. After the bootloader it marks the bootloader done and
     * searches again so the application can be sent. After the application it switches to
     * verifying and searches again after 5000 ms, so onDeviceFound can read the new version.
     */
    public void onBootloaderDone() {
        if (updatingBootloader) {
            updatingBootloader = false;
            bootloaderDone = true;
            showStatusResource(R.string.label_dfu_updating_application);
            progressBar.setProgress(0);

            restartSearch();
        } else {
            verifying = true;
            showStatusResource(R.string.label_dfu_verifying);
            retryButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartSearch();
                }
            }, 5000);
        }
    }

    /**
     * Stops before starting so a search already running is restarted rather than left as it is.
     */
    public void restartSearch() {
        AppLog.logDebug(8192, "searchDevice()");
        stopSearch();
        startSearch();
    }

    /**
     * This is the only place bootloaderDone becomes false, which enables the bootloader branch in
     * the next DfuStartTask.
     */
    public void clearBootloaderDone() {
        bootloaderDone = false;
    }

    public void showErrorResource(int textId) {
        showError(TheApp.getAppContext().getString(textId));
    }

    /**
     * Builds and starts the DfuService request off the UI thread, because it sleeps before
     * starting.
     */
    private class DfuStartTask extends AsyncTask<Void, Void, Void> {
        private final String deviceAddress;
        private final FirmwareVersion firmwareVersion;

        public DfuStartTask(String deviceAddress, FirmwareVersion firmwareVersion) {
            this.deviceAddress = deviceAddress;
            this.firmwareVersion = firmwareVersion;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String fileName;
            int fileType;
            // The bootloader goes first only when its URL is non-empty and bootloaderDone is
            // false; otherwise the application image is sent.
            if (!TextUtils.isEmpty(firmwareVersion.mUrlBootloader) && !bootloaderDone) {
                // Update bootloader first
                updatingBootloader = true;
                showStatusResource(R.string.label_dfu_updating_bootloader);
                fileName = fileNameFromUrl(firmwareVersion.mUrlBootloader);
                fileType = DfuBaseService.TYPE_BOOTLOADER;
            } else {
                showStatusResource(R.string.label_dfu_updating_application);
                fileName = fileNameFromUrl(firmwareVersion.mUrl);
                fileType = DfuBaseService.TYPE_APPLICATION;
            }
            try {
                // Waits 5000 ms before starting; an interrupt just ends the wait early.
                Thread.sleep(5000);
            } catch (InterruptedException ignore) {
            }
            // Uses the same name DownloadTask saved the file under, derived through
            // fileNameFromUrl from the same URL.
            File firmwareFile = new File(TheApp.getAppContext().getFilesDir(), fileName);
            String filePath = firmwareFile.getPath();
            AppLog.logDebug(8192, "path = " + filePath);

            // Android O and later require a notification channel before the library's foreground
            // service can post notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DfuServiceInitiator.createDfuNotificationChannel(TheApp.getAppContext());
            }

            DfuServiceInitiator dfuInitiator = new DfuServiceInitiator(deviceAddress)
                    .setDeviceName("Lorlavia")
                    .setKeepBond(false)
                    .setForceDfu(false)
                    .setNumberOfRetries(3)
                    .setDisableNotification(false)
                    .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    .setPacketsReceiptNotificationsValue(DfuServiceInitiator.DEFAULT_PRN_VALUE)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(false);
            // A ".zip" name goes through setZip and fileType is ignored; any other name is sent as
            // a bin or hex of the chosen type.
            if (fileName.endsWith(".zip")) {
                dfuInitiator.setZip(Uri.fromFile(firmwareFile));
            } else {
                dfuInitiator.setBinOrHex(fileType, filePath);
            }
            dfuInitiator.start(TheApp.getAppContext(), DfuService.class);
            return null;
        }
    }

    /**
     * Asks FirmwareFetchCommand for firmware data in the background, chooses the target and
     * downloads its files, reporting percentages to the progress bar.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        /** File download */
        private boolean downloadFile(String fileUrl) {
            InputStream is = null;
            OutputStream fos = null;
            HttpURLConnection connection = null;
            File file;
            try {
                file = new File(TheApp.getAppContext().getFilesDir(), fileNameFromUrl(fileUrl));
                // Deletes an old copy first, so the readability check at the end does not pass on
                // a stale file.
                if (file.exists()) {
                    file.delete();
                }
                URL url = new URL(fileUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save the error message
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                    // Follows one redirect through the Location header. If that header is missing,
                    // new URL throws, and the exception handler below returns false.
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    url = new URL(location);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                    connection.disconnect();
                    return false;
                    }
                }
                // The length is -1 when the server does not send it, and progress is then not
                // published.
                int fileLength = connection.getContentLength();

                is = connection.getInputStream();

                fos = new FileOutputStream(file);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = is.read(data)) != -1) {
                    // Cancelling stops the copy and returns false.
                    if (isCancelled()) {
                        is.close();
                        return false;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                    {
                        // For example, 2048 of 8192 bytes publishes 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    fos.write(data, 0, count);
                }
            } catch (Exception ex) {
                // Any failure, including an I/O error in the middle of the copy, returns false;
                // the finally block still closes the streams and disconnects.
                return false;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Success depends on the file existing and being readable, not on how many bytes
            // arrived.
            return file.exists() && file.canRead();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // An ExceptionWithErrorCode from the fetch is dropped and leaves response null, which
            // fails the download.
            FirmwareFetchCommand firmwareFetchCommand = new FirmwareFetchCommand(recoveryMode);
            Firmware response = null;
            try {
                response = firmwareFetchCommand.call();
            } catch (ExceptionWithErrorCode exceptionWithErrorCode) {
            }

            if (response == null) {
                return false;
            }
            FirmwareVersion fw = null;
            // Recovery mode picks a firmware entry by the hwVersion argument. A hardware value
            // other than 1 to 4, or a missing entry, leaves fw null and the task fails.
            if (recoveryMode) {
                if (response.mFirmwares != null) {
                    switch (hwVersion) {
                        case 1:
                            fw = response.mFirmwares.get("recovery_hw_1.0");
                            break;
                        case 2:
                            fw = response.mFirmwares.get("recovery_hw_1.3");
                            break;
                        case 3:
                            fw = response.mFirmwares.get("recovery_hw_plus");
                            break;
                        case 4:
                            fw = response.mFirmwares.get("recovery_hw_pro");
                            break;
                    }
                }
            } else {
                fw = response.mNewFirmware;
            }
            if (fw == null) {
                return false;
            }
            // The previous version is read before the target is set, so the analytics events get
            // the old and new versions.
            previousFwVersion = GeneralPreferences.getCurrentFwVer() ;
            targetFirmware = fw;
            updateDeviceImage(targetFirmware);
            FirmwareVersion storedFw = GeneralPreferences.getCurrentFirmware();
            // Bootloader versions are compared as hex numbers. For example, stored "0A" (10)
            // against target "10" (16) downloads the bootloader and then the application. An equal
            // or higher stored version, or a parse error, downloads the application only.
            if (storedFw != null && !TextUtils.isEmpty(fw.mUrlBootloader) && storedFw.mBootVer != null && fw.mBootVer != null) {
                // There's separate bootloader binary. Check its version and update if needed
                // It must be done first
                try {
                    int storedBootVersion = Integer.parseInt(storedFw.mBootVer, 16);
                    int targetBootVersion = Integer.parseInt(fw.mBootVer, 16);
                    if (storedBootVersion < targetBootVersion) {
                        // && stops early, so the application is not fetched if the bootloader
                        // download fails.
                        return downloadFile(fw.mUrlBootloader) && downloadFile(fw.mUrl);
                    }
                } catch (Exception ignore) {
                }

                return downloadFile(fw.mUrl);
            } else if (!TextUtils.isEmpty(fw.mUrlBootloader)) {
                // Bootloader version can't be compared. Download it first
                return downloadFile(fw.mUrlBootloader) && downloadFile(fw.mUrl);
            } else {
                // Download destination file
                return downloadFile(fw.mUrl);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with the percentage published by downloadFile.
            progressBar.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            showStatusResource(R.string.label_fw_update_downloading);
            resetProgress();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Analytics is logged only when both versions are known. The switch to the bootloader
            // is what later brings the device into onDeviceFound.
            if (result) {
                if (null != targetFirmware && null != previousFwVersion) {
                    AnalyticsEvents.logUpdateStart(previousFwVersion, targetFirmware.mVerStr, deviceAddress);
                }
                Activity activity = getActivity();
                if (activity != null) {
                    // Switch to bootloader
                    ((UpdateDeviceActivity) activity).switchToBootloader();
                }
            } else {
                showErrorResource(R.string.label_fw_error_cannot_download);
            }
        }
    }
}
