/*
 * Component factory whose single shared instance builds a d_2.a_2 from CloudModel.class and the
 * value the container's c call returns for q7.class.
 */
package com.google.firebase.ml.custom;

import com.google.android.gms.internal.firebase_ml.q7;
import com.google.firebase.components.e_2;
import com.google.firebase.components.g;
import com.google.firebase.ml.common.b.d_2;

final class CloudModelComponentFactory implements g {

    static final g instance = new CloudModelComponentFactory();

    private CloudModelComponentFactory() {}

    @Override
    public final Object a(e_2 componetp) {
        return new d_2.a_2(
                CloudModel.class, componetp.c(q7.class));
    }
}
