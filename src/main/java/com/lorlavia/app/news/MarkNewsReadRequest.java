package com.lorlavia.app.news;

import com.lorlavia.app.data.EmptyResponse;
import com.lorlavia.app.data.ServerResponse;
import com.lorlavia.app.request.ApiRequest;
import com.lorlavia.app.request.api.BaseRequest;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkNewsReadRequest extends BaseRequest<EmptyResponse>
{
	/**
	 * Marks a single item read by sending its id under the "id" key.
	 */
	public MarkNewsReadRequest(String url, long newsId)
    {
        super("news/read", url);
	    setMethod(1);

        // A JSON failure is only printed, so the request is still built but with no body set.
        try
        {
            JSONObject body = new JSONObject();
            body.put("id", newsId);
            setBody(body.toString());
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Batch form: sends every id under "ids"; an empty list still sends an empty array.
	 */
	public MarkNewsReadRequest(String url, ArrayList<Long> ids)
	{
		super("news/read", url);
		setMethod(1);

		try
		{
			JSONObject body = new JSONObject();
			JSONArray array = new JSONArray();
			for(Long id : ids)
			{
				array.put(id);
			}
			body.put("ids", array);
			setBody(body.toString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected ServerResponse<EmptyResponse> parseServerResponse(InputStreamReader stream)
	{
		return ApiRequest.gson.fromJson(stream, new TypeToken<ServerResponse<EmptyResponse>>() {}.getType());
	}
}
