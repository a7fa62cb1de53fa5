// Stand-in for the unserved MPAndroidChart library: what charts and renderers read from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {
    int getEntryCount();
    T getEntryForIndex(int index);
    int getEntryIndex(Entry e);
    T getEntryForXValue(float xValue, float closestToY);
    float getYMin();
    float getYMax();
    float getXMin();
    float getXMax();
    YAxis.AxisDependency getAxisDependency();
    boolean isHighlightEnabled();
    String getLabel();
    int getColor();
    int getColor(int index);
}
