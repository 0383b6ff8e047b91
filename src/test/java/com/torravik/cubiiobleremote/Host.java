/*
 * Prepares the environment the app runs in, and start must run before any screen scans or
 * connects. It publishes the card folder as the cubiio.sd system property and, through Robolectric
 * shadows, grants the Bluetooth and location permissions and turns on BLE, GPS and the adapter.
 * The scanner then reports one device named Cubiio 2. It also starts a mail server on the mailbox
 * folder and points the app's server connection at it.
 */
package com.torravik.cubiiobleremote;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.fpic.forceble.ForceBLE;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import mailserver.MailServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a phone gives it: Bluetooth and location on and allowed, the stand-in
 * engraver (its SD card in the given folder) in range, and the mail stand-in running.
 */
final class Host {
    /**
     * Address of the one scanned device; getRemoteDevice accepts only this colon-separated form.
     */
    static final String ENGRAVER_ADDRESS = "00:11:22:33:44:55";
    /**
     * Static so tests can reach the server that start created.
     */
    static MailServer mail;

    static void start(File sd, File mailbox) throws Exception {
        System.setProperty("cubiio.sd", sd.getPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = ForceBLE.getBluetoothAdapter(app);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice engraver = adapter.getRemoteDevice(ENGRAVER_ADDRESS);
        shadowOf(engraver).setName("Cubiio 2");
        // The scan result carries a signal strength of -50, a zero timestamp and no scan record.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(engraver, null, -50, 0));
        mail = new MailServer(mailbox);
        CubiioServerConnection.URL_DOMAIN_NAME = "localhost";
        // The port string includes its leading colon.
        CubiioServerConnection.URL_SERVER_PORT = ":" + mail.getPort();
    }
}
