/*
 * Base for screens that use the shared static cubiio, which must be non-null before any subclass
 * resumes; each resume registers the screen and, when disconnected, returns to
 * StartHardwareActivity, clearing screens above it.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.torravik.cubiiosdk.Cubiio;

public abstract class CubiioActivity extends AppCompatActivity {

    protected static Cubiio cubiio;

    @Override
    protected void onResume() {
        super.onResume();
        cubiio.setTopActivity(this);
        if (!cubiio.isConnected()) {
            IntroductionActivity.isUnexpectdDisconnected = true;
            Intent i = new Intent(this, StartHardwareActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }
}
