/*
 * Video view that sizes itself to the full physical display height with a 9:16 width, ignoring the
 * parent's measure specs.
 */
package com.lorlavia.app.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.VideoView;

public class MyVideoView extends VideoView {
    public MyVideoView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * The context must be an Activity for the window manager cast. Width uses integer math,
     * multiplying before dividing: a height of 1920 gives 1920*9/16 = 1080.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        WindowManager wm = ((Activity) getContext()).getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        int w = displayMetrics.heightPixels*9/16;
        int h = displayMetrics.heightPixels;
        setMeasuredDimension(w, h);
    }
}
