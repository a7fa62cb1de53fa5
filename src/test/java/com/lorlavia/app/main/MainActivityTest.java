package com.lorlavia.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorlavia.app.R;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.StorageContract;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.ui.HistoryActivity;
import com.lorlavia.app.ui.InfoActivity;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.ui.MapActivity;
import com.lorlavia.app.ui.ScanDevicesActivity;
import com.lorlavia.app.ui.SettingsActivity;
import com.lorlavia.ble.AqiCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The main screen (MainActivity with its dashboard fragment) as the app opens it: a reading, the
 * drawer, the warning level dialog and a launch from a warning notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAIRED_MAC = "AA:BB:CC:DD:EE:FF";

    private static ActivityController<MainActivity> launchMain(Intent intent) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
    }

    private static MainActivity openMain(Intent intent) {
        MainActivity main = launchMain(intent).get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    /** A phone with Bluetooth and location on: no warning card outranks the reading cards. */
    private static void turnOnBluetoothAndLocation() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    private static void pairDevice() {
        GeneralPreferences.setDeviceMac(PAIRED_MAC);
        GeneralPreferences.setCurrentHwVer(3);
        // The AQS warning starts off.
        GeneralPreferences.setAqsNotification(false);
    }

    @Test
    public void mainScreenShowsTheStoredReadingOfTheDemoDevice() throws Exception {
        GeneralPreferences.setDeviceMac("demo");
        // The sign-up card was dismissed earlier.
        GeneralPreferences.setSkipTime(8, System.currentTimeMillis());
        ExtendedUpdateDataHolder reading = new ExtendedUpdateDataHolder(2.0f, 23.5f, 45, System.currentTimeMillis() / 1000, 1010f);
        reading.setMac("demo");
        reading.setPm(5, 12, 20);
        ArrayList<ExtendedUpdateDataHolder> list = new ArrayList<>();
        list.add(reading);
        HistoryStore.saveHolders(list);
        // with the location permissions too, no warning card outranks the AQS summary
        turnOnBluetoothAndLocation();

        MainActivity main = openMain(IntentFactory.createMainIntent());
        TextView value = main.findViewById(R.id.notifyValue);
        for (int i = 0; i < 50 && value.getText().length() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(String.valueOf(AqiCalculator.calculateAqs(2.0f, 5, 12, 20)), value.getText().toString());
        assertEquals(main.getString(R.string.const_notify_title_aqs), ((TextView) main.findViewById(R.id.notifyTitle)).getText().toString());
    }

    /** Readings of the paired device, one a minute over the last 31 minutes. */
    private static void storeRecentReadings(int humidity) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        ArrayList<ExtendedUpdateDataHolder> list = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            ExtendedUpdateDataHolder reading = new ExtendedUpdateDataHolder(0.3f, 22f, humidity, now - 60 * i, 1010f);
            reading.setMac(PAIRED_MAC);
            list.add(reading);
        }
        HistoryStore.saveHolders(list);
    }

    private static void awaitText(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 50 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void theHumidityCardGoesOnceTheHumidityIsBackToNormal() throws Exception {
        pairDevice();
        GeneralPreferences.setCurrentHwVer(4);
        GeneralPreferences.setSkipTime(8, System.currentTimeMillis());
        turnOnBluetoothAndLocation();
        storeRecentReadings(80);
        ActivityController<MainActivity> controller = launchMain(IntentFactory.createMainIntent());
        android.app.Application app = RuntimeEnvironment.getApplication();
        TextView title = controller.get().findViewById(R.id.notifyTitle);
        awaitText(title, app.getString(R.string.const_notify_duration_last_hour));

        app.getContentResolver().delete(StorageContract.HistoryTable.historyUri, null, null);
        storeRecentReadings(45);
        controller.pause().resume();
        awaitText(title, app.getString(R.string.const_notify_title_aqs));
    }

    @Test
    public void eachDrawerItemOpensItsTarget() throws Exception {
        pairDevice();
        GeneralPreferences.setFirstRunTime(System.currentTimeMillis() - 4L * 24 * 3600 * 1000);
        MainActivity main = openMain(IntentFactory.createMainIntent());
        ShadowActivity shadow = Shadows.shadowOf(main);
        android.view.ViewGroup list = main.findViewById(R.id.navdrawer_items_list);
        android.view.ViewGroup list2 = main.findViewById(R.id.navdrawer_items_list2);
        // 0 AQS, 1 barometer, 2 temperature, 3 map, 4 info, 6 settings | 7 blog, 8 rate, 9 support
        assertEquals(6, list.getChildCount());
        assertEquals(3, list2.getChildCount());

        String[] main1 = {"103", "101", "102", MapActivity.class.getName(), InfoActivity.class.getName(), SettingsActivity.class.getName()};
        for (int i = 0; i < main1.length; i++) {
            list.getChildAt(i).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Intent started = shadow.getNextStartedActivity();
            if (i < 3) {
                assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(Integer.parseInt(main1[i]), started.getIntExtra("extra.widget.type", -1));
            } else {
                assertEquals(main1[i], started.getComponent().getClassName());
            }
        }
        // blog, store listing, FAQ: web pages
        String[] urls = {main.getString(R.string.url_blog), "market://details?id=" + main.getPackageName(), main.getString(R.string.url_faq)};
        for (int i = 0; i < urls.length; i++) {
            list2.getChildAt(i).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Intent started = shadow.getNextStartedActivity();
            assertEquals(urls[i], started.getDataString());
        }
        // Item 5 (add device) is listed only without a device, when this screen is never shown;
        // its action is still the drawer's.
        Method action = MainActivity.class.getDeclaredMethod("onNavItemAction", int.class);
        action.setAccessible(true);
        action.invoke(main, 5);
        Intent scan = shadow.getNextStartedActivity();
        assertEquals(ScanDevicesActivity.class.getName(), scan.getComponent().getClassName());
    }

    @Test
    public void tappingAHomeTileOpensItsScreen() {
        pairDevice();
        MainActivity main = openMain(IntentFactory.createMainIntent());
        int[] tiles = {R.id.widget_voc, R.id.widget_temperature, R.id.widget_barometer, R.id.widget_map};
        int[] types = {103, 102, 101};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            Intent started = Shadows.shadowOf(main).getNextStartedActivity();
            if (i < types.length) {
                assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(types[i], started.getIntExtra("extra.widget.type", -1));
            } else {
                assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
            }
        }
    }

    private static DialogFragment checkAqsAlert(MainActivity main) {
        CheckBox alert = main.findViewById(R.id.btn_alert_aqs);
        assertFalse(alert.isChecked());
        alert.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog.aqs");
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void confirmingTheWarningDialogSetsTheAqsWarningLevel() {
        pairDevice();
        MainActivity main = openMain(IntentFactory.createMainIntent());
        DialogFragment dialog = checkAqsAlert(main);
        NumberPicker picker = dialog.getDialog().findViewById(R.id.number_picker);
        picker.setValue(25); // index 25 of 10..90 is 35
        dialog.getDialog().findViewById(R.id.dialog_custom_confirm).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(35, GeneralPreferences.getAqsNotificationValue());
        assertTrue(GeneralPreferences.isAqsNotificationEnabled());
        assertTrue(((CheckBox) main.findViewById(R.id.btn_alert_aqs)).isChecked());
    }

    @Test
    public void cancellingTheWarningDialogTurnsTheWarningOff() {
        pairDevice();
        MainActivity main = openMain(IntentFactory.createMainIntent());
        DialogFragment dialog = checkAqsAlert(main);
        dialog.getDialog().findViewById(R.id.dialog_custom_cancel).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(((CheckBox) main.findViewById(R.id.btn_alert_aqs)).isChecked());
        assertFalse(GeneralPreferences.isAqsNotificationEnabled());
        assertEquals(40, GeneralPreferences.getAqsNotificationValue());
    }

    @Test
    public void openingFromTheAqsNotificationShowsTheNoticeThatLeadsToInfo() {
        pairDevice();
        GeneralPreferences.setLastAqsWarning(12);
        Intent intent = IntentFactory.createMainIntent();
        intent.setAction("com.lorlavia.app.utils.ACTION_AQS_NOTIFICATION");
        MainActivity main = openMain(intent);
        Fragment notice = main.getSupportFragmentManager().findFragmentByTag("tag.notification");
        assertNotNull(notice);
        android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) notice).getDialog();
        assertEquals("12", ((TextView) dialog.findViewById(R.id.notifyValue)).getText().toString());
        dialog.findViewById(R.id.dialog_custom_confirm).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent info = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(0, info.getIntExtra("extra.type", -1));
    }

    @Test
    public void aSecondWarningWhileANoticeIsOpenIsDropped() {
        pairDevice();
        MainActivity main = openMain(IntentFactory.createMainIntent());
        androidx.localbroadcastmanager.content.LocalBroadcastManager broadcasts =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.sendBroadcast(new Intent("BaseActivtiy").putExtra("notification_data", 12));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        broadcasts.sendBroadcast(new Intent("BaseActivtiy").putExtra("notification_data_hum", 75));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        int notices = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if ("tag.notification".equals(f.getTag())) notices++;
        }
        assertEquals(1, notices);
        android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag.notification")).getDialog();
        assertEquals("12", ((TextView) dialog.findViewById(R.id.notifyValue)).getText().toString());
    }
}
