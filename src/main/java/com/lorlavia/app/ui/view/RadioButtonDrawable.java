/*
 * Radio button drawable whose icon follows the checked state and whose tint follows checked and
 * enabled together. Only the checked-and-enabled state is tinted with the theme's colorPrimary;
 * every other combination gets the navigation drawer icon tint. The state list supplies the on or
 * off icon, and onStateChange sets the color filter before the list switches drawables.
 */
package com.lorlavia.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;

public class RadioButtonDrawable extends StateListDrawable {
    private Context context;
    private int checkedColor = 0;
    private int uncheckedColor = 0;

    public RadioButtonDrawable(Context context) {
        this.context = context;

        // colorPrimary is read from the context's theme, falling back to gray_18 when the theme
        // does not define it.
        TypedArray mTypedArray = context.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        checkedColor = mTypedArray.getColor(0,TheApp.getAppContext().getResources().getColor(R.color.gray_18));
        mTypedArray.recycle();

        uncheckedColor = TheApp.getAppContext().getResources().getColor(R.color.navdrawer_icon_tint);
        // The four entries cover each checked/enabled combination. Enabled changes only the tint,
        // never the icon.
        addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled}, context.getResources().getDrawable(R.drawable.ic_radiobatton_on));
        addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_enabled}, context.getResources().getDrawable(R.drawable.ic_radiobatton_off));
        addState(new int[] { android.R.attr.state_checked, -android.R.attr.state_enabled}, context.getResources().getDrawable(R.drawable.ic_radiobatton_on));
        addState(new int[] { -android.R.attr.state_checked, -android.R.attr.state_enabled}, context.getResources().getDrawable(R.drawable.ic_radiobatton_off));
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean isStateCheck = false;
        boolean isStateEnable = false;
        // Scans the whole array because the state order is not fixed.
        for(int state: states) {
            if(state == android.R.attr.state_checked)
                isStateCheck = true;
            if(state == android.R.attr.state_enabled)
                isStateEnable = true;
        }
        if(isStateCheck && isStateEnable) {
            // SRC_ATOP paints the color only over the icon's opaque pixels, so the icon keeps its
            // shape.
            setColorFilter(checkedColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            setColorFilter(uncheckedColor, PorterDuff.Mode.SRC_ATOP);
        }
        return super.onStateChange(states);
    }
}
