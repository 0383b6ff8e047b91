package com.torravik.cubiiobleremote;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: the host's part done, the launcher IntroductionActivity opened as a phone opens it,
 * and the texts on its screen printed. The engraver's card is cubiio-sd in the working directory.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.start(new File("cubiio-sd"), new File("target/mailbox"));
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        printTexts(intro.getWindow().getDecorView());
        Host.mail.stop();
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("[screen] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
