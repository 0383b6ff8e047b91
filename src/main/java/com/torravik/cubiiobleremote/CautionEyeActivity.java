/*
 * Shows the eye caution layout; its next-page button opens SafetyGuideFirstActivity and finishes
 * this activity, while the back key is overridden to do nothing.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class CautionEyeActivity extends AppCompatActivity {
    private Button nextPage;

    /**
     * Skipping the super call keeps the default back handling from closing this activity.
     */
    @Override
    public void onBackPressed() {
        //disable back button.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caution_eye);
        nextPage = (Button) findViewById(R.id.cautionEyeNextPageBtn);
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CautionEyeActivity.this,SafetyGuideFirstActivity.class);
                startActivity(intent);
                // Finishing drops this screen from the back stack once the safety guide is
                // started.
                finish();
            }
        });
    }
}
