/*
 * Drives a ZoomLayout with synthetic touches and checks that its up listener fires once for each
 * finished gesture, while touches at a single point leave the child unscaled.
 */
package com.apps.tamilPhotoshop.text.widgets;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.apps.tamilPhotoshop.text.widgets.zoomablelayout.ZoomLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Only the action varies; every event has the same time and sits at (10, 10), so no gesture
     * has any movement or spread.
     */
    private static MotionEvent event(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    @Test
    public void zoomLayoutReportsEveryLastFingerUpAndKeepsItsChildUnscaled() {
        ZoomLayout zoom = new ZoomLayout(RuntimeEnvironment.getApplication());
        View child = new FrameLayout(zoom.getContext());
        zoom.addView(child, 400, 300);
        // Laid out by hand at 400 by 300 because no window measures the view here.
        zoom.layout(0, 0, 400, 300);
        // One-element array so the lambda can change a count it could not reassign.
        final int[] ups = {0};
        zoom.setOnMotionEventUpListener(v -> ups[0]++);

        zoom.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN));
        zoom.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE));
        // A move does not count; only each ACTION_UP does, which makes 2 after the two gestures
        // below.
        assertEquals(0, ups[0]);
        zoom.dispatchTouchEvent(event(MotionEvent.ACTION_UP));
        zoom.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN));
        zoom.dispatchTouchEvent(event(MotionEvent.ACTION_UP));
        assertEquals(2, ups[0]);
        // Zero tolerance: single-point touches carry no pinch, so the scale stays exactly 1.
        assertEquals(1f, child.getScaleX(), 0f);
    }
}
