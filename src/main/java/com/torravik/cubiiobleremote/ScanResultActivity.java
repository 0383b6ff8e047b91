/*
 * Scans for Bluetooth LE devices, lists those whose name contains "cubiio" as buttons, connects to
 * the one tapped and hands it to ChooseOperationTypeActivity. onResume disconnects any Cubiio
 * already handed on, then calls scanDevice after 300 ms. scanDevice starts ForceBLE.scan with the
 * devices list, reads that list 3300 ms later to build the buttons, and dismisses the progress
 * dialog 300 ms after that. A button click connects and starts waitForConnectingRunnable, which
 * polls once a second. On connection, checkFirmwareData queries the device and its finish listener
 * opens the next activity. selectedCubiio, progressDialog and counter are shared by the click
 * handlers and that runnable.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fpic.forceble.ForceBLE;
import com.torravik.cubiiosdk.Cubiio;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;

public class ScanResultActivity extends AppCompatActivity {
    LinearLayout scanListLayout;
    LinkedList<BluetoothDevice> devices = new LinkedList<>();
    /**
     * Static, so the list outlives a single instance of this activity; scanDevice clears it at the
     * start of each scan.
     */
    private static ArrayList<Cubiio> cubiioList = new ArrayList<>();
    private  ArrayList<BLEDevicesButton> buttonArrayList = new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mGatt;
    /**
     * Counts polling ticks for one connection attempt; it goes back to 0 on both success and
     * failure, so the next click starts from zero.
     */
    private int counter = 0;
    private ProgressDialog progressDialog;
    private Cubiio selectedCubiio = null;
    private ListButton seletedButton = null;
    private ImageView rescanBtn;
    private TextView backActivityBtn;

    private Cubiio cubiioS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on through the multi-second scan and connection waits.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scan_result);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        backActivityBtn = (TextView)findViewById(R.id.backActivityBtn);
        backActivityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backFunction();
            }
        });

        rescanBtn = (ImageView)findViewById(R.id.rescanBtn);
        rescanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanDevice();
            }
        });
        scanListLayout = (LinearLayout)findViewById(R.id.scan_list_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When this flag is set, returning to this activity closes it at once instead of scanning
        // again.
        if(IntroductionActivity.isChooseActivity){
            finish();
            return;
        }
        refreshDeviceCache();
        // The Cubiio passed on to the next screen is disconnected on return, so no device stays
        // connected when the new scan starts.
        if(ChooseOperationTypeActivity.cubiio != null){
            selectedCubiio = ChooseOperationTypeActivity.cubiio;
            selectedCubiio.disconnect();
        }
        rescanBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanDevice();
            }
        }, 300);

    }


    /**
     * Looks up BluetoothGatt's refresh method by reflection and returns its result; any exception
     * in the lookup or the call is logged and gives false.
     */
    public boolean refreshDeviceCache() {
        try {
            BluetoothGatt gatt = mGatt;
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                boolean success = (Boolean) refresh.invoke(gatt);
                if(success) {
                    Log.d("TAG", "Bluetooth refresh cache");
                }
                return success;
            }
        }
        catch (Exception e) {
            Log.e("TAG", "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * Calls removeBond by reflection; every exception is swallowed, so a failure leaves no trace.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
        }
    }


    /**
     * Timeline of one scan: the dialog is shown and the old results cleared, the scan starts,
     * matches are listed at 3300 ms, and the dialog is dismissed at about 3600 ms.
     */
    public void scanDevice(){
        progressDialog = cubiioS.showRoundProcessDialog(ScanResultActivity.this, R.layout.loading_process_dialog_anim);
        cubiioList.clear();
        // Removing the old buttons keeps a rescan from showing each device twice.
        scanListLayout.removeAllViews();
        scanListLayout.setBackgroundColor(Color.WHITE);
        ForceBLE.scan(ScanResultActivity.this, devices);
        buttonArrayList.clear();
        backActivityBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(devices.size() > 0) {
                    for (final BluetoothDevice d : devices) {
                        // The match is a case-insensitive substring, so "CUBIIO-01" is listed.
                        // Devices with a null name are skipped.
                        if(d.getName() != null && d.getName().toString().toLowerCase().contains("cubiio")) {
                            // Each match gets its own Cubiio and button, and the click handler
                            // captures that pair together with d.
                            final Cubiio cubiio = new Cubiio(ScanResultActivity.this, d);
                            cubiioList.add(cubiio);
                            final ListButton scanList = new ListButton(ScanResultActivity.this, d);
                            scanListLayout.addView(scanList);
                            scanList.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //connect to cubiio
                                    progressDialog = cubiio.showRoundProcessDialog(ScanResultActivity.this, R.layout.loading_process_dialog_anim);
                                    cubiio.connect();
                                    selectedCubiio = cubiio;
                                    seletedButton = scanList;
                                    selectedCubiio.cubiioName = d.getName().toString();
                                    // The first connection check runs 1 s after the click.
                                    scanList.postDelayed(waitForConnectingRunnable, 1000);
                                }
                            });
                        }
                    }
                }
                rescanBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This dismisses whichever dialog progressDialog holds now, which is the
                        // scan dialog unless a click has replaced it.
                        progressDialog.dismiss();
                        // This tests the Cubiio matches listed, not every scanned device.
                        if(cubiioList.size() == 0){
                            IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.no_cubiio), ScanResultActivity.this);
                        }
                    }
                },300);
            }
        },3300);
    }

    /**
     * Each tick adds one to counter. The 8th tick, about 8 s after the click, reports failure and
     * resets counter, as a connection does. isConnected is checked on ticks 1 to 7 only.
     */
    Runnable waitForConnectingRunnable = new Runnable() {
        @Override
        public void run() {
            counter++;
            if(counter > 7){
                Toast.makeText(ScanResultActivity.this, "Failed to connect Cubiio", Toast.LENGTH_SHORT).show();
                counter = 0;
                progressDialog.dismiss();
                selectedCubiio.showMessage("Notice", getResources().getString(R.string.notice_bluetooth_weak));
                return;
            }
            // Once connected, the counter is reset and the dialog closed before the firmware and
            // sensor checks begin.
            if(selectedCubiio.isConnected()){
                counter = 0;
                progressDialog.dismiss();
                checkFirmwareData();
            }
            else{
                // The runnable re-posts itself on the clicked button's view every second until it
                // connects or gives up.
                seletedButton.postDelayed(this, 1000);
            }
        }
    };
    /**
     * The connection is passed through the static field ChooseOperationTypeActivity.cubiio rather
     * than Intent extras, and onResume reads that same field back.
     */
    public void launchNextActivity(){
        Intent intent1 = new Intent();
        intent1.setClass(ScanResultActivity.this, ChooseOperationTypeActivity.class);
        ChooseOperationTypeActivity.cubiio = selectedCubiio;
        startActivity(intent1);
    }

    @Override
    public void onBackPressed() {
        backFunction();
    }

    /**
     * Starts response monitoring, then the firmware query and the sensor-threshold check. The next
     * activity opens only from the listener's onFinished callback.
     */
    private void checkFirmwareData(){
        selectedCubiio.monitorResponse();
        selectedCubiio.askFirmware();
        selectedCubiio.checkSensorThreshold();
        selectedCubiio.setCheckSensorFinishListener(new Cubiio.OnCheckSensorFinishListener() {
            @Override
            public void onFinished() {
                launchNextActivity();
            }
        });
    }

    /**
     * Both the on-screen back button and the system back key come here. It disconnects the
     * selected Cubiio and every listed one that reports connected, then finishes.
     */
    private void backFunction(){
        if(selectedCubiio != null){
            selectedCubiio.disconnect();
        }
        for(Cubiio cubiio : cubiioList){
            if(cubiio.isConnected() && cubiio != null) {
                cubiio.disconnect();
            }
        }
        finish();
    }
}
