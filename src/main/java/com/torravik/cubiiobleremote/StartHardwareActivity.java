/*
 * Gates the move to device scanning on Bluetooth, location permission and GPS. On create it shows
 * a notice if Bluetooth is off, unsupported or has no adapter, then opens the system enable prompt
 * once that notice has closed. The next button first asks for coarse location, and once granted
 * isOpenGPS either opens ScanResultActivity or shows a message and opens location settings. Both
 * system prompts wait by reposting themselves while IntroductionActivity reports a message on
 * screen. onResume shows a disconnect warning when either IntroductionActivity flag is set.
 */
package com.torravik.cubiiobleremote;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fpic.forceble.ForceBLE;

public class StartHardwareActivity extends AppCompatActivity {

    private TextView backBtn;
    private Button nextBtn;

    /**
     * Request codes passed to startActivityForResult for the Bluetooth and location-settings
     * screens.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private int GPS_REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_hardware);

        backBtn = (TextView) findViewById(R.id.backToIntroActivityFromStartHwBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        nextBtn = (Button) findViewById(R.id.nextPageToScanResultsBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without coarse location only the request is made, and the GPS check waits for
                // another press.
                if (ContextCompat.checkSelfPermission(StartHardwareActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    // Only the request is made here, and isOpenGPS does not run until the button
                    // is pressed again.
                    ActivityCompat.requestPermissions(StartHardwareActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                } else {
                    isOpenGPS();
                }
            }
        });

        // Any one of the three conditions triggers the notice. The prompt is delayed 500 ms so the
        // notice is already showing when the first check runs.
        if (!ForceBLE.isEnabled(this) || !ForceBLE.isSupported(this) || ForceBLE.getBluetoothAdapter(this) == null) {
            IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.turn_on_the_bluetooth), this);

            Runnable goToSettingBluetooth = new Runnable() {
                @Override
                public void run() {
                    goToSettingBluetooth();
                }
            };
            nextBtn.postDelayed(goToSettingBluetooth, 500);
        }
    }

    private void goToSettingBluetooth() {
        // Reposts itself every 200 ms while the notice is visible, so the system enable prompt
        // appears only after it is closed.
        if (IntroductionActivity.isShowingMeaasge()) {
            Runnable goToSettingBluetooth = new Runnable() {
                @Override
                public void run() {
                    goToSettingBluetooth();
                }
            };
            nextBtn.postDelayed(goToSettingBluetooth, 200);
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    /**
     * 判断GPS是否开启，开启则进入扫描页面
     *
     * @return true 表示开启
     */
    private boolean isOpenGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Computed but not used in the decision; only the GPS provider opens the scan screen.
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps) {
            Intent intent = new Intent();
            intent.setClass(StartHardwareActivity.this, ScanResultActivity.class);
            startActivity(intent);
            return true;
        } else {
            IntroductionActivity.showMessageIntro("Notice", getResources().getString(R.string.open_gps_notice), this);
            openGps();
        }

        return false;
    }

    private void openGps() {

        // Same waiting loop as goToSettingBluetooth, with a 500 ms interval, before opening
        // location settings.
        if (IntroductionActivity.isShowingMeaasge()) {
            Runnable goToSettingGps = new Runnable() {
                @Override
                public void run() {
                    openGps();
                    System.out.println("openGPS");
                }
            };
            backBtn.postDelayed(goToSettingGps, 500);
        } else {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both flags are cleared before the warning is shown, so one disconnect produces one
        // warning.
        if (IntroductionActivity.isUnexpectdDisconnected || IntroductionActivity.isChooseActivity) {
            IntroductionActivity.isUnexpectdDisconnected = false;
            IntroductionActivity.isChooseActivity = false;
            IntroductionActivity.showMessageIntro("Warning -1", getResources().getString(R.string.disconnect), this);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
