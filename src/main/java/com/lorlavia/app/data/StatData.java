/*
 * Collects one sample of location and signal readings and turns it into prediction input. The
 * input comes either as a JSON string or as a fixed-order float array. Callers fill the public
 * fields directly, then call one of the two getters. Both getters reduce the cell signal list to a
 * count, an integer average and a maximum.
 */
package com.lorlavia.app.data;

import java.util.ArrayList;

import org.json.JSONObject;

public class StatData
{
  public float mDistance;
  public ArrayList<Integer> mCellDbm = new ArrayList<>();
  public int mNumberFixedSatellites;//satellites used in fix
  public float mAccuracy;
  public int mCurrentActivityType;

  public String getJSONForPrediction()
  {
    try
    {
      JSONObject obj = new JSONObject();
      // An activity type of -1 is sent as 4, so the JSON never carries -1.
      if (mCurrentActivityType != -1)
        obj.put("activity_type", mCurrentActivityType);
      else
        obj.put("activity_type", 4);

      int dbmAvg = 0;
      // The start value of -1000 is replaced by any real reading above it; for an empty list, the
      // else branch writes 0 instead.
      int dbmMax = -1000;
      if (mCellDbm.size() > 0)
      {
        int sum = 0;
        for (Integer dbm : mCellDbm)
        {
          sum += dbm;
          if (dbm > dbmMax) dbmMax = dbm;
        }
        // Integer division truncates toward zero, so readings -70 and -85 give sum -155 and an
        // average of -77.
        dbmAvg = sum / mCellDbm.size();
        obj.put("dbm_count", mCellDbm.size());
        obj.put("dbm_avg", dbmAvg);
        obj.put("dbm_max", dbmMax);
      } else
      {
        obj.put("dbm_count", 0);
        obj.put("dbm_avg", 0);
        obj.put("dbm_max", 0);
      }
      obj.put("fixed_satellites", mNumberFixedSatellites);
      obj.put("distance", mDistance);
      obj.put("accuracy", mAccuracy);

      return obj.toString();

    } catch (Exception e)
    {
      // Any JSONException or other failure is printed, and the method then returns null, so
      // callers must handle a null string.
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Array order is count, average, max, satellites, distance, accuracy, activity type. Unlike the
   * JSON form, an empty list leaves the max at -1000, and an activity type of -1 passes through
   * unchanged.
   */
  public float[] getDataDorPrediction()
  {
    int dbmAvg = 0;
    int dbmMax = -1000;
    if (mCellDbm.size() > 0)
    {
      int sum = 0;
      for (Integer dbm : mCellDbm)
      {
        sum += dbm;
        if (dbm > dbmMax) dbmMax = dbm;
      }
      dbmAvg = sum / mCellDbm.size();
    }

    return new float[]
                         {
                                 mCellDbm.size(),
                                 dbmAvg,
                                 dbmMax,
                                 mNumberFixedSatellites,
                                 mDistance,
                                 mAccuracy,
                                 mCurrentActivityType
                         };
  }
}
