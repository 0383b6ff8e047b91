/*
 * Checks the preview run. The prepare helper puts the unlock code and a file on the card, selects
 * the file, opens the preview preparation and presses the preview button, leaving the code entry
 * to each test. A preview runs until the engraver is idle, then closes and leaves no finish flags
 * or message, and Stop ends it early. For a text file with boundary preview on, the file's signed
 * bounds decide between the preview and an Over range notice: 5000 passes and 5001 fails.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;

import com.torravik.cubiiosdk.Cubiio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 9: the preview. */
public class PreviewTest extends AppTest {
    /**
     * Set by prepare so each test can drive and inspect the same connection.
     */
    private Cubiio cubiio;

    private ActivityController<PrepareToPreviewActivity> prepare(String file, byte[] data) throws Exception {
        putFile(".unlock", "123456".getBytes());
        putFile(file, data);
        cubiio = connect();
        cubiio.specifyFile(file);
        // Gives the file selection time to reach the engraver before the screen opens.
        idle(500);
        Intent intent = new Intent(app, PrepareToPreviewActivity.class).putExtra("fileName", file);
        ActivityController<PrepareToPreviewActivity> prepare = Robolectric.buildActivity(PrepareToPreviewActivity.class, intent).setup();
        click(prepare.get(), R.id.oncePreviewBtn);
        return prepare;
    }

    /**
     * Builds the 18-byte head of a signed file, in the same layout Paths2CubiioSigned writes: the
     * CUBIIOSIGN tag, then four shorts giving the bound and its negative twice. For example,
     * signed(5000) gives 5000, -5000, 5000, -5000 after the tag.
     */
    static byte[] signed(int bound) {
        return ByteBuffer.allocate(18).put("CUBIIOSIGN".getBytes())
                .putShort((short) bound).putShort((short) -bound).putShort((short) bound).putShort((short) -bound).array();
    }

    @Test
    public void previewsUntilIdleThenChecksTheStateBits() throws Exception {
        ActivityController<PrepareToPreviewActivity> prepare = prepare("logo.bmp", new byte[]{1});
        enterCode("123456");
        idle(200);
        ActivityController<PreviewActivity> preview = next(PreviewActivity.class);
        assertEquals(Cubiio.CubiioState.PREVIEW, cubiio.getState());
        idle(8000);
        assertTrue(preview.get().isFinishing());
        // Resuming the prepare screen after the preview closes runs its state-bit check.
        prepare.pause().resume();
        idle(1000);
        assertFalse(PrepareToPreviewActivity.previewOver);
        assertFalse(cubiio.engraveFinishCheck);
        assertNull(message());
    }

    @Test
    public void stopAbortsThePreview() throws Exception {
        prepare("logo.bmp", new byte[]{1});
        enterCode("123456");
        idle(200);
        PreviewActivity preview = open(PreviewActivity.class);
        click(preview, R.id.stopPreviewBtn);
        idle(2000);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void theGcodeCheckPassesIntoThePreview() throws Exception {
        prepare("in.txt", signed(5000));
        // Turns on the boundary check that reads the file's signed bounds.
        cubiio.isGcodeBoundaryPreview = true;
        enterCode("123456");
        idle(8000);
        assertEquals(".PreviewActivity", nextStartedName());
    }

    @Test
    public void aFailedGcodeCheckSaysOverRange() throws Exception {
        prepare("out.txt", signed(5001));
        cubiio.isGcodeBoundaryPreview = true;
        enterCode("123456");
        idle(8000);
        assertEquals("Over range", message());
        // The failed check opens no preview.
        assertNull(nextStartedName());
    }
}
