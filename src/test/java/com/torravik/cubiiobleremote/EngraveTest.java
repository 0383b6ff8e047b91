/*
 * Drives a full engraving run through the UI. startEngraving puts an unlock code and a BMP on the
 * card, selects the file and fills power 40 and speed 70 on the prepare screen. It then enters the
 * code and returns the engrave screen once it starts. One test lets the job run to the finish
 * screen and follows the route home, and the other stops the job early.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: engraving. */
public class EngraveTest extends AppTest {
    /**
     * Kept so the first test can pause and resume the prepare screen after Back to home; by then
     * the screen must be finishing.
     */
    private ActivityController<PrepareToEngraveActivity> prepare;

    private EngraveActivity startEngraving() throws Exception {
        putFile(".unlock", "123456".getBytes());
        putFile("logo.bmp", new byte[]{1});
        connect().specifyFile("logo.bmp");
        // Gives the file selection time to reach the engraver before the prepare screen opens.
        idle(500);
        Intent intent = new Intent(app, PrepareToEngraveActivity.class).putExtra("fileName", "logo.bmp");
        prepare = Robolectric.buildActivity(PrepareToEngraveActivity.class, intent).setup();
        type(prepare.get(), R.id.powerParameterText, "40");
        type(prepare.get(), R.id.speedParameterText, "70");
        click(prepare.get(), R.id.startToEngraveBtn);
        enterCode("123456");
        return openWhenStarted(EngraveActivity.class);
    }

    @Test
    public void engravesShowingProgressAndTimeThenTheFinish() throws Exception {
        EngraveActivity engrave = startEngraving();
        assertEquals(text(R.string.laser_power) + "40%", shown(engrave, R.id.powerEngText));
        // Six seconds is enough for the job to reach the finish screen, so the elapsed time shown
        // stays under ten seconds, as the 00:0\d pattern needs.
        idle(6000);
        assertTrue(shown(engrave, R.id.progressText), shown(engrave, R.id.progressText).endsWith("%"));
        assertTrue(shown(engrave, R.id.timeText), shown(engrave, R.id.timeText).matches("00:0\\d"));
        FinishEngraveActivity finish = open(FinishEngraveActivity.class);
        assertEquals(text(R.string.finish_engrave), shown(finish, R.id.laserStateText));
        assertTrue(shown(finish, R.id.timeShowFinish).startsWith("0" + text(R.string.mins)));

        click(finish, R.id.backToHome);
        // The prepare screen closes when it is resumed after Back to home, while a file list
        // opened afterwards must stay open.
        prepare.pause().resume();
        assertTrue(prepare.get().isFinishing());
        assertFalse("Device files then stays open", Robolectric.buildActivity(FileListActivity.class).setup().get().isFinishing());
    }

    @Test
    public void stopAbortsAndTheFinishScreenSaysStopped() throws Exception {
        EngraveActivity engrave = startEngraving();
        click(engrave, R.id.stopWorkBtn);
        idle(6000);
        assertEquals(text(R.string.stop_engrave_show), shown(open(FinishEngraveActivity.class), R.id.laserStateText));
    }
}
