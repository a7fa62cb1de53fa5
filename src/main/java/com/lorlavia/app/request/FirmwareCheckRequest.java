/*
 * Asks api/v4/fwcheck, with method 0, for Firmware information, identifying the device by its
 * stored MAC and current firmware version, and optionally asking for the list.
 */
package com.lorlavia.app.request;

import com.lorlavia.app.data.Firmware;
import com.lorlavia.app.data.ServerResponse;
import com.lorlavia.app.storage.GeneralPreferences;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;

public class FirmwareCheckRequest extends ApiRequest<Firmware> {
    public FirmwareCheckRequest(boolean sendList) {
        super("api/v4/fwcheck");
        setMethod(0);

        String mac = GeneralPreferences.getDeviceMac();
        String ver = GeneralPreferences.getCurrentFwVer();
        // The MAC and version are sent only together: if either is missing, neither is sent. The
        // version is upper-cased, so "1.2a" goes out as "1.2A".
        if (mac != null && ver != null) {
            putParam("mac",  mac.replaceAll(":", ""));
            putParam("ver", ver.toUpperCase());
        }
        // Adds list=1; with sorted keys the query reads "?list=1&mac=...&ver=...&".
        if (sendList) {
            putParam("list",  1);
        }
    }

    @Override
    protected String getBaseUrl() {
        return new String("ht") + "tps://mf.sensorhub" + new String(".exa") + "mple/";
    }

    @Override
    protected ServerResponse<Firmware> parseServerResponse(final InputStreamReader inputStream) {
        return gson.fromJson(inputStream, new TypeToken<ServerResponse<Firmware>>(){}.getType());
    }

    @Override
    protected boolean allowsCache() {
        return true;
    }
}
