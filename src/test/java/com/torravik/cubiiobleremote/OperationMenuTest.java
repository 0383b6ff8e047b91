/*
 * Checks what the operation menu does after connecting, based on the files on the card. With no
 * .unlock file, the user is sent to set an unlock code. With one, the menu reads .settings and
 * asks for the admin email through a notice, and each button opens its own screen. The check waits
 * while the menu is paused and runs once on resume. An engraver that is already working while the
 * app holds it idle sends the menu straight to the engrave screen.
 */
package com.torravik.cubiiobleremote;

import android.app.Dialog;

import com.torravik.cubiiosdk.Cubiio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 5: the operation menu and its checks. */
public class OperationMenuTest extends AppTest {
    @Test
    public void aFirstUserIsSentToSetTheUnlockCode() {
        // No .unlock file is on the card, which marks a first user.
        connect();
        Robolectric.buildActivity(ChooseOperationTypeActivity.class).setup();
        idle(1500);
        assertEquals(".UnlockCodeSettingActivity", nextStartedName());
    }

    @Test
    public void laterItReadsTheSettingsAsksForTheAdminEmailAndOpensEachOperation() throws Exception {
        Files.write(new File(sd, ".unlock").toPath(), "123456".getBytes());
        // This settings content is what sets the boundary-preview flag checked below.
        Files.write(new File(sd, ".settings").toPath(), "48".getBytes());
        Cubiio cubiio = connect();
        ActivityController<ChooseOperationTypeActivity> shown = Robolectric.buildActivity(ChooseOperationTypeActivity.class).setup();
        ChooseOperationTypeActivity menu = shown.get();
        idle(2000);
        assertTrue("boundary preview read from the settings", cubiio.isGcodeBoundaryPreview);
        assertEquals(text(R.string.first_admin_email_setting), message());
        okMessage();
        idle(400);
        assertEquals(".AdminEmailSettingActivity", nextStartedName());

        // Buttons and screen names are matched by index, and the names keep the app's own
        // spelling.
        int[] buttons = {R.id.chooseFileBtn, R.id.choosePhotoBtn, R.id.chooseSketchBtn, R.id.samrtImg, R.id.advenceSettingBtn};
        String[] screens = {".FileListActivity", ".PhotoEditAvtivity", ".SketchActivity", ".SamrtEngraveActivity", ".AdvancedSettingsActivity"};
        for (int i = 0; i < buttons.length; i++) {
            click(menu, buttons[i]);
            assertEquals(screens[i], nextStartedName());
        }
        // The menu is paused and resumed, as on return from those screens, before Back is pressed.
        shown.pause().resume();
        menu.onBackPressed();
        // A new scan list built after Back must stay open, so Back leads there.
        assertFalse("back leaves the scan list open", Robolectric.buildActivity(ScanResultActivity.class).setup().get().isFinishing());
    }

    @Test
    public void aMenuLeftAtOnceChecksOnlyWhenItIsBack() throws Exception {
        Files.write(new File(sd, ".unlock").toPath(), "123456".getBytes());
        connect();
        ActivityController<ChooseOperationTypeActivity> shown = Robolectric.buildActivity(ChooseOperationTypeActivity.class).setup();
        // Paused straight after setup, as if another screen had opened at once.
        shown.pause();
        idle(2000);
        assertNull("no check runs behind another screen", message());
        shown.resume();
        idle(2000);
        assertEquals(text(R.string.first_admin_email_setting), message());
        okMessage();
        idle(400);
        assertEquals(".AdminEmailSettingActivity", nextStartedName());
        assertNull("one check, one admin email screen", nextStartedName());
        // Every dialog shown during the check, loading ones included, must be closed by now.
        for (Dialog left : ShadowDialog.getShownDialogs()) {
            assertFalse("no loading dialog is left", left.isShowing());
        }
    }

    @Test
    public void aDeviceFoundWorkingOpensTheEngraveScreen() throws Exception {
        Files.write(new File(sd, ".unlock").toPath(), "123456".getBytes());
        Cubiio cubiio = connect();
        // The password and the engrave command start a job on the engraver, so it reports itself
        // working.
        cubiio.enterPassword("123456");
        cubiio.sendCommand(Cubiio.COMMAND_ENGRAVE_BMP);
        idle(200);
        // As after a reconnect: the app thinks the engraver idle while it works.
        cubiio.changeCubiioState(Cubiio.CubiioState.IDLE);
        Robolectric.buildActivity(ChooseOperationTypeActivity.class).setup();
        idle(1500);
        assertEquals(".EngraveActivity", nextStartedName());
    }
}
