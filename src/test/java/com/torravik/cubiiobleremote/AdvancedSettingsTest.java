/*
 * Checks that the advanced settings screen shows the engraver's switches and firmware, and writes
 * a changed switch back to the settings file. Expert mode turns on only after the box on the
 * protection screen is ticked.
 */
package com.torravik.cubiiobleremote;

import android.widget.CheckBox;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 17: the advanced settings. */
public class AdvancedSettingsTest extends AppTest {
    @Test
    public void switchesAreReadAndWrittenBackAndExpertModeNeedsTheTick() throws Exception {
        connect();
        ActivityController<AdvancedSettingsActivity> controller = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup();
        AdvancedSettingsActivity advanced = controller.get();
        idle(1000);
        Switch expert = advanced.findViewById(R.id.exportSwitch);
        Switch alarmOff = advanced.findViewById(R.id.alarmSwitch);
        Switch continuous = advanced.findViewById(R.id.continuousPreviewSwitch);
        assertFalse(expert.isChecked());
        // The alarm switch is checked when the alarm is off, so unchecked means the engraver's
        // alarm sounds.
        assertFalse("the engraver's alarm is on", alarmOff.isChecked());
        assertFalse(continuous.isChecked());
        assertEquals("Cubiio 2, " + text(R.string.firmware_version) + " : v1.11c", shown(advanced, R.id.serialFirmwareText));

        continuous.setChecked(true);
        idle(500);
        assertEquals("40", read(sd, ".settings"));

        expert.setChecked(true);
        // Checking expert mode springs back at once and starts the protection screen instead.
        assertFalse(expert.isChecked());
        ProtectSettingActivity protect = open(ProtectSettingActivity.class);
        click(protect, R.id.acceptUnlockShieldBtn);
        assertEquals(text(R.string.check_box_empty), message());
        okMessage();
        ((CheckBox) protect.findViewById(R.id.acceptCheckUnlockBtn)).setChecked(true);
        click(protect, R.id.acceptUnlockShieldBtn);
        idle(200);
        assertTrue(protect.isFinishing());
        // Pausing and resuming makes the screen read the settings again. After that, expert mode
        // shows checked and the file reads 45 instead of 40.
        controller.pause().resume();
        idle(500);
        assertTrue(expert.isChecked());
        assertEquals("45", read(sd, ".settings"));

        click(advanced, R.id.adminSettingsBtn);
        assertEquals(".SettingsActivity", nextStartedName());
    }
}
