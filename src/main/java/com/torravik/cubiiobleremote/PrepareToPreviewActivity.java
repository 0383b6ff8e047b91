/*
 * Shows a chosen file's name and optional thumbnail, then offers three paths: start a device
 * preview, move on to engraving preparation, or open advanced settings. A preview starts from a
 * dialog that sends a 6-character password. For .txt files with cubiio.isGcodeBoundaryPreview set,
 * it first runs a G-code boundary check and opens PreviewActivity only if the check reports
 * "PASS"; otherwise it starts the preview and opens PreviewActivity directly. The static flags are
 * read and cleared in onResume. After a preview, it waits until engraveFinishCheck clears, then
 * decodes the remote state bits and shows the first error that is set. The isClickOk field is
 * shared between the dialog buttons and the 200 ms password-length loop, and stops that loop.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

public class PrepareToPreviewActivity extends CubiioActivity {
    private EditText password;
    private LayoutInflater inflater;
    private TextView chooseFileName;
    private ImageView imageShow;
    private Bitmap showBmp;
    private Button oncePreview, nextEngraveActivityBtn;
    private ImageView advencedSettingBtn;
    private TextView backToFileListBtn, okPreviewBtn;
    /**
     * PreviewActivity sets this to true when the device returns to IDLE. The next onResume here
     * consumes it once, resets it, and runs the error check.
     */
    public static boolean previewOver = false;
    /**
     * This is static so another screen can set it before this one resumes. onResume clears it
     * before finishing, so a later instance is not closed by a stale value.
     */
    public static boolean finishPreparePreviewActivity = false;
    private ProgressDialog progressDialog;
    /**
     * OK and Cancel set this to true, and the next tick of the length-check loop clears it and
     * stops. This way each dialog runs a single loop.
     */
    private boolean isClickOk = false;
    /**
     * A value of 0 means the G-code check has not yet started for the current OK click. Each
     * boundary-preview click resets it to 0, and gcodeBoundaryPreview sets it to 1 when it starts
     * the check.
     */
    private int firstGcodeBoundary = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_prepare_preview);
        Intent intent = getIntent();
        inflater = getLayoutInflater();
        chooseFileName = (TextView) findViewById(R.id.chooseFileNamePpv);
        chooseFileName.setText(intent.getStringExtra("fileName"));
        imageShow = (ImageView) findViewById(R.id.imageShowPreparePre);
        // The extras bundle is dereferenced without a null check, so callers must start this
        // activity with at least one extra. A missing "photo" entry gives null, which shows the
        // generic file icon.
        showBmp=(Bitmap) intent.getExtras().getParcelable("photo");
        if(showBmp!=null){
            // These are pixel sizes measured on the sending screen. If they are missing, both
            // default to 0.
            int imageShowHeight=intent.getIntExtra("height", 0);
            int imageShowWidth=intent.getIntExtra("width", 0);
            imageShow.setImageBitmap(showBmp);
            imageShow.getLayoutParams().height=imageShowHeight;
            imageShow.getLayoutParams().width=imageShowWidth;
        }else{
            imageShow.setImageResource(R.drawable.file);
        }
        // The password layout is inflated once and reused by every dialog. A view can have only
        // one parent, so each dialog wraps it in a fresh LinearLayout and detaches it again on OK
        // or Cancel.
        final LinearLayout previewPasswordLayout=(LinearLayout) inflater.inflate(R.layout.password_layout, null);
        oncePreview = (Button) findViewById(R.id.oncePreviewBtn);
        oncePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("start to once preview.");
                final LinearLayout previewPasswordLayoyt= new LinearLayout(PrepareToPreviewActivity.this);
                previewPasswordLayoyt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                previewPasswordLayoyt.addView(previewPasswordLayout);
                AlertDialog.Builder mBuilder=new AlertDialog.Builder(PrepareToPreviewActivity.this,R.style.MessageDialog);
                mBuilder.setCancelable(false)
                        .setView(previewPasswordLayoyt);
                final AlertDialog mAlertDialog=mBuilder.create();
                mAlertDialog.show();
                // The field is looked up through the dialog after show(), because the dialog's
                // content views are looked up only after it is shown.
                password=(EditText) mAlertDialog.findViewById(R.id.passwordEditText);
                // The layout is reused, so the field would otherwise still hold the previous
                // dialog's input.
                password.setText("");
                // The OK and Cancel listeners and the length-check loop are attached 500 ms after
                // show(). Until then, taps on those buttons do nothing from this code.
                oncePreview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        okPreviewBtn=(TextView) mAlertDialog.findViewById(R.id.okPreviewBtn);
                        checkPasswordLength();
                        okPreviewBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isClickOk=true;
                                cubiio.enterPassword(password.getText().toString());
                                //gcode boundary preview--------------------------
                                if(chooseFileName.getText().toString().contains(".txt") && cubiio.isGcodeBoundaryPreview){
                                    System.out.println("gcodeBoundaryPreview......");
                                    // Resetting to 0 makes gcodeBoundaryPreview start a new check
                                    // for this click.
                                    firstGcodeBoundary = 0;
                                    progressDialog=Cubiio.showRoundProcessDialog(PrepareToPreviewActivity.this,R.layout.loading_process_dialog_anim);
                                    gcodeBoundaryPreview();
                                }else {//normal preview---------------------------------
                                    System.out.println("Preview......");
                                    cubiio.preview();
                                    Intent intent = new Intent();
                                    intent.putExtra("fileName", chooseFileName.getText().toString());
                                    intent.setClass(PrepareToPreviewActivity.this, PreviewActivity.class);
                                    if (showBmp != null) {
                                        // This passes the view's current laid-out size, not the
                                        // width and height that arrived in this activity's intent.
                                        int imageShowHeight = imageShow.getHeight();
                                        int imageShowWidth = imageShow.getWidth();
                                        intent.putExtra("height", imageShowHeight);
                                        intent.putExtra("width", imageShowWidth);
                                        Bundle mBundle = new Bundle();
                                        mBundle.putParcelable("photo", showBmp);
                                        intent.putExtras(mBundle);
                                    }
                                    startActivity(intent);
                                }
                                okPreviewBtn.setTextColor(Color.parseColor("#87CEFA"));
                                mAlertDialog.dismiss();
                                // Detaching the shared layout lets the next dialog add it to its
                                // own wrapper.
                                previewPasswordLayoyt.removeAllViews();
                            }
                        });
                        TextView cancelPreviewBtn=(TextView) mAlertDialog.findViewById(R.id.cancelPreviewBtn);
                        cancelPreviewBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel also sets isClickOk so that the length-check loop ends.
                                // No password is sent.
                                isClickOk=true;
                                mAlertDialog.dismiss();
                                previewPasswordLayoyt.removeAllViews();
                            }
                        });
                    }
                },500);
            }
        });
        backToFileListBtn=(TextView) findViewById(R.id.backToFileListActivityBtn);
        backToFileListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nextEngraveActivityBtn=(Button) findViewById(R.id.nextEngraveActivityBtn);
        nextEngraveActivityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("fileName",chooseFileName.getText().toString());
                if(showBmp!=null) {
                    int imageShowHeight = imageShow.getHeight();
                    int imageShowWidth = imageShow.getWidth();
                    intent.putExtra("height",imageShowHeight);
                    intent.putExtra("width",imageShowWidth);
                    Bundle mBundle=new Bundle();
                    mBundle.putParcelable("photo",showBmp);
                    intent.putExtras(mBundle);
                }
                intent.setClass(PrepareToPreviewActivity.this, PrepareToEngraveActivity.class);
                startActivity(intent);
            }
        });

        advencedSettingBtn=(ImageView) findViewById(R.id.pPadvenceSettingBtn);
        advencedSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(PrepareToPreviewActivity.this, AdvancedSettingsActivity.class);
                startActivity(intent);
            }
        });
    }
    /**
     * The check is started only when firstGcodeBoundary is 0, and the value is moved to 1 first. A
     * repeated call without a reset therefore only replaces the listener. The listener dismisses
     * the spinner in both outcomes. On "PASS" it starts the preview and opens PreviewActivity with
     * the same extras as the normal path; any other message shows an "Over range" notice and stays
     * on this screen.
     */
    private void gcodeBoundaryPreview(){
        if (firstGcodeBoundary == 0) {
            firstGcodeBoundary = 1;
            cubiio.startToCheckGcode();
        }//first time
        cubiio.setOnGcodeCheckFinishListener(new Cubiio.OnGcodeCheckFinishListener() {
            @Override
            public void onFinished(String message) {
                // Only an exact "PASS" counts as success. Every other message, including different
                // letter case, takes the notice branch.
                if(message.equals("PASS")){//to do next action
                    if(progressDialog!=null)progressDialog.dismiss();
                    cubiio.preview();
                    Intent intent = new Intent();
                    intent.putExtra("fileName", chooseFileName.getText().toString());
                    intent.setClass(PrepareToPreviewActivity.this, PreviewActivity.class);
                    if (showBmp != null) {
                        int imageShowHeight = imageShow.getHeight();
                        int imageShowWidth = imageShow.getWidth();
                        intent.putExtra("height", imageShowHeight);
                        intent.putExtra("width", imageShowWidth);
                        Bundle mBundle = new Bundle();
                        mBundle.putParcelable("photo", showBmp);
                        intent.putExtras(mBundle);
                    }
                    startActivity(intent);
                }else{//return note
                    if(progressDialog!=null)progressDialog.dismiss();
                    IntroductionActivity.showNoticeMessageIntro("Notice","Over range",PrepareToPreviewActivity.this);
                }
            }
        });
    }
    /**
     * Enables OK only when the password is exactly 6 characters long, for example 5 or 7
     * characters leave it disabled. It rechecks every 200 ms. Only an OK or Cancel click ends the
     * loop, and the loop resets isClickOk so the next dialog starts a fresh loop.
     */
    private void checkPasswordLength() {
        if(password.getText().length()==6){
            okPreviewBtn.setEnabled(true);
            okPreviewBtn.setTextColor(Color.parseColor("#0076ff"));
        }else{
            okPreviewBtn.setEnabled(false);
            okPreviewBtn.setTextColor(Color.parseColor("#87CEFA"));
        }
        // Posting on the button keeps every recheck on the main thread. If the dialog is never
        // closed through OK or Cancel, the loop keeps re-posting itself every 200 ms.
        okPreviewBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isClickOk){
                    isClickOk=false;
                }else{
                    checkPasswordLength();
                }
            }
        },200);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not return from onResume, so a pending previewOver is still handled below
        // in the same call.
        if(finishPreparePreviewActivity){
            finishPreparePreviewActivity=false;
            finish();
        }
        if(previewOver){
            previewOver=false;
            // The SDK call runs before polling starts. checkStateAndShowMessage then waits for as
            // long as engraveFinishCheck is true.
            cubiio.finishEngCheckRemoteState();
            checkStateAndShowMessage();
            System.out.println("previewOver...");
        }
    }
    /**
     * While engraveFinishCheck is true, the method re-posts itself every 100 ms. Once it is false,
     * it reads the remote state as a bit string, pads it to 16 characters, and reverses it, so
     * index i is the i-th bit from the right. It then tests bits 5 through 11 in a fixed priority
     * order and shows only the first error that is set.
     */
    private void checkStateAndShowMessage() {
        System.out.println("checkStateAndShowMessage...");
        System.out.println(cubiio.engraveFinishCheck);
        if(cubiio.engraveFinishCheck){
            chooseFileName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.out.println("wait for check state.");
                    checkStateAndShowMessage();
                }
            },100);
        }else{
            String remoteState=cubiio.getRemoteState();
            // left-pad the state bits with zeros to 16 characters
            if(remoteState.length()!=16){
                String padded=remoteState;
                for(int i=0;remoteState.length()+i<16;i++){
                    padded="0"+padded;
                }
                remoteState=padded;
            }
            StringBuilder sb=new StringBuilder(remoteState);
            // After reversal, charAt(0) is the rightmost bit. For example, "0000000000100000" has
            // its 1 at string index 10; reversed, that becomes index 5, which is the error6 bit.
            String rs=sb.reverse().toString();
            char error_6=rs.charAt(5);
            char error_3=rs.charAt(6);
            char error_4=rs.charAt(7);
            char error_5=rs.charAt(8);
            char error_1=rs.charAt(9);
            char error_2=rs.charAt(10);
            char error_7=rs.charAt(11);
            // Priority follows this chain, not the error numbers: bit 5 maps to error6, 6 to
            // error3, 7 to error4, 8 to error5, 9 to error1, 10 to error2, and 11 to error7. Bits
            // 0 to 4 and 12 to 15 are ignored, and no message appears if none of the tested bits
            // is set.
            if(error_6=='1'){
                IntroductionActivity.showMessageIntro("Error",getResources().getString(R.string.error6),this);
            }else if(error_3=='1'){
                IntroductionActivity.showMessageIntro("Error",getResources().getString(R.string.error3),this);
            }else if(error_4=='1') {
                IntroductionActivity.showMessageIntro("Error",getResources().getString(R.string.error4),this);
            }else if(error_5=='1'){
                IntroductionActivity.showMessageIntro("Error",getResources().getString(R.string.error5),this);
            }else if(error_1=='1'){
                IntroductionActivity.showMessageIntro("Error",getResources().getString(R.string.error1),this);
            }else if(error_2=='1'){
                IntroductionActivity.showMessageIntro("Error",getResources().getString(R.string.error2),this);
            }else if(error_7=='1'){
                IntroductionActivity.showMessageIntro("Error",getResources().getString(R.string.error7),this);
            }
            System.out.println("check state over.");
        }
    }
}
