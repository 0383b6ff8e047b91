/*
 * Checks the hardware screen's readiness steps. With Bluetooth off, a notice shows first and the
 * enable request starts only after its OK. Next goes through the missing location permission, then
 * the GPS notice and the location settings, and reaches the scan list once both are in place. A
 * link lost while on another screen leads back here with the disconnect warning.
 */
package com.torravik.cubiiobleremote;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.provider.Settings;

import com.fpic.forceble.ForceBLE;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: Bluetooth and location readiness. */
public class HardwareReadinessTest extends AppTest {
    @Test
    public void bluetoothOffGivesANoticeThenTheEnableRequest() {
        shadowOf(ForceBLE.getBluetoothAdapter(app)).setEnabled(false);
        Robolectric.buildActivity(StartHardwareActivity.class).setup();
        assertEquals(text(R.string.turn_on_the_bluetooth), message());
        // A full second with the notice still open shows that the enable request waits for OK, not
        // for a timer.
        idle(1000);
        assertNull("the request waits for the notice", nextStartedName());
        okMessage();
        idle(300);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStartedName());
    }

    @Test
    public void nextAsksForLocationThenGpsThenScans() {
        // Host grants this permission and turns GPS on, so both are undone here for this test.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        StartHardwareActivity hardware = Robolectric.buildActivity(StartHardwareActivity.class).setup().get();
        click(hardware, R.id.nextPageToScanResultsBtn);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(hardware).getLastRequestedPermission().requestedPermissions[0]);

        // Each press of Next checks again from the start, so granting the permission moves the
        // flow on to the GPS check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(hardware, R.id.nextPageToScanResultsBtn);
        assertEquals(text(R.string.open_gps_notice), message());
        okMessage();
        idle(600);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedName());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(hardware, R.id.nextPageToScanResultsBtn);
        assertEquals(".ScanResultActivity", nextStartedName());
    }

    @Test
    public void aLostLinkLeadsBackWithTheDisconnectWarning() {
        // The link is dropped before the file list opens, so that screen finds no connection.
        connect().disconnect();
        Robolectric.buildActivity(FileListActivity.class).setup();
        next(StartHardwareActivity.class);
        assertEquals(text(R.string.disconnect), message());
    }
}
