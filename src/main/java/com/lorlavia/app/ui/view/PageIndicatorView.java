/*
 * Row of circular page dots. setPageCount sets the number of dots and their colors and requests a
 * new layout, and setPage selects the filled dot. Measurement sizes the row from the dot-size and
 * gap dimensions unless the parent fixes the size. onDraw places the dots left to right from x =
 * 0, drawing the active one at full size and the others shrunk by half the stroke width.
 */
package com.lorlavia.app.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorlavia.app.R;

public class PageIndicatorView extends View {

    private int currentPage = 0;
    private int pageCount = 0;

    private float indicatorPadding;
    private float indicatorSize;
    private float indicatorStroke;

    private Paint activePaint;
    private Paint inactivePaint;

    public PageIndicatorView(Context context, AttributeSet set){
        super(context, set);
        initResources(context);
    }

    private void initResources(Context context) {
        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setStyle(Paint.Style.FILL);

        inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactivePaint.setStyle(Paint.Style.FILL);

        Resources resources = context.getResources();
        indicatorPadding = resources.getDimension(R.dimen.indicator_padding);
        indicatorSize = resources.getDimension(R.dimen.indicator_size);
        indicatorStroke = resources.getDimension(R.dimen.indicator_stroke);
    }

    /**
     * EXACTLY takes the parent's size. Otherwise the height is one dot plus vertical padding,
     * capped by the limit under AT_MOST.
     */
    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }

        int result = (int) (indicatorSize + getPaddingTop() + getPaddingBottom());
        if (mode == MeasureSpec.AT_MOST) {
            result = Math.min(result, size);
        }

        return result;
    }

    /**
     * Content width is count dots plus count-1 gaps: 3 pages with size 10 and gap 6 give 30+12 =
     * 42 before padding. With zero pages only the padding remains.
     */
    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }

        float contentWidth = 0;

        if (pageCount > 0) {
            contentWidth = indicatorSize * pageCount + indicatorPadding * (pageCount - 1);
        }

        int result = (int) (contentWidth + getPaddingLeft() + getPaddingRight());

        if (mode == MeasureSpec.AT_MOST) {
            result = Math.min(result, size);
        }

        return result;
    }

    /**
     * Colors are assigned here, not in initResources, so dots drawn before the first call use the
     * Paint default color. requestLayout is needed because the measured width depends on the
     * count.
     */
    public void setPageCount(int count){
        activePaint.setColor(getResources().getColor(R.color.indicator_active));
        inactivePaint.setColor(getResources().getColor(R.color.indicator_inactive));
        pageCount = count;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A single page or none draws no dots, though width is still measured from the count.
        if (pageCount <= 1) {
            return;
        }

        // Dot i is centred at i*size + i*gap + size/2: with size 10 and gap 6, dot 2 sits at x =
        // 37, y = 5.
        for (int i = 0; i < pageCount; i++) {
            float pos = 0;
            if (i > 0) {
                pos = i * indicatorPadding;
            }
            if (i == currentPage) {
                canvas.drawCircle(i * indicatorSize + pos + indicatorSize / 2, indicatorSize / 2, indicatorSize / 2, activePaint);
            } else {
                canvas.drawCircle(i * indicatorSize + pos + indicatorSize / 2, indicatorSize / 2, indicatorSize / 2 - indicatorStroke / 2, inactivePaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = measureWidth(widthMeasureSpec);
        int h = measureHeight(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    /**
     * Skips the redraw when the page is unchanged. A page outside 0..pageCount-1 leaves every dot
     * drawn inactive.
     */
    public void setPage(int page) {
        if (currentPage == page) {
            return;
        }

        currentPage = page;
        invalidate();
    }
}
