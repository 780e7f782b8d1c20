/*
 * Touch events pass through onInterceptTouchEvent to onTouchEvent. There the scale detector sees
 * every event, and the pan/tap detector sees them only while no pinch is in progress. Both
 * detectors update the shared scale, dx and dy. applyTransform then clamps the offsets and writes
 * them onto the first child as a scale about its top-left plus a translation. Taps are mapped back
 * through the same transform before they reach the listener.
 */
package com.dranotia.mstwayfindingkit.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose first child is zoomed with two fingers and panned with one. The child stays
 * inside the layout; the zoom and each tap, in the child's own coordinates, go to the listener.
 */
public class ZoomLayout extends FrameLayout {
    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 4.0f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private ZoomViewTouchListener listener;
    /**
     * Always within [MIN_ZOOM, MAX_ZOOM], because onScale clamps every new value.
     */
    private float scale = MIN_ZOOM;
    /**
     * Translation of the child in layout pixels. applyTransform keeps each offset at or below 0
     * and at or above the layout size minus the scaled child size.
     */
    private float dx, dy;

    public interface ZoomViewTouchListener {
        void onZoomScaleValue(float scaleValue);

        void onTouchZoomView(float x, float y);
    }

    public ZoomLayout(Context context) {
        this(context, null);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: scale 3.5 with a factor of 1.5 gives 5.25, which is clamped to 4. If
                // the scale is already at a limit, newScale/scale is 1 and the offsets stay as
                // they are.
                float newScale = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale * detector.getScaleFactor()));
                // Keeps the point under the fingers where it is.
                dx = detector.getFocusX() - (detector.getFocusX() - dx) * newScale / scale;
                // Worked on x: focus 100, dx 0, scale going from 1 to 2 gives dx = 100 − 100·2 =
                // −100. Child point 100 then lands at −100 + 100·2 = 100, still under the fingers.
                dy = detector.getFocusY() - (detector.getFocusY() - dy) * newScale / scale;
                scale = newScale;
                // applyTransform may clamp the offsets again, so near an edge the focal point can
                // drift.
                applyTransform();
                if (listener != null) {
                    listener.onZoomScaleValue(scale);
                }
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous position minus the current one, so subtracting it
                // moves the content along with the finger.
                dx -= distanceX;
                dy -= distanceY;
                applyTransform();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    // Inverts translate-then-scale. Example: scale 2, dx −100, a tap at x 50 gives
                    // (50 + 100) / 2 = 75 in child coordinates.
                    listener.onTouchZoomView((e.getX() - dx) / scale, (e.getY() - dy) / scale);
                }
                return true;
            }
        });
    }

    public void setListener(ZoomViewTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Two fingers always zoom; a single touch still reaches the views on the map.
        return ev.getPointerCount() > 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        // Skipping the pan detector during a pinch keeps the fingers' movement from also counting
        // as a scroll.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(ev);
        }
        // Returning true for the down event is what makes the rest of the gesture arrive here.
        return true;
    }

    private void applyTransform() {
        if (getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        // Example: layout width 1000, child width 1000 at scale 2 allows dx in [−1000, 0]. At
        // scale 1 it forces dx to 0. A child scaled smaller than the layout is pinned to the left
        // and top.
        dx = Math.min(0, Math.max(getWidth() - child.getWidth() * scale, dx));
        dy = Math.min(0, Math.max(getHeight() - child.getHeight() * scale, dy));
        // A pivot at 0,0 matches the formulas above, which take screen position = offset + child
        // position × scale.
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(scale);
        child.setScaleY(scale);
        child.setTranslationX(dx);
        child.setTranslationY(dy);
    }
}
