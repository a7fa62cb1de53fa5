package com.lorlavia.app.service;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.data.StatData;
import com.lorlavia.app.io.ActivityTransitionRegistrar;
import com.lorlavia.app.utils.AppLog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

/**
 * Adds location and cell-signal data to sync; location updates fill the shared location field
 * under stateLock.
 */
public class SyncService extends SyncService2
{
	public static int currentActivityType = -1;

	public static StatData createStatData(float accuracy, float averageSpeed, int numSatellites)
	{
		StatData data = new StatData();
		TelephonyManager telephonyManager =
				(TelephonyManager) TheApp.getAppContext().getSystemService(TELEPHONY_SERVICE);

		// Cell signals are read only with fine location permission; otherwise mCellDbm stays
		// empty.
		if (telephonyManager != null)
		{
			if (androidx.core.content.ContextCompat
					.checkSelfPermission(TheApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED)
			{
				List<CellInfo> stations = telephonyManager.getAllCellInfo();
				if (stations != null)
				{
					for (CellInfo info : stations)
					{
						int dbm = 0;
						if (info instanceof CellInfoLte)
						{
							dbm = ((CellInfoLte) info).getCellSignalStrength().getDbm();
						}
						else if (info instanceof CellInfoGsm)
						{
							dbm = ((CellInfoGsm) info).getCellSignalStrength().getDbm();
						}
						else if (info instanceof CellInfoWcdma)
						{
							dbm = ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
						}
						// Only negative readings are kept; 0 marks a cell type not handled above.
						if(dbm < 0)
							data.mCellDbm.add(dbm);
					}
				}
			}
		}

		data.mCurrentActivityType = currentActivityType;
		data.mAccuracy = accuracy;
		// The average speed is stored in mDistance.
		data.mDistance = averageSpeed;
		data.mNumberFixedSatellites = numSatellites;

		return data;
	}

	private LocationCallback locationCallback;
	private FusedLocationProviderClient locationClient;

	@Override
	protected void onSyncStarted()
	{
		locationClient = LocationServices.getFusedLocationProviderClient(this);
		// Without fine location permission no updates are requested, so location stays as it was
		// and onScanComplete may wait the full timeout.
		if (androidx.core.content.ContextCompat
				.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
		{
			return;
		}

		locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
		{
			@Override
			public void onSuccess(Location location)
			{
				if (location != null)
				{
					SyncService.this.location = location;
				}
			}
		});

		// Removes any earlier registration first so repeated sync starts do not stack duplicate
		// callbacks.
		locationClient.removeLocationUpdates(locationCallback);
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setExpirationDuration(15000L);
		locationRequest.setPriority(100);
		locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
	}

	@Override
	protected void onScanComplete(long startedTime)
	{
		long currentTime = System.currentTimeMillis();
		long duration = currentTime - startedTime;

		synchronized (stateLock)
		{
			// Waits for a fix until 15 s after the scan started; if the scan took 4 s, it waits at
			// most 11 s, and it does not wait once 15 s have passed.
			long waitTime = 15000L - duration;
			// The wait is skipped once a location exists or updates have arrived; the callback's
			// notify ends it early.
			if (location == null && !active && waitTime > 0)
			{
				try
				{
					stateLock.wait(waitTime);
				}
				catch (InterruptedException ignore)
				{
				}
			}
		}
	}

	private ActivityTransitionRegistrar transitionRegistrar;

	@Override
	public void onCreate()
	{
		super.onCreate();
		AppLog.logDebug(8192, "onCreate()");

		locationCallback = new LocationCallback()
		{
			@Override
			public void onLocationResult(LocationResult locationResult)
			{
				if (locationResult != null && locationResult.getLastLocation() != null)
				{
					// Updating under stateLock and notifying wakes onScanComplete as soon as a fix
					// arrives.
					synchronized (stateLock)
					{
						active = true;
						location = locationResult.getLastLocation();
						stateLock.notify();
					}
				}
			}
		};
		transitionRegistrar = new ActivityTransitionRegistrar();
		transitionRegistrar.register(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (locationClient != null && locationCallback != null)
		{
			locationClient.removeLocationUpdates(locationCallback);
		}
	}
}
