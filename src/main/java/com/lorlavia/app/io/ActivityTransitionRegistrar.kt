/*
 * Calling register stores the context and then builds and submits the transition request, so
 * mContext is always set before registerTransitions reads it. The pending intent targets
 * TransitionRecognitionReceiver, which means each matching transition arrives there as a
 * broadcast. Registration runs asynchronously through a Play services Task. Its outcome goes to
 * two stateless listener objects. The pending intent built during registration is kept in
 * mPendingIntent.
 */
package com.lorlavia.app.io

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

/**
 * Subscribes TransitionRecognitionReceiver to ENTER and EXIT transitions for five activity types.
 */
class ActivityTransitionRegistrar : TransitionBase() {
    private val TAG = ActivityTransitionRegistrar::class.java.simpleName

    /**
     * Assigned only by register. Any read before the first register call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context

    /**
     * Replaced on every registration. Like mContext, reading it before register has run throws.
     */
    lateinit var mPendingIntent: PendingIntent

    /**
     * Builds ten transitions, one ENTER and one EXIT each for STILL, WALKING, ON_BICYCLE,
     * RUNNING and IN_VEHICLE. The receiver acts only on the ENTER ones, but the EXIT ones
     * are still delivered.
     */
    private fun registerTransitions() {
        val transitions: ArrayList<ActivityTransition> = ArrayList()

        transitions.add(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        )

        transitions.add(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build()
        )

        transitions.add(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        )

        transitions.add(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build()
        )

        transitions.add(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        )

        transitions.add(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build()
        )

        transitions.add(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        )

        transitions.add(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build()
        )

        transitions.add(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        )

        transitions.add(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build()
        )

        // Wraps all ten transitions in one request, so a single subscription covers every type and
        // direction.
        val request = ActivityTransitionRequest(transitions)

        // The client is obtained from the context stored by register, which is why register must
        // assign mContext first.
        val client = ActivityRecognition.getClient(mContext)
        val intent = Intent(mContext, TransitionRecognitionReceiver::class.java)
        // The intent and request code are the same on every call, so Android treats repeated
        // registrations as the same PendingIntent rather than creating new ones.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0)
        // This only starts the request. registerTransitions returns before the outcome is known,
        // and the listeners attached below receive it later.
        val task = client.requestActivityTransitionUpdates(request, mPendingIntent)

        // The success listener does nothing; the failure listener logs the error.
        task.addOnSuccessListener(RegisterSuccessListener)

        task.addOnFailureListener(RegisterFailureListener)
    }

    /**
     * A nested object has no access to the instance's TAG, so the log tag is built again from the
     * class name.
     */
    private object RegisterFailureListener : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.e(ActivityTransitionRegistrar::class.java.simpleName, "Transition registration failed", e)
        }
    }

    /**
     * Typed as Void? because the registration Task carries no result value.
     */
    private object RegisterSuccessListener : OnSuccessListener<Void?> {
        override fun onSuccess(v: Void?) {
        }
    }

    /**
     * Each call overwrites the stored context and submits a new registration using it.
     */
    fun register(context: Context) {
        mContext = context
        registerTransitions()
    }
}
