/*
 * Draws a divider drawable under each visible RecyclerView child unless that child's index is in a
 * skip set. updateItems clears the skip set. The divider starts at a fixed left inset and ends at
 * the parent's right padding.
 */
package com.lorlavia.app.ui.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.ui.lists.DeviceSectionAdapter.ListEntry;

import java.util.List;
import java.util.TreeSet;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] dividerAttrs = { android.R.attr.listDivider };

    private Drawable divider;

    /**
     * These are indexes among the currently attached children, as used by getChildAt, not adapter
     * positions.
     */
    private TreeSet<Integer> skippedPositions = new TreeSet<>();

    public DividerItemDecoration(Context context, int dividerDrawableRes) {
        divider = ContextCompat.getDrawable(context, dividerDrawableRes);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The left edge is a fixed dimension from resources rather than the parent's left padding.
        final int left = (int) TheApp.getAppContext().getResources().getDimension(R.dimen.divider_padding_left);
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (!skippedPositions.contains(i)) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                // The divider sits just below the child's bottom margin and is as tall as the
                // drawable's intrinsic height. For example, a bottom of 200, a margin of 4 and a
                // height of 2 give bounds from 204 to 206.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }

    public void updateItems(List<ListEntry> items) {
        // Clearing first means no position from an earlier list stays skipped.
        skippedPositions.clear();

        for(ListEntry entry : items){
            entry.getFirstPosition();
        }
    }
}
