package com.lorlavia.app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlavia.app.R;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.ui.ScanDevicesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/** The device picker: what the scan hears is listed, a picked device is stored and Main opens. */
@RunWith(RobolectricTestRunner.class)
public class ScanDevicesTest {

    private static final String MAC = "C0:FF:EE:00:11:22";

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private ActivityController<ScanDevicesActivity> open(int type) {
        Intent intent = IntentFactory.createScanDevicesIntent(type == 0);
        ActivityController<ScanDevicesActivity> controller =
                Robolectric.buildActivity(ScanDevicesActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The sensor's advertisement: name and manufacturer data (hw 4, fw 720031). */
    static ScanResult advertisement(String mac, String name, boolean sensorData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        byte[] nameBytes = name.getBytes();
        out.write(nameBytes.length + 1); out.write(0x09); out.write(nameBytes, 0, nameBytes.length);
        if (sensorData) {
            byte[] data = {(byte) 0xff, (byte) 0xff, // company id 0xFFFF
                    4, (byte) 0xf4, 0x01, 45, 22, (byte) 0x94, (byte) 0x8a, 0x01, 0x00,
                    0x00, 80, 0x72, 0x00, 0x31};
            out.write(data.length + 1); out.write(0xff); out.write(data, 0, data.length);
        }
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, out.toByteArray()));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return new ScanResult(device, record, -60, System.nanoTime());
    }

    /** Hands a result to the platform scan the app started, as the system would. */
    static void deliver(ScanResult result) {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        assertEquals("one scan running", 1, scanner.getScanCallbacks().size());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View findRowWithText(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return root;
            }
            if (child instanceof ViewGroup) {
                View found = findRowWithText((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void scanListsTheSensorAndPickingItStoresItAndOpensMain() {
        ScanDevicesActivity activity = open(0).get();

        deliver(advertisement(MAC, "Sensor", true));

        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = findRowWithText(list, MAC);
        assertNotNull("the found sensor is listed", row);
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MAC, GeneralPreferences.getDeviceMac());
        assertEquals(4, GeneralPreferences.getHwVersion());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void bluetoothOffShowsThePromptToEnableIt() {
        shadowOf(adapter).setEnabled(false);
        ScanDevicesActivity activity = open(1).get();

        TextView text = activity.findViewById(R.id.empty_text);
        TextView button = activity.findViewById(R.id.btn_retry);
        assertEquals(app.getString(R.string.label_bluetooth_disabled), text.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(app.getString(R.string.btn_enable), button.getText().toString());

        button.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void withoutLocationPermissionThePromptLeadsToTheAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanDevicesActivity activity = open(0).get();

        assertEquals(app.getString(R.string.label_location_permission_request),
                ((TextView) activity.findViewById(R.id.empty_text)).getText().toString());
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        activity.findViewById(R.id.btn_retry).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
    }
}
