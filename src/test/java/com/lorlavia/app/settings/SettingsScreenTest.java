package com.lorlavia.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavia.app.MainLooper;
import com.lorlavia.app.R;
import com.lorlavia.app.ble.uart.LorlaviaUARTService;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.ui.SettingsActivity;
import com.lorlavia.app.ui.StartActivity;
import com.lorlavia.app.utils.AirQualityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen in demo mode, opened the way the main screen opens it. No sensor is near, so
 * the UART service is declared unbindable (Robolectric would otherwise hand the screen a null
 * binder on every bind).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private SettingsActivity activity;

    @Before
    public void openSettings() throws Exception {
        // Robolectric keeps statics between tests while each test gets new app folders, so the
        // file provider's cached roots from an earlier test are dropped.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        GeneralPreferences.setDeviceMac("demo");
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), LorlaviaUARTService.class));
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unitsChosenInTheirDialogAreKeptAndApplied() {
        GeneralPreferences.setElevation(100f);
        View row = row(R.string.label_settings_units);
        row.performClick();
        AlertDialog dialog = dialog("dialog.units");
        ListView list = dialog.findViewById(R.id.list);
        list.getAdapter().getView(1, null, list).performClick();
        dialog.findViewById(R.id.dialog_custom_confirm).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, GeneralPreferences.getUnits());
        assertEquals("Imperial", ((TextView) row.findViewById(R.id.line2)).getText().toString());
        // applied: the stored elevation of 100 m is now shown in feet, and temperatures in °F
        assertEquals("328.1", ((TextView) row(R.string.label_elevation).findViewById(R.id.line2)).getText().toString());
        assertEquals(activity.getString(R.string.label_unit_f), AirQualityUtils.getTemperatureUnit());
    }

    @Test
    public void aqiStandardOtherThanAqsHidesTheAveragingRow() {
        View averaging = row(R.string.const_notify_title_aqs);
        assertEquals(View.VISIBLE, averaging.getVisibility());
        row(R.string.label_aqi_mode).performClick();
        AlertDialog dialog = dialog("dialog.index");
        ListView list = dialog.findViewById(R.id.list);
        list.getAdapter().getView(1, null, list).performClick();
        dialog.findViewById(R.id.dialog_custom_confirm).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, GeneralPreferences.getAqiMode());
        assertEquals(View.GONE, averaging.getVisibility());
    }

    @Test
    public void unpairingTheLastDeviceLogsOutAndReturnsToTheStartScreen() {
        row(R.string.label_unpair).performClick();
        confirm(dialog("dialog.disconnect"));
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(10, shadowOf(activity).getResultCode());
        assertEquals("", GeneralPreferences.getDeviceMac() == null ? "" : GeneralPreferences.getDeviceMac());
        // the main screen gets result 10 and restarts; with no device it opens the start screen
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void exportOfADateRangeSharesACsvWithEveryStoredReading() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        ArrayList<ExtendedUpdateDataHolder> readings = new ArrayList<>();
        readings.add(new ExtendedUpdateDataHolder(0.25f, 21.5f, 40, now - 7200, 1010f));
        readings.add(new ExtendedUpdateDataHolder(0.75f, 23.5f, 45, now - 3600, 1011f));
        HistoryStore.saveHolders(readings);

        List<String> lines = exportLastWeek();
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("\"Date\",\"VOC, ppm\""));
        assertTrue(lines.get(1), lines.get(1).contains("\"0.25\""));
        assertTrue(lines.get(2), lines.get(2).contains("\"0.75\""));
        // every quoted cell of a row stands under a header cell, the demo device's pressure too
        assertEquals(lines.get(0).chars().filter(c -> c == '"').count(), lines.get(1).chars().filter(c -> c == '"').count());
    }

    @Test
    public void aRangeHoldingNoReadingsExportsTheHeaderOnly() throws Exception {
        ArrayList<ExtendedUpdateDataHolder> old = new ArrayList<>();
        old.add(new ExtendedUpdateDataHolder(0.25f, 21.5f, 40, System.currentTimeMillis() / 1000 - 10 * 86400, 1010f));
        HistoryStore.saveHolders(old);

        List<String> lines = exportLastWeek();
        assertEquals(1, lines.size());
    }

    /** Picks the default range (the last seven days) in the range picker and reads the shared file. */
    private List<String> exportLastWeek() throws Exception {
        row(R.string.label_settings_export_csv).performClick();
        ShadowLooper.idleMainLooper();
        Fragment settings = activity.getFragmentManager().findFragmentByTag("SettingsFragment");
        DialogFragment picker = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent[] chooser = new Intent[1];
        MainLooper.idleUntil("the share chooser", () -> chooser[0] != null || (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorlavia.app.fileprovider", uri.getAuthority());
        String name = share.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(uri.getPath(), uri.getPath().endsWith("/csv/" + name));
        // the shared content is the file in the app's csv folder
        return Files.readAllLines(new File(new File(activity.getExternalFilesDir(null), "csv"), name).toPath(),
                StandardCharsets.UTF_8);
    }


    private View row(int titleRes) {
        return row(activity.getFragmentManager().findFragmentByTag("SettingsFragment"), titleRes);
    }

    /** The row of a settings screen (the settings list, advanced options) with this title. */
    static View row(Fragment screen, int titleRes) {
        String title = screen.getString(titleRes);
        ViewGroup container = screen.getView().findViewById(R.id.settings_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            TextView t = v.findViewById(R.id.line1);
            if (t == null) t = v.findViewById(R.id.text);
            if (t != null && title.contentEquals(t.getText())) return v;
        }
        throw new AssertionError("no row " + title);
    }

    private AlertDialog dialog(String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return (AlertDialog) f.getDialog();
    }

    private static void confirm(AlertDialog dialog) {
        View b = dialog.findViewById(R.id.dialog_custom_confirm);
        if (!b.hasOnClickListeners()) b = dialog.findViewById(R.id.dialog_custom_confirm_stacked);
        b.performClick();
    }
}
