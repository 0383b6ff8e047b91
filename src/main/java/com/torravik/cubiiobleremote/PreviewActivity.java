/*
 * Shows the file name and thumbnail while the device runs a preview, using the same extras that
 * PrepareToPreviewActivity sends. Every 500 ms it polls the device state. Once the state is "IDLE"
 * and no SDK dialog is showing, it sets PrepareToPreviewActivity.previewOver and finishes, so the
 * previous screen checks for errors when it resumes. The stop button aborts the work and shows a
 * spinner, which stays up until the poll sees IDLE. Back is ignored, so the poll is the only way
 * to leave.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

public class PreviewActivity extends CubiioActivity{
    private ImageView imageShow;
    TextView choosePreviewName;
    private Bitmap showBmp;
    private Button stopPreviewBtn;
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_preview);
        Intent intent = getIntent();
        choosePreviewName = (TextView) findViewById(R.id.choosePreviewName);
        choosePreviewName.setText(intent.getStringExtra("fileName"));
        imageShow = (ImageView) findViewById(R.id.imageShowPreparePev);
        showBmp=(Bitmap) intent.getExtras().getParcelable("photo");
        if(showBmp!=null){
            int imageShowHeight=intent.getIntExtra("height", 0);
            int imageShowWidth=intent.getIntExtra("width", 0);
            imageShow.setImageBitmap(showBmp);
            imageShow.getLayoutParams().height=imageShowHeight;
            imageShow.getLayoutParams().width=imageShowWidth;
        }else{
            imageShow.setImageResource(R.drawable.file);
        }
        stopPreviewBtn=(Button) findViewById(R.id.stopPreviewBtn);
        stopPreviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cubiio.abortCurrentWork();
                // The spinner is not dismissed here. checkPreviewComplete closes it once the state
                // reaches IDLE.
                progressDialog=Cubiio.showRoundProcessDialog(PreviewActivity.this,R.layout.loading_process_dialog_anim);
            }
        });
        choosePreviewName.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPreviewComplete();
            }
        },500);
    }
    /**
     * There are three cases. If the state is not IDLE, it retries in 500 ms. If the state is IDLE
     * but an SDK dialog is showing, it dismisses the spinner and retries. If the state is IDLE and
     * no dialog is showing, it sets the flag and finishes. The loop has no other exit, so it runs
     * until the device reports IDLE.
     */
    private void checkPreviewComplete(){
        if((cubiio.getState()).equals("IDLE")){
            if(progressDialog!=null)progressDialog.dismiss();
            if(cubiio.isShowingDialog()){
                choosePreviewName.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkPreviewComplete();
                    }
                },500);
            }else{
                PrepareToPreviewActivity.previewOver=true;
                finish();
            }
        }else{
            choosePreviewName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkPreviewComplete();
                }
            },500);
        }
    }
    /**
     * Left empty so the user cannot leave while the preview is running.
     */
    @Override
    public void onBackPressed() {
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
