/*
 * Draws a round badge: a ring filled with a diagonal gradient derived from one color, a white
 * shadowed inner disc, and centred bold text that uses the same gradient. The gradient lives on
 * textPaint and is rebuilt in onMeasure and whenever setValueAndColor changes the color, so ring
 * and text always match the current color.
 */
package com.lorlavia.app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.DisplayUtils;

public class AqiCircleView extends View {
    private Paint textPaint;
    private Paint shadowPaint;
    private Paint fillPaint;

    /**
     * Shown until setValueAndColor is called; the text starts as "--".
     */
    private int color = 0xff7bda73;
    private String text = "--";

    public AqiCircleView(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        initPaints();
    }

    private void initPaints() {
        // In the layout editor no paints are created, which is why setValueAndColor checks
        // textPaint.
        if (isInEditMode()) return;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(DisplayUtils.dpToPx(29));

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.WHITE);
        shadowPaint.setShadowLayer(DisplayUtils.dpToPx(4), 0, DisplayUtils.dpToPx(2), 0x27000000);
        // Software layer so the shadow layer is drawn around the inner circle.
        setLayerType(LAYER_TYPE_SOFTWARE, shadowPaint);
    }

    /**
     * Rebuilds the gradient at once from the last measured size, so a new color shows without
     * waiting for another measure pass.
     */
    public void setValueAndColor(final String text, final int color) {
        this.text = text;
        this.color = color;
        if (textPaint != null) {
            applyGradient(getMeasuredWidth(), getMeasuredHeight());
        }
        this.invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Uses the width for the radius and both centre coordinates, so the view is drawn as if
        // square.
        final float r = getWidth() / 2f;
        canvas.drawCircle(r, r, r, fillPaint);
        // The gradient paint fills the full circle; the inner disc below covers all but a 7dp
        // outer ring.
        canvas.drawCircle(r, r, r, textPaint);
        canvas.drawCircle(r, r, (getWidth() - (DisplayUtils.dpToPx(7) * 2)) / 2f, shadowPaint);
        // Baseline that centres the text vertically: half the height minus the midpoint of ascent
        // and descent, moved down 1dp.
        final int cy = (int) (getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2) + DisplayUtils.dpToPx(1);
        canvas.drawText(String.valueOf(text), getWidth() / 2, cy, textPaint);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        applyGradient(width, height);

        setMeasuredDimension(width, height);
    }

    /**
     * Diagonal gradient from bottom-left to top-right, from the lightened to the darkened current
     * color.
     */
    private void applyGradient(int width, int height) {
        textPaint.setShader(new LinearGradient(0.0f, height,
                width, 0.0f, AirQualityUtils.lighten(color), AirQualityUtils.darken(color), Shader.TileMode.MIRROR));
    }
}
