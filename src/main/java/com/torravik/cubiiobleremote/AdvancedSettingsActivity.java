/*
 * Shows and edits four device options and pushes them to the device as one "_AS=" number. Every
 * switch change, and the back button, computes the same sum: 5 for expert mode, 8 for continuous,
 * 16 for boundary preview and 32 while alarmBoolean is true. So expert mode plus alarm sends
 * "_AS=37". checkCurrentState asks for the stored settings, polls every 100 ms until cubiio
 * reports "IDLE", then reads one character per option from getAdvancedSetting. Turning expert mode
 * on opens ProtectSettingActivity unless the static accept flag is true, and onResume checks that
 * flag to keep the switch on.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

public class AdvancedSettingsActivity extends CubiioActivity {
    private TextView backBtn, adminSettingsBtn, serialFirmware;
    private Switch expertModeSw, alarmSw, continuousSw, gcodeBoundaryPreviewSw;
    /**
     * Defaults until checkCurrentState overwrites them from the device: alarm true, the others
     * false.
     */
    private boolean expertModeBoolean = false, alarmBoolean = true, continuousBoolean = false, gcodeBoundaryPreviewBoolean = false;
    /**
     * Reset to false in onCreate. While it is true, checking the expert switch does not open
     * ProtectSettingActivity.
     */
    public static boolean accept;
    /**
     * Counts polling ticks of checkCurrentState. Zero means no poll is pending, so only a call at
     * zero shows the dialog and sends checkAdvancedSetting.
     */
    private int checkInt = 0;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);

        accept = false;
        backBtn = (TextView) findViewById(R.id.backToSettingsActivityBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same computation as setup(). For example, continuous and boundary preview on
                // with alarm off gives 8 + 16 = 24.
                int controlByte = 0;
                if (expertModeBoolean) {
                    controlByte += 5;
                }

                if (continuousBoolean) {
                    controlByte += 8;
                }

                if (gcodeBoundaryPreviewBoolean) {
                    controlByte += 16;
                    cubiio.isGcodeBoundaryPreview = true;
                } else {
                    cubiio.isGcodeBoundaryPreview = false;
                }

                if (alarmBoolean) {
                    controlByte += 32;
                }

                cubiio.sendCommand("_AS=" + controlByte);
                // Sent on leaving because the system back key does nothing here (onBackPressed is
                // empty).
                finish();
            }
        });

        expertModeSw = (Switch) findViewById(R.id.exportSwitch);
        expertModeSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    // Without accept the switch is flipped back off. That setChecked(false)
                    // re-enters this listener, which clears expert mode and calls setup().
                    if (!accept) {
                        Intent intent = new Intent();
                        intent.setClass(AdvancedSettingsActivity.this, ProtectSettingActivity.class);
                        startActivity(intent);
                        expertModeSw.setChecked(false);
                    }

                } else {
                    expertModeBoolean = false;
                    // Cleared so a later turn-on goes through ProtectSettingActivity again.
                    accept = false;
                    setup();
                }
            }
        });

        alarmSw = (Switch) findViewById(R.id.alarmSwitch);
        alarmSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Inverted: a checked switch means alarmBoolean is false, so the 32 is added only
                // while the switch is off.
                if (isChecked) {
                    alarmBoolean = false;
                } else {
                    alarmBoolean = true;
                }
                setup();
            }
        });

        continuousSw = (Switch) findViewById(R.id.continuousPreviewSwitch);
        continuousSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    continuousBoolean = true;
                } else {
                    continuousBoolean = false;
                }
                setup();
            }
        });

        gcodeBoundaryPreviewSw = (Switch) findViewById(R.id.gcodeBoundaryPreviewSwitch);
        gcodeBoundaryPreviewSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    gcodeBoundaryPreviewBoolean = true;
                } else {
                    gcodeBoundaryPreviewBoolean = false;
                }
                setup();
            }
        });

        adminSettingsBtn = (TextView) findViewById(R.id.adminSettingsBtn);
        adminSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AdvancedSettingsActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        serialFirmware = (TextView) findViewById(R.id.serialFirmwareText);

        // When Cubiio.firmwareVer is empty, askFirmware is sent and checkFW starts polling after
        // 300 ms; otherwise the stored value is shown at once.
        if (Cubiio.firmwareVer.equals("")) {

            cubiio.askFirmware();

            serialFirmware.postDelayed(new Runnable() {
                @Override
                public void run() {

                    checkFW();
                }
            }, 300);


        } else {
            String firm = Cubiio.firmwareVer;
            serialFirmware.setText(cubiio.cubiioName + ", " + getResources().getString(R.string.firmware_version) + " : " + firm);
        }

        // onResume normally calls this again right after. That call sees checkInt above zero,
        // skips the dialog and the request, and only adds another poll.
        checkCurrentState();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The switch is set before accept is cleared, so its listener sees accept and does not
        // reopen ProtectSettingActivity. setup() then sends with expert mode on.
        if (accept) {
            expertModeSw.setChecked(true);
            expertModeBoolean = true;
            accept = false;

            setup();
        } else {
            checkCurrentState();
        }

    }

    /**
     * Builds the same sum as the back button from the four fields, sends it at once and mirrors
     * boundary preview into cubiio.isGcodeBoundaryPreview.
     */
    private void setup() {

        int controlByte = 0;

        if (expertModeBoolean) {
            controlByte = controlByte + 5;
        }

        if (continuousBoolean) {
            controlByte = controlByte + 8;
        }

        if (gcodeBoundaryPreviewBoolean) {
            controlByte = controlByte + 16;
            cubiio.isGcodeBoundaryPreview = true;
        } else {
            cubiio.isGcodeBoundaryPreview = false;
        }

        if (alarmBoolean) {
            controlByte = controlByte + 32;
        }

        cubiio.sendCommand("_AS=" + controlByte);

    }

    private void checkCurrentState() {

        if (checkInt == 0) {
            progressDialog = Cubiio.showRoundProcessDialog(this, R.layout.loading_process_dialog_anim);
            cubiio.checkAdvancedSetting();
        }

        checkInt++;

        alarmSw.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Until getState() returns "IDLE" this reschedules itself. checkInt is then reset
                // so a later call queries again.
                if (cubiio.getState().equals("IDLE")) {
                    checkInt = 0;

                    // Read as at least four characters, with '1' meaning on: position 0 expert, 1
                    // alarm, 2 continuous, 3 boundary preview. For example, "1101" turns expert
                    // on, alarm on (switch unchecked), continuous off and preview on. A shorter
                    // string makes substring throw.
                    String state = cubiio.getAdvancedSetting();

                    System.out.println("Current state:" + state);

                    if (state.substring(0, 1).equals("1")) {
                        // Set before setChecked(true) so the expert listener does not open
                        // ProtectSettingActivity.
                        accept = true;
                        expertModeSw.setChecked(true);
                        expertModeBoolean = true;
                    } else {
                        expertModeSw.setChecked(false);
                        expertModeBoolean = false;
                    }

                    if (state.substring(1, 2).equals("1")) {
                        alarmSw.setChecked(false);
                        alarmBoolean = true;
                    } else {
                        alarmSw.setChecked(true);
                        alarmBoolean = false;
                    }

                    // Each setChecked that changes a switch fires its listener, which calls
                    // setup() and sends _AS again.
                    if (state.substring(2, 3).equals("1")) {
                        continuousSw.setChecked(true);
                        continuousBoolean = true;
                    } else {
                        continuousSw.setChecked(false);
                        continuousBoolean = false;
                    }

                    if (state.substring(3, 4).equals("1")) {
                        gcodeBoundaryPreviewSw.setChecked(true);
                        gcodeBoundaryPreviewBoolean = true;
                    } else {
                        gcodeBoundaryPreviewSw.setChecked(false);
                        gcodeBoundaryPreviewBoolean = false;
                    }

                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }

                } else {
                    checkCurrentState();
                }

            }
        }, 100);
    }

    /**
     * Rechecks every 50 ms until the state is "IDLE", then shows the device name with
     * Cubiio.firmwareVer.
     */
    private void checkFW() {
        if (cubiio.getState().equals("IDLE")) {
            String firm = Cubiio.firmwareVer;
            serialFirmware.setText(cubiio.cubiioName + ", " + getResources().getString(R.string.firmware_version) + " : " + firm);
        } else {
            serialFirmware.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkFW();
                }
            }, 50);
        }
    }

}
