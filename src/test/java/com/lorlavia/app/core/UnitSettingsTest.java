package com.lorlavia.app.core;

import static org.junit.Assert.assertEquals;

import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.PressureUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings written through GeneralPreferences, read back, and the unit conversions they choose. */
@RunWith(RobolectricTestRunner.class)
public class UnitSettingsTest {

    @Test
    public void pressureUnitSettingConvertsAndNamesTheUnit() {
        assertEquals(0, GeneralPreferences.getPressure());
        assertEquals(1013.25f, PressureUtils.scaleByUnit(1013.25f), 0f);

        GeneralPreferences.setPressure(3);
        assertEquals(3, GeneralPreferences.getPressure());
        assertEquals("mmHg", PressureUtils.getPressureUnitName());
        assertEquals(759.94f, PressureUtils.scaleByUnit(1013.25f), 0.01f);
        // a sea level typed in mmHg is stored in hPa
        assertEquals(1013.25f, PressureUtils.unscaleByUnit(759.9375f), 0.01f);
    }

    @Test
    public void temperatureUnitSettingConvertsCelsius() {
        assertEquals("21.5°C", AirQualityUtils.formatTemperature(21.5, true));

        GeneralPreferences.setUnits(1);
        assertEquals(1, GeneralPreferences.getUnits());
        assertEquals("69.8°F", AirQualityUtils.formatTemperature(21, true));
        assertEquals(69, AirQualityUtils.celsiusToFahrenheit(21));
        assertEquals(100f, AirQualityUtils.fahrenheitToCelsius(212f), 0.001f);
    }

    @Test
    public void demoDeviceReadsBackAsAqiHardware() {
        GeneralPreferences.setAqiMode(2);
        GeneralPreferences.setDeviceMac("demo");
        assertEquals("demo", GeneralPreferences.getDeviceMac());
        assertEquals(4, GeneralPreferences.getHwVersion());
        assertEquals(2, GeneralPreferences.getAqiMode());
    }
}
