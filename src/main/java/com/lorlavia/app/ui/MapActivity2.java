/*
 * Abstract base activity for a map screen that shows air-quality heatmap points in one of two
 * modes: the user's own located history ("personal") or stations ("global"). Loader 1 (history)
 * and loader 2 (stations in a lat/lon box) deliver cursors to onLoadFinished. That method builds
 * HeatmapPoint lists, swaps them into fields shared under dataLock, then asks the subclass to
 * redraw and update markers. A radio selector sets personalMode, and loader results for the
 * inactive mode are dropped. Command results arrive through a DetachableCommandResultReceiver that
 * is attached in onCreate and detached in onDestroy, and a pending command tag blocks setLoading
 * until that command finishes.
 */
package com.lorlavia.app.ui;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.commands.CommandResult;
import com.lorlavia.app.commands.CommandService;
import com.lorlavia.app.data.VOCData;
import com.lorlavia.app.data.map.MapStation;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.storage.news.StationQueries;
import com.lorlavia.app.ui.dashboard.MapFragment2;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.ui.map.HeatmapPoint;
import com.lorlavia.app.ui.map.HeatmapTileProvider;
import com.lorlavia.app.ui.view.ItemView;
import com.lorlavia.app.utils.AnalyticsEvents;
import com.lorlavia.app.utils.CursorHelper;
import com.lorlavia.app.utils.DetachableCommandResultReceiver;
import com.lorlavia.app.utils.ErrorReporter;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.WidgetType;
import com.lorlavia.ble.AqiCalculator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class MapActivity2 extends BaseActivity
		implements ItemView.ViewListener, LoaderManager.LoaderCallbacks<Cursor>,
		DetachableCommandResultReceiver.ResultListener,
		DialogResultListener {

	/**
	 * Compared in onRequestPermissionsResult; a result carrying any other request code is ignored.
	 */
	private static final int PERMISSIONS_REQUEST_LOCATION = 34;

	/**
	 * Formats as two-digit day, abbreviated month name and 24-hour time, using the locale from the
	 * app resources' configuration.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat("dd MMM HH:mm", TheApp.getAppContext().getResources().getConfiguration().locale);
	protected TextView loadingText;
	protected Location lastLocation;
	/**
	 * onSuccess treats results with this tag as a list of VOCData.
	 */
	protected String dataRequestTag;
	/**
	 * Tag of the rectangle command started by loadStationsInBounds; while it is non-null,
	 * setLoading does nothing.
	 */
	protected String pendingRequestTag;
	/**
	 * Guards the swaps of personalItems, globalItems and stationsById.
	 */
	protected final Object dataLock = new Object();
	/**
	 * Overwritten in onCreate: false in demo mode, true otherwise.
	 */
	protected boolean personalMode = true;
	protected DetachableCommandResultReceiver commandReceiver;
	protected boolean locationRequested;
	/**
	 * Null means not loaded yet. loadPersonalData starts the history loader only when this is
	 * null, and the refresh button nulls it to force a reload.
	 */
	protected ArrayList<HeatmapPoint> personalItems;
	/**
	 * Null means not loaded yet; loadGlobalData calls startGlobalLoad only when this is null.
	 */
	protected ArrayList<HeatmapPoint> globalItems;
	protected View locationButton;
	protected View rightButton;
	private View loadingView;
	protected HeatmapTileProvider tileProvider;
	protected MapFragment2 mapFragment;
	private int selectedForecast;
	private float savedValue;
	/**
	 * Replaced together with globalItems so that lookups by station id match the current list.
	 */
	protected HashMap<String, MapStation> stationsById;
	protected Handler handler = new Handler();

	private View refreshButton;
	private View promoView;

	protected abstract void initViews();

	private void showDemoDialog(View view) {
		IntentFactory.openUrlInTab(this, TheApp.getAppContext().getResources().getString(R.string.app_name), TheApp.getAppContext().getString(R.string.url_demo_general), -1);
	}

	private void openDeviceScan(View view) {
		Intent intent = new Intent(TheApp.getAppContext(), ScanDevicesActivity.class);
		intent.putExtra("extra.type", 1);
		startActivity(intent);
	}

	@Override
	public void onSuccess(String requestTag, final Object result) {
		if (TextUtils.equals(requestTag, dataRequestTag)) {
			// The cast only checks that the result is an ArrayList; the element type is not
			// verified here.
			ArrayList<VOCData> res = (ArrayList<VOCData>) result;
			if (res != null) {
				showVocData(res);
			}
			setLoading(false);
		} else if (TextUtils.equals(requestTag, pendingRequestTag)) {
			// Cleared before setLoading, otherwise setLoading would return early and the loading
			// view would stay up.
			pendingRequestTag = null;
			setLoading(false);
		} else {
			// Results with any other tag are only logged.
			ErrorReporter.logEvent(requestTag, result);
		}
	}

	@Override
	public void onProgress(String s) {
		ErrorReporter.logMessage(s);
	}

	@Override
	public void onTouchDown() {

		// The refresh button reappears on touch only when no loading view is showing.
		if (loadingView.getVisibility() != View.VISIBLE) {
			refreshButton.setVisibility(View.VISIBLE);
		}

		// The result is discarded here; onTouchUp keeps it in savedValue.
		measureOffset();
	}

	protected abstract float measureOffset();

	@Override
	public void onCommandError(String commandName, ExceptionWithErrorCode error, CommandResult<?> commandResult) {
		// Cleared for any failed command, so a following setLoading(false) can hide the loading
		// view.
		pendingRequestTag = null;
		// Category 1 is reported with the short no-connection toast; every other category goes to
		// ErrorReporter.showError.
		if (error.getCategory() == 1) {
			Toast.makeText(this, TheApp.getAppContext().getString(R.string.label_error_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			ErrorReporter.showError(this, commandName, error, commandResult);
		}
		setLoading(false);
	}

	@Override
	public void onTouchUp() {
		savedValue = measureOffset();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loading is shown before the loader is built, for either id.
		setLoading(true);
		if (id == 1) {
			try {
				return CursorHelper.createCursorLoader(this, HistoryStore.buildLocatedQuery(5000));
			} catch (ExceptionWithErrorCode e) {
				e.printStackTrace();
			}
		} else if (id == 2) {
			try {
				// The bounds keys must match those written in loadStationsInBounds, which always
				// passes a Bundle for id 2; loader 1 is started with null args and never reads
				// them.
				return CursorHelper.createCursorLoader(this, StationQueries.allStationsQuery(args.getDouble("minLat"), args.getDouble("minLon"), args.getDouble("maxLat"), args.getDouble("maxLon")));
			} catch (ExceptionWithErrorCode e) {
				e.printStackTrace();
			}
		}
		// Reached for unknown ids or when building the query throws; the exception is only
		// printed.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int loaderId = loader.getId();
		ArrayList<HeatmapPoint> temp;
		if (loaderId == 1) {
			// Drops history results that arrive after the user has switched to global mode.
			if (!personalMode) {
				return;
			}
			temp = new ArrayList<>();
			// An empty cursor yields an empty list rather than null, so the data still counts as
			// loaded.
			if (cursor.moveToFirst()) {
				do {
					float voc = HistoryStore.readVoc(cursor);

					// The int cast truncates toward zero, e.g. 21.8 becomes 21.
					int temperature = (int) HistoryStore.readTemperature(cursor);
					float humidity = HistoryStore.readHumidity(cursor);
					float pressure = HistoryStore.readPressure(cursor);
					float altitude = HistoryStore.readAltimeter(cursor);
					double lat = HistoryStore.readLat(cursor);
					double lon = HistoryStore.readLon(cursor);
					long time = HistoryStore.readTime(cursor, true);
					int pm1 = HistoryStore.readPm1(cursor);
					int pm25 = HistoryStore.readPm25(cursor);
					int pm10 = HistoryStore.readPm10(cursor);
					int aqi = AqiCalculator.calculateAqs(voc, pm1, pm25, pm10);
					temp.add(new HeatmapPoint(aqi, voc, altitude, temperature, humidity, lat, lon, pressure, time, pm1, pm25, pm10));
				} while (cursor.moveToNext());
			}
			// The list is built outside the lock and swapped in with one assignment, so readers
			// holding dataLock see either the old list or the new complete one.
			synchronized (dataLock) {
				personalItems = temp;
			}
			refreshDisplay();
			updateMarkers(true);
		} else if (loaderId == 2) {
			// Drops station results that arrive after the user has switched to personal mode.
			if (personalMode) {
				return;
			}
			HashMap<String, MapStation> tempMap = new HashMap<>();
			temp = new ArrayList<>();

			if (cursor.moveToFirst()) {
				do {
					MapStation station = StationQueries.readStation(cursor);
					// If two rows share an id, the later one replaces the earlier in the map, but
					// both still get a heatmap point.
					tempMap.put(station.mId, station);

					temp.add(new HeatmapPoint(station));
				} while (cursor.moveToNext());
			}
			synchronized (dataLock) {
				globalItems = temp;
				stationsById = tempMap;
			}

			refreshDisplay();
			// Has no effect while the rectangle command's tag is pending; the loading view then
			// hides when that command's result clears the tag.
			setLoading(false);
			updateMarkers(true);
		}
	}


	protected void loadGlobalData() {
		// Neither the promo nor the refresh button is shown in global mode.
		promoView.setVisibility(View.GONE);
		refreshButton.setVisibility(View.GONE);
		if (globalItems == null) {
			setLoading(true);
			startGlobalLoad();
		} else {
			refreshDisplay();
			updateMarkers(true);
		}
	}

	protected void loadPersonalData() {
		resetPersonal();
		// The promo is visible only in demo mode.
		promoView.setVisibility(GeneralPreferences.isDemoMode() ? View.VISIBLE : View.GONE);
		if (personalItems == null) {
			// In demo mode no history loader starts, so personalItems stays null and loading is
			// simply switched off.
			if (!GeneralPreferences.isDemoMode()) {
				getLoaderManager().restartLoader(1, null, this);
			} else {
				setLoading(false);
			}
		} else {
			refreshDisplay();
			updateMarkers(true);
		}
	}

	protected abstract void resetPersonal();

	protected void loadStationsInBounds(double minLat, double minLon, double maxLat, double maxLon) {
		Bundle args = new Bundle();
		args.putDouble("minLat", minLat);
		args.putDouble("minLon", minLon);
		args.putDouble("maxLat", maxLat);
		args.putDouble("maxLon", maxLon);
		// restartLoader replaces any running station load, so only the latest bounds deliver
		// results.
		getLoaderManager().restartLoader(2, args, this);
		long now = System.currentTimeMillis();
		long lastCheck = GeneralPreferences.getLastMapCheckTime();
		// Besides the local station query, a rectangle command is sent; its tag blocks setLoading
		// until onSuccess or onCommandError clears it.
		pendingRequestTag = CommandRunner.runRectCommandG(minLat, minLon, maxLat, maxLon, commandReceiver);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupCloseButton();
		loadingText = findViewById(R.id.loading_map);
		loadingText.setText(TheApp.getAppContext().getResources().getString(R.string.label_loading_map));
		loadingView = findViewById(R.id.map_loading);
		tileProvider = new HeatmapTileProvider();

		// The Handler is created on the main thread in onCreate, so command results are delivered
		// there.
		commandReceiver = new DetachableCommandResultReceiver(TheApp.getAppContext(), CommandService.class, new Handler());
		commandReceiver.attach(this);

		// Keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			locationRequested = savedInstanceState.getBoolean("mLocationRequested");
			lastLocation = savedInstanceState.getParcelable("mLastLocation");
			selectedForecast = savedInstanceState.getInt("mSelectedForecast");
		}

		promoView = findViewById(R.id.promo_lorlavia);
		MapActivity2.this.findViewById(R.id.btn_buy).setOnClickListener(this::showDemoDialog);
		MapActivity2.this.findViewById(R.id.btn_connect).setOnClickListener(this::openDeviceScan);

		refreshButton = findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cached list is nulled under dataLock, because null is what makes the load
				// methods query again.
				setLoading(true);
				if (personalMode) {
					synchronized (dataLock) {
						personalItems = null;
					}
					loadPersonalData();
				} else {
					synchronized (dataLock) {
						globalItems = null;
					}
					loadGlobalData();
				}
			}
		});

		// Set up the location button
		locationButton = findViewById(R.id.btn_location);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapActivity2.this.onLocationClicked();
			}
		});
		locationButton.setVisibility(View.VISIBLE);

		rightButton = findViewById(R.id.btn_right);
		rightButton.setVisibility(View.INVISIBLE);

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsEvents.logShareMap();

				onRightButtonClicked();
			}
		});

		// On a fresh start the subclass creates the map fragment. After recreation the fragment
		// manager still holds it, so it is looked up by the "map" tag instead.
		if (savedInstanceState == null) {

			initMapFragment();
		} else {
			mapFragment = (MapFragment2) getFragmentManager().findFragmentByTag("map");
			loadingText.setVisibility(View.GONE);
		}

		RadioGroup selector = findViewById(R.id.map_selector);
		// check() runs before the listener is attached, so this initial selection does not trigger
		// a load.
		selector.check(GeneralPreferences.isDemoMode() ? R.id.filter_global : R.id.filter_personal);
		personalMode = !GeneralPreferences.isDemoMode();
		selector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				if (checkedId == R.id.filter_personal) {
					personalMode = true;
					// The order is: mode flag, subclass preparation, filter state, then the data
					// load.
					preparePersonalMode();
					refreshFilterState();
					loadPersonalData();
				} else {
					personalMode = false;
					prepareGlobalMode();
					AnalyticsEvents.logWidgetClick(WidgetType.MAP_GLOBAL);

					refreshFilterState();
					loadGlobalData();
				}
			}
		});

		// Runs last so the subclass sees every field above already set.
		initViews();

	}

	protected abstract void initMapFragment();

	protected abstract void onLocationClicked();

	protected abstract void preparePersonalMode();

	protected abstract void prepareGlobalMode();

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	protected abstract void updateMarkers(boolean center);

	protected abstract void showVocData(ArrayList<VOCData> res);

	protected abstract void refreshDisplay();

	protected abstract void onRightButtonClicked();

	protected abstract void refreshFilterState();

	@Override
	public void onDestroy() {
		if (commandReceiver != null) {
			// Detaching stops results that arrive after destruction from reaching this activity.
			commandReceiver.detach();
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
			// An empty grantResults array, as when the request is cancelled, is treated as not
			// granted.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onLocationPermissionGranted();
			}
		}
	}

	protected abstract void onLocationPermissionGranted();

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("mLocationRequested", locationRequested);
		state.putParcelable("mLastLocation", lastLocation);
		state.putInt("mSelectedForecast", selectedForecast);
	}

	protected void setLoading(final boolean loading) {
		// While a rectangle command is pending, both showing and hiding are ignored.
		if (pendingRequestTag != null) {
			return;
		}
		// Posted to the view so the change runs on the UI thread; the loading view and the refresh
		// button are always shown in opposite states.
		loadingView.post(new Runnable() {
			@Override
			public void run() {
				loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
				refreshButton.setVisibility(loading ? View.GONE : View.VISIBLE);
			}
		});
	}


	protected abstract void startGlobalLoad();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_map;
	}
}
