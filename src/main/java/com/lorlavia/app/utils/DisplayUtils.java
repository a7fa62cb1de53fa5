/*
 * Caches the display density and the default display size once, when the class loads, from the
 * application context. The dp helpers scale by that density and clamp to at least one pixel. If
 * the app context is null at load, density stays 1 and the size stays 0 by 0, because the
 * exception is swallowed.
 */
package com.lorlavia.app.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lorlavia.app.TheApp;

public class DisplayUtils {
    private static float density = 1.f;
    private static Point screenSize = new Point();

    static {
        if(TheApp.getAppContext() != null) {
            DisplayMetrics metrics = TheApp.getAppContext().getResources().getDisplayMetrics();
            density = metrics.density;
        }

        try {
            WindowManager wm = (WindowManager) TheApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        display.getSize(screenSize);
                    } else {
                        screenSize.x = display.getWidth();
                        screenSize.y = display.getHeight();
                    }
                }
            }

        } catch (Exception ignored) { }
    }

    public static int dpToPx(int value) {
        // Clamped before truncation: at density 2.0, 3 gives 6 and 0 or any negative gives 1.
        return (int)Math.max(1.f, density * value);
    }

    public static float dpToPxFloat(float value) {
        return Math.max(1, density * value);
    }

    public static float dpToPxRaw(int value) {
        // Same scaling as dpToPx but keeps the fraction: at density 1.5, 3 gives 4.5.
        return Math.max(1.f, density * value);
    }

    private static final int[] styleAttrs = new int [] {
            android.R.attr.actionBarSize
    };
}
