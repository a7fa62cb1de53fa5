/*
 * Recomputes rolling PM2.5 and PM10 averages for stored samples on a background thread, working
 * back through history one day per pass. Each pass loads two days of samples ending at the latest
 * known time, fills in a 24-hour average and a 3-hour average for every sample, and saves them
 * through HistoryStore. The next pass starts from a new latest time that HistoryStore finds using
 * the cutoff one day back. A finished run records the upgrade flag and sync time in
 * GeneralPreferences.
 */
package com.lorlavia.app.storage;

import android.os.AsyncTask;

import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.utils.AppLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Background task that recomputes rolling 24-hour and 3-hour PM2.5/PM10 averages for each stored
 * sample, walking back one day per pass for at most eight passes.
 */
public class AqiUpdateTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Passed unchanged to every HistoryStore.findLatestTime call.
	 */
	private boolean force;

	public AqiUpdateTask(boolean force) {
		this.force = force;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		AppLog.logDebug(128, "AQI task start, force = " + force);
		try {
			// A result of 0 means there are no samples, so the task ends without touching the
			// preferences.
			long timeMillis = HistoryStore.findLatestTime(null, force);
			if(timeMillis == 0) {
				AppLog.logDebug(128, "AQI task -> no data");
				return null;
			}

			for(int i = 0; ; i++) {
				Calendar time = Calendar.getInstance();
				time.setTimeInMillis(timeMillis);

				// get last two days
				Calendar rangeStart = Calendar.getInstance();
				rangeStart.setTime(time.getTime());
				// Two days are loaded so that samples in the newer day have a full 24 hours of
				// earlier data behind them.
				rangeStart.add(Calendar.DAY_OF_MONTH, -2);
				Calendar h24 = Calendar.getInstance();
				h24.setTime(time.getTime());
				h24.add(Calendar.DAY_OF_MONTH, -1);
				ArrayList<HistoryStore.PmSample> samples = HistoryStore.loadPmSamples(rangeStart, time);

				{
					int pm25All_24 = 0, pm10All_24 = 0;
					int startIndex = 0;
					int count24 = 0;
					// position of the current sample in the list
					int position = 0;

					long h24tm = h24.getTimeInMillis();

					int index24 = 0;
					// Samples older than the one-day cutoff get a running average from the start
					// of the list, because their 24-hour window is not fully loaded; index24 ends
					// up pointing just past the last of them.
					for(HistoryStore.PmSample el : samples) {
						if(el.time < h24tm) {
							pm25All_24 += el.pm25;
							pm10All_24 += el.pm10;
							count24++;

							el.avgPm25Day = (double) pm25All_24 / count24;
							el.avgPm10Day = (double) pm10All_24 / count24;

							index24 = position + 1;
						} else {
							// 24*3600000 = 86,400,000 ms, which fits in an int; a sample at 10:00
							// drops every sample at or before 10:00 the previous day.
							long before24 = el.time - 24*3600000;

							HistoryStore.PmSample before = samples.get(startIndex);
							// The current sample is never removed by this loop, so startIndex
							// stays within the list and count24 stays at least 1 after the add.
							while(before.time <= before24) {
								count24--;
								pm25All_24 -= before.pm25;
								pm10All_24 -= before.pm10;
								startIndex++;
								before = samples.get(startIndex);
							}

							pm25All_24 += el.pm25;
							pm10All_24 += el.pm10;
							count24++;

							el.avgPm25Day = (double) pm25All_24 / count24;
							el.avgPm10Day = (double) pm10All_24 / count24;
						}
						position++;
					}

					// average pm values
					{
						// Three hours is 10,800,000 ms; this is the width of the short sliding
						// window used below.
						long h3end = 1000*60*60*3;
						Calendar h3 = Calendar.getInstance();
						h3.setTime(rangeStart.getTime());
						h3.add(Calendar.HOUR_OF_DAY, 3);
						long h3tm = h3.getTimeInMillis();

						int pm25All_3 = 0, pm10All_3 = 0, pmStartIndex = 0;
						int count3 = 0;
						int position3 = 0;
						int index3 = 0;

						Iterator<HistoryStore.PmSample> it3 = samples.iterator();
						while(it3.hasNext()) {
							HistoryStore.PmSample el = it3.next();
							//try and average pm and aqi for last 3 hours
							if(index3 == 0 && el.time < h3tm) {
								pm25All_3 += el.pm25;
								pm10All_3 += el.pm10;
								count3++;

								el.avgPm25Short = (double) pm25All_3 / count3;
								el.avgPm10Short = (double) pm10All_3 / count3;

								if(el.time >= h3tm) {
									index3 = position3;
								}
							} else {
								if(index3 == 0) index3 = position3;
								// From here on the window slides like the 24-hour one, dropping
								// samples at or before el.time minus three hours.
								long before24_3 = el.time - h3end;

								HistoryStore.PmSample before_3 = samples.get(pmStartIndex);
								while(before_3.time <= before24_3) {
									count3--;
									pm25All_3 -= before_3.pm25;
									pm10All_3 -= before_3.pm10;
									pmStartIndex++;
									before_3 = samples.get(pmStartIndex);
								}

								pm25All_3 += el.pm25;
								pm10All_3 += el.pm10;
								count3++;

								el.avgPm25Short = (double) pm25All_3 / count3;
								el.avgPm10Short = (double) pm10All_3 / count3;
							}
							position3++;
						}
					}

					AppLog.logDebug(128,"AQI day " + i);
					// The first pass saves every sample, and later passes save only from index24
					// onward; for example, with 30 samples and index24 = 12, samples 12 to 29 are
					// saved.
					if(i == 0) {
						HistoryStore.saveAveragePm(samples);
					} else {
						HistoryStore.saveAveragePm(samples.subList(index24, samples.size()));
					}

					// Passes i = 0 to 7 give at most eight days, and the loop also stops when no
					// earlier time is found or the load was empty.
					if(i != 7) {
						timeMillis = HistoryStore.findLatestTime(h24, force);
						if(timeMillis == 0 || samples.size() <= 0) break;
					} else break;
				}
			}

			AppLog.logDebug(128,"AQI task end");

			// These are inside the try, so an exception anywhere above leaves both preferences
			// unchanged.
			GeneralPreferences.setAqiUpgraded(true);
			GeneralPreferences.setAqiSyncTime(System.currentTimeMillis());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
