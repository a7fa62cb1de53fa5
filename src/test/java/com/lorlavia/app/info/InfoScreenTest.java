package com.lorlavia.app.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.lorlavia.app.MainLooper;
import com.lorlavia.app.R;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.map.FakeGoogleMap;
import com.lorlavia.app.ui.InfoActivity;
import com.lorlavia.app.ui.ShareActivity;
import com.lorlavia.app.ui.dashboard.ShareFragment;
import com.lorlavia.app.ui.dashboard.ShareFragment3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** Info pages and the share card (ShareActivity, and InfoActivity's share page). */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest {

    @Test
    public void recommendationPagesOpenAtTheirTypeAndStepForwardToTheLast() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, IntentFactory.createInfoIntent(1)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager_recommend_fragment);
        View back = activity.findViewById(R.id.btn_back);
        View forward = activity.findViewById(R.id.btn_forward);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(back.isEnabled());
        assertTrue(forward.isEnabled());

        forward.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(forward.isEnabled());
        // The last page lists the low and high humidity recommendations.
        View page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("arg.type") == 2) page = f.getView();
        }
        assertEquals(activity.getString(R.string.widget_recommendations_hum_desc),
                ((TextView) page.findViewById(R.id.title_recommend)).getText().toString());
        LinearLayout low = page.findViewById(R.id.first_block);
        assertEquals(activity.getResources().getStringArray(R.array.recommend_low_array).length, low.getChildCount());
    }

    @Test
    public void shareCardIsSavedAsAnImageAndSharedThroughTheFileProvider() throws Exception {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                IntentFactory.createShareDataIntent(42, 48.85, 2.35, 15, System.currentTimeMillis())).setup().visible().get();
        ShareFragment3 card = (ShareFragment3) activity.getFragmentManager().findFragmentByTag("share");
        assertEquals("42", ((TextView) activity.findViewById(R.id.aqs_value)).getText().toString());
        card.onMapReady(new FakeGoogleMap(0, 0, 3).map);

        activity.findViewById(R.id.btn_share).performClick();
        Intent[] chooser = new Intent[1];
        MainLooper.idleUntil("the share chooser", () -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.lorlavia.app.fileprovider/files/share.jpg", image.toString());
        // The provider's "files" path is the app's external files dir.
        assertTrue(new File(activity.getExternalFilesDir(null), "share.jpg").length() > 0);
    }

    @Test
    public void aboutPageShareCardTakesItsPositionFromTheFirstLocationFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, IntentFactory.createInfoIntent(101)).setup().get();
        ShareFragment card = (ShareFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
        FakeGoogleMap map = new FakeGoogleMap(0, 0, 3);
        card.onMapReady(map.map);
        assertTrue(map.cameraMoves.isEmpty());

        Field callback = ShareFragment3.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        LocationCallback gps = (LocationCallback) callback.get(card);
        Location first = new Location(LocationManager.GPS_PROVIDER);
        first.setLatitude(59.33);
        first.setLongitude(18.07);
        Location second = new Location(first);
        second.setLatitude(60.0);
        gps.onLocationResult(LocationResult.create(Collections.singletonList(first)));
        gps.onLocationResult(LocationResult.create(Collections.singletonList(second)));
        assertEquals(1, map.cameraMoves.size());
        assertEquals(59.33, map.camera.target.latitude, 1e-9);
        assertEquals(16f, map.camera.zoom, 0f);
    }
}
