package com.lorlavia.app.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.R;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.ui.StartActivity;
import com.lorlavia.app.utils.AuthHelper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    @Rule public CommandServiceFixture fixture = new CommandServiceFixture();

    @Test
    public void skipSignsInRunsTheStartCommandAndOpensTheDashboard() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Tapping the playing intro video stops it and enables the buttons
        start.findViewById(R.id.video_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View skip = start.findViewById(R.id.btn_skip);
        assertTrue(skip.isEnabled());
        skip.performClick();

        // Skip chooses the demo device and, with nobody signed in, opens the sign-in screen
        ShadowActivity shadowStart = shadowOf(start);
        ShadowActivity.IntentForResult signIn = shadowStart.getNextStartedActivityForResult();
        assertEquals(KickoffActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(signIn.intent, shadowStart.getNextStartedActivity());
        Activity kickoff = Robolectric.buildActivity(KickoffActivity.class, signIn.intent).create().get();
        assertTrue(AuthHelper.isSignedIn());
        shadowStart.receiveResult(signIn.intent, shadowOf(kickoff).getResultCode(), shadowOf(kickoff).getResultIntent());

        // The sign-in result starts the profile load through CommandService; its result navigates on
        fixture.await(start::isFinishing);
        Intent next = shadowStart.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", GeneralPreferences.getDeviceMac());
    }

    @Test
    public void aStartScreenClosedWhileItsCommandRunsOpensNothing() {
        FirebaseAuth.getInstance().signIn("reader", "reader@example.org", "Reader", false, "reader.1");
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        start.findViewById(R.id.video_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        start.findViewById(R.id.btn_skip).performClick();
        // the user leaves before the start command's result arrives
        controller.pause().stop().destroy();

        // a later command on the same service ends after the start command
        fixture.run(r -> CommandRunner.requestNews(r));
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
