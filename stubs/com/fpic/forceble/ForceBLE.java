/*
 * Stand-in for ForceBLE of the outside BLE library com.fpic.forceble, which cannot be had. It holds
 * only the members the app calls and works through Android's own Bluetooth API.
 */
package com.fpic.forceble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

public class ForceBLE {
    /** How long a scan runs; ScanResultActivity reads the list 3.3 s after it starts. */
    private static final long SCAN_MILLIS = 3000;

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isEnabled(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Starts an LE scan that adds each device found once to devices, and stops it after 3 s.
     */
    public static void scan(Activity activity, final LinkedList<BluetoothDevice> devices) {
        BluetoothAdapter adapter = getBluetoothAdapter(activity);
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice found = result.getDevice();
                for (BluetoothDevice device : devices) {
                    if (device.getAddress().equals(found.getAddress())) {
                        return;
                    }
                }
                devices.add(found);
            }
        };
        scanner.startScan(callback);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(callback);
            }
        }, SCAN_MILLIS);
    }
}
