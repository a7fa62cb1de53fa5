// Stand-in for Firebase ML's input/output options (not served): the shape of each input and output.
package com.google.firebase.ml.custom;

import java.util.HashMap;
import java.util.Map;

public class FirebaseModelInputOutputOptions {
    final Map<Integer, int[]> inputShapes;
    final Map<Integer, int[]> outputShapes;

    private FirebaseModelInputOutputOptions(Map<Integer, int[]> inputShapes, Map<Integer, int[]> outputShapes) {
        this.inputShapes = inputShapes;
        this.outputShapes = outputShapes;
    }

    public static class Builder {
        private final Map<Integer, int[]> inputShapes = new HashMap<>();
        private final Map<Integer, int[]> outputShapes = new HashMap<>();

        public Builder setInputFormat(int index, int dataType, int[] shape) {
            inputShapes.put(index, shape);
            return this;
        }

        public Builder setOutputFormat(int index, int dataType, int[] shape) {
            outputShapes.put(index, shape);
            return this;
        }

        public FirebaseModelInputOutputOptions build() {
            return new FirebaseModelInputOutputOptions(inputShapes, outputShapes);
        }
    }
}
