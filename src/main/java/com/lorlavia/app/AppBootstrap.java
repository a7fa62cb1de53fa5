/*
 * Application start-up that, after the base start-up, initialises Firebase, loads the
 * indoor/outdoor model, tags crash reports with the current user id, then runs the external
 * start-up initializer.
 */
package com.lorlavia.app;

import com.lorlavia.app.ml.IndoorOutdoorClassifier;
import com.lorlavia.app.utils.AuthHelper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import external.sdk.services.setup.startup.StartupInitializer;

public class AppBootstrap extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);

        IndoorOutdoorClassifier.INSTANCE.initModel();

        FirebaseCrashlytics.getInstance().setUserId(AuthHelper.getUserId());

        // Any exception from the external initializer is discarded, so application creation still
        // completes.
        try {
            StartupInitializer.initialize(this);
        } catch (Exception ignore) {
        }
    }
}
