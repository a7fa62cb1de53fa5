/*
 * Runs as a WorkManager job that loads an image from the "image_url" input and shows a support
 * notification with that image and the title, message and url inputs.
 */
package com.lorlavia.app.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lorlavia.app.image.SyncBitmapLoader
import com.lorlavia.app.utils.NotificationHelper

class GetBitmapWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    private val bitmapLoader = SyncBitmapLoader()

    override fun doWork(): Result {
        // Loading blocks the calling thread, which suits this method because WorkManager calls
        // doWork off the main thread.
        val bitmap = bitmapLoader.load(inputData.getString("image_url"))
        NotificationHelper.showSupportNotification(
            inputData.getString("title"),
            inputData.getString("message"),
            inputData.getString("url"),
            bitmap
        )
        return Result.success()
    }
}
