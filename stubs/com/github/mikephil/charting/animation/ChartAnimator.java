// Stand-in for the unserved MPAndroidChart library (com.github.mikephil.charting): plain chart code
// written from this project's calls only. Holds the draw phases; charts here are not animated, so
// both phases stay at 1 (everything fully drawn).
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
