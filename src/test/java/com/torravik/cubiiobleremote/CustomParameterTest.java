/*
 * Checks the custom parameter sets end to end: saving the engrave screen's power and speed under a
 * name, listing and applying the set from the custom page, deleting it after a confirm, and
 * refusing a set with no name. Another case makes sure the page switcher survives quick page
 * changes and recreation.
 */
package com.torravik.cubiiobleremote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 12: the saved custom parameters. */
public class CustomParameterTest extends AppTest {
    /**
     * Builds a fresh host screen and switches it to the custom page, returning that page's list of
     * set buttons.
     */
    private LinearLayout customPage() {
        FragmentMainActivity fragments = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        click(fragments, R.id.custom_btn);
        idle(300);
        return fragments.findViewById(R.id.customListLinearLayout);
    }

    @Test
    public void savesListsAppliesAndDeletesASet() {
        connect();
        Intent intent = new Intent(app, PrepareToEngraveActivity.class).putExtra("fileName", "logo.bmp");
        PrepareToEngraveActivity prepare = Robolectric.buildActivity(PrepareToEngraveActivity.class, intent).setup().get();
        type(prepare, R.id.powerParameterText, "40");
        type(prepare, R.id.speedParameterText, "70");
        click(prepare, R.id.customParameterBtn);
        // Save in the custom dialog starts the add screen with the typed 40 and 70 as its extras,
        // so only the name is typed there.
        ShadowDialog.getLatestDialog().findViewById(R.id.saveCurrentParameterBtn).performClick();
        AddNewParameterActivity add = open(AddNewParameterActivity.class);
        type(add, R.id.newParameterNameText, "Oak");
        click(add, R.id.saveNewParameterBtn);
        assertTrue(add.isFinishing());

        // The fields are changed to 1 first, so tapping the set visibly puts 40 and 70 back.
        type(prepare, R.id.powerParameterText, "1");
        type(prepare, R.id.speedParameterText, "1");
        ParameterListButton oak = (ParameterListButton) customPage().getChildAt(0);
        assertEquals("Oak 40 70", oak.getName() + " " + oak.getPower() + " " + oak.getSpeed());
        oak.performClick();
        assertEquals("40", shown(prepare, R.id.powerParameterText));
        assertEquals("70", shown(prepare, R.id.speedParameterText));

        LinearLayout list = customPage();
        // A long press asks for confirmation; the positive button removes the row both from the
        // shown list and from the repository.
        list.getChildAt(0).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(0, list.getChildCount());
        assertEquals(0, new SampleRepo(app).getSampleList().size());
    }

    @Test
    public void thePagesOutliveAQuickSwitchBackAndARotation() {
        connect();
        ActivityController<FragmentMainActivity> shown = Robolectric.buildActivity(FragmentMainActivity.class).setup();
        click(shown.get(), R.id.custom_btn);
        // Switching back before the first page settles, then recreating twice, must still leave
        // the custom list on screen.
        click(shown.get(), R.id.classic_btn);
        idle(300);
        FragmentMainActivity turned = shown.recreate().get();
        idle(300);
        click(turned, R.id.custom_btn);
        idle(300);
        turned = shown.recreate().get();
        idle(300);
        assertNotNull(turned.findViewById(R.id.customListLinearLayout));
    }

    @Test
    public void withoutANameNothingIsStored() {
        // Built with no intent, so power and speed start empty; only power is filled.
        AddNewParameterActivity add = Robolectric.buildActivity(AddNewParameterActivity.class).setup().get();
        type(add, R.id.newParameterPowerText, "40");
        click(add, R.id.saveNewParameterBtn);
        assertEquals(text(R.string.no_parameter_name), message());
        assertEquals(0, new SampleRepo(app).getSampleList().size());
    }
}
