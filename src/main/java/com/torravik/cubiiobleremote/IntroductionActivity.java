/*
 * Entry screen that asks for coarse location permission, decides whether this is a first use, and
 * holds static dialog helpers used by other screens. onCreate compares the installed version code
 * with the one saved in the "cubiioInfo" preferences. A newer install saves the new value and
 * marks a first use, which sends the start control to WarningActivity instead of
 * StartHardwareActivity. showMessageIntro and showNoticeMessageIntro build the same non-cancelable
 * message dialog and share one static field. That lets callers such as the hall-homing screen use
 * isShowingMeaasge to wait until the user presses OK. showComfirmDialog builds its own dialog
 * without touching that field.
 */
package com.torravik.cubiiobleremote;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntroductionActivity extends AppCompatActivity {
    private TextView changeActivity;
    private ImageView introGuideBtn;
    /**
     * Static so isFirstUse works from any screen. Every onCreate sets it again, except that a
     * screen rebuilt from saved state keeps a first use.
     */
    private static boolean isFirst = true;
    /**
     * Request code sent with the permission request so its result can be told apart from other
     * requests.
     */
    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    public static boolean isUnexpectdDisconnected;
    public static boolean isChooseActivity;
    /**
     * Shared by showMessageIntro and showNoticeMessageIntro. It is non-null from show until OK is
     * pressed. A second message overwrites the reference to the first, and each OK closes its own
     * dialog.
     */
    private static AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        changeActivity = (TextView) findViewById(R.id.changeActivityBtn);
        changeActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toNextActivity();
            }
        });
        introGuideBtn = (ImageView) findViewById(R.id.introGuideBtn);
        introGuideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(IntroductionActivity.this,IntroListActivity.class);
                // This screen is not finished, so going back from the intro list returns here.
                startActivity(intent);
            }
        });
        // Runtime permission checks exist only from API 23; older systems grant the permission at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        float versionCode = getVersionCode(this);
        final SharedPreferences sp = getSharedPreferences("cubiioInfo", MODE_PRIVATE);
        // The default of 0 makes a first install count as newer. Example: installed 12, saved 11,
        // so 12 is stored and isFirst becomes true. On the next launch 12 > 12 fails and, with no
        // saved state, isFirst turns false.
        float spVersionCode = sp.getFloat("spVersionCode", 0);
        if (versionCode > spVersionCode) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putFloat("spVersionCode", versionCode);
            // commit writes synchronously before onCreate goes on.
            editor.commit();
            isFirst = true;
        } else if (savedInstanceState == null)
            isFirst = false;
    }

    private float getVersionCode(Context ctx) {
        // 取得版本號碼
        float versionCode = 0;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            // The integer version code is widened to float to compare with the stored float.
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the result stays 0, which never exceeds a stored value of 0 or
            // more, so no first use is flagged.
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Starts the next screen without finishing this one; the target depends on the static flag at
     * click time.
     */
    private void toNextActivity(){
        Intent intent = new Intent();
        if (isFirst) {
            intent.setClass(this, WarningActivity.class);
        } else {
            intent.setClass(this, StartHardwareActivity.class);
        }
        startActivity(intent);
    }


    //顯示message dialog
    public static void showMessageIntro(String title, String text, Context context) {
        try {
            // A context that is not an Activity fails this cast. The catch below prints it, no
            // dialog is shown, and the shared field keeps its old value.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            final LinearLayout messageDialog = (LinearLayout) inflater.inflate(
                    R.layout.message_dialog, null);

            final LinearLayout messageLayout = new LinearLayout(context);
            messageLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            messageLayout.addView(messageDialog);

            AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MessageDialog);
            builder.setCancelable(false).setView(messageLayout);
            dialog = builder.create();
            final AlertDialog shown = dialog;
            // The views are looked up after show(), once the dialog has built its content.
            dialog.show();

            // button
            TextView messageText = (TextView)dialog.findViewById(R.id.messageText);
            TextView messageOkBtn = (TextView)dialog.findViewById(R.id.messageOkBtn);
            TextView messageTitle = (TextView)dialog.findViewById(R.id.messageTitle);

            messageText.setText(text);
            messageTitle.setText(title);

            messageOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only this variant resets the shared device object on OK; the notice variant
                    // just closes.
                    if (ChooseOperationTypeActivity.cubiio != null) {
                        ChooseOperationTypeActivity.cubiio.resetCubiio();                    }
                    shown.dismiss();
                    // Clearing the field is what makes isShowingMeaasge return false. A newer
                    // message keeps it.
                    if (dialog == shown) {
                        dialog = null;
                    }
                }
            });



        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("cubiio.showMessage Exception");
        }
    }

    /**
     * True from a show call until OK is pressed on the most recent message.
     */
    public static boolean isShowingMeaasge(){
        return dialog!=null;
    }

    /**
     * Same dialog as showMessageIntro, and it also sets the shared field, so waiting on
     * isShowingMeaasge covers it too.
     */
    public static void showNoticeMessageIntro(String title, String text,Context context) {
        try {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            final LinearLayout messageDialog = (LinearLayout) inflater.inflate(
                    R.layout.message_dialog, null);

            final LinearLayout messageLayout = new LinearLayout(context);
            messageLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            messageLayout.addView(messageDialog);

            AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MessageDialog);
            builder.setCancelable(false).setView(messageLayout);
            dialog = builder.create();
            final AlertDialog shown = dialog;
            dialog.show();

            // button
            TextView messageText = (TextView)dialog.findViewById(R.id.messageText);
            TextView messageOkBtn = (TextView)dialog.findViewById(R.id.messageOkBtn);
            TextView messageTitle = (TextView)dialog.findViewById(R.id.messageTitle);

            messageText.setText(text);
            messageTitle.setText(title);
            messageOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shown.dismiss();
                    if (dialog == shown) {
                        dialog = null;
                    }
                }
            });



        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("cubiio.showMessage Exception");
        }
    }



    /**
     * Gives the value set by the latest onCreate of this screen, or true if none has run yet.
     */
    public static boolean isFirstUse(){
        return isFirst;
    }


    /**
     * Has no try block, so a non-Activity context throws to the caller. The local dialog hides the
     * static field, so isShowingMeaasge does not see this dialog. Both buttons do the same thing,
     * so the caller is not told which one was pressed.
     */
    public static void showComfirmDialog(String title, String text, Context context) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final LinearLayout messageDialog = (LinearLayout) inflater.inflate(
                R.layout.comfirm_layout, null);

        final LinearLayout messageLayout = new LinearLayout(context);
        messageLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        messageLayout.addView(messageDialog);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context,R.style.MessageDialog);
        builder.setCancelable(false).setView(messageLayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        TextView okComfirmBtn = (TextView)dialog.findViewById(R.id.okComfirmBtn);
        okComfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                messageLayout.removeAllViews();
            }
        });

        TextView cancelComfirmBtn = (TextView)dialog.findViewById(R.id.cancelComfirmBtn);
        cancelComfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                messageLayout.removeAllViews();
            }
        });



    }


}
