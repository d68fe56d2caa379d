/*
 * A FrameLayout that moves and scales its first child by touch. A touch listener tracks one-finger
 * drags and two-finger gestures, and also feeds every event to a ScaleGestureDetector whose
 * callbacks update the scale. applyTransform writes the scale and the clamped translation to the
 * child. Scale, translation and touch mode are fields shared between the listener and the scale
 * callbacks. An optional listener is notified when the last finger lifts.
 */
package com.apps.tamilPhotoshop.text.widgets.zoomablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Gets onClick with this layout as the view each time the last finger leaves the screen.
	 */
	private OnClickListener upListener;
	enum TouchMode {NONE, DRAG, ZOOM}
	private float translateX = 0;
	private float translateY = 0;
	/**
	 * 0 stands for no previous factor; onScale compares the sign of each new factor against it.
	 */
	private float lastScaleFactor = 0;
	private TouchMode mode = TouchMode.NONE;
	private float savedTranslateX = 0;
	private float savedTranslateY = 0;
	private float scale = 1;
	private float touchStartX = 0;
	private float touchStartY = 0;

	public ZoomLayout(Context context) {
		super(context);
		setupTouch(context);
	}

	public ZoomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupTouch(context);
	}

	public ZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupTouch(context);
	}

	private void setupTouch(Context context) {
		final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);
		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// A drag starts only when the scale is above 1. Storing the finger
						// position minus the saved offset makes moves continue the earlier
						// translation. E.g. a finger at 300 with saved 50 gives 250, and moving to
						// 320 yields translateX 70.
						if (scale > 1) {
							mode = TouchMode.DRAG;
							touchStartX = event.getX() - savedTranslateX;
							touchStartY = event.getY() - savedTranslateY;
						}
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						// A second finger switches to zoom mode, so the move case stops updating
						// the translation.
						mode = TouchMode.ZOOM;
						break;
					case MotionEvent.ACTION_MOVE:
						if (mode == TouchMode.DRAG) {
							translateX = event.getX() - touchStartX;
							translateY = event.getY() - touchStartY;
						}
						break;
					// Keeps the final translation so the next drag resumes from it.
					case MotionEvent.ACTION_UP:
						mode = TouchMode.NONE;
						savedTranslateX = translateX;
						savedTranslateY = translateY;
						break;
					case MotionEvent.ACTION_POINTER_UP:
						// Lifting one of two fingers returns to drag mode without resetting
						// touchStart.
						mode = TouchMode.DRAG;
						break;
				}

				// Every event goes to the detector, which calls onScale during a two-finger
				// gesture.
				scaleDetector.onTouchEvent(event);

				if ((mode == TouchMode.DRAG && scale >= 1) || mode == TouchMode.ZOOM) {
					// Stops a parent from taking over the gesture while this view pans or zooms.
					getParent().requestDisallowInterceptTouchEvent(true);
					// (w - w/scale)/2*scale equals (w*scale - w)/2, half of the extra size the
					// scaled child has beyond its width. E.g. width 1000 at scale 2 gives (1000 -
					// 500)/2*2 = 500. At scale 1 both limits are 0, which pins the child in place.
					float maxTranslateX = ((float) getContentView().getWidth() - (float) getContentView().getWidth() / scale) / 2 * scale;
					float maxTranslateY = ((float) getContentView().getHeight() - (float) getContentView().getHeight() / scale) / 2 * scale;
					translateX = Math.min(Math.max(translateX, -maxTranslateX), maxTranslateX);
					translateY = Math.min(Math.max(translateY, -maxTranslateY), maxTranslateY);
					applyTransform();
				}
				// Compares the full action, so only the last finger lifting matches;
				// ACTION_POINTER_UP does not.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (upListener != null) {
						upListener.onClick(ZoomLayout.this);
					}
				}
				// Consuming every event keeps the following moves and the final up coming to this
				// listener.
				return true;
			}
		});
	}

	public void setOnMotionEventUpListener(OnClickListener listener) {
		this.upListener = listener;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scaleFactor = detector.getScaleFactor();
		// A factor is applied only when there is no stored one or its sign matches the stored one.
		// Otherwise the stored factor resets to 0 and this event leaves the scale unchanged.
		if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
			scale *= scaleFactor;
			scale = Math.max(1, Math.min(scale, 1.0f));
			lastScaleFactor = scaleFactor;
		} else {
			lastScaleFactor = 0;
		}
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {}

	/**
	 * Uses view properties, so the child's layout bounds stay the same and only its drawing and
	 * touch mapping move.
	 */
	private void applyTransform() {
		getContentView().setScaleX(scale);
		getContentView().setScaleY(scale);
		getContentView().setTranslationX(translateX);
		getContentView().setTranslationY(translateY);
	}

	private View getContentView() {
		return getChildAt(0);
	}
}
