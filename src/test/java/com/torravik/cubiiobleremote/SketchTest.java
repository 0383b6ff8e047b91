/*
 * Drives the sketch screen with made-up touch events and checks it by its pixels and by its line
 * count. stroke, render and dark work as one chain: a stroke is sent, the view is drawn into a
 * bitmap, and a single pixel is tested for ink. The first test checks that strokes stay under the
 * finger after a resize, after a tap in move mode and after a pinch zoom. The second test walks
 * through undo, redo, clear, the modes and the zoom buttons, then sends the finished sketch to the
 * card.
 */
package com.torravik.cubiiobleremote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 14: the sketch. */
public class SketchTest extends AppTest {
    /**
     * Sends one down, five moves and one up, 20 ms apart, with the up at 120 ms. Each move goes a
     * fifth further along the line, so from (40,40) to (120,40) the moves land at x 56, 72, 88,
     * 104 and 120.
     */
    private static void stroke(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static Bitmap render(View view) {
        // The bitmap takes the view's current size, so the view must have a nonzero width and
        // height, or createBitmap throws.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    private static boolean dark(View view, int x, int y) {
        int pixel = render(view).getPixel(x, y);
        // A pixel counts as ink when it is nearly opaque (alpha above 200) and has little red
        // (below 100).
        return Color.alpha(pixel) > 200 && Color.red(pixel) < 100;
    }

    @Test
    public void theDrawingShowsWhatWasDrawnWhereTheFingerWas() {
        connect();
        SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class).setup().get();
        GestureView drawing = sketch.findViewById(R.id.drawingSk);
        render(drawing);
        stroke(drawing, 40, 40, 120, 40);
        // This takes 20 pixels off the bottom of the view. The test point (80, 40) is the midpoint
        // of the stroke and must still show ink after the resize.
        drawing.layout(drawing.getLeft(), drawing.getTop(), drawing.getRight(), drawing.getBottom() - 20);
        assertTrue("a resized view still shows the stroke", dark(drawing, 80, 40));

        click(sketch, R.id.zoomMoveBtn);
        long down = SystemClock.uptimeMillis();
        // A tap with no move at (60, 200), well away from the first stroke, so any ink found there
        // could only come from this tap.
        drawing.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, 200, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 60, 200, 0));
        assertFalse("a tap while moving draws nothing", dark(drawing, 60, 200));

        // The time pinchOut returns carries the gesture on. The up event 210 ms after it lifts the
        // last finger 180 pixels left of the centre.
        long pinch = pinchOut(drawing, () -> render(drawing));
        drawing.dispatchTouchEvent(MotionEvent.obtain(pinch, pinch + 210, MotionEvent.ACTION_UP,
                drawing.getWidth() / 2f - 180, drawing.getHeight() / 2f, 0));
        render(drawing);
        click(sketch, R.id.penBtn);
        // Back in pen mode after the zoom. The stroke's midpoint (230, 250) is where the ink must
        // show on screen.
        stroke(drawing, 200, 250, 260, 250);
        assertTrue("after a zoom the stroke lies under the finger", dark(drawing, 230, 250));
    }

    @Test
    public void strokesUndoRedoClearModesAndZoomThenSent() throws Exception {
        connect();
        SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class).setup().get();
        GestureView drawing = sketch.findViewById(R.id.drawingSk);
        TextView clear = sketch.findViewById(R.id.clearSketch);
        // The luminance of the row behind Clear. The two checks below want Clear's text brighter
        // than this row by more than 0.1, both before the first stroke and after it.
        float row = Color.luminance(((ColorDrawable) ((View) clear.getParent()).getBackground()).getColor());
        assertTrue("Clear reads when disabled", Color.luminance(clear.getCurrentTextColor()) - row > 0.1f);
        stroke(drawing, 20, 20, 200, 200);
        assertTrue("Clear reads when enabled", Color.luminance(clear.getCurrentTextColor()) - row > 0.1f);
        stroke(drawing, 200, 20, 20, 200);
        assertEquals(2, drawing.getLineCollectionSize());
        assertTrue(sketch.findViewById(R.id.undoBtn).isEnabled());

        click(sketch, R.id.undoBtn);
        assertEquals(1, drawing.getLineCollectionSize());
        assertTrue(sketch.findViewById(R.id.redoBtn).isEnabled());
        click(sketch, R.id.redoBtn);
        assertEquals(2, drawing.getLineCollectionSize());

        // Clear asks first. OK in its dialog empties the drawing and disables Undo.
        click(sketch, R.id.clearSketch);
        ShadowDialog.getLatestDialog().findViewById(R.id.okComfirmBtn).performClick();
        assertEquals(0, drawing.getLineCollectionSize());
        assertFalse(sketch.findViewById(R.id.undoBtn).isEnabled());
        // Redo after Clear brings back one line, not the two that were cleared.
        click(sketch, R.id.redoBtn);
        assertEquals(1, drawing.getLineCollectionSize());

        click(sketch, R.id.zoomMoveBtn);
        // In move mode the pen button is the way back to drawing, so it must be enabled.
        assertTrue(sketch.findViewById(R.id.penBtn).isEnabled());
        stroke(drawing, 50, 50, 100, 100);
        assertEquals("moving draws nothing", 1, drawing.getLineCollectionSize());
        click(sketch, R.id.penBtn);
        click(sketch, R.id.zoomToFitBtn);
        click(sketch, R.id.roomToGlobleBtn);
        // No checks follow these two zoom clicks; the idle lets anything they posted run before
        // the send.
        idle(100);

        click(sketch, R.id.doneEditSketchBtn);
        // With an empty name the send stops at a message, and nothing goes out until a name is
        // typed.
        assertEquals(text(R.string.no_file_name), message());
        okMessage();
        type(sketch, R.id.sketchNameText, "sketch1");
        click(sketch, R.id.doneEditSketchBtn);
        byte[] sent = transferred("sketch1.txt");
        assertArrayEquals(SketchActivity.useSketchData, sent);
        // The bytes on the card are the sketch's own. They begin with CUBIIOSIGN, the header that
        // HC08's bounds check looks for.
        assertEquals("CUBIIOSIGN", new String(sent, 0, 10));
    }
}
