/*
 * Wraps a map from output index to result object and hands back entries by index, throwing for a
 * null map or a missing index.
 */
package com.google.firebase.ml.custom;

import java.util.Map;

@Deprecated
public final class FirebaseModelOutputs {
    private final Map<Integer, Object> outputs;

    public FirebaseModelOutputs(Map<Integer, Object> outputs) {
        this.outputs = outputs;
    }

    public final <T> T getOutput(int i) {
        if (this.outputs != null && this.outputs.containsKey(i)) {
            // The cast is unchecked, so the caller picks T, and a wrong type fails with
            // ClassCastException where the value is used.
            return (T) this.outputs.get(i);
        }
        throw new IllegalArgumentException(new StringBuilder(33)
            .append("No output with index: ")
            .append(i)
            .toString());
    }
}
