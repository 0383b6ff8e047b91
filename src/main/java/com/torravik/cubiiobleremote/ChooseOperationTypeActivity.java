/*
 * Offers the menu of operation screens and, on each resume, runs a chain of device checks behind a
 * loading dialog. onResume sends "USERPW" and a second later reads whether this is a first user,
 * who goes to unlock-code setup; otherwise checkCurrentSetting polls every 100 ms until the device
 * is IDLE with its advanced setting read, handing off at most once to checkStateAndShowMessage to
 * report an error bit. When polling ends, checkAdministratorSetting reads the email header and may
 * open admin email setup. The pending round is posted on chooseFileBtn and kept in checkRound so
 * onPause can cancel it.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

import java.util.Arrays;

public class ChooseOperationTypeActivity extends CubiioActivity {
    /**
     * The loading dialog shared by onResume, the check loop and the exit paths. dismiss does not
     * clear the field, so once onResume has assigned it, checkCurrentSetting does not create
     * another.
     */
    private ProgressDialog progressDialog;
    private boolean fistUser = false;
    /**
     * Number of polling rounds in the current checkCurrentSetting loop. The advanced-setting
     * request is sent only when it is 0, and it is reset to 0 when the device is found idle and
     * on pause.
     */
    private int checkInt = 0;
    /**
     * Set once checkStateAndShowMessage has run, so the remote-state check and its message happen
     * at most once per resume and later non-idle rounds only keep polling.
     */
    private boolean isCheckError = false;
    /**
     * The pending round of the checks that onResume starts. onPause removes it.
     */
    private Runnable checkRound;

    private TextView backToScanActivity, chooseFileBtn, choosePhotoBtn, chooseSketchBtn;
    private ImageView advenceSettingBtn, chooseFileImgBtn, choosePhotoImgBtn, chooseSketchImgBtn, chooseSmartImgBtn;


    @Override
    public void onBackPressed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        IntroductionActivity.isChooseActivity = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCheckError = false;
        setContentView(R.layout.activity_choose_operation_type);
        backToScanActivity = (TextView) findViewById(R.id.backToScanActivityFormChooseBtn);
        backToScanActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntroductionActivity.isChooseActivity = false;
                finish();
            }
        });
        advenceSettingBtn = (ImageView) findViewById(R.id.advenceSettingBtn);
        advenceSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ChooseOperationTypeActivity.this, AdvancedSettingsActivity.class);
                IntroductionActivity.isChooseActivity = false;
                startActivity(intent);
            }
        });
        chooseFileBtn = (TextView) findViewById(R.id.chooseFileBtn);
        chooseFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ChooseOperationTypeActivity.this, FileListActivity.class);
                IntroductionActivity.isChooseActivity = false;
                startActivity(intent);
            }
        });
        choosePhotoBtn = (TextView) findViewById(R.id.choosePhotoBtn);
        choosePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ChooseOperationTypeActivity.this, PhotoEditAvtivity.class);
                IntroductionActivity.isChooseActivity = false;
                startActivity(intent);

            }
        });
        chooseSketchBtn = (TextView) findViewById(R.id.chooseSketchBtn);
        chooseSketchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ChooseOperationTypeActivity.this, SketchActivity.class);
                IntroductionActivity.isChooseActivity = false;
                startActivity(intent);
            }
        });

        // Each image button opens the same screen as its text button, and every click handler
        // clears IntroductionActivity.isChooseActivity before leaving.
        chooseFileImgBtn = (ImageView) findViewById(R.id.chooseFileImg);
        chooseFileImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ChooseOperationTypeActivity.this, FileListActivity.class);
                IntroductionActivity.isChooseActivity = false;
                startActivity(intent);
            }
        });
        choosePhotoImgBtn = (ImageView) findViewById(R.id.choosePhotoImg);
        choosePhotoImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ChooseOperationTypeActivity.this, PhotoEditAvtivity.class);
                IntroductionActivity.isChooseActivity = false;
                startActivity(intent);
            }
        });
        chooseSketchImgBtn = (ImageView) findViewById(R.id.sketchImg);
        chooseSketchImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ChooseOperationTypeActivity.this, SketchActivity.class);
                IntroductionActivity.isChooseActivity = false;
                startActivity(intent);
            }
        });
        chooseSmartImgBtn = (ImageView)findViewById(R.id.samrtImg);
        chooseSmartImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ChooseOperationTypeActivity.this, SamrtEngraveActivity.class);
                IntroductionActivity.isChooseActivity = false;
                startActivity(intent);
            }
        });


        // When the device reports it is already working, the screen jumps straight to
        // EngraveActivity with the fixed extras fileName "Unknow" and power and speed "---".
        cubiio.setUnexpectedRemoteWorkingStateListener(new Cubiio.UnexpectedRemoteWorkingStateListener() {
            @Override
            public void onDetected() {
                Intent intent = new Intent();
                intent.setClass(ChooseOperationTypeActivity.this, EngraveActivity.class);
                intent.putExtra("fileName", "Unknow");
                intent.putExtra("power", "---");
                intent.putExtra("speed", "---");
                IntroductionActivity.isChooseActivity = false;
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The checks stop here with their loading dialog, and onResume starts them again from
        // the first round.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Each round posts the next, so at most one check round is pending here; the wait posted
        // by firstAdminSetting is not kept in checkRound and is not removed.
        chooseFileBtn.removeCallbacks(checkRound);
        checkInt = 0;
    }

    @Override
    protected void onResume() {
        // super.onResume registers this screen as top activity and, if the device is disconnected,
        // starts the hardware screen and finishes this one; the steps below still run in that
        // case.
        super.onResume();
        isCheckError = false;
        IntroductionActivity.isChooseActivity = true;
        cubiio.sendCommand("USERPW");
        progressDialog = Cubiio.showRoundProcessDialog(ChooseOperationTypeActivity.this, R.layout.loading_process_dialog_anim);
        // The first round reads isFirstUser one second after "USERPW" is sent.
        chooseFileBtn.postDelayed(checkRound = new Runnable() {
            @Override
            public void run() {
                fistUser = cubiio.isFirstUser();
                firstTimeSetting(fistUser);
            }
        }, 1000);

    }

    private void checkAdministratorSetting() {
        // Any content other than the bytes of "EMAILY", including a null or shorter array, counts
        // as not set, so the notice appears and firstAdminSetting waits for it to close.
        cubiio.readEmailHead(new Cubiio.OnReadEEPROMStringListener() {
            @Override
            public void onReadFinish(byte[] content) {
                if (!Arrays.equals("EMAILY".getBytes(), content)) {
                    IntroductionActivity.showNoticeMessageIntro("Notice", ChooseOperationTypeActivity.this.getResources().getString(R.string.first_admin_email_setting), ChooseOperationTypeActivity.this);
                    firstAdminSetting();
                }

            }
        });
    }

    private void firstTimeSetting(boolean isFirstTime) {
        // Since the field keeps the dismissed dialog, the check loop that follows shows no new
        // one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (isFirstTime) {
            Intent intent = new Intent();
            intent.setClass(ChooseOperationTypeActivity.this, UnlockCodeSettingActivity.class);
            IntroductionActivity.isChooseActivity = false;
            startActivity(intent);

        } else {
            // checkInt is 0 here, so the loop's first round also requests the advanced setting.
            cubiio.checkRemoteState();
            checkCurrentSetting();
        }
    }

    private void firstAdminSetting() {
        // Re-posts itself every 300 ms while an IntroductionActivity message is showing, so the
        // admin email screen opens only after the notice is closed.
        backToScanActivity.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (IntroductionActivity.isShowingMeaasge()) {
                    firstAdminSetting();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(ChooseOperationTypeActivity.this, AdminEmailSettingActivity.class);
                    IntroductionActivity.isChooseActivity = false;
                    startActivity(intent);
                }
            }
        }, 300);

    }

    /**
     * Each call counts a round and checks 100 ms later; a non-idle round either hands off to
     * checkStateAndShowMessage, when no state check has run this resume and the sensor threshold
     * check is not busy, or calls this method again. There is no round limit: the loop ends only
     * in the idle branch or when onPause removes the pending round.
     */
    private void checkCurrentSetting() {

        if (checkInt == 0) {
            if (progressDialog == null)
                progressDialog = Cubiio.showRoundProcessDialog(ChooseOperationTypeActivity.this, R.layout.loading_process_dialog_anim);
            cubiio.checkAdvancedSetting();
        }
        checkInt++;
        chooseFileBtn.postDelayed(checkRound = new Runnable() {
            @Override
            public void run() {
                if (cubiio.getState().equals("IDLE") && cubiio.isCheckAdv) {
                    // Clearing both flags and checkInt leaves the shared cubiio ready for the next
                    // loop to request again.
                    cubiio.isCheckAdv = false;
                    cubiio.ischeckingSensorThreahold = false;
                    checkInt = 0;
                    String stateStr = cubiio.getAdvancedSetting();
                    System.out.println("Current state:" + stateStr);
                    // Character index 3 decides isGcodeBoundaryPreview: "0001" sets it and "0000"
                    // clears it. A string shorter than four characters throws
                    // StringIndexOutOfBoundsException.
                    if (stateStr.substring(3, 4).equals("1")) {
                        cubiio.isGcodeBoundaryPreview = true;
                    } else {
                        cubiio.isGcodeBoundaryPreview = false;
                    }
                    // The admin email check is reached only from here, after a completed loop.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        System.out.println("Here close dialog.");
                        checkAdministratorSetting();
                    }
                } else {
                    if (!isCheckError && !cubiio.ischeckingSensorThreahold) {
                        cubiio.finishEngCheckRemoteState();
                        checkStateAndShowMessage();
                    } else {
                        checkCurrentSetting();
                    }
                }
            }
        }, 100);
    }

    /**
     * Waits in 100 ms rounds while engraveFinishCheck is set; these rounds also go through
     * checkRound, so onPause cancels them.
     */
    private void checkStateAndShowMessage() {
        if( cubiio.engraveFinishCheck){
            chooseFileBtn.postDelayed(checkRound = new Runnable() {
                @Override
                public void run() {
                    System.out.println("wait for check state.");
                    checkStateAndShowMessage();
                }
            },100);
        }else {
            String stateBits = cubiio.getRemoteState();
            // left-pad the state bits to 16 characters
            if (stateBits.length() != 16) {
                // A string longer than 16 gives a negative addLength and is kept unchanged.
                int addLength = 16 - stateBits.length();
                for (int i = 0; i < addLength; i++) {
                    stateBits = "0" + stateBits;
                }
            }
            // Reversing makes charAt(n) read bit n counted from the right. Example: "100000" pads
            // to ten zeros plus "100000", reverses to "000001" plus ten zeros, and charAt(5) is
            // '1', the right error.
            stateBits = new StringBuilder(stateBits).reverse().toString();
            char rightError = stateBits.charAt(5);
            char leftError = stateBits.charAt(6);
            char topError = stateBits.charAt(7);
            char bottomError = stateBits.charAt(8);
            char secondTopError = stateBits.charAt(9);
            char secondBottomError = stateBits.charAt(10);
            char focusError = stateBits.charAt(11);
            // Only the first set bit in this order gets a message; with none set, nothing is
            // shown.
            if (rightError == '1') {
                IntroductionActivity.showMessageIntro("Error", ChooseOperationTypeActivity.this.getResources().getString(R.string.error6), ChooseOperationTypeActivity.this);
            } else if (leftError == '1') {
                IntroductionActivity.showMessageIntro("Error", ChooseOperationTypeActivity.this.getResources().getString(R.string.error3), ChooseOperationTypeActivity.this);
            } else if (topError == '1') {
                IntroductionActivity.showMessageIntro("Error", ChooseOperationTypeActivity.this.getResources().getString(R.string.error4), ChooseOperationTypeActivity.this);
            } else if (bottomError == '1') {
                IntroductionActivity.showMessageIntro("Error", ChooseOperationTypeActivity.this.getResources().getString(R.string.error5), ChooseOperationTypeActivity.this);
            } else if (secondTopError == '1') {
                IntroductionActivity.showMessageIntro("Error", ChooseOperationTypeActivity.this.getResources().getString(R.string.error1), ChooseOperationTypeActivity.this);
            } else if (secondBottomError == '1') {
                IntroductionActivity.showMessageIntro("Error", ChooseOperationTypeActivity.this.getResources().getString(R.string.error2), ChooseOperationTypeActivity.this);
            } else if (focusError == '1') {
                IntroductionActivity.showMessageIntro("Error", ChooseOperationTypeActivity.this.getResources().getString(R.string.error7), ChooseOperationTypeActivity.this);
            }
            // Set whether or not a message was shown; checkInt is already above 0, so
            // checkCurrentSetting sends no new advanced-setting request.
            isCheckError = true;
            checkCurrentSetting();
            System.out.println("check state over.");
        }
    }

}
