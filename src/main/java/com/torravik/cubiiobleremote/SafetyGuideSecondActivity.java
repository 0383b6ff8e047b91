/*
 * Second safety-guide page. Next opens DisclaimerActivity and finishes this page, so it is removed
 * from the back stack. Back is ignored, so Next is the only way forward.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class SafetyGuideSecondActivity extends AppCompatActivity {
    private Button nextPage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safity_guide_second);
        nextPage=(Button) findViewById(R.id.guideSecondNextPageBtn);
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(SafetyGuideSecondActivity.this, DisclaimerActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
    }
}
