/*
 * Image view that draws its image masked by an overlay drawable. The overlay is painted into an
 * offscreen bitmap, then the image is drawn over it through a SRC_IN layer, so image pixels only
 * survive where the overlay has pixels. The size comes from a diameter attribute, and the image
 * and overlay are drawn at twice that size. The overlay is registered for callbacks and state so
 * its changes redraw the view.
 */
package com.lorlavia.app.ui.view;

import androidx.core.view.ViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lorlavia.app.AttrStyles;
import com.lorlavia.app.TheApp;

public class CircleView extends AppCompatImageView {
    private int lastWidth;
    private int lastHeight;
    private Paint maskPaint;
    /**
     * Offscreen bitmap; it starts at 1×1 so onDraw can always recycle it before allocating one at
     * the view's size.
     */
    private Bitmap buffer;
    private Rect bounds;
    private RectF boundsF;
    /**
     * Twice the diameter truncated to an int; it is both the drawable bounds and the default
     * measured width.
     */
    private int baseSize;
    private float diameter;
    /**
     * The buffer is redrawn while this is false or when the view size changes.
     */
    private boolean cacheValid = false;
    private Drawable overlay;
    private Drawable image;

    public CircleView(final Context ctx, final AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public CircleView(final Context ctx, final AttributeSet attrs, final int defStyle) {
        super(ctx, attrs, defStyle);

        // Reads the image (index 0), overlay (index 1) and diameter (index 2) from the styled
        // attributes.
        final TypedArray a = ctx.obtainStyledAttributes(attrs, AttrStyles.CircleView, defStyle, 0);
        overlay = a.getDrawable(1);
        image = a.getDrawable(0);
        diameter = a.getDimension(2, 0);

        if (overlay != null) {
            // Registers as the overlay's callback, so its invalidations reach invalidateDrawable
            // below.
            overlay.setCallback(this);
        }

        // The TypedArray is recycled once its values have been copied out.
        a.recycle();

        maskPaint = new Paint();
        // SRC_IN keeps the source only where the destination already has pixels, which makes the
        // overlay the mask for the image.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        buffer = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        updateBounds();
    }

    private void updateBounds() {
        // The cast binds before the multiplication, so a diameter of 24.5 gives (int)24.5 * 2 =
        // 48.
        baseSize = (int) (diameter) * 2;
        bounds = new Rect(0, 0, baseSize, baseSize);
        boundsF = new RectF(bounds);
        invalidate();
    }

    /**
     * Id 0 clears the image; any other id is loaded as a vector drawable.
     */
    private void setImage(final int id) {
        if (id == 0) {
            image = null;
        } else {
            image = VectorDrawableCompat.create(TheApp.getAppContext().getResources(), id, null);
        }
        updateBounds();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Passes the view's pressed, selected and other states to a stateful overlay.
        if (overlay != null && overlay.isStateful()) {
            overlay.setState(getDrawableState());
        }

        if (isDuplicateParentStateEnabled()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public Drawable getDrawable() {
        return image;
    }

    @Override
    public void invalidateDrawable(final Drawable drawable) {
        // Redraws the whole view when the overlay changes, since the overlay is drawn through the
        // buffer.
        if (drawable == overlay) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        // With no image nothing is drawn, not even the overlay.
        if (image == null) return;

        image.setBounds(bounds);
        if (overlay != null) {
            overlay.setBounds(bounds);
        }

        // A size change reallocates the buffer to the new size; otherwise it is cleared to
        // transparent before redrawing.
        if (!cacheValid || width != lastWidth || height != lastHeight) {
            if (width != lastWidth || height != lastHeight) {
                buffer.recycle();
                buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                lastWidth = width;
                lastHeight = height;
            } else {
                buffer.eraseColor(0);
            }
            if (overlay != null) {
                final Canvas c = new Canvas(buffer);
                final int sc = c.save();

                overlay.draw(c);

                maskPaint.setColorFilter(null);
                // Everything drawn until the restore goes into a layer, and is merged onto the
                // overlay with SRC_IN when restored.
                c.saveLayer(boundsF, maskPaint, Canvas.ALL_SAVE_FLAG);

                // draw the image into the mask
                image.draw(c);
                // Restores to the count from before the layer, which pops the layer and composites
                // it onto the buffer.
                c.restoreToCount(sc);

            }
        }

        canvas.drawBitmap(buffer, 0, 0, null);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY keeps the given size; AT_MOST caps baseSize at it; UNSPECIFIED uses baseSize.
        if (widthMode != MeasureSpec.EXACTLY) {
            width = widthMode == MeasureSpec.AT_MOST ? Math.min(baseSize, width) : baseSize;
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            // The height is computed from the float diameter before truncating, so a diameter of
            // 24.5 gives height 49 while the width gives 48.
            height = (int) (heightMode == MeasureSpec.AT_MOST ? Math.min(diameter * 2, height) : diameter * 2);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        setImage(bitmap);
    }

    @Override
    public void setImageDrawable(final Drawable image) {
        this.image = image;
        updateBounds();
    }

    /**
     * First tries the id as a vector drawable. If that throws, it falls back to the superclass's
     * handling, and a second failure is swallowed.
     */
    @Override
    public void setImageResource(final int id) {
        try {
            setImage(id);
        } catch (final Exception ignore) {
            try {
                super.setImageResource(id);
                updateBounds();
            } catch (final Exception ignore1) {

            }

        }
    }

    /**
     * Wraps the bitmap in a BitmapDrawable; null clears the image.
     */
    public void setImage(final Bitmap bitmap) {
        if (bitmap == null) {
            image = null;
        } else {
            image = new BitmapDrawable(TheApp.getAppContext().getResources(), bitmap);
        }
        updateBounds();
    }

    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Accepting the overlay here lets its invalidations and animations reach this view.
        return who == overlay || super.verifyDrawable(who);
    }
}
