package com.lorlavia.app.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

public class AnalyticsHelper {
    private static FirebaseAnalytics analytics;

    /**
     * Does nothing until init has run; always returns an empty string.
     */
    public static String logEvent(String _eventName, Bundle _params){
        if(null != analytics) analytics.logEvent(_eventName, _params);
        return "";
    }

    /**
     * Sets user property for analytics.
     * See {@link FirebaseAnalytics#setUserProperty(String, String)}
     *
     * @param _name  user property name
     * @param _value user property value
     */
    public static void setUserProperty(String _name, String _value) {
        if(null != analytics) analytics.setUserProperty(_name, _value);
    }

    /**
     * Must run before logEvent or setUserProperty, otherwise those calls are silently dropped.
     */
    public static void init(Context _context) {
        analytics = FirebaseAnalytics.getInstance(_context);
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        if(null != messaging) {
            // Subscribes to the "general" topic.
            messaging.subscribeToTopic("general");
        }

    }
}
