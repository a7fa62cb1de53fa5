package com.google.firebase.ml.custom;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

@Deprecated
public final class ModelKey {

    public static class ModelKeyBuilder {
        private LocalModel localModel;
        private CloudModel cloudModel;
        private boolean enabled = false;

        public ModelKeyBuilder(LocalModel localModel) {
            // Each constructor sets only one model; the other stays null, so build() always passes
            // its check.
            this.localModel = Preconditions.checkNotNull(localModel);
        }

        public ModelKeyBuilder(CloudModel cloudModel) {
            this.cloudModel = Preconditions.checkNotNull(cloudModel);
        }

        public ModelKey build() {
            Preconditions.checkArgument(localModel != null || cloudModel != null,
                "Either a local model or remote model must be set.");
            return new ModelKey(localModel, cloudModel, enabled);
        }
    }

    private final LocalModel localModel;
    private final CloudModel cloudModel;
    private final boolean enabled;

    /**
     * The enabled argument is discarded, so every key compares equal on that flag.
     */
    private ModelKey(LocalModel localModel, CloudModel cloudModel, boolean enabled) {
        this.cloudModel = cloudModel;
        this.localModel = localModel;
        // The passed flag is ignored; keys are always created with the flag off.
        this.enabled = false;
    }

    final LocalModel getLocalModel() {
        return localModel;
    }

    final CloudModel getCloudModel() {
        return cloudModel;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ModelKey)) {
            return false;
        }
        ModelKey other = (ModelKey) obj;
        // Keys match by the two models' own equality; the enabled term never differs between keys.
        return Objects.equal(localModel, other.localModel) && Objects.equal(cloudModel, other.cloudModel)
            && Objects.equal(enabled, other.enabled);
    }

    @Override
    public final int hashCode() {
        // Leaving enabled out of the hash stays consistent with equals, since that flag is always
        // false.
        return Objects.hashCode(localModel, cloudModel);
    }
}
