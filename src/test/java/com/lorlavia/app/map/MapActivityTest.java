package com.lorlavia.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.maps.android.clustering.ClusterManager;
import com.lorlavia.app.R;
import com.lorlavia.app.commands.CommandServiceFixture;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.request.DataUploadRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.ui.MapActivity;
import com.lorlavia.app.ui.MapActivity2;
import com.lorlavia.app.ui.ShareActivity;
import com.lorlavia.app.ui.dashboard.MapFragment;
import com.lorlavia.app.ui.map.HeatmapPoint;
import com.lorlavia.app.ui.map.HeatmapRenderer;
import com.lorlavia.app.utils.AirQualityUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The map screen and the dashboard map against the BackendServer stand-in. Under Robolectric no map
 * view becomes ready, so the tests hand the screens a FakeGoogleMap and take the steps the map
 * would: its ready and loaded callbacks, marker taps and info window requests through the cluster
 * manager, and asking the overlay's tile provider for a tile.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    @Rule public CommandServiceFixture fixture = new CommandServiceFixture();

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Opens the screen and lets its delayed map fragment be added, as the app does. */
    private static MapActivity openMap() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("map"));
        return activity;
    }

    /** Two located readings of one station uploaded through the data API, as the app sends them. */
    private static void upload(String mac, double lat, double lon, float voc, int pm25, int pm10) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        ArrayList<ExtendedUpdateDataHolder> readings = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ExtendedUpdateDataHolder h = new ExtendedUpdateDataHolder(voc * (1 + i), 21.5f, 40, now - 600 + 300 * i, 1000f, 5, pm25, pm10);
            h.setPmOn(true);
            h.setLat(lat);
            h.setLon(lon);
            readings.add(h);
        }
        new DataUploadRequest(mac, readings).call();
    }

    @Test
    public void theGlobalMapShowsEachStationWithItsOwnValues() throws Exception {
        upload("ST:00:00:00:00:01", 48.21, 16.37, 0.5f, 8, 15);
        upload("ST:00:00:00:00:02", 48.19, 16.40, 2.0f, 30, 45);
        MapActivity activity = openMap();
        Marker marker = showStationMarker(activity, new FakeGoogleMap(48.2, 16.38, 12));

        ArrayList<HeatmapPoint> items = field(activity, MapActivity2.class, "globalItems");
        assertEquals(2, items.size());
        assertEquals(48.21, marker.getPosition().latitude, 0.01);
        assertEquals(16.37, marker.getPosition().longitude, 0.01);
        assertEquals("ST:00:00:00:00:01", items.get(0).getPlace());
        assertEquals(8f, items.get(0).getPm25(), 0.01f);
        assertEquals(15f, items.get(0).getPm10(), 0.01f);
        assertEquals("ST:00:00:00:00:02", items.get(1).getPlace());
        assertEquals(30f, items.get(1).getPm25(), 0.01f);
        assertEquals(45f, items.get(1).getPm10(), 0.01f);
    }

    /**
     * Opens the map over a ready (fake) Google map at the uploaded station, switches to the global
     * map and waits until the cluster renderer has put the station's marker on the map.
     */
    private Marker showStationMarker(MapActivity activity, FakeGoogleMap map) throws Exception {
        activity.onMapReady(map.map);
        ((RadioGroup) activity.findViewById(R.id.map_selector)).check(R.id.filter_global);
        HeatmapRenderer renderer = field(activity, MapActivity.class, "mapPresenter");
        Marker[] marker = new Marker[1];
        fixture.await(() -> {
            try {
                ArrayList<HeatmapPoint> items = field(activity, MapActivity2.class, "globalItems");
                marker[0] = items == null || items.isEmpty() ? null : renderer.getMarker(items.get(0));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return marker[0] != null;
        });
        return marker[0];
    }

    @Test
    public void switchingBackToMyMapReplacesTheStationsWithMyReadings() throws Exception {
        fixture.syncHistory("AA:BB:CC:DD:EE:01", 48.85, 2.35);
        MapActivity activity = openMap();
        Marker station = showStationMarker(activity, new FakeGoogleMap(48.85, 2.35, 11));
        HeatmapRenderer renderer = field(activity, MapActivity.class, "mapPresenter");

        ((RadioGroup) activity.findViewById(R.id.map_selector)).check(R.id.filter_personal);
        fixture.await(() -> {
            try {
                ArrayList<HeatmapPoint> mine = field(activity, MapActivity2.class, "personalItems");
                return mine != null && mine.size() == 2 && renderer.getMarker(mine.get(1)) != null && renderer.getClusterItem(station) == null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ClusterManager<HeatmapPoint> clusters = field(activity, MapActivity.class, "clusterManager");
        assertEquals(2, clusters.getAlgorithm().getItems().size());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingAStationShowsItsValuesInItsInfoWindow() throws Exception {
        fixture.syncHistory("AA:BB:CC:DD:EE:01", 48.85, 2.35);
        MapActivity activity = openMap();
        Marker marker = showStationMarker(activity, new FakeGoogleMap(48.85, 2.35, 11));
        ClusterManager<HeatmapPoint> clusters = field(activity, MapActivity.class, "clusterManager");

        // the map hands marker taps and info window requests to the cluster manager
        assertTrue(clusters.onMarkerClick(marker));
        assertTrue(marker.isInfoWindowShown());
        View info = clusters.getMarkerManager().getInfoWindow(marker);
        assertEquals("AA:BB:CC:DD:EE:01", text(info, R.id.place));
        // the PM2.5 and PM10 of its latest upload
        assertEquals("13.0", text(info, R.id.pm_2_5_value));
        assertEquals("20.0", text(info, R.id.pm_10_value));
        assertEquals(View.VISIBLE, info.findViewById(R.id.pm_10_value).getVisibility());
        // a public station has no VOC reading of its own
        assertEquals(View.GONE, info.findViewById(R.id.voc_value).getVisibility());
    }

    @Test
    public void tappingAClusterOfMyReadingsShowsTheirAverages() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        GeneralPreferences.setDeviceMac("AA:BB:CC:DD:EE:01");
        int[] pm25 = {10, 20, 30, 40, 0};
        for (int i = 0; i < pm25.length; i++) {
            ExtendedUpdateDataHolder h = new ExtendedUpdateDataHolder(100 * (i + 1), 21.5f, 40, now - 60 * i, 1000f, 5, pm25[i], 20);
            h.setPmOn(true);
            h.setLat(48.85 + i * 1e-5);
            h.setLon(2.35);
            HistoryStore.insertHolderAtLocation(h, null);
        }
        MapActivity activity = openMap();
        activity.onMapReady(new FakeGoogleMap(48.85, 2.35, 11).map);
        activity.onMapLoaded();
        ClusterManager<HeatmapPoint> clusters = field(activity, MapActivity.class, "clusterManager");
        fixture.await(() -> !clusters.getClusterMarkerCollection().getMarkers().isEmpty());
        Marker cluster = clusters.getClusterMarkerCollection().getMarkers().iterator().next();

        assertTrue(clusters.onMarkerClick(cluster));
        assertTrue(cluster.isInfoWindowShown());
        View info = clusters.getMarkerManager().getInfoWindow(cluster);
        assertEquals("300.00", text(info, R.id.voc_value));
        // a reading without PM (0) is left out of the PM average
        assertEquals("25.0", text(info, R.id.pm_2_5_value));
    }

    @Test
    public void sharingATappedStationOpensTheShareScreenAtItsPoint() throws Exception {
        fixture.syncHistory("AA:BB:CC:DD:EE:01", 48.85, 2.35);
        MapActivity activity = openMap();
        Marker marker = showStationMarker(activity, new FakeGoogleMap(48.85, 2.35, 11));
        ClusterManager<HeatmapPoint> clusters = field(activity, MapActivity.class, "clusterManager");
        HeatmapRenderer renderer = field(activity, MapActivity.class, "mapPresenter");
        clusters.onMarkerClick(marker);

        View share = activity.findViewById(R.id.btn_right);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(renderer.getClusterItem(marker).getAqs(), intent.getIntExtra("extra.aqs", -1));
        assertEquals(11, intent.getIntExtra("extra.zoom", -1));

        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        Bundle args = screen.getFragmentManager().findFragmentByTag("share").getArguments();
        assertEquals(48.85, args.getDouble("arg.lat"), 0.01);
        assertEquals(2.35, args.getDouble("arg.lon"), 0.01);
    }

    @Test
    public void withoutLocationPermissionTheMapStaysWhereItIs() throws Exception {
        MapActivity activity = openMap();
        FakeGoogleMap map = new FakeGoogleMap(10, 20, 5);
        activity.onMapReady(map.map);
        // no location is asked for, and the map stays where it opened
        assertFalse((Boolean) field(activity, MapActivity2.class, "locationRequested"));

        activity.findViewById(R.id.btn_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.cameraMoves.isEmpty());
        // the tap is remembered until a fix comes
        assertTrue((Boolean) field(activity, MapActivity2.class, "locationRequested"));
    }

    @Test
    public void theLocationButtonMovesTheMapToMyLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity activity = openMap();
        FakeGoogleMap map = new FakeGoogleMap(10, 20, 5);
        activity.onMapReady(map.map);

        // a fix from the fused location provider, some time after the screen registered for it
        System.gc();
        Location fix = new Location("fused");
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        LocationCallback callback = field(activity, MapActivity.class, "locationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        activity.findViewById(R.id.btn_location).performClick();

        CameraPosition camera = map.cameraMoves.get(map.cameraMoves.size() - 1);
        assertEquals(48.85, camera.target.latitude, 1e-6);
        assertEquals(2.35, camera.target.longitude, 1e-6);
        assertEquals(11f, camera.zoom, 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDashboardMapShowsTheServersVocCellsAsAColouredOverlay() throws Exception {
        fixture.syncHistory("AA:BB:CC:DD:EE:01", 52.52, 13.40);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapFragment dashboard = (MapFragment) main.getFragmentManager().findFragmentByTag("MAIN_FRAGMENT_TAG");
        FakeGoogleMap map = new FakeGoogleMap(52.52, 13.40, 10);
        // the map view's ready and loaded callbacks
        dashboard.onMapReady(map.map);
        dashboard.onMapLoaded();
        fixture.await(() -> !map.tileOverlays.isEmpty());

        // zoom 10 tile holding 52.52 N 13.40 E, inside the one cell of the uploads (VOC 100 and 150)
        Tile tile = map.tileOverlays.get(0).getTileProvider().getTile(550, 335, 10);
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        int pixel = bitmap.getPixel(128, 128);
        int expected = AirQualityUtils.getAqiColorById(125);
        assertEquals(0x66, Color.alpha(pixel));
        assertEquals(Color.red(expected), Color.red(pixel), 2);
        assertEquals(Color.green(expected), Color.green(pixel), 2);
        assertEquals(Color.blue(expected), Color.blue(pixel), 2);
    }
}
