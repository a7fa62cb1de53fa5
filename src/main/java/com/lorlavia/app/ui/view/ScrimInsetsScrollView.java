/*
 * Scroll view that paints a foreground drawable over the system window inset bands and reports new
 * insets to a callback. fitSystemWindows stores the insets and enables drawing, and draw paints
 * the four bands over the content. Attach and detach register and clear the drawable's callback.
 * Insets are consumed here, so child views do not receive them.
 */
package com.lorlavia.app.ui.view;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.lorlavia.app.AttrStyles;

public class ScrimInsetsScrollView extends ScrollView {
    private InsetsCallback insetsCallback;

    private Drawable insetForeground;
    private Rect scratchRect = new Rect();
    private Rect insets;

    public ScrimInsetsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    /**
     * The foreground is read only on API 21 and later. On older versions it stays null and no
     * bands are drawn.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, AttrStyles.ScrimInsetsView, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            insetForeground = typedArray.getDrawable(0);
        }
        typedArray.recycle();

        // Nothing is drawn until insets arrive
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetForeground != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the bands fixed on screen while the content
            // scrolls beneath them.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scratchRect.set(0, 0, width, insets.top);
            // Top and bottom span the full width, and left and right run only between them, so
            // corners are painted once. With a 1080x1920 view, top 63 and bottom 126, the side
            // bands cover y 63 to 1794.
            insetForeground.setBounds(scratchRect);
            insetForeground.draw(canvas);

            // Bottom
            scratchRect.set(0, height - insets.bottom, width, height);
            insetForeground.setBounds(scratchRect);
            insetForeground.draw(canvas);

            // Left
            scratchRect.set(0, insets.top, insets.left, height - insets.bottom);
            insetForeground.setBounds(scratchRect);
            insetForeground.draw(canvas);

            // Right
            scratchRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetForeground.setBounds(scratchRect);
            insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so later changes to the passed Rect do not alter the stored bands.
        this.insets = new Rect(insets);
        // Drawing stays off without a foreground, so the draw pass is skipped.
        setWillNotDraw(insetForeground == null);
        ViewCompat.postInvalidateOnAnimation(this);
        if (insetsCallback != null) {
            insetsCallback.onInsetsChanged(insets);
        }
        // The insets are consumed here
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering as the callback lets an animated or state-changing drawable invalidate this
        // view. Clearing it on detach drops the drawable's reference to the view.
        if (insetForeground != null) {
            insetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null) {
            insetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
        void onInsetsChanged(Rect insets);
    }
}
