/*
 * Keeps one FetchVocDataCommand per ModelKey and creates it lazily on the first request for that
 * key.
 */
package com.google.firebase.ml.custom;

import com.google.android.gms.internal.firebase_ml.w6;

import java.util.HashMap;
import java.util.Map;

final class InterpreterCache {

    private final Map<ModelKey, FetchVocDataCommand> interpreters = new HashMap<>();

    /**
     * Synchronized, so concurrent callers with equal keys get one shared instance. The allocator
     * passed on the first call for a key is the one used, and later allocators are ignored.
     */
    public synchronized final FetchVocDataCommand getOrCreate(
                                        w6 byteBufferAllocator, ModelKey modelKey) {
        FetchVocDataCommand interpreter = interpreters.get(modelKey);
        if (interpreter == null) {
            interpreter = new FetchVocDataCommand(byteBufferAllocator, modelKey);
            interpreters.put(modelKey, interpreter);
        }
        return interpreter;
    }
}
