/*
 * Test fixture (not app code): runs commands the way the app does. CommandRunner and
 * CommandService.submit start CommandService with an intent; Robolectric records started services
 * instead of running them, so this hands each recorded CommandService intent to one CommandService
 * built through Robolectric's ServiceController (its own handler thread runs the command) and idles
 * the main looper until the DetachableCommandResultReceiver reports. Robolectric's ResultReceiver
 * shadow calls onReceiveResult on the sending (command) thread, ignoring the receiver's handler; as
 * on a device, each result is handed on to the main looper instead. It also starts the
 * BackendServer stand-in on 127.0.0.1 and points ApiRequest.serverUrl at it.
 */
package com.lorlavia.app.commands;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.request.ApiRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.utils.DetachableCommandResultReceiver;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.stubs.server.BackendServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public class CommandServiceFixture extends ExternalResource {
    public BackendServer server;
    private ServiceController<CommandService> controller;
    private int startId;

    /** What the receiver reported for one command. */
    public static class Outcome implements DetachableCommandResultReceiver.ResultListener {
        public String id;
        public Object value;
        public ExceptionWithErrorCode error;
        public boolean done;
        public boolean failed;

        @Override public void onProgress(String commandId) {
        }

        @Override public void onSuccess(String commandId, Object value) {
            id = commandId;
            this.value = value;
            done = true;
        }

        @Override public void onCommandError(String commandId, ExceptionWithErrorCode exception, CommandResult<?> result) {
            id = commandId;
            error = exception;
            failed = true;
            done = true;
        }
    }

    @Override protected void before() throws Throwable {
        server = BackendServer.start(0);
        ApiRequest.serverUrl = "http://127.0.0.1:" + server.getPort();
    }

    @Override protected void after() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
        ApiRequest.serverUrl = System.getProperty("lorlavia.server.url");
        FirebaseAuth.getInstance().signOut();
    }

    /** Two located readings of the device in the history, then SyncCommand uploads them. */
    public void syncHistory(String mac, double lat, double lon) {
        GeneralPreferences.setDeviceMac(mac);
        GeneralPreferences.setCurrentHwVer(4);
        GeneralPreferences.setContributeGlobalMap(true);
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 2; i++) {
            ExtendedUpdateDataHolder h = new ExtendedUpdateDataHolder(100 + 50 * i, 21.5f, 40, now - 600 + 300 * i, 1000f, 5, 12 + i, 20);
            h.setPmOn(true);
            h.setLat(lat);
            h.setLon(lon);
            HistoryStore.insertHolderAtLocation(h, null);
        }
        Outcome sync = run(r -> CommandService.execute(new SyncCommand(), r));
        assertTrue(String.valueOf(sync.error), !sync.failed);
    }

    /** News items 1..count on the server stand-in, titled "News <id>". */
    public void addNews(int count) {
        for (int id = 1; id <= count; id++) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("title", "News " + id);
            item.addProperty("date_start", 1000 + id);
            server.addNews(item);
        }
    }

    /** A blank PNG of the given size served by the server stand-in as a file; returns its URL. */
    public String serveImage(String name, int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.addFile(name, png.toByteArray());
        return "http://127.0.0.1:" + server.getPort() + "/mf.sensorhub.example/fw/" + name;
    }

    /** Runs one command through the given CommandRunner/CommandService call and waits for its outcome. */
    public Outcome run(Function<ResultReceiver, String> submit) {
        Outcome outcome = new Outcome();
        DetachableCommandResultReceiver receiver = new DetachableCommandResultReceiver(RuntimeEnvironment.getApplication(),
                CommandService.class, new Handler(Looper.getMainLooper()));
        receiver.attach(outcome);
        String id = submit.apply(receiver);
        await(outcome);
        assertTrue(id.equals(outcome.id));
        return outcome;
    }

    /** Hands started CommandService intents to the service and idles the main looper until done. */
    public void await(Outcome outcome) {
        await(() -> outcome.done);
    }

    public void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            deliverStartedCommands();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("no result from CommandService", done.getAsBoolean());
    }

    private static ResultReceiver onMainLooper(ResultReceiver receiver) {
        Handler main = new Handler(Looper.getMainLooper());
        return new ResultReceiver(null) {
            @Override protected void onReceiveResult(int code, android.os.Bundle data) {
                main.post(() -> receiver.send(code, data));
            }
        };
    }

    public void deliverStartedCommands() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !CommandService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            ResultReceiver receiver = intent.getParcelableExtra("extra.COMMAND_STATUS_RECEIVER");
            if (receiver != null) {
                intent.putExtra("extra.COMMAND_STATUS_RECEIVER", onMainLooper(receiver));
            }
            if (controller == null) {
                controller = Robolectric.buildService(CommandService.class, intent).create();
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }
}
