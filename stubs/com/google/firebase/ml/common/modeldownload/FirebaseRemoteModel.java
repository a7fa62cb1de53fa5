// Stand-in for Firebase ML's remote model base (firebase-ml-common is not served): a model known
// by the name it is downloaded under.
package com.google.firebase.ml.common.modeldownload;

public class FirebaseRemoteModel {
    private final String modelName;

    protected FirebaseRemoteModel(String modelName, Object unused) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }
}
