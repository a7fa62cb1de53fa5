/*
 * Draws a chart's x-axis labels and vertical grid lines, tinting each by its formatted label. Both
 * passes use labelColorFor, which colours entries individually only when the axis range is exactly
 * 70 or 69; on any other range everything gets gray_18. With first/last clipping avoidance on,
 * labels are pushed right of their ticks and the last one is dropped if it would not fit.
 */
package com.lorlavia.app.ui.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.utils.DisplayUtils;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class ColoredXAxisRenderer extends XAxisRenderer {

    private Paint axisLinePaint;

    public ColoredXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, xAxis, trans);
        axisLinePaint = new Paint();
        axisLinePaint.setColor(TheApp.getAppContext().getResources().getColor(R.color.gray_18));
        axisLinePaint.setStrokeWidth(DisplayUtils.dpToPx(1));
        axisLinePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Returns gray_18 on a range other than 70 or 69, and for five-character labels whose part
     * after ':' is "00". Other labels get pinkish_grey when forLabel is true, or gray_eb for grid
     * lines. On a range-70 axis "14:00" gives gray_18, while "14:30" gives pinkish_grey or
     * gray_eb.
     */
    private int labelColorFor(String label, boolean forLabel) {

        boolean isPlainChart = (mXAxis.mAxisRange == 70.0F || mXAxis.mAxisRange == 69.0F);
        boolean shouldLabelSpecial = label != null && label.length() == 5 && isPlainChart && TextUtils.equals(label.split(":")[1], "00");
        return TheApp.getAppContext().getResources().getColor((shouldLabelSpecial || !isPlainChart) ? R.color.gray_18 : forLabel ? R.color.pinkish_grey : R.color.gray_eb);
    }

    /**
     * draws the x-labels on the specified y-position
     *
     * @param pos
     */
    @Override
    protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
        final float labelRotationAngleDegrees = mXAxis.getLabelRotationAngle();
        boolean centeringEnabled = mXAxis.isCenterAxisLabelsEnabled();

        // Only the even slots get x values; the odd y slots stay 0, since only x is read after the
        // pixel conversion.
        float[] positions = new float[mXAxis.mEntryCount * 2];

        for (int i = 0; i < positions.length; i += 2) {

            // only fill x values
            if (centeringEnabled) {
                positions[i] = mXAxis.mCenteredEntries[i / 2];
            } else {
                positions[i] = mXAxis.mEntries[i / 2];
            }
        }
        mTrans.pointValuesToPixel(positions);
        // i steps over pairs, so i / 2 is the entry index; the label text comes from mEntries even
        // when centred positions supplied x.
        for (int i = 0; i < positions.length-1; i += 2) {

            float x = positions[i];

            if (mViewPortHandler.isInBoundsX(x)) {

                String label = "";
                try {
                    // A formatter failure leaves the label empty, so nothing is drawn for that
                    // entry.
                    label = mXAxis.getValueFormatter().getFormattedValue(mXAxis.mEntries[i / 2], mXAxis);
                } catch (Exception e) {
                }

                if (mXAxis.isAvoidFirstLastClippingEnabled()) {

                    float width = 0f;

                    if(!TextUtils.isEmpty(label))
                        width = Utils.calcTextWidth(mAxisLabelPaint, label);

                    float widthGraphRight = mViewPortHandler.getChartWidth() - TheApp.getAppContext().getResources().getDimension(R.dimen.graph_offset_right);

                    boolean lastOne = i/2 == mXAxis.mEntryCount-1 && mXAxis.mEntryCount > 1;

                    // Ends the loop when less than 1.2 label widths remain before the right
                    // offset; a 40 px label at x 960 with a limit of 1000 leaves 40 < 48 and is
                    // not drawn.
                    if(lastOne && widthGraphRight - x < width*1.2) {
                        break;
                    }
                    x+=width/2+DisplayUtils.dpToPx(5);

                    // Label colour is only set in this branch; without clipping avoidance the
                    // paint keeps its previous colour.
                    mAxisLabelPaint.setColor(labelColorFor(label, true));

                }

                if (!TextUtils.isEmpty(label))
                    drawLabel(c, label, x, pos, anchor, labelRotationAngleDegrees);
            }
        }
    }

    @Override
    public void renderGridLines(Canvas c) {

        if (!mXAxis.isDrawGridLinesEnabled() || !mXAxis.isEnabled())
            return;

        int clipRestoreCount = c.save();
        c.clipRect(getGridClippingRect());

        if (mRenderGridLinesBuffer.length != mAxis.mEntryCount * 2) {
            mRenderGridLinesBuffer = new float[mXAxis.mEntryCount * 2];
        }
        float[] positions = mRenderGridLinesBuffer;

        for (int i = 0; i < positions.length; i += 2) {
            positions[i] = mXAxis.mEntries[i / 2];
            positions[i + 1] = mXAxis.mEntries[i / 2];
        }

        mTrans.pointValuesToPixel(positions);

        setupGridPaint();

        Path gridLinePath = mRenderGridLinesPath;
        gridLinePath.reset();

        for (int i = 0; i < positions.length; i += 2) {

            // Per-entry grid colours apply only on the 70/69 range; otherwise setupGridPaint's
            // colour stays, and a formatter failure keeps the previous entry's colour.
            if (mXAxis.mAxisRange == 70.0F || mXAxis.mAxisRange == 69.0F) {
                try {
                    mGridPaint.setColor(labelColorFor(mXAxis.getValueFormatter().getFormattedValue(mXAxis.mEntries[i / 2], mXAxis), false));
                } catch (Exception e) {
                }
            }

            drawGridLine(c, positions[i], positions[i + 1], gridLinePath);
        }

        c.restoreToCount(clipRestoreCount);
    }


}
