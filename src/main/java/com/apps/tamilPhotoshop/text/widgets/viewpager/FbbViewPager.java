/*
 * A ViewPager that, when given an ItemPagerAdapter, passes the adapter a reference to itself. It
 * also registers a listener that calls the adapter's pause, start, resume, stop, detach and
 * recycle methods around each newly selected page. Touch interception swallows
 * IllegalArgumentException and reports no interception. Other adapter types are set without any
 * extra wiring.
 */
package com.apps.tamilPhotoshop.text.widgets.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.ItemPagerAdapter;

public class FbbViewPager extends ViewPager {

    public FbbViewPager(Context context) {
        super(context);
        init();
    }

    public FbbViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);

        // Every time an ItemPagerAdapter is set, another PageChangeListener is added; none is
        // removed here. Each listener checks getAdapter() when called, not the adapter it was
        // added with.
        if (adapter instanceof ItemPagerAdapter) {
            ((ItemPagerAdapter) adapter).setViewPager(this);
            addOnPageChangeListener(new PageChangeListener());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handled = false;
        try {
            handled = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return handled;
    }

    class PageChangeListener implements OnPageChangeListener {
        /**
         * -1 means no page has been selected yet, so the first selection recycles nothing.
         */
        int lastPosition = -1;

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int position) {
            if (getAdapter() instanceof ItemPagerAdapter) {

                ItemPagerAdapter pagerAdapter = (ItemPagerAdapter) getAdapter();

                // Pages up to two away on each side get one call each; e.g. selecting 3 pauses 1,
                // starts 2, resumes 3, stops 4 and detaches 5. Positions below 0 or past the last
                // page are passed to the adapter as computed.
                pagerAdapter.pauseItem(position - 2);
                pagerAdapter.startItem(position - 1);
                pagerAdapter.resumeItem(position);
                pagerAdapter.stopItem(position + 1);
                pagerAdapter.detachItem(position + 2);

                // Recycles the previously selected page after its neighbours were updated, and
                // only when it differs from the new one.
                if (lastPosition != -1 && position != lastPosition) {
                    pagerAdapter.recycleItem(lastPosition);
                }

                lastPosition = position;

            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

}
