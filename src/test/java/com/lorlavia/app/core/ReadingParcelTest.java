package com.lorlavia.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.ble.UpdateDataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A reading as Intents and the history pass it: written to a Parcel and read back. */
@RunWith(RobolectricTestRunner.class)
public class ReadingParcelTest {

    private static ExtendedUpdateDataHolder roundTrip(ExtendedUpdateDataHolder in) {
        Parcel parcel = Parcel.obtain();
        try {
            in.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return (ExtendedUpdateDataHolder) ExtendedUpdateDataHolder.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void fullReadingSurvivesTheParcel() {
        UpdateDataHolder device = new UpdateDataHolder("Sensor", 1700000000L, 0.42f, 21.5f, 45f, 1001.5f,
                UpdateDataHolder.INFO_CHARGING | UpdateDataHolder.INFO_PM_ON, 812, "010203", "raw", 4,
                "AA:BB:CC:DD:EE:FF", -60, 3700f, 87, 0);
        device.setPm(3, 12.5f, 20);
        device.setLat(50.1);
        device.setLon(14.4);
        ExtendedUpdateDataHolder in = new ExtendedUpdateDataHolder(device);
        in.setAltimeter(230f);
        in.setId(7);
        in.setSync(1);

        ExtendedUpdateDataHolder out = roundTrip(in);

        assertEquals("AA:BB:CC:DD:EE:FF", out.getMac());
        assertEquals("010203", out.getFwVer());
        assertEquals(4, out.getHwVer());
        assertEquals(1700000000L, out.getTime());
        assertEquals(0.42f, out.getVOC(), 0f);
        assertEquals(21.5f, out.getTemperature(), 0f);
        assertEquals(1001.5f, out.getPressure(), 0f);
        assertEquals(12.5f, out.getPm25(), 0f);
        assertEquals(14.4, out.getLon(), 0);
        assertTrue(out.isCharging() && out.isPmIsOn());
        assertEquals(3.7f, out.getBatteryVoltage(), 0.0001f);
        assertEquals(87, out.getBattery());
        assertEquals(230f, out.getAltimeter(), 0f);
        assertEquals(7, out.getId());
        assertEquals(1, out.getSync());
    }

    @Test
    public void readingWithoutStatusStaysWithoutStatus() {
        ExtendedUpdateDataHolder out = roundTrip(new ExtendedUpdateDataHolder(0.1f, 20f, 50, 5L, -1000f));
        assertNull(out.getInfo());
        assertEquals(-1000f, out.getPm10(), 0f);
        assertEquals(20f, out.getTemperature(), 0f);
    }
}
