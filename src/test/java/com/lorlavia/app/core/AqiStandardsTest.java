package com.lorlavia.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorlavia.app.aqi.AqiResult;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.AqiUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AQI of the PM averages for the standard chosen in the settings, at the edge of its first two bands. */
@RunWith(RobolectricTestRunner.class)
public class AqiStandardsTest {

    @Before
    public void hardwareWithAqi() {
        GeneralPreferences.setCurrentHwVer(4);
    }

    /** mode, PM2.5 at the top of band 0, PM2.5 at the bottom of band 1, their AQI values. */
    private static final float[][] DAILY_EDGES = {
            {1, 12.0f, 12.1f, 50, 51},   // US
            {2, 9, 10, 24, 25},          // Europe
            {3, 35, 36, 3, 4},           // UK
            {4, 35, 36, 50, 51},         // China
            {6, 8, 9, 32, 36},           // Australia
            {7, 15, 16, 50, 51},         // Korea
            {8, 12, 13, 50, 51},         // Singapore
            {10, 30, 31, 50, 51},        // India
    };

    @Test
    public void eachDailyStandardSplitsItsBandsWhereItsScaleDoes() {
        for (float[] row : DAILY_EDGES) {
            int mode = (int) row[0];
            GeneralPreferences.setAqiMode(mode);
            for (int band = 0; band < 2; band++) {
                AqiResult r = AqiUtils.getAqiCalculator(row[1 + band], 0, 500, 500);
                String what = "mode " + mode + " pm2.5 " + row[1 + band];
                assertEquals(what, (int) row[3 + band], r.getAqi());
                assertEquals(what, band, r.getIndex());
                // the level the screens colour and label must be the calculator's
                assertEquals(what, band, AirQualityUtils.getLevelIndex(r.getAqi()));
            }
        }
    }

    @Test
    public void canadaAndHongKongReadTheThreeHourAverages() {
        GeneralPreferences.setAqiMode(5);
        assertEquals(3f, AqiUtils.calculateAqi(500, 500, 73, 0), 0f);
        AqiResult high = AqiUtils.getAqiCalculator(0, 0, 74, 0);
        assertEquals(4, high.getAqi());
        assertEquals(1, high.getIndex());

        GeneralPreferences.setAqiMode(9);
        assertEquals(2f, AqiUtils.calculateAqi(500, 500, 0, 100), 0f);
    }

    @Test
    public void withoutAqiHardwareTheStandardIsTheDeviceScore() {
        GeneralPreferences.setAqiMode(1);
        GeneralPreferences.setCurrentHwVer(3);
        assertEquals(0, GeneralPreferences.getAqiMode());
        assertNull(AqiUtils.getAqiCalculator(40, 40, 40, 40));
        assertEquals(0f, AqiUtils.calculateAqi(40, 40, 40, 40), 0f);
    }
}
