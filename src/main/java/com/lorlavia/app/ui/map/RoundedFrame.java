/*
 * Clips its children to a rounded rectangle the size of the view, with the radius taken from
 * widget_radius. onLayout keeps the bounds current, and dispatchDraw uses them on every child
 * pass.
 */
package com.lorlavia.app.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;

public class RoundedFrame extends FrameLayout {
  
  RectF bounds;
  private Context context;
  public RoundedFrame(Context context, AttributeSet attrs) {
    super(context, attrs);
  
    bounds = new RectF();
    this.context = context;
  }
  
  @Override
  protected void dispatchDraw(Canvas canvas) {
    Path clip = new Path();
    // Saves the canvas state so the clip can be undone once the children have been drawn.
    int saveCount = canvas.save();
    float r = TheApp.getAppContext().getResources().getDimension(R.dimen.widget_radius);
    
    clip.addRoundRect(bounds, r, r, Path.Direction.CW);
    canvas.clipPath(clip);
    super.dispatchDraw(canvas);
    canvas.restoreToCount(saveCount);
  }
  
  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
  }
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The bounds are in local coordinates, so they start at 0,0 and span the laid-out width and
    // height.
    bounds.set(0, 0, (right - left), (bottom - top));
  }
}
