/*
 * Sends a device report with method 1 to api/v2/stats as a JSON body built in the constructor: MAC
 * without colons, upper-cased firmware version, adc and voc, the trimmed last constant, device
 * info, and an optional email, raw error text and comment. Because the body is set up front,
 * ApiRequest.call() does not rebuild it from params.
 */
package com.lorlavia.app.request;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.data.EmptyResponse;
import com.lorlavia.app.data.ServerResponse;
import com.lorlavia.app.storage.GeneralPreferences;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads client data to the server
 */
public class StatsRequest extends ApiRequest<EmptyResponse> {

	public StatsRequest(int adc, float voc, String err, String comment) {
		super("api/v2/stats");

		setMethod(1);

		try {
			JSONObject object = new JSONObject();
			// Needs a stored MAC: a null one throws NullPointerException out of the constructor,
			// which only catches JSONException.
			object.put("mac", GeneralPreferences.getDeviceMac().replaceAll(":", ""));
			if (GeneralPreferences.getCurrentFwVer() != null) {
				object.put("sw_ver", GeneralPreferences.getCurrentFwVer().toUpperCase());
			}
			// Numbers are sent as JSON strings, so adc 512 becomes "512" and voc 0.25f becomes
			// "0.25".
			object.put("adc", String.valueOf(adc));
			object.put("voc", String.valueOf(voc));
			String lastConst = GeneralPreferences.getLastConst();
			if (lastConst != null) {
				// Surrounding whitespace is trimmed off the stored constant before it is sent.
				object.put("const", lastConst.trim());
			}
			object.put("device", TheApp.getDeviceInfo());

			String email = GeneralPreferences.getEmail();
			if (email != null) {
				object.put("email", email);
			}
			// Null arguments are left out, so the server sees an absent key rather than a JSON
			// null.
			if (err != null) {
				object.put("raw", err);
			}
			if (comment != null) {
				object.put("comment", comment);
			}

			setBody(object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
    protected ServerResponse<EmptyResponse> parseServerResponse(final InputStreamReader inputStream) {
        return gson.fromJson(inputStream, new TypeToken<ServerResponse<EmptyResponse>>(){}.getType());
    }

	@Override
	protected boolean allowsCache() {
		return true;
	}

	@Override
	protected String getBaseUrl() {
		return new String("ht") + "tps://mf.sensorhub" + new String(".exa") + "mple/";
	}

}
