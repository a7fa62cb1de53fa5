package com.lorlavia.app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.app.NotificationCompat;

import com.lorlavia.app.R;
import com.lorlavia.app.ble.uart.LorlaviaUARTService;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.PressureUtils;
import com.lorlavia.app.work.PushNotificationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

/** The alerts the live connection raises: air quality under the warning level, a fast pressure change. */
@RunWith(RobolectricTestRunner.class)
public class AlertNotificationTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLiveReadingUnderTheWarningLevelPostsTheAqsAlertWithItsValueIcon() throws Exception {
        ShadowNotificationManager notifications = PushNotificationTest.postedNotifications();
        new SimulatedSensor();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeneralPreferences.setDeviceMac(SimulatedSensor.MAC);
        GeneralPreferences.setCurrentHwVer(3);
        GeneralPreferences.setContributeGlobalMap(false);
        GeneralPreferences.setSendStat(false);
        GeneralPreferences.setAqsNotificationValue(100);
        Robolectric.buildService(LorlaviaUARTService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        int aqs = GeneralPreferences.getLastAqsWarning();
        Notification n = notifications.getNotification(290);
        assertNotNull(n);
        String expected = aqs <= 15 ? RuntimeEnvironment.getApplication().getString(R.string.label_notify_hazard_title)
                : RuntimeEnvironment.getApplication().getString(R.string.label_notify_title, 100);
        assertEquals(expected, n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        // the icon is the value on a disc in the colour of its level
        Bitmap icon = ((BitmapDrawable) n.getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication())).getBitmap();
        assertEquals(AirQualityUtils.getAqiColorById(aqs), icon.getPixel(icon.getWidth() / 2, 2));
    }

    @Test
    public void aFastPressureDropWithinTheHourPostsTheAlertOnlyWhenItIsSwitchedOn() throws Exception {
        ShadowNotificationManager notifications = PushNotificationTest.postedNotifications();
        PressureUtils.updatePressureNotifications(1013f);
        // a minute later, 7 hPa lower
        GeneralPreferences.setPressureSavedTs(0L);
        PressureUtils.updatePressureNotifications(1006f);
        assertNull(notifications.getNotification(292));

        GeneralPreferences.setPressureFastNotice(true);
        GeneralPreferences.setPressureSavedTs(0L);
        PressureUtils.updatePressureNotifications(1006f);
        assertNotNull(notifications.getNotification(292));
    }
}
