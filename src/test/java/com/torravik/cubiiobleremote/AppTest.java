package com.torravik.cubiiobleremote;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on a fresh stand-in engraver (its own SD folder) and mailbox, with the screens
 * joined as the app joins them: each next screen is built from the intent the last one started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File sd, mailbox;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        sd = tmp.newFolder("sd");
        mailbox = tmp.newFolder("mailbox");
        Host.start(sd, mailbox);
        app = RuntimeEnvironment.getApplication();
        // The app keeps these in statics, which outlive one test in the same class loader.
        IntroductionActivity.isUnexpectdDisconnected = false;
        IntroductionActivity.isChooseActivity = false;
        FileListActivity.finishFileListActivity = false;
        PrepareToPreviewActivity.previewOver = false;
        PrepareToPreviewActivity.finishPreparePreviewActivity = false;
        PrepareToEngraveActivity.finishPrepareEngActivity = false;
        Cubiio.firmwareVer = "";
        Field dialog = IntroductionActivity.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        dialog.set(null, null);
    }

    @After
    public void stopHost() {
        Host.mail.stop();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen the app started last, built and shown from its intent. */
    protected <T extends Activity> ActivityController<T> next(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    protected <T extends Activity> T open(Class<T> screen) {
        return next(screen).get();
    }

    /** Waits, as the app runs, until it starts the screen, and opens it at once. */
    protected <T extends Activity> T openWhenStarted(Class<T> screen) {
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(app).peekNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                break;
            }
            idle(20);
        }
        return open(screen);
    }

    protected String nextStartedName() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    /** Scans, taps the engraver and waits for the operation menu, as ScanResultActivity does it. */
    protected Cubiio connect() {
        ScanResultActivity scan = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        idle(4000);
        ((LinearLayout) scan.findViewById(R.id.scan_list_layout)).getChildAt(0).performClick();
        idle(2000);
        assertEquals(".ChooseOperationTypeActivity", nextStartedName());
        return CubiioActivity.cubiio;
    }

    /** The text of the message dialog on screen, or null. */
    protected static String message() {
        Dialog dialog = messageDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.messageText)).getText().toString();
    }

    protected static void okMessage() {
        messageDialog().findViewById(R.id.messageOkBtn).performClick();
        idle(500);
    }

    private static Dialog messageDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.messageText) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    protected static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types the code into the password dialog on screen and presses its OK once it is enabled. */
    protected static void enterCode(String code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.passwordEditText)).setText(code);
        idle(600);
        dialog.findViewById(R.id.okPreviewBtn).performClick();
    }

    /** Lets the transfer screen the app opened send the file, and returns what the card got. */
    protected byte[] transferred(String name) throws Exception {
        open(TransferFileActivity.class);
        idle(8000);
        return Files.readAllBytes(new File(sd, name).toPath());
    }

    protected void putFile(String name, byte[] data) throws Exception {
        Files.write(new File(sd, name).toPath(), data);
    }

    private static MotionEvent fingers(long down, long time, int action, float half, float cx, float cy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = cx + (i == 0 ? -half : half);
            at[i].y = cy;
        }
        return MotionEvent.obtain(down, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Spreads two fingers about the view's centre from 90 to 180 px apart each way, with a frame
     * after each move, and lifts the right one. The left one stays down at (centre - 180, centre).
     * Returns the time of the first touch.
     */
    protected static long pinchOut(View view, Runnable frame) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - 90, cy, 0));
        view.dispatchTouchEvent(fingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | second, 90, cx, cy));
        for (float half : new float[]{110, 140, 180}) {
            view.dispatchTouchEvent(fingers(down, down + (long) half, MotionEvent.ACTION_MOVE, half, cx, cy));
            frame.run();
        }
        view.dispatchTouchEvent(fingers(down, down + 200, MotionEvent.ACTION_POINTER_UP | second, 180, cx, cy));
        return down;
    }

    /** Answers the screen's image picker with the file. */
    private void pick(Activity screen, File file) {
        idle(400);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Answers the screen's image picker with a file that is no image. */
    protected void pickNoImage(Activity screen) throws Exception {
        File text = tmp.newFile();
        Files.write(text.toPath(), "no image".getBytes());
        pick(screen, text);
    }

    /** Answers the screen's image picker with a PNG of a dark square on white, w by h pixels. */
    protected void pickImage(Activity screen, int w, int h) throws Exception {
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint dark = new Paint();
        dark.setColor(Color.rgb(20, 20, 20));
        canvas.drawRect(w / 4f, h / 4f, w * 3 / 4f, h * 3 / 4f, dark);
        File png = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(screen, png);
    }

    protected String text(int id) {
        return app.getString(id);
    }

    protected String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    protected float eepromFloat(int address) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(new File(sd, ".eeprom").toPath())).order(ByteOrder.LITTLE_ENDIAN).getFloat(address);
    }
}
