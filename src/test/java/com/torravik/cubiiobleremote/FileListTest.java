/*
 * Checks the device file list. Of three files on the card, only the .bmp and .txt ones become
 * buttons, each labelled with its lowercased name and a type. Tapping one selects it on the
 * engraver and opens the preview preparation with that name.
 */
package com.torravik.cubiiobleremote;

import android.widget.LinearLayout;

import com.torravik.cubiiosdk.Cubiio;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Job 8: the device file list. */
public class FileListTest extends AppTest {
    @Test
    public void listsTheBmpAndTxtFilesAndATapSelectsOne() throws Exception {
        putFile("logo.bmp", new byte[]{1});
        putFile("Path.TXT", new byte[]{2});
        // The .doc file must be left out, so the list holds two buttons.
        putFile("notes.doc", new byte[]{3});
        Cubiio cubiio = connect();
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class).setup().get();
        idle(3000);
        LinearLayout list = files.findViewById(R.id.fileListLayout);
        assertEquals(2, list.getChildCount());
        // In the card's name order, lowercased by the SDK.
        ListButton first = (ListButton) list.getChildAt(0);
        ListButton second = (ListButton) list.getChildAt(1);
        // Text files are labelled G-CODE and bitmaps are labelled BMP.
        assertEquals("path.txt G-CODE", first.getMajorText() + " " + first.getMinorText());
        assertEquals("logo.bmp BMP", second.getMajorText() + " " + second.getMinorText());

        first.performClick();
        PrepareToPreviewActivity prepare = open(PrepareToPreviewActivity.class);
        assertEquals("path.txt", shown(prepare, R.id.chooseFileNamePpv));
        // The tap also sets the SDK's file type, here GCODE for the text file.
        assertEquals(Cubiio.CubiioFileType.GCODE, cubiio.getFileType());
    }
}
