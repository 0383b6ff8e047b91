/*
 * A drawing image view with two modes. In pen mode, one-finger gestures build a Path that is
 * painted into an offscreen bitmap, and the points of each finished stroke are kept in
 * lineCollection. Undo and redo move whole strokes between two lists and redraw the survivors onto
 * a cleared bitmap. In other mode, drags and pinches set a per-frame shift and scale that onDraw
 * applies on top of the matrix saved from the previous frame and then resets. The clip bounds read
 * in each onDraw feed the edge clamping and touchToBmp, which remaps every touch before the
 * detectors see it.
 */
package com.torravik.cubiiobleremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;

public class NewGestureView extends AppCompatImageView {
    private Path drawPath = new Path();
    private Paint drawPaint=new Paint();
    private float brushSize=getResources().getInteger(R.integer.small_size);
    private Canvas drawCanvas;
    private Bitmap canvasBitmap;
    private Paint canvasPaint=new Paint(Paint.DITHER_FLAG);
    private int paintColor=0xff000000;

    /**
     * Points of the stroke in progress: created in onDown, added to lineCollection and set to null
     * on ACTION_UP.
     */
    private ArrayList<PointF> pointFArrayList = null;
    /**
     * Finished strokes in bitmap coordinates, since onTouchEvent has already remapped the points.
     * getLines hands out this same list.
     */
    private ArrayList<ArrayList<PointF>> lineCollection = new ArrayList<>();
    /**
     * Strokes taken off by undo or clearAllDraw, with the newest at the end; emptied when a new
     * stroke begins.
     */
    private ArrayList<ArrayList<PointF>> undoLineCollection = new ArrayList<>();
    private boolean isPen = true;
    private float pts[];
    private int viewWidth, viewHeight;
    /**
     * Scale for the next frame only. onDraw applies it about the focus point and then sets it back
     * to 1.
     */
    private float mScaleFactor = 1.0F;
    /**
     * Overall zoom. onScale recomputes it as view width over visible width, e.g. 1080 / 540 = 2.
     */
    private float totalScale = 1.0F;
    private float scaleGestureCenterX, scaleGestureCenterY;
    /**
     * Translation for the next frame only, reset to 0 after each draw.
     */
    private float shiftX = 0.0f, shiftY = 0.0f;
    /**
     * Visible part of the bitmap in bitmap coordinates, copied from the canvas clip bounds in each
     * onDraw.
     */
    private float currentClipLeft=0.0f, currentClipTop=0.0f, currentClipRight=0.0f ,currentClipBottom=0.0f;
    private Paint backgroundPaint = new Paint(Paint.DITHER_FLAG);
    /**
     * Set by onScale so that the first scroll event after a pinch is dropped rather than read as a
     * drag.
     */
    private boolean isOnScale = false;
    private Matrix matrix = null;   //accumulated canvas transform
    private boolean isCheckBound = false;   //for checking over bound
    private RectF zoomToFitRect = new RectF(0,0,0,0);
    /**
     * Simple Gesture listener
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {
        // In pen mode, starts a new stroke at the touch point. Starting a stroke empties the redo
        // list.
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            if (isPen) {
                System.out.println("GestureView.onDown " + showXY(motionEvent));
                drawPath.reset();
                drawPath.moveTo(motionEvent.getX(), motionEvent.getY());
                drawCanvas.drawPath(drawPath, drawPaint);
                pointFArrayList = new ArrayList<>();
                pointFArrayList.add(new PointF(motionEvent.getX(), motionEvent.getY()));
                if (undoLineCollection != null) clearUndoLineCollection();
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            System.out.println("GestureView.onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            System.out.println("GestureView.onSingleTapUp");
            return true;
        }

        /**
         * PEN : This method take motion of input pen while touch to device,
         * WITHOUT PEN: This is drag method
         */
        @Override
        public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
            // motionEvent1 is the down event of the gesture, so in pen mode each scroll adds one
            // point to the path and to the stroke list.
            if (isPen) {
                System.out.println("GestureView.onScroll " + showXY(motionEvent2));
                drawPath.lineTo(motionEvent2.getX(), motionEvent2.getY());
                drawCanvas.drawPath(drawPath, drawPaint);

                invalidate();
                pointFArrayList.add(new PointF(motionEvent2.getX(), motionEvent2.getY()));
            } else {
                // Drag: the shift is clamped at the view bounds
                if (isOnScale) {
                    isOnScale = false;
                } else {
                    System.out.println("Drag");
                    isCheckBound = false;
                    // The shift is the distance from the down point to the current point.
                    shiftX = motionEvent2.getX() - motionEvent1.getX();
                    shiftY = motionEvent2.getY() - motionEvent1.getY();

                    // With the visible area at or past an edge, motion toward it is replaced by
                    // the edge offset. For example, clip left -30 gives shiftX -30, which moves
                    // the left edge back to 0.
                    if (currentClipLeft<=0 && shiftX>0) shiftX = currentClipLeft;
                    if (currentClipRight>=viewWidth && shiftX<0) shiftX = currentClipRight-viewWidth;
                    if (currentClipTop<=0 && shiftY>0) shiftY = currentClipTop;
                    if (currentClipBottom>=viewHeight && shiftY<0) shiftY = currentClipBottom - viewHeight;
                    System.out.println("eventX:" + motionEvent1.getX() + " event1X:" + motionEvent2.getX());
                    System.out.println("eventY:" + motionEvent1.getY() + " event1Y:" + motionEvent2.getY());
                    invalidate();
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            System.out.println("GestureView.onLongPress");
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
            System.out.println("GestureView.onFling" + showXY(motionEvent1));
            return true;
        }
    };

    /**
     * 2 Fingers
     */
    private ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            System.out.println("GestureView.onScale");

            System.out.println(String.format("Focal point:(%3f, %3f)", scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY()));
            System.out.println(String.format("Scale Factor: %3f", scaleGestureDetector.getScaleFactor()));
            isCheckBound = false;
            // Example: a view 1000 wide showing 250 units gives 4, so further zoom in is held at
            // factor 1.
            totalScale = viewWidth / (currentClipRight - currentClipLeft);
            if (totalScale>=4.0f && scaleGestureDetector.getScaleFactor()>1.0f) {
               mScaleFactor = 1.0f;
            } else if (totalScale<=1.0f&& scaleGestureDetector.getScaleFactor()<1.0f) {
                mScaleFactor = 1/totalScale;
            } else {
                mScaleFactor = scaleGestureDetector.getScaleFactor();
            }
            // The zoom after this frame, which touchToBmp maps with.
            totalScale = totalScale*mScaleFactor;
            // Pulls the view back inside the bitmap after the scale, in the same way as the drag
            // clamp.
            if (currentClipLeft<=0) shiftX = currentClipLeft;
            if (currentClipRight>=viewWidth) shiftX = currentClipRight-viewWidth;
            if(currentClipTop<=0) shiftY = currentClipTop;
            if(currentClipBottom>=viewHeight) shiftY = currentClipBottom - viewHeight;
            isOnScale = true;
            invalidate();
            return true;
        }

        // The focus stored here is the pivot that onDraw scales about while the pinch lasts.
        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            System.out.println("GestureView.onScaleBegin");

            scaleGestureCenterX = scaleGestureDetector.getFocusX();
            scaleGestureCenterY = scaleGestureDetector.getFocusY();
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            System.out.println("GestureView.onScaleEnd");

            scaleGestureCenterX = 0.0f;
            scaleGestureCenterY = 0.0f;
        }
    };

    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleGestureDetector = null;

    public NewGestureView(Context context) {
        super(context);
        init();
    }

    public NewGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewGestureView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);

        // A new blank bitmap the size of the view, with the stored strokes drawn on it again.
        // Touch handling needs drawCanvas, so this must run first.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // a and b are not read anywhere in this class.
        int a = (w/10);
        int b = (h/10);
        viewWidth = w;
        viewHeight = h;
        drawCanvas=new Canvas(canvasBitmap);
        // Strokes are replayed onto the new bitmap so that a resize keeps the drawing.
        for (ArrayList<PointF> stroke : lineCollection) drawStroke(stroke);
    }

    /**
     * This method show the real canvas
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The matrix saved at the end of the last frame is put back, so each frame's scale and
        // shift add to the previous transform.
        if (matrix != null) canvas.setMatrix(matrix);
        canvas.scale(mScaleFactor, mScaleFactor, scaleGestureCenterX, scaleGestureCenterY);
        canvas.translate(shiftX, shiftY);

        // Taken after the transform, so these are the bounds of the part of the bitmap now on
        // screen.
        currentClipLeft = canvas.getClipBounds().left;
        currentClipTop = canvas.getClipBounds().top;
        currentClipRight = canvas.getClipBounds().right;
        currentClipBottom = canvas.getClipBounds().bottom;

        System.out.println("=================================================================");
        System.out.println("shiftX:" + shiftX + " shiftY:" + shiftY);
        System.out.println("centerX:" + canvas.getClipBounds().centerX() + "  centerY:" + canvas.getClipBounds().centerY());
        System.out.println("top:" + canvas.getClipBounds().top + " left:" + canvas.getClipBounds().left + " bottom:" + canvas.getClipBounds().bottom + " right:" + canvas.getClipBounds().right);
        System.out.println("scaleGestureCenterX:" + scaleGestureCenterX + " scaleGestureCenterY:" + scaleGestureCenterY);

        // The bitmap holds the finished strokes. The path is drawn over it so that a stroke in
        // progress shows live.
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        canvas.drawPath(drawPath, drawPaint);

        // Reset the per-frame transform and check if over bound
        mScaleFactor = 1.0f;
        shiftX = 0;
        shiftY = 0;
        // Saved for the next frame.
        matrix = canvas.getMatrix();
        // overBoundShift sets isCheckBound and redraws, and that redraw takes the else branch and
        // clears the flag. The clamp therefore runs only every other frame and cannot redraw
        // itself endlessly.
        if (!isCheckBound && matrix != null) overBoundShift();
        else isCheckBound = false;
    }

    /**
     * Init method
     */
    private void init() {
        gestureDetector = new GestureDetector(getContext(), onGestureListener);
        scaleGestureDetector = new ScaleGestureDetector(getContext(), onScaleGestureListener);
        // MATRIX scale type lets the image follow the view's own matrix rather than being fitted.
        setScaleType(ImageView.ScaleType.MATRIX);

        backgroundPaint.setColor(Color.parseColor("#B3B3B3"));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStrokeWidth(1);

        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(brushSize);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private String showXY(MotionEvent motionEvent) {
        return String.format("(%f3, %f3)", motionEvent.getX(), motionEvent.getY());
    }

    /**
     * Clears only the bitmap, to transparent. The stroke lists are untouched.
     */
    public void startNew() {
        drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    /**
     * Empties only the stroke list; the bitmap keeps what was drawn.
     */
    public void claerLineCollection() {
        lineCollection.clear();
    }

    public ArrayList<ArrayList<PointF>> getLines() {
        return lineCollection;
    }
    /**
     * Put all the line to undo collection
     */
    public void clearAllDraw(){
        while (lineCollection.size()>0) {
            int i = lineCollection.size()-1;
            undoLineCollection.add(lineCollection.remove(i));
        }
    }

    /**
     * Undoes the overall zoom in one frame: a totalScale of 2 gives a factor of 0.5 about the
     * current focus point.
     */
    public void zoomToGloble() {
        shiftX = 0.0f;
        shiftY = 0.0f;
        mScaleFactor = 1/totalScale;
        totalScale = 1.0f;
        invalidate();
    }

    /**
     * The bounding box of all strokes. A side equal to 0 counts as unset, so a box edge at exactly
     * 0 is overwritten by the next point.
     */
    public void zoomToFit() {
        zoomToFitRect.set(0f,0f,0f,0f);
        for(ArrayList stroke : lineCollection) {
            for (PointF point : (ArrayList<PointF>)stroke) {
                float x = point.x;
                float y = point.y;
                if (point.x<zoomToFitRect.left ||zoomToFitRect.left==0) zoomToFitRect.left = x;
                if (point.x>zoomToFitRect.right ||zoomToFitRect.right==0) zoomToFitRect.right = x;
                if (point.y<zoomToFitRect.top ||zoomToFitRect.top==0) zoomToFitRect.top = y;
                if (point.y>zoomToFitRect.bottom ||zoomToFitRect.bottom==0) zoomToFitRect.bottom = y;
            }
        }
        // With no strokes, right stays 0 and nothing changes.
        if (zoomToFitRect.right!=0 && zoomToFitRect.bottom!=0) {
            // The longer side fills the visible area with a 20-unit margin, and the shorter side
            // is centred. For example, a box 400 wide and 200 tall in a 1000-wide view gives a
            // factor of 1000/420 ≈ 2.38 and adds (400-200)/2 = 100 to shiftY.
            if (zoomToFitRect.right-zoomToFitRect.left > zoomToFitRect.bottom-zoomToFitRect.top) {
                mScaleFactor = (currentClipRight-currentClipLeft)/(zoomToFitRect.right-zoomToFitRect.left+20);
                shiftX = currentClipLeft-zoomToFitRect.left+10;
                shiftY = currentClipTop-zoomToFitRect.top+((zoomToFitRect.right-zoomToFitRect.left) - (zoomToFitRect.bottom-zoomToFitRect.top))/2;
            } else {
                mScaleFactor = (currentClipBottom-currentClipTop)/(zoomToFitRect.bottom-zoomToFitRect.top+20);
                shiftX = currentClipLeft-zoomToFitRect.left+((zoomToFitRect.bottom-zoomToFitRect.top) - (zoomToFitRect.right-zoomToFitRect.left))/2;
                shiftY = currentClipTop-zoomToFitRect.top+10;
            }
            // The top-left corner of the visible area is the pivot, so the shifts above line up
            // with that corner.
            scaleGestureCenterY = currentClipTop;
            scaleGestureCenterX = currentClipLeft;
            totalScale = totalScale*mScaleFactor;
            invalidate();
        }
    }

    /**
     * Moves any edge that is out of the bitmap back inside it on the next frame, with the same
     * rules as the drag clamp.
     */
    private void overBoundShift() {
        isCheckBound = true;
        System.out.println("overBoundShift WORK");
        if (currentClipLeft <= 0) shiftX = currentClipLeft;
        if (currentClipRight >= viewWidth) shiftX = currentClipRight-viewWidth;
        if (currentClipTop <= 0) shiftY = currentClipTop;
        if (currentClipBottom >= viewHeight) shiftY = currentClipBottom-viewHeight;
        invalidate();
    }

    /**
     * Needs at least one stroke, or get(-1) throws; getLineCollectionSize lets callers check
     * first. The bitmap is cleared and the remaining strokes are redrawn.
     */
    public void undo() {
        startNew();
        int i = lineCollection.size()-1;
        undoLineCollection.add(lineCollection.get(i));
        lineCollection.remove(i);
        for (ArrayList<PointF> stroke : lineCollection) drawStroke(stroke);
    }

    /**
     * Needs a non-empty undo list, or get(-1) throws.
     */
    public void redo() {
        startNew();
        int i = undoLineCollection.size()-1;
        lineCollection.add(undoLineCollection.get(i));
        undoLineCollection.remove(i);
        for (ArrayList<PointF> stroke : lineCollection) drawStroke(stroke);
    }

    /**
     * Uses the shared drawPath and resets it, so it must not run while a stroke is in progress. An
     * empty stroke throws on get(0).
     */
    public void drawStroke(ArrayList<PointF> stroke) {
        PointF firstPoint = stroke.get(0);
        drawPath.moveTo(firstPoint.x, firstPoint.y);
        for (PointF point : stroke) {
            drawPath.lineTo(point.x, point.y);
        }
        drawCanvas.drawPath(drawPath, drawPaint);
        drawPath.reset();
    }

    public void clearUndoLineCollection() {
        // Removing the list from itself empties it.
        undoLineCollection.removeAll(undoLineCollection);
    }

    public int getLineCollectionSize() {
        return lineCollection.size();
    }

    public int getUndoLineCollectionSize() {
        return undoLineCollection.size();
    }

    public void setPen(boolean isPen) {
        this.isPen = isPen;
    }

    /**
     * Maps a view point to bitmap coordinates with the overall zoom and the visible origin. For
     * example, touch (300,200) at scale 2 with clip origin (100,50) gives (250,150).
     */
    private PointF touchToBmp(PointF touchPoint) {
        float touchX = touchPoint.x;
        float touchY = touchPoint.y;
        try {
            touchX = (touchPoint.x/totalScale)+currentClipLeft;
            touchY = (touchPoint.y/totalScale+currentClipTop);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return new PointF(touchX, touchY);
    }
    /**
     * This method save the lines we had been wrote
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is rewritten in place, so the detectors and the stored points all see bitmap
        // coordinates.
        PointF loc = touchToBmp(new PointF(event.getX(), event.getY()));
        event.setLocation(loc.x, loc.y);

        // Lifting the pen stores the stroke before the detector sees the up event.
        if (event.getAction() == MotionEvent.ACTION_UP && isPen) {
            drawPath.reset();
            lineCollection.add(pointFArrayList);
            pointFArrayList=null;
            return gestureDetector.onTouchEvent(event);
        }
        if (event.getPointerCount() == 1) return gestureDetector.onTouchEvent(event);
        // Multi-finger input reaches the scale detector only outside pen mode.
        if (!isPen) return scaleGestureDetector.onTouchEvent(event);
        else return gestureDetector.onTouchEvent(event);
    }
}
