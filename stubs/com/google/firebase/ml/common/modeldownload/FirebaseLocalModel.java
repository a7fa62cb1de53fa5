// Stand-in for Firebase ML's local model base (firebase-ml-common is not served): a model read from
// a file or an app asset.
package com.google.firebase.ml.common.modeldownload;

public class FirebaseLocalModel {
    private final String modelName;
    private final String filePath;
    private final String assetFilePath;

    protected FirebaseLocalModel(String modelName, String filePath, String assetFilePath) {
        this.modelName = modelName;
        this.filePath = filePath;
        this.assetFilePath = assetFilePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getAssetFilePath() {
        return assetFilePath;
    }
}
