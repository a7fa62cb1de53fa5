/*
 * Stand-in for the grid-cell utility geo.grid.cell.util.CellBounds (outside code, not served).
 * The VOC bbox request asks the server for cells at a "precision" of 1 to 9 characters, and each
 * reading's id names one such cell as a base-32 geohash string. decode(id) turns that string into
 * the corners of the cell: first the north-west corner, then the south-east corner, as GeoPoints
 * (the way VocOverlayBase reads the pair).
 */
package geo.grid.cell.util;

import android.util.Pair;

import com.lorlavia.app.ui.map.GeoPoint;

public final class CellBounds {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private CellBounds() {
    }

    /**
     * Returns (north-west, south-east) corners of the cell the id stands for. Characters are read
     * five bits at a time, the bits alternating between longitude and latitude, longitude first;
     * each bit halves the interval of its axis. An unknown character throws IllegalArgumentException.
     */
    public static Pair<GeoPoint, GeoPoint> decode(String cell) {
        double minLat = -90, maxLat = 90;
        double minLon = -180, maxLon = 180;
        boolean lonBit = true;
        String id = cell.toLowerCase();
        for (int i = 0; i < id.length(); i++) {
            int value = BASE32.indexOf(id.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("Bad cell id: " + cell);
            }
            for (int bit = 4; bit >= 0; bit--) {
                boolean set = ((value >> bit) & 1) != 0;
                if (lonBit) {
                    double mid = (minLon + maxLon) / 2;
                    if (set) minLon = mid; else maxLon = mid;
                } else {
                    double mid = (minLat + maxLat) / 2;
                    if (set) minLat = mid; else maxLat = mid;
                }
                lonBit = !lonBit;
            }
        }
        return new Pair<>(new GeoPoint(maxLat, minLon), new GeoPoint(minLat, maxLon));
    }
}
