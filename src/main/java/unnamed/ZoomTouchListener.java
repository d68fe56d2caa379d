/*
 * Per-gesture state lives in four fields: the last point used for panning, and the span and scale
 * captured when a second finger lands. Each event is mapped to parent coordinates; moves scale by
 * the ratio of current to starting span, then pan by the focus delta through pan, which clamps
 * translation to the zoomed overflow.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Zoom mode of the cut and erase tools: two fingers pinch-scale the touched container (1x to 8x),
 * and one or two fingers drag it while it is zoomed in. Touches are read in the parent's
 * coordinates, so the view's own scale does not feed back into the gesture.
 */
public class ZoomTouchListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 8f;

    private float lastX;
    private float lastY;
    private float startSpan = 0f;
    private float startScale = 1f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The copy is mapped to parent coordinates and recycled at the end; the caller's event is
        // left unchanged.
        MotionEvent e = MotionEvent.obtain(event);
        e.transform(v.getMatrix());
        e.offsetLocation(v.getLeft(), v.getTop());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (e.getPointerCount() == 2) {
                    startSpan = span(e);
                    startScale = v.getScaleX();
                }
                lastX = focusX(e);
                lastY = focusY(e);
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() >= 2 && startSpan > 0f) {
                    // Example: started at 1x with a 100 px span, a 250 px span gives 2.5x; a 1000
                    // px span would give 10x and is clamped to 8.
                    float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale * span(e) / startSpan));
                    v.setScaleX(scale);
                    v.setScaleY(scale);
                }
                float x = e.getPointerCount() >= 2 ? focusX(e) : e.getX();
                float y = e.getPointerCount() >= 2 ? focusY(e) : e.getY();
                pan(v, x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                startSpan = 0f;
                // The lifting finger is still in this event, so the other of the first two
                // supplies the new pan origin and the view does not jump; scaling stays off until
                // another second finger lands.
                int remaining = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(remaining);
                lastY = e.getY(remaining);
                break;
            default:
                break;
        }
        e.recycle();
        return true;
    }

    /** Moves the view, keeping its zoomed content over its own bounds; at 1x it stays centred. */
    private static void pan(View v, float dx, float dy) {
        float scale = v.getScaleX();
        // A view 400 px wide at 2x may shift 200 px either way; at 1x the limit is 0, so any
        // translation is pulled back to centre.
        float maxX = v.getWidth() * (scale - 1f) / 2f;
        float maxY = v.getHeight() * (scale - 1f) / 2f;
        v.setTranslationX(Math.max(-maxX, Math.min(maxX, v.getTranslationX() + dx)));
        v.setTranslationY(Math.max(-maxY, Math.min(maxY, v.getTranslationY() + dy)));
    }

    private static float span(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float focusX(MotionEvent e) {
        return (e.getX(0) + e.getX(1)) / 2f;
    }

    private static float focusY(MotionEvent e) {
        return (e.getY(0) + e.getY(1)) / 2f;
    }
}
