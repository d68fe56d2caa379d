package com.ramotion.cardslider;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ramotion card slider's layout manager (com.ramotion.cardslider is not served):
 * lays the cards out in one horizontal row; the active card is the one nearest the middle, where
 * {@link CardSnapHelper} settles them.
 */
public class CardSliderLayoutManager extends LinearLayoutManager {

    public CardSliderLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    /** The constructor a RecyclerView calls for app:layoutManager in a layout. */
    public CardSliderLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(HORIZONTAL);
    }

    /** The adapter position of the card nearest the middle, or RecyclerView.NO_POSITION. */
    public int getActiveCardPosition() {
        int middle = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int best = RecyclerView.NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int center = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2;
            int distance = Math.abs(center - middle);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = getPosition(child);
            }
        }
        return best;
    }
}
