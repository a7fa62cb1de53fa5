package com.lorlavia.app.news;

import com.lorlavia.app.data.ServerResponse;
import com.lorlavia.app.data.news.NewsData;
import com.lorlavia.app.request.ApiRequest;
import com.lorlavia.app.request.api.BaseRequest;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.util.ArrayList;

public class NewsListRequest extends BaseRequest<ArrayList<NewsData>>
{
	public NewsListRequest(String url, String lang)
	{
		super("news", url);
		setMethod(0);

		putParam("lang", lang);
	}

	@Override
	protected ServerResponse<ArrayList<NewsData>> parseServerResponse(InputStreamReader stream)
	{
		// Gson needs the anonymous TypeToken subclass to keep the generic list element type; a
		// plain class literal would lose NewsData and yield raw maps.
		return ApiRequest.gson.fromJson(stream, new TypeToken<ServerResponse<ArrayList<NewsData>>>() {}.getType());
	}
}
