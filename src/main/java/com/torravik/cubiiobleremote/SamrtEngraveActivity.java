/*
 * Lets the user pick an image, turns it into line paths over a preview, and hands the encoded
 * result to a transfer screen. On start the gallery picker opens. onActivityResult decodes the
 * chosen image, resizes it so its longer side is 1000 pixels and keeps that as originalBmp.
 * ScalePic and then AdjustPhotoSize lay out the views from it. Each change of size, threshold,
 * fill gap or inversion ends in reDrawPaths, which rebuilds the paths field from adjustBmp and
 * repaints the overlay. The done button encodes those same paths with Paths2CubiioSigned, leaves
 * the bytes in a static field and starts TransferFileActivity.
 */
package com.torravik.cubiiobleremote;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

public class SamrtEngraveActivity extends CubiioActivity {
    // 返回值，相簿
    private static final int PHOTO = 99;
    // 處理後的 byte[] 轉出
    public static byte[] finalBytesToExtra;
    // 初始化 zoomLayout
    private ZoomLinearLayout zoomLinearLayout;
    // 拿取手機寬度資訊
    private DisplayMetrics mPhone = new DisplayMetrics();
    // 另外的 layout
    private LayoutInflater inflater;

    // 返回按鈕
    private TextView backBtn;
    // 儲存按鈕
    private TextView doneBtn;
    // 檔名
    private TextView fileName;

    // 放原圖片
    private ImageView originalView;
    // 放原圖片大小的格線
    private ImageView gridView;
    // 放處理後的圖
    private ImageView processPreviewView;
    // 顯示格線
    private ImageView showGridBtn;
    // 顯示原圖
    private ImageView showOriginalBmpBtn;
    // 顯示處理後的圖
    private ImageView showProcessPreviewBtn;
    // 資料點
    private LinkedList<LinkedList<Point>> paths;
    // 畫在處理後圖片的畫筆
    private Paint drawPaint = new Paint();
    // 處理後圖片的顏色
    private int paintColor = Color.argb(127, 255, 0, 0);
    // 處理後的圖是白色線？
    private boolean isWhitePath = false;
    // 自動填滿按鈕
    private ImageView fillBtn;
    // 填滿的距離
    private int fillGap = -1;
    // 反轉按鈕
    private ImageView inverseBtn;
    // 拖曳條
    private SeekBar grayValue;
    // 拖曳條的值
    private TextView seekBarValue;

    // 填滿選項對話框裡的按鈕
    private TextView fullFillText;
    /**
     * The one-, two- and three-pixel options set fillGap to 1, 2 and 3. The empty options below
     * are shown only while a fill is active.
     */
    private TextView onePxFillText;
    private TextView twoPxFillText;
    private TextView threePxFillText;
    private TextView emptyFillText;
    private TextView emptyLineText;
    private TextView cancelFillText;

    // 拖曳條旁的 "+" "-"
    private TextView plus;
    /**
     * Steps processInt down by one, floored at 0, while plus steps it up to the slider's maximum.
     */
    private TextView minus;
    // 要用 onActivityResult 回傳相簿選到的圖
    private Bitmap originalBmp;
    // 調整大小過後的圖
    private Bitmap adjustBmp;
    /**
     * Side length typed in the range 0.1 to 10. Every size listener stores it as hundredths in
     * sideSizeInt, so 2.5 becomes 250.
     */
    private EditText sideSizeTv;
    private ImageView testImageView;
    // 布局
    private FrameLayout.LayoutParams layoutParams;
    // 手機的寬
    private int phoneWidth;
    // 要改變的大小
    public int sideSizeInt = 1000;
    // 處理後的二值化
    public int processInt = 100;
    // 圖片轉換層
    private BMP2PathConvertor convertor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持螢幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_samrt_engrave);
        // 抓取手機尺寸資訊。
        Display display = getWindowManager().getDefaultDisplay();
        // The display width in pixels sizes the square zoom area and is the scale AdjustPhotoSize
        // uses, where 1000 units span it.
        Point size = new Point();
        display.getSize(size);
        phoneWidth = size.x;

        // The zoom area is made a square as wide as the screen.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(phoneWidth, phoneWidth);
        zoomLinearLayout = (ZoomLinearLayout) findViewById(R.id.zoomLinearLayout);
        zoomLinearLayout.setLayoutParams(linearLayoutParams);

        inflater = getLayoutInflater();

        backBtn = (TextView) findViewById(R.id.backChooseTypeFromSmartBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Besides the done button and a failed pick, this is the only way out, since
                // onBackPressed does nothing.
                finish();
            }
        });
        doneBtn = (TextView) findViewById(R.id.doneEditSmartBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A pending size edit is applied first, so the paths encoded below match what the
                // field shows. For example "0.04" gives 4, which is raised to 10.
                if (!sideSizeTv.getText().toString().equals("")) {
                    float sideSizeFloat = Float.valueOf(sideSizeTv.getText().toString()) * 100;

                    int newSideSize = Math.round(sideSizeFloat);
                    // Values under 0.1 become 0.1, as when the field loses focus.
                    if (newSideSize < 10) {
                        sideSizeTv.setText("0.1");
                        newSideSize = 10;
                    }
                    // Resizing only when the value changed avoids rebuilding the paths for a size
                    // already in use.
                    if (sideSizeInt != newSideSize) {
                        sideSizeInt = newSideSize;
                        AdjustPhotoSize(sideSizeInt, phoneWidth);
                        reDrawPaths();
                    }
                }

                // A name is sent only when it is non-empty and at most 8 characters long.
                if ((!fileName.getText().toString().equals("")) && (fileName != null) &&(fileName.getText().toString().length()<=8)) {
                    Intent intent = new Intent();

                    intent.putExtra("fileName", fileName.getText().toString());

                    intent.putExtra("from", "smart");

                    // The paths from the last reDrawPaths call are encoded against the resized
                    // bitmap's width and height, so what is sent is what the preview shows.
                    Paths2CubiioSigned cubiioProcessor = new Paths2CubiioSigned(paths , adjustBmp.getWidth() ,adjustBmp.getHeight());

                    // Only the length goes into the Intent; the bytes themselves stay in this
                    // static field rather than in the extras.
                    finalBytesToExtra = cubiioProcessor.imageToCubiioSign();

                    int size = finalBytesToExtra.length;
                    System.out.println(String.format("========== Cubiiosign Size At Smart Act.: %d", size));
                    intent.putExtra("size", size);
                    intent.setClass(SamrtEngraveActivity.this, TransferFileActivity.class);
                    SamrtEngraveActivity.this.startActivity(intent);
                    // Finishing removes this screen from the back stack once the transfer screen
                    // is started.
                    SamrtEngraveActivity.this.finish();
                } else {
                    // The notice depends on why the name was refused, and the field is then
                    // cleared so the name must be typed again.
                    if (fileName.getText().toString().equals("")) {
                        IntroductionActivity.showMessageIntro("Notice", getResources().getString(R.string.no_file_name), SamrtEngraveActivity.this);
                    } else if (fileName == null) {
                        IntroductionActivity.showMessageIntro("Notice", getResources().getString(R.string.no_file_name), SamrtEngraveActivity.this);
                    } else if(fileName.getText().toString().length()>8){
                        IntroductionActivity.showMessageIntro("Notice", getResources().getString(R.string.less_8), SamrtEngraveActivity.this);
                    }else {
                        IntroductionActivity.showMessageIntro("Notice", getResources().getString(R.string.notice_file_name), SamrtEngraveActivity.this);
                    }

                    fileName.setText("");
                }

            }
        });


        originalView = (ImageView) findViewById(R.id.originalImageView);
        gridView = (ImageView) findViewById(R.id.gridImageView);
        processPreviewView = (ImageView) findViewById(R.id.processPreviewImageView);
        testImageView = (ImageView) findViewById(R.id.testImageView);
        testImageView.setVisibility(View.INVISIBLE);
        sideSizeTv = (EditText) findViewById(R.id.samrtSideSize);
        // setRegion clamps typed values to at most 10. The lower bound of 0.1 is applied by the
        // listeners below.
        setRegion(sideSizeTv);
        // mutate() gives this field its own drawable state, so the black tint does not spread to
        // other views sharing the same background.
        sideSizeTv.getBackground().mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        sideSizeTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the field clears it, so a new value starts from empty. An empty field is
                // ignored by the other size listeners.
                sideSizeTv.setText("");
            }
        });
        sideSizeTv.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // An empty field keeps the previous sideSizeInt, but the photo is still
                        // resized with it below.
                        if (!v.getText().toString().equals("")) {
                            float sizeFloat = Float.valueOf(v.getText().toString());
                            // Values are clamped to 0.1..10 before being scaled by 100, so 12
                            // becomes 1000 and 0.05 becomes 10.
                            if (sizeFloat > 10) {
                                sideSizeTv.setText("10");
                                sizeFloat = 10;
                            }
                            if (sizeFloat < 0.1) {
                                sideSizeTv.setText("0.1");
                                sizeFloat=0.1f;
                            }
                            sideSizeInt = Math.round(sizeFloat * 100);
                        }

                        AdjustPhotoSize(sideSizeInt, phoneWidth);

                        // Returning false leaves the action unconsumed, so the keyboard's default
                        // handling still runs.
                        return false;
                    }

                });

        sideSizeTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus with text in the field applies the size. Gaining focus or
                // leaving the field empty changes nothing.
                if ((hasFocus) || (sideSizeTv.getText().toString().equals(""))) {
                    return;
                }
                float sizeFloat = Float.valueOf(sideSizeTv.getText().toString());

                // Rounded to hundredths, so 3.14159 becomes 314.
                int size = Math.round(sizeFloat * 100);
                if (size < 10) {
                    sideSizeTv.setText("0.1");
                    size=10;
                }
                if (sideSizeInt != size) {
                    sideSizeInt = size;
                    AdjustPhotoSize(sideSizeInt, phoneWidth);
                    reDrawPaths();
                }
            }
        });
        showGridBtn = (ImageView) findViewById(R.id.showGridSmartBtn);
        // The blue tint marks a layer as shown. Each toggle below flips the view's visibility and
        // the tint together.
        showGridBtn.setColorFilter(Color.argb(255, 100, 198, 255));
        showGridBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gridView.getVisibility() == View.VISIBLE) {
                    showGridBtn.clearColorFilter();
                    gridView.setVisibility(View.INVISIBLE);
                    return;
                }
                gridView.setVisibility(View.VISIBLE);
                showGridBtn.setColorFilter(Color.argb(255, 100, 198, 255));
            }
        });
        showOriginalBmpBtn = (ImageView) findViewById(R.id.showImageSmartBtn);
        showOriginalBmpBtn.setColorFilter(Color.argb(255, 100, 198, 255));
        showOriginalBmpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (originalView.getVisibility() == View.VISIBLE) {
                    originalView.setVisibility(View.INVISIBLE);
                    showOriginalBmpBtn.clearColorFilter();
                } else {
                    originalView.setVisibility(View.VISIBLE);
                    showOriginalBmpBtn.setColorFilter(Color.argb(255, 100, 198, 255));
                }
            }
        });
        showProcessPreviewBtn = (ImageView) findViewById(R.id.showPreviewSmartBtn);
        showProcessPreviewBtn.setColorFilter(Color.argb(255, 100, 198, 255));
        showProcessPreviewBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (processPreviewView.getVisibility() == View.VISIBLE) {
                    processPreviewView.setVisibility(View.INVISIBLE);
                    showProcessPreviewBtn.clearColorFilter();
                } else {
                    processPreviewView.setVisibility(View.VISIBLE);
                    showProcessPreviewBtn.setColorFilter(Color.argb(255, 100, 198, 255));
                }
            }
        });


        fillBtn = (ImageView) findViewById(R.id.fillSmartBtn);
        // The dialog content is inflated once and reused. Each opening wraps it in a fresh
        // LinearLayout.
        final LinearLayout fillGapListDialog = (LinearLayout) inflater.inflate(R.layout.fill_gap_layout, null);
        fillBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final LinearLayout layout = new LinearLayout(SamrtEngraveActivity.this);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.addView(fillGapListDialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(SamrtEngraveActivity.this,R.style.MessageDialog);
                // Not cancelable, so the dialog closes only through one of its options or the
                // cancel entry.
                builder.setCancelable(false).setView(layout);

                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

                // Views are looked up after show(), once the dialog's content is installed.
                fullFillText = (TextView) alertDialog.findViewById(R.id.fullFillText);
                fullFillText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // fillGap is passed to convert in reDrawPaths. The blue tint on the fill
                        // button marks any value other than -1, which means no fill.
                        fillGap = 0;
                        fillBtn.setColorFilter(Color.argb(255, 100, 198, 255));
                        reDrawPaths();
                        alertDialog.dismiss();
                        // Detaching the shared content lets the next opening add it to a new
                        // parent, since Android rejects adding a view that already has one.
                        layout.removeAllViews();
                    }
                });
                onePxFillText = (TextView) alertDialog.findViewById(R.id.onePxFillText);
                onePxFillText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        fillGap = 1;
                        fillBtn.setColorFilter(Color.argb(255, 100, 198, 255));
                        reDrawPaths();
                        alertDialog.dismiss();
                        layout.removeAllViews();
                    }
                });
                twoPxFillText = (TextView) alertDialog.findViewById(R.id.twoPxFillText);
                twoPxFillText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        fillGap = 2;
                        fillBtn.setColorFilter(Color.argb(255, 100, 198, 255));
                        reDrawPaths();
                        alertDialog.dismiss();
                        layout.removeAllViews();
                    }
                });
                threePxFillText = (TextView) alertDialog.findViewById(R.id.threePxFillText);
                threePxFillText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        fillGap = 3;

                        fillBtn.setColorFilter(Color.argb(255, 100, 198, 255));
                        reDrawPaths();
                        alertDialog.dismiss();
                        layout.removeAllViews();
                    }
                });

                emptyFillText = (TextView) alertDialog.findViewById(R.id.emptyFillText);
                emptyLineText = (TextView) alertDialog.findViewById(R.id.emptyFillLineText);
                // The option to clear the fill is offered only while fillGap is set.
                if (fillGap == -1) {
                    emptyFillText.setVisibility(View.GONE);
                    emptyLineText.setVisibility(View.GONE);
                } else {
                    emptyFillText.setVisibility(View.VISIBLE);
                    emptyLineText.setVisibility(View.VISIBLE);
                    emptyFillText.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            fillGap = -1;
                            fillBtn.clearColorFilter();
                            reDrawPaths();
                            alertDialog.dismiss();
                            layout.removeAllViews();
                        }
                    });
                }
                cancelFillText = (TextView) alertDialog.findViewById(R.id.cancelFillText);
                cancelFillText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Cancel leaves fillGap and the current paths as they were.
                        alertDialog.dismiss();
                        layout.removeAllViews();
                    }
                });
            }
        });


        inverseBtn = (ImageView) findViewById(R.id.inverseSmartBtn);
        inverseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isWhitePath is passed to the converter. The tint is shown while it is false.
                if (isWhitePath) {
                    isWhitePath = false;
                    inverseBtn.setColorFilter(Color.argb(255, 100, 198, 255));
                } else {
                    isWhitePath = true;
                    inverseBtn.clearColorFilter();
                }
                reDrawPaths();
            }
        });
        seekBarValue = (TextView) findViewById(R.id.seekBarValue);
        seekBarValue.setText("255");
        grayValue = (SeekBar) findViewById(R.id.grayValueSeekBar);
        grayValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Dragging only updates the label and processInt. The redraw waits for
            // onStopTrackingTouch so it runs once per drag.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarValue.setText(String.valueOf(progress));
                processInt = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                reDrawPaths();
            }
        });
        fileName = (TextView) findViewById(R.id.smartNameText);
        fileName.setText("");
        fileName.getBackground().mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        fileName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The same name rules as the done button apply: a name must be non-empty and at
                // most 8 characters long.
                if ((v.getText().toString().equals("")) || (v == null) || (v.getText().toString().length()>8)) {
                    if (v.getText().toString().equals("")) {
                        IntroductionActivity.showMessageIntro("Notice", getResources().getString(R.string.no_file_name), SamrtEngraveActivity.this);
                    } else if (v == null) {
                        IntroductionActivity.showMessageIntro("Notice", getResources().getString(R.string.no_file_name), SamrtEngraveActivity.this);
                    } else if(v.getText().toString().length()>8){
                        IntroductionActivity.showMessageIntro("Notice", getResources().getString(R.string.less_8), SamrtEngraveActivity.this);
                    }else {
                     IntroductionActivity.showMessageIntro("Notice", getResources().getString(R.string.notice_file_name), SamrtEngraveActivity.this);
                    }

                    // A refused name is cleared so it must be typed again.
                    fileName.setText("");
                }
                return false;
            }
        });

        plus = (TextView) findViewById(R.id.smartSeekBarPlusBtn);

        plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clamped to the slider's maximum. setProgress may also fire onProgressChanged,
                // which sets the same label and value.
                int value = Math.min(grayValue.getMax(), processInt + 1);
                seekBarValue.setText(String.valueOf(value));
                grayValue.setProgress(value);
                processInt = value;
                reDrawPaths();
            }
        });
        minus = (TextView) findViewById(R.id.smartSeekBarMinus);
        minus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Floored at 0, the slider's lower end.
                int value = Math.max(0, processInt - 1);
                seekBarValue.setText(String.valueOf(value));
                grayValue.setProgress(value);
                processInt = value;
                reDrawPaths();
            }
        });
        // 延遲 350 ms 開相簿
        backBtn.postDelayed(new Runnable() {
            // Runs on the UI thread after the delay, once onCreate has returned and every listener
            // above is in place.
            public void run() {
                loadPhoto();
            }
        }, 350);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no data, for example when the picker is cancelled, the screen closes.
        if (((requestCode == 1) || (requestCode == PHOTO)) && (data != null)) {
            Uri uri = data.getData();
            ContentResolver cr = getContentResolver();
            // try-with-resources closes the stream whether decoding succeeds or not. A failure to
            // open it lands in the catch and closes the screen.
            try (InputStream picked = cr.openInputStream(uri)) {
                Bitmap originBitmap = BitmapFactory.decodeStream(picked);
                // An image that cannot be decoded closes the screen, as an unreadable one does.
                if (originBitmap == null) {
                    finish();
                    return;
                }
                // The longer side becomes exactly 1000 px, so 4000x3000 gives 1000x750. This also
                // sets adjustBmp, which reDrawPaths inside ScalePic reads.
                originBitmap = changePhotoSize(originBitmap, 1000);
                // originalBmp is the 1000 px source that every later resize starts from, so
                // repeated size changes do not stack scaling on scaling.
                originalBmp = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight());
                // ScalePic must run before AdjustPhotoSize because it is where layoutParams is
                // first assigned. AdjustPhotoSize(1000) is then held at 990.
                if (originBitmap.getWidth() > originBitmap.getHeight()) {
                    ScalePic(originBitmap, this.mPhone.heightPixels, requestCode);
                    AdjustPhotoSize(1000, phoneWidth);
                } else {
                    ScalePic(originBitmap, this.mPhone.widthPixels, requestCode);
                    AdjustPhotoSize(1000, phoneWidth);
                }
            } catch (IOException e) {
                finish();
            }
        } else {
            finish();
        }

        // The base class is called after this screen has handled the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadPhoto() {
        // The picked image comes back to onActivityResult under request code PHOTO.
        Intent intent = new Intent();
        /* 開啟Pictures畫面Type設定為image */
        intent.setType("image/*");
        /* 使用Intent.ACTION_GET_CONTENT這個Action */
        intent.setAction(Intent.ACTION_GET_CONTENT);
        /* 取得相片後返回本畫面 */
        startActivityForResult(intent, PHOTO);
    }

    /**
     * Scales a bitmap so its longer side equals imageLimitSize, keeping the aspect ratio, and also
     * stores the result in adjustBmp. Smaller images are enlarged: 500x400 with a limit of 1000
     * gives a factor of 2 and 1000x800. A square takes the height branch with the same result.
     */
    public Bitmap changePhotoSize(Bitmap bitmap, int imageLimitSize) {
        // 取得寬高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 設定寬高要縮小的倍率
        float scaleWidth;
        if (width > height) {
            scaleWidth = ((float) imageLimitSize) / width;
        } else {
            scaleWidth = ((float) imageLimitSize) / height;
        }
        // 讓較長的一邊縮放成 imageLimitSize
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        // 重新構建一個 bitmap
        this.adjustBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return this.adjustBmp;
    }

    /**
     * Rebuilds adjustBmp from originalBmp with adjustInt pixels on its longer side, then sizes the
     * original and preview views in a 1000-unit frame that spans phoneWidth. It needs originalBmp
     * and layoutParams to be set already, which onActivityResult and ScalePic do first.
     */
    private void AdjustPhotoSize(int adjustInt, int phoneWidth) {
        int limitedSize;
        // A request of 1000 or more is held at 990, so the longer side never exceeds 990 px.
        if ( adjustInt >= 1000 )
        {
            limitedSize = 990 ;
        }else
        {
            limitedSize=adjustInt;
        }
        changePhotoSize(originalBmp, limitedSize);
        // With a 1000x750 originalBmp, adjustInt 500 and a 1080 px screen, adjustBmp is 500x375
        // and the views become 540x405.
        int sizeW = this.adjustBmp.getWidth() * phoneWidth / 1000;
        int sizeH = this.adjustBmp.getHeight() * phoneWidth / 1000;

        // layoutParams is the object taken from originalView in ScalePic, so both views below
        // share one instance and keep the same size.
        this.layoutParams.width = sizeW;
        this.layoutParams.height = sizeH;

        this.originalView.setImageBitmap(this.adjustBmp);
        this.originalView.setBackgroundColor(0);
        this.originalView.setLayoutParams(this.layoutParams);

        // The paths are rebuilt here because their coordinates follow adjustBmp's new size.
        reDrawPaths();

        this.processPreviewView.setLayoutParams(this.layoutParams);
    }

    /**
     * Shows a greyscale copy of the picked image, rotated 90 degrees when requestCode is 1 and the
     * image is wider than limitSize. It then resets the size field and the threshold to 100 and
     * redraws. It is also where layoutParams is captured for AdjustPhotoSize.
     */
    private void ScalePic(Bitmap oBitmap, int limitSize, int requestCode) {

        if (oBitmap.getWidth() > limitSize) {
            Matrix matrix = new Matrix();
            int oWidth = oBitmap.getWidth();
            int oHeight = oBitmap.getHeight();

            // Rotation applies only for request code 1. Otherwise the matrix is the identity and
            // the copy keeps its orientation.
            if (requestCode == 1) matrix.setRotate(90);
            Bitmap tBitmap = Bitmap.createBitmap(oBitmap, 0, 0, oWidth, oHeight, matrix, true);
            this.originalView.setImageBitmap(tBitmap);
            this.originalView.setBackgroundColor(0);
            this.originalView.setImageBitmap(convertGreyImg(tBitmap));
        } else {
            this.originalView.setImageBitmap(oBitmap);
            this.originalView.setBackgroundColor(0);
            this.originalView.setImageBitmap(convertGreyImg(oBitmap));
        }

        // Captured from originalView, so later resizes edit the view's own parameters.
        this.layoutParams = ((FrameLayout.LayoutParams) this.originalView.getLayoutParams());

        this.sideSizeTv.setText("");
        // The threshold starts at 100 for every new image, with the label, the slider and
        // processInt kept in step.
        this.seekBarValue.setText("100");
        this.grayValue.setProgress(100);
        reDrawPaths();
        // The translucent blue background lets the preview area stand out under the red paths.
        this.processPreviewView.setBackgroundColor(Color.argb(112, 100, 198, 255));
    }

    /**
     * 轉成灰階圖
     */
    private Bitmap convertGreyImg(Bitmap img) {
        // Every pixel is read into one array, rewritten in place row by row, and written back into
        // a new bitmap.
        int width = img.getWidth();
        int height = img.getHeight();

        int[] pixels = new int[width * height];
        // 获取圖片的像素
        img.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // 把每個像素轉換成灰階
                int index = y * width + x;
                int r = (pixels[index] & 0xFF0000) >> 16;
                int g = (pixels[index] & 0xFF00) >> 8;
                int b = pixels[index] & 0x0000FF;

                // The near-equal weights make a plain average: (200,100,50) gives 66 + 34 + 16.5,
                // truncated to 116.
                int avg = (int) (r * 0.33 + g * 0.34 + 0.33 * b);
                // Alpha is dropped. The RGB_565 result has no alpha and keeps 5 or 6 bits per
                // channel.
                pixels[index] = ((avg << 16) | (avg << 8) | avg);
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    // 重新繪製處理後的圖片
    private void reDrawPaths() {
        // A fresh converter is built each time from adjustBmp, the threshold processInt and the
        // inversion flag, so these must be set before this call. fillGap picks the fill passed to
        // convert.
        this.convertor = new BMP2PathConvertor(this.adjustBmp, this.processInt, this.isWhitePath);
        // The copy is shallow: the outer list is new, but the inner point lists are the ones
        // convert returned. paths is also what the done button encodes.
        this.paths = ((LinkedList) this.convertor.convert(this.fillGap).clone());
        this.processPreviewView.setImageBitmap(drawPaths(this.paths));
    }

    /**
     * Paints each path as a chain of straight segments in half-transparent red on a transparent
     * bitmap the size of adjustBmp. The first segment runs from the first point to itself, so a
     * one-point path draws only that zero-length segment. An empty path draws nothing, since its
     * inner loop never runs.
     */
    private Bitmap drawPaths(LinkedList<LinkedList<Point>> paths) {
        Bitmap bitmap = Bitmap.createBitmap(this.adjustBmp.getWidth(), this.adjustBmp.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);
        // paintColor has alpha 127, so the image below shows through the overlay. The stroke width
        // stays at Paint's default.
        this.drawPaint.setColor(this.paintColor);

        Canvas myPicture = new Canvas(bitmap);
        Iterator<LinkedList<Point>> iterator = paths.iterator();

        while (iterator.hasNext()) {
            LinkedList<Point> path = iterator.next();
            Point p1 = path.peekFirst();
            Iterator<Point> iterator1 = path.iterator();

            while (iterator1.hasNext()) {
                Point p2 = iterator1.next();

                myPicture.drawLine(p1.x, p1.y, p2.x, p2.y, this.drawPaint);

                // Each point becomes the start of the next segment, linking the points in list
                // order.
                p1 = p2;
            }
        }
        return bitmap;
    }

    /**
     * Adds a watcher that clamps typed values: anything above 10 becomes "10" and anything below 0
     * becomes "0.1". Each setText runs the watcher again, which then finds a value in range and
     * stops. Values from 0 up to just under 0.1 pass here and are raised by the size listeners.
     */
    public static void setRegion(final EditText txtInput) {
        txtInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // A lone decimal point becomes "0." so it parses. The insert runs this watcher
                // again.
                if (s.toString().equals(".")) {
                    s.insert(0, "0");
                    return;
                }
                if (!txtInput.getText().toString().equals("")) {
                    // Parsing runs only on non-empty text, so clearing the field is allowed.
                    float values = Float.valueOf(s.toString());
                    // 最大值的判斷，返回調整後的值
                    if (values > 10) {
                        txtInput.setText("10");
                        return;
                    }
                    // 最小值的判斷，返回調整後的值
                    if (values < 0) {
                        txtInput.setText("0.1");
                        return;
                    }
                }
            }
        });
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Back does nothing here. Leaving the screen goes through the back button, the done button or
     * a failed pick.
     */
    public void onBackPressed() {
    }
}
