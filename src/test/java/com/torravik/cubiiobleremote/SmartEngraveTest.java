/*
 * Takes the smart engrave screen from a picked 60 by 40 image all the way to the sent file. On the
 * way it checks the preview, the zoom panel, the threshold stepper, the side-size field and the
 * name check. A second test checks that a pick with no image closes the screen.
 */
package com.torravik.cubiiobleremote;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 15: smart engrave. */
public class SmartEngraveTest extends AppTest {
    @Test
    public void aPickedImageIsTracedAdjustedAndSent() throws Exception {
        connect();
        SamrtEngraveActivity smart = Robolectric.buildActivity(SamrtEngraveActivity.class).setup().get();
        pickImage(smart, 60, 40);
        assertNotNull(((BitmapDrawable) ((ImageView) smart.findViewById(R.id.processPreviewImageView)).getDrawable()).getBitmap());
        // The stepper starts at 100, and one press of plus below makes it 101.
        assertEquals("100", shown(smart, R.id.seekBarValue));
        ZoomLinearLayout zoom = smart.findViewById(R.id.zoomLinearLayout);
        // After pinchOut, the finger still down moves to 175 pixels left of the centre. The zoom
        // must then be above 1.5, and the shift must stay about 5 (within 0.5) rather than jump to
        // the finger.
        long pinch = pinchOut(zoom, () -> { });
        zoom.dispatchTouchEvent(MotionEvent.obtain(pinch, pinch + 220, MotionEvent.ACTION_MOVE,
                zoom.getWidth() / 2f - 175, zoom.getHeight() / 2f, 0));
        assertTrue(zoom.getChildAt(0).getScaleX() > 1.5f);
        assertEquals("the finger left down pans on from where it is", 5, zoom.getChildAt(0).getTranslationX(), 0.5f);

        click(smart, R.id.smartSeekBarPlusBtn);
        assertEquals("101", shown(smart, R.id.seekBarValue));
        click(smart, R.id.inverseSmartBtn);
        click(smart, R.id.fillSmartBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.twoPxFillText).performClick();
        EditText size = smart.findViewById(R.id.samrtSideSize);
        size.onEditorAction(EditorInfo.IME_ACTION_DONE);
        type(smart, R.id.samrtSideSize, ".");
        // A lone dot typed into the size field shows as 0.
        assertEquals("0.", shown(smart, R.id.samrtSideSize));
        type(smart, R.id.samrtSideSize, "0");
        click(smart, R.id.doneEditSmartBtn);
        // The value as typed is not accepted: on Done the field reads 0.1 and a message is shown,
        // which okMessage then closes.
        assertEquals("0.1", shown(smart, R.id.samrtSideSize));
        okMessage();
        type(smart, R.id.samrtSideSize, "0.5");

        click(smart, R.id.doneEditSmartBtn);
        assertEquals(text(R.string.no_file_name), message());
        okMessage();
        type(smart, R.id.smartNameText, "smart1");
        click(smart, R.id.doneEditSmartBtn);
        byte[] sent = transferred("smart1.txt");
        // The bytes on the card are the screen's final bytes, and they carry the CUBIIOSIGN
        // header.
        assertArrayEquals(SamrtEngraveActivity.finalBytesToExtra, sent);
        assertEquals("CUBIIOSIGN", new String(sent, 0, 10));
    }

    @Test
    public void aPickThatIsNoImageClosesTheScreen() throws Exception {
        SamrtEngraveActivity smart = Robolectric.buildActivity(SamrtEngraveActivity.class).setup().get();
        pickNoImage(smart);
        // The screen finishes when the pick holds no image, and this happens without any
        // connection to the engraver.
        assertTrue(smart.isFinishing());
    }
}
