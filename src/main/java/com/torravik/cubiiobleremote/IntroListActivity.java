/*
 * Menu screen with links to the safety caution screen and the disclaimer screen. Each link starts
 * its screen and finishes this one, so this list is gone from the back stack. Going back from the
 * opened screen therefore returns to whatever screen started the list.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class IntroListActivity extends AppCompatActivity {
    private TextView safetyIntroBtn,backBtn,agreementBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_list);
        safetyIntroBtn = (TextView)findViewById(R.id.safetyIntroBtn);
        safetyIntroBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(IntroListActivity.this,CautionActivity.class);
                startActivity(intent);
                finish();
            }
        });

        agreementBtn = (TextView)findViewById(R.id.agreementBtn);
        agreementBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(IntroListActivity.this, DisclaimerActivity.class);
                startActivity(intent);
                finish();
            }
        });

        backBtn = (TextView)findViewById(R.id.backIntroFormIntroListBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Just closes the list, returning to the screen that opened it.
                finish();
            }
        });
    }

}
