/*
 * First page of a safety guide. Next opens the second page and finishes this one, so Back from the
 * second page cannot return here. Back is ignored, so Next is the only way to leave.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class SafetyGuideFirstActivity extends AppCompatActivity {
    private Button nextPageBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_guide_first);
        nextPageBtn=(Button) findViewById(R.id.guideFirstNextPageBtn);
        nextPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(SafetyGuideFirstActivity.this, SafetyGuideSecondActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Left empty so the guide cannot be skipped with the Back button.
     */
    @Override
    public void onBackPressed() {
    }
}
