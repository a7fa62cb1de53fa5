/*
 * Schedules WorkManager jobs and starts or stops Bluetooth LE scans, keeping the shared
 * ScanState.isActive flag in step with scans that started or stopped without error.
 */
package com.lorlavia.app.utils;

import android.os.Bundle;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.service.GetBitmapWorker;
import com.lorlavia.app.service.ReminderWorker;
import com.lorlavia.app.service.SyncWorker;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.ScanState;

import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class WorkScheduler {

    /**
     * Every Bundle value is copied as a string. Bundle.getString returns null for values that are
     * not strings.
     */
    public static void scheduleGetBitmapRequest(Bundle params) {
        Logger.logDebug(8192, "scheduleGetBitmapRequest()");
        androidx.work.Data.Builder builder = new androidx.work.Data.Builder();
        for (String key : params.keySet()){
            builder.putString(key, params.getString(key));
        }
        androidx.work.OneTimeWorkRequest request = new androidx.work.OneTimeWorkRequest.Builder(GetBitmapWorker.class).setInputData(builder.build()).build();
        androidx.work.WorkManager.getInstance(TheApp.getAppContext()).enqueue(request);
    }

    public static void scheduleJob(){
        Logger.logDebug(8192, "scheduleJob()");
        // Cancelling by tag before enqueuing means repeated calls replace the periodic job instead
        // of adding duplicates.
        androidx.work.WorkManager.getInstance(TheApp.getAppContext()).cancelAllWorkByTag("com.lorlavia.app.service.JOB_FIND_DEVICE_RECURRENT");
        int intervalInSeconds = GeneralPreferences.getSyncTime();
        // A sync time of 0 or less leaves no periodic job, which turns syncing off.
        if (intervalInSeconds > 0) {
            androidx.work.PeriodicWorkRequest request = new androidx.work.PeriodicWorkRequest.Builder(SyncWorker.class, intervalInSeconds, TimeUnit.SECONDS)
                    .addTag("com.lorlavia.app.service.JOB_FIND_DEVICE_RECURRENT")
                    .build();
            androidx.work.WorkManager.getInstance(TheApp.getAppContext()).enqueue(request);
        }
    }

    /**
     * Replaces any pending reminder with a single run after the given number of days, which is
     * also passed to the worker as input.
     */
    public static void scheduleReminderJob(int days){
        Logger.logDebug(8192, "scheduleReminderJob(), days = " + days);
        androidx.work.WorkManager.getInstance(TheApp.getAppContext()).cancelAllWorkByTag("com.lorlavia.app.service.JOB_DAYS_REMINDER");
        androidx.work.Data data = new androidx.work.Data.Builder().putInt("days", days).build();
        androidx.work.OneTimeWorkRequest request = new androidx.work.OneTimeWorkRequest.Builder(ReminderWorker.class)
                .setInputData(data)
                .setInitialDelay(days, TimeUnit.DAYS)
                .addTag("com.lorlavia.app.service.JOB_DAYS_REMINDER")
                .build();
        androidx.work.WorkManager.getInstance(TheApp.getAppContext()).enqueue(request);
    }

    public static boolean startScan(ScanCallback callback) {
        boolean success = false;
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(2).build();
        if (scanner != null) {
            try {
                // A null filter list reports every device found. Any exception is swallowed, so
                // the method returns false and ScanState is left unchanged.
                scanner.startScan(null, settings, callback);
                success = true;
                ScanState.isActive = true;
            } catch(Exception e) {
            }
        }
        return success;
    }

    public static void stopScan(ScanCallback callback) {
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        if (scanner != null) {
            try {
                scanner.stopScan(callback);
                // ScanState is cleared only when stopScan does not throw.
                ScanState.isActive = false;
            } catch(Exception e) {
            }
        }
    }

    /**
     * Cancels only the recurring sync job. Pending reminder jobs keep running.
     */
    public static void stopScheduledJobs(){
        Logger.logDebug(8192, "stopSheduleJobs()");
        androidx.work.WorkManager.getInstance(TheApp.getAppContext()).cancelAllWorkByTag("com.lorlavia.app.service.JOB_FIND_DEVICE_RECURRENT");
    }
}
