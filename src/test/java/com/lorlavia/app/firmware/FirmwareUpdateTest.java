package com.lorlavia.app.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lorlavia.app.MainLooper;
import com.lorlavia.app.R;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.ble.dfu.DfuService;
import com.lorlavia.app.request.ApiRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.ScanDevicesActivity;
import com.lorlavia.app.ui.UpdateDeviceActivity;
import com.lorlavia.stubs.server.BackendServer;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The firmware update screen against the server stand-in, up to the DFU library's start. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private static final String MAC = "C0:FF:EE:00:11:22";
    private static final byte[] IMAGE = {0x10, 0x20, 0x30, 0x40, 0x50};

    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        server = BackendServer.start(0);
        String url = "http://127.0.0.1:" + server.getPort();
        System.setProperty("lorlavia.server.url", url);
        ApiRequest.serverUrl = url;
        server.addFirmware("hw_plus_720031", version("720031", 1, null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static JsonObject version(String ver, int verInt, String file) {
        JsonObject v = new JsonObject();
        v.addProperty("ver", ver);
        v.addProperty("ver_int", verInt);
        v.addProperty("title", "Release " + ver);
        if (file != null) {
            v.addProperty("url", file);
        }
        return v;
    }

    private static String text(UpdateDeviceActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private void storeDevice() {
        GeneralPreferences.setDeviceMac(MAC);
        GeneralPreferences.setCurrentHwVer(3);
        GeneralPreferences.setCurrentFwVer("720031");
    }

    @Test
    public void newerFirmwareIsFetchedDownloadedAndTheDeviceIsCalledForTheUpdate() throws Exception {
        UpdateDeviceActivity activity = downloadedUpdate();
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(app.getFilesDir(), "fw_720040.hex").toPath()));
        assertEquals("720040", GeneralPreferences.getNewFirmware().mVerStr);
        // Not connected yet: the screen starts the device service to send the device to its bootloader.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.lorlavia.app.ble.uart.LorlaviaUARTService", service.getComponent().getClassName());
    }

    /** The update screen once the newer image is downloaded and the device is being called. */
    private UpdateDeviceActivity downloadedUpdate() throws Exception {
        storeDevice();
        server.addFirmware("hw_plus_720040", version("720040", 2, "fw_720040.hex"));
        server.addFile("fw_720040.hex", IMAGE);
        UpdateDeviceActivity activity = Robolectric.buildActivity(UpdateDeviceActivity.class,
                IntentFactory.createFirmwareUpdateIntent()).setup().get();
        File image = new File(app.getFilesDir(), "fw_720040.hex");
        MainLooper.idleUntil("download", () -> image.exists() && image.length() == IMAGE.length);
        MainLooper.idleUntil("connecting", () -> app.getString(R.string.label_connecting_to_lorlavia).equals(text(activity)));
        return activity;
    }

    /** The DFU library reports an error of the update, as its service broadcasts it. */
    private void dfuError(int errorType) {
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, errorType));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFailedUpdateIsRetriedTwiceBeforeItsErrorShows() throws Exception {
        UpdateDeviceActivity activity = downloadedUpdate();
        String error = app.getString(R.string.error_message_dfu, DfuBaseService.ERROR_TYPE_COMMUNICATION,
                GattError.parse(DfuBaseService.ERROR_DEVICE_DISCONNECTED), DfuBaseService.ERROR_DEVICE_DISCONNECTED);
        // Each retry starts the update task again; they are held here, not run.
        List<Runnable> retries = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(retries::add);
        dfuError(DfuBaseService.ERROR_TYPE_COMMUNICATION);
        dfuError(DfuBaseService.ERROR_TYPE_COMMUNICATION);
        assertEquals(2, retries.size());
        assertNotEquals(error, text(activity));
        dfuError(DfuBaseService.ERROR_TYPE_COMMUNICATION);
        assertEquals(error, text(activity));
    }

    @Test
    public void anErrorTheDeviceReportsIsShownWithoutRetry() throws Exception {
        UpdateDeviceActivity activity = downloadedUpdate();
        List<Runnable> retries = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(retries::add);
        dfuError(DfuBaseService.ERROR_TYPE_DFU_REMOTE);
        assertEquals(0, retries.size());
        assertTrue(text(activity), text(activity).startsWith(app.getString(R.string.error_message_dfu,
                DfuBaseService.ERROR_TYPE_DFU_REMOTE, "", "").trim()));
    }

    @Test
    public void noNewerFirmwareOnTheServerShowsThatNothingCanBeDownloaded() throws Exception {
        storeDevice();

        UpdateDeviceActivity activity = Robolectric.buildActivity(UpdateDeviceActivity.class,
                IntentFactory.createFirmwareUpdateIntent()).setup().get();

        String cannot = app.getString(R.string.label_fw_error_cannot_download);
        MainLooper.idleUntil("no-update message", () -> cannot.equals(text(activity)));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cannot, text(activity));
    }

    private static ScanResult dfuAdvertisement(String mac, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        byte[] n = name.getBytes();
        out.write(n.length + 1); out.write(0x09); out.write(n, 0, n.length);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, out.toByteArray()));
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), record, -50, System.nanoTime());
    }

    private static void deliver(ScanResult result) {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceInRecoveryModeIsPickedAndTheRecoveryImageGoesToTheDfuLibrary() throws Exception {
        server.addFirmware("recovery_hw_pro", version("720000", 0, "recovery_pro.hex"));
        server.addFile("recovery_pro.hex", IMAGE);

        // The picker lists a device advertising in DFU mode; tapping it opens the update in recovery mode.
        ScanDevicesActivity scan = Robolectric.buildActivity(ScanDevicesActivity.class,
                IntentFactory.createScanDevicesIntent(true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        deliver(dfuAdvertisement(MAC, "DfuAtmoPro"));
        RecyclerView list = scan.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = com.lorlavia.app.scan.ScanDevicesTest.findRowWithText(list, MAC);
        assertNotNull("the DFU-mode device is listed", row);
        row.performClick();
        Intent update = shadowOf(scan).getNextStartedActivity();
        assertEquals(UpdateDeviceActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("com.lorlavia.app.ui.EXTRA_RECOVERY_MODE", false));

        UpdateDeviceActivity activity = Robolectric.buildActivity(UpdateDeviceActivity.class, update).setup().get();
        File image = new File(app.getFilesDir(), "recovery_pro.hex");
        MainLooper.idleUntil("download", () -> image.exists() && image.length() == IMAGE.length);
        MainLooper.idleUntil("search status", () -> app.getString(R.string.label_connecting_to_lorlavia).equals(text(activity)));
        // The device is searched for again 5 s later; it still advertises in DFU mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        deliver(dfuAdvertisement(MAC, "DfuAtmoPro"));

        // DfuStartTask waits 5 s in the background, then starts the library's service.
        Intent dfu = null;
        long end = System.currentTimeMillis() + 15000;
        while (dfu == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (DfuService.class.getName().equals(next.getComponent().getClassName())) {
                    dfu = next;
                }
            }
        }
        assertNotNull("DfuService started", dfu);
        assertEquals(MAC, dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        assertEquals(image.getPath(), dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"));
    }
}
