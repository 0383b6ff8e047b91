package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

import java.util.Timer;

/**
 * Shows engraving progress and elapsed time. Once the device reports IDLE, it passes this data to
 * FinishEngraveActivity.
 */
public class EngraveActivity extends CubiioActivity {
	private TextView fileName, powerEng, speedEng, timeShow, progressText;
	private ProgressBar progressBarU = null;
	private Button stopWorkBtn;
	private Runnable finishScreen, recheckAfterWarning, recheckState;
	private ImageView imageShow;
	private Bitmap showBmp;
	private ProgressDialog progressDialog;

	Timer timer = new Timer();
	private int tsec = 0; // total seconds
	private int msec = 0;
	private int csec = 0; // seconds within the current minute

	private int cmin = 0;

	private boolean startflag = false;
	private int last = 0;
	private boolean stopBoolean = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_engrave);
		stopBoolean = false;
		// ///////////////////Show informations///////////////////////
		fileName = (TextView) findViewById(R.id.chooseFileNameEng);
		Intent i = this.getIntent();
		fileName.setText(i.getStringExtra("fileName"));
		// Show image
		imageShow = (ImageView) findViewById(R.id.imageShowPrepareEngg);
		Bundle bundle = i.getExtras();
		// The photo extra is optional. Without it, a placeholder icon is shown and the size extras
		// are not read.
		showBmp = (Bitmap) bundle.getParcelable("photo");
		if (showBmp != null) {
			int height = i.getIntExtra("height", 0);
			int width = i.getIntExtra("width", 0);
			imageShow.setImageBitmap(showBmp);
			LayoutParams layout = imageShow.getLayoutParams();
			// Both sizes default to 0 when the extras are absent.
			layout.height = height;
			layout.width = width;
		} else {
			imageShow.setImageResource(R.drawable.file);
		}
		powerEng = (TextView) findViewById(R.id.powerEngText);
		powerEng.setText(getResources().getString(R.string.laser_power) + i.getStringExtra("power") + "%");
		speedEng = (TextView) findViewById(R.id.speedEngText);
		speedEng.setText(getResources().getString(R.string.laser_speed) + i.getStringExtra("speed") + "%");
		timeShow = (TextView) findViewById(R.id.timeText);
		progressBarU = (ProgressBar) findViewById(R.id.progressBar);
		progressText = (TextView) findViewById(R.id.progressText);
		// Set the progress bar color
		progressBarU.getProgressDrawable().setColorFilter(Color.parseColor("#0076ff"), PorterDuff.Mode.SRC_IN);

		// Set top activity
		cubiio.setTopActivity(this);
		// Set progress listener
		cubiio.setOnProgressUpdatedListener(new Cubiio.OnProgressUpdatedListener() {
			@Override
			public void onUpdated(float progress) {
				progressText.setText(String.valueOf(progress) + "%");
				// The bar target is progress times 100. For example, 12.5 gives 1250. Each
				// animation starts from the previous target in last, so the bar moves on from
				// where it stopped.
				int tar = Math.round(progress * 100);
				// last : Progress value of before
				ProgressBarAnimation anim = new ProgressBarAnimation(progressBarU, last, tar);
				// Set duration 1000ms
				anim.setDuration(1000);
				progressBarU.startAnimation(anim);
				last = tar;
			}

		});
		// Set time listener
		cubiio.setOnTimeUpdatedListener(new Cubiio.OnTimeUpdatedListener() {
			@Override
			public void onUpdated(String passedTime) {
				// Integer.valueOf throws NumberFormatException on a non-numeric string. For
				// example, 125 s gives 2 min 5 s, shown as "02:05". Minutes are not capped, so
				// 6000 s shows "100:00".
				tsec = Integer.valueOf(passedTime);
				csec = tsec % 60;
				cmin = tsec / 60;
				// //////Show time
				String tminText = "";
				String tsecText = "";
				// Deal minutes
				if (cmin < 10) {
					tminText = "0" + cmin;
				} else {
					tminText += cmin;
				}
				// Deal second
				if (csec < 10) {
					tsecText = "0" + csec;
					tminText += ":" + tsecText;
				} else {
					tminText += ":" + csec;
				}
				// Show the time
				timeShow.setText(tminText);
			}

		});
		// Set stop button
		stopWorkBtn = (Button) findViewById(R.id.stopWorkBtn);
		stopWorkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cubiio.abortCurrentWork();
				progressDialog = Cubiio.showRoundProcessDialog(EngraveActivity.this, R.layout.loading_process_dialog_anim);
				// The flag is passed to the finish screen as "stop".
				stopBoolean = true;
			}
		});

		//////////// Runnable/////////////
		finishScreen = new Runnable() {
			@Override
			public void run() {
				finish();
			}
		};

		recheckAfterWarning = new Runnable() {
			@Override
			public void run() {
				stopBoolean = true;
				checkEngraveComplete();
			}
		};

		recheckState = new Runnable() {
			@Override
			public void run() {
				checkEngraveComplete();
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Check if it is done, if it is done, finish the activity
		checkEngraveComplete();
		// Set start flag
		startflag = true;
	}

	/**
	 * This does nothing while disconnected, which ends the polling chain. When the state is not
	 * IDLE, it checks again after 500 ms via recheckState. When IDLE but a warning dialog is up, it
	 * checks again after 500 ms via recheckAfterWarning.
	 */
	private void checkEngraveComplete() {
		if (cubiio.isConnected()) {
			String machineState = cubiio.getState();
			if (machineState.equals("IDLE")) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// If it is showing warning window
				if (cubiio.isShowingDialog()) {
					stopWorkBtn.postDelayed(recheckAfterWarning, 500);
				} else {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// If it is not showing any dialog at present
					// Set intent
					Intent intent = new Intent();
					intent.putExtra("fileName", fileName.getText().toString());
					intent.putExtra("power", powerEng.getText().toString());
					intent.putExtra("speed", speedEng.getText().toString());
					// These values come from the last time update received, not from a final
					// reading.
					intent.putExtra("mins", String.valueOf(cmin));
					intent.putExtra("secs", String.valueOf(csec));
					intent.putExtra("stop", stopBoolean);

					intent.setClass(EngraveActivity.this, FinishEngraveActivity.class);
					if (showBmp != null) {
						int height = imageShow.getHeight();
						int width = imageShow.getWidth();
						intent.putExtra("height", height);
						intent.putExtra("width", width);
						Bundle bundle = new Bundle();
						bundle.putParcelable("photo", showBmp);
						intent.putExtras(bundle);
					}
					// Engraving is over, clear the start flag
					startflag = false;
					cubiio.warning1 = false;
					// Pending checks are removed so a queued recheckAfterWarning or recheckState cannot
					// launch FinishEngraveActivity a second time. This screen then closes 300 ms after
					// the next one starts.
					stopWorkBtn.removeCallbacks(recheckAfterWarning);
					stopWorkBtn.removeCallbacks(recheckState);
					stopWorkBtn.postDelayed(finishScreen, 300);
					startActivity(intent);
				}
			} else {
				stopWorkBtn.postDelayed(recheckState, 500);
			}
		}
	}

	public class ProgressBarAnimation extends Animation {
		private ProgressBar progressBar;
		private float from;
		private float to;

		public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
			super();
			this.progressBar = progressBar;
			this.from = from;
			this.to = to;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Linear interpolation. For example, from 1000 to 1250 at interpolatedTime 0.4 gives
			// 1100.
			float value = from + (to - from) * interpolatedTime;
			progressBar.setProgress((int) value);
		}

	}

	/**
	 * The back press is ignored on purpose; leaving goes through the completion check.
	 */
	@Override
	public void onBackPressed() {

	}
}
