package com.lorlavia.app.utils;

/**
 * The name screens use for LocaleUtils: wrapContext gives the context in the chosen language.
 */
public final class ContextUtils extends LocaleUtils {

    private ContextUtils() {
    }
}
