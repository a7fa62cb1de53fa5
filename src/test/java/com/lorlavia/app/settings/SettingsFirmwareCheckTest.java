package com.lorlavia.app.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.ble.uart.LorlaviaUARTService;
import com.lorlavia.app.commands.CommandServiceFixture;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen's firmware check, answered by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFirmwareCheckTest {
    @Rule public final CommandServiceFixture commands = new CommandServiceFixture();

    @Test
    public void noNewerFirmwareOnTheServerShowsTheNoNewFirmwareMessage() {
        GeneralPreferences.setDeviceMac("C0:FF:EE:00:11:22");
        GeneralPreferences.setCurrentHwVer(3);
        GeneralPreferences.setCurrentFwVer("720031");
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), LorlaviaUARTService.class));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        SettingsScreenTest.row(activity.getFragmentManager().findFragmentByTag("SettingsFragment"), R.string.label_settings_check_fw).performClick();
        commands.await(() -> activity.getFragmentManager().findFragmentByTag("dialog.fw") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog.fw");
        TextView message = dialog.getDialog().findViewById(R.id.message);
        assertEquals(activity.getString(R.string.label_no_new_firmware), message.getText().toString());
    }
}
