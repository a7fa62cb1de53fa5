/*
 * Stores news items as rows of the notifications content provider table and reads them back, with
 * NewsStorage giving static entry points that all delegate to one private NewsDao. Each item is
 * written as Gson JSON in the "data" column, tagged with type 7, read 0, its item id, the device
 * MAC and a formatted time. replaceAll swaps the whole stored set for a new list, while the other
 * methods query, parse, mark or delete rows. toContentValues uses the shared dateFormat and
 * calendar for every item it converts.
 */
package com.lorlavia.app.storage.news

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import com.lorlavia.app.TheApp
import com.lorlavia.app.data.news.NewsData
import com.lorlavia.app.storage.GeneralPreferences
import com.lorlavia.app.storage.StorageContract
import com.lorlavia.app.utils.AppLog
import com.lorlavia.app.utils.CursorHelper
import com.lorlavia.app.utils.ExceptionWithErrorCode
import com.lorlavia.app.utils.MediaUtils
import com.lorlavia.app.utils.QueryArgs
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

object NewsStorage {

    private val dao = NewsDao()

    /**
     * The pattern runs from year down to second with fixed widths, so "time" strings sort
     * lexically in time order, which the "time DESC" orderings rely on.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * toContentValues sets this calendar's time before each format call.
     */
    private val calendar: Calendar = Calendar.getInstance()

    @JvmStatic
    fun getQueryParams(): QueryArgs = dao.getQueryParams()

    @JvmStatic
    fun deleteById(id: Long) = dao.deleteById(id)
    @JvmStatic
    fun deleteByIds(ids: ArrayList<Long>) = dao.deleteByIds(ids)

    @JvmStatic
    fun getType(cursor: Cursor): Int = dao.getType(cursor)

    @JvmStatic
    fun getUnreadIds(): ArrayList<Long> = dao.getUnreadIds()

    @JvmStatic
    fun parseNews(cursor: Cursor): NewsData? = dao.parseNews(cursor)

    @JvmStatic
    fun markRead(id: Long) = dao.markRead(id)

    @JvmStatic
    fun replaceAll(news: ArrayList<NewsData>) = dao.replaceAll(news)

    // Names the callers use for the members above.
    @JvmStatic
    fun getNewsQuery(): QueryArgs = dao.getQueryParams()

    @JvmStatic
    fun getMessageType(cursor: Cursor): Int = dao.getType(cursor)

    @JvmStatic
    fun readNewsData(cursor: Cursor): NewsData? = dao.parseNews(cursor)


    private class NewsDao {

        fun getQueryParams(): QueryArgs {
            val queryArgs = QueryArgs()
            queryArgs.uri = StorageContract.NotificationsTable.notificationsUri
            queryArgs.projection = arrayOf()
            // Matches unread rows (read 0) that belong to the current device MAC, newest first.
            queryArgs.selection = "read=? AND mac=?"
            queryArgs.selectionArgs = arrayOf((0).toString(), GeneralPreferences.getDeviceMac())
            queryArgs.sortOrder = "time DESC"
            return queryArgs
        }


        fun deleteById(id: Long) {
            TheApp.getAppContext().contentResolver.delete(StorageContract.NotificationsTable.notificationsUri,
                    "item_id=?", arrayOf(id.toString()))
        }

        fun deleteByIds(ids: ArrayList<Long>) {
            // The ids are joined into the SQL text, so [3, 5] gives "item_id IN (3,5)" and no
            // selection arguments are passed.
            TheApp.getAppContext().contentResolver.delete(StorageContract.NotificationsTable.notificationsUri,
                    "item_id IN (" + TextUtils.join(",", ids) + ")", null)
        }

        fun getType(cursor: Cursor): Int {
            return CursorHelper.getInt(cursor, "type", 0)
        }

        fun getUnreadIds(): ArrayList<Long> {
            val list = ArrayList<Long>()
            var cursor: Cursor? = null
            try {
                // Selects rows with read 1 and type 7, the type that toContentValues writes, and
                // keeps only the ten newest by time.
                cursor = TheApp.getAppContext().contentResolver.query(StorageContract.NotificationsTable.notificationsUri, null, "read = ? AND type == ?", arrayOf((1).toString(), (7).toString()), "time DESC LIMIT 10")
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        list.add(CursorHelper.getLong(cursor, "item_id", 0))
                    } while (cursor.moveToNext())
                }
            } finally {
                // Runs even when the query throws, so the cursor is closed on every path.
                CursorHelper.closeCursor(cursor)
            }
            return list
        }

        fun parseNews(cursor: Cursor): NewsData? {
            // Returns null when the "data" column gives no string; otherwise the stored JSON is
            // turned back into NewsData by the same Gson that wrote it.
            CursorHelper.getString(cursor, "data")?.let { str ->
                return MediaUtils.getGson().fromJson(str, object : TypeToken<NewsData>() {}.type)
            }
            return null
        }

        fun markRead(id: Long) {
            val values = ContentValues()
            values.put("read", 1)
            // Updates every row whose item_id matches, which can be more than one row.
            TheApp.getAppContext().contentResolver.update(StorageContract.NotificationsTable.notificationsUri, values, "item_id=?", arrayOf(id.toString()))
        }


        // Marks all stored rows read, inserts the given news as unread, then removes the rows still marked read.
        fun replaceAll(news: ArrayList<NewsData>) {
            val resolver = TheApp.getAppContext().contentResolver
            try {
                var operations = ArrayList<ContentProviderOperation>()
                // With no selection, this update sets read 1 on every row, marking them all for
                // the delete at the end.
                var opBuilder = ContentProviderOperation.newUpdate(StorageContract.NotificationsTable.notificationsUri)
                var values = ContentValues()
                values.put("read", 1)
                opBuilder.withValues(values)
                operations.add(opBuilder.build())

                news.forEach {
                    try {
                        values = it.toContentValues()
                    } catch (e: Exception) {
                        // An item that fails to convert is skipped, and the rest are still
                        // written.
                        return@forEach
                    }
                    opBuilder = ContentProviderOperation.newInsert(StorageContract.NotificationsTable.notificationsUri)
                    opBuilder.withValues(values)
                    operations.add(opBuilder.build())
                    // Flush large batches early
                    if (operations.size > 1000) {
                        // A flushed batch is applied on its own, so its rows stay even if a later
                        // batch fails.
                        resolver.applyBatch("com.lorlavia.app", operations)
                        operations.clear()
                    }
                }
                opBuilder = ContentProviderOperation.newDelete(StorageContract.NotificationsTable.notificationsUri)
                // Only rows still at read 1 are deleted: every inserted row has read 0, so the new
                // list survives and all earlier rows go.
                opBuilder.withSelection("read=?", arrayOf((1).toString()))
                operations.add(opBuilder.build())
                resolver.applyBatch("com.lorlavia.app", operations)
            } catch (err: Exception) {
                AppLog.logErrorWithThrowable(256, err)
                // The error is logged and then rethrown wrapped, so callers see the failure.
                throw ExceptionWithErrorCode(err).setCategory(4)
            }

        }


        private fun NewsData.toContentValues(): ContentValues {
            val values = ContentValues()
            values.put("read", 0)
            values.put("data", MediaUtils.getGson().toJson(this))
            values.put("type", 7)
            values.put("item_id", mId)
            values.put("mac", GeneralPreferences.getDeviceMac())
            // mDateStart is in seconds, and multiplying by 1000 gives the milliseconds that
            // Calendar expects, so 90 becomes 90000.
            calendar.timeInMillis = mDateStart * 1000
            values.put("time", dateFormat.format(calendar.time))
            return values
        }


    }

}
