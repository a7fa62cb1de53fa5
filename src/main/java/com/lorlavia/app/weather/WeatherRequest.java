package com.lorlavia.app.weather;

import geo.earth.gravity.geoid.egm.grid.GeoidModel;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.data.ServerResponse;
import com.lorlavia.app.data.weather.WeatherResponse;
import com.lorlavia.app.request.ApiRequest;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.Image;
import com.lorlavia.app.utils.Sha1Hasher;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.util.HashMap;

public class WeatherRequest extends ApiRequest<WeatherResponse>
{
	public static GeoidModel geoid = new GeoidModel();

	/**
	 * Loads the geoid grid once per class load; if the asset fails to open, the model stays
	 * unloaded and correctAltitude falls back to the raw altitude.
	 */
	static
	{
		try
		{
			geoid.load(TheApp.getAppContext().getAssets().open("egm180.nor"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public WeatherRequest(double lat, double lon)
	{
		super("weather");
		putParam("lat", lat);
		putParam("lon", lon);
		putParam("lang", TheApp.getAppContext().getResources().getConfiguration().locale.getLanguage());

		setHashHeader();
	}

	// Subtracts the geoid height at the given point; returns the altitude unchanged on failure
	public static double correctAltitude(double lat, double lon, double altitude)
	{
		try
		{
			// The model takes longitude before latitude, the reverse of this method's parameters.
			double geoidHeight = geoid.getGeoidHeight(lon, lat, altitude);
			return altitude - geoidHeight;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return altitude;
		}
	}

	@Override
	protected String getBaseUrl()
	{
		return "https://weather-api.example/";
	}

	/**
	 * The X-Hash header concatenates the codec value with the signing key and is sent on every
	 * weather request.
	 */
	private void setHashHeader()
	{
		HashMap<String, String> map = new HashMap<>();
		Image image = new Image(TheApp.getAppContext());
		map.put("X-Hash", image.getSecondaryCodec() + Sha1Hasher.signKey);
		addHeaders(map);
	}

	/**
	 * Never used for this endpoint: the body is not wrapped in ServerResponse, so unwrapData
	 * parses it directly.
	 */
	@Override
	protected ServerResponse<WeatherResponse> parseServerResponse(InputStreamReader stream)
	{
		return null;
	}

	@Override
	protected WeatherResponse unwrapData(InputStreamReader stream) throws ExceptionWithErrorCode
	{
		try
		{
			return gson.fromJson(stream, new TypeToken<WeatherResponse>() {}.getType());
		}
		catch (Exception e)
		{
			AppLog.logErrorWithThrowable(1024, e);
			throw new ExceptionWithErrorCode(e).setCategory(5);
		}
	}
}
