package com.lorlavia.app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.lorlavia.app.MainLooper;
import com.lorlavia.app.R;
import com.lorlavia.app.ble.uart.LorlaviaUARTService;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.HistoryStore;
import com.lorlavia.app.ui.HistoryActivity;
import com.lorlavia.app.ui.charts.MyBarEntry;
import com.lorlavia.app.utils.CursorHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The history of the temperature widget (type 102) in demo mode. No sensor is near, so the UART
 * service is declared unbindable (Robolectric would otherwise hand the screen a null binder).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {

    @Before
    public void demoDevice() {
        GeneralPreferences.setDeviceMac("demo");
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), LorlaviaUARTService.class));
    }

    @Test
    public void storedReadingsShowAsTheirHoursBarsForADay() throws Exception {
        save(reading(at(10, 5), 20f), reading(at(10, 35), 22f), reading(at(14, 0), 25f));

        BarChart chart = openTemperatureDay();
        IBarDataSet bars = chart.getBarData().getDataSetByIndex(0);
        assertEquals(24, bars.getEntryCount());
        assertEquals(21f, bars.getEntryForIndex(10).getY(), 0.01f);
        assertEquals(25f, bars.getEntryForIndex(14).getY(), 0.01f);
        assertEquals(0, ((MyBarEntry) bars.getEntryForIndex(14)).index);
        assertEquals(0f, bars.getEntryForIndex(12).getY(), 0f);
    }

    @Test
    public void anEmptyDayShowsOnlyNoSampleBars() throws Exception {
        BarChart chart = openTemperatureDay();
        IBarDataSet bars = chart.getBarData().getDataSetByIndex(0);
        assertEquals(24, bars.getEntryCount());
        for (int i = 0; i < 24; i++) {
            BarEntry e = bars.getEntryForIndex(i);
            assertEquals(0f, e.getY(), 0f);
            assertEquals(1, ((MyBarEntry) e).index);
        }
    }

    @Test
    public void aRangeQueryReturnsTheReadingsStoredInItOldestFirst() throws Exception {
        save(reading(at(9, 0), 19f), reading(at(11, 0), 21f), reading(at(13, 0), 23f));
        Cursor c = HistoryStore.queryBetween(cal(at(10, 0)), cal(at(13, 0)));
        try {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(21f, HistoryStore.readTemperature(c), 0.01f);
            assertEquals(at(11, 0), HistoryStore.readTime(c, true));
            c.moveToNext();
            assertEquals(23f, HistoryStore.readTemperature(c), 0.01f);
        } finally {
            CursorHelper.closeCursor(c);
        }
    }

    @Test
    public void confirmingTheVocWarningLevelUnchangedKeepsIt() {
        GeneralPreferences.setVocNotification(false);
        GeneralPreferences.setVocNotificationValue(2.3f);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class);
        intent.putExtra("extra.widget.type", 103);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().visible().get();
        activity.findViewById(R.id.voc_alert_btn).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog.aqs");
        dialog.getDialog().findViewById(R.id.dialog_custom_confirm).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2.3f, GeneralPreferences.getVocNotificationValue(), 0.001f);
        assertTrue(GeneralPreferences.isVocNotification());
    }

    private BarChart openTemperatureDay() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class);
        intent.putExtra("extra.widget.type", 102);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        BarChart chart = activity.findViewById(R.id.chart_temperature);
        awaitShown(chart);
        activity.findViewById(R.id.filter_day_first).performClick();
        ShadowLooper.idleMainLooper();
        awaitShown(chart);
        return chart;
    }

    private static void awaitShown(View chart) throws InterruptedException {
        MainLooper.idleUntil("the chart", () -> chart.getVisibility() == View.VISIBLE);
    }

    /** Today at hh:mm local time, in milliseconds. */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static Calendar cal(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    private static ExtendedUpdateDataHolder reading(long millis, float temperature) {
        return new ExtendedUpdateDataHolder(0.3f, temperature, 40, millis / 1000, 1010f);
    }

    private static void save(ExtendedUpdateDataHolder... readings) throws Exception {
        ArrayList<ExtendedUpdateDataHolder> list = new ArrayList<>();
        for (ExtendedUpdateDataHolder h : readings) list.add(h);
        HistoryStore.saveHolders(list);
    }
}
