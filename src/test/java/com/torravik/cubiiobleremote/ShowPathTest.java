/*
 * Opens the path viewer with a short point list in screen pixels and checks the G-code text it
 * shows.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Job 20: the path viewer. */
public class ShowPathTest extends AppTest {
    @Test
    public void showsThePathAsGcode() {
        connect();
        Intent intent = new Intent(app, ShowPathActivity.class)
                .putStringArrayListExtra("x", new ArrayList<>(Arrays.asList("0", "540", "-1", "270")))
                .putStringArrayListExtra("y", new ArrayList<>(Arrays.asList("0", "540", "-1", "1080")))
                .putExtra("width", 1080);
        ShowPathActivity path = Robolectric.buildActivity(ShowPathActivity.class, intent).setup().get();
        // The pixels are scaled by 1000 / width, so 540 of 1080 gives 500.0, and 270 and 1080 give
        // 250.0 and 1000.0. The -1 pair sits between the two points, and that is where the
        // expected text has M05S0 and G1F10000.
        assertEquals("M03S255\nG1x500.0y500.0\nM05S0\nG1F10000\nG1x250.0y1000.0\nF200\nM03S255\nM05S0\n",
                shown(path, R.id.pathText));
    }
}
