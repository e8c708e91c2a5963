/*
 * Paints a separator into a RecyclerView after its items are drawn, across the list's inner width
 * between its left and right padding. No item offsets are added, so each divider overlays whatever
 * lies below a child's bottom margin instead of pushing rows apart.
 */
package com.belnonor.android.nrpdriver.CustomerGraphics;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable, at its own height, below every row of the list but the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // The loop covers only attached children, so the row left out is the last one laid out,
        // not always the adapter's last item; with zero or one child nothing is drawn.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
