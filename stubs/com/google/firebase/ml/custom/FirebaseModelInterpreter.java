// Stand-in for Firebase ML's TFLite interpreter (not served). It runs the one kind of model this app
// ships: a dense layer stored as text, one line per output value holding its input weights and then
// its bias ('#' lines are comments). The result is one row shaped like the output format.
package com.google.firebase.ml.custom;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseModelInterpreter {
    private final FirebaseModelInterpreterOptions options;

    private FirebaseModelInterpreter(FirebaseModelInterpreterOptions options) {
        this.options = options;
    }

    public static FirebaseModelInterpreter getInstance(FirebaseModelInterpreterOptions options) {
        return new FirebaseModelInterpreter(options);
    }

    public Task<FirebaseModelOutputs> run(FirebaseModelInputs inputs, FirebaseModelInputOutputOptions ioOptions) {
        try {
            float[] input = (float[]) inputs.inputs.get(0);
            List<float[]> rows = readModel();
            int[] shape = ioOptions.outputShapes.get(0);
            float[][] output = new float[1][shape[shape.length - 1]];
            for (int o = 0; o < output[0].length; o++) {
                float[] row = rows.get(o);
                float sum = row[input.length];
                for (int i = 0; i < input.length; i++) {
                    sum += row[i] * input[i];
                }
                output[0][o] = sum;
            }
            return Tasks.forResult(new FirebaseModelOutputs(Collections.singletonMap(0, (Object) output)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private List<float[]> readModel() throws Exception {
        InputStream in;
        if (options.getLocalModel() != null) {
            in = FirebaseApp.getInstance().getApplicationContext().getAssets().open(options.getLocalModel().getAssetFilePath());
        } else {
            in = new FileInputStream(FirebaseModelManager.getModelFile(options.getCloudModel()));
        }
        List<float[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                float[] row = new float[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    row[i] = Float.parseFloat(parts[i]);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
