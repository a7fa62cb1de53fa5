/*
 * Frame layout that reports touch-down and touch-up inside it to its hosting Context. That Context
 * must implement ViewListener, or construction throws ClassCastException.
 */
package com.lorlavia.app.ui.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ItemView extends FrameLayout {

    private ViewListener listener;
    private long lastTouchDownTime = 0;

    public interface ViewListener {
        void onTouchUp();
        void onTouchDown();
    }

    public ItemView(Context context) {
        super(context);
        try {
            listener = (ViewListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement UpdateMapAfterUserInteraction");
        }
    }

    /**
     * Notifies the listener before normal dispatch and always passes the event on, so children
     * still receive it. Up is reported only when more than 200 ms passed since down: down at 1000
     * and up at 1150 gives no onTouchUp.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchDownTime = SystemClock.uptimeMillis();
                listener.onTouchDown();
                break;
            }
            case MotionEvent.ACTION_UP: {
                long currentTime = SystemClock.uptimeMillis();
                if (currentTime - lastTouchDownTime > 200) {
                    listener.onTouchUp();
                }
                break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
