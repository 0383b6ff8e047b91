/*
 * Confirms a changed admin email by comparing a typed code with the code held in
 * AdminEmailSettingActivity. On a match it shows a progress dialog and saves the new email through
 * cubiio. It then checks the machine state every 300 ms until it is IDLE, and shows a notice
 * before closing. On a mismatch it shows a warning notice instead and closes once that notice is
 * gone.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

public class EmailVertificationActivity extends CubiioActivity {
	private EditText verifyCodeText;
	private TextView backBtn;
	private Button verifyBtn;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_email_vertification);
		verifyCodeText = (EditText) findViewById(R.id.verificationCodeText);
		backBtn = (TextView) findViewById(R.id.backToEmailSettingActivityFormVertificationEmailBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		verifyBtn = (Button) findViewById(R.id.verifyBtn);
		verifyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String verificationCode = verifyCodeText.getText().toString();
				// The stored code is turned into text with String.valueOf, so the typed input must
				// match that text exactly; extra spaces count as a mismatch.
				if (verificationCode.equals(String.valueOf(AdminEmailSettingActivity.vertificationCode))) {
					progressDialog = Cubiio.showRoundProcessDialog(
							EmailVertificationActivity.this, R.layout.loading_process_dialog_anim);
					cubiio.saveAdminEmail(AdminEmailSettingActivity.newEmail.getText().toString());
					checkSendOver();
				} else {
					IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.safety_code_wrong),
							EmailVertificationActivity.this);
					finishActivity();
				}
			}
		});
	}

	private void finishActivity() {
		// This checks every 300 ms and only finishes once IntroductionActivity reports that no
		// message is showing, so the notice is dismissed before the screen closes.
		if (IntroductionActivity.isShowingMeaasge()) {
			verifyBtn.postDelayed(new Runnable() {
				@Override
				public void run() {
					finishActivity();
				}
			}, 300);

		} else {
			finish();
		}
	}

	private void checkSendOver() {
		verifyBtn.postDelayed(new Runnable() {
			@Override
			public void run() {
				// There is no limit on attempts: each state other than IDLE schedules another
				// check 300 ms later, and the progress dialog is dismissed only on IDLE.
				String machineState = cubiio.getState();
				if (machineState.equals("IDLE")) {
					progressDialog.dismiss();
					IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.email_is_registered),
							EmailVertificationActivity.this);
					finishActivity();
				} else {
					checkSendOver();
				}
			}
		}, 300);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
