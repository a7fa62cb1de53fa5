/*
 * Builds CursorLoaders and reads single typed values from a Cursor's current row. Failures come
 * back as a caller-supplied default (or null for strings) and are logged rather than thrown. None
 * of the getters move the cursor, so the caller must position it first.
 */
package com.lorlavia.app.utils;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.text.SpannableString;

/**
 * Various helper methods for working with cursors
 */
public class CursorHelper {
    private static final SpannableString emptySpannable = new SpannableString("");

    /**
     * Any exception from building the loader, including a null query, is logged and rethrown as an
     * ExceptionWithErrorCode with category 4.
     */
    public static CursorLoader createCursorLoader(Context context, QueryArgs query) throws ExceptionWithErrorCode {
        Logger.logDebug(256, "query = ", query);
        CursorLoader loader;
        try {
            loader = new CursorLoader(context,
                    query.uri,
                    query.projection,
                    query.selection,
                    query.selectionArgs,
                    query.sortOrder);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(256, e);
            throw new ExceptionWithErrorCode(e).setCategory(4);
        }
        return loader;
    }

    /**
     * Accepts null or already closed cursors, and logs errors from close instead of throwing them.
     */
    public static void closeCursor(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable(256, e);
        }
    }

    public static double getDouble(Cursor data, String column, double def) {
        try {
            // A null or closed cursor, a null column name, or an empty result all return def
            // without touching the cursor.
            if (data == null || column == null || data.isClosed() || data.getCount() == 0) {
                return def;
            }
            int idx = data.getColumnIndex(column);
            // getColumnIndex returns −1 for an unknown column name, so a missing column also
            // yields def.
            if (idx < 0 || idx >= data.getColumnCount()) {
                return def;
            }
            return data.getDouble(idx);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(256, e);
        }
        return def;
    }

    public static float getFloat(Cursor data, String column, float def) {
        try {
            if (data == null || column == null || data.isClosed() || data.getCount() == 0) {
                return def;
            }
            int idx = data.getColumnIndex(column);
            if (idx < 0 || idx >= data.getColumnCount()) {
                return def;
            }
            return data.getFloat(idx);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(256, e);
        }
        return def;
    }

    public static int getInt(Cursor data, String column, int def) {
        try {
            if (data == null || column == null || data.isClosed() || data.getCount() == 0) {
                return def;
            }
            int idx = data.getColumnIndex(column);
            if (idx < 0 || idx >= data.getColumnCount()) {
                return def;
            }
            return data.getInt(idx);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(256, e);
        }
        return def;
    }

    public static long getLong(Cursor data, String column, long def) {
        try {
            if (data == null || column == null || data.isClosed() || data.getCount() == 0) {
                return def;
            }
            int idx = data.getColumnIndex(column);
            if (idx < 0 || idx >= data.getColumnCount()) {
                return def;
            }
            return data.getLong(idx);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(256, e);
        }
        return def;
    }

    /**
     * Uses the same checks as the numeric getters, but returns null in place of a default value.
     */
    public static String getString(Cursor data, String column) {
        try {
            if (data == null || column == null || data.isClosed() || data.getCount() == 0) {
                return null;
            }
            int idx = data.getColumnIndex(column);
            if (idx < 0 || idx >= data.getColumnCount()) {
                return null;
            }
            return  data.getString(idx);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(256, e);
        }
        return null;
    }

}
