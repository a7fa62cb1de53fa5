/*
 * Maps stations between MapStation objects and rows of the map table through the ContentResolver.
 * The read helpers pull single columns from a cursor and readStation builds a MapStation from
 * them. saveStations filters the stations, converts them to ContentValues, bulk-inserts them, and
 * notifies observers of the map URI.
 */
package com.lorlavia.app.storage.news;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.data.map.MapStation;
import com.lorlavia.app.storage.StorageContract;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.CursorHelper;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.QueryArgs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StationQueries {

	/**
	 * Static and shared by every caller of this class.
	 */
	private static final Calendar calendar = Calendar.getInstance();
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private static SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	static {
		// Only dateFormat is switched to UTC, and localDateFormat keeps the device's default zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Builds a query over the whole map table with an empty projection, ordered by _id ascending.
	 */
	public static QueryArgs allStationsQuery(double minLat, double minLon, double maxLat, double maxLon) {
		QueryArgs qb = new QueryArgs();
		qb.uri = StorageContract.MapTable.mapUri;
		qb.projection = new String[0];
		qb.sortOrder = "_id ASC";

		return qb;
	}

	private static ContentValues toContentValues(MapStation station) {
		ContentValues out = new ContentValues();
		out.put("_id", station.mId);
		out.put("lat", station.mLat);
		out.put("lon", station.mLon);
		out.put("data", station.getData());
		return out;
	}

	public static String  readData(Cursor cursor) {
		return CursorHelper.getString(cursor, "data");
	}

	public static String  readId(Cursor cursor) {
		return CursorHelper.getString(cursor, "_id");
	}

	public static double readLat(Cursor cursor) {
		// -1000 is passed as the fallback value, which lies outside the valid latitude and
		// longitude range.
		return CursorHelper.getDouble(cursor, "lat", -1000);
	}

	public static double readLon(Cursor cursor) {
		return CursorHelper.getDouble(cursor, "lon", -1000);
	}

	public static MapStation readStation(Cursor cursor) {
		return new MapStation(readId(cursor), readLat(cursor), readLon(cursor), readData(cursor));
	}

	public static void saveStations(MapStation[] stations) throws ExceptionWithErrorCode {
		Context ctx = TheApp.getAppContext();
		ContentResolver cr = ctx.getContentResolver();
		try {
			List<ContentValues> valuesList = new ArrayList<>();
			for(MapStation el : stations) {
				// Stations with 65535 in either PM reading are not stored.
				if(el.mPm25 == 65535 || el.mPm10 == 65535) continue;

				ContentValues cv;
				// A station whose conversion throws is skipped, so one bad entry does not stop the
				// others from being saved.
				try {
					cv = toContentValues(el);
				} catch(Exception e) {
					continue;
				}
				valuesList.add(cv);
			}
			ContentValues[] values = new ContentValues[valuesList.size()];
			values = valuesList.toArray(values);
			Uri uri = StorageContract.MapTable.mapUri;
			cr.bulkInsert(uri, values);
			// Observers of the map URI are notified only after the bulk insert returns.
			cr.notifyChange(uri, null);
		} catch(Exception e) {
			AppLog.logErrorWithThrowable(256, e);
			// Any failure is logged and rethrown with category 4, so callers see a single
			// exception type.
			throw new ExceptionWithErrorCode(e).setCategory(4);
		}
	}
}
