/*
 * Application class that, after the bootstrap start-up, fills process-wide static state that the
 * rest of the app reads through static getters: context, version, device id and user agent. All of
 * these stay null until onCreate has run. onCreate then runs, in order, a one-time file removal,
 * analytics, initSdks (WorkManager), clearing of generic preferences, the version lookup and the
 * device id and user agent build.
 */
package com.lorlavia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.WorkManager;

import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AnalyticsHelper;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.Image;
import com.lorlavia.app.utils.LocaleWrapper;
import com.lorlavia.app.utils.Sha1Hasher;

import java.io.File;

public class TheApp extends AppBootstrap {
    /**
     * Assigned only after the bootstrap onCreate returns, so code run by AppBootstrap.onCreate
     * gets null from getAppContext.
     */
    private static Context appContext;
    private static int versionCode;
    private static String versionName;
    private static String appName;
    private static String userAgent;

    /**
     * Stays null in the test environment, because onCreate skips the device id build there.
     */
    public static String deviceId;
    // Salt of the X-Hash header that HttpRequest signs request data with.
    public static final String HASH_SALT = Sha1Hasher.signKey;

    static {
        // Runs once when the class loads, before any activity inflates vector resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Format is name/version (manufacturer; device; model; Android release; language), for example
     * "Airlytic/2.5 (maker; dev; M1; Android 13; en)".
     */
    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Returns the same string as getUserAgent.
     */
    public static String getDeviceInfo() {
        return userAgent;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static boolean isTestEnvironment(){
        return  "robolectric".equals(Build.FINGERPRINT);
    }

    /**
     * The clear-task flags discard the existing back stack so the main screen starts fresh; with
     * killApp the process exits right after the activity start request.
     */
    public static void restartApp(Context context, boolean killApp){
        Intent restartIntent = IntentFactory.createMainWithDataIntent(null);
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(restartIntent);
        if(killApp) {
            System.exit(0);
        }
    }

    @Override
    protected void initSdks() {
        // The library's start-up provider is not merged into this manifest, so WorkManager starts here,
        // once per process as that provider would (a second initialize throws).
        if (!WorkManager.isInitialized()) WorkManager.initialize(this, new androidx.work.Configuration.Builder().build());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale wrapper is applied before the base context is attached, so resources resolve
        // in the app's chosen language.
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the locale wrapper again after each configuration change.
        LocaleWrapper.wrap(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        // one-time removal of the ZoomTables.data file
        {
            try {
                SharedPreferences prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
                // The preference key marks that the deletion has run, so the file is removed once
                // per install; any failure is ignored and leaves the key unset.
                if(!prefs.contains("fixed")){
                    File zoomFile = new File(this.getFilesDir(), "ZoomTables.data");
                    zoomFile.delete();
                    prefs.edit().putBoolean("fixed", true).apply();
                }
            } catch (Exception ignored){
            }
        }

        AnalyticsHelper.init(this);

        // Runs after analytics set-up; in this class it starts WorkManager if it is not already
        // running.
        initSdks();

        GeneralPreferences.clearGenericPrefs(this);
        // The configuration's language code becomes the last field of the user agent.
        String language = appContext.getResources().getConfiguration().locale.getLanguage();
        // "Unknown" is kept if the package lookup throws; versionCode then stays 0.
        String versionName = "Unknown";
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            AppLog.logErrorWithThrowable(128, e);
        }
        TheApp.versionName = versionName;
        appName = "Airlytic";
        if (!isTestEnvironment()) {
            Image image = new Image(appContext);
            // Every "X" in the joined string is replaced by "9".
            deviceId = Sha1Hasher.sealKey + image.getPrimaryCodec();
            deviceId = deviceId.replaceAll("X", "9");
        }
        //noinspection StringBufferReplaceableByString
        userAgent = new StringBuilder(appName).append("/").append(versionName).append(" (")
                .append(Build.MANUFACTURER).append("; ")
                .append(Build.DEVICE).append("; ")
                .append(Build.MODEL).append("; Android ")
                .append(Build.VERSION.RELEASE).append("; ")
                .append(language).append(")").toString();
    }
}
