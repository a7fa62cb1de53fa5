/*
 * Drives the home dashboard: it builds the widget screen, fills the sensor, weather,
 * recommendation and feeling widgets, and shows one notification card picked from a map of pending
 * notifications. Data comes in three ways: four cursor loaders restarted in onResume, network
 * requests whose tags are matched in onRequestCompleted, and system events such as Bluetooth or
 * location permission changes. Each source adds or removes an entry in pendingNotifications, keyed
 * by notification type, and then calls refreshNotifications, which binds the first type present in
 * ConstNotificationHolder.PRIORITIES order. Skip buttons store a per-type skip time in
 * GeneralPreferences, and later loader passes read it to hide cards or filter readings. Views are
 * looked up in onCreateView and the image loader is created in onActivityCreated, and every bind
 * method relies on both having run.
 */
package com.lorlavia.app.ui.dashboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.aqi.AqiResult;
import com.lorlavia.app.commands.CommandResult;
import com.lorlavia.app.data.ConstNotificationHolder;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.data.FirmwareVersion;
import com.lorlavia.app.data.NearestData;
import com.lorlavia.app.data.news.NewsData;
import com.lorlavia.app.data.news.NewsImage;
import com.lorlavia.app.data.weather.ForecastResponse;
import com.lorlavia.app.data.weather.Sys;
import com.lorlavia.app.data.weather.WeatherMain;
import com.lorlavia.app.data.weather.WeatherResponse;
import com.lorlavia.app.data.weather.Wind;
import com.lorlavia.app.image.ImageLoader2;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.StorageContract;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.storage.news.NewsStorage;
import com.lorlavia.app.ui.BaseActivity;
import com.lorlavia.app.ui.BaseDrawerActivity;
import com.lorlavia.app.ui.HistoryActivity;
import com.lorlavia.app.ui.InfoActivity;
import com.lorlavia.app.ui.MapActivity;
import com.lorlavia.app.ui.dialog.ListDialogFragment;
import com.lorlavia.app.ui.dialog.MessageDialogFragment;
import com.lorlavia.app.ui.lists.WeatherForecastAdapter;
import com.lorlavia.app.ui.view.AqiCircleView;
import com.lorlavia.app.ui.view.CircleView;
import com.lorlavia.app.ui.view.PageIndicatorView;
import com.lorlavia.app.ui.view.PagerTransformer;
import com.lorlavia.app.ui.view.SizeAwareTextView;
import com.lorlavia.app.ui.view.SunProgressView;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.AnalyticsEvents;
import com.lorlavia.app.utils.AqiUtils;
import com.lorlavia.app.utils.AuthHelper;
import com.lorlavia.app.utils.CursorHelper;
import com.lorlavia.app.utils.DisplayUtils;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.Feeling;
import com.lorlavia.app.utils.NotificationType;
import com.lorlavia.app.utils.PressureUtils;
import com.lorlavia.app.utils.WidgetType;
import com.lorlavia.ble.AqiCalculator;
import com.lorlavia.ble.UpdateDataHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Abstract base for the home dashboard built on DashboardFragment, whose inherited fields (value
 * texts, battery views, connectionState, currentUpdate, updateHandler) are filled or used here. It
 * answers loader callbacks for ids 2 to 5 and handles widget taps itself through onClick.
 */
public abstract class HomeFragment extends DashboardFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Tag of the last news request; onRequestCompleted compares it to decide when to redraw the
     * notification card.
     */
    protected String newsRequestKey;
    /**
     * Tag of the last skip-news request, issued from the news card's skip button.
     */
    protected String newsSkipRequestKey;

    /**
     * Created in onActivityCreated, then paused, resumed and released with the fragment; it loads
     * only the news card image.
     */
    private ImageLoader2 imageLoader;
    private ProgressBar weatherLoading;
    private ProgressBar vocLoading;
    private View weatherLoadingBackground;
    private View vocLoadingBackground;
    private RecyclerView weatherForecastList;
    /**
     * Built from the first forecast list that bindWeather sees; later binds reattach this same
     * adapter.
     */
    private WeatherForecastAdapter forecastAdapter;
    private TextView sunriseText;
    private TextView sunsetText;
    private SunProgressView sunProgress;

    private PageIndicatorView pageIndicator;
    private ViewPager recommendPager;
    private TextView feelingStatusText;
    private RadioGroup feelRadioGroup;
    private TextView recommendDescText;
    private TextView weatherDesc;
    private TextView averageAqiText;
    protected View mapWidget;

    /**
     * Tag matched in onRequestCompleted to accept a ForecastResponse.
     */
    private String forecastRequestKey;
    protected String nearestRequestKey;
    /**
     * Latest forecast. onPause clears it, so bindWeather does nothing until a new response
     * arrives.
     */
    protected ForecastResponse forecastResponse;
    /**
     * Nearest-station data. While it is non-null, fetchNearestData sends no new request.
     */
    protected NearestData nearestData;

    /**
     * Last known location used by the nearest and pollution requests. Both fetch methods do
     * nothing while it is null.
     */
    protected Location lastLocation;

    private View notifyWidget;
    private View notifyBackground;
    private View recommendTouchView;
    private CircleView notifyImage;
    private AppCompatImageView notifyIcon;
    private AqiCircleView notifyAqiImage;
    private TextView notifyTitle;
    private TextView notifyDesc;
    private TextView recommendBtn;
    private TextView bottomLine;
    private TextView skipBtn;
    private TextView notifyValue;
    private TextView notifyMeasure;
    private TextView notifyLabel;
    private ImageView notifyLabelImg;
    private ProgressBar notifyLoading;

    /**
     * Value shown on the type 0 summary card. It is set to -1 when the AQI calculation for a
     * non-zero standard gives no result.
     */
    private int aqiValue;
    /**
     * Index into the current standard's level names and colour palette; -1 means no level is
     * available.
     */
    private int aqiLevelIndex;
    /**
     * AQI standard that produced aqiLevelIndex. The card uses the index only while this still
     * equals the selected standard.
     */
    private int aqiType;
    /**
     * Timestamp of the latest history row, read by loader 2. formatRecordDuration measures elapsed
     * time from it.
     */
    private long recordStartTime;

    private TextView showLessButton;
    private TextView showMoreButton;
    private View weatherPressureItem;

    private View barometerWidget;

    private TextView weatherLocalName;
    private TextView weatherTemp;
    private TextView weatherTempRange;
    private TextView weatherTempMeasure;
    private TextView weatherWind;
    private TextView weatherWindMeasure;
    private TextView weatherWindDir;
    private ImageView weatherImg;
    private ImageView weatherWindImg;
    private View weatherWidget;

    /**
     * Tag of the last pollution request started by fetchForecastIfStale.
     */
    private String pollutionRequestKey;

    /**
     * Notifications waiting to be shown, keyed by the type that bindNotification switches on: 0
     * summary, 1 humidity, 2 VOC, 3 PM, 4 pressure, 5 firmware update, 7 news, 8 login, 9 upgrade,
     * 10 referral, 11 Bluetooth, 12 and 13 location permission, 14 location services. A put
     * replaces the earlier holder of the same type, so at most one card per type exists.
     */
    private HashMap<Integer, ConstNotificationHolder> pendingNotifications =
            new HashMap<>();

    /**
     * Keeps the page indicator and caption in step with the recommendation pager. The three pages
     * describe VOC, PM and humidity, and in demo mode show demo titles instead.
     */
    private ViewPager.OnPageChangeListener recommendPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            pageIndicator.setPage(position);
            boolean isDemo = GeneralPreferences.isDemoMode();
            int descId = R.string.widget_recommendations_voc_desc;
            // Position 0, and any unexpected position, keeps the VOC caption unless demo mode
            // swaps in the mask title.
            switch (position) {
                case 1:
                    descId = isDemo ? R.string.recommend_demo_pro_title : R.string.widget_recommendations_pm_desc;
                    break;
                case 2:
                    descId = isDemo ? R.string.recommend_demo_plus_title : R.string.widget_recommendations_hum_desc;
                    break;
                case 0:
                default:
                    if (isDemo)
                        descId = R.string.recommend_demo_mask_title;
                    break;
            }
            // Strings are read through the application context, so the caption updates even when
            // the fragment's own context is not at hand.
            recommendDescText.setText(TheApp.getAppContext().getResources().getString(descId));
        }
    };

    /**
     * Routes network results by comparing the request tag with the stored keys. A null response
     * for the forecast or nearest tag is ignored and leaves the old state in place.
     */
    @Override
    public void onRequestCompleted(String tag, Object response) {
        if (TextUtils.equals(tag, newsRequestKey)) {
            // The news response is not read here; the card is only redrawn from the current
            // pending map.
            refreshNotifications();
        } else if (TextUtils.equals(tag, forecastRequestKey)) {
            if (response != null) {
                // The forecast is stored before binding because bindWeather reads only the field.
                forecastResponse = (ForecastResponse) response;
                bindWeather();
                setWeatherLoading(false);
            }
        } else if (TextUtils.equals(tag, nearestRequestKey)) {
            if (response != null) {
                nearestData = (NearestData) response;

                setVocLoading(false);
                // Nearest-station readings are wrapped in an ExtendedUpdateDataHolder so they go
                // through the same display path as device updates.
                updateCurrentData(new ExtendedUpdateDataHolder(nearestData));
            }
        }
    }

    /**
     * Handles dialog confirmations. Code 2 comes from the background-location dialog built in
     * onBackgroundLocationClick, and code 1 from the averaging-period list opened by the type 0
     * card.
     */
    @Override
    public void onConfirm(int code, Object data) {
        if (code == 2) {
            openAppSettings();
        } else if (code == 1) {
            // Saves the chosen period index, then restarts the summary loader so the card is
            // recomputed. The loader is 2 for AQS standard 0 and 5 for any other standard.
            GeneralPreferences.setAvgTime((Integer) data);
            getLoaderManager().restartLoader(GeneralPreferences.getAqiMode() == 0 ? 2 : 5, null, this);
        }
        else {
            // Any other code is passed to DashboardFragment.
            super.onConfirm(code, data);
        }
    }

    /**
     * Decides whether the firmware-update card is shown. It returns true
     * only when the host is a BaseDrawerActivity that reports an update and more than 24 hours
     * have passed since the type 5 skip time. Case 3 of onLoadFinished returns early when it is
     * true, because the card has already been redrawn here.
     */
    @Override
    protected boolean refreshFirmwareUpdateCard() {
        Activity act = getActivity();

        long updateSkipTime = GeneralPreferences.getSkipTime(ConstNotificationHolder.TYPE_CONST_NOTIFY_UPDATE);
        long nowMillis = System.currentTimeMillis();
        // 1000 * 60 * 60 * 24 is one day in milliseconds. A skip time of 0 (never skipped)
        // satisfies the check whenever an update exists.
        if (act instanceof BaseDrawerActivity && ((BaseDrawerActivity) act).isFirmwareOutdated() && nowMillis > updateSkipTime + DateUtils.DAY_IN_MILLIS) {
            FirmwareVersion fw = GeneralPreferences.getNewFirmware();
            if (fw != null)
                com.lorlavia.app.utils.AnalyticsEvents.logUpdateScreenShown(fw.mVerStr);
            // Adding the card also redraws at once, unlike the removal branch.
            pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NOTIFY_UPDATE, new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_NOTIFY_UPDATE));
            refreshNotifications();
            return true;
        } else {
            // Removal does not redraw; the caller's later refreshNotifications picks up the
            // change.
            pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_NOTIFY_UPDATE);
        }
        return false;
    }

    /**
     * Cancelling the background-location dialog (code 2) stores a type 13 skip time.
     * onBackgroundLocationPermissionDenied checks that time, so the card is not offered again.
     * Other cancels (the warning dialogs) go to DashboardFragment.
     */
    @Override
    public void onCancel(int code, Object data) {
        if (code == 2) {
            GeneralPreferences.setSkipTime(ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION_BG, System.currentTimeMillis());
            pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION_BG);
            refreshNotifications();
        } else {
            // Any other code is passed to DashboardFragment, as in onConfirm.
            super.onCancel(code, data);
        }
    }

    protected void markActivity() {
        System.currentTimeMillis();
        GeneralPreferences.getLatestUploadTime();
    }

    /**
     * Requests news at most every 12 hours (1000 * 60 * 60 * 12 ms), and only for a logged-in
     * user. The reply arrives in onRequestCompleted under newsRequestKey.
     */
    protected void fetchNewsIfStale() {
        long lastModified = GeneralPreferences.getLastNewsCheckTime();
        if (System.currentTimeMillis() - lastModified > 12 * DateUtils.HOUR_IN_MILLIS && AuthHelper.isLoggedIn()) {
            newsRequestKey = CommandRunner.requestNews(commandListener);
        }
    }

    /**
     * Sends one nearest-station request per nearestData lifetime. The VOC spinner stays visible
     * until onRequestCompleted or onCommandError hides it.
     */
    protected void fetchNearestData() {
        if (lastLocation != null && nearestData == null) {
            setVocLoading(true);
            nearestRequestKey = CommandRunner.requestNearest(lastLocation.getLatitude(), lastLocation.getLongitude(), commandListener);
        }
    }

    /**
     * Requests pollution data for the last location only when the barometer widget is enabled and
     * the stored forecast time is more than one hour (1000 * 60 * 60 ms) old.
     */
    protected void fetchForecastIfStale() {
        long lastModified = GeneralPreferences.getLastForecastCheckTime();
        if (lastLocation != null && GeneralPreferences.canUsePressure() && System.currentTimeMillis() - lastModified > DateUtils.HOUR_IN_MILLIS) {
            pollutionRequestKey = CommandRunner.requestPollution(lastLocation.getLatitude(), lastLocation.getLongitude(), commandListener);
        }
    }

    /**
     * Computes the average AQS over today's minute history off the UI thread and writes it to
     * averageAqiText. It holds the fragment through a WeakReference, so a running task does not
     * keep a destroyed fragment alive.
     */
    private static class AverageAqiTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference<HomeFragment> fragmentRef;

        public AverageAqiTask(HomeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Local midnight today starts the range, and adding one day gives the next midnight.
            // The query therefore covers the current calendar day, formatted with the inherited
            // utcFormat.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            String dayStart = utcFormat.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            String dayEnd = utcFormat.format(calendar.getTime());

            ArrayList<ExtendedUpdateDataHolder> items = new ArrayList<>();
            // The cursor is closed in finally even if a read throws. A null or empty cursor gives
            // an empty list.
            Cursor cursor = HistoryStore.query(StorageContract.HistoryTable.historyMinuteUri, dayStart, dayEnd, 103);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            items.add(HistoryStore.readUpdateData(cursor, true));

                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                CursorHelper.closeCursor(cursor);
            }

            // Average AQI

            int count = items.size();
            float totalAqi = 0;
            // Rows marked as heating are excluded from both the sum and the count. For example,
            // values 40, 50 and 60 plus one heating row give count 3 and 150 / 3 = 50. With no
            // usable rows, count stays 0 and the result is 0.
            for (ExtendedUpdateDataHolder item : items) {
                if (item.getIsHeating() != 1) {
                    float value = AqiCalculator.calculateAqs(item);
                    totalAqi += value;
                } else {
                    count--;
                }
            }
            if (count > 0) {
                totalAqi = totalAqi / count;
            }

            // The cast truncates, so an average of 49.8 is shown as 49.
            return (int) totalAqi;
        }

        @Override
        protected void onPostExecute(Integer aqi) {
            super.onPostExecute(aqi);
            // Only positive averages are written, so an empty day keeps the previous text. Nothing
            // is written once the fragment has been collected.
            if (aqi > 0) {
                HomeFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
                if (fragment != null)
                    fragment.averageAqiText.setText(String.valueOf(aqi));
            }
        }
    }

    /**
     * Empty hook, called from onActivityResult after location services are turned on; subclasses
     * can override it to reload location-based data.
     */
    protected void onDataRefreshed() {

    }

    /**
     * Any failed command hides both the weather and VOC spinners, whatever its tag.
     */
    @Override
    public void onCommandError(String tag, ExceptionWithErrorCode error, CommandResult<?> data) {

        setWeatherLoading(false);
        setVocLoading(false);
    }

    /**
     * Builds the bottom line of the AQS summary card. A non-zero averaging period returns that
     * period's label from values_avg_settings, using the period as the index. Period 0 describes
     * the time since recordStartTime.
     */
    private String formatRecordDuration() {
        String durationText = "";

        int period = GeneralPreferences.getAvgTime();
        if (period > 0) {
            String[] durations = TheApp.getAppContext().getResources().getStringArray(R.array.values_avg_settings);
            return durations[period];
        } else {
            long millis = System.currentTimeMillis() - recordStartTime;
            // A start time in the future gives an empty string.
            if (millis < 0) return durationText;

            int year = 0;
            int month = 0;
            int day = 0;

            // Splits whole hours into years of 365 days, months of 30 days and days. Example: 400
            // days and 5 hours is 9605 h, which gives 1 year (8760 h, 845 left), 1 month (720 h,
            // 125 left), 5 days (120 h) and 5 hours left over.
            int totalHours = (int) (millis / DateUtils.HOUR_IN_MILLIS);
            if (totalHours >= 365 * 24) {
                year = totalHours / (365 * 24);
                totalHours -= year * (365 * 24);
            }

            if (totalHours >= 30 * 24) {
                month = totalHours / (30 * 24);
                totalHours -= month * (30 * 24);
            }

            if (totalHours >= 24) {
                day = totalHours / 24;
                totalHours -= day * 24;
            }

            // Each part is added only when non-zero and followed by a space, using plural
            // resources for the correct word form.
            StringBuilder builder = new StringBuilder();
            if (year > 0) {
                builder.append(TheApp.getAppContext().getResources().getQuantityString(R.plurals.label_year, year, year));
                builder.append(" ");
            }

            if (month > 0) {
                builder.append(TheApp.getAppContext().getResources().getQuantityString(R.plurals.label_month, month, month));
                builder.append(" ");
            }

            if (day > 0) {
                builder.append(TheApp.getAppContext().getResources().getQuantityString(R.plurals.label_day, day, day));
                builder.append(" ");
            }

            int totalMinutes = (int) (millis / DateUtils.MINUTE_IN_MILLIS);
            // Hours are added only when there is no year part, and minutes only when the whole
            // span is under one hour. So the 400-day example ends at the day label, 90 minutes
            // gives 1 hour, and 45 minutes gives 45 min.
            if (year == 0 && totalHours > 0) {
                builder.append(TheApp.getAppContext().getResources().getQuantityString(R.plurals.label_hour, totalHours, totalHours));
            } else if (totalMinutes < 60) {
                builder.append(TheApp.getAppContext().getResources().getQuantityString(R.plurals.label_min, totalMinutes, totalMinutes));
            }

            durationText = builder.toString();
        }

        return durationText;
    }

    /**
     * Handles four loaders. Ids 2 and 5 produce the summary card (type 0) for AQS standard 0 and
     * the other AQI standards, id 3 produces the news and login cards, and id 4 produces the
     * humidity, VOC and PM cards from recent history. After the switch it may add the upgrade card
     * and then redraws, unless a case returned early.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        switch (loader.getId()) {
            case 2: {
                // Ignores a result that belongs to the other standard, such as a loader 2 result
                // arriving after the user left standard 0. The return also skips the upgrade check
                // and the redraw below.
                if (GeneralPreferences.getAqiMode() > 0) return;

                // Removed before reading, so an empty cursor leaves no stale summary card.
                pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_NOTIFY_AQS);

                if (data.moveToFirst()) {
                    // The AQS is computed from the latest row's VOC, PM1, PM2.5 and PM10
                    // components.
                    aqiValue = AqiCalculator.calculateAqs(
                            HistoryStore.getAqsVoc(data),
                            HistoryStore.getAqsPm1(data),
                            HistoryStore.getAqsPm25(data),
                            HistoryStore.getAqsPm10(data));

                    recordStartTime = HistoryStore.getTimestamp(data, true);

                    int period = GeneralPreferences.getAvgTime();
                    // Period 4 never shows the card. With period 0 the card also needs a positive
                    // record start time, because formatRecordDuration measures from it.
                    if (period != 4 && (recordStartTime > 0 || period != 0)) {
                        ConstNotificationHolder holder = new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_NOTIFY_AQS);
                        pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NOTIFY_AQS, holder);
                    }
                }

                break;
            }
            // Rebuilds the news card from scratch. Only the first message of type 7 is kept, and
            // only while the user is logged in; each build logs it as shown.
            case 3: {
                pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_NOTIFY_NEWS);
                if (data.moveToFirst() && AuthHelper.isLoggedIn()) {
                    do {
                        int messageType = NewsStorage.getMessageType(data);
                        if (messageType == 7 && !pendingNotifications.containsKey(ConstNotificationHolder.TYPE_CONST_NOTIFY_NEWS)) {
                            NewsData newsData = NewsStorage.readNewsData(data);

                            if (newsData != null) {
                                com.lorlavia.app.utils.AnalyticsEvents.logNewsShow(newsData.mId);
                            }

                            ConstNotificationHolder holder = new ConstNotificationHolder(newsData);
                            pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NOTIFY_NEWS, holder);
                        }
                    } while (data.moveToNext());
                }

                // The login card appears only while AuthHelper asks for login and the type 8 skip
                // time was never set. A successful login result clears it in onActivityResult.
                if (AuthHelper.needsLogin() && GeneralPreferences.getSkipTime(ConstNotificationHolder.TYPE_CONST_NOTIFY_AUTH) == 0) {
                    com.lorlavia.app.utils.AnalyticsEvents.logNotificationShow(NotificationType.LOGIN);
                    pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NOTIFY_AUTH, new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_NOTIFY_AUTH));
                }

                // If the firmware card was added, refreshFirmwareUpdateCard has already redrawn, so the
                // rest of the method is skipped.
                if (refreshFirmwareUpdateCard()) {
                    return;
                }

                break;
            }
            // Scans recent history once to build the sensor cards. Each reading counts only if its
            // timestamp is later than the skip time of its own type (1 humidity, 2 VOC, 3 PM, 4
            // pressure), so skipping a card hides readings up to that moment.
            case 4: {
                pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_NOTIFY_HUMIDITY);
                pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_NOTIFY_VOC);
                pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_NOTIFY_PM);
                if (data.moveToFirst()) {
                    long humidityTime = GeneralPreferences.getSkipTime(ConstNotificationHolder.TYPE_CONST_NOTIFY_HUMIDITY);
                    long vocsTime = GeneralPreferences.getSkipTime(ConstNotificationHolder.TYPE_CONST_NOTIFY_VOC);
                    long pmTime = GeneralPreferences.getSkipTime(ConstNotificationHolder.TYPE_CONST_NOTIFY_PM);
                    long pressureTime = GeneralPreferences.getSkipTime(ConstNotificationHolder.TYPE_CONST_NOTIFY_WEATHER);

                    boolean needSensNotif = true;
                    boolean needUnhealthyNotif = true;

                    int pmHighCount = 0;
                    float pm1Total = 0;
                    float pm25Total = 0;
                    float pm10Total = 0;

                    int vocsCount = 0;
                    float vocsTotal = 0;

                    int humidityCount = 0;
                    float humidityTotal = 0;

                    float pressureValue = 0;
                    float lastPressureValue = 0;

                    long pmStartTime = 0;


                    do {
                        long recordTime = HistoryStore.getTimestamp(data, true);

                        float vocsValue = HistoryStore.getVocValue(data);

                        if (HistoryStore.getTemperature(data) != -128.0F && recordTime > humidityTime) {
                            humidityCount++;
                            float value = HistoryStore.getHumidity(data);
                            humidityTotal += value;
                        }

                        if (vocsValue != 65.535F && vocsValue != 6.5535F && recordTime > vocsTime) {
                            vocsCount++;
                            vocsTotal += vocsValue;
                        }

                        float pm1Value = HistoryStore.getPm1(data);

                        if (recordTime > pressureTime) {
                            if (pressureValue == 0) {
                                pressureValue = HistoryStore.getPressure(data);
                            }

                            if (recordTime - pmStartTime >= DateUtils.HOUR_IN_MILLIS) {
                                lastPressureValue = HistoryStore.getPressure(data);
                            }
                        }

                        // Only rows with positive PM1 enter the PM averages. The first such row
                        // fixes pmStartTime, and each span check below is measured from it in
                        // cursor order.
                        if (pm1Value > 0 && recordTime > pmTime) {
                            pmHighCount++;

                            pm1Total += pm1Value;
                            pm25Total += HistoryStore.getPm25(data);
                            pm10Total += HistoryStore.getPm10(data);

                            if (pmStartTime == 0) {
                                pmStartTime = recordTime;
                            }

                            // The severe check runs once. As soon as two readings span at least 5
                            // minutes, the averages are compared with level index 3 of each limit
                            // table. The flag is cleared even when no limit is reached.
                            if (needSensNotif) {
                                if (pmHighCount >= 2 && recordTime - pmStartTime >= DateUtils.MINUTE_IN_MILLIS * 5) {
                                    needSensNotif = false;
                                    float pm1Avg = pm1Total / pmHighCount;
                                    float pm25Avg = pm25Total / pmHighCount;
                                    float pm10Avg = pm10Total / pmHighCount;
                                    if (pm1Avg >= AqiCalculator.pm1Limits[3] || pm25Avg >= AqiCalculator.pm25Limits[3] || pm10Avg >= AqiCalculator.pm10Limits[3]) {

                                        // The reported value is the first average at or over its
                                        // limit, checked in the order PM1, PM2.5, PM10. If PM1 is
                                        // under its limit but PM2.5 is over, the PM2.5 average is
                                        // reported.
                                        if (pm1Avg >= AqiCalculator.pm1Limits[3]) {
                                        } else if (pm25Avg >= AqiCalculator.pm25Limits[3]) {
                                            pm1Avg = pm25Avg;
                                        } else {
                                            pm1Avg = pm10Avg;
                                        }

                                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationShowValue(NotificationType.PM_SENSITIVE, pm1Avg);
                                        // Subtype 104 marks the 5-minute card; bindNotification
                                        // treats every subtype other than 105 this way.
                                        ConstNotificationHolder holder = new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_NOTIFY_PM, ConstNotificationHolder.TYPE_NOTIFY_MSG_PM_UNHEALTHY, pm1Avg);
                                        pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NOTIFY_PM, holder);
                                        // A severe card turns off the 30-minute check, so the
                                        // milder subtype cannot replace it.
                                        needUnhealthyNotif = false;
                                    }
                                }
                            }

                            // The milder check uses level index 2 and a span of at least 30
                            // minutes. It also runs only once, and when it triggers it replaces
                            // any type 3 entry with subtype 105.
                            if (needUnhealthyNotif) {
                                if (pmHighCount >= 2 && recordTime - pmStartTime >= DateUtils.MINUTE_IN_MILLIS * 30) {
                                    needUnhealthyNotif = false;
                                    float pm1Avg = pm1Total / pmHighCount;
                                    float pm25Avg = pm25Total / pmHighCount;
                                    float pm10Avg = pm10Total / pmHighCount;
                                    if (pm1Avg >= AqiCalculator.pm1Limits[2] || pm25Avg >= AqiCalculator.pm25Limits[2] || pm10Avg >= AqiCalculator.pm10Limits[2]) {

                                        if (pm1Avg >= AqiCalculator.pm1Limits[2]) {
                                        } else if (pm25Avg >= AqiCalculator.pm25Limits[2]) {
                                            pm1Avg = pm25Avg;
                                        } else {
                                            pm1Avg = pm10Avg;
                                        }

                                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationShowValue(NotificationType.PM_UNHEALTHY, pm1Avg);
                                        ConstNotificationHolder holder = new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_NOTIFY_PM, ConstNotificationHolder.TYPE_NOTIFY_MSG_PM_UNHEALTHY_SENSITIVE, pm1Avg);
                                        pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NOTIFY_PM, holder);
                                    }
                                }
                            }
                        }

                    } while (data.moveToNext());

                    // The humidity card needs more than 30 readings. An average below 30 gives
                    // subtype 101 and one above 65 gives subtype 102; for example, 31 readings
                    // averaging 70 produce subtype 102.
                    if (humidityCount > 0) {
                        humidityTotal = humidityTotal / humidityCount;
                        if (humidityCount > 30) {
                            if (humidityTotal < 30) {
                                com.lorlavia.app.utils.AnalyticsEvents.logNotificationShowValue(NotificationType.HUMIDITY, humidityTotal);
                                ConstNotificationHolder holder =
                                        new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_NOTIFY_HUMIDITY, ConstNotificationHolder.TYPE_NOTIFY_MSG_HUMIDITY_LOW, humidityTotal);
                                pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NOTIFY_HUMIDITY, holder);
                            } else if (humidityTotal > 65) {
                                com.lorlavia.app.utils.AnalyticsEvents.logNotificationShowValue(NotificationType.HUMIDITY, humidityTotal);
                                ConstNotificationHolder holder =
                                        new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_NOTIFY_HUMIDITY, ConstNotificationHolder.TYPE_NOTIFY_MSG_HUMIDITY_HIGH, humidityTotal);
                                pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NOTIFY_HUMIDITY, holder);
                            }
                        }

                    }
                    // The VOC card needs more than 30 readings and an average above 1.
                    if (vocsCount > 0) {
                        vocsTotal = vocsTotal / vocsCount;
                        if (vocsCount > 30 && vocsTotal > 1) {
                            com.lorlavia.app.utils.AnalyticsEvents.logNotificationShowValue(NotificationType.VOC_HIGH, vocsTotal);
                            ConstNotificationHolder holder =
                                    new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_NOTIFY_VOC, vocsTotal);
                            pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NOTIFY_VOC, holder);
                        }
                    }
                    if (pressureValue > 0 && lastPressureValue > 0) {
                        pressureValue = AirQualityUtils.getCorrectedValue(pressureValue);
                        // The pressure trend is computed but not reported yet
                        if (!(pressureValue <= 990) && !(pressureValue <= 1005) && !(pressureValue <= 1020)) {
                            int weather = pressureValue < 1035 ? -1 : pressureValue == 1035 ? 0 : 1;
                        }
                    }
                }

                break;
            }
            // Handles AQI standards other than 0. The AQI is computed from the PM2.5 and PM10 24-hour
            // and 3-hour averages; with no row, or no result, the value and index become -1.
            case 5: {
                if (GeneralPreferences.getAqiMode() == 0) return;

                pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_NOTIFY_AQS);

                if (data.moveToFirst()) {

                    float pm25Avg24h = HistoryStore.getPm25Avg24h(data);
                    float pm25Avg3h = HistoryStore.getPm25Avg3h(data);
                    AqiResult aqiResult = AqiUtils.getAqiCalculator(
                            pm25Avg24h,
                            HistoryStore.getPm10Avg24h(data),
                            pm25Avg3h,
                            HistoryStore.getPm10Avg3h(data));

                    if (aqiResult != null) {
                        aqiValue = aqiResult.getAqi();
                        aqiLevelIndex = aqiResult.getIndex();
                        // The standard is recorded so bindNotification can detect that the index
                        // was computed under another standard.
                        aqiType = GeneralPreferences.getAqiMode();
                    } else {
                        aqiValue = -1;
                        aqiLevelIndex = -1;
                    }
                } else {
                    aqiValue = -1;
                    aqiLevelIndex = -1;
                }

                // An unavailable level resets the stored AQI update time to 0.
                if (aqiLevelIndex == -1)
                    GeneralPreferences.setAqiSyncTime(0);

                // Unlike loader 2, this card is always added; with index -1, bindNotification
                // shows the not-available text.
                ConstNotificationHolder holder = new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_NOTIFY_AQS);
                pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NOTIFY_AQS, holder);

                break;
            }
        }

        long now = System.currentTimeMillis();
        long firstRun = GeneralPreferences.getFirstRunTime();
        // A missing first-run time is backdated one week outside demo mode, so the condition below
        // holds at once.
        if (firstRun == 0 && !GeneralPreferences.isDemoMode()) {
            firstRun = now - DateUtils.WEEK_IN_MILLIS;
            GeneralPreferences.setFirstRunTime(firstRun);
        }
        // The upgrade card needs a device type other than 4, no stored type 9 skip time, and at
        // least a week since first run. In demo mode with no first-run time, now minus 0 is far
        // more than a week.
        if (GeneralPreferences.getHwVersion() != 4 &&
                GeneralPreferences.getSkipTime(ConstNotificationHolder.TYPE_CONST_NOTIFY_UPGRADE) == 0 &&
                now - firstRun >= DateUtils.WEEK_IN_MILLIS) {
            com.lorlavia.app.utils.AnalyticsEvents.logUpgradeScreenShown(GeneralPreferences.getHwVersion());
            ConstNotificationHolder holder = new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_NOTIFY_UPGRADE);
            pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NOTIFY_UPGRADE, holder);
        }

        // Redraws once after every loader pass that did not return early.
        refreshNotifications();
    }

    /**
     * Fills the four value fields with the no-values label. onCreateView calls it before any data
     * arrives.
     */
    protected void showNoValues() {
        String noValue = TheApp.getAppContext().getResources().getString(R.string.label_no_values);
        pm1Value.setText(noValue);
        pm25Value.setText(noValue);
        pm10Value.setText(noValue);
        vocValue.setText(noValue);
    }

    /**
     * Turning Bluetooth off adds type 11; that card's buttons call enableBluetooth.
     */
    @Override
    protected void onBluetoothDisabled() {
        ConstNotificationHolder holder = new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_BLUETOOTH);
        pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_BLUETOOTH, holder);
        refreshNotifications();
    }

    /**
     * Removing type 11 lets the next card in priority order show.
     */
    @Override
    protected void onBluetoothEnabled() {
        pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_BLUETOOTH);
        refreshNotifications();
    }

    /**
     * Adds type 12; the card's button opens the app settings page.
     */
    @Override
    protected void onLocationPermissionDenied() {
        ConstNotificationHolder holder = new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION);
        pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION, holder);
        refreshNotifications();
    }

    /**
     * Adds the background-location card only once. It is never added after the user has cancelled
     * its dialog, because that sets the type 13 skip time.
     */
    @Override
    protected void onBackgroundLocationPermissionDenied() {
        if (!pendingNotifications.containsKey(ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION_BG) &&
                GeneralPreferences.getSkipTime(ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION_BG) == 0) {
            ConstNotificationHolder holder = new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION_BG);
            pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION_BG, holder);
            refreshNotifications();
        }
    }

    /**
     * Connection states 1 and 3 are kept as they are. Any other state becomes 1 while the device
     * is enabled in preferences, and state 5 is set when it is disabled. The update is then passed
     * to DashboardFragment.
     */
    @Override
    protected boolean forwardToActivity(ExtendedUpdateDataHolder data) {
        if (GeneralPreferences.isDeviceEnabled()) {
            if (connectionState != 1 && connectionState != 3) {
                setConnectionState(1);
            }
        } else {
            setConnectionState(5);
        }

        return super.forwardToActivity(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Maps loader ids to queries on the application context. An unknown id, or an
     * ExceptionWithErrorCode from a query builder, returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        try {
            switch (id) {
                case 2:
                    return CursorHelper.createCursorLoader(TheApp.getAppContext(), HistoryStore.getLatestQuery());
                case 3:
                    return CursorHelper.createCursorLoader(TheApp.getAppContext(), NewsStorage.getNewsQuery());
                case 4:
                    return CursorHelper.createCursorLoader(TheApp.getAppContext(), HistoryStore.getRecentQuery());
                case 5:
                    return CursorHelper.createCursorLoader(TheApp.getAppContext(), HistoryStore.getAqiQuery());
                default:
                    return null;
            }
        } catch (ExceptionWithErrorCode e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inflates fragment_main and binds every widget view, including the inherited
     * DashboardFragment fields; every later bind method assumes these lookups. Demo mode hides the
     * temperature, feel and connection widgets and the average AQS labels.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sensorMode = 100;

        View root = inflater.inflate(R.layout.fragment_main, container, false);
        root.findViewById(R.id.widget_voc).setOnClickListener(this);
        root.findViewById(R.id.widget_temperature).setOnClickListener(this);

        if (GeneralPreferences.isDemoMode()) {
            root.findViewById(R.id.widget_temperature).setVisibility(View.GONE);
            root.findViewById(R.id.widget_feel).setVisibility(View.GONE);
        }

        recommendTouchView = root.findViewById(R.id.widget_recommend);
        recommendTouchView.setOnClickListener(this);

        barometerWidget = root.findViewById(R.id.widget_barometer);
        // The barometer widget follows the preference here and again on every onResume.
        barometerWidget.setVisibility(GeneralPreferences.canUsePressure() ? View.VISIBLE : View.GONE);
        barometerWidget.setOnClickListener(this);

        mapWidget = root.findViewById(R.id.widget_map);
        mapWidget.setOnClickListener(this);

        batteryIcon = root.findViewById(R.id.battery);
        batteryPercent = root.findViewById(R.id.battery_percent);
        statusText = root.findViewById(R.id.connection_status);
        if (GeneralPreferences.isDemoMode()) {
            root.findViewById(R.id.connection_layout).setVisibility(View.GONE);
        }

        connectingProgress = root.findViewById(R.id.status_loading);
        vocScoreText = root.findViewById(R.id.quality_value);

        // With a PM sensor, the VOC value goes into the PM widget's VOC field instead of the
        // separate VOC view.
        vocValue = root.findViewById(GeneralPreferences.isHwVersionFour() ? R.id.pm_voc_value : R.id.voc_value);

        vocGradientImage = root.findViewById(R.id.voc_gradient);
        pollutedTextImage = root.findViewById(R.id.voc_text_left);
        goodTextImage = root.findViewById(R.id.voc_text_right);
        vocNeedle = root.findViewById(R.id.voc_indicator);
        aqsNeedle = root.findViewById(R.id.alert_indicator);
        aqsLevelLabel = root.findViewById(R.id.quality_status_title);
        aqsDescription = root.findViewById(R.id.quality_status_desc);
        pm1Value = root.findViewById(R.id.pm_1_value);
        pm25Value = root.findViewById(R.id.pm_2_5_value);
        pm10Value = root.findViewById(R.id.pm_10_value);

        vocLabel = root.findViewById(R.id.voc_label);
        pm1Label = root.findViewById(R.id.pm_1_label);
        pm25Label = root.findViewById(R.id.pm_2_5_label);
        pm10Label = root.findViewById(R.id.pm_10_label);
        vocMeasure = root.findViewById(R.id.voc_measure);
        pm1Measure = root.findViewById(R.id.pm_1_measure);
        pm25Measure = root.findViewById(R.id.pm_2_5_measure);
        pm10Measure = root.findViewById(R.id.pm_10_measure);
        pmVocValueView = root.findViewById(R.id.pm_voc_value);

        vocLine = root.findViewById(R.id.voc_line);

        updatedLabel = root.findViewById(R.id.updated);
        airQualityScore = root.findViewById(R.id.air_quality_score);
        if (GeneralPreferences.isDemoMode()) {
            // In demo mode the score title shows the demo device's name instead.
            airQualityScore.setText(TheApp.getAppContext().getString(R.string.label_default_device_name_ver,
                    AirQualityUtils.getDeviceVersionName(GeneralPreferences.getHwVersion())));
        }

        // Anchors the status title below the PM10 label when a PM sensor exists, or below the VOC
        // line otherwise, so it sits under whichever block is shown.
        ConstraintLayout vocWidget = root.findViewById(R.id.widget_voc);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(vocWidget);
        constraintSet.connect(R.id.quality_status_title, ConstraintSet.TOP, GeneralPreferences.isHwVersionFour() ? R.id.pm_10_label : R.id.voc_line, ConstraintSet.BOTTOM);
        constraintSet.applyTo(vocWidget);

        // Five circle images, read as an array by DashboardFragment code.
        calibrationCircles = new AppCompatImageView[5];
        calibrationCircles[0] = root.findViewById(R.id.circle1);
        calibrationCircles[1] = root.findViewById(R.id.circle2);
        calibrationCircles[2] = root.findViewById(R.id.circle3);
        calibrationCircles[3] = root.findViewById(R.id.circle4);
        calibrationCircles[4] = root.findViewById(R.id.circle5);
        calibrationLayout = root.findViewById(R.id.calibrating_indicator);
        calibrationText = root.findViewById(R.id.calibrating_heating);

        temperatureValue = root.findViewById(R.id.temperature_value);
        temperatureUnitLabel = root.findViewById(R.id.temperature_measure);

        humidityValue = root.findViewById(R.id.humidity_value);
        climateIndicator = root.findViewById(R.id.indicator_temp);
        climateGraphImage = root.findViewById(R.id.temperature_comfort_img);
        climateComfortLabel = root.findViewById(R.id.comfort_zone_status);
        temperatureDescription = root.findViewById(R.id.temp_status_desc);

        pressureUnitLabel = root.findViewById(R.id.barometer_measure);
        pressureValue = root.findViewById(R.id.barometer_value);
        pressureLabel = root.findViewById(R.id.altimeter_measure);
        pressureHintLabel = root.findViewById(R.id.altimeter_value);

        // The views in each group are kept at one shared text size by the listeners below.
        primaryTextViews.add(temperatureValue);
        primaryTextViews.add(humidityValue);

        secondaryTextViews.add(pm1Value);
        secondaryTextViews.add(pm25Value);
        secondaryTextViews.add(pm10Value);
        secondaryTextViews.add(vocValue);

        // When one auto-sized view changes size, every other view in the group is fixed to that
        // size as a single preset. Views already at that size are left alone.
        SizeAwareTextView.TextSizeListener tempListener = new SizeAwareTextView.TextSizeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onTextSizeChanged(SizeAwareTextView view, float textSize) {
                for (SizeAwareTextView textView : primaryTextViews) {
                    if (!textView.equals(view) && textView.getTextSize() != view.getTextSize()) {
                        textView.setAutoSizeTextTypeUniformWithPresetSizes(new int[]{(int) textSize}, TypedValue.COMPLEX_UNIT_PX);
                    }
                }
            }
        };

        for (SizeAwareTextView textView : primaryTextViews) {
            textView.setOnTextSizeChangedListener(tempListener);
        }

        SizeAwareTextView.TextSizeListener pmListener = new SizeAwareTextView.TextSizeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onTextSizeChanged(SizeAwareTextView view, float textSize) {
                for (SizeAwareTextView textView : secondaryTextViews) {
                    if (!textView.equals(view) && textView.getTextSize() != view.getTextSize()) {
                        textView.setAutoSizeTextTypeUniformWithPresetSizes(new int[]{(int) textSize}, TypedValue.COMPLEX_UNIT_PX);
                    }
                }
            }
        };

        for (SizeAwareTextView textView : secondaryTextViews) {
            textView.setOnTextSizeChangedListener(pmListener);
        }

        pressureStatusLabel = root.findViewById(R.id.weather_title);

        // Placeholders are shown before any reading arrives.
        showNoValues();

        averageAqiText = root.findViewById(R.id.aqs_avg_value);
        if (GeneralPreferences.isDemoMode()) {
            averageAqiText.setVisibility(View.INVISIBLE);
            root.findViewById(R.id.avg_title).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.aqs_title).setVisibility(View.INVISIBLE);
        }

        feelRadioGroup = root.findViewById(R.id.feel_selector);

        // Each feeling button gets a StateListDrawable: the pressed image when checked, the normal
        // image otherwise.
        AppCompatRadioButton filterBad = feelRadioGroup.findViewById(R.id.filter_bad);
        StateListDrawable badCompoundDrawable = new StateListDrawable();
        VectorDrawableCompat badChecked = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.feel_bad_press, null);
        VectorDrawableCompat badNormal = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.feel_bad_normal, null);
        badCompoundDrawable.addState(new int[]{android.R.attr.state_checked}, badChecked);
        badCompoundDrawable.addState(new int[]{-android.R.attr.state_checked}, badNormal);
        badCompoundDrawable.addState(new int[]{-android.R.attr.state_empty}, badNormal);
        filterBad.setCompoundDrawablesWithIntrinsicBounds(null, badCompoundDrawable, null, null);

        AppCompatRadioButton filterOk = feelRadioGroup.findViewById(R.id.filter_ok);
        StateListDrawable okCompoundDrawable = new StateListDrawable();
        VectorDrawableCompat okChecked = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.feel_ok_press, null);
        VectorDrawableCompat okNormal = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.feel_ok_normal, null);
        okCompoundDrawable.addState(new int[]{android.R.attr.state_checked}, okChecked);
        okCompoundDrawable.addState(new int[]{-android.R.attr.state_checked}, okNormal);
        okCompoundDrawable.addState(new int[]{-android.R.attr.state_empty}, okNormal);
        filterOk.setCompoundDrawablesWithIntrinsicBounds(null, okCompoundDrawable, null, null);

        AppCompatRadioButton filterGood = feelRadioGroup.findViewById(R.id.filter_good);
        StateListDrawable goodCompoundDrawable = new StateListDrawable();
        VectorDrawableCompat goodChecked = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.feel_good_press, null);
        VectorDrawableCompat goodNormal = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.feel_good_normal, null);
        goodCompoundDrawable.addState(new int[]{android.R.attr.state_checked}, goodChecked);
        goodCompoundDrawable.addState(new int[]{-android.R.attr.state_checked}, goodNormal);
        goodCompoundDrawable.addState(new int[]{-android.R.attr.state_empty}, goodNormal);
        filterGood.setCompoundDrawablesWithIntrinsicBounds(null, goodCompoundDrawable, null, null);

        AppCompatRadioButton filterGreat = feelRadioGroup.findViewById(R.id.filter_great);
        StateListDrawable greatCompoundDrawable = new StateListDrawable();
        VectorDrawableCompat greatChecked = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.feel_great_press, null);
        VectorDrawableCompat greatNormal = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), R.drawable.feel_great_normal, null);
        greatCompoundDrawable.addState(new int[]{android.R.attr.state_checked}, greatChecked);
        greatCompoundDrawable.addState(new int[]{-android.R.attr.state_checked}, greatNormal);
        greatCompoundDrawable.addState(new int[]{-android.R.attr.state_empty}, greatNormal);
        filterGreat.setCompoundDrawablesWithIntrinsicBounds(null, greatCompoundDrawable, null, null);

        // This listener also fires when onActivityCreated checks the saved feeling.
        // onFeelingSelected then sees the same id and saves nothing.
        feelRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onFeelingSelected(checkedId);
            }
        });
        feelingStatusText = root.findViewById(R.id.feeling_status);

        recommendDescText = root.findViewById(R.id.recommend_desc);

        recommendPager = root.findViewById(R.id.pager_recommend);
        // The adapter inflates pages with the activity as its context.
        RecommendPagerAdapter pagerAdapter = new RecommendPagerAdapter(getActivity());
        recommendPager.setAdapter(pagerAdapter);
        recommendPager.setCurrentItem(0);
        recommendPager.setPageTransformer(true, new PagerTransformer());
        recommendPager.setOnPageChangeListener(recommendPageListener);
        pageIndicator = root.findViewById(R.id.indicator);
        // Must match RecommendPagerAdapter.getCount, which is 3.
        pageIndicator.setPageCount(3);

        // bindAlertCheckBoxes comes from DashboardFragment.
        bindAlertCheckBoxes(root);

        notifyWidget = root.findViewById(R.id.widget_notify);
        notifyBackground = root.findViewById(R.id.bg);
        notifyImage = root.findViewById(R.id.notifyImage);
        notifyAqiImage = root.findViewById(R.id.notifyImageAqi);
        notifyIcon = root.findViewById(R.id.image);
        notifyTitle = root.findViewById(R.id.notifyTitle);
        notifyDesc = root.findViewById(R.id.notifyDesc);
        recommendBtn = root.findViewById(R.id.recommendBtn);
        bottomLine = root.findViewById(R.id.bottomLine);
        skipBtn = root.findViewById(R.id.skipBtn);
        notifyValue = root.findViewById(R.id.notifyValue);
        notifyMeasure = root.findViewById(R.id.notifyMeasure);
        notifyLabel = root.findViewById(R.id.notifyLabel);
        notifyLabelImg = root.findViewById(R.id.notifyLabelImg);
        notifyLoading = root.findViewById(R.id.notifyLoading);

        weatherWidget = root.findViewById(R.id.widget_weather);
        // The weather widget is looked up defensively and starts hidden.
        if (weatherWidget != null) {
            weatherWidget.setVisibility(View.GONE);
        }
        weatherLocalName = root.findViewById(R.id.weatherLocalName);
        weatherTemp = root.findViewById(R.id.weatherTemp);
        weatherTempMeasure = root.findViewById(R.id.weatherTempMeasure);
        weatherWind = root.findViewById(R.id.weatherWind);
        weatherWindMeasure = root.findViewById(R.id.weatherWindMeasure);
        weatherTempRange = root.findViewById(R.id.weatherTempRange);
        weatherImg = root.findViewById(R.id.weatherImg);
        weatherWindImg = root.findViewById(R.id.weatherWindImg);
        weatherWindDir = root.findViewById(R.id.weatherWindDir);
        weatherDesc = root.findViewById(R.id.weatherDesc);
        weatherForecastList = root.findViewById(R.id.weatherForecastRecycler);
        sunriseText = root.findViewById(R.id.weatherSunriseTime);
        sunsetText = root.findViewById(R.id.weatherSunsetTime);
        sunProgress = root.findViewById(R.id.weatherSunProgress);
        weatherPressureItem = root.findViewById(R.id.weatherItemPressure);

        showLessButton = root.findViewById(R.id.weatherShowLessBtn);
        // The collapse and expand buttons only toggle the pressure detail row through
        // setWeatherExpanded.
        showLessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWeatherExpanded(false);
            }
        });

        showMoreButton = root.findViewById(R.id.weatherShowMoreBtn);
        // Hidden here, then shown by setWeatherExpanded(false) in onActivityCreated.
        showMoreButton.setVisibility(View.GONE);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWeatherExpanded(true);
            }
        });
        weatherLoading = root.findViewById(R.id.weatherLoading);
        weatherLoadingBackground = root.findViewById(R.id.weatherLoadingBackground);
        vocLoading = root.findViewById(R.id.vocLoading);
        vocLoadingBackground = root.findViewById(R.id.vocLoadingBackground);
        return root;
    }

    /**
     * Runs after onCreateView, so the views exist. It sets up the horizontal forecast list,
     * collapses the weather details, restores the saved feeling, shows the card spinner and seeds
     * the Bluetooth and location cards.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here rather than in onCreateView; onResume, onPause and the news card all use it
        // afterwards.
        imageLoader = new ImageLoader2();

        LinearLayoutManager layoutManager = new LinearLayoutManager(TheApp.getAppContext(), RecyclerView.HORIZONTAL, false);
        weatherForecastList.setLayoutManager(layoutManager);
        // The list size does not depend on its items.
        weatherForecastList.setHasFixedSize(true);

        setWeatherExpanded(false);
        feelRadioGroup.check(feelingToViewId(GeneralPreferences.getFeelStatus()));

        // The card shows a spinner until the first refreshNotifications call.
        setNotificationLoading(true);

        // Any exception from the news request is swallowed so screen setup continues.
        try {
            fetchNewsIfStale();
        } catch (Exception ignored) {

        }

        // These entries are only stored here; the next refreshNotifications shows them. Demo mode
        // never shows the Bluetooth card at startup.
        if (!isBluetoothEnabled() && !GeneralPreferences.isDemoMode()) {
            pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_BLUETOOTH, new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_BLUETOOTH));
        }

        if (!isLocationEnabled()) {
            pendingNotifications.put(ConstNotificationHolder.TYPE_CONST_NO_GPS, new ConstNotificationHolder(ConstNotificationHolder.TYPE_CONST_NO_GPS));
        }
    }

    /**
     * Handles returns from login (5456), location settings (102) and app settings (101). Any other
     * request code goes to DashboardFragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5456 && resultCode == Activity.RESULT_OK) {
            // Storing a skip time keeps loader 3 from adding the login card again.
            GeneralPreferences.setSkipTime(ConstNotificationHolder.TYPE_CONST_NOTIFY_AUTH, System.currentTimeMillis());
            pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_NOTIFY_AUTH);
            refreshNotifications();
        } else if (requestCode == 102) {
            // Type 14 is cleared only if location is now on; otherwise the card stays.
            if (isLocationEnabled()) {
                pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_NO_GPS);
                refreshNotifications();
                onDataRefreshed();
            }
        } else if (requestCode == 101) {
            // Before API 23 permissions are granted at install time, so nothing changes here.
            // Background location is a separate permission only from API 29, so type 13 is checked
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionFine = ContextCompat.checkSelfPermission(TheApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionFine == PackageManager.PERMISSION_GRANTED) {
                    pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        int permissionBg = ContextCompat.checkSelfPermission(TheApp.getAppContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        if (permissionBg == PackageManager.PERMISSION_GRANTED) {
                            pendingNotifications.remove(ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION_BG);
                        }
                    }
                    // The card is redrawn only when fine location was granted.
                    refreshNotifications();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles widget taps. Most open HistoryActivity with a widget type extra (101 barometer, 102
     * temperature, 103 AQS), plus the current update when one exists.
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), HistoryActivity.class);
        // Removes pending what = 0 messages from the inherited updateHandler before any action.
        updateHandler.removeMessages(0);
        switch (view.getId()) {
            case R.id.widget_barometer: {
                com.lorlavia.app.utils.AnalyticsEvents.logWidgetClick(WidgetType.BAROMETER);
                intent.putExtra("extra.widget.type", 101);
                // currentUpdate is cast to Parcelable so it travels in the intent.
                if (currentUpdate != null) intent.putExtra("extra.widget.data", (Parcelable) currentUpdate);

                startActivityWithTransition(view, intent);
                break;
            }
            case R.id.widget_map: {
                com.lorlavia.app.utils.AnalyticsEvents.logWidgetClick(WidgetType.MAP);
                Intent mapIntent = new Intent(TheApp.getAppContext(), MapActivity.class);
                startActivityWithTransition(view, mapIntent);
                break;
            }
            case R.id.widget_voc: {
                // In demo mode the VOC widget shows an info dialog with the distance text instead
                // of opening history.
                if (GeneralPreferences.isDemoMode()) {
                    DialogFragment fragment = MessageDialogFragment.newInstance(
                            3, 0, TheApp.getAppContext().getString(R.string.label_info_title),
                            TheApp.getAppContext().getString(R.string.label_nearest_device, TheApp.getAppContext().getString( R.string.recommend_demo_pro_2), getDistanceText()));
                    fragment.setCancelable(true);
                    showDialog(fragment, "dialog.demo_info");
                } else {
                    com.lorlavia.app.utils.AnalyticsEvents.logWidgetClick(WidgetType.AQS);
                    intent.putExtra("extra.widget.type", 103);
                    if (currentUpdate != null) intent.putExtra("extra.widget.data", (Parcelable) currentUpdate);

                    startActivityWithTransition(view, intent);
                }
                break;
            }
            case R.id.widget_temperature: {
                com.lorlavia.app.utils.AnalyticsEvents.logWidgetClick(WidgetType.TEMPERATURE);
                intent.putExtra("extra.widget.type", 102);
                if (currentUpdate != null) intent.putExtra("extra.widget.data", (Parcelable) currentUpdate);
                startActivityWithTransition(view, intent);
                break;
            }
            case R.id.widget_recommend: {
                com.lorlavia.app.utils.AnalyticsEvents.logWidgetClick(WidgetType.RECOMMENDATION);
                Intent infoIntent = new Intent(getActivity(), InfoActivity.class);
                // Opens InfoActivity on the recommendation page currently shown, or page 0 if the
                // pager is missing.
                infoIntent.putExtra("extra.type", recommendPager != null ? recommendPager.getCurrentItem() : 0);
                if (getActivity() != null) {
                    startActivity(infoIntent);
                }
                break;
            }
        }
    }

    /**
     * Maps stored feelings 0 to 3 to the bad, ok, good and great buttons; any other value selects
     * good.
     */
    private int feelingToViewId(int feeling) {
        int filterID = R.id.filter_good;
        switch (feeling) {
            case 0:
                filterID = R.id.filter_bad;
                break;
            case 1:
                filterID = R.id.filter_ok;
                break;
            case 2:
                filterID = R.id.filter_good;
                break;
            case 3:
                filterID = R.id.filter_great;
                break;
        }

        return filterID;
    }

    /**
     * Shows the caption for the checked button. Only when it differs from the saved feeling does
     * it log the feeling, save its value (bad 0, ok 1, good 2, great 3, matching feelingToViewId)
     * and send it with the latest update through CommandRunner.
     */
    private void onFeelingSelected(int id) {
        int feelStringID = R.string.widget_feel_good;
        switch (id) {
            case R.id.filter_bad:
                feelStringID = R.string.widget_feel_bad;
                break;
            case R.id.filter_good:
                feelStringID = R.string.widget_feel_good;
                break;
            case R.id.filter_great:
                feelStringID = R.string.widget_feel_great;
                break;
            case R.id.filter_ok:
                feelStringID = R.string.widget_feel_ok;
                break;
        }

        feelingStatusText.setText(TheApp.getAppContext().getResources().getString(feelStringID));
        // This comparison stops the initial check in onActivityCreated from saving or logging
        // again.
        if (id != feelingToViewId(GeneralPreferences.getFeelStatus())) {
            int value = 0;
            Feeling feelingValue = Feeling.GOOD;
            switch (id) {
                case R.id.filter_good:
                    feelingValue = Feeling.GOOD;
                    value = 2;
                    com.lorlavia.app.utils.AnalyticsEvents.logFeeling(feelingValue);
                    GeneralPreferences.setFeelStatus(value);
                    break;
                case R.id.filter_great:
                    feelingValue = Feeling.GREAT;
                    value = 3;
                    com.lorlavia.app.utils.AnalyticsEvents.logFeeling(feelingValue);
                    GeneralPreferences.setFeelStatus(value);
                    break;
                // value stays 0 for bad.
                case R.id.filter_bad:
                    feelingValue = Feeling.BAD;
                    com.lorlavia.app.utils.AnalyticsEvents.logFeeling(feelingValue);
                    GeneralPreferences.setFeelStatus(value);
                    break;
                case R.id.filter_ok:
                    feelingValue = Feeling.OK;
                    value = 1;
                    com.lorlavia.app.utils.AnalyticsEvents.logFeeling(feelingValue);
                    GeneralPreferences.setFeelStatus(value);
                    break;
            }

            // Without a latest update, the feeling is stored but not sent.
            UpdateDataHolder holder = getLatestUpdate();
            if (holder != null) {
                CommandRunner.runUpdateCommand(value, holder, null);
            }
        }
    }

    /**
     * Fills the single notification card for one holder. refreshNotifications calls
     * setNotificationLoading(false) first, which makes the shared views visible and hides the
     * bottom line, so each case only hides or sets what it needs. Each case also replaces the
     * card's click listener, and most reuse bindSkipButton.
     */
    private void bindNotification(ConstNotificationHolder holder) {
        // The icon and AQI circle are reset because only some types set them.
        notifyIcon.setImageResource(0);
        notifyAqiImage.setVisibility(View.GONE);

        bottomLine.setVisibility(View.INVISIBLE);

        int descriptionRes = 0;
        switch (holder.mType) {
            case ConstNotificationHolder.TYPE_CONST_NOTIFY_PM: {
                // Subtype 105 is the 30-minute card; any other subtype is the 5-minute card built
                // by loader 4.
                if (holder.mSubType == ConstNotificationHolder.TYPE_NOTIFY_MSG_PM_UNHEALTHY_SENSITIVE) {
                    notifyTitle.setText(R.string.const_notify_duration_last_hour);
                    notifyImage.setImageResource(R.drawable.notify_aqs_polluted);
                    notifyDesc.setText(TheApp.getAppContext().getResources().getString(R.string.label_info_pm_level3_name));
                } else {
                    notifyTitle.setText(R.string.const_notify_duration_last_5min);
                    notifyImage.setImageResource(R.drawable.notify_aqs_severly_polluted);
                    notifyDesc.setText(TheApp.getAppContext().getResources().getString(R.string.notice_pm_high_title));
                }
                notifyLabel.setText(TheApp.getAppContext().getResources().getString(R.string.const_notify_pm_label));
                notifyLabelImg.setVisibility(View.GONE);
                // mParamFloat holds the PM average chosen in loader 4.
                notifyValue.setText(AirQualityUtils.formatFloat(holder.mParamFloat));
                notifyMeasure.setText(R.string.label_um_m3);
                recommendBtn.setText(TheApp.getAppContext().getResources().getString(R.string.widget_recommendations_title));
                notifyBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.mSubType == ConstNotificationHolder.TYPE_NOTIFY_MSG_PM_UNHEALTHY_SENSITIVE) {
                            com.lorlavia.app.utils.AnalyticsEvents.logNotificationClick(
                                    NotificationType.PM_SENSITIVE);
                        } else {
                            com.lorlavia.app.utils.AnalyticsEvents.logNotificationClick(
                                    NotificationType.PM_UNHEALTHY);
                        }
                        Activity activity = getActivity();
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity)activity).openInfo(1);
                        }
                    }
                });
                bindSkipButton(skipBtn, holder);
                break;
            }
            case ConstNotificationHolder.TYPE_CONST_NOTIFY_HUMIDITY: {
                notifyTitle.setText(R.string.const_notify_duration_last_hour);

                notifyDesc.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                // The text is chosen from the averaged humidity, and the value is shown truncated
                // to an integer.
                if (holder.mParamFloat < 30) {
                    notifyDesc.setText(TheApp.getAppContext().getResources().getString(R.string.notice_humidity_title_low));
                } else if (holder.mParamFloat > 60) {
                    notifyDesc.setText(TheApp.getAppContext().getResources().getString(R.string.notice_humidity_title_high));
                }
                notifyImage.setImageResource(R.drawable.notify_aqs_severly_polluted);
                notifyLabel.setVisibility(View.INVISIBLE);
                notifyLabelImg.setImageResource(R.drawable.ic_humidity_notify);
                notifyValue.setText(String.valueOf((int)holder.mParamFloat));
                notifyMeasure.setText("%");
                recommendBtn.setText(TheApp.getAppContext().getResources().getString(R.string.widget_recommendations_title));
                notifyBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationClick(NotificationType.HUMIDITY);
                        Activity activity = getActivity();
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity)activity).openInfo(2);
                        }
                    }
                });
                bindSkipButton(skipBtn, holder);
                break;
            }
            // Summary card. Standard 0 shows the AQS level name, value and image. Other standards
            // show a coloured circle and use resources named after InfoFragment.countryCodes for
            // the selected standard.
            case ConstNotificationHolder.TYPE_CONST_NOTIFY_AQS: {
                if (GeneralPreferences.getAqiMode() == 0) {
                    String levelText = AirQualityUtils.getAqiLevelName(aqiValue, false);

                    notifyDesc.setText(TheApp.getAppContext().getResources().getString(R.string.label_level_aqs, levelText));
                    notifyLabel.setText(TheApp.getAppContext().getResources().getString(R.string.label_aqs));
                    notifyTitle.setText(TheApp.getAppContext().getResources().getString(R.string.const_notify_title_aqs));
                    notifyImage.setVisibility(View.VISIBLE);
                    notifyImage.setImageResource(AirQualityUtils.getAqiIconRes(aqiValue));
                    notifyValue.setVisibility(View.VISIBLE);
                    notifyValue.setText(String.valueOf(aqiValue));
                } else {
                    notifyImage.setVisibility(View.INVISIBLE);
                    notifyAqiImage.setVisibility(View.VISIBLE);
                    notifyValue.setVisibility(View.GONE);
                    notifyLabel.setVisibility(View.GONE);

                    // The resource is found by name at run time. A missing name gives 0, and the
                    // title is then left as it was.
                    int resId = TheApp.getAppContext().getResources().getIdentifier("label_aqi_title_" + InfoFragment.countryCodes[GeneralPreferences.getAqiMode()],
                            "string", TheApp.getAppContext().getPackageName());
                    if (resId > 0) notifyTitle.setText(TheApp.getAppContext().getResources().getString(resId));

                    resId = TheApp.getAppContext().getResources().getIdentifier("label_aqi_level_" + InfoFragment.countryCodes[GeneralPreferences.getAqiMode()],
                            "array", TheApp.getAppContext().getPackageName());
                    // The level is used only when it was computed for the current standard.
                    // Otherwise the circle shows '--' in gray with the not-available text.
                    if (resId > 0 && aqiLevelIndex != -1 && aqiType == GeneralPreferences.getAqiMode()) {
                        String[] scale = TheApp.getAppContext().getResources().getStringArray(resId);
                        notifyDesc.setText(scale[aqiLevelIndex]);
                        notifyAqiImage.setValueAndColor(
                                String.valueOf(aqiValue),
                                AirQualityUtils.palettes[GeneralPreferences.getAqiMode()][aqiLevelIndex]);
                    } else {
                        notifyDesc.setText(TheApp.getAppContext().getString(R.string.label_aqi_not_available));
                        notifyAqiImage.setValueAndColor("--", TheApp.getAppContext().getResources().getColor(R.color.gray_eb));
                    }
                }
                notifyLabelImg.setVisibility(View.INVISIBLE);
                notifyMeasure.setVisibility(View.INVISIBLE);

                bottomLine.setVisibility(View.VISIBLE);
                // Bottom line: standard 0 shows the averaging period or elapsed time, standards 5
                // and 9 show a 3-hour window, and all others 24 hours.
                if (GeneralPreferences.getAqiMode() == 0) {
                    bottomLine.setText(formatRecordDuration());
                } else if (GeneralPreferences.getAqiMode() == 5 || GeneralPreferences.getAqiMode() == 9) {
                    int hours = 3;
                    bottomLine.setText(TheApp.getAppContext().getResources().getQuantityString(R.plurals.label_hour, hours, hours));
                } else {
                    int hours = 24;
                    bottomLine.setText(TheApp.getAppContext().getResources().getQuantityString(R.plurals.label_hour, hours, hours));
                }

                // The summary card has no buttons; tapping the card is the only action.
                recommendBtn.setVisibility(View.INVISIBLE);
                skipBtn.setVisibility(View.INVISIBLE);

                // Standard 0 opens the period list (dialog code 1, answered in onConfirm). Other
                // standards open HistoryActivity as widget type 104 with the current value and
                // level index.
                notifyBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (GeneralPreferences.getAqiMode() == 0) {
                            ArrayList<String> durations = new ArrayList<String>(
                                    Arrays.asList(TheApp.getAppContext().getResources().getStringArray(R.array.values_avg_settings)));
                            DialogFragment dialog = ListDialogFragment.newInstance(
                                    1, TheApp.getAppContext().getString(R.string.const_notify_title_aqs), null, durations,
                                    GeneralPreferences.getAvgTime());
                            dialog.setCancelable(true);
                            showDialog(dialog, "dialog.avg_stat");
                        } else {
                            com.lorlavia.app.utils.AnalyticsEvents.logWidgetClick(WidgetType.AQI);
                            Intent intent = new Intent(getActivity(), HistoryActivity.class);
                            intent.putExtra("extra.widget.aqi.value", aqiValue);
                            intent.putExtra("extra.widget.aqi.index", aqiLevelIndex);
                            intent.putExtra("extra.widget.type", 104);
                            startActivity(intent);
                        }
                    }
                });
                break;
            }
            case ConstNotificationHolder.TYPE_CONST_NOTIFY_VOC: {
                notifyTitle.setText(R.string.const_notify_duration_last_hour);
                notifyDesc.setText(TheApp.getAppContext().getResources().getString(R.string.const_notify_voc_high));
                notifyImage.setImageResource(R.drawable.notify_aqs_polluted);
                notifyLabel.setText(TheApp.getAppContext().getResources().getString(R.string.info_label_vocs));
                notifyLabelImg.setVisibility(View.GONE);
                notifyValue.setText(AirQualityUtils.formatPpm(holder.mParamFloat, false));
                notifyMeasure.setText(R.string.voc_measure);
                recommendBtn.setText(TheApp.getAppContext().getResources().getString(R.string.widget_recommendations_title));
                notifyBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationClick(NotificationType.VOC_HIGH);
                        Activity activity = getActivity();
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity)activity).openInfo(0);
                        }
                    }
                });
                bindSkipButton(skipBtn, holder);
                break;
            }
            case ConstNotificationHolder.TYPE_CONST_NOTIFY_WEATHER: {
                notifyTitle.setText(R.string.const_notify_duration_last_hour);
                int icon;
                // The description and icon are chosen from mParamInt; unrecognised values fall
                // back to the change text and the cloud icon.
                switch (holder.mParamInt) {
                    case ConstNotificationHolder.TYPE_NOTIFY_MSG_WEATHER_RAIN: {
                        descriptionRes = R.string.barometer_status_outside_rain;
                        icon = R.drawable.weather_rain;
                        break;
                    }
                    case ConstNotificationHolder.TYPE_NOTIFY_MSG_WEATHER_FAIR: {
                        descriptionRes = R.string.barometer_status_outside_fair;
                        icon = R.drawable.weather_partly_cloud;
                        break;
                    }
                    case ConstNotificationHolder.TYPE_NOTIFY_MSG_WEATHER_DRY: {
                        descriptionRes = R.string.barometer_status_outside_very_dry;
                        icon = R.drawable.weather_sun;
                        break;
                    }
                    case ConstNotificationHolder.TYPE_NOTIFY_MSG_WEATHER_STORMY: {
                        descriptionRes = R.string.barometer_status_outside_stormy;
                        icon = R.drawable.weather_storm;
                        break;
                    }
                    default: {
                        descriptionRes = R.string.barometer_status_outside_change;
                        icon = R.drawable.weather_cloud;
                        break;
                    }
                }

                notifyDesc.setText(TheApp.getAppContext().getResources().getString(descriptionRes));
                // This type swaps the image for a stub background and shows the weather icon in
                // notifyIcon instead.
                notifyImage.setBackgroundResource(R.drawable.notify_img_stub);
                notifyImage.setImageResource(0);
                notifyIcon.setImageResource(icon);
                notifyLabel.setVisibility(View.GONE);
                notifyLabelImg.setVisibility(View.GONE);
                notifyValue.setVisibility(View.GONE);
                notifyMeasure.setVisibility(View.GONE);
                recommendBtn.setVisibility(View.INVISIBLE);
                notifyBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationClick(NotificationType.PRESSURE);
                    }
                });
                bindSkipButton(skipBtn, holder);
                break;
            }
            case ConstNotificationHolder.TYPE_CONST_NOTIFY_UPDATE: {
                // The title names the device type; the description uses the firmware title or a
                // not-available label.
                notifyTitle.setText(TheApp.getAppContext().getResources().getString(R.string.const_notify_title_update, AirQualityUtils.getDeviceVersionName(GeneralPreferences.getHwVersion())));
                FirmwareVersion fw = GeneralPreferences.getNewFirmware();
                notifyDesc.setText(TheApp.getAppContext().getResources().getString(R.string.const_notify_desc_update,
                        (fw != null) ? fw.mTitle : TheApp.getAppContext().getString(R.string.label_ver_na)));
                notifyImage.setImageResource(R.drawable.notify_update);
                notifyLabel.setVisibility(View.GONE);
                notifyLabelImg.setVisibility(View.GONE);
                notifyValue.setVisibility(View.GONE);
                notifyMeasure.setVisibility(View.GONE);
                recommendBtn.setText(TheApp.getAppContext().getResources().getString(R.string.label_update));
                notifyBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationClick(NotificationType.UPDATE);
                        Activity act = getActivity();
                        if (act instanceof BaseDrawerActivity) {
                            ((BaseDrawerActivity) act).startFirmwareUpdate();
                        }
                    }
                });
                bindSkipButton(skipBtn, holder);
                break;
            }
            // News card built from the first type 7 message. The image follows display density: a
            // dpToPx(1) of 3 or more picks the x3 image, 2 or more picks x2, and anything else x1.
            // A missing image or URL leaves the image untouched.
            case ConstNotificationHolder.TYPE_CONST_NOTIFY_NEWS: {
                NewsData data = holder.mNewsData;
                notifyTitle.setText(data.mTitle);
                notifyDesc.setText(data.mMessage);

                NewsImage image;
                float density = DisplayUtils.dpToPx(1);
                if (density >= 3) {
                    image = data.mImageX3;
                } else if (density >= 2) {
                    image = data.mImageX2;
                } else {
                    image = data.mImageX1;
                }

                if (image != null && image.mUrl != null) {
                    imageLoader.display(image.mUrl, notifyImage, R.drawable.notify_img_stub);
                }
                notifyLabel.setVisibility(View.GONE);
                notifyLabelImg.setVisibility(View.GONE);
                notifyValue.setVisibility(View.GONE);
                notifyMeasure.setVisibility(View.GONE);
                recommendBtn.setText(data.mButton);
                skipBtn.setText(R.string.widget_skip_btn);

                notifyBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.lorlavia.app.utils.AnalyticsEvents.logNewsClick(data.mId);
                        // Tapping the card logs the click and opens the item's URL in a tab titled
                        // with the news title.
                        IntentFactory.openUrlInTab(getActivity(), data.mTitle, data.mUrl, -1);
                    }
                });

                // The skip button asks the server to skip this news item and redraws. It has its
                // own listener instead of bindSkipButton, so no skip time is stored.
                skipBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.lorlavia.app.utils.AnalyticsEvents.logNewsClose(data.mId);
                        newsSkipRequestKey = CommandRunner.skipNews(data.mId, commandListener);
                        refreshNotifications();
                    }
                });
                break;
            }
            case ConstNotificationHolder.TYPE_CONST_NOTIFY_AUTH: {
                notifyTitle.setText(R.string.label_create_account);
                notifyDesc.setText(R.string.label_create_account_desc);

                notifyImage.setImageResource(R.drawable.ic_login_icon);
                notifyLabel.setVisibility(View.GONE);
                notifyLabelImg.setVisibility(View.GONE);
                notifyValue.setVisibility(View.GONE);
                notifyMeasure.setVisibility(View.GONE);
                recommendBtn.setVisibility(View.INVISIBLE);

                // The card and the button both open the login screen.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationClick(NotificationType.LOGIN);
                        AuthHelper.openLogin(getActivity());
                    }
                };
                notifyBackground.setOnClickListener(listener);

                skipBtn.setText(R.string.label_sign_in);
                skipBtn.setOnClickListener(listener);
                break;
            }
            case ConstNotificationHolder.TYPE_CONST_BLUETOOTH: {
                notifyTitle.setText(R.string.label_warning);
                notifyDesc.setText(R.string.label_bluetooth_disabled);
                notifyImage.setImageResource(R.drawable.bluetooth);
                notifyLabel.setVisibility(View.GONE);
                notifyLabelImg.setVisibility(View.GONE);
                notifyValue.setVisibility(View.GONE);
                notifyMeasure.setVisibility(View.GONE);
                recommendBtn.setVisibility(View.INVISIBLE);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enableBluetooth(true);
                    }
                };
                notifyBackground.setOnClickListener(listener);

                skipBtn.setText(R.string.btn_enable);
                skipBtn.setOnClickListener(listener);
                break;
            }
            // Types 12 and 13 share a card: type 12 opens the app settings directly, and type 13
            // first shows the background-location dialog.
            case ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION_BG:
            case ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION: {
                notifyTitle.setText(R.string.label_warning);
                notifyDesc.setText(holder.mType == ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION ?
                        R.string.label_err_no_location : R.string.label_background_location_warning2);
                notifyImage.setImageResource(R.drawable.ic_location_widget_err);
                notifyLabel.setVisibility(View.GONE);
                notifyLabelImg.setVisibility(View.GONE);
                notifyValue.setVisibility(View.GONE);
                notifyMeasure.setVisibility(View.GONE);
                recommendBtn.setVisibility(View.INVISIBLE);

                View.OnClickListener listener = v -> onBackgroundLocationClick(holder, v);
                notifyBackground.setOnClickListener(listener);

                skipBtn.setText(holder.mType == ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION
                        ? R.string.btn_enable : R.string.label_info_title);
                skipBtn.setOnClickListener(listener);
                break;
            }
            case ConstNotificationHolder.TYPE_CONST_NO_GPS: {
                notifyTitle.setText(R.string.label_warning);
                notifyDesc.setText(R.string.label_location_warning_short);
                notifyImage.setImageResource(R.drawable.ic_location_widget_err);
                notifyLabel.setVisibility(View.GONE);
                notifyLabelImg.setVisibility(View.GONE);
                notifyValue.setVisibility(View.GONE);
                notifyMeasure.setVisibility(View.GONE);
                recommendBtn.setVisibility(View.INVISIBLE);

                // The location-services card opens the system location settings with request 102,
                // which onActivityResult handles.
                View.OnClickListener listener = v -> openLocationSettings(v);
                notifyBackground.setOnClickListener(listener);

                skipBtn.setText(R.string.btn_enable);
                skipBtn.setOnClickListener(listener);
                break;
            }
            case ConstNotificationHolder.TYPE_CONST_NOTIFY_UPGRADE: {
                notifyTitle.setText(TheApp.getAppContext().getResources().getString(R.string.label_upgrade_to_pro_title));
                notifyDesc.setText(TheApp.getAppContext().getResources().getString(R.string.label_upgrade_to_pro_message));
                notifyImage.setImageResource(R.drawable.upgrade_widget);
                notifyLabel.setVisibility(View.GONE);
                notifyLabelImg.setVisibility(View.GONE);
                notifyValue.setVisibility(View.GONE);
                notifyMeasure.setVisibility(View.GONE);
                recommendBtn.setText(TheApp.getAppContext().getResources().getString(R.string.label_upgrade_button));
                // Opens the upgrade page in a tab, with the device MAC, the model name, and the
                // account email, first name and last name appended as query parameters.
                notifyBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.lorlavia.app.utils.AnalyticsEvents.logUpgradeClick(GeneralPreferences.getHwVersion());

                        String serial = GeneralPreferences.getDeviceMac();
                        String model = AqiCalculator.getModelName(GeneralPreferences.getHwVersion());
                        String email = AuthHelper.getEmail();
                        String firstName = AuthHelper.getFirstName();
                        String lastName = AuthHelper.getLastName();

                        String url = TheApp.getAppContext().getResources().getString(R.string.url_upgrade) +
                                "&MAC=" + serial + "&MODEL=" + model + "&EMAIL=" + email + "&FNAME=" + firstName + "&LNAME=" + lastName;
                        IntentFactory.openUrlInTab(getActivity(), TheApp.getAppContext().getResources().getString(R.string.label_upgrade_to_pro_title), url, -1);
                    }
                });
                bindSkipButton(skipBtn, holder);
                break;
            }
            case ConstNotificationHolder.TYPE_CONST_NOTIFY_REFERRAL: {
                notifyTitle.setText(TheApp.getAppContext().getResources().getString(R.string.label_referral_title));
                notifyDesc.setText(TheApp.getAppContext().getResources().getString(R.string.label_referral_message));
                notifyImage.setImageResource(R.drawable.im_referral);
                notifyLabel.setVisibility(View.GONE);
                notifyLabelImg.setVisibility(View.GONE);
                notifyValue.setVisibility(View.GONE);
                notifyMeasure.setVisibility(View.GONE);
                recommendBtn.setText(TheApp.getAppContext().getResources().getString(R.string.label_referral_link));
                // Opens the referral URL from resources in a tab.
                notifyBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationClick(NotificationType.REFERRAL);
                        String url = TheApp.getAppContext().getResources().getString(R.string.url_referral);
                        IntentFactory.openUrlInTab(getActivity(), TheApp.getAppContext().getResources().getString(R.string.label_referral_title), url, -1);
                    }
                });
                bindSkipButton(skipBtn, holder);
                break;
            }
        }
    }

    /**
     * The result returns as request 102, which clears type 14 once location is on.
     */
    private void openLocationSettings(View v) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 102);
    }

    /**
     * The dialog uses code 2 and cannot be cancelled by tapping outside. Confirming opens app
     * settings through onConfirm; cancelling stores the type 13 skip time through onCancel.
     */
    private void onBackgroundLocationClick(ConstNotificationHolder holder, View v) {
        if (holder.mType == ConstNotificationHolder.TYPE_CONST_LOCATION_PERMISSION) {
            openAppSettings();
        } else {
            DialogFragment dialog = MessageDialogFragment.newInstanceFull(
                    2, 0, TheApp.getAppContext().getString(R.string.label_warning),
                    TheApp.getAppContext().getString(R.string.label_background_location_warning),
                    TheApp.getAppContext().getString(R.string.btn_enable), true,
                    null, 0, TheApp.getAppContext().getString(R.string.label_cancel), false);
            dialog.setCancelable(false);
            showDialog(dialog, "dialog.bg_permission");
        }
    }

    /**
     * Opens this app's details page. The return, as request 101, rechecks the location
     * permissions.
     */
    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", TheApp.getAppContext().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    /**
     * Standard skip: logs per type, stores the current time as that type's skip time, removes the
     * entry and redraws. Loader 4 then ignores older readings for types 1 to 4, and the update
     * card waits 24 hours for type 5.
     */
    private void bindSkipButton(TextView view, final ConstNotificationHolder holder) {
        view.setText(R.string.widget_skip_btn);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (holder.mType) {
                    case ConstNotificationHolder.TYPE_CONST_NOTIFY_HUMIDITY:
                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationClose(
                                NotificationType.HUMIDITY);
                        break;
                    case ConstNotificationHolder.TYPE_CONST_NOTIFY_PM:
                        if (holder.mSubType == ConstNotificationHolder.TYPE_NOTIFY_MSG_PM_UNHEALTHY_SENSITIVE) {
                            com.lorlavia.app.utils.AnalyticsEvents.logNotificationClose(
                                    NotificationType.PM_SENSITIVE);
                        } else {
                            com.lorlavia.app.utils.AnalyticsEvents.logNotificationClose(
                                    NotificationType.PM_UNHEALTHY);
                        }

                        break;
                    case ConstNotificationHolder.TYPE_CONST_NOTIFY_VOC:
                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationClose(
                                NotificationType.VOC_HIGH);
                        break;
                    case ConstNotificationHolder.TYPE_CONST_NOTIFY_WEATHER:
                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationClose(
                                NotificationType.PRESSURE);
                        break;
                    case ConstNotificationHolder.TYPE_CONST_NOTIFY_UPDATE:
                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationClose(
                                NotificationType.UPDATE);
                        break;
                    case ConstNotificationHolder.TYPE_CONST_NOTIFY_UPGRADE:
                        com.lorlavia.app.utils.AnalyticsEvents.logUpgradeClose(
                                GeneralPreferences.getHwVersion());
                        break;
                    case ConstNotificationHolder.TYPE_CONST_NOTIFY_REFERRAL:
                        com.lorlavia.app.utils.AnalyticsEvents.logNotificationClose(
                                NotificationType.REFERRAL);
                        break;
                }

                GeneralPreferences.setSkipTime(holder.mType, System.currentTimeMillis());
                pendingNotifications.remove(holder.mType);
                refreshNotifications();
            }
        });
    }

    /**
     * Fills the pressure item's left column (pressure in the chosen unit) and right column
     * (humidity %) from the current weather. Only mode 100 is handled; any other mode leaves root
     * null, so nothing is written.
     */
    private void bindWeatherDetails(int sensorMode) {
        String leftMeasure;
        String rightMeasure;
        String leftValue;
        String rightValue;
        String leftLabel;
        String rightLabel;

        View root = null;
        switch (sensorMode) {
            case 100:
                root = weatherPressureItem;
                // Pressure is converted to the user's unit, then truncated to an integer.
                leftValue = String.valueOf((int) PressureUtils.scaleByUnit((float) forecastResponse.currentWeather.main.getPressure()));
                leftMeasure = PressureUtils.getPressureUnitName();
                leftLabel = TheApp.getAppContext().getResources().getString(R.string.label_pressure_header);

                rightValue = String.valueOf(forecastResponse.currentWeather.main.humidity);
                rightMeasure = "%";
                rightLabel = TheApp.getAppContext().getResources().getString(R.string.humidity_title);
                break;
            default: {
                rightValue = rightMeasure = "";
                leftValue = leftMeasure = "";
                leftLabel = leftMeasure;
                rightLabel = leftLabel;
                break;
            }
        }

        if (root != null) {
            TextView miscValueLeft = root.findViewById(R.id.weatherMiscValueLeft);
            TextView measureLeft = root.findViewById(R.id.weatherLeftMeasure);
            TextView labelLeft = root.findViewById(R.id.weatherLabelLeft);

            TextView miscValueRight = root.findViewById(R.id.weatherMiscValueRight);
            TextView measureRight = root.findViewById(R.id.weatherMeasureRight);
            TextView labelRight = root.findViewById(R.id.weatherLabelRight);

            miscValueLeft.setText(leftValue);
            measureLeft.setText(leftMeasure);
            labelLeft.setText(leftLabel);

            miscValueRight.setText(rightValue);
            measureRight.setText(rightMeasure);
            labelRight.setText(rightLabel);
        }
    }

    /**
     * true hides the card contents behind the spinner; false makes every content view visible
     * again. The bottom line is hidden either way and shown again only by the summary card.
     */
    private void setNotificationLoading(boolean loading) {
        notifyLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        int visibility = loading ? View.INVISIBLE : View.VISIBLE;
        notifyTitle.setVisibility(visibility);
        notifyDesc.setVisibility(visibility);
        notifyImage.setVisibility(visibility);
        notifyLabel.setVisibility(visibility);
        notifyLabelImg.setVisibility(visibility);
        notifyValue.setVisibility(visibility);
        notifyMeasure.setVisibility(visibility);
        // The button colour is reset here because it is shared by all card types.
        recommendBtn.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.dark_sky_blue_two));
        recommendBtn.setVisibility(visibility);
        skipBtn.setVisibility(visibility);
        bottomLine.setVisibility(View.GONE);
    }

    /**
     * The change is posted to the view's queue so it runs on the UI thread.
     */
    private void setVocLoading(final boolean loading) {
        vocLoading.post(new Runnable() {
            @Override
            public void run() {
                vocLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
                vocLoadingBackground.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * While loading, the details collapse and show-more cannot be clicked. Ending the load does
     * not re-expand them.
     */
    private void setWeatherLoading(final boolean loading) {
        weatherLoading.post(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    setWeatherExpanded(!loading);
                }
                showMoreButton.setClickable(!loading);
                weatherLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
                weatherLoadingBackground.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Show-more and show-less swap with each other, and only the pressure row expands.
     */
    private void setWeatherExpanded(boolean expanded) {
        showMoreButton.setVisibility(expanded ? View.GONE : View.VISIBLE);
        showLessButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
        weatherPressureItem.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the activity with a shared-element transition from the tapped widget, using its
     * transition name. Nothing happens without a host activity.
     */
    private void startActivityWithTransition(View view, Intent intent) {
        Activity act = getActivity();
        if (act != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    act,
                    new Pair<>(view, ViewCompat.getTransitionName(view)));

            startActivity(intent, options.toBundle());
        }
    }

    /**
     * Shows the highest-priority pending card: the first type in
     * ConstNotificationHolder.PRIORITIES present in the map. When none is present the widget is
     * hidden. It also ends the card's loading state.
     */
    private void refreshNotifications() {
        setNotificationLoading(false);
        if (pendingNotifications.size() > 0) {
            for (int priority : ConstNotificationHolder.PRIORITIES) {
                ConstNotificationHolder notifyHolder =
                        pendingNotifications.get(priority);
                if (notifyHolder != null) {
                    notifyWidget.setVisibility(View.VISIBLE);
                    bindNotification(notifyHolder);
                    return;
                }
            }
        }

        notifyWidget.setVisibility(View.GONE);
    }

    /**
     * Dropping the forecast means the next bind needs a fresh response.
     */
    @Override
    public void onPause() {
        super.onPause();
        forecastResponse = null;
        imageLoader.pause();
    }

    /**
     * Starts the average AQS task, updates the battery and visibility, and restarts the summary (2
     * or 5), recent-history (4) and news (3) loaders. The loaders run only when a device MAC is
     * stored, so without one no loader-based cards appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        imageLoader.resume();

        AsyncTask<Void, Void, Integer> task = new AverageAqiTask(HomeFragment.this);
        // A new task runs on every resume, so the average is recomputed each time the screen
        // returns.
        task.execute(new Void[0]);
        updateBatteryStatus(fetchCurrentUpdate());

        updateVisibility();

        if (barometerWidget != null) {
            barometerWidget.setVisibility(GeneralPreferences.canUsePressure() ? View.VISIBLE : View.GONE);
        }

        if (!TextUtils.isEmpty(GeneralPreferences.getDeviceMac())) {
            getLoaderManager().restartLoader(GeneralPreferences.getAqiMode() == 0 ? 2 : 5, null, this);
            getLoaderManager().restartLoader(4, null, this);
            getLoaderManager().restartLoader(3, null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageLoader.stop();
    }

    /**
     * Binds the current weather, the sunrise/sunset progress and the next 24 hours of forecast.
     * Each part is skipped when its data is null.
     */
    private void bindWeather() {
        if (forecastResponse == null) return;

        if (forecastResponse.city != null) {
            weatherLocalName.setText(forecastResponse.city.name);
        }

        if (forecastResponse.currentWeather != null) {
            if (forecastResponse.currentWeather.main != null) {
                WeatherMain main = forecastResponse.currentWeather.main;
                weatherTemp.setText(String.valueOf((int) main.getTemp()));
                weatherTempMeasure.setText(AirQualityUtils.getTemperatureUnit());
                weatherTempRange.setText(TheApp.getAppContext().getResources().getString(R.string.weather_temp_range,
                        String.valueOf((int) main.tempMax),
                        String.valueOf((int) main.tempMin)));
                bindWeatherDetails(100);
            }

            if (forecastResponse.currentWeather.wind != null) {
                Wind wind = forecastResponse.currentWeather.wind;

                weatherWind.setText(String.valueOf((int) wind.speed));
                weatherWindMeasure.setText(AirQualityUtils.getSpeedUnit());
                // The wind direction icon and name are both derived from the degree value
                // truncated to an integer.
                weatherWindImg.setImageResource(AirQualityUtils.getWindDirectionIcon((int)wind.deg));
                weatherWindDir.setText(TheApp.getAppContext().getResources().getString(AirQualityUtils.getWindDirectionLabel((int)wind.deg)));
            }

            if (forecastResponse.currentWeather.weather != null && forecastResponse.currentWeather.weather.length > 0) {
                String weatherDescription = forecastResponse.currentWeather.weather[0].description;
                // Upper-cases the first character, so 'light rain' becomes 'Light rain'.
                weatherDesc.setText(weatherDescription.substring(0, 1).toUpperCase() + weatherDescription.substring(1));
                weatherImg.setImageResource(AirQualityUtils.getWeatherIconRes(forecastResponse.currentWeather.weather[0].icon));
            }

            if (forecastResponse.currentWeather.sys != null) {
                Sys sys = forecastResponse.currentWeather.sys;
                // Times arrive in seconds, hence the multiplication by 1000L.
                sunriseText.setText(DashboardFragment.shortTimeFormat.format(new Date(sys.sunrise * 1000L)));
                sunsetText.setText(DashboardFragment.shortTimeFormat.format(new Date(sys.sunset * 1000L)));
                // Fraction of daylight elapsed. For sunrise 06:00, sunset 18:00 and dt 12:00 this
                // gives 0.5; values above 1 after sunset are capped at 1.
                float progress = (float) (forecastResponse.currentWeather.dt - sys.sunrise) / (sys.sunset - sys.sunrise);
                sunProgress.setProgress(progress > 1 ? 1 : progress);
            }
        }

        if (forecastResponse.list != null && forecastResponse.list.length > 0) {
            ArrayList<WeatherResponse> weatherData = new ArrayList<>();
            WeatherResponse current = forecastResponse.currentWeather;
            weatherData.add(current);

            for (WeatherResponse response : forecastResponse.list) {
                // Keeps forecast entries after the current time and within 24 * 60 * 60 = 86400
                // seconds of it, placed after the current weather as the first item.
                if (response.dt > current.dt && response.dt <= current.dt + 24 * 60 * 60) {
                    weatherData.add(response);
                }
            }

            // The adapter is built from the first list only; later calls reattach the same
            // adapter.
            if (forecastAdapter == null) {
                forecastAdapter = new WeatherForecastAdapter(weatherData);
                weatherForecastList.setAdapter(forecastAdapter);
            } else {
                weatherForecastList.setAdapter(forecastAdapter);
            }
        }
    }

    /**
     * Turns the battery reading into a drawable level. With percent support, the percentage maps
     * to 0 to 5: 85 gives 5, 61 gives 4, 41 gives 3, 21 gives 2, 1 to 20 gives 1, and 0 gives 0.
     * Charging overrides this with level 6. Without percent support, the raw battery value is the
     * level.
     */
    public void updateBatteryStatus(final UpdateDataHolder data) {
        // Null data shows level 0 and leaves the percent text unchanged.
        if (data == null) {
            batteryIcon.post(new Runnable() {
                @Override
                public void run() {
                    batteryIcon.setImageLevel(0);
                }
            });
        } else {
            batteryIcon.post(new Runnable() {
                @Override
                public void run() {
                    int level = data.getBattery();
                    if (GeneralPreferences.isHwAboveTwo()) {
                        level = data.getBattery() > 80 ? 5 : data.getBattery() > 60 ? 4 : data.getBattery() > 40 ? 3 : data.getBattery() > 20 ? 2 : data.getBattery() > 0 ? 1 : 0;
                    }
                    batteryIcon.setImageLevel(data.isCharging() ? 6 : level);
                }
            });

            if (GeneralPreferences.isHwAboveTwo()) {
                // Locale.US keeps ASCII digits in the percent text.
                batteryPercent.setText(String.format(Locale.US, "%d%%", data.getBattery()));
            }
        }
    }

    /**
     * Three-page adapter for the recommendation images; demo mode swaps in demo images. Touches
     * and taps on a page are forwarded to recommendTouchView, so the pager acts like the widget
     * itself and opens InfoActivity through onClick.
     */
    public class RecommendPagerAdapter extends PagerAdapter {
        private Context context;

        public RecommendPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is cast to ConstraintLayout, so pager_item_recommend must keep that
            // root type.
            container.removeView((ConstraintLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and added to the container manually below.
            View view = inflater.inflate(R.layout.pager_item_recommend, null);
            ImageView pagerImage = view.findViewById(R.id.recommendImageView);
            int imageId = R.drawable.recommend_background_voc;
            boolean demo = GeneralPreferences.isDemoMode();
            switch (position) {
                case 1:
                    imageId = demo ? R.drawable.recommend_demo_pro : R.drawable.recommend_background_pm;
                    break;
                case 2:
                    imageId = demo ? R.drawable.recommend_demo_plus : R.drawable.recommend_background_hum;
                    break;
                default:
                    imageId = demo ? R.drawable.recommend_demo_mask : R.drawable.recommend_background_voc;
                    break;
            }
            pagerImage.setImageResource(imageId);
            pagerImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Forwards every touch event to the widget view and consumes it.
                    recommendTouchView.onTouchEvent(event);
                    return true;
                }
            });
            pagerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the widget's click listener, which is this fragment's onClick with the
                    // widget_recommend id.
                    recommendTouchView.callOnClick();
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (ConstraintLayout) object;
        }

        @Override
        public int getCount() {
            // Must match the indicator's page count set in onCreateView.
            return 3;
        }
    }
}
