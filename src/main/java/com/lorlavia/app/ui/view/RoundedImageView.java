/*
 * Image view with rounded corners. The image is drawn into an offscreen layer, everything outside
 * a rounded rectangle is erased with a CLEAR paint, and then the layer is composited. The path is
 * rebuilt whenever the size or the corner radius changes.
 */
package com.lorlavia.app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {
    private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path clipPath;

    /**
     * Radius in pixels, used for both the x and y corner radii.
     */
    private int cornerRadius = 52;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void updateClipPath(int w, int h) {
        clipPath = new Path();
        clipPath.addRoundRect(
                new RectF(0, 0, w, h),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW
        );
        // Inverse winding fills the area outside the rounded rectangle, which is the corner area
        // that gets cleared.
        clipPath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    private void initPaint() {
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing into a separate layer means CLEAR erases only the image's pixels, not whatever
        // was drawn beneath the view.
        int saveCount = canvas.saveLayerAlpha(
                0, 0,
                getWidth(), getHeight(),
                255, Canvas.ALL_SAVE_FLAG
        );
        super.onDraw(canvas);
        // The path is null before the first size change, and then the corners stay square.
        if (clipPath != null) {
            canvas.drawPath(clipPath, clearPaint);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            updateClipPath(w, h);
        }
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        // Before layout, width and height are 0, giving an empty rectangle until onSizeChanged
        // rebuilds the path.
        updateClipPath(getWidth(), getHeight());
        invalidate();
    }

}
