/*
 * Shows air-quality readings on a Google map in one of two modes: personal mode draws the user's
 * own VOC data as a heatmap tile overlay, and global mode draws station readings as clustered
 * markers. initMapFragment adds the map fragment after a delay and asks for the map
 * asynchronously. onMapReady then wires up the cluster manager, the HeatmapRenderer and the
 * info-window adapters, applies the current mode, and either centres the camera on a known fix or
 * requests location. onMapLoaded starts loading the current mode's data, which comes back through
 * showVocData or updateMarkers. Tapping a cluster or station selects its marker, opens an info
 * window filled by InfoWindowAdapter, and reveals a button that starts a share intent for that
 * reading.
 */
package com.lorlavia.app.ui;

import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.data.VOCData;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.dashboard.MapFragment2;
import com.lorlavia.app.ui.map.HeatmapPoint;
import com.lorlavia.app.ui.map.HeatmapRenderer;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.PressureUtils;
import com.lorlavia.app.utils.WeakLocationCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MapActivity extends MapActivity2 implements ClusterManager.OnClusterClickListener<HeatmapPoint>, ClusterManager.OnClusterItemClickListener<HeatmapPoint>, GoogleMap.OnInfoWindowClickListener,
		OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, LocationListener, GoogleMap.OnMapClickListener, HeatmapRenderer
		.HeatmapListener {
	/**
	 * Null until onMapReady assigns it, so callbacks that can run before the map exists check it
	 * first.
	 */
	private GoogleMap googleMap;
	/**
	 * Created in onMapReady. It draws the markers and also maps a marker back to its cluster or
	 * item through getMarker, getClusterItem and getCluster. Before it exists, the mode setters
	 * skip their setMode call.
	 */
	private HeatmapRenderer mapPresenter;
	//assigned when the map is ready
	private ClusterManager<HeatmapPoint> clusterManager;
	/**
	 * The personal heatmap overlay, or null when none is on the map. showVocData adds it once and
	 * afterwards only clears its tile cache; resetPersonal removes it and sets it back to null.
	 */
	private TileOverlay tileOverlay;
	/**
	 * The marker whose info window was opened by a tap and that the right button acts on; null
	 * when nothing is selected.
	 */
	private Marker selectedMarker;
	private FusedLocationProviderClient fusedLocationClient;
	/**
	 * When this is true at onResume, it is cleared and the location lookup and update request are
	 * started again.
	 */
	private boolean locationPending;
	/**
	 * Passed to the fused client both when requesting and when removing updates, so the same
	 * object must be used for both calls.
	 */
	private WeakLocationCallback locationCallback;
	// WeakLocationCallback holds the real callback only weakly; the screen keeps it alive.
	private LocationCallback locationResultCallback;


	/**
	 * Builds the fused location client and the update callback. Requests start later, in
	 * onLocationPermissionGranted.
	 */
	@Override
	protected void initViews() {
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(TheApp.getAppContext());
		LocationCallback callback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult != null) {
					Location location = locationResult.getLastLocation();
					if(location != null) {
						// onLocationChanged runs before lastLocation is stored, so it still sees
						// the previous value. The camera therefore moves only for the first fix
						// after a request, and the next line stores every fix even when no move
						// was requested.
						onLocationChanged(location);
						lastLocation = location;
					}
				}
			}
		};
		locationResultCallback = callback;
		locationCallback = new WeakLocationCallback(callback);

	}

	/**
	 * Returns the current camera zoom level, or 0 while no map exists yet.
	 */
	@Override
	protected float measureOffset() {
		if(googleMap != null) {
			return googleMap.getCameraPosition().zoom;
	}
		return 0;
	}

	/**
	 * Deselects the tapped marker and hides the share button. Clearing locationRequested stops
	 * later fixes from moving the camera until the user asks again.
	 */
	@Override
	protected void refreshDisplay() {
		if(selectedMarker != null) {
			if(selectedMarker.isInfoWindowShown()) {
				selectedMarker.hideInfoWindow();
			}
			rightButton.setVisibility(View.INVISIBLE);
			selectedMarker = null;
		}
		locationRequested = false;
	}

	@Override
	protected void prepareGlobalMode() {
		// The renderer gets 1 for global mode; preparePersonalMode passes 0.
		if(mapPresenter != null) mapPresenter.setMode(1);
	}

	/**
	 * Moves the camera only when no fix is known and a location was requested. It animates to the
	 * fix at zoom 11, the same zoom used everywhere in this class.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if(lastLocation == null && locationRequested) {
			lastLocation = location;
			if(googleMap != null) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new
						LatLng(lastLocation.getLatitude(), lastLocation
						.getLongitude()), 11));
			}
		}
	}

	@Override
	protected void initMapFragment() {
		// The map fragment is added after a 300 ms delay rather than right away. The commit is
		// allowed after state loss, so the map is still added when state was saved during the
		// delay.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skipped when the activity is closing. An IllegalStateException from the
				// transaction is swallowed, which leaves the screen without a map and without an
				// onMapReady call.
				if (!isFinishing()) {
					try {
						FragmentTransaction transaction = getFragmentManager
								().beginTransaction();
						GoogleMapOptions options = new GoogleMapOptions();
						mapFragment = MapFragment2.newInstance(options);
						transaction.add(R.id.fragment, mapFragment, "map");
						transaction.commitAllowingStateLoss();
						// Registers this activity for onMapReady; everything that needs googleMap
						// waits for that callback.
						mapFragment.getMapAsync(MapActivity.this);
					}
					catch (IllegalStateException e) {
						//ignored
					}
				}
			}
		}, 300);

	}

	@Override
	protected void preparePersonalMode() {
		if(mapPresenter != null) mapPresenter.setMode(0);
	}

	@Override
	protected void onLocationClicked() {
		if(lastLocation != null && googleMap != null) {
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(),
			lastLocation.getLongitude()), 11));
		}
		else {
			locationRequested = true;
		}
	}

	@Override
	protected void showVocData(ArrayList<VOCData> zoneData) {
		// An empty result shows a toast and removes any old overlay instead of drawing nothing.
		if(zoneData.size() == 0) {
			Toast.makeText(this, TheApp.getAppContext().getString(R.string.label_error_no_map_data), Toast.LENGTH_SHORT).show();
			resetPersonal();
		}
		else {
			// The provider gets the new data first. The overlay is added on the first call; on
			// later calls, clearing the cache makes the map fetch tiles again from the new data.
			// googleMap must be ready by the time the first data arrives.
			tileProvider.setData(zoneData);
			//personal items
			if (tileOverlay == null) {
				tileOverlay = googleMap.addTileOverlay(new
						TileOverlayOptions().tileProvider(tileProvider));
			}
			else {
				tileOverlay.clearTileCache();
			}
		}
	}

	@Override
	protected void updateMarkers(boolean force) {
		synchronized (dataLock) {
			if (clusterManager != null) {
				if (personalMode) {
					if (personalItems != null) {
						clusterManager.clearItems();
						clusterManager.addItems(personalItems);
					}
				}
				else {
					if (globalItems != null) {
						clusterManager.clearItems();
						clusterManager.addItems(globalItems);
					}
				}
				if(force) clusterManager.cluster();
			}
		}
		// The loading state is cleared one second later in every case, even when no cluster
		// manager exists yet.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
			}
		}, 1000);
	}

	@Override
	protected void resetPersonal() {
		if (tileOverlay != null) {
			tileOverlay.remove();
			tileOverlay = null;
		}
	}

	@Override
	protected void onLocationPermissionGranted() {
		if(fusedLocationClient == null) return;

		// Check permission BEFORE trying to access location
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionState = ContextCompat.checkSelfPermission(
					this,
					android.Manifest.permission.ACCESS_FINE_LOCATION);
			if (permissionState != PackageManager.PERMISSION_GRANTED) {
				return; // Exit if permission not granted
			}
		}

		// last known location
		fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				// The last known fix moves the camera at once, without animation. A null result
				// leaves the map where it is and relies on the update request below.
				if(location != null) {
					lastLocation = location;
					if(googleMap != null) {
						//move at current location
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new
								LatLng(lastLocation.getLatitude(), lastLocation
								.getLongitude()), 11));
					}
				}

			}
		});
		// Set before the async lookup finishes, so whichever fix arrives first while lastLocation
		// is still null moves the camera.
		locationRequested = true;
		// register for updates
		LocationRequest request = new LocationRequest();
		// The request expires after 20 seconds (20 × 1000 = 20000 ms). A null looper delivers
		// results on the calling thread's looper.
		request.setExpirationDuration(20 * DateUtils.SECOND_IN_MILLIS);
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
	}

	@Override
	protected void startGlobalLoad() {
		if(googleMap != null) {
			// Sends the visible area as north latitude, west longitude, south latitude and east
			// longitude, taken from the northeast and southwest corners in that order.
			LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
			LatLng ne = bounds.northeast;
			LatLng sw = bounds.southwest;
			loadStationsInBounds(ne.latitude, sw.longitude, sw.latitude, ne.longitude);

		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		if (selectedMarker != null) {
			selectedMarker = null;
		}
		rightButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates while the screen is paused. onResume restarts them only when
		// locationPending is set.
		if(fusedLocationClient != null) {
			if(locationCallback != null) {
				fusedLocationClient.removeLocationUpdates(locationCallback);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(locationPending) {
			locationPending = false;
			onLocationPermissionGranted();
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		// The result of getView is not used.
		mapFragment.getView();
		googleMap.setOnMapClickListener(this);
		googleMap.setOnMapLoadedCallback(this);
		googleMap.getUiSettings().setMapToolbarEnabled(false);

		clusterManager = new ClusterManager<>(TheApp.getAppContext(), googleMap);
		// The view-based algorithm clusters only items in the visible area, using the screen size
		// in pixels as the view size.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int gridSize = metrics.widthPixels;
		int gridSizeHeight = metrics.heightPixels;
		clusterManager.setAlgorithm(new NonHierarchicalViewBasedAlgorithm<>
				(gridSize, gridSizeHeight));
		// The renderer needs the cluster manager, so it is created after the algorithm is set and
		// before being installed as the renderer.
		mapPresenter = new HeatmapRenderer(this, googleMap, clusterManager, this);

		clusterManager.setRenderer(mapPresenter);
		clusterManager.setOnClusterClickListener(this);
		clusterManager.setOnClusterItemClickListener(this);

		googleMap.setOnCameraIdleListener(clusterManager);
		googleMap.setOnMarkerClickListener(clusterManager);

		//listeners
		googleMap.setOnInfoWindowClickListener(this);

		googleMap.setOnCameraIdleListener(clusterManager);
		// The map passes info-window requests to the marker manager, which forwards each one to
		// the adapter of the collection that owns the marker. Clusters and single stations each
		// get their own adapter and therefore their own inflated view.
		googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());

		//custom info windows for markers and clusters
		clusterManager.getClusterMarkerCollection().setInfoWindowAdapter(new InfoWindowAdapter());
		clusterManager.getClusterMarkerCollection().setOnInfoWindowClickListener(this);
		clusterManager.getMarkerCollection().setInfoWindowAdapter(new InfoWindowAdapter());
		clusterManager.getMarkerCollection().setOnInfoWindowClickListener(this);

		//init mode
		if(personalMode) {
			preparePersonalMode();
		}
		else {
			prepareGlobalMode();
		}
		// With a fix already known, the camera jumps there at once; otherwise location is
		// requested, which also moves the camera when a fix arrives.
		if(lastLocation != null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(),
					lastLocation.getLongitude()), 11));
		}
		else {
			//request location
			onLocationPermissionGranted();
		}

	}

	@Override
	public boolean onClusterClick(Cluster<HeatmapPoint> cluster) {
		// When the renderer has no marker for the cluster, returning false leaves the tap to
		// default handling. Returning true after opening the info window consumes the tap.
		Marker marker = mapPresenter.getMarker(cluster);
		if(marker == null) return false;
		selectedMarker = marker;
		selectedMarker.showInfoWindow();
		rightButton.setVisibility(View.VISIBLE);
		return true;

	}

	@Override
	public boolean onClusterItemClick(HeatmapPoint heatmapPoint) {
		// The result is not checked for null here, unlike the cluster path above, so getMarker
		// is expected to return a marker for any item that was clicked.
		selectedMarker = mapPresenter.getMarker(heatmapPoint);
		// Unlike the cluster path, this returns true without a null check.
		selectedMarker.showInfoWindow();
		rightButton.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public void onMapLoaded() {
		// Runs once the map has finished rendering; it hides the loading text and starts the
		// current mode's load.
		loadingText.setVisibility(View.GONE);
		if(personalMode) {
			loadPersonalData();
		}
		else {
			loadGlobalData();
		}
	}

	@Override
	public void onStationSelected(String s) {

	}

	@Override
	protected void refreshFilterState() {
		// Removes every marker and re-clusters at once, so the map stays empty until updateMarkers
		// adds items again.
		if(clusterManager != null) {
			clusterManager.clearItems();
			clusterManager.cluster();
		}
	}

	@Override
	protected void onRightButtonClicked() {
		// For a cluster, the AQI is the average of its items' values (code 101) truncated to int.
		// The time is the average item time (code 106) in personal mode and the current time in
		// global mode.
		if (selectedMarker != null) {
			LatLng location = selectedMarker.getPosition();
			HeatmapPoint point = mapPresenter.getClusterItem(selectedMarker);
			long time;
			int aqi;
			if (point == null) {
				//cluster
				Cluster<HeatmapPoint> cluster = mapPresenter.getCluster
						(selectedMarker);
				aqi = (int) averageValue
						(cluster, 101);
				if (personalMode) {
					time = (long) averageValue
							(cluster, 106);
				}
				else {
					time = System.currentTimeMillis();
				}
			}
			else {
				aqi = point.getAqs();
				time = point.getTime();
				if (!personalMode) {
					// Global item times are in seconds, so 90 becomes 90000 ms. A zero time after
					// this step falls back to the current time.
					time *= DateUtils.SECOND_IN_MILLIS; //seconds to millis in global mode
				}
				if (time == 0) {
					//fall back to now
					time = System.currentTimeMillis();
				}
			}
			// A -1 AQI comes from averageValue on a null or empty cluster, and then no share
			// intent is started. The zoom is truncated to int.
			if (aqi != -1) {
				startActivity(IntentFactory.createShareDataIntent(aqi,
						location.latitude, location.longitude, (int) googleMap.getCameraPosition().zoom, time));
			}
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		onRightButtonClicked();
	}

	public static float averageValue(Cluster<HeatmapPoint> cluster, int mode) {
		// Returns -1 for a null or empty cluster. Otherwise it sums the field chosen by the code
		// and divides by the item count, so AQS values 40, 60 and 80 give 180 / 3 = 60. An unknown
		// code adds nothing and returns 0.
		if (cluster == null || cluster.getSize() == 0) {
			return -1;
		}
		float avg = 0;
		for (HeatmapPoint item : cluster.getItems()) {
			switch (mode) {
				case 106: //time
					avg += item.getTime();
					break;
				case 101: //aqs
					avg += item.getAqs();
					break;
				case 102: //temperature
					avg += item.getTemperature();
					break;
				case 103: //humidity
					avg += item.getHumidity();
					break;
				case 100: //voc
					avg += item.getVoc();
					break;
			}
		}
		avg = avg / cluster.getSize();
		return avg;
	}

	//averages only the items with a positive value
	public static float averagePositiveValue(Cluster<HeatmapPoint> cluster, int mode) {
		// Zero and negative values are left out of both the sum and the count, so PM values 10, 0
		// and 20 give 30 / 2 = 15. When no value is positive, including with an unknown code, the
		// result is 0, which is distinct from the -1 returned for an empty cluster.
		if (cluster == null || cluster.getSize() == 0) {
			return -1;
		}
		float avg = 0;
		int activeSize = cluster.getSize();
		for (HeatmapPoint item : cluster.getItems()) {
			float value = 0;
			switch (mode) {

				case 107: //pm1
					value = item.getPm1();
					break;
				case 108: //pm2.5
					 value = item.getPm25();
					break;
				case 109: //pm10
					value = item.getPm10();
					break;
				case 110: //no2
					value = item.getNo2();
					break;
				case 111: //so2
					value = item.getSo2();
					break;
				case 112: //o3
					value = item.getO3();
					break;
			}
			if(value > 0) {
				avg += value;
			}
			else {
				activeSize--;
			}
		}
		if(activeSize == 0) {
			return 0;
		}
		return avg / activeSize;
	}

	//averages only the items with a positive pressure
	public static float averageWherePressurePositive(Cluster<HeatmapPoint> cluster, int mode) {
		if (cluster == null || cluster.getSize() == 0) {
			return -1;
		}
		// Altitude is averaged over the items whose pressure is positive, not those whose altitude
		// is positive. Pressures 1000, 0 and 1010 with altitudes 100, 50 and 120 give an altitude
		// of (100 + 120) / 2 = 110.
		float avg = 0;
		int validSize = cluster.getSize();
		for (HeatmapPoint item : cluster.getItems()) {
			float value = 0;
			switch (mode) {
				case 104: //pressure
					value = item.getPressure();
					break;
				case 105: //altitude
					value = item.getAltitude();
					break;
			}
			if(item.getPressure() > 0) {
				avg += value;
			}
			else {
				validSize--;
			}
		}
		if(validSize == 0) {
			return 0;
		}
		return avg / validSize;
	}

	/*info window showing the values of a station or a cluster*/
	private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		/**
		 * One inflated view per adapter, reused for every marker in its collection; getInfoWindow
		 * refills and returns it each time.
		 */
		private final View view;
		private TextView placeText;
		private TextView dateText;

		private TextView aqsValueText;
		private TextView aqsDescText;

		private TextView vocValueText;

		private TextView tempValueText;
		private TextView humValueText;

		private TextView tempMeasureText;
		//pressure and altitude
		private TextView pressureValueText;
		private TextView altValueText;
		private TextView pressureMeasureText;
		private TextView altMeasureText;
		private TextView presLabel;
		private TextView altLabel;

		//v4 values
		//pm
		private TextView pm1ValueText;
		private TextView pm25ValueText;
		private TextView pm10ValueText;
		//gas
		private TextView no2ValueText;
		private TextView so2ValueText;
		private TextView o3ValueText;

		//pm
		private TextView pm1MeasureText;
		private TextView pm25MeasureText;
		private TextView pm10MeasureText;
		//gas
		private TextView no2MeasureText;
		private TextView so2MeasureText;
		private TextView o3MeasureText;

		//pm
		private TextView pm1LabelText;
		private TextView pm25LabelText;
		private TextView pm10LabelText;
		//gas
		private TextView no2LabelText;
		private TextView so2LabelText;
		private TextView o3LabelText;

		InfoWindowAdapter() {
			// Inflated with no parent and looked up once, so getInfoWindow only has to set text
			// and visibility.
			view = getLayoutInflater().inflate(R.layout.info_window, null, false);
			placeText = view.findViewById(R.id.place);
			dateText = view.findViewById(R.id.date);

			aqsValueText = view.findViewById(R.id.aqs_value);
			aqsDescText = view.findViewById(R.id.aqs_desc);

			vocValueText = view.findViewById(R.id.voc_value);

			tempValueText = view.findViewById(R.id.temp_value);
			humValueText = view.findViewById(R.id.hum_value);

			tempMeasureText = view.findViewById(R.id.temp_measure);
			//pressure and altitude
			pressureValueText = view.findViewById(R.id.pressure_value);
			altValueText = view.findViewById(R.id.alt_value);
			pressureMeasureText = view.findViewById(R.id.pressure_measure);
			altMeasureText = view.findViewById(R.id.alt_measure);
			presLabel = view.findViewById(R.id.bar_label);
			altLabel = view.findViewById(R.id.alt_label);

			//v4 values
			//pm
			pm1ValueText = view.findViewById(R.id.pm_1_value);
			pm25ValueText = view.findViewById(R.id.pm_2_5_value);
			pm10ValueText = view.findViewById(R.id.pm_10_value);
			//gas
			no2ValueText = view.findViewById(R.id.no2_value);
			so2ValueText = view.findViewById(R.id.so2_value);
			o3ValueText = view.findViewById(R.id.o3_value);

			//pm
			pm1MeasureText = view.findViewById(R.id.pm_1_measure);
			pm25MeasureText = view.findViewById(R.id.pm_2_5_measure);
			pm10MeasureText = view.findViewById(R.id.pm_10_measure);
			//gas
			no2MeasureText = view.findViewById(R.id.no2_measure);
			so2MeasureText = view.findViewById(R.id.so2_measure);
			o3MeasureText = view.findViewById(R.id.o3_measure);

			//pm
			pm1LabelText = view.findViewById(R.id.pm_1_label);
			pm25LabelText = view.findViewById(R.id.pm_2_5_label);
			pm10LabelText = view.findViewById(R.id.pm_10_label);
			//gas
			no2LabelText = view.findViewById(R.id.no2_label);
			so2LabelText = view.findViewById(R.id.so2_label);
			o3LabelText = view.findViewById(R.id.o3_label);
		}

		private void hideUnusedViews() {
			//in online mode hide not supported sensors
			if(!GeneralPreferences.canUsePressure() || !personalMode) {
				pressureValueText.setVisibility(View.GONE);
				altValueText.setVisibility(View.GONE);
				pressureMeasureText.setVisibility(View.GONE);
				altMeasureText.setVisibility(View.GONE);
				presLabel.setVisibility(View.GONE);
				altLabel.setVisibility(View.GONE);
			}
			else {
				pressureValueText.setVisibility(View.VISIBLE);
				altValueText.setVisibility(View.VISIBLE);
				pressureMeasureText.setVisibility(View.VISIBLE);
				altMeasureText.setVisibility(View.VISIBLE);
				presLabel.setVisibility(View.VISIBLE);
				altLabel.setVisibility(View.VISIBLE);
			}

			// The PM rows follow the hardware-version preference here. In global mode,
			// getInfoWindow then overrides them per marker by whether a value exists.
			if(!GeneralPreferences.isHwVersionFour()) {
				pm1ValueText.setVisibility(View.GONE);
				pm25ValueText.setVisibility(View.GONE);
				pm10ValueText.setVisibility(View.GONE);
				pm1MeasureText.setVisibility(View.GONE);
				pm25MeasureText.setVisibility(View.GONE);
				pm10MeasureText.setVisibility(View.GONE);
				pm1LabelText.setVisibility(View.GONE);
				pm25LabelText.setVisibility(View.GONE);
				pm10LabelText.setVisibility(View.GONE);
			}
			else {
				pm1ValueText.setVisibility(View.VISIBLE);
				pm25ValueText.setVisibility(View.VISIBLE);
				pm10ValueText.setVisibility(View.VISIBLE);
				pm1MeasureText.setVisibility(View.VISIBLE);
				pm25MeasureText.setVisibility(View.VISIBLE);
				pm10MeasureText.setVisibility(View.VISIBLE);
				pm1LabelText.setVisibility(View.VISIBLE);
				pm25LabelText.setVisibility(View.VISIBLE);
				pm10LabelText.setVisibility(View.VISIBLE);
			}

			//online
			if(!personalMode) {
				vocValueText.setVisibility(View.GONE);
				view.findViewById(R.id.voc_label).setVisibility(View.GONE);
				view.findViewById(R.id.voc_measure).setVisibility(View.GONE);
				tempValueText.setVisibility(View.GONE);
				view.findViewById(R.id.temp_label).setVisibility(View.GONE);
				view.findViewById(R.id.temp_measure).setVisibility(View.GONE);
				humValueText.setVisibility(View.GONE);
				view.findViewById(R.id.hum_label).setVisibility(View.GONE);
				view.findViewById(R.id.hum_measure).setVisibility(View.GONE);
			}
			else {
				vocValueText.setVisibility(View.VISIBLE);
				view.findViewById(R.id.voc_label).setVisibility(View.VISIBLE);
				view.findViewById(R.id.voc_measure).setVisibility(View.VISIBLE);
				tempValueText.setVisibility(View.VISIBLE);
				view.findViewById(R.id.temp_label).setVisibility(View.VISIBLE);
				view.findViewById(R.id.temp_measure).setVisibility(View.VISIBLE);
				humValueText.setVisibility(View.VISIBLE);
				view.findViewById(R.id.hum_label).setVisibility(View.VISIBLE);
				view.findViewById(R.id.hum_measure).setVisibility(View.VISIBLE);
				//other values are not loaded, hide
				placeText.setVisibility(View.GONE);
				no2ValueText.setVisibility(View.GONE);
				no2MeasureText.setVisibility(View.GONE);
				no2LabelText.setVisibility(View.GONE);
				so2ValueText.setVisibility(View.GONE);
				so2MeasureText.setVisibility(View.GONE);
				so2LabelText.setVisibility(View.GONE);
				o3ValueText.setVisibility(View.GONE);
				o3MeasureText.setVisibility(View.GONE);
				o3LabelText.setVisibility(View.GONE);
			}
		}

		@Override
		public View getInfoWindow(Marker marker) {
			//called when each info window is opened
			int aqi = 0;
			float voc = 0f;
			int temp = 0;
			int hum = 0;
			String place = null;
			float pressure = 0;
			float alt = 0;
			long time = 0;
			//v4 values
			float pm1Value = 0;
			float pm2_5Value = 0;
			float pm10Value = 0;
			float no2Value = 0;
			float so2Value = 0;
			float o3Value = 0;

			int detail = R.plurals.label_stations;
			int stations = 0;

			// hideUnusedViews sets the rows for the current mode. The global branch below turns the
			// place text and the pm and gas rows visible again for each marker, based on whether
			// it has values.
			hideUnusedViews();

			// A marker with no item belongs to a cluster, so the values below are averages.
			// Pressure and altitude use the pressure-positive rule, and PM and gas values ignore
			// zeros.
			HeatmapPoint item = mapPresenter.getClusterItem(marker);
			if (item == null) {
				//cluster
				Cluster<HeatmapPoint> cluster = mapPresenter.getCluster(marker);

				stations = cluster.getSize();
				aqi = (int) MapActivity.averageValue(cluster, 101);
				voc = MapActivity.averageValue(cluster, 100);
				temp = (int) MapActivity.averageValue(cluster, 102);
				hum = (int) MapActivity.averageValue(cluster, 103);
				pressure = MapActivity.averageWherePressurePositive(cluster, 104);
				alt = MapActivity.averageWherePressurePositive(cluster, 105);
				// Global clusters get time 0 so the date falls back to the current hour; personal
				// clusters average their millisecond times.
				time = !personalMode ? 0 : (long) MapActivity.averageValue(cluster, 106);

				//all other values only for v4
				pm1Value = MapActivity.averagePositiveValue(cluster, 107);
				pm2_5Value = MapActivity.averagePositiveValue(cluster, 108);
				pm10Value = MapActivity.averagePositiveValue(cluster, 109);
				no2Value = MapActivity.averagePositiveValue(cluster, 110);
				so2Value = MapActivity.averagePositiveValue(cluster, 111);
				o3Value = MapActivity.averagePositiveValue(cluster, 112);
			}
			else {
				aqi = item.getAqs();
				voc = item.getVoc();
				temp = (int) item.getTemperature();
				hum = (int) item.getHumidity();
				pressure = item.getPressure();
				alt = item.getAltitude();
				time = item.getTime();

				//other values for v4
				pm1Value = item.getPm1();
				pm2_5Value = item.getPm25();
				pm10Value = item.getPm10();
				no2Value = item.getNo2();
				so2Value = item.getSo2();
				o3Value = item.getO3();

				place = item.getPlace();
			}

			//date
			if(!personalMode) {
				// Global times are seconds, so 3600 becomes 3600000 ms before formatting. Without
				// a time, the current time truncated to the hour is shown, so 14:37:22 becomes
				// 14:00:00.
				if(time > 0) {
					dateText.setText(dateFormat.format(new Date(time * DateUtils.SECOND_IN_MILLIS)));
				}
				else {
					//current hour
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.MILLISECOND, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MINUTE, 0);
					dateText.setText(dateFormat.format(calendar.getTime()));
				}
			}
			else {
				// Personal times are already in milliseconds and are formatted as they are.
				dateText.setText(dateFormat.format(new Date(time)));
			}
			aqsValueText.setText(String.valueOf(aqi));
			//set color using aqi
			aqsValueText.setTextColor(AirQualityUtils.getAqiColorById(aqi));
			aqsDescText.setText(AirQualityUtils.getAqiLevelName(aqi, true));
			vocValueText.setText(String.format(Locale.US, "%.2f", voc));
			tempValueText.setText(String.valueOf(AirQualityUtils
					.celsiusToFahrenheit(temp)));
			humValueText.setText(String.valueOf(hum));
			// Altitude is shown only when pressure is positive, matching the rule in
			// averageWherePressurePositive.
			pressureValueText.setText(pressure > 0 ? String.format(Locale
					.US, "%.2f", PressureUtils.scaleByUnit(pressure)) :
					TheApp.getAppContext().getResources().getString(R.string.label_no_values));
			// The altitude shows "no values" whenever pressure is not positive, even if an
			// altitude value exists.
			altValueText.setText(pressure > 0 ? String.format(Locale.US, "%.2f",
					PressureUtils.toFeet(alt)) : TheApp.getAppContext().getResources().getString(R.string.label_no_values));
			tempMeasureText.setText(AirQualityUtils.getTemperatureUnit());
			pressureMeasureText.setText(PressureUtils.getPressureUnitName());
			altMeasureText.setText(AirQualityUtils.getDistanceUnit());

			// Each PM and gas reading shows one decimal place, or the "no values" label when it is
			// not positive.
			pm1ValueText.setText(pm1Value > 0 ? String.format(Locale
					.US, "%.1f", pm1Value) : TheApp.getAppContext().getResources()
					.getString(R.string.label_no_values));
			pm25ValueText.setText(pm2_5Value > 0 ? String.format(Locale
					.US, "%.1f", pm2_5Value) : TheApp.getAppContext().getResources()
					.getString(R.string.label_no_values));
			pm10ValueText.setText(pm10Value > 0 ? String.format(Locale
					.US, "%.1f", pm10Value) : TheApp.getAppContext().getResources()
					.getString(R.string.label_no_values));
			no2ValueText.setText(no2Value > 0 ? String.format(Locale
					.US, "%.1f", no2Value) : TheApp.getAppContext().getResources()
					.getString(R.string.label_no_values));
			so2ValueText.setText(so2Value > 0 ? String.format(Locale
					.US, "%.1f", so2Value) : TheApp.getAppContext().getResources()
					.getString(R.string.label_no_values));
			o3ValueText.setText(o3Value > 0 ? String.format(Locale
					.US, "%.1f", o3Value) : TheApp.getAppContext().getResources()
					.getString(R.string.label_no_values));

			// An empty place leaves the previous marker's text in the view. It stays hidden in
			// personal mode and, in global mode, for items, by the visibility rule below.
			if (!TextUtils.isEmpty(place)) {
				placeText.setText(place);
			}
			//show num stations
			if(!personalMode) {
				// A global cluster shows its station count in the place line; for example, 5
				// selects the plural form for 5 and also fills in the number.
				if (item == null && stations > 0) {
					placeText.setVisibility(View.VISIBLE);
					placeText.setText(TheApp.getAppContext().getResources()
							.getQuantityString(detail, stations
									, stations));
				}
				else {
					placeText.setVisibility(TextUtils.isEmpty(place) ? View.GONE : View.VISIBLE);
				}
				pm1ValueText.setVisibility(pm1Value > 0 ? View.VISIBLE : View.GONE);
				pm1MeasureText.setVisibility(pm1Value > 0 ? View.VISIBLE : View.GONE);
				pm1LabelText.setVisibility(pm1Value > 0 ? View.VISIBLE : View.GONE);
				pm25ValueText.setVisibility(pm2_5Value > 0 ? View.VISIBLE : View.GONE);
				pm25MeasureText.setVisibility(pm2_5Value > 0 ? View.VISIBLE : View.GONE);
				pm25LabelText.setVisibility(pm2_5Value > 0 ? View.VISIBLE : View.GONE);
				pm10ValueText.setVisibility(pm10Value > 0 ? View.VISIBLE : View.GONE);
				pm10MeasureText.setVisibility(pm10Value > 0 ? View.VISIBLE : View.GONE);
				pm10LabelText.setVisibility(pm10Value > 0 ? View.VISIBLE : View.GONE);

				no2ValueText.setVisibility(no2Value > 0 ? View.VISIBLE : View.GONE);
				no2MeasureText.setVisibility(no2Value > 0 ? View.VISIBLE : View.GONE);
				no2LabelText.setVisibility(no2Value > 0 ? View.VISIBLE : View.GONE);
				so2ValueText.setVisibility(so2Value > 0 ? View.VISIBLE : View.GONE);
				so2MeasureText.setVisibility(so2Value > 0 ? View.VISIBLE : View.GONE);
				so2LabelText.setVisibility(so2Value > 0 ? View.VISIBLE : View.GONE);
				o3ValueText.setVisibility(o3Value > 0 ? View.VISIBLE : View.GONE);
				o3MeasureText.setVisibility(o3Value > 0 ? View.VISIBLE : View.GONE);
				o3LabelText.setVisibility(o3Value > 0 ? View.VISIBLE : View.GONE);
			}
			return view;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}
}
