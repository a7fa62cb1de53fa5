// Stand-in for the unserved MPAndroidChart library: a mutable float point.
package com.github.mikephil.charting.utils;

public class MPPointF extends ObjectPool.Poolable {
    public float x;
    public float y;

    public MPPointF() {
    }

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    protected ObjectPool.Poolable instantiate() {
        return new MPPointF(0, 0);
    }
}
