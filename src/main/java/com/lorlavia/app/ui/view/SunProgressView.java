/*
 * Semicircular progress track with a sun marker. A grey half arc spans the top, a colored arc
 * sweeps clockwise from its left end by the fraction given to setProgress, and a filled circle
 * sits at the colored arc's current end.
 */
package com.lorlavia.app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.utils.DisplayUtils;

public class SunProgressView extends View {
    private int progressSweep;

    private float trackStrokeWidth = DisplayUtils.dpToPx(3);
    private float progressStrokeWidth = DisplayUtils.dpToPx(3);
    private float sunRadius = DisplayUtils.dpToPx(7);

    private RectF arcBounds = new RectF();

    private Paint trackPaint, progressPaint, sunPaint;

    private double sunX;
    private double sunY;


    public SunProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }


    private void initPaints() {
        if(isInEditMode()) {
            return;
        }

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(TheApp.getAppContext().getResources().getColor(R.color.squash));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);


        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(TheApp.getAppContext().getResources().getColor(R.color.pinkish_grey_two));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(trackStrokeWidth);

        sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunPaint.setColor(TheApp.getAppContext().getResources().getColor(R.color.squash));
        sunPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are inset by the sun radius so the marker stays inside the view at either end.
        float radius = sunRadius;
        arcBounds.set(radius,  radius, canvas.getWidth()  - radius, canvas.getHeight() - radius);
        // -180 degrees is 9 o'clock, so a 180 degree clockwise sweep covers the upper half.
        canvas.drawArc(arcBounds, -180, 180, false, trackPaint);
        canvas.drawArc(arcBounds, -180, progressSweep, false, progressPaint);


        // Both sun coordinates use this radius, taken from the bounds' height, so the marker lands
        // on the arc when the bounds are square.
        float originRadius = (arcBounds.bottom - arcBounds.top) / 2f;

        // Math.cos of 90 degrees in radians returns a tiny non-zero value rather than 0, so 90 is
        // special-cased.
        double cos = progressSweep == 90 ? 0 : (Math.cos(Math.toRadians(progressSweep)));
        double sin = Math.sin(Math.toRadians(progressSweep));

        // With radius r, sweep 0 puts the sun at (sunRadius, r + sunRadius), the left end. Sweep
        // 90 puts it at (r + sunRadius, sunRadius), the top, and sweep 180 at (2r + sunRadius, r +
        // sunRadius).
        sunX = originRadius - originRadius * cos + sunRadius;
        sunY = originRadius - originRadius * sin + sunRadius;

        canvas.drawCircle((float)sunX, (float)sunY, sunRadius, sunPaint);
    }

    public void setProgress(float progress) {
        // Converts the fraction to degrees on a half circle: 0.5 gives 90. The value is truncated,
        // not clamped.
        progressSweep = (int) (180 * progress);
        invalidate();
    }
}
