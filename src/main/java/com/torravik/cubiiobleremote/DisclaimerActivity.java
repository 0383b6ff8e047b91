/*
 * Shows the disclaimer and lets the user continue only after ticking the acceptance box. isCheck
 * mirrors the box; the continue button shows a notice while it is unticked, and otherwise opens
 * StartHardwareActivity when IntroductionActivity.isFirstUse is true and finishes the screen
 * either way.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class DisclaimerActivity extends AppCompatActivity {
    private CheckBox checkBox;
    private Button nextPageBtn;
    private boolean isCheck = false;
    private AlertDialog dialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        checkBox = (CheckBox)findViewById(R.id.acceptCheckBtn);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    isCheck = true;
                }else {
                    isCheck = false;
                }
            }
        });
        nextPageBtn = (Button)findViewById(R.id.acceptContinueBtn);
        nextPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isCheck){
                    Intent intent = new Intent();
                    if (IntroductionActivity.isFirstUse()) {
                        intent.setClass(DisclaimerActivity.this, StartHardwareActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }else {
                    IntroductionActivity.showNoticeMessageIntro("Notice",DisclaimerActivity.this.getResources().getString(R.string.check_box_empty),DisclaimerActivity.this);
                }
            }
        });
    }

    /**
     * Back does nothing, so the screen closes only through continue with the box ticked.
     */
    @Override
    public void onBackPressed() {
        return;
    }
}
