/*
 * A drawing surface that stores freehand strokes as point lists in pen mode and pans and zooms its
 * view otherwise. onTouchEvent maps each touch into bitmap coordinates with touchToBmp before the
 * gesture detectors see it. Pen gestures draw the live path into canvasBitmap and add its points
 * to lineCollection when the finger lifts, while drags and pinches only set one-frame changes.
 * onDraw applies the saved matrix plus those changes, records the visible clip region that the
 * touch mapping, drag limits and zoomToFit read, and then clears the changes. Undo and redo move
 * whole strokes between lineCollection and undoLineCollection and repaint the bitmap from the
 * stored points.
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

public class GestureView extends AppCompatImageView {
    /**
     * Path of the stroke being drawn, in bitmap coordinates; drawStroke also uses it to replay
     * saved strokes and resets it afterwards.
     */
    private Path drawPath = new Path();
    private Paint drawPaint = new Paint();
    private float brushSize = 0;
    private Paint canvasPaint = new Paint(Paint.DITHER_FLAG);
    /**
     * Canvas over canvasBitmap; strokes are drawn here in bitmap coordinates, and onDraw then
     * shows the bitmap under the current zoom and pan.
     */
    private Canvas drawCanvas;
    private Bitmap canvasBitmap;
    private int viewWidth;
    private int viewHeight;

    private int paintColor = Color.BLACK;
    /**
     * Points of the stroke in progress; created in onDown, then handed to lineCollection and set
     * to null on ACTION_UP.
     */
    private ArrayList<PointF> pointFArrayList = null;
    /**
     * Finished strokes in drawing order; every repaint of the bitmap is rebuilt from this list.
     */
    private ArrayList<ArrayList<PointF>> lineCollection = new ArrayList<>();
    /**
     * Strokes taken off by undo or clearAllDraw, with the most recent on top; emptied when a new
     * stroke begins.
     */
    private ArrayList<ArrayList<PointF>> undoLineCollection = new ArrayList<>();
    /**
     * Chooses between drawing and pan/zoom for single-finger gestures; set through setPen.
     */
    private boolean isPen = true;

    /**
     * Endpoint pairs of the background grid, four floats per line, built in onSizeChanged.
     */
    private float[] pts;
    /**
     * mScaleFactor, shiftX and shiftY are one-frame changes that onDraw applies on top of the
     * saved matrix and then resets to identity, so each must be set again before the invalidate
     * that should use it.
     */
    private float mScaleFactor = 1f;        //from Scale Gesture
    /**
     * Ratio of view width to visible bitmap width, set by onScale, zoomToFit and zoomToGloble;
     * touchToBmp divides touch positions by it, and dragging leaves it unchanged.
     */
    private float totalScale = 1f;          //sum of Scale
    private float shiftX= 0f;               //from Drag
    private float shiftY= 0f;               //from Drag

    /**
     * Visible region of the bitmap in bitmap coordinates, read from the transformed canvas in each
     * onDraw; a value below 0 or above the view size means space outside the bitmap is on screen.
     */
    private float currentClipLeft  = 0f;
    private float currentClipTop   = 0f;
    private float currentClipRight = 0f;
    private float currentClipBottom= 0f;

    /**
     * Pivot of the next onDraw scale: the pinch focus, the clip corner set by zoomToFit, or 0
     * after a pinch ends.
     */
    private float scaleGestureCenterX;
    private float scaleGestureCenterY;
    private Paint backgroundPaint = new Paint(Paint.DITHER_FLAG);
    private boolean isOnScale = false;
    /**
     * Accumulated view transform copied from the canvas at the end of onDraw; null until the first
     * draw.
     */
    private Matrix matrix = null;
    /**
     * overBoundShift sets this true and asks for a redraw, and the next onDraw only clears it, so
     * the bound check runs on alternate frames instead of looping.
     */
    private boolean isCheckBound = false;

    private RectF zoomToFitRect = new RectF(0,0,0,0);

    public GestureView(Context context) {
        super(context);
        init();
    }

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GestureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new, empty bitmap is made on every size change. The strokes in lineCollection are
        // drawn on it again below.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The integer division happens before the float conversion, so the step is truncated: a
        // width of 1005 gives steps of 100 and a last vertical line at 1000.
        float stepW = w / 10;
        float stepH = h / 10;
        viewWidth = w;
        viewHeight = h;
        // 11 vertical and 11 horizontal grid lines
        pts = new float[] {
                0 * stepW, 0, 0 * stepW, h,
                1 * stepW, 0, 1 * stepW, h,
                2 * stepW, 0, 2 * stepW, h,
                3 * stepW, 0, 3 * stepW, h,
                4 * stepW, 0, 4 * stepW, h,
                5 * stepW, 0, 5 * stepW, h,
                6 * stepW, 0, 6 * stepW, h,
                7 * stepW, 0, 7 * stepW, h,
                8 * stepW, 0, 8 * stepW, h,
                9 * stepW, 0, 9 * stepW, h,
                10* stepW, 0,10* stepW, h,
                0, 0 * stepH, w, 0 * stepH,
                0, 1 * stepH, w, 1 * stepH,
                0, 2 * stepH, w, 2 * stepH,
                0, 3 * stepH, w, 3 * stepH,
                0, 4 * stepH, w, 4 * stepH,
                0, 5 * stepH, w, 5 * stepH,
                0, 6 * stepH, w, 6 * stepH,
                0, 7 * stepH, w, 7 * stepH,
                0, 8 * stepH, w, 8 * stepH,
                0, 9 * stepH, w, 9 * stepH,
                0, 10* stepH, w, 10* stepH
        };
        // The canvas is rebuilt on the new bitmap before the replay, because drawStroke draws
        // through drawCanvas.
        drawCanvas = new Canvas(canvasBitmap);
        for (ArrayList<PointF> line : lineCollection) {
            drawStroke(line);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The saved matrix carries all earlier zoom and pan; the scale and translate below add
        // only this frame's changes.
        if (matrix != null) {   //restore the last matrix
            canvas.setMatrix(matrix);
        }
        canvas.scale(mScaleFactor,mScaleFactor,scaleGestureCenterX,scaleGestureCenterY);
        canvas.translate(shiftX,shiftY);

        // getClipBounds on the transformed canvas gives the visible rectangle in bitmap
        // coordinates; after a 2x zoom about the centre of a 1000-wide view, left and right become
        // 250 and 750.
        currentClipLeft   = canvas.getClipBounds().left;
        currentClipTop    = canvas.getClipBounds().top;
        currentClipRight  = canvas.getClipBounds().right;
        currentClipBottom = canvas.getClipBounds().bottom;
        System.out.println("ViewBound: "+getAdjustViewBounds());
        // Grid first, then the stored bitmap, then the live path, so strokes appear above the
        // grid.
        canvas.drawLines(pts, backgroundPaint);

        canvas.drawBitmap(canvasBitmap,0,0,canvasPaint);
        canvas.drawPath(drawPath, drawPaint);
        // The changes now live in the matrix saved below, so a redraw with no new input leaves the
        // view where it is.
        mScaleFactor = 1f;
        shiftX = 0f;
        shiftY = 0f;
        matrix = canvas.getMatrix();

        if (!isCheckBound && matrix != null) {
            overBoundShift();
        } else { isCheckBound = false; }
    }

    /**
     * Runs after the field initializers, so both listener objects passed to the detectors already
     * exist. The MATRIX scale type stops the image view from scaling the drawable to fit.
     */
    private void init() {
        gestureDetector = new GestureDetector(getContext(),onGestureListener);
        scaleGestureDetector = new ScaleGestureDetector(getContext(),onScaleGestureListener);
        setScaleType(ImageView.ScaleType.MATRIX);
        brushSize = getResources().getInteger(R.integer.small_size);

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

    /**
     * In pen mode this builds the stroke; otherwise it pans. Event positions here are already in
     * bitmap space, set by onTouchEvent.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            if (isPen) {
                System.out.println("GestureView.onDown " + showXY(e));
                // Each press starts a fresh path and point list; the first point is stored here,
                // so even a tap leaves one stored point.
                drawPath.reset();
                drawPath.moveTo(e.getX(), e.getY());
                drawCanvas.drawPath(drawPath, drawPaint);
                pointFArrayList = new ArrayList<>();
                pointFArrayList.add(new PointF(e.getX(),e.getY()));
                // Starting a new stroke discards the redo history.
                if (undoLineCollection != null) {
                    clearUndoLineCollection();
                }
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            System.out.println("GestureView.onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            System.out.println("GestureView.onSingleTapUp"+ showXY(e));
            if (isPen) {
                // A zero-length segment at the tap point, so the round cap leaves a dot.
                // onTouchEvent resets drawPath before passing ACTION_UP on, so only this dot is
                // drawn.
                drawPath.moveTo(e.getX(), e.getY());
                drawPath.lineTo(e.getX(), e.getY());
                drawCanvas.drawPath(drawPath, drawPaint);
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(isPen) {
                System.out.println("GestureView.onScroll "+ showXY(e2));
                // The whole path so far is drawn into the bitmap again on each move, over the part
                // already there.
                drawPath.lineTo(e2.getX(), e2.getY());
                drawCanvas.drawPath(drawPath, drawPaint);
                invalidate();
                pointFArrayList.add(new PointF(e2.getX(),e2.getY()));
                return true;
            } else{  //Drag
                if(isOnScale == true){//if Scale, not Drag, must set isOnScale false for next Drag Gesture
                    isOnScale = false;
                } else {
                    System.out.println("Drag");
                    isCheckBound = false;
                    // Offset from the press point to the current point, not from the previous move
                    // event.
                    shiftX = e2.getX() - e1.getX();
                    shiftY = e2.getY() - e1.getY();
                    // If space left of the bitmap is already on screen, a rightward drag becomes a
                    // shift that brings the left edge back to 0: clip left -5 and a drag of +40
                    // give shiftX -5. The other three checks do the same for their edges.
                    if (currentClipLeft <= 0 && shiftX > 0) {
                        shiftX = currentClipLeft;
                    }
                    if (currentClipRight >= viewWidth && shiftX < 0) {
                        shiftX = currentClipRight - viewWidth;
                    }
                    if (currentClipTop <= 0 && shiftY > 0) {
                        shiftY = currentClipTop;
                    }
                    if (currentClipBottom >= viewHeight && shiftY < 0) {
                        shiftY = currentClipBottom - viewHeight;
                    }
                    System.out.println("eventX:" + e1.getX() + " event1X:" + e2.getX());
                    System.out.println("eventY:" + e1.getY() + " event1Y:" + e2.getY());
                    invalidate();
                    return true;
                }
            }
            return true;
        }
        @Override
        public void onLongPress(MotionEvent e) {
            System.out.println("GestureView.onLongPress");
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            System.out.println("GestureView.onFling"+ showXY(e2));
            return true;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            System.out.println("GestureView.onScale");
            System.out.println(String.format("Focal point:(%3f, %3f)", detector.getFocusX(), detector.getFocusY()));
            System.out.println(String.format("Scale Factor: %3f", detector.getScaleFactor()));
            isCheckBound = false;
            // Example: view width 1000 and clip 250 to 750 give totalScale 2.
            totalScale = viewWidth/(currentClipRight-currentClipLeft);
            //  totalScale: The different between current size of bitmap and the original size is called as TotalScale.
            if (totalScale >= 4 && detector.getScaleFactor() > 1f){
                // Zoom is capped at 4x, so further zooming in is ignored.
                mScaleFactor = 1f;
            } else if (totalScale <= 1 && detector.getScaleFactor() < 1f ) {
                // Zooming out below 1x snaps back to exactly 1x: totalScale 0.8 gives a factor of
                // 1.25.
                mScaleFactor = 1/totalScale;
            } else {
                mScaleFactor = detector.getScaleFactor();
            }
            // The zoom after this frame, which touchToBmp maps with.
            totalScale = totalScale * mScaleFactor;
            // The same edge pull-back as overBoundShift, done in the pinch frame itself; unlike a
            // drag, it ignores the direction of the gesture.
            if(currentClipLeft <= 0){
                shiftX = currentClipLeft;
            }
            if(currentClipRight >= viewWidth){
                shiftX = currentClipRight - viewWidth;
            }
            if(currentClipTop <= 0){
                shiftY = currentClipTop;
            }
            if(currentClipBottom >= viewHeight){
                shiftY = currentClipBottom - viewHeight;
            }
            // Makes onScroll skip its next call, so a finger left down after the pinch does not
            // pan at once.
            isOnScale = true;
            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            System.out.println("GestureView.onScaleBegin");
            // The pinch focus is the scale pivot in onDraw for the rest of the gesture.
            scaleGestureCenterX = detector.getFocusX();
            scaleGestureCenterY = detector.getFocusY();
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            System.out.println("GestureView.onScaleEnd");
            // Back to a 0,0 pivot; ordinary frames use a factor of 1, so the pivot has no effect
            // on them.
            scaleGestureCenterX = 0f;
            scaleGestureCenterY = 0f;
        }
    };

    private String showXY(MotionEvent e) {
        return String.format("(%f3, %f3)", e.getX(), e.getY());
    }

    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleGestureDetector = null;

    /**
     * Clears only the bitmap and keeps lineCollection, so undo, redo and onSizeChanged can repaint
     * from it.
     */
    public void startNew(){
        drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    /**
     * Removes the stored strokes but leaves the bitmap as it is.
     */
    public void claerLineCollection(){
        lineCollection.clear();
    }
    /**
     * Returns the live list, so changes made by the caller affect undo, replay and zoomToFit.
     */
    public ArrayList<ArrayList<PointF>> getLines(){
        return lineCollection;
    }

    public void clearAllDraw() {// moves every line to the undo collection
        int index;
        // Taking from the end leaves the first-drawn stroke on top of the undo collection, so redo
        // brings strokes back oldest first. The bitmap is not cleared here.
        while(lineCollection.size()>0){
            index=lineCollection.size()-1;
            undoLineCollection.add(lineCollection.remove(index));
        }
    }

    public void zoomToGloble() {
        shiftX = 0f;
        shiftY = 0f;
        // Undoes the whole zoom in one frame: a totalScale of 2 gives a factor of 0.5 about the
        // current pivot.
        mScaleFactor = 1/totalScale;
        totalScale = 1f;
        invalidate();
    }

    public void zoomToFit(){//check Rect
        // A side still at 0 takes the next point's value without comparison, so 0 serves as the
        // unset marker.
        zoomToFitRect.set(0, 0, 0, 0);
        float tempX,tempY;
        for(ArrayList<PointF> line:lineCollection){
            for(PointF point:line){
                tempX = point.x;
                tempY = point.y;
                if(point.x < zoomToFitRect.left   || zoomToFitRect.left   == 0){zoomToFitRect.left   = tempX;}
                if(point.x > zoomToFitRect.right  || zoomToFitRect.right  == 0){zoomToFitRect.right  = tempX;}
                if(point.y < zoomToFitRect.top    || zoomToFitRect.top    == 0){zoomToFitRect.top    = tempY;}
                if(point.y > zoomToFitRect.bottom || zoomToFitRect.bottom == 0){zoomToFitRect.bottom = tempY;}
            }
        }
        // With no strokes the rectangle stays at 0 and the view does not change.
        if (zoomToFitRect.right != 0 && zoomToFitRect.bottom != 0) {
            if(zoomToFitRect.right - zoomToFitRect.left > zoomToFitRect.bottom - zoomToFitRect.top){
                //x>y, fit x
                //Unknows: mScaleFactor*(zoomToFitRect.right + OffsetX - zoomToFitRect.left) = currentClipRight - currentClipLeft
                //From Equation we can get mScaleFactor and OffsetX
                //OffsetX will cause currentClipLeft or currentClipRight value changed, and that make currentClipLeft != zoomToFitRect.left, then we must shift the image.
                //And control the Y of image by changed the mScaleFactor, the final scale of image will shrink to same with X.
                mScaleFactor = (currentClipRight - currentClipLeft)/(zoomToFitRect.right - zoomToFitRect.left + 20);
                // The 20 adds a margin of 10 units on each side. With the pivot at the clip
                // corner, clip 0 to 1000 and strokes spanning x 100 to 580 give a factor of
                // 1000/500 = 2 and shiftX -90, so the next frame shows x 90 to 590.
                shiftX = (currentClipLeft - zoomToFitRect.left + 10);
                // Centres the shorter side: the visible top moves up by half of how much wider
                // than tall the strokes are.
                shiftY = currentClipTop - zoomToFitRect.top + (zoomToFitRect.right - zoomToFitRect.left - (zoomToFitRect.bottom - zoomToFitRect.top))/2;

            } else {
                //y>x or y=x, fit y
                mScaleFactor = (currentClipBottom - currentClipTop)/ (zoomToFitRect.bottom - zoomToFitRect.top + 20);
                shiftX = currentClipLeft - zoomToFitRect.left + (zoomToFitRect.bottom - zoomToFitRect.top - (zoomToFitRect.right - zoomToFitRect.left))/2;
                shiftY = currentClipTop - zoomToFitRect.top + 10;
            }
            // The pivot goes at the clip's top-left corner, which the shift formulas above assume.
            scaleGestureCenterX = currentClipLeft;
            scaleGestureCenterY = currentClipTop;
            // Updated here so that touchToBmp maps touches at the new zoom.
            totalScale           = totalScale * mScaleFactor;
            invalidate();
        }
    }

    /**
     * Finds the shift that brings any edge shown outside the bitmap back to it: clip left -30
     * gives shiftX -30, which moves the visible left edge to 0. The right and bottom checks run
     * last, so they decide when both edges on an axis are outside.
     */
    private void overBoundShift(){
        isCheckBound = true;
        System.out.println("overBoundShift WORK");
        if (currentClipLeft <= 0) {
            shiftX = currentClipLeft;
        }
        if (currentClipRight >= viewWidth) {
            shiftX = currentClipRight - viewWidth;
        }
        if (currentClipTop <= 0) {
            shiftY = currentClipTop;
        }
        if (currentClipBottom >= viewHeight) {
            shiftY = currentClipBottom - viewHeight;
        }
        invalidate();
    }

    /**
     * Needs at least one stored stroke, because with none the index is -1 and get throws. The
     * bitmap is cleared, then rebuilt from the strokes that remain.
     */
    public void undo(){
        startNew();
        int index=lineCollection.size()-1;
        undoLineCollection.add(lineCollection.get(index));
        lineCollection.remove(index);
        for(ArrayList<PointF> line:lineCollection){
            drawStroke(line);
        }
    }

    /**
     * Needs a non-empty undo collection; callers can check it with getUndoLineCollectionSize.
     */
    public void redo(){
        startNew();
        int index=undoLineCollection.size()-1;
        lineCollection.add(undoLineCollection.get(index));
        undoLineCollection.remove(index);
        for(ArrayList<PointF> line:lineCollection){
            drawStroke(line);
        }
    }

    /**
     * The first point gets both moveTo and lineTo, so a one-point stroke still draws a dot, and an
     * empty list throws at get(0). drawPath is shared, so the reset also drops any live stroke
     * path.
     */
    public void drawStroke(ArrayList<PointF> line){
        PointF start = line.get(0);
        drawPath.moveTo(start.x, start.y);
        for (PointF point: line) {
            drawPath.lineTo(point.x,point.y);
        }
        drawCanvas.drawPath(drawPath, drawPaint);
        drawPath.reset();
    }

    public void clearUndoLineCollection(){
        // Removing the list's own contents from it empties it.
        undoLineCollection.removeAll(undoLineCollection);
    }
    public int getLineCollectionSize(){return lineCollection.size();}
    public int getUndoLineCollectionSize(){return undoLineCollection.size();}
    public void setPen(boolean isPen){this.isPen=isPen;}

    /**
     * Maps a view position to bitmap space from the last drawn clip and totalScale: clip left 200
     * and totalScale 2 turn x 300 into 350.
     */
    private PointF touchToBmp(PointF touchPoint){
        float x = touchPoint.x;
        float y = touchPoint.y;
        try {
            x = currentClipLeft+(touchPoint.x/totalScale);//Pan Event and Scale Event will change the totalScale, and then we need totalScale to recover the real coordinate.
            y = currentClipTop +(touchPoint.y/totalScale);
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        return new PointF(x,y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Positions are rewritten before either detector runs, so every listener sees bitmap
        // coordinates.
        PointF point = touchToBmp(new PointF(event.getX(),event.getY()));

        event.setLocation(point.x,point.y);
        // The stroke is stored and drawPath is reset before ACTION_UP reaches the detector, which
        // may still call onSingleTapUp.
        if(event.getAction()==MotionEvent.ACTION_UP && isPen){
            drawPath.reset();
            lineCollection.add(pointFArrayList);
            pointFArrayList = null;
            return gestureDetector.onTouchEvent(event);
        } else if (event.getPointerCount()==1){ //one finger gesture
            return gestureDetector.onTouchEvent(event);
        } else if (!isPen){
            return scaleGestureDetector.onTouchEvent(event);
        } else{ //isPen but other finger down, make sure the drawPath will reset at ACTION_UP.
            return gestureDetector.onTouchEvent(event);
        }
    }
}
