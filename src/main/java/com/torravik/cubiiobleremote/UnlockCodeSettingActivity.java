/*
 * Sets or changes the six-character unlock code on the Cubiio and can request a recovery mail. On
 * start, checkPassword sends "USERPW" and, 1000 ms later, asks cubiio whether this is a first
 * user; only a returning user gets the current-code field shown. The OK button checks that both
 * new entries match and have length 6 (plus the current one for returning users). It then sends
 * current + new as one string through setPassword and reads the result 1000 ms later. The forgot
 * button reads the admin address from the device and requests a recovery mail carrying
 * cubiio.safetyCode.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

import java.net.URLEncoder;

public class UnlockCodeSettingActivity extends CubiioActivity {
    private LinearLayout currentLayout; // View
    private EditText currentPassword, newPassword, newPasswordAgin; // View
    private TextView forgetSafetyCodeBtn, unlockOkBtn, backBtn; // View
    private ProgressDialog progressDialog;
    /**
     * Filled in by checkPassword's delayed callback; until then it is false, so pressing OK before
     * that takes the returning-user branch.
     */
    private boolean fistUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unlock_code_setting);
        currentLayout = (LinearLayout) findViewById(R.id.currentLayout);
        // if change, the view isn't the first user, need old password.
        currentLayout.setVisibility(View.GONE);

        backBtn = (TextView) findViewById(R.id.backToScanActivityFormUnlBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        unlockOkBtn = (TextView) findViewById(R.id.unlockOkBtn);
        unlockOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password check!!!
                if (!newPasswordAgin.getText().toString().equals(newPassword.getText().toString())) {
                    // A mismatch is reported before any length check, so it wins even when both
                    // entries are also too short.
                    cubiio.showMessage("Notice", getResources().getString(R.string.different_new_password));
                } else {
                    if (fistUser == true) { // First set password.
                        // The hidden current-code field is still read and prefixed, so the sent
                        // string is whatever that field holds followed by the new code.
                        if (newPassword.getText().toString().length() == 6 && newPasswordAgin.getText().toString().length() == 6) {
                            String newPasswordStr = currentPassword.getText().toString() + newPassword.getText();
                            cubiio.setPassword(newPasswordStr); // Upload.

                            progressDialog = cubiio.showRoundProcessDialog(UnlockCodeSettingActivity.this, R.layout.loading_process_dialog_anim);
                            // The outcome is read once, 1000 ms after sending, from
                            // cubiio.isSetPasswordSuccessful rather than from a callback; the
                            // dialog is closed first either way.
                            backBtn.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog!=null) progressDialog.dismiss();

                                    if (cubiio.isSetPasswordSuccessful()) {
                                        cubiio.showMessage("Notice", getResources().getString(R.string.set_password_successful));
                                        // finishActivity waits for the success message to close
                                        // before finishing.
                                        finishActivity();
                                    }
                                    else
                                        cubiio.showMessage("Notice", getResources().getString(R.string.unlock_code_incorrect));
                                }
                            },1000);
                        } else {
                            // Dismisses any dialog still held from an earlier action before
                            // reporting the format error.
                            if (progressDialog!=null) progressDialog.dismiss();
                            cubiio.showMessage("Notice", getResources().getString(R.string.new_password_format_invalid));
                        }
                    } else {
                        if (currentPassword.getText().toString().length() == 6 && newPassword.getText().toString().length() == 6 && newPasswordAgin.getText().toString().length() == 6) {
                            // For a returning user with six characters in each field the string is
                            // twelve characters: the current code, then the new one.
                            String newPasswordStr = currentPassword.getText().toString() + newPassword.getText();
                            cubiio.setPassword(newPasswordStr); // Set.

                            progressDialog = cubiio.showRoundProcessDialog(UnlockCodeSettingActivity.this, R.layout.loading_process_dialog_anim);
                            backBtn.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog!=null) progressDialog.dismiss();

                                    if (cubiio.isSetPasswordSuccessful()) {
                                        cubiio.showMessage("Notice", getResources().getString(R.string.set_password_successful));
                                        finishActivity();
                                    }
                                    else {
                                        cubiio.showMessage("Notice", getResources().getString(R.string.unlock_code_incorrect));
                                    }
                                }
                            },1000);
                        } else {
                            if (progressDialog!=null) progressDialog.dismiss();
                            cubiio.showMessage("Notice", getResources().getString(R.string.password_format_invalid));
                        }
                    }
                }
            }
        });

        currentPassword = (EditText) findViewById(R.id.currentPasswordText);
        newPassword = (EditText) findViewById(R.id.newPasswordText);
        newPasswordAgin = (EditText) findViewById(R.id.newPasswordAgainText);

        // Send the safety code to the admin e-mail stored on the Cubiio.
        forgetSafetyCodeBtn = (TextView) findViewById(R.id.forgetPasswordBtn);
        forgetSafetyCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get mail from cubiio.
                progressDialog = cubiio.showRoundProcessDialog(UnlockCodeSettingActivity.this, R.layout.loading_process_dialog_anim);
                cubiio.readAdminEmail(new Cubiio.OnReadEEPROMStringListener() {
                    @Override
                    public void onReadFinish(byte[] data) {
                        // The address bytes are decoded with the platform default charset.
                        String email = new String(data);
                        String mailAdd = getResources().getString(R.string.send_code_to_mail) + email;
                        String code = cubiio.safetyCode;

                        try {
                            // The email is URL-encoded before it goes into the query string.
                            String GET_url = "/mail/sendMail.php?code=" + code + "&mode=recover&email=" + URLEncoder.encode(email, "UTF-8");
                            CubiioServerConnection.requestGET(UnlockCodeSettingActivity.this, GET_url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (progressDialog!=null) progressDialog.dismiss();
                        IntroductionActivity.showNoticeMessageIntro("Notice", mailAdd, UnlockCodeSettingActivity.this);
                    }
                });
            }
        });

        // checkPassword runs after all listeners are set; its dialog and the introduction notice
        // below are shown together.
        checkPassword();
        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.set_code_introduction), UnlockCodeSettingActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void checkPassword() {
        // To Read the password.
        cubiio.sendCommand("USERPW");
        progressDialog = cubiio.showRoundProcessDialog(UnlockCodeSettingActivity.this, R.layout.loading_process_dialog_anim);

        // Waits 1000 ms for the reply to USERPW before reading isFirstUser from cubiio.
        unlockOkBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                fistUser = cubiio.isFirstUser();
                changeViewState(fistUser);
            }
        },1000);
    }


    /**
     * The parameter shadows the field of the same name. It only ever reveals the current-code row,
     * never hides it again, and closes the dialog opened by checkPassword.
     */
    private void changeViewState(boolean fistUser) {
        if(!fistUser) {
            currentLayout.setVisibility(View.VISIBLE);
        }
        if (progressDialog!=null) {
            progressDialog.dismiss();
        }
    }


    private void finishActivity() {
        // Polls every 200 ms until no cubiio dialog is showing, so the result message stays up
        // before the screen closes.
        if (cubiio.isShowingDialog()) {
            backBtn.postDelayed(new Runnable() { //使用Handler的post方法，將要執行的內容放在Runnable的run()當中
                @Override
                public void run() {
                    finishActivity();
                }
            }, 200);
        } else {
            finish();
        }
    }


    // Back press is ignored.
    @Override
    public void onBackPressed() {

    }
}
