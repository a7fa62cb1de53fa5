package com.google.firebase.ml.custom;

import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.ml.common.b.e_2;

public class CloudModel extends e_2 {

    private CloudModel(String modelName) {
        super(modelName, null);
    }

    public static class CloudModelBuilder {
        private final String modelName;

        public CloudModelBuilder(String modelName) {
            this.modelName = modelName;
        }

        public CloudModel build() {
            // Null and "" are both rejected, but only at build time, not in the builder
            // constructor.
            Preconditions.checkArgument(!TextUtils.isEmpty(modelName), "Cloud model name cannot be empty");
            return new CloudModel(modelName);
        }
    }
}
