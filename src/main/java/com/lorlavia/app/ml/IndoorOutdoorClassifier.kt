/*
 * Shares one interpreter that maps seven float inputs to three scores. initModel starts two
 * asynchronous tasks. The first checks whether the remote model is already downloaded and installs
 * either the remote model or the bundled asset model. The second is a download that installs the
 * remote model once it succeeds. Whichever callback runs last sets the interpreter. runInference
 * dereferences the interpreter with !!, so one of these callbacks must have run before it is
 * called. Callers receive the raw outputs in their listener and convert them with getScores.
 */
package com.lorlavia.app.ml

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager
import com.google.firebase.ml.custom.FirebaseCustomLocalModel
import com.google.firebase.ml.custom.FirebaseCustomRemoteModel
import com.google.firebase.ml.custom.FirebaseModelDataType
import com.google.firebase.ml.custom.FirebaseModelInputOutputOptions
import com.google.firebase.ml.custom.FirebaseModelInputs
import com.google.firebase.ml.custom.FirebaseModelInterpreter
import com.google.firebase.ml.custom.FirebaseModelInterpreterOptions
import com.google.firebase.ml.custom.FirebaseModelOutputs

object IndoorOutdoorClassifier {

    private var interpreter: FirebaseModelInterpreter? = null

    /**
     * Normalizes the array in place. Subtracting the maximum before exp keeps large values from
     * overflowing. For example, [1,2,3] becomes exps of about 0.135, 0.368 and 1, which sum to
     * 1.503 and give about 0.090, 0.245 and 0.665. An empty array is left unchanged.
     */
    private fun softmax(array: FloatArray) {
        var maxVal = Float.NEGATIVE_INFINITY
        for (aFloat in array) {
            maxVal = Math.max(maxVal, aFloat)
        }
        var sumVal = .0f
        for (i in array.indices) {
            array[i] = Math.exp((array[i] - maxVal).toDouble()).toFloat()
            sumVal += array[i]
        }
        for (i in array.indices) {
            array[i] = array[i] / sumVal
        }
    }

    fun initModel() {
        val localSource = FirebaseCustomLocalModel.Builder()
            .setAssetFilePath("indoor_outdoor.tflite").build()

        val remoteSource = FirebaseCustomRemoteModel.Builder("indoor-outdoor-detector")
            .build()
        FirebaseModelManager.getInstance().isModelDownloaded(remoteSource)
            .addOnSuccessListener(DownloadCheckListener(remoteSource, localSource))
        val conditions = FirebaseModelDownloadConditions.Builder()
            .build()
        // Runs on completion whether or not the download succeeded, and switches to the remote
        // model only when it succeeded.
        FirebaseModelManager.getInstance().download(remoteSource, conditions)
            .addOnCompleteListener(RemoteModelLoadListener(remoteSource))
    }

    fun runInference(input: FloatArray, onSuccessListener: OnSuccessListener<in FirebaseModelOutputs>) {
        val inputOutputOptions = FirebaseModelInputOutputOptions.Builder()
            .setInputFormat(0, FirebaseModelDataType.FLOAT32, intArrayOf(7))
            .setOutputFormat(0, FirebaseModelDataType.FLOAT32, intArrayOf(1, 3))
            .build()
        val inputs = FirebaseModelInputs.Builder()
            .add(input)
            .build()

        // On failure only a stack trace is printed, and the caller's success listener is never
        // invoked.
        interpreter!!.run(inputs, inputOutputOptions)
            .addOnSuccessListener(onSuccessListener)
            .addOnFailureListener(StackTraceFailureListener)
    }

    fun getScores(result: FirebaseModelOutputs): FloatArray {
        // The output comes back as a 1×3 array. Row 0 holds the three raw values.
        val output = result.getOutput<Array<FloatArray>>(0)
        val probabilities = output[0]
        // softmax rewrites row 0 in place, so the returned array is the output's own row, not a
        // copy.
        softmax(probabilities)
        return probabilities
    }

    private class DownloadCheckListener(
        private val remoteSource: FirebaseCustomRemoteModel,
        private val localSource: FirebaseCustomLocalModel,
    ) : OnSuccessListener<Boolean> {
        override fun onSuccess(isDownloaded: Boolean) {
            // Uses the remote model if it is already on the device, otherwise the model bundled as
            // an asset.
            val options = if (isDownloaded) {
                FirebaseModelInterpreterOptions.Builder(remoteSource).build()
            } else {
                FirebaseModelInterpreterOptions.Builder(localSource).build()
            }
            setInterpreter(FirebaseModelInterpreter.getInstance(options))
        }
    }

    private object StackTraceFailureListener : OnFailureListener {
        override fun onFailure(e: Exception) {
            e.printStackTrace()
        }
    }

    private class RemoteModelLoadListener(private val remoteSource: FirebaseCustomRemoteModel) :
        OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            // A failed or cancelled download leaves whichever interpreter is already installed.
            if (!task.isSuccessful) return
            val options = FirebaseModelInterpreterOptions.Builder(remoteSource).build()
            setInterpreter(FirebaseModelInterpreter.getInstance(options))
        }
    }


    /**
     * Public, so callers can replace the interpreter. Passing null makes the next runInference
     * throw.
     */
    fun setInterpreter(interpreter: FirebaseModelInterpreter?) {
        this.interpreter = interpreter
    }
}
