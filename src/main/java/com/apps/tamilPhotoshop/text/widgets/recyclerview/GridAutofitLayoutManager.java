/*
 * A GridLayoutManager that picks its span count from the available space and a target column
 * width. It starts with one span, and a layout pass divides the usable width (vertical) or height
 * (horizontal) by the column width. This recomputation runs only after the column width changed or
 * when the view size differs from the last successful pass. That is tracked by needsRecalculation,
 * lastWidth and lastHeight.
 */
package com.apps.tamilPhotoshop.text.widgets.recyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

public class GridAutofitLayoutManager extends GridLayoutManager {

    private boolean needsRecalculation = true;
    private int columnWidth;
    private int lastWidth;
    private int lastHeight;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        setColumnWidth(computeColumnWidth(context, columnWidth));
    }

    public GridAutofitLayoutManager(Context context, int columnWidth, int orientation, boolean reverseLayout) {
        super(context, 1, orientation, reverseLayout);
        setColumnWidth(computeColumnWidth(context, columnWidth));
    }

    /**
     * A non-positive column width falls back to 48dp in pixels; at a display density of 2.0 that
     * is 96px.
     */
    private int computeColumnWidth(Context context, int columnWidth) {
        int width = columnWidth;
        if (width <= 0) {
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    48, context.getResources().getDisplayMetrics());
        }
        return width;
    }

    /**
     * Ignores non-positive widths and repeats of the current one, so only a real change forces the
     * next layout pass to recompute spans.
     */
    public void setColumnWidth(int newColumnWidth) {
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth;
            needsRecalculation = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();
        if (columnWidth > 0 && (needsRecalculation || width != lastWidth || height != lastHeight)) {
            int totalSpace;
            if (getOrientation() == VERTICAL) {
                totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
            } else {
                totalSpace = getHeight() - getPaddingTop() - getPaddingBottom();
            }

            if (totalSpace > 0) {
                // Integer division rounds down, with a floor of one span. E.g. 1080px less 2 x
                // 16px padding leaves 1048, and 1048 / 96 = 10 spans (10.9 truncated). A column
                // wider than the space still gives 1.
                int spanCount = Math.max(1, totalSpace / columnWidth);
                setSpanCount(spanCount);

                // Cleared only after a pass with real space; a later size change or a new width
                // from setColumnWidth recomputes the span count.
                needsRecalculation = false;
                lastWidth = width;
                lastHeight = height;
            }
        }

        // Runs on every pass after any span update, so children are laid out with the new span
        // count.
        super.onLayoutChildren(recycler, state);
    }


}
