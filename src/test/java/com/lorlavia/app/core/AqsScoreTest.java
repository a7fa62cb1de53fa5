package com.lorlavia.app.core;

import static org.junit.Assert.assertEquals;

import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.ble.AqiCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device score (AQS, 100 = clean) of a reading: the worst of its VOC and PM scores. */
@RunWith(RobolectricTestRunner.class)
public class AqsScoreTest {

    @Test
    public void scoreIsTheWorstComponentAndMissingPmDoesNotCount() {
        // VOC 0.5 ppm sits on the edge between the first two VOC curves: 70 from either side
        ExtendedUpdateDataHolder reading = new ExtendedUpdateDataHolder(0.5f, 21f, 40, 1000L, 1013f);
        assertEquals(70, AqiCalculator.calculateAqs(reading));

        // PM2.5 at its second limit (35) is worth 60 and now decides; PM1/PM10 missing (-1000)
        reading.setPm(-1000, 35, -1000);
        assertEquals(60, AqiCalculator.calculateAqs(reading));

        // past the last PM10 limit the score bottoms out at 0
        assertEquals(0, AqiCalculator.calculateAqs(0f, 5, 5, 1000));
        // VOC 2 ppm: both curves give 44
        assertEquals(44, AqiCalculator.calculateAqs(2f, -1000, -1000, -1000));
    }
}
