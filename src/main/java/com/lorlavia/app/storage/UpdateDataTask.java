/*
 * Saves one or more update-data holders to history storage on a background thread through
 * HistoryStore.saveHolders. The single-holder constructor wraps a plain UpdateDataHolder in an
 * ExtendedUpdateDataHolder unless it already is one.
 */
package com.lorlavia.app.storage;

import android.os.AsyncTask;

import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.ble.UpdateDataHolder;

import java.util.ArrayList;

public class UpdateDataTask extends AsyncTask<Void, Void, Void> {

    private ArrayList<ExtendedUpdateDataHolder> holders;

    public UpdateDataTask(UpdateDataHolder data) {
        holders = new ArrayList<>();
        if (data instanceof ExtendedUpdateDataHolder) {
            holders.add((ExtendedUpdateDataHolder) data);
        } else {
            holders.add(new ExtendedUpdateDataHolder(data));
        }
    }

    /**
     * Keeps the caller's list itself, not a copy, so the list should not change until the task has
     * run.
     */
    public UpdateDataTask(ArrayList<ExtendedUpdateDataHolder> holders) {
        this.holders = holders;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // A failure is only printed; the task returns null either way, so callers get no sign
            // that saving failed.
            HistoryStore.saveHolders(holders);
        } catch (ExceptionWithErrorCode e) {
            e.printStackTrace();
        }

        return null;
    }


}
