/*
 * Stand-in for geo.earth.gravity.geoid.egm.grid.GeoidModel (a geoid grid reader, not served).
 * It reads a geoid height grid and answers the geoid height (metres above the ellipsoid) at a
 * point by bilinear interpolation between the four surrounding grid nodes.
 *
 * Grid file format (text, UTF-8): one node per line, "lat lon height" separated by blanks or
 * commas, latitude and longitude in degrees, height in metres; blank lines and lines starting
 * with '#' are skipped. The nodes must form a regular grid: every latitude row holds the same
 * longitudes, in any order. A grid that spans the full 360 degrees of longitude wraps around.
 */
package geo.earth.gravity.geoid.egm.grid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TreeSet;

public class GeoidModel {
    private double[] lats;
    private double[] lons;
    private double[][] heights;

    public void load(InputStream in) throws IOException {
        ArrayList<double[]> nodes = new ArrayList<>();
        TreeSet<Double> latSet = new TreeSet<>();
        TreeSet<Double> lonSet = new TreeSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("[\\s,]+");
                if (parts.length < 3) {
                    throw new IOException("bad geoid grid line: " + line);
                }
                double[] node = {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])};
                nodes.add(node);
                latSet.add(node[0]);
                lonSet.add(node[1]);
            }
        }
        double[] newLats = toArray(latSet);
        double[] newLons = toArray(lonSet);
        if (newLats.length < 2 || newLons.length < 2 || nodes.size() != newLats.length * newLons.length) {
            throw new IOException("geoid grid is not a regular grid");
        }
        double[][] newHeights = new double[newLats.length][newLons.length];
        for (double[] node : nodes) {
            newHeights[indexOf(newLats, node[0])][indexOf(newLons, node[1])] = node[2];
        }
        lats = newLats;
        lons = newLons;
        heights = newHeights;
    }

    /**
     * Geoid height in metres at the point. The height above the ellipsoid does not change the
     * result of a grid model. Throws IllegalStateException when no grid is loaded.
     */
    public double getGeoidHeight(double lon, double lat, double height) {
        if (heights == null) {
            throw new IllegalStateException("geoid grid not loaded");
        }
        double firstLon = lons[0];
        double lastLon = lons[lons.length - 1];
        double step = lons[1] - lons[0];
        boolean wraps = Math.abs(lastLon + step - (firstLon + 360)) < 1e-6;
        while (lon < firstLon) {
            lon += 360;
        }
        while (lon >= firstLon + 360) {
            lon -= 360;
        }
        lat = Math.max(lats[0], Math.min(lats[lats.length - 1], lat));

        int i = lowerIndex(lats, lat);
        double tLat = (lat - lats[i]) / (lats[i + 1] - lats[i]);

        int j0;
        int j1;
        double tLon;
        if (lon > lastLon) {
            if (wraps) {
                j0 = lons.length - 1;
                j1 = 0;
                tLon = (lon - lastLon) / (firstLon + 360 - lastLon);
            } else {
                // Outside a partial grid: the nearer edge column.
                j0 = j1 = (lon - lastLon < firstLon + 360 - lon) ? lons.length - 1 : 0;
                tLon = 0;
            }
        } else {
            j0 = lowerIndex(lons, lon);
            j1 = j0 + 1;
            tLon = (lon - lons[j0]) / (lons[j1] - lons[j0]);
        }
        double south = heights[i][j0] + (heights[i][j1] - heights[i][j0]) * tLon;
        double north = heights[i + 1][j0] + (heights[i + 1][j1] - heights[i + 1][j0]) * tLon;
        return south + (north - south) * tLat;
    }

    /** Index k with values[k] <= v < values[k + 1], kept within 0..length-2. */
    private static int lowerIndex(double[] values, double v) {
        int k = 0;
        while (k < values.length - 2 && values[k + 1] <= v) {
            k++;
        }
        return k;
    }

    private static int indexOf(double[] values, double v) {
        for (int k = 0; k < values.length; k++) {
            if (values[k] == v) {
                return k;
            }
        }
        return -1;
    }

    private static double[] toArray(TreeSet<Double> set) {
        double[] result = new double[set.size()];
        int k = 0;
        for (Double d : set) {
            result[k++] = d;
        }
        return result;
    }
}
