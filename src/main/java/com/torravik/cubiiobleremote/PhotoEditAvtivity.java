/*
 * Lets the user pick an image, previews it in grey and, on Done, turns it into an 8-bit greyscale
 * BMP for TransferFileActivity. onCreate wires the buttons and opens the picker after 350 ms;
 * onActivityResult decodes and shrinks the picked image, and ScalePic displays it. convertGreyImg
 * returns a grey copy and also records its input in useBitmapData, which the Done handler later
 * reads, so a photo must have been shown before Done can build a file. The Done handler checks the
 * size and file name, then scales the grey copy. It stores the BMP bytes from buildBitmap in the
 * static usePhotoData and sends only their length, the name and a 120-pixel preview in the intent.
 */
package com.torravik.cubiiobleremote;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PhotoEditAvtivity extends CubiioActivity {

    private ImageView imageView;
    private ImageView loadPhotoBtn;
    private EditText setSize, fileName;
    private TextView backActivityBtn, doneBtn;
    private Button transferFileBtn;
    private Bitmap smallBmp;
    private Bitmap useBitmap;
    /**
     * The colour source bitmap, set only by convertGreyImg; the Done handler converts and resizes
     * it.
     */
    private Bitmap useBitmapData;
    private static final int PHOTO = 99;
    private static final int CAMERA = 66;
    private Byte[] finalBmp;
    /**
     * Static, so the built BMP bytes stay reachable after this activity calls finish() and the
     * next one starts.
     */
    public static byte[] usePhotoData;
    /**
     * Set by buildBitmap; its length goes into the "size" extra.
     */
    private byte[] finalBytesToExtra;
    private DisplayMetrics mPhone = new DisplayMetrics();
    /**
     * Target length in pixels of the longer side, computed as the entered size times 100.
     */
    private int setSizeInt = 500;
    /**
     * -1.0f is the marker for a missing or out-of-range size entry.
     */
    private float setSizeFloat = -1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_photo_edit_avtivity);
        // Called before any view is set up, each time this screen is created.
        cubiio.resetCubiio();
        imageView = (ImageView) findViewById(R.id.imageViewPh);
        fileName = (EditText) findViewById(R.id.editFileName);
        fileName.getBackground().mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        // An empty or too-long name shows a notice; a valid name is left alone. Returns false, so the
        // editor's default handling still runs. Names longer than 8 characters are cleared.
        fileName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (v == null) {
                    IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.no_file_name), PhotoEditAvtivity.this);
                } else if (v.getText().toString().equals("")) {
                    IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.no_file_name), PhotoEditAvtivity.this);
                } else if (v.getText().toString().length() > 8) {
                    IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.less_8), PhotoEditAvtivity.this);
                    fileName.setText("");
                }
                return false;
            }
        });
        setSize = (EditText) findViewById(R.id.lengthValueText);
        setSize.getBackground().mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        backActivityBtn = (TextView) findViewById(R.id.backChooseTypeFromPhotoBtn);
        backActivityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doneBtn = (TextView) findViewById(R.id.doneEditPhotoBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Empty or non-numeric text throws NumberFormatException and ends at -1. Valid
                    // values are 0.5 to 10 inclusive; for example, 12 becomes -1.
                    setSizeFloat = Float.parseFloat(setSize.getText().toString());
                    if(setSize.getText().toString().equals("")){
                        setSizeFloat = -1.0f;
                    }else if(setSizeFloat > 10f || setSizeFloat < 0.5f){
                        setSizeFloat = -1.0f;
                    }
                } catch (NumberFormatException nFE) {
                    setSizeFloat = -1.0f;
                }
                if(setSizeFloat == -1.0f){
                    IntroductionActivity.showNoticeMessageIntro("Notice",getResources().getString(R.string.notice_file_size),PhotoEditAvtivity.this);
                }else if (fileName != null && !fileName.getText().toString().equals("") && fileName.getText().toString().length() <= 8) {
                    Intent builtTransferFile = new Intent();
                    builtTransferFile.putExtra("fileName", fileName.getText().toString());
                    Bundle data = new Bundle();
                    // This depends on useBitmapData, which is filled only when a photo has been
                    // previewed through convertGreyImg.
                    Bitmap greyBitmap = convertGreyImg(useBitmapData);
                    // Example: an entry of 2.5 gives 250, so the longer side of the file image is
                    // 250 pixels and the other side is scaled to match.
                    setSizeInt = Math.round(Float.parseFloat(setSize.getText().toString())*100);
                    Bitmap resizedBitmap = changePhotoSize(greyBitmap,setSizeInt);
                    // The preview for the next screen is always 120 pixels on its longer side,
                    // whatever size was entered.
                    Bitmap show = changePhotoSize(greyBitmap,120);
                    data.putParcelable("photo", show);
                    // buildBitmap also sets finalBytesToExtra, which the next lines read for the
                    // size extra, so it must run before them.
                    usePhotoData = buildBitmap(resizedBitmap);
                    builtTransferFile.putExtras(data);
                    builtTransferFile.putExtra("size", finalBytesToExtra.length);
                    builtTransferFile.putExtra("from", "photo");
                    builtTransferFile.setClass(PhotoEditAvtivity.this, TransferFileActivity.class);
                    startActivity(builtTransferFile);
                    // This screen closes after handing off, so going back from the transfer screen
                    // does not return here.
                    finish();
                } else {
                    if (fileName == null) {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.no_file_name), PhotoEditAvtivity.this);
                    } else if (fileName.getText().toString().equals("")) {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.no_file_name), PhotoEditAvtivity.this);
                    } else if (fileName.getText().toString().length() > 8) {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.less_8), PhotoEditAvtivity.this);
                        fileName.setText("");
                    } else {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.notice_file_name), PhotoEditAvtivity.this);
                        fileName.setText("");
                    }
                }
            }
        });
        loadPhotoBtn = (ImageView) findViewById(R.id.loadPhotoBtn);
        loadPhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPhoto();
            }
        });
        // The picker opens automatically 350 ms after creation, and the button can reopen it.
        loadPhotoBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPhoto();
            }
        }, 350);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not read. A cancelled pick reaches here with null data and closes the
        // screen, as does any other request code.
        if (requestCode == CAMERA || requestCode == PHOTO) {
            if (data != null) {
                Uri uri = data.getData();
                ContentResolver cr = getContentResolver();
                try (InputStream picked = cr.openInputStream(uri)) {
                    // The decoded image is first scaled so its longer side is 1000 pixels. One that
                    // cannot be decoded closes the activity, as an unreadable URI does.
                    Bitmap loadPhoto = BitmapFactory.decodeStream(picked);
                    if (loadPhoto == null) {
                        finish();
                        return;
                    }
                    // Example: a 4000 by 3000 photo becomes 1000 by 750 before it is displayed.
                    loadPhoto = changePhotoSize(loadPhoto, 1000);
                    if (loadPhoto.getWidth() > loadPhoto.getHeight()) {
                        int cutHeight = mPhone.heightPixels;
                        ScalePic(loadPhoto, cutHeight,requestCode);
                    } else {
                        int cutWidth = mPhone.widthPixels;
                        ScalePic(loadPhoto, cutWidth,requestCode);
                    }
                } catch (IOException e) {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadPhoto() {
        Intent load = new Intent();
        load.setType("image/*");
        load.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(load, PHOTO);
    }

    /**
     * Both branches end by showing a grey copy on white. A copy turned 90 degrees is made only
     * when the width exceeds phoneSize and the request was CAMERA.
     */
    private void ScalePic(Bitmap src, int phoneSize, int requestCode) {
        //縮放圖片函數
        if (src.getWidth() > phoneSize) {
            Matrix matrix = new Matrix();
            int width = src.getWidth();
            int height = src.getHeight();
            if(requestCode == CAMERA){
                matrix.setRotate(90);
            }
            Bitmap max = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
            imageView.setImageBitmap(max);
            imageView.setBackgroundColor(Color.WHITE);
            // The grey image replaces the one set just above. This call also stores max in
            // useBitmapData for the Done handler.
            imageView.setImageBitmap(convertGreyImg(max));
        } else {
            imageView.setImageBitmap(src);
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setImageBitmap(convertGreyImg(src));
        }
    }

    /**
     * Each pixel becomes red*0.33 + green*0.34 + blue*0.33, truncated by the int cast. Example:
     * (200, 100, 0) gives about 100. Alpha is dropped, and the result is stored as RGB_565.
     */
    public Bitmap convertGreyImg(Bitmap img) {
        int width = img.getWidth();
        int height = img.getHeight();

        int[] pixels = new int[width * height];

        img.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey = pixels[width * i + j];

                int red = ((grey & 0x00FF0000) >> 16);
                int green = ((grey & 0x0000FF00) >> 8);
                int blue = (grey & 0x000000FF);

                grey = (int) ((float) red * 0.33 + (float) green * 0.34 + (float) blue * 0.33);
                grey = (grey << 16) | (grey << 8) | grey;
                pixels[width * i + j] = grey;
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        // Saves the colour input, not the grey result, as the source that the Done handler
        // converts again.
        useBitmapData = img;
        return result;
    }

    private byte[] buildBitmap(Bitmap bitmap) {
        // 圖片大小
        int newWidth = bitmap.getWidth();// 寬
        int newHeight = bitmap.getHeight();// 高
        int size = newWidth * newHeight;

        // 取得bitmap中的像素資料
        int[] pix = new int[size];
        bitmap.getPixels(pix, 0, newWidth, 0, 0, newWidth, newHeight);

        // 產生BMP檔內資料(padding)
        int byte_number = (4 - newWidth % 4) % 4;

        // 取得binariable bitmap檔像素資料
        ArrayList<Byte> img = new ArrayList<Byte>();
        for (int y = 0; y < newHeight; ++y) {
            for (int x = 0; x < newWidth + byte_number; ++x) {
                if (x < newWidth) {
                    int color = pix[y * newWidth + x];
                    int red = ((color & 0x00FF0000) >> 16);
                    int green = ((color & 0x0000FF00) >> 8);
                    int blue = (color & 0x000000FF);

                    // One byte per pixel, using the same weights as convertGreyImg. Values above
                    // 127 wrap to negative Java bytes but keep the right bit pattern.
                    img.add((byte) ((float) red * 0.33 + (float) green * 0.34 + (float) blue * 0.33));
                } else {
                    img.add((byte) 0);
                }
            }
        }

        // 產生palette(調色盤)
        ArrayList<Byte> palette = new ArrayList<Byte>();
        // 256 palette entries, each three equal bytes plus a zero byte, so index n shows grey
        // level n; 256 * 4 = 1024 bytes.
        for (int i = 0; i < 256; i++) {
            byte temp = (byte) i;
            palette.add(temp);
            palette.add(temp);
            palette.add(temp);
            palette.add((byte) 0);
        }

        // 產生檔頭資訊
        int file_size = 54 + palette.size() + img.size();// 54為檔頭資訊+Palette的大小 (BMP檔頭資訊大小=54; Palette(調色盤)大小=(2^8)*4(RGB+key)=1024)
        // Pixels start after the 14-byte file header, the 40-byte info header and the 1024-byte
        // palette, at offset 1078.
        int pixel_data_offset = 54 + palette.size();

        ArrayList<Byte> file_header = new ArrayList<Byte>();
        // 14 bytes
        addArrayToList("BM".getBytes(), file_header);
        addArrayToList(intToByteArray(file_size, 4), file_header);
        addArrayToList(intToByteArray(0, 4), file_header);
        addArrayToList(intToByteArray(pixel_data_offset, 4), file_header);
        // 40 bytes
        ArrayList<Byte> info_header = new ArrayList<Byte>();
        addArrayToList(intToByteArray(40, 4), info_header);
        addArrayToList(intToByteArray(newWidth, 4), info_header);
        // A negative height marks the rows as stored top to bottom, matching the y loop above,
        // which starts at the top row.
        addArrayToList(intToByteArray(-1 * newHeight, 4), info_header);//高為負值代表圖是倒的
        // One plane and 8 bits per pixel; the six zero fields that follow mean no compression, an
        // unstated image size and resolution, and a full palette.
        addArrayToList(intToByteArray(1, 2), info_header);
        addArrayToList(intToByteArray(8, 2), info_header);
        addArrayToList(intToByteArray(0, 4), info_header);
        addArrayToList(intToByteArray(0, 4), info_header);
        addArrayToList(intToByteArray(0, 4), info_header);
        addArrayToList(intToByteArray(0, 4), info_header);
        addArrayToList(intToByteArray(0, 4), info_header);
        addArrayToList(intToByteArray(0, 4), info_header);

        // 結合file_header, info_header, palette, data
        // 54+1024+(800*600)

        ArrayList<Byte> resultBmp = new ArrayList<Byte>();
        // The order must be file header, info header, palette and then pixels, because the offsets
        // written above assume that layout.
        resultBmp.addAll(file_header);
        resultBmp.addAll(info_header);
        resultBmp.addAll(palette);
        resultBmp.addAll(img);

        resultBmp.toArray();
        // ArrayList<Byte> to Byte[]
        finalBmp = new Byte[resultBmp.size()];
        resultBmp.toArray(finalBmp);
        byte[] extraByteNeeded = new byte[finalBmp.length];
        for(int index = 0;index < finalBmp.length;index++){
            extraByteNeeded[index] = finalBmp[index];
        }
        finalBytesToExtra = new byte[extraByteNeeded.length];
        finalBytesToExtra = extraByteNeeded;
        System.out.println("bitmapFuction");
        return extraByteNeeded;
    }

    public Bitmap changePhotoSize(Bitmap bmp, int newSize) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        float scaleWidth;
        // The longer side sets one factor used for both axes, so the aspect ratio stays the same;
        // a square uses its height. Example: 1000 by 750 with newSize 120 gives 0.12, so 120 by
        // 90.
        if (width > height) {
            scaleWidth = ((float) newSize / width);
        } else {
            scaleWidth = ((float) newSize / height);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        // Also kept in smallBmp, which each call overwrites.
        smallBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
        return smallBmp;
    }

    private byte[] intToByteArray(int jut, int byteNum) {
        // 由於win系統8bits 先存入最小的byte
        byte[] result = new byte[byteNum];
        for (int i = 0; i < byteNum; i++) {
            int shift = (8) * i;
            // Little-endian: the lowest byte comes first. Example: 1078 is 0x436 and is written as
            // 36 04 00 00.
            result[i] = (byte) ((0xff << shift & jut) >> shift);
            System.out.print(result[i]);
            System.out.print("  ");
        }
        // This prints the array object, not its contents; the bytes themselves were printed in the
        // loop.
        System.out.println(result);
        return result;
    }

    private void addArrayToList(byte[] addBytes, ArrayList<Byte> resultBmp) {
        for (byte addByte : addBytes) {
            resultBmp.add(addByte);
        }
    }
}
