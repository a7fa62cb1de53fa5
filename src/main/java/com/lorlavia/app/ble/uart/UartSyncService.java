/*
 * Runs a Bluetooth LE UART sensor connection that handles two data paths: live readings, which are
 * merged into per-minute records that are saved and broadcast, and a history sync protocol. For
 * history, syncHistory sends "HST" with the start time. The device answers with HOK, then HT
 * header packets, each followed by HD data packets. Every packet is acknowledged, and once a full
 * batch has arrived it is confirmed with HOK and saved on a single-thread executor. Sync progress
 * is derived from timestamps and broadcast, and reaching 100 triggers a throttled AQI fetch.
 * Subclasses supply the minute-end hook, notifications and managers.
 */
package com.lorlavia.app.ble.uart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlavia.app.commands.AdcCommand;
import com.lorlavia.app.commands.CommandService;
import com.lorlavia.app.commands.SyncCommand;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.profile.BleService;
import com.lorlavia.app.gatt.GattManager;
import com.lorlavia.app.service.SyncService2;
import com.lorlavia.app.storage.AqiUpdateTask;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.UpdateDataTask;
import com.lorlavia.app.ui.UpdateDeviceActivity;
import com.lorlavia.app.ui.dashboard.FirmwareUpdateFragment;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.MediaUtils;
import com.lorlavia.app.utils.NotificationHelper;
import com.lorlavia.app.utils.PressureUtils;
import com.lorlavia.ble.UpdateDataHolder;

import org.apache.commons.lang3.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class UartSyncService extends BleService implements UartListener, SensorEventListener {

    // sync variables
    protected final ArrayList<ExtendedUpdateDataHolder> holders = new ArrayList<>();
    /**
     * Sequence number from byte 3 of the latest HD packet; sendAck treats the batch as finished
     * when it equals totalCount.
     */
    protected int lastPacketNum;
    /**
     * Count from HT byte 7 (0 to 255); sendAck saves only when both lastPacketNum and holderCount
     * equal it.
     */
    protected int totalCount;
    protected int holderCount;
    /**
     * Bytes per HD record, from HT byte 8; reset to 0 on HOK so HD packets are refused until the
     * next HT.
     */
    protected int holderSize;
    /**
     * Millisecond timestamps: when syncHistory ran, the first HT time of this sync, and the time
     * given to the next parsed record.
     */
    protected long syncStartTs;
    protected long firstHistoryTs;
    protected long currentTs;
    /**
     * A sync counts as running while lastOkTime is set and the last HOK/HT/HD arrived under 4000
     * ms ago.
     */
    protected long lastOkTime;
    protected long lastResponseTime;
    /**
     * Finished live minute held until onActivityClassified saves it.
     */
    private ExtendedUpdateDataHolder completedHolder;

    private ExtendedUpdateDataHolder currentHolder;
    /**
     * Minute-of-hour of the first reading in currentHolder, used to detect when a minute closes.
     */
    private int currentMinute;
    private Calendar calendar = Calendar.getInstance();

    /**
     * One thread, so save and AQI tasks run in submission order.
     */
    protected Executor executor = Executors.newSingleThreadExecutor();
    protected UartSensorManager uartManager;
    private SensorManager sensorManager;
    /**
     * Latest phone barometer value, sampled at most once per 3000 ms in onSensorChanged.
     */
    private float phonePressure;

    protected AlarmManager alarmManager;
    protected PendingIntent alarmIntent;

    protected Location location;
    private long lastSensorTime;


    protected final SyncHelper syncHelper = new SyncHelper();

    /**
     * Connection object handed out by getConnection; several methods are aliases that route to the
     * same UART send, merge and sync calls.
     */
    public class SyncHelper extends BleConnection {

        public ExtendedUpdateDataHolder getDataHolder() {
            return uartManager.getDataHolder();
        }

        public int getSyncPercent() {
            // Reports 100 whenever no sync is running, otherwise the timestamp-based progress.
            return isSyncing() ? getSyncProgress() : 100;
        }

        public boolean isSyncing() {
            long diff = System.currentTimeMillis() - lastResponseTime;
            return lastOkTime > 0 && diff < 4000 && getSyncProgress() < 100;
        }

        public void sendString(String string) {
            uartManager.sendString(string);
        }

        public void sendBytes(byte[] bytes) {
            uartManager.sendBytes(bytes);
        }

        public void fetchAqi() {
            maybeFetchAqi();
        }

        public void syncHistory() {
            AppLog.logDebug(8192, "syncHistory()");
            // check if we're already syncing
            long diff = System.currentTimeMillis() - lastResponseTime;
            // A recent HOK plus a response within 4000 ms means a sync is in progress, so a second
            // request is ignored.
            if (lastOkTime > 0 && diff < 4000) {
                return;
            }
            // Makes the next HT packet record its time as firstHistoryTs, the base for progress.
            awaitingFirstHistory = true;
            syncStartTs = System.currentTimeMillis();
            AppLog.logDebug(8192, "mSyncStartTs " + syncStartTs);
            firstHistoryTs = 0;
            currentTs = 0;
            // Seven bytes: ASCII "HST" then the start time in whole seconds as a big-endian int;
            // 1,700,000,000,123 ms gives 1700000000, sent as 65 53 F1 00.
            byte[] msg = ArrayUtils.addAll("HST".getBytes(), ByteBuffer.allocate(4).putInt((int) (syncStartTs / 1000)).array());
            syncHelper.sendBytes(msg);
        }

        public void mergeDataHolder(ExtendedUpdateDataHolder newHolder) {
            uartManager.mergeDataHolder(newHolder);
        }

        /**
         * History sync progress in percent.
         */
        public int getLevel() {
            return getSyncPercent();
        }

        public void send(String command) {
            sendString(command);
        }

        public void sendCommand(String command) {
            sendString(command);
        }

        public ExtendedUpdateDataHolder getLastData() {
            return getDataHolder();
        }

        public void setLastData(ExtendedUpdateDataHolder data) {
            mergeDataHolder(data);
        }

        /**
         * Stores one reading taken outside the connection.
         */
        public void saveData(ExtendedUpdateDataHolder data) {
            // Wrapped in a one-element list so it takes the same copy-and-save path as history
            // batches.
            ArrayList<ExtendedUpdateDataHolder> list = new ArrayList<>(1);
            list.add(data);
            saveHolders(list);
        }

        /**
         * Asks for the AQI averages to be brought up to date.
         */
        public void requestSync() {
            // Only fetches AQI, which maybeFetchAqi skips if the last AQI sync is under ten
            // minutes old.
            fetchAqi();
        }

        public void startSync() {
            syncHistory();
        }
    }

    protected boolean awaitingFirstHistory = false;

    /**
     * Set by every HT and cleared by the first HD record after it, which then adds one extra
     * record a minute earlier.
     */
    protected boolean historyStarted = false;

    /**
     * Progress is elapsed history minutes over total minutes, with a 4-minute head start and a
     * 16384-minute cap. Example: start 120 minutes after the first HT and current record 56
     * minutes in gives 60/120, that is 50. No first HT yet, or zero span, reports 100.
     */
    private int getSyncProgress() {
        if (firstHistoryTs == 0) {
            return 100;
        }
        int totalMin = (int) ((syncStartTs - firstHistoryTs) / 60000L);
        if (totalMin <= 0) {
            return 100;
        }
        if (totalMin > 16 * 1024) {
            totalMin = 16 * 1024;
        }
        AppLog.logDebug(8192, "totalMin " + totalMin);

        int progressMin = (int) ((currentTs - firstHistoryTs) / 60000L) + 4;
        if (progressMin > totalMin) {
            progressMin = totalMin;
        }
        AppLog.logDebug(8192, "elapsedMin " + progressMin);

        return (int) (((float) progressMin / (float) totalMin) * 100);
    }

    // handles the history protocol packets (HOK / HT / HD); returns true when the packet was consumed
    private boolean handlePacket(byte[] packet) {

        // Null or one-byte packets are left to onDataReceived to broadcast raw.
        if (packet == null || packet.length < 2) {
            return false;
        }

        byte[] syncCommand;
        String packetStr;
        try {
            packetStr = new String(packet, "UTF-8");
            // A "nfw_" reply starts a history sync and stores a 6-character firmware version,
            // clearing the cached firmware when it changed. Errors here are ignored and parsing
            // continues.
            if (packetStr.startsWith("nfw_")) {
                syncHelper.syncHistory();
                String fwVer = packetStr.substring(4);
                if (fwVer.length() == 6) {
                    if (!TextUtils.equals(GeneralPreferences.getCurrentFwVer(), fwVer)) {
                        GeneralPreferences.setCurrentFwVer(fwVer);
                        GeneralPreferences.setCurrentFirmware(null);
                    }
                }
            }
        } catch (Exception e) {

        }
        AppLog.logDebug(8192, "raw " + MediaUtils.bytesToHex(packet));
        // Four-byte packets carry a three-letter command such as HOK; all others are matched on
        // their first two letters.
        int commandLength = packet.length == 4 ? 3 : 2;

        try {
            syncCommand = Arrays.copyOfRange(packet, 0, commandLength);
            packetStr = new String(syncCommand, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            return false;
        }

        // "HO" also matches, as the two-letter prefix of a HOK packet of another length; counters
        // reset so data waits for a new HT.
        if (TextUtils.equals(packetStr, "HOK") || TextUtils.equals(packetStr, "HO")) {
            lastOkTime = System.currentTimeMillis();
            lastResponseTime = lastOkTime;
            AppLog.logDebug(8192, "HOK");
            totalCount = 0;
            holderSize = 0;
            return true;

        } else if (TextUtils.equals(packetStr, "HT")) {
            lastResponseTime = System.currentTimeMillis();

            // HT layout: "HT", one unread byte, four bytes of big-endian seconds, the count byte,
            // then the record size byte.
            if (packet.length != 9) {
                return false;
            }

            long ts = ByteBuffer.wrap(Arrays.copyOfRange(packet, 3, 7)).getInt() * 1000L;
            currentTs = ts;
            historyStarted = true;
            if (awaitingFirstHistory) {
                awaitingFirstHistory = false;
                firstHistoryTs = ts;
                AppLog.logDebug(8192, "mFirstHistoryTs " + firstHistoryTs);
            }
            totalCount = packet[7] & 0xFF;
            holderSize = packet[8] & 0xFF;
            lastPacketNum = 0;
            holderCount = 0;
            holders.clear();
            AppLog.logDebug(8192, "HT: " + (currentTs / 1000L) + ", num " + totalCount + ", size " + holderSize);

            // With a count of 0, lastPacketNum and holderCount are both 0, so sendAck confirms and
            // saves an empty batch at once; otherwise it sends nothing yet.
            sendAck();
            onStatusCode(getSyncProgress());

            return true;

        } else if (TextUtils.equals(packetStr, "HD")) {
            lastResponseTime = System.currentTimeMillis();
            // Minimum record size for the bytes read below: offsets up to 13 on version four
            // hardware, 7 above version two, 3 otherwise.
            int minHolderSize = GeneralPreferences.isHwAboveTwo()
                    ? (GeneralPreferences.isHwVersionFour() ? 14 : 8)
                    : 4;
            if (packet.length < 4 || holderSize < minHolderSize) {
                return false;
            }
            // The body after the 4-byte header must be whole records; with size 14, a 46-byte
            // packet gives 3 records and a 47-byte one is refused.
            int recordCount = (packet.length - 4) / holderSize;
            if ((packet.length - 4) % holderSize > 0) {
                return false;
            }

            lastPacketNum = packet[3] & 0xFF;

            AppLog.logDebug(8192, "HD: num " + lastPacketNum + ", count " + recordCount);

            for (int j = 0; j < recordCount; j++) {
                int packetOffset = 4 + j * holderSize;
                // Temperature is one signed byte in whole degrees; humidity is unsigned and capped
                // at 100.
                float temp = packet[packetOffset];
                int hum = packet[packetOffset + 1] & 0xFF;
                if (hum > 100) {
                    hum = 100;
                }
                float voc;
                int info;

                float pressure = UpdateDataHolder.NO_VALUE;
                int pm1 = UpdateDataHolder.NO_VALUE;
                int pm25 = UpdateDataHolder.NO_VALUE;
                int pm10 = UpdateDataHolder.NO_VALUE;
                boolean pmInfoOn = false;

                if (GeneralPreferences.isHwAboveTwo()) {
                    // Little-endian 16-bit value from offsets 2 and 3: bytes 34 12 give "1234",
                    // that is 4660, and VOC 4.66 after the division by 1000.
                    String hexDigits = MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 3]});
                    hexDigits += MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 2]});
                    info = Integer.parseInt(hexDigits, 16);

                    // pressure
                    hexDigits = MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 4 + 3]});
                    hexDigits += MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 4 + 2]});
                    hexDigits += MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 4 + 1]});
                    hexDigits += MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 4]});
                    pressure = (int) Long.parseLong(hexDigits, 16) / 100f;
                    if (pressure < 0) {
                        pressure = 0;
                    }


                    voc = info / 1000f;

                    if (GeneralPreferences.isHwVersionFour()) {
                        // pm1
                        hexDigits = MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 9]});
                        hexDigits += MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 8]});
                        pm1 = Integer.parseInt(hexDigits, 16);
                        if (pm1 == 1000) {
                            pm1 = 999;
                        }
                        // pm25
                        hexDigits = MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 11]});
                        hexDigits += MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 10]});
                        pm25 = Integer.parseInt(hexDigits, 16);
                        if (pm25 == 1000) {
                            pm25 = 999;
                        }
                        // pm10
                        hexDigits = MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 13]});
                        hexDigits += MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 12]});
                        pm10 = Integer.parseInt(hexDigits, 16);
                        if (pm10 == 1000) {
                            pm10 = 999;
                        } else if (pm1 != 65535 && pm25 != 65535 && (pm10 == 0 || pm10 > 1000)) {
                            AppLog.logDebug(8192, "WRONG pm10 = " + pm10);
                            pm10 = pm25 + 1;
                        }

                        pmInfoOn = pm1 != 65535 && pm25 != 65535 && pm10 != 65535;
                    }

                } else {
                    // older hardware: only VOC is read
                    String hexDigits = MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 2]});
                    hexDigits += MediaUtils.bytesToHex(new byte[]{packet[packetOffset + 3]});
                    voc = (float) Integer.parseInt(hexDigits, 16) / 100;
                }


                // location is attached only to records from the last four minutes
                boolean isRecentRecord = lastResponseTime - currentTs <= 4 * 60 * 1000;

                // the first record after HT is also stored one minute earlier
                if (historyStarted) {
                    historyStarted = false;
                    // Extra record stamped one minute before the HT time. It is not counted in
                    // holderCount, so it does not affect the completeness check.
                    ExtendedUpdateDataHolder holder = new ExtendedUpdateDataHolder(voc, temp, hum, (currentTs - 60 * 1000L) / 1000L, pressure, pm1, pm25, pm10);
                    holder.setPmOn(pmInfoOn);
                    holder.setIsSyncing(true);
                    if (location != null && isRecentRecord) {
                        holder.setLat(location.getLatitude());
                        holder.setLon(location.getLongitude());
                    }
                    holders.add(holder);
                }

                AppLog.logDebug(8192, "HD(" + j + "): " + (currentTs / 1000) + ", voc=" + voc + ", t=" + temp + ", h=" + hum +
                        ", p=" + pressure + ", pm1=" + pm1 + ", pm25=" + pm25 + ", pm10=" + pm10 + ", pm ON: " + pmInfoOn);
                // Records are stamped in seconds and spaced a minute apart: an HT time of 600 s
                // gives 540 (the extra one), 600, 660, 720.
                ExtendedUpdateDataHolder holder = new ExtendedUpdateDataHolder(voc, temp, hum, currentTs / 1000L, pressure, pm1, pm25, pm10);
                holder.setPmOn(pmInfoOn);
                if (location != null && isRecentRecord) {
                    holder.setLat(location.getLatitude());
                    holder.setLon(location.getLongitude());
                }
                currentTs += 60 * 1000L;
                holder.setIsSyncing(true);
                holders.add(holder);
            }
            holderCount += recordCount;
            sendAck();
            // isSyncing is true here only after a HOK was seen, so without one this reports 100
            // and triggers the AQI check.
            onStatusCode(syncHelper.getSyncPercent());
            return true;
        }

        return false;
    }

    /**
     * Acts only on the last packet of a batch. If records are missing nothing is sent and the
     * batch stays unsaved. Otherwise it sends "HOK" plus the current seconds, then saves and
     * clears. Clearing is safe because saveHolders copies the list.
     */
    private void sendAck() {
        AppLog.logDebug(8192, "sendHOK() - mLastPacketNum = " + lastPacketNum);
        AppLog.logDebug(8192, "sendHOK() - mTotalNumberOfData = " + totalCount);

        if (lastPacketNum == totalCount) {
            if (holderCount != totalCount) {
                AppLog.logDebug(8192, "sendHOK() - missed some data");
                AppLog.logDebug(8192, "mTotalNumberOfData = " + totalCount);
                AppLog.logDebug(8192, "mHDPacketDataCount = " + holderCount);
            } else {
                AppLog.logDebug(8192, "sendHOK() - OK");

                long curTime = System.currentTimeMillis();
                byte[] time = ByteBuffer.allocate(4).putInt((int) (curTime / 1000)).array();

                byte[] cmd = ArrayUtils.addAll("HOK".getBytes(), time);
                syncHelper.sendBytes(cmd);

                AppLog.logDebug(8192, "save data");

                saveHolders(holders);
                holders.clear();
            }
        }
    }

    /**
     * Called with the newest reading when a minute closes and a location is known; completedHolder
     * is already set, and onActivityClassified saves it.
     */
    protected abstract void onMinuteEnded(UpdateDataHolder holder);

    /**
     * Hook run on a completed minute.
     */
    protected void onDataUpdate(UpdateDataHolder dataHolder) {
    }

    /**
     * Stores the place type found for the completed minute with it, then saves that minute.
     */
    protected void onActivityClassified(int label, float score) {
        // With no pending minute, flushCompleted saves nothing.
        if (completedHolder != null) {
            completedHolder.setType(label);
            completedHolder.setProbability(score);
        }
        flushCompleted(currentMinute, phonePressure);
        completedHolder = null;
    }

    private void maybeFetchAqi() {
        long elapsed = System.currentTimeMillis() - GeneralPreferences.getAqiSyncTime();
        // The task runs only when the last AQI sync is over 600000 ms old; its flag is the negated
        // upgrade preference.
        if (elapsed > 10 * 60 * 1000) {
            new AqiUpdateTask(!GeneralPreferences.isAqiUpgraded()).executeOnExecutor(executor);
        } else {
            AppLog.logDebug(128, "AQI sync not required");
        }
    }

    @Override
    public void onNotificationsEnabled() {
        // One second later, if still connected, asks for the firmware version; handlePacket starts
        // the history sync when the "nfw_" reply arrives.
        if (!UpdateDeviceActivity.isForeground) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (syncHelper.isConnected()) {
                        syncHelper.sendString("nfw");
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onDataSent(BluetoothDevice device, byte[] data) {
        // Echoes sent bytes to local listeners on the TX broadcast.
        final Intent broadcast = new Intent("com.lorlavia.app.ble.uart.BROADCAST_UART_TX");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", getDevice());
        broadcast.putExtra("com.lorlavia.app.ble.uart.EXTRA_DATA", data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    public void saveHolders(ArrayList<ExtendedUpdateDataHolder> holders) {
        // The list is copied so callers can clear or reuse theirs while the save runs on the
        // executor.
        new UpdateDataTask(new ArrayList<>(holders)).executeOnExecutor(executor);
    }

    protected void flushCompleted(int currentMinute, float phonePressure) {
        // Saves the pending minute alone; its arguments are not read.
        if (completedHolder != null) {
            ArrayList<ExtendedUpdateDataHolder> holders = new ArrayList<>(1);
            holders.add(completedHolder);
            saveHolders(holders);
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        super.onDeviceDisconnected(device);
    }

    @Override
    public void onDataUpdated(ExtendedUpdateDataHolder holder) {

        final Intent broadcast = new Intent("com.lorlavia.app.ble.uart.BROADCAST_LORLAVIA_DATA");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", getDevice());

        // The first reading after a closed minute opens a new holder and records its
        // minute-of-hour.
        if (currentHolder == null) {
            currentHolder = new ExtendedUpdateDataHolder();
            calendar.setTimeInMillis(holder.getTime() * 1000L);
            currentMinute = calendar.get(Calendar.MINUTE);
        }

        currentHolder.setVOC(holder.getVOC());
        currentHolder.setTemperature(holder.getTemperature());
        currentHolder.setHumidity(holder.getHumidity());

        // When the sensor hardware is unsupported and phone pressure is allowed, the phone value
        // also overwrites the incoming reading, so broadcasts and notifications carry it.
        if (phonePressure > 0
                && !GeneralPreferences.isHwSupported()
                && GeneralPreferences.isHasPhonePressureSensor()
                && GeneralPreferences.isUsePhonePressureSensor()) {
            currentHolder.setPressure(phonePressure);
            holder.setPressure(phonePressure);
        } else {
            currentHolder.setPressure(holder.getPressure());
        }

        currentHolder.setTime(holder.getTime());
        currentHolder.setInfo(holder.getInfo());
        currentHolder.setPm(holder.getPm1(), holder.getPm25(), holder.getPm10());

        if (location != null) {
            currentHolder.setLat(location.getLatitude());
            currentHolder.setLon(location.getLongitude());
        }

        // The minute is compared after copying, so a closing holder carries this reading's values.
        // Readings at 10:05:50 then 10:06:02 close minute 5.
        calendar.setTimeInMillis(holder.getTime() * 1000L);
        int minute = calendar.get(Calendar.MINUTE);
        if (currentMinute != minute) {

            // With a location, saving waits for classification; a still-pending completedHolder is
            // replaced.
            if (location != null) {
                completedHolder = currentHolder;
                onMinuteEnded(holder);

            } else {
                // no location: save the finished minute right away
                ArrayList<ExtendedUpdateDataHolder> holders = new ArrayList<>(1);
                holders.add(currentHolder);
                saveHolders(holders);
            }

            currentHolder = null;
        }
        if (GeneralPreferences.canUsePressure()) {
            if (location != null) {
                SyncService2.uploadLocation(location);
            }
        }

        broadcast.putExtra("com.lorlavia.app.ble.uart.EXTRA_DATA", (Parcelable) holder);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        NotificationHelper.notifyAirQuality(holder);

        long lastStatUploadTime = GeneralPreferences.getLatestUploadStatTime();
        long curTime = System.currentTimeMillis();
        // Global map upload when the last one is at least 3600000 ms old; the ADC statistic every
        // 43200000 ms (12 hours).
        if (curTime - GeneralPreferences.getLatestUploadTime() >= 3600000 && GeneralPreferences.isContributeGlobalMap()) {
            CommandService.execute(new SyncCommand(), null);
        }
        if (curTime - lastStatUploadTime >= 12 * 3600 * 1000 && GeneralPreferences.isSendStat()) {
            // An ADC of 0 counts as unset and takes the last stored value.
            if (holder.getADC() == 0) {  // not set yet
                holder.setADC(GeneralPreferences.getLastAdc());
            }
            CommandService.execute(new AdcCommand(holder), null);
        }
        updateState();
    }

    @Override
    public void onStatusCode(int status) {
        final Intent broadcast = new Intent("com.lorlavia.app.ble.uart.BROADCAST_LORLAVIA_HISTORY");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", getDevice());
        broadcast.putExtra("com.lorlavia.app.ble.uart.EXTRA_DATA", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        if (status == 100) {
            AppLog.logDebug(128, "AQI onHistoryReceived");
            maybeFetchAqi();
        }
    }

    @Override
    public void onDeviceAppeared(BluetoothDevice device) {
        super.onDeviceAppeared(device);
    }

    @Override
    protected BleConnection getConnection() {
        return syncHelper;
    }

    @Override
    protected void onConnectionReady() {

    }

    @Override
    protected void onConnectionLost() {

    }

    @Override
    public void onDataReceived(BluetoothDevice device, byte[] data) {
        // Protocol packets are consumed; anything else is rebroadcast raw as RX data.
        boolean handled = handlePacket(data);
        if (!handled) {
            final Intent broadcast = new Intent("com.lorlavia.app.ble.uart.BROADCAST_UART_RX");
            broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", getDevice());
            broadcast.putExtra("com.lorlavia.app.ble.uart.EXTRA_DATA", data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    @Override
    protected GattManager<UartListener> createGattManager() {
        // The manager is kept in uartManager, which SyncHelper's send and data methods use.
        return uartManager = new UartSensorManager(this);
    }

    /**
     * Order matters. While a firmware update service runs, setup stops after handing over, so no
     * managers or sensor are set up. Without a stored device address the service stops before the
     * pressure sensor is registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        updateState();
        if (FirmwareUpdateFragment.isDfuServiceRunning()) {
            handleDfuRunning();
            return;
        }
        initManagers();
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        initNotifications();
        alarmManager.cancel(alarmIntent);
        if (TextUtils.isEmpty(GeneralPreferences.getDeviceMac())) {
            stopSelf();
            return;
        }
        sensorManager = PressureUtils.registerPressureSensor(this);
        maybeFetchAqi();
    }

    protected abstract void initNotifications();

    protected abstract void initManagers();

    @Override
    protected boolean hasPendingWork() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PressureUtils.unregisterPressureSensor(sensorManager, this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Phone pressure is taken only when the device hardware is unsupported and the phone
        // sensor is present and enabled, at most once per 3000 ms.
        if (!GeneralPreferences.isHwSupported() && GeneralPreferences.isHasPhonePressureSensor() && GeneralPreferences.isUsePhonePressureSensor()
                && System.currentTimeMillis() - lastSensorTime > 3000) {
            lastSensorTime = System.currentTimeMillis();
            phonePressure = event.values[0];
            PressureUtils.updatePressureNotifications(phonePressure);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public boolean shouldAutoConnect(BluetoothDevice device) {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action disconnects and returns START_NOT_STICKY so the system does not restart
        // the service.
        if (intent != null && TextUtils.equals(intent.getAction(), "com.lorlavia.app.ACTION_STOP_SERVICE")) {
            syncHelper.disconnect();
            stopSelf();
            return START_NOT_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    protected void connectIfNeeded() {
        // Connects only when not already connected, so repeated calls do not open a second
        // connection.
        if (!syncHelper.isConnected()) {
            syncHelper.connect();
        }
    }

    @Override
    public void onDeviceLinkLoss(BluetoothDevice device) {
        super.onDeviceLinkLoss(device);
    }


}
