package com.lorlavia.app.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.firebase.messaging.RemoteMessage;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.commands.CommandServiceFixture;
import com.lorlavia.app.service.MyFcmListenerService;
import com.lorlavia.app.service.SyncService;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.utils.WorkScheduler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ScheduledWorkTest {
    @Rule public CommandServiceFixture fixture = new CommandServiceFixture();
    private static final String SYNC_TAG = "com.lorlavia.app.service.JOB_FIND_DEVICE_RECURRENT";
    private static final String REMINDER_TAG = "com.lorlavia.app.service.JOB_DAYS_REMINDER";

    private static List<WorkInfo> pending(String tag) throws Exception {
        List<WorkInfo> live = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(TheApp.getAppContext()).getWorkInfosByTag(tag).get()) {
            if (!info.getState().isFinished()) live.add(info);
        }
        return live;
    }

    /** Runs the work the app scheduled under this tag, as WorkManager would: its worker class and input, built by work-testing. */
    private static ListenableWorker.Result runScheduled(String tag) throws Exception {
        Context app = TheApp.getAppContext();
        WorkInfo info = pending(tag).get(0);
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(() -> // Room refuses the main thread
                WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get();
        ListenableWorker worker = TestListenableWorkerBuilder.from(app, Class.forName(spec.workerClassName).asSubclass(ListenableWorker.class))
                .setId(info.getId()).setInputData(spec.input).setTags(new ArrayList<>(info.getTags())).build();
        return worker.startWork().get();
    }

    @Test
    public void periodicSyncIsKeptOnceAndTurnedOffByAZeroSyncTime() throws Exception {
        GeneralPreferences.setSyncTime(900);
        WorkScheduler.scheduleJob();
        WorkScheduler.scheduleJob();
        assertEquals(1, pending(SYNC_TAG).size());

        GeneralPreferences.setSyncTime(0);
        WorkScheduler.scheduleJob();
        assertEquals(0, pending(SYNC_TAG).size());
    }

    @Test
    public void syncWorkerStartsTheRecurrentDeviceSearch() throws Exception {
        Application app = (Application) TheApp.getAppContext();
        GeneralPreferences.setSyncTime(900);
        WorkScheduler.scheduleJob();
        assertEquals(ListenableWorker.Result.success(), runScheduled(SYNC_TAG));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals(SYNC_TAG, started.getAction());
    }

    @Test
    public void reminderShowsItsNotificationOpeningMainAndSchedulesTheNextOnce() throws Exception {
        ShadowNotificationManager notifications = PushNotificationTest.postedNotifications();
        WorkScheduler.scheduleReminderJob(3);
        List<WorkInfo> first = pending(REMINDER_TAG);
        assertEquals(1, first.size());

        runScheduled(REMINDER_TAG);

        Notification n = notifications.getNotification(295);
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        Intent main = tap[tap.length - 1];
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("com.lorlavia.app.ui.ACTION_REMINDER", main.getAction());
        assertEquals(3, main.getIntExtra("days", 0));
        // The three-day reminder replaced itself with the follow-up one.
        List<WorkInfo> next = pending(REMINDER_TAG);
        assertEquals(1, next.size());
        assertNotEquals(first.get(0).getId(), next.get(0).getId());

        // The follow-up run (days 2) schedules nothing more.
        runScheduled(REMINDER_TAG);
        assertEquals(next.get(0).getId(), pending(REMINDER_TAG).get(0).getId());
    }

    @Test
    public void pushWithAnImageShowsItsNotificationOnceTheWorkerFetchedIt() throws Exception {
        ShadowNotificationManager notifications = PushNotificationTest.postedNotifications();
        Bundle data = new Bundle();
        data.putString("title", "Air alert");
        data.putString("message", "Ozone is high today");
        data.putString("url", "https://example.org/ozone");
        data.putString("image_url", fixture.serveImage("ozone.png", 8, 4));
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        assertEquals(0, notifications.size());

        assertEquals(ListenableWorker.Result.success(), runScheduled("com.lorlavia.app.service.GetBitmapWorker"));
        Notification n = notifications.getNotification(289);
        assertEquals("Ozone is high today", n.extras.getString(NotificationCompat.EXTRA_TEXT));
        Bitmap picture = (Bitmap) n.extras.getParcelable(NotificationCompat.EXTRA_PICTURE);
        assertEquals(8, picture.getWidth());
        assertEquals("https://example.org/ozone", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
    }
}
