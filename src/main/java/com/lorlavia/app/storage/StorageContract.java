/*
 * Defines the provider's public URIs: a root URI whose deletion resets the database, one URI per
 * table, and the aggregate history URIs that only query serves. Each nested table class builds
 * item URIs by appending an id segment, and reads the id back as path segment 1, the form the
 * provider's item routes expect.
 */
package com.lorlavia.app.storage;

import android.net.Uri;
import android.provider.BaseColumns;

public class StorageContract {

    /**
     * Deleting exactly this URI makes AProvider delete and recreate the whole database file.
     */
    public static final Uri contentUri = Uri.parse("content://com.lorlavia.app");
    
    public static class HistoryTable implements BaseColumns {
    			
        public static final Uri historyUri = contentUri.buildUpon().appendPath("history_v3").build();

        public static final Uri historyMinuteUri = contentUri.buildUpon().appendPath("history_v3_minute").build();
        public static final Uri historyDayUri = contentUri.buildUpon().appendPath("history_v3_day").build();
        public static final Uri historyMonthUri = contentUri.buildUpon().appendPath("history_v3_month").build();
        public static final Uri historyHourUri = contentUri.buildUpon().appendPath("history_v3_hour").build();
        public static final Uri historyPmAvgUri = contentUri.buildUpon().appendPath("history_v3_pm_avg").build();

        public static Uri buildHistoryUri(String id) {
            return historyUri.buildUpon().appendPath(id).build();
        }

        /**
         * Expects the form <table>/<id>; a URI with fewer than two path segments throws
         * IndexOutOfBoundsException.
         */
        public static String getIdSegment(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }    
    
    
    public static class NotificationsTable implements BaseColumns {
    	
        public static final Uri notificationsUri = contentUri.buildUpon().appendPath("notifications").build();

        public static Uri buildNotificationsUri(String id) {
            return notificationsUri.buildUpon().appendPath(id).build();
        }
        
        public static String getIdSegment(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }    
    
    public static class MapTable implements BaseColumns {
    	
        public static final Uri mapUri = contentUri.buildUpon().appendPath("map").build();

        public static Uri buildMapUri(String id) {
            return mapUri.buildUpon().appendPath(id).build();
        }
        
        public static String getIdSegment(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }    

}
