/*
 * Runs a manual centring screen on which each of four arrow buttons sends one adjustment call to
 * the shared cubiio object, and the done control ends the work. Pressing done clears warning1,
 * aborts the current work and shows a loading dialog. It then has finishActivity poll every 150 ms
 * until the device state lets the screen close, and only then dismisses the dialog and finishes.
 * isManuActivity stays true for the whole time this screen is open.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

public class ManualCenterActivity extends CubiioActivity {
    private Button upBtn, downBtn, leftBtn, rightBtn;
    private TextView doneBtn;
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_center);
        // Set while this screen is open and cleared only in finishActivity, just before finish().
        cubiio.isManuActivity = true;

        doneBtn = (TextView) findViewById(R.id.backToSettingActivityFormManuelBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before the abort, so finishActivity waits for warning1 to become true
                // again before it may close.
                cubiio.warning1 = false;
                cubiio.abortCurrentWork();
                progressDialog = Cubiio.showRoundProcessDialog(ManualCenterActivity.this, R.layout.loading_process_dialog_anim);
                finishActivity();
            }
        });

        upBtn = (Button) findViewById(R.id.upBtn);
        upBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cubiio.adjustmentD();
            }
        });

        rightBtn = (Button) findViewById(R.id.rightBtn);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cubiio.adjustmentL();
            }
        });

        leftBtn = (Button) findViewById(R.id.leftBtn);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cubiio.adjustmentR();
            }
        });
        downBtn = (Button) findViewById(R.id.downBtn);
        downBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cubiio.adjustmentU();
            }
        });

    }

    /**
     * Poll counter shared by every finishActivity call and never reset, so the limit counts from
     * the first done press.
     */
    int i = 0;
    private void finishActivity(){
        // While warning1 is false, poll again every 150 ms, up to 100 polls (about 15 s). After
        // that, keep waiting only while the cubiio dialog shows; these polls do not raise i, so a
        // dialog left open keeps the screen open.
        if (cubiio.warning1 == false && i<100) {
            System.out.println("Manual 3");
            i++;
            doneBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishActivity();
                }
            }, 150);
        } else if(cubiio.isShowingDialog()&&i<=100) {
            doneBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishActivity();
                }
            }, 150);
            System.out.println("Manual 1");
        }else {
            System.out.println("Manual 2");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            cubiio.isManuActivity = false;
            finish();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Back is ignored, so the done control is the only way out and isManuActivity is always
     * cleared.
     */
    @Override
    public void onBackPressed() {
    }
}
