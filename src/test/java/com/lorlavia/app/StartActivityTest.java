package com.lorlavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lorlavia.app.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void appStartsOnTheStartScreenWithConnectAndSkip() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TheApp);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView connect = activity.findViewById(R.id.btn_connect);
        TextView skip = activity.findViewById(R.id.btn_skip);
        assertEquals("Connect", connect.getText().toString());
        assertEquals("Skip", skip.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_views).getVisibility());
    }
}
