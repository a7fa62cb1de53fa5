/*
 * Static helpers that turn raw advertisement bytes into readings, apply the user's calibration
 * offsets from GeneralPreferences, and choose an AQI calculator by the stored AQI mode. The AQI
 * path runs from calculateAqiFromHolder to calculateAqi to getAqiCalculator. The mode read there
 * must agree with usesThreeHourAverages, because modes 5 and 9 are the only ones given the 3-hour
 * averages. parseExtendedHolder wraps the inherited parseScanResult output in an
 * ExtendedUpdateDataHolder, and byte temperature decoding relies on MediaUtils.bytesToHex.
 */
package com.lorlavia.app.utils;

import com.lorlavia.app.aqi.AqiNoxCalculator;
import com.lorlavia.app.aqi.AqiCoCalculator;
import com.lorlavia.app.aqi.AqiH2sCalculator;
import com.lorlavia.app.aqi.AqiNo2Calculator;
import com.lorlavia.app.aqi.AqiOzoneCalculator;
import com.lorlavia.app.aqi.AqiPmCalculator;
import com.lorlavia.app.aqi.AqiPm25Calculator;
import com.lorlavia.app.aqi.AqiResult;
import com.lorlavia.app.aqi.AqiScaleCalculator;
import com.lorlavia.app.aqi.AqiSo2Calculator;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.ble.AqiCalculator;
import com.lorlavia.ble.UpdateDataHolder;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class AqiUtils extends com.lorlavia.ble.AqiCalculator
{
	public static float parseBatteryLevel (byte [] battery)
	{
		// parseRawValue is inherited; its result is scaled by 1/100 and negatives are clamped to
		// 0, so a raw 350 gives 3.5 and a raw -20 gives 0.
		float level = parseRawValue (battery);
		level /= 100f;
		if (level < 0)
		{
			level = 0;
		}
		return level;
	}

	public static float parseTemperature (byte [] temp)
	{
		String tempHex = MediaUtils.bytesToHex (temp);
		// Parsing the hex text as an int and casting to short reads the bytes as big-endian signed
		// 16-bit: {0xFF, 0x38} gives "ff38" = 65336, which wraps to -200 and is returned as -2.0.
		// Only the low 16 bits survive the cast.
		short countedTemp = (short) Integer.parseInt (tempHex, 16);
		return countedTemp / 100f;
	}

	/** V2/V3 fine temperature: signed 16-bit hundredths of a degree. */
	public static float parseTwoByteTemperature (byte [] temp)
	{
		return parseTemperature (temp);
	}

	/** One-byte temperature: signed whole degrees; -128 marks no reading. */
	public static float parseTemperature (byte temp)
	{
		return byteToFloat (temp);
	}
	
	public static boolean usesThreeHourAverages()
	{
		boolean result = false;
		int aqiMode = GeneralPreferences.getAqiMode();
		// These must stay the same as the getAqiCalculator cases that pass the 3-hour averages.
		if (aqiMode == 5 || aqiMode == 9)
		{
			result = true;
		}
		return result;
	}
	
	public static float calculateAqi(float pm25avg24h, float pm10avg24h, float pm25avg3h, float pm10avg3h)
	{
		float result = 0;
		AqiResult aqi = getAqiCalculator(pm25avg24h, pm10avg24h, pm25avg3h, pm10avg3h);
		// A mode with no matching case yields null, so the returned AQI is 0.
		if (aqi != null)
		{
			result = aqi.getAqi();
		}
		return result;
	}
	
	public static float calculateAqiFromHolder(ExtendedUpdateDataHolder data)
	{
		return calculateAqi(data.getPm25avg24h(), data.getPm10avg24h(), data.getPm25avg3h(), data.getPm10avg3h());
	}
	
	public static AqiResult getAqiCalculator(float pm25avg24h, float pm10avg24h, float pm25avg3h, float pm10avg3h)
	{
		AqiResult result = null;
		int aqiMode = GeneralPreferences.getAqiMode();
		// Each calculator gets a pm2.5 value and then a pm10 value; modes 5 and 9 use the 3-hour
		// pair, the other listed modes use the 24-hour pair, and any mode outside 1-10 returns
		// null.
		switch (aqiMode)
		{
		case 1:
			result = AqiPm25Calculator.calculate(pm25avg24h, pm10avg24h);
			break;
		case 2:
			result = AqiOzoneCalculator.calculate(pm25avg24h, pm10avg24h);
			break;
		case 3:
			result = com.lorlavia.app.aqi.AqiCalculator.calculate(pm25avg24h, pm10avg24h);
			break;
		case 4:
			result = AqiPmCalculator.calculate(pm25avg24h, pm10avg24h);
			break;
		case 5:
			result = AqiNoxCalculator.calculate(pm25avg3h, pm10avg3h);
			break;
		case 6:
			result = AqiCoCalculator.calculate(pm25avg24h, pm10avg24h);
			break;
		case 7:
			result = AqiH2sCalculator.calculate(pm25avg24h, pm10avg24h);
			break;
		case 8:
			result = AqiScaleCalculator.calculate(pm25avg24h, pm10avg24h);
			break;
		case 9:
			result = AqiNo2Calculator.calculate(pm25avg3h, pm10avg3h);
			break;
		case 10:
			result = AqiSo2Calculator.calculate(pm25avg24h, pm10avg24h);
			break;
		default:
			break;
		}
		return result;
	}


    public static float applyHumidityOffset(float humidity)
    {
        float calibration = GeneralPreferences.getHumCalibration();
        humidity += calibration;
        // Calibrated humidity is held within 0-100, so 97 with a +5 offset becomes 100.
        if (humidity > 100)
        {
            humidity = 100;
        }
        else if (humidity < 0)
        {
            humidity = 0;
        }
        return humidity;
    }

    public static float applyTemperatureOffset (float temperature)
    {
        float calibration = GeneralPreferences.getTempCalibration();
        // Unlike humidity, the temperature and pressure offsets are not clamped.
        temperature += calibration;
        return temperature;
    }

    public static float applyPressureOffset (float pressure)
    {
        float calibration = GeneralPreferences.getPressureCalibration();
        pressure += calibration;
        return pressure;
    }

    public static ExtendedUpdateDataHolder parseExtendedHolder (ScanResult result)
	{
		UpdateDataHolder holder = parseScanResult (result);
		if (holder == null)
		{
			// A null result from parseScanResult is passed on unchanged.
			return null;
		}
        ExtendedUpdateDataHolder extendedUpdateDataHolder = new ExtendedUpdateDataHolder(holder);
        if (extendedUpdateDataHolder.isHw3() || extendedUpdateDataHolder.isHw4()) {
            // Sets bit 0x40 of the info value for hw3 or hw4 holders and keeps the other bits.
            extendedUpdateDataHolder.setInfo(extendedUpdateDataHolder.getInfo().getValue() | 0x40);
        }
		return extendedUpdateDataHolder;
	}

	public static float byteToFloat (byte value)
	{
		return (float) value;
	}
	
	public static int toUnsignedCapped100 (byte value)
	{
		// Masking reads the byte as unsigned 0-255 before the cap, so (byte) 0xC8 is 200 and is
		// returned as 100.
		int result = value & 0xff;
		if (result > 100) return 100;
		return result;
	}
}
