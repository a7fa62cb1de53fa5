/*
 * Circular progress ring: a thin background circle plus a thicker, round-capped arc that starts at
 * the top and sweeps clockwise by the fraction given to setProgress.
 */
package com.lorlavia.app.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.utils.DisplayUtils;

public class ProgressView extends View {
    private int progressSweep;

    private float backgroundStrokeWidth = DisplayUtils.dpToPx(1);
    private float progressStrokeWidth = DisplayUtils.dpToPxFloat(3.0F);

    private RectF arcBounds = new RectF();

    private Paint backgroundPaint, progressPaint;


    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }


    private void initPaints() {
        if(isInEditMode()) {
            return;
        }

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(TheApp.getAppContext().getResources().getColor(R.color.level_moderate));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);


        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0xFFEBE6E1);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(backgroundStrokeWidth);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // centerX uses integer division (width 101 gives 50) and serves as both coordinates. The
        // radius is inset by half the progress stroke so the circle matches the arc's radius in a
        // square view.
        float centerX = canvas.getWidth() / 2;
        canvas.drawCircle(centerX, centerX, centerX - progressStrokeWidth / 2.0f, backgroundPaint);


        float halfStroke = progressStrokeWidth / 2.0f;
        // Insetting by half the stroke keeps the 3 dp arc inside the view.
        arcBounds.set(halfStroke, halfStroke, canvas.getWidth()  - halfStroke, canvas.getHeight() - halfStroke);

        // -90 degrees is 12 o'clock, and a positive sweep runs clockwise.
        canvas.drawArc(arcBounds, -90, progressSweep, false, progressPaint);
    }

    @SuppressLint("AnimatorKeep")
    public void setProgress(float progress) {
        // Converts the fraction to whole degrees: 0.25 gives 90 and 1 gives a full ring. Values
        // are truncated, not clamped.
        progressSweep = (int) (360 * progress);
        invalidate();
    }
}
