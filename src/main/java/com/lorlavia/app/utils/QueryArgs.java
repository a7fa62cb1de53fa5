/*
 * Holds the parts of a content query (uri, projection, selection, its arguments and sort order) in
 * public mutable fields and prints them all for logging.
 */
package com.lorlavia.app.utils;

import android.net.Uri;

public class QueryArgs {
    public Uri uri;
    public String[] projection;
    public String selection;
    public String[] selectionArgs;
    public String sortOrder;

    @Override
    public String toString() {
        return QueryArgs.class.getSimpleName() + ": uri = " + uri + ", selection = " + selection + ", selectionArgs = " + Logger.arrayToString(selectionArgs) + ", sortOrder = " + sortOrder + ", projection = " + Logger.arrayToString(projection);
    }
}
