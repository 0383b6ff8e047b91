/*
 * Checks the launcher's first-use logic and its message dialogs. The first start stores 1 under
 * spVersionCode in the cubiioInfo preferences and asks for coarse location. Until Next is pressed
 * the screen still counts as first use, even after it is rebuilt, and Next then leads to the
 * warning screen. A later start leads to the hardware screen, and stacked notices each close with
 * their own OK.
 */
package com.torravik.cubiiobleremote;

import android.Manifest;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the first-use check of the launcher. */
public class IntroductionTest extends AppTest {
    @Test
    public void firstUseOpensTheWarningLaterUseTheHardwareScreen() {
        // Denied here so the launcher's permission request can be seen.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<IntroductionActivity> first = Robolectric.buildActivity(IntroductionActivity.class).setup();
        assertEquals(1f, app.getSharedPreferences("cubiioInfo", 0).getFloat("spVersionCode", 0), 0);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(first.get()).getLastRequestedPermission().requestedPermissions);
        // Turned before Next, the screen is rebuilt and still counts as the first use.
        IntroductionActivity intro = first.recreate().get();
        click(intro, R.id.changeActivityBtn);
        assertEquals(".WarningActivity", nextStartedName());

        // Built after the first instance stored the version code, so this one counts as a later
        // use.
        IntroductionActivity later = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        click(later, R.id.changeActivityBtn);
        assertEquals(".StartHardwareActivity", nextStartedName());
    }

    @Test
    public void eachMessageClosesWithItsOwnOk() {
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        IntroductionActivity.showNoticeMessageIntro("Notice", "first", intro);
        Dialog first = ShadowDialog.getLatestDialog();
        IntroductionActivity.showNoticeMessageIntro("Notice", "second", intro);
        // okMessage closes the latest dialog, the second notice, which leaves the first one
        // showing.
        okMessage();
        assertEquals("first", message());
        first.findViewById(R.id.messageOkBtn).performClick();
        assertFalse(first.isShowing());
        // The shared showing flag clears only once both notices are closed.
        assertFalse(IntroductionActivity.isShowingMeaasge());
    }
}
