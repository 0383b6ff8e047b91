/*
 * Checks that choosing a classic preset fills the engrave fields. The custom parameter dialog
 * opens the preset list, whose first of six entries is Wood. Tapping it writes 60 and 100 into
 * power and speed on the prepare screen and closes the list.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: the classic presets. */
public class PresetTest extends AppTest {
    @Test
    public void aPresetFillsTheEngraveFields() {
        connect();
        Intent intent = new Intent(app, PrepareToEngraveActivity.class).putExtra("fileName", "logo.bmp");
        PrepareToEngraveActivity prepare = Robolectric.buildActivity(PrepareToEngraveActivity.class, intent).setup().get();
        click(prepare, R.id.customParameterBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.importANoteBtn).performClick();
        FragmentMainActivity presets = open(FragmentMainActivity.class);
        // A short idle lets the list fill before its children are counted.
        idle(100);
        LinearLayout list = presets.findViewById(R.id.classicListLinearLayout);
        assertEquals(6, list.getChildCount());
        ParameterListButton wood = (ParameterListButton) list.getChildAt(0);
        assertEquals("Wood", wood.getName());
        // The values land in the prepare screen that opened the list, not in a new one.
        wood.performClick();
        assertEquals("60", shown(prepare, R.id.powerParameterText));
        assertEquals("100", shown(prepare, R.id.speedParameterText));
        assertTrue(presets.isFinishing());
    }
}
