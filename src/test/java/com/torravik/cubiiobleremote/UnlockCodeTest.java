/*
 * Sets, changes and recovers the unlock code against HC08, whose .unlock file holds the code.
 * openScreen closes the introduction shown on each opening and waits. enter fills the three fields
 * and presses OK. Each test then reads the message shown and the file on the card.
 */
package com.torravik.cubiiobleremote;

import android.view.View;

import com.torravik.cubiiosdk.Cubiio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: setting and changing the unlock code. */
public class UnlockCodeTest extends AppTest {
    private UnlockCodeSettingActivity openScreen() {
        UnlockCodeSettingActivity screen = Robolectric.buildActivity(UnlockCodeSettingActivity.class).setup().get();
        // Every opening first shows the introduction, which must be closed before the fields can
        // be used.
        assertEquals(text(R.string.set_code_introduction), message());
        okMessage();
        idle(1100);
        return screen;
    }

    private void enter(UnlockCodeSettingActivity screen, String current, String code, String again) {
        type(screen, R.id.currentPasswordText, current);
        type(screen, R.id.newPasswordText, code);
        type(screen, R.id.newPasswordAgainText, again);
        click(screen, R.id.unlockOkBtn);
        idle(1100);
    }

    @Test
    public void setsTheFirstCodeAndThenChangesIt() throws Exception {
        connect();
        UnlockCodeSettingActivity first = openScreen();
        // With no .unlock, HC08 answers USERPW with N/A, and the screen hides the current-code
        // row.
        assertEquals(View.GONE, first.findViewById(R.id.currentLayout).getVisibility());
        enter(first, "", "12345", "12345");
        // Five digits are refused. The next try with six digits is stored as the first code,
        // because HC08 accepts _SPW= with six characters when no code exists yet.
        assertEquals(text(R.string.new_password_format_invalid), message());
        okMessage();
        enter(first, "", "123456", "123456");
        assertEquals(text(R.string.set_password_successful), message());
        assertEquals("123456", read(sd, ".unlock"));
        okMessage();
        idle(300);
        // After OK and a short wait, the screen closes itself.
        assertTrue(first.isFinishing());

        UnlockCodeSettingActivity change = openScreen();
        assertEquals(View.VISIBLE, change.findViewById(R.id.currentLayout).getVisibility());
        // Only the repeat field gets a value, so it differs from the empty new code and the
        // mismatch message is shown.
        type(change, R.id.newPasswordAgainText, "654320");
        click(change, R.id.unlockOkBtn);
        assertEquals(text(R.string.different_new_password), message());
        // OK sends a reset, and its reply is still on the way when the code goes out.
        ShadowDialog.getLatestDialog().findViewById(R.id.messageOkBtn).performClick();
        // For a change, HC08 wants the current code followed by the new one, 123456654321, and it
        // keeps the last six characters.
        enter(change, "123456", "654321", "654321");
        assertEquals(text(R.string.set_password_successful), message());
        assertEquals("654321", read(sd, ".unlock"));
    }

    @Test
    public void refusesAMismatchAWrongLengthAndAWrongCurrentCode() throws Exception {
        Files.write(new File(sd, ".unlock").toPath(), "123456".getBytes());
        connect();
        UnlockCodeSettingActivity screen = openScreen();
        enter(screen, "123456", "111111", "222222");
        assertEquals(text(R.string.different_new_password), message());
        okMessage();
        enter(screen, "12345", "111111", "111111");
        assertEquals(text(R.string.password_format_invalid), message());
        okMessage();
        enter(screen, "000000", "111111", "111111");
        // A current code of five digits gives the format message, and a wrong code of six digits
        // gives the incorrect-code message. In both cases the stored code stays 123456.
        assertEquals(text(R.string.unlock_code_incorrect), message());
        assertEquals("123456", read(sd, ".unlock"));
    }

    @Test
    public void forgotMailsTheSafetyCodeToTheAdminEmail() throws Exception {
        Files.write(new File(sd, ".unlock").toPath(), "123456".getBytes());
        Cubiio cubiio = connect();
        cubiio.saveAdminEmail("boss@example.com");
        idle(1000);
        UnlockCodeSettingActivity screen = openScreen();
        click(screen, R.id.forgetPasswordBtn);
        idle(500);
        assertEquals(text(R.string.send_code_to_mail) + "boss@example.com", message());
        // The recovery mail is read back from the mailbox under the admin address, and its text
        // carries the stored code.
        assertEquals("mode=recover code=123456\n", read(mailbox, "boss@example.com"));
    }
}
