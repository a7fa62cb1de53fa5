/*
 * Asks api/v2/get_const, with method 0, for a ConstData result, sending the stored device MAC and
 * optionally an adc value as query parameters.
 */
package com.lorlavia.app.request;

import com.lorlavia.app.data.ConstData;
import com.lorlavia.app.data.ServerResponse;
import com.lorlavia.app.storage.GeneralPreferences;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;

public class ConstDataRequest extends ApiRequest<ConstData> {
    public ConstDataRequest() {
        super("api/v2/get_const");

        setMethod(0);

        // With no stored MAC the request goes out without it; a stored "AA:BB:CC" is sent as
        // "AABBCC".
        String mac = GeneralPreferences.getDeviceMac();
        if (mac != null) {
            putParam("mac",  mac.replaceAll(":", ""));
        }
    }

    /**
     * Must be called before call(); since keys are sorted, adc comes before mac in the query, as
     * in "?adc=512&mac=AABBCC&".
     */
    public void setAdc(int adc) {
        putParam("adc", adc);
    }

    @Override
    protected String getBaseUrl() {
        return new String("ht") + "tps://mf.sensorhub" + new String(".exa") + "mple/";
    }

    @Override
    protected ServerResponse<ConstData> parseServerResponse(final InputStreamReader inputStream) {
        // The TypeToken keeps the generic ConstData type, which a plain class literal would lose.
        return gson.fromJson(inputStream, new TypeToken<ServerResponse<ConstData>>(){}.getType());
    }

    @Override
    protected boolean allowsCache() {
        return true;
    }
}
