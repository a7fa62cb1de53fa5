/*
 * Wraps longitude into [-180, 180), so 190 becomes -170, and clamps latitude to [-90, 90].
 */
package com.lorlavia.app.ui.map;

public class GeoPoint  {
    public double lat;
    public double lng;

    public GeoPoint(double lat,double lng) {

        if (lng >= -180 && lng < 180) {
            this.lng = lng;
        } else {
            this.lng = ((lng - 180) % 360 + 360) % 360 - 180;
        }

        this.lat = Math.max(-90, Math.min(90, lat));
    }

}
