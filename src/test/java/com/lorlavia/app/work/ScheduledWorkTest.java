package com.lorlavia.app.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Application;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.service.ReminderWorker;
import com.lorlavia.app.service.SyncService;
import com.lorlavia.app.service.SyncWorker;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.utils.WorkScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScheduledWorkTest {
    private static final String SYNC_TAG = "com.lorlavia.app.service.JOB_FIND_DEVICE_RECURRENT";
    private static final String REMINDER_TAG = "com.lorlavia.app.service.JOB_DAYS_REMINDER";

    private static List<WorkInfo> pending(String tag) throws Exception {
        List<WorkInfo> live = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(TheApp.getAppContext()).getWorkInfosByTag(tag).get()) {
            if (!info.getState().isFinished()) live.add(info);
        }
        return live;
    }

    /** The parameters WorkManager hands a worker; only the input data is read by doWork. */
    private static WorkerParameters params(Data input) {
        return new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
    }

    @Test
    public void periodicSyncIsKeptOnceAndTurnedOffByAZeroSyncTime() throws Exception {
        GeneralPreferences.setSyncTime(900);
        WorkScheduler.scheduleJob2();
        WorkScheduler.scheduleJob2();
        assertEquals(1, pending(SYNC_TAG).size());

        GeneralPreferences.setSyncTime(0);
        WorkScheduler.scheduleJob2();
        assertEquals(0, pending(SYNC_TAG).size());
    }

    @Test
    public void syncWorkerStartsTheRecurrentDeviceSearch() {
        Application app = (Application) TheApp.getAppContext();
        ListenableWorker.Result result = new SyncWorker(app, params(Data.EMPTY)).doWork();
        assertEquals(ListenableWorker.Result.success(), result);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals(SYNC_TAG, started.getAction());
    }

    @Test
    public void reminderShowsItsNotificationOpeningMainAndSchedulesTheNextOnce() throws Exception {
        ShadowNotificationManager notifications = PushNotificationTest.postedNotifications();
        WorkScheduler.scheduleReminderJob2(3);
        List<WorkInfo> first = pending(REMINDER_TAG);
        assertEquals(1, first.size());

        Application app = (Application) TheApp.getAppContext();
        new ReminderWorker(app, params(new Data.Builder().putInt("days", 3).build())).doWork();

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
        new ReminderWorker(app, params(new Data.Builder().putInt("days", 2).build())).doWork();
        assertEquals(next.get(0).getId(), pending(REMINDER_TAG).get(0).getId());
    }
}
