/*
 * Stores and reads air-quality readings in the history table through the app's ContentResolver,
 * keyed by device mac and a minute-precision UTC time string. Writers turn holders into
 * ContentValues in toContentValues. That step nulls sentinel readings, derives the heating and
 * charging flags and truncates time to the minute, and saveHolders adds PM carry-forward, a
 * same-minute delete and batching on top. Readers come as query methods that return Cursors or
 * QueryArgs, per-column read methods, and buildHolder/buildAverageHolder, which turn a row back
 * into a holder. The shared calendar and date formats are only used under locks; where both are
 * needed, the calendar lock is taken first, then utcDateFormat.
 */
package com.lorlavia.app.storage.news;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.StorageContract;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.CursorHelper;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.PressureUtils;
import com.lorlavia.app.utils.QueryArgs;
import com.lorlavia.ble.AqiCalculator;
import com.lorlavia.ble.UpdateDataHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryStore {

    /**
     * Format of the stored time column. Its fields run from year down to second with fixed widths,
     * so text comparisons such as time >= ? in the queries below order times correctly.
     * SimpleDateFormat is not thread-safe, so every format and parse here runs inside a
     * synchronized block on this instance.
     */
    private static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * This format keeps the device's default zone. It is used for the local reading in readTime.
     */
    private static SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Shared scratch calendar for saveHolders, toContentValues and queryLatestBefore. Each use
     * overwrites its time, so callers must hold its lock from setting it until formatting is done.
     */
    private static final Calendar calendar = Calendar.getInstance();

    static {
        // Runs once at class load so utcDateFormat formats and parses in UTC whatever the device
        // zone is.
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Formats a calendar's time as stored UTC text, under the utcDateFormat lock.
     */
    private static String formatUtc(Calendar cal) {
        synchronized (utcDateFormat) {
            return utcDateFormat.format(cal.getTime());
        }
    }

    /**
     * Column readers: each hands CursorHelper the column name and a fallback value, which is 0 for
     * most columns.
     */
    public static int readId(Cursor cursor)                    { return CursorHelper.getInt(cursor, "_id", 0); }
    public static float readVoc(Cursor cursor)                 { return CursorHelper.getFloat(cursor, "data_voc", 0f); }
    public static float readTemperature(Cursor cursor)         { return CursorHelper.getFloat(cursor, "data_temp", 0f); }
    public static float readHumidity(Cursor cursor)            { return CursorHelper.getFloat(cursor, "data_hum", 0f); }
    public static float readPressure(Cursor cursor)            { return CursorHelper.getFloat(cursor, "data_pressure", 0f); }
    public static float readAltimeter(Cursor cursor)           { return CursorHelper.getFloat(cursor, "data_altimeter", 0f); }
    public static int readPm1(Cursor cursor)                   { return CursorHelper.getInt(cursor, "data_pm_1", 0); }
    public static int readPm25(Cursor cursor)                  { return CursorHelper.getInt(cursor, "data_pm_2_5", 0); }
    public static int readPm10(Cursor cursor)                  { return CursorHelper.getInt(cursor, "data_pm_10", 0); }
    /**
     * Location falls back to NO_VALUE rather than 0, the same sentinel loadUnsynced and
     * buildLocatedQuery filter on.
     */
    public static double readLat(Cursor cursor)                { return CursorHelper.getDouble(cursor, "lat", UpdateDataHolder.NO_VALUE); }
    public static double readLon(Cursor cursor)                { return CursorHelper.getDouble(cursor, "lon", UpdateDataHolder.NO_VALUE); }
    public static int readIsCharging(Cursor cursor)            { return CursorHelper.getInt(cursor, "is_charging", 0); }
    public static int readIsHeating(Cursor cursor)             { return CursorHelper.getInt(cursor, "is_heating", 0); }
    public static int readIsPmOn(Cursor cursor)                { return CursorHelper.getInt(cursor, "is_pm_on", 0); }
    /**
     * Type falls back to TYPE_UNKNOWN instead of 0.
     */
    public static int readType(Cursor cursor)                  { return CursorHelper.getInt(cursor, "type", ExtendedUpdateDataHolder.TYPE_UNKNOWN); }
    public static float readTypeProbability(Cursor cursor)     { return CursorHelper.getFloat(cursor, "type_probability", 0f); }
    public static int readSync(Cursor cursor)                  { return CursorHelper.getInt(cursor, "sync", 0); }

    /**
     * The 24-hour and 3-hour PM averages are written only by saveAveragePm. The queries here treat
     * an avg_pm_2_5_24h of 0 as a row that has not been averaged yet.
     */
    public static float readAvgPm25Day(Cursor cursor)          { return CursorHelper.getFloat(cursor, "avg_pm_2_5_24h", 0f); }
    public static float readAvgPm25Short(Cursor cursor)        { return CursorHelper.getFloat(cursor, "avg_pm_2_5_3h", 0f); }
    public static float readAvgPm10Day(Cursor cursor)          { return CursorHelper.getFloat(cursor, "avg_pm_10_24h", 0f); }
    public static float readAvgPm10Short(Cursor cursor)        { return CursorHelper.getFloat(cursor, "avg_pm_10_3h", 0f); }

    // Averaged columns
    public static float readAvgVoc(Cursor cursor)              { return CursorHelper.getFloat(cursor, "avg_voc", 0f); }
    public static float readAvgTemperature(Cursor cursor)      { return CursorHelper.getFloat(cursor, "avg_temp", 0f); }
    public static float readAvgHumidity(Cursor cursor)         { return CursorHelper.getFloat(cursor, "avg_hum", 0f); }
    public static float readAvgPressure(Cursor cursor)         { return CursorHelper.getFloat(cursor, "avg_pressure", 0f); }
    public static float readAvgAltimeter(Cursor cursor)        { return CursorHelper.getFloat(cursor, "avg_altimeter", 0f); }
    /**
     * avg_pm_1, avg_pm_2_5 and avg_pm_10 are the aliases of buildStatsQuery's projection and are
     * read here as int.
     */
    public static int readAvgPm1(Cursor cursor)                { return CursorHelper.getInt(cursor, "avg_pm_1", 0); }
    public static int readAvgPm25(Cursor cursor)               { return CursorHelper.getInt(cursor, "avg_pm_2_5", 0); }
    public static int readAvgPm10(Cursor cursor)               { return CursorHelper.getInt(cursor, "avg_pm_10", 0); }
    public static int readAvgIsCharging(Cursor cursor)         { return CursorHelper.getInt(cursor, "avg_is_charging", 0); }
    public static int readAvgIsHeating(Cursor cursor)          { return CursorHelper.getInt(cursor, "avg_is_heating", 0); }
    /**
     * Read as float because an average of 0/1 flags is fractional. Any positive average counts as
     * on: 0.2 (one sample in five on) gives 1, and 0 gives 0.
     */
    public static int readAvgIsPmOn(Cursor cursor)             {
        float isPmOnAvg = CursorHelper.getFloat(cursor, "avg_is_pm_on", 0f);
        return isPmOnAvg > 0f ? 1 : 0;
    }

    /**
     * Parses the time column into epoch milliseconds, in UTC when defaultUtc is true and in the
     * device zone otherwise. A null column or unparseable text gives 0. Both branches hold the
     * utcDateFormat lock.
     */
    public static long readTime(Cursor cursor, boolean defaultUtc) {
        String timeString = CursorHelper.getString(cursor, "time");
        long ret = 0;
        if (timeString != null) {
            try {
                synchronized (utcDateFormat) {
                    ret = defaultUtc ? utcDateFormat.parse(timeString).getTime() : localDateFormat.parse(timeString).getTime();
                }
            } catch (ParseException ex) {
                // NOP
            }
        }

        return ret;
    }

    /**
     * loadPmSamples fills id, time in milliseconds, pm25 and pm10. The four average fields stay 0
     * until set, and saveAveragePm writes them back keyed by id.
     */
    public static class PmSample {
        public long id;
        public long time;
        public int pm25;
        public int pm10;
        public double avgPm25Day, avgPm25Short, avgPm10Day, avgPm10Short;
    }

    /**
     * Result of loadUnsynced. holders and ids are parallel lists: ids.get(i) is the row of
     * holders.get(i), and ids is the form markSynced takes. hasMore is true when the query filled
     * its 100-row limit.
     */
    public static class SyncBatch {
        public boolean hasMore;
        public ArrayList<ExtendedUpdateDataHolder> holders;
        public ArrayList<Long> ids;
    }

    /**
     * Returns the time in ms of the current device's newest row at or before to (now when to is
     * null), or 0 when no row matches. With includeAveraged false, only rows whose avg_pm_2_5_24h
     * is still 0 count.
     */
    public static long getLastRecordTime(Calendar to, boolean includeAveraged) {
        Cursor cursor = null;
        try {
            final Calendar toCal = to == null ? Calendar.getInstance() : to;
            cursor = TheApp.getAppContext().getContentResolver().query(StorageContract.HistoryTable.historyUri, null,
                    "mac = ? AND " + (includeAveraged ? "" : "avg_pm_2_5_24h = 0 AND ") + "time <= ?",
                    new String[] { GeneralPreferences.getDeviceMac(), formatUtc(toCal) },
                    "time DESC LIMIT 1");
            // A null cursor and an empty result both return 0, the same value readTime gives for
            // an unparseable time, so callers cannot tell the cases apart.
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }
            return readTime(cursor, true);
        } finally {
            // The finally closes the cursor on every path, including the early return of 0.
            CursorHelper.closeCursor(cursor);
        }
    }

    /**
     * Both bounds are inclusive and rows come in ascending time. The caller owns the returned
     * cursor and must close it.
     */
    public static Cursor queryBetween(Calendar from, Calendar to) {
        return TheApp.getAppContext().getContentResolver().query(StorageContract.HistoryTable.historyUri, null,
                "mac = ? AND time >= ? AND time <= ?",
                new String[] { GeneralPreferences.getDeviceMac(), formatUtc(from), formatUtc(to) },
                "time ASC");
    }

    /**
     * Unlike the Calendar-based queries, timeFrom and timeTo are passed through as text, so they
     * must already be in the stored UTC format. The range is half-open: from is inclusive, to is
     * exclusive. collectionUri lets the caller choose the provider URI.
     */
    public static Cursor queryWithMode(Uri collectionUri, String timeFrom, String timeTo, int mode) {
        StringBuilder query = new StringBuilder();
        String[] args;

        // Argument order in each args array below must follow the placeholders: the two times, the
        // mac, then the mode's extra value.
        query.append("time >= ? AND time < ? AND mac = ?");

        switch (mode) {
            // Mode 101 drops rows whose pressure equals the NO_VALUE sentinel.
            case 101:
                query.append(" AND data_pressure != ?");
                args = new String[] { timeFrom, timeTo, GeneralPreferences.getDeviceMac(), String.valueOf(UpdateDataHolder.NO_VALUE) };
                break;
            // Modes 102 and 103 add no filter beyond time and mac.
            case 102:
            case 103:
                args = new String[] { timeFrom, timeTo, GeneralPreferences.getDeviceMac() };
                break;
            // Every other mode keeps only rows with a positive 24-hour PM2.5 average, a column
            // only saveAveragePm writes in this class.
            default:
                query.append(" AND avg_pm_2_5_24h > ?");
                args = new String[] { timeFrom, timeTo, GeneralPreferences.getDeviceMac(), String.valueOf(0) };
                break;
        }

        return TheApp.getAppContext().getContentResolver().query(collectionUri, null, query.toString(), args, null);
    }

    /**
     * Loads up to 100 rows with sync = 0, oldest first. With send-all off, rows whose lat is
     * NO_VALUE are skipped. Neither selection has a mac condition, so rows of every mac are
     * included.
     */
    public static SyncBatch loadUnsynced() {
        boolean full_batch = false;
        Cursor cursor = null;
        ArrayList<ExtendedUpdateDataHolder> holders = new ArrayList<>();
        final ArrayList<Long> ids = new ArrayList<>();
        try {
            if (GeneralPreferences.isSendAllData()) {
                // all unsynced data
                cursor = TheApp.getAppContext().getContentResolver().query(StorageContract.HistoryTable.historyUri,
                        null, "sync = ?", new String[]{String.valueOf(0)}, "time ASC LIMIT 100");
            } else {
                // only send data with valid location
                cursor = TheApp.getAppContext().getContentResolver().query(StorageContract.HistoryTable.historyUri,
                        null, "sync = ? AND lat != ?",
                        new String[]{String.valueOf(0), String.valueOf(UpdateDataHolder.NO_VALUE)}, "time ASC LIMIT 100");
            }

            if (cursor != null && cursor.moveToFirst()) {
                // Exactly 100 rows sets hasMore. If exactly 100 were pending, the next call simply
                // returns an empty batch.
                full_batch = cursor.getCount() == 100;

                do {
                    // _id is read as a long here for markSynced, while buildHolder also sets the
                    // holder's int id.
                    ids.add(CursorHelper.getLong(cursor, "_id", 0));
                    final ExtendedUpdateDataHolder data = buildHolder(cursor);
                    // A missing lat reaches this check only in send-all mode; a missing lon can
                    // reach it in either mode. The outgoing holder gets 0,0 in place of the
                    // sentinel, and the stored row keeps NO_VALUE.
                    if(data.getLat() == UpdateDataHolder.NO_VALUE || data.getLon() == UpdateDataHolder.NO_VALUE) {
                        data.setLat(0);
                        data.setLon(0);
                    }
                    holders.add(data);
                } while (cursor.moveToNext());
            }
        } finally {
            CursorHelper.closeCursor(cursor);
        }
        final SyncBatch batch = new SyncBatch();
        batch.hasMore = full_batch;
        batch.holders = holders;
        batch.ids = ids;
        return batch;
    }

    /**
     * Loads id, time and raw PM2.5/PM10 of the current device in (from, to], ascending. from is
     * exclusive here, unlike queryBetween. The projection lists only four columns.
     */
    public static ArrayList<PmSample> loadPmSamples(Calendar from, Calendar to) {
        Cursor cursor = null;
        ArrayList<PmSample> samples = new ArrayList<>();
        try {
            cursor = TheApp.getAppContext().getContentResolver().query(StorageContract.HistoryTable.historyUri,
                    new String[] { "_id", "time", "data_pm_2_5", "data_pm_10"},
                    "mac = ? AND time > ? AND time <= ?",
                    new String[] { GeneralPreferences.getDeviceMac(), formatUtc(from), formatUtc(to) },
                    "time ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final PmSample sample = new PmSample();
                    sample.id = CursorHelper.getLong(cursor, "_id", 0);
                    sample.time = readTime(cursor, true);
                    sample.pm25 = readPm25(cursor);
                    sample.pm10 = readPm10(cursor);
                    samples.add(sample);
                } while (cursor.moveToNext());
            }
        } finally {
            CursorHelper.closeCursor(cursor);
        }

        return samples;
    }

    /**
     * Inserts the holders as ContentProviderOperations in batches. Any failure is logged and
     * rethrown with category 4 (database). Operations already applied by an earlier batch are not rolled
     * back.
     */
    public static void saveHolders(ArrayList<ExtendedUpdateDataHolder> holders) throws ExceptionWithErrorCode {
        final ContentResolver cr = TheApp.getAppContext().getContentResolver();
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // Carry-forward PM values start at NO_VALUE, so holders before any known reading stay
            // missing.
            float lastPm1 = UpdateDataHolder.NO_VALUE, lastPm25 = UpdateDataHolder.NO_VALUE, lastPm10 = UpdateDataHolder.NO_VALUE;
            // Only on hardware version four, and only when the first holder lacks a PM value, the
            // carry-forward is seeded from the newest stored row before it that has data_pm_1.
            // getTime() is taken as seconds here and multiplied by 1000 for queryLatestBefore.
            if(GeneralPreferences.isHwVersionFour() && holders.size() > 0) {
                final UpdateDataHolder firstHolder = holders.get(0);
                if(firstHolder.getPm1() == UpdateDataHolder.NO_VALUE || firstHolder.getPm25() == UpdateDataHolder.NO_VALUE || firstHolder.getPm10() == UpdateDataHolder.NO_VALUE) {
                    Cursor c = null;
                    try {
                        c = HistoryStore.queryLatestBefore(firstHolder.getTime() * 1000L);
                        if (c != null && c.moveToFirst()) {
                            lastPm1 = HistoryStore.readPm1(c);
                            lastPm25 = HistoryStore.readPm25(c);
                            lastPm10 = HistoryStore.readPm10(c);
                        }
                    } catch (Exception e) {
                        // values not read keep the -1000 placeholder
                    } finally {
                        CursorHelper.closeCursor(c);
                    }
                }
            }

            // A single holder first deletes any row of this device at the same minute, so saving a
            // reading again replaces it rather than adding a second row. applyBatch runs
            // operations in list order, which puts the delete before the insert.
            if(holders.size() == 1)  {
                String d;
                synchronized (HistoryStore.calendar) {
                    UpdateDataHolder h = holders.get(0);
                    // Times above Integer.MAX_VALUE are treated as milliseconds and others as
                    // seconds. For example, 1,700,000,000 is below 2,147,483,647 and is multiplied
                    // by 1000, while 1,700,000,000,000 is used as is. toContentValues applies the
                    // same rule, so the delete's time matches the insert's.
                    if (h.getTime() > Integer.MAX_VALUE) {
                        HistoryStore.calendar.setTimeInMillis(h.getTime());
                    } else {
                        HistoryStore.calendar.setTimeInMillis(h.getTime() * 1000L);
                    }
                    // Zeroing seconds and milliseconds gives minute precision, e.g. 10:15:42.300
                    // becomes 10:15:00, the same text toContentValues writes.
                    HistoryStore.calendar.set(Calendar.MILLISECOND, 0);
                    HistoryStore.calendar.set(Calendar.SECOND, 0);
                    synchronized (HistoryStore.utcDateFormat) {
                        d = HistoryStore.utcDateFormat.format(HistoryStore.calendar.getTime());
                    }
                }

                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(StorageContract.HistoryTable.historyUri);
                builder.withSelection("mac=? AND time=?", new String[] {GeneralPreferences.getDeviceMac(), d});
                ops.add(builder.build());
            }

            for(ExtendedUpdateDataHolder h : holders) {
                // A holder with PM on updates the carry-forward values and, when it is newer than
                // the saved timestamp, the last-PM preference. This happens before the temperature
                // and humidity check, so a holder dropped there still updates both.
                if(h.isPmOn()) {
                    lastPm1 =  h.getPm1();
                    lastPm25 = h.getPm25();
                    lastPm10 = h.getPm10();
                    long ts = h.getTime() * 1000L;
                    if(GeneralPreferences.getLastPmTs() < ts)
                        GeneralPreferences.saveLastPmWithTimestamp(lastPm1, lastPm25, lastPm10, ts);
                } else {
                    // A holder with PM off and any one PM value missing gets all three carried
                    // values. These may themselves be NO_VALUE when nothing was seeded.
                    if(h.getPm1() == UpdateDataHolder.NO_VALUE || h.getPm25() == UpdateDataHolder.NO_VALUE || h.getPm10() == UpdateDataHolder.NO_VALUE) {
                        h.setPm(lastPm1, lastPm25, lastPm10);
                    }
                }

                // drop invalid data without temperature and humidity
                if (h.getTemperature() == UpdateDataHolder.NO_VALUE || h.getHumidity() == UpdateDataHolder.NO_VALUE) {
                    continue;
                }

                final ContentValues values;
                try {
                    values = toContentValues(h);
                } catch (Exception ex) {
                    // skip holders that cannot be converted
                    continue;
                }

                final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(StorageContract.HistoryTable.historyUri);
                builder.withValues(values);
                ops.add(builder.build());

                // The list is flushed once it exceeds 1000 entries, so each intermediate
                // applyBatch carries 1001 operations; the first may include the same-minute
                // delete.
                if (ops.size() > 1000) {
                    cr.applyBatch("com.lorlavia.app", ops);
                    ops.clear();
                }
            }

            // Applies the remainder, which is empty when the last flush took everything or no
            // holder qualified.
            cr.applyBatch("com.lorlavia.app", ops);
        } catch (Exception x) {
            AppLog.logErrorWithThrowable(256, x);
            throw new ExceptionWithErrorCode(x).setCategory(4);
        }
    }

    /**
     * Writes the computed averages through bulkInsert with each row's _id set. Whether that
     * replaces or merges existing rows is up to the provider. Failures rethrow with category 4.
     */
    public static void saveAveragePm(List<PmSample> pm) throws ExceptionWithErrorCode {
        final ContentResolver cr = TheApp.getAppContext().getContentResolver();
        try {
            int idx = 0;
            // The array has one slot per sample, filled in iteration order with only _id and the
            // four averages.
            ContentValues[] arr = new ContentValues[pm.size()];
            for (PmSample sample : pm) {
                ContentValues v = new ContentValues();
                v.put("_id", sample.id);
                v.put("avg_pm_2_5_24h", sample.avgPm25Day);
                v.put("avg_pm_2_5_3h", sample.avgPm25Short);
                v.put("avg_pm_10_24h", sample.avgPm10Day);
                v.put("avg_pm_10_3h", sample.avgPm10Short);
                arr[idx++] = v;
            }
            cr.bulkInsert(StorageContract.HistoryTable.historyUri, arr);
        } catch (Exception x) {
            AppLog.logErrorWithThrowable(256, x);
            throw new ExceptionWithErrorCode(x).setCategory(4);
        }
    }

    /**
     * Sets lat/lon from location when one is given (null keeps the holder's own), then inserts one
     * row unless temperature or humidity is NO_VALUE. Unlike saveHolders, it does no PM
     * carry-forward and no same-minute delete, and it inserts directly rather than in a batch.
     */
    public static void insertHolderAtLocation(UpdateDataHolder data, Location location) {
        if (location != null) {
            data.setLat(location.getLatitude());
            data.setLon(location.getLongitude());
        }
        // A plain UpdateDataHolder is wrapped because toContentValues takes the extended type.
        final ExtendedUpdateDataHolder h = (data instanceof ExtendedUpdateDataHolder) ? (ExtendedUpdateDataHolder) data : new ExtendedUpdateDataHolder(data);

        if (data.getTemperature() == UpdateDataHolder.NO_VALUE || data.getHumidity() == UpdateDataHolder.NO_VALUE) {
            return;
        }

        final ContentValues values = toContentValues(h);
        final ContentResolver contentResolver = TheApp.getAppContext().getContentResolver();
        contentResolver.insert(StorageContract.HistoryTable.historyUri, values);
    }

    /**
     * Maps a holder to one history row. Sentinel readings are stored as SQL null instead of
     * numbers. The is_heating and is_charging flags use the same conditions that null VOC and
     * temperature.
     */
    private static ContentValues toContentValues(ExtendedUpdateDataHolder data) {
        final ContentValues cv = new ContentValues();
        // Pressure comes from the holder only when the hardware supports it; otherwise the current
        // pressure preference is stored.
        final float pressure = GeneralPreferences.isHwSupported() ? data.getPressure() : GeneralPreferences.getCurrentPressure();
        final float voc =  data.getVOC();
        final float temperature =  data.getTemperature();
        final float humidity =  data.getHumidity();
        final boolean isCharging = data.isCharging();
        final boolean isCalibrating = data.isCalibrating();
        // A negative id leaves _id out, so the provider assigns it.
        if (data.getId() >= 0) cv.put("_id", data.getId());
        // This VOC condition is repeated for is_heating below, so the two must change together.
        cv.put("data_voc", voc == 65.535f || voc == 6.5535f || isCalibrating ? null : voc);
        cv.put("data_temp", temperature == -128 || isCharging ? null : temperature);
        cv.put("data_hum", humidity == 128 || isCharging ? null : humidity);
        cv.put("data_pressure", pressure == UpdateDataHolder.NO_VALUE || pressure == 0 ? null : pressure);
        // Altitude is derived from the chosen pressure by PressureUtils. It is null for missing or
        // zero pressure and while the holder is syncing.
        cv.put("data_altimeter", pressure == UpdateDataHolder.NO_VALUE || pressure == 0 || data.getIsSyncing() ? null : PressureUtils.getAltitudeMeters(pressure));
        cv.put("data_pm_1", data.getPm1() == UpdateDataHolder.NO_VALUE ? null : data.getPm1());
        cv.put("data_pm_2_5", data.getPm25() == UpdateDataHolder.NO_VALUE ? null : data.getPm25());
        cv.put("data_pm_10", data.getPm10() == UpdateDataHolder.NO_VALUE ? null : data.getPm10());
        // lat and lon are written as they are, NO_VALUE included, which is what loadUnsynced and
        // buildLocatedQuery test against.
        cv.put("lat", data.getLat());
        cv.put("lon", data.getLon());
        // On hardware other than version four, is_pm_on is left out of the values entirely.
        if(GeneralPreferences.isHwVersionFour()) {
            cv.put("is_pm_on", data.isPmIsOn() || data.isPmOn() ? 1 : 0);
        }
        // Applies the same seconds-or-milliseconds rule and minute truncation as saveHolders; the
        // delete there depends on both producing identical text.
        synchronized (calendar) {
            if (data.getTime() > Integer.MAX_VALUE) {
                calendar.setTimeInMillis(data.getTime());
            } else {
                calendar.setTimeInMillis(data.getTime() * 1000L);
            }
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            synchronized (utcDateFormat) {
                cv.put("time", utcDateFormat.format(calendar.getTime()));
            }
        }

        // The holder's own mac is used when set, otherwise the current device mac.
        cv.put("mac", data.getMac() != null ? data.getMac() : GeneralPreferences.getDeviceMac());
        cv.put("is_heating", voc == 65.535f || voc == 6.5535f || isCalibrating ? 1 : 0);
        cv.put("is_charging", temperature == -128 || isCharging ? 1 : 0);
        cv.put("type", data.getType());
        // Probability is stored scaled by 100, e.g. 0.85 becomes 85.
        cv.put("type_probability", data.getProbability() * 100f);
        cv.put("sync", data.getSync());

        return cv;
    }

    /**
     * Sets sync = 1 on the given ids, such as SyncBatch.ids, so loadUnsynced stops returning those
     * rows. The ids are joined into the IN clause as text, e.g. [3, 7, 9] gives _id IN (3,7,9),
     * with no selection args.
     */
    public static void markSynced(ArrayList<Long> ids) {
        ContentValues v = new ContentValues();
        v.put("sync", 1);
        TheApp.getAppContext().getContentResolver().update(StorageContract.HistoryTable.historyUri, v,
                "_id IN (" + TextUtils.join(",", ids) + ")",
                null);
    }

    /**
     * Flags as heating every stored row whose data_voc is above 6.5529 and at most 6.5535, for all
     * macs since there is no mac condition. This covers stored values in that range, which
     * toContentValues' exact equality test leaves as numbers.
     */
    public static void markHeatingSamples() {
        final ContentValues values = new ContentValues();
        values.put("is_heating", 1);
        TheApp.getAppContext().getContentResolver().update(StorageContract.HistoryTable.historyUri, values,
                "data_voc > ? AND data_voc <= ?",
                new String[] { String.valueOf(6.5529f), String.valueOf(6.5535f) });
    }

    /**
     * Deletes only rows of the current device mac; rows of other macs remain.
     */
    public static void deleteAll() {
        TheApp.getAppContext().getContentResolver().delete(StorageContract.HistoryTable.historyUri,
                "mac = ?", new String[] { GeneralPreferences.getDeviceMac() });
    }

    /**
     * from is inclusive, there is no upper bound, and rows are ascending. The caller closes the
     * cursor.
     */
    public static Cursor querySince(Calendar from) {
        return TheApp.getAppContext().getContentResolver().query(StorageContract.HistoryTable.historyUri, null,
                "mac = ? AND time >= ?",
                new String[] { GeneralPreferences.getDeviceMac(), formatUtc(from) },
                "time ASC");
    }

    /**
     * Builds a single-row aggregate query of averaged VOC and PM for the current device. The
     * avg-time preference picks the window: 0 means all rows, 3 the last hour, 2 the last day and
     * 1 the last seven days. Any other nonzero value leaves the start at the current time.
     */
    public static QueryArgs buildStatsQuery() {
        final QueryArgs args = new QueryArgs();
        final int timeFrame = GeneralPreferences.getAvgTime();
        final Calendar syncDateCal = Calendar.getInstance();
        final String mac = GeneralPreferences.getDeviceMac();

        args.uri = StorageContract.HistoryTable.historyUri;

        if (timeFrame == 0) {

            args.selection = "mac = ?";
            args.selectionArgs = new String[] { mac };

            // The four aggregates sit in one projection string whose aliases match the readAvg
            // readers. The second entry exposes this device's earliest time under the name time,
            // so readTime on the result gives when the history starts. Without GROUP BY, the
            // aggregate yields one row even when nothing matches.
            args.projection = new String[] { "avg(data_voc) as avg_voc, avg(data_pm_1) as avg_pm_1, avg(data_pm_2_5) as avg_pm_2_5, avg(data_pm_10) as avg_pm_10",

                    "(select time from history_v3 where mac = '" + mac + "' order by time asc limit 1) as time" };
        } else {
            switch (timeFrame) {
                case 3:
                    syncDateCal.add(Calendar.HOUR, -1);
                    break;
                case 2:
                    syncDateCal.add(Calendar.DAY_OF_MONTH, -1);
                    break;
                case 1:
                    syncDateCal.add(Calendar.DAY_OF_MONTH, -7);
                    break;
            }

            // The windowed variants bound the time and project no time column.
            args.selection = "mac = ? AND time > ?";

            args.selectionArgs = new String[] { mac, formatUtc(syncDateCal) };

            args.projection = new String[] { "avg(data_voc) as avg_voc, avg(data_pm_1) as avg_pm_1, avg(data_pm_2_5) as avg_pm_2_5, avg(data_pm_10) as avg_pm_10" };
        }
        return args;
    }

    /**
     * This sets the shared calendar under its lock and formats the bound in UTC, matching the
     * stored times.
     */
    public static Cursor queryLatestBefore(long ltime) {
        final String bound;
        synchronized (calendar) {
            calendar.setTimeInMillis(ltime);
            synchronized (utcDateFormat) {
                bound = utcDateFormat.format(calendar.getTime());
            }
        }
        // Returns the newest row of the current device strictly before the bound that has a PM1
        // value; saveHolders uses it for the carry-forward seed. The bound keeps its seconds,
        // while stored times are whole minutes.
        return TheApp.getAppContext().getContentResolver().query(StorageContract.HistoryTable.historyUri, null,
                "mac = ? AND time < ? AND data_pm_1 IS NOT NULL",
                new String[] { GeneralPreferences.getDeviceMac(), bound },
                "time DESC LIMIT 1");
    }

    /**
     * Describes the newest limit rows that have both lat and lon set, across all macs since no mac
     * condition is added. The limit travels in sortOrder, as in the other LIMIT queries here, and
     * the projection is an empty array.
     */
    public static QueryArgs buildLocatedQuery(int limit) {

        final QueryArgs args = new QueryArgs();
        args.uri = StorageContract.HistoryTable.historyUri;
        args.projection = new String[]{};
        args.selection = "lat != ? AND lon != ?";
        args.selectionArgs = new String[] { String.valueOf(UpdateDataHolder.NO_VALUE), String.valueOf(UpdateDataHolder.NO_VALUE) };
        args.sortOrder = "time DESC LIMIT " + limit;

        return args;
    }

    /**
     * Returns true only when the current device's newest 60 rows all have an AQS below 65 from
     * AqiCalculator. Fewer than 60 rows, any one of the 60 reaching 65, no rows or a null cursor
     * all give false.
     */
    public static boolean hasStableReadings() {
        Cursor cursor = null;
        try {
            cursor = TheApp.getAppContext().getContentResolver().query(StorageContract.HistoryTable.historyUri, null,
                    "mac = ?", new String[] { GeneralPreferences.getDeviceMac() },
                    "time DESC LIMIT 60");
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getCount() < 60) return false;

                do {
                    if (AqiCalculator.calculateAqs(buildHolder(cursor)) >= 65) {
                        return false;
                    }
                } while (cursor.moveToNext());
                return true;
            }
            return false;
        } finally {
            CursorHelper.closeCursor(cursor);
        }
    }

    /**
     * Counts the current device's rows from the last hour that are neither charging nor heating,
     * with the same selection as buildRecentQuery. A null or empty cursor gives 0.
     */
    public static int countRecentSamples() {
        Calendar fromCal = Calendar.getInstance();
        fromCal.add(Calendar.HOUR, -1);
        Cursor c = null;
        int count = 0;
        try {
            c = TheApp.getAppContext().getContentResolver().query(StorageContract.HistoryTable.historyUri, null,
                    "time >= ? AND mac = ? AND is_charging = ? AND is_heating = ?",
                    new String[] { formatUtc(fromCal), GeneralPreferences.getDeviceMac(), String.valueOf(0), String.valueOf(0) },
                    "time ASC");
            if (c != null && c.moveToFirst()) {
                count = c.getCount();
            }
        } finally {
            CursorHelper.closeCursor(c);
        }

        return count;
    }

    /**
     * Turns an averaged row into a holder in display units: temperature, pressure and altimeter
     * pass through AirQualityUtils and PressureUtils, while buildHolder keeps raw values. Lat,
     * lon, type and id are not set.
     */
    public static ExtendedUpdateDataHolder buildAverageHolder(Cursor cursor, boolean defaultUtc) {
        final ExtendedUpdateDataHolder h = new ExtendedUpdateDataHolder();
        h.setVOC(HistoryStore.readAvgVoc(cursor));
        // The average is cast to int before conversion, so 22.7 becomes 22 first.
        h.setTemperature(AirQualityUtils.celsiusToFahrenheit((int)HistoryStore.readAvgTemperature(cursor)));
        h.setHumidity(HistoryStore.readAvgHumidity(cursor));
        h.setPressure(PressureUtils.scaleByUnit(HistoryStore.readAvgPressure(cursor)));
        h.setAltimeter(PressureUtils.toFeet(HistoryStore.readAvgAltimeter(cursor)));
        h.setPm(HistoryStore.readAvgPm1(cursor), HistoryStore.readAvgPm25(cursor), HistoryStore.readAvgPm10(cursor));
        h.setTime(HistoryStore.readTime(cursor, defaultUtc));
        h.setIsCharging(HistoryStore.readAvgIsCharging(cursor));
        h.setIsHeating(HistoryStore.readAvgIsHeating(cursor));
        h.setPmOn(HistoryStore.readAvgIsPmOn(cursor) == 1);
        h.setPm25avg24h(HistoryStore.readAvgPm25Day(cursor));
        h.setPm25avg3h(HistoryStore.readAvgPm25Short(cursor));
        h.setPm10avg24h(HistoryStore.readAvgPm10Day(cursor));
        h.setPm10avg3h(HistoryStore.readAvgPm10Short(cursor));
        return h;
    }

    /**
     * Rebuilds a holder from one raw row with no unit conversion, reading time as UTC
     * milliseconds. loadUnsynced, hasStableReadings and fillPlaceholderHistory all build their
     * holders here.
     */
    public static ExtendedUpdateDataHolder buildHolder(Cursor cursor) {
        final ExtendedUpdateDataHolder h = new ExtendedUpdateDataHolder();
        h.setVOC(HistoryStore.readVoc(cursor));
        h.setTemperature(HistoryStore.readTemperature(cursor));
        h.setHumidity(HistoryStore.readHumidity(cursor));
        h.setPressure(HistoryStore.readPressure(cursor));
        h.setPm(HistoryStore.readPm1(cursor), HistoryStore.readPm25(cursor), HistoryStore.readPm10(cursor));
        h.setAltimeter(HistoryStore.readAltimeter(cursor));
        h.setTime(HistoryStore.readTime(cursor, true));
        h.setLat(HistoryStore.readLat(cursor));
        h.setLon(HistoryStore.readLon(cursor));
        h.setIsHeating(HistoryStore.readIsHeating(cursor));
        h.setIsCharging(HistoryStore.readIsCharging(cursor));
        h.setPmOn(HistoryStore.readIsPmOn(cursor) == 1);
        h.setType(HistoryStore.readType(cursor));
        h.setProbability(HistoryStore.readTypeProbability(cursor));
        h.setPm25avg24h(HistoryStore.readAvgPm25Day(cursor));
        h.setPm25avg3h(HistoryStore.readAvgPm25Short(cursor));
        h.setPm10avg24h(HistoryStore.readAvgPm10Day(cursor));
        h.setPm10avg3h(HistoryStore.readAvgPm10Short(cursor));
        // id is read as an int through readId, while loadUnsynced and loadPmSamples read _id as a
        // long.
        h.setId(HistoryStore.readId(cursor));
        h.setSync(HistoryStore.readSync(cursor));
        return h;
    }

    /**
     * Uses the same last-hour, not-charging, not-heating selection as countRecentSamples, returned
     * as QueryArgs with an empty projection for the caller to run.
     */
    public static QueryArgs buildRecentQuery() {

        Calendar fromCal = Calendar.getInstance();
        fromCal.add(Calendar.HOUR, -1);

        final QueryArgs args = new QueryArgs();
        args.uri = StorageContract.HistoryTable.historyUri;
        args.projection = new String[] {};
        args.selection = "time >= ? AND mac = ? AND is_charging = ? AND is_heating = ?";
        args.selectionArgs = new String[] { formatUtc(fromCal), GeneralPreferences.getDeviceMac(), String.valueOf(0), String.valueOf(0) };
        args.sortOrder = "time ASC";

        return args;
    }

    /**
     * Describes the current device's newest row in the last 24 hours, (now minus one day, now],
     * that has a positive 24-hour PM2.5 average.
     */
    public static QueryArgs buildAverageQuery() {

        final QueryArgs args = new QueryArgs();
        args.uri = StorageContract.HistoryTable.historyUri;

        final Calendar syncToCal = Calendar.getInstance();
        // The upper bound is formatted before the calendar is moved back a day. Both bounds come
        // from the same calendar, so reversing these steps would give two equal, earlier bounds.
        String syncToDate = formatUtc(syncToCal);
        syncToCal.add(Calendar.DATE, -1);
        final String syncFromDate = formatUtc(syncToCal);

        args.selection = "mac = ? AND time > ? AND time <= ? AND avg_pm_2_5_24h > ?";
        args.selectionArgs = new String[] { GeneralPreferences.getDeviceMac(), syncFromDate, syncToDate, String.valueOf(0) };
        args.sortOrder = "time DESC LIMIT 1";


        return args;
    }

    /**
     * Overwrites the current device's last hour of stored readings with fixed values chosen by a
     * button id, and returns the row count of the final update. Each case fills cv, and the update
     * after the switch writes cv over every row from one hour ago onward.
     */
    public static int applyDeviceAdjustment(int btnId) {
        final Calendar hourAgoCal = Calendar.getInstance();
        hourAgoCal.add(Calendar.HOUR, -1);

        // adjust the last hour of device data
        final ContentValues cv = new ContentValues();
        // An id matching no case leaves cv empty for the update below.
        switch (btnId) {

            case R.id.dev_pressure_drop:
            case R.id.dev_pressure_rise:

                // The pressure buttons store a value 2 away from the current pressure preference.
                // An extra update first writes it to rows from one hour ago up to two minutes ago,
                // then the shared update writes it to the whole hour.
                if (btnId == R.id.dev_pressure_rise) {
                    cv.put("data_pressure", GeneralPreferences.getCurrentPressure() - 2f);
                } else {
                    cv.put("data_pressure", GeneralPreferences.getCurrentPressure() + 2f);
                }

                final Calendar twoMinutesAgoCal = Calendar.getInstance();
                twoMinutesAgoCal.add(Calendar.MINUTE, -2);
                TheApp.getAppContext().getContentResolver().update(StorageContract.HistoryTable.historyUri, cv,
                        "time >= ? AND time < ? AND mac = ?",
                        new String[] { formatUtc(hourAgoCal), formatUtc(twoMinutesAgoCal), GeneralPreferences.getDeviceMac() });
                break;
            case R.id.dev_pm25_high:
                // fill with high pm value
                cv.put("data_pm_1", AqiCalculator.pmThresholds[3] + 1);
                cv.put("data_pm_2_5", AqiCalculator.pmThresholds[3] + 1);
                cv.put("data_pm_10", AqiCalculator.pmThresholds[3] + 1);
                break;

            case R.id.dev_humidity_high:
                // mocking high
                cv.put("data_hum", 75);
                break;
            case R.id.dev_humidity_low:
                // mocking low
                cv.put("data_hum", 15);
                break;
            // Same as dev_pm25_high, but one above entry 2 of pmThresholds instead of entry 3.
            case R.id.dev_pm25_high_sens:
                // mocking bad pm
                cv.put("data_pm_1", AqiCalculator.pmThresholds[2] + 1);
                cv.put("data_pm_2_5", AqiCalculator.pmThresholds[2] + 1);
                cv.put("data_pm_10", AqiCalculator.pmThresholds[2] + 1);
                break;

            case R.id.dev_voc_high:
                // mocking high voc
                cv.put("data_voc", 1.5f);
                break;
        }

        return TheApp.getAppContext().getContentResolver().update(StorageContract.HistoryTable.historyUri, cv,
                "time >= ? AND mac = ?",
                new String[] { formatUtc(hourAgoCal), GeneralPreferences.getDeviceMac() });
    }

    /**
     * Writes 30 rows one minute apart, ending at the current minute, through saveHolders. Each row
     * is copied from the current device's newest non-charging, non-heating row, or from fixed
     * defaults when there is none.
     */
    public static void fillPlaceholderHistory() {
        // base device data for 30 minutes
        final Calendar hourAgoCal = Calendar.getInstance();
        hourAgoCal.add(Calendar.HOUR, -1);
        Cursor cursor = null;
        UpdateDataHolder deviceHolder = null;
        try {
            cursor = TheApp.getAppContext().getContentResolver().query(StorageContract.HistoryTable.historyUri, null,
                    "mac = ? AND is_charging = ? AND is_heating = ?",
                    new String[] { GeneralPreferences.getDeviceMac(), String.valueOf(0), String.valueOf(0) },
                    "time DESC");
            if (cursor != null && cursor.moveToFirst()) {
                deviceHolder = buildHolder(cursor);
            }
        } finally {
            CursorHelper.closeCursor(cursor);
        }

        if (deviceHolder == null) {
            deviceHolder = new ExtendedUpdateDataHolder();
            deviceHolder.setTemperature(22f);
            deviceHolder.setHumidity(40f);
            deviceHolder.setVOC(0.11f);
            deviceHolder.setPressure(1011);
        }

        ArrayList<ExtendedUpdateDataHolder> list = new ArrayList<>();
        Calendar lcalendar = Calendar.getInstance();
        // i = 0 is now and i = 29 is 29 minutes earlier; toContentValues truncates each time to
        // the minute.
        for(int i = 0; i < 30; i++) {

            ExtendedUpdateDataHolder h = new ExtendedUpdateDataHolder(deviceHolder);
            // VOC and temperature sentinels in the copied reading are replaced with the same
            // defaults as above, so they are stored as numbers rather than null.
            if (h.getVOC() == 65.535f || h.getVOC() == 6.5535f) {
                h.setVOC(0.11f);
            }

            if (h.getTemperature() == -128) {
                h.setTemperature(22f);
            }

            // Time is given in seconds, below Integer.MAX_VALUE, so toContentValues multiplies it
            // back to milliseconds.
            h.setTime(lcalendar.getTimeInMillis() / 1000);
            list.add(h);

            lcalendar.add(Calendar.MINUTE, -1);
        }

        try {
            // With 30 holders, saveHolders deletes no existing rows first; its same-minute delete
            // happens only for a single holder.
            saveHolders(list);
        } catch (ExceptionWithErrorCode exceptionWithErrorCode) {
            // A save failure is only printed, and the method returns normally.
            exceptionWithErrorCode.printStackTrace();
        }
    }

    // Names the callers use for the queries and readers above.

    public static long findLatestTime(Calendar to, boolean includeAveraged) { return getLastRecordTime(to, includeAveraged); }
    /**
     * timeFrom and timeTo must already be stored-format UTC text, as queryWithMode passes them
     * through unchanged.
     */
    public static Cursor query(Uri collectionUri, String timeFrom, String timeTo, int mode) { return queryWithMode(collectionUri, timeFrom, timeTo, mode); }
    /**
     * Gives the display-unit holder of an averaged row.
     */
    public static ExtendedUpdateDataHolder readUpdateData(Cursor cursor, boolean defaultUtc) { return buildAverageHolder(cursor, defaultUtc); }
    public static QueryArgs getLatestQuery() { return buildStatsQuery(); }
    public static QueryArgs getRecentQuery() { return buildRecentQuery(); }
    public static QueryArgs getAqiQuery() { return buildAverageQuery(); }

    // Rows of getLatestQuery (averaged columns).
    public static float getAqsVoc(Cursor cursor)               { return readAvgVoc(cursor); }
    /**
     * These read the aliased avg_ columns that getLatestQuery projects.
     */
    public static int getAqsPm1(Cursor cursor)                 { return readAvgPm1(cursor); }
    public static int getAqsPm25(Cursor cursor)                { return readAvgPm25(cursor); }
    public static int getAqsPm10(Cursor cursor)                { return readAvgPm10(cursor); }
    /**
     * On a getLatestQuery row built with avg time 0, this gives the earliest stored time; the
     * windowed variant projects no time column.
     */
    public static long getTimestamp(Cursor cursor, boolean defaultUtc) { return readTime(cursor, defaultUtc); }

    // Rows of getRecentQuery (plain columns).
    public static float getVocValue(Cursor cursor)             { return readVoc(cursor); }
    /**
     * These read the plain data_ columns of getRecentQuery rows.
     */
    public static float getTemperature(Cursor cursor)          { return readTemperature(cursor); }
    public static float getHumidity(Cursor cursor)             { return readHumidity(cursor); }
    public static float getPressure(Cursor cursor)             { return readPressure(cursor); }
    public static int getPm1(Cursor cursor)                    { return readPm1(cursor); }
    public static int getPm25(Cursor cursor)                   { return readPm25(cursor); }
    public static int getPm10(Cursor cursor)                   { return readPm10(cursor); }

    /**
     * Rows of getAqiQuery, read in the argument order of the AQI calculation (PM2.5 24h, PM10 24h,
     * PM2.5 3h, PM10 3h).
     */
    public static float getPm25Avg24h(Cursor cursor)          { return readAvgPm25Day(cursor); }
    public static float getPm10Avg24h(Cursor cursor)          { return readAvgPm10Day(cursor); }
    public static float getPm25Avg3h(Cursor cursor)           { return readAvgPm25Short(cursor); }
    public static float getPm10Avg3h(Cursor cursor)           { return readAvgPm10Short(cursor); }

}
