package com.lorlavia.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioGroup;

import com.google.android.gms.maps.model.Tile;
import com.lorlavia.app.R;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.commands.CommandServiceFixture;
import com.lorlavia.app.data.VOCData;
import com.lorlavia.app.ui.MapActivity;
import com.lorlavia.app.ui.MapActivity2;
import com.lorlavia.app.ui.map.HeatmapPoint;
import com.lorlavia.app.ui.map.HeatmapTileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The map screen against the BackendServer stand-in. Under Robolectric the Google map never becomes
 * ready, so the test takes the steps the map callbacks would: startGlobalLoad's
 * loadStationsInBounds for the visible bounds, and the map asking the activity's tile provider for
 * a tile.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    @Rule public CommandServiceFixture fixture = new CommandServiceFixture();

    private static Object field(MapActivity2 activity, String name) throws Exception {
        Field f = MapActivity2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    /** Opens the screen and lets its delayed map fragment be added, as the app does. */
    private static MapActivity openMap() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("map"));
        return activity;
    }

    @Test
    public void stationsFromTheServerBecomeClusterItemsWithTheirValues() throws Exception {
        fixture.syncHistory("AA:BB:CC:DD:EE:01", 48.85, 2.35);
        MapActivity activity = openMap();
        ((RadioGroup) activity.findViewById(R.id.map_selector)).check(R.id.filter_global);

        Method load = MapActivity2.class.getDeclaredMethod("loadStationsInBounds", double.class, double.class, double.class, double.class);
        load.setAccessible(true);
        load.invoke(activity, 48.0, 2.0, 49.0, 3.0);
        fixture.await(() -> {
            try {
                return field(activity, "pendingRequestTag") == null && field(activity, "globalItems") != null
                        && !((ArrayList<?>) field(activity, "globalItems")).isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        ArrayList<HeatmapPoint> items = (ArrayList<HeatmapPoint>) field(activity, "globalItems");
        assertEquals(1, items.size());
        HeatmapPoint station = items.get(0);
        assertEquals(48.85, station.getPosition().latitude, 0.01);
        assertEquals(2.35, station.getPosition().longitude, 0.01);
        // the feed's station name is the uploading device; its lowest and highest VOC of the
        // uploads (100, 150) land in the PM2.5 and PM10 slots MapStationsRequest maps them to
        assertEquals("AA:BB:CC:DD:EE:01", station.getPlace());
        assertEquals(100f, station.getPm25(), 0.01f);
        assertEquals(150f, station.getPm10(), 0.01f);
    }

    @Test
    public void vocCellsFromTheServerBecomeTiles() throws Exception {
        fixture.syncHistory("AA:BB:CC:DD:EE:01", 52.52, 13.40);
        MapActivity activity = openMap();
        CommandServiceFixture.Outcome cells = fixture.run(r -> CommandRunner.runRectCommandF(52.50, 13.38, 52.54, 13.42, r));
        ArrayList<VOCData> voc = (ArrayList<VOCData>) cells.value;
        assertEquals(1, voc.size());

        HeatmapTileProvider provider = (HeatmapTileProvider) field(activity, "tileProvider");
        provider.setData(voc);
        // zoom 10 tile holding 52.52 N 13.40 E
        Tile tile = provider.getTile(550, 335, 10);
        assertEquals(256, tile.width);
        assertNotNull(tile.data);
        assertTrue(tile.data.length > 0);
    }
}
