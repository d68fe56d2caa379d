/*
 * A RecyclerView that remembers the last layout manager of each kind it was given, in one of three
 * protected fields, so subclasses can use the typed manager without casting. The fields are only
 * assigned in setLayoutManager and nothing here resets them. After switching managers, a field of
 * another kind can still refer to a manager that is no longer attached.
 */
package com.apps.tamilPhotoshop.text.widgets.recyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

public class FbbRecyclerView extends RecyclerView {

    protected GridLayoutManager gridLayoutManager;
    protected StaggeredGridLayoutManager staggeredLayoutManager;
    protected LinearLayoutManager linearLayoutManager;

    public FbbRecyclerView(Context context) {
        super(context);
    }

    public FbbRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FbbRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLayoutManager(LayoutManager layoutManager) {
        super.setLayoutManager(layoutManager);
        // GridLayoutManager is tested before LinearLayoutManager because it extends it; in the
        // other order a grid manager would be stored as linearLayoutManager. Any manager of
        // another type is stored in no field.
        if (layoutManager instanceof GridLayoutManager) {
            this.gridLayoutManager = (GridLayoutManager) layoutManager;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            this.staggeredLayoutManager = (StaggeredGridLayoutManager) layoutManager;
        } else if (layoutManager instanceof LinearLayoutManager) {
            this.linearLayoutManager = (LinearLayoutManager) layoutManager;
        }
    }
}
