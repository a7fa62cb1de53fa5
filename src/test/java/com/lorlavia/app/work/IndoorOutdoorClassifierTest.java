package com.lorlavia.app.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.ml.custom.FirebaseModelOutputs;
import com.lorlavia.app.ml.IndoorOutdoorClassifier;
import com.lorlavia.app.service.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndoorOutdoorClassifierTest {

    /** The app's start sets up the bundled model (no remote model is downloaded) once its main-thread listeners ran. */
    private static float[] classify(float accuracy, float moved, int satellites) {
        shadowOf(Looper.getMainLooper()).idle();
        SyncService.currentActivityType = -1;
        float[] reading = SyncService.createStatData(accuracy, moved, satellites).getDataDorPrediction();
        FirebaseModelOutputs[] out = new FirebaseModelOutputs[1];
        IndoorOutdoorClassifier.INSTANCE.runInference(reading, o -> out[0] = o);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(out[0]);
        return IndoorOutdoorClassifier.INSTANCE.getScores(out[0]);
    }

    private static int best(float[] scores) {
        int best = 0;
        for (int i = 1; i < scores.length; i++) if (scores[i] > scores[best]) best = i;
        return best;
    }

    @Test
    public void readingWithManySatellitesAndSharpFixIsOutdoor() {
        float[] scores = classify(5f, 0f, 10);
        assertEquals(3, scores.length);
        assertEquals(1f, scores[0] + scores[1] + scores[2], 1e-5f);
        assertEquals(1, best(scores));
        assertTrue(scores[1] > 0.99f);
    }

    @Test
    public void readingWithoutSatellitesAndAPoorFixIsIndoor() {
        float[] scores = classify(50f, 0f, 0);
        assertEquals(0, best(scores));
    }
}
