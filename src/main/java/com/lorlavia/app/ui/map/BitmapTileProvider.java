/*
 * Gives tile subclasses a reusable 256x256 ARGB bitmap for each thread, plus PNG encoding to turn
 * a drawn bitmap into tile bytes.
 */
package com.lorlavia.app.ui.map;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public abstract class BitmapTileProvider extends BaseTileProvider {

    /**
     * Each thread gets its own bitmap, so concurrent getTile calls never draw into the same one.
     */
    private ThreadLocalBitmap bitmapPool = new ThreadLocalBitmap();

    protected static int TILE_SIZE = 256;

    protected static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /**
     * Get a TILE_SIZE x TILE_SIZE bitmap that has been cleared to be transparent. Re-use a
     * previously created bitmap if available, to avoid allocating a new one.
     */
    protected Bitmap obtainBitmap() {
        Bitmap bitmap = bitmapPool.get();
        // The pooled bitmap still holds the previous tile, so it is cleared to transparent before
        // reuse.
        bitmap.eraseColor(0);
        return bitmap;
    }

    class ThreadLocalBitmap extends ThreadLocal<Bitmap> {
        @Override
        protected Bitmap initialValue() {
            return Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        }
    }

}
