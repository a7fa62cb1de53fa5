package com.lorlavia.app.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.commands.CommandServiceFixture;
import com.lorlavia.app.data.news.NewsData;
import com.lorlavia.app.request.ApiRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.StorageContract;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.ui.dashboard.MapFragment;
import com.lorlavia.app.weather.WeatherRequest;
import com.lorlavia.ble.AqiCalculator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import geo.earth.gravity.geoid.egm.grid.GeoidModel;

/**
 * The home screen's server parts: news fetched from the server stand-in, shown as the card and
 * skipped; the GPS altitude corrected by the geoid grid WeatherRequest holds.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeNewsAndWeatherTest {
    @Rule public CommandServiceFixture fixture = new CommandServiceFixture();

    private static int storedNews() {
        try (Cursor c = TheApp.getAppContext().getContentResolver().query(StorageContract.NotificationsTable.notificationsUri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void serverNewsShowsOnTheHomeScreenAndSkippingItReachesTheServer() throws Exception {
        FirebaseAuth.getInstance().signIn("reader", "reader@example.org", "Reader", false, "reader.1");
        GeneralPreferences.setDeviceMac("AA:BB:CC:DD:EE:07");
        GeneralPreferences.setCurrentHwVer(3);
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        String imageUrl = fixture.serveImage("news-x1.png", 6, 4);
        JsonObject image = new JsonObject();
        image.addProperty("size", 1);
        image.addProperty("url", imageUrl);
        JsonObject item = new JsonObject();
        item.addProperty("id", 41);
        item.addProperty("title", "Filters in stock");
        item.addProperty("message", "New PM filters are available.");
        item.addProperty("button", "Read");
        item.addProperty("url", "https://backend.example/news/41");
        item.addProperty("date_start", System.currentTimeMillis() / 1000);
        item.add("image_x1", image);
        fixture.server.addNews(item);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, IntentFactory.createMainIntent()).setup().visible().get();
        TextView title = main.findViewById(R.id.notifyTitle);
        ImageView picture = main.findViewById(R.id.notifyImage);
        fixture.await(() -> "Filters in stock".equals(title.getText().toString()) && picture.getDrawable() instanceof BitmapDrawable);
        assertEquals("New PM filters are available.", ((TextView) main.findViewById(R.id.notifyDesc)).getText().toString());
        assertEquals(6, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals(1, storedNews());

        main.findViewById(R.id.skipBtn).performClick();
        fixture.await(() -> storedNews() == 0);
        CommandServiceFixture.Outcome again = fixture.run(r -> CommandRunner.requestNews(r));
        assertTrue(((ArrayList<NewsData>) again.value).isEmpty());
    }

    @Test
    public void aSkipTheServerMissedIsReportedWithTheNextFetch() {
        FirebaseAuth.getInstance().signIn("reader", "reader@example.org", "Reader", false, "reader.1");
        GeneralPreferences.setDeviceMac("AA:BB:CC:DD:EE:07");
        fixture.addNews(2);
        fixture.run(r -> CommandRunner.requestNews(r));
        assertEquals(2, storedNews());

        String server = ApiRequest.serverUrl;
        ApiRequest.serverUrl = "http://127.0.0.1:9";
        CommandServiceFixture.Outcome skip = fixture.run(r -> CommandRunner.skipNews(1, r));
        ApiRequest.serverUrl = server;
        assertTrue(skip.failed);
        assertEquals(2, storedNews());

        CommandServiceFixture.Outcome next = fixture.run(r -> CommandRunner.requestNews(r));
        ArrayList<NewsData> news = (ArrayList<NewsData>) next.value;
        assertEquals(1, news.size());
        assertEquals(2, news.get(0).mId);
        assertEquals(1, storedNews());
    }

    /** The home screen's location callback, which Play services would feed with fixes. */
    private static LocationCallback homeLocationCallback(MainActivity main) throws Exception {
        Field callback = MapFragment.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        return (LocationCallback) callback.get(main.getFragmentManager().findFragmentByTag("MAIN_FRAGMENT_TAG"));
    }

    private static Location fix(double lat, double lon, double altitude, float verticalAccuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(altitude);
        location.setAccuracy(5);
        location.setVerticalAccuracyMeters(verticalAccuracy);
        return location;
    }

    @Test
    public void homeScreenGpsAltitudeIsCorrectedByTheGeoidHeight() throws Exception {
        GeoidModel shipped = WeatherRequest.geoid;
        GeoidModel grid = new GeoidModel();
        grid.load(new ByteArrayInputStream("# lat lon height\n40 0 20\n40 10 30\n50 0 40\n50 10 50\n".getBytes(StandardCharsets.UTF_8)));
        WeatherRequest.geoid = grid;
        try {
            GeneralPreferences.setDeviceMac("AA:BB:CC:DD:EE:07");
            GeneralPreferences.setCurrentHwVer(3);
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, IntentFactory.createMainIntent()).setup().get();
            LocationCallback gps = homeLocationCallback(main);

            // On the grid node 50N 10E the geoid lies 50 m above the ellipsoid.
            gps.onLocationResult(LocationResult.create(Collections.singletonList(fix(50, 10, 300, 4))));
            assertEquals(250f, main.updateAltitude(), 0.001f);
            assertEquals(250f, GeneralPreferences.getLastGpsAltitude(), 0.001f);
            // Between the nodes: 22.5 m on the 40N row, 42.5 m on the 50N row, 32.5 m half-way.
            gps.onLocationResult(LocationResult.create(Collections.singletonList(fix(45, 2.5, 300, 4))));
            assertEquals(267.5f, main.updateAltitude(), 0.001f);
            // A fix with a poor vertical accuracy keeps the last good altitude.
            gps.onLocationResult(LocationResult.create(Collections.singletonList(fix(40, 0, 100, 30))));
            assertEquals(267.5f, main.updateAltitude(), 0.001f);
        } finally {
            WeatherRequest.geoid = shipped;
        }
    }

    @Test
    public void demoModeShowsTheNearestStationsPmValues() throws Exception {
        // a station's readings (PM 5, 12 then 13, 20) on the server, then Skip: the demo device
        fixture.syncHistory("AA:BB:CC:DD:EE:08", 48.21, 16.37);
        GeneralPreferences.setDeviceMac("demo");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, IntentFactory.createMainIntent()).setup().get();
        LocationCallback gps = homeLocationCallback(main);

        // about 150 m north of the station
        gps.onLocationResult(LocationResult.create(Collections.singletonList(fix(48.21135, 16.37, 300, 4))));
        TextView pm25 = main.findViewById(R.id.pm_2_5_value);
        fixture.await(() -> "13".equals(pm25.getText().toString()));
        assertEquals("5", ((TextView) main.findViewById(R.id.pm_1_value)).getText().toString());
        assertEquals("20", ((TextView) main.findViewById(R.id.pm_10_value)).getText().toString());
        main.findViewById(R.id.right_btn).performClick();
        Intent share = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AqiCalculator.calculateAqs(0, 5, 13, 20), share.getIntExtra("extra.aqs", -1));
    }
}
