/*
 * Sends a .bmp or .txt payload to the Cubiio and shows progress until the device reports IDLE.
 * onCreate takes the payload bytes from a static field of the calling screen and hands them to
 * cubiio.prepareTrandferredFile. It also starts two clocks: a 100 ms Timer that counts elapsed
 * tenths of a second into tsec, and a 1000 ms check posted on transferProgressText. Each check
 * turns cubiio.progressInt into a percentage and a remaining-time estimate, then reposts itself
 * until the state is IDLE. canToNextStep then waits for open dialogs and either finishes on a
 * transfer error or opens PrepareToPreviewActivity with the file name and preview.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/** Download the file to Cubiio */
public class TransferFileActivity extends CubiioActivity {
    private TextView transferProgressText, minsText, secsText; // View
    private ImageView showImg; // View
    private String fileName; // String
    private Button cancelTransferFileBtn; // View
    private Bitmap showBmp; // Bitmap
    private ProgressBar transferProgressBar = null;
    private byte[] transferData;

    /**
     * Expected payload length in bytes from the "size" extra; it is the divisor in the percentage
     * formula, so it must be nonzero.
     */
    int size = 0;
    private int ii = 0;
    /**
     * Elapsed time in tenths of a second, since the timer fires every 100 ms and only counts once
     * startflag is set.
     */
    private int tsec = 0;
    private int msec = 0;
    private int csec = 0;
    private int cmin = 0;
    /**
     * Set after the payload is handed to cubiio and cleared just before moving on, so tsec covers
     * only the transfer itself.
     */
    private boolean startflag = false;

    Timer timer = new Timer(); //計時器，用來計時
    private int progerssValue = 0; // progressBar, 進度
    /**
     * Smallest remaining-time estimate shown so far; starting very high lets the first estimate
     * through, and later ones are shown only if lower, so the displayed countdown never goes up.
     */
    float lastTime = 9999999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_transfer_file);

        Intent intent = getIntent();
        // The task runs from now, but tsec stays at 0 until startflag is set after the payload is
        // prepared.
        timer.schedule(task, 0, 100); //設定定時週期排程計時器

        size = intent.getIntExtra("size", 0);

        transferData = new byte[size];

        // The preview bitmap comes from the "photo" extra, while the payload bytes below come from
        // static fields of the sending screen, not from the intent.
        showBmp = (Bitmap) intent.getExtras().getParcelable("photo");
        String from = intent.getStringExtra("from");
        // Any "from" value other than "photo" or "smart" is treated as sketch data; "from" must be
        // present in the intent.
        if (from.equals("photo")) {
            fileName = intent.getStringExtra("fileName")+".bmp";
            transferData = PhotoEditAvtivity.usePhotoData;
        } else if (from.equals("smart")) {
            fileName = intent.getStringExtra("fileName")+".txt";
            transferData = SamrtEngraveActivity.finalBytesToExtra;
            System.out.println(String.format("========== Cubiiosign Size At Transfer Act.: %d", transferData.length));
        } else {
            fileName = intent.getStringExtra("fileName")+".txt";
            transferData = SketchActivity.useSketchData;
        }

        transferProgressText = (TextView) findViewById(R.id.transferProgressText);
        transferProgressBar = (ProgressBar) findViewById(R.id.transferProgressBar);
        transferProgressBar.getProgressDrawable().setColorFilter(Color.parseColor("#0076ff"), PorterDuff.Mode.SRC_IN);

        minsText = (TextView) findViewById(R.id.estimateTimeMinText);
        secsText = (TextView) findViewById(R.id.estimateTimeSecText);

        cancelTransferFileBtn = (Button) findViewById(R.id.stopTransferBtn);
        cancelTransferFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cubiio.cancelFileTransferring(); // Cancel transferring

                transferProgressText.removeCallbacks(runnable); // Stop the checking thread.
                finish();
            }
        });

        showImg = (ImageView) findViewById(R.id.showImage); // Image preview.
        showImg.setImageBitmap(showBmp);

        cubiio.prepareTrandferredFile(fileName, transferData);
        startflag=true;

        // Thread to check if the transferring is finished. Cancel removes it.
        transferProgressText.postDelayed(runnable, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }


    // Check the transferring state.
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            checkTransferFileDone();
        }
    };


    private void checkTransferFileDone() {
        // Scales cubiio.progressInt by 1500 and by 100 against size using integer math, then caps
        // at 100; e.g. progressInt 10 with size 30000 gives 10*1500*100/30000 = 50.
        progerssValue = (cubiio.progressInt*1500)*100/size; // Convert the value.
        if (progerssValue > 100) progerssValue = 100;
        String progressStr = String.valueOf(progerssValue);
        transferProgressText.setText(progressStr + "%");

        // Set progressBar parameter.
        int progerssNow = Math.round(progerssValue * 100);
        // The bar gets hundredths of a percent, so 50% becomes 5000 and the cap is 10000.
        if (progerssNow > 10000) progerssNow = 10000;
        transferProgressBar.setProgress(progerssNow);

        if (progerssValue != 0) {
            float remaining_time, remaining_time_display_int;
            int hour, minute, second;
            // Extrapolates from elapsed time: with 25% done after tsec 300 (30 s), the rest is
            // 75/25*300 = 900 tenths of a second.
            remaining_time = (float) (100 - progerssValue) / (float) progerssValue * (float) tsec;
            if (remaining_time < lastTime) {
                lastTime = remaining_time;
                remaining_time_display_int = Math.round(remaining_time);
                // Dividing by 10 turns tenths into seconds, so 900 shows as 1 min 30 s.
                second = (int) remaining_time_display_int / 10;
                minute = second / 60;
                second = second % 60; // Calculate minutes and seconds.
                String secAns = String.valueOf(second);
                String minAns = String.valueOf(minute);
                minsText.setText(minAns + " " + getResources().getString(R.string.mins));
                secsText.setText(secAns + " " + getResources().getString(R.string.secs));
            }
        } else {
            // At 0% no rate is known yet, so placeholders are shown instead of dividing by zero.
            minsText.setText("-- " + getResources().getString(R.string.mins));
            secsText.setText("-- " + getResources().getString(R.string.secs));
        }

        // IDLE is taken as the end of the transfer; any other state schedules the next check in
        // 1000 ms, and the cancel button removes that pending post.
        if (cubiio.getState().equals("IDLE")) {
            canToNextStep();
        } else {
            transferProgressText.postDelayed(runnable, 1000);
        }
    }

    /**
     * Runs on the Timer's background thread every 100 ms; it increments tsec and sends message 1
     * to handler.
     */
    private TimerTask task = new TimerTask() {
        public void run() {
            if (startflag == true) {
                tsec++;
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    };


    private Handler handler = new Handler() { //使用Handler來處理Timer執行的事件
        public void handleMessage(Message msg) { // handle message
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Splits the raw tick count into cmin = tsec / 60 and csec = tsec % 60; e.g.
                    // 130 gives 2 and 10.
                    csec = tsec % 60;
                    cmin = tsec / 60;
                    break;
            }
        }
    };


    private void canToNextStep() {
        // While an introduction message or a cubiio dialog is up, the decision is retried every
        // 250 ms, so the activity is not finished or replaced while it is showing.
        if (IntroductionActivity.isShowingMeaasge() || cubiio.isShowingDialog()) {
            secsText.postDelayed(new Runnable() { //使用Handler的post方法，將要執行的內容放在Runnable的run()當中
                @Override
                public void run() {
                    canToNextStep();
                }
            }, 250);
        } else {
            if (cubiio.transferError) { // Error happened during transferring.
                // The error flag lives on the shared cubiio object, so it is reset here before the
                // next transfer reads it.
                cubiio.transferError = false;
                finish();
            } else { // Everything is fine, then go to next step.
                Intent intent = new Intent();
                intent.setClass(this, PrepareToPreviewActivity.class);

                intent.putExtra("fileName", fileName);
                // The preview's current on-screen size is passed along with the same bitmap.
                int height = showImg.getHeight();
                int width = showImg.getWidth();
                intent.putExtra("height", height);
                intent.putExtra("width", width);
                Bundle bundle = new Bundle();
                bundle.putParcelable("photo", showBmp);
                intent.putExtras(bundle);
                // Stops the elapsed-time counter before leaving; onDestroy cancels the Timer
                // itself.
                startflag = false;
                startActivity(intent);
                finish();
            }
        }
    }


    // Back press is ignored.
    @Override
    public void onBackPressed() {

    }
}
