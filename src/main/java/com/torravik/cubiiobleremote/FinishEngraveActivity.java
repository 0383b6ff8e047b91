/*
 * Shows the summary screen after an engraving run ends or is stopped, filling its labels, picture
 * and elapsed time from the launching intent's extras. Once the screen is built, onCreate calls
 * cubiio.finishEngCheckRemoteState and then checkStateAndShowMessage. That method polls every 100
 * ms until cubiio.engraveFinishCheck is false, then shows at most one error dialog chosen from the
 * remote state string. Both buttons close the screen, and the home button also raises static
 * finish flags on three earlier activities.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FinishEngraveActivity extends CubiioActivity {

    private TextView chooseFileNameFinishEng, powerFinish, speedFinish, timeShowFinish, laserStateText;
    private String timerMins, timerSecs;
    private Button engraveAgain, backToHome;
    private ImageView imageShow;
    private boolean stopBoolean;
    private Bitmap showBmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_engrave);
        Intent intent = getIntent();

        chooseFileNameFinishEng = (TextView) findViewById(R.id.chooseFileNameEngFinish);
        chooseFileNameFinishEng.setText(intent.getStringExtra("fileName"));
        powerFinish = (TextView) findViewById(R.id.powerEngFinishText);
        powerFinish.setText(intent.getStringExtra("power"));
        speedFinish = (TextView) findViewById(R.id.speedEngFinishText);
        speedFinish.setText(intent.getStringExtra("speed"));
        timerMins = intent.getStringExtra("mins");
        timerSecs = intent.getStringExtra("secs");
        imageShow = (ImageView) findViewById(R.id.imageShowPrepareFini);
        showBmp = intent.getExtras().getParcelable("photo");
        // A "photo" bitmap extra is shown at the sizes given by the "height" and "width" extras,
        // and a missing size extra reads as 0. Without a photo, the generic file drawable is
        // shown.
        if(showBmp != null){
            int height = intent.getIntExtra("height",0);
            int width = intent.getIntExtra("width",0);
            imageShow.setImageBitmap(showBmp);
            imageShow.getLayoutParams().height=height;
            imageShow.getLayoutParams().width=width;
        }
        else{
            imageShow.setImageResource(R.drawable.file);
        }
        // The "stop" extra picks the status line: true means the run was stopped, and an absent or
        // false extra means it finished.
        stopBoolean = intent.getBooleanExtra("stop", false);
        System.out.println("finish---" + stopBoolean);
        laserStateText = (TextView) findViewById(R.id.laserStateText);
        if (stopBoolean) {
            laserStateText.setText(R.string.stop_engrave_show);
        } else {
            laserStateText.setText(R.string.finish_engrave);
        }
        timeShowFinish = (TextView) findViewById(R.id.timeShowFinish);
        // For mins "3" and secs "20" this reads 3, the minutes label, 20, then the seconds label,
        // with no spaces added here.
        timeShowFinish.setText(timerMins + getResources().getString(R.string.mins) + timerSecs + getResources().getString(R.string.secs));

        engraveAgain = (Button) findViewById(R.id.engraveAgain);
        engraveAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backToHome = (Button) findViewById(R.id.backToHome);
        backToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises static flags on the preparation, preview and file list activities before
                // closing, while engraveAgain leaves them as they are.
                PrepareToEngraveActivity.finishPrepareEngActivity = true;
                PrepareToPreviewActivity.finishPreparePreviewActivity = true;
                FileListActivity.finishFileListActivity = true;
                finish();
            }
        });

        // checkStateAndShowMessage reads cubiio.engraveFinishCheck at once, so it must run after
        // this call.
        cubiio.finishEngCheckRemoteState();
        checkStateAndShowMessage();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Left empty, so the back key does nothing and the screen closes only through its two buttons.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Re-posts itself on backToHome every 100 ms while cubiio.engraveFinishCheck stays true, which
     * keeps the UI thread free. Once the flag is false, the remote state is read and checked a
     * single time.
     */
    private void checkStateAndShowMessage() {
        if (cubiio.engraveFinishCheck) {
            backToHome.postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.out.println("wait for check state.");
                    checkStateAndShowMessage();
                }
            }, 100);
        } else {
            String tempState = cubiio.getRemoteState();
            // pad the state with leading zeros to 16 characters
            if (tempState.length() != 16) {
                String padded = tempState;
                // Prepends zeros until the length reaches 16, so "100000" gets ten leading zeros.
                // A string of 16 or more characters is left as it is.
                for (int i = 0; (tempState.length() + i) < 16; i++) {
                    padded = "0" + padded;
                }
                tempState = padded;
            }
            String Fps;
            // Reversing puts the rightmost character at index 0, so charAt(n) is the n-th
            // character counted from the right. The padded "0000000000100000" reverses to a string
            // with '1' at index 5.
            Fps = new StringBuilder(tempState).reverse().toString();
            // bits 5 to 11 of the reversed state flag the error conditions
            char bit5 = Fps.charAt(5);
            char bit6 = Fps.charAt(6);
            char bit7 = Fps.charAt(7);
            char bit8 = Fps.charAt(8);
            char bit9 = Fps.charAt(9);
            char bit10 = Fps.charAt(10);
            char bit11 = Fps.charAt(11);
            // Only the first '1' in the order 5 to 11 gets a dialog, and the labels do not follow
            // index order: index 9 shows Error1 and index 5 shows Error6. With no '1' at any of
            // these indexes, no dialog appears.
            if (bit5 == '1') {
                IntroductionActivity.showMessageIntro("Error6", getResources().getString(R.string.error6), FinishEngraveActivity.this);
            } else if (bit6 == '1') {
                IntroductionActivity.showMessageIntro("Error3", getResources().getString(R.string.error3), FinishEngraveActivity.this);
            } else if (bit7 == '1') {
                IntroductionActivity.showMessageIntro("Error4", getResources().getString(R.string.error4), FinishEngraveActivity.this);
            } else if (bit8 == '1') {
                IntroductionActivity.showMessageIntro("Error5", getResources().getString(R.string.error5), FinishEngraveActivity.this);
            } else if (bit9 == '1') {
                IntroductionActivity.showMessageIntro("Error1", getResources().getString(R.string.error1), FinishEngraveActivity.this);
            } else if (bit10 == '1') {
                IntroductionActivity.showMessageIntro("Error2", getResources().getString(R.string.error2), FinishEngraveActivity.this);
            } else if (bit11 == '1') {
                IntroductionActivity.showMessageIntro("Error7", getResources().getString(R.string.error7), FinishEngraveActivity.this);
            }
            System.out.println("check state over.");
        }
    }
}
