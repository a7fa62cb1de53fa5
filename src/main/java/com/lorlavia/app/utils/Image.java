/*
 * Thin wrapper over two native functions from the "image" library, which is loaded when the class
 * is first used.
 */
package com.lorlavia.app.utils;

import android.content.Context;

public class Image {
    public Image(Context context) {
    }
    public String getPrimaryCodec() {
        return getCodec(55);
    }
    public String getSecondaryCodec(){
        return getCodec4(58);
    }

    private static native String getCodec(int _codecType);
    private static native String getCodec4(int _codecType);

    static {
        // Fails with UnsatisfiedLinkError if the library is absent.
        System.loadLibrary("image");
    }
}
