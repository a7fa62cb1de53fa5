/*
 * Text view that shows either a plain count or a value scaled from a fraction of a stored maximum.
 * It can append a percent sign.
 */
package com.lorlavia.app.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

public class DynamicTextView extends AppCompatTextView {
    private int maximum;
    private int count;
    private boolean showPercent;

    public DynamicTextView(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
    }

    public void setCount(final int count) {
        this.count = count;
        setText(String.valueOf(count));
    }

    public void setMaximum(final int maximum) {
        this.maximum = maximum;
    }

    @SuppressLint("AnimatorKeep")
    public void setPercentage(final float percentage) {
        // Multiplies the fraction by maximum and truncates: with maximum 80 and 0.5 it shows "40",
        // or "40%" when showPercent is set. Until setMaximum is called the maximum is 0, so it
        // shows 0.
        setText(String.format(Locale.US, (showPercent ? "%d%%" : "%d"), (int)(percentage * maximum)));
    }

    public void setShowPercent(final boolean showPercent) {
        this.showPercent = showPercent;
    }
}
