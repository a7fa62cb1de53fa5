package com.lorlavia.app.core;

import static org.junit.Assert.assertEquals;

import com.lorlavia.app.utils.AqiUtils;
import com.lorlavia.ble.AqiCalculator;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The sensor's characteristic values (little-endian fields), cut and read as UartGattCallback does. */
@RunWith(RobolectricTestRunner.class)
public class SensorBytesTest {

    private static byte[] field(byte[] value, int from, int to) {
        byte[] b = Arrays.copyOfRange(value, from, to);
        ArrayUtils.reverse(b);
        return b;
    }

    @Test
    public void climatePacketGivesHumidityPressureAndSignedTemperature() {
        // humidity 200 (unsigned), temperature -3, pressure 101325 Pa, fine temperature 0xff38 = -2.00
        byte[] climate = {(byte) 200, (byte) -3, (byte) 0xcd, (byte) 0x8b, 0x01, 0x00, 0x38, (byte) 0xff};
        assertEquals(200, AqiUtils.parseHumidity(climate[0]));
        assertEquals(-3f, AqiUtils.parseTemperature(climate[1]), 0f);
        assertEquals(1013.25f, AqiUtils.parsePressure(field(climate, 2, 6)), 0.001f);
        assertEquals(-2.00f, AqiUtils.parseTwoByteTemperature(field(climate, 6, 8)), 0.001f);
    }

    @Test
    public void vocAndPmPackets() {
        // V1 VOC arrives little-endian in thousandths: 0x04d2 = 1234 -> 1.234 ppm
        assertEquals(1.234f, AqiCalculator.parseVoc(new byte[]{(byte) 0xd2, 0x04}), 0.0001f);
        // V2/V3 VOC in ten-thousandths once reversed
        assertEquals(0.1234f, AqiCalculator.parseTwoByteVoc(field(new byte[]{(byte) 0xd2, 0x04}, 0, 2)), 0.00001f);
        // 12-byte PM: three 3-byte hundredths; all-ones is the error mark
        byte[] pm = {(byte) 0xd2, 0x04, 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 0, 0, 0, 0};
        assertEquals(12.34f, AqiCalculator.bytesToFloat(field(pm, 0, 3)), 0.001f);
        assertEquals(167772.16f, AqiCalculator.bytesToFloat(field(pm, 3, 6)), 0f);
        // 8-byte PM: whole 2-byte values
        assertEquals(300, AqiCalculator.bytesToInt(field(new byte[]{0x2c, 0x01}, 0, 2)));
    }
}
