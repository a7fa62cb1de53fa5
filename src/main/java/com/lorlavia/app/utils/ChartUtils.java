/*
 * Builds and styles MPAndroidChart bar charts from a time-ordered list of sensor samples.
 * populateBarChart averages one chosen measurement into a dashed limit line, then splits a
 * calendar period into time buckets, one bar each, and hands the bars to createDataSet for
 * coloring. styleChart sets the fixed look and installs the custom axis renderers, and
 * refreshVisibleRange applies the per-period zoom after new data has been set. The same dataType
 * and currentChart codes pass through all of these methods, and getDataTypes maps a chart id to
 * the dataType codes it shows.
 */
package com.lorlavia.app.utils;

import android.graphics.Color;
import android.graphics.Paint;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.ui.charts.ColoredXAxisRenderer;
import com.lorlavia.app.ui.charts.HistoryYAxisRenderer;
import com.lorlavia.app.ui.charts.MyBarChart;
import com.lorlavia.app.ui.charts.MyBarEntry;
import com.lorlavia.app.ui.charts.ThresholdBarDataSet;
import com.lorlavia.ble.AqiCalculator;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.ChartHighlighter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ChartUtils {

    /**
     * Returns the index of the last bucket that received at least one sample, or 0 if none did.
     * The caller's daysCalendar is never changed, because all date arithmetic runs on a separate
     * Calendar.
     */
    public static int populateBarChart(BarLineChartBase chart, ArrayList<ExtendedUpdateDataHolder> dataArray, int dataType, Calendar daysCalendar, int currentChart) {
        // Clearing the chart and the old limit lines first keeps a repeated call from stacking
        // average lines from earlier data.
        chart.clear();
        if (chart.getAxisRight() != null) {
            chart.getAxisRight().removeAllLimitLines();
        }

        Calendar calendar = Calendar.getInstance();
        // Only the instant is copied, so the working calendar uses the default time zone rather
        // than daysCalendar's.
        calendar.setTimeInMillis(daysCalendar.getTimeInMillis());
        // START OF AVERAGE PART

        int legalCount = dataArray.size();
        // legalCount starts at the sample count and drops by one for each excluded sample: heating
        // samples for types 0 and 1, samples with PM off for 7–9, charging samples for 3 and 4.
        // Types 5, 6 and 10 count every sample, and any other type adds nothing, so its average
        // stays 0. For example, VOC values 10, 20 and 30 plus one heating sample give 60 / 3 = 20.
        float average = 0F;
        if (dataArray.size() > 0) {
            for (ExtendedUpdateDataHolder dataHolder : dataArray) {
                switch (dataType) {
                    case 0: {
                        if (dataHolder.getIsHeating() == 1) {
                            legalCount--;
                        } else {
                            average += AqiCalculator.calculateVocAqi(dataHolder);
                        }
                        break;
                    }
                    case 1: {
                        if (dataHolder.getIsHeating() == 1) {
                            legalCount--;
                        } else {
                            average += dataHolder.getVOC();
                        }
                        break;
                    }
                    case 7: {
                        if (dataHolder.isPmOn()) {
                            average += dataHolder.getPm1();
                        } else {
                            legalCount--;
                        }
                        break;
                    }
                    case 8: {
                        if (dataHolder.isPmOn()) {
                            average += dataHolder.getPm25();
                        } else {
                            legalCount--;
                        }
                        break;
                    }
                    case 9: {
                        if (dataHolder.isPmOn()) {
                            average += dataHolder.getPm10();
                        } else {
                            legalCount--;
                        }
                        break;
                    }
                    case 3: {
                        if (dataHolder.getIsCharging() == 1) {
                            legalCount--;
                        } else {
                            average += AqiUtils.applyPressureOffset(dataHolder.getTemperature());
                        }
                        break;
                    }
                    case 4: {
                        if (dataHolder.getIsCharging() == 1) {
                            legalCount--;
                        } else {
                            average += AqiUtils.applyHumidityOffset(dataHolder.getHumidity());
                        }
                        break;
                    }
                    case 5: {
                        average += AqiUtils.applyTemperatureOffset(dataHolder.getPressure());
                        break;
                    }
                    case 6: {
                        final float altimeter = PressureUtils.getAltitude(AqiUtils.applyTemperatureOffset(dataHolder.getPressure()));
                        average += altimeter;
                        break;
                    }
                    case 10: {
                        average += AqiUtils.calculateAqiFromHolder(dataHolder);
                        break;
                    }
                }
            }
            // If every sample was excluded, nothing was added, so skipping the division leaves the
            // line at 0 instead of dividing by zero.
            if (legalCount > 0) {
                average = average / legalCount;
            }
        }

        // The average is drawn as a dashed horizontal line on the right axis, 5 dp dashes and 3 dp
        // gaps, across the whole chart.
        LimitLine limitLine = new LimitLine(average);
        limitLine.setLineColor(TheApp.getAppContext().getResources().getColor(R.color.pinkish_grey_two));
        limitLine.enableDashedLine(DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(3), 0);
        chart.getAxisRight().addLimitLine(limitLine);

        int currentIdx = 0;
        // Every period except the minute view starts at midnight of the given day. The minute view
        // starts at the exact given time.
        if (currentChart != 0) {
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        long start;

        int bucketCount = 0;
        int unitToAdd = Calendar.DATE;
        int arraySize = dataArray.size();
        // Each case sets the number of bars and the calendar unit one bar covers. The default case
        // covers a day as 24 hourly bars.
        switch (currentChart) {
            default: {
                bucketCount = 24;
                unitToAdd = Calendar.HOUR_OF_DAY;
                chart.getXAxis().setLabelCount(6);
                break;
            }
            case 2: {
                bucketCount = 7;
                unitToAdd = Calendar.DATE;
                // The week view starts on the locale's first day of the week, so the 7 daily bars
                // run through that week.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                chart.getXAxis().setLabelCount(7);
                break;
            }
            case 3: {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // One more than the month's day count: a 30-day month gives 31 daily buckets, and
                // the last one covers the 1st of the next month.
                bucketCount = calendar.getActualMaximum(Calendar.DATE) + 1;
                unitToAdd = Calendar.DATE;
                chart.getXAxis().setLabelCount(6);
                break;
            }
            case 4: {
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                bucketCount = 12;
                unitToAdd = Calendar.MONTH;
                chart.getXAxis().setLabelCount(12);
                break;
            }
            case 0: {
                // The minute view is 70 one-minute buckets starting at the given time.
                bucketCount = 70;
                unitToAdd = Calendar.MINUTE;
                chart.getXAxis().setLabelCount(6);
                break;
            }
        }

        ArrayList<BarEntry> entries = new ArrayList<>();
        float maxY = 0;
        float minY = Float.MAX_VALUE;
        if (bucketCount > 0) {
            int dataIndex = 0;
            // Each bucket is the half-open interval [start, end), and the calendar is advanced by
            // one unit per bucket, so buckets neither overlap nor leave gaps.
            for (int i = 0; i < bucketCount; i++) {
                start = calendar.getTimeInMillis();
                calendar.add(unitToAdd, 1);
                long end = calendar.getTimeInMillis();
                float sum = 0F;
                // stays 1 when no sample falls into this bucket
                int status = 1;
                // The scan resumes at dataIndex, the first sample that reached past the previous
                // bucket. This relies on dataArray being sorted by ascending time, and it keeps
                // the total work roughly linear.
                for (int j = dataIndex; j < arraySize; j++) {
                    ExtendedUpdateDataHolder dataHolder = dataArray.get(j);
                    long time = dataHolder.getTime();
                    // Every sample in the bucket is added to sum, so a bucket holding two readings
                    // shows their total.
                    if (time >= start && time < end) {
                        switch (dataType) {
                            case 0: {
                                if (dataArray.get(j).getIsHeating() == 1) {
                                    // A heating sample drops whatever the bucket had summed so far
                                    // and marks it 2. A later non-heating sample in the same
                                    // bucket sets the status back to 0 and adds again.
                                    sum = 0;
                                    status = 2;
                                } else {
                                    sum += AqiCalculator.calculateVocAqi(dataArray.get(j));
                                    status = 0;
                                }
                                break;
                            }
                            case 10: {
                                sum += AqiUtils.calculateAqiFromHolder(dataArray.get(j));
                                status = 0;
                                break;
                            }
                            case 1: {
                                status = dataArray.get(j).getIsHeating() == 1 ? 2 : 0;
                                // Rounds to two decimals before adding: 0.456 becomes round(45.6)
                                // = 46, then 0.46.
                                sum += Math.round(dataArray.get(j).getVOC() * 100) / 100.0;
                                break;
                            }
                            case 7: {
                                if (dataArray.get(j).isPmOn()) {
                                    sum += dataArray.get(j).getPm1();
                                    status = 0;
                                } else {
                                    status = 1;
                                }
                                break;
                            }
                            case 8: {
                                if (dataArray.get(j).isPmOn()) {
                                    sum += dataArray.get(j).getPm25();
                                    status = 0;
                                } else {
                                    status = 1;
                                }
                                break;
                            }
                            case 9: {
                                if (dataArray.get(j).isPmOn()) {
                                    sum += dataArray.get(j).getPm10();
                                    status = 0;
                                } else {
                                    status = 1;
                                }
                                break;
                            }
                            case 3: {
                                status = dataArray.get(j).getIsCharging() == 1 ? 3 : 0;
                                sum += AqiUtils.applyPressureOffset(dataArray.get(j).getTemperature());
                                break;
                            }
                            case 4: {
                                status = dataArray.get(j).getIsCharging() == 1 ? 3 : 0;
                                sum += AqiUtils.applyHumidityOffset(dataArray.get(j).getHumidity());
                                break;
                            }
                            case 5: {
                                sum += AqiUtils.applyTemperatureOffset(dataArray.get(j).getPressure());
                                status = 0;
                                break;
                            }
                            case 6: {
                                sum += dataArray.get(j).getAltimeter();
                                status = 0;
                                break;
                            }
                            default: {
                                status = 0;
                                break;
                            }
                        }

                        // The last bucket that received a sample becomes the return value. In the
                        // day view, a sample at 14:30 makes it 14.
                        currentIdx = i;
                    } else if (time >= end) {
                        dataIndex = j;
                        break;
                    }
                }
                // maxY and minY are used only for the pressure axis, type 5.
                if (sum > maxY) {
                    maxY = sum;
                }
                // Empty buckets (sum 0) are excluded from the minimum. If all buckets are empty,
                // minY stays Float.MAX_VALUE, and the pressure axis below clamps it to maxY.
                if (sum < minY && sum != 0) {
                    minY = sum;
                }
                MyBarEntry entry = new MyBarEntry(i, sum);
                // Per-bar status: 0 has data, 1 has no sample or PM was off, 2 is heating, 3 is
                // charging.
                entry.index = status;
                entries.add(entry);
            }
        }

        // Pressure bars are tall and close together, so both axes are fitted tightly around the
        // data. Bars of 1008 to 1015 give an axis from 998 to 1020. With no data, the range is −10
        // to 5.
        if (dataType == 5) {
            if (minY > maxY) {
                minY = maxY;
            }
            chart.getAxisLeft().setAxisMinimum(minY - 10F);
            chart.getAxisLeft().setAxisMaximum(maxY + 5F);
            chart.getAxisRight().setAxisMinimum(minY - 10F);
            chart.getAxisRight().setAxisMaximum(maxY + 5F);
        }

        int size = entries.size();

        BarDataSet dataSet = (BarDataSet) createDataSet(dataType, entries, -1);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        BarData data = new BarData(dataSets);
        data.setValueTextSize(12);
        // Narrower bars for the week and year views, which have only 7 or 12 slots. Every other
        // view uses full-width bars with no gap.
        if (currentChart == 2) {
            data.setBarWidth(0.25f);
        } else if (currentChart == 4) {
            data.setBarWidth(0.4f);
        } else {
            data.setBarWidth(1f);
        }
        chart.setData(data);
        if (chart instanceof MyBarChart) {
            ((MyBarChart) chart).setCurrentChartType(currentChart);
        }
        // The chart type is passed to MyBarChart only after setData, so it goes with the data just
        // set.
        return currentIdx;
    }

    /**
     * Types 0 and 10 get a ThresholdBarDataSet, whose third argument is true only for 10. Every
     * other type gets a plain BarDataSet in the single graph_normal color. Value labels are turned
     * off for all types.
     */
    private static IDataSet createDataSet(int dataType, ArrayList<? extends Entry> entries, int currentIdx) {
        BarDataSet dataSet;
        switch (dataType) {
            case 10:
            case 0: {
                ThresholdBarDataSet barDataSet = new ThresholdBarDataSet((List) entries, null, dataType == 10);
                barDataSet.setHighlighted(true);
                dataSet = barDataSet;
                break;
            }
            default: {
                dataSet = new BarDataSet((List) entries, null);
                dataSet.setColor(TheApp.getAppContext().getResources().getColor(R.color.graph_normal));
                break;
            }
        }
        dataSet.setDrawValues(false);
        return dataSet;
    }

    /**
     * Maps a chart id to the dataType codes it shows: 104 to {10}, 102 to {3, 4}, 101 to {5}, and
     * any other id to {0, 1, 7, 8, 9}.
     */
    public static int[] getDataTypes(int chartId) {
        int[] dataTypes;
        switch (chartId) {
            case 104: {
                dataTypes = new int[] { 10 };
                break;
            }
            case 102: {
                dataTypes = new int[] { 3, 4 };
                break;
            }
            case 101: {
                dataTypes = new int[] { 5 };
                break;
            }
            default: {
                dataTypes = new int[] { 0, 1, 7, 8, 9 };
                break;
            }
        }
        return dataTypes;
    }

    /**
     * Sets the fixed chart look, with dragging on and zoom off. The right axis carries the labels
     * and the limit line, while the left axis is drawn without labels.
     */
    public static void styleChart(BarLineChartBase chart, int chartType) {
        chart.setNoDataText(TheApp.getAppContext().getString(R.string.label_no_data).toUpperCase());
        final Description description = new Description();
        description.setText("");
        chart.setDescription(description);

        Paint p = chart.getPaint(Chart.PAINT_INFO);
        p.setTextSize(TheApp.getAppContext().getResources().getDimension(R.dimen.graph_no_data_text_size));
        p.setColor(TheApp.getAppContext().getResources().getColor(R.color.gray_22));

        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setDrawGridBackground(false);
        float bottomOffset = TheApp.getAppContext().getResources().getDimension(R.dimen.graph_offset_top);
        float topOffset = 0;
        if (chartType == 8 || chartType == 7 || chartType == 9) {
            bottomOffset = TheApp.getAppContext().getResources().getDimension(R.dimen.graph_offset_bottom);
            topOffset = TheApp.getAppContext().getResources().getDimension(R.dimen.graph_offset_bottom);
        }
        // MPAndroidChart takes offsets in (left, top, right, bottom) order. So most types get
        // graph_offset_top at the top and 0 at the bottom, while types 7–9 use graph_offset_bottom
        // on both edges.
        chart.setViewPortOffsets(TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.graph_offset_left), bottomOffset, TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.graph_offset_right), topOffset);

        final Legend legend = chart.getLegend();
        legend.setEnabled(false);
        chart.setHighlightPerDragEnabled(false);

        final ChartHighlighter highlighter = new ChartHighlighter(chart);
        chart.setHighlighter(highlighter);
        // At most 30 x-units are visible at once, so longer series are scrolled by dragging
        // instead of squeezed.
        chart.setVisibleXRangeMaximum(30);

        final XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(12);
        xAxis.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.gray_18));
        xAxis.setDrawGridLines(true);
        xAxis.setGridLineWidth(1F);
        xAxis.setGridColor(TheApp.getAppContext().getResources().getColor(R.color.gray_eb));
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        xAxis.setAxisLineWidth(1F);
        xAxis.setAxisLineColor(Color.TRANSPARENT);
        // A granularity of 1 keeps x labels on whole bucket indices.
        xAxis.setGranularity(1F);
        xAxis.setYOffset(DisplayUtils.dpToPx(6));

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setDrawGridLines(false);
        yAxis.setAxisLineWidth(1F);
        yAxis.setDrawLabels(false);
        yAxis.setGranularityEnabled(true);
        yAxis.setAxisLineColor(TheApp.getAppContext().getResources().getColor(R.color.gray_18));

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setTextSize(12);
        rightAxis.setTextColor(TheApp.getAppContext().getResources().getColor(R.color.gray_18));
        // With force set to false, the library may round the 5 labels to even steps instead of
        // spacing them exactly.
        rightAxis.setLabelCount(5, false);
        rightAxis.setAxisLineWidth(1F);
        // Type 1 has no label granularity, so the axis can show fractional steps.
        if (chartType != 1) {
            rightAxis.setGranularityEnabled(true);
        }

        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Type 1 shows two decimals with Locale.US, so the separator is always a dot.
                // Every other type drops the fraction, so 12.9 shows as 12.
                return chartType == 1 ? String.format(Locale.US, "%.2f", value) : String.valueOf((int) value);
            }
        });

        rightAxis.setAxisLineColor(TheApp.getAppContext().getResources().getColor(R.color.gray_18));

        // Both replacement renderers map values through the right-axis transformer, the axis the
        // limit line and labels belong to.
        chart.setRendererRightYAxis(new HistoryYAxisRenderer(chart.getViewPortHandler(), chart.getAxisRight(), chart.getTransformer(YAxis.AxisDependency.RIGHT), chartType));
        chart.setXAxisRenderer(new ColoredXAxisRenderer(chart.getViewPortHandler(), xAxis, chart.getTransformer(YAxis.AxisDependency.RIGHT)));

        // Types 7–9 keep 15% headroom above the tallest bar, and every type keeps 15% below.
        if (chartType == 8 || chartType == 7 || chartType == 9) {
            rightAxis.setSpaceTop(15F);
            yAxis.setSpaceTop(15F);
        }
        rightAxis.setSpaceBottom(15F);
        yAxis.setSpaceBottom(15F);
    }

    /**
     * Call after populateBarChart. notifyDataSetChanged recomputes the axis ranges from the new
     * data, and setVisibleXRange depends on those ranges.
     */
    public static void refreshVisibleRange(BarLineChartBase chart, int type, int currentChart) {
        chart.notifyDataSetChanged();
        if (currentChart == 2) {
            // The week and year views show their whole period with at most one slot of slack. The
            // other views show between 7 and 29 buckets.
            chart.setVisibleXRange(6f, 7f);
        } else if (currentChart == 4) {
            chart.setVisibleXRange(11f, 12f);
        } else {
            chart.setVisibleXRange(7f, 29f);
        }
    }
}
