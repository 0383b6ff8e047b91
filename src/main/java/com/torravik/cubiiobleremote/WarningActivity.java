/*
 * Shows the warning layout, whose single button opens CautionEyeActivity and finishes this screen
 * so it does not stay on the back stack; back presses are swallowed, leaving that button as the
 * way forward.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class WarningActivity extends AppCompatActivity {
    private Button nextPage; // View

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_warning);

        nextPage = (Button)findViewById(R.id.warningNextPageBtn);
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(WarningActivity.this, CautionEyeActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }


    // Back press is ignored.
    @Override
    public void onBackPressed() {

    }
}
