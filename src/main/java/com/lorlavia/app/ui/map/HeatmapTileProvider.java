/*
 * Builds each map tile by projecting the cell grid for that x, y and zoom onto a cleared pooled
 * bitmap and returning it as a 256x256 PNG tile.
 */
package com.lorlavia.app.ui.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.maps.model.Tile;

public class HeatmapTileProvider extends VocOverlayBase {

    @Override
    public Tile getTile(int x, int y, int zoom) {
        final TileProjection projection = new TileProjection(TILE_SIZE, x, y, zoom);
        Bitmap bitmap = obtainBitmap();
        // The canvas draws into the thread's pooled bitmap, which is encoded straight away before
        // the thread can reuse it.
        drawData(new Canvas(bitmap), projection);
        return new Tile(TILE_SIZE, TILE_SIZE, toPngBytes(bitmap));
    }

}
