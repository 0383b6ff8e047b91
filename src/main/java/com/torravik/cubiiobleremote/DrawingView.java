package com.torravik.cubiiobleremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Finger-drawing view. Finished strokes are painted into an off-screen bitmap and also kept as
 * point lists in lineCollection, so undo and redo can clear the bitmap and repaint from those
 * lists.
 */
public class DrawingView extends View {
	private Path drawPath;

	private Paint drawPaint, canvasPaint;

	private int paintColor = 0xFF000000;

	private Canvas drawCanvas;

	private Bitmap canvasBitmap;

	private float height = 0;

	/**
	 * Holds the stroke in progress. It is null between ACTION_UP and the next ACTION_DOWN, so a
	 * MOVE without a preceding DOWN would fail here.
	 */
	private ArrayList<PointF> pointFArrayList = null;

	private ArrayList<ArrayList<PointF>> lineCollection = new ArrayList<ArrayList<PointF>>();
	private ArrayList<ArrayList<PointF>> undoLineCollection = new ArrayList<ArrayList<PointF>>();

	// Brush sizes
	private float brushSize, lastBrushSize;

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupDrawing();
	}

	// Set up drawing
	private void setupDrawing() {
		brushSize = getResources().getInteger(R.integer.small_size);
		lastBrushSize = brushSize;
		drawPath = new Path();
		drawPaint = new Paint();
		drawPaint.setColor(paintColor);
		drawPaint.setAntiAlias(true);
		drawPaint.setStrokeWidth(brushSize);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		canvasPaint = new Paint(Paint.DITHER_FLAG);
	}

	// Size assigned to view
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new blank bitmap is made on every size change, so anything already painted into the
		// old one is dropped. onDraw depends on this having run first.
		canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawCanvas = new Canvas(canvasBitmap);
	}

	// Draw view
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
		canvas.drawPath(drawPath, drawPaint);
	}

	// Respond to touch interaction
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Detect users touch and perform the appropriate action
		float touchX = event.getX();
		float touchY = event.getY();

		// Respond to down, move and up events
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			drawPath.moveTo(touchX, touchY);

			// Add first point to ArrayList
			PointF pointF = new PointF(touchX, touchY);
			pointFArrayList = new ArrayList<PointF>();
			pointFArrayList.add(pointF);
			break;
		case MotionEvent.ACTION_MOVE:
			drawPath.lineTo(touchX, touchY);

			// Add latest point to the end of ArrayList if it doesn't exist
			// already
			if (touchX != pointFArrayList.get((pointFArrayList.size() - 1)).x
					|| touchY != pointFArrayList.get((pointFArrayList.size() - 1)).y) {
				// A point equal to the last stored one is skipped, so holding the finger still
				// does not grow the list.
				pointF = new PointF(touchX, touchY);
				pointFArrayList.add(pointF);
			}

			break;
		case MotionEvent.ACTION_UP:
			drawPath.lineTo(touchX, touchY);
			// On lift the finished path is burned into the bitmap and reset, so onDraw only
			// overlays the stroke still being drawn.
			drawCanvas.drawPath(drawPath, drawPaint);
			drawPath.reset();

			// Add this line to line collection
			lineCollection.add(pointFArrayList);
			// The same list object now lives in lineCollection; dropping the reference keeps later
			// touches from appending to it.
			pointFArrayList = null;
			break;
		default:
			return false;
		}

		// Redraw view
		invalidate();
		return true;
	}

	// Method to clear the line collection
	public void claerLineCollection() {
		lineCollection.clear();
	}

	// Method to get the line collection
	public ArrayList<ArrayList<PointF>> getLines() {
		return lineCollection;
	}

	/**
	 * A value starting with "#" is parsed by Color.parseColor, which throws on a malformed string.
	 * Any other value is looked up as a drawable name and tiled as a shader; the paint color is
	 * set to opaque white so the shader is drawn at full alpha.
	 */
	public void setColor(String newColor) {
		// Set a new paint colour
		invalidate();
		// Set color if it's from preset colors, or set bitmap as color if
		// otherwise
		if (newColor.startsWith("#")) {
			paintColor = Color.parseColor(newColor);
			drawPaint.setColor(paintColor);
			drawPaint.setShader(null);
		} else {
			int resID = getResources().getIdentifier(newColor, "drawable",
					getContext().getPackageName());
			// Create bitmap from drawable resource
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);
			// Create a shader object
			BitmapShader shader = new BitmapShader(bitmap,
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			// Set the paint's shader
			drawPaint.setColor(Color.WHITE);
			drawPaint.setShader(shader);
		}
	}

	// Clear the canvas bitmap
	public void startNew() {
		// Clear the canvas
		drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		invalidate();
	}

	// Clear all lines
	public void clearAllDraw() {
		// Clear all from line collection and add to undoLineCollection
		while (lineCollection.size() > 0) {
			// This takes lines from the end. For lines [A,B,C] the undo list becomes [C,B,A], so
			// repeated redo() restores A, then B, then C in the original order.
			int removeLineIndex = lineCollection.size() - 1;
			undoLineCollection.add((lineCollection.remove(removeLineIndex)));
		}
	}

	// Undo
	public void undo() {
		// Start new to clear bitmap
		startNew();

		// Remove last item from lineCollection and add into undoLineCollection
		int removeLineIndex = lineCollection.size() - 1;
		// lineCollection must not be empty here: index -1 throws IndexOutOfBoundsException.
		undoLineCollection.add(lineCollection.get(removeLineIndex));
		lineCollection.remove(removeLineIndex);

		// Redraw objects
		for (ArrayList<PointF> pfL : lineCollection) {
			// Every stored line has at least one point, because ACTION_DOWN always adds one.
			// Repainting uses the current drawPaint, so a color or shader set since then applies
			// to all restored lines.
			PointF tempPF = pfL.get(0);
			drawPath.moveTo(tempPF.x, tempPF.y);

			for (PointF pf : pfL) {
				drawPath.lineTo(pf.x, pf.y);
				drawCanvas.drawPath(drawPath, drawPaint);
			}
			drawPath.reset();
		}
	}

	// Redo
	public void redo() {
		// Start new to clear bitmap
		startNew();

		// Remove last item from undoLineCollection and add back to
		// lineCollection
		int restoreLineIndex = undoLineCollection.size() - 1;
		// undoLineCollection must not be empty here: index -1 throws IndexOutOfBoundsException.
		lineCollection.add(undoLineCollection.get(restoreLineIndex));
		undoLineCollection.remove(restoreLineIndex);

		// Redraw objects
		for (ArrayList<PointF> pfL : lineCollection) {
			PointF tempPF = pfL.get(0);
			drawPath.moveTo(tempPF.x, tempPF.y);

			for (PointF pf : pfL) {
				drawPath.lineTo(pf.x, pf.y);
				drawCanvas.drawPath(drawPath, drawPaint);
			}
			drawPath.reset();
		}
	}

	// Clear the undo LineCollection
	public void clearUndoLineCollection() {
		// Removing the list's own contents from itself leaves it empty.
		undoLineCollection.removeAll(undoLineCollection);
	}

	// Return the size of LineCollection
	public int getLineCollectionSize() {
		return lineCollection.size();
	}

	// Return the size of undoLineColletion
	public int getUndoLineCollectionSize() {
		return undoLineCollection.size();
	}
}
