package com.lorlavia.app.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.io.TransitionRecognitionReceiver;
import com.lorlavia.app.service.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityTransitionTest {

    @Test
    public void syncServiceRegistersAndReceivedTransitionsSetTheCurrentActivity() throws Exception {
        SyncService.currentActivityType = -1;
        Robolectric.buildService(SyncService.class).create();
        Context context = TheApp.getAppContext();
        // The registrar's PendingIntent to the receiver exists once the service has started.
        PendingIntent registered = PendingIntent.getBroadcast(context, 0,
                new Intent(context, TransitionRecognitionReceiver.class), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(registered);

        // As Play services delivers them: a walk is entered, then the walk exits and the still
        // state is left; only the ENTER counts.
        Intent fillIn = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Arrays.asList(
                new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 1L),
                new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 2L))),
                fillIn, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        registered.send(context, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DetectedActivity.WALKING, SyncService.currentActivityType);
        assertEquals(DetectedActivity.WALKING, (int) SyncService.createStatData(0f, 0f, 0).getDataDorPrediction()[6]);
    }
}
