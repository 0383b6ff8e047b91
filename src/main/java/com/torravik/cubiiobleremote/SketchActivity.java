/*
 * Shows a square drawing surface as wide as the display, keeps the undo, redo, clear, pen and zoom
 * buttons consistent with the strokes held by GestureView, and on "done" turns the strokes into a
 * byte sketch starting with the CUBIIOSIGN tag. onCreate wires every listener, and the buttons
 * enable and disable one another so only meaningful actions are offered. The done handler checks
 * the file name, calls imageToCubiioSign, which builds the bytes with intToByteArrayForCubiioSign
 * and addArrayToList, keeps them in the static useSketchData and finalBytesToExtra, and then opens
 * TransferFileActivity. The display width read in onCreate is shared by the layout size and the
 * coordinate scaling, so both assume a square view.
 */
package com.torravik.cubiiobleremote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SketchActivity extends CubiioActivity {
    /**
     * Display width in pixels; it is the side of the square drawing area and also the divisor for
     * both axes when points are scaled, so x and y use the same scale.
     */
    private int width;
    private LinearLayout drawViewLayout;
    /**
     * ASCII tag written at the very start of every encoded sketch.
     */
    private static final String formatDenote = "CUBIIOSIGN";
    /**
     * Set by imageToCubiioSign; the done handler reads its length for the "size" extra, so the
     * encoding must run first.
     */
    private byte[] finalBytesToExtra;
    private Byte[] finalSketch;
    /**
     * Static so the encoded sketch outlives this activity; the intent carries only its length, not
     * the bytes.
     */
    public static byte[] useSketchData;
    private EditText fileName;
    private TextView okBtn, backBtn, doneBtn, clearSketchBtn;
    private LayoutInflater inflater;
    private GestureView gestureView;
    private ImageView undoBtn, redoBtn, penBtn, zoomMoveBtn, zoomToGlobleBtn, zoomToFitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while the user is drawing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_sketch);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        System.out.println("width=" + width);
        fileName = (EditText) findViewById(R.id.sketchNameText);
        fileName.getBackground().mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        fileName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs on the keyboard action: an empty name or one longer than 8 characters gets
                // a notice. Returning false lets the default handling of the action go on.
                if (v == null || (v != null && (v.getText().toString().equals("") || v.getText().toString().length() > 8))) {

                    if (fileName == null) {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.no_file_name), SketchActivity.this);
                    } else if (fileName.getText().toString().equals("")) {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.no_file_name), SketchActivity.this);
                    } else if (fileName.getText().toString().length() > 8) {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.less_8), SketchActivity.this);
                    } else {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.notice_file_name), SketchActivity.this);
                    }

                    // The field is cleared even when the name was only too long, so the user types
                    // it again from scratch.
                    fileName.setText("");
                }

                return false;
            }
        });
        // Width by width, giving the square that the scaling in imageToCubiioSign expects.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        drawViewLayout = (LinearLayout) findViewById(R.id.drawViewLayout);
        drawViewLayout.setLayoutParams(params);
        inflater = getLayoutInflater();
        gestureView = (GestureView) findViewById(R.id.drawingSk);
        gestureView.setLayoutParams(params);
        gestureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // zoomMoveBtn is enabled only in pen mode, so this acts only on a touch-down that
                // starts a stroke. The first stroke enables undo and clear, and any new stroke
                // disables redo. Returning false leaves the event to GestureView's own handling.
                if (!undoBtn.isEnabled() && motionEvent.getAction() == MotionEvent.ACTION_DOWN && zoomMoveBtn.isEnabled()) {
                    undoBtn.clearColorFilter();
                    clearSketchBtn.setTextColor(Color.WHITE);
                    clearSketchBtn.setEnabled(true);
                    undoBtn.setEnabled(true);
                    redoBtn.setColorFilter(Color.parseColor("#DDDDDD"));
                    redoBtn.setEnabled(false);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && zoomMoveBtn.isEnabled()) {
                    redoBtn.setColorFilter(Color.parseColor("#DDDDDD"));
                    redoBtn.setEnabled(false);
                }
                return false;
            }
        });

        backBtn = (TextView) findViewById(R.id.backChooseTypeFromSketchBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Inflated once and reused. Each dialog wraps it in a new LinearLayout, and removeAllViews
        // on dismiss detaches it again; without that, the next addView would fail because the view
        // would still have a parent.
        final LinearLayout comfirmLayout = (LinearLayout) inflater.inflate(R.layout.comfirm_layout, null);
        clearSketchBtn = (TextView) findViewById(R.id.clearSketch);
        // Stays disabled until a stroke exists.
        clearSketchBtn.setEnabled(false);
        clearSketchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final LinearLayout comfirmWholeLayout = new LinearLayout(SketchActivity.this);
                LinearLayout.LayoutParams comfirmParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                comfirmWholeLayout.setLayoutParams(comfirmParams);
                comfirmWholeLayout.addView(comfirmLayout);

                AlertDialog.Builder comfirmBuilder = new AlertDialog.Builder(SketchActivity.this, R.style.MessageDialog);
                comfirmBuilder.setCancelable(false).setView(comfirmWholeLayout);
                final AlertDialog comfirmDialog = comfirmBuilder.create();
                comfirmDialog.show();

                // The buttons are looked up after show(), once the dialog's content has been
                // created.
                okBtn = (TextView) comfirmDialog.findViewById(R.id.okComfirmBtn);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Wipes the drawing, the current stroke and the stored lines. Undo and
                        // clear are then disabled and redo is left enabled.
                        gestureView.clearAllDraw();
                        gestureView.startNew();
                        gestureView.claerLineCollection();
                        undoBtn.setColorFilter(Color.parseColor("#DDDDDD"));
                        undoBtn.setEnabled(false);
                        redoBtn.clearColorFilter();
                        redoBtn.setEnabled(true);
                        clearSketchBtn.setTextColor(Color.parseColor("#77757B"));
                        clearSketchBtn.setEnabled(false);
                        comfirmDialog.dismiss();
                        comfirmWholeLayout.removeAllViews();
                    }
                });

                TextView cancelBtn = (TextView) comfirmDialog.findViewById(R.id.cancelComfirmBtn);
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        comfirmDialog.dismiss();
                        comfirmWholeLayout.removeAllViews();
                    }
                });
            }
        });

        doneBtn = (TextView) findViewById(R.id.doneEditSketchBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same name rules as the keyboard listener: not empty and at most 8 characters.
                if (fileName.getText().toString().equals("") || fileName == null || (fileName != null && fileName.getText().toString().length() > 8)) {
                    if (fileName == null) {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.no_file_name), SketchActivity.this);
                    } else if (fileName.getText().toString().equals("")) {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.no_file_name), SketchActivity.this);
                    } else if (fileName.getText().toString().length() > 8) {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.less_8), SketchActivity.this);
                    } else {
                        IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.notice_file_name), SketchActivity.this);
                    }
                } else {
                    // The activity finishes after launching the transfer screen, so it is not left
                    // on the back stack.
                    Intent intent = new Intent();
                    intent.putExtra("width", width);
                    useSketchData = imageToCubiioSign();
                    intent.putExtra("fileName", fileName.getText().toString());
                    intent.putExtra("from", "sketch");
                    intent.putExtra("size", finalBytesToExtra.length);
                    intent.setClass(SketchActivity.this, TransferFileActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        undoBtn = (ImageView) findViewById(R.id.undoBtn);
        undoBtn.setEnabled(false);
        undoBtn.setColorFilter(Color.parseColor("#DDDDDD"));
        undoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After an undo, undo and clear stay enabled only while strokes remain, and redo
                // is enabled only while undone strokes are waiting.
                gestureView.undo();

                int lineCollectionSize = gestureView.getLineCollectionSize();
                int undoLineCollectionSize = gestureView.getUndoLineCollectionSize();
                if (lineCollectionSize > 0) {
                    undoBtn.setEnabled(true);
                    undoBtn.clearColorFilter();
                    clearSketchBtn.setEnabled(true);
                    clearSketchBtn.setTextColor(Color.WHITE);
                } else {
                    undoBtn.setColorFilter(Color.parseColor("#DDDDDD"));
                    undoBtn.setEnabled(false);
                    clearSketchBtn.setEnabled(false);
                    clearSketchBtn.setTextColor(Color.parseColor("#77757B"));
                }

                if (undoLineCollectionSize > 0) {
                    redoBtn.setEnabled(true);
                    redoBtn.clearColorFilter();
                } else {
                    redoBtn.setColorFilter(Color.parseColor("#DDDDDD"));
                    redoBtn.setEnabled(false);
                }
            }
        });
        redoBtn = (ImageView) findViewById(R.id.redoBtn);
        redoBtn.setEnabled(false);
        redoBtn.setColorFilter(Color.parseColor("#DDDDDD"));
        redoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a redo at least one stroke exists, so undo and clear are always enabled;
                // redo stays enabled only while more undone strokes remain.
                gestureView.redo();

                int undoLineCollectionSize = gestureView.getUndoLineCollectionSize();
                if (undoLineCollectionSize > 0) {
                    redoBtn.setEnabled(true);
                    redoBtn.clearColorFilter();
                    undoBtn.setEnabled(true);
                    undoBtn.clearColorFilter();
                    clearSketchBtn.setEnabled(true);
                    clearSketchBtn.setTextColor(Color.WHITE);
                } else {
                    redoBtn.setColorFilter(Color.parseColor("#DDDDDD"));
                    redoBtn.setEnabled(false);
                    undoBtn.setEnabled(true);
                    undoBtn.clearColorFilter();
                    clearSketchBtn.setEnabled(true);
                    clearSketchBtn.setTextColor(Color.WHITE);
                }
            }
        });
        // Pen and zoom-move buttons act as a pair: the button for the mode not in use is enabled
        // and tinted white. The screen starts in pen mode, so penBtn starts disabled.
        penBtn = (ImageView) findViewById(R.id.penBtn);
        penBtn.clearColorFilter();
        penBtn.setEnabled(false);
        penBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gestureView.setPen(true);
                penBtn.clearColorFilter();
                penBtn.setEnabled(false);
                zoomMoveBtn.setColorFilter(Color.WHITE);
                zoomMoveBtn.setEnabled(true);
            }
        });
        zoomMoveBtn = (ImageView) findViewById(R.id.zoomMoveBtn);
        zoomMoveBtn.setColorFilter(Color.WHITE);
        zoomMoveBtn.setEnabled(true);
        zoomMoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gestureView.setPen(false);
                zoomMoveBtn.clearColorFilter();
                zoomMoveBtn.setEnabled(false);
                penBtn.setColorFilter(Color.WHITE);
                penBtn.setEnabled(true);
            }
        });
        // Both zoom buttons only forward to GestureView and do not touch the other buttons' state.
        zoomToGlobleBtn = (ImageView) findViewById(R.id.roomToGlobleBtn);
        zoomToGlobleBtn.clearColorFilter();
        zoomToGlobleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gestureView.zoomToGloble();
            }
        });
        zoomToFitBtn = (ImageView) findViewById(R.id.zoomToFitBtn);
        zoomToFitBtn.clearColorFilter();
        zoomToFitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gestureView.zoomToFit();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the sketch in this order: the tag, then xMax, xMin, yMax and yMin in 2 bytes each,
     * the line count in 4 bytes, one 2-byte kept-point count per line, and finally every kept
     * point as x then y in 2 bytes each, all big-endian.
     */
    private byte[] imageToCubiioSign() {
        ArrayList<Byte> bytesList = new ArrayList<>();
        byte[] bytes = formatDenote.getBytes();
        addArrayToList(bytes, bytesList);
        int xMax = 0;
        int yMax = 0;
        int xMin = 0;
        int yMin = 0;
        // Becomes true at the first kept point, which seeds all four bounds; if no point is kept,
        // the bounds are written as 0.
        boolean flag = false;

        ArrayList<Point> pointList = new ArrayList<>();
        ArrayList<Integer> lineSize = new ArrayList<>();

        ArrayList<ArrayList<PointF>> lines = gestureView.getLines();
        // Every line is counted, even one whose points were all dropped; it is written with a
        // point count of 0.
        for (ArrayList<PointF> line : lines) {
            int pointNum = 0;
            for (PointF point : line) {
                // map view pixels to a centred -5000..5000 grid, y pointing up
                float pointXUnit = point.x * 1000 / width;
                float pointYUnit = point.y * 1000 / width;
                // Worked example with width 1080 and touch (540, 270): the units are 500 and 250,
                // so pointX = 0 and pointY = round(-(250-500)*10) = 2500. Touch x = 1080 gives
                // 5000, the right edge.
                int pointX = Math.round((pointXUnit - 500) * 10);
                int pointY = Math.round(-(pointYUnit - 500) * 10);
                Point p = new Point(pointX, pointY);

                // Points beyond the square view, such as y greater than width, fall outside ±5000
                // and are dropped without being counted for their line.
                if (pointX < -5000 || pointX > 5000 || pointY < -5000 || pointY > 5000) continue;
                pointNum++;
                pointList.add(p);
                if (!flag) {
                    xMax = pointX;
                    xMin = pointX;
                    yMax = pointY;
                    yMin = pointY;
                    flag = true;
                } else {
                    // else-if is enough here: once seeded, max is at least min, so a value cannot
                    // be both above max and below min.
                    if (pointX > xMax) {
                        xMax = pointX;
                    } else if (pointX < xMin) {
                        xMin = pointX;
                    }
                    if (pointY > yMax) {
                        yMax = pointY;
                    } else if (pointY < yMin) {
                        yMin = pointY;
                    }
                }
            }
            lineSize.add(pointNum);
        }

        // The bounds fit in 16 bits because kept points lie within ±5000; negatives are stored as
        // two's complement, for example -5000 becomes EC 78.
        byte[] xMaxBytes = intToByteArrayForCubiioSign(xMax, 2);
        addArrayToList(xMaxBytes, bytesList);
        byte[] xMinBytes = intToByteArrayForCubiioSign(xMin, 2);
        addArrayToList(xMinBytes, bytesList);
        byte[] yMaxBytes = intToByteArrayForCubiioSign(yMax, 2);
        addArrayToList(yMaxBytes, bytesList);
        byte[] yMinBytes = intToByteArrayForCubiioSign(yMin, 2);
        addArrayToList(yMinBytes, bytesList);

        System.out.println(String.format("Display width: %d , View width: %d , View heigh: %d", width, gestureView.getWidth(), gestureView.getHeight()));
        System.out.println(String.format("(Sketch=== xMax: %d , yMax: %d , xMin: %d , yMin: %d)", xMax, yMax, xMin, yMin));

        System.out.println("lines:" + lines.size());
        byte[] lineSizeBytes = intToByteArrayForCubiioSign(lines.size(), 4);
        addArrayToList(lineSizeBytes, bytesList);

        // The counts follow the line order, so a reader can split the flat point list below back
        // into strokes.
        for (int i : lineSize) {
            byte[] pointSizeBytes = intToByteArrayForCubiioSign(i, 2);
            addArrayToList(pointSizeBytes, bytesList);
            System.out.println("points:" + i);
        }

        for (Point p : pointList) {
            byte[] byteX = intToByteArrayForCubiioSign(p.x, 2);
            addArrayToList(byteX, bytesList);
            byte[] byteY = intToByteArrayForCubiioSign(p.y, 2);
            addArrayToList(byteY, bytesList);
        }

        bytesList.toArray();
        // Unboxes the Byte list into a plain byte array one element at a time.
        finalSketch = new Byte[bytesList.size()];
        bytesList.toArray(finalSketch);
        byte[] fianlSketchByte = new byte[finalSketch.length];
        for (int i = 0; i < finalSketch.length; i++) {
            fianlSketchByte[i] = finalSketch[i].byteValue();
        }
        finalBytesToExtra = new byte[fianlSketchByte.length];
        // finalBytesToExtra ends up referring to the returned array, so its length is the encoded
        // size.
        finalBytesToExtra = fianlSketchByte;
        System.out.println("bitmapFuction");
        return fianlSketchByte;
    }

    // big-endian, lowest `bit` bytes of i
    private byte[] intToByteArrayForCubiioSign(int i, int bit) {
        byte[] b = new byte[bit];
        for (int j = 0; j < bit; j++) {
            int offset = j * 8;
            // Takes byte j from the low end and stores it from the back. For i = -5000 and bit =
            // 2, this gives b[1] = 0x78 and b[0] = 0xEC. The signed >> does not matter because the
            // cast keeps only the low 8 bits.
            b[bit - 1 - j] = (byte) ((i & (0xFF << offset)) >> offset);
        }
        return b;
    }

    private void addArrayToList(byte[] bytes, ArrayList<Byte> bytesList) {
        for (byte b : bytes) {
            bytesList.add(b);
        }
    }

    /**
     * Empty, so the system back key does nothing here; the screen is left only through backBtn or
     * done.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Divides by the screen density and adds 0.5 so the truncating cast rounds to the nearest
     * value for positive input; 301 px at density 2.0 gives 150.5 + 0.5, which is 151.
     */
    public static int pxToDip(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) ((px / scale) + 0.5f);
    }
}
