package com.lorlavia.app.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlavia.app.R;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.ble.SimulatedSensor;
import com.lorlavia.app.ble.uart.LorlaviaUARTService;
import com.lorlavia.app.commands.AdcCommand;
import com.lorlavia.app.commands.CommandServiceFixture;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.ui.RecalibrateActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The recalibration screen with the paired sensor (SimulatedSensor, taken for a hardware version 2
 * model, where the app offers recalibration) and the calibration server (the stand-in, through
 * CommandServiceFixture).
 */
@RunWith(RobolectricTestRunner.class)
public class RecalibrationTest {
    private static final String SAVED_CONST = "0x01A2B3C4D5E6";

    @Rule
    public CommandServiceFixture commands = new CommandServiceFixture();

    private Application app;
    private SimulatedSensor sensor;
    private RecalibrateActivity activity;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps statics between tests: the screens of earlier tests stay registered
        // with the local broadcast manager and would get this test's device broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        app = RuntimeEnvironment.getApplication();
        sensor = new SimulatedSensor();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeneralPreferences.setDeviceMac(SimulatedSensor.MAC);
        GeneralPreferences.setCurrentHwVer(2);
        // known since pairing; from this version on the sensor takes "reset" after new constants
        GeneralPreferences.setCurrentFwVer(SimulatedSensor.FIRMWARE);
        GeneralPreferences.setContributeGlobalMap(false);
        GeneralPreferences.setSendStat(false);
    }

    /**
     * The dashboard offers recalibration (CalibrationDialogFragment) once the last 60 readings all
     * score low; confirming it opens the recalibration screen.
     */
    private Intent confirmTheDashboardOffer() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        ArrayList<ExtendedUpdateDataHolder> steady = new ArrayList<>();
        for (int i = 60; i > 0; i--) {
            ExtendedUpdateDataHolder h = new ExtendedUpdateDataHolder(3f, 21f, 40, now - 60 * i, 1010f);
            h.setMac(SimulatedSensor.MAC);
            steady.add(h);
        }
        HistoryStore.saveHolders(steady);
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class, IntentFactory.createMainIntent()).setup();
        MainActivity main = dashboard.get();
        runUntil(() -> main.getFragmentManager().findFragmentByTag("calibrationDialog") != null);
        DialogFragment offer = (DialogFragment) main.getFragmentManager().findFragmentByTag("calibrationDialog");
        offer.getDialog().findViewById(R.id.btn_confirm).performClick();
        assertFalse(GeneralPreferences.isCalibrationReminder());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RecalibrateActivity.class.getName(), next.getComponent().getClassName());
        // The dashboard steps aside for the screen it opened.
        dashboard.pause().stop().destroy();
        return next;
    }

    /** Opens the screen; the screen starts and binds the UART service. */
    private void openScreen(Intent intent) {
        Intent bind = new Intent(app, LorlaviaUARTService.class);
        ServiceController<LorlaviaUARTService> uart = Robolectric.buildService(LorlaviaUARTService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LorlaviaUARTService.class), uart.get().onBind(bind));
        activity = Robolectric.buildActivity(RecalibrateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!LorlaviaUARTService.class.getName().equals(started.getComponent().getClassName()));
        uart.withIntent(started).startCommand(0, 1);
    }

    /** Lets device, screen and commands run (the clock moves on) until the condition holds. */
    private void runUntil(BooleanSupplier condition) {
        commands.await(() -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private TextView button() {
        return activity.findViewById(R.id.btn_retry);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private void pressStartWhenOffered() {
        String start = app.getString(R.string.label_settings_start);
        runUntil(() -> button().getVisibility() == View.VISIBLE && start.contentEquals(button().getText()));
        button().performClick();
    }

    @Test
    public void aCalibrationRoundTripWritesTheConstantsTheSensorThenHolds() throws Exception {
        // The sensor reported its constant to the server earlier (the support/stats upload).
        GeneralPreferences.setLastConst(SAVED_CONST);
        new AdcCommand(null, null, true).call();
        openScreen(confirmTheDashboardOffer());

        pressStartWhenOffered();
        String complete = app.getString(R.string.label_recalibrate_complete);
        runUntil(() -> complete.equals(status()));

        assertEquals(SAVED_CONST, sensor.constant());
        assertTrue(sensor.received.toString(), sensor.received.containsAll(Arrays.asList(
                "adc", "dwrite2001A2", "dwrite22B3C4", "dwrite28D5E6", "reset", "const")));
        assertEquals(app.getString(R.string.label_finish), button().getText().toString());
        button().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noConstantFromTheServerShowsAConnectionErrorAndWritesNothing() {
        openScreen(IntentFactory.createRecalibrateIntent(false));

        pressStartWhenOffered();
        String error = app.getString(R.string.error_title_connection_error);
        runUntil(() -> error.equals(status()));

        assertTrue(sensor.received.contains("adc"));
        assertEquals("0x000000000000", sensor.constant());
        assertEquals(app.getString(R.string.label_retry), button().getText().toString());
        assertEquals(View.VISIBLE, button().getVisibility());
    }
}
