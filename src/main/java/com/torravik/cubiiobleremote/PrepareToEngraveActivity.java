/*
 * Shows the chosen file and its preview, lets the user edit power and speed values that are
 * clamped as they are typed, and starts an engraving job through the shared cubiio object
 * inherited from CubiioActivity. Starting goes through a password dialog. After OK, the password
 * and parameters are sent and work is started, then changeActivity polls until the device reports
 * working and opens EngraveActivity with the file name, parameters and preview. Other code can
 * change the fields through the static setPower and setSpeed, or close this screen on its next
 * resume through finishPrepareEngActivity.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

//雕刻前准备界面
public class PrepareToEngraveActivity extends CubiioActivity {

	private EditText password;
	private LinearLayout speedParameterLayout;
	private Button startToEngrave;
	private TextView chooseFileNamePeng;
	private TextView backToPreviewActivity;
	private ImageView imageShow;
	private Bitmap showBmp;
	private ImageView customParameterBtn;
	private ImageView advencedSettingBtn;
	private TextView saveCurrentBtn;
	private TextView noteCancelBtn;
	private TextView importParameterBtn;
	/**
	 * Set from outside to close this activity on its next resume. onResume clears it before
	 * calling finish, so each setting closes the screen only once.
	 */
	public static boolean finishPrepareEngActivity = false;
	private LayoutInflater inflater;
	/**
	 * Static so that setPower and setSpeed can reach the field without an instance. These fields
	 * point at the views of the most recently created instance, so those setters need onCreate to
	 * have run first.
	 */
	private static EditText powerParameter;
	private static EditText speedParameter;
	private TextView okPreviewBtn;
	/**
	 * Stop signal for the checkPasswordLength polling loop. The dialog's OK and Cancel handlers
	 * set it, and the loop clears it again.
	 */
	private boolean isClickOk = false;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this screen is in front.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_prepare_engrave);
		speedParameterLayout = (LinearLayout) findViewById(R.id.speedParameterLayout);
		inflater = getLayoutInflater();
		chooseFileNamePeng = (TextView) findViewById(R.id.chooseFileNamePeng);
		// Inflated once and reused by every password dialog. Each close path removes it from its
		// wrapper layout, because a view can have only one parent and adding it to a new wrapper
		// while it is still attached throws.
		final LinearLayout previewPasswordLayout = (LinearLayout) inflater.inflate(R.layout.password_layout, null);
		Intent intent = getIntent();
		chooseFileNamePeng.setText(intent.getStringExtra("fileName"));
		imageShow = (ImageView) findViewById(R.id.imageShowPrepareEng);
		// Reads the optional preview from the extras, which the launching intent must carry.
		// Without a photo the generic file icon is shown instead.
		showBmp = (Bitmap) (intent.getExtras().getParcelable("photo"));
		if (showBmp != null) {
			// Copied straight into the image's layout params as pixels. An absent extra gives 0.
			int height = intent.getIntExtra("height", 0);
			int width = intent.getIntExtra("width", 0);
			System.out.println("===height:  " + height);
			System.out.println("===width:  " + width);
			imageShow.setImageBitmap(showBmp);
			imageShow.getLayoutParams().height = height;
			imageShow.getLayoutParams().width = width;
		} else
			imageShow.setImageResource(R.drawable.file);
		powerParameter = (EditText) findViewById(R.id.powerParameterText);
		setRegion(powerParameter);
		// mutate() gives this field its own background state, so the black tint does not spread to
		// other views sharing the drawable.
		powerParameter.getBackground().mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
		speedParameter = (EditText) findViewById(R.id.speedParameterText);
		setRegion(speedParameter);
		speedParameter.getBackground().mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
		startToEngrave = (Button) findViewById(R.id.startToEngraveBtn);
		startToEngrave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				final LinearLayout layout = new LinearLayout(PrepareToEngraveActivity.this);
				layout.setLayoutParams(params);
				layout.addView(previewPasswordLayout);
				// Non-cancelable, so the dialog closes only through its OK or Cancel button.
				AlertDialog.Builder builder = new AlertDialog.Builder(PrepareToEngraveActivity.this, R.style.MessageDialog);
				builder.setCancelable(false).setView(layout);
				AlertDialog alertPasswordDialog = builder.create();
				final AlertDialog dialog = alertPasswordDialog;
				dialog.show();
				password = (EditText) dialog.findViewById(R.id.passwordEditText);
				// Clears any password left in the reused view by an earlier dialog.
				password.setText("");
				// The OK and Cancel buttons get their listeners and the length polling starts 500
				// ms after show(). Until then the OK button has no listener.
				chooseFileNamePeng.postDelayed(new Runnable() {
					@Override
					public void run() {
						okPreviewBtn = (TextView) dialog.findViewById(R.id.okPreviewBtn);
						checkPasswordLength();	
						okPreviewBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// Stops the length polling before the job is sent.
									isClickOk = true;
									cubiio.resetCubiio();
									cubiio.enterPassword(password.getText().toString());
									// A name ending in ".bmp" or ".BMP" selects the bitmap
									// parameter setters. Any other name, such as "part.nc" or
									// "logo.Bmp", uses the G-code setters.
									if (chooseFileNamePeng.getText().toString().endsWith(".bmp") || chooseFileNamePeng.getText().toString().endsWith(".BMP")) {
										cubiio.setBmpSpeedParameter(speedParameter.getText().toString());
										cubiio.setBmpPowerParameter(powerParameter.getText().toString());
									} else {
										
										cubiio.setGcodePowerParameter(PrepareToEngraveActivity.powerParameter.getText().toString());
										cubiio.setSpeedParameter(PrepareToEngraveActivity.speedParameter.getText().toString());
									}
									// The order is reset, password, parameters, then start.
									cubiio.startToWork();
									okPreviewBtn.setTextColor(Color.parseColor("#87CEFA"));
									dialog.dismiss();
									layout.removeAllViews();
									// The loader stays up until changeActivity sees the device
									// working or a device dialog appears.
									progressDialog = Cubiio.showRoundProcessDialog(PrepareToEngraveActivity.this, R.layout.loading_process_dialog_anim);
									changeActivity();									
								}
							});
						TextView cancelPreviewBtn = (TextView) dialog.findViewById(R.id.cancelPreviewBtn);
						cancelPreviewBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Also stops the polling. Removing the child frees the shared
								// password view for the next dialog.
								isClickOk = true;
								dialog.dismiss();
								layout.removeAllViews();
							}
						});
					}
				}, 500);
			}
		});
		backToPreviewActivity = (TextView) findViewById(R.id.backToPreviewActivityBtn);
		backToPreviewActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Inflated once and reused in the same way as the password layout, so every close path
		// below removes it from its wrapper.
		final LinearLayout customParameterDialog = (LinearLayout) inflater.inflate(R.layout.custom_parameter_dailog_layout, null);
		customParameterBtn = (ImageView) findViewById(R.id.customParameterBtn);
		customParameterBtn.setColorFilter(Color.WHITE);
		customParameterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				final LinearLayout layout = new LinearLayout(PrepareToEngraveActivity.this);
				layout.setLayoutParams(params);
				layout.addView(customParameterDialog);

				AlertDialog.Builder builder = new AlertDialog.Builder(PrepareToEngraveActivity.this, R.style.MessageDialog);
				builder.setCancelable(false).setView(layout);
				final AlertDialog alertDialog = builder.create();
				alertDialog.show();
				saveCurrentBtn = (TextView) alertDialog.findViewById(R.id.saveCurrentParameterBtn);
				saveCurrentBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						alertDialog.dismiss();
						layout.removeAllViews();
						Intent intent = new Intent();
						// Passes the current field texts unchanged, as strings.
						intent.putExtra("speed", speedParameter.getText().toString());
						intent.putExtra("power", powerParameter.getText().toString());
						intent.setClass(PrepareToEngraveActivity.this, AddNewParameterActivity.class);
						startActivity(intent);
					}
				});
				importParameterBtn = (TextView) alertDialog.findViewById(R.id.importANoteBtn);
				importParameterBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alertDialog.dismiss();
						layout.removeAllViews();
						Intent intent = new Intent();
						intent.setClass(PrepareToEngraveActivity.this, FragmentMainActivity.class);
						startActivity(intent);
					}
				});
				noteCancelBtn = (TextView) alertDialog.findViewById(R.id.cancelCustomParameterDailogBtn);
				noteCancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alertDialog.dismiss();
						layout.removeAllViews();
					}
				});
			}
		});
		advencedSettingBtn = (ImageView) findViewById(R.id.pEadvenceSettingBtn);
		advencedSettingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(PrepareToEngraveActivity.this, AdvancedSettingsActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (finishPrepareEngActivity) {
			finishPrepareEngActivity = false;
			finish();
		}
	}

	/**
	 * Returns to StartHardwareActivity, clearing the activities above it, but only when the device
	 * is disconnected and no device dialog is showing.
	 */
	private void isConnected() {
		if (!cubiio.isConnected() && !cubiio.isShowingDialog()) {
			Intent intent = new Intent(this, StartHardwareActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Enables OK only when the text is exactly 6 characters long. At 5 or 7 characters OK stays
	 * disabled and shows the disabled color.
	 */
	private void checkPasswordLength() {
		if (password.getText().length() == 6){
			okPreviewBtn.setEnabled(true);
			okPreviewBtn.setTextColor(Color.parseColor("#0076ff"));}
		else{
			okPreviewBtn.setEnabled(false);
			okPreviewBtn.setTextColor(Color.parseColor("#87CEFA"));
		}
		// Re-checks the password length every 200 ms, so OK is enabled only while exactly 6
		// characters are entered. The loop stops only once OK or Cancel has been pressed; that
		// press is consumed by resetting isClickOk.
		okPreviewBtn.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isClickOk) {
					isClickOk = false;
				} else {
					checkPasswordLength();
				}
			}
		}, 200);
	}

	/**
	 * Polls every 100 ms until the device reports working, then builds the EngraveActivity intent
	 * from the current file name, the parameters and, if there is one, the preview. It dismisses
	 * the loader and starts EngraveActivity only if passwordBoolean is set; otherwise polling has
	 * already ended and nothing further happens.
	 */
	private void changeActivity() {
		if (cubiio.isCubiioWorking()) {
			Intent intent = new Intent();
			intent.putExtra("fileName", chooseFileNamePeng.getText().toString());
			intent.putExtra("power", powerParameter.getText().toString());
			intent.putExtra("speed", speedParameter.getText().toString());
			System.out.println("changeActivity");
			if (showBmp != null) {
				// Sends the view's measured on-screen size rather than the size received in the
				// extras.
				int height = imageShow.getHeight();
				int width = imageShow.getWidth();
				intent.putExtra("height", height);
				intent.putExtra("width", width);
				Bundle mapbundle = new Bundle();
				mapbundle.putParcelable("photo", showBmp);
				intent.putExtras(mapbundle);
			}
			intent.setClass(PrepareToEngraveActivity.this, EngraveActivity.class);
			progressDialog.dismiss();
			if (cubiio.passwordBoolean) {
				startActivity(intent);
				System.out.println("cubiio go to engrave.");
			}
		} else {
			System.out.println("cubiio wait for check password.");
			System.out.println("cubiio state:" + cubiio.getState());
			chooseFileNamePeng.postDelayed(new Runnable() {

				@Override
				public void run() {
					// A device dialog dismisses the loader, but polling continues regardless.
					// Dismissing an already dismissed dialog has no effect.
					if (cubiio.isShowingDialog()) {
						progressDialog.dismiss();
					}
					changeActivity();
				}
			}, 100);
		}
	}

	/**
	 * Adds a watcher that keeps the value between 1 and 100 after each edit. For example, "150"
	 * becomes "100", "0" or "0.0" becomes "1", and an empty field is left alone.
	 */
	public static void setRegion(final EditText txtInput) {
		txtInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A lone decimal point becomes "0." so it parses. The insert runs this watcher
				// again.
				if (s.toString().equals(".")) {
					s.insert(0, "0");
					return;
				}
				if (txtInput.getText().toString().equals("")) {
					return;
				} else {
					String content = s.toString();
					// A setText below runs this watcher again with an in-range value, which then
					// changes nothing, so the clamping stops after one extra pass.
					float num = Float.valueOf(s.toString());
					if (num > 100)
						txtInput.setText("100");
					else if (num == 0)
						txtInput.setText("1");
				}
			}
		});
	}

	/**
	 * The new text passes through the same clamping watcher, so "250" ends up as "100".
	 */
	public static void setPower(String num) {
		powerParameter.setText(num);
	}

	public static void setSpeed(String num) {
		speedParameter.setText(num);
	}
}
