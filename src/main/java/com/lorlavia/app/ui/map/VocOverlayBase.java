/*
 * Keeps a list of readings whose ids decode into cell corners, and draws each cell as a
 * translucent rectangle on a tile canvas, coloured by its AQS. setData precomputes the corners
 * once, and drawData projects them for each tile. Both methods synchronize on this object, so a
 * tile being drawn on another thread never sees a half-rebuilt list. Subclasses supply getTile and
 * call drawData.
 */
package com.lorlavia.app.ui.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Pair;

import com.lorlavia.app.data.VOCData;
import com.lorlavia.app.utils.AirQualityUtils;

import java.util.ArrayList;

import geo.grid.cell.util.CellBounds;

public abstract class VocOverlayBase extends BitmapTileProvider {

    private ArrayList<VOCData> data;
    /**
     * Both corner lists run parallel to data, so index p refers to the same reading in all three.
     */
    private ArrayList<GeoPoint> southEastCorners = new ArrayList<>();
    private ArrayList<GeoPoint> northWestCorners = new ArrayList<>();
    private TileProjection.Point tmpPoint = new TileProjection.Point();
    private Paint paint = new Paint();
    private RectF tileBounds = new RectF();
    private RectF viewport = new RectF();

    public VocOverlayBase() {

    }

    /**
     * Replaces the readings and rebuilds both corner lists. data must not be null, because the
     * loop iterates it.
     */
    public void setData(ArrayList<VOCData> data) {
        synchronized (this) {
            this.data = data;
            southEastCorners.clear();
            northWestCorners.clear();
            for (VOCData item : data) {
                // corners of the area that the item's id stands for
                Pair pair = CellBounds.decode(item.mId);
                northWestCorners.add((GeoPoint) pair.first);
                southEastCorners.add((GeoPoint) pair.second);
            }
        }

    }


    void drawData(Canvas canvas, TileProjection projection) {
        synchronized (this) {
            if(data == null)
                return;
            // The viewport is the whole tile bitmap and is used to clip each cell.
            viewport.set(0, 0, canvas.getWidth(), canvas.getHeight());
            int p = 0;
            // p advances once per cell, which keeps the corner lists and data in step.
            for (GeoPoint seCorner : southEastCorners) {
                projection.projectToTile(northWestCorners.get(p), tmpPoint);
                float left = (float) tmpPoint.x;
                float top = (float) tmpPoint.y;
                projection.projectToTile(seCorner, tmpPoint);
                float right = (float) tmpPoint.x;
                float bottom = (float) tmpPoint.y;
                // Swaps the coordinates so that left <= right and top <= bottom, whatever order
                // the decoded corners project in.
                if (right < left) {
                    float t = left;
                    left = right;
                    right = t;
                }
                if (bottom < top) {
                    float t = top;
                    top = bottom;
                    bottom = t;
                }
                tileBounds.set(left, top, right, bottom);
                // intersect trims the rectangle to the tile in place and returns false for cells
                // entirely off the tile, which are skipped.
                if (tileBounds.intersect(viewport)) {
                    // 0x66 is an alpha of 102/255, about 40%. The colour is masked to RGB before
                    // this alpha replaces its own.
                    int opacity = 0x66;
                    int color = AirQualityUtils.getAqiColorById((int) data.get(p).mAQS) & 0xffffff;
                    paint.setColor(color | (opacity << 24));
                    canvas.drawRect(tileBounds, paint);
                }
                p++;
            }
        }
    }
}
