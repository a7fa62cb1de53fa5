/*
 * Loads bitmaps for arbitrary holder objects in the background, trying a memory cache, then a disk
 * cache, then the network or a local path, and hands each result to the handler's thread only
 * while the holder still shows the requested URL. loadImageResized queues an ImageRequest that
 * weakly references the holder. A dispatcher loop turns that request into a CacheLoadTask on the
 * cached pool, which either decodes a disk file or passes the request to an HttpLoadTask or
 * LocalLoadTask on a three-thread pool. The two caches and both executors are static and shared by
 * every loader, while the pending queue, active list and reference queue belong to one instance.
 * The holder's URL is read again through the callback at every stage, so a holder rebound to a new
 * URL is served its latest one.
 */
package com.lorlavia.app.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.http.ByteRequest;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.IoUtils;
import com.lorlavia.app.utils.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import androidx.collection.LruCache;

/**
 * T is the holder type; the code only compares it by identity, hashes it and passes it back to the
 * LoadCallback.
 */
public class ImageLoader<T> {

    /**
     * Global switch read on every loadImageResized call; while it is false, calls return at once
     * without touching the holder or any callback, and requests already queued keep running.
     */
    public static boolean enabled = true;

    /**
     * Unbounded cached pool: the dispatcher and cleanup loops of each loader hold one thread each
     * for their lifetime. The pool also runs directory scans and every CacheLoadTask, so disk
     * decodes do not wait behind network fetches.
     */
    private static final ExecutorService loadExecutor = Executors.newCachedThreadPool(
            new NamedThreadFactory("image cache")
    );
    /**
     * Three threads, shared by every loader, run the HttpLoadTask and LocalLoadTask stages, so at
     * most three fetches or local decodes run at once; further stages wait in the pool's queue.
     */
    private static final ExecutorService httpExecutor = Executors.newFixedThreadPool(
            3,
            new NamedThreadFactory("image cache http")
    );

    /**
     * Budget of 3 MiB counted in bitmap bytes (height times row bytes); the tasks only store
     * bitmaps of at most 200000 bytes.
     */
    private static final MemoryCache memoryCache = new MemoryCache(3*1024*1024);
    /**
     * Budget of 50 MiB counted in file bytes; writeEntry refuses payloads over 300000 bytes.
     */
    private static final DiskCache diskCache = new DiskCache(50*1024*1024);

    /**
     * Requests waiting for the dispatcher. ImageRequest equality is holder identity, so the
     * remove-then-add in loadImageResized replaces an older request for the same holder and places
     * the new one at the back.
     */
    private final BlockingQueue<ImageRequest> pendingQueue = new LinkedBlockingQueue<ImageRequest>();
    /**
     * Requests whose next stage is queued or running. During a handoff the same request can appear
     * twice, so indexOf finds the first request for a given holder.
     */
    private final List<ImageRequest> activeRequests = Collections.synchronizedList(new ArrayList<ImageRequest>());
    /**
     * Every ImageRequest is registered here, so once its holder is garbage collected the cleanup
     * loop receives the request.
     */
    private final ReferenceQueue<T> referenceQueue = new ReferenceQueue<T>();

    /**
     * Thread that receives setPlaceholder and onBitmapLoaded calls made by background stages.
     */
    private final Handler handler;

    /**
     * Null after pause or cancelAll; load tasks also skip filling the memory cache while it is
     * null.
     */
    private Future<?> dispatcherFuture;
    /**
     * Reference-queue loop started by the constructor; only cancelAll stops it, and pause leaves
     * it running.
     */
    private Future<?> cleanupFuture;


    /**
     * Bridge to the holder. getUrlOf gives the holder's current URL and is read again at each
     * stage. isShowingUrl lets loadImageResized skip a holder that is already bound to the URL.
     * onLoadStarted is called only by the network and local stages, just before their fetch or
     * decode. onLoadCancelled fires only while the holder is alive and the request's url field is
     * set, which each stage does when it starts.
     */
    public interface LoadCallback<T> {
        String getUrlOf(T imageHolder);
        boolean isShowingUrl(T imageHolder, String url);
        void onUrlChanged(T imageHolder, String url);
        void onLoadStarted(T imageHolder, String url);
        void setPlaceholder(T imageHolder, int placeholderResId);
        void onBitmapLoaded(T imageHolder, Bitmap bitmap);
        void onLoadCancelled(T imageHolder, String url);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this constructor must run
     * on a thread that has one.
     */
    public ImageLoader() {
        this(new Handler());
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public ImageLoader(Handler handler) {
        // A null handler falls back to a new Handler on the calling thread's Looper.
        if(handler!=null) {
            this.handler = handler;
        } else {
            this.handler = new Handler();
        }

        // The disk cache is static, so only the first loader whose directory resolves starts a
        // scan; later calls see a non-null directory and do nothing.
        diskCache.scanDirectory();

        // The dispatcher blocks in take() for as long as it runs, holding one thread of the cached
        // pool.
        dispatcherFuture = loadExecutor.submit(new RequestDispatcher());

        // cancels requests whose image holders have been garbage collected; cancelAll stops it
        cleanupFuture = loadExecutor.submit(
            new Runnable() {
                public void run() {
                    try {
                        while(true) {
                            // remove() blocks until a holder is collected. cancel then sees a null
                            // holder, so no callback fires, but a stage that is still queued is
                            // removed from the lists and cancelled.
                            ImageRequest request = (ImageRequest)referenceQueue.remove();
                            request.cancel();
                        }
                    } catch (InterruptedException e) {
                        // Interruption comes from cancelAll and ends the loop.
                        AppLog.logErrorWithThrowable(128, e);
                    }
                }
            }
        );
    }

    /**
     * Single consumer of this loader's pendingQueue. It runs until pause, cancelAll or finalize
     * interrupts it, and turns each request into a CacheLoadTask unless the request is redundant
     * or can be served from memory.
     */
    private class RequestDispatcher implements Runnable {
        public void run() {
            while(true) {
                try {
                    ImageRequest request = pendingQueue.take();
                    // The URL is read from the holder now, so a request whose holder was collected
                    // or set to no URL is dropped.
                    if(TextUtils.isEmpty(request.getUrl())) {
                        continue;
                    }

                    // Locks the synchronized list so that indexOf and the following get see the
                    // same contents while other threads add and remove entries.
                    synchronized (activeRequests) {
                        int index = activeRequests.indexOf(request);
                        if(index!=-1) {
                            ImageRequest oldRequest = activeRequests.get(index);
                            // A null url on the active request means its task is queued but not
                            // started and will read the holder's current URL itself; an equal url
                            // means the running stage already serves this URL. Either way the new
                            // request is redundant. Example: a holder loading A is rebound to B;
                            // the old request's url is A, so that request is cancelled and B
                            // proceeds.
                            if(oldRequest.url==null || TextUtils.equals(oldRequest.url, request.getUrl())) {
                                continue;
                            }
                            // Clearing url first keeps cancel from reporting onLoadCancelled for
                            // the request being replaced.
                            oldRequest.url = null;
                            oldRequest.cancel();
                        }
                    }

                    String url = request.getUrl();
                    Bitmap bitmap = memoryCache.get(url);
                    if(bitmap!=null) {
                        ImageLoader.this.deliverBitmap(request.get(), bitmap, url, request.callback);
                        continue;
                    }

                    // A null url marks the request as queued but not yet started; loadImageResized
                    // and this loop both read that as a pending stage that will pick up the
                    // holder's latest URL.
                    request.url = null;
                    // Added before submit so the task's finally, which removes one entry, cannot
                    // run before the add.
                    activeRequests.add(request);
                    request.future = loadExecutor.submit(new CacheLoadTask(request));

                } catch (RejectedExecutionException e) {
                    // A rejected submit is logged and the loop goes on with the next request.
                    AppLog.logErrorWithThrowable(128, e);
                } catch (InterruptedException e) {
                    // Interruption from pause, cancelAll or finalize ends the loop; requests left
                    // in pendingQueue wait for resume.
                    break;
                }
            }
        }
    }

    /**
     * First stage: checks the memory cache, then the disk file; on a miss it passes the request to
     * the network or local stage.
     */
    private class CacheLoadTask implements Runnable {

        final ImageRequest request;

        CacheLoadTask(ImageRequest request) {
            this.request = request;
        }

        public void run() {
            try {
                // Clearing future marks the stage as started, so cancel no longer interrupts this
                // thread. url is set to the holder's current URL, which may differ from the URL
                // first requested.
                request.future = null;
                request.url = request.getUrl();
                if(TextUtils.isEmpty(request.url)) {
                    return;
                }
                Bitmap bitmap = memoryCache.get(request.url);
                if(bitmap!=null) {
                    ImageLoader.this.deliverBitmap(request.get(), bitmap, request.url, request.callback);
                    return;
                }

                String filePath = diskCache.getFilePath(request.url);
                if(filePath!=null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Sampling is computed only when both target sides are positive; otherwise the
                    // file is decoded at full size. The first decode reads only the image bounds.
                    if(request.reqWidth!=-1 && request.reqWidth>0
                            && request.reqHeight!=-1 && request.reqHeight>0) {
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, options);

                        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, request.reqWidth, request.reqHeight);
                        options.inJustDecodeBounds = false;
                    }

                    // On older Android versions these flags let the platform drop pixel memory and
                    // decode it again when needed; newer versions ignore them.
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    // inPreferQualityOverSpeed exists only from API level 10, hence the version
                    // check.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1) {
                        options.inPreferQualityOverSpeed = false;
                    }

                    try {
                        bitmap = BitmapFactory.decodeFile(filePath, options);
                        if(bitmap!=null) {
                            ImageLoader.this.deliverBitmap(request.get(), bitmap, request.url, request.callback);
                            // The bitmap is delivered before it is cached. The 200000-byte limit
                            // keeps large bitmaps out of the 3 MiB memory cache, and nothing is
                            // stored while the dispatcher is stopped.
                            if(bitmap.getHeight()*bitmap.getRowBytes()<=200000 &&
                                    ImageLoader.this.dispatcherFuture!=null) {
                                memoryCache.put(request.url, bitmap);
                            }
                            return;
                        }
                    } catch (Exception ex) {
                        // A file that fails to decode is dropped from the index, which also
                        // deletes it through entryRemoved, and the request falls through to a
                        // fresh load.
                        diskCache.deleteEntry(request.url);
                        AppLog.logErrorWithThrowable(128, ex, "url=", request.url);
                    }
                }
                // A null url marks the request as waiting for the next stage while it sits in the
                // executor queue.
                request.url = null;

                // Only URLs that start with http go to the network; anything else, including a
                // null URL, goes to the local stage. Both stages run on the three-thread pool.
                if(request.getUrl()!=null && request.getUrl().startsWith("http"))
                    request.future = httpExecutor.submit(new HttpLoadTask(request));
                else
                    request.future = httpExecutor.submit(new LocalLoadTask(request));
                // Added a second time for the next stage: the finally below removes one entry, and
                // the one left is removed when the next stage ends.
                activeRequests.add(request);

            } catch (OutOfMemoryError e) {
                AppLog.logWarn(128, e, "url=", request.url);
                request.cancel();
                // Emptying the shared memory cache releases its bitmaps for every loader, not only
                // this one.
                memoryCache.clear();
            } catch (Throwable e) {
                AppLog.logErrorWithThrowable(128, e, "url=", request.url);
                request.cancel();
            } finally {
                // Runs on every early return as well, so one entry for this stage leaves the list
                // whatever the outcome.
                activeRequests.remove(request);
            }
        }
    }

    /**
     * Network stage: fetches the bytes, decodes them with optional sampling, delivers the bitmap,
     * then fills both caches.
     */
    private class HttpLoadTask implements Runnable {

        final ImageRequest request;

        HttpLoadTask(ImageRequest request) {
            this.request = request;
        }

        public void run() {
            try {
                request.future = null;
                request.url = request.getUrl();
                if(TextUtils.isEmpty(request.url)) {
                    return;
                }
                // Checked again because another request may have cached this URL while this one
                // waited for a pool thread.
                Bitmap bitmap = memoryCache.get(request.url);
                if(bitmap!=null) {
                    ImageLoader.this.deliverBitmap(request.get(), bitmap, request.url, request.callback);
                    return;
                }

                // The holder is held strongly from here, so it cannot be collected during the
                // fetch; a holder that is already collected skips the fetch entirely.
                Object imageHolder = request.get();
                if(imageHolder!=null) {
                    request.callback.onLoadStarted((T)imageHolder, request.url);

                    AppLog.logTrace(128, request.url);
                    // Blocking fetch; one of the three shared threads stays occupied until it
                    // returns.
                    byte[] bytes = new ByteRequest(request.url, null).call();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (request.reqWidth != -1 && request.reqWidth > 0
                            && request.reqHeight != -1 && request.reqHeight > 0) {
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, request.reqWidth, request.reqHeight);
                        options.inJustDecodeBounds = false;
                    }

                    options.inPurgeable = false;
                    options.inInputShareable = true;
                    if (Build.VERSION.SDK_INT >= 10) {
                        options.inPreferQualityOverSpeed = false;
                    }

                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    if (bitmap != null) {
                        ImageLoader.this.deliverBitmap((T) imageHolder, bitmap, request.url, request.callback);
                        // Same 200000-byte and dispatcher checks as the disk stage.
                        if (bitmap.getHeight() * bitmap.getRowBytes() <= 200000 &&
                                ImageLoader.this.dispatcherFuture!=null) {
                            memoryCache.put(request.url, bitmap);
                        }

                        // The raw bytes are written, not the bitmap, so a later disk hit is
                        // sampled again to the size of that later request. Only bytes that decoded
                        // to a bitmap are written.
                        diskCache.writeEntry(request.url, bytes);
                    }
                }
            } catch (ExceptionWithErrorCode e) {
                // Errors with category -1 are not logged; the request is cancelled in every case.
                if(e.getCategory()!=-1)
                    AppLog.logErrorWithThrowable(128, e, "url=", request.url);
                request.cancel();
            } catch (OutOfMemoryError e) {
                AppLog.logWarn(128, e, "url=", request.url);
                request.cancel();
                memoryCache.clear();
            } catch (Throwable e) {
                AppLog.logErrorWithThrowable(128, e, "url=", request.url);
                request.cancel();
            } finally {
                activeRequests.remove(request);
            }
        }
    }

    /**
     * Stage for URLs that do not start with http: decodes straight from the path, with no cache
     * lookup or storage, after reporting onLoadStarted.
     */
    private class LocalLoadTask implements Runnable {

        final ImageRequest request;

        LocalLoadTask(ImageRequest request) {
            this.request = request;
        }

        public void run() {
            try {
                request.future = null;
                request.url = request.getUrl();
                if (TextUtils.isEmpty(request.url)) {
                    return;
                }
                Object imageHolder = request.get();
                if(imageHolder!=null) {
                    request.callback.onLoadStarted((T)imageHolder, request.url);
                    // Only reqWidth is passed, so reqHeight has no effect on this stage; with no
                    // size requested, -1 is passed.
                    Bitmap bitmap = MediaUtils.decodeSampledBitmap(request.url, request.reqWidth, true);
                    if (bitmap != null)
                        ImageLoader.this.deliverBitmap((T) imageHolder, bitmap, request.url, request.callback);
                }
            } catch (OutOfMemoryError e) {
                AppLog.logWarn(128, e, "url=", request.url);
                request.cancel();
                memoryCache.clear();
            } catch (Throwable e) {
                AppLog.logErrorWithThrowable(128, e, "url=", request.url);
                request.cancel();
            } finally {
                activeRequests.remove(request);
            }
        }

    }

    /**
     * Threads are daemons, so they do not keep the process alive, and run at minimum priority;
     * every thread of one pool gets the same name.
     */
    private static class NamedThreadFactory implements ThreadFactory {

        final String name;

        NamedThreadFactory(String name) {
            super();
            this.name = name;
        }

        public Thread newThread(Runnable r) {
            Thread result = new Thread(r);
            result.setPriority(Thread.MIN_PRIORITY);
            result.setDaemon(true);
            result.setName(name);
            return result;
        }

    }

    /**
     * Derives a decode scale. It starts from the ratio of the shorter side to its target, rounded,
     * then raises the scale until the sampled pixel count is at most twice the target area.
     * Example: 2000x100 to 50x50 starts at round(100/50)=2; with 200000 pixels against 10000, the
     * loop climbs until 200000/49≈4082 fits, returning 7.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        // An image that fits within both targets is decoded at full size, with a scale of 1.
        if(height>reqHeight || width>reqWidth) {

            if(width>height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

            final float totalPixels = width * height;
            final float totalReqPixels = reqWidth * reqHeight * 2;

            // Second example: 1000x800 to 100x100 starts at round(800/100)=8, and 800000/64=12500
            // is already within 20000, so 8 is returned.
            while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixels) {
                inSampleSize++;
            }

        }
        return inSampleSize;
    }


    // 64-bit hex key built from the hash codes of both halves of the string
    private static String toHashKey(String str) {
        // A null URL gives a null key, which getFilePath treats as a miss.
        if(str!=null) {
            int index = str.length()/2, i1, i2;
            long hash = 0;
            // Strings shorter than two characters have no two halves and use their whole hash.
            // Example: "ab" hashes "a" to 0x61 and "b" to 0x62, giving 0000006100000062.
            if(index>0) {
                hash = i1 = str.substring(0, index).hashCode();
                // Assigning the int to the long sign-extends it, but the shift moves the extension
                // bits out, leaving the first-half hash in the upper 32 bits.
                hash <<= 32;
                // The int is masked to its low 32 bits before OR, so a negative second-half hash
                // leaves the first half intact.
                hash |= (i2 = str.substring(index).hashCode()) & 0xffffffffL;
            } else {
                hash = str.hashCode();
            }
            // Zero-padded to exactly 16 hex digits, which is the name length the directory scan
            // accepts.
            return String.format("%1$016x", hash);
        } else {
            return null;
        }
    }

    /**
     * In-memory index of cache files: keys are hash-key file names and values are file sizes, so
     * the LruCache budget counts bytes on disk. Any I/O failure sets directory to null, which
     * turns the disk cache off until a later scanDirectory resolves the directory again.
     */
    private static class DiskCache {

        /**
         * Null until resolved and after any failure; volatile because several pool threads read
         * and clear it.
         */
        volatile File directory;

        volatile LruCache<String,Integer> index;

        DiskCache(int max_size) {
            createIndex(max_size);
        }

        /**
         * Returns a path only for keys in the index, so files not yet indexed by the scan count as
         * misses.
         */
        String getFilePath(String url) {
            if(url!=null && directory!=null) {
                String fileName = toHashKey(url);
                if(!TextUtils.isEmpty(fileName) && index.get(fileName)!=null) {
                    try {
                        File file = new File(directory, fileName);
                        return file.getCanonicalPath();
                    } catch (Exception ex) {
                        AppLog.logErrorWithThrowable(128, ex, "url=", url);
                        // Nulling directory before evictAll keeps entryRemoved from deleting
                        // files, so the cache is switched off without touching the disk.
                        directory = null;
                        index.evictAll();
                    }
                }
            }
            return null;
        }

        File resolveDirectory() {
            AppLog.logTrace(128);

            try {
                Context context = TheApp.getAppContext();

                // Only external cache storage is used; when it is missing, unmounted or cannot be
                // created, the disk cache stays off.
                File directory = context.getExternalCacheDir();
                if(directory!=null) {
                    AppLog.logDebug(128, "dirName = ", directory.getCanonicalPath());
                    String state = Environment.getExternalStorageState();
                    if(Environment.MEDIA_MOUNTED.equals(state)) {
                        AppLog.logDebug(128, "MEDIA_MOUNTED");
                        return MediaUtils.ensureDirectory(directory)?directory:null;
                    }
                }
            } catch (Exception ex) {
                AppLog.logErrorWithThrowable(128, ex);
            }
            return null;
        }

        void createIndex(int max_size) {
            index = new LruCache<String,Integer>(max_size) {
                @Override
                protected int sizeOf(String key, Integer value) {
                    return value;
                }
                @Override
                protected void entryRemoved(boolean evicted, String key, Integer oldValue, Integer newValue) {
                    try {
                        // Deletes the file on eviction, on explicit removal, and when a put
                        // changes the recorded size; a put with an equal size keeps the file.
                        if(directory!=null && (evicted || oldValue==null || !oldValue.equals(newValue))) {
                            File file = new File(directory, key);
                            if(file.exists()) {
                                AppLog.logDebug(128, "delete file for ", key);
                                file.delete();
                            }
                        }
                    } catch (Exception ex) {
                        directory = null;
                        index.evictAll();
                        AppLog.logErrorWithThrowable(128, ex, "key=", key);
                    }
                }
            };
        }

        /**
         * Synchronized so that two loaders constructed at the same time resolve the directory only
         * once.
         */
        synchronized void scanDirectory() {
            if(directory==null) {
                directory = resolveDirectory();
                if(directory!=null) {
                    loadExecutor.submit(
                            new Runnable() {
                                public void run() {
                                    try {
                                        File[] files = directory.listFiles(new FilenameFilter() {
                                            // Always 16, the width of the zero-padded hex key.
                                            final int expectedLength = toHashKey("%1$016x").length();

                                            public boolean accept(File dir, String filename) {
                                                return filename != null && filename.length() == expectedLength && filename.matches("[0-9a-fA-F]+");
                                            }
                                        });
                                        if(files!=null) {
                                            for (File file : files) {
                                                // Stops filling the index if a failure elsewhere
                                                // switched the cache off during the scan.
                                                if (directory == null) {
                                                    break;
                                                }
                                                // Files are indexed in directory-listing order, so
                                                // LRU order after a restart does not follow last
                                                // use; once the 50 MiB budget is exceeded, the files
                                                // indexed first are evicted and deleted.
                                                index.put(file.getName(), (int) file.length());
                                            }
                                        }
                                    } catch (Exception ex) {
                                        directory = null;
                                        index.evictAll();
                                        AppLog.logErrorWithThrowable(128, ex);
                                    }
                                }
                            }
                    );
                }
            }
        }

        /**
         * Stores raw image bytes under the URL's hash key; payloads over 300000 bytes are logged
         * and skipped.
         */
        void writeEntry(String url, byte[] bytes) {
            if(bytes.length>300000) {
                AppLog.logWarn(128, "image size=", bytes.length, "url=", url);
            }
            if(url!=null && directory!=null && bytes.length<=300000) {
                String fileName = toHashKey(url);
                FileOutputStream outStream = null;
                try {
                    // Removing first deletes any old file through entryRemoved and keeps the entry
                    // out of the index while the new file is being written.
                    index.remove(fileName);
                    outStream = new FileOutputStream(new File(directory, fileName));
                    outStream.write(bytes, 0, bytes.length);
                    // This put can evict older entries, deleting their files, to stay within 50
                    // MiB.
                    index.put(fileName, bytes.length);
                } catch (Exception ex) {
                    AppLog.logErrorWithThrowable(128, ex, "url=", url);
                    directory = null;
                    index.evictAll();
                } finally {
                    IoUtils.closeQuietly(outStream);
                }
            }
        }

        void deleteEntry(String url) {
            if(url!=null) {
                // While the directory is set, removal also deletes the file through entryRemoved.
                index.remove(toHashKey(url));
            }
        }
    }

    /**
     * In-memory bitmap cache keyed by the full URL, not by its hash key.
     */
    private static class MemoryCache {

        final LruCache<String,Bitmap> cache;

        MemoryCache(int max_size) {
            cache = new LruCache<String,Bitmap>(max_size) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Counts bytes as height times row bytes, the same measure the tasks compare
                    // against 200000 before storing.
                    return value!=null?value.getHeight()*value.getRowBytes():0;
                }
            };
        }

        void clear() {
            cache.evictAll();
        }

        Bitmap get(String url) {
            if(url==null) {
                return null;
            } else {
                Bitmap result = cache.get(url);
                // Bitmaps recycled elsewhere are dropped here, so callers never receive a recycled
                // bitmap.
                if(result!=null && result.isRecycled()) {
                    AppLog.logTrace(128, "Recycled");
                    cache.remove(url);
                    return null;
                }
                return result;
            }
        }

        void put(String url, Bitmap bitmap) {
            if(url!=null && bitmap!=null) {
                cache.put(url, bitmap);
            }
        }
    }

    /**
     * One load for one holder. It is a weak reference, so queued requests do not keep the holder
     * alive, and it is registered with the loader's reference queue. Equality and hash come from
     * the referent, so any two requests for the same holder match in queue and list lookups.
     */
    private class ImageRequest extends WeakReference<T> {
        /**
         * Task of the queued stage; each stage clears it when it starts and sets it when handing
         * off to the next stage.
         */
        volatile Future<?> future;
        /**
         * URL the current stage works on; null while the request waits for a stage to start.
         */
        volatile String url;
        /**
         * -1 means no resize; set only when both requested sides are positive.
         */
        int reqWidth = -1;
        int reqHeight = -1;
        LoadCallback<T> callback;

        ImageRequest(T imageHolder, ReferenceQueue<T> referenceQueue, LoadCallback<T> callback) {
            super(imageHolder, referenceQueue);
            this.callback = callback;
        }

        /**
         * Reports cancellation only while the holder is alive and url is set, then removes the
         * request from the pending queue. A stage that is queued but not started (future set) is
         * also dropped from activeRequests and cancelled with an interrupt; a running stage has
         * already cleared future, so it is not interrupted.
         */
        void cancel() {
            Object imageHolder = get();
            if(imageHolder!=null && url!=null) {
                callback.onLoadCancelled((T)imageHolder, url);
            }
            pendingQueue.remove(this);
            Future<?> future = this.future;
            if(future!=null) {
                activeRequests.remove(this);
                future.cancel(true);
            }
        }

        String getUrl() {
            // Returns the holder's current URL from the callback, or null once the holder is
            // collected.
            Object imageHolder = get();
            if(imageHolder!=null) {
                return callback.getUrlOf((T)imageHolder);
            }
            return null;
        }

        @Override
        public boolean equals(Object object) {
            // Compares referents by identity, so two requests whose holders were both collected
            // compare equal.
            return object!=null && ((ImageRequest)object).get()==get();
        }

        @Override
        public int hashCode() {
            T imageHolder = get();
            return imageHolder!=null?imageHolder.hashCode():0;
        }
    }

    protected void notifyPlaceholder(final T imageHolder, final int placeholderResId, final LoadCallback<T> callback) {
        if(imageHolder!=null) {
            // On the handler's thread setPlaceholder runs at once, before this method returns;
            // from any other thread it is posted.
            if(handler.getLooper().getThread().getId()== Thread.currentThread().getId()) {
                callback.setPlaceholder(imageHolder, placeholderResId);
            } else {
                handler.post(
                        new Runnable() {
                            public void run() {
                                callback.setPlaceholder(imageHolder, placeholderResId);
                            }
                        }
                );
            }
        }
    }

    protected void deliverBitmap(final T imageHolder, final Bitmap bitmap, final String url, final LoadCallback<T> callback) {
        if(imageHolder!=null ) {
            // Drops the bitmap if the holder now shows another URL; the posted runnable checks
            // again because the holder can be rebound before it runs.
            if(TextUtils.equals(url, callback.getUrlOf(imageHolder))) {
                if(handler.getLooper().getThread().getId()== Thread.currentThread().getId()) {
                    callback.onBitmapLoaded(imageHolder, bitmap);
                } else {
                    handler.post(
                            new Runnable() {
                                public void run() {
                                    if(TextUtils.equals(url, callback.getUrlOf(imageHolder)))
                                        callback.onBitmapLoaded(imageHolder, bitmap);
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * @param url request url or path of the icon
     * @param imageHolder <code>ImageView</code> or other object where
     *                   the loaded bitmap will be set from
     *                   <code>LoadCallback.onBitmapLoaded</code>
     */
    public void loadImage(
            String url, T imageHolder,
            int placeholderResId, LoadCallback<T> callback) {
        // -1 for both sides means the image is decoded at full size.
        loadImageResized(url, imageHolder, placeholderResId, callback, -1, -1);
    }

    public void loadImageResized(
            String url, T imageHolder,
            int placeholderResId, LoadCallback<T> callback,
            int width, int height) {
        // Entry point. Width and height trigger sampling only when both are positive. isShowingUrl
        // and onUrlChanged, and setPlaceholder for an empty URL, run on the calling thread.
        AppLog.logTrace(128, "url=", url, "w=", width, "h=", height);

        if(!enabled)
            return;

        if(imageHolder!=null && callback!=null) {
            if(TextUtils.isEmpty(url)) {
                callback.onUrlChanged(imageHolder, null);
                if(placeholderResId!=0)
                    callback.setPlaceholder(imageHolder, placeholderResId);
                return;
            }
            // A holder already showing this URL gets no new request.
            if(!callback.isShowingUrl(imageHolder, url)) {
                callback.onUrlChanged(imageHolder, url);
                // On a memory hit the bitmap is delivered at once when this runs on the handler's
                // thread, with no queueing.
                Bitmap bitmap = memoryCache.get(url);
                AppLog.logTrace(128, bitmap, "recycled=", bitmap!=null && bitmap.isRecycled(), "url=", url);
                if(bitmap==null) {
                    ImageRequest request = new ImageRequest(imageHolder, referenceQueue, callback);

                    if(width!=-1 && width>0 && height!=-1 && height>0) {
                        request.reqWidth = width;
                        request.reqHeight = height;
                    }

                    // If this holder has a request whose next stage is queued but not started,
                    // that stage will read the new URL when it runs, so no request is queued and
                    // no placeholder is set.
                    synchronized (activeRequests) {
                        int index = activeRequests.indexOf(request);
                        if (index != -1) {
                            ImageRequest oldRequest = activeRequests.get(index);
                            if (oldRequest.url == null)
                                return;
                        }
                    }
                    if(placeholderResId!=0)
                        notifyPlaceholder(imageHolder, placeholderResId, callback);
                    pendingQueue.remove(request);
                    pendingQueue.add(request);
                } else {
                    if(placeholderResId!=0)
                        notifyPlaceholder(imageHolder, placeholderResId, callback);
                    deliverBitmap(imageHolder, bitmap, url, callback);
                }
            }
        }
    }

    /**
     * Stops dispatching and puts queued-but-unstarted stages back in the pending queue so resume
     * can restart them; stages already running finish.
     */
    public void pause() {
        if(dispatcherFuture!=null) {
            dispatcherFuture.cancel(true);
            dispatcherFuture = null;
        }

        // Takes a snapshot because running stages and cancel change the list concurrently.
        Object[] dest = activeRequests.toArray();
        for(Object item : dest) {
            ImageRequest request = (ImageRequest)item;
            Future<?> future = request.future;
            if(future!=null && !future.isDone()) {
                // Re-queued only when the cancel succeeded and the request is not already pending.
                if(future.cancel(true) && !pendingQueue.contains(request)) {
                    pendingQueue.add(request);
                }
            }
        }
        // Also clears entries for running stages; their finally blocks then find nothing to
        // remove.
        activeRequests.clear();
    }

    /**
     * Restarts dispatching; requests that were queued during the pause, including those pause put
     * back, are then processed.
     */
    public void resume() {
        if(dispatcherFuture==null) {
            dispatcherFuture = loadExecutor.submit(new RequestDispatcher());
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if(dispatcherFuture!=null) {
                dispatcherFuture.cancel(true);
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Stops both loops of this loader. resume can restart the dispatcher, but it does not restart
     * the reference-queue loop.
     */
    public void cancelAll() {
        if(dispatcherFuture!=null) {
            dispatcherFuture.cancel(true);
            dispatcherFuture = null;
        }
        cleanupFuture.cancel(true);
        // Copied first because each cancel removes its request from activeRequests.
        Collection<ImageRequest> dest = new ArrayList<ImageRequest>(activeRequests.size());
        dest.addAll(activeRequests);
        for(ImageRequest request : dest) {
            request.cancel();
        }
        activeRequests.clear();
        // Pending requests are discarded without onLoadCancelled.
        pendingQueue.clear();
    }

}
