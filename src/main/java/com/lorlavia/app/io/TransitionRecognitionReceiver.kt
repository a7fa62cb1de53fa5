/*
 * Receives the broadcasts sent through the registrar's pending intent and extracts the transition
 * result. It walks the result's events in order. For each ENTER event of a listed type, it writes
 * that type into the shared SyncService.currentActivityType, so the last ENTER in a batch wins.
 * For example, the batch [WALKING EXIT, STILL ENTER] leaves STILL.
 */
package com.lorlavia.app.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorlavia.app.service.SyncService
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

class TransitionRecognitionReceiver : BroadcastReceiver() {

    lateinit var context: Context

    private fun handleEvent(event: ActivityTransitionEvent) {
        // The when has no else branch, so activity types not listed here are ignored. EXIT events
        // of listed types also change nothing.
        when (event.activityType) {
            DetectedActivity.IN_VEHICLE, DetectedActivity.RUNNING, DetectedActivity.WALKING,
            DetectedActivity.ON_BICYCLE, DetectedActivity.STILL, DetectedActivity.TILTING,
            DetectedActivity.UNKNOWN, DetectedActivity.ON_FOOT,
            ->
                if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                    SyncService.currentActivityType = event.activityType
                }
        }
    }

    fun handleResult(result: ActivityTransitionResult) {
        for (event in result.transitionEvents) {
            handleEvent(event)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The !! throws a NullPointerException if the system delivers a null context.
        this.context = context!!
        // Intents without transition data are skipped before extraction is attempted.
        if (ActivityTransitionResult.hasResult(intent)) {
            val result = ActivityTransitionResult.extractResult(intent!!)
            if (result != null) {
                handleResult(result)
            }
        }
    }
}
