/*
 * Draws a semicircular gauge: a thin track over the top half of the view's oval, and a thick
 * round-capped arc over it from the left end clockwise. setProgress turns a fraction into the
 * sweep angle and redraws.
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

public class ArcProgressView extends View {

    private Paint trackPaint;
    private Paint progressPaint;
    private float trackStrokeWidth;
    private float progressStrokeWidth;
    /**
     * Sweep in whole degrees, from 0 at progress 0 to 180 at progress 1.
     */
    private int progressAngle;
    private RectF arcBounds;

    public ArcProgressView(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        trackStrokeWidth = DisplayUtils.dpToPx(3);
        progressStrokeWidth = DisplayUtils.dpToPxFloat(10f);
        this.arcBounds = new RectF();
        initPaints();
    }

    private void initPaints() {
        // In the layout editor no paints are created.
        if (isInEditMode()) return;

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(TheApp.getAppContext().getResources().getColor(R.color.tealish));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(TheApp.getAppContext().getResources().getColor(R.color.gray_18));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(trackStrokeWidth);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Insets the bounds by half the thick stroke so it is not clipped at the view's edges.
        final float pad = progressStrokeWidth / 2f;
        arcBounds.set( pad,  pad, getWidth() - pad, getHeight() - pad);
        // -180 starts at the left; a 180 degree sweep runs clockwise over the top to the right.
        canvas.drawArc(arcBounds, -180, 180, false, trackPaint);
        canvas.drawArc(arcBounds, -180, progressAngle, false, progressPaint);
    }

    public void setProgress(final float progress) {
        // Scaled by 180 and truncated, so 0.5 gives 90 degrees and 0.999 gives 179. Values outside
        // 0 to 1 are not clamped.
        this.progressAngle = (int)(progress * 180);
        this.invalidate();
    }
}
