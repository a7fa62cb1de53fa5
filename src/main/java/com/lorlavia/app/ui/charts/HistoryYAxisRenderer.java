/*
 * Draws the Y axis of the history chart together with a badge that shows the average value.
 * drawYLabels draws every axis label except the first one. It then takes the first limit line's
 * value, turns it into a screen y, and paints a rounded badge there. The badge colour and text
 * format depend on measureType, and the text itself is white. renderLimitLines draws the library's
 * limit lines only when the first one is nonzero. After that it always draws a thin gray
 * horizontal line at a fixed pixel height. Both methods reconfigure the same inherited
 * mLimitLinePaint, so each one sets up all the paint state it needs itself.
 */
package com.lorlavia.app.ui.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.DisplayUtils;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class HistoryYAxisRenderer extends YAxisRenderer {
  
  /**
   * Chooses the badge text and colour. Codes 0, 3, 4 and 7 to 10 show a rounded average, and 5 and
   * 6 use the pressure format. Codes 7, 8 and 9 each pick a colour through a different score
   * function, 0 uses the value directly as a colour id, and every other code is gray.
   */
  private int measureType;

  public HistoryYAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans, int measureType) {
    super(viewPortHandler, yAxis, trans);
    this.measureType = measureType;
  }
  
  @Override
  protected void drawYLabels(Canvas c, float fixedPosition, float[] positions,
                             float offset) {
    // The loop starts at 1, so with mEntryCount 5 and the top label disabled, only labels 1 to 3
    // are drawn.
    int to = mYAxis.isDrawTopYLabelEntryEnabled()
            ? mYAxis.mEntryCount
            : (mYAxis.mEntryCount - 1);
    
    // the first label entry is never drawn
    for (int i = 1; i < to; i++) {
      
      String text = mYAxis.getFormattedLabel(i);
  
      // positions holds interleaved x,y pairs, so entry i's y value sits at index i*2+1.
      c.drawText(text, fixedPosition, positions[i * 2 + 1] + offset, mAxisLabelPaint);
    }

    if(mYAxis == null || mYAxis.getLimitLines() == null ||
            mYAxis.getLimitLines().size() <= 0 ||
            mLimitLinePaint == null ||
            mViewPortHandler == null
        )
      return;
  
    if(mRenderLimitLinesBuffer!= null) {
      // Only the y value is used, so x is zeroed to keep old buffer contents out of the transform.
      mRenderLimitLinesBuffer[0] = 0;
      mRenderLimitLinesBuffer[1] = 0;
  
      List<LimitLine> limitLines = mYAxis.getLimitLines();
      LimitLine avgLine = limitLines.get(0);
      float limit = avgLine.getLimit();
      mRenderLimitLinesBuffer[1] = limit;
      // An average of exactly zero means there is nothing to show, so no badge is drawn.
      if(mRenderLimitLinesBuffer[1] == 0)
        return;
  
      // Converts the buffer in place; from here on index 1 holds a pixel y, not a data value.
      mTrans.pointValuesToPixel(mRenderLimitLinesBuffer);
      {
        mLimitLinePaint.setAntiAlias(true);
        // renderLimitLines resets this shared paint, so the size, typeface and anti-aliasing must
        // be set again on every draw.
        mLimitLinePaint.setTextSize(TheApp.getAppContext().getResources().getDimension(R.dimen.avg_line_label_text));
        mLimitLinePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
  
        // Default format with the raw limit. The switch below overrides it for score types with a
        // rounded value, and for pressure types.
        String label = TheApp.getAppContext().getString(R.string.label_history_avg, limit);
        switch(measureType) {
          case 0:
          case 3:
          case 4:
          case 7:
          case 8:
          case 9:
          case 10:{
            label = TheApp.getAppContext().getString(R.string.label_history_avg_aqs, Math.round(limit));
        }
        break;
          
          case 5:
          case 6:
          {
            label = TheApp.getAppContext().getString(R.string.label_history_avg_pressure, limit);
          }
          break;
        }
        float labelHeight = Utils.calcTextHeight(mLimitLinePaint, label);
        float textWidth = Utils.calcTextWidth(mLimitLinePaint, label);
        // Pads the text by 9dp on each side. For example, 60px of text gives a badge 60 +
        // 2*dpToPx(9) wide.
        float labelWidth = textWidth + 2*DisplayUtils.dpToPx(9);

        float offsetX = Utils.convertDpToPixel(4.f) + avgLine.getXOffset();
        float offsetY = labelHeight + avgLine.getLineWidth() + avgLine.getYOffset();
        
        // Sets the badge fill colour from the average. Codes 7, 8 and 9 first map the value to a
        // score type and then to a colour.
        switch (measureType) {
          case 7: {
            int aqsType = AirQualityUtils.getScoreType1(limit);
            int aqsColor = AirQualityUtils.getAqiColorById(aqsType);
            mLimitLinePaint.setColor(aqsColor);
          }
          break;
  
          case 8: {
  
            int aqsType = AirQualityUtils.getScoreType2(limit);
            int aqsColor = AirQualityUtils.getAqiColorById(aqsType);
            mLimitLinePaint.setColor(aqsColor);
          }
          break;
  
          case 9: {
  
            int aqsType = AirQualityUtils.getScoreType3(limit);
            int aqsColor = AirQualityUtils.getAqiColorById(aqsType);
            mLimitLinePaint.setColor(aqsColor);
          }
          break;
  
          default:
            // For code 0 the average is cast straight to a colour id, so 57.8 becomes 57. Every
            // other unlisted code gets gray_18.
            mLimitLinePaint.setColor(measureType ==0 ? AirQualityUtils.getAqiColorById((int)limit) : TheApp.getAppContext().getResources().getColor(R.color.gray_18));
            break;
        }
        
        mLimitLinePaint.setStyle(Paint.Style.FILL);
        // The float-coordinate drawRoundRect overload needs API 21. On older devices only the
        // white text is drawn, with no badge behind it.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          // The badge is centred horizontally on contentRight - offsetX. Vertically it reaches 9dp
          // above the text and 5dp below the limit's pixel y.
          c.drawRoundRect(
                  mViewPortHandler.contentRight() - offsetX - labelWidth / 2.f,
                  mRenderLimitLinesBuffer[1] - labelHeight + offsetY / 2.f - DisplayUtils.dpToPx(9),
                  mViewPortHandler.contentRight() - offsetX + labelWidth / 2.f,
                  mRenderLimitLinesBuffer[1] + offsetY / 2.f + DisplayUtils.dpToPx(5),
                  DisplayUtils.dpToPx(10),
                  DisplayUtils.dpToPx(10),
                  mLimitLinePaint
          );
        }
        
        // The text is drawn white over the badge and centred on the same x as the badge.
        mLimitLinePaint.setColor(TheApp.getAppContext().getResources().getColor(R.color.white));
        c.drawText(label, mViewPortHandler.contentRight() - offsetX - textWidth / 2.f, mRenderLimitLinesBuffer[1] - offsetY / 2.f + labelHeight, mLimitLinePaint);
  
        
        
      }
    }
  }
  
  @Override
  public void renderLimitLines(Canvas c) {
  
  
  
    List<LimitLine> limitLines = mYAxis.getLimitLines();
  
    // The library's limit lines are drawn only when the first limit is nonzero, which matches the
    // badge rule in drawYLabels.
    if (limitLines != null & limitLines.size() > 0 && limitLines.get(0).getLimit() != 0)
      super.renderLimitLines(c);
    
    // Reuses the inherited path and paint. The resets clear whatever state super.renderLimitLines
    // or drawYLabels left behind.
    Path mLimitLinePath = mRenderLimitLines;
    mLimitLinePath.reset();
    mLimitLinePaint.reset();
  
    mLimitLinePaint.setStyle(Paint.Style.STROKE);
    mLimitLinePaint.setColor(TheApp.getAppContext().getResources().getColor(R.color.gray_eb));
    mLimitLinePaint.setStrokeWidth(DisplayUtils.dpToPx(1));
    
    // The y comes from a dimension, not from the transformer, so this line stays at the same pixel
    // height whatever the data range.
    mLimitLinePath.moveTo(mViewPortHandler.contentLeft(), TheApp.getAppContext().getResources().getDimension(R.dimen.graph_zero_line));
    mLimitLinePath.lineTo(mViewPortHandler.contentRight(), TheApp.getAppContext().getResources().getDimension(R.dimen.graph_zero_line));
  
    c.drawPath(mLimitLinePath, mLimitLinePaint);
    // Leaves the shared path empty for its next user.
    mLimitLinePath.reset();
  }
  
 
  

  
  
}
