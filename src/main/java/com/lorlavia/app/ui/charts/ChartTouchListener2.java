/*
 * Subclasses the charting library's bar/line touch listener without adding any behaviour; the
 * constructor only passes the chart, its touch matrix and the drag trigger distance to the parent.
 */
package com.lorlavia.app.ui.charts;

import android.graphics.Matrix;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.BarLineScatterCandleBubbleData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;

public class ChartTouchListener2 extends BarLineChartTouchListener {
    public ChartTouchListener2(BarLineChartBase<? extends BarLineScatterCandleBubbleData<? extends IBarLineScatterCandleBubbleDataSet<? extends Entry>>> chart, Matrix touchMatrix, float dragTriggerDistance) {
        super(chart, touchMatrix, dragTriggerDistance);
    }
}
