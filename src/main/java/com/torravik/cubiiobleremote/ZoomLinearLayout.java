/*
 * Lets the user pinch-zoom and pan the first child of this layout. A touch listener tracks whether
 * a gesture is a drag or a zoom and feeds every event to a ScaleGestureDetector, whose onScale
 * callback multiplies scale within 1 to 10. The listener then clamps the translation to the zoomed
 * child's bounds and applies both to the child's scale and translation properties. prevDx and
 * prevDy keep the pan offset between gestures, so a new drag continues from where the last one
 * stopped.
 */
package com.torravik.cubiiobleremote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

public class ZoomLinearLayout extends LinearLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 10f;

    private enum Mode {
        NONE,
        DRAG,
        ZOOM
    }


    private Mode mode = Mode.NONE;
    private float scale = 1f;
    /**
     * Previous factor from onScale; 0 means none is recorded.
     */
    private float lastScaleFactor = 0f;
    private float startX = 0f;
    private float startY = 0f;
    private float dx = 0f;
    private float dy = 0f;
    private float prevDx = 0f;
    private float prevDy = 0f;

    public ZoomLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    public void init(Context context) {
        final ScaleGestureDetector detector = new ScaleGestureDetector(context, this);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // At the minimum zoom a single finger does not start a drag; subtracting
                        // prevDx and prevDy makes the new drag resume from the stored offset.
                        if (scale > MIN_ZOOM) {
                            mode = Mode.DRAG;
                            startX = event.getX() - prevDx;
                            startY = event.getY() - prevDy;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == Mode.DRAG) {
                            dx = event.getX() - startX;
                            dy = event.getY() - startY;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mode = Mode.ZOOM;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = Mode.DRAG;
                        // The drag goes on from the finger that stays down.
                        startX = event.getX(event.getActionIndex() == 0 ? 1 : 0) - dx;
                        startY = event.getY(event.getActionIndex() == 0 ? 1 : 0) - dy;
                        break;
                    case MotionEvent.ACTION_UP:
                        mode = Mode.NONE;
                        // Stores the offset so the next ACTION_DOWN can continue from it.
                        prevDx = dx;
                        prevDy = dy;
                        break;
                }

                detector.onTouchEvent(event);


                // While dragging or zooming, the parent is told not to intercept, so a scrolling
                // ancestor does not take over the gesture.
                if ((mode == Mode.DRAG && scale >= MIN_ZOOM) || mode == Mode.ZOOM) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The allowed offset is (w - w/scale)/2*scale; a 1000-pixel-wide child at
                    // scale 2 may move 500 pixels either way, and at scale 1 the limit is 0.
                    float maxDx = (child().getWidth() - (child().getWidth() / scale)) / 2 * scale;
                    float maxDy = (child().getHeight() - (child().getHeight() / scale)) / 2 * scale;
                    dx = Math.min(Math.max(dx, -maxDx), maxDx);
                    dy = Math.min(Math.max(dy, -maxDy), maxDy);
                    applyScaleAndTranslation();
                }

                // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture
                // coming to this listener.
                return true;
            }
        });
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // A factor is applied when none is recorded or it has the same sign as the last one;
        // otherwise it is skipped and the record cleared. E.g. scale 8 times 1.5 gives 12, clamped
        // to 10.
        if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            scale *= scaleFactor;
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
            lastScaleFactor = scaleFactor;
        } else {
            lastScaleFactor = 0;
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    private void applyScaleAndTranslation() {
        child().setScaleX(scale);
        child().setScaleY(scale);
        child().setTranslationX(dx);
        child().setTranslationY(dy);
    }

    private View child() {
        // Only child 0 is transformed; the layout needs a child before the first touch.
        return getChildAt(0);
    }
}
