/*
 * Requires the user to tick an acceptance box before confirming. OK with the box unticked shows a
 * notice. With the box ticked, after 100 ms the screen waits until no IntroductionActivity message
 * is showing, then sets AdvancedSettingsActivity.accept to true and closes. Cancel closes without
 * touching that flag, and back does nothing, so OK or Cancel are the only exits.
 */
package com.torravik.cubiiobleremote;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class ProtectSettingActivity extends CubiioActivity {
    private Button okBtn,cancelBtn;
    private CheckBox accept;
    /**
     * This mirrors the checkbox through its change listener, and OK reads it.
     */
    private boolean isCheck=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protect_setting);

        okBtn=(Button) findViewById(R.id.acceptUnlockShieldBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isCheck){
                    accept.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishActivity();
                        }
                    }, 100);
                }else{
                    IntroductionActivity.showNoticeMessageIntro("Notice",getResources().getString(R.string.check_box_empty),ProtectSettingActivity.this);
                }
            }
        });
        accept=(CheckBox) findViewById(R.id.acceptCheckUnlockBtn);
        accept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    isCheck=true;
                }else{
                    isCheck=false;
                }
            }
        });

        cancelBtn=(Button) findViewById(R.id.cancelUnlockShieldBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Re-posts itself every 200 ms while an IntroductionActivity message is showing. This way the
     * screen closes, and the accept flag is set, only after any open message is gone.
     */
    private void finishActivity() {
        if(IntroductionActivity.isShowingMeaasge()){
            accept.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishActivity();
                }
            },200);
        }else{
            // This is the only place this screen sets the flag. Leaving through Cancel keeps its
            // previous value.
            AdvancedSettingsActivity.accept=true;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
