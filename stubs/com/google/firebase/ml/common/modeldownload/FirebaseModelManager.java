// Stand-in for Firebase ML's model manager (not served). Remote models live in files/ml_models/<name>;
// the model server can't be had here, so a download never completes.
package com.google.firebase.ml.common.modeldownload;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseModelManager {
    private static final FirebaseModelManager instance = new FirebaseModelManager();

    public static FirebaseModelManager getInstance() {
        return instance;
    }

    public static File getModelFile(FirebaseRemoteModel model) {
        File dir = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "ml_models");
        return new File(dir, model.getModelName());
    }

    public Task<Boolean> isModelDownloaded(FirebaseRemoteModel model) {
        return Tasks.forResult(getModelFile(model).isFile());
    }

    public Task<Void> download(FirebaseRemoteModel model, FirebaseModelDownloadConditions conditions) {
        return new TaskCompletionSource<Void>().getTask();
    }
}
