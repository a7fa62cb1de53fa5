/*
 * Draws each bar as a diagonal-gradient fill with a solid cap, and each highlighted entry as a
 * narrow rounded pill. The constructor builds one gradient drawable per colour level. drawDataSet
 * uses the neutral positive or negative gradient, or, for a highlighted ThresholdBarDataSet, the
 * gradient and cap colour at the entry's threshold index. The cap shape depends on neighbours: the
 * previous bar's height and the next bar's rectangle choose a square cap, a shifted square cap
 * with a circle, or a circle alone. Modes 2 and 4 leave only the circle.
 */
package com.lorlavia.app.ui.charts;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AirQualityUtils;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;

/**
 * Renderer that fills each bar with a gradient, picked by the value's threshold when the data set
 * is highlighted, and draws a cap on top of it.
 */

public class GradientBarRenderer extends BarChartRenderer {

    /**
     * One drawable per colour level, in level order, so ThresholdBarDataSet.thresholdIndexAt
     * indexes it directly; every threshold index used must be below its size (five, or the palette
     * length).
     */
    private ArrayList<PaintDrawable> gradientDrawables;
    /**
     * Neutral fills for bars not coloured by threshold: the positive one runs from
     * pinkish_grey_two_20 to white_20 across the bar's diagonal, and the negative one the reverse.
     */
    private PaintDrawable positiveDrawable;
    private PaintDrawable negativeDrawable;
    /**
     * Reused for every bar so drawing allocates nothing; capBounds also carries the next bar's
     * rectangle into the cap test.
     */
    private RectF barBounds = new RectF();
    private RectF capBounds = new RectF();

    /**
     * Mode 2 or 4 disables both square-cap variants in drawDataSet, leaving only circle caps;
     * other values, including the default 1, allow them.
     */
    private int mode = 1;

    public GradientBarRenderer(BarDataProvider barDataProvider, ChartAnimator animator,
                               ViewPortHandler mViewPortHandler, boolean openInApp) {
        super(barDataProvider, animator, mViewPortHandler);
        gradientDrawables = new ArrayList<>();
        positiveDrawable = new PaintDrawable();
        positiveDrawable.setShape(new RectShape());
        positiveDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, height,
                        TheApp.getAppContext().getResources().getColor(R.color.pinkish_grey_two_20),
                        TheApp.getAppContext().getResources().getColor(R.color.white_20),
                        Shader.TileMode.MIRROR);
            }
        });
        negativeDrawable = new PaintDrawable();
        negativeDrawable.setShape(new RectShape());
        negativeDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, height,
                        TheApp.getAppContext().getResources().getColor(R.color.white_20),
                        TheApp.getAppContext().getResources().getColor(R.color.pinkish_grey_two_20),
                        Shader.TileMode.MIRROR);
            }
        });

        ArrayList<IntPair> colors = new ArrayList<>();
        {
            int modeForLevels = GeneralPreferences.getAqiMode();
            // With AQI mode 0 or outside the app, five fixed colour pairs are used. Otherwise each
            // palette colour becomes a pair whose start keeps the RGB at alpha 0 and whose end
            // ANDs the alpha with 0x33, so an opaque 0xFF00AA00 yields 0x0000AA00 and 0x3300AA00.
            if (modeForLevels == 0 || !openInApp) {
                colors.add(new IntPair(TheApp.getAppContext().getResources().getColor(R.color.pinkish_red_0), TheApp.getAppContext().getResources().getColor(R.color.pinkish_red_50)));
                colors.add(new IntPair(TheApp.getAppContext().getResources().getColor(R.color.tomato_0), TheApp.getAppContext().getResources().getColor(R.color.tomato_50)));
                colors.add(new IntPair(TheApp.getAppContext().getResources().getColor(R.color.squash_0), TheApp.getAppContext().getResources().getColor(R.color.squash_50)));
                colors.add(new IntPair(TheApp.getAppContext().getResources().getColor(R.color.seafoam_blue_0), TheApp.getAppContext().getResources().getColor(R.color.seafoam_blue_50)));
                colors.add(new IntPair(TheApp.getAppContext().getResources().getColor(R.color.tealish_0), TheApp.getAppContext().getResources().getColor(R.color.tealish_50)));
            }
            else
                for (int color: AirQualityUtils.palettes[modeForLevels])
                    colors.add(new IntPair(color & 0x00FFFFFF, color & 0x33FFFFFF));
        }
        // List order becomes level order, so pair i serves threshold index i.
        for(int i=0; i<colors.size(); i++) {

            final int startColor = colors.get(i).getFirst();
            final int endColor = colors.get(i).getSecond();

            final ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    // Rebuilt whenever the drawable's size changes: the gradient runs from the
                    // top-left to the bottom-right corner and mirrors beyond it.
                    return new LinearGradient(0, 0, width, height,
                            startColor,
                            endColor,
                            Shader.TileMode.MIRROR);
                }
            };
            PaintDrawable shapeDrawable = new PaintDrawable();
            shapeDrawable.setShape(new RectShape());
            shapeDrawable.setShaderFactory(shaderFactory);

            gradientDrawables.add(shapeDrawable);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        if (mChart != null) {
            Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

            mShadowPaint.setColor(dataSet.getBarShadowColor());

            float phaseX = mAnimator.getPhaseX();
            float phaseY = mAnimator.getPhaseY();

            // Pixel height of the previous bar; it starts at 0, so the first bar never gets a
            // square cap.
            float barHeight = 0;

            // initialize the buffer
            BarBuffer buffer = mBarBuffers[index];
            buffer.setPhases(phaseX, phaseY);
            buffer.setBarWidth(mChart.getBarData().getBarWidth());

            buffer.setDataSet(index);
            buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));

            // After feeding, each bar takes four floats (left, top, right, bottom), first in value
            // space and then in pixels after the conversion below.
            buffer.feed(dataSet);

            trans.pointValuesToPixel(buffer.buffer);

            for (int j = 0; j < buffer.size(); j += 4) {

                // Skips bars whose right edge lies left of the content area; the first bar
                // starting past the right edge ends the loop, since later bars lie further right.
                if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2]))
                    continue;

                if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j]))
                    break;

                if (mChart.isDrawBarShadowEnabled()) {
                    c.drawRect(buffer.buffer[j],
                            mViewPortHandler.contentTop(),
                            buffer.buffer[j + 2],
                            mViewPortHandler.contentBottom(),
                            mShadowPaint);
                }


                float entryY = dataSet.getEntryForIndex(j / 4).getY();

                // Zero counts as positive, so a zero value gets the positive gradient and a top
                // cap.
                boolean isPositive = entryY >= 0;

                PaintDrawable gradientDrawable = isPositive ? positiveDrawable : negativeDrawable;

                // Default cap colour; this colour and the gradient are replaced only for a
                // highlighted ThresholdBarDataSet.
                int color = TheApp.getAppContext().getResources().getColor(R.color.gray_18);
                if(dataSet instanceof ThresholdBarDataSet) {
                    ThresholdBarDataSet tds = (ThresholdBarDataSet) dataSet;

                    if(tds.isHighlighted()) {
                        int thresholdIndex = tds.thresholdIndexAt(j / 4);
                        gradientDrawable = gradientDrawables.get(thresholdIndex);
                        color = tds.colorAt(j / 4);
                    }
                }

                //check if the point is empty
                MyBarEntry entryForXIndex = null;
                // Re-reads the entry from the chart data and casts it to MyBarEntry; if the set
                // holds another entry type the cast throws, the exception is swallowed and the
                // entry stays null, which means normal drawing.
                try {
                    BarData barData = mChart.getBarData();
                    if (barData != null) {
                        IBarDataSet barDataSet = barData.getDataSetByIndex(index);
                        if(barDataSet != null && barDataSet.getEntryForIndex(j/4) != null)
                            entryForXIndex = (MyBarEntry) barDataSet.getEntryForIndex(j/4);
                    }
                } catch (Exception e) {

                }
                boolean empty = false;
                // An entry whose index field is 1 gets neither fill nor cap, though its shadow
                // above is still drawn.
                if(entryForXIndex != null && entryForXIndex.index == 1)
                    empty = true;

                // For index 2 or 3 the fill runs from the canvas top (y 0) down to the bar's
                // bottom; otherwise from the bar's top down to the chart's full view height.
                if(entryForXIndex != null && (entryForXIndex.index == 3 || entryForXIndex.index == 2)) {
                    barBounds.set(buffer.buffer[j], 0, buffer.buffer[j + 2], buffer.buffer[j + 3]);
                } else {
                    barBounds.set(buffer.buffer[j],
                            buffer.buffer[j + 1],
                            buffer.buffer[j + 2],
                            mChart.getHeight());
                }

                float barLastX = buffer.buffer[j + 2];
                float barLastY= buffer.buffer[j];

                if(barBounds!=null && !empty) {
                    try {
                        gradientDrawable.setBounds((int)barBounds.left, (int)barBounds.top, (int)barBounds.right, (int)barBounds.bottom);
                        gradientDrawable.draw(c);
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }

                // When a bar follows, capBounds takes that bar's rectangle; on the last bar it
                // keeps whatever was stored last.
                if(j+4 < buffer.size()) {
                    capBounds.set(
                            buffer.buffer[j + 4],
                            buffer.buffer[j + 4 + 1],
                            buffer.buffer[j + 4 + 2],
                            buffer.buffer[j + 4 + 3]);
                }
                // Heights are compared with exact float equality. If the previous, current and
                // next bars are equally tall, a wide square cap reaching half a width past each
                // side is drawn. If only the previous bar matches, a square cap shifted left by
                // half a width plus a circle is drawn. Otherwise only a circle is drawn, when the
                // bar has height or its entry index is 0. With left 100, right 120 and top 50, the
                // wide cap spans 90..130 by 45..65; the shifted cap spans 90..110, with a circle
                // at (110, 55) of radius 10.
                if (barHeight>0 && barHeight == barBounds.height() && barBounds.height() == capBounds.height()
                        && mode != 2 && mode != 4) {
                    // Clears any shader so the cap is painted in the solid colour set next.
                    mRenderPaint.setShader(null);
                    mRenderPaint.setColor(color);
                    if (isPositive) {
                        capBounds.set(barBounds.left - barBounds.width() / 2, barBounds.top - barBounds.width() / 4,
                                barBounds.right + barBounds.width() / 2, barBounds.top + barBounds.width() * 3 / 4);
                    } else {
                        // For negative bars the cap sits at absolute y from -w/4 to 3w/4, near the
                        // canvas top, not relative to the bar.
                        capBounds.set(barBounds.left - barBounds.width() / 2, -barBounds.width() / 4,
                                barBounds.right + barBounds.width() / 2, barBounds.width() * 3 / 4);
                    }
                    if(!empty)
                        c.drawRect(capBounds, mRenderPaint);
                } else if (barHeight>0 && barHeight == barBounds.height() && this.mode != 2 && this.mode != 4) {
                    mRenderPaint.setShader(null);
                    mRenderPaint.setColor(color);
                    if (isPositive) {
                        capBounds.set(barBounds.left - barBounds.width() / 2, barBounds.top - barBounds.width() / 4,
                                barBounds.right - barBounds.width() / 2, barBounds.top + barBounds.width() * 3 / 4);
                    } else {
                        capBounds.set(barBounds.left - barBounds.width() / 2, -barBounds.width() / 4,
                                barBounds.right - barBounds.width() / 2, barBounds.width() * 3 / 4);
                    }
                    if(!empty) {
                        c.drawRect(capBounds, mRenderPaint);
                        if (isPositive) {
                            c.drawCircle(barBounds.centerX(), barBounds.top + barBounds.width() / 4, barBounds.width() / 2, mRenderPaint);
                        } else {
                            c.drawCircle(barBounds.centerX(), barBounds.bottom - barBounds.width() / 4, barBounds.width() / 2, mRenderPaint);
                        }
                    }
                } else if(barBounds.height() > 0 || (entryForXIndex != null && entryForXIndex.index == 0)) {
                    mRenderPaint.setShader(null);
                    mRenderPaint.setColor(color);
                    if(!empty) {
                        if (isPositive) {
                            c.drawCircle(barBounds.centerX(), barBounds.top + barBounds.width() / 4, barBounds.width() / 2, mRenderPaint);
                        } else {
                            c.drawCircle(barBounds.centerX(), barBounds.bottom - barBounds.width() / 4, barBounds.width() / 2, mRenderPaint);
                        }
                    }
                }
                // Saved after drawing so the next bar compares its height with this one.
                barHeight = barBounds.height();
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        if(mChart != null) {
            BarData barData = mChart.getBarData();

            for (Highlight high : indices) {

                IBarDataSet set = barData.getDataSetByIndex(high.getDataSetIndex());

                // Highlights for a missing or highlight-disabled set, or for an entry outside the
                // x bounds, are skipped.
                if (set == null || !set.isHighlightEnabled())
                    continue;

                BarEntry e = set.getEntryForXValue(high.getX(), high.getY());

                if (!isInBoundsX(e, set))
                    continue;

                Transformer trans = mChart
                        .getTransformer(set.getAxisDependency());

                // The pill is gray_18 unless the set is a ThresholdBarDataSet, which colours it by
                // the highlighted y value.
                mHighlightPaint.setColor(TheApp.getAppContext().getResources().getColor(R.color.gray_18));
                if(set instanceof ThresholdBarDataSet) {
                    ThresholdBarDataSet tds = (ThresholdBarDataSet) set;
                    mHighlightPaint.setColor(tds.colorForValue(high.getY()));
                }

                // Half-width of the pill in x units, 10% of the bar width: a bar width of 0.8
                // gives a pill from x - 0.08 to x + 0.08.
                float space = barData.getBarWidth()*0.1f;

                float min = barData.getYMin();
                float max = barData.getYMax();

                // When all values are 0 and the chart maximum is 1, the pill spans y 1 down to
                // -0.76 so it stays visible; otherwise it runs from the chart maximum down to 0,
                // or down to the minimum when that is negative.
                if ((min == 0) && (max == 0) && mChart.getYChartMax() == 1) {
                    prepareBarHighlight(e.getX(), 1f, -0.76f, space, trans);
                } else {
                    prepareBarHighlight(e.getX(), mChart.getYChartMax(), min >= 0 ? 0 : min, space, trans);
                }

                setHighlightDrawPos(high, mBarRect);

                // A corner radius of half the pixel width rounds both ends fully.
                float radius = (mBarRect.right - mBarRect.left)/2;
                c.drawRoundRect(mBarRect, radius, radius, mHighlightPaint);
            }
        }
    }

    /**
     * Unlike the parent, space is used as the half-width, so the real bar width is ignored; y1 and
     * y2 become top and bottom unchanged.
     */
    @Override
    protected void prepareBarHighlight(float x, float y1, float y2, float space, Transformer trans) {

        float barWidth = space;

        float left = x - barWidth;
        float right = x + barWidth;
        float top, bottom;

        top = y1;
        bottom = y2;

        mBarRect.set(left, top, right, bottom);

        // Converts the rectangle to pixels and scales y by the animator's current phase.
        trans.rectToPixelPhase(mBarRect, mAnimator.getPhaseY());
    }
}
