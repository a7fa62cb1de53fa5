/*
 * Base for one-shot synchronous HTTP requests on a shared OkHttp client. Subclasses set url,
 * method, headers and body; call() or execute() then sends the request and hands the body stream
 * to the subclass's parseResponse. execute derives a client with fixed 30 s read and 15 s connect
 * timeouts, adds a User-Agent and picks the verb from the method code. A status counts as success
 * only if it is in acceptedCodes or, when that list is null or empty, equals 200. Failures pass
 * through handleError, which always throws ExceptionWithErrorCode, and cancel aborts the in-flight
 * call held in activeCall.
 */
package com.lorlavia.app.http;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.commands.CommandResult;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.Sha1Hasher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class HttpRequest<T> extends CommandResult<T> {

    /**
     * Base client. execute builds a per-request client from it with newBuilder, and that client's
     * fixed timeouts are what apply.
     */
    private static final OkHttpClient client = new okhttp3.OkHttpClient.Builder()
            .build();
    protected boolean debug = false;
    protected boolean fetching;
    /**
     * execute does not read connectTimeout or readTimeout; it sets its own timeout values.
     */
    protected int connectTimeout = 10000;
    protected int readTimeout = 15000;
    private String body;
    private String url;
    /**
     * Verb code read by execute: 1 is POST (multipartBody if set), 2 is PUT, 3 is DELETE, 5 is a
     * multipart file upload, and any other value is GET.
     */
    private int method = 0;
    private HashMap<String, String> headers;
    /**
     * Assigned just before the call runs, so cancel() can abort the blocking execute.
     */
    private Call activeCall;
    /**
     * Status codes treated as success; null or empty means only 200 is accepted.
     */
    private ArrayList<Integer> acceptedCodes;
    protected boolean forceHttps;
    protected MultipartBody multipartBody;
    private String fileName;
    private String filePath;
    private String mediaType;

    @Override
    public void cancel() {
        if (this.debug) {
            AppLog.logDebug(64, "cancel server req: ", this);
        }
        // Exceptions from cancelling the call are swallowed so that super.cancel() still runs.
        Call call = this.activeCall;
        if (call != null) {
            try {
                call.cancel();
            } catch (Exception e) {
            }
        }
        super.cancel();
    }

    @Override
    public T call() throws ExceptionWithErrorCode {
        // Resets fetching, then runs the whole request on the calling thread.
        this.fetching = false;
        return execute();
    }

    // Adds an X-Hash header computed from the request data and the app salt
    protected void addHashHeader(String requestData) {
        // Created lazily so a hash can be added before any addHeaders call; a later addHeaders
        // then merges into this map.
        if (this.headers == null) {
            this.headers = new HashMap<>();
        }
        // defaultString turns null data into "", so a null request hashes as the salt alone.
        this.headers.put("X-Hash", Sha1Hasher.sha1Hex(org.apache.commons.lang3.StringUtils.defaultString(requestData) + TheApp.HASH_SALT));
    }

    public T execute() throws ExceptionWithErrorCode {
        long startTime = System.currentTimeMillis();
        String url = getUrl();
        ArrayList<Integer> successStatuses = this.getAcceptedCodes();
        Response response = null;
        T result = null;
        try {
            if (this.forceHttps && url.startsWith("http://")) {
                url = "https://" + url.substring(7);
            }
            OkHttpClient okHttpClient = HttpRequest.client.newBuilder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .build();
            HashMap<String, String> headers = this.getHeaders();
            Headers.Builder headersBuilder = new Headers.Builder();
            // With no headers set, a fresh local map is used and the User-Agent is not stored on
            // the object. Otherwise the put below writes into the object's own map.
            if (headers == null) {
                headers = new HashMap<>();
            }
            // Put last, so it replaces any User-Agent set earlier.
            headers.put("User-Agent", TheApp.getUserAgent());
            for (String key : headers.keySet()) {
                headersBuilder.add(key, headers.get(key));
            }
            if (this.debug && !headers.isEmpty()) {
                AppLog.logDebug(64, "http request headers=", headers);
            }
            Request.Builder requestBuilder = new Request.Builder().url(url).headers(headersBuilder.build());
            switch (getMethod()) {
                default:
                    requestBuilder.get();
                    break;
                case 1:
                    if (multipartBody != null) {
                        requestBuilder.post(multipartBody);
                    } else {
                        // String bodies are sent with getContentType(), which is
                        // "application/json" unless a subclass overrides it.
                        requestBuilder.post(RequestBody.create(MediaType.parse(getContentType()), getBody()));
                    }
                    break;
                case 2:
                    requestBuilder.put(RequestBody.create(MediaType.parse(getContentType()), getBody()));
                    break;
                case 3:
                    requestBuilder.delete();
                    break;
                case 5:
                    // Sends the file at getFilePath() under the form field "file", named
                    // getFileName(), with the mediaType field as its type.
                    requestBuilder.post(new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", getFileName(),
                                    RequestBody.create(MediaType.parse(mediaType), new File(getFilePath())))
                            .build());
                    break;

            }
            if (this.debug) {
                AppLog.logDebug(64, "http request url=", url);
            }
            final Request request = requestBuilder.build();
            this.activeCall = okHttpClient.newCall(request);
            response = this.activeCall.execute();
            boolean accepted = false;
            int statusCode = response.code();
            // With acceptedCodes [200, 204], a 204 is accepted; with a null or empty list, the
            // same 204 is rejected.
            if (successStatuses != null && !successStatuses.isEmpty()) {
                Iterator it = successStatuses.iterator();
                while (it.hasNext()) {
                    if (statusCode == ((Integer) it.next()).intValue()) {
                        accepted = true;
                        break;
                    }
                }
            } else if (statusCode == 200) {
                accepted = true;
            }
            String statusMsg = response.message();
            if (this.debug) {
                AppLog.logDebug(64, "http response code = ", Integer.valueOf(statusCode), statusMsg, " [TIME] http 01(ms)= ", Long.valueOf(System.currentTimeMillis() - startTime));
            }
            if (accepted) {
                // OkHttp reports -1 when the length is unknown, and that value is passed on to
                // parseResponse unchanged.
                long contentLength = response.body().contentLength();
                if (this.debug) {
                    AppLog.logDebug(64, "HttpEntity.contentLength= ", Long.valueOf(contentLength));
                }
                Headers responseHeaders = response.headers();
                if (responseHeaders != null && this.debug) {
                    AppLog.logDebug(64, "http response headers = ", responseHeaders);
                }
                if (this.debug) {
                    AppLog.logDebug(64, "[TIME] http 02(ms)= ", Long.valueOf(System.currentTimeMillis() - startTime));
                }
                // Parsing happens while the response is still open; the body is closed only after
                // this returns.
                result = parseResponse(response.body().byteStream(), contentLength);
            } else {
                if (this.debug) {
                    AppLog.logDebug(64, "bad response code");
                }
                // A rejected status becomes category 2 with the HTTP code as its error code, for
                // example 404. It is thrown inside the try, so the catch below closes the response
                // and rethrows it through handleError.
                ExceptionWithErrorCode e = new ExceptionWithErrorCode();
                e.setCategory(2);
                e.setErrorCode(statusCode);
                throw e;
            }

        } catch (Throwable t) {
            // handleError always throws, so this return is never reached with a value; the
            // response is closed here before the error is reported.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                }
            }
            handleError(t, url);
            return result;
        }
        try {
            try {
                // On success the body is closed before the response; a failure while closing also
                // goes through handleError.
                response.body().close();
            } catch (Exception e) {
            }
            response.close();
        } catch (Throwable t) {
            handleError(t, url);
        }
        return result;
    }



    protected boolean allowsCache() {
        return false;
    }

    public String getBody() {
        return this.body;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public HashMap<String, String> getHeaders() {
        return this.headers;
    }

    public int getMethod() {
        return this.method;
    }

    public ArrayList<Integer> getAcceptedCodes() {
        return this.acceptedCodes;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Always throws. An ExceptionWithErrorCode passes through unchanged, such as the category 2
     * status error. An IOException is wrapped with category 1, and anything else is wrapped
     * without setting a category.
     */
    protected void handleError(Throwable e, String reqResUri) throws ExceptionWithErrorCode {
        if (this.debug) {
            AppLog.logErrorWithThrowable(64, e, "uri=", reqResUri);
        }
        if (e instanceof ExceptionWithErrorCode) {
            throw ((ExceptionWithErrorCode) e);
        } else if (e instanceof IOException) {
            throw new ExceptionWithErrorCode(e).setCategory(1);
        } else {
            throw new ExceptionWithErrorCode(e);
        }
    }

    /**
     * Called only for an accepted status, with contentLength possibly -1; execute closes the
     * stream afterwards.
     */
    protected abstract T parseResponse(InputStream inputStream, long contentLength) throws ExceptionWithErrorCode, IOException;

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * The flag argument is ignored; fetching is always reset to false.
     */
    public void clearFetching(boolean flag) {
        this.fetching = false;
    }

    /**
     * The first call keeps the given map itself as the header map, so later puts, including
     * execute's User-Agent, land in the caller's map. Later calls merge, and a repeated key takes
     * the newer value.
     */
    public void addHeaders(HashMap<String, String> others) {
        if (this.headers == null) {
            this.headers = others;
        } else {
            this.headers.putAll(others);
        }
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Used only for the string bodies of POST and PUT; subclasses may override it.
     */
    protected String getContentType() {
        return "application/json";
    }
}
