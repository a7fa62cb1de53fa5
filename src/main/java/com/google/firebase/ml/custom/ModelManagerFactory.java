/*
 * Component factory that builds a q7 from the container's w6 and the result of calling b(2) on its
 * x6.a_2, after checking the app name.
 */
package com.google.firebase.ml.custom;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_ml.q7;
import com.google.android.gms.internal.firebase_ml.w6;
import com.google.android.gms.internal.firebase_ml.x6;
import com.google.firebase.components.e_2;
import com.google.firebase.components.g;

final class ModelManagerFactory implements g {

    static final g instance = new ModelManagerFactory();

    private ModelManagerFactory() {}

    @Override
    public final Object a(e_2 components) {
        // The string reached through w6's f().k() must equal "[DEFAULT]", otherwise
        // IllegalArgumentException stops construction before any q7 is made.
        Preconditions.checkArgument(components.a(w6.class).f().k().equals("[DEFAULT]"),
            "FirebaseCustomModelManager doesn't support Nondefault FirebaseApp");
        return new q7(components.a(w6.class),
            components.a(x6.a_2.class).b(2));
    }
}
