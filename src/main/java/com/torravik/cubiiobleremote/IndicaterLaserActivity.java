/*
 * Screen that asks for a six-character password before turning on the indicator laser, then
 * returns to hall homing. The turn-on button builds a non-cancelable dialog around a password
 * layout that onCreate inflates once. 500 ms later it wires OK and Cancel and starts
 * checkPasswordLength, which polls the entry and toggles OK until isClickOk ends the loop. OK
 * sends the password and the indication command, closes the dialog and calls toNextStep. That
 * method polls every 200 ms until the device state is "IDLE", then opens HallHomingActivity. Back
 * aborts the current work and closes.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Indicator laser
 */

public class IndicaterLaserActivity extends CubiioActivity {
    private Button turnOnLaser;
    private TextView okPreviewBtn, backBtn;
    private EditText password;
    /**
     * Shared stop signal between the dialog buttons and the polling loop in checkPasswordLength.
     */
    private boolean isClickOk = false;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indicater_laser);

        backBtn = (TextView) findViewById(R.id.backToSettingActivityFormIndBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cubiio.abortCurrentWork();
                finish();
            }
        });

        inflater = getLayoutInflater();
        // Inflated once and reused by every dialog, so it must be detached from its wrapper before
        // the next dialog adds it again.
        final LinearLayout previewPasswordLayout = (LinearLayout) inflater
                .inflate(R.layout.password_layout, null);

        turnOnLaser = (Button) findViewById(R.id.turnOnLaserBtn);
        turnOnLaser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new wrapper on each click gives the reused layout a fresh parent.
                final LinearLayout previewLayout = new LinearLayout(IndicaterLaserActivity.this);
                previewLayout
                        .setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                previewLayout.addView(previewPasswordLayout);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        IndicaterLaserActivity.this,R.style.MessageDialog);
                // Not cancelable, so only OK or Cancel close it, and both of them stop the polling
                // loop.
                builder.setCancelable(false).setView(previewLayout);
                final AlertDialog dialog = builder.create();
                dialog.show();

                password = (EditText) dialog
                        .findViewById(R.id.passwordEditText);
                // Clears any text an earlier dialog left in the reused layout.
                password.setText("");
                // The buttons are looked up and polling starts 500 ms after the dialog is shown.
                turnOnLaser.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        okPreviewBtn = (TextView) dialog
                                .findViewById(R.id.okPreviewBtn);
                        checkPasswordLength();
                        okPreviewBtn
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        System.out.println("open indicate");
                                        isClickOk = true;
                                        // The password goes to the device before the indication
                                        // command.
                                        cubiio.enterPassword(password.getText().toString());
                                        cubiio.turnOnIndication();
                                        okPreviewBtn.setTextColor(Color.parseColor("#87CEFA"));
                                        dialog.dismiss();
                                        // Detaching here lets the next click add the same layout
                                        // to a new wrapper; adding a view that still has a parent
                                        // throws IllegalStateException.
                                        previewLayout.removeAllViews();
                                        toNextStep();
                                    }
                                });

                        TextView cancelPreviewBtn = (TextView) dialog
                                .findViewById(R.id.cancelPreviewBtn);
                        cancelPreviewBtn
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Only stops the polling and closes the dialog; no
                                        // password is sent and the screen stays open.
                                        isClickOk = true;
                                        dialog.dismiss();
                                        previewLayout.removeAllViews();
                                    }
                                });
                    }
                }, 500);
            }
        });
    }

    /**
     * Polls every 200 ms. A length of exactly 6 enables OK; 5 or 7 disables it. The loop ends only
     * after OK or Cancel sets isClickOk, which it then resets for the next dialog.
     */
    private void checkPasswordLength() {
        if (password.getText().length() == 6) {
            okPreviewBtn.setEnabled(true);
            okPreviewBtn.setTextColor(Color.parseColor("#0076ff"));
        } else {
            okPreviewBtn.setEnabled(false);
            okPreviewBtn.setTextColor(Color.parseColor("#87CEFA"));
        }
        okPreviewBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isClickOk){
                    isClickOk = false;
                }else
                    checkPasswordLength();
            }
        }, 200);
    }

    /**
     * Re-checks every 200 ms, with no limit, until the state string equals "IDLE".
     */
    private void toNextStep(){
        if(cubiio.getState().equals("IDLE")){
            Intent intent = new Intent();
            intent.setClass(IndicaterLaserActivity.this, HallHomingActivity.class);
            startActivity(intent);
            finish();
        }else{
            turnOnLaser.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toNextStep();
                }
            }, 200);
        }
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Registers this screen with cubiio each time it comes to the front.
        cubiio.setTopActivity(this);
    }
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
