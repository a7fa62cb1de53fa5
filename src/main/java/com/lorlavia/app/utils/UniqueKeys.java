/*
 * Tags are the class canonical name plus '#' and the current millisecond, so two calls within one
 * millisecond give the same tag.
 */
package com.lorlavia.app.utils;

public class UniqueKeys {
    public static String createUniqueTag(Class<?> _clazz) {
        return new StringBuilder(_clazz.getCanonicalName())
                .append('#')
                .append(System.currentTimeMillis())
                .toString();
    }
}
