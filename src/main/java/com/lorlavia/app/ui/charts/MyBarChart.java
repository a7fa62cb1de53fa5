/*
 * Bar chart that swaps in a GradientBarRenderer and a ChartTouchListener2 in its constructor. It
 * reads a rounded-bars flag from XML attributes and ignores touches above a top offset. Scrolling
 * is driven by posting a runnable that calls the touch listener's computeScroll. The scrolling
 * flag is set during drag-mode computeScroll and cleared only by resetScrolling.
 */
package com.lorlavia.app.ui.charts;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.github.mikephil.charting.charts.BarChart;

public class MyBarChart extends BarChart {
    private boolean roundedBars;
    private Handler scrollHandler = new Handler();
    private boolean scrolling;
    /**
     * Forwards each posted run to the touch listener's computeScroll, but only when that listener
     * is a ChartTouchListener2.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mChartTouchListener instanceof ChartTouchListener2) {
                ChartTouchListener2 touchListener = (ChartTouchListener2) mChartTouchListener;
                touchListener.computeScroll();
            }
        }
    };

    public MyBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void resetScrolling() {
        scrolling = false;
    }

    @Override
    public void computeScroll() {

        if (mChartTouchListener.getTouchMode() == 1) { // the chart is being dragged
            // Stays true until resetScrolling is called.
            scrolling = true;
        }
        // Every call posts another run; cancelScroll removes all pending posts of this runnable at
        // once.
        scrollHandler.post(scrollRunnable);
    }

    public void cancelScroll() {
        scrollHandler.removeCallbacks(scrollRunnable);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void notifyDataSetChanged() {
        // Without data, the method returns before renderer buffers and axes are computed.
        if (mData == null) {
            if (mLogEnabled)
                Log.i("MPAndroidChart", "Preparing... DATA NOT SET.");
            return;
        } else {
            if (mLogEnabled)
                Log.i("MPAndroidChart", "Preparing...");
        }

        if (mRenderer != null)
            mRenderer.initBuffers();

        try {
            // If calcMinMax throws, the exception is swallowed and the axes below are computed
            // from whatever min and max the axes already held.
            if (mData != null && getAxisLeft() != null && getAxisRight() != null && getXAxis() != null)
                calcMinMax();
        } catch (Exception e) {
        }
        mAxisRendererLeft.computeAxis(mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum, mAxisLeft.isInverted());
        mAxisRendererRight.computeAxis(mAxisRight.mAxisMinimum, mAxisRight.mAxisMaximum, mAxisRight.isInverted());
        mXAxisRenderer.computeAxis(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, false);
        calculateOffsets();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The dimension is read in pixels on each event; returning false for touches above it lets
        // the event go to other views.
        float top = TheApp.getAppContext().getResources().getDimension(R.dimen.graph_offset_top);

        if (event.getY() < top) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    public void setCurrentChartType(int type) {
        // The mode is applied only when the renderer is a GradientBarRenderer.
        if (mRenderer instanceof GradientBarRenderer) {
            ((GradientBarRenderer) mRenderer).setMode(type);
        }
    }

    public MyBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyBarChart, defStyle, 0);
        // Defaults to false when the attribute is absent.
        roundedBars = a.getBoolean(R.styleable.MyBarChart_roundedBars, false);
        a.recycle();

        // The renderer is replaced after the super constructor so it gets the roundedBars flag
        // read above.
        mRenderer = new GradientBarRenderer(this, mAnimator, mViewPortHandler, roundedBars);
        mChartTouchListener = new ChartTouchListener2(this, mViewPortHandler.getMatrixTouch(), 3f);
    }
}
