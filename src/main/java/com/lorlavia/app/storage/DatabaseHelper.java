/*
 * Creates and migrates the provider's SQLite schema: history_v3 readings, notifications and map,
 * all stored in one file at schema version 24. createHistoryTable builds all three tables, so a
 * fresh install and a downgrade both end with the full schema. onUpgrade brings older files
 * forward by copying or altering history_v3 and adding the columns and tables each old version
 * lacks. Each step catches and prints its own exception so that later steps still run.
 * removeDatabaseFile deletes the file so the provider can start over with a new helper.
 */
package com.lorlavia.app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlavia.app.utils.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context context;

    public DatabaseHelper(Context context) {
        // When this number is raised, the next open calls onUpgrade with the stored old version,
        // or onDowngrade if the file is newer.
        super(context, "lorlavia.db", null, 24);
        this.context = context;
    }

    private void createMapTable(SQLiteDatabase db) {
        // Map rows are keyed by a text _id. ON CONFLICT REPLACE means inserting an existing id
        // overwrites the old row instead of failing.
        db.execSQL("CREATE TABLE map ("
                + "_id TEXT PRIMARY KEY,"
                + "data TEXT,"
                + "lat double NOT NULL,"
                + "lon double NOT NULL,"
                + "UNIQUE (_id) ON CONFLICT REPLACE)"
        );

    }

    private void createNotificationsTable(SQLiteDatabase db) {
        // item_id is unique with REPLACE, so a second notification for the same item removes the
        // earlier row, and the new row gets a new autoincrement _id. The time column defaults to
        // the insert moment in UTC.
        db.execSQL("CREATE TABLE notifications ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + "type INTEGER NOT NULL DEFAULT 0,"
                + "read INTEGER NOT NULL DEFAULT 0,"
                + "item_id INTEGER NOT NULL,"
                + "mac TEXT,"
                + "data TEXT NOT NULL,"
                + "UNIQUE (item_id) ON CONFLICT REPLACE)"
        );
    }

    private void createHistoryTable(SQLiteDatabase db) {
        // (time, mac) is unique with IGNORE, so a repeated reading from the same device at the
        // same time is silently dropped. lat and lon default to -1000.0, outside the valid range
        // for coordinates, and type defaults to -1.
        db.execSQL("CREATE TABLE history_v3 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "time DATETIME NOT NULL,"
                + "data_voc REAL DEFAULT 0,"
                + "data_temp REAL DEFAULT 0,"
                + "data_hum REAL DEFAULT 0,"
                + "data_pressure REAL DEFAULT 0,"
                + "data_altimeter REAL DEFAULT 0,"
                + "data_pm_1 INTEGER DEFAULT 0,"
                + "data_pm_2_5 INTEGER DEFAULT 0,"
                + "data_pm_10 INTEGER DEFAULT 0,"
                + "lat double NOT NULL DEFAULT -1000.0,"
                + "lon double NOT NULL DEFAULT -1000.0,"
                + "sync INTEGER NOT NULL DEFAULT 0,"
                + "mac TEXT NOT NULL,"
                + "is_heating INTEGER NOT NULL DEFAULT 0,"
                + "is_charging INTEGER NOT NULL DEFAULT 0,"
                + "is_pm_on INTEGER NOT NULL DEFAULT 0,"
                + "type INTEGER NOT NULL DEFAULT -1,"
                + "type_probability REAL NOT NULL DEFAULT 0,"
                + "avg_pm_2_5_24h REAL NOT NULL DEFAULT 0,"
                + "avg_pm_2_5_3h REAL NOT NULL DEFAULT 0,"
                + "avg_pm_10_24h REAL NOT NULL DEFAULT 0,"
                + "avg_pm_10_3h REAL NOT NULL DEFAULT 0,"
                + "UNIQUE (time,mac) ON CONFLICT IGNORE)"
        );

        // Creating these here means every caller of createHistoryTable, including onDowngrade,
        // gets all three tables.
        createNotificationsTable(db);

        createMapTable(db);
    }

    public static void removeDatabaseFile(Context ctx) {
        // Context.deleteDatabase also removes the file's journal. Close any open helper first, as
        // AProvider.resetDatabase does.
        ctx.deleteDatabase("lorlavia.db");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createHistoryTable(db);
    }

    /**
     * Drops all tables and creates them anew instead of failing on a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each drop has its own try, so a missing table does not stop the others. The rebuild
        // afterwards recreates all three tables empty, discarding every stored row.
        try {
            db.execSQL("DROP TABLE history_v3");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE notifications");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE map");
        } catch (Exception e) {
            e.printStackTrace();
        }

        createHistoryTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Logger.logVerbose(256, "onUpgrade() from " + oldVersion + " to " + newVersion);

        Logger.logVerbose(256, "After upgrade logic, at version " + oldVersion);
        // Any version other than 24 runs the migration chain; a call with oldVersion 24 does
        // nothing.
        if (oldVersion != 24) {
            Logger.logWarn(256, "Upgrade unsuccessful -- destroying old data during upgrade");
            // Versions below 10 start from the fresh schema. Versions 10 to 14, and exactly 15,
            // copy history_v3 through a temporary table, keeping the columns that version had.
            // Versions 16 and above go straight to the column additions.
            if (oldVersion < 10) {
                onCreate(db);
            } else if (oldVersion < 15) {
                try {
                    final String tmpTable = "tmp";
                    db.beginTransaction();
                    // Renaming first frees the name so createHistoryTable can build the new
                    // layout. The old rows are copied over before the temporary table is dropped,
                    // and any exception leaves the transaction unmarked, so the copy rolls back.
                    db.execSQL("ALTER TABLE history_v3  RENAME TO " + tmpTable);
                    createHistoryTable(db);
                    db.execSQL("INSERT INTO history_v3 (_id, time, data_voc, data_temp, data_hum, lat, lon, sync, time, mac) SELECT _id, time, data_voc, data_temp, data_hum, lat, lon, sync, time, mac FROM " + tmpTable + ";");
                    db.execSQL("DROP TABLE " + tmpTable);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            } else if (oldVersion == 15) {
                try {
                    final String tmpTable = "tmp";
                    db.beginTransaction();
                    db.execSQL("ALTER TABLE history_v3  RENAME TO " + tmpTable);
                    createHistoryTable(db);
                    db.execSQL("INSERT INTO history_v3 (_id, time, data_voc, data_temp, data_hum, data_pressure, data_altimeter, data_pm_1, data_pm_2_5, data_pm_10, lat, lon, sync, time, mac) SELECT _id, time, data_voc, data_temp, data_hum, data_pressure, data_altimeter, data_pm_1, data_pm_2_5, data_pm_10, lat, lon, sync, time, mac FROM " + tmpTable + ";");
                    db.execSQL("DROP TABLE " + tmpTable);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }

            // These additions run for every old version. When a column already exists, its ALTER
            // throws and is printed, and finally still marks the transaction successful, so the
            // statements before the failure are committed.
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE history_v3  ADD COLUMN is_heating INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE history_v3  ADD COLUMN is_charging INTEGER NOT NULL DEFAULT 0");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE history_v3  ADD COLUMN is_pm_on INTEGER NOT NULL DEFAULT 0");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE history_v3  ADD COLUMN data_pressure REAL DEFAULT 0");
                db.execSQL("ALTER TABLE history_v3  ADD COLUMN data_altimeter REAL DEFAULT 0");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
            }


            // From here each step is gated on oldVersion: below 21 adds notifications, below 22
            // the type columns, below 23 map, and below 24 the rolling PM averages.
            if (oldVersion < 21) {
                try {
                    createNotificationsTable(db);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (oldVersion < 22) {
                try {
                    db.beginTransaction();
                    db.execSQL("ALTER TABLE history_v3 ADD COLUMN type INTEGER " +
                            "NOT NULL DEFAULT -1");
                    db.execSQL("ALTER TABLE history_v3 ADD COLUMN type_probability REAL " +
                            "NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }

            if (oldVersion < 23) {
                try {
                    createMapTable(db);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // These four columns are the ones that bulkInsert on the history URI fills in.
            if (oldVersion < 24) {
                try {
                    db.beginTransaction();
                    db.execSQL("ALTER TABLE history_v3 ADD COLUMN avg_pm_2_5_24h REAL NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE history_v3 ADD COLUMN avg_pm_2_5_3h REAL NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE history_v3 ADD COLUMN avg_pm_10_24h REAL NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE history_v3 ADD COLUMN avg_pm_10_3h REAL NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
        }
    }
}
