/*
 * Draws a horizontal band scale: a gradient line across the view, white notches splitting it into
 * one segment per color, and each segment's upper bound printed under its notch. An optional dot
 * marks the current value. setBarData swaps in colors, ranges, value and segment index, and
 * requests a new layout. That re-runs onMeasure, which rebuilds the gradient from the new colors.
 * onDraw needs ranges to hold at least colors.length - 1 entries for the labels.
 */
package com.lorlavia.app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.DisplayUtils;

public class AqiBarView extends View {
    private Paint fillPaint;
    private Paint linePaint;

    private Paint textPaint;
    private RectF rect;
    private Paint dotPaint;
    private Paint dotShadowPaint;
    private float strokeWidth;
    private float dotDiameter;

    /**
     * Defaults give six colors with six matching bands from 0 to 500.
     */
    private int[] colors = AirQualityUtils.palettes[1];
    private float[][] ranges= new float[][]{{0, 50}, {51, 100}, {101, 150}, {151, 200}, {201, 300}, {301, 500}};
    /**
     * Segment holding the value; -1 draws no dot.
     */
    private int index;
    private int value;

    public AqiBarView(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        rect = new RectF();
        strokeWidth = DisplayUtils.dpToPx(4);
        dotDiameter = DisplayUtils.dpToPx(12);
        initPaints();
    }

    /**
     * In the layout editor no paints are created.
     */
    private void initPaints() {
        if (isInEditMode()) return;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.BLACK);

        dotShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotShadowPaint.setStyle(Paint.Style.FILL);
        dotShadowPaint.setColor(Color.WHITE);
        dotShadowPaint.setColor(Color.WHITE);
        dotShadowPaint.setShadowLayer(DisplayUtils.dpToPx(1), 0, 0, 0x46000000);
        // Software layer so the shadow layer is drawn around the dot circles.
        setLayerType(LAYER_TYPE_SOFTWARE, dotShadowPaint);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(TheApp.getAppContext().getResources().getColor(R.color.pinkish_grey_two));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(DisplayUtils.dpToPx(12));
    }

    /**
     * requestLayout is needed, not only invalidate, because the gradient shader is only rebuilt in
     * onMeasure.
     */
    public void setBarData(final int[] colors, final float[][] ranges, final int value, final int index) {
        this.colors = colors;
        this.ranges = ranges;
        this.value = value;
        this.index = index;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The whole view is first filled with white as a background.
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRect(rect, fillPaint);
        // The bar line sits 8dp from the top; the dot and notches are centred on the same height.
        final float midY = DisplayUtils.dpToPx(8);
        canvas.drawLine(strokeWidth / 2f, midY, getWidth() - strokeWidth / 2f, midY, linePaint);

        // Width divided evenly between colors: with width 600 and 6 colors each segment is 100px
        // wide, and notches fall at 100, 200, 300, 400 and 500.
        final float step = (float) getWidth() / colors.length;
        for (int i = 1; i < colors.length; i++) {
            final float x = step * i;
            // A 2dp white notch from half a stroke above to a full stroke below the line,
            // splitting the gradient into segments.
            rect.set(x - DisplayUtils.dpToPx(1), midY - strokeWidth / 2f, x + DisplayUtils.dpToPx(1), midY + strokeWidth);
            canvas.drawRect(rect, fillPaint);
            // Each notch is labelled with the upper bound of the band to its left, so the defaults
            // print 50, 100, 150, 200 and 300. The baseline lies 8dp + 8dp + stroke + 6dp from the
            // top.
            canvas.drawText(String.valueOf((int)ranges[i-1][1]), x, midY * 2f + strokeWidth + DisplayUtils.dpToPx(6), textPaint);
        }

        if (index != -1) {
            float cx;
            // Bands starting at 1 place the value on one linear scale over the whole span,
            // ignoring the index. With ranges {1,3},{4,6} and width 300, each unit is 300/5 =
            // 60px, so value 4 gives cx = 60 * 3 = 180.
            if (ranges[0][0] == 1) {
                // position scaled over the whole range span
                cx = getWidth() / (ranges[ranges.length - 1][1] - ranges[0][0]);
                cx *=  (value - ranges[0][0]);
            } else {
                // Otherwise the value is interpolated inside its own segment: with step 100, index
                // 1, band 51–100 and value 75, cx = 100 + 24/49 * 100 ≈ 149.
                if (ranges[index][1] != ranges[index][0]) {
                    cx = (index * step) + (value - ranges[index][0]) / (ranges[index][1] - ranges[index][0]) * step;
                } else {
                    // A zero-width band would divide by zero, so the dot goes to the segment's
                    // right edge.
                    cx = step * (index + 1);
                }
            }
            final float radius = dotDiameter / 2f;
            // Clamping keeps the whole dot inside the view at either end.
            if (cx < radius) cx = radius;
            else if (cx > getWidth() - radius) cx = getWidth() - radius;
            canvas.drawCircle(cx, midY, radius, dotShadowPaint);
            canvas.drawCircle(cx, midY, radius - DisplayUtils.dpToPx(2), dotPaint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Colors are spread evenly across the measured width, since no positions are passed.
        final Shader shader = new LinearGradient(0.0f, 0.0f, width,
                0.0f, colors, null, Shader.TileMode.MIRROR);
        linePaint.setShader(shader);

        setMeasuredDimension(width, height);
    }
}
