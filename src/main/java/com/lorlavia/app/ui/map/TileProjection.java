/*
 * Converts latitude and longitude into pixel coordinates relative to one tile using spherical
 * Mercator. At zoom 0 the world is a single tileSize square. projectToTile projects into that
 * square, scales it by 2^zoom, and then subtracts the tile's pixel origin. The result can fall
 * outside 0 to tileSize for points off the tile.
 */
package com.lorlavia.app.ui.map;

/**
 * Defines a slice of the world map, when given configuration details of tiles at various zoom levels.
 */
public class TileProjection {

    protected int tileSize;

    /**
     * X coordinate of the tile.
     */
    protected int tileX;

    /**
     * Y coordinate of the tile.
     */
    protected int tileY;

    /**
     * The tile zoom level.
     */
    protected int zoom;
    private double lonScale;
    private double latScale;
    private Point origin;

    TileProjection(int tileSize, int tileX, int tileY, int zoom) {
        this.tileSize = tileSize;
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
        // The origin is the centre of the zoom-0 world square, so latitude 0, longitude 0 maps to
        // (128,128) when tileSize is 256.
        origin = new Point(tileSize / 2, tileSize / 2);
        // Pixels per degree of longitude at zoom 0, which is 256/360 for a 256 tile.
        lonScale = this.tileSize / 360d;
        latScale = this.tileSize / (2 * Math.PI);
    }

    private double clamp(double n, double min, double max) {
        return Math.min(Math.max(n, min), max);
    }

    private void projectLatLng(GeoPoint latlng, Point out) {
        out.x = origin.x + latlng.lng * lonScale;
        // Truncating to 0.9999 effectively limits latitude to 89.189. This is
        // about a third of a tile past the edge of the world tile.
        double siny = clamp(Math.sin(Math.toRadians(latlng.lat)), -0.9999, 0.9999);
        // Mercator y scaled by tileSize/2π. The negative scale makes y grow toward the south, so
        // northern points get smaller y values.
        out.y = origin.y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -latScale;
    }

    private void scalePoint(Point p, Point out) {
        // For example, zoom 3 gives a scale of 8, so the world spans 2048 pixels for 256 tiles.
        int scale = 1 << zoom;
        out.x = p.x * scale;
        out.y = p.y * scale;
    }

    /**
     * Transforms the latlng to a Google Adaptive Tile point.
     */
    public void projectToTile(GeoPoint latlng, Point out) {
        projectLatLng(latlng, out);
        scalePoint(out, out);
        // Shifts the point to the tile's own origin. For tileX 2 with tileSize 256, 512 is
        // subtracted from x.
        out.x = out.x - tileX * tileSize;
        out.y = out.y - tileY * tileSize;
    }

    /**
     * A non-cartesian point.
     */
    public static class Point {
        public double x, y;

        public Point() {
        }

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }


}
