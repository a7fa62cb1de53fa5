/*
 * Asks the server about firmware and stores in preferences the current firmware, any newer
 * firmware, the recalibration flag and the check time. The response color is copied onto each
 * version object.
 */
package com.lorlavia.app.commands;

import android.text.TextUtils;

import com.lorlavia.app.data.Firmware;
import com.lorlavia.app.data.FirmwareVersion;
import com.lorlavia.app.request.FirmwareCheckRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

public class FirmwareFetchCommand extends Command<Firmware> {

    private boolean force;

    public FirmwareFetchCommand() {
    }

    public FirmwareFetchCommand(boolean force) {
        this.force = force;
    }

    @Override
    public Firmware call() throws ExceptionWithErrorCode {
        Firmware fw = new FirmwareCheckRequest(force).call();
        FirmwareVersion newVersion = fw.mNewFirmware;
        // An offered version whose string equals the saved current version counts as no update, so
        // the stored new firmware is set to null.
        if (newVersion == null || TextUtils.equals(GeneralPreferences.getCurrentFwVer(), newVersion.mVerStr)) {
            GeneralPreferences.setNewFirmware(null);
        } else {
            newVersion.mColor = fw.mColor;
            GeneralPreferences.setNewFirmware(newVersion);
        }
        if (fw.mCurrentFirmware != null) {
            fw.mCurrentFirmware.mColor = fw.mColor;
        }
        // This is written even when it is null.
        GeneralPreferences.setCurrentFirmware(fw.mCurrentFirmware);
        GeneralPreferences.setCanRecalibrate(fw.mCanRecalibrate);
        GeneralPreferences.setFirmwareCheckTime(System.currentTimeMillis());
        return fw;
    }
}
