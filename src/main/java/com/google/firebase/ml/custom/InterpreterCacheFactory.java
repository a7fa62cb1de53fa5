/*
 * Component factory whose shared instance returns a new, empty InterpreterCache on each call and
 * does not use the container argument.
 */
package com.google.firebase.ml.custom;

import com.google.firebase.components.e_2;
import com.google.firebase.components.g;

final class InterpreterCacheFactory implements g {

    static final g instance = new InterpreterCacheFactory();

    private InterpreterCacheFactory() {}

    @Override
    public final Object a(e_2 containerp) {
        return new InterpreterCache();
    }
}
