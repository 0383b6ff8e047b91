/*
 * Lets the admin register a new email address on the connected device by requesting a verification
 * mail and then opening EmailVertificationActivity. onResume reads an email header through cubiio.
 * The value "EMAILY" sets emailYFlag and triggers a read of the current admin email, and any other
 * value shows the no-registered-email text. With emailYFlag set, the send button first shows a
 * password dialog, whose OK button is enabled by a 200 ms polling loop, and compares the entry
 * with cubiio.safetyCode. Otherwise the mail is requested directly. Both paths generate a new
 * vertificationCode, build the same GET path and start the verification screen.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

import java.net.URLEncoder;
import java.security.SecureRandom;

public class AdminEmailSettingActivity extends CubiioActivity {
    /**
     * Static and reassigned on each onCreate; the send handler reads its text both for the empty
     * check and for the request URL.
     */
    public static EditText newEmail;
    /**
     * Overwritten on every path that sends a request, always in the range 1 to 999998.
     */
    public static int vertificationCode;
    private Button sendEmailBtn;
    private TextView backBtn, okPreviewBtn, currentEmail, passwordMessage;
    private EditText password;
    /**
     * Stays false until the asynchronous read in onResume returns "EMAILY". Send stays disabled
     * until that read returns.
     */
    private boolean emailYFlag = false;
    private LayoutInflater inflater;

    /**
     * Set by the OK or cancel tap to end the 200 ms polling loop in checkPasswordLength.
     */
    private boolean isClickOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_admin_email_setting);

        inflater = getLayoutInflater();


        newEmail = (EditText) findViewById(R.id.editNewEmail);
        currentEmail = (TextView) findViewById(R.id.currentEmail);

        backBtn = (TextView) findViewById(R.id.backToScanActivityFormAdminEmailBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Inflated once and reused by every dialog. Each close path calls layout.removeAllViews()
        // to detach it, because addView throws if the view still has a parent.
        final LinearLayout emailPasswordLayout = (LinearLayout) inflater.inflate(R.layout.password_layout, null);

        sendEmailBtn = (Button) findViewById(R.id.sendEmailBtn);

        sendEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a registered admin email the safety code is asked first. Without one the
                // request is sent straight away.
                if (emailYFlag) {

                    // A fresh wrapper is made per tap; only the shared emailPasswordLayout is
                    // reused.
                    final LinearLayout layout = new LinearLayout(AdminEmailSettingActivity.this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(layoutParams);

                    layout.addView(emailPasswordLayout);

                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(AdminEmailSettingActivity.this, R.style.MessageDialog);
                    // Not cancelable, so the dialog closes only through OK, cancel or the
                    // empty-email branch below.
                    alt_bld.setCancelable(false).setView(layout);

                    final AlertDialog dialog = alt_bld.create();
                    dialog.show();

                    // Looked up on the dialog after show(), once it holds the inflated layout.
                    passwordMessage = (TextView) dialog.findViewById(R.id.passwordMessage);
                    passwordMessage.setText(getResources().getString(R.string.change_email_message));

                    password = (EditText) dialog.findViewById(R.id.passwordEditText);
                    // Cleared because the reused layout still holds whatever was typed into an
                    // earlier dialog.
                    password.setText("");

                    if (!newEmail.getText().toString().equals("")) {

                        // OK and cancel get their listeners 500 ms after show; taps before that do
                        // nothing.
                        sendEmailBtn.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                okPreviewBtn = (TextView) dialog.findViewById(R.id.okPreviewBtn);

                                checkPasswordLength();

                                okPreviewBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The next 200 ms tick of checkPasswordLength sees this
                                        // flag, clears it and stops.
                                        isClickOk = true;
                                        okPreviewBtn.setTextColor(Color.parseColor("#87CEFA"));

                                        dialog.dismiss();
                                        layout.removeAllViews();

                                        // The entry must equal cubiio.safetyCode exactly. A
                                        // mismatch only shows a notice, and nothing is sent.
                                        if (password.getText().toString().equals(cubiio.safetyCode)) {
                                            // nextInt(999998) yields 0..999997, so the code falls
                                            // in 1..999998; a draw of 41 gives 42.
                                            vertificationCode = new SecureRandom().nextInt(999998) + 1;

                                            try {
                                                String URL = String.format("%s%s%s%s", "/mail/sendMail.php?code=", String.valueOf(vertificationCode), "&mode=verification&email=", URLEncoder.encode(newEmail.getText().toString(), "UTF-8"));
                                                CubiioServerConnection.requestGET(AdminEmailSettingActivity.this, URL);
                                            } catch (Exception e) {
                                                // On any exception only the stack trace is printed,
                                                // and the verification screen still opens below.
                                                e.printStackTrace();
                                            }

                                            Intent intent = new Intent();
                                            intent.setClass(AdminEmailSettingActivity.this, EmailVertificationActivity.class);
                                            startActivity(intent);

                                        } else {
                                            IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.safety_code_wrong), AdminEmailSettingActivity.this);
                                        }

                                    }
                                });

                                TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancelPreviewBtn);
                                cancelBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Cancel also sets isClickOk so the polling loop ends.
                                        isClickOk = true;
                                        dialog.dismiss();
                                        layout.removeAllViews();
                                    }
                                });
                            }
                        }, 500);

                    } else {
                        // For an empty address the dialog just shown is closed at once, and the
                        // shared layout is detached before the notice appears.
                        dialog.dismiss();
                        layout.removeAllViews();
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.empty_email), AdminEmailSettingActivity.this);
                    }


                } else {

                    // Same request and navigation as the OK path, without asking for the safety
                    // code.
                    if (!newEmail.getText().toString().equals("")) {
                        vertificationCode = new SecureRandom().nextInt(999998) + 1;

                        try {
                            String URL = String.format("%s%s%s%s", "/mail/sendMail.php?code=", String.valueOf(vertificationCode), "&mode=verification&email=", URLEncoder.encode(newEmail.getText().toString(), "UTF-8"));
                            CubiioServerConnection.requestGET(AdminEmailSettingActivity.this, URL);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent();
                        intent.setClass(AdminEmailSettingActivity.this, EmailVertificationActivity.class);
                        startActivity(intent);

                    } else {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.empty_email), AdminEmailSettingActivity.this);
                    }

                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Disabled again on every resume. The callback re-enables it whatever the header holds.
        sendEmailBtn.setEnabled(false);
        cubiio.readEmailHead(new Cubiio.OnReadEEPROMStringListener() {
            @Override
            public void onReadFinish(byte[] emailHead) {
                sendEmailBtn.setEnabled(true);
                // Decoded with the platform default charset. Only the exact text "EMAILY" matches,
                // so any extra bytes in the array make equals false.
                String emailFlag = new String(emailHead);

                if (emailFlag.equals("EMAILY")) {
                    emailYFlag = true;
                    // The admin email is read only after the header has matched.
                    checkCurrentEmail();
                } else {
                    currentEmail.setText(getResources().getString(R.string.current_email) + "\n" + getResources().getString(R.string.no_registered_email));
                }
            }
        });

    }

    /**
     * Enables OK only at exactly six characters and rechecks every 200 ms. An OK or cancel tap ends
     * the loop.
     */
    private void checkPasswordLength() {

        // Only the length is checked here; the content is compared on OK.
        if (password.getText().length() == 6) {
            okPreviewBtn.setEnabled(true);
            okPreviewBtn.setTextColor(Color.parseColor("#0076ff"));
        } else {
            okPreviewBtn.setEnabled(false);
            okPreviewBtn.setTextColor(Color.parseColor("#87CEFA"));
        }

        // This is also the one place isClickOk is reset, so a later dialog's loop does not stop on
        // its first tick.
        okPreviewBtn.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isClickOk) {
                    isClickOk = false;
                } else {
                    checkPasswordLength();
                }

            }
        }, 200);

    }

    private void checkCurrentEmail() {

        cubiio.readAdminEmail(new Cubiio.OnReadEEPROMStringListener() {
            @Override
            public void onReadFinish(byte[] currentAdminEmail) {
                // The bytes are shown as read, decoded with the default charset, under the
                // current-email label.
                String finalString = new String(currentAdminEmail);
                currentEmail.setText(getResources().getString(R.string.current_email) + "\n" + finalString);
            }
        });

    }

}
