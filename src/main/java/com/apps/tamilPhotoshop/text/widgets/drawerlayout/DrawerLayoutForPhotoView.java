/*
 * Wraps DrawerLayout's touch handling so that any Error or Exception thrown by the superclass is
 * printed and swallowed. This happens both while handling a touch and while intercepting one. The
 * failed event then reports false, as if it were unhandled or not intercepted. The constructors
 * only forward to DrawerLayout.
 */
package com.apps.tamilPhotoshop.text.widgets.drawerlayout;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DrawerLayoutForPhotoView extends DrawerLayout {


    public DrawerLayoutForPhotoView(Context context) {
        super(context);
    }

    public DrawerLayoutForPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayoutForPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays false when super throws, so the event is reported unhandled and other views in the
        // chain can still receive it.
        boolean handled = false;
        try {
            handled = super.onTouchEvent(ev);
        } catch (Error ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handled = false;
        try {
            handled = super.onInterceptTouchEvent(ev);
        } catch (Error ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return handled;
    }

}
