/*
 * Bar data set that maps each entry's y value to one of five levels and colours bars by that
 * level. When the stored AQI mode is nonzero and colorByThreshold is set,
 * AirQualityUtils.getLevelIndex decides the level. Otherwise fixed bands with inclusive upper
 * bounds 20, 40, 60 and 80 decide it, so 40 is level 1 and 40.1 is level 2. GradientBarRenderer
 * reads the highlighted flag, thresholdIndexAt and colorAt to choose its gradient and cap colour.
 */
package com.lorlavia.app.ui.charts;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AirQualityUtils;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class ThresholdBarDataSet extends BarDataSet {
    /**
     * When true, GradientBarRenderer fills this set's bars with per-level gradients instead of the
     * neutral ones.
     */
    private boolean highlighted;

    private boolean colorByThreshold = false;

    public ThresholdBarDataSet(List<BarEntry> yVals, String label, boolean colorByThreshold) {
        super(yVals, label);
        this.colorByThreshold = colorByThreshold;
    }

    /**
     * Returns a palette colour in threshold mode, otherwise one of five fixed colours from
     * pinkish_red (≤ 20) to tealish (> 80).
     */
    public int colorForValue(float value) {
        int modeForLevels = GeneralPreferences.getAqiMode();
        if(modeForLevels!= 0 && colorByThreshold){
            int levelIndex = AirQualityUtils.getLevelIndex(value);
            return AirQualityUtils.palettes[modeForLevels][levelIndex];
        }
        int colorRes = R.color.pinkish_red;
        if(value <= 20)
            colorRes = R.color.pinkish_red;
        else if(value <= 40)
            colorRes = R.color.tomato;
        else if(value <= 60)
            colorRes = R.color.squash;
        else if(value <= 80)
            colorRes = R.color.seafoam_blue;
        else
            colorRes = R.color.tealish;
        return TheApp.getAppContext().getResources().getColor(colorRes);
    }

    /**
     * Uses the same level rules as colorForValue, so the index matches the renderer's gradient
     * list.
     */
    public int thresholdIndexAt(int index) {
        float value = this.getEntryForIndex(index).getY();
        int modeForLevels = GeneralPreferences.getAqiMode();
        if(modeForLevels!= 0 && colorByThreshold){
            return AirQualityUtils.getLevelIndex(value);
        }
        if(value <= 20)
            return 0;
        else if(value <= 40)
            return 1;
        else if(value <= 60)
            return 2;
        else if(value <= 80)
            return 3;
        else return 4;
    }

    public int colorAt(int index) {
        float value = this.getEntryForIndex(index).getY();
        return colorForValue(value);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Picks from the set's own colour list by level, so that list needs at least five colours, or
     * enough for every level index in threshold mode.
     */
    @Override
    public int getColor(int index) {
        float value = this.getEntryForIndex(index).getY();
        int r;
        int modeForLevels = GeneralPreferences.getAqiMode();
        if(modeForLevels!= 0 && colorByThreshold){
            int levelIndex = AirQualityUtils.getLevelIndex(value);
            r = mColors.get(levelIndex);
        }
        else if(value <= 20)
            r = mColors.get(0);
        else if(value <= 40)
            r = mColors.get(1);
        else if(value <= 60)
            r = mColors.get(2);
        else if(value <= 80)
            r = mColors.get(3);
        else
            r = mColors.get(4);
        return r;
    }
}
