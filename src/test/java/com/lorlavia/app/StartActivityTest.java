package com.lorlavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorlavia.app.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    @Test
    public void whenPowerSavingEndsDuringTheIntroVideoTheButtonsShowAtItsEnd() {
        PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        shadowOf(power).setIsPowerSaveMode(true);
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).create();
        shadowOf(power).setIsPowerSaveMode(false);
        StartActivity activity = start.start().resume().visible().get();
        VideoView video = activity.findViewById(R.id.video_view);
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_views).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
    }
}
