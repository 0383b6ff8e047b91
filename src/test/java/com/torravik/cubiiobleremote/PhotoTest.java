/*
 * Checks photo editing. A picked 40 by 20 image is shown as an RGB_565 bitmap, and the name and
 * length fields are checked with notices. Done then sends the photo as an 8-bit grey BMP and opens
 * the preview preparation. A pick that holds no image closes the screen.
 */
package com.torravik.cubiiobleremote;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: a photo made into an 8-bit grey BMP and sent. */
public class PhotoTest extends AppTest {
    @Test
    public void aPickedPhotoIsShownGreyCheckedAndSentAsAGreyBmp() throws Exception {
        connect();
        PhotoEditAvtivity photo = Robolectric.buildActivity(PhotoEditAvtivity.class).setup().get();
        pickImage(photo, 40, 20);
        Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.imageViewPh)).getDrawable()).getBitmap();
        assertEquals(Bitmap.Config.RGB_565, shown.getConfig());

        type(photo, R.id.editFileName, "photo1");
        // With a length of 20, Done gives the file-size notice.
        type(photo, R.id.lengthValueText, "20");
        click(photo, R.id.doneEditPhotoBtn);
        assertEquals(text(R.string.notice_file_size), message());
        okMessage();
        // Both the length and the name change before the next Done, and with the nine-character
        // name the less_8 notice shows.
        type(photo, R.id.lengthValueText, "0.5");
        type(photo, R.id.editFileName, "photo1234");
        click(photo, R.id.doneEditPhotoBtn);
        assertEquals(text(R.string.less_8), message());
        okMessage();

        type(photo, R.id.editFileName, "photo1");
        ((TextView) photo.findViewById(R.id.editFileName)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("the keyboard's Done keeps a valid name", "photo1", shown(photo, R.id.editFileName));
        click(photo, R.id.doneEditPhotoBtn);
        // The transferred bytes must equal the buffer the screen keeps in usePhotoData.
        byte[] bmp = transferred("photo1.bmp");
        assertArrayEquals(PhotoEditAvtivity.usePhotoData, bmp);
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("BM", new String(bmp, 0, 2));
        // Pixel data starts after the 14-byte file header, the 40-byte info header and 256
        // four-byte palette entries: 14 + 40 + 1024 = 1078.
        assertEquals(1078, header.getInt(10));
        assertEquals(50, header.getInt(18));
        // A negative height marks rows stored top-down; 50 by 25 keeps the 2:1 shape of the 40 by
        // 20 pick.
        assertEquals(-25, header.getInt(22));
        assertEquals(8, header.getShort(28));
        // Each 50-pixel row is padded to a multiple of four bytes, 52, and there are 25 rows.
        assertEquals(1078 + 52 * 25, bmp.length);
        // Palette entries run blue, green, red, reserved from byte 54, so +1 reads the green of
        // entry 200.
        assertEquals("palette entry 200 is grey 200", (byte) 200, bmp[54 + 4 * 200 + 1]);
        assertEquals("white corner", (byte) 255, bmp[1078]);
        // Row 12, column 25 is the centre of the 50 by 25 image.
        assertTrue("dark centre", (bmp[1078 + 52 * 12 + 25] & 0xff) < 60);
        assertEquals("transfer done, preview next", ".PrepareToPreviewActivity", nextStartedName());
    }

    @Test
    public void aPickThatIsNoImageClosesTheScreen() throws Exception {
        PhotoEditAvtivity photo = Robolectric.buildActivity(PhotoEditAvtivity.class).setup().get();
        pickNoImage(photo);
        assertTrue(photo.isFinishing());
    }
}
