/*
 * Tests the app's building blocks one by one. These are the path-to-signed-file encoder, the
 * bitmap-to-path converter on small drawn shapes and the 1 to 100 limit on power and speed fields.
 * The drawing view's pattern setter and the sample store's insert, list, update and delete are
 * covered too. square and drawn build the white test bitmaps with black pixels.
 */
package com.torravik.cubiiobleremote;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.widget.EditText;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's own rules that the jobs rest on. */
public class RulesTest extends AppTest {
    @Test
    public void cubiioSignCentresFlipsAndScalesThePoints() {
        // Two paths in a 400 by 300 image, the first with two points and the second with one.
        LinkedList<LinkedList<Point>> paths = new LinkedList<>();
        paths.add(new LinkedList<>(Arrays.asList(new Point(215, 180), new Point(0, 0))));
        paths.add(new LinkedList<>(Arrays.asList(new Point(400, 300))));
        byte[] sign = new Paths2CubiioSigned(paths, 400, 300).imageToCubiioSign();
        // Expected layout: the tag, then the bounds as half width and half height times ten with
        // their negatives, the path count, each path's point count and every point. Points are
        // moved to the centre, scaled by ten and flipped in y. For example, (215, 180) becomes
        // ((215-200)*10, (150-180)*10) = (150, -300), and (0, 0) becomes (-2000, 1500).
        ByteBuffer expected = ByteBuffer.allocate(10 + 8 + 4 + 4 + 12).put("CUBIIOSIGN".getBytes())
                .putShort((short) 2000).putShort((short) -2000).putShort((short) 1500).putShort((short) -1500)
                .putInt(2).putShort((short) 2).putShort((short) 1)
                .putShort((short) 150).putShort((short) -300).putShort((short) -2000).putShort((short) 1500)
                .putShort((short) 2000).putShort((short) -1500);
        assertArrayEquals(expected.array(), sign);
    }

    /**
     * Makes a white square image of the given size with a black block over columns and rows from
     * to to, both ends included, so square(12, 3, 8) holds a 6 by 6 block.
     */
    private static Bitmap square(int size, int from, int to) {
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int y = from; y <= to; y++) {
            for (int x = from; x <= to; x++) {
                image.setPixel(x, y, Color.BLACK);
            }
        }
        return image;
    }

    /** Black where the rows hold '#', white elsewhere. */
    private static Bitmap drawn(String... rows) {
        // The width comes from the first row, so every row must be as long.
        Bitmap image = Bitmap.createBitmap(rows[0].length(), rows.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                image.setPixel(x, y, rows[y].charAt(x) == '#' ? Color.BLACK : Color.WHITE);
            }
        }
        return image;
    }

    @Test
    public void theConvertorTracesTheOutlineAndFillsInside() {
        // With -1 the result is the outline alone: one path, each point on row 3 or 8 or column 3
        // or 8 of the block.
        LinkedList<LinkedList<Point>> outline = new BMP2PathConvertor(square(12, 3, 8), 128, false).convert(-1);
        assertEquals(1, outline.size());
        for (Point p : outline.get(0)) {
            assertTrue(p.toString(), (p.x == 3 || p.x == 8 || p.y == 3 || p.y == 8) && p.x >= 3 && p.x <= 8 && p.y >= 3 && p.y <= 8);
        }
        LinkedList<LinkedList<Point>> filled = new BMP2PathConvertor(square(12, 3, 8), 128, false).convert(0);
        // Rows 4 to 7 are filled from column 4 to 7, then the outline follows.
        assertEquals(5, filled.size());
        for (int row = 0; row < 4; row++) {
            LinkedList<Point> line = filled.get(row);
            assertEquals(4 + row, line.get(0).y);
            // Each fill line spans three columns, from 4 to 7, in either direction, as the
            // absolute difference allows.
            assertEquals(3, Math.abs(line.get(1).x - line.get(0).x));
        }
        // Rows 3 and 4 have inside dots; a 1 px gap skips row 3 and, counting on, fills row 4.
        Bitmap shape = drawn(".......", ".......", "...##..", "..###..", ".####..", "..##...", ".......");
        // Row 3 has an inside dot at column 3 and row 4 at columns 2 and 3, so with 1 the first
        // path is the single fill line from (2, 4) to (3, 4).
        assertEquals(Arrays.asList(new Point(2, 4), new Point(3, 4)), new BMP2PathConvertor(shape, 128, false).convert(1).get(0));
        // With inverse set the white is traced, so the outline reaches the image corner.
        assertTrue("inverse traces the white around", new BMP2PathConvertor(square(12, 3, 8), 128, true).convert(-1).get(0).contains(new Point(0, 0)));
    }

    @Test
    public void setRegionKeepsPowerAndSpeedWithin1To100() {
        EditText field = new EditText(app);
        // setRegion attaches the limit to the field, so each setText below is corrected at once.
        PrepareToEngraveActivity.setRegion(field);
        field.setText("150");
        assertEquals("100", field.getText().toString());
        field.setText("0");
        assertEquals("1", field.getText().toString());
        // Decimals inside the range stay as typed, and an empty field is left empty.
        field.setText("55.5");
        assertEquals("55.5", field.getText().toString());
        field.setText("");
        assertEquals("", field.getText().toString());
        field.setText(".");
        assertEquals("a lone point reads as 0", "1", field.getText().toString());
    }

    @Test
    public void drawingViewTakesAPatternFromTheAppsDrawables() {
        DrawingView view = new DrawingView(app, null);
        // The test passes as long as the call throws nothing.
        view.setColor("a");
    }

    @Test
    public void sampleRepoStoresListsUpdatesAndDeletes() {
        SampleRepo repo = new SampleRepo(app);
        Sample oak = new Sample();
        oak.sampleName = "Oak";
        oak.samplePower = "40";
        oak.sampleSpeed = "70";
        // insert returns the new row's id, which getSampleList gives back as a string.
        int id = repo.insert(oak);
        assertEquals("Oak", repo.getSampleList().get(0).get("name"));
        assertEquals(String.valueOf(id), repo.getSampleList().get(0).get("id"));
        Sample stored = repo.getSampleById(id);
        assertEquals("40 70", stored.samplePower + " " + stored.sampleSpeed);
        // No image was set, so none is stored.
        assertNull(stored.sampleImage);

        stored.samplePower = "45";
        repo.update(stored);
        assertEquals("45", repo.getSampleById(id).samplePower);
        repo.delete(id);
        assertEquals(0, repo.getSampleList().size());
        // After delete, getSampleById still returns an object, but one with no name.
        assertNull(repo.getSampleById(id).sampleName);
    }
}
