/*
 * Builds each API call from a subclass's base URL, path, method code and parameters or preset
 * body, sends it through HttpRequest.call(), and turns the reply into a typed result. call()
 * assembles the URL and query string, then headers, body and optional hash headers in that order,
 * so parameters and body must be set before it runs. Replies are read as UTF-8 into a
 * ServerResponse envelope by the subclass's parseServerResponse, and its error field decides
 * between returning the data and throwing ExceptionWithErrorCode.
 */
package com.lorlavia.app.request;

import android.text.TextUtils;

import com.lorlavia.app.data.ServerResponse;
import com.lorlavia.app.http.HttpRequest;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.MediaUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile API backend
 */
public abstract class ApiRequest<T> extends HttpRequest<T> {

	/**
	 * A TreeMap keeps keys sorted, so the same parameters always give the same query string and
	 * form body, and so the same input to addHashHeader.
	 */
	protected TreeMap<String, Object> params = new TreeMap<String, Object>();
	private String path;
	protected static Gson gson = MediaUtils.getGson();
	/**
	 * Where the servers are reached. Null (the default) calls each request's own host; set (e.g.
	 * "http://localhost:8080", from the system property "lorlavia.server.url") a base URL
	 * "https://host/path/" is called as "<serverUrl>/host/path/". X-Hash still covers the
	 * request's own URL.
	 */
	public static String serverUrl = System.getProperty("lorlavia.server.url");
	private String jsonBody;

	public ApiRequest(String path) {
		super();
		clearFetching(true);

		this.path = path;
		// Method 0 is the default; subclasses call setMethod again in their own constructors.
		setMethod(0);
	}

	/**
	 * Null values are dropped, and a repeated key replaces the earlier value.
	 */
	public void putParam(String param, Object value) {
		if (value != null) {
			params.put(param, value);
		}
	}

	@Override
	public T call() throws ExceptionWithErrorCode {
		StringBuilder sb = new StringBuilder();
		sb.append(getBaseUrl()).append(path);

		int method = getMethod();
		// Parameters go into the query string for methods 0 and 3, and for 1 only with a multipart body
		if (!((method == 0) || (method == 1) || (method == 3))
			||
			(method == 1 && multipartBody == null)) {}
		else {
			// Example: lat=1.5 and lon=2.0 append "?lat=1.5&lon=2.0&"; values are URL-encoded as
			// UTF-8, while keys are appended as given.
			if (params.size() > 0)
				sb.append('?');
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value != null) {
					try {
						sb.append(key).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8")).append('&');
					} catch (UnsupportedEncodingException e) {
						// Every device supports UTF-8, not expected to happen
						e.printStackTrace();
					}
				}
			}

			if (allowsCache()) {
				// The hash is taken over the full URL with its query, before the serverUrl rewrite
				// below.
				addHashHeader(sb.toString());
			}
		}

		setUrl(TextUtils.isEmpty(serverUrl) ? sb.toString() : serverUrl + "/" + sb.substring(sb.indexOf("://") + 3));
		// Setting headers
		HashMap<String, String> headers = new HashMap<>();
		if (method == 1 || method == 2 || method == 3) {
			headers.put("Content-Type", getContentType());
		}
		addHeaders(headers);

		// Runs only when no body is set yet, so subclasses that call setBody in their constructor
		// keep their own body; otherwise the params become JSON or a form body, depending on the
		// content type.
		if ((method == 1 || method == 2) && TextUtils.isEmpty(getBody())) {
			if (TextUtils.equals(getContentType(), "application/json")) {
				try {
					JSONObject json = new JSONObject(params);
					JSONObject jsonObject = null;
					if (!TextUtils.isEmpty(jsonBody)) {
						// Extra fields are merged over the parameters
						jsonObject = new JSONObject(jsonBody);
					}
					if (jsonObject != null) {
						Iterator<String> iterator = jsonObject.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							json.put(key, jsonObject.get(key));
						}
					}
					setBody(json.toString());
				} catch (JSONException e) {}
			} else {
				// Form encoding: keys a and b with values 1 and "x y" give "a=1&b=x+y".
				boolean first = true;
				StringBuilder builder = new StringBuilder();
				try {
					for (String key : params.keySet()) {
						if (!first)
							builder.append('&');
						first = false;
						builder.append(URLEncoder.encode(key, "UTF-8"));
						builder.append('=');
						builder.append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {}
				setBody(builder.toString());
			}
		}

		// Methods 1 to 3 also pass the body to addHashHeader, after any URL hash added above.
		if ((method == 1 || method == 2 || method == 3) && allowsCache()) {
			addHashHeader(getBody());
		}

		return super.call();
	}


	@Override
	protected T parseResponse(InputStream inputStream, long contentLength) throws
		ExceptionWithErrorCode, IOException {
		T object;

		// Errors that already carry a code pass through unchanged; any other failure is logged
		// with code 128 and replaced by a bare ExceptionWithErrorCode without its cause.
		try {
			object = unwrapData(new InputStreamReader(inputStream, "UTF-8"));
		} catch(ExceptionWithErrorCode e) {
			throw e;
		} catch(Exception e) {
			AppLog.logErrorWithThrowable(128, e);
			throw new ExceptionWithErrorCode();
		}
		return object;
	}

	protected T unwrapData(InputStreamReader reader) throws ExceptionWithErrorCode {
		T result;
		try {
			// A null envelope makes response.error throw NullPointerException, which lands in the
			// category 5 branch below, as any Gson parse failure does.
			ServerResponse<T> response = parseServerResponse(reader);

			// A positive error code means the server rejected the request
			if (response.error > 0) {
				// The server's code, message and data travel on the exception as error code, name
				// and payload, with category 12.
				ExceptionWithErrorCode mException = new ExceptionWithErrorCode();
				mException.setCategory(12);
				mException.setErrorCode(response.error);
				mException.setName(response.message);
				mException.setPayload(response.data);
				AppLog.logErrorWithThrowable(1024, mException);
				throw mException;
			}
			result = response.data;

		} catch (ExceptionWithErrorCode e) {
			throw e;
		} catch (Exception e) {
			AppLog.logErrorWithThrowable(1024, e);
			throw new ExceptionWithErrorCode(e).setCategory(5);
		}
		return result;
	}

	protected abstract String getBaseUrl();

	protected abstract ServerResponse<T> parseServerResponse(InputStreamReader inputStream);
}
