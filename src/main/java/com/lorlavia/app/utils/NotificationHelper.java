/*
 * Builds and posts the app's sensor, weather, reminder and support notifications, plus the ongoing
 * notification of the connection service, all through one NotificationManager fetched when the
 * class loads. notifyAirQuality checks a reading against thresholds and once-per-episode markers
 * kept in GeneralPreferences, then calls the show methods. Those methods create their channel
 * (showAqiNotification relies on notifyAirQuality for this), build a NotificationCompat
 * notification whose tap opens MainActivity, and post it under a fixed id, so a newer notification
 * of one kind replaces the older one. The AQI, humidity and VOC paths also send their value as a
 * local "BaseActivtiy" broadcast and draw it into a 38dp badge used as the large icon. The
 * connection notification reuses one static builder across calls and is handed to
 * Service.startForeground.
 */
package com.lorlavia.app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.ble.uart.LorlaviaUARTService;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.ble.AqiCalculator;
import com.lorlavia.ble.UpdateDataHolder;

public class NotificationHelper {

    /**
     * Fetched once when the class loads, so TheApp.getAppContext() must already return a context before any
     * method here is first called.
     */
    private static NotificationManager notificationManager = (NotificationManager) TheApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Created lazily by the first showConnectionNotification call and kept for later calls, so an
     * action added on one call stays on the notification until a call with clearActions set
     * removes it.
     */
    private static NotificationCompat.Builder notificationBuilder;

    /**
     * Removes all of the app's shown notifications, unlike cancelDataNotifications, which removes
     * only the sensor ones.
     */
    public static void cancelAll() {
        notificationManager.cancelAll();
    }

    /**
     * These are the ids posted by showAqiNotification (290), showBatteryLowNotification (291),
     * showVocNotification (293) and showHumidityNotification (294); weather (292), reminder (295)
     * and support (289) notifications are left alone.
     */
    public static void cancelDataNotifications() {
        notificationManager.cancel(290);
        notificationManager.cancel(294);
        notificationManager.cancel(293);
        notificationManager.cancel(291);
    }

    /**
     * Creates channel for notifications (for Android 8.0 and higher)
     */
    private static void createChannel(String channelId) {
        // Channels exist only from API 26, and a created channel keeps the importance it was first
        // given, so this builds one only when it is missing; changing the settings below does not
        // alter a channel a device already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null &&
                notificationManager.getNotificationChannel(channelId) == null) {
            //channel does not exist yet
            NotificationChannel channel = null;
            // An id other than the three cases leaves channel null, so nothing is created.
            switch (channelId) {
                case "lorlavia-notifications":
                    channel = new NotificationChannel(channelId,
                            TheApp.getAppContext().getString(R.string.channel_name_notifications),
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(TheApp.getAppContext().getString(R.string.channel_name_notifications_desc));
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    break;

                case "lorlavia-support":
                    channel = new NotificationChannel(channelId,
                            TheApp.getAppContext().getString(R.string.channel_name_support),
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(TheApp.getAppContext().getString(R.string.channel_name_support_desc));
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    break;

                case "lorlavia-connection":
                    channel = new NotificationChannel(channelId,
                            TheApp.getAppContext().getString(R.string.channel_name_connection),
                            NotificationManager.IMPORTANCE_LOW);
                    channel.setDescription(TheApp.getAppContext().getString(R.string.channel_name_connection_desc));
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    break;
            }

            if (channel != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Notify user about AQI level, humidity and low battery
     *
     * @param data Current AQI details
     */
    public static void notifyAirQuality(UpdateDataHolder data) {
        // Needed here because showAqiNotification posts to this channel without creating it.
        createChannel("lorlavia-notifications");
        if (data != null) {
            int currentAqi = AqiCalculator.calculateAqs(data);
            final float humidity = AqiUtils.applyHumidityOffset(data.getHumidity());
            //notify only if not calibrating
            if (!data.isCalibrating() && GeneralPreferences.isAqsWarningDue() &&
                    GeneralPreferences.isAqsNotificationEnabled()) {
                // A warning fires only when currentAqi is below the user's threshold and no
                // warning is pending (last warning is -1); a reading at or above the threshold
                // resets the marker to -1 and re-arms it. Example with threshold 50 and the due
                // and enabled checks passing: readings 60, 40, 35, 55, 45 notify at 40, skip 35,
                // reset at 55 and notify again at 45.
                if (currentAqi < GeneralPreferences.getAqsNotificationValue()) {
                    if (GeneralPreferences.getLastAqsWarning() == -1) {
                        GeneralPreferences.setLastAqsWarning(currentAqi);
                        GeneralPreferences.setLastAqsWarningTs(System.currentTimeMillis());
                        showAqiNotification(currentAqi);
                    }
                } else {
                    GeneralPreferences.setLastAqsWarning(-1);
                }
            }

            //notify only if not calibrating and not charging
            if (!data.isCalibrating() && !data.isCharging() && !data.isChargingTimeout() && GeneralPreferences.isHumWarningDue() &&
                    GeneralPreferences.isHumNotificationEnabled()) {
                final int humidityThreshold = GeneralPreferences.getHumNotificationValue();
                if (humidity < humidityThreshold) {
                    if (GeneralPreferences.getLastHumWarning() == -1) {
                        // The value is stored truncated toward zero (29.7 becomes 29); the check
                        // above only compares it with -1.
                        GeneralPreferences.setLastHumWarning((int) humidity);
                        GeneralPreferences.setLastHumWarningTs(System.currentTimeMillis());
                        // The notification text and badge show the threshold, not the measured
                        // humidity.
                        showHumidityNotification(humidityThreshold);
                    }
                } else {
                    GeneralPreferences.setLastHumWarning(-1);
                }
            }
        }

        //notify if battery value is low
        if (data == null) return;
        int count;
        // A low reading is 10 or less when isHwAboveTwo is true, and exactly 1 otherwise.
        if ((GeneralPreferences.isHwAboveTwo() && data.getBattery() <= 10) || (!GeneralPreferences.isHwAboveTwo() && data.getBattery() == 1)) {
            count = GeneralPreferences.getBatteryCount();
            // The counter grows with each low reading across calls, and any normal reading resets
            // it to 0, so ten consecutive low readings are needed. Example: nine low readings then
            // a normal one leave count 0. Ten in a row reach count 10 and notify, if VOC is
            // positive and the device is not charging. Otherwise the count keeps climbing and the
            // notification fires on the first later low reading that meets those conditions.
            count++;
            GeneralPreferences.setBatteryCount(count);
            if (!GeneralPreferences.isBatteryNotified() && data.getVOC() > 0 && !data.isCharging() && count >= 10) {
                showBatteryLowNotification();
                GeneralPreferences.setBatteryCount(0);
                // The notified flag blocks repeats while readings stay low, although the counter
                // keeps rising; only a normal reading clears it.
                GeneralPreferences.setBatteryNotified(true);
            }
        } else {
            // One normal reading clears both the counter and the notified flag, re-arming the
            // battery warning.
            GeneralPreferences.setBatteryCount(0);
            GeneralPreferences.setBatteryNotified(false);
        }
    }

    /**
     * Shows aqi notification
     */
    private static void showAqiNotification(int aqi) {
        // Posts to the channel without creating it, so a caller must create it first, as
        // notifyAirQuality does. A value of 15 or less uses the hazard text instead of the
        // threshold text: aqi 12 gets the hazard text, and aqi 40 with threshold 50 gets the
        // threshold text.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(TheApp.getAppContext(), "lorlavia-notifications")
                .setSmallIcon(R.drawable.ic_stat_atmo_icon)
                .setContentTitle(TheApp.getAppContext().getString(R.string.app_name).toUpperCase())
                .setContentText((aqi <= 15) ? TheApp.getAppContext().getString(R.string.label_notify_hazard_title) :
                        TheApp.getAppContext().getString(R.string.label_notify_title, GeneralPreferences.getAqsNotificationValue()));

        Intent intent = new Intent("BaseActivtiy");
        // Sent under the key notification_data as an int; showVocNotification uses the same key
        // with a float.
        intent.putExtra("notification_data", aqi);
        LocalBroadcastManager.getInstance(TheApp.getAppContext()).sendBroadcast(intent);

        mBuilder.setAutoCancel(true);
        // -1 is NotificationCompat.PRIORITY_LOW, which matters only before Android 8.0; from then
        // on the channel's importance decides.
        mBuilder.setPriority(-1);
        // The view is rendered off screen. It is inflated with no parent, measured and laid out at
        // exactly 38dp square, its background tinted with the AQI colour, and then drawn into a
        // bitmap of the same pixel size that becomes the large icon.
        TextView textView = (TextView) LayoutInflater.from(TheApp.getAppContext()).inflate(R.layout.icon_notify, null);
        textView.setText(String.valueOf(aqi));
        int dim38 = DisplayUtils.dpToPx(38);
        textView.measure(View.MeasureSpec.makeMeasureSpec(dim38, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dim38, View.MeasureSpec.EXACTLY));
        textView.layout(0, 0, dim38, dim38);
        textView.getBackground().setColorFilter(AirQualityUtils.getAqiColorById(aqi), PorterDuff.Mode.SRC_ATOP);
        Bitmap returnedBitmap = Bitmap.createBitmap(dim38, dim38, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        textView.draw(canvas);
        mBuilder.setLargeIcon(returnedBitmap);

        // The parent stack puts MainActivity's declared parents beneath it for Back navigation,
        // and the action string sets this intent apart from those of the other notifications.
        Intent resultIntent = new Intent(TheApp.getAppContext(), MainActivity.class);
        resultIntent.setAction("com.lorlavia.app.utils.ACTION_AQS_NOTIFICATION");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(TheApp.getAppContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 is shared with the humidity, battery, reminder, VOC and weather
        // notifications. PendingIntents are matched by action and component, not by extras, so
        // with FLAG_UPDATE_CURRENT, intents that share both resolve to one PendingIntent with the
        // newest extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        // The fixed id 290 makes each AQI notification replace the previous one.
        notificationManager.notify(290, mBuilder.build());
    }

    /**
     * Shows humidity notification
     */
    public static void showHumidityNotification(int currentHumidity) {
        // Creates the channel itself, since this method is public and can be called without
        // notifyAirQuality.
        createChannel("lorlavia-notifications");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(TheApp.getAppContext(), "lorlavia-notifications")
                .setSmallIcon(R.drawable.ic_stat_atmo_icon)
                .setContentTitle(TheApp.getAppContext().getString(R.string.app_name).toUpperCase())
                .setContentText(TheApp.getAppContext().getString(R.string.label_notify_hum_title, currentHumidity));

        Intent intent = new Intent("BaseActivtiy");
        // A separate key from the AQI broadcast lets a receiver tell the two values apart.
        intent.putExtra("notification_data_hum", currentHumidity);
        LocalBroadcastManager.getInstance(TheApp.getAppContext()).sendBroadcast(intent);

        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(-1);
        TextView textView = (TextView) LayoutInflater.from(TheApp.getAppContext()).inflate(R.layout.icon_notify, null);
        textView.setText(String.valueOf(currentHumidity));
        int dim38 = DisplayUtils.dpToPx(38);
        textView.measure(View.MeasureSpec.makeMeasureSpec(dim38, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dim38, View.MeasureSpec.EXACTLY));
        textView.layout(0, 0, dim38, dim38);
        // The badge colour comes from the same AQI colour lookup, with the humidity threshold
        // passed as the value.
        textView.getBackground().setColorFilter(AirQualityUtils.getAqiColorById(currentHumidity), PorterDuff.Mode.SRC_ATOP);
        Bitmap returnedBitmap = Bitmap.createBitmap(dim38, dim38, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        textView.draw(canvas);
        mBuilder.setLargeIcon(returnedBitmap);

        Intent resultIntent = new Intent(TheApp.getAppContext(), MainActivity.class);
        resultIntent.setAction("com.lorlavia.app.utils.ACTION_HUM_NOTIFICATION");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(TheApp.getAppContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(294, mBuilder.build());
    }

    /**
     * Shows battery low
     */
    public static void showBatteryLowNotification() {
        createChannel("lorlavia-notifications");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(TheApp.getAppContext(), "lorlavia-notifications")
                .setSmallIcon(android.R.drawable.ic_lock_idle_low_battery)
                .setContentTitle(TheApp.getAppContext().getString(R.string.app_name).toUpperCase())
                .setContentText(TheApp.getAppContext().getString(R.string.label_no_battery));

        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(-1);

        // This intent has no action, so it matches the weather and connection intents by component
        // alone.
        Intent resultIntent = new Intent(TheApp.getAppContext(), MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(TheApp.getAppContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(291, mBuilder.build());
    }

    /**
     * Shows nothing unless title, message and url are all non-empty; the url travels to
     * MainActivity as an extra.
     */
    public static void showSupportNotification(String title, String message, String url, Bitmap image) {
        //in case of empty title, message or url - show nothing
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message) || TextUtils.isEmpty(url)) {
            return;
        }

        createChannel("lorlavia-support");

        Intent resultIntent = new Intent(TheApp.getAppContext(), MainActivity.class);
        resultIntent.putExtra("url", url);

        // Request code 289 differs from the 0 used elsewhere, so this PendingIntent and its url
        // extra are not merged with the other MainActivity PendingIntents. It opens MainActivity
        // directly, without a parent stack.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(TheApp.getAppContext(), 289,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(TheApp.getAppContext(), "lorlavia-support")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_atmo_icon)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        // Without an image the notification shows only its title and message.
        if (image != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
        }

        Notification notification = builder.build();

        notificationManager.notify(289, notification);
    }

    public static void showReminderNotification(int day) {
        // The analytics event is logged before building. The text comes from one fixed string, and
        // day reaches only the analytics event and the days extra.
        AnalyticsEvents.logReminderShow(day);
        createChannel("lorlavia-notifications");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(TheApp.getAppContext(), "lorlavia-notifications")
                .setSmallIcon(R.drawable.ic_stat_atmo_icon)  // notification icon
                .setLargeIcon(BitmapFactory.decodeResource(TheApp.getAppContext().getResources(),
                        R.drawable.app_icon_round))
                .setContentTitle(TheApp.getAppContext().getString(R.string.app_name).toUpperCase()) // title for notification
                .setContentText(TheApp.getAppContext().getString(R.string.label_reminder_check_air_3days));

        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(-1);

        Intent resultIntent = new Intent(TheApp.getAppContext(), MainActivity.class);
        resultIntent.setAction("com.lorlavia.app.ui.ACTION_REMINDER");
        // Extras do not separate PendingIntents, so with FLAG_UPDATE_CURRENT a newer reminder
        // replaces the days value of an earlier one that is still shown.
        resultIntent.putExtra("days", day);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(TheApp.getAppContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(295, mBuilder.build());
    }

    /**
     * Shows Voc value notification
     *
     * @param ratio   current voc ratio
     * @param voc voc value
     */
    public static void showVocNotification(float ratio, float voc) {
        createChannel("lorlavia-notifications");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(TheApp.getAppContext(), "lorlavia-notifications")
                .setSmallIcon(R.drawable.ic_stat_atmo_icon)
                .setContentTitle(TheApp.getAppContext().getString(R.string.app_name).toUpperCase())
                .setContentText(TheApp.getAppContext().getString(R.string.label_notify_voc_title, voc));

        Intent intent = new Intent("BaseActivtiy");
        // Same key as the AQI broadcast, but carrying a float ratio.
        intent.putExtra("notification_data", ratio);
        LocalBroadcastManager.getInstance(TheApp.getAppContext()).sendBroadcast(intent);

        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(-1);
        TextView textView = (TextView) LayoutInflater.from(TheApp.getAppContext()).inflate(R.layout.icon_notify, null);
        // String.valueOf on a float prints at least one decimal, so a ratio of 2 appears as 2.0.
        textView.setText(String.valueOf(ratio));
        int dim38 = DisplayUtils.dpToPx(38);
        textView.measure(View.MeasureSpec.makeMeasureSpec(dim38, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dim38, View.MeasureSpec.EXACTLY));
        textView.layout(0, 0, dim38, dim38);
        // The colour comes from the score that AirQualityUtils derives from ratio, not from the
        // voc value shown in the text.
        textView.getBackground().setColorFilter(AirQualityUtils.getAqiColorById(AirQualityUtils.getScoreFromRatio(ratio)), PorterDuff.Mode.SRC_ATOP);
        Bitmap returnedBitmap = Bitmap.createBitmap(dim38, dim38, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        textView.draw(canvas);
        mBuilder.setLargeIcon(returnedBitmap);

        Intent resultIntent = new Intent(TheApp.getAppContext(), MainActivity.class);
        resultIntent.setAction("com.lorlavia.app.utils.ACTION_NOTIFICATION");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(TheApp.getAppContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        // Fixed id 293 makes each VOC notification replace the previous one.
        notificationManager.notify(293, mBuilder.build());
    }

    /**
     * Shows weather notification
     */
    public static void showWeatherNotification(int imageResId, String text) {
        createChannel("lorlavia-notifications");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(TheApp.getAppContext(), "lorlavia-notifications")
                .setSmallIcon(imageResId)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentTitle(TheApp.getAppContext().getString(R.string.app_name).toUpperCase())
                .setContentText(text);

        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(-1);

        Intent resultIntent = new Intent(TheApp.getAppContext(), MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(TheApp.getAppContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        // Fixed id 292 makes each weather notice replace the previous one.
        notificationManager.notify(292, mBuilder.build());
    }

    /**
     * startForeground with Notification
     */
    public static void startForegroundConnection(Service context, String msg) {
        // Passes no data, no progress bar, and keeps actions, so the stop action is added on the
        // first call.
        showConnectionNotification(context, msg, null, false, 0, false);
    }

    /**
     * Shows a persistent foreground notification for the connection service
     *  @param context                  service instance
     * @param msg                      text message
     * @param data                     update data holder witch will be perceived from notification on tap
     */
    public static void showConnectionNotification(Service context, String msg, UpdateDataHolder data, boolean determinate, int progress, boolean clearActions) {
        createChannel("lorlavia-connection");
        Intent atmoBleIntent = new Intent(TheApp.getAppContext(), MainActivity.class);
        // data may be null, as startForegroundConnection passes. A non-null holder must be
        // Parcelable, or the cast throws ClassCastException.
        atmoBleIntent.putExtra("com.lorlavia.app.utils.EXTRA_NOTIFICATION_HOLDER", (Parcelable) data);

        // FLAG_UPDATE_CURRENT swaps the newest holder extra into this PendingIntent on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(TheApp.getAppContext(), 0,
                atmoBleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = TheApp.getAppContext().getResources().getString(R.string.label_notification_stop);
        Intent destroyServiceIntent = new Intent(TheApp.getAppContext(), LorlaviaUARTService.class);
        destroyServiceIntent.setAction("com.lorlavia.app.ACTION_STOP_SERVICE");
        // Request code 512 keeps this service PendingIntent apart from the activity ones.
        PendingIntent destroyServicePendingIntent =
                PendingIntent.getService(TheApp.getAppContext(), 512, destroyServiceIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // The stop action carries no icon, only its title, and starts LorlaviaUARTService with the
        // stop action string.
        NotificationCompat.Action action =
                new NotificationCompat.Action.Builder(0, title,
                        destroyServicePendingIntent).build();

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(TheApp.getAppContext(), "lorlavia-connection");
        }

        notificationBuilder
                .setContentTitle(TheApp.getAppContext().getText(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setProgress(determinate ? 100 : 0,
                        progress, false)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_atmo_icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (!clearActions) {
            // mActions is the builder's public action list. Checking its size stops repeated calls
            // on the shared builder from stacking duplicate stop actions, while clearActions
            // empties it until a later call without that flag adds the action back.
            if (notificationBuilder.mActions.size() == 0) {
                notificationBuilder.addAction(action);
            }
        } else {
            notificationBuilder.mActions.clear();
        }
        Notification notification = notificationBuilder.build();
        // Calling startForeground again with the same id 18 updates the shown notification instead
        // of adding another.
        context.startForeground(18, notification);
    }

    /**
     * Start UART foreground service with notification
     */
    public static void startForegroundConnectionWithActions(Service context, String msg, boolean clearActions) {
        // Like startForegroundConnection, but the caller can remove the stop action.
        showConnectionNotification(context, msg, null, false, 0, clearActions);
    }
}
