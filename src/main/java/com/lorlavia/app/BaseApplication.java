/*
 * Application base whose initSdks hook does nothing unless a subclass overrides it.
 */
package com.lorlavia.app;

import android.app.Application;

public class BaseApplication extends Application {

    protected void initSdks(){}
}
