/*
 * Collects a name for the power and speed the engrave screen passed in, and stores the three as
 * one Sample row through SampleRepo. The intent's "power" and "speed" extras only prefill the
 * fields, which stay editable. Back finishes with nothing stored. Save shows a notice and stays
 * open when the name is empty; otherwise it inserts the row and finishes.
 */
package com.torravik.cubiiobleremote;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Saves a named power and speed set through SampleRepo, for the custom page of
 * FragmentMainActivity. The engrave screen hands its current values in the extras "power" and
 * "speed".
 */
public class AddNewParameterActivity extends AppCompatActivity {
    private EditText nameText, powerText, speedText;
    private TextView backBtn, saveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_parameter);

        nameText = (EditText) findViewById(R.id.newParameterNameText);
        powerText = (EditText) findViewById(R.id.newParameterPowerText);
        PrepareToEngraveActivity.setRegion(powerText);
        speedText = (EditText) findViewById(R.id.newParameterSpeedText);
        PrepareToEngraveActivity.setRegion(speedText);
        // Without the extras, as when the screen is built with no intent, getStringExtra gives
        // null and setText leaves the field empty.
        powerText.setText(getIntent().getStringExtra("power"));
        speedText.setText(getIntent().getStringExtra("speed"));

        backBtn = (TextView) findViewById(R.id.backFromAddNewParameterBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveBtn = (TextView) findViewById(R.id.saveNewParameterBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty name is refused. Power and speed are stored as typed, with
                // no check, so either may be empty text.
                if (nameText.getText().toString().equals("")) {
                    IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.no_parameter_name), AddNewParameterActivity.this);
                    return;
                }
                // No image: the custom page shows the collection drawable for it.
                Sample sample = new Sample();
                sample.sampleName = nameText.getText().toString();
                sample.samplePower = powerText.getText().toString();
                sample.sampleSpeed = speedText.getText().toString();
                // The row is inserted before finish(), so a custom page built after this screen
                // closes already lists it.
                new SampleRepo(AddNewParameterActivity.this).insert(sample);
                finish();
            }
        });
    }
}
