package com.torravik.cubiiobleremote;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 15: smart engrave. */
public class SmartEngraveTest extends AppTest {
    @Test
    public void aPickedImageIsTracedAdjustedAndSent() throws Exception {
        connect();
        SamrtEngraveActivity smart = Robolectric.buildActivity(SamrtEngraveActivity.class).setup().get();
        pickImage(smart, 60, 40);
        assertNotNull(((BitmapDrawable) ((ImageView) smart.findViewById(R.id.processPreviewImageView)).getDrawable()).getBitmap());
        assertEquals("100", shown(smart, R.id.seekBarValue));

        click(smart, R.id.smartSeekBarPlusBtn);
        assertEquals("101", shown(smart, R.id.seekBarValue));
        click(smart, R.id.inverseSmartBtn);
        click(smart, R.id.fillSmartBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.twoPxFillText).performClick();
        type(smart, R.id.samrtSideSize, "0.5");

        click(smart, R.id.doneEditSmartBtn);
        assertEquals(text(R.string.no_file_name), message());
        okMessage();
        type(smart, R.id.smartNameText, "smart1");
        click(smart, R.id.doneEditSmartBtn);
        byte[] sent = transferred("smart1.txt");
        assertArrayEquals(SamrtEngraveActivity.finalBytesToExtra, sent);
        assertEquals("CUBIIOSIGN", new String(sent, 0, 10));
    }
}
