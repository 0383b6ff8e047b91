/*
 * Checks scanning and connecting. The scan list shows the one engraver Host puts in range, and
 * tapping it connects and reads firmware v1.11c. The first connection writes threshold values into
 * the card's .eeprom file, and later connections leave it alone. A scan that finds no device named
 * for the engraver shows a notice, and Back from the scan list disconnects and closes it.
 */
package com.torravik.cubiiobleremote;

import android.bluetooth.le.ScanResult;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import com.fpic.forceble.ForceBLE;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: scan and connect. */
public class ScanAndConnectTest extends AppTest {
    @Test
    public void listsTheEngraverAndConnectsRewritingTheThresholdsOnce() throws Exception {
        ActivityController<ScanResultActivity> scan = Robolectric.buildActivity(ScanResultActivity.class).setup();
        // Four seconds covers a scan before the list is read.
        idle(4000);
        LinearLayout list = scan.get().findViewById(R.id.scan_list_layout);
        assertEquals(1, list.getChildCount());
        assertEquals("Cubiio 2", ((TextView) list.getChildAt(0).findViewById(R.id.majorText)).getText().toString());
        list.getChildAt(0).performClick();
        idle(2000);
        assertEquals(".ChooseOperationTypeActivity", nextStartedName());
        assertEquals("v1.11c", Cubiio.firmwareVer);
        // v1.11c wants the hall values above 300 and the newer current and acceleration.
        assertEquals(200 * 1.981f, eepromFloat(96), 0.01f);
        assertEquals(200 * 1.981f, eepromFloat(100), 0.01f);
        assertEquals(1.5f, eepromFloat(112), 0f);
        assertEquals(1500000f, eepromFloat(116), 0f);
        assertEquals(12000000f, eepromFloat(120), 0f);

        File eeprom = new File(sd, ".eeprom");
        // A modified time of 0 marks the file, so any later write shows up as a changed time.
        assertTrue(eeprom.setLastModified(0));
        for (int i = 0; i < 8; i++) {
            // Each round pauses and resumes the same scan screen, waits, and connects again from
            // its first entry.
            scan.pause().resume();
            idle(4000);
            list.getChildAt(0).performClick();
            idle(2000);
            assertEquals("each connect from the same list", ".ChooseOperationTypeActivity", nextStartedName());
        }
        assertEquals("later connections rewrite nothing", 0, eeprom.lastModified());
    }

    @Test
    public void noEngraverInRangeGivesANotice() throws Exception {
        // Reads Robolectric's private scanResults set so the device Host registered can be
        // renamed; a device named Speaker is not listed.
        Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
        results.setAccessible(true);
        for (Object result : (Set<?>) results.get(shadowOf(ForceBLE.getBluetoothAdapter(app).getBluetoothLeScanner()))) {
            shadowOf(((ScanResult) result).getDevice()).setName("Speaker");
        }
        ScanResultActivity scan = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        idle(4000);
        assertEquals(0, ((LinearLayout) scan.findViewById(R.id.scan_list_layout)).getChildCount());
        assertEquals(text(R.string.no_cubiio), message());
    }

    @Test
    public void backDisconnects() {
        Cubiio cubiio = connect();
        ScanResultActivity scan = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        idle(4000);
        // Back must drop the connection made before the scan list opened.
        scan.onBackPressed();
        assertFalse(cubiio.isConnected());
        assertTrue(scan.isFinishing());
    }
}
