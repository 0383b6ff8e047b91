/*
 * Sends a byte array through the transfer screen to HC08's card. It checks the progress text, the
 * finished file and the next screen, and then checks that cancel stops everything. send hands the
 * data over through SketchActivity's static field and opens the screen as if it came from a
 * sketch.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;

import com.torravik.cubiiosdk.Cubiio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.TimerTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 16: the file transfer. */
public class TransferTest extends AppTest {
    private ActivityController<TransferFileActivity> send(byte[] data) {
        SketchActivity.useSketchData = data;
        Intent intent = new Intent(app, TransferFileActivity.class)
                .putExtra("fileName", "big").putExtra("from", "sketch").putExtra("size", data.length);
        return Robolectric.buildActivity(TransferFileActivity.class, intent).setup();
    }

    @Test
    public void sendsTheSlicesShowingProgressAndOpensThePreparation() throws Exception {
        byte[] data = new byte[9000];
        // A seeded Random gives the same 9000 bytes on every run. HC08 acknowledges every 1500
        // bytes, so here that is six slices.
        new Random(1).nextBytes(data);
        Cubiio cubiio = connect();
        TransferFileActivity transfer = send(data).get();
        idle(1100);
        assertTrue(cubiio.isTransferringFile());
        // After 1.1 s the text must be one or two digits with no leading zero, followed by %, so
        // both 0% and 100% fail.
        assertTrue("part way", shown(transfer, R.id.transferProgressText).matches("[1-9][0-9]?%"));
        assertTrue(shown(transfer, R.id.estimateTimeMinText).endsWith(text(R.string.mins)));
        idle(5000);
        assertEquals("100%", shown(transfer, R.id.transferProgressText));
        assertArrayEquals(data, Files.readAllBytes(new File(sd, "big.txt").toPath()));
        assertEquals("big.txt", next(PrepareToPreviewActivity.class).getIntent().getStringExtra("fileName"));
    }

    @Test
    public void cancelStopsTheTransfer() throws Exception {
        Cubiio cubiio = connect();
        ActivityController<TransferFileActivity> shown = send(new byte[4000]);
        TransferFileActivity transfer = shown.get();
        idle(400);
        click(transfer, R.id.stopTransferBtn);
        assertTrue(transfer.isFinishing());
        // This wait is longer than HC08's 2 s quiet limit, after which a transfer still open
        // answers error8 when polled. The checks below want no file, an idle state and no message.
        idle(5000);
        assertNull("a canceled transfer opens nothing", nextStartedName());
        shown.destroy();
        try {
            // java.util.Timer throws IllegalStateException on schedule once it has been cancelled,
            // so reaching fail means destroy left the timer running.
            transfer.timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the closed screen's timer still runs");
        } catch (IllegalStateException expected) {
        }
        assertFalse(new File(sd, "big.txt").exists());
        assertEquals(Cubiio.CubiioState.IDLE, cubiio.getState());
        assertNull("a canceled transfer shows no error", message());
    }
}
