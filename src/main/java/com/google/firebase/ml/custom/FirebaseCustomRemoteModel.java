/*
 * Builds a remote model description from a name, which is checked only at build time and then
 * passed to FirebaseRemoteModel with null as its second argument.
 */
package com.google.firebase.ml.custom;

import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.ml.common.modeldownload.FirebaseRemoteModel;

public class FirebaseCustomRemoteModel extends FirebaseRemoteModel {

    private FirebaseCustomRemoteModel(String modelName) {
        super(modelName, null);
    }

    public static class Builder {
        private final String modelName;

        public Builder(String modelName) {
            this.modelName = modelName;
        }

        public FirebaseCustomRemoteModel build() {
            // TextUtils.isEmpty treats both null and "" as empty, so either one makes build throw
            // IllegalArgumentException.
            Preconditions.checkArgument(!TextUtils.isEmpty(modelName), "Cloud model name cannot be empty");
            return new FirebaseCustomRemoteModel(modelName);
        }
    }
}
