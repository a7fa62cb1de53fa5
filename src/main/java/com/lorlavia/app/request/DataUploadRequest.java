/*
 * Uploads readings with method 1 to api/v1/data as a JSON body built in the constructor, shaped
 * {"mac": ..., "data": [...]}. The MAC is sent exactly as passed, colons included. Because the
 * body is already set, ApiRequest.call() does not build one from the empty params.
 */
package com.lorlavia.app.request;

import com.lorlavia.app.data.EmptyResponse;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.data.ServerResponse;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads client data to the server
 */
public class DataUploadRequest extends ApiRequest<EmptyResponse> {

	public DataUploadRequest(String mac, ArrayList<ExtendedUpdateDataHolder> holderArrayList) {
		super("api/v1/data");

		setMethod(1);

		try {
			JSONObject object = new JSONObject();
			object.put("mac", mac);
			JSONArray jsonArray = new JSONArray();
			for (ExtendedUpdateDataHolder holder : holderArrayList) {
				// One nested array per holder, in list order; an empty list sends "data":[].
				jsonArray.put(holder.getJSONArray());
			}
			object.put("data", jsonArray);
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
		return "https://api.sensorhub.example/";
	}
}
