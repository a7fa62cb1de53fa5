package com.lorlavia.app.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.viewpager.widget.ViewPager;

import com.lorlavia.app.R;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.ui.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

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
}
