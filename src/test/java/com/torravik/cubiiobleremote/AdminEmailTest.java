/*
 * Checks the admin email flow against the host's SD folder and mailbox. Without an unlock code,
 * sending a new address mails a verification code, and only the exact code stores the address in
 * the engraver's EEPROM. With an unlock code set, the screen shows the registered address and asks
 * for the safety code before any mail goes out.
 */
package com.torravik.cubiiobleremote;

import android.app.Dialog;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 7: registering the admin email. */
public class AdminEmailTest extends AppTest {
    @Test
    public void theMailedCodeSavesTheEmailInTheEeprom() throws Exception {
        connect();
        AdminEmailSettingActivity setting = Robolectric.buildActivity(AdminEmailSettingActivity.class).setup().get();
        idle(500);
        // A fresh EEPROM holds no address, so the current-email label ends with the no-registered
        // text.
        assertTrue(shown(setting, R.id.currentEmail).endsWith(text(R.string.no_registered_email)));
        click(setting, R.id.sendEmailBtn);
        assertEquals(text(R.string.empty_email), message());
        okMessage();

        type(setting, R.id.editNewEmail, "jo+laser@example.com");
        click(setting, R.id.sendEmailBtn);
        String mail = read(mailbox, "jo+laser@example.com");
        assertTrue(mail, mail.startsWith("mode=verification code="));
        // The code is everything after the fixed prefix; trim drops any line end so the verify
        // step gets the bare code.
        String code = mail.trim().substring("mode=verification code=".length());

        // open() takes the intent the setting screen started; appending a digit makes the code
        // wrong.
        EmailVertificationActivity wrong = open(EmailVertificationActivity.class);
        type(wrong, R.id.verificationCodeText, code + "0");
        click(wrong, R.id.verifyBtn);
        assertEquals(text(R.string.safety_code_wrong), message());

        okMessage();
        // Built from no intent, since open() already consumed the started one.
        EmailVertificationActivity right = Robolectric.buildActivity(EmailVertificationActivity.class).setup().get();
        type(right, R.id.verificationCodeText, code);
        click(right, R.id.verifyBtn);
        idle(8000);
        assertEquals(text(R.string.email_is_registered), message());
        // The address record starts at byte 500: the six-byte marker, then a length byte at 506
        // (20 for this 20-character address), then the address bytes from 507 up to 527.
        byte[] eeprom = Files.readAllBytes(new File(sd, ".eeprom").toPath());
        assertEquals("EMAILY", new String(eeprom, 500, 6));
        assertEquals(20, eeprom[506]);
        assertArrayEquals("jo+laser@example.com".getBytes(), Arrays.copyOfRange(eeprom, 507, 527));
    }

    @Test
    public void aRegisteredEmailIsShownAndTheSafetyCodeComesFirst() throws Exception {
        Files.write(new File(sd, ".unlock").toPath(), "123456".getBytes());
        Cubiio cubiio = connect();
        cubiio.saveAdminEmail("old@example.com");
        Robolectric.buildActivity(ChooseOperationTypeActivity.class).setup();
        idle(2000);
        AdminEmailSettingActivity setting = Robolectric.buildActivity(AdminEmailSettingActivity.class).setup().get();
        // Send stays disabled until the stored address has been read back; 500 ms later it is
        // enabled and the old address is shown.
        assertFalse("send waits for the email head", setting.findViewById(R.id.sendEmailBtn).isEnabled());
        idle(500);
        assertTrue(setting.findViewById(R.id.sendEmailBtn).isEnabled());
        assertTrue(shown(setting, R.id.currentEmail).endsWith("old@example.com"));

        click(setting, R.id.sendEmailBtn);
        assertEquals(text(R.string.empty_email), message());
        okMessage();
        for (Dialog left : ShadowDialog.getShownDialogs()) {
            assertFalse("no code dialog is left open", left.isShowing());
        }
        type(setting, R.id.editNewEmail, "new+laser@example.com");
        // The wrong code comes first and must show the refusal and leave the mailbox empty. Only
        // the second code, matching the unlock file, sends the mail.
        for (String code : new String[]{"000000", "123456"}) {
            click(setting, R.id.sendEmailBtn);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(text(R.string.change_email_message), ((TextView) dialog.findViewById(R.id.passwordMessage)).getText().toString());
            ((TextView) dialog.findViewById(R.id.passwordEditText)).setText(code);
            // OK is pressed only after 600 ms, the same wait the shared enterCode helper uses
            // before the button is enabled.
            idle(600);
            dialog.findViewById(R.id.okPreviewBtn).performClick();
            idle(300);
            if (code.equals("000000")) {
                assertEquals(text(R.string.safety_code_wrong), message());
                assertFalse(new File(mailbox, "new+laser@example.com").exists());
                okMessage();
            }
        }
        assertTrue(read(mailbox, "new+laser@example.com").startsWith("mode=verification code="));
        assertEquals(".EmailVertificationActivity", nextStartedName());
    }
}
