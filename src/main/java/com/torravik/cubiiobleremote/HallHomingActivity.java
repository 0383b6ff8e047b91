/*
 * Screen that starts hall homing on the device and waits for it to finish, while watching for an
 * error that sends the user to the indicator-laser screen. Pressing the homing button calls
 * startHallHoming. It then shows a notice message when the firmware string holds "v1.10", or a
 * spinner otherwise. canToNextStep polls every 250 ms until the state is "IDLE" and no intro
 * message is open, then dismisses the spinner. Separately, checkError starts in onCreate and
 * re-posts itself on the homing button until the screen finishes or leaves for
 * IndicaterLaserActivity. Next opens ManualCenterActivity and closes this screen.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

public class HallHomingActivity extends CubiioActivity {
    /**
     * Set only on the non-notice path, so it stays null until that path has run once;
     * canToNextStep checks for null before dismissing it.
     */
    private ProgressDialog circleProgress;
    private TextView backBtn, nextBtn;
    private Button homing;
    private String fwName = "";
    private int delayTime = 500;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hall_homing);
        backBtn = (TextView) findViewById(R.id.backToSettingActivityFormHallBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Abort is sent first. After 300 ms the screen closes only if cubiio shows no
                // dialog, so an open dialog keeps the user here.
                cubiio.abortCurrentWork();
                backBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!cubiio.isShowingDialog()){
                            finish();
                        }
                    }
                }, 300);
            }
        });


        homing = (Button) findViewById(R.id.moveToCenterBtn);
        homing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cubiio.startHallHoming();
                // Plain substring match on the string returned by checkFW, so any version text
                // containing it takes the notice path.
                if(checkFW().contains("v1.10")){    //v1.10 solution
                    IntroductionActivity.showNoticeMessageIntro("Notice",HallHomingActivity.this.getResources().getString(R.string.home_check),HallHomingActivity.this);

                }else
                    circleProgress = Cubiio.showRoundProcessDialog(HallHomingActivity.this, R.layout.loading_process_dialog_anim);

                // The wait loop starts 200 ms after the homing command.
                homing.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canToNextStep();
                    }
                }, 200);
            }
        });

        nextBtn = (TextView) findViewById(R.id.nextToManualCenterBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(HallHomingActivity.this, ManualCenterActivity.class);
                startActivity(intent);
                finish();
            }
        });
        checkError();
    }

    /**
     * Both conditions must hold in the same check. On the notice path it keeps waiting until OK
     * clears the shared message, and only then is a spinner, if one was set, dismissed.
     */
    private void canToNextStep() {
        if (cubiio.getState().equals("IDLE")
                && !IntroductionActivity.isShowingMeaasge()) {
            if(circleProgress!=null){
                circleProgress.dismiss();
            }
        } else {
            homing.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canToNextStep();
                }
            }, 250);
        }
    }

    private String  checkFW(){
        fwName=cubiio.firmwareVer;
        System.out.println(fwName);
        return fwName;
    }

    /**
     * Error watcher. It first fires after delayTime (500 ms) and re-arms itself on every check.
     * Once a dialog has been seen it switches to 150 ms for good. It stops once the screen closes.
     */
    private void checkError() {
        homing.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Leaves this screen when the shield error is flagged or the password check has
                // not passed.
                if (cubiio.isNoShieldError || !cubiio.passwordBoolean) {
                    if (cubiio.isShowingDialog()){
                        delayTime = 150;
                        checkError();
                    }else{
                        // Cleared before leaving, so the next instance of this screen does not
                        // read the same flag and leave again at once.
                        cubiio.isNoShieldError = false;
                        cubiio.abortCurrentWork();
                        Intent intent = new Intent();
                        intent.setClass(HallHomingActivity.this, IndicaterLaserActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else{
                    checkError();
                }
            }
        }, delayTime);
    }

    /**
     * Unlike the back control, this aborts and closes at once, with no wait and no dialog check.
     */
    @Override
    public void onBackPressed() {
        cubiio.abortCurrentWork();
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

}
