/*
 * Walks the safety screens. On first use, Next on the launcher leads through the warning, the eye
 * caution, two guide pages and the disclaimer. The disclaimer refuses to continue until its box is
 * ticked, then opens the hardware screen and closes. From the guide list the safety pages start at
 * the caution screen, and the agreement opened there only closes when accepted.
 */
package com.torravik.cubiiobleremote;

import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the safety guide and the agreement. */
public class SafetyGuideTest extends AppTest {
    @Test
    public void firstUseWalksTheGuideAndNeedsTheTick() {
        // This is the first launcher start in the test, so Next takes the first-use route.
        click(Robolectric.buildActivity(IntroductionActivity.class).setup().get(), R.id.changeActivityBtn);
        click(open(WarningActivity.class), R.id.warningNextPageBtn);
        click(open(CautionEyeActivity.class), R.id.cautionEyeNextPageBtn);
        click(open(SafetyGuideFirstActivity.class), R.id.guideFirstNextPageBtn);
        click(open(SafetyGuideSecondActivity.class), R.id.guideSecondNextPageBtn);
        DisclaimerActivity disclaimer = open(DisclaimerActivity.class);

        click(disclaimer, R.id.acceptContinueBtn);
        assertEquals(text(R.string.check_box_empty), message());
        okMessage();
        // With the box empty, nothing is started.
        assertNull(nextStartedName());
        ((CheckBox) disclaimer.findViewById(R.id.acceptCheckBtn)).setChecked(true);
        click(disclaimer, R.id.acceptContinueBtn);
        assertEquals(".StartHardwareActivity", nextStartedName());
        assertTrue(disclaimer.isFinishing());
    }

    @Test
    public void theGuideListStartsAtCautionAndLaterTheAgreementOnlyCloses() {
        // This first start uses up the first-use state, so the launcher built on the next line
        // takes the later-use route.
        Robolectric.buildActivity(IntroductionActivity.class).setup();
        click(Robolectric.buildActivity(IntroductionActivity.class).setup().get(), R.id.introGuideBtn);
        click(open(IntroListActivity.class), R.id.safetyIntroBtn);
        click(open(CautionActivity.class), R.id.cautionNextPageBtn);
        assertEquals(".WarningActivity", nextStartedName());

        IntroListActivity list = Robolectric.buildActivity(IntroListActivity.class).setup().get();
        click(list, R.id.agreementBtn);
        DisclaimerActivity disclaimer = open(DisclaimerActivity.class);
        ((CheckBox) disclaimer.findViewById(R.id.acceptCheckBtn)).setChecked(true);
        // Clears earlier starts, so the null below shows that Continue started nothing.
        shadowOf(app).clearNextStartedActivities();
        click(disclaimer, R.id.acceptContinueBtn);
        assertNull(nextStartedName());
        assertTrue(disclaimer.isFinishing());
    }
}
