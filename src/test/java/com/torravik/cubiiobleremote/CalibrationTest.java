/*
 * Walks the calibration chain opened from the admin settings. The indicator laser asks for the
 * unlock code, homing drives the engraver to centre and back to idle, and manual centring returns
 * to the settings screen that stayed below. A refused code sends the user from homing back to the
 * laser screen.
 */
package com.torravik.cubiiobleremote;

import com.torravik.cubiiosdk.Cubiio;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 18: the calibration, from the admin settings. */
public class CalibrationTest extends AppTest {
    private SettingsActivity settings;

    /**
     * With the unlock file holding 123456, the laser screen finishes and homing opens whatever
     * code is typed. The code's result shows up only later, on the homing screen.
     */
    private HallHomingActivity homingAfterCode(String code) throws Exception {
        putFile(".unlock", "123456".getBytes());
        connect();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.calibrationBtn);
        IndicaterLaserActivity laser = open(IndicaterLaserActivity.class);
        click(laser, R.id.turnOnLaserBtn);
        enterCode(code);
        idle(1000);
        assertTrue(laser.isFinishing());
        return open(HallHomingActivity.class);
    }

    @Test
    public void indicatorLaserHomingAndManualCentreReturnToTheSettings() throws Exception {
        HallHomingActivity homing = homingAfterCode("123456");
        click(homing, R.id.moveToCenterBtn);
        idle(300);
        Cubiio cubiio = CubiioActivity.cubiio;
        // Homing is reported 300 ms after the tap and has ended, back in IDLE, 6 seconds later.
        assertEquals(Cubiio.CubiioState.HALL_HOMING, cubiio.getState());
        idle(6000);
        assertEquals(Cubiio.CubiioState.IDLE, cubiio.getState());

        click(homing, R.id.nextToManualCenterBtn);
        assertTrue(homing.isFinishing());
        ManualCenterActivity manual = open(ManualCenterActivity.class);
        for (int arrow : new int[]{R.id.upBtn, R.id.downBtn, R.id.leftBtn, R.id.rightBtn}) {
            click(manual, arrow);
        }
        idle(2000);
        click(manual, R.id.backToSettingActivityFormManuelBtn);
        idle(16000);
        assertTrue(manual.isFinishing());
        assertFalse(cubiio.isManuActivity);
        assertFalse("the settings stay below", settings.isFinishing());
        // A code entered after both screens closed still brings a message, but nothing is started
        // from the closed homing screen.
        cubiio.enterPassword("000000");
        idle(500);
        okMessage();
        assertNull("the closed homing screen opens nothing", nextStartedName());
    }

    @Test
    public void aRefusedCodeLeadsBackToTheIndicatorLaser() throws Exception {
        HallHomingActivity homing = homingAfterCode("000000");
        assertEquals(text(R.string.unlock_code_incorrect), message());
        okMessage();
        idle(500);
        assertTrue(homing.isFinishing());
        assertEquals(".IndicaterLaserActivity", nextStartedName());
    }

    @Test
    public void theSettingsOpenTheUnlockCodeAndTheAdminEmail() {
        connect();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each nextStartedName call consumes the intent it reads, so the second check sees only
        // the email screen.
        click(settings, R.id.unlockCodeSettingBtn);
        assertEquals(".UnlockCodeSettingActivity", nextStartedName());
        click(settings, R.id.adminEmailSettingBtn);
        assertEquals(".AdminEmailSettingActivity", nextStartedName());
    }
}
