/*
 * Shows a reminder notification for the "days" count from the work input, defaulting to 0, and
 * when that count is 3 queues one more reminder job with the value 2.
 */
package com.lorlavia.app.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lorlavia.app.utils.NotificationHelper
import com.lorlavia.app.utils.WorkScheduler

class ReminderWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        val counter = inputData.getInt("days",0)

        NotificationHelper.showReminderNotification(counter)

        if(counter == 3){
            WorkScheduler.scheduleReminderJob(2)
        }

        return Result.success()
    }
}
