/*
 * Text view that notifies a listener when its text size has changed, checked after each draw by
 * comparing with the size recorded at the previous check.
 */
package com.lorlavia.app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SizeAwareTextView extends AppCompatTextView {

    public interface TextSizeListener {
        void onTextSizeChanged(SizeAwareTextView view, float newSize);
    }

    /**
     * Field initializers run after the superclass constructor, so this holds the size from the XML
     * attributes and only later changes are reported.
     */
    private float lastTextSize = getTextSize();

    private TextSizeListener textSizeListener;

    public SizeAwareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (lastTextSize != getTextSize()) {
            float newSize = getTextSize();
            lastTextSize = newSize;
            if (textSizeListener != null) {
                textSizeListener.onTextSizeChanged(this, newSize);
            }
        }
    }

    public void setOnTextSizeChangedListener(TextSizeListener l) {
        textSizeListener = l;
    }
}
