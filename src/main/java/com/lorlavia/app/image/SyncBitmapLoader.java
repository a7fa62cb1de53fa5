/*
 * Turns the asynchronous ImageLoader into a blocking call. load creates a PendingRequest,
 * registers it with the shared SyncCallback, starts the load and waits on the request until a
 * callback marks it done or 10 seconds pass. The loader subclass delivers a bitmap only while the
 * url still matches the request's url. The callback then copies the bitmap into the request and
 * notifies the waiter. Cancellation or a placeholder also finish the request, leaving the bitmap
 * null.
 */
package com.lorlavia.app.image;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.lorlavia.app.utils.AppLog;

import java.util.HashSet;

public class SyncBitmapLoader {

    /**
     * One static callback serves every instance; its pending set is guarded by locking the
     * callback itself.
     */
    private static final SyncCallback callback = new SyncCallback();
    private final ImageLoader<PendingRequest> loader = new ImmediateLoader();

    /**
     * Each request carries its own result and serves as its own monitor, so concurrent load() calls
     * do not see each other's bitmap.
     */
    private static class PendingRequest {
        public boolean done = false;
        public String url = null;
        public Bitmap bitmap = null;
    }

    /**
     * Delivers straight to the callback, and only when the request's url matches the one loaded.
     */
    private static class ImmediateLoader extends ImageLoader<PendingRequest> {

        @Override
        protected void deliverBitmap(PendingRequest item, Bitmap bitmap, String url, ImageLoader.LoadCallback<PendingRequest> loadCallback) {
            if (item != null && loadCallback != null) {
                // A request whose url was cleared or changed does not match, so it gets no bitmap.
                if (TextUtils.equals(url, loadCallback.getUrlOf(item))) {
                    loadCallback.onBitmapLoaded(item, bitmap);
                }
            }
        }

        @Override
        protected void notifyPlaceholder(PendingRequest pendingRequest, int resId, ImageLoader.LoadCallback<PendingRequest> loadCallback) {
        }
    }

    private static class SyncCallback implements ImageLoader.LoadCallback<PendingRequest> {

        /**
         * Requests in flight. PendingRequest does not override equals, so entries match by
         * identity.
         */
        public HashSet<PendingRequest> pending = new HashSet<>();

        // Marks the request as finished and wakes up the waiting load() call
        private void finish(PendingRequest request) {
            // The set lock and the request lock are taken one after the other, never nested.
            synchronized (this) {
                this.pending.remove(request);
            }
            synchronized (request) {
                // done is set under the request's lock before notify. A load() that has not
                // started waiting yet sees done and skips the wait, so the wake-up is not lost.
                request.done = true;
                request.notify();
            }
        }

        public void add(PendingRequest pendingRequest) {
            synchronized (this) {
                if (this.pending != null) {
                    this.pending.add(pendingRequest);
                }
            }
        }

        @Override
        public String getUrlOf(PendingRequest pendingRequest) {
            return this.pending != null ? pendingRequest.url : null;
        }

        @Override
        public boolean isShowingUrl(PendingRequest pendingRequest, String url) {
            return false;
        }

        @Override
        public void onLoadCancelled(PendingRequest pendingRequest, String url) {
            if (pendingRequest != null) {
                finish(pendingRequest);
            }
        }

        @Override
        public void onBitmapLoaded(PendingRequest request, Bitmap bitmap) {
            AppLog.logTrace(128, bitmap.isRecycled(), "url=", request != null ? request.url : null);
            if (request != null) {
                // A recycled bitmap leaves the request's bitmap unset and clears the url, yet still
                // wakes the waiter so it never blocks the full timeout.
                if (bitmap.isRecycled()) {
                    request.url = null;
                } else {
                    int sdkInt = Build.VERSION.SDK_INT;
                    Bitmap.Config config = bitmap.getConfig();
                    // API 11–13 with a known config get an immutable copy, and every other case
                    // uses createBitmap. For example, API 12 with ARGB_8888 gets a copy, while API
                    // 21 gets createBitmap.
                    if (config != null && sdkInt >= 11 && sdkInt <= 13) {
                        request.bitmap = bitmap.copy(config, false);
                    } else {
                        request.bitmap = Bitmap.createBitmap(bitmap);
                    }
                }
                finish(request);
            }
        }

        @Override
        public void setPlaceholder(PendingRequest request, int resId) {
            if (request != null) {
                finish(request);
            }
        }

        @Override
        public void onLoadStarted(PendingRequest pendingRequest, String url) {
        }

        @Override
        public void onUrlChanged(PendingRequest pendingRequest, String url) {
            if (this.pending != null) {
                pendingRequest.url = url;
            }
        }
    }

    public Bitmap load(String url) {
        PendingRequest request = new PendingRequest();
        callback.add(request);
        // A resource id of 0 is passed as the placeholder.
        this.loader.loadImage(url, request, 0, callback);
        synchronized (request) {
            // wait up to 10 s for the loader callback
            if (!request.done) {
                try {
                    // On timeout or interrupt, load goes on and returns whatever bitmap is set by
                    // then; the interrupt is swallowed.
                    request.wait(10000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // null after a recycled bitmap, a cancel, a placeholder or a timeout.
        return request.bitmap;
    }
}
