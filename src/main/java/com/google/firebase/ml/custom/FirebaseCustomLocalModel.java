/*
 * Builds a local model description whose source is an asset path, and hands it to the
 * FirebaseLocalModel constructor with null as the first argument.
 */
package com.google.firebase.ml.custom;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.ml.common.modeldownload.FirebaseLocalModel;

@Deprecated
public class FirebaseCustomLocalModel extends FirebaseLocalModel {

    private FirebaseCustomLocalModel(String modelFilePath, String modelAssetFilePath) {
        super(null, modelFilePath, modelAssetFilePath);
    }

    public static class Builder {
        private String filePath = null;
        private String assetFilePath = null;

        public Builder setAssetFilePath(String assetFilePath) {
            Preconditions.checkNotEmpty(assetFilePath, "Model Source file path can not be empty");
            // Setting an asset path is rejected with IllegalArgumentException once filePath is
            // non-null, so a builder never holds both sources.
            Preconditions.checkArgument(this.filePath == null,
                "A local model source is either from local file or for asset, you can not set both.");
            this.assetFilePath = assetFilePath;
            return this;
        }

        public FirebaseCustomLocalModel build() {
            // Exactly one source must be set: with neither set, or with both set, build throws
            // IllegalArgumentException instead of creating a model.
            Preconditions.checkArgument(((this.filePath != null && this.assetFilePath == null)
                || (this.filePath == null && this.assetFilePath != null)),
                "Set either filePath or assetFilePath.");
            return new FirebaseCustomLocalModel(filePath, assetFilePath);
        }
    }
}
