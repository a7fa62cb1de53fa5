package com.lorlavia.app.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.lorlavia.app.service.MyFcmListenerService;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.utils.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /** NotificationHelper keeps the manager it fetched when it was first loaded (maybe by an earlier test's app). */
    public static ShadowNotificationManager postedNotifications() throws Exception {
        Field f = NotificationHelper.class.getDeclaredField("notificationManager");
        f.setAccessible(true);
        NotificationManager manager = (NotificationManager) f.get(null);
        manager.cancelAll();
        return shadowOf(manager);
    }

    private static void receive(Bundle data) {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void dataMessageBecomesSupportNotificationOpeningItsUrl() throws Exception {
        ShadowNotificationManager notifications = postedNotifications();
        Bundle data = new Bundle();
        data.putString("title", "Air alert");
        data.putString("message", "Ozone is high today");
        data.putString("url", "https://example.org/ozone");
        receive(data);

        Notification n = notifications.getNotification(289);
        assertEquals("Air alert", n.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Ozone is high today", n.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals("lorlavia-support", n.getChannelId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://example.org/ozone", tap.getStringExtra("url"));
    }

    @Test
    public void messageWithoutUrlPostsNothing() throws Exception {
        ShadowNotificationManager notifications = postedNotifications();
        Bundle data = new Bundle();
        data.putString("title", "Air alert");
        data.putString("message", "Ozone is high today");
        receive(data);
        assertNull(notifications.getNotification(289));
        assertEquals(0, notifications.size());
    }
}
