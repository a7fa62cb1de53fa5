/*
 * Exposes the app's SQLite database through a content provider whose URIs live under the
 * com.lorlavia.app authority. A static UriMatcher turns each path into an integer code, and query,
 * insert, update, delete, bulkInsert and getType all switch on that code. Plain table and item
 * routes become a SelectionBuilder that names the table and, for item URIs, adds an _id filter.
 * The minute, hour, day, month and PM-average history routes are read-only and run hand-written
 * aggregate SQL instead. Every operation fetches its database from the current dbHelper, because
 * deleting the root URI replaces that helper.
 */
package com.lorlavia.app.storage;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.lorlavia.app.utils.Logger;
import com.lorlavia.app.utils.SelectionBuilder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

public class AProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher; the hundreds digit groups them by table: 1xx history,
     * 2xx notifications, 3xx map.
     */
    private static final int HISTORY = 100;
    private static final int HISTORY_ID = 101;

    /**
     * Aggregate history routes. Only query handles these codes; buildQuery, buildQueryForUri,
     * getType, insert and bulkInsert all throw for them.
     */
    private static final int HISTORY_MINUTE = 102;
    private static final int HISTORY_DAY = 103;
    private static final int HISTORY_MONTH = 104;
    private static final int HISTORY_HOUR = 105;

    private static final int HISTORY_PM_AVG = 106;

    private static final int NOTIFICATIONS = 200;
    private static final int NOTIFICATIONS_ID = 201;

    private static final int MAP = 300;
    private static final int MAP_ID = 301;

    /**
     * Owner of the database connection. It is created in onCreate and swapped for a fresh instance
     * by resetDatabase, so code must read this field each time instead of keeping the helper.
     */
    private DatabaseHelper dbHelper;

    /** {@link UriMatcher} instance to perform lookup
     *  of history, notifications and map uri types. */
    private static final UriMatcher uriMatcher = createUriMatcher();

    /** Build and return a {@link UriMatcher} that catches all {@link Uri}
      * variations supported by this {@link ContentProvider}. */
    private static UriMatcher createUriMatcher() {
        // With NO_MATCH, an unregistered URI, including the bare authority root, matches to -1,
        // and every switch below sends -1 to its throwing default case.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI("com.lorlavia.app", "history_v3", HISTORY);
        // '*' matches exactly one extra segment, so history_v3/42 and history_v3/abc both give
        // HISTORY_ID. history_v3_minute is a different first segment and gets its own code.
        matcher.addURI("com.lorlavia.app", "history_v3/*", HISTORY_ID);
        matcher.addURI("com.lorlavia.app", "history_v3_minute", HISTORY_MINUTE);
        matcher.addURI("com.lorlavia.app", "history_v3_day", HISTORY_DAY);
        matcher.addURI("com.lorlavia.app", "history_v3_month", HISTORY_MONTH);
        matcher.addURI("com.lorlavia.app", "history_v3_hour", HISTORY_HOUR);
        matcher.addURI("com.lorlavia.app", "history_v3_pm_avg", HISTORY_PM_AVG);

        matcher.addURI("com.lorlavia.app", "notifications", NOTIFICATIONS);
        matcher.addURI("com.lorlavia.app", "notifications/*", NOTIFICATIONS_ID);

        matcher.addURI("com.lorlavia.app", "map", MAP);
        matcher.addURI("com.lorlavia.app", "map/*", MAP_ID);

        return matcher;
    }


    /** Build a {@link SelectionBuilder} to match the requested
      * {@link Uri}. This is used by the {@link #update}
      * and {@link #delete} operations. */
    private SelectionBuilder buildQueryForUri(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = uriMatcher.match(uri);
        switch (match) {
            case HISTORY: {
                return builder.setTable("history_v3");
            }
            case NOTIFICATIONS: {
                return builder.setTable("notifications");
            }
            case NOTIFICATIONS_ID: {
                final String id = StorageContract.NotificationsTable.getIdSegment(uri);
                return builder.setTable("notifications").addSelection("_id=?", id);
            }
            case MAP: {
                return builder.setTable("map");
            }
            case MAP_ID: {
                final String id = StorageContract.MapTable.getIdSegment(uri);
                return builder.setTable("map").addSelection("_id=?", id);
            }
            case HISTORY_ID: {
                final String id = StorageContract.HistoryTable.getIdSegment(uri);
                return builder.setTable("history_v3").addSelection("_id=?", id);
            }
            default: {
                // Reached for unmatched URIs (-1) and for the aggregate history codes, which
                // cannot be updated or deleted.
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }

	/**
	 * Same table and _id mapping as buildQueryForUri, but it takes the match code query has
	 * already computed, so the URI is matched only once.
	 */
	private SelectionBuilder buildQuery(Uri uri, int mMatch) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (mMatch) {
            case HISTORY: {
                return builder.setTable("history_v3");
            }
            case NOTIFICATIONS: {
                return builder.setTable("notifications");
            }
            case NOTIFICATIONS_ID: {
                final String id = StorageContract.NotificationsTable.getIdSegment(uri);
                return builder.setTable("notifications").addSelection("_id=?", id);
            }
            case MAP: {
                return builder.setTable("map");
            }
            case MAP_ID: {
                final String id = StorageContract.MapTable.getIdSegment(uri);
                return builder.setTable("map").addSelection("_id=?", id);
            }
            case HISTORY_ID: {
                final String id = StorageContract.HistoryTable.getIdSegment(uri);
                return builder.setTable("history_v3").addSelection("_id=?", id);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
	}

	/**
	 * The helper is closed before the file is deleted so that no open connection remains on it.
	 * The new helper opens lazily and rebuilds the schema through DatabaseHelper.onCreate on first
	 * use.
	 */
	private void resetDatabase() {
	    this.dbHelper.close();
	    DatabaseHelper.removeDatabaseFile(getContext());
	    this.dbHelper = new DatabaseHelper(getContext());
	}

	private void notifyUriChanged(Uri uri) {
        // A null observer means no registered observer is excluded from the change notice.
        getContext().getContentResolver().notifyChange(uri, null);
	}
	
    /**
     * Runs every operation inside one transaction. Each operation calls back into this provider's
     * insert, update or delete on the same helper's database, and receives the results so far so
     * it can use back-references. If any operation throws, setTransactionSuccessful is skipped and
     * endTransaction rolls the whole batch back.
     */
    @Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
    		final int numOperations = operations.size();
    		final ContentProviderResult[] results = new ContentProviderResult[numOperations];
    		for (int i = 0; i < numOperations; i++) {
    			results[i] = operations.get(i).apply(this, results, i);
    		}
    		db.setTransactionSuccessful();
    		return results;
    	} finally {
    		db.endTransaction();
    	}
	}

	/**
	 * Only the history and map tables accept bulk calls, each in its own transaction, and no
	 * change notice is sent. For history, no rows are inserted: each ContentValues updates the
	 * four rolling PM averages of the existing row with its _id. For map, the table is cleared and
	 * refilled, so an empty array leaves the map empty.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

	    SQLiteDatabase mDb = dbHelper.getWritableDatabase();

        int count = 0;

	    switch (uriMatcher.match(uri)) {
            case HISTORY: {
                mDb.beginTransaction();
                try {
                    // The statement is compiled once and rebound for each row. Every value needs
                    // all five keys, because unboxing a missing Double or Long throws
                    // NullPointerException and rolls the transaction back.
                    SQLiteStatement stmt = mDb.compileStatement("update history_v3"
                            + " set avg_pm_2_5_24h = ?,avg_pm_2_5_3h = ?,"
                            + "avg_pm_10_24h = ?,avg_pm_10_3h = ? where _id = ?");
                    for (ContentValues cv: values) {
                        stmt.bindDouble(1, cv.getAsDouble("avg_pm_2_5_24h"));
                        stmt.bindDouble(2, cv.getAsDouble("avg_pm_2_5_3h"));
                        stmt.bindDouble(3, cv.getAsDouble("avg_pm_10_24h"));
                        stmt.bindDouble(4, cv.getAsDouble("avg_pm_10_3h"));
                        stmt.bindDouble(5, cv.getAsLong("_id"));
                        stmt.executeUpdateDelete();
                    }
                    // Counts input values, not rows changed: a value whose _id matches no row
                    // still adds one.
                    count = values.length;
                    mDb.setTransactionSuccessful();
                } finally {
                    mDb.endTransaction();
                }
                break;
            }
            case MAP: {
                mDb.beginTransaction();
                try {
                    // The clear happens inside the same transaction, so a failure partway through
                    // restores the previous map contents.
                    mDb.delete("map", null, null);
                    // The map table's ON CONFLICT REPLACE on _id means a duplicate _id within the
                    // array keeps the last value given.
                    SQLiteStatement stmt = mDb.compileStatement("insert into map(_id,lat,lon,data) values (?,?,?,?)");
                    for (ContentValues cv : values) {
                        stmt.bindString(1, cv.getAsString("_id"));
                        stmt.bindDouble(2, cv.getAsDouble("lat"));
                        stmt.bindDouble(3, cv.getAsDouble("lon"));
                        stmt.bindString(4, cv.getAsString("data"));
                        stmt.execute();
                    }
                    count = values.length;
                    mDb.setTransactionSuccessful();
                } finally {
                    mDb.endTransaction();
                }

                break;
            }
            default: {
                throw new UnsupportedOperationException("unsupported uri: " + uri);
            }
        }

        return count;

    }

	/**
	 * Deleting the root URI wipes the whole database file. Any other URI deletes the rows selected
	 * by its route together with the caller's selection and arguments, and returns the builder's
	 * result.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

	    Logger.logVerbose(256, "delete(uri=" + uri + ")");

	    // Any Uri equal to contentUri triggers a full reset, whichever instance it is.
	    if (StorageContract.contentUri.equals(uri)) {
	        // Handle whole database deletes
	        resetDatabase();
	        notifyUriChanged(uri);
	        // A fixed 1 for the reset, not a count of deleted rows.
	        return 1;
	    }
	    
	    final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Throws UnsupportedOperationException for aggregate or unmatched URIs before anything is
        // deleted.
        final SelectionBuilder builder = buildQueryForUri(uri);

        final int match = uriMatcher.match(uri);

        int ret = builder.addSelection(selection, selectionArgs).delete(db);
     
        // Only a delete on the whole map table skips the notice; deleting a single map/<id> still
        // notifies.
        if (match != MAP)
        // if match is map, do not notify data update
            notifyUriChanged(uri);

	    return ret;
	}


    /**
     * Returns the current helper's readable database for direct use. Fetch it again after a
     * root-URI delete, since resetDatabase closes the helper that opened it.
     */
    public SQLiteDatabase getReadDatabase() {
        return dbHelper.getReadableDatabase();
    }

	/**
	 * Returns a dir MIME type for table routes and an item type for id routes. The aggregate
	 * history routes have no type and throw.
	 */
	@Override
	public String getType(Uri uri) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case NOTIFICATIONS: {
        	    return "vnd.android.cursor.dir/vnd.lorlavia.notifications";
            }
            case NOTIFICATIONS_ID: {
        	    return "vnd.android.cursor.item/vnd.lorlavia.notifications";
            }
            case MAP: {
            	return "vnd.android.cursor.dir/vnd.lorlavia.map";
            }
            case MAP_ID: {
                return "vnd.android.cursor.item/vnd.lorlavia.map";
            }
            case HISTORY_ID: {
                return "vnd.android.cursor.item/vnd.lorlavia.history_v3";
            }
            case HISTORY: {
                return "vnd.android.cursor.dir/vnd.lorlavia.history_v3";
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
	}

    /**
     * Inserts one row and builds the returned item URI from the '_id' passed in values, not from
     * the rowid SQLite assigns, so an id the database generates is not reported back.
     * insertOrThrow throws on constraint failures, but the table-level conflict clauses mean some
     * duplicates are replaced or ignored instead.
     */
    @Override
	public Uri insert(Uri uri, ContentValues values) {

		Logger.logVerbose(256, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final int match = uriMatcher.match(uri);
        switch (match) {
        	case NOTIFICATIONS: {
        	    db.insertOrThrow("notifications", null, values);
                // Only notification inserts notify observers; map and history inserts return
                // without a change notice.
                notifyUriChanged(uri);
        	    return StorageContract.NotificationsTable.buildNotificationsUri(values.getAsString("_id"));
        	}
        	case MAP: {
        		// An existing map _id is replaced, not rejected, because of the map table's ON
        		// CONFLICT REPLACE.
        		db.insertOrThrow("map", null, values);
        		return StorageContract.MapTable.buildMapUri(values.getAsString("_id"));
        	}
        	case HISTORY: {
        		// A row whose time and mac already exist is silently ignored under the table's ON
        		// CONFLICT IGNORE, yet an item URI is still returned.
        		db.insertOrThrow("history_v3", null, values);
        		return StorageContract.HistoryTable.buildHistoryUri(values.getAsString("_id"));
        	}
        	default: {
        	    throw new UnsupportedOperationException("Unknown insert uri: " + uri);
        	}
        }
	}


	@Override
	public boolean onCreate() {
	    // The helper only records the context here; the database file is opened or created on the
	    // first readable or writable request.
	    dbHelper = new DatabaseHelper(getContext());
		return true;
	}

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // No URI is served as a file: every match falls to the default case and throws.
        switch (uriMatcher.match(uri)) {
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }
	
    /**
     * Dispatches on the match code to one of three paths: time-bucketed aggregates, a rolling PM
     * average built from correlated subqueries, or a plain SelectionBuilder query for table and
     * item routes. Only the plain path registers the cursor for change notification.
     */
    @Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int mMatch = uriMatcher.match(uri);
        if (Logger.isLoggable(16, 256)) {
            Logger.logVerbose(256, "uri=" + uri + " match=" + mMatch + " proj=" + Arrays.toString(projection) + " selection=" + selection + " args="
                    + Arrays.toString(selectionArgs) + ")");
        }
        switch (mMatch) {
            case HISTORY_MINUTE:
            case HISTORY_DAY:
            case HISTORY_MONTH:
            case HISTORY_HOUR: {
                // The caller's selection is spliced into the SQL text, selectionArgs are bound to
                // its '?' placeholders, and projection and sortOrder are ignored. A null selection
                // becomes WHERE 1, which keeps every row.
                StringBuilder sql =
                        new StringBuilder("SELECT "
                        + "time, avg(data_voc) as avg_voc,"
                        + " avg(data_hum) as avg_hum,"
                        + " avg(data_temp) as avg_temp, avg(data_pressure) as avg_pressure,"
                        + " avg(data_altimeter) as avg_altimeter, avg(is_heating) as avg_is_heating,"
                        + " avg(is_charging) as avg_is_charging, avg(is_pm_on) as avg_is_pm_on,"
                        + " avg(data_pm_1) as avg_pm_1, avg(data_pm_2_5) as avg_pm_2_5,"
                        + " avg(data_pm_10) as avg_pm_10,"
                        + " avg( avg_pm_2_5_24h) as avg_pm_2_5_24h, avg( avg_pm_2_5_3h) as avg_pm_2_5_3h,"
                        + " avg( avg_pm_10_24h) as avg_pm_10_24h, avg( avg_pm_10_3h) as avg_pm_10_3h"
                        + " FROM history_v3 WHERE ").append(selection == null ? "1" : selection);
                // The 'localtime' modifier converts each stored time to device local time before
                // formatting, so bucket edges follow the local clock. Two rows whose local times
                // differ only in seconds fall in the same minute bucket.
                if (mMatch == HISTORY_MINUTE) {
                    sql.append(" GROUP BY strftime('%Y%m%d%H%M', ")
                            .append("time")
                            .append(", 'localtime')");
                } else {
                    // Day is the fallback format, so HISTORY_DAY needs no branch of its own; month
                    // drops the day digits and hour adds the hour digits.
                    String format = "%Y%m%d";
                    if (mMatch == HISTORY_MONTH) {
                        format = "%Y%m";
                    } else if (mMatch == HISTORY_HOUR) {
                        format = "%Y%m%d%H";
                    }
                    sql.append(" GROUP BY strftime('")
                            .append(format).append("', ")
                            .append("time")
                            .append(", 'localtime')");
                }
                // Always ascending by time, whatever sortOrder the caller passed.
                sql.append(" ORDER BY ").append("time ASC");

                return db.rawQuery(sql.toString(), selectionArgs);
            }
            case HISTORY_PM_AVG: {
                // For each selected row t1, the subqueries average PM2.5 and PM10 over rows t2
                // later than 24 hours before t1.time and no later than t1.time. The t2 rows are
                // filtered only by time, not by mac or by the caller's selection, and the caller's
                // sortOrder is appended as text.
                String sql = "SELECT time, data_pm_2_5, data_pm_10, (SELECT AVG(data_pm_2_5) FROM history_v3 t2 WHERE datetime(t1.time, '-24 hours') < datetime(t2.time) AND t1.time >= datetime(t2.time)) AS avg_pm_2_5_24h, (SELECT AVG(data_pm_10) FROM history_v3 t2 WHERE datetime(t1.time, '-24 hours') < datetime(t2.time) AND t1.time >= datetime(t2.time)) AS avg_pm_10_24h" +
                        " FROM history_v3 t1 WHERE " + (selection == null ? "1" : selection) + " ORDER BY " + sortOrder;
                return db.rawQuery(sql, selectionArgs);
            } default: {
                // Most cases are handled with simple SelectionBuilder
                final SelectionBuilder builder = buildQuery(uri, mMatch);

                // Any non-empty 'distinct' query parameter turns on SELECT DISTINCT. The value
                // itself is not parsed, so ?distinct=false also enables it.
                final boolean distinct = !TextUtils.isEmpty(uri.getQueryParameter("distinct"));

                Cursor fusedCursor = builder
                        .addSelection(selection, selectionArgs)
                        .query(db, distinct, projection, sortOrder, null);

                // getContext can return null, so the notification URI is set only when a context
                // exists. The cursor then hears changes notified for this URI.
                Context ctx = getContext();
                if (ctx != null)
                    fusedCursor.setNotificationUri(ctx.getContentResolver(), uri);
                return fusedCursor;
            }
        }
	}

    /**
     * Applies values to the rows selected by the route's _id filter together with the caller's
     * selection, and returns the builder's result. Observers are notified every time, even when no
     * row changed, and aggregate or unmatched URIs throw.
     */
    @Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        Logger.logVerbose(256, "update(uri=" + uri + ", values=" + values.toString() + ")");

		final SQLiteDatabase db = dbHelper.getWritableDatabase();
        uriMatcher.match(uri);
		
		final SelectionBuilder builder = buildQueryForUri(uri);

        int ret = builder.addSelection(selection, selectionArgs).update(db, values);
        notifyUriChanged(uri);
	    return ret;
	}
}
