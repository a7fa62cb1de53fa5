/*
 * Immutable options that hold either a local or a remote custom model, built through the nested
 * Builder. Package code reads the chosen model through the getters, and equals and hashCode let
 * the options serve as a value, for example as part of a lookup key.
 */
package com.google.firebase.ml.custom;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

@Deprecated
public final class FirebaseModelInterpreterOptions {

    /**
     * Each constructor fills exactly one model and leaves the other null; checkNotNull makes a
     * null argument fail immediately rather than at build.
     */
    public static class Builder {
        private FirebaseCustomLocalModel localModel;
        private FirebaseCustomRemoteModel cloudModel;
        /**
         * No setter is shown, so the builder passes false to the options constructor.
         */
        private boolean enabled = false;

        public Builder(FirebaseCustomLocalModel localModel) {
            this.localModel = Preconditions.checkNotNull(localModel);
        }

        public Builder(FirebaseCustomRemoteModel cloudModel) {
            this.cloudModel = Preconditions.checkNotNull(cloudModel);
        }

        public FirebaseModelInterpreterOptions build() {
            Preconditions.checkArgument(localModel != null || cloudModel != null,
                "Either a local model or remote model must be set.");
            return new FirebaseModelInterpreterOptions(localModel, cloudModel, enabled);
        }
    }

    private final FirebaseCustomLocalModel localModel;
    private final FirebaseCustomRemoteModel cloudModel;
    private final boolean enabled;

    private FirebaseModelInterpreterOptions(FirebaseCustomLocalModel localModel, FirebaseCustomRemoteModel cloudModel, boolean enabled) {
        this.cloudModel = cloudModel;
        this.localModel = localModel;
        // The passed flag is ignored; keys are always created with the flag off.
        this.enabled = false;
    }

    /**
     * Package-private, and null when the options were built from a remote model.
     */
    final FirebaseCustomLocalModel getLocalModel() {
        return localModel;
    }

    final FirebaseCustomRemoteModel getCloudModel() {
        return cloudModel;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality compares both models and the flag, and a null model matches only a null model
        // through Objects.equal.
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FirebaseModelInterpreterOptions)) {
            return false;
        }
        FirebaseModelInterpreterOptions other = (FirebaseModelInterpreterOptions) obj;
        return Objects.equal(localModel, other.localModel) && Objects.equal(cloudModel, other.cloudModel)
            && Objects.equal(enabled, other.enabled);
    }

    @Override
    public final int hashCode() {
        // Leaving the flag out of the hash still agrees with equals, because options that are
        // equal also have equal models and therefore equal hashes.
        return Objects.hashCode(localModel, cloudModel);
    }
}
