/*
 * Only onInterceptTouchEvent is changed. An IllegalArgumentException from ScrollView's
 * interception is printed and the event is reported as not intercepted, leaving the touch with the
 * child. Other exception types still propagate.
 */
package com.apps.tamilPhotoshop.text.widgets.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that swallows IllegalArgumentException thrown while
 * intercepting touch events.
 */
public class ScrollViewForPhotoView extends ScrollView {


    public ScrollViewForPhotoView(Context context) {
        super(context);
    }

    public ScrollViewForPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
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

}
