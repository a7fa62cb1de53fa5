package com.lorlavia.app.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.data.ConstData;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.data.Firmware;
import com.lorlavia.app.data.NearestData;
import com.lorlavia.app.data.VOCData;
import com.lorlavia.app.data.news.NewsData;
import com.lorlavia.app.data.profile.Profile;
import com.lorlavia.app.data.weather.WeatherResponse;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.StorageContract;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.storage.news.NewsStorage;
import com.lorlavia.stubs.server.BackendServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * Every command runs through CommandRunner / CommandService against the BackendServer stand-in.
 * Image (the native key library) is instrumented so its missing native library does not stop the
 * weather request: its native codec calls then return null, nothing is decoded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.lorlavia.app.utils.Image"})
public class CommandsTest {
    @Rule public CommandServiceFixture fixture = new CommandServiceFixture();

    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private void signIn(String uid) {
        FirebaseAuth.getInstance().signIn(uid, "user@example.org", "Test User", false, uid + ".first");
    }

    /** Two located readings of the current device in the history, then SyncCommand uploads them. */
    private void syncHistory(double lat, double lon) {
        fixture.syncHistory(MAC, lat, lon);
        assertEquals(0, HistoryStore.loadUnsynced().holders.size());
    }

    @Test
    public void syncedReadingsAnswerNearestAndVocCellQueries() {
        syncHistory(52.52, 13.40);

        CommandServiceFixture.Outcome nearest = fixture.run(r -> CommandRunner.requestNearest(52.53, 13.41, r));
        NearestData data = (NearestData) nearest.value;
        assertEquals(13, data.mPm25);
        assertTrue(data.mDistanceKm > 1 && data.mDistanceKm < 2);

        CommandServiceFixture.Outcome cells = fixture.run(r -> CommandRunner.runRectCommandF(52.50, 13.38, 52.54, 13.42, r));
        ArrayList<VOCData> voc = (ArrayList<VOCData>) cells.value;
        assertEquals(1, voc.size());
        assertEquals(125.0, voc.get(0).mAQS, 0.01);
    }

    @Test
    public void syncedReadingsBecomeMapStationsAndWeather() {
        syncHistory(48.85, 2.35);

        CommandServiceFixture.Outcome stations = fixture.run(r -> CommandRunner.runRectCommandG(48.0, 2.0, 49.0, 3.0, r));
        assertTrue(String.valueOf(stations.error), !stations.failed);
        try (Cursor c = TheApp.getAppContext().getContentResolver().query(StorageContract.MapTable.mapUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        GeneralPreferences.setAutoSeaLevel(true);
        CommandServiceFixture.Outcome weather = fixture.run(r -> CommandRunner.requestPollution(48.85, 2.35, r));
        WeatherResponse w = (WeatherResponse) weather.value;
        assertNotNull(String.valueOf(weather.error), w);
        assertEquals(21.5f + 273.15f, GeneralPreferences.getTemperature(), 0.01f);
        assertTrue(GeneralPreferences.getSeaLevelPressure() > 1000f);
        // the place's elevation stays stored when its weather is fetched again
        float elevation = GeneralPreferences.getElevation();
        assertTrue(elevation > 0);
        fixture.run(r -> CommandRunner.requestPollution(48.85, 2.35, r));
        assertEquals(elevation, GeneralPreferences.getElevation(), 0f);
    }

    @Test
    public void syncWithinAnHourOfTheLastUploadSendsNothing() {
        syncHistory(40.0, -3.7);
        ExtendedUpdateDataHolder later = new ExtendedUpdateDataHolder(90, 20f, 45, System.currentTimeMillis() / 1000, 1000f);
        later.setLat(40.0);
        later.setLon(-3.7);
        HistoryStore.insertHolderAtLocation(later, null);

        CommandServiceFixture.Outcome sync = fixture.run(r -> CommandService.execute(new SyncCommand(), r));
        assertTrue(String.valueOf(sync.error), !sync.failed);
        assertEquals(1, HistoryStore.loadUnsynced().holders.size());
    }

    @Test
    public void weatherWithoutReadingsNearbyFallsBackToStandardAtmosphere() {
        GeneralPreferences.setTemperature(300f);
        CommandServiceFixture.Outcome weather = fixture.run(r -> CommandRunner.requestPollution(-33.9, 151.2, r));
        assertNotNull(String.valueOf(weather.error), weather.value);
        assertEquals(288.25f, GeneralPreferences.getTemperature(), 0.001f);
        assertEquals(1013.25f, GeneralPreferences.getSeaLevelPressure(), 0.001f);
        assertEquals(0, GeneralPreferences.getLastWeatherCheckTime());
    }

    @Test
    public void firmwareCheckKeepsTheOfferedUpdate() {
        JsonObject current = new JsonObject();
        current.addProperty("ver", "1.0");
        current.addProperty("ver_int", 10);
        current.addProperty("calibrate", true);
        current.addProperty("color", "white");
        JsonObject next = new JsonObject();
        next.addProperty("ver", "1.1");
        next.addProperty("ver_int", 11);
        next.addProperty("url", "fw-1.1.zip");
        fixture.server.addFirmware("fw10", current);
        fixture.server.addFirmware("fw11", next);
        GeneralPreferences.setDeviceMac(MAC);
        GeneralPreferences.setCurrentFwVer("1.0");

        CommandServiceFixture.Outcome check = fixture.run(r -> CommandRunner.requestFirmwareCheck(r));
        Firmware fw = (Firmware) check.value;
        assertEquals("1.1", fw.mNewFirmware.mVerStr);
        assertEquals("1.1", GeneralPreferences.getNewFirmware().mVerStr);
        assertEquals("white", GeneralPreferences.getNewFirmware().mColor);
        assertTrue(GeneralPreferences.isCanRecalibrate());
    }

    @Test
    public void supportStatsGiveBackTheCalibrationConstant() {
        GeneralPreferences.setDeviceMac(MAC);
        GeneralPreferences.setLastConst(" 1234 ");
        ExtendedUpdateDataHolder holder = new ExtendedUpdateDataHolder(120, 22f, 40, System.currentTimeMillis() / 1000, 1000f);
        CommandServiceFixture.Outcome stats = fixture.run(r -> CommandService.submit(new AdcCommand(holder, "note", true), r));
        assertTrue(String.valueOf(stats.error), !stats.failed);

        CommandServiceFixture.Outcome constant = fixture.run(r -> CommandRunner.runCommandC(r));
        assertEquals("1234", ((ConstData) constant.value).mConst);
    }

    @Test
    public void serverErrorReplyReachesTheReceiverAsCommandError() {
        GeneralPreferences.setDeviceMac(MAC);
        CommandServiceFixture.Outcome constant = fixture.run(r -> CommandRunner.runCommandC(r));
        assertTrue(constant.failed);
        assertEquals(12, constant.error.getCategory());
        assertEquals(BackendServer.ERROR_NOT_FOUND, constant.error.getErrorCode());
    }

    @Test
    public void profileUploadedThenLoadedBySameUser() {
        signIn("user-1");
        GeneralPreferences.putConnectedDevice(MAC, 4, "1.2");
        GeneralPreferences.setUnits(1);
        CommandServiceFixture.Outcome upload = fixture.run(r -> CommandRunner.runCommandN(r));
        assertTrue(String.valueOf(upload.error), !upload.failed);

        GeneralPreferences.setUnits(0);
        CommandServiceFixture.Outcome load = fixture.run(r -> CommandRunner.runCommandK(r));
        Profile profile = (Profile) load.value;
        assertEquals(MAC, profile.getDevices().get(0).getMac());
        assertEquals(MAC, GeneralPreferences.getDeviceMac());
        assertEquals(1, GeneralPreferences.getUnits());
    }

    @Test
    public void feelingIsAcceptedForSignedInUser() {
        signIn("user-2");
        ExtendedUpdateDataHolder holder = new ExtendedUpdateDataHolder(120, 22f, 40, System.currentTimeMillis() / 1000, 1000f);
        CommandServiceFixture.Outcome feel = fixture.run(r -> CommandService.execute(new FirmwareUpdateCommand(2, holder), r));
        assertTrue(String.valueOf(feel.error), !feel.failed);
    }

    @Test
    public void skippedNewsIsNotServedAgain() {
        signIn("user-3");
        fixture.addNews(2);
        CommandServiceFixture.Outcome first = fixture.run(r -> CommandRunner.requestNews(r));
        assertEquals(2, ((ArrayList<NewsData>) first.value).size());

        CommandServiceFixture.Outcome skip = fixture.run(r -> CommandRunner.skipNews(2, r));
        assertTrue(String.valueOf(skip.error), !skip.failed);

        CommandServiceFixture.Outcome second = fixture.run(r -> CommandRunner.requestNews(r));
        ArrayList<NewsData> news = (ArrayList<NewsData>) second.value;
        assertEquals(1, news.size());
        assertEquals(1, news.get(0).mId);
    }
}
