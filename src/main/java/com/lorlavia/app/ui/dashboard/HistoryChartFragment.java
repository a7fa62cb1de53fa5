/*
 * Shows history bar charts for one group of sensor readings, picked by the fragment arguments,
 * with hour, day, week, month and year selectors, back and forward stepping and a date picker.
 * onCreateView picks the layout, charts and title resources for the mode. onActivityCreated
 * restores selectedDate and calls refreshDate, which goes through setPeriodType to startLoadTask.
 * HistoryLoadTask runs on a single-thread executor: it turns selectedDate and periodType into a
 * stored range, queries HistoryStore, fills the charts and records maxChartOffset, then on the
 * main thread shows the charts, updates the date labels and scrolls them through refreshCharts.
 * selectedDate and periodType are the shared state that formatLabel, the loader and the labels all
 * read, and loadLock guards loadTask so only one load runs at a time.
 */
package com.lorlavia.app.ui.dashboard;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.StorageContract;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.ui.HistoryActivity;
import com.lorlavia.app.ui.charts.MyBarChart;
import com.lorlavia.app.ui.charts.MyBarEntry;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.ChartUtils;
import com.lorlavia.app.utils.CursorHelper;
import com.lorlavia.app.utils.DisplayUtils;
import com.lorlavia.app.utils.PressureUtils;
import com.lorlavia.ble.UpdateDataHolder;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.jobs.MoveViewJob;
import com.github.mikephil.charting.jobs.ZoomJob;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ObjectPool;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Also listens for date-picker results, clicks on the date, back and forward controls, and scroll
 * changes that pick which section title the activity shows.
 */
public class HistoryChartFragment extends DashboardFragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener, NestedScrollView.OnScrollChangeListener {

    /**
     * Root of the inflated layout; its scroll callbacks drive the activity title in
     * onScrollChange.
     */
    private NestedScrollView scrollView;

    /**
     * secondaryChart stays null when ChartUtils.getDataTypes returns a single type for the mode,
     * so every use of it is null-checked.
     */
    private BarChart primaryChart, secondaryChart;

    /**
     * The three PM charts are assigned only when sensorMode is 103 and
     * GeneralPreferences.isHwVersionFour() is true; every use repeats that same check because the
     * fields are null otherwise.
     */
    private BarChart pm1Chart;
    private BarChart pm25Chart;
    private BarChart pm10Chart;

    /**
     * The second selector exists only for modes with more than one chart type, and the third only
     * in mode 103; onPeriodSelected keeps their checked buttons in step.
     */
    private RadioGroup firstPeriodSelector, secondPeriodSelector, thirdPeriodSelector;
    private ImageView firstBackButton, firstForwardButton;
    private ImageView secondBackButton, secondForwardButton;
    private ImageView thirdBackButton, thirdForwardButton;

    /**
     * Each array lists one selector's buttons in periodType order, so a button's position in its
     * array is the period index; onPeriodSelected relies on this to translate a button on one
     * selector into the matching button on another.
     */
    private int[] firstPeriodIds = new int[]{R.id.filter_hour_first, R.id.filter_day_first, R.id.filter_week_first, R.id.filter_month_first, R.id.filter_year_first};
    private int[] secondPeriodIds = new int[]{R.id.filter_hour_second, R.id.filter_day_second, R.id.filter_week_second, R.id.filter_month_second, R.id.filter_year_second};
    private int[] thirdPeriodIds = new int[]{R.id.filter_hour_third, R.id.filter_day_third, R.id.filter_week_third, R.id.filter_month_third, R.id.filter_year_third};

    /**
     * Set for the length of onPeriodSelected, so that the check() calls it makes on the other
     * selectors, which fire their change listeners, do not re-enter onPeriodSelected.
     */
    private boolean suppressPeriodCallback;

    private TextView firstDateText, secondDateText, thirdDateText;

    /**
     * Title resource ids stay 0 when onCreateView does not assign them (mode 104 assigns none),
     * and onScrollChange tests them against 0 before using them.
     */
    private TextView secondTitleText, thirdTitleText;
    private int firstTitleResId, secondTitleResId, thirdTitleResId;

    /**
     * AQI section of mode 104: the number, level title and description, and the read-more link.
     */
    private TextView aqiValue, aqiTitle, aqiDescription;
    private View aqiReadMore;

    /**
     * Non-null while a load is running; onPostExecute clears it under loadLock. startLoadTask
     * does not start a second task while it is set; a request for another period, mode or date
     * sets reloadPending instead, and onPostExecute then starts one more load.
     */
    private HistoryLoadTask loadTask;

    /**
     * Set under loadLock when a load for another selection is requested while one is running.
     */
    private boolean reloadPending;

    /**
     * One thread, so loads run one after another and never overlap on the chart data.
     */
    protected Executor executor = Executors.newSingleThreadExecutor();

    // 0 hour, 1 day, 2 week, 3 month, 4 year
    private int periodType = 0;

    /**
     * Guards reads and writes of loadTask between startLoadTask and onPostExecute.
     */
    private final Object loadLock = new Object();

    /**
     * The selected date and time. The query range, the axis labels and the date labels are all
     * derived from it. It is saved as "ts" and restored in onActivityCreated.
     */
    private Calendar selectedDate = Calendar.getInstance();

    /**
     * Written by HistoryLoadTask on its worker thread and read by refreshCharts, which scrolls
     * every chart to this x value after a load.
     */
    private int maxChartOffset;

    /**
     * Start margin last applied by applyChartMargins; ChartMarkerView uses it to decide when a
     * marker would spill off the left edge.
     */
    private int chartMarginStart;


    /**
     * X values on the axis are bar indices; the value is truncated to an int and formatted as a
     * short label for the current period.
     */
    private ValueFormatter axisFormatter = new ValueFormatter() {

        @Override
        public String getFormattedValue(float value) {
            return formatLabel((int) value, false);
        }
    };

    /**
     * Replaces the static job pools of MoveViewJob and ZoomJob with new two-slot pools, through
     * reflection, so that pooled jobs created for this view's charts are no longer held by the
     * static pools once the view is gone. Each replacement is tried separately, and a failure only
     * prints its stack trace.
     */
    private void resetChartPools() {
        try {
            Field pool = MoveViewJob.class.getDeclaredField("pool");
            pool.setAccessible(true);
            // The first argument of Field.set is null because the field is static; the template
            // instance passed to ObjectPool.create has no chart or view attached.
            pool.set(null, ObjectPool.create(2, MoveViewJob.getInstance(null, 0f, 0f, null, null)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Field pool = ZoomJob.class.getDeclaredField("pool");
            pool.setAccessible(true);
            pool.set(null, ObjectPool.create(2, ZoomJob.getInstance(null, 0f, 0f, 0f, 0f, null, null, null)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the configuration's locale list from API 24 (N) on, and the older single locale field
     * below it.
     */
    private Locale currentLocale() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? TheApp.getAppContext().getResources().getConfiguration().getLocales().get(0)
                : TheApp.getAppContext().getResources().getConfiguration().locale;
    }

    /**
     * Each format is built once per fragment with the configuration locale in effect at
     * construction time.
     */
    private DateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm", TheApp.getAppContext().getResources().getConfiguration().locale);
    private DateFormat hourMinuteFormatAlt = new SimpleDateFormat("HH:mm", TheApp.getAppContext().getResources().getConfiguration().locale);
    private DateFormat dayMonthYearFormat = new SimpleDateFormat("dd MMM yyyy", TheApp.getAppContext().getResources().getConfiguration().locale);
    private DateFormat monthYearFormat = new SimpleDateFormat("MMM yyyy", TheApp.getAppContext().getResources().getConfiguration().locale);
    private DateFormat yearFormat = new SimpleDateFormat("yyyy", TheApp.getAppContext().getResources().getConfiguration().locale);
    private DateFormat weekdayFormat = new SimpleDateFormat("EE", TheApp.getAppContext().getResources().getConfiguration().locale);
    private DateFormat dayMonthHourMinuteFormat = new SimpleDateFormat("dd MMM HH:mm", TheApp.getAppContext().getResources().getConfiguration().locale);
    private DateFormat dayMonthFormat = new SimpleDateFormat("dd MMM", TheApp.getAppContext().getResources().getConfiguration().locale);
    private DateFormat monthFormat = new SimpleDateFormat("MMM", TheApp.getAppContext().getResources().getConfiguration().locale);


    /**
     * Turns a bar index into a label relative to selectedDate and periodType; detailed selects the
     * longer form used by markers. Hour: index minutes after :55 of the previous hour, so with
     * selectedDate at 14:20, index 5 gives 14:00. Day: index hours after midnight. Week: index days
     * after the first day of the week. Month: day index+1. Year: month index. An unknown period
     * returns an empty string.
     */
    private String formatLabel(int index, boolean detailed) {

        Calendar tempCal = Calendar.getInstance();
        // Works on a copy so that selectedDate, which is shared with the loader and the labels, is
        // never changed here.
        tempCal.setTimeInMillis(selectedDate.getTimeInMillis());

        if (periodType == 0) { // hour
            tempCal.add(Calendar.HOUR_OF_DAY, -1);
            // Matches the start of the hour query in HistoryLoadTask: with selectedDate at 14:20 the
            // base is 13:55, so index 0 is 13:55 and index 65 is 15:00.
            tempCal.set(Calendar.MINUTE, 55);
            tempCal.set(Calendar.SECOND, 0);
            tempCal.set(Calendar.MILLISECOND, 0);

            tempCal.add(Calendar.MINUTE, index);

            return hourMinuteFormat.format(tempCal.getTime());
        }

        // Every period other than hour counts from midnight of the selected day.
        tempCal.set(Calendar.MINUTE, 0);
        tempCal.set(Calendar.SECOND, 0);
        tempCal.set(Calendar.MILLISECOND, 0);
        tempCal.set(Calendar.HOUR_OF_DAY, 0);

        if (periodType == 1) { // day

            tempCal.add(Calendar.HOUR_OF_DAY, index);

            return detailed ? dayMonthHourMinuteFormat.format(tempCal.getTime()) : hourMinuteFormat.format(tempCal.getTime());
        } else if (periodType == 2) { // week

            if (detailed) {
                // Moves to the first day of the week that contains the selected date, as defined
                // by the calendar's locale, before adding the index in days.
                tempCal.set(Calendar.DAY_OF_WEEK, tempCal.getFirstDayOfWeek());
                tempCal.add(Calendar.DAY_OF_MONTH, index);

                return dayMonthYearFormat.format(tempCal.getTime());
            } else {

                int count = 7;
                String days[] = new String[count];

                // Decides whether Sunday stays first or is moved to the end of the label array.
                boolean weekStartsOnSunday = tempCal.getFirstDayOfWeek() == Calendar.SUNDAY;

                int j = 0;
                // Walks Sunday through Saturday. When the week does not start on Sunday, Sunday is
                // written to slot 6 and j is stepped back to -1 so the following j++ brings it to
                // 0, and Monday through Saturday fill slots 0 to 5.
                for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
                    tempCal.set(Calendar.DAY_OF_WEEK, i);
                    String sDay = weekdayFormat.format(tempCal.getTime());

                    // when the week starts on Monday, Sunday goes last
                    if (i == Calendar.SUNDAY && !weekStartsOnSunday) {
                        days[count - 1] = sDay;
                        j--;
                    } else {
                        days[j] = sDay;
                    }

                    j++;
                }

                // Indices outside 0 to 6 get an empty label instead of throwing.
                return index < count && index >= 0? days[index] : "";
            }
        } else if (periodType == 3) { // month

            // Index 0 is the 1st of the month. A Calendar in its default lenient mode rolls an
            // index past the last day into the following month.
            tempCal.set(Calendar.DAY_OF_MONTH, index + 1);

            return detailed ? dayMonthYearFormat.format(tempCal.getTime()) : dayMonthFormat.format(tempCal.getTime());
        } else if (periodType == 4) { // year

            if (detailed) {
                // Index 0 is January because Calendar months start at 0.
                tempCal.set(Calendar.MONTH, index);

                return monthYearFormat.format(tempCal.getTime());
            } else {
                int count = 12;
                String months[] = new String[count];


                int j = 0;
                for (int i = 1; i <= count; i++) {
                    tempCal.set(Calendar.MONTH, i - 1);
                    String monthName = monthFormat.format(tempCal.getTime());
                    // Non-detailed year labels are only the first character of the abbreviated
                    // month name.
                    months[j] = String.valueOf(monthName.charAt(0));
                    j++;
                }

                // Indices outside 0 to 11 get an empty label.
                return index < count && index >= 0? months[index] : "";
            }
        }

        return "";
    }

    public HistoryChartFragment() {
    }

    /**
     * Packs the arguments that onCreateView reads back under the same keys. extraAqiValue goes under
     * "arg.type.aqi.value" and extraAqiLevel under "arg.type.aqi.index"; in mode 104 extraAqiValue is
     * shown as the number, while extraAqiLevel selects the level text and colour, with -1 meaning no
     * reading.
     */
    public static HistoryChartFragment newInstance(int headerId, int type, UpdateDataHolder currentUpdate, int extraAqiValue, int extraAqiLevel) {
        HistoryChartFragment f = new HistoryChartFragment();
        Bundle bun = new Bundle();
        bun.putInt("arg.headerId", headerId);
        bun.putInt("arg.type.widget", type);
        bun.putInt("arg.type.aqi.value", extraAqiValue);
        bun.putInt("arg.type.aqi.index", extraAqiLevel);
        bun.putParcelable("arg.type.second.data", currentUpdate);
        f.setArguments(bun);
        return f;
    }

    /**
     * Every period change starts a reload, which is queued if a load is already running.
     */
    private void setPeriodType(int periodType) {
        this.periodType = periodType;
        startLoadTask();
    }

    /**
     * Runs on the main thread after a load. It stops any fling in progress before moving the view,
     * so momentum cannot carry a chart away from the end position, then scrolls every chart to
     * maxChartOffset so the newest bars are visible, re-arms scrolling and hides the progress
     * indicator.
     */
    private void refreshCharts() {

        MyBarChart priChart = (MyBarChart) this.primaryChart;
        MyBarChart secChart = (MyBarChart) this.secondaryChart;

        priChart.cancelScroll();

        if (secChart != null)
            secChart.cancelScroll();

        this.primaryChart.moveViewToX(maxChartOffset);
        if (this.secondaryChart != null)
            this.secondaryChart.moveViewToX(maxChartOffset);

        // The PM charts are moved along with the others but are not MyBarChart-cast, so they get
        // no cancelScroll or resetScrolling call.
        if (this.sensorMode == 103 && GeneralPreferences.isHwVersionFour()) {
            pm1Chart.moveViewToX(maxChartOffset);
            pm25Chart.moveViewToX(maxChartOffset);
            pm10Chart.moveViewToX(maxChartOffset);
        }

        priChart.resetScrolling();

        if (secChart != null)
            secChart.resetScrolling();

        showProgress(false);

    }

    /**
     * Called with the id of the selector group the user changed. It works out which period button
     * is checked there, checks the same period on the other selectors, applies margins and
     * reloads. Example in mode 102: the user taps week on the second selector, so filter is the
     * second group, the checked id matches secondPeriodIds[2] and item is 2; the first selector is
     * then checked at firstPeriodIds[2], and setPeriodType(2) starts a week load.
     */
    private void onPeriodSelected(int id) {
        suppressPeriodCallback = true;

        int[] ids;
        int[] toCheck;
        RadioGroup filter, opposite;
        final int sensorMode = this.sensorMode;

        firstPeriodSelector.getId();

        // the selector that follows the one that was changed
        if (id == firstPeriodSelector.getId()) {
            opposite = secondPeriodSelector;
        } else {
            opposite = firstPeriodSelector;
        }

        // Modes 104 and 101 have only the first selector in use, so it is both the source and the
        // target, and re-checking the button it already has changes nothing.
        if (sensorMode != 104 && sensorMode != 101) {
            if (id == secondPeriodSelector.getId()) {
                filter = secondPeriodSelector;
                ids = secondPeriodIds;
                toCheck = firstPeriodIds;
            } else if (this.sensorMode == 103 && id == thirdPeriodSelector.getId()) {
                filter = thirdPeriodSelector;
                ids = thirdPeriodIds;
                toCheck = firstPeriodIds;
            } else {
                filter = firstPeriodSelector;
                ids = firstPeriodIds;
                toCheck = secondPeriodIds;
            }
        } else {
            opposite = firstPeriodSelector;
            ids = firstPeriodIds;
            filter = opposite;
            toCheck = ids;
        }

        int checkedId = filter.getCheckedRadioButtonId();
        int item;
        // Any id that matches none of the first four positions is treated as year, index 4.
        if (checkedId == ids[0]) {
            item = 0;
        } else if (checkedId == ids[1]) {
            item = 1;
        } else if (checkedId == ids[2]) {
            item = 2;
        } else if (checkedId == ids[3]) {
            item = 3;
        } else {
            item = 4;
        }

        // This check() fires the other group's change listener, but suppressPeriodCallback is
        // still true, so the call does not loop back here.
        opposite.check(toCheck[item]);

        // In mode 103 all three selectors are forced to the chosen period, whichever one the user
        // touched.
        if (sensorMode == 103) {
            secondPeriodSelector.check(secondPeriodIds[item]);
            thirdPeriodSelector.check(thirdPeriodIds[item]);
        }

        // Margins are applied before the load starts, so the charts are laid out with the new
        // margin when new data arrives.
        applyChartMargins(item);

        setPeriodType(item);

        // Cleared only after setPeriodType has returned; the load itself is asynchronous and does
        // not depend on this flag.
        suppressPeriodCallback = false;
    }

    /**
     * Only a HistoryActivity host gets its title changed; any other host is left alone.
     */
    private void setActivityTitle(int titleResource) {
        Activity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).setTitle(titleResource);
        }
    }

    /**
     * Refreshes the date labels and reloads data for the current period; both read selectedDate, so
     * callers change selectedDate first.
     */
    private void refreshDate() {
        updateDateLabels(selectedDate.getTimeInMillis());
        setPeriodType(periodType);
    }

    /**
     * Fills one date label and enables or disables its forward control for the current period. The
     * work is posted to the view, so it runs later on the main thread and reads periodType as it
     * is at that moment. Hour: enabled only if the end of the selected hour is before now, one
     * hour being 3,600,000 ms; with 13:20 selected and now 14:10, 14:20 is not before 14:10, so it
     * is disabled. Day: disabled for today. Month and year: disabled when the formatted label
     * equals the current one.
     */
    private void updateDateLabel(final TextView dateText, final ImageView forwardButton, final long selectedTimestamp) {
        final long time = selectedTimestamp;

        final Calendar oldCal = Calendar.getInstance(currentLocale());
        dateText.post(new Runnable() {
            @Override
            public void run() {
                switch (periodType) {
                    case 0: // hour
                        oldCal.setTimeInMillis(selectedTimestamp);
                        int hour = oldCal.get(Calendar.HOUR_OF_DAY);
                        // Shows the localised word for today instead of a date when the selection
                        // falls on today.
                        String day = DateUtils.isToday(time)
                                ? TheApp.getAppContext().getResources().getString(R.string.title_today)
                                : dayMonthFormat.format(time);

                        // The title_hour string takes the day text and the start and end hour, for
                        // example 13 and 14.
                        String result = TheApp.getAppContext().getResources().getString(R.string.title_hour, day, String.valueOf(hour), String.valueOf(hour + 1));
                        dateText.setText(result);

                        forwardButton.setEnabled(selectedTimestamp + DateUtils.HOUR_IN_MILLIS < System.currentTimeMillis() ? true : false);
                        break;
                    case 1: // day
                        dateText.setText(dayMonthYearFormat.format(time));
                        forwardButton.setEnabled(DateUtils.isToday(selectedTimestamp) ? false : true);
                        break;
                    case 2: // week

                        // the calendar still holds the time it was created at
                        long now = oldCal.getTimeInMillis();
                        // Reset to the selection so the week bounds can be derived from it; the
                        // calendar held the current time until this line.
                        oldCal.setTimeInMillis(selectedTimestamp);

                        oldCal.set(Calendar.DAY_OF_WEEK, oldCal.getFirstDayOfWeek());
                        int day1 = oldCal.get(Calendar.DATE);
                        // Truncates the first day of the week to midnight so that weekStartMs is the
                        // exact start of the week.
                        oldCal.set(oldCal.get(Calendar.YEAR), oldCal.get(Calendar.MONTH), oldCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                        long weekStartMs = oldCal.getTimeInMillis();
                        // Adding 6 days gives the last day of the week; a week that crosses a
                        // month boundary shows the end date from the next month, while the month
                        // text comes from the selected timestamp.
                        oldCal.add(Calendar.DAY_OF_YEAR, 6);
                        int day2 = oldCal.get(Calendar.DATE);
                        dateText.setText(TheApp.getAppContext().getResources().getString(R.string.day_format_week, String.valueOf(day1), String.valueOf(day2), monthYearFormat.format(selectedTimestamp)));

                        long diff = now - weekStartMs;
                        // Forward stays disabled until a full week (7*24*60*60*1000 = 604,800,000
                        // ms) has passed since the week began. Example: a week starting Monday
                        // 00:00, with now the following Monday 09:00, gives 7 days 9 hours, so
                        // forward is enabled.
                        forwardButton.setEnabled(diff >= DateUtils.WEEK_IN_MILLIS ? true : false);

                        break;
                    case 3: // month
                        dateText.setText(monthYearFormat.format(selectedTimestamp));
                        forwardButton.setEnabled(!TextUtils.equals(monthYearFormat.format(selectedTimestamp), monthYearFormat.format(new Date().getTime())) ? true : false);
                        break;
                    case 4: // year
                        dateText.setText(yearFormat.format(selectedTimestamp));
                        forwardButton.setEnabled(!TextUtils.equals(yearFormat.format(selectedTimestamp), yearFormat.format(new Date().getTime())) ? true : false);
                        break;
                }
            }
        });
    }

    /**
     * Sets the activity title to the section whose selector or bottom separator is visible inside
     * the scroll view, testing the sections from top to bottom, and hides the inline title of that
     * section so it is not shown twice. If no tested view is visible, the title is left as it was.
     */
    @Override
    public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        Rect scrollBounds = new Rect();
        nestedScrollView.getHitRect(scrollBounds);

        // Mode 103 has three sections: the air-quality score section, the VOC section and the PM
        // section.
        if (this.sensorMode == 103) {

            View v = nestedScrollView.findViewById(R.id.period_selector_first);
            boolean first = v.getLocalVisibleRect(scrollBounds);

            //first or top separator
            if (first || nestedScrollView.findViewById(R.id.top_separator).getLocalVisibleRect(scrollBounds) || nestedScrollView.findViewById(R.id.first_bottom_separator).getLocalVisibleRect(scrollBounds)) {
                setActivityTitle(firstTitleResId);
                secondTitleText.setVisibility(View.VISIBLE);
                thirdTitleText.setVisibility(View.VISIBLE);
            } else if ((v = nestedScrollView.findViewById(R.id.period_selector_second)).getLocalVisibleRect(scrollBounds) || nestedScrollView.findViewById(R.id.second_bottom_separator).getLocalVisibleRect(scrollBounds)) {
                setActivityTitle(secondTitleResId);
                secondTitleText.setVisibility(View.INVISIBLE);
                thirdTitleText.setVisibility(View.VISIBLE);
            } else if ((v = nestedScrollView.findViewById(R.id.period_selector_third)).getLocalVisibleRect(scrollBounds) || nestedScrollView.findViewById(R.id.third_bottom_separator).getLocalVisibleRect(scrollBounds)) {
                setActivityTitle(thirdTitleResId);
                secondTitleText.setVisibility(View.VISIBLE);
                thirdTitleText.setVisibility(View.INVISIBLE);
            }
        } else if (this.sensorMode != 101 && firstTitleResId > 0 && secondTitleResId > 0) {

            View v = nestedScrollView.findViewById(R.id.period_selector_first);
            boolean top = v.getLocalVisibleRect(scrollBounds);

            if (top || nestedScrollView.findViewById(R.id.top_separator).getLocalVisibleRect(scrollBounds) || nestedScrollView.findViewById(R.id.first_bottom_separator).getLocalVisibleRect(scrollBounds)) {
                setActivityTitle(firstTitleResId);
                secondTitleText.setVisibility(View.VISIBLE);
            } else if ((v = nestedScrollView.findViewById(R.id.period_selector_second)).getLocalVisibleRect(scrollBounds) || nestedScrollView.findViewById(R.id.second_bottom_separator).getLocalVisibleRect(scrollBounds)) {
                setActivityTitle(secondTitleResId);
                secondTitleText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Moves selectedDate one period backwards or forwards (direction -1 or +1) and reloads. For a
     * week, WEEK_OF_YEAR moves by 7 days; for a month, Calendar clamps the day when needed, so
     * January 31 plus one month gives the last day of February.
     */
    public void shiftDate(int direction) {
        int field;

        switch (periodType) {
            case 0:
                field = Calendar.HOUR_OF_DAY;
                break;
            case 1:
                field = Calendar.DAY_OF_YEAR;
                break;
            case 2:
                field = Calendar.WEEK_OF_YEAR;
                break;
            case 3:
                field = Calendar.MONTH;
                break;
            case 4:
                field = Calendar.YEAR;
                break;
            // An unknown period type would move selectedDate by a whole era.
            default:
                field = Calendar.ERA;
        }
        selectedDate.add(field, direction);

        refreshDate();
    }

    /**
     * Starts a load if none is running; calls made while a load is in flight, from refreshDate,
     * onDateSet or onActivityCreated, set reloadPending so one more load runs after it, unless they
     * ask for the selection that load has. The task captures periodType, sensorMode and the
     * selected time when it is created.
     */
    public void startLoadTask() {
        synchronized (loadLock) {
            if (loadTask == null) {
                loadTask = new HistoryLoadTask(this, periodType, sensorMode);
                loadTask.executeOnExecutor(executor);
            } else if (loadTask.periodType != periodType || loadTask.widgetType != sensorMode
                    || loadTask.time != selectedDate.getTimeInMillis()) {
                reloadPending = true;
            }
        }
    }

    /**
     * Sets the start margin of the charts for a period: dimension resources for hour (0) and week
     * (2), and 0 for day, month and year. In mode 103 with hardware version four it then sets
     * chartMarginStart and the PM chart margins to 0, while the primary and secondary charts keep
     * the period margin.
     */
    public void applyChartMargins(int periodType) {
        int margin = 0;

        if (periodType == 0) {
            margin = (int) TheApp.getAppContext().getResources().getDimension(R.dimen.graph_margin_hour_day);
        } else if (periodType == 2) {
            margin = (int) TheApp.getAppContext().getResources().getDimension(R.dimen.graph_margin_week);
        }

        chartMarginStart = margin;

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) primaryChart.getLayoutParams();
        layoutParams.setMarginStart(margin);
        // The layout params are assigned again because changing the margin alone does not trigger
        // a new layout.
        primaryChart.setLayoutParams(layoutParams);

        if (secondaryChart != null) {
            layoutParams = (ConstraintLayout.LayoutParams) secondaryChart.getLayoutParams();
            layoutParams.setMarginStart(margin);
            secondaryChart.setLayoutParams(layoutParams);
        }

        if (this.sensorMode == 103 && GeneralPreferences.isHwVersionFour()) {
            margin = 0;
            chartMarginStart = margin;
            ConstraintLayout.LayoutParams layoutParams2;
            layoutParams2 = (ConstraintLayout.LayoutParams) pm1Chart.getLayoutParams();
            layoutParams2.setMarginStart(margin);
            pm1Chart.setLayoutParams(layoutParams2);
            layoutParams2 = (ConstraintLayout.LayoutParams) pm25Chart.getLayoutParams();
            layoutParams2.setMarginStart(margin);
            pm25Chart.setLayoutParams(layoutParams2);
            layoutParams2 = (ConstraintLayout.LayoutParams) pm10Chart.getLayoutParams();
            layoutParams2.setMarginStart(margin);
            pm10Chart.setLayoutParams(layoutParams2);
        }
    }

    /**
     * Opens the date picker, seeded with selectedDate's year, month and day; the chosen date comes
     * back through onDateSet.
     */
    public void showDatePicker() {
        DatePickerFragment.newInstance(
                selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH)
        ).show(getChildFragmentManager(), "datePicker");
    }

    /**
     * The second label is refreshed only when a secondary chart exists, and the third only for the
     * mode 103, hardware version four layout.
     */
    public void updateDateLabels(long selectedTimestamp) {

        updateDateLabel(firstDateText, firstForwardButton, selectedTimestamp);

        if (this.secondaryChart != null) {
            updateDateLabel(secondDateText, secondForwardButton, selectedTimestamp);
        }

        if (this.sensorMode == 103 && GeneralPreferences.isHwVersionFour()) {
            updateDateLabel(thirdDateText, thirdForwardButton, selectedTimestamp);
        }

    }

    /**
     * Without saved state the selection starts at the current time; otherwise the "ts" value saved
     * in onSaveInstanceState is restored. refreshDate already starts a load through setPeriodType,
     * so the startLoadTask call after it does nothing while that load is running.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            selectedDate = Calendar.getInstance();
        } else {
            selectedDate.setTimeInMillis(savedInstanceState.getLong("ts"));
        }

        refreshDate();

        startLoadTask();
    }

    /**
     * The date, back and forward controls of all three sections share one handler, since they all
     * act on the same selectedDate.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bth_current_date_first:
            case R.id.bth_current_date_second:
            case R.id.bth_current_date_third:
                showDatePicker();
                break;
            case R.id.selector_back_first:
            case R.id.selector_back_second:
            case R.id.selector_back_third:
                shiftDate(-1);
                break;
            case R.id.selector_forward_first:
            case R.id.selector_forward_second:
            case R.id.selector_forward_third:
                shiftDate(+1);
                break;
        }
    }

    /**
     * Keeps a group of charts scrolled and zoomed together horizontally: after any gesture event
     * on the source chart, its horizontal scale and translation are copied into every visible
     * chart in syncCharts, while each chart keeps its own vertical scale and offset.
     */
    public class ChartGestureSync implements OnChartGestureListener {

        private Chart chart;
        private Chart[] syncCharts;

        public ChartGestureSync(Chart chart, Chart[] syncCharts) {
            this.chart = chart;
            this.syncCharts = syncCharts;
        }

        public void syncMatrices() {
            float[] sourceValues = new float[9];

            // The touch matrix holds the user's current zoom and pan for the source chart.
            chart.getViewPortHandler().getMatrixTouch().getValues(sourceValues);

            for (Chart syncedChart : syncCharts) {
                // Charts that are hidden or gone are skipped, so they keep their own viewport
                // until they are shown again.
                if (syncedChart.getVisibility() == View.VISIBLE) {
                    Matrix tempMatrix = syncedChart.getViewPortHandler().getMatrixTouch();

                    float[] targetValues = new float[9];
                    tempMatrix.getValues(targetValues);

                    // copy only horizontal scaling and translation
                    targetValues[Matrix.MSCALE_X] = sourceValues[Matrix.MSCALE_X];
                    targetValues[Matrix.MTRANS_X] = sourceValues[Matrix.MTRANS_X];

                    tempMatrix.setValues(targetValues);

                    // refresh applies the matrix through the chart's viewport limits and, with the
                    // last argument true, invalidates the chart so it redraws.
                    syncedChart.getViewPortHandler().refresh(tempMatrix, syncedChart, true);
                }
            }
        }

        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            syncMatrices();
        }

        @Override
        public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            syncMatrices();
        }

        @Override
        public void onChartLongPressed(MotionEvent me) {
            syncMatrices();
        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {
            syncMatrices();
        }

        @Override
        public void onChartSingleTapped(MotionEvent me) {
            syncMatrices();
        }

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            syncMatrices();
        }

        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            syncMatrices();
        }

        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {
            syncMatrices();
        }
    }

    /**
     * Reads the arguments, inflates the layout for the mode and binds its views, then looks up and
     * styles the charts, sets up the PM charts when present and wires up the selectors and date
     * controls. Mode 101 inflates the barometer layout, 102 the temperature layout, 104 the AQI
     * layout, and any other value, 103 included, the VOC layout with three section titles.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sensorMode = getArguments().getInt("arg.type.widget");
        extraAqiValue = getArguments().getInt("arg.type.aqi.value");
        extraAqiLevel = getArguments().getInt("arg.type.aqi.index");

        int layoutRes;
        switch (sensorMode) {
            case 102:
                layoutRes = R.layout.fragment_temperature;
                firstTitleResId = R.string.temperature_title;
                secondTitleResId = R.string.humidity_title;
                break;
            case 101:
                layoutRes = R.layout.fragment_barometer;
                firstTitleResId = R.string.barometer_title;
                secondTitleResId = R.string.altimeter_title;
                break;
            case 104:
                layoutRes = R.layout.fragment_aqi;
                break;
            default:
                layoutRes = R.layout.fragment_voc;
                firstTitleResId = R.string.aqs_title;
                secondTitleResId = R.string.label_voc;
                thirdTitleResId = R.string.label_pm_title;
        }

        View v = inflater.inflate(layoutRes, container, false);

        // The layout root must be the NestedScrollView, because the cast and the scroll listener
        // depend on it.
        scrollView = ((NestedScrollView) v);
        scrollView.setOnScrollChangeListener(this);

        // Chart ids start at -1; modes whose layout has no second chart set secChartId to 0, and
        // it is looked up only when getDataTypes returns more than one type.
        int primChartId = -1, secChartId = -1;

        currentUpdate = getArguments().getParcelable("arg.type.second.data");

        switch (sensorMode) {
            // The default branch covers the VOC layout, mode 103 included, binding the calibration
            // indicator, VOC and air-quality score views and PM value texts.
            default:

                calibrationCircles = new AppCompatImageView[5];
                calibrationCircles[0] = v.findViewById(R.id.circle1);
                calibrationCircles[1] = v.findViewById(R.id.circle2);
                calibrationCircles[2] = v.findViewById(R.id.circle3);
                calibrationCircles[3] = v.findViewById(R.id.circle4);
                calibrationCircles[4] = v.findViewById(R.id.circle5);

                calibrationLayout = v.findViewById(R.id.calibrating_indicator);
                calibrationText = v.findViewById(R.id.calibrating_heating);

                vocScoreText = v.findViewById(R.id.quality_value);
                vocValue = v.findViewById(R.id.voc_value);

                vocGradientImage = v.findViewById(R.id.voc_gradient);

                pollutedTextImage = v.findViewById(R.id.voc_text_left);
                goodTextImage = v.findViewById(R.id.voc_text_right);

                vocNeedle = v.findViewById(R.id.voc_indicator);
                aqsNeedle = v.findViewById(R.id.alert_indicator);

                aqsLevelLabel = v.findViewById(R.id.quality_status_title);
                aqsDescription = v.findViewById(R.id.quality_status_desc);

                vocStatusText = v.findViewById(R.id.voc_status_title);
                vocStatusSubtext = v.findViewById(R.id.voc_status_desc);

                pm1Value = v.findViewById(R.id.pm_1_value);
                pm25Value = v.findViewById(R.id.pm_2_5_value);
                pm10Value = v.findViewById(R.id.pm_10_value);

                primChartId = R.id.chart_aqs;
                secChartId = R.id.chart_voc;
                break;
            case 101:

                pressureUnitLabel = v.findViewById(R.id.barometer_measure);
                pressureValue = v.findViewById(R.id.barometer_value);

                pressureLabel = v.findViewById(R.id.altimeter_measure);
                pressureHintLabel = v.findViewById(R.id.altimeter_value);

                pressureStatusLabel = v.findViewById(R.id.weather_title);

                primChartId = R.id.chart_barometer;
                secChartId = 0;

                break;
            case 102:

                temperatureValue = v.findViewById(R.id.temperature_value);
                humidityValue = v.findViewById(R.id.humidity_value);

                temperatureUnitLabel = v.findViewById(R.id.temp_measure);

                climateIndicator = v.findViewById(R.id.indicator_temp);

                climateGraphImage = v.findViewById(R.id.temperature_comfort_img);

                climateComfortLabel = v.findViewById(R.id.comfort_zone_status);

                temperatureDescription = v.findViewById(R.id.temp_status_desc);

                primChartId = R.id.chart_temperature;
                secChartId = R.id.chart_humidity;

                break;

            case 104:

                primChartId = R.id.chart_aqi;

                aqiValue = v.findViewById(R.id.aqi_value);
                aqiTitle = v.findViewById(R.id.aqi_title);
                aqiDescription = v.findViewById(R.id.aqi_des);

                aqiReadMore = v.findViewById(R.id.aqi_read_more);
                // The read-more link opens the info screen built by
                // IntentFactory.createInfoIntent(102).
                aqiReadMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(IntentFactory.createInfoIntent(102));
                    }
                });

                vocAqiView = v.findViewById(R.id.aqi_bar);
                vocAqiView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // the bar only swallows clicks here
                    }
                });

                // The colour palette and level ranges are picked by the AQI mode from preferences,
                // and extraAqiValue and extraAqiLevel position the bar.
                vocAqiView.setBarData(AirQualityUtils.palettes[GeneralPreferences.getAqiMode()], AirQualityUtils.levelRanges[GeneralPreferences.getAqiMode()], extraAqiValue, extraAqiLevel);

                // Looks up a string-array resource by name, built from the country code for the
                // AQI mode; getIdentifier returns 0 when no such resource exists, which leads to
                // the not-available text.
                int infoResId = TheApp.getAppContext().getResources().getIdentifier("label_aqi_level_" + InfoFragment.countryCodes[GeneralPreferences.getAqiMode()],
                        "array", TheApp.getAppContext().getPackageName());

                aqiDescription.setVisibility(View.GONE);

                // extraAqiLevel is used directly as an index into the level titles, the descriptions
                // and the palette, so it must be a valid level when it is not -1.
                if (infoResId > 0 && extraAqiLevel != -1) {

                    String[] levelTitles = TheApp.getAppContext().getResources().getStringArray(infoResId);
                    aqiTitle.setText(levelTitles[extraAqiLevel]);

                    int descriptionResId = TheApp.getAppContext().getResources().getIdentifier("label_aqi_info_" + InfoFragment.countryCodes[GeneralPreferences.getAqiMode()],
                            "array", TheApp.getAppContext().getPackageName());

                    if (descriptionResId > 0) {
                        String[] levelDescriptions = TheApp.getAppContext().getResources().getStringArray(descriptionResId);
                        aqiDescription.setVisibility(View.VISIBLE);
                        aqiDescription.setText(levelDescriptions[extraAqiLevel]);
                    }
                    aqiValue.setText(String.valueOf(extraAqiValue));
                    aqiValue.setTextColor(AirQualityUtils.palettes[GeneralPreferences.getAqiMode()][extraAqiLevel]);
                } else {
                    aqiTitle.setText(TheApp.getAppContext().getString(R.string.label_aqi_not_available));
                    aqiValue.setText("--");
                    aqiValue.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.gray_eb));
                }

                secChartId = 0;

                break;
        }

        // chartTypes lines up with the charts by position: [0] primary, [1] secondary, and [2] to
        // [4] PM1, PM2.5 and PM10, which is how they are indexed here and in HistoryLoadTask.
        final int chartTypes[] = ChartUtils.getDataTypes(sensorMode);

        primaryChart = v.findViewById(primChartId);
        primaryChart.getXAxis().setValueFormatter(axisFormatter);
        // Markers receive the chart type so ChartMarkerView knows which texts to fill.
        primaryChart.setMarker(new ChartMarkerView(getActivity(), R.layout.custom_marker_view_layout, chartTypes[0]));
        if (chartTypes.length > 1) {

            secondaryChart = v.findViewById(secChartId);
            secondaryChart.getXAxis().setValueFormatter(axisFormatter);
            secondaryChart.setMarker(new ChartMarkerView(getActivity(), R.layout.custom_marker_view_layout, chartTypes[1]));
        }

        if (this.sensorMode == 103 && GeneralPreferences.isHwVersionFour()) {

            v.findViewById(R.id.third_chart_layout).setVisibility(View.VISIBLE);

            pm1Chart = v.findViewById(R.id.chart_pm1);
            pm1Chart.getXAxis().setValueFormatter(axisFormatter);
            // Selecting a bar on one PM chart highlights the bar at the same x in data set 0 of
            // the other two, so all three show the same time slot.
            pm1Chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    pm25Chart.highlightValue(e.getX(), 0, 0);
                    pm10Chart.highlightValue(e.getX(), 0, 0);
                }

                @Override
                public void onNothingSelected() {

                }
            });
            // Only the PM1 chart gets a marker, using the PM layout; that marker reads the PM2.5
            // and PM10 values at the same x from their charts.
            pm1Chart.setMarker(new ChartMarkerView(getActivity(), R.layout.custom_marker_pm_layout, chartTypes[2]));

            pm25Chart = v.findViewById(R.id.chart_pm25);
            pm25Chart.getXAxis().setValueFormatter(axisFormatter);
            pm25Chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    pm1Chart.highlightValue(e.getX(), 0, 0);
                    pm10Chart.highlightValue(e.getX(), 0, 0);
                }

                @Override
                public void onNothingSelected() {

                }
            });

            pm10Chart = v.findViewById(R.id.chart_pm10);
            pm10Chart.getXAxis().setValueFormatter(axisFormatter);
            pm10Chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    pm1Chart.highlightValue(e.getX(), 0, 0);
                    pm25Chart.highlightValue(e.getX(), 0, 0);
                }

                @Override
                public void onNothingSelected() {

                }
            });

            // Each PM chart syncs its horizontal zoom and pan to the other two, so the three
            // always cover the same time span.
            pm1Chart.setOnChartGestureListener(new ChartGestureSync(pm1Chart, new Chart[]{pm25Chart, pm10Chart}));
            pm25Chart.setOnChartGestureListener(new ChartGestureSync(pm25Chart, new Chart[]{pm1Chart, pm10Chart}));
            pm10Chart.setOnChartGestureListener(new ChartGestureSync(pm10Chart, new Chart[]{pm1Chart, pm25Chart}));
        } else {
            // Other layouts may have no PM section at all, so the lookup is null-checked before
            // hiding it.
            View pmDiagramsLayout = v.findViewById(R.id.third_chart_layout);
            if (pmDiagramsLayout != null) {
                pmDiagramsLayout.setVisibility(View.GONE);
            }
        }

        // Applies the margin for the initial period; periodType starts at 0, hour.
        applyChartMargins(periodType);

        ChartUtils.styleChart(primaryChart, chartTypes[0]);

        if (secondaryChart != null) {
            ChartUtils.styleChart(secondaryChart, chartTypes[1]);
        }

        if (this.sensorMode == 103 && GeneralPreferences.isHwVersionFour()) {
            ChartUtils.styleChart(pm1Chart, chartTypes[2]);
            ChartUtils.styleChart(pm25Chart, chartTypes[3]);
            ChartUtils.styleChart(pm10Chart, chartTypes[4]);
        }

        firstDateText = v.findViewById(R.id.bth_current_date_first);
        firstDateText.setOnClickListener(this);
        firstPeriodSelector = v.findViewById(R.id.period_selector_first);
        // The hour button is checked before the listener is attached, so this initial check does
        // not trigger onPeriodSelected or a load.
        firstPeriodSelector.check(R.id.filter_hour_first);
        firstPeriodSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!suppressPeriodCallback) {
                    onPeriodSelected(group.getId());
                }
            }
        });
        firstBackButton = v.findViewById(R.id.selector_back_first);
        firstForwardButton = v.findViewById(R.id.selector_forward_first);

        firstBackButton.setOnClickListener(this);
        firstForwardButton.setOnClickListener(this);
        // Forward starts disabled; updateDateLabel enables it later if the selected period is not
        // the latest.
        firstForwardButton.setEnabled(false);

        if (chartTypes.length > 1) {
            secondDateText = v.findViewById(R.id.bth_current_date_second);
            secondDateText.setOnClickListener(this);
            secondTitleText = v.findViewById(R.id.second_title);
            secondPeriodSelector = v.findViewById(R.id.period_selector_second);
            secondPeriodSelector.check(R.id.filter_hour_second);
            secondPeriodSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (!suppressPeriodCallback) {
                        onPeriodSelected(group.getId());
                    }
                }
            });
            secondBackButton = v.findViewById(R.id.selector_back_second);
            secondForwardButton = v.findViewById(R.id.selector_forward_second);

            secondBackButton.setOnClickListener(this);
            secondForwardButton.setOnClickListener(this);
            secondForwardButton.setEnabled(false);

            // Mode 101 keeps the second-section controls bound but hides them, so only the first
            // section's controls are visible.
            if (this.sensorMode == 101) {
                secondDateText.setVisibility(View.GONE);
                secondTitleText.setVisibility(View.GONE);
                secondPeriodSelector.setVisibility(View.GONE);
                secondBackButton.setVisibility(View.GONE);
                secondForwardButton.setVisibility(View.GONE);
            }
        }

        if (this.sensorMode == 103) {
            thirdDateText = v.findViewById(R.id.bth_current_date_third);
            thirdDateText.setOnClickListener(this);
            thirdTitleText = v.findViewById(R.id.third_title);
            thirdPeriodSelector = v.findViewById(R.id.period_selector_third);
            thirdPeriodSelector.check(R.id.filter_hour_third);
            thirdPeriodSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (!suppressPeriodCallback) {
                        onPeriodSelected(group.getId());
                    }
                }
            });
            thirdBackButton = v.findViewById(R.id.selector_back_third);
            thirdForwardButton = v.findViewById(R.id.selector_forward_third);

            thirdBackButton.setOnClickListener(this);
            thirdForwardButton.setOnClickListener(this);
            thirdForwardButton.setEnabled(false);

        }

        // Runs after every view has been bound; bindAlertCheckBoxes is given the inflated root.
        bindAlertCheckBoxes(v);

        return v;
    }

    /**
     * Sets only the year, month and day, so the time of day in selectedDate is kept; the hour period
     * therefore still uses the previously selected hour. The following startLoadTask does nothing
     * if refreshDate has already started a load.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        selectedDate.set(year, month, dayOfMonth);

        refreshDate();
        startLoadTask();
    }


    @Override
    public void onDestroyView() {
        // Pools are replaced before the view is destroyed, while the charts still exist.
        resetChartPools();
        super.onDestroyView();
    }


    @Override
    public void onPause() {
        super.onPause();
        MoveViewJob.getInstance(null, 0f, 0f, null, null);
    }


    /**
     * Popup shown over a highlighted bar. The chart type picks the layout fields and the text:
     * type 7 shows PM1, PM2.5 and PM10 values with a date, and every other type shows a value
     * line, a date line and a description line.
     */
    public class ChartMarkerView extends MarkerView {

        protected TextView line1Text, line2Text, line3Text;
        protected TextView pm1ValueText, pm25ValueText, pm10ValueText, dateText;


        protected View markerLayout;

        /**
         * One point object is reused and returned by getOffset on every call instead of allocating
         * a new one for each draw.
         */
        private final MPPointF offset = new MPPointF();

        protected int chartType;

        /**
         * Only the views belonging to the chosen layout are looked up; the other group of fields
         * stays null and is never touched for that chart type.
         */
        public ChartMarkerView(Context context, int layoutResource, int chartType) {
            super(context, layoutResource);

            this.chartType = chartType;

            // 7 is the combined PM chart
            if (chartType == 7) {
                pm1ValueText = findViewById(R.id.pm_1_value);
                pm25ValueText = findViewById(R.id.pm_2_5_value);
                pm10ValueText = findViewById(R.id.pm_10_value);

                dateText = findViewById(R.id.date);

                markerLayout = findViewById(R.id.marker_layout);
            } else {
                line1Text = findViewById(R.id.line1);
                line2Text = findViewById(R.id.line2);
                line3Text = findViewById(R.id.line3);
            }
        }

        @Override
        public MPPointF getOffset() {
            // The marker is centred horizontally on the bar and raised by the graph height
            // dimension.
            float markerHeight = -TheApp.getAppContext().getResources().getDimension(R.dimen.graph_h);
            offset.x = -(getWidth() / 2f);
            offset.y = markerHeight;
            return offset;
        }

        @Override
        public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
            MPPointF ret = super.getOffsetForDrawingAtPoint(posX, posY);
            MPPointF defOffset = this.getOffset();

            ret.x = defOffset.x;
            ret.y = defOffset.y;

            View view = getChartView();

            final float width = getWidth();

            // keep the marker inside the chart horizontally
            if (ret.x + posX < -2 * chartMarginStart) {
                ret.x = -posX / 2;
            } else if (view != null && posX + width + ret.x > view.getWidth()) {
                ret.x = view.getWidth() - posX - width;
            }
            ret.y = -posY + DisplayUtils.dpToPx(7);

            return ret;
        }

        /**
         * Fills the marker for the highlighted entry. For chart types other than 7 the entry's
         * index is taken as its state, and a value is shown only in state 0; in other states the
         * text falls back to the no-values label plus a heating or charging note where the type
         * handles that state. Type 7 instead fetches the same x from the PM2.5 and PM10 charts and
         * formats all three values with a detailed date.
         */
        @Override
        public void refreshContent(Entry e, Highlight highlight) {

            boolean isValueToDisplay = false;
            int state = 0, value;
            String stateDescription = "";

            if (chartType != 7) {
                MyBarEntry entry = (MyBarEntry) e;
                state = entry.index;
                isValueToDisplay = state == 0;

                // The value line is reset to grey on every refresh; the AQS and AQI branches then
                // recolour it by level, so a colour from an earlier bar never carries over.
                line1Text.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.gray_22));

            } else {
                value = (int) e.getY();
                showCountWithColor(pm1ValueText, 0, value);

                // The other PM values are read from their own charts' first data set at the same
                // x, so all three charts must hold data for that time slot.
                BarEntry otherPmEntry = pm25Chart.getBarData().getDataSetByIndex(0).getEntryForXValue(e.getX(), 0);
                value = (int) otherPmEntry.getY();
                showCountWithColor(pm25ValueText, 1, value);

                otherPmEntry = pm10Chart.getBarData().getDataSetByIndex(0).getEntryForXValue(e.getX(), 0);
                value = (int) otherPmEntry.getY();
                showCountWithColor(pm10ValueText, 2, value);

                dateText.setText(formatLabel((int) e.getX(), true));
            }


            // Default texts remain when the state is not 0 or the chart type has no matching case.
            String valueToDisplay = TheApp.getAppContext().getResources().getString(R.string.label_no_values);
            String descriptionValue = TheApp.getAppContext().getResources().getString(R.string.label_no_data);


            // states: 0 normal, 2 heating, 3 charging
            switch (chartType) {
                case 1: // VOC

                    value = (int) e.getY();

                    if (isValueToDisplay) {
                        valueToDisplay = TheApp.getAppContext().getResources().getString(R.string.label_popup_voc, e.getY());
                    }

                    stateDescription = AirQualityUtils.getVocLevelName(value);
                    switch (state) {
                        case 0:
                            descriptionValue = stateDescription;
                            break;
                        case 2:
                            descriptionValue = TheApp.getAppContext().getString(R.string.label_heating);
                            break;
                    }

                    break;
                case 0: // AQS

                    // The AQS value is truncated to an int before choosing its colour, level name
                    // and text.
                    value = (int) e.getY();
                    line1Text.setTextColor(AirQualityUtils.getAqiColorById(value));

                    if (isValueToDisplay) {
                        valueToDisplay = TheApp.getAppContext().getResources().getString(R.string.label_popup_aqs, value);
                    }

                    stateDescription = AirQualityUtils.getAqiLevelName(value, false);
                    switch (state) {
                        case 0:
                            descriptionValue = TheApp.getAppContext().getString(R.string.label_level_aqs, stateDescription);
                            break;
                        case 2:
                            descriptionValue = TheApp.getAppContext().getString(R.string.label_heating);
                            break;
                    }

                    break;
                case 7: // PM
                    break;// handled above
                case 3: // temperature
                    // Temperature and humidity report state 3 as charging rather than heating.
                    if (state == 0) {
                        valueToDisplay = AirQualityUtils.formatTemperatureFull(e.getY(), true, false);
                    }
                    switch (state) {
                        case 0:
                            descriptionValue = getTemperatureLabel(e.getY());
                            break;
                        case 3:
                            descriptionValue = TheApp.getAppContext().getString(R.string.label_charging);
                            break;
                    }
                    break;
                case 4: // humidity
                    if (state == 0) {
                        valueToDisplay = TheApp.getAppContext().getResources().getString(R.string.label_popup_hum, (int) e.getY());
                    }
                    switch (state) {
                        case 0:
                            descriptionValue = getHumidityLabel(e.getY());
                            break;
                        case 3:
                            descriptionValue = TheApp.getAppContext().getString(R.string.label_charging);
                            break;
                    }

                    break;
                case 5: // pressure

                    float pressureValue = e.getY();
                    if (state == 0) {
                        valueToDisplay = TheApp.getAppContext().getResources().getString(R.string.label_popup_pressure, pressureValue, PressureUtils.getPressureUnitName());
                    }

                    int status;
                    if (pressureValue <= 990) {
                        status = R.string.label_pressure_status_low;
                    } else if (pressureValue <= 1005) {
                        status = R.string.label_pressure_status_low;
                    } else if (pressureValue <= 1020) {
                        status = R.string.label_pressure_status_low;
                    } else if (pressureValue <= 1035) {
                        status = R.string.label_pressure_status_mid;
                    } else {
                        status = R.string.label_pressure_status_high;
                    }

                    // The pressure description is shown only for state 0; in any other state the
                    // no-data text stays.
                    if (state == 0) {
                        descriptionValue = TheApp.getAppContext().getResources().getString(status);
                    }
                    break;
                case 6: // altitude
                    float altitudeValue = e.getY();
                    // Altitude sets both the value and the above-sea-level text only for state 0.
                    if (state == 0) {
                        valueToDisplay = TheApp.getAppContext().getResources().getString(R.string.label_popup_altimeter, altitudeValue, AirQualityUtils.getDistanceUnit());
                        descriptionValue = TheApp.getAppContext().getResources().getString(R.string.label_above_sea_level);
                    }
                    break;
                case 10: // AQI
                    value = (int) e.getY();
                    line1Text.setTextColor(AirQualityUtils.getAqiColor(value));
                    if (isValueToDisplay) {
                        // Locale.US keeps the number in ASCII digits whatever the device locale.
                        valueToDisplay = String.format(Locale.US, "%s %d", AirQualityUtils.getAqiLabel(), value);
                    }

                    stateDescription = AirQualityUtils.getAqiLevelDescription(value);

                    switch (state) {
                        case 0:
                            descriptionValue = stateDescription;
                            break;
                        case 2:
                            descriptionValue = TheApp.getAppContext().getString(R.string.label_heating);
                            break;
                    }

                    break;
            }


            // Type 7 has no line1 to line3 views, so these setters run only for the other types.
            if (chartType != 7) {
                line1Text.setText(valueToDisplay);
                line3Text.setText(descriptionValue);
                line2Text.setText(formatLabel((int) e.getX(), true));
            }

            // The base MarkerView measures and lays out the view from its content, so it has to
            // run after all the texts are set or the marker would keep the size of the previous
            // content.
            super.refreshContent(e, highlight);
        }
    }

    /**
     * Loads history rows for one period and fills the fragment's charts. It is static and reaches
     * the fragment only through a WeakReference, so a running task does not hold the fragment in
     * memory, and every step checks whether the fragment is still there.
     */
    private static class HistoryLoadTask extends AsyncTask<Void, Void, ArrayList<ExtendedUpdateDataHolder>> {

        private WeakReference<HistoryChartFragment> fragmentRef;
        /**
         * resultCount is set in doInBackground and read in onPostExecute, which AsyncTask runs
         * after the background step has finished.
         */
        private int resultCount, periodType, widgetType;
        private long time;

        public HistoryLoadTask(HistoryChartFragment fragment, int periodType, int widgetType) {

            this.fragmentRef = new WeakReference<>(fragment);
            this.periodType = periodType;
            this.widgetType = widgetType;
            this.time = fragment.selectedDate.getTimeInMillis();
        }

        @Override
        protected ArrayList<ExtendedUpdateDataHolder> doInBackground(Void... voids) {

            final ArrayList<ExtendedUpdateDataHolder> list = new ArrayList<>();

            HistoryChartFragment fragment = fragmentRef.get();
            if (fragment != null) {
                Cursor cursor = null;

                Calendar tempCal = Calendar.getInstance();
                tempCal.setTimeInMillis(fragment.selectedDate.getTimeInMillis());

                try {
                    if (periodType == 1) { // day
                        tempCal.set(Calendar.HOUR_OF_DAY, 0);
                        tempCal.set(Calendar.MINUTE, 0);
                        tempCal.set(Calendar.SECOND, 0);
                        tempCal.set(Calendar.MILLISECOND, 0);

                        String min = utcFormat.format(tempCal.getTime());

                        tempCal.add(Calendar.DAY_OF_MONTH, 1);
                        String max = utcFormat.format(tempCal.getTime());

                        cursor = HistoryStore.queryWithMode(StorageContract.HistoryTable.historyHourUri, min, max, fragment.sensorMode);
                    } else if (periodType == 0) { // hour
                        tempCal.add(Calendar.HOUR_OF_DAY, -1);
                        tempCal.set(Calendar.MINUTE, 55);
                        tempCal.set(Calendar.SECOND, 0);
                        tempCal.set(Calendar.MILLISECOND, 0);

                        String min = utcFormat.format(tempCal.getTime());

                        tempCal.add(Calendar.HOUR_OF_DAY, 1);
                        tempCal.add(Calendar.MINUTE, 10);
                        String max = utcFormat.format(tempCal.getTime());

                        cursor = HistoryStore.queryWithMode(StorageContract.HistoryTable.historyMinuteUri, min, max, fragment.sensorMode);
                    } else if (periodType == 2) { // week
                        tempCal.set(Calendar.HOUR_OF_DAY, 0);
                        tempCal.set(Calendar.MINUTE, 0);
                        tempCal.set(Calendar.SECOND, 0);
                        tempCal.set(Calendar.MILLISECOND, 0);
                        // The start of the week follows the first day of the week from selectedDate's
                        // locale, the same rule formatLabel and updateDateLabel use, so the bars
                        // and labels line up.
                        tempCal.set(Calendar.DAY_OF_WEEK, fragment.selectedDate.getFirstDayOfWeek());

                        String min = utcFormat.format(tempCal.getTime());

                        tempCal.add(Calendar.DAY_OF_MONTH, 7);
                        String max = utcFormat.format(tempCal.getTime());
                        cursor = HistoryStore.queryWithMode(StorageContract.HistoryTable.historyDayUri, min, max, fragment.sensorMode);

                    } else if (periodType == 3) { // month
                        tempCal.set(Calendar.HOUR_OF_DAY, 0);
                        tempCal.set(Calendar.MINUTE, 0);
                        tempCal.set(Calendar.SECOND, 0);
                        tempCal.set(Calendar.MILLISECOND, 0);
                        tempCal.set(Calendar.DAY_OF_MONTH, 1);

                        String min = utcFormat.format(tempCal.getTime());

                        tempCal.add(Calendar.MONTH, 1);
                        String max = utcFormat.format(tempCal.getTime());

                        cursor = HistoryStore.queryWithMode(StorageContract.HistoryTable.historyDayUri, min, max, fragment.sensorMode);
                    } else { // year
                        tempCal.set(Calendar.HOUR_OF_DAY, 0);
                        tempCal.set(Calendar.MINUTE, 0);
                        tempCal.set(Calendar.SECOND, 0);
                        tempCal.set(Calendar.MILLISECOND, 0);
                        tempCal.set(Calendar.DAY_OF_MONTH, 1);
                        tempCal.set(Calendar.MONTH, 0);

                        String min = utcFormat.format(tempCal.getTime());

                        tempCal.add(Calendar.YEAR, 1);
                        String max = utcFormat.format(tempCal.getTime());

                        cursor = HistoryStore.queryWithMode(StorageContract.HistoryTable.historyMonthUri, min, max, fragment.sensorMode);
                    }

                    ExtendedUpdateDataHolder point;
                    // An empty or null cursor leaves the list empty; each row becomes one averaged
                    // holder, in the order the cursor returns them.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            point = HistoryStore.buildAverageHolder(cursor, true);

                            list.add(point);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // The cursor is closed even if the query or row building throws.
                    CursorHelper.closeCursor(cursor);
                }

                // Types are taken from widgetType, the mode captured when the task was created, in
                // the same order as in onCreateView.
                final int chartTypes[] = ChartUtils.getDataTypes(widgetType);

                tempCal = Calendar.getInstance();
                tempCal.setTimeInMillis(fragment.selectedDate.getTimeInMillis());

                // For the hour period the chart starts from the same :55 base as the query and
                // formatLabel, so that bar index n lines up with minute n.
                if (periodType == 0) {
                    tempCal.add(Calendar.HOUR_OF_DAY, -1);
                    tempCal.set(Calendar.MINUTE, 55);
                    tempCal.set(Calendar.SECOND, 0);
                    tempCal.set(Calendar.MILLISECOND, 0);
                }
                // The count returned for the primary chart is kept; a secondary or PM chart filled
                // afterwards replaces it with its own count.
                resultCount = ChartUtils.populateBarChart(fragment.primaryChart, list, chartTypes[0], tempCal, periodType);

                if (fragment.sensorMode == 103 && GeneralPreferences.isHwVersionFour()) {

                    ChartUtils.populateBarChart(fragment.secondaryChart, list, chartTypes[1], tempCal, periodType);
                    ChartUtils.populateBarChart(fragment.pm1Chart, list, chartTypes[2], tempCal, periodType);
                    ChartUtils.populateBarChart(fragment.pm25Chart, list, chartTypes[3], tempCal, periodType);
                    resultCount = ChartUtils.populateBarChart(fragment.pm10Chart, list, chartTypes[4], tempCal, periodType);
                } else if (fragment.secondaryChart != null) {
                    resultCount = ChartUtils.populateBarChart(fragment.secondaryChart, list, chartTypes[1], tempCal, periodType);
                }

                // For hour and day the scroll target is the bar count minus 20, clamped at 0, so
                // that the last screenful ends on the newest bar. Example: 24 hourly bars give 4;
                // 12 bars give 0.
                if (periodType == 1 || periodType == 0) {
                    resultCount -= 20;
                    if (resultCount < 0) {
                        resultCount = 0;
                    }
                }

                // Set from the worker thread and read later by refreshCharts on the main thread.
                fragment.maxChartOffset = resultCount;
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<ExtendedUpdateDataHolder> data) {
            // get a reference to the fragment if it is still there
            HistoryChartFragment fragment = fragmentRef.get();
            if (fragment != null) {

                // Sets how many bars fit in the visible window based on the count and period,
                // before the charts are shown again and scrolled.
                ChartUtils.refreshVisibleRange(fragment.primaryChart, resultCount, periodType);
                fragment.primaryChart.setVisibility(View.VISIBLE);

                if (fragment.secondaryChart != null) {
                    // Mode 101 keeps its secondary chart hidden even when one exists.
                    if (fragment.sensorMode != 101) {
                        fragment.secondaryChart.setVisibility(View.VISIBLE);
                        ChartUtils.refreshVisibleRange(fragment.secondaryChart, resultCount, periodType);
                    } else {
                        fragment.secondaryChart.setVisibility(View.GONE);
                    }
                }

                if (fragment.sensorMode == 103 && GeneralPreferences.isHwVersionFour()) {

                    ChartUtils.refreshVisibleRange(fragment.pm1Chart, resultCount, periodType);
                    ChartUtils.refreshVisibleRange(fragment.pm25Chart, resultCount, periodType);
                    ChartUtils.refreshVisibleRange(fragment.pm10Chart, resultCount, periodType);

                    fragment.pm1Chart.setVisibility(View.VISIBLE);
                    fragment.pm25Chart.setVisibility(View.VISIBLE);
                    fragment.pm10Chart.setVisibility(View.VISIBLE);
                }

                fragment.updateDateLabels(fragment.selectedDate.getTimeInMillis());

                // Scrolls to maxChartOffset and hides the progress indicator only after visibility
                // and visible range are set.
                fragment.refreshCharts();

                // Clears loadTask only after the charts are updated; a request that arrived while
                // this load was running starts one more load here with the current selection.
                boolean reload;
                synchronized (fragment.loadLock) {
                    fragment.loadTask = null;
                    reload = fragment.reloadPending;
                    fragment.reloadPending = false;
                }
                if (reload && fragment.isAdded()) {
                    fragment.startLoadTask();
                }
            }
        }

        /**
         * Runs on the main thread before the background step: shows progress and hides the charts
         * so they are not seen while their data is being replaced.
         */
        @Override
        protected void onPreExecute() {
            // get a reference to the fragment if it is still there
            HistoryChartFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showProgress(true);

                fragment.primaryChart.setVisibility(View.INVISIBLE);

                // Mode 101's secondary chart is not touched here; it stays hidden by
                // onPostExecute.
                if (fragment.sensorMode != 101) {
                    if (fragment.secondaryChart != null)
                        fragment.secondaryChart.setVisibility(View.INVISIBLE);
                }

                if (fragment.sensorMode == 103 && GeneralPreferences.isHwVersionFour()) {

                    fragment.pm1Chart.setVisibility(View.INVISIBLE);
                    fragment.pm25Chart.setVisibility(View.INVISIBLE);
                    fragment.pm10Chart.setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    /**
     * Saves selectedDate as "ts" so that onActivityCreated can restore the selected date after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("ts", selectedDate.getTimeInMillis());
    }
}
