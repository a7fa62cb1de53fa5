package com.lorlavia.app.utils;

import android.content.Context;

/**
 * The name services use for LocaleWrapper.
 */
public class LocaleUtils extends LocaleWrapper {

    public static Context wrapContext(Context base) {
        return wrap(base);
    }
}
