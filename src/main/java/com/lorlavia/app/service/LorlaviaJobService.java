/*
 * Runs scheduled JobDispatcher jobs and routes them by tag. The recurring find-device job is
 * dropped while a scan is active. The bitmap job downloads an image on a background thread and
 * then shows a support notification built from the job extras. Every other tag, and find-device
 * when no scan is running, is handed to SyncService with the tag as the intent action. Only the
 * bitmap job returns true, because it finishes later: its task calls jobFinished once the download
 * ends.
 */
package com.lorlavia.app.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.image.SyncBitmapLoader;
import com.lorlavia.app.ui.ScanState;
import com.lorlavia.app.utils.Logger;
import com.lorlavia.app.utils.NotificationHelper;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.lang.ref.WeakReference;

public class LorlaviaJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        Logger.logDebug(8192, "onStartJob " + jobParams.getTag());
        // While ScanState.isActive is set, returning false ends this run without starting
        // SyncService.
        if(TextUtils.equals(jobParams.getTag(), "com.lorlavia.app.service.JOB_FIND_DEVICE_RECURRENT")) {
            if(ScanState.isActive)
                return false;
        } else if(TextUtils.equals(jobParams.getTag(), "com.lorlavia.app.service.JOB_GET_BITMAP")) {
            new BitmapNotificationTask(this, jobParams).execute();
            // true keeps the job open until BitmapNotificationTask calls jobFinished.
            return true;
        }

        Intent service = new Intent(TheApp.getAppContext(), SyncService.class);
        // SyncService gets the job tag as its action, so it can tell which job fired.
        service.setAction(jobParams.getTag());
        // Any failure to start the service is ignored, and the job is still reported finished.
        try {
            // On Android O and later, a service started from the background must be started as a
            // foreground service.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                TheApp.getAppContext().startForegroundService(service);
            else
                TheApp.getAppContext().startService(service);
        } catch (Exception ignore) {}

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        // false asks the dispatcher not to reschedule an interrupted job.
        return false;
    }


    /**
     * Static, and holds the service only weakly, so a running download does not keep the service
     * alive.
     */
    private static class BitmapNotificationTask extends AsyncTask<Void, Void, Bitmap> {

        private WeakReference<JobService> serviceRef;
        private JobParameters jobParams;
        private SyncBitmapLoader imageFetcher;

        BitmapNotificationTask(JobService service, JobParameters jobParams) {
            serviceRef = new WeakReference<>(service);
            this.jobParams = jobParams;
        }

        @Override
        protected void onPreExecute() {
            // Created on the main thread before doInBackground uses it.
            imageFetcher = new SyncBitmapLoader();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return loadBitmap(voids);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            deliverResult(result);
        }

        /**
         * Takes the image location from the "image_url" extra. Missing extras or any Throwable
         * during the load give a null bitmap instead of failing the task.
         */
        protected Bitmap loadBitmap(Void... voids) {
            Bundle payload = jobParams.getExtras();
            if (payload != null) {
                try {
                    return imageFetcher.load(payload.getString("image_url"));
                } catch (Throwable t) {
                    // a failed download shows the notification without an image
                }
            }
            return null;
        }

        /**
         * Runs on the main thread. It marks the job done without rescheduling, then shows the
         * notification whenever extras exist, even if the service is gone or the bitmap is null.
         */
        protected void deliverResult(Bitmap result) {
            WeakReference<JobService> ref = serviceRef;
            if (ref != null) {
                JobService service = ref.get();
                if (service != null) {
                    service.jobFinished(jobParams, false);
                }
            }
            Bundle payload = jobParams.getExtras();
            if (payload != null) NotificationHelper.showSupportNotification(
                    payload.getString("title"),
                    payload.getString("message"),
                    payload.getString("url"),
                    result
            );
        }
    }
}
