package com.lorlavia.app.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.ble.SimulatedSensor;
import com.lorlavia.app.ble.uart.LorlaviaUARTService;
import com.lorlavia.app.commands.CommandServiceFixture;
import com.lorlavia.app.request.ConstDataRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Settings → Advanced options → diagnostics, with the paired sensor (SimulatedSensor) and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SensorDiagnosticsTest {
    @Rule public final CommandServiceFixture commands = new CommandServiceFixture();

    private SettingsActivity activity;

    @Test
    public void diagnosticsShowTheResultAndASupportRequestCarriesTheSensorsConstantAndTheMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedSensor sensor = new SimulatedSensor();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeneralPreferences.setDeviceMac(SimulatedSensor.MAC);
        GeneralPreferences.setCurrentHwVer(3);
        GeneralPreferences.setContributeGlobalMap(false);
        GeneralPreferences.setSendStat(false);
        Intent bind = new Intent(app, LorlaviaUARTService.class);
        ServiceController<LorlaviaUARTService> uart = Robolectric.buildService(LorlaviaUARTService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LorlaviaUARTService.class), uart.get().onBind(bind));
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        uart.startCommand(0, 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        SettingsScreenTest.row(activity.getFragmentManager().findFragmentByTag("SettingsFragment"), R.string.label_advanced_options).performClick();
        ShadowLooper.idleMainLooper();
        SettingsScreenTest.row(activity.getFragmentManager().findFragmentByTag("AdvancedSettingsFragment"), R.string.label_settings_diagnostic).performClick();
        DialogFragment result = dialog("dialog.diagnostics");
        assertEquals(activity.getString(R.string.label_settings_diagnostic),
                ((TextView) result.getDialog().findViewById(R.id.title)).getText().toString());
        assertEquals(sensor.constant(), GeneralPreferences.getLastConst());
        result.getDialog().findViewById(R.id.dialog_custom_cancel).performClick();

        SettingsScreenTest.row(activity.getFragmentManager().findFragmentByTag("AdvancedSettingsFragment"), R.string.label_support_request).performClick();
        DialogFragment support = dialog("dialog.support");
        ((EditText) support.getDialog().findViewById(R.id.text_message)).setText("Readings look low");
        support.getDialog().findViewById(R.id.dialog_custom_confirm).performClick();
        commands.await(() -> {
            ShadowLooper.idleMainLooper();
            return activity.findViewById(R.id.settings_loading).getVisibility() != View.VISIBLE;
        });
        assertEquals(sensor.constant(), new ConstDataRequest().call().mConst);
        assertEquals("Readings look low",
                commands.server.getStats(SimulatedSensor.MAC.replace(":", "")).get("comment").getAsString());
    }

    private DialogFragment dialog(String tag) {
        commands.await(() -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return activity.getFragmentManager().findFragmentByTag(tag) != null;
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }
}
