/*
 * Uploads unsynced history in batches, marking each batch synced after its upload. It runs only
 * when at least an hour has passed since the last upload and at least one of two sharing settings
 * is on.
 */
package com.lorlavia.app.commands;

import com.lorlavia.app.request.DataUploadRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

public class SyncCommand extends Command<Void> {
    @Override
    public Void call() throws ExceptionWithErrorCode {
        if (System.currentTimeMillis() - GeneralPreferences.getLatestUploadTime() < 1000 * 60 * 60 || (!GeneralPreferences.isContributeGlobalMap() && !GeneralPreferences.isSendAllData())) {
            return null;
        }
        HistoryStore.SyncBatch batch;
        do {
            batch = HistoryStore.loadUnsynced();
            // An empty batch ends the loop. A failed upload throws before markSynced, so that
            // batch is sent again on a later run and the upload time stays unchanged.
            if (batch.holders == null || batch.holders.size() <= 0) {
                break;
            }
            new DataUploadRequest(GeneralPreferences.getDeviceMac(), batch.holders).call();
            HistoryStore.markSynced(batch.ids);
        } while (batch.hasMore);
        GeneralPreferences.setLatestUploadTime(System.currentTimeMillis());
        return null;
    }
}
