package com.ramotion.cardslider;

import android.support.v7.widget.LinearSnapHelper;

/**
 * Stand-in for the ramotion card slider's snap helper (com.ramotion.cardslider is not served):
 * after a scroll or fling the row settles with one card in the middle, the active card of
 * {@link CardSliderLayoutManager}. Attach it with attachToRecyclerView.
 */
public class CardSnapHelper extends LinearSnapHelper {
}
