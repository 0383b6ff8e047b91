/*
 * Shows a menu whose three option buttons each start a further screen on top of this one, and
 * whose back button finishes it. None of the option buttons finishes this activity, so it stays on
 * the back stack and the user comes back here when the started screen closes.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Admin settings: the unlock code, the admin email and the calibration, each on a screen of its
 * own. The calibration screens come back here when they close.
 */
public class SettingsActivity extends CubiioActivity {
    private TextView backBtn, unlockCodeBtn, adminEmailBtn, calibrationBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        backBtn = (TextView) findViewById(R.id.backToAdvancedSettingsFromSettingsBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        unlockCodeBtn = (TextView) findViewById(R.id.unlockCodeSettingBtn);
        unlockCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this, UnlockCodeSettingActivity.class));
            }
        });

        adminEmailBtn = (TextView) findViewById(R.id.adminEmailSettingBtn);
        adminEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this, AdminEmailSettingActivity.class));
            }
        });

        // Calibration opens on the indicator laser screen, the first step of a chain that goes on
        // to homing and manual centring before ending back on this screen.
        calibrationBtn = (TextView) findViewById(R.id.calibrationBtn);
        calibrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this, IndicaterLaserActivity.class));
            }
        });
    }
}
