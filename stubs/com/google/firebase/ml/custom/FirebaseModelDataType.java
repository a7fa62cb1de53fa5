// Stand-in for Firebase ML's data types (firebase-ml-model-interpreter is not served).
package com.google.firebase.ml.custom;

public class FirebaseModelDataType {
    public static final int FLOAT32 = 1;
}
