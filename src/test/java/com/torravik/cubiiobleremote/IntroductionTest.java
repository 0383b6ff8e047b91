package com.torravik.cubiiobleremote;

import android.Manifest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the first-use check of the launcher. */
public class IntroductionTest extends AppTest {
    @Test
    public void firstUseOpensTheWarningLaterUseTheHardwareScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        assertEquals(1f, app.getSharedPreferences("cubiioInfo", 0).getFloat("spVersionCode", 0), 0);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        click(intro, R.id.changeActivityBtn);
        assertEquals(".WarningActivity", nextStartedName());

        IntroductionActivity later = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        click(later, R.id.changeActivityBtn);
        assertEquals(".StartHardwareActivity", nextStartedName());
    }
}
