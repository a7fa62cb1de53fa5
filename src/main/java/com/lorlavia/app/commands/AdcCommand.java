/*
 * Uploads one sensor reading as stats and then records the upload time. The adc, voc and raw
 * values come from the given data holder or, when it is null, from the last values saved in
 * preferences.
 */
package com.lorlavia.app.commands;

import com.lorlavia.app.request.StatsRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.ble.UpdateDataHolder;

public class AdcCommand extends Command<Void> {

    private final int adc;
    private final float voc;
    private final String raw;
    private String extra;
    private boolean force;

    public AdcCommand(UpdateDataHolder data) {
        this(data, null, false);
    }

    public AdcCommand(UpdateDataHolder data, String extra, boolean force) {
        if (data == null) {
            adc = GeneralPreferences.getLastAdc();
            voc = GeneralPreferences.getLastVoc();
            raw = GeneralPreferences.getLastRaw();
        } else {
            voc = data.getVOC();
            adc = data.getADC();
            raw = data.getRaw();
        }
        this.extra = extra;
        this.force = force;
    }

    @Override
    public Void call() throws ExceptionWithErrorCode {
        long latestUploadStatTime = GeneralPreferences.getLatestUploadStatTime();
        long currTime = System.currentTimeMillis();
        // && binds tighter than ||, so force skips both the 43200000 ms (twelve-hour) interval and
        // the isSendStat setting. Without force, a reading taken eleven hours after the last
        // upload is not sent.
        if (force || currTime - latestUploadStatTime >= 43200000 && GeneralPreferences.isSendStat()) {
            new StatsRequest(adc, voc, raw, extra).call();
            GeneralPreferences.setLatestUploadStatTime(System.currentTimeMillis());
        }
        return null;
    }
}
