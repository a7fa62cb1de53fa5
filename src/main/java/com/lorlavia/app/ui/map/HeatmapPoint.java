/*
 * Value object for one map point, built from a MapStation, from an AQS and coordinates alone, or
 * from a full set of readings. Each constructor fills only its own fields, and every other reading
 * stays 0 or null. It is Serializable, and its LatLng is transient and rebuilt lazily from the
 * stored doubles by getPosition().
 */
package com.lorlavia.app.ui.map;

import com.lorlavia.app.data.map.MapStation;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class HeatmapPoint implements com.google.maps.android.clustering.ClusterItem, Serializable {
  
  private String id;
  private double lat;
  private double lon;

  /**
   * Transient, so it is null after deserialization until getPosition() recreates it from lat and lon.
   */
  private transient LatLng position;
  private int aqs;
  private String name;
  private String country;
  private long timestamp;
  
  private float temperature;
  private float humidity;
  private float pressure;
  private float altitude;

  private float pm1;
  private float pm25;
  private float pm10;
  
  private float voc;
  
  private float so2;
  private float no2;
  private float o3;
  
  /**
   * Copies the AQS, coordinates, id, PM2.5, PM10, gases, timestamp, name and country. pm1, voc,
   * temperature, humidity, pressure and altitude stay 0.
   */
  public HeatmapPoint(MapStation s) {
    aqs = s.getAQS();
    lon = s.mLon;
    lat = s.mLat;
    id = s.mId;
    pm10 = s.mPm10;
    pm25 = s.mPm25;
    no2 = s.mNO2;
    so2 = s.mSO2;
    o3 = s.mO3;
    timestamp = s.mTs;
    name = s.mName;
    country = s.mCountry;
  }
  
  /**
   * Only the AQS and position are set. id and name stay null, so getId returns null for these
   * points.
   */
  public HeatmapPoint(int aqs, double lon, double lat) {
    this.aqs = aqs;
    this.lon = lon;
    this.lat = lat;
  }
  
  /**
   * The int PM arguments are widened to float. so2, no2 and o3 stay 0, and id, name and country
   * stay null.
   */
  public HeatmapPoint(int aqs, float voc, float altitude, float temp, float humidity, double lat, double lon, float pressure, long timestamp, int pm1, int pm25, int pm10) {
    this.aqs = aqs;
    this.pressure = pressure;
    this.humidity = humidity;
    this.temperature = temp;
    this.voc = voc;
    this.altitude = altitude;
    
    this.lat = lat;
    this.lon = lon;
    this.timestamp = timestamp;
  
    this.pm1 = pm1;
    this.pm25 = pm25;
    this.pm10 = pm10;
  }
  
  public float getPm1() {
    return pm1;
  }
  
  public float getPm25() {
    return pm25;
  }
  
  public float getPm10() {
    return pm10;
  }
  
  public float getVoc() {
    return voc;
  }
  
  public float getNo2() {
    return no2;
  }
  
  public float getO3() {
    return o3;
  }
  
  public float getPressure() {
    return pressure;
  }
  
  public float getAltitude() {
    return altitude;
  }
  
  
  public float getTemperature() {
    return temperature;
  }
  
  
  
  
  public float getHumidity() {
    return humidity;
  }
  
  
  
  
  public float getSo2() {
    return so2;
  }
  
 
  public int getAqs() {
    return aqs;
  }
  
 
  public long getTime() {
    return timestamp;
  }
  
  
  @Override
  public String getSnippet() {
    return null;
  }
  
  @Override
  public String getTitle() {
    return null;
  }
  
  
  @Override
  public LatLng getPosition() {
    // Created on first use and cached. Later calls return the same instance.
    if(position == null)
      position = new LatLng(lat, lon);
    
    return position;
  }

 
  public String getId() {
    return id;
  }
  
  public String getPlace() {
    return name;
  }
}
