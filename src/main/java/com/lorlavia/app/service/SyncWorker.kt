/*
 * A WorkManager job whose only work is to start SyncService with the recurrent find-device action.
 */
package com.lorlavia.app.service

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lorlavia.app.TheApp

class SyncWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        val intent: Intent = Intent(TheApp.getAppContext(), SyncService::class.java)
        intent.action = "com.lorlavia.app.service.JOB_FIND_DEVICE_RECURRENT"
        try {
            // From Android 8 on, a service started while the app may be in the background has to
            // be started with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TheApp.getAppContext().startForegroundService(intent)
            } else {
                TheApp.getAppContext().startService(intent)
            }
        } catch (ex: Exception) {
            // Any exception while starting the service makes WorkManager run this job again later
            // instead of marking it failed.
            return Result.retry()
        }
        return Result.success()
    }
}
